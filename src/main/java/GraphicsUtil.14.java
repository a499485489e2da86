/*
 * Holds the game's shared static state on a Canvas and the routines that act on it: mini-game
 * start and stop, scene camera targeting, save serialisation, keeping movers and the camera
 * outside block actors of type 18, level-table lookups, event-table queries, key-sequence toggles
 * and the level-select screen. Almost every method reads or writes these static fields, so the
 * order of calls matters. constrainMove keeps the mover's last position in cameraX3/cameraY3, and
 * clampCameraToBlocks keeps the last camera position in lastCameraX/lastCameraY, so both rely on
 * being called on every move or frame. writeSaveData streams values through setData and the write
 * helpers into loadBuffer, then goes back to offset 0 to write the length header.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {

	/**
	 * Compared against 5 and 14 in checkCheatCodes to gate which key sequences are live.
	 */
	static private int currentState;
	private static boolean paused;
	private static boolean running;
	private static int transitionType;
	private static int pendingState;
	private static boolean forceRedraw;
	private static boolean flagTouched;
	/**
	 * Write cursor of the save stream; writeSaveData reads it after the payload to build the
	 * header.
	 */
	static private int dataPos;
	private static boolean dirty2;
	private static int[] colorBuffer;
	private static int[] levelColors;
	static private int selectedIndex;
	static private int scrollOffset;
	static private int cursorX;
	static private int cursorY;
	private static int actionMode;
	private static int[] menuTextIds;
	private static int[] levelRecords;
	private static int[] eventIds;
	private static boolean active;
	private static boolean flagInput;
	private static boolean active2;
	private static boolean drawn;
	private static int blinkCounter;
	private static boolean alternateOverlay;
	private static boolean actionPending;
	static private Vector eventQueue2;
	static MenuItem selectedCommand;
	static MenuItem pendingCommand;
	static boolean fireHeld2;
	private static int[][] animFrames;
	private static int hintCount;
	private static int[] bonusCounts;
	private static int[] bonusValues;
	private static boolean firstRun;
	private static int[] enemyX;
	private static int[] cacheY;
	private static int[] animStartFrames;
	private static int[] keyStates;
	private static int[] itemX;
	private static Animation playerSprite;
	private static int[] bonusX;
	private static Animation ballSprite;
	private static byte[] codeBytes;
	private static Actor[] actors;
	private static short[] codeOffsets;
	private static boolean[] boolFlags;
	private static byte[] byteTable;
	private static Actor[] bullets;
	/**
	 * Camera position in internal units; clampCameraToBlocks converts it with toPixels before
	 * comparing it with block edges.
	 */
	static int worldOffset;
	private static int bonusTimer;
	static int cameraX4;
	static int cameraY4;
	private static int[][] boundsMin;
	private static int[][] tileMap;
	private static Actor currentObject;
	private static int miniIndex;
	private static int buttonState;
	private static Actor menuPanel;
	private static int miniGameType;
	private static Animation goalSprite;
	private static byte actionPhase;
	private static boolean flagLaunch;
	private static int goalIndex;
	private static int miniPosX;
	private static int miniPosY;
	private static Actor actorListHead;
	private static Actor dragEntity;
	private static Animation ballA;
	private static Animation ballB;
	private static Animation brickA;
	private static Animation brickB;
	private static Animation bottomBar;
	private static Animation leftIcon;
	private static Animation bodyCursor;
	/**
	 * Indexed by difficulty modulo 3 when a mini-game starts, giving its starting elapsedMillis.
	 */
	private static int[] phaseTimes;
	private static byte difficulty;
	private static short ballX;
	private static short ballY;
	private static short barPadding;
	private static long elapsedMillis;
	static int pendingEvent;
	private static int sceneOffset;
	private static int sceneTarget;
	private static Entity activeEntity;
	private static int cameraX2;
	private static int cameraY2;
	private static int arcX;
	private static int arcY;
	/**
	 * Non-null exactly while hasSaveData reports true; writeSaveData replaces it with a fresh 30
	 * KB array on each save.
	 */
	private static byte[] loadBuffer;
	private static int resultCode2;
	public static int bonusTime;
	/**
	 * Position of the mover after the previous constrainMove call, used to tell which side of a
	 * block it came from.
	 */
	private static int cameraX3;
	private static int cameraY3;
	/**
	 * Camera position in pixels after the previous clampCameraToBlocks pass.
	 */
	private static int lastCameraX;
	private static int lastCameraY;
	static int[][] actorTemplates;
	/**
	 * One kind code per level; its length is the level count, and kinds 1, 3, 6, 7 and 9 are
	 * tested by the level helpers.
	 */
	private static int[] dropCounts;
	public static int currentLevel;
	private static boolean altMode;
	public static boolean flagCheat;
	private static int lastRank;
	public static boolean canSelect;
	private static int creditCount;
	private static int bonusCount;
	public static Entity keyActor;
	public static Entity altActor;
	public static int[] counts;
	private static int[] events;
	private static int eventCount2;
	private static int[] comboKeys;
	private static int comboIndex;
	private static int[] codeA;
	private static int codeAIndex;
	public static boolean toggleA;
	private static int[] codeB;
	private static int codeBIndex;
	public static boolean flagNoWait;
	private static int[] codeC;
	private static int codeCIndex;
	private static boolean showFps;
	private static int[] codeD;
	private static int codeDIndex;
	private static int[] codeE;
	private static boolean levelsLocked;
	private static int codeEIndex;
	public static boolean tutorialSeen;
	public static Sprite[] spriteSheets;
	public static Entity activeGame;
	private static int fadeDirection;
	private static long animEnd;
	private static boolean needsRepaint;
	public static Graphics screenGraphics = null;
	private static boolean forceRepaint;
	private static InputStream resourceStream;

	/**
	 * Sets miniIndex and buttonState to 2 so isMinigameActive turns false, then does per-type
	 * teardown: type 0 drops the drag target and enters mini state 10, and type 2 marks firstRun
	 * and shows the host panel. It always returns true and leaves miniGameType at 2.
	 */
	private static boolean stopMinigame()
	{
	    miniIndex = 2;
	    if (miniGameType == 0) {
	        dragEntity = null;
	        enterMiniState(10);
	    } else if (miniGameType == 2) {
	        firstRun = true;
	        if (menuPanel != null) { menuPanel.show(); }
	    } else if ((miniGameType != 1) && (miniGameType != 3)) {
	        new StringBuffer().append("wrong mini game type in Minigames_Stop(): ").append(miniGameType);
	    }
	    resetHotspots();
	    resetOverlays();
	    miniIndex = 2;
	    buttonState = 2;
	    miniGameType = 2;
	    return true;
	}

	/**
	 * A mini-game counts as running while either buttonState or miniIndex is 1; startMinigame sets
	 * miniIndex to 1 and stopMinigame sets both to 2.
	 */
	private static boolean isMinigameActive()
	{
		if (buttonState != 1 && miniIndex != 1) {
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
		int point = actor.sprite.sprite.getPointIndex(actor.sprite.frame, 0);
		int width = actor.sprite.sprite.getMaxWidth(point);
		return (width >= 30) ? width : 30;
	}

	private static int getBodyHeight(Actor actor)
	{
		int point = actor.sprite.sprite.getPointIndex(actor.sprite.frame, 0);
		int height = actor.sprite.sprite.getMaxHeight(point);
		return (height >= 30) ? height : 30;
	}

	/**
	 * Walks the group list from actorListHead for type-16 actors with params[1] equal to 1 whose
	 * box, centred on the screen position, contains the touch point. Example: an actor at x 100
	 * with width 30 accepts miniPosX 85 to 115. The first hit with params[0] above 0 becomes
	 * dragEntity.
	 */
	private static boolean findTouchedActor()
	{
		Actor actor;
		boolean stuck;

		for (actor = actorListHead; actor != null; actor = actor.nextInGroup) {
			if (actor.type == 16 && actor.params[1] == 1) {

				stuck = false;

				if (Math.abs(miniPosX - actor.getScreenX()) <= (getBodyWidth(actor) / 2)
						&& Math.abs(miniPosY - actor.getScreenY()) <= (getBodyHeight(actor) / 2)) {
					stuck = true;
				}

				if (stuck && actor.params[0] > 0) {
					dragEntity = actor;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Refuses to start when a mini-game is already active or there is no host. Otherwise it
	 * records the host as menuPanel and lays out the mini-game sprites around the screen point
	 * (320, 120), creating each Animation only once and reusing it on later runs.
	 */
	static boolean startMinigame(CombatUnit host)
	{
		resetHotspots();
		resetOverlays();
		if (isMinigameActive() || host == null) { return false; }

		miniGameType = 1;
		menuPanel = host;
		miniIndex = 1;
		buttonState = 0;
		// Clamping keeps the phaseTimes index within 0..2 for non-negative difficulties.
		if (difficulty > 2) {
			difficulty = 2;
		}
		actionPhase = 0;
		flagLaunch = true;
		elapsedMillis = (long)phaseTimes[((int) difficulty) % 3];

		if (ballA == null) {
			ballA = new Animation();
		}
		ballA.setSprite(spriteSheets[15]);
		ballA.setAnimation(0, -1);
		// The sprites come in mirrored pairs about x 320; offset 135 puts this pair at 185 and
		// 455.
		ballA.posX = 320 - 135;
		ballA.posY = 120;

		if (ballB == null) {
			ballB = new Animation();
		}
		ballB.setSprite(spriteSheets[15]);
		ballB.setAnimation(2, -1);
		ballB.posX = 320 + 135;
		ballB.posY = 120;

		if (brickA == null) {
			brickA = new Animation();
		}
		brickA.setSprite(spriteSheets[15]);
		brickA.setAnimation(4, -1);
		brickA.posX = 320 - 74;
		brickA.posY = 120;

		if (brickB == null) {
			brickB = new Animation();
		}
		brickB.setSprite(spriteSheets[15]);
		brickB.setAnimation(5, -1);
		brickB.posX = 320 + 74;
		brickB.posY = 120;

		if (bottomBar == null) {
			bottomBar = new Animation();
		}
		bottomBar.setSprite(spriteSheets[15]);
		bottomBar.setAnimation(8, -1);
		bottomBar.posX = 320;
		bottomBar.posY = 120;

		if (leftIcon == null) {
			leftIcon = new Animation();
		}
		leftIcon.setSprite(spriteSheets[15]);
		leftIcon.setAnimation(10, -1);
		leftIcon.posX = 320 - 76;
		leftIcon.posY = 120;

		if (bodyCursor == null) {
			bodyCursor = new Animation();
		}
		bodyCursor.setSprite(spriteSheets[15]);
		bodyCursor.setAnimation(11, -1);
		bodyCursor.posX = 320 + 76;
		bodyCursor.posY = 120;

		if (goalSprite == null) {
			goalSprite = new Animation();
		}
		goalIndex = 31;
		goalSprite.setSprite(spriteSheets[27]);
		goalSprite.setAnimation(goalIndex, -1);

		goalSprite.posX = 320;
		// The goal sits below the centre line by the height of its own first frame point.
		goalSprite.posY = 120
				+ (short) goalSprite.sprite.getMaxHeight(goalSprite.sprite
						.getPointIndex(goalSprite.frame, 0));

		if (ballB != null && ballA != null) {
			// The two row values are the heights of the two ball frames plus the 120 centre line;
			// barPadding starts equal to ballX.
			ballX = (short) (ballA.sprite.getMaxHeight(ballA.sprite
							.getPointIndex(ballA.frame, 0)) + 120);
			ballY = (short) (ballB.sprite.getMaxHeight(ballB.sprite
							.getPointIndex(ballB.frame, 0)) + 120);

			barPadding = ballX;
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
	 * Positive ids only. It records the target, sets pendingEvent to 0 so isSceneActive reports
	 * true, and aims the camera 45 pixels above the active game entity, or at (320, 180) when
	 * there is none.
	 */
	static void enterScene(int eventId)
	{
		Entity entity = activeGame;
		if (eventId > 0) {
			sceneOffset = 0;
			sceneTarget = eventId;
			pendingEvent = 0;
			activeEntity = entity;
			if (entity != null) {
				cameraX2 = entity.posX;
				cameraY2 = entity.posY - 45;
				return;
			}
			cameraX2 = 320;
			cameraY2 = 180;
		}

	}

	/**
	 * Sets pendingEvent to 2 and re-aims at the entity that enterScene remembered, with the same
	 * 45-pixel lift and the same fixed fallback.
	 */
	static void resetScene()
	{
		sceneOffset = 0;
		pendingEvent = 2;

		if (activeEntity != null) {
			cameraX2 = activeEntity.posX;
			cameraY2 = activeEntity.posY - 45;
			return;
		}
		cameraX2 = 320;
		cameraY2 = 180;

	}

	static void clearSceneTimer()
	{
		pendingEvent = -1;

	}

	/**
	 * Any pendingEvent other than -1 counts as active, so both enterScene (0) and resetScene (2)
	 * start a scene and only clearSceneTimer ends it.
	 */
	static boolean isSceneActive()
	{
		if (pendingEvent != -1) {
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

		float a1 = w / 2.0F;
		float a2 = h / 2.0F;

		float rad = (-0.017453292F * angleDeg);

		float curX = cx + (a1 * (float) Math.cos(rad));
		float curY = cy + (a2 * (float) Math.sin(rad));

		arcX = (int) curX;
		arcY = (int) curY;

	}

	private static void resetSaveBuffer()
	{
		loadBuffer = null;
		resultCode2 = -1;

	}

	public static void saveGame()
	{
		writeSaveData(false, -1);
	}

	/**
	 * The payload starts at offset 2: credits in thousands, bonusCount, bonusTime, bonusTimer,
	 * canSelect, 13 counts, then the active game's actor id or -1. A record follows for every
	 * actor in Actor.activeList[0].
	 */
	private static void writeSaveData(boolean ignoreTutorial, int eventId)
	{
		int i;
		resetSaveBuffer();
		resultCode2 = eventId;
		final int saveBufferSize = 30 * 1024;
		loadBuffer = new byte[saveBufferSize];
		setData(loadBuffer, 2);
		// Integer division drops the remainder, so 2500 credits are stored as 2.
		writeShort(creditCount / 1000);
		writeShort(bonusCount);
		writeShort(bonusTime);
		writeShort(bonusTimer);
		writeBoolean(canSelect);
		for (i = 0; i < 13; i++) {
			writeShort(counts[i]);
		}

		if (activeGame != null) {
			writeShort(activeGame.actorId);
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

			int actorType = actor.type;
			int actorId = actor.actorId;
			writeByte(actorType);
			writeShort(actorId);
			writeShort(actor.getScreenX());
			writeShort(actor.getScreenY());
			writeShort(actor.getScreenZ());
			writeShort(actor.getAccumulator());
			writeInt(actor.states);

			if (actor.sprite != null) {
				writeShort(actor.sprite.frame);
			} else {
				writeShort(-1);
			}

			// A reader has to check this id for -1 to know whether six extraData ints follow.
			if (actor.owner != null) {
				writeShort(actor.owner.actorId);
				writeInts(actor.extraData, 0, 6);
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
					int[][] slots = ((Entity) actor).slots;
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
		flushBuffer();

		// Rewinds to offset 0 and stores the cursor value captured before the first flush, so the
		// first two bytes give the payload's end position.
		setData(loadBuffer, 0);
		writeShort(savedDataPos);
		flushBuffer();
		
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
				int left = block.getScreenX();
				int top = block.getScreenY();
				int right = left + block.params[0];
				int bottom = top + block.params[1];
				boolean hit = false;
				if (x != cameraX3 || y != cameraY3) {
					// Example: block left edge 100, previous x 90, proposed x 105 with y inside
					// the block, so x snaps to 100.
					if ((sides & 1) != 0 && y > top && y < bottom && x > left && cameraX3 <= left) {
						x = left;
						hit = true;
					}
					if ((sides & 2) != 0 && y > top && y < bottom && x < right && cameraX3 >= right) {
						x = right;
						hit = true;
					}
					if ((sides & 4) != 0 && x > left && x < right && y > top && cameraY3 <= top) {
						y = top;
						hit = true;
					}
					if ((sides & 8) != 0 && x > left && x < right && y < bottom && cameraY3 >= bottom) {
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
		int clampedX = newX;
		int clampedY = newY;
		if (newX != cameraX3 || newY != cameraY3) {
			// Upper bounds come from entries 4 and 5 of the first layer; the lower bound is a
			// fixed 12-pixel margin.
			int maxX = 12 + Animation.layers[0][4] - 12;
			int maxY = 12 + Animation.layers[0][5] - 12;
			// Example: moving from x 20 to x 5 clamps to 12; a mover already beyond the margin is
			// not pulled back.
			if (newX < 12 && cameraX3 >= 12) {
				clampedX = 12;
				hitEdge = true;
			}
			if (clampedX > maxX && cameraX3 <= maxX) {
				clampedX = maxX;
				hitEdge = true;
			}
			if (newY < 12 && cameraY3 >= 12) {
				clampedY = 12;
				hitEdge = true;
			}
			if (clampedY > maxY && cameraY3 <= maxY) {
				clampedY = maxY;
				hitEdge = true;
			}
			if (hitEdge) {
				blocked = true;
				mover.setPosition(clampedX, clampedY);
			}
		}
		// Stores the final position so that the next call can tell which side the mover came from.
		cameraX3 = mover.getScreenX();
		cameraY3 = mover.getScreenY();
		return blocked;
	}

	/**
	 * Treats the camera as a 640 by 360 pixel view. For each active block side that the player is
	 * outside of, it butts the view's edge against the block when the view would overlap it and
	 * the last camera position was still outside. Example: side bit 1, block left 800, camX1 300,
	 * so camX2 is 940; with lastCameraX at most 800, camX2 becomes 800 and camX1 becomes 160.
	 */
	private static void clampCameraToBlocks()
	{
		if (activeGame != null) {
			int x = activeGame.getScreenX();
			int y = activeGame.getScreenY();

			Actor actor;
			boolean known;
			int camX1, camX2;
			int camY1, camY2;

			actor = Actor.activeList[0];

			camX1 = toPixels(cameraX4);
			camY1 = toPixels(cameraY4);

			camX2 = camX1 + 640;
			camY2 = camY1 + 360;

			while (actor != null) {
				if (actor.type != 18 || actor.isFrozen()
						|| actor.isVisible() || actor.params[2] == 0) {
					actor = actor.next;
					continue;
				}

				int corner = actor.params[2];

				int left = actor.getScreenX();
				int top = actor.getScreenY();
				int right = left + actor.params[0];
				int bottom = top + actor.params[1];
				known = false;

				if ((corner & 1) != 0 && x <= left && y <= bottom
						&& y >= top && camX2 > left && lastCameraX <= left) {
					known = true;
					camX2 = left;
					camX1 = left - 640;
				}

				if ((corner & 2) != 0 && x >= right && y <= bottom
						&& y >= top && camX1 < right && lastCameraX >= right) {
					known = true;
					camX1 = right;
					camX2 = right + 640;
				}

				if ((corner & 4) != 0 && y <= top && x <= right && x >= left
						&& camY2 > top && lastCameraY <= top) {
					known = true;
					camY2 = top;
					camY1 = top - 360;
				}

				if ((corner & 8) != 0 && y >= bottom && x <= right && x >= left
						&& camY1 < bottom && lastCameraY >= bottom) {
					known = true;
					camY1 = bottom;
					camY2 = bottom + 360;
				}

				if (known) {
					setCameraPosition(camX1, camY1);
					refreshCamera();
				}

				actor = actor.next;

			}

			// Remembers where the camera ended up, for the comparisons in the next pass.
			lastCameraX = toPixels(cameraX4);
			lastCameraY = toPixels(cameraY4);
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
		if (level >= dropCounts.length - 1) {
			return -1;
		}
		level++;
		return level;
	}

	/**
	 * Level kinds 3 and 7 count as special.
	 */
	static boolean isSpecialLevel()
	{
		if (dropCounts[currentLevel] != 3) {
			if (dropCounts[currentLevel] != 7) {
				return false;
			}
		}
		return true;
	}

	static boolean isEndingLevel()
	{
		if (dropCounts[currentLevel] == 9) {
			return true;
		}
		return false;
	}

	static boolean isAltMode()
	{
		return altMode;
	}

	/**
	 * Kinds 1 and 6 set flagCheat and any other kind clears it; kind 1 also marks tutorialSeen.
	 * Choosing a level always clears levelsLocked.
	 */
	private static void selectLevel(int level)
	{
		currentLevel = level;
		if (dropCounts[level] != 1 && dropCounts[level] != 6) {
			flagCheat = false;
		} else {
			flagCheat = true;
		}
		if (dropCounts[level] == 1) {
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
		if (creditCount > 0) {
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
				Entity entity = (Entity) actor;
				if (entity.role == 0) {
					keyActor = entity;
				} else if (entity.role == 1) {
					altActor = entity;
				}
			}
		}
	}

	// events holds four ints per entry: id, x, y, linked id
	public static int[] getEventPosition(int eventId)
	{
		// Ids of 0 or less never match. Only the first eventCount2 entries, at most 40, are
		// searched, and each hit returns a new two-element array.
		if (eventId <= 0) {
			return null;
		}
		int[] position = new int[2];
		for (int i = 0; i < eventCount2 && i < 40; i++) {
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
		for (int i = 0; i < eventCount2 && i < 40; i++) {
			if (events[i << 2] == eventId) {
				return getEventPosition(events[(i << 2) + 3]);
			}
		}
		return null;
	}

	public static int getLinkedEvent(int eventId)
	{
		for (int i = 0; i < eventCount2 && i < 40; i++) {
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
		// comboKeys.
		int key = getPressedKey();
		// Choosing command 1001 with fire held in state 5 has the same effect as completing
		// comboKeys.
		if (currentState == 5 && pendingCommand != null && pendingCommand.id == 1001 && fireHeld2) {
			comboIndex = 0;
			hintCount = dropCounts.length;
			initMenu(0, menuTextIds, 4);
			actionMode = 2;
			showMessage(getText(93));
			return true;
		}
		if (currentState == 14 && pendingCommand != null && pendingCommand.id == 1005 && fireHeld2) {
			pendingCommand = null;
			fireHeld2 = false;
			codeBIndex++;
			codeBIndex = 0;
			flagNoWait = !flagNoWait;
		}
		if (currentState == 14 && pendingCommand != null && pendingCommand.id == 1006 && fireHeld2) {
			pendingCommand = null;
			fireHeld2 = false;
			changeState(Integer.MAX_VALUE, 3, 0);
			return true;
		}
		if (currentState == 5 && key == comboKeys[comboIndex]) {
			if (++comboIndex == comboKeys.length) {
				comboIndex = 0;
				// hintCount later becomes the first offset from which handleLevelSelect sets
				// flags, so raising it to the level count shrinks that range.
				hintCount = dropCounts.length;
				initMenu(0, menuTextIds, 4);
				actionMode = 2;
				showMessage(getText(93));
				return true;
			}
		} else if (key != -1) {
			comboIndex = 0;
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
		if (key == codeC[codeCIndex]) {
			if (++codeCIndex == codeC.length) {
				codeCIndex = 0;
				showFps = !showFps;
				return true;
			}
		} else if (key != -1) {
			codeCIndex = 0;
		}
		if (currentState == 14 && key == codeD[codeDIndex]) {
			if (++codeDIndex == codeD.length) {
				codeDIndex = 0;
				changeState(Integer.MAX_VALUE, 3, 0);
				return true;
			}
		} else if (key != -1) {
			codeDIndex = 0;
		}
		if (currentState == 14 && key == codeE[codeEIndex]) {
			if (++codeEIndex == codeE.length) {
				codeEIndex = 0;
				// Toggles the level lock and then switches state so that the change takes effect.
				levelsLocked = !levelsLocked;
				changeState(Integer.MAX_VALUE, 3, 0);
				return true;
			}
		} else if (key != -1) {
			codeEIndex = 0;
		}
		return false;
	}

	// phase 0 enters, 1 updates, 2 paints, 3 refreshes the level colour
	private void handleLevelSelect(int phase)
	{
		// On entry it sets game flags 171 plus hintCount through 180, starts the music, and begins
		// a fade. If a rank was recorded it selects the level after it, so lastRank 2 gives
		// selectedIndex 3; lastRank is then reset to -1 so this happens only once.
		if (phase == 0) {
			initMenu(1, levelRecords, 4);
			for (int flagId = hintCount; flagId < 10; flagId++) {
				setGameFlag(flagId + 171, true);
			}
			playMusic(2, 0, false);
			fadeDirection = 1;
			animEnd = 0L;
			needsRepaint = true;
			if (lastRank >= 0 && lastRank < dropCounts.length - 1) {
				selectedIndex = lastRank + 1;
				lastRank = -1;
			}
		}
		if (phase == 3) {
			colorBuffer[1] = levelColors[selectedIndex];
		}
		if (phase == 1) {
			// flagInput swallows one update after entry and restarts the fade instead of reading
			// keys.
			if (flagInput) {
				flagInput = false;
				animEnd = 0L;
				fadeDirection = 1;
			} else {
				processInput();
				int key;
				// Keys 18, 5 or 11, or any selected command other than ids 60 and 61 with fire
				// held, mark a pending action.
				if ((key = getPressedKey()) == 18 || key == 5 || key == 11
						|| selectedCommand != null && selectedCommand.id != 60
								&& selectedCommand.id != 61 && fireHeld2) {
					actionPending = true;
				}
				needsRepaint = true;
				if (alternateOverlay) {
					alternateOverlay = false;
					actionPending = false;
					blinkCounter = 0;
					if (selectedCommand != null) {
						// Level commands are numbered from 50, so command id 53 selects level 3
						// before moving to state 14 with transition 4.
						selectedIndex = selectedCommand.id - 50;
						selectedCommand = null;
						fireHeld2 = false;
					}
					actionMode = 1;
					pendingState = 14;
					transitionType = 4;
					selectLevel(selectedIndex);
				} else if (key == 19 || pendingCommand != null && fireHeld2) {
					pendingCommand = null;
					fireHeld2 = false;
					actionMode = 4;
					pendingState = 5;
				}
			}
			updateMenu();
		}
		// Paints only when a repaint was requested; the title and dimmer are drawn only while
		// active is false.
		if (phase == 2 && (needsRepaint || forceRepaint)) {
			drawBackground();
			if (!active) {
				spriteSheets[6].setPalette(1);
				Sprite font = spriteSheets[6];
				font.drawString(screenGraphics, getText(86), 320, 30, 3, true);
				drawDimmer(180);
				flushRegion(0, 0, 640, 360);
			}
		}
	}
}
