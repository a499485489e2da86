/**
 * Game object whose per-frame behaviour is picked by type. posX and posY are kept in fixed-point
 * units and turned into pixels with GraphicsUtil.toPixel wherever they meet pixel values.
 */
class Actor {
	static Actor[] activeList = new Actor[1];
	static Actor[][] actorSlots = new Actor[1][200];

	boolean halted = false;
	Actor	owner = null;
	int[]	extraData = null;

	public static boolean	debugMode = false;

	private static Sprite	atlas;

	private Animation		activeScript;
	private long			elapsed = 0L;
	private int				actionState;
	private int				mode;
	private long			startTime;
	private byte			grabTicks = 0;
	private boolean			active;
	private boolean			triggered;
	private static boolean	sharedFlag;
	private boolean			dirty2;
	private int				speed;
	private boolean			attacking;
	private byte			facing;
	private byte			dirY;
	private byte			mode2;
	private int[]			bounds2;
	private boolean			fastFalling;
	private boolean			grounded;
	private boolean			ended;
	private int				frameCount = 0;
	private long			deadline;
	private int				behaviour;
	private int 			gridY;
	private byte			alignment;
	static byte				globalCounter;
	private byte			priority;
	int						animState;
	private int				cooldown = 0;
	private boolean			invulnerable = false;
	private int				cooldown2 = 0;
	private long			lastTurnTime = 0L;
	private int				chargeSpeed = 0;
	private byte 			bumpCount;
	private boolean			interruptible;
	private int 			lastX;
	private Actor[]			children = null;
	private Actor			attached;
	Actor					next;
	int						bucket = -1;
	int						type;
	int						actorId;
	boolean					blocked;
	int						posX;
	int						posY;
	private int				distance;
	int						flags;
	int[]					params;
	int						layer = 0;
	Animation				sprite;
	int accumulator = 0;
	int[] collisionBox = null;
	int[] collisionBox2 = null;
	private int[] attackBox = null;
	boolean					marked;

	// Per-frame behaviour, dispatched on the actor type.
	void update() {
		// Once halted is set, every later call returns here until it is cleared again. It is set
		// before any other check, so actors that return early below still count as handled.
		if (this.halted) {
			return;
		}
		this.halted = true;
		// Flag-4 actors skip all behaviour, including the followAnchor call at the end.
		if (hasFlag(4)) {
			return;
		}
		getSpeed();
		tickPending();
		// A false result from advancePath ends the frame with no type behaviour and no
		// followAnchor.
		if (!advancePath()) {
			return;
		}
		// When not debug-visible, only followAnchor runs and the type behaviour is skipped.
		if (!isDebugVisible()) {
			followAnchor();
			return;
		}
		// Labelled so case 25 can leave with break dispatch. That still runs followAnchor at the
		// end, while a plain break inside case 25 falls into its removal code.
		dispatch: switch (type) {
		case -1:
			unlink();
			break;

		case 5: // '\005'
			if (this.sprite.isDone()) {
				unlink();
			}
			break;

		case 13: // '\r'
		{
			Actor self = this;
			if (params != null && self.params[2] != self.params[3] && self.sprite.isDone()) {
				self.params[2] = self.params[3];
				if (self.params[2] == 2) {
					self.params[1] = 50;
					GraphicsUtil.triggerEvent(self, 1, false);
				} else {
					self.params[1] += 2;
				}
				self.sendCommand(self.params[1], -1);
			}
			break;
		}

		case 14: // '\016'
		{
			Actor self = this;
			int phase = params[4];
			switch (phase) {
			case 1: // '\001'
				if (self.sprite.isDone()) {
					spawnAt(self.params[1], GraphicsUtil.toPixel(self.posX), GraphicsUtil.toPixel(self.posY));
					spawnAt(self.params[2], GraphicsUtil.toPixel(self.posX), GraphicsUtil.toPixel(self.posY));
					self.clearPath();
				}
				break;

			case 2: // '\002'
				if (GraphicsUtil.player.actionCode != 107) {
					self.setAction(3);
				}
				break;

			case 3: // '\003'
				self.setPosition(GraphicsUtil.player.posX, GraphicsUtil.player.posY);
				break;

			case 5: // '\005'
			{
				// The step is scaled by frameTime in ms, with the multiply done before the divide
				// so small frames do not round to 0. For example, frameTime 40 gives 2048. The
				// product overflows int only when frameTime exceeds about 41943.
				int step = 51200 * GraphicsUtil.frameTime / 1000;
				if (self.params[11] == 0) {
					step = -step;
				}
				int targetX = self.posX + step;
				int y = self.posY;
				int dir = step > 0 ? 1 : -1;
				int endCell = GraphicsUtil.pixelToCell(GraphicsUtil.toPixel(targetX));
				int cell = GraphicsUtil.pixelToCell(GraphicsUtil.toPixel(self.posX));
				int row = GraphicsUtil.pixelToCell(GraphicsUtil.toPixel(self.posY) - 20);
				int hit = 0;
				// Walks cell by cell along the row 20 px above the actor's pixel Y, toward the
				// cell of targetX. On the first blocked cell it steps back one cell and clamps
				// targetX to that cell's pixel start. If no cell is blocked, targetX is kept.
				do {
					if (GraphicsUtil.isCellBlocked(cell, row, 13)) {
						hit = 1;
						targetX = GraphicsUtil.toFixed(GraphicsUtil.cellToPixel(cell -= dir));
					} else {
						if (endCell == cell) {
							break;
						}
						cell += dir;
					}
				} while (hit == 0);
				int attackFlag = 4112;
				if (self.params[11] == 1) {
					attackFlag = 8256;
				}
				int distancePx = GraphicsUtil.toPixel(targetX - self.posX);
				// The attack reach is the absolute pixel distance actually covered this frame,
				// after clamping.
				self.emitAttack(attackFlag, Math.abs(distancePx), 60, 30, false, -1);
				self.setPosition(targetX, y);
				// params[12] sums the scaled steps. The dash ends on a wall hit or once that sum
				// reaches 25600.
				self.params[12] += GraphicsUtil.scaleToPixel(step, 0);
				if (hit == 0 && self.params[12] < 25600) {
					break;
				}
				self.setAction(1);
				GraphicsUtil.finishAnim(self.sprite.animId, self.params[7]);
				break;
			}

			case 6: // '\006'
				self.setAction(1);
				GraphicsUtil.finishAnim(self.sprite.animId, self.params[7]);
				emitAttackAt(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
						GraphicsUtil.toPixel(GraphicsUtil.player.posY) + 20, 4112, 28, 60, 30, false, -1);
				emitAttackAt(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
						GraphicsUtil.toPixel(GraphicsUtil.player.posY) + 20, 8256, 28, 60, 30, false, -1);
				break;

			default:
				break;
			}
			break;
		}

		case 15: // '\017'
		{
			Actor self = this;
			switch (params[0]) {
			case 2: // '\002'
			{
				int arrived;
				check: {
					int dir;
					// Arrival depends on the direction code in params[3]. 1028 needs pixel Y at or
					// below params[2], 2304 needs it at or above, 4112 needs pixel X at or below
					// params[1], and 8256 needs it at or above. Any other code never arrives.
					if (((dir = self.params[3]) != 1028 || GraphicsUtil.toPixel(self.posY) > self.params[2])
							&& (dir != 2304 || GraphicsUtil.toPixel(self.posY) < self.params[2])) {
						if (dir == 4112 && GraphicsUtil.toPixel(self.posX) <= self.params[1]) {
							arrived = 1;
							break check;
						}
						if (dir == 8256) {
							if (GraphicsUtil.toPixel(self.posX) >= self.params[1]) {
								arrived = 1;
							} else {
								arrived = 0;
							}
						} else {
							arrived = 0;
						}
					} else {
						arrived = 1;
					}
				}
				if (arrived != 0) {
					if (!GraphicsUtil.player.hasPartner()) {
						self.cancelWait();
						break;
					}
					self.requestWait();
					break;
				}
				// Each axis moves a fixed 3 px per frame, not scaled by frameTime, and may pass
				// the target by up to 2 px. Arrival only tests the axis named by params[3].
				if (self.params[1] - GraphicsUtil.toPixel(self.posX) > 0) {
					self.setXFromTable(GraphicsUtil.toPixel(self.posX) + 3);
				} else if (self.params[1] - GraphicsUtil.toPixel(self.posX) < 0) {
					self.setXFromTable(GraphicsUtil.toPixel(self.posX) - 3);
				}
				if (self.params[2] - GraphicsUtil.toPixel(self.posY) > 0) {
					self.setYFromTable(GraphicsUtil.toPixel(self.posY) + 3);
				} else if (self.params[2] - GraphicsUtil.toPixel(self.posY) < 0) {
					self.setYFromTable(GraphicsUtil.toPixel(self.posY) - 3);
				}
				// Sound 25 is restarted only when it has stopped, so it loops without stacking.
				if (!GraphicsUtil.isSoundPlaying(25)) {
					GraphicsUtil.playSound(25);
				}
				break;
			}
			default:
				break;
			}
			break;
		}

		case 16: // '\020'
		{
			Actor self = this;
			if (!hasFlag(4) && !self.isVisible() && self.params[0] == -1) {
				// Field 2 of params[6] picks the kind of pickup. tryRoute is only reached for
				// kinds 4 and 0, because of the short-circuit.
				if (GraphicsUtil.paramField(self.params[6], 2) == 4 && self.tryRoute(GraphicsUtil.player)) {
					// player.blocked decides which of the player's counters, params[6] or
					// params[7], is raised.
					if (GraphicsUtil.player.blocked) {
						GraphicsUtil.player.params[6]++;
					} else {
						GraphicsUtil.player.params[7]++;
					}
					GraphicsUtil.stats[1]++;
					GraphicsUtil.playSound(28);
					self.clearPath();
				} else if (GraphicsUtil.itemsEnabled && GraphicsUtil.paramField(self.params[6], 2) == 0
						&& self.tryRoute(GraphicsUtil.player)) {
					GraphicsUtil.player.collectItem(GraphicsUtil.paramField(self.params[6], 6));
					GraphicsUtil.playSound(28);
					self.clearPath();
				}
			}
			break;
		}

		case 17: // '\021'
		{
			Actor self = this;
			if (!isVisible()) {
				switch (self.params[6]) {
				case 0: // '\0'
					// params[2] == 1 arms the trap. The first player overlap disarms it before
					// advancing, so it fires once.
					if (self.params[2] == 1 && GraphicsUtil.overlaps(self.collisionBox, self,
							GraphicsUtil.player.collisionBox2, GraphicsUtil.player)) {
						self.params[2] = 0;
						self.advance(self.params[3], true);
					}
					break;
				case 1: // '\001'
				{
					int arrived;
					// Direction codes: 4 needs pixel Y at or below params[10], 8 at or above it, 1
					// needs pixel X at or below params[9], 2 at or above it.
					check: {
						int dir = self.params[3];
						if (dir == 4 && GraphicsUtil.toPixel(self.posY) <= self.params[10]) {
							arrived = 1;
							break check;
						}
						if (dir == 8 && GraphicsUtil.toPixel(self.posY) >= self.params[10]) {
							arrived = 1;
							break check;
						}
						if (dir == 1 && GraphicsUtil.toPixel(self.posX) <= self.params[9]) {
							arrived = 1;
							break check;
						}
						if (dir == 2) {
							if (GraphicsUtil.toPixel(self.posX) >= self.params[9]) {
								arrived = 1;
							} else {
								arrived = 0;
							}
						} else {
							arrived = 0;
						}
					}
					if (arrived != 0) {
						if (self.canMoveDir(self.params[3])) {
							// When it can go on, the speed halves while params[8] >= params[5] or
							// params[7] < params[4]. For example, 16, 8, 4, 2, 1, 0 over
							// successive arrivals, stopping at 0.
							if ((self.params[8] >= self.params[5] || self.params[7] < self.params[4])
									&& self.params[7] > 0)
								self.params[7] >>= 1;
							if (self.params[7] > 0) {
								self.advance(self.params[3], true);
								break;
							}
							self.stop();
							break;
						}
						// On a blocked arrival the speed is halved only while above 4, so 20 goes
						// to 10, then 5, then 2. A speed of 4 or less keeps reversing at that
						// speed and never reaches 0 here.
						if (self.params[7] > 4)
							self.params[7] >>= 1;
						if (self.params[7] > 0) {
							// reverse the direction
							if (self.params[3] == 1)
								self.params[3] = 2;
							else if (self.params[3] == 2)
								self.params[3] = 1;
							else if (self.params[3] == 4)
								self.params[3] = 8;
							else if (self.params[3] == 8)
								self.params[3] = 4;
							self.advance(self.params[3], true);
							break;
						}
						self.stop();
						break;
					}
					// Attack code follows the movement direction and stays 0 for any other
					// direction value.
					int attackFlag = 0;
					if (self.params[3] == 1)
						attackFlag = 4112;
					else if (self.params[3] == 2)
						attackFlag = 8256;
					else if (self.params[3] == 4)
						attackFlag = 1028;
					else if (self.params[3] == 8)
						attackFlag = 2304;
					self.emitAttack(attackFlag, 48, 63, 30, true, 20);
					// Moves params[7] px per axis per frame. The inner checks snap to params[9] or
					// params[10] when the step would pass them.
					int pixelStep = self.params[7];
					if (self.params[9] - GraphicsUtil.toPixel(self.posX) > 0) {
						self.setXFromTable(GraphicsUtil.toPixel(self.posX) + pixelStep);
						if (self.params[9] - GraphicsUtil.toPixel(self.posX) < 0)
							self.setXFromTable(self.params[9]);
					} else if (self.params[9] - GraphicsUtil.toPixel(self.posX) < 0) {
						self.setXFromTable(GraphicsUtil.toPixel(self.posX) - pixelStep);
						if (self.params[9] - GraphicsUtil.toPixel(self.posX) > 0)
							self.setXFromTable(self.params[9]);
					}
					if (self.params[10] - GraphicsUtil.toPixel(self.posY) > 0) {
						self.setYFromTable(GraphicsUtil.toPixel(self.posY) + pixelStep);
						if (self.params[10] - GraphicsUtil.toPixel(self.posY) < 0)
							self.setYFromTable(self.params[10]);
					} else if (self.params[10] - GraphicsUtil.toPixel(self.posY) < 0) {
						self.setYFromTable(GraphicsUtil.toPixel(self.posY) - pixelStep);
						if (self.params[10] - GraphicsUtil.toPixel(self.posY) > 0)
							self.setYFromTable(self.params[10]);
					}
					break;
				}
				default:
					break;
				}
			}
			break;
		}

		case 19: // '\023'
		{
			Actor self = this;
			switch (params[1]) {
			case 0: // '\0'
			{
				// children is sized from params[13] only when first created. The scan below stops
				// once params[15] reaches params[13], so it never indexes past that count.
				int capacity = self.params[13];
				if (self.children == null) {
					self.children = new Actor[capacity];
				}
				Actor following;
				for (Actor candidate = activeList[self.bucket]; candidate != null
						&& self.params[13] > self.params[15]; candidate = following) {
					following = candidate.next;
					CombatUnit unit;
					// The cast runs only after type == 12 has matched, thanks to the && order.
					if (candidate.type == 12 && candidate != self && !(unit = (CombatUnit) candidate).isAlive()
							&& !unit.getDefence() && unit.isReady() && (unit.params[16] & 4) != 0) {
						int unitX = GraphicsUtil.toPixel(unit.posX);
						int unitY = GraphicsUtil.toPixel(unit.posY);
						int left = GraphicsUtil.toPixel(self.posX) + self.params[4];
						int top = GraphicsUtil.toPixel(self.posY) + self.params[5];
						int right = GraphicsUtil.toPixel(self.posX) + self.params[4] + self.params[6];
						// Each candidate is a 3 by 3 px box around its position, tested against
						// the rectangle at offset params[4], params[5] with width params[6] and
						// height params[7].
						if (GraphicsUtil.rectsIntersect(left, top, right,
								GraphicsUtil.toPixel(self.posY) + self.params[5] + self.params[7], unitX - 1,
								unitY - 1, unitX + 1, unitY + 1)) {
							self.children[self.params[15]] = unit;
							self.params[15]++;
						}
					}
				}
				int count = self.params[15];
				for (int index = 0; index < count; index++) {
					CombatUnit unit;
					if ((unit = (CombatUnit) self.children[index]).isReady()) {
						int baseX = GraphicsUtil.toPixel(self.posX) + self.params[4];
						int baseY = GraphicsUtil.toPixel(self.posY);
						int total = self.params[15];
						// alternate the slots to both sides of the centre
						int slot = (index & 1) > 0 ? (index + 1) / 2 : -index / 2;
						// For an odd total the middle term is 0 and the slots centre on params[6]
						// / 2. For an even total it is -33 / 2 = -16, which shifts the row half a
						// slot. With params[6] = 100 and two units, the x offsets are 34 and 67.
						int offsetX = self.params[6] / 2 + ((total & 1) - 1) * 33 / 2 + slot * 33;
						int offsetY = -7;
						// params[12] == 1 puts targets 15 px below the base instead of 7 px above.
						if (self.params[12] == 1) {
							offsetY = 15;
						}
						unit.targetPoint[0] = baseX + offsetX;
						unit.targetPoint[1] = baseY + offsetY;
						unit.setOrder(22);
						unit.setTarget(self);
					}
				}
				if (self.hasUnits()) {
					self.notifyUnits(0);
				}
				break;
			}
			case 1: // '\001'
				self.notifyUnits(0);
				// The timer in params[14] starts at 1 on the first player overlap, then grows by
				// frameTime while units remain. A negative params[10] disables the phase change.
				if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
						GraphicsUtil.player) && self.params[14] == 0)
					self.params[14] = 1;
				if (self.params[14] > 0 && self.params[10] >= 0 && self.hasUnits()) {
					self.params[14] += GraphicsUtil.frameTime;
					if (self.params[14] > self.params[10]) {
						self.setFormationPhase(2);
						self.notifyUnits(1);
					}
				}
				break;
			case 2: // '\002'
				// Bit 1 of params[3] adds the event and notice 2 before notice 3. Clearing the
				// count and children lets the next gather rebuild the list.
				if (self.sprite.isDone() && self.children != null) {
					if ((self.params[3] & 1) != 0) {
						GraphicsUtil.triggerEvent(self, 1, false);
						self.notifyUnits(2);
					}
					self.notifyUnits(3);
					self.params[15] = 0;
					self.params[14] = 0;
					self.children = null;
				}
				break;
			default:
				break;
			}
			break;
		}

		case 20: // '\024'
		{
			Actor self = this;
			if (!hasFlag(4)) {
				int[] node;
				// Needs flag 8 and a positive params[0]. params[1] <= 0 means heading for the path
				// start; otherwise it holds the current node.
				if (self.hasFlag(8) && self.params[0] > 0
						&& (node = self.params[1] <= 0 ? GraphicsUtil.pathStart(self.params[0])
								: GraphicsUtil.pathNode(self.params[1])) != null) {
					int startX = self.posX;
					int startY = self.posY;
					int dX = GraphicsUtil.toFixed(node[0]) - self.posX;
					int dY = GraphicsUtil.toFixed(node[1]) - self.posY;
					// Largest move per axis this frame, for example params[2] 2560 at frameTime 50
					// gives 128. dX / |dX| is the sign, and the actor snaps to the node once it is
					// within one step.
					int maxStep = self.params[2] * GraphicsUtil.frameTime / 1000;
					int newX = Math.abs(dX) > maxStep ? startX + dX / Math.abs(dX) * maxStep
							: GraphicsUtil.toFixed(node[0]);
					int newY = Math.abs(dY) > maxStep ? startY + dY / Math.abs(dY) * maxStep
							: GraphicsUtil.toFixed(node[1]);
					self.setPosition(newX, newY);
					// The next node is chosen only when both pixel coordinates match. After the
					// start, params[1] takes params[0], so the next target is pathNode(params[0]).
					if (GraphicsUtil.toPixel(newX) == node[0] && GraphicsUtil.toPixel(newY) == node[1]) {
						if (self.params[1] <= 0)
							self.params[1] = self.params[0];
						else
							self.params[1] = GraphicsUtil.nextPathNode(self.params[1]);
					}
				}
				// A player that fits on the lift is held at Y params[3] each frame.
				if (self.hasFlag(8) && GraphicsUtil.player != null
						&& self.checkFit(GraphicsUtil.player, GraphicsUtil.player.collisionBox2)) {
					GraphicsUtil.player.setY(self.params[3]);
				}
			}
			break;
		}

		case 21: // '\025'
		{
			Actor self = this;
			if (!hasFlag(4) && !self.isVisible() && self.sprite != null) {
				Actor player = GraphicsUtil.player;
				if (self.params[2] != 3) {
					boolean insideLift = false;
					// Only activeList[0] is scanned, so lifts in other buckets are not found.
					for (Actor other = activeList[0]; other != null; other = other.next) {
						if (other.type != 20 || other.hasFlag(4) || !other.hasFlag(8)
								|| !other.checkFit(self, self.collisionBox)) {
							continue;
						}
						insideLift = true;
						break;
					}

					if (insideLift) {
						self.switchPhase(3);
						break;
					}
					if (self.params[2] != 1 && player != null && self.collisionBox != null
							&& GraphicsUtil.overlaps(self.collisionBox, self, player.collisionBox2, player)) {
						self.switchPhase(1);
					}
				}
				// params[1] is a countdown in ms, reduced every frame before the phase checks.
				self.params[1] -= GraphicsUtil.frameTime;
				switch (self.params[2]) {
				case 0: // '\0'
					if (self.params[1] <= 0) {
						self.switchPhase(2);
					}
					break;
				case 1: // '\001'
				{
					int newX = self.posX;
					int newY = self.posY;
					int step = 25600 * GraphicsUtil.frameTime / 1000;
					// Bits 0x400 and 0x800 subtract from and add to Y, and 0x1000 and 0x2000 do
					// the same for X. Bits may combine.
					if ((self.params[0] & 0x400) != 0) {
						newY -= step;
					}
					if ((self.params[0] & 0x800) != 0) {
						newY += step;
					}
					if ((self.params[0] & 0x1000) != 0) {
						newX -= step;
					}
					if ((self.params[0] & 0x2000) != 0) {
						newX += step;
					}
					// Moves only while inside the map and off solid pixels. Otherwise a single
					// direction reverses and the phase changes to 2.
					if (newX > 0 && GraphicsUtil.toPixel(newX) < GraphicsUtil.mapWidth() && newY > 0
							&& GraphicsUtil.toPixel(newY) < GraphicsUtil.mapHeight()
							&& !GraphicsUtil.isSolid(GraphicsUtil.toPixel(newX), GraphicsUtil.toPixel(newY))) {
						self.setPosition(newX, newY);
					} else {
						if (self.params[0] == 0x400) {
							self.params[0] = 0x800;
						} else if (self.params[0] == 0x1000) {
							self.params[0] = 0x2000;
						} else if (self.params[0] == 0x800) {
							self.params[0] = 0x400;
						} else if (self.params[0] == 0x2000) {
							self.params[0] = 0x1000;
						} else {
							// Any value other than a single direction bit becomes -1. That sets
							// every bit, so in later phase-1 frames the four steps cancel and the
							// actor does not move.
							self.params[0] = -1;
						}
						self.switchPhase(2);
					}
					if (self.params[1] <= 0) {
						self.switchPhase(0);
					}
					break;
				}
				case 2: // '\002'
					if (self.params[1] <= 0) {
						self.switchPhase(0);
					}
					break;
				case 3: // '\003'
					// params[1] has already been reduced this frame, so adding frameTime back
					// gives last frame's value. Flag 64 toggles each time the countdown crosses a
					// multiple of 200 ms. For example, 1010 going to 990 divides to 5 and then 4,
					// so the flag flips.
					if ((self.params[1] + GraphicsUtil.frameTime) / 200 != self.params[1] / 200) {
						self.setFlag(64, !self.hasFlag(64));
					}
					if (self.params[1] <= 0) {
						self.clearPath();
					}
					break;
				default:
					break;
				}
			}
			break;
		}

		case 23: // '\027'
		{
			Actor self = this;
			if (!hasFlag(4)) {
				// The shift is taken and cleared here, so only the first type-23 actor updated
				// after it was set follows it.
				if (GraphicsUtil.scrollDelta != 0) {
					self.setPosition(self.posX, self.posY - GraphicsUtil.scrollDelta);
					GraphicsUtil.scrollDelta = 0;
				}
				if (GraphicsUtil.player.accumulator > 0 && GraphicsUtil.player.actionCode != 14) {
					self.getSpeed();
					self.mode = self.params[0];
					// The test for exactly 1000 comes before the decrement, so the 5-point loss
					// applies once per cooldown that starts at 1000. The accumulator is clamped at
					// 0.
					if (self.invulnerable && self.accumulator > 0) {
						if (self.cooldown == 1000) {
							self.accumulator -= 5;
							if (self.accumulator < 0)
								self.accumulator = 0;
							if (self.accumulator <= 0 || self.animState == 20) {
								self.sendCommand(2, 1);
								GraphicsUtil.player.setFacing(0);
								self.animState = 20;
								GraphicsUtil.scrollRelease = true;
								GraphicsUtil.stats[3]++;
							}
						}
						self.cooldown -= GraphicsUtil.frameTime;
						if (self.cooldown <= 0)
							self.invulnerable = false;
					}
					// Action 106 forces mode 6, which the switch below does not handle, so the
					// actor stands still.
					if (GraphicsUtil.player.actionCode == 106)
						self.mode = 6;
					switch (self.mode) {
					case 3: // '\003'
					{
						int tick = GameConstants.MOVE_TICK;
						int moveX = 0;
						int moveY = 0;
						switch (self.animState) {
						case 0: // '\0'
							if (self.params[6] == 0) {
								moveY = -1;
							} else {
								moveY = 1;
							}
							self.animState = 1;
							break;

						case 1: // '\001'
							if (self.sprite.isDone()) {
								self.sendCommand(0, 1);
							}
							// Within 24 px of the player's Y, the actor stops closing in and moves
							// to state 2.
							if (self.posY <= GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)
									&& self.posY >= GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								self.animState = 2;
								if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
										GraphicsUtil.player)) {
									// While overlapping, a side is chosen once, while cooldown2 is
									// 0, from whether the tile beside the player is blocked. The
									// sign then sets player action 111 or 112. Ending the overlap
									// resets cooldown2.
									if (self.posX > GraphicsUtil.player.posX && self.cooldown2 == 0) {
										self.cooldown2 = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.collisionBox2[0]
														- GraphicsUtil.player.collisionBox2[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.collisionBox2[1],
												173) ? 1 : -1;
									} else if (self.posX < GraphicsUtil.player.posX && self.cooldown2 == 0) {
										self.cooldown2 = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.collisionBox2[0]
														+ 3 * GraphicsUtil.player.collisionBox2[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.collisionBox2[1],
												173) ? -1 : 1;
									}
									if (self.cooldown2 < 0)
										GraphicsUtil.player.actionCode = 111;
									else if (self.cooldown2 > 0)
										GraphicsUtil.player.actionCode = 112;
								} else {
									self.cooldown2 = 0;
								}
								// Marks entry to state 2. State 2 waits 300 ms from here before
								// choosing a charge direction.
								self.lastTurnTime = System.currentTimeMillis();
								break;
							}
							if (self.posY > GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)) {
								moveY = -1;
								moveX = 0;
							} else if (self.posY < GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								moveY = 1;
								moveX = 0;
							}
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								if (self.posX > GraphicsUtil.player.posX && self.cooldown2 == 0) {
									self.cooldown2 = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.collisionBox2[0]
													- GraphicsUtil.player.collisionBox2[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.collisionBox2[1],
											173) ? 1 : -1;
								} else if (self.posX < GraphicsUtil.player.posX && self.cooldown2 == 0) {
									self.cooldown2 = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.collisionBox2[0]
													+ 3 * GraphicsUtil.player.collisionBox2[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.collisionBox2[1],
											173) ? -1 : 1;
								}
								if (self.cooldown2 < 0)
									GraphicsUtil.player.actionCode = 111;
								else if (self.cooldown2 > 0)
									GraphicsUtil.player.actionCode = 112;
							} else {
								self.cooldown2 = 0;
							}
							break;

						case 2: // '\002'
							self.chargeSpeed = 0;
							// Charges only while the player's pixel Y is within 300 to 324 px
							// below the camera, or autoscroll is off. Otherwise the actor tracks
							// the player's Y.
							if (GraphicsUtil.toPixel(GraphicsUtil.player.posY) >= GraphicsUtil
									.toPixel(GraphicsUtil.cameraY) + 300
									&& GraphicsUtil.toPixel(GraphicsUtil.player.posY) <= GraphicsUtil
											.toPixel(GraphicsUtil.cameraY) + 300 + 24
									|| !GraphicsUtil.autoScroll) {
								GraphicsUtil.player.actionCode = 116;
								if (System.currentTimeMillis() - self.lastTurnTime >= 300L) {
									moveY = 0;
									// Past the player's right edge, the actor charges toward -X
									// (state 3). Before the player's left edge minus its own box,
									// it charges toward +X (state 4). Otherwise the relative posX
									// decides.
									if (self.posX >= GraphicsUtil.player.posX
											+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0])
											+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2])) {
										self.animState = 3;
										break;
									}
									if (self.posX <= GraphicsUtil.player.posX
											+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0])
											- GraphicsUtil.toFixed(self.collisionBox[2])
											- GraphicsUtil.toFixed(self.collisionBox[0])) {
										self.animState = 4;
										break;
									}
									if (self.posX >= GraphicsUtil.player.posX) {
										self.animState = 3;
										break;
									}
									self.animState = 4;
									break;
								}
								if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
										GraphicsUtil.player)) {
									if (self.posX >= GraphicsUtil.player.posX) {
										self.animState = 3;
									} else {
										self.animState = 4;
									}
								}
								break;
							}
							GraphicsUtil.player.actionCode = 115;
							self.posY = GraphicsUtil.player.posY;
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								self.animState = 1;
							}
							break;

						case 3: // '\003'
							moveX = -1;
							// chargeSpeed can pass GIANT_SPEED by less than 512 for one frame
							// before the else branch clamps it.
							if (self.chargeSpeed < GameConstants.GIANT_SPEED) {
								self.chargeSpeed += 512;
							} else {
								self.chargeSpeed = GameConstants.GIANT_SPEED;
							}
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								self.sendCommand(3, 1);
								GraphicsUtil.player.setFacing(-1);
								GraphicsUtil.player.actionCode = 104;
								GraphicsUtil.player.grabbedLeft = true;
								GraphicsUtil.player.sprite.play(20, 1);
								self.animState = 5;
								// Grabbing shifts the player 24 px and marks grabbedLeft, so state
								// 5 knows which side to hold.
								GraphicsUtil.player.setXFromTable(GraphicsUtil.toPixel(GraphicsUtil.player.posX) - 24);
								GraphicsUtil.playSound(32);
								break;
							}
							// Stops charging when the tile 48 px ahead is blocked or the actor
							// leaves the camera, then returns to state 1.
							if (GraphicsUtil.isBlocked(GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] - 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									|| self.posX < GraphicsUtil.cameraX) {
								self.animState = 1;
							}
							if (self.sprite.isDone()) {
								self.sendCommand(8, 1);
							}
							break;

						case 4: // '\004'
							moveX = 1;
							if (self.chargeSpeed < GameConstants.GIANT_SPEED) {
								self.chargeSpeed += 512;
							} else {
								self.chargeSpeed = GameConstants.GIANT_SPEED;
							}
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								self.sendCommand(4, 1);
								GraphicsUtil.player.setFacing(1);
								GraphicsUtil.player.actionCode = 104;
								GraphicsUtil.player.grabbedRight = true;
								GraphicsUtil.player.sprite.play(19, 1);
								self.animState = 5;
								GraphicsUtil.player.setXFromTable(GraphicsUtil.toPixel(GraphicsUtil.player.posX) + 24);
								GraphicsUtil.playSound(32);
								break;
							}
							if (GraphicsUtil.isBlocked(
									GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] + self.collisionBox[2] + 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									|| self.posX > GraphicsUtil.cameraX + 163840
											- GraphicsUtil.toFixed(self.collisionBox[2])) {
								self.animState = 1;
							}
							if (self.sprite.isDone()) {
								self.sendCommand(9, 1);
							}
							break;

						case 5: // '\005'
							// Player action 116 ends the grab.
							if (GraphicsUtil.player.actionCode == 116) {
								self.animState = 1;
								break;
							}
							if (GraphicsUtil.player.grabbedLeft) {
								moveX = -1;
								// While grabbed, the actor is pinned beside the player's box every
								// frame.
								self.posX = GraphicsUtil.player.posX
										+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
								if (self.sprite.isDone()) {
									self.sendCommand(3, 1);
								}
							}
							if (GraphicsUtil.player.grabbedRight) {
								moveX = 1;
								self.posX = GraphicsUtil.player.posX - GraphicsUtil.toFixed(self.collisionBox[2]);
								if (self.sprite.isDone()) {
									self.sendCommand(4, 1);
								}
							}
							if (self.posY > GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)) {
								moveY = -1;
								break;
							}
							if (self.posY < GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								moveY = 1;
								break;
							}
							moveY = 0;
							break;

						// Release: hands control back and exits through state 7. The actor is
						// removed once above the camera.
						case 6: // '\006'
							self.sendCommand(0, -1);
							GraphicsUtil.player.setFacing(0);
							GraphicsUtil.player.actionCode = 0;
							GraphicsUtil.releaseControl();
							self.animState = 7;
							break;

						case 7: // '\007'
							moveY = -1;
							moveX = 0;
							GraphicsUtil.scrollRelease = true;
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								if (self.posX > GraphicsUtil.player.posX && self.cooldown2 == 0) {
									self.cooldown2 = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.collisionBox2[0]
													- GraphicsUtil.player.collisionBox2[2],
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.collisionBox2[1],
											173) ? 1 : -1;
								} else if (self.posX < GraphicsUtil.player.posX && self.cooldown2 == 0) {
									self.cooldown2 = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.collisionBox2[0]
													+ 2 * GraphicsUtil.player.collisionBox2[2],
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.collisionBox2[1],
											173) ? -1 : 1;
								}
								if (self.cooldown2 < 0)
									GraphicsUtil.player.actionCode = 111;
								else if (self.cooldown2 > 0)
									GraphicsUtil.player.actionCode = 112;
							} else {
								self.cooldown2 = 0;
							}
							if (self.posY < GraphicsUtil.cameraY) {
								self.clearPath();
								self.unlink();
							}
							break;

						case 20: // '\024'
							GraphicsUtil.player.actionCode = 0;
							GraphicsUtil.releaseControl();
							moveY = 0;
							// State 20 stays while within the camera window plus its own height,
							// and is removed once outside it.
							if (self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 92160
									+ GraphicsUtil.toFixed(self.collisionBox[3])) {
								break;
							}
							self.clearPath();
							self.unlink();
							break;

						default:
							break;
						}
						// No movement while the accumulator is 0 or less.
						if (self.accumulator > 0)
							self.moveStep(moveX, moveY, self.chargeSpeed, tick);
						break;
					}

					case 8: // '\b'
					{
						int giantSpeed = GameConstants.GIANT_SPEED;
						int tick = GameConstants.MOVE_TICK;
						int moveX = 0;
						int moveY = 0;
						switch (self.animState) {
						case 0: // '\0'
							if (self.params[6] == 0) {
								moveY = -1;
							} else {
								moveY = 1;
							}
							self.animState = 1;
							break;

						case 1: // '\001'
							if (self.sprite.isDone()) {
								self.sendCommand(0, 1);
							}
							if (self.posY <= GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)
									&& self.posY >= GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								self.animState = 2;
								if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
										GraphicsUtil.player)) {
									if (self.posX > GraphicsUtil.player.posX && self.cooldown2 == 0) {
										self.cooldown2 = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.collisionBox2[0]
														- GraphicsUtil.player.collisionBox2[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.collisionBox2[1],
												173) ? 1 : -1;
									} else if (self.posX < GraphicsUtil.player.posX && self.cooldown2 == 0) {
										self.cooldown2 = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.collisionBox2[0]
														+ 3 * GraphicsUtil.player.collisionBox2[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.collisionBox2[1],
												173) ? -1 : 1;
									}
									if (self.cooldown2 < 0)
										GraphicsUtil.player.actionCode = 111;
									else if (self.cooldown2 > 0)
										GraphicsUtil.player.actionCode = 112;
								} else {
									self.cooldown2 = 0;
								}
								break;
							}
							if (self.posY > GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)) {
								moveY = -1;
								moveX = 0;
							} else if (self.posY < GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								moveY = 1;
								moveX = 0;
							}
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								if (self.posX > GraphicsUtil.player.posX && self.cooldown2 == 0) {
									self.cooldown2 = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.collisionBox2[0]
													- GraphicsUtil.player.collisionBox2[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.collisionBox2[1],
											173) ? 1 : -1;
								} else if (self.posX < GraphicsUtil.player.posX && self.cooldown2 == 0) {
									self.cooldown2 = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.collisionBox2[0]
													+ 3 * GraphicsUtil.player.collisionBox2[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.collisionBox2[1],
											173) ? -1 : 1;
								}
								if (self.cooldown2 < 0)
									GraphicsUtil.player.actionCode = 111;
								else if (self.cooldown2 > 0)
									GraphicsUtil.player.actionCode = 112;
							} else {
								self.cooldown2 = 0;
							}
							break;

						case 2: // '\002'
							moveY = 0;
							self.lastX = self.posX;
							if (self.posX >= GraphicsUtil.player.posX
									+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0])
									+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2])) {
								self.animState = 3;
							} else if (self.posX > GraphicsUtil.player.posX
									+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0])
									- GraphicsUtil.toFixed(self.collisionBox[2])
									- GraphicsUtil.toFixed(self.collisionBox[0])
									&& self.posX >= GraphicsUtil.player.posX) {
								self.animState = 3;
							} else {
								self.animState = 4;
							}
							// bumpCount is incremented on every entry to this state, before a
							// charge tests bumpCount < 1 in states 3 and 4.
							self.bumpCount++;
							break;

						case 3: // '\003'
							moveX = -1;
							if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								self.animState = 8;
								// On contact, the player is placed just outside the actor on the
								// side it is moving from, so it cannot walk through.
								if (GraphicsUtil.player.moveDirX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
								}
								if (GraphicsUtil.player.moveDirX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								GraphicsUtil.playSound(32);
								break;
							}
							// A charge also ends half the actor's width from lastX, where the
							// charge began.
							if (!GraphicsUtil.isBlocked(GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] - 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									&& self.posX >= GraphicsUtil.cameraX
									&& self.posX >= self.lastX - GraphicsUtil.toFixed(self.collisionBox[2] >> 1)) {
								break;
							}
							if (self.bumpCount < 1) {
								self.animState = 1;
								break;
							}
							self.animState = 6;
							break;

						case 4: // '\004'
							moveX = 1;
							if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								self.animState = 8;
								if (GraphicsUtil.player.moveDirX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
								}
								if (GraphicsUtil.player.moveDirX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								GraphicsUtil.playSound(32);
								break;
							}
							if (!GraphicsUtil.isBlocked(
									GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] + self.collisionBox[2] + 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									&& self.posX <= GraphicsUtil.cameraX + 163840
											- GraphicsUtil.toFixed(self.collisionBox[2])
									&& self.posX <= self.lastX + GraphicsUtil.toFixed(self.collisionBox[2] >> 1)) {
								break;
							}
							if (self.bumpCount < 1) {
								self.animState = 1;
								break;
							}
							self.animState = 6;
							break;

						case 6: // '\006'
							self.sendCommand(0, -1);
							GraphicsUtil.player.setFacing(0);
							GraphicsUtil.player.actionCode = 0;
							GraphicsUtil.releaseControl();
							self.animState = 7;
							break;

						case 7: // '\007'
							moveY = -1;
							moveX = 0;
							GraphicsUtil.scrollRelease = true;
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
									GraphicsUtil.player)) {
								// After a landed strike the actor only blocks the player; no new
								// side is chosen.
								if (self.interruptible) {
									if (GraphicsUtil.player.moveDirX > 0 && GraphicsUtil.player.posX < self.posX) {
										GraphicsUtil.player.posX = self.posX
												- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
									}
									if (GraphicsUtil.player.moveDirX < 0 && GraphicsUtil.player.posX >= self.posX) {
										GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
									}
								} else {
									if (self.posX > GraphicsUtil.player.posX && self.cooldown2 == 0) {
										self.cooldown2 = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.collisionBox2[0]
														- GraphicsUtil.player.collisionBox2[2],
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.collisionBox2[1],
												173) ? 1 : -1;
									} else if (self.posX < GraphicsUtil.player.posX && self.cooldown2 == 0) {
										self.cooldown2 = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.collisionBox2[0]
														+ 2 * GraphicsUtil.player.collisionBox2[2],
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.collisionBox2[1],
												173) ? -1 : 1;
									}
									if (self.cooldown2 < 0)
										GraphicsUtil.player.actionCode = 111;
									else if (self.cooldown2 > 0)
										GraphicsUtil.player.actionCode = 112;
								}
							} else {
								self.cooldown2 = 0;
							}
							if (self.posY < GraphicsUtil.cameraY) {
								self.clearPath();
								self.unlink();
							}
							break;

						case 8: // '\b'
							if (self.posY > GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)) {
								moveY = -1;
								if (GraphicsUtil.player.moveDirX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
								}
								if (GraphicsUtil.player.moveDirX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								break;
							}
							if (self.posY < GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								moveY = 1;
								if (GraphicsUtil.player.moveDirX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
								}
								if (GraphicsUtil.player.moveDirX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								break;
							}
							moveY = 0;
							if (self.posX > GraphicsUtil.player.posX) {
								self.sprite.play(15, 1);
							} else {
								self.sprite.play(14, 1);
							}
							self.animState = 9;
							break;

						case 9: // '\t'
							if (GraphicsUtil.player.moveDirX > 0 && GraphicsUtil.player.posX < self.posX) {
								GraphicsUtil.player.posX = self.posX
										- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[2]);
							}
							if (GraphicsUtil.player.moveDirX < 0 && GraphicsUtil.player.posX >= self.posX) {
								GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
							}
							// Damage is dealt only when the strike animation ends and the attack
							// box then overlaps the player.
							if (self.sprite.isDone()) {
								if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
										GraphicsUtil.player)) {
									GraphicsUtil.player.damageTimer = 1000;
									GraphicsUtil.player.damaged = true;
									self.interruptible = true;
								}
								self.animState = 6;
							}
							break;

						case 20: // '\024'
							moveY = 0;
							if (self.sprite.isDone()) {
								self.clearPath();
								self.unlink();
							}
							break;

						default:
							break;
						}
						if (self.accumulator > 0)
							self.moveStep(moveX, moveY, giantSpeed, tick);
						break;
					}

					default:
						break;
					}
				}
			}
			break;
		}

		case 24: // '\030'
		{
			Actor self = this;
			// Modes 9, 11 and 13 use a camera window instead of isOnScreen. actionState 104, set
			// after contact or at the end of mode 7, stops all further updates. Player action 14
			// freezes every mode but 7.
			if (!hasFlag(4) && self.actionState != 104 && !self.isVisible()
					&& (self.mode != 9 && self.mode != 11 && self.mode != 13 ? self.isOnScreen()
							: self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 276480)
					&& (GraphicsUtil.player.actionCode != 14 || self.mode == 7)) {
				self.getSpeed();
				if (self.hasFlag(2) && self.sprite.isDone()) {
					self.clearPath();
				}
				int fallSpeed = GameConstants.FALL_SPEED;
				int walkSpeed = GameConstants.WALK_SPEED;
				int direction = 0;
				int stepFixed = GraphicsUtil.toFixed(self.params[1]);
				// Per-frame move in fixed units. The product frameTime * stepFixed * 24 overflows
				// when stepFixed exceeds about 1789569 at frameTime 50.
				int step = GraphicsUtil.frameTime * stepFixed * 24 / 1000;
				int[] spawnPos = new int[3];
				switch (self.mode) {
				case 0: // '\0'
					switch (self.dirY) {
					case 0: // '\0'
						if (self.sprite.isDone()) {
							self.sendCommand(self.params[8], -1);
						}
						if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
								GraphicsUtil.player)) {
							// Triggered once by the attack box. After that the actor slides at
							// twice the fall rate in the sign of params[2].
							self.dirY = 1;
							if (self.params[2] < 0)
								self.sendCommand(43, -1);
							else
								self.sendCommand(44, -1);
						}
						break;
					case 1: // '\001'
					{
						if (self.params[2] < 0) {
							int fall = GraphicsUtil.frameTime * fallSpeed * 24 / 1000;
							self.setPosition(self.posX - (fall << 1), self.posY);
							break;
						}
						int fall = GraphicsUtil.frameTime * fallSpeed * 24 / 1000;
						self.setPosition(self.posX + (fall << 1), self.posY);
						break;
					}
					default:
						break;
					}
					break;

				case 1: // '\001'
				{
					int fall = GraphicsUtil.frameTime * fallSpeed * 24 / 1000;
					self.setPosition(self.posX, self.posY + fall);
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], -1);
					}
					break;
				}

				case 2: // '\002'
					if (self.sprite.isDone()) {
						// One drop per rearm. startTime is reset only here, and the next drop
						// waits params[3] ms from it.
						if (self.active) {
							self.startTime = System.currentTimeMillis();
							spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY)) - GameConstants.DROP_OFFSET;
							spawnPos[2] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
							Actor spawned = spawn(25, 0, spawnPos);
							spawned.setSprite(GraphicsUtil.sprites[28]);
							spawned.sendCommand(2, -1);
							spawned.setParams(self.params, 9);
							spawned.behaviour = 0;
							// speed keeps the drop's start Y, which is this actor's whole-pixel Y
							// minus DROP_OFFSET. Case 25 behaviour 0 lands once posY reaches speed
							// + DROP_OFFSET, which is back at this actor's own Y.
							spawned.speed = spawnPos[1];
							self.active = false;
						}
						long waited = System.currentTimeMillis() - self.startTime;
						if (waited >= self.params[3]) {
							self.sendCommand(self.params[8], 1);
							self.active = true;
							break;
						}
						if (self.params[2] == -1) {
							self.sendCommand(1, 1);
							break;
						}
						if (self.params[2] == 1) {
							self.sendCommand(3, 1);
						}
					}
					break;

				case 3: // '\003'
				case 4: // '\004'
				case 8: // '\b'
					// attacking latches, so each of these modes spawns a single type-23 actor.
					if (!self.attacking) {
						spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
						if (self.mode != 4 && self.params[6] == 0) {
							// 360 + 180 places the spawn 540 px below the actor unless in mode 4
							// or params[6] is set.
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY) + 360 + 180);
						} else {
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
						}
						spawnPos[2] = 0;
						Actor spawned = spawn(23, 0, spawnPos);
						spawned.setSprite(GraphicsUtil.sprites[40]);
						spawned.sendCommand(0, 1);
						spawned.setCollisionBox(self.collisionBox[0], self.collisionBox[1], self.collisionBox[2],
								self.collisionBox[3]);
						spawned.setAttackBox(self.attackBox[0], self.attackBox[1], self.attackBox[2],
								self.attackBox[3]);
						spawned.setParams(self.params, 9);
						spawned.accumulator = self.accumulator;
						spawned.runCommand();
						self.attacking = true;
						if (self.mode == 4)
							GraphicsUtil.trackedActor = spawned;
					}
					break;

				case 5: // '\005'
				{
					int fall = GraphicsUtil.frameTime * walkSpeed * 24 / 1000;
					self.setPosition(self.posX, self.posY + fall);
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], 1);
						spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
						spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY)) - GameConstants.DROP_OFFSET;
						spawnPos[2] = -GraphicsUtil.toPixel(self.posY);
						Actor spawned = spawn(25, 0, spawnPos);
						spawned.layer = 1;
						spawned.setSprite(GraphicsUtil.sprites[16]);
						spawned.sendCommand(71, 1);
						spawned.setParams(self.params, 9);
						spawned.behaviour = 2;
					}
					break;
				}

				case 7: // '\007'
					// The shift binds looser than the addition, so this compares posY with
					// (cameraY + 92160) >> 1, half of the sum. It does not compare with cameraY
					// plus half of 92160.
					if (self.posY >= GraphicsUtil.cameraY + 92160 >> 1)
						self.setPosition(self.posX - GraphicsUtil.toFixed(self.params[1]) * self.params[2], self.posY);
					if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
							GraphicsUtil.player))
						self.triggered = true;
					if (self.triggered) {
						// Sequence 0, 3, 4, 7. Reaching 7 sets actionState 104, which stops
						// updates from the next frame on.
						switch (self.facing) {
						case 0: // '\0'
							if (self.params[2] < 0) {
								self.sprite.play(158, 1);
								GraphicsUtil.player.facingLeft = true;
							} else if (self.params[2] > 0) {
								self.sprite.play(157, 1);
								GraphicsUtil.player.facingLeft = false;
							}
							self.setPosition(self.posX - GameConstants.JUMP_OFFSET * self.params[2], self.posY);
							self.facing = 3;
							break;

						case 3: // '\003'
							if (self.sprite.isDone()) {
								GraphicsUtil.player.actionCode = 114;
								self.facing = 4;
							}
							break;

						case 4: // '\004'
							if (GraphicsUtil.player.actionCode == 14) {
								if (self.params[2] < 0) {
									self.sprite.play(13, 1);
									self.setPosition(self.posX - GameConstants.LEAP_OFFSET,
											self.posY + GameConstants.LEAP_OFFSET);
								} else if (self.params[2] > 0) {
									self.sprite.play(12, 1);
									self.setPosition(self.posX + GameConstants.LEAP_OFFSET,
											self.posY + GameConstants.LEAP_OFFSET);
								}
								self.facing = 7;
								GraphicsUtil.playSound(27);
							}
							if (self.sprite.isDone()) {
								if (GraphicsUtil.player.holdTime < 120 && GraphicsUtil.player.actionCode != 0) {
									if (GraphicsUtil.player.isLowStance()) {
										if (self.params[2] < 0) {
											self.sprite.play(153, 1);
											self.setPosition(
													GraphicsUtil.player.posX
															+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]),
													GraphicsUtil.player.posY - GraphicsUtil
															.toFixed(GraphicsUtil.player.collisionBox2[3] >> 1));
											// Leaves facing at 4, so while the hold continues the
											// actor clings again each time the animation ends.
											break;
										}
										if (self.params[2] > 0) {
											self.sprite.play(154, 1);
											self.setPosition(
													GraphicsUtil.player.posX + GraphicsUtil.toFixed(
															GraphicsUtil.player.collisionBox2[0]
																	+ GraphicsUtil.player.collisionBox2[2]),
													GraphicsUtil.player.posY - GraphicsUtil
															.toFixed(GraphicsUtil.player.collisionBox2[3] >> 1));
										}
										break;
									}
									if (self.params[2] < 0) {
										self.sprite.play(151, 1);
										self.setPosition(
												GraphicsUtil.player.posX
														+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]),
												GraphicsUtil.player.posY
														- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[3] >> 1));
										break;
									}
									if (self.params[2] > 0) {
										self.sprite.play(152, 1);
										self.setPosition(
												GraphicsUtil.player.posX
														+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]
																+ GraphicsUtil.player.collisionBox2[2]),
												GraphicsUtil.player.posY
														- GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[3] >> 1));
									}
									break;
								}
								if (self.params[2] < 0) {
									self.sprite.play(155, 1);
									self.setPosition(self.posX - GameConstants.FLY_OFFSET, self.posY);
								} else if (self.params[2] > 0) {
									self.sprite.play(156, 1);
									self.setPosition(self.posX + GameConstants.FLY_OFFSET, self.posY);
								}
								self.facing = 7;
								GraphicsUtil.stats[3]++;
								GraphicsUtil.playSound(21);
							}
							break;

						case 7: // '\007'
							self.actionState = 104;
							break;

						default:
							break;
						}
					}
					break;

				case 9: // '\t'
				{
					int dir = 0;
					int moveFixed = GraphicsUtil.toFixed(self.params[1]);
					int scroll = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
					int move = GraphicsUtil.frameTime * moveFixed * 24 / 1000;
					switch (self.facing) {
					case 0: // '\0'
						if (self.params[6] == 0) {
							dir = -1;
							self.posY = GraphicsUtil.cameraY + GraphicsUtil.toFixed(540);
						} else {
							dir = 1;
						}
						self.facing = 1;
						break;

					case 1: // '\001'
						if (self.params[6] == 0) {
							dir = -1;
						} else {
							dir = 1;
						}
						// grabTicks is not reset when the overlap ends, so 8 overlapping frames in
						// total, not in a row, complete the grab.
						if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
								GraphicsUtil.player)) {
							dir = 0;
							self.grabTicks++;
							if (self.grabTicks >= 8) {
								self.grabTicks = 0;
								self.facing = 2;
								if (self.params[2] < 0) {
									GraphicsUtil.player.facingLeft = true;
								} else if (self.params[2] > 0) {
									GraphicsUtil.player.facingLeft = false;
								}
								self.sprite.play(18, 1);
							}
						}
						break;

					case 2: // '\002'
						if (self.sprite.isDone()) {
							spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
							spawnPos[2] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
							Actor spawned = spawn(25, 0, spawnPos);
							spawned.setSprite(GraphicsUtil.sprites[40]);
							spawned.sprite.play(21, 1);
							spawned.setCollisionBox(self.collisionBox[0], self.collisionBox[1], self.collisionBox[2],
									self.collisionBox[3]);
							spawned.setParams(self.params, 9);
							spawned.behaviour = 1;
							spawned.gridY = 0;
							spawned.alignment = 0;
							self.sprite.play(17, 1);
							self.facing = 8;
						}
						break;

					case 8: // '\b'
						dir = 1;
						if (self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 92160) {
							break;
						}
						self.clearPath();
						break;

					default:
						break;
					}
					// Scroll is applied in every state, even when dir is 0.
					self.setPosition(self.posX, self.posY + scroll + move * dir);
					break;
				}

				case 11: // '\013'
				{
					self.setZOrderFromTable(GraphicsUtil.toPixel(self.posY));
					int dir = 0;
					int moveFixed = GraphicsUtil.toFixed(self.params[1]);
					int scroll = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
					int move = GraphicsUtil.frameTime * moveFixed * 24 / 1000;
					int[] rect = self.getBounds();
					self.bounds2 = self.getLocalBounds();
					self.bounds2[2] = Math.abs(self.bounds2[2] - self.bounds2[0]);
					self.bounds2[3] = Math.abs(self.bounds2[3] - self.bounds2[1]);
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], -1);
					}
					switch (self.mode2) {
					case 0: // '\0'
						hideOverlay();
						tickOverlay();
						if (GraphicsUtil.player.effectAnim.isDone()) {
							showOverlay();
							self.posY = GraphicsUtil.cameraY + GraphicsUtil.toFixed(540);
							self.mode2 = 1;
						}
						break;

					case 1: // '\001'
						// 360 - 51 puts the resting line 309 px below the camera top.
						if (rect[1] <= GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 360 - 51)
							dir = 0;
						else
							dir = -1;
						if (GraphicsUtil.player.raiseFlag) {
							hideOverlay();
							tickOverlay();
							if (GraphicsUtil.player.effectAnim.isDone()) {
								showOverlay();
								self.mode2 = 2;
								GraphicsUtil.player.raiseFlag = false;
							}
						}
						if (GraphicsUtil.player.dismissFlag) {
							self.mode2 = 4;
							GraphicsUtil.player.dismissFlag = false;
						}
						break;

					case 2: // '\002'
						if (rect[1] <= GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 216) {
							dir = 1;
							self.mode2 = 3;
							break;
						}
						dir = -1;
						break;

					case 3: // '\003'
						dir = 1;
						if (rect[1] >= GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 360 - 51) {
							dir = 0;
							self.mode2 = 1;
						}
						break;

					case 4: // '\004'
						dir = 1;
						if (self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 92160) {
							break;
						}
						self.clearPath();
						break;

					default:
						break;
					}
					if (GraphicsUtil.player.accumulator > 0)
						self.setPosition(self.posX, self.posY + scroll + move * dir + GraphicsUtil.toFixed(1));
					// Cleared and set again by each mode-11 actor, so the last one updated decides
					// inHazard.
					GraphicsUtil.player.inHazard = false;
					if (GraphicsUtil.overlaps(self.bounds2, self, GraphicsUtil.player.collisionBox2, GraphicsUtil.player)
							&& self.mode2 != 0 && GraphicsUtil.player.actionCode != 14) {
						GraphicsUtil.player.inHazard = true;
						GraphicsUtil.player.damageTimer = 1000;
						GraphicsUtil.player.damaged = true;
					}
					break;
				}

				case 12: // '\f'
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], 1);
					}
					if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
							GraphicsUtil.player)) {
						// The collision box is tested first, so when both boxes overlap the latch
						// is cleared.
						self.dirty2 = false;
					} else if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
							GraphicsUtil.player)) {
						self.dirty2 = true;
					}
					if (self.dirty2) {
						direction = self.params[2];
					}
					self.setPosition(self.posX + step * direction, self.posY);
					break;

				case 13: // '\r'
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], 1);
					}
					if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
							GraphicsUtil.player)) {
						self.dirty2 = false;
					} else if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.collisionBox2,
							GraphicsUtil.player)) {
						self.dirty2 = true;
					}
					if (self.dirty2) {
						direction = self.params[2];
					}
					self.setPosition(self.posX + step * direction, self.posY);
					break;

				default:
					break;
				}
				// Modes 7, 9 and 11 handle contact themselves. Setting actionState 104 below stops
				// later updates of this actor.
				if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2, GraphicsUtil.player)
						&& self.actionState != 104 && self.mode != 7 && self.mode != 9 && self.mode != 11) {
					if (self.mode == 1) {
						GraphicsUtil.playSound(27);
						GraphicsUtil.player.damageTimer = 1000;
						GraphicsUtil.player.damaged = true;
					}
					if (self.mode != 0 && self.mode != 1 && self.mode != 2) {
						if (self.mode == 5) {
							GraphicsUtil.playSound(26);
							self.sprite.play(69, 1);
							GraphicsUtil.player.damageTimer = 1000;
							GraphicsUtil.player.damaged = true;
						} else if (self.mode == 12) {
							GraphicsUtil.playSound(26);
							self.sprite.play(73, 1);
							GraphicsUtil.player.damageTimer = 1000;
							GraphicsUtil.player.damaged = true;
						} else if (self.mode == 13) {
							self.sprite.play(22, 1);
							GraphicsUtil.player.damageTimer = 1000;
							GraphicsUtil.player.damaged = true;
							GraphicsUtil.player.applyStatus(60);
						}
					} else {
						if (self.mode == 0 || self.mode == 2) {
							GraphicsUtil.playSound(21);
						}
						// The hit animation follows the player's horizontal direction, then a
						// jump, with a default when neither applies.
						if (GraphicsUtil.player.moveDirX == -1) {
							if (self.mode == 1) {
								self.sprite.play(89, 1);
							} else {
								self.sprite.play(13, 1);
							}
						} else if (GraphicsUtil.player.moveDirX == 1) {
							if (self.mode == 1) {
								self.sprite.play(88, 1);
							} else {
								self.sprite.play(12, 1);
							}
						} else if (GraphicsUtil.player.jumpState == 1) {
							if (self.mode == 1) {
								self.sprite.play(146, 1);
							} else {
								self.sprite.play(70, 1);
							}
						} else if (self.mode == 1) {
							self.sprite.play(146, 1);
						} else {
							self.sprite.play(70, 1);
						}
						GraphicsUtil.stats[3]++;
					}
					self.actionState = 104;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
			}
			break;
		}

		case 25: // '\031'
		{
			Actor self = this;
			if (!hasFlag(4) && (GraphicsUtil.player.actionCode != 14 || self.behaviour == 1)) {
				self.getSpeed();
				if (self.isOnScreen()) {
					switch (self.behaviour) {
					case 0: // '\0'
					{
						int drift = GraphicsUtil.toFixed(self.params[5]);
						// frameCount is the Y added per frame: SLOW_FALL at first, then FAST_FALL
						// once more than params[4] px above speed.
						if (!self.fastFalling)
							self.frameCount = GameConstants.SLOW_FALL;
						if (self.speed - self.posY > GraphicsUtil.toFixed(self.params[4])) {
							self.frameCount = GameConstants.FAST_FALL;
							self.fastFalling = true;
						}
						// Landing clamps Y. The first landing plays 4 and records the time; once
						// that ends, 5 loops and ended is set.
						if (self.fastFalling && self.posY >= self.speed + GameConstants.DROP_OFFSET) {
							self.posY = self.speed + GameConstants.DROP_OFFSET;
							drift = 0;
							self.frameCount = 0;
							if (!self.grounded) {
								self.sprite.play(4, 1);
								self.deadline = System.currentTimeMillis();
								self.grounded = true;
								self.distance = 0;
								GraphicsUtil.playSound(27);
							} else if (self.sprite.isDone()) {
								self.sprite.play(5, -1);
								self.ended = true;
							}
						}
						self.setPosition(self.posX + drift * self.params[2], self.posY + self.frameCount);
						if (self.grounded) {
							int[] box = self.getLocalBounds();
							box[2] = Math.abs(box[2] - box[0]);
							box[3] = Math.abs(box[3] - box[1]);
							if (GraphicsUtil.overlaps(box, self, GraphicsUtil.player.collisionBox2, GraphicsUtil.player)
									&& !GraphicsUtil.player.damaged) {
								GraphicsUtil.player.damageTimer = 1000;
								GraphicsUtil.player.damaged = true;
							}
							if (self.ended) {
								long waited = System.currentTimeMillis() - self.deadline;
								if (waited >= 200L) {
									break;
								}
							}
						}
						// Jumps past the removal at the end of this case, so the faller stays
						// alive. Only the plain break above, taken once ended and 200 ms have
						// passed, reaches clearPath and unlink.
						break dispatch;
					}

					case 1: // '\001'
					{
						int scroll = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
						int moveX = self.params[2];
						int[] box = self.getLocalBounds();
						// Turns the local corner box into x, y, width, height, widened to each
						// side. Corners x 10..30 and y 0..40 give box[0] = 0, width (30 - 0) << 1
						// = 60, height 40 and top 20. The width is taken after box[0] has moved,
						// so it is three times the sprite width.
						box[0] = box[0] - (box[2] - box[0] >> 1);
						box[2] = Math.abs(box[2] - box[0]) << 1;
						box[3] = Math.abs(box[3] - box[1]);
						box[1] += box[3] >> 1;
						// Stage 0 lasts 8 frames, alignment 0 through 7, and stage 1 lasts 7 more
						// before alignment resets. The spawner starts alignment at 0.
						switch (self.gridY) {
						case 0: // '\0'
							if (self.sprite.isDone()) {
								self.sprite.play(21, 1);
							}
							if (self.alignment <= 6) {
								self.alignment++;
								break;
							}
							self.gridY = 1;
							break;

						case 1: // '\001'
							if (self.sprite.isDone()) {
								self.sprite.play(21, 1);
							}
							if (self.alignment <= 12) {
								self.alignment++;
								break;
							}
							self.alignment = 0;
							self.gridY = 2;
							break;

						case 2: // '\002'
							moveX = 0;
							if (GraphicsUtil.overlaps(box, self, GraphicsUtil.player.collisionBox2, GraphicsUtil.player)) {
								if (GraphicsUtil.player.actionCode != 117) {
									GraphicsUtil.player.actionCode = 117;
									GraphicsUtil.player.sendCommand(0, 1);
								}
								// Each grabbing actor takes the next globalCounter value and is
								// offset 2 * priority px from the player. Leaving the grab resets
								// the counter.
								self.priority = Actor.globalCounter;
								Actor.globalCounter++;
								self.gridY = 3;
								break;
							}
							self.sendCommand(23, 1);
							self.distance = 0;
							self.gridY = 5;
							GraphicsUtil.playSound(21);
							GraphicsUtil.stats[3]++;
							break;

						case 3: // '\003'
							moveX = 0;
							if (self.sprite.isDone()) {
								if (GraphicsUtil.player.holdTime < 120 && GraphicsUtil.player.actionCode != 0) {
									self.sprite.play(26, 1);
									if (GraphicsUtil.player.actionCode == 14) {
										self.gridY = 6;
										Actor.globalCounter = 0;
										scroll = 0;
									}
									if (self.params[2] < 0) {
										// priority drops to 0 once the offset would pass the
										// player's box edge.
										if (self.posX - GraphicsUtil.toFixed(2 * self.priority) <= GraphicsUtil.player.posX
												+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]))
											self.priority = 0;
										self.setPosition(GraphicsUtil.player.posX - GraphicsUtil.toFixed(self.priority << 1),
												GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
										break;
									}
									if (self.params[2] > 0) {
										if (self.posX + GraphicsUtil.toFixed(2 * self.priority) >= GraphicsUtil.player.posX
												+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]
														+ GraphicsUtil.player.collisionBox2[2]))
											self.priority = 0;
										self.setPosition(GraphicsUtil.player.posX + GraphicsUtil.toFixed(self.priority << 1),
												GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
									}
									break;
								}
								self.sprite.play(22, 1);
								self.setPosition(self.posX - GameConstants.FLY_OFFSET, self.posY);
								self.gridY = 4;
								Actor.globalCounter = 0;
								scroll = 0;
								if (GraphicsUtil.player.actionCode != 14)
									GraphicsUtil.stats[3]++;
								GraphicsUtil.playSound(21);
							}
							break;

						case 4: // '\004'
							moveX = 0;
							scroll = 0;
							self.setPosition(self.posX, self.posY + GameConstants.DRIFT_SPEED);
							if (self.posY <= GraphicsUtil.cameraY + 92160 && !self.sprite.isDone()) {
								break;
							}
							self.clearPath();
							self.unlink();
							break;

						case 5: // '\005'
							moveX = 0;
							scroll = 0;
							if (self.posY <= GraphicsUtil.cameraY + 92160 && !self.sprite.isDone()) {
								break;
							}
							self.clearPath();
							self.unlink();
							break;

						case 6: // '\006'
							moveX = 0;
							scroll = 0;
							if (self.params[2] < 0) {
								if (self.posX - GraphicsUtil.toFixed(2 * self.priority) <= GraphicsUtil.player.posX
										+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]))
									self.priority = 0;
								self.setPosition(GraphicsUtil.player.posX - GraphicsUtil.toFixed(self.priority << 1),
										GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
							} else if (self.params[2] > 0) {
								if (self.posX + GraphicsUtil.toFixed(2 * self.priority) >= GraphicsUtil.player.posX
										+ GraphicsUtil.toFixed(GraphicsUtil.player.collisionBox2[0]
												+ GraphicsUtil.player.collisionBox2[2]))
									self.priority = 0;
								self.setPosition(GraphicsUtil.player.posX + GraphicsUtil.toFixed(self.priority << 1),
										GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
							}
							if (self.sprite.isDone()) {
								self.clearPath();
								self.unlink();
							}
							break;

						default:
							break;
						}
						// Horizontal move is params[2] * 1792 per frame, not scaled by frameTime,
						// and is skipped entirely during player action 14.
						if (GraphicsUtil.player.actionCode != 14)
							self.setPosition(self.posX + moveX * 1792, self.posY + scroll);
						break dispatch;
					}

					case 2: // '\002'
						self.setPosition(self.posX, self.posY);
						if (self.posY <= GraphicsUtil.cameraY + 92160 && !self.sprite.isDone()) {
							break dispatch;
						}
						break;

					default:
						break dispatch;
					}
					// Reached only by a plain break out of the behaviour switch: behaviour 0 after
					// its 200 ms wait, or behaviour 2 once below the window or done animating.
					self.clearPath();
					self.unlink();
				}
			}
			break;
		}

		case 27: // '\033'
		{
			Actor self = this;
			if (!hasFlag(4) && !self.isVisible()) {
				Actor player = GraphicsUtil.player;
				switch (self.params[1]) {
				case 0: // '\0'
					if (player != null && self.collisionBox != null && (self.collisionBox[2] <= 0
							|| self.collisionBox[3] <= 0
							|| GraphicsUtil.overlaps(self.collisionBox, self, player.collisionBox2, player))) {
						self.params[1] = 1;
						// params[0] must be nonzero because it divides 500 here. For example, 50
						// gives a rate of 10.
						int rate = 500 / self.params[0];
						GraphicsUtil.launchProjectiles(27, 71, rate, GraphicsUtil.toPixel(self.posX), true);
					}
					break;

				case 1: // '\001'
				{
					int height = self.distance;
					int remaining;
					// The drop sinks params[0] * frameTime / 1000 per frame. Reaching 0 moves to
					// phase 2 with a 1000 shake.
					if ((remaining = height - self.params[0] * GraphicsUtil.frameTime / 1000) <= 0) {
						remaining = 0;
						self.params[1] = 2;
						self.sendCommand(6, 1);
						GraphicsUtil.shakeScreen(1000);
						GraphicsUtil.playSound(27);
					}
					self.setHeight(remaining);
					break;
				}

				case 2: // '\002'
				{
					int[] area = new int[4];
					area[0] = -25;
					area[1] = -25;
					area[2] = 51;
					area[3] = 51;
					// Knockback is checked only on the middle frame, so 9 frames gives frame 4.
					// The area is 51 px square, centred on the actor. The direction code depends
					// on which side the player is.
					if (self.sprite.frame == self.sprite.getFrameCount() / 2
							&& GraphicsUtil.pointInBox(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
									GraphicsUtil.toPixel(GraphicsUtil.player.posY), area, self)) {
						GraphicsUtil.player.knockBack(2,
								GraphicsUtil.toPixel(self.posX) < GraphicsUtil.toPixel(GraphicsUtil.player.posX) ? 4096
										: 8192,
								30);
					}
					if (self.sprite.isDone()) {
						self.params[1] = 3;
						self.sendCommand(3, -1);
					}
					break;
				}

				case 3: // '\003'
					if (GraphicsUtil.pointInBox(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
							GraphicsUtil.toPixel(GraphicsUtil.player.posY), self.collisionBox2, self)) {
						GraphicsUtil.player.takeDamage(100, 1);
					}
					break;

				default:
					break;
				}
			}
			break;
		}

		case 28: // '\034'
		{
			Actor self = this;
			if (!hasFlag(4)) {
				// While a boss is alive this actor goes straight to stance 4, which removes it.
				if (GraphicsUtil.isBossFight() && GraphicsUtil.boss.isAlive()) {
					self.setStance(4);
				}
				switch (self.params[0]) {
				case 0: // '\0'
				{
					int amount = self.params[4];
					// Direction components are scaled by amount and shifted right by 8. For
					// example, params[1] 256 gives dx equal to amount.
					int dx = self.params[1] * amount >> 8;
					int dy = self.params[2] * amount >> 8;
					self.setX(self.posX + dx);
					self.setY(self.posY + dy);
					int height = self.params[3];
					int velocity = self.params[5];
					if (height > 0 || velocity > 0) {
						height += accumulate(velocity) + (accumulate(accumulate(-512)) >> 1);
						// velocity falls by accumulate(-512) each frame and is clamped at -3072.
						// Once height is at or below 0 while falling, both reset to 0.
						if ((velocity += accumulate(-512)) < -3072) {
							velocity = -3072;
						}
					}
					self.params[3] = height;
					self.params[5] = velocity;
					if ((height != 0 || velocity != 0) && height <= 0 && velocity < 0) {
						self.params[3] = 0;
						self.params[5] = 0;
					}
					int finalHeight = self.params[3];
					if (self.params[5] <= 0) {
						self.setHeight(0);
					}
					// attached must be set in stances 0 and 4. It follows this actor and is
					// removed with it.
					self.attached.setX(self.posX);
					self.attached.setY(self.posY);
					if (finalHeight <= 0) {
						self.setStance(1);
						self.params[3] = 0;
						self.attached.clearPath();
					}
					break;
				}

				case 1: // '\001'
				{
					int amount;
					// amount is a quarter of params[4] and stays the same each frame. At or below
					// 2 px in fixed units, params[4] is zeroed and no move happens.
					if ((amount = self.params[4] >> 2) <= GraphicsUtil.toFixed(2)) {
						self.params[4] = 0;
					}
					int newX = self.posX;
					int newY = self.posY;
					if (amount > GraphicsUtil.toFixed(2)) {
						newX += self.params[1] * amount >> 8;
						newY += self.params[2] * amount >> 8;
					}
					if (amount > GraphicsUtil.toFixed(2)
							&& !GraphicsUtil.isSolid(GraphicsUtil.toPixel(newX), GraphicsUtil.toPixel(newY))) {
						self.setX(newX);
						self.setY(newY);
					}
					// params[7] and later params[6] count down in frameTicks before the next
					// stance.
					self.params[7] -= GraphicsUtil.frameTicks;
					if (self.params[7] <= 0) {
						self.setStance(2);
					}
					break;
				}

				case 2: // '\002'
					if (self.sprite.frame == self.sprite.getFrameCount() / 2) {
						int[] area = new int[4];
						area[0] = -25;
						area[1] = -25;
						area[2] = 51;
						area[3] = 51;
						if (GraphicsUtil.pointInBox(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
								GraphicsUtil.toPixel(GraphicsUtil.player.posY), area, self)) {
							GraphicsUtil.player.knockBack(2,
									GraphicsUtil.toPixel(self.posX) < GraphicsUtil.toPixel(GraphicsUtil.player.posX)
											? 4096
											: 8192,
									30);
						}
					}
					if (self.sprite.isDone()) {
						self.setStance(3);
					}
					break;

				case 3: // '\003'
					if (GraphicsUtil.pointInBox(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
							GraphicsUtil.toPixel(GraphicsUtil.player.posY), self.collisionBox2, self)) {
						GraphicsUtil.player.takeDamage(100, 1);
					}
					self.params[6] -= GraphicsUtil.frameTicks;
					if (self.params[6] <= 0) {
						self.setStance(4);
					}
					break;

				case 4: // '\004'
					self.clearPath();
					self.attached.unlink();
					self.attached = null;
					self.unlink();
					break;

				default:
					break;
				}
			}
			break;
		}

		case 60: // '<'
		{
			Actor self = this;
			if (!hasFlag(4)) {
				switch (self.params[6]) {
				case 0: // '\0'
				case 2: // '\002'
					if (self.sprite != null) {
						self.sendCommand(self.sprite.currentAnim, 1);
					}
					// Pickup only in phase 0, while stunned, touching the player and not visible.
					if (self.params[6] == 0 && self.isStunned() && self.collidesWith(GraphicsUtil.player)) {
						if (!self.isVisible()) {
							if (GraphicsUtil.player.hasPartner()) {
								GraphicsUtil.player.partner.cancelWait();
							}
							GraphicsUtil.pickUp(self);
						}
					}
					break;
				case 1: // '\001'
					if (self.sprite.isDone()) {
						self.startWalk();
					}
					break;
				case 3: // '\003'
					if (self.sprite.isDone()) {
						self.startRun();
					}
					break;
				default:
					break;
				}
			}
			break;
		}

		case 61: // '='
		{
			Actor self = this;
			if (!isVisible() && GraphicsUtil.player != null) {
				if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
						GraphicsUtil.player)) {
					// Flag 2 makes the trigger fire once per entry into the box. params[6] == 0
					// also makes it one-shot.
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
						triggerLinked(self.params[1], self.params[2], self.params[3], self.params[4], self.params[5]);
						if (self.params[6] == 0) {
							self.clearPath();
						}
					}
				} else if (self.hasFlag(2)) {
					self.setFlag(2, false);
				}
			}
			break;
		}

		case 62: // '>'
		{
			Actor self = this;
			if (!isVisible()) {
				int satisfied = 0;
				// Serials that are not found are skipped. The first mismatch zeroes the result and
				// stops, and if none are found nothing fires. params[9] keeps the flags of the
				// last actor checked.
				for (int index = 0; index < 3; index++) {
					Actor linked;
					if ((linked = findBySerial(self.params[index])) != null) {
						int flag = -1;
						boolean expected = true;
						switch (self.params[3]) {
						case 0: // '\0'
							flag = 2;
							expected = true;
							break;
						case 1: // '\001'
							flag = 2;
							expected = false;
							break;
						case 2: // '\002'
							flag = 4;
							expected = true;
							break;
						default:
							new StringBuffer().append("wrong param of ST_PARAM_ACTOR_STATE of actorID: ")
									.append(self.actorId);
							break;
						}
						boolean actual = linked.hasFlag(flag);
						self.params[9] = linked.flags;
						if (actual != expected) {
							satisfied = 0;
							break;
						}
						satisfied = 1;
					}
				}
				if (satisfied != 0) {
					triggerLinked(self.params[4], self.params[5], self.params[6], self.params[7], self.params[8]);
					self.clearPath();
				}
			}
			break;
		}

		case 64: // '@'
		{
			Actor self = this;
			// States: 0 waits for key 5 or 11 while overlapping, or for flag 8. 1 and 3 wait for
			// the animation. 2 waits params[11] ms past params[7], and a negative params[7] never
			// ends it.
			if (self.params[1] == 0) {
				if (self.params[2] == 1) {
					if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
							GraphicsUtil.player)
							&& (GraphicsUtil.isKeyPressed(5) || GraphicsUtil.isKeyPressed(11))) {
						self.hide();
						self.setState(1);
					}
				} else if (self.params[2] == 0) {
					if (self.hasFlag(8)) {
						self.setState(1);
					}
				}
			} else if (self.params[1] == 1) {
				if (self.sprite.isDone()) {
					self.setState(2);
				}
			} else if (self.params[1] == 2) {
				self.params[11] += GraphicsUtil.frameTime;
				if (self.params[7] >= 0 && self.params[11] > self.params[7]) {
					self.setState(3);
				}
			} else if (self.params[1] == 3 && self.sprite.isDone()) {
				self.setState(0);
			}
			break;
		}

		case 65: // 'A'
		{
			Actor self = this;
			if (self.isVisible() || GraphicsUtil.player == null) {
				break;
			}
			if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.collisionBox2,
					GraphicsUtil.player)) {
				// Flag 2 limits the level change to once per entry into the box. clearPath runs
				// before loadLevel.
				if (!self.hasFlag(2)) {
					self.setFlag(2, true);
					self.clearPath();
					GraphicsUtil.nextLevel = self.params[0];
					GraphicsUtil.loadLevel();
				}
			} else {
				if (self.hasFlag(2)) {
					self.setFlag(2, false);
				}
			}
			break;
		}

		case 66: // 'B'
			updateAi();
			break;

		case 67: // 'C'
		{
			Actor self = this;
			if (hasFlag(4)) {
				break;
			}
			// While the camera is still more than 92160 above this zone, scrollRelease is cleared.
			// An earlier release then cannot unlock this zone's hold.
			if (self.params[0] == 4 && GraphicsUtil.cameraY < self.posY - 92160 && !self.hasFlag(2)) {
				GraphicsUtil.scrollRelease = false;
			}
			// Zones act while cameraY is between posY and posY plus the box height. Leaving clears
			// flag 2 for every kind but 4.
			if (GraphicsUtil.cameraY <= self.posY + GraphicsUtil.toFixed(self.collisionBox[3])
					&& GraphicsUtil.cameraY >= self.posY) {
				if (self.params[0] == 0) {
					GraphicsUtil.scrollArea[0] = self.posX + GraphicsUtil.toFixed(self.collisionBox[0]);
					GraphicsUtil.scrollArea[1] = self.posY + GraphicsUtil.toFixed(self.collisionBox[1]);
					GraphicsUtil.scrollArea[2] = GraphicsUtil.toFixed(640);
					GraphicsUtil.scrollArea[3] = GraphicsUtil.toFixed(self.collisionBox[3]);
					GraphicsUtil.scrollSpeed = GraphicsUtil.toFixed(self.params[1]);
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
				if (self.params[0] == 3 && !self.hasFlag(2)) {
					GraphicsUtil.player.actionCode = 106;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
				if (self.params[0] == 4 && !self.hasFlag(2)) {
					if (GraphicsUtil.cameraY <= self.posY + GraphicsUtil.toFixed(48)) {
						// Snaps the camera to the zone's lower bound and moves the player by the
						// same amount. scrollDelta carries the shift to the type-23 actor.
						GraphicsUtil.scrollDelta = GraphicsUtil.cameraY
								- (self.posY + GraphicsUtil.toFixed(self.collisionBox[3]) - 92160);
						GraphicsUtil.cameraY = self.posY + GraphicsUtil.toFixed(self.collisionBox[3]) - 92160;
						GraphicsUtil.player.setPosition(GraphicsUtil.player.posX,
								GraphicsUtil.player.posY - GraphicsUtil.scrollDelta);
					}
					// The hold ends once scrollRelease has been set, for example by a type-23
					// actor.
					if (!self.hasFlag(2) && GraphicsUtil.scrollRelease) {
						GraphicsUtil.scrollRelease = false;
						self.setFlag(2, true);
						GraphicsUtil.scrollDelta = 0;
					}
				}
				if (self.params[0] == 5 && !self.hasFlag(2)) {
					GraphicsUtil.player.raiseFlag = true;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
				if (self.params[0] == 6 && !self.hasFlag(2)) {
					GraphicsUtil.player.dismissFlag = true;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
			} else if (self.params[0] != 4) {
				self.setFlag(2, false);
			}
			break;
		}

		case 68: // 'D'
		{
			Actor self = this;
			if (self.isVisible() || !self.isOnScreen()) {
				break;
			}
			// One-shot launcher: fires once when on screen and not visible, then clears its path.
			int bulletType = 16 + self.params[0];
			int startPosition = self.params[1];
			int rate = self.params[2];
			boolean repeat = self.params[3] != 0;
			GraphicsUtil.launchProjectiles(bulletType, startPosition, rate, GraphicsUtil.toPixel(self.posX), repeat);
			self.clearPath();
			break;
		}

		default:
			break;
		}
		// Runs after every type, including actors unlinked above this frame.
		followAnchor();
	}
}
