/**
 * Runs a tile-map combat unit as a per-frame state machine: update reads the player's position,
 * carries out the work of the current state, moves through moveByVelocity and then picks animation
 * frames through updateFrame or updateAnimation. Every state change goes through enterState, which
 * sets the shared countdown params[15] and other timers before it stores the new state, so callers
 * should change state only through it. The params array is shared by update, spawnSummon and the
 * hit and energy methods; it holds the team (params[0]), behaviour bits (params[16]), velocity
 * (params[13], params[14]), waypoint data and the health maximum. takeHit moves a unit into hit
 * state 100, and the sub-state chosen there decides how it recovers or dies.
 */
public final class CombatUnit extends Actor implements GameConstants {

	/**
	 * Builds a unit at the given position, gives it a 30-slot params array and puts it into bucket
	 * 0, the list that drawViewCones walks; spawnId is not read. Callers such as spawnSummon fill
	 * params and then call resetHp and initState.
	 */
	static public Actor spawn(int type, int spawnId, int[] position) {
		CombatUnit unit = new CombatUnit();
		unit.init(type, position);

		unit.params = new int[30];

		Actor.insertIntoBucket(unit, 0);
		return unit;
	}

	/**
	 * Current state number; it is written only by enterState, so the timers set on entry stay in
	 * step with it.
	 */
	private int state;

	/**
	 * The state the unit was in when hit state 100 was entered; state 14 returns to it.
	 */
	private int savedState;

	/**
	 * Variant within a state: the hit type during 100, the summon phase during 26, the pose phase
	 * during 23 and the dying pose during 666 and 104.
	 */
	private int subState;

	/**
	 * Direction mask of the last hit, used to push the unit while it is in state 100.
	 */
	private int hitDirection = 0;

	private int facing = 0;

	/**
	 * Facing as an angle; update turns it into degrees as facingAngle*360>>8, so a value of 64
	 * gives 90.
	 */
	private int facingAngle = 0;

	/**
	 * Speed used on the last update; updateAnimation reads it to choose between run and walk
	 * frames.
	 */
	private int lastVelocity = 0;

	private int platformY = 0;

	/**
	 * Random pose index, 0 to 3, chosen in state 23 and added to frame 59.
	 */
	private int poseVariant;

	/**
	 * While true, isBlocked tests collision layer 1 instead of solid tiles; it is set only around
	 * the moves of hit sub-state 3.
	 */
	private boolean useAltMap = false;

	/**
	 * Waypoint marker: -1 for units that do not patrol, 0 until the first waypoint has been read,
	 * and after that the event id that was fetched.
	 */
	private int waypointId;

	/**
	 * Point in pixels that state 14 moves halfway toward and state 22 dashes to.
	 */
	int[] targetPoint = new int[2];

	/**
	 * Milliseconds a heavy unit has spent on screen; each crossing of a whole second costs it one
	 * health point.
	 */
	private int energyTick = 0;

	/**
	 * Player-team units pick a random frame from hitFrames when they enter states 11 and 12.
	 */
	private void startFireAnim() {
		chooseRandomAction(hitFrames, 100);
	}

	/**
	 * Health shown by the bar in drawActor; it is copied from health only while the unit is in hit
	 * state 100.
	 */
	private int hpDisplay;

	private boolean showingAlert = false;

	private Animation alertAnim = null;

	/**
	 * Set from outside by setTarget; inside update only state 22 reads it, because update's local
	 * variable target, which holds the player, hides it.
	 */
	private Actor target = null;

	/**
	 * Extra animation drawn over heavy units; it is created in initState, so a heavy unit needs
	 * initState before getSpeed, update or drawActor.
	 */
	private Animation shadowSprite = null;

	final void setTarget(Actor target) {
		this.target = target;
	}

	// Frame indices for walking animation
	private static int[] walkFrames = new int[] { 160, 161, 162, 163 };

	private static int[] hitFrames = new int[] { 164, 165, 166, 167 };

	// Pathfinding: direction we're turning to avoid obstacles
	private int turnDirection = 0;

	private void clearAlert() {
		showingAlert = false;
		alertAnim = null;
	}

	// End offsets of the two view-cone edges, drawn by drawViewCones
	private int[] attackOffsets = new int[4];

	/**
	 * Frame and mode last sent to sendCommand; updateFrame and updateAnimation skip the send when
	 * both are unchanged.
	 */
	private int lastFrame;

	private int lastMode;

	/**
	 * In hit state 100 the sprite advances here by the raw deltaTime; other states take the base
	 * class value and do not advance the sprite here. A heavy unit's shadow advances by the same
	 * amount.
	 */
	final int getSpeed() {
		int frameSpeed = ((state != 100) ? super.getSpeed() : GraphicsUtil.deltaTime);
		if (sprite != null && state == 100)
			sprite.update(frameSpeed);
		if (isHeavy())
			shadowSprite.update(frameSpeed);
		return frameSpeed;
	}

	/**
	 * Runs the unit's logic for one frame; updatedThisFrame stops a second call in the same frame
	 * from running it again.
	 */
	final void update() {

		if (updatedThisFrame)
			return;

		updatedThisFrame = true;

		// A unit that has flag 4 and rests in state 104 does nothing more.
		if (hasFlag(4) && state == 104)
			return;

		// getSpeed is called for the sprite and shadow it advances; its result is not used.
		getSpeed();
		tickPending();

		if (isFrozen())
			return;

		if (showingAlert && alertAnim != null) {
			alertAnim.update(GraphicsUtil.deltaTime);
		}

		if (isBeingHit()) {
			this.hpDisplay = this.health;
		}

		// Example: energyTick 980 plus a deltaTime of 40 gives 1020, and 980/1000=0 differs from
		// 1020/1000=1, so one health point is lost.
		int previousEnergyTick = energyTick;

		if (isHeavy() && !isDefeated() && isOnScreen()) {
			this.energyTick += GraphicsUtil.deltaTime;
			if (previousEnergyTick / 1000 != energyTick / 1000) {
				this.consumeEnergy(1);
			}

			// A heavy unit drained by this drops straight into dying state 666 with its health
			// forced to 0.
			if (isDefeated()) {
				enterState(666, -1);
				this.health = 0;
				return;
			}

		}

		// Base speed handed to moveByVelocity as its stepScale: 96 for heavy units, 90 for the
		// player team and 60 for all others; state 5 may raise it to 120.
		int velocity = this.isHeavy() ? 96
				: this.params[0] == 1 ? 90 : 60;
		Actor target = GraphicsUtil.player;

		// Units with params[16] bit 0x20 refresh their two view-cone edges each frame: params[23] is
		// the half-angle in degrees and params[24] the range in 24-pixel tiles.
		if ((params[16] & 0x20) != 0 && isOnScreen()) {
			// Example: facingAngle 64 gives a centre of 90 degrees; with params[23]=30 the edges
			// lie at 60 and 120 degrees, which are then converted back to ANGLE_360 units.
			int centerAngleIndex = this.facingAngle * 360 >> 8;
			int leftBoundAngle = ((centerAngleIndex - this.params[23]) * GraphicsUtil.ANGLE_360) / 360;
			int rightBoundAngle = ((centerAngleIndex + this.params[23]) * GraphicsUtil.ANGLE_360) / 360;

			int leftCos = GraphicsUtil.sinLookup(leftBoundAngle);
			int leftSin = GraphicsUtil
					.sinLookup(GraphicsUtil.ANGLE_90 - leftBoundAngle);
			int rightCos = GraphicsUtil.sinLookup(rightBoundAngle);
			int rightSin = GraphicsUtil.sinLookup(GraphicsUtil.ANGLE_90
					- rightBoundAngle);

			// Example: params[24]=10 gives a 240-pixel cone edge.
			int rangePx = this.params[24] * 24;

			int startX = this.getX();
			int startY = this.getY();

			int leftEndX = startX + GraphicsUtil.toPixel(leftCos * rangePx);
			int leftEndY = startY - GraphicsUtil.toPixel(leftSin * rangePx);

			int rightEndX = startX + GraphicsUtil.toPixel(rightCos * rangePx);
			int rightEndY = startY - GraphicsUtil.toPixel(rightSin * rangePx);

			// The edges are traced only if the start or either end point lies inside inBounds'
			// limits; otherwise attackOffsets keeps its earlier values.
			if (inBounds(startX, startY) || inBounds(leftEndX, leftEndY)
					|| inBounds(rightEndX, rightEndY)) {
				this.traceConeEdge(0, startX, startY, leftEndX, leftEndY, 1);
				this.traceConeEdge(1, startX, startY, rightEndX, rightEndY, 1);
			}
		}

		// A captured player sends this unit back to idle on every frame.
		if (GraphicsUtil.player.isCaptured()) {
			enterState(0, -1);
		}

		// When the path step reports true, advancePath also resets the unit to state 0; a false
		// result ends update before any state work.
		if (!advancePath())
			return;

		// postUpdate runs on both paths, but the per-state frame work, speed record and params[26]
		// timer are skipped when not within range.
		if (!isDebugVisible()) {
			followAnchor();
			return;
		} else {
			switch (state) {

			// Idle: a visible target triggers an alarm-type unit (bit 0x20) into state 25, a unit
			// with params[16]==0 into state 9 and others into chase state 5; an enemy-team unit
			// then overrides this with summon state 26.
			case 0:
				if (isDefeated()) {
					enterState(104, -1);
				} else if (canAttack(target)) {
					if (isPlayerTeam()) {
						GraphicsUtil.playAlert();
					}
					if ((params[16] & 0x20) != 0) {
						aimAt(this, target.getX(), target.getY(), 0);
						enterState(25, -1);
					} else if (params[16] == 0) {
						enterState(9, -1);
					} else {
						enterState(5, -1);
					}

					// The enemy-team test runs after the first choice, so an enemy alarm unit
					// still gets the entry work of state 25 (stopping the primary sound, setting
					// the player's flag 256, the pending event) before it is moved to summon state
					// 26.
					if (isEnemyTeam()) {
						enterState(26, -1);
						spawnSummon(params[20]);
						spawnSummon(params[21]);
					}
				} else if ((params[16] & 1) != 0 && params[7] > 0) {
					enterState(1, -1);
				} else if ((hasFlag(8) || isOnScreen()) && !isEnemyTeam()
						&& !isPlayerTeam()) {
					enterState(105, -1);
				}

				break;

			// Patrol: a sighted target breaks off the route as in state 0; otherwise the unit
			// walks toward params[10], params[11].
			case 1:
				if (canAttack(target)) {
					if (isPlayerTeam()) {
						GraphicsUtil.playAlert();
					}

					if (isEnemyTeam()) {
						enterState(26, -1);
						spawnSummon(params[20]);
						spawnSummon(params[21]);

					} else {
						if ((params[16] & 0x20) != 0) {
							aimAt(this, target.getX(), target.getY(), 0);
							enterState(25, -1);
						} else {
							enterState(5, -1);
						}
					}
				} else if ((params[16] & 1) != 0) {
					// waypointId 0 means the first waypoint has not been fetched yet; fetching
					// stores the id so this runs only once.
					int[] waypoint;
					if (waypointId == 0
							&& (waypoint = GraphicsUtil.getEventPosition(params[7])) != null) {
						params[10] = waypoint[0];
						params[11] = waypoint[1];
						waypointId = params[7];
					}
					aimAt(this, params[10], params[11], 0);
					// Coming within 12 pixels moves the route on to the linked event; if that
					// event has no position the unit keeps its current point, and it pauses in
					// state 13 in either case.
					if (isWithinRange(params[10], params[11], 12)) {
						int nextWaypointId = GraphicsUtil.getLinkedEvent(params[7]);
						int[] nextPoint = GraphicsUtil.getEventPosition(nextWaypointId);
						if (nextPoint != null) {
							params[7] = nextWaypointId;
							params[10] = nextPoint[0];
							params[11] = nextPoint[1];
						}
						enterState(13, -1);
					} else {
						moveByVelocity(velocity, -1);
					}
				}
				break;
			// Chase state; the branches below can each end the frame early with break.
			case 5:
				if (!isHeavy() && !isPlayerTeam()) {
					chooseRandomAction(walkFrames, 10);
				}

				// A close non-heavy unit on the same platform stops here: it enters attack wait 9
				// only if the line to the target is clear, and it breaks without moving in both
				// cases.
				if (!isHeavy()
						&& GraphicsUtil.inFront(this, target, facing, 60, 24)) {

					if (!isOnOtherPlatform(target)) {
						if (!GraphicsUtil.isLineBlocked(getX(), getY(), target.getX(),
								target.getY(), null, true, 197)) {
							enterState(9, -1);
						}
						break;
					}
				}
				// A heavy unit that touches the player knocks it down along the unit's horizontal
				// facing and destroys itself.
				if (isHeavy()
						&& GraphicsUtil.inFront(this, target, facing, 15, 24)) {
					((Player) target).knockDown(1,
							horizontalDirection(facing), 8);
					enterState(666, -1);
					this.health = 0;
					break;
				}

				// Because + binds tighter than >>, the aim x is the midpoint: a unit at 100 and a
				// player at 200 aim at 150.
				aimAt(this, target.getX() + getX() >> 1,
						target.getY(), 0);
				if (GraphicsUtil.distance(getX() - target.getX(), getY()
						- target.getY()) > 96) {
					velocity = 120;
				}
				// A player on another platform is chased at 120, or not at all if that platform is
				// 90 pixels wide or more; when close and in front, the unit starts grab state 21
				// and rises to the player's height if it is below.
				if (isOnOtherPlatform(target) && !isPlayerTeam()) {
					velocity = 120;
					if (GraphicsUtil.toPixel(target.bounds[2]) >= 90) {
						velocity = 0;
					}
					if (GraphicsUtil.inFront(this, target, facing,
							120, 90)) {
						enterState(21, -1);
						if (getY() > target.getY()) {
							setPixelZ(target.getZ());
						}
					}
				} else if (!isHeavy() && (GraphicsUtil.random.nextInt() & 1041) == 1041 && (GraphicsUtil.random.nextInt() & 1042) == 1042) {
					enterState(12, -1);
				}

				// params[26] counts milliseconds since the last sweep attack (state 16) and caps
				// near 7000, so the sweep can recur at most about every 7 seconds.
				if (params[0] == 1
						&& params[26] >= 7000
						&& GraphicsUtil.inFront(this, target, facing,
								180, 40)
						&& !GraphicsUtil.inFront(this, target, facing, 60, 24)) {
					aimAt(this, target.getX(), getY(), 0);
					enterState(16, -1);
					break;
				}

				// When blocked, the unit tries up to four 3-pixel sidesteps, each followed by a
				// re-aim and a fresh move; the loop ends on the first move that succeeds.
				if (!moveByVelocity(velocity, -1)
						&& state == 5) {
					for (int attempt = 4; attempt > 0; --attempt) {
						int dirX = 0;
						int dirY = 0;
						int curX = this.getX();
						int curY = this.getY();
						// dirX and dirY keep only the sign of the velocity, scaled to 3.
						if (params[13] > 0) {
							dirX = 3;
						} else if (params[13] < 0) {
							dirX = -3;
						}
						if (params[14] > 0) {
							dirY = 3;
						} else if (params[14] < 0) {
							dirY = -3;
						}

						// side follows dirX, or keeps the last turn when the unit moves only
						// vertically.
						int side = this.turnDirection;
						if (dirX > 0) {
							side = 1;
						} else if (dirX < 0) {
							side = -1;
						}

						// turnDirection stores the last sidestep as ±1 on x and ±2 on y; a sum of
						// zero means this step would undo the previous one, so it is refused.
						// Example: after a left step (-1), side 1 gives 0 and is skipped.
						if (dirX != 0
								&& !isBlocked(curX + side * 3, curY)
								&& turnDirection + side != 0) {
							this.setPixelX(curX + 3 * side);

							this.turnDirection = side;
						} else if (dirY != 0
								&& !isBlocked(curX, curY + dirY * 3
										/ Math.abs(dirY))
								&& turnDirection + (dirY << 1)
										/ Math.abs(dirY) != 0) {
							// (dirY<<1)/|dirY| is ±2; for example dirY 3 gives 6/3 = 2.
							this.setPixelY(curY + dirY * 3 / Math.abs(dirY));
							turnDirection = (dirY << 1) / Math.abs(dirY);
						} else if (isBlocked(curX + side * 3, curY)
								&& !isBlocked(curX, curY + side * 3)) {
							this.setPixelY(curY + side * 3);
							turnDirection = side << 1;
						} else if (dirY != 0
								&& !isBlocked(curX - side * 3, curY)
								&& isBlocked(curX, curY + dirY * 3
										/ Math.abs(dirY))) {
							this.setPixelX(curX - side * 3);

							turnDirection = -dirY / Math.abs(dirY);
						} else {
							if (isBlocked(curX + side * 3, curY)
									&& !isBlocked(curX, curY - side * 3)) {
								this.setPixelY(curY - side * 3);

								turnDirection = -2 * side;
							} else if (dirY != 0
									&& !isBlocked(curX + side * 3, curY)
									&& isBlocked(curX, curY + dirY * 3
											/ Math.abs(dirY))) {
								this.setPixelX(curX + side * 3);

								turnDirection = dirY / Math.abs(dirY);
							}
						}
						// A sidestep that ends within 12 pixels of a map edge is undone on that
						// axis.
						if (this.getX() < 12
								|| this.getX() > GraphicsUtil.mapWidth() - 12) {
							this.setPixelX(curX);
						}

						if (this.getY() < 12
								|| this.getY() > GraphicsUtil.mapHeight() - 12) {
							this.setPixelY(curY);
						}
						aimAt(this, target.getX() + getX() >> 1,
								target.getY(), 0);
						if (moveByVelocity(velocity, -1)) {
							break;
						}
					}
				} else {
					// A move that succeeds clears the turn memory, so the next blockage starts
					// fresh.
					turnDirection = 0;
				}
				break;

			case 9:
				// params[15] is the generic countdown in milliseconds, set by enterState for each
				// state.
				params[15] -= GraphicsUtil.deltaTime;
				// When the wait ends, the unit attacks in state 10 only with the target in front
				// and a clear line; otherwise it falls back to state 12.
				if (params[15] <= 0) {
					if (GraphicsUtil.inFront(this, target, facing,
							60, 24)) {

						if (GraphicsUtil.isLineBlocked(getX(), getY(), target.getX(),
								target.getY(), null, true, 197)) {
							enterState(12, -1);
						} else {
							lookAt(this, target, 0);
							params[15] = 0;
							enterState(10, -1);
						}
					} else {
						enterState(12, -1);
					}
				} else {
					// Losing the target before the wait ends returns the unit to the chase.
					if (!GraphicsUtil.inFront(this, target, facing,
							60, 24)) {
						enterState(5, -1);
					}
				}
				break;
			case 10:
				if (GraphicsUtil
						.inFront(this, target, facing, 60, 24)) {
					if (!GraphicsUtil.isLineBlocked(getX(), getY(), target.getX(),
							target.getY(), null, true, 197)) {
						if (GraphicsUtil
								.inFront(this, target, facing, 60, 24)) {
							Actor targetBlock = target;
							CombatUnit attacker = this;
							int attackVariant = attacker.params[17];
							int knockKind = 0;
							int hitFrame = 0;
							int pushDirection = horizontalDirection(attacker.facing);
							// Variants 1 and 3 keep knockKind 0. For example, variant 2 knocks
							// down with kind 1 on frame 2, and variant 1 with kind 0 on frame 1.
							switch (attackVariant) {
							case 0:
								knockKind = 0;
								hitFrame = 2;
								break;
							case 1:
								hitFrame = 1;
								break;
							case 2:
								knockKind = 1;
								hitFrame = 2;
								break;
							case 3:
								hitFrame = 2;
								break;
							}
							attacker.lookAt(attacker, targetBlock, 0);
							// Damage lands only on the attack animation frame chosen by params[17],
							// and not while the target's reaction is 8; a target within 8 pixels
							// in x is pushed away.
							if (attacker.sprite.frame == hitFrame) {
								if (((Player) targetBlock).state != 8)
									((Player) targetBlock)
											.knockDown(knockKind,
													pushDirection, 8);
								if (Math.abs(targetBlock.getX()
										- attacker.getX()) <= 8) {
									attacker.moveByVelocity(
											2560,
											pushDirection);
								}
							}
						}
					}
				}
				// The attack always ends with the animation, whether or not it hit.
				if (this.sprite.isDone()) {
					enterState(5, -1);
				}
				break;

			// States 11 and 12 both need the countdown below zero and the last animation frame
			// before the unit returns to the chase.
			case 11:
				params[15] -= GraphicsUtil.deltaTime;
				if (params[15] < 0 && sprite.frame >= sprite.getFrameCount() - 1) {
					enterState(5, -1);
				}
				break;
			case 12:
				params[15] -= GraphicsUtil.deltaTime;
				if (params[15] < 0 && sprite.frame >= sprite.getFrameCount() - 1) {
					enterState(5, -1);
				}
				break;

			// Pause at a waypoint: a sighted target is handled as in state 1, with an extra
			// pending event 227 for alarm units; otherwise the patrol resumes once both the pause
			// and the animation are over.
			case 13:
				params[15] -= GraphicsUtil.deltaTime;
				if (canAttack(target)) {
					if ((params[16] & 0x20) != 0) {
						aimAt(this, target.getX(), target.getY(), 0);
						setPending(227, 3000, 0, 0);
						enterState(25, -1);
					} else {
						enterState(5, -1);
					}
					if (isEnemyTeam()) {
						enterState(26, -1);
						spawnSummon(params[20]);
						spawnSummon(params[21]);
					}
				} else if (params[15] < 0 && sprite.frame >= sprite.getFrameCount() - 1) {
					enterState(1, -1);
				}
				break;

			case 14:
				// Moves halfway to targetPoint in one frame (x 100 toward 140 lands on 120), then
				// returns to savedState.
				this.setPixelX(this.getX() + this.targetPoint[0] >> 1);
				this.setPixelY(this.getY() + this.targetPoint[1] >> 1);

				enterState(this.savedState, -1);
				break;

			// Sweep: on animation frames 5 to 8, every actor in this unit's bucket that is in
			// front within 120, 40 is struck. Other units take hit type 3 for 5 damage, idle
			// type-14 actors that are not carryable get carry state 1, and trapped actors die. The
			// unit also steps forward on each such frame.
			case 16:
				if (5 <= sprite.frame && 8 >= sprite.frame) {
					Actor actor = Actor.activeList[bucket];
					int sweepDirection = horizontalDirection(facing);
					while (actor != null) {
						// next is read before the actor is handled, so the walk goes on from the
						// saved link.
						Actor next = actor.next;
						if (actor.type == 12 && actor != this) {
							CombatUnit victim = (CombatUnit) actor;
							if (!victim.isDefeated() && !victim.isDead()
									&& GraphicsUtil.inFront(this, victim,
											sweepDirection, 120, 40))
								victim
										.takeHit(3, sweepDirection, 5);
						} else if (actor.type == 14 && actor.isIdle()) {
							if (GraphicsUtil.inFront(this, actor,
									sweepDirection, 120, 40)
									&& !actor.isCarryable())
								actor.setCarryState(1);
						} else {
							if (actor.isTrapped()) {
								if (GraphicsUtil.inFront(this, actor,
										sweepDirection, 120, 40)) {
									actor.health = 0;
									actor.startDying();
								}
							}
						}
						actor = next;
					}
					// The player is struck separately, with knockdown kind 2 and force 15.
					if (GraphicsUtil.inFront(this,
							GraphicsUtil.player, sweepDirection, 120,
							40)) {
						GraphicsUtil.player
								.knockDown(
										2, sweepDirection,
										15);
					}
					moveByVelocity(400, -1);
				}

				if (this.sprite.isDone()) {
					lookAt(this, target, 0);
					enterState(5, -1);
				}
				break;

			case 21:
				int animFrame = this.sprite.frame;
				if (animFrame >= 1 && animFrame <= 4) {
					// besideX lies 20 pixels from the player toward the centre of the player's
					// platform: a player on the right half gets x-20.
					int besideX = target.getX() > target.owner.getX()
							+ GraphicsUtil.toPixel(target.bounds[2])
							/ 2 ? target.getX() - 20 : target
							.getX() + 20;
					// Each frame covers half the remaining gap, capped at 8 pixels per axis: a gap
					// of 30 gives 15, cut to 8 by (15<<3)/15.
					int stepDx = (getX() + besideX >> 1) - getX();

					int stepDy = (getY() + target.getY() >> 1) - getY();
					if (Math.abs(stepDx) >= 8) {
						stepDx = (stepDx << 3)
								/ Math.abs(stepDx);
					}
					if (Math.abs(stepDy) >= 8) {
						stepDy = (stepDy << 3) / Math.abs(stepDy);
					}

					// The step is skipped only while a quick-time event is active and the player's
					// target is this unit.
					if (!GraphicsUtil.isQuickTimeEventActive()
							|| !GraphicsUtil.isQuickTimeEventActive()
							|| GraphicsUtil.player.target != this) {
						this.setPixelX(this.getX() + stepDx);
						this.setPixelY(this.getY() + stepDy);
					}
				}
				if (animFrame == 2) {
					setPixelZ(target.getZ());
				} else {
					// On frame 1, a unit not yet on a platform attaches to the player's platform;
					// if the player is free, the unit grabs it, turns controls off and starts a
					// quick-time event.
					if (animFrame == 1 && super.owner == null) {
						if (target.owner != null && target.bounds != null) {
							attachTo(target.owner.actorId,
									GraphicsUtil.toPixel(target.bounds[0]), GraphicsUtil.toPixel(target.bounds[1]),
									GraphicsUtil.toPixel(target.bounds[2]), GraphicsUtil.toPixel(target.bounds[3]));
						}
						if (!GraphicsUtil.player.isCaptured()) {
							GraphicsUtil.player.grabbedBy = this;
							GraphicsUtil.setControlsEnabled(false);
							GraphicsUtil.startQuickTimeEvent(36, 0, 0, 1000,
									-1, -1, 1);
						}
					} else {
						// On frame 4 the unit takes the player's platform bounds as its own.
						if (animFrame == 4) {
							System.arraycopy(target.bounds, 0,
									super.bounds, 0, 4);
						}
					}
				}
				// When the grab animation ends the unit attacks, and it releases the player and
				// turns controls back on only if it still holds the player.
				if (sprite.isDone()) {
					enterState(10, -1);
					if (GraphicsUtil.player.grabbedBy == this) {
						GraphicsUtil.endGrab();
						GraphicsUtil.setControlsEnabled(true);
					}
				}
				break;
			case 22:
				aimAt(this, targetPoint[0], targetPoint[1], 0);
				// Moves by params[13] and params[14] times deltaTime times speed over 1000 in
				// fixed units, the same formula as moveByVelocity but with no collision test.
				int dashX = this.posX;
				int dashY = this.posY;
				this
						.setPosition(dashX + params[13] * GraphicsUtil.deltaTime
								* velocity / 1000, dashY + params[14] * GraphicsUtil.deltaTime
								* velocity / 1000);
				// On arrival within 1 pixel, the unit turns up or down toward this.target and
				// enters state 23, using the target's phase as sub-state when that phase is not
				// negative.
				if (isWithinRange(targetPoint[0], targetPoint[1], 1)) {
					// Determine facing
					if (getY() - this.target.getY() < 0) {
						this.facing = 0x900;
					} else if (getY() - this.target.getY() > 0) {
						this.facing = 0x404;
					}
					int slot;
					if ((slot = this.target.getPhase()) >= 0) {
						enterState(23, slot);
					}
				}
				break;
			case 23:
				// The & 3 keeps the pose in 0 to 3 even when the random int is negative.
				if (sprite.frame >= sprite.getFrameCount() - 1 && subState == 0) 
					this.poseVariant = (GraphicsUtil.random.nextInt()) & 3;
				
				break;
			case 25:
				// Alarm: after the 2000 ms set on entry and the end of the animation, units with
				// bit 0x20 pass state MAX_VALUE to GraphicsUtil.enterState; the others chase.
				params[15] -= GraphicsUtil.deltaTime;
				if (params[15] < 0
						&& sprite.frame >= sprite.getFrameCount() - 1) {
					if ((params[16] & 0x20) != 0) {
						GraphicsUtil.enterState(2147483647, 2, 0);
					} else {
						enterState(5, -1);
					}
				}
				break;
			// Summon cycle by sub-state: 0 patrols at three times the speed until the countdown
			// ends, 1 plays the cast and spawns summons, 2 waits, and then the cycle returns to 0.
			case 26:
				if (target != null) {
					int targetX = target.getX();
					int targetY = target.getY();
					int combatVelocityScale = 3 * velocity;
					CombatUnit summoner = this;
					if (subState == 1) {
						if (summoner.sprite.isDone()) {
							summoner.subState = 2;

							// nextInt()%3 lies in -2..2, so the wait is 0 to 4000 ms.
							summoner.params[15] = (GraphicsUtil.random.nextInt() % 3 + 2) * 1000;
							summoner.updateFrame();
						} else if (summoner.sprite.frame == 2) {
							// Spawn context: 60 pixels above the summoner, in fixed units.
							int[] spawnContext = new int[] {
									GraphicsUtil.toFixed(summoner.getX()),
									GraphicsUtil.toFixed(summoner.getY() - 60), 0 };

							// Between 1 and 4 summons per cast.
							int summonCount = 1 + Math.abs(GraphicsUtil.random
									.nextInt())
									% 4;

							// This draw advances the generator without using the value.
							GraphicsUtil.random.nextInt();

							int angleBase = Math.abs(GraphicsUtil.random
									.nextInt()) % 360;
							for (int spawnIndex = 0; spawnIndex < summonCount; ++spawnIndex) {
								// Each summon is placed 30 degrees further round from a random
								// base; its radius is (random mod count)*20, so with 3 summons it
								// lies 0, 20 or 40 pixels from the player.
								int angle = ((angleBase + spawnIndex * 30) * GraphicsUtil.ANGLE_360) / 360;
								int radius = (Math.abs(GraphicsUtil.random
										.nextInt())
										% summonCount * 20);
								int summonX = targetX
										+ GraphicsUtil.toPixel((radius * GraphicsUtil.sinLookup(angle)));
								int summonY = targetY
										- GraphicsUtil.toPixel(radius * GraphicsUtil.sinLookup(GraphicsUtil.ANGLE_90 - angle));
								// Points on solid tiles are skipped, so fewer summons than counted
								// may appear.
								if (!GraphicsUtil
										.isSolid(summonX, summonY)) {
									Actor summon = Actor.spawn(28,
											0, spawnContext);
									summon.setup(summonX, summonY, 750);
								}
							}
						}
					} else if (summoner.subState == 2) {
						if (summoner.params[15] > 0) {
							summoner.params[15] -= GraphicsUtil.deltaTime;
						}
						if (summoner.params[15] <= 0) {
							summoner.subState = 0;

							summoner.params[15] = (GraphicsUtil.random.nextInt() % 3 + 2) * 1000;
							summoner.updateFrame();
						}
					} else if (summoner.subState == 0) {
						// Route following works as in state 1, except that arriving at a point
						// moves on to the next point without pausing.
						int nextWaypointId;
						int[] waypoint;
						if (summoner.waypointId == 0
								&& (waypoint = GraphicsUtil.getEventPosition(summoner.params[7])) != null) {
							summoner.params[10] = waypoint[0];
							summoner.params[11] = waypoint[1];
							summoner.waypointId = summoner.params[7];
						}
						summoner.aimAt(summoner, summoner.params[10],
								summoner.params[11], 0);
						if (summoner.params[15] > 0) {
							summoner.params[15] -= GraphicsUtil.deltaTime;
						}
						if (summoner.params[15] <= 0) {
							summoner.subState = 1;
							summoner.updateFrame();
						} else {
							if (summoner.isWithinRange(summoner.params[10],
									summoner.params[11], 12)) {
								nextWaypointId = GraphicsUtil.getLinkedEvent(summoner.params[7]);
								int[] nextPoint = GraphicsUtil.getEventPosition(nextWaypointId);
								if (nextPoint != null) {
									summoner.params[7] = nextWaypointId;
									summoner.params[10] = nextPoint[0];
									summoner.params[11] = nextPoint[1];
								}
							} else {
								summoner.moveByVelocity(combatVelocityScale, -1);
							}
						}
					}
				}
				break;
			case 99:
				// Deploy: sub-state 0 plays the animation, then sub-state 1 waits out the 2000 ms
				// set on entry before chasing.
				if (this.subState == 0) {
					if (this.sprite.isDone()) {
						this.subState = 1;
					}
				} else if (this.subState == 1) {
					params[15] -= GraphicsUtil.deltaTime;
					if (this.params[15] < 0) {
						this.enterState(5, -1);
					}
				}
				break;
			case 100:
				// Hit: once the animation ends the sub-state chooses the recovery; while it runs,
				// several sub-states slide the unit.
				if (this.sprite.isDone()) {
					if (!this.isDefeated()) {
						// Knockdown types 3, 4, 8 and 10 wait for the 500 ms countdown and then
						// get up through state 103; the check comes before the decrement, so one
						// more frame passes.
						if ((this.subState == 3 || this.subState == 4
								|| this.subState == 8 || this.subState == 10)) {
							if (params[15] < 0) {
								this.enterState(103, -1);
							}
							params[15] -= GraphicsUtil.deltaTime;
						} else if (this.subState == 5) {
							int savedFacing = facing;
							this.subState = 1;
							facing = savedFacing;
							this.enterState(15, -1);
						} else if (this.subState == 7) {
							this.enterState(99, -1);
						} else if (this.subState == 9) {
							this.enterState(106, -1);
						} else if (this.subState == 12) {
							params[15] -= GraphicsUtil.deltaTime;
							if (this.params[15] < 0) {
								this.enterState(26, -1);

								this.spriteVariant = 0;
							}
						} else if (this.isPlayerTeam() && params[18] >= 4) {
							params[18] = 0;
							this.enterState(99, -1);

							this.subState = 0;
						} else if (this.isPlayerTeam()) {
							this.enterState(10, -1);
						} else {
							this.enterState(9, -1);
						}

						// This alarm override runs after every branch above, including the waiting
						// ones.
						if ((params[16] & 0x20) != 0) {
							aimAt(this, target.getX(), target
									.getY(), 0);
							enterState(25, -1);
						}
					} else {
						// Defeated: types 3, 8, 9 and 10 die with pose 1 and type 4 with pose 2
						// (frames 16 and 18 in updateAnimation); type 12 goes to state 108 and all
						// others to state 102.
						if (this.subState == 3 || this.subState == 8
								|| this.subState == 9 || this.subState == 10) {
							this.switchState(1);
							GraphicsUtil
									.playSound(21);
						} else if (this.subState == 4) {
							this.switchState(2);
							GraphicsUtil
									.playSound(21);
						} else if (this.subState == 12) {
							this.enterState(108, -1);
							this.spriteVariant = 0;

							this.setFlag(2, false);
						} else {
							this.enterState(102, 0);
						}
					}
				} else if (this.subState == 4) {
					// Sub-state 4 is pushed on frames 3 to 5 against the horizontal part of the
					// hit direction.
					if (this.sprite.frame > 2
							&& this.sprite.frame < 6) {
						int moveDirection = 0;
						if ((hitDirection & 4112) != 0) {
							moveDirection = 8256;
						} else if ((hitDirection & 8256) != 0) {
							moveDirection = 4112;
						}

						this.moveByVelocity(6144, moveDirection);
					}
				} else if (this.subState == 3) {
					// platformY holds the platform y recorded by takeHit; above it the unit
					// is moved against the other collision layer.
					if (this.platformY != 0
							&& this.getY() <= this.platformY) {
						this.useAltMap = true;
						this.moveByVelocity(6144, 2304);
						this.moveByVelocity(7680, this.hitDirection);
						this.useAltMap = false;
						if (this.sprite.frame >= 5) {
							this.setPixelZ(0);
						}
						break;
					}

					// The fixed-step mode of moveByVelocity moves stepScale fixed units per frame,
					// whatever deltaTime is; the hit sub-states use 4608, 1536, 2560 or 1024.
					this.moveByVelocity(4608, this.hitDirection);
				} else if (this.subState == 8) {
					this.moveByVelocity(1536, this.hitDirection);
				} else if (this.subState == 6) {
					if (this.sprite.frame >= 0
							&& this.sprite.frame <= 5) {
						this.moveByVelocity(2560, this.hitDirection);
					}
				} else if (this.subState != 9 && this.subState != 10) {
					if (this.subState == 12) {
						params[15] -= GraphicsUtil.deltaTime;
						if (this.isDefeated()) {
							this.enterState(108, -1);
							this.spriteVariant = 0;

							this.setFlag(2, false);
						}
						if (this.params[15] < 0) {
							this.enterState(26, -1);

							this.spriteVariant = 0;
						}
					} else if (this.subState != 5 && this.subState != 1) {
						this.moveByVelocity(1024, this.hitDirection);
					}
				}
				break;
			// After 500 ms and the end of the animation the unit gets up, or dies with pose 1 if
			// it has no health left.
			case 102:
				params[15] -= GraphicsUtil.deltaTime;
				if (this.sprite.isDone() && params[15] < 0) {
					if (!this.isDefeated()) {
						this.enterState(103, -1);
					} else {
						this.switchState(1);
					}
				}
				break;
			case 103:
				if (this.sprite.isDone()) {
					this.enterState(5, -1);
				}
				break;
			case 104:
				// Flag 64 hides the unit from draw and drawViewCones; with params[16] bit 256
				// (set on summons) it is removed instead.
				this.setFlag(64, true);
				if ((this.params[16] & 256) != 0) {
					this.deactivate();
				}
				break;

			case 105:
				if (this.canAttack(target)) {
					if (this.isPlayerTeam()) {
						GraphicsUtil.playAlert();
					}

					if ((this.params[16] & 32) != 0) {
						this.aimAt(this, target.getX(), target.getY(), 0);
						this.enterState(25, -1);
					} else {
						this.enterState(5, -1);
					}
				}
				break;
			// Strike window of 3000 ms: touching the player's body while the action key is pressed
			// starts the minigame.
			case 106:
				params[15] -= GraphicsUtil.deltaTime;
				if (this.params[15] <= 0) {
					this.enterState(103, -1);
					this.clearAlert();
				} else if (GraphicsUtil
						.overlaps(collisionBox, this, GraphicsUtil.player.bodyBox, GraphicsUtil.player)
						&& GraphicsUtil.player.isActionPressed()) {
					// The minigame starts only if the unit is not in state 107; the alert is
					// cleared in both cases.
					if (this.state != 107) {
						GraphicsUtil
								.startMinigame(this);
					}
					this.clearAlert();
				}
				break;
			// Dying lasts 2000 ms; in the last 1000 ms flag 64 flips every frame, so drawActor
			// skips every other frame and the unit blinks, and then it rests in state 104.
			case 666:
				params[15] -= GraphicsUtil.deltaTime;
				if (this.params[15] <= 0) {
					this.enterState(104, -1);
				} else if (this.params[15] < 1000) {
					int flag = 64;
					if (hasFlag(flag)) {
						this.setFlag(flag, false);
					} else {
						this.setFlag(flag, true);
					}
				}
				break;
			}
		}

		// Recorded after the switch, so that updateAnimation sees this frame's speed.
		lastVelocity = velocity;

		updateFrame();

		// The sweep timer stops growing once it reaches 7000.
		if (params[26] < 7000) {
			params[26] += GraphicsUtil.deltaTime;
		}

		followAnchor();
	}

	/**
	 * Returns ±distance for the horizontal masks 4112 and 8256 and ±2×distance for 1028 and 2304;
	 * the horizontal bits win when both kinds are set.
	 */
	private static int getMoveDelta(int distance, int direction) {
		int dx = 0;
		if ((direction & 4112) != 0) {
			dx = -1;
		} else if ((direction & 8256) != 0) {
			dx = 1;
		} else if ((direction & 1028) != 0) {
			dx = -2;
		} else if ((direction & 2304) != 0) {
			dx = 2;
		}
		dx *= distance;
		return dx;
	}

	/**
	 * Health never goes below 0; the result is always true.
	 */
	private boolean consumeEnergy(int amount) {

		this.health -= amount;
		if (this.health < 0) {
			this.health = 0;
		}

		return true;

	}

	/**
	 * Apply an incoming hit: takes damage and enters the hit state (100).
	 * Returns false if the unit is already hit or out of health.
	 */
	final boolean takeHit(int damageType, int direction, int damage) {
		if (this.state == 100 || this.isDefeated()) {
			return false;
		}

		this.consumeEnergy(damage);

		// A lethal hit on a heavy unit that is not on the enemy team goes straight to dying,
		// skipping the damage record and the hit state.
		if (this.isHeavy() && this.isDefeated() && !this.isEnemyTeam()) {
			this.enterState(666, -1);
			return true;
		}

		// Record damage received (both teams)
		params[19] += damage;

		// A sweep hit (type 3) on a unit standing on a platform records the platform y for the
		// move in state 100, detaches the unit from platforms under 90 pixels wide and releases
		// it.
		this.platformY = 0;
		if (damageType == 3 && super.owner != null) {
			this.platformY = super.owner.getY();
			if (GraphicsUtil.toPixel(super.bounds[2]) < 90) {
				super.owner = null;
			}
			release();
		}

		// Player units count the hits they take
		if (this.isPlayerTeam()) {
			// For the player team, types 3 and 10 become 6, and any hit while deploying in state
			// 99 becomes 8.
			if (damageType == 3) {
				damageType = 6;
			}
			if (damageType == 10) {
				damageType = 6;
			}
			this.params[18]++;
			if (99 == this.state) {
				damageType = 8;
			}
		}
		else if (this.isEnemyTeam()) {
			// On the enemy team every hit becomes type 12, switches to palette 1 and sets a 1000
			// ms countdown before the unit returns to state 26.
			damageType = 12;
			this.spriteVariant = 1;
			this.params[15] = 1000;

			// Every 50 points of damage received: spawn summons
			if (this.params[19] >= 50) {
				this.params[19] = 0;
				spawnSummon(this.params[20]);
				spawnSummon(this.params[21]);
			}
		}

		// The final hit type becomes the sub-state that state 100 and updateAnimation read.
		this.subState = damageType;

		this.hitDirection = direction;
		this.enterState(100, -1);
		return true;

	}

	/**
	 * Set the sub-state and enter the dying state.
	 */
	private boolean switchState(int newState) {
		// The sub-state is set before the unit enters 666, so updateAnimation picks pose 16 or 18;
		// enterState(666) leaves the sub-state unchanged. A player-team level unit also moves the
		// level to phase 3.
		this.subState = newState;
		this.enterState(666, -1);

		if (GraphicsUtil.levelUnit == this && this.params[0] == 1) {
			GraphicsUtil.setLevelPhase(3);
		}

		return true;
	}

	/**
	 * The left mask gives 4112; any other direction that is set gives 8256, and no direction gives
	 * 0.
	 */
	private static int horizontalDirection(int direction) {
		if ((direction & 4112) != 0) {
			return 4112;
		}

		if ((direction & 8256) != 0) {
			return 8256;
		}

		if ((direction & 1028) != 0) {
			return 8256;
		}

		if ((direction & 2304) != 0) {
			return 8256;
		}

		return 0;
	}

	private static boolean inBounds(int x, int y) {
		// Both limits are inclusive, and any negative coordinate fails.
		return x >= 0 && y >= 0 && x <= 163840 && y <= 92160;
	}

	/**
	 * Walks from start to end in fixed-point steps, at least two per 24-pixel tile along the
	 * longer axis, and stops at the first tile with flag 1; the point reached, relative to the
	 * start, goes into attackOffsets[2*edge] and [2*edge+1]. Example: a 240-pixel horizontal edge
	 * spans 10 tiles and is sampled 22 times, each step dx/22.
	 */
	private void traceConeEdge(int edge, int fromX, int fromY, int toX, int toY, int searchTeam) {

		int mapFromX = GraphicsUtil.toFixed(fromX);
		int mapFromY = GraphicsUtil.toFixed(fromY);
		int mapToX = GraphicsUtil.toFixed(toX);
		int mapToY = GraphicsUtil.toFixed(toY);

		int dx = mapToX - mapFromX;
		int dy = mapToY - mapFromY;
		int xStep = GraphicsUtil.toPixel(dx);
		int gridStepX = Math.abs(xStep) / 24;
		int yStep = GraphicsUtil.toPixel(dy);
		int steps = Math.max(gridStepX, Math.abs(yStep) / 24);
		int samples = (steps << 1) + 2;
		int incX = dx / samples;
		int incY = dy / samples;

		for (int i = 0; i < samples; i++) {
			mapFromX += incX;
			mapFromY += incY;
			if (GraphicsUtil.hasTileFlag(GraphicsUtil.toPixel(mapFromX) / 24,
					GraphicsUtil.toPixel(mapFromY) / 24, 1)) {
				this.attackOffsets[edge << 1] = GraphicsUtil.toPixel(mapFromX) - fromX;
				this.attackOffsets[(edge << 1) + 1] = GraphicsUtil.toPixel(mapFromY) - fromY;

				// A hit below the start point is pulled back 50 pixels upward and shifted along
				// the line by the matching x amount; this divides by incY, which cannot be zero
				// here because a positive y offset needs a nonzero y increment.
				if (this.attackOffsets[(edge << 1) + 1] > 0) {
					this.attackOffsets[edge << 1] += GraphicsUtil
							.toPixel(GraphicsUtil.toFixed(Math
									.abs(-50))
									* incX / incY);
					this.attackOffsets[(edge << 1) + 1] -= -50;
				}
				// Both offsets are then clipped to the full edge, so the drawn line never goes
				// past the end of the cone.
				if (Math.abs(this.attackOffsets[edge << 1]) > Math.abs(toX - fromX)) {
					this.attackOffsets[edge << 1] = toX - fromX;
				}
				if (Math.abs(this.attackOffsets[(edge << 1) + 1]) > Math.abs(toY
						- fromY)) {
					this.attackOffsets[(edge << 1) + 1] = toY - fromY;
				}
				return;
			}
		}
		// With no flagged tile, the edge keeps its full length.
		this.attackOffsets[edge << 1] = toX - fromX;
		this.attackOffsets[(edge << 1) + 1] = toY - fromY;
	}

	/**
	 * Moves by params[13]/[14] scaled by deltaTime and stepScale, or by a fixed step when a
	 * direction mask is given; returns true only if the position changed. Example: params[13]=100,
	 * deltaTime=20, stepScale=60 gives dx=100*20*60/1000=120 fixed units.
	 */
	private boolean moveByVelocity(int stepScale, int direction) {

		boolean moved = false;
		int newX = this.posX;
		int newY = this.posY;

		int dx = this.params[13] * GraphicsUtil.deltaTime * stepScale / 1000;
		int dy = this.params[14] * GraphicsUtil.deltaTime * stepScale / 1000;

		// Fixed step: the x bits (mask 12368) give ±stepScale and the y bits (mask 3332) give
		// ±2×stepScale, halved to ±stepScale; for example, direction 2304 adds stepScale to y.
		if (direction != -1) {
			dx = getMoveDelta(stepScale, direction & 12368);
			dy = getMoveDelta(stepScale, direction & 3332) / 2;
		}

		newX += dx;
		newY += dy;

		if (!this.isBlocked(GraphicsUtil.toPixel(newX), GraphicsUtil.toPixel(newY))) {
			this.setPosition(newX, newY);
			moved = true;
		} else {
			// A unit already inside a blocked tile is pulled out: first to the centre of its
			// 24-pixel cell (x 50 gives 48+12=60), or else to a free cell among (cellX-24,
			// cellY-24), (cellX-24, cellY) and (cellX, cellY-24).
			if (this.isBlocked(this.getX(), this.getY())) {
				int cellX = this.getX() / 24 * 24 + 12;
				int cellY = this.getY() / 24 * 24 + 12;
				if (!this.isBlocked(cellX, cellY)) {
					this.setPixelPosition(cellX, cellY);
					moved = true;
				} else {
					for (int u = cellX - 24, t = cellX + 24; u < t; u += 24) {
						for (int v = cellY - 24, q = cellY + 24; v < q; v += 24) {
							if (!this.isBlocked(u, v)) {
								this.setPixelPosition(u, v);
								moved = true;
								break;
							}
						}
					}
				}
			}
		}
		return moved;
	}

	/**
	 * The mapping matches getDirectionIndex: base frames 0, 1, 2 and 3 give 0x404, 0x1010, 0x900
	 * and 0x2040, so a facing turns into its frame and back again.
	 */
	final int getFacingCode(int frameType) {
		// params[8] is a base animation offset, so the facing is read from the animation relative
		// to it.
		switch (frameType - this.params[8]) {
		case 0:
			return 0x404;
		case 1:
			return 0x1010;
		case 2:
			return 0x900;
		case 3:
			return 0x2040;
		default:
			return 0x900;
		}
	}

	/**
	 * Reset unit HP to max.
	 */
	public final void resetHp() {
		// params[22] is the health maximum; drawActor divides by it for the bar.
		this.health = this.params[22];
		this.hpDisplay = this.params[22];
	}

	/**
	 * Set the initial facing, state and animation frame.
	 */
	public final void initState() {
		// A unit already marked with flag 4 starts out dead.
		if (hasFlag(4)) {
			this.health = 0;
			this.enterState(104, -1);
			return;
		}

		this.facing = getFacingCode(this.sprite.animation);
		this.params[13] = 0;
		this.params[14] = 0;
		// The velocity is cleared first, so the angle comes from the facing mask just read.
		this.updateFacingAngle();

		this.enterState(0, -1);
		// -1 marks a unit without a patrol, so the waypoint fetch in states 1 and 26 never runs
		// for it.
		this.waypointId = -1;

		if ((params[16] & 1) != 0 && params[7] > 0) {
			this.waypointId = 0;
			this.enterState(1, -1);
		} else if ((this.params[16] & 512) != 0 && canSprint()) {
			this.enterState(107, -1);
		}
		if (isDefeated()) {
			this.enterState(104, -1);
		}

		// Forces the first frame for the chosen state.
		updateAnimation(true);

		if (this.isHeavy()) {
			this.energyTick = 0;
			this.shadowSprite = new Animation();
			this.shadowSprite.setSprite(GraphicsUtil.spriteSheets[28]);
			this.shadowSprite.play(0, -1);
		}

		if (isHeld()) {
			release();
		}
	}

	final boolean isHeavy() {
		if ((this.params[16] & 2) != 0) {
			return true;
		}

		return false;
	}

	final boolean isDeploying() {
		if (params[0] == 1
				&& (99 == this.state || (100 == this.state && this.subState == 7))) {
			return true;
		}

		return false;
	}

	final boolean isStriking() {
		if (this.state != 102 && this.state != 106) {
			return false;
		}

		return true;
	}

	final boolean isDead() {
		if (this.state == 666) {
			return true;
		}

		return false;
	}

	final boolean isDefeated() {
		if (this.health <= 0 || this.state == 104) {
			return true;
		}

		return false;
	}

	final boolean isRecovering() {
		if (this.health > 0 && this.state == 107) {
			return true;
		}

		return false;
	}

	/**
	 * True when the other actor stands on a platform with bounds and this unit is not on that same
	 * platform.
	 */
	private boolean isOnOtherPlatform(Actor other) {
		if (other.owner != null && other.bounds != null && other.owner != super.owner) {
			return true;
		}

		return false;
	}

	final boolean canBeHit() {
		if (this.state == 22 || this.state == 23) {
			return false;
		}

		return true;
	}

	final boolean isPlayerTeam() {
		if (this.params[0] == 1) {
			return true;
		}

		return false;
	}

	final boolean isEnemyTeam() {
		if (this.params[0] == 2) {
			return true;
		}

		return false;
	}

	final boolean isBeingHit() {
		if (this.state == 100) {
			return true;
		}

		return false;
	}

	final boolean isSummoningOrHit() {
		if (this.state == 26 || this.state == 100) {
			return true;
		}

		return false;
	}

	final boolean isLaunching() {
		if (this.state == 23) {
			return true;
		}

		return false;
	}

	final boolean canSprint() {
		if ((this.params[16] & 16) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Only neutral units that are idle, patrolling or waiting in state 105 count as movable.
	 */
	final boolean isMovable() {
		if ((this.state == 0 || this.state == 1 || this.state == 105)
				&& !isPlayerTeam() && !isEnemyTeam()) {
			return true;
		}

		return false;
	}

	/**
	 * Sight test: the target must lie inside the cone of ±params[23] degrees and within params[24]
	 * tiles, with the line to it clear of tiles with flag 1.
	 */
	private boolean canAttack(Actor target) {
		if (GraphicsUtil.stealthMode && (this.params[16] & 32) != 0) {
			return false;
		}

		if (target == null || target.health <= 0) {
			return false;
		}

		int angle = GraphicsUtil.angleBetween(this.getX(), this.getY(),
				target.getX(), target.getY());
		// The angle difference is scaled by 360/256 to degrees: 32 units give 45. Values near 360
		// lie on the other side of the cone's centre.
		int relAngle = (Math.abs(angle - this.facingAngle) * 360 >> 8) % 360;

		int coneAngle = this.params[23];
		int rangeTiles = this.params[24];
		// params[24] is in tiles, so the squared radius is squared in pixels: 10 tiles gives 57600.
		int outerRadiusSq = rangeTiles * rangeTiles * 24 * 24;

		// A target on a platform widens the cone to 80 degrees and the radius by 5/4: 10 tiles
		// gives 57600*25/16 = 90000, which is 300 squared.
		if (target.owner != null) {
			coneAngle = 80;
			outerRadiusSq = (outerRadiusSq * 25) / 16;
		}

		// With a cone of 60, a relAngle of 70 fails and a relAngle of 310 passes.
		if (relAngle > coneAngle && relAngle < 360 - coneAngle) {
			return false;
		}

		if (GraphicsUtil.pointDistanceSq(this, target) < outerRadiusSq
				&& !GraphicsUtil.isLineBlocked(this.getX(), this.getY(),
						target.getX(), target.getY(), null, true, 1)) {
			return true;
		}

		// Alarm units get a second chance: the distance to a point with y 50 larger than the
		// target's y, with the same line test.
		if ((this.params[16] & 32) != 0
				&& GraphicsUtil.distanceSq(this.getX(), this.getY(), target.getX(),
						target.getY() - -50) < outerRadiusSq
				&& !GraphicsUtil.isLineBlocked(this.getX(), this.getY(),
						target.getX(), target.getY(), null, true, 1)) {
			return true;
		}

		return false;
	}

	private boolean isBlocked(int mapX, int mapY) {
		if (this.useAltMap) {
			return GraphicsUtil.isBlocked(mapX, mapY, 1);
		}
		return GraphicsUtil.isSolid(mapX, mapY);
	}

	final boolean isClearOfWalls() {

		if (!this.isBlocked(getX(), getY())) {
			return true;
		}

		return false;
	}

	/**
	 * A range of 0 always counts as in range.
	 */
	private boolean isWithinRange(int targetX, int targetY, int range) {
		if (0 == range) {
			return true;
		}

		final int d = GraphicsUtil.distance(getX() - targetX, getY() - targetY);

		if (d <= range) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives 0 for left or for no facing and 1 otherwise; this picks the left or right member of a
	 * frame pair.
	 */
	private static int getDirectionBit(int direction) {
		if ((direction & 4112) != 0) {
			return 0;
		}

		if ((direction & 8256) != 0) {
			return 1;
		}

		if ((direction & 1028) != 0) {
			return 1;
		}

		if ((direction & 2304) != 0) {
			return 1;
		}

		return 0;
	}

	/**
	 * Player-team and enemy-team units use their own frame tables without the params[8] offset;
	 * all other units go through updateAnimation.
	 */
	private int updateFrame() {

		if (this.params[0] == 1) {
			CombatUnit thisUnit = this;
			int frame = CombatUnit.getDirectionIndex(thisUnit.facing);
			int mode = -1;
			switch (thisUnit.state) {
			case 1:
				frame = 4 + CombatUnit.getDirectionBit(thisUnit.facing);
				break;
			case 5:
				frame = 4 + CombatUnit.getDirectionBit(thisUnit.facing);
				break;
			case 6:
			case 102:
				mode = 1;
				frame = 12+CombatUnit. getDirectionBit(thisUnit.facing);
				break;
			case 10:
				mode = 1;
				frame = 6+CombatUnit. getDirectionBit(thisUnit.facing);
				break;
			case 11:
				frame = 38+CombatUnit. getDirectionBit(thisUnit.facing);
				break;
			case 12:
				frame =CombatUnit. getDirectionBit(thisUnit.facing) + 36;
				break;
			case 16:
				frame = 24+CombatUnit. getDirectionBit(thisUnit.facing);
				mode = 1;
				break;
			case 99:
				if (thisUnit.subState == 0) {
					frame = 28+CombatUnit. getDirectionBit(thisUnit.facing);
					mode = 1;
				} else {
					frame = 30+CombatUnit. getDirectionBit(thisUnit.facing);
				}
				break;
			case 100:
				mode = 1;
				if (thisUnit.subState == 7) {
					frame = 28+CombatUnit. getDirectionBit(thisUnit.facing);
				} else if (thisUnit.subState == 6) {
					frame = 32+CombatUnit. getDirectionBit(thisUnit.facing);
				} else if (thisUnit.subState == 8) {
					frame = 12+CombatUnit. getDirectionBit(thisUnit.facing);
				} else {
					frame = 10+CombatUnit. getDirectionBit(thisUnit.facing);
				}
				break;
			case 103:
				mode = 1;
				frame = 14+CombatUnit. getDirectionBit(thisUnit.facing);
				break;
			case 104:
				frame = 16+CombatUnit. getDirectionBit(thisUnit.facing);
				break;
			case 666:
				frame = 16+CombatUnit. getDirectionBit(thisUnit.facing);
				break;
			}
			if (thisUnit.lastFrame == frame && thisUnit.lastMode == mode) {
				return 0;
			}

			thisUnit.sendCommand(frame, mode);
			thisUnit.lastFrame = frame;
			thisUnit.lastMode = mode;
			return 0;
		} else if (this.params[0] == 2) {
			boolean keepPose = false;
			CombatUnit thisUnit = this;
			int frame = getDirectionIndex(thisUnit.facing);
			int mode = -1;
			switch (thisUnit.state) {
			case 1:
				frame = 4 + getDirectionBit(thisUnit.facing);
				break;
			case 5:
				frame = 4 + getDirectionBit(thisUnit.facing);
				break;
			case 26:
				if (thisUnit.subState == 0) {
					frame = 4 + getDirectionBit(thisUnit.facing);
				} else {
					if (thisUnit.subState == 2) {
						frame = 1;
					} else {
						frame = 10;
						mode = 1;
					}
				}
				break;
			case 100:
				// Enemy-team units keep whatever frame they had when they were hit.
				keepPose = true;
				break;
			case 102:
				mode = 1;
				break;
			case 103:
				mode = 1;
				break;
			case 108:
				frame = 1;
				break;
			}
			if (thisUnit.lastFrame == frame && thisUnit.lastMode == mode || keepPose) {
				return 0;
			}

			thisUnit.sendCommand(frame, mode);
			thisUnit.lastFrame = frame;
			thisUnit.lastMode = mode;
			return 0;
		}

		return updateAnimation(true);

	}

	final void setFacing(int facingV) {
		this.facing = facingV;
	}

	/**
	 * A velocity component beyond ±128 sets the facing, and the x component is checked first; a
	 * velocity that is nonzero but small clears the facing to 0. Example: params[13]=200,
	 * params[14]=50 gives 0x2040.
	 */
	private void updateFacingAngle() {
		if (params[13] != 0 || params[14] != 0) {
			this.facing = 0;
			if (params[13] > 128) {
				this.facing |= 0x2040;
			} else if (params[13] < -128) {
				this.facing |= 0x1010;
			} else if (params[14] > 128) {
				this.facing |= 0x900;
			} else if (params[14] < -128) {
				this.facing |= 0x404;
			}
		}
		// With no velocity, the angle comes from the facing mask; otherwise it comes from the
		// velocity vector.
		if (params[13] == 0 && params[14] == 0) {
			if ((this.facing & 0x1010) != 0) {
				facingAngle = GraphicsUtil.ANGLE_180;
			} else if ((this.facing & 0x2040) != 0) {
				facingAngle = 0;
			} else if ((this.facing & 0x404) != 0) {
				facingAngle = GraphicsUtil.ANGLE_90;
			} else if ((this.facing & 0x900) != 0) {
				facingAngle = GraphicsUtil.ANGLE_270;
			}
			return;
		}
		facingAngle = GraphicsUtil.angleOf(0, 0, params[13],
				params[14], false);
	}

	/**
	 * Base frame for each facing: 0x404 gives 0, 0x1010 gives 1, 0x900 gives 2 and 0x2040 gives 3.
	 */
	private static int getDirectionIndex(int direction) {
		if ((direction & 0x1010) != 0) {
			return 1;
		}

		if ((direction & 0x2040) != 0) {
			return 3;
		}

		if ((direction & 0x404) != 0) {
			return 0;
		}

		if ((direction & 0x900) != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * Adds a state offset to the base direction frame; heavy units use the pair at 43 in most
	 * moving states. Example: a non-heavy unit chasing at 120 and facing 0x1010 gets 1+20 = 21,
	 * plus params[8].
	 */
	private int updateAnimation(boolean apply) {
		int frame = getDirectionIndex(this.facing);

		int mode = -1;

		switch (this.state) {

		default:
			break;

		case 1:
			if (this.isHeavy()) {
				frame = 43 + getDirectionBit(this.facing);
			} else {
				frame += 4;
			}
			break;
		case 3:
		case 4:
			if (this.isHeavy()) {
				frame = 43 + getDirectionBit(this.facing);
			} else {
				frame += 20;
			}
			break;
		case 21:
			frame += 45;
			mode = 1;
			break;
		case 98:
			frame += 20;
			break;

		case 15:
			frame = 41 + getDirectionBit(this.facing);
			break;

		case 9:
		case 12:
		case 25:
			if (this.isHeavy()) {
				frame = 43 + getDirectionBit(this.facing);
			} else {
				frame = 24 + getDirectionBit(this.facing);
			}
			break;

		case 10:
			frame = getDirectionBit(this.facing);
			int attackFrame = 0;
			switch (this.params[17]) {
			case 0:
				attackFrame = 28;
				break;
			case 1:
				attackFrame = 30;
				break;
			case 2:
				attackFrame = 32;
				break;
			case 3:
				attackFrame = 34;
				break;
			}
			frame += attackFrame;
			mode = 1;
			break;
		case 5:
		case 22:
			if (this.isHeavy()) {
				frame = 43 + getDirectionBit(this.facing);
			} else {
				// lastVelocity 120 is the chase speed from state 5 and picks the run frames; any
				// other nonzero speed picks the walk frames.
				if (this.lastVelocity == 120) {
					frame += 20;
				} else {
					if (this.lastVelocity != 0) {
						frame = 26 + getDirectionBit(this.facing);
					}
				}
			}
			break;
		case 23:
			if (this.subState == 0) {
				frame = 59 + this.poseVariant;
			} else if (this.subState == 1) {
				// Unlike getDirectionBit, left-facing also maps to 1 here
				int side = 0;
				if ((this.facing & 0x1010) != 0) {
					side = 1;
				} else if ((this.facing & 0x2040) != 0) {
					side = 1;
				} else if ((this.facing & 0x404) != 0) {
					side = 0;
				} else if ((this.facing & 0x900) != 0) {
					side = 1;
				}
				frame = 55 + side;
			}
			break;

		case 107:
			frame = 57 + getDirectionBit(this.facing);
			break;

		case 100:

			int directionBit = getDirectionBit(this.facing);
			int baseFrame = 8;

			switch (this.subState) {
			case 1:
			case 11:
				baseFrame = 10;
				break;
			case 2:
				baseFrame = 8;
				break;
			case 9:
			case 3:
				baseFrame = 36;
				break;
			case 4:
				baseFrame = 39;
				break;
			case 5:
				baseFrame = 8;
				break;
			case 10:
				baseFrame = 12;
				break;
			}

			if (this.subState == 4) {
				directionBit = getDirectionBit(this.hitDirection);
			}

			mode = 1;
			frame = baseFrame + directionBit;

			break;
		case 102:
			if (subState == 1) {
				mode = 1;
				frame = 66 + getDirectionBit(this.facing);
			} else {
				frame = 12 + getDirectionBit(this.facing);
			}
			mode = 1;
			break;
		case 103:
			mode = 1;
			frame = 14 + getDirectionBit(this.facing);
			break;

		case 106:
			// State 106 works out a frame but never sends it, so the current animation stays.
			apply = false;
			break;

		case 104:
			frame = 18 + getDirectionBit(this.facing);
			switch (this.subState) {
			case 1:
				frame = 16 + getDirectionBit(this.facing);
				break;
			case 2:
				frame = 18 + getDirectionBit(this.facing);
				break;
			}
			break;
		case 666:

			// A dying heavy unit plays shadow animation 1 once, starting it only if it is not
			// already playing.
			if (this.isHeavy()) {
				if (shadowSprite.animation != 1)
					shadowSprite.play(1, 1);
			}

			frame = getDirectionBit(this.facing);
			switch (this.subState) {
			case 1:
				frame = 16 + getDirectionBit(this.facing);
				break;
			case 2:
				frame = 18 + getDirectionBit(this.facing);
				break;
			}
			break;

		}

		// params[8] offsets every frame so one sheet can hold several unit variants.
		frame += params[8];

		if (this.lastFrame == frame && this.lastMode == mode || !apply)
			return 0;

		this.sendCommand(frame, mode);
		this.lastFrame = frame;
		this.lastMode = mode;

		return 0;

	}

	/**
	 * Turn to face another unit by tile.
	 */
	private void lookAt(Actor unit, Actor target, int directionV) {
		// Aims at the centre of the target's tile: x 50 becomes 60.
		this.aimAt(unit, target.getX() / 24 * 24 + 12,
				target.getY() / 24 * 24 + 12, 0);
	}

	/**
	 * The velocity toward the point goes into params[13]/[14]; a zero vector leaves the facing
	 * unchanged.
	 */
	private void aimAt(Actor unit, int targetX, int targetY, int mode) {
		// Reads the position of unit but updates this unit's facing; every call here passes this
		// as unit. A zero vector still clears params[13] and params[14].
		int dir[] = GraphicsUtil.computeDirection(unit.getX(), unit
				.getY(), targetX, targetY, true);

		unit.params[13] = dir[0];
		unit.params[14] = dir[1];

		if (dir[0] != 0 || dir[1] != 0) {
			this.updateFacingAngle();
		}
	}

	/**
	 * Creates a neutral patrol unit at the waypoint event, with 50 health, a 60-degree cone and a
	 * 10-tile range; bit 256 makes state 104 remove it. Returns false when the event has no
	 * position.
	 */
	private static boolean spawnSummon(int waypointId) {
		int[] waypoint = GraphicsUtil.getEventPosition(waypointId);

		if (waypoint != null) {
			int waypointX = waypoint[0];
			int waypointY = waypoint[1];

			int[] position = new int[3];

			position[0] = GraphicsUtil.toFixed(waypointX);
			position[1] = GraphicsUtil.toFixed(waypointY);
			position[2] = 0;

			CombatUnit summon = (CombatUnit) CombatUnit.spawn(12, 0, position);

			summon.params[0] = 0;

			summon.params[16] |= 1 | 256;

			summon.params[7] = waypointId;
			summon.params[22] = 50;
			summon.params[18] = 0;
			summon.params[19] = 0;
			summon.params[23] = 60;
			summon.params[24] = 10;
			summon.setShape(GraphicsUtil.spriteSheets[19]);
			summon.sendCommand(0, -1);
			summon.show();
			// resetHp reads params[22] and initState reads params[16] and params[7], so both must
			// come after the params are filled.
			summon.resetHp();
			summon.initState();
			summon.setFlag(512, true);

			return true;
		}

		return false;
	}

	/**
	 * Enter the given state.
	 */
	final void setState(int newState) {
		enterState(newState, -1);
	}

	/**
	 * Sets the entry timers for the new state before storing it; states 23 and 102 also take the
	 * given sub-state.
	 */
	private void enterState(int newState, int newSubState) {
		switch (newState) {
		default:
			break;
		case 99:
			params[15] = 2000;
			break;
		case 100:
			// state still holds the old value here, so savedState records the state before the
			// hit.
			savedState = state;
			params[15] = 500;
			break;
		case 9:
			if (params[0] == 1) {
				params[15] = 0;
			} else {
				// nextInt()%3 lies in -2..2, so the wait is -300 to 900 ms; the player team waits
				// 0.
				params[15] = (GraphicsUtil.random.nextInt() % 3 + 1) * 300;
			}
			break;
		case 16:
			params[26] = 0;
			break;
		case 10:
			if (params[0] == 1) {
				this.params[17] = 0;
			} else {
				this.params[17] = 0 + Math.abs(GraphicsUtil.random
						.nextInt()) % 4;
			}
			break;

		case 13:
			params[15] = (GraphicsUtil.random.nextInt() % 2 + 1) * 300;
			break;
		case 12:
			if (isPlayerTeam())
				startFireAnim();

			params[15] = (GraphicsUtil.random.nextInt() % 3 + 1) * 300;
			break;
		case 11:
			if (isPlayerTeam())
				startFireAnim();

			// This gives -500, 0 or 500 ms.
			params[15] = GraphicsUtil.random.nextInt() % 2 * 500;
			break;
		case 5:

			params[27] = Player.stoppedTime;
			break;
		case 23:

			this.subState = newSubState;
			if (this.subState == 0) {
				this.poseVariant = 0;
			}

			break;
		case 25:
			if (GraphicsUtil.isPrimaryPlaying()) {
				GraphicsUtil.stopPrimary();
			}

			if ((params[16] & 32) != 0) {
				GraphicsUtil.player.setFlag(256, true);
			}

			setPending(228, 3000, 0, 0);
			params[15] = 2000;

			break;
		case 26:
			this.subState = 0;
			// This gives 500 to 2500 ms.
			params[15] = (GraphicsUtil.random.nextInt() % 3 + 3) * 500;
			break;
		case 102:
			this.subState = newSubState;
			params[15] = 500;
			GraphicsUtil.playSound(21);
			break;

		case 106:
			params[15] = 3000;
			if (alertAnim == null) {
				alertAnim = new Animation();
				alertAnim.setSprite(GraphicsUtil.spriteSheets[51]);
				alertAnim.play(0, -1);
			}
			showingAlert = true;
			break;
		case 666:
			params[15] = 2000;
			// The kill counter, flag and release apply only to units that are not running; the
			// item in params[25] is dropped either way.
			if (!this.hasFlag(4)) {
				setFlag(4, true);
				GraphicsUtil.counts[3]++;
				release();
			}
			// A positive params[25] spawns that actor at the unit's position.
			if (params[25] > 0) {
				Actor.spawnAt(params[25], getX(), getY());
			}
			break;
		case 104:
			params[15] = 5000;
			break;
		}
		this.state = newState;
	}

	/**
	 * Enter state 103, or the dead state if the unit has no health left.
	 */
	final void endRound() {
		// Also refreshes the frame at once, so the new state is shown on this frame.
		if (!this.isDefeated()) {
			enterState(103, -1);
		} else {
			enterState(104, -1);
			GraphicsUtil.playSound(21);
		}

		updateFrame();
	}

	final void completeRound() {
		enterState(107, -1);

		// Bit 512 makes initState return the unit to state 107 later, if it can sprint.
		params[16] |= 512;

		updateFrame();

		GraphicsUtil.counts[5]++;
		GraphicsUtil.playSound(29);
	}

	static void drawViewCones() {
		// Draws the two view-cone edges computed by traceConeEdge for each visible alarm unit,
		// starting 10 pixels ahead of it and 82 pixels above its screen position.
		for (int i = 0; i < Actor.bucketCounts[0]; i++) {
			Actor actor = Actor.actorGrid[0][i];
			CombatUnit unit;
			// Only living, visible alarm units in bucket 0 that are not being hit draw cones.
			if (actor.type == 12 && !actor.hasFlag(4) && !actor.hasFlag(64)
					&& !actor.isFrozen()
					&& !((CombatUnit) actor).isDefeated() && !((CombatUnit) actor).isBeingHit() && (((CombatUnit) actor).params[16] & 32) != 0 && ((CombatUnit) actor).isOnScreen()) {
				unit = (CombatUnit) actor;

				int dx = GraphicsUtil.toPixel(10 * GraphicsUtil.sinLookup(unit.facingAngle));
				int dy = -GraphicsUtil.toPixel(10 * GraphicsUtil.sinLookup(GraphicsUtil.ANGLE_90 - unit.facingAngle));
				int originX = unit.anchorX + dx;
				int originY = unit.anchorY - 50 + dy - 32;

				GraphicsUtil.screenGraphics.setColor(0x11EE11);
				GraphicsUtil.screenGraphics.drawLine(originX, originY, originX + unit.attackOffsets[2],
						originY + unit.attackOffsets[3]);
				GraphicsUtil.screenGraphics.drawLine(originX, originY, originX + unit.attackOffsets[0],
						originY + unit.attackOffsets[1]);

			}
		}
	}

	/**
	 * Reset the unit and leave it dead.
	 */
	final void resetDead() {
		// Deactivates first, then forces zero health and the rest state, so isDefeated holds
		// afterward.
		super.deactivate();
		this.health = 0;
		this.enterState(104, -1);
		this.release();
	}

	/**
	 * Apply energy change: positive heals up to the maximum, negative deals
	 * damage.
	 */
	final void addEnergy(int energyDelta) {
		// Healing stops at the maximum in params[22]; damage that empties HP moves straight to
		// state 104, skipping dying state 666.
		if (energyDelta > 0) {
			health += energyDelta;
			if (this.health > params[22]) {
				this.health = params[22];
			}
		} else if (energyDelta < 0) {
			this.consumeEnergy(-energyDelta);
			if (this.isDefeated()) {
				this.enterState(104, -1);
				GraphicsUtil.playSound(21);
			}
		}
	}

	/**
	 * Move the unit and face it along the direction of the move.
	 */
	final void moveTo(int targetX, int targetY, int speed, int moveType) {

		// The facing is built from bits of the 0x2040, 0x1010, 0x900 and 0x404 masks; a diagonal
		// move sets two bits, and getDirectionIndex checks the horizontal ones first. State 3 then
		// shows the walk frames.
		super.moveTo(targetX, targetY, speed, moveType);
		int direction = 0;
		if (targetX > this.getX()) {
			direction = 8192;
		} else if (targetX < this.getX()) {
			direction = 4096;
		}

		if (targetY > this.getY()) {
			direction |= 2048;
		} else if (targetY < this.getY()) {
			direction |= 1024;
		}

		this.facing = direction;
		this.enterState(3, -1);
		updateAnimation(true);
	}

	final boolean advancePath() {
		// A unit without bounds is not on a path and always reports true.
		if (bounds == null) {
			return true;
		}

		boolean result = super.advancePath();
		if (result) {
			enterState(0, -1);
		}
		return result;
	}

	/**
	 * Render unit: sprite, shadow, health bar while hit, alert icon.
	 */
	public final void drawActor() {
		if (this.hasFlag(4) && this.state == 104) {
			return;
		}
		if (this.isFrozen()) {
			return;
		}
		if (this.hasFlag(64)) {
			return;
		}

		updateScreenPos();

		// updateScreenPos runs first so anchorX and anchorY are set even when nothing else is drawn.
		if (!this.isOnScreen()) {
			return;
		}

		// A defeated heavy unit draws only its shadow.
		if (!this.isHeavy() || !this.isDefeated()) {
			this.sprite.sprite.selectPalette(spriteVariant);
			this.sprite.x = this.anchorX;
			this.sprite.y = this.anchorY;
			this.sprite.draw();
		}

		if (this.isHeavy()) {
			this.shadowSprite.x = this.anchorX;
			this.shadowSprite.y = this.anchorY;
			this.shadowSprite.draw();
		}

		GraphicsUtil.redrawTilesOver(this);

		CombatUnit thisUnit = this;
		// The health bar of the level unit is hidden while a dialog or scene is active; all other
		// units show theirs while they are being hit.
		if ((!GraphicsUtil.hasDialog() && !GraphicsUtil.isSceneActive())
				|| GraphicsUtil.levelUnit != thisUnit) {
			if (thisUnit.isBeingHit()) {
				int barX = thisUnit.anchorX - 30;
				int barY = thisUnit.anchorY - 130;
				// Bar width grows with displayed HP, e.g. 25 of 50 gives 29 pixels; params[22] must
				// not be zero here.
				int barWidth = thisUnit.hpDisplay * 59
						/ thisUnit.params[22];

				GraphicsUtil.screenGraphics.setColor(0xFFFFFF);
				GraphicsUtil.screenGraphics.drawRect(barX, barY, 60, 8);

				GraphicsUtil.screenGraphics.setColor(0xFF0000);
				GraphicsUtil.screenGraphics.fillRect(barX + 1, barY + 1, barWidth, 7);
			}
		}

		if (showingAlert && alertAnim != null) {
			// The alert icon is placed 70 pixels above the unit's world position, relative to the
			// camera.
			alertAnim.x = thisUnit.getX()
					- GraphicsUtil.toPixel(GraphicsUtil.cameraX);
			alertAnim.y = thisUnit.getY()
					- GraphicsUtil.toPixel(GraphicsUtil.cameraY) - 70;
			alertAnim.draw();
		}

	}

	/**
	 * A unit still in the fight: the player aims at it, and a boss level shows its bar. Team 1
	 * units are fought too (they sweep the player; takeHit counts the player's hits and shots, type
	 * 10, on them).
	 */
	final boolean isActive() {
		return !isDefeated();
	}

	/** A dashing or launching unit (states 22, 23) cannot be hit, so it is not aimed at. */
	final boolean isAiming() {
		return !canBeHit();
	}

	/** The dying sequence (state 666) takes the unit out of the target lists. */
	final boolean isDying() {
		return isDead();
	}

	/** A unit of neither team does not switch the player to the combat map. */
	final boolean isHarmless() {
		return !isEnemyTeam();
	}

	/**
	 * Units with params[16] bit 16 take the armoured hit type 9 from heavy strikes (state 106, where
	 * the action key starts the duel); a won duel (bit 512) keeps them in state 107.
	 */
	final boolean isArmored() {
		return canSprint();
	}

	/** An event id sent to a unit doubles as the state it switches the unit to. */
	final int stateForEvent(int event) {
		return event;
	}

}
