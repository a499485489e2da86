/**
 * Game object with a position, a per-type parameter table, a collision box
 * and optional attached or child actors.
 */
class Actor {

    boolean linked = false;

    int[] extraData = null;

    public static boolean suspended = false;

    private long timestamp;

    private byte priority = 0;

    private boolean active;

    private static boolean flag;

    private int speed;

    private boolean active2;

    private int[] bounds2;

    private int behaviour;

    static byte globalCounter;

    private byte counter;

    /** Child actors; entries are combat units. */
    private Actor[] children = null;

    /** Companion actor created together with this one. */
    private Actor attached;

    int actorId;

    /** X position in world units. */
    int posX;

    /** Y position in world units. */
    int posY;

    /** Parameter table; the meaning of each slot depends on the actor type. */
    int[] params;

    int[] collisionBox = null;

    /** Collision box: {x offset, y offset, width, height}. */
    int[] collisionBox2 = null;

    boolean dirty2;

    /** Places another actor next to this one, on the side given by params[4]. */
    private void nudgeTowards(Actor other) {
        // Positions are in screen units from toScreen. Any params[4] value other than 1, 2, 4 or 8
        // leaves the other actor where it is.
        switch (params[4]) {
            case 1: // left
                other.setXFromTable(GraphicsUtil.toScreen(posX) - 45);
                other.setYFromTable(GraphicsUtil.toScreen(posY) - 6);
                return;
            case 2: // right
                other.setXFromTable(GraphicsUtil.toScreen(posX) + 45);
                other.setYFromTable(GraphicsUtil.toScreen(posY) - 6);
                return;
            case 4: // up
                other.setXFromTable(GraphicsUtil.toScreen(posX));
                other.setYFromTable(GraphicsUtil.toScreen(posY) - 30);
                return;
            case 8: // down
                other.setXFromTable(GraphicsUtil.toScreen(posX));
                other.setYFromTable(GraphicsUtil.toScreen(posY) + 12);
                return;
        }
    }

    /**
     * Checks whether another actor is next to this one on the side given by the
     * direction mask, and stores that side in params[4].
     *
     * @return true if in range
     */
    final boolean inRangeOf(Actor other, int dir) {
        // Only the first direction mask that matches is tested, so a direction with bits from
        // several masks checks just one side. 0x1010, 0x2040, 0x404 and 0x900 equal the 4112,
        // 8256, 1028 and 2304 values that tryStep takes.
        if ((dir & 0x1010) != 0) {
            if (GraphicsUtil.toScreen(other.posX) - GraphicsUtil.toScreen(posX) > 0
                    && GraphicsUtil.toScreen(other.posX) - GraphicsUtil.toScreen(posX) < 46
                    && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) <= 0
                    && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) > -30) {
                // The side code 1, 2, 4 or 8 left in params[4] is what nudgeTowards, tryStep and
                // isAligned read. A false result leaves the previous code in place.
                params[4] = 2;
                return true;
            }
        } else if ((dir & 0x2040) != 0) {
            if (GraphicsUtil.toScreen(other.posX) - GraphicsUtil.toScreen(posX) < 0
                    && GraphicsUtil.toScreen(other.posX) - GraphicsUtil.toScreen(posX) > -46
                    && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) <= 0
                    && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) > -30) {
                params[4] = 1;
                return true;
            }
        } else if ((dir & 0x404) != 0) {
            if (GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) > 0
                    && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) < 16
                    && Math.abs(GraphicsUtil.toScreen(other.posX) - GraphicsUtil.toScreen(posX)) < 24) {
                params[4] = 8;
                return true;
            }
        } else if ((dir & 0x900) != 0
                && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) < 0
                && GraphicsUtil.toScreen(other.posY) - GraphicsUtil.toScreen(posY) > -39
                && Math.abs(GraphicsUtil.toScreen(other.posX) - GraphicsUtil.toScreen(posX)) < 24) {
            params[4] = 4;
            return true;
        }
        return false;
    }

    /**
     * Tries to move one cell in the given direction. On success the target cell
     * is stored in params[1..3] and the cells are marked as occupied.
     */
    final boolean tryStep(int dir) {
        boolean can = false;
        int left = GraphicsUtil.toScreen(posX);
        int top = GraphicsUtil.toScreen(posY);
        // The number of cells tested comes from collisionBox2[2]. Horizontal steps halve it, so
        // the 37 set in setup gives 18 cells.
        int height = collisionBox2[2];

        check: {
            int colOffset;
            int rowOffset;
            if (dir == 4112) { // left
                left -= 24;
                colOffset = -1;
                rowOffset = -1;
                height /= 2;
                // A sideways step is refused while params[4] holds an up or down side, and a
                // vertical step while it holds a left or right side.
                if (params[4] == 4 || params[4] == 8) break check;
                // Stepping toward the side already stored in params[4] shifts the tested row of
                // cells one further and tests one more cell.
                if (params[4] == 1) {
                    colOffset -= 2;
                    height += 1;
                }
            } else if (dir == 8256) { // right
                left += 24;
                colOffset = 0;
                rowOffset = -1;
                height /= 2;
                if (params[4] == 4 || params[4] == 8) break check;
                if (params[4] == 2) {
                    colOffset += 1;
                    height += 1;
                }
            } else if (dir == 1028) { // up
                top -= 24;
                colOffset = -1;
                rowOffset = -1;
                if (params[4] == 1 || params[4] == 2) break check;
                if (params[4] == 4) rowOffset -= 1;
            } else if (dir == 2304) { // down
                top += 24;
                colOffset = -1;
                rowOffset = -1;
                if (params[4] == 1 || params[4] == 2) break check;
                if (params[4] == 8) rowOffset += 1;
            } else {
                break check;
            }

            int cellX = GraphicsUtil.toCell(left);
            int cellY = GraphicsUtil.toCell(top);
            // Any blocked cell ends the test. So does a cell beyond the map size, with columns
            // scaled by 32 and rows by 24, or a column of 0 or less.
            for (int i = 0; i < height; i++) {
                if (GraphicsUtil.isBlocked(cellX + colOffset + i, cellY + rowOffset, 173)) {
                    break check;
                }
                if (GraphicsUtil.mapCols() < (cellX + colOffset + i) * 32
                        || (cellX + colOffset + i) <= 0) {
                    break check;
                }
                if (GraphicsUtil.mapRows() < (cellY + rowOffset) * 24
                        || (cellX + colOffset + i) <= 0) {
                    break check;
                }
            }
            // params[1..3] are written only after every cell passed, so a refused step leaves them
            // unchanged.
            params[3] = dir;
            params[1] = GraphicsUtil.toPixel(cellX);
            params[2] = GraphicsUtil.toPixel(cellY);
            can = true;
        }

        if (can) {
            int oldX = GraphicsUtil.toScreen(posX);
            int oldY = GraphicsUtil.toScreen(posY);

            // Mark the target cells while temporarily standing on them
            GraphicsUtil.setOccupied(this, 1, true);
            // The actor stands on the target only while the second occupancy call runs. It is then
            // put back, so on return only the occupancy marks and params[1..3] refer to the new
            // cell.
            setPositionFromTable(params[1], params[2]);
            GraphicsUtil.setOccupied(this, 0, true);

            // updateAi is called only when targetActor is set, and hasObstacle only when updateAi
            // returned true.
            if (GraphicsUtil.targetActor != null && GraphicsUtil.targetActor.updateAi()
                    && GraphicsUtil.hasObstacle(
                        GraphicsUtil.toScreen(GraphicsUtil.targetActor.posX),
                        GraphicsUtil.toScreen(GraphicsUtil.targetActor.posY),
                        4)) {
                nudgeTowards((Actor) GraphicsUtil.targetActor);
            }

            setPositionFromTable(oldX, oldY);
            params[0] = 2;
            return true;
        }

        return false;
    }

    /**
     * This is true when the stored side in params[4] is opposite to the last step in params[3],
     * for example side 4 (up) with step 2304 (down).
     */
    final boolean isAligned() {
        if (params[4] == 4 && params[3] == 2304) return true;
        if (params[4] == 1 && params[3] == 8256) return true;
        if (params[4] == 2 && params[3] == 4112) return true;
        if (params[4] == 8 && params[3] == 1028) return true;
        return false;
    }

    final boolean requestWait() {
        GraphicsUtil.player.setWaitSpeed(10);
        // params[0] = 1 marks a pending wait for cancelWait.
        params[0] = 1;
        return true;
    }

    final boolean cancelWait() {
        // With nothing pending this returns false, so the nudge and sound effect run once per
        // wait.
        if (params[0] == 0) {
            return false;
        }
        params[0] = 0;
        nudgeTowards((Actor) GraphicsUtil.player);
        if (GraphicsUtil.player.pendingWait != 0) {
            GraphicsUtil.player.setWaitSpeed(0);
        }
        GraphicsUtil.playEffect(25);
        return true;
    }

    /** Checks the cells one step away; on success stores the target cell in params[9] and params[10]. */
    private boolean canMoveDir(int dir) {
        int colOffset;
        int left = GraphicsUtil.toScreen(posX);
        int top = GraphicsUtil.toScreen(posY);
        int distance = collisionBox2[2];

        if (dir == 1) {
            left -= 24;
            colOffset = -1;
            distance /= 2;
        } else if (dir == 2) {
            left += 24;
            colOffset = 0;
            distance /= 2;
        } else if (dir == 4) {
            top -= 24;
            colOffset = -1;
        } else if (dir == 8) {
            top += 24;
            colOffset = -1;
        } else {
            return false;
        }

        int cellX = GraphicsUtil.toCell(left);
        int cellY = GraphicsUtil.toCell(top);

        for (int i = 0; i < distance; i++) {
            if (GraphicsUtil.isBlocked(cellX + colOffset + i, cellY - 1, 13)) {
                return false;
            }
        }
        params[9] = GraphicsUtil.toPixel(cellX);
        params[10] = GraphicsUtil.toPixel(cellY);
        return true;
    }

    final boolean isSettled() {
        if (params[6] == 1) return true;
        return false;
    }

    /** Picks the direction away from another actor, or -1 if there is none. */
    static int pickEvade(Actor self, Actor other, int dir, int range) {
        // A visible actor never evades.
        if (self.isVisible()) return -1;
        // The movement is horizontal when params[3] has neither bit 4 nor bit 8 set. Only then is
        // dir consulted.
        boolean horizontal = (self.params[3] & 4) == 0 && (self.params[3] & 8) == 0;
        if (horizontal) {
            if (dir == 4112) {
                if (hasClearPath(self, other, 4112, 60, 63)) return 8256;
            } else if (dir == 8256 && hasClearPath(self, other, 8256, 60, 63)) {
                return 4112;
            }
        } else {
            // The result is the direction opposite to the one in which the other actor is found.
            if (hasClearPath(self, other, 1028, 48, 63)) return 2304;
            if (hasClearPath(self, other, 2304, 48, 63)) return 1028;
        }
        return -1;
    }

    private void resetState2() {
        sendCommand(params[0], -1);
        params[6] = 0;
    }

    final void advance(int dir, boolean forceRotate) {
        // Unless forced or already moving, dir may only turn the actor along its current axis. A
        // direction on the other axis returns without moving.
        if (params[6] == 0 && !forceRotate) {
            if (params[3] == 1 || params[3] == 2) {
                if (dir == 4112) {
                    params[3] = 1;
                } else if (dir == 8256) {
                    params[3] = 2;
                } else return;
            }
            if (params[3] == 4 || params[3] == 8) {
                if (dir == 1028) {
                    params[3] = 4;
                } else if (dir == 2304) {
                    params[3] = 8;
                } else return;
            }
        }
        if (!canMoveDir(params[3])) return;

        // params[8] counts the advances made since movement began, and params[7] keeps the
        // params[4] value from the first one.
        if (params[6] == 0) {
            params[8] = 0;
            params[7] = params[4];
        } else {
            params[8] += 1;
        }
        sendCommand(params[1], -1);
        int oldX = GraphicsUtil.toScreen(posX);
        int oldY = GraphicsUtil.toScreen(posY);
        // This uses the same mark-then-restore order as tryStep. The position is unchanged
        // afterwards.
        GraphicsUtil.setOccupied(this, 1, true);
        setPositionFromTable(params[9], params[10]);
        GraphicsUtil.setOccupied(this, 0, true);
        setPositionFromTable(oldX, oldY);
        // params[6] = 1 is the moving state that isSettled reports and resetState2 clears.
        params[6] = 1;
    }

    private static boolean hasClearPath(Actor self, Actor other, int dir, int range, int extra) {
        return inRange(GraphicsUtil.toScreen(self.posX), GraphicsUtil.toScreen(self.posY), other, dir, range, 63);
    }

    /**
     * For horizontal masks the other actor must be 0..wide units to the side and 2..tall-1 units
     * above. Vertical masks allow wide/2 on either side, so 48 gives 24.
     */
    private static boolean inRange(int x, int y, Actor other, int dir, int wide, int tall) {
        if ((dir & 0x1010) != 0) {
            if (x - GraphicsUtil.toScreen(other.posX) >= 0
                    && x - GraphicsUtil.toScreen(other.posX) <= wide
                    && y - GraphicsUtil.toScreen(other.posY) < tall
                    && y - GraphicsUtil.toScreen(other.posY) > 1) {
                return true;
            }
        } else if ((dir & 0x2040) != 0) {
            if (x - GraphicsUtil.toScreen(other.posX) >= -wide
                    && x - GraphicsUtil.toScreen(other.posX) <= 0
                    && y - GraphicsUtil.toScreen(other.posY) < tall
                    && y - GraphicsUtil.toScreen(other.posY) > 1) {
                return true;
            }
        } else if ((dir & 0x404) != 0) {
            if (y - GraphicsUtil.toScreen(other.posY) <= tall
                    && y - GraphicsUtil.toScreen(other.posY) >= 0
                    && Math.abs(x - GraphicsUtil.toScreen(other.posX)) <= wide / 2) {
                return true;
            }
        } else if ((dir & 0x900) != 0) {
            if (y - GraphicsUtil.toScreen(other.posY) >= -12
                    && y - GraphicsUtil.toScreen(other.posY) <= 0
                    && Math.abs(x - GraphicsUtil.toScreen(other.posX)) <= wide / 2) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnits() {
        return params[15] > 0;
    }

    /** Passes a notification to each child unit; clears the units once none is launching. */
    private void notifyUnits(int notification) {
        // params[15] is the unit count. children must hold at least that many CombatUnit entries.
        int count = params[15];
        boolean anySurplusActive = false;
        for (int i = 0; i < count; i++) {
            CombatUnit unit = (CombatUnit) children[i];
            if (unit.isLaunching()) {
                if (params[1] == 0) {
                    switchPhase(1);
                }
                anySurplusActive = true;
            }
            // The first ready unit stops the loop. Later units are neither notified nor checked
            // for launching.
            if (unit.isReady()) {
                break;
            }
            switch (notification) {
                case 1:
                    unit.setState(24);
                    break;
                case 2:
                    unit.setState(5);
                    break;
                case 3:
                    unit.setTarget((Actor) null);
                    break;
            }
        }
        // The units are dropped only when none is launching and the phase is 1. After that
        // hasUnits returns false.
        if (!anySurplusActive && params[1] == 1) {
            switchPhase(3);
            params[15] = 0;
            params[14] = 0;
            children = null;
        }
    }

    final int getPhase() {
        int phase = -1;
        // Any params[2] other than 0 or 1 gives -1.
        if (params[2] == 1) {
            phase = 1;
        } else if (params[2] == 0) {
            phase = 0;
        }
        return phase;
    }

    private void switchPhase(int newState) {
        // Asking for the current phase does not restart its animation or sound.
        if (newState == params[1]) return;
        switch (newState) {
            case 0:
            case 3:
                sendCommand(params[0], -1);
                break;
            case 1:
                sendCommand(params[8], -1);
                GraphicsUtil.playTone(24);
                break;
            case 2:
                sendCommand(params[9], 1);
                break;
        }
        params[1] = newState;
    }

    /** Tests a narrowed band of this actor's bounds against the given entity. */
    final boolean tryRoute(Entity blocker) {
        if (blocker != null && !isVisible()) {
            // The test only runs while params[0] is -1.
            if (params[0] != -1) {
                return false;
            }
            // bounds[2] and [3] become width and height. The band then keeps the middle quarter of
            // the height, so a height of 40 gives y + 15 and a height of 10.
            int[] bounds = getBounds();
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            bounds[1] += bounds[3] * 3 / 8;
            bounds[3] /= 4;
            return GraphicsUtil.tryMove(bounds, null, blocker.collisionBox2, blocker);
        }
        return false;
    }

    static Actor createAt(int sub, int cell, int map) {
        int[] resource;
        // An unknown sub yields null and nothing is spawned.
        if ((resource = GraphicsUtil.lookupSpec(sub)) == null) return null;
        Actor self;
        (self = Actor.spawn(16, 0, new int[]{
                GraphicsUtil.toWorld(cell), GraphicsUtil.toWorld(map), 0})).actorId = 0;
        self.setShape(GraphicsUtil.shapes[resource[0]]);
        self.sendCommand(resource[1], -1);
        int[] params;
        (params = new int[9])[0] = -1;
        params[1] = 0;
        // params[2] = -1 makes getPhase return -1 until it is set.
        params[2] = -1;
        params[3] = 0;
        params[4] = 0;
        params[5] = 0;
        params[6] = sub;
        params[7] = 0;
        self.setParams(params, 9);
        self.setFlag(512, true);
        self.hide();
        return self;
    }

    private boolean checkFit(Actor selfSprite, int[] face) {
        int[] self = getBounds();
        self[2] -= self[0];
        self[3] -= self[1];
        return GraphicsUtil.tryMove(self, null, face, selfSprite);
    }

    /** Switches the AI mode, plays its animation and sets the mode timer in params[1]. */
    private void setMode(int newMode) {
        switch (newMode) {
            case 0:
                sendCommand(0 + flagIndex(params[0]), -1);
                params[1] = 3000;
                break;
            case 1:
                // A result outside 0..3 leaves params[0] at 0. flagIndex then gives -1, and the
                // animation id is 3.
                int chartRow = GraphicsUtil.randomInt(0, 4);
                params[0] = chartRow == 0 ? 1024
                        : chartRow == 1 ? 4096
                        : chartRow == 2 ? 2048
                        : chartRow == 3 ? 8192 : 0;
                sendCommand(4 + flagIndex(params[0]), -1);
                params[1] = 4000;
                break;
            case 2:
                sendCommand(8 + flagIndex(params[0]), -1);
                params[1] = 6000;
                break;
            case 3:
                // Flags 1024 and 4096 pick row 0, 2048 and 8192 pick row 1, and anything else
                // picks -1.
                int surpriseState = params[0];
                int surpriseRow = surpriseState != 1024 && surpriseState != 4096
                        ? (surpriseState != 2048 && surpriseState != 8192 ? -1 : 1)
                        : 0;
                sendCommand(12 + surpriseRow, -1);
                params[1] = 3000;
                break;
        }
        params[2] = newMode;
    }

    /**
     * Facings 0..13 map to four flags, with 12 and 13 joining 4096 and 8192. Other facings give 0.
     */
    static int toFlag(int facing) {
        return facing == 0 || facing == 4 || facing == 8 ? 1024
                : facing == 1 || facing == 5 || facing == 9 || facing == 12 ? 4096
                : facing == 2 || facing == 6 || facing == 10 ? 2048
                : facing == 3 || facing == 7 || facing == 11 || facing == 13 ? 8192 : 0;
    }

    private static int flagIndex(int flag) {
        // The flag order 1024, 4096, 2048, 8192 maps to indices 0..3.
        return flag == 1024 ? 0 : flag == 4096 ? 1
                : flag == 2048 ? 2 : flag == 8192 ? 3 : -1;
    }

    /** Appends a step of three values to the list counted in params[0]. */
    final void addStep(int relX, int relY, int dir) {
        int listCount;
        // A negative count turns the list off. Step n occupies params[1+3n .. 3+3n], so params
        // needs 4+3n slots for it.
        if ((listCount = params[0]) < 0) return;
        int idx = 1 + listCount * 3;
        params[idx] = relX;
        params[idx+1] = relY;
        params[idx+2] = dir;
        params[0]++;
    }

    /** Sets up a projectile flying towards (x, y) together with its attached companion actor. */
    final void setup(int x, int y, int cellXY) {
        int[] pos = GraphicsUtil.traceMove(GraphicsUtil.toScreen(posX), GraphicsUtil.toScreen(posY), x, y, true);
        // An existing params array is reused and must have at least 8 slots.
        if (params == null) {
            params = new int[8];
        }
        params[1] = pos[0];
        params[2] = pos[1];
        params[3] = 0;

        int distance = GraphicsUtil.distance(GraphicsUtil.toScreen(posX) - x, GraphicsUtil.toScreen(posY) - y);
        // A distance of 200 gives a delay of 20. params[4] is then the world distance per delay
        // unit.
        int delay = distance / 20 + 10;
        params[4] = GraphicsUtil.toWorld(distance) / delay;
        // Math.abs(-512) is 512, so this equals 256 * delay, which is 5120 for a delay of 20.
        params[5] = Math.abs(-512) * delay >> 1;
        params[6] = 750;
        params[7] = 2000;

        setShape(GraphicsUtil.shapes[28]);
        setStance(0);
        setFlag(512, true);
        setZOrderFromTable(1);
        attached = Actor.spawn(13, 0, new int[]{posX, posY, 0});
        attached.setShape(GraphicsUtil.shapes[28]);
        attached.sendCommand(10, -1);
        attached.hide();
        attached.setFlag(512, true);
        collisionBox2 = new int[4];
        // The box is centred on the position and spans -18..18 on both axes.
        collisionBox2[0] = -18;
        collisionBox2[1] = -18;
        collisionBox2[2] = 37;
        collisionBox2[3] = 37;
    }

    private void setStance(int newStance) {
        switch (newStance) {
            case 0:
                sendCommand(2, -1);
                break;
            case 1:
                sendCommand(2, -1);
                break;
            case 2:
                sendCommand(6, 1);
                GraphicsUtil.playTone(27);
                break;
            case 3:
                sendCommand(3, -1);
                break;
        }
        params[0] = newStance;
    }

    /** Scales a speed by the game speed, capped at 166. */
    private static int scaleSpeed(int baseV) {
        int tick = GraphicsUtil.gameSpeed;
        // With a gameSpeed of 100 and a base of 3, the result is (300 << 4) / 1000 = 4.
        if (tick >= 166) tick = 166;
        return (tick * baseV << 4) / 1000;
    }

    public static Actor createFrom(int type, int[] data) {
        return Actor.spawn(13, 0, data);
    }

    public static Actor spawn(int type, int priority, int[] data) {
        Actor actor = new Actor();
        actor.init(type, data);
        Actor.insertIntoBucket(actor, 0);
        return actor;
    }
}
