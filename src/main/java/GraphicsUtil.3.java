/*
 * Loads and unloads game assets one step at a time, and reads and writes little-endian values
 * through a cursor over a shared byte buffer. resetStep picks a step count for the current
 * gameState and clears the buffer cursor. Each runStep call then does one numbered step and
 * advances progressValue, setting running once the count is reached, so a long load is spread over
 * many calls. Steps open a resource with loadResource, pull numbered blocks with readBlock, build
 * Sprite objects through loadSpriteAt into the shared spriteSheets slots, and close the resource
 * before the next one opens. At startup the save record passes through setData and the read
 * helpers, which all advance one cursor, dataPos, over dataBuffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every instance and every call shares one loading progress, one set of
 * sprite slots and one data cursor.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {

    private static int mode;
    private static int phase;
    private static int frameTime;
    /**
     * Chooses which step table resetStep and runStep use. Only states 0 to 6 have steps; any other
     * value makes runStep do no work but still count.
     */
    private static int gameState;
    /**
     * Index of the step runStep runs next. It counts up from 0 and stops moving once running is
     * set.
     */
    private static int progressValue;
    private static int progressMax;
    private static boolean dirty3;
    /**
     * Set by runStep after the last step for the state has run, and cleared by resetStep.
     */
    private static boolean running;
    /**
     * Rows of ids. isInLevel scans only the row chosen by dropCounts[levelIndex].
     */
    private static int[][] levelGrid;
    /**
     * dataBuffer and dataPos make up the single cursor that every read and write helper advances.
     */
    private static byte[] dataBuffer;
    private static int dataPos;
    /**
     * One saved buffer and position, pushed by setData and popped by restoreData. It holds a
     * single level only.
     */
    private static byte[] dataBuffer2;
    private static int pendingAction;
    private static boolean actionPending2;
    private static int[] nodeRank;
    private static int[] eventIds;
    private static int selectedIndex;
    private static int cursorX;
    private static int cursorY;
    private static boolean flagDirty;
    private static int[] arrowSteps;
    private static int[] keyStates;
    private static boolean active;
    private static boolean flagInput;
    private static boolean active2;
    private static int itemHeight;
    private static int offsetB;
    private static boolean drawn;
    private static boolean actionPending;
    static ClickRegion config;
    private static boolean selectPressed;
    private static int[][] bodyFrames;
    private static int[][] animFrames;
    private static Sprite[] actorSprites;
    private static boolean flagSoundOn;
    private static int hintCount;
    private static int sceneLimit;
    private static int[] bonusCounts;
    private static int[] bonusValues;
    private static boolean dragging;
    private static boolean flagH;
    private static boolean backPressed;
    private static long startTime;
    private static boolean audioReady;
    private static int[] enemyX;
    private static boolean busy;
    private static boolean flagConfirmPending;
    private static boolean fireHeld;
    /**
     * Rebuilt in level step 22, with its size taken from Animation.frameTable[0].
     */
    private static byte[][] collisionMap;
    private static int eventCount;
    private static byte[][] eventQueue;
    private static int resultCode;
    private static int[] cacheY;
    private static int[] animStartFrames;
    private static int[] itemX;
    private static int[] actorStates3;
    private static int cameraX;
    private static int cameraY;
    private static Animation playerSprite;
    private static Animation piggySprite;
    private static int[] bonusX;
    private static Actor dialogWidget;
    private static byte[] codeBytes;
    private static short[] scriptIds;
    private static byte[] saveBuffer;
    private static short[] codeOffsets;
    private static boolean[] boolFlags;
    private static short[] entryLength;
    private static int[] enemyX2;
    private static byte[] byteTable;
    private static int[] enemyY;
    private static int[] actorIndexes;
    private static int[] enemyDir;
    private static int[] entryCounter;
    private static int[] entryTimer;
    private static int currentIndex;
    private static boolean canSelectUnused;
    private static Actor currentWidget;
    private static boolean playerAlive;
    static int aiState;
    private static int aiCounter;
    private static Actor targetWidget;
    private static int[][] boundsMin;
    private static int[][] tileMap;
    private static int[] actorIds;
    private static int actorCount2;
    private static int lastItem;
    private static Animation cursorSprite;
    private static int scrollX;
    private static int scrollY;
    private static int hoverItem;
    private static int hoverTimer;
    private static int selectedItem;
    private static int markX;
    private static int markY;
    private static Actor dialogActor;
    private static int dialogChoice;
    private static int dialogScroll;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static String mapName;
    private static int dialogLine;
    private static String pendingBgm;
    private static int puzzleOffset;
    private static Actor hudActor;
    private static Animation hudAnim;
    private static Animation ballAnim;
    private static Actor ballActor;
    private static Actor brickActor;
    private static Animation bottomBarAnim;
    private static Animation leftIconAnim;
    private static Animation rightIconAnim;
    private static Animation titleAnim;
    private static Animation arrowUpAnim;
    private static Animation arrowDownAnim;
    private static Animation bodyCursorAnim;
    static int pendingEvent;
    private static int brickState;
    private static int brickDirection;
    private static Entity activeEntity;
    static int[][] actorTemplates;
    private static int[][] mapRows;
    /**
     * Indexed by levelIndex. The value picks the levelGrid row and the block numbers that level
     * steps 14 to 16 read.
     */
    private static int[] dropCounts;
    private static int levelOffset;
    public static int levelIndex;
    public static boolean hasFullVersion;
    private static int currentTrack;
    private static boolean flagReceived;
    public static boolean canSelect;
    public static Entity keyActor;
    public static Entity altActor;
    public static int[] counts;
    private static int eventCount2;
    private static int saveSlot;
    /**
     * Shared sprite slots that runStep fills and empties. A null slot means the sheet was not
     * listed for the level, its block was too short, or it was released.
     */
    public static Sprite[] spriteSheets;
    public static Entity activeGame;
    public static CombatUnit currentLevel;
    public static Actor container;
    public static Graphics screenGraphics = null;
    private static int[] screenState;
    private static InputStream resourceStream;
    private static String fileName;
    private static RecordStore saveStore;
    static int drawFlags;
    static int[][] items2;
    private static int dataSize;

    /**
     * Returns true when id appears in the levelGrid row selected by dropCounts[levelIndex]. For
     * example, if that value is 2 and levelGrid[2] holds 11 and 23, only slots 11 and 23 get
     * sheets and the other candidates are set to null. An empty row makes every slot absent.
     */
    private static boolean isInLevel(int id) {
        int[][] grid = levelGrid;
        int level = levelIndex;
        int[] ids = grid[dropCounts[level]];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return true;
        }
        return false;
    }

    /**
     * Must run after gameState changes and before runStep. It rewinds progressValue to 0, clears
     * running and sets the step count for the new state.
     */
    private static void resetStep() {
        running = false;
        dirty3 = true;
        progressValue = 0;
        // number of loading steps for the current state
        switch (gameState) {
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
        dataBuffer2 = null;
        pendingAction = 0;
    }

    /**
     * Runs exactly one step for gameState at progressValue, then advances the counter. For
     * example, state 1 has progressMax 4, so steps 0 to 3 run on four calls and running becomes
     * true after the fourth. Numbers with no case, such as step 2 in state 0, still use up a call.
     */
    private static void runStep() {
        try {
            if (gameState == 0) {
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
                        // first byte other than 6, initGameState and saveGame2 run instead of
                        // parsing it.
                        if ((data = readRecord("SherlockHolmes")) == null || data.length < 35 || data[0] != 6) {
                            initGameState();
                            saveGame2();
                        } else {
                            // Layout, little-endian: byte 0 is the value checked against 6 and
                            // byte 1 the slot. Bytes 2 to 8 hold flags and hintCount, with byte 3
                            // skipped. Bytes 9 and 10 hold sceneLimit, and bytes 11 to 34 hold six
                            // ints for bonusCounts. That gives 11 + 6 * 4 = 35 bytes, the minimum
                            // tested above.
                            setData(data, 0);
                            // Steps past the leading byte that was already tested against 6.
                            readUByte();
                            saveSlot = readUByte();
                            dragging = readBoolean();
                            readByte();
                            flagH = readBoolean();
                            backPressed = readBoolean();
                            flagSoundOn = readBoolean();
                            hintCount = readUByte();
                            flagReceived = readBoolean();
                            sceneLimit = readShort();
                            readInts(bonusCounts, 0, 6);
                            // Puts back whatever buffer and position setData displaced. Right
                            // after resetStep that is null with position 0.
                            restoreData();
                            // The slot read from the record is replaced here by keyStates[0], and
                            // that value decides the text table loaded below.
                            saveSlot = keyStates[0];
                        }
                        // load the text table named by the saved slot
                        String path = "/" + getLabel(saveSlot);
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
                        // The colour values go to setFrameOffsets unchanged. Only the first font
                        // also gets initFontCache; the menu font does not.
                        int bigColors[] = {-11575599, -16777216, -1, -16777216, -7829368, -16777216, -16777216, -16777216,
                                -16711936, -16777216, -65536, -16777216, -6241281, -16777216};
                        spriteSheets[5].setFrameOffsets(bigColors);
                        spriteSheets[5].initFontCache();
                        spriteSheets[6] = new Sprite();
                        spriteSheets[6].setFont("/font_menu.bin");
                        int smallColors[] = {-11548207, -1, -16761439, -11548207, -7829368, -16777216, -65536, -16777216,
                                -1, -16777216};
                        spriteSheets[6].setFrameOffsets(smallColors);
                        break;
                    }
                }
            } else if (gameState == 1) {
                switch (progressValue) {
                    case 0:
                        loadResource("/1");
                        screenState = (int[]) mapData(0);
                        mapData(1);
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
                        items2 = new int[12][];
                        items2[8] = new int[6];
                        applyStyle(8);
                        items2[10] = new int[2];
                        applyStyle(10);
                        dataSize = 0;
                        loadResources();
                        break;

                    case 3:
                        closeResource();
                        break;
                }
            } else if (gameState == 2 || gameState == 3) {
                // nothing to load in these states
            } else if (gameState == 4) {
                switch (progressValue) {
                    case 0:
                        currentTrack = -1;
                        // Audio is stopped and menu sheet 2 is dropped before the level text is
                        // appended, with System.gc requested around the large loads.
                        stopPrimary();
                        stopSecondary();
                        spriteSheets[2] = null;
                        System.gc();
                        // The appended range uses 1 + dropCounts[levelIndex] as its last argument,
                        // so a value of 3 gives 4.
                        appendResource("/" + getLabel(saveSlot), 0, 1 + dropCounts[levelIndex]);

                        Animation.reset();
                        eventCount2 = 0;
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
                                    spriteSheets[slot].cacheFrame(0, 66, 78, -1);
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
                        // Fresh per-level tables. resultCode starts at -1 and is later passed to
                        // writeSaveData and executeEvent in step 24.
                        actorTemplates = new int[30][];
                        actorTemplates[0] = new int[0];
                        mapRows = new int[20][];
                        eventCount = 0;
                        eventQueue = new byte[200][];
                        resultCode = -1;
                        actorIds = new int[100];
                        boundsMin = new int[100][];
                        tileMap = new int[100][];
                        lastItem = -1;
                        actorCount2 = 0;
                        stopMinigame();
                        loadResource("/22");
                        break;

                    case 14: {
                        // Block 0 is loaded for every level, then block 1 + 2 *
                        // dropCounts[levelIndex]. With a value of 3 that is block 7, and step 16
                        // reads the script from block 8.
                        byte[] block = readBlock(0);
                        loadLevel(block);
                        break;
                    }

                    case 15: {
                        byte[] block = readBlock(1 + (dropCounts[levelIndex] << 1));
                        loadLevel(block);
                        break;
                    }

                    case 16: {
                        // addAllWidgets runs before the script block is read and passed to
                        // loadScript.
                        addAllWidgets();
                        byte[] block = readBlock(2 + (dropCounts[levelIndex] << 1));
                        loadScript(block);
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
                                Animation.setPart(i, d0, d1, d2, sprite, flag);
                            }
                        }
                        // The map is sized from entries 2 and 3 of Animation.frameTable[0]. It is
                        // allocated before convertTiles(4) is called, and layer 4 is cleared only
                        // afterwards.
                        int rows = Animation.frameTable[0][2];
                        int cols = Animation.frameTable[0][3];
                        // Dropping the old map first lets its memory be reclaimed before the new
                        // array is allocated.
                        collisionMap = null;
                        collisionMap = new byte[rows][cols];
                        convertTiles(4);
                        Animation.clearLayer(4);
                        updateMapParts();
                        break;
                    }

                    case 23:
                        closeResource();
                        break;

                    case 24:
                        // Sheet 16 caches palette 1 only when hasFullVersion is set and it has
                        // more than one palette; otherwise it caches palette 0. Its temporary data
                        // is released after either.
                        if (hasFullVersion && spriteSheets[16].paletteCount > 1) {
                            spriteSheets[16].cacheFrame(1, 0, -1, -1);
                        } else {
                            spriteSheets[16].cacheFrame(0, 0, -1, -1);
                        }
                        spriteSheets[16].releaseTempData();
                        canSelect = true;
                        counts = new int[13];
                        resetLevelState();
                        Actor.linkTargets();
                        initScene();
                        initEventQueue();
                        Actor.loadSkin();
                        clearMessageState();
                        clearSprites();
                        scrollX = 0;
                        scrollY = 0;
                        hoverTimer = 0;
                        hoverItem = -1;
                        selectedItem = -1;
                        markX = -1;
                        markY = -1;
                        dialogChoice = -1;
                        dialogScroll = 0;
                        dialogOpen = false;
                        dialogClosing = false;
                        dialogLine = 0;
                        dialogActor = null;
                        pendingBgm = null;
                        brickState = 0;
                        brickDirection = 0;
                        pendingEvent = -1;
                        activeEntity = null;
                        setPaused(true);
                        // saveStats receives keyActor and altActor only after findSpecialActors
                        // has run, and the save write and executeEvent both use resultCode.
                        findSpecialActors();
                        saveStats(keyActor);
                        saveStats(altActor);
                        writeSaveData(false, resultCode);
                        executeEvent(resultCode);
                        setState(-1);
                        clearDialog();
                        // Sheet 34 is filled in level step 5 when it is listed for the level, or
                        // by state 6.
                        cursorSprite = new Animation();
                        cursorSprite.setSprite(spriteSheets[34]);
                        cursorSprite.setFrame(16, -1);
                        // Room for five actor sprites and matching frame arrays is allocated
                        // before setupScene runs.
                        actorSprites = new Sprite[5];
                        animFrames = new int[5][];
                        bodyFrames = new int[5][];
                        setupScene();
                        break;
                }
            } else if (gameState == 5) {
                switch (progressValue) {
                    case 0:
                        // Unloading runs in three steps: level objects and references first, then
                        // sheets 7 to 48, then animation layers 0 to 3. progressMax is 4, so step
                        // 3 does nothing.
                        Actor.clearBuckets();
                        clearItemSlots();
                        Actor.clearSkin();
                        eventQueue = null;
                        eventCount = 0;
                        resultCode = -1;
                        clearWidgets();
                        clearList();
                        codeBytes = null;
                        codeOffsets = null;
                        boolFlags = null;
                        entryLength = null;
                        enemyX2 = null;
                        byteTable = null;
                        enemyY = null;
                        actorIndexes = null;
                        enemyDir = null;
                        entryCounter = null;
                        entryTimer = null;
                        scriptIds = null;
                        saveBuffer = null;
                        currentIndex = -1;
                        aiState = -1;
                        aiCounter = 0;
                        currentWidget = null;
                        playerAlive = false;
                        clearTarget();
                        targetWidget = null;
                        brickState = 0;
                        brickDirection = 0;
                        pendingEvent = -1;
                        activeEntity = null;
                        Entity.setVisible(true);
                        Entity.setEnabled(true);
                        activeGame = null;
                        currentLevel = null;
                        keyActor = null;
                        altActor = null;
                        container = null;
                        setState(-1);
                        resetSaveBuffer();
                        initScene();
                        stopMinigame();
                        puzzleOffset = 0;
                        ballAnim = null;
                        ballActor = null;
                        brickActor = null;
                        hudAnim = null;
                        bottomBarAnim = null;
                        leftIconAnim = null;
                        rightIconAnim = null;
                        titleAnim = null;
                        arrowUpAnim = null;
                        arrowDownAnim = null;
                        bodyCursorAnim = null;
                        hudAnim = null;
                        hudActor = null;
                        mapRows = null;
                        actorTemplates = null;
                        clearDialog();
                        dialogActor = null;
                        mapName = null;
                        pendingBgm = null;
                        cursorSprite = null;
                        actorSprites = null;
                        animFrames = null;
                        bodyFrames = null;
                        setupScene();
                        clearMessage();
                        clearSprites();
                        cacheY = null;
                        animStartFrames = null;
                        itemX = null;
                        actorStates3 = null;
                        cameraX = 0;
                        cameraY = 0;
                        bonusX = null;
                        playerSprite = null;
                        piggySprite = null;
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
            } else if (gameState == 6) {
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
        if (!running && ++progressValue >= progressMax) {
            running = true;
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
                sprite.cacheFrame(i, 0, -1, -1);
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
            dataBuffer2 = dataBuffer;
            pendingAction = dataPos;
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
        dataBuffer = dataBuffer2;
        dataPos = pendingAction;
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
    private static void skipBytes2(int n) {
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

}
