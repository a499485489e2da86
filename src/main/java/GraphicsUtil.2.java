/*
 * Runs a canvas game as a state machine: onStateEvent sends enter, update, paint and leave events
 * to the branch for currentState. Branches ask for the next state through setPendingValue, often
 * via the loading state 4, with targetState and loadingMode saying where to go once loading ends.
 * Menus, dialogs and touch input share static flags, so a value set in one update is used in a
 * later one; a menu sets menuConfirmPending and acts only once menuConfirmed is true. Gameplay
 * state 14 layers cutscenes, prompts, level phases, scenes, weather, events and three minigames
 * before a final pause check, and restores saved play by reading saveBuffer in a fixed field
 * order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * As a Canvas that implements Runnable, this class is both the drawing surface and an object a
 * thread can run; nearly all of its state is static and is shared by every state branch below.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {
    /**
     * Read by help state 21: when it was opened from state 10, help goes back there, paints a
     * black background and keeps its sprites when it leaves.
     */
    private static int previousState;
    /**
     * Picks the switch branch in onStateEvent; a value with no case reaches the default branch,
     * which returns without acting.
     */
    private static int currentState;
    private static int stateCounter;
    private static boolean stateEntered;
    private static boolean stateLeaving;
    private static int loadPhase;
    /**
     * Set together with a request for state 4, or just before one. Values 0, 1, 4, 5 and 6 appear,
     * and leaving state 4 or entering state 14 sets it to 7.
     */
    private static int loadingMode;
    /**
     * State that loading state 4 hands over to once transitionReady and loadingFinished both hold;
     * -1 means none. Menus also set it together with menuAction 4.
     */
    private static int targetState;
    /**
     * Numerator of the loading bar in state 4; loadTotal is its denominator and must be nonzero
     * whenever that state paints.
     */
    private static int loadProgress;
    private static int loadTotal;
    /**
     * Cleared by states 2 and 4 after use; state 4 moves on only when this and loadingFinished are
     * both true.
     */
    private static boolean transitionReady;
    /**
     * State 2 keeps calling runStep once per update until this becomes true.
     */
    private static boolean loadingFinished;
    private static int[][] gridData;
    private static byte[] readBuffer;
    /**
     * During a restore it is compared with the record's end offset to know when the actor records
     * are used up.
     */
    private static int readPosition;
    private static byte[] dataBuffer;
    private static boolean dataLoaded;
    /**
     * Each gameplay layer sets it during an update, and the pause check at the end of that update
     * reads it; while it is true the pause menu cannot open.
     */
    private static boolean inputBlocked;
    /**
     * Remembered menu rows: slot 0 for the main menu, slot 1 for states 7 and 12, and slot 2 is
     * set to -1 whenever play pauses. Each slot matches the first argument a state gives
     * buildMenu.
     */
    private static int[] menuSelections;
    /**
     * Item codes may carry flag bits in the top four bits, so every test masks them with 0xfffffff
     * before comparing.
     */
    private static int[] menuItems;
    /**
     * A tap on touch zone 50 + n sets this to n, so rows and zones stay aligned only while zones
     * are numbered from 50 in row order.
     */
    private static int menuIndex;
    private static int menuCount;
    /**
     * 0 lets the main menu read keys. Menus set 4 together with targetState, 2 when they open a
     * dialog, and 1 when a new game starts with no dialog.
     */
    private static int menuAction;
    /**
     * Set to 1 before the sound menus 9 and 13 open; only type 1 changes soundEnabled there, and
     * it also picks the starting row.
     */
    private static int submenuType;
    /**
     * Set when help is opened from pause state 10 and cleared when help state 21 leaves.
     */
    private static boolean helpRequested;
    /**
     * Item lists handed to buildMenu: main menu (state 5), pause list (states 7 and 12), options
     * (state 10) and sound (states 9 and 13).
     */
    private static int[] mainMenuItems;
    private static int[] gameMenuItems;
    private static int[] optionsMenuItems;
    private static int[] soundMenuItems;
    private static int[] pauseMenuItems;
    private static int[] extraMenuItems;
    /**
     * While true, menu states skip drawing their items and state 3 hides its blinking prompt and
     * does not add its hotspot.
     */
    private static boolean dialogShown;
    /**
     * Set when a dialog closes. Each state that opens dialogs clears it before it reads dialogId
     * and dialogAnswer, so an answer is acted on once.
     */
    private static boolean dialogAnswered;
    /**
     * Checked by the ending state: an answered dialog of type 0, other than dialog 101, moves to
     * state 16 the first time only.
     */
    private static int dialogType;
    /**
     * Identifies the dialog that was answered; every branch acts only on answer 1 for the ids it
     * opened itself (31, 42, 45, 91, 101).
     */
    private static int dialogId;
    private static int dialogAnswer;
    private static boolean dialogVisible;
    private static int dialogTimer;
    private static int[] dialogOptions;
    /**
     * Size of frame 9 of sprite 15, read just before the duel minigame adds its 212 and 213
     * hotspots.
     */
    private static int buttonWidth;
    private static int buttonHeight;
    /**
     * Guards one-time hotspot setup in state 3 and records that help and duel hotspots were added.
     */
    private static boolean touchAreasSet;
    private static boolean menuDrawn;
    /**
     * Reset to 0 whenever a menu acts on a confirmed choice.
     */
    private static int selectTimer;
    /**
     * Menus only act in an update where this is true, and they clear it together with
     * menuConfirmPending before acting.
     */
    private static boolean menuConfirmed;
    private static boolean menuConfirmPending;
    private static Vector objectList;
    /**
     * Touch zone last pressed. Every consumer also needs touchReleased and clears both after
     * acting, so one tap is handled once. Zone 50 + n picks menu row n, 10 + n picks two-way
     * choice n, and 100 + n picks list option n.
     */
    static TouchZone pressedArea;
    /**
     * Soft key last pressed; ids 1001, 1002 and 200 are tested here, always together with
     * touchReleased.
     */
    static TouchZone pressedSoftKey;
    /**
     * Tap position read by minigame type 0 to place its cursor.
     */
    private static int touchX;
    private static int touchY;
    private static boolean touchActive;
    private static boolean touchDragged;
    /**
     * Marks that the current press ended. Handlers clear it with the pressed zone so a tap is not
     * handled again in the next state.
     */
    static boolean touchReleased;
    private static int[] touchCodes;
    private static Image backgroundImage;
    private static int[][] layerData;
    private static int[][] collisionData;
    private static boolean optionFlag;
    /**
     * Zero or less hides item code 97 in the main menu and code 88 in the pause list; starting a
     * new game sets it to 1 and saves.
     */
    private static int savedProgress;
    private static int[] keyHistory;
    private static int[] keyTimes;
    /**
     * Changed only through menus, dialog 31 and saveGame2 paths; every change made in a menu is
     * saved at once.
     */
    private static boolean soundEnabled;
    private static boolean secondaryOption;
    private static boolean tertiaryOption;
    private static long lastTime;
    private static int[] keyStates;
    /**
     * musicTrack, musicCounter and musicLoop are only set in this method. Quitting to the main
     * menu uses track -1 with counter 0.
     */
    private static int musicTrack;
    private static boolean musicLoop;
    private static int musicCounter;
    /**
     * Set true in the strike step of minigame type 2 and false by the cursor and duel minigames.
     */
    private static boolean actorsFrozen;
    /**
     * True when no item is pending or the item is active, and no level phase runs (levelPhase -1
     * or -2); recomputed each gameplay update.
     */
    static boolean gameplayActive;
    /**
     * Marker shown over targetActor while targetShown is true; it is scaled every update while the
     * same target stays chosen.
     */
    private static Animation targetMarker;
    private static boolean targetShown;
    private static Actor targetActor;
    /**
     * Length in milliseconds of each level phase, indexed by levelPhase.
     */
    private static int[] phaseDurations;
    private static int phaseTimer;
    /**
     * Current level phase 0 to 4; -1 and -2 both mean no phase runs, and free play continues.
     */
    private static int levelPhase;
    private static int[] phaseValues;
    private static String levelName;
    /**
     * Title position during level phase 0: x stays 320 and y slides down over the phase.
     */
    private static int titleX;
    private static int titleY;
    /**
     * Makes state 10 skip its menu: with resumeDirectly play resumes, otherwise the inventory
     * state 11 opens.
     */
    private static boolean skipOptionsMenu;
    private static boolean resumeDirectly;
    /**
     * Per-tile flag bytes, row by column; a restore clears bits 0x8c on every tile.
     */
    private static byte[][] tileFlags;
    /**
     * Handed to enterState when level phase 3 ends on a level of type 3.
     */
    private static int nextLevel;
    private static int[] eventQueue;
    private static int[] eventArgs;
    private static int[] eventTimes;
    private static int[] eventFlags;
    private static Animation messageAnimation;
    private static Animation eventAnimation;
    /**
     * Options of an open choice list; choiceMatch is the index that runs choiceEventYes, any other
     * runs choiceEventNo, and choiceIndex is -1 when no list is open.
     */
    private static int[] choiceOptions;
    private static int choiceMatch;
    private static int choiceEventYes;
    private static int choiceEventNo;
    private static int choiceIndex;
    private static Animation sceneAnimation;
    /**
     * Ten slots of floating texts with their remaining times and world x; all three arrays are set
     * to null once every slot is empty.
     */
    private static Animation[] floatingTexts;
    private static int[] floatingTimes;
    private static int[] floatingX;
    private static boolean[] sceneFlags;
    private static String sceneName;
    /**
     * Prompt state: type 1 waits for one confirmation, type 2 is a two-way choice; promptStep runs
     * from 1 to 3, and promptValue is the item used on choice 0.
     */
    private static int promptType;
    private static int promptStep;
    private static int promptValue;
    private static Actor promptActor;
    private static int promptChoice;
    private static byte[] recordData;
    private static Sprite[] extraSprites;
    private static Actor[] actorPool;
    private static boolean[] actorFlags;
    private static short[] actorValues;
    private static byte[] eventData;
    /**
     * Handed to restartLevel whenever a choice, save prompt or event runs while an item is
     * pending.
     */
    private static int itemSlot;
    static boolean itemActive;
    /**
     * Whether the item prompt is shown; itemPromptToggled records that it was closed once and
     * picks the close path next time.
     */
    private static boolean itemPromptShown;
    private static boolean itemPromptToggled;
    /**
     * Modes 0 and 2 only move the camera during gameplay; every other mode runs the full world
     * update.
     */
    static int cameraMode;
    /**
     * Weather particle positions; with weatherType 2 the arrays need at least 200 entries,
     * otherwise 50.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int weatherType;
    /**
     * While true, particles that leave the screen are not respawned, so the weather runs out.
     */
    private static boolean weatherStopping;
    /**
     * Camera position, passed through roundFixed wherever a pixel value is needed.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Actor the camera is centred on after a type 0 cutscene.
     */
    private static Actor cameraFocus;
    private static int[][] keyMap;
    private static Animation weatherAnimation;
    /**
     * End time in milliseconds for cutscenes with a negative skip mode.
     */
    private static int cutsceneDuration;
    private static int cutsceneTimer;
    /**
     * Current cutscene step 0 to 5, or -1 when no cutscene is running.
     */
    private static int cutscenePhase;
    /**
     * Types 0, 2, 3 and 4 change the cutscene flow; any other type takes the plain path through
     * phases 3 and 1.
     */
    private static int cutsceneType;
    /**
     * Zero or more lets input end phase 3; a negative value ends it on cutsceneDuration alone.
     */
    private static int cutsceneSkipMode;
    /**
     * Camera target used when a non-type-0 cutscene ends; if both coordinates are negative the
     * camera stays where it is.
     */
    private static int cutsceneCameraX;
    private static int cutsceneCameraY;
    /**
     * Actor whose data holds a type 0 cutscene's direction (data[0]) and player target (data[4],
     * data[5]).
     */
    private static Actor cutsceneActor;
    /**
     * Scene queued to start after a cutscene or item prompt; -1 means none, and its argument and
     * two flags are reset with it.
     */
    private static int pendingScene;
    private static int pendingSceneArg;
    private static boolean pendingSceneFade;
    private static boolean pendingSceneReset;
    /**
     * Text of a type 4 cutscene, released when that cutscene ends.
     */
    private static String scrollText;
    /**
     * Count of revealed characters in 8-bit fixed point; 0 means the text is still moving into
     * place.
     */
    private static int scrollChars;
    /**
     * Choice 0 or 1 of cutscene phase 5; 0 restores the save.
     */
    private static int saveChoice;
    /**
     * Vertical text offset in 8-bit fixed point, kept between 150 - scrollHeight and 75 pixels.
     */
    private static int scrollOffset;
    private static int scrollHeight;
    private static String scrollTitle;
    /**
     * Step requested for the running minigame; minigameStep follows it at the start of each
     * minigame update.
     */
    private static int minigameNextStep;
    private static int minigameStep;
    private static Actor minigameActor;
    /**
     * 0 is the cursor search, 1 the two-bar duel, 2 the timed strike; 3 is accepted but does
     * nothing in this update.
     */
    private static int minigameType;
    /**
     * Cursor animation; its frame is cursorFrame, or cursorFrame + 1 to highlight a good moment.
     */
    private static Animation minigameCursor;
    /**
     * Power of the strike and duel minigames, held in a byte.
     */
    private static byte minigamePower;
    /**
     * Direction of the strike power sweep: true counts up to 100, false down to 0.
     */
    private static boolean powerRising;
    /**
     * True while power is being built; strikes and duel locks are only taken once it is false.
     */
    private static boolean minigameCharging;
    private static int cursorFrame;
    /**
     * Per-axis cursor speed in pixels per update, 0 to 6.
     */
    private static int cursorSpeedX;
    private static int cursorSpeedY;
    /**
     * Cursor position inside the search box, relative to its top-left corner.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * First actor in the sibling list searched for linked type 16 actors after a hit.
     */
    private static Actor actorListHead;
    /**
     * Actor under the cursor; data[0] is its kind, data[1] a state, data[3] a linked actor id,
     * data[4] an event, data[5] a scene and data[6] an item.
     */
    private static Actor hitTarget;
    /**
     * The cursor stays within cursorCenter plus or minus cursorRange on each axis.
     */
    private static int cursorRangeX;
    private static int cursorRangeY;
    /**
     * Result of isTouchHit, refreshed after every cursor move.
     */
    private static boolean cursorHit;
    /**
     * Half size of the search box, also the point the cursor is clamped around.
     */
    private static int cursorCenterX;
    private static int cursorCenterY;
    /**
     * Action for step 2 of the cursor minigame: 1 runs event hitActionValue, 2 starts the scene of
     * that actor index.
     */
    private static int hitActionType;
    private static int hitActionValue;
    /**
     * strikeActive marks a strike animation in progress; strikeFinishing marks it as the power
     * strike that ends the minigame.
     */
    private static boolean strikeFinishing;
    private static boolean strikeActive;
    /**
     * Duel animations: two bars, their markers, the countdown marker, the target zone and its
     * frame.
     */
    private static Animation enemyBar;
    private static Animation playerBar;
    private static Animation enemyMarker;
    private static Animation playerMarker;
    private static Animation countdownMarker;
    private static Animation targetZone;
    private static Animation zoneFrame;
    /**
     * Added to 3 to give marker movement in pixels per update.
     */
    private static byte markerSpeed;
    /**
     * Marker and countdown y positions, kept as shorts.
     */
    private static short enemyMarkerY;
    private static short playerMarkerY;
    private static short countdownY;
    /**
     * Bounce direction of each marker: true moves down.
     */
    private static boolean enemyMarkerDown;
    private static boolean playerMarkerDown;
    /**
     * Time left in the duel, counted down by frameDelta until both markers are locked.
     */
    private static long roundTimeLeft;
    /**
     * Scene step 0 to 2, or -1 when no scene runs; cutscene phase 5 sets it to -1.
     */
    static int scenePhase;
    private static int sceneTimer;
    private static int sceneDuration;
    /**
     * Entity whose data[5] is counted down during scene phase 1.
     */
    private static Entity sceneEntity;
    /**
     * Saved play restored by cutscene phase 5, read from offset 0.
     */
    private static byte[] saveBuffer;
    /**
     * Event run after a restore has placed all actors.
     */
    private static int saveEvent;
    /**
     * Extra seconds added to the time limit when hasCredits() holds.
     */
    public static int bonusTime;
    /**
     * Player and camera positions recorded after restores and cutscene teleports.
     */
    private static int playerX;
    private static int playerY;
    private static int viewX;
    private static int viewY;
    static int[][] levelTable;
    /**
     * Level type per level; type 3 makes level phase 3 end through enterState.
     */
    private static int[] levelTypes;
    /**
     * Index of the level being played; the ending state uses it to find the next one.
     */
    public static int currentLevel;
    /**
     * Assist mode caps the update step at 50 ms, keeps restored type 22 actors at 50 energy or
     * more and enables the extra target markers.
     */
    public static boolean assistMode;
    /**
     * Set once the ending has been gone through, then saved; it changes the ending screen's soft
     * keys and suppresses text 268.
     */
    private static boolean gameCompleted;
    /**
     * Restored from the save record; not used further in this method.
     */
    public static boolean restoredFlag;
    /**
     * Remaining level time in milliseconds, counted down by scaledDelta during free play.
     */
    private static int timeLimit;
    /**
     * Actor id whose scene starts when the time limit runs out.
     */
    private static int timeoutScene;
    /**
     * The two heroes; code 103 in the options menu stays only while one of them is the player.
     */
    public static Entity mainHero;
    public static Entity altHero;
    /**
     * Thirteen saved values; index 7 is counted up on each restore and index 12 picks the ending
     * animation.
     */
    public static int[] stats;
    /**
     * Cleared whenever the main menu is entered.
     */
    public static boolean attractMode;
    /**
     * Counts paints of state 2; only the first paint draws the logo, and more than 20 paints are
     * needed before leaving.
     */
    private int frameCount;
    /**
     * Ending step 0 to 5: fade in, fade out, fade in second text, reveal lines, set soft keys,
     * then wait for input.
     */
    private static int endingStep;
    private static String endingText;
    /**
     * Text alpha of the ending screen, clamped to 0 and 255 at the end of each fade.
     */
    private static int endingAlpha;
    private static Animation endingAnimation;
    /**
     * Lines revealed one per update; endingLine ends on the last index.
     */
    static final int[][] endingLines;
    private static int endingLine;
    /**
     * Help page 0 to 7, reset when help leaves.
     */
    private static int helpPage;
    /**
     * Selection state of inventory state 11, reset when it is entered.
     */
    private static int selectStep;
    private static int selectChoice;
    private static int selectScroll;

    // Dispatches an event to the current state: 0 enters it, 1 updates, 2 paints, 3 leaves it.
    private void onStateEvent(int event) {
        // Each case tests the event itself, so an event a state ignores just returns. Cases never
        // change state directly: they call setPendingValue, or store targetState with menuAction 4
        // for a later transition.
        switch (currentState) {
            case 1:
                // State 1 acts only on update: it picks the text encoding, makes 52 sprite slots
                // (state 2 fills slots 50 and 51 next), clears the option and pause flags, and
                // goes on to state 2.
                if (event == 1) {
                    encoding = "UTF-8";
                    sprites = new Sprite[52];
                    soundEnabled = false;
                    secondaryOption = false;
                    tertiaryOption = false;
                    gamePaused = false;
                    setPendingValue(2);
                }
                return;
            case 2:
                if (event == 0) {
                    // loadResource, both loadSprite calls and closeResource run in this order
                    // within one enter event; the two sprites go into the reserved slots 50 and
                    // 51.
                    loadResource("/5");
                    sprites[50] = loadSprite(0, 3, true, false);
                    sprites[51] = loadSprite(1, 1, true, false);
                    closeResource();
                    needsRedraw = true;
                    loadingMode = 0;
                    resetStep();
                }
                if (event == 1) {
                    // Until loadingFinished, each update runs one load step. After that the state
                    // waits for more than 20 painted frames, since frameCount grows only on paint,
                    // then asks for loading state 4 with loadingMode 1 and targetState 3.
                    if (!loadingFinished) {
                        runStep();
                    } else {
                        transitionReady = false;
                        targetState = -1;
                        if (frameCount > 20) {
                            targetState = 3;
                            loadingMode = 1;
                            setPendingValue(4);
                        }
                    }
                }
                if (event == 2) {
                    // The logo is drawn only on the first paint, and only when a redraw is due;
                    // later paints just count frames. (640 - width) >> 1 shifts after subtracting,
                    // so a 200-pixel frame lands at x 220.
                    if ((needsRedraw || interrupted) && frameCount == 0) {
                        // Clear the screen
                        graphics.setColor(0xFFFFFF);
                        fillRect(graphics, 0, 0, 640, 360);
                        if (sprites[0] != null) {
                            // Draw the logo centred
                            sprites[0].drawFrame(graphics, 0, 640 - sprites[0].getFrameWidth(0) >> 1,
                                    360 - sprites[0].getFrameHeight(0) >> 1, 0, 0, 0);
                        }
                    }
                    frameCount++;
                }
                if (event == 3) {
                    // Leaving state 2 drops sprite slots 0 and 1; slot 0 is the logo drawn above.
                    sprites[0] = null;
                    sprites[1] = null;
                }
                return;
            case 3:
                if (event == 0) {
                    // Entering state 3 opens dialog 31 at once and marks a dialog as shown, so the
                    // blinking prompt and its hotspot stay hidden until it closes; the input delay
                    // restarts at 1.
                    setKeys(-1, -1, false);
                    openSubmenu(31, 0, false);
                    dialogShown = true;
                    inputDelay = 1;
                    inputTime = 0L;
                }
                if (event == 1) {
                    // The flag is cleared before reading the answer so it is handled once. Answer
                    // 1 to dialog 31 turns sound on and queues track 0 with counter 12 and no
                    // looping; any other answer leaves sound off.
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        if (dialogId == 31) {
                            if (dialogAnswer == 1) {
                                soundEnabled = true;
                                musicTrack = 0;
                                musicCounter = 12;
                                musicLoop = false;
                            } else {
                                soundEnabled = false;
                            }
                        }
                    }
                    int key;
                    // Key 5, key 11 or a released tap anywhere leaves for main menu state 5 and
                    // starts music 1; the touch fields are cleared first so the tap does not reach
                    // state 5.
                    if ((key = getHighestKeyBit()) == 5 || key == 11 || pressedArea != null && touchReleased) {
                        pressedArea = null;
                        touchReleased = false;
                        setPendingValue(5);
                        startMusic(1, false);
                    }
                }
                if (event == 2) {
                    sprites[2].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    // System.currentTimeMillis() & 0x200 is nonzero for 512 ms and zero for the
                    // next 512, so the prompt blinks about once a second. The full-screen hotspot
                    // 0 is added once, after the dialog is gone.
                    if (!dialogShown && (System.currentTimeMillis() & 0x200L) != 0L) {
                        if (!touchAreasSet) {
                            addHotspot(0, 0, 640, 360, 0);
                            touchAreasSet = true;
                        }
                        drawSpriteText(6, 4, getStringEntry(40), 320, 150, 3);
                    }
                    drawSpriteText(6, 4, getStringEntry(146), 320, 340, 3);
                }
                return;
            case 4:
                if (event == 0) {
                    setKeys(-1, -1, false);
                    resetStep();
                }
                // Leaving the loading screen sets loadingMode 7, the same value gameplay state 14
                // sets on entry.
                if (event == 3) {
                    loadingMode = 7;
                }
                if (event == 1) {
                    runStep();
                    // The hand-over needs both flags; targetState is reset to -1 right after so
                    // the same target is not used twice.
                    if (transitionReady && loadingFinished) {
                        setPendingValue(targetState);
                        transitionReady = false;
                        targetState = -1;
                    }
                }
                if (event == 2) {
                    setClip(0, 0, 640, 360);
                    graphics.setColor(0x0);
                    fillRect(graphics, 0, 0, 640, 360);
                    graphics.setColor(0xFFFFFF);
                    drawRect(160, 248, 320, 28);
                    int progressWidth;
                    // The fill width is loadProgress scaled to 320 and capped there: 3 of 4 steps
                    // gives 240. The fill starts one pixel inside the 320 x 28 outline at (160,
                    // 248), so it is drawn 2 pixels narrower.
                    if ((progressWidth = 320 * loadProgress / loadTotal) > 320) {
                        progressWidth = 320;
                    }
                    graphics.setColor(0x900000);
                    fillRect(graphics, 161, 249, progressWidth - 2, 27);
                }
                return;
            case 5:
                if (event == 0) {
                    // The main menu is built into slot 0 and drops code 97 while savedProgress is
                    // not positive. Track 1 is queued only when it is not already playing, so
                    // coming back from a submenu does not restart it.
                    initMainMenu();
                    buildMenu(0, mainMenuItems, 4);
                    if (savedProgress <= 0) {
                        removeItem(97, true);
                    }
                    setKeys(-1, 0, false);
                    inputDelay = 1;
                    inputTime = 0L;
                    needsRedraw = true;
                    if (!isPlaying(1)) {
                        musicTrack = 1;
                        musicCounter = 12;
                        musicLoop = false;
                    }
                    attractMode = false;
                }
                if (event == 3) {
                    // On leave the highlighted code is stored in menuSelections[0], the slot
                    // passed to buildMenu on entry.
                    menuSelections[0] = menuItems[menuIndex];
                }
                if (event == 1) {
                    // A closed dialog replaces menu input for this update. Dialog 42 with answer 1
                    // stops both sound channels and sets exitCode -1; dialog 45 with answer 1
                    // restarts at level 0 through the loader (loadingMode 4, target 14) and saves
                    // progress 1.
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        inputTime = 0L;
                        inputDelay = 1;
                        if (dialogId == 42 && dialogAnswer == 1) {
                            stopPrimary();
                            stopSecondary();
                            exitCode = -1;
                            return;
                        }
                        if (dialogId == 45 && dialogAnswer == 1) {
                            stopPrimary();
                            stopSecondary();
                            needsRedraw = false;
                            setPendingValue(4);
                            targetState = 14;
                            loadingMode = 4;
                            setCurrentLevel(0);
                            initGameState();
                            savedProgress = 1;
                            saveGame2();
                            menuIndex--;
                            if (savedProgress <= 0) {
                                savedProgress = 1;
                                saveGame2();
                            }
                            return;
                        }
                    } else {
                        // Input runs in order: cheat codes, selection movement, then the confirm
                        // test. Keys count only while menuAction is 0, and a tap counts when
                        // released on any zone but 60 and 61. A confirm only sets
                        // menuConfirmPending; the choice is acted on in an update where
                        // menuConfirmed is true.
                        checkCheatCodes();
                        moveSelection();
                        int key;
                        if ((key = menuAction == 0 ? getHighestKeyBit() : 0) == 18 || key == 5 || key == 11
                                || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                            menuConfirmPending = true;
                        }
                        needsRedraw = true;
                        if (menuConfirmed) {
                            menuConfirmed = false;
                            menuConfirmPending = false;
                            selectTimer = 0;
                            // A tap picks its row: zone ids start at 50, so zone 52 acts on row 2.
                            // The touch fields are cleared so the tap is used once.
                            if (pressedArea != null) {
                                menuIndex = pressedArea.id - 50;
                                pressedArea = null;
                                touchReleased = false;
                            }
                            // Masking with 0xfffffff drops the four flag bits, so 0x10000061
                            // compares as 97. Codes 97, 80 and 83 schedule states 6, 7 and 16
                            // through menuAction 4, and code 80 also clears the remembered row of
                            // the pause list.
                            if ((menuItems[menuIndex] & 0xfffffff) == 97) {
                                menuAction = 4;
                                targetState = 6;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 74) {
                                // Code 74 starts level 0 at once when nothing is saved, marking
                                // and saving progress 1. Otherwise it asks dialog 45, whose answer
                                // is handled at the top of a later update.
                                if (savedProgress <= 0) {
                                    menuAction = 1;
                                    targetState = 14;
                                    loadingMode = 4;
                                    setCurrentLevel(0);
                                    savedProgress = 1;
                                    saveGame2();
                                } else {
                                    menuAction = 2;
                                    openSubmenu(45, 0, true);
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 80) {
                                menuAction = 4;
                                targetState = 7;
                                menuSelections[1] = -1;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 81) {
                                // Code 81 asks for the loader at once (loadingMode 6, target 21)
                                // after stopping both channels, instead of going through
                                // menuAction; code 85 asks dialog 42.
                                stopPrimary();
                                stopSecondary();
                                setPendingValue(4);
                                targetState = 21;
                                loadingMode = 6;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 83) {
                                menuAction = 4;
                                targetState = 16;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 85) {
                                menuAction = 2;
                                openSubmenu(42, 0, true);
                            }
                        }
                    }
                    // updateFade runs on every update of this state, including one in which a
                    // dialog answer was handled without returning.
                    updateFade();
                }
                if (event == 2 && (needsRedraw || interrupted)) {
                    // Painting runs only when needsRedraw or interrupted. The 70 x 70 overlay 1001
                    // is added at the top-left corner, and the rows start at y 180 unless a dialog
                    // covers them, after which the clip returns to the full 640 x 360 screen.
                    drawBackground();
                    addOverlay(0, 0, 70, 70, 1001);
                    menuDrawn = true;
                    if (!dialogShown) {
                        drawMenuItems(180);
                        setClip(0, 0, 640, 360);
                    }
                }
                return;
            case 6:
                handleMenuState(event);
                return;
            case 7:
                if (event == 0) {
                    // State 7 builds the pause list into slot 1, drops code 88 while nothing is
                    // saved, and on leave stores the highlighted code in menuSelections[1].
                    buildMenu(1, pauseMenuItems, 4);
                    setKeys(2, 0, false);
                    if (savedProgress <= 0) {
                        removeItem(88, false);
                    }
                    inputDelay = 1;
                    inputTime = 0L;
                    needsRedraw = true;
                }
                if (event == 3) {
                    menuSelections[1] = menuItems[menuIndex];
                }
                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        inputTime = 0L;
                        inputDelay = 1;
                        // Answer 1 to dialog 91 resets the game state, saves it and shows text 92.
                        // Soft keys are set again, and code 88 is dropped again if savedProgress
                        // is still not positive.
                        if (dialogId == 91 && dialogAnswer == 1) {
                            initGameState();
                            saveGame2();
                            showText(getStringEntry(92));
                            dialogShown = true;
                            setKeys(2, 0, false);
                            if (savedProgress <= 0) {
                                removeItem(88, false);
                            }
                        }
                    } else {
                        moveSelection();
                        int key;
                        if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                                || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                            menuConfirmPending = true;
                        }
                        needsRedraw = true;
                        if (menuConfirmed) {
                            menuConfirmed = false;
                            menuConfirmPending = false;
                            selectTimer = 0;
                            if (pressedArea != null) {
                                menuIndex = pressedArea.id - 50;
                                pressedArea = null;
                                touchReleased = false;
                            }
                            // Code 88 asks dialog 91; code 32 schedules sound menu 9 with
                            // submenuType 1, which makes it start on the row matching
                            // soundEnabled. Key 19 or soft key 1002 schedules a return to main
                            // menu 5.
                            if ((menuItems[menuIndex] & 0xfffffff) == 88) {
                                menuAction = 2;
                                openSubmenu(91, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 32) {
                                menuAction = 4;
                                targetState = 9;
                                submenuType = 1;
                            }
                        } else if (key == 19 || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased) {
                            pressedSoftKey = null;
                            touchReleased = false;
                            menuAction = 4;
                            targetState = 5;
                        }
                    }
                    updateFade();
                }
                if (event == 2 && (needsRedraw || interrupted)) {
                    drawBackground();
                    if (!dialogShown) {
                        sprites[6].setFrame(1);
                        sprites[6].drawText(graphics, getStringEntry(80), 320, 30, 3, true);
                        drawMenuItems(180);
                        setClip(0, 0, 640, 360);
                    }
                }
                return;
            case 9:
                if (event == 0) {
                    buildMenu(-1, soundMenuItems, 4);
                    // With submenuType 1, row 0 is highlighted when sound is on and row 1 when it
                    // is off; other types start at row 0.
                    if (submenuType == 1) {
                        menuIndex = soundEnabled ? 0 : 1;
                    } else {
                        menuIndex = 0;
                    }
                    setKeys(2, 0, false);
                    inputDelay = 1;
                    inputTime = 0L;
                    needsRedraw = true;
                }
                if (event == 1) {
                    moveSelection();
                    int key;
                    if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                            || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                        menuConfirmPending = true;
                    }
                    needsRedraw = true;
                    if (menuConfirmed) {
                        menuConfirmed = false;
                        menuConfirmPending = false;
                        selectTimer = 0;
                        if (pressedArea != null) {
                            menuIndex = pressedArea.id - 50;
                            pressedArea = null;
                            touchReleased = false;
                        }
                        // Code 37 turns sound on, saves and starts music 1; code 38 stops both
                        // channels, turns sound off and saves. Any confirm or back returns to
                        // state 7, and other submenuType values change nothing.
                        if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                            switch (submenuType) {
                                case 1:
                                    soundEnabled = true;
                                    saveGame2();
                                    startMusic(1, false);
                                    break;
                                default:
                                    break;
                            }
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                            switch (submenuType) {
                                case 1:
                                    stopPrimary();
                                    stopSecondary();
                                    soundEnabled = false;
                                    saveGame2();
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuAction = 4;
                        targetState = 7;
                    } else if (key == 19 || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased) {
                        pressedSoftKey = null;
                        touchReleased = false;
                        menuAction = 4;
                        targetState = 7;
                    }
                    updateFade();
                }
                if (event == 2 && (needsRedraw || interrupted)) {
                    drawBackground();
                    drawSoftKeys(-1);
                    switch (submenuType) {
                        case 1:
                            sprites[6].drawText(graphics, getStringEntry(32), 320, 30, 3, true);
                            break;
                        default:
                            break;
                    }
                    drawMenuItems(180);
                    setClip(0, 0, 640, 360);
                }
                return;
            case 10:
                if (event == 0) {
                    // Entering state 10 while minigame type 2 is set resets it to power 0 in
                    // charging mode with both strike flags clear, so the strike starts over on
                    // resume.
                    if (minigameType == 2) {
                        minigamePower = 0;
                        minigameCharging = true;
                        strikeFinishing = false;
                        strikeActive = false;
                    }
                    // skipOptionsMenu bypasses the menu. With resumeDirectly, play resumes in
                    // state 14 and both flags and the music counter are cleared. Without it,
                    // inventory state 11 is scheduled with hotspots and overlays cleared, and
                    // skipOptionsMenu stays set.
                    if (skipOptionsMenu) {
                        if (resumeDirectly) {
                            menuAction = 4;
                            targetState = 14;
                            gamePaused = false;
                            musicCounter = 0;
                            skipOptionsMenu = false;
                            resumeDirectly = false;
                        } else {
                            menuAction = 4;
                            targetState = 11;
                            resetHotspots();
                            resetOverlays();
                        }
                        needsRedraw = true;
                    } else {
                        buildMenu(2, optionsMenuItems, 4);
                        // Code 103 is dropped unless the player is mainHero or altHero; a null
                        // player drops it too.
                        if (player == null || player != mainHero && player != altHero) {
                            removeItem(103, true);
                        }
                        setKeys(2, 0, false);
                        inputDelay = 1;
                        inputTime = 0L;
                        needsRedraw = true;
                    }
                }
                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        inputTime = 0L;
                        inputDelay = 1;
                        // Answer 1 to dialog 101 quits to main menu 5 through the loader with
                        // loadingMode 5, unpausing and setting track -1 with counter 0. Answer 1
                        // to dialog 42 exits as in the main menu.
                        if (dialogId == 101 && dialogAnswer == 1) {
                            loadingMode = 5;
                            targetState = 5;
                            gamePaused = false;
                            setPendingValue(4);
                            musicTrack = -1;
                            musicCounter = 0;
                            return;
                        }
                        if (dialogId == 42 && dialogAnswer == 1) {
                            stopPrimary();
                            stopSecondary();
                            exitCode = -1;
                            return;
                        }
                    } else {
                        moveSelection();
                        int key;
                        // Unlike the other menus, a tap counts as a new confirm only while none is
                        // pending, and the soft-key back test below has the same guard.
                        if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                                || pressedArea != null && pressedArea.id != 60 && pressedArea.id != 61 && touchReleased
                                        && !menuConfirmPending) {
                            menuConfirmPending = true;
                        }
                        needsRedraw = true;
                        if (menuConfirmed) {
                            menuConfirmed = false;
                            menuConfirmPending = false;
                            selectTimer = 0;
                            if (pressedArea != null) {
                                menuIndex = pressedArea.id - 50;
                                pressedArea = null;
                                touchReleased = false;
                            }
                            // Code 98 resumes play in state 14 unpaused, 103 opens inventory state
                            // 11, 81 opens help state 21 with helpRequested set, and 100 and 85
                            // ask dialogs 101 and 42.
                            if ((menuItems[menuIndex] & 0xfffffff) == 98) {
                                menuAction = 4;
                                targetState = 14;
                                gamePaused = false;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 103) {
                                menuAction = 4;
                                targetState = 11;
                                resetHotspots();
                                resetOverlays();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 32) {
                                // The assignment inside the test flips soundEnabled and then tests
                                // the new value: on plays sound (1, 24) as feedback, off stops
                                // both channels. The new value is saved either way.
                                if (soundEnabled = !soundEnabled) {
                                    playSound(1, 24, false);
                                } else {
                                    stopPrimary();
                                    stopSecondary();
                                }
                                saveGame2();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 81) {
                                helpRequested = true;
                                menuAction = 4;
                                targetState = 21;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 100) {
                                menuAction = 2;
                                openSubmenu(101, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 85) {
                                menuAction = 2;
                                openSubmenu(42, 0, true);
                            }
                        } else if (key == 19
                                || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased && !menuConfirmPending) {
                            pressedSoftKey = null;
                            touchReleased = false;
                            gamePaused = false;
                            menuAction = 4;
                            targetState = 14;
                        }
                        updateFade();
                    }
                }
                if (event == 2 && (needsRedraw || interrupted)) {
                    // The game frame is drawn under the menu, so paused play stays visible behind
                    // it.
                    renderFrame();
                    if (!dialogShown) {
                        drawSoftKeys(-1);
                        sprites[6].setFrame(1);
                        sprites[6].drawText(graphics, getStringEntry(95), 320, 30, 3, true);
                        drawMenuItems(180);
                        setClip(0, 0, 640, 360);
                    }
                }
                return;
            case 11:
                // Entering state 11 resets scroll, offset, step, mode and choice (-1 meaning none)
                // and clears any message; handleInput and drawInventory do all the rest.
                if (event == 0) {
                    inputDelay = 1;
                    inputTime = 0L;
                    needsRedraw = true;
                    selectScroll = 0;
                    selectOffset = 0;
                    selectStep = 1;
                    selectMode = 0;
                    selectChoice = -1;
                    clearMessage();
                }
                if (event == 1) {
                    handleInput();
                }
                if (event == 2) {
                    drawInventory();
                }
                return;
            case 12:
                // State 12 reuses the pause list and slot 1 but always drops code 88. Only code 32
                // acts here, opening sound menu 13, and back returns to pause state 10.
                if (event == 0) {
                    buildMenu(1, pauseMenuItems, 4);
                    removeItem(88, true);
                    setKeys(2, 0, false);
                    inputDelay = 1;
                    inputTime = 0L;
                    needsRedraw = true;
                }
                if (event == 3) {
                    menuSelections[1] = menuItems[menuIndex];
                }
                if (event == 1) {
                    moveSelection();
                    int key;
                    if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                            || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                        menuConfirmPending = true;
                    }
                    needsRedraw = true;
                    if (menuConfirmed) {
                        menuConfirmed = false;
                        menuConfirmPending = false;
                        selectTimer = 0;
                        if (pressedArea != null) {
                            menuIndex = pressedArea.id - 50;
                            pressedArea = null;
                            touchReleased = false;
                        }
                        if ((menuItems[menuIndex] & 0xfffffff) == 32) {
                            menuAction = 4;
                            targetState = 13;
                            submenuType = 1;
                        }
                    } else if (key == 19 || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased) {
                        pressedSoftKey = null;
                        touchReleased = false;
                        menuAction = 4;
                        targetState = 10;
                    }
                    updateFade();
                }
                if (event == 2 && (needsRedraw || interrupted)) {
                    renderFrame();
                    drawSoftKeys(-1);
                    sprites[6].setFrame(1);
                    sprites[6].drawText(graphics, getStringEntry(80), 320, 30, 3, true);
                    drawMenuItems(180);
                    setClip(0, 0, 640, 360);
                }
                return;
            case 13:
                // Same flow as state 9, except that turning sound on plays sound (1, 24) instead
                // of starting music, and confirm and back both return to state 12.
                if (event == 0) {
                    buildMenu(-1, soundMenuItems, 4);
                    if (submenuType == 1) {
                        menuIndex = soundEnabled ? 0 : 1;
                    } else {
                        menuIndex = 0;
                    }
                    setKeys(2, 0, false);
                    inputDelay = 1;
                    inputTime = 0L;
                    needsRedraw = true;
                }
                if (event == 1) {
                    moveSelection();
                    int key;
                    if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                            || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                        menuConfirmPending = true;
                    }
                    needsRedraw = true;
                    if (menuConfirmed) {
                        menuConfirmed = false;
                        menuConfirmPending = false;
                        selectTimer = 0;
                        if (pressedArea != null) {
                            menuIndex = pressedArea.id - 50;
                            pressedArea = null;
                            touchReleased = false;
                        }
                        if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                            switch (submenuType) {
                                case 1:
                                    soundEnabled = true;
                                    saveGame2();
                                    playSound(1, 24, false);
                                    break;
                                default:
                                    break;
                            }
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                            switch (submenuType) {
                                case 1:
                                    stopPrimary();
                                    stopSecondary();
                                    soundEnabled = false;
                                    saveGame2();
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuAction = 4;
                        targetState = 12;
                    } else if (key == 19 || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased) {
                        pressedSoftKey = null;
                        touchReleased = false;
                        menuAction = 4;
                        targetState = 12;
                    }
                    updateFade();
                }
                if (event == 2 && (needsRedraw || interrupted)) {
                    renderFrame();
                    drawSoftKeys(-1);
                    switch (submenuType) {
                        case 1:
                            sprites[6].drawText(graphics, getStringEntry(32), 320, 30, 3, true);
                            break;
                        default:
                            break;
                    }
                    drawMenuItems(180);
                    setClip(0, 0, 640, 360);
                }
                return;
            case 14:
                if (event == 0) {
                    // Entering gameplay sets soft keys (-1, -2) and loadingMode 7; nothing else is
                    // reset, so play resumed from the pause menu keeps all its state.
                    setKeys(-1, -2, false);
                    loadingMode = 7;
                }
                // The update label lets the item-prompt close below leave early, skipping the
                // pause check at the end, which also reacts to key 18.
                update: {
                    if (event == 1) {
                        checkCheatCodes();
                        // scaledDelta is the time the rest of the update moves play by. In assist
                        // mode it is capped at 50, so a 120 ms frame moves play by only 50 ms.
                        animFrame = Animation.frameTable[0][12];
                        animTick = Animation.getTick(0);
                        scaledDelta = frameDelta;
                        if (assistMode && scaledDelta >= 50) {
                            scaledDelta = 50;
                        }
                        gameplayActive = (!hasCurrentItem() || itemActive) && (levelPhase == -1 || levelPhase == -2);
                        // Each update runs one of three layers in priority order: an active
                        // cutscene, then an open prompt, then normal play. Cutscenes set
                        // inputBlocked true and prompts set it false before the pause check reads
                        // it.
                        phases: {
                            if (isPhaseActive()) {
                                inputBlocked = true;
                                if (isPhaseActive()) {
                                    // Phase 0 waits 400 ms, then goes to 3 for type 3 or to 2.
                                    // Phase 2 stops all sound and goes to 4 (type 4), 5 (type 2)
                                    // or 3. Phases 3 and 4 wait below for their end, and phase 1
                                    // is a 400 ms tail ending at -1. Each change resets
                                    // cutsceneTimer.
                                    switch (cutscenePhase) {
                                        case 0:
                                            if ((cutsceneTimer += frameDelta) >= 400) {
                                                if (cutsceneType == 3) {
                                                    cutscenePhase = 3;
                                                    cutsceneTimer = 0;
                                                } else {
                                                    cutscenePhase = 2;
                                                    cutsceneTimer = 0;
                                                }
                                            }
                                            break phases;
                                        case 1:
                                            if ((cutsceneTimer += frameDelta) >= 400) {
                                                cutscenePhase = -1;
                                                cutsceneTimer = 0;
                                            }
                                            break phases;
                                        case 2:
                                            cutsceneTimer += frameDelta;
                                            stopAll();
                                            if (cutsceneType == 4) {
                                                cutscenePhase = 4;
                                                scrollChars = 0;
                                            } else if (cutsceneType == 2) {
                                                cutscenePhase = 5;
                                                saveChoice = 0;
                                            } else {
                                                cutscenePhase = 3;
                                            }
                                            cutsceneTimer = 0;
                                            break phases;
                                        case 3:
                                            break;
                                        case 4:
                                            // Scroll offset and character count are 8-bit fixed point
                                            if (scrollChars <= 0) {
                                                // Before reveal starts (scrollChars 0), the text
                                                // moves up 6 pixels per update (1536 is 6 << 8)
                                                // while above 75, never past the floor 150 -
                                                // scrollHeight; at 75 or below, reveal starts with
                                                // scrollChars 1. A 300-pixel text has floor -150.
                                                if (roundFixed(scrollOffset) > 75) {
                                                    if (roundFixed(scrollOffset -= 1536) < 150 - scrollHeight) {
                                                        scrollOffset = (150 - scrollHeight) << 8;
                                                    }
                                                } else {
                                                    scrollChars = 1;
                                                }
                                            } else if (205 < scrollHeight) {
                                                if (!isKeyHeldPrev(1) && !isKeyHeldPrev(8)) {
                                                    if ((isKeyHeldPrev(2) || isKeyHeldPrev(14))
                                                            && roundFixed(scrollOffset -= 1536) < 150 - scrollHeight) {
                                                        scrollOffset = (150 - scrollHeight) << 8;
                                                    }
                                                } else if (roundFixed(scrollOffset += 1536) > 75) {
                                                    scrollOffset = 75 << 8;
                                                }
                                            }
                                            // Reveal adds 128 per update, half a character in
                                            // 8-bit fixed point, so 40 characters take 80 updates;
                                            // it stops at the text length.
                                            if (scrollChars > 0 && roundFixed(scrollChars) < scrollText.length()) {
                                                scrollChars += 128;
                                            }
                                            break;
                                        case 5:
                                            {
                                                // Phase 5 holds the choice in saveChoice: keys 3,
                                                // 10, 4 and 12 toggle it between 0 and 1, and only a
                                                // released tap commits, zone 10 + n picking n. Any
                                                // scene phase is cleared first, and a pending item
                                                // is restarted through itemSlot.
                                                if (scenePhase != -1) {
                                                    scenePhase = -1;
                                                }
                                                if (hasCurrentItem()) {
                                                    restartLevel(itemSlot);
                                                }
                                                int key;
                                                if ((key = getHighestKeyBit()) == 3 || key == 10 || key == 4 || key == 12) {
                                                    saveChoice = (saveChoice + 1) % 2;
                                                }
                                                if (pressedArea != null && touchReleased) {
                                                    if (pressedArea != null) {
                                                        saveChoice = pressedArea.id - 10;
                                                        pressedArea = null;
                                                        touchReleased = false;
                                                        resetHotspots();
                                                        resetOverlays();
                                                    }
                                                    stopPrimary();
                                                    stopSecondary();
                                                    // Choice 0 ends the cutscene and restores the save
                                                    // if one exists; choice 1 returns to main menu 5
                                                    // through the loader with loadingMode 5. Both sound
                                                    // channels stop first.
                                                    if (saveChoice == 0) {
                                                        cutscenePhase = -1;
                                                        cutsceneTimer = 0;
                                                        if (hasSaveData()) {
                                                            // The record is read in a fixed order that must
                                                            // match how it was written: end offset, time limit
                                                            // in seconds (times 1000 for milliseconds), timeout
                                                            // scene, bonus seconds, weather type, a boolean,
                                                            // thirteen stats, player id, then actor records up
                                                            // to the end offset.
                                                            openBuffer(saveBuffer, 0);
                                                            short dataEnd = readShort();
                                                            timeLimit = readShort() * 1000;
                                                            timeoutScene = readShort();
                                                            bonusTime = readShort();
                                                            // Bonus seconds count only when hasCredits() holds:
                                                            // a limit of 90 with bonus 15 gives 105000 ms.
                                                            if (hasCredits() && bonusTime > 0) {
                                                                timeLimit += bonusTime * 1000;
                                                            }
                                                            weatherType = readShort();
                                                            restoredFlag = readBoolean();
                                                            // Stat 7 is read and thrown away, so its value in
                                                            // memory is kept; it is then raised by one and held
                                                            // at 32767, the largest short, matching the record's
                                                            // short fields.
                                                            for (int i = 0; i < 13; i++) {
                                                                if (i == 7) {
                                                                    readShort();
                                                                } else {
                                                                    stats[i] = readShort();
                                                                }
                                                            }
                                                            stats[7]++;
                                                            if (stats[7] > 32767) {
                                                                stats[7] = 32767;
                                                            }
                                                            short playerId;
                                                            // A stored id of 0 or less, or the current player's
                                                            // own id, keeps the player; otherwise switchPlayer
                                                            // runs before any actor record is applied.
                                                            if ((playerId = readShort()) > 0 && playerId != player.id) {
                                                                switchPlayer(playerId);
                                                            }
                                                            while (readPosition < dataEnd) {
                                                                // Each actor record has a fixed layout: kind byte,
                                                                // id, x, y, facing, energy, an int of flags,
                                                                // animation, a bounds type followed by six ints when
                                                                // positive, and a count byte followed by that many
                                                                // ints. All of these are read before the actor is
                                                                // looked up.
                                                                byte kind = readByte();
                                                                short actorId = readShort();
                                                                short x = readShort();
                                                                short y = readShort();
                                                                short facing = readShort();
                                                                short energy = readShort();
                                                                int flags = readInt();
                                                                short animation = readShort();
                                                                short boundsType;
                                                                int[] bounds;
                                                                if ((boundsType = readShort()) > 0) {
                                                                    readInts(bounds = new int[6], 0, 6);
                                                                } else {
                                                                    bounds = null;
                                                                }
                                                                byte dataCount;
                                                                int[] data;
                                                                if ((dataCount = readByte()) > 0) {
                                                                    readInts(data = new int[dataCount], 0, dataCount);
                                                                } else {
                                                                    data = null;
                                                                }
                                                                Actor actor;
                                                                // Only actors that still exist are changed:
                                                                // position, facing, energy and flags are set, then
                                                                // bounds and data, and initialize runs last. In
                                                                // assist mode a type 22 actor gets at least 50
                                                                // energy.
                                                                if ((actor = Actor.findById(actorId)) != null) {
                                                                    actor.setPosition(x, y);
                                                                    actor.setFacing(facing);
                                                                    if (assistMode && actor.type == 22 && energy < 50) {
                                                                        energy = 50;
                                                                    }
                                                                    actor.energy = energy;
                                                                    actor.flags = flags;
                                                                    // A stored animation is applied only when it is 0 or
                                                                    // more and the actor has an animation object.
                                                                    if (actor.animation != null && animation >= 0) {
                                                                        actor.setAnimation(animation, -1);
                                                                    }
                                                                    if (boundsType > 0) {
                                                                        // Only the first four of the six stored ints are
                                                                        // handed to setBounds, each passed through
                                                                        // roundFixed; a bounds type of 0 or less clears the
                                                                        // bounds.
                                                                        actor.setBounds(boundsType, roundFixed(bounds[0] * 240 / 240),
                                                                                roundFixed(bounds[1] * 240 / 240),
                                                                                roundFixed(bounds[2] * 240 / 240),
                                                                                roundFixed(bounds[3] * 240 / 240));
                                                                    } else {
                                                                        actor.clearBounds();
                                                                    }
                                                                    actor.data = data;
                                                                    actor.initialize();
                                                                    // Kind 10 is cast to Entity and reads its waypoints
                                                                    // as index, x and y bytes until a negative index.
                                                                    // Kind 22 resets the player's behaviour, target
                                                                    // marker, busy flag and animation. Kind 24 is
                                                                    // activated and its animation restarted.
                                                                    switch (kind) {
                                                                        case 10:
                                                                            {
                                                                                ((Entity) actor).initPath();
                                                                                int[][] waypoints = ((Entity) actor).waypoints;
                                                                                byte index;
                                                                                while ((index = readByte()) >= 0) {
                                                                                    waypoints[index] = new int[2];
                                                                                    waypoints[index][0] = readByte();
                                                                                    waypoints[index][1] = readByte();
                                                                                }
                                                                                break;
                                                                            }
                                                                        case 22:
                                                                            player.behavior = 0;
                                                                            clearTarget();
                                                                            player.busy = false;
                                                                            player.setAnimation(0, 1);
                                                                            break;
                                                                        case 24:
                                                                            actor.activate();
                                                                            actor.setAnimation(animation, 1);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                            // After all records, types 23 and 25 are snapped to
                                                            // the ground and actors with flag 512 are destroyed.
                                                            // next is read before destroy so the walk goes on
                                                            // past removed actors.
                                                            Actor actor = Actor.lists[0];
                                                            while (actor != null) {
                                                                Actor current = actor;
                                                                actor = actor.next;
                                                                if (current.type == 23 || current.type == 25) {
                                                                    current.snapToGround();
                                                                }
                                                                if (current.hasFlag(512)) {
                                                                    current.destroy();
                                                                }
                                                            }
                                                            // Bits 0x8c (140) are cleared on every tile where
                                                            // hasTileFlags reports them: a flag byte of 0x8f
                                                            // becomes 0x03.
                                                            for (int row = 0; row < tileFlags.length; row++) {
                                                                for (int col = 0; col < tileFlags[row].length; col++) {
                                                                    if (hasTileFlags(row, col, 140)) {
                                                                        tileFlags[row][col] &= ~0x8c;
                                                                    }
                                                                }
                                                            }
                                                            // Level, layers and camera are rebuilt in this
                                                            // order, then the camera is centred on the player.
                                                            // The level phase is cleared with setState(-1),
                                                            // visibility refreshed and saveEvent run, and only
                                                            // then are weather, HUD and level started.
                                                            rebuildLevel();
                                                            initLayers();
                                                            refreshCamera();
                                                            if (player != null) {
                                                                playerX = player.getX();
                                                                playerY = player.getY();
                                                            }
                                                            viewX = roundFixed(cameraX);
                                                            viewY = roundFixed(cameraY);
                                                            if (player != null) {
                                                                centerCamera(player, player.getX(), player.getY(), true);
                                                            }
                                                            setState(-1);
                                                            updateVisibility(true);
                                                            executeEvent(saveEvent);
                                                            refreshLevel();
                                                            initWeather(weatherType);
                                                            initHud();
                                                            startLevel();
                                                        }
                                                        // The camera is clamped even when there was no save
                                                        // data to restore.
                                                        clampCameraToBlocks();
                                                    } else {
                                                        loadingMode = 5;
                                                        targetState = 5;
                                                        setPendingValue(4);
                                                    }
                                                }
                                                break phases;
                                            }
                                        default:
                                            break phases;
                                    }
                                    // Phases 3 and 4 wait here for their end or a skip
                                    cutsceneTimer += frameDelta;
                                    boolean finished = false;
                                    // With a skip mode of 0 or more, phase 3 ends only on key 5,
                                    // key 11 or a released tap on zone 202; with a negative mode
                                    // it ends once cutsceneTimer reaches cutsceneDuration.
                                    if (cutsceneSkipMode >= 0) {
                                        if (isKeyPressed(5) || isKeyPressed(11)
                                                || pressedArea != null && pressedArea.id == 202 && touchReleased) {
                                            pressedArea = null;
                                            touchReleased = false;
                                            resetHotspots();
                                            resetOverlays();
                                            finished = true;
                                            clearKeyStates();
                                        }
                                    } else {
                                        finished = cutsceneTimer >= cutsceneDuration;
                                    }
                                    // Phase 4 overrides that: it ends only on key 18 or a released
                                    // soft key, whatever the skip mode says.
                                    if (4 == cutscenePhase) {
                                        if (!isKeyPressed(18) && (pressedSoftKey == null || !touchReleased)) {
                                            finished = false;
                                        } else {
                                            pressedSoftKey = null;
                                            touchReleased = false;
                                            resetHotspots();
                                            resetOverlays();
                                            finished = true;
                                        }
                                    }
                                    if (finished) {
                                        // Type 3 goes to ending state 15 through the loader with
                                        // loadingMode 5. Type 4 ends at once with phase -1, and
                                        // all other types pass through the 400 ms tail in phase 1.
                                        if (cutsceneType == 3) {
                                            loadingMode = 5;
                                            targetState = 15;
                                            setPendingValue(4);
                                            resetHotspots();
                                            resetOverlays();
                                        } else {
                                            if (cutsceneType == 4) {
                                                cutscenePhase = -1;
                                            } else {
                                                cutscenePhase = 1;
                                            }
                                            // Type 0 moves the player to data[4], data[5] unless
                                            // both are -1 or less, turns it in the direction given
                                            // by data[0] and reapplies its behaviour. Type 10
                                            // followers led by the player turn the same way and
                                            // stand 20 pixels above that point.
                                            if (cutsceneType == 0) {
                                                int targetX = cutsceneActor.data[4];
                                                int targetY = cutsceneActor.data[5];
                                                if (targetX > -1 || targetY > -1) {
                                                    player.setPosition(targetX, targetY);
                                                }
                                                player.direction = Actor.directionFrom(cutsceneActor.data[0]);
                                                player.applyBehavior(player.behavior);
                                                for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
                                                    Entity follower;
                                                    if (actor.type == 10 && (follower = (Entity) actor).leader == player) {
                                                        if (targetX > -1 || targetY > -1) {
                                                            follower.setPosition(targetX, targetY - 20);
                                                        }
                                                        follower.direction = Actor.directionFrom(cutsceneActor.data[0]);
                                                        follower.applyBehavior(player.behavior);
                                                    }
                                                }
                                                // Subtracting 320 and 180, half of 640 x 360, puts
                                                // cameraFocus at the screen centre; sync and refresh
                                                // then run so viewX/Y and playerX/Y start from the
                                                // new spot.
                                                setCameraPosition(cameraFocus.getX() - 320, cameraFocus.getY() - 180);
                                                syncCamera();
                                                refreshView();
                                                viewX = roundFixed(cameraX);
                                                viewY = roundFixed(cameraY);
                                                playerX = player.getX();
                                                playerY = player.getY();
                                                resetHotspots();
                                                resetOverlays();
                                            } else {
                                                // Other types may jump the camera to
                                                // cutsceneCameraX/Y (if either is 0 or more) with no
                                                // target set, then give it back to the player. A
                                                // queued scene then starts, and its four pending
                                                // fields are reset.
                                                if (cutsceneCameraX >= 0 || cutsceneCameraY >= 0) {
                                                    setCameraTarget((Actor) null);
                                                    setCameraPosition(cutsceneCameraX, cutsceneCameraY);
                                                    refreshView();
                                                    setCameraTarget(player);
                                                }
                                                if (pendingScene >= 0) {
                                                    startSceneInternal(pendingScene, pendingSceneArg, pendingSceneFade,
                                                            pendingSceneReset, false);
                                                    refreshCamera();
                                                    pendingScene = -1;
                                                    pendingSceneArg = 0;
                                                    pendingSceneFade = false;
                                                    pendingSceneReset = false;
                                                }
                                                // A type 4 cutscene releases its text, count and
                                                // title and clears its touch areas when it ends.
                                                if (cutsceneType == 4) {
                                                    scrollText = null;
                                                    scrollChars = 0;
                                                    scrollTitle = null;
                                                    resetHotspots();
                                                    resetOverlays();
                                                }
                                            }
                                        }
                                        cutsceneTimer = 0;
                                    }
                                }
                            } else if (hasDialog()) {
                                // A prompt leaves input unblocked. Step 1 becomes 2 on the next
                                // update without reading input, step 2 waits for the answer, and
                                // step 3 calls finishPrompt.
                                inputBlocked = false;
                                if (hasDialog()) {
                                    switch (promptStep) {
                                        case 1:
                                            promptStep = 2;
                                            break;
                                        case 2:
                                            // Type 1 only needs a confirmation: key 11, key 5 or a
                                            // released tap moves to step 3, and a tap on zone 10 +
                                            // n records choice n.
                                            if (promptType == 1) {
                                                if (!isKeyPressed(11) && !isKeyPressed(5) && (pressedArea == null || !touchReleased)) {
                                                    break;
                                                }
                                                if (pressedArea != null) {
                                                    promptChoice = pressedArea.id - 10;
                                                    pressedArea = null;
                                                    touchReleased = false;
                                                }
                                                promptStep = 3;
                                                break;
                                            }
                                            // Type 2 is a two-way choice: keys 10, 3, 12 and 4 all
                                            // toggle promptChoice between 0 and 1, and only a
                                            // released tap commits. Choice 0 uses item promptValue
                                            // on promptActor: type 60 is triggered and opened,
                                            // type 11 triggered and its door opened, type 63
                                            // triggered, unlocked and data[12] set to -1.
                                            if (promptType == 2) {
                                                if (isKeyPressed(10) || isKeyPressed(3)) {
                                                    promptChoice = (promptChoice + 1) % 2;
                                                }
                                                if (isKeyPressed(12) || isKeyPressed(4)) {
                                                    promptChoice = (promptChoice + 1) % 2;
                                                }
                                                if (pressedArea != null && touchReleased) {
                                                    if (pressedArea != null) {
                                                        promptChoice = pressedArea.id - 10;
                                                        pressedArea = null;
                                                        touchReleased = false;
                                                    }
                                                    promptStep = 3;
                                                    if (promptChoice == 0) {
                                                        player.useItem(promptValue);
                                                        if (promptActor.type == 60) {
                                                            promptActor.trigger();
                                                            promptActor.open();
                                                            break;
                                                        }
                                                        if (promptActor.type == 11) {
                                                            promptActor.trigger();
                                                            ((WalkingActor) promptActor).openDoor();
                                                            break;
                                                        }
                                                        if (promptActor.type == 63) {
                                                            promptActor.trigger();
                                                            promptActor.unlock();
                                                            promptActor.data[12] = -1;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            finishPrompt();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                boolean phaseRunning;
                                // A level phase runs when levelPhase is neither -1 nor -2.
                                // phaseTimer adds real frameDelta, not scaledDelta. While an item
                                // is pending and not active, time still adds up but the phase
                                // neither advances nor blocks input.
                                if (levelPhase != -1 && levelPhase != -2) {
                                    phaseTimer += frameDelta;
                                    if (hasCurrentItem() && !itemActive) {
                                        phaseRunning = false;
                                    } else {
                                        // phaseDone compares the time so far with this phase's
                                        // duration. Phases 1 and 2 switch a finished levelBanner
                                        // to animation 1.
                                        boolean phaseDone = phaseTimer >= phaseDurations[levelPhase];
                                        if ((levelPhase == 1 || levelPhase == 2) && levelBanner != null
                                                && levelBanner.animation.isFinished()) {
                                            levelBanner.setAnimation(1, -1);
                                        }
                                        switch (levelPhase) {
                                            case 0:
                                                {
                                                    if (phaseDone) {
                                                        setState(1);
                                                        phaseRunning = true;
                                                        break;
                                                    }
                                                    // Phase 0 slides the title down 150 pixels from y
                                                    // -60 over its duration: halfway, y is -60 + 75 =
                                                    // 15, and at the end 90. When it is done,
                                                    // setState(1) follows.
                                                    int titleOffset = -60 + phaseTimer * 150 / phaseDurations[levelPhase];
                                                    titleX = 320;
                                                    titleY = titleOffset;
                                                    phaseRunning = true;
                                                    break;
                                                }
                                            // Phases chain 1 to 2 to -2. Phase 3 ends with
                                            // enterState(Integer.MAX_VALUE, 3, nextLevel) on a
                                            // type 3 level, else with setState(-1). Phase 4 ends
                                            // with enterState(Integer.MAX_VALUE, 2, 0), the only
                                            // finished phase that leaves that update unblocked.
                                            case 1:
                                                if (phaseDone) {
                                                    setState(2);
                                                }
                                                phaseRunning = true;
                                                break;
                                            case 2:
                                                if (phaseDone) {
                                                    setState(-2);
                                                }
                                                phaseRunning = true;
                                                break;
                                            case 3:
                                                if (phaseDone) {
                                                    int level = currentLevel;
                                                    if (levelTypes[level] == 3) {
                                                        enterState(Integer.MAX_VALUE, 3, nextLevel);
                                                        phaseRunning = true;
                                                        break;
                                                    }
                                                    setState(-1);
                                                }
                                                phaseRunning = true;
                                                break;
                                            case 4:
                                                if (phaseDone) {
                                                    enterState(Integer.MAX_VALUE, 2, 0);
                                                    phaseRunning = false;
                                                    break;
                                                }
                                                phaseRunning = true;
                                                break;
                                            default:
                                                phaseRunning = true;
                                                break;
                                        }
                                    }
                                } else {
                                    phaseRunning = false;
                                }
                                // While a phase runs, input is blocked and only the actor buckets
                                // are reordered; the rest of free play, including display and
                                // camera updates, is skipped for that update.
                                if (phaseRunning) {
                                    inputBlocked = true;
                                    Actor.reorderBuckets();
                                } else {
                                    // Otherwise input is blocked while an item is pending but not
                                    // active, or when player.packKey() returns true.
                                    if (hasCurrentItem() && !itemActive) {
                                        inputBlocked = true;
                                    } else if (player.packKey()) {
                                        inputBlocked = true;
                                    } else {
                                        inputBlocked = false;
                                    }
                                    // Key 18 or soft key 200, while the item prompt shows and no
                                    // cutscene runs, closes the prompt. If it was closed before,
                                    // setMode(0, ...) runs; otherwise all sound stops and a queued
                                    // scene starts unless cutscene phase 2 is running. Both paths
                                    // set itemPromptToggled.
                                    if (hasCurrentItem() && itemPromptShown && !isPhaseActive() && isKeyDown(18)
                                            || hasCurrentItem() && !isPhaseActive() && itemPromptShown && pressedSoftKey != null
                                                    && pressedSoftKey.id == 200 && touchReleased) {
                                        if (itemPromptToggled) {
                                            setMode(0, -1, -1, -1, false, false);
                                            itemPromptShown = false;
                                            itemPromptToggled = true;
                                        } else {
                                            stopAll();
                                            itemPromptShown = false;
                                            itemPromptToggled = true;
                                            if ((!isPhaseActive() || cutscenePhase != 2) && pendingScene >= 0) {
                                                startSceneInternal(pendingScene, pendingSceneArg, pendingSceneFade,
                                                        pendingSceneReset, false);
                                                pendingScene = -1;
                                                pendingSceneArg = 0;
                                                pendingSceneFade = false;
                                                pendingSceneReset = false;
                                            }
                                        }
                                        clearKeyStates();
                                        break update;
                                    }
                                    // Scene phases 0 and 2 each last 1000 ms. Phase 1 counts
                                    // sceneEntity.data[5] down by real time and ends at
                                    // sceneDuration through resetScene. Meanwhile play runs at
                                    // 3/16 speed, so 48 ms becomes 9, and a frame over 333 ms sets
                                    // scaledDelta to 333.
                                    if (isSceneActive()) {
                                        sceneTimer += frameDelta;
                                        switch (scenePhase) {
                                            case 0:
                                                if (sceneTimer >= 1000) {
                                                    scenePhase = 1;
                                                    sceneTimer = 0;
                                                }
                                                break;
                                            case 1:
                                                if (sceneEntity != null) {
                                                    sceneEntity.data[5] -= frameDelta;
                                                }
                                                if (sceneTimer >= sceneDuration) {
                                                    resetScene();
                                                    break;
                                                }
                                                if (frameDelta > 333) {
                                                    scaledDelta = 333;
                                                    break;
                                                }
                                                scaledDelta = frameDelta * 3 / 16;
                                                break;
                                            case 2:
                                                if (sceneTimer >= 1000) {
                                                    scenePhase = -1;
                                                    sceneTimer = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Camera modes 0 and 2 only move the camera. Every other mode
                                    // runs the full world update below, except in scene phases 0
                                    // and 2.
                                    if (cameraMode == 0 || cameraMode == 2) {
                                        updateCamera();
                                    } else if (!(scenePhase == 0 || scenePhase == 2)) {
                                        applyScale(weatherAnimation);
                                        // Weather type 2 moves 200 particles, other nonzero types
                                        // 50; each goes 5 pixels left and 18 down per update. A
                                        // particle with x below 0 or y past 360 is respawned above
                                        // the top unless weather is stopping, and if every
                                        // particle was outside this update, refreshLevel runs.
                                        if (weatherType != 0) {
                                            int particles;
                                            if (weatherType == 2) {
                                                particles = 200;
                                            } else {
                                                particles = 50;
                                            }
                                            boolean allOutside = true;
                                            for (int i = 0; i < particles; i++) {
                                                particleX[i] -= 5;
                                                particleY[i] += 18;
                                                if (particleX[i] >= 0 && particleY[i] <= 360) {
                                                    allOutside = false;
                                                } else if (!weatherStopping) {
                                                    // Respawn the particle above the screen
                                                    particleX[i] = 0 + randomRange(0, 1280);
                                                    particleY[i] = 0 + randomRange(0, 16) - 16;
                                                }
                                            }
                                            if (allOutside) {
                                                refreshLevel();
                                            }
                                        }
                                        updateMessageTimer();
                                        floating: {
                                            // Each of the ten floating texts counts down by
                                            // scaledDelta and is drawn at its world x minus the
                                            // rounded camera x. A slot empties when its time runs
                                            // out, and the arrays are dropped once all ten are
                                            // empty.
                                            if (floatingTexts != null) {
                                                for (int i = 0; i < 10; i++) {
                                                    if (floatingTexts[i] != null) {
                                                        applyScale(floatingTexts[i]);
                                                        floatingTimes[i] -= scaledDelta;
                                                        floatingTexts[i].x = floatingX[i] - roundFixed(cameraX);
                                                        floatingTexts[i].y = floatingTexts[i].y;
                                                        if (floatingTimes[i] <= 0) {
                                                            floatingTexts[i] = null;
                                                            floatingTimes[i] = 0;
                                                            floatingX[i] = -1;
                                                        }
                                                    }
                                                }
                                                for (int i = 0; i < 10; i++) {
                                                    if (floatingTexts[i] != null) {
                                                        break floating;
                                                    }
                                                }
                                                floatingTexts = null;
                                                floatingTimes = null;
                                                floatingX = null;
                                            }
                                        }
                                        // With no pending event, the event queue is processed.
                                        // With one, its animation advances and input goes either
                                        // to an open choice list or to dismissing the message.
                                        if (!hasPendingEvent()) {
                                            if (!isQueueEmpty()) {
                                                processQueue();
                                            }
                                        } else {
                                            eventAnimation.update(frameDelta);
                                            if (hasList()) {
                                                // List movement wraps both ways: with three options,
                                                // keys 8 or 1 move index 0 to (0 - 1 + 3) % 3 = 2,
                                                // and keys 14 or 2 move 2 back to 0. Only a released
                                                // tap on a zone from 100 upward commits, zone 100 +
                                                // n picking n.
                                                if (!isKeyPressed(8) && !isKeyPressed(1)) {
                                                    if (isKeyPressed(14) || isKeyPressed(2)) {
                                                        choiceIndex = (choiceIndex + 1) % choiceOptions.length;
                                                    }
                                                } else {
                                                    choiceIndex = (choiceIndex - 1 + choiceOptions.length) % choiceOptions.length;
                                                }
                                                if (pressedArea != null && pressedArea.id >= 100
                                                        && pressedArea.id <= 100 + choiceOptions.length && touchReleased) {
                                                    if (pressedArea != null) {
                                                        choiceIndex = pressedArea.id - 100;
                                                        pressedArea = null;
                                                        touchReleased = false;
                                                    }
                                                    clearKeyStates();
                                                    clearList();
                                                    int chosen = choiceIndex;
                                                    resetHotspots();
                                                    resetOverlays();
                                                    choiceOptions = null;
                                                    choiceIndex = -1;
                                                    // The chosen index is checked against choiceMatch: a
                                                    // match runs choiceEventYes, any other index runs
                                                    // choiceEventNo, each only when its id is positive
                                                    // and after a pending item is restarted. List state
                                                    // is cleared before either event runs.
                                                    if (chosen == choiceMatch) {
                                                        if (choiceEventYes > 0) {
                                                            if (hasCurrentItem()) {
                                                                restartLevel(itemSlot);
                                                            }
                                                            executeEvent(findEvent(choiceEventYes));
                                                        }
                                                    } else if (choiceEventNo > 0) {
                                                        if (hasCurrentItem()) {
                                                            restartLevel(itemSlot);
                                                        }
                                                        executeEvent(findEvent(choiceEventNo));
                                                    }
                                                }
                                            } else if (isKeyPressed(5) || isKeyPressed(11)
                                                    || pressedArea != null && pressedArea.id == 201 && touchReleased) {
                                                pressedArea = null;
                                                touchReleased = false;
                                                messageAnimation.update(scaledDelta);
                                                clearList();
                                                clearKeyStates();
                                            }
                                        }
                                        // Minigames run only while no event is pending.
                                        // minigameStep follows minigameNextStep each update; step
                                        // 1 is play, and after a step 2 update minigameActor is
                                        // set to null.
                                        if (isMinigameActive() && !hasPendingEvent()) {
                                            if (minigameStep != minigameNextStep) {
                                                minigameStep = minigameNextStep;
                                            }
                                            // Type 0 moves a cursor in a box centred on (320,
                                            // 220). Key 19 or soft key 1002 quits it; key 11, key
                                            // 5 or a released tap off the soft keys tests for a
                                            // hit.
                                            if (minigameType == 0) {
                                                if (minigameActor != null) {
                                                    if (!isKeyPressed(11) && !isKeyPressed(5)
                                                            && (pressedSoftKey != null || !touchReleased)) {
                                                        if (isKeyPressed(19)
                                                                || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased) {
                                                            pressedSoftKey = null;
                                                            touchReleased = false;
                                                            resetHotspots();
                                                            resetOverlays();
                                                            stopMinigame();
                                                        }
                                                    } else {
                                                        if (pressedSoftKey == null && touchReleased) {
                                                            // A tap inside the box, whose half size is
                                                            // cursorCenterX by cursorCenterY, moves the cursor
                                                            // there in box coordinates: with half width 100, a
                                                            // tap at x 250 gives cursorX 250 - 220 = 30.
                                                            if (touchX > 320 - cursorCenterX && touchY > 220 - cursorCenterY
                                                                    && touchX <= 320 + cursorCenterX
                                                                    && touchY <= 220 + cursorCenterY) {
                                                                cursorX = touchX - (320 - cursorCenterX);
                                                                cursorY = touchY - (220 - cursorCenterY);
                                                            }
                                                            cursorHit = isTouchHit();
                                                            touchReleased = false;
                                                        }
                                                        // On a hit, hitTarget.data[0] picks the result: 1
                                                        // advances the target, 2 adds item data[6] and plays
                                                        // sound 35. For any positive kind, the first type 16
                                                        // actor with id data[3] not yet marked is triggered
                                                        // and marked, event data[4] runs and a positive
                                                        // data[5] is kept for step 2. Kind 2 also ends the
                                                        // minigame.
                                                        if (cursorHit) {
                                                            if (hitTarget.data[0] == 1) {
                                                                hitTarget.data[1] = 0;
                                                                hitTarget.advance();
                                                            } else if (hitTarget.data[0] != 3 && hitTarget.data[0] == 2) {
                                                                int item = hitTarget.data[6];
                                                                player.addItem(item);
                                                                hitTarget.data[1] = 0;
                                                                stopSound(10);
                                                                playSound(1, 35, false);
                                                            }
                                                            if (hitTarget.data[0] > 0) {
                                                                int linkedId = hitTarget.data[3];
                                                                for (Actor actor = actorListHead; actor != null; actor = actor.nextSibling) {
                                                                    if (actor.type == 16 && actor.id == linkedId && actor.data[1] != 1) {
                                                                        actor.trigger();
                                                                        actor.data[1] = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                executeEvent(findEvent(hitTarget.data[4]));
                                                                if (hitTarget.data[5] > 0) {
                                                                    hitActionType = 2;
                                                                    hitActionValue = hitTarget.data[5];
                                                                }
                                                            }
                                                            if (hitTarget.data[0] == 2) {
                                                                stopMinigame();
                                                            }
                                                        }
                                                    }
                                                    actorsFrozen = false;
                                                    // Per axis, speed rises by 2 per update up to 6
                                                    // while a direction on that axis is held, and falls
                                                    // to 0 when no direction is held; masks 0x1010 and
                                                    // 0x404 pick the decreasing direction.
                                                    int keys = Entity.readDirectionKeys();
                                                    int bits = Entity.directionBits(keys);
                                                    int oldX = cursorX;
                                                    int oldY = cursorY;
                                                    if (bits == 0) {
                                                        cursorSpeedX = 0;
                                                        cursorSpeedY = 0;
                                                    }
                                                    int accelX;
                                                    if ((bits & 0x3050) != 0) {
                                                        accelX = 2;
                                                    } else {
                                                        accelX = -cursorSpeedX;
                                                    }
                                                    int accelY;
                                                    if ((bits & 0xd04) != 0) {
                                                        accelY = 2;
                                                    } else {
                                                        accelY = -cursorSpeedX;
                                                    }
                                                    if ((cursorSpeedX += accelX) < 0) {
                                                        cursorSpeedX = 0;
                                                    }
                                                    if (cursorSpeedX > 6) {
                                                        cursorSpeedX = 6;
                                                    }
                                                    if ((cursorSpeedY += accelY) < 0) {
                                                        cursorSpeedY = 0;
                                                    }
                                                    if (cursorSpeedY > 6) {
                                                        cursorSpeedY = 6;
                                                    }
                                                    int newX;
                                                    if ((bits & 0x1010) != 0) {
                                                        newX = oldX - cursorSpeedX;
                                                    } else {
                                                        newX = oldX + cursorSpeedX;
                                                    }
                                                    int newY;
                                                    if ((bits & 0x404) != 0) {
                                                        newY = oldY - cursorSpeedY;
                                                    } else {
                                                        newY = oldY + cursorSpeedY;
                                                    }
                                                    // Each axis is clamped to its centre plus or minus
                                                    // its range: with centre 100 and range 40, a move to
                                                    // 150 stops at 140 and one to 50 stops at 60.
                                                    cursorX = Math.abs(newX - cursorCenterX) <= cursorRangeX ? newX
                                                            : newX - cursorCenterX > 0 ? cursorCenterX + cursorRangeX
                                                                    : cursorCenterX - cursorRangeX;
                                                    cursorY = Math.abs(newY - cursorCenterY) <= cursorRangeY ? newY
                                                            : newY - cursorCenterY > 0 ? cursorCenterY + cursorRangeY
                                                                    : cursorCenterY - cursorRangeY;
                                                    cursorHit = isTouchHit();
                                                    // In step 2 the kept hit action runs: type 1 runs
                                                    // event hitActionValue, type 2 starts the scene of
                                                    // actor index hitActionValue.
                                                    if (2 == minigameStep) {
                                                        if (hitActionType == 1) {
                                                            executeEvent(findEvent(hitActionValue));
                                                        } else if (hitActionType == 2) {
                                                            startSceneAt(findActorIndex(hitActionValue), 0, false, false);
                                                        }
                                                    }
                                                }
                                            } else if (minigameType == 2) {
                                                // Type 2 is a timed strike: key 11, key 5 or a
                                                // released tap on zone 218 stops charging and starts
                                                // the strike animation (12 in form 1, else 98 plus
                                                // the direction index). Power of 90 or more makes it
                                                // a finishing strike; less plays the target's
                                                // reaction animation data[9].
                                                if (minigameActor != null) {
                                                    if (isKeyPressed(11) || isKeyPressed(5)
                                                            || pressedArea != null && pressedArea.id == 218 && touchReleased) {
                                                        pressedArea = null;
                                                        touchReleased = false;
                                                        minigameCharging = false;
                                                        strikeActive = true;
                                                        if (player.form == 1) {
                                                            player.animation.setAnimation(12, 1);
                                                        } else {
                                                            player.animation.setAnimation(98 + Entity.directionIndex(player.direction), 1);
                                                        }
                                                        if (minigamePower >= 90) {
                                                            strikeFinishing = true;
                                                            resetHotspots();
                                                            resetOverlays();
                                                        } else {
                                                            minigameActor.animation.setAnimation(minigameActor.data[9], 1);
                                                            strikeFinishing = false;
                                                        }
                                                    }
                                                    if (minigameStep == 1) {
                                                        if (targetShown) {
                                                            clearTarget();
                                                        }
                                                        actorsFrozen = true;
                                                        // While charging, power bounces between 0 and 100 in
                                                        // steps of 2, so one sweep up takes 50 updates; the
                                                        // cursor shows frame cursorFrame + 1 whenever power
                                                        // is 90 or more.
                                                        if (minigameCharging) {
                                                            if (minigamePower <= 0) {
                                                                powerRising = true;
                                                            } else if (minigamePower >= 100) {
                                                                powerRising = false;
                                                            }
                                                            if (powerRising) {
                                                                minigamePower += 2;
                                                            } else {
                                                                minigamePower -= 2;
                                                            }
                                                        }
                                                        if (minigamePower >= 90) {
                                                            minigameCursor.setAnimation(cursorFrame + 1, -1);
                                                        } else {
                                                            minigameCursor.setAnimation(cursorFrame, -1);
                                                        }
                                                        // The hit sound plays while the player is on its
                                                        // strike frame, 3 in form 1 and 4 otherwise, and
                                                        // only when the target uses sprite 31.
                                                        if (strikeActive) {
                                                            int strikeFrame;
                                                            if (player.form == 1) {
                                                                strikeFrame = 3;
                                                            } else {
                                                                strikeFrame = 4;
                                                            }
                                                            if (player.animation.frame == strikeFrame && strikeActive
                                                                    && minigameActor.animation.sprite == sprites[31]) {
                                                                playSound(1, 24, false);
                                                            }
                                                            // A finishing strike switches the target once to the
                                                            // opponent's data[10] animation, applies sprite
                                                            // flags from data[11], and ends the minigame when
                                                            // both animations finish. A weak strike returns to
                                                            // charging from 0 when the player's animation ends
                                                            // and sets both back to their rest animations.
                                                            if (strikeFinishing) {
                                                                if (player.animation.frame == strikeFrame
                                                                        && minigameActor.animation.current != player.opponent.data[10]) {
                                                                    minigameActor.animation.setAnimation(player.opponent.data[10], 1);
                                                                    applySpriteFlags(minigameActor, minigameActor.animation.sprite,
                                                                            minigameActor.data[11], minigameActor.getX(),
                                                                            minigameActor.getY(), false, 1);
                                                                }
                                                                if (player.animation.isFinished() && minigameActor.animation.isFinished()) {
                                                                    stopMinigame();
                                                                }
                                                            } else {
                                                                if (player.animation.isFinished() && strikeActive) {
                                                                    strikeActive = false;
                                                                    minigameCharging = true;
                                                                    minigamePower = 0;
                                                                }
                                                                if (player.animation.isFinished()) {
                                                                    minigameActor.animation.setAnimation(minigameActor.data[11], 1);
                                                                    if (player.form == 1) {
                                                                        player.animation.setAnimation(0, 1);
                                                                    } else {
                                                                        player.animation.setAnimation(
                                                                                96 + Entity.directionIndex(player.direction), 1);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (player != null) {
                                                            player.updateAnimation();
                                                        }
                                                        if (minigameActor != null) {
                                                            minigameActor.updateAnimation();
                                                        }
                                                        if (minigameCursor != null) {
                                                            minigameCursor.update(frameDelta);
                                                        }
                                                    }
                                                }
                                            } else if (minigameType == 1) {
                                                // Type 1 is a two-bar duel. The zone top is its
                                                // sprite offset plus 120 and its bottom adds the
                                                // frame height; a marker is inside when its y lies
                                                // between the top and the bottom minus the marker
                                                // height.
                                                if (minigameActor != null) {
                                                    short zoneTop = 0;
                                                    short zoneHeight = 0;
                                                    short zoneBottom = 0;
                                                    short markerHeight = 0;
                                                    if (targetZone != null && enemyMarker != null) {
                                                        zoneTop = (short) ((short) targetZone.sprite.getOffsetY(10, targetZone.frame) + 120);
                                                        zoneHeight = (short) targetZone.sprite.getFrameHeight(
                                                                targetZone.sprite.getFrameIndex(targetZone.current, 0));
                                                        zoneBottom = (short) (zoneTop + zoneHeight);
                                                        markerHeight = (short) enemyMarker.sprite.getFrameHeight(
                                                                enemyMarker.sprite.getFrameIndex(enemyMarker.current, 0));
                                                    }
                                                    // Key 11, key 5 or tap 218 charges; keys 10 or 3 or
                                                    // tap 212 lock the enemy marker; keys 12 or 4 or tap
                                                    // 213 lock the player marker. A lock counts only
                                                    // after charging ends and only while that marker is
                                                    // inside the zone.
                                                    if (!isKeyPressed(11) && !isKeyPressed(5)
                                                            && (pressedArea == null || pressedArea.id != 218 || !touchReleased)) {
                                                        if (!isKeyPressed(10) && !isKeyPressed(3)
                                                                && (pressedArea == null || pressedArea.id != 212 || !touchReleased)) {
                                                            if (isKeyPressed(12) || isKeyPressed(4)
                                                                    || pressedArea != null && pressedArea.id == 213 && touchReleased) {
                                                                pressedArea = null;
                                                                touchReleased = false;
                                                                if (!minigameCharging && playerMarkerY >= zoneTop
                                                                        && playerMarkerY <= zoneBottom - markerHeight) {
                                                                    playerBar.setAnimation(7, -1);
                                                                    resetHotspots();
                                                                    resetOverlays();
                                                                }
                                                            }
                                                        } else {
                                                            pressedArea = null;
                                                            touchReleased = false;
                                                            if (!minigameCharging && enemyMarkerY >= zoneTop
                                                                    && enemyMarkerY <= zoneBottom - markerHeight) {
                                                                // Locking the enemy marker shows bar animation 6,
                                                                // puts cursor frame 34 just right of x 396 at the
                                                                // zone's middle, and replaces the hotspots with one
                                                                // for zone 213 sized from sprite 15 frame 9.
                                                                enemyBar.setAnimation(6, -1);
                                                                cursorFrame = 34;
                                                                minigameCursor.setAnimation(cursorFrame, -1);
                                                                int cursorWidth = minigameCursor.sprite.getFrameWidth(
                                                                        minigameCursor.sprite.getFrameIndex(minigameCursor.current, 0));
                                                                minigameCursor.x = 396 + (cursorWidth >> 1);
                                                                minigameCursor.y = zoneTop + zoneHeight / 2;
                                                                resetHotspots();
                                                                resetOverlays();
                                                                buttonHeight = (short) sprites[15].getFrameHeight(sprites[15].getFrameIndex(9, 0));
                                                                buttonWidth = (short) sprites[15].getFrameWidth(sprites[15].getFrameIndex(9, 0));
                                                                addHotspot(396 - buttonWidth, 120 + buttonHeight / 2, buttonWidth << 1,
                                                                        buttonHeight, 213);
                                                                touchAreasSet = true;
                                                            }
                                                        }
                                                    } else {
                                                        pressedArea = null;
                                                        touchReleased = false;
                                                        // Each charge adds 20 power, while step 1 drains 1
                                                        // per update. The bars at 185 + power and 455 -
                                                        // power reach 244 and 396 at power 59, about three
                                                        // quick presses; then marker play starts with cursor
                                                        // frame 28 just left of x 244 and hotspot 212.
                                                        if (minigameCharging) {
                                                            minigamePower += 20;
                                                            if (185 + minigamePower >= 244 || 455 - minigamePower <= 396) {
                                                                enemyBar.setAnimation(1, -1);
                                                                playerBar.setAnimation(3, -1);
                                                                cursorFrame = 28;
                                                                minigameCursor.setAnimation(cursorFrame, -1);
                                                                int cursorWidth = minigameCursor.sprite.getFrameWidth(
                                                                        minigameCursor.sprite.getFrameIndex(minigameCursor.current, 0));
                                                                minigameCursor.x = 244 - (cursorWidth >> 1);
                                                                minigameCursor.y = zoneTop + zoneHeight / 2;
                                                                minigameCharging = false;
                                                                resetHotspots();
                                                                resetOverlays();
                                                                buttonHeight = (short) sprites[15].getFrameHeight(sprites[15].getFrameIndex(9, 0));
                                                                buttonWidth = (short) sprites[15].getFrameWidth(sprites[15].getFrameIndex(9, 0));
                                                                addHotspot(244 - buttonWidth, 120 + buttonHeight / 2, buttonWidth << 1,
                                                                        buttonHeight, 212);
                                                                touchAreasSet = true;
                                                            }
                                                        }
                                                    }
                                                    if (minigameStep == 1) {
                                                        clearTarget();
                                                        actorsFrozen = false;
                                                        int barWidth = enemyBar.sprite.getFrameWidth(
                                                                enemyBar.sprite.getFrameIndex(enemyBar.current, 0));
                                                        if (minigameCharging) {
                                                            minigamePower--;
                                                        }
                                                        // The minigame stops and the unit's round ends when
                                                        // 185 + power + bar width is 0 or less, or 455 -
                                                        // power - bar width is 640 or more.
                                                        if (185 + minigamePower + barWidth <= 0 || 455 - minigamePower - barWidth >= 640) {
                                                            stopMinigame();
                                                            ((CombatUnit) minigameActor).endRound();
                                                        }
                                                        // After charging, the enemy marker moves first,
                                                        // bouncing between y 120 and 120 plus its bar height
                                                        // at markerSpeed + 3 per update. Once locked
                                                        // (animation 6), the player marker does the same
                                                        // until it is locked (animation 7); the cursor
                                                        // highlights while the moving marker is inside the
                                                        // zone.
                                                        if (!minigameCharging) {
                                                            if (enemyBar.current != 6) {
                                                                if (enemyMarkerY <= 120) {
                                                                    enemyMarkerDown = true;
                                                                } else if (enemyMarkerY >= enemyBar.sprite.getFrameHeight(
                                                                        enemyBar.sprite.getFrameIndex(enemyBar.current, 0)) + 120) {
                                                                    enemyMarkerDown = false;
                                                                }
                                                                if (enemyMarkerDown) {
                                                                    enemyMarkerY += markerSpeed + 3;
                                                                } else {
                                                                    enemyMarkerY -= markerSpeed + 3;
                                                                }
                                                                if (enemyMarkerY >= zoneTop && enemyMarkerY <= zoneBottom - markerHeight) {
                                                                    minigameCursor.setAnimation(cursorFrame + 1, -1);
                                                                } else {
                                                                    minigameCursor.setAnimation(cursorFrame, -1);
                                                                }
                                                            } else if (playerBar.current != 7) {
                                                                if (playerMarkerY <= 120) {
                                                                    playerMarkerDown = true;
                                                                } else if (playerMarkerY >= playerBar.sprite.getFrameHeight(
                                                                        playerBar.sprite.getFrameIndex(playerBar.current, 0)) + 120) {
                                                                    playerMarkerDown = false;
                                                                }
                                                                if (playerMarkerDown) {
                                                                    playerMarkerY += markerSpeed + 3;
                                                                } else {
                                                                    playerMarkerY -= markerSpeed + 3;
                                                                }
                                                                if (playerMarkerY >= zoneTop && playerMarkerY <= zoneBottom - markerHeight) {
                                                                    minigameCursor.setAnimation(cursorFrame + 1, -1);
                                                                } else {
                                                                    minigameCursor.setAnimation(cursorFrame, -1);
                                                                }
                                                            }
                                                        }
                                                        // With both locked, both markers snap to the zone
                                                        // top and the countdown marker rises 3 pixels per
                                                        // update; on reaching the top the minigame stops and
                                                        // completeRound runs.
                                                        if (enemyBar.current == 6 && playerBar.current == 7) {
                                                            enemyMarkerY = zoneTop;
                                                            playerMarkerY = zoneTop;
                                                            if (countdownY > zoneTop) {
                                                                countdownY -= 3;
                                                            } else {
                                                                countdownY = zoneTop;
                                                                stopMinigame();
                                                                ((CombatUnit) minigameActor).completeRound();
                                                            }
                                                        }
                                                        countdownMarker.x = 320;
                                                        countdownMarker.y = countdownY;
                                                        // While charging, the bars close in from 185 and 455
                                                        // by the current power; afterwards they stay fixed
                                                        // at 244 and 396, both at y 120.
                                                        if (minigameCharging) {
                                                            enemyBar.x = 185 + minigamePower;
                                                            enemyBar.y = 120;
                                                            playerBar.x = 455 - minigamePower;
                                                            playerBar.y = 120;
                                                        } else {
                                                            enemyBar.x = 244;
                                                            enemyBar.y = 120;
                                                            playerBar.x = 396;
                                                            playerBar.y = 120;
                                                        }
                                                        enemyMarker.x = 246;
                                                        enemyMarker.y = enemyMarkerY;
                                                        playerMarker.x = 394;
                                                        playerMarker.y = playerMarkerY;
                                                        minigameCursor.update(frameDelta);
                                                        enemyBar.update(frameDelta);
                                                        playerBar.update(frameDelta);
                                                        enemyMarker.update(frameDelta);
                                                        playerMarker.update(frameDelta);
                                                        targetZone.update(frameDelta);
                                                        zoneFrame.update(frameDelta);
                                                        // The round timer runs only until both markers are
                                                        // locked; once it is negative the minigame stops and
                                                        // endRound runs.
                                                        if (enemyBar.current != 6 || playerBar.current != 7) {
                                                            if (roundTimeLeft >= 0L) {
                                                                roundTimeLeft -= (long) frameDelta;
                                                            } else {
                                                                stopMinigame();
                                                                ((CombatUnit) minigameActor).endRound();
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (minigameType != 3) {
                                                new StringBuffer().append("wrong mini game type in Minigames_Update(): ")
                                                        .append(minigameType);
                                            }
                                            if (2 == minigameStep) {
                                                minigameActor = null;
                                            }
                                        }
                                        // With no event and no minigame, the camera zone and
                                        // bucket order are updated, then a target is chosen by
                                        // priority: a visible interaction target, an open door
                                        // with positive data[0] in state 3, the opponent, the
                                        // follow target outside behaviours 10 and 11, and in
                                        // assist mode the companion or else the player.
                                        if (!hasPendingEvent() && !isMinigameActive()) {
                                            updateCameraZone();
                                            Actor.reorderBuckets();
                                            if (player == null) {
                                                clearTarget();
                                            } else {
                                                Actor target = null;
                                                if (player.interactTarget != null && player.interactTarget.animation != null
                                                        && !player.interactTarget.isHidden()) {
                                                    target = player.interactTarget;
                                                } else if (player.door != null) {
                                                    if (player.door.isOpen() && player.door.data[0] > 0 && player.door.state == 3) {
                                                        target = player.door;
                                                    }
                                                } else if (player.opponent != null) {
                                                    target = player.opponent;
                                                } else if (player.followTarget != null && player.behavior != 10 && player.behavior != 11) {
                                                    target = player.followTarget;
                                                } else if (assistMode) {
                                                    if (companion != null) {
                                                        target = companion;
                                                    } else {
                                                        target = player;
                                                    }
                                                }
                                                // A new or changed target gets marker 5 at offset
                                                // -75. In assist mode the marker follows the
                                                // player's action (67 charging, 69 casting, 70 at
                                                // offset 0 for behaviours 115 and 116, 68 for 114
                                                // and 117), later calls winning. An unchanged target
                                                // keeps its marker, updated the same way in assist
                                                // mode and scaled each update.
                                                if (target != null && (!targetShown || target != targetActor)) {
                                                    if (assistMode) {
                                                        if (player.charging) {
                                                            setTarget(target, -75, 67);
                                                        } else if (player.casting) {
                                                            setTarget(target, -75, 69);
                                                        }
                                                        if (player.behavior == 115 || player.behavior == 116) {
                                                            setTarget(target, 0, 70);
                                                        }
                                                        if (player.behavior == 114 || player.behavior == 117) {
                                                            setTarget(target, -75, 68);
                                                        }
                                                        if (target.alertLevel == 2) {}
                                                    } else {
                                                        setTarget(target, -75, 5);
                                                    }
                                                } else if (targetShown) {
                                                    if (target == null) {
                                                        clearTarget();
                                                    } else {
                                                        if (assistMode) {
                                                            if (player.charging) {
                                                                setTarget(target, -75, 67);
                                                            } else if (player.casting) {
                                                                setTarget(target, -75, 69);
                                                            }
                                                            if (player.behavior == 115 || player.behavior == 116) {
                                                                setTarget(target, 0, 70);
                                                            }
                                                            if (player.behavior == 114 || player.behavior == 117) {
                                                                setTarget(target, -75, 68);
                                                            }
                                                        }
                                                        applyScale(targetMarker);
                                                    }
                                                }
                                            }
                                            updateCamera();
                                        }
                                        // The level timer only runs during free play
                                        if (hasCredits() && (!isMinigameActive() && !hasPendingEvent())
                                                && (!hasCurrentItem() || itemActive) && (timeLimit -= scaledDelta) <= 0) {
                                            int sceneIndex;
                                            // When the limit reaches 0, the scene of actor
                                            // timeoutScene starts, or
                                            // enterState(Integer.MAX_VALUE, 2, 0) runs if no such
                                            // actor exists.
                                            if ((sceneIndex = findActorIndex(timeoutScene)) >= 0) {
                                                startSceneAt(sceneIndex, 0, false, false);
                                            } else {
                                                enterState(Integer.MAX_VALUE, 2, 0);
                                            }
                                        }
                                    }
                                    // Display and camera are refreshed and clamped once per
                                    // update, after all free-play logic.
                                    updateDisplay();
                                    refreshCamera();
                                    clampCameraToBlocks();
                                }
                            }
                        }
                        // Open the pause menu
                        int key = getHighestKeyBit();
                        // Key 18, a released tap on soft key 1001, or an interruption while not
                        // yet paused opens pause state 10, but only if this update left input
                        // unblocked. Play is saved and stopped first, and the remembered options
                        // row is cleared.
                        if (key == 18 || interrupted && !gamePaused
                                || pressedSoftKey != null && pressedSoftKey.id == 1001 && touchReleased) {
                            pressedSoftKey = null;
                            touchReleased = false;
                            if (!inputBlocked) {
                                gamePaused = true;
                                saveAndStop();
                                setPendingValue(10);
                                menuSelections[2] = -1;
                            }
                        }
                    }
                }
                if (event == 2) {
                    renderFrame();
                }
                return;
            case 15:
                if (event == 0) {
                    // The ending screen starts with text 145 at alpha 0 and an animation picked by
                    // stats[12] at (498, 259); endingLine -1 means no line shown yet.
                    endingText = getStringEntry(145);
                    endingAlpha = 0;
                    (endingAnimation = new Animation()).setSprite(sprites[3]);
                    endingAnimation.setAnimation(0 + stats[12], 1);
                    endingAnimation.x = 498;
                    endingAnimation.y = 259;
                    endingStep = 0;
                    endingLine = -1;
                    setKeys(-1, -1, false);
                    inputDelay = 1;
                    inputTime = 0L;
                }
                if (event == 3) {
                    endingText = null;
                    endingAnimation = null;
                    sprites[4] = null;
                }
                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        // Answer 1 to dialog 101 returns to main menu 5. Any other answered dialog
                        // of type 0 moves to state 16 with looping track 0 the first time only,
                        // setting and saving gameCompleted.
                        if (dialogId == 101) {
                            if (dialogAnswer == 1) {
                                setPendingValue(5);
                            }
                        } else if (dialogType == 0 && !gameCompleted) {
                            setPendingValue(16);
                            musicTrack = 0;
                            musicCounter = 12;
                            musicLoop = true;
                            gameCompleted = true;
                            saveGame2();
                        }
                    }
                    int key = getHighestKeyBit();
                    switch (endingStep) {
                        // The first text fades in by 20 per update but counts on to 350 before
                        // alpha is clamped to 255, so step 0 takes 18 updates. It then fades out,
                        // switches to text 49, fades back in, and reveals one line per update
                        // through endingLines.
                        case 0:
                            if ((endingAlpha += 20) >= 350) {
                                endingAlpha = 255;
                                endingStep = 1;
                            }
                            break;
                        case 1:
                            if ((endingAlpha -= 20) <= 0) {
                                endingAlpha = 0;
                                endingText = getStringEntry(49);
                                endingStep = 2;
                            }
                            break;
                        case 2:
                            if ((endingAlpha += 20) >= 255) {
                                endingAlpha = 255;
                                endingStep = 3;
                            }
                            break;
                        case 3:
                            if (++endingLine >= endingLines.length) {
                                endingLine = endingLines.length - 1;
                                endingStep = 4;
                            }
                            break;
                        // Step 4 sets the soft keys once: (8, 4) when a next level exists, (8, -1)
                        // once the game is complete, (-1, 4) otherwise.
                        case 4:
                            endingAnimation.update(frameDelta);
                            endingStep = 5;
                            if (nextLevelIndex(currentLevel) >= 0) {
                                setKeys(8, 4, false);
                                break;
                            }
                            if (gameCompleted) {
                                setKeys(8, -1, false);
                                break;
                            }
                            setKeys(-1, 4, false);
                            break;
                        case 5:
                            {
                                int next = nextLevelIndex(currentLevel);
                                // Key 19, when a next level exists or the game is complete, or any
                                // released soft key asks dialog 101. Keys 18, 5, 11 or a released
                                // tap load the next level through the loader (loadingMode 4,
                                // target 14); with none and the game not complete, text 268
                                // formatted with 4 is shown.
                                if (key == 19 && (next >= 0 || gameCompleted) || pressedSoftKey != null && touchReleased) {
                                    pressedSoftKey = null;
                                    touchReleased = false;
                                    openSubmenu(101, 0, true);
                                    dialogShown = true;
                                    break;
                                }
                                if (key != 18 && key != 5 && key != 11 && (pressedArea == null || !touchReleased)) {
                                    break;
                                }
                                pressedArea = null;
                                touchReleased = false;
                                if (next >= 0) {
                                    setCurrentLevel(next);
                                    loadingMode = 4;
                                    targetState = 14;
                                    setPendingValue(4);
                                    break;
                                }
                                if (!gameCompleted) {
                                    showText(formatTagged(getStringEntry(268), 4));
                                    dialogShown = true;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (event == 2) {
                    drawStatus();
                }
                return;
            case 16:
                handleInfoState(event);
                return;
            case 21:
                if (event == 0) {
                    // Help stops all sound on entry. On leave the four help sprites are released
                    // unless it was opened from pause state 10; page and helpRequested reset
                    // either way.
                    stopPrimary();
                    stopSecondary();
                    setKeys(2, -1, false);
                }
                if (event == 3) {
                    if (previousState != 10) {
                        sprites[27] = null;
                        sprites[34] = null;
                        sprites[30] = null;
                        sprites[11] = null;
                    }
                    helpPage = 0;
                    helpRequested = false;
                }
                if (event == 1) {
                    int key;
                    // Key 19 or any released soft key closes help: back to 10 if it came from
                    // there, else to main menu 5 with music 1. Keys 10 or 3 or tap 62 go back a
                    // page with (page + 7) % 8, so page 0 goes to 7; keys 12 or 4 or tap 63 go
                    // forward and wrap to 0.
                    if ((key = getHighestKeyBit()) != 19 && (pressedSoftKey == null || !touchReleased)) {
                        if (key != 10 && key != 3 && (pressedArea == null || pressedArea.id != 62 || !touchReleased)) {
                            if (key == 12 || key == 4 || pressedArea != null && pressedArea.id == 63 && touchReleased) {
                                pressedArea = null;
                                touchReleased = false;
                                helpPage = (helpPage + 1) % 8;
                            }
                        } else {
                            pressedArea = null;
                            touchReleased = false;
                            helpPage = (helpPage + 7) % 8;
                        }
                    } else {
                        pressedSoftKey = null;
                        touchReleased = false;
                        if (previousState == 10) {
                            setPendingValue(10);
                        } else {
                            setPendingValue(5);
                            startMusic(1, false);
                        }
                    }
                }
                if (event == 2) {
                    if (previousState == 10) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, 640, 360);
                    } else {
                        drawBackground();
                    }
                    // Page content is clipped to the band from y 37 to 323, between the title and
                    // the arrows. Text wraps at 580, 505, 555 or 535 pixels depending on the page
                    // layout.
                    setClip(0, 37, 640, 286);
                    switch (helpPage) {
                        case 0:
                            {
                                sprites[5].setFrame(1);
                                String text = sprites[5].wrapString(getStringEntry(246), 580);
                                sprites[5].drawMultilineText(graphics, text, 320, 157, 3);
                                // Animated frames use (tickCount >> 2) modulo the frame count, so
                                // each frame lasts four ticks and the animation loops.
                                sprites[27].drawAnimFrame(graphics, 65, (tickCount >> 2) % sprites[27].getFrameCount(65), 320, 225, 0, 0, 0);
                                break;
                            }
                        case 1:
                            {
                                sprites[5].setFrame(1);
                                String text = sprites[5].wrapString(getStringEntry(247), 580);
                                sprites[5].drawMultilineText(graphics, text, 320, 157, 3);
                                sprites[27].drawAnimFrame(graphics, 65, (tickCount >> 2) % sprites[27].getFrameCount(65), 320, 225, 0, 0, 0);
                                break;
                            }
                        case 2:
                            {
                                sprites[5].setFrame(1);
                                sprites[51].drawAnimFrame(graphics, 3, (tickCount >> 2) % sprites[51].getFrameCount(3), 320, 225, 0, 0, 0);
                                String text = sprites[5].wrapString(getStringEntry(248), 580);
                                sprites[5].drawMultilineText(graphics, text, 320, 157, 3);
                                sprites[27].drawAnimFrame(graphics, 65, (tickCount >> 2) % sprites[27].getFrameCount(65), 320, 225, 0, 0, 0);
                                sprites[51].drawAnimFrame(graphics, 4, (tickCount >> 2) % sprites[51].getFrameCount(4), 320, 352, 0, 0, 0);
                                sprites[5].setFrame(1);
                                String text2 = sprites[5].wrapString(getStringEntry(250), 580);
                                sprites[5].drawMultilineText(graphics, text2, 320, 277, 3);
                                break;
                            }
                        case 3:
                            {
                                sprites[51].drawFrame(graphics, 62, 60, 112, 0, 0, 0);
                                sprites[50].drawFrame(graphics, 21, 60, 112, 0, 0, 0);
                                sprites[5].setFrame(1);
                                String text = sprites[5].wrapString(getStringEntry(251), 505);
                                sprites[5].drawMultilineText(graphics, text, 112, 112, 6);
                                sprites[51].drawFrame(graphics, 66, 60, 180, 0, 0, 0);
                                sprites[50].drawFrame(graphics, 46, 60, 180, 0, 0, 0);
                                String text2 = sprites[5].wrapString(getStringEntry(252), 505);
                                sprites[5].drawMultilineText(graphics, text2, 112, 180, 6);
                                String text3 = sprites[5].wrapString(getStringEntry(253), 505);
                                sprites[5].drawMultilineText(graphics, text3, 112, 260, 6);
                                break;
                            }
                        case 4:
                            {
                                sprites[51].drawFrame(graphics, 54, 60, 72, 0, 0, 0);
                                sprites[5].setFrame(1);
                                String text = sprites[5].wrapString(getStringEntry(254), 505);
                                sprites[5].drawMultilineText(graphics, text, 112, 77, 6);
                                sprites[51].drawFrame(graphics, 55, 60, 170, 0, 0, 0);
                                String text2 = sprites[5].wrapString(getStringEntry(255), 505);
                                sprites[5].drawMultilineText(graphics, text2, 112, 170, 6);
                                sprites[51].drawFrame(graphics, 56, 60, 260, 0, 0, 0);
                                String text3 = sprites[5].wrapString(getStringEntry(256), 505);
                                sprites[5].drawMultilineText(graphics, text3, 112, 260, 6);
                                break;
                            }
                        case 5:
                            {
                                sprites[5].setFrame(1);
                                String text = sprites[5].wrapString(getStringEntry(261), 555);
                                sprites[5].drawMultilineText(graphics, text, 62, 182, 6);
                                sprites[51].drawFrame(graphics, 26, 320, 80, 0, 0, 0);
                                String text2 = sprites[5].wrapString(getStringEntry(262), 555);
                                sprites[5].drawMultilineText(graphics, text2, 62, 240, 6);
                                break;
                            }
                        case 6:
                            {
                                sprites[5].setFrame(1);
                                sprites[34].drawAnimFrame(graphics, 0, (tickCount >> 2) % sprites[34].getFrameCount(0), 45, 120, 0, 0, 0);
                                String text = sprites[5].wrapString(getStringEntry(257), 535);
                                sprites[5].drawMultilineText(graphics, text, 90, 102, 6);
                                sprites[34].drawAnimFrame(graphics, 1, (tickCount >> 2) % sprites[34].getFrameCount(1), 45, 180, 0, 0, 0);
                                String text2 = sprites[5].wrapString(getStringEntry(258), 535);
                                sprites[5].drawMultilineText(graphics, text2, 90, 165, 6);
                                sprites[34].drawAnimFrame(graphics, 2, (tickCount >> 2) % sprites[34].getFrameCount(2), 45, 232, 0, 0, 0);
                                String text3 = sprites[5].wrapString(getStringEntry(259), 535);
                                sprites[5].drawMultilineText(graphics, text3, 90, 225, 6);
                                String text4 = sprites[5].wrapString(getStringEntry(267), 535);
                                sprites[5].drawMultilineText(graphics, text4, 320, 270, 3);
                                break;
                            }
                        case 7:
                            {
                                sprites[5].setFrame(1);
                                sprites[34].drawAnimFrame(graphics, 8, (tickCount >> 2) % sprites[34].getFrameCount(8), 45, 112, 0, 0, 0);
                                String text = sprites[5].wrapString(getStringEntry(260), 535);
                                sprites[5].drawMultilineText(graphics, text, 90, 97, 6);
                                sprites[27].drawAnimFrame(graphics, 13, (tickCount >> 2) % sprites[27].getFrameCount(13), 45, 180, 0, 0, 0);
                                String text2 = sprites[5].wrapString(getStringEntry(263), 535);
                                sprites[5].drawMultilineText(graphics, text2, 90, 180, 6);
                                sprites[30].drawAnimFrame(graphics, 0, (tickCount >> 2) % sprites[30].getFrameCount(0), 45, 255, 0, 0, 0);
                                String text3 = sprites[5].wrapString(getStringEntry(264), 535);
                                sprites[5].drawMultilineText(graphics, text3, 90, 255, 6);
                                break;
                            }
                        default:
                            break;
                    }
                    setClip(0, 0, 640, 360);
                    sprites[6].setFrame(0);
                    // The page counter shows the page numbered from 1, such as "3 / 8" on page 2.
                    sprites[6].drawText(graphics, new StringBuffer().append(helpPage + 1).append(" / ").append(8).toString(),
                            320, 323, 3, true);
                    // Each arrow shows its pressed frame, 2 or 3, while its zone is pressed, else
                    // 52 or 53. The 60 x 60 hotspots at (215, 293) and (365, 293) are centred on
                    // the arrows at (245, 323) and (395, 323), and are added again on every paint.
                    sprites[50].drawFrame(graphics, pressedArea != null && pressedArea.id == 62 ? 2 : 52, 245, 323, 0, 0, 0);
                    addHotspot(215, 293, 60, 60, 62);
                    sprites[50].drawFrame(graphics, pressedArea != null && pressedArea.id == 63 ? 3 : 53, 395, 323, 0, 0, 0);
                    addHotspot(365, 293, 60, 60, 63);
                    touchAreasSet = true;
                    sprites[6].setFrame(1);
                    sprites[6].drawText(graphics, getStringEntry(81), 320, 30, 3, true);
                }
                return;
            default:
                new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                return;
        }
    }
}
