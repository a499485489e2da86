/*
 * Draws the game's heads-up display, the score bars and the mini-game screens, and redraws tiles
 * that sit under a moving actor. It also switches between screen states and starts mini-games.
 * Everything lives in static fields shared by static methods. enterState resets the timing, phase
 * and origin fields and, for some modes, tallies scores or prepares help text. beginMiniGame fills
 * in miniGameType, menuPanel, the actor chain and the sprites that paintMiniGame reads each frame.
 * Every draw call targets screenGraphics, so that field must be assigned before any paint method
 * runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One static state bag for the canvas: instance methods are not used by the code here, and all the
 * methods shown read and write the same static fields.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {
    private static boolean stateFlag;
    /**
     * Frame counter read modulo 15 to pulse the target brackets in the actor-chain mini-game.
     */
    public static int blinkTick;
    private static boolean suspended;
    private static int loadIndex;
    private static byte[] resourceData;
    private static int resourcePos;
    private static int requestValue;
    private static int requestType;
    private static boolean requestFlag;
    private static boolean dataChanged;
    private static int[] keyTable;
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] orderTable;
    private static boolean restartPending;
    private static int[] eventQueue;
    /**
     * Hotspot size in pixels, measured from sprite frames while a mini-game is painted and reused
     * when sizing the goal hotspot.
     */
    private static int hotspotWidth;
    private static int hotspotHeight;
    /**
     * Set true once a mini-game paint has registered its hotspot; the launch hotspot of type 1 is
     * measured and added only while this is false.
     */
    private static boolean drawn;
    /**
     * Hotspot currently held; paintMiniGame compares its id with 218 to pick the goal animation.
     */
    static Hotspot pressedHotspot;
    private static boolean selectPressed;
    private static boolean confirmPressed;
    static boolean firePressed;
    private static int hintCount;
    private static int sceneLimit;
    private static int[] bonusCounts;
    private static boolean messageShown;
    static boolean itemActive;
    private static int[] phaseData;
    private static int pendingEvent;
    private static byte[][] chunkData;
    private static int[] miniGameData;
    private static int[] creditData;
    private static Animation overlaySprite;
    private static Actor focusActor;
    private static short[] textOffsets;
    private static Actor[] actors;
    /**
     * Level passed to restartLevel when enterState enters mode 2.
     */
    private static int currentIndex;
    static boolean fadeFlag;
    static int aiState;
    private static Animation cursorSprite;
    /**
     * Set by enterState to the delay, to 1 for a zero delay, or to Integer.MAX_VALUE when there is
     * no delay.
     */
    private static int scrollX;
    private static int fadeTick;
    /**
     * Reset to 0 by enterState and set to 2 by setMode when the intro is skipped; isPhaseActive
     * accepts 0 through 5.
     */
    private static int phase;
    private static int modeType;
    private static int helpIndex;
    private static int cursorIndex2;
    private static int hoverIndex;
    private static Actor currentObject;
    private static int dragX;
    private static String mapTitle;
    private static int dialogTimer2;
    private static int hintIndex;
    private static int levelTime;
    private static String hintText;
    private static int miniIndex;
    private static int buttonState;
    private static Actor menuPanel;
    private static int miniGameType;
    private static Animation goalSprite;
    private static byte actionPhase;
    private static boolean flagLaunch;
    private static int goalIndex;
    private static int hitCount;
    private static int miniSpeedY;
    private static int miniPosX;
    private static int miniPosY;
    private static Animation cursorSprite2;
    /**
     * First actor of the chain that beginMiniGame links through Actor.alternate; paintMiniGame
     * walks it until null.
     */
    private static Actor actorListHead;
    private static Actor dragEntity;
    private static int cursorBaseX;
    private static int cursorBaseY;
    private static boolean flagHit;
    private static int anchorX;
    private static int anchorY;
    private static int miniTimer;
    private static boolean flagWin;
    private static boolean flagLevelDone;
    private static Animation ballA;
    private static Animation ballB;
    private static Animation brickA;
    private static Animation brickB;
    private static Animation bottomBar;
    private static Animation leftIcon;
    private static Animation bodyCursor;
    private static short ballX;
    private static short barPadding;
    /**
     * Milliseconds shown as whole seconds by the type 1 mini-game.
     */
    private static long elapsedMillis;
    static int menuSelection;
    /**
     * Indexed by levelIndex; values 3, 7 and 9 choose the rank icon, and its length caps
     * hintCount.
     */
    private static int[] dropCounts;
    public static int levelIndex;
    public static boolean flagCheat;
    private static int lastRank;
    /**
     * Milliseconds, shown by drawHud as mm:ss.
     */
    private static int creditCount;
    public static Entity keyActor;
    public static Entity altActor;
    /**
     * Score breakdown filled by enterState in mode 3; slot 0 holds the total.
     */
    public static int[] counts;
    /**
     * While true, the paint methods add no hotspots and do not set drawn.
     */
    private static boolean dialogDismissed;
    public static Sprite[] spriteSheets;
    public static Entity activeGame;
    public static CombatUnit currentLevel;
    public static Graphics screenGraphics = null;
    private static int animTick;
    private static InputStream resourceStream;

    /**
     * Entry 4 of layer 0's info row.
     */
    public static int getPanelHeight() {
        return Animation.layerInfo[0][4];
    }

    /**
     * Entry 5 of layer 0's info row.
     */
    public static int getPanelOffset() {
        return Animation.layerInfo[0][5];
    }

    /**
     * Detaches layers 0 and 2 from any target, then reattaches only layer 0 to screenGraphics,
     * which leaves layer 2 with a null target.
     */
    private static void clearSprites2() {
        Animation.setGraphics(null, 0);
        Animation.setGraphics(null, 2);
        Animation.setGraphics(screenGraphics, 0);
    }

    // Redraws the tiles of layers 0 and 2 that overlap the actor's bounds.
    public static void drawBoard(Actor actor) {
        int[] bounds;
        if ((bounds = actor.getBounds()) == null) {
            return;
        }
        // A half-tile margin of 12 is added before dividing by the 24-pixel tile size, plus one:
        // bounds 30 to 70 give (40 + 12) / 24 + 1 = 3 columns.
        int cols = (bounds[2] - bounds[0] + 12) / 24 + 1;
        int rows = (bounds[3] - bounds[1] + 12) / 24 + 1;
        int screenY = actor.getScreenY();
        // Flag mask passed to hasTileFlag; it becomes 18 for actor types 10 and 12 when a tile
        // with flag 16 lies on the actor's row.
        int tileFlag = 2;
        if ((actor.type == 12) || (actor.type == 10)) {
            int left = bounds[0] / 24;
            int right = bounds[2] / 24;
            // Half the tile span, rounded up: left 3 and right 8 give 5 >> 1 = 2, plus 1 for the
            // odd span, so 3; the scan then covers columns 6 - 3 through 6 + 3 around center 6.
            int half = (right - left >> 1)
                    + (((right - left) % 2 == 0) ? 0 : 1);
            int center = left + half;
            int row = screenY / 24;
            for (int step = 0; step <= half; step++) {
                if ((hasTileFlag(center - step, row, 16))
                        || (hasTileFlag(center + step, row, 16))) {
                    tileFlag = 18;
                    break;
                }
            }
        }
        // Layer 1 is skipped, so only layers 0 and 2 are redrawn.
        for (int layer = 0; layer < 3; layer++) {
            if (layer != 1) {
                int tileY = bounds[1] / 24;
                // Rows are placed with the layer's vertical scroll, while columns use entry 12 of
                // its info row as the horizontal offset.
                int drawY = tileY * 24
                        - Animation.getLayerScrollY(layer);
                for (int row = 0; row < rows; row++) {
                    if (tileY < 0) {
                        continue;
                    }
                    // Rows past the layer height (info entry 3) end the loop; columns past its
                    // width (entry 2) do the same below.
                    if (tileY >= Animation.layerInfo[layer][3]) {
                        break;
                    }
                    int tileX = bounds[0] / 24;
                    int drawX = tileX * 24
                            - Animation.layerInfo[layer][12];
                    for (int column = 0; column < cols; column++) {
                        if (tileX < 0) {
                            continue;
                        }
                        if (tileX >= Animation.layerInfo[layer][2]) {
                            break;
                        }
                        if (hasTileFlag(tileX, tileY, tileFlag)) {
                            short tile = (short) Animation.getTile(layer, tileX, tileY);
                            int transform = Animation.getTileFlags(layer, tileX, tileY);
                            // Only tile numbers 0 through 254 are drawn.
                            if ((tile >= 0) && (tile < 255)) {
                                int x = drawX;
                                // Transform bit 0x2 first sets y to drawY + 48, and the later
                                // subtraction leaves drawY + 24; with drawY 100 the frame is drawn
                                // at y 124. Bit 0x1 moves x one tile to the right in the same way.
                                int y = (transform & 0x2) != 0 ? (drawY + 24) + 24 : drawY;
                                if ((transform & 0x1) != 0) {
                                    x += 24;
                                }
                                if ((transform & 0x2) != 0) {
                                    y -= 24;
                                }
                                // Each layer uses its own tile sheet: layer 0 uses sheet 7 and
                                // layer 2 uses sheet 9.
                                spriteSheets[7 + layer].drawFrame(screenGraphics, tile, x, y, transform, 0, 0);
                            }
                        }
                        drawX += 24;
                        tileX++;
                    }
                    drawY += 24;
                    tileY++;
                }
            }
        }
    }

    /**
     * Maps the current level's drop count to a HUD frame: 7 gives 19, 9 gives 20, and 3 or any
     * other value gives 18.
     */
    private static int getRankIcon() {
        int icon = 18;
        if (dropCounts[levelIndex] == 3) {
            icon = 18;
        } else if (dropCounts[levelIndex] == 7) {
            icon = 19;
        } else if (dropCounts[levelIndex] == 9) {
            icon = 20;
        }
        return icon;
    }

    /**
     * Always draws the HUD. It then adds the enemy bar for a bonus level while pendingEvent is -2
     * and currentLevel is still alive, or else for an active boss level.
     */
    private static void drawResultPanel() {
        drawHud();
        if ((pendingEvent == -2) && isBonusLevel() && (currentLevel != null) && (!currentLevel.isDefeated())) {
            drawProgressBar(currentLevel.health, currentLevel.stats[22], getRankIcon());
            return;
        }
        if (isBossLevel() && currentLevel.isActive()) {
            drawProgressBar(currentLevel.health, currentLevel.stats[22], getRankIcon());
        }
    }

    /**
     * Draws nothing without an active game. Otherwise it draws only when no item is current or
     * aiState is -1.
     */
    private static void drawHud() {
        if (activeGame == null) {
            return;
        }
        if ((!hasCurrentItem()) || (aiState == -1)) {
            boolean cheat = flagCheat;
            Sprite hud = spriteSheets[11];
            int health = activeGame.health;
            // Cheat mode fixes the health scale at 100 and uses portrait 9 whatever the character
            // type is.
            int maxHealth = cheat ? 100 : activeGame.stats[3];
            int barWidth = hud.getFrameWidth(0);
            int barHeight = hud.getFrameHeight(0);
            int portrait;
            if (cheat) {
                portrait = 9;
            } else {
                if (activeGame.characterType == 0) {
                    portrait = 8;
                } else if (activeGame.characterType == 1) {
                    portrait = 10;
                } else {
                    portrait = 11;
                }
            }
            int oldx = 1;
            int oldy = 1;
            hud.setFrame(0);
            hud.drawFrame(screenGraphics, portrait, 1, 1, 0, 0, 0);
            if (!cheat) {
                if (!isMinigameActive()) {
                    if (!activeGame.isBusy()) {
                        int itemFrame = -1;
                        int slot;
                        // The first item found among types 1, 2 and 3 picks a frame from the
                        // matching point row 0, 1 or 2 of sheet 34.
                        if ((slot = activeGame.findItem(1)) >= 0) {
                            itemFrame = spriteSheets[34].getPointIndex(0, 0);
                        } else if ((slot = activeGame.findItem(2)) >= 0) {
                            itemFrame = spriteSheets[34].getPointIndex(1, 0);
                        } else if ((slot = activeGame.findItem(3)) >= 0) {
                            itemFrame = spriteSheets[34].getPointIndex(2, 0);
                        }
                        if ((itemFrame >= 0) && (slot >= 0)) {
                            hud.drawFrame(screenGraphics, 7, oldx + 150, oldy + 32, 0, 0, 0);
                            // Clips the item to its 37 by 33 box, then restores the full 640 by
                            // 360 screen clip so later draws are not cut.
                            screenGraphics.setClip(oldx + 153, oldy + 36, 37, 33);
                            int[] itemBounds = new int[4];
                            spriteSheets[34].measureBounds(itemBounds, itemFrame);
                            // Centers the item vertically at oldy + 52 by subtracting the middle
                            // of its measured top and bottom.
                            spriteSheets[34].drawFrame(screenGraphics, itemFrame, oldx + 171, (oldy + 52) - ((itemBounds[3] + itemBounds[1]) / 2), 0, 0, 0);
                            screenGraphics.setClip(0, 0, 640, 360);
                            if (!dialogDismissed) {
                                addHotspot(oldx + 145, oldy + 29, 52, 52, 1004);
                            }
                        }
                    }
                }
            }
            // The fill width scales with health: health 30, max 100 and a 120-pixel bar give a
            // 36-pixel clip. Below 60% frame 2 is drawn instead of frame 0, so health 59 of 100
            // gives 5900 < 6000 and frame 2.
            setClip(oldx + 81, oldy + 15, health * barWidth / maxHealth, barHeight);
            if ((health * 100) < (maxHealth * 60)) {
                hud.drawFrame(screenGraphics, 2, oldx + 81, oldy + 15, 0, 0, 0);
            } else {
                hud.drawFrame(screenGraphics, 0, oldx + 81, oldy + 15, 0, 0, 0);
            }
            setClip(0, 0, 640, 360);
            hud.setFrame(0);
            // Only altActor gets the second bar, filled as stats[5] out of stats[4].
            if (activeGame == altActor) {
                int powerWidth = hud.getFrameWidth(3);
                int powerHeight = hud.getFrameHeight(3);
                setClip(oldx + 81, oldy + 39, activeGame.stats[5] * powerWidth / activeGame.stats[4], powerHeight);
                hud.drawFrame(screenGraphics, 6, oldx + 81, oldy + 39, 0, 0, 0);
                setClip(0, 0, 640, 360);
                hud.setFrame(0);
            }
            if (hasCredits()) {
                spriteSheets[11].drawFrame(screenGraphics, 12, 640, 64 - 1, 0, 0, 0);
                // Splits milliseconds: 75430 gives 1 minute, 15 seconds and hundredths 43.
                int time = creditCount;
                int minutes = time / 60000;
                int seconds = (time % 60000) / 1000;
                int hundredths = (time / 10) % 100;
                // In the last ten seconds the font switches to frame 2 for the first half of each
                // second, so the timer flashes.
                if ((minutes <= 0) && (seconds < 10) && ((hundredths % 100) < 50)) {
                    spriteSheets[5].setFrame(2);
                } else {
                    spriteSheets[5].setFrame(1);
                }
                Sprite font = spriteSheets[5];
                // Zero-pads both fields, so 1 minute 5 seconds reads "01:05".
                font.drawTextLine(screenGraphics,
                        new StringBuffer().append(
                        minutes < 10 ? "0" : "").append(minutes).append(
                        seconds < 10 ? ":0" : ":").append(seconds).toString(), 604, 82 - 1, 3, true);
            }
            cursorSprite.x = 320;
            cursorSprite.y = 39 - 2;
            cursorSprite.paint();
            // The ammo count comes from stats[6] while the secondary weapon is in use, otherwise
            // from stats[7].
            int ammo = activeGame.usingSecondary
                    ? activeGame.stats[6] : activeGame.stats[7];
            spriteSheets[6].setFrame(0);
            Sprite counterFont = spriteSheets[6];
            counterFont.drawTextLine(screenGraphics,
                    new StringBuffer().append(
                    "x ").append(ammo).toString(), 340 - 2, 24 - 2, 6, true);
        }
    }

    /**
     * Drawn when no item is current, or when fadeFlag is set and aiState is -1. The icon is drawn
     * over frame 17 at the same point. The fill is clipped to value * width / max and uses frame
     * 16 below half, otherwise frame 14.
     */
    private static void drawProgressBar(int value, int max, int icon) {
        if ((!hasCurrentItem())
                || ((fadeFlag) && (aiState == -1))) {
            Sprite hud = spriteSheets[11];
            int barWidth = hud.getFrameWidth(14);
            int barHeight = hud.getFrameHeight(14);
            hud.setFrame(0);
            hud.drawFrame(screenGraphics, 17, 342, 350 - 1, 0, 0, 0);
            hud.drawFrame(screenGraphics, icon, 342, 350 - 1, 0, 0, 0);
            hud.drawFrame(screenGraphics, 15, 264 - 2, 337 - 1, 0, 0, 0);
            setClip(264 - 2, 337 - 1, value * barWidth / max, barHeight);
            if ((value * 100) < (max * 50)) {
                hud.drawFrame(screenGraphics, 16, 264 - 2, 337 - 1, 0, 0, 0);
            } else {
                hud.drawFrame(screenGraphics, 14, 264 - 2, 337 - 1, 0, 0, 0);
            }
            setClip(0, 0, 640, 360);
            hud.setFrame(0);
        }
    }

    /**
     * True for phases 0 through 5.
     */
    private static boolean isPhaseActive() {
        if ((phase >= 0) && (phase < 6)) {
            return true;
        }
        return false;
    }

    /**
     * Enters mode 0 with an immediate delay and no help, then stores the next screen object, which
     * enterState does not touch.
     */
    static void setNextScreen(Actor next) {
        enterState(0, 0, -1);
        currentObject = next;
    }

    /**
     * The first argument is ignored. The origin is set after enterState because enterState clears
     * it to -1, -1. showHelp picks mode 4, otherwise mode 1, and showing help or skipping the
     * intro jumps straight to phase 2.
     */
    private static void setMode(int unused, int help, int originX, int originY, boolean showHelp, boolean skipIntro) {
        enterState(0, showHelp ? 4 : 1, help);
        setOrigin(originX, originY);
        if ((skipIntro) || (showHelp)) {
            phase = 2;
        }
    }

    static void enterState(int delay, int mode, int help) {
        // A delay of 0 without help gives 1, a delay of 5 gives 5, and a negative delay or any
        // help index gives Integer.MAX_VALUE.
        scrollX = (delay >= 0) && (help < 0)
                ? delay == 0 ? 1 : delay : Integer.MAX_VALUE;
        fadeTick = 0;
        phase = 0;
        modeType = mode;
        helpIndex = help;
        dragX = -1;
        setOrigin(-1, -1);
        // Mode 2 clears the menu selection and restarts the level at currentIndex before switching
        // to screen state 4.
        if (mode == 2) {
            menuSelection = -1;
            restartLevel(currentIndex);
            setScreenState(4, false);
        } else if (mode == 3) {
            setScreenState(3, false);
            loadStats(keyActor);
            loadStats(altActor);
            counts[2] =
                    counts[1] * 10;
            counts[4] =
                    counts[3] * 100;
            counts[6] =
                    counts[5] * 150;
            counts[8] =
                    counts[7] * -200;
            counts[11] =
                    counts[10] * 100;
            counts[9] =
                    50 * (bonusCounts[0] + bonusCounts[3]);
            counts[9] +=
                    100 * (bonusCounts[1] + bonusCounts[4]);
            counts[9] +=
                    150 * (bonusCounts[2] + bonusCounts[5]);
            // The total leaves out slot 11 and is clamped at zero: counts[1] = 4 and counts[7] = 1
            // give 40 - 200 = -160, which becomes 0.
            counts[0] =
                    counts[2] + counts[4] + counts[6] + counts[8] + counts[9];
            if (counts[0] < 0) {
                counts[0] = 0;
            }
            counts[12] =
                    counts[7];
            // Slot 12 ends up as slot 7 capped at 3.
            counts[12] =
                    Math.min(3, counts[7]);

            // The running total grows by this level's score.
            sceneLimit += counts[0];
            // Unlocks one more hint slot when the level is at or past the last unlocked one, but
            // never beyond the number of levels in dropCounts.
            if ((levelIndex >= (hintCount - 1))
                    && (hintCount < dropCounts.length)) {
                hintCount++;
            }

            saveGame2();
            lastRank =
                    levelIndex;
        } else if (mode == 4) {
            // With a help index, string entry 272 + helpIndex is wrapped to 591 pixels. Its
            // measured height becomes levelTime, raised to at least 205. hintIndex starts at 280
            // << 8 = 71680, and without help it is 19200 with levelTime 0.
            if (helpIndex >= 0) {
                String text = getStringEntry(271 + helpIndex + 1);
                hintText = spriteSheets[5].wrapString(text, 591);
                spriteSheets[5].measureText(hintText, null);
                if ((levelTime = Sprite.lineY) < 205) {
                    levelTime = 205;
                }
                int oldx = 0;
                hintIndex = 280 << 8;
            } else {
                hintIndex = (int) (37.5D * 512D);
                levelTime = 0;
            }
            mapTitle = getStringEntry(149);
            dialogTimer2 = 0;
        }
        // Every state change drops all hotspots and overlays, so each screen registers its own
        // again.
        resetHotspots();
        resetOverlays();
    }

    private static void setOrigin(int originX, int originY) {
        cursorIndex2 = originX;
        hoverIndex = originY;
    }

    /**
     * Returns false when a mini-game is already running or there is no trigger. The linked
     * triggers in params 3 to 7 fire before the type check, so they fire even when params[1] is
     * -1. Only types 0, 2 and 3 return true; any other type returns false but leaves miniGameType,
     * menuPanel, miniIndex and buttonState set.
     */
    static boolean beginMiniGame(Actor trigger) {
        if ((isMinigameActive()) || (trigger == null)) {
            return false;
        }
        Actor.triggerLinked(trigger.params[3], trigger.params[4], trigger.params[5], trigger.params[6], trigger.params[7]);

        if ((miniGameType = trigger.params[1]) == -1) {
            return false;
        }
        menuPanel = trigger;
        miniIndex = 1;
        buttonState = 0;
        boolean started = false;
        if (miniGameType == 0) {
            resetHotspots();
            resetOverlays();
            if ((actorListHead = Actor.findBySerial(trigger.params[2])) == null) {
                return false;
            }
            // Link the chain of actors through their serial references.
            for (Actor current = actorListHead; current != null;) {
                int nextSerial;
                // The chain ends at the first actor whose params[2] is 0 or below, or when a
                // serial lookup returns null.
                if ((nextSerial = current.params[2]) > 0) {
                    Actor next = Actor.findBySerial(nextSerial);
                    current.alternate = next;
                    current = next;
                    continue;
                }
                break;
            }
            hitCount = 0;
            miniSpeedY = 0;
            miniPosX = 0;
            miniPosY = 0;
            flagHit = false;
            miniTimer = 0;
            // The cursor animation is built once and reused by later mini-games.
            if (cursorSprite2 == null) {
                (cursorSprite2 = new Animation()).setSprite(spriteSheets[30]);
                cursorSprite2.setAnimation(0, -1, true);
            }
            if (actorListHead != null) {
                // Offsets that center the cursor on the body: a 40 by 30 body and a 16 by 16
                // cursor frame give 20 - 8 = 12 and 15 - 8 = 7.
                cursorBaseX = getBodyWidth(actorListHead) / 2;
                cursorBaseY = getBodyHeight(actorListHead) / 2;
                anchorX = actorListHead.getScreenX();
                anchorY = actorListHead.getScreenY();
                miniPosX = anchorX;
                miniPosY = anchorY;
            }
            int cursorFrame = cursorSprite2.sprite.getPointIndex(
                    cursorSprite2.animIndex, 0);
            cursorBaseX -= cursorSprite2.sprite.getFrameWidth(cursorFrame) / 2;
            cursorBaseY -= cursorSprite2.sprite.getFrameHeight(cursorFrame) / 2;

            // A non-negative params[13] sets a target, tagged with the active game's actor id.
            if (trigger.params[13] >= 0) {
                setTarget(trigger.params[13],
                        -1, 1, activeGame.actorId);
            }

            setScreenState(10, true);
            started = true;
        } else if (miniGameType == 2) {
            // Type 2 resets the shot state and places the goal sprite at x 432 with its bottom 13
            // pixels above y 240; a frame 50 pixels high puts it at y 177.
            actionPhase = 0;
            flagLaunch = true;
            flagWin = false;
            flagLevelDone = false;
            if (goalSprite == null) {
                goalSprite = new Animation();
            }
            goalIndex = 31;
            goalSprite.setSprite(
                    spriteSheets[27]);
            goalSprite.setAnimation(goalIndex, -1);
            short goalHeight = (short) goalSprite.sprite.getFrameHeight(
                    goalSprite.sprite.getPointIndex(goalSprite.animIndex, 0));
            goalSprite.x = 432;
            goalSprite.y = 240 - goalHeight - 13;
            // Character type 1 uses animation 0, and the others use 96 plus the base for their
            // variant.
            if (activeGame.characterType == 1) {
                activeGame.animation.setAnimation(0, -1);
            } else {
                activeGame.animation.setAnimation(96 + Entity.getAnimBase(activeGame.variant), -1);
            }
            resetHotspots();
            resetOverlays();
            started = true;
        } else if (miniGameType == 3) {
            started = true;
        }
        if (started) {
            // The message is cleared only when a mini-game actually started.
            clearMessage();
        }
        return started;
    }

    /**
     * Paints whichever mini-game type beginMiniGame selected, and does nothing when no mini-game
     * is active.
     */
    private static void paintMiniGame() {
        if (!isMinigameActive()) {
            return;
        }
        if (miniGameType == 0) {
            if (menuPanel != null) {
                // Shifts the scene so the chain head's position lands at (320, 220). Only chain
                // actors with params[1] equal to 1 are drawn.
                int offsetX = 320 - anchorX;
                int offsetY = 220 - anchorY;

                for (Actor current = actorListHead; current != null; current = current.alternate) {
                    if (current.params[1] == 1) {
                        Animation sprite = current.sprite;
                        sprite.x = offsetX + current.getScreenX();
                        sprite.y = offsetY + current.getScreenY();
                        current.sprite.paint();
                    }
                }
                // Marks the frame as handled while miniIndex is not 2, the event queue is empty
                // and dialogs are not dismissed.
                if ((miniIndex != 2) && isQueueEmpty() && (!dialogDismissed)) {
                    drawn = true;
                }
                if (flagHit) {
                    Actor target = dragEntity;
                    int bodyWidth = getBodyWidth(target);
                    int bodyHeight = getBodyHeight(target);
                    // 16777215 is 0xFFFFFF, white, for the bracket lines.
                    screenGraphics.setColor(16777215);
                    int left = offsetX + target.getScreenX() - bodyWidth / 2;
                    int top = offsetY + target.getScreenY() - bodyHeight / 2;
                    int pulse = 0;
                    // For ticks 0 to 6 of every 15 the brackets move 2 pixels outward, so they
                    // pulse.
                    if ((blinkTick % 15) < 7) {
                        pulse = 2;
                    }
                    // Corner brackets around the targeted actor.
                    int cornerX = left - pulse;
                    int cornerY = top - pulse;
                    // Each corner gets two 5-pixel strokes, one vertical and one horizontal,
                    // pointing into the body's box.
                    drawLine(cornerX, cornerY, cornerX, cornerY + 5);
                    drawLine(cornerX, cornerY, cornerX + 5, cornerY);
                    cornerX = left + pulse;
                    cornerY = top - pulse;
                    drawLine(cornerX + bodyWidth, cornerY, cornerX + bodyWidth, cornerY + 5);
                    drawLine(cornerX + bodyWidth, cornerY, cornerX + bodyWidth - 5, cornerY);
                    cornerX = left - pulse;
                    cornerY = top + pulse;
                    drawLine(cornerX, cornerY + bodyHeight, cornerX, cornerY + bodyHeight - 5);
                    drawLine(cornerX, cornerY + bodyHeight, cornerX + 5, cornerY + bodyHeight);
                    cornerX = left + pulse;
                    cornerY = top + pulse;
                    drawLine(cornerX + bodyWidth, cornerY + bodyHeight, cornerX + bodyWidth, cornerY + bodyHeight - 5);
                    drawLine(cornerX + bodyWidth, cornerY + bodyHeight, cornerX + bodyWidth - 5, cornerY + bodyHeight);
                }
                Animation cursor = cursorSprite2;
                cursor.x = offsetX + miniPosX;
                cursor.y = offsetY + miniPosY;
                cursorSprite2.paint();
            }
            return;
        }
        if (miniGameType == 2) {
            screenGraphics.setColor(16777215);
            // A white gauge of height actionPhase rises from y 330 inside a black 13 by 103 frame,
            // and the yellow (0xFFFF00) line at y 240 marks a level on it.
            screenGraphics.fillRect(427, 330 - actionPhase, 10, actionPhase);
            screenGraphics.setColor(16776960);
            screenGraphics.drawLine(426, 240, 437, 240);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(425, 240 - 12, 13, 103);
            // Point frames on sheet 27 advance once every 4 animTick steps and wrap at the point
            // count.
            spriteSheets[27].drawPoint(
                    screenGraphics, 64,
                    (animTick >> 2) % spriteSheets[27].getPointCount(
                    64), 320, 240 - 15, 0, 0, 0);
            short goalHeight = (short) goalSprite.sprite.getFrameHeight(
                    goalSprite.sprite.getPointIndex(
                    goalSprite.animIndex, 0));
            if (!dialogDismissed) {
                // The 218 hotspot is twice the measured size and centered on the goal sprite's
                // top-left point at x 432.
                addHotspot(432 - hotspotWidth, 240 - goalHeight - 13 - hotspotHeight, hotspotWidth << 1, hotspotHeight << 1, 218);
            }
            if (!dialogDismissed) {
                drawn = true;
            }
            // While hotspot 218 is held with fire, select or confirm, animation 23 plays once; a
            // win forces animation 23 to loop.
            if ((pressedHotspot != null) && (pressedHotspot.id == 218)
                    && ((firePressed) || (selectPressed) || (confirmPressed))) {
                goalSprite.setAnimation(23, 1);
            } else {
                goalSprite.setAnimation(goalIndex, -1);
            }
            if (flagWin) {
                goalSprite.setAnimation(23, -1);
            }
            if (goalSprite != null) {
                goalSprite.paint();
            }
            return;
        }
        if (miniGameType == 1) {
            if (flagLaunch) {
                goalSprite.setAnimation(19, -1);
                // The launch hotspot is sized from frame 109 of sheet 27 and centered at x 320,
                // and it is added only while drawn is still false.
                if (!drawn) {
                    hotspotWidth = spriteSheets[27].getFrameWidth(109);
                    hotspotHeight = spriteSheets[27].getFrameHeight(109);
                    short goalHeight = (short) goalSprite.sprite.getFrameHeight(
                            goalSprite.sprite.getPointIndex(goalSprite.animIndex, 0));
                    if (!dialogDismissed) {
                        addHotspot(320 - hotspotWidth / 2, goalHeight + 120 - hotspotHeight / 2, hotspotWidth, hotspotHeight, 218);
                    }
                    if (!dialogDismissed) {
                        drawn = true;
                    }
                }
            }
            if (!dialogDismissed) {
                // While ballA is not in animation 6 and ballB is not in animation 7, hotspot 212
                // is centered at x 244. Otherwise hotspot 213 is centered at x 396, both twice the
                // width of point 9 on sheet 15.
                if ((ballA.animIndex != 6) && (ballB.animIndex != 7)) {
                    hotspotHeight = (short) spriteSheets[15].getFrameHeight(spriteSheets[15].getPointIndex(9, 0));
                    hotspotWidth = (short) spriteSheets[15].getFrameWidth(spriteSheets[15].getPointIndex(9, 0));
                    addHotspot(244 - hotspotWidth, 120 + hotspotHeight / 2, hotspotWidth
                            << 1, hotspotHeight, 212);
                    drawn = true;
                } else {
                    hotspotHeight = (short) spriteSheets[15].getFrameHeight(spriteSheets[15].getPointIndex(9, 0));
                    hotspotWidth = (short) spriteSheets[15].getFrameWidth(spriteSheets[15].getPointIndex(9, 0));
                    addHotspot(396 - hotspotWidth, 120 + hotspotHeight / 2, hotspotWidth
                            << 1, hotspotHeight, 213);
                    drawn = true;
                }
            }
            createSolidTile(-1073741824);
            // Fills the band from y 120 down 180 pixels and outlines it with lines at y 119 and y
            // 301.
            drawTiledArea(0, 120, 640, 180);
            screenGraphics.setColor(-1);
            drawLine(0, 120 - 1, 640, 120 - 1);
            drawLine(0, 301, 640, 301);
            ballA.paint();
            ballB.paint();
            // Each brick is painted only while its ball has not reached its end animation. The
            // side cursors appear only after launch, and the body cursor only once ballA has
            // finished.
            if (ballA.animIndex != 6) {
                brickA.paint();
                if (!flagLaunch) {
                    leftIcon.paint();
                }
            }
            if (ballB.animIndex != 7) {
                brickB.paint();
                if ((!flagLaunch) && (ballA.animIndex == 6)) {
                    bodyCursor.paint();
                }
            }
            bottomBar.paint();
            if ((ballA.animIndex != 6) || (ballB.animIndex != 7)) {
                goalSprite.paint();
            }
            if ((ballA.animIndex != 6) || (ballB.animIndex != 7)) {
                // After 5 seconds the counter always shows. Before that it blinks on bit 256 of
                // the system clock, toggling about every 256 ms.
                if ((elapsedMillis / 1000L) > 5L) {
                    drawLabel(6, 1, formatTwoDigits(elapsedMillis / 1000L), 320, 240 + 60, 33);
                    return;
                }
                if ((System.currentTimeMillis() & 256L) != 0L) {
                    drawLabel(6,
                            1, formatTwoDigits(elapsedMillis / 1000L), 320, 240 + 60, 33);
                }
            }
            return;
        }
        if (miniGameType != 3) {
            new StringBuffer().append("wrong mini game type in Minigames_Paint(): ").append(miniGameType);
        }
    }

}
