/*
 * Holds the shared state of a Canvas-based MIDP program almost entirely in static fields, so every
 * part of the program that uses this class reads and writes one single copy, however many
 * instances exist. The fields cover screen size and timing, pointer and key input, text and
 * language tables, record-store saving, sprites, actors, audio and fixed lookup tables. Most start
 * at zero, null, false or -1 until something assigns them. The one method shown defers a state
 * change: it records the requested state and raises a flag, leaving currentState as it was, so
 * requestState itself never performs the switch.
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
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas lets an instance be shown through a Display and receive key and pointer
 * callbacks. Implementing Runnable lets an instance be handed to a Thread. animCounter and
 * lastFrameTime are the only per-instance fields; every other field is static.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable
{
	// ========================================================================
	// Fields
	// ========================================================================
	private static int mode;
	/**
	 * requestState never writes currentState, so it keeps its old value even while a request is
	 * pending.
	 */
	private static int currentState;
	/**
	 * Holds only the most recent request: a second call to requestState before the first is taken
	 * up overwrites it, so only the last one survives.
	 */
	private static int pendingState;
	/**
	 * Marks pendingState as meaningful. Without it, a request for state 0 could not be told apart
	 * from the default 0 that pendingState holds before any request.
	 */
	private static boolean statePending;
	/**
	 * Separate from the public isPaused field; this one starts false while isPaused starts true.
	 */
	private static boolean paused;

	public static int blinkTick;
	private static int gameState;
	private static int nextState;
	private static int progressValue;
	private static int progressMax;
	private static int progressStep;

	private static boolean dirty3;
	private static boolean running;

	/**
	 * A jagged table of ten rows with lengths 23, 15, 18, 19, 18, 21, 15, 24, 21 and 22, so any
	 * loop over a row must use that row's own length. The rows are not all ascending (the second
	 * row has 34 followed by 23), so a search cannot rely on sorted order.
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
	 * dataBuffer and dataBuffer2 are null until assigned, so any read through them needs an
	 * earlier allocation; dataPos starts at index 0.
	 */
	private static byte[] dataBuffer = null;
	private static int dataPos = 0;
	private static byte[] dataBuffer2 = null;
	private static int pendingAction = 0;
	/**
	 * blinkTimer and frameCounter start at -1 rather than their default 0, which is also outside
	 * any array index range, while blinkTick starts at 0.
	 */
	private static int blinkTimer = -1;
	private static int frameCounter = -1;
	private static boolean flagTouched = false;
	private static boolean actionPending2 = false;
	/**
	 * colorBuffer has a fixed five slots. colorBuffer2 is declared without an allocation, so it
	 * stays null until assigned.
	 */
	private static int[] colorBuffer = new int[5];
	private static int[] colorBuffer2;
	/**
	 * Room for at most 20 ids; writing index 20 or more throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] eventIds = new int[20];
	private static int pointerX;
	private static int pointerY;
	private static int pressX;
	private static int pressY;
	private static int releaseX;
	private static int releaseY;
	private static boolean flagDirty = false;

	private static int[] menuTextIds = new int[] { 97, 74, 80, 81, 83, 85 };
	/**
	 * Ten entries, the same count as the rows of levelGrid, so one index in 0 to 9 is in range for
	 * both.
	 */
	private static int[] levelRecords = new int[] { 171, 172, 173, 174, 175, 176, 177, 178, 179, 180 };
	private static int[] frameDelays = new int[] { 32, 81, 100, 85 };
	private static int[] buttonIds = new int[] { 37, 38 };
	private static int[] pairIds = new int[] { 6, 7 };
	private static int[] shopIds = new int[] { 32, 88 };
	private static int[] keyStates = new int[] { 8 };
	private static boolean keyHeld;
	private static boolean keyReleased;
	private static int keyRepeat;
	private static int keyDelay;
	private static String statusText;
	private static int statusTimer;
	private static boolean statusVisible;
	private static int selectionIndex;

	private static int[] itemCounts = new int[2];
	private static int itemWidth;
	private static int itemHeight;

	private static int offsetB = 0;

	private static boolean drawn = false;
	private static boolean flagLocked = false;

	private static int lastPressTime = 0;
	private static int blinkCounter = 0;
	private static boolean alternateOverlay = false;
	private static boolean actionPending = false;

	/**
	 * The 10 and the 2 are only initial capacities. A Vector grows when more elements are added,
	 * unlike the fixed-size arrays around it.
	 */
	private static Vector hotspots = new Vector(10);
	private static Vector eventQueue2 = new Vector(2);

	/**
	 * Package-visible so other classes in the package can read or replace them; both start null.
	 */
	static ClickRegion config = null;
	static ClickRegion activeEvent = null;

	private static int itemX;
	private static int itemY;
	private static boolean selectPressed;
	private static boolean confirmPressed = false;
	private static int activeKey = -1;
	static boolean fireHeld2;
	private static int[] hitBoxes;
	private static Image backImage = null;

	/**
	 * All null or false until the sprite data is assigned, so spritesLoaded is false at start.
	 */
	private static int[][] bodyFrames;
	private static int[][] animFrames;
	private static Sprite[] actorSprites;
	private static boolean spritesLoaded;
	private static int spriteWidth;
	private static int spriteHeight;

	/**
	 * Six counters, all zero at start.
	 */
	private static int[] bonusCounts = new int[6];

	/**
	 * Thirty-nine entries: sixteen 200s, then mostly 100s broken by 98, 50 and 99, and ending with
	 * 200 and 150. An index of 39 or more is out of range.
	 */
	private static int[] bonusValues = new int[]
			{
					200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200,
					100, 100, 100, 100, 100, 100, 100, 100, 100, 98, 100, 100, 50, 100, 100, 99,
					100, 100, 100, 100, 100, 200, 150
			};

	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean vibrationEnabled;
	/**
	 * Set once when the class is initialized, not when an instance is created, so any time
	 * measured from it includes everything that ran before the canvas was constructed.
	 */
	private static long startTime = System.currentTimeMillis();
	private static Player player;
	private static String[] labels;
	private static ByteArrayInputStream[] soundStreams;
	/**
	 * Thirty-seven slots, all zero until written.
	 */
	private static int[] channelTypes = new int[37];
	/**
	 * primarySound, secondarySound and animFrame start at -1, which is not a valid array index, so
	 * indexing with them before assignment throws.
	 */
	private static int primarySound = -1;
	private static int secondarySound = -1;
	private static int animFrame = -1;
	private static boolean flagPlaying;
	private static int frameInterval;

	private static boolean firstRun = true;
	static boolean flagGameOver = false;
	private static Animation cameraLayer = null;
	private static int layerX;
	private static int layerY;
	private static boolean audioReady = false;
	private static Actor actorTable = null;
	/**
	 * enemyX and enemyX2 both have five entries, so one index in 0 to 4 is in range for both.
	 */
	private static int[] enemyX = new int[]{ 1000, 1000, 1000, 2000, 2000 };
	private static int miniTimer;
	private static int currentState2;
	private static int[] enemyX2 = new int[]{ 229, 229, 230, 231, 232 };
	private static String currentText;
	private static int dialogX;
	private static int dialogY;
	private static boolean menuActive = false;
	private static boolean busy = false;
	private static boolean flagConfirmPending = false;
	static boolean hasTarget = false;
	/**
	 * Starts true, unlike fireHeld2, which has the default false.
	 */
	private static boolean fireHeld = true;
	private static byte[][] collisionMap;
	private static int eventCount = 0;
	private static byte[][] eventQueue = null;

	private static int resultCode = -1;

	private static int optionIndex;
	private static int[] cacheY = null;
	private static int[] animStartFrames = null;
	private static int[] itemX2 = null;
	private static int[] actorStates3 = null;
	private static int cameraX = 0;
	private static int cameraY = 0;

	private static Animation playerSprite = null;
	private static Animation shadowSprite;
	private static int[] frameOffsets;

	private static int pathTarget = -1;

	private static int choiceAValue = -1;
	private static int choiceBValue = -1;

	private static int listOwner = -1;

	private static int cursorIndex = 0;

	private static String messageText = null;

	private static int messageTimer = 0;

	private static Animation ballSprite = null;
	private static Animation[] effectSprites;
	private static int[] effectX;
	private static int[] effectY;

	private static boolean[] boolFlags;

	private static String titleText;

	private static int bonusLen;
	private static int bytesPerFrame;
	private static int frameStride;

	private static Actor focusActor;
	private static int focusIndex;

	private static byte[] byteTable;

	private static int scriptCount = 0;
	private static short[] scriptIds;
	private static byte[] saveBuffer;
	private static int dialogCount = 0;
	/**
	 * A fixed 49 slots, with dialogCount starting at 0 as the number in use.
	 */
	private static Sprite[] dialogFonts = new Sprite[49];
	private static int actorCount = 0;
	/**
	 * A fixed capacity of 600, with actorCount starting at 0. A 601st actor has no slot, since the
	 * array never grows.
	 */
	private static Actor[] actors = new Actor[600];
	private static int codeLength = 0;
	private static short[] codeOffsets;
	private static boolean[] codeFlags;
	private static short[] codeValues;
	private static int[] scriptStack;
	private static byte[] scriptData;
	private static int[] actorPosX;
	private static int[] actorPosY;
	private static int[] actorVelX;
	private static int[] actorVelY;
	private static int[] actorStates;
	private static int currentIndex = -1;
	static boolean fadeFlag = false;
	private static boolean pauseFlag = false;
	private static boolean flagRetry = false;
	private static boolean flagSkipDone = true;
	private static Actor currentWidget = null;
	private static boolean playerAlive = false;
	/**
	 * Ten slots at most for bullets.
	 */
	private static Actor[] bullets = new Actor[10];
	static int aiState = -1;

	private static int aiTimer = 0;
	private static int[] moveSlots;
	private static int timerElapsed = 0;
	private static int timerTotal;
	private static int pendingIndex = -1;
	private static int targetIndex = -1;
	private static int effectState = 0;
	private static Animation[] moveSprites = null;
	private static int lastCursorIndex = -1;
	private static int lastHitIndex = -1;
	private static boolean triggered = false;
	private static int[] bonusIds;
	private static int[] bonusOrder;
	private static int bonusTimer = 0;

	private static boolean flagRandom = false;
	private static int moveCount = 0;
	static int cameraX4 = 0;
	static int cameraY4 = 0;
	private static int spawnCount = 0;
	private static int spawnIndex = 0;
	private static Actor cameraTarget = null;
	private static int stepCount = 0;
	private static int stepIndex = 0;
	private static int stepTimer;
	private static int stepDelay;
	private static boolean flagAutoRepeat = true;
	static int keyCode2;
	static boolean flagSkipIntro;
	static int cameraSpeed;
	private static int[] cameraVelocity = new int[7];

	private static int nextTarget = -1;
	private static int spawnTimer = 0;

	private static int[][] boundsMin = null;

	private static int[][] tileMap = null;
	private static int[] actorIds = null;
	private static int actorCount2 = 0;
	private static int lastItem = -1;
	private static Animation cursorSprite = null;

	private static int scrollX;
	private static int scrollOffset;
	private static int fadeTick;
	private static int phase;
	private static int modeType;
	private static int footerValue;
	private static int fadeY;
	private static Actor currentObject;
	private static int dragX = -1;
	private static int dragCount = 0;

	private static boolean flagDragRight = false;
	private static boolean flagDragDown = true;
	private static String mapTitle;

	private static int dialogTimer2;
	private static int menuSelection = 0;
	private static int hintIndex = 0;
	private static int levelTime = 0;
	private static String hintText;
	private static int miniIndex;
	private static int buttonState;
	private static Actor menuPanel = null;
	private static int miniGameType;

	private static Animation goalSprite;
	private static byte actionPhase;
	private static boolean flagBounce;
	private static boolean flagLaunch = true;

	private static int goalIndex = 0;
	private static int goalX;
	private static int goalY;
	private static int goalTimer;
	private static int goalScore;
	private static Animation arrowSprite;
	private static Actor hoverActor;
	private static Actor dragActor;
	private static int dragOffsetX;
	private static int dragOffsetY;
	private static boolean flagDragging;
	private static int boardLeft;
	private static int boardTop;
	private static int boardRight;
	private static int boardBottom;
	private static boolean flagHorizontal;
	private static boolean flagVertical;
	private static Animation iconSprite;
	private static Animation buttonSprite;
	private static Animation panelSprite;
	private static Animation arrowLeftSprite;
	private static Animation arrowRightSprite;
	private static Animation starSprite;
	private static Animation lockSprite;
	/**
	 * Descending thresholds in steps of 5000. Checked from first to last, a score meets the
	 * highest bar it reaches first; for example, 26000 fails 30000 and passes 25000.
	 */
	private static int[] scoreThresholds = new int[]{ 30000, 25000, 20000 };
	private static byte transitionStep;

	private static short ballX;
	private static short ballY;
	private static short barPadding;
	private static boolean flagMoveUp;
	private static boolean flagMoveLeft;
	private static long timeBase;
	static int pendingEvent = -1;
	private static int scrollValue = 0;
	private static int sceneOffset = 0;
	private static Entity activeEntity = null;
	private static int cameraX2;
	private static int cameraY2;
	private static int arcX;
	private static int arcY;
	private static byte[] loadBuffer;

	private static int resultCode2;
	public static int bonusTime = 0;
	private static int cameraX3 = 0;
	private static int cameraY3 = 0;
	private static int lastCameraX = 0;
	private static int lastCameraY = 0;

	static int[][] actorTemplates;
	private static int[][] mapRows;
	/**
	 * Starts as the identity mapping, so dropCounts[i] equals i for i from 0 to 9 until an entry
	 * is changed.
	 */
	private static int[] dropCounts = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private static int levelOffset = 0;
	public static int levelIndex = 0;
	public static boolean hasFullVersion = false;
	private static boolean altMode = false;
	public static boolean flagCheat;
	private static int lastRank = -1;
	private static boolean flagReceived = false;
	public static boolean canSelect = true;
	private static int creditCount = 0;
	private static int bonusCount = -1;
	public static Entity primaryEntity;
	public static Entity secondaryEntity;
	public static int[] entityIds;
	/**
	 * 160 slots, with eventCount2 starting at 0 as the number used.
	 */
	private static int[] events = new int[160];
	private static int eventCount2 = 0;
	/**
	 * comboKeys and codeB to codeE are seven entries long and differ only in the fifth entry (10,
	 * 9, 12, 13 and 7). Each has its own index field starting at 0.
	 */
	private static int[] comboKeys = new int[]{ 16, 17, 7, 15, 10, 15, 17 };
	private static int comboIndex;

	/**
	 * codeA also differs from the others in its fourth entry, 9 where they have 15.
	 */
	private static int[] codeA = new int[]	{ 16, 17, 7,  9, 13, 15, 17 };
	private static int codeAIndex;
	public static boolean toggleA;

	private static int[] codeB = new int[]	{ 16, 17, 7, 15,  9, 15, 17 };
	private static int codeBIndex;
	public static boolean flagNoWait;

	private static int[] codeC = new int[]	{ 16, 17, 7, 15, 12, 15, 17 };
	private static int codeCIndex;
	private static boolean showFps;

	private static int[] codeD = new int[]	{ 16, 17, 7, 15, 13, 15, 17 };
	private static int codeDIndex;

	private static int[] codeE = new int[]	{ 16, 17, 7, 15,  7, 15, 17 };
	private static boolean debugMode;
	private static int codeEIndex;

	/**
	 * An instance field, so each Canvas object keeps its own count, unlike the static state around
	 * it.
	 */
	private int animCounter;
	private static int infoTimer;
	private static String infoText;
	private static int infoIndex;
	private static Animation infoSprite;

	/**
	 * Six rows of three. The second column is -1 in the last two rows while every other entry is
	 * non-negative, so that column needs a check before it is used as an index.
	 */
	static final int[][] introFrames = new int[][]
			{
					{ 237, 1, 2 },
					{ 238, 3, 4 },
					{ 239, 5, 6 },
					{ 240, 7, 8 },
					{ 241, -1, 9 },
					{ 243, -1, 0 }
			};
	private static int introFrame;
	private static int framesElapsed;
	private static int menuState;
	private static int cursorX2;
	private static int cursorY2;
	private static int savedIndex;

	private static int[] choicesA = new int[] { 11, 10, 3 };
	private static int[] choicesB = new int[] { 10, 3 };
	private static int[] activeChoices;
	private static int listIndex;
	private static int saveSlot;

	private static boolean dialogDismissed;

	public static boolean debugMode2;
	public static Sprite[] spriteSheets;
	public static Entity activeGame;
	public static Scene currentScene;

	public static Actor container;
	/**
	 * Starts true, so the paused state holds until something clears it.
	 */
	public static boolean isPaused = true;
	private static String label;

	private static int fadeDirection;
	private static long animEnd;
	private static short[] titleGlyphs;
	private static boolean flagGlyphsReady;
	/**
	 * Four slots, all zero until scores are stored.
	 */
	public static int[] highScores = new int[4];
	private static int highScoreIndex;
	private static long lastTick;
	public static int scoreTotal = 0;
	public static int scoreBonus;
	public static int scoreTime;

	/**
	 * graphics is public and static, so any class can read it; it is null until assigned, as is
	 * screenGraphics.
	 */
	public static Graphics graphics = null;
	private static Graphics screenGraphics = null;
	static boolean flagRepaint;
	static int repaintCount;
	private static long frameStart;
	private static boolean flagSuspended;
	/**
	 * Non-final defaults of 640 by 360, which can be reassigned when the real size is known.
	 */
	static int screenWidth = 640;
	static int screenHeight = 360;
	static Display display;
	private static boolean flagStarted;
	private static MIDlet midlet;
	private static int frameTime = 62;
	private long lastFrameTime;
	static int fps;
	private static long fpsTime;
	private static int fpsFrames;
	private static int loadStep;
	private static int loadTotal;
	private static int loadProgress;
	private static int resourceIndex;
	private static int resourceCount;
	private static int imageIndex;
	private static int imageCount;
	private static int soundIndex;
	private static Hashtable resources;
	private static Hashtable images;
	private static int bufferSize = 256;
	/**
	 * Null until a Random is constructed, so calling it before then throws NullPointerException.
	 */
	static Random random;
	private static int[] sinTable;
	private static int[] cosTable;

	// angle units per full turn and its quarter steps
	static final int ANGLE_UNITS = 256;
	/**
	 * The multiply comes before the divide so the integer result stays exact: 90 * 256 = 23040,
	 * and 23040 / 360 = 64. Likewise ANGLE_180 is 128 and ANGLE_270 is 192. Dividing first, 90 /
	 * 360 would already be 0.
	 */
	static final int ANGLE_90 = 90 * ANGLE_UNITS / 360;
	static final int ANGLE_180 = 180 * ANGLE_UNITS / 360;
	static final int ANGLE_270 = 270 * ANGLE_UNITS / 360;
	/**
	 * Equals ANGLE_UNITS, 256. Because 256 is a power of two, angle & (ANGLE_360 - 1) wraps any
	 * int into 0 to 255, including negatives: 300 & 255 = 44 and -20 & 255 = 236.
	 */
	static final int ANGLE_360 = 360 * ANGLE_UNITS / 360;

	private static String resourceName;
	private static InputStream inputStream;
	private static int streamPos;
	private static short textCount;
	private static int[] textOffsets;
	private static short textLength;
	private static short[] textChars;
	private static int textIndex;
	private static int textEnd;
	private static byte[] textData;
	private static byte[][] textBlocks;
	private static int languageIndex = 0;
	private static int languageCount;
	/**
	 * A non-final charset name for turning text bytes into Strings, so it can be replaced before
	 * decoding.
	 */
	private static String encoding = "UTF-8";
	private static byte[] languageData;
	private static int[] languageIds;
	/**
	 * Fifteen two-letter codes, from EN to NL. languageIndex starts at 0, the first entry.
	 */
	private static String langEn = "EN";
	private static String langDe = "DE";
	private static String langFr = "FR";
	private static String langIt = "IT";
	private static String langEs = "ES";
	private static String langBr = "BR";
	private static String langPt = "PT";
	private static String langJp = "JP";
	private static String langCn = "CN";
	private static String langKr = "KR";
	private static String langRu = "RU";
	private static String langTr = "TR";
	private static String langPl = "PL";
	private static String langCz = "CZ";
	private static String langNl = "NL";
	/**
	 * Null until a RecordStore is opened. recordId starts at 0, which is not a valid RecordStore
	 * record id, since those start at 1.
	 */
	private static RecordStore recordStore;
	private static int recordId;
	private static int[] saveData;
	/**
	 * A compile-time constant, so any branch tested on it is decided when the code is compiled.
	 */
	static final boolean FLAG_ENABLED = true;
	static int tableSize = 0;
	/**
	 * Nothing is loaded at start: lookupTable is null, tableSize is 0 and flagTableLoaded is
	 * false.
	 */
	static int[][] lookupTable = null;
	static boolean flagTableLoaded;
	static int tableRows;
	static int tableCols;
	private static int loadedCount = 0;

	// Requests a switch to another state
	private static void requestState(int state)
	{
		// Overwrites any earlier pending request without looking at it, and does not check that
		// state is in range.
		pendingState = state;
		// Raising the flag is what makes the request visible; pendingState's value alone cannot
		// show that a request exists.
		statePending = true;
	}
}
