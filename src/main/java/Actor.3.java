// Per-actor state, movement toward a target, area hit checks and the per-type draw step.
class Actor {

    static Actor[] activeList = new Actor[1];
    static Actor[][] actorGrid = new Actor[1][200];
    Actor owner = null;
    /**
     * When attached, holds six values: the box offset from the owner (0, 1), the box size (2, 3)
     * and the owner's position at the last follow (4, 5). It is null when there is no owner.
     */
    int[] extraData = null;
    /**
     * Set by moveTo. Holds the target position (0, 1) and the per-axis rates (2, 3). advancePath
     * applies each rate as rate * frameSpeed / 1000 per call. The field is nulled once the target
     * tile is reached.
     */
    int[] bounds;
    public static boolean debugMode = false;
    private int[] collisionBox2;
    private Animation activeScript;
    private long elapsed = 0L;
    private int mode;
    private boolean active;
    private boolean paused;
    private byte facing;
    private byte mode2;
    private boolean safeSpot;
    private boolean waiting;
    private int pivotCol;
    private int pivotRow;
    private byte phase;
    private int cooldown = 0;
    private boolean marked = false;
    private int revision = 0;
    Actor next;
    int type;
    int posX;
    int posY;
    private int distance;
    int anchorX;
    int anchorY;
    int[] params;
    int animIndex = 0;
    Animation sprite;
    int accumulator = 0;
    int[] pathStack = null;
    boolean stale;

    /**
     * The rate is the full frameSpeed only in fast mode without flag 256. Otherwise it is 10/16 of
     * it, so a frameSpeed of 32 gives 20. The same rate is pushed to both animations so they stay
     * in step.
     */
    int getSpeed() {
        int rate;
        if (GraphicsUtil.fastMode && !hasFlag(256)) {
            rate = GraphicsUtil.frameSpeed;
        } else {
            rate = GraphicsUtil.frameSpeed * 10 / 16;
        }
        if (sprite != null) {
            sprite.setSpeed(rate);
        }
        if (activeScript != null) {
            activeScript.setSpeed(rate);
        }
        return rate;
    }

    /**
     * Flag 4 marks the actor frozen. update2 then skips it unless it is stale, and followers of
     * this actor detach on their next follow.
     */
    void clearPath() {
        if (pathStack != null) {
            GraphicsUtil.applyAction(this, 1, false);
        }
        setFlag(4, true);
    }

    final void hide() {
        setFlag(8, true);
        if (type == 13) {
            GraphicsUtil.applyAction(this, 0, false);
        }
    }

    final void show() {
        setFlag(8, false);
        if (type == 13) {
            GraphicsUtil.applyAction(this, 1, false);
        }
    }

    final boolean isHidden() {
        return hasFlag(8);
    }

    final boolean isVisible() {
        return !hasFlag(8);
    }

    final boolean isFrozen() {
        return hasFlag(4);
    }

    public final void reset2() {
        attachTo(-1, 0, 0, 0, 0);
    }

    /**
     * The first argument is looked up with findBySerial. If nothing is found, the owner and the
     * offsets are both cleared. An existing extraData array is reused rather than reallocated.
     */
    public final void attachTo(int type, int x1, int y1, int x2, int y2) {
        Actor a = Actor.findBySerial(type);
        if (a == null) {
            owner = null;
            extraData = null;
        } else {
            owner = a;
            if (extraData == null) {
                extraData = new int[6];
            }
            extraData[0] = GraphicsUtil.toScaled(x1) * 240 / 240;
            extraData[1] = GraphicsUtil.toScaled(y1) * 240 / 240;
            extraData[2] = GraphicsUtil.toScaled(x2) * 240 / 240;
            extraData[3] = GraphicsUtil.toScaled(y2) * 240 / 240;
            // The owner's current position is recorded here so the first follow adds no jump.
            extraData[4] = owner.posX;
            extraData[5] = owner.posY;
        }
    }

    /**
     * Moves by the owner's motion since the last call, then clamps into the box. For example, with
     * the owner at x 100, an offset of -10 and a size of 20, the result lies within 90..110. With
     * a negative size the upper bound wins.
     */
    public final void followAnchor() {
        if (owner == null) {
            return;
        }
        // reset2 may clear extraData, so the null check must come after it.
        if (owner.hasFlag(4)) {
            reset2();
        }
        if (extraData == null) {
            return;
        }
        int xAdd = owner.posX - extraData[4];
        int yAdd = owner.posY - extraData[5];
        posX += xAdd;
        posY += yAdd;
        extraData[4] = owner.posX;
        extraData[5] = owner.posY;
        // Keep the actor inside the box given relative to the owner
        setPixelPos(Math.min(Math.max((owner.posX + extraData[0]), posX), owner.posX + extraData[0] + extraData[2]),
                Math.min(Math.max((owner.posY + extraData[1]), posY), owner.posY + extraData[1] + extraData[3]));
    }

    /**
     * A target of -1 on an axis keeps the current coordinate on that axis. The sign of speed is
     * ignored.
     */
    void moveTo(int targetX, int targetY, int speed, int moveType) {
        bounds = new int[4];

        if (targetX == -1) {
            bounds[0] = posX;
        } else {
            bounds[0] = GraphicsUtil.toScaled(targetX);
        }

        if (targetY == -1) {
            bounds[1] = posY;
        } else {
            bounds[1] = GraphicsUtil.toScaled(targetY);
        }

        int deltaX = bounds[0] - posX;
        int deltaY = bounds[1] - posY;
        int distance = GraphicsUtil.length(deltaX, deltaY);

        bounds[2] = 0;
        bounds[3] = 0;

        int actualSpeed = GraphicsUtil.toScaled(Math.abs(speed));

        // With a speed, it is split across the axes in proportion to deltaX and deltaY over the
        // distance.
        if (actualSpeed != 0) {
            bounds[2] = actualSpeed * deltaX / distance;
            bounds[3] = actualSpeed * deltaY / distance;
        } else if (moveType > 0) {
            bounds[2] = deltaX * 1000 / moveType;
            bounds[3] = deltaY * 1000 / moveType;
        } else {
            bounds[2] = Integer.MAX_VALUE;
            bounds[3] = Integer.MAX_VALUE;
        }
    }

    /**
     * Returns true when there is no target, or once the target tile is reached.
     */
    boolean advancePath() {
        boolean reached = false;
        int nextX = 0;
        int nextY = 0;
        if (bounds == null) {
            reached = true;
        } else {
            int deltaX = bounds[0] - posX;
            int deltaY = bounds[1] - posY;
            // Integer division can truncate a step to 0. For example, a rate of 15 at frameSpeed
            // 50 gives 750 / 1000 = 0, and that axis then does not move.
            int tmpX = bounds[2] * GraphicsUtil.frameSpeed / 1000;
            int tmpY = bounds[3] * GraphicsUtil.frameSpeed / 1000;

            nextX = posX;
            nextY = posY;

            // When the remaining distance fits in one step, the actor snaps to the target, so it
            // never overshoots.
            if (Math.abs(deltaX) > Math.abs(tmpX)) {
                nextX += tmpX;
            } else {
                nextX = bounds[0];
            }

            if (Math.abs(deltaY) > Math.abs(tmpY)) {
                nextY += tmpY;
            } else {
                nextY = bounds[1];
            }

            setPixelPos(nextX, nextY);

            // Completion is judged per tile, not per pixel, so the move can end before the exact
            // target is reached.
            if ((GraphicsUtil.toTile(bounds[0]) == GraphicsUtil.toTile(posX))
                    && (GraphicsUtil.toTile(bounds[1]) == GraphicsUtil.toTile(posY))) {
                bounds = null;
                reached = true;
            }
        }
        return reached;

    }

    private void triggerAt(int cx, int cy, int range, int effect, boolean posing, int chance) {
        triggerInRange(GraphicsUtil.toTile(posX), GraphicsUtil.toTile(posY), cx, cy, range, 30, posing, chance);
    }

    private static void triggerInRange(int px, int py, int range, int effect, int duration, int accuracy, boolean player, int chance) {
        Actor a = activeList[0];

        while (a != null) {
            // next is saved before a is handled, so the walk continues from the saved link even if
            // handling changes a.next.
            Actor next = a.next;

            // Type 12 actors are cast to CombatUnit, so every type 12 actor must be one. They are
            // hit only when not ready, not dead and not striking.
            if (a.type == 12) {
                CombatUnit h = (CombatUnit) a;
                if ((!h.isReady())
                        && (!h.isDead())
                        && (!h.isStriking())
                        && (inRange(px, py, h, range, effect, duration))) {
                    h.takeHit(3, range, 30);
                }
            } else if ((a.type == 14) && (a.isIdle())
                    && (inRange(px, py, a, range, effect, duration))) {
                a.setAction(1);
            }
            a = next;
        }
        // The player is tested once after the list, and only when player is true.
        if (player
                && (inRange(px, py, GraphicsUtil.playerUnit, range, effect, duration))) {
            GraphicsUtil.playerUnit.applyHit(2, range, chance);
        }
    }


    /**
     * Flag 64 always skips the update. Flag 4 skips it unless the actor is stale. processActor
     * runs for every actor that gets past these two returns, including cases that break early.
     */
    public void update2() {
        if (hasFlag(4) && (!stale)) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }

        updateScreenPos();
        switch (type) {
            // Types 5, 15, 17 and 64, and type 14 when params[4] is not 5, use sprite without a
            // null check, so it must be set for them.
            case 5: {
                sprite.frameSet.setFrame(animIndex);
                sprite.x = anchorX;
                sprite.y = anchorY;
                sprite.tick();
                break;
            }
            case 13: {
                if (!isVisible()) {
                    if (sprite != null) {
                        // Ids 64 and 65 switch to table 51 and start a timer. An elapsed value of
                        // 0 means no timer is running.
                        if (sprite.currentId == 64) {
                            sprite.frameSet = GraphicsUtil.spriteTable[51];
                            sprite.play(3, -1);
                            elapsed = System.currentTimeMillis();
                        }
                        if (sprite.currentId == 65) {
                            sprite.frameSet = GraphicsUtil.spriteTable[51];
                            sprite.play(4, -1);
                            elapsed = System.currentTimeMillis();
                        }
                        sprite.frameSet.setFrame(animIndex);
                        // On table 51, the position is updated only while id 3 or 4 is playing.
                        if ((sprite.frameSet != GraphicsUtil.spriteTable[51]) || (sprite.currentId == 3) || (sprite.currentId == 4)) {
                            sprite.x = anchorX;
                            sprite.y = anchorY;
                        }
                        // The timer uses wall-clock time, so it keeps running while screenState is
                        // not 0. The switch to id 66 happens on the first frame back at state 0:
                        // after 3000 ms for id 3, or 2000 ms for id 4.
                        if ((elapsed != 0)
                                && (GraphicsUtil.screenState == 0)
                                && (sprite.currentId == 3)
                                && (System.currentTimeMillis() - elapsed >= 3000L)) {
                            elapsed = 0L;
                            sprite.frameSet = GraphicsUtil.spriteTable[27];
                            sprite.play(66, -1);
                        }
                        if ((elapsed != 0)
                                && (GraphicsUtil.screenState == 0)
                                && (sprite.currentId == 4)
                                && (System.currentTimeMillis() - elapsed >= 2000L)) {
                            elapsed = 0L;
                            sprite.frameSet = GraphicsUtil.spriteTable[27];
                            sprite.play(66, -1);
                        }
                        sprite.tick();
                    }
                    if (activeScript != null) {
                        activeScript.frameSet.setFrame(0);
                        activeScript.x = anchorX;
                        activeScript.y = anchorY;
                        activeScript.tick();
                    }
                }
                break;
            }
            case 14: {
                if (isLocked()) {
                    break;
                }

                // When params[4] is 5, the actor is drawn with drawAt instead of its sprite.
                if (params[4] == 5) {
                    drawAt(anchorX, anchorY);
                } else {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    if (hasFlag(8) && (params[5] != 0) && (GraphicsUtil.pendingCommand != -1)) {
                        drawDefault();
                    } else {
                        sprite.tick();
                    }
                }
                break;
            }
            case 15: {
                sprite.x = anchorX;
                sprite.y = anchorY;
                if ((params[5] != 0) && (GraphicsUtil.pendingCommand != -1)) {
                    drawDefault();
                } else {
                    sprite.tick();
                }
                break;
            }
            case 16: {
                if (hasFlag(4)) {
                    break;
                }
                if (isVisible()) {
                    break;
                }
                // Drawn only when params[0] is -1.
                if (params[0] != -1) {
                    break;
                }

                sprite.x = anchorX;
                sprite.y = anchorY;
                if ((params[7] != 0) && (GraphicsUtil.pendingCommand != -1)) {
                    drawDefault();
                } else {
                    sprite.tick();
                }
                break;
            }
            case 17: {
                sprite.x = anchorX;
                sprite.y = anchorY;
                sprite.tick();
                break;
            }
            case 19: {
                if (sprite != null) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 20: {
                // Not drawn on screen states 0, 1, 5 or 6.
                if ((!hasFlag(4))
                        && (sprite != null)
                        && (GraphicsUtil.screenState != 0)
                        && (GraphicsUtil.screenState != 6)
                        && (GraphicsUtil.screenState != 5)
                        && (GraphicsUtil.screenState != 1)) {
                            sprite.frameSet.setFrame(animIndex);
                            sprite.x = anchorX;
                            sprite.y = anchorY;
                            sprite.tick();
                        }
                break;
            }
            case 21: {
                if ((!hasFlag(4)) && (sprite != null)) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 23: {
                if (sprite != null) {
                    // In modes 3 and 8, frame 3 is shown while cooldown and accumulator are both
                    // positive. Mode 4 always shows frame 3. Other modes keep the current frame.
                    switch (mode) {
                        case 3: {
                            if ((cooldown > 0) && (accumulator > 0)) {
                                sprite.frameSet.setFrame(3);
                            } else {
                                sprite.frameSet.setFrame(1);
                            }
                            break;
                        }
                        case 4: {
                            if ((cooldown > 0) && (accumulator > 0)) {
                                sprite.frameSet.setFrame(3);
                            } else {
                                sprite.frameSet.setFrame(3);
                            }
                            break;
                        }
                        case 8: {
                            if ((cooldown > 0) && (accumulator > 0)) {
                                sprite.frameSet.setFrame(3);
                            } else {
                                sprite.frameSet.setFrame(2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                if ((GraphicsUtil.screenState != 1)
                        && (GraphicsUtil.screenState != 6)) {
                    break;
                }
                // debugMode is static, so this affects every actor. Nothing here clears it.
                if (mode == 3) {
                    debugMode = true;
                }
                break;
            }
            case 24: {
                // Skipped in modes 3, 4 and 8, in mode 9 with facing 0, and in mode 11 with mode2
                // 0.
                if ((!isVisible())
                        && (isOnScreen())
                        && (mode != 4)
                        && (mode != 3)
                        && (mode != 8)
                        && (((mode != 9) || (facing != 0)))
                        && (((mode != 11) || (mode2 != 0)))) {
                            if (sprite != null) {
                                // Modes 0 and 2 show frame 0, mode 1 shows frame 1 and mode 7
                                // shows frame 2. Any other mode uses animIndex.
                                if (mode == 1) {
                                    sprite.frameSet.setFrame(1);
                                } else if (mode == 7) {
                                    sprite.frameSet.setFrame(2);
                                } else if ((mode != 0) && (mode != 2)) {
                                    sprite.frameSet.setFrame(animIndex);
                                } else {
                                    sprite.frameSet.setFrame(0);
                                }

                                sprite.x = anchorX;
                                sprite.y = anchorY;
                                sprite.tick();
                            }
                        }
                break;
            }
            case 25: {
                if ((isOnScreen()) && (sprite != null)) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 27: {
                if ((!hasFlag(4)) && (!isVisible()) && (sprite != null)) {
                    if (1 == params[1]) {
                        // Shadow under the actor, narrower the higher it is
                        int range = GraphicsUtil.toTile(distance);
                        // The shadow is 10 wide at height 0 or below. It narrows by 1 for every 50
                        // of height, down to a minimum of 1. For example, a height of 120 gives 10
                        // - 2 = 8.
                        if (range <= 0) {
                            range = 10;
                        } else {
                            range = 10 - (range / 50);
                        }
                        if (range <= 0) {
                            range = 1;
                        }
                        int startX = anchorX - range;
                        int startY = anchorY;
                        GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, startX, startY, startX + range - 1, startY, 1610612736, 255, 255);
                        // The loop bound is checked against the shrinking width. A width of 8
                        // gives rows of 8, 6 and 4 at offsets 0, ±1 and ±2.
                        for (int i = 1; i < range / 2; i++) {
                            startX += 1;
                            range -= 2;
                            GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, startX, startY - i, startX + range - 1, startY - i, 1610612736, 255, 255);
                            GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, startX, startY + i, startX + range - 1, startY + i, 1610612736, 255, 255);
                        }
                    }
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    // The sprite is raised by the same height that narrows the shadow.
                    sprite.y = anchorY - GraphicsUtil.toTile(distance);
                    sprite.tick();
                }
                break;
            }
            case 28: {
                if ((!hasFlag(4)) && (sprite != null)) {
                    sprite.x = anchorX;
                    sprite.y = anchorY - GraphicsUtil.toTile(params[3]);
                    sprite.tick();
                }
                break;
            }
            case 29: {
                if (hasFlag(4)) {
                    break;
                }
                if (isVisible()) {
                    break;
                }
                if (sprite == null) {
                    break;
                }
                if (GraphicsUtil.pendingCommand == -1) {
                    break;
                }

                sprite.frameSet.setFrame(animIndex);
                sprite.x = anchorX;
                sprite.y = anchorY;
                sprite.tick();

                int len = GraphicsUtil.toTile(GraphicsUtil.cameraX);
                int wid = GraphicsUtil.toTile(GraphicsUtil.cameraY);
                // params[0] counts the (x, y, id) triples that follow it. A count of 2 reads
                // params[1..6].
                int end = 1 + (params[0] * 3);
                for (int i = 1; i < end; i += 3) {
                    int x = params[i] - len;
                    int y = params[i + 1] - wid;
                    int z = params[i + 2];
                    // The one sprite is reused for every triple, so it is left at the last
                    // triple's position and id.
                    sprite.x = x;
                    sprite.y = y;
                    sprite.play(z, -1);
                    sprite.tick();
                }
                break;
            }
            case 60: {
                if (sprite != null) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 61:
            case 62: {
                if ((!isVisible()) && (sprite != null)) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 63: {
                // Drawn when flag 8 is set or the actor is stale.
                if ((!hasFlag(4)) && ((!isVisible()) || stale) && (sprite != null)) {
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    if ((params[8] != 0)
                            && (GraphicsUtil.pendingCommand != -1)) {
                                drawDefault();
                            } else {
                                sprite.tick();
                            }
                }
                break;
            }
            case 64: {
                sprite.frameSet.setFrame(animIndex);
                sprite.x = anchorX;
                sprite.y = anchorY;
                if (hasFlag(8)
                        && (params[12] != 0)
                        && (GraphicsUtil.pendingCommand != -1)) {
                            drawDefault();
                        } else {
                            sprite.tick();
                        }
                break;
            }
            case 65: {
                if ((!isVisible()) && (sprite != null)) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 66: {
                // When params[0] is 6, a negative params[2] suppresses the draw.
                if ((!isVisible()) && ((params[0] != 6) || (params[2] >= 0)) && (sprite != null)) {
                    sprite.frameSet.setFrame(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            default:
                break;
        }
        GraphicsUtil.processActor(this);
    }

}
