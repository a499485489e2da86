import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of one Sprite sheet (its points tables: per point a frame, a duration in
 * ms and an offset) at a screen position; the statics hold the background tile layers.
 */
public final class Animation {

    /**
     * Per layer: [0] tile size, [1] the flag given to setLayer, [2] width and [3] height in tiles,
     * [4] width and [5] height in pixels, [12] scroll x and [13] scroll y in pixels.
     */
    static int[][] layerInfo = new int[5][14];
    private static byte[][] layerTiles = new byte[5][];
    private static byte[][] layerFlags = new byte[5][];
    private static Sprite[] layerSheets = new Sprite[5];
    private static Graphics[] layerTargets = new Graphics[5];

    /** The sheet whose animations are played. */
    Sprite sprite;
    /** Id of the animation playing, -1 before the first play. */
    int animation = -1;
    /** Index of the current point of the animation. */
    int frame;
    /** Screen position the animation is drawn at. */
    int x;
    int y;
    /** Blend colour passed to the sheet when drawing; -1 = none. */
    int tint = -1;
    private int loopCount;
    private int loopsLeft;
    private int elapsed;
    private int speed;
    private boolean done;

    final void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    /**
     * Starts an animation that plays loops times (-1 = forever); the animation already playing
     * is left running.
     */
    final void play(int anim, int loops) {
        play(anim, loops, false);
    }

    /**
     * With restart set, the animation starts again from its first point even if it is the one
     * already playing.
     */
    final void play(int anim, int loops, boolean restart) {
        if (!restart && anim == this.animation) {
            return;
        }
        this.animation = anim;
        this.loopCount = loops;
        restart();
    }

    final void restart() {
        this.loopsLeft = this.loopCount;
        this.frame = 0;
        this.elapsed = 0;
        this.done = false;
    }

    final int getFrameCount() {
        return this.sprite.getPointCount(this.animation);
    }

    final boolean isDone() {
        return this.done;
    }

    final void setSpeed(int rate) {
        this.speed = rate;
    }

    /**
     * Draws like draw(): the callers (Actor.drawActor, the camera cursor, the quick-time icons,
     * the message speaker) set x and y just before it as their draw call.
     */
    final void tick() {
        draw();
    }

    /**
     * Advances by dt ms; each point lasts its tag in ms (0 counts as 1). After the last point
     * the animation wraps while loops are left and is done otherwise, staying on that point.
     */
    final void update(int dt) {
        if (this.done || this.animation < 0) {
            return;
        }
        this.elapsed += dt;
        int duration;
        while (this.elapsed >= (duration = Math.max(1, this.sprite.getPointTag(this.animation, this.frame)))) {
            this.elapsed -= duration;
            if (this.frame + 1 < this.sprite.getPointCount(this.animation)) {
                this.frame++;
            } else if (this.loopsLeft < 0 || this.loopsLeft > 1) {
                if (this.loopsLeft > 0) {
                    this.loopsLeft--;
                }
                this.frame = 0;
            } else {
                this.elapsed = 0;
                this.done = true;
                return;
            }
        }
    }

    /**
     * Draws the current point on the shared screen Graphics at (x, y) plus the point's offset,
     * then advances by the rate setSpeed gave since the last draw (Actor.getSpeed sets it each
     * update; animations without it are advanced by their owners through update).
     */
    final void draw() {
        if (this.animation < 0) {
            return;
        }
        this.sprite.drawPoint(GraphicsUtil.screenGraphics, this.animation, this.frame, this.x, this.y, 0, 0, this.tint);
        int dt = this.speed;
        this.speed = 0;
        update(dt);
    }

    /**
     * Builds a layer from three map blocks: sizeData = u16 width, u16 height (tiles); tileData = one tile
     * byte per cell, row by row (255 = empty); flagData = one flag byte per cell (bit 0 flips x, bit 1
     * flips y) or nothing.
     */
    static void setLayer(int layer, byte[] sizeData, byte[] tileData, byte[] flagData, Sprite tileset, int flag) {
        int[] info = layerInfo[layer];
        info[0] = 24;
        info[1] = flag;
        info[2] = ((sizeData[0] & 0xFF) << 8) | (sizeData[1] & 0xFF);
        info[3] = ((sizeData[2] & 0xFF) << 8) | (sizeData[3] & 0xFF);
        info[4] = info[2] * 24;
        info[5] = info[3] * 24;
        info[12] = 0;
        info[13] = 0;
        layerTiles[layer] = tileData;
        layerFlags[layer] = flagData;
        layerSheets[layer] = tileset;
    }

    static void clearLayer(int layer) {
        layerInfo[layer] = new int[14];
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerSheets[layer] = null;
    }

    static void reset() {
        for (int layer = 0; layer < 5; layer++) {
            clearLayer(layer);
            layerTargets[layer] = null;
        }
    }

    static void setLayerPosition(int layer, int x, int y) {
        layerInfo[layer][12] = x;
        layerInfo[layer][13] = y;
    }

    static int getLayerScrollY(int layer) {
        return layerInfo[layer][13];
    }

    /** Tile number (0..255) at column x, row y. */
    static int getTile(int layer, int x, int y) {
        return layerTiles[layer][y * layerInfo[layer][2] + x] & 0xFF;
    }

    static int getTileFlags(int layer, int x, int y) {
        int cell = y * layerInfo[layer][2] + x;
        return cell < layerFlags[layer].length ? layerFlags[layer][cell] & 0x3 : 0;
    }

    /**
     * Sets the Graphics the layer is drawn on and draws it there at once; null detaches it.
     */
    static void setGraphics(Graphics g, int layer) {
        layerTargets[layer] = g;
        drawLayer(layer);
    }

    /**
     * Draws the tiles of a layer that fall on the screen, at its scroll position, on the
     * Graphics given to setGraphics.
     */
    static void drawLayer(int layer) {
        Graphics g = layerTargets[layer];
        int[] info = layerInfo[layer];
        if (g == null || layerTiles[layer] == null) {
            return;
        }
        int firstCol = Math.max(0, info[12] / 24);
        int firstRow = Math.max(0, info[13] / 24);
        int lastCol = Math.min(info[2] - 1, (info[12] + GraphicsUtil.screenWidth - 1) / 24);
        int lastRow = Math.min(info[3] - 1, (info[13] + GraphicsUtil.screenHeight - 1) / 24);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = getTile(layer, col, row);
                if (tile < 255) {
                    // A flipped tile is mirrored around its origin, so it is drawn one tile
                    // further right or down.
                    int transform = getTileFlags(layer, col, row);
                    int x = col * 24 - info[12] + ((transform & 0x1) != 0 ? 24 : 0);
                    int y = row * 24 - info[13] + ((transform & 0x2) != 0 ? 24 : 0);
                    layerSheets[layer].drawFrame(g, tile, x, y, transform, 0, 0);
                }
            }
        }
    }
}
