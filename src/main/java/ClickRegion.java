/**
 * A rectangular touch region with the id it reports when pressed.
 */
public final class ClickRegion {
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    final int id;

    ClickRegion(int x, int y, int w, int h, int id) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.id = id;
    }

    final boolean contains(int px, int py) {
        return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
    }
}
