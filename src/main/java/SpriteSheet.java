/*
 * Loads sprite blocks from packed resources and draws their animation frames to a MIDP Graphics.
 * loadSelected and loadSubset walk three streams in step. For each slot they read frame and
 * animation tables from /an.hy with readBlock and region tables from the /gf.hy stream with
 * readHeader. Slots they do not want are skipped in both streams by their byte spans. They then
 * read the per-slot resource spans and load each block's image or run-length tile data from
 * /ad.hy. Decoded images sit in static tables shared by all blocks, with reference counts that
 * release and clearUnused use to drop unheld images. drawFrame and drawFrameWithImages turn a
 * frame's parts into clipped, mirrored draws of image regions or decoded pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Each instance is one loaded block; the static members hold the streams, the slot table and the
 * shared images and scratch buffers that every block uses during loading and drawing.
 */
public final class SpriteSheet {
    /**
     * Maps the owner value of a part in drawFrameWithImages to the slot in blocks whose regions
     * that part draws.
     */
    private static byte[] bankIndex;
    /**
     * The /gf.hy stream; it must be read strictly in slot order, since headers, resource spans and
     * image names follow each other in it.
     */
    private static DataInputStream dataStream;
    /**
     * Byte span of each slot's header in dataStream: slot n covers dataOffsets[n] to dataOffsets[n
     * + 1], so the array holds one more entry than there are slots.
     */
    private static int[] dataOffsets;
    private static int dataCount;
    /**
     * Spans of each slot's image section in dataStream, used the same way as dataOffsets when a
     * slot's image data is skipped.
     */
    private static int[] resourceOffsets;
    /**
     * Created only when still null, so its length is fixed by the first loadSelected call;
     * loadSubset expects it to exist already.
     */
    public static SpriteSheet[] blocks;
    /**
     * Images shared by type 0 blocks, indexed by imageIndex; several blocks with the same index
     * draw from one image.
     */
    private static Image[] images = new Image[57];
    /**
     * Number of loaded type 0 blocks holding each image; clearUnused frees a slot only when its
     * count is zero.
     */
    private static byte[] imageRefs = new byte[57];
    /**
     * Masks a short to its unsigned value, so a stored 40000 is read back as 40000 and not as a
     * negative number.
     */
    private static int valueMask = 65535;
    private static int indexMask = 65535;
    /**
     * Region, x, y and mirror bits of the last group-owned part that drawFrameWithImages recorded;
     * resetState marks it empty with -1.
     */
    public static short[] savedState = new short[4];
    /**
     * Scratch ARGB buffer shared by every decode; its contents are only valid until the next
     * decode.
     */
    private static int[] rgbBuffer = new int[0];
    /**
     * All-zero array kept the same length as rgbBuffer and copied over it to clear it.
     */
    private static int[] emptyBuffer = new int[0];
    /**
     * Shared result arrays of getFrameLeading and getFrameTrailing; each call overwrites the
     * previous result.
     */
    private static short[] leadingBuffer = new short[4];
    private static int cachedLength = 0;
    private static short[] trailingBuffer = new short[4];
    /**
     * Start of each region's run-length data within pixelData, one entry per region.
     */
    private short[] cellOffsets;
    /**
     * For type 0, four values per region (source x, y, width, height); for type 1, two (width,
     * height).
     */
    private short[] regionData;
    /**
     * Two signed bytes per region, x then y, that shift a part when another block draws it.
     */
    private byte[] offsetData;
    private boolean wideCoords;
    /**
     * Per frame, four shorts per part (region, flags, x offset, y offset) followed by two trailing
     * groups of four.
     */
    private short[][] frameData;
    /**
     * Per frame and part, the owner kind; -1 means the part uses this block's own regions.
     */
    private byte[][] frameTypes;
    private boolean wideIndices;
    private boolean wideOffsets;
    /**
     * Per animation, packed entries whose high byte is a duration and low byte a frame id.
     */
    private short[][] animFrames;
    /**
     * Bits of each run-length code byte that hold the colour index; the rest hold the run length.
     */
    private short bitDepth;
    private int depthMask;
    /**
     * Number of palettes; each palette is one row of cellColors and of imageCache.
     */
    private short rowCount;
    private short colCount;
    /**
     * Raw colour values read row by row, colCount per palette.
     */
    private short[] cellValues;
    /**
     * Palette colours produced by GameCanvas.toColor; drawFrame always uses row 0, while
     * drawFrameWithImages picks the row with colorIndex.
     */
    private int[][] cellColors;
    /**
     * Decoded images per palette row and region, filled lazily by drawFrameWithImages.
     */
    private Image[][] imageCache;
    /**
     * Slot this block was loaded into.
     */
    public short index;
    private short imageIndex;
    private byte type;
    /**
     * Run-length data of all regions, addressed through cellOffsets.
     */
    private byte[] pixelData;
    private boolean hasOffsetData = false;

    /**
     * Reads the image section of every slot in order, and must run after readResourceOffsets while
     * /ad.hy is open. Blocks kept from an earlier load read their image data again here.
     */
    private static void loadBlocks() {
        try {
            for (int slot = 0; slot < blocks.length; slot++) {
                if (blocks[slot] != null) {
                    blocks[slot].loadImage();
                    continue;
                }
                // The span is skipped in dataStream and GameCanvas.skipImage advances the image
                // resource, so the next slot starts in step in both.
                dataStream.skip(resourceOffsets[slot + 1] - resourceOffsets[slot]);
                GameCanvas.skipImage();
            }
        } catch (IOException e) {}
    }

    /**
     * Reads one block's image section. A type 0 block reads a name string and then an image into
     * the shared table; a type 1 block reads a name string and then tile data.
     */
    private void loadImage() {
        try {
            if (type == 0) {
                new StringBuffer().append("/a").append(dataStream.readUTF()).toString();
                images[imageIndex] = GameCanvas.readImage();
                images[imageIndex].getWidth();
                images[imageIndex].getHeight();
            } else if (type == 1) {
                new StringBuffer().append("/a").append(dataStream.readUTF()).toString();
                readTileData();
            }
            // One trailing byte closes each section, so it is skipped after both types.
            dataStream.skip(1L);
        } catch (Exception e) {}
    }

    /**
     * Reads the region table from dataStream in this order: type byte, one ignored byte, image
     * index, a coordinate-width flag for type 0 only, an offset flag, a region count and then the
     * regions.
     */
    private void readHeader() {
        try {
            DataInputStream stream = dataStream;
            type = (byte) GameCanvas.readUnsignedByte(stream);
            stream.skip(1L);
            imageIndex = (short) GameCanvas.readUnsignedByte(stream);
            if (type == 0) {
                wideCoords = (GameCanvas.readUnsignedByte(stream) & 1) != 0;
                // The block holds its reference on the image from here until release.
                imageRefs[imageIndex]++;
            }
            // Any nonzero byte turns on the per-region offset pairs read inside the loop below.
            hasOffsetData = (byte) GameCanvas.readUnsignedByte(stream) != 0;
            short count = GameCanvas.readShort(stream);
            if (type == 0) {
                // Four shorts per region for type 0: three regions need 12 entries.
                regionData = new short[count << 2];
            } else {
                // Two shorts per region (width, height) for type 1.
                regionData = new short[count << 1];
            }
            if (hasOffsetData) {
                offsetData = new byte[count << 1];
            }
            for (int entry = 0; entry < count; entry++) {
                if (type == 0) {
                    // When wideCoords is set, x and y are read as 16-bit values; otherwise each is a
                    // single byte.
                    if (wideCoords) {
                        regionData[entry << 2] = GameCanvas.readShort(stream);
                        regionData[(entry << 2) + 1] = GameCanvas.readShort(stream);
                    } else {
                        regionData[entry << 2] = (short) GameCanvas.readUnsignedByte(stream);
                        regionData[(entry << 2) + 1] = (short) GameCanvas.readUnsignedByte(stream);
                    }
                    regionData[(entry << 2) + 2] = (short) GameCanvas.readUnsignedByte(stream);
                    regionData[(entry << 2) + 3] = (short) GameCanvas.readUnsignedByte(stream);
                } else {
                    regionData[entry << 1] = (short) GameCanvas.readUnsignedByte(stream);
                    regionData[(entry << 1) + 1] = (short) GameCanvas.readUnsignedByte(stream);
                }
                if (hasOffsetData) {
                    offsetData[entry << 1] = (byte) GameCanvas.readUnsignedByte(stream);
                    offsetData[(entry << 1) + 1] = (byte) GameCanvas.readUnsignedByte(stream);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Reads run-length tile data from GameCanvas.resourceStream, so it must run while that
     * resource is open. Regions must already be read by readHeader, since their count sizes the
     * cache and the offset table.
     */
    private void readTileData() throws IOException {
        DataInputStream tileStream = GameCanvas.resourceStream;
        tileStream.readInt();
        int flags = GameCanvas.readInt(tileStream);
        bitDepth = (short) GameCanvas.readUnsignedByte(tileStream);
        // Low-bit mask for the colour index, evaluated as 255 >> (8 - bitDepth): a depth of 4
        // gives 15, leaving the high 4 bits for the run length.
        depthMask = 255 >> 8 - bitDepth;
        int pixelCount = GameCanvas.readInt(tileStream);
        rowCount = (short) GameCanvas.readUnsignedByte(tileStream);
        colCount = (short) GameCanvas.readUnsignedByte(tileStream);
        cellValues = new short[rowCount * colCount];
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                short cell = (short) GameCanvas.readUnsignedShort(tileStream);
                // Values with all of the top four bits clear are stored as 0.
                if ((cell & 61440) == 0) {
                    cell = 0;
                }
                cellValues[colCount * row + col] = cell;
            }
        }
        pixelData = new byte[pixelCount];
        tileStream.readFully(pixelData);
        int[] cacheDims = new int[2];
        // Type 1 regions use two shorts each, so this is the region count.
        int count = regionData.length / 2;
        cacheDims[0] = rowCount;
        cacheDims[1] = count;
        imageCache = (Image[][]) Array.newInstance(Image.class, cacheDims);
        cellOffsets = new short[count];
        int offset = 0;
        for (int entry = 0; entry < count; entry++) {
            cellOffsets[entry] = (short) offset;
            // Bit 21 of flags selects 16-bit lengths instead of single bytes. Lengths 10 and 6
            // give offsets 0 and 10.
            if ((2097152 & flags) == 0) {
                offset += GameCanvas.readUnsignedByte(tileStream);
            } else {
                offset += GameCanvas.readUnsignedShort(tileStream);
            }
        }
        int[] paletteDims = {rowCount, colCount};
        cellColors = (int[][]) Array.newInstance(int.class, paletteDims);
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                cellColors[row][col] = GameCanvas.toColor(cellValues[colCount * row + col]);
            }
        }
    }

    /**
     * Drops the reference this block holds on a shared image and frees its tables. The image
     * itself is only freed by a later clearUnused.
     */
    private void release() {
        if (type == 0) {
            imageRefs[imageIndex]--;
        }
        regionData = null;
        frameData = null;
        animFrames = null;
        if (type == 1) {
            // Cached images are cleared row by row before the cache array itself is dropped.
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < cellOffsets.length; col++) {
                    imageCache[row][col] = null;
                }
            }
        }
        pixelData = null;
        cellOffsets = null;
        imageCache = null;
    }

    /**
     * Releases every block and then frees every image no block still holds, before dropping the
     * streams and offset tables.
     */
    public static void releaseAll() {
        if (blocks != null) {
            for (int slot = 0; slot < blocks.length; slot++) {
                if (blocks[slot] != null) {
                    blocks[slot].release();
                    blocks[slot] = null;
                }
            }
        }
        blocks = null;
        clearUnused();
        dataStream = null;
        dataOffsets = null;
        resourceOffsets = null;
    }

    private static void clearUnused() {
        // Only slots whose count has reached zero are freed, so an image shared with a block still
        // loaded stays in place.
        for (int slot = 0; slot < 57; slot++) {
            if (imageRefs[slot] == 0) {
                images[slot] = null;
            }
        }
    }

    /**
     * -1 in every field marks that no part has been recorded since the reset.
     */
    public static void resetState() {
        savedState[0] = (short) -1;
        savedState[1] = (short) -1;
        savedState[2] = (short) -1;
        savedState[3] = (short) -1;
    }

    /**
     * Maps the two mirror flags to the MIDP Sprite transform codes: 2 mirrors horizontally, 1
     * flips vertically, and 3, both together, is a 180-degree rotation.
     */
    public static int combineFlags(boolean flipX, boolean flipY) {
        return flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
    }

    /**
     * Releases every slot below count whose bit is set in mask. It then frees unheld images and
     * requests garbage collection before pausing. Bits are tested with 1L << slot, whose shift
     * Java takes modulo 64.
     */
    private static void unloadMasked(int count, long mask) {
        for (int slot = 0; slot < count; slot++) {
            if ((1L << slot & mask) != 0 && blocks[slot] != null) {
                blocks[slot].release();
                blocks[slot] = null;
            }
        }
        clearUnused();
        System.gc();
        GameCanvas.pause(100);
    }

    // Loads every block whose bit is set in mask and releases the others.
    public static void loadSelected(long mask) {
        // Every selected slot that is not yet loaded is read, and every other slot is skipped in
        // both streams by its span.
        try {
            String path = "/an.hy";
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(path.getClass(), path));
            // A count byte followed by that many bytes filling bankIndex.
            byte bankCount = GameCanvas.readByte(stream);
            bankIndex = new byte[bankCount];
            for (int i = 0; i < bankCount; i++) {
                bankIndex[i] = GameCanvas.readByte(stream);
            }
            int blockCount = GameCanvas.readInt(stream);
            // blockCount + 1 offsets, so slot n spans offsets[n] to offsets[n + 1] in this stream.
            int[] offsets = new int[blockCount + 1];
            for (int slot = 0; slot < blockCount + 1; slot++) {
                offsets[slot] = GameCanvas.readInt(stream);
            }
            if (blocks == null) {
                blocks = new SpriteSheet[blockCount];
            }
            // Inverting the mask marks every unselected slot, so unloadMasked frees them before
            // new ones are read.
            long invertedMask = 0xffffffffffffffffL ^ mask;
            unloadMasked(blockCount, invertedMask);
            // Reopens /gf.hy and reads its slot spans, so it must come before the slot loop.
            openOffsetStream();
            for (int slot = 0; slot < blockCount; slot++) {
                if ((1L << slot & mask) == 0) {
                    stream.skip(offsets[slot + 1] - offsets[slot]);
                    skipBlock(slot);
                    if (blocks[slot] != null) {
                        blocks[slot].release();
                        blocks[slot] = null;
                    }
                } else if (blocks[slot] == null) {
                    SpriteSheet block = new SpriteSheet();
                    blocks[slot] = block;
                    block.index = (short) slot;
                    block.readBlock(stream);
                    block.readHeader();
                    assignBlock(block, slot);
                } else {
                    stream.skip(offsets[slot + 1] - offsets[slot]);
                    skipBlock(slot);
                }
            }
            stream.close();
            clearUnused();
            // The resource spans follow the last slot's header in dataStream, so this read must
            // follow the slot loop.
            readResourceOffsets();
            GameCanvas.openResource("/ad.hy");
            loadBlocks();
            GameCanvas.closeResource();
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * Stores the block in its slot and hands some slots to the GameCanvas sprites that use them,
     * starting each on an animation.
     */
    private static void assignBlock(SpriteSheet block, int slot) {
        if (slot == 44) {
            GameCanvas.generalSprite.sprite = block;
            GameCanvas.generalSprite.setAnimation(3, true);
            GameCanvas.hudGraphics.sprite = block;
        } else if (slot == 54) {
            GameCanvas.horseSprite.sprite = block;
            GameCanvas.horseSprite.setAnimation(0, true);
        } else if (slot == 41) {
            GameCanvas.effectSprite.sprite = block;
            GameCanvas.enemySprite.sprite = block;
            GameCanvas.panelMenuA.sprite = block;
            GameCanvas.effectSprite.setAnimation(0, true);
        } else if (slot == 40) {
            GameCanvas.markerUnit.sprite = block;
            GameCanvas.markerUnit.setAnimation(0, true);
        }
        blocks[slot] = block;
    }

    /**
     * Reads the frame and animation tables from the given stream. Flag bit 0 widens region indices
     * to 16 bits, and bit 1 widens part offsets from signed bytes to shorts.
     */
    private void readBlock(DataInputStream stream) throws IOException {
        int flags = GameCanvas.readUnsignedByte(stream);
        wideIndices = (flags & 1) != 0;
        wideOffsets = (flags & 2) != 0;
        short count = GameCanvas.readShort(stream);
        frameData = new short[count][];
        frameTypes = new byte[count][];
        for (int frame = 0; frame < count; frame++) {
            // A count of 0 still leaves the two trailing groups, eight shorts.
            int partCount = GameCanvas.readUnsignedByte(stream);
            // Shift binds weaker than addition, so this is (partCount + 2) * 4. Three parts give
            // 20 shorts: the parts fill 0 to 11 and the two trailing groups fill 12 to 19.
            frameData[frame] = new short[partCount + 2 << 2];
            frameTypes[frame] = new byte[partCount];
            for (int part = 0; part < partCount; part++) {
                if (wideIndices) {
                    frameData[frame][part << 2] = GameCanvas.readShort(stream);
                } else {
                    frameData[frame][part << 2] = (short) GameCanvas.readUnsignedByte(stream);
                }
                frameTypes[frame][part] = GameCanvas.readByte(stream);
                frameData[frame][(part << 2) + 1] = (short) GameCanvas.readUnsignedByte(stream);
                if (wideOffsets) {
                    frameData[frame][(part << 2) + 2] = GameCanvas.readShort(stream);
                    frameData[frame][(part << 2) + 3] = GameCanvas.readShort(stream);
                } else {
                    // Byte offsets are read signed, so parts can sit left of or above the anchor.
                    frameData[frame][(part << 2) + 2] = (short) GameCanvas.readByte(stream);
                    frameData[frame][(part << 2) + 3] = (short) GameCanvas.readByte(stream);
                }
            }
            // Two trailing groups of four values follow the parts of each frame.
            for (int part = partCount; part < partCount + 2; part++) {
                frameData[frame][part << 2] = GameCanvas.readShort(stream);
                frameData[frame][(part << 2) + 1] = GameCanvas.readShort(stream);
                frameData[frame][(part << 2) + 2] = GameCanvas.readShort(stream);
                frameData[frame][(part << 2) + 3] = GameCanvas.readShort(stream);
            }
        }
        // Animation entries are unsigned 16-bit values stored in shorts and read back through
        // masks by the getters.
        short animCount = GameCanvas.readShort(stream);
        animFrames = new short[animCount][];
        for (int anim = 0; anim < animCount; anim++) {
            int frameCount = GameCanvas.readUnsignedByte(stream);
            animFrames[anim] = new short[frameCount];
            for (int k = 0; k < frameCount; k++) {
                animFrames[anim][k] = (short) GameCanvas.readUnsignedShort(stream);
            }
        }
    }

    public static void setFullClip(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    }

    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * With no transform the cheaper drawImage is used; otherwise the whole image is drawn through
     * drawRegion with the same anchor.
     */
    public static void drawTransformed(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Clips to the destination rectangle and then, without a transform, draws the whole image
     * shifted by the source corner, so only the wanted region shows through the clip.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y) {
        setClipOrIntersect(true, graphics, x, y, srcWidth, srcHeight);
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, 0);
        }
    }

    /**
     * setClip replaces the clip, while clipRect intersects it with the current one.
     */
    private static void setClipOrIntersect(boolean useSetClip, Graphics graphics, int x, int y, int width, int height) {
        if (useSetClip) {
            graphics.setClip(x, y, width, height);
        } else {
            graphics.clipRect(x, y, width, height);
        }
    }

    /**
     * Grows rgbBuffer to size pixels, with room for a run past their end, and clears it, so
     * colour-0 runs stay transparent.
     */
    private static void clearRgbBuffer(int size) {
        // A 16-by-16 region needs 256 pixels, so the buffer grows to 512; smaller requests reuse
        // it.
        if (rgbBuffer.length < size + 256) {
            rgbBuffer = new int[size + 256];
            emptyBuffer = new int[rgbBuffer.length];
        }
        System.arraycopy(emptyBuffer, 0, rgbBuffer, 0, rgbBuffer.length);
    }

    // Run-length decodes palette indices into ARGB pixels; runs with colour 0 are left untouched.
    private static void decodeRle(byte[] data, int pos, int width, int height, int shift, int mask, int[] palette, int[] out) {
        int pixel = 0;
        int total = width * height;
        while (pixel < total) {
            int next = pos + 1;
            int code = data[pos] & 255;
            // With a shift of 4, code 0x37 gives a run of 4 pixels of colour index 7.
            int run = (code >> shift) + 1;
            int color = palette[code & mask];
            if (color != 0) {
                int end = run + pixel;
                while (pixel < end) {
                    out[pixel] = color;
                    pixel++;
                }
                pos = next;
                continue;
            }
            // Colour-0 runs only advance, so the cleared buffer keeps zero pixels there.
            pixel += run;
            pos = next;
        }
    }

    /**
     * Loads the slots listed in subset that are not yet loaded and keeps all others as they are;
     * blocks must already exist. Its second pass reads image data for every listed slot, including
     * ones already loaded.
     */
    public static void loadSubset(int[] subset) {
        try {
            String path = "/an.hy";
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(path.getClass(), path));
            // The bank bytes are skipped, so bankIndex keeps its earlier contents.
            stream.skipBytes(GameCanvas.readByte(stream));
            int blockCount = GameCanvas.readInt(stream);
            int[] offsets = new int[blockCount + 1];
            for (int slot = 0; slot < blockCount + 1; slot++) {
                offsets[slot] = GameCanvas.readInt(stream);
            }
            openOffsetStream();
            for (int slot = 0; slot < blockCount; slot++) {
                int k = 0;
                boolean skipFlag;
                while (true) {
                    if (k >= subset.length) {
                        skipFlag = true;
                        break;
                    }
                    // A linear search over subset; a repeated slot is read only once, since the
                    // slot is no longer null at its second match.
                    if (slot != subset[k] || blocks[slot] != null) {
                        k++;
                    } else {
                        SpriteSheet block = new SpriteSheet();
                        blocks[slot] = block;
                        block.index = (short) slot;
                        block.readBlock(stream);
                        block.readHeader();
                        assignBlock(block, slot);
                        skipFlag = false;
                        break;
                    }
                }
                if (skipFlag) {
                    stream.skip(offsets[slot + 1] - offsets[slot]);
                    skipBlock(slot);
                }
            }
            stream.close();
            readResourceOffsets();
            GameCanvas.openResource("/ad.hy");
            for (int slot = 0; slot < blocks.length; slot++) {
                int k = 0;
                boolean skipFlag;
                while (true) {
                    if (k >= subset.length) {
                        skipFlag = true;
                        break;
                    }
                    if (slot == subset[k]) {
                        blocks[slot].loadImage();
                        skipFlag = false;
                        break;
                    }
                    k++;
                }
                if (skipFlag) {
                    dataStream.skip(resourceOffsets[slot + 1] - resourceOffsets[slot]);
                    GameCanvas.skipImage();
                }
            }
            GameCanvas.closeResource();
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * Clamps the destination rectangle to the screen before clipping. x = -5 with width 20 gives a
     * clip from 0 that is 15 wide, and a rectangle overrunning the bottom is cut at SCREEN_HEIGHT.
     */
    private static void clipRegion(boolean useSetClip, Graphics graphics, int x, int y, int width, int height) {
        int clipX = 0;
        if (y < 0) {
            height += y;
            y = 0;
        }
        int clipHeight = y + height > GameCanvas.SCREEN_HEIGHT ? GameCanvas.SCREEN_HEIGHT - y : height;
        if (x < 0) {
            width += x;
        } else {
            clipX = x;
        }
        int clipWidth = clipX + width > GameCanvas.SCREEN_WIDTH ? GameCanvas.SCREEN_WIDTH - clipX : width;
        setClipOrIntersect(useSetClip, graphics, clipX, y, clipWidth, clipHeight);
    }

    /**
     * Computes the same clamped rectangle as clipRegion; drawFrame and the copyClip path of
     * drawFrameWithImages use it.
     */
    private static void clipRegionCopy(boolean useSetClip, Graphics graphics, int x, int y, int width, int height) {
        int clipX = 0;
        if (y < 0) {
            height += y;
            y = 0;
        }
        int clipHeight = y + height > GameCanvas.SCREEN_HEIGHT ? GameCanvas.SCREEN_HEIGHT - y : height;
        if (x < 0) {
            width += x;
        } else {
            clipX = x;
        }
        int clipWidth = clipX + width > GameCanvas.SCREEN_WIDTH ? GameCanvas.SCREEN_WIDTH - clipX : width;
        setClipOrIntersect(useSetClip, graphics, clipX, y, clipWidth, clipHeight);
    }

    /**
     * Frees one slot and then any images no longer held.
     */
    public static void unloadBlock(int slot) {
        if (blocks[slot] != null) {
            blocks[slot].release();
            blocks[slot] = null;
        }
        clearUnused();
    }

    /**
     * Skips the slot's header span in dataStream, so the next slot reads from its own start.
     */
    private static void skipBlock(int slot) {
        try {
            dataStream.skip(dataOffsets[slot + 1] - dataOffsets[slot]);
        } catch (IOException e) {}
    }

    /**
     * Any open stream is closed first, since dataStream is shared by all loads.
     */
    private static void openOffsetStream() {
        if (dataStream != null) {
            closeStream();
        }
        String path = "/gf.hy";
        dataStream = new DataInputStream(MIDletBridge.getResourceAsStream(path.getClass(), path));
        try {
            dataCount = GameCanvas.readShort(dataStream);
            dataOffsets = new int[dataCount + 1];
            for (int index = 0; index < dataCount + 1; index++) {
                // Spans are unsigned 16-bit values, so each offset lies below 65536.
                dataOffsets[index] = GameCanvas.readUnsignedShort(dataStream);
            }
        } catch (Exception e) {}
    }

    /**
     * dataStream is set to null only when close succeeds.
     */
    private static void closeStream() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (IOException e) {}
    }

    /**
     * Reads the image section spans from dataStream, one more entry than the slots they count.
     */
    private static void readResourceOffsets() {
        try {
            short count = GameCanvas.readShort(dataStream);
            resourceOffsets = new int[count + 1];
            for (int index = 0; index < count + 1; index++) {
                resourceOffsets[index] = GameCanvas.readUnsignedShort(dataStream);
            }
        } catch (Exception e) {}
    }

    /**
     * Draws every part of a frame at x, y, using this block's regions only. Type 1 parts are
     * decoded with palette 0 on each call.
     */
    public final void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frameIndex, int unusedInt, boolean unusedFlag) {
        short[] parts = frameData[frameIndex];
        // The last eight shorts are the trailing groups and are not parts.
        int end = parts.length - 8;
        int srcX = 0;
        int srcH = 0;
        int srcW = 0;
        int srcY = 0;
        for (int p = 0; p < end; p += 4) {
            int region = parts[p] & indexMask;
            int flags = parts[p + 1] & indexMask;
            if (type == 0) {
                srcX = regionData[region << 2] & valueMask;
                srcY = regionData[(region << 2) + 1] & valueMask;
                srcW = regionData[(region << 2) + 2] & valueMask;
                srcH = regionData[(region << 2) + 3] & valueMask;
            } else if (type == 1) {
                srcW = regionData[region << 1] & valueMask;
                srcH = regionData[(region << 1) + 1] & valueMask;
            }
            // A flipped frame mirrors each part's offset around the anchor.
            int dx = flipX ? (x - parts[p + 2]) : (parts[p + 2] + x);
            int dy = flipY ? (y - parts[p + 3]) : (parts[p + 3] + y);
            boolean mirrorX = flipX ^ (flags & 1) != 0;
            boolean mirrorY = flipY ^ (flags & 2) != 0;
            // Mirroring moves the part's left edge back by its width. Anchor x 100, offset 10 and
            // width 20 with flipX give 90 and then 70, so the part spans 70 to 90, the mirror of
            // 110 to 130.
            if (mirrorX) {
                dx -= srcW;
            }
            if (mirrorY) {
                dy -= srcH;
            }
            // Parts lying wholly off screen are skipped.
            if (dx + srcW >= 0 && dx < GameCanvas.SCREEN_WIDTH && dy + srcH >= 0 && dy < GameCanvas.SCREEN_HEIGHT) {
                if (type == 0) {
                    Image image = images[imageIndex];
                    int transform = combineFlags(mirrorX, mirrorY);
                    setClipOrIntersect(true, graphics, dx, dy, srcW, srcH);
                    if (transform == 0) {
                        graphics.drawImage(image, dx - srcX, dy - srcY, 0);
                    } else {
                        graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx, dy, 0);
                    }
                } else if (type == 1) {
                    clearRgbBuffer(srcW * srcH);
                    decodeRle(pixelData, cellOffsets[region] & 65535, srcW, srcH, bitDepth, depthMask, cellColors[0], rgbBuffer);
                    clipRegionCopy(true, graphics, dx, dy, srcW, srcH);
                    int[] rgb = rgbBuffer;
                    // Without a transform the decoded pixels go straight to drawRGB; otherwise a
                    // temporary image is built so drawRegion can mirror it.
                    if (combineFlags(mirrorX, mirrorY) == 0) {
                        graphics.drawRGB(rgb, 0, srcW, dx, dy, srcW, srcH, true);
                    } else {
                        graphics.drawRegion(Image.createRGBImage(rgb, srcW, srcH, true), 0, 0, srcW, srcH, combineFlags(mirrorX, mirrorY), dx, dy, 0);
                    }
                }
            }
        }
    }

    /**
     * Like drawFrame, but a part may draw a region of another loaded block, and type 1 regions are
     * cached as images per palette chosen by colorIndex. copyClip selects clipRegionCopy over
     * clipRegion.
     */
    public final void drawFrameWithImages(boolean unusedFlag, int groupIndex, Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frameIndex, int colorIndex, boolean copyClip) {
        short[] parts = frameData[frameIndex];
        int srcW = 0;
        int end = parts.length - 8;
        int srcX = 0;
        boolean saveFlag = false;
        int srcH = 0;
        int srcY = 0;
        for (int p = 0; p < end; p += 4) {
            graphics.getClipY();
            graphics.getClipWidth();
            graphics.getClipHeight();
            graphics.getClipX();
            short rawRegion = parts[p];
            int region = indexMask & rawRegion;
            int flags = parts[p + 1] & indexMask;
            byte kind = frameTypes[frameIndex][p >> 2];
            SpriteSheet block;
            short[] sourceData;
            Image image;
            // Parts of kind other than -1 are drawn from another loaded block.
            if (kind != -1) {
                if (!GameSession.weaponEquipped) {
                    continue;
                }
                byte owner;
                // A positive kind draws from the first member of the group given by groupIndex,
                // and the part is skipped when there is no group.
                if (kind > 0) {
                    if (groupIndex == -1) {
                        continue;
                    }
                    owner = GameCanvas.groupMembers[groupIndex][0];
                    saveFlag = true;
                } else {
                    owner = kind;
                }
                block = blocks[bankIndex[owner]];
                sourceData = block.regionData;
                image = images[block.imageIndex];
            } else {
                sourceData = regionData;
                image = images[imageIndex];
                block = this;
            }
            if (block.type == 0) {
                srcX = sourceData[region << 2] & valueMask;
                srcY = sourceData[(region << 2) + 1] & valueMask;
                srcW = sourceData[(region << 2) + 2] & valueMask;
                srcH = sourceData[(region << 2) + 3] & valueMask;
            } else if (block.type == 1) {
                srcW = sourceData[region << 1] & valueMask;
                srcH = sourceData[(region << 1) + 1] & valueMask;
            }
            int dx = flipX ? (x - parts[p + 2]) : (parts[p + 2] + x);
            int dy = flipY ? (y - parts[p + 3]) : (parts[p + 3] + y);
            boolean mirrorX = flipX ^ (flags & 1) != 0;
            boolean mirrorY = flipY ^ (flags & 2) != 0;
            // The state is recorded for a group-owned part after mirroring is known but before the
            // owner's offset and width shifts.
            if (saveFlag) {
                saveFlag = false;
                savedState[0] = (short) region;
                savedState[1] = (short) dx;
                savedState[2] = (short) dy;
                savedState[3] = (short) ((mirrorX ? 1 : 0) | ((mirrorY ? 1 : 0) << 1));
            }
            // Only parts drawn from another block use its offset pair. Offset 5 with dx 50 gives
            // 45, or 55 when the part is mirrored.
            if (kind != -1 && block.hasOffsetData) {
                if (mirrorX) {
                    dx = block.offsetData[region << 1] + dx;
                } else {
                    dx -= block.offsetData[region << 1];
                }
                if (mirrorY) {
                    dy = block.offsetData[(region << 1) + 1] + dy;
                } else {
                    dy -= block.offsetData[(region << 1) + 1];
                }
            }
            if (mirrorX) {
                dx -= srcW;
            }
            if (mirrorY) {
                dy -= srcH;
            }
            if (dx + srcW >= 0 && dx < GameCanvas.SCREEN_WIDTH && dy + srcH >= 0 && dy < GameCanvas.SCREEN_HEIGHT) {
                if (block.type == 0) {
                    if (copyClip) {
                        int transform = combineFlags(mirrorX, mirrorY);
                        clipRegionCopy(true, graphics, dx, dy, srcW, srcH);
                        if (transform == 0) {
                            graphics.drawImage(image, dx - srcX, dy - srcY, 0);
                        } else {
                            graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx, dy, 0);
                        }
                    } else {
                        int transform = combineFlags(mirrorX, mirrorY);
                        clipRegion(true, graphics, dx, dy, srcW, srcH);
                        if (transform == 0) {
                            graphics.drawImage(image, dx - srcX, dy - srcY, 0);
                        } else {
                            graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx, dy, 0);
                        }
                    }
                } else if (block.type == 1) {
                    // A region is decoded only the first time it is drawn with a given palette
                    // row; later draws reuse the cached image until release clears it.
                    if (block.imageCache[colorIndex][region] == null) {
                        clearRgbBuffer(srcW * srcH);
                        decodeRle(block.pixelData, block.cellOffsets[region] & 65535, srcW, srcH, block.bitDepth, block.depthMask, block.cellColors[colorIndex], rgbBuffer);
                        block.imageCache[colorIndex][region] = Image.createRGBImage(rgbBuffer, srcW, srcH, true);
                    }
                    if (copyClip) {
                        clipRegionCopy(true, graphics, dx, dy, srcW, srcH);
                    } else {
                        clipRegion(true, graphics, dx, dy, srcW, srcH);
                    }
                    graphics.drawRegion(block.imageCache[colorIndex][region], 0, 0, srcW, srcH, combineFlags(mirrorX, mirrorY), dx, dy, 0);
                }
            }
        }
    }

    /**
     * Number of entries in one animation.
     */
    public final int getAnimLength(int anim) {
        return animFrames[anim].length;
    }

    /**
     * Sum of the durations of every entry, in the same units as getFrameDuration.
     */
    public final int getAnimDuration(int anim) {
        int length = animFrames[anim].length;
        int total = 0;
        for (int k = 0; k < length; k++) {
            total += getFrameDuration(anim, k);
        }
        return total;
    }

    public final int getFrameDuration(int anim, int k) {
        // Returns the high byte times two: 0x0305 gives duration 6, and getFrameId gives 5 for the
        // same entry.
        return (animFrames[anim][k] & 65535) >> 8 << 1;
    }

    /**
     * The low byte of the packed entry, a frame index for frameData.
     */
    public final int getFrameId(int anim, int k) {
        return animFrames[anim][k] & 255;
    }

    /**
     * Copies the first trailing group, the four shorts eight from the end, into the shared
     * leadingBuffer.
     */
    public final short[] getFrameLeading(int frame) {
        int start = (cachedLength = frameData[frame].length) - 8;
        int k = 0;
        while (start < cachedLength - 4) {
            leadingBuffer[k] = frameData[frame][start];
            start++;
            k++;
        }
        return leadingBuffer;
    }

    /**
     * Copies the last four shorts of the frame into the shared trailingBuffer.
     */
    public final short[] getFrameTrailing(int frame) {
        int start = (cachedLength = frameData[frame].length) - 4;
        int k = 0;
        while (start < cachedLength) {
            trailingBuffer[k] = frameData[frame][start];
            start++;
            k++;
        }
        return trailingBuffer;
    }
}
