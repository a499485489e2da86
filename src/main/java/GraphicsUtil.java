/*
 * Holds the shared state of a Canvas-based MIDP program almost entirely in static fields, so every
 * part of the program that uses this class reads and writes one single copy, however many
 * instances exist. The fields cover screen size and timing, pointer and key input, text and
 * language tables, record-store saving, sprites, actors, audio and fixed lookup tables. Most start
 * at zero, null, false or -1 until something assigns them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.media.Manager;
import java.io.IOException;
/**
 * Extending Canvas lets an instance be shown through a Display and receive key and pointer
 * callbacks. Implementing Runnable lets an instance be handed to a Thread. frameCount and
 * lastFrameTime are the only per-instance fields; every other field is static.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable
{
    /**
     * Read by help state 21: when it was opened from state 10, help goes back there, paints a
     * black background and keeps its sprites when it leaves.
     */
    /**
     * Receives the old currentState when paint applies a pending state change.
     */
	private static int previousState;
	/**
	 * requestState never writes currentState, so it keeps its old value even while a request is
	 * pending.
	 */
    /**
     * Picks the switch branch in onStateEvent; a value with no case reaches the default branch,
     * which returns without acting.
     */
	// Current game state identifier
	/**
	 * Compared against 5 and 14 in checkCheatCodes to gate which key sequences are live.
	 */
    /**
     * State id; 14 and 16 get extra handling in updateState, and states 10 to 13 suppress the
     * delayed sound in paint.
     */
	static int currentState;
	/**
	 * Holds only the most recent request: a second call to requestState before the first is taken
	 * up overwrites it, so only the last one survives.
	 */
    /**
     * Next state id; paint moves it into currentState when stateChangePending is set and then resets it to -1.
     */
	private static int pendingState;
	/**
	 * Marks pendingState as meaningful. Without it, a request for state 0 could not be told apart
	 * from the default 0 that pendingState holds before any request.
	 */
    /**
     * Requests a state change on the next paint, which first sends event 3 to the state being
     * left.
     */
	private static boolean stateChangePending;
    /**
     * When set, the next paint resets blinkTick and stateTimeMs and sends event 0 to the current
     * state.
     */
	private static boolean stateEntered;
    /**
     * Frame counter read modulo 15 to pulse the target brackets in the actor-chain mini-game.
     */
    /**
     * Frames painted since the current state was entered.
     */
	public static int blinkTick;
    /**
     * Milliseconds accumulated since the current state was entered.
     */
	private static int stateTimeMs;
    /**
     * Set together with a request for state 4, or just before one. Values 0, 1, 4, 5 and 6 appear,
     * and leaving state 4 or entering state 14 sets it to 7.
     */
    /**
     * Chooses which step table resetStep and runStep use. Only states 0 to 6 have steps; any other
     * value makes runStep do no work but still count.
     */
	private static int loadingMode;
    /**
     * State that loading state 4 hands over to once transitionReady and loadingFinished both hold;
     * -1 means none. Menus also set it together with menuAction 4.
     */
	private static int targetState;
    /**
     * Numerator of the loading bar in state 4; progressMax is its denominator and must be nonzero
     * whenever that state paints.
     */
    /**
     * Index of the step runStep runs next. It counts up from 0 and stops moving once loadingFinished is
     * set.
     */
	private static int progressValue;
	private static int progressMax;
    /**
     * Cleared by states 2 and 4 after use; state 4 moves on only when this and loadingFinished are
     * both true.
     */
	private static boolean transitionReady;
    /**
     * State 2 keeps calling runStep once per update until this becomes true.
     */
    /**
     * Set by runStep after the last step for the state has run, and cleared by resetStep.
     */
	private static boolean loadingFinished;
	/**
	 * A jagged table of ten rows with lengths 23, 15, 18, 19, 18, 21, 15, 24, 21 and 22, so any
	 * loop over a row must use that row's own length. The rows are not all ascending (the second
	 * row has 34 followed by 23), so a search cannot rely on sorted order.
	 */
    /**
     * Rows of ids. isInLevel scans only the row chosen by levelKinds[levelIndex].
     */
	private static int[][] levelGrid = new int[][]
			{
					{ 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 34, 37, 41, 47 },
					{ 11, 12, 13, 16, 19, 26, 27, 28, 30, 34, 23, 36, 37, 40, 41 },
					{ 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23, 26, 27, 29, 30, 31, 34, 47 },
					{ 11, 12, 13, 14, 16, 17, 19, 20, 24, 26, 27, 23, 31, 34, 44, 48, 30, 42, 43 },
					{ 11, 12, 13, 14, 16, 17, 18, 19, 26, 27, 30, 31, 32, 34, 23, 29, 37, 47 },
					{ 11, 12, 13, 14, 16, 17, 18, 19, 20, 23, 24, 26, 27, 28, 29, 30, 31, 34, 36, 38, 47 },
					{ 11, 12, 13, 16, 19, 23, 26, 27, 28, 29, 34, 30, 36, 40, 41 },
					{ 11, 12, 13, 14, 16, 17, 18, 19, 20, 23, 24, 26, 27, 29, 30, 32, 34, 36, 41, 44, 45, 42, 43, 47 },
					{ 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 24, 26, 27, 30, 31, 34, 35, 37, 38, 39, 47 },
					{ 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 23, 24, 26, 27, 28, 29, 30, 31, 34, 36, 41, 46 }
			};
	/**
	 * dataBuffer and savedDataBuffer are null until assigned, so any read through them needs an
	 * earlier allocation; dataPos starts at index 0.
	 */
    /**
     * dataBuffer and dataPos make up the single cursor that every read and write helper advances.
     */
  /**
   * Script bytes being parsed; the main loop runs while dataPos is below this array's length.
   */
	private static byte[] dataBuffer = null;
    /**
     * During a restore it is compared with the record's end offset to know when the actor records
     * are used up.
     */
  /**
   * Read offset into dataBuffer; each record's reads must consume exactly its own fields, or the
   * next type byte is taken from the wrong offset and every later record is misread.
   */
	/**
	 * Read cursor into the current data; runScript compares it with codeOffsets plus entryLength
	 * to tell when an entry's bytes are used up.
	 */
	/**
	 * Write cursor of the save stream; writeSaveData reads it after the payload to build the
	 * header.
	 */
	private static int dataPos = 0;
    /**
     * One saved buffer and position, pushed by setData and popped by restoreData. It holds a
     * single level only.
     */
	private static byte[] savedDataBuffer = null;
	private static int savedDataOffset = 0;
	/**
	 * primarySoftKey and secondarySoftKey start at -1 rather than their default 0, which is also outside
	 * any array index range, while blinkTick starts at 0.
	 */
	private static int primarySoftKey = -1;
	private static int secondarySoftKey = -1;
	private static boolean softKeysPressable = false;
    /**
     * Each gameplay layer sets it during an update, and the pause check at the end of that update
     * reads it; while it is true the pause menu cannot open.
     */
	private static boolean inputBlocked = false;
    /**
     * Remembered menu rows: slot 0 for the main menu, slot 1 for states 7 and 12, and slot 2 is
     * set to -1 whenever play pauses. Each slot matches the first argument a state gives
     * buildMenu.
     */
	private static int[] savedMenuChoices = new int[5];
	private static int[] menuSourceItems;
	/**
	 * Room for at most 20 ids; writing index 20 or more throws ArrayIndexOutOfBoundsException.
	 */
    /**
     * Item codes may carry flag bits in the top four bits, so every test masks them with 0xfffffff
     * before comparing.
     */
	private static int[] menuItems = new int[20];
    /**
     * A tap on touch zone 50 + n sets this to n, so rows and zones stay aligned only while zones
     * are numbered from 50 in row order.
     */
	private static int menuIndex;
	private static int menuScroll;
	private static int menuItemCount;
	private static int menuVisibleRows;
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
	private static boolean helpFromPause = false;
    /**
     * Item lists handed to buildMenu: main menu (state 5), options list (states 7 and 12), pause
     * menu (state 10) and sound (states 9 and 13).
     */
	private static int[] menuTextIds = new int[] { 97, 74, 80, 81, 83, 85 };
	/**
	 * Ten entries, the same count as the rows of levelGrid, so one index in 0 to 9 is in range for
	 * both.
	 */
	private static int[] levelMenuItems = new int[] { 171, 172, 173, 174, 175, 176, 177, 178, 179, 180 };
	private static int[] inGameMenuItems = new int[] { 32, 81, 100, 85 };
	private static int[] soundMenuItems = new int[] { 37, 38 };
	private static int[] pairIds = new int[] { 6, 7 };
	private static int[] optionsMenuItems = new int[] { 32, 88 };
	private static int[] defaultLanguage = new int[] { 8 };
    /**
     * While true, menu states skip drawing their items and state 3 hides its blinking prompt and
     * does not add its hotspot.
     */
    /**
     * While true, paint routes input and drawing through the modal overlay instead of the plain
     * update and draw path.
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
    /**
     * Overlay layout: 0 draws one centred message, 1 draws the message above two selectable
     * choices.
     */
	private static int dialogLayout;
    /**
     * Identifies the dialog that was answered; every branch acts only on answer 1 for the ids it
     * opened itself (31, 42, 45, 91, 101).
     */
	private static int dialogId;
	private static String dialogText;
    /**
     * Selected overlay choice, 0 or 1; 2 means neither choice is highlighted.
     */
	private static int dialogAnswer;
	private static boolean dialogCancelable;
    /**
     * Used as the text height in the overlay's layout arithmetic.
     */
	private static int dialogTextHeight;
	private static int[] directionVector = new int[2];
    /**
     * Size of frame 9 of sprite 15, read just before the duel minigame adds its 212 and 213
     * hotspots.
     */
    /**
     * Hotspot size in pixels, measured from sprite frames while a mini-game is painted and reused
     * when sizing the goal hotspot.
     */
	private static int itemWidth;
	private static int itemHeight;
	private static int offsetB = 0;
    /**
     * Guards one-time hotspot setup in state 3 and records that help and duel hotspots were added.
     */
    /**
     * Set true once a mini-game paint has registered its hotspot; the launch hotspot of type 1 is
     * measured and added only while this is false.
     */
	private static boolean drawn = false;
	private static boolean overlaysLocked = false;
	/**
	 * Only moves forward when more than 100 ms of accumulatedMs have passed since the last
	 * recorded press.
	 */
	private static int lastPressTime = 0;
    /**
     * Reset to 0 whenever a menu acts on a confirmed choice.
     */
    /**
     * Counts frames after a choice is confirmed; on its tenth frame the overlay closes, and during
     * frames 1 to 4 the selection is drawn with frame 36 instead of 37.
     */
	private static int blinkCounter = 0;
    /**
     * Menus only act in an update where this is true, and they clear it together with
     * menuConfirmPending before acting.
     */
    /**
     * Set by the drawing pass when blinkCounter reaches 10; the next paint's input pass closes the
     * overlay.
     */
	private static boolean menuConfirmed = false;
	private static boolean menuConfirmPending = false;
	/**
	 * The 10 and the 2 are only initial capacities. A Vector grows when more elements are added,
	 * unlike the fixed-size arrays around it.
	 */
	// Touch regions: hotspots are tested first, overlays last
	private static Vector hotspots = new Vector(10);
	/**
	 * Overlay regions. They are searched after hotspots, and the hit is stored in pressedSoftKey
	 * independently of pressedArea.
	 */
	private static Vector overlayRegions = new Vector(2);
	/**
	 * Package-visible so other classes in the package can read or replace them; both start null.
	 */
    /**
     * Touch zone last pressed. Every consumer also needs touchReleased and clears both after
     * acting, so one tap is handled once. Zone 50 + n picks menu row n, 10 + n picks two-way
     * choice n, and 100 + n picks list option n.
     */
	/**
	 * Hotspot hit by the most recent pointer event, or null when none matched.
	 */
   /**
    * Region last matched by input; its regionId is tested against hotspot ids to pick a pressed
    * frame, for example region 10 draws button frame 43 instead of 42.
    */
    /**
     * Region under the current press; its regionId is compared with option+100 to choose which
     * dialog option is drawn highlighted.
     */
    /**
     * Hotspot currently held; paintMiniGame compares its id with 218 to pick the goal animation.
     */
    /**
     * While set, its index overrides the keyboard selection on every overlay frame.
     */
	static ClickRegion pressedArea = null;
    /**
     * Soft key last pressed; ids 1001, 1002 and 200 are tested here, always together with
     * touchReleased.
     */
   /**
    * Compared against id 1002 to choose frame 26 rather than 25 for the select button.
    */
	static ClickRegion pressedSoftKey = null;
    /**
     * Tap position read by minigame type 0 to place its cursor.
     */
	private static int touchX;
	private static int touchY;
	private static boolean selectPressed;
	private static boolean confirmPressed = false;
	/**
	 * Key code currently held down by touch input, or -1 when no synthesized key is held.
	 */
	private static int activeKey = -1;
    /**
     * Marks that the current press ended. Handlers clear it with the pressed zone so a tap is not
     * handled again in the next state.
     */
	static boolean touchReleased;
	/**
	 * A 64x64 pixel buffer filled with a single colour; it backs solidTileImage.
	 */
	private static int[] solidTilePixels;
	private static Image solidTileImage = null;
	// Cached sprite frames: pixels and {w, h, xOffset, yOffset, frame} per slot
	private static int[][] cachedFramePixels;
	private static int[][] cachedFrameInfo;
	/**
	 * Sprite that owns each of the five cache slots; a null entry marks the slot as free.
	 */
	private static Sprite[] cachedFrameSprites;
	private static boolean flagSoundOn;
    /**
     * Zero or less hides item code 97 in the main menu and code 88 in the options list; starting a
     * new game sets it to 1 and saves.
     */
	private static int unlockedLevels;
	private static int totalScore;
	/**
	 * Six counters, all zero at start.
	 */
	private static int[] supplyCounts = new int[6];
	/**
	 * Thirty-nine entries: sixteen 200s, then mostly 100s broken by 98, 50 and 99, and ending with
	 * 200 and 150. An index of 39 or more is out of range.
	 */
	private static int[] soundPriorities = new int[]
			{
					200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200,
					100, 100, 100, 100, 100, 100, 100, 100, 100, 98, 100, 100, 50, 100, 100, 99,
					100, 100, 100, 100, 100, 200, 150
			};
    /**
     * Changed only through menus, dialog 31 and saveSettings paths; every change made in a menu is
     * saved at once.
     */
	private static boolean soundEnabled;
	private static boolean flagH;
	private static boolean backPressed;
	/**
	 * Set once when the class is initialized, not when an instance is created, so any time
	 * measured from it includes everything that ran before the canvas was constructed.
	 */
	private static long startTime = System.currentTimeMillis();
    /**
     * The only player for both channels, so a channel id means a sound is playing only while this
     * is non-null and started.
     */
	private static javax.microedition.media.Player musicPlayer;
	// MIME type and data per sound slot
	private static String[] soundMimeTypes;
	private static ByteArrayInputStream[] soundStreams;
	/**
	 * Thirty-seven slots, all zero until written.
	 */
	/**
	 * Per sound slot: 0 when the block's trailing byte (lastByte) was 0, otherwise 1.
	 */
	private static int[] channelTypes = new int[37];
	/**
	 * primarySound, secondarySound and musicTrack start at -1, which is not a valid array index, so
	 * indexing with them before assignment throws.
	 */
	private static int primarySound = -1;
	private static int secondarySound = -1;
    /**
     * Music queued to play after musicCounter frames, with musicLoop. Quitting to the main
     * menu uses track -1 with counter 0.
     */
	private static int musicTrack = -1;
	private static boolean musicLoop;
	private static int musicCounter;
    /**
     * Set true in the strike step of minigame type 2 and false by the cursor and duel minigames.
     */
	private static boolean sceneUnderMinigame = true;
    /**
     * True when no item is pending or the item is active, and no level phase runs (levelPhase -1
     * or -2); recomputed each gameplay update.
     */
	static boolean freePlayActive = false;
    /**
     * Marker shown over targetActor while targetShown is true; it is scaled every update while the
     * same target stays chosen.
     */
	private static Animation targetMarker = null;
	private static int cursorTargetX;
	private static int cursorTargetY;
	private static boolean targetShown = false;
	static Actor targetActor = null;
    /**
     * Length in milliseconds of each level phase, indexed by levelPhase.
     */
   /**
    * Per-state thresholds: when levelPhaseTime reaches phaseDurations[levelPhase] the state counts as
    * ended and its text style is not applied.
    */
	private static int[] phaseDurations = new int[]{ 1000, 1000, 1000, 2000, 2000 };
	private static int levelPhaseTime;
    /**
     * Current level phase 0 to 4; -1 and -2 both mean no phase runs, and free play continues.
     */
	private static int levelPhase;
	private static int[] phaseTextIds = new int[]{ 229, 229, 230, 231, 232 };
	private static String phaseText;
    /**
     * Title position during level phase 0: x stays 320 and y slides down over the phase.
     */
	private static int dialogX;
	private static int dialogY;
   /**
    * Cleared on every scene-path frame and set again only while the control pad is on screen.
    */
	private static boolean padShown = false;
    /**
     * Makes state 10 skip its menu: with resumeFromPanel play resumes, otherwise the inventory
     * state 11 opens.
     */
	private static boolean skipOptionsMenu = false;
	private static boolean resumeFromPanel = false;
   /**
    * True when the active entity holds a slot of kind 1, 2 or 3 and sheet 34 reports a point for
    * it; left unchanged in frames where that check is skipped.
    */
	static boolean hasTarget = false;
	private static boolean fireHeld = true;
    /**
     * Per-tile flag bytes, row by column; a restore clears bits 0x8c on every tile.
     */
    /**
     * Rebuilt in level step 22, with its size taken from Animation.layerInfo[0].
     */
    /**
     * Collision flags indexed [column][row] by tile, as hasTileFlag reads them; each byte is a set
     * of bits ORed and cleared independently.
     */
	private static byte[][] collisionMap;
	private static int eventCount = 0;
    /**
     * Raw event records: byte 0 is the type, bytes 1-2 the short id that findEvent matches, and
     * arguments start at byte 3; at most 200 are stored.
     */
	private static byte[][] eventRecords = null;
	private static int levelStartEvent = -1;
    /**
     * Handed to enterState when level phase 3 ends on a level of type 3.
     */
	private static int pendingEndHelp;
    /**
     * Ring-buffer slot markers: -1 means empty, otherwise the queued type plus 272, so any
     * accepted type of 0 or more stays non-negative.
     */
	private static int[] queueTextIds = null;
	private static int[] queueEventIds = null;
	private static int[] queueHints = null;
	private static int[] queueSpeakerIds = null;
    /**
     * queueHead is the ring buffer's head (next slot to dequeue) and queueTail its tail (next slot to
     * fill), both taken modulo 15.
     */
	private static int queueHead = 0;
	private static int queueTail = 0;
	private static Animation messageBoxIcon = null;
	private static Animation cancelCursor;
    /**
     * Options of an open choice list; choiceMatch is the index that runs choiceEventYes, any other
     * runs choiceEventNo, and choiceIndex is -1 when no list is open.
     */
	private static int[] choiceTextIds;
	private static int choiceMatch = -1;
	private static int choiceEventYes = -1;
	private static int choiceEventNo = -1;
    /**
     * The option list is drawn only while this equals queueHead; see hasList.
     */
	private static int listOwner = -1;
	private static int choiceIndex = 0;
	private static String messageText = null;
   /**
    * Remaining display time, reduced by frameDelta each update; clearMessageState leaves it at -1
    * and clearMessage at 0.
    */
	private static int messageTimer = 0;
	private static Animation messageIcon = null;
    /**
     * Ten slots of floating texts with their remaining times and world x; all three arrays are set
     * to null once every slot is empty.
     */
    /**
     * floatingSprites, floatingTimes, floatingWorldX and floatingAtTop are parallel 10-slot arrays
     * that addSprite allocates together and clearSprites drops together.
     */
	private static Animation[] floatingSprites;
	private static int[] floatingTimes;
	private static int[] floatingWorldX;
	private static boolean[] floatingAtTop;
	private static String promptText;
    /**
     * Prompt state: type 1 waits for one confirmation, type 2 is a two-way choice; promptStep runs
     * from 1 to 3, and promptValue is the item used on choice 0.
     */
	private static int promptType;
	private static int promptStep;
	private static int promptValue;
	private static Actor promptActor;
	private static int promptChoice;
	/**
	 * Bytecode for all script entries, indexed through codeOffsets and entryLength; read with
	 * setData followed by the read helpers.
	 */
	private static byte[] codeBytes;
	private static int scriptCount = 0;
	/**
	 * Scene ids in scene-index order; findSceneIndex searches this array linearly.
	 */
	private static short[] scriptIds;
	/**
	 * Entry count of each scene, one byte per scene; scriptOffset sums the counts before a scene
	 * to find its first entry.
	 */
	private static byte[] sceneEntryCounts;
	private static int sceneSheetCount = 0;
	/**
	 * A fixed 49 slots, with sceneSheetCount starting at 0 as the number in use.
	 */
	private static Sprite[] sceneSheets = new Sprite[49];
	private static int actorCount = 0;
	/**
	 * A fixed capacity of 600, with actorCount starting at 0. A 601st actor has no slot, since the
	 * array never grows.
	 */
    /**
     * Filled by addWidget only up to its own length; further actors are dropped without notice.
     */
	private static Actor[] actors = new Actor[600];
	private static int entryCount = 0;
	/**
	 * Start of each entry in codeBytes; the first keyframe begins 4 bytes past it, since
	 * startSceneInternal skips 2 bytes plus 2 more after the kind-specific header.
	 */
	private static short[] codeOffsets;
	private static boolean[] entryActive;
	private static short[] entryLength;
	/**
	 * Elapsed time of each entry, in the same units as keyframe times (stored shorts times 100).
	 */
	private static int[] entryTimes;
	/**
	 * Kind of each entry: 1 moves the camera, 2 drives an existing actor, 3 drives an actor
	 * created for the scene, and other values only run commands.
	 */
	private static byte[] entryKinds;
	/**
	 * Bit flags per entry: bit 1 enables interpolation between keyframes, bit 2 is set by command
	 * 56 or when a scene starts with keepCamera.
	 */
	private static int[] entryFlags;
	/**
	 * Slot in actors that each entry drives, filled when the scene starts.
	 */
	private static int[] actorIndexes;
	/**
	 * Position in codeBytes of each entry's next keyframe, or -1 once the entry has run to its
	 * end; runScript does nothing for negative values.
	 */
	private static int[] entryKeyframePos;
	/**
	 * Per-time-unit X step toward the next move target, in 8-bit fixed point; entryStepY is the
	 * matching Y step.
	 */
	private static int[] entryStepX;
	private static int[] entryStepY;
    /**
     * Handed to finishScene whenever a choice, save prompt or event runs while an item is
     * pending.
     */
   /**
    * A value of -1 means no current item; loadScript resets it to that.
    */
	private static int currentScene = -1;
	static boolean sceneScrollMode = false;
	private static boolean sceneKeepCamera = false;
	private static boolean sceneSkippable = false;
    /**
     * Skip mode of a scene made skippable by op 66 (sceneSkippable): true skips through setMode,
     * false stops the sound and starts a queued scene.
     */
	private static boolean skipToCutscene = true;
	private static Actor awaitedActor = null;
	/**
	 * Set while startSceneInternal fast-forwards a scene; runScript then skips dialogs, sounds,
	 * effects and queued events, and scene starts are deferred.
	 */
	private static boolean fastForwarding = false;
	/**
	 * Ten slots at most for bullets.
	 */
  /**
   * Filled with ten actors by record 18 when that record's first param is 4, so the array needs at
   * least ten slots before a script with such a record is loaded.
   */
	private static Actor[] bullets = new Actor[10];
    /**
     * Modes 0 and 2 only move the camera during gameplay; every other mode runs the full world
     * update.
     */
    /**
     * Scene phase: -1 no scene, 0 initial delay, 1 running actions, 2 short settling delay before
     * finishing.
     */
	static int scenePhase = -1;
	private static int scenePhaseTimer = 0;
	private static int[] qtePrompts;
   /**
    * Together with qteTimeLimit this gives ring progress; qteTimeLimit must be non-zero whenever
    * qteState is 1 or 2, or the division fails.
    */
	private static int qteElapsed = 0;
	private static int qteTimeLimit;
	private static int qteSuccessId = -1;
	private static int qteFailId = -1;
	/**
	 * Compared with 3 and 4 by command 73 to pick one of two follow-up scenes; qteResolved keeps
	 * that branch from firing more than once.
	 */
    /**
     * Quick-time phase: 0 idle, 1 just started, 2 waiting for input, 3 succeeded, 4 failed.
     */
	private static int qteState = 0;
   /**
    * Up to three slot animations; null entries take up no horizontal space.
    */
	private static Animation[] qteSprites = null;
	private static int qteSlot = -1;
	private static int qtePromptIndex;
	private static int qteMode = -1;
	private static boolean qteResolved = false;
    /**
     * Weather particle positions; with weatherType 2 the arrays need at least 200 entries,
     * otherwise 50.
     */
   /**
    * particleX and particleY must hold at least 200 entries when weatherType is 2, and at least 50 for
    * any other non-zero value.
    */
	private static int[] particleX;
	private static int[] particleY;
	private static int weatherType = 0;
    /**
     * While true, particles that leave the screen are not respawned, so the weather runs out.
     */
	private static boolean particlesStopping = false;
    /**
     * 0 means panning toward cameraTarget over panDuration; 1 means following the target directly.
     */
	private static int cameraMode = 0;
    /**
     * Camera position, passed through roundFixed wherever a pixel value is needed.
     */
   /**
    * Fixed-point camera offset, converted to pixels with roundFixed before it is subtracted from
    * the cursor target.
    */
	/**
	 * Camera position in the same 8-bit fixed point as actor positions; roundFixed converts it
	 * back to plain coordinates.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
    /**
     * Fixed-point offset subtracted from the target-centred camera position, used for pans and
     * look-ahead; eased toward a goal in updateCamera.
     */
	private static int cameraOffsetX = 0;
	private static int cameraOffsetY = 0;
    /**
     * Actor the camera is centred on after a type 0 cutscene.
     */
	static Actor cameraTarget = null;
	private static int panElapsed = 0;
	private static int panDuration = 0;
	private static int panStartX;
	private static int panStartY;
	private static boolean cameraBounded = true;
	static int keyCode2;
	static boolean flagSkipIntro;
	static int scrollSpeed;
    // shake: [0],[1] offset, [2],[3] velocity, [4],[5] amplitude, [6] time left
	private static int[] shake = new int[7];
	private static int lastCameraZone = -1;
	private static int cameraYAdjust = 0;
  /**
   * Per record 8 entry: four shorts read straight from the stream, at the same index as cameraZoneIds
   * and cameraZoneTriggers.
   */
	private static int[][] cameraZoneBounds = null;
  /**
   * Per record 8 entry: four ints, of which the first two are stored relative to the matching
   * cameraZoneBounds entry. For example cameraZoneBounds x 100 and a stored 20 give 120.
   */
	private static int[][] cameraZoneTriggers = null;
  /**
   * Id of each record 8 entry; shares its index with cameraZoneBounds and cameraZoneTriggers.
   */
    /**
     * Parallel to cameraZoneBounds and cameraZoneTriggers; executeEvent type 65 shifts all three together and
     * cameraZoneCount counts their used entries.
     */
	private static int[] cameraZoneIds = null;
  /**
   * Number of record 8 entries stored so far, and the next free index in cameraZoneIds, cameraZoneBounds and
   * cameraZoneTriggers; it is not checked against the array lengths here.
   */
	private static int cameraZoneCount = 0;
    /**
     * Index into cameraZoneBounds and cameraZoneTriggers, or -1 when the target is in no zone.
     */
	private static int cameraZone = -1;
    private static int nextScreen;
	private static Animation cursorSprite = null;
    /**
     * End time in milliseconds for cutscenes with a negative skip mode.
     */
    /**
     * Set by enterState to the delay, to 1 for a zero delay, or to Integer.MAX_VALUE when there is
     * no delay.
     */
	private static int cutsceneDuration;
   /**
    * Progress of the letterbox bars, measured against 400: at 200 in phase 0 each bar is 90 px
    * high.
    */
	private static int cutsceneTimer;
    /**
     * Current cutscene step 0 to 5, or -1 when no cutscene is running.
     */
   /**
    * Selects the full-screen overlay drawn last; phases 0, 2, 3, 4 and 5 also keep the control pad
    * hidden.
    */
    /**
     * Reset to 0 by enterState and set to 2 by setMode when the intro is skipped; isPhaseActive
     * accepts 0 through 5.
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
    private static int helpIndex;
	private static int modeType;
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
	/**
	 * pendingScene, pendingSceneArg, pendingSceneFade and pendingSceneReset keep the arguments of a scene start that
	 * was deferred because a phase was active or a fast-forward was running.
	 */
	private static int pendingScene = -1;
	private static int pendingSceneArg = 0;
	private static boolean pendingSceneFade = false;
	private static boolean pendingSceneReset = true;
    /**
     * Text of a type 4 cutscene, released when that cutscene ends.
     */
	private static String mapTitle;
    /**
     * Count of revealed characters in 8-bit fixed point; 0 means the text is still moving into
     * place.
     */
   /**
    * Fixed-point count of mapTitle characters shown so far; after rounding it must not exceed the
    * title length, or substring throws.
    */
	private static int scrollChars;
    /**
     * Choice 0 or 1 of cutscene phase 5; 0 restores the save.
     */
	private static int saveChoice = 0;
    /**
     * Vertical text offset in 8-bit fixed point, kept between 150 - scrollHeight and 75 pixels.
     */
   /**
    * Fixed-point top y of the scrolling hint text in phase 4.
    */
	private static int scrollOffset = 0;
	private static int scrollHeight = 0;
	private static String hintText;
    /**
     * Step requested for the running minigame; minigameStep follows it at the start of each
     * minigame update.
     */
	private static int minigameNextStep;
	private static int minigameStep;
	private static Actor minigameActor = null;
    /**
     * 0 is the cursor search, 1 the two-bar duel, 2 the timed strike; 3 is accepted but does
     * nothing in this update.
     */
	private static int miniGameType;
    /**
     * Cursor animation; its frame is cursorFrame, or cursorFrame + 1 to highlight a good moment.
     */
	private static Animation goalSprite;
    /**
     * Power of the strike and duel minigames.
     */
	private static int minigamePower;
    /**
     * Direction of the strike power sweep: true counts up to 100, false down to 0.
     */
	private static boolean powerRising;
    /**
     * True while power is being built; strikes and duel locks are only taken once it is false.
     */
	private static boolean minigameCharging = true;
	private static int cursorFrame = 0;
    /**
     * Per-axis cursor speed in pixels per update, 0 to 6.
     */
	private static int cursorSpeedX;
	private static int cursorSpeedY;
    /**
     * Cursor position inside the search box, relative to its top-left corner.
     */
	private static int miniPosX;
	private static int miniPosY;
	private static Animation searchCursor;
    /**
     * First actor in the sibling list searched for linked type 16 actors after a hit.
     */
    /**
     * First actor of the chain that beginMiniGame links through Actor.alternate; paintMiniGame
     * walks it until null.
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
	private static Animation leftBar;
	private static Animation rightBar;
	private static Animation leftBrick;
	private static Animation rightBrick;
	private static Animation bottomBar;
	private static Animation leftCursor;
	private static Animation rightCursor;
	/**
	 * Indexed by difficulty modulo 3 when a mini-game starts, giving its starting duelTimeLeft.
	 */
	private static int[] duelTimeLimits = new int[]{ 30000, 25000, 20000 };
    /**
     * Added to 3 to give marker movement in pixels per update.
     */
	private static byte markerSpeed;
    /**
     * Marker and countdown y positions, kept as shorts.
     */
	private static short enemyMarkerY;
	private static short playerMarkerY;
	private static short barPadding;
    /**
     * Bounce direction of each marker: true moves down.
     */
	private static boolean enemyMarkerDown;
	private static boolean playerMarkerDown;
    /**
     * Time left in the duel, counted down by frameDelta until both markers are locked.
     */
    /**
     * Milliseconds shown as whole seconds by the type 1 mini-game.
     */
	private static long duelTimeLeft;
    /**
     * Scene step 0 to 2, or -1 when no scene runs; cutscene phase 5 sets it to -1.
     */
	static int sceneStep = -1;
	private static int sceneTimer = 0;
   /**
    * Per-mille progress of the circle effect: 0 gives a 15 px diameter when growing, 1000 gives
    * 600 px.
    */
	private static int sceneOffset = 0;
    /**
     * Entity whose data[5] is counted down during scene phase 1.
     */
	private static Player activeEntity = null;
	private static int circleCenterX;
	private static int circleCenterY;
	private static int arcX;
	private static int arcY;
    /**
     * Saved play restored by cutscene phase 5, read from offset 0.
     */
	/**
	 * Non-null exactly while hasSaveData reports true; writeSaveData replaces it with a fresh 30
	 * KB array on each save.
	 */
	private static byte[] loadBuffer;
    /**
     * Event run after a restore has placed all actors.
     */
	private static int savedEvent;
    /**
     * Extra seconds added to the time limit when hasCredits() holds.
     */
	public static int bonusTime = 0;
    /**
     * Player and camera positions recorded after restores and cutscene teleports.
     */
	/**
	 * Position of the mover after the previous constrainMove call, used to tell which side of a
	 * block it came from.
	 */
	private static int prevMoverX = 0;
	private static int prevMoverY = 0;
	/**
	 * Camera position in pixels after the previous clampCameraToBlocks pass.
	 */
	private static int lastCameraX = 0;
	private static int lastCameraY = 0;
  /**
   * Rows of seven ints filled by record 50, starting at index 1; writes outside the array length
   * are skipped.
   */
	static int[][] actorTemplates;
  /**
   * Rows of three ints filled by record 51 into the first null slot among the first 20.
   */
	private static int[][] mapRows;
	/**
	 * Starts as the identity mapping, so levelKinds[i] equals i for i from 0 to 9 until an entry
	 * is changed.
	 */
    /**
     * Level type per level; type 3 makes level phase 3 end through enterState.
     */
    /**
     * Indexed by levelIndex. The value picks the levelGrid row and the block numbers that level
     * steps 14 to 16 read.
     */
   /**
    * Indexed by levelIndex and added to 171 to pick the phase 4 title string.
    */
    /**
     * Indexed by levelIndex; values 3, 7 and 9 choose the rank icon, and its length caps
     * unlockedLevels.
     */
	/**
	 * One kind code per level; its length is the level count, and kinds 1, 3, 6, 7 and 9 are
	 * tested by the level helpers.
	 */
	private static int[] levelKinds = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  /**
   * Set from record 2; a stored 1 is kept as 0, so 0 and 1 in the script mean the same thing.
   */
	private static int levelOffset = 0;
    /**
     * Index of the level being played; the ending state uses it to find the next one.
     */
	public static int levelIndex = 0;
  /**
   * Read from record 2; when true, most later actor records set animIndex to 1 after choosing the
   * animation.
   */
	public static boolean altPalette = false;
	private static boolean altMode = false;
    /**
     * Assist mode caps the update step at 50 ms, keeps restored type 22 actors at 50 energy or
     * more and enables the extra target markers. It is also the auto-scroll flag, Player's struggle
     * mode, that selectLevel sets for level kinds 1 and 6.
     */
	public static boolean assistMode;
	private static int lastFinishedLevel = -1;
    /**
     * Set once the ending has been gone through, then saved; it changes the ending screen's soft
     * keys and suppresses text 268.
     */
	private static boolean endingSeen = false;
	public static boolean canSelect = true;
    /**
     * Remaining level time in milliseconds, counted down by scaledDelta during free play.
     */
  /**
   * Record 2's short multiplied by 1000, so a stored 5 becomes 5000.
   */
    /**
     * Milliseconds, shown by drawHud as mm:ss.
     */
	private static int levelTimeLeft = 0;
    /**
     * Actor id whose scene starts when the time limit runs out.
     */
	private static int timeoutActorId = -1;
    /**
     * The two heroes; code 103 in the options menu stays only while one of them is the player.
     */
	public static Player keyActor;
	public static Player altActor;
    /**
     * Thirteen saved values; index 7 is counted up on each restore and index 12 picks the ending
     * animation.
     */
    /**
     * Score breakdown filled by enterState in mode 3; slot 0 holds the total.
     */
	public static int[] counts;
	/**
	 * 160 slots, with eventEntryCount starting at 0 as the number used.
	 */
  /**
   * Flat table of four ints per record 7 entry: id and three shorts.
   */
	private static int[] events = new int[160];
  /**
   * Count of record 7 entries; entry n starts at index n << 2.
   */
	private static int eventEntryCount = 0;
	/**
	 * unlockCode, codeB, fpsCode, finishCode and lockCode are seven entries long and differ only in the fifth entry (10,
	 * 9, 12, 13 and 7). Each has its own index field starting at 0.
	 */
	private static int[] unlockCode = new int[]{ 16, 17, 7, 15, 10, 15, 17 };
	private static int unlockCodeIndex;
	/**
	 * codeA also differs from the others in its fourth entry, 9 where they have 15.
	 */
	private static int[] codeA = new int[]	{ 16, 17, 7,  9, 13, 15, 17 };
	private static int codeAIndex;
	public static boolean toggleA;
	private static int[] codeB = new int[]	{ 16, 17, 7, 15,  9, 15, 17 };
	private static int codeBIndex;
	public static boolean flagNoWait;
	private static int[] fpsCode = new int[]	{ 16, 17, 7, 15, 12, 15, 17 };
	private static int fpsCodeIndex;
	private static boolean showFps;
	private static int[] finishCode = new int[]	{ 16, 17, 7, 15, 13, 15, 17 };
	private static int finishCodeIndex;
	private static int[] lockCode = new int[]	{ 16, 17, 7, 15,  7, 15, 17 };
    /**
     * Cleared whenever the main menu is entered.
     */
    public static boolean levelsLocked;
	private static int lockCodeIndex;
	/**
	 * An instance field, so each Canvas object keeps its own count, unlike the static state around
	 * it.
	 */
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
	 * Six rows of three. The second column is -1 in the last two rows while every other entry is
	 * non-negative, so that column needs a check before it is used as an index.
	 */
    /**
     * Lines revealed one per update; endingLine ends on the last index.
     */
	static final int[][] endingLines = new int[][]
			{
					{ 237, 1, 2 },
					{ 238, 3, 4 },
					{ 239, 5, 6 },
					{ 240, 7, 8 },
					{ 241, -1, 9 },
					{ 243, -1, 0 }
			};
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
	private static int selectOffset;
	private static int[] choicesA = new int[] { 11, 10, 3 };
	private static int[] choicesB = new int[] { 10, 3 };
	private static int[] activeChoices;
	private static int selectMode;
	private static int languageIndex;
    /**
     * While true, the paint methods add no hotspots and do not set drawn.
     */
	private static boolean playPaused;
	public static boolean tutorialSeen;
    /**
     * Shared sprite slots that runStep fills and empties. A null slot means the sheet was not
     * listed for the level, its block was too short, or it was released.
     */
  /**
   * Indexed by 16 plus the sprite field of a record, so a stored 0 selects sheet 16.
   */
   /**
    * Sheets used here: 3, 5 and 6 for text and art, 27 for slots, 34 for target points, 50 for
    * buttons and 51 for the control pad.
    */
   /**
    * Sheet 5 is used as the text font, sheet 50 supplies the option button frames 44 and 45, and
    * sheet 11 supplies the key icons.
    */
	public static Sprite[] spriteSheets;
  /**
   * Record 86 with first param 0 sets its collision box on this field, directly after setPlayer is
   * given the new entity.
   */
	public static Player player;
  /**
   * Set by record 5 to a CombatUnit: on a bonus level to a player-team unit, on a boss level to an
   * enemy-team unit that also gets flag 2. A later matching record replaces an earlier one.
   */
	public static CombatUnit levelUnit;
	public static Actor container;
	/**
	 * Starts true: the player has the controls until a scene, message or quick-time event takes them.
	 */
	public static boolean controlsEnabled = true;
	private static String dialogWrappedText;
	private static int fadeDirection;
    /**
     * Scales the overlay clip width as a fraction of 300.
     */
	private static long fadeOpacity;
	private static short[] titleGlyphs;
	private static boolean needsRedraw;
	public static int[] scrollBounds = new int[4];
	private static int fpsCounter;
	private static long fpsWindowStart;
    /**
     * Passed to messageBoxIcon.update once per painted frame.
     */
	public static int frameTime = 0;
    /**
     * Milliseconds the gameplay update moves play by: frameTime, capped at 50 in assist mode.
     */
	private static int scaledDelta;
	public static int layerScrollX;
	public static int layerScrollY;
	/**
	 * paintTarget is public and static, so any class can read it; it is null until assigned, as is
	 * screenGraphics.
	 */
    /**
     * fillClippedRect reads its clip rectangle from this Graphics, not from the one it draws with,
     * and restores it afterwards.
     */
	public static Graphics screenGraphics = null;
   public static Graphics paintTarget = null;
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
	/**
	 * Non-final defaults of 640 by 360, which can be reassigned when the real size is known.
	 */
	static int screenWidth = 640;
	static int screenHeight = 360;
	static Display display;
    /**
     * Guards paint against reentry; run clears it at the start of each frame.
     */
	private static boolean paintRunning;
	static MIDlet midlet;
    /**
     * Minimum spacing between frames in milliseconds, which caps the loop at about 16 frames per
     * second.
     */
	static int frameDelayMs = 62;
	private long lastFrameTime;
    /**
     * Milliseconds between the last two paints, clamped to 0..1000.
     */
	static int deltaTime;
	private static long lastPaintMs;
	private static int accumulatedMs;
	static int animTick;
    /**
     * Key masks: keysPressedNow and keysReleasedNow gather events between paints and keysHeld
     * tracks live state; each paint copies presses into framePressed, releases into frameReleased
     * and the held set into frameHeld.
     */
	private static int framePressed;
	private static int frameReleased;
	private static int frameHeld;
	private static int keysHeld;
	private static int keysPressedNow;
	private static int keysReleasedNow;
    /**
     * While positive, all key masks are cleared every frame; Integer.MAX_VALUE never counts down,
     * so input stays blocked until the value is changed.
     */
	private static int inputBlockMs;
	private static Hashtable cache;
	private static Hashtable keyDefaults;
	private static int angleSteps = 256;
	/**
	 * Null until a Random is constructed, so calling it before then throws NullPointerException.
	 */
	static Random random;
	private static int[] arcTable;
    /**
     * Quarter-wave sine table read by sinLookup at indices 0..ANGLE_90.
     */
	private static int[] sineTable;
	// angle units per full turn and its quarter steps
	static final int ANGLE_UNITS = 256;
	/**
	 * The multiply comes before the divide so the integer result stays exact: 90 * 256 = 23040,
	 * and 23040 / 360 = 64. Likewise ANGLE_180 is 128 and ANGLE_270 is 192. Dividing first, 90 /
	 * 360 would already be 0.
	 */
    /**
     * sinLookup masks angles with ANGLE_360 - 1, so ANGLE_360 must be a power of two and the other
     * three its quarter points.
     */
	static final int ANGLE_90 = 90 * ANGLE_UNITS / 360;
	static final int ANGLE_180 = 180 * ANGLE_UNITS / 360;
	static final int ANGLE_270 = 270 * ANGLE_UNITS / 360;
	/**
	 * Equals ANGLE_UNITS, 256. Because 256 is a power of two, angle & (ANGLE_360 - 1) wraps any
	 * int into 0 to 255, including negatives: 300 & 255 = 44 and -20 & 255 = 236.
	 */
	static final int ANGLE_360 = 360 * ANGLE_UNITS / 360;
    /**
     * Name of the chunked resource whose header is loaded; the files of later chunks carry the
     * suffix "." plus the chunk number.
     */
	private static String currentResource;
	private static InputStream resourceStream;
    /**
     * Bytes consumed from the open stream, used to decide between skipping forward and reopening.
     */
    /**
     * Running position in the resource stream; appendResource advances it by the byte count each
     * string table reports.
     */
	private static int streamPos;
    /**
     * Entry count of the whole resource, taken from its header.
     */
	private static short totalSize;
    /**
     * Byte offsets of the current chunk's entries; entry i spans entryOffsets[i] to entryOffsets[i+1].
     */
	private static int[] entryOffsets;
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
	/**
	 * Chunks read from resource "/0". The table is loaded only once, on the first call, and kept
	 * afterwards.
	 */
	private static byte[][] chunkCache;
    /**
     * Byte count reported by readValue, added to streamPos by readObject.
     */
    /**
     * readByte increments it for each byte it actually returns, and readFully adds the full
     * requested length.
     */
	private static int bytesRead = 0;
    /**
     * Together with stringOffsets and stringData this forms the current table: entry i spans
     * stringData from stringOffsets[i] up to stringOffsets[i + 1], and stringOffsets[0] stays 0,
     * so the offsets array holds stringCount + 1 values.
     */
	private static int stringCount;
	/**
	 * A non-final charset name for turning text bytes into Strings, so it can be replaced before
	 * decoding.
	 */
    /**
     * Passed to String as a character encoding name unless it equals "UTF-8", in which case
     * decodeUtf8 is used instead.
     */
	private static String textEncoding = "UTF-8";
	private static byte[] stringData;
	private static int[] stringOffsets;
	/**
	 * Fifteen two-letter codes, from EN to NL. languageIndex starts at 0, the first entry.
	 */
	private static String textEntry0 = "EN";
	private static String textEntry1 = "DE";
	private static String textEntry2 = "FR";
	private static String fileName = "IT";
	private static String textEntry4 = "ES";
	private static String textEntry5 = "BR";
	private static String textEntry6 = "PT";
	private static String textEntry7 = "JP";
	private static String textEntry8 = "CN";
	private static String textEntry9 = "KR";
	private static String textEntry10 = "RU";
	private static String textEntry11 = "TR";
	private static String textEntry12 = "PL";
	private static String textEntry13 = "CZ";
	private static String textEntry14 = "NL";
    /**
     * Open only inside readRecord; closeStore sets it back to null.
     */
	private static RecordStore saveStore;
    /**
     * The value currently held in every slot of fillBuffer; setFillValue compares against it to
     * skip refilling.
     */
	private static int fillValue;
	private static int[] fillBuffer;
	/**
	 * A compile-time constant, so any branch tested on it is decided when the code is compiled.
	 */
	static final boolean FLAG_ENABLED = true;
    /**
     * In applyEffects, bit 11 suppresses both effects, bit 10 selects the fade, bit 8 selects the
     * glowing band unless bit 7 is set, and any of bits 7, 8, 10 or 11 makes the pixels go through
     * the transform first.
     */
	static int drawFlags = 0;
    /**
     * Effect parameters: row 10 is [alpha mode, fade level] and row 8 is [alpha mode, band start,
     * band width, colour, centering switch, level shift], as applyEffects reads them and
     * applyStyle fills them.
     */
	static int[][] effectParams = null;
    /**
     * applyEffects sets this to the caller's transparent flag, or to true whenever an effect
     * produced output with its own alpha.
     */
	static boolean forceAlpha;
    /**
     * Width and height after applyEffects, swapped when bit 2 of the transform is set.
     */
	static int scaledWidth;
	static int scaledHeight;
    /**
     * setFlag ORs in bits 0-4 when it receives one of those flags; nothing here clears it.
     */
	private static int lowDrawFlags = 0;


	// Requests a switch to another state
	static void requestState(int state)
	{
		// Overwrites any earlier pending request without looking at it, and does not check that
		// state is in range.
		pendingState = state;
		// Raising the flag is what makes the request visible; pendingState's value alone cannot
		// show that a request exists.
		stateChangePending = true;
	}

/*
 * Runs a canvas game as a state machine: onStateEvent sends enter, update, paint and leave events
 * to the branch for currentState. Branches ask for the next state through requestState, often
 * via the loading state 4, with targetState and loadingMode saying where to go once loading ends.
 * Menus, dialogs and touch input share static flags, so a value set in one update is used in a
 * later one; a menu sets menuConfirmPending and acts only once menuConfirmed is true. Gameplay
 * state 14 layers cutscenes, prompts, level phases, scenes, weather, events and three minigames
 * before a final pause check, and restores saved play by reading loadBuffer in a fixed field
 * order.
 */


/**
 * As a Canvas that implements Runnable, this class is both the drawing surface and an object a
 * thread can run; nearly all of its state is static and is shared by every state branch below.
 */


    // Dispatches an event to the current state: 0 enters it, 1 updates, 2 paints, 3 leaves it.
    private void onStateEvent(int event) {
        // Each case tests the event itself, so an event a state ignores just returns. Cases never
        // change state directly: they call requestState, or store targetState with menuAction 4
        // for a later transition.
        switch (currentState) {
            case 1:
                // State 1 acts only on update: it picks the text encoding, makes 52 sprite slots
                // (state 2 fills slots 50 and 51 next), clears the option and pause flags, and
                // goes on to state 2.
                if (event == 1) {
                    textEncoding = "UTF-8";
                    spriteSheets = new Sprite[52];
                    soundEnabled = false;
                    flagH = false;
                    backPressed = false;
                    playPaused = false;
                    requestState(2);
                }
                return;
            case 2:
                if (event == 0) {
                    // loadResource, both loadSprite calls and closeResource run in this order
                    // within one enter event; the two sprites go into the reserved slots 50 and
                    // 51.
                    loadResource("/5");
                    spriteSheets[50] = loadSprite(0, 3, true, false);
                    spriteSheets[51] = loadSprite(1, 1, true, false);
                    closeResource();
                    needsRedraw = true;
                    loadingMode = 0;
                    resetStep();
                }
                if (event == 1) {
                    // Until loadingFinished is set, each update runs one load step. After that the state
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
                            requestState(4);
                        }
                    }
                }
                if (event == 2) {
                    // The logo is drawn only on the first paint, and only when a redraw is due;
                    // later paints just count frames. (640 - width) >> 1 shifts after subtracting,
                    // so a 200-pixel frame lands at x 220.
                    if ((needsRedraw || forceRedraw) && frameCount == 0) {
                        // Clear the screen
                        screenGraphics.setColor(0xFFFFFF);
                        fillRect(screenGraphics, 0, 0, 640, 360);
                        if (spriteSheets[0] != null) {
                            // Draw the logo centred
                            spriteSheets[0].drawFrame(screenGraphics, 0, 640 - spriteSheets[0].getFrameWidth(0) >> 1,
                                    360 - spriteSheets[0].getFrameHeight(0) >> 1, 0, 0, 0);
                        }
                    }
                    frameCount++;
                }
                if (event == 3) {
                    // Leaving state 2 drops sprite slots 0 and 1; slot 0 is the logo drawn above.
                    spriteSheets[0] = null;
                    spriteSheets[1] = null;
                }
                return;
            case 3:
                if (event == 0) {
                    // Entering state 3 opens dialog 31 at once and marks a dialog as shown, so the
                    // blinking prompt and its hotspot stay hidden until it closes; the input delay
                    // restarts at 1.
                    setSoftKeys(-1, -1, false);
                    showQuestion(31, 0, false);
                    dialogShown = true;
                    fadeDirection = 1;
                    fadeOpacity = 0L;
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
                        requestState(5);
                        playMusic(1, false);
                    }
                }
                if (event == 2) {
                    spriteSheets[2].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                    // System.currentTimeMillis() & 0x200 is nonzero for 512 ms and zero for the
                    // next 512, so the prompt blinks about once a second. The full-screen hotspot
                    // 0 is added once, after the dialog is gone.
                    if (!dialogShown && (System.currentTimeMillis() & 0x200L) != 0L) {
                        if (!drawn) {
                            addHotspot(0, 0, 640, 360, 0);
                            drawn = true;
                        }
                        drawLabel(6, 4, getStringEntry(40), 320, 150, 3);
                    }
                    drawLabel(6, 4, getStringEntry(146), 320, 340, 3);
                }
                return;
            case 4:
                if (event == 0) {
                    setSoftKeys(-1, -1, false);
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
                        requestState(targetState);
                        transitionReady = false;
                        targetState = -1;
                    }
                }
                if (event == 2) {
                    setClip(0, 0, 640, 360);
                    screenGraphics.setColor(0x0);
                    fillRect(screenGraphics, 0, 0, 640, 360);
                    screenGraphics.setColor(0xFFFFFF);
                    drawRect(160, 248, 320, 28);
                    int progressWidth;
                    // The fill width is progressValue scaled to 320 and capped there: 3 of 4 steps
                    // gives 240. The fill starts one pixel inside the 320 x 28 outline at (160,
                    // 248), so it is drawn 2 pixels narrower.
                    if ((progressWidth = 320 * progressValue / progressMax) > 320) {
                        progressWidth = 320;
                    }
                    screenGraphics.setColor(0x900000);
                    fillRect(screenGraphics, 161, 249, progressWidth - 2, 27);
                }
                return;
            case 5:
                if (event == 0) {
                    // The main menu is built into slot 0 and drops code 97 while unlockedLevels is
                    // not positive. Track 1 is queued only when it is not already playing, so
                    // coming back from a submenu does not restart it.
                    loadMenu();
                    setMenuItems(0, menuTextIds, 4);
                    if (unlockedLevels <= 0) {
                        disableMenuItem(97, true);
                    }
                    setSoftKeys(-1, 0, false);
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                    needsRedraw = true;
                    if (!isSoundPlaying(1)) {
                        musicTrack = 1;
                        musicCounter = 12;
                        musicLoop = false;
                    }
                    levelsLocked = false;
                }
                if (event == 3) {
                    // On leave the highlighted code is stored in savedMenuChoices[0], the slot
                    // passed to setMenuItems on entry.
                    savedMenuChoices[0] = menuItems[menuIndex];
                }
                if (event == 1) {
                    // A closed dialog replaces menu input for this update. Dialog 42 with answer 1
                    // stops both sound channels and sets lastEvent -1; dialog 45 with answer 1
                    // restarts at level 0 through the loader (loadingMode 4, target 14) and saves
                    // progress 1.
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        fadeOpacity = 0L;
                        fadeDirection = 1;
                        if (dialogId == 42 && dialogAnswer == 1) {
                            stopPrimary();
                            stopSecondary();
                            lastEvent = -1;
                            return;
                        }
                        if (dialogId == 45 && dialogAnswer == 1) {
                            stopPrimary();
                            stopSecondary();
                            needsRedraw = false;
                            requestState(4);
                            targetState = 14;
                            loadingMode = 4;
                            selectLevel(0);
                            initGameState();
                            unlockedLevels = 1;
                            saveSettings();
                            menuIndex--;
                            if (unlockedLevels <= 0) {
                                unlockedLevels = 1;
                                saveSettings();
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
                        handleSelection();
                        int key;
                        if ((key = menuAction == 0 ? getHighestKeyBit() : 0) == 18 || key == 5 || key == 11
                                || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                            menuConfirmPending = true;
                        }
                        needsRedraw = true;
                        if (menuConfirmed) {
                            menuConfirmed = false;
                            menuConfirmPending = false;
                            blinkCounter = 0;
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
                                if (unlockedLevels <= 0) {
                                    menuAction = 1;
                                    targetState = 14;
                                    loadingMode = 4;
                                    selectLevel(0);
                                    unlockedLevels = 1;
                                    saveSettings();
                                } else {
                                    menuAction = 2;
                                    showQuestion(45, 0, true);
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 80) {
                                menuAction = 4;
                                targetState = 7;
                                savedMenuChoices[1] = -1;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 81) {
                                // Code 81 asks for the loader at once (loadingMode 6, target 21)
                                // after stopping both channels, instead of going through
                                // menuAction; code 85 asks dialog 42.
                                stopPrimary();
                                stopSecondary();
                                requestState(4);
                                targetState = 21;
                                loadingMode = 6;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 83) {
                                menuAction = 4;
                                targetState = 16;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 85) {
                                menuAction = 2;
                                showQuestion(42, 0, true);
                            }
                        }
                    }
                    // doFade runs on every update of this state, including one in which a
                    // dialog answer was handled without returning.
                    doFade();
                }
                if (event == 2 && (needsRedraw || forceRedraw)) {
                    // Painting runs only when needsRedraw or forceRedraw. The 70 x 70 overlay 1001
                    // is added at the top-left corner, and the rows start at y 180 unless a dialog
                    // covers them, after which the clip returns to the full 640 x 360 screen.
                    drawMenuBackdrop();
                    addOverlay(0, 0, 70, 70, 1001);
                    overlaysLocked = true;
                    if (!dialogShown) {
                        listMenu(180);
                        setClip(0, 0, 640, 360);
                    }
                }
                return;
            case 6:
                handleLevelSelect(event);
                return;
            case 7:
                if (event == 0) {
                    // State 7 builds the pause list into slot 1, drops code 88 while nothing is
                    // saved, and on leave stores the highlighted code in savedMenuChoices[1].
                    setMenuItems(1, optionsMenuItems, 4);
                    setSoftKeys(2, 0, false);
                    if (unlockedLevels <= 0) {
                        disableMenuItem(88, false);
                    }
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                    needsRedraw = true;
                }
                if (event == 3) {
                    savedMenuChoices[1] = menuItems[menuIndex];
                }
                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        fadeOpacity = 0L;
                        fadeDirection = 1;
                        // Answer 1 to dialog 91 resets the game state, saves it and shows text 92.
                        // Soft keys are set again, and code 88 is dropped again if unlockedLevels
                        // is still not positive.
                        if (dialogId == 91 && dialogAnswer == 1) {
                            initGameState();
                            saveSettings();
                            showToast(getStringEntry(92));
                            dialogShown = true;
                            setSoftKeys(2, 0, false);
                            if (unlockedLevels <= 0) {
                                disableMenuItem(88, false);
                            }
                        }
                    } else {
                        handleSelection();
                        int key;
                        if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                                || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                            menuConfirmPending = true;
                        }
                        needsRedraw = true;
                        if (menuConfirmed) {
                            menuConfirmed = false;
                            menuConfirmPending = false;
                            blinkCounter = 0;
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
                                showQuestion(91, 0, true);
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
                    doFade();
                }
                if (event == 2 && (needsRedraw || forceRedraw)) {
                    drawMenuBackdrop();
                    if (!dialogShown) {
                        spriteSheets[6].selectPalette(1);
                        spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(80), 320, 30, 3, true);
                        listMenu(180);
                        setClip(0, 0, 640, 360);
                    }
                }
                return;
            case 9:
                if (event == 0) {
                    setMenuItems(-1, soundMenuItems, 4);
                    // With submenuType 1, row 0 is highlighted when sound is on and row 1 when it
                    // is off; other types start at row 0.
                    if (submenuType == 1) {
                        menuIndex = soundEnabled ? 0 : 1;
                    } else {
                        menuIndex = 0;
                    }
                    setSoftKeys(2, 0, false);
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                    needsRedraw = true;
                }
                if (event == 1) {
                    handleSelection();
                    int key;
                    if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                            || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                        menuConfirmPending = true;
                    }
                    needsRedraw = true;
                    if (menuConfirmed) {
                        menuConfirmed = false;
                        menuConfirmPending = false;
                        blinkCounter = 0;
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
                                    saveSettings();
                                    playMusic(1, false);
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
                                    saveSettings();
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
                    doFade();
                }
                if (event == 2 && (needsRedraw || forceRedraw)) {
                    drawMenuBackdrop();
                    drawSoftKeys();
                    switch (submenuType) {
                        case 1:
                            spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(32), 320, 30, 3, true);
                            break;
                        default:
                            break;
                    }
                    listMenu(180);
                    setClip(0, 0, 640, 360);
                }
                return;
            case 10:
                if (event == 0) {
                    // Entering state 10 while minigame type 2 is set resets it to power 0 in
                    // charging mode with both strike flags clear, so the strike starts over on
                    // resume.
                    if (miniGameType == 2) {
                        minigamePower = 0;
                        minigameCharging = true;
                        strikeFinishing = false;
                        strikeActive = false;
                    }
                    // skipOptionsMenu bypasses the menu. With resumeFromPanel, play resumes in
                    // state 14 and both flags and the music counter are cleared. Without it,
                    // inventory state 11 is scheduled with hotspots and overlays cleared, and
                    // skipOptionsMenu stays set.
                    if (skipOptionsMenu) {
                        if (resumeFromPanel) {
                            menuAction = 4;
                            targetState = 14;
                            playPaused = false;
                            musicCounter = 0;
                            skipOptionsMenu = false;
                            resumeFromPanel = false;
                        } else {
                            menuAction = 4;
                            targetState = 11;
                            resetHotspots();
                            resetOverlays();
                        }
                        needsRedraw = true;
                    } else {
                        setMenuItems(2, inGameMenuItems, 4);
                        // Code 103 is dropped unless the player is keyActor or altActor; a null
                        // player drops it too.
                        if (player == null || player != keyActor && player != altActor) {
                            disableMenuItem(103, true);
                        }
                        setSoftKeys(2, 0, false);
                        fadeDirection = 1;
                        fadeOpacity = 0L;
                        needsRedraw = true;
                    }
                }
                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        fadeOpacity = 0L;
                        fadeDirection = 1;
                        // Answer 1 to dialog 101 quits to main menu 5 through the loader with
                        // loadingMode 5, unpausing and setting track -1 with counter 0. Answer 1
                        // to dialog 42 exits as in the main menu.
                        if (dialogId == 101 && dialogAnswer == 1) {
                            loadingMode = 5;
                            targetState = 5;
                            playPaused = false;
                            requestState(4);
                            musicTrack = -1;
                            musicCounter = 0;
                            return;
                        }
                        if (dialogId == 42 && dialogAnswer == 1) {
                            stopPrimary();
                            stopSecondary();
                            lastEvent = -1;
                            return;
                        }
                    } else {
                        handleSelection();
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
                            blinkCounter = 0;
                            if (pressedArea != null) {
                                menuIndex = pressedArea.id - 50;
                                pressedArea = null;
                                touchReleased = false;
                            }
                            // Code 98 resumes play in state 14 unpaused, 103 opens inventory state
                            // 11, 81 opens help state 21 with helpFromPause set, and 100 and 85
                            // ask dialogs 101 and 42.
                            if ((menuItems[menuIndex] & 0xfffffff) == 98) {
                                menuAction = 4;
                                targetState = 14;
                                playPaused = false;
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
                                saveSettings();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 81) {
                                helpFromPause = true;
                                menuAction = 4;
                                targetState = 21;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 100) {
                                menuAction = 2;
                                showQuestion(101, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 85) {
                                menuAction = 2;
                                showQuestion(42, 0, true);
                            }
                        } else if (key == 19
                                || pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased && !menuConfirmPending) {
                            pressedSoftKey = null;
                            touchReleased = false;
                            playPaused = false;
                            menuAction = 4;
                            targetState = 14;
                        }
                        doFade();
                    }
                }
                if (event == 2 && (needsRedraw || forceRedraw)) {
                    // The game frame is drawn under the menu, so paused play stays visible behind
                    // it.
                    renderFrame();
                    if (!dialogShown) {
                        drawSoftKeys();
                        spriteSheets[6].selectPalette(1);
                        spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(95), 320, 30, 3, true);
                        listMenu(180);
                        setClip(0, 0, 640, 360);
                    }
                }
                return;
            case 11:
                // Entering state 11 resets scroll, offset, step, mode and choice (-1 meaning none)
                // and clears any message; updateInventory and drawInventory do all the rest.
                if (event == 0) {
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                    needsRedraw = true;
                    selectScroll = 0;
                    selectOffset = 0;
                    selectStep = 1;
                    selectMode = 0;
                    selectChoice = -1;
                    clearMessage();
                }
                if (event == 1) {
                    updateInventory();
                }
                if (event == 2) {
                    drawInventory();
                }
                return;
            case 12:
                // State 12 reuses the pause list and slot 1 but always drops code 88. Only code 32
                // acts here, opening sound menu 13, and back returns to pause state 10.
                if (event == 0) {
                    setMenuItems(1, optionsMenuItems, 4);
                    disableMenuItem(88, true);
                    setSoftKeys(2, 0, false);
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                    needsRedraw = true;
                }
                if (event == 3) {
                    savedMenuChoices[1] = menuItems[menuIndex];
                }
                if (event == 1) {
                    handleSelection();
                    int key;
                    if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                            || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                        menuConfirmPending = true;
                    }
                    needsRedraw = true;
                    if (menuConfirmed) {
                        menuConfirmed = false;
                        menuConfirmPending = false;
                        blinkCounter = 0;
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
                    doFade();
                }
                if (event == 2 && (needsRedraw || forceRedraw)) {
                    renderFrame();
                    drawSoftKeys();
                    spriteSheets[6].selectPalette(1);
                    spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(80), 320, 30, 3, true);
                    listMenu(180);
                    setClip(0, 0, 640, 360);
                }
                return;
            case 13:
                // Same flow as state 9, except that turning sound on plays sound (1, 24) instead
                // of starting music, and confirm and back both return to state 12.
                if (event == 0) {
                    setMenuItems(-1, soundMenuItems, 4);
                    if (submenuType == 1) {
                        menuIndex = soundEnabled ? 0 : 1;
                    } else {
                        menuIndex = 0;
                    }
                    setSoftKeys(2, 0, false);
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                    needsRedraw = true;
                }
                if (event == 1) {
                    handleSelection();
                    int key;
                    if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
                            || pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
                        menuConfirmPending = true;
                    }
                    needsRedraw = true;
                    if (menuConfirmed) {
                        menuConfirmed = false;
                        menuConfirmPending = false;
                        blinkCounter = 0;
                        if (pressedArea != null) {
                            menuIndex = pressedArea.id - 50;
                            pressedArea = null;
                            touchReleased = false;
                        }
                        if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                            switch (submenuType) {
                                case 1:
                                    soundEnabled = true;
                                    saveSettings();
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
                                    saveSettings();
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
                    doFade();
                }
                if (event == 2 && (needsRedraw || forceRedraw)) {
                    renderFrame();
                    drawSoftKeys();
                    switch (submenuType) {
                        case 1:
                            spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(32), 320, 30, 3, true);
                            break;
                        default:
                            break;
                    }
                    listMenu(180);
                    setClip(0, 0, 640, 360);
                }
                return;
            case 14:
                if (event == 0) {
                    // Entering gameplay sets soft keys (-1, -2) and loadingMode 7; nothing else is
                    // reset, so play resumed from the pause menu keeps all its state.
                    setSoftKeys(-1, -2, false);
                    loadingMode = 7;
                }
                // The update label lets the item-prompt close below leave early, skipping the
                // pause check at the end, which also reacts to key 18.
                update: {
                    if (event == 1) {
                        checkCheatCodes();
                        // scaledDelta is the time the rest of the update moves play by. In assist
                        // mode it is capped at 50, so a 120 ms frame moves play by only 50 ms.
                        musicTrack = Animation.layerInfo[0][12];
                        animTick = Animation.getLayerScrollY(0);
                        scaledDelta = frameTime;
                        if (assistMode && scaledDelta >= 50) {
                            scaledDelta = 50;
                        }
                        freePlayActive = (!hasCurrentScene() || sceneScrollMode) && (levelPhase == -1 || levelPhase == -2);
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
                                            if ((cutsceneTimer += frameTime) >= 400) {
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
                                            if ((cutsceneTimer += frameTime) >= 400) {
                                                cutscenePhase = -1;
                                                cutsceneTimer = 0;
                                            }
                                            break phases;
                                        case 2:
                                            cutsceneTimer += frameTime;
                                            stopPlayback();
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
                                                if (toPixel(scrollOffset) > 75) {
                                                    if (toPixel(scrollOffset -= 1536) < 150 - scrollHeight) {
                                                        scrollOffset = (150 - scrollHeight) << 8;
                                                    }
                                                } else {
                                                    scrollChars = 1;
                                                }
                                            } else if (205 < scrollHeight) {
                                                if (!isKeyHeldPrev(1) && !isKeyHeldPrev(8)) {
                                                    if ((isKeyHeldPrev(2) || isKeyHeldPrev(14))
                                                            && toPixel(scrollOffset -= 1536) < 150 - scrollHeight) {
                                                        scrollOffset = (150 - scrollHeight) << 8;
                                                    }
                                                } else if (toPixel(scrollOffset += 1536) > 75) {
                                                    scrollOffset = 75 << 8;
                                                }
                                            }
                                            // Reveal adds 128 per update, half a character in
                                            // 8-bit fixed point, so 40 characters take 80 updates;
                                            // it stops at the text length.
                                            if (scrollChars > 0 && toPixel(scrollChars) < mapTitle.length()) {
                                                scrollChars += 128;
                                            }
                                            break;
                                        case 5:
                                            {
                                                // Phase 5 holds the choice in saveChoice: keys 3,
                                                // 10, 4 and 12 toggle it between 0 and 1, and only a
                                                // released tap commits, zone 10 + n picking n. Any
                                                // scene phase is cleared first, and a pending item
                                                // is restarted through currentScene.
                                                if (sceneStep != -1) {
                                                    sceneStep = -1;
                                                }
                                                if (hasCurrentScene()) {
                                                    finishScene(currentScene);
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
                                                            setData(loadBuffer, 0);
                                                            short dataEnd = readShort();
                                                            levelTimeLeft = readShort() * 1000;
                                                            timeoutActorId = readShort();
                                                            bonusTime = readShort();
                                                            // Bonus seconds count only when hasCredits() holds:
                                                            // a limit of 90 with bonus 15 gives 105000 ms.
                                                            if (hasCredits() && bonusTime > 0) {
                                                                levelTimeLeft += bonusTime * 1000;
                                                            }
                                                            weatherType = readShort();
                                                            canSelect = readBoolean();
                                                            // Stat 7 is read and thrown away, so its value in
                                                            // memory is kept; it is then raised by one and held
                                                            // at 32767, the largest short, matching the record's
                                                            // short fields.
                                                            for (int i = 0; i < 13; i++) {
                                                                if (i == 7) {
                                                                    readShort();
                                                                } else {
                                                                    counts[i] = readShort();
                                                                }
                                                            }
                                                            counts[7]++;
                                                            if (counts[7] > 32767) {
                                                                counts[7] = 32767;
                                                            }
                                                            short playerId;
                                                            // A stored id of 0 or less, or the current player's
                                                            // own id, keeps the player; otherwise passControlTo
                                                            // runs before any actor record is applied.
                                                            if ((playerId = readShort()) > 0 && playerId != player.actorId) {
                                                                passControlTo(playerId);
                                                            }
                                                            while (dataPos < dataEnd) {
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
                                                                if ((actor = Actor.findBySerial(actorId)) != null) {
                                                                    actor.setPixelPosition(x, y);
                                                                    actor.setPixelZ(facing);
                                                                    if (assistMode && actor.type == 22 && energy < 50) {
                                                                        energy = 50;
                                                                    }
                                                                    actor.health = energy;
                                                                    actor.flags = flags;
                                                                    // A stored animation is applied only when it is 0 or
                                                                    // more and the actor has an animation object.
                                                                    if (actor.sprite != null && animation >= 0) {
                                                                        actor.sendCommand(animation, -1);
                                                                    }
                                                                    if (boundsType > 0) {
                                                                        // Only the first four of the six stored ints are
                                                                        // handed to attachTo, each passed through
                                                                        // toPixel; a bounds type of 0 or less clears the
                                                                        // bounds.
                                                                        actor.attachTo(boundsType, toPixel(bounds[0] * 240 / 240),
                                                                                toPixel(bounds[1] * 240 / 240),
                                                                                toPixel(bounds[2] * 240 / 240),
                                                                                toPixel(bounds[3] * 240 / 240));
                                                                    } else {
                                                                        actor.detachOwner();
                                                                    }
                                                                    actor.params = data;
                                                                    actor.initState();
                                                                    // Kind 10 is cast to Player and reads its inventory
                                                                    // as slot, item and count bytes until a negative slot.
                                                                    // Kind 22 resets the player's behaviour, target
                                                                    // marker, busy flag and animation. Kind 24 is
                                                                    // activated and its animation restarted.
                                                                    switch (kind) {
                                                                        case 10:
                                                                            {
                                                                                ((Player) actor).initInventory();
                                                                                int[][] inventory = ((Player) actor).inventory;
                                                                                byte slot;
                                                                                while ((slot = readByte()) >= 0) {
                                                                                    inventory[slot] = new int[2];
                                                                                    inventory[slot][0] = readByte();
                                                                                    inventory[slot][1] = readByte();
                                                                                }
                                                                                break;
                                                                            }
                                                                        case 22:
                                                                            player.state = 0;
                                                                            clearTarget();
                                                                            player.grabbed = false;
                                                                            player.sendCommand(0, 1);
                                                                            break;
                                                                        case 24:
                                                                            actor.resetBehaviour();
                                                                            actor.sendCommand(animation, 1);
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
                                                            Actor actor = Actor.activeList[0];
                                                            while (actor != null) {
                                                                Actor current = actor;
                                                                actor = actor.next;
                                                                if (current.type == 23 || current.type == 25) {
                                                                    current.followAnchor();
                                                                }
                                                                if (current.hasFlag(512)) {
                                                                    current.halt();
                                                                }
                                                            }
                                                            // Bits 0x8c (140) are cleared on every tile where
                                                            // hasTileFlag reports them: a flag byte of 0x8f
                                                            // becomes 0x03.
                                                            for (int row = 0; row < collisionMap.length; row++) {
                                                                for (int col = 0; col < collisionMap[row].length; col++) {
                                                                    if (hasTileFlag(row, col, 140)) {
                                                                        collisionMap[row][col] &= ~0x8c;
                                                                    }
                                                                }
                                                            }
                                                            // Level, layers and camera are rebuilt in this
                                                            // order, then the camera is centred on the player.
                                                            // The level phase is cleared with setLevelPhase(-1),
                                                            // visibility refreshed and savedEvent run, and only
                                                            // then are weather, HUD and level started.
                                                            updateObjectFlags();
                                                            resetCamera();
                                                            refreshCamera();
                                                            if (player != null) {
                                                                prevMoverX = player.getX();
                                                                prevMoverY = player.getY();
                                                            }
                                                            lastCameraX = toPixel(cameraX);
                                                            lastCameraY = toPixel(cameraY);
                                                            if (player != null) {
                                                                constrainMove(player, player.getX(), player.getY(), true);
                                                            }
                                                            setLevelPhase(-1);
                                                            setControlsEnabled(true);
                                                            executeEvent(savedEvent);
                                                            resetParticles();
                                                            startParticles(weatherType);
                                                            initHud();
                                                            advanceLevelPhase();
                                                        }
                                                        // The camera is clamped even when there was no save
                                                        // data to restore.
                                                        clampCameraToBlocks();
                                                    } else {
                                                        loadingMode = 5;
                                                        targetState = 5;
                                                        requestState(4);
                                                    }
                                                }
                                                break phases;
                                            }
                                        default:
                                            break phases;
                                    }
                                    // Phases 3 and 4 wait here for their end or a skip
                                    cutsceneTimer += frameTime;
                                    boolean finished = false;
                                    // With a skip mode of 0 or more, phase 3 ends only on key 5,
                                    // key 11 or a released tap on zone 202; with a negative mode
                                    // it ends once cutsceneTimer reaches cutsceneDuration.
                                    if (helpIndex >= 0) {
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
                                            requestState(4);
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
                                                int targetX = cutsceneActor.params[4];
                                                int targetY = cutsceneActor.params[5];
                                                if (targetX > -1 || targetY > -1) {
                                                    player.setPosition(targetX, targetY);
                                                }
                                                player.facingDirection = Actor.mirrorFlagBits(cutsceneActor.params[0]);
                                                player.setState(player.state);
                                                for (Actor actor = Actor.activeList[0]; actor != null; actor = actor.next) {
                                                    Player follower;
                                                    if (actor.type == 10 && (follower = (Player) actor).followTarget == player) {
                                                        if (targetX > -1 || targetY > -1) {
                                                            follower.setPosition(targetX, targetY - 20);
                                                        }
                                                        follower.facingDirection = Actor.mirrorFlagBits(cutsceneActor.params[0]);
                                                        follower.setState(player.state);
                                                    }
                                                }
                                                // Subtracting 320 and 180, half of 640 x 360, puts
                                                // cameraTarget at the screen centre; sync and refresh
                                                // then run so lastCameraX/lastCameraY and prevMoverX/prevMoverY start from the
                                                // new spot.
                                                setCameraPosition(cameraTarget.getX() - 320, cameraTarget.getY() - 180);
                                                syncCamera();
                                                clampCameraToZone();
                                                lastCameraX = toPixel(cameraX);
                                                lastCameraY = toPixel(cameraY);
                                                prevMoverX = player.getX();
                                                prevMoverY = player.getY();
                                                resetHotspots();
                                                resetOverlays();
                                            } else {
                                                // Other types may jump the camera to
                                                // cutsceneCameraX/Y (if either is 0 or more) with no
                                                // target set, then give it back to the player. A
                                                // queued scene then starts, and its four pending
                                                // fields are reset.
                                                if (cutsceneCameraX >= 0 || cutsceneCameraY >= 0) {
                                                    followEntity(null);
                                                    setCameraPosition(cutsceneCameraX, cutsceneCameraY);
                                                    clampCameraToZone();
                                                    followEntity(player);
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
                                                    mapTitle = null;
                                                    scrollChars = 0;
                                                    hintText = null;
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
                                // step 3 calls clearDialog.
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
                                                            promptActor.hide();
                                                            promptActor.updateAction();
                                                            break;
                                                        }
                                                        if (promptActor.type == 11) {
                                                            promptActor.hide();
                                                            ((WalkingActor) promptActor).tryUse();
                                                            break;
                                                        }
                                                        if (promptActor.type == 63) {
                                                            promptActor.hide();
                                                            promptActor.tryAttack();
                                                            promptActor.params[12] = -1;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            clearDialog();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                boolean phaseRunning;
                                // A level phase runs when levelPhase is neither -1 nor -2.
                                // levelPhaseTime adds real frameTime, not scaledDelta. While an item
                                // is pending and not active, time still adds up but the phase
                                // neither advances nor blocks input.
                                if (levelPhase != -1 && levelPhase != -2) {
                                    levelPhaseTime += frameTime;
                                    if (hasCurrentScene() && !sceneScrollMode) {
                                        phaseRunning = false;
                                    } else {
                                        // phaseDone compares the time so far with this phase's
                                        // duration. Phases 1 and 2 switch a finished levelUnit
                                        // to animation 1.
                                        boolean phaseDone = levelPhaseTime >= phaseDurations[levelPhase];
                                        if ((levelPhase == 1 || levelPhase == 2) && levelUnit != null
                                                && levelUnit.sprite.isDone()) {
                                            levelUnit.sendCommand(1, -1);
                                        }
                                        switch (levelPhase) {
                                            case 0:
                                                {
                                                    if (phaseDone) {
                                                        setLevelPhase(1);
                                                        phaseRunning = true;
                                                        break;
                                                    }
                                                    // Phase 0 slides the title down 150 pixels from y
                                                    // -60 over its duration: halfway, y is -60 + 75 =
                                                    // 15, and at the end 90. When it is done,
                                                    // setLevelPhase(1) follows.
                                                    int titleOffset = -60 + levelPhaseTime * 150 / phaseDurations[levelPhase];
                                                    dialogX = 320;
                                                    dialogY = titleOffset;
                                                    phaseRunning = true;
                                                    break;
                                                }
                                            // Phases chain 1 to 2 to -2. Phase 3 ends with
                                            // enterState(Integer.MAX_VALUE, 3, nextLevel) on a
                                            // type 3 level, else with setLevelPhase(-1). Phase 4 ends
                                            // with enterState(Integer.MAX_VALUE, 2, 0), the only
                                            // finished phase that leaves that update unblocked.
                                            case 1:
                                                if (phaseDone) {
                                                    setLevelPhase(2);
                                                }
                                                phaseRunning = true;
                                                break;
                                            case 2:
                                                if (phaseDone) {
                                                    setLevelPhase(-2);
                                                }
                                                phaseRunning = true;
                                                break;
                                            case 3:
                                                if (phaseDone) {
                                                    if (levelKinds[levelIndex] == 3) {
                                                        enterState(Integer.MAX_VALUE, 3, pendingEndHelp);
                                                        phaseRunning = true;
                                                        break;
                                                    }
                                                    setLevelPhase(-1);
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
                                    // active, or when player.tryUse() returns true.
                                    if (hasCurrentScene() && !sceneScrollMode) {
                                        inputBlocked = true;
                                    } else if (player.isCaptured()) {
                                        inputBlocked = true;
                                    } else {
                                        inputBlocked = false;
                                    }
                                    // Key 18 or soft key 200, while a scene made skippable by script
                                    // op 66 runs and no cutscene runs, skips it. If op 66 asked for
                                    // it, setMode(0, ...) runs; otherwise all sound stops and a queued
                                    // scene starts unless cutscene phase 2 is running. Both paths
                                    // reset the pair to (false, true) as a scene start does.
                                    if (hasCurrentScene() && sceneSkippable && !isPhaseActive() && isKeyDown(18)
                                            || hasCurrentScene() && !isPhaseActive() && sceneSkippable && pressedSoftKey != null
                                                    && pressedSoftKey.id == 200 && touchReleased) {
                                        if (skipToCutscene) {
                                            setMode(0, -1, -1, -1, false, false);
                                            sceneSkippable = false;
                                            skipToCutscene = true;
                                        } else {
                                            stopPlayback();
                                            sceneSkippable = false;
                                            skipToCutscene = true;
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
                                    // activeEntity.params[5] down by real time and ends at
                                    // sceneOffset through resetScene. Meanwhile play runs at
                                    // 3/16 speed, so 48 ms becomes 9, and a frame over 333 ms sets
                                    // scaledDelta to 333.
                                    if (isSceneActive()) {
                                        sceneTimer += frameTime;
                                        switch (sceneStep) {
                                            case 0:
                                                if (sceneTimer >= 1000) {
                                                    sceneStep = 1;
                                                    sceneTimer = 0;
                                                }
                                                break;
                                            case 1:
                                                if (activeEntity != null) {
                                                    activeEntity.params[5] -= frameTime;
                                                }
                                                if (sceneTimer >= sceneOffset) {
                                                    resetScene();
                                                    break;
                                                }
                                                if (frameTime > 333) {
                                                    scaledDelta = 333;
                                                    break;
                                                }
                                                scaledDelta = frameTime * 3 / 16;
                                                break;
                                            case 2:
                                                if (sceneTimer >= 1000) {
                                                    sceneStep = -1;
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
                                    if (scenePhase == 0 || scenePhase == 2) {
                                        updateCamera();
                                    } else if (!(sceneStep == 0 || sceneStep == 2)) {
                                        applyScale(cursorSprite);
                                        // Weather type 2 moves 200 particles, other nonzero types
                                        // 50; each goes 5 pixels left and 18 down per update. A
                                        // particle with x below 0 or y past 360 is respawned above
                                        // the top unless weather is stopping, and if every
                                        // particle was outside this update, resetParticles runs.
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
                                                } else if (!particlesStopping) {
                                                    // Respawn the particle above the screen
                                                    particleX[i] = 0 + randomRange(0, 1280);
                                                    particleY[i] = 0 + randomRange(0, 16) - 16;
                                                }
                                            }
                                            if (allOutside) {
                                                resetParticles();
                                            }
                                        }
                                        updateMessageTimer();
                                        floating: {
                                            // Each of the ten floating texts counts down by
                                            // scaledDelta and is drawn at its world x minus the
                                            // rounded camera x. A slot empties when its time runs
                                            // out, and the arrays are dropped once all ten are
                                            // empty.
                                            if (floatingSprites != null) {
                                                for (int i = 0; i < 10; i++) {
                                                    if (floatingSprites[i] != null) {
                                                        applyScale(floatingSprites[i]);
                                                        floatingTimes[i] -= scaledDelta;
                                                        floatingSprites[i].x = floatingWorldX[i] - toPixel(cameraX);
                                                        floatingSprites[i].y = floatingSprites[i].y;
                                                        if (floatingTimes[i] <= 0) {
                                                            floatingSprites[i] = null;
                                                            floatingTimes[i] = 0;
                                                            floatingWorldX[i] = -1;
                                                        }
                                                    }
                                                }
                                                for (int i = 0; i < 10; i++) {
                                                    if (floatingSprites[i] != null) {
                                                        break floating;
                                                    }
                                                }
                                                floatingSprites = null;
                                                floatingTimes = null;
                                                floatingWorldX = null;
                                            }
                                        }
                                        // With no pending event, the event queue is processed.
                                        // With one, its animation advances and input goes either
                                        // to an open choice list or to dismissing the message.
                                        if (!hasPendingEvent()) {
                                            if (!isQueueEmpty()) {
                                                dequeueEvent();
                                            }
                                        } else {
                                            cancelCursor.update(frameTime);
                                            if (hasList()) {
                                                // List movement wraps both ways: with three options,
                                                // keys 8 or 1 move index 0 to (0 - 1 + 3) % 3 = 2,
                                                // and keys 14 or 2 move 2 back to 0. Only a released
                                                // tap on a zone from 100 upward commits, zone 100 +
                                                // n picking n.
                                                if (!isKeyPressed(8) && !isKeyPressed(1)) {
                                                    if (isKeyPressed(14) || isKeyPressed(2)) {
                                                        choiceIndex = (choiceIndex + 1) % choiceTextIds.length;
                                                    }
                                                } else {
                                                    choiceIndex = (choiceIndex - 1 + choiceTextIds.length) % choiceTextIds.length;
                                                }
                                                if (pressedArea != null && pressedArea.id >= 100
                                                        && pressedArea.id <= 100 + choiceTextIds.length && touchReleased) {
                                                    if (pressedArea != null) {
                                                        choiceIndex = pressedArea.id - 100;
                                                        pressedArea = null;
                                                        touchReleased = false;
                                                    }
                                                    clearKeyStates();
                                                    dequeueEvent();
                                                    int chosen = choiceIndex;
                                                    resetHotspots();
                                                    resetOverlays();
                                                    choiceTextIds = null;
                                                    choiceIndex = -1;
                                                    // The chosen index is checked against choiceMatch: a
                                                    // match runs choiceEventYes, any other index runs
                                                    // choiceEventNo, each only when its id is positive
                                                    // and after a pending item is restarted. List state
                                                    // is cleared before either event runs.
                                                    if (chosen == choiceMatch) {
                                                        if (choiceEventYes > 0) {
                                                            if (hasCurrentScene()) {
                                                                finishScene(currentScene);
                                                            }
                                                            executeEvent(findEvent(choiceEventYes));
                                                        }
                                                    } else if (choiceEventNo > 0) {
                                                        if (hasCurrentScene()) {
                                                            finishScene(currentScene);
                                                        }
                                                        executeEvent(findEvent(choiceEventNo));
                                                    }
                                                }
                                            } else if (isKeyPressed(5) || isKeyPressed(11)
                                                    || pressedArea != null && pressedArea.id == 201 && touchReleased) {
                                                pressedArea = null;
                                                touchReleased = false;
                                                messageBoxIcon.update(scaledDelta);
                                                dequeueEvent();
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
                                            if (miniGameType == 0) {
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
                                                            // tap at x 250 gives miniPosX 250 - 220 = 30.
                                                            if (touchX > 320 - cursorCenterX && touchY > 220 - cursorCenterY
                                                                    && touchX <= 320 + cursorCenterX
                                                                    && touchY <= 220 + cursorCenterY) {
                                                                miniPosX = touchX - (320 - cursorCenterX);
                                                                miniPosY = touchY - (220 - cursorCenterY);
                                                            }
                                                            cursorHit = findTouchedActor();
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
                                                            if (hitTarget.params[0] == 1) {
                                                                hitTarget.params[1] = 0;
                                                                hitTarget.hide();
                                                            } else if (hitTarget.params[0] != 3 && hitTarget.params[0] == 2) {
                                                                int item = hitTarget.params[6];
                                                                player.pickUpItem(item);
                                                                hitTarget.params[1] = 0;
                                                                stopSound(10);
                                                                playSound(1, 35, false);
                                                            }
                                                            if (hitTarget.params[0] > 0) {
                                                                int linkedId = hitTarget.params[3];
                                                                for (Actor actor = actorListHead; actor != null; actor = actor.alternate) {
                                                                    if (actor.type == 16 && actor.actorId == linkedId && actor.params[1] != 1) {
                                                                        actor.hide();
                                                                        actor.params[1] = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                executeEvent(findEvent(hitTarget.params[4]));
                                                                if (hitTarget.params[5] > 0) {
                                                                    hitActionType = 2;
                                                                    hitActionValue = hitTarget.params[5];
                                                                }
                                                            }
                                                            if (hitTarget.params[0] == 2) {
                                                                stopMinigame();
                                                            }
                                                        }
                                                    }
                                                    sceneUnderMinigame = false;
                                                    // Per axis, speed rises by 2 per update up to 6
                                                    // while a direction on that axis is held, and falls
                                                    // to 0 when no direction is held; masks 0x1010 and
                                                    // 0x404 pick the decreasing direction.
                                                    int keys = Player.readMoveKeys();
                                                    int bits = Player.readNewMoveKeys(keys);
                                                    int oldX = miniPosX;
                                                    int oldY = miniPosY;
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
                                                    miniPosX = Math.abs(newX - cursorCenterX) <= cursorRangeX ? newX
                                                            : newX - cursorCenterX > 0 ? cursorCenterX + cursorRangeX
                                                                    : cursorCenterX - cursorRangeX;
                                                    miniPosY = Math.abs(newY - cursorCenterY) <= cursorRangeY ? newY
                                                            : newY - cursorCenterY > 0 ? cursorCenterY + cursorRangeY
                                                                    : cursorCenterY - cursorRangeY;
                                                    cursorHit = findTouchedActor();
                                                    // In step 2 the kept hit action runs: type 1 runs
                                                    // event hitActionValue, type 2 starts the scene of
                                                    // actor index hitActionValue.
                                                    if (2 == minigameStep) {
                                                        if (hitActionType == 1) {
                                                            executeEvent(findEvent(hitActionValue));
                                                        } else if (hitActionType == 2) {
                                                            startSceneAt(findSceneIndex(hitActionValue), 0, false, false);
                                                        }
                                                    }
                                                }
                                            } else if (miniGameType == 2) {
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
                                                        if (player.characterType == 1) {
                                                            player.sprite.play(12, 1);
                                                        } else {
                                                            player.sprite.play(98 + Player.directionIndex(player.facingDirection), 1);
                                                        }
                                                        if (minigamePower >= 90) {
                                                            strikeFinishing = true;
                                                            resetHotspots();
                                                            resetOverlays();
                                                        } else {
                                                            minigameActor.sprite.play(minigameActor.params[9], 1);
                                                            strikeFinishing = false;
                                                        }
                                                    }
                                                    if (minigameStep == 1) {
                                                        if (targetShown) {
                                                            clearTarget();
                                                        }
                                                        sceneUnderMinigame = true;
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
                                                            goalSprite.play(cursorFrame + 1, -1);
                                                        } else {
                                                            goalSprite.play(cursorFrame, -1);
                                                        }
                                                        // The hit sound plays while the player is on its
                                                        // strike frame, 3 in form 1 and 4 otherwise, and
                                                        // only when the target uses sprite 31.
                                                        if (strikeActive) {
                                                            int strikeFrame;
                                                            if (player.characterType == 1) {
                                                                strikeFrame = 3;
                                                            } else {
                                                                strikeFrame = 4;
                                                            }
                                                            if (player.sprite.frame == strikeFrame && strikeActive
                                                                    && minigameActor.sprite.sprite == spriteSheets[31]) {
                                                                playSound(1, 24, false);
                                                            }
                                                            // A finishing strike switches the target once to the
                                                            // opponent's data[10] animation, applies sprite
                                                            // flags from data[11], and ends the minigame when
                                                            // both animations finish. A weak strike returns to
                                                            // charging from 0 when the player's animation ends
                                                            // and sets both back to their rest animations.
                                                            if (strikeFinishing) {
                                                                if (player.sprite.frame == strikeFrame
                                                                        && minigameActor.sprite.animation != player.nearbyLever.params[10]) {
                                                                    minigameActor.sprite.play(player.nearbyLever.params[10], 1);
                                                                    applySpriteFlags(minigameActor, minigameActor.sprite.sprite,
                                                                            minigameActor.params[11], minigameActor.getX(),
                                                                            minigameActor.getY(), false, 1);
                                                                }
                                                                if (player.sprite.isDone() && minigameActor.sprite.isDone()) {
                                                                    stopMinigame();
                                                                }
                                                            } else {
                                                                if (player.sprite.isDone() && strikeActive) {
                                                                    strikeActive = false;
                                                                    minigameCharging = true;
                                                                    minigamePower = 0;
                                                                }
                                                                if (player.sprite.isDone()) {
                                                                    minigameActor.sprite.play(minigameActor.params[11], 1);
                                                                    if (player.characterType == 1) {
                                                                        player.sprite.play(0, 1);
                                                                    } else {
                                                                        player.sprite.play(
                                                                                96 + Player.directionIndex(player.facingDirection), 1);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (player != null) {
                                                            player.getSpeed();
                                                        }
                                                        if (minigameActor != null) {
                                                            minigameActor.getSpeed();
                                                        }
                                                        if (goalSprite != null) {
                                                            goalSprite.update(frameTime);
                                                        }
                                                    }
                                                }
                                            } else if (miniGameType == 1) {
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
                                                    if (leftCursor != null && leftBrick != null) {
                                                        zoneTop = (short) ((short) leftCursor.sprite.getPointY(10, leftCursor.frame) + 120);
                                                        zoneHeight = (short) leftCursor.sprite.getFrameHeight(
                                                                leftCursor.sprite.getPointFrame(leftCursor.animation, 0));
                                                        zoneBottom = (short) (zoneTop + zoneHeight);
                                                        markerHeight = (short) leftBrick.sprite.getFrameHeight(
                                                                leftBrick.sprite.getPointFrame(leftBrick.animation, 0));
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
                                                                    rightBar.play(7, -1);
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
                                                                leftBar.play(6, -1);
                                                                cursorFrame = 34;
                                                                goalSprite.play(cursorFrame, -1);
                                                                int cursorWidth = goalSprite.sprite.getFrameWidth(
                                                                        goalSprite.sprite.getPointFrame(goalSprite.animation, 0));
                                                                goalSprite.x = 396 + (cursorWidth >> 1);
                                                                goalSprite.y = zoneTop + zoneHeight / 2;
                                                                resetHotspots();
                                                                resetOverlays();
                                                                itemHeight = (short) spriteSheets[15].getFrameHeight(spriteSheets[15].getPointFrame(9, 0));
                                                                itemWidth = (short) spriteSheets[15].getFrameWidth(spriteSheets[15].getPointFrame(9, 0));
                                                                addHotspot(396 - itemWidth, 120 + itemHeight / 2, itemWidth << 1,
                                                                        itemHeight, 213);
                                                                drawn = true;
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
                                                                leftBar.play(1, -1);
                                                                rightBar.play(3, -1);
                                                                cursorFrame = 28;
                                                                goalSprite.play(cursorFrame, -1);
                                                                int cursorWidth = goalSprite.sprite.getFrameWidth(
                                                                        goalSprite.sprite.getPointFrame(goalSprite.animation, 0));
                                                                goalSprite.x = 244 - (cursorWidth >> 1);
                                                                goalSprite.y = zoneTop + zoneHeight / 2;
                                                                minigameCharging = false;
                                                                resetHotspots();
                                                                resetOverlays();
                                                                itemHeight = (short) spriteSheets[15].getFrameHeight(spriteSheets[15].getPointFrame(9, 0));
                                                                itemWidth = (short) spriteSheets[15].getFrameWidth(spriteSheets[15].getPointFrame(9, 0));
                                                                addHotspot(244 - itemWidth, 120 + itemHeight / 2, itemWidth << 1,
                                                                        itemHeight, 212);
                                                                drawn = true;
                                                            }
                                                        }
                                                    }
                                                    if (minigameStep == 1) {
                                                        clearTarget();
                                                        sceneUnderMinigame = false;
                                                        int barWidth = leftBar.sprite.getFrameWidth(
                                                                leftBar.sprite.getPointFrame(leftBar.animation, 0));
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
                                                            if (leftBar.animation != 6) {
                                                                if (enemyMarkerY <= 120) {
                                                                    enemyMarkerDown = true;
                                                                } else if (enemyMarkerY >= leftBar.sprite.getFrameHeight(
                                                                        leftBar.sprite.getPointFrame(leftBar.animation, 0)) + 120) {
                                                                    enemyMarkerDown = false;
                                                                }
                                                                if (enemyMarkerDown) {
                                                                    enemyMarkerY += markerSpeed + 3;
                                                                } else {
                                                                    enemyMarkerY -= markerSpeed + 3;
                                                                }
                                                                if (enemyMarkerY >= zoneTop && enemyMarkerY <= zoneBottom - markerHeight) {
                                                                    goalSprite.play(cursorFrame + 1, -1);
                                                                } else {
                                                                    goalSprite.play(cursorFrame, -1);
                                                                }
                                                            } else if (rightBar.animation != 7) {
                                                                if (playerMarkerY <= 120) {
                                                                    playerMarkerDown = true;
                                                                } else if (playerMarkerY >= rightBar.sprite.getFrameHeight(
                                                                        rightBar.sprite.getPointFrame(rightBar.animation, 0)) + 120) {
                                                                    playerMarkerDown = false;
                                                                }
                                                                if (playerMarkerDown) {
                                                                    playerMarkerY += markerSpeed + 3;
                                                                } else {
                                                                    playerMarkerY -= markerSpeed + 3;
                                                                }
                                                                if (playerMarkerY >= zoneTop && playerMarkerY <= zoneBottom - markerHeight) {
                                                                    goalSprite.play(cursorFrame + 1, -1);
                                                                } else {
                                                                    goalSprite.play(cursorFrame, -1);
                                                                }
                                                            }
                                                        }
                                                        // With both locked, both markers snap to the zone
                                                        // top and the countdown marker rises 3 pixels per
                                                        // update; on reaching the top the minigame stops and
                                                        // completeRound runs.
                                                        if (leftBar.animation == 6 && rightBar.animation == 7) {
                                                            enemyMarkerY = zoneTop;
                                                            playerMarkerY = zoneTop;
                                                            if (barPadding > zoneTop) {
                                                                barPadding -= 3;
                                                            } else {
                                                                barPadding = zoneTop;
                                                                stopMinigame();
                                                                ((CombatUnit) minigameActor).completeRound();
                                                            }
                                                        }
                                                        bottomBar.x = 320;
                                                        bottomBar.y = barPadding;
                                                        // While charging, the bars close in from 185 and 455
                                                        // by the current power; afterwards they stay fixed
                                                        // at 244 and 396, both at y 120.
                                                        if (minigameCharging) {
                                                            leftBar.x = 185 + minigamePower;
                                                            leftBar.y = 120;
                                                            rightBar.x = 455 - minigamePower;
                                                            rightBar.y = 120;
                                                        } else {
                                                            leftBar.x = 244;
                                                            leftBar.y = 120;
                                                            rightBar.x = 396;
                                                            rightBar.y = 120;
                                                        }
                                                        leftBrick.x = 246;
                                                        leftBrick.y = enemyMarkerY;
                                                        rightBrick.x = 394;
                                                        rightBrick.y = playerMarkerY;
                                                        goalSprite.update(frameTime);
                                                        leftBar.update(frameTime);
                                                        rightBar.update(frameTime);
                                                        leftBrick.update(frameTime);
                                                        rightBrick.update(frameTime);
                                                        leftCursor.update(frameTime);
                                                        rightCursor.update(frameTime);
                                                        // The round timer runs only until both markers are
                                                        // locked; once it is negative the minigame stops and
                                                        // endRound runs.
                                                        if (leftBar.animation != 6 || rightBar.animation != 7) {
                                                            if (duelTimeLeft >= 0L) {
                                                                duelTimeLeft -= frameTime;
                                                            } else {
                                                                stopMinigame();
                                                                ((CombatUnit) minigameActor).endRound();
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (miniGameType != 3) {
                                                new StringBuffer().append("wrong mini game type in Minigames_Update(): ")
                                                        .append(miniGameType);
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
                                                if (player.targetPoint != null && player.targetPoint.sprite != null
                                                        && !player.targetPoint.isHidden()) {
                                                    target = player.targetPoint;
                                                } else if (player.nearbyWalker != null) {
                                                    if (player.nearbyWalker.isHidden() && player.nearbyWalker.params[0] > 0 && player.nearbyWalker.useMode == 3) {
                                                        target = player.nearbyWalker;
                                                    }
                                                } else if (player.nearbyLever != null) {
                                                    target = player.nearbyLever;
                                                } else if (player.followTarget != null && player.state != 10 && player.state != 11) {
                                                    target = player.followTarget;
                                                } else if (assistMode) {
                                                    if (container != null) {
                                                        target = container;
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
                                                        if (player.isAiming()) {
                                                            setTarget(target, -75, 67);
                                                        } else if (player.isShooting()) {
                                                            setTarget(target, -75, 69);
                                                        }
                                                        if (player.state == 115 || player.state == 116) {
                                                            setTarget(target, 0, 70);
                                                        }
                                                        if (player.state == 114 || player.state == 117) {
                                                            setTarget(target, -75, 68);
                                                        }
                                                        if (target.chaseState == 2) {}
                                                    } else {
                                                        setTarget(target, -75, 5);
                                                    }
                                                } else if (targetShown) {
                                                    if (target == null) {
                                                        clearTarget();
                                                    } else {
                                                        if (assistMode) {
                                                            if (player.isAiming()) {
                                                                setTarget(target, -75, 67);
                                                            } else if (player.isShooting()) {
                                                                setTarget(target, -75, 69);
                                                            }
                                                            if (player.state == 115 || player.state == 116) {
                                                                setTarget(target, 0, 70);
                                                            }
                                                            if (player.state == 114 || player.state == 117) {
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
                                                && (!hasCurrentScene() || sceneScrollMode) && (levelTimeLeft -= scaledDelta) <= 0) {
                                            int sceneIndex;
                                            // When the limit reaches 0, the scene of actor
                                            // timeoutActorId starts, or
                                            // enterState(Integer.MAX_VALUE, 2, 0) runs if no such
                                            // actor exists.
                                            if ((sceneIndex = findSceneIndex(timeoutActorId)) >= 0) {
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
                        if (key == 18 || forceRedraw && !playPaused
                                || pressedSoftKey != null && pressedSoftKey.id == 1001 && touchReleased) {
                            pressedSoftKey = null;
                            touchReleased = false;
                            if (!inputBlocked) {
                                playPaused = true;
                                saveAndStop();
                                requestState(10);
                                savedMenuChoices[2] = -1;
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
                    (endingAnimation = new Animation()).setSprite(spriteSheets[3]);
                    endingAnimation.play(0 + counts[12], 1);
                    endingAnimation.x = 498;
                    endingAnimation.y = 259;
                    endingStep = 0;
                    endingLine = -1;
                    setSoftKeys(-1, -1, false);
                    fadeDirection = 1;
                    fadeOpacity = 0L;
                }
                if (event == 3) {
                    endingText = null;
                    endingAnimation = null;
                    spriteSheets[4] = null;
                }
                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        // Answer 1 to dialog 101 returns to main menu 5. Any other answered dialog
                        // of type 0 moves to state 16 with looping track 0 the first time only,
                        // setting and saving endingSeen.
                        if (dialogId == 101) {
                            if (dialogAnswer == 1) {
                                requestState(5);
                            }
                        } else if (dialogLayout == 0 && !endingSeen) {
                            requestState(16);
                            musicTrack = 0;
                            musicCounter = 12;
                            musicLoop = true;
                            endingSeen = true;
                            saveSettings();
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
                            endingAnimation.update(frameTime);
                            endingStep = 5;
                            if (nextLevelIndex(levelIndex) >= 0) {
                                setSoftKeys(8, 4, false);
                                break;
                            }
                            if (endingSeen) {
                                setSoftKeys(8, -1, false);
                                break;
                            }
                            setSoftKeys(-1, 4, false);
                            break;
                        case 5:
                            {
                                int next = nextLevelIndex(levelIndex);
                                // Key 19, when a next level exists or the game is complete, or any
                                // released soft key asks dialog 101. Keys 18, 5, 11 or a released
                                // tap load the next level through the loader (loadingMode 4,
                                // target 14); with none and the game not complete, text 268
                                // formatted with 4 is shown.
                                if (key == 19 && (next >= 0 || endingSeen) || pressedSoftKey != null && touchReleased) {
                                    pressedSoftKey = null;
                                    touchReleased = false;
                                    showQuestion(101, 0, true);
                                    dialogShown = true;
                                    break;
                                }
                                if (key != 18 && key != 5 && key != 11 && (pressedArea == null || !touchReleased)) {
                                    break;
                                }
                                pressedArea = null;
                                touchReleased = false;
                                if (next >= 0) {
                                    selectLevel(next);
                                    loadingMode = 4;
                                    targetState = 14;
                                    requestState(4);
                                    break;
                                }
                                if (!endingSeen) {
                                    showToast(formatTagged(getStringEntry(268), 4));
                                    dialogShown = true;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (event == 2) {
                    drawResults();
                }
                return;
            case 16:
                handleInfoState(event);
                return;
            case 21:
                if (event == 0) {
                    // Help stops all sound on entry. On leave the four help sprites are released
                    // unless it was opened from pause state 10; page and helpFromPause reset
                    // either way.
                    stopPrimary();
                    stopSecondary();
                    setSoftKeys(2, -1, false);
                }
                if (event == 3) {
                    if (previousState != 10) {
                        spriteSheets[27] = null;
                        spriteSheets[34] = null;
                        spriteSheets[30] = null;
                        spriteSheets[11] = null;
                    }
                    helpPage = 0;
                    helpFromPause = false;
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
                            requestState(10);
                        } else {
                            requestState(5);
                            playMusic(1, false);
                        }
                    }
                }
                if (event == 2) {
                    if (previousState == 10) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 640, 360);
                    } else {
                        drawMenuBackdrop();
                    }
                    // Page content is clipped to the band from y 37 to 323, between the title and
                    // the arrows. Text wraps at 580, 505, 555 or 535 pixels depending on the page
                    // layout.
                    setClip(0, 37, 640, 286);
                    switch (helpPage) {
                        case 0:
                            {
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(246), 580), 320, 157, 3);
                                // Animated frames use (blinkTick >> 2) modulo the frame count, so
                                // each frame lasts four ticks and the animation loops.
                                spriteSheets[27].drawPoint(screenGraphics, 65, (blinkTick >> 2) % spriteSheets[27].getPointCount(65), 320, 225, 0, 0, 0);
                                break;
                            }
                        case 1:
                            {
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(247), 580), 320, 157, 3);
                                spriteSheets[27].drawPoint(screenGraphics, 65, (blinkTick >> 2) % spriteSheets[27].getPointCount(65), 320, 225, 0, 0, 0);
                                break;
                            }
                        case 2:
                            {
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[51].drawPoint(screenGraphics, 3, (blinkTick >> 2) % spriteSheets[51].getPointCount(3), 320, 225, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(248), 580), 320, 157, 3);
                                spriteSheets[27].drawPoint(screenGraphics, 65, (blinkTick >> 2) % spriteSheets[27].getPointCount(65), 320, 225, 0, 0, 0);
                                spriteSheets[51].drawPoint(screenGraphics, 4, (blinkTick >> 2) % spriteSheets[51].getPointCount(4), 320, 352, 0, 0, 0);
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(250), 580), 320, 277, 3);
                                break;
                            }
                        case 3:
                            {
                                spriteSheets[51].drawFrame(screenGraphics, 62, 60, 112, 0, 0, 0);
                                spriteSheets[50].drawFrame(screenGraphics, 21, 60, 112, 0, 0, 0);
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(251), 505), 112, 112, 6);
                                spriteSheets[51].drawFrame(screenGraphics, 66, 60, 180, 0, 0, 0);
                                spriteSheets[50].drawFrame(screenGraphics, 46, 60, 180, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(252), 505), 112, 180, 6);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(253), 505), 112, 260, 6);
                                break;
                            }
                        case 4:
                            {
                                spriteSheets[51].drawFrame(screenGraphics, 54, 60, 72, 0, 0, 0);
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(254), 505), 112, 77, 6);
                                spriteSheets[51].drawFrame(screenGraphics, 55, 60, 170, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(255), 505), 112, 170, 6);
                                spriteSheets[51].drawFrame(screenGraphics, 56, 60, 260, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(256), 505), 112, 260, 6);
                                break;
                            }
                        case 5:
                            {
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(261), 555), 62, 182, 6);
                                spriteSheets[51].drawFrame(screenGraphics, 26, 320, 80, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(262), 555), 62, 240, 6);
                                break;
                            }
                        case 6:
                            {
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[34].drawPoint(screenGraphics, 0, (blinkTick >> 2) % spriteSheets[34].getPointCount(0), 45, 120, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(257), 535), 90, 102, 6);
                                spriteSheets[34].drawPoint(screenGraphics, 1, (blinkTick >> 2) % spriteSheets[34].getPointCount(1), 45, 180, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(258), 535), 90, 165, 6);
                                spriteSheets[34].drawPoint(screenGraphics, 2, (blinkTick >> 2) % spriteSheets[34].getPointCount(2), 45, 232, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(259), 535), 90, 225, 6);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(267), 535), 320, 270, 3);
                                break;
                            }
                        case 7:
                            {
                                spriteSheets[5].selectPalette(1);
                                spriteSheets[34].drawPoint(screenGraphics, 8, (blinkTick >> 2) % spriteSheets[34].getPointCount(8), 45, 112, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(260), 535), 90, 97, 6);
                                spriteSheets[27].drawPoint(screenGraphics, 13, (blinkTick >> 2) % spriteSheets[27].getPointCount(13), 45, 180, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(263), 535), 90, 180, 6);
                                spriteSheets[30].drawPoint(screenGraphics, 0, (blinkTick >> 2) % spriteSheets[30].getPointCount(0), 45, 255, 0, 0, 0);
                                spriteSheets[5].drawMultilineText(screenGraphics, spriteSheets[5].wrapString(getStringEntry(264), 535), 90, 255, 6);
                                break;
                            }
                        default:
                            break;
                    }
                    setClip(0, 0, 640, 360);
                    spriteSheets[6].selectPalette(0);
                    // The page counter shows the page numbered from 1, such as "3 / 8" on page 2.
                    spriteSheets[6].drawTextLine(screenGraphics, new StringBuffer().append(helpPage + 1).append(" / ").append(8).toString(),
                            320, 323, 3, true);
                    // Each arrow shows its pressed frame, 2 or 3, while its zone is pressed, else
                    // 52 or 53. The 60 x 60 hotspots at (215, 293) and (365, 293) are centred on
                    // the arrows at (245, 323) and (395, 323), and are added again on every paint.
                    spriteSheets[50].drawFrame(screenGraphics, pressedArea != null && pressedArea.id == 62 ? 2 : 52, 245, 323, 0, 0, 0);
                    addHotspot(215, 293, 60, 60, 62);
                    spriteSheets[50].drawFrame(screenGraphics, pressedArea != null && pressedArea.id == 63 ? 3 : 53, 395, 323, 0, 0, 0);
                    addHotspot(365, 293, 60, 60, 63);
                    drawn = true;
                    spriteSheets[6].selectPalette(1);
                    spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(81), 320, 30, 3, true);
                }
                return;
            default:
                new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                return;
        }
    }

/*
 * Loads and unloads game assets one step at a time, and reads and writes little-endian values
 * through a cursor over a shared byte buffer. resetStep picks a step count for the current
 * loadingMode and clears the buffer cursor. Each runStep call then does one numbered step and
 * advances progressValue, setting loadingFinished once the count is reached, so a long load is spread over
 * many calls. Steps open a resource with loadResource, pull numbered blocks with readBlock, build
 * Sprite objects through loadSpriteAt into the shared spriteSheets slots, and close the resource
 * before the next one opens. At startup the save record passes through setData and the read
 * helpers, which all advance one cursor, dataPos, over dataBuffer.
 */


/**
 * All fields are static, so every instance and every call shares one loading progress, one set of
 * sprite slots and one data cursor.
 */


    /**
     * Returns true when id appears in the levelGrid row selected by levelKinds[levelIndex]. For
     * example, if that value is 2 and levelGrid[2] holds 11 and 23, only slots 11 and 23 get
     * sheets and the other candidates are set to null. An empty row makes every slot absent.
     */
    private static boolean isInLevel(int id) {
        int[][] grid = levelGrid;
        int level = levelIndex;
        int[] ids = grid[levelKinds[level]];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return true;
        }
        return false;
    }


    /**
     * Must run after loadingMode changes and before runStep. It rewinds progressValue to 0, clears
     * loadingFinished and sets the step count for the new state.
     */
    private static void resetStep() {
        loadingFinished = false;
        transitionReady = true;
        progressValue = 0;
        // number of loading steps for the current state
        switch (loadingMode) {
            // States outside 0 to 6 match no case and keep whatever progressMax was set before.
            case 0:
                progressMax = 6;
                break;
            case 1:
                progressMax = 4;
                break;
            case 2:
                // A count of 0 still lets runStep run step 0 once, because the counter is
                // incremented before it is compared.
                progressMax = 0;
                break;
            case 3:
                progressMax = 0;
                break;
            case 4:
                progressMax = 25;
                break;
            case 5:
                progressMax = 4;
                break;
            case 6:
                progressMax = 3;
                break;
        }
        // Both buffers and the saved position are dropped, so a restoreData before any setData
        // leaves dataBuffer null.
        dataBuffer = null;
        dataPos = 0;
        savedDataBuffer = null;
        savedDataOffset = 0;
    }


    /**
     * Runs exactly one step for loadingMode at progressValue, then advances the counter. For
     * example, state 1 has progressMax 4, so steps 0 to 3 run on four calls and loadingFinished becomes
     * true after the fourth. Numbers with no case, such as step 2 in state 0, still use up a call.
     */
    private static void runStep() {
        try {
            if (loadingMode == 0) {
                switch (progressValue) {
                    case 0:
                        // A resource stays open from loadResource until closeResource, and the
                        // readBlock calls made by loadSprite read from whichever one is open.
                        loadResource("/4");
                        spriteSheets[0] = loadSprite(0, 1, true, true);
                        spriteSheets[1] = loadSprite(1, 1, true, true);
                        closeResource();
                        break;

                    case 1: {
                        byte[] data;
                        // If the record is missing, shorter than the 35 bytes read below, or has a
                        // first byte other than 6, initGameState and saveSettings run instead of
                        // parsing it.
                        if ((data = readRecord("SherlockHolmes")) == null || data.length < 35 || data[0] != 6) {
                            initGameState();
                            saveSettings();
                        } else {
                            // Layout, little-endian: byte 0 is the value checked against 6 and
                            // byte 1 the slot. Bytes 2 to 8 hold flags and unlockedLevels, with byte 3
                            // skipped. Bytes 9 and 10 hold totalScore, and bytes 11 to 34 hold six
                            // ints for supplyCounts. That gives 11 + 6 * 4 = 35 bytes, the minimum
                            // tested above.
                            setData(data, 0);
                            // Steps past the leading byte that was already tested against 6.
                            readUByte();
                            languageIndex = readUByte();
                            soundEnabled = readBoolean();
                            readByte();
                            flagH = readBoolean();
                            backPressed = readBoolean();
                            flagSoundOn = readBoolean();
                            unlockedLevels = readUByte();
                            endingSeen = readBoolean();
                            totalScore = readShort();
                            readInts(supplyCounts, 0, 6);
                            // Puts back whatever buffer and position setData displaced. Right
                            // after resetStep that is null with position 0.
                            restoreData();
                            // The slot read from the record is replaced here by defaultLanguage[0], and
                            // that value decides the text table loaded below.
                            languageIndex = defaultLanguage[0];
                        }
                        // load the text table named by the saved slot
                        String path = "/" + getLabel(languageIndex);
                        clearStringTable();
                        loadResource(path);
                        seekBlock(0);
                        readStringTable(resourceStream);
                        closeResource();
                        break;
                    }

                    case 3: {
                        spriteSheets[5] = new Sprite();
                        spriteSheets[5].setFont("/font_small.bin");
                        // The colour values go to setFontColors unchanged. Only the first font
                        // also gets initFontCache; the menu font does not.
                        int bigColors[] = {-11575599, -16777216, -1, -16777216, -7829368, -16777216, -16777216, -16777216,
                                -16711936, -16777216, -65536, -16777216, -6241281, -16777216};
                        spriteSheets[5].setFontColors(bigColors);
                        spriteSheets[5].initFontCache();
                        spriteSheets[6] = new Sprite();
                        spriteSheets[6].setFont("/font_menu.bin");
                        int smallColors[] = {-11548207, -1, -16761439, -11548207, -7829368, -16777216, -65536, -16777216,
                                -1, -16777216};
                        spriteSheets[6].setFontColors(smallColors);
                        break;
                    }
                }
            } else if (loadingMode == 1) {
                switch (progressValue) {
                    case 0:
                        loadResource("/1");
                        sineTable = (int[]) readObject(0);
                        readObject(1);
                        closeResource();
                        // The seed is the current time, so each launch seeds the generator
                        // differently.
                        seedRandom(System.currentTimeMillis());
                        break;

                    case 1:
                        loadMenu();
                        break;

                    case 2:
                        drawFlags = 0;
                        // Of the twelve items2 rows, only 8 and 10 are allocated here, with 6 and
                        // 2 entries, and each is allocated before applyStyle is called on it.
                        effectParams = new int[12][];
                        effectParams[8] = new int[6];
                        applyStyle(8);
                        effectParams[10] = new int[2];
                        applyStyle(10);
                        lowDrawFlags = 0;
                        loadResources();
                        break;

                    case 3:
                        closeResource();
                        break;
                }
            } else if (loadingMode == 2 || loadingMode == 3) {
                // nothing to load in these states
            } else if (loadingMode == 4) {
                switch (progressValue) {
                    case 0:
                        lastFinishedLevel = -1;
                        // Audio is stopped and menu sheet 2 is dropped before the level text is
                        // appended, with System.gc requested around the large loads.
                        stopPrimary();
                        stopSecondary();
                        spriteSheets[2] = null;
                        System.gc();
                        // The appended range uses 1 + levelKinds[levelIndex] as its last argument,
                        // so a value of 3 gives 4.
                        appendResource("/" + getLabel(languageIndex), 0, 1 + levelKinds[levelIndex]);

                        Animation.reset();
                        eventEntryCount = 0;
                        System.gc();
                        break;

                    case 1:
                        loadResource("/7");
                        break;

                    case 2:
                        // Five blocks of the open resource go to slots 11 to 15, with block 0
                        // feeding slot 11. Sheets not listed for the level are set to null.
                        for (int slot = 11, index = 0; index < 5; slot += 1, index += 1) {
                            if (isInLevel(slot)) {
                                spriteSheets[slot] = loadSprite(index, 15, true, true, false);
                                if (slot == 11) {
                                    spriteSheets[slot].cacheFrameModules(0, 2, -1);
                                    // Slot 11 always caches module set 2, and then set 3, or set 4
                                    // when levelIndex is 1 or 6.
                                    if (levelIndex != 1 && levelIndex != 6) {
                                        spriteSheets[slot].cacheFrameModules(0, 3, -1);
                                    } else {
                                        spriteSheets[slot].cacheFrameModules(0, 4, -1);
                                    }
                                }
                            } else {
                                spriteSheets[slot] = null;
                            }
                        }
                        break;

                    case 3:
                        closeResource();
                        break;

                    case 4:
                        loadResource("/8");
                        break;

                    case 5:
                        // slots 17..21 are loaded from their own resources later
                        for (int slot = 16, index = 0; index < 33; slot += 1, index += 1) {
                            if (isInLevel(slot) && (slot < 17 || slot > 21)) {
                                spriteSheets[slot] = loadSprite(index, 15, true, true, false);
                                if (slot == 23) {
                                    spriteSheets[slot].cacheModules(0, 66, 78, -1);
                                    spriteSheets[slot].cacheFrameModules(0, 100, -1);
                                    spriteSheets[slot].cacheFrameModules(0, 101, -1);
                                    spriteSheets[slot].cacheFrameModules(0, 102, -1);
                                }
                                if (slot == 40) {
                                    spriteSheets[slot].cacheAllFrames(0, 0, -1);
                                }
                            } else {
                                spriteSheets[slot] = null;
                            }
                        }
                        break;

                    case 6:
                        closeResource();
                        break;

                    case 7:
                        loadResource("/9");
                        break;

                    case 8:
                        // Index restarts at 0 because this is a different resource, so slots 17
                        // and 18 read blocks 0 and 1.
                        for (int slot = 17, index = 0; slot <= 18; slot += 1, index += 1) {
                            if (isInLevel(slot)) {
                                spriteSheets[slot] = loadSprite(index, 15, true, true, false);
                            } else {
                                spriteSheets[slot] = null;
                            }
                        }
                        break;

                    case 9:
                        closeResource();
                        break;

                    case 10:
                        loadResource("/10");
                        break;

                    case 11:
                        // Slots 19 to 21 read blocks 0 to 2 of this resource.
                        for (int slot = 19, index = 0; slot <= 21; slot += 1, index += 1) {
                            if (isInLevel(slot)) {
                                spriteSheets[slot] = loadSprite(index, 15, true, true, false);
                            } else {
                                spriteSheets[slot] = null;
                            }
                        }
                        break;

                    case 12:
                        closeResource();
                        break;

                    case 13:
                        // Fresh per-level tables. levelStartEvent starts at -1 and is later passed to
                        // writeSaveData and executeEvent in step 24.
                        actorTemplates = new int[30][];
                        actorTemplates[0] = new int[0];
                        mapRows = new int[20][];
                        eventCount = 0;
                        eventRecords = new byte[200][];
                        levelStartEvent = -1;
                        cameraZoneIds = new int[100];
                        cameraZoneBounds = new int[100][];
                        cameraZoneTriggers = new int[100][];
                        cameraZone = -1;
                        cameraZoneCount = 0;
                        stopMinigame();
                        loadResource("/22");
                        break;

                    case 14: {
                        // Block 0 is loaded for every level, then block 1 + 2 *
                        // levelKinds[levelIndex]. With a value of 3 that is block 7, and step 16
                        // reads the script from block 8.
                        loadLevel(readBlock(0));
                        break;
                    }

                    case 15: {
                        loadLevel(readBlock(1 + (levelKinds[levelIndex] << 1)));
                        break;
                    }

                    case 16: {
                        // addAllWidgets runs before the script block is read and passed to
                        // loadScript.
                        addAllWidgets();
                        loadScript(readBlock(2 + (levelKinds[levelIndex] << 1)));
                        break;
                    }

                    case 17:
                        closeResource();
                        break;

                    case 18:
                        loadResource("/11");
                        break;

                    case 19:
                        // Each levelOffset spans 6 blocks. With levelOffset 1, sheets 7 and 9 come
                        // from blocks 8 and 10.
                        spriteSheets[7] = loadSprite(2 + (levelOffset * 6), 1, true, true);
                        spriteSheets[9] = loadSprite(4 + (levelOffset * 6), 1, true, true);
                        break;

                    case 20:
                        closeResource();
                        break;

                    case 21: {
                        // The resource number is 12 plus levelIndex, so levelIndex 2 opens /14.
                        int levelFile = Integer.parseInt("/12".substring(1)) + levelIndex;
                        loadResource("/" + levelFile);
                        break;
                    }

                    case 22: {
                        // Layer i uses sheet 7 + i and blocks 3i to 3i + 2; for example, layer 2
                        // uses sheet 9 and blocks 6, 7 and 8. Layers whose sheet is null are
                        // skipped, and only layer 3 gets flag -1.
                        for (int i = 0; i < 5; i++) {
                            Sprite sprite = spriteSheets[i + 7];
                            if (sprite != null) {
                                byte[] d0 = readBlock(0 + (i * 3));
                                byte[] d1 = readBlock(1 + (i * 3));
                                byte[] d2 = readBlock(2 + (i * 3));
                                int flag = (i == 3) ? -1 : 0;
                                Animation.setLayer(i, d0, d1, d2, sprite, flag);
                            }
                        }
                        // The map is sized from entries 2 and 3 of Animation.layerInfo[0]. It is
                        // allocated before convertTiles(4) is called, and layer 4 is cleared only
                        // afterwards.
                        int rows = Animation.layerInfo[0][2];
                        int cols = Animation.layerInfo[0][3];
                        // Dropping the old map first lets its memory be reclaimed before the new
                        // array is allocated.
                        collisionMap = null;
                        collisionMap = new byte[rows][cols];
                        convertTiles(4);
                        Animation.clearLayer(4);
                        updateObjectFlags();
                        break;
                    }

                    case 23:
                        closeResource();
                        break;

                    case 24:
                        // Sheet 16 caches palette 1 only when altPalette is set and it has
                        // more than one palette; otherwise it caches palette 0. Its temporary data
                        // is released after either.
                        if (altPalette && spriteSheets[16].paletteCount > 1) {
                            spriteSheets[16].cacheModules(1, 0, -1, -1);
                        } else {
                            spriteSheets[16].cacheModules(0, 0, -1, -1);
                        }
                        spriteSheets[16].releaseTempData();
                        canSelect = true;
                        counts = new int[13];
                        resetCamera();
                        Actor.linkTargets();
                        resetQuickTimeEvent();
                        initEventQueue();
                        Actor.loadSkin();
                        clearMessageState();
                        clearSprites();
                        cutsceneDuration = 0;
                        cutsceneTimer = 0;
                        cutsceneType = 0;
                        cutscenePhase = -1;
                        modeType = -1;
                        cutsceneCameraX = -1;
                        cutsceneCameraY = -1;
                        pendingScene = -1;
                        pendingSceneArg = 0;
                        pendingSceneFade = false;
                        pendingSceneReset = false;
                        scrollChars = 0;
                        cutsceneActor = null;
                        hintText = null;
                        sceneTimer = 0;
                        sceneOffset = 0;
                        sceneStep = -1;
                        activeEntity = null;
                        setControlsEnabled(true);
                        // saveStats receives keyActor and altActor only after findSpecialActors
                        // has run, and the save write and executeEvent both use levelStartEvent.
                        findSpecialActors();
                        saveStats(keyActor);
                        saveStats(altActor);
                        writeSaveData(false, levelStartEvent);
                        executeEvent(levelStartEvent);
                        setLevelPhase(-1);
                        clearDialog();
                        // Sheet 34 is filled in level step 5 when it is listed for the level, or
                        // by state 6.
                        cursorSprite = new Animation();
                        cursorSprite.setSprite(spriteSheets[34]);
                        cursorSprite.play(16, -1);
                        // Room for five actor sprites and matching frame arrays is allocated
                        // before advanceLevelPhase runs.
                        cachedFrameSprites = new Sprite[5];
                        cachedFrameInfo = new int[5][];
                        cachedFramePixels = new int[5][];
                        advanceLevelPhase();
                        break;
                }
            } else if (loadingMode == 5) {
                switch (progressValue) {
                    case 0:
                        // Unloading runs in three steps: level objects and references first, then
                        // sheets 7 to 48, then animation layers 0 to 3. progressMax is 4, so step
                        // 3 does nothing.
                        Actor.clearBuckets();
                        clearBullets();
                        Actor.clearSkin();
                        eventRecords = null;
                        eventCount = 0;
                        levelStartEvent = -1;
                        clearWidgets();
                        clearList();
                        codeBytes = null;
                        codeOffsets = null;
                        entryActive = null;
                        entryLength = null;
                        entryTimes = null;
                        entryKinds = null;
                        entryFlags = null;
                        actorIndexes = null;
                        entryKeyframePos = null;
                        entryStepX = null;
                        entryStepY = null;
                        scriptIds = null;
                        sceneEntryCounts = null;
                        currentScene = -1;
                        scenePhase = -1;
                        scenePhaseTimer = 0;
                        awaitedActor = null;
                        fastForwarding = false;
                        clearTarget();
                        cameraTarget = null;
                        sceneTimer = 0;
                        sceneOffset = 0;
                        sceneStep = -1;
                        activeEntity = null;
                        Player.clearTargets(true);
                        Player.clearVisibleEnemies(true);
                        player = null;
                        levelUnit = null;
                        keyActor = null;
                        altActor = null;
                        container = null;
                        setLevelPhase(-1);
                        resetSaveBuffer();
                        resetQuickTimeEvent();
                        stopMinigame();
                        minigameStep = 0;
                        searchCursor = null;
                        actorListHead = null;
                        hitTarget = null;
                        goalSprite = null;
                        leftBar = null;
                        rightBar = null;
                        leftBrick = null;
                        rightBrick = null;
                        bottomBar = null;
                        leftCursor = null;
                        rightCursor = null;
                        goalSprite = null;
                        minigameActor = null;
                        mapRows = null;
                        actorTemplates = null;
                        clearDialog();
                        cutsceneActor = null;
                        mapTitle = null;
                        hintText = null;
                        cursorSprite = null;
                        cachedFrameSprites = null;
                        cachedFrameInfo = null;
                        cachedFramePixels = null;
                        advanceLevelPhase();
                        clearMessage();
                        clearSprites();
                        queueTextIds = null;
                        queueEventIds = null;
                        queueHints = null;
                        queueSpeakerIds = null;
                        queueHead = 0;
                        queueTail = 0;
                        choiceTextIds = null;
                        messageBoxIcon = null;
                        cancelCursor = null;
                        break;

                    case 1:
                        // Slots 0 to 6 are left alone here, so the fonts and the sheets loaded in
                        // state 0 survive unloading.
                        spriteSheets[8] = null;
                        spriteSheets[7] = null;
                        spriteSheets[9] = null;
                        spriteSheets[10] = null;
                        for (int i = 11; i <= 15; i++) {
                            spriteSheets[i] = null;
                        }
                        for (int i = 16; i <= 48; i++) {
                            spriteSheets[i] = null;
                        }
                        break;

                    case 2:
                        // Layer 4 is not cleared here; level step 22 already clears it right after
                        // convertTiles.
                        Animation.clearLayer(0);
                        Animation.clearLayer(1);
                        Animation.clearLayer(2);
                        Animation.clearLayer(3);
                        break;
                }
            } else if (loadingMode == 6) {
                switch (progressValue) {
                    // Only step 1 does work; steps 0 and 2 just use up calls. Each sheet loads
                    // only if its slot is empty, using the same block numbers as the level steps:
                    // slot 27 uses block 11, slot 34 block 18 and slot 30 block 14 of /8, and slot
                    // 11 uses block 0 of /7.
                    case 1:
                        loadResource("/8");
                        if (spriteSheets[27] == null) {
                            // With internal and immediate false, these sheets cache no palettes
                            // and keep their temporary data.
                            spriteSheets[27] = loadSprite(11, 1, false, false);
                        }
                        if (spriteSheets[34] == null) {
                            spriteSheets[34] = loadSprite(18, 1, false, false);
                        }
                        if (spriteSheets[30] == null) {
                            spriteSheets[30] = loadSprite(14, 1, false, false);
                        }
                        closeResource();
                        loadResource("/7");
                        if (spriteSheets[11] == null) {
                            spriteSheets[11] = loadSprite(0, 1, false, false);
                        }
                        closeResource();
                        break;
                }
            }
        } catch (Exception e) {
            // A failing step is only printed. Progress still advances below, so the step is not
            // retried and later steps run on whatever state it left.
            e.printStackTrace();
        }
        // Because the counter is bumped before the test, a state with count n finishes after n
        // calls. It then rests at progressMax (or at 1 when the count is 0), a number no state has
        // a case for, so extra calls do nothing.
        if (!loadingFinished && ++progressValue >= progressMax) {
            loadingFinished = true;
        }
    }


    /**
     * Always loads with frameSet 15, caching up to four palettes and releasing temporary data.
     */
    private static Sprite loadSprite(int mapIndex, int frameSet, boolean internal, boolean immediate, boolean useInternalMap) {
        return loadSpriteAt(mapIndex, 15, 0, true, true, false);
    }


    /**
     * Forwards to loadSpriteAt without the int cache.
     */
    private static Sprite loadSprite(int mapIndex, int frameSet, boolean internal, boolean immediate) {
        return loadSpriteAt(mapIndex, frameSet, 0, internal, immediate, false);
    }


    /**
     * Reads block resIdx from the open resource. A block of 26 bytes or fewer yields null instead
     * of a sprite, so callers store null in that slot.
     */
    private static Sprite loadSpriteAt(int resIdx, int frameSet, int targetIdx, boolean internal, boolean immediate, boolean useInternalMap) {
        byte[] data = readBlock(resIdx);
        if (data.length <= 26) {
            return null;
        }
        Sprite sprite = new Sprite();
        sprite.load(data, 0);
        if (useInternalMap) {
            sprite.useIntCache();
        }
        // cache every palette whose bit is set in frameSet
        for (int i = 0; frameSet >> i != 0 && i < sprite.paletteCount; i++) {
            if ((frameSet >> i & 1) != 0 && internal) {
                sprite.cacheModules(i, 0, -1, -1);
            }
        }
        // Temporary data is released only after caching, and only when both internal and immediate
        // are set.
        if (internal && immediate) {
            sprite.releaseTempData();
        }
        return sprite;
    }


    /**
     * Loads menu sheets 2 and 3 only when their slots are empty, so repeat calls reuse them; level
     * step 0 drops sheet 2, so it is reloaded next time. Sheet 3 is kept uncached.
     */
    private static void loadMenu() {
        loadResource("/6");
        if (spriteSheets[2] == null) {
            spriteSheets[2] = loadSprite(0, 1, true, true);
        }
        if (spriteSheets[3] == null) {
            spriteSheets[3] = loadSprite(1, 1, false, false);
        }
        closeResource();
    }


    /**
     * Pushes the current buffer and position, if any, before switching to buf. A second call
     * before restoreData overwrites the saved pair. A negative off starts at 0.
     */
    private static void setData(byte[] buf, int off) {
        if (dataBuffer != null) {
            savedDataBuffer = dataBuffer;
            savedDataOffset = dataPos;
        }
        dataBuffer = buf;
        if (off < 0) {
            off = 0;
        }
        dataPos = off;
    }


    /**
     * Pops the pair saved by setData. The saved pair is not cleared, so calling this twice gives
     * the same result.
     */
    private static void restoreData() {
        dataBuffer = savedDataBuffer;
        dataPos = savedDataOffset;
    }


    /**
     * Only a byte of exactly 1 reads as true; 2 or 255 read as false.
     */
    private static boolean readBoolean() {
        return (dataBuffer[dataPos++] & 255) == 1;
    }


    /**
     * Masks to 0..255, so byte -1 reads as 255.
     */
    private static int readUByte() {
        return dataBuffer[dataPos++] & 255;
    }


    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660. Java evaluates the left
     * operand first, which keeps this byte order.
     */
    private static int readUShort() {
        return (dataBuffer[dataPos++] & 255) + ((dataBuffer[dataPos++] & 255) << 8);
    }


    private static byte readByte() {
        return dataBuffer[dataPos++];
    }


    /**
     * Same byte order as readUShort, but cast to short, so bytes 0xFF, 0xFF give -1 instead of
     * 65535.
     */
    private static short readShort() {
        return (short) ((dataBuffer[dataPos++] & 255) + ((dataBuffer[dataPos++] & 255) << 8));
    }


    /**
     * Four bytes, lowest first; bytes 1, 0, 0, 0 give 1, and four 0xFF bytes give -1.
     */
    private static int readInt() {
        return (dataBuffer[dataPos++] & 255) | ((dataBuffer[dataPos++] & 255) << 8) | ((dataBuffer[dataPos++] & 255) << 16) | ((dataBuffer[dataPos++] & 255) << 24);
    }


    /**
     * Reads count ints in order, moving dataPos 4 bytes for each.
     */
    private static void readInts(int[] arr, int off, int count) {
        for (int i = 0; i < count; i++) {
            arr[i] = readInt();
        }
    }


    /**
     * Moves the cursor without a bounds check. A later read past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void skipData(int n) {
        dataPos += n;
    }


    /**
     * Writes 1 or 0, the values readBoolean expects.
     */
    private static void writeBoolean(boolean v) {
        dataBuffer[dataPos++] = (byte) (v ? 1 : 0);
    }


    /**
     * Keeps only the low 8 bits, so 300 is stored as 44.
     */
    private static void writeByte(int v) {
        dataBuffer[dataPos++] = (byte) v;
    }


    /**
     * Low byte first, the layout readUShort and readShort expect; 0x1234 is stored as 0x34 then
     * 0x12.
     */
    private static void writeShort(int v) {
        dataBuffer[dataPos++] = (byte) v;
        dataBuffer[dataPos++] = (byte) (v >> 8);
    }


    /**
     * Low byte first, matching readInt; -1 is stored as four 0xFF bytes.
     */
    private static void writeInt(int v) {
        dataBuffer[dataPos++] = (byte) v;
        dataBuffer[dataPos++] = (byte) (v >> 8);
        dataBuffer[dataPos++] = (byte) (v >> 16);
        dataBuffer[dataPos++] = (byte) (v >> 24);
    }


    /**
     * Writes count ints in order, four bytes each, so the buffer needs 4 * count bytes of room
     * after dataPos.
     */
    private static void writeInts(int[] arr, int off, int count) {
        for (int i = 0; i < count; i++) {
            writeInt(arr[i]);
        }
    }

/*
 * Builds a level from a byte script: loadScript reads records one at a time, switches on each
 * record's leading type byte and turns the fields that follow into actors, event entries, bounds
 * pairs, templates and map rows held in the static fields below. Every actor record converts its
 * two position shorts to fixed point with 8 fractional bits, spawns an actor of a fixed kind, then
 * sets shape, animation command, boxes, visibility and a params block before calling initState.
 * The local parent and the inChain/inPath flags carry state from one record to the next, so
 * records 11, 19 and 22 attach to the actor created just before them. Header values from record 2
 * (levelOffset, altPalette, levelTimeLeft, altMode) are shared with later records in the same
 * pass, most visibly altPalette switching many actors to animIndex 1. After the last byte the
 * reader is restored and levelStartEvent is looked up from the header's value.
 */


  // Reads a level script record by record; each record starts with its type byte.
  private static void loadLevel(byte[] bytes) {
    // Points the reader at the script from offset 0; restoreData() after the loop closes this
    // bracket of reads.
    setData(bytes, 0);
    // Actor id named in record 2; a record 4 whose id equals it is handed to setPlayer. Stays -1
    // until a record 2 is read.
    int startActorId = -1;
    // Short from record 2 that is passed to findEvent once parsing ends to produce levelStartEvent.
    short resultEventId = -1;
    // Position buffer passed to every spawn: x and y in fixed point with 8 fractional bits, then
    // z. It is reused and rewritten by each actor record, so a value such as the z set by record
    // 20 does not leak into the next record.
    int[] args = new int[3];
    // Non-zero after record 83, 84 or 87; while set, any record other than 11 or 19 ends the chain
    // and clears parent.
    int inChain = 0;
    // Most recent actor that following records may attach to. Record 11 writes its own id into
    // this actor's params[2], record 22 adds a path step to it. It is cleared only when a chain or
    // path ends, so after record 11, 18 or 86 it stays set across unrelated records.
    Actor parent = null;
    // Next actorTemplates index; starting at 1 means the first record 50 fills slot 1 and slot 0
    // is never written here.
    int templateIdx = 1;
    // Non-zero after record 21; while set, any record other than 22 ends the path and clears
    // parent.
    int inPath = 0;
    for (; dataPos < dataBuffer.length; ) {
      // Fresh zeroed block each record, so params not read from the stream stay 0. For example
      // record 10 sets only entries 5, 6 and 7 and passes 14 entries, the rest being zero.
      int[] paramBlock = new int[25];
      // Stays -1 for records that carry no id, such as 1, 2, 8, 50 and 51.
      int actorId = -1;
      int recordType = readUByte();
      // a chain only continues with records 11 and 19, a path only with record 22
      if (inChain != 0) {
        if (recordType != 11 && recordType != 19) {
          inChain = 0;
          parent = null;
        }
      }
      else if (inPath != 0 && recordType != 22) {
        inPath = 0;
        parent = null;
      }
      Actor a;
      switch (recordType) {
        case 1:
          // Type 1 has no fields after its type byte.
          continue;
        case 2:
          // Header record: fixes the level settings that the records after it use.
          levelOffset = readUByte();
          if (levelOffset == 1) {
            levelOffset = 0;
          }
          startActorId = readUShort();
          resultEventId = readShort();
          altPalette = readBoolean();
          // Stored in thousands, so the script keeps the value within a short.
          levelTimeLeft = readShort() * 1000;
          altMode = readBoolean();
          continue;
        case 3:
        // Record 17 has the same layout as 3 minus the two box sizes, which then stay 0 and give a
        // zero-size collision box.
        case 17: {
          actorId = readUShort();
          // Shifting by 8 gives fixed point with 8 fractional bits: a stored x of 10 becomes 2560.
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          int boxW = 0;
          int boxH = 0;
          if (recordType == 3) {
            boxW = readUShort();
            boxH = readUShort();
          }
          short animId = readShort();
          boolean visible = readBoolean();
          // All fields are already read at this point, so skipping a missing sheet keeps the
          // stream aligned; the actor is just not created.
          if (spriteSheets[spriteId] != null) {
            a = Actor.createFrom(13, args);
            a.actorId = actorId;
            // Sheet 26 is driven through setAnimation instead of setShape plus sendCommand and
            // initState.
            if (spriteId == 26) {
              a.setAnimation(spriteSheets[26], animId);
            }
            else {
              if (spriteId == 27) {
                // Actors on sheet 27 get their z order from the table with 999 in this and several
                // later record types.
                a.setPixelZ(999);
              }
              a.setShape(spriteSheets[spriteId]);
              a.sendCommand(animId, -1);
              if (altPalette) {
                a.animIndex = 1;
              }
              a.initState();
            }
            // The flag is applied inversely: true calls hide(), false calls show(). Every record
            // below with a visible flag does the same.
            if (visible) {
              a.hide();
            }
            else {
              a.show();
            }
            a.setCollisionBox(0, 0, boxW, boxH);
          }
          continue;
        }
        case 4: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // Entity of kind 10; its id is compared with the header's start id so the chosen one
          // goes to setPlayer.
          Player hero = (Player) Player.create(10, 0, args);
          hero.actorId = actorId;
          if (actorId == startActorId) {
            setPlayer(hero);
          }
          int spriteId = 16 + readUByte();
          int characterType = readUByte();
          hero.subState = readUByte();
          hero.ownerId = readUByte();
          // Fixed 48 by 40 box for every record 4 entity; the script gives no size.
          hero.setCollisionBox(0, 0, 48, 40);
          hero.setShape(spriteSheets[spriteId]);
          hero.characterType = characterType;
          // Params block of eight: entry 3 is 100, entries 4 and 5 are 10000, entry 6 is left 0.
          // Entry 3 is copied into health after reset, so health also starts at
          // 100.
          paramBlock[0] = 0;
          paramBlock[1] = 0;
          paramBlock[2] = 0;
          paramBlock[3] = 100;
          paramBlock[4] = 10000;
          paramBlock[5] = paramBlock[4];
          paramBlock[7] = 0;
          hero.setParams(paramBlock, 8);
          hero.reset();
          hero.health = paramBlock[3];
          hero.initState();
          continue;
        }
        case 5: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // CombatUnit of kind 12. All fields are read first in stream order and assigned
          // afterwards, because the params slots they fill are in a different order.
          CombatUnit unit = (CombatUnit) CombatUnit.spawn(12, 0, args);
          int spriteId = 16 + readUByte();
          short animId = readShort();
          short hitX = readShort();
          short hitY = readShort();
          short hitW = readShort();
          short hitH = readShort();
          int unitFlags = readUByte();
          short maxHealth = readShort();
          int dropItem = readUByte();
          short waypointEvent = readShort();
          int team = readUByte();
          boolean visible = readBoolean();
          short firstSummon = readShort();
          short secondSummon = readShort();
          int animIndex = readUByte();
          int coneAngle = readUByte();
          int coneRange = readUByte();
          short animOffset = readShort();
          unit.actorId = actorId;
          unit.params[0] = (team);
          unit.params[16] = (unitFlags);
          unit.params[3] = (hitX);
          unit.params[4] = (hitY);
          unit.params[5] = (hitW);
          unit.params[6] = (hitH);
          unit.params[7] = (waypointEvent);
          unit.params[22] = (maxHealth);
          unit.params[18] = 0;
          unit.params[19] = 0;
          unit.params[20] = (firstSummon);
          unit.params[21] = (secondSummon);
          unit.params[25] = (dropItem);
          unit.params[23] = (coneAngle);
          unit.params[24] = (coneRange);
          unit.params[8] = (animOffset);
          unit.setShape(spriteSheets[spriteId]);
          // Animation command is the sum of the first short and the last one, which is also stored
          // in params[8]; for example 3 and 2 select command 5.
          unit.sendCommand(animId + animOffset, -1);
          unit.animIndex = animIndex;
          unit.resetHp();
          unit.initState();
          if (visible) {
            unit.hide();
          }
          else {
            unit.show();
          }
          unit.setHitBox(hitX, hitY, hitW, hitH);
          // A unit can match both checks only if it is on both teams; with both level kinds the
          // later assignment wins.
          if (isBonusLevel() && unit.isPlayerTeam()) {
            levelUnit = unit;
          }
          if (isBossLevel() && unit.isEnemyTeam()) {
            levelUnit = unit;
            unit.setFlag(2, true);
          }
          continue;
        }
        case 6: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          WalkingActor walker = (WalkingActor) WalkingActor.spawn(11, 0, args);
          // Signed byte, unlike the other records, so a negative stored value makes spriteId below
          // 16 and the shape and command are skipped. For example -1 gives 15.
          int spriteId = 16 + readByte();
          short animId = readShort();
          short hitX = readShort();
          short hitY = readShort();
          short hitW = readShort();
          short hitH = readShort();
          int actionMode = readUByte();
          // Field present in the record but not used; read only to keep the stream aligned.
          readShort();
          short useEvent = readShort();
          short previousCell = readShort();
          boolean singleUse = readBoolean();
          boolean usesDefaultDraw = readBoolean();
          boolean visibility = readBoolean();
          short itemId = readShort();
          short defaultEvent = readShort();
          walker.animIndex = 0;
          walker.actorId = actorId;
          if (spriteId >= 16) {
            walker.setShape(spriteSheets[spriteId]);
            walker.sendCommand(animId, -1);
          }
          walker.baseAnim = animId;
          walker.useMode = actionMode;
          walker.useEvent = useEvent;
          // Entry 0 is 1 when the flag is set and Integer.MAX_VALUE otherwise.
          paramBlock[0] = singleUse ? 1 : Integer.MAX_VALUE;
          paramBlock[1] = usesDefaultDraw ? 1 : 0;
          paramBlock[2] = itemId;
          paramBlock[3] = defaultEvent;
          walker.setHitBox(hitX, hitY, hitW, hitH);
          // This record's visibility comes from its third flag, not the first one, which instead
          // goes to entry 0 above.
          if (visibility) {
            walker.hide();
          }
          else {
            walker.show();
          }
          walker.previousCell = previousCell;
          walker.setParams(paramBlock, 4);
          walker.initState();
          continue;
        }
        case 7: {
          actorId = readUShort();
          short eventX = readShort();
          short eventY = readShort();
          short linkedId = readShort();
          // Appends at eventEntryCount << 2; for example the third entry (count 2) fills indexes 8 to
          // 11. No length check is made.
          events[(eventEntryCount << 2)] = (actorId);
          events[(eventEntryCount << 2) + 1] = (eventX);
          events[(eventEntryCount << 2) + 2] = (eventY);
          events[(eventEntryCount << 2) + 3] = (linkedId);
          eventEntryCount++;
          continue;
        }
        case 8: {
          // Id and both four-value sets are stored at the same index, so the three arrays stay in
          // step.
          cameraZoneIds[cameraZoneCount] = readUShort();
          cameraZoneBounds[cameraZoneCount] = new int[4];
          int[] firstSet = cameraZoneBounds[cameraZoneCount];
          firstSet[0] = readShort();
          firstSet[1] = readShort();
          firstSet[2] = readShort();
          firstSet[3] = readShort();
          cameraZoneTriggers[cameraZoneCount] = new int[4];
          int[] secondSet = cameraZoneTriggers[cameraZoneCount];
          // The first two values of the second set are offsets from the first set and stored as
          // absolute values; the last two are kept as read.
          secondSet[0] = readShort() + firstSet[0];
          secondSet[1] = readShort() + firstSet[1];
          secondSet[2] = readShort();
          secondSet[3] = readShort();
          cameraZoneCount++;
          continue;
        }
        case 9: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          int boxW = readShort();
          int boxH = readShort();
          int animId = readShort();
          paramBlock[0] = (readShort());
          paramBlock[1] = (readShort());
          paramBlock[2] = (readShort());
          paramBlock[3] = (readByte());
          paramBlock[4] = (0);
          paramBlock[5] = (readBoolean() ? 1 : 0);
          paramBlock[6] = (readBoolean() ? 1 : 0);
          // Converts the stored short to a point index on the chosen sheet, so that sheet must
          // exist when this record is read.
          paramBlock[7] = (spriteSheets[spriteId].getPointFrame(readShort(), 0));
          paramBlock[8] = 0;
          paramBlock[9] = 0;
          paramBlock[10] = 0;
          paramBlock[11] = 0;
          paramBlock[12] = 0;
          paramBlock[13] = 0;
          // Kind 14 actors always start hidden; this record has no visible flag.
          a = Actor.spawn(14, 0, args);
          a.actorId = actorId;
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          if (altPalette) {
            a.animIndex = 1;
          }
          a.setCollisionBox(0, 0, boxW, boxH);
          a.setParams(paramBlock, 14);
          a.hide();
          a.initState();
          continue;
        }
        case 10: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          int boxW = readShort();
          int boxH = readShort();
          int animId = readShort();
          boolean visible = readBoolean();
          short v1 = readShort();
          short v2 = readShort();
          a = Actor.spawn(15, 0, args);
          a.actorId = actorId;
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          if (altPalette) {
            a.animIndex = 1;
          }
          a.setCollisionBox(0, 0, boxW, boxH);
          // Only entries 5, 6 and 7 are set; the other eleven of the fourteen passed stay 0.
          paramBlock[6] = v1;
          paramBlock[7] = v2;
          paramBlock[5] = visible ? 1 : 0;
          a.setParams(paramBlock, 14);
          a.initState();
          continue;
        }
        case 11: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readUByte();
          int animId = readShort();
          paramBlock[0] = (readShort());
          // Entry 2 starts at -1 and is overwritten with the next record 11's id when one follows,
          // so a run of record 11 actors forms a linked sequence whose last member keeps -1.
          paramBlock[2] = -1;
          paramBlock[3] = (readShort());
          paramBlock[4] = (readShort());
          paramBlock[5] = (readShort());
          paramBlock[6] = (readByte());
          paramBlock[7] = (readByte());
          paramBlock[8] = (readShort());
          a = Actor.spawn(16, 0, args);
          a.actorId = actorId;
          // With entry 0 at -1 the flag sets visibility now; otherwise the actor starts hidden and
          // the flag is kept in entry 1 for later use.
          if (paramBlock[0] == -1) {
            if (visible) {
              a.hide();
            }
            else {
              a.show();
            }
          }
          else {
            a.hide();
            if (visible) {
              paramBlock[1] = 1;
            }
            else {
              paramBlock[1] = 0;
            }
          }
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          if (altPalette) {
            a.animIndex = 1;
          }
          a.setParams(paramBlock, 9);
          a.initState();
          // Links the previous actor, whether an earlier record 11 or a chain head from 83, 84 or
          // 87, to this one through its params[2].
          if (parent != null) {
            parent.params[2] = actorId;
          }
          // Becomes the link target for a following record 11.
          parent = a;
          continue;
        }
        case 12: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          short hitX = readShort();
          short hitY = readShort();
          short hitW = readShort();
          short hitH = readShort();
          short boxW = readShort();
          short boxH = readShort();
          short animId = readShort();
          paramBlock[0] = animId;
          paramBlock[1] = (readShort());
          paramBlock[2] = (readUByte());
          paramBlock[3] = (readUByte());
          paramBlock[4] = (readShort());
          paramBlock[5] = (readUByte());
          paramBlock[6] = 0;
          paramBlock[7] = 0;
          paramBlock[8] = 0;
          paramBlock[9] = 0;
          paramBlock[10] = 0;
          boolean visible = readBoolean();
          // Kind 17 actor with eleven params, of which entries 6 to 10 are always 0.
          a = Actor.spawn(17, 0, args);
          a.actorId = actorId;
          a.setParams(paramBlock, 11);
          a.setHitBox(hitX, hitY, hitW, hitH);
          a.setCollisionBox(0, 0, boxW, boxH);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          continue;
        }
        case 13: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int width = readShort();
          int height = readShort();
          int sides = readUByte();
          boolean visible = readBoolean();
          // Kind 18 has no sprite: only position, two shorts and a mode byte are stored as its
          // three params.
          a = Actor.spawn(18, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          paramBlock[0] = width;
          paramBlock[1] = height;
          paramBlock[2] = sides;
          a.setParams(paramBlock, 3);
          a.initState();
          continue;
        }
        case 14: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          // From here on the sprite field is a signed short, not a byte, so records 14 to 22 and
          // 80 to 87 use two bytes for it.
          int spriteId = 16 + readShort();
          int animId = readShort();
          paramBlock[0] = animId;
          paramBlock[1] = (readUByte());
          paramBlock[2] = (readUByte());
          paramBlock[3] = (readUByte());
          // The hit box values sit between two groups of params in the stream, so they are read
          // into locals in order and applied later.
          short hitX = readShort();
          short hitY = readShort();
          short hitW = readShort();
          short hitH = readShort();
          paramBlock[4] = (readShort());
          paramBlock[5] = (readShort());
          paramBlock[6] = (readShort());
          paramBlock[7] = (readShort());
          short boxW = readShort();
          short boxH = readShort();
          paramBlock[8] = (readShort());
          paramBlock[9] = (readShort());
          paramBlock[10] = (readShort());
          paramBlock[11] = (readShort());
          paramBlock[12] = (readUByte());
          paramBlock[13] = (readUByte());
          paramBlock[14] = (0);
          paramBlock[15] = (0);
          a = Actor.spawn(19, 0, args);
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          a.setCollisionBox(0, 0, boxW, boxH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 16);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          continue;
        }
        case 15: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          int animId = readShort();
          paramBlock[0] = readShort();
          paramBlock[1] = -1;
          int animIdx = readUByte();
          // Shifted into the same fixed-point scale as the position.
          paramBlock[2] = (readShort() << 8);
          paramBlock[3] = (readShort());
          a = Actor.spawn(20, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 4);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          // Uses the record's own animIndex, so altPalette has no effect on kind 20 actors.
          a.animIndex = animIdx;
          a.initState();
          continue;
        }
        case 16: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short animId = readShort();
          int hitX = readShort();
          int hitY = readShort();
          int hitW = readShort();
          short hitH = readShort();
          a = Actor.spawn(21, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          // Entry 0 holds Actor.toFlag of the animation command, entry 1 is a fixed 3000.
          paramBlock[0] = (Actor.toFlag(animId));
          paramBlock[1] = (3000);
          paramBlock[2] = (0);
          a.setParams(paramBlock, 3);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          a.setHitBox(hitX, hitY, hitW, hitH);
          a.initState();
          continue;
        }
        case 18: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // Spawned before the rest of the record is read; args is already complete at this point.
          a = Actor.spawn(24, 0, args);
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short animId = readShort();
          short hitX = readShort();
          short hitY = readShort();
          short hitW = readShort();
          short hitH = readShort();
          paramBlock[0] = (readShort());
          paramBlock[1] = (readShort());
          short touchX = readShort();
          short touchY = readShort();
          short touchW = readShort();
          short touchH = readShort();
          paramBlock[2] = (readShort());
          paramBlock[3] = (readShort());
          paramBlock[4] = (readShort());
          // Integer scaling by 640/240, multiply first: 120 becomes 320 and 90 becomes 240.
          paramBlock[4] = paramBlock[4] * 640 / 240;
          paramBlock[5] = (readShort());
          paramBlock[6] = (readShort());
          // Read between params 6 and 7, so this position in the stream belongs to health,
          // not to the params.
          a.health = (readShort());
          paramBlock[7] = (readShort());
          // Entry 8 keeps the animation command so the actor can refer to it after setParams.
          paramBlock[8] = animId;
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          a.setTouchBox(touchX, touchY, touchW, touchH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 9);
          a.setShape(spriteSheets[spriteId]);
          // Types 2 and 5 start their animation with second argument 1 instead of -1.
          if (paramBlock[0] == 2 || paramBlock[0] == 5) {
            a.sendCommand(animId, 1);
          }
          else {
            a.sendCommand(animId, -1);
          }
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          // Type 4 also creates ten kind 25 actors at the same position, all on sheet 28 with
          // command 2 and the same params block.
          if (paramBlock[0] == 4) {
            for (int i = 0; i < 10; i++) {
              bullets[i] = Actor.spawn(25, 0, args);
              bullets[i].setShape(spriteSheets[28]);
              bullets[i].sendCommand(2, -1);
              bullets[i].setParams(paramBlock, 9);
            }
          }
          // Not a chain or path start, so this parent stays until a chain or path that follows is
          // closed.
          parent = a;
          continue;
        }
        case 20: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short animId = readShort();
          int hitX = readShort();
          int hitY = readShort();
          int hitW = readShort();
          short hitH = readShort();
          short dropSpeed = readShort();
          // Gives this actor a z of 500 in fixed point, 128000; the next record resets args[2] to
          // 0.
          args[2] = (500 << 8);
          a = Actor.spawn(27, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          // Entry 0 is the last short in fixed point, so 3 becomes 768.
          paramBlock[0] = (dropSpeed << 8);
          paramBlock[1] = (0);
          a.setParams(paramBlock, 2);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          a.setHitBox(hitX, hitY, hitW, hitH);
          // Fixed touch box 37 wide centred near the origin; not taken from the script.
          a.bodyBox = new int[]{
              -18, -18, 37, 37};
          a.initState();
          continue;
        }
        case 21:
        case 22: {
          // 21 starts a path actor, each following 22 adds a step to it
          if (recordType == 21) {
            // Record 22 steps carry no id, only a position and one short.
            actorId = readUShort();
          }
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // Record 22 reads neither a flag nor a sprite, so these defaults are used only to keep
          // both kinds in one block.
          boolean visible = true;
          int spriteId = 0;
          if (recordType == 21) {
            visible = readBoolean();
            spriteId = 16 + readShort();
          }
          short commandOrDir = readShort();
          if (recordType == 21) {
            a = Actor.spawn(29, 0, args);
            a.actorId = actorId;
            if (visible) {
              a.hide();
            }
            else {
              a.show();
            }
            // Replaced with a 91-entry block before addStep is called, so the steps added by
            // record 22 have room to be stored.
            a.params = new int[91];
            a.params[0] = (0);
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(commandOrDir, -1);
            a.initState();
            // Path actors get the lowest table z order, the opposite of the 999 used for sheet 27.
            a.setPixelZ(-999);
            inPath = 1;
            parent = a;
          }
          else {
            // Turns the fixed-point position back to whole units, so a step's stored x 10 that
            // became 2560 is handed on near 10.
            int stepX = toPixel(args[0]);
            int stepY = toPixel(args[1]);
            parent.addStep(stepX, stepY, commandOrDir);
          }
          continue;
        }
        case 60:
          // Each event type hands storeEvent a fixed value; 62 and 64 both use 8, and 65, 67 and
          // 68 all use 4.
          storeEvent(10);
          continue;
        case 61:
          storeEvent(6);
          continue;
        case 62:
          storeEvent(8);
          continue;
        case 63:
          storeEvent(14);
          continue;
        case 64:
          storeEvent(8);
          continue;
        case 65:
          storeEvent(4);
          continue;
        case 66:
          storeEvent(5);
          continue;
        case 67:
          storeEvent(4);
          continue;
        case 68:
          storeEvent(4);
          continue;
        case 69:
          storeEvent(13);
          continue;
        case 80: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          paramBlock[0] = (readUShort());
          short hitW = readShort();
          short hitH = readShort();
          // Signed short, so a negative stored value leaves spriteId below 16 and the actor keeps
          // no shape.
          int spriteId = 16 + readShort();
          paramBlock[1] = (readShort());
          paramBlock[2] = (readShort());
          paramBlock[3] = (readShort());
          paramBlock[4] = (readShort());
          paramBlock[5] = (readShort());
          boolean walks = readBoolean();
          int hitX = readShort();
          int hitY = readShort();
          // Entry 6 is not read by this record and stays 0 in the eight passed.
          paramBlock[7] = (readShort());
          a = Actor.spawn(60, 0, args);
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
          }
          if (altPalette) {
            a.animIndex = 1;
          }
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 8);
          // Fixed 2 by 1 collision box for every record 80 actor.
          a.setCollisionBox(0, 0, 2, 1);
          // A true flag starts walking, false starts running, before initState.
          if (walks) {
            a.startWalk();
          }
          else {
            a.startRun();
          }
          a.initState();
          continue;
        }
        case 81: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          paramBlock[0] = (readUByte());
          short hitW = readShort();
          short hitH = readShort();
          paramBlock[1] = (readShort());
          paramBlock[3] = (readShort());
          paramBlock[4] = (readShort());
          paramBlock[5] = (readShort());
          int hitX = readShort();
          int hitY = readShort();
          int spriteId = 16 + readShort();
          short animId = readShort();
          // Two level-specific substitutions: on level 5 sheet 27 with command 31, and on level 0
          // sheet 27 with command 5, become sheet 51 with command 0. The z order check further
          // down then no longer applies because the sheet is no longer 27.
          if (levelIndex == 5 && spriteId == 27 && animId == 31) {
            spriteId = 51;
            animId = 0;
          }
          else if (levelIndex == 0 && spriteId == 27 && animId == 5) {
            spriteId = 51;
            animId = 0;
          }
          // Entries 6 and then 2 are read last, so the block is not filled in index order.
          paramBlock[6] = (readByte());
          paramBlock[2] = (readShort());
          a = Actor.spawn(61, 0, args);
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(animId, -1);
            if (spriteId == 27) {
              a.setPixelZ(999);
            }
            if (altPalette) {
              a.animIndex = 1;
            }
          }
          a.setParams(paramBlock, 7);
          a.initState();
          continue;
        }
        case 82: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          paramBlock[0] = (readShort());
          paramBlock[1] = (readShort());
          paramBlock[2] = (readShort());
          paramBlock[3] = (readUByte());
          paramBlock[4] = (readShort());
          paramBlock[6] = (readShort());
          paramBlock[7] = (readShort());
          paramBlock[8] = (readShort());
          int spriteId = 16 + readShort();
          short animId = readShort();
          // Entry 5 follows the sprite fields in the stream, after entries 6 to 8.
          paramBlock[5] = (readShort());
          a = Actor.spawn(62, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(animId, -1);
            if (altPalette) {
              a.animIndex = 1;
            }
          }
          a.setParams(paramBlock, 12);
          a.initState();
          continue;
        }
        case 83: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short animId = readShort();
          paramBlock[0] = (readUByte());
          short hitX = readShort();
          short hitY = readShort();
          int hitW = readShort();
          short hitH = readShort();
          paramBlock[1] = (readShort());
          // Entry 2 starts at -1 like record 11, so the first record 11 after this one writes its
          // id there as parent.
          paramBlock[2] = (-1);
          paramBlock[3] = (readShort());
          paramBlock[4] = (readShort());
          paramBlock[5] = (readShort());
          paramBlock[6] = (readShort());
          paramBlock[7] = (readShort());
          paramBlock[8] = (readBoolean() ? 1 : 0);
          paramBlock[9] = (readShort());
          paramBlock[10] = (readShort());
          paramBlock[11] = (animId);
          paramBlock[12] = (readShort());
          paramBlock[13] = (readShort());
          paramBlock[14] = (readShort());
          a = Actor.spawn(63, 0, args);
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 15);
          if (spriteId == 27) {
            a.setPixelZ(999);
          }
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(animId, -1);
          }
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          // advancing is true only when entry 1 is 2.
          if (paramBlock[1] == 2) {
            a.advancing = true;
          }
          else {
            a.advancing = false;
          }
          // Opens a chain: only records 11 and 19 may follow before parent is cleared.
          inChain = 1;
          parent = a;
          continue;
        }
        case 84: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short animId = readShort();
          paramBlock[0] = animId;
          paramBlock[1] = (readUByte());
          paramBlock[2] = (readUByte());
          paramBlock[3] = (readUByte());
          short hitX = readShort();
          short hitY = readShort();
          int hitW = readShort();
          short hitH = readShort();
          short boxW = readShort();
          short boxH = readShort();
          paramBlock[4] = (readShort());
          paramBlock[5] = (readShort());
          paramBlock[6] = (readShort());
          paramBlock[7] = (readShort());
          paramBlock[8] = (readShort());
          paramBlock[9] = (readUByte());
          paramBlock[10] = (readUByte());
          // Entry 11 is always 0 and sits between the stream values of entries 10 and 12.
          paramBlock[11] = (0);
          paramBlock[12] = (readBoolean() ? 1 : 0);
          a = Actor.spawn(64, 0, args);
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          a.setCollisionBox(0, 0, boxW, boxH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 13);
          if (spriteId == 27) {
            a.setPixelZ(999);
          }
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(animId, -1);
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          inChain = 1;
          parent = a;
          continue;
        }
        case 85: {
          // The id is read and discarded, so this actor gets no actorId assignment.
          readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          int animId = readShort();
          short hitX = readShort();
          int hitY = readShort();
          int hitW = readShort();
          int hitH = readShort();
          paramBlock[0] = readShort();
          a = Actor.spawn(65, 0, args);
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(animId, -1);
          }
          a.setParams(paramBlock, 1);
          a.setHitBox(hitX, hitY, hitW, hitH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (spriteId == 27) {
            a.setPixelZ(999);
          }
          a.initState();
          continue;
        }
        case 86: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          int animId = readShort();
          short hitX = readShort();
          int hitY = readShort();
          int hitW = readShort();
          short hitH = readShort();
          paramBlock[0] = readShort();
          paramBlock[1] = readShort();
          paramBlock[2] = readShort();
          paramBlock[3] = readShort();
          paramBlock[7] = (animId);
          // With entry 0 at 0 the record becomes a kind 22 Entity marked as variant, handed to
          // setPlayer, with health 100 and a collision box set on player; any other value
          // spawns a plain kind 66 actor.
          if (paramBlock[0] == 0) {
            Player entity = (Player) Player.create(22, 0, args);
            entity.actorId = actorId;
            entity.variant = true;
            a = entity;
            entity.health = 100;
            entity.reset();
            setPlayer(entity);
            player.setCollisionBox(0, -15, 108, 138);
          }
          else {
            a = Actor.spawn(66, 0, args);
          }
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 9);
          a.setShape(spriteSheets[spriteId]);
          // The screen entity starts its animation with second argument 1, the others with -1.
          if (paramBlock[0] == 0) {
            a.sendCommand(animId, 1);
          }
          else {
            a.sendCommand(animId, -1);
          }
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          parent = a;
          continue;
        }
        case 87: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          // Sprite field read and ignored; this actor never gets a shape here.
          readShort();
          int hitX = readShort();
          short hitY = readShort();
          int hitW = readShort();
          int hitH = readShort();
          paramBlock[0] = readShort();
          paramBlock[1] = readShort();
          paramBlock[2] = readShort();
          paramBlock[3] = readShort();
          a = Actor.spawn(67, 0, args);
          a.actorId = actorId;
          a.setHitBox(hitX, hitY, hitW, hitH);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(paramBlock, 4);
          if (altPalette) {
            a.animIndex = 1;
          }
          a.initState();
          inChain = 1;
          parent = a;
          continue;
        }
        case 88: {
          actorId = readUShort();
          args[0] = (readShort() << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          paramBlock[0] = readShort();
          paramBlock[1] = readShort();
          paramBlock[2] = readShort();
          boolean visible = readBoolean();
          paramBlock[3] = readUByte();
          a = Actor.spawn(68, 0, args);
          a.actorId = actorId;
          // Eleven params are passed although only four are read; entries 4 to 10 stay 0.
          a.setParams(paramBlock, 11);
          if (visible) {
            a.hide();
            continue;
          }
          a.show();
          continue;
        }
        case 50: {
          // Entry 0 is a sheet index using the same 16 offset as actor records; entries 3 and 4
          // are offset by 181 and 204.
          paramBlock[0] = 16 + readUByte();
          paramBlock[1] = readShort();
          paramBlock[2] = readByte();
          paramBlock[3] = 181 + readUByte();
          paramBlock[4] = 204 + readUByte();
          paramBlock[5] = readByte();
          paramBlock[6] = readShort();
          // Rows that fall outside actorTemplates are dropped, but templateIdx still advances, so
          // later records keep their own positions.
          if (templateIdx >= 0 && templateIdx < actorTemplates.length) {
            actorTemplates[templateIdx] = new int[7];
            System.arraycopy(paramBlock, 0, actorTemplates[templateIdx], 0, 7);
          }
          templateIdx++;
          continue;
        }
        case 51: {
          paramBlock[0] = readShort();
          paramBlock[1] = readShort();
          paramBlock[2] = readShort();
          // first free row slot, -1 if all 20 are taken
          int slot = -1;
          for (int i = 0; i < 20; i++) {
            if (mapRows[i] == null) {
              slot = i;
              break;
            }
          }
          // When all 20 slots are taken the row is dropped; its fields were still read, so parsing
          // stays aligned.
          if (slot >= 0) {
            mapRows[slot] = new int[3];
            System.arraycopy(paramBlock, 0, mapRows[slot], 0, 3);
          }
          continue;
        }
        default:
          // An unknown type consumes only its type byte and the loop continues from the next byte.
          new StringBuffer().append("invalid type: ").append(recordType).append("!");
          continue;
      }
    }
    // Runs after the last record, closing the reads started by setData.
    restoreData();
    // Uses the header's value, or -1 if the script had no record 2.
    levelStartEvent = findEvent(resultEventId);
  }


  private static void setSoftKeys(int secondary, int primary, boolean pressable) {
    if (secondary == 0 || secondary == 6 || secondary == 11 || secondary == 4) {
      secondary = -1;
    }
    if (primary == 0 || primary == 6 || primary == 11 || primary == 4) {
      primary = -1;
    }
    primarySoftKey = primary;
    secondarySoftKey = secondary;
    softKeysPressable = pressable;
  }


  private static void drawSoftKeys() {
    if (currentState == 14) {
      if (isPauseAllowed() && hitActionValue == 0 && !isMenuOpen() && !playPaused) {
        spriteSheets[50].drawFrame(screenGraphics, ((pressedSoftKey != null
          && pressedSoftKey.id == 1002) ? 30 : 29), 608, 328, 0, 0, 0);
        itemWidth = spriteSheets[50].getFrameWidth(30);
        itemHeight = spriteSheets[50].getFrameHeight(30);
        addOverlay(608 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
          itemHeight, 1002);
      }
      if (isTutorial() && 2 == hitActionType && cursorCenterY == 5) {
        spriteSheets[6].selectPalette(0);
      }
      else if (isSkipBandShown() && sceneSkippable && !isTutorial() && !playPaused) {
        spriteSheets[6].selectPalette(0);
        if (scenePhase != 2) {
          spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(270), 320, 22, 3, true);
        }
        addOverlay(2, 0, 636, 55, 200);
        overlaysLocked = true;
      }
      if (inputBlocked) {
        return;
      }
    }
    if (spriteSheets != null && spriteSheets[6] != null) {
      spriteSheets[6].selectPalette(0);
      if (primarySoftKey != -1) {
        if (primarySoftKey == -2) {
          if (spriteSheets[50] != null) {
            if (pressedSoftKey != null && pressedSoftKey.id == 1001
              && (selectPressed || confirmPressed)) {
              spriteSheets[51].drawFrame(screenGraphics, 63, 610, 30, 0, 0, 0);
            }
            else {
              spriteSheets[51].drawFrame(screenGraphics, 62, 610, 30, 0, 0, 0);
            }
            spriteSheets[50].drawFrame(screenGraphics, 22, 610, 30, 0, 0, 0);
            itemWidth = spriteSheets[51].getFrameWidth(62);
            itemHeight = spriteSheets[51].getFrameHeight(62);
            addOverlay(610 - itemWidth / 2, 30 - itemHeight / 2, itemWidth,
              itemHeight, 1001);
          }
          else {
            screenGraphics.setColor(0x00ffffff);
            screenGraphics.fillTriangle(2, 346, 0x11, 346, 9, 359);
          }
        }
        else {
          if (pressedSoftKey != null && pressedSoftKey.id == 1002) {
            spriteSheets[50].drawFrame(screenGraphics, 30, 608, 328, 0, 0, 0);
          }
          else {
            spriteSheets[50].drawFrame(screenGraphics, 29, 608, 328, 0, 0, 0);
          }
          itemWidth = spriteSheets[50].getFrameWidth(29);
          itemHeight = spriteSheets[50].getFrameHeight(29);
          addOverlay(608 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
            itemHeight, 1001);
        }
      }
      if (secondarySoftKey != -1) {
        if (secondarySoftKey == -2) {
          if (spriteSheets[50] != null) {
            if (!isSkipBandShown()) {
              if (pressedSoftKey != null && pressedSoftKey.id == 1001
                && (selectPressed || confirmPressed)) {
                spriteSheets[50].drawFrame(screenGraphics, 22, 610, 30, 0, 0, 0);
              }
              else {
                spriteSheets[50].drawFrame(screenGraphics, 21, 610, 30, 0, 0, 0);
              }
              itemWidth = spriteSheets[50].getFrameWidth(21);
              itemHeight = spriteSheets[50].getFrameHeight(21);
              addOverlay(610 - itemWidth / 2, 30 - itemHeight / 2, itemWidth,
                itemHeight, 1002);
            }
          }
          else {
            screenGraphics.setColor(0x00ffffff);
            screenGraphics.fillTriangle(623, 346, 638, 346, 631, 359);
          }
        }
        else if (secondarySoftKey != 2 && secondarySoftKey != 3) {
          if (!isSkipBandShown()) {
            if (pressedSoftKey != null && pressedSoftKey.id == 1002
              && (selectPressed || confirmPressed)) {
              spriteSheets[50].drawFrame(screenGraphics, 30, 610, 328, 0, 0, 0);
            }
            else {
              spriteSheets[50].drawFrame(screenGraphics, 29, 610, 328, 0, 0, 0);
            }
            itemWidth = spriteSheets[50].getFrameWidth(29);
            itemHeight = spriteSheets[50].getFrameHeight(29);
            addOverlay(610 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
              itemHeight, 1002);
          }
        }
        else if (spriteSheets[50] != null) {
          if (pressedSoftKey != null && pressedSoftKey.id == 1002) {
            spriteSheets[50].drawFrame(screenGraphics, 30, 608, 328, 0, 0, 0);
          }
          else {
            spriteSheets[50].drawFrame(screenGraphics, 29, 608, 328, 0, 0, 0);
          }
          itemWidth = spriteSheets[50].getFrameWidth(29);
          itemHeight = spriteSheets[50].getFrameHeight(29);
          addOverlay(608 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
            itemHeight, 1002);
        }
      }
    }
    if (primarySoftKey != -1 || secondarySoftKey != -1) {
      overlaysLocked = true;
    }
  }


  private static void setMenuItems(int menuSlot, int[] items, int j) {
    menuSourceItems = items;
    menuItemCount = items.length;
    for (int k = 0; k < menuItemCount; k++) {
      menuItems[k] = items[k];
    }
    menuScroll = 0;
    menuVisibleRows = 4;
    if (menuSlot >= 0) {
      int selectedId = savedMenuChoices[menuSlot];
      int found = -1;
      for (int m = 0; m < menuItemCount; m++) {
        if ((menuItems[m] & 0xfffffff) == selectedId) {
          found = m;
          break;
        }
      }
      if (found < 0) {
        menuIndex = 0;
      }
      else {
        menuIndex = found;
      }
    }
    else {
      menuIndex = 0;
    }

    if (menuIndex >= menuItemCount) {
      menuIndex = 0;
    }
    if (menuIndex > menuVisibleRows - 1) {
      menuScroll = menuIndex - (menuVisibleRows - 1);
    }
  }


  private static void disableMenuItem(int itemId, boolean remove) {
    boolean removing = false;
    for (int j = 0; j < menuItemCount; j++) {
      if (menuItems[j] == itemId) {
        menuItems[j] = menuItems[j] | 0x80000000;
        if (remove) {
          removing = true;
        }
        if (menuIndex == j) {
          menuIndex = 0;
        }
        else if (menuIndex > j) {
          menuIndex--;
        }
      }
      if (removing) {
        menuItems[j] = menuItems[j + 1];
      }
    }

    if (removing) {
      menuItemCount--;
      if (menuIndex >= menuItemCount) {
        menuIndex = 0;
      }
      if (menuIndex > menuVisibleRows - 1) {
        menuScroll = menuIndex - (menuVisibleRows - 1);
      }
    }
  }


  private static void handleSelection() {
    int key = getHighestKeyBit();
    if (pressedArea != null && pressedArea.id != 60 && pressedArea.id != 61) {
      menuIndex = pressedArea.id - 50;
    }
    if (key == 1 || key == 8 || pressedArea != null && touchReleased
      && pressedArea.id == 60) {
      resetHotspots();
      resetOverlays();
      playSound(1, -1, false);
      do {
        menuIndex--;
        if (menuIndex < menuScroll) {
          menuScroll--;
        }
        if (menuIndex < 0) {
          menuIndex = menuItemCount - 1;
          int j = 0;
          int lastScroll = menuItemCount - menuVisibleRows;
          if (j > lastScroll) {
            lastScroll = j;
          }
          menuScroll = lastScroll;
        }
      }
      while ((menuItems[menuIndex] & 0x80000000) == 0x80000000);
      needsRedraw = true;
    }
    if (key == 2 || key == 14 || pressedArea != null && touchReleased
      && pressedArea.id == 61) {
      resetHotspots();
      resetOverlays();
      playSound(1, -1, false);
      do {
        menuIndex++;
        if (menuIndex > menuScroll + menuVisibleRows - 1) {
          menuScroll++;
        }
        if (menuIndex == menuItemCount) {
          menuIndex = 0;
          menuScroll = 0;
        }
      }
      while ((menuItems[menuIndex] & 0x80000000) == 0x80000000);
      needsRedraw = true;
    }
  }


  private static boolean doFade() {
    if (menuAction != 0 && fadeDirection == 0) {
      fadeDirection = -1;
    }
    if (fadeDirection > 0) {
      fadeOpacity += deltaTime;
      needsRedraw = true;
      if (fadeOpacity > 300L) {
        fadeOpacity = 300L;
        fadeDirection = 0;
        return true;
      }
    }
    else if (fadeDirection < 0) {
      fadeOpacity -= deltaTime;
      needsRedraw = true;
      if (fadeOpacity <= 0L) {
        fadeOpacity = 0L;
        fadeDirection = 0;
        if (menuAction == 4) {
          requestState(targetState);
        }
        else if (menuAction == 1) {
          requestState(4);
        }
        else if (menuAction == 2) {
          dialogShown = true;
          fadeDirection = 1;
        }
        else if (menuAction == 3) {
          dialogShown = false;
          fadeDirection = 1;
        }
        menuAction = 0;
        return true;
      }
    }
    return false;
  }


  private static void drawFade(int i) {
    int width = (int) ((640L * fadeOpacity) / 300L);
    setClip((640 - width) >> 1, 0, width, 360);
    createSolidTile(0xe0000000);
    drawTiledArea(15, 45, 610, 270);
    drawTiledArea(15, 15, 610, 30);
    screenGraphics.setColor(-1);
    drawRect(15, 45, 610, 270);
    drawRect(15, 15, 610, 30);
  }


  private static void drawMenuBackdrop() {
    if (spriteSheets[2] != null && spriteSheets[3] != null) {
      spriteSheets[2].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
      createSolidTile(0xe0000000);
      drawTiledArea(0, 0, 640, 360);
    }
  }


  private static void listMenu(int i) {
    if (menuConfirmPending) {
      if (++blinkCounter == 10) {
        menuConfirmed = true;
      }
    }
    int rows = menuVisibleRows;
    if (menuItemCount < menuVisibleRows) {
      rows = menuItemCount;
    }
    int rowY = 180 - (rows - 1) * 26;
    int hiddenRows = menuItemCount - menuVisibleRows;
    if (menuAction != 2 && (currentState == 6 && hiddenRows > 0 || currentState == 5)) {
      spriteSheets[50].drawFrame(screenGraphics, ((pressedArea != null && pressedArea.id == 60)
        ? 50 : 0), 320, rowY - 48, 0, 0, 0);
      addHotspot(290, (rowY - 30) - 48, 60, 60, 60);
    }
    for (int row = 0; row < (menuItemCount >= menuVisibleRows ? menuVisibleRows : menuItemCount); row++) {
      int itemIndex = (menuScroll + row) % menuItemCount;
      if (itemIndex >= 0) {
        String s = null;
        if (menuSourceItems != null) {
          int textId = menuItems[itemIndex] & 0xfffffff;
          s = getStringEntry(textId);
        }
        else {
          s = getStringEntry(0) + " " + (itemIndex + 1);
        }
        String label = s;
        if (currentState == 10 && (menuItems[itemIndex] & 0xfffffff) == 32) {
          if (soundEnabled) {
            label = label + ": " + getStringEntry(37);
          }
          else {
            label = label + ": " + getStringEntry(38);
          }
        }
        spriteSheets[6].measureText(label, null);
        if ((menuItems[itemIndex] & 0x80000000) == 0x80000000) {
          spriteSheets[6].selectPalette(2);
        }
        else if (row + menuScroll == menuIndex) {
          spriteSheets[6].selectPalette(0);
          if (blinkCounter > 0 && blinkCounter < 5) {
            spriteSheets[50].drawFrame(screenGraphics, 36, 320, rowY, 0, 0, 0);
          }
          else {
            spriteSheets[50].drawFrame(screenGraphics, 37, 320, rowY, 0, 0, 0);
          }
        }
        else {
          spriteSheets[6].selectPalette(1);
          spriteSheets[50].drawFrame(screenGraphics, 36, 320, rowY, 0, 0, 0);
        }
        if ((menuItems[itemIndex] & 0x80000000) != 0x80000000 && menuAction != 2) {
          addHotspot(0, rowY - 24, 640, 48, itemIndex + 50);
        }
        spriteSheets[6].drawTextLine(screenGraphics, label.toUpperCase(), 320, rowY, 3, true);
      }
      rowY += 52;
    }

    rowY -= 52;
    if (menuAction != 2 && (currentState == 6 && hiddenRows > 0 || currentState == 5)) {
      spriteSheets[50].drawFrame(screenGraphics, ((pressedArea != null && pressedArea.id == 61)
        ? 51 : 1), 320, rowY + 48, 0, 0, 0);
      addHotspot(290, rowY - 30 + 48, 60, 60, 61);
    }
    if (menuAction != 2) {
      drawn = true;
    }
  }


  private static void showToast(String s) {
    dialogLayout = 0;
    dialogId = -1;
    dialogText = s;
    dialogWrappedText = spriteSheets[6].wrapString(dialogText, 575);
    spriteSheets[6].measureText(dialogWrappedText, null);
    dialogTextHeight = Sprite.measuredHeight;
    needsRedraw = true;
  }


  private static void showQuestion(int textId, int j, boolean cancelable) {
    resetHotspots();
    resetOverlays();
    dialogLayout = 1;
    dialogCancelable = cancelable;
    dialogId = textId;
    dialogText = getStringEntry(textId);
    dialogAnswer = 0;
    dialogWrappedText = spriteSheets[6].wrapString(dialogText, 575);
    spriteSheets[6].measureText(dialogWrappedText, null);
    dialogTextHeight = Sprite.measuredHeight;
    needsRedraw = true;
  }


  public static final String formatTagged(String text, int colour) {
    if (colour < 0) {
      colour = 255;
    }
    return "\u0001" + '\0' + text + "\u0001" + ((char) colour);
  }


  private static short readShort(byte buf[], int index) {
    int low = buf[index++] & 0xff;
    int high = buf[index] & 0xff;
    return (short) (low + (high << 8));
  }


  private static boolean readFlag(byte buf[], int index) {
    if (buf[index] != 0) {
      return true;
    }
    return false;
  }


  public static boolean overlaps(int[] bounds1, Actor actor1,
    int[] bounds2, Actor actor2) {
    int left1 = bounds1[0];
    int top1 = bounds1[1];
    int right1 = bounds1[0] + bounds1[2];
    int bottom1 = bounds1[1] + bounds1[3];
    int left2 = bounds2[0];
    int top2 = bounds2[1];
    int right2 = bounds2[0] + bounds2[2];
    int bottom2 = bounds2[1] + bounds2[3];

    if (actor1 != null) {
      left1 += actor1.getX();
      top1 += actor1.getY();
      right1 += actor1.getX();
      bottom1 += actor1.getY();
    }
    if (actor2 != null) {
      left2 += actor2.getX();
      top2 += actor2.getY();
      right2 += actor2.getX();
      bottom2 += actor2.getY();
    }

    return rectsOverlap(left1, top1, right1, bottom1, left2, top2,
      right2, bottom2);
  }


  private static boolean pointInRect(int pointX, int pointY, int rect[]) {
    if (pointX >= rect[0]
      && pointX <= rect[0] + rect[2]
      && pointY >= rect[1]
      && pointY <= rect[1] + rect[3]) {
      return true;
    }
    else {
      return false;
    }
  }


  public static boolean pointInRectOffset(int pointX, int pointY, int rect[],
    Actor actor) {
    if (actor != null) {
      if (pointX >= actor.getX() + rect[0]
        && pointX <= actor.getX() + rect[0] + rect[2]
        && pointY >= actor.getY() + rect[1]
        && pointY <= actor.getY() + rect[1] + rect[3]) {
        return true;
      }
      return false;
    }

    if (pointX >= rect[0] && pointX <= rect[0] + rect[2]
      && pointY >= rect[1] && pointY <= rect[1] + rect[3]) {
      return true;
    }
    else {
      return false;
    }
  }


  public static boolean inFront(Actor fromActor, Actor toActor, int toDir,
    int distance, int height) {
    if (Math.abs(fromActor.getY() - toActor.getY()) > height) {
      return false;
    }

    if (Math.abs(fromActor.getX() - toActor.getX()) < 3
      && Math.abs(fromActor.getY() - toActor.getY()) < 3) {
      return true;
    }

    if ((toDir & 0x1010) != 0) {
      if (fromActor.getX() - toActor.getX() >= 0 - 3
        && fromActor.getX() - toActor.getX() <= distance) {
        return true;
      }
    }
    else if ((toDir & 0x2040) != 0 || (toDir & 0x404) != 0 || (toDir & 0x900) != 0) {
      if (fromActor.getX() - toActor.getX() >= 0 - distance
        && fromActor.getX() - toActor.getX() <= 3) {
        return true;
      }
    }
    else if (fromActor.getX() - toActor.getX() >= 0 - distance
      && fromActor.getX() - toActor.getX() <= 0) {
      return true;
    }
    return false;
  }


  public static int toPixel(int fixedPoint) {
    return fixedPoint + 128 >> 8;
  }


  public static int toFixed(int integer) {
    return integer << 8;
  }


  static int[] computeDirection(int fromX, int fromY, int toX, int toY,
    boolean arg4) {
    directionVector[0] = 0;
    directionVector[1] = 0;
    int dx = toPixel(toFixed(toX) - toFixed(fromX));
    int dy = toPixel(toFixed(toY) - toFixed(fromY));
    int distSquared = toFixed(dx * dx + dy * dy);
    int dist;
    if (distSquared == 0 || distSquared == angleSteps) {
      dist = distSquared;
    }
    else {
      // integer square root, bit by bit
      long remainder = distSquared;
      long root = 0L;
      long bit = 0x40000000;
      for (; bit >= 256L; bit >>= 1) {
        long trial = root + bit;
        if (remainder >= trial) {
          remainder -= trial;
          root = trial + bit;
        }
        remainder <<= 1;
      }

      dist = (int) (root >> 12);

    }
    if (dist == 0) {
      directionVector[0] = 0;
      directionVector[1] = 0;
      return directionVector;
    }
    directionVector[0] = fixedDivide(dx << 8, dist);
    directionVector[1] = fixedDivide(dy << 8, dist);
    return directionVector;
  }


  static int angleBetween(int fromX, int fromY, int toX, int toY) {
    return angleOf(fromX, fromY, toX, toY, true);
  }


  static int angleOf(int fromX, int fromY, int toX, int toY,
    boolean fixedPoint) {
    int x = toX - fromX;
    int y = -(toY - fromY);
    if (fixedPoint) {
      x <<= 8;
      y <<= 8;
    }
    // lazily built lookup table for the first octant
    if (arcTable == null) {
      arcTable = new int[angleSteps + 1];
      for (int i = 0; i < angleSteps + 1; i++) {
        if (angleSteps > 0) {
          if (i > 0) {
            arcTable[i] = findIndex(0, ANGLE_90, (i * angleSteps) / angleSteps);
          }
          else if (i == 0) {
            arcTable[i] = 0;
          }
          else {
            arcTable[i] = findIndex(ANGLE_270, ANGLE_360, (i * angleSteps)
              / angleSteps);
          }
        }
        else if (angleSteps == 0) {
          if (i > 0) {
            arcTable[i] = ANGLE_90;
          }
          else if (i == 0) {
            arcTable[i] = 0;
          }
          else {
            arcTable[i] = ANGLE_270;
          }
        }
        else if (i > 0) {
          arcTable[i] = findIndex(ANGLE_90, ANGLE_180, (i * angleSteps)
            / angleSteps);
        }
        else if (i == 0) {
          arcTable[i] = ANGLE_180;
        }
        else {
          arcTable[i] = findIndex(ANGLE_180, ANGLE_270, (i * angleSteps)
            / angleSteps);
        }
      }

    }
    if (x == 0) {
      if (y > 0) {
        return ANGLE_90;
      }
      if (y == 0) {
        return 0;
      }
      return ANGLE_270;
    }
    if (x > 0) {
      if (y >= 0) {
        if (x >= y) {
          int index = ((y * angleSteps) / x);
          return arcTable[index];
        }
        else {
          int index = ((x * angleSteps) / y);
          return ANGLE_90 - arcTable[index];
        }
      }
      y = -y;
      if (x >= y) {
        int index = ((y * angleSteps) / x);
        return ANGLE_360 - arcTable[index];
      }
      else {
        int index = ((x * angleSteps) / y);
        return ANGLE_270 + arcTable[index];
      }
    }
    x = -x;
    if (y >= 0) {
      if (x >= y) {
        int index = ((y * angleSteps) / x);
        return ANGLE_180 - arcTable[index];
      }
      else {
        int index = ((x * angleSteps) / y);
        return ANGLE_90 + arcTable[index];
      }
    }
    y = -y;
    if (x >= y) {
      int index = ((y * angleSteps) / x);
      return ANGLE_180 + arcTable[index];
    }
    else {
      int index = ((x * angleSteps) / y);
      return ANGLE_270 - arcTable[index];
    }
  }


  static int distanceSq(int fromX, int fromY, int toX, int toY) {
    int dx = fromX - toX;
    int dy = fromY - toY;
    return dx * dx + dy * dy;
  }


  static int pointDistanceSq(Actor from, Actor to) {
    if (from == null || to == null) {
      return 0;
    }
    else {
      return distanceSq(from.getX(), from.getY(), to.getX(), to
        .getY());
    }
  }


  // approximate vector length without a square root
  public static int distance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dx < dy) {
      int temp = dx;
      dx = dy;
      dy = temp;
    }
    int bigPiece = (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1);
    int smallPiece = (dy << 7) - (dy << 5) + (dy << 3) - (dy << 1);
    return bigPiece + smallPiece >> 8;
  }

/*
 * Serves as the game's shared static hub. It turns touch input into synthesized key presses
 * through hit-tested click regions and an optional virtual joystick, draws tiled backgrounds and
 * rotated, pre-cached sprite frames into screenGraphics, saves settings and progress to a
 * RecordStore, and loads sound blocks into streams tagged with a MIME type. Each pointer callback
 * sets the select, confirm and released flags, then calls handlePointer. handlePointer resolves
 * pressedArea and pressedSoftKey and issues keyPressed and keyReleased pairs, so at most one synthesized
 * key (activeKey) is held at a time. A frame must go through cacheSprite before drawSprite can
 * draw it, and at most five frames are cached at once.
 */


	/**
	 * Linearly interpolates each ARGB channel from src toward dst; percent 0 gives src and 100
	 * gives dst. Example: src 0xFF000000, dst 0xFFFFFFFF, percent 50 gives red = 0 + 255*50/100 =
	 * 127, so the result is 0xFF7F7F7F. Alpha is extracted with >>> so it stays unsigned.
	 */
	public static int blendColor(int srcColor, int dstColor, int percent)
	{
		int sa = srcColor >>> 24;
		int sr = (srcColor >> 16) & 0xff;
		int sg = (srcColor >> 8) & 0xff;
		int sb = srcColor & 0xff;

		int da = dstColor >>> 24;
		int dr = (dstColor >> 16) & 0xff;
		int dg = (dstColor >> 8) & 0xff;
		int db = dstColor & 0xff;

		// The & 0xff mask keeps each result within one byte even when percent lies outside 0..100.
		int ra = (sa + (da - sa) * percent / 100) & 0xff;
		int rr = (sr + (dr - sr) * percent / 100) & 0xff;
		int rg = (sg + (dg - sg) * percent / 100) & 0xff;
		int rb = (sb + (db - sb) * percent / 100) & 0xff;

		return (ra << 24) | (rr << 16) | (rg << 8) | rb;
	}


	protected final void pointerPressed(int x, int y)
	{
		// Touch input is ignored entirely while currentState is 4; this check is repeated in the
		// drag and release handlers.
		if (currentState == 4)
			return;
		if (accumulatedMs - lastPressTime > 100)
			lastPressTime = accumulatedMs;
		touchReleased = false;
		selectPressed = true;
		confirmPressed = false;
		handlePointer(x, y);
	}


	private void handlePointer(int x, int y)
	{
		touchX = x;
		touchY = y;
		// Both hits are cleared first, so a touch that lands on nothing leaves pressedArea and
		// pressedSoftKey null.
		pressedArea = null;
		pressedSoftKey = null;
		int vKey = -1;

		// virtual joystick begin
		if (padShown)
		{
			// The joystick centre is (90, 273). A touch inside the 25-pixel square dead zone, or
			// farther than 100 pixels away (100 squared is 10000), yields no direction.
			int dx = x - 90;
			int dy = y - 273;
			int absX = dx < 0? -dx : dx;
			int absY = dy < 0? -dy : dy;
			if (absX > 25 || absY > 25)
			{
				if (dx * dx + dy * dy <= 10000)
				{
					// 16.16 fixed-point slope |dy| / |dx|
					int slope = (absX == 0? 319814 : (absY << 16) / absX);
					// Slopes up to 26869 (about 0.41) count as horizontal and slopes from 159907
					// (about 2.44) count as vertical; anything in between is a diagonal. A
					// vertical touch (absX of 0) uses 319814, which is above the vertical
					// threshold. Example: dx 40, dy -10 gives slope (10<<16)/40 = 16384, so the
					// result is horizontal and vKey is 213.
					if (slope <= 26869)
						vKey = dx < 0? 212 : 213;
					else
					if (slope >= 159907)
						vKey = dy < 0? 210 : 211;
					else
					{
						// Only reached when both dx and dy are non-zero, because a zero on either
						// axis would have given a purely horizontal or vertical slope.
						if (dx < 0 && dy < 0)
							vKey = 215;
						else
						if (dx < 0 && dy > 0)
							vKey = 217;
						if (dx > 0 && dy < 0)
							vKey = 214;
						if (dx > 0 && dy > 0)
							vKey = 216;
					}
				}
			}
		}
		// virtual joystick end

		for (int i = hotspots.size() - 1; i >= 0; --i)
		{
			// The loop scans from the newest hotspot backwards, so a region added later wins when
			// regions overlap. While the joystick is active, kinds 210..217 match by direction
			// (vKey) rather than by bounds.
			ClickRegion aBtn = (ClickRegion) hotspots.elementAt(i);
			if (aBtn.id < 210 || aBtn.id >= 218 || !padShown)
			{
				if (!aBtn.contains(x, y))
					continue;
			}
			else
			{
				if (vKey != aBtn.id)
					continue;
			}
			pressedArea = aBtn;
			break;
		}

		if (activeKey == 5)
		{
			// Key 5 is released on every pointer event before re-evaluation, so it acts as a
			// one-shot press rather than a held key.
			keyReleased(activeKey);
			activeKey = -1;
		}
		if (padShown && pressedArea != null)
		{
			int newKey = -1;
			// Direction keys are produced only while the finger is down or dragging; kind 218
			// produces key 5 on press or on release.
			if (selectPressed || confirmPressed)
			{
				if (pressedArea.id == 215) // virtual joystick top left
					newKey = 1;
				else
				if (pressedArea.id == 210) // virtual joystick top
					newKey = 2;
				else
				if (pressedArea.id == 214) // virtual joystick top right
					newKey = 3;
				else
				if (pressedArea.id == 212) // virtual joystick left
					newKey = 4;
				else if (pressedArea.id == 213) // virtual joystick right
					newKey = 6;
				else
				if (pressedArea.id == 217) // virtual joystick bottom left
					newKey = 7;
				else if (pressedArea.id == 211) // virtual joystick bottom
					newKey = 1008;
				else
				if (pressedArea.id == 216) // virtual joystick bottom right
					newKey = 9;
			}
			else if (pressedArea.id == 218 && (touchReleased || selectPressed))
				newKey = 5;
			// Switching to a new key releases the old one first, which keeps at most one
			// synthesized key down.
			if (newKey != -1 && newKey != activeKey)
			{
				if (activeKey != -1)
					keyReleased(activeKey);
				activeKey = newKey;
				keyPressed(newKey);
			}
			else if (newKey == -1 && touchReleased && activeKey != -1)
			{
				// Lifting the finger off a region that gives no key releases whatever key was
				// held.
				keyReleased(activeKey);
				activeKey = -1;
			}
			if (pressedArea.id == 1003 && touchReleased)
			{
				// The action runs only when inputBlocked is false. Clearing touchReleased and
				// pressedArea afterwards stops the same release from being handled again.
				if (!inputBlocked)
				{
					playPaused = true;
					saveAndStop();
					requestState(10);
					skipOptionsMenu = true;
					needsRedraw = false;
				}
				touchReleased = false;
				pressedArea = null;
			}
		}
		else
		if (activeKey != -1)
		{
			// With no hotspot hit, or with the joystick inactive, any held key is released.
			keyReleased(activeKey);
			activeKey = -1;
		}
		
		// Overlays are hit-tested on every event regardless of the hotspot result, again newest
		// first.
		for (int i = overlayRegions.size() - 1; i >= 0; --i)
		{
			ClickRegion aBtn = (ClickRegion) overlayRegions.elementAt(i);
			if (aBtn.contains(x, y))
			{
				pressedSoftKey = aBtn;
				break;
			}
		}
	}


	protected final void pointerDragged(int x, int y)
	{
		if (currentState == 4)
			return;
		// A drag counts as confirm rather than select, so joystick directions keep updating as the
		// finger moves.
		confirmPressed = true;
		selectPressed = false;
		handlePointer(x, y);
	}


	protected final void pointerReleased(int x, int y)
	{
		if (currentState == 4)
			return;
		confirmPressed = false;
		selectPressed = false;
		touchReleased = true;
		handlePointer(x, y);
	}


	private static void resetHotspots()
	{
		hotspots.removeAllElements();
		pressedArea = null;
		drawn = false;
		confirmPressed = false;
		selectPressed = false;
		touchReleased = false;
		// Also drops held key state and disables the joystick, so a fresh set of hotspots starts
		// with no key down.
		clearKeyStates();
		Actor.debugMode = false;
		activeKey = -1;
		padShown = false;
	}


	private static void resetOverlays()
	{
		overlayRegions.removeAllElements();
		pressedSoftKey = null;
		overlaysLocked = false;
		confirmPressed = false;
		selectPressed = false;
		touchReleased = false;
	}


	private static void addHotspot(int x, int y, int w, int h, int id)
	{
		// New hotspots are ignored while drawn is set; resetHotspots clears that flag.
		if (drawn)
			return;
		ClickRegion aBtn = new ClickRegion(x, y, w, h, id);
		{
			hotspots.addElement(aBtn);
			pressedArea = null;
		}
	}


	private static void addOverlay(int x, int y, int w, int h, int id)
	{
		// New overlays are ignored while overlaysLocked is set; resetOverlays clears that flag.
		if (overlaysLocked)
			return;
		ClickRegion aBtn = new ClickRegion(x, y, w, h, id);
		{
			overlayRegions.addElement(aBtn);
			pressedSoftKey = null;
		}
	}


	public final void hideNotify()
	{
		updateState();
		markHidden();
	}

	// Marks the canvas hidden: run() idles and paint returns until showNotify resumes it.
	private static void markHidden()
	{
		disabled = true;
	}


	//: Tile generation
	private static void createSolidTile(int col)
	{
		// The buffer is allocated once. The image is rebuilt only when the first pixel differs
		// from col, so repeated calls with the same colour cost nothing.
		if (solidTilePixels == null)
			solidTilePixels = new int[64 * 64];
		if (solidTilePixels[0] != col)
		{
			for (int i = 0; i < solidTilePixels.length; ++i)
				solidTilePixels[i] = col;
			solidTileImage = Image.createRGBImage(solidTilePixels, 64, 64, true);
		}
	}


	//: Draw a background pattern using the provided area
	private static void drawTiledArea(int x, int y, int w, int h)
	{
		// The clip is narrowed to the intersection of the current clip and the requested area,
		// then restored. Example: clip (0,0,240,320) and area (100,300,200,100) give a clip of
		// (100,300,140,20).
		int ox = screenGraphics.getClipX();
		int oy = screenGraphics.getClipY();
		int ow = screenGraphics.getClipWidth();
		int oh = screenGraphics.getClipHeight();
		setClip(
			x > ox? x : ox,
			y > oy? y : oy,
			(x + w < ox + ow? x + w : ox + ow) - (x > ox? x : ox),
			(y + h < oy + oh? y + h : oy + oh) - (y > oy? y : oy));
		for (int xx = x; xx < w + x; xx += 64)
			for (int yy = y; yy < h + y; yy += 64)
				try
				{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT. Tiles are laid every 64 pixels
					// starting at (x, y), and any drawing exception skips that tile.
					screenGraphics.drawImage(solidTileImage, xx, yy, 20);
				}
				catch (Exception e)
				{
				}
		setClip(ox, oy, ow, oh);
	}


	private static int findCachedSprite(Sprite sprite, int frame)
	{
		// A slot matches only on the same Sprite object and the same frame number, which is stored
		// in cachedFrameInfo[i][4].
		for (int i = 0; i < 5; ++i)
			if (cachedFrameSprites[i] != null && cachedFrameSprites[i] == sprite && cachedFrameInfo[i] != null && cachedFrameInfo[i][4] == frame)
				return i;
		return -1;
	}


	static void removeCachedSprite(Sprite sprite, int frame)
	{
		int index = findCachedSprite(sprite, frame);
		if (index < 0 || index >= 5)
			return;
		// Clearing all three arrays frees the slot so cacheSprite can reuse it.
		cachedFrameSprites[index] = null;
		cachedFrameInfo[index] = null;
		cachedFramePixels[index] = null;
	}


	static void cacheSprite(Sprite sprite, int frame)
	{
		// A frame that is already cached is not rendered again. With all five slots taken, slot
		// 0 is reused.
		if (findCachedSprite(sprite, frame) >= 0)
			return;
		int index = 0;
		for (int i = 0; i < 5; ++i)
			if (cachedFrameSprites[i] == null)
			{
				index = i;
				break;
			}
		int[] bounds = new int[4];
		// Width and height are bounds[2]-bounds[0] and bounds[3]-bounds[1]. Drawing at (-xOffset,
		// -yOffset) puts the top-left corner of the bounds at the image origin.
		sprite.measureBounds(bounds, frame);
		int xOffset = bounds[0];
		int yOffset = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		Image image = Image.createImage(width, height);
		Graphics tempGraphics = image.getGraphics();
		// The image is prefilled with a key colour. Matching pixels get their alpha cleared below,
		// so drawRGB with processAlpha skips them. The key colour is compared as is: on a true-colour
		// screen getDisplayColor(c) == c, and MicroEmulator leaves getDisplayColor unimplemented on an
		// image's Graphics (it throws).
		tempGraphics.setColor(0x00FF00FF);
		tempGraphics.fillRect(0, 0, width, height);
		sprite.drawFrame(tempGraphics, frame, -xOffset, -yOffset, 0, 0, 0);
		cachedFramePixels[index] = new int[width * height];
		image.getRGB(cachedFramePixels[index], 0, width, 0, 0, width, height);
		int[] pixels = cachedFramePixels[index];
		for (int i = 0; i < pixels.length; ++i)
		{
			if ((pixels[i] & 0x00FFFFFF) == 0x00FF00FF)
				pixels[i] &= 0x00FFFFFF; // transparent pixels
		}
		System.gc();
		// Layout of cachedFrameInfo per slot: {width, height, xOffset, yOffset, frame}; drawSprite
		// reads these values back.
		cachedFrameInfo[index] = new int[5];
		cachedFrameInfo[index][0] = width;
		cachedFrameInfo[index][1] = height;
		cachedFrameInfo[index][2] = bounds[0];
		cachedFrameInfo[index][3] = bounds[1];
		cachedFrameInfo[index][4] = frame;
		cachedFrameSprites[index] = sprite;
	}


	// Draws a cached sprite frame rotated by the given angle, scanline by scanline
	static void drawSprite(Sprite sprite, int frame, int nativeX, int nativeY, int angle, int fnTransform)
	{
		int x = nativeX;
		int y = nativeY;
		int cx = x;
		int cy = y;
		if (sprite != null)
		{
			int i = findCachedSprite(sprite, frame);
			// Returns without drawing when the frame is not cached, so cacheSprite must be called
			// first.
			if (i < 0)
			{
				new StringBuffer().append("The spr").append(sprite).append(" and frame").append(frame).append("has not cached!");
				return;
			}
			int w = cachedFrameInfo[i][0];
			int h = cachedFrameInfo[i][1];
			int x_offset = cachedFrameInfo[i][2];
			int y_offset = cachedFrameInfo[i][3];
			// Shared destination buffer with rows 100 pixels wide (see rowOffset and drawRGB's
			// scanlength). It is zeroed on each call so untouched pixels remain fully transparent.
			int[] pixels = Sprite.pixelBuffer;
			for (int j = 0; j < pixels.length; ++j)
				pixels[j] = 0;

			// left (leftX, leftU, leftV) and right (rightX, rightU, rightV) edge per scanline; u and v in 8-bit fixed point
			final int m = 360;
			// Edge tables hold one entry per scanline, up to 360 rows.
			int[] leftX = new int[m];
			int[] leftU = new int[m];
			int[] leftV = new int[m];
			int[] rightX = new int[m];
			int[] rightU = new int[m];
			int[] rightV = new int[m];
			int[] X = new int[4];
			int[] Y = new int[4];
			int[] U = new int[4];
			int[] V = new int[4];
			{
				// Because cx equals x and cy equals y, the corners are just the frame bounds
				// around the draw point, listed clockwise from the top left. U and V hold the
				// matching texture coordinates.
				X[0] = (cx + x_offset) - x;
				X[1] = (cx + x_offset + w) - x;
				X[2] = (cx + x_offset + w) - x;
				X[3] = (cx + x_offset) - x;

				Y[0] = (cy + y_offset) - y;
				Y[1] = (cy + y_offset) - y;
				Y[2] = (cy + y_offset + h) - y;
				Y[3] = (cy + y_offset + h) - y;

				U[0] = 0;
				U[1] = w - 1;
				U[2] = w - 1;
				U[3] = 0;

				V[0] = 0;
				V[1] = 0;
				V[2] = h - 1;
				V[3] = h - 1;
			}
			int[] tx = new int[4];
			int[] ty = new int[4];
			
			// Cosine is taken as the sine of the complementary angle, so a single lookup table
			// serves both.
			int cos = sinLookup(ANGLE_90 - angle * ANGLE_UNITS / 360); // cos = sin(90 - a)
			int sin = sinLookup(angle * ANGLE_UNITS / 360);
			for (int a = 0; a < 4; a++)
			{
				tx[a] = toPixel(X[a] * sin - Y[a] * cos);
				ty[a] = toPixel(X[a] * cos + Y[a] * sin);
			}

			// topmost corner
			int top = 0;
			int minY = ty[0];
			for (int a = 1; a < 4; a++)
			{
				if (ty[a] < minY)
				{
					minY = ty[a];
					top = a;
				}
			}
			// Corners are stored in order around the quad, so the corner opposite the top one is
			// two positions away.
			int bottom = (top + 2) % 4;
			// If the bottom corner has the same y as the top one, the rotated quad has zero height
			// and nothing is drawn.
			if (minY != ty[bottom])
			{
				int left = top - 1;
				if (left < 0)
					left = 3;
				int right = top + 1;
				if (right > 3)
					right = 0;
				// The two neighbours of the top corner become the left and right edges, swapped if
				// needed so that left has the smaller x.
				if (tx[left] > tx[right])
				{
					int tmp = left;
					left = right;
					right = tmp;
				}
				int minX = tx[left];
				if (minX > tx[top])
					minX = tx[top];
				if (minX > tx[bottom])
					minX = tx[bottom];
				for (int a = 0; a < 4; a++)
				{
					// Shifts the quad so that its bounding box starts at (0, 0) in the pixel
					// buffer.
					tx[a] -= minX;
					ty[a] -= minY;
				}
				int du = 0;
				int dv = 0;
				// left edge: top to left corner
				if (ty[left] - ty[top] != 0)
				{
					du = ((U[left] - U[top]) << 8) / (ty[left] - ty[top]);
					dv = ((V[left] - V[top]) << 8) / (ty[left] - ty[top]);
					int u = U[top] << 8;
					int v = V[top] << 8;
					int dx = ((tx[left] - tx[top]) << 8) / (ty[left] - ty[top]);
					int xx = tx[top] << 8;
					for (int a = 0; a < ty[left]; a++)
					{
						leftX[a] = toPixel(xx);
						leftU[a] = u;
						leftV[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				// left edge: left to bottom corner
				if (ty[bottom] - ty[left] != 0)
				{
					du = ((U[bottom] - U[left]) << 8) / (ty[bottom] - ty[left]);
					dv = ((V[bottom] - V[left]) << 8) / (ty[bottom] - ty[left]);
					int u = U[left] << 8;
					int v = V[left] << 8;
					int dx = (tx[bottom] << 8) / (ty[bottom] - ty[left]);
					int xx = tx[left] << 8;
					for (int a = ty[left]; a < ty[bottom]; a++)
					{
						leftX[a] = toPixel(xx);
						leftU[a] = u;
						leftV[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				// right edge: top to right corner
				if (ty[right] - ty[top] != 0)
				{
					du = ((U[right] - U[top]) << 8) / (ty[right] - ty[top]);
					dv = ((V[right] - V[top]) << 8) / (ty[right] - ty[top]);
					int u = U[top] << 8;
					int v = V[top] << 8;
					int dx = ((tx[right] - tx[top]) << 8) / (ty[right] - ty[top]);
					int xx = tx[top] << 8;
					for (int a = 0; a < ty[right]; a++)
					{
						rightX[a] = toPixel(xx);
						rightU[a] = u;
						rightV[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				// right edge: right to bottom corner
				if (ty[bottom] - ty[right] != 0)
				{
					du = ((U[bottom] - U[right]) << 8) / (ty[bottom] - ty[right]);
					dv = ((V[bottom] - V[right]) << 8) / (ty[bottom] - ty[right]);
					int u = U[right] << 8;
					int v = V[right] << 8;
					int dx = ((tx[bottom] - tx[right]) << 8) / (ty[bottom] - ty[right]);
					int xx = tx[right] << 8;
					for (int a = ty[right]; a < ty[bottom]; a++)
					{
						rightX[a] = toPixel(xx);
						rightU[a] = u;
						rightV[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				int rowOffset = 0;
				// Fills each scanline from leftX to rightX, stepping u and v across the span. A row where
				// leftX equals rightX keeps the previous du and dv, but its inner loop does not run.
				for (int a = 0; a < ty[bottom]; a++)
				{
					if (rightX[a] != leftX[a])
					{
						du = (rightU[a] - leftU[a]) / (rightX[a] - leftX[a]);
						dv = (rightV[a] - leftV[a]) / (rightX[a] - leftX[a]);
					}
					int u = leftU[a];
					int v = leftV[a];
					for (int b = leftX[a]; b < rightX[a]; b++)
					{
						pixels[rowOffset + b] = cachedFramePixels[i][toPixel(v) * w + toPixel(u)];
						u += du;
						v += dv;
					}
					rowOffset += 100;
				}
				// The drawn region is tx[right] wide and ty[bottom] tall; processAlpha true lets
				// the cleared key pixels show through. drawRgbTile clips it to the screen (a carried
				// object near the top reaches above it), which the emulator's drawRGB does not do.
				drawRgbTile(screenGraphics, pixels, 0, 100, cx + minX, cy + minY, tx[right], ty[bottom], true, false, 0);
			}
		}
	}


	private static void saveSettings()
	{
		// Serialises settings and progress into a 35-byte buffer; the order of the write calls
		// defines the record layout. The buffer is then stored as record 1 if the store already
		// has records, or added as a new record otherwise.
		byte[] data = new byte[35];
		setData(data, 0);
		writeByte(6);
		writeByte(languageIndex);
		writeBoolean(soundEnabled);
		writeByte(0);
		writeBoolean(flagH);
		writeBoolean(backPressed);
		writeBoolean(flagSoundOn);
		writeByte(unlockedLevels);
		writeBoolean(endingSeen);
		writeShort(totalScore);
		writeInts(supplyCounts, 0, 6);
		restoreData();
		int dataLength = data.length;
		String saveName = "SherlockHolmes";
		try
		{
			openStore(saveName);
			if (saveStore.getNumRecords() > 0)
				saveStore.setRecord(1, data, 0, dataLength);
			else
				saveStore.addRecord(data, 0, dataLength);
		}
		catch (RecordStoreException recordstoreexception)
		{

		}
		// Runs even when a store exception was swallowed above.
		closeStore();
	}


	private static void initGameState()
	{
		languageIndex = defaultLanguage[0];
		flagSoundOn = false;
		unlockedLevels = 0;
		endingSeen = false;
		totalScore = 0;
		// Starts with six zero counts: slots 0..2 belong to the main entity and slots 3..5 to
		// altActor.
		supplyCounts = new int[6];
	}


	private static void loadStats(Player entity)
	{
		if (entity == null)
			return;
		int offset = 0;
		// altActor maps to slots 3..5 and every other entity to slots 0..2. A stat id (1, 2, 3)
		// that the entity lacks leaves its slot unchanged.
		if (entity == altActor)
			offset = 3;
		int goldIndex;
		if ((goldIndex = entity.findItemSlot(1)) >= 0)
			supplyCounts[offset] = entity.inventory[goldIndex][1];
		int bonesIndex;
		if ((bonesIndex = entity.findItemSlot(2)) >= 0)
			supplyCounts[offset + 1] = entity.inventory[bonesIndex][1];
		int potatoesIndex;
		if ((potatoesIndex = entity.findItemSlot(3)) >= 0)
			supplyCounts[offset + 2] = entity.inventory[potatoesIndex][1];
	}


	private static void saveStats(Player entity)
	{
		if (entity == null)
			return;
		int offset = 0;
		if (entity == altActor)
			offset = 3;
		int gold;
		// Only positive counts are written back, so a zero count never overwrites the entity's
		// stat.
		if ((gold = supplyCounts[offset]) > 0)
			entity.addItem(1, gold, false);
		int food;
		if ((food = supplyCounts[offset + 1]) > 0)
			entity.addItem(2, food, false);
		int fuel;
		if ((fuel = supplyCounts[offset + 2]) > 0)
			entity.addItem(3, fuel, false);
	}


	private static void drawLabel(int sheet, int frame, String text, int x, int y, int opts)
	{
		// Selects the frame first because drawTextLine draws with the sheet's current frame state.
		spriteSheets[sheet].selectPalette(frame);
		spriteSheets[sheet].drawTextLine(screenGraphics, text, x, y, opts, true);
	}


	private static void loadResources()
	{
		try
		{
			String url = "/0";
			if (chunkCache == null)
			{
				// readUnsignedByte and readFully read from resourceStream, so the previous stream
				// is saved here and restored afterwards. Each chunk is a one-byte length followed
				// by its payload, which limits a chunk to 255 bytes.
				InputStream backupStream = resourceStream;
				resourceStream = openResource(url);
				int numChunks = readUnsignedByte();
				chunkCache = new byte[numChunks][];
				for (int i = 0; i < numChunks; i++)
				{
					int len = readUnsignedByte();
					chunkCache[i] = new byte[len];
					readFully(chunkCache[i], 0, len);
				}
				try
				{
					resourceStream.close();
				}
				catch (Exception exception)
				{

				}
				resourceStream = backupStream;
			}

			byte[][] data = new byte[37][];
			int[] headerBytes = new int[37];
			soundStreams = new ByteArrayInputStream[37];
			soundMimeTypes = new String[37];

			loadResource("/3");
			
			// lastByte is captured immediately after each readBlock, because the next read
			// replaces it.
			for (int i = 0; i < 37; i++)
			{
				data[i] = readBlock(i);
				headerBytes[i] = lastByte;
			}
			for (int id=0; id<37; ++id)
			{
				byte[] block = data[id];
				int headerByte = headerBytes[id];
				if (id < 0 || id >= 37)
					continue;
				// Empty or missing blocks leave their slot null. A block too short for the header
				// test throws, and that exception is caught per slot so later slots still load.
				if (block == null || block.length < 1)
					continue;
				try
				{
					channelTypes[id] = headerByte == 0 ? 0 : 1;
					soundStreams[id] = new ByteArrayInputStream(block);
					// MIME type from the data's header bytes
					soundMimeTypes[id] = block[0] == 82 && block[1] == 73 && block[2] == 70 && block[3] == 70 ? "audio/x-wav" : block[0] == 35 && block[1] == 33 && block[2] == 65 && block[3] == 77 && block[4] == 82 ? "audio/amr" : block[0] == 99 && block[1] == 109 && block[2] == 105 && block[3] == 100 ? "audio/pmd" : "audio/midi";
				}
				catch (Exception exception)
				{

				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public static void playSound(int id)
	{
		// Delegates to playSound with channel argument 1 and the loop flag off.
		playSound(1, id, false);
	}


	private static void playMusic(int track, boolean loop)
	{
		// Track 6 is played as track 5.
		if (track == 6)
			track = 5;
		playSound(0, track, loop);
	}

/*
 * Plays game sounds through one shared MIDP Player, sending each sound id to a primary or
 * secondary channel according to channelTypes. primarySound and secondarySound hold the slot each
 * channel is playing. playSound checks the enable flags, resolves shared slots, applies a 350 ms
 * throttle and compares priorities before it creates and starts the player. The stop helpers close
 * that single player and clear a channel id, and the query helpers compare the player's state with
 * STARTED. Because both channels use the same player, starting or stopping either one also closes
 * whatever the other was playing.
 */


    /** The slot whose data a sound id plays: ids 6, 18 and 32 share slots 5, 17 and 26. */
    private static int soundSlot(int id) {
        if (id == 6) return 5;
        else if (id == 18) return 17;
        else if (id == 32) return 26;
        else return id;
    }


    private static void playSound(int mode, int id, boolean loop) {
        if (disabled) return;
        if (!soundEnabled) return;
        if (id < 0) return;
        // Only ids 0 to 36 are handled; larger ids are ignored without any effect.
        if (id >= 0 && id < 37) {
            // some sounds share the data of another slot
            // For example, id 18 resolves to slot 17, so its priority, channel type, stream and
            // label all come from slot 17.
            int slot = soundSlot(id);
            // A request that comes within 350 ms of the last successful start is dropped,
            // whichever channel it targets.
            if (System.currentTimeMillis() - startTime < 350L) return;
            int priority = soundPriorities[slot];
            if (channelTypes[slot] == 1 && !helpFromPause) {
                // Skips the request when a primary sound is set and either the new slot has no
                // stream, or the player is in state 400 (STARTED) and the current sound is the
                // same slot or has a higher priority. For example, a current priority of 5 blocks
                // a new priority of 3, while equal priorities let the new sound replace the old
                // one.
                if (primarySound != -1 && (soundStreams[slot] == null || (musicPlayer != null && musicPlayer.getState() == 400 && ((soundPriorities[primarySound] > priority) || primarySound == slot)))) return;
                try {
                    stopPlayback();
                    // stopPlayback has just set player to null and cleared both channel ids, so a
                    // new player is built from the rewound stream whenever that slot has one.
                    if (primarySound != slot || musicPlayer == null) {
                        if (soundStreams[slot] != null) {
                            soundStreams[slot].reset();
                            musicPlayer = Manager.createPlayer(soundStreams[slot], soundMimeTypes[slot]);
                        }
                    }
                    // A loop count of -1 repeats the sound until it is stopped, and musicLoop records
                    // whether the current primary sound loops.
                    if (loop) musicPlayer.setLoopCount(-1);
                    else musicPlayer.setLoopCount(1);
                    musicLoop = loop;
                    musicPlayer.start();
                    startTime = System.currentTimeMillis();
                    primarySound = slot;
                } catch (Exception e) {
                    // Any failure during creation or start leaves the primary channel reset to -1
                    // with no player.
                    stopPrimary();
                }
                return;
            }
            if (channelTypes[slot] == 0) {
                // Uses the same skip rule as the primary channel, but secondary sounds have no
                // loop option and play with the player's default count.
                if (secondarySound != -1 && (soundStreams[slot] == null || (musicPlayer != null && musicPlayer.getState() == 400 && ((soundPriorities[secondarySound] > priority) || secondarySound == slot)))) return;
                try {
                    stopSecondary();
                    if (secondarySound != slot || musicPlayer == null) {
                        if (soundStreams[slot] == null) return;
                        soundStreams[slot].reset();
                        musicPlayer = Manager.createPlayer(soundStreams[slot], soundMimeTypes[slot]);
                    }
                    musicPlayer.start();
                    startTime = System.currentTimeMillis();
                    secondarySound = slot;
                } catch (Exception e) {
                    stopSecondary();
                }
                return;
            }
            return;
        }
    }


    private static void stopPlayback() {
        if (soundEnabled) {
            stopSecondary();
            stopPrimary();
        }
    }


    public static final void stopSound(int id) {
        // Ids that share a slot are compared as that slot, which is what playSound stores.
        id = soundSlot(id);
        // Channel type 1 means primary, and any other value is treated as secondary.
        boolean isSecondary = (channelTypes[id] == 1) ? false : true;
        if (!isSecondary) {
            if (isPrimaryPlaying()) {
                // Stops only when the requested id is the current one. stopPlayback then closes
                // the shared player and clears both channel ids.
                if (primarySound == id) stopPlayback();
                return;
            }
        } else {
            if (isSecondaryPlaying()) {
                if (secondarySound == id) stopPlayback();
            }
        }
    }


    static void stopPrimary() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            primarySound = -1;
        } catch (Exception e) {
            primarySound = -1;
        }
    }


    private static void stopSecondary() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            secondarySound = -1;
        } catch (Exception e) {
            secondarySound = -1;
        }
    }


    private static void saveAndStop() {
        try {
            // remember the primary sound that was still playing
            if (soundEnabled && primarySound >= 0 && primarySound < 37 && musicPlayer != null && musicPlayer.getState() == 400) {
                // musicTrack keeps the slot of a primary sound that is still started, so that sound
                // can be identified after both channels are cleared. On an exception it becomes
                // -1.
                musicTrack = primarySound;
            }
            stopPrimary();
            stopSecondary();
        } catch (Exception e) {
            musicTrack = -1;
        }
    }


    static boolean isSoundPlaying(int id) {
        id = soundSlot(id);
        if (soundEnabled) {
            // Returns false whenever sound is off, whatever the player is doing.
            boolean isSecondary = (channelTypes[id] == 1) ? false : true;
            if (isSecondary) {
                if (isSecondaryPlaying() && secondarySound == id) return true;
                return false;
            }
            if (isPrimaryPlaying() && primarySound == id) return true;
            return false;
        }
        return false;
    }


    private static boolean isSecondaryPlaying() {
        // Returns true only for a valid id while the shared player reports 400 (STARTED). An
        // exception from getState counts as not playing.
        if (secondarySound >= 0 && secondarySound < 37) {
            if (musicPlayer == null) return false;
            try {
                int state = musicPlayer.getState();
                if (state == 400) return true;
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    static boolean isPrimaryPlaying() {
        if (primarySound >= 0 && primarySound < 37) {
            if (musicPlayer == null) return false;
            try {
                int state = musicPlayer.getState();
                if (state == 400) return true;
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    /**
     * Advances an animation by scaledDelta, the time this gameplay update moves play by.
     */
    private static void applyScale(Animation anim) {
        anim.update(scaledDelta);
    }


    /**
     * Runs once per free-play update: steps the running scene and the quick-time event, which
     * nothing else advances each frame.
     */
    private static void updateDisplay() {
        updateScene();
        updateQuickTimeEvent();
    }


    /**
     * Called when play is restored from the level-start snapshot, after the weather restarts;
     * nothing is reset here.
     */
    private static void initHud() {
    }


    /**
     * Called after a scene moves the camera with setCameraPosition; nothing is done here.
     */
    private static void syncCamera() {
    }


    /**
     * The pause soft key is offered while gameplay input is not blocked, the same condition
     * under which key 18 opens the pause menu.
     */
    private static boolean isPauseAllowed() {
        return !inputBlocked;
    }


    /**
     * True while an in-game prompt or choice list is open.
     */
    private static boolean isMenuOpen() {
        return hasDialog() || hasList();
    }


    /**
     * True on a level of kind 1, the kind that marks tutorialSeen in selectLevel.
     */
    private static boolean isTutorial() {
        return levelKinds[levelIndex] == 1;
    }


    /**
     * True while a skippable scene shows its skip band (soft key 200): the same test gameplay
     * uses before key 18 or the band closes the scene.
     */
    private static boolean isSkipBandShown() {
        return hasCurrentScene() && sceneSkippable && !isPhaseActive();
    }

/*
 * Draws one complete 640x360 frame onto screenGraphics and, as it draws, registers the clickable
 * regions for that frame through addHotspot and addOverlay, each tagged with a numeric id. In
 * later frames those ids are compared with pressedArea.id or pressedSoftKey.id to choose a
 * pressed or normal sprite frame. A minigame path and a scene path share the static state below:
 * timers, phase, dialog mode and selection flags. Drawing order gives the layering: scene and HUD
 * first, then the control pad, slots, effects and dialogs, and the phase overlays last so they
 * cover everything. The method also sets drawn, padShown, hasTarget and menuConfirmed for the input
 * and update code.
 */


   /**
    * screenGraphics must be set before this runs, since every draw and colour change targets it.
    */
   private static void renderFrame() {
      // Resets the clip to the full screen, so a clip narrowed in the last frame by the dialog box
      // or hint area does not cut into this one.
      setClip(0, 0, 640, 360);
      resetLayerTargets();
      // sceneUnderMinigame sends drawing down the scene path even while a minigame is active; that path
      // paints the minigame near its end, so the minigame still appears, layered over the scene.
      if (isMinigameActive() && !sceneUnderMinigame) {
         drawResultPanel();
         paintMiniGame();
         drawMessage();
         updateSprites();
         drawDialog();
      } else {
         // Value 1 covers the screen with a solid tile before the scene; values 0 and 2 draw the
         // circle effect further down instead.
         if (sceneStep == 1) {
            createSolidTile(1879048192);
            drawTiledArea(0, 0, 640, 360);
         }

         Actor.sortBuckets();
         if (player.isAiming() && !player.isShooting()) {
            Player.drawCrosshair();
         }

         // Idle prompt drawn 40 px above the point stored in Player.crosshair[7] and Player.crosshair[8].
         if (player.isShooting() && !Player.shotHits && Player.hasStraightTarget()) {
            drawLabel(5, 1, getStringEntry(227), Player.crosshair[7], Player.crosshair[8] - 40, 33);
         }

         CombatUnit.drawViewCones();
         if (targetShown) {
            Animation layer = targetMarker;
            // Screen position is the world target minus the rounded camera; for example a target
            // of 300 with a camera of 100 draws at x 200.
            int x = cursorTargetX - toPixel(cameraX);
            int y = cursorTargetY - toPixel(cameraY);
            layer.x = x;
            layer.y = y;
            targetMarker.tick();
         }

         if (player.overlaySprite != null) {
            Actor.drawOverlay();
         }

         // Display parameters are applied before the dialog and sprites, so those two are drawn on
         // top of the scene.
         Actor.drawTooltips();
         drawDialog();
         updateSprites();
         padShown = false;
         // The pad shows only in phases outside 0, 2, 3, 4 and 5, while paused with an empty queue
         // and no dialog, when minigameStep is 2, and either with no current item or with one of
         // the listed item and level pairs.
         if (cutscenePhase != 3 && cutscenePhase != 4 && cutscenePhase != 5 && cutscenePhase != 0 && cutscenePhase != 2 && controlsEnabled && player != null && isQueueEmpty() && (!hasCurrentScene() || currentScene == 2 && levelIndex == 3 || currentScene == 3 && levelIndex != 3 || currentScene == 4 && levelIndex != 3 || currentScene == 7 && levelIndex == 9 || currentScene == 12 && levelIndex != 3 || currentScene == 10 && levelIndex == 5) && !playPaused && !hasDialog() && minigameStep == 2) {
            padShown = true;
            // Every pad piece is a frame of sheet 51 drawn at the same anchor 90,273; each hotspot
            // is placed from that frame's own offset and size.
            if (spriteSheets[51] != null) {
               if (Actor.debugMode && fireHeld && levelIndex == 1) {
                  fireHeld = false;
               }

               // centerX and centerY come from frame 4 and are reused for hotspots 215, 214, 216
               // and 217; with frame 4 at x 0 and width 74, centerX = 0+90+37-37-60 = 30.
               int moveX = spriteSheets[51].getFrameX(4);
               int moveY = spriteSheets[51].getFrameY(4);
               itemWidth = spriteSheets[51].getFrameWidth(4);
               itemHeight = spriteSheets[51].getFrameHeight(4);
               // left edge of the direction pad hit areas
               int centerX = moveX + 90 + itemWidth / 2 - 37 - 60;
               int centerY = moveY + 273 + itemHeight / 2 - 45;
               // Debug mode forces the pressed look; otherwise frame 13 appears only while region
               // 210 is held with select or confirm.
               if (pressedArea != null && pressedArea.id == 210 && (selectPressed || confirmPressed) || Actor.debugMode) {
                  spriteSheets[51].drawFrame(paintTarget, 13, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 4, 90, 273, 0, 0, 0);
               }

               if (!Actor.debugMode) {
                  // On levels 1 and 6 the hotspot is 165 px wide instead of 75 and starts 30 px
                  // further left, so it also covers the area the corner hotspots use on other
                  // levels.
                  if (levelIndex != 1 && levelIndex != 6) {
                     addHotspot(centerX + 60, centerY, 75, 90, 210);
                  } else {
                     addHotspot(centerX + 60 - 30, centerY, 165, 90, 210);
                  }
               }

               if (pressedArea != null && pressedArea.id == 211 && (selectPressed || confirmPressed) || Actor.debugMode) {
                  spriteSheets[51].drawFrame(paintTarget, 14, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 5, 90, 273, 0, 0, 0);
               }

               moveX = spriteSheets[51].getFrameX(5);
               moveY = spriteSheets[51].getFrameY(5);
               itemWidth = spriteSheets[51].getFrameWidth(5);
               itemHeight = spriteSheets[51].getFrameHeight(5);
               if (!Actor.debugMode) {
                  if (levelIndex != 1 && levelIndex != 6) {
                     addHotspot(moveX + 90 + itemWidth / 2 - 37, moveY + 273 + itemHeight / 2 - 45, 75, 90, 211);
                  } else {
                     addHotspot(moveX + 90 + itemWidth / 2 - 37 - 45, moveY + 273 + itemHeight / 2 - 45, 165, 90, 211);
                  }
               }

               if (pressedArea != null && pressedArea.id == 212 && (selectPressed || confirmPressed)) {
                  spriteSheets[51].drawFrame(paintTarget, 11, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 2, 90, 273, 0, 0, 0);
               }

               moveX = spriteSheets[51].getFrameX(2);
               moveY = spriteSheets[51].getFrameY(2);
               itemWidth = spriteSheets[51].getFrameWidth(2);
               itemHeight = spriteSheets[51].getFrameHeight(2);
               // Unlike the other pad ids, 212 and 213 are registered even in debug mode; on
               // levels 1 and 6 their height doubles to 150 and the top moves up by 37.
               if (levelIndex != 1 && levelIndex != 6) {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37, 90, 75, 212);
               } else {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37 - 37, 90, 150, 212);
               }

               if (pressedArea != null && pressedArea.id == 213 && (selectPressed || confirmPressed)) {
                  spriteSheets[51].drawFrame(paintTarget, 12, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 3, 90, 273, 0, 0, 0);
               }

               moveX = spriteSheets[51].getFrameX(3);
               moveY = spriteSheets[51].getFrameY(3);
               itemWidth = spriteSheets[51].getFrameWidth(3);
               itemHeight = spriteSheets[51].getFrameHeight(3);
               if (levelIndex != 1 && levelIndex != 6) {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37, 90, 75, 213);
               } else {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37 - 37, 90, 150, 213);
               }

               if (pressedArea != null && pressedArea.id == 215 && (selectPressed || confirmPressed) || Actor.debugMode) {
                  spriteSheets[51].drawFrame(paintTarget, 18, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 9, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(9);
               itemHeight = spriteSheets[51].getFrameHeight(9);
               // The four 60x60 hotspots 215, 214, 216 and 217 are registered only outside debug
               // mode and never on levels 1 and 6.
               if (!Actor.debugMode && levelIndex != 1 && levelIndex != 6) {
                  addHotspot(centerX, centerY, 60, 60, 215);
               }

               if (pressedArea != null && pressedArea.id == 214 && (selectPressed || confirmPressed) || Actor.debugMode) {
                  spriteSheets[51].drawFrame(paintTarget, 17, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 8, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(8);
               itemHeight = spriteSheets[51].getFrameHeight(8);
               if (!Actor.debugMode && levelIndex != 1 && levelIndex != 6) {
                  // Set 135 px (75+60) right of hotspot 215; 216 sits the same distance below 214
                  // and 217 below 215, giving four corners of a square.
                  addHotspot(centerX + 75 + 60, centerY, 60, 60, 214);
               }

               if (pressedArea != null && pressedArea.id == 216 && (selectPressed || confirmPressed) || Actor.debugMode) {
                  spriteSheets[51].drawFrame(paintTarget, 16, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 7, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(7);
               itemHeight = spriteSheets[51].getFrameHeight(7);
               if (!Actor.debugMode && levelIndex != 1 && levelIndex != 6) {
                  addHotspot(centerX + 75 + 60, centerY + 75 + 60, 60, 60, 216);
               }

               if (pressedArea != null && pressedArea.id == 217 && (selectPressed || confirmPressed) || Actor.debugMode) {
                  spriteSheets[51].drawFrame(paintTarget, 15, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 6, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(6);
               itemHeight = spriteSheets[51].getFrameHeight(6);
               // Debug mode is cleared only after all pad frames have been drawn pressed, so the
               // next frame draws them normally unless it is set again.
               if (!Actor.debugMode) {
                  if (levelIndex != 1 && levelIndex != 6) {
                     addHotspot(centerX, centerY + 75 + 60, 60, 60, 217);
                  }
               } else {
                  Actor.debugMode = false;
               }

               spriteSheets[51].drawFrame(paintTarget, 1, 90, 273, 0, 0, 0);
               // action button: its icon depends on what the active entity is doing
               if (player.targetPoint == null
                     && (player.nearbyWalker == null || player.nearbyWalker.useMode != 3 || player.nearbyWalker.useEvent == -1 || player.nearbyWalker.useEvent == 13)
                     && player.nearbyPickup == null && player.carried == null && (player.device == null || player.device.params[1] != 2)
                     || player.crushed || !targetShown) {
                  // Inside the first branch, frames 23/24 are used when the status flag is 0, the
                  // action kind is 0, or on level 5 an action of kind 3 has code -1 or 13, and the
                  // entity is not blocked; otherwise frames 19/20.
                  if ((player.device != null && player.device.params[1] == 0 || player.nearbyWalker != null && player.nearbyWalker.useMode == 0
                        || player.nearbyWalker != null && player.nearbyWalker.useMode == 3 && player.nearbyWalker.useEvent == -1 && levelIndex == 5
                        || player.nearbyWalker != null && player.nearbyWalker.useMode == 3 && player.nearbyWalker.useEvent == 13 && levelIndex == 5) && !player.crushed) {
                     if (pressedArea != null && pressedArea.id == 218 && (selectPressed || confirmPressed)) {
                        spriteSheets[51].drawFrame(paintTarget, 24, 510, 297, 0, 0, 0);
                     } else {
                        spriteSheets[51].drawFrame(paintTarget, 23, 510, 297, 0, 0, 0);
                     }
                  } else if (pressedArea != null && pressedArea.id == 218 && (selectPressed || confirmPressed)) {
                     spriteSheets[51].drawFrame(paintTarget, 20, 510, 297, 0, 0, 0);
                  } else {
                     spriteSheets[51].drawFrame(paintTarget, 19, 510, 297, 0, 0, 0);
                  }
               } else if (levelIndex == 4 && player.nearbyWalker != null && player.nearbyWalker.useEvent == 0 || levelIndex == 5 && player.nearbyWalker != null && (player.nearbyWalker.useEvent == 2 || player.nearbyWalker.useEvent == 3)) {
                  if (pressedArea != null && pressedArea.id == 218 && (selectPressed || confirmPressed)) {
                     spriteSheets[51].drawFrame(paintTarget, 24, 510, 297, 0, 0, 0);
                  } else {
                     spriteSheets[51].drawFrame(paintTarget, 23, 510, 297, 0, 0, 0);
                  }
               } else if (pressedArea != null && pressedArea.id == 218 && (selectPressed || confirmPressed)) {
                  spriteSheets[51].drawFrame(paintTarget, 22, 510, 297, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(paintTarget, 21, 510, 297, 0, 0, 0);
               }

               // Hotspot 218 always takes its size from frame 19 plus a 22 px margin, centred on
               // 510,297, whichever icon was drawn.
               itemWidth = spriteSheets[51].getFrameWidth(19) + 22;
               itemHeight = spriteSheets[51].getFrameHeight(19) + 22;
               addHotspot(510 - itemWidth / 2, 297 - itemHeight / 2, itemWidth, itemHeight, 218);
            }

            // The select button needs the key actor active with stats[5] above zero, no open
            // panel, phase, minigame or dialog, and either no current item or sceneScrollMode set.
            if (canSelect && (!hasCurrentScene() || sceneScrollMode) && !isPanelOpen() && keyActor != null && player == keyActor && player.params[5] > 0 && !isPhaseActive() && !isMinigameActive() && !hasDialog()) {
               itemWidth = spriteSheets[51].getFrameWidth(25) + 22;
               itemHeight = spriteSheets[51].getFrameHeight(25) + 22;
               if (!isBusy() && !player.isDead() && canSelect) {
                  // Pressed frame 26 is chosen by pressedSoftKey rather than pressedArea, unlike the other
                  // pad buttons.
                  spriteSheets[51].drawFrame(paintTarget, pressedSoftKey != null && pressedSoftKey.id == 1002 ? 26 : 25, 560 + itemWidth / 2, 8 + 159 + itemHeight / 2, 0, 0, 0);
               }
            }

            // Region 1002 is registered at 560,167 with the size held in itemWidth and itemHeight
            // at this point.
            addOverlay(560, 167, itemWidth, itemHeight, 1002);
            if (player != null && (player == keyActor || player == altActor)) {
               itemWidth = spriteSheets[51].getFrameWidth(66);
               itemHeight = spriteSheets[51].getFrameHeight(66);
               // helpFromPause hides the button art, but hotspot 1003 is still registered
               // below.
               if (!helpFromPause) {
                  spriteSheets[51].drawFrame(paintTarget, pressedArea != null && pressedArea.id == 1003 ? 67 : 66, 560, 8 + itemHeight / 2, 0, 0, 0);
                  spriteSheets[50].drawFrame(paintTarget, 47, 560, 8 + itemHeight / 2, 0, 0, 0);
               }

               addHotspot(560 - itemWidth / 2, 8, itemWidth, itemHeight, 1003);
            }

            // Two fixed 70x70 regions, 1005 at the top-left corner and 1006 at the top centre,
            // registered whenever the pad is shown.
            addOverlay(0, 0, 70, 70, 1005);
            addOverlay(320, 0, 70, 70, 1006);
            if (!assistMode && !isMinigameActive() && !player.isDead()) {
               int pointIndex = -1;
               int slot;
               // Slot kinds are tried in order 1, 2, 3; the first one found picks row 0, 1 or 2 of
               // sheet 34, and hotspot 1004 exists only when both slot and point index are
               // non-negative.
               if ((slot = player.findItemSlot(1)) >= 0) {
                  pointIndex = spriteSheets[34].getPointFrame(0, 0);
               } else if ((slot = player.findItemSlot(2)) >= 0) {
                  pointIndex = spriteSheets[34].getPointFrame(1, 0);
               } else if ((slot = player.findItemSlot(3)) >= 0) {
                  pointIndex = spriteSheets[34].getPointFrame(2, 0);
               }

               if (pointIndex >= 0 && slot >= 0) {
                  addHotspot(146, 30, 52, 52, 1004);
                  hasTarget = true;
               } else {
                  hasTarget = false;
               }
            }

            drawn = true;
         }

         if (isQuickTimeEventActive()) {
            // Active slots are centred on x 320 and spaced 120 px apart: three slots start at 200
            // and sit at 200, 320 and 440, while one slot sits at 320.
            int slotX = 320 - (countQuickTimePrompts() - 1) * 120 / 2;
            if (qteSprites != null) {
               for(int i = 0; i < 3; ++i) {
                  if (qteSprites[i] != null) {
                     Animation sprite = qteSprites[i];
                     sprite.x = slotX;
                     sprite.y = 180;
                     qteSprites[i].tick();
                     itemWidth = spriteSheets[27].getFrameWidth(109);
                     itemHeight = spriteSheets[27].getFrameHeight(109);
                     if (!playPaused) {
                        // Hotspot ids are 240 plus the array index, so they stay tied to the slot
                        // even when earlier entries are null.
                        addHotspot(slotX - itemWidth / 2, 180 - itemHeight / 2, itemWidth, itemHeight, i + 240);
                     }

                     slotX += 120;
                  }
               }

               if (!playPaused) {
                  drawn = true;
               }
            }

            if (qteState == 1 || qteState == 2) {
               // shrinking ring around each slot while the timer runs
               int radius = 60 + 180 + -180 * qteElapsed / qteTimeLimit;
               paintTarget.setColor(-1153948);
               // Here slotX advances for every index, null or not, whereas the sprite loop above
               // advances only past non-null sprites.
               slotX = 320 - (countQuickTimePrompts() - 1) * 120 / 2;

               for(int i = 0; i < 3; ++i) {
                  // Animations 41 and 32 get no ring.
                  if (qteSprites[i] != null && qteSprites[i].animation != 41 && qteSprites[i].animation != 32) {
                     paintTarget.drawArc(slotX - radius / 4, 180 - radius / 4, radius / 2, radius / 2, 0, 360);
                  }

                  slotX += 120;
               }
            }
         }

         // Draws streakCount streaks from the ripple arrays: the first half are two 3 px steps, the second
         // half two 6 px steps; the previous colour is restored afterwards.
         if (weatherType != 0) {
            paintTarget.setClip(0, 0, 640, 360);
            int color = paintTarget.getColor();
            paintTarget.setColor(9408399);

            int streakCount;
            int i;
            if (weatherType == 2) {
               streakCount = 200;
            } else {
               streakCount = 50;
            }

            for(i = 0; i < streakCount / 2; ++i) {
               paintTarget.drawLine(particleX[i], particleY[i], particleX[i] - 1, particleY[i] + 3);
            }

            for(i = 0; i < streakCount / 2; ++i) {
               paintTarget.drawLine(particleX[i] - 1, particleY[i] + 3, particleX[i] - 2, particleY[i] + 6);
            }

            for(i = streakCount / 2; i < streakCount; ++i) {
               paintTarget.drawLine(particleX[i], particleY[i], particleX[i] - 2, particleY[i] + 6);
            }

            for(i = streakCount / 2; i < streakCount; ++i) {
               paintTarget.drawLine(particleX[i] - 2, particleY[i] + 6, particleX[i] - 4, particleY[i] + 12);
            }

            paintTarget.setColor(color);
            paintTarget.setClip(0, 0, 640, 360);
         }

         if (sceneStep == 0 || sceneStep == 2) {
            int originX = circleCenterX;
            int originY = circleCenterY;
            int diameter;
            if (sceneStep == 0) {
               // With sceneOffset 500 the growing circle is 15 + 292500/1000 = 307 px across; the
               // shrinking one uses the mirrored formula from 600.
               diameter = 15 + 585 * sceneOffset / 1000;
            } else {
               diameter = 600 + -585 * sceneOffset / 1000;
            }

            paintTarget.setColor(16776960);
            int left = originX - diameter / 2;
            int top = originY - diameter / 2;
            // rotatePointOnEllipse writes its result into arcX and arcY; the point at angle 0 seeds the
            // previous point, so the loop draws 180 chords joining consecutive points.
            rotatePointOnEllipse(left, top, diameter, diameter, 0.0F);
            int prevX = arcX;
            int prevY = arcY;

            // trace the circle outline in 2-degree steps
            for(int angle = 1; angle <= 360; angle += 2) {
               rotatePointOnEllipse(left, top, diameter, diameter, (float)angle);
               drawLine(arcX, arcY, prevX, prevY);
               prevX = arcX;
               prevY = arcY;
            }
         }

         if (hasDialog()) {
            // Only dialog state 2 draws anything; other states leave the screen unchanged here.
            switch(promptStep) {
            case 2: {
               int boxHeight = 45;
               // Mode 2 doubles the box to 90 px to make room for two buttons; centring gives a
               // top of (360-90)/2 = 135.
               if (promptType == 2) {
                  boxHeight += 45;
               }

               int boxY = (360 - boxHeight) / 2;
               // Clipped to the box so the tile fill and wrapped text cannot spill; the
               // full-screen clip is restored after the box.
               setClip(30, boxY, 580, boxHeight);
               createSolidTile(-536870912);
               drawTiledArea(30, boxY, 579, boxHeight - 1);
               paintTarget.setColor(-1);
               drawRect(30, boxY, 579, boxHeight - 1);
               int textY = boxY + boxHeight / 2;
               if (promptType == 2) {
                  // In mode 2 the text moves up a quarter of the box: with top 135 it sits at
                  // 180-22 = 158, and the buttons sit 40 px lower at 198.
                  textY -= boxHeight / 4;
               }

               spriteSheets[5].selectPalette(1);
               short[] lines = spriteSheets[5].wrapText(promptText, 438);
               spriteSheets[5].drawWrappedLines(paintTarget, promptText, lines, 320, textY, 0, -1, 3, -1);
               if (promptType == 2) {
                  int buttonY = textY + (boxHeight / 2 - 5);
                  itemWidth = spriteSheets[50].getFrameWidth(42);
                  itemHeight = spriteSheets[50].getFrameHeight(42);
                  // Buttons 10 and 11 sit at x 175 and 465 with strings 6 and 7, sized from frame
                  // 42; their hotspots are skipped once the dialog is dismissed.
                  spriteSheets[50].drawFrame(paintTarget, pressedArea != null && pressedArea.id == 10 ? 43 : 42, 175, buttonY, 0, 0, 0);
                  spriteSheets[5].drawTextLine(paintTarget, getStringEntry(6), 175, buttonY, 3, true);
                  if (!playPaused) {
                     addHotspot(175 - itemWidth / 2, buttonY - itemHeight / 2, itemWidth, itemHeight, 10);
                  }

                  spriteSheets[50].drawFrame(paintTarget, pressedArea != null && pressedArea.id == 11 ? 43 : 42, 465, buttonY, 0, 0, 0);
                  spriteSheets[5].drawTextLine(paintTarget, getStringEntry(7), 465, buttonY, 3, true);
                  if (!playPaused) {
                     addHotspot(465 - itemWidth / 2, buttonY - itemHeight / 2, itemWidth, itemHeight, 11);
                  }

                  if (!playPaused) {
                     drawn = true;
                  }
               }

               setClip(0, 0, 640, 360);
               break;
            }
            default:
               break;
            }
         }

         drawResultPanel();
         // Visible entities are collected only while there is a current item, after the result
         // panel has been drawn.
         if (hasCurrentScene()) {
            Actor.collectVisible();
         }

         // Reached only when sceneUnderMinigame routed a minigame frame here; the minigame and its dialog
         // are drawn over the scene.
         if (isMinigameActive()) {
            paintMiniGame();
            drawDialog();
         }

         drawMessage();
      }

      // States -1 and -2 mean no state. Before its threshold is reached, states 0 to 3 set sheet 6
      // to frame 0 and all others to frame 3, then draw the phase's text at its title position
      // with the character gap widened for it.
      if (levelPhase != -1 && levelPhase != -2) {
         boolean isEnd = levelPhaseTime >= phaseDurations[levelPhase];
         byte textIndex = 0;
         if (!isEnd) {
            if (levelPhase != 0 && levelPhase != 1 && levelPhase != 2 && levelPhase != 3) {
               textIndex = 3;
            } else {
               textIndex = 0;
            }

            spriteSheets[6].selectPalette(textIndex);
            spriteSheets[6].resetCharGap();
            spriteSheets[6].drawTextLine(screenGraphics, phaseText, dialogX, dialogY, 3, true);
            spriteSheets[6].updateCharGap();
         }
      }

      // Phase overlays come last so that bars, blackouts and help screens cover everything drawn
      // before them.
      if (isPhaseActive()) {
         switch(cutscenePhase) {
         case 0:
         case 1:
            // letterbox bars closing or opening
            int barHeight;
            if (cutscenePhase == 0) {
               // Each bar covers 180*cutsceneTimer/400 px from its edge, so cutsceneTimer 100 gives 45 px
               // bars and 400 closes them at the centre; phase 1 runs the other way.
               barHeight = 180 * cutsceneTimer / 400;
            } else {
               barHeight = 180 - 180 * cutsceneTimer / 400;
            }

            paintTarget.setColor(0);
            fillRect(paintTarget, 0, 0, 640, barHeight);
            fillRect(paintTarget, 0, 360 - barHeight, 640, barHeight);
            break;
         case 2:
            paintTarget.setColor(0);
            fillRect(paintTarget, 0, 0, 640, 360);
            break;
         case 3:
            paintTarget.setColor(0);
            fillRect(paintTarget, 0, 0, 640, 360);
            if (helpIndex >= 0) {
               String s;
               // modeType 3 always uses string 49; otherwise the entry is 272 plus helpIndex, so
               // helpIndex 0 reads entry 272.
               if (cutsceneType == 3) {
                  s = getStringEntry(49);
               } else {
                  s = getStringEntry(271 + helpIndex + 1);
               }

               spriteSheets[5].selectPalette(1);
               short[] r = spriteSheets[5].wrapText(s, 620);
               spriteSheets[5].drawWrappedLines(paintTarget, s, r, 320, 180, 0, -1, 3, -1);
               // blinking prompt
               if ((System.currentTimeMillis() & 512L) != 0L) {
                  spriteSheets[6].drawTextLine(paintTarget, getStringEntry(41), 320, 330, 3, true);
               }

               // A full-screen hotspot 202, so a tap anywhere on the help screen is caught.
               addHotspot(2, 2, 636, 356, 202);
               if (!playPaused) {
                  drawn = true;
               }
            }
            break;
         case 4:
            paintTarget.setColor(0);
            fillRect(paintTarget, 0, 0, 640, 360);
            // Runs on every frame while phase 4 is shown, so flag 10 and effectParams[10][1] are
            // written again each frame.
            setFlag(10);
            effectParams[10][1] = 114;
            spriteSheets[3].drawFrame(paintTarget, 1, 320, 180, 0, 0, 0);
            drawFlags &= ~0xde0;
            // The title string index is 171 plus the level's entry in levelKinds; for example a
            // count of 2 reads entry 173.
            int titleId = 171 + levelKinds[levelIndex];
            drawLabel(6, 1, getStringEntry(titleId), 320, 16, 17);
            if (helpIndex >= 0) {
               // The hint is clipped to 617x280 so scrolled text stays clear of the title line and
               // prompt below.
               setClip(0, 0, 617, 280);
               int textY = toPixel(scrollOffset);
               spriteSheets[5].selectPalette(1);
               short[] r = spriteSheets[5].wrapText(hintText, 1280);
               spriteSheets[5].drawWrappedLines(paintTarget, hintText, r, 319, textY, 0, -1, 17, -1);
               setClip(0, 0, 640, 360);
            }

            spriteSheets[5].selectPalette(1);
            spriteSheets[5].measureText(mapTitle, null);
            // measureText leaves the width in Sprite.maxLineWidth, so the full title ends at x 562
            // and reveals as toPixel(scrollChars) grows.
            spriteSheets[5].drawTextLine(paintTarget, mapTitle.substring(0, toPixel(scrollChars)), 562 - Sprite.maxLineWidth, 292, 20, true);
            // Phase 4 registers region 202 through addOverlay instead of addHotspot and raises
            // menuConfirmed.
            addOverlay(2, 2, 636, 356, 202);
            menuConfirmed = true;
            if ((System.currentTimeMillis() & 512L) != 0L) {
               spriteSheets[6].drawTextLine(paintTarget, getStringEntry(41), 320, 330, 3, true);
            }
            break;
         case 5:
            paintTarget.setColor(0);
            fillRect(paintTarget, 0, 0, 640, 360);
            String dragHint = getStringEntry(43);
            spriteSheets[6].selectPalette(3);
            short[] dragLines = spriteSheets[6].wrapText(dragHint, 320);
            spriteSheets[6].drawWrappedLines(paintTarget, dragHint, dragLines, 320, 180, 0, -1, 3, -1);
            drawLabel(5, 0, getStringEntry(102), 320, 260, 17);
            itemWidth = spriteSheets[50].getFrameWidth(43);
            itemHeight = spriteSheets[50].getFrameHeight(43);
            // Both hotspots take their size from frame 43 and are registered before the art is
            // drawn; ids 10 and 11 match the dialog buttons, so the same input checks serve both.
            addHotspot(160 - itemWidth / 2, 320 - itemHeight / 2, itemWidth, itemHeight, 10);
            spriteSheets[50].drawFrame(paintTarget, pressedArea != null && pressedArea.id == 10 ? 43 : 42, 160, 320, 0, 0, 0);
            // The label style switches from 0 to 1 while its button's region is active, matching
            // the pressed frame.
            drawLabel(5, pressedArea != null && pressedArea.id == 10 ? 1 : 0, getStringEntry(6), 160, 320, 3);
            addHotspot(480 - itemWidth / 2, 320 - itemHeight / 2, itemWidth, itemHeight, 11);
            spriteSheets[50].drawFrame(paintTarget, pressedArea != null && pressedArea.id == 11 ? 43 : 42, 480, 320, 0, 0, 0);
            drawn = true;
            drawLabel(5, pressedArea != null && pressedArea.id == 11 ? 1 : 0, getStringEntry(7), 480, 320, 3);
            break;
         default:
            break;
         }
      }

   }

/*
 * Holds the shared static state of one game screen and keeps a per-tile collision grid of flag
 * bits: convertTiles fills it from level tile codes, updateObjectFlags and the
 * applyObjectFlags/applySpriteFlags pair stamp actors onto it, and the isBlocked/isLineBlocked
 * queries read it through hasTileFlag using 24-pixel tiles. Scripted events are stored as raw byte
 * records by storeEvent, located by id with findEvent and run by executeEvent. enqueueEvent and
 * dequeueEvent manage a 15-slot ring buffer whose slots can point at a stored record that runs
 * when the slot is dequeued. setControlsEnabled(false) settles the active entity's pending
 * attack and phase.
 */


    /**
     * Taking the controls requires player to be non-null because it is dereferenced at once. If a
     * pending target is locked, the phase is reset before the attack and the pending target is
     * dropped, so it attacks at most once; the entity is then finished if done, and the scene is
     * reset if still active.
     */
    static void setControlsEnabled(boolean enabled) {
        if (enabled) {
            controlsEnabled = true;
        } else {
            controlsEnabled = false;
            // A carried object is put down, as a knock-down does (Player.knockDown).
            if (player.carried != null && player.carried.isHeld()) {
                player.carried.place(player);
                player.carried = null;
            }
            if (player.target != null && player.target.isMovable()) {
                player.setState(0);
                player.target.takeHit(4, player.facingDirection, 100);
                player.target = null;
            } else {
                player.setState(0);
            }
            if (player.isDead()) {
                player.deactivate();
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
        targetActor = target;
        if (targetMarker == null) {
            targetMarker = new Animation();
            targetMarker.setSprite(spriteSheets[51]);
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
        } else if (player.targetPoint == null
				&& (player.nearbyWalker == null || player.nearbyWalker.useMode != 3
						|| player.nearbyWalker.useEvent == -1 || player.nearbyWalker.useEvent == 13)
                && player.nearbyPickup == null && player.carried == null && (player.device == null || player.device.params[1] != 2)
                || player.crushed) {
            if ((player.device != null && player.device.params[1] == 0 || player.nearbyWalker != null && player.nearbyWalker.useMode == 0 || player.nearbyWalker != null && player.nearbyWalker.useMode == 3 && player.nearbyWalker.useEvent == -1 && levelIndex == 5 || player.nearbyWalker != null && player.nearbyWalker.useMode == 3 && player.nearbyWalker.useEvent == 13 && levelIndex == 5) && !player.crushed) {
                anim = 1;
            } else {
                anim = 0;
            }
        } else if ((levelIndex == 4 && player.nearbyWalker != null && player.nearbyWalker.useEvent == 0) || (levelIndex == 5 && player.nearbyWalker != null && (player.nearbyWalker.useEvent == 2 || player.nearbyWalker.useEvent == 3))) {
            anim = 1;
        } else {
            anim = 2;
        }

        targetMarker.play(anim, -1);
        // The cursor's stored position is the target's screen position with yOffset added to y,
        // taken once here and not followed afterwards.
        cursorTargetX = target.getX();
        cursorTargetY = target.getY() + yOffset;
        targetShown = true;
    }


    /**
     * Undoes setTarget; since targetMarker becomes null, the next setTarget builds a fresh
     * animation.
     */
    static void clearTarget() {
        targetMarker = null;
        targetShown = false;
        targetActor = null;
    }


    /**
     * Does nothing unless the state is -1, so calling it in any other state has no effect; from -1
     * it moves to 0 on bonus levels and stays at -1 otherwise.
     */
    static void advanceLevelPhase() {
        if (levelPhase == -1) {
            if (isBonusLevel()) {
                setLevelPhase(0);
            } else {
                setLevelPhase(-1);
            }
        }
    }


    /**
     * The x argument is ignored and the text is always placed at x 320; the string comes from
     * getStringEntry using phaseTextIds[index] as the lookup.
     */
    private static void showText(int x, int yPos, int index) {
        phaseText = getStringEntry(phaseTextIds[index]);
        dialogX = 320;
        dialogY = yPos;
    }


    /**
     * States 0-4 show text slot 0-4 (state 0 at y -60, the rest at y 90), state 1 also starts
     * actions on levelUnit and player when present, and -1 and -2 clear the text; any other
     * value only records the state.
     */
    static void setLevelPhase(int state) {
        switch (state) {
            case -2:
                phaseText = null;
                break;
            case -1:
                phaseText = null;
                break;
            case 0:
                showText(320, -60, 0);
                break;
            case 1:
                showText(320, 90, 1);
                if (levelUnit != null) {
                    levelUnit.sendCommand(36, 1);
                }
                if (player != null) {
                    player.sendCommand(17, -1);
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
        levelPhase = state;
        levelPhaseTime = 0;
    }


    /**
     * Caches the entity's screen position when it is set; a null entity leaves the previous cached
     * position in place.
     */
    private static void setPlayer(Player entity) {
        player = entity;
        if (entity != null) {
            prevMoverX = player.getX();
            prevMoverY = player.getY();
        }
    }


    /**
     * The old entity's phase is reset before it is replaced, and the new one's is reset again
     * before beginEntity, so neither is left mid-phase. An id with no entity keeps the old one.
     */
    private static void passControlTo(int actorId) {
        if (player != null) {
            player.setState(0);
        }
        Player hero = (Player) Actor.findByTypeAndSerial(actorId, 10);
        if (hero == null) return;
        setPlayer(hero);
        // Passing -1 as the destination asks findByTypeAndSerial for id -1; the clear branch of
        // linkFollower runs whenever that lookup returns null.
        linkFollower(actorId, -1);
        if (player != null) {
            player.setState(0);
            panCameraTo(player, 500);
        }
    }


    /**
     * The source entity of fromId must exist, since it is used without a null check; when no
     * destination is found, its target is cleared and its phase reset to 0.
     */
    static void linkFollower(int fromId, int toId) {
        Player from = (Player) Actor.findByTypeAndSerial(fromId, 10);

        Actor to;

        if ((to = Actor.findByTypeAndSerial(toId, 10)) != null) {
            from.setFollowTarget(to, toId);
        } else {
            from.clearFollowTarget();
            from.setState(0);
        }
    }


    /**
     * Levels 3 and 7 always count as busy; otherwise busy means state -2 on a bonus level while
     * levelUnit is still running, or a boss level whose unit is waiting or moving.
     */
    static boolean isBusy() {
        return levelIndex == 3 || levelIndex == 7 || levelPhase == -2 && isBonusLevel() && levelUnit != null && !levelUnit.isDefeated() || isBossLevel() && levelUnit.isSummoningOrHit();
    }


    // Translates the level's tile codes into collision flag bits.
    private static void convertTiles(int unused) {
        // The outer index runs over the first array dimension, which hasTileFlag treats as the
        // column.
        for (int row = 0; row < collisionMap.length; row++) {
            for (int col = 0; col < collisionMap[row].length; col++) {
                // Codes are masked to 0-255; unlisted codes, like code 1, give no flags, and a
                // multi-bit value such as 68 sets bits 4 and 64 at once.
                int code = Animation.getTile(4, row, col) & 0xFF;
                byte[] cells = collisionMap[row];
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
                cells[col] = (byte) value;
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
                    if ((walker = (WalkingActor) actor).sprite.sprite == spriteSheets[22]) {
                        applySpriteFlags(actor, walker.sprite.sprite, walker.baseAnim, actor.getX(), actor.getY(), true, 0);
                    } else {
                        applySpriteFlags(actor, walker.sprite.sprite, walker.baseAnim, actor.getX(), actor.getY(), false, 0);
                    }
                } else if (actor.type == 63 && actor.sprite != null) {
                    // A type 63 actor whose params[1] is 2 and whose frame differs from params[11]
                    // has bit 8 cleared instead of set.
                    if (actor.params[1] == 2 && actor.sprite.animation != actor.params[11]) {
                        applySpriteFlags(actor, actor.sprite.sprite, actor.sprite.animation, actor.getX(), actor.getY(), false, 1);
                    } else {
                        applySpriteFlags(actor, actor.sprite.sprite, actor.sprite.animation, actor.getX(), actor.getY(), false, 0);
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
    static boolean isSolid(int x, int y) {
        return isBlocked(x, y, 173);
    }


    /**
     * Probes the centre and four corners of a 24-pixel box from x-12 to x+11 and y-12 to y+11. For
     * x 30 and y 30 it checks tiles (1,1), (0,1), (1,1), (0,0) and (1,0).
     */
    static boolean isBlocked(int x, int y, int mask) {
        return !(!hasTileFlag(x / 24, y / 24, mask) && !hasTileFlag((x - 12) / 24, (y + 11) / 24, mask) && !hasTileFlag((x + 11) / 24, (y + 11) / 24, mask) && !hasTileFlag((x - 12) / 24, (y - 12) / 24, mask) && !hasTileFlag((x + 11) / 24, (y - 12) / 24, mask));
    }


    /**
     * Checks only the tiles just below and just above the point's column, using the same ±12 box
     * edges as isBlocked.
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
     * bodyBox holds column offset, row offset, width and height in tiles. Mode 0 sets
     * flagBits and mode 1 clears them; any other mode changes no cells but still snaps when
     * alignOnly is set.
     */
    static void applyObjectFlags(Actor actor, int mode, int flagBits, boolean alignOnly) {
        if (actor == null || actor.bodyBox == null || collisionMap == null) {
            return;
        }

        int col = actor.getX() / 24 + actor.bodyBox[0];

        int row = actor.getY() / 24 + actor.bodyBox[1];

        // Without alignment, an actor not on a tile boundary is shifted one row down; y 50 gives
        // tile row 2, and since 50 % 24 is 2, row 3 is used.
        if (!alignOnly && actor.getY() % 24 > 0) {
            row++;
        }

        int cols = actor.bodyBox[2];
        int rows = actor.bodyBox[3];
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
            actor.setPixelX(actor.getX() / 24 * 24);
            actor.setPixelY(actor.getY() / 24 * 24);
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
        int width = sprite.getFrameWidth(sprite.getPointFrame(frame, 0)) + 12;
        int frameHeight = sprite.getFrameHeight(sprite.getPointFrame(frame, 0));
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
    static boolean isLineBlocked(int x1, int y1, int x2, int y2, int[] unused, boolean flag, int mask) {
        // Shifting by 8 turns pixel coordinates into 8.8 fixed point, so sub-pixel steps add up
        // without drift from rounding each step.
        int fx = x1 << 8;
        int fy = y1 << 8;
        int tx = x2 << 8;
        int ty = y2 << 8;
        int dx = tx - fx;
        int dy = ty - fy;
        int pixelDx = toPixel(dx);
        int steps = Math.abs(pixelDx) / 24;
        int pixelDy = toPixel(dy);
        int max = Math.max(steps, Math.abs(pixelDy) / 24);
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
                    m = mask;
                }
                int offX = 0;
                int offY = 0;
                if (Math.abs(dx) > Math.abs(dy)) {
                    offY = side;
                } else {
                    offX = side;
                }
                if (hasTileFlag(toPixel(px) / 24 + offX, toPixel(py) / 24 + offY, m)) {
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
        eventRecords[eventCount] = new byte[size + 1];
        System.arraycopy(dataBuffer, dataPos - 1, eventRecords[eventCount], 0, size + 1);
        eventCount++;
        skipData(size);
    }


    /**
     * Linear search by the short id at bytes 1-2; the first match wins when ids repeat, and -1
     * means not found.
     */
    public static int findEvent(int id) {
        if (eventCount < 0) return -1;
        for (int i = 0; i < eventCount; i++) {
            if (eventRecords[i] != null && readShort(eventRecords[i], 1) == id) {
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
        int delay;
        short arg5;
        short arg6;
        short arg1;
        short arg2;
        if (index < 0) return;
        byte[] bytes = eventRecords[index];
        int type;
        // The type byte is masked to 0-255 before the switch; type 64 does nothing.
        switch (type = bytes[0] & 0xFF) {
            case 60:
                arg1 = readShort(eventRecords[index], 3);
                arg2 = readShort(eventRecords[index], 5);
                short hintId = readShort(eventRecords[index], 7);
                // Type 60 queues a new ring entry linked to the record id at byte 9, so records can
                // chain one after another.
                enqueueEvent(arg1, readShort(eventRecords[index], 9), hintId, arg2);
                break;
            case 61:
                arg1 = readShort(eventRecords[index], 3);
                arg2 = readShort(eventRecords[index], 5);
                showText(arg1, arg2, false);
                break;
            case 62:
                startSceneAt(findSceneIndex(readShort(eventRecords[index], 3)), readShort(eventRecords[index], 5), readFlag(eventRecords[index], 7), readFlag(eventRecords[index], 8));
                break;
            case 63:
                arg1 = readShort(eventRecords[index], 3);
                arg2 = readShort(eventRecords[index], 5);
                arg5 = readShort(eventRecords[index], 7);
                delay = readShort(eventRecords[index], 9);
                arg6 = readShort(eventRecords[index], 11);
                short failId = readShort(eventRecords[index], 13);
                // The delay read from the record is raised by a fixed 700 before the move sequence
                // starts.
                delay += 700;
                startQuickTimeEvent(arg1, arg2, arg5, delay, arg6, failId, 0);
                break;
            case 64:
                break;
            case 65:
                // Type 65 removes entry arg1 from the three parallel tables by shifting later
                // entries down, and forgets cameraZone when it named that entry (a later entry it
                // named moves down with it).
                arg1 = readShort(eventRecords[index], 3);
                if (cameraZone == arg1) cameraZone = -1;
                else if (cameraZone > arg1) cameraZone--;
                int i;
                for (i = arg1; i < cameraZoneCount; i++) {
                    cameraZoneIds[i] = cameraZoneIds[i + 1];
                    cameraZoneBounds[i] = cameraZoneBounds[i + 1];
                    cameraZoneTriggers[i] = cameraZoneTriggers[i + 1];
                }
                cameraZoneCount--;
                cameraZoneIds[cameraZoneCount] = 0;
                cameraZoneBounds[cameraZoneCount] = null;
                cameraZoneTriggers[cameraZoneCount] = null;
                break;
            case 66:
                // This type reads its argument at byte 4, not byte 3 like the others.
                arg1 = readShort(eventRecords[index], 4);
                if (levelKinds[levelIndex] == 3) {
                    pendingEndHelp = arg1;
                } else {
                    enterState(Integer.MAX_VALUE, 3, arg1);
                }
                break;
            case 67:
                Actor actor;
                if ((actor = Actor.findBySerial(readShort(eventRecords[index], 3))) != null) {
                    actor.deactivate();
                }
                break;
            case 68:
                if ((actor = Actor.findBySerial(readShort(eventRecords[index], 3))) != null) {
                    beginMiniGame(actor);
                }
                break;
            case 69:
                arg1 = readShort(eventRecords[index], 3);
                arg2 = readShort(eventRecords[index], 7);
                arg5 = readShort(eventRecords[index], 9);
                arg6 = readShort(eventRecords[index], 11);
                boolean top = readFlag(eventRecords[index], 13);
                addSprite(arg2 + 16, arg5, arg6, arg1, top);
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
        queueTextIds = new int[15];
        for (int i = 0; i < queueTextIds.length; i++) {
            queueTextIds[i] = -1;
        }
        messageBoxIcon = new Animation();
        messageBoxIcon.setSprite(spriteSheets[50]);
        messageBoxIcon.play(14, -1);
        queueEventIds = new int[15];
        queueHints = new int[15];
        queueSpeakerIds = new int[15];
        queueHead = queueTail = 0;
        choiceTextIds = null;
        cancelCursor = new Animation();
        cancelCursor.setSprite(spriteSheets[27]);
        cancelCursor.play(75, -1);
    }


    /**
     * Empty means head and tail meet and the head slot is unused; when they meet on a used slot
     * the buffer is full.
     */
    private static boolean isQueueEmpty() {
        return queueTail == queueHead && !hasPendingEvent();
    }


    // Queued events live in a ring buffer of 15 slots.
    public static int enqueueEvent(int textId, int linkedId, int hintId, int speakerId) {
        // Refuses when the buffer is full or the textId is negative, returning -1; otherwise it
        // returns the slot index used.
        if (queueTail == queueHead && hasPendingEvent() || textId < 0) {
            return -1;
        }
        int tail = queueTail;
        queueTextIds[queueTail] = textId + 271 + 1;
        queueEventIds[queueTail] = linkedId;
        queueHints[queueTail] = hintId;
        queueSpeakerIds[queueTail] = speakerId;
        // Queuing always takes the controls, so a call needs player to be non-null.
        setControlsEnabled(false);
        queueTail = (queueTail + 1) % 15;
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
     * Gives the controls back first, then, when the head slot's linked id is positive, runs the
     * stored record with that id, and frees the head slot.
     */
    private static void dequeueEvent() {
        setControlsEnabled(true);
        resetHotspots();
        resetOverlays();
        if (queueEventIds[queueHead] > 0) {
            // The linked record may itself enqueue events; the head slot is still in use then, so
            // enqueueEvent leaves the head where it is.
            executeEvent(findEvent(queueEventIds[queueHead]));
        }
        queueTextIds[queueHead] = -1;
        queueEventIds[queueHead] = -1;
        queueHints[queueHead] = -1;
        queueSpeakerIds[queueHead] = -1;
        advanceQueueHead();
    }


    private static void advanceQueueHead() {
        queueHead = (queueHead + 1) % 15;
    }


    /**
     * False until initEventQueue has created the slot array, which makes every ring check treat an
     * uninitialised queue as empty.
     */
    private static boolean hasPendingEvent() {
        return queueTextIds != null && queueTextIds[queueHead] >= 0;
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
    static String getLocalizedText(int index) {
        if (index >= 0) {
            return getStringEntry(index + 147);
        }
        return null;
    }

/*
 * Draws a modal dialog and a timed message box on a 640x360 canvas, keeps a fixed pool of ten
 * overlay animations, and turns a packed script byte array into per-entry lookup tables. All state
 * is static and shared across methods. The dialog reads its text, hint and speaker from per-entry
 * arrays at index queueHead, and it registers tap hotspots that the next frame's highlight check
 * compares against config. loadScript must run before resetEntry, because it sizes every entry
 * table to entryCount. The message box stays visible until updateMessageTimer runs its timer down
 * by frameTime.
 */



   // UI绘图 - 绘制通用对话框
   private static void drawDialog() {
      // Nothing is drawn without a pending event; everything below reads per-entry arrays at index
      // queueHead.
      if(!hasPendingEvent()) {
         return;
      }

      Actor speaker;
      // The speaker is looked up by id. When it exists and the game is not suspended, it is
      // stopped and given a "..." bubble before the box is drawn.
      if((speaker = Actor.findBySerial(queueSpeakerIds[queueHead])) != null && !isSuspended()) {
         if(speaker.hasPending()) {
            speaker.clearPending();
         }
         if(speaker.isOnScreen()) {
            speaker.showTooltip("...", 0, 0);
         }
      }

      // List layout: a wrapped title followed by one button row per entry in choiceTextIds.
      if(hasList()) {
         String title = getStringEntry(queueTextIds[queueHead]);
         short[] wrapped = spriteSheets[5].wrapText(title, 431);
         short[] titleLines = new short[wrapped.length];
         System.arraycopy(wrapped, 0, titleLines, 0, wrapped.length);
         // wrapText puts the line count in element 0, and the trailing line spacing is removed.
         // For 2 lines, font height 20 and spacing 4, this gives 2*24-4 = 44.
         int titleHeight = titleLines[0] * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) - spriteSheets[5].getLineSpacing();
         // 94 pixels are reserved below the title before the first option row.
         int contentHeight = 0 + (titleHeight + 94);
         String[] optionTexts = new String[choiceTextIds.length];
         short[][] optionLines = new short[choiceTextIds.length][];
         int[] optionHeights = new int[choiceTextIds.length];

         for(int option = 0; option < choiceTextIds.length; ++option) {
            optionTexts[option] = getStringEntry(choiceTextIds[option]);
            short[] optionWrapped = spriteSheets[5].wrapText(optionTexts[option], 421);
            optionLines[option] = new short[optionWrapped.length];
            System.arraycopy(optionWrapped, 0, optionLines[option], 0, optionWrapped.length);
            optionHeights[option] = optionLines[option][0] * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) - spriteSheets[5].getLineSpacing();
            // Each option adds its wrapped text height plus 47 to the box height.
            contentHeight += optionHeights[option] + 47;
         }

         // 20 pixels of bottom padding, then the box is held to at least 165 pixels.
         contentHeight += 20;
         int boxHeight = contentHeight;
         if(contentHeight < 165) {
            boxHeight = 165;
         }
         // The box is centred on y 260; for example, a height of 200 gives a top of 160.
         int boxTop = 260 - boxHeight / 2;
         setClip(0, boxTop, 640, boxHeight);
         createSolidTile(-1073741824);
         drawTiledArea(0, boxTop, 640, boxHeight - 1);
         screenGraphics.setColor(-1);
         // A height of 0 draws one-pixel rules along the top and bottom edges of the band.
         drawRect(0, boxTop, 640, 0);
         drawRect(0, boxTop + boxHeight - 1, 640, 0);
         int titleY = boxTop + 10;
         spriteSheets[5].selectPalette(1);
         spriteSheets[5].drawWrappedLines(screenGraphics, title, titleLines, 116, titleY, 0, -1, 20, -1);
         // The first row starts 31 pixels (94-63) below the title text.
         int rowY = titleY + (titleHeight + 94 - 63);

         for(int option = 0; option < choiceTextIds.length; ++option) {
            int itemY = rowY + 12;
            // The button size comes from frame 44 and is written to the shared itemWidth and
            // itemHeight fields on every row.
            itemWidth = spriteSheets[50].getFrameWidth(44);
            itemHeight = spriteSheets[50].getFrameHeight(44);
            // A row is shown pressed (frame 45, font frame 1) only when the touched region id is
            // option+100 and select or confirm is held.
            if(pressedArea != null && pressedArea.id == option + 100 && (selectPressed || confirmPressed)) {
               spriteSheets[5].selectPalette(1);
               spriteSheets[50].drawFrame(screenGraphics, 45, 116 + itemWidth / 2, itemY, 0, 0, 0);
            } else {
               spriteSheets[5].selectPalette(0);
               // choiceIndex is set to -1 each time a row is drawn unpressed.
               choiceIndex = -1;
               spriteSheets[50].drawFrame(screenGraphics, 44, 116 + itemWidth / 2, itemY, 0, 0, 0);
            }

            // The hotspot id option+100 matches the regionId test above, so a press here
            // highlights the row on the next frame.
            addHotspot(116, itemY - itemHeight / 2, itemWidth, itemHeight, option + 100);
            getStringEntry(choiceTextIds[option]);
            spriteSheets[5].drawWrappedLines(screenGraphics, optionTexts[option], optionLines[option], 116 + itemWidth / 2 + 5, itemY, 0, -1, 3, -1);
            // Rows advance a fixed 72 pixels; optionHeights only affects the size of the box.
            rowY += 72;
         }

         String hint = getLocalizedText(queueHints[queueHead]);
         spriteSheets[5].selectPalette(0);
         short[] hintLines;
         // The hint is moved up by half its extra lines so it stays centred on y 270. For 3 lines
         // at a 24-pixel pitch, the offset is (3-1)*24/2 = 24, so it is drawn at 246.
         int hintOffset = ((hintLines = spriteSheets[5].wrapText(hint, 110))[0] - 1) * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) / 2;
         spriteSheets[5].drawWrappedLines(screenGraphics, hint, hintLines, 54, 270 - hintOffset, 0, -1, 17, -1);
         // The key icon frame comes from mapKeyToAction for the same entry as the hint.
         spriteSheets[11].drawFrame(screenGraphics, mapKeyToAction(queueHints[queueHead]), 52, 270 - hintOffset, 0, 0, 0);
         // The clip is restored to the full 640x360 screen so later drawing is not confined to the
         // box.
         setClip(0, 0, 640, 360);
         drawn = true;
         return;
      }

      String hint;
      // With a hint, text wraps at 498 instead of 625, leaving room for the hint column on the
      // left.
      int wrapWidth = (hint = getLocalizedText(queueHints[queueHead])) != null ? 498 : 625;
      String text = getStringEntry(queueTextIds[queueHead]);
      spriteSheets[5].selectPalette(1);
      short[] lines;
      int boxHeight;
      // Text height plus 8 pixels of padding, with a minimum box height of 146.
      if((boxHeight = (lines = spriteSheets[5].wrapText(text, wrapWidth))[0] * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) - spriteSheets[5].getLineSpacing() + 8) < 146) {
         boxHeight = 146;
      }
      // The plain dialog is centred on y 285.
      int boxTop = 285 - boxHeight / 2;
      setClip(0, boxTop, 640, boxHeight);
      createSolidTile(-1073741824);
      drawTiledArea(0, boxTop, 640, boxHeight - 1);
      screenGraphics.setColor(-1);
      drawRect(0, boxTop, 640, 0);
      drawRect(0, boxTop + boxHeight - 1, 640, 0);
      // Without a hint, the text is drawn at the screen centre x 320 with anchor 3. With a hint,
      // it starts at x 112 with anchor 6.
      if(hint == null) {
         spriteSheets[5].drawWrappedLines(screenGraphics, text, lines, 320, 285, 0, -1, 3, -1);
      } else {
         spriteSheets[5].drawWrappedLines(screenGraphics, text, lines, 112, 285, 0, -1, 6, -1);
      }

      if(hint != null) {
         spriteSheets[5].selectPalette(0);
         short[] hintLines;
         // The hint is vertically centred on y 307 using the same half-extra-lines offset as the
         // list branch.
         int hintOffset = ((hintLines = spriteSheets[5].wrapText(hint, 106))[0] - 1) * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) / 2;
         spriteSheets[5].drawWrappedLines(screenGraphics, hint, hintLines, 53, 307 - hintOffset, 0, -1, 17, -1);
         spriteSheets[11].drawFrame(screenGraphics, mapKeyToAction(queueHints[queueHead]), 52, 307 - hintOffset, 0, 0, 0);
      }

      // The cancel cursor is parked at the right edge, 6 pixels above the box's bottom edge.
      cancelCursor.x = 628;
      cancelCursor.y = boxTop + boxHeight - 10 + 4;
      setClip(0, 0, 640, 360);
      // While the dialog is not dismissed, the whole box becomes hotspot 201 and the frame is
      // marked drawn.
      if(!playPaused) {
         addHotspot(0, boxTop, 640, boxHeight, 201);
         drawn = true;
      }

      // The player animation sits at the bottom right of the box and is advanced once per draw
      // call.
      messageBoxIcon.x = 622;
      messageBoxIcon.y = boxTop + boxHeight - 12;
      messageBoxIcon.tick();
   }


   // 数据访问 - 检查是否有列表数据
   private static boolean hasList() {
      // The list exists only when options are set and they belong to the current entry.
      return choiceTextIds != null && listOwner == queueHead;
   }


   // 状态清理 - 清除消息相关状态
   private static void clearMessageState() {
      messageText = null;
      messageTimer = -1;
      messageIcon = null;
   }


   // UI绘图 - 显示文本 (默认从272开始偏移)
   public static void showTextDefault(int textId, int duration) {
      // Uses the relative form, so textId is offset by 272.
      showText(textId, duration, false);
   }


   // UI绘图 - 显示文本
   public static void showText(int textId, int duration, boolean absolute) {
      if(textId < 0) {
         return;
      } else {
         // Relative ids are offset by 272; for example, textId 5 reads entry 277. Negative ids are
         // ignored above.
         String text = getStringEntry(textId + (absolute?0:272));
         // No icon is passed, so showMessage always clears messageIcon on this path.
         showMessage(text, duration, null, -1);
      }
   }


   // UI绘图 - 显示消息
   public static void showMessage(String text, int duration, Sprite icon, int sequence) {
      // A null text leaves any message already showing untouched.
      if(text == null) {
         return;
      } else {
         messageText = text;
         messageTimer = duration;
         // An icon animation is built only when both a sprite and a non-negative sequence are
         // given; otherwise the previous icon is dropped.
         if(icon != null && sequence >= 0) {
            messageIcon = new Animation();
            messageIcon.setSprite(icon);
            messageIcon.play(sequence, -1);
         } else {
            messageIcon = null;
         }

      }
   }


   // 状态清理 - 清除消息
   private static void clearMessage() {
      messageText = null;
      messageTimer = 0;
      messageIcon = null;
   }


   // 状态检查 - 检查是否有消息
   private static boolean hasMessage() {
      return messageText != null;
   }


   // UI绘图 - 绘制消息文本框
   private static void drawMessage() {
      if(!hasMessage()) {
         return;
      }

      int iconSpace = 0;
      int textX = 320;
      int wrapWidth = 438;
      int anchor = 3;
      // With an icon, the text moves right to x 154 and wraps narrower to make room for the icon
      // on the left.
      if(messageIcon != null) {
         iconSpace = 57;
         textX = 154;
         wrapWidth = 370;
         anchor = 6;
      }

      spriteSheets[5].selectPalette(1);
      short[] lines = spriteSheets[5].wrapText(messageText, wrapWidth);
      // Unlike drawDialog, this height keeps the spacing after the last line.
      int textHeight = (spriteSheets[5].getLineSpacing() + spriteSheets[5].getFontHeight()) * lines[0];
      // The box is at least as tall as the icon space, plus 22. For 2 lines at a 24-pixel pitch:
      // max(48, 57) + 22 = 79 with an icon.
      int boxHeight = Math.max(textHeight, iconSpace);
      boxHeight += 22;
      // The clip is 460 wide while the fill and border use 459.
      setClip(75, 15, 460, boxHeight);
      createSolidTile(-536870912);
      drawTiledArea(75, 15, 459, boxHeight - 1);
      screenGraphics.setColor(-1);
      drawRect(75, 15, 459, boxHeight - 1);
      spriteSheets[5].drawWrappedLines(screenGraphics, messageText, lines, textX, 15 + boxHeight / 2, 0, -1, anchor, -1);
      if(messageIcon != null) {
         // The icon frame is centred on (114, 54) by subtracting the midpoints of bound pairs
         // (0,2) and (1,3).
         int frameIndex = messageIcon.sprite.getPointFrame(messageIcon.animation, 0);
         int[] bounds = new int[4];
         messageIcon.sprite.measureBounds(bounds, frameIndex);
         messageIcon.sprite.drawFrame(screenGraphics, frameIndex, 114 - (bounds[2] + bounds[0]) / 2, 54 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
      }

      setClip(0, 0, 640, 360);
   }


   // 事件处理 - 更新消息计时器
   private static void updateMessageTimer() {
      if(!hasMessage()) {
         return;
      } else {
         // The timer counts down by each frame's delta. Starting at 100 with a delta of 40, it
         // goes 60, 20, then -20, and the message is cleared on the third update.
         messageTimer -= frameTime;
         if(messageTimer <= 0) {
            clearMessage();
         }

      }
   }


   // 状态清理 - 清除所有精灵
   private static void clearSprites() {
      // All four arrays are dropped, so the next addSprite allocates fresh ones.
      floatingSprites = null;
      floatingTimes = null;
      floatingWorldX = null;
      floatingAtTop = null;
   }


   // 精灵管理 - 添加精灵
   static void addSprite(int sheet, int sequence, int timer, int x, boolean top) {
      // Negative sheet or sequence values are ignored.
      if(sheet >= 0 && sequence >= 0) {
         if(floatingSprites == null) {
            floatingSprites = new Animation[10];
             floatingTimes = new int[10];
             floatingWorldX = new int[10];
             floatingAtTop = new boolean[10];
         }

         int index = 0;

         int slot;
         // Finds the first empty of the ten slots. When all are full, slot becomes -1 and the
         // request is dropped.
         while(true) {
            if(index < 10) {
               if(floatingSprites[index] != null) {
                  ++index;
                  continue;
               }

               slot = index;
               break;
            }

            slot = -1;
            break;
         }

         if(slot >= 0) {
            floatingSprites[slot] = new Animation();
            floatingSprites[slot].setSprite(spriteSheets[sheet]);
            floatingSprites[slot].play(sequence, -1);
            floatingTimes[slot] = timer;
            floatingWorldX[slot] = x;
            floatingAtTop[slot] = top;
            // A top overlay is placed at y 20, any other at y 338.
            int posY = floatingAtTop[slot]?20:338;
            Animation animation = floatingSprites[slot];
            // The screen x is the given x minus the rounded cameraX at the time of the call;
            // nothing here updates it afterwards.
            animation.x = floatingWorldX[slot] - toPixel(cameraX);
            animation.y = posY;
         }
      }
   }


   // 事件处理 - 更新所有精灵
   private static void updateSprites() {
      if(floatingSprites == null) {
          return;
      }
      // Only the animations advance; floatingTimes are not touched here.
      for(int index = 0; index < 10; ++index) {
         if(floatingSprites[index] != null) {
            floatingSprites[index].tick();
          }
      }
   }


   // 状态清理 - 清除对话框
   private static void clearDialog() {
      // promptStep 0 means no dialog for hasDialog; promptValue -1 marks no result.
      promptText = null;
      promptType = 0;
      promptStep = 0;
      promptValue = -1;
      promptActor = null;
      promptChoice = 0;
      resetHotspots();
      resetOverlays();
   }


   // UI绘图 - 显示对话框
   static void showDialog(String text, Actor actor, int result) {
      promptText = text;
      // Opening a dialog sets mode 2 and state 1 and resets hotspots and overlays, just as
      // clearing does.
      promptType = 2;
      promptStep = 1;
      promptActor = actor;
      promptValue = result;
      promptChoice = 0;
      resetHotspots();
      resetOverlays();
   }


   // 状态检查 - 检查是否有对话框
   static boolean hasDialog() {
      return promptStep != 0;
   }


   // 状态清理 - 清除列表
   private static void clearList() {
      // Only the first sceneSheetCount slots are nulled, since only those were filled.
      for(int index = 0; index < sceneSheetCount; ++index) {
         sceneSheets[index] = null;
      }

      sceneSheetCount = 0;
   }


   // 角色管理 - 添加所有角色到列表
   private static void addAllWidgets() {
      // Walks the linked list starting at activeList[0] through next; addWidget drops any actors
      // beyond capacity.
      for(Actor actor = Actor.activeList[0]; actor != null; actor = actor.next) {
         addWidget(actor);
      }
   }


   // 角色管理 - 添加角色
   private static void addWidget(Actor actor) {
      if(actor == null) {
          return;
      }
      if(actorCount >= actors.length) {
          return;
      }
      actors[actorCount++] = actor;
   }


   // 状态清理 - 清除所有角色
   private static void clearWidgets() {
      for(int index = 0; index < actorCount; ++index) {
         actors[index] = null;
      }

      actorCount = 0;
   }


   // 状态检查 - 检查是否有当前道具
   static boolean hasCurrentScene() {
      return currentScene >= 0;
   }


   // 数据加载 - 加载脚本数据
   private static void loadScript(byte[] data) {
      // The header is an unsigned count, then for each script a short id and a signed byte entry
      // count. entryCount is the sum of those counts; for example, 3 and 4 give 7.
      if(data != null) {
         codeBytes = data;
         setData(data, 0);
         scriptCount = readUByte();
         scriptIds = new short[scriptCount];
         sceneEntryCounts = new byte[scriptCount];
         entryCount = 0;

         int index;
         for(index = 0; index < scriptCount; ++index) {
            scriptIds[index] = readShort();
            sceneEntryCounts[index] = readByte();
            entryCount += sceneEntryCounts[index];
         }

         // Every per-entry table is sized to entryCount and indexed by the entry number.
         codeOffsets = new short[entryCount];
         entryActive = new boolean[entryCount];
         entryLength = new short[entryCount];
         entryTimes = new int[entryCount];
         entryKinds = new byte[entryCount];
         entryFlags = new int[entryCount];
         actorIndexes = new int[entryCount];
         entryKeyframePos = new int[entryCount];
         entryStepX = new int[entryCount];
         entryStepY = new int[entryCount];

         for(index = 0; index < entryCount; ++index) {
            // Each entry records its start offset, then reads a type byte and one more byte. Types
            // 2 and 3 carry 2 extra bytes. Then come the blocks, each with 2 skipped bytes, an
            // opcode count and the opcodes.
            codeOffsets[index] = (short) dataPos;
            entryKinds[index] = readByte();
            entryFlags[index] = readByte();
            if(entryKinds[index] == 2 || entryKinds[index] == 3) {
               skipData(2);
               actorIndexes[index] = -1;
            }

            short blockCount = readShort();

            for(int block = 0; block < blockCount; ++block) {
               skipData(2);
               byte opcodeCount = readByte();

               for(int opcode = 0; opcode < opcodeCount; ++opcode) {
                  skipOpcode(readUByte());
               }
            }

            // The entry's length is the number of bytes consumed from its recorded start offset.
            entryLength[index] = (short) (dataPos - codeOffsets[index]);
         }

         // Pairs with setData above, once the whole blob has been indexed.
         restoreData();
      }

      // Sheets 16 to 48 are appended after any existing list entries, up to capacity, even when
      // data is null; clearList empties the list.
      for(int sheet = 16; sheet <= 48; ++sheet) {
         Sprite font = spriteSheets[sheet];
         if(sceneSheetCount < sceneSheets.length) {
            sceneSheets[sceneSheetCount++] = font;
         }
      }

      // The current scene, AI state and widget are reset to none after every load.
      currentScene = -1;
      scenePhase = -1;
      scenePhaseTimer = 0;
      skipToCutscene = false;
      awaitedActor = null;
      fastForwarding = false;
   }


   // 脚本执行 - 跳过操作码
   private static void skipOpcode(int opcode) {
      // Each case skips exactly that opcode's operand bytes. A wrong size misaligns every later
      // opcode and entry offset. Unknown opcodes, and 56, 62, 63 and 77, consume nothing.
      switch(opcode) {
          case 11:
              skipData(4);
              break;
          case 12:
              skipData(4);
              break;
          case 13:
              skipData(5);
              break;
          case 21:
              skipData(4);
              break;
          case 22:
              skipData(2);
              break;
          case 23:
              skipData(4);
              break;
          case 24:
              skipData(4);
              break;
          case 25:
              skipData(2);
              break;
          case 26:
              skipData(2);
              break;
          case 27:
              skipData(2);
              break;
          case 28:
              skipData(8);
              break;
          case 31:
              skipData(4);
              break;
          case 32:
              skipData(4);
              break;
          case 34:
              skipData(4);
              break;
          case 35:
              skipData(4);
              break;
          case 36:
              skipData(8);
              break;
          case 37:
              // Reading a short consumes the 2 operand bytes of opcode 37; the value is discarded.
              readShort();
              break;
          case 38:
              skipData(4);
              break;
          case 39:
              skipData(6);
              break;
          case 41:
              skipData(4);
              break;
          case 42:
              skipData(1);
              break;
          case 43:
              skipData(4);
              break;
          case 44:
              skipData(4);
              break;
          case 45:
              skipData(2);
              break;
          case 46:
              skipData(2);
              break;
          case 47:
              skipData(2);
              break;
          case 50:
              skipData(2);
              break;
          case 51:
              skipData(2);
              break;
          case 52:
              skipData(4);
              break;
          case 53:
              skipData(6);
              break;
          case 54:
              skipData(1);
              break;
          case 55:
              skipData(2);
              break;
          case 56:
              break;
          case 57:
              skipData(2);
              break;
          case 58:
              skipData(9);
              break;
          case 59:
              skipData(1);
              break;
          case 60:
              skipData(4);
              break;
          case 61:
              skipData(22);
              break;
          case 62:
              break;
          case 63:
              break;
          case 64:
              skipData(6);
              break;
          case 65:
              skipData(12);
              break;
          case 66:
              skipData(1);
              break;
          case 67:
              skipData(4);
              break;
          case 68:
              skipData(2);
              break;
          case 69:
              skipData(4);
              break;
          case 70:
              skipData(4);
              break;
          case 71:
              skipData(10);
              break;
          case 72:
              skipData(8);
              break;
          case 73:
              skipData(8);
              break;
          case 74:
              skipData(2);
              break;
          case 75:
              skipData(9);
              break;
          case 76:
              skipData(4);
              break;
          case 77:
              break;
          case 78:
              skipData(1);
              break;
          default:
              break;
      }

   }


   // 状态重置 - 重置条目
   private static void resetEntry(int entry) {
      // Entries outside 0..entryCount-1 are ignored.
      if(entry < entryCount && entry > -1) {
         entryActive[entry] = false;
         entryStepX[entry] = 0;
         entryStepY[entry] = 0;
         entryKeyframePos[entry] = -1;
         entryTimes[entry] = 0;
         // Only kinds 2 and 3 link an actor, and a negative actor index means none is linked yet.
         // Otherwise flag 256 is cleared on that actor.
         if(entryKinds[entry] > 1 && actorIndexes[entry] >= 0 && actors[actorIndexes[entry]] != null) {
            actors[actorIndexes[entry]].setFlag(256, false);
         }
      }
   }

/*
 * Interprets per-scene timeline scripts held as bytecode in codeBytes, driving the camera, actors,
 * dialogs, music and scene changes from timed keyframes. A scene is a run of consecutive script
 * entries: sceneEntryCounts gives each scene's entry count, and scriptOffset turns a scene index into
 * the index of its first entry. Parallel static arrays hold each entry's read position, elapsed
 * time, kind, bound actor and per-time-unit movement step. startSceneInternal binds or creates
 * each entry's actor, points the entry at its first keyframe and can fast-forward it; runScript
 * then advances an entry by frameTime, running every keyframe it reaches and moving the camera or
 * actor between keyframes.
 */


	// Runs the timeline of one script entry up to the current frame.
	private static boolean runScript(int programIndex, int sceneIndex) {
		// Entries with no keyframe left or no bound actor are skipped; the method returns true
		// only when a command has started another scene or an event of type 62 asks the caller to
		// stop.
		if (programIndex < entryCount && programIndex > -1 && entryKeyframePos[programIndex] > -1
				&& actorIndexes[programIndex] > -1) {
			// Target time for this call; e.g. with 900 stored and a frameTime of 300, every
			// keyframe up to 1200 runs in this one call.
			int runFrames = entryTimes[programIndex] + frameTime;
			do {
				setData(codeBytes, entryKeyframePos[programIndex]);
				// Keyframe times are stored as shorts and scaled by 100, so a stored 12 means time
				// 1200.
				int keyTime = readShort() * 100;
				if (runFrames >= keyTime) {
					// Time before this keyframe; command 58 uses it to tell whether the entry is
					// running from its very start.
					int preRunFrames = entryTimes[programIndex];
					// Snap the elapsed time to the keyframe so interpolation toward the next
					// keyframe starts exactly from here.
					entryTimes[programIndex] = keyTime;
					int commandLength = readUByte();
					for (int commandIndex = 0; commandIndex < commandLength; commandIndex++) {
						int command = readUByte();
						switch (command) {
						case 11: {
							short x = readShort();
							short y = readShort();
							// A negative coordinate keeps the current camera value on that axis.
							int targetX = x < 0 ? toPixel(cameraX) : (int) x;
							int targetY = y < 0 ? toPixel(cameraY) : (int) y;
							setCameraPosition(targetX, targetY);
							followEntity(null);
							lastCameraX = targetX;
							lastCameraY = targetY;
							break;
						}
						case 12: {
							short x = readShort();
							short y = readShort();
							// The target is shifted by 320 and 180 before moving; a negative
							// coordinate adds them back first, so that axis stays where it is. For
							// example, x = 500 moves to 180.
							setCameraPosition((x < 0 ? toPixel(cameraX) + 320 : (int) x) - 320,
									(y < 0 ? toPixel(cameraY) + 180 : (int) y) - 180);
							followEntity(null);
							break;
						}
						case 13: {
							int actorSlot = readUByte();
							readShort();
							readShort();
							int scriptStart = scriptOffset(sceneIndex);
							int slotActor = actorIndexes[scriptStart + actorSlot];
							Actor target = slotActor < 0 ? null : actors[slotActor];
							// The two shorts are read only to advance the cursor; the target actor
							// is found in the current scene by its slot (none, and no pan, when that
							// entry links no actor).
							panCameraTo(target, 500);
							break;
						}
						case 21: {
							short x = readShort();
							short y = readShort();
							int posX = actors[actorIndexes[programIndex]].posX;
							int posY = actors[actorIndexes[programIndex]].posY;
							int newX;
							if (x < 0) {
								newX = posX;
							} else {
								// Script coordinates are whole units; shifting by 8 converts them
								// to the actors' fixed point, so 10 becomes 2560.
								newX = x << 8;
							}
							int newY;
							if (y < 0) {
								newY = posY;
							} else {
								newY = y << 8;
							}
							moveEntity(actors[actorIndexes[programIndex]], newX, newY);
							break;
						}
						case 22: {
							short value = readShort();
							sendEntityEvent(actors[actorIndexes[programIndex]], value);
							break;
						}
						case 23: {
							int flags = readInt();
							// Only bit 0x800000 of the value is tested; 24, 43 and 44 use the same
							// test to clear or set flag 64.
							if ((flags & 0x800000) != 0) {
								actors[actorIndexes[programIndex]].setFlag(64, true);
							}
							break;
						}
						case 24: {
							int flags = readInt();
							if ((flags & 0x800000) != 0) {
								actors[actorIndexes[programIndex]].setFlag(64, false);
							}
							break;
						}
						// Opcodes that only read their operands still have to consume them, or the
						// cursor would land in the middle of the next command.
						case 25:
							readShort();
							break;
						case 26: {
							short value = readShort();
							actors[actorIndexes[programIndex]].setPixelZ(value);
							break;
						}
						case 27: {
							short value = readShort();
							actors[actorIndexes[programIndex]].animIndex = value;
							break;
						}
						case 28: {
							short textId = readShort();
							short delay = readShort();
							short xOffset = readShort();
							short yOffset = readShort();
							if (!fastForwarding) {
								// Text ids in scripts are offset by 272 here, as in command 61.
								actors[actorIndexes[programIndex]].setPending(textId + 271 + 1, delay, xOffset, yOffset);
							}
							break;
						}
						case 31:
							readShort();
							readShort();
							break;
						case 32:
							readShort();
							break;
						case 34:
							readShort();
							readShort();
							break;
						case 35:
							readShort();
							readShort();
							readShort();
							break;
						case 36:
							readShort();
							readShort();
							readShort();
							readShort();
							break;
						case 37: {
							short eventId = readShort();
							int eventIndex;
							boolean stop;
							if ((eventIndex = findEvent(eventId)) >= 0) {
								byte[] event = eventRecords[eventIndex];
								int eventType = event[0] & 0xff;
								// Events of type 63 or 64 are not executed during a fast-forward.
								if (fastForwarding && (eventType == 63 || eventType == 64)) {
									stop = false;
								} else {
									executeEvent(eventIndex);
									if (eventType == 62) {
										stop = true;
									} else {
										stop = false;
									}
								}
							} else {
								stop = false;
							}
							if (stop) {
								return true;
							}
							break;
						}
						case 38:
							readShort();
							readShort();
							break;
						case 39:
							readShort();
							readShort();
							readShort();
							break;
						case 41: {
							short x = readShort();
							short y = readShort();
							Actor actor = actors[actorIndexes[programIndex]];
							moveEntity(actor, x << 8, y << 8);
							break;
						}
						case 42: {
							int value = readUByte();
							sendEntityEvent(actors[actorIndexes[programIndex]], value);
							break;
						}
						case 43: {
							int flags = readInt();
							if ((flags & 0x800000) != 0) {
								actors[actorIndexes[programIndex]].setFlag(64, true);
							}
							break;
						}
						case 44: {
							int flags = readInt();
							if ((flags & 0x800000) != 0) {
								actors[actorIndexes[programIndex]].setFlag(64, false);
							}
							break;
						}
						case 45: {
							short frame = readShort();
							actors[actorIndexes[programIndex]].sprite.sprite.selectPalette(frame);
							break;
						}
						case 46:
							readShort();
							break;
						case 47: {
							short value = readShort();
							actors[actorIndexes[programIndex]].setPixelZ(value);
							break;
						}
						case 50: {
							short actorId = readShort();
							Actor actor;
							if ((actor = Actor.findBySerial(actorId)) != null) {
								actor.hide();
							}
							break;
						}
						case 51: {
							short actorId;
							Actor actor;
							if ((actor = Actor.findBySerial(actorId = readShort())) != null) {
								actor.halt();
								break;
							}
							new StringBuffer().append("try to destroy a null actor:").append(actorId);
							break;
						}
						case 52: {
							short first = readShort();
							short second = readShort();
							showText(first, second, false);
							break;
						}
						case 53:
							if (fastForwarding) {
								// During a fast-forward the three operands (6 bytes) are skipped
								// so that the cursor stays aligned.
								skipData(6);
								break;
							}
							enqueueEvent(readShort(), -1, readShort(), readShort());
							break;
						case 54:
							setControlsEnabled(readBoolean());
							break;
						case 55: {
							byte track = readByte();
							boolean loop = readBoolean();
							// Track -1 stops music and sounds, tracks below 16 are music, and
							// higher numbers are sound effects that are suppressed during a
							// fast-forward.
							if (track == -1) {
								stopPrimary();
								stopSecondary();
								break;
							}
							if (track < 16) {
								playMusic(track, loop);
								break;
							}
							if (!fastForwarding) {
								playSound(1, track, false);
							}
							break;
						}
						case 56:
							entryFlags[programIndex] |= 2;
							break;
						case 57: {
							short effect = readShort();
							if (!fastForwarding) {
								playSound(effect);
							}
							break;
						}
						case 58:
							readShort();
							setMode(0, readShort(), readShort(), readShort(), readBoolean(), preRunFrames <= 0);
							break;
						case 59:
							readBoolean();
							break;
						case 60:
							readShort();
							readShort();
							break;
						case 61: {
							if (fastForwarding) {
								// Skips all eleven shorts of this command.
								skipData(22);
								break;
							}
							short dialogId = readShort();
							short dialogX = readShort();
							short dialogY = readShort();
							int[] options = new int[5];
							options[0] = readShort();
							options[1] = readShort();
							options[2] = readShort();
							options[3] = readShort();
							options[4] = readShort();
							int selected = readShort();
							int optionCount = 0;
							int[] validOptions = new int[5];
							// Drop empty options and shift the selection accordingly
							for (int n = 0; n < options.length; n++) {
								if (options[n] < 0) {
									if (n <= selected) {
										selected--;
									}
								} else {
									validOptions[optionCount] = options[n];
									optionCount++;
								}
							}
							short resultA = readShort();
							short resultB = readShort();
							if (optionCount > 0 && selected >= 0) {
								int dialog;
								if ((dialog = enqueueEvent(dialogId, -1, dialogX, dialogY)) >= 0) {
									if (choiceTextIds == null || choiceTextIds.length != optionCount) {
										choiceTextIds = new int[optionCount];
									}
									for (int n = 0; n < optionCount; n++) {
										choiceTextIds[n] = validOptions[n] + 271 + 1;
									}
									choiceMatch = selected;
									choiceEventYes = resultA;
									choiceEventNo = resultB;
									listOwner = dialog;
									choiceIndex = 0;
								}
								resetHotspots();
								resetOverlays();
								choiceIndex = -1;
							}
							break;
						}
						case 62:
							if (!fastForwarding) {
								scenePhase = 1;
								scenePhaseTimer = 500;
							}
							break;
						case 63:
							if (!fastForwarding) {
								scenePhase = -1;
								scenePhaseTimer = 500;
							}
							break;
						case 64: {
							short sceneId = readShort();
							short seek = readShort();
							boolean scroll = readBoolean();
							boolean keep = readBoolean();
							// Starting another scene resets the entries, so the caller must stop
							// running this one.
							if (startSceneAt(findSceneIndex(sceneId), seek, scroll, keep)) {
								return true;
							}
							break;
						}
						case 65: {
							short actorId = readShort();
							short ownerId = readShort();
							short offsetX = readShort();
							short offsetY = readShort();
							short boxWidth = readShort();
							short boxHeight = readShort();
							Actor actor;
							if ((actor = Actor.findBySerial(actorId)) != null) {
								actor.attachTo(ownerId, offsetX, offsetY, boxWidth, boxHeight);
							}
							break;
						}
						case 66:
							sceneSkippable = true;
							skipToCutscene = readBoolean();
							break;
						case 67: {
							readShort();
							int x = readUByte();
							int y = readUByte();
							Player entity;
							if ((entity = player) != null) {
								entity.setPosition(x, y);
							}
							break;
						}
						case 68: {
							short heroId = readShort();
							passControlTo(heroId);
							break;
						}
						case 69:
							linkFollower(readShort(), readShort());
							break;
						case 70: {
							short actorId = readShort();
							short amount = readShort();
							Actor actor;
							if ((actor = Actor.findBySerial(actorId)) != null) {
								actor.adjustHealth(amount);
							}
							break;
						}
						case 71: {
							short actorId = readShort();
							short targetX = readShort();
							short targetY = readShort();
							short speed = readShort();
							short moveType = readShort();
							Actor actor;
							if ((actor = Actor.findBySerial(actorId)) != null) {
								actor.moveTo(targetX, targetY, speed, moveType);
								awaitedActor = actor;
							}
							break;
						}
						case 72:
							if (fastForwarding) {
								skipData(8);
								break;
							}
							enqueueEvent(readShort(), readShort(), readShort(), readShort());
							break;
						case 73: {
							short sceneA = readShort();
							short seekA = readShort();
							short sceneB = readShort();
							short seekB = readShort();
							boolean fired;
							// Only the first command 73 to run while qteResolved is clear can start
							// a scene; qteState values other than 3 or 4 start nothing but
							// still set qteResolved.
							if (qteResolved) {
								fired = false;
							} else {
								boolean started = false;
								if (3 == qteState) {
									started = startSceneAt(findSceneIndex(sceneA), seekA, false, false);
								} else if (4 == qteState) {
									started = startSceneAt(findSceneIndex(sceneB), seekB, false, false);
								}
								qteResolved = true;
								fired = started;
							}
							if (fired) {
								return true;
							}
							break;
						}
						case 74: {
							short item = readShort();
							player.pickUpItem(item);
							break;
						}
						case 75:
							addSprite(readShort() + 16, readShort(), readShort(), readShort(), readBoolean());
							break;
						case 76: {
							short seconds = readShort();
							short value = readShort();
							if (seconds <= 0) {
								levelTimeLeft = 0;
								timeoutActorId = -1;
								break;
							}
							// The value is in seconds and is stored multiplied by 1000; zero or a
							// negative value clears it and sets timeoutActorId to -1.
							levelTimeLeft = seconds * 1000;
							timeoutActorId = value;
							break;
						}
						case 77:
							enterState(Integer.MAX_VALUE, 2, 0);
							break;
						case 78: {
							boolean selectable = readBoolean();
							// Turning selection off while it was on and a scene is active resets
							// that scene first.
							if (canSelect && !selectable && isSceneActive()) {
								resetScene();
							}
							canSelect = selectable;
							break;
						}
						default:
							break;
						}
					}
					// Past the entry's last byte: mark it finished so no later call reads beyond
					// its data.
					if (dataPos >= codeOffsets[programIndex] + entryLength[programIndex]) {
						runFrames = 0;
						entryKeyframePos[programIndex] = -1;
					} else {
						// Remember where the next keyframe starts, then peek at its time and
						// commands to set up interpolation.
						entryKeyframePos[programIndex] = dataPos;
						int startTime = entryTimes[programIndex];
						int endTime = readShort() * 100;
						int commandCount = readUByte();
						switch (entryKinds[programIndex]) {
						case 1:
						case 2:
						case 3: {
							// Look ahead for the next move command to derive per-frame steps
							int moveCommand;
							if (3 == entryKinds[programIndex]) {
								moveCommand = 41;
							} else if (2 == entryKinds[programIndex]) {
								moveCommand = 21;
							} else {
								moveCommand = 11;
							}
							int nextCommand = readUByte();
							int commandsRead = 1;
							// Skip the other commands of the next keyframe until the move command
							// that matches this entry's kind is found or the keyframe runs out.
							for (; commandsRead < commandCount && nextCommand != moveCommand; nextCommand = readUByte(), commandsRead++) {
								skipOpcode(nextCommand);
							}
							entryStepX[programIndex] = 0;
							entryStepY[programIndex] = 0;
							if (nextCommand == moveCommand) {
								int fromX;
								int fromY;
								if (1 == entryKinds[programIndex]) {
									fromX = cameraX;
									fromY = cameraY;
								} else {
									fromX = actors[actorIndexes[programIndex]].posX;
									fromY = actors[actorIndexes[programIndex]].posY;
								}
								int dx = readShort() << 8;
								int dy = readShort() << 8;
								// Step = (target - start) / span; e.g. from 0 to x = 10 (2560)
								// over times 1000 to 2000 gives 2 per unit, with the remainder
								// lost. A negative target or a span of 100 or less leaves the step
								// at 0.
								if (endTime - startTime > 100) {
									if (dx >= 0) {
										entryStepX[programIndex] = (dx - fromX) / (endTime - startTime);
									}
									if (dy >= 0) {
										entryStepY[programIndex] = (dy - fromY) / (endTime - startTime);
									}
								}
							}
							break;
						}
						default:
							break;
						}
					}
				} else if ((entryFlags[programIndex] & 1) != 0) {
					switch (entryKinds[programIndex]) {
					case 0:
						entryTimes[programIndex] = runFrames;
						break;
					case 1: {
						int fromX = cameraX;
						int fromY = cameraY;
						int elapsed = runFrames - entryTimes[programIndex];
						// Moves by step times elapsed time from the current position, so each call
						// only adds the movement of its own slice of time.
						int px = fromX + entryStepX[programIndex] * elapsed;
						int py = fromY + entryStepY[programIndex] * elapsed;
						cameraX = px;
						cameraY = py;
						entryTimes[programIndex] = runFrames;
						break;
					}
					case 2:
					case 3: {
						Actor actor;
						int fromX = (actor = actors[actorIndexes[programIndex]]).posX;
						int fromY = actor.posY;
						int elapsed = runFrames - entryTimes[programIndex];
						int px = fromX + entryStepX[programIndex] * elapsed;
						int py = fromY + entryStepY[programIndex] * elapsed;
						moveEntity(actors[actorIndexes[programIndex]], px, py);
						entryTimes[programIndex] = runFrames;
						break;
					}
					default:
						break;
					}
				} else {
					entryTimes[programIndex] = runFrames;
				}
				// Each pass calls setData at its top and restoreData here, so the two always stay
				// paired.
				restoreData();
			} while (entryKeyframePos[programIndex] >= 0 && runFrames > entryTimes[programIndex]);
			return false;
		}
		return false;
	}


	/**
	 * Returns the position of the given id in scriptIds, or -1; the result is a scene index that
	 * can be passed to startSceneAt.
	 */
	static int findSceneIndex(int id) {
		int sceneIndex = 0;
		while (sceneIndex < scriptCount) {
			int scriptId = scriptIds[sceneIndex];
			if (scriptId == id) {
				return sceneIndex;
			}
			sceneIndex++;
		}
		return -1;
	}


	/**
	 * For example, counts {2,3,1} give scene 2 a first entry of 2 + 3 = 5; an index out of range
	 * gives -1.
	 */
	private static int scriptOffset(int scriptIndex) {
		if (scriptIndex >= scriptCount || scriptIndex <= -1) {
			return -1;
		}
		int firstEntry = 0;
		int scene = 0;
		while (scene < scriptIndex) {
			byte sceneEntries = sceneEntryCounts[scene];
			firstEntry += sceneEntries;
			scene++;
		}
		return firstEntry;
	}


	static boolean startScene(int scriptIndex) {
		// Starts from the beginning, with no seek, with scrollMode off and without setting bit 2
		// on the entries.
		return startSceneAt(scriptIndex, 0, false, false);
	}


	private static boolean startSceneAt(int scriptIndex, int seekFrames, boolean scrollMode, boolean keepCamera) {
		return startSceneInternal(scriptIndex, seekFrames, scrollMode, keepCamera, true);
	}


	private static boolean startSceneInternal(int scriptIndex, int seekFrames, boolean scrollMode, boolean keepCamera, boolean allowQueue) {
		// Hotspots and overlays are cleared before any early return unless playPaused is set.
		if (!playPaused) {
			resetHotspots();
			resetOverlays();
		}
		if (scriptIndex < 0) {
			return false;
		}
		if (player != null && player.isDead()) {
			return false;
		}
		// Remember the request while another scene is busy
		if ((allowQueue && isPhaseActive())
				|| fastForwarding) {
			pendingScene = scriptIndex;
			pendingSceneArg = seekFrames;
			pendingSceneFade = scrollMode;
			pendingSceneReset = keepCamera;
			return false;
		}
		if (seekFrames < 0) {
			seekFrames = 0;
		}
		// The scene being left is reset through finishScene before currentScene moves to the new
		// one.
		finishScene(currentScene);
		currentScene = scriptIndex;
		sceneScrollMode = scrollMode;
		sceneKeepCamera = keepCamera;
		awaitedActor = null;
		sceneSkippable = false;
		skipToCutscene = true;
		int scriptStart;
		if ((scriptStart = scriptOffset(currentScene)) >= 0) {
			scenePhase = -1;
			// With scrollMode off, the controls are taken and moves are reset; with it on, both are kept
			// as they are.
			if (!sceneScrollMode) {
				setControlsEnabled(false);
				resetQuickTimeEvent();
			}
			for (int actorIndex = 0; actorIndex < sceneEntryCounts[currentScene]; actorIndex++) {
				int programIndex = scriptStart + actorIndex;
				if (programIndex < entryCount && programIndex > -1) {
					resetEntry(programIndex);
					entryActive[programIndex] = true;
					// The first 2 bytes of an entry come before its kind-specific header.
					setData(codeBytes, codeOffsets[programIndex] + 2);
					switch (entryKinds[programIndex]) {
					case 2: {
						short actorId = readShort();
						int searchIndex = 0;
						int foundIndex;
						// Kind 2 binds to the first actor in actors whose actorId matches the id
						// in the header.
						while (true) {
							if (searchIndex >= actorCount) {
								foundIndex = -1;
								break;
							}
							if (actors[searchIndex] != null &&
									actors[searchIndex].actorId == actorId) {
								foundIndex = searchIndex;
								break;
							}
							searchIndex++;
						}
						actorIndexes[programIndex] = foundIndex;
						// An id that matches no actor leaves the entry off, so the scene skips it.
						if (foundIndex < 0) {
							entryActive[programIndex] = false;
							break;
						}
						Actor boundActor;
						(boundActor = actors[actorIndexes[programIndex]]).setFlag(256, true);
						// A type-10 actor that has a locked target is released from it before
						// the script takes control.
						if (boundActor.type == 10 && ((Player) boundActor).target != null && ((Player) boundActor).target.isMovable()) {
							((Player) boundActor).target.endRound();
							((Player) boundActor).target = null;
						}
						break;
					}
					case 3: {
						short imageIndex = readShort();
						// The slot is taken as actorCount before addWidget is called; the actor
						// then stays hidden until a command shows it.
						actorIndexes[programIndex] = actorCount;
						int[] args = {0, 0, 0};
						// Actors drawn with spriteSheets[27] get 999 as their third creation
						// argument instead of 0.
						if (sceneSheets[imageIndex] == spriteSheets[27]) {
							args[2] = 999;
						}
						Actor actor;
						(actor = Actor.createFrom(13, args)).setShape(sceneSheets[imageIndex]);
						actor.setFlag(512, true);
						actor.setFlag(256, true);
						actor.hide();
						addWidget(actor);
						break;
					}
					default:
						break;
					}
					skipData(2);
					// Skipping 2 more bytes leaves the cursor at the first keyframe, which becomes
					// the entry's next read position.
					entryKeyframePos[programIndex] = dataPos;
					if (keepCamera) {
						entryFlags[programIndex] |= 2;
					} else {
						entryFlags[programIndex] &= ~2;
					}
					restoreData();
				}
			}
			// Fast-forward the scene by the requested number of frames
			fastForwarding = seekFrames > 0;
			for (int actorIndex = 0; actorIndex < sceneEntryCounts[currentScene]; actorIndex++) {
				// Every entry runs at least once. For example, a seek of 3 with a frameTime of
				// 100 starts at 300, runs, drops to 200, runs again and stops at 100, so it runs
				// twice. The loop needs a positive frameTime to end.
				int frames = seekFrames * 100;
				do {
					runScript(scriptStart + actorIndex, currentScene);
				} while ((frames -= frameTime) > frameTime);
			}
			fastForwarding = false;
			return true;
		}
		return false;
	}

/*
 * Runs the game's scripted scenes, quick-time button prompts, ambient particles and a fixed-point
 * camera, all through static state that every method reads and writes. Each frame, updateScene
 * steps the current scene's actions, and finishScene hands control back to the player and pans the
 * camera home. A quick-time event begins in startQuickTimeEvent and advances in
 * updateQuickTimeEvent; endQuickTimeEvent fires its success or failure event. The camera gets its
 * target and mode from followEntity or panCameraTo, and updateCamera then moves it, clamps it and
 * shakes it. refreshCamera ends each camera update by pushing the pixel position to the
 * background layers.
 */

    private static void finishScene(int scene)
    {
        // Stops every action of the scene, returns input to the player and pans the camera back to
        // the player over 500 time units; a negative scene skips only the action loop.
        int first;
        if(scene >= 0 && (first = scriptOffset(scene)) != -1)
        {
            for(int i = 0; i < sceneEntryCounts[scene]; i++)
                resetEntry(first + i);
        }
        // Controls are re-enabled only on the first finish, so a second call after sceneScrollMode is
        // set does not enable them again.
        if(!sceneScrollMode)
            setControlsEnabled(true);
        currentScene = -1;
        panCameraTo(player, 500);
        endQuickTimeEvent();
        sceneScrollMode = true;
        sceneKeepCamera = false;
        sceneSkippable = false;
        skipToCutscene = true;
        // playPaused keeps buffered key and touch input alive across the end of the scene.
        if(!playPaused)
        {
            clearKeyStates();
            resetTouchState();
        }
        scenePhase = -1;
    }


    private static boolean isSceneIdle(int scene)
    {
        // A scene is idle when none of its enabled actions still has a target (not -1) while flag
        // bit 4 is clear; scene -1, or a scene with no actions, always counts as idle.
        int first;
        if(scene != -1 && (first = scriptOffset(scene)) != -1)
        {
            for(int i = 0; i < sceneEntryCounts[scene]; i++)
            {
                if(entryActive[first + i] && entryKeyframePos[first + i] != -1 && (entryFlags[first + i] & 4) == 0)
                    return false;
            }
        }
        return true;
    }


    private static void updateScene()
    {
        // Drives the scene phases in scenePhase; scenePhaseTimer counts down by frameTime, so a delay
        // of 500 with frameTime 50 lasts ten calls.
        if(!hasCurrentScene())
            return;
        if(scenePhase == 0)
        {
            // Phase 0 only counts down its delay and never reaches finishScene, which sits in the
            // other branch.
            if((scenePhaseTimer -= frameTime) <= 0)
            {
                scenePhase = 1;
                return;
            }
        } else
        {
            if(scenePhase == 2)
            {
                if((scenePhaseTimer -= frameTime) > 0)
                    return;
                // When the settling delay runs out but an action has become busy again, the scene
                // goes back to running instead of finishing.
                if(!isSceneIdle(currentScene))
                {
                    scenePhase = 1;
                    return;
                }
            } else
            {
                // A scene waits here while the entity it is waiting on still has a script
                // attached.
                if(awaitedActor != null)
                {
                    if(awaitedActor.bounds != null)
                        return;
                    awaitedActor = null;
                }
                int scene = currentScene;
                if(sceneEntryCounts.length > 0)
                {
                    // Actions are stored back to back; the scene's run starts at scriptOffset(scene)
                    // and spans sceneEntryCounts[scene] entries. Disabled actions are skipped, as
                    // are actions with flag 4 set and flag 8 clear.
                    int action = scriptOffset(scene);
                    int end = sceneEntryCounts[scene] + action;
                    // steps through the scene's actions, stopping at the first one that reports true
                    for(; action < end && (!entryActive[action] || (entryFlags[action] & 4) != 0 && (entryFlags[action] & 8) == 0 || !runScript(action, scene)); action++) {}
                }
                if(!isSceneIdle(currentScene))
                    return;
                // With sceneKeepCamera set the scene starts over instead of entering the settling delay.
                if(sceneKeepCamera)
                {
                    startSceneAt(currentScene, 0, sceneScrollMode, sceneKeepCamera);
                    return;
                }
                // The first idle pass in phase 1 waits a further 500 units in phase 2; the scene
                // finishes only if it is still idle after that.
                if(scenePhase == 1)
                {
                    scenePhase = 2;
                    scenePhaseTimer = 500;
                    return;
                }
            }
            finishScene(currentScene);
        }
    }


    private static void skipScene()
    {
        // Runs the scene to completion in one call by updating it repeatedly until it is idle or a
        // screen change is pending, then snaps the camera back to the player with no pan or shake.
        if(hasCurrentScene())
        {
            fastForwarding = true;
            while(!isSceneIdle(currentScene) && nextScreen < 0)
                updateScene();
            fastForwarding = false;
            finishScene(currentScene);
            shake[6] = 0;
            followEntity(player);
            // Zeroing the offsets before updateCamera puts the camera straight on the player
            // instead of easing there.
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            updateCamera();
        }
    }


    private static void moveEntity(Actor entity, int x, int y)
    {
        if(entity != null)
        {
            // Type 11 entities carry riders: applySpriteFlags is called with mode 1 at the old position
            // before the move and with mode 0 at the new one.
            if(entity.type == 11)
            {
                WalkingActor walker = (WalkingActor) entity;
                applySpriteFlags(walker, walker.sprite.sprite, walker.baseAnim, walker.getX(), walker.getY(), false, 1);
            }
            entity.setPosition(x, y);
            if(entity.type == 11)
            {
                WalkingActor walker = (WalkingActor) entity;
                applySpriteFlags(walker, walker.sprite.sprite, walker.baseAnim, walker.getX(), walker.getY(), false, 0);
            }
            // Records the player's position after a move that the scene imposes.
            if(entity == player)
            {
                prevMoverX = player.getX();
                prevMoverY = player.getY();
            }
        }
    }


    private static void sendEntityEvent(Actor entity, int event)
    {
        if(entity != null)
        {
            // Type 60 entities treat the event as a switch: params[1] activates them,
            // params[2] deactivates them, any other event is ignored, and their animation is
            // never changed.
            if(entity.type == 60)
            {
                if(event == entity.params[1])
                {
                    entity.startWalk();
                    return;
                }
                if(event == entity.params[2])
                    entity.startRun();
                return;
            }
            // For other entities the event id is used directly as an animation index.
            entity.sprite.play(event, -1);
        }
        // Type 12 entities also map the event to a state and apply it after the animation change.
        if(entity != null && entity.type == 12)
            ((CombatUnit) entity).setState(((CombatUnit) entity).stateForEvent(event));
    }


    private static void resetQuickTimeEvent()
    {
        // Puts all quick-time fields back to their idle values; qteResolved is true so no
        // follow-up runs.
        qtePrompts = null;
        qteElapsed = 0;
        qteTimeLimit = 0;
        qteSuccessId = -1;
        qteFailId = -1;
        qteState = 0;
        qteSprites = null;
        qteSlot = -1;
        qteMode = -1;
        qteResolved = true;
    }


    public static void startQuickTimeEvent(int prompt1, int prompt2, int prompt3, int timeLimit, int successId, int failId, int mode)
    {
        // Sets up as many as three sequential prompts; a zero prompt marks an empty slot, and
        // input left over from before the event is discarded so it cannot count as a press.
        clearKeyStates();
        resetTouchState();
        qtePromptIndex = 0;
        (qtePrompts = new int[3])[0] = prompt1;
        qtePrompts[1] = prompt2;
        qtePrompts[2] = prompt3;
        qteElapsed = 0;
        qteTimeLimit = timeLimit;
        qteSuccessId = successId;
        qteFailId = failId;
        qteState = 1;
        qteSprites = new Animation[3];
        qteSlot = 0;
        qteMode = mode;
        for(int i = 0; i < 3; i++)
        {
            // Each non-empty prompt gets its own button sprite from spriteSheets[27]; codes with no
            // animation listed, such as 11 and 12, still count as prompts but show no sprite.
            if(qtePrompts[i] != 0)
            {
                // prompt type to its button animation
                int animation;
                switch(qtePrompts[i])
                {
                    case 1:
                        animation = 16;
                        break;
                    case 2:
                        animation = 19;
                        break;
                    case 3:
                    case 13:
                    case 32:
                        animation = 22;
                        break;
                    case 4:
                        animation = 25;
                        break;
                    case 5:
                    case 15:
                    case 34:
                        animation = 28;
                        break;
                    case 6:
                    case 17:
                    case 36:
                        animation = 31;
                        break;
                    case 7:
                    case 16:
                    case 35:
                        animation = 34;
                        break;
                    case 8:
                        animation = 37;
                        break;
                    case 9:
                    case 14:
                    case 33:
                        animation = 40;
                        break;
                    case 10:
                        animation = 43;
                        break;
                    default:
                        animation = -1;
                        break;
                }
                if(animation >= 0)
                {
                    qteSprites[i] = new Animation();
                    qteSprites[i].setSprite(spriteSheets[27]);
                    qteSprites[i].play(animation, -1);
                }
            }
        }
        // The player's own controls stay off until the event resolves.
        setControlsEnabled(false);
        sceneTimer = 0;
        sceneOffset = Integer.MAX_VALUE;
        sceneStep = 1;
        qteResolved = false;
    }


    public static void endQuickTimeEvent()
    {
        // Fires qteSuccessId after state 3 and qteFailId after state 4; any other state ends
        // silently.
        qteElapsed = 0;
        qteTimeLimit = 0;
        qtePrompts = null;
        qteSprites = null;
        qteSlot = -1;
        if(qteState == 3)
            executeEvent(findEvent(qteSuccessId));
        else if(qteState == 4)
            executeEvent(findEvent(qteFailId));
        qteState = 0;
        qteResolved = true;
        clearKeyStates();
        resetTouchState();
    }


    public static boolean isQuickTimeEventActive()
    {
        if(qteState != 0)
            return true;
        return false;
    }


    private static int countQuickTimePrompts()
    {
        // Counts the non-empty prompt slots; qtePrompts must not be null.
        int count = 0;
        for(int i = 0; i < 3; i++)
        {
            if(qtePrompts[i] != 0)
                count++;
        }
        return count;
    }


    private static void updateQuickTimeEvent()
    {
        // Runs one frame of the quick-time event, moving through the states listed in qteState.
        if(!isQuickTimeEventActive())
            return;
        if(player.isDead())
        {
            // Clearing the state before endQuickTimeEvent means a player death fires neither the
            // success nor the failure event.
            qteState = 0;
            endQuickTimeEvent();
            return;
        }
        if(qteSprites != null)
        {
            for(int i = 0; i < 3; i++)
            {
                if(qteSprites[i] != null)
                    qteSprites[i].update(frameTime);
            }
        }
        switch(qteState)
        {
            case 0:
                return;
            // The first frame only moves to the input state, so input from the frame that started
            // the event is never tested.
            case 1:
                qteState = 2;
                return;
            case 2:
            {
                // qteElapsed grows by deltaTime and is reset for each new prompt, so every prompt
                // gets the full qteTimeLimit.
                qteElapsed += deltaTime;
                int prompt = qtePrompts[qteSlot];
                boolean pressed;
                // A touch input coded 240 to 243 counts as a press whenever any touch flag is set,
                // whatever the prompt; otherwise the prompt code picks the key to test.
                if(pressedArea != null && pressedArea.id >= 240 && pressedArea.id <= 243 && (selectPressed || confirmPressed | touchReleased))
                {
                    pressed = true;
                } else
                {
                    switch(prompt)
                    {
                        case 1:
                            pressed = isKeyPressed(6);
                            break;
                        case 2:
                            pressed = isKeyPressed(7);
                            break;
                        case 3:
                            pressed = isKeyPressed(8);
                            break;
                        case 4:
                            pressed = isKeyPressed(9);
                            break;
                        case 5:
                            pressed = isKeyPressed(10);
                            break;
                        case 6:
                            pressed = isKeyPressed(11);
                            break;
                        case 7:
                            pressed = isKeyPressed(12);
                            break;
                        case 8:
                            pressed = isKeyPressed(13);
                            break;
                        case 9:
                            pressed = isKeyPressed(14);
                            break;
                        case 10:
                            pressed = isKeyPressed(15);
                            break;
                        case 11:
                            pressed = isKeyPressed(16);
                            break;
                        case 12:
                            pressed = isKeyPressed(17);
                            break;
                        case 13:
                            pressed = isKeyPressed(1);
                            break;
                        case 14:
                            pressed = isKeyPressed(2);
                            break;
                        case 15:
                            pressed = isKeyPressed(3);
                            break;
                        case 16:
                            pressed = isKeyPressed(4);
                            break;
                        case 17:
                            pressed = isKeyPressed(5);
                            break;
                        // Codes 32 to 36 accept either of two keys, for example code 32 accepts
                        // key 8 or key 1.
                        case 32:
                            pressed = isKeyPressed(8) || isKeyPressed(1);
                            break;
                        case 33:
                            pressed = isKeyPressed(14) || isKeyPressed(2);
                            break;
                        case 34:
                            pressed = isKeyPressed(10) || isKeyPressed(3);
                            break;
                        case 35:
                            pressed = isKeyPressed(12) || isKeyPressed(4);
                            break;
                        case 36:
                            pressed = isKeyPressed(11) || isKeyPressed(5);
                            break;
                        default:
                            pressed = false;
                            break;
                    }
                }
                if(pressed)
                {
                    if(pressedArea != null)
                    {
                        // The slot is taken from the input code minus 240, so code 241 selects
                        // slot 1; the sprite there moves to its next animation, which shows the
                        // press.
                        qteSlot = pressedArea.id - 240;
                        Animation slotSprite = qteSprites[qteSlot];
                        if(slotSprite.animation != 41 && qteSprites[qteSlot].animation != 32)
                        {
                            qteSprites[qteSlot].play(qteSprites[qteSlot].animation + 1, 1);
                            // Moves to the next prompt if there is one and the last slot has not
                            // been reached; otherwise the sequence succeeds. With prompts 1, 4, 0
                            // the second press succeeds.
                            if(qtePromptIndex != 2 && qtePrompts[qtePromptIndex + 1] != 0)
                            {
                                qteElapsed = 0;
                                qtePromptIndex++;
                            } else
                            {
                                qteState = 3;
                                qtePromptIndex = 0;
                                sceneStep = -1;
                            }
                        }
                        // The input is consumed so the same press cannot count for the next
                        // prompt.
                        pressedArea = null;
                        touchReleased = false;
                    }
                    clearKeyStates();
                    return;
                }
                // On timeout every sprite moves two animations on, which shows the failure, and
                // the event enters state 4.
                if(qteElapsed >= qteTimeLimit)
                {
                    for(int i = 0; i < 3; i++)
                    {
                        if(qteSprites[i] != null && qteSprites[i].animation != 41 && qteSprites[i].animation != 32)
                            qteSprites[i].play(qteSprites[i].animation + 2, 1);
                    }
                    qteState = 4;
                    sceneStep = -1;
                    return;
                }
                break;
            }
            case 3:
            case 4:
                // States 3 and 4 wait for the sprite in the active slot to finish its animation
                // before dropping all the sprites.
                if(qteSprites != null && qteSprites[qteSlot] != null && qteSprites[qteSlot].isDone())
                    qteSprites = null;
                // Only a nonzero mode resolves the event here; on success the player makes an
                // attack check on shotTarget with the values 60 and 24 and takes action 8 while
                // invulnerable. With mode 0 the event stays in this state until endQuickTimeEvent
                // is called, as finishScene does.
                if(qteMode != 0 && !qteResolved && player != null)
                {
                    if(3 == qteState)
                    {
                        player.invulnerable = true;
                        if(inFront(player, player.shotTarget, player.facingDirection, 60, 24))
                            player.shotHits = true;
                        setControlsEnabled(false);
                        player.setState(8);
                        player.shotHits = false;
                        player.invulnerable = false;
                        player.previousTarget = player.shotTarget;
                        player.shotTarget = null;
                    }
                    qteResolved = true;
                    setControlsEnabled(true);
                }
                // Only when the event is resolved and the sprites are gone is endQuickTimeEvent
                // called to fire the result event.
                if(qteResolved && qteSprites == null)
                    endQuickTimeEvent();
                break;
            default:
                break;
        }
    }


    private static void resetParticles()
    {
        weatherType = 0;
        particleX = null;
        particleY = null;
        particlesStopping = false;
    }


    private static void startParticles(int type)
    {
        // Type 0 does not clear the particles; it flags them to stop, and resetParticles drops
        // them completely.
        if(type == 0)
        {
            particlesStopping = true;
            return;
        }
        // 200 positions are spread with x from randomRange(0, 1280) and y from randomRange(0,
        // 360); arrays that already exist are kept, so changing type does not reposition the
        // particles.
        if(particleX == null)
        {
            particleX = new int[200];
            for(int i = 0; i < 200; i++)
                particleX[i] = 0 + randomRange(0, 1280);
        }
        if(particleY == null)
        {
            particleY = new int[200];
            for(int i = 0; i < 200; i++)
                particleY[i] = 0 + randomRange(0, 360);
        }
        weatherType = type;
        particlesStopping = false;
    }


    private static void resetCamera()
    {
        // Clears all pan, offset and shake state and sets lastCameraZone to -1, so the next
        // updateCamera will treat the current zone as new and pan to it.
        cameraMode = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraTarget = null;
        panElapsed = 0;
        panDuration = 0;
        panStartX = 0;
        panStartY = 0;
        shake[6] = 0;
        lastCameraZone = -1;
        if(!assistMode)
        {
            cameraX = player.getX();
            cameraY = player.getY();
        } else
        {
            // In auto-scroll the camera starts at the locked scroll position if there is one,
            // otherwise 320 pixels (81920 in fixed point) left of the player.
            scrollSpeed = GameConstants.SCROLL_SPEED;
            if(!isCameraLocked())
                cameraX = player.posX - 81920;
            else
                cameraX = scrollBounds[0];
            cameraY = player.posY - 86400;
        }
        followEntity(player);
    }


    private static void setCameraPosition(int x, int y)
    {
        // Converts pixel coordinates to the camera's 8-bit fixed point, so x 10 becomes 2560.
        cameraX = x << 8;
        cameraY = y << 8;
    }


    private static void followEntity(Actor target)
    {
        // A null target clears cameraTarget but leaves cameraMode as it is.
        if(target != null)
        {
            cameraTarget = target;
            cameraMode = 1;
            updateCameraZone();
            return;
        }
        cameraTarget = null;
    }


    static void panCameraTo(Actor target, int duration)
    {
        // Begins a pan in mode 0 from the current camera position; updateCamera sets the end point
        // each frame from the target, and a null target is ignored.
        if(target != null)
        {
            cameraTarget = target;
            panDuration = duration;
            panElapsed = 0;
            panStartX = cameraX;
            panStartY = cameraY;
            cameraMode = 0;
        }
    }


    // camera coordinates are fixed point, 8 fractional bits
    private static void updateCamera()
    {
        if(cameraTarget != null)
        {
            // Entering a different zone starts a 1000-unit pan to the target, so zone changes ease
            // in and do not jump.
            if(lastCameraZone != cameraZone)
            {
                panCameraTo(cameraTarget, 1000);
                lastCameraZone = cameraZone;
            }
            int stepX = 0;
            int stepY = 0;
            // The previous view position, camera plus offset, which pan mode uses to hold the view
            // steady while the target position changes.
            int startX = cameraX + cameraOffsetX;
            int startY = cameraY + cameraOffsetY;
            if(assistMode)
            {
                if(player.health <= 0)
                    return;
                // In auto-scroll the camera moves sideways by CAMERA_STEP per frame toward its
                // goal and snaps to it once within 3072 (12 pixels). The goal is scrollBounds[0]
                // while cameraY is inside the band scrollBounds[1] to
                // scrollBounds[1]+scrollBounds[3], and the target centred otherwise.
                if(cameraY <= scrollBounds[1] + scrollBounds[3] && cameraY >= scrollBounds[1])
                {
                    if(cameraX <= scrollBounds[0] - 3072)
                        cameraX += GameConstants.CAMERA_STEP;
                    else if(cameraX >= scrollBounds[0] + 3072 + scrollBounds[2] - 163840)
                        cameraX -= GameConstants.CAMERA_STEP;
                    else
                        cameraX = scrollBounds[0];
                } else if(cameraX <= cameraTarget.posX - 81920 - 3072)
                    cameraX += GameConstants.CAMERA_STEP;
                else if(cameraX > cameraTarget.posX - 81920 + 3072)
                    cameraX -= GameConstants.CAMERA_STEP;
                else
                    cameraX = cameraTarget.posX - 81920;
                // The vertical scroll is frameTime times scrollSpeed times 24 over 1000 with
                // integer division; for example 40, 10 gives 9600/1000 = 9 fixed-point units.
                int scrollStep = frameTime * scrollSpeed * 24 / 1000;
                if(player.health <= 0 || player.state == 14 || isScrollPaused())
                    scrollStep = 0;
                cameraY += scrollStep;
            } else
            {
                // Centres the view (640 by 360 pixels, 163840 by 92160 in fixed point) on the
                // target before the offsets are applied.
                cameraX = cameraTarget.posX - 81920;
                cameraY = cameraTarget.posY - 46080;
            }
            int step = deltaTime;
            if(!assistMode)
            {
                int speedX = 819;
                int speedY = 460;
                modeSwitch:
                switch(cameraMode)
                {
                    case 0:
                        clampCameraToZone();
                        // In pan mode the change in the centred position is added to the offset,
                        // so the view stays put and the offset is then worn down to zero over the
                        // pan.
                        cameraOffsetX += cameraX - startX;
                        cameraOffsetY += cameraY - startY;
                        if(panElapsed >= 0 && panElapsed < panDuration)
                        {
                            // The per-frame step is the distance from the pan start in pixels
                            // times deltaTime, divided by the time left and returned to fixed
                            // point. For 100 pixels, step 20 and 1000 left: 100*20 = 2000,
                            // (2000<<8)/1000 = 512, two pixels per frame.
                            int remaining = panDuration - panElapsed > 0 ? panDuration - panElapsed : 1;
                            int scaledX;
                            // Above 8388607 (2^23-1) a shift by 8 would overflow an int, so the
                            // value is divided first and then shifted, which drops the fractional
                            // bits.
                            if((scaledX = toPixel(Math.abs(panStartX - cameraX)) * step) > 8388607)
                                stepX = scaledX / remaining << 8;
                            else
                                stepX = (scaledX << 8) / remaining;
                            int scaledY;
                            if((scaledY = toPixel(Math.abs(panStartY - cameraY)) * step) > 8388607)
                                stepY = scaledY / remaining << 8;
                            else
                                stepY = (scaledY << 8) / remaining;
                        } else
                        {
                            // Once the pan time is over the step equals the whole offset, so the
                            // view arrives in one frame.
                            stepX = Math.abs(cameraOffsetX);
                            stepY = Math.abs(cameraOffsetY);
                        }
                        panElapsed += step;
                        // Pan mode hands over to following once the offset is gone or the duration
                        // has passed.
                        if(cameraOffsetX == 0 && cameraOffsetY == 0 || panElapsed >= panDuration)
                            cameraMode = 1;
                        break;
                    case 1:
                        if(cameraTarget == player)
                        {
                            // During action 3 a held key pushes the offset directly by step*460/70
                            // or step*819/70, capped at 13824 (54 px) vertically or 24576 (96 px)
                            // horizontally. The step on that axis stays 0, so the look-ahead
                            // easing below leaves the offset where the key put it.
                            switch(player.state)
                            {
                                case 3:
                                    if((player.facingDirection & 0x404) != 0)
                                    {
                                        if(Math.abs(cameraOffsetY += step * 460 / 70) > 13824)
                                            cameraOffsetY = 13824;
                                    } else if((player.facingDirection & 0x900) != 0)
                                    {
                                        if(Math.abs(cameraOffsetY -= step * 460 / 70) > 13824)
                                            cameraOffsetY = -13824;
                                    } else
                                    {
                                        stepY = step * 460 / 70;
                                    }
                                    if((player.facingDirection & 0x2040) != 0)
                                    {
                                        if(Math.abs(cameraOffsetX -= step * 819 / 70) > 24576)
                                            cameraOffsetX = -24576;
                                        break modeSwitch;
                                    }
                                    if((player.facingDirection & 0x1010) != 0)
                                    {
                                        if(Math.abs(cameraOffsetX += step * 819 / 70) > 24576)
                                            cameraOffsetX = 24576;
                                        break modeSwitch;
                                    }
                                    stepX = step * 819 / 70;
                                    break modeSwitch;
                                // Actions 6 and 7 ease the offset at 2457 per 70 steps on both
                                // axes, three times the usual horizontal rate, so the view keeps
                                // up with fast movement.
                                case 6:
                                case 7:
                                    speedX = 2457;
                                    speedY = 2457;
                                    break;
                                default:
                                    break;
                            }
                            // Default easing speed: 819 and 460 fixed-point units per 70 steps, in
                            // the 640:360 proportion of the screen.
                            stepY = speedY * step / 70;
                            stepX = speedX * step / 70;
                            break;
                        }
                        // A target other than the player gets no look-ahead, so the offsets are
                        // cleared.
                        cameraOffsetX = 0;
                        cameraOffsetY = 0;
                        break;
                    default:
                        break;
                }
                // look ahead in the direction the player is holding
                int targetOffsetY = 0;
                if(cameraTarget == player)
                {
                    if((player.facingDirection & 0x900) != 0)
                        targetOffsetY = -4248;
                    else if((player.facingDirection & 0x404) != 0)
                        targetOffsetY = 4608;
                }
                int targetOffsetX = 0;
                if(cameraTarget == player)
                {
                    if((player.facingDirection & 0x2040) != 0)
                        targetOffsetX = -7552;
                    else if((player.facingDirection & 0x1010) != 0)
                        targetOffsetX = 8192;
                }
                // Moves each offset toward its look-ahead goal by at most the step without
                // overshooting; the offset is then subtracted, so a goal of -7552 shifts the view
                // 29.5 pixels toward larger x.
                if(cameraOffsetY > targetOffsetY)
                    cameraOffsetY = cameraOffsetY - stepY > targetOffsetY ? cameraOffsetY - stepY : targetOffsetY;
                if(cameraOffsetY < targetOffsetY)
                    cameraOffsetY = cameraOffsetY + stepY < targetOffsetY ? cameraOffsetY + stepY : targetOffsetY;
                if(cameraOffsetX > targetOffsetX)
                    cameraOffsetX = cameraOffsetX - stepX > targetOffsetX ? cameraOffsetX - stepX : targetOffsetX;
                if(cameraOffsetX < targetOffsetX)
                    cameraOffsetX = cameraOffsetX + stepX < targetOffsetX ? cameraOffsetX + stepX : targetOffsetX;
                cameraX -= cameraOffsetX;
                cameraY -= cameraOffsetY;
                // Following mode is clamped after the offset is applied; pan mode was clamped
                // before the offset was taken.
                if(cameraMode == 1)
                    clampCameraToZone();
            }
            // Keeps the view inside layer 0; the shift binds looser than the minus, so the limit
            // is (width - 640) << 8, and the same is done for height with 360.
            if(cameraX < 0)
                cameraX = 0;
            if(cameraX + 163840 > Animation.layerInfo[0][4] << 8)
                cameraX = Animation.layerInfo[0][4] - 640 << 8;
            if(cameraY < 0)
                cameraY = 0;
            if(cameraY + 92160 > Animation.layerInfo[0][5] << 8)
                cameraY = Animation.layerInfo[0][5] - 360 << 8;
        }
        // The shake runs after the bounds clamp, so it can push the view up to one amplitude past
        // the edges.
        if(shake[6] > 0)
        {
            int dt = frameTime;
            shake[6] -= dt;
            if(shake[6] <= 0)
                shake[6] = 0;
            // Each axis moves by velocity times frameTime; past the amplitude it is clamped and
            // its velocity reversed. With amplitude 256, velocity 12 and frameTime 40 the first
            // step of 480 clamps to 256 and turns the axis around.
            shake[0] += shake[2] * dt;
            if(Math.abs(shake[0]) > Math.abs(shake[4]))
            {
                if(shake[2] > 0)
                    shake[0] = shake[4];
                else
                    shake[0] = -shake[4];
                shake[2] = -shake[2];
            }
            shake[1] += shake[3] * dt;
            if(Math.abs(shake[1]) > Math.abs(shake[5]))
            {
                if(shake[3] > 0)
                    shake[1] = shake[5];
                else
                    shake[1] = -shake[5];
                shake[3] = -shake[3];
            }
            cameraX += shake[0];
            cameraY += shake[1];
        }
        refreshCamera();
    }


    private static void refreshCamera()
    {
        // Some stage and scene pairs add a fixed vertical pixel shift during the scene; in any
        // other scene the shift keeps its previous value, and it returns to 0 only when no scene
        // is active.
        if(hasCurrentScene())
        {
            switch(levelIndex)
            {
                case 0:
                    if(currentScene == 1)
                    {
                        cameraYAdjust = 72;
                        break;
                    }
                    if(currentScene == 9)
                    {
                        cameraYAdjust = 60;
                        break;
                    }
                    if(currentScene == 3)
                        cameraYAdjust = -60;
                    break;
                case 3:
                    switch(currentScene)
                    {
                        case 1:
                            cameraYAdjust = 180;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch(currentScene)
                    {
                        case 5:
                            cameraYAdjust = 90;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else
        {
            cameraYAdjust = 0;
        }
        // Layers 0 to 3 are moved only when their sprite data (spriteSheets[7] to [10]) is loaded,
        // and layer 0's scroll is copied into the public fields that other code reads.
        for(int layer = 0; layer < 4; layer++)
        {
            if(spriteSheets[layer + 7] != null)
            {
                Animation.setLayerPosition(layer, toPixel(cameraX), toPixel(cameraY) + cameraYAdjust);
                if(layer == 0)
                {
                    layerScrollX = Animation.layerInfo[0][12];
                    layerScrollY = Animation.getLayerScrollY(0);
                }
            }
        }
    }


    static void startShake(int duration)
    {
        // Starts from zero offset with a 256 (one pixel) amplitude and a velocity of (256<<1)/40 =
        // 12 per time unit on each axis, lasting the given duration.
        shake[6] = duration;
        random.nextInt();
        shake[0] = 0;
        random.nextInt();
        shake[1] = 0;
        shake[4] = 256;
        shake[5] = 256;
        shake[2] = (shake[4] << 1) / 40;
        shake[3] = (shake[5] << 1) / 40;
    }


    static void stopShake()
    {
        shake[6] = 0;
    }


    private static void clampCameraToZone()
    {
        // Works in fixed point; does nothing when bounding is off or no zone is active.
        if(cameraBounded && cameraZone != -1)
        {
            int zoneX = cameraZoneBounds[cameraZone][0] << 8;
            int zoneY = cameraZoneBounds[cameraZone][1] << 8;
            int zoneWidth = cameraZoneBounds[cameraZone][2] << 8;
            int zoneHeight = cameraZoneBounds[cameraZone][3] << 8;
            int viewWidth = 163840;
            int viewHeight = 92160;
            // A zone no larger than the view is centred, so the result can lie before its start. A
            // 300-pixel-high zone gives (76800-92160)>>1 = -7680, 30 pixels above the zone top.
            if(92160 >= zoneHeight)
                cameraY = zoneY + (zoneHeight - viewHeight >> 1);
            else if(cameraY < zoneY)
                cameraY = zoneY;
            else if(cameraY + viewHeight > zoneY + zoneHeight)
                cameraY = zoneY + zoneHeight - viewHeight;
            // The horizontal axis returns early after each adjustment; only one of centring, start
            // clamp or end clamp applies.
            if(viewWidth >= zoneWidth)
            {
                cameraX = zoneX + (zoneWidth - viewWidth >> 1);
                return;
            }
            if(cameraX < zoneX)
            {
                cameraX = zoneX;
                return;
            }
            if(cameraX + viewWidth > zoneX + zoneWidth)
                cameraX = zoneX + zoneWidth - viewWidth;
        }
    }


    private static void updateCameraZone()
    {
        // Keeps the current zone while the target stays inside its trigger rectangle; otherwise it
        // takes the first trigger in index order that contains the target, or leaves the zone at
        // -1 if none does. updateCamera notices the change and pans.
        if(cameraTarget != null)
        {
            int search = 1;
            int x = cameraTarget.getX();
            int y = cameraTarget.getY();
            if(cameraZone >= 0)
            {
                if(!pointInRect(x, y, cameraZoneTriggers[cameraZone]))
                    cameraZone = -1;
                else
                    search = 0;
            }
            if(search != 0)
            {
                for(int i = 0; i < cameraZoneCount; i++)
                {
                    if(pointInRect(x, y, cameraZoneTriggers[i]))
                    {
                        cameraZone = i;
                        return;
                    }
                }
            }
        }
    }

/*
 * Draws the game's heads-up display, the score bars and the mini-game screens, and redraws tiles
 * that sit under a moving actor. It also switches between screen states and starts mini-games.
 * Everything lives in static fields shared by static methods. enterState resets the timing, phase
 * and origin fields and, for some modes, tallies scores or prepares help text. beginMiniGame fills
 * in miniGameType, minigameActor, the actor chain and the sprites that paintMiniGame reads each frame.
 * Every draw call targets screenGraphics, so that field must be assigned before any paint method
 * runs.
 */

    /**
     * Entry 4 of layer 0's info row.
     */
    public static int mapWidth() {
        return Animation.layerInfo[0][4];
    }


    /**
     * Entry 5 of layer 0's info row.
     */
    public static int mapHeight() {
        return Animation.layerInfo[0][5];
    }


    /**
     * Detaches layers 0 and 2 from any target, then reattaches only layer 0 to screenGraphics,
     * which leaves layer 2 with a null target.
     */
    private static void resetLayerTargets() {
        Animation.setGraphics(null, 0);
        Animation.setGraphics(null, 2);
        Animation.setGraphics(screenGraphics, 0);
    }


    // Redraws the tiles of layers 0 and 2 that overlap the actor's bounds.
    public static void redrawTilesOver(Actor actor) {
        int[] bounds;
        if ((bounds = actor.getBounds()) == null) {
            return;
        }
        // A half-tile margin of 12 is added before dividing by the 24-pixel tile size, plus one:
        // bounds 30 to 70 give (40 + 12) / 24 + 1 = 3 columns.
        int cols = (bounds[2] - bounds[0] + 12) / 24 + 1;
        int rows = (bounds[3] - bounds[1] + 12) / 24 + 1;
        int screenY = actor.getY();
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
                        drawY += 24;
                        tileY++;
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
                            drawX += 24;
                            tileX++;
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
        if (levelKinds[levelIndex] == 3) {
            icon = 18;
        } else if (levelKinds[levelIndex] == 7) {
            icon = 19;
        } else if (levelKinds[levelIndex] == 9) {
            icon = 20;
        }
        return icon;
    }


    /**
     * Always draws the HUD. It then adds the enemy bar for a bonus level while levelPhase is -2
     * and levelUnit is still alive, or else for an active boss level.
     */
    private static void drawResultPanel() {
        drawHud();
        if ((levelPhase == -2) && isBonusLevel() && (levelUnit != null) && (!levelUnit.isDefeated())) {
            drawProgressBar(levelUnit.health, levelUnit.params[22], getRankIcon());
            return;
        }
        if (isBossLevel() && levelUnit.isActive()) {
            drawProgressBar(levelUnit.health, levelUnit.params[22], getRankIcon());
        }
    }


    /**
     * Draws nothing without an active game. Otherwise it draws only when no scene is current or
     * scenePhase is -1.
     */
    private static void drawHud() {
        if (player == null) {
            return;
        }
        if ((!hasCurrentScene()) || (scenePhase == -1)) {
            boolean cheat = assistMode;
            Sprite hud = spriteSheets[11];
            int health = player.health;
            // Cheat mode fixes the health scale at 100 and uses portrait 9 whatever the character
            // type is.
            int maxHealth = cheat ? 100 : player.params[3];
            int barWidth = hud.getFrameWidth(0);
            int barHeight = hud.getFrameHeight(0);
            int portrait;
            if (cheat) {
                portrait = 9;
            } else {
                if (player.characterType == 0) {
                    portrait = 8;
                } else if (player.characterType == 1) {
                    portrait = 10;
                } else {
                    portrait = 11;
                }
            }
            int hudX = 1;
            int hudY = 1;
            hud.selectPalette(0);
            hud.drawFrame(screenGraphics, portrait, 1, 1, 0, 0, 0);
            if (!cheat) {
                if (!isMinigameActive()) {
                    if (!player.isDead()) {
                        int itemFrame = -1;
                        int slot;
                        // The first item found among types 1, 2 and 3 picks a frame from the
                        // matching point row 0, 1 or 2 of sheet 34.
                        if ((slot = player.findItemSlot(1)) >= 0) {
                            itemFrame = spriteSheets[34].getPointFrame(0, 0);
                        } else if ((slot = player.findItemSlot(2)) >= 0) {
                            itemFrame = spriteSheets[34].getPointFrame(1, 0);
                        } else if ((slot = player.findItemSlot(3)) >= 0) {
                            itemFrame = spriteSheets[34].getPointFrame(2, 0);
                        }
                        if ((itemFrame >= 0) && (slot >= 0)) {
                            hud.drawFrame(screenGraphics, 7, hudX + 150, hudY + 32, 0, 0, 0);
                            // Clips the item to its 37 by 33 box, then restores the full 640 by
                            // 360 screen clip so later draws are not cut.
                            screenGraphics.setClip(hudX + 153, hudY + 36, 37, 33);
                            int[] itemBounds = new int[4];
                            spriteSheets[34].measureBounds(itemBounds, itemFrame);
                            // Centers the item vertically at hudY + 52 by subtracting the middle
                            // of its measured top and bottom.
                            spriteSheets[34].drawFrame(screenGraphics, itemFrame, hudX + 171, (hudY + 52) - ((itemBounds[3] + itemBounds[1]) / 2), 0, 0, 0);
                            screenGraphics.setClip(0, 0, 640, 360);
                            if (!playPaused) {
                                addHotspot(hudX + 145, hudY + 29, 52, 52, 1004);
                            }
                        }
                    }
                }
            }
            // The fill width scales with health: health 30, max 100 and a 120-pixel bar give a
            // 36-pixel clip. Below 60% frame 2 is drawn instead of frame 0, so health 59 of 100
            // gives 5900 < 6000 and frame 2.
            setClip(hudX + 81, hudY + 15, health * barWidth / maxHealth, barHeight);
            if ((health * 100) < (maxHealth * 60)) {
                hud.drawFrame(screenGraphics, 2, hudX + 81, hudY + 15, 0, 0, 0);
            } else {
                hud.drawFrame(screenGraphics, 0, hudX + 81, hudY + 15, 0, 0, 0);
            }
            setClip(0, 0, 640, 360);
            hud.selectPalette(0);
            // Only altActor gets the second bar, filled as params[5] out of params[4].
            if (player == altActor) {
                int powerWidth = hud.getFrameWidth(3);
                int powerHeight = hud.getFrameHeight(3);
                setClip(hudX + 81, hudY + 39, player.params[5] * powerWidth / player.params[4], powerHeight);
                hud.drawFrame(screenGraphics, 6, hudX + 81, hudY + 39, 0, 0, 0);
                setClip(0, 0, 640, 360);
                hud.selectPalette(0);
            }
            if (hasCredits()) {
                spriteSheets[11].drawFrame(screenGraphics, 12, 640, 64 - 1, 0, 0, 0);
                // Splits milliseconds: 75430 gives 1 minute, 15 seconds and hundredths 43.
                int time = levelTimeLeft;
                int minutes = time / 60000;
                int seconds = (time % 60000) / 1000;
                int hundredths = (time / 10) % 100;
                // In the last ten seconds the font switches to frame 2 for the first half of each
                // second, so the timer flashes.
                if ((minutes <= 0) && (seconds < 10) && ((hundredths % 100) < 50)) {
                    spriteSheets[5].selectPalette(2);
                } else {
                    spriteSheets[5].selectPalette(1);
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
            cursorSprite.draw();
            // The ammo count comes from params[6] while the secondary weapon is in use, otherwise
            // from params[7].
            int ammo = player.subState == 1
                    ? player.params[6] : player.params[7];
            spriteSheets[6].selectPalette(0);
            spriteSheets[6].drawTextLine(screenGraphics,
                    new StringBuffer().append(
                    "x ").append(ammo).toString(), 340 - 2, 24 - 2, 6, true);
        }
    }


    /**
     * Drawn when no scene is current, or when sceneScrollMode is set and scenePhase is -1. The icon is drawn
     * over frame 17 at the same point. The fill is clipped to value * width / max and uses frame
     * 16 below half, otherwise frame 14.
     */
    private static void drawProgressBar(int value, int max, int icon) {
        if ((!hasCurrentScene())
                || ((sceneScrollMode) && (scenePhase == -1))) {
            Sprite hud = spriteSheets[11];
            int barWidth = hud.getFrameWidth(14);
            int barHeight = hud.getFrameHeight(14);
            hud.selectPalette(0);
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
            hud.selectPalette(0);
        }
    }


    /**
     * True for phases 0 through 5.
     */
    private static boolean isPhaseActive() {
        if ((cutscenePhase >= 0) && (cutscenePhase < 6)) {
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
        cutsceneActor = next;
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
            cutscenePhase = 2;
        }
    }


    static void enterState(int delay, int mode, int help) {
        // A delay of 0 without help gives 1, a delay of 5 gives 5, and a negative delay or any
        // help index gives Integer.MAX_VALUE.
        cutsceneDuration = (delay >= 0) && (help < 0)
                ? delay == 0 ? 1 : delay : Integer.MAX_VALUE;
        cutsceneTimer = 0;
        cutscenePhase = 0;
        cutsceneType = mode;
        helpIndex = help;
        pendingScene = -1;
        setOrigin(-1, -1);
        // Mode 2 clears the menu selection and restarts the level at currentScene before switching
        // to screen state 4.
        if (mode == 2) {
            sceneStep = -1;
            finishScene(currentScene);
            playMusic(4, false);
        } else if (mode == 3) {
            playMusic(3, false);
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
                    50 * (supplyCounts[0] + supplyCounts[3]);
            counts[9] +=
                    100 * (supplyCounts[1] + supplyCounts[4]);
            counts[9] +=
                    150 * (supplyCounts[2] + supplyCounts[5]);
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
            totalScore += counts[0];
            // Unlocks one more hint slot when the level is at or past the last unlocked one, but
            // never beyond the number of levels in levelKinds.
            if ((levelIndex >= (unlockedLevels - 1))
                    && (unlockedLevels < levelKinds.length)) {
                unlockedLevels++;
            }

            saveSettings();
            lastFinishedLevel =
                    levelIndex;
        } else if (mode == 4) {
            // With a help index, string entry 272 + helpIndex is wrapped to 591 pixels. Its
            // measured height becomes scrollHeight, raised to at least 205. scrollOffset starts at 280
            // << 8 = 71680, and without help it is 19200 with scrollHeight 0.
            if (helpIndex >= 0) {
                String text = getStringEntry(271 + helpIndex + 1);
                hintText = spriteSheets[5].wrapString(text, 591);
                spriteSheets[5].measureText(hintText, null);
                if ((scrollHeight = Sprite.measuredHeight) < 205) {
                    scrollHeight = 205;
                }
                scrollOffset = 280 << 8;
            } else {
                scrollOffset = (int) (37.5D * 512D);
                scrollHeight = 0;
            }
            mapTitle = getStringEntry(149);
            scrollChars = 0;
        }
        // Every state change drops all hotspots and overlays, so each screen registers its own
        // again.
        resetHotspots();
        resetOverlays();
    }


    private static void setOrigin(int originX, int originY) {
        cutsceneCameraX = originX;
        cutsceneCameraY = originY;
    }


    /**
     * Returns false when a mini-game is already running or there is no trigger. The linked
     * triggers in params 3 to 7 fire before the type check, so they fire even when params[1] is
     * -1. Only types 0, 2 and 3 return true; any other type returns false but leaves miniGameType,
     * minigameActor, minigameNextStep and minigameStep set.
     */
    static boolean beginMiniGame(Actor trigger) {
        if ((isMinigameActive()) || (trigger == null)) {
            return false;
        }
        Actor.triggerLinked(trigger.params[3], trigger.params[4], trigger.params[5], trigger.params[6], trigger.params[7]);

        if ((miniGameType = trigger.params[1]) == -1) {
            return false;
        }
        minigameActor = trigger;
        minigameNextStep = 1;
        minigameStep = 0;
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
            cursorSpeedX = 0;
            cursorSpeedY = 0;
            miniPosX = 0;
            miniPosY = 0;
            cursorHit = false;
            hitActionType = 0;
            // The cursor animation is built once and reused by later mini-games.
            if (searchCursor == null) {
                (searchCursor = new Animation()).setSprite(spriteSheets[30]);
                searchCursor.play(0, -1, true);
            }
            if (actorListHead != null) {
                // Offsets that center the cursor on the body: a 40 by 30 body and a 16 by 16
                // cursor frame give 20 - 8 = 12 and 15 - 8 = 7.
                cursorRangeX = getBodyWidth(actorListHead) / 2;
                cursorRangeY = getBodyHeight(actorListHead) / 2;
                cursorCenterX = actorListHead.getX();
                cursorCenterY = actorListHead.getY();
                miniPosX = cursorCenterX;
                miniPosY = cursorCenterY;
            }
            int cursorFrame = searchCursor.sprite.getPointFrame(
                    searchCursor.animation, 0);
            cursorRangeX -= searchCursor.sprite.getFrameWidth(cursorFrame) / 2;
            cursorRangeY -= searchCursor.sprite.getFrameHeight(cursorFrame) / 2;

            // A non-negative params[13] queues that message, spoken by the active game's actor.
            if (trigger.params[13] >= 0) {
                enqueueEvent(trigger.params[13],
                        -1, 1, player.actorId);
            }

            playMusic(10, true);
            started = true;
        } else if (miniGameType == 2) {
            // Type 2 resets the shot state and places the goal sprite at x 432 with its bottom 13
            // pixels above y 240; a frame 50 pixels high puts it at y 177.
            minigamePower = 0;
            minigameCharging = true;
            strikeFinishing = false;
            strikeActive = false;
            if (goalSprite == null) {
                goalSprite = new Animation();
            }
            GraphicsUtil.cursorFrame = 31;
            goalSprite.setSprite(
                    spriteSheets[27]);
            goalSprite.play(GraphicsUtil.cursorFrame, -1);
            short goalHeight = (short) goalSprite.sprite.getFrameHeight(
                    goalSprite.sprite.getPointFrame(goalSprite.animation, 0));
            goalSprite.x = 432;
            goalSprite.y = 240 - goalHeight - 13;
            // Character type 1 uses animation 0, and the others use 96 plus the base for their
            // variant.
            if (player.characterType == 1) {
                player.sprite.play(0, -1);
            } else {
                player.sprite.play(96 + Player.directionIndex(player.facingDirection), -1);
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
            if (minigameActor != null) {
                // Shifts the scene so the chain head's position lands at (320, 220). Only chain
                // actors with params[1] equal to 1 are drawn.
                int offsetX = 320 - cursorCenterX;
                int offsetY = 220 - cursorCenterY;

                for (Actor current = actorListHead; current != null; current = current.alternate) {
                    if (current.params[1] == 1) {
                        Animation sprite = current.sprite;
                        sprite.x = offsetX + current.getX();
                        sprite.y = offsetY + current.getY();
                        current.sprite.draw();
                    }
                }
                // Marks the frame as handled while minigameNextStep is not 2, the event queue is empty
                // and dialogs are not dismissed.
                if ((minigameNextStep != 2) && isQueueEmpty() && (!playPaused)) {
                    drawn = true;
                }
                if (cursorHit) {
                    Actor target = hitTarget;
                    int bodyWidth = getBodyWidth(target);
                    int bodyHeight = getBodyHeight(target);
                    // 16777215 is 0xFFFFFF, white, for the bracket lines.
                    screenGraphics.setColor(16777215);
                    int left = offsetX + target.getX() - bodyWidth / 2;
                    int top = offsetY + target.getY() - bodyHeight / 2;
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
                Animation cursor = searchCursor;
                cursor.x = offsetX + miniPosX;
                cursor.y = offsetY + miniPosY;
                searchCursor.draw();
            }
            return;
        }
        if (miniGameType == 2) {
            screenGraphics.setColor(16777215);
            // A white gauge of height minigamePower rises from y 330 inside a black 13 by 103 frame,
            // and the yellow (0xFFFF00) line at y 240 marks a level on it.
            screenGraphics.fillRect(427, 330 - minigamePower, 10, minigamePower);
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
                    goalSprite.sprite.getPointFrame(
                    goalSprite.animation, 0));
            if (!playPaused) {
                // The 218 hotspot is twice the measured size and centered on the goal sprite's
                // top-left point at x 432.
                addHotspot(432 - itemWidth, 240 - goalHeight - 13 - itemHeight, itemWidth << 1, itemHeight << 1, 218);
            }
            if (!playPaused) {
                drawn = true;
            }
            // While hotspot 218 is held with fire, select or confirm, animation 23 plays once; a
            // win forces animation 23 to loop.
            if ((pressedArea != null) && (pressedArea.id == 218)
                    && ((touchReleased) || (selectPressed) || (confirmPressed))) {
                goalSprite.play(23, 1);
            } else {
                goalSprite.play(cursorFrame, -1);
            }
            if (strikeFinishing) {
                goalSprite.play(23, -1);
            }
            if (goalSprite != null) {
                goalSprite.draw();
            }
            return;
        }
        if (miniGameType == 1) {
            if (minigameCharging) {
                goalSprite.play(19, -1);
                // The launch hotspot is sized from frame 109 of sheet 27 and centered at x 320,
                // and it is added only while drawn is still false.
                if (!drawn) {
                    itemWidth = spriteSheets[27].getFrameWidth(109);
                    itemHeight = spriteSheets[27].getFrameHeight(109);
                    short goalHeight = (short) goalSprite.sprite.getFrameHeight(
                            goalSprite.sprite.getPointFrame(goalSprite.animation, 0));
                    if (!playPaused) {
                        addHotspot(320 - itemWidth / 2, goalHeight + 120 - itemHeight / 2, itemWidth, itemHeight, 218);
                    }
                    if (!playPaused) {
                        drawn = true;
                    }
                }
            }
            if (!playPaused) {
                // While leftBar is not in animation 6 and rightBar is not in animation 7, hotspot 212
                // is centered at x 244. Otherwise hotspot 213 is centered at x 396, both twice the
                // width of point 9 on sheet 15.
                if ((leftBar.animation != 6) && (rightBar.animation != 7)) {
                    itemHeight = (short) spriteSheets[15].getFrameHeight(spriteSheets[15].getPointFrame(9, 0));
                    itemWidth = (short) spriteSheets[15].getFrameWidth(spriteSheets[15].getPointFrame(9, 0));
                    addHotspot(244 - itemWidth, 120 + itemHeight / 2, itemWidth
                            << 1, itemHeight, 212);
                    drawn = true;
                } else {
                    itemHeight = (short) spriteSheets[15].getFrameHeight(spriteSheets[15].getPointFrame(9, 0));
                    itemWidth = (short) spriteSheets[15].getFrameWidth(spriteSheets[15].getPointFrame(9, 0));
                    addHotspot(396 - itemWidth, 120 + itemHeight / 2, itemWidth
                            << 1, itemHeight, 213);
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
            leftBar.draw();
            rightBar.draw();
            // Each brick is painted only while its ball has not reached its end animation. The
            // side cursors appear only after launch, and the body cursor only once leftBar has
            // finished.
            if (leftBar.animation != 6) {
                leftBrick.draw();
                if (!minigameCharging) {
                    leftCursor.draw();
                }
            }
            if (rightBar.animation != 7) {
                rightBrick.draw();
                if ((!minigameCharging) && (leftBar.animation == 6)) {
                    rightCursor.draw();
                }
            }
            bottomBar.draw();
            if ((leftBar.animation != 6) || (rightBar.animation != 7)) {
                goalSprite.draw();
            }
            if ((leftBar.animation != 6) || (rightBar.animation != 7)) {
                // After 5 seconds the counter always shows. Before that it blinks on bit 256 of
                // the system clock, toggling about every 256 ms.
                if ((duelTimeLeft / 1000L) > 5L) {
                    drawLabel(6, 1, formatTwoDigits(duelTimeLeft / 1000L), 320, 240 + 60, 33);
                    return;
                }
                if ((System.currentTimeMillis() & 256L) != 0L) {
                    drawLabel(6,
                            1, formatTwoDigits(duelTimeLeft / 1000L), 320, 240 + 60, 33);
                }
            }
            return;
        }
        if (miniGameType != 3) {
            new StringBuffer().append("wrong mini game type in Minigames_Paint(): ").append(miniGameType);
        }
    }

/*
 * Holds the game's shared static state on a Canvas and the routines that act on it: mini-game
 * start and stop, scene camera targeting, save serialisation, keeping movers and the camera
 * outside block actors of type 18, level-table lookups, event-table queries, key-sequence toggles
 * and the level-select screen. Almost every method reads or writes these static fields, so the
 * order of calls matters. constrainMove keeps the mover's last position in prevMoverX/prevMoverY, and
 * clampCameraToBlocks keeps the last camera position in lastCameraX/lastCameraY, so both rely on
 * being called on every move or frame. writeSaveData streams values through setData and the write
 * helpers into loadBuffer, then goes back to offset 0 to write the length header.
 */


	/**
	 * Sets minigameNextStep and minigameStep to 2 so isMinigameActive turns false, then does per-type
	 * teardown: type 0 drops the drag target and enters mini state 10, and type 2 marks sceneUnderMinigame
	 * and shows the host panel. It always returns true and leaves miniGameType at 2.
	 */
	private static boolean stopMinigame()
	{
	    minigameNextStep = 2;
	    if (miniGameType == 0) {
	        hitTarget = null;
	        stopSound(10);
	    } else if (miniGameType == 2) {
	        sceneUnderMinigame = true;
	        if (minigameActor != null) { minigameActor.show(); }
	    } else if ((miniGameType != 1) && (miniGameType != 3)) {
	        new StringBuffer().append("wrong mini game type in Minigames_Stop(): ").append(miniGameType);
	    }
	    resetHotspots();
	    resetOverlays();
	    minigameNextStep = 2;
	    minigameStep = 2;
	    miniGameType = 2;
	    return true;
	}


	/**
	 * A mini-game counts as running while either minigameStep or minigameNextStep is 1; startMinigame sets
	 * minigameNextStep to 1 and stopMinigame sets both to 2.
	 */
	private static boolean isMinigameActive()
	{
		if (minigameStep != 1 && minigameNextStep != 1) {
			return false;
		}
		return true;

	}


	/**
	 * Uses the extent of the current frame's first point, floored at 30 so that small sprites
	 * still give a usable touch box; a width of 18 becomes 30.
	 */
	private static int getBodyWidth(Actor actor)
	{
		int point = actor.sprite.sprite.getPointFrame(actor.sprite.animation, 0);
		int width = actor.sprite.sprite.getFrameWidth(point);
		return (width >= 30) ? width : 30;
	}


	private static int getBodyHeight(Actor actor)
	{
		int point = actor.sprite.sprite.getPointFrame(actor.sprite.animation, 0);
		int height = actor.sprite.sprite.getFrameHeight(point);
		return (height >= 30) ? height : 30;
	}


	/**
	 * Walks the group list from actorListHead for type-16 actors with params[1] equal to 1 whose
	 * box, centred on the screen position, contains the touch point. Example: an actor at x 100
	 * with width 30 accepts miniPosX 85 to 115. The first hit with params[0] above 0 becomes
	 * hitTarget.
	 */
	private static boolean findTouchedActor()
	{
		Actor actor;
		boolean touched;

		for (actor = actorListHead; actor != null; actor = actor.alternate) {
			if (actor.type == 16 && actor.params[1] == 1) {

				touched = false;

				if (Math.abs(miniPosX - actor.getX()) <= (getBodyWidth(actor) / 2)
						&& Math.abs(miniPosY - actor.getY()) <= (getBodyHeight(actor) / 2)) {
					touched = true;
				}

				if (touched && actor.params[0] > 0) {
					hitTarget = actor;

					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Refuses to start when a mini-game is already active or there is no host. Otherwise it
	 * records the host as minigameActor and lays out the mini-game sprites around the screen point
	 * (320, 120), creating each Animation only once and reusing it on later runs.
	 */
	static boolean startMinigame(CombatUnit host)
	{
		resetHotspots();
		resetOverlays();
		if (isMinigameActive() || host == null) { return false; }

		miniGameType = 1;
		minigameActor = host;
		minigameNextStep = 1;
		minigameStep = 0;
		// Clamping keeps the duelTimeLimits index within 0..2 for non-negative difficulties.
		if (markerSpeed > 2) {
			markerSpeed = 2;
		}
		minigamePower = 0;
		minigameCharging = true;
		duelTimeLeft = duelTimeLimits[markerSpeed % 3];

		if (leftBar == null) {
			leftBar = new Animation();
		}
		leftBar.setSprite(spriteSheets[15]);
		leftBar.play(0, -1);
		// The sprites come in mirrored pairs about x 320; offset 135 puts this pair at 185 and
		// 455.
		leftBar.x = 320 - 135;
		leftBar.y = 120;

		if (rightBar == null) {
			rightBar = new Animation();
		}
		rightBar.setSprite(spriteSheets[15]);
		rightBar.play(2, -1);
		rightBar.x = 320 + 135;
		rightBar.y = 120;

		if (leftBrick == null) {
			leftBrick = new Animation();
		}
		leftBrick.setSprite(spriteSheets[15]);
		leftBrick.play(4, -1);
		leftBrick.x = 320 - 74;
		leftBrick.y = 120;

		if (rightBrick == null) {
			rightBrick = new Animation();
		}
		rightBrick.setSprite(spriteSheets[15]);
		rightBrick.play(5, -1);
		rightBrick.x = 320 + 74;
		rightBrick.y = 120;

		if (bottomBar == null) {
			bottomBar = new Animation();
		}
		bottomBar.setSprite(spriteSheets[15]);
		bottomBar.play(8, -1);
		bottomBar.x = 320;
		bottomBar.y = 120;

		if (leftCursor == null) {
			leftCursor = new Animation();
		}
		leftCursor.setSprite(spriteSheets[15]);
		leftCursor.play(10, -1);
		leftCursor.x = 320 - 76;
		leftCursor.y = 120;

		if (rightCursor == null) {
			rightCursor = new Animation();
		}
		rightCursor.setSprite(spriteSheets[15]);
		rightCursor.play(11, -1);
		rightCursor.x = 320 + 76;
		rightCursor.y = 120;

		if (goalSprite == null) {
			goalSprite = new Animation();
		}
		cursorFrame = 31;
		goalSprite.setSprite(spriteSheets[27]);
		goalSprite.play(cursorFrame, -1);

		goalSprite.x = 320;
		// The goal sits below the centre line by the height of its own first frame point.
		goalSprite.y = 120
				+ (short) goalSprite.sprite.getFrameHeight(goalSprite.sprite
						.getPointFrame(goalSprite.animation, 0));

		if (rightBar != null && leftBar != null) {
			// The two row values are the heights of the two ball frames plus the 120 centre line;
			// barPadding starts equal to enemyMarkerY.
			enemyMarkerY = (short) (leftBar.sprite.getFrameHeight(leftBar.sprite
							.getPointFrame(leftBar.animation, 0)) + 120);
			playerMarkerY = (short) (rightBar.sprite.getFrameHeight(rightBar.sprite
							.getPointFrame(rightBar.animation, 0)) + 120);

			barPadding = enemyMarkerY;
		}

		return true;

	}


	/**
	 * Caps the value at "99" and zero-pads values from 0 to 99 to two characters, so 7 gives "07"
	 * and 42 gives "42".
	 */
	private static String formatTwoDigits(long value)
	{
		if (value >= 100L) {
			return "99";
		}
		String text = "";
		long num = value % 100L;
		if (num < 10L) {
			text += "0";
		}
		return text + num;
	}


	/**
	 * Positive ids only. It records the target, sets sceneStep to 0 so isSceneActive reports
	 * true, and aims the camera 45 pixels above the active game entity, or at (320, 180) when
	 * there is none.
	 */
	static void enterScene(int eventId)
	{
		Player entity = player;
		if (eventId > 0) {
			sceneTimer = 0;
			sceneOffset = eventId;
			sceneStep = 0;
			activeEntity = entity;
			if (entity != null) {
				circleCenterX = entity.posX;
				circleCenterY = entity.posY - 45;
				return;
			}
			circleCenterX = 320;
			circleCenterY = 180;
		}

	}


	/**
	 * Sets sceneStep to 2 and re-aims at the entity that enterScene remembered, with the same
	 * 45-pixel lift and the same fixed fallback.
	 */
	static void resetScene()
	{
		sceneTimer = 0;
		sceneStep = 2;

		if (activeEntity != null) {
			circleCenterX = activeEntity.posX;
			circleCenterY = activeEntity.posY - 45;
			return;
		}
		circleCenterX = 320;
		circleCenterY = 180;

	}


	static void clearSceneTimer()
	{
		sceneStep = -1;

	}


	/**
	 * Any sceneStep other than -1 counts as active, so both enterScene (0) and resetScene (2)
	 * start a scene and only clearSceneTimer ends it.
	 */
	static boolean isSceneActive()
	{
		if (sceneStep != -1) {
			return true;
		}
		return false;
	}


	/**
	 * Finds a point on the ellipse inscribed in the box. The angle is negated in radians so that
	 * positive angles turn upward on a y-down screen. Example: box (0,0,100,50) at 90 degrees
	 * gives centre (50,25), cos 0 and sin -1, so arcX 50 and arcY 0. Results are truncated toward
	 * zero.
	 */
	private static void rotatePointOnEllipse(int x, int y, int w, int h, 
			float angleDeg)
	{
		int cx = x + (w >> 1);
		int cy = y + (h >> 1);

		float radiusX = w / 2.0F;
		float radiusY = h / 2.0F;

		float rad = (-0.017453292F * angleDeg);

		float curX = cx + (radiusX * (float) Math.cos(rad));
		float curY = cy + (radiusY * (float) Math.sin(rad));

		arcX = (int) curX;
		arcY = (int) curY;

	}


	private static void resetSaveBuffer()
	{
		loadBuffer = null;
		savedEvent = -1;

	}


	public static void saveGame()
	{
		writeSaveData(false, -1);
	}


	/**
	 * The payload starts at offset 2: credits in thousands, timeoutActorId, bonusTime, weatherType,
	 * canSelect, 13 counts, then the active game's actor id or -1. A record follows for every
	 * actor in Actor.activeList[0].
	 */
	private static void writeSaveData(boolean ignoreTutorial, int eventId)
	{
		int i;
		resetSaveBuffer();
		savedEvent = eventId;
		final int saveBufferSize = 30 * 1024;
		loadBuffer = new byte[saveBufferSize];
		setData(loadBuffer, 2);
		// Integer division drops the remainder, so 2500 credits are stored as 2.
		writeShort(levelTimeLeft / 1000);
		writeShort(timeoutActorId);
		writeShort(bonusTime);
		writeShort(weatherType);
		writeBoolean(canSelect);
		for (i = 0; i < 13; i++) {
			writeShort(counts[i]);
		}

		if (player != null) {
			writeShort(player.actorId);
		} else {
			writeShort(-1);
		}

		// Each record holds type, id, x, y, z, accumulator and states, then the frame or -1, then
		// the owner id or -1, then the param count and params. Flag 512 is cleared on every actor
		// as it is written.
		for (Actor actor = Actor.activeList[0]; actor != null; actor = actor.next) {
			if (actor.hasFlag(512)) {
				actor.setFlag(512, false);
			}

			writeByte(actor.type);
			writeShort(actor.actorId);
			writeShort(actor.getX());
			writeShort(actor.getY());
			writeShort(actor.getZ());
			writeShort(actor.getHealth());
			writeInt(actor.flags);

			if (actor.sprite != null) {
				writeShort(actor.sprite.animation);
			} else {
				writeShort(-1);
			}

			// A reader has to check this id for -1 to know whether six attachData ints follow.
			if (actor.owner != null) {
				writeShort(actor.owner.actorId);
				writeInts(actor.attachData, 0, 6);
			} else {
				writeShort(-1);
			}

			if (actor.params != null) {
				writeByte(actor.params.length);
				writeInts(actor.params, 0, actor.params.length);
			} else {
				writeByte(0);
			}

			switch (actor.type) {
			case 10:
				{
					// filled slots as (index, first, second), closed by -1
					int[][] slots = ((Player) actor).inventory;
					for (i = 0; i < slots.length; i++) {
						if (slots[i] != null && slots[i][0] > 0) {
							writeByte(i);
							writeByte(slots[i][0]);
							writeByte(slots[i][1]);
						}
					}
					writeByte(-1);
					break;
				}
			default:
				break;
			}
		}

		// the data length goes into the header in front of the data
		int savedDataPos = dataPos;
		restoreData();

		// Rewinds to offset 0 and stores the cursor value captured before the first flush, so the
		// first two bytes give the payload's end position.
		setData(loadBuffer, 0);
		writeShort(savedDataPos);
		restoreData();
		
	}


	private static boolean hasSaveData()
	{
		if (loadBuffer != null) {
			return true;
		}
		return false;
	}


	/**
	 * Only type-18 blocks that are neither frozen nor visible and have a non-zero side mask in
	 * params[2] take part; params[0] and params[1] are the width and height. Side bits 1, 2, 4 and
	 * 8 stand for left, right, top and bottom. A side pushes the mover back only when its previous
	 * position lay on the outer side, so crossing in is blocked but a mover already inside can
	 * leave.
	 */
	public static boolean constrainMove(Actor mover, int newX, int newY, boolean flag)
	{
		boolean blocked = false;
		int x = newX;
		int y = newY;
		for (Actor block = Actor.activeList[0]; block != null; block = block.next) {
			if (block.type == 18 && !block.isFrozen() && !block.isVisible() && block.params[2] != 0) {
				int sides = block.params[2];
				int left = block.getX();
				int top = block.getY();
				int right = left + block.params[0];
				int bottom = top + block.params[1];
				boolean hit = false;
				if (x != prevMoverX || y != prevMoverY) {
					// Example: block left edge 100, previous x 90, proposed x 105 with y inside
					// the block, so x snaps to 100.
					if ((sides & 1) != 0 && y > top && y < bottom && x > left && prevMoverX <= left) {
						x = left;
						hit = true;
					}
					if ((sides & 2) != 0 && y > top && y < bottom && x < right && prevMoverX >= right) {
						x = right;
						hit = true;
					}
					if ((sides & 4) != 0 && x > left && x < right && y > top && prevMoverY <= top) {
						y = top;
						hit = true;
					}
					if ((sides & 8) != 0 && x > left && x < right && y < bottom && prevMoverY >= bottom) {
						y = bottom;
						hit = true;
					}
					if (hit) {
						blocked = true;
						mover.setPosition(x, y);
					}
				}
			}
		}

		// keep the mover inside the map borders
		boolean hitEdge = false;
		int clampedX = x;
		int clampedY = y;
		if (newX != prevMoverX || newY != prevMoverY) {
			// Upper bounds come from entries 4 and 5 of the first layer; the lower bound is a
			// fixed 12-pixel margin.
			int maxX = 12 + Animation.layerInfo[0][4] - 12;
			int maxY = 12 + Animation.layerInfo[0][5] - 12;
			// Example: moving from x 20 to x 5 clamps to 12; a mover already beyond the margin is
			// not pulled back.
			if (clampedX < 12 && prevMoverX >= 12) {
				clampedX = 12;
				hitEdge = true;
			}
			if (clampedX > maxX && prevMoverX <= maxX) {
				clampedX = maxX;
				hitEdge = true;
			}
			if (clampedY < 12 && prevMoverY >= 12) {
				clampedY = 12;
				hitEdge = true;
			}
			if (clampedY > maxY && prevMoverY <= maxY) {
				clampedY = maxY;
				hitEdge = true;
			}
			if (hitEdge) {
				blocked = true;
				mover.setPosition(clampedX, clampedY);
			}
		}
		// Stores the final position so that the next call can tell which side the mover came from.
		prevMoverX = mover.getX();
		prevMoverY = mover.getY();
		return blocked;
	}


	/**
	 * Treats the camera as a 640 by 360 pixel view. For each active block side that the player is
	 * outside of, it butts the view's edge against the block when the view would overlap it and
	 * the last camera position was still outside. Example: side bit 1, block left 800, viewLeft 300,
	 * so viewRight is 940; with lastCameraX at most 800, viewRight becomes 800 and viewLeft becomes 160.
	 */
	private static void clampCameraToBlocks()
	{
		if (player != null) {
			int x = player.getX();
			int y = player.getY();

			Actor actor;
			boolean hit;
			int viewLeft, viewRight;
			int viewTop, viewBottom;

			actor = Actor.activeList[0];

			viewLeft = toPixel(cameraX);
			viewTop = toPixel(cameraY);

			viewRight = viewLeft + 640;
			viewBottom = viewTop + 360;

			while (actor != null) {
				if (actor.type != 18 || actor.isFrozen()
						|| actor.isVisible() || actor.params[2] == 0) {
					actor = actor.next;
					continue;
				}

				int sides = actor.params[2];

				int left = actor.getX();
				int top = actor.getY();
				int right = left + actor.params[0];
				int bottom = top + actor.params[1];
				hit = false;

				if ((sides & 1) != 0 && x <= left && y <= bottom
						&& y >= top && viewRight > left && lastCameraX <= left) {
					hit = true;
					viewRight = left;
					viewLeft = left - 640;
				}

				if ((sides & 2) != 0 && x >= right && y <= bottom
						&& y >= top && viewLeft < right && lastCameraX >= right) {
					hit = true;
					viewLeft = right;
					viewRight = right + 640;
				}

				if ((sides & 4) != 0 && y <= top && x <= right && x >= left
						&& viewBottom > top && lastCameraY <= top) {
					hit = true;
					viewBottom = top;
					viewTop = top - 360;
				}

				if ((sides & 8) != 0 && y >= bottom && x <= right && x >= left
						&& viewTop < bottom && lastCameraY >= bottom) {
					hit = true;
					viewTop = bottom;
					viewBottom = bottom + 360;
				}

				if (hit) {
					setCameraPosition(viewLeft, viewTop);
					refreshCamera();
				}

				actor = actor.next;

			}

			// Remembers where the camera ended up, for the comparisons in the next pass.
			lastCameraX = toPixel(cameraX);
			lastCameraY = toPixel(cameraY);
		}
	}


	/**
	 * Only ids 1 to 29 are looked up; anything else gives null, which getActorTemplateValue turns
	 * into -1.
	 */
	public static int[] getActorTemplate(int templateId)
	{
		if (templateId >= 1 && templateId < 30) {
			return actorTemplates[templateId];
		}
		return null;
	}


	public static int getActorTemplateValue(int templateId, int index)
	{
		int[] template = getActorTemplate(templateId);
		if (template == null) {
			return -1;
		}
		return template[index];
	}


	/**
	 * Returns the following level, or -1 when levels are locked or this is the last one. With 10
	 * kinds, level 8 gives 9 and level 9 gives -1.
	 */
	private static int nextLevelIndex(int level)
	{
		if (levelsLocked) {
			return -1;
		}
		if (level >= levelKinds.length - 1) {
			return -1;
		}
		level++;
		return level;
	}


	/**
	 * Level kinds 3 and 7 count as special.
	 */
	static boolean isBonusLevel()
	{
		if (levelKinds[levelIndex] != 3) {
			if (levelKinds[levelIndex] != 7) {
				return false;
			}
		}
		return true;
	}


	static boolean isBossLevel()
	{
		if (levelKinds[levelIndex] == 9) {
			return true;
		}
		return false;
	}


	static boolean isSpecialMode()
	{
		return altMode;
	}


	/**
	 * Kinds 1 and 6 set assistMode and any other kind clears it; kind 1 also marks tutorialSeen.
	 * Choosing a level always clears levelsLocked.
	 */
	private static void selectLevel(int level)
	{
		levelIndex = level;
		if (levelKinds[level] != 1 && levelKinds[level] != 6) {
			assistMode = false;
		} else {
			assistMode = true;
		}
		if (levelKinds[level] == 1) {
			tutorialSeen = true;
		}
		levelsLocked = false;
	}


	/**
	 * Clears only the first 10 slots, so bullets must have at least that many.
	 */
	private static void clearBullets()
	{
		for (int i = 0; i < 10; i++) {
			bullets[i] = null;
		}
	}


	private static boolean hasCredits()
	{
		if (levelTimeLeft > 0) {
			return true;
		}
		return false;
	}


	/**
	 * If several entities share a role, the last one in the list wins; a role that has no match
	 * keeps its earlier value.
	 */
	private static void findSpecialActors()
	{
		for (Actor actor = Actor.activeList[0]; actor != null; actor = actor.next) {
			if (actor.type == 10) {
				Player entity = (Player) actor;
				if (entity.ownerId == 0) {
					keyActor = entity;
				} else if (entity.ownerId == 1) {
					altActor = entity;
				}
			}
		}
	}


	// events holds four ints per entry: id, x, y, linked id
	public static int[] getEventPosition(int eventId)
	{
		// Ids of 0 or less never match. Only the first eventEntryCount entries, at most 40, are
		// searched, and each hit returns a new two-element array.
		if (eventId <= 0) {
			return null;
		}
		int[] position = new int[2];
		for (int i = 0; i < eventEntryCount && i < 40; i++) {
			if (events[i << 2] == eventId) {
				position[0] = events[(i << 2) + 1];
				position[1] = events[(i << 2) + 2];
				return position;
			}
		}
		return null;
	}


	/**
	 * Follows the entry's linked-id field into a second position lookup, giving null if either
	 * step finds nothing.
	 */
	public static int[] getLinkedEventPosition(int eventId)
	{
		for (int i = 0; i < eventEntryCount && i < 40; i++) {
			if (events[i << 2] == eventId) {
				return getEventPosition(events[(i << 2) + 3]);
			}
		}
		return null;
	}


	public static int getLinkedEvent(int eventId)
	{
		for (int i = 0; i < eventEntryCount && i < 40; i++) {
			if (events[i << 2] == eventId) {
				return events[(i << 2) + 3];
			}
		}
		return -1;
	}


	// advances the key sequences of the cheat codes and applies a completed one
	private static boolean checkCheatCodes()
	{
		// Each sequence index advances when the key equals the next expected key; any other real
		// key (not -1) resets it to 0. Most sequences only count in state 14, or state 5 for
		// unlockCode.
		int key = getHighestKeyBit();
		// Choosing command 1001 with fire held in state 5 has the same effect as completing
		// unlockCode.
		if (currentState == 5 && pressedSoftKey != null && pressedSoftKey.id == 1001 && touchReleased) {
			pressedSoftKey = null;
			touchReleased = false;
			unlockCodeIndex = 0;
			unlockedLevels = levelKinds.length;
			setMenuItems(0, menuTextIds, 4);
			menuAction = 2;
			showToast(getStringEntry(93));
			return true;
		}
		if (currentState == 14 && pressedSoftKey != null && pressedSoftKey.id == 1005 && touchReleased) {
			pressedSoftKey = null;
			touchReleased = false;
			codeBIndex++;
			codeBIndex = 0;
			flagNoWait = !flagNoWait;
		}
		if (currentState == 14 && pressedSoftKey != null && pressedSoftKey.id == 1006 && touchReleased) {
			pressedSoftKey = null;
			touchReleased = false;
			enterState(Integer.MAX_VALUE, 3, 0);
			return true;
		}
		if (currentState == 5 && key == unlockCode[unlockCodeIndex]) {
			if (++unlockCodeIndex == unlockCode.length) {
				unlockCodeIndex = 0;
				// unlockedLevels later becomes the first offset from which handleLevelSelect sets
				// flags, so raising it to the level count shrinks that range.
				unlockedLevels = levelKinds.length;
				setMenuItems(0, menuTextIds, 4);
				menuAction = 2;
				showToast(getStringEntry(93));
				return true;
			}
		} else if (key != -1) {
			unlockCodeIndex = 0;
		}
		if (currentState == 14 && key == codeA[codeAIndex]) {
			if (++codeAIndex == codeA.length) {
				codeAIndex = 0;
				toggleA = !toggleA;
				return true;
			}
		} else if (key != -1) {
			codeAIndex = 0;
		}
		if (currentState == 14 && key == codeB[codeBIndex]) {
			if (++codeBIndex == codeB.length) {
				codeBIndex = 0;
				flagNoWait = !flagNoWait;
				return true;
			}
		} else if (key != -1) {
			codeBIndex = 0;
		}
		// This sequence is not gated by state and works on any screen.
		if (key == fpsCode[fpsCodeIndex]) {
			if (++fpsCodeIndex == fpsCode.length) {
				fpsCodeIndex = 0;
				showFps = !showFps;
				return true;
			}
		} else if (key != -1) {
			fpsCodeIndex = 0;
		}
		if (currentState == 14 && key == finishCode[finishCodeIndex]) {
			if (++finishCodeIndex == finishCode.length) {
				finishCodeIndex = 0;
				enterState(Integer.MAX_VALUE, 3, 0);
				return true;
			}
		} else if (key != -1) {
			finishCodeIndex = 0;
		}
		if (currentState == 14 && key == lockCode[lockCodeIndex]) {
			if (++lockCodeIndex == lockCode.length) {
				lockCodeIndex = 0;
				// Toggles the level lock and then switches state so that the change takes effect.
				levelsLocked = !levelsLocked;
				enterState(Integer.MAX_VALUE, 3, 0);
				return true;
			}
		} else if (key != -1) {
			lockCodeIndex = 0;
		}
		return false;
	}


	// phase 0 enters, 1 updates, 2 paints, 3 refreshes the level colour
	private void handleLevelSelect(int phase)
	{
		// On entry it sets game flags 171 plus unlockedLevels through 180, starts the music, and begins
		// a fade. If a rank was recorded it selects the level after it, so lastFinishedLevel 2 gives
		// menuIndex 3; lastFinishedLevel is then reset to -1 so this happens only once.
		if (phase == 0) {
			setMenuItems(1, levelMenuItems, 4);
			for (int flagId = unlockedLevels; flagId < 10; flagId++) {
				disableMenuItem(flagId + 171, true);
			}
			playMusic(2, false);
			fadeDirection = 1;
			fadeOpacity = 0L;
			needsRedraw = true;
			if (lastFinishedLevel >= 0 && lastFinishedLevel < levelKinds.length - 1) {
				menuIndex = lastFinishedLevel + 1;
				lastFinishedLevel = -1;
			}
		}
		if (phase == 3) {
			savedMenuChoices[1] = menuSourceItems[menuIndex];
		}
		if (phase == 1) {
			// dialogAnswered swallows one update after entry and restarts the fade instead of reading
			// keys.
			if (dialogAnswered) {
				dialogAnswered = false;
				fadeOpacity = 0L;
				fadeDirection = 1;
			} else {
				handleSelection();
				int key;
				// Keys 18, 5 or 11, or any selected command other than ids 60 and 61 with fire
				// held, mark a pending action.
				if ((key = getHighestKeyBit()) == 18 || key == 5 || key == 11
						|| pressedArea != null && pressedArea.id != 60
								&& pressedArea.id != 61 && touchReleased) {
					menuConfirmPending = true;
				}
				needsRedraw = true;
				if (menuConfirmed) {
					menuConfirmed = false;
					menuConfirmPending = false;
					blinkCounter = 0;
					if (pressedArea != null) {
						// Level commands are numbered from 50, so command id 53 selects level 3
						// before moving to state 14 with transition 4.
						menuIndex = pressedArea.id - 50;
						pressedArea = null;
						touchReleased = false;
					}
					menuAction = 1;
					targetState = 14;
					loadingMode = 4;
					selectLevel(menuIndex);
				} else if (key == 19 || pressedSoftKey != null && touchReleased) {
					pressedSoftKey = null;
					touchReleased = false;
					menuAction = 4;
					targetState = 5;
				}
			}
			doFade();
		}
		// Paints only when a repaint was requested; the title and dimmer are drawn only while
		// active is false.
		if (phase == 2 && (needsRedraw || forceRedraw)) {
			drawMenuBackdrop();
			if (!dialogShown) {
				spriteSheets[6].selectPalette(1);
				spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(86), 320, 30, 3, true);
				listMenu(180);
				setClip(0, 0, 640, 360);
			}
		}
	}

	/**
	 * Update of inventory state 11. selectStep 1 browses the player's filled item slots
	 * (selectOffset is the highlighted row, selectScroll the first of the 4 rows shown); confirm
	 * opens the choice list for that slot in selectChoice: choicesA (11 use, 10 info, 3 back) for a
	 * consumable item, choicesB (10, 3) otherwise. selectStep 3 shows the item's info text until
	 * any key or tap. Back leaves through the fade to pause menu 10, with resumeFromPanel set
	 * when skipOptionsMenu opened the panel, so state 10 resumes play at once; selectMode 1
	 * then ignores further input.
	 */
	private static void updateInventory() {
		setSoftKeys(2, 0, false);
		int key = selectMode == 0 && menuAction == 0 ? getHighestKeyBit() : 0;
		boolean back = key == 19 || selectMode == 0 && pressedSoftKey != null && pressedSoftKey.id == 1002 && touchReleased;
		if (back) {
			pressedSoftKey = null;
			touchReleased = false;
		}
		int count = 0;
		for (int i = 0; player != null && player.inventory != null && i < 15; i++) {
			if (player.inventory[i] != null && player.inventory[i][0] > 0) {
				count++;
			}
		}
		if (selectStep == 3) {
			if (back || key == 18 || key == 5 || key == 11 || pressedArea != null && touchReleased) {
				pressedArea = null;
				touchReleased = false;
				selectStep = 2;
				resetHotspots();
				resetOverlays();
			}
		} else if (selectStep == 2) {
			handleSelection();
			if (key == 18 || key == 5 || key == 11
					|| pressedArea != null && touchReleased && pressedArea.id != 60 && pressedArea.id != 61) {
				menuConfirmPending = true;
			}
			if (menuConfirmed) {
				menuConfirmed = false;
				menuConfirmPending = false;
				blinkCounter = 0;
				if (pressedArea != null) {
					menuIndex = pressedArea.id - 50;
					pressedArea = null;
					touchReleased = false;
				}
				resetHotspots();
				resetOverlays();
				if ((menuItems[menuIndex] & 0xfffffff) == 10) {
					selectStep = 3;
				} else {
					// Code 11 uses the item; it and code 3 go back to the list.
					if ((menuItems[menuIndex] & 0xfffffff) == 11 && selectChoice >= 0
							&& player.inventory[selectChoice] != null) {
						player.useItem(selectChoice);
					}
					selectStep = 1;
					selectChoice = -1;
				}
			} else if (back) {
				selectStep = 1;
				selectChoice = -1;
				resetHotspots();
				resetOverlays();
			}
		} else if (selectStep == 1 && selectMode == 0) {
			// Keys move the highlight with wrap-around and rebuild the row hotspots; a tap only
			// highlights its row, which is visible, so the hotspots stay.
			if (count > 0 && (key == 1 || key == 8 || key == 2 || key == 14)) {
				selectOffset = (selectOffset + (key == 1 || key == 8 ? count - 1 : 1)) % count;
				playSound(1, -1, false);
				resetHotspots();
				resetOverlays();
			} else if (pressedArea != null && pressedArea.id >= 50 && pressedArea.id < 50 + count) {
				selectOffset = pressedArea.id - 50;
			}
			if (selectOffset >= count) {
				selectOffset = count > 0 ? count - 1 : 0;
			}
			if (selectOffset < selectScroll) {
				selectScroll = selectOffset;
			} else if (selectOffset > selectScroll + 3) {
				selectScroll = selectOffset - 3;
			}
			int slot = -1;
			for (int i = 0, row = 0; slot < 0 && i < 15 && count > 0; i++) {
				if (player.inventory[i] != null && player.inventory[i][0] > 0 && row++ == selectOffset) {
					slot = i;
				}
			}
			if (back) {
				selectMode = 1;
				menuAction = 4;
				targetState = 10;
				resumeFromPanel = skipOptionsMenu;
			} else if (slot >= 0 && (key == 18 || key == 5 || key == 11 || pressedArea != null && touchReleased)) {
				pressedArea = null;
				touchReleased = false;
				selectChoice = slot;
				activeChoices = player.isConsumable(slot) ? choicesA : choicesB;
				setMenuItems(-1, activeChoices, 4);
				selectStep = 2;
				resetHotspots();
				resetOverlays();
			}
		}
		needsRedraw = true;
		doFade();
	}


	/**
	 * Paint of inventory state 11: the frozen game frame dimmed, title text 103 and up to 4 rows
	 * of filled item slots from selectScroll (icon from the item's sheet and animation, name text,
	 * count when positive), each row a hotspot 50 + row. Step 2 adds the choice list through
	 * listMenu; step 3 a box with the item's info text and a full-screen hotspot 202.
	 */
	private static void drawInventory() {
		renderFrame();
		setClip(0, 0, 640, 360);
		createSolidTile(0xe0000000);
		drawTiledArea(0, 0, 640, 360);
		spriteSheets[6].selectPalette(1);
		spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(103), 320, 30, 3, true);
		int row = 0;
		int[] shown = null;
		for (int i = 0; player != null && player.inventory != null && i < 15; i++) {
			int[] item = player.inventory[i];
			if (item == null || item[0] <= 0) {
				continue;
			}
			int[] template = getActorTemplate(item[0]);
			if (row == selectOffset) {
				shown = template;
			}
			if (row >= selectScroll && row < selectScroll + 4) {
				int y = 90 + (row - selectScroll) * 52;
				spriteSheets[50].drawFrame(screenGraphics, row == selectOffset ? 37 : 36, 320, y, 0, 0, 0);
				if (template != null && spriteSheets[template[0]] != null) {
					Sprite icon = spriteSheets[template[0]];
					icon.drawFrame(screenGraphics, icon.getPointFrame(template[1], 0), 160, y, 0, 0, 0);
				}
				spriteSheets[6].selectPalette(row == selectOffset ? 0 : 1);
				if (template != null) {
					spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(template[3]), 200, y, 6, true);
				}
				if (item[1] > 0) {
					spriteSheets[6].drawTextLine(screenGraphics, "x" + item[1], 480, y, 10, true);
				}
				if (selectStep == 1) {
					addHotspot(0, y - 24, 640, 48, 50 + row);
				}
			}
			row++;
		}
		if (selectStep == 1) {
			drawn = true;
		} else if (selectStep == 2) {
			createSolidTile(0xe0000000);
			drawTiledArea(0, 60, 640, 240);
			listMenu(180);
			setClip(0, 0, 640, 360);
		} else if (selectStep == 3 && shown != null) {
			String info = getStringEntry(shown[4]);
			spriteSheets[5].selectPalette(1);
			short[] lines = spriteSheets[5].wrapText(info, 560);
			int boxHeight = (spriteSheets[5].getLineSpacing() + spriteSheets[5].getFontHeight()) * lines[0] + 32;
			createSolidTile(0xe0000000);
			drawTiledArea(22, 180 - (boxHeight >> 1), 595, boxHeight);
			screenGraphics.setColor(-1);
			drawRect(22, 180 - (boxHeight >> 1), 595, boxHeight);
			spriteSheets[5].drawWrappedLines(screenGraphics, info, lines, 320, 180, 0, -1, 3, -1);
			addHotspot(0, 0, 640, 360, 202);
			drawn = true;
		}
	}


	/**
	 * Paint of results state 15: black screen, endingText at the top faded by endingAlpha (a
	 * black veil of alpha 255 - endingAlpha), the endingLines rows revealed so far (label text,
	 * count slot when not -1, points slot of counts), the rating animation once step 4 is reached,
	 * and in step 5 the blinking text 41 with a full-screen hotspot 202.
	 */
	private static void drawResults() {
		setClip(0, 0, 640, 360);
		screenGraphics.setColor(0x0);
		fillRect(screenGraphics, 0, 0, 640, 360);
		if (endingText != null) {
			spriteSheets[6].selectPalette(1);
			spriteSheets[6].drawTextLine(screenGraphics, endingText, 320, 40, 3, true);
			if (endingAlpha < 255) {
				createSolidTile((endingAlpha < 0 ? 255 : 255 - endingAlpha) << 24);
				drawTiledArea(0, 0, 640, 80);
			}
		}
		for (int i = 0; counts != null && i <= endingLine && i < endingLines.length; i++) {
			int y = 100 + i * 34;
			spriteSheets[6].selectPalette(i == endingLines.length - 1 ? 0 : 1);
			spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(endingLines[i][0]), 60, y, 6, true);
			if (endingLines[i][1] >= 0) {
				spriteSheets[6].drawTextLine(screenGraphics, String.valueOf(counts[endingLines[i][1]]), 300, y, 10, true);
			}
			spriteSheets[6].drawTextLine(screenGraphics, String.valueOf(counts[endingLines[i][2]]), 420, y, 10, true);
		}
		if (endingStep >= 4 && endingAnimation != null) {
			endingAnimation.draw();
		}
		if (endingStep == 5 && !dialogShown) {
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				spriteSheets[6].selectPalette(1);
				spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(41), 320, 330, 3, true);
			}
			addHotspot(0, 0, 640, 360, 202);
			drawn = true;
		}
	}


	/**
	 * Info state 16 (about / credits), from main-menu code 83 and after the game is finished. It
	 * uses the ending fields: endingText is text 84, endingAlpha its wrapped height and
	 * endingStep the milliseconds it has scrolled up from the bottom of the 60 to 320 window,
	 * restarting once it has passed the top. Back, confirm or a tap returns to main menu 5
	 * through the fade.
	 */
	private static void handleInfoState(int event) {
		if (event == 0) {
			endingText = getStringEntry(84);
			endingAlpha = (spriteSheets[5].getLineSpacing() + spriteSheets[5].getFontHeight())
					* spriteSheets[5].wrapText(endingText, 560)[0];
			endingStep = 0;
			setSoftKeys(2, -1, false);
			fadeDirection = 1;
			fadeOpacity = 0L;
			needsRedraw = true;
		}
		if (event == 3) {
			endingText = null;
		}
		if (event == 1) {
			endingStep += deltaTime;
			if (320 - endingStep / 25 + endingAlpha < 60) {
				endingStep = 0;
			}
			int key = menuAction == 0 ? getHighestKeyBit() : 0;
			if (key == 19 || key == 18 || key == 5 || key == 11
					|| menuAction == 0 && (pressedArea != null || pressedSoftKey != null) && touchReleased) {
				pressedArea = null;
				pressedSoftKey = null;
				touchReleased = false;
				menuAction = 4;
				targetState = 5;
			}
			doFade();
		}
		if (event == 2) {
			setClip(0, 0, 640, 360);
			screenGraphics.setColor(0x0);
			fillRect(screenGraphics, 0, 0, 640, 360);
			drawMenuBackdrop();
			spriteSheets[6].selectPalette(1);
			spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(83), 320, 30, 3, true);
			if (endingText != null) {
				setClip(0, 60, 640, 260);
				spriteSheets[5].selectPalette(1);
				spriteSheets[5].drawWrappedLines(screenGraphics, endingText, spriteSheets[5].wrapText(endingText, 560),
						320, 320 - endingStep / 25, 0, -1, 17, -1);
				setClip(0, 0, 640, 360);
			}
			addHotspot(0, 0, 640, 360, 202);
			drawn = true;
		}
	}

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

    /**
     * Runs when the canvas is shown again: if it was disabled it applies state-specific tweaks,
     * then brings timing, screen and input back to a clean state.
     */
    public final void updateState() {
        if (disabled) {
            // State 14 with no pending action marks the dialog dismissed and queues value 10.
            if (currentState == 14) {
                if (!inputBlocked) {
                    playPaused = true;
                    requestState(10);
                    savedMenuChoices[2] = -1;
                } else if (isPhaseActive() && cutscenePhase == 5) {
                    saveChoice = 0;
                }
            }
            musicCounter = 12;
            if (dialogShown && menuAction == 0) {
                dialogAnswer = 0;
            }
            needsRedraw = true;
        }
        // State 16 drops any click region and fire hold, whether or not the canvas was disabled.
        if (currentState == 16) {
            pressedArea = null;
            touchReleased = false;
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
            if (!paintRunning) {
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
            paintRunning = false;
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
        if (disabled || paintRunning) return;
        paintRunning = true;

        // Rollover happens before any update, so every query during this frame sees the same
        // snapshot of events since the last paint.
        framePressed = keysPressedNow;
        frameReleased = keysReleasedNow;
        frameHeld = keysHeld;
        keysPressedNow = 0;
        keysReleasedNow = 0;
        // inputBlockMs counts down by the previous frame's deltaTime, because deltaTime is recomputed
        // only below.
        if (inputBlockMs > 0) {
            if (inputBlockMs != Integer.MAX_VALUE) {
                inputBlockMs -= deltaTime;
            }
            clearKeyStates();
        }
        lastTimeMs = System.currentTimeMillis();
        // Clamping keeps a long stall from becoming one huge step, e.g. a 5000 ms gap yields
        // deltaTime 1000, and a backwards clock yields 0.
        deltaTime = (int) (lastTimeMs - lastPaintMs);
        if (deltaTime < 0) deltaTime = 0;
        if (deltaTime > 1000) deltaTime = 1000;
        frameTime = deltaTime;
        lastPaintMs = lastTimeMs;
        accumulatedMs += deltaTime;
        animTick++;
        try {
            paintTarget = g;
            screenGraphics = g;
            // A pending change sends event 3 to the old state, swaps in pendingState, clears
            // hotspots and overlays, and sets stateEntered so the new state's event 0 runs in this same
            // paint.
            if (stateChangePending) {
                onStateEvent(3);
                stateChangePending = false;
                stateEntered = true;
                previousState = currentState;
                currentState = pendingState;
                pendingState = -1;
                resetHotspots();
                resetOverlays();
            }
            if (stateEntered) {
                stateEntered = false;
                blinkTick = 0;
                stateTimeMs = 0;
                onStateEvent(0);
            }
            // Overlay input acts on the highest key bit released this frame, since frameReleased
            // holds releases after the rollover.
            if (dialogShown) {
                int key = getHighestKeyBit();
                if (pressedArea != null) {
                    dialogAnswer = pressedArea.id;
                }
                if (pressedArea != null && dialogAnswer != pressedArea.id) {
                    dialogAnswer = pressedArea.id;
                }
                // In the two-choice prompt, keys 2, 14, 1 and 8 flip the selection; from 2
                // (nothing selected), (2 + 1) % 2 selects choice 1.
                if (dialogLayout == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                    dialogAnswer = (dialogAnswer + 1) % 2;
                    needsRedraw = true;
                }
                // Keys 18, 5 and 11, or fire held over a click region, confirm; confirmation
                // starts blinkCounter in the drawing pass.
                if (key == 18 || key == 5 || key == 11
                        || pressedArea != null && touchReleased
                        || dialogLayout == 0 && pressedSoftKey != null && touchReleased) {
                    menuConfirmPending = true;
                }
                // Closes the overlay signalled by the previous frame's drawing pass; menuAction 3
                // stops further hotspot registration.
                if (menuConfirmed) {
                    menuConfirmed = false;
                    menuConfirmPending = false;
                    blinkCounter = 0;
                    if (dialogLayout != 0 && pressedArea != null) {
                        pressedArea = null;
                        touchReleased = false;
                    } else if (dialogLayout == 0 && pressedSoftKey != null) {
                        pressedSoftKey = null;
                        touchReleased = false;
                    }
                    resetHotspots();
                    resetOverlays();
                    menuAction = 3;
                    dialogAnswered = true;
                }
                needsRedraw = true;
                // Key 19 in an dialogCancelable prompt closes with dialogAnswer 2, meaning no choice.
                if (dialogLayout == 1 && dialogCancelable && key == 19) {
                    dialogAnswered = true;
                    menuAction = 3;
                    dialogAnswer = 2;
                }
                // doFade may clear dialogShown; the normal update then runs in this same frame with
                // keys cleared.
                doFade();
                if (!dialogShown) {
                    clearKeyStates();
                    onStateEvent(1);
                }
            } else {
                onStateEvent(1);
            }
            blinkTick++;
            stateTimeMs += deltaTime;
            // The delayed sound counts musicCounter down one per frame, then plays musicTrack once and
            // sets it to -1; states 10 to 13 freeze the countdown.
            if (!disabled && !stateChangePending && currentState != 10 && currentState != 12 && currentState != 13 && currentState != 11) {
                try {
                    if (musicTrack >= 0) {
                        if (musicCounter <= 0) {
                            playSound(0, musicTrack, musicLoop);
                            musicTrack = -1;
                        } else {
                            musicCounter--;
                        }
                    }
                } catch (Exception ex) {}
            }
            // The state draws first through event 2, so the overlay lands on top of it.
            if (dialogShown) {
                if (needsRedraw) {
                    onStateEvent(2);
                    if (menuConfirmPending && ++blinkCounter == 10) {
                        menuConfirmed = true;
                    }
                    // The overlay opens from the centre; e.g. fadeOpacity 150 gives a width of 320 and
                    // a clip starting at x 160.
                    int overlayW = (int) (640L * fadeOpacity / 300L);
                    setClip((640 - overlayW) >> 1, 0, overlayW, 360);
                    // Box height is the text height plus 32, plus 200 more for the prompt, centred
                    // on y 180.
                    int overlayH = dialogTextHeight + 32;
                    if (dialogLayout == 0) {
                        createSolidTile(-536870912);
                        drawTiledArea(22, 180 - (overlayH >> 1), 595, overlayH);
                        screenGraphics.setColor(-1);
                        drawRect(22, 180 - (overlayH >> 1), 595, overlayH);
                        spriteSheets[6].drawMultilineText(screenGraphics, dialogWrappedText, 320, 180, 3);
                    } else if (dialogLayout == 1) {
                        overlayH += 200;
                        createSolidTile(-536870912);
                        drawTiledArea(22, 180 - (overlayH >> 1), 595, overlayH);
                        screenGraphics.setColor(-1);
                        drawRect(22, 180 - (overlayH >> 1), 595, overlayH);
                        // First text line sits 16 pixels plus half a text height below the box
                        // top.
                        int btnY = 180 - (overlayH >> 1) + 16 + (dialogTextHeight >> 1);
                        spriteSheets[6].selectPalette(0);
                        spriteSheets[6].drawMultilineText(screenGraphics, dialogWrappedText, 320, btnY, 3);
                        // Choices are spaced 52 pixels apart: choice 1 at choiceY, choice 0 at
                        // choiceY + 52.
                        int choiceY = btnY + ((dialogTextHeight >> 1) + 48 + 52);
                        spriteSheets[6].measureText(getStringEntry(6), null);
                        if (dialogAnswer != 2) {
                            if (blinkCounter > 0 && blinkCounter < 5) {
                                // The selected choice's background blinks with frame 36 during the
                                // first confirm frames; the other choice always uses frame 36.
                                spriteSheets[50].drawFrame(screenGraphics, 36, 320, choiceY + (dialogAnswer == 1 ? 0 : 52), 0, 0, 0);
                            } else {
                                spriteSheets[50].drawFrame(screenGraphics, 37, 320, choiceY + (dialogAnswer == 1 ? 0 : 52), 0, 0, 0);
                            }
                            spriteSheets[50].drawFrame(screenGraphics, 36, 320, choiceY + (dialogAnswer != 1 ? 0 : 52), 0, 0, 0);
                        }
                        spriteSheets[6].selectPalette(dialogAnswer == 1 ? 0 : 1);
                        spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(6), 320, choiceY, 3, true);
                        // Each choice gets a full-width 640 by 48 touch hotspot centred on its
                        // line, with ids 1 and 0, skipped while closing.
                        if (menuAction != 3) {
                            itemWidth = 640;
                            itemHeight = 48;
                            addHotspot(320 - itemWidth / 2, choiceY - itemHeight / 2, itemWidth, itemHeight, 1);
                        }
                        choiceY += 52;
                        spriteSheets[6].selectPalette(dialogAnswer == 0 ? 0 : 1);
                        spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(7), 320, choiceY, 3, true);
                        if (menuAction != 3) {
                            addHotspot(320 - itemWidth / 2, choiceY - itemHeight / 2, itemWidth, itemHeight, 0);
                            drawn = true;
                        }
                    }
                    // The overlay's soft keys are set only for this draw, then the state's own
                    // settings are restored.
                    int savedPrimarySoftKey = primarySoftKey;
                    int savedSecondarySoftKey = secondarySoftKey;
                    boolean savedFlagTouched = softKeysPressable;
                    if (dialogLayout == 1) {
                        if (dialogCancelable) {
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
                    setSoftKeys(savedSecondarySoftKey, savedPrimarySoftKey, savedFlagTouched);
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
            if (messageBoxIcon != null) {
                messageBoxIcon.update(frameTime);
            }
        } catch (Exception e) {
            lastEvent = -1;
        }
        // Cleared so the next paint can run.
        paintRunning = false;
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


    static void initKeyTables() {
        keyDefaults = new Hashtable();
        cache = new Hashtable();
    }


    /**
     * Only the override table is written; an existing entry for the key is replaced.
     */
    static void putKeyOverride(boolean addToDefaults, int key, int mappedKey) {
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


    static void clearKeyStates() {
        framePressed = 0;
        frameReleased = 0;
        frameHeld = 0;
        keysHeld = 0;
        keysPressedNow = 0;
        keysReleasedNow = 0;
    }


    /**
     * True if the key was held when the current frame started.
     */
    public static boolean isKeyHeldPrev(int keyBit) {
        if ((frameHeld & 1 << keyBit) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Inverse of isKeyHeldPrev.
     */
    public static boolean isKeyUp(int keyBit) {
        if ((frameHeld & 1 << keyBit) == 0) {
            return true;
        }
        return false;
    }


    /**
     * Scans bits 23 down to 0 of this frame's releases, so the highest bit wins; e.g. mask
     * 0b100100 returns 5, and an empty mask returns -1.
     */
    private static int getHighestKeyBit() {
        if (frameReleased == 0) return -1;
        for (int i = 24; --i >= 0; ) {
            if ((frameReleased & 1 << i) != 0) return i;
        }
        return -1;
    }


    /**
     * True if the key went down between the previous paint and this one.
     */
    public static boolean isKeyPressed(int keyBit) {
        if ((framePressed & 1 << keyBit) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Reads the mask that paint fills from releases, so this reports a key let go during the last
     * frame interval.
     */
    public static boolean isKeyDown(int keyBit) {
        if ((frameReleased & 1 << keyBit) != 0) {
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
        if ((angle &= ANGLE_360 - 1) <= ANGLE_90) return sineTable[angle];
        if (angle < ANGLE_180) return -sineTable[ANGLE_180 - angle];
        if (angle <= ANGLE_270) return -sineTable[angle - ANGLE_180];
        return sineTable[ANGLE_360 - angle];
    }


    /**
     * The tangent times 256: divides sinLookup(angle), shifted left by 8 bits, by
     * sinLookup(ANGLE_90 - angle); a zero divisor returns Integer.MAX_VALUE.
     */
    private static int tanLookup(int angle) {
        int sinVal;
        if ((sinVal = sinLookup(ANGLE_90 - angle)) == 0) return Integer.MAX_VALUE;
        return (sinLookup(angle) << 8) / sinVal;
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
     * The right and bottom arguments are edges, not sizes, and touching edges
     * count as overlap.
     */
    static boolean rectsOverlap(int x1, int y1, int right1, int bottom1, int x2, int y2, int right2, int bottom2) {
        if (right1 < x2) return false;
        if (x1 > right2) return false;
        if (bottom1 < y2) return false;
        if (y1 > bottom2) return false;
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
        entryOffsets = new int[len + 1];
        for (int i = 0; i < len + 1; i++) {
            entryOffsets[i] = readUnsignedByte() & 0xFF | ((readUnsignedByte() & 0xFF) << 8) | ((readUnsignedByte() & 0xFF) << 16) | ((readUnsignedByte() & 0xFF) << 24);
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
        int startOffset = entryOffsets[offset];
        int rangeLen = entryOffsets[offset + 1] - entryOffsets[offset];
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
    private static byte[] readBlock(int entry) {
        byte[] buf = new byte[seekBlock(entry)];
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
        g.drawRGB(rgb, tempOffset, tempScanlength, tempX, tempY, tempWidth, tempHeight, duplicateData);
    }


    /**
     * Little-endian with sign extension: bytes 0x34 then 0x12 give 0x1234, and a high byte of 0x80
     * or more gives a negative value.
     */
    static short readShortLE(byte[] bytes, int offset) {
        return (short) ((bytes[offset++] & 0xFF) | ((bytes[offset] & 0xFF) << 8));
    }


    /**
     * The inventory / character panel (state 11) is open over the frozen game frame.
     */
    private static boolean isPanelOpen() {
        return currentState == 11;
    }


    /**
     * The first frames after the game was hidden and shown again (forceRedraw, set by showNotify).
     */
    private static boolean isSuspended() {
        return forceRedraw;
    }


    /**
     * Drops pending touch input: the pressed region and soft key and the press/release flags.
     */
    private static void resetTouchState() {
        pressedArea = null;
        pressedSoftKey = null;
        touchReleased = false;
        selectPressed = false;
        confirmPressed = false;
    }


    /**
     * Auto-scroll: a scroll zone has stored its locked area in scrollBounds.
     */
    private static boolean isCameraLocked() {
        return scrollBounds[2] > 0;
    }


    /**
     * Auto-scroll halts while the player's controls are off (scene, message or quick-time event).
     */
    private static boolean isScrollPaused() {
        return !controlsEnabled;
    }

/*
 * Static helpers for a Canvas-based game. They read tagged arrays and string tables from
 * little-endian binary resources, decode and format text, fetch one saved record from RMS, and
 * draw clipped fills, anti-aliased lines and alpha effects. Resource bytes pass through readByte,
 * readShort and readInt into readValue or readStringTable, which leaves one current table in
 * static fields; getStringEntry serves that table until clearStringTable or the next read replaces
 * it. setFlag and applyStyle write drawFlags and the effectParams rows, applyEffects reads them to
 * build per-pixel alpha output, and nextFrame turns the band effect off again. setFillValue must
 * run before fillClippedRect, and all state is static, so only one table, fill colour and effect
 * setup is active at a time.
 */


    // Header byte: bits 4+ element width, bit 3 wide count, bits 0-2 kind
    // (0 byte[], 1 short[], 2 int[], others nested arrays read recursively).
    private static Object readValue(InputStream input) {
        Object result = null;

        try {
            // Any read error drops to the catch, so the caller gets null rather than a partial
            // array. For example, header 0x12 means type 1, base 2 and bit 3 clear: a one-byte
            // count follows, and each element is a sign-extended little-endian short stored in an
            // int[].
            int info = readByte(input);
            int type = info >> 4;
            int base = info & 7;
            boolean wide = (info & 8) != 0;
            int count = wide ? readShort(input) : readByte(input);

            switch(base) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for(int i = 0; i < count; ++i) {
                        bytes[i] = (byte)readByte(input);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if(type == 0) {
                        for(int i = 0; i < count; ++i) {
                            // Type 0 stores each byte sign-extended, so 0xFF becomes -1.
                            shorts[i] = (byte)readByte(input);
                        }
                    } else {
                        for(int i = 0; i < count; ++i) {
                            shorts[i] = (short)readShort(input);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if(type == 0) {
                        for(int i = 0; i < count; ++i) {
                            ints[i] = (byte)readByte(input);
                        }
                    } else if(type == 1) {
                        for(int i = 0; i < count; ++i) {
                            ints[i] = (short)readShort(input);
                        }
                    } else {
                        for(int i = 0; i < count; ++i) {
                            ints[i] = readInt(input);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    Object[] elements;
                    // base & 3 picks the element kind (0 byte, 1 short, 2 or 3 int), and type 2
                    // makes the outer array hold 1-D rather than 2-D arrays. Header 0x2C is type
                    // 2, base 4 with a wide count, so it gives byte[count][] whose rows are each
                    // read as their own tagged value.
                    switch(base & 3) {
                        case 0:
                            if(type == 2) {
                                elements = new byte[count][];
                            } else {
                                elements = new byte[count][][];
                            }
                            break;
                        case 1:
                            if(type == 2) {
                                elements = new short[count][];
                            } else {
                                elements = new short[count][][];
                            }
                            break;
                        default:
                            if(type == 2) {
                                elements = new int[count][];
                            } else {
                                elements = new int[count][][];
                            }
                            break;
                    }
                    for(int i = 0; i < count; ++i) {
                        // Every row carries its own header, so rows may differ in length. A row of
                        // the wrong array type throws ArrayStoreException, and then the whole
                        // value becomes null.
                        elements[i] = readValue(input);
                    }
                    result = elements;
                    break;
                }
            }
        } catch(Exception e) {
        }

        return result;
    }


    private static int readByte(InputStream input) throws IOException {
        int value;
        // At end of stream read returns -1, which is passed on without being counted.
        if((value = input.read()) >= 0) {
            ++bytesRead;
        }

        return value;
    }


    private static int readShort(InputStream input) throws IOException {
        // Little-endian and unsigned: bytes 0x34 then 0x12 give 0x1234, and callers cast to short
        // when they need a sign.
        return readByte(input) & 255 | (readByte(input) & 255) << 8;
    }


    private static int readInt(InputStream input) throws IOException {
        // Least significant byte first: bytes 0x78 0x56 0x34 0x12 give 0x12345678.
        return readByte(input) & 255 | (readByte(input) & 255) << 8 | (readByte(input) & 255) << 16 | (readByte(input) & 255) << 24;
    }


    private static int readFully(InputStream input, byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;

        try {
            // read may deliver fewer bytes than asked, so the loop keeps requesting the remainder
            // at the advancing position. The return value and the bytesRead increase are always
            // the requested length.
            while(remaining > 0) {
                int read = input.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch(Exception e) {
        }

        bytesRead += length;
        return length;
    }


    private static String getLabel(int index) {
        // Indexes 0 to 14 map to the text fields in order, with index 3 giving fileName; any other
        // index gives null.
        switch(index) {
            case 0: return textEntry0;
            case 1: return textEntry1;
            case 2: return textEntry2;
            case 3: return fileName;
            case 4: return textEntry4;
            case 5: return textEntry5;
            case 6: return textEntry6;
            case 7: return textEntry7;
            case 8: return textEntry8;
            case 9: return textEntry9;
            case 10: return textEntry10;
            case 11: return textEntry11;
            case 12: return textEntry12;
            case 13: return textEntry13;
            case 14: return textEntry14;
            default: return null;
        }
    }


    private static int readStringTable(InputStream input) {
        try {
            // Layout: an int count, then count int end offsets (entry 0 implicitly starts at 0),
            // then the string bytes.
            stringCount = readInt(input);
            stringOffsets = new int[stringCount + 1];

            for(int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readInt(input);
            }

            // The last end offset is the total size of the data.
            stringData = new byte[stringOffsets[stringCount]];
            readFully(input, stringData, 0, stringData.length);
        } catch(Exception e) {
        }

        // Reports the bytes consumed: the data plus four bytes for the count and for each offset.
        // With count 2 and offsets {0, 3, 5} that is 5 + 12 = 17.
        return stringData.length + 4 * (stringCount + 1);
    }


    private static void appendResource(String file, int unused, int offset) {
        // Joins the string table at section 0 with the one at section offset from the same
        // resource into one table, with the second table's entries numbered after the first's.
        clearStringTable();
        loadResource(file);
        seekBlock(0);
        streamPos += readStringTable(resourceStream);
        // readStringTable refills the shared fields, so each table's count, offsets and data are
        // held in locals before the fields are cleared for the next read.
        int firstCount = stringCount;
        int[] firstOffsets = stringOffsets;
        byte[] firstData = stringData;
        clearStringTable();
        seekBlock(offset);
        streamPos += readStringTable(resourceStream);
        int secondCount = stringCount;
        int[] secondOffsets = stringOffsets;
        byte[] secondData = stringData;

        // Shift the second table's offsets past the first table's data.
        for(int i = 1; i < secondCount + 1; ++i) {
            // Example: first offsets {0, 3, 5} and second offsets {0, 4}; the second becomes {0,
            // 9}, and the merge below yields offsets {0, 3, 5, 9}, count 3 and 9 bytes of data.
            secondOffsets[i] += firstOffsets[firstCount];
        }

        clearStringTable();
        closeResource();
        stringCount = firstCount + secondCount;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(firstOffsets, 0, stringOffsets, 0, firstOffsets.length);
        // Index 0 of the second table is skipped because its shifted start equals the first
        // table's last end offset, which is already copied.
        System.arraycopy(secondOffsets, 1, stringOffsets, firstOffsets.length, secondOffsets.length - 1);
        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(firstData, 0, stringData, 0, firstData.length);
        System.arraycopy(secondData, 0, stringData, firstData.length, secondData.length);
    }


    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        // Every char uses at least one byte, so a char array of the byte length is always large
        // enough.
        char[] chars = new char[length];
        int count = 0;
        int pos = offset;
        int end = offset + length;

        while(pos < end) {
            if((bytes[pos] & 128) == 0) {
                chars[count++] = (char)bytes[pos++];
            } else if((bytes[pos] & 224) == 224 && pos + 2 < end && (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                // Three-byte form: 4 bits from the lead byte and 6 from each continuation byte.
                int threeByte = (bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63;
                chars[count++] = (char)threeByte;
                pos += 3;
            } else {
                // A byte that is neither ASCII nor a well-formed, complete lead of a two- or
                // three-byte sequence aborts decoding and yields the empty string for the whole
                // entry.
                if((bytes[pos] & 192) != 192 || pos + 1 >= end || (bytes[pos + 1] & 192) != 128) {
                    return "";
                }

                // Two-byte form, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                int twoByte = (bytes[pos] & 31) << 6 | bytes[pos + 1] & 63;
                chars[count++] = (char)twoByte;
                pos += 2;
            }
        }

        return new String(chars, 0, count);
    }


    static String getStringEntry(int index) {
        try {
            int length;
            // An entry whose neighbouring offsets are equal is reported as null, not as an empty
            // string. An out-of-range index, a cleared table or an unsupported encoding also
            // yields null through the catch.
            if((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                return null;
            }
            if(!textEncoding.equals("UTF-8")) {
                return new String(stringData, stringOffsets[index], length, textEncoding);
            }
            return decodeUtf8(stringData, stringOffsets[index], length);
        } catch(Exception e) {
            return null;
        }
    }


    private static void clearStringTable() {
        stringData = null;
        stringOffsets = null;
        stringCount = 0;
    }


    // Replaces "%s<digit>" placeholders with the given argument.
    public static final String formatString(String format, String arg) {
        // Only '%' (37) followed by 's' and a digit (character minus 48) counts as a placeholder;
        // the digit indexes args. Example: "Score %s0!" with "12" finds '%' at 6, 's' at 7 and '0'
        // at 8, so result becomes "Score 12" and start moves to 9; no '%' follows, so "!" is
        // appended.
        String[] args = new String[]{arg};
        String source = format;
        String result = "";
        // A string without '%' is returned as is.
        if(source.indexOf(37) < 0) {
            return source;
        }

        int start = 0;
        int pos = 0;
        do {
            if((pos = source.indexOf(37, pos)) >= 0 && pos != source.length() - 1) {
                if(source.charAt(pos + 1) == 's') {
                    int argIndex = -1;
                    if(pos + 2 < source.length()) {
                        argIndex = source.charAt(pos + 2) - 48;
                    }

                    if(argIndex >= 0 && argIndex <= 9) {
                        String head = (new StringBuffer()).append(result).append(source.substring(start, pos)).toString();
                        result = (new StringBuffer()).append(head).append(args[argIndex]).toString();
                        pos = start = pos + 3;
                    } else {
                        // A '%s' without a digit stays literal; text is copied out only when a
                        // placeholder is replaced or at the end.
                        ++pos;
                    }
                } else {
                    ++pos;
                }
            } else {
                // Reached when no '%' remains or it is the last character; the tail from start is
                // appended and pos = -1 ends the loop.
                result = (new StringBuffer()).append(result).append(source.substring(start)).toString();
                pos = -1;
            }
        } while(pos >= 0);

        return result;
    }


    private static void closeStore() {
        if(saveStore == null) {
            return;
        }

        // Errors on close are ignored, and the field is cleared either way, so a second call does
        // nothing.
        try {
            saveStore.closeRecordStore();
        } catch(RecordStoreException e) {
        }

        saveStore = null;
    }


    private static void openStore(String storeName) throws RecordStoreException {
        // The true argument creates a missing store instead of raising an error for it.
        saveStore = RecordStore.openRecordStore(storeName, true);
    }


    private static byte[] readRecord(String storeName) {
        byte[] bytes = null;

        try {
            openStore(storeName);
            // Only record ID 1 is read; an empty store gives null, as does any RMS error.
            if(saveStore.getNumRecords() > 0) {
                bytes = saveStore.getRecord(1);
            }
        } catch(RecordStoreException e) {
            (new StringBuffer()).append("ERROR! Failed reading from RMS: ").append(e);
            bytes = null;
        }

        // The store is closed on every path, including after an error.
        closeStore();
        return bytes;
    }


    public static void setFillValue(int fill) {
        // Refills only when the value changes or on first use; the buffer is a fixed 64x64 array
        // of 4096 entries.
        if(fill != fillValue || fillBuffer == null) {
            fillValue = fill;
            if(fillBuffer == null) {
                fillBuffer = new int[64 * 64];
            }

            // The update expression runs after the decrement in the body, so indexes 4095 down to
            // 0 are each written once.
            for(int i = 64 * 64; i > 0; fillBuffer[i] = fill) {
                --i;
            }
        }
    }


    public static void fillClippedRect(Graphics g, int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        // The right and bottom edges are the nearer of the rectangle's and the clip's; a rectangle
        // at x 10 with width 100 against a clip spanning 0 to 80 gives left 10 and visibleWidth
        // 70.
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if(visibleWidth > 0 && visibleHeight > 0) {
            setClip(left, top, visibleWidth, visibleHeight);
            // Every fillBuffer entry holds the same colour, so the row layout does not matter
            // while the area fits in its 4096 entries.
            if(visibleWidth * visibleHeight < 64 * 64) {
                drawRgbTile(g, fillBuffer, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true, true, 0);
            } else {
                // Too large for the fill buffer: cover the area in 64x64 tiles.
                int right = visibleWidth + left;
                int bottom = visibleHeight + top;

                // Tiles step by 64 from left and top, and the clip set above trims the overhang. A
                // 100x50 area (5000 entries) gives tiles at left and left + 64 in one row.
                for(int tileX = left; tileX < right; tileX += 64) {
                    for(int tileY = top; tileY < bottom; tileY += 64) {
                        drawRgbTile(g, fillBuffer, 0, 64, tileX, tileY, 64, 64, true, true, 0);
                    }
                }
            }

            setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }


    static void drawBorder(Graphics g, int x, int y, int width, int height, int colorWithAlpha) {
        // The top byte becomes a uniform alpha for all four edges; the low 24 bits go to drawLine
        // as the colour, which it ORs into its pixels.
        int alpha = colorWithAlpha >>> 24;
        int rgb = colorWithAlpha & 16777215;
        // drawLine stops one pixel short of its far end, so these offsets draw each corner once:
        // (x, y) by the left edge, (x+width, y) by the right edge, and both bottom corners by the
        // bottom edge. This avoids blending any corner twice.
        drawLine(g, x + 1, y, x + width, y, rgb, alpha, alpha);
        drawLine(g, x, y, x, y + height, rgb, alpha, alpha);
        drawLine(g, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawLine(g, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }


    static final int duplicateGreen(int val) {
        // Copies bits 16-23 into bits 8-15 and 0-7 and keeps the top 16 bits, so 0x12345678
        // becomes 0x12343434.
        int channel = val >> 16 & 255 & 255;
        return val & -65536 | channel << 8 | channel;
    }


    private static void applyStyle(int which) {
        // Values 0, 1, 7, 9 and any unknown value leave the parameters untouched.
        switch(which) {
            case 0:
            case 1:
            case 7:
                break;
            case 8:
                // Band defaults: start 0, width 40, white, no centering, shift 8 (peak level 255),
                // and mode -1, which keeps the caller's alpha choice. The case then falls through
                // to break.
                effectParams[8][1] = 0;
                effectParams[8][2] = 40;
                effectParams[8][3] = 16777215;
                effectParams[8][4] = 0;
                effectParams[8][5] = 8;
                effectParams[8][0] = -1;
            case 9:
            default:
                break;
            case 10:
                // Fade at full level 255, again with mode -1.
                effectParams[10][1] = 255;
                effectParams[10][0] = -1;
        }

    }


    static final void setFlag(int flag) {
        drawFlags |= 1 << flag;

        if(((1 << flag) & 639) != 0) {
            drawFlags &= -640 | 1 << flag;
        }

        // Flags 0-4 (mask 31) are also recorded in lowDrawFlags.
        if(((1 << flag) & 31) != 0) {
            lowDrawFlags |= 1 << flag;
        }
    }


    static final void nextFrame() {
        // -257 is the complement of 256, so only bit 8, the glowing band, is cleared; the band has
        // to be set again for each frame to stay on.
        drawFlags &= -257;
    }


    static final boolean getFlag(int flag) {
        return(drawFlags & 1 << flag) != 0;
    }


    // 1 forces false, 2 forces true, anything else keeps the given value.
    private static final boolean resolveAlphaFlag(boolean value, int mode) {
        if(mode == 1) {
            return false;
        } else if(mode == 2) {
            return true;
        } else {
            return value;
        }
    }


    static final int[] drawImageRegion(Graphics g, Image img, int x, int y, int width, int height, int flags, boolean transparent, boolean useAlpha) {
        int[] pix = Sprite.getPixelBuffer();
        // Copies the image's top-left width x height pixels with scan length width, so the buffer
        // must hold at least width * height ints.
        img.getRGB(pix, 0, width, 0, 0, width, height);
        return applyEffects(g, pix, x, y, width, height, flags, transparent, useAlpha);
    }


    // Applies the active effect (bit 10: fade, bit 8: glowing band) and returns the
    // resulting pixels, or null when no effect applies.
    static final int[] applyEffects(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean transparent, boolean useAlpha) {
        forceAlpha = transparent;
        scaledWidth = width;
        scaledHeight = height;
        // 0xd80 covers bits 7, 8, 10 and 11; when any of them is set the pixels are transformed
        // first, and bit 2 of transform swaps the reported width and height.
        if((drawFlags & 0xd80) != 0) {
            if((transform & 4) != 0) {
                scaledWidth = height;
                scaledHeight = width;
                width = scaledWidth;
                height = scaledHeight;
            }

            pixels = Sprite.transformPixels(pixels, width, height, transform);
        }

        int[] output = Sprite.ensurePixelBuffer(pixels, width, height);
        // Bit 11 skips both effects and leads to null.
        if((drawFlags & 0x800) == 0) {
            if((drawFlags & 0x400) != 0) {
                boolean keepAlpha = resolveAlphaFlag(useAlpha, effectParams[10][0]);
                int level = effectParams[10][1];
                int count = width * height;
                // The level is clamped to 0..255. With keepAlpha the source alpha is scaled
                // instead: alpha 255 at level 128 gives 255 * 128 >> 8 = 127.
                int alpha = (level < 0 ? 0 : (level > 255 ? 255 : level)) & 0xff;
                if(keepAlpha) {
                    while(count > 0) {
                        --count;
                        int sourceAlpha = pixels[count] >>> 24;
                        output[count] = pixels[count] & 16777215 | (sourceAlpha * alpha >> 8 & 255) << 24;
                    }
                } else if(transparent) {
                    // Magenta pixels (0xFF00FF) become fully transparent; all others take the fade
                    // alpha.
                    int alphaBits = alpha << 24;

                    while(count > 0) {
                        --count;
                        // Magenta marks transparent pixels.
                        if((pixels[count] & 16777215) != 16711935) {
                            output[count] = pixels[count] & 16777215 | alphaBits;
                        } else {
                            output[count] = 0;
                        }
                    }
                } else {
                    int alphaBits = alpha << 24;

                    while(count > 0) {
                        --count;
                        output[count] = pixels[count] & 16777215 | alphaBits;
                    }
                }

                // The output now always carries per-pixel alpha, which forceAlpha records.
                forceAlpha = true;
                return output;
            }

            // The band runs only when bit 8 is set and bit 7 is clear.
            if((drawFlags & 0x80) == 0 && (drawFlags & 0x100) != 0) {
                boolean keepAlpha = resolveAlphaFlag(useAlpha, effectParams[8][0]);
                int bandStart = effectParams[8][1];
                int bandWidth = effectParams[8][2];
                int color = effectParams[8][3] & 16777215;
                int shift = effectParams[8][5];
                int maxLevel = (1 << shift) - 1;
                int index = 0;
                // With the centering switch on, bandStart is treated as a screen x: it is
                // converted to a column and moved back by half the width, so the band is centred
                // on that screen column.
                if(effectParams[8][4] != 0) {
                    bandStart = bandStart - x - (bandWidth >> 1);
                }

                // The unmodified pixels are drawn first, so output holds only the band overlay in
                // the band colour.
                drawRgbTile(g, pixels, 0, width, x, y, width, height, true, true, 0);
                if(!keepAlpha) {
                    for(int row = 0; row < height; ++row) {
                        for(int col = 0; col < width; ++col) {
                            int bandLevel = 0;
                            // Only pixels with nonzero alpha strictly inside the band are lit.
                            // With width 40 (half 20) and shift 8: the centre gives 255 - (0 - 1)
                            // / 20 = 255, distance 10 gives 255 - 2559 / 20 = 128, and distance 19
                            // gives 255 - 4863 / 20 = 12.
                            if(col > bandStart && col < bandStart + bandWidth && (pixels[index] & -16777216) != 0) {
                                int distance = col - (bandStart + (bandWidth >> 1));
                                bandLevel = maxLevel - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
                            }

                            output[index] = (bandLevel & 255) << 24 | color;
                            ++index;
                        }
                    }
                } else {
                    for(int row = 0; row < height; ++row) {
                        for(int col = 0; col < width; ++col) {
                            int bandLevel = 0;
                            if(col > bandStart && col < bandStart + bandWidth && (pixels[index] & -16777216) != 0) {
                                int distance = col - (bandStart + (bandWidth >> 1));
                                // Without the -1, distance 10 gives 255 - 2560 / 20 = 127, and the
                                // level is then scaled by the source alpha; a half-transparent
                                // pixel (128) at the centre gets 128 * 255 >> 8 = 127.
                                bandLevel = maxLevel - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
                            }

                            output[index] = ((pixels[index] >>> 24) * bandLevel >> 8 & 255) << 24 | color;
                            ++index;
                        }
                    }
                }

                forceAlpha = true;
                return output;
            }
        }

        // Null when bit 11 is set, when no effect bit is on, or when bit 8 is on together with bit
        // 7.
        return null;
    }


    static void drawThickLine(Graphics g, int thickness, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int spanX = x1 >= x2 ? x1 - x2 : x2 - x1;
        int spanY = y1 >= y2 ? y1 - y2 : y2 - y1;

        // Six one-pixel strands at offsets -3 to 2 across the dominant axis. Each passes the
        // caller's alpha range, so every strand fades from alphaStart at (x1, y1) to alphaEnd at
        // (x2, y2).
        for(int offset = -3; offset < 3; ++offset) {
            if(spanX > spanY) {
                drawLine(g, x1, y1 + offset, x2, y2 + offset, color, alphaStart, alphaEnd);
            } else {
                drawLine(g, x1 + offset, y1, x2 + offset, y2, color, alphaStart, alphaEnd);
            }
        }

    }


    // Anti-aliased line in 16.16 fixed point, with alpha fading from alphaStart to alphaEnd.
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The x-major branch runs when the horizontal extent is strictly larger; ties take the
        // vertical branch.
        if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // The alpha ends are swapped along with the points, so the fade stays tied to the
            // original endpoints while the loop always walks left to right.
            if(x2 < x1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swap;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if(spanX != 0) {
                // Slope in 16.16 fixed point: spanX 4 and spanY 1 give 16384, a quarter pixel per
                // column.
                slope = (spanY << 16) / spanX;
            }

            int x = x1;
            // y starts one slope step past y1.
            int yFixed = (y1 << 16) + slope;
            int alphaStep = 0;
            if(spanX != 0) {
                alphaStep = (alphaEnd - alphaStart << 16) / spanX;
            }

            int[] pixels = Sprite.getPixelBuffer();
            int alphaFixed = alphaStart << 16;

            // x2 is excluded, so a zero-length line draws nothing and the far-end pixel is not
            // drawn.
            for(; x < x2; ++x) {
                int y = yFixed >> 16;
                int fraction = yFixed & 65535;
                // Coverage is split between rows y and y + 1 by the fraction. The weight (0..255)
                // times alpha << 16, masked to the top byte, gives about weight * alpha / 256:
                // fraction 0 at alpha 255 gives 254 and 0, and fraction 0x8000 gives 126 and 127.
                // The colour must have no alpha bits, because it is ORed in.
                pixels[0] = (65535 - fraction >> 8) * alphaFixed & -16777216 | color;
                pixels[1] = (fraction >> 8) * alphaFixed & -16777216 | color;
                // A 1-wide, 2-tall tile draws both rows in one call.
                drawRgbTile(g, pixels, 0, 1, x, y, 1, 2, true, true, 0);
                yFixed += slope;
                alphaFixed += alphaStep;
            }

            return;
        }

        // The y-major branch mirrors the one above with x and y exchanged, walking top to bottom
        // with the alpha ends swapped along with the points.
        if(y2 < y1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = swap;
        }

        int spanX = x2 - x1;
        int spanY = y2 - y1;
        int slope = 0;
        if(spanY != 0) {
            // Horizontal step per row in 16.16 fixed point.
            slope = (spanX << 16) / spanY;
        }

        int y = y1;
        int xFixed = (x1 << 16) + slope;
        int alphaStep = 0;
        if(spanY != 0) {
            alphaStep = (alphaEnd - alphaStart << 16) / spanY;
        }

        int alphaFixed = alphaStart << 16;
        int[] pixels = Sprite.pixelBuffer;

        for(; y < y2; ++y) {
            int x = xFixed >> 16;
            int fraction = xFixed & 65535;
            pixels[0] = (65535 - fraction >> 8) * alphaFixed & -16777216 | color;
            pixels[1] = (fraction >> 8) * alphaFixed & -16777216 | color;
            // Here the two pixels sit side by side, so the tile is 2 wide with scan length 2.
            drawRgbTile(g, pixels, 0, 2, x, y, 2, 1, true, true, 0);
            xFixed += slope;
            alphaFixed += alphaStep;
        }
    }

	/** Debug: the player and the actors skip the solid-tile tests. */
	static boolean noClip;
	/** Debug: Player.takeDamage ignores damage. */
	static boolean invincible;
	/** Stealth level: units with params[16] & 32 may attack and a poisoned player is drawn in stealth colours. */
	static boolean stealthMode;
	/** Harder variants of the actor animations 25 and 26. */
	static boolean hardMode;
	/** Actors animate at the full deltaTime instead of 10/16 of it. */
	static boolean fastMode;
	/** Item button (hotspot 1004) is active. */
	static boolean itemsEnabled = true;
	/** Scroll zone of a type-23 actor in fixed point: x, y, width, height. */
	static int[] scrollArea = new int[4];
	/** Camera shift a scroll-hold zone passes to the type-23 actor; taken and cleared there. */
	static int scrollDelta;
	/** Set to end the hold of a scroll zone of kind 4. */
	static boolean scrollRelease;
	/** Last actor spawned by a mode-4 spawner. */
	static Actor trackedActor;
	/** Level that loadLevel() starts. */
	static int nextLevel;
	/** Tooltip target, -1 for none; while one is shown, speech bubbles keep 37 px free at the top and bottom. */
	static int tooltipTarget = -1;
	/** Key masks of the second key source (the character that is not driven by the local keys). */
	static int remoteKeysHeld;
	static int remoteKeysPressed;


	static boolean isRemoteKeyDown(int keyBit) {
		return (remoteKeysHeld & 1 << keyBit) != 0;
	}


	static boolean isRemoteKeyPressed(int keyBit) {
		return (remoteKeysPressed & 1 << keyBit) != 0;
	}


	/** Starts level nextLevel through the loading state, as the level select does. */
	static void loadLevel() {
		selectLevel(nextLevel);
		loadingMode = 4;
		targetState = 14;
		requestState(4);
	}


	static boolean tooltipEnabled() {
		return tooltipTarget != -1;
	}


	/** The unit holding the player lets go (Player.isCaptured() is then false). */
	static void endGrab() {
		player.grabbedBy = null;
	}


	/** While not -1, interactable actors whose highlight param is set blink (Actor.drawDefault). */
	static int pendingCommand = -1;


	/** Type-10 actors of owner ownerId that follow serial link drop that follow link. */
	static void unlinkFollower(int ownerId, int link) {
		for (Actor a = Actor.activeList[0]; a != null; a = a.next) {
			if (a.type == 10 && a.ownerId == ownerId && a.params[6] == link) {
				((Player) a).clearFollowTarget();
			}
		}
	}


	/** Select button 1002: pause state 10 with skipOptionsMenu set opens the inventory panel 11. */
	static void showEnergyMenu(int energy) {
		playPaused = true;
		saveAndStop();
		skipOptionsMenu = true;
		resumeFromPanel = false;
		requestState(10);
	}


	static void showSpecialMenu() {
		showEnergyMenu(0);
	}


	/** A player-team unit sees its target. */
	static void playAlert() {
	}
}
