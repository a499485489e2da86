/**
 * Speeds and offsets of the game. Positions are fixed point with 8 fraction bits (256 = 1 px);
 * speeds are turned into a step with frameTime * speed * 24 / 1000, so 256 = one 24 px tile per
 * second.
 */
public interface GameConstants {
    /** Player: top walking speed; every speed is capped at it. */
    int MAX_SPEED = 1536;
    /** Player: speed while pushing. */
    int PUSH_SPEED = 512;
    /** Player: speed when pushing against the facing. */
    int SLOW_SPEED = 256;
    /** Player: starting horizontal and vertical speeds. */
    int BASE_SPEED_X = 1280;
    int BASE_SPEED_Y = 1280;
    /** Actor: vertical speed of the chasing modes. */
    int MOVE_TICK = 768;
    /** Actor: top charge speed, reached in steps of 512. */
    int GIANT_SPEED = 2048;
    /** Walker actor: falling and walking speeds. */
    int FALL_SPEED = 2048;
    int WALK_SPEED = 1024;
    /** Actor: height a dropped object starts above, and lands below, its mark (24 px). */
    int DROP_OFFSET = 6144;
    /** Actor: one-off moves of a jump, leap and flight (12 px). */
    int JUMP_OFFSET = 3072;
    int LEAP_OFFSET = 3072;
    int FLY_OFFSET = 3072;
    /** Actor: fall added per frame before and after the fast fall starts (1 px, 4 px). */
    int SLOW_FALL = 256;
    int FAST_FALL = 1024;
    /** Actor: height above the player while biting (24 px). */
    int BITE_OFFSET = 6144;
    /** Actor: downward drift per frame (2 px). */
    int DRIFT_SPEED = 512;
    /** Auto-scroll speed. */
    int SCROLL_SPEED = 512;
    /** Camera step per frame in auto-scroll (8 px); under twice the 3072 snap distance. */
    int CAMERA_STEP = 2048;
}
