/*
 * Runs a canvas game loop and supplies the helpers it draws and reads with, all through static
 * state shared by every method. startGame schedules run on the display's serial queue. Each run
 * call repaints, waits out the frame delay and schedules itself again, until lastEvent goes
 * negative; then it drops the chunk cache and destroys the MIDlet. paint turns the key bits
 * gathered by keyPressed and keyReleased into per-frame masks, computes a clamped frame delta,
 * dispatches state events through onStateEvent and draws a modal message or two-choice prompt over
 * the state. Fixed-point trig lookups, a chunked resource reader that seeks indexed entries across
 * split files, and clipped RGB drawing complete the class.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all instances share one game state; paint, run and the input callbacks
 * all read and write that same state.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {
    /**
     * Receives the old currentState when paint applies a pending state change.
     */
    private static int mode;
    /**
     * State id; 14 and 16 get extra handling in updateState, and states 10 to 13 suppress the
     * delayed sound in paint.
     */
    private static int currentState;
    /**
     * Next state id; paint moves it into currentState when paused is set and then resets it to -1.
     */
    private static int frameCount;
    /**
     * Requests a state change on the next paint, which first sends event 3 to the state being
     * left.
     */
    private static boolean paused;
    /**
     * When set, the next paint resets blinkTick and frameTime and sends event 0 to the current
     * state.
     */
    private static boolean dirty2;
    /**
     * Frames painted since the current state was entered.
     */
    public static int blinkTick;
    /**
     * Milliseconds accumulated since the current state was entered.
     */
    private static int frameTime;
    private static boolean running;
    private static byte[] dataBuffer2;
    private static int blinkTimer;
    private static int frameCounter;
    private static boolean flagTouched;
    private static boolean actionPending2;
    private static int[] colorBuffer;
    private static int actionMode;
    private static int[] keyStates;
    /**
     * While true, paint routes input and drawing through the modal overlay instead of the plain
     * update and draw path.
     */
    private static boolean active;
    private static boolean flagInput;
    /**
     * Overlay layout: 0 draws one centred message, 1 draws the message above two selectable
     * choices.
     */
    private static int mode2;
    private static int keyCode;
    /**
     * Selected overlay choice, 0 or 1; 2 means neither choice is highlighted.
     */
    private static int keyAction;
    private static boolean active2;
    /**
     * Used as the text height in the overlay's layout arithmetic.
     */
    private static int fontHandle;
    private static int itemWidth;
    private static int itemHeight;
    private static boolean drawn;
    /**
     * Counts frames after a choice is confirmed; on its tenth frame the overlay closes, and during
     * frames 1 to 4 the selection is drawn with frame 36 instead of 37.
     */
    private static int blinkCounter;
    /**
     * Set by the drawing pass when blinkCounter reaches 10; the next paint's input pass closes the
     * overlay.
     */
    private static boolean alternateOverlay;
    private static boolean actionPending;
    /**
     * While set, its index overrides the keyboard selection on every overlay frame.
     */
    static ClickRegion config;
    static ClickRegion activeEvent;
    static boolean fireHeld2;
    private static int animFrame;
    private static boolean dirty;
    private static int animDelay;
    private static int[] actorIds2;
    private static Animation playerSprite;
    private static String bundleName;
    private static byte[] saveBuffer;
    private static Sprite[] dialogFonts;
    private static short[] entryLength;
    private static Actor[] bullets;
    private static Actor cameraTarget;
    private static int[][] tileMap;
    private static int phase;
    private static int menuSelection;
    private static String hintText;
    private static Actor actorListHead;
    private static Actor dragEntity;
    private static Animation ballB;
    private static Animation leftIcon;
    private static short barPadding;
    public static int[] counts;
    public static boolean flagNoWait;
    private static boolean showFps;
    private static boolean dialogDismissed;
    public static Sprite[] spriteSheets;
    public static CombatUnit currentLevel;
    public static Actor container;
    private static String label;
    /**
     * Scales the overlay clip width as a fraction of 300.
     */
    private static long animEnd;
    private static boolean helpShown;
    private static int fpsCounter;
    private static long fpsWindowStart;
    /**
     * Passed to playerSprite.advance once per painted frame.
     */
    public static int frameDelta;
    public static Graphics screenGraphics = null;
    private static Graphics paintTarget = null;
    /**
     * While true, paint draws nothing and run only yields and reschedules; updateState clears it.
     */
    static boolean disabled;
    /**
     * Negative means the loop is stopped: startGame only proceeds when it is negative, and any
     * exception in paint or run sets it to -1, which ends the loop.
     */
    static int lastEvent;
    private static long lastTimeMs;
    private static boolean forceRedraw;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static Display display;
    /**
     * Guards paint against reentry; run clears it at the start of each frame.
     */
    private static boolean midletActive;
    private static MIDlet midlet;
    /**
     * Minimum spacing between frames in milliseconds, which caps the loop at about 16 frames per
     * second.
     */
    private static int frameDelayMs = 62;
    private long lastFrameTime;
    /**
     * Milliseconds between the last two paints, clamped to 0..1000.
     */
    static int deltaMs;
    private static long lastPaintMs;
    private static int accumulatedMs;
    private static int animTick;
    /**
     * Key masks: keysPressedNow and keysReleasedNow gather events between paints and keysHeld
     * tracks live state; each paint copies presses into keysPressedPrev, releases into keysPressed
     * and the held set into keysReleasedPrev.
     */
    private static int keysPressedPrev;
    private static int keysPressed;
    private static int keysReleasedPrev;
    private static int keysHeld;
    private static int keysPressedNow;
    private static int keysReleasedNow;
    /**
     * While positive, all key masks are cleared every frame; Integer.MAX_VALUE never counts down,
     * so input stays blocked until the value is changed.
     */
    private static int pendingDelay;
    private static Hashtable cache;
    private static Hashtable keyDefaults;
    static Random random;
    /**
     * Quarter-wave sine table read by sinLookup at indices 0..ANGLE_90.
     */
    private static int[] screenState;
    /**
     * sinLookup masks angles with ANGLE_360 - 1, so ANGLE_360 must be a power of two and the other
     * three its quarter points.
     */
    static final int ANGLE_90;
    static final int ANGLE_180;
    static final int ANGLE_270;
    static final int ANGLE_360;
    /**
     * Name of the chunked resource whose header is loaded; the files of later chunks carry the
     * suffix "." plus the chunk number.
     */
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * Bytes consumed from the open stream, used to decide between skipping forward and reopening.
     */
    private static int streamPos;
    /**
     * Entry count of the whole resource, taken from its header.
     */
    private static short totalSize;
    /**
     * Byte offsets of the current chunk's entries; entry i spans blockWords[i] to blockWords[i+1].
     */
    private static int[] blockWords;
    private static short blockCount;
    /**
     * Index of the first entry held in each chunk, in ascending order.
     */
    private static short[] blockOffsets;
    private static int blockIndex;
    /**
     * First byte of the entry seekBlock positioned at, consumed before the caller reads the rest.
     */
    private static int lastByte;
    private static byte[] skipBuffer;
    private static byte[][] chunkCache;
    /**
     * Byte count reported by readValue, added to streamPos by readObject.
     */
    private static int bytesRead;
    private static String assetPath;
    private static String fileName;

    /**
     * Runs when the canvas is shown again: if it was disabled it applies state-specific tweaks,
     * then brings timing, screen and input back to a clean state.
     */
    public final void updateState() {
        if (disabled) {
            // State 14 with no pending action marks the dialog dismissed and queues value 10.
            if (currentState == 14) {
                if (!actionPending2) {
                    dialogDismissed = true;
                    setPendingValue(10);
                    colorBuffer[2] = -1;
                } else if (isPhaseActive() && phase == 5) {
                    menuSelection = 0;
                }
            }
            animDelay = 12;
            if (active && actionMode == 0) {
                keyAction = 0;
            }
            helpShown = true;
        }
        // State 16 drops any click region and fire hold, whether or not the canvas was disabled.
        if (currentState == 16) {
            config = null;
            fireHeld2 = false;
        }
        if (disabled) {
            // Setting every timestamp to now makes the first frame after a resume see a delta near
            // zero instead of the time spent hidden.
            long currentTimeMillis = System.currentTimeMillis();
            lastTimeMs = currentTimeMillis;
            lastPaintMs = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            disabled = false;
            enterFullScreen();
            forceRedraw = true;
            // Repaint only when no paint is running, since paint ignores reentrant calls.
            if (!midletActive) {
                repaint();
            }
            // Keys held or released while hidden must not count as input in the first frame back.
            clearKeyStates();
        }
    }

    /**
     * Starts the loop only while it is stopped; a null display leaves lastEvent at 0 without a
     * loop running.
     */
    protected final void startGame() {
        if (lastEvent >= 0) {
            return;
        }
        screenWidth = 640;
        screenHeight = 360;
        seedRandom(System.currentTimeMillis());
        lastEvent = 0;
        if (display != null) {
            display.callSerially(this);
        }
    }

    public final void showNotify() {
        updateState();
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void enterFullScreen() {
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    /**
     * One frame per call; rescheduling through callSerially keeps the loop on the event thread
     * between frames.
     */
    public final void run() {
        try {
            midletActive = false;
            if (lastEvent >= 0) {
                if (!disabled) {
                    repaint();
                    serviceRepaints();
                    forceRedraw = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Math.min pulls lastFrameTime back if the clock jumps backwards, so the wait
                    // lasts at most one frame delay instead of hanging; e.g. last frame at 1000
                    // and now 1040 gives 40 < 62, so it yields until 1062.
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    long sinceLast = currentTimeMillis - lastFrameTime;
                    while (sinceLast < frameDelayMs) {
                        Thread.yield();
                        currentTimeMillis = System.currentTimeMillis();
                        lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                        sinceLast = currentTimeMillis - lastFrameTime;
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.yield();
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            lastEvent = -1;
        }
        // Reached only when the game loop has stopped
        chunkCache = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * One frame: roll over input, time the frame, apply state changes, update, draw, and advance
     * the sound timer and player animation.
     */
    public final void paint(Graphics g) {
        if (disabled || midletActive) return;
        midletActive = true;

        // Rollover happens before any update, so every query during this frame sees the same
        // snapshot of events since the last paint.
        keysPressedPrev = keysPressedNow;
        keysPressed = keysReleasedNow;
        keysReleasedPrev = keysHeld;
        keysPressedNow = 0;
        keysReleasedNow = 0;
        // pendingDelay counts down by the previous frame's deltaMs, because deltaMs is recomputed
        // only below.
        if (pendingDelay > 0) {
            if (pendingDelay != Integer.MAX_VALUE) {
                pendingDelay -= deltaMs;
            }
            clearKeyStates();
        }
        lastTimeMs = System.currentTimeMillis();
        // Clamping keeps a long stall from becoming one huge step, e.g. a 5000 ms gap yields
        // deltaMs 1000, and a backwards clock yields 0.
        deltaMs = (int) (lastTimeMs - lastPaintMs);
        if (deltaMs < 0) deltaMs = 0;
        if (deltaMs > 1000) deltaMs = 1000;
        lastPaintMs = lastTimeMs;
        accumulatedMs += deltaMs;
        animTick++;
        try {
            paintTarget = g;
            screenGraphics = g;
            // A pending change sends event 3 to the old state, swaps in frameCount, clears
            // hotspots and overlays, and sets dirty2 so the new state's event 0 runs in this same
            // paint.
            if (paused) {
                onStateEvent(3);
                paused = false;
                dirty2 = true;
                mode = currentState;
                currentState = frameCount;
                frameCount = -1;
                resetHotspots();
                resetOverlays();
            }
            if (dirty2) {
                dirty2 = false;
                blinkTick = 0;
                frameTime = 0;
                onStateEvent(0);
            }
            // Overlay input acts on the highest key bit released this frame, since keysPressed
            // holds releases after the rollover.
            if (active) {
                int key = getHighestKeyBit();
                if (config != null) {
                    keyAction = config.index;
                }
                if (config != null && keyAction != config.index) {
                    keyAction = config.index;
                }
                // In the two-choice prompt, keys 2, 14, 1 and 8 flip the selection; from 2
                // (nothing selected), (2 + 1) % 2 selects choice 1.
                if (mode2 == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                    keyAction = (keyAction + 1) % 2;
                    helpShown = true;
                }
                // Keys 18, 5 and 11, or fire held over a click region, confirm; confirmation
                // starts blinkCounter in the drawing pass.
                if (key == 18 || key == 5 || key == 11
                        || config != null && fireHeld2
                        || mode2 == 0 && activeEvent != null && fireHeld2) {
                    actionPending = true;
                }
                // Closes the overlay signalled by the previous frame's drawing pass; actionMode 3
                // stops further hotspot registration.
                if (alternateOverlay) {
                    alternateOverlay = false;
                    actionPending = false;
                    blinkCounter = 0;
                    if (mode2 != 0 && config != null) {
                        config = null;
                        fireHeld2 = false;
                    } else if (mode2 == 0 && activeEvent != null) {
                        activeEvent = null;
                        fireHeld2 = false;
                    }
                    resetHotspots();
                    resetOverlays();
                    actionMode = 3;
                    flagInput = true;
                }
                helpShown = true;
                // Key 19 in an active2 prompt closes with keyAction 2, meaning no choice.
                if (mode2 == 1 && active2 && key == 19) {
                    flagInput = true;
                    actionMode = 3;
                    keyAction = 2;
                }
                // updateFade may clear active; the normal update then runs in this same frame with
                // keys cleared.
                updateFade();
                if (!active) {
                    clearKeyStates();
                    onStateEvent(1);
                }
            } else {
                onStateEvent(1);
            }
            blinkTick++;
            frameTime += deltaMs;
            // The delayed sound counts animDelay down one per frame, then plays animFrame once and
            // sets it to -1; states 10 to 13 freeze the countdown.
            if (!disabled && !paused && currentState != 10 && currentState != 12 && currentState != 13 && currentState != 11) {
                try {
                    if (animFrame >= 0) {
                        if (animDelay <= 0) {
                            playSound(0, animFrame, dirty);
                            animFrame = -1;
                        } else {
                            animDelay--;
                        }
                    }
                } catch (Exception ex) {}
            }
            // The state draws first through event 2, so the overlay lands on top of it.
            if (active) {
                if (helpShown) {
                    onStateEvent(2);
                    if (actionPending && ++blinkCounter == 10) {
                        alternateOverlay = true;
                    }
                    // The overlay opens from the centre; e.g. animEnd 150 gives a width of 320 and
                    // a clip starting at x 160.
                    int overlayW = (int) (640L * animEnd / 300L);
                    setClip((640 - overlayW) >> 1, 0, overlayW, 360);
                    // Box height is the text height plus 32, plus 200 more for the prompt, centred
                    // on y 180.
                    int overlayH = fontHandle + 32;
                    if (mode2 == 0) {
                        createSolidTile(-536870912);
                        drawTiledArea(22, 180 - (overlayH >> 1), 595, overlayH);
                        screenGraphics.setColor(-1);
                        drawRect(22, 180 - (overlayH >> 1), 595, overlayH);
                        spriteSheets[6].drawMultilineText(screenGraphics, label, 320, 180, 3);
                    } else if (mode2 == 1) {
                        overlayH += 200;
                        createSolidTile(-536870912);
                        drawTiledArea(22, 180 - (overlayH >> 1), 595, overlayH);
                        screenGraphics.setColor(-1);
                        drawRect(22, 180 - (overlayH >> 1), 595, overlayH);
                        // First text line sits 16 pixels plus half a text height below the box
                        // top.
                        int btnY = 180 - (overlayH >> 1) + 16 + (fontHandle >> 1);
                        spriteSheets[6].setFrame(0);
                        spriteSheets[6].drawMultilineText(screenGraphics, label, 320, btnY, 3);
                        // Choices are spaced 52 pixels apart: choice 1 at choiceY, choice 0 at
                        // choiceY + 52.
                        int choiceY = btnY + ((fontHandle >> 1) + 48 + 52);
                        spriteSheets[6].measureText(getStringEntry(6), null);
                        if (keyAction != 2) {
                            if (blinkCounter > 0 && blinkCounter < 5) {
                                // The selected choice's background blinks with frame 36 during the
                                // first confirm frames; the other choice always uses frame 36.
                                spriteSheets[50].drawFrame(screenGraphics, 36, 320, choiceY + (keyAction == 1 ? 0 : 52), 0, 0, 0);
                            } else {
                                spriteSheets[50].drawFrame(screenGraphics, 37, 320, choiceY + (keyAction == 1 ? 0 : 52), 0, 0, 0);
                            }
                            spriteSheets[50].drawFrame(screenGraphics, 36, 320, choiceY + (keyAction != 1 ? 0 : 52), 0, 0, 0);
                        }
                        spriteSheets[6].setFrame(keyAction == 1 ? 0 : 1);
                        spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(6), 320, choiceY, 3, true);
                        // Each choice gets a full-width 640 by 48 touch hotspot centred on its
                        // line, with ids 1 and 0, skipped while closing.
                        if (actionMode != 3) {
                            itemWidth = 640;
                            itemHeight = 48;
                            addHotspot(320 - itemWidth / 2, choiceY - itemHeight / 2, itemWidth, itemHeight, 1);
                        }
                        choiceY += 52;
                        spriteSheets[6].setFrame(keyAction == 0 ? 0 : 1);
                        spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(7), 320, choiceY, 3, true);
                        if (actionMode != 3) {
                            addHotspot(320 - itemWidth / 2, choiceY - itemHeight / 2, itemWidth, itemHeight, 0);
                            drawn = true;
                        }
                    }
                    // The overlay's soft keys are set only for this draw, then the state's own
                    // settings are restored.
                    int savedBlinkTimer = blinkTimer;
                    int savedFrameCounter = frameCounter;
                    boolean savedTouched = flagTouched;
                    if (mode2 == 1) {
                        if (active2) {
                            setSoftKeys(-1, -1, true);
                        } else {
                            setSoftKeys(-1, -1, true);
                        }
                    } else {
                        if (currentState != 7) {
                            // The hint blinks by testing bit 0x200 of the clock, so it toggles
                            // about every 512 ms; state 7 never shows it.
                            if ((System.currentTimeMillis() & 0x200L) != 0) {
                                spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(41), 320, 330, 3, true);
                            }
                        }
                        setSoftKeys(2, -1, true);
                    }
                    drawSoftKeys();
                    setSoftKeys(savedFrameCounter, savedBlinkTimer, savedTouched);
                }
            } else {
                onStateEvent(2);
                drawSoftKeys();
            }
            // Counts frames within a one-second window that restarts once it exceeds 1000 ms.
            if (showFps) {
                fpsCounter++;
                long now = System.currentTimeMillis();
                if (now - fpsWindowStart > 1000) {
                    fpsCounter = 0;
                    fpsWindowStart = now;
                }
            }
            if (playerSprite != null) {
                playerSprite.advance(frameDelta);
            }
        } catch (Exception e) {
            lastEvent = -1;
        }
        // Cleared so the next paint can run.
        midletActive = false;
    }

    /**
     * Unmapped key codes map to bit 0; mapped values must stay below 32 to fit the int masks.
     */
    protected final void keyPressed(int keyCode) {
        int bit = 1 << getKeyMapping(keyCode);
        keysPressedNow |= bit;
        keysHeld |= bit;
    }

    /**
     * Removes the bit from the held mask and records it as a release for the next frame.
     */
    protected final void keyReleased(int keyCode) {
        int bit = 1 << getKeyMapping(keyCode);
        keysReleasedNow |= bit;
        keysHeld &= ~bit;
    }

    private static void initKeyTables() {
        keyDefaults = new Hashtable();
        cache = new Hashtable();
    }

    /**
     * Only the override table is written; an existing entry for the key is replaced.
     */
    private static void putKeyOverride(boolean addToDefaults, int key, int mappedKey) {
        Integer k = new Integer(key);
        if (cache.get(k) != null) cache.remove(k);
        cache.put(k, new Integer(mappedKey));
    }

    /**
     * Overrides win over defaults; before initKeyTables has run every key maps to 0, and byteValue
     * keeps only the low 8 bits of the mapping.
     */
    private static byte getKeyMapping(int keyCode) {
        Integer k = new Integer(keyCode);
        if (cache == null) return 0;
        Integer v = (Integer) cache.get(k);
        if (v != null) return v.byteValue();
        v = (Integer) keyDefaults.get(k);
        if (v != null) return v.byteValue();
        return 0;
    }

    private static void clearKeyStates() {
        keysPressedPrev = 0;
        keysPressed = 0;
        keysReleasedPrev = 0;
        keysHeld = 0;
        keysPressedNow = 0;
        keysReleasedNow = 0;
    }

    /**
     * True if the key was held when the current frame started.
     */
    public static boolean isKeyHeldPrev(int keyBit) {
        if ((keysReleasedPrev & 1 << keyBit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of isKeyHeldPrev.
     */
    public static boolean isKeyUp(int keyBit) {
        if ((keysReleasedPrev & 1 << keyBit) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans bits 23 down to 0 of this frame's releases, so the highest bit wins; e.g. mask
     * 0b100100 returns 5, and an empty mask returns -1.
     */
    private static int getHighestKeyBit() {
        if (keysPressed == 0) return -1;
        for (int i = 24; --i >= 0; ) {
            if ((keysPressed & 1 << i) != 0) return i;
        }
        return -1;
    }

    /**
     * True if the key went down between the previous paint and this one.
     */
    public static boolean isKeyPressed(int keyBit) {
        if ((keysPressedPrev & 1 << keyBit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the mask that paint fills from releases, so this reports a key let go during the last
     * frame interval.
     */
    public static boolean isKeyDown(int keyBit) {
        if ((keysPressed & 1 << keyBit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reuses one Random instance and only reseeds it on later calls.
     */
    private static void seedRandom(long time) {
        if (random == null) {
            random = new Random(time);
        } else {
            random.setSeed(time);
        }
    }

    /**
     * Result lies in [min, max); e.g. min 3, max 7 and nextInt 10 give 3 + 10 % 4 = 5, and equal
     * bounds return max without drawing a number.
     */
    static int randomRange(int min, int max) {
        if (max == min) return max;
        int value;
        if ((value = random.nextInt()) < 0) value = -value;
        return min + (value % (max - min));
    }

    // Sine from a quarter-wave table, folded by quadrant
    static int sinLookup(int angle) {
        // Negative angles are mirrored and then masked into one turn, so every table index stays
        // within 0..ANGLE_90.
        if (angle < 0) angle = -angle;
        if ((angle &= ANGLE_360 - 1) <= ANGLE_90) return screenState[angle];
        if (angle < ANGLE_180) return -screenState[ANGLE_180 - angle];
        if (angle <= ANGLE_270) return -screenState[angle - ANGLE_180];
        return screenState[ANGLE_360 - angle];
    }

    /**
     * Divides sinLookup(ANGLE_90 - angle), shifted left by 8 bits, by sinLookup(angle); a zero
     * divisor returns Integer.MAX_VALUE.
     */
    private static int tanLookup(int angle) {
        int sinVal;
        if ((sinVal = sinLookup(angle)) == 0) return Integer.MAX_VALUE;
        return (sinLookup(ANGLE_90 - angle) << 8) / sinVal;
    }

    /**
     * Linear search for the first angle i where value lies between tanLookup(i) and tanLookup(i +
     * 1); with no match, a range touching ANGLE_90 or ANGLE_270 returns that angle, otherwise 0.
     */
    private static int findIndex(int start, int end, int value) {
        for (int i = start; i < end; i++) {
            if (tanLookup(i) <= value && value < tanLookup(i + 1)) return i;
        }
        if (start == ANGLE_90 || end == ANGLE_90) return ANGLE_90;
        if (start == ANGLE_270 || end == ANGLE_270) return ANGLE_270;
        return 0;
    }

    /**
     * The w and h arguments are compared as right and bottom edges, not sizes, and touching edges
     * count as overlap.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 < x2) return false;
        if (x1 > w2) return false;
        if (h1 < y2) return false;
        if (y1 > h2) return false;
        return true;
    }

    /**
     * Divides with 8 fractional bits rounded to nearest by doubling, adding 1 and halving; e.g. 3
     * and 2 give (1536 / 2 + 1) >> 1 = 384, which is 1.5.
     */
    private static int fixedDivide(int num, int den) {
        return (int) (((long) num << 8 << 1) / den + 1L) >> 1;
    }

    /**
     * Resolved by Class.getResourceAsStream on String's class, so a name without a leading slash
     * resolves under java/lang; a missing resource yields null.
     */
    public static InputStream openResource(String name) {
        return "".getClass().getResourceAsStream(name);
    }

    /**
     * Header layout, little-endian shorts: entry count, chunk count, then each chunk's first entry
     * index, followed by chunk 0's offset table; the same name returns at once.
     */
    private static void loadResource(String name) {
        if (currentResource != null && name.compareTo(currentResource) == 0) {
            return;
        }
        closeResource();
        currentResource = name;
        resourceStream = openResource(currentResource);
        totalSize = (short) readUnsignedShort();
        blockOffsets = new short[blockCount = (short) readUnsignedShort()];
        for (int i = 0; i < blockCount; i++) {
            blockOffsets[i] = (short) readUnsignedShort();
        }
        blockIndex = 0;
        readBlockHeader();
    }

    /**
     * A chunk's entry count is the next chunk's first index minus its own, or totalSize minus its
     * own for the last; e.g. first indices 0 and 40 with a total of 100 give chunk 1 60 entries
     * and 61 little-endian 32-bit offsets.
     */
    private static void readBlockHeader() {
        int len;
        if (blockIndex == blockCount - 1) {
            len = totalSize - blockOffsets[blockIndex];
        } else {
            len = blockOffsets[blockIndex + 1] - blockOffsets[blockIndex];
        }
        blockWords = new int[len + 1];
        for (int i = 0; i < len + 1; i++) {
            blockWords[i] = readUnsignedByte() & 0xFF | ((readUnsignedByte() & 0xFF) << 8) | ((readUnsignedByte() & 0xFF) << 16) | ((readUnsignedByte() & 0xFF) << 24);
        }
    }

    /**
     * streamPos resets because any reopened stream starts at byte 0.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    // Positions the stream at the given entry, reopening the right chunk file if needed
    private static int seekBlock(int index) {
        int wantedBlock;
        // Picks the last chunk whose first entry is at or below index; e.g. first indices 0, 40
        // and 80 with index 55 select chunk 1, local entry 15.
        for (wantedBlock = blockCount - 1; wantedBlock >= 0 && blockOffsets[wantedBlock] > index; wantedBlock--) {
        }
        if (blockIndex != wantedBlock) {
            blockIndex = wantedBlock;
            closeResource();
            // Chunk 0 is reopened through loadResource, clearing currentResource first so its
            // same-name check cannot return early and the header is read again.
            if (blockIndex == 0) {
                String res = currentResource;
                currentResource = null;
                loadResource(res);
            } else {
                resourceStream = openResource(currentResource + "." + blockIndex);
                readBlockHeader();
            }
        } else if (resourceStream == null) {
            if (blockIndex == 0) {
                String res = currentResource;
                currentResource = null;
                loadResource(res);
            } else {
                resourceStream = openResource(currentResource + "." + blockIndex);
            }
        }
        // Entry offsets count from the start of the chunk file, so a backward seek reopens and
        // skips from 0 while a forward seek skips only the difference.
        int offset = index - blockOffsets[blockIndex];
        int startOffset = blockWords[offset];
        int rangeLen = blockWords[offset + 1] - blockWords[offset];
        if (streamPos != startOffset) {
            if (streamPos > startOffset) {
                closeResource();
                if (blockIndex == 0) {
                    resourceStream = openResource(currentResource);
                } else {
                    resourceStream = openResource(currentResource + "." + blockIndex);
                }
            } else {
                startOffset -= streamPos;
            }
            skipBytes(startOffset);
        }
        // The entry's first byte goes to lastByte, and the returned length counts only the bytes
        // after it.
        if (rangeLen > 0) {
            lastByte = readUnsignedByte() & 0xFF;
            rangeLen--;
        }
        return rangeLen;
    }

    /**
     * The argument is passed to seekBlock as an entry index; the buffer holds the entry minus the
     * byte already in lastByte.
     */
    private static byte[] readBlock(int length) {
        byte[] buf = new byte[seekBlock(length)];
        readFully(buf, 0, buf.length);
        return buf;
    }

    /**
     * Skips by reading into a 256-byte scratch buffer, so streamPos stays in step through
     * readFully.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Read errors are swallowed and streamPos always advances; at end of stream read returns -1,
     * which callers mask to 0xFF.
     */
    private static int readUnsignedByte() {
        int b = 0;
        try {
            b = resourceStream.read();
        } catch (Exception ex) {
        }
        streamPos++;
        return b;
    }

    /**
     * Little-endian: the first byte read is the low byte.
     */
    private static int readUnsignedShort() {
        return readUnsignedByte() & 0xFF | ((readUnsignedByte() & 0xFF) << 8);
    }

    /**
     * streamPos advances by the requested length even if an exception stops the read early.
     */
    private static int readFully(byte[] dest, int destOffset, int length) {
        int n = 0;
        int toRead = length;
        try {
            while (toRead > 0) {
                int read = resourceStream.read(dest, n, toRead);
                toRead -= read;
                n += read;
            }
        } catch (Exception ex) {
        }
        streamPos += length;
        return length;
    }

    /**
     * readValue is expected to report its consumption in bytesRead, which is added to streamPos so
     * later seeks stay aligned.
     */
    private static Object readObject(int streamOffset) {
        seekBlock(streamOffset);
        bytesRead = 0;
        Object obj = readValue(resourceStream);
        streamPos += bytesRead;
        return obj;
    }

    private static void setClip(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Transform bit 4 swaps width and height before Sprite.transformPixels; the incoming offset is
     * always replaced by 0, so drawing starts at the first pixel of the possibly transformed
     * array.
     */
    static final void drawRgbTile(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean duplicateData, boolean shrinkBoundaryFrames, int transform) {
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int tmp = width;
                width = height;
                height = tmp;
                scanlength = width;
            }
            rgb = Sprite.transformPixels(rgb, width, height, transform);
        }
        offset = 0 % scanlength + 0 / scanlength * scanlength;
        int tempX = x;
        int tempY = y;
        int tempWidth = width;
        int tempHeight = height;
        int tempOffset = offset;
        int tempScanlength = scanlength;
        int[] tempRgb = rgb;
        boolean tempDuplicateData = duplicateData;
        // Clip against the screen only when drawing straight to it
        if (g == paintTarget) {
            if (tempX >= screenWidth || tempX + tempWidth <= 0 || tempY >= screenHeight || tempY + tempHeight <= 0) return;
            if (tempX <= 0) {
                tempOffset -= tempX;
                tempWidth += tempX;
                tempX = 0;
            }
            if (tempX + tempWidth >= screenWidth) tempWidth = screenWidth - tempX;
            if (tempY + tempHeight >= screenHeight) tempHeight = screenHeight - tempY;
            if (tempY <= 0) {
                tempOffset -= tempY * tempScanlength;
                tempHeight += tempY;
                tempY = 0;
            }
        }
        g.drawRGB(tempRgb, tempOffset, tempScanlength, tempX, tempY, tempWidth, tempHeight, tempDuplicateData);
    }

    /**
     * Little-endian with sign extension: bytes 0x34 then 0x12 give 0x1234, and a high byte of 0x80
     * or more gives a negative value.
     */
    static short readShortLE(byte[] bytes, int offset) {
        return (short) ((bytes[offset++] & 0xFF) | ((bytes[offset] & 0xFF) << 8));
    }
}
