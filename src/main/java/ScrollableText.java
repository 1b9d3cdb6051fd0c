import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines for a fixed box and scrolls it in one of three modes: 0 is key-driven, 1
 * pages with a line-by-line reveal, and 2 auto-scrolls and loops.
 */
public final class ScrollableText {
	private static int scrollSpeed = GameCanvas.textScrollSpeed;

	public int viewHeight;
	public int textWidth;

	private int hasScrollbar;
	private int mode;
	private short[] shortBuffer;

	private int[] scrollState;
	private int[][] styleRuns;

	private int fontHeight;
	private int lineStep;
	private int contentHeight;

	private int flags;
	private int pauseTicks;
	private int pageHeight;
	private int pos;

	private int lineGap;
	private int textColor;
	private int backColor;
	private int scrollColor;

	private int baseWidth;
	private int baseHeight;

	private int wrapWidth;
	private boolean overflowing;
	private String placeholder;
	private String[] lines;
	private int[] keyCodes;

	// Animation / scroll speed
	private int autoScrollStep;

	private int fontStyle;
	private int shadowColor;
	private int highlightColor;
	private int fontId;
	private int spare;
	private boolean fitsOnScreen;
	private boolean smoothScroll;
	private boolean useShortLines;

	private int keyHoldCount;
	private short[][] shortLines;

	/**
	 * This constructor always uses a line gap of 2.
	 */
	public ScrollableText(final int displayMode, final int width, final int height, final int textColor, final int backColor, final int scrollColor, final int flags) {
		this.fontId = 8;
		this.keyCodes = new int[] {
				16388, 33024, 4112, 33024, 65568, 262144, 131072
		};
		this.smoothScroll = true;
		this.lineGap = 2;
		this.shadowColor = -10066330;
		this.highlightColor = -5592406;
		this.spare = 0;
		this.fontStyle = 6;
		this.fitsOnScreen = false;
		this.useShortLines = false;
		this.autoScrollStep = 1;
		this.keyHoldCount = 0;
		this.configure(displayMode, width, height, textColor, backColor, scrollColor, flags, 2);
	}

	public ScrollableText(final int displayMode, final int width, final int height, final int textColor, final int backColor, final int scrollColor, final int flags, final int lineGap) {
		this.fontId = 8;
		this.keyCodes = new int[] {
				16388, 33024, 4112, 33024, 65568, 262144, 131072
		};
		this.smoothScroll = true;
		this.lineGap = 2;
		this.shadowColor = -10066330;
		this.highlightColor = -5592406;
		this.spare = 0;
		this.fontStyle = 6;
		this.fitsOnScreen = false;
		this.useShortLines = false;
		this.autoScrollStep = 1;
		this.keyHoldCount = 0;
		this.configure(displayMode, width, height, textColor, backColor, scrollColor, flags, lineGap);
	}

	private void configure(final int displayMode, final int width, final int height, final int textColor, final int backColor, final int scrollColor, final int flags, final int lineGap) {
		this.mode = displayMode;
		this.baseWidth = width;
		this.baseHeight = height;
		this.textColor = textColor;
		this.backColor = backColor;
		this.scrollColor = scrollColor;
		this.flags = flags;
		this.lineGap = lineGap;
		this.styleRuns = new int[0][];
		this.smoothScroll = true;
		// Mode 2 waits this many advance() calls before moving. The counter is never refilled, so
		// later loops start moving at once.
		this.pauseTicks = 20;
	}

	private void releaseBuffers() {
		if (this.useShortLines) {
			if (this.shortLines != null) {
				this.styleRuns = null;
				this.styleRuns = new int[0][];
				this.shortLines = null;
				this.scrollState = null;
				this.shortBuffer = null;
			}
		} else if (this.lines != null) {
			this.styleRuns = null;
			this.styleRuns = new int[0][];
			this.lines = null;
			this.scrollState = null;
		}
	}

	/**
	 * Splits s into lines no wider than wrapWidth and collects style runs from backtick codes.
	 * Each run is {line, char offset, flag value, text color, back color, font style}. The
	 * caller's font size is saved here and restored at the end.
	 */
	public final void layoutText(final String s, final boolean b) {
		this.useShortLines = false;
		final int size = GfxTools.font.getSize();
		GfxTools.setFontSize(this.fontId);
		this.releaseBuffers();
		this.fontHeight = GfxTools.fontHeight;
		this.lineStep = this.fontHeight + this.lineGap;
		final Vector<String> vector = new Vector<String>();
		this.wrapWidth = this.baseWidth;
		this.overflowing = false;
		// Expanding an escape replaces this array, so every index after i shifts.
		char[] array = s.toCharArray();
		final StringBuffer sb = new StringBuffer();
		int n = this.textColor;
		int n2 = this.backColor;
		int n3 = this.fontStyle;
		int n4 = 0;
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == '\n') {
				vector.addElement(sb.toString());
				sb.setLength(0);
			} else if (array[i] == '`') {
				// Backtick escapes: line breaks, tabs, placeholder insertion and style runs
				switch (array[i + 1]) {
					case 'n': {
						final int length = array.length;
						// Turns "`n" into a plain '\n' by dropping the backtick. The --i makes the
						// next pass read the new char at i.
						array[i + 1] = '\n';
						final char[] array2 = new char[length - 1];
						System.arraycopy(array, 0, array2, 0, i);
						System.arraycopy(array, i + 1, array2, i, array2.length - i);
						--i;
						array = array2;
						continue;
					}
					case 't': {
						final int length2 = array.length;
						array[i + 1] = '\t';
						final char[] array3 = new char[length2 - 1];
						System.arraycopy(array, 0, array3, 0, i);
						System.arraycopy(array, i + 1, array3, i, array3.length - i);
						--i;
						array = array3;
						continue;
					}
					// Splices the placeholder over the two escape chars and rereads from i, so
					// escapes inside the placeholder also apply. The placeholder must be set
					// before this runs.
					case '%': {
						final int length3 = array.length;
						final int length4 = this.placeholder.length();
						final char[] array4 = new char[length3 - 2 + length4];
						System.arraycopy(array, 0, array4, 0, i);
						System.arraycopy(this.placeholder.toCharArray(), 0, array4, i, length4);
						System.arraycopy(array, i + 2, array4, i + length4, array4.length - i - length4);
						--i;
						array = array4;
						continue;
					}
					// Any other code appends a style run at the current line and column. A code
					// not matched below still adds a run with the current style, and its letter is
					// then laid out as text.
					default: {
						final int length5 = this.styleRuns.length;
						final int[][] styleRuns = this.styleRuns;
						this.styleRuns = new int[length5 + 1][];
						System.arraycopy(styleRuns, 0, this.styleRuns, 0, length5);
						this.styleRuns[length5] = new int[6];
						this.styleRuns[length5][0] = vector.size();
						this.styleRuns[length5][1] = sb.length();
						switch (array[i + 1]) {
							case 'd': {
								n4 = 0;
								n = this.textColor;
								n2 = this.backColor;
								n3 = this.fontStyle;
								++i;
								break;
							}
							case 'c': {
								// "`cRRGGBB" takes six hex digits, made opaque by ORing in
								// 0xFF000000. After i += 7, i rests on the last digit for the
								// loop's ++i. A bad digit throws NumberFormatException.
								n = -16777216 | Integer.valueOf(new String(array, i + 2, 6), 16).intValue();
								i += 7;
								break;
							}
							case 'b': {
								n2 = -16777216 | Integer.valueOf(new String(array, i + 2, 6), 16).intValue();
								i += 7;
								break;
							}
							case 's': {
								switch (array[i + 2]) {
									case 'S': {
										n4 = 256;
										break;
									}
									case 'L': {
										n3 = 6;
										break;
									}
									case 'R': {
										n3 = 10;
										break;
									}
									case 'H': {
										n3 = 3;
										break;
									}
									case 'A': {
										n4 = 495;
										break;
									}
									case 'N': {
										n4 = 0;
										break;
									}
									case 'C': {
										n4 = 170;
										break;
									}
								}
								// "`sX" spans three chars. An unknown X leaves the style
								// unchanged.
								i += 2;
								break;
							}
						}
						this.styleRuns[length5][2] = n4;
						this.styleRuns[length5][3] = n;
						this.styleRuns[length5][4] = n2;
						this.styleRuns[length5][5] = n3;
						break;
					}
				}
			} else {
				if (array[i] == '\t') {
					sb.append("    ");
				} else {
					sb.append(array[i]);
				}
				// Wrapping is per character. The char that overflows is dropped, reread via --i,
				// and starts the next line.
				if (GfxTools.stringWidth(sb.toString()) > this.wrapWidth) {
					sb.setLength(sb.length() - 1);
					--i;
					vector.addElement(sb.toString());
					sb.setLength(0);
				}
			}
			// In mode 0 without flag 4, layout restarts from index 0 once the estimated height
			// passes baseHeight. The restart uses 5 px less width to leave room for the scrollbar.
			// Setting overflowing makes this happen at most once.
			if (this.mode == 0 && !this.overflowing && (this.flags & 0x4) == 0x0) {
				final int n5 = vector.size() * this.lineStep - this.lineGap;
				if (n5 > this.baseHeight || (n5 == this.baseHeight && i < array.length)) {
					this.overflowing = true;
					i = -1;
					this.wrapWidth = this.baseWidth - 5;
					vector.removeAllElements();
					this.styleRuns = new int[0][];
				}
			}
		}
		vector.addElement(sb.toString());
		this.lines = new String[vector.size()];
		vector.copyInto(this.lines);
		// There is no gap after the last line: 3 lines of font 12 with gap 2 give 3 * 14 - 2 = 40.
		this.contentHeight = this.lines.length * this.lineStep - this.lineGap;
		// Flag 1 shrinks the box to the widest line, adding 5 px for the scrollbar when
		// overflowing.
		if ((this.flags & 0x1) != 0x0) {
			this.wrapWidth = 0;
			for (int j = 0; j < this.lines.length; ++j) {
				final int stringWidth = GfxTools.stringWidth(this.lines[j]);
				if (stringWidth > this.wrapWidth) {
					this.wrapWidth = stringWidth;
				}
			}
			this.textWidth = this.wrapWidth;
			if (this.overflowing) {
				this.textWidth += 5;
			}
		} else {
			this.textWidth = this.baseWidth;
		}
		// Flag 4 grows the view to the whole text, so nothing scrolls.
		if ((this.flags & 0x4) != 0x0) {
			this.viewHeight = this.contentHeight;
			this.pageHeight = this.contentHeight;
		} else {
			// This is the height of the whole lines that fit. The last line needs no gap, hence
			// the + lineGap. Example: baseHeight 40, gap 2, step 14 gives 42 / 14 = 3 lines, 42
			// px.
			this.pageHeight = (this.baseHeight + this.lineGap) / this.lineStep * this.lineStep;
			// Flag 2 shrinks the view to the text height, or to whole lines minus the trailing
			// gap.
			if ((this.flags & 0x2) != 0x0) {
				this.viewHeight = ((this.contentHeight <= this.baseHeight) ? this.contentHeight : (this.pageHeight - this.lineGap));
			} else {
				this.viewHeight = this.baseHeight;
				if (this.contentHeight <= this.baseHeight) {
					// Stops mode 2 auto-scroll when the text already fits. Nothing here sets this
					// back to false.
					this.fitsOnScreen = true;
				}
			}
		}
		final int mode = this.mode;
		this.pos = 0;
		GfxTools.setFontSize(size);
	}

	public final void setPlaceholder(final String placeholder, final boolean b) {
		this.placeholder = placeholder;
	}

	/**
	 * Sets up the reveal used by mode 1: [0] is the line being revealed, [1] the revealed px on
	 * it, [2] a blink counter, [3] lines per page. Call after layoutText, which sets fontHeight.
	 * Mode 1 needs this before advance().
	 */
	public final void initScrollbar(final int n) {
		this.hasScrollbar = 1;
		(this.scrollState = new int[4])[3] = (this.baseHeight + this.lineGap) / (this.fontHeight + this.lineGap);
	}

	/**
	 * Runs one frame of input or auto-scroll. Returns true when the text is finished or empty.
	 */
	public final boolean advance() {
		if (this.useShortLines) {
			if (this.shortLines == null || this.shortLines.length == 0) {
				return true;
			}
		} else if (this.lines == null || this.lines.length == 0) {
			return true;
		}
		switch (this.mode) {
			case 2: {
				if (!this.fitsOnScreen) {
					if (this.pauseTicks > 0) {
						--this.pauseTicks;
					} else {
						this.pos += this.autoScrollStep;
					}
				}
				if (this.pos >= this.contentHeight) {
					// Puts the text back below the box so it re-enters from the bottom. paint
					// treats a negative pos as a downward offset.
					this.pos = -this.viewHeight;
					return true;
				}
				break;
			}
			case 0: {
				// A held key repeats only after more than 5 frames. Up, down, page up and page
				// down are checked in that order.
				if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[0])) || GameCanvas.isKeyPressed(this.keyCodes[0])) {
					this.pos -= this.lineStep;
				} else if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[1])) || GameCanvas.isKeyPressed(this.keyCodes[1])) {
					this.pos += this.lineStep;
				} else if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[2])) || GameCanvas.isKeyPressed(this.keyCodes[2])) {
					this.pos -= this.pageHeight;
				} else if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[3])) || GameCanvas.isKeyPressed(this.keyCodes[3])) {
					// Paging down at the very bottom ends the text.
					if (this.pos == this.contentHeight - this.viewHeight) {
						return true;
					}
					this.pos += this.pageHeight;
				}
				if (GameCanvas.isKeyHeld(this.keyCodes[0] | this.keyCodes[1] | this.keyCodes[2] | this.keyCodes[3])) {
					++this.keyHoldCount;
				} else {
					this.keyHoldCount = 0;
				}
				// The bottom is clamped before the top, so text shorter than the view rests at 0.
				if (this.pos + this.viewHeight > this.contentHeight) {
					this.pos = this.contentHeight - this.viewHeight;
				}
				if (this.pos < 0) {
					this.pos = 0;
					break;
				}
				break;
			}
			case 1: {
				// The first confirm press completes the reveal and the next turns the page. Paging
				// past the end restores pos and reports done.
				if (GameCanvas.isKeyPressed(this.keyCodes[4]) || GameCanvas.isKeyPressed(this.keyCodes[5])) {
					if (this.scrollState[0] < this.scrollState[3]) {
						this.scrollState[0] = this.scrollState[3];
						this.scrollState[1] = 0;
					} else {
						this.scrollState[0] = 0;
						this.scrollState[1] = 0;
						this.pos += this.pageHeight;
						if (this.pos >= this.contentHeight) {
							this.pos -= this.pageHeight;
							return true;
						}
					}
				}
				break;
			}
		}
		return false;
	}

	public final void clearOverflow(final boolean b) {
		this.overflowing = false;
	}

	/**
	 * Draws the visible lines at (n, n2) clipped to the box, then the reveal mask and scrollbar.
	 * The caller's clip is restored afterwards.
	 */
	public final void paint(final Graphics graphics, final int n, final int n2) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(n, n2, this.wrapWidth, this.viewHeight);
		int pos;
		int n3;
		if (this.mode == 2 && this.pos < 0) {
			pos = 0;
			n3 = -this.pos;
		} else {
			pos = this.pos / this.lineStep;
			n3 = -this.pos % this.lineStep;
		}
		int n4;
		if (this.mode == 1) {
			n4 = this.pageHeight;
		} else {
			n4 = this.viewHeight;
		}
		final int size = GfxTools.font.getSize();
		GfxTools.setFontSize(this.fontId);
		if (this.useShortLines) {
			int textColor = this.textColor;
			int fontStyle = this.fontStyle;
			int k;
			// Finds the style in force at the first visible line, taken from the last run on an
			// earlier line. After the ++k below, k points at the first run that can fall on it.
			for (k = this.styleRuns.length - 1; k >= 0; --k) {
				if (this.styleRuns[k][0] < pos) {
					textColor = this.styleRuns[k][3];
					break;
				}
			}
			++k;
			while (pos < this.shortLines.length && n3 < n4) {
				int n6 = n;
				int n7 = 0;
				int n8 = k;
				// Runs on this line split it into segments, each drawn in the style in force
				// before that run. Runs are stored in text order, so the next line's scan resumes
				// at the last run used.
				for (int l = k; l < this.styleRuns.length; ++l) {
					if (this.styleRuns[l][0] == pos) {
						final short[] copyShortRange = GfxTools.copyShortRange(this.shortLines[pos], n7, this.styleRuns[l][1]);
						n7 = this.styleRuns[l][1];
						GameCanvas.panelRenderer.drawAligned(graphics, copyShortRange, DialogBox.classifyColor(textColor), n6, n2 + n3, this.wrapWidth, this.fontHeight, fontStyle, this.smoothScroll);
						// Switching to style 10 sends x back to the left edge instead of advancing
						// it.
						if (fontStyle != this.styleRuns[l][5] && this.styleRuns[l][5] == 10) {
							n6 = n;
						} else {
							n6 += GfxTools.measureWidth(copyShortRange);
						}
						textColor = this.styleRuns[l][3];
						fontStyle = this.styleRuns[l][5];
						n8 = l;
					}
				}
				if (this.shortLines[pos] != null) {
					final short[] copyShortRange2 = GfxTools.copyShortRange(this.shortLines[pos], n7, this.shortLines[pos].length);
					GameCanvas.panelRenderer.drawAligned(graphics, copyShortRange2, DialogBox.classifyColor(textColor), n6, n2 + n3, this.wrapWidth, this.fontHeight, fontStyle, this.smoothScroll);
				}
				++pos;
				n3 += this.lineStep;
				k = n8;
			}
		} else {
			int textColor2 = this.textColor;
			int backColor = this.backColor;
			int fontStyle2 = this.fontStyle;
			int m = this.styleRuns.length - 1;
			int fontStyle3 = 0;
			while (m >= 0) {
				if (this.styleRuns[m][0] < pos) {
					textColor2 = this.styleRuns[m][3];
					backColor = this.styleRuns[m][4];
					fontStyle3 = this.styleRuns[m][2];
					break;
				}
				--m;
			}
			++m;
			while (pos < this.lines.length && n3 < n4) {
				int n9 = m;
				int n10 = 0;
				int n11 = n;
				for (int n12 = m; n12 < this.styleRuns.length; ++n12) {
					if (this.styleRuns[n12][0] == pos) {
						final String substring = this.lines[pos].substring(n10, this.styleRuns[n12][1]);
						n10 = this.styleRuns[n12][1];
						GfxTools.drawTextAligned(graphics, substring, textColor2, backColor, n11, n2 + n3, this.wrapWidth, this.fontHeight, fontStyle3, fontStyle2);
						if (fontStyle2 != this.styleRuns[n12][5] && this.styleRuns[n12][5] == 10) {
							n11 = n;
						} else {
							n11 += GfxTools.stringWidth(substring);
						}
						fontStyle3 = this.styleRuns[n12][2];
						textColor2 = this.styleRuns[n12][3];
						backColor = this.styleRuns[n12][4];
						fontStyle2 = this.styleRuns[n12][5];
						n9 = n12;
					}
				}
				GfxTools.drawTextAligned(graphics, this.lines[pos].substring(n10, this.lines[pos].length()), textColor2, backColor, n11, n2 + n3, this.wrapWidth, this.fontHeight, fontStyle3, fontStyle2);
				n3 += this.lineStep;
				++pos;
				m = n9;
			}
		}
		if (this.hasScrollbar == 1) {
			graphics.setColor(this.scrollColor);
			// This is the index of the page's first line, since the mask counts rows from the top
			// of the page.
			final int n13 = this.scrollState[3] * this.pos / this.pageHeight;
			// Rows after the reveal row are fully covered. The reveal row is covered from
			// scrollState[1] onward, which grows by scrollSpeed per paint until it passes that
			// line's width. The reveal therefore advances only while painting.
			for (int n14 = 0; n14 < this.scrollState[3]; ++n14) {
				if (n14 > this.scrollState[0]) {
					graphics.fillRect(n, this.lineStep * n14 + n2, this.wrapWidth, this.fontHeight + 1);
				} else if (n14 == this.scrollState[0]) {
					graphics.fillRect(this.scrollState[1] + n, this.lineStep * n14 + n2, this.wrapWidth - this.scrollState[1], this.fontHeight + 1);
					if (n14 + n13 <= this.lines.length - 1) {
						if (this.scrollState[1] < (this.useShortLines ? GfxTools.measureWidth(this.shortLines[n14 + n13]) : GfxTools.stringWidth(this.lines[n14 + n13]))) {
							this.scrollState[1] += scrollSpeed;
							continue;
						}
					}
					++this.scrollState[0];
					this.scrollState[1] = 0;
				}
			}
			if (this.scrollState[0] > this.scrollState[3] - 1) {
				graphics.setColor(16711680);
				// The marker shows on 4 of every 8 paints as the counter cycles 0 to 7.
				if (this.scrollState[2] < 4) {
					final int n17 = this.baseWidth + n - 2;
					final int n18 = this.baseHeight + n2 + 5;
					graphics.setClip(n17 - 5, n18 - 5, 10, 10);
					graphics.setColor(0);
					graphics.fillTriangle(n17, n18, n17 - 5, n18 - 5, n17 + 5, n18 - 5);
					graphics.setColor(16711680);
					graphics.fillTriangle(n17, n18 - 1, n17 - 3, n18 - 4, n17 + 3, n18 - 4);
				}
				if (this.scrollState[2] > 6) {
					this.scrollState[2] = 0;
				} else {
					++this.scrollState[2];
				}
			}
		}
		GfxTools.setFontSize(size);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// This is drawn after the clip is restored, in the 5 px strip at the right of the text.
		if (this.overflowing) {
			final int n20 = this.textWidth + n - 5;
			final int n21 = n2 + 5 - 1;
			final int n22 = this.viewHeight - 8;
			GfxTools.drawRectBorder(graphics, n20, n2, 5, 5, 1, this.shadowColor);
			GfxTools.drawRectBorder(graphics, n20, this.viewHeight + n2 - 5, 5, 5, 1, this.shadowColor);
			GfxTools.drawRectBorder(graphics, n20, n21, 5, n22, 1, this.shadowColor);
			// Thumb length follows the visible share of the text, at least 1 px. For viewHeight 80
			// and content 160: the track is 72, so j = 70 * 80 / 160 = 35, and at pos 80 the
			// offset is 35 * 80 / 80 + 1 = 36.
			int j = (n22 - 2) * this.viewHeight / this.contentHeight;
			if (j < 1) {
				j = 1;
			}
			final int n24 = (n22 - 2 - j) * this.pos / (this.contentHeight - this.viewHeight) + 1;
			GfxTools.fillRectAlpha(graphics, n20 + 2, n2 + 1, 1, 1, this.highlightColor);
			GfxTools.fillRectAlpha(graphics, n20 + 1, n2 + 2, 1, 1, this.highlightColor);
			GfxTools.fillRectAlpha(graphics, n20 + 3, n2 + 2, 1, 1, this.highlightColor);
			GfxTools.fillRectAlpha(graphics, n20 + 2, this.viewHeight + n2 - 2, 1, 1, this.highlightColor);
			GfxTools.fillRectAlpha(graphics, n20 + 1, this.viewHeight + n2 - 3, 1, 1, this.highlightColor);
			GfxTools.fillRectAlpha(graphics, n20 + 3, this.viewHeight + n2 - 3, 1, 1, this.highlightColor);
			GfxTools.fillRectAlpha(graphics, n20 + 1, n21 + n24, 3, j, this.highlightColor);
		}
	}
}
