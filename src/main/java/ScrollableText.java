/*
 * Wraps a string into lines that fit a box, with inline backtick codes for breaks, tabs, a
 * placeholder and style changes. It then scrolls and draws the lines in one of three modes: 0
 * moves by line or page on keys and shows a scrollbar when the text overflows, 1 pages forward
 * behind a mask that uncovers each row over successive paints, and 2 scrolls by itself and
 * restarts from below. The expected order is setPlaceholder when the text uses it, layoutText,
 * initReveal for mode 1, then advance and paint once per frame. layoutText fills lines and
 * styleRuns, and paint replays those runs to change color, outline and alignment within a line;
 * both switch the shared font to fontSize and restore the caller's size.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
	/**
	 * Pixels added to the reveal column per paint, read from GameCanvas once when the class
	 * initializes.
	 */
	private static int revealSpeed = GameCanvas.textScrollSpeed;

	public int viewHeight;
	public int textWidth;

	private int revealEnabled;
	/**
	 * Only 0, 1 and 2 have cases in advance; any other value leaves the text still.
	 */
	private int mode;
	private short[] shortBuffer;

	/**
	 * Index 0 is the row being revealed on the page, 1 the uncovered width of that row in pixels,
	 * 2 the end-marker blink counter, and 3 the number of rows per page.
	 */
	private int[] revealState;
	/**
	 * Kept in text order, which lets paint resume each line's scan at the last run it used.
	 */
	private int[][] styleRuns;

	private int fontHeight;
	/**
	 * fontHeight plus lineGap; contentHeight is the line count times lineStep minus one trailing
	 * gap.
	 */
	private int lineStep;
	private int contentHeight;

	/**
	 * 0x1 narrows the text to its widest line, 0x2 shrinks the view to the content or to whole
	 * lines, and 0x4 sizes view and page to the full content and skips the overflow check.
	 */
	private int flags;
	/**
	 * Number of advance calls mode 2 waits before scrolling; configure sets 20 and it is not reset
	 * when the scroll loops.
	 */
	private int pauseTicks;
	private int pageHeight;
	/**
	 * Scroll offset in pixels from the top of the content; negative only in mode 2 after a loop.
	 */
	private int pos;

	private int lineGap;
	private int textColor;
	private int backColor;
	private int maskColor;

	private int baseWidth;
	private int baseHeight;

	/**
	 * Width used for breaking and clipping: baseWidth, 5 less once a scrollbar is needed, or the
	 * widest line under flag 0x1.
	 */
	private int wrapWidth;
	/**
	 * Set when mode 0 text is taller than the box; it reserves a 5-pixel column and makes paint
	 * draw the scrollbar.
	 */
	private boolean overflowing;
	private String placeholder;
	private String[] lines;
	/**
	 * Key masks tested through GameCanvas: entries 0 to 3 move up a line, down a line, up a page
	 * and down a page in mode 0, and entries 4 and 5 turn the page in mode 1.
	 */
	private int[] keyCodes;

	// Animation / scroll speed
	private int autoScrollStep;

	private int align;
	private int barBorderColor;
	private int thumbColor;
	private int fontSize;
	private int spare;
	/**
	 * Set by layoutText when the text fits the box without flag 0x2; mode 2 then does not scroll.
	 */
	private boolean fitsOnScreen;
	private boolean gradient;
	private boolean useShortLines;

	/**
	 * Consecutive advance calls with a scroll key held; above 5, a held key repeats its move on
	 * every call instead of only on a press.
	 */
	private int keyHoldCount;
	private short[][] shortLines;

	/**
	 * Same defaults as the other constructor, with a line gap of 2.
	 */
	public ScrollableText(final int displayMode, final int width, final int height, final int textColor, final int backColor, final int maskColor, final int flags) {
		this.fontSize = Font.SIZE_SMALL;
		this.keyCodes = new int[] {
				16388, 33024, 4112, 33024, 65568, 262144, 131072
		};
		this.gradient = true;
		this.lineGap = 2;
		this.barBorderColor = -10066330;
		this.thumbColor = -5592406;
		this.spare = 0;
		this.align = 6;
		this.fitsOnScreen = false;
		this.useShortLines = false;
		this.autoScrollStep = 1;
		this.keyHoldCount = 0;
		this.configure(displayMode, width, height, textColor, backColor, maskColor, flags, 2);
	}

	public ScrollableText(final int displayMode, final int width, final int height, final int textColor, final int backColor, final int maskColor, final int flags, final int lineGap) {
		this.fontSize = Font.SIZE_SMALL;
		this.keyCodes = new int[] {
				16388, 33024, 4112, 33024, 65568, 262144, 131072
		};
		this.gradient = true;
		// Overwritten by configure with the lineGap argument.
		this.lineGap = 2;
		this.barBorderColor = -10066330;
		this.thumbColor = -5592406;
		this.spare = 0;
		this.align = 6;
		this.fitsOnScreen = false;
		this.useShortLines = false;
		this.autoScrollStep = 1;
		this.keyHoldCount = 0;
		this.configure(displayMode, width, height, textColor, backColor, maskColor, flags, lineGap);
	}

	/**
	 * Stores the box and colors, empties styleRuns and sets the mode 2 pause to 20 calls; lines
	 * are left alone, so layoutText must still run.
	 */
	private void configure(final int displayMode, final int width, final int height, final int textColor, final int backColor, final int maskColor, final int flags, final int lineGap) {
		this.mode = displayMode;
		this.baseWidth = width;
		this.baseHeight = height;
		this.textColor = textColor;
		this.backColor = backColor;
		this.maskColor = maskColor;
		this.flags = flags;
		this.lineGap = lineGap;
		this.styleRuns = new int[0][];
		this.gradient = true;
		this.pauseTicks = 20;
	}

	/**
	 * Drops the line array and runs of the path in use; when that path has no lines yet, nothing
	 * changes and styleRuns stays as it is.
	 */
	private void releaseBuffers() {
		if (this.useShortLines) {
			if (this.shortLines != null) {
				this.styleRuns = null;
				this.styleRuns = new int[0][];
				this.shortLines = null;
				this.revealState = null;
				this.shortBuffer = null;
			}
		} else if (this.lines != null) {
			this.styleRuns = null;
			this.styleRuns = new int[0][];
			this.lines = null;
			this.revealState = null;
		}
	}

	/**
	 * Splits text into lines no wider than wrapWidth and collects style runs from backtick codes.
	 * Each run is {line, char offset, outline mask, text color, back color, align}. The
	 * caller's font size is saved here and restored at the end.
	 */
	public final void layoutText(final String text, final boolean b) {
		this.useShortLines = false;
		// The caller's font size, restored at the end of layout.
		final int size = GfxTools.font.getSize();
		GfxTools.setFontSize(this.fontSize);
		this.releaseBuffers();
		// Metrics are read after switching to fontSize, so line spacing matches what paint draws.
		this.fontHeight = GfxTools.fontHeight;
		this.lineStep = this.fontHeight + this.lineGap;
		final Vector<String> wrapped = new Vector<String>();
		this.wrapWidth = this.baseWidth;
		this.overflowing = false;
		// Expanding an escape replaces chars, so every index after i shifts.
		char[] chars = text.toCharArray();
		final StringBuffer lineBuffer = new StringBuffer();
		int textColor = this.textColor;
		int backColor = this.backColor;
		int align = this.align;
		int outline = 0;
		for (int i = 0; i < chars.length; ++i) {
			if (chars[i] == '\n') {
				wrapped.addElement(lineBuffer.toString());
				lineBuffer.setLength(0);
			} else if (chars[i] == '`') {
				// Backtick escapes: line breaks, tabs, placeholder insertion and style runs
				switch (chars[i + 1]) {
					// Writes a newline over the code letter and removes the backtick, then steps i
					// back so the loop increment revisits slot i, which now holds that newline.
					// Example: a`nb becomes a, newline, b, and index 1 is read again.
					case 'n': {
						final int length = chars.length;
						chars[i + 1] = '\n';
						final char[] shorter = new char[length - 1];
						System.arraycopy(chars, 0, shorter, 0, i);
						System.arraycopy(chars, i + 1, shorter, i, shorter.length - i);
						--i;
						chars = shorter;
						continue;
					}
					// Same as above, leaving a tab that the plain-text branch widens to four
					// spaces.
					case 't': {
						final int length = chars.length;
						chars[i + 1] = '\t';
						final char[] shorter = new char[length - 1];
						System.arraycopy(chars, 0, shorter, 0, i);
						System.arraycopy(chars, i + 1, shorter, i, shorter.length - i);
						--i;
						chars = shorter;
						continue;
					}
					// Replaces the backtick and % with the placeholder and revisits slot i, so the
					// placeholder text is itself scanned for codes; setPlaceholder must have been
					// called first.
					case '%': {
						final int length = chars.length;
						final int placeholderLength = this.placeholder.length();
						final char[] spliced = new char[length - 2 + placeholderLength];
						System.arraycopy(chars, 0, spliced, 0, i);
						System.arraycopy(this.placeholder.toCharArray(), 0, spliced, i, placeholderLength);
						System.arraycopy(chars, i + 2, spliced, i + placeholderLength, spliced.length - i - placeholderLength);
						--i;
						chars = spliced;
						continue;
					}
					// Any other code appends a run at the current line and column. An unrecognized
					// letter records the unchanged style and, since i then moves only by the loop
					// increment, is laid out as text.
					default: {
						final int runCount = this.styleRuns.length;
						final int[][] oldRuns = this.styleRuns;
						this.styleRuns = new int[runCount + 1][];
						System.arraycopy(oldRuns, 0, this.styleRuns, 0, runCount);
						this.styleRuns[runCount] = new int[6];
						this.styleRuns[runCount][0] = wrapped.size();
						this.styleRuns[runCount][1] = lineBuffer.length();
						switch (chars[i + 1]) {
							// Back to the constructor's colors and alignment with no outline; ++i
							// skips the letter.
							case 'd': {
								outline = 0;
								textColor = this.textColor;
								backColor = this.backColor;
								align = this.align;
								++i;
								break;
							}
							case 'c': {
								// Six hex digits follow the letter and are made opaque, so
								// `cFF8000 gives 0xFFFF8000, and i += 7 skips the letter and
								// digits. Non-hex digits throw NumberFormatException.
								textColor = -16777216 | Integer.valueOf(new String(chars, i + 2, 6), 16).intValue();
								i += 7;
								break;
							}
							case 'b': {
								backColor = -16777216 | Integer.valueOf(new String(chars, i + 2, 6), 16).intValue();
								i += 7;
								break;
							}
							case 's': {
								// The letter after s picks an outline mask or an alignment, any
								// other letter changes neither, and i += 2 skips the pair either
								// way.
								switch (chars[i + 2]) {
									case 'S': {
										outline = 256;
										break;
									}
									case 'L': {
										align = 6;
										break;
									}
									case 'R': {
										align = 10;
										break;
									}
									case 'H': {
										align = 3;
										break;
									}
									case 'A': {
										outline = 495;
										break;
									}
									case 'N': {
										outline = 0;
										break;
									}
									case 'C': {
										outline = 170;
										break;
									}
								}
								i += 2;
								break;
							}
						}
						// The run records the style after the code, which applies from its column
						// onward.
						this.styleRuns[runCount][2] = outline;
						this.styleRuns[runCount][3] = textColor;
						this.styleRuns[runCount][4] = backColor;
						this.styleRuns[runCount][5] = align;
						break;
					}
				}
			} else {
				if (chars[i] == '\t') {
					lineBuffer.append("    ");
				} else {
					lineBuffer.append(chars[i]);
				}
				// When the appended character makes the line too wide, it is removed, the line is
				// closed, and i is stepped back so that character starts the next line.
				if (GfxTools.stringWidth(lineBuffer.toString()) > this.wrapWidth) {
					lineBuffer.setLength(lineBuffer.length() - 1);
					--i;
					wrapped.addElement(lineBuffer.toString());
					lineBuffer.setLength(0);
				}
			}
			// In mode 0 without flag 0x4, once the lines so far exceed the box height or reach it
			// exactly, the scan restarts from 0 at a width 5 less and with runs cleared. Example:
			// fontHeight 12, gap 2 and baseHeight 40 trigger at 3 lines, as 3 * 14 - 2 = 40. The
			// overflowing flag limits this to one restart, and the rescan sees chars with `n, `t
			// and `% already expanded.
			if (this.mode == 0 && !this.overflowing && (this.flags & 0x4) == 0x0) {
				final int estimatedHeight = wrapped.size() * this.lineStep - this.lineGap;
				if (estimatedHeight > this.baseHeight || (estimatedHeight == this.baseHeight && i < chars.length)) {
					this.overflowing = true;
					i = -1;
					this.wrapWidth = this.baseWidth - 5;
					wrapped.removeAllElements();
					this.styleRuns = new int[0][];
				}
			}
		}
		// The last line is always added, so empty text gives one empty line and contentHeight
		// equals fontHeight.
		wrapped.addElement(lineBuffer.toString());
		this.lines = new String[wrapped.size()];
		wrapped.copyInto(this.lines);
		// Example: 5 lines with fontHeight 12 and gap 2 give 5 * 14 - 2 = 68.
		this.contentHeight = this.lines.length * this.lineStep - this.lineGap;
		// textWidth also gains 5 for the scrollbar column when overflowing.
		if ((this.flags & 0x1) != 0x0) {
			this.wrapWidth = 0;
			for (int j = 0; j < this.lines.length; ++j) {
				final int lineWidth = GfxTools.stringWidth(this.lines[j]);
				if (lineWidth > this.wrapWidth) {
					this.wrapWidth = lineWidth;
				}
			}
			this.textWidth = this.wrapWidth;
			if (this.overflowing) {
				this.textWidth += 5;
			}
		} else {
			this.textWidth = this.baseWidth;
		}
		if ((this.flags & 0x4) != 0x0) {
			this.viewHeight = this.contentHeight;
			this.pageHeight = this.contentHeight;
		} else {
			// Example: baseHeight 40 and lineStep 14 give (40 + 2) / 14 = 3 lines, so pageHeight
			// is 42.
			this.pageHeight = (this.baseHeight + this.lineGap) / this.lineStep * this.lineStep;
			if ((this.flags & 0x2) != 0x0) {
				// Shrinks the view to the content when it fits, otherwise to one page of whole
				// lines without the trailing gap.
				this.viewHeight = ((this.contentHeight <= this.baseHeight) ? this.contentHeight : (this.pageHeight - this.lineGap));
			} else {
				this.viewHeight = this.baseHeight;
				if (this.contentHeight <= this.baseHeight) {
					this.fitsOnScreen = true;
				}
			}
		}
		this.pos = 0;
		GfxTools.setFontSize(size);
	}

	/**
	 * Must be set before layoutText for `% codes to expand.
	 */
	public final void setPlaceholder(final String placeholder, final boolean b) {
		this.placeholder = placeholder;
	}

	/**
	 * Reads fontHeight, so layoutText must run first. Example: baseHeight 40, gap 2 and fontHeight
	 * 12 give 42 / 14 = 3 rows per page.
	 */
	public final void initReveal(final int n) {
		this.revealEnabled = 1;
		(this.revealState = new int[4])[3] = (this.baseHeight + this.lineGap) / (this.fontHeight + this.lineGap);
	}

	/**
	 * Handles one frame of input or auto-scroll and returns true when the text is finished: empty,
	 * looped in mode 2, paged past the end in mode 1, or page-down pressed at the bottom in mode
	 * 0.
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
				// Once the text has scrolled fully out, it restarts one view height below so it
				// enters from the bottom, and true is returned for that frame.
				if (this.pos >= this.contentHeight) {
					this.pos = -this.viewHeight;
					return true;
				}
				break;
			}
			case 0: {
				// Only the first matching key acts on each call, in the order line up, line down,
				// page up, page down.
				if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[0])) || GameCanvas.isKeyPressed(this.keyCodes[0])) {
					this.pos -= this.lineStep;
				} else if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[1])) || GameCanvas.isKeyPressed(this.keyCodes[1])) {
					this.pos += this.lineStep;
				} else if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[2])) || GameCanvas.isKeyPressed(this.keyCodes[2])) {
					this.pos -= this.pageHeight;
				} else if ((this.keyHoldCount > 5 && GameCanvas.isKeyHeld(this.keyCodes[3])) || GameCanvas.isKeyPressed(this.keyCodes[3])) {
					// Page-down at the bottom ends the text instead of moving.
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
				// The bottom is clamped before the top, so text shorter than the view stays at 0.
				// Example: content 68 and view 40 allow pos from 0 to 28.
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
				if (GameCanvas.isKeyPressed(this.keyCodes[4]) || GameCanvas.isKeyPressed(this.keyCodes[5])) {
					// revealState must exist, so this mode needs initReveal. A press during the
					// reveal uncovers the whole page; a press after it moves one page and restarts
					// the reveal, and past the end pos is restored and true returned.
					if (this.revealState[0] < this.revealState[3]) {
						this.revealState[0] = this.revealState[3];
						this.revealState[1] = 0;
					} else {
						this.revealState[0] = 0;
						this.revealState[1] = 0;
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

	/**
	 * Hides the scrollbar without laying out again, so wrapWidth keeps its 5-pixel reduction.
	 */
	public final void clearOverflow(final boolean b) {
		this.overflowing = false;
	}

	/**
	 * Draws the visible lines at (x, y) clipped to the box, then the reveal mask and scrollbar.
	 * The caller's clip is restored afterwards.
	 */
	public final void paint(final Graphics graphics, final int x, final int y) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// The clip uses wrapWidth, so the scrollbar column beyond it is drawn only after the
		// caller's clip is restored.
		graphics.setClip(x, y, this.wrapWidth, this.viewHeight);
		int line;
		int lineY;
		if (this.mode == 2 && this.pos < 0) {
			line = 0;
			lineY = -this.pos;
		} else {
			line = this.pos / this.lineStep;
			lineY = -this.pos % this.lineStep;
		}
		int visibleHeight;
		// Mode 1 draws a full page of lines, still limited by the clip.
		if (this.mode == 1) {
			visibleHeight = this.pageHeight;
		} else {
			visibleHeight = this.viewHeight;
		}
		final int size = GfxTools.font.getSize();
		GfxTools.setFontSize(this.fontSize);
		if (this.useShortLines) {
			int textColor = this.textColor;
			int align = this.align;
			int k;
			// Finds the last run that started on an earlier line to get the color in effect at the
			// top; k then points at the first run that can fall on a visible line, or 0 when none
			// started earlier. This path restores only the color, not the alignment.
			for (k = this.styleRuns.length - 1; k >= 0; --k) {
				if (this.styleRuns[k][0] < line) {
					textColor = this.styleRuns[k][3];
					break;
				}
			}
			++k;
			while (line < this.shortLines.length && lineY < visibleHeight) {
				int segmentX = x;
				int segmentStart = 0;
				int lastRun = k;
				// Each run on this line ends a segment: text up to its column is drawn in the
				// previous style, then the style switches.
				for (int l = k; l < this.styleRuns.length; ++l) {
					if (this.styleRuns[l][0] == line) {
						final short[] segment = GfxTools.copyShortRange(this.shortLines[line], segmentStart, this.styleRuns[l][1]);
						segmentStart = this.styleRuns[l][1];
						GameCanvas.panelRenderer.drawAligned(graphics, segment, DialogBox.classifyColor(textColor), segmentX, y + lineY, this.wrapWidth, this.fontHeight, align, this.gradient);
						// Switching to align 10 sends x back to the left edge instead of advancing
						// it.
						if (align != this.styleRuns[l][5] && this.styleRuns[l][5] == 10) {
							segmentX = x;
						} else {
							segmentX += GfxTools.measureWidth(segment);
						}
						textColor = this.styleRuns[l][3];
						align = this.styleRuns[l][5];
						lastRun = l;
					}
				}
				if (this.shortLines[line] != null) {
					final short[] rest = GfxTools.copyShortRange(this.shortLines[line], segmentStart, this.shortLines[line].length);
					GameCanvas.panelRenderer.drawAligned(graphics, rest, DialogBox.classifyColor(textColor), segmentX, y + lineY, this.wrapWidth, this.fontHeight, align, this.gradient);
				}
				++line;
				lineY += this.lineStep;
				// Because runs are in text order, the next line's scan can start at the last run
				// used.
				k = lastRun;
			}
		} else {
			int textColor = this.textColor;
			int backColor = this.backColor;
			int align = this.align;
			int m = this.styleRuns.length - 1;
			int outline = 0;
			// Same search as the other path, also restoring back color and outline.
			while (m >= 0) {
				if (this.styleRuns[m][0] < line) {
					textColor = this.styleRuns[m][3];
					backColor = this.styleRuns[m][4];
					outline = this.styleRuns[m][2];
					break;
				}
				--m;
			}
			++m;
			while (line < this.lines.length && lineY < visibleHeight) {
				int lastRun = m;
				int segmentStart = 0;
				int segmentX = x;
				for (int l = m; l < this.styleRuns.length; ++l) {
					if (this.styleRuns[l][0] == line) {
						final String segment = this.lines[line].substring(segmentStart, this.styleRuns[l][1]);
						segmentStart = this.styleRuns[l][1];
						GfxTools.drawTextAligned(graphics, segment, textColor, backColor, segmentX, y + lineY, this.wrapWidth, this.fontHeight, outline, align);
						if (align != this.styleRuns[l][5] && this.styleRuns[l][5] == 10) {
							segmentX = x;
						} else {
							segmentX += GfxTools.stringWidth(segment);
						}
						outline = this.styleRuns[l][2];
						textColor = this.styleRuns[l][3];
						backColor = this.styleRuns[l][4];
						align = this.styleRuns[l][5];
						lastRun = l;
					}
				}
				// Draws the rest of the line after its last run in the final style.
				GfxTools.drawTextAligned(graphics, this.lines[line].substring(segmentStart, this.lines[line].length()), textColor, backColor, segmentX, y + lineY, this.wrapWidth, this.fontHeight, outline, align);
				lineY += this.lineStep;
				++line;
				m = lastRun;
			}
		}
		if (this.revealEnabled == 1) {
			graphics.setColor(this.maskColor);
			// Index of the page's first line. Example: 3 rows, pageHeight 42 and pos 42 give 3.
			final int firstLine = this.revealState[3] * this.pos / this.pageHeight;
			// Rows after the reveal row are fully covered. The reveal row is covered from
			// revealState[1] onward, which grows by revealSpeed per paint until it passes that
			// line's width. The reveal therefore advances only while painting.
			for (int row = 0; row < this.revealState[3]; ++row) {
				if (row > this.revealState[0]) {
					graphics.fillRect(x, this.lineStep * row + y, this.wrapWidth, this.fontHeight + 1);
				} else if (row == this.revealState[0]) {
					graphics.fillRect(this.revealState[1] + x, this.lineStep * row + y, this.wrapWidth - this.revealState[1], this.fontHeight + 1);
					// A row past the last line, or one whose width is fully uncovered, moves the
					// reveal to the next row with its column reset.
					if (row + firstLine <= this.lines.length - 1) {
						if (this.revealState[1] < (this.useShortLines ? GfxTools.measureWidth(this.shortLines[row + firstLine]) : GfxTools.stringWidth(this.lines[row + firstLine]))) {
							this.revealState[1] += revealSpeed;
							continue;
						}
					}
					++this.revealState[0];
					this.revealState[1] = 0;
				}
			}
			// After the last row, a marker below the lower right corner of the box blinks: the
			// counter cycles 0 to 7 and the marker shows while it is below 4, so on 4 of every 8
			// paints.
			if (this.revealState[0] > this.revealState[3] - 1) {
				graphics.setColor(16711680);
				if (this.revealState[2] < 4) {
					final int markerX = this.baseWidth + x - 2;
					final int markerY = this.baseHeight + y + 5;
					// This narrower clip is replaced when the caller's clip is restored below.
					graphics.setClip(markerX - 5, markerY - 5, 10, 10);
					graphics.setColor(0);
					graphics.fillTriangle(markerX, markerY, markerX - 5, markerY - 5, markerX + 5, markerY - 5);
					graphics.setColor(16711680);
					graphics.fillTriangle(markerX, markerY - 1, markerX - 3, markerY - 4, markerX + 3, markerY - 4);
				}
				if (this.revealState[2] > 6) {
					this.revealState[2] = 0;
				} else {
					++this.revealState[2];
				}
			}
		}
		// Font and clip are restored before the scrollbar so it can draw outside the text box.
		GfxTools.setFontSize(size);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		if (this.overflowing) {
			// The bar sits in the 5-pixel column at the right edge of textWidth: a 5 by 5 box at
			// each end and a track between them.
			final int barX = this.textWidth + x - 5;
			final int trackY = y + 5 - 1;
			final int trackHeight = this.viewHeight - 8;
			GfxTools.drawRectBorder(graphics, barX, y, 5, 5, 1, this.barBorderColor);
			GfxTools.drawRectBorder(graphics, barX, this.viewHeight + y - 5, 5, 5, 1, this.barBorderColor);
			GfxTools.drawRectBorder(graphics, barX, trackY, 5, trackHeight, 1, this.barBorderColor);
			// Thumb length follows the visible share of the text, at least 1 px. For viewHeight 80
			// and content 160: the track is 72, so thumbHeight = 70 * 80 / 160 = 35, and at pos
			// 80 the offset is 35 * 80 / 80 + 1 = 36.
			int thumbHeight = (trackHeight - 2) * this.viewHeight / this.contentHeight;
			if (thumbHeight < 1) {
				thumbHeight = 1;
			}
			final int thumbOffset = (trackHeight - 2 - thumbHeight) * this.pos / (this.contentHeight - this.viewHeight) + 1;
			// Single pixels form small arrows in the end boxes, and the thumb is a 3-pixel-wide
			// bar inside the track.
			GfxTools.fillRectAlpha(graphics, barX + 2, y + 1, 1, 1, this.thumbColor);
			GfxTools.fillRectAlpha(graphics, barX + 1, y + 2, 1, 1, this.thumbColor);
			GfxTools.fillRectAlpha(graphics, barX + 3, y + 2, 1, 1, this.thumbColor);
			GfxTools.fillRectAlpha(graphics, barX + 2, this.viewHeight + y - 2, 1, 1, this.thumbColor);
			GfxTools.fillRectAlpha(graphics, barX + 1, this.viewHeight + y - 3, 1, 1, this.thumbColor);
			GfxTools.fillRectAlpha(graphics, barX + 3, this.viewHeight + y - 3, 1, 1, this.thumbColor);
			GfxTools.fillRectAlpha(graphics, barX + 1, trackY + thumbOffset, 3, thumbHeight, this.thumbColor);
		}
	}
}
