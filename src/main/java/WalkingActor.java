/**
 * Actor that moves in steps with speed ramping and wall collision.
 */
public final class WalkingActor extends Actor implements GameConstants {

    /**
     * Builds and initialises the actor, then puts it in bucket 0. The second argument is never
     * read.
     */
    public static Actor spawn(int typeId, int unused, int[] params) {
        WalkingActor actor = new WalkingActor();
        actor.init(typeId, params);
        insertIntoBucket(actor, 0);
        return actor;
    }

    int moveState;
    private int moveFlags = 0;
    private int lastFlags = 0;

    int previousCell = -1;

    /** Current horizontal speed */
    private int speedX = 0;
    /** Current vertical speed */
    private int speedY = 0;

    /** Countdown used while in state 5 */
    private int stopTimer = 0;

    /** Sign applied to each horizontal step */
    private int dirX = 1;
    /** Sign applied to each vertical step */
    private int dirY = 1;

    /** Set when the collision step shifted the position this frame */
    private boolean shifted;

    int baseAnim = 0;
    int useMode = 0;
    int useEvent = -1;

    /**
     * getSpeed and tickPending run every frame that is not frozen, even when a later check returns
     * before any movement.
     */
    final void update() {
        if (isFrozen()) return;
        getSpeed();
        tickPending();

        if (!advancePath()) return;
        if (!isDebugVisible()) {
            followAnchor(); return;
        }
        if (isVisible()) return;

        // Smooth movement state machine
        switch (moveState) {
            case 1:
                setMoveState(0);
                break;

            case 3:
                setMoveState(4);
                break;

            // Each frame in state 4 takes 17 off both speeds, with a floor of 0. From 40 the
            // speeds go 23, 6, 0, and the frame after that sees 0 and enters state 5.
            case 4:
                // stopped: start the countdown to state 0
                if (speedX == 0 && speedY == 0) {
                    stopTimer = 4;
                    setMoveState(5);
                } else {
                    setMoveState(4);
                }
                break;

            // A countdown of 4 returns to state 0 on the fourth frame, and setMoveState(0) then clears
            // both speeds.
            case 5:
                // count down, then return to state 0
                if (stopTimer > 0) {
                    stopTimer--;
                    if (stopTimer <= 0) {
                        setMoveState(0);
                    }
                }
                break;

            default:
                break;
        }

        // Sub-pixel movement with wall collision
        // Speeds are clamped to 0..40, so one frame moves at most 40 * 70 = 2800 per axis. That is
        // below the 3072 step cap, so a frame normally needs one step.
        int remY = speedY * 70;
        int remX = speedX * 70;
        int bits = moveFlags;
        WalkingActor self = this;
        // Cleared every frame, so it only reports a shift made by this frame's probes.
        self.shifted = false;
        // A step that lands on an impassable point is kept, and the loop goes on with what is
        // left. The first step that lands on a passable point runs the alignment checks and ends
        // the loop.
        while (remX > 0 || remY > 0) {
            int cellX = GraphicsUtil.toPixel(self.posX);
            int cellY = GraphicsUtil.toPixel(self.posY);
            int stepX = remX > 3072 ? 3072 : remX;
            int stepY = remY > 3072 ? 3072 : remY;

            // Speeds are never negative, so the direction of travel comes only from dirX and
            // dirY.
            self.setPosition(self.posX + stepX * self.dirX, self.posY + stepY * self.dirY);

            if ((bits & 0x404) != 0) {
                // Snaps to the middle of a 24-unit cell, for example 50 becomes 48 + 12 = 60.
                // Division truncates toward zero, so -5 becomes 12.
                cellY = cellY / 24 * 24 + 12;
            }
            if ((bits & 0x900) != 0) {
                cellY = cellY / 24 * 24 + 12;
            }
            if ((bits & 0x1010) != 0) {
                cellX = cellX / 24 * 24 + 12;
            }
            if ((bits & 0x2040) != 0) {
                cellX = cellX / 24 * 24 + 12;
            }
            if (!GraphicsUtil.isSolid(self.getX(), self.getY())) {
                remX -= stepX;
                remY -= stepY;
                continue;
            }
            // When the snapped row is blocked at the current X, only Y is set, and the probes
            // below are skipped.
            if ((bits & 0x3050) != 0 && !GraphicsUtil.isSolid(self.getX(), cellY)) {
                self.setPixelY(cellY);
                break;
            }
            if ((bits & 0xd04) != 0 && !GraphicsUtil.isSolid(cellX, self.getY())) {
                self.setPixelX(cellX);
            } else {
                if ((bits & 0xd04) != 0) {
                    // With cellX = 50, gapRight is 24 - 14 = 10 and gapLeft is 62 % 24 = 14, so
                    // the probes test X = 60 and X = 36.
                    int gapRight = Math.abs(24 - ((cellX - 12) - ((cellX - 12) / 24) * 24));
                    int gapLeft = Math.abs((cellX + 12) - ((cellX + 12) / 24) * 24);
                    if (gapRight == 0) {
                        gapRight = 12;
                    }
                    if (!GraphicsUtil.isSolid(cellX + gapRight, self.getY())) {
                        self.setPixelPosition(cellX + 896, cellY);
                        self.shifted = true;
                    } else if (!GraphicsUtil.isSolid(cellX - gapLeft, self.getY())) {
                        self.setPixelPosition(cellX - 896, cellY);
                        self.shifted = true;
                    }
                }
                if ((bits & 0x3050) != 0) {
                    // With an already snapped cellY = 60, gapUp is 0 and gapDown is 24, so the
                    // probes test Y = 84 and Y = 60.
                    int gapUp = Math.abs((cellY + 12) - ((cellY + 12) / 24) * 24);
                    int gapDown = Math.abs(24 - ((cellY - 12) - ((cellY - 12) / 24) * 24));
                    if (!GraphicsUtil.isSolid(self.getX(), cellY + gapDown)) {
                        self.setPixelPosition(cellX, cellY + 896);
                        self.shifted = true;
                    } else if (!GraphicsUtil.isSolid(self.getX(), cellY - gapUp)) {
                        self.setPixelPosition(cellX, cellY - 896);
                        self.shifted = true;
                    }
                }
                // A probe hit has already placed the actor, so the snapped cell is applied only
                // when neither probe hit.
                if (!self.shifted) {
                    self.setPixelPosition(cellX, cellY);
                }
            }
            // Any movement left after the first passable step is dropped.
            break;
        }

        followAnchor();
    }

    /**
     * setMoveState(0) zeroes both speeds. Because lastFlags was just set to 0, setMoveState also copies the new
     * 0x900 into lastFlags.
     */
    public final void initState() {
        this.moveState = 0;
        this.moveFlags = 0x900;
        this.lastFlags = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.dirX = 1;
        this.dirY = 1;
        this.setMoveState(this.moveState);
    }

    /**
     * Returns true when an action was taken this call. When hidden, modes 0 and 1 search from
     * useEvent, and mode 3 spends one charge from params[0].
     */
    final boolean tryUse() {
        if (isFrozen()) return false;

        int targetIdx = -1;
        if (isHidden()) {
            if (useMode == 0 || useMode == 1) {
                if (useEvent >= 0) {
                    targetIdx = GraphicsUtil.enqueueEvent(useEvent, -1, previousCell, actorId);
                    if (targetIdx >= 0) return true;
                }
            } else if (useMode == 3 && params[0] > 0) {
                GraphicsUtil.executeEvent(GraphicsUtil.findEvent(useEvent));
                params[0]--;
                return true;
            }
        } else {
            // The item is offered only for an index in 1..actorTemplates.length-1.
            if (params[2] > 0 && params[2] < GraphicsUtil.actorTemplates.length) {
                int slot = GraphicsUtil.player.findItemSlot(params[2]);
                if (slot >= 0) {
                    targetIdx = GraphicsUtil.getActorTemplateValue(params[2], 3);
                    GraphicsUtil.showDialog(
                            GraphicsUtil.formatString(GraphicsUtil.getStringEntry(52),
                                    GraphicsUtil.formatTagged(GraphicsUtil.getStringEntry(targetIdx), 1)),
                            this, slot);
                    return true;
                }
            }
            // This search runs when the index is out of range or findItemSlot returns a negative
            // value.
            targetIdx = GraphicsUtil.enqueueEvent(params[3], -1, previousCell, actorId);
            if (targetIdx >= 0) return true;
        }
        return false;
    }

    private void setMoveState(int newState) {
        if (this.moveState != newState || this.lastFlags != this.moveFlags) {
            this.moveState = newState;
            // lastFlags is not refreshed in state 4, so a flag change seen during deceleration
            // still counts as a change afterwards.
            if (this.moveState != 4) {
                this.lastFlags = this.moveFlags;
            }
        }
        int deltaX = 0;
        int deltaY = 0;
        int maxSpeed = 0;
        switch (this.moveState) {
            case 1:
                // Adding 1075 to any speed in 0..20 always lands above 20, so a masked axis
                // reaches full speed in one call. An unmasked axis drops to 0.
                maxSpeed = 20;
                if ((this.moveFlags & 0x3050) != 0) {
                    deltaX = 1075;
                } else {
                    deltaX = -this.speedX;
                }
                if ((this.moveFlags & 0xd04) != 0) {
                    deltaY = 1075;
                } else {
                    deltaY = -this.speedY;
                }
                break;

            case 3:
                maxSpeed = 40;
                if ((this.moveFlags & 0x3050) != 0) {
                    deltaX = 1612;
                } else {
                    deltaX = 0 - this.speedX;
                }
                if ((this.moveFlags & 0xd04) != 0) {
                    deltaY = 1612;
                } else {
                    deltaY = 0 - this.speedY;
                }
                break;

            case 4:
                maxSpeed = 40;
                deltaX = -17;
                deltaY = -17;
                break;

            default:
                this.speedX = 0;
                this.speedY = 0;
                break;
        }
        // Both speeds stay within 0..maxSpeed. In the default state maxSpeed is 0, so both end at
        // 0.
        this.speedX += deltaX;
        if (this.speedX < 0) {
            this.speedX = 0;
        }
        if (this.speedX > maxSpeed) {
            this.speedX = maxSpeed;
        }
        this.speedY += deltaY;
        if (this.speedY < 0) {
            this.speedY = 0;
        }
        if (this.speedY > maxSpeed) {
            this.speedY = maxSpeed;
        }
    }

    /**
     * Updates the tile bits under its baseAnim frame, then runs the base
     * deactivate and resets the health.
     */
    final void deactivate() {
        GraphicsUtil.applySpriteFlags(this, sprite.sprite, this.baseAnim, getX(), getY(), false, 1);
        super.deactivate();
        // Zeroed after the base call, so the value is 0 whatever the base method leaves in it.
        this.health = 0;
    }

    /**
     * Main visibility update.
     *
     * Flag 0x40 bypasses remaining sprite logic.
     * When params[1] != 0 && GraphicsUtil.pendingCommand != -1: calls drawDefault().
     * Otherwise: calls sprite.tick().
     * After the if/else: GraphicsUtil.redrawTilesOver(this).
     */
    public final void drawActor() {
        if (isFrozen()) return;
        if (hasFlag(0x40)) return;

        updateScreenPos();
        if (!isOnScreen()) return;

        if (this.sprite != null) {
            if (!isOnScreen()) return;

            this.sprite.sprite.selectPalette(this.animIndex);
            // The animation gets the actor's current anchor before either draw path runs.
            this.sprite.x = this.anchorX;
            this.sprite.y = this.anchorY;
            if (params[1] != 0 && GraphicsUtil.pendingCommand != -1) {
                drawDefault();
            } else {
                this.sprite.tick();
            }
            GraphicsUtil.redrawTilesOver(this);
        }
    }
}
