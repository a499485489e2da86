/**
 * Runs one player-side character each frame, either the keyboard-driven one or a companion that
 * follows a leader. update reads input, runs a state machine keyed by the int state, and then
 * moves the actor with tile collision. setState applies each state's entry side effects, the speed
 * ramps and the per-frame attack logic, and updateAnimation turns state and facing into a sprite
 * command. A separate assistMode path runs its own push, struggle and scroll states and returns
 * before the normal path. Static fields hold the shared aiming data: visible enemies from
 * scanSurroundings, per-octant targets from collectTargets, and the crosshair that updateAiming
 * shrinks and drawCrosshair draws.
 */
public final class Player extends Actor implements GameConstants {
	// Direction flags: 0x1010 left, 0x2040 right, 0x404 up, 0x900 down.
	int state;
	/**
	 * Its meaning depends on the state: attack ids 199–205 in state 8, knockback kind 0–2 from
	 * knockDown in state 100, and 0 or 1 from the device alignment check in state 11.
	 * updateAnimation reads it in each of these states.
	 */
	private int attackKind;
	/**
	 * Attack to chain into. When the state 8 sprite finishes and this differs from attackKind,
	 * setState switches to it and restarts the animation.
	 */
	private int queuedAttack;
	/**
	 * Only its low bit is read. An odd value turns entry into state 8 into a block-breaking 203 or
	 * a shot (22), and makes entry into state 10 return without changing state.
	 */
	int stateTimer = 0;
	/**
	 * Millisecond countdown: set to 500 on entering state 13 and 1000 on entering state 24, then
	 * reloaded from a random value after each AI shot in state 24.
	 */
	private int waitTimer = -1;
	int subState = 0;
	/**
	 * Static, so one value is shared by every Player. Each update adds frameTime while both speeds
	 * are zero and resets it to zero otherwise.
	 */
	static int stoppedTime = 0;
	/**
	 * Milliseconds counted up by setState until it passes 1500. nextAttack only chains combos
	 * while it is below 1500.
	 */
	private int comboTimer = 0;
	int facingDirection = 0;
	/**
	 * Push direction stored by knockDown and used by state 100 to slide the actor while the
	 * knockback animation plays.
	 */
	private int knockbackDirection = 0;
	/**
	 * In assist mode this holds the last horizontal motion sign, so a change restarts the walk
	 * animation. In the normal path it holds the facing used at the last state entry, so turning
	 * re-runs setState's entry code even when the state itself is unchanged.
	 */
	private int lastAnimDirection = 0;
	/**
	 * Per-axis speed magnitudes, never negative. setState clamps them to 0..cap for the current
	 * state, and the direction comes from facingDirection or the motion signs.
	 */
	private int speedX = 0;
	private int speedY = 0;
	private int moveTimer = 0;
	/**
	 * Frames left in state 5 before it falls back to idle (0) or combat stance (9). Set to 8 when
	 * a run-out ends at zero speed.
	 */
	private int coastFrames = 0;
	/**
	 * Sign of horizontal motion, -1, 0 or 1. setPosition and moveInDirection multiply the step by
	 * it.
	 */
	int motionSignX = 1;
	int motionSignY = 1;
	/**
	 * Push direction as a sign (-1/0/1) from setFacing. State 104 compares it with motionSignX to
	 * tell pushing from backing off.
	 */
	private int pushFacing = 0;
	/**
	 * Follow speed for state 21. It is 300 while chasing and drops to 0 once inside 48 px of the
	 * target.
	 */
	private int followSpeed;
	/**
	 * Struggle progress in states 114 and 117. It starts at 60, escape comes at 120, and drawActor
	 * draws it as a bar this many pixels wide.
	 */
	int struggleMeter = 60;
	/**
	 * Frame count inside a struggle state. It is reset to 0 on escape or death.
	 */
	private byte struggleFrames;
	private long lastStruggleAnimTime = 0L;
	private boolean slid;
	/**
	 * Recomputed each normal update. scanSurroundings sets it when a combat unit is within 128 px,
	 * unless stealth mode is on or a harmless unit is near.
	 */
	public boolean combatMode = false;
	private boolean enemiesOnScreen = false;
	private boolean enemyBehind = false;
	private boolean strongEnemyInReach = false;
	boolean specialAttack = false;
	boolean heavyAttack = false;
	boolean crushed = false;
	boolean pushLeft = false;
	boolean pushRight = false;
	boolean altStruggleAnimation = false;
	boolean markedFlag = false;
	boolean lockedFlag = false;
	boolean grabbed = false;
	/**
	 * The nearby-object references below are cleared and refilled by scanSurroundings on every
	 * controlled update. The action button then tries them in a fixed order.
	 */
	Actor targetPoint = null;
	Actor nearbyLever = null;
	WalkingActor nearbyWalker = null;
	Actor nearbyPickup = null;
	CombatUnit target = null;
	CombatUnit shotTarget = null;
	/**
	 * Device found in range. Unlike the other references it is kept while operating it (states
	 * 10/11), because those states call its wait and align methods every frame.
	 */
	Actor device = null;
	private Actor nearbyCarryable = null;
	/**
	 * Object being lifted, held or thrown in states 107–110. knockDown drops it, and the throw
	 * frame clears it.
	 */
	Actor carried = null;
	Actor followTarget;
	Animation overlaySprite;
	/**
	 * Pixel destination for sliding: state 18 uses it, and so do the 199 and 204 attacks.
	 */
	private int[] slideTarget = new int[2];
	/**
	 * Enemies in front within reach, rebuilt by scanSurroundings. The count field is the only
	 * valid length.
	 */
	private CombatUnit[] enemiesInReach = new CombatUnit[10];
	private int enemiesInReachCount = 0;
	private Actor[] breakables = new Actor[10];
	private int breakableCount = 0;
	private Actor[] hitTargets = new Actor[4];
	private int hitTargetCount = 0;
	private Actor[] damageables = new Actor[10];
	private int damageableCount = 0;
	/**
	 * Per-frame hold offsets for the lift animation (state 107), indexed by sprite.frame. An empty
	 * row means that frame does not move the object. Each row has three values, passed to
	 * setHoldOffset with a flag for facing right.
	 */
	private static int[][] pickUpOffsets = { new int[0], new int[0], new int[0], new int[0], { 90, -35, -50 },
			{ 135, -12, -70 }, { 180, -2, -85 } };
	/**
	 * Per-frame offsets for the throw animation (state 110). The first empty row is the frame on
	 * which a still-held object is thrown and dropped from carried.
	 */
	private static int[][] throwOffsets = { { 180, -2, -85 }, { 190, 10, -83 }, { 185, -3, -85 }, { 90, -58, -39 },
			new int[0], new int[0], new int[0], new int[0], new int[0] };
	/**
	 * The four single directions: up, down, left, right. A following companion scans them to find
	 * another octant that holds enemies.
	 */
	private static int[] directions = { 1028, 2304, 4112, 8256 };
	/**
	 * Milliseconds of poison left. Each poison call sets it back to 1000, and isPoisoned is true
	 * while it is positive.
	 */
	private int poisonTimer = 0;
	/**
	 * Milliseconds since poisoning began. A damage tick happens each time it crosses a multiple of
	 * the interval.
	 */
	private int poisonElapsed = 0;
	/**
	 * Damage period in ms. Integer.MAX_VALUE means no ticks, and poisonWithType only lowers it.
	 */
	private int poisonInterval = Integer.MAX_VALUE;
	/**
	 * 0 or 1. It picks the tint in drawActor, and type 0 lets item 15 force a 1000 ms interval.
	 */
	private int poisonType = 0;
	int crushTimer = 0;
	private int lastStep = 0;
	private int verticalStep;
	/**
	 * Index into targets of the current aim target. updateAiming clamps it to the list length and
	 * zeroes it when aimOctant changes.
	 */
	private static int targetIndex = 0;
	/**
	 * Unblocked enemies in the current aim octant, rebuilt by collectTargets. Only the first
	 * targetCount entries are current.
	 */
	private static Actor[] targets = new Actor[70];
	private static int targetCount;
	/**
	 * Number of visible enemies per octant, from the last collectTargets call.
	 */
	private static int[] octantCounts = new int[8];
	/**
	 * Number of visible enemies outside the aim octant. The octant bands cover all 360 degrees, so
	 * each enemy counts once.
	 */
	private static int offAxisCount = 0;
	/**
	 * Aim octant 0–7: 0 right, 1 up-right, 2 up, 3 up-left, 4 left, 5 down-left, 6 down, 7
	 * down-right, as octantToDirection maps them.
	 */
	private static int aimOctant = 0;
	private static int lastAimOctant = 0;
	/**
	 * Combat units inside the 640 x 360 view, filled by scanSurroundings. Every Player shares it
	 * because it is static.
	 */
	private static CombatUnit[] visibleEnemies = new CombatUnit[300];
	private static int visibleEnemyCount;
	/**
	 * Set by updateAiming while the fire key is down, and by the AI gunner when its timer expires.
	 * State 22 consumes it.
	 */
	private static boolean fireRequested = false;
	private static Animation crosshairSprite = null;
	static int[] crosshair;
	/**
	 * Damage for an aimed shot, from 20 to 100, taken from how far the crosshair has shrunk.
	 */
	private static int shotPower;
	static boolean shotHits;
	/**
	 * Target chosen by the last collectTargets call. State 22 fires at it, and a change resets the
	 * crosshair size.
	 */
	static Actor previousTarget;
	/**
	 * True while the crosshair sits at its minimum size for its 500 ms hold.
	 */
	private static boolean crosshairHeld;
	/**
	 * Last animation and loop sent. updateAnimation resends only on a change, so an unchanged
	 * state does not restart its sprite.
	 */
	private int currentAnim;
	private int currentAnimLoop;
	/**
	 * 15 slots of {itemId, count}, or null. initInventory allocates it and must run before any
	 * item method.
	 */
	int[][] inventory;
	/**
	 * World point for a shot tracer. markShot sets it, and drawActor draws it once and nulls it.
	 */
	private int[] shotMarker = null;

	// crosshair: [0] size, [2] shrink step, [3] start size, [4] min size,
	// [7]/[8] screen position, [9] hold time
	static {
		crosshair = new int[10];
		// Shrinks 2 units per whole 40 ms of frame time. Going from the start size 48 to the
		// minimum 18 takes 15 steps, so 600 ms at 40 ms frames.
		crosshair[2] = 2;
		crosshair[4] = 18;
		crosshair[3] = 48;
	}

	/**
	 * Builds the player and runs init with type and position. It allocates the inventory before
	 * anything can add items, then inserts the player into bucket 0 of the active lists.
	 */
	public static Actor create(int type, int spawnId, int[] position) {
		Player player;
		(player = new Player()).init(type, position);
		player.initInventory();
		Actor.insertIntoBucket(player, 0);
		return player;
	}

	/**
	 * True only when controls are enabled and this actor shares GraphicsUtil.player's ownerId.
	 * Companions with another owner get no key input and are steered by the state 24 and follow
	 * logic.
	 */
	private boolean isControlled() {
		if (!GraphicsUtil.controlsEnabled)
			return false;
		if (GraphicsUtil.player != null) {
			if (GraphicsUtil.player.ownerId == ownerId)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Dead when health is 0 or less, or when the state is already 14, so a death state set with
	 * health left still counts.
	 */
	final boolean isDead() {
		if (health > 0 && state != 14)
			return false;
		else
			return true;
	}

	final boolean isShooting() {
		if (state == 22)
			return true;
		else
			return false;
	}

	/**
	 * Bit 0 of params[2], set by setFollowTarget, marks a follower, but only while this actor is
	 * not the controlled one.
	 */
	final boolean isFollowing() {
		if ((params[2] & 1) != 0 && !isControlled())
			return true;
		else
			return false;
	}

	/**
	 * Runs at most once per frame; the updatedThisFrame flag guards re-entry. The frame time is overridden
	 * for the local player in special mode, and it has to be restored before finishUpdate so other
	 * objects see the real frame time.
	 */
	final void update() {
		// The flag is set before any other work, so a second call in the same frame returns at
		// once.
		if (updatedThisFrame) {
			return;
		}
		updatedThisFrame = true;
		if (isFrozen()) {
			return;
		}
		// Saved so that the special-mode override can be put back at the end of the normal path,
		// before followAnchor.
		int savedFrameTime = GraphicsUtil.frameTime;
		if (isDebugVisible() && GraphicsUtil.isSpecialMode())
			GraphicsUtil.frameTime = GraphicsUtil.frameDelayMs;
		getSpeed();
		// Assist-mode path. It uses its own states (0/106, 14, 104–117), steps by speed times
		// motion sign, adds scroll drift, and returns before the normal state machine.
		if (GraphicsUtil.assistMode) {
			int heldDir = 0;
			int pressedDir = 0;
			int remoteHeldDir = 0;
			int remotePressedDir = 0;
			// Local player only. heldDir/remoteHeldDir come from held keys and pressedDir/remotePressedDir from newly pressed keys. A
			// "pressed" value counts only when nothing is held, so a fresh tap never overrides a
			// held direction.
			if (isControlled()) {
				// Up (keys 1 or 8) wins over down (2 or 14), and left (3 or 10) over right (4 or
				// 12). Horizontal bits are OR-ed onto vertical ones, so up plus left gives
				// 0x404|0x1010.
				int heldKeys = 0;
				if (!GraphicsUtil.isKeyDown(1) && !GraphicsUtil.isKeyDown(8)) {
					if (GraphicsUtil.isKeyDown(2) || GraphicsUtil.isKeyDown(14))
						heldKeys = 2304;
				} else {
					heldKeys = 1028;
				}
				if (!GraphicsUtil.isKeyDown(3) && !GraphicsUtil.isKeyDown(10)) {
					if (GraphicsUtil.isKeyDown(4) || GraphicsUtil.isKeyDown(12))
						heldKeys |= 0x2040;
				} else {
					heldKeys |= 0x1010;
				}
				heldDir = heldKeys;
				int pressedKeys = 0;
				if (!GraphicsUtil.isKeyPressed(1) && !GraphicsUtil.isKeyPressed(8)) {
					if (GraphicsUtil.isKeyPressed(2) || GraphicsUtil.isKeyPressed(14))
						pressedKeys = 2304;
				} else {
					pressedKeys = 1028;
				}
				if (!GraphicsUtil.isKeyPressed(3) && !GraphicsUtil.isKeyPressed(10)) {
					if (GraphicsUtil.isKeyPressed(4) || GraphicsUtil.isKeyPressed(12))
						pressedKeys |= 0x2040;
				} else {
					pressedKeys |= 0x1010;
				}
				// A new press only counts when no direction is held.
				pressedDir = heldDir == 0 ? pressedKeys : 0;
				int remoteHeldKeys = 0;
				// Remote keys also take diagonal codes. 7, 9, 13 and 15 each appear in one
				// vertical and one horizontal test, so each sets both axes.
				if (!GraphicsUtil.isRemoteKeyDown(1) && !GraphicsUtil.isRemoteKeyDown(7) && !GraphicsUtil.isRemoteKeyDown(8)
						&& !GraphicsUtil.isRemoteKeyDown(9)) {
					if (GraphicsUtil.isRemoteKeyDown(2) || GraphicsUtil.isRemoteKeyDown(13) || GraphicsUtil.isRemoteKeyDown(14)
							|| GraphicsUtil.isRemoteKeyDown(15))
						remoteHeldKeys = 2304;
				} else {
					remoteHeldKeys = 1028;
				}
				if (!GraphicsUtil.isRemoteKeyDown(3) && !GraphicsUtil.isRemoteKeyDown(7) && !GraphicsUtil.isRemoteKeyDown(10)
						&& !GraphicsUtil.isRemoteKeyDown(13)) {
					if (GraphicsUtil.isRemoteKeyDown(4) || GraphicsUtil.isRemoteKeyDown(9) || GraphicsUtil.isRemoteKeyDown(12)
							|| GraphicsUtil.isRemoteKeyDown(15))
						remoteHeldKeys |= 0x2040;
				} else {
					remoteHeldKeys |= 0x1010;
				}
				remoteHeldDir = remoteHeldKeys;
				int remotePressedKeys = 0;
				if (!GraphicsUtil.isRemoteKeyPressed(1) && !GraphicsUtil.isRemoteKeyPressed(7) && !GraphicsUtil.isRemoteKeyPressed(8)
						&& !GraphicsUtil.isRemoteKeyPressed(9)) {
					if (GraphicsUtil.isRemoteKeyPressed(2) || GraphicsUtil.isRemoteKeyPressed(13) || GraphicsUtil.isRemoteKeyPressed(14)
							|| GraphicsUtil.isRemoteKeyPressed(15))
						remotePressedKeys = 2304;
				} else {
					remotePressedKeys = 1028;
				}
				if (!GraphicsUtil.isRemoteKeyPressed(3) && !GraphicsUtil.isRemoteKeyPressed(7) && !GraphicsUtil.isRemoteKeyPressed(10)
						&& !GraphicsUtil.isRemoteKeyPressed(13)) {
					if (GraphicsUtil.isRemoteKeyPressed(4) || GraphicsUtil.isRemoteKeyPressed(9) || GraphicsUtil.isRemoteKeyPressed(12)
							|| GraphicsUtil.isRemoteKeyPressed(15))
						remotePressedKeys |= 0x2040;
				} else {
					remotePressedKeys |= 0x1010;
				}
				// Remote presses are used only when no local key was pressed this frame.
				remotePressedDir = pressedDir == 0 ? remotePressedKeys : 0;
			}
			// Crush damage of 10 lands on the frame where crushTimer still reads 1000, which is
			// right after collision set it. The timer then counts down and crushed clears at 0. If
			// health runs out the state becomes 14 and any grab ends.
			if (crushed && state != 14) {
				if (crushTimer == 1000)
					takeDamage(10);
				crushTimer -= GraphicsUtil.frameTime;
				if (crushTimer <= 0)
					crushed = false;
				if (isDead()) {
					sendCommand(2, 1);
					state = 14;
					motionSignY = 0;
					if (grabbed)
						grabbed = false;
				}
			}
			switch (state) {
			// Free movement. It resets the push flags and refills struggleMeter to 60. Local held,
			// then local pressed, then remote input picks the direction. Remote input only turns
			// the facing and zeroes the sign on each axis it names.
			case 0:
			case 106:
				speedX = GameConstants.BASE_SPEED_X;
				pushRight = false;
				pushLeft = false;
				struggleMeter = 60;
				if (heldDir != 0) {
					setDirectionAxis(heldDir, false);
				} else if (pressedDir != 0) {
					setDirectionAxis(pressedDir, false);
				} else if (remoteHeldDir != 0) {
					setDirectionStill(remoteHeldDir);
				} else if (remotePressedDir != 0) {
					setDirectionStill(remotePressedDir);
				}
				// A change of horizontal sign restarts the walk animation at once and skips the
				// done check this frame. Otherwise the command is re-sent only when the current
				// animation finishes: 8/9 for left/right, 6/7 for up/down, 0 when still.
				if (lastAnimDirection != motionSignX) {
					if (motionSignX < 0)
						sendCommand(8, 1);
					else if (motionSignX > 0)
						sendCommand(9, 1);
					else if (motionSignY < 0)
						sendCommand(6, 1);
					else if (motionSignY > 0)
						sendCommand(7, 1);
					else
						sendCommand(0, 1);
					lastAnimDirection = motionSignX;
					break;
				}
				if (sprite.isDone()) {
					if (motionSignX < 0)
						sendCommand(8, 1);
					else if (motionSignX > 0)
						sendCommand(9, 1);
					else if (motionSignY < 0)
						sendCommand(6, 1);
					else if (motionSignY > 0)
						sendCommand(7, 1);
					else
						sendCommand(0, 1);
				}
				break;

			// Dead. Once the death animation is done the game switches state through enterState.
			case 14:
				if (sprite.isDone())
					GraphicsUtil.enterState(Integer.MAX_VALUE, 2, 0);
				break;

			// Pushing state. pushFacing holds the facing set by setFacing. Moving along it with
			// both probe tiles 12 px beside the hit box free of tile 173 breaks free into state
			// 116 at full speed.
			case 104:
				if (heldDir != 0) {
					setDirectionAxis(heldDir, true);
					// Moving against pushFacing backs off at SLOW_SPEED. Moving along it tries to
					// break free. Any other axis input leaves speedX unchanged.
					if (motionSignX == -pushFacing) {
						speedX = GameConstants.SLOW_SPEED;
					} else if (motionSignX == pushFacing) {
						if (!isBlockingTile(getX() + bodyBox[0] - 12, getY() + bodyBox[1])
								&& !isBlockingTile(getX() + bodyBox[0] + bodyBox[2] + 12, getY() + bodyBox[1])) {
							pushRight = false;
							pushLeft = false;
							// Keys are cleared on the switch to 116, as on every exit to free
							// movement in this branch.
							GraphicsUtil.clearKeyStates();
							state = 116;
							speedX = GameConstants.MAX_SPEED;
							if (sprite.isDone()) {
								if (motionSignX < 0)
									sendCommand(8, 1);
								else
									sendCommand(9, 1);
							}
						} else {
							speedX = GameConstants.PUSH_SPEED;
						}
					}
					motionSignY = 0;
				} else if (pressedDir != 0) {
					// A fresh tap in any direction other than pushFacing is overridden: the actor
					// keeps being pushed along pushFacing.
					setDirectionAxis(pressedDir, true);
					if (motionSignX == pushFacing) {
						if (!isBlockingTile(getX() + bodyBox[0] - 12, getY() + bodyBox[1])
								&& !isBlockingTile(getX() + bodyBox[0] + bodyBox[2] + 12, getY() + bodyBox[1])) {
							pushRight = false;
							pushLeft = false;
							GraphicsUtil.clearKeyStates();
							state = 116;
							speedX = GameConstants.MAX_SPEED;
							if (sprite.isDone()) {
								if (motionSignX < 0)
									sendCommand(8, 1);
								else
									sendCommand(9, 1);
							}
						} else {
							speedX = GameConstants.PUSH_SPEED;
						}
					} else {
						motionSignX = pushFacing;
						speedX = GameConstants.PUSH_SPEED;
					}
					motionSignY = 0;
				} else {
					motionSignX = pushFacing;
					motionSignY = 0;
					speedX = GameConstants.PUSH_SPEED;
				}
				// Pushed from both sides at once, it stays in place horizontally.
				if (pushRight && pushLeft)
					motionSignX = 0;
				// The push animation follows GraphicsUtil.player's push flags, not this actor's.
				if (sprite.isDone()) {
					if (GraphicsUtil.player.pushLeft) {
						if (motionSignX < 0)
							sendCommand(10, 1);
						else
							sendCommand(3, 1);
					}
					if (GraphicsUtil.player.pushRight) {
						if (motionSignX > 0) {
							sendCommand(11, 1);
							break;
						}
						sendCommand(4, 1);
					}
				}
				break;

			// Pinned state. Holding any direction stops horizontal drift. Otherwise the actor is
			// carried along pushFacing at PUSH_SPEED.
			case 105:
				if (sprite.isDone()) {
					if (GraphicsUtil.player.pushLeft)
						sendCommand(3, 1);
					if (GraphicsUtil.player.pushRight)
						sendCommand(4, 1);
				}
				if (heldDir != 0) {
					motionSignX = 0;
					break;
				}
				motionSignX = pushFacing;
				motionSignY = 0;
				speedX = GameConstants.PUSH_SPEED;
				break;

			// Plays one animation in place, then returns to free movement with the still command.
			case 113:
				motionSignX = 0;
				if (sprite.isDone()) {
					state = 0;
					sendCommand(0, 1);
				}
				break;

			// Struggle meter. struggleMeter drains by 2 per frame and gains 50 per action press.
			// Reaching 120 escapes. Reaching 0, or 35 frames in the state (counted in the byte
			// struggleFrames), means death.
			case 114:
				struggleFrames++;
				motionSignY = 0;
				motionSignX = 0;
				// Example: from 60 with a press every frame, 60−2+50 = 108, then 108−2+50 = 156,
				// which reaches 120 on the second frame and escapes. With no presses, 60 drains in
				// 30 frames, before the 35-frame limit.
				if (struggleMeter < 120)
					struggleMeter -= 2;
				if (isActionPressed()) {
					struggleMeter += 50;
					if (altStruggleAnimation)
						sendCommand(12, 1);
					else
						sendCommand(13, 1);
				}
				if (struggleMeter >= 120) {
					struggleFrames = 0;
					struggleMeter = 120;
					state = 0;
					GraphicsUtil.clearKeyStates();
				} else if (struggleMeter <= 0 || struggleFrames >= 35) {
					struggleFrames = 0;
					sendCommand(2, 1);
					state = 14;
				}
				break;

			// Moves vertically at MAX_SPEED until getY() is within 300 to 312 px below the camera
			// top, then hands over to state 116.
			case 115:
				if (getY() < GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 300) {
					motionSignX = 0;
					motionSignY = 1;
					speedX = GameConstants.MAX_SPEED;
				} else if (getY() > GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 300 + 12) {
					motionSignX = 0;
					motionSignY = -1;
					speedX = GameConstants.MAX_SPEED;
				} else {
					motionSignY = 0;
					state = 116;
				}
				break;

			// Horizontal-only free movement at MAX_SPEED. Vertical input is ignored because
			// setDirectionAxis is called with horizontalOnly true.
			case 116:
				motionSignY = 0;
				speedX = GameConstants.MAX_SPEED;
				if (heldDir != 0)
					setDirectionAxis(heldDir, true);
				else if (pressedDir != 0)
					setDirectionAxis(pressedDir, true);
				else if (remoteHeldDir != 0)
					setDirectionStill(remoteHeldDir);
				else if (remotePressedDir != 0)
					setDirectionStill(remotePressedDir);
				if (sprite.isDone()) {
					if (motionSignX < 0)
						sendCommand(8, 1);
					else if (motionSignX > 0)
						sendCommand(9, 1);
					else
						sendCommand(0, 1);
				}
				break;

			// Same meter as state 114. The press animation plays at most once per 300 ms, a
			// finished animation falls back to still, and Actor.sharedCounter is zeroed on both
			// exits.
			case 117:
				struggleFrames++;
				motionSignY = 0;
				motionSignX = 0;
				if (struggleMeter < 120)
					struggleMeter -= 2;
				if (isActionPressed()) {
					struggleMeter += 50;
					if (System.currentTimeMillis() - lastStruggleAnimTime > 300L) {
						lastStruggleAnimTime = System.currentTimeMillis();
						sendCommand(27, 1);
					}
				} else if (sprite.isDone())
					sendCommand(0, 1);
				if (struggleMeter >= 120) {
					struggleFrames = 0;
					struggleMeter = 120;
					state = 0;
					GraphicsUtil.clearKeyStates();
					Actor.sharedCounter = 0;
				} else if (struggleMeter <= 0 || struggleFrames >= 35) {
					struggleFrames = 0;
					sendCommand(2, 1);
					state = 14;
					Actor.sharedCounter = 0;
				}
				break;

			default:
				break;
			}
			// Steps are speed × frameTime × 24 / 1000, so speedX 10 at 40 ms frames gives 9. fall
			// adds the scroll drift every frame whatever the input.
			int direction = facingDirection;
			int speed = speedX;
			slid = false;
			int snappedX = GraphicsUtil.toPixel(posX);
			int clampedSpeed = speed > GameConstants.MAX_SPEED ? GameConstants.MAX_SPEED : speed;
			int stepX = GraphicsUtil.frameTime * clampedSpeed * 24 / 1000;
			verticalStep = GraphicsUtil.frameTime * speedY * 24 / 1000;
			int fall = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
			// A dead actor neither moves nor drifts.
			if (health <= 0 || state == 14) {
				fall = 0;
				motionSignY = 0;
				motionSignX = 0;
			}
			// motionSignX and motionSignY act as the -1/0/1 sign of the x and y motion.
			setPosition(posX + stepX * motionSignX, posY + fall + verticalStep * motionSignY);
			// Keeps posY inside a window relative to cameraY: no lower than a fixed offset below
			// it, and no higher than the body box height below it.
			if (posY > GraphicsUtil.cameraY + 92160)
				posY = GraphicsUtil.cameraY + 92160;
			if (posY <= GraphicsUtil.cameraY + GraphicsUtil.toFixed(bodyBox[3]))
				posY = GraphicsUtil.cameraY + GraphicsUtil.toFixed(bodyBox[3]);
			// States 111 and 112 are one-frame jumps that place this actor 24 px left or right of
			// GraphicsUtil.player, then return to free movement.
			if (state == 111) {
				setPixelX(GraphicsUtil.toPixel(GraphicsUtil.player.posX) - 24);
				state = 0;
				GraphicsUtil.clearKeyStates();
			}
			if (state == 112) {
				setPixelX(GraphicsUtil.toPixel(GraphicsUtil.player.posX) + 24);
				state = 0;
				GraphicsUtil.clearKeyStates();
			}
			// When facing horizontally, snappedX becomes the centre of its 24 px column. For
			// example x 50 gives 50/24*24+12 = 60.
			if ((direction & 0x1010) != 0)
				snappedX = snappedX / 24 * 24 + 12;
			if ((direction & 0x2040) != 0)
				snappedX = snappedX / 24 * 24 + 12;
			// Probes the centre and four body-box corners. A hit while being pushed starts the
			// 1000 ms crush. The position is then snapped to the column centre if no snapped probe
			// touches tile 173, or shifted a whole 24 px tile away from the blocking side.
			if (!GraphicsUtil.noClip) {
				if ((GraphicsUtil.isSolid(getX(), getY())
						|| GraphicsUtil.isSolid(getX() + bodyBox[0], getY() + bodyBox[1])
						|| GraphicsUtil.isSolid(getX() + bodyBox[0] + bodyBox[2], getY() + bodyBox[1])
						|| GraphicsUtil.isSolid(getX() + bodyBox[0], getY())
						|| GraphicsUtil.isSolid(getX() + bodyBox[0] + bodyBox[2], getY())) && state != 14) {
					if (!crushed && (pushRight || pushLeft)) {
						crushTimer = 1000;
						crushed = true;
					}
					if (!isMarkedTile(snappedX + bodyBox[0], getY() + bodyBox[1])
							&& !isMarkedTile(snappedX + bodyBox[0] + bodyBox[2], getY() + bodyBox[1])
							&& !isMarkedTile(snappedX + bodyBox[0], getY())
							&& !isMarkedTile(snappedX + bodyBox[0] + bodyBox[2], getY())) {
						setPixelPosition(snappedX, GraphicsUtil.toPixel(posY));
					} else if (isBlockingTile(snappedX + bodyBox[0], getY() + bodyBox[1])) {
						setPixelPosition(GraphicsUtil.toPixel(posX) + 24, GraphicsUtil.toPixel(posY));
					} else if (isBlockingTile(snappedX + bodyBox[0] + bodyBox[2], getY() + bodyBox[1])) {
						setPixelPosition(GraphicsUtil.toPixel(posX) - 24, GraphicsUtil.toPixel(posY));
					} else {
						setPixelPosition(GraphicsUtil.toPixel(posX), GraphicsUtil.toPixel(posY));
					}
					syncCamera();
				}
			}
			// params[8] is a millisecond timer for looping sound 31. It restarts the sound when
			// the timer runs out and waits 5000 ms after a successful start, and it stops the
			// sound once dead.
			if (params[8] > 0)
				params[8] -= GraphicsUtil.frameTime;
			if (!isDead() && !GraphicsUtil.isSoundPlaying(31)) {
				if (params[8] <= 0) {
					GraphicsUtil.playSound(31);
					if (GraphicsUtil.isSoundPlaying(31)) {
						params[8] = 5000;
						return;
					}
				}
			} else if (isDead()) {
				GraphicsUtil.stopSound(31);
			}
			return;
		}
		// When advancePath reports false the rest of the frame is skipped, including followAnchor
		// and restoring the frame time.
		tickPending();
		if (!advancePath())
			return;
		// When isDebugVisible is false, only the anchor is updated.
		if (!isDebugVisible()) {
			followAnchor();
			return;
		}
		// A damage tick happens when poisonElapsed crosses a multiple of the interval: with a 1000
		// ms interval and 40 ms frames, 960 to 1000 changes the quotient from 0 to 1 and deals 1.
		// At 1 health or less it calls knockDown instead and disables further ticks.
		if (!isDead() && isPoisoned()) {
			poisonTimer -= GraphicsUtil.frameTime;
			int previousElapsed = poisonElapsed;
			poisonElapsed += GraphicsUtil.frameTime;
			// Reset well before int overflow.
			if (poisonElapsed >= 1073741823)
				poisonElapsed = 0;
			int interval;
			if (poisonType == 0) {
				// Type 0 poison ticks every 1000 ms whenever item 15 is in the inventory, whatever
				// interval was requested.
				if (findItemSlot(15) >= 0)
					interval = 1000;
				else
					interval = poisonInterval;
			} else
				interval = poisonInterval;
			if (interval > 0 && poisonElapsed / interval != previousElapsed / interval) {
				if (health <= 1) {
					knockDown(0, facingDirection, 1);
					poisonInterval = Integer.MAX_VALUE;
				} else {
					takeDamage(1);
				}
			}
			// Once the 1000 ms timer lapses, the interval goes back to none, so the next poison
			// call may set a longer one.
			if (!isPoisoned())
				poisonInterval = Integer.MAX_VALUE;
		}
		// Passive energy gain for the main player outside special mode: frameDelayMs × 400 / 1000,
		// for example 16 per 40 ms frame, capped by addEnergy.
		if (!GraphicsUtil.isSpecialMode() && this == GraphicsUtil.player)
			addEnergy(GraphicsUtil.frameDelayMs * 400 / 1000);
		int pressedDir = 0;
		int heldDir = 0;
		combatMode = false;
		enemiesOnScreen = false;
		enemyBehind = false;
		strongEnemyInReach = false;
		if (isControlled()) {
			// pressedDir is a direction pressed this frame, heldDir a held one (only when nothing was pressed
			// this frame); if heldDir is set, pressedDir is cleared, so exactly one of them drives this frame.
			if ((heldDir = readNewMoveKeys(pressedDir = readMoveKeys())) != 0)
				pressedDir = 0;
			// Keep the device while operating it (states 10/11) so cancelWait() still has a target.
			if (state != 10 && state != 11)
				device = null;
			// These are rebuilt by the scan just below, so stale references from the last frame
			// never reach the action handling.
			targetPoint = null;
			nearbyLever = null;
			nearbyWalker = null;
			nearbyPickup = null;
			nearbyCarryable = null;
			scanSurroundings(facingDirection, 60, 24);
			// Soft key 1002, released on touch while idle and not in game state 3, opens the
			// special menu or the energy menu. The key is consumed so it fires once.
			if (GraphicsUtil.canSelect && GraphicsUtil.pressedSoftKey != null && GraphicsUtil.pressedSoftKey.id == 1002
					&& GraphicsUtil.touchReleased && this == GraphicsUtil.player && !GraphicsUtil.isBusy()
					&& GraphicsUtil.currentState != 3) {
				GraphicsUtil.pressedSoftKey = null;
				GraphicsUtil.touchReleased = false;
				if (GraphicsUtil.isSpecialMode())
					GraphicsUtil.showSpecialMenu();
				else
					GraphicsUtil.showEnergyMenu(params[5]);
			}
			// Key 17, or a released touch on area 1004, uses the first slot holding item 1, else
			// 2, else 3, and only when its count is positive.
			if ((GraphicsUtil.isKeyDown(17) && !isDead()) || GraphicsUtil.pressedArea != null
					&& GraphicsUtil.pressedArea.id == 1004 && GraphicsUtil.touchReleased && GraphicsUtil.itemsEnabled) {
				GraphicsUtil.pressedArea = null;
				GraphicsUtil.touchReleased = false;
				int slot;
				if ((slot = findItemSlot(1)) < 0 && (slot = findItemSlot(2)) < 0)
					slot = findItemSlot(3);
				if (slot >= 0) {
					if (inventory[slot][1] > 0)
						useItem(slot);
				}
			}
		}
		// A case that ends with break stateHandling skips the generic input handling below. Only
		// states 0, 9 and 5 (and 5 only through a plain break) fall through into it.
		stateHandling: {
			switch (state) {
			case 0:
			case 9:
				break;

			case 3:
				if (moveTimer <= -1)
					moveTimer += GraphicsUtil.frameTime;
				// Continues walking unless the held key reverses an axis. Facing right (0x2040)
				// with left (0x1010) held puts both horizontal bits in the union, so (u & 0x3050)
				// ^ 0x3050 is 0 and the test fails.
				if (heldDir != 0 && ((heldDir | facingDirection) & 0xd04 ^ 0xd04) != 0
						&& ((heldDir | facingDirection) & 0x3050 ^ 0x3050) != 0) {
					setDirection(heldDir);
					setState(3);
					break stateHandling;
				}
				if (GraphicsUtil.pressedArea != null && !GraphicsUtil.touchReleased) {
					if (((heldDir | facingDirection) & 0xd04 ^ 0xd04) != 0 && ((heldDir | facingDirection) & 0x3050 ^ 0x3050) != 0)
						break stateHandling;
					// moveTimer counts up from a negative delay. Once it passes -1 the run
					// continues (state 4); before that it stops (state 5).
					if (moveTimer >= -1) {
						setState(4);
						break stateHandling;
					}
					setState(5);
					break stateHandling;
				}
				if (moveTimer >= -1) {
					setState(4);
					break stateHandling;
				}
				setState(5);
				break stateHandling;

			case 4:
				// Run-out. setState applies −20 per call, so a stop starting from 50 reaches 0 in
				// three calls. A fresh press only turns the facing, and zero speed moves on to
				// coasting.
				if (heldDir == 0) {
					if (pressedDir != 0)
						setDirection(pressedDir);
					if (speedX == 0 && speedY == 0) {
						coastFrames = 8;
						setState(5);
						break stateHandling;
					}
					setState(4);
					break stateHandling;
				}
				// Resuming from a run-out gives speed 50 on the facing's axes before re-entering
				// the walk.
				setDirection(heldDir);
				if ((facingDirection & 0x3050) != 0)
					speedX = 50;
				if ((facingDirection & 0xd04) != 0)
					speedY = 50;
				setState(3);
				break stateHandling;

			case 5:
				// Counts down the frames set when the run-out ended, then settles into idle or
				// combat stance.
				if (coastFrames > 0) {
					coastFrames--;
					if (coastFrames <= 0) {
						if (!combatMode) {
							setState(0);
							break;
						}
						setState(9);
					}
				}
				break;

			// Aiming. Keys that point at another occupied octant switch target groups. A held
			// key toward an empty octant drops into aim-walk (state 7).
			case 6: {
				updateAiming(this, facingDirection, true, true);
				if (currentTarget(true) != null) {
					// With no direction held, the facing keeps tracking the current target.
					if ((heldDir & 0x3d5f) == 0) {
						aimOctant = directionToOctant(faceTowards(this, currentTarget(true), true));
						updateAnimation();
					}
					// Fire first tries the trigger point, then the lever, walker and pickup, and
					// only shoots at the target when none of them takes it.
					if (fireRequested) {
						if (targetPoint != null && targetPoint.updateAction()
								|| nearbyLever != null && nearbyLever.tryAttack())
							break stateHandling;
						if (nearbyWalker != null && nearbyWalker.tryUse()) {
							nearbyWalker = null;
							break stateHandling;
						}
						if (nearbyPickup != null) {
							setState(103);
							break stateHandling;
						}
						aimOctant = directionToOctant(faceTowards(this, currentTarget(true), true));
						setState(22);
						break stateHandling;
					}
					// A direction toward another octant that holds enemies switches the target
					// group. A press toward an empty or the same octant is ignored.
					if ((pressedDir & 0x3d5f) != 0) {
						int octant;
						if ((octant = directionToOctant(pressedDir)) != aimOctant && octantCounts[octant] != 0) {
							setDirection(pressedDir);
							aimOctant = octant;
							collectTargets(this);
							setState(6);
						}
						break stateHandling;
					}
					if ((heldDir & 0x3d5f) != 0) {
						int octant;
						if ((octant = directionToOctant(heldDir)) != aimOctant && octantCounts[octant] != 0) {
							setDirection(heldDir);
							aimOctant = octant;
							collectTargets(this);
							setState(6);
						} else {
							setDirection(heldDir);
							setState(7);
						}
					}
					break stateHandling;
				}
				// No target: a pressed direction starts walking, and when the facing octant is
				// empty the actor goes idle, facing the aim octant.
				if ((pressedDir & 0x3d5f) != 0) {
					setDirection(pressedDir);
					setState(3);
					break stateHandling;
				}
				int octant = directionToOctant(facingDirection);
				if (octantCounts[octant] <= 0) {
					setDirection(octantToDirection());
					setState(0);
				}
				break stateHandling;
			}

			case 7:
				// Aim-walk: the aim octant follows the target while held keys move the actor.
				// Releasing the keys returns to standing aim (6), and losing the target switches
				// to plain walking.
				updateAiming(this, facingDirection, true, false);
				if (currentTarget(true) != null) {
					aimOctant = directionToOctant(faceTowards(this, currentTarget(true), true));
					updateAnimation();
					if (heldDir != 0) {
						setDirection(heldDir);
						if ((moveTimer += GraphicsUtil.frameTime) >= -1) {
							setState(3);
							break stateHandling;
						}
						setState(7);
						break stateHandling;
					}
					setState(6);
					break stateHandling;
				}
				if (heldDir != 0)
					setDirection(heldDir);
				setState(3);
				break stateHandling;

			case 8:
				// Re-entering state 8 each frame runs setState's per-frame attack code, which
				// deals hits and chains combos. The state leaves 8 only when the sprite finishes.
				setState(8);
				if (sprite.isDone()) {
					if (combatMode)
						setState(9);
					else
						setState(0);
				}
				break stateHandling;

			case 10:
				// While operating a device: action cancels the wait, a held direction that the
				// device accepts starts a step (11), and death cancels and goes to state 13.
				if (isActionPressed()) {
					device.cancelWait();
				} else if (heldDir != 0) {
					if (device.tryStep(heldDir))
						setState(11);
				} else {
					setState(10);
				}
				if (isDead()) {
					device.cancelWait();
					setState(13);
				}
				break stateHandling;

			case 11:
				// Re-entered every frame so setState keeps the actor aligned to the device.
				setState(11);
				break stateHandling;

			case 12:
				// Combat-stance walk: the same reversal test as walking. When combatMode drops, it
				// becomes a plain walk.
				if (heldDir != 0 && ((heldDir | facingDirection) & 0xd04 ^ 0xd04) != 0
						&& ((heldDir | facingDirection) & 0x3050 ^ 0x3050) != 0) {
					setDirection(heldDir);
					setState(12);
				} else
					setState(9);
				if (!combatMode)
					setState(3);
				break stateHandling;

			case 13:
				// waitTimer starts at 500 on entry, so this state lasts at least that long and
				// until the animation ends. Then it moves to recovery (15) or death (14).
				waitTimer -= GraphicsUtil.frameTime;
				if (sprite.isDone() && waitTimer < 0) {
					if (!isDead())
						setState(15);
					else
						setState(14);
				}
				break stateHandling;

			case 15:
				if (sprite.isDone())
					setState(9);
				break stateHandling;

			case 18:
				// Halves the pixel gap each frame. From y 100 to 120 that gives 110, 115, 117 and
				// 118, and at 2 px away it snaps. Only the y gap is tested.
				setPixelPosition(getX() + (slideTarget[0] - getX() >> 1), getY() + (slideTarget[1] - getY() >> 1));
				if (Math.abs(getY() - slideTarget[1]) <= 2) {
					setPixelPosition(slideTarget[0], slideTarget[1]);
					setState(0);
				}
				break stateHandling;

			case 21: {
				Actor follow;
				if ((follow = followTarget) == null) {
					setState(0);
					break stateHandling;
				}
				// Chases at speed 300 and stops inside 48 px, since 2304 is 48 squared.
				followSpeed = 300;
				steerTowards(this, follow.getX(), follow.getY());
				setState(21);
				if (GraphicsUtil.pointDistanceSq(this, follow) < 2304) {
					followSpeed = 0;
					setState(0);
				}
				if (followSpeed > 0) {
					int startX = posX;
					int startY = posY;
					// params[0] and params[1] hold the direction components that steerTowards
					// wrote. Each step is component × frameTime × speed / 1000.
					int stepX = params[0] * GraphicsUtil.frameTime * followSpeed / 1000;
					int stepY = params[1] * GraphicsUtil.frameTime * followSpeed / 1000;
					int destX = startX + stepX;
					int destY = startY + stepY;
					if (!GraphicsUtil.isSolid(GraphicsUtil.toPixel(destX), GraphicsUtil.toPixel(destY))) {
						updateAnimation();
						setPosition(destX, destY);
						lastStep = 0;
					} else {
						// walk around the obstacle one pixel at a time
						for (int attempt = 8; attempt > 0; attempt--) {
							int signX = 0;
							int signY = 0;
							if (params[0] > 0)
								signX = 1;
							else if (params[0] < 0)
								signX = -1;
							if (params[1] > 0)
								signY = 1;
							else if (params[1] < 0)
								signY = -1;
							// lastStep records the previous nudge, ±1 for x and ±2 for y. A nudge
							// is skipped when it would add up to zero with lastStep, so the actor
							// does not bounce straight back.
							int sideStep = lastStep;
							if (signX > 0)
								sideStep = 1;
							else if (signX < 0)
								sideStep = -1;
							int pixelX = getX();
							int pixelY = getY();
							step: {
								if (signX != 0) {
									if (!GraphicsUtil.isSolid(pixelX + sideStep, pixelY) && lastStep + sideStep != 0) {
										setPixelX(pixelX + sideStep);
										lastStep = sideStep;
										break step;
									}
								}
								if (signY != 0 && !GraphicsUtil.isSolid(pixelX, pixelY + signY / Math.abs(signY))
										&& lastStep + (signY << 1) / Math.abs(signY) != 0) {
									setPixelY(pixelY + signY / Math.abs(signY));
									lastStep = (signY << 1) / Math.abs(signY);
								} else if (GraphicsUtil.isSolid(pixelX + sideStep, pixelY) && !GraphicsUtil.isSolid(pixelX, pixelY + sideStep)) {
									setPixelY(pixelY + sideStep);
									lastStep = sideStep << 1;
								} else {
									if (signY != 0) {
										if (!GraphicsUtil.isSolid(pixelX - sideStep, pixelY) && GraphicsUtil.isSolid(pixelX, pixelY + signY / Math.abs(signY))) {
											setPixelX(pixelX - sideStep);
											lastStep = -signY / Math.abs(signY);
											break step;
										}
									}
									if (GraphicsUtil.isSolid(pixelX + sideStep, pixelY) && !GraphicsUtil.isSolid(pixelX, pixelY - sideStep)) {
										setPixelY(pixelY - sideStep);
										lastStep = sideStep * -2;
									} else if (signY != 0) {
										if (!GraphicsUtil.isSolid(pixelX + sideStep, pixelY)) {
											if (GraphicsUtil.isSolid(pixelX, pixelY + signY / Math.abs(signY))) {
												setPixelX(pixelX + sideStep);
												lastStep = signY / Math.abs(signY);
											}
										}
									}
								}
							}
							// Cancels any nudge that would leave the 12 px margin around the map.
							if (getX() < 12 || getX() > GraphicsUtil.mapWidth() - 12)
								setPixelX(pixelX);
							if (getY() < 12 || getY() > GraphicsUtil.mapHeight() - 12)
								setPixelY(pixelY);
							// Makes up to 8 one-pixel nudges, stopping early once a full step
							// toward the leader is clear again.
							int nextX = posX;
							int nextY = posY;
							steerTowards(this, follow.getX(), follow.getY());
							setState(21);
							int nextStepX = params[0] * GraphicsUtil.frameTime * followSpeed / 1000;
							int nextStepY = params[1] * GraphicsUtil.frameTime * followSpeed / 1000;
							if (!GraphicsUtil.isSolid(GraphicsUtil.toPixel(nextX + nextStepX), GraphicsUtil.toPixel(nextY + nextStepY)))
								break;
						}
					}
				}
				break stateHandling;
			}

			case 22: {
				CombatUnit lockedTarget = (CombatUnit) previousTarget;
				// A shotTarget takes a type 3 hit at power 1000 from the horizontal side.
				// Otherwise the locked aim target takes type 10 at shotPower, but only when a fire
				// request is pending and shotHits says the shot connects.
				if (shotTarget != null) {
					CombatUnit hitEnemy = shotTarget;
					markShot(hitEnemy);
					hitEnemy.takeHit(3, horizontalDirection(facingDirection), 1000);
					shotTarget = null;
				} else if (lockedTarget != null && fireRequested && shotHits) {
					markShot(lockedTarget);
					lockedTarget.takeHit(10, octantToDirection(), shotPower);
					fireRequested = false;
				}
				// A held direction cancels the shot into walking.
				if (heldDir != 0) {
					setDirection(heldDir);
					setState(3);
					break stateHandling;
				}
				// After the shot animation, the controlled player goes back to aiming and a
				// companion goes back to AI aiming.
				if (sprite.isDone()) {
					if (isControlled())
						setState(6);
					else
						setState(24);
				}
				break stateHandling;
			}

			case 24: {
				updateAiming(this, facingDirection, true, false);
				// AI gunner. It rejoins the leader when farther than 96 px (9216 is 96 squared).
				// Otherwise it fires on a straight target after the waitTimer delay set on
				// entering state 24.
				boolean farFromLeader = false;
				// Cleared every frame so that a companion shot fires only on the frame its timer
				// expires.
				fireRequested = false;
				if (isFollowing()) {
					if (followTarget != null) {
						if (GraphicsUtil.pointDistanceSq(this, followTarget) > 9216)
							farFromLeader = true;
					}
				}
				if (farFromLeader) {
					setState(21);
					break stateHandling;
				}
				if (hasStraightTarget()) {
					waitTimer -= GraphicsUtil.frameTime;
					if (waitTimer <= 0) {
						fireRequested = true;
						shotHits = true;
						// AI shots always connect, at a fixed power of 30.
						shotPower = 30;
						aimOctant = directionToOctant(faceTowards(this, currentTarget(true), true));
						setState(22);
						// The next shot delay comes from random.nextInt() % 3, which can be
						// negative in Java, then plus 1 and times 1000.
						waitTimer = (GraphicsUtil.random.nextInt() % 3 + 1) * 1000;
					}
					break stateHandling;
				}
				// With no enemies left in the facing octant, the companion gives up and faces the
				// aim octant idle.
				int octant = directionToOctant(facingDirection);
				if (octantCounts[octant] <= 0) {
					setDirection(octantToDirection());
					setState(0);
				}
				break stateHandling;
			}

			case 100:
				// When the knockback animation ends, a dead actor goes to state 13 (kinds 0/1) or
				// 14 (kind 2). A living one goes to combat stance (9) or recovery (15).
				if (sprite.isDone()) {
					applyDirection(facingDirection);
					if (isDead()) {
						if (attackKind != 2) {
							setState(13);
							break stateHandling;
						}
						setState(14);
						break stateHandling;
					}
					if (attackKind != 2) {
						setState(9);
						break stateHandling;
					}
					setState(15);
					break stateHandling;
				}
				// Kinds 0/1 slide 1536 fixed units every frame. Kind 2 slides 2560 only on sprite
				// frames 1 to 5.
				applyDirection(knockbackDirection);
				if (attackKind != 2) {
					moveInDirection(knockbackDirection, 1536, 0, 0);
					break stateHandling;
				}
				if (sprite.frame >= 1 && sprite.frame < 6)
					moveInDirection(knockbackDirection, 2560, 0, 0);
				break stateHandling;

			case 103:
				// On completion the pickup's template id (params[6]) goes into the inventory, its
				// linked triggers fire, and it is deactivated.
				if (sprite.isDone()) {
					if (nearbyPickup != null) {
						Actor pickup = nearbyPickup;
						pickUpItem(pickup.params[6]);
						Actor.triggerLinked(pickup.params[4], pickup.params[5], pickup.params[3], -1, -1);
						pickup.deactivate();
					}
					setState(0);
				}
				break stateHandling;

			case 107:
				// A finished lift leads to carrying (108) only if the object is really held and
				// not frozen.
				if (sprite.isDone()) {
					if (carried.isHeld() && !carried.isFrozen()) {
						setState(108);
						break stateHandling;
					}
					setState(0);
					break stateHandling;
				}
				if (carried != null && !carried.isFrozen()) {
					// sprite.frame indexes the 7-row table directly, so the lift animation's
					// frames must stay below 7.
					if (pickUpOffsets[sprite.frame].length > 0) {
						if (!carried.isHeld())
							carried.grab();
						int[] hold = pickUpOffsets[sprite.frame];
						carried.setHoldOffset(hold[0], hold[1], hold[2], sideIndex(facingDirection) == 1);
					}
				}
				break stateHandling;

			case 108: {
				setState(108);
				// Turning across sides flips carried.params[9], so the held object mirrors with
				// the player.
				int previousDirection = facingDirection;
				if (pressedDir != 0) {
					setDirection(pressedDir);
					setState(state);
				} else if (heldDir != 0) {
					setDirection(heldDir);
					setState(109);
				}
				if (sideIndex(previousDirection) != sideIndex(facingDirection)) {
					carried.params[9] = -carried.params[9];
				}
				// The action button releases the object and starts the throw animation.
				if (isActionPressed() && carried != null) {
					carried.release();
					setState(110);
				}
				break stateHandling;
			}

			case 109:
				// Carry-walk with the same reversal test as walking. Releasing or reversing
				// returns to standing carry.
				if (heldDir != 0 && ((heldDir | facingDirection) & 0xd04 ^ 0xd04) != 0
						&& ((heldDir | facingDirection) & 0x3050 ^ 0x3050) != 0) {
					setDirection(heldDir);
					setState(109);
					break stateHandling;
				}
				setState(108);
				break stateHandling;

			case 110:
				// When a frame's row is empty the object is thrown from this actor and the
				// reference is dropped, so the throw happens once.
				if (sprite.isDone()) {
					setState(0);
					break stateHandling;
				}
				if (carried != null) {
					if (throwOffsets[sprite.frame].length > 0) {
						int[] hold = throwOffsets[sprite.frame];
						carried.setHoldOffset(hold[0], hold[1], hold[2], sideIndex(facingDirection) == 1);
					} else if (carried.isHeld()) {
						carried.throwFrom(this);
						carried = null;
					}
				}
				break stateHandling;

			default:
				break stateHandling;
			}
			// Generic handling for states 0, 9 and 5: refresh aim, then pick a resting state
			// before reading input.
			updateAiming(this, facingDirection, false, false);
			idle: {
				// With subState 1 and enemies in the facing octant the actor enters aiming.
				// Otherwise it rests in combat stance or idle.
				if (enemiesOnScreen && subState == 1) {
					int octant = directionToOctant(facingDirection);
					if (octantCounts[octant] > 0) {
						setState(6);
						break idle;
					}
				}
				if (combatMode && subState != 1)
					setState(9);
				else
					setState(0);
			}
			// A fresh press away from the facing, with an enemy behind, starts an attack (setState
			// picks the backward 205) instead of turning.
			if (pressedDir == 0 || !isPressingBackward() || !enemyBehind) {
				if (heldDir != 0) {
					setDirection(heldDir);
					if (combatMode && subState != 1)
						setState(12);
					else
						setState(3);
				} else if (pressedDir != 0) {
					setDirection(pressedDir);
					setState(state);
				} else if (isActionPressed() && (targetPoint == null || !targetPoint.updateAction())
						&& (nearbyLever == null || !nearbyLever.tryAttack())) {
					// Action order after the trigger point and lever: walker, device, pickup,
					// carryable, then with subState 1 a shot at shotTarget facing its side, and
					// finally a melee attack.
					if (nearbyWalker != null && nearbyWalker.tryUse())
						nearbyWalker = null;
					else if (device != null)
						device.requestWait();
					else if (nearbyPickup != null)
						setState(103);
					else if (nearbyCarryable != null) {
						setState(107);
						carried = nearbyCarryable;
					} else if (shotTarget != null && subState == 1) {
						if (shotTarget.getX() - getX() > 0)
							setDirection(4112);
						else
							setDirection(8256);
						setState(22);
					} else {
						setState(8);
					}
				}
			} else {
				setState(8);
			}
			// Followers beyond 96 px chase the leader. Otherwise in subState 1 with only diagonal
			// or off-axis enemies, they turn to the first single direction whose octant is
			// occupied and start AI aiming.
			if (isFollowing()) {
				Actor follow;
				if ((follow = followTarget) != null && GraphicsUtil.pointDistanceSq(this, follow) > 9216) {
					setState(21);
				} else {
					if (subState == 1 && !hasStraightTarget() && offAxisCount > 0) {
						for (int n = 0; n < directions.length; n++) {
							int octant;
							if ((octant = directionToOctant(directions[n])) != aimOctant
									&& octantCounts[octant] != 0) {
								setDirection(directions[n]);
								aimOctant = octant;
								collectTargets(this);
								setState(24);
								break;
							}
						}
					}
					if (subState == 1) {
						int octant = directionToOctant(facingDirection);
						if (octantCounts[octant] > 0)
							setState(24);
					}
				}
			}
		}
		int frameTime = GraphicsUtil.frameTime;
		// stoppedTime accumulates time spent fully stopped, and resets as soon as there is any
		// speed.
		if (speedX == 0 && speedY == 0)
			stoppedTime += frameTime;
		else
			stoppedTime = 0;
		// Moves by speed × frameTime per axis with a corner-slide step that grows with frameTime.
		// moveInDirection sets the actual movement direction from the motion signs.
		moveInDirection(facingDirection, speedX * frameTime, speedY * frameTime, GraphicsUtil.toPixel(frameTime * 25600 / 1000));
		// Aim states face the aim octant after moving, so the body turns toward the target and not
		// toward the keys.
		if (state == 7 || state == 6)
			setDirection(octantToDirection());
		if (isDebugVisible() && GraphicsUtil.isSpecialMode())
			GraphicsUtil.frameTime = savedFrameTime;
		followAnchor();
	}

	public final void reset() {
		// Assist mode restarts at base speeds with no motion and returns before any normal-path
		// reset.
		if (GraphicsUtil.assistMode) {
			state = 0;
			lastAnimDirection = 0;
			speedX = GameConstants.BASE_SPEED_X;
			speedY = GameConstants.BASE_SPEED_Y;
			moveTimer = 0;
			motionSignX = 0;
			motionSignY = 0;
			crushTimer = 0;
			return;
		}
		state = 0;
		lastAnimDirection = 0;
		speedX = 0;
		speedY = 0;
		moveTimer = 0;
		motionSignX = 1;
		motionSignY = 1;
		// params[0] and params[1] are the follow direction. A positive params[6] link is unlinked
		// from the follower list.
		params[0] = 0;
		params[1] = 0;
		if (params[6] > 0)
			GraphicsUtil.unlinkFollower(ownerId, params[6]);
		setState(state);
		resetPoison();
		// Forces updateAnimation to send a command even if the idle animation matches the cached
		// one.
		currentAnim = -1;
		updateAnimation();
	}

	final boolean takeDamage(int amount) {
		// Returns false and changes nothing while invincible. Health is floored at 0, and the
		// state is left for the caller to change.
		if (GraphicsUtil.invincible)
			return false;
		health -= amount;
		if (health < 0)
			health = 0;
		return true;
	}

	final void resetPoison() {
		poisonTimer = 0;
		poisonElapsed = 0;
		poisonInterval = Integer.MAX_VALUE;
		poisonType = 0;
	}

	final boolean poison(int interval) {
		return poisonWithType(interval, 0);
	}

	final boolean poisonWithType(int interval, int type) {
		// Non-positive intervals and actors in knockback are rejected. Each call refreshes the
		// 1000 ms timer, and the interval only shortens: poison(800), then poison(500), then
		// poison(900) leaves 500.
		if (interval <= 0)
			return false;
		if (100 == state)
			return false;
		poisonType = type;
		if (!isPoisoned())
			poisonElapsed = 0;
		poisonTimer = 1000;
		if (interval < poisonInterval)
			poisonInterval = interval;
		return true;
	}

	final boolean isPoisoned() {
		if (poisonTimer > 0)
			return true;
		else
			return false;
	}

	/**
	 * kind is the knockback kind (attackKind 0–2, chosen by updateAnimation) and direction the push
	 * direction. It does nothing while already knocked back or dead. A held object is dropped.
	 */
	final boolean knockDown(int kind, int direction, int damage) {
		if (100 == state)
			return false;
		if (isDead())
			return false;
		// Damage is applied before the state change. setState(100) leaves state 11 unchanged, and
		// in state 10 it cancels the device wait first.
		takeDamage(damage);
		attackKind = kind;
		setState(100);
		knockbackDirection = direction;
		if (carried != null && carried.isHeld()) {
			carried.place(this);
			carried = null;
		}
		return true;
	}

	final boolean slideTo(int x, int y) {
		// Refused while already sliding. Once in state 18, setState accepts only 0, which state 18
		// sets on arrival.
		if (state == 18)
			return false;
		slideTarget[0] = x;
		slideTarget[1] = y;
		setState(18);
		return true;
	}

	private boolean heal(int amount) {
		// A dead actor gets no health, but the cap at params[3] still applies.
		if (health > 0)
			health += amount;
		if (health > params[3])
			health = params[3];
		return true;
	}

	final boolean addHealth(int amount) {
		// Capped at a fixed 100, not at params[3] like heal.
		health += amount * 100 / 100;
		if (health > 100)
			health = 100;
		return true;
	}

	private boolean addEnergy(int amount) {
		params[5] += amount;
		if (params[5] > params[4])
			params[5] = params[4];
		return true;
	}

	final void setFollowTarget(Actor followTarget, int linkId) {
		// Bit 0 of params[2] marks a follower, and params[6] stores the link id that reset
		// unlinks.
		params[2] |= 1;
		params[6] = linkId;
		this.followTarget = followTarget;
	}

	final void clearFollowTarget() {
		params[2] &= ~1;
		params[6] = -1;
		followTarget = null;
	}

	private void steerTowards(Actor actor, int targetX, int targetY) {
		// computeDirection's components go into params[0] and params[1], which state 21 multiplies
		// into steps. The facing then takes one axis, preferring horizontal.
		int[] dir = GraphicsUtil.computeDirection(actor.getX(), actor.getY(), targetX, targetY, true);
		actor.params[0] = dir[0];
		actor.params[1] = dir[1];
		if (dir[0] != 0 || dir[1] != 0) {
			if (params[0] != 0 || params[1] != 0) {
				facingDirection = 0;
				if (params[0] > 0) {
					facingDirection |= 0x2040;
					return;
				}
				if (params[0] < 0) {
					facingDirection |= 0x1010;
					return;
				}
				if (params[1] > 0) {
					facingDirection |= 0x900;
					return;
				}
				if (params[1] < 0)
					facingDirection |= 0x404;
			}
		}
	}

	/**
	 * Moves in chunks of at most 3072 fixed units per axis, so a long frame cannot jump over a
	 * solid tile. It returns false when blocked; after a block it either snaps to the cell centre
	 * or slides around a corner by slideStep.
	 */
	private boolean moveInDirection(int direction, int distX, int distY, int slideStep) {
		boolean inBounds = true;
		slid = false;
		int chunkX;
		int chunkY;
		// Each loop uses a chunk of at most 3072 per axis, so a 7000-unit move checks solidity
		// after 3072, 6144 and 7000.
		for (; distX > 0 || distY > 0; distX -= chunkX, distY -= chunkY) {
			int pixelX = GraphicsUtil.toPixel(posX);
			int pixelY = GraphicsUtil.toPixel(posY);
			chunkX = distX > 3072 ? 3072 : distX;
			chunkY = distY > 3072 ? 3072 : distY;
			int nextX = posX + chunkX * motionSignX;
			int nextY = posY + chunkY * motionSignY;
			// A chunk that would enter the 12 px map margin is dropped on that axis, and inBounds
			// stops corner sliding later.
			if (GraphicsUtil.toPixel(nextX) < 12 || GraphicsUtil.toPixel(nextX) > GraphicsUtil.mapWidth() - 12) {
				nextX = posX;
				inBounds = false;
			}
			if (GraphicsUtil.toPixel(nextY) < 12 || GraphicsUtil.toPixel(nextY) > GraphicsUtil.mapHeight() - 12) {
				nextY = posY;
				inBounds = false;
			}
			setPosition(nextX, nextY);
			// pixelX and pixelY become the fallback cell centres for the axes being moved along,
			// taken from the position before this chunk.
			if ((direction & 0x404) != 0)
				pixelY = pixelY / 24 * 24 + 12;
			if ((direction & 0x900) != 0)
				pixelY = pixelY / 24 * 24 + 12;
			if ((direction & 0x1010) != 0)
				pixelX = pixelX / 24 * 24 + 12;
			if ((direction & 0x2040) != 0)
				pixelX = pixelX / 24 * 24 + 12;
			if (!GraphicsUtil.noClip && GraphicsUtil.isSolid(getX(), getY())) {
				// A horizontal mover whose column is free is pulled back onto the row centre and
				// stops. A vertical mover is pulled back onto the column centre.
				if ((direction & 0x3050) != 0) {
					if (!GraphicsUtil.isSolid(getX(), pixelY)) {
						setPixelY(pixelY);
						syncCamera();
						return false;
					}
				}
				if ((direction & 0xd04) != 0 && !GraphicsUtil.isSolid(pixelX, getY())) {
					setPixelX(pixelX);
				} else {
					if (inBounds) {
						// slide around corners
						if ((direction & 0xd04) != 0) {
							// Distances to the neighbouring column probes: for pixelX 50, abs is
							// 10 and abs1 is 14, so the probes land at 60 and 36.
							int abs = Math.abs(24 - (pixelX - 12 - (pixelX - 12) / 24 * 24));
							int abs1 = Math.abs(pixelX + 12 - (pixelX + 12) / 24 * 24);
							if (abs == 0)
								abs = 12;
							if (!GraphicsUtil.isSolid(pixelX + abs, getY())) {
								setPixelPosition(pixelX + slideStep, pixelY);
								slid = true;
							} else if (!GraphicsUtil.isSolid(pixelX - abs1, getY())) {
								setPixelPosition(pixelX - slideStep, pixelY);
								slid = true;
							}
						}
						if ((direction & 0x3050) != 0) {
							int abs = Math.abs(pixelY + 12 - (pixelY + 12) / 24 * 24);
							int abs1 = Math.abs(24 - (pixelY - 12 - (pixelY - 12) / 24 * 24));
							if (!GraphicsUtil.isSolid(getX(), pixelY + abs1)) {
								setPixelPosition(pixelX, pixelY + slideStep);
								slid = true;
							} else if (!GraphicsUtil.isSolid(getX(), pixelY - abs)) {
								setPixelPosition(pixelX, pixelY - slideStep);
								slid = true;
							}
						}
					}
					// With no free side to slide toward, it snaps back to the pre-chunk cell
					// centre.
					if (!slid)
						setPixelPosition(pixelX, pixelY);
				}
				syncCamera();
				return false;
			}
		}
		syncCamera();
		return true;
	}

	private void syncCamera() {
		// Only the main player moves the camera.
		if (GraphicsUtil.player == this)
			GraphicsUtil.constrainMove(this, getX(), getY(), true);
	}

	private static boolean isMarkedTile(int x, int y) {
		// Both checks test tile id 173, one with the vertical and one with the horizontal blocking
		// test.
		return GraphicsUtil.isBlockedVertical(x, y, 173);
	}

	private static boolean isBlockingTile(int x, int y) {
		return GraphicsUtil.isBlockedHorizontal(x, y, 173);
	}

	/**
	 * Only the axes named in direction change sign. Calling it with up alone keeps the previous
	 * motionSignX.
	 */
	private void setDirection(int direction) {
		this.facingDirection = direction;
		if ((this.facingDirection & 0x1010) != 0)
			motionSignX = -1;
		else if ((this.facingDirection & 0x2040) != 0)
			motionSignX = 1;
		if ((this.facingDirection & 0x404) != 0)
			motionSignY = -1;
		else if ((this.facingDirection & 0x900) != 0)
			motionSignY = 1;
	}

	private void setDirectionAxis(int direction, boolean horizontalOnly) {
		this.facingDirection = direction;
		// Both signs are cleared first and horizontal wins, so up plus left gives X −1 and Y 0.
		// With horizontalOnly, a vertical-only direction leaves the actor still.
		motionSignX = 0;
		motionSignY = 0;
		if ((this.facingDirection & 0x1010) != 0) {
			motionSignX = -1;
			motionSignY = 0;
		} else if ((this.facingDirection & 0x2040) != 0) {
			motionSignX = 1;
			motionSignY = 0;
		} else if ((this.facingDirection & 0x404) != 0 && !horizontalOnly)
			motionSignY = -1;
		else if ((this.facingDirection & 0x900) != 0 && !horizontalOnly)
			motionSignY = 1;
	}

	private void setDirectionStill(int direction) {
		// Turns without moving: zeroes the sign on each axis the direction names and keeps the
		// other axis.
		this.facingDirection = direction;
		if ((this.facingDirection & 0x1010) != 0)
			motionSignX = 0;
		else if ((this.facingDirection & 0x2040) != 0)
			motionSignX = 0;
		if ((this.facingDirection & 0x404) != 0)
			motionSignY = 0;
		else if ((this.facingDirection & 0x900) != 0)
			motionSignY = 0;
	}

	final void setFacing(int direction) {
		pushFacing = direction;
		motionSignX = direction;
	}

	/**
	 * direction is the facing and reach the forward reach in px. Each call rebuilds the reach, breakable, hit
	 * and damageable lists. Only the first trigger point, lever, obstacle and pickup found are
	 * kept. During attack 202, reach grows to 105.
	 */
	private void scanSurroundings(int direction, int reach, int height) {
		// Walks the active list of this actor's bucket, reading next before handling each node.
		Actor actor = Actor.activeList[bucket];
		enemiesInReachCount = 0;
		breakableCount = 0;
		hitTargetCount = 0;
		damageableCount = 0;
		visibleEnemyCount = 0;
		// The view origin and the 640 x 360 test below decide which units count as on screen.
		int viewLeft = Animation.layerInfo[0][12];
		int viewTop = Animation.getLayerScrollY(0);
		int behind = oppositeDirection();
		boolean harmlessNearby = false;
		if (state == 8 && attackKind == 202)
			reach = 105;
		Actor next;
		for (; actor != null; actor = next) {
			next = actor.next;
			if (!actor.isFrozen()) {
				if (actor.type == 12) {
					CombatUnit unit;
					if (!(unit = (CombatUnit) actor).isAiming() && !unit.isDying() && !unit.isDefeated() && unit.isVisible()
							&& unit.isActive()) {
						// Visible units feed the aim lists. Units within 128 px start combat mode.
						// Units in front within reach, with the line not blocked by tile 197, go
						// into enemiesInReach. A unit within 60 px behind sets enemyBehind.
						if (unit.getX() - viewLeft < 640 && unit.getX() - viewLeft > 0 && unit.getY() - viewTop < 360
								&& unit.getY() - viewTop > 0) {
							visibleEnemies[visibleEnemyCount++] = unit;
							enemiesOnScreen = true;
						}
						if (GraphicsUtil.distance(getX() - unit.getX(), getY() - unit.getY()) <= 128) {
							if (!GraphicsUtil.stealthMode)
								combatMode = true;
							if (unit.isHarmless())
								harmlessNearby = true;
						}
						if (GraphicsUtil.inFront(this, unit, direction, reach, 24)
								&& !GraphicsUtil.isLineBlocked(getX(), getY(), unit.getX(), unit.getY(), null, true, 197)) {
							enemiesInReach[enemiesInReachCount] = unit;
							enemiesInReachCount++;
							if (unit.isHeavy())
								strongEnemyInReach = true;
						}
						if (GraphicsUtil.inFront(this, unit, behind, 60, 24)
								&& !GraphicsUtil.isLineBlocked(getX(), getY(), unit.getX(), unit.getY(), null, true, 197))
							enemyBehind = true;
					}
				} else if (actor.type == 14 && actor.isIdle()) {
					// Idle type 14 actors in front are carryable (the last one found wins) or
					// breakable.
					if (GraphicsUtil.inFront(this, actor, direction, 60, 24)) {
						if (actor.isCarryable())
							nearbyCarryable = actor;
						else {
							breakables[breakableCount] = actor;
							breakableCount++;
						}
					}
				} else if (actor.type == 17 && !actor.isSettled()) {
					// Type 17 actors that pickEvade accepts become hit targets for melee frames.
					if (Actor.pickEvade(actor, this, oppositeDirection(), 60) != -1) {
						hitTargets[hitTargetCount] = actor;
						hitTargetCount++;
					}
				} else if (actor.type == 15 && actor.params[0] == 0 && state != 10 && state != 11) {
					// Type 15 devices with params[0] 0 are only taken while the actor is not
					// already operating one.
					if (actor.inRangeOf(this, direction))
						device = actor;
				} else if (actor.isTrapped()) {
					// Trapped actors in front are queued for startDying on a melee hit frame.
					if (GraphicsUtil.inFront(this, actor, direction, 60, 24)) {
						damageables[damageableCount] = actor;
						damageableCount++;
					}
				} else if (targetPoint == null && actor.type == 60 && actor.collidesWith(this))
					targetPoint = actor;
				else if (nearbyLever == null && actor.type == 63 && actor.canAttack(this))
					nearbyLever = actor;
				else {
					// Hidden walkers only count for certain params[0] and useMode combinations,
					// and all walkers need their collision box to overlap this body box.
					if (nearbyWalker == null && actor.type == 11) {
						WalkingActor walker = (WalkingActor) actor;
						if (walker.collisionBox != null && !walker.isFrozen()
								&& (walker.isHidden()
										? (walker.params[0] >= 0 && (walker.useMode == 0 || walker.useMode == 1) || walker.params[0] > 0 && walker.useMode == 3
												? GraphicsUtil.overlaps(walker.collisionBox, walker, bodyBox, this)
												: false)
										: GraphicsUtil.overlaps(walker.collisionBox, walker, bodyBox, this))) {
							nearbyWalker = walker;
							// Safe to skip: next was already read from actor.
							continue;
						}
					}
					// Pickups whose template kind (value 2) is 4 are ignored, and only one
					// touching pickup is kept.
					if (nearbyPickup == null && actor.type == 16 && GraphicsUtil.getActorTemplateValue(actor.params[6], 2) != 4
							&& actor.isTouchedBy(this))
						nearbyPickup = actor;
				}
			}
		}
		// A harmless unit within 128 px cancels combat mode for the whole frame, whatever other
		// units are near.
		if (harmlessNearby)
			combatMode = false;
	}

	/**
	 * Only for subState 1. keepOctant leaves the current aim octant instead of deriving it from
	 * direction. The crosshair shrinks by crosshair[2] per 40 ms while on target, holds at the
	 * minimum for 500 ms, then resets to the start size.
	 */
	private static void updateAiming(Player player, int direction, boolean keepOctant, boolean checkFire) {
		if (player.subState != 1)
			return;
		// Switching octant restarts target cycling from the first entry.
		if (lastAimOctant != aimOctant) {
			lastAimOctant = aimOctant;
			targetIndex = 0;
		}
		if (!keepOctant)
			aimOctant = directionToOctant(direction);
		collectTargets(player);
		Actor target;
		if ((target = currentTarget(true)) != null) {
			int x = target.getX() - Animation.layerInfo[0][12];
			int y = target.getY() - 30 - Animation.getLayerScrollY(0);
			crosshair[7] = x;
			crosshair[8] = y;
			int frameTime = GraphicsUtil.frameTime;
			// Shrinks only by whole 40 ms units, so a 30 ms frame does not shrink it and an 80 ms
			// frame shrinks it by 4.
			if (crosshair[0] > crosshair[4])
				crosshair[0] -= crosshair[2] * (frameTime / 40);
			if (!crosshairHeld && crosshair[0] <= crosshair[4]) {
				crosshair[0] = crosshair[4];
				crosshair[9] = 500;
				crosshairHeld = true;
			}
			if (crosshairHeld && crosshair[9] > 0)
				crosshair[9] -= frameTime;
			if (crosshairHeld && crosshair[9] <= 0 && crosshair[0] <= crosshair[4]) {
				crosshair[0] = crosshair[3];
				crosshair[9] = 0;
				crosshairHeld = false;
			}
		}
		if (checkFire) {
			fireRequested = false;
			if (GraphicsUtil.isKeyDown(5) || GraphicsUtil.isKeyDown(11)) {
				fireRequested = true;
				shotHits = false;
				// Power comes from the excess over size 18: 18 gives 100, 25 gives 50, 30 gives
				// 30, 39 gives 20, 40 to 46 gives 20 on a coin flip, and larger sizes miss.
				// Diagonal aim leaves shotHits false.
				if (hasStraightTarget()) {
					shotHits = true;
					int excess;
					if ((excess = crosshair[0] - 18) <= 0)
						shotPower = 100;
					else if (excess <= 7)
						shotPower = 50;
					else if (excess <= 14)
						shotPower = 30;
					else if (excess <= 21)
						shotPower = 20;
					else if (excess <= 28) {
						shotPower = 20;
						if ((GraphicsUtil.random.nextInt() & 1) == 0)
							shotHits = false;
					} else {
						shotHits = false;
					}
				}
			}
		}
		// Keeps targetIndex inside the rebuilt list, or 0 when it is empty.
		if (targetIndex >= targetCount)
			targetIndex = targetCount == 0 ? 0 : targetCount - 1;
	}

	private static void collectTargets(Player player) {
		// Counts and the target list are rebuilt, while stale array entries beyond targetCount are
		// left.
		clearTargets(false);
		int axisPos = -1;
		int lastAxisPos = -1;
		for (int n = 0; n < visibleEnemyCount; n++) {
			CombatUnit unit = visibleEnemies[n];
			int angle = player.angleTo(unit);
			for (int octant = 0; octant < 8; octant++) {
				if (isInOctant(octant, angle)) {
					octantCounts[octant]++;
					if (octant == aimOctant) {
						if (!GraphicsUtil.isLineBlocked(player.getX(), player.getY(), unit.getX(), unit.getY(), null, true, 9)
								&& !unit.isHidden() && !unit.isDefeated()) {
							// Axis octants use the coordinate along the aim: x for right and left,
							// y for up and down. Diagonals leave axisPos at its last value.
							if (aimOctant != 0 && aimOctant != 4) {
								if (aimOctant == 2 || aimOctant == 6)
									axisPos = unit.getY();
							} else {
								axisPos = unit.getX();
							}
							if (targetCount < targets.length) {
								boolean nearer = false;
								// targetIndex moves to each new entry that is nearer along the aim
								// axis than the entry added just before it (smaller x or y for
								// right and down, larger for left and up).
								if (targetCount > 0) {
									if (aimOctant != 0 && aimOctant != 6) {
										if ((aimOctant == 4 || aimOctant == 2) && axisPos > lastAxisPos)
											nearer = true;
									} else if (axisPos < lastAxisPos) {
										nearer = true;
									}
									if (nearer)
										targetIndex = targetCount;
								}
								lastAxisPos = axisPos;
								targets[targetCount++] = visibleEnemies[n];
							}
						}
					} else {
						offAxisCount++;
					}
				}
			}
		}
		// The crosshair restarts at full size when the target changes or the aim is diagonal.
		Actor target = currentTarget(true);
		if (previousTarget != target || !hasStraightTarget())
			crosshair[0] = crosshair[3];
		previousTarget = target;
	}

	static void clearTargets(boolean clearEntries) {
		targetCount = 0;
		// When clearEntries is true the target references are also dropped, not just the count.
		if (clearEntries)
			for (int i = 0; i < targets.length; i++)
				targets[i] = null;

		for (int i = 0; i < octantCounts.length; i++)
			octantCounts[i] = 0;

		offAxisCount = 0;
	}

	static void clearVisibleEnemies(boolean flag) {
		visibleEnemyCount = 0;
		for (int i = 0; i < visibleEnemies.length; i++)
			visibleEnemies[i] = null;

	}

	/**
	 * Returns null when there are no targets. The flag is not read.
	 */
	private static Actor currentTarget(boolean flag) {
		Actor target = null;
		if (targetCount > 0)
			target = targets[targetIndex];
		return target;
	}

	private static int directionToOctant(int direction) {
		int octant = 0;
		// Vertical bits are tested first, so up plus left (5140) gives octant 3 and down plus
		// right gives 7. A direction with none of the four masks falls through to the low-bit
		// tests, or to 0.
		if ((direction & 0x404) != 0) {
			if ((direction & 0x1010) != 0)
				octant = 3;
			else if ((direction & 0x2040) != 0)
				octant = 1;
			else
				octant = 2;
		} else if ((direction & 0x900) != 0) {
			if ((direction & 0x1010) != 0)
				octant = 5;
			else if ((direction & 0x2040) != 0)
				octant = 7;
			else
				octant = 6;
		} else if ((direction & 0x1010) != 0) {
			if ((direction & 0x404) != 0)
				octant = 3;
			else if ((direction & 0x900) != 0)
				octant = 5;
			else
				octant = 4;
		} else if ((direction & 0x2040) != 0) {
			if ((direction & 0x404) != 0)
				octant = 1;
			else if ((direction & 0x900) != 0)
				octant = 7;
			else
				octant = 0;
		} else if ((direction & 0x1010) != 0)
			octant = 4;
		else if ((direction & 0x2040) != 0)
			octant = 0;
		else if ((direction & 7) != 0)
			octant = 3;
		else if ((direction & 9) != 0)
			octant = 1;
		else if ((direction & 0xd) != 0)
			octant = 5;
		else if ((direction & 0xf) != 0)
			octant = 7;
		return octant;
	}

	/**
	 * Inverse of directionToOctant for the eight combined masks. For example octant 1 gives 9284,
	 * which is 0x2040|0x404, up-right.
	 */
	private static int octantToDirection() {
		int direction = 0;
		switch (aimOctant) {
		case 0:
			direction = 8256;
			break;

		case 1:
			direction = 9284;
			break;

		case 2:
			direction = 1028;
			break;

		case 3:
			direction = 5140;
			break;

		case 4:
			direction = 4112;
			break;

		case 5:
			direction = 6416;
			break;

		case 6:
			direction = 2304;
			break;

		case 7:
			direction = 10560;
			break;

		default:
			break;
		}
		return direction;
	}

	/**
	 * Octant 0 covers 337–359 and 0–21 degrees; the other octants cover 45-degree bands starting at 22.
	 * For example, octant 2 is 112–156.
	 */
	private static boolean isInOctant(int octant, int degrees) {
		if (octant == 0) {
			if (degrees >= 337 || degrees < 22)
				return true;
		} else if (degrees >= 22 + 45 * (octant - 1) && degrees < 22 + octant * 45)
			return true;
		return false;
	}

	private int angleTo(Actor target) {
		// angleBetween's value is scaled by 360/256, so 64 becomes 90 degrees, and it is wrapped
		// into 0..359.
		return (GraphicsUtil.angleBetween(getX(), getY(), target.getX(), target.getY()) * 360 >> 8) % 360;
	}

	final boolean isAiming() {
		// Aiming counts only in the aim states with a straight, axis-aligned target.
		if (hasStraightTarget() && (state == 6 || state == 7))
			return true;
		else
			return false;
	}

	static boolean hasStraightTarget() {
		// Even octants are the four axis directions. Diagonal octants never give a straight shot.
		if (currentTarget(true) != null && (aimOctant & 1) == 0)
			return true;
		else
			return false;
	}

	static void drawCrosshair() {
		// Draws four corner frames around a point 20 px above the target. Each corner sits size/2
		// from the centre and 36 px up. Below size 30 the smaller frame set 48–51 is used instead
		// of 52–55.
		int x = crosshair[7];
		int y = crosshair[8] - 20;
		int size = crosshair[0];
		int topLeftFrame = 52;
		int topRightFrame = 53;
		int bottomLeftFrame = 54;
		int bottomRightFrame = 55;
		if (size < 30) {
			topLeftFrame = 48;
			topRightFrame = 49;
			bottomLeftFrame = 50;
			bottomRightFrame = 51;
		}
		// The sprite is created on first draw and reused.
		if (crosshairSprite == null) {
			(crosshairSprite = new Animation()).setSprite(GraphicsUtil.spriteSheets[27]);
		}
		crosshairSprite.play(topLeftFrame, -1);
		int top = y - (size >> 1) - 36;
		int left = x - (size >> 1);
		crosshairSprite.x = left;
		crosshairSprite.y = top;
		crosshairSprite.draw();
		crosshairSprite.play(topRightFrame, -1);
		int right = x + (size >> 1);
		crosshairSprite.x = right;
		crosshairSprite.y = top;
		crosshairSprite.draw();
		crosshairSprite.play(bottomLeftFrame, -1);
		int bottom = y + (size >> 1) - 36;
		crosshairSprite.x = left;
		crosshairSprite.y = bottom;
		crosshairSprite.draw();
		crosshairSprite.play(bottomRightFrame, -1);
		crosshairSprite.x = right;
		crosshairSprite.y = bottom;
		crosshairSprite.draw();
	}

	/**
	 * Also turns the player to face target. It returns 0 without turning if either argument is null.
	 */
	private int faceTowards(Player player, Actor target, boolean flag) {
		int direction = 0;
		if (target != null && player != null) {
			// The angle's octant picks one of the eight combined masks, and setDirection turns the
			// actor to it.
			int angle = angleTo(target);
			if (isInOctant(0, angle))
				direction = 8256;
			else if (isInOctant(1, angle))
				direction = 9284;
			else if (isInOctant(2, angle))
				direction = 1028;
			else if (isInOctant(3, angle))
				direction = 5140;
			else if (isInOctant(4, angle))
				direction = 4112;
			else if (isInOctant(5, angle))
				direction = 6416;
			else if (isInOctant(6, angle))
				direction = 2304;
			else if (isInOctant(7, angle))
				direction = 10560;
			setDirection(direction);
		}
		return direction;
	}

	/**
	 * Left stays left, and right, up or down all become right. A direction with none of these
	 * gives 0.
	 */
	private static int horizontalDirection(int direction) {
		int side = 0;
		if ((direction & 0x1010) != 0)
			side = 4112;
		else if ((direction & 0x2040) != 0)
			side = 8256;
		else if ((direction & 0x404) != 0)
			side = 8256;
		else if ((direction & 0x900) != 0)
			side = 8256;
		return side;
	}

	private int applyDirection(int direction) {
		// Same sign updates as setDirection without storing the facing. Axes not named keep their
		// sign.
		if ((direction & 0x1010) != 0)
			motionSignX = -1;
		else if ((direction & 0x2040) != 0)
			motionSignX = 1;
		if ((direction & 0x404) != 0)
			motionSignY = -1;
		else if ((direction & 0x900) != 0)
			motionSignY = 1;
		return 0;
	}

	private int nextAttack(int attack) {
		// Chains 200 to 201 to 202 while enemies are in reach and comboTimer is below 1500. Any
		// other case restarts at 200. A strong enemy in reach forces 202, and heavyAttack
		// overrides everything with 203.
		int next = 200;
		int reachCount = enemiesInReachCount;
		if (attack == 201) {
			// Attack 201 counts reach at 105 px. The count is restored afterwards, but the rescan
			// has overwritten the scan lists.
			int savedReachCount = reachCount;
			scanSurroundings(facingDirection, 105, 24);
			reachCount = enemiesInReachCount;
			enemiesInReachCount = savedReachCount;
		}
		if (reachCount > 0 && comboTimer < 1500)
			switch (attack) {
			case 200:
				next = 201;
				break;

			case 201:
				next = 202;
				break;

			default:
				break;
			}
		if (strongEnemyInReach)
			next = 202;
		if (heavyAttack)
			next = 203;
		return next;
	}

	private void setAttack(int attack) {
		attackKind = attack;
		int sound = -1;
		// Sound 16 plays for every listed melee attack, and 199 and 204 are silent.
		if (attack == 200 || attack == 201 || attack == 202 || attack == 203 || attack == 205)
			sound = 16;
		if (sound >= 0)
			GraphicsUtil.playSound(16);
	}

	final void setState(int newState) {
		// In assist mode no transition or speed logic runs, because that path sets state directly.
		if (GraphicsUtil.assistMode) {
			return;
		}
		// From the slide state only idle is accepted.
		if (state == 18 && newState != 0)
			return;
		// Entry code runs on a state change or when the facing differs from the last entry, so
		// turning re-runs it.
		if (state != newState || lastAnimDirection != facingDirection) {
			switch (newState) {
			case 0:
			case 9:
			case 108:
				// Leaving device operation for rest or carry releases the device.
				if (state == 10 || state == 11)
					device.cancelWait();
				break;

			// A fresh walk or aim-walk restarts moveTimer at 0.
			case 3:
				if (newState != state)
					moveTimer = 0;
				break;

			case 7:
				if (newState != state)
					moveTimer = 0;
				break;

			case 8:
				// With an odd stateTimer, an attack breaks blocks (203) when any breakable is
				// near, otherwise it becomes a shot.
				if ((stateTimer & 1) != 0) {
					if (breakableCount > 0) {
						setAttack(203);
						queuedAttack = 203;
						break;
					}
					newState = 22;
					break;
				}
				setAttack(nextAttack(attackKind));
				queuedAttack = attackKind;
				// A single movable enemy in front gets a slide-in: the actor moves to 12 px on its
				// own side of it, for example to target x + 12 when facing left. Already there
				// gives 204 at once, otherwise 199 slides first.
				if (!specialAttack && (!isPressingBackward() || !enemyBehind || state == newState)) {
					if (enemiesInReachCount == 1 && GraphicsUtil.inFront(this, enemiesInReach[0], facingDirection, 60, 24)
							&& enemiesInReach[0].isMovable()) {
						target = enemiesInReach[0];
						int dir = horizontalDirection(facingDirection);
						int slideX = target.getX();
						int slideY = target.getY();
						if ((dir & 0x1010) != 0)
							slideX += 12;
						else if ((dir & 0x2040) != 0)
							slideX -= 12;
						slideTarget[0] = slideX;
						slideTarget[1] = slideY;
						if (getX() - slideX == 0 && getY() - slideY == 0) {
							setAttack(204);
							queuedAttack = 204;
							break;
						}
						setAttack(199);
						queuedAttack = attackKind;
						break;
					}
					// Otherwise an evadable hit target in front turns the attack into 203.
					if (hitTargetCount > 0 && -1 != Actor.pickEvade(hitTargets[0], this, oppositeDirection(), 60)) {
						setAttack(203);
						queuedAttack = 203;
						break;
					}
					break;
				}
				// Special attacks, and pressing backward with an enemy behind, give the backward
				// attack 205.
				setAttack(205);
				queuedAttack = 205;
				break;

			case 10:
				if ((stateTimer & 1) != 0)
					return;
				break;

			case 11:
				if (device.isAligned())
					setAttack(0);
				else
					setAttack(1);
				break;

			case 13:
				// Minimum duration of state 13, read there together with the animation end.
				waitTimer = 500;
				break;

			case 14:
				// Only when the death animation has already finished: bonus levels move to phase
				// 4, otherwise the game state changes.
				if (sprite.isDone()) {
					if (GraphicsUtil.isBonusLevel())
						GraphicsUtil.setLevelPhase(4);
					else
						GraphicsUtil.enterState(Integer.MAX_VALUE, 2, 0);
				}
				break;

			case 24:
				waitTimer = 1000;
				break;

			case 100:
				// Knockback cancels a pending device wait, and in a device step (11) it is
				// refused.
				if (state == 10)
					device.cancelWait();
				if (state == 11)
					return;
				break;

			default:
				break;
			}
			state = newState;
			updateAnimation();
			if (state != 4)
				lastAnimDirection = facingDirection;
		}
		// Speed caps: 70 and 50 normally, and 46 and 33 when the facing is diagonal.
		int highX = 70;
		int highY = 70;
		int lowX = 50;
		int lowY = 50;
		if ((facingDirection & 0xd04) != 0 && (facingDirection & 0x3050) != 0) {
			highX = 46;
			highY = 46;
			lowX = 33;
			lowY = 33;
		}
		int accelX = 0;
		int accelY = 0;
		int capX = 0;
		int capY = 0;
		// This switch runs on every call, not just on entry, so re-calling setState with the same
		// state each frame drives acceleration and attacks.
		switch (state) {
		case 2:
		case 16:
		case 103:
			break;

		// Walking accelerates by 70 on each facing axis and cuts the other axis to 0. From rest
		// facing right, speedX becomes 70, is capped to 50, and speedY stays 0.
		case 3:
			capX = lowX;
			capY = lowY;
			if ((facingDirection & 0x3050) != 0)
				accelX = highX;
			else
				accelX = 0 - speedX;
			if ((facingDirection & 0xd04) != 0) {
				accelY = highY;
				break;
			}
			accelY = 0 - speedY;
			break;

		case 4:
			capX = lowX;
			capY = lowY;
			accelX = -20;
			accelY = -20;
			break;

		// Aim-walk, combat walk and carry-walk accelerate by 100 up to the higher cap.
		case 7:
		case 12:
		case 109:
			capX = highX;
			capY = highY;
			if ((facingDirection & 0x3050) != 0)
				accelX = 100;
			else
				accelX = -speedX;
			if ((facingDirection & 0xd04) != 0) {
				accelY = 100;
				break;
			}
			accelY = -speedY;
			break;

		case 8: {
			boolean canLunge = true;
			int hitFrame = -1;
			int lungeFrame = -1;
			int hitType = 0;
			int power = 0;
			int dir = horizontalDirection(facingDirection);
			comboTimer = 0;
			if (isActionPressed() && comboTimer > 0)
				queuedAttack = nextAttack(attackKind);
			if (specialAttack || isPressingBackward() && enemyBehind && attackKind != 205)
				queuedAttack = 205;
			// Attack 204 snaps to the slide point and hits the target once with type 4 at power
			// 100, then drops the reference. Sound 19 plays on sprite frame 12.
			if (attackKind == 204) {
				if (target != null && target.isMovable()) {
					setPixelPosition(slideTarget[0], slideTarget[1]);
					target.setFacing(dir);
					target.takeHit(4, dir, 100);
					target = null;
				}
				if (sprite.frame == 12)
					GraphicsUtil.playSound(19);
			} else if (attackKind == 199) {
				// Attack 199 halves the x gap each frame and switches to 204 within 2 px.
				setPixelPosition(getX() + (slideTarget[0] - getX() >> 1), getY() + (slideTarget[1] - getY() >> 1));
				if (Math.abs(getX() - slideTarget[0]) <= 2) {
					setAttack(204);
					queuedAttack = 204;
					updateAnimation();
				}
			} else {
				// Each attack sets the sprite frame that deals the hit, its power, its hit type
				// and, for 202, the first lunge frame.
				switch (attackKind) {
				case 200:
					hitFrame = 1;
					power = 10;
					hitType = 1;
					break;

				case 201:
					hitFrame = 2;
					power = 10;
					hitType = 11;
					break;

				case 202:
					hitFrame = 4;
					power = 30;
					hitType = 3;
					lungeFrame = 0;
					break;

				case 203:
					hitFrame = 3;
					power = 30;
					hitType = 3;
					break;

				case 205:
					hitFrame = 5;
					power = 30;
					hitType = 3;
					break;

				default:
					break;
				}
				// The backward attack rescans behind and hits in the opposite direction.
				if (attackKind == 205) {
					scanSurroundings(oppositeDirection(), 60, 24);
					dir = oppositeDirection();
				}
				// Any unit within 8 px horizontally cancels the lunge. On the hit frame, armored
				// units take type 9 from the heavy hits, and the rest take the attack's type with
				// a sound on success.
				for (int n = 0; n < enemiesInReachCount; n++) {
					CombatUnit unit;
					if ((unit = enemiesInReach[n]) != null && !unit.isDefeated() && !unit.isStriking()) {
						int dx = unit.getX() - getX();
						if (Math.abs(dx) <= 8)
							canLunge = false;
						if (sprite.frame == hitFrame && hitFrame >= 0) {
							if (hitType == 3 && unit.isArmored()) {
								unit.takeHit(9, dir, power);
							} else {
								if (unit.takeHit(hitType, dir, power)) {
									if (attackKind == 200)
										GraphicsUtil.playSound(17);
									else if (attackKind == 201)
										GraphicsUtil.playSound(17);
									else if (attackKind == 202 || attackKind == 203 || attackKind == 205)
										GraphicsUtil.playSound(19);
								}
							}
						}
					}
				}
				// On the hit frame, breakables are set to carry state 1, the first hit target
				// advances on the side pickEvade returns, and living damageables start dying.
				if (sprite.frame == hitFrame && hitFrame >= 0) {
					for (int n = 0; n < breakableCount; n++) {
						Actor actor;
						if ((actor = breakables[n]).isIdle())
							actor.setCarryState(1);
					}
					int part;
					if (hitTargetCount > 0
							&& (part = Actor.pickEvade(hitTargets[0], this, oppositeDirection(), 60)) != -1) {
						hitTargets[0].advance(part, false);
						GraphicsUtil.playSound(17);
					}
					for (int n = 0; n < damageableCount; n++) {
						Actor actor;
						if ((actor = damageables[n]).health > 0) {
							actor.startDying();
							GraphicsUtil.playSound(17);
						}
					}
				}
				// Attack 202 lunges 2560 fixed units on its first two frames unless an enemy is
				// too close.
				if (canLunge && hitFrame >= 0) {
					if (sprite.frame >= lungeFrame && sprite.frame < lungeFrame + 2 && attackKind == 202)
						moveInDirection(dir, 2560, 0, 0);
				}
				if (shotTarget != null) {
					if (sprite.frame >= hitFrame && hitFrame >= 0) {
						shotTarget.takeHit(hitType, dir, power);
						shotTarget = null;
					}
				}
			}
			if (sprite.isDone()) {
				if (attackKind == 205)
					setDirection(oppositeDirection());
				// When the animation ends, a queued different attack starts at once with a fresh
				// animation.
				if (queuedAttack != attackKind) {
					setAttack(queuedAttack);
					comboTimer = 0;
					updateAnimation();
				}
			}
			break;
		}

		// Device states keep their speeds and are realigned to the device every call.
		case 10:
			device.alignChild(this);
			break;

		case 11:
			device.alignChild(this);
			break;

		// Every other state stands still.
		default:
			speedX = 0;
			speedY = 0;
			break;
		}
		// The acceleration is added and the result kept between 0 and the state's cap, so a
		// negative accel of −speed stops that axis.
		speedX += accelX;
		if (speedX < 0)
			speedX = 0;
		if (speedX > capX)
			speedX = capX;
		speedY += accelY;
		if (speedY < 0)
			speedY = 0;
		if (speedY > capY)
			speedY = capY;
		// Stops counting once past 1500, so it cannot overflow.
		if (comboTimer <= 1500)
			comboTimer += GraphicsUtil.frameTime;
	}

	void updateAnimation() {
		// The base index is 1 left, 3 right, 0 up, 2 down. Each state adds an offset or replaces
		// it, so walking right in the normal set is 3 + 12 = 15. loop 1 marks one-shot animations
		// and −1 repeating ones.
		int anim = directionIndex(facingDirection);
		int loop = -1;
		if (subState == 1) {
			switch (state) {
			case 3:
			case 12:
				anim += 8;
				break;

			case 4:
				anim += 8;
				break;

			case 6:
				// Aim and shot animations use octantIndex, which groups the octants into the same
				// up, left, down, right order as directionIndex.
				anim = 14 + octantIndex(aimOctant);
				break;

			case 7:
				anim = 18 + octantIndex(aimOctant);
				break;

			case 8:
				anim = 12 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 13:
				anim = 28 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 14:
				anim = 30 + sideIndex(facingDirection);
				break;

			case 15:
				anim = 32 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 18:
				anim += 8;
				break;

			case 21: {
				int dx = params[0];
				int dy = params[1];
				int facing;
				// The follower animation takes its facing from the larger component of the follow
				// direction and keeps the directional base when both are 0.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (dx > 0)
						facing = 3;
					else
						facing = 1;
				} else if (Math.abs(dy) > 0) {
					if (dy > 0)
						facing = 2;
					else
						facing = 0;
				} else {
					facing = -1;
				}
				if (facing >= 0)
					anim = facing + 8;
				break;
			}

			case 22:
				anim = 22 + octantIndex(aimOctant);
				loop = 1;
				break;

			case 24:
				anim = 14 + octantIndex(aimOctant);
				break;

			case 100:
				anim = 26 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 101:
				anim = 28 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 103:
				loop = 1;
				break;

			default:
				break;
			}
		} else {
			switch (state) {
			case 3:
				anim += 12;
				break;

			case 4:
				anim += 4;
				break;

			case 8: {
				// Combo attacks use base 0 for left and 4 otherwise. Slide, grab and backward
				// attacks add sideIndex instead. The 199 slide loops, the others play once.
				int base = 0;
				int offset = 0;
				if ((facingDirection & 0x1010) != 0)
					base = 0;
				else if ((facingDirection & 0x2040) != 0)
					base = 4;
				else if ((facingDirection & 0x404) != 0)
					base = 4;
				else if ((facingDirection & 0x900) != 0)
					base = 4;
				switch (attackKind) {
				case 199:
					offset = 16;
					base = sideIndex(facingDirection);
					break;

				case 200:
					offset = 20;
					break;

				case 201:
					offset = 21;
					break;

				case 202:
					offset = 22;
					break;

				case 203:
					offset = 23;
					break;

				case 204:
					offset = 28;
					base = sideIndex(facingDirection);
					break;

				case 205:
					offset = 60;
					base = sideIndex(facingDirection);
					break;

				case 300:
					offset = 16;
					base = sideIndex(facingDirection);
					break;

				default:
					break;
				}
				anim = base + offset;
				loop = 1;
				if (199 == attackKind)
					loop = -1;
				break;
			}

			case 9:
				anim = 16 + sideIndex(facingDirection);
				break;

			case 10:
				anim += 76;
				break;

			case 11:
				if (attackKind == 0) {
					anim += 80;
					break;
				}
				anim += 72;
				break;

			case 12:
				anim = 18 + sideIndex(facingDirection);
				break;

			case 13:
				anim = 38 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 14:
				anim = 42 + sideIndex(facingDirection);
				break;

			case 15:
				anim = 40 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 18:
				anim += 12;
				break;

			case 21:
				anim += 12;
				break;

			case 100: {
				int base = 0;
				switch (attackKind) {
				case 0:
					base = 36;
					break;

				case 1:
					base = 34;
					break;

				case 2:
					base = 38;
					break;

				default:
					break;
				}
				anim = base + sideIndex(facingDirection);
				loop = 1;
				break;
			}

			case 101:
				anim = 38 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 103:
				anim = 54 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 107:
				anim = 100 + sideIndex(facingDirection);
				loop = 1;
				break;

			case 108:
				anim = 102 + sideIndex(facingDirection);
				break;

			case 109:
				anim = 104 + sideIndex(facingDirection);
				break;

			case 110:
				anim = 106 + sideIndex(facingDirection);
				loop = 1;
				break;

			default:
				break;
			}
		}
		// Sending only on a change keeps repeated setState calls from restarting the current
		// animation.
		if (currentAnim != anim || currentAnimLoop != loop) {
			sendCommand(anim, loop);
			currentAnim = anim;
			currentAnimLoop = loop;
		}
	}

	static int sideIndex(int direction) {
		// 0 for left, 1 for right, up or down. A direction with none of the four masks also gives
		// 0.
		int side = 0;
		if ((direction & 0x1010) != 0)
			side = 0;
		else if ((direction & 0x2040) != 0)
			side = 1;
		else if ((direction & 0x404) != 0)
			side = 1;
		else if ((direction & 0x900) != 0)
			side = 1;
		return side;
	}

	static int directionIndex(int direction) {
		int index = 0;
		if ((direction & 0x1010) != 0)
			index = 1;
		else if ((direction & 0x2040) != 0)
			index = 3;
		else if ((direction & 0x404) != 0)
			index = 0;
		else if ((direction & 0x900) != 0)
			index = 2;
		return index;
	}

	private static int octantIndex(int octant) {
		// Maps octants to the up 0, left 1, down 2, right 3 order: octants 1–3 show up, 5–7 down,
		// 0 right, 4 left.
		int pose = 0;
		switch (octant) {
		case 0:
			pose = 3;
			break;

		case 1:
			pose = 0;
			break;

		case 2:
			pose = 0;
			break;

		case 3:
			pose = 0;
			break;

		case 4:
			pose = 1;
			break;

		case 5:
			pose = 2;
			break;

		case 6:
			pose = 2;
			break;

		case 7:
			pose = 2;
			break;

		default:
			break;
		}
		return pose;
	}

	static int readMoveKeys() {
		// Newly pressed keys this frame, including the diagonal codes. Up and left win over down
		// and right.
		int direction = 0;
		if (!GraphicsUtil.isKeyPressed(1) && !GraphicsUtil.isKeyPressed(7) && !GraphicsUtil.isKeyPressed(8) && !GraphicsUtil.isKeyPressed(9)) {
			if (GraphicsUtil.isKeyPressed(2) || GraphicsUtil.isKeyPressed(13) || GraphicsUtil.isKeyPressed(14) || GraphicsUtil.isKeyPressed(15))
				direction = 2304;
		} else {
			direction = 1028;
		}
		if (!GraphicsUtil.isKeyPressed(3) && !GraphicsUtil.isKeyPressed(7) && !GraphicsUtil.isKeyPressed(10) && !GraphicsUtil.isKeyPressed(13)) {
			if (GraphicsUtil.isKeyPressed(4) || GraphicsUtil.isKeyPressed(9) || GraphicsUtil.isKeyPressed(12) || GraphicsUtil.isKeyPressed(15))
				direction |= 0x2040;
		} else {
			direction |= 0x1010;
		}
		return direction;
	}

	final boolean isActionPressed() {
		// Only the controlled player can press action (keys 5 or 11).
		if (!isControlled())
			return false;
		if (!GraphicsUtil.isKeyDown(5) && !GraphicsUtil.isKeyDown(11))
			return false;
		else
			return true;
	}

	final boolean isOperating() {
		if (state != 10 && state != 11)
			return false;
		else
			return true;
	}

	private boolean isPressingBackward() {
		// True when a newly pressed key includes the opposite horizontal of the facing.
		if ((readMoveKeys() & oppositeDirection()) != 0)
			return true;
		else
			return false;
	}

	final int oppositeDirection() {
		// Facing left gives right. Right, up or down give left, since horizontalDirection maps
		// them to right. No facing gives 0.
		int dir;
		if (((dir = horizontalDirection(facingDirection)) & 0x1010) != 0)
			return 8256;
		if ((dir & 0x2040) != 0)
			return 4112;
		else
			return 0;
	}

	/**
	 * Returns held directions only when none was newly pressed (pressed is the newly pressed value).
	 */
	static int readNewMoveKeys(int pressed) {
		int held = 0;
		// Reads the previous held state with the same key groups as readMoveKeys.
		if (!GraphicsUtil.isKeyHeldPrev(1) && !GraphicsUtil.isKeyHeldPrev(7) && !GraphicsUtil.isKeyHeldPrev(8) && !GraphicsUtil.isKeyHeldPrev(9)) {
			if (GraphicsUtil.isKeyHeldPrev(2) || GraphicsUtil.isKeyHeldPrev(13) || GraphicsUtil.isKeyHeldPrev(14) || GraphicsUtil.isKeyHeldPrev(15))
				held = 2304;
		} else {
			held = 1028;
		}
		if (!GraphicsUtil.isKeyHeldPrev(3) && !GraphicsUtil.isKeyHeldPrev(7) && !GraphicsUtil.isKeyHeldPrev(10) && !GraphicsUtil.isKeyHeldPrev(13)) {
			if (GraphicsUtil.isKeyHeldPrev(4) || GraphicsUtil.isKeyHeldPrev(9) || GraphicsUtil.isKeyHeldPrev(12) || GraphicsUtil.isKeyHeldPrev(15))
				held |= 0x2040;
		} else {
			held |= 0x1010;
		}
		if (pressed == 0)
			return held;
		else
			return 0;
	}

	final void initInventory() {
		inventory = new int[15][];
	}

	final int findItemSlot(int itemId) {
		// Valid ids are positive. A linear search over the 15 slots returns the first match or −1.
		if (itemId > 0 && itemId <= GraphicsUtil.actorTemplates.length) {
			for (int slot = 0; slot < 15; slot++)
				if (inventory[slot] != null && inventory[slot][0] == itemId)
					return slot;

			return -1;
		} else {
			return -1;
		}
	}

	final int pickUpItem(int itemId) {
		// The pickup count comes from template value 5 of the item.
		int count = GraphicsUtil.getActorTemplateValue(itemId, 5);
		return addItem(itemId, count, true);
	}

	final int addItemCount(int itemId, int count) {
		return addItem(itemId, count, true);
	}

	final int addItem(int itemId, int count, boolean announce) {
		// An existing slot is reused, otherwise the first null or zero-id slot is taken, and a
		// full inventory returns −1. The count is added only when template value 5 is positive, so
		// items without a count stay at 0.
		if (itemId > 0 && itemId < GraphicsUtil.actorTemplates.length) {
			int slot;
			if ((slot = findItemSlot(itemId)) < 0) {
				int freeSlot = -1;
				for (int n = 0; n < 15; n++) {
					if (inventory[n] == null || inventory[n][0] <= 0) {
						freeSlot = n;
						break;
					}
				}
				slot = freeSlot;
				if (freeSlot < 0)
					return -1;
				inventory[slot] = new int[2];
				inventory[slot][0] = itemId;
			}
			if (GraphicsUtil.getActorTemplateValue(itemId, 5) > 0 && count > 0)
				inventory[slot][1] += count;
			int textId;
			// With announce set and a text id, shows string 53 formatted with the item's name and
			// icon for 3000 ms. Kinds other than 0, 4 and 5 play sound 35, the rest sound 28.
			if (announce && (textId = GraphicsUtil.getActorTemplateValue(itemId, 3)) >= 0) {
				int imageIndex = GraphicsUtil.getActorTemplateValue(itemId, 0);
				int iconFrame = GraphicsUtil.getActorTemplateValue(itemId, 1);
				GraphicsUtil.showMessage(GraphicsUtil.formatString(GraphicsUtil.getStringEntry(53), GraphicsUtil.formatTagged(GraphicsUtil.getStringEntry(textId), 1)), 3000,
						GraphicsUtil.spriteSheets[imageIndex], iconFrame);
			}
			int kind;
			if ((kind = GraphicsUtil.getActorTemplateValue(itemId, 2)) != 0 && kind != 5 && kind != 4)
				GraphicsUtil.playSound(35);
			else
				GraphicsUtil.playSound(28);
			return slot;
		} else {
			return -1;
		}
	}

	final boolean isConsumable(int slot) {
		// Kinds 0 (heal) and 5 (energy) are consumable, and empty or out-of-range slots are not.
		if (slot < 0 || slot >= 15 || inventory[slot] == null)
			return false;
		int kind;
		if ((kind = GraphicsUtil.getActorTemplateValue(inventory[slot][0], 2)) == 0 || kind == 5)
			return true;
		else
			return false;
	}

	final boolean useItem(int slot) {
		// The slot must be non-null. Kind 0 heals a percentage of params[3], so max 200 and
		// info[6] 25 give 50. Kind 5 adds info[6] energy, kinds 1–4 are consumed with no effect
		// here, and any other kind fails.
		int[] info;
		if ((info = GraphicsUtil.getActorTemplate(inventory[slot][0])) == null)
			return false;
		if (info[2] == 0) {
			heal(params[3] * info[6] / 100);
		} else if (info[2] != 2 && info[2] != 1 && info[2] != 3 && info[2] != 4) {
			if (info[2] != 5)
				return false;
			addEnergy(info[6]);
		}
		// A positive count is decremented and the slot is freed when it reaches 0.
		if (inventory[slot][1] > 0) {
			inventory[slot][1]--;
			if (inventory[slot][1] <= 0)
				inventory[slot] = null;
		}
		return true;
	}

	private void markShot(Actor target) {
		// Marks only in subState 1, 66 px above the target with ±5 px jitter.
		if (subState != 1)
			return;
		if (shotMarker == null)
			shotMarker = new int[2];
		shotMarker[0] = target.getX();
		shotMarker[1] = target.getY() + GraphicsUtil.randomRange(-5, 5) - 66;
	}

	public final int[] getBounds() {
		int[] box;
		// Carrying overhead raises the box top by 48. When params[4] is 2 the box widens 48 px on
		// the facing side.
		if ((box = super.getBounds()) != null && carried != null) {
			if (carried.isHeld())
				box[1] -= 48;
			else if (params[4] == 2) {
				if (sideIndex(facingDirection) == 1)
					box[2] += 48;
				else
					box[0] -= 48;
			}
		}
		return box;
	}

	final void deactivate() {
		super.deactivate();
		// Deactivation also kills the actor and empties the scan lists, so no stale references are
		// hit later.
		health = 0;
		setState(14);
		enemiesInReachCount = 0;
		breakableCount = 0;
		hitTargetCount = 0;
		damageableCount = 0;
		for (int i = 0; i < enemiesInReach.length; i++)
			enemiesInReach[i] = null;

		for (int i = 0; i < breakables.length; i++)
			breakables[i] = null;

		for (int i = 0; i < hitTargets.length; i++)
			hitTargets[i] = null;

	}

	final void changeHealth(int delta) {
		// Positive deltas heal and negative ones damage. Death from damage sets state 14, and for
		// the main player it also switches the game state.
		if (delta > 0)
			heal(delta);
		else if (delta < 0) {
			takeDamage(-delta);
			if (isDead() && isDead())
				setState(14);
		}
		if (delta < 0 && this == GraphicsUtil.player && isDead())
			GraphicsUtil.enterState(Integer.MAX_VALUE, 2, 0);
	}

	final void moveTo(int targetX, int targetY, int speed, int moveType) {
		// The facing uses single bits inside the direction masks (0x2000 of right, 0x1000 of left,
		// 0x800 of down, 0x400 of up), which setDirection's mask tests still recognise. The actor
		// then walks.
		super.moveTo(targetX, targetY, speed, moveType);
		int direction = 0;
		if (targetX > getX())
			direction = 8192;
		else if (targetX < getX())
			direction = 4096;
		if (targetY > getY())
			direction |= 0x800;
		else if (targetY < getY())
			direction |= 0x400;
		setDirection(direction);
		setState(3);
	}

	final boolean advancePath() {
		// Without bounds there is no path and update continues. A true result from the path step
		// resets the state to idle.
		if (bounds == null)
			return true;
		boolean moved;
		if (moved = super.advancePath())
			setState(0);
		return moved;
	}

	public final void drawActor() {
		// Skipped when frozen or when flag 64 is set.
		if (isFrozen())
			return;
		if (hasFlag(64))
			return;
		updateScreenPos();
		Animation body = sprite;
		body.x = anchorX;
		body.y = anchorY;

		// Assist mode tints with palette 3 while the crush timer runs and the actor is alive.
		// During a struggle it draws a 120 px frame with a red bar struggleMeter px wide above the
		// body box.
		if (GraphicsUtil.assistMode) {
			sprite.sprite.selectPalette(0);
			if (crushTimer > 0 && health > 0)
				sprite.sprite.selectPalette(3);
			else
				sprite.sprite.selectPalette(0);
			sprite.draw();
			if (state == 114 || state == 117) {
				int[] box = getLocalBounds();
				GraphicsUtil.screenGraphics.setColor(0);
				// Struggle meter: the bar is struggleMeter px wide, out of a 120 px frame.
				GraphicsUtil.screenGraphics.drawRect(anchorX - 60 - 1, anchorY + box[1] - 1, 121, 11);
				GraphicsUtil.screenGraphics.setColor(0xff0000);
				GraphicsUtil.screenGraphics.fillRect(anchorX - 60, anchorY + box[1], struggleMeter, 10);
			}
		} else if (isPoisoned()) {
			// The poison overlay's third argument grows as the timer runs out, for example from 92
			// at 1000 ms to 140 at 500 ms, with a lower start of 64 for type 1.
			if (GraphicsUtil.stealthMode)
				drawFrame(10194297, 8414549, 92 + 96 * (1000 - poisonTimer) / 1000);
			else if (poisonType == 1)
				drawFrame(10553866, 13388619, 64 + 96 * (1000 - poisonTimer) / 1000);
			else
				drawFrame(34816, 26112, 92 + 96 * (1000 - poisonTimer) / 1000);
		} else {
			sprite.draw();
		}
		if (carried != null && carried.isHeld())
			carried.drawAt(anchorX, anchorY);
		// The tracer starts 70 px above the anchor, shifted 48 px sideways for left and right aim
		// and 22 px for up and down. It is drawn for one frame only.
		if (subState == 1 && shotMarker != null) {
			int offsetX = 0;
			int offsetY = -70;
			if (aimOctant == 4)
				offsetX = -48;
			else if (aimOctant == 0)
				offsetX = 48;
			if (aimOctant == 2)
				offsetY -= 22;
			else if (aimOctant == 6)
				offsetY += 22;
			int fromX = anchorX + offsetX;
			int fromY = anchorY + offsetY;
			int toX = shotMarker[0] - GraphicsUtil.toPixel(GraphicsUtil.cameraX);
			int toY = shotMarker[1] - GraphicsUtil.toPixel(GraphicsUtil.cameraY);
			GraphicsUtil.drawThickLine(GraphicsUtil.screenGraphics, 6, fromX, fromY, toX, toY, 16769024, 0, 255);
			shotMarker = null;
		}
		// Tiles over the actor are redrawn last.
		GraphicsUtil.redrawTilesOver(this);
	}

	CombatUnit grabbedBy = null;

	/** True while a unit holds the player (CombatUnit sets grabbedBy when it grabs). */
	final boolean isCaptured() {
		return grabbedBy != null;
	}

	/** Character type from the level record (0 and 1 pick the HUD portrait; 1 has no directional animations). */
	int characterType = 0;

	/** Set on the kind 22 player the level loader creates for a record with params[0] == 0. */
	boolean variant = false;

}
