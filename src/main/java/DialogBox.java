/*
 * Runs one static on-screen dialog at a time and provides the bitmap-font, digit, box and sprite
 * drawing helpers that the dialogs and other screens use. Each show method replaces the shared
 * static state (mode, items, widgets, layout, listKind), handleInput then advances or closes that
 * state once per frame, and paintDialog draws it; updateAndPaint calls the two in that order.
 * Instance methods draw framed boxes, mirrored sprite decorations, 12-pixel glyph text,
 * digit-strip numbers, pie cooldown timers and level bars. loadGlyphData, loadTables and
 * loadImageData read length-prefixed binary resources into instance arrays that the glyph methods
 * index without null checks, so loading must finish before any glyph is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Dialog state is static, so there is only one open dialog no matter how many instances exist,
 * while glyph data, palettes and the owner belong to each instance.
 */
public final class DialogBox {
    /**
     * items, widgets, layout, mode and listKind are replaced together by each show method and
     * cleared together by reset(). paintDialog and handleInput index them according to mode without
     * null checks.
     */
    private static String[] items = null;
    /**
     * Every show method stores exactly one widget here, and paintDialog and handleInput only ever
     * touch index 0.
     */
    private static ScrollableText[] widgets = null;
    /**
     * The meaning of each slot depends on mode. For example, mode 0 uses {x, y, countdown} and
     * mode 5 uses seventeen slots laid out in showScrollList.
     */
    private static short[] layout = null;
    /**
     * Set to -1 when no dialog is open, which both handleInput and paintDialog treat as a no-op.
     */
    private static byte mode = -1;
    /**
     * Passed to ForgeScreen.onDialogChoice when a mode 5 list is confirmed, so the screen can tell
     * which list made the choice. showList sets it back to 0.
     */
    private static byte listKind = 0;
    /**
     * Marquee offset in pixels for the selected over-wide row in mode 5. paintDialog advances it,
     * and handleInput sets it to 0 on every move so a newly selected row starts unscrolled.
     */
    private static int textScroll = 0;
    /**
     * Pixel offset of the selection in a mode 5 list, used only to place the scrollbar thumb. It
     * moves by layout[13] per key press and wraps at both ends.
     */
    private static int pos = 0;

    // x/y offsets of the eight pie timer corners, clockwise from the top
    private static byte[] directions = new byte[]{1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1};

    /**
     * Glyph bitmaps at 24 bytes per glyph, filled by loadGlyphData. The field is null until then,
     * and drawGlyph reads it without a check.
     */
    private byte[] glyphData;
    /**
     * One glyph-index array per text id, read by loadTables. Entries whose stored length is zero
     * stay null, and getGlyphs returns them as they are.
     */
    private short[][] glyphIndex;
    private short[] tableA;
    private short[] tableB;
    /**
     * One byte block per resource entry, filled by loadImageData and dropped by releaseImageData.
     */
    public byte[][] packedData;

    private GameCanvas owner;

    /**
     * Each palette holds 12 colors, one per glyph row. drawGlyph uses palette[row] when gradient
     * is set and palette[11] otherwise, and drawBitmap reuses the last entry for rows past index
     * 11.
     */
    private int[] paletteGreen = new int[]{
            15327782, 15327782, 15327782, 15258371, 15258371, 250459935, 250459935,
            15768605, 15895065, 15895065, 15895065, 15895065
    };
    private int[] paletteWhite = new int[]{
            16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
            16777215, 16777215, 16777215, 16777215, 16777215
    };
    private int[] paletteAmber = new int[]{
            16772581, 16770265, 16767433, 16763830, 16759969, 16755850, 16751219,
            16742724, 16746843, 16742724, 16738863, 16732172
    };
    private int[] paletteRed = new int[]{
            16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680,
            16711680, 16711680, 16711680, 16711680, 16711680
    };
    private int[] paletteBlue = new int[]{
            14090227, 14090227, 14090227, 12386294, 10158078, 7600127, 4845311,
            2090735, 56830, 51174, 51174, 51174
    };
    private int[] paletteBlack = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Single-bit masks from the high bit down. drawGlyph's test (mask & bits) == mask also works
     * for -128, because both sides are sign-extended to int and the result equals -128 only when
     * bit 7 of the byte is set.
     */
    private byte[] bitMasks = new byte[]{-128, 64, 32, 16, 8, 4, 2, 1};

    /**
     * Shared scratch buffer. drawNumber uses it only to count the characters of a value and
     * empties it again right away.
     */
    private static StringBuffer digitBuffer = new StringBuffer();

    /**
     * Colors for the mode 5 scrollbar in paintDialog.
     */
    private int barBorderColor = -16777168;
    private int thumbColor = -16429991;
    private int trackColor = 12559993;

    /**
     * owner supplies drawItemIcon, refreshView and the current screen that the list callbacks are
     * sent to.
     */
    DialogBox(GameCanvas owner) {
        this.owner = owner;
    }

    /**
     * Opens a mode 0 notice that handleInput closes on its own after a countdown, or earlier when
     * key mask 65568 is held.
     */
    public static void showNotice(String text, int duration) {
        mode = 0;
        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(1, 230, 200, -16777216, -16777216, -3874, 3);
        widgets[0].layoutText(text, false);
        // Shift binds more loosely than minus, so the x slot is (SCREEN_WIDTH - textWidth) / 2. A
        // 200 px text on a 240 px screen starts at x 20. The third slot is the countdown:
        // handleInput decrements it before testing >= 0, so the notice closes on the 101st call
        // with no key held.
        layout = new short[] {
                (short) (GameCanvas.SCREEN_WIDTH - widgets[0].textWidth >> 1), 180, 100 };
    }

    /**
     * Busy box centered on a 240x320 screen. layout[2..5] hold the widget box, which paintDialog grows
     * into a 0, -1, 240, 322 frame behind it.
     */
    public static void showBusy(String text, int x, int y, int anchor, boolean modal) {
        // Mode 6 busy box. handleInput only advances its text and never closes it, so it stays
        // open until reset() is called.
        mode = 6;
        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(0, 220, 282, -16777216 | 0, -16777216 | 0, 1654360, 2, 0);
        widgets[0].layoutText(text, false);
        // Text is centered on both axes. On a 240x320 screen, a 200 px wide, 282 px tall view
        // starts at 20, 19. The last four slots are the box that paintDialog enlarges.
        layout = new short[] {
                (short) (GameCanvas.SCREEN_WIDTH - widgets[0].textWidth >> 1), (short) (GameCanvas.SCREEN_HEIGHT - widgets[0].viewHeight >> 1), 10, 19, 220, 282 };
    }

    public static void showPicture(String caption, String text, int pictureId) {
        mode = 2;
        items = new String[1];
        items[0] = caption;
        widgets = new ScrollableText[1];
        // Heights come from the font: one line plus 4 for the caption tab, two lines plus 4 for
        // the text, and 16 more for the box. With a 16 px font these are 20, 36 and 52, and the
        // box is anchored 52 px above the bottom of the screen.
        int captionHeight = GfxTools.fontHeight + 4;
        int textHeight = (GfxTools.fontHeight << 1) + 4;
        int boxHeight = textHeight + 16;
        int boxTop = GameCanvas.SCREEN_HEIGHT - boxHeight;
        widgets[0] = new ScrollableText(1, 220, textHeight, 0, -16777216, -332887, 2, 4);
        widgets[0].layoutText(text, false);
        widgets[0].initReveal(1);
        // The layout is {textX, textY, boxX, boxY, boxWidth, boxHeight, pictureId, captionHeight},
        // and paintDialog mode 2 reads every slot.
        layout = new short[] {
                10, (short) (boxTop + 8), 0, (short) boxTop, GameCanvas.SCREEN_WIDTH, (short) boxHeight, (short) pictureId, (short) captionHeight };
        // A pictureId of -1 or lower means no picture. The image is loaded once here into
        // GameCanvas.speakerImage rather than on every paint. paintDialog draws it only when the
        // caption is not null.
        if (layout[6] > -1) {
            GameCanvas.speakerImage = GameCanvas.loadImage("/h/" + layout[6] + ".png");
        }
    }

    /**
     * Mode 3 box at x, y. handleInput only advances its text. The width, height and background are
     * passed to the widget, and layout keeps just the position.
     */
    public static void showTitled(String title, String body, int x, int y, int width, int height, int backgroundColor, boolean keepOverflow) {
        mode = 3;
        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(0, width, height, -16777216 | backgroundColor, -16777216 | backgroundColor, 16444329, 2);
        if (title != null) {
            // The title becomes its own first line, wrapped in ScrollableText markup codes, and a
            // newline separates it from the body.
            widgets[0].layoutText("`cfffc00`sH" + title + "`d\n" + body, false);
        } else {
            widgets[0].layoutText(body, false);
        }

        // The widget's clearOverflow(false) runs only when keepOverflow is false.
        if (!keepOverflow) {
            widgets[0].clearOverflow(false);
        }

        layout = new short[] {
                (short) x, (short) y };
    }

    /**
     * Mode 1 text box with a placeholder. Its widget size 113x37 and position 63, 193 are fixed.
     * items[0] is null, so nothing else in paintDialog depends on a caption.
     */
    public static void showConfirm(String title, String text, String placeholder, int x, int y, int width, int height, int color, boolean modal) {
        mode = 1;
        items = new String[1];
        items[0] = null;
        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(2, 113, 37, -16777216 | 0, -16777216 | 0, 16444329, 0);
        // The placeholder is set before layoutText runs.
        widgets[0].setPlaceholder(placeholder, false);
        widgets[0].layoutText(text, false);
        widgets[0].clearOverflow(false);
        layout = new short[] {
                63, 193 };
    }

    /**
     * Opens a mode 4 centered option list whose confirm and cancel keys go to SmsShopMenu. Slots
     * are 0 selected index, 1 title x, 2 title y, 3 row width, 4 row x and 5 first row y.
     */
    public static void showList(String title, String[] options, int selected, int kind) {
        mode = 4;
        listKind = 0;
        layout = new short[6];
        layout[3] = 0;
        items = options;
        // Row height is one font line plus 6 px and matches the rowHeight that paintDialog mode 4
        // uses.
        int count = options == null ? 0 : items.length;
        int rowHeight = GfxTools.fontHeight + 6;

        // Row width is the widest option plus 4. Options 50 and 80 px wide give 84.
        for (int i = 0; i < count; ++i) {
            int width = GfxTools.stringWidth(items[i]);
            if (layout[3] < width + 4) {
                layout[3] = (short) (width + 4);
            }
        }

        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(0, 192, 0, 16259353, -16777216, -12224103, 5);
        if (widgets[0] != null) {
            widgets[0].layoutText("", false);
            layout[0] = (short) selected;
            layout[1] = (short) ((GameCanvas.SCREEN_WIDTH - widgets[0].textWidth >> 1) + 0);
            // The whole block of rows is centered vertically. With a 16 px font (22 px rows),
            // three options and a 320 px screen, the list starts at (320 - 66) / 2 = 127. The
            // title is laid out empty, so slot 5 equals slot 2.
            layout[2] = (short) ((GameCanvas.SCREEN_HEIGHT - (rowHeight * items.length + 0) >> 1) + 0);
            layout[4] = (short) ((GameCanvas.SCREEN_WIDTH - layout[3] >> 1) + 0);
            layout[5] = layout[2];
        }

    }

    public static void showScrollList(String title, String[] options, int maxWidth, int kind, boolean modal) {
        // Opens a mode 5 scrolling option list. Confirm and cancel are sent to the current
        // ForgeScreen, and listKind tags which list made the choice.
        GameCanvas.dialogActive = true;
        mode = 5;
        listKind = (byte) kind;
        // Slots are 0 selected index, 1 title x, 2 top, 3 row width, 4 row x, 5 first row y, 6 to
        // 9 frame x, y, width and height, 10 scrollable flag, 11 scrollbar height, 12 total rows
        // height, 13 scroll step, 14 visible rows, 15 first visible row and 16 row height.
        layout = new short[17];
        layout[3] = 0;
        items = options;
        byte rowHeight = 28;
        int count = options == null ? 0 : items.length;
        // At most four rows are shown. Longer lists become scrollable, and shorter ones show every
        // row.
        int visibleRows = 4;
        boolean scrollable = false;
        if (count > visibleRows) {
            scrollable = true;
        } else {
            visibleRows = count;
        }

        // The frame has 8 px of margin on each side, plus 6 more on each side when a scrollbar is
        // shown.
        int margin = 8;
        if (scrollable) {
            margin += 6;
        }

        // maxWidth covers the whole frame, so text may use maxWidth minus both margins. For
        // maxWidth 200 in a scrollable list that is 200 - 28 = 172.
        int textWidthLimit = maxWidth - (margin << 1);
        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(0, textWidthLimit, 0, -16777216, -16777216, -4396560, 4);
        if (title != null) {
            widgets[0].layoutText(title, false);
        } else {
            widgets[0].layoutText("", false);
        }

        // Row width starts at the widest option plus 4 and is then raised to the title width if
        // the title is wider.
        for (int i = 0; i < count; ++i) {
            int width = GfxTools.stringWidth(items[i]);
            if (layout[3] < width + 4) {
                layout[3] = (short) (width + 4);
            }
        }

        int titleWidth = widgets[0].textWidth;
        if (layout[3] < titleWidth) {
            layout[3] = (short) titleWidth;
        }

        // The row width is the larger of the widest option + 4 and the title width, clamped to the
        // limit. Longer options scroll as a marquee in paintDialog.
        if (layout[3] > textWidthLimit) {
            layout[3] = (short) textWidthLimit;
        }

        int listWidth = layout[3];
        int shownRows = count > visibleRows ? visibleRows : count;

        // The list height is the title's view height plus 28 px per shown row. A 20 px title with
        // four rows gives 132, which on a 320 px screen places the top at (320 - 132) / 2 = 94.
        int listHeight = widgets[0].viewHeight + shownRows * 28;
        int left = GameCanvas.SCREEN_WIDTH - layout[3] >> 1;
        int top = GameCanvas.SCREEN_HEIGHT - listHeight >> 1;
        layout[0] = 0;
        layout[1] = (short) (GameCanvas.SCREEN_WIDTH - widgets[0].textWidth >> 1);
        layout[2] = (short) top;
        layout[16] = rowHeight;
        layout[4] = (short) (GameCanvas.SCREEN_WIDTH - layout[3] >> 1);
        // Rows start 1 px below the title, or 1 px below the top when there is no title.
        layout[5] = (short) (layout[2] + 1 + (title != null ? widgets[0].viewHeight : 0));
        // The frame extends margin px past the rows on each side, starts 8 px above the top and is
        // 16 px taller than the list.
        layout[6] = (short) (left - margin);
        layout[7] = (short) (top - 8);
        layout[8] = (short) (listWidth + (margin << 1));
        layout[9] = (short) (listHeight + 16);
        layout[10] = (short) (scrollable ? 1 : 0);
        // The scrollbar spans the visible rows minus 2 px: 4 * 28 - 2 = 110.
        layout[11] = (short) (visibleRows * rowHeight - 2);
        // Height of all rows together. Six options give 168. handleInput wraps pos within it, and
        // the scrollbar thumb divides by it.
        layout[12] = (short) (count * rowHeight);
        layout[13] = rowHeight;
        layout[14] = (short) visibleRows;
        layout[15] = 0;
        // The selection, first visible row and thumb position all start at the top.
        pos = 0;
    }

    /**
     * Draws three nested rectangles: a fill inset by 2 px whose color depends on selected, a 1 px
     * inner outline, and an outer outline on the exact bounds.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        if (selected) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(12559993);
        }

        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(16777215);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    // Each glyph is 12 rows of 12 pixels, stored as two bytes per row.
    private void drawGlyph(Graphics graphics, int x, int y, int glyph, int[] palette, boolean gradient) {
        // Glyph n occupies bytes n*24 to n*24+23; glyph 3, for example, uses bytes 72 to 95. A
        // negative index gives a negative offset and draws nothing.
        int offset = glyph * 24;
        if (offset >= 0) {
            for (int row = 0; row < 12; ++row) {
                // The first byte of a row covers columns 0 to 7. The top four bits of the second
                // byte cover columns 8 to 11, and its low four bits are never read. Each set bit
                // becomes a 1x1 fillRect.
                byte bits = this.glyphData[offset++];

                for (int bit = 0; bit < 8; ++bit) {
                    if ((this.bitMasks[bit] & bits) == this.bitMasks[bit]) {
                        graphics.setColor(gradient ? palette[row] : palette[11]);
                        graphics.fillRect(x + bit, y + row, 1, 1);
                    }
                }

                bits = this.glyphData[offset++];

                for (int bit = 0; bit < 4; ++bit) {
                    if ((this.bitMasks[bit] & bits) == this.bitMasks[bit]) {
                        graphics.setColor(gradient ? palette[row] : palette[11]);
                        graphics.fillRect(x + bit + 8, y + row, 1, 1);
                    }
                }
            }
        }

    }

    /**
     * Splits text into chunks of perLine characters. Each chunk is centered on centerX using the
     * fixed GameCanvas.charWidth, and the chunks are stacked so the last one sits at bottomY.
     * perLine is used as a divisor, so callers need a positive perLine and non-empty text.
     */
    public static void drawWrapped(Graphics graphics, String text, int perLine, int centerX, int bottomY) {
        // Texts shorter than three characters are drawn as a single chunk of their full length.
        if (3 > text.length()) {
            perLine = text.length();
        }

        // There are length / perLine + 1 chunks, and the last one takes the remainder. With 10
        // characters and perLine 4 the chunks are 4, 4 and 2. With 8 characters the third chunk
        // has length 0 and draws nothing.
        for (int line = 0; line < text.length() / perLine + 1; ++line) {
            int start = line * perLine;
            int length;
            if (line == text.length() / perLine) {
                length = text.length() - line * perLine;
            } else {
                length = perLine;
            }

            // Each step between chunks moves half a row height, (fontHeight + 6) / 2. With a 16 px
            // font and three chunks the tops are at bottomY - 22, bottomY - 11 and bottomY.
            graphics.drawSubstring(text, start, length, centerX - (GameCanvas.charWidth * length >> 1), bottomY - ((text.length() / perLine - line) * (GfxTools.fontHeight + 6) >> 1), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Palette ids 1 to 6 choose a palette, and any other id falls back to the same palette as 2.
     * classifyColor produces ids from this set.
     */
    private void drawGlyphs(Graphics graphics, short[] glyphs, int x, int y, int paletteId, boolean gradient) {
        if (glyphs != null) {
            int[] palette;
            if (paletteId == 1) {
                palette = this.paletteGreen;
            } else if (paletteId == 4) {
                palette = paletteBlue;
            } else if (paletteId == 2) {
                palette = paletteWhite;
            } else if (paletteId == 3) {
                palette = paletteBlack;
            } else if (paletteId == 5) {
                palette = paletteAmber;
            } else if (paletteId == 6) {
                palette = paletteRed;
            } else {
                palette = paletteWhite;
            }

            for (int i = 0; i < glyphs.length; ++i) {
                short glyph = glyphs[i];
                // Glyph indices above 97 advance 12 px, and the rest advance 6 px even though they
                // are drawn from a 12-wide cell. Glyphs {50, 120} at x 0 are drawn at 0 and 6,
                // leaving x at 18.
                if (glyph > 97) {
                    this.drawGlyph(graphics, x, y, glyph, palette, gradient);
                    x += 12;
                } else {
                    this.drawGlyph(graphics, x, y, glyph, palette, gradient);
                    x += 6;
                }
            }
        }

    }

    /**
     * Draws a size x size one-bit bitmap from data, starting at offset. Each row is padded to
     * whole bytes, and row r uses palette[r], or the last palette entry once r passes the end of
     * the palette.
     */
    private static void drawBitmap(byte[] data, Graphics graphics, int size, int x, int y, int offset, int[] palette) {
        // Size 9 and size 14 both need 2 bytes per row. Bits past size in a row's last byte are
        // still drawn when set, up to column 15.
        int bytesPerRow = (size - 1) / 8 + 1;

        for (int row = 0; row < size; ++row) {
            for (int column = 0; column < bytesPerRow; ++column) {
                for (int bit = 0; bit < 8; ++bit) {
                    // & binds more loosely than >>, so this tests data & (128 >> bit), from the
                    // high bit for column 0 down to the low bit for column 7.
                    if ((data[row * bytesPerRow + offset + column] & 128 >> bit) != 0) {
                        graphics.setColor(row < palette.length ? palette[row] : palette[palette.length - 1]);
                        graphics.fillRect((column << 3) + x + bit, y + row, 1, 1);
                    }
                }
            }
        }

    }

    /**
     * Maps an RGB value to one of the drawGlyphs palette ids. The high byte is masked off first,
     * so alpha does not affect the result. Zero gives 3, the four colors in the first test give 1,
     * the next three give 5, the two in the last test give 4, and any other color gives 3.
     */
    public static int classifyColor(int color) {
        color &= 16777215;
        if (color == 0) {
            return 3;
        } else if (color != 16777159 && color != 15896064 && color != 10347310 && color != 16757032) {
            if (color == 0) {
                return 2;
            } else if (color != 16259353 && color != 16711680 && color != 16711878) {
                return color != 10104319 && color != 9699570 ? 3 : 4;
            } else {
                return 5;
            }
        } else {
            return 1;
        }
    }

    /**
     * Mode 1 text box with the caller's size and position. handleInput only advances it and never
     * closes it, so reset() must be called to dismiss it.
     */
    public static void showText(String title, String text, int x, int y, int width, int height, int color, boolean modal) {
        mode = 1;
        items = new String[1];
        items[0] = null;
        widgets = new ScrollableText[1];
        widgets[0] = new ScrollableText(2, width, height, -16777216 | 0, -16777216 | 0, 16444329, 0);
        widgets[0].layoutText(text, false);
        widgets[0].clearOverflow(false);
        layout = new short[] { (short) x, (short) y };
    }

    /** Whether a dialog is open. */
    public static boolean isOpen() {
        return mode != -1;
    }

    /**
     * Closes the dialog. After this, handleInput and paintDialog do nothing until the next show call.
     */
    public static void reset() {
        // listKind, textScroll and pos keep their values here. showScrollList sets pos and
        // listKind again when it opens a list.
        mode = -1;
        items = null;
        widgets = null;
        layout = null;
    }

    /**
     * Format: a short entry count, then for each entry a short length followed by that many
     * values; zero-length entries stay null. Two more length-prefixed short tables follow.
     */
    private void loadTables() throws IOException {
        // The resource is read through MIDletBridge.getResourceAsStream. Any IOException,
        // including a premature end of the stream, goes back to loadGlyphData, which catches it.
        DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream("/fst.hy".getClass(), "/fst.hy"));
        // Counts are read as signed shorts. A negative count makes the array allocation throw, and
        // loadGlyphData catches that too.
        short count = GameCanvas.readShort(stream);
        this.glyphIndex = new short[count][];

        for (int i = 0; i < count; ++i) {
            short length = GameCanvas.readShort(stream);
            if (length > 0) {
                this.glyphIndex[i] = new short[length];

                for (int j = 0; j < length; ++j) {
                    this.glyphIndex[i][j] = GameCanvas.readShort(stream);
                }
            }
        }

        // The two trailing tables use the same format as one entry: a signed short size followed
        // by that many shorts.
        short sizeA = GameCanvas.readShort(stream);
        this.tableA = new short[sizeA];

        for (int i = 0; i < sizeA; ++i) {
            this.tableA[i] = GameCanvas.readShort(stream);
        }

        short sizeB = GameCanvas.readShort(stream);
        this.tableB = new short[sizeB];

        for (int i = 0; i < sizeB; ++i) {
            this.tableB[i] = GameCanvas.readShort(stream);
        }

        stream.close();
    }

    /**
     * Sets the clip to the box and leaves it set. The two overlapping edge-color rectangles leave
     * the four corner pixels unpainted, which rounds the corners. A 10x6 box at 0,0 paints
     * (0,1,10,4) and (1,0,8,6) in edgeColor, then (1,1,8,4) in fillColor.
     */
    public static void fillBevel(Graphics graphics, int x, int y, int width, int height, int edgeColor, int fillColor) {
        SpriteSheet.setClipRect(graphics, x, y, width, height);
        graphics.setColor(edgeColor);
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Frame frame of effect-sprite animation 1 is placed at each corner and mirrored for the right
     * and bottom corners, so one sprite frame serves all four.
     */
    private void drawCorners(Graphics graphics, int x, int y, int width, int height, int style, int frame) {
        this.drawMarker(graphics, x, y, 1, frame, false, false);
        this.drawMarker(graphics, x + width, y, 1, frame, true, false);
        this.drawMarker(graphics, x, y + height, 1, frame, false, true);
        this.drawMarker(graphics, x + width, y + height, 1, frame, true, true);
    }

    /**
     * Each font image is a horizontal strip of cells digitWidth wide. Digit d is drawn by clipping
     * to one cell and shifting the image left by d * digitWidth. Cells 10 to 13 hold extra symbols
     * for some align modes. Fonts 0, 1 and 4 must already be in digitImages, an unknown font draws
     * nothing, and the clip is left on the last cell drawn.
     */
    public static void drawNumber(Graphics graphics, int value, int x, int y, int font, int align) {
        int digitWidth = 0;
        Image image;
        int advance;
        int digitHeight;
        switch (font) {
            case 0:
                image = GameCanvas.getInstance().digitImages[font];
                advance = 5;
                digitHeight = 7;
                digitWidth = 5;
                break;
            case 1:
                image = GameCanvas.getInstance().digitImages[font];
                advance = 10;
                digitHeight = 17;
                digitWidth = 10;
                break;
            case 2:
                // Fonts 2 and 3 are loaded the first time they are used and then kept in
                // digitImages.
                if (GameCanvas.getInstance().digitImages[font] == null) {
                    GameCanvas.getInstance().digitImages[font] = GameCanvas.loadImage("/num_mid.png");
                }

                image = GameCanvas.getInstance().digitImages[font];
                advance = 5;
                digitHeight = 8;
                digitWidth = 6;
                break;
            case 3:
                if (GameCanvas.getInstance().digitImages[font] == null) {
                    GameCanvas.getInstance().digitImages[font] = GameCanvas.loadImage("/num_big.png");
                }

                image = GameCanvas.getInstance().digitImages[font];
                advance = 16;
                digitHeight = 26;
                digitWidth = 18;
                break;
            case 4:
                image = GameCanvas.getInstance().digitImages[font];
                advance = 8;
                digitHeight = 20;
                digitWidth = 10;
                break;
            default:
                advance = 0;
                image = null;
                digitHeight = 0;
        }

        if (image != null) {
            // Appending the value and reading the length gives the character count. 305 gives
            // "305", so lastDigit is 2.
            digitBuffer.append(value);
            int lastDigit = digitBuffer.length() - 1;
            digitBuffer.setLength(0);
            // Aligns 0, 2, 5, 7 and 8 draw left to right from x. 2 puts cell 10 before the digits,
            // 8 puts cell 11 before them, 5 puts cell 11 after them, and 7 centers them on x.
            // Align 6 draws a single symbol cell, and every other align right-aligns the digits so
            // they end at x.
            if (align == 8 || align == 0 || align == 2 || align == 5 || align == 7) {
                if (align == 2) {
                    graphics.setClip(x, y, digitWidth, digitHeight);
                    graphics.drawImage(image, x - digitWidth * 10, y, Graphics.TOP | Graphics.LEFT);
                    x += advance;
                } else if (align == 5) {
                    // The trailing symbol is placed 1 px left of the point just past the last
                    // digit, at x - 1 + digits * advance, so it overlaps the last cell slightly.
                    graphics.setClip(x - 1 + (lastDigit + 1) * advance, y, digitWidth, digitHeight);
                    graphics.drawImage(image, x - 1 + (lastDigit + 1) * advance - digitWidth * 11, y, Graphics.TOP | Graphics.LEFT);
                } else if (align == 7) {
                    // Centering uses digitWidth rather than advance. Three font-1 digits shift x
                    // left by 15.
                    x -= (lastDigit + 1) * digitWidth / 2;
                } else if (align == 8) {
                    graphics.setClip(x, y, digitWidth, digitHeight);
                    graphics.drawImage(image, x - digitWidth * 11, y, Graphics.TOP | Graphics.LEFT);
                    x += advance;
                }

                // Digits are drawn from the most significant down. value % 10^(d+1) / 10^d picks
                // digit d, so 305 draws 3 at x, 0 at x + advance and 5 at x + 2 * advance. In
                // fonts 2 and 3, advance is smaller than digitWidth, so neighbouring cells
                // overlap.
                for (int digit = lastDigit; digit > -1; --digit) {
                    graphics.setClip((lastDigit - digit) * advance + x, y, digitWidth, digitHeight);
                    graphics.drawImage(image, (lastDigit - digit) * advance + x - value % power(10, digit + 1) / power(10, digit) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (align == 6) {
                // Values 10, 11 and 12 draw cells 13, 12 and 11 respectively. Any other value
                // leaves only the clip set.
                graphics.setClip(x, y, digitWidth, digitHeight);
                if (value == 11) {
                    graphics.drawImage(image, x - digitWidth * 12, y, Graphics.TOP | Graphics.LEFT);
                } else if (value == 10) {
                    graphics.drawImage(image, x - digitWidth * 13, y, Graphics.TOP | Graphics.LEFT);
                } else if (value == 12) {
                    graphics.drawImage(image, x - digitWidth * 11, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Align 3 first draws cell 10 one advance left of x, and the digits then end at
                // that new x.
                if (align == 3) {
                    x -= advance;
                    graphics.setClip(x, y, digitWidth, digitHeight);
                    graphics.drawImage(image, x - digitWidth * 10, y, Graphics.TOP | Graphics.LEFT);
                }

                // Right-aligned digits start at x - digits * advance, and the ones digit goes in
                // the rightmost cell. For 305 with advance 5 and x 100, the cells are at 85, 90
                // and 95.
                int start = x - (lastDigit + 1) * advance;

                for (int digit = 0; digit < lastDigit + 1; ++digit) {
                    graphics.setClip((lastDigit - digit) * advance + start, y, digitWidth, digitHeight);
                    graphics.drawImage(image, (lastDigit - digit) * advance + start - value % power(10, digit + 1) / power(10, digit) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                }

                if (align == 4) {
                    // Align 4 adds cell 11 one digitWidth left of the first digit.
                    int signX = start - digitWidth;
                    graphics.setClip(signX, y, digitWidth, digitHeight);
                    graphics.drawImage(image, signX - digitWidth * 11, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Computes integer powers by repeated multiplication, and overflow wraps as Java int
     * arithmetic does. power(10, 3) gives 1000 and exponent 0 gives 1. Any exponent below 2 other
     * than 0 returns base unchanged.
     */
    public static int power(int base, int exponent) {
        int result = 1;
        if (exponent != 0) {
            if (exponent == 1) {
                result = base;
            } else {
                result = base;

                for (int i = 2; i <= exponent; ++i) {
                    result *= base;
                }
            }
        }

        return result;
    }

    /**
     * Eight bars of rising height centered on x = 120. The first GameCanvas.volume bars are
     * lit. Style 0 gives 10 px bars, total width 94, starting at x 73, with a sprite on each side.
     */
    public final void drawLevelBars(Graphics graphics, int x, int y, int style) {
        // Any non-zero style uses 3 px bars, giving step 5, total width 38 and a left edge at 101,
        // with no side sprites.
        byte barWidth = 10;
        if (style != 0) {
            barWidth = 3;
        }

        int step = barWidth + 2;
        int totalWidth = step * 8 - 2;
        int left = 120 - (totalWidth >> 1);
        // Bar i starts 2i px above bottom and is 2i + 2 px tall, so all eight bars share a
        // baseline at y + 18 and the last one is 16 px tall.
        int bottom = y + 2 + 14;

        for (int i = 0; i < 8; ++i) {
            if (i < GameCanvas.volume) {
                graphics.setColor(13578260);
            } else {
                graphics.setColor(5066057);
            }

            graphics.fillRect(step * i + left, bottom - i * 2, barWidth, i * 2 + 2);
        }

        // The side sprites are drawn with general-sprite animation 3, 2 px outside each end of the
        // bars, and the right one is mirrored.
        if (style == 0) {
            GameCanvas.generalSprite.setAnimation(3, false);
            GameCanvas.generalSprite.drawSprite(graphics, left - 2, bottom - 5, false, false, GameCanvas.generalSprite.frameValue, 0);
            GameCanvas.generalSprite.drawSprite(graphics, left + totalWidth + 2, bottom - 5, true, false, GameCanvas.generalSprite.frameValue, 0);
        }

    }

    /**
     * effectSprite is shared, so each helper sets its own animation before drawing and any caller
     * of another effect-sprite helper has to do the same.
     */
    public final void drawMarker(Graphics graphics, int x, int y, int animation, int frame, boolean flipX, boolean flipY) {
        GameCanvas.effectSprite.setAnimation(animation, false);
        GameCanvas.effectSprite.drawSprite(graphics, x, y, flipX, flipY, GameCanvas.effectSprite.frameAt(frame), 0);
    }

    /**
     * Draws the current frame of enemy-sprite animation animation, then advances it, so calling it
     * once per paint animates the marker.
     */
    public final void drawSmallMarker(Graphics graphics, int x, int y, int animation, boolean flipX, boolean flipY) {
        GameCanvas.enemySprite.setAnimation(animation, false);
        GameCanvas.enemySprite.drawSprite(graphics, x, y, false, false, GameCanvas.enemySprite.frameValue, 0);
        GameCanvas.enemySprite.advanceFrame();
    }

    // Fills the part of a 16x16 square that is still left, as triangles around its center.
    public final void drawPieTimer(Graphics graphics, int x, int y, long elapsed, long total) {
        // total is used as a divisor, so callers pass a positive total. A negative total draws
        // nothing.
        if (total >= 0L) {
            int top = y - 12;
            int done = (int) elapsed;
            int limit = (int) total;
            int centerX = x + 8;
            int centerY = top + 8;
            // segment counts the whole eighths already used, and partial measures progress into
            // the current eighth in pixels, 0 to 8, along an 8 px stretch of edge. With elapsed
            // 350 of 800, segment is 3 and partial is 28 - 24 = 4. Elapsed at or past total gives
            // segment 8 and draws nothing.
            int segment = done * 8 / limit;
            int partial = done * 64 / limit - segment * 8;
            int offset = partial < 0 ? 0 : partial > 8 ? 8 : partial;
            // The clip is inset 1 px inside the 16 px square and stays set after the method
            // returns.
            graphics.setClip(x + 1, top + 1, 14, 14);
            graphics.setColor(14069949);
            int edgeY = top;
            int edgeX = x;

            // Each remaining eighth is one triangle from the center to the corner point from
            // directions and to an edge point. Only the current eighth's edge point is moved shift
            // px along the edge, which trims the part already used. Eighth 0 runs from the top
            // middle to the top-right corner.
            for (int i = segment; i < 8; ++i) {
                int cornerX = directions[i << 1] * 8 + centerX;
                int cornerY = directions[(i << 1) + 1] * 8 + centerY;
                int shift;
                if (i == segment) {
                    shift = offset;
                } else {
                    shift = 0;
                }

                switch (i) {
                    case 0:
                        edgeY = top;
                        edgeX = centerX + shift;
                        break;
                    case 1:
                        edgeY = top + shift;
                        edgeX = x + 16;
                        break;
                    case 2:
                        edgeY = centerY + shift;
                        edgeX = x + 16;
                        break;
                    case 3:
                        edgeY = top + 16;
                        edgeX = x + 16 - shift;
                        break;
                    case 4:
                        edgeY = top + 16;
                        edgeX = centerX - shift;
                        break;
                    case 5:
                        edgeY = top + 16 - shift;
                        edgeX = x;
                        break;
                    case 6:
                        edgeY = centerY - shift;
                        edgeX = x;
                        break;
                    case 7:
                        edgeY = top;
                        edgeX = x + shift;
                        break;
                    default:
                        break;
                }

                graphics.fillTriangle(centerX, centerY, cornerX, cornerY, edgeX, edgeY);
            }
        }
    }

    /**
     * Draws the current frame of enemy-sprite animation 6, mirrored horizontally, at x, y and then
     * advances the frame.
     */
    public final void drawHighlight(Graphics graphics, int x, int y, boolean active) {
        GameCanvas.enemySprite.setAnimation(6, false);
        GameCanvas.enemySprite.drawSprite(graphics, x, y, true, false, GameCanvas.enemySprite.frameValue, 0);
        GameCanvas.enemySprite.advanceFrame();
    }

    /**
     * Vertical arrows use effect animation 8 and flip vertically, and horizontal arrows use
     * animation 9 and flip horizontally. Both always draw frame 0.
     */
    public final void drawArrows(Graphics graphics, int x, int y, boolean vertical, boolean flip, boolean active) {
        if (vertical) {
            GameCanvas.effectSprite.setAnimation(8, false);
            GameCanvas.effectSprite.drawSprite(graphics, x, y, false, flip, GameCanvas.effectSprite.frameAt(0), 0);
        } else {
            GameCanvas.effectSprite.setAnimation(9, false);
            GameCanvas.effectSprite.drawSprite(graphics, x, y, flip, false, GameCanvas.effectSprite.frameAt(0), 0);
        }

    }

    /**
     * Positions glyph text in a box using the Graphics anchor bits. Horizontally LEFT wins over
     * RIGHT, and with neither the text is centered. Vertically TOP wins over BOTTOM, and with
     * neither the 12 px glyph height is centered.
     */
    public final void drawAligned(Graphics graphics, short[] glyphs, int paletteId, int x, int y, int width, int height, int anchor, boolean gradient) {
        int textWidth = GfxTools.measureWidth(glyphs);
        int drawX;
        // Centering a 40 px text in a 100 px box at x 10 gives (100 - 40) / 2 + 10 = 40.
        if ((anchor & Graphics.LEFT) != 0) {
            drawX = x;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x + width - textWidth;
        } else {
            drawX = (width - textWidth >> 1) + x;
        }

        int drawY;
        if ((anchor & Graphics.TOP) != 0) {
            drawY = y;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            drawY = y + height - 12;
        } else {
            drawY = (height - 12 >> 1) + y;
        }

        this.drawGlyphs(graphics, glyphs, drawX, drawY, paletteId, gradient);
    }

    /**
     * Palette id 0 picks paletteWhite and 1 picks paletteAmber, and any other value picks
     * paletteGreen, as in drawTiles.
     */
    public final void drawTileGrid(byte[] data, Graphics graphics, int column, int x, int y, int paletteId, int flags) {
        int[] palette;
        if (paletteId == 0) {
            palette = this.paletteWhite;
        } else if (paletteId == 1) {
            palette = paletteAmber;
        } else {
            palette = this.paletteGreen;
        }

        // The header is two 9x9 bitmaps stored at offsets 0 and 18 (9 rows of 2 bytes each), drawn
        // 8 px apart so they touch.
        for (int part = 0; part < 2; ++part) {
            drawBitmap(data, graphics, 9, x + (part << 3), y, part * 18, palette);
        }

        int rowsTop = y + 9;
        // After the 36 header bytes come 14x14 bitmaps of 28 bytes each, stacked every 14 px from
        // y + 9. A 92-byte array holds 2 of them, and leftover bytes that do not make a full
        // bitmap are skipped.
        int rows = (data.length - 36) / 28;

        for (int i = 2; i - 2 < rows; ++i) {
            drawBitmap(data, graphics, 14, x + 0, rowsTop + (i - 2) * 14, (i - 2) * 28 + 36, palette);
        }

    }

    /**
     * Input is handled before painting, so a dialog closed this frame is not drawn. handleInput's
     * return value is dropped.
     */
    public final void updateAndPaint(Graphics graphics) {
        this.handleInput();
        this.paintDialog(graphics);
    }

    /**
     * Draws the four slots of one row, 24 px apart starting at x + 12. Icons go at y - 18, and pie
     * timers go at y - 6, whose 12 px upward offset puts the timer square exactly over the icon.
     */
    public final void drawSlotRow(Graphics graphics, int x, int y, int row) {
        SpriteSheet.setFullClip(graphics);

        for (int slot = 0; slot < 4; ++slot) {
            // Each equipSlots entry is {kind, index}, and row r uses entries 4r to 4r + 3.
            int[] entry = GameSession.equipSlots[(row << 2) + slot];
            int kind = entry[0];
            int index = entry[1];
            // Kind 2 shows an ally. While ItemData.idle is false a shared pie timer is drawn over
            // it, and otherwise its power is drawn as a number in font 0.
            if (kind == 2) {
                if (GameCanvas.player.getAllySlot(index) != null) {
                    this.owner.drawItemIcon(graphics, GameCanvas.player.getAllySlot(index).getIndex(), slot * 24 + (x + 12), y - 18, GameCanvas.player.getAllySlot(index).getCategory());
                    if (!ItemData.idle) {
                        drawPieTimer(graphics, x + 12 + slot * 24, y - 6, ItemData.elapsed, ItemData.idleLimit);
                    } else {
                        drawNumber(graphics, GameCanvas.player.getAllySlot(index).getPower(), slot * 24 + (x + 12), y - 18, 0, 0);
                    }
                } else {
                    // The ally is gone, so the slot's kind is set to 0 and later paints treat it
                    // as empty.
                    entry[0] = 0;
                }
            } else if (kind == 1 && GameSession.equipSlots[(row << 2) + slot][0] != 0) {
                // Kind 1 shows a skill icon with category 5, and a cooldown pie is drawn until the
                // skill is ready.
                this.owner.drawItemIcon(graphics, GameCanvas.player.skills[index].unlockCount, slot * 24 + (x + 12), y - 18, 5);
                if (!GameCanvas.player.skills[index].ready) {
                    drawPieTimer(graphics, x + 12 + slot * 24, y - 6, GameCanvas.player.skills[index].elapsed, GameCanvas.player.skills[index].cooldownLimit);
                }
            }
        }

    }

    /**
     * Draws the current frame of effect animation 5 at the four corners of the rectangle, mirrored
     * to face outward.
     */
    public final void drawTwinIcons(Graphics graphics, int x, int y, int width, int height) {
        GameCanvas.effectSprite.setAnimation(5, false);
        GameCanvas.effectSprite.drawSprite(graphics, x, y, false, false, GameCanvas.effectSprite.frameValue, 0);
        GameCanvas.effectSprite.drawSprite(graphics, x + width, y, true, false, GameCanvas.effectSprite.frameValue, 0);
        GameCanvas.effectSprite.drawSprite(graphics, x, y + height, false, true, GameCanvas.effectSprite.frameValue, 0);
        GameCanvas.effectSprite.drawSprite(graphics, x + width, y + height, true, true, GameCanvas.effectSprite.frameValue, 0);
    }

    /**
     * The right half is frame frame mirrored and placed at x + width + 2, so width is the gap
     * between the two sprites.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int width, int style, int frame) {
        GameCanvas.panelMenuA.setAnimation(1, false);
        GameCanvas.panelMenuA.drawSprite(graphics, x, y, false, false, GameCanvas.panelMenuA.frameAt(frame), 0);
        GameCanvas.panelMenuA.drawSprite(graphics, x + width + 2, y, true, false, GameCanvas.panelMenuA.frameAt(frame), 0);
    }

    /**
     * Sets the clip to the box and leaves it set. For styles 0 to 3, fillColor -1 picks that
     * style's default fill, while style 4 uses fillColor as given. Styles 0 to 3 are nested 1 px
     * outlines, 4 and 5 are stacked bevels, 5 adds corner sprites, and 6 is a panel with two
     * slots. Any other style draws nothing.
     */
    public final void drawBox(Graphics graphics, int style, int x, int y, int width, int height, int fillColor) {
        SpriteSheet.setClipRect(graphics, x, y, width, height);
        if (style == 0) {
            GfxTools.fillRectAlpha(graphics, x + 1, y + 1, width - 2, height - 2, -16777216 | (fillColor == -1 ? 16444329 : fillColor));
            graphics.setColor(276534);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            graphics.setColor(9756396);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else if (style == 1) {
            GfxTools.fillRectAlpha(graphics, x + 1, y + 1, width - 2, height - 2, -16777216 | (fillColor == -1 ? 16773342 : fillColor));
            graphics.setColor(1315860);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.setColor(13731859);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.setColor(9124109);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
            graphics.setColor(15524917);
            graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
        } else if (style == 2) {
            GfxTools.fillRectAlpha(graphics, x + 1, y + 1, width - 2, height - 2, -16777216 | (fillColor == -1 ? 16444329 : fillColor));
            graphics.setColor(657930);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.setColor(13855750);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.setColor(8795392);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        } else if (style == 3) {
            GfxTools.fillRectAlpha(graphics, x + 2, y + 2, width - 4, height - 4, -16777216 | (fillColor == -1 ? 16444329 : fillColor));
            graphics.setColor(4784128);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            graphics.setColor(10849900);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else if (style == 4) {
            GfxTools.fillRectAlpha(graphics, x + 2, y + 2, width - 4, height - 4, -16777216 | fillColor);
            fillBevel(graphics, x, y, width, height, 0, 16777215);
            fillBevel(graphics, x + 2, y + 2, width - 4, height - 4, 0, 5309955);
        } else if (style == 5) {
            fillBevel(graphics, x, y, width, height, 0, 12478016);
            fillBevel(graphics, x + 2, y + 2, width - 4, height - 4, 8664064, 11901539);
            fillBevel(graphics, x + 4, y + 4, width - 8, height - 8, 14602157, 14602157);
            this.drawCorners(graphics, x, y, width, height, 1, 2);
        } else if (style == 6) {
            // The two slots sit at the fixed x 89, each centered in one half of the box. With
            // height 100, (50 - 20) / 2 = 15, so the slots start at y + 16 and y + 66.
            fillBevel(graphics, x, y - 1, width + 4, height + 2, 16768651, 0);
            fillBevel(graphics, x, y, width + 4, height, 0, 0);
            this.drawPanel(graphics, x, y, width + 2, 1, 2);
            fillBevel(graphics, 89, ((height >> 1) - 20 >> 1) + y + 1, 66, 20, 16768651, 0);
            fillBevel(graphics, 89, (height >> 1) + y + ((height >> 1) - 20 >> 1) + 1, 66, 20, 16768651, 0);
            this.drawPanel(graphics, 86, y + ((height >> 1) - 20 >> 1), 70, 1, 3);
            this.drawPanel(graphics, 86, (height >> 1) + y + ((height >> 1) - 20 >> 1), 70, 1, 3);
        }

    }

    /**
     * Draws frame 4 of panel animation 1 at the fixed point 223, 5.
     */
    public final void drawIconSlot(Graphics graphics, int x, int y, int width, int height, boolean selected, boolean flip) {
        GameCanvas.panelMenuA.setAnimation(1, false);
        GameCanvas.panelMenuA.drawSprite(graphics, 223, 5, false, false, GameCanvas.panelMenuA.frameAt(4), 0);
    }

    /**
     * Draws the whole array as a column of 14x14 bitmaps of 28 bytes each, 14 px apart. A 90-byte
     * array gives 3 of them.
     */
    public final void drawTiles(byte[] data, Graphics graphics, int column, int x, int y, int paletteId, int flags) {
        int[] palette;
        if (paletteId == 0) {
            palette = this.paletteWhite;
        } else if (paletteId == 1) {
            palette = paletteAmber;
        } else {
            palette = this.paletteGreen;
        }

        int count = data.length / 28;

        for (int i = 0; i < count; ++i) {
            drawBitmap(data, graphics, 14, x + 0, y + i * 14, i * 28, palette);
        }

    }

    /**
     * Runs once per frame for the open dialog. For lists it returns the selection as it was before
     * this call's key handling, and -1 for other modes. Keys are checked in a fixed order, so only
     * one action happens per call.
     */
    public final short handleInput() {
        short selection = -1;
        switch (mode) {
            case 0:
                // The countdown is decremented before any key is checked, so a held key still uses
                // up one tick.
                --layout[2];
                if (!GameCanvas.isKeyHeld(65568) && layout[2] >= 0) {
                    break;
                }

                // Keys are cleared before closing so the same press does not reach the game on the
                // next frame.
                GameCanvas.resetKeys();
                GameCanvas.dialogOpen = false;
                GameCanvas.cutsceneActive = false;
                reset();
                break;
            case 1:
                widgets[0].advance();
                break;
            case 2:
                // The dialog closes when the widget's advance() returns true.
                if (widgets[0].advance()) {
                    GameCanvas.resetKeys();
                    reset();
                    // Only for these two dialogState values does closing also end the cutscene and run a
                    // pending view refresh.
                    if (GameCanvas.dialogState == -300 || GameCanvas.dialogState == -101) {
                        GameCanvas.dialogOpen = false;
                        GameCanvas.cutsceneActive = false;
                        if (GameCanvas.viewRefreshPending) {
                            GameCanvas.viewRefreshPending = false;
                            owner.refreshView();
                        }
                    } else {
                        GameCanvas.dialogOpen = false;
                    }
                }
                break;
            case 3:
                widgets[0].advance();
                break;
            case 4:
                selection = layout[0];
                // Keys move the selection up and down with wrap-around: three items at index 0 go
                // to 2 on up.
                if (GameCanvas.isKeyHeld(16388)) {
                    layout[0]--;
                    if (layout[0] < 0) {
                        layout[0] = (short) (items.length - 1);
                    }
                } else if (GameCanvas.isKeyHeld(33024)) {
                    layout[0]++;
                    if (layout[0] >= items.length) {
                        layout[0] = 0;
                    }
                } else if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
                    // Keys are cleared before the callback, and the dialog is reset after it.
                    GameCanvas.resetKeys();
                    SmsShopMenu.onOptionSelected(layout[0]);
                    reset();
                } else if (GameCanvas.isKeyHeld(262144)) {
                    SmsShopMenu.closeDialog();
                    reset();
                }
                break;
            case 5:
                selection = layout[0];
                if (GameCanvas.isKeyHeld(16388)) {
                    if (items == null) {
                        break;
                    }
                    // pos wraps from the top to layout[12] - layout[13], the last row's offset.
                    // Six rows give 168 - 28 = 140.
                    pos = pos - layout[13];
                    if (pos < 0) {
                        pos = layout[12] - layout[13];
                    }
                    layout[0]--;
                    if (layout[0] < 0) {
                        layout[0] = (short) (items.length - 1);
                        // Wrapping up to the last item also scrolls the window to the last page.
                        // With six items and four rows visible, rows 2 to 5 are shown.
                        layout[15] = (short) (layout[0] - (layout[14] - 1));
                    }
                    // Moving above the first visible row scrolls the window up so the selection
                    // becomes its first row.
                    if (layout[0] >= 0 && layout[0] < layout[15]) {
                        layout[15] = layout[0];
                        if (layout[15] < 0) {
                            layout[15] = 0;
                        }
                    }
                    textScroll = 0;
                } else if (GameCanvas.isKeyHeld(33024)) {
                    if (items == null) {
                        break;
                    }
                    pos = pos + layout[13];
                    // pos wraps back to 0 once one more step would pass the total height. From 140
                    // with six rows it reaches 168, and 196 > 168 sets it to 0.
                    if (pos + layout[13] > layout[12]) {
                        pos = 0;
                    }
                    layout[0]++;
                    if (layout[0] >= items.length) {
                        layout[0] = 0;
                        layout[15] = 0;
                    }
                    // Moving below the window scrolls it by one. Going from index 3 to 4 with the
                    // window at 0 and four rows moves the window to 1.
                    if (layout[0] - layout[15] > layout[14] - 1) {
                        layout[15] = (short) (layout[0] - (layout[14] - 1));
                    }
                    textScroll = 0;
                } else if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
                    // owner.screen must be a ForgeScreen here. The dialog is not reset on confirm
                    // or cancel.
                    GameCanvas.resetKeys();
                    ((ForgeScreen) owner.screen).onDialogChoice(listKind, layout[0]);
                } else if (GameCanvas.isKeyHeld(262144)) {
                    GameCanvas.resetKeys();
                    ((ForgeScreen) owner.screen).cancel();
                }
                break;
            case 6:
                widgets[0].advance();
                break;
            default:
                break;
        }

        return selection;
    }

    /**
     * Reads an unsigned short glyph count followed by count * 24 bitmap bytes, then loads the
     * index tables from a second resource. Any exception is swallowed, so glyphData or glyphIndex
     * can stay null or partly filled.
     */
    public final void loadGlyphData() {
        try {
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream("/fd.hy".getClass(), "/fd.hy"));
            this.glyphData = new byte[GameCanvas.readUnsignedShort(stream) * 24];
            stream.readFully(this.glyphData);
            stream.close();
            this.loadTables();
        } catch (Exception e) {
        }

    }

    /**
     * Reads a signed short entry count, then all the entry sizes as signed shorts, then each block
     * in order. An exception is swallowed and leaves packedData partly filled.
     */
    public final void loadImageData() {
        try {
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream("/mf.hy".getClass(), "/mf.hy"));
            short count = stream.readShort();
            int[] sizes = new int[count];
            this.packedData = new byte[count][];

            for (int i = 0; i < count; ++i) {
                sizes[i] = stream.readShort();
            }

            for (int i = 0; i < count; ++i) {
                this.packedData[i] = new byte[sizes[i]];
                stream.readFully(this.packedData[i]);
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * packedData is null after this, so loadImageData must run again before packedData is read.
     */
    public final void releaseImageData() {
        this.packedData = null;
    }

    public final void paintDialog(Graphics graphics) {
        switch (mode) {
            case 0:
                // The notice box is style 1 with its default fill and extends 10 px beyond the
                // text on every side.
                this.drawBox(graphics, 1, layout[0] - 10, layout[1] - 10, widgets[0].textWidth + 20, widgets[0].viewHeight + 20, -1);
                SpriteSheet.setFullClip(graphics);
                widgets[0].paint(graphics, layout[0], layout[1]);
                break;
            case 1:
                widgets[0].paint(graphics, layout[0], layout[1]);
                break;
            case 2:
                if (items[0] != null) {
                    SpriteSheet.setFullClip(graphics);
                    // The caption tab ends 20 px left of the box's right edge and sits directly on
                    // the box's top edge, since its height captionHeight + 6 reaches exactly
                    // layout[3]. A 60 px caption in a full-width box starts at SCREEN_WIDTH - 80.
                    int captionWidth = GfxTools.stringWidth(items[0]);
                    int captionX = layout[2] + layout[4] - captionWidth - 20;
                    int captionY = layout[3] - layout[7] - 6;
                    this.drawBox(graphics, 2, captionX, captionY, captionWidth + 20, layout[7] + 6, -1);
                    graphics.setClip(captionX, captionY, captionWidth + 20, layout[7] + 6);
                    GfxTools.drawTextAligned(graphics, items[0], 0, 0, captionX, captionY, captionWidth + 20, layout[7] + 6, 0, 3);
                    short pictureId = layout[6];
                    int pictureY = layout[3];
                    // The picture is anchored bottom-left 4 px below the box top. The box is drawn
                    // after it, so it covers the picture's bottom 4 px.
                    if (pictureId > -1) {
                        SpriteSheet.setFullClip(graphics);
                        pictureY += 4;
                        GameCanvas.drawSpeakerImage(graphics, 0, pictureY, 0, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }

                this.drawBox(graphics, 2, layout[2], layout[3], layout[4], layout[5], -1);
                widgets[0].paint(graphics, layout[0], layout[1]);
                break;
            case 3:
                widgets[0].paint(graphics, layout[0], layout[1]);
                break;
            case 4: {
                SpriteSheet.setFullClip(graphics);
                widgets[0].paint(graphics, layout[1], layout[2]);
                // Rows use the same height as showList. The selected row gets a frame 10 px wider
                // on each side and a different text color.
                int rowHeight = GfxTools.fontHeight + 6;

                for (int i = 0; i < items.length; ++i) {
                    short rowX = layout[4];
                    int rowY = layout[5] + rowHeight * i;
                    if (i == layout[0]) {
                        drawFrame(graphics, rowX - 10, rowY + 1, layout[3] + 20, rowHeight - 2, true);
                    }

                    GfxTools.drawTextAligned(graphics, items[i], i == layout[0] ? -65536 : -1, -16777216, rowX, rowY + 1, layout[3], rowHeight - 2, 0, 3);
                }
                break;
            }
            case 5: {
                this.drawBox(graphics, 5, layout[6], layout[7], layout[8], layout[9], 12380656);
                widgets[0].paint(graphics, layout[1], layout[2]);
                // Only rows from layout[15] through the next layout[14] - 1 rows are drawn, and
                // each is clipped to its own cell.
                short rowHeight = layout[16];

                for (int i = layout[15]; i < layout[15] + layout[14]; ++i) {
                    short rowX = layout[4];
                    int rowY = layout[5] + (i - layout[15]) * rowHeight;
                    graphics.setClip(rowX, rowY, layout[3], rowHeight);
                    boolean tooWide = false;
                    if (layout[3] < GfxTools.stringWidth(items[i])) {
                        tooWide = true;
                    }

                    boolean selected;
                    int scroll;
                    if (i == layout[0]) {
                        if (tooWide) {
                            // The marquee moves 2 px per paint, so its speed follows the paint
                            // rate. Past the text's full width it restarts at -rowWidth. For a 100
                            // px row, textScroll climbs from -100 to 6 over 53 paints while the
                            // text stays at rest.
                            textScroll += 2;
                            if (textScroll > GfxTools.stringWidth(items[i])) {
                                textScroll = -layout[3];
                            }

                            scroll = textScroll > 6 ? textScroll : 0;
                        } else {
                            scroll = 0;
                        }

                        // With fewer than three visible rows only the selected row is framed. With
                        // three or more every row is framed, and selected changes its fill.
                        if (layout[14] < 3) {
                            drawFrame(graphics, rowX, rowY + 1, layout[3], rowHeight - 2, true);
                        }
                        selected = true;
                    } else {
                        selected = false;
                        scroll = 0;
                    }

                    if (layout[14] > 2) {
                        drawFrame(graphics, rowX, rowY + 1, layout[3], rowHeight - 2, selected);
                    }

                    int textX = rowX + 4;
                    // Text is clipped 4 px inside each side of the row, and over-wide rows are
                    // drawn with a different alignment argument.
                    graphics.setClip(textX, rowY, layout[3] - 8, rowHeight);
                    GfxTools.drawTextAligned(graphics, items[i], i == layout[0] ? -881152 : -16777216, -16777216, rowX + 4 - scroll, rowY + 1, layout[3] - 8, rowHeight - 2, 0, tooWide ? 6 : 3);
                }

                // scrollbar at the right edge of the list
                if (layout[10] == 1) {
                    // The bar sits 9 px inside the frame's right edge (layout[6] - 6 + layout[8] -
                    // 3). Three 3 px bordered boxes form the top cap, the bottom cap and the
                    // track.
                    int barLeft = layout[6] - 6;
                    short barTop = layout[5];
                    short frameWidth = layout[8];
                    short barHeight = layout[11];
                    short totalHeight = layout[12];
                    short step = layout[13];
                    graphics.setClip(barLeft, barTop, frameWidth, barHeight);
                    int barX = barLeft + frameWidth - 3;
                    int trackY = barTop + 3 - 1;
                    int trackHeight = barHeight - 4;
                    GfxTools.drawRectBorder(graphics, barX, barTop, 3, 3, 1, this.barBorderColor);
                    GfxTools.drawRectBorder(graphics, barX, barTop + barHeight - 3, 3, 3, 1, this.barBorderColor);
                    GfxTools.drawRectBorder(graphics, barX, trackY, 3, trackHeight, 1, this.barBorderColor);
                    GfxTools.fillRectAlpha(graphics, barX + 1, trackY + 1, 1, trackHeight - 2, this.trackColor);
                    // The thumb length is the visible share of the content, at least 1 px. With
                    // six rows, 104 * 28 / 168 = 17.
                    int thumbHeight = (trackHeight - 2) * step / totalHeight;
                    if (thumbHeight < 1) {
                        thumbHeight = 1;
                    }

                    // This runs only for scrollable lists, so totalHeight - step is at least 112
                    // and never zero. At pos 140 the offset is 87 * 140 / 140 + 1 = 88, which ends
                    // the thumb on the track's last inner pixel.
                    int thumbOffset = (trackHeight - 2 - thumbHeight) * pos / (totalHeight - step) + 1;
                    GfxTools.fillRectAlpha(graphics, barX + 1, barTop, 1, 1, this.thumbColor);
                    GfxTools.fillRectAlpha(graphics, barX, barTop + 1, 1, 1, this.thumbColor);
                    GfxTools.fillRectAlpha(graphics, barX + 2, barTop + 1, 1, 1, this.thumbColor);
                    GfxTools.fillRectAlpha(graphics, barX + 1, barTop + barHeight - 1, 1, 1, this.thumbColor);
                    GfxTools.fillRectAlpha(graphics, barX, barTop + barHeight - 2, 1, 1, this.thumbColor);
                    GfxTools.fillRectAlpha(graphics, barX + 2, barTop + barHeight - 2, 1, 1, this.thumbColor);
                    barX++;
                    GfxTools.fillRectAlpha(graphics, barX, trackY + thumbOffset, 1, thumbHeight, this.thumbColor);
                }
                break;
            }
            case 6:
                this.drawBox(graphics, 2, layout[2] - 10, layout[3] - 20, layout[4] + 20, layout[5] + 40, 2653542);
                SpriteSheet.setFullClip(graphics);
                widgets[0].paint(graphics, layout[0], layout[1]);
                break;
            case 7: {
                // Draws the same way as mode 4, from the same layout slots.
                SpriteSheet.setFullClip(graphics);
                widgets[0].paint(graphics, layout[1], layout[2]);
                int rowHeight = GfxTools.fontHeight + 6;

                for (int i = 0; i < items.length; ++i) {
                    short rowX = layout[4];
                    int rowY = layout[5] + rowHeight * i;
                    if (i == layout[0]) {
                        drawFrame(graphics, rowX - 10, rowY + 1, layout[3] + 20, rowHeight - 2, true);
                    }

                    GfxTools.drawTextAligned(graphics, items[i], i == layout[0] ? -65536 : -1, -16777216, rowX, rowY + 1, layout[3], rowHeight - 2, 0, 3);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Draws frame frame of effect animation 2 at x, y.
     */
    public final void drawSmallIcon(Graphics graphics, int x, int y, int frame) {
        GameCanvas.effectSprite.setAnimation(2, false);
        GameCanvas.effectSprite.drawSprite(graphics, x, y, false, false, GameCanvas.effectSprite.frameAt(frame), 0);
    }

    /**
     * All four mirrored corner copies use the same frame, because the frame advances only after
     * the last one is drawn.
     */
    public final void drawSlider(Graphics graphics, int x, int y, int width, int height) {
        GameCanvas.enemySprite.setAnimation(5, false);
        GameCanvas.enemySprite.drawSprite(graphics, x, y, false, false, GameCanvas.enemySprite.frameValue, 0);
        GameCanvas.enemySprite.drawSprite(graphics, x + width, y, true, false, GameCanvas.enemySprite.frameValue, 0);
        GameCanvas.enemySprite.drawSprite(graphics, x, y + height, false, true, GameCanvas.enemySprite.frameValue, 0);
        GameCanvas.enemySprite.drawSprite(graphics, x + width, y + height, true, true, GameCanvas.enemySprite.frameValue, 0);
        GameCanvas.enemySprite.advanceFrame();
    }

    /**
     * Two bevels in the same edge color, then corner sprites using frame 3 of effect animation 1.
     */
    public final void drawRaisedBox(Graphics graphics, int x, int y, int width, int height, int style) {
        fillBevel(graphics, x, y, width, height, 4849664, 12478016);
        fillBevel(graphics, x + 2, y + 2, width - 4, height - 4, 4849664, 16772013);
        this.drawCorners(graphics, x, y, width, height, 1, 3);
    }

    /**
     * Draws at the fixed point 120, 160. Looping is turned off before advancing, so the animation
     * stops on its last frame.
     */
    public final void drawHint(Graphics graphics, int x, int y, int animation) {
        GameCanvas.horseSprite.setAnimation(animation, false);
        GameCanvas.horseSprite.drawSprite(graphics, 120, 160, false, false, GameCanvas.horseSprite.frameValue, 0);
        GameCanvas.horseSprite.looping = false;
        GameCanvas.horseSprite.advanceFrame();
    }

    /**
     * Lays out a text id's glyphs as a fixed 12 px per glyph with no spacing, then draws them with
     * palette 3 and gradient. A negative id draws nothing.
     */
    public final void drawLabel(Graphics graphics, int textId, int x, int y, int color, int anchor) {
        if (textId >= 0) {
            short[] glyphs = GameCanvas.getText(textId);
            int length = GameCanvas.getText(textId).length;
            byte glyphWidth = 12;
            byte spacing = 0;
            // TOP|HCENTER and HCENTER|VCENTER center the text on x. Five glyphs centered at 120
            // start at 120 - 30 = 90, and TOP|RIGHT ends the text at x. Any anchor not listed
            // leaves x and y unchanged.
            if (anchor != (Graphics.TOP | Graphics.LEFT)) {
                if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                    x = x - (length * glyphWidth + (length - 1) * spacing >> 1);
                } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
                    x -= length * glyphWidth + (length - 1) * spacing;
                } else if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
                    // Moving up 6 px, half the 12 px glyph height, centers the text vertically on
                    // y.
                    y -= 6;
                    x = x - (length * glyphWidth + (length - 1) * spacing >> 1);
                }
            }

            SpriteSheet.setFullClip(graphics);
            this.drawGlyphs(graphics, glyphs, x, y, 3, true);
        }

    }

    /**
     * Draws frame frame of effect animation 0 at x, y.
     */
    public final void drawSoftKey(Graphics graphics, int x, int y, int frame) {
        GameCanvas.effectSprite.setAnimation(0, false);
        GameCanvas.effectSprite.drawSprite(graphics, x, y, false, false, GameCanvas.effectSprite.frameAt(frame), 0);
    }

    /**
     * Draws the glyphs of a non-negative text id at x, y with palette 3 and gradient, after
     * resetting the clip to the full screen.
     */
    public final void drawStringAt(Graphics graphics, int textId, int anchor, int x, int y, int width, int height) {
        if (textId >= 0) {
            short[] glyphs = GameCanvas.getText(textId);
            SpriteSheet.setFullClip(graphics);
            this.drawGlyphs(graphics, glyphs, x, y, 3, true);
        }

    }

    /**
     * Draws frame 3 of effect animation 3 at the fixed point 92, 228.
     */
    public final void drawCorner(Graphics graphics, int x, int y) {
        GameCanvas.effectSprite.setAnimation(3, false);
        GameCanvas.effectSprite.drawSprite(graphics, 92, 228, false, false, GameCanvas.effectSprite.frameAt(3), 0);
    }

    /**
     * Like drawHint with animation 4, except looping is turned on so the animation repeats.
     */
    public final void drawBackdrop(Graphics graphics, int x, int y) {
        GameCanvas.horseSprite.setAnimation(4, false);
        GameCanvas.horseSprite.drawSprite(graphics, 120, 160, false, false, GameCanvas.horseSprite.frameValue, 0);
        GameCanvas.horseSprite.looping = true;
        GameCanvas.horseSprite.advanceFrame();
    }


    /**
     * Returns the stored array itself, not a copy. The result is null for text ids whose entry had
     * zero length, and an id outside the table throws.
     */
    public final short[] getGlyphs(int textId) {
        return this.glyphIndex[textId];
    }
}
