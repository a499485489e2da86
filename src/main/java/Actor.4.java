/**
 * A basic entity (object) in a level.
 */
class Actor {

    /**
     * Heads of the actor lists.
     */
    static Actor[] root = new Actor[1];

    static Actor[][] grid = new Actor[1][200];

    /**
     * Tied parent, to align screen coordinates to.
     */
    Actor owner = null;
    int[] extraData = null;

    /**
     * Planned follow-up action: key, remaining time and two arguments.
     */
    private int[] extents;

    /**
     * Speech-bubble sprite sheet.
     */
    private static Sprite atlas;
    private Animation activeScript;
    private long elapsed = 0L;
    private int mode;
    private int behaviour;
    private long startTime;
    private boolean active;
    private boolean dirty;
    private static boolean overlayShown;
    private boolean reverse;
    private boolean flag;
    private byte facing;
    private byte dirY;
    private byte alignment;
    private boolean active2;
    private int gridY;
    private int speed;
    private byte phase;
    int animState;
    private int cooldown = 0;
    private boolean invulnerable = false;
    private int chargeSpeed = 0;
    private int cooldown2;
    private Actor[] children = null;

    /**
     * Next in list.
     */
    Actor next;

    /**
     * Actor type.
     */
    int type;
    boolean blocked;
    int posX;
    int posY;
    private int distance;

    // Current coordinates relative on screen.
    int anchorX;
    int anchorY;

    /**
     * State bitfield.
     */
    int flags;
    int[] params;
    int animIndex = 0;

    /**
     * Sprite, or graphical representation of actor.
     */
    Animation sprite;
    int accumulator = 0;

    // Bounding information, comprising a top left coordinate pair and a pair of dimensions.
    int[] collisionBox = null;
    int[] collisionBox2 = null;
    private int[] attackBox = null;
    boolean hasOwner;

    final void drawDefault() {

        drawFrame(0xffffff, 0xaaaaaa, 63);
    }

    final void drawFrame(int paletteA, int paletteB, int tint) {

        Game.setClipLayer(8);
        Game.paletteTable[8][1] = -128;
        Game.paletteTable[8][2] = 255;
        // Blend position cycles through 0, 10 and so on up to 90 with tickCounter.
        int colour1 = Game.makeColor(paletteA, paletteB, Game.tickCounter % 10 * 10);
        Game.paletteTable[8][3] = colour1;
        // Draws once through clip layer 8, then again with the tint; the tint is reset to -1
        // afterwards.
        sprite.draw();
        Game.commitFrame();
        sprite.tint = tint;
        sprite.draw();
        sprite.tint = -1;
    }

    /**
     * Set actor's position to screen position, taking into account camera pan.
     */
    final void updateScreenPos() {

        anchorX = Game.toCell(posX) - Game.cameraX;
        anchorY = Game.toCell(posY) - Game.cameraY;
    }

    private long packKey() {

        // Packs the cell values into one long with distance above bit 40, Y at bits 20 to 39 and X
        // in the low 20 bits, e.g. distance 2, Y 3, X 5 gives (2<<40)+(3<<20)+5. Ordering holds
        // only while each cell value stays between 0 and 1048575.
        return ((long) Game.toCell(distance) << 40) + ((long) Game.toCell(posY) << 20) + Game.toCell(posX);
    }

    /**
     * Choose random action based upon a given list of options; chance given
     * as a percentage.
     * 
     * @param options
     * @param chance
     */
    final void chooseRandomAction(int[] options, int chance) {

        if (hasPending()) {
            return;
        }

        int choice = -1;
        if (Game.randomRange(0, 100) < chance) {
            // Choose a random value from given options.
            choice = options[Game.randomRange(0, options.length)];
        }
        // Even a failed roll stores key -1 for 3000, so no new roll happens until tickPending
        // clears it.
        setPending(choice, 3000, 0, 0);
    }

    /**
     * Set next action for an actor.
     * 
     * @param key
     * @param delay negative for no time limit
     * @param a
     * @param b
     */
    final void setPending(int key, int delay, int a, int b) {

        // A fresh array each time, so the previous plan is fully replaced.
        extents = new int[4];

        extents[0] = key;
        // A negative delay becomes Integer.MAX_VALUE; tickPending still counts it down, but it
        // does not expire in practice.
        extents[1] = (delay < 0) ? Integer.MAX_VALUE : delay;
        extents[2] = a;
        extents[3] = b;
    }

    final void clearPending() {
        extents = null;
    }

    /**
     * Get whether actor has a planned follow-up action.
     * 
     * @return
     */
    final boolean hasPending() {

        return extents != null;
    }

    /**
     * Draws a speech bubble with the given text above the actor, kept within the screen.
     */
    final void showTooltip(String subTitle, int xOffset, int yOffset) {

        Sprite lo = Game.sprites[5];

        subTitle = lo.wrapString(subTitle, 290);
        // measureText fills Sprite.maxLineWidth and Sprite.lineY, so it must run before the box
        // size is read.
        lo.measureText(subTitle, null);

        // Adds 16 of padding with a 45x30 minimum, e.g. 100 wide and 30 high text gives a 116x46
        // box.
        int boxWidth = Math.max(Sprite.maxLineWidth + 16, 45);
        int boxHeight = Math.max(Sprite.lineY + 16, 30);

        int[] box = getBounds();

        int dx = anchorX - (boxWidth / 2) + xOffset;
        // Places the bubble above the actor's bounds height with an 8 pixel gap.
        int dy = (anchorY - (box[3] - box[1]) - boxHeight - 8) + yOffset;

        // The screen is 640x360; when a tooltip target is shown, 37 pixels are reserved at top and
        // bottom.
        int minY = 0, maxY = 360;

        if (Game.tooltipEnabled() && Game.tooltipTarget != -1) {

            minY += 37;
            maxY -= 37;
        }

        // Push within window's top bound.
        if (dy < minY) {
            dy = minY;
        }
        // Push within window's bottom bound.
        if ((dy + boxHeight) > maxY) {
            dy = maxY - boxHeight;
        }
        if (dx < 0) {
            dx = 0;
        }
        if ((dx + boxWidth) > 640) {
            dx = 640 - boxWidth;
        }

        // Black first, then white inset by 2, leaving a 2 pixel border.
        Game.screen.setColor(0x000000);
        Game.fillBox(Game.screen, dx, dy, boxWidth, boxHeight);
        Game.screen.setColor(0xffffff);
        Game.fillBox(Game.screen, dx + 2, dy + 2, boxWidth - 4, boxHeight - 4);

        // draw speech-bubble end
        atlas.drawFrame(Game.screen, 0, dx + boxWidth - 24, dy + boxHeight, 1, 0, 0);

        lo.setFrame(3);
        lo.drawTextLine(Game.screen, subTitle, dx + (boxWidth / 2), dy + (boxHeight / 2), 3, true);
    }

    final void tickPending() {

        if (!hasPending()) {
            return;
        }

        extents[1] -= Game.frameDelta;
        // When a planned action expires it is replaced by key -1 for 10000, so chooseRandomAction
        // stays blocked during that pause. An expired key -1 clears the plan.
        if (extents[1] <= 0) {

            if (extents[0] < 0) {
                extents = null;
                return;
            }
            setPending(-1, 10000, 0, 0);
        }
    }

    static void loadSkin() {
        atlas = Game.sprites[12];
    }

    /**
     * Call once finished, to cap memory usage.
     */
    static void clearSkin() {

        atlas = null;
    }

    public final void setAnimation(Sprite ld, int anim) {

        if (activeScript == null) {
            activeScript = new Animation();
        }

        activeScript.setSprite(ld);
        activeScript.playAnim(anim, -1, true);
    }

    public final boolean isTrapped() {

        if ((type == 13) && (params != null)) {
            return true;
        }

        return false;
    }

    public final void startDying() {

        // Already at state 2, so the death sound and animation are not repeated.
        if (params[2] == 2) {
            return;
        }
        params[3] = 2;
        params[1] = 18;
        sendCommand(params[1], 1);
        Game.playSound(26);
    }

    public final void updateCountdown() {

        // Counts down only while params[3] equals params[2] and the state is not 2; each call
        // takes 5, e.g. 100 lasts 20 calls.
        if (params[3] == params[2]) {
            if (params[2] != 2) {

                accumulator -= 5;
                if (accumulator <= 0) {
                    startDying();
                } else if (accumulator < 50) {
                    // Below 50 the state drops to 1; after startDying it is 2 and no next
                    // animation is sent.
                    params[3] = 1;		// show imminence
                }

                if (params[3] < 2) {
                    sendCommand(params[1] + 1, 1); // -> switch to next animation
                }
            }
        }
    }

    static void triggerLinked(int zone, int speed, int hideSerial, int showSerial, int stopSerial) {

        Game.applyZOrder(Game.zOrderFor(zone));
        Game.applySpeed(Game.speedFor(speed));

        Actor lb = null;
        // Each lookup is independent; a serial with no actor is skipped.
        if ((lb = findBySerial(hideSerial)) != null) {
            lb.hide();
        }
        if ((lb = findBySerial(showSerial)) != null) {
            lb.show();
        }
        if ((lb = findBySerial(stopSerial)) != null) {
            lb.clearPath();
        }
    }

    final boolean isStunned() {

        if ((params[4] <= 0) && (params[5] <= 0)) {
            return false;
        }

        return true;
    }

    final boolean collidesWith(Entity ent) {

        if ((ent == null) || (collisionBox == null)) {
            return false;
        }

        // A non-stunned actor with flag 8 and params[6] 0 never collides.
        if (!isStunned() && (hasFlag(8) && (params[6] == 0))) {
            return false;
        }

        return Game.overlaps(collisionBox, this, ent.collisionBox2, ent);
    }

    final void startWalk() {

        if (sprite == null) {
            return;
        }

        sendCommand(params[1], 1);

        params[6] = 0;

        Game.setActorFlag(this, 1, false);
    }

    final void startRun() {

        if (sprite == null) {
            return;
        }
        sendCommand(params[2], 1);

        params[6] = 2;

        Game.setActorFlag(this, 0, false);
    }

    final boolean updateAction() {

        int hatch = -1;

        if (hasFlag(8)) {
            if (sprite != null) {
                // Walking from state 2 to 1 here plays the sound once per startRun.
                if (params[6] == 2) {
                    sendCommand(params[1], 1);
                    params[6] = 1;
                    if (sprite.sprite == Game.sprites[16] || sprite.sprite == Game.sprites[31]) {
                        Game.playSound(22);
                    } else if (sprite.sprite == Game.sprites[32]) {
                        Game.playSound(24);
                    }
                }
                return true;
            }
            // False only when flag 8 is set and there is no sprite.
            return false;
        }

        // Priority: a hero target plays a script, else the event in params[7] is queued, else
        // event 62 is posted.
        if ((hatch = Game.hero.findTarget(params[3])) >= 0) {

            int zoneIndex = Game.zoneOf(params[3], 3);

            Game.playScript(Game.combine(Game.spriteFor(52), Game.combine(Game.spriteFor(zoneIndex), 1)), this, hatch);

        } else if (params[7] >= 0) {

            Game.queueEvent(params[7], 5000);

        } else {
            Game.postEvent(62, 5000, true);
        }

        return true;
    }

    /**
     * Copies the flags of linked actors into the parameters of every type 62 actor.
     */
    public static void linkTargets() {

        // Slots whose serial matches no actor keep their earlier value.
        for (Actor lb = root[0]; lb != null; lb = lb.next) {

            if (lb.type != 62) {
                continue;
            }

            Actor lb2 = null;

            if ((lb2 = findBySerial(lb.params[0])) != null) {
                lb.params[9] = lb2.flags;
            }
            if ((lb2 = findBySerial(lb.params[1])) != null) {
                lb.params[10] = lb2.flags;
            }
            if ((lb2 = findBySerial(lb.params[2])) != null) {
                lb.params[11] = lb2.flags;
            }
        }
    }

    final boolean canAttack(Entity ent) {

        // params[1] of -1 disables attacks completely.
        if ((ent == null) || (collisionBox == null) || (params[1] == -1)) {
            return false;
        }

        if (hasFlag(8)) {
            return Game.overlaps(collisionBox, this, ent.collisionBox2, ent);
        }

        if (params[1] == 2 && (params[12] <= 0 || sprite != null && sprite.id == params[10])) {
            return false;
        }

        if ((params[1] == 0) && isVisible() && (params[12] < 0)) {
            return false;
        }

        return Game.overlaps(collisionBox, this, ent.collisionBox2, ent);
    }

    final boolean tryAttack() {

        int hatch = -1;

        // Flag 8 without flag 4 means finished; the actor is detached and flag 2 is cleared.
        if (hasFlag(8) && !hasFlag(4)) {
            // Complete; remove from list of active actors.
            Game.detachActor(this);
            setFlag(2, false);
            return true;
        }

        if ((hatch = Game.hero.findTarget(params[12])) >= 0) {

            int zoneIndex = Game.zoneOf(params[12], 3);

            Game.playScript(Game.combine(Game.spriteFor(52), Game.combine(Game.spriteFor(zoneIndex), 1)), this, hatch);
            return true;
        }

        if (params[14] >= 0) {
            Game.queueEvent(params[14], 5000);
            return true;
        }

        return false;
    }

    /**
     * Applies this trigger's event (params[0]) to the hero and to nearby actors of type 23 or 24.
     */
    private void updateAi() {

        // Does nothing while flag 4 is set or the hero is in state 14.
        if (!hasFlag(4) && Game.hero.state != 14) {

            if (isVisible()) {
                return;
            }

            // Works only inside the band below viewTop; leaving it clears flag 2 so the trigger
            // can fire again.
            if ((posY >= Game.viewTop) && (posY <= (Game.viewTop + 92160))) {

                getSpeed();
                int[] movement = getLocalBounds();
                // Turns the corner pair into width and height for overlaps.
                movement[2] = Math.abs(movement[2] - movement[0]);
                movement[3] = Math.abs(movement[3] - movement[1]);

                if (Game.overlaps(movement, this, Game.hero.collisionBox2, Game.hero)) {
                    // Flag 2 marks the trigger as fired, so each kind fires once per stay in the
                    // band. Kind 4 sets no flag and is limited only by hero.triggered.
                    if ((params[0] == 1) && !hasFlag(2)) {
                        Game.playSound(26);
                        sprite.setFrame(params[7] + 1, 1);
                        if (!hasFlag(2)) {
                            setFlag(2, true);
                        }
                    }
                    // State 113, set by kind 3, makes the hero immune to kinds 2 and 4.
                    if ((params[0] == 2) && !hasFlag(2) && (Game.hero.state != 113)) {
                        sprite.setFrame(params[7] + 1, 1);
                        Game.playSound(27);

                        Game.hero.timer = 1000;
                        Game.hero.triggered = true;
                        if (!hasFlag(2)) {
                            setFlag(2, true);
                        }
                    }
                    if ((params[0] == 4) && !Game.hero.triggered && (Game.hero.state != 113)) {

                        Game.hero.timer = 1000;
                        Game.hero.triggered = true;
                    }
                    if ((params[0] == 5) && !hasFlag(2)) {
                        sprite.setFrame(params[2], 1);
                        Game.playSound(27);

                        if (!hasFlag(2)) {
                            setFlag(2, true);
                        }
                    }
                }
                if (Game.overlaps(collisionBox, this, Game.hero.collisionBox2, Game.hero) && (params[0] == 6) && !hasFlag(2)) {
                    if (params[2] >= 0) {
                        sprite.setFrame(params[2], 1);
                        Game.playSound(27);
                    }
                    Game.hero.canMoveDir(100);
                    Game.hero.sendCommand(2, 1);
                    Game.hero.state = 14;

                    if (!hasFlag(2)) {
                        setFlag(2, true);
                    }
                }

                Actor lb2 = root[0];
                while (lb2 != null) {
                    Actor lb = lb2;
                    // Takes next before the body runs.
                    lb2 = lb2.next;
                    // Other actors use the band widened by 96 on both sides; only types 23 and 24
                    // are tested, and only type 23 gets the effects.
                    if ((lb.posY >= (Game.viewTop - 96)) && (lb.posY <= (Game.viewTop + 92160 + 96))
                            && ((lb.type == 23) || (lb.type == 24))) {
                        if (Game.overlaps(movement, this, lb.attackBox, lb)) {
                            if ((params[0] == 1) && !hasFlag(2)) {
                                Game.playSound(26);
                                sprite.setFrame(params[7] + 1, 1);
                                if (!hasFlag(2)) {
                                    setFlag(2, true);
                                }
                            }
                            if ((params[0] == 2) && !hasFlag(2)) {
                                sprite.setFrame(params[7] + 1, 1);
                                Game.playSound(27);
                                if (lb.type == 23) {
                                    lb.cooldown = 1000;
                                    lb.invulnerable = true;
                                }
                                if (!hasFlag(2)) {
                                    setFlag(2, true);
                                }
                            }
                            if ((params[0] == 4) && !lb.invulnerable && (lb.type == 23)) {
                                lb.cooldown = 1000;
                                lb.invulnerable = true;
                            }
                        }
                        if (Game.overlaps(collisionBox, this, lb.attackBox, lb) && (params[0] == 6) && !hasFlag(2)) {
                            if (params[2] >= 0) {
                                sprite.setFrame(params[2], 1);
                                Game.playSound(27);
                            }
                            if (lb.type == 23) {
                                lb.sendCommand(2, 1);
                                lb.animState = 20;
                                Game.counters[3]++;
                            }
                            if (!hasFlag(2)) {
                                setFlag(2, true);
                            }
                        }
                    }
                }

                if (Game.overlaps(collisionBox, this, Game.hero.collisionBox2, Game.hero) && (params[0] == 3) && !hasFlag(2)) {
                    Game.hero.sprite.setFrame(1, 1);
                    Game.hero.setCellY(Game.toCell(Game.hero.posY) + 24);
                    Game.hero.state = 113;
                    if (!hasFlag(2)) {
                        setFlag(2, true);
                    }
                }
                return;
            }
            setFlag(2, false);
            return;
        }
    }

    final void resetBehaviour() {

        // Reloads the behaviour from params[0] and clears all movement state.
        behaviour = params[0];
        flag = false;
        mode = 0;
        facing = 0;
        dirY = 0;
        alignment = 0;
        dirty = false;
        reverse = false;
    }

    private static void showOverlay() {

        if (Game.hero.overlay == null) {
            Game.hero.overlay = new Animation();
            Game.hero.overlay.setSprite(Game.sprites[27]);
            Game.hero.overlay.playAnim(72, 1, true);
        }
        // showOverlay reuses an existing overlay; hideOverlay drops it, so the next show restarts
        // its animation.
        overlayShown = true;
    }

    private static void hideOverlay() {

        overlayShown = false;
        Game.hero.overlay = null;
    }

    static void drawOverlay() {

        if (overlayShown && Game.hero.overlay != null) {
            Animation overlay = Game.hero.overlay;
            // 320 is the horizontal centre of the 640 wide screen.
            overlay.x = 320;
            overlay.y = 309;
            Game.hero.overlay.draw();
        }
    }

    private static void updateOverlay() {

        if (overlayShown && Game.hero.overlay != null) {
            Game.hero.overlay.advance(Game.frameDelta);
        }
    }

    final void halt() {

        clearPath();
        finish();
    }

    /**
     * Moves the actor by the given speeds plus gravity, restoring its position when it runs into a solid tile.
     */
    private void moveStep(int signX, int signY, int speedX, int speedY) {

        // Steps scale speed by frameDelta*24/1000 with integer division, e.g. frameDelta 50 and
        // speed 10 give 12; very small deltas truncate to 0.
        int x1 = Game.toCell(posX),
            stepX = Game.frameDelta * speedX * 24 / 1000,
            stepY = Game.frameDelta * speedY * 24 / 1000,
            fall = Game.frameDelta * Game.gravity * 24 / 1000;

		// Prevent any change by gravity.
		if( ( animState == 20 || accumulator <= 0 ) ) {
			fall = 0;
		}

		setPosition( posX + stepX * signX,
					 posY + fall + stepY * signY );

		if( animState == 5 ) {

			Game.hero.state = 104;
		}

		// Tests the origin, the box's top corners and its left and right edges at posY;
		// debugNoClip skips all of them.
		if( !Game.debugNoClip && ( Game.isSolidAt( Game.toCell( posX ), Game.toCell( posY ) ) || 
			Game.isSolidAt( Game.toCell( posX ) + collisionBox[ 0 ], Game.toCell( posY ) + collisionBox[ 1 ] ) ||
			Game.isSolidAt( Game.toCell( posX ) + collisionBox[ 0 ] + collisionBox[ 2 ], Game.toCell( posY ) + collisionBox[ 1 ] ) ||
			Game.isSolidAt( Game.toCell( posX ) + collisionBox[ 0 ], Game.toCell( posY ) ) ||
			Game.isSolidAt( Game.toCell( posX ) + collisionBox[ 0 ] + collisionBox[ 2 ], Game.toCell( posY ) ) ) ) {

			if( animState == 5 ) {

				Game.hero.state = 105;
				if( !invulnerable ) {

					cooldown = 1000;
					invulnerable = true;
				}
			}

			// Restore old coordinate.
			setPositionFromTable( x1, Game.toCell( posY ) );
		}
	}

	/**
	 * Set up new flags and behaviour and switch to the given phase.
	 */
	private void switchPhase( int type ) {

		switch( type ) {

			case 0:
			{
				if( ( params[ 9 ] & 2 ) != 0 ) {
					flashHero();
				}
				sprite.playAnim( params[ 0 ], -1, true );

				if( params[ 10 ] == 1 ) {
					Game.resetDelay();
				}
			} break;
			case 1: {

				if( ( params[ 9 ] & 1 ) != 0 ) {
					Game.pauseActor( this, 500 );
				}
				sprite.playAnim( params[ 4 ], 1, true );

				if( params[ 10 ] == 1 ) {
					Game.setTimer( 10000 );
				}
			} break;
			case 2:
			{
				if( ( params[ 9 ] & 1 ) != 0 ) {
					flashHero();
				}
				Actor lb = this;
				if( params[ 3 ] == 0 ) {
					Game.setActorFlag( lb, 1, false );
					// The +2 and -2 cancel out, so collisionBox2 is only shifted while
					// setActorFlag runs. Case 3 wraps only the first call.
					lb.collisionBox2[ 0 ] += 2;
					Game.setActorFlag( lb, 0, false );
					lb.collisionBox2[ 0 ] -= 2;

					// The hero is moved 12 below the actor if left inside a blocked cell.
					if( Game.isBlocked( Game.toCell( Game.hero.posX ), Game.toCell( Game.hero.posY ), 4 ) ) {
						Game.hero.nudgeTo( Game.toCell( lb.posX ), Game.toCell( lb.posY ) + 12 );
					}
				} else if( lb.params[ 3 ] == 1 ) {
					Actor linked;
					if( ( linked = findByTypeAndSerial( lb.params[ 8 ], 64 ) ) != null ) {
						linked.hide();
					}
				} else if( lb.params[ 3 ] == 2 ) {

					Game.applyZOrder( Game.zOrderFor( lb.params[ 8 ] ) );
				} else if( lb.params[ 3 ] == 3 ) {

					Game.applySpeed( Game.speedFor( lb.params[ 8 ] ) );
				}

				// Clear count for next run.
				params[ 11 ] = 0;
				sprite.playAnim( params[ 5 ], -1, true );

				if( params[ 10 ] == 1 ) {
					Game.resetDelay();
				}
			} break;
			case 3:
			{
				if( ( params[ 9 ] & 2 ) != 0 ) {
					Game.pauseActor( this, 500 );
				}
				Actor lb = this;
				if( params[ 3 ] == 0 ) {
					lb.collisionBox2[ 0 ] += 2;
					Game.setActorFlag( lb, 1, false );
					lb.collisionBox2[ 0 ] -= 2;
					Game.setActorFlag( lb, 0, false );

					if( Game.isBlocked( Game.toCell( Game.hero.posX ), Game.toCell( Game.hero.posY ), 4 ) ) {
						Game.hero.nudgeTo( Game.toCell( lb.posX ), Game.toCell( lb.posY ) + 12 );
					}
				}
				sprite.playAnim( params[ 6 ], 1, true );

				if( params[ 10 ] == 1 ) {
					Game.setTimer( 10000 );
				}
			} break;
			default: break;
		}

		// Every phase shows the actor and records the phase in params[1].
		show();
		params[ 1 ] = type;
	}

	private static void flashHero() {

		Game.pauseActor( Game.hero, 500 );
	}

	final boolean isReady() {

		if( !hasFlag( 4 ) && hasFlag( 8 ) && params[ 4 ] == 0 ) {
			return true;
		}
		return false;
	}

	final void setCarryState( int state ) {

		switch( state ) {
			case 1:
				Game.playSound( 26 );
				sendCommand( params[ 0 ], 1 );
				Game.setActorAnim( this, 1, 128, false );
				break;
			default:
				break;
		}
		// Stored for every state; only state 1 has side effects. isReady needs state 0.
		params[ 4 ] = state;
	}

	final boolean isAnimated() {

		if( params[ 6 ] != 0 ) {
			return true;
		}
		return false;
	}

	final boolean isHeld() {

		if( params[ 13 ] != 0 ) {
			return true;
		}
		return false;
	}

	final void grab() {

		setCarryState( 2 );
		Game.attachSprite( sprite.sprite, params[ 7 ] );
		Game.setActorAnim( this, 1, 128, false );
		params[ 13 ] = 1;
	}

	final void drop( Entity ent ) {

		setCarryState( 6 );
		// Lands at the carrier plus the X offset, 20 below; the Y offset is lowered by 20.
		setPositionFromTable( Game.toCell( ent.posX ) + params[ 9 ], Game.toCell( ent.posY ) + 20 );
		params[ 9 ] = 0;
		params[ 10 ] -= 20;
		params[ 13 ] = 0;
	}

	final void place( Entity ent ) {

		setCarryState( 0 );
		setPositionFromTable( Game.toCell( ent.posX ), Game.toCell( ent.posY ) );
		params[ 13 ] = 0;
	}

	final void release() {

		setCarryState( 4 );
	}

	/**
	 * Throws the actor in the carrier's direction, stopping in front of the first wall tile.
	 */
	final void throwFrom( Entity ent ) {

		setCarryState( 5 );
		params[ 11 ] = Entity.sideOf( ent.direction );
		int offset = params[ 9 ];
		int step = params[ 11 ] == 1 ? 1 : -1;
		int tileX = Game.tileOf( Game.toCell( posX ) ) + step;
		int tileY = Game.tileOf( Game.toCell( posY ) );
		int endX = Game.tileOf( Game.toCell( posX ) + offset );
		boolean hitWall = false;
		// Walks tile by tile from one past the actor towards endX. The loop ends only on reaching
		// endX or a type 13 tile, so params[9] must point the same way as step.
		do {
			if( Game.isTileType( tileX, tileY, 13 ) ) {
				hitWall = true;
				// Backs off one tile so the actor lands in front of the wall, and turns that tile
				// into a pixel offset from the actor.
				offset = Game.tileToPixel( tileX -= step ) - Game.toCell( posX );
			} else {
				if( endX == tileX ) {
					break;
				}
				tileX += step;
			}
		} while( !hitWall );

		setPositionFromTable( Game.toCell( ent.posX ) + offset, Game.toCell( ent.posY ) + 20 );
		params[ 9 ] = 0;
		params[ 10 ] -= 20;
		params[ 13 ] = 0;

		int effectFlags = 4112;
		if( params[ 11 ] == 1 ) {
			effectFlags = 8256;
		}
		spawnEffect( Game.toCell( Game.hero.posX ), Game.toCell( Game.hero.posY ) + 20, effectFlags, 56, 60, 30, false, -1 );

		// A blocked throw returns the actor to state 1 and detaches its sprite.
		if( hitWall ) {
			setCarryState( 1 );
			Game.detachSprite( sprite.sprite, params[ 7 ] );
		}
	}

	final void setHoldOffset( int angle, int offsetX, int offsetY, boolean mirror ) {

		// (0, -1, -1) resets to the default hold position used by drawCarried.
		if( angle == 0 && offsetX == -1 && offsetY == -1 ) {
			params[ 8 ] = 0;
			params[ 9 ] = -1;
			params[ 10 ] = -1;
			return;
		}
		// Mirroring reflects the angle and negates X, e.g. 30 becomes 330.
		if( mirror ) {
			params[ 8 ] = 360 - angle;
			params[ 9 ] = -offsetX;
			params[ 10 ] = offsetY;
			return;
		}
		params[ 8 ] = angle;
		params[ 9 ] = offsetX;
		params[ 10 ] = offsetY;
	}

	final void drawCarried( int x, int y ) {

		sprite.sprite.setFrame( animIndex );
		if( params[ 8 ] == 0 ) {
			// -1 and -1 mean no offset: the sprite is drawn 70 below the actor's anchor.
			if( params[ 9 ] == -1 && params[ 10 ] == -1 ) {
				sprite.x = anchorX;
				sprite.y = anchorY + 70;
			} else {
				sprite.x = x + params[ 9 ];
				sprite.y = y + params[ 10 ];
			}
			sprite.draw();
			return;
		}
		// Rotated path; the Y offset is measured from y minus 70.
		Game.drawRotated( sprite.sprite, params[ 7 ], x + params[ 9 ], y - 70 + params[ 10 ], params[ 8 ], 0 );
	}

	final void alignChild( Actor lb ) {

		// params[4] of 1, 2, 4 or 8 places the child left, right, above or below; other values
		// leave it where it is.
		switch( params[ 4 ] ) {
			case 1:
				lb.setCellX( Game.toCell( posX ) - 45 );
				lb.setCellY( Game.toCell( posY ) - 6 );
				return;
			case 2:
				lb.setCellX( Game.toCell( posX ) + 45 );
				lb.setCellY( Game.toCell( posY ) - 6 );
				return;
			case 4:
				lb.setCellX( Game.toCell( posX ) );
				lb.setCellY( Game.toCell( posY ) - 15 );
				return;
			case 8:
				lb.setCellX( Game.toCell( posX ) );
				lb.setCellY( Game.toCell( posY ) + 15 );
				break;
			default:
				break;
		}
	}
}
