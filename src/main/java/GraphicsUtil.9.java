/*
 * Holds the shared static state of one game screen and keeps a per-tile collision grid of flag
 * bits: convertTiles fills it from level tile codes, updateObjectFlags and the
 * applyObjectFlags/applySpriteFlags pair stamp actors onto it, and the isBlocked/isLineBlocked
 * queries read it through hasTileFlag using 24-pixel tiles. Scripted events are stored as raw byte
 * records by storeEvent, located by id with findEvent and run by executeEvent. enqueueEvent and
 * dequeueEvent manage a 15-slot ring buffer whose slots can point at a stored record that runs
 * when the slot is dequeued. Unpausing through setPaused settles the active entity's pending
 * attack and phase.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {

    private static Actor actorTable;
    static ClickRegion activeEvent;
    public static Entity activeGame;
    public static CombatUnit currentLevel;
    private static Animation ballSprite;
    private static byte actionPhase;
    static boolean hasTarget;
    /**
     * Parallel to boundsMin and tileMap; executeEvent type 65 shifts all three together and
     * actorCount2 counts their used entries.
     */
    private static int[] actorIds;
    private static int[][] boundsMin;
    private static int[][] tileMap;
    private static Actor[] actors;
    private static int miniTimer;
    private static int currentState2;
    private static String currentText;
    private static int dialogX;
    private static int dialogY;
    private static int cameraX3;
    private static int cameraY3;
    private static int lastItem;
    private static String bannerText;
    private static Sprite[] actorSprites;
    private static int[] eventIds;
    /**
     * Raw event records: byte 0 is the type, bytes 1-2 the short id that findEvent matches, and
     * arguments start at byte 3; at most 200 are stored.
     */
    private static byte[][] eventQueue;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static int eventCount;
    private static int[] bonusX;
    private static boolean actionPending;
    private static int[] keyStates;
    private static byte[] byteTable;
    private static Animation[] actorStates;

    private static int[] itemCounts;
    private static int[] dropCounts;
    private static int optionIndex;
    private static int[] itemX;
    private static int[] actorStates3;
    /**
     * Ring-buffer slot markers: -1 means empty, otherwise the queued type plus 272, so any
     * accepted type of 0 or more stays non-negative.
     */
    private static int[] cacheY;
    private static int[] animStartFrames;
    /**
     * cameraX is the ring buffer's head (next slot to dequeue) and cameraY its tail (next slot to
     * fill), both taken modulo 15.
     */
    private static int cameraX;
    private static int cameraY;
    private static Animation playerSprite;
    private static Animation cancelCursor;
    private static int[] hitBoxes;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static boolean selectPressed;
    private static boolean confirmPressed;
    private static boolean audioReady;
    private static Player player;
    private static InputStream resourceStream;
    private static ByteArrayInputStream[] soundStreams;
    private static long startTime;
    private static String[] labels;
    private static boolean flagSoundOn;
    private static boolean flagTouched;
    private static boolean running;
    private static boolean dirty3;

    private static int[][] levelGrid;
    static int aiState;
    private static Animation cameraLayer;
    /**
     * Collision flags indexed [column][row] by tile, as hasTileFlag reads them; each byte is a set
     * of bits ORed and cleared independently.
     */
    private static byte[][] collisionMap;
    private static Animation brickA;
    private static Actor currentObject;
    private static int actorCount2;
    private static int[] colorBuffer;
    public static boolean isPaused;
    public static int levelIndex;
    public static Sprite[] spriteSheets;
    private static int[] enemyX;

    /**
     * Unpausing requires activeGame to be non-null because it is dereferenced at once. If a
     * pending target is locked, the phase is reset before the attack and the pending target is
     * dropped, so it attacks at most once; the entity is then finished if done, and the scene is
     * reset if still active.
     */
    static void setPaused(boolean paused) {
        if (paused) {
            isPaused = true;
        } else {
            isPaused = false;
            if (activeGame.pendingTarget != null && activeGame.pendingTarget.isLocked()) {
                activeGame.setPhase(0);
                activeGame.pendingTarget.attackFrom(activeGame);
                activeGame.pendingTarget = null;
            } else {
                activeGame.setPhase(0);
            }
            if (activeGame.isDone()) {
                activeGame.finish();
            }
            if (isSceneActive()) {
                resetScene();
            }
        }
    }

    /**
     * A null target leaves the current target and cursor untouched. The cursor sprite is created
     * lazily from sheet 51 and kept until clearTarget.
     */
    private static void setTarget(Actor target, int yOffset, int mode) {
        if (target == null) {
            return;
        }
        actorTable = target;
        if (cameraLayer == null) {
            cameraLayer = new Animation();
            cameraLayer.setSprite(spriteSheets[51]);
        }

        int anim;

        // Levels 1 and 6 use mode 70 and 69 for anims 6 and 5 before any state is checked.
        // Otherwise anim 0 or 1 is chosen when no overlay, dialog, prompt or blocking event is
        // active, or when input is locked; anim 1 for the listed level 4 and 5 event params; anim
        // 2 for everything else.
        if ((levelIndex == 1 || levelIndex == 6) && mode == 70) {
            anim = 6;
        } else if ((levelIndex == 1 || levelIndex == 6) && mode == 69) {
            anim = 5;
        } else if (activeGame.fadeOverlay == null
				&& (activeGame.eventInfo == null || activeGame.eventInfo.kind != 3
						|| activeGame.eventInfo.param == -1 || activeGame.eventInfo.param == 13)
                && activeGame.pendingDialog == null && activeGame.pendingPrompt == null && (activeGame.statusFlags == null || activeGame.statusFlags.statusValues[1] != 2)
                || activeGame.inputLocked) {
            if ((activeGame.statusFlags != null && activeGame.statusFlags.statusValues[1] == 0 || activeGame.eventInfo != null && activeGame.eventInfo.kind == 0 || activeGame.eventInfo != null && activeGame.eventInfo.kind == 3 && activeGame.eventInfo.param == -1 && levelIndex == 5 || activeGame.eventInfo != null && activeGame.eventInfo.kind == 3 && activeGame.eventInfo.param == 13 && levelIndex == 5) && !activeGame.inputLocked) {
                anim = 1;
            } else {
                anim = 0;
            }
        } else if ((levelIndex == 4 && activeGame.eventInfo != null && activeGame.eventInfo.param == 0) || (levelIndex == 5 && activeGame.eventInfo != null && (activeGame.eventInfo.param == 2 || activeGame.eventInfo.param == 3))) {
            anim = 1;
        } else {
            anim = 2;
        }

        cameraLayer.play(anim, -1);
        // The cursor's stored position is the target's screen position with yOffset added to y,
        // taken once here and not followed afterwards.
        cursorTargetX = target.getScreenX();
        cursorTargetY = target.getScreenY() + yOffset;
        audioReady = true;
    }

    /**
     * Undoes setTarget; since cameraLayer becomes null, the next setTarget builds a fresh
     * animation.
     */
    static void clearTarget() {
        cameraLayer = null;
        audioReady = false;
        actorTable = null;
    }

    /**
     * Does nothing unless the state is -1, so calling it in any other state has no effect; from -1
     * it moves to 0 on bonus levels and stays at -1 otherwise.
     */
    static void advanceState() {
        if (currentState2 == -1) {
            if (isBonusLevel()) {
                setState(0);
            } else {
                setState(-1);
            }
        }
    }

    /**
     * The x argument is ignored and the text is always placed at x 320; the string comes from
     * getStringEntry using enemyX[index] as the lookup.
     */
    private static void showText(int unused1, int yPos, int index) {
        currentText = getStringEntry(enemyX[index]);
        dialogX = 320;
        dialogY = yPos;
    }

    /**
     * States 0-4 show text slot 0-4 (state 0 at y -60, the rest at y 90), state 1 also starts
     * actions on currentLevel and activeGame when present, and -1 and -2 clear the text; any other
     * value only records the state.
     */
    static void setState(int state) {
        switch (state) {
            case -2:
                currentText = null;
                break;
            case -1:
                currentText = null;
                break;
            case 0:
                showText(320, -60, 0);
                break;
            case 1:
                showText(320, 90, 1);
                if (currentLevel != null) {
                    currentLevel.setAction(36, 1);
                }
                if (activeGame != null) {
                    activeGame.setAction(17, -1);
                }
                break;
            case 2:
                showText(320, 90, 2);
                break;
            case 3:
                showText(320, 90, 3);
                break;
            case 4:
                showText(320, 90, 4);
        }
        // The timer restarts on every call, even when the same state is set again.
        currentState2 = state;
        miniTimer = 0;
    }

    /**
     * Caches the entity's screen position when it is set; a null entity leaves the previous cached
     * position in place.
     */
    private static void setScreen(Entity entity) {
        activeGame = entity;
        if (entity != null) {
            cameraX3 = activeGame.getScreenX();
            cameraY3 = activeGame.getScreenY();
        }
    }

    /**
     * The old entity's phase is reset before it is replaced, and the new one's is reset again
     * before beginEntity, so neither is left mid-phase.
     */
    private static void openScreen(int type) {
        if (activeGame != null) {
            activeGame.setPhase(0);
        }
        Entity screen = (Entity) Actor.findByTypeAndSerial(type, 10);
        setScreen(screen);
        // Passing -1 as the destination asks findByTypeAndSerial for type -1; the clear branch of
        // linkScreens runs whenever that lookup returns null.
        linkScreens(type, -1);
        if (activeGame != null) {
            activeGame.setPhase(0);
            beginEntity(activeGame, 500);
        }
    }

    /**
     * The source entity of fromType must exist, since it is used without a null check; when no
     * destination is found, its target is cleared and its phase reset to 0.
     */
    static void linkScreens(int fromType, int toType) {
        Entity from = (Entity) Actor.findByTypeAndSerial(fromType, 10);

        Actor to;

        if ((to = Actor.findByTypeAndSerial(toType, 10)) != null) {
            from.linkTarget(to, toType);
        } else {
            from.clearTarget();
            from.setPhase(0);
        }
    }

    /**
     * Levels 3 and 7 always count as busy; otherwise busy means state -2 on a bonus level while
     * currentLevel is still running, or a boss level whose unit is waiting or moving.
     */
    static boolean isBusy() {
        return levelIndex == 3 || levelIndex == 7 || currentState2 == -2 && isBonusLevel() && currentLevel != null && !currentLevel.isStopped() || isBossLevel() && currentLevel.isWaitingOrMoving();
    }

    // Translates the level's tile codes into collision flag bits.
    private static void convertTiles(int unused) {
        // The outer index runs over the first array dimension, which hasTileFlag treats as the
        // column.
        for (int row = 0; row < collisionMap.length; row++) {
            for (int col = 0; col < collisionMap[row].length; col++) {
                // Codes are masked to 0-255; unlisted codes, like code 1, give no flags, and a
                // multi-bit value such as 68 sets bits 4 and 64 at once.
                int code = Animation.getCell(4, row, col) & 0xFF;
                byte[] cells = collisionMap[row];
                int index = col;
                int value;
                switch (code) {
                    case 1:
                        value = 0;
                        break;
                    case 2:
                        value = 2;
                        break;
                    case 3:
                        value = 32;
                        break;
                    case 4:
                        value = 3;
                        break;
                    case 6:
                        value = 68;
                        break;
                    case 10:
                        value = 17;
                        break;
                    case 255:
                        value = 1;
                        break;
                    default:
                        value = 0;
                }
                cells[index] = (byte) value;
            }
        }
    }

    /**
     * Only ORs flags onto the grid and never clears any, so it is meant to run on a grid freshly
     * filled by convertTiles.
     */
    private static void updateObjectFlags() {
        Actor nextActor;
        for (Actor actor = Actor.activeList[0]; actor != null; actor = nextActor) {
            // The next link is read before the flag calls, so the walk continues even if those
            // calls change the actor's links.
            nextActor = actor.next;
            if (actor.type == 13 && actor.isHidden() || actor.type == 19 || actor.type == 64 || actor.type == 60 && actor.params[6] == 2) {
                applyObjectFlags(actor, 0, 4, false);
            } else if (actor.type != 15 && actor.type != 17) {
                if (actor.type == 14) {
                    applyObjectFlags(actor, 0, 128, false);
                } else if (actor.type == 11 && actor.sprite != null) {
                    WalkingActor walker;
                    // Walkers using sheet 22 are stamped with alignOnly set, which marks their
                    // full frame height instead of a single row.
                    if ((walker = (WalkingActor) actor).sprite.customFont == spriteSheets[22]) {
                        applySpriteFlags(actor, walker.sprite.customFont, walker.rowTarget, actor.getScreenX(), actor.getScreenY(), true, 0);
                    } else {
                        applySpriteFlags(actor, walker.sprite.customFont, walker.rowTarget, actor.getScreenX(), actor.getScreenY(), false, 0);
                    }
                } else if (actor.type == 63 && actor.sprite != null) {
                    // A type 63 actor whose params[1] is 2 and whose frame differs from params[11]
                    // has bit 8 cleared instead of set.
                    if (actor.params[1] == 2 && actor.sprite.bold != actor.params[11]) {
                        applySpriteFlags(actor, actor.sprite.customFont, actor.sprite.bold, actor.getScreenX(), actor.getScreenY(), false, 1);
                    } else {
                        applySpriteFlags(actor, actor.sprite.customFont, actor.sprite.bold, actor.getScreenX(), actor.getScreenY(), false, 0);
                    }
                }
            } else {
                applyObjectFlags(actor, 0, 4, true);
            }
        }
    }

    /**
     * Returns true when any of the five probes hits a flag in mask 173, i.e. bits 1, 4, 8, 32 or
     * 128, so true means the spot is blocked.
     */
    static boolean isPassable(int x, int y) {
        return isAreaBlocked(x, y, 173);
    }

    /**
     * Probes the centre and four corners of a 24-pixel box from x-12 to x+11 and y-12 to y+11. For
     * x 30 and y 30 it checks tiles (1,1), (0,1), (1,1), (0,0) and (1,0).
     */
    static boolean isAreaBlocked(int x, int y, int mask) {
        return !(!hasTileFlag(x / 24, y / 24, mask) && !hasTileFlag((x - 12) / 24, (y + 11) / 24, mask) && !hasTileFlag((x + 11) / 24, (y + 11) / 24, mask) && !hasTileFlag((x - 12) / 24, (y - 12) / 24, mask) && !hasTileFlag((x + 11) / 24, (y - 12) / 24, mask));
    }

    /**
     * Checks only the tiles just below and just above the point's column, using the same ±12 box
     * edges as isAreaBlocked.
     */
    static boolean isBlockedVertical(int x, int y, int unused) {
        return hasTileFlag(x / 24, (y + 11) / 24, 173) || hasTileFlag(x / 24, (y - 12) / 24, 173);
    }

    /**
     * Checks only the tiles just left and right of the point's row, using the same box edges.
     */
    static boolean isBlockedHorizontal(int x, int y, int unused) {
        return hasTileFlag((x - 12) / 24, y / 24, 173) || hasTileFlag((x + 11) / 24, y / 24, 173);
    }

    static boolean hasTileFlag(int column, int row, int mask) {
        // A missing grid or any out-of-range tile reads as flag-free, so space off the map never
        // blocks.
        if (collisionMap == null || column >= collisionMap.length || column < 0 || row >= collisionMap[column].length || row < 0) {
            return false;
        }
        return (collisionMap[column][row] & mask) != 0;
    }

    /**
     * Integer division truncates toward zero, so pixels -1 to -23 map to tile 0 just as 0 to 23
     * do.
     */
    static int pixelToTile(int pixel) {
        return pixel / 24;
    }

    static int tileToPixel(int tile) {
        return tile * 24;
    }

    static void applyObjectFlag(Actor actor, int mode, boolean flag) {
        applyObjectFlags(actor, mode, 4, flag);
    }

    /**
     * collisionBox2 holds column offset, row offset, width and height in tiles. Mode 0 sets
     * flagBits and mode 1 clears them; any other mode changes no cells but still snaps when
     * alignOnly is set.
     */
    static void applyObjectFlags(Actor actor, int mode, int flagBits, boolean alignOnly) {
        if (actor == null || actor.collisionBox2 == null || collisionMap == null) {
            return;
        }

        int col = actor.getScreenX() / 24 + actor.collisionBox2[0];

        int unused = 0;

        int row = actor.getScreenY() / 24 + actor.collisionBox2[1];

        // Without alignment, an actor not on a tile boundary is shifted one row down; y 50 gives
        // tile row 2, and since 50 % 24 is 2, row 3 is used.
        if (!alignOnly && actor.getScreenY() % 24 > 0) {
            row++;
        }

        int cols = actor.collisionBox2[2];
        int rows = actor.collisionBox2[3];
        for (int dx = 0; dx < cols; dx++) {
            for (int dy = 0; dy < rows; dy++) {
                // Cells outside the grid are skipped one by one, so an actor partly off-map still
                // marks its on-map cells.
                if (col + dx >= 0 && row + dy >= 0 && col + dx < collisionMap.length && row + dy < collisionMap[col + dx].length) {
                    switch (mode) {
                        case 0:
                            collisionMap[col + dx][row + dy] |= flagBits;
                            break;
                        case 1:
                            collisionMap[col + dx][row + dy] &= ~flagBits;
                    }
                }
            }
        }

        // The snap happens after marking, so the marked cells come from the unsnapped position.
        if (alignOnly) {
            actor.setXFromTable(actor.getScreenX() / 24 * 24);
            actor.setYFromTable(actor.getScreenY() / 24 * 24);
        }
    }

    /**
     * Marks or clears bit 8 under a sprite frame; the width is padded by 12 pixels and the
     * footprint is centred on x.
     */
    static void applySpriteFlags(Actor actor, Sprite sprite, int frame, int x, int y, boolean alignOnly, int mode) {
        if (actor == null || collisionMap == null) {
            return;
        }
        // For a 36-pixel frame at x 100, the width becomes 48, the first column is (100 - 24 + 12)
        // / 24 = 3 and two columns are covered.
        int width = sprite.getFrameWidth(sprite.getFrameX(frame, 0)) + 12;
        int frameHeight = sprite.getFrameHeight(sprite.getFrameX(frame, 0));
        int col = (x - width / 2 + 12) / 24;
        int row = (y - 12) / 24;
        int cols;
        // Frames narrower than 24 pixels after padding cover one column, taken directly under x.
        if ((cols = width / 24) == 0) {
            cols = 1;
            col = x / 24;
        }
        int rows = 1;
        // With alignOnly, the footprint spans the frame height upward from y instead of the single
        // row at y - 12.
        if (alignOnly) {
            row = (y - frameHeight) / 24;
            rows = frameHeight / 24;
        }
        for (int dx = 0; dx < cols; dx++) {
            for (int dy = 0; dy < rows; dy++) {
                if (col + dx >= 0 && row + dy >= 0 && col + dx < collisionMap.length && row + dy < collisionMap[col + dx].length) {
                    switch (mode) {
                        case 0:
                            collisionMap[col + dx][row + dy] |= 8;
                            break;
                        case 1:
                            collisionMap[col + dx][row + dy] &= ~8;
                    }
                }
            }
        }
    }

    // Walks the line in 8.8 fixed point and checks the tiles it passes.
    static boolean isLineBlocked(int x1, int y1, int x2, int y2, int[] unused1, boolean flag, int mask) {
        Object unusedRef = null;
        int unused2 = 0;
        int maskCopy = mask;
        int y2Copy = y2;
        int x2Copy = x2;
        int y1Copy = y1;
        int x1Copy = x1;
        // Shifting by 8 turns pixel coordinates into 8.8 fixed point, so sub-pixel steps add up
        // without drift from rounding each step.
        int fx = x1Copy << 8;
        int fy = y1Copy << 8;
        int tx = x2Copy << 8;
        int ty = y2Copy << 8;
        int dx = tx - fx;
        int dy = ty - fy;
        int absDx = roundFixed(dx);
        int unusedIdx = 0;
        int steps = Math.abs(absDx) / 24;
        int absDy = roundFixed(dy);
        int unusedIdx2 = 0;
        int max = Math.max(steps, Math.abs(absDy) / 24);
        int unusedIdx3 = 0;
        // About two samples per tile crossed on the longer axis, plus two, so a short line still
        // gets at least two samples.
        int count = max << 1;
        count += 2;
        int px = fx;
        int py = fy;
        // Integer division can leave the last sample slightly short of the end point, and the
        // first sample lies one step past the start.
        int stepX = dx / count;
        int stepY = dy / count;
        for (int s = 0; s < count; s++) {
            px += stepX;
            py += stepY;
            // The loop runs only for side 0, so offX and offY stay 0 and just the sample's own
            // tile is tested.
            for (int side = 0; side < 1; side++) {
                int m = 0;
                if (side == 0) {
                    m = maskCopy;
                }
                int offX = 0;
                int offY = 0;
                if (Math.abs(dx) > Math.abs(dy)) {
                    offY = side;
                } else {
                    offX = side;
                }
                if (hasTileFlag(roundFixed(px) / 24 + offX, roundFixed(py) / 24 + offY, m)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records past 200 are dropped without skipping their bytes. The copy starts one byte before
     * dataPos so the already-read type byte is kept as byte 0.
     */
    private static void storeEvent(int size) {
        if (eventCount >= 200) {
            return;
        }
        eventQueue[eventCount] = new byte[size + 1];
        System.arraycopy(dataBuffer, dataPos - 1, eventQueue[eventCount], 0, size + 1);
        eventCount++;
        skipBytes2(size);
    }

    /**
     * Linear search by the short id at bytes 1-2; the first match wins when ids repeat, and -1
     * means not found.
     */
    public static int findEvent(int id) {
        if (eventCount < 0) return -1;
        for (int i = 0; i < eventCount; i++) {
            if (eventQueue[i] != null && readShort(eventQueue[i], 1) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A negative index, as findEvent returns for an unknown id, is ignored, so dequeueEvent can
     * pass its lookup result straight in.
     */
    public static void executeEvent(int index) {
        int unused1 = 0;
        int unused2 = 0;
        int delay;
        short arg5;
        short arg6;
        short arg1;
        short arg2;
        if (index < 0) return;
        byte[] bytes = eventQueue[index];
        int type;
        // The type byte is masked to 0-255 before the switch; type 64 does nothing.
        switch (type = bytes[0] & 0xFF) {
            case 60:
                arg1 = readShort(eventQueue[index], 3);
                arg2 = readShort(eventQueue[index], 5);
                short arg3 = readShort(eventQueue[index], 7);
                // Type 60 queues a new ring entry whose linked record is found by the id at byte
                // 9, so records can chain one after another.
                enqueueEvent(arg1, findEvent(readShort(eventQueue[index], 9)), arg3, arg2);
                break;
            case 61:
                arg1 = readShort(eventQueue[index], 3);
                arg2 = readShort(eventQueue[index], 5);
                short copy = arg1;
                triggerEvent(arg1, arg2, false);
                break;
            case 62:
                startSceneAt(findActorIndex(readShort(eventQueue[index], 3)), readShort(eventQueue[index], 5), readFlag(eventQueue[index], 7), readFlag(eventQueue[index], 8));
                break;
            case 63:
                arg1 = readShort(eventQueue[index], 3);
                arg2 = readShort(eventQueue[index], 5);
                arg5 = readShort(eventQueue[index], 7);
                delay = readShort(eventQueue[index], 9);
                arg6 = readShort(eventQueue[index], 11);
                short arg4 = readShort(eventQueue[index], 13);
                // The delay read from the record is raised by a fixed 700 before the move sequence
                // starts.
                delay += 700;
                startMoveSequence(arg1, arg2, arg5, delay, arg6, arg4, 0);
                break;
            case 64:
                break;
            case 65:
                // Type 65 removes entry arg1 from the three parallel tables by shifting later
                // entries down, and forgets lastItem when it named that entry.
                arg1 = readShort(eventQueue[index], 3);
                if (lastItem == arg1) lastItem = -1;
                int i;
                for (i = arg1; i < actorCount2; i++) {
                    actorIds[i] = actorIds[i + 1];
                    boundsMin[i] = boundsMin[i + 1];
                    tileMap[i] = tileMap[i + 1];
                }
                actorCount2--;
                actorIds[arg1] = 0;
                boundsMin[arg1] = null;
                tileMap[arg1] = null;
                break;
            case 66:
                // This type reads its argument at byte 4, not byte 3 like the others.
                arg1 = readShort(eventQueue[index], 4);
                int levelIndex = GraphicsUtil.levelIndex;
                if (dropCounts[levelIndex] == 3) {
                    optionIndex = arg1;
                } else {
                    enterState(Integer.MAX_VALUE, 3, arg1);
                }
                break;
            case 67:
                Actor actor;
                if ((actor = Actor.findBySerial(readShort(eventQueue[index], 3))) != null) {
                    actor.clearPath();
                }
                break;
            case 68:
                if ((actor = Actor.findBySerial(readShort(eventQueue[index], 3))) != null) {
                    beginMiniGame(actor);
                }
                break;
            case 69:
                arg1 = readShort(eventQueue[index], 3);
                arg2 = readShort(eventQueue[index], 7);
                arg5 = readShort(eventQueue[index], 9);
                arg6 = readShort(eventQueue[index], 11);
                boolean arg7 = readFlag(eventQueue[index], 13);
                addSprite(arg2 + 16, arg5, arg6, arg1, arg7);
                break;
            default:
                new StringBuffer().append("Wrong event type to exec: ").append(type);
        }
    }

    /**
     * Must run before enqueueEvent, which writes into these arrays; every slot starts empty and
     * head and tail both start at 0.
     */
    private static void initEventQueue() {
        cacheY = new int[15];
        for (int i = 0; i < cacheY.length; i++) {
            cacheY[i] = -1;
        }
        playerSprite = new Animation();
        playerSprite.setSprite(spriteSheets[50]);
        playerSprite.play(14, -1);
        animStartFrames = new int[15];
        itemX = new int[15];
        actorStates3 = new int[15];
        cameraX = cameraY = 0;
        bonusX = null;
        cancelCursor = new Animation();
        cancelCursor.setSprite(spriteSheets[27]);
        cancelCursor.play(75, -1);
    }

    /**
     * Empty means head and tail meet and the head slot is unused; when they meet on a used slot
     * the buffer is full.
     */
    private static boolean isQueueEmpty() {
        return cameraY == cameraX && !hasPendingEvent();
    }

    // Queued events live in a ring buffer of 15 slots.
    public static int enqueueEvent(int type, int x, int y, int z) {
        // Refuses when the buffer is full or the type is negative, returning -1; otherwise it
        // returns the slot index used.
        if (cameraY == cameraX && hasPendingEvent() || type < 0) {
            return -1;
        }
        int tail = cameraY;
        cacheY[cameraY] = type + 271 + 1;
        animStartFrames[cameraY] = x;
        itemX[cameraY] = y;
        actorStates3[cameraY] = z;
        // Queuing always unpauses, so a call needs activeGame to be non-null.
        setPaused(false);
        cameraY = (cameraY + 1) % 15;
        // After the tail advances, the head is moved on when it rests on an empty slot, so it does
        // not stay on a cleared slot.
        if (!hasPendingEvent()) {
            advanceQueueHead();
        }
        resetHotspots();
        resetOverlays();
        return tail;
    }

    /**
     * Pauses before anything else, then frees the head slot and, when its linked id is positive,
     * runs the stored record with that id.
     */
    private static void dequeueEvent() {
        setPaused(true);
        resetHotspots();
        resetOverlays();
        cacheY[cameraX] = -1;
        if (animStartFrames[cameraX] > 0) {
            // The linked record may itself enqueue events, which runs while this head slot is
            // already marked empty.
            executeEvent(findEvent(animStartFrames[cameraX]));
        }
        animStartFrames[cameraX] = -1;
        itemX[cameraX] = -1;
        actorStates3[cameraX] = -1;
        advanceQueueHead();
    }

    private static void advanceQueueHead() {
        cameraX = (cameraX + 1) % 15;
    }

    /**
     * False until initEventQueue has created the slot array, which makes every ring check treat an
     * uninitialised queue as empty.
     */
    private static boolean hasPendingEvent() {
        return cacheY != null && cacheY[cameraX] >= 0;
    }

    /**
     * Keys 1, 2, 5, 6, 10 and 11 map to actions 21, 22, 24, 23, 26 and 27; every other key gives
     * 25.
     */
    private static int mapKeyToAction(int key) {
        switch (key) {
            case 1:
                return 21;
            case 2:
                return 22;
            case 5:
                return 24;
            case 6:
                return 23;
            case 10:
                return 26;
            case 11:
                return 27;
            default:
                return 25;
        }
    }

    /**
     * Text indexes are offset by 147 into the string table; negative indexes give null instead of
     * a lookup.
     */
    private static String getLocalizedText(int index) {
        if (index >= 0) {
            return getStringEntry(index + 147);
        }
        return null;
    }

}
