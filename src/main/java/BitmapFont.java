import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 1-bit bitmap font read from a resource: u8 height, u16 glyph count, then per glyph u16 char,
 * u8 width and height rows of (width + 7) / 8 bytes, most significant bit first. Glyphs are drawn
 * in the primary colour with a one pixel outline in the secondary colour, through a shared cache
 * of rendered glyph images.
 */
public final class BitmapFont {
    static int cacheSize;
    static Image[] cachedImages;
    /** Per cache slot: font and palette of the image; cachedChars holds its char. */
    static int[] cachedCodes;
    static String cachedChars;
    static int cacheCount;
    private static int fontCount;
    private static int nextSlot;

    int spaceWidth;
    private final int fontId;
    private int height;
    private char[] codes = new char[0];
    private int[] widths;
    private byte[][] bitmaps;
    private int palette;
    private int primaryColor = 0xFFFFFF;
    private int secondaryColor = 0;

    BitmapFont(String name) {
        this.fontId = fontCount++;
        InputStream in = getClass().getResourceAsStream(name);
        try {
            DataInputStream data = new DataInputStream(in);
            this.height = data.readUnsignedByte();
            int count = data.readUnsignedShort();
            this.codes = new char[count];
            this.widths = new int[count];
            this.bitmaps = new byte[count][];
            for (int i = 0; i < count; i++) {
                this.codes[i] = data.readChar();
                this.widths[i] = data.readUnsignedByte();
                this.bitmaps[i] = new byte[this.height * ((this.widths[i] + 7) >> 3)];
                data.readFully(this.bitmaps[i]);
            }
            data.close();
        } catch (IOException e) {
        }
    }

    final int getHeight() {
        return this.height;
    }

    private int indexOf(char c) {
        for (int i = 0; i < this.codes.length; i++) {
            if (this.codes[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** Advance width; a char the font lacks is as wide as a space. */
    final int charWidth(char c) {
        int i = indexOf(c);
        return i < 0 ? this.spaceWidth : this.widths[i];
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final void setPrimaryColor(int color) {
        this.primaryColor = color;
    }

    final void setSecondaryColor(int color) {
        this.secondaryColor = color;
    }

    /**
     * Draws a glyph with its top-left ink pixel at (x, y); the outline lies one pixel around it.
     */
    final void drawChar(Graphics g, char c, int x, int y) {
        int glyph = indexOf(c);
        if (glyph < 0 || this.widths[glyph] == 0) {
            return;
        }
        int code = (this.fontId << 8) | this.palette;
        int slot = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (cachedCodes[i] == code && cachedChars.charAt(i) == c) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            // A full cache reuses its slots in turn.
            if (cacheCount < cacheSize) {
                slot = cacheCount++;
            } else {
                slot = nextSlot;
                nextSlot = (nextSlot + 1) % cacheSize;
            }
            cachedImages[slot] = renderGlyph(glyph);
            cachedCodes[slot] = code;
            cachedChars = cachedChars.substring(0, slot) + c + cachedChars.substring(slot + 1);
        }
        g.drawImage(cachedImages[slot], x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
    }

    private Image renderGlyph(int glyph) {
        int w = this.widths[glyph];
        int iw = w + 2;
        int[] argb = new int[iw * (this.height + 2)];
        // The outline pass covers each ink pixel's 3 x 3 block, then the ink is laid over it.
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < this.height; row++) {
                for (int col = 0; col < w; col++) {
                    if ((this.bitmaps[glyph][row * ((w + 7) >> 3) + (col >> 3)] & (0x80 >> (col & 7))) == 0) {
                        continue;
                    }
                    if (pass == 0) {
                        for (int d = 0; d < 9; d++) {
                            argb[(row + d / 3) * iw + col + d % 3] = 0xFF000000 | this.secondaryColor;
                        }
                    } else {
                        argb[(row + 1) * iw + col + 1] = 0xFF000000 | this.primaryColor;
                    }
                }
            }
        }
        return Image.createRGBImage(argb, iw, this.height + 2, true);
    }
}
