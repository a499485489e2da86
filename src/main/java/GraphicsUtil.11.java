/*
 * Interprets per-scene timeline scripts held as bytecode in codeBytes, driving the camera, actors,
 * dialogs, music and scene changes from timed keyframes. A scene is a run of consecutive script
 * entries: saveBuffer gives each scene's entry count, and scriptOffset turns a scene index into
 * the index of its first entry. Parallel static arrays hold each entry's read position, elapsed
 * time, kind, bound actor and per-time-unit movement step. startSceneInternal binds or creates
 * each entry's actor, points the entry at its first keyframe and can fast-forward it; runScript
 * then advances an entry by frameDelta, running every keyframe it reaches and moving the camera or
 * actor between keyframes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {
	private static boolean sceneLocked;
	private static boolean inputLocked;
	private static int[][] tileLayers;
	private static byte[] resourceData;
	/**
	 * Read cursor into the current data; runScript compares it with codeOffsets plus entryLength
	 * to tell when an entry's bytes are used up.
	 */
	private static int dataPos;
	private static boolean repaintNeeded;
	private static boolean gamePaused;
	private static int[] keyCodes;
	private static int[] keyTimes;
	private static boolean keyReleased;
	private static int[] hotspotX;
	private static int[] hotspotY;
	private static boolean overlayVisible;
	private static boolean menuOpen;
	private static boolean loading;
	private static boolean soundOn;
	private static Vector pendingEvents;
	static ClickRegion config;
	static boolean configLoaded;
	private static int[][] regionBounds;
	private static int[] layerOffsets;
	private static Player musicPlayer;
	private static Animation backgroundAnim;
	private static Actor playerActor;
	private static int[] phaseTimes;
	private static String currentText;
	private static byte[][] collisionMap;
	private static byte[][] eventQueue;
	private static int[] itemCounts;
	private static Animation cursorAnim;
	private static int[] choiceTexts;
	private static int cursorIndex;
	private static int choiceAValue;
	private static int choiceBValue;
	private static int listOwner;
	private static int choiceState;
	private static Animation dialogFrame;
	private static Animation[] actorStates;
	private static boolean[] layerVisible;
	/**
	 * Bytecode for all script entries, indexed through codeOffsets and entryLength; read with
	 * setData followed by the read helpers.
	 */
	private static byte[] codeBytes;
	private static int scriptCount;
	/**
	 * Scene ids in scene-index order; findActorIndex searches this array linearly.
	 */
	private static short[] scriptIds;
	/**
	 * Entry count of each scene, one byte per scene; scriptOffset sums the counts before a scene
	 * to find its first entry.
	 */
	private static byte[] saveBuffer;
	private static Sprite[] dialogFonts;
	private static int actorCount;
	private static Actor[] actors;
	private static int codeLength;
	/**
	 * Start of each entry in codeBytes; the first keyframe begins 4 bytes past it, since
	 * startSceneInternal skips 2 bytes plus 2 more after the kind-specific header.
	 */
	private static short[] codeOffsets;
	private static boolean[] boolFlags;
	private static short[] entryLength;
	/**
	 * Elapsed time of each entry, in the same units as keyframe times (stored shorts times 100).
	 */
	private static int[] enemyX2;
	/**
	 * Kind of each entry: 1 moves the camera, 2 drives an existing actor, 3 drives an actor
	 * created for the scene, and other values only run commands.
	 */
	private static byte[] byteTable;
	/**
	 * Bit flags per entry: bit 1 enables interpolation between keyframes, bit 2 is set by command
	 * 56 or when a scene starts with keepCamera.
	 */
	private static int[] enemyY;
	/**
	 * Slot in actors that each entry drives, filled when the scene starts.
	 */
	private static int[] actorIndexes;
	/**
	 * Position in codeBytes of each entry's next keyframe, or -1 once the entry has run to its
	 * end; runScript does nothing for negative values.
	 */
	private static int[] enemyDir;
	/**
	 * Per-time-unit X step toward the next move target, in 8-bit fixed point; entryTimer is the
	 * matching Y step.
	 */
	private static int[] entryCounter;
	private static int[] entryTimer;
	private static int currentIndex;
	static boolean fadeFlag;
	private static boolean pauseFlag;
	private static boolean skipRequested;
	private static boolean flagSkipDone;
	private static Actor currentWidget;
	/**
	 * Set while startSceneInternal fast-forwards a scene; runScript then skips dialogs, sounds,
	 * effects and queued events, and scene starts are deferred.
	 */
	private static boolean playerAlive;
	static int aiState;
	private static int aiTimer;
	/**
	 * Compared with 3 and 4 by command 73 to pick one of two follow-up scenes; triggered keeps
	 * that branch from firing more than once.
	 */
	private static int choiceResult;
	private static boolean triggered;
	/**
	 * Camera position in the same 8-bit fixed point as actor positions; roundFixed converts it
	 * back to plain coordinates.
	 */
	static int cameraX4;
	static int cameraY4;
	static boolean sceneFinished;
	/**
	 * dragX, dragCount, flagDragRight and flagDragDown keep the arguments of a scene start that
	 * was deferred because a phase was active or a fast-forward was running.
	 */
	private static int dragX;
	private static int dragCount;
	private static boolean flagDragRight;
	private static boolean flagDragDown;
	private static Animation highlightAnim;
	private static int lastCameraX;
	private static int lastCameraY;
	static int[][] actorTemplates;
	public static boolean canSelect;
	private static int creditBase;
	private static int bonusValue;
	private static boolean dialogDismissed;
	public static Sprite[] spriteSheets;
	public static Entity activeGame;
	public static int frameDelta;

	// Runs the timeline of one script entry up to the current frame.
	private static boolean runScript(int programIndex, int sceneIndex) {
		int delta = frameDelta;
		// Entries with no keyframe left or no bound actor are skipped; the method returns true
		// only when a command has started another scene or an event of type 62 asks the caller to
		// stop.
		if (programIndex < codeLength && programIndex > -1 && enemyDir[programIndex] > -1
				&& actorIndexes[programIndex] > -1) {
			// Target time for this call; e.g. with 900 stored and a frameDelta of 300, every
			// keyframe up to 1200 runs in this one call.
			int runFrames = enemyX2[programIndex] + delta;
			do {
				setData(codeBytes, enemyDir[programIndex]);
				// Keyframe times are stored as shorts and scaled by 100, so a stored 12 means time
				// 1200.
				int keyTime = readShort() * 100;
				if (runFrames >= keyTime) {
					// Time before this keyframe; command 58 uses it to tell whether the entry is
					// running from its very start.
					int preRunFrames = enemyX2[programIndex];
					// Snap the elapsed time to the keyframe so interpolation toward the next
					// keyframe starts exactly from here.
					enemyX2[programIndex] = keyTime;
					int commandLength = readUByte();
					for (int commandIndex = 0; commandIndex < commandLength; commandIndex++) {
						int command = readUByte();
						switch (command) {
						case 11: {
							short x = readShort();
							short y = readShort();
							// A negative coordinate keeps the current camera value on that axis.
							int targetX = x < 0 ? roundFixed(cameraX4) : (int) x;
							int targetY = y < 0 ? roundFixed(cameraY4) : (int) y;
							moveCamera(targetX, targetY);
							setCameraTarget((Actor) null);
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
							moveCamera((x < 0 ? roundFixed(cameraX4) + 320 : (int) x) - 320,
									(y < 0 ? roundFixed(cameraY4) + 180 : (int) y) - 180);
							setCameraTarget((Actor) null);
							break;
						}
						case 13: {
							int actorSlot = readUByte();
							readShort();
							readShort();
							int scriptStart = scriptOffset(sceneIndex);
							Actor target = actors[actorIndexes[scriptStart + actorSlot]];
							// The two shorts are read only to advance the cursor; the target actor
							// is found in the current scene by its slot.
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
							updateActor(actors[actorIndexes[programIndex]], newX, newY);
							break;
						}
						case 22: {
							short value = readShort();
							onActorEvent(actors[actorIndexes[programIndex]], value);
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
							actors[actorIndexes[programIndex]].setZOrderFromTable(value);
							break;
						}
						case 27: {
							short value = readShort();
							actors[actorIndexes[programIndex]].animIndex = value;
							break;
						}
						case 28: {
							short v2 = readShort();
							short k = readShort();
							short v4 = readShort();
							short v6 = readShort();
							if (!playerAlive) {
								// Text ids in scripts are offset by 272 here, as in command 61.
								actors[actorIndexes[programIndex]].setPending(v2 + 271 + 1, k, v4, v6);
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
							int li;
							boolean stop;
							if ((li = findEvent(eventId)) >= 0) {
								byte[] event = eventQueue[li];
								int eventType = event[0] & 0xff;
								// Events of type 63 or 64 are not executed during a fast-forward.
								if (playerAlive && (eventType == 63 || eventType == 64)) {
									stop = false;
								} else {
									executeEvent(li);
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
							Actor actor7 = actors[actorIndexes[programIndex]];
							updateActor(actor7, x << 8, y << 8);
							break;
						}
						case 42: {
							int value = readUByte();
							onActorEvent(actors[actorIndexes[programIndex]], value);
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
							actors[actorIndexes[programIndex]].customFont.animation.setFrame(frame);
							break;
						}
						case 46:
							readShort();
							break;
						case 47: {
							short value = readShort();
							actors[actorIndexes[programIndex]].setZOrderFromTable(value);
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
							Actor actor1;
							if ((actor1 = Actor.findBySerial(actorId = readShort())) != null) {
								actor1.destroy();
								break;
							}
							new StringBuffer().append("try to destroy a null actor:").append(actorId);
							break;
						}
						case 52: {
							short first = readShort();
							short second = readShort();
							createSprite(first, second, false);
							break;
						}
						case 53:
							if (playerAlive) {
								// During a fast-forward the three operands (6 bytes) are skipped
								// so that the cursor stays aligned.
								skipBytes2(6);
								break;
							}
							openDialog(readShort(), -1, readShort(), readShort());
							break;
						case 54:
							setPaused(readBoolean());
							break;
						case 55: {
							byte track = readByte();
							boolean loop = readBoolean();
							// Track -1 stops music and sounds, tracks below 16 are music, and
							// higher numbers are sound effects that are suppressed during a
							// fast-forward.
							if (track == -1) {
								stopMusic();
								stopSounds();
								break;
							}
							if (track < 16) {
								playMusic(track, loop);
								break;
							}
							if (!playerAlive) {
								playSound(1, track, false);
							}
							break;
						}
						case 56:
							enemyY[programIndex] |= 2;
							break;
						case 57: {
							short effect = readShort();
							if (!playerAlive) {
								playEffect(effect);
							}
							break;
						}
						case 58:
							readShort();
							showAnimation(0, readShort(), readShort(), readShort(), readBoolean(), preRunFrames <= 0);
							break;
						case 59:
							readBoolean();
							break;
						case 60:
							readShort();
							readShort();
							break;
						case 61: {
							if (playerAlive) {
								// Skips all eleven shorts of this command.
								skipBytes2(22);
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
								if ((dialog = openDialog(dialogId, -1, dialogX, dialogY)) >= 0) {
									if (choiceTexts == null) {
										choiceTexts = new int[optionCount];
									}
									for (int n = 0; n < optionCount; n++) {
										choiceTexts[n] = validOptions[n] + 271 + 1;
									}
									cursorIndex = selected;
									choiceAValue = resultA;
									choiceBValue = resultB;
									listOwner = dialog;
									choiceState = 0;
								}
								resetHotspots();
								resetOverlays();
								choiceState = -1;
							}
							break;
						}
						case 62:
							if (!playerAlive) {
								aiState = 1;
								aiTimer = 500;
							}
							break;
						case 63:
							if (!playerAlive) {
								aiState = -1;
								aiTimer = 500;
							}
							break;
						case 64: {
							short sceneId = readShort();
							short seek = readShort();
							boolean scroll = readBoolean();
							boolean keep = readBoolean();
							// Starting another scene resets the entries, so the caller must stop
							// running this one.
							if (startSceneAt(findActorIndex(sceneId), seek, scroll, keep)) {
								return true;
							}
							break;
						}
						case 65: {
							short actorId = readShort();
							short k = readShort();
							short v5 = readShort();
							short v7 = readShort();
							short i = readShort();
							short j = readShort();
							Actor actor3;
							if ((actor3 = Actor.findBySerial(actorId)) != null) {
								actor3.attachTo(k, v5, v7, i, j);
							}
							break;
						}
						case 66:
							skipRequested = true;
							flagSkipDone = readBoolean();
							break;
						case 67: {
							readShort();
							int x = readUByte();
							int y = readUByte();
							Entity entity1;
							if ((entity1 = activeGame) != null) {
								entity1.setPosition(x, y);
							}
							break;
						}
						case 68: {
							short screen = readShort();
							openScreen(screen);
							break;
						}
						case 69:
							openScreenAt(readShort(), readShort());
							break;
						case 70: {
							short actorId = readShort();
							short amount = readShort();
							Actor actor5;
							if ((actor5 = Actor.findBySerial(actorId)) != null) {
								actor5.adjustAccumulator(amount);
							}
							break;
						}
						case 71: {
							short actorId = readShort();
							short a = readShort();
							short b = readShort();
							short c = readShort();
							short d = readShort();
							Actor actor;
							if ((actor = Actor.findBySerial(actorId)) != null) {
								actor.startMove(a, b, c, d);
								currentWidget = actor;
							}
							break;
						}
						case 72:
							if (playerAlive) {
								skipBytes2(8);
								break;
							}
							enqueueEvent(readShort(), readShort(), readShort(), readShort(), -1, -1, 0);
							break;
						case 73: {
							short sceneA = readShort();
							short seekA = readShort();
							short sceneB = readShort();
							short seekB = readShort();
							boolean fired;
							// Only the first command 73 to run while triggered is clear can start
							// a scene; choiceResult values other than 3 or 4 start nothing but
							// still set triggered.
							if (triggered) {
								fired = false;
							} else {
								boolean started = false;
								if (3 == choiceResult) {
									started = startSceneAt(findActorIndex(sceneA), seekA, false, false);
								} else if (4 == choiceResult) {
									started = startSceneAt(findActorIndex(sceneB), seekB, false, false);
								}
								triggered = true;
								fired = started;
							}
							if (fired) {
								return true;
							}
							break;
						}
						case 74: {
							short item = readShort();
							collectItem(item);
							break;
						}
						case 75:
							showPopup(readShort() + 16, readShort(), readShort(), readShort(), readBoolean());
							break;
						case 76: {
							short seconds = readShort();
							short value = readShort();
							if (seconds <= 0) {
								creditBase = 0;
								bonusValue = -1;
								break;
							}
							// The value is in seconds and is stored multiplied by 1000; zero or a
							// negative value clears it and sets bonusValue to -1.
							creditBase = seconds * 1000;
							bonusValue = value;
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
						enemyDir[programIndex] = -1;
					} else {
						// Remember where the next keyframe starts, then peek at its time and
						// commands to set up interpolation.
						enemyDir[programIndex] = dataPos;
						int startTime = enemyX2[programIndex];
						int endTime = readShort() * 100;
						int commandCount = readUByte();
						switch (byteTable[programIndex]) {
						case 1:
						case 2:
						case 3: {
							// Look ahead for the next move command to derive per-frame steps
							int moveCommand;
							if (3 == byteTable[programIndex]) {
								moveCommand = 41;
							} else if (2 == byteTable[programIndex]) {
								moveCommand = 21;
							} else {
								moveCommand = 11;
							}
							int nextCommand = readUByte();
							int i13 = 1;
							// Skip the other commands of the next keyframe until the move command
							// that matches this entry's kind is found or the keyframe runs out.
							for (; i13 < commandCount && nextCommand != moveCommand; nextCommand = readUByte(), i13++) {
								skipOpcode(nextCommand);
							}
							entryCounter[programIndex] = 0;
							entryTimer[programIndex] = 0;
							if (nextCommand == moveCommand) {
								int fromX;
								int fromY;
								if (1 == byteTable[programIndex]) {
									fromX = cameraX4;
									fromY = cameraY4;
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
										entryCounter[programIndex] = (dx - fromX) / (endTime - startTime);
									}
									if (dy >= 0) {
										entryTimer[programIndex] = (dy - fromY) / (endTime - startTime);
									}
								}
							}
							break;
						}
						default:
							break;
						}
					}
				} else if ((enemyY[programIndex] & 1) != 0) {
					switch (byteTable[programIndex]) {
					case 0:
						enemyX2[programIndex] = runFrames;
						break;
					case 1: {
						int fromX = cameraX4;
						int fromY = cameraY4;
						int elapsed = runFrames - enemyX2[programIndex];
						// Moves by step times elapsed time from the current position, so each call
						// only adds the movement of its own slice of time.
						int px = fromX + entryCounter[programIndex] * elapsed;
						int py = fromY + entryTimer[programIndex] * elapsed;
						cameraX4 = px;
						cameraY4 = py;
						enemyX2[programIndex] = runFrames;
						break;
					}
					case 2:
					case 3: {
						Actor actor;
						int fromX = (actor = actors[actorIndexes[programIndex]]).posX;
						int fromY = actor.posY;
						int elapsed = runFrames - enemyX2[programIndex];
						int px = fromX + entryCounter[programIndex] * elapsed;
						int py = fromY + entryTimer[programIndex] * elapsed;
						updateActor(actors[actorIndexes[programIndex]], px, py);
						enemyX2[programIndex] = runFrames;
						break;
					}
					default:
						break;
					}
				} else {
					enemyX2[programIndex] = runFrames;
				}
				// Each pass calls setData at its top and restoreData here, so the two always stay
				// paired.
				restoreData();
			} while (enemyDir[programIndex] >= 0 && runFrames > enemyX2[programIndex]);
			return false;
		}
		return false;
	}

	/**
	 * Returns the position of the given id in scriptIds, or -1; the result is a scene index that
	 * can be passed to startSceneAt.
	 */
	static int findActorIndex(int index) {
		int programIndex = 0;
		while (programIndex < scriptCount) {
			int scriptId = scriptIds[programIndex];
			if (scriptId == index) {
				return programIndex;
			}
			programIndex++;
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
		int scriptOffset = 0;
		int byteOffset = 0;
		while (byteOffset < scriptIndex) {
			byte byteValue = saveBuffer[byteOffset];
			scriptOffset += byteValue;
			byteOffset++;
		}
		return scriptOffset;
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
		// Hotspots and overlays are cleared before any early return unless dialogDismissed is set.
		if (!dialogDismissed) {
			resetHotspots();
			resetOverlays();
		}
		if (scriptIndex < 0) {
			return false;
		}
		if (activeGame != null && activeGame.isDone()) {
			return false;
		}
		// Remember the request while another scene is busy
		if ((allowQueue && isPhaseActive())
				|| playerAlive) {
			dragX = scriptIndex;
			dragCount = seekFrames;
			flagDragRight = scrollMode;
			flagDragDown = keepCamera;
			return false;
		}
		if (seekFrames < 0) {
			seekFrames = 0;
		}
		// The scene being left is reset through restartLevel before currentIndex moves to the new
		// one.
		restartLevel(currentIndex);
		currentIndex = scriptIndex;
		fadeFlag = scrollMode;
		pauseFlag = keepCamera;
		currentWidget = null;
		skipRequested = false;
		flagSkipDone = true;
		int scriptStart;
		if ((scriptStart = scriptOffset(currentIndex)) >= 0) {
			aiState = -1;
			// With scrollMode off, pause is cleared and moves are reset; with it on, both are kept
			// as they are.
			if (!fadeFlag) {
				setPaused(false);
				resetMoves();
			}
			for (int actorIndex = 0; actorIndex < saveBuffer[currentIndex]; actorIndex++) {
				int programIndex = scriptStart + actorIndex;
				if (programIndex < codeLength && programIndex > -1) {
					resetEntry(programIndex);
					boolFlags[programIndex] = true;
					// The first 2 bytes of an entry come before its kind-specific header.
					setData(codeBytes, codeOffsets[programIndex] + 2);
					switch (byteTable[programIndex]) {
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
						Actor methodCallObject;
						(methodCallObject = actors[actorIndexes[programIndex]]).setFlag(256, true);
						// A type-10 actor that has a locked linkedActor is released from it before
						// the script takes control.
						if (methodCallObject.type == 10 && ((Entity) methodCallObject).linkedActor != null && ((Entity) methodCallObject).linkedActor.isLocked()) {
							((Entity) methodCallObject).linkedActor.retreatFrom((Entity) methodCallObject);
							((Entity) methodCallObject).linkedActor = null;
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
						if (dialogFonts[imageIndex] == spriteSheets[27]) {
							args[2] = 999;
						}
						Actor actor;
						(actor = Actor.createFrom(13, args)).setShape(dialogFonts[imageIndex]);
						actor.setFlag(512, true);
						actor.setFlag(256, true);
						actor.hide();
						addWidget(actor);
						break;
					}
					default:
						break;
					}
					skipBytes2(2);
					// Skipping 2 more bytes leaves the cursor at the first keyframe, which becomes
					// the entry's next read position.
					enemyDir[programIndex] = dataPos;
					if (keepCamera) {
						enemyY[programIndex] |= 2;
					} else {
						enemyY[programIndex] &= ~2;
					}
					restoreData();
				}
			}
			// Fast-forward the scene by the requested number of frames
			playerAlive = seekFrames > 0;
			for (int actorIndex = 0; actorIndex < saveBuffer[currentIndex]; actorIndex++) {
				// Every entry runs at least once. For example, a seek of 3 with a frameDelta of
				// 100 starts at 300, runs, drops to 200, runs again and stops at 100, so it runs
				// twice. The loop needs a positive frameDelta to end.
				int frames = seekFrames * 100;
				do {
					runScript(scriptStart + actorIndex, currentIndex);
				} while ((frames -= frameDelta) > frameDelta);
			}
			playerAlive = false;
			return true;
		}
		return false;
	}

}
