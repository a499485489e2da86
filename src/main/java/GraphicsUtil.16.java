/*
 * Static helpers for a Canvas-based game. They read tagged arrays and string tables from
 * little-endian binary resources, decode and format text, fetch one saved record from RMS, and
 * draw clipped fills, anti-aliased lines and alpha effects. Resource bytes pass through readByte,
 * readShort and readInt into readValue or readStringTable, which leaves one current table in
 * static fields; getStringEntry serves that table until clearStringTable or the next read replaces
 * it. setFlag and applyStyle write drawFlags and the actorStates2 rows, applyEffects reads them to
 * build per-pixel alpha output, and nextFrame turns the band effect off again. setFillValue must
 * run before fillClippedRect, and all state is static, so only one table, fill colour and effect
 * setup is active at a time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GraphicsUtil extends Canvas implements GameConstants, DisplayConstants, Runnable {
    private static int[] colorBuffer;
    private static int[] keyStates;
    private static int itemHeight;
    private static int offsetB;
    private static int lastPressTime;
    private static boolean actionPending;
    private static Actor menuPanel;
    private static Animation cursorSprite2;
    private static Animation ballA;
    private static short t0;
    private static int[][] mapRows;
    public static boolean debugMode;
    public static Entity activeGame;
    /**
     * fillClippedRect reads its clip rectangle from this Graphics, not from the one it draws with,
     * and restores it afterwards.
     */
    public static Graphics screenGraphics = null;
    private static Hashtable cache;
    static Random random;
    private static InputStream resourceStream;
    /**
     * Running position in the resource stream; appendResource advances it by the byte count each
     * string table reports.
     */
    private static int streamPos;
    /**
     * readByte increments it for each byte it actually returns, and readFully adds the full
     * requested length.
     */
    private static int bytesRead;
    /**
     * Together with stringOffsets and stringData this forms the current table: entry i spans
     * stringData from stringOffsets[i] up to stringOffsets[i + 1], and stringOffsets[0] stays 0,
     * so the offsets array holds stringCount + 1 values.
     */
    private static int stringCount;
    /**
     * Passed to String as a character encoding name unless it equals "UTF-8", in which case
     * decodeUtf8 is used instead.
     */
    private static String assetPath;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String textEntry0;
    private static String textEntry1;
    private static String textEntry2;
    private static String fileName;
    private static String textEntry4;
    private static String textEntry5;
    private static String textEntry6;
    private static String textEntry7;
    private static String textEntry8;
    private static String textEntry9;
    private static String textEntry10;
    private static String textEntry11;
    private static String textEntry12;
    private static String textEntry13;
    private static String textEntry14;
    /**
     * Open only inside readRecord; closeStore sets it back to null.
     */
    private static RecordStore saveStore;
    /**
     * The value currently held in every slot of fillBuffer; setFillValue compares against it to
     * skip refilling.
     */
    private static int fillValue;
    private static int[] fillBuffer;
    /**
     * In applyEffects, bit 11 suppresses both effects, bit 10 selects the fade, bit 8 selects the
     * glowing band unless bit 7 is set, and any of bits 7, 8, 10 or 11 makes the pixels go through
     * the transform first.
     */
    static int drawFlags;
    /**
     * Effect parameters: row 10 is [alpha mode, fade level] and row 8 is [alpha mode, band start,
     * band width, colour, centering switch, level shift], as applyEffects reads them and
     * applyStyle fills them.
     */
    static int[][] actorStates2;
    /**
     * applyEffects sets this to the caller's transparent flag, or to true whenever an effect
     * produced output with its own alpha.
     */
    static boolean forceAlpha;
    /**
     * Width and height after applyEffects, swapped when bit 2 of the transform is set.
     */
    static int scaledWidth;
    static int scaledHeight;
    /**
     * setFlag ORs in bits 0-4 when it receives one of those flags; nothing here clears it.
     */
    private static int dataSize;

    // Header byte: bits 4+ element width, bit 3 wide count, bits 0-2 kind
    // (0 byte[], 1 short[], 2 int[], others nested arrays read recursively).
    private static Object readValue(InputStream input) {
        Object result = null;

        try {
            // Any read error drops to the catch, so the caller gets null rather than a partial
            // array. For example, header 0x12 means type 1, base 2 and bit 3 clear: a one-byte
            // count follows, and each element is a sign-extended little-endian short stored in an
            // int[].
            int info = readByte(input);
            int type = info >> 4;
            int base = info & 7;
            boolean wide = (info & 8) != 0;
            int count = wide ? readShort(input) : readByte(input);

            switch(base) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for(int i = 0; i < count; ++i) {
                        bytes[i] = (byte)readByte(input);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if(type == 0) {
                        for(int i = 0; i < count; ++i) {
                            // Type 0 stores each byte sign-extended, so 0xFF becomes -1.
                            shorts[i] = (byte)readByte(input);
                        }
                    } else {
                        for(int i = 0; i < count; ++i) {
                            shorts[i] = (short)readShort(input);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if(type == 0) {
                        for(int i = 0; i < count; ++i) {
                            ints[i] = (byte)readByte(input);
                        }
                    } else if(type == 1) {
                        for(int i = 0; i < count; ++i) {
                            ints[i] = (short)readShort(input);
                        }
                    } else {
                        for(int i = 0; i < count; ++i) {
                            ints[i] = readInt(input);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    Object[] elements;
                    // base & 3 picks the element kind (0 byte, 1 short, 2 or 3 int), and type 2
                    // makes the outer array hold 1-D rather than 2-D arrays. Header 0x2C is type
                    // 2, base 4 with a wide count, so it gives byte[count][] whose rows are each
                    // read as their own tagged value.
                    switch(base & 3) {
                        case 0:
                            if(type == 2) {
                                elements = new byte[count][];
                            } else {
                                elements = new byte[count][][];
                            }
                            break;
                        case 1:
                            if(type == 2) {
                                elements = new short[count][];
                            } else {
                                elements = new short[count][][];
                            }
                            break;
                        default:
                            if(type == 2) {
                                elements = new int[count][];
                            } else {
                                elements = new int[count][][];
                            }
                            break;
                    }
                    for(int i = 0; i < count; ++i) {
                        // Every row carries its own header, so rows may differ in length. A row of
                        // the wrong array type throws ArrayStoreException, and then the whole
                        // value becomes null.
                        elements[i] = readValue(input);
                    }
                    result = elements;
                    break;
                }
            }
        } catch(Exception e) {
        }

        return result;
    }

    private static int readByte(InputStream input) throws IOException {
        int value;
        // At end of stream read returns -1, which is passed on without being counted.
        if((value = input.read()) >= 0) {
            ++bytesRead;
        }

        return value;
    }

    private static int readShort(InputStream input) throws IOException {
        // Little-endian and unsigned: bytes 0x34 then 0x12 give 0x1234, and callers cast to short
        // when they need a sign.
        return readByte(input) & 255 | (readByte(input) & 255) << 8;
    }

    private static int readInt(InputStream input) throws IOException {
        // Least significant byte first: bytes 0x78 0x56 0x34 0x12 give 0x12345678.
        return readByte(input) & 255 | (readByte(input) & 255) << 8 | (readByte(input) & 255) << 16 | (readByte(input) & 255) << 24;
    }

    private static int readFully(InputStream input, byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;

        try {
            // read may deliver fewer bytes than asked, so the loop keeps requesting the remainder
            // at the advancing position. The return value and the bytesRead increase are always
            // the requested length.
            while(remaining > 0) {
                int read = input.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch(Exception e) {
        }

        bytesRead += length;
        return length;
    }

    private static String getLabel(int index) {
        // Indexes 0 to 14 map to the text fields in order, with index 3 giving fileName; any other
        // index gives null.
        switch(index) {
            case 0: return textEntry0;
            case 1: return textEntry1;
            case 2: return textEntry2;
            case 3: return fileName;
            case 4: return textEntry4;
            case 5: return textEntry5;
            case 6: return textEntry6;
            case 7: return textEntry7;
            case 8: return textEntry8;
            case 9: return textEntry9;
            case 10: return textEntry10;
            case 11: return textEntry11;
            case 12: return textEntry12;
            case 13: return textEntry13;
            case 14: return textEntry14;
            default: return null;
        }
    }

    private static int readStringTable(InputStream input) {
        try {
            // Layout: an int count, then count int end offsets (entry 0 implicitly starts at 0),
            // then the string bytes.
            stringCount = readInt(input);
            stringOffsets = new int[stringCount + 1];

            for(int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readInt(input);
            }

            // The last end offset is the total size of the data.
            stringData = new byte[stringOffsets[stringCount]];
            readFully(input, stringData, 0, stringData.length);
        } catch(Exception e) {
        }

        // Reports the bytes consumed: the data plus four bytes for the count and for each offset.
        // With count 2 and offsets {0, 3, 5} that is 5 + 12 = 17.
        return stringData.length + 4 * (stringCount + 1);
    }

    private static void appendResource(String file, int arg1, int offset) {
        // Joins the string table at section 0 with the one at section offset from the same
        // resource into one table, with the second table's entries numbered after the first's.
        clearStringTable();
        loadResource(file);
        seekSection(0);
        streamPos += readStringTable(resourceStream);
        // readStringTable refills the shared fields, so each table's count, offsets and data are
        // held in locals before the fields are cleared for the next read.
        int last0 = stringCount;
        int[] pairReprItem = stringOffsets;
        byte[] tValues = stringData;
        clearStringTable();
        seekSection(offset);
        streamPos += readStringTable(resourceStream);
        int last1 = stringCount;
        int[] reprItem = stringOffsets;
        byte[] last0Values = stringData;

        // Shift the second table's offsets past the first table's data.
        for(int i = 1; i < last1 + 1; ++i) {
            // Example: first offsets {0, 3, 5} and second offsets {0, 4}; the second becomes {0,
            // 9}, and the merge below yields offsets {0, 3, 5, 9}, count 3 and 9 bytes of data.
            reprItem[i] += pairReprItem[last0];
        }

        clearStringTable();
        closeResource();
        stringCount = last0 + last1;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(pairReprItem, 0, stringOffsets, 0, pairReprItem.length);
        // Index 0 of the second table is skipped because its shifted start equals the first
        // table's last end offset, which is already copied.
        System.arraycopy(reprItem, 1, stringOffsets, pairReprItem.length, reprItem.length - 1);
        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(tValues, 0, stringData, 0, tValues.length);
        System.arraycopy(last0Values, 0, stringData, tValues.length, last0Values.length);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        // Every char uses at least one byte, so a char array of the byte length is always large
        // enough.
        char[] chars = new char[length];
        int count = 0;
        int pos = offset;
        int end = offset + length;

        while(pos < end) {
            if((bytes[pos] & 128) == 0) {
                chars[count++] = (char)bytes[pos++];
            } else if((bytes[pos] & 224) == 224 && pos + 2 < end && (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                // Three-byte form: 4 bits from the lead byte and 6 from each continuation byte.
                int threeByte = (bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63;
                chars[count++] = (char)threeByte;
                pos += 3;
            } else {
                // A byte that is neither ASCII nor a well-formed, complete lead of a two- or
                // three-byte sequence aborts decoding and yields the empty string for the whole
                // entry.
                if((bytes[pos] & 192) != 192 || pos + 1 >= end || (bytes[pos + 1] & 192) != 128) {
                    return "";
                }

                // Two-byte form, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                int twoByte = (bytes[pos] & 31) << 6 | bytes[pos + 1] & 63;
                chars[count++] = (char)twoByte;
                pos += 2;
            }
        }

        return new String(chars, 0, count);
    }

    static String getStringEntry(int index) {
        try {
            int length;
            // An entry whose neighbouring offsets are equal is reported as null, not as an empty
            // string. An out-of-range index, a cleared table or an unsupported encoding also
            // yields null through the catch.
            if((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                return null;
            }
            if(!assetPath.equals("UTF-8")) {
                return new String(stringData, stringOffsets[index], length, assetPath);
            }
            return decodeUtf8(stringData, stringOffsets[index], length);
        } catch(Exception e) {
            return null;
        }
    }

    private static void clearStringTable() {
        stringData = null;
        stringOffsets = null;
        stringCount = 0;
    }

    // Replaces "%s<digit>" placeholders with the given argument.
    public static final String formatString(String format, String arg) {
        // Only '%' (37) followed by 's' and a digit (character minus 48) counts as a placeholder;
        // the digit indexes args. Example: "Score %s0!" with "12" finds '%' at 6, 's' at 7 and '0'
        // at 8, so result becomes "Score 12" and start moves to 9; no '%' follows, so "!" is
        // appended.
        String[] args = new String[]{arg};
        String source = format;
        String result = "";
        // A string without '%' is returned as is.
        if(source.indexOf(37) < 0) {
            return source;
        }

        int start = 0;
        int pos = 0;
        do {
            if((pos = source.indexOf(37, pos)) >= 0 && pos != source.length() - 1) {
                if(source.charAt(pos + 1) == 's') {
                    int argIndex = -1;
                    if(pos + 2 < source.length()) {
                        argIndex = source.charAt(pos + 2) - 48;
                    }

                    if(argIndex >= 0 && argIndex <= 9) {
                        String head = (new StringBuffer()).append(result).append(source.substring(start, pos)).toString();
                        result = (new StringBuffer()).append(head).append(args[argIndex]).toString();
                        pos = start = pos + 3;
                    } else {
                        // A '%s' without a digit stays literal; text is copied out only when a
                        // placeholder is replaced or at the end.
                        ++pos;
                    }
                } else {
                    ++pos;
                }
            } else {
                // Reached when no '%' remains or it is the last character; the tail from start is
                // appended and pos = -1 ends the loop.
                result = (new StringBuffer()).append(result).append(source.substring(start)).toString();
                pos = -1;
            }
        } while(pos >= 0);

        return result;
    }

    private static void closeStore() {
        if(saveStore == null) {
            return;
        }

        // Errors on close are ignored, and the field is cleared either way, so a second call does
        // nothing.
        try {
            saveStore.closeRecordStore();
        } catch(RecordStoreException e) {
        }

        saveStore = null;
    }

    private static void openStore(String storeName) throws RecordStoreException {
        // The true argument creates a missing store instead of raising an error for it.
        saveStore = RecordStore.openRecordStore(storeName, true);
    }

    private static byte[] readRecord(String storeName) {
        byte[] bytes = null;

        try {
            openStore(storeName);
            // Only record ID 1 is read; an empty store gives null, as does any RMS error.
            if(saveStore.getNumRecords() > 0) {
                bytes = saveStore.getRecord(1);
            }
        } catch(RecordStoreException e) {
            (new StringBuffer()).append("ERROR! Failed reading from RMS: ").append(e);
            bytes = null;
        }

        // The store is closed on every path, including after an error.
        closeStore();
        return bytes;
    }

    public static void setFillValue(int fill) {
        // Refills only when the value changes or on first use; the buffer is a fixed 64x64 array
        // of 4096 entries.
        if(fill != fillValue || fillBuffer == null) {
            fillValue = fill;
            if(fillBuffer == null) {
                fillBuffer = new int[64 * 64];
            }

            // The update expression runs after the decrement in the body, so indexes 4095 down to
            // 0 are each written once.
            for(int i = 64 * 64; i > 0; fillBuffer[i] = fill) {
                --i;
            }
        }
    }

    public static void fillClippedRect(Graphics g, int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        // The right and bottom edges are the nearer of the rectangle's and the clip's; a rectangle
        // at x 10 with width 100 against a clip spanning 0 to 80 gives left 10 and visibleWidth
        // 70.
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if(visibleWidth > 0 && visibleHeight > 0) {
            setClip(left, top, visibleWidth, visibleHeight);
            // Every fillBuffer entry holds the same colour, so the row layout does not matter
            // while the area fits in its 4096 entries.
            if(visibleWidth * visibleHeight < 64 * 64) {
                drawRgbTile(g, fillBuffer, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true, true, 0);
            } else {
                // Too large for the fill buffer: cover the area in 64x64 tiles.
                int right = visibleWidth + left;
                int bottom = visibleHeight + top;

                // Tiles step by 64 from left and top, and the clip set above trims the overhang. A
                // 100x50 area (5000 entries) gives tiles at left and left + 64 in one row.
                for(int tileX = left; tileX < right; tileX += 64) {
                    for(int tileY = top; tileY < bottom; tileY += 64) {
                        drawRgbTile(g, fillBuffer, 0, 64, tileX, tileY, 64, 64, true, true, 0);
                    }
                }
            }

            setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    static void drawBorder(Graphics g, int x, int y, int width, int height, int colorWithAlpha) {
        // The top byte becomes a uniform alpha for all four edges; the low 24 bits go to drawLine
        // as the colour, which it ORs into its pixels.
        int alpha = colorWithAlpha >>> 24;
        int rgb = colorWithAlpha & 16777215;
        // drawLine stops one pixel short of its far end, so these offsets draw each corner once:
        // (x, y) by the left edge, (x+width, y) by the right edge, and both bottom corners by the
        // bottom edge. This avoids blending any corner twice.
        drawLine(g, x + 1, y, x + width, y, rgb, alpha, alpha);
        drawLine(g, x, y, x, y + height, rgb, alpha, alpha);
        drawLine(g, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawLine(g, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }

    static final int duplicateGreen(int val) {
        // Copies bits 16-23 into bits 8-15 and 0-7 and keeps the top 16 bits, so 0x12345678
        // becomes 0x12343434.
        int g8 = val >> 16 & 255 & 255;
        return val & -65536 | g8 << 8 | g8;
    }

    private static void applyStyle(int which) {
        // Values 0, 1, 7, 9 and any unknown value leave the parameters untouched.
        switch(which) {
            case 0:
            case 1:
            case 7:
                break;
            case 8:
                // Band defaults: start 0, width 40, white, no centering, shift 8 (peak level 255),
                // and mode -1, which keeps the caller's alpha choice. The case then falls through
                // to break.
                actorStates2[8][1] = 0;
                actorStates2[8][2] = 40;
                actorStates2[8][3] = 16777215;
                actorStates2[8][4] = 0;
                actorStates2[8][5] = 8;
                actorStates2[8][0] = -1;
            case 9:
            default:
                break;
            case 10:
                // Fade at full level 255, again with mode -1.
                actorStates2[10][1] = 255;
                actorStates2[10][0] = -1;
        }

    }

    static final void setFlag(int flag) {
        drawFlags |= 1 << flag;

        if(((1 << flag) & 639) != 0) {
            drawFlags &= -640;
        }

        // Flags 0-4 (mask 31) are also recorded in dataSize.
        if(((1 << flag) & 31) != 0) {
            dataSize |= 1 << flag;
        }
    }

    static final void nextFrame() {
        // -257 is the complement of 256, so only bit 8, the glowing band, is cleared; the band has
        // to be set again for each frame to stay on.
        drawFlags &= -257;
    }

    static final boolean getFlag(int flag) {
        return(drawFlags & 1 << flag) != 0;
    }

    // 1 forces false, 2 forces true, anything else keeps the given value.
    private static final boolean resolveAlphaFlag(boolean value, int mode) {
        if(mode == 1) {
            return false;
        } else if(mode == 2) {
            return true;
        } else {
            return value;
        }
    }

    static final int[] drawImageRegion(Graphics g, Image img, int x, int y, int width, int height, int flags, boolean transparent, boolean useAlpha) {
        int[] pix = ImageData.getPixelBuffer();
        // Copies the image's top-left width x height pixels with scan length width, so the buffer
        // must hold at least width * height ints.
        img.getRGB(pix, 0, width, 0, 0, width, height);
        return applyEffects(g, pix, x, y, width, height, flags, transparent, useAlpha);
    }

    // Applies the active effect (bit 10: fade, bit 8: glowing band) and returns the
    // resulting pixels, or null when no effect applies.
    static final int[] applyEffects(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean transparent, boolean useAlpha) {
        forceAlpha = transparent;
        scaledWidth = width;
        scaledHeight = height;
        // 0xd80 covers bits 7, 8, 10 and 11; when any of them is set the pixels are transformed
        // first, and bit 2 of transform swaps the reported width and height.
        if((drawFlags & 0xd80) != 0) {
            if((transform & 4) != 0) {
                scaledWidth = height;
                scaledHeight = width;
                width = scaledWidth;
                height = scaledHeight;
            }

            pixels = ImageData.transformPixels(pixels, width, height, transform);
        }

        int[] output = ImageData.ensurePixelBuffer(pixels, width, height);
        // Bit 11 skips both effects and leads to null.
        if((drawFlags & 0x800) == 0) {
            if((drawFlags & 0x400) != 0) {
                boolean keepAlpha = resolveAlphaFlag(useAlpha, actorStates2[10][0]);
                int level = actorStates2[10][1];
                int count = width * height;
                // The level is clamped to 0..255. With keepAlpha the source alpha is scaled
                // instead: alpha 255 at level 128 gives 255 * 128 >> 8 = 127.
                int alpha = (level < 0 ? 0 : (level > 255 ? 255 : level)) & 0xff;
                if(keepAlpha) {
                    while(count > 0) {
                        --count;
                        int sourceAlpha = pixels[count] >>> 24;
                        output[count] = pixels[count] & 16777215 | (sourceAlpha * alpha >> 8 & 255) << 24;
                    }
                } else if(transparent) {
                    // Magenta pixels (0xFF00FF) become fully transparent; all others take the fade
                    // alpha.
                    int alphaBits = alpha << 24;

                    while(count > 0) {
                        --count;
                        // Magenta marks transparent pixels.
                        if((pixels[count] & 16777215) != 16711935) {
                            output[count] = pixels[count] & 16777215 | alphaBits;
                        } else {
                            output[count] = 0;
                        }
                    }
                } else {
                    int alphaBits = alpha << 24;

                    while(count > 0) {
                        --count;
                        output[count] = pixels[count] & 16777215 | alphaBits;
                    }
                }

                // The output now always carries per-pixel alpha, which forceAlpha records.
                forceAlpha = true;
                return output;
            }

            // The band runs only when bit 8 is set and bit 7 is clear.
            if((drawFlags & 0x80) == 0 && (drawFlags & 0x100) != 0) {
                boolean keepAlpha = resolveAlphaFlag(useAlpha, actorStates2[8][0]);
                int bandStart = actorStates2[8][1];
                int bandWidth = actorStates2[8][2];
                int color = actorStates2[8][3] & 16777215;
                int shift = actorStates2[8][5];
                int maxLevel = (1 << shift) - 1;
                int index = 0;
                // With the centering switch on, bandStart is treated as a screen x: it is
                // converted to a column and moved back by half the width, so the band is centred
                // on that screen column.
                if(actorStates2[8][4] != 0) {
                    bandStart = bandStart - x - (bandWidth >> 1);
                }

                // The unmodified pixels are drawn first, so output holds only the band overlay in
                // the band colour.
                drawRgbTile(g, pixels, 0, width, x, y, width, height, true, true, 0);
                if(!keepAlpha) {
                    for(int row = 0; row < height; ++row) {
                        for(int col = 0; col < width; ++col) {
                            int bandLevel = 0;
                            // Only pixels with nonzero alpha strictly inside the band are lit.
                            // With width 40 (half 20) and shift 8: the centre gives 255 - (0 - 1)
                            // / 20 = 255, distance 10 gives 255 - 2559 / 20 = 128, and distance 19
                            // gives 255 - 4863 / 20 = 12.
                            if(col > bandStart && col < bandStart + bandWidth && (pixels[index] & -16777216) != 0) {
                                int distance = col - (bandStart + (bandWidth >> 1));
                                bandLevel = maxLevel - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
                            }

                            output[index] = (bandLevel & 255) << 24 | color;
                            ++index;
                        }
                    }
                } else {
                    for(int row = 0; row < height; ++row) {
                        for(int col = 0; col < width; ++col) {
                            int bandLevel = 0;
                            if(col > bandStart && col < bandStart + bandWidth && (pixels[index] & -16777216) != 0) {
                                int distance = col - (bandStart + (bandWidth >> 1));
                                // Without the -1, distance 10 gives 255 - 2560 / 20 = 127, and the
                                // level is then scaled by the source alpha; a half-transparent
                                // pixel (128) at the centre gets 128 * 255 >> 8 = 127.
                                bandLevel = maxLevel - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
                            }

                            output[index] = ((pixels[index] >>> 24) * bandLevel >> 8 & 255) << 24 | color;
                            ++index;
                        }
                    }
                }

                forceAlpha = true;
                return output;
            }
        }

        // Null when bit 11 is set, when no effect bit is on, or when bit 8 is on together with bit
        // 7.
        return null;
    }

    static void drawThickLine(Graphics g, int thickness, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int spanX = x1 >= x2 ? x1 - x2 : x2 - x1;
        int spanY = y1 >= y2 ? y1 - y2 : y2 - y1;

        // Six one-pixel strands at offsets -3 to 2 across the dominant axis. Each passes alpha 0
        // and 255, so every strand fades from transparent at (x1, y1) to opaque at (x2, y2).
        for(int offset = -3; offset < 3; ++offset) {
            if(spanX > spanY) {
                drawLine(g, x1, y1 + offset, x2, y2 + offset, color, 0, 255);
            } else {
                drawLine(g, x1 + offset, y1, x2 + offset, y2, color, 0, 255);
            }
        }

    }

    // Anti-aliased line in 16.16 fixed point, with alpha fading from alphaStart to alphaEnd.
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The x-major branch runs when the horizontal extent is strictly larger; ties take the
        // vertical branch.
        if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // The alpha ends are swapped along with the points, so the fade stays tied to the
            // original endpoints while the loop always walks left to right.
            if(x2 < x1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swap;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if(spanX != 0) {
                // Slope in 16.16 fixed point: spanX 4 and spanY 1 give 16384, a quarter pixel per
                // column.
                slope = (spanY << 16) / spanX;
            }

            int x = x1;
            // y starts one slope step past y1.
            int yFixed = (y1 << 16) + slope;
            int alphaStep = 0;
            if(spanX != 0) {
                alphaStep = (alphaEnd - alphaStart << 16) / spanX;
            }

            int[] pixels = ImageData.getPixelBuffer();
            int alphaFixed = alphaStart << 16;

            // x2 is excluded, so a zero-length line draws nothing and the far-end pixel is not
            // drawn.
            for(; x < x2; ++x) {
                int y = yFixed >> 16;
                int fraction = yFixed & 65535;
                // Coverage is split between rows y and y + 1 by the fraction. The weight (0..255)
                // times alpha << 16, masked to the top byte, gives about weight * alpha / 256:
                // fraction 0 at alpha 255 gives 254 and 0, and fraction 0x8000 gives 126 and 127.
                // The colour must have no alpha bits, because it is ORed in.
                pixels[0] = (65535 - fraction >> 8) * alphaFixed & -16777216 | color;
                pixels[1] = (fraction >> 8) * alphaFixed & -16777216 | color;
                // A 1-wide, 2-tall tile draws both rows in one call.
                drawRgbTile(g, pixels, 0, 1, x, y, 1, 2, true, true, 0);
                yFixed += slope;
                alphaFixed += alphaStep;
            }

            return;
        }

        // The y-major branch mirrors the one above with x and y exchanged, walking top to bottom
        // with the alpha ends swapped along with the points.
        if(y2 < y1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = swap;
        }

        int spanX = x2 - x1;
        int spanY = y2 - y1;
        int slope = 0;
        if(spanY != 0) {
            // Horizontal step per row in 16.16 fixed point.
            slope = (spanX << 16) / spanY;
        }

        int y = y1;
        int xFixed = (x1 << 16) + slope;
        int alphaStep = 0;
        if(spanY != 0) {
            alphaStep = (alphaEnd - alphaStart << 16) / spanY;
        }

        int alphaFixed = alphaStart << 16;
        int[] pixels = ImageData.pixelBuffer;

        for(; y < y2; ++y) {
            int x = xFixed >> 16;
            int fraction = xFixed & 65535;
            pixels[0] = (65535 - fraction >> 8) * alphaFixed & -16777216 | color;
            pixels[1] = (fraction >> 8) * alphaFixed & -16777216 | color;
            // Here the two pixels sit side by side, so the tile is 2 wide with scan length 2.
            drawRgbTile(g, pixels, 0, 2, x, y, 2, 1, true, true, 0);
            xFixed += slope;
            alphaFixed += alphaStep;
        }
    }
}
