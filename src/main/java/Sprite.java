/*
 * Loads a packed binary sprite from a byte array into parallel arrays: modules (pixel rectangles
 * or simple shapes), frame entries that place modules or nested frames at offsets with flip and
 * rotate bits, per-frame bounds, and anchor points. Drawing walks a frame's entries, combines each
 * entry's transform with the caller's, and decodes module pixels from palette-indexed encodings
 * into one shared static buffer. Those pixels can be cached per palette as Images or int arrays.
 * The same class renders text with a BitmapFont or with frames as glyphs; the character window,
 * measured size and line-break table pass between methods through static fields. load must run
 * first, and pixel decoding needs the palettes and module data that releaseTempData drops.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Used for every glyph when customFont is set; setFont creates it.
     */
    private BitmapFont font;
    private int fontHeight;
    /**
     * Chooses between the BitmapFont path and the frame-glyph path in every text method; setFont
     * sets it.
     */
    private boolean customFont = false;
    /**
     * Custom-font glyphs are drawn only at y from 0 to this value inclusive, though the pen still
     * advances; setFont sets it to the screen height.
     */
    private int lineLimit;
    /**
     * Palette to return to after text drawing; control code 1 followed by character 255 restores
     * it in the middle of a line.
     */
    private static int savedPalette;
    /**
     * Widest line found by the latest measureText; drawTextLine reads it to apply right or centre
     * anchors.
     */
    static  int maxLineWidth = 0;
    /**
     * Height from the latest measureText: the font height plus spacing and font height for each
     * newline, e.g. 3 lines of height 10 with spacing 2 give 34.
     */
    static int measuredHeight = 0;
    private int lineSpacing = 0;
    /**
     * Extra pixels added after each glyph: 1 for custom fonts, 0 for sprite glyphs, 2 after
     * resetCharGap.
     */
    private int charGap = 0;
    private int spaceWidth = 0;
    /**
     * Toggled by "\_" and "\^" in drawTextLine and left toggled for later calls; bold draws each
     * glyph twice one pixel apart.
     */
    private boolean underlined = false;
    private boolean bold = false;
    /**
     * Shared table that wrapText fills and returns, so each call overwrites the previous result;
     * 400 entries hold the line count plus at most 199 (end index, width) pairs.
     */
    private static short[] lineBreaks;
    /**
     * Start of the character window that measureText and drawTextLine read; -1 means the string
     * start, and methods that set it put it back to -1.
     */
    private static int charStart = -1;
    /**
     * Exclusive end of the window; -1 means the string length.
     */
    private static int charEnd = -1;
    /**
     * When 0 or more, drawTextLine stops before this index even if charEnd lies later.
     */
    private static int charLimit = -1;

    /**
     * Two colours per palette for custom fonts, at indices 2p and 2p + 1.
     */
    private int[] fontColors;

    /**
     * Set to 1 while measureBounds runs; drawModule then records module rectangles into the bounds
     * fields instead of drawing.
     */
    private static int boundsMode = 0;
    /**
     * Scratch that decodePixels fills and returns, so its contents hold only until the next
     * decode; replaced by a larger array when a module needs more than 20480 pixels.
     */
    static int[] pixelBuffer = null;

    /**
     * Zero modules makes load skip the palette and pixel sections.
     */
    private int moduleCount;
    /**
     * Two position forms: signed byte offsets when export flag 2 is set, or 16-bit left and top
     * when flag 32 is set; left/top wins when both are set.
     */
    private byte[] moduleOffsetX;
    private byte[] moduleOffsetY;
    private short[] moduleLeft;
    private short[] moduleTop;
    /**
     * Module sizes, one or two bytes each in the file depending on export flag 0x10, read back
     * unsigned.
     */
    private short[] moduleWidth;
    private short[] moduleHeight;
    /**
     * Arc and triangle parameters packed end to end; shapeIndex holds (module, start) pairs that
     * point into it.
     */
    private short[] shapeParams;
    private short[] shapeIndex;
    /**
     * Per-frame entry count (0 to 255 once masked) and the index of the frame's first entry in the
     * entry arrays.
     */
    private byte[] frameModuleCounts;
    private short[] frameModuleStart;
    /**
     * Four values per frame: x, y, width, height; the byte form is used unless export flag 1024
     * selects the short form.
     */
    private byte[] frameBounds;
    private short[] frameBoundsWide;
    /**
     * Four values per anchor, read only when export flag 0x8000 is set.
     */
    private byte[] anchorData;
    private short[] anchorDataWide;
    /**
     * Running totals of a per-frame byte: entry f is the sum over frames before f, and the extra
     * last entry is the grand total.
     */
    private short[] moduleSpanOffsets;
    /**
     * Frame entries: moduleId holds the low 8 bits of a module or frame id, and moduleFlags holds
     * the transform in bits 0 to 3, the nested-frame mark in bit 4, and id bits 8 and 9 in bits 6
     * and 7.
     */
    private byte[] moduleId;
    private byte[] moduleFlags;
    /**
     * Signed offsets of each entry from the frame origin.
     */
    private short[] moduleDx;
    private short[] moduleDy;
    /**
     * Per-entry palette, present when export flag 0x4000 is set; drawFrame switches currentPalette
     * to it.
     */
    private byte[] modulePalette;
    /**
     * Indexed by frame; pointStart[frame] + index addresses the point arrays below.
     */
    private byte[] pointCounts;
    private short[] pointStart;
    /**
     * Per point: linked frame low bits, tag, offset, and flags whose low 4 bits are the transform
     * and whose bits 6 and 7 extend the frame number.
     */
    private byte[] pointFrame;
    private byte[] pointTag;
    private short[] pointX;
    private short[] pointY;
    private byte[] pointFlags;
    /**
     * All module pixel data joined without size prefixes; moduleDataOffsets gives each module's
     * start in it.
     */
    private byte[] moduleData;
    private int[] moduleDataOffsets;
    /**
     * Bit set read from the header that decides which sections exist and how wide their fields
     * are.
     */
    private int exportFlags;
    /**
     * Up to 16 palettes of paletteSize ARGB colours each.
     */
    private int[][] palettes;
    int paletteCount;
    private int paletteSize;
    /**
     * Palette used for decoding and cache lookups; drawFrame, text codes and selectPalette change
     * it.
     */
    private int currentPalette;
    /**
     * Set when any palette colour has alpha below 0xFF; hasSemiTransparency is set when such an
     * alpha is also nonzero.
     */
    private boolean hasTransparency;
    private boolean hasSemiTransparency;
    /**
     * Bit 0, set by useIntCache, selects int-array caches and RGB drawing instead of Images.
     */
    private int renderMode;
    /**
     * Pixel encoding code read after the palettes; decodePixels branches on it.
     */
    private short encoding;
    /**
     * For run-length encoding 25840: the low paletteShift bits of a byte are the colour index.
     */
    private int paletteMask;
    private int paletteShift;
    /**
     * Both indexed [palette][module]; which one cacheModules fills depends on renderMode bit 0 at
     * that time.
     */
    private int[][][] moduleCacheInts;
    private Image[][] moduleCacheImages;

    /**
     * Maps the 3-bit transform code to the MIDP Sprite transform passed to drawRegion, e.g. code 1
     * (horizontal flip) gives 2, the mirror constant, and code 2 (vertical flip) gives 1, mirror
     * with 180 degree rotation.
     */
    private static int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * These three give the code that results from applying a horizontal flip, vertical flip or
     * rotation on top of an existing code, e.g. flipHMap turns 0 into 1 and 1 back into 0, and
     * rotateMap turns 0 into 4.
     */
    private static int[] flipHMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipVMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] rotateMap = new int[]{4, 5, 6, 7, 3, 2, 1, 0};

    /**
     * 0 pixel image, 1 rectangle outline, 2 filled rectangle, 3 arc outline, 4 filled arc, 5 sized
     * but draws nothing, 6 triangle outline, 7 filled triangle.
     */
    private byte[] moduleType;
    /**
     * ARGB colour of shape modules.
     */
    private int[] moduleColor;

    /**
     * Extremes gathered by drawModule while boundsMode is 1.
     */
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    /**
     * Scratch rectangle that load passes to measureBounds.
     */
    private static int[] tempRect = new int[4];
    /**
     * When true, loading and caching call System.gc at several points; cacheFrameModules and
     * cacheAllFrames clear it during their walk and restore it.
     */
    private static boolean runGc = true;
    /**
     * Expected version in the first two header bytes, read low byte first.
     */
    private static final int BS_HEADER_VERSION = 1503;
    /**
     * Export flag bits checked by the section readers; further bits appear as literals, such as
     * 0x10 for 16-bit module sizes and 0x1000 for computed bounds.
     */
    private static final int BS_EXPORT_MODULES_POSITION = 2;
    private static final int BS_EXPORT_MODULE_LEFT_TOP = 32;
    private static final int BS_EXPORT_IMAGE_SIZE16 = 1024;
    private static final int BS_EXPORT_PALETTES = 16777216;
    private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static final byte[] PNG_CHUNK_IHDR = new byte[] { 73, 72, 68, 82 };
    private static final byte[] PNG_CHUNK_PLTE = new byte[] { 80, 76, 84, 69 };
    private static final byte[] PNG_CHUNK_TRNS = new byte[] { 116, 82, 78, 83 };
    private static final byte[] PNG_CHUNK_IDAT = new byte[] { 73, 68, 65, 84 };
    private static final byte[] PNG_CHUNK_IEND = new byte[] { 73, 69, 78, 68 };
    private static final byte[] PNG_IHDR_RGBA = new byte[] { 8, 6, 0, 0, 0 };
    private static final byte[] PNG_IHDR_PAL8 = new byte[] { 8, 3, 0, 0, 0 };
    private static final byte[] PNG_FOOTER = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    private static final byte[] PNG_IDAT_HEADER = new byte[] { 120, -100, 1 };

    // The header is always read from the start of the array; the offset argument is not used.
    final void load(byte[] b, int off) {
        // A null array leaves every field as it was.
        if ((b != null)) {
            if (runGc) {
                System.gc();
            }
            // Bytes are masked with 255 to undo Java's signed bytes and combined low byte first,
            // as for multi-byte fields throughout.
            short ver = (short) ((b[0] & 255) + ((b[1] & 255) << 8));
            if (ver != BS_HEADER_VERSION) {
                new StringBuffer().append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(BS_HEADER_VERSION)).append(")    this sprite version (0x").append(Integer.toHexString(ver)).append(")");
            }
            // Flags come from bytes 2 to 5, low byte first; they must be set before any section
            // reader, since each reader picks fields and widths from them.
            this.exportFlags = (((b[2] & 255) + ((b[3] & 255) << 8)) + ((b[4] & 255) << 16));
            this.exportFlags += ((b[5] & 255) << 24);
            // Sections follow in a fixed order and each reader returns the position just past its
            // own section, so reordering these calls would misread everything after.
            int pos = 6;
            pos = this.readModules(pos, b);
            pos = this.readModuleOffsets(pos, b);
            pos = this.readFrames(pos, b);
            pos = this.readPoints(pos, b);
            pos = this.readPointIndices(pos, b);
            // With no modules there is no palette or pixel section to read; frames and points read
            // above stay loaded.
            if (this.moduleCount <= 0) {
                if (runGc) {
                    System.gc();
                }
                return;
            }
            try {
                if ((this.exportFlags & BS_EXPORT_PALETTES) != 0) {
                    this.readPalettes(pos, b, 0xFFFFFF, 1);
                }
                // With export flag 0x1000, readFrames stores no bounds, so each frame is measured
                // here; this needs the module sizes and frame entries already read. Example:
                // modules spanning x -3 to 12 and y 0 to 8 give x -3, y 0, width 15, height 8.
                if (((this.exportFlags & 0x1000) != 0) && this.frameModuleCounts != null) {
                    int j = 0;
                    int frameCount = this.frameModuleCounts.length;
                    if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
                        this.frameBounds = new byte[frameCount << 2];
                        for (int frame = 0; (frame < frameCount); frame++) {
                            this.measureBounds(tempRect, frame);
                            this.frameBounds[j++] = ((byte) tempRect[0]);
                            this.frameBounds[j++] = ((byte) tempRect[1]);
                            this.frameBounds[j++] = ((byte) (tempRect[2] - tempRect[0]));
                            this.frameBounds[j++] = ((byte) (tempRect[3] - tempRect[1]));
                        }
                    } else {
                        this.frameBoundsWide = new short[frameCount << 2];
                        for (int frame = 0; (frame < frameCount); frame++) {
                            this.measureBounds(tempRect, frame);
                            this.frameBoundsWide[j++] = ((short) tempRect[0]);
                            this.frameBoundsWide[j++] = ((short) tempRect[1]);
                            this.frameBoundsWide[j++] = ((short) (tempRect[2] - tempRect[0]));
                            this.frameBoundsWide[j++] = ((short) (tempRect[3] - tempRect[1]));
                        }
                    }
                }
                if (runGc) {
                    System.gc();
                }
            } catch (Exception e) {
                new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(e);
                // An exception from palette, pixel or bounds reading is printed and swallowed, and
                // fields filled before it keep their values.
                e.printStackTrace();
            }
        }
    }

    private int readModules(int pos, byte[] b) {
        // The count is taken from bytes 6 and 7; the two increments move pos past them to 8.
        pos++;
        int countLow = b[6] & 255;
        pos++;
        this.moduleCount = ((short) (countLow + ((b[7] & 255) << 8)));
        if (this.moduleCount > 0) {
            // Position arrays exist for one form at most; with neither flag set, image modules
            // carry no position bytes.
            if ((this.exportFlags & BS_EXPORT_MODULE_LEFT_TOP) != 0) {
                this.moduleLeft = new short[this.moduleCount];
                this.moduleTop = new short[this.moduleCount];
            } else if ((this.exportFlags & BS_EXPORT_MODULES_POSITION) != 0) {
                this.moduleOffsetX = new byte[this.moduleCount];
                this.moduleOffsetY = new byte[this.moduleCount];
            }
            this.moduleWidth = new short[this.moduleCount];
            this.moduleHeight = new short[this.moduleCount];
            int shapeCount = 0;
            int shapeParamCount = 0;
            short[][] shapeParamsByModule = null;
            this.moduleType = new byte[this.moduleCount];
            this.moduleColor = new int[this.moduleCount];
            // these keep their value from the previous module when a type byte is not recognised
            int hasColor = 0;
            int hasPos = 0;
            int hasSize = 0;
            // Each module opens with a tag: 0 image with position and size; 255 and 254 (types 1,
            // 2) colour and size; 253 (type 5) size only; 252 and 251 (types 3, 4) colour, size
            // and two parameters; 250 and 249 (types 6, 7) colour and four parameters, no size.
            for (int mi = 0; (mi < this.moduleCount); mi++) {
                // The shape parameter flags reset for each module, unlike the three flags above.
                int hasArcParams = 0;
                int hasTriangleParams = 0;
                if ((b[pos] & 255) == 0) {
                    pos++;
                    this.moduleType[mi] = 0;
                    hasColor = 0;
                    hasPos = 1;
                    hasSize = 1;
                } else if ((b[pos] & 255) == 255) {
                    pos++;
                    this.moduleType[mi] = 1;
                    hasColor = 1;
                    hasPos = 0;
                    hasSize = 1;
                } else if ((b[pos] & 255) == 254) {
                    pos++;
                    this.moduleType[mi] = 2;
                    hasColor = 1;
                    hasPos = 0;
                    hasSize = 1;
                } else if ((b[pos] & 255) == 253) {
                    pos++;
                    this.moduleType[mi] = 5;
                    hasColor = 0;
                    hasPos = 0;
                    hasSize = 1;
                } else if ((b[pos] & 255) == 252) {
                    pos++;
                    this.moduleType[mi] = (byte) 3;
                    hasColor = 1;
                    hasPos = 0;
                    hasSize = 1;
                    hasArcParams = 1;
                } else if ((b[pos] & 255) == 251) {
                    pos++;
                    this.moduleType[mi] = (byte) 4;
                    hasColor = 1;
                    hasPos = 0;
                    hasSize = 1;
                    hasArcParams = 1;
                } else if ((b[pos] & 255) == 250) {
                    pos++;
                    this.moduleType[mi] = (byte) 6;
                    hasColor = 1;
                    hasPos = 0;
                    hasSize = 0;
                    hasTriangleParams = 1;
                } else if ((b[pos] & 255) == 249) {
                    pos++;
                    this.moduleType[mi] = (byte) 7;
                    hasColor = 1;
                    hasPos = 0;
                    hasSize = 0;
                    hasTriangleParams = 1;
                } else {
                    new StringBuffer().append("Invalid module type : ").append((b[pos] & 255)).append("   module #").append(mi);
                }
                if (hasColor != 0) {
                    // Colour is 32 bits, low byte first, kept as ARGB.
                    this.moduleColor[mi] = ((((((b[pos++] & 255) + ((b[pos++] & 255) << 8)) + ((b[pos++] & 255) << 16)) + ((b[pos++] & 255) << 24))));
                }
                if (hasPos != 0) {
                    if ((this.exportFlags & BS_EXPORT_MODULE_LEFT_TOP) != 0) {
                        this.moduleLeft[mi] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                        this.moduleTop[mi] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    } else if ((this.exportFlags & BS_EXPORT_MODULES_POSITION) != 0) {
                        this.moduleOffsetX[mi] = b[pos++];
                        this.moduleOffsetY[mi] = b[pos++];
                    }
                }
                if (hasSize != 0) {
                    // Export flag 0x10 widens each size from one byte to two.
                    if ((this.exportFlags & 0x10) == 0) {
                        this.moduleWidth[mi] = ((short) (b[pos++] & 255));
                        this.moduleHeight[mi] = ((short) (b[pos++] & 255));
                    } else {
                        this.moduleWidth[mi] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                        this.moduleHeight[mi] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    }
                }
                // Arc modules carry two 16-bit values, which drawModule uses as start angle and
                // arc angle in degrees.
                if (hasArcParams != 0) {
                    if (shapeParamsByModule == null) {
                        shapeParamsByModule = new short[this.moduleCount][];
                    }
                    short[] params = new short[2];
                    params[0] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    params[1] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    shapeParamsByModule[mi] = params;
                    shapeCount++;
                    shapeParamCount += 2;
                }
                // Triangle modules carry four 16-bit values, the offsets of the second and third
                // vertices from the module origin.
                if (hasTriangleParams != 0) {
                    if (shapeParamsByModule == null) {
                        shapeParamsByModule = new short[this.moduleCount][];
                    }
                    short[] params = new short[4];
                    params[0] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    params[1] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    params[2] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    params[3] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    shapeParamsByModule[mi] = params;
                    shapeCount++;
                    shapeParamCount += 4;
                }
            }
            // Second pass packs the per-module arrays into shapeParams and records (module, start)
            // pairs. Example: an arc at module 2 and a triangle at module 5 give shapeIndex {2, 0,
            // 5, 2} and six parameters.
            if (shapeCount > 0) {
                this.shapeParams = new short[shapeParamCount];
                this.shapeIndex = new short[(shapeCount << 1)];
                int pi = 0;
                short curParamPos = 0;
                for (short mi = (short) 0; (mi < this.moduleCount); mi++) {
                    int n;
                    // These counts must match the ones read above: two for types 3 and 4, four for
                    // types 6 and 7.
                    if (((this.moduleType[mi] == 3) || (this.moduleType[mi] == 4))) {
                        n = 2;
                    } else if (((this.moduleType[mi] == 6) || (this.moduleType[mi] == 7))) {
                        n = 4;
                    } else {
                        n = -1;
                    }
                    if (n > 0) {
                        this.shapeIndex[(pi << 1)] = mi;
                        this.shapeIndex[((pi << 1) + 1)] = curParamPos;
                        for (int pj = 0; (pj < n); pj++) {
                            this.shapeParams[(curParamPos)] = shapeParamsByModule[mi][pj];
                            curParamPos++;
                        }
                        // The per-module copy is dropped once packed.
                        shapeParamsByModule[mi] = null;
                        pi++;
                    }
                }
            }
        }
        return pos;
    }

    private int readModuleOffsets(int pos, byte[] b) {
        // Entry count, then for each entry: id byte, dx and dy as signed bytes or (with flag 1024)
        // 16-bit values, a palette byte when flag 0x4000 is set, then the flags byte.
        short entryCount = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
        if (entryCount > 0) {
            this.moduleId = new byte[entryCount];
            this.moduleDx = new short[entryCount];
            this.moduleDy = new short[entryCount];
            this.moduleFlags = new byte[entryCount];
            if ((this.exportFlags & 0x4000) != 0) {
                this.modulePalette = new byte[entryCount];
            }
            for (int t = 0; (t < entryCount); t++) {
                this.moduleId[t] = b[pos++];
                if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
                    // Casting a byte keeps its sign, so offsets in this form span -128 to 127.
                    this.moduleDx[t] = ((short) b[pos++]);
                    this.moduleDy[t] = ((short) b[pos++]);
                } else {
                    this.moduleDx[t] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    this.moduleDy[t] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                }
                if ((this.exportFlags & 0x4000) != 0) {
                    this.modulePalette[t] = b[pos++];
                }
                this.moduleFlags[t] = b[pos++];
            }
        }
        return pos;
    }

    private int readFrames(int pos, byte[] b) {
        // Anchor section, present only with flag 0x8000: a count, then four values per anchor,
        // copied as bytes or read as 16-bit values with flag 1024.
        if ((this.exportFlags & 0x8000) != 0) {
            short anchorCount = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
            if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
                this.anchorData = new byte[(anchorCount << 2)];
                System.arraycopy(b, pos, this.anchorData, 0, (anchorCount << 2));
                pos += (anchorCount << 2);
            } else {
                this.anchorDataWide = new short[(anchorCount << 2)];
                for (int m = 0, anchorValues = (anchorCount << 2); (m < anchorValues); m++) {
                    this.anchorDataWide[m] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                }
            }
        }
        // Per frame: entry count byte, one skipped byte, 16-bit start index, then with flag 0x8000
        // one byte added to the running total. Example: bytes 3 and 2 for two frames give
        // moduleSpanOffsets {0, 3, 5}.
        short frameCount = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
        if (frameCount > 0) {
            this.frameModuleCounts = new byte[frameCount];
            this.frameModuleStart = new short[frameCount];
            if ((this.exportFlags & 0x8000) != 0) {
                this.moduleSpanOffsets = new short[(frameCount + 1)];
            }
            short frameModuleOffset = 0;
            for (int frameIndex = 0; (frameIndex < frameCount); frameIndex++) {
                this.frameModuleCounts[frameIndex] = b[pos++];
                pos++;
                this.frameModuleStart[frameIndex] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                if ((this.exportFlags & 0x8000) != 0) {
                    if ((this.exportFlags & 0x8000) != 0) {
                        this.moduleSpanOffsets[frameIndex] = frameModuleOffset;
                        frameModuleOffset += b[pos++];
                    }
                }
            }
            if ((this.exportFlags & 0x8000) != 0) {
                this.moduleSpanOffsets[(this.moduleSpanOffsets.length - 1)] = frameModuleOffset;
            }
            // Bounds are read from the file only when flag 0x1000 is clear; otherwise load
            // computes them after all sections.
            if ((this.exportFlags & 0x1000) == 0) {
                int boundsValues = (frameCount << 2);
                if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
                    this.frameBounds = new byte[boundsValues];
                    for (int m = 0; (m < boundsValues); m++) {
                        this.frameBounds[m] = b[pos++];
                    }
                } else {
                    this.frameBoundsWide = new short[boundsValues];
                    for (int m = 0; (m < boundsValues); m++) {
                        this.frameBoundsWide[m] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    }
                }
            }
        }
        return pos;
    }

    private int readPoints(int pos, byte[] b) {
        // Per point: linked frame byte, tag byte, x and y as signed bytes or (with flag 262144)
        // 16-bit values, then a flags byte.
        short c = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
        if (c > 0) {
            this.pointFrame = new byte[c];
            this.pointTag = new byte[c];
            this.pointX = new short[c];
            this.pointY = new short[c];
            this.pointFlags = new byte[c];
            for (int t = 0; (t < c); t++) {
                this.pointFrame[t] = b[pos++];
                this.pointTag[t] = b[pos++];
                if ((this.exportFlags & 262144) == 0) {
                    this.pointX[t] = ((short) b[pos++]);
                    this.pointY[t] = ((short) b[pos++]);
                } else {
                    this.pointX[t] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                    this.pointY[t] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                }
                this.pointFlags[t] = b[pos++];
            }
        }
        return pos;
    }

    private int readPointIndices(int pos, byte[] b) {
        // Per frame: point count byte, one skipped byte, then a 16-bit start index into the point
        // arrays.
        short frameCount = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
        if (frameCount > 0) {
            this.pointCounts = new byte[frameCount];
            this.pointStart = new short[frameCount];
            for (int t = 0; (t < frameCount); t++) {
                this.pointCounts[t] = b[pos++];
                pos++;
                this.pointStart[t] = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
            }
        }
        return pos;
    }

    final void releaseTempData() {
        // After this, decodePixels returns null, so only modules already cached can still be drawn
        // as pixels; shape modules are unaffected.
        this.moduleData = null;
        this.palettes = null;
        this.moduleDataOffsets = null;
        if (runGc) {
            System.gc();
        }
    }

    final int getPointTag(int frame, int index) {
        // Tags come back unsigned, 0 to 255.
        return (this.pointTag[(this.pointStart[frame] + index)] & 255);
    }

    final int getPointCount(int frame) {
        return (this.pointCounts[frame] & 255);
    }

    private int getModuleWidth(int module) {
        // Sizes are stored as shorts and read unsigned, 0 to 65535.
        return (this.moduleWidth[module] & 65535);
    }

    private int getModuleHeight(int module) {
        return (this.moduleHeight[module] & 65535);
    }

    final int getPointX(int frame, int index) {
        int point = (this.pointStart[frame] + index);
        return this.pointX[point];
    }

    final int getPointY(int frame, int index) {
        int point = (this.pointStart[frame] + index);
        return this.pointY[point];
    }

    final int getFrameWidth(int frame) {
        if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
            // Width and height are read unsigned and x and y signed, from whichever form load
            // filled.
            return (this.frameBounds[((frame << 2) + 2)] & 255);
        }
        return (this.frameBoundsWide[((frame << 2) + 2)] & 65535);
    }

    final int getFrameHeight(int frame) {
        if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
            return (this.frameBounds[((frame << 2) + 3)] & 255);
        }
        return (this.frameBoundsWide[((frame << 2) + 3)] & 65535);
    }

    final int getFrameX(int frame) {
        if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
            return this.frameBounds[(frame << 2)];
        }
        return this.frameBoundsWide[(frame << 2)];
    }

    final int getFrameY(int frame) {
        if ((this.exportFlags & BS_EXPORT_IMAGE_SIZE16) == 0) {
            return this.frameBounds[((frame << 2) + 1)];
        }
        return this.frameBoundsWide[((frame << 2) + 1)];
    }

    // x offset of the first module of a frame; sprite fonts use it as the glyph advance
    private int getFirstModuleDx(int frame) {
        short start = this.frameModuleStart[frame];
        return this.moduleDx[start];
    }

    // always reads from the modules of frame 0
    private int getModuleDy(int frame, int index) {
        int offset = (this.frameModuleStart[0] + index);
        return this.moduleDy[offset];
    }

    final int getPointFrame(int frame, int index) {
        int pointSlot = (this.pointStart[frame] + index);
        // Frame number: pointFrame as the low 8 bits plus flag bits 6 and 7 as bits 8 and 9, e.g.
        // pointFrame 5 with flags 0x40 gives 261.
        return ((this.pointFrame[pointSlot] & 255) | ((this.pointFlags[pointSlot] & 192) << 2));
    }

    final void measureBounds(int[] rect, int f) {
        // Starts at the extreme int values so the first module sets all four; a frame with no
        // modules leaves them unchanged.
        boundsMinX = 2147483647;
        boundsMinY = 2147483647;
        boundsMaxX = -2147483648;
        boundsMaxY = -2147483648;
        boundsMode = 1;
        // With a null Graphics and boundsMode 1, drawModule only widens the bounds by each
        // module's rectangle, and nested frames are measured through drawFrame's recursion.
        this.drawFrame(null, f, 0, 0, 0, 0, 0);
        // Reset before returning so later drawFrame calls draw again.
        boundsMode = 0;
        rect[0] = boundsMinX;
        rect[1] = boundsMinY;
        rect[2] = boundsMaxX;
        rect[3] = boundsMaxY;
    }

    final int getFrameCount() {
        // The count comes from the entry-count array, so it is 0 before load or when the file has
        // no frames.
        if ((this.frameModuleCounts == null)) {
            return 0;
        }
        return this.frameModuleCounts.length;
    }

    public static int[] getPixelBuffer() {
        if ((pixelBuffer == null)) {
            // Created on first use with room for 20480 pixels, e.g. a 160 x 128 module.
            pixelBuffer = new int[20480];
        }
        return pixelBuffer;
    }

    final void useIntCache() {
        // Must be set before cacheModules, which picks the cache type from this bit.
        this.renderMode |= 1;
    }

    final void drawPoint(Graphics g, int frame, int point, int x, int y, int transform, int blendAlpha, int blendColor) {
        int ptIdx = (this.pointStart[frame] + point);
        // Same linked-frame rule as getPointFrame; the point's own flags (low 4 bits) are the
        // transform, and its offset is added to x and y.
        int linkedFrame = ((this.pointFrame[ptIdx] & 255) | ((this.pointFlags[ptIdx] & 192) << 2));
        drawFrame(g, linkedFrame, x + this.pointX[ptIdx], y + this.pointY[ptIdx], this.pointFlags[ptIdx] & 15, 0, 0);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int transform, int blendAlpha, int blendColor) {
        // A frame with no entries returns at once.
        int moduleCount = (this.frameModuleCounts[frame] & 255);
        if (moduleCount <= 0) {
            return;
        }
        for (int m = 0; m < moduleCount; m++) {
            int frameModuleOffset = this.frameModuleStart[frame] + m;
            int flags = (this.moduleFlags[frameModuleOffset] & 255);
            // Module or nested-frame id: the id byte plus flag bits 6 and 7 as bits 8 and 9.
            int module = ((this.moduleId[frameModuleOffset] & 255) | ((flags & 192) << 2));
            if ((this.exportFlags & 0x4000) != 0) {
                // The entry's palette stays current after the frame is drawn.
                this.currentPalette = (this.modulePalette[frameModuleOffset] & 255);
            }
            int w = 0;
            int h = 0;
            // Nested-frame entries keep w and h at 0, so flips only negate their offset.
            if ((flags & 0x10) == 0) {
                w = this.getModuleWidth(module);
                h = this.getModuleHeight(module);
            }
            int sx = this.moduleDx[frameModuleOffset];
            int sy = this.moduleDy[frameModuleOffset];
            // Bit 2 of the flags rotates the module, so width and height swap before the offset is
            // mirrored.
            if ((flags & 4) != 0) {
                int swap = w;
                w = h;
                h = swap;
            }
            // Horizontal flip mirrors the entry about x = 0: with dx 4 and width 10 the module
            // spanned 4..14 and now spans -14..-4.
            if ((transform & 1) != 0) {
                flags = (flipHMap[(flags & 7)] | (flags & ~7));
                sx = -sx - w;
            }
            // The same mirror about y = 0, using the height.
            if ((transform & 2) != 0) {
                flags = (flipVMap[(flags & 7)] | (flags & ~7));
                sy = -sy - h;
            }
            // Rotation maps (sx, sy) to (-sy - h, sx), e.g. dx 4, dy 2 and h 6 give (-8, 4); the
            // steps run in the order horizontal flip, vertical flip, rotation.
            if ((transform & 4) != 0) {
                flags = (rotateMap[(flags & 7)] | (flags & ~7));
                int temp = sx;
                sx = -sy - h;
                sy = temp;
            }
            sx = (x + sx);
            sy = (y + sy);
            // Nested frames recurse with the entry's combined flags as their transform, so
            // transforms build up down the frame tree.
            if ((flags & 0x10) != 0) {
                this.drawFrame(g, module, sx, sy, flags & 0xf, blendAlpha, blendColor);
            } else {
                this.drawModule(g, module, sx, sy, flags & 0xf);
            }
        }
    }

    private int readPalettes(int pos, byte[] b, int colorMask, int paletteFlag) {
        if ((this.exportFlags & BS_EXPORT_PALETTES) != 0) {
            // No bytes left means there is no palette section.
            if (pos >= b.length) {
                return pos;
            }
            // Header: 16-bit format code, palette count, and palette size, where 0 means 256.
            short paletteFormat = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
            this.paletteCount = (b[pos++] & 255);
            this.paletteSize = (b[pos++] & 255);
            if (this.paletteSize == 0) {
                this.paletteSize = 256;
            }
            if ((this.palettes == null)) {
                this.palettes = new int[16][];
            }
            for (int paletteIndex = 0; paletteIndex < this.paletteCount; paletteIndex++) {
                this.palettes[paletteIndex] = new int[this.paletteSize];
                // Format -30584: four bytes per colour, ARGB low byte first.
                if (paletteFormat == -30584) {
                    for (int colorIndex = 0; colorIndex < this.paletteSize; colorIndex++) {
                        int argb = ((b[pos++] & 255) + ((b[pos++] & 255) << 8));
                        argb += ((b[pos++] & 255) << 16);
                        argb += ((b[pos++] & 255) << 24);
                        if ((argb & 0xFF000000) != 0xFF000000) {
                            this.hasTransparency = true;
                            if ((argb & 0xFF000000) != 0) {
                                this.hasSemiTransparency = true;
                            }
                        }
                        this.palettes[paletteIndex][colorIndex] = argb;
                    }
                } else if (paletteFormat == 17476) {
                    for (int colorIndex = 0; colorIndex < this.paletteSize; colorIndex++) {
                        short color16 = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                        if ((color16 & 61440) != 61440) {
                            this.hasTransparency = true;
                            if ((color16 & 61440) != 0) {
                                this.hasSemiTransparency = true;
                            }
                        }
                        this.palettes[paletteIndex][colorIndex] = ((((((((((color16 & 61440) << 16) | ((color16 & 61440) << 12)) | ((color16 & 3840) << 12)) | ((color16 & 3840) << 8)) | ((color16 & 240) << 8)) | ((color16 & 240) << 4)) | ((color16 & 15) << 4)) | (color16 & 15)));
                    }
                } else if (paletteFormat == 21781) {
                    for (int colorIndex = 0; colorIndex < this.paletteSize; colorIndex++) {
                        short color16 = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                        int argb = 0xFF000000;
                        if ((color16 & 32768) != 32768) {
                            argb = 0;
                            this.hasTransparency = true;
                        }
                        argb |= ((color16 & 31744) << 9);
                        argb |= ((color16 & 992) << 6);
                        argb |= ((color16 & 31) << 3);
                        // Only an entry with alpha 0 can match; its colour bits 0x00F800F8 become
                        // 0x00FF00FF.
                        if (argb == 16253176) {
                            argb = 16711935;
                        }
                        this.palettes[paletteIndex][colorIndex] = argb;
                    }
                } else if (paletteFormat == 25861) {
                    for (int colorIndex = 0; colorIndex < this.paletteSize; colorIndex++) {
                        short color16 = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
                        int argb = 0xFF000000;
                        if ((color16 & 65535) == 63519) {
                            argb = 0;
                            this.hasTransparency = true;
                        }
                        argb |= ((color16 & 63488) << 8);
                        argb |= ((color16 & 2016) << 5);
                        argb |= ((color16 & 31) << 3);
                        if (argb == 16253176) {
                            argb = 16711935;
                        }
                        this.palettes[paletteIndex][colorIndex] = argb;
                    }
                } else {
                    new StringBuffer().append("Sprite Pixel Format Error: Unsupported format! Format ID: 0x").append(Integer.toHexString(paletteFormat));
                }
            }
            // Encoding -23978 stores a separate alpha per pixel, so both transparency flags are
            // set.
            this.encoding = ((short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8)));
            if (this.encoding == -23978) {
                this.hasTransparency = true;
                this.hasSemiTransparency = true;
            }
            // For encodings 25840 and -22976 the shift is the bit count of paletteSize - 1: 16
            // colours give shift 4 and mask 15, 256 give shift 8 and mask 255.
            if ((this.encoding == 25840) || (this.encoding == -22976)) {
                // mask and shift that split a byte into palette index and run length
                int entryMask = (this.paletteSize - 1);
                this.paletteMask = 1;
                this.paletteShift = 0;
                while (entryMask != 0) {
                    entryMask >>= 1;
                    this.paletteMask <<= 1;
                    this.paletteShift += 1;
                }
                this.paletteMask -= 1;
            }
            // Module data is read in two passes: the first reads each size prefix (32-bit with
            // flag 0x80, else 16-bit) to record offsets and the total, the second copies the data
            // into one array without prefixes. Sizes 10 and 4 give offsets 0 and 10 and a 14-byte
            // array.
            if (this.moduleCount > 0) {
                this.moduleDataOffsets = new int[this.moduleCount];
                int totalSize = 0;
                int dataStart = pos;
                for (int module = 0; module < this.moduleCount; module++) {
                    int size;
                    if (((this.exportFlags & 0x80) != 0)) {
                        size = (((b[pos++] & 255) + ((b[pos++] & 255) << 8)) + ((b[pos++] & 255) << 16));
                        size += ((b[pos++] & 255) << 24);
                    } else {
                        size = (short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8));
                        if (size < 0) {
                            new StringBuffer().append("LoadingModules: module ").append(module).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                        }
                    }
                    this.moduleDataOffsets[module] = totalSize;
                    totalSize += size;
                    pos += size;
                }
                // Rewinds so the second pass reads the same prefixes.
                pos = dataStart;
                this.moduleData = new byte[totalSize];
                for (int module = 0; (module < this.moduleCount); module++) {
                    int size;
                    if ((this.exportFlags & 0x80) != 0) {
                        size = (((b[pos++] & 255) + ((b[pos++] & 255) << 8)) + ((b[pos++] & 255) << 16));
                        size += ((b[pos++] & 255) << 24);
                    } else {
                        size = (short) ((b[pos++] & 255) + ((b[pos++] & 255) << 8));
                        if (size < 0) {
                            new StringBuffer().append("LoadingModules: module ").append(module).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                        }
                    }
                    System.arraycopy(b, pos, this.moduleData, this.moduleDataOffsets[module], size);
                    pos += size;
                }
            }
        }
        return pos;
    }

    final void cacheModules(int palette, int startModule, int endModule, int mode) {
        // The cache type follows renderMode bit 0 at this call; each palette's array is created on
        // first use and kept.
        if ((this.renderMode & 1) != 0) {
            if ((this.moduleCacheInts == null)) {
                this.moduleCacheInts = new int[this.paletteCount][][];
            }
            if ((this.moduleCacheInts[palette] == null)) {
                this.moduleCacheInts[palette] = new int[this.moduleCount][];
            }
        } else {
            if ((this.moduleCacheImages == null)) {
                this.moduleCacheImages = new Image[this.paletteCount][];
            }
            if ((this.moduleCacheImages[palette] == null)) {
                this.moduleCacheImages[palette] = new Image[this.moduleCount];
            }
        }
        if (this.moduleCount == 0) {
            return;
        }
        // -1 as the end means through the last module; both ends are inclusive.
        if (endModule == -1) {
            endModule = (this.moduleCount - 1);
        }
        // Pixel modules are cached only when export flag bit 3 or the palette bit 0x1000000 is
        // set.
        if ((this.exportFlags & 0x1000008) != 0) {
            // decodePixels reads currentPalette, so it is switched to the requested palette here
            // and restored afterwards.
            int keepPalette = this.currentPalette;
            this.currentPalette = palette;
            if (runGc) {
                System.gc();
            }
            int[] pixels;
            for (; startModule <= endModule; startModule++) {
                // Only image modules (type 0) with a positive size that decode are cached; others
                // are skipped.
                if (this.moduleType[startModule] != 0) {
                    continue;
                }
                int w = this.getModuleWidth(startModule);
                int h = this.getModuleHeight(startModule);
                if ((w <= 0 || h <= 0)) {
                    continue;
                }
                pixels = this.decodePixels(startModule);
                if ((pixels == null)) {
                    continue;
                }
                if ((this.renderMode & 1) == 0) {
                    // The Image is created with transparency only if some pixel has alpha below
                    // 0xFF.
                    boolean transparent = false;
                    for (int j = 0, pixelCount = w * h; j < pixelCount; j++) {
                        if ((pixels[j] & 0xFF000000) != 0xFF000000) {
                            transparent = true;
                            break;
                        }
                    }
                    this.moduleCacheImages[palette][startModule] = GraphicsUtil.createRgbImage(pixels, w, h, transparent);
                } else {
                    // The pixels are copied out because the shared buffer is overwritten by the
                    // next decode; an existing array of the right length is reused.
                    if (this.moduleCacheInts[palette][startModule] == null || this.moduleCacheInts[palette][startModule].length != (w * h)) {
                        this.moduleCacheInts[palette][startModule] = new int[(w * h)];
                    }
                    System.arraycopy(pixels, 0, this.moduleCacheInts[palette][startModule], 0, (w * h));
                }
            }
            if (runGc) {
                System.gc();
            }
            this.currentPalette = keepPalette;
        }
        if (runGc) {
            System.gc();
        }
    }

    final void cacheFrameModules(int palette, int frame, int currentLapseTime) {
        // GC is switched off for the whole walk, including nested calls and cacheModules, then
        // restored with one collection at the end.
        boolean gcWasOn = runGc;
        if (runGc) {
            System.gc();
            runGc = false;
        }
        int count = (this.frameModuleCounts[frame] & 255);
        for (int m = 0; (m < count); m++) {
            int frameModuleOffset = (this.frameModuleStart[frame] + m);
            int flags = (this.moduleFlags[frameModuleOffset] & 255);
            int module = ((this.moduleId[frameModuleOffset] & 255) | ((flags & 192) << 2));
            // Nested-frame entries are cached recursively with the same palette argument.
            if (((this.moduleFlags[(this.frameModuleStart[frame] + m)] & 255) & 0x10) != 0) {
                this.cacheFrameModules(palette, module, currentLapseTime);
            } else {
                int p = palette;
                // With per-entry palettes, each entry's own palette replaces the argument.
                if ((this.exportFlags & 0x4000) != 0) {
                    if ((this.exportFlags & 0x4000) != 0) {
                        p = this.modulePalette[(this.frameModuleStart[frame] + m)];
                    } else {
                        p = this.currentPalette;
                    }
                }
                // Only the Image cache is checked; a module with no Image yet is cached alone.
                Image cached = ((((((this.moduleCacheImages != null && p >= 0) && p < this.moduleCacheImages.length) && this.moduleCacheImages[p] != null) && (module >= 0)) && (module < this.moduleCacheImages[p].length)) ? this.moduleCacheImages[p][module] : null);
                if ((cached == null)) {
                    this.cacheModules(p, module, module, -1);
                }
            }
        }
        runGc = gcWasOn;
        if (gcWasOn) {
            System.gc();
        }
    }

    final void cacheAllFrames(int currentPalette, int startFrame, int endFrame) {
        boolean gcWasOn = runGc;
        if (runGc) {
            System.gc();
            runGc = false;
        }
        // Walks the points of frame 0 and caches the frame each one links to, with palette 0.
        int pointCount = this.getPointCount(0);
        for (int f = 0; (f < pointCount); f++) {
            this.cacheFrameModules(0, this.getPointFrame(0, f), -1);
        }
        runGc = gcWasOn;
        if (gcWasOn) {
            System.gc();
        }
    }

    private int getShapeIndex(int moduleIndex) {
        if ((this.shapeIndex != null)) {
            // Linear scan of the (module, start) pairs; -1 when the module has no parameters.
            for (int i = 0; (i < this.shapeIndex.length); i += 2) {
                if ((this.shapeIndex[i] == moduleIndex)) {
                    return this.shapeIndex[(i + 1)];
                }
            }
        }
        return -1;
    }

    final void drawModule(Graphics g, int module, int x, int y, int transform) {
        int sizeX = this.getModuleWidth(module);
        int sizeY = this.getModuleHeight(module);
        // newSizeX and newSizeY keep the unrotated size, which pixel data and the RGB draw calls
        // use; sizeX and sizeY are the screen size after a rotation swap.
        int newSizeX = sizeX;
        int newSizeY = sizeY;
        if ((transform & 4) != 0) {
            sizeX = sizeY;
            sizeY = newSizeX;
        }
        // Pixel modules, and any module when there is no Graphics, take this branch; shapes need a
        // Graphics.
        if ((this.moduleType[module] == 0 || g == null)) {
            if ((boundsMode == 1)) {
                if ((x < boundsMinX)) {
                    boundsMinX = x;
                }
                if ((y < boundsMinY)) {
                    boundsMinY = y;
                }
                if (((x + sizeX) > boundsMaxX)) {
                    boundsMaxX = (x + sizeX);
                }
                if (((y + sizeY) > boundsMaxY)) {
                    boundsMaxY = (y + sizeY);
                }
            } else if ((sizeX > 0 && sizeY > 0)) {
                Image img = null;
                int[] rgbImg = null;
                int[] out;
                if (g != null) {
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();
                    // Skips modules wholly outside the clip, e.g. a clip spanning x 0..100 and a
                    // module starting at x 100.
                    if ((((((x + sizeX) < cx) || ((y + sizeY) < cy)) || (x >= (cx + cw))) || (y >= (cy + ch)))) {
                        return;
                    }
                }
                // Without export bit 3 or the palette bit, pixel modules are not drawn.
                if ((this.exportFlags & 0x1000008) != 0) {
                    // Cache entries are looked up for currentPalette, so a palette chosen by
                    // drawFrame for the entry applies.
                    if (this.moduleCacheImages != null && this.moduleCacheImages[this.currentPalette] != null) {
                        img = this.moduleCacheImages[this.currentPalette][module];
                    }
                    if (this.moduleCacheInts != null && this.moduleCacheInts[this.currentPalette] != null) {
                        rgbImg = this.moduleCacheInts[this.currentPalette][module];
                    }
                    boolean useTransparent = this.hasTransparency;
                    // Int mode: draws from the int cache or a fresh decode through drawRgbTile,
                    // which receives the transform.
                    if ((this.renderMode & 1) != 0) {
                        if ((rgbImg == null)) {
                            rgbImg = this.decodePixels(module);
                        }
                        // When colour effects are on, pixels are processed first and drawn
                        // untransformed at the size the effect reports; a module that cannot be
                        // decoded is not drawn.
                        if (rgbImg != null && GraphicsUtil.FLAG_ENABLED && ((GraphicsUtil.drawFlags & 0xde0) != 0)) {
                            out = GraphicsUtil.applyEffects(g, rgbImg, x, y, newSizeX, newSizeY, transform, useTransparent, this.hasSemiTransparency);
                            if ((out == null)) {
                                return;
                            }
                            rgbImg = out;
                            useTransparent = GraphicsUtil.forceAlpha;
                            newSizeX = GraphicsUtil.scaledWidth;
                            newSizeY = GraphicsUtil.scaledHeight;
                            transform = 0;
                        }
                        if (rgbImg != null) {
                            GraphicsUtil.drawRgbTile(g, rgbImg, 0, newSizeX, x, y, newSizeX, newSizeY, useTransparent, useTransparent, transform);
                        }
                    } else {
                        // Image mode with no cached Image decodes on every draw and draws the RGB
                        // data.
                        if ((img == null)) {
                            if ((rgbImg == null)) {
                                rgbImg = this.decodePixels(module);
                            }
                            if ((rgbImg == null)) {
                                return;
                            }
                            if (GraphicsUtil.FLAG_ENABLED && ((GraphicsUtil.drawFlags & 0xde0) != 0)) {
                                out = GraphicsUtil.applyEffects(g, rgbImg, x, y, newSizeX, newSizeY, transform, useTransparent, this.hasSemiTransparency);
                                if ((out == null)) {
                                    return;
                                }
                                rgbImg = out;
                                useTransparent = GraphicsUtil.forceAlpha;
                                newSizeX = GraphicsUtil.scaledWidth;
                                newSizeY = GraphicsUtil.scaledHeight;
                                transform = 0;
                            }
                            GraphicsUtil.drawRgbTile(g, rgbImg, 0, newSizeX, x, y, newSizeX, newSizeY, useTransparent, useTransparent, transform);
                        } else if ((GraphicsUtil.FLAG_ENABLED && ((GraphicsUtil.drawFlags & 0xde0) != 0))) {
                            out = GraphicsUtil.drawImageRegion(g, img, x, y, newSizeX, newSizeY, transform, useTransparent, this.hasSemiTransparency);
                            if ((out == null)) {
                                return;
                            }
                            rgbImg = out;
                            useTransparent = GraphicsUtil.forceAlpha;
                            newSizeX = GraphicsUtil.scaledWidth;
                            newSizeY = GraphicsUtil.scaledHeight;
                            GraphicsUtil.drawRgbTile(g, rgbImg, 0, newSizeX, x, y, newSizeX, newSizeY, useTransparent, true, 0);
                        } else {
                            // Otherwise the cached Image is drawn directly, through drawRegion
                            // when the mapped transform is not 0.
                            int imgWidth = img.getWidth();
                            int imgHeight = img.getHeight();
                            if (img != null) {
                                if ((transformMap[(transform & 7)] == 0)) {
                                    g.drawImage(img, x, y, 0);
                                } else {
                                    g.drawRegion(img, 0, 0, imgWidth, imgHeight, transformMap[(transform & 7)], x, y, 0);
                                }
                            }
                        }
                    }
                }
            }
        } else if (g != null) {
            if (GraphicsUtil.getFlag(7)) {
                g.setColor(GraphicsUtil.duplicateGreen(this.moduleColor[module]));
            } else {
                g.setColor(this.moduleColor[module]);
            }
            switch(this.moduleType[module]) {
                default:
                    break;
                case 2:
                    // A colour with partial alpha (neither 0 nor 0xFF) is filled through
                    // fillClippedRect with that alpha; otherwise effect flag 10 supplies the alpha
                    // from effectParams[10][1].
                    if (((this.moduleColor[module] & 0xFF000000) != 0xFF000000 && (this.moduleColor[module] & 0xFF000000) != 0)) {
                        if (GraphicsUtil.getFlag(7)) {
                            GraphicsUtil.setFillValue(GraphicsUtil.duplicateGreen(this.moduleColor[module]));
                            GraphicsUtil.fillClippedRect(g, x, y, sizeX, sizeY);
                        } else {
                            GraphicsUtil.setFillValue(this.moduleColor[module]);
                            GraphicsUtil.fillClippedRect(g, x, y, sizeX, sizeY);
                        }
                    } else if (GraphicsUtil.getFlag(10)) {
                        int alpha = GraphicsUtil.effectParams[10][1];
                        GraphicsUtil.setFillValue(alpha << 24 | (this.moduleColor[module] & 0xFFFFFF));
                        GraphicsUtil.fillClippedRect(g, x, y, sizeX, sizeY);
                    } else {
                        GraphicsUtil.fillRect(g, x, y, sizeX, sizeY);
                    }
                    break;
                case 1:
                    // The outline gets sizes one smaller than the module, e.g. 9 x 9 for a 10 x 10
                    // module.
                    sizeX--;
                    sizeY--;
                    if (GraphicsUtil.getFlag(10)) {
                        int alpha = GraphicsUtil.effectParams[10][1];
                        GraphicsUtil.drawBorder(g, x, y, sizeX, sizeY, alpha << 24 | (this.moduleColor[module] & 0xFFFFFF));
                    } else {
                        GraphicsUtil.drawRect(x, y, sizeX, sizeY);
                    }
                    break;
                case 6:
                case 7:
                    int sp;
                    // Triangle vertices are the module origin and the two stored offsets from it,
                    // with no flip or rotation; type 6 draws three lines and type 7 fills.
                    sp = this.getShapeIndex(module);
                    if ((sp != -1)) {
                        short px0 = this.shapeParams[sp];
                        short py0 = this.shapeParams[(sp + 1)];
                        short px1 = this.shapeParams[(sp + 2)];
                        short py1 = this.shapeParams[(sp + 3)];
                        if ((this.moduleType[module] == 6)) {
                            g.drawLine(x, y, (x + px0), (y + py0));
                            g.drawLine((x + px0), (y + py0), (x + px1), (y + py1));
                            g.drawLine(x, y, (x + px1), (y + py1));
                        } else {
                            g.fillTriangle(x, y, (x + px0), (y + py0), (x + px1), (y + py1));
                        }
                    }
                    break;
                case 3:
                    if ((sp = this.getShapeIndex(module)) != -1) {
                        int startAngle = this.shapeParams[sp];
                        int arcAngle = this.shapeParams[(sp + 1)];
                        // Angles follow the transform: horizontal flip maps start s to 90 - s,
                        // vertical flip negates both angles, rotation subtracts 90, e.g. start 30
                        // with horizontal flip becomes 60.
                        if ((transform & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((transform & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((transform & 4) != 0) {
                            startAngle -= 90;
                        }
                        if ((this.moduleType[module] == 3)) {
                            g.drawArc(x, y, sizeX, sizeY, startAngle, arcAngle);
                        } else {
                            g.fillArc(x, y, sizeX, sizeY, startAngle, arcAngle);
                        }
                    }
                    break;
                case 4:
                    // Same angle handling as type 3; the type check below sends type 4 to fillArc.
                    if ((sp = this.getShapeIndex(module)) != -1) {
                        int startAngle = this.shapeParams[sp];
                        int arcAngle = this.shapeParams[(sp + 1)];
                        if ((transform & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((transform & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((transform & 4) != 0) {
                            startAngle -= 90;
                        }
                        if ((this.moduleType[module] == 3)) {
                            g.drawArc(x, y, sizeX, sizeY, startAngle, arcAngle);
                        } else {
                            g.fillArc(x, y, sizeX, sizeY, startAngle, arcAngle);
                        }
                    }
                    break;
            }
        }
    }

    private int[] decodePixels(int module) {
        // Returns null after releaseTempData or before palettes were loaded.
        if ((this.moduleDataOffsets == null)) {
            return null;
        }
        if ((this.moduleData == null)) {
            return null;
        }
        int imageWidth = this.getModuleWidth(module);
        int imageHeight = this.getModuleHeight(module);
        byte[] data = this.moduleData;
        int dataPos = this.moduleDataOffsets[module];
        int pixelPos = 0;
        int pixelCount = (imageWidth * imageHeight);
        if ((pixelBuffer == null)) {
            pixelBuffer = new int[20480];
        }
        // The shared pixel buffer holds 20480 pixels; a module larger than that, for example 160 x
        // 160 = 25600, gets a larger one, with room for the up to 7 entries the packed encodings
        // write past the count.
        if (pixelCount > pixelBuffer.length) {
            new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(imageWidth).append(" x ").append(imageHeight).append(" = ").append(pixelCount).append(" > ").append(pixelBuffer.length).append(") !!!");
            pixelBuffer = new int[pixelCount + 7];
        }
        boolean decoded;
        // Colours come from currentPalette, so callers set it before decoding.
        int[] pixelColors = (this.palettes == null ? null : this.palettes[this.currentPalette]);
        if ((pixelColors == null)) {
            decoded = false;
        } else {
            // Encoding 25840: one byte per run, e.g. with 16 colours byte 0x23 gives colour 3 for
            // 3 pixels.
            if ((this.encoding == 25840)) {
                while (pixelPos < pixelCount) {
                    int code = (data[(dataPos++)] & 255);
                    int color = pixelColors[(code & this.paletteMask)];
                    int run = (code >> this.paletteShift);
                    // the run length byte stores one less than the number of pixels
                    while ((run-- >= 0)) {
                        pixelBuffer[(pixelPos++)] = color;
                    }
                }
            } else if ((this.encoding == 10225)) {
                int color;
                while (pixelPos < pixelCount) {
                    int code = (data[(dataPos++)] & 255);
                    if (code > 127) {
                        color = pixelColors[(data[(dataPos++)] & 255)];
                        code -= 128;
                        while ((code-- > 0)) {
                            pixelBuffer[(pixelPos++)] = color;
                        }
                    } else {
                        pixelBuffer[(pixelPos++)] = pixelColors[code];
                    }
                }
            } else if ((this.encoding == 22258)) {
                int code;
                int color;
                while (pixelPos < pixelCount) {
                    code = (data[(dataPos++)] & 255);
                    if (code > 127) {
                        code -= 128;
                        while ((code-- > 0)) {
                            pixelBuffer[(pixelPos++)] = pixelColors[(data[(dataPos++)] & 255)];
                        }
                    } else {
                        color = pixelColors[(data[(dataPos++)] & 255)];
                        while ((code-- > 0)) {
                            pixelBuffer[(pixelPos++)] = color;
                        }
                    }
                }
            } else if ((this.encoding == 5632)) {
                int byteCount = (pixelCount + ((pixelCount & 1) != 0 ? 2 : 0));
                byteCount >>= 1;
                while ((--byteCount >= 0)) {
                    byte packed = data[(dataPos++)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 4) & 15)];
                    pixelBuffer[(pixelPos++)] = pixelColors[(packed & 15)];
                }
            } else if ((this.encoding == 1024)) {
                int byteCount = (pixelCount + ((pixelCount & 3) != 0 ? 4 : 0));
                byteCount >>= 2;
                while ((--byteCount >= 0)) {
                    byte packed = data[(dataPos++)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 6) & 3)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 4) & 3)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 2) & 3)];
                    pixelBuffer[(pixelPos++)] = pixelColors[(packed & 3)];
                }
            } else if ((this.encoding == 512)) {
                int byteCount = (pixelCount + ((pixelCount & 7) != 0 ? 8 : 0));
                byteCount >>= 3;
                while ((--byteCount >= 0)) {
                    byte packed = data[(dataPos++)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 7) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 6) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 5) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 4) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 3) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 2) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[((packed >> 1) & 1)];
                    pixelBuffer[(pixelPos++)] = pixelColors[(packed & 1)];
                }
            } else if ((this.encoding == 22018)) {
                int left;
                for (left = pixelCount; (--left >= 0); ) {
                    pixelBuffer[(pixelPos++)] = pixelColors[(data[(dataPos++)] & 255)];
                }
            } else if ((this.encoding == -23978)) {
                int code;
                int color;
                while (pixelPos < pixelCount) {
                    code = (data[(dataPos++)] & 255);
                    if (code > 127) {
                        code -= 128;
                        while ((code-- > 0)) {
                            pixelBuffer[(pixelPos++)] = pixelColors[(data[(dataPos++)] & 255)];
                        }
                    } else {
                        color = pixelColors[(data[(dataPos++)] & 255)];
                        while ((code-- > 0)) {
                            pixelBuffer[(pixelPos++)] = color;
                        }
                    }
                }
                // second pass: alpha values, 254 introduces a run of one alpha
                int alphaPos = 0;
                while (alphaPos < pixelCount) {
                    // Any other byte is itself the alpha of one pixel, read back through dataPos
                    // - 1.
                    if (((data[(dataPos++)] & 255) == 254)) {
                        // E.g. bytes 254, 3, 128 set alpha 128 on three pixels.
                        for (int run = (data[(dataPos++)] & 255), alpha = (data[(dataPos++)] & 255); (run-- > 0); ) {
                            pixelBuffer[alphaPos] = ((pixelBuffer[alphaPos] & 16777215) | (alpha << 24));
                            alphaPos++;
                        }
                    } else {
                        pixelBuffer[alphaPos] = ((pixelBuffer[alphaPos] & 16777215) | ((data[(dataPos - 1)] & 255) << 24));
                        alphaPos++;
                    }
                }
            } else {
                new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(Integer.toHexString(this.encoding));
                return null;
            }
            decoded = true;
        }
        if (decoded) {
            return pixelBuffer;
        }
        return null;
    }

    final void setFont(String name) {
        // With customFont set, the metrics come from the BitmapFont: space width 6, the font's
        // height, line spacing a quarter of that (14 gives 3), gap 1, and the screen height as
        // line limit.
        this.customFont = true;
        this.font = new BitmapFont(name);
        if (this.customFont) {
            this.spaceWidth = 6;
            this.font.spaceWidth = this.spaceWidth;
        } else {
            this.spaceWidth = this.getFirstModuleDx(this.mapChar(32));
        }
        if (this.customFont) {
            this.fontHeight = this.font.getHeight();
        } else {
            this.fontHeight = (-this.getModuleDy(0, 0) + this.getModuleDy(0, 1));
        }
        if (this.customFont) {
            this.lineSpacing = (this.fontHeight >> 2);
        } else {
            this.lineSpacing = (this.getModuleDy(0, 2) - this.getModuleDy(0, 1));
        }
        this.updateCharGap();
        this.lineLimit = GraphicsUtil.screenHeight;
    }

    final void initFontCache() {
        // Resets the static BitmapFont cache to 80 empty slots; cachedChars becomes 80 spaces, one
        // per slot.
        BitmapFont.cacheSize = 80;
        BitmapFont.cachedImages = new Image[80];
        BitmapFont.cachedCodes = new int[80];
        BitmapFont.cachedChars = "";
        for (int i = 0; (i < 80); i++) {
            BitmapFont.cachedChars = new StringBuffer().append(BitmapFont.cachedChars).append(" ").toString();
        }
        BitmapFont.cacheCount = 0;
    }

    private int mapChar(int c) {
        // Custom fonts use the character code itself as the glyph.
        if (this.customFont) {
            return c;
        }
        // no character map is loaded for sprite fonts
        short[] charMap = null;
        if ((charMap[0] == c)) {
            return charMap[1];
        }
        int i = 2;
        int l = charMap.length;
        for (; ((i < l) && (charMap[i] != c)); i += 2) {
        }
        if ((i >= l)) {
            return 1;
        }
        return charMap[(i + 1)];
    }

    final int getLineSpacing() {
        return this.lineSpacing;
    }

    final void resetCharGap() {
        // Widens glyph spacing to 2 until updateCharGap sets it back to 1 for custom fonts or 0
        // otherwise.
        this.charGap = 2;
    }

    final void updateCharGap() {
        if (this.customFont) {
            this.charGap = 1;
        } else {
            this.charGap = 0;
        }
    }

    final int getFontHeight() {
        return this.fontHeight;
    }

    // entry 0 holds the line count, then (end index, width) for each line
    final short[] wrapText(String text, int maxWidth) {
        if ((lineBreaks == null)) {
            lineBreaks = new short[400];
        }
        int strLen = text.length();
        short currX = 0;
        short currLine = (short) 1;
        // Custom fonts wrap per character, without regard to words.
        if (this.customFont) {
            for (int i = 0; (i < strLen); i++) {
                char ch;
                if (((ch = text.charAt(i)) == '\n')) {
                    lineBreaks[(currLine++)] = ((short) i);
                    lineBreaks[(currLine++)] = currX;
                    currX = 0;
                } else if ((ch == '\\')) {
                    // A backslash and the character after it add no width.
                    i++;
                } else {
                    currX = ((short) (currX + (this.getCharWidth(ch) + this.charGap)));
                    // The overflowing character starts the next line: with glyphs 6 pixels wide
                    // including the gap and maxWidth 20, the fourth character reaches 24, so the
                    // line ends at index 3 with width 18.
                    if ((currX > maxWidth)) {
                        lineBreaks[(currLine++)] = ((short) i);
                        lineBreaks[(currLine++)] = ((short) (currX - this.getCharWidth(ch) - this.charGap));
                        boolean isPunctuation = false;
                        if (ch > '\u00ff') {
                            char[] punctuationChars = new char[]{'\uff1a', '\uff0c', '\u3002', '\uff1b', '\uff1f', '\uff01', '\uff09', '\u3001', '\uff1f', '\u201d', '\u00b9'};
                            for (int p = 0; p < punctuationChars.length; p++) {
                                if (punctuationChars[p] == ch) {
                                    isPunctuation = true;
                                    break;
                                }
                            }
                        } else {
                            char[] punctuationChars = new char[]{':', ',', '.', ';', '?', '!', ')'};
                            for (int p = 0; p < punctuationChars.length; p++) {
                                if (punctuationChars[p] == ch) {
                                    isPunctuation = true;
                                    break;
                                }
                            }
                        }
                        // keep punctuation on the line it follows
                        if (isPunctuation) {
                            // Pulls the break back one character so a line does not start with
                            // punctuation; the stored width loses that character.
                            lineBreaks[(currLine - 2)] = ((short) (lineBreaks[(currLine - 2)] - 1));
                            lineBreaks[(currLine - 1)] = ((short) (lineBreaks[(currLine - 1)] - this.getCharWidth(text.charAt(i - 1)) - this.charGap));
                        }
                        currX = 0;
                        // Steps back so the character is measured again on the new line.
                        i--;
                    }
                }
            }
            // The last line ends at the string length; the count is half of currLine, e.g. one
            // break leaves currLine at 5 and gives 2 lines.
            lineBreaks[(currLine++)] = ((short) strLen);
            lineBreaks[(currLine++)] = currX;
            lineBreaks[0] = ((short) (currLine >> 1));
            return lineBreaks;
        }
        // Sprite fonts wrap at spaces, tracking the last space index, the width of the word after
        // it, and the bold state there so a rewind can restore it.
        short lastSpaceIdx = 0;
        short lineWidth = 0;
        boolean wasBoldLastSpace = this.bold;
        boolean lastSpaceValid = false;
        short wordWidth = 0;
        boolean currentBold = this.bold;
        for (int i = 0; (i < strLen); i++) {
            char ch;
            if ((((ch = text.charAt(i)) == ' ') || (this.customFont && (ch == '|')))) {
                if ((ch == ' ')) {
                    lineWidth = (short) (lineWidth + this.spaceWidth);
                }
                lastSpaceIdx = (short) i;
                wasBoldLastSpace = currentBold;
                lastSpaceValid = true;
                wordWidth = 0;
                // A space that overflows ends the line: the trailing spaces lose their width, the
                // break moves past the run of spaces, and scanning resumes there.
                if ((lineWidth > maxWidth)) {
                    lastSpaceValid = false;
                    for (int temp = lastSpaceIdx; temp >= 0 && (text.charAt(temp) == ' ' || (this.customFont && text.charAt(temp) == '|')); temp--) {
                        if ((text.charAt(temp) == ' ')) {
                            lineWidth = (short) (lineWidth - this.spaceWidth);
                        }
                    }
                    for (; lastSpaceIdx < strLen && (text.charAt(lastSpaceIdx) == ' ' || (this.customFont && text.charAt(lastSpaceIdx) == '|')); ) {
                        lastSpaceIdx = (short) (lastSpaceIdx + 1);
                    }
                    lastSpaceIdx = (short) (lastSpaceIdx - 1);
                    i = lastSpaceIdx;
                    currentBold = wasBoldLastSpace;
                    lineBreaks[(currLine++)] = ((short) (lastSpaceIdx + 1));
                    lineBreaks[(currLine++)] = lineWidth;
                    lineWidth = 0;
                }
            } else if ((ch == '\\')) {
                // "\^" toggles bold, which widens later glyphs by one; any other escaped character
                // is skipped.
                i++;
                if ((text.charAt(i) == '^')) {
                    currentBold = !currentBold;
                }
            } else if ((ch == '\n')) {
                lineBreaks[(currLine++)] = ((short) i);
                lineBreaks[(currLine++)] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            } else {
                int glyph;
                // Control 1 skips itself and the next character; control 2 makes the next
                // character a raw glyph number; other control characters add nothing.
                if ((ch < ' ')) {
                    if ((ch == 1)) {
                        i++;
                        continue;
                    }
                    if ((ch != 2)) {
                        continue;
                    }
                    i++;
                    glyph = text.charAt(i);
                } else {
                    glyph = this.mapChar(ch);
                }
                int charWidth;
                if (this.customFont) {
                    charWidth = (this.getCharWidth(text.charAt(i)) + this.charGap);
                } else {
                    // Glyphs past the frame count are measured as glyph 0.
                    if ((glyph >= this.getFrameCount())) {
                        glyph = 0;
                    }
                    charWidth = (this.getCharWidth(glyph) + this.charGap);
                }
                if (currentBold) {
                    charWidth++;
                }
                wordWidth = (short) (wordWidth + charWidth);
                lineWidth = ((short) (lineWidth + charWidth));
                // On overflow after a space, the line ends just after that space without the
                // current word's width, and scanning resumes after the space with the bold state
                // it had; with no space earlier on the line, the word stays and overflows.
                if ((((lineWidth > maxWidth) && lastSpaceValid))) {
                    lastSpaceValid = false;
                    for (int temp = lastSpaceIdx; temp >= 0 && (text.charAt(temp) == ' ' || (this.customFont && glyph == 124)); temp--) {
                        if ((text.charAt(temp) == ' ')) {
                            lineWidth = (short) (lineWidth - this.spaceWidth);
                        }
                    }
                    lineBreaks[(currLine++)] = ((short) (lastSpaceIdx + 1));
                    lineBreaks[(currLine++)] = ((short) (lineWidth - wordWidth));
                    lineWidth = 0;
                    i = lastSpaceIdx;
                    currentBold = wasBoldLastSpace;
                }
            }
        }
        lineBreaks[(currLine++)] = ((short) strLen);
        lineBreaks[(currLine++)] = lineWidth;
        lineBreaks[0] = ((short) (currLine / 2));
        return lineBreaks;
    }

    final String wrapString(String text, int maxWidth) {
        String result = "";
        short textIdx = 0;
        short[] wrapped = this.wrapText(text, maxWidth);
        for (int r = 0; (r < wrapped[0]); r++) {
            // A newline is put between segments unless the next one already starts with the text's
            // own '\n', e.g. "ab cd" broken after the space gives "ab \ncd".
            if (((textIdx != 0) && ((textIdx >= text.length()) || (text.charAt(textIdx) != '\n')))) {
                result = new StringBuffer().append(result).append("\n").toString();
            }
            // wrapped[2r + 1] is the end index of line r.
            result = new StringBuffer().append(result).append(text.substring(textIdx, wrapped[((r << 1) + 1)])).toString();
            textIdx = wrapped[((r << 1) + 1)];
        }
        return result;
    }

    final void drawWrappedLines(Graphics g, String text, short[] wrapped, int x, int y, int areaWidth, int areaHeight, int anchor, int flags) {
        short lines = wrapped[0];
        int realHeight = (this.fontHeight + this.lineSpacing);
        // Anchors follow the MIDP Graphics constants: 0x20 bottom, 2 vertical centre, 8 right, 1
        // horizontal centre. Bottom anchoring raises the block by all but one line, e.g. 3 lines
        // of height 12 with spacing 3 move y up 30, and each line then moves up by the font
        // height.
        if ((anchor & 0x20) != 0) {
            y -= (realHeight * (lines - 1));
        } else if ((anchor & 2) != 0) {
            y -= ((realHeight * (lines - 1)) >> 1);
        }
        savedPalette = this.currentPalette;
        int line = 0;
        for (int r = 0; ((r < lines) && (line <= (lines - 1))); r++, line++) {
            // Line r spans from the previous line's end to its own; a leading '\n' left by an
            // explicit break is skipped.
            charStart = ((r <= 0) ? 0 : wrapped[(((r - 1) << 1) + 1)]);
            charEnd = wrapped[((r << 1) + 1)];
            if ((((charStart < text.length()) && (text.charAt(charStart) == '\n')))) {
                charStart++;
            }
            int dx = x;
            int dy = (y + (line * realHeight));
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    // wrapped[2r + 2] is line r's width, used for right and centre anchoring.
                    dx = (x - wrapped[((r + 1) << 1)]);
                } else if ((anchor & 1) != 0) {
                    dx = (x - (wrapped[((r + 1) << 1)] >> 1));
                }
                if ((anchor & 0x20) != 0) {
                    dy -= this.fontHeight;
                } else if ((anchor & 2) != 0) {
                    dy -= (this.fontHeight >> 1);
                }
            }
            // Anchor 0 because this method has already placed the line; drawTextLine reads the
            // window from charStart and charEnd.
            this.drawTextLine(g, text, dx, dy, 0, false);
        }
        // The window is cleared so later text calls draw whole strings, and the palette changed by
        // colour codes is restored.
        charStart = -1;
        charEnd = -1;
        charLimit = -1;
        this.currentPalette = savedPalette;
    }

    /**
     * Sets the static maxLineWidth and measuredHeight for the charStart..charEnd window, with the final
     * character gap removed from the width.
     */
    final void measureText(String text, char[] chars) {
        if (text == null) {
            return;
        }
        maxLineWidth = 0;
        measuredHeight = this.fontHeight;
        int currentWidth = 0;
        boolean haveText = text != null;
        // The window from charStart and charEnd applies, defaulting to the whole string.
        int start = (charStart < 0 ? 0 : charStart);
        int end = (haveText ? (charEnd < 0 ? text.length() : charEnd) : (charEnd < 0 ? chars.length : charEnd));
        boolean currentBold = this.bold;
        for (int i = start; (i < end); i++) {
            char ch = haveText ? text.charAt(i) : chars[i];
            // "\^" toggles bold, adding one pixel to each later glyph; other escaped characters,
            // such as palette digits, add no width.
            if (ch == '\\') {
                i++;
                if (((haveText ? text.charAt(i) : chars[i]) == '^')) {
                    currentBold = !currentBold;
                }
            } else {
                int glyph;
                if (ch > ' ') {
                    glyph = this.mapChar(ch);
                } else {
                    // Spaces add spaceWidth; '|' adds nothing in custom fonts.
                    if (ch == ' ' || (this.customFont && ch == '|')) {
                        if (ch == ' ') {
                            currentWidth += this.spaceWidth;
                        }
                        continue;
                    }
                    if (ch == ' ') {
                        currentWidth += this.spaceWidth;
                        continue;
                    }
                    // Each newline closes a line for the maximum width and adds one line height.
                    if (ch == '\n') {
                        if ((currentWidth > maxLineWidth)) {
                            maxLineWidth = currentWidth;
                        }
                        currentWidth = 0;
                        measuredHeight = measuredHeight + (this.lineSpacing + this.fontHeight);
                        continue;
                    }
                    if (ch == 1) {
                        i++;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    i++;
                    glyph = (haveText ? text.charAt(i) : chars[i]);
                }
                // Custom fonts add the gap after each glyph, e.g. two glyphs of width 5 with gap 1
                // measure 12 before the final gap comes off; sprite glyphs add only their advance.
                if (this.customFont) {
                    currentWidth += this.getCharWidth(haveText ? text.charAt(i) : chars[i]) + this.charGap;
                } else {
                    currentWidth += this.getCharWidth(glyph);
                }
                if (currentBold) {
                    currentWidth++;
                }
            }
        }
        if ((currentWidth > maxLineWidth)) {
            maxLineWidth = currentWidth;
        }
        if ((maxLineWidth > 0)) {
            maxLineWidth -= this.charGap;
        }
    }

    final void drawTextLine(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
        if ((text == null)) {
            return;
        }
        // Measured first so right, centre and bottom anchors can shift the start, e.g. a 40-pixel
        // line anchored right at x 100 starts at 60.
        this.measureText(text, null);
        if ((anchor & 0x2b) != 0) {
            if ((anchor & 8) != 0) {
                x -= maxLineWidth;
            } else if ((anchor & 1) != 0) {
                x -= (maxLineWidth >> 1);
            }
            if ((anchor & 0x20) != 0) {
                y -= measuredHeight;
            } else if ((anchor & 2) != 0) {
                y -= (measuredHeight >> 1);
            }
        }
        int currentX = x;
        // With restorePalette set, the palette in use before drawing is restored at the end.
        if (restorePalette) {
            savedPalette = this.currentPalette;
        }
        // Window from charStart and charEnd, cut further at charLimit when that is 0 or more.
        int start = (charStart < 0 ? 0 : charStart);
        int end = (charEnd < 0 ? text.length() : charEnd);
        if (((charLimit >= 0) && (end > charLimit))) {
            end = charLimit;
        }
        for (; (start < end); start++) {
            char ch = text.charAt(start);
            // Escapes: "\_" toggles underline, "\^" toggles bold, and any other character selects
            // palette (character - '0'), e.g. "\2" selects palette 2; the toggles stay on the
            // object after the call.
            if (ch == '\\') {
                start++;
                char code = text.charAt(start);
                if (code == '_') {
                    this.underlined = !this.underlined;
                } else if (code == '^') {
                    this.bold = !this.bold;
                } else {
                    this.selectPalette((code & 255) - 48);
                }
            } else {
                int glyph;
                if (ch > ' ') {
                    glyph = this.mapChar(ch);
                } else {
                    if (this.customFont && ch == '|') {
                        continue;
                    }
                    // An underlined space draws an underscore centred in the space width.
                    if (ch == ' ') {
                        if (this.underlined) {
                            if (this.customFont) {
                                int underlineX = currentX + ((this.spaceWidth - this.getCharWidth(95)) >> 1);
                                if (y >= 0 && y <= this.lineLimit) {
                                    this.font.drawChar(g, '_', underlineX, y);
                                }
                            } else {
                                int underscore = this.mapChar(95);
                                int underlineX = currentX + ((this.spaceWidth - this.getCharWidth(underscore)) >> 1);
                                this.drawFrame(g, underscore, underlineX, y, 0, 0, 0);
                            }
                        }
                        currentX += this.spaceWidth;
                        continue;
                    }
                    // A newline goes back to the starting x and down one line height.
                    if (ch == '\n') {
                        currentX = x;
                        y += this.lineSpacing + this.fontHeight;
                        continue;
                    }
                    // Control 1 takes the next character as a palette index; the character 255
                    // restores savedPalette instead.
                    if (ch == 1) {
                        start++;
                        char code = text.charAt(start);
                        if (code < this.paletteCount) {
                            this.selectPalette(code);
                        }
                        if (code == '\u00ff') {
                            this.currentPalette = savedPalette;
                        }
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    start++;
                    glyph = text.charAt(start);
                }
                // Custom-font glyphs outside 0..lineLimit are skipped but still advance the pen.
                if (this.customFont) {
                    if ((y >= 0 && y <= this.lineLimit)) {
                        this.font.drawChar(g, text.charAt(start), currentX, y);
                    }
                } else {
                    this.drawFrame(g, glyph, currentX, y, 0, 0, 0);
                }
                if (this.underlined) {
                    if (this.customFont) {
                        int underlineX = currentX + ((this.getCharWidth(text.charAt(start)) - this.getCharWidth(95)) >> 1);
                        if (y >= 0 && y <= this.lineLimit) {
                            this.font.drawChar(g, '_', underlineX, y);
                        }
                    } else {
                        int underscore = this.mapChar(95);
                        int underlineX = currentX + ((this.getCharWidth(glyph) - this.getCharWidth(underscore)) >> 1);
                        this.drawFrame(g, underscore, underlineX, y, 0, 0, 0);
                    }
                }
                // Bold draws the glyph again one pixel to the right and keeps that pixel in the
                // advance.
                if (this.bold) {
                    currentX++;
                    if (this.customFont) {
                        if (y >= 0 && y <= this.lineLimit) {
                            this.font.drawChar(g, text.charAt(start), currentX, y);
                        }
                    } else {
                        this.drawFrame(g, glyph, currentX, y, 0, 0, 0);
                    }
                }
                if (this.customFont) {
                    currentX += this.getCharWidth(text.charAt(start)) + this.charGap;
                } else {
                    currentX += this.getCharWidth(glyph) + this.charGap;
                }
            }
        }
        if (restorePalette) {
            this.currentPalette = savedPalette;
        }
    }

    final void drawMultilineText(Graphics g, String str, int x, int y, int anchor) {
        int length = str.length();
        int count = 0;
        for (int i = 0; (i < length); i++) {
            if ((str.charAt(i) == '\n')) {
                count++;
            }
        }
        // indices holds -1, each newline position, then the length, so line i spans indices[i] + 1
        // to indices[i + 1]; "a\nbc" gives {-1, 1, 4} and two lines.
        count += 2;
        int[] indices = new int[count];
        int c = 0;
        indices[c] = -1;
        for (int i = 0; (i < length); i++) {
            if ((str.charAt(i) == '\n')) {
                indices[++c] = i;
            }
        }
        indices[++c] = length;
        int lines = c;
        int step = (this.lineSpacing + this.fontHeight);
        // The block moves up for bottom or centre anchors, and drawTextLine also applies the full
        // anchor to each line, so each line is aligned horizontally on its own.
        if ((anchor & 0x20) != 0) {
            y -= (step * (lines - 1));
        } else if ((anchor & 2) != 0) {
            y -= ((step * (lines - 1)) >> 1);
        }
        for (int line = 0; (line < lines); line++) {
            charStart = (indices[line] + 1);
            charEnd = indices[(line + 1)];
            this.drawTextLine(g, str, x, (y + (line * step)), anchor, false);
        }
        // Clears the window; charLimit keeps its value.
        charStart = (charEnd = -1);
    }

    private final int getCharWidth(int character) {
        // A sprite glyph's width is the x offset of its frame's first entry; custom fonts ask the
        // BitmapFont.
        if (this.customFont) {
            return this.font.charWidth((char) character);
        }
        return this.getFirstModuleDx(character);
    }

    /**
     * Out-of-range palettes are ignored; for custom fonts the two colours for palette p come from
     * fontColors[2p] and [2p + 1].
     */
    final void selectPalette(int palette) {
        // For a custom font on a sprite with no loaded palettes, paletteCount is 0 until
        // setFontColors sets it, so every palette is ignored before that call.
        if ((palette >= this.paletteCount || palette < 0)) {
            return;
        }
        this.currentPalette = palette;
        if ((((this.customFont && (this.font != null)) && (this.fontColors != null)) && (((palette << 1) + 1) < this.fontColors.length))) {
            this.font.setPalette(this.currentPalette);
            this.font.setPrimaryColor(this.fontColors[(palette << 1)]);
            this.font.setSecondaryColor(this.fontColors[((palette << 1) + 1)]);
        }
    }

    /**
     * For custom fonts the palette count becomes half the colours length, e.g. 6 entries give 3
     * palettes.
     */
    final void setFontColors(int[] colors) {
        // Ignored unless a custom font is set, so setFont must come first.
        if (this.customFont) {
            this.fontColors = colors;
            this.paletteCount = (this.fontColors.length >> 1);
        }
    }

    final static int[] transformPixels(int[] src, int width, int height, int transform) {
        // Code 0 returns the source array itself; otherwise the result is usually the shared pixel
        // buffer, overwritten by the next decode or transform.
        if ((transform & 7) == 0) {
            return src;
        }
        int[] dst = ensurePixelBuffer(src, width, height);
        int i = 0;
        int j = 0;
        switch (transform & 7) {
            // Code 1 reverses each row, starting from the last, giving a horizontal mirror.
            case 1: {
                int end = (width * height);
                int head = (width * (height - 1));
                for (int sy = height; (--sy >= 0); ) {
                    for (int sx = width; (--sx >= 0); ) {
                        dst[(--end)] = src[(head++)];
                    }
                    head -= (width << 1);
                }
                break;
            }
            // Code 2 copies rows in reverse order, giving a vertical flip.
            case 2: {
                int end = ((height - 1) * width);
                for (int sy = height; (--sy >= 0); ) {
                    System.arraycopy(src, j, dst, end, width);
                    end -= width;
                    j += width;
                }
                break;
            }
            // Code 3 reverses the whole array, a 180 degree turn.
            case 3: {
                int head = (width * height - 1);
                while ((head >= 0)) {
                    dst[(i++)] = src[(head--)];
                }
                break;
            }
            // Codes 4 to 7 read the source as width rows of height pixels and write a width x
            // height result; for code 4, pixel (row r, column c) comes from source row width-1-c,
            // column r.
            case 4: {
                int end = (width * height);
                for (int sy = height; (--sy >= 0); ) {
                    int t = sy;
                    for (int sx = width; (--sx >= 0); ) {
                        dst[(--end)] = src[t];
                        t += height;
                    }
                }
                break;
            }
            // Code 5: pixel (r, c) comes from source row width-1-c, column height-1-r.
            case 5: {
                int end = (width * height);
                for (int sy = height; (--sy >= 0); ) {
                    int t = (height - 1 - sy);
                    for (int sx = width; (--sx >= 0); ) {
                        dst[(--end)] = src[t];
                        t += height;
                    }
                }
                break;
            }
            // Code 6: pixel (r, c) comes from source row c, column r, a transpose.
            case 6: {
                int end = (width * height);
                int head = (end - 1);
                for (int sy = height; (--sy >= 0); ) {
                    int t = head--;
                    for (int sx = width; (--sx >= 0); ) {
                        dst[(--end)] = src[t];
                        t -= height;
                    }
                }
                break;
            }
            // Code 7: pixel (r, c) comes from source row c, column height-1-r.
            case 7: {
                int end = (width * height);
                int head = (end - height);
                for (int sy = height; (--sy >= 0); ) {
                    int t = head++;
                    for (int sx = width; (--sx >= 0); ) {
                        dst[(--end)] = src[t];
                        t -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return dst;
    }

    final static int[] ensurePixelBuffer(int[] src, int newWidth, int newHeight) {
        int[] dest = getPixelBuffer();
        // A fresh newWidth x newHeight array is used when the source is the shared buffer, since
        // writing into it while reading would scramble the pixels.
        if (dest == src) {
            dest = new int[newWidth * newHeight];
        }
        return dest;
    }

    /**
     * Creates an empty sprite; load fills it.
     */
    Sprite() {
    }
}
