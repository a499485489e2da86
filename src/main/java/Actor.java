/**
 * Actor models every world object: a position in fixed-point world units, a flag bitfield, a
 * parameter table whose slots mean different things per type, and an Animation, with the active
 * actors kept in a doubly linked list ordered by sortKey. Each frame reorderBuckets gathers the
 * near-camera and always-run actors into actorGrid, calls update() on each, then re-inserts actors
 * whose coordinates changed (flag 1). sortBuckets quick-sorts that same grid and draws it, and
 * drawTooltips paints speech bubbles for planned actions, so collectVisible must have filled the
 * grid before either runs. update() and drawActor() dispatch on type to per-type state machines
 * that read and write the player, camera, counters and scroll state shared through GraphicsUtil,
 * and actors find each other by serial through findBySerial. The position setters raise flag 1 on
 * any change, and spawn builds, initialises and inserts an actor into list 0.
 */
class Actor {
    /**
     * Heads of the actor lists.
     */
  static Actor[] activeList = new Actor[1];
  /**
   * Per-frame snapshot of the actors collectVisible chose from list 0, in list order before
   * sortBuckets sorts it; only the first bucketCounts[0] entries belong to this frame.
   * collectVisible writes without checking the bound, so at most 200 qualifying actors fit.
   */
  static Actor[][] actorGrid = new Actor[1][200];
  /**
   * Number of valid entries in actorGrid[0]; set at the end of collectVisible and reset to 0 by
   * clearBuckets.
   */
  static int[] bucketCounts = new int[1];
  /**
   * Guard that lets update() run at most once per frame. reorderBuckets clears it on every active
   * actor before the update pass.
   */
  boolean updatedThisFrame = false;
    /**
     * Tied parent, to align screen coordinates to.
     */
  Actor owner = null;
  /**
   * Six values kept by attachTo and followAnchor: the clamp box offset x, y, width and height
   * relative to the owner, in world units, then the owner's posX and posY at the last follow.
   */
  int[] attachData = null;
  /**
   * Path state for moveTo: target x and y, then x and y velocity per second, all in world units.
   * Null means no move is pending, which advancePath reports as arrived.
   */
  int[] bounds;
  /**
   * Set by drawActor when a type-23 actor in mode 3 is drawn on level 1 or 6; no code in this
   * class sets it back to false.
   */
  public static boolean debugMode = false;
    /**
     * Planned follow-up action: key, remaining time and two arguments.
     */
  private int[] plannedAction;
    /**
     * Speech-bubble sprite sheet.
     */
  private static Sprite atlas;
  /**
   * Secondary animation drawn over type-13 actors, created by setAnimation. getSpeed gives it the
   * same playback rate as sprite.
   */
  private Animation overlayAnim;
  /**
   * Wall-clock start in ms of the sheet-51 animation of a type-13 actor; drawActor treats 0 as no
   * timer running.
   */
  private long timerStart = 0L;
  /**
   * Type 24 sets this to 104 once it has struck the player or finished its sequence; update then
   * skips the actor. resetBehaviour zeroes it.
   */
  private int actionState;
  /**
   * Behaviour selector for types 23 and 24, copied from params[0] by initState and resetBehaviour.
   * Type 23 replaces it with 6 while the player is in state 106.
   */
  private int mode;
  /**
   * Time at which type 24 in mode 2 last spawned a drop; params[3] ms must pass after it before
   * the spawner re-arms.
   */
  private long startTime;
  /**
   * Type 24 mode 9 counts frames of attackBox overlap here; it is not reset when the overlap
   * stops, and the grab starts at 8.
   */
  private byte grabTicks = 0;
  /**
   * Type 24 mode 2: true when the next finished animation should spawn a drop. It starts false, so
   * the first finished cycle only arms it.
   */
  private boolean armed;
  /**
   * Type 24 mode 7 latch, set by the first attackBox overlap with the player and kept until
   * resetBehaviour.
   */
  private boolean triggered;
  /**
   * Whether drawOverlay and tickOverlay act on the player's overlay sprite; showOverlay sets it
   * and hideOverlay clears it.
   */
  private static boolean overlayShown;
  /**
   * Type 24 modes 12 and 13: set while the player is inside attackBox but outside collisionBox,
   * cleared when the player is inside collisionBox; while set the actor moves in direction
   * params[2].
   */
  boolean advancing;
  /**
   * Start Y, in world units, of a type-25 drop with behaviour 0, written by the type-24 spawner
   * right after spawn.
   */
  private int dropStartY;
  /**
   * Latch for type 24 modes 3, 4 and 8, cleared by resetBehaviour.
   */
  private boolean hasSpawned;
  /**
   * Step of the type-24 sequence in modes 7 and 9; drawActor also skips mode 9 while it is 0.
   */
  private byte sequenceStep;
  /**
   * Type 24 mode 0: 0 while waiting for the player, 1 once sliding.
   */
  private byte slideState;
  /**
   * Phase of type 24 mode 11, 0 through 4; drawActor hides the actor in phase 0.
   */
  private byte hazardPhase;
  /**
   * Mode 11's local frame box after update turns the corner form from getLocalBounds into {x, y,
   * width, height}; it decides whether the player is grabbed.
   */
  private int[] frameBox;
  /**
   * Type 25 behaviour 0: once set, fallStep is no longer reset to SLOW_FALL each frame.
   */
  private boolean fastFalling;
  /**
   * Type 25 behaviour 0: set on the first frame at the landing height; from then on the frame box
   * can crush the player.
   */
  private boolean grounded;
  /**
   * Type 25 behaviour 0: set when the landing animation has finished and the looped one started;
   * with 200 ms passed since landTime the actor is removed.
   */
  private boolean ended;
  /**
   * Y added to a type-25 drop each frame in world units; 0 after landing.
   */
  private int fallStep = 0;
  /**
   * Wall-clock time of a type-25 landing, compared with 200 ms before removal.
   */
  private long landTime;
  /**
   * Sub-kind of a type-25 actor chosen by the type-24 spawner: 0, 1 or 2, each with its own branch
   * in update.
   */
  private int behaviour;
  /**
   * Stage of a type-25 grabber (behaviour 1), 0 through 6.
   */
  private int grabStage;
  /**
   * Frame counter for grabber stages 0 and 1; the spawner sets it to 0.
   */
  private byte stageFrames;
  /**
   * Next slot handed to a grabber that reaches the player; reset to 0 whenever a grab ends in
   * stage 3, so concurrent grabbers spread out.
   */
  static byte grabCount;
  /**
   * This grabber's slot; it clings 2 * grabSlot px from the player's X, dropping to 0 if that
   * would pass the player's box edge.
   */
  private byte grabSlot;
  /**
   * Sub-state of a type-23 chaser. 20 is the end state, set when health runs out or by updateAi
   * with params[0] 6.
   */
  int chaseState;
  /**
   * Milliseconds left on a type-23 chaser's invulnerability; set to 1000 by updateAi or by
   * moveStep, and 5 health is lost on the frame it equals 1000.
   */
  private int cooldown = 0;
  /**
   * True while cooldown runs; updateAi kind 4 only starts a new cooldown when it is false.
   */
  boolean invulnerable = false;
  /**
   * Side picked while a chaser overlaps the player: -1 gives player state 111, 1 gives 112, 0
   * means not yet chosen.
   */
  private int pushSide = 0;
  /**
   * Wall-clock time a mode-3 chaser reached the player's row; state 2 waits 300 ms after it before
   * charging.
   */
  private long lastTurnTime = 0L;
  /**
   * Mode 3 charge speed, reset to 0 in state 2 and raised by 512 per frame in states 3 and 4 until
   * it reaches GIANT_SPEED; moveStep uses it as the X speed.
   */
  private int chargeSpeed = 0;
  /**
   * Mode 8 count of passes through chase state 2; a byte, incremented each pass.
   */
  private byte bumpCount;
  /**
   * Set when a mode-8 strike crushes the player; afterwards state 7 pushes the player clear
   * instead of choosing a push side.
   */
  private boolean strikeLanded;
  /**
   * Mode 8 X at the start of a charge; states 3 and 4 stop once the actor is half its collision
   * width past it.
   */
  private int lastX;
    /** Child actors; entries are combat units. */
  private Actor[] children = null;
    /** Companion actor created together with this one. */
  private Actor attached;
    /**
     * Next in list.
     */
  Actor next;
  private Actor previous;
  Actor alternate;
  /**
   * Index of the list in activeList this actor is linked into, or -1 while unlinked; unlink uses
   * it to update the list head.
   */
  int bucket = -1;
    /**
     * Actor type.
     */
  int type;
  /**
   * Serial looked up by findBySerial and findByTypeAndSerial. findBySerial never finds 0 or
   * negative values, and spawnAt gives 0.
   */
  int actorId;
  /**
   * Read on the player by type-16 pickups to choose between incrementing player params[6] or
   * params[7].
   */
  boolean blocked;
    /** X position in world units. */
  int posX;
    /** Y position in world units. */
  int posY;
  /**
   * Third coordinate in world units; it fills the top bits of sortKey, so it outranks Y and X in
   * draw order. Type 27 uses it as the drop height.
   */
  private int posZ;
    // Current coordinates relative on screen.
  int anchorX;
  /**
   * Both screen coordinates are recomputed by updateScreenPos at the start of drawActor and used
   * as the sprite position by most draw cases.
   */
  int anchorY;
    /**
     * State bitfield.
     */
  int flags;
  // extra actor data/params
    /** Parameter table; the meaning of each slot depends on the actor type. */
  int[] params;
  /**
   * Palette index that most drawActor cases pass to selectPalette; spawners such as type 24 mode 5
   * set it on new actors.
   */
  int animIndex = 0;
    /**
     * Sprite, or graphical representation of actor.
     */
  Animation sprite;
    // Bounding information, comprising a top left coordinate pair and a pair of dimensions.
  int[] collisionBox = null;
    /** Collision box: {x offset, y offset, width, height}. */
  int[] bodyBox = null;
  /**
   * {x, y, width, height} set by setTouchBox; type 23 and 24 use it as a trigger or reach box, and
   * updateAi tests it on those actors.
   */
  private int[] attackBox = null;
  /**
   * Lets drawActor draw an actor that has flag 4 set; type 63 is also drawn while stale even if
   * flag 8 is clear.
   */
  boolean stale;
  // Read and written by Player and CombatUnit (and GraphicsUtil) on any actor.
  int health;
  int ownerId;
  int spriteVariant;
  Actor platform;
  static int sharedCounter;

  /** Push visible actors into per-kind index lists. */
  static void collectVisible() {
    // activeList, actorGrid and bucketCounts all have length 1, so this loop and the matching ones
    // below run once and their bodies use index 0.
    for (int kind = 0; kind < 1; kind++) {
      Actor pa = activeList[kind];
      int count = 0;
      while (pa != null) {
        // Near-camera actors are always kept; types 62, 67, 23, 20 and 29, the camera target, the
        // level unit and type 24 in mode 11 are kept anywhere so their logic keeps running
        // off-screen.
        if (pa.isOnScreen() || pa.type == 62 || pa.type == 67 || pa.type == 23 || pa == GraphicsUtil.cameraTarget || pa.type == 20 || pa.type == 29 || pa == GraphicsUtil.levelUnit || (pa.type == 24 && pa.mode == 11)) {
          // The grid keeps list order here; sortBuckets sorts it later in the frame.
          actorGrid[kind][count++] = pa;
        }
        pa = pa.next;
      }
      // Entries beyond this count keep references from earlier frames but are never read.
      bucketCounts[kind] = count;
    }
  }

  /** Updates the visible actors and re-inserts moved ones (flag 1) at their sorted place. */
  static void reorderBuckets() {
    // Builds this frame's grid first, so update and the later sortBuckets see the same actors.
    collectVisible();
    for (int kind = 0; kind < 1; kind++) {
      for (Actor pa = activeList[0]; pa != null; pa = pa.next) {
        // Clears updatedThisFrame on every active actor, but only the visible actors collected above get
        // update().
        pa.updatedThisFrame = false;
      }
      for (int k = 0; k < bucketCounts[0]; k++) {
        // Actors spawned during these updates are linked into the list but not into the grid, so
        // they get their first update next frame.
        actorGrid[0][k].update();
      }
      // Only actors with flag 1 are checked, and only against their direct neighbours. An actor
      // already in order keeps its place and just has the flag cleared.
      // The successor is read before a move, so a moved actor skips none that followed it.
      for (Actor pa = activeList[0], following; pa != null; pa = following) {
        following = pa.next;
        Actor a = pa;
        // Flag 1 is raised by init and by setX, setY and setZOrder whenever a coordinate changes;
        // direct writes to posX or posY skip it.
        if (pa.hasFlag(1)) {
          a = pa;
          long key = pa.sortKey();
          // Only immediate neighbours are compared, but a misplaced actor is unlinked and
          // reinserted by a full scan from the head, so it lands in its sorted place however far
          // it moved.
          if (a.next != null && key > a.next.sortKey() || a.previous != null && key < a.previous.sortKey()) {
            // unlink resets bucket to -1, so the list index is saved first for the reinsert.
            int oldBucket = a.bucket;
            a.unlink();
            insertIntoBucket(a, oldBucket);
          }
          // Clearing the flag after the reinsert means that if the actor moved further down the
          // list, the loop reaches it again but passes over it.
          pa.setFlag(1, false);
        }
      }
    }
  }

  /** Quick-sorts the visible actors, then calls drawActor() on each. */
  static void sortBuckets() {
    for (int kind = 0; kind < 1; kind++) {
      // The grid is sorted again each frame because actors moved by direct field writes keep their
      // old list place; with end = count - 1 an empty grid gives end -1, which quickSort returns
      // from at once.
      quickSort(actorGrid[0], 0, bucketCounts[0] - 1);
      for (int k = 0; k < bucketCounts[0]; k++) {
        // Ascending sortKey means higher Z, then larger Y, then larger X draw later and so appear
        // over earlier ones.
        actorGrid[0][k].drawActor();
      }
    }
  }

  /** Calls showTooltip for each visible actor that has a planned action and neither flag 4 nor 64. */
  static void drawTooltips() {
    // Walks this frame's grid, so collectVisible must have run; flag 4 or 64 actors get no bubble.
    for (int slot = 0; slot < bucketCounts[0]; slot++) {
      Actor pa = actorGrid[0][slot];
      if (!pa.hasFlag(4) && !pa.hasFlag(64)) {
        // A negative plannedAction[0] means there is no table to draw from.
        if (pa.hasPending() && pa.plannedAction[0] >= 0) {
          // plannedAction[0] is the string table index; slots 2 and 3 are the bubble's x and y
          // offsets, with 1 taken off the x offset.
          pa.showTooltip(GraphicsUtil.getStringEntry(pa.plannedAction[0]), pa.plannedAction[2] - 1, pa.plannedAction[3]);
        }
      }
    }
  }

  /**
   * Empties the grid and its count, then unlinks every actor of list 0; the actors are not
   * deactivated.
   */
  static void clearBuckets() {
    for (int kind = 0; kind < 1; kind++) {
      for (int slot = 0; slot < 200; slot++) {
        actorGrid[0][slot] = null;
      }

      bucketCounts[0] = 0;
      // Unlinking the head moves activeList[bucket] to its successor, so this loop ends when the
      // list is empty, as long as every actor in it has bucket 0.
      while (activeList[0] != null) {
        activeList[0].unlink();
      }
    }
  }

  /**
   * Keeps activeList[bucket] in ascending sortKey order. Since the scan passes over equal keys
   * (>=), a new actor goes after existing actors with the same key.
   */
  static void insertIntoBucket(Actor a, int bucket) {
    // Stored before linking so a later unlink updates the right head.
    a.bucket = bucket;
    Actor prev = null;

    Actor cur;
    // Linear in the list length, and sortKey is recomputed for both actors on every comparison.
    for (cur = activeList[bucket]; cur != null && a.sortKey() >= cur.sortKey(); cur = cur.next) {
      prev = cur;
    }
    a.previous = prev;
    a.next = cur;
    // With no predecessor the new actor becomes the head of the list.
    if (prev == null) {
      activeList[bucket] = a;
    } else {
      prev.next = a;
    }
    if (cur != null) {
      cur.previous = a;
    }
  }

  /**
   * Must be called on a linked actor: with no predecessor it writes activeList[bucket], so a
   * second call after bucket was reset to -1 indexes out of range.
   */
  final void unlink() {
    if (this.previous != null) {
      this.previous.next = this.next;
    } else {
      Actor.activeList[this.bucket] = this.next;
    }
    if (this.next != null) {
      this.next.previous = this.previous;
    }
    // Clearing the links and bucket lets the actor be reinserted with insertIntoBucket.
    this.bucket = -1;
    this.next = null;
    this.previous = null;
  }

  /**
   * 1 if this is less than or equal to (behind) the one passed in, -1 if after
   */
  private int compareKey(Actor other) {
    // Never returns 0; equal keys give 1, the same as a smaller key.
    if (sortKey() > other.sortKey()) {
      return -1;
    }

    return 1;
  }

  /**
   * Sorts actors[start..end] into ascending sortKey order in place, filling a hole left by the
   * pivot. It recurses on the left part and loops on the right one. An empty range (end = start -
   * 1) returns after one pass without comparing anything.
   */
  private static void quickSort(Actor[] actors, int start, int end) {
    while (true) {
      // The pivot's slot becomes a hole; each scan below fills the current hole from the other
      // end.
      Actor pivot = actors[start];
      int low = start;
      int high = end;
      while (low < high) {
        // compareKey returns -1 only for a strictly larger key, so larger keys stay to the right
        // and equal keys move left.
        for (; actors[high].compareKey(pivot) == -1 && low < high; high--) {}
        // Copies the first element from the right that is not larger than the pivot into the hole
        // at low; when low meets high this is a self-copy.
        actors[low] = actors[high];
        // Moves low right past elements not larger than the pivot; the first larger one fills the
        // hole at high.
        for (; actors[low].compareKey(pivot) == 1 && low < high; low++) {}
        actors[high] = actors[low];
      }

      // The pivot lands in its final slot. Example keys [5, 3, 8]: the right scan passes 8, moves
      // 3 to slot 0, the left scan stops at slot 1, and 5 is written there, giving [3, 5, 8].
      actors[low] = pivot;
      // The left part is sorted by recursion only when it holds at least two elements.
      if (low - 1 > start) {
        quickSort(actors, start, low - 1);
      }

      // When at most one element lies right of the pivot the range is done; otherwise the loop
      // continues on the right part instead of recursing.
      if (end <= low + 1) {
        return;
      }

      start = low + 1;
    }
  }

  public void initState() {
    // Resets per-type state from the sprite and params; the branches for types 15, 17, 19, 23, 24
    // and 60 read params, so it must already be set.
    switch (this.type) {
      case 13:
        Animation anim = this.sprite;
        if (anim != null) {
          int actionCode = anim.animation;

          // On sheet 16, hard mode gives actions 26 and 25 an overlay from sheet 26 at 6 or 4 plus
          // randomRange(0, 2); action 24 gets overlay 3 in either mode.
          if (this.sprite.sprite == GraphicsUtil.spriteSheets[16]) {
            if (GraphicsUtil.hardMode && actionCode == 26) {
              this.setAnimation(GraphicsUtil.spriteSheets[26], 6 + GraphicsUtil.randomRange(0, 2));
            } else if (GraphicsUtil.hardMode && actionCode == 25) {
              this.setAnimation(GraphicsUtil.spriteSheets[26], 4 + GraphicsUtil.randomRange(0, 2));
            } else if (actionCode == 24) {
              this.setAnimation(GraphicsUtil.spriteSheets[26], 3);
            }
          }

          if (this.sprite.sprite == GraphicsUtil.spriteSheets[31]) {
            if (actionCode == 42 || actionCode == 46 || (actionCode >= 31 && actionCode <= 33)) {
              // Allocated on demand with 4 slots; an existing array of any length is reused.
              if (this.params == null) {
                this.params = new int[4];
              }

              if (actionCode == 42) {
                this.params[2] = 0;
              } else if (actionCode == 42) {
                this.params[2] = 1;
              }

              // params[1] holds the action played, params[2] the current state and params[3] the
              // target state that update case 13, startDying and updateCountdown compare.
              this.params[1] = actionCode;
              this.params[2] = 0;
              this.params[3] = 0;
              // Actions 31 to 33 start the health at 5, and actions 42 and 46 start it at 50.
              if (this.params[1] >= 31 && this.params[1] <= 33) {
                this.health = 5;
              } else {
                this.health = 50;
              }
            }
          }
        }
        return;
      case 14:
        return;
      // 0 is the idle value that cancelWait checks; requestWait sets 1 and tryStep sets 2.
      case 15:
        this.params[0] = 0;
        return;
      case 17:
        // Plays params[0] and marks params[6] 0, the waiting state of update case 17; execution
        // then runs into the default branch, which only breaks.
        this.sendCommand(this.params[0], -1);
        this.params[6] = 0;
      default:
        break;
      case 19:
        // Clears the gathered unit count params[15], the trigger timer params[14] and the
        // formation phase params[1], and drops the unit array.
        this.params[15] = 0;
        this.params[14] = 0;
        this.params[1] = 0;
        this.sendCommand(this.params[0], -1);
        this.children = null;
        return;
      case 21:
        this.setFlag(64, false);
        return;
      case 23:
        // A chaser starts in the mode stored in params[0] and in chase state 0, where it takes its
        // first vertical direction.
        this.mode = this.params[0];
        this.chaseState = 0;
        return;
      case 24:
        // Type 24 latches and sub-states are reset through resetBehaviour.
        this.resetBehaviour();
        return;
      case 60:
        if (this.sprite == null) {
          return;
        }

        // params[6] 0 plays params[1], any other value plays params[2], the same commands
        // startWalk and startRun use.
        if (this.params[6] == 0) {
          this.sendCommand(this.params[1], 1);
        } else {
          this.sendCommand(this.params[2], 1);
        }
    }
  }

  public final void init(int type, int[] spot) {
    // Flags are reset, then flag 1 is raised explicitly, because the setters only raise it on a
    // change and a new actor placed at 0, 0, 0 would not change anything.
    this.flags = 0;
    this.type = type;
    // spot holds x, y and z already in world units; nothing is converted here.
    this.setX(spot[0]);
    this.setY(spot[1]);
    this.setZOrder(spot[2]);
    this.setFlag(1, true);
  }

  public final void setShape(Sprite sheet) {
    // A null sheet leaves any existing sprite untouched; the Animation is created once and reused
    // on later calls.
    if (sheet == null) {
      return;
    } else {
      if (this.sprite == null) {
        this.sprite = new Animation();
      }

      this.sprite.setSprite(sheet);
    }
  }

  /** Play animation command on the sprite. */
  public final void sendCommand(int cmd, int arg) {
    // Without a sprite the command is dropped. On sheet 37, commands 6 and 7 are remapped to 2 and
    // 5 before play.
    if (this.sprite != null) {
      int mappedCmd = cmd;
      if (this.sprite.sprite == GraphicsUtil.spriteSheets[37]) {
        if (cmd == 6) {
          mappedCmd = 2;
        } else if (cmd == 7) {
          mappedCmd = 5;
        }
      }
      this.sprite.play(mappedCmd, arg, true);
    }
  }

  public final void setPixelPosition(int x, int y) {
    // Each pixel coordinate goes through toFixed, and each setter raises flag 1 only if the value
    // changes.
    this.setPixelX(x);
    this.setPixelY(y);
  }

  public final void setPosition(int x, int y) {
    this.setX(x);
    this.setY(y);
  }

  final void setPixelX(int x) {
    this.setX(GraphicsUtil.toFixed(x));
  }

  final void setPixelY(int y) {
    this.setY(GraphicsUtil.toFixed(y));
  }

  final void setPixelZ(int z) {
    this.setZOrder(GraphicsUtil.toFixed(z));
  }

  private void setX(int x) {
    // An unchanged value leaves flag 1 alone, so re-setting the same position does not force a
    // reorder check in reorderBuckets.
    if (this.posX != x) {
      this.setFlag(1, true);
    }
    this.posX = x;
  }

  void setY(int y) {
    if (this.posY != y) {
      this.setFlag(1, true);
    }
    this.posY = y;
  }

  private void setZOrder(int zOrder) {
    if (this.posZ != zOrder) {
      this.setFlag(1, true);
    }
    this.posZ = zOrder;
  }

  final void setHitBox(int x, int y, int w, int h) {
    // A negative size is flipped and x moves by its magnitude: x 10, w -4 gives x 14, w 4. A new
    // array replaces the old box on every call.
    if (w < 0) {
      x -= w;
      w = -w;
    }

    if (h < 0) {
      y -= h;
      h = -h;
    }

    this.collisionBox = new int[4];
    this.collisionBox[0] = x;
    this.collisionBox[1] = y;
    this.collisionBox[2] = w;
    this.collisionBox[3] = h;
  }

  final void setTouchBox(int x, int y, int w, int h) {
    if (w < 0) {
      x -= w;
      w = -w;
    }

    if (h < 0) {
      y -= h;
      h = -h;
    }

    // Same normalisation as setHitBox, stored in attackBox instead.
    this.attackBox = new int[4];
    this.attackBox[0] = x;
    this.attackBox[1] = y;
    this.attackBox[2] = w;
    this.attackBox[3] = h;
  }

  /** Box anchored at its bottom centre. */
  final void setCollisionBox(int x, int y, int w, int h) {
    if (w < 0) {
      int flippedWidth = -w;
      x -= w;
      w = flippedWidth;
    }

    if (h < 0) {
      int flippedHeight = -h;
      y -= h;
      h = flippedHeight;
    }

    this.bodyBox = new int[4];
    // The box is stored with (x, y) at its bottom centre: (0, 0, 20, 30) becomes {-10, -30, 20,
    // 30}.
    this.bodyBox[0] = x - w / 2;
    this.bodyBox[1] = y - h;
    this.bodyBox[2] = w;
    this.bodyBox[3] = h;
  }

  final void setParams(int[] initParams, int paramCount) {
    this.params = new int[paramCount];
    // initParams must hold at least paramCount values or arraycopy throws; null leaves every slot
    // 0.
    if (initParams != null) {
      System.arraycopy(initParams, 0, this.params, 0, paramCount);
    }
  }

  final void setFlag(int flag, boolean enable) {
    if (enable) {
      // flag may combine several bits; all of them are set or cleared together.
      this.flags |= flag;
    } else {
      this.flags &= ~flag;
    }
  }

  /**
   * Only a positive health changes, so once it reaches zero or below it stays there.
   */
  void adjustHealth(int amount) {
    if (this.health > 0) {
      this.health += amount;
    }
  }

  final int getX() {
    // Positions are kept in world units; the getters convert them to pixels with toPixel.
    return GraphicsUtil.toPixel(this.posX);
  }

  final int getY() {
    return GraphicsUtil.toPixel(this.posY);
  }

  final int getZ() {
    return GraphicsUtil.toPixel(this.posZ);
  }

  public static Actor findBySerial(int id) {
    // Non-positive ids never match, so actors spawned with id 0 cannot be found this way.
    if (id <= 0) {
      return null;
    }
    // Linear search of list 0 only; with duplicate ids the first in sortKey order wins.
    for (Actor pa = Actor.activeList[0]; pa != null; pa = pa.next) {
      if (pa.actorId == id) {
        return pa;
      }
    }
    return null;
  }

  static Actor findByTypeAndSerial(int serial, int type) {
    // Unlike findBySerial there is no guard on the serial, so 0 can match.
    Actor pa = Actor.activeList[0];

    while (pa != null) {
      Actor nextActor = pa.next;
      if (pa.type == type && pa.actorId == serial) {
        return pa;
      }

      pa = nextActor;
    }

    return null;
  }

  final boolean hasFlag(int flag) {
    if ((this.flags & flag) != 0) {
      return true;
    }
    return false;
  }

  public final int getHealth() {
    return this.health;
  }

  /** True while free play runs (GraphicsUtil.freePlayActive) and flag 256 is not set. */
  final boolean isDebugVisible() {
    if (GraphicsUtil.freePlayActive && !this.hasFlag(256)) {
      return true;
    } else {
      return false;
    }
  }

  /** Get sprite collision bounding box, or null if this object has none. */
  public int[] getBounds() {
    if (this.sprite != null
        && this.sprite.sprite != null
        && this.sprite.animation >= 0) {
      // Unlike collisionBox, the result holds corners {left, top, right, bottom} in world pixels,
      // so callers such as checkFit and isTouchedBy subtract to get widths. Each call allocates a
      // new array.
      int[] buf = new int[4];
      int pointX = this.sprite.sprite.getPointX(this.sprite.animation, this.sprite.frame);
      int pointY = this.sprite.sprite.getPointY(this.sprite.animation, this.sprite.frame);
      int frameIndex = this.sprite.sprite.getPointFrame(this.sprite.animation, this.sprite.frame);
      int x = this.sprite.sprite.getFrameX(frameIndex);
      int y = this.sprite.sprite.getFrameY(frameIndex);
      int w = this.sprite.sprite.getFrameWidth(frameIndex);
      int h = this.sprite.sprite.getFrameHeight(frameIndex);
      // The frame's offset and the animation point are both added to the actor's pixel position.
      buf[0] = GraphicsUtil.toPixel(this.posX) + x + pointX;
      buf[1] = GraphicsUtil.toPixel(this.posY) + y + pointY;
      buf[2] = buf[0] + w;
      buf[3] = buf[1] + h;
      return buf;
    } else {
      return null;
    }
  }

  /** Frame-relative hitbox (no camera/position offsets). */
  public final int[] getLocalBounds() {
    if (this.sprite != null
        && this.sprite.sprite != null
        && this.sprite.animation >= 0) {
      // Same corner form as getBounds without the actor's position; callers take the absolute
      // differences to get widths.
      int[] buf = new int[4];
      int pointX = this.sprite.sprite.getPointX(this.sprite.animation, this.sprite.frame);
      int pointY = this.sprite.sprite.getPointY(this.sprite.animation, this.sprite.frame);
      int frameIndex = this.sprite.sprite.getPointFrame(this.sprite.animation, this.sprite.frame);
      int x = this.sprite.sprite.getFrameX(frameIndex);
      int y = this.sprite.sprite.getFrameY(frameIndex);
      buf[0] = x + pointX;
      buf[1] = y + pointY;
      buf[2] = buf[0] + this.sprite.sprite.getFrameWidth(frameIndex);
      buf[3] = buf[1] + this.sprite.sprite.getFrameHeight(frameIndex);
      return buf;
    }
    return null;
  }

  public final boolean isOnScreen() {
    // The window is the camera rectangle widened by 64000 world units on every side; all values
    // are compared in world units, without conversion to pixels.
    if (this.posX >= GraphicsUtil.cameraX - 64000
        && this.posY >= GraphicsUtil.cameraY - 64000
        && this.posX <= GraphicsUtil.cameraX + 163840 + 64000
        && this.posY <= GraphicsUtil.cameraY + 92160 + 64000) {
      return true;
    }
    return false;
  }

  /** Swaps the 0x1010/0x2040 and the 0x404/0x900 bit groups. */
  public static int mirrorFlagBits(int flags) {
    // Only one side of each pair is swapped: with both 0x1010 and 0x2040 set, the first test fires
    // and the result keeps 0x2040 alone. A partial match such as 0x0010 becomes all of 0x2040.
    if ((flags & 0x1010) != 0) {
      flags = (flags & ~0x1010) | 0x2040;
    } else if ((flags & 0x2040) != 0) {
      flags = (flags & ~0x2040) | 0x1010;
    }

    if ((flags & 0x404) != 0) {
      flags = (flags & ~0x404) | 0x900;
    } else if ((flags & 0x900) != 0) {
      flags = (flags & ~0x900) | 0x404;
    }

    return flags;
  }

	// Per-frame behaviour, dispatched on the actor type.
	void update() {
		// Once updatedThisFrame is set, every later call returns here until it is cleared again. It is set
		// before any other check, so actors that return early below still count as handled.
		if (this.updatedThisFrame) {
			return;
		}
		this.updatedThisFrame = true;
		// Flag 4 skips everything, including followAnchor.
		if (hasFlag(4)) {
			return;
		}
		// Sets this frame's animation rate before any branch plays or tests animations.
		getSpeed();
		// Planned actions count down even for actors whose type logic is skipped below.
		tickPending();
		// While a moveTo path is active, advancePath moves the actor and returns false, so type
		// logic and followAnchor wait until arrival.
		if (!advancePath()) {
			return;
		}
		// Outside free play, or with flag 256 set, only the owner link is followed and no type
		// logic runs.
		if (!isDebugVisible()) {
			followAnchor();
			return;
		}
		// The label lets type 25 leave the switch past its removal code; every exit from the
		// switch still reaches followAnchor.
		dispatch: switch (type) {
		// Type -1 removes itself on its first update.
		case -1:
			unlink();
			break;

		// A one-shot effect, unlinked once its animation ends; it must have a sprite.
		case 5: // '\005'
			if (this.sprite.isDone()) {
				unlink();
			}
			break;

		case 13: // '\r'
		{
			Actor self = this;
			// When target params[3] differs from current params[2] and the animation ended, the
			// state advances: target 2 plays 50, any other adds 2 to the action, e.g. 31 becomes
			// 33.
			if (params != null && self.params[2] != self.params[3] && self.sprite.isDone()) {
				self.params[2] = self.params[3];
				if (self.params[2] == 2) {
					self.params[1] = 50;
					GraphicsUtil.applyObjectFlag(self, 1, false);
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
			// params[4] is the carry state stored by setCarryState.
			int phase = params[4];
			switch (phase) {
			// State 1: after the animation, spawns the pickups whose templates are in params[1]
			// and params[2] at this position, then freezes.
			case 1: // '\001'
				if (self.sprite.isDone()) {
					spawnAt(self.params[1], GraphicsUtil.toPixel(self.posX), GraphicsUtil.toPixel(self.posY));
					spawnAt(self.params[2], GraphicsUtil.toPixel(self.posX), GraphicsUtil.toPixel(self.posY));
					self.deactivate();
				}
				break;

			// State 2, set by grab, moves to 3 once the player leaves state 107.
			case 2: // '\002'
				if (GraphicsUtil.player.state != 107) {
					self.setCarryState(3);
				}
				break;

			// State 3 copies the player's position each frame, in world units.
			case 3: // '\003'
				self.setPosition(GraphicsUtil.player.posX, GraphicsUtil.player.posY);
				break;

			case 5: // '\005'
			{
				// State 5, set by throwFrom: slides 51200 world units per second, e.g. 2560 per
				// frame at a frameTime of 50; params[11] 0 sends it the other way.
				int step = 51200 * GraphicsUtil.frameTime / 1000;
				if (self.params[11] == 0) {
					step = -step;
				}
				int targetX = self.posX + step;
				int y = self.posY;
				int dir = step > 0 ? 1 : -1;
				int endCell = GraphicsUtil.pixelToTile(GraphicsUtil.toPixel(targetX));
				int cell = GraphicsUtil.pixelToTile(GraphicsUtil.toPixel(self.posX));
				int row = GraphicsUtil.pixelToTile(GraphicsUtil.toPixel(self.posY) - 20);
				int hit = 0;
				// Checks each tile column from the current one towards the target on a row 20 px
				// above the position; the first tile with flag 13 sets the target to the column
				// before it and ends the slide.
				do {
					if (GraphicsUtil.hasTileFlag(cell, row, 13)) {
						hit = 1;
						targetX = GraphicsUtil.toFixed(GraphicsUtil.tileToPixel(cell -= dir));
					} else {
						if (endCell == cell) {
							break;
						}
						cell += dir;
					}
				} while (hit == 0);
				// Direction mask for the hit zone: 4112 by default, 8256 when params[11] is 1; the
				// reach is the distance covered this frame.
				int attackFlag = 4112;
				if (self.params[11] == 1) {
					attackFlag = 8256;
				}
				int distancePx = GraphicsUtil.toPixel(targetX - self.posX);
				self.emitAttack(attackFlag, Math.abs(distancePx), 60, 30, false, -1);
				self.setPosition(targetX, y);
				// params[12] sums the distance slid; the slide ends at a wall or once it reaches
				// 25600.
				self.params[12] += GraphicsUtil.distance(step, 0);
				if (hit == 0 && self.params[12] < 25600) {
					break;
				}
				self.setCarryState(1);
				// Ending the slide returns to state 1 and removes the sprite frame that grab
				// cached.
				GraphicsUtil.removeCachedSprite(self.sprite.sprite, self.params[7]);
				break;
			}

			// State 6, set by drop, ends at once and hits both sides 20 px below the player.
			case 6: // '\006'
				self.setCarryState(1);
				GraphicsUtil.removeCachedSprite(self.sprite.sprite, self.params[7]);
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
			// params[0] 2 is the moving state tryStep sets; 0 and 1 do nothing here.
			switch (params[0]) {
			case 2: // '\002'
			{
				int arrived;
				check: {
					int dir;
					// Arrival depends on the mask in params[3]: 1028 needs pixel Y at or above
					// target params[2], 2304 at or below it, 4112 X at or left of params[1], 8256
					// at or right of it.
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
				// On arrival the actor waits with requestWait when the player has a device,
				// otherwise cancelWait ends the move.
				if (arrived != 0) {
					if (GraphicsUtil.player.device == null) {
						self.cancelWait();
						break;
					}
					self.requestWait();
					break;
				}
				// Moves 3 px per frame on each axis towards the target pixel, whatever the frame
				// time.
				if (self.params[1] - GraphicsUtil.toPixel(self.posX) > 0) {
					self.setPixelX(GraphicsUtil.toPixel(self.posX) + 3);
				} else if (self.params[1] - GraphicsUtil.toPixel(self.posX) < 0) {
					self.setPixelX(GraphicsUtil.toPixel(self.posX) - 3);
				}
				if (self.params[2] - GraphicsUtil.toPixel(self.posY) > 0) {
					self.setPixelY(GraphicsUtil.toPixel(self.posY) + 3);
				} else if (self.params[2] - GraphicsUtil.toPixel(self.posY) < 0) {
					self.setPixelY(GraphicsUtil.toPixel(self.posY) - 3);
				}
				// Sound 25 is started only when not already playing, so it is not restarted every
				// frame.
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
			// Runs only while flag 8 is set (isVisible false), the pickup is not frozen and
			// params[0] is -1, the value spawnAt stores.
			if (!hasFlag(4) && !self.isVisible() && self.params[0] == -1) {
				// Field 2 of params[6] picks the kind of pickup. isTouchedBy is only reached for
				// kinds 4 and 0, because of the short-circuit.
				if (GraphicsUtil.getActorTemplateValue(self.params[6], 2) == 4 && self.isTouchedBy(GraphicsUtil.player)) {
					// The player's blocked field picks which player counter gains one; counts[1]
					// also rises, and deactivate makes the pickup single-use.
					if (GraphicsUtil.player.blocked) {
						GraphicsUtil.player.params[6]++;
					} else {
						GraphicsUtil.player.params[7]++;
					}
					GraphicsUtil.counts[1]++;
					GraphicsUtil.playSound(28);
					self.deactivate();
				} else if (GraphicsUtil.itemsEnabled && GraphicsUtil.getActorTemplateValue(self.params[6], 2) == 0
						&& self.isTouchedBy(GraphicsUtil.player)) {
					// Kind 0 pickups need itemsEnabled and hand field 6 of the template to
					// pickUpItem.
					GraphicsUtil.player.pickUpItem(GraphicsUtil.getActorTemplateValue(self.params[6], 6));
					GraphicsUtil.playSound(28);
					self.deactivate();
				}
			}
			break;
		}

		case 17: // '\021'
		{
			Actor self = this;
			if (!isVisible()) {
				// params[6] 0 waits to start, 1 is moving; advance sets 1 and stop sets 0.
				switch (self.params[6]) {
				case 0: // '\0'
					// With params[2] 1, the first overlap of collisionBox with the player clears
					// params[2] and starts the move, so it triggers once.
					if (self.params[2] == 1 && GraphicsUtil.overlaps(self.collisionBox, self,
							GraphicsUtil.player.bodyBox, GraphicsUtil.player)) {
						self.params[2] = 0;
						self.advance(self.params[3], true);
					}
					break;
				case 1: // '\001'
				{
					// The target from canMoveDir is params[9] and params[10] in pixels; direction
					// values are 1, 2, 4 and 8 and arrival is judged per direction.
					int arrived;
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
						// On arrival with the next cell free, the pixel speed params[7] halves
						// once params[8] moves have been made since the start, params[5] in total,
						// or once it is already below the start speed params[4]. E.g. params[4] 8
						// and params[5] 3 continue at 8, then halve to 4, 2, 1 and 0, then stop.
						if (self.canMoveDir(self.params[3])) {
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
						// Blocked at the target, speeds above 4 halve and the move reverses;
						// speeds of 4 or less keep bouncing at the same speed.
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
					// Direction values 1, 2, 4 and 8 become the masks 4112, 8256, 1028 and 2304
					// used by inRange.
					int attackFlag = 0;
					if (self.params[3] == 1)
						attackFlag = 4112;
					else if (self.params[3] == 2)
						attackFlag = 8256;
					else if (self.params[3] == 4)
						attackFlag = 1028;
					else if (self.params[3] == 8)
						attackFlag = 2304;
					// Hits within 48 px ahead and 63 px tall every frame of the move, and may
					// knock the player down with chance 20.
					self.emitAttack(attackFlag, 48, 63, 30, true, 20);
					// params[7] px are added per frame on each axis, clamped so the actor never
					// passes the target.
					int pixelStep = self.params[7];
					if (self.params[9] - GraphicsUtil.toPixel(self.posX) > 0) {
						self.setPixelX(GraphicsUtil.toPixel(self.posX) + pixelStep);
						if (self.params[9] - GraphicsUtil.toPixel(self.posX) < 0)
							self.setPixelX(self.params[9]);
					} else if (self.params[9] - GraphicsUtil.toPixel(self.posX) < 0) {
						self.setPixelX(GraphicsUtil.toPixel(self.posX) - pixelStep);
						if (self.params[9] - GraphicsUtil.toPixel(self.posX) > 0)
							self.setPixelX(self.params[9]);
					}
					if (self.params[10] - GraphicsUtil.toPixel(self.posY) > 0) {
						self.setPixelY(GraphicsUtil.toPixel(self.posY) + pixelStep);
						if (self.params[10] - GraphicsUtil.toPixel(self.posY) < 0)
							self.setPixelY(self.params[10]);
					} else if (self.params[10] - GraphicsUtil.toPixel(self.posY) < 0) {
						self.setPixelY(GraphicsUtil.toPixel(self.posY) - pixelStep);
						if (self.params[10] - GraphicsUtil.toPixel(self.posY) > 0)
							self.setPixelY(self.params[10]);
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
			// params[1] is the formation phase that setFormationPhase keeps.
			switch (params[1]) {
			case 0: // '\0'
			{
				// params[13] is the maximum unit count; the array is created once per gathering
				// and reset to null when the formation ends.
				int capacity = self.params[13];
				if (self.children == null) {
					self.children = new Actor[capacity];
				}
				Actor following;
				// Scans this actor's own list for type-12 CombatUnits, so every type-12 actor must
				// be a CombatUnit; gathering stops when params[15] reaches params[13].
				for (Actor candidate = activeList[self.bucket]; candidate != null
						&& self.params[13] > self.params[15]; candidate = following) {
					following = candidate.next;
					CombatUnit unit;
					// A unit joins when not dead or aiming, isDefeated is true, bit 4 of its
					// params[16] is set and its 3 by 3 px point box overlaps the zone params[4] to
					// params[7] around this actor.
					if (candidate.type == 12 && candidate != self && !(unit = (CombatUnit) candidate).isDead()
							&& !unit.isAiming() && unit.isDefeated() && (unit.params[16] & 4) != 0) {
						int unitX = GraphicsUtil.toPixel(unit.posX);
						int unitY = GraphicsUtil.toPixel(unit.posY);
						int left = GraphicsUtil.toPixel(self.posX) + self.params[4];
						int top = GraphicsUtil.toPixel(self.posY) + self.params[5];
						int right = GraphicsUtil.toPixel(self.posX) + self.params[4] + self.params[6];
						if (GraphicsUtil.rectsOverlap(left, top, right,
								GraphicsUtil.toPixel(self.posY) + self.params[5] + self.params[7], unitX - 1,
								unitY - 1, unitX + 1, unitY + 1)) {
							self.children[self.params[15]] = unit;
							self.params[15]++;
						}
					}
				}
				// Units already gathered on earlier frames are placed again here each frame.
				int count = self.params[15];
				for (int index = 0; index < count; index++) {
					CombatUnit unit;
					if ((unit = (CombatUnit) self.children[index]).isDefeated()) {
						int baseX = GraphicsUtil.toPixel(self.posX) + self.params[4];
						int baseY = GraphicsUtil.toPixel(self.posY);
						int total = self.params[15];
						// alternate the slots to both sides of the centre
						int slot = (index & 1) > 0 ? (index + 1) / 2 : -index / 2;
						// Slots go 0, 1, -1, 2, -2 from the zone centre in steps of 33 px; with 2
						// units in a zone 100 px wide, offsets are 50 - 16 = 34 and 67.
						int offsetX = self.params[6] / 2 + ((total & 1) - 1) * 33 / 2 + slot * 33;
						int offsetY = -7;
						// Units stand 7 px above this actor's Y, or 15 px below it when params[12]
						// is 1.
						if (self.params[12] == 1) {
							offsetY = 15;
						}
						unit.targetPoint[0] = baseX + offsetX;
						unit.targetPoint[1] = baseY + offsetY;
						// Each unit goes to state 22 with this actor as target.
						unit.setState(22);
						unit.setTarget(self);
					}
				}
				// Notification 0 matches no unit command; it only moves the formation to phase 1
				// once some unit reports isLaunching.
				if (self.hasUnits()) {
					self.notifyUnits(0);
				}
				break;
			}
			// Phase 1 keeps polling the units; notifyUnits ends the formation as soon as none is
			// launching.
			case 1: // '\001'
				self.notifyUnits(0);
				// The first player overlap starts the timer params[14] at 1; it then rises by
				// frameTime.
				if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
						GraphicsUtil.player) && self.params[14] == 0)
					self.params[14] = 1;
				// A negative params[10] disables the timed release; otherwise exceeding it moves
				// to phase 2 and sends notification 1.
				if (self.params[14] > 0 && self.params[10] >= 0 && self.hasUnits()) {
					self.params[14] += GraphicsUtil.frameTime;
					if (self.params[14] > self.params[10]) {
						self.setFormationPhase(2);
						self.notifyUnits(1);
					}
				}
				break;
			// Phase 2 waits for its animation; bit 1 of params[3] adds applyObjectFlag and
			// notification 2 before the units' targets are cleared.
			case 2: // '\002'
				if (self.sprite.isDone() && self.children != null) {
					if ((self.params[3] & 1) != 0) {
						GraphicsUtil.applyObjectFlag(self, 1, false);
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
				// Moves only with flag 8 set and a path start params[0]; params[1] 0 or less means
				// the first node comes from getEventPosition(params[0]).
				if (self.hasFlag(8) && self.params[0] > 0
						&& (node = self.params[1] <= 0 ? GraphicsUtil.getEventPosition(self.params[0])
								: GraphicsUtil.getLinkedEventPosition(self.params[1])) != null) {
					int startX = self.posX;
					int startY = self.posY;
					int dX = GraphicsUtil.toFixed(node[0]) - self.posX;
					int dY = GraphicsUtil.toFixed(node[1]) - self.posY;
					// params[2] is the speed per second in world units, applied to each axis
					// separately, e.g. 25600 at a frameTime of 50 gives up to 1280 per axis per
					// frame.
					int maxStep = self.params[2] * GraphicsUtil.frameTime / 1000;
					// An axis farther than one step moves by a step in its sign's direction;
					// otherwise it snaps onto the node.
					int newX = Math.abs(dX) > maxStep ? startX + dX / Math.abs(dX) * maxStep
							: GraphicsUtil.toFixed(node[0]);
					int newY = Math.abs(dY) > maxStep ? startY + dY / Math.abs(dY) * maxStep
							: GraphicsUtil.toFixed(node[1]);
					self.setPosition(newX, newY);
					// The next node is chosen only when both pixel coordinates match. After the
					// start, params[1] takes params[0], so the next target is getLinkedEventPosition(params[0]).
					if (GraphicsUtil.toPixel(newX) == node[0] && GraphicsUtil.toPixel(newY) == node[1]) {
						if (self.params[1] <= 0)
							self.params[1] = self.params[0];
						else
							self.params[1] = GraphicsUtil.getLinkedEvent(self.params[1]);
					}
				}
				// While flag 8 is set and the player fits inside this actor's bounds, the player's
				// Y is set to params[3] with setY, so params[3] is in world units.
				if (self.hasFlag(8) && GraphicsUtil.player != null
						&& self.checkFit(GraphicsUtil.player, GraphicsUtil.player.bodyBox)) {
					GraphicsUtil.player.setY(self.params[3]);
				}
			}
			break;
		}

		case 21: // '\025'
		{
			Actor self = this;
			// Runs only with flag 8 set, not frozen and with a sprite.
			if (!hasFlag(4) && !self.isVisible() && self.sprite != null) {
				Actor player = GraphicsUtil.player;
				if (self.params[2] != 3) {
					boolean insideLift = false;
					// Being inside the bounds of any unfrozen type-20 actor with flag 8 sends this
					// actor to phase 3, where it blinks out.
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
					// Touching the player starts phase 1 unless already in it.
					if (self.params[2] != 1 && player != null && self.collisionBox != null
							&& GraphicsUtil.overlaps(self.collisionBox, self, player.bodyBox, player)) {
						self.switchPhase(1);
					}
				}
				// params[1] is the phase timer in ms that switchPhase sets.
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
					// Moves 25600 world units per second for each set bit of params[0]: 0x400
					// lowers Y, 0x800 raises it, 0x1000 lowers X, 0x2000 raises it.
					int step = 25600 * GraphicsUtil.frameTime / 1000;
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
					// The move is kept only inside the map and off solid pixels; otherwise a
					// single direction is reversed, any other value becomes -1, and phase 2
					// starts.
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
					// Flag 64 toggles each time the timer crosses a multiple of 200 ms, e.g. 410
					// down to 390 at a frameTime of 20, so drawActor blinks the actor until the
					// timer runs out.
					if ((self.params[1] + GraphicsUtil.frameTime) / 200 != self.params[1] / 200) {
						self.setFlag(64, !self.hasFlag(64));
					}
					if (self.params[1] <= 0) {
						self.deactivate();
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
				// A camera jump from a type-67 zone is applied to this actor's Y, and the delta is
				// cleared so only one actor applies it.
				if (GraphicsUtil.scrollDelta != 0) {
					self.setPosition(self.posX, self.posY - GraphicsUtil.scrollDelta);
					GraphicsUtil.scrollDelta = 0;
				}
				// The chaser stops while the player is dead or in state 14.
				if (GraphicsUtil.player.health > 0 && GraphicsUtil.player.state != 14) {
					self.getSpeed();
					self.mode = self.params[0];
					// The test for exactly 1000 comes before the decrement, so the 5-point loss
					// applies once per cooldown that starts at 1000. The health is clamped at
					// 0.
					if (self.invulnerable && self.health > 0) {
						if (self.cooldown == 1000) {
							self.health -= 5;
							if (self.health < 0)
								self.health = 0;
							if (self.health <= 0 || self.chaseState == 20) {
								self.sendCommand(2, 1);
								GraphicsUtil.player.setFacing(0);
								self.chaseState = 20;
								GraphicsUtil.scrollRelease = true;
								GraphicsUtil.counts[3]++;
							}
						}
						// The cooldown falls by frameTime each frame; invulnerability ends at 0 or
						// below.
						self.cooldown -= GraphicsUtil.frameTime;
						if (self.cooldown <= 0)
							self.invulnerable = false;
					}
					// Player state 106, set by a type-67 zone with params[0] 3, forces mode 6,
					// which matches no case below, so the chaser does not move.
					if (GraphicsUtil.player.state == 106)
						self.mode = 6;
					switch (self.mode) {
					case 3: // '\003'
					{
						// Mode 3 collects signs in moveX and moveY and makes one moveStep at the
						// end, using chargeSpeed for X and MOVE_TICK for Y.
						int tick = GameConstants.MOVE_TICK;
						int moveX = 0;
						int moveY = 0;
						switch (self.chaseState) {
						// State 0 takes its first vertical direction from params[6] and starts the
						// chase.
						case 0: // '\0'
							if (self.params[6] == 0) {
								moveY = -1;
							} else {
								moveY = 1;
							}
							self.chaseState = 1;
							break;

						case 1: // '\001'
							if (self.sprite.isDone()) {
								self.sendCommand(0, 1);
							}
							// Within 24 px of the player's Y the chaser stops approaching and goes
							// to state 2.
							if (self.posY <= GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)
									&& self.posY >= GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								self.chaseState = 2;
								if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
										GraphicsUtil.player)) {
									// While overlapping, a side is chosen once, while pushSide is
									// 0, from whether the tile beside the player is blocked. The
									// sign then sets player action 111 or 112. Ending the overlap
									// resets pushSide.
									if (self.posX > GraphicsUtil.player.posX && self.pushSide == 0) {
										self.pushSide = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.bodyBox[0]
														- GraphicsUtil.player.bodyBox[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.bodyBox[1],
												173) ? 1 : -1;
									} else if (self.posX < GraphicsUtil.player.posX && self.pushSide == 0) {
										self.pushSide = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.bodyBox[0]
														+ 3 * GraphicsUtil.player.bodyBox[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.bodyBox[1],
												173) ? -1 : 1;
									}
									if (self.pushSide < 0)
										GraphicsUtil.player.state = 111;
									else if (self.pushSide > 0)
										GraphicsUtil.player.state = 112;
								} else {
									self.pushSide = 0;
								}
								// Records when the row was reached; state 2 waits 300 ms from
								// here.
								self.lastTurnTime = System.currentTimeMillis();
								break;
							}
							// Outside the band it moves vertically towards the player's Y.
							if (self.posY > GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)) {
								moveY = -1;
								moveX = 0;
							} else if (self.posY < GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								moveY = 1;
								moveX = 0;
							}
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								if (self.posX > GraphicsUtil.player.posX && self.pushSide == 0) {
									self.pushSide = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.bodyBox[0]
													- GraphicsUtil.player.bodyBox[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.bodyBox[1],
											173) ? 1 : -1;
								} else if (self.posX < GraphicsUtil.player.posX && self.pushSide == 0) {
									self.pushSide = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.bodyBox[0]
													+ 3 * GraphicsUtil.player.bodyBox[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.bodyBox[1],
											173) ? -1 : 1;
								}
								if (self.pushSide < 0)
									GraphicsUtil.player.state = 111;
								else if (self.pushSide > 0)
									GraphicsUtil.player.state = 112;
							} else {
								self.pushSide = 0;
							}
							break;

						case 2: // '\002'
							self.chargeSpeed = 0;
							// When the player is in the 24 px band 300 px below the camera's top,
							// or assistMode is off, the player is held in state 116 while the
							// chaser picks a side.
							if (GraphicsUtil.toPixel(GraphicsUtil.player.posY) >= GraphicsUtil
									.toPixel(GraphicsUtil.cameraY) + 300
									&& GraphicsUtil.toPixel(GraphicsUtil.player.posY) <= GraphicsUtil
											.toPixel(GraphicsUtil.cameraY) + 300 + 24
									|| !GraphicsUtil.assistMode) {
								GraphicsUtil.player.state = 116;
								if (System.currentTimeMillis() - self.lastTurnTime >= 300L) {
									moveY = 0;
									// After 300 ms: right of the player's box edge charges left
									// (state 3), left of it by more than its own box charges right
									// (state 4), otherwise the side of the player's X decides.
									if (self.posX >= GraphicsUtil.player.posX
											+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0])
											+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2])) {
										self.chaseState = 3;
										break;
									}
									if (self.posX <= GraphicsUtil.player.posX
											+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0])
											- GraphicsUtil.toFixed(self.collisionBox[2])
											- GraphicsUtil.toFixed(self.collisionBox[0])) {
										self.chaseState = 4;
										break;
									}
									if (self.posX >= GraphicsUtil.player.posX) {
										self.chaseState = 3;
										break;
									}
									self.chaseState = 4;
									break;
								}
								if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
										GraphicsUtil.player)) {
									if (self.posX >= GraphicsUtil.player.posX) {
										self.chaseState = 3;
									} else {
										self.chaseState = 4;
									}
								}
								break;
							}
							// Otherwise the player goes to state 115 and the chaser's Y is written
							// directly onto the player's Y, which skips flag 1.
							GraphicsUtil.player.state = 115;
							self.posY = GraphicsUtil.player.posY;
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								self.chaseState = 1;
							}
							break;

						case 3: // '\003'
							moveX = -1;
							// chargeSpeed rises by 512 each frame; the else branch pulls it back
							// to GIANT_SPEED.
							if (self.chargeSpeed < GameConstants.GIANT_SPEED) {
								self.chargeSpeed += 512;
							} else {
								self.chargeSpeed = GameConstants.GIANT_SPEED;
							}
							// Catching the player makes the chaser play 3, puts the player in
							// state 104 facing -1 and sets pushLeft, which tells state 5 which
							// side to keep.
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								self.sendCommand(3, 1);
								GraphicsUtil.player.setFacing(-1);
								GraphicsUtil.player.state = 104;
								GraphicsUtil.player.pushLeft = true;
								GraphicsUtil.player.sprite.play(20, 1);
								self.chaseState = 5;
								// Grabbing shifts the player 24 px and marks pushLeft, so state
								// 5 knows which side to hold.
								GraphicsUtil.player.setPixelX(GraphicsUtil.toPixel(GraphicsUtil.player.posX) - 24);
								GraphicsUtil.playSound(32);
								break;
							}
							// A tile with flag 173 48 px ahead of the box, or passing left of the
							// camera, ends the charge back in state 1.
							if (GraphicsUtil.isBlocked(GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] - 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									|| self.posX < GraphicsUtil.cameraX) {
								self.chaseState = 1;
							}
							if (self.sprite.isDone()) {
								self.sendCommand(8, 1);
							}
							break;

						// Mirror image of state 3, moving right, with its own animations and the
						// right camera edge as limit.
						case 4: // '\004'
							moveX = 1;
							if (self.chargeSpeed < GameConstants.GIANT_SPEED) {
								self.chargeSpeed += 512;
							} else {
								self.chargeSpeed = GameConstants.GIANT_SPEED;
							}
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								self.sendCommand(4, 1);
								GraphicsUtil.player.setFacing(1);
								GraphicsUtil.player.state = 104;
								GraphicsUtil.player.pushRight = true;
								GraphicsUtil.player.sprite.play(19, 1);
								self.chaseState = 5;
								GraphicsUtil.player.setPixelX(GraphicsUtil.toPixel(GraphicsUtil.player.posX) + 24);
								GraphicsUtil.playSound(32);
								break;
							}
							if (GraphicsUtil.isBlocked(
									GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] + self.collisionBox[2] + 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									|| self.posX > GraphicsUtil.cameraX + 163840
											- GraphicsUtil.toFixed(self.collisionBox[2])) {
								self.chaseState = 1;
							}
							if (self.sprite.isDone()) {
								self.sendCommand(9, 1);
							}
							break;

						case 5: // '\005'
							// Player state 116 ends the push and returns to state 1.
							if (GraphicsUtil.player.state == 116) {
								self.chaseState = 1;
								break;
							}
							// The chaser's X is written directly to keep it against the player's
							// side while it follows the player vertically.
							if (GraphicsUtil.player.pushLeft) {
								moveX = -1;
								self.posX = GraphicsUtil.player.posX
										+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
								if (self.sprite.isDone()) {
									self.sendCommand(3, 1);
								}
							}
							if (GraphicsUtil.player.pushRight) {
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

						// State 6 lets the player go: idle animation, player state 0, controls
						// back on.
						case 6: // '\006'
							self.sendCommand(0, -1);
							GraphicsUtil.player.setFacing(0);
							GraphicsUtil.player.state = 0;
							GraphicsUtil.setControlsEnabled(true);
							self.chaseState = 7;
							break;

						// State 7 leaves upward, keeps scrollRelease set and is removed once above
						// the camera's top.
						case 7: // '\007'
							moveY = -1;
							moveX = 0;
							GraphicsUtil.scrollRelease = true;
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								if (self.posX > GraphicsUtil.player.posX && self.pushSide == 0) {
									self.pushSide = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.bodyBox[0]
													- GraphicsUtil.player.bodyBox[2],
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.bodyBox[1],
											173) ? 1 : -1;
								} else if (self.posX < GraphicsUtil.player.posX && self.pushSide == 0) {
									self.pushSide = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.bodyBox[0]
													+ 2 * GraphicsUtil.player.bodyBox[2],
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.bodyBox[1],
											173) ? -1 : 1;
								}
								if (self.pushSide < 0)
									GraphicsUtil.player.state = 111;
								else if (self.pushSide > 0)
									GraphicsUtil.player.state = 112;
							} else {
								self.pushSide = 0;
							}
							if (self.posY < GraphicsUtil.cameraY) {
								self.deactivate();
								self.unlink();
							}
							break;

						// State 20 frees the player and removes the chaser once it is outside the
						// camera's vertical span plus its box height.
						case 20: // '\024'
							GraphicsUtil.player.state = 0;
							GraphicsUtil.setControlsEnabled(true);
							moveY = 0;
							if (self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 92160
									+ GraphicsUtil.toFixed(self.collisionBox[3])) {
								break;
							}
							self.deactivate();
							self.unlink();
							break;

						default:
							break;
						}
						// No movement while the health is 0 or less.
						if (self.health > 0)
							self.moveStep(moveX, moveY, self.chargeSpeed, tick);
						break;
					}

					case 8: // '\b'
					{
						// Mode 8 moves at GIANT_SPEED all the time and strikes with its attackBox
						// instead of grabbing.
						int giantSpeed = GameConstants.GIANT_SPEED;
						int tick = GameConstants.MOVE_TICK;
						int moveX = 0;
						int moveY = 0;
						switch (self.chaseState) {
						case 0: // '\0'
							if (self.params[6] == 0) {
								moveY = -1;
							} else {
								moveY = 1;
							}
							self.chaseState = 1;
							break;

						case 1: // '\001'
							if (self.sprite.isDone()) {
								self.sendCommand(0, 1);
							}
							if (self.posY <= GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)
									&& self.posY >= GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								self.chaseState = 2;
								if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
										GraphicsUtil.player)) {
									if (self.posX > GraphicsUtil.player.posX && self.pushSide == 0) {
										self.pushSide = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.bodyBox[0]
														- GraphicsUtil.player.bodyBox[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.bodyBox[1],
												173) ? 1 : -1;
									} else if (self.posX < GraphicsUtil.player.posX && self.pushSide == 0) {
										self.pushSide = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.bodyBox[0]
														+ 3 * GraphicsUtil.player.bodyBox[2] / 2,
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.bodyBox[1],
												173) ? -1 : 1;
									}
									if (self.pushSide < 0)
										GraphicsUtil.player.state = 111;
									else if (self.pushSide > 0)
										GraphicsUtil.player.state = 112;
								} else {
									self.pushSide = 0;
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
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								if (self.posX > GraphicsUtil.player.posX && self.pushSide == 0) {
									self.pushSide = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.bodyBox[0]
													- GraphicsUtil.player.bodyBox[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.bodyBox[1],
											173) ? 1 : -1;
								} else if (self.posX < GraphicsUtil.player.posX && self.pushSide == 0) {
									self.pushSide = GraphicsUtil.isBlocked(
											GraphicsUtil.toPixel(GraphicsUtil.player.posX)
													+ GraphicsUtil.player.bodyBox[0]
													+ 3 * GraphicsUtil.player.bodyBox[2] / 2,
											GraphicsUtil.toPixel(GraphicsUtil.player.posY)
													+ GraphicsUtil.player.bodyBox[1],
											173) ? -1 : 1;
								}
								if (self.pushSide < 0)
									GraphicsUtil.player.state = 111;
								else if (self.pushSide > 0)
									GraphicsUtil.player.state = 112;
							} else {
								self.pushSide = 0;
							}
							break;

						case 2: // '\002'
							moveY = 0;
							// A charge starts from here; lastX limits it to half the collision
							// width.
							self.lastX = self.posX;
							if (self.posX >= GraphicsUtil.player.posX
									+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0])
									+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2])) {
								self.chaseState = 3;
							} else if (self.posX > GraphicsUtil.player.posX
									+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0])
									- GraphicsUtil.toFixed(self.collisionBox[2])
									- GraphicsUtil.toFixed(self.collisionBox[0])
									&& self.posX >= GraphicsUtil.player.posX) {
								self.chaseState = 3;
							} else {
								self.chaseState = 4;
							}
							// The side is picked at once and the pass is counted.
							self.bumpCount++;
							break;

						case 3: // '\003'
							moveX = -1;
							// Reaching the player with attackBox ends the charge in state 8 and
							// moves a player walking into the chaser out of its span.
							if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								self.chaseState = 8;
								if (GraphicsUtil.player.motionSignX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
								}
								if (GraphicsUtil.player.motionSignX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								GraphicsUtil.playSound(32);
								break;
							}
							// The charge keeps going only while there is no wall 48 px ahead, the
							// chaser is right of the camera's left edge and it is less than half
							// its width past lastX.
							if (!GraphicsUtil.isBlocked(GraphicsUtil.toPixel(self.posX) + self.collisionBox[0] - 48,
									GraphicsUtil.toPixel(self.posY) + self.collisionBox[1], 173)
									&& self.posX >= GraphicsUtil.cameraX
									&& self.posX >= self.lastX - GraphicsUtil.toFixed(self.collisionBox[2] >> 1)) {
								break;
							}
							// A stop with bumpCount below 1 returns to state 1; otherwise state 6
							// ends the chase.
							if (self.bumpCount < 1) {
								self.chaseState = 1;
								break;
							}
							self.chaseState = 6;
							break;

						case 4: // '\004'
							moveX = 1;
							if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								self.chaseState = 8;
								if (GraphicsUtil.player.motionSignX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
								}
								if (GraphicsUtil.player.motionSignX < 0 && GraphicsUtil.player.posX >= self.posX) {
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
								self.chaseState = 1;
								break;
							}
							self.chaseState = 6;
							break;

						case 6: // '\006'
							self.sendCommand(0, -1);
							GraphicsUtil.player.setFacing(0);
							GraphicsUtil.player.state = 0;
							GraphicsUtil.setControlsEnabled(true);
							self.chaseState = 7;
							break;

						case 7: // '\007'
							moveY = -1;
							moveX = 0;
							GraphicsUtil.scrollRelease = true;
							if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
									GraphicsUtil.player)) {
								// After a landed strike, overlap only keeps the player out of the
								// chaser's span; before that it picks a push side like mode 3.
								if (self.strikeLanded) {
									if (GraphicsUtil.player.motionSignX > 0 && GraphicsUtil.player.posX < self.posX) {
										GraphicsUtil.player.posX = self.posX
												- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
									}
									if (GraphicsUtil.player.motionSignX < 0 && GraphicsUtil.player.posX >= self.posX) {
										GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
									}
								} else {
									if (self.posX > GraphicsUtil.player.posX && self.pushSide == 0) {
										self.pushSide = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.bodyBox[0]
														- GraphicsUtil.player.bodyBox[2],
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.bodyBox[1],
												173) ? 1 : -1;
									} else if (self.posX < GraphicsUtil.player.posX && self.pushSide == 0) {
										self.pushSide = GraphicsUtil.isBlocked(
												GraphicsUtil.toPixel(GraphicsUtil.player.posX)
														+ GraphicsUtil.player.bodyBox[0]
														+ 2 * GraphicsUtil.player.bodyBox[2],
												GraphicsUtil.toPixel(GraphicsUtil.player.posY)
														+ GraphicsUtil.player.bodyBox[1],
												173) ? -1 : 1;
									}
									if (self.pushSide < 0)
										GraphicsUtil.player.state = 111;
									else if (self.pushSide > 0)
										GraphicsUtil.player.state = 112;
								}
							} else {
								self.pushSide = 0;
							}
							if (self.posY < GraphicsUtil.cameraY) {
								self.deactivate();
								self.unlink();
							}
							break;

						// State 8 first aligns vertically within 24 px of the player, holding the
						// player out of its span each frame.
						case 8: // '\b'
							if (self.posY > GraphicsUtil.player.posY + GraphicsUtil.toFixed(24)) {
								moveY = -1;
								if (GraphicsUtil.player.motionSignX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
								}
								if (GraphicsUtil.player.motionSignX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								break;
							}
							if (self.posY < GraphicsUtil.player.posY - GraphicsUtil.toFixed(24)) {
								moveY = 1;
								if (GraphicsUtil.player.motionSignX > 0 && GraphicsUtil.player.posX < self.posX) {
									GraphicsUtil.player.posX = self.posX
											- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
								}
								if (GraphicsUtil.player.motionSignX < 0 && GraphicsUtil.player.posX >= self.posX) {
									GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
								}
								break;
							}
							// Aligned, it plays 15 or 14 depending on the player's side and waits
							// in state 9.
							moveY = 0;
							if (self.posX > GraphicsUtil.player.posX) {
								self.sprite.play(15, 1);
							} else {
								self.sprite.play(14, 1);
							}
							self.chaseState = 9;
							break;

						case 9: // '\t'
							if (GraphicsUtil.player.motionSignX > 0 && GraphicsUtil.player.posX < self.posX) {
								GraphicsUtil.player.posX = self.posX
										- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[2]);
							}
							if (GraphicsUtil.player.motionSignX < 0 && GraphicsUtil.player.posX >= self.posX) {
								GraphicsUtil.player.posX = self.posX + GraphicsUtil.toFixed(self.collisionBox[2]);
							}
							// When the strike animation ends, an attackBox overlap crushes the
							// player for 1000; state 6 follows either way.
							if (self.sprite.isDone()) {
								if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
										GraphicsUtil.player)) {
									GraphicsUtil.player.crushTimer = 1000;
									GraphicsUtil.player.crushed = true;
									self.strikeLanded = true;
								}
								self.chaseState = 6;
							}
							break;

						// State 20 removes the chaser once its animation ends.
						case 20: // '\024'
							moveY = 0;
							if (self.sprite.isDone()) {
								self.deactivate();
								self.unlink();
							}
							break;

						default:
							break;
						}
						if (self.health > 0)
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
			// Skipped once struck (actionState 104) or while flag 8 is clear; modes 9, 11 and 13
			// use the camera's vertical band of 276480 world units instead of isOnScreen, and only
			// mode 7 runs while the player is in state 14.
			if (!hasFlag(4) && self.actionState != 104 && !self.isVisible()
					&& (self.mode != 9 && self.mode != 11 && self.mode != 13 ? self.isOnScreen()
							: self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 276480)
					&& (GraphicsUtil.player.state != 14 || self.mode == 7)) {
				self.getSpeed();
				// Flag 2, set when it struck, freezes the actor once its animation ends.
				if (self.hasFlag(2) && self.sprite.isDone()) {
					self.deactivate();
				}
				int fallSpeed = GameConstants.FALL_SPEED;
				int walkSpeed = GameConstants.WALK_SPEED;
				int direction = 0;
				// Per-frame step for modes 12 and 13: frameTime times params[1] in world units
				// times 24 / 1000.
				int stepFixed = GraphicsUtil.toFixed(self.params[1]);
				int step = GraphicsUtil.frameTime * stepFixed * 24 / 1000;
				int[] spawnPos = new int[3];
				switch (self.mode) {
				case 0: // '\0'
					// Mode 0 loops params[8] until the player enters attackBox, then slides at
					// twice the FALL_SPEED step, the way params[2]'s sign points.
					switch (self.slideState) {
					case 0: // '\0'
						if (self.sprite.isDone()) {
							self.sendCommand(self.params[8], -1);
						}
						if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
								GraphicsUtil.player)) {
							self.slideState = 1;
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

				// Mode 1 falls at FALL_SPEED every frame and loops params[8].
				case 1: // '\001'
				{
					int fall = GraphicsUtil.frameTime * fallSpeed * 24 / 1000;
					self.setPosition(self.posX, self.posY + fall);
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], -1);
					}
					break;
				}

				// Mode 2 acts only when its animation ends: an armed spawner drops one type-25
				// actor DROP_OFFSET above itself and disarms.
				case 2: // '\002'
					if (self.sprite.isDone()) {
						if (self.armed) {
							self.startTime = System.currentTimeMillis();
							spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY)) - GameConstants.DROP_OFFSET;
							spawnPos[2] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
							Actor spawned = spawn(25, 0, spawnPos);
							spawned.setShape(GraphicsUtil.spriteSheets[28]);
							spawned.sendCommand(2, -1);
							spawned.setParams(self.params, 9);
							spawned.behaviour = 0;
							// dropStartY keeps the drop's start Y, which is this actor's whole-pixel Y
							// minus DROP_OFFSET. Case 25 behaviour 0 lands once posY reaches dropStartY
							// + DROP_OFFSET, which is back at this actor's own Y.
							spawned.dropStartY = spawnPos[1];
							self.armed = false;
						}
						// With params[3] ms passed since the last drop it re-arms and plays
						// params[8]; until then it plays 1 or 3 by params[2]. The start time 0
						// makes the first cycle arm at once.
						long waited = System.currentTimeMillis() - self.startTime;
						if (waited >= self.params[3]) {
							self.sendCommand(self.params[8], 1);
							self.armed = true;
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
					// hasSpawned latches, so each of these modes spawns a single type-23 actor.
					if (!self.hasSpawned) {
						spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
						// The copy appears 540 px lower unless the mode is 4 or params[6] is
						// nonzero.
						if (self.mode != 4 && self.params[6] == 0) {
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY) + 360 + 180);
						} else {
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
						}
						spawnPos[2] = 0;
						// The copy is a type-23 chaser with this actor's boxes, first 9 params and
						// health; its mode comes from the copied params[0] through initState.
						Actor spawned = spawn(23, 0, spawnPos);
						spawned.setShape(GraphicsUtil.spriteSheets[40]);
						spawned.sendCommand(0, 1);
						spawned.setHitBox(self.collisionBox[0], self.collisionBox[1], self.collisionBox[2],
								self.collisionBox[3]);
						spawned.setTouchBox(self.attackBox[0], self.attackBox[1], self.attackBox[2],
								self.attackBox[3]);
						spawned.setParams(self.params, 9);
						spawned.health = self.health;
						spawned.initState();
						self.hasSpawned = true;
						// Mode 4 also makes the copy the tracked actor.
						if (self.mode == 4)
							GraphicsUtil.trackedActor = spawned;
					}
					break;

				// Mode 5 falls at WALK_SPEED and, each time its animation ends, spawns a type-25
				// actor with behaviour 2 playing 71 on sheet 16.
				case 5: // '\005'
				{
					int fall = GraphicsUtil.frameTime * walkSpeed * 24 / 1000;
					self.setPosition(self.posX, self.posY + fall);
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], 1);
						spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
						spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY)) - GameConstants.DROP_OFFSET;
						// The spawned Z is the negative of this actor's pixel Y, stored as a raw
						// value.
						spawnPos[2] = -GraphicsUtil.toPixel(self.posY);
						Actor spawned = spawn(25, 0, spawnPos);
						spawned.animIndex = 1;
						spawned.setShape(GraphicsUtil.spriteSheets[16]);
						spawned.sendCommand(71, 1);
						spawned.setParams(self.params, 9);
						spawned.behaviour = 2;
					}
					break;
				}

				case 7: // '\007'
					// Shift binds looser than +, so the threshold is (cameraY + 92160) >> 1; past
					// it the actor moves params[1] px times params[2] each frame.
					if (self.posY >= GraphicsUtil.cameraY + 92160 >> 1)
						self.setPosition(self.posX - GraphicsUtil.toFixed(self.params[1]) * self.params[2], self.posY);
					if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
							GraphicsUtil.player))
						self.triggered = true;
					if (self.triggered) {
						switch (self.sequenceStep) {
						// Step 0 plays 158 or 157 by side, sets the player's altStruggleAnimation
						// and moves JUMP_OFFSET against params[2].
						case 0: // '\0'
							if (self.params[2] < 0) {
								self.sprite.play(158, 1);
								GraphicsUtil.player.altStruggleAnimation = true;
							} else if (self.params[2] > 0) {
								self.sprite.play(157, 1);
								GraphicsUtil.player.altStruggleAnimation = false;
							}
							self.setPosition(self.posX - GameConstants.JUMP_OFFSET * self.params[2], self.posY);
							self.sequenceStep = 3;
							break;

						// Step 3 waits for the animation, then puts the player into state 114.
						case 3: // '\003'
							if (self.sprite.isDone()) {
								GraphicsUtil.player.state = 114;
								self.sequenceStep = 4;
							}
							break;

						case 4: // '\004'
							// Player state 14 makes the actor leap away with sound 27 and ends the
							// sequence.
							if (GraphicsUtil.player.state == 14) {
								if (self.params[2] < 0) {
									self.sprite.play(13, 1);
									self.setPosition(self.posX - GameConstants.LEAP_OFFSET,
											self.posY + GameConstants.LEAP_OFFSET);
								} else if (self.params[2] > 0) {
									self.sprite.play(12, 1);
									self.setPosition(self.posX + GameConstants.LEAP_OFFSET,
											self.posY + GameConstants.LEAP_OFFSET);
								}
								self.sequenceStep = 7;
								GraphicsUtil.playSound(27);
							}
							if (self.sprite.isDone()) {
								// While the player's struggleMeter is under 120 and the player is
								// not in state 0, the actor clings to the player's side; otherwise
								// it flies off, counts[3] rises and the sequence ends.
								if (GraphicsUtil.player.struggleMeter < 120 && GraphicsUtil.player.state != 0) {
									if (GraphicsUtil.player.isDead()) {
										if (self.params[2] < 0) {
											self.sprite.play(153, 1);
											self.setPosition(
													GraphicsUtil.player.posX
															+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]),
													GraphicsUtil.player.posY - GraphicsUtil
															.toFixed(GraphicsUtil.player.bodyBox[3] >> 1));
											// Leaves sequenceStep at 4, so while the hold continues the
											// actor clings again each time the animation ends.
											break;
										}
										if (self.params[2] > 0) {
											self.sprite.play(154, 1);
											self.setPosition(
													GraphicsUtil.player.posX + GraphicsUtil.toFixed(
															GraphicsUtil.player.bodyBox[0]
																	+ GraphicsUtil.player.bodyBox[2]),
													GraphicsUtil.player.posY - GraphicsUtil
															.toFixed(GraphicsUtil.player.bodyBox[3] >> 1));
										}
										break;
									}
									if (self.params[2] < 0) {
										self.sprite.play(151, 1);
										self.setPosition(
												GraphicsUtil.player.posX
														+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]),
												GraphicsUtil.player.posY
														- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[3] >> 1));
										break;
									}
									if (self.params[2] > 0) {
										self.sprite.play(152, 1);
										self.setPosition(
												GraphicsUtil.player.posX
														+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]
																+ GraphicsUtil.player.bodyBox[2]),
												GraphicsUtil.player.posY
														- GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[3] >> 1));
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
								self.sequenceStep = 7;
								GraphicsUtil.counts[3]++;
								GraphicsUtil.playSound(21);
							}
							break;

						// Step 7 marks the actor done, and update skips it from then on.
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
					// Modes 9 and 11 ride the scroll: frameTime times scrollSpeed times 24 / 1000
					// is added each frame, plus params[1] px in world units times the sign dir.
					int scroll = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
					int move = GraphicsUtil.frameTime * moveFixed * 24 / 1000;
					switch (self.sequenceStep) {
					// Step 0 moves the actor 540 px below the camera's top and rises when
					// params[6] is 0, otherwise it moves down.
					case 0: // '\0'
						if (self.params[6] == 0) {
							dir = -1;
							self.posY = GraphicsUtil.cameraY + GraphicsUtil.toFixed(540);
						} else {
							dir = 1;
						}
						self.sequenceStep = 1;
						break;

					case 1: // '\001'
						if (self.params[6] == 0) {
							dir = -1;
						} else {
							dir = 1;
						}
						// Overlapping the player stops it; after 8 overlapping frames step 2
						// starts with animation 18.
						if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
								GraphicsUtil.player)) {
							dir = 0;
							self.grabTicks++;
							if (self.grabTicks >= 8) {
								self.grabTicks = 0;
								self.sequenceStep = 2;
								if (self.params[2] < 0) {
									GraphicsUtil.player.altStruggleAnimation = true;
								} else if (self.params[2] > 0) {
									GraphicsUtil.player.altStruggleAnimation = false;
								}
								self.sprite.play(18, 1);
							}
						}
						break;

					// When that ends, a type-25 grabber with behaviour 1 is spawned at this
					// actor's position with its collision box and params, and the actor plays 17.
					case 2: // '\002'
						if (self.sprite.isDone()) {
							spawnPos[0] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posX));
							spawnPos[1] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
							spawnPos[2] = GraphicsUtil.toFixed(GraphicsUtil.toPixel(self.posY));
							Actor spawned = spawn(25, 0, spawnPos);
							spawned.setShape(GraphicsUtil.spriteSheets[40]);
							spawned.sprite.play(21, 1);
							spawned.setCollisionBox(self.collisionBox[0], self.collisionBox[1], self.collisionBox[2],
									self.collisionBox[3]);
							spawned.setParams(self.params, 9);
							spawned.behaviour = 1;
							spawned.grabStage = 0;
							spawned.stageFrames = 0;
							self.sprite.play(17, 1);
							self.sequenceStep = 8;
						}
						break;

					case 8: // '\b'
						dir = 1;
						// Step 8 moves down and freezes once outside the camera's vertical band.
						if (self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 92160) {
							break;
						}
						self.deactivate();
						break;

					default:
						break;
					}
					self.setPosition(self.posX, self.posY + scroll + move * dir);
					break;
				}

				case 11: // '\013'
				{
					// Z follows the pixel Y, so the sort order tracks height on screen.
					self.setPixelZ(GraphicsUtil.toPixel(self.posY));
					int dir = 0;
					int moveFixed = GraphicsUtil.toFixed(self.params[1]);
					int scroll = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
					int move = GraphicsUtil.frameTime * moveFixed * 24 / 1000;
					// rect is in world pixels; frameBox becomes x, y, width and height for the
					// overlap test below.
					int[] rect = self.getBounds();
					self.frameBox = self.getLocalBounds();
					self.frameBox[2] = Math.abs(self.frameBox[2] - self.frameBox[0]);
					self.frameBox[3] = Math.abs(self.frameBox[3] - self.frameBox[1]);
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], -1);
					}
					switch (self.hazardPhase) {
					case 0: // '\0'
						hideOverlay();
						tickOverlay();
						if (GraphicsUtil.player.overlaySprite.isDone()) {
							showOverlay();
							self.posY = GraphicsUtil.cameraY + GraphicsUtil.toFixed(540);
							self.hazardPhase = 1;
						}
						break;

					case 1: // '\001'
						// Rises until the frame's top is at most 309 px below the camera's top,
						// then holds.
						if (rect[1] <= GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 360 - 51)
							dir = 0;
						else
							dir = -1;
						if (GraphicsUtil.player.markedFlag) {
							hideOverlay();
							tickOverlay();
							if (GraphicsUtil.player.overlaySprite.isDone()) {
								showOverlay();
								self.hazardPhase = 2;
								GraphicsUtil.player.markedFlag = false;
							}
						}
						// lockedFlag, set by a type-67 zone with params[0] 6, sends it to phase 4
						// and is consumed.
						if (GraphicsUtil.player.lockedFlag) {
							self.hazardPhase = 4;
							GraphicsUtil.player.lockedFlag = false;
						}
						break;

					// Phase 2 rises to 216 px below the camera's top, then phase 3 sinks back to
					// 309 px and returns to phase 1.
					case 2: // '\002'
						if (rect[1] <= GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 216) {
							dir = 1;
							self.hazardPhase = 3;
							break;
						}
						dir = -1;
						break;

					case 3: // '\003'
						dir = 1;
						if (rect[1] >= GraphicsUtil.toPixel(GraphicsUtil.cameraY) + 360 - 51) {
							dir = 0;
							self.hazardPhase = 1;
						}
						break;

					// Phase 4 moves down and freezes once outside the camera's vertical band.
					case 4: // '\004'
						dir = 1;
						if (self.posY >= GraphicsUtil.cameraY && self.posY <= GraphicsUtil.cameraY + 92160) {
							break;
						}
						self.deactivate();
						break;

					default:
						break;
					}
					// Moves only while the player is alive, with an extra 1 px downward each
					// frame.
					if (GraphicsUtil.player.health > 0)
						self.setPosition(self.posX, self.posY + scroll + move * dir + GraphicsUtil.toFixed(1));
					// Cleared and set again by each mode-11 actor, so the last one updated decides
					// grabbed.
					GraphicsUtil.player.grabbed = false;
					if (GraphicsUtil.overlaps(self.frameBox, self, GraphicsUtil.player.bodyBox, GraphicsUtil.player)
							&& self.hazardPhase != 0 && GraphicsUtil.player.state != 14) {
						GraphicsUtil.player.grabbed = true;
						GraphicsUtil.player.crushTimer = 1000;
						GraphicsUtil.player.crushed = true;
					}
					break;
				}

				// Modes 12 and 13 move towards params[2] only while advancing is set.
				case 12: // '\f'
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], 1);
					}
					if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
							GraphicsUtil.player)) {
						self.advancing = false;
					} else if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
							GraphicsUtil.player)) {
						self.advancing = true;
					}
					if (self.advancing) {
						direction = self.params[2];
					}
					self.setPosition(self.posX + step * direction, self.posY);
					break;

				case 13: // '\r'
					if (self.sprite.isDone()) {
						self.sendCommand(self.params[8], 1);
					}
					if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
							GraphicsUtil.player)) {
						self.advancing = false;
					} else if (GraphicsUtil.overlaps(self.attackBox, self, GraphicsUtil.player.bodyBox,
							GraphicsUtil.player)) {
						self.advancing = true;
					}
					if (self.advancing) {
						direction = self.params[2];
					}
					self.setPosition(self.posX + step * direction, self.posY);
					break;

				default:
					break;
				}
				// One strike for modes other than 7, 9 and 11: actionState 104 and flag 2 stop
				// repeats, and flag 2 later freezes the actor once its animation ends.
				if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox, GraphicsUtil.player)
						&& self.actionState != 104 && self.mode != 7 && self.mode != 9 && self.mode != 11) {
					// Mode 1 crushes the player for 1000 with sound 27.
					if (self.mode == 1) {
						GraphicsUtil.playSound(27);
						GraphicsUtil.player.crushTimer = 1000;
						GraphicsUtil.player.crushed = true;
					}
					// Modes 5 and 12 play a hit animation and crush; mode 13 also poisons with 60;
					// other modes above 2 only take the actionState and flag 2 below.
					if (self.mode != 0 && self.mode != 1 && self.mode != 2) {
						if (self.mode == 5) {
							GraphicsUtil.playSound(26);
							self.sprite.play(69, 1);
							GraphicsUtil.player.crushTimer = 1000;
							GraphicsUtil.player.crushed = true;
						} else if (self.mode == 12) {
							GraphicsUtil.playSound(26);
							self.sprite.play(73, 1);
							GraphicsUtil.player.crushTimer = 1000;
							GraphicsUtil.player.crushed = true;
						} else if (self.mode == 13) {
							self.sprite.play(22, 1);
							GraphicsUtil.player.crushTimer = 1000;
							GraphicsUtil.player.crushed = true;
							GraphicsUtil.player.poison(60);
						}
					} else {
						// Modes 0, 1 and 2 pick an animation from the player's motion signs, mode
						// 1 using its own set, and raise counts[3].
						if (self.mode == 0 || self.mode == 2) {
							GraphicsUtil.playSound(21);
						}
						if (GraphicsUtil.player.motionSignX == -1) {
							if (self.mode == 1) {
								self.sprite.play(89, 1);
							} else {
								self.sprite.play(13, 1);
							}
						} else if (GraphicsUtil.player.motionSignX == 1) {
							if (self.mode == 1) {
								self.sprite.play(88, 1);
							} else {
								self.sprite.play(12, 1);
							}
						} else if (GraphicsUtil.player.motionSignY == 1) {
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
						GraphicsUtil.counts[3]++;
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
			// Type-25 actors pause while the player is in state 14, except grabbers with behaviour
			// 1.
			if (!hasFlag(4) && (GraphicsUtil.player.state != 14 || self.behaviour == 1)) {
				self.getSpeed();
				// Nothing runs off-screen, so an off-screen type-25 actor is never removed here.
				if (self.isOnScreen()) {
					switch (self.behaviour) {
					case 0: // '\0'
					{
						// Horizontal drift of params[5] px per frame towards params[2] until
						// landing.
						int drift = GraphicsUtil.toFixed(self.params[5]);
						// fallStep is the Y added per frame: SLOW_FALL at first, then FAST_FALL
						// once more than params[4] px above dropStartY.
						if (!self.fastFalling)
							self.fallStep = GameConstants.SLOW_FALL;
						// fallStep changes posY and nothing else does here, so the switch to
						// FAST_FALL happens only after SLOW_FALL has moved the drop more than
						// params[4] px above dropStartY.
						if (self.dropStartY - self.posY > GraphicsUtil.toFixed(self.params[4])) {
							self.fallStep = GameConstants.FAST_FALL;
							self.fastFalling = true;
						}
						// The landing height is clamped; drift and fall stop there.
						if (self.fastFalling && self.posY >= self.dropStartY + GameConstants.DROP_OFFSET) {
							self.posY = self.dropStartY + GameConstants.DROP_OFFSET;
							drift = 0;
							self.fallStep = 0;
							// The first landed frame plays 4, stores landTime, sets posZ to 0
							// directly and plays sound 27.
							if (!self.grounded) {
								self.sprite.play(4, 1);
								self.landTime = System.currentTimeMillis();
								self.grounded = true;
								self.posZ = 0;
								GraphicsUtil.playSound(27);
							} else if (self.sprite.isDone()) {
								self.sprite.play(5, -1);
								self.ended = true;
							}
						}
						self.setPosition(self.posX + drift * self.params[2], self.posY + self.fallStep);
						if (self.grounded) {
							int[] box = self.getLocalBounds();
							box[2] = Math.abs(box[2] - box[0]);
							box[3] = Math.abs(box[3] - box[1]);
							// After landing, the frame box crushes the player for 1000 unless the
							// player is already crushed.
							if (GraphicsUtil.overlaps(box, self, GraphicsUtil.player.bodyBox, GraphicsUtil.player)
									&& !GraphicsUtil.player.crushed) {
								GraphicsUtil.player.crushTimer = 1000;
								GraphicsUtil.player.crushed = true;
							}
							// Only once ended and 200 ms after landTime does the plain break reach
							// the removal.
							if (self.ended) {
								long waited = System.currentTimeMillis() - self.landTime;
								if (waited >= 200L) {
									break;
								}
							}
						}
						// Jumps past the removal at the end of this case, so the faller stays
						// alive. Only the plain break above, taken once ended and 200 ms have
						// passed, reaches deactivate and unlink.
						break dispatch;
					}

					case 1: // '\001'
					{
						int scroll = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;
						int moveX = self.params[2];
						// Grab box from the local frame, e.g. left -10, right 10, top -40, bottom
						// 0 gives x -20, width 60, y -20, height 40: wider to both sides and
						// starting at half height.
						int[] box = self.getLocalBounds();
						box[0] = box[0] - (box[2] - box[0] >> 1);
						box[2] = Math.abs(box[2] - box[0]) << 1;
						box[3] = Math.abs(box[3] - box[1]);
						box[1] += box[3] >> 1;
						// Stage 0 lasts 8 frames, stageFrames 0 through 7, and stage 1 lasts 7 more
						// before stageFrames resets. The spawner starts stageFrames at 0.
						switch (self.grabStage) {
						case 0: // '\0'
							if (self.sprite.isDone()) {
								self.sprite.play(21, 1);
							}
							if (self.stageFrames <= 6) {
								self.stageFrames++;
								break;
							}
							self.grabStage = 1;
							break;

						case 1: // '\001'
							if (self.sprite.isDone()) {
								self.sprite.play(21, 1);
							}
							if (self.stageFrames <= 12) {
								self.stageFrames++;
								break;
							}
							self.stageFrames = 0;
							self.grabStage = 2;
							break;

						// Stage 2 grabs a player inside the box: player state 117 once, a slot
						// from grabCount, then stage 3.
						case 2: // '\002'
							moveX = 0;
							if (GraphicsUtil.overlaps(box, self, GraphicsUtil.player.bodyBox, GraphicsUtil.player)) {
								if (GraphicsUtil.player.state != 117) {
									GraphicsUtil.player.state = 117;
									GraphicsUtil.player.sendCommand(0, 1);
								}
								// Each grabbing actor takes the next grabCount value and is
								// offset 2 * grabSlot px from the player. Leaving the grab resets
								// the counter.
								self.grabSlot = Actor.grabCount;
								Actor.grabCount++;
								self.grabStage = 3;
								break;
							}
							// A miss plays 23, sets posZ to 0, leaves through stage 5 and raises
							// counts[3].
							self.sendCommand(23, 1);
							self.posZ = 0;
							self.grabStage = 5;
							GraphicsUtil.playSound(21);
							GraphicsUtil.counts[3]++;
							break;

						case 3: // '\003'
							moveX = 0;
							if (self.sprite.isDone()) {
								// Each finished animation: while the player struggles under 120
								// and is not in state 0 it keeps biting (26) and clings
								// BITE_OFFSET above the player, on the side params[2] gives.
								if (GraphicsUtil.player.struggleMeter < 120 && GraphicsUtil.player.state != 0) {
									self.sprite.play(26, 1);
									// A player in state 14 sends the grabber to stage 6 and resets
									// grabCount.
									if (GraphicsUtil.player.state == 14) {
										self.grabStage = 6;
										Actor.grabCount = 0;
										scroll = 0;
									}
									if (self.params[2] < 0) {
										// grabSlot drops to 0 once the offset would pass the
										// player's box edge.
										if (self.posX - GraphicsUtil.toFixed(2 * self.grabSlot) <= GraphicsUtil.player.posX
												+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]))
											self.grabSlot = 0;
										self.setPosition(GraphicsUtil.player.posX - GraphicsUtil.toFixed(self.grabSlot << 1),
												GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
										break;
									}
									if (self.params[2] > 0) {
										if (self.posX + GraphicsUtil.toFixed(2 * self.grabSlot) >= GraphicsUtil.player.posX
												+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]
														+ GraphicsUtil.player.bodyBox[2]))
											self.grabSlot = 0;
										self.setPosition(GraphicsUtil.player.posX + GraphicsUtil.toFixed(self.grabSlot << 1),
												GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
									}
									break;
								}
								// Otherwise the grabber is thrown off: 22, FLY_OFFSET back, stage
								// 4, grabCount reset and, unless the player is in state 14,
								// counts[3] raised.
								self.sprite.play(22, 1);
								self.setPosition(self.posX - GameConstants.FLY_OFFSET, self.posY);
								self.grabStage = 4;
								Actor.grabCount = 0;
								scroll = 0;
								if (GraphicsUtil.player.state != 14)
									GraphicsUtil.counts[3]++;
								GraphicsUtil.playSound(21);
							}
							break;

						// Stage 4 drifts by DRIFT_SPEED with no scroll and is removed once below
						// the camera's span or its animation has ended.
						case 4: // '\004'
							moveX = 0;
							scroll = 0;
							self.setPosition(self.posX, self.posY + GameConstants.DRIFT_SPEED);
							if (self.posY <= GraphicsUtil.cameraY + 92160 && !self.sprite.isDone()) {
								break;
							}
							self.deactivate();
							self.unlink();
							break;

						// Stage 5 does the same without drifting.
						case 5: // '\005'
							moveX = 0;
							scroll = 0;
							if (self.posY <= GraphicsUtil.cameraY + 92160 && !self.sprite.isDone()) {
								break;
							}
							self.deactivate();
							self.unlink();
							break;

						// Stage 6 keeps clinging to the player until its animation ends, then is
						// removed.
						case 6: // '\006'
							moveX = 0;
							scroll = 0;
							if (self.params[2] < 0) {
								if (self.posX - GraphicsUtil.toFixed(2 * self.grabSlot) <= GraphicsUtil.player.posX
										+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]))
									self.grabSlot = 0;
								self.setPosition(GraphicsUtil.player.posX - GraphicsUtil.toFixed(self.grabSlot << 1),
										GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
							} else if (self.params[2] > 0) {
								if (self.posX + GraphicsUtil.toFixed(2 * self.grabSlot) >= GraphicsUtil.player.posX
										+ GraphicsUtil.toFixed(GraphicsUtil.player.bodyBox[0]
												+ GraphicsUtil.player.bodyBox[2]))
									self.grabSlot = 0;
								self.setPosition(GraphicsUtil.player.posX + GraphicsUtil.toFixed(self.grabSlot << 1),
										GraphicsUtil.player.posY - GameConstants.BITE_OFFSET);
							}
							if (self.sprite.isDone()) {
								self.deactivate();
								self.unlink();
							}
							break;

						default:
							break;
						}
						// Moves 1792 world units per frame towards params[2] plus the scroll,
						// unless the player is in state 14; stages 2 to 6 zero the X part.
						if (GraphicsUtil.player.state != 14)
							self.setPosition(self.posX + moveX * 1792, self.posY + scroll);
						break dispatch;
					}

					// Behaviour 2 stays until below the camera's span or its animation has ended,
					// then falls out to the removal below.
					case 2: // '\002'
						self.setPosition(self.posX, self.posY);
						if (self.posY <= GraphicsUtil.cameraY + 92160 && !self.sprite.isDone()) {
							break dispatch;
						}
						break;

					default:
						break dispatch;
					}
					// Reached only from the plain breaks: behaviour 0 after landing and 200 ms, or
					// behaviour 2 when done.
					self.deactivate();
					self.unlink();
				}
			}
			break;
		}

		case 27: // '\033'
		{
			Actor self = this;
			// Runs while not frozen and flag 8 set; params[1] is the phase, 0 through 3.
			if (!hasFlag(4) && !self.isVisible()) {
				Actor player = GraphicsUtil.player;
				switch (self.params[1]) {
				case 0: // '\0'
					// Phase 0 starts on player overlap, or at once when the box has zero or
					// negative size.
					if (player != null && self.collisionBox != null && (self.collisionBox[2] <= 0
							|| self.collisionBox[3] <= 0
							|| GraphicsUtil.overlaps(self.collisionBox, self, player.bodyBox, player))) {
						self.params[1] = 1;
						// The rate is 500 / params[0], so params[0] must not be 0.
						int rate = 500 / self.params[0];
						GraphicsUtil.addSprite(27, 71, rate, GraphicsUtil.toPixel(self.posX), true);
					}
					break;

				case 1: // '\001'
				{
					int height = self.posZ;
					int remaining;
					// Phase 1 lowers posZ by params[0] per second, e.g. 1000 per frame for 20000
					// at a frameTime of 50; at 0 it plays 6, shakes for 1000 and moves to phase 2.
					if ((remaining = height - self.params[0] * GraphicsUtil.frameTime / 1000) <= 0) {
						remaining = 0;
						self.params[1] = 2;
						self.sendCommand(6, 1);
						GraphicsUtil.startShake(1000);
						GraphicsUtil.playSound(27);
					}
					self.setZOrder(remaining);
					break;
				}

				case 2: // '\002'
				{
					int[] area = new int[4];
					area[0] = -25;
					area[1] = -25;
					area[2] = 51;
					area[3] = 51;
					// Only on the animation's middle frame is the player knocked down inside a 51
					// by 51 px square centred on the actor, towards 4096 when the actor is left of
					// the player, else 8192.
					if (self.sprite.frame == self.sprite.getFrameCount() / 2
							&& GraphicsUtil.pointInRectOffset(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
									GraphicsUtil.toPixel(GraphicsUtil.player.posY), area, self)) {
						GraphicsUtil.player.knockDown(2,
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

				// Phase 3 poisons a player whose point lies inside bodyBox, every frame it does.
				case 3: // '\003'
					if (GraphicsUtil.pointInRectOffset(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
							GraphicsUtil.toPixel(GraphicsUtil.player.posY), self.bodyBox, self)) {
						GraphicsUtil.player.poisonWithType(100, 1);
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
				// On a boss level whose level unit is not yet defeated, the projectile goes to
				// stance 4 and is removed this frame.
				if (GraphicsUtil.isBossLevel() && !GraphicsUtil.levelUnit.isDefeated()) {
					self.setStance(4);
				}
				switch (self.params[0]) {
				case 0: // '\0'
				{
					int amount = self.params[4];
					// Direction params[1], params[2] is scaled by speed params[4] with >> 8, e.g.
					// 128 times 2048 >> 8 = 1024 world units.
					int dx = self.params[1] * amount >> 8;
					int dy = self.params[2] * amount >> 8;
					self.setX(self.posX + dx);
					self.setY(self.posY + dy);
					int height = self.params[3];
					int velocity = self.params[5];
					// The arc runs while height or velocity is positive: height gains the scaled
					// velocity plus half the scaled gravity, and velocity loses scaleSpeed(-512)
					// per frame, down to -3072.
					if (height > 0 || velocity > 0) {
						height += scaleSpeed(velocity) + (scaleSpeed(scaleSpeed(-512)) >> 1);
						// velocity falls by scaleSpeed(-512) each frame and is clamped at -3072.
						// Once height is at or below 0 while falling, both reset to 0.
						if ((velocity += scaleSpeed(-512)) < -3072) {
							velocity = -3072;
						}
					}
					self.params[3] = height;
					self.params[5] = velocity;
					// Falling to height 0 or below resets both to 0.
					if ((height != 0 || velocity != 0) && height <= 0 && velocity < 0) {
						self.params[3] = 0;
						self.params[5] = 0;
					}
					int finalHeight = self.params[3];
					if (self.params[5] <= 0) {
						self.setZOrder(0);
					}
					// The companion actor from setup follows this one's X and Y.
					self.attached.setX(self.posX);
					self.attached.setY(self.posY);
					// Landing switches to stance 1 and freezes the companion, which stays linked
					// until stance 4.
					if (finalHeight <= 0) {
						self.setStance(1);
						self.params[3] = 0;
						self.attached.deactivate();
					}
					break;
				}

				case 1: // '\001'
				{
					int amount;
					// Stance 1 slides on at a quarter of params[4]; a quarter of toFixed(2) or
					// less zeroes params[4] and stops it.
					if ((amount = self.params[4] >> 2) <= GraphicsUtil.toFixed(2)) {
						self.params[4] = 0;
					}
					int newX = self.posX;
					int newY = self.posY;
					if (amount > GraphicsUtil.toFixed(2)) {
						newX += self.params[1] * amount >> 8;
						newY += self.params[2] * amount >> 8;
					}
					// The slide step is kept only if the new pixel is not solid.
					if (amount > GraphicsUtil.toFixed(2)
							&& !GraphicsUtil.isSolid(GraphicsUtil.toPixel(newX), GraphicsUtil.toPixel(newY))) {
						self.setX(newX);
						self.setY(newY);
					}
					// params[7] and later params[6] count down in deltaTime before the next
					// stance.
					self.params[7] -= GraphicsUtil.deltaTime;
					if (self.params[7] <= 0) {
						self.setStance(2);
					}
					break;
				}

				case 2: // '\002'
					// Stance 2 makes the same middle-frame knockdown as type 27, then moves to
					// stance 3.
					if (self.sprite.frame == self.sprite.getFrameCount() / 2) {
						int[] area = new int[4];
						area[0] = -25;
						area[1] = -25;
						area[2] = 51;
						area[3] = 51;
						if (GraphicsUtil.pointInRectOffset(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
								GraphicsUtil.toPixel(GraphicsUtil.player.posY), area, self)) {
							GraphicsUtil.player.knockDown(2,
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
					if (GraphicsUtil.pointInRectOffset(GraphicsUtil.toPixel(GraphicsUtil.player.posX),
							GraphicsUtil.toPixel(GraphicsUtil.player.posY), self.bodyBox, self)) {
						GraphicsUtil.player.poisonWithType(100, 1);
					}
					// Stance 3 poisons a player inside bodyBox until params[6] ms have passed.
					self.params[6] -= GraphicsUtil.deltaTime;
					if (self.params[6] <= 0) {
						self.setStance(4);
					}
					break;

				case 4: // '\004'
					self.deactivate();
					// The companion is unlinked and dropped with this actor, so it must still be
					// linked here.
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
				// params[6] holds 0, 1, 2 or 3; startWalk sets 0 and startRun sets 2.
				switch (self.params[6]) {
				case 0: // '\0'
				case 2: // '\002'
					// In states 0 and 2 the current animation is played again with argument 1
					// every frame.
					if (self.sprite != null) {
						self.sendCommand(self.sprite.animation, 1);
					}
					// In state 0 a stunned actor that touches the player while flag 8 is set ends
					// any device wait and hands itself to setNextScreen.
					if (self.params[6] == 0 && self.isStunned() && self.collidesWith(GraphicsUtil.player)) {
						if (!self.isVisible()) {
							if (GraphicsUtil.player.device != null) {
								GraphicsUtil.player.device.cancelWait();
							}
							GraphicsUtil.setNextScreen(self);
						}
					}
					break;
				// State 1 runs startWalk and state 3 runs startRun after the animation ends.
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
				if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
						GraphicsUtil.player)) {
					// Flag 2 fires the trigger once per entry into the box; params[1] to params[5]
					// are the event, scene and hide, show and stop serials.
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
						triggerLinked(self.params[1], self.params[2], self.params[3], self.params[4], self.params[5]);
						// params[6] 0 makes the trigger single-use.
						if (self.params[6] == 0) {
							self.deactivate();
						}
					}
				} else if (self.hasFlag(2)) {
					// Leaving the box clears flag 2, re-arming the trigger.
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
				// Up to three serials in params[0] to params[2] are checked; serials that find
				// nothing are skipped.
				for (int index = 0; index < 3; index++) {
					Actor linked;
					if ((linked = findBySerial(self.params[index])) != null) {
						int flag = -1;
						boolean expected = true;
						// params[3] picks the test: 0 needs flag 2 set, 1 needs it clear, 2 needs
						// flag 4 set.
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
						// params[9] ends up with the flags of the last actor examined.
						self.params[9] = linked.flags;
						// A mismatch ends the loop with nothing met; otherwise the result reflects
						// the last actor found.
						if (actual != expected) {
							satisfied = 0;
							break;
						}
						satisfied = 1;
					}
				}
				// Fires params[4] to params[8] through triggerLinked, then freezes so it fires
				// once.
				if (satisfied != 0) {
					triggerLinked(self.params[4], self.params[5], self.params[6], self.params[7], self.params[8]);
					self.deactivate();
				}
			}
			break;
		}

		case 64: // '@'
		{
			Actor self = this;
			if (self.params[1] == 0) {
				// params[2] 1 needs the player in the box and key 5 or 11; params[2] 0 waits for
				// flag 8 to be set from elsewhere, such as a triggerLinked hide.
				if (self.params[2] == 1) {
					if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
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
				// Phase 1 moves to 2 when its animation ends.
				if (self.sprite.isDone()) {
					self.setState(2);
				}
			} else if (self.params[1] == 2) {
				self.params[11] += GraphicsUtil.frameTime;
				// Phase 2 counts params[11] in ms and goes to 3 after params[7] ms; a negative
				// params[7] keeps it in phase 2.
				if (self.params[7] >= 0 && self.params[11] > self.params[7]) {
					self.setState(3);
				}
			} else if (self.params[1] == 3 && self.sprite.isDone()) {
				// Phase 3 returns to 0 when its animation ends; setState shows the actor again on
				// each change.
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
			if (GraphicsUtil.overlaps(self.collisionBox, self, GraphicsUtil.player.bodyBox,
					GraphicsUtil.player)) {
				// Flag 2 limits the level change to once per entry into the box. deactivate runs
				// before loadLevel.
				if (!self.hasFlag(2)) {
					self.setFlag(2, true);
					self.deactivate();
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
			// Type 66 runs in updateAi.
			updateAi();
			break;

		case 67: // 'C'
		{
			Actor self = this;
			if (hasFlag(4)) {
				break;
			}
			// A kind-4 zone still more than 92160 world units below the camera and not done keeps
			// scrollRelease false.
			if (self.params[0] == 4 && GraphicsUtil.cameraY < self.posY - 92160 && !self.hasFlag(2)) {
				GraphicsUtil.scrollRelease = false;
			}
			// The zone is active while cameraY lies between posY and posY plus the box height;
			// params[0] selects the kind.
			if (GraphicsUtil.cameraY <= self.posY + GraphicsUtil.toFixed(self.collisionBox[3])
					&& GraphicsUtil.cameraY >= self.posY) {
				// Kind 0 sets the scroll area from the box and the scroll speed from params[1]
				// each active frame.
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
				// Kinds 3, 5 and 6 set player state 106, markedFlag or lockedFlag once per entry,
				// using flag 2.
				if (self.params[0] == 3 && !self.hasFlag(2)) {
					GraphicsUtil.player.state = 106;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
				if (self.params[0] == 4 && !self.hasFlag(2)) {
					// Kind 4: within 48 px of its top the camera is pinned to posY plus the box
					// height minus 92160, and the player moves by the same delta so its screen
					// position holds.
					if (GraphicsUtil.cameraY <= self.posY + GraphicsUtil.toFixed(48)) {
						GraphicsUtil.scrollDelta = GraphicsUtil.cameraY
								- (self.posY + GraphicsUtil.toFixed(self.collisionBox[3]) - 92160);
						GraphicsUtil.cameraY = self.posY + GraphicsUtil.toFixed(self.collisionBox[3]) - 92160;
						GraphicsUtil.player.setPosition(GraphicsUtil.player.posX,
								GraphicsUtil.player.posY - GraphicsUtil.scrollDelta);
					}
					// The pin holds until scrollRelease is set, then kind 4 marks itself done and
					// clears the delta.
					if (!self.hasFlag(2) && GraphicsUtil.scrollRelease) {
						GraphicsUtil.scrollRelease = false;
						self.setFlag(2, true);
						GraphicsUtil.scrollDelta = 0;
					}
				}
				if (self.params[0] == 5 && !self.hasFlag(2)) {
					GraphicsUtil.player.markedFlag = true;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
				if (self.params[0] == 6 && !self.hasFlag(2)) {
					GraphicsUtil.player.lockedFlag = true;
					if (!self.hasFlag(2)) {
						self.setFlag(2, true);
					}
				}
			} else if (self.params[0] != 4) {
				// Leaving the zone re-arms every kind except 4, which stays done once released.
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
			// Fires once, when on screen with flag 8 set: sprite kind 16 plus params[0], start
			// params[1], rate params[2], repeat when params[3] is nonzero.
			int bulletType = 16 + self.params[0];
			int startPosition = self.params[1];
			int rate = self.params[2];
			boolean repeat = self.params[3] != 0;
			GraphicsUtil.addSprite(bulletType, startPosition, rate, GraphicsUtil.toPixel(self.posX), repeat);
			self.deactivate();
			break;
		}

		default:
			break;
		}
		// Runs after every normal exit from the switch, including break dispatch from type 25.
		followAnchor();
	}

    int getSpeed() {
        int rate;
        // The rate is deltaTime, or 10/16 of it unless fastMode is on and flag 256 clear, e.g. 32
        // becomes 20.
        if (GraphicsUtil.fastMode && !hasFlag(256)) {
            rate = GraphicsUtil.deltaTime;
        } else {
            rate = GraphicsUtil.deltaTime * 10 / 16;
        }
        if (sprite != null) {
            sprite.setSpeed(rate);
        }
        if (overlayAnim != null) {
            overlayAnim.setSpeed(rate);
        }
        return rate;
    }

    /**
     * Flag 4 marks the actor frozen. drawActor then skips it unless it is stale, and followers of
     * this actor detach on their next follow.
     */
    void deactivate() {
        // With a bodyBox, applyObjectFlag(this, 1, false) runs first. The actor stays linked; halt
        // also unlinks.
        if (bodyBox != null) {
            GraphicsUtil.applyObjectFlag(this, 1, false);
        }
        setFlag(4, true);
    }

    /**
     * Flag 8 set; type 13 also calls applyObjectFlag with 0, and show calls it with 1.
     */
    final void hide() {
        setFlag(8, true);
        if (type == 13) {
            GraphicsUtil.applyObjectFlag(this, 0, false);
        }
    }

    final void show() {
        setFlag(8, false);
        if (type == 13) {
            GraphicsUtil.applyObjectFlag(this, 1, false);
        }
    }

    final boolean isHidden() {
        return hasFlag(8);
    }

    /**
     * True while flag 8 is clear, i.e. after show; hide makes it false, and much of update runs
     * only when it is false.
     */
    final boolean isVisible() {
        return !hasFlag(8);
    }

    final boolean isFrozen() {
        return hasFlag(4);
    }

    public final void detachOwner() {
        // -1 is never found by findBySerial, so the owner and the offsets are both cleared.
        attachTo(-1, 0, 0, 0, 0);
    }

    /**
     * The first argument is looked up with findBySerial. If nothing is found, the owner and the
     * offsets are both cleared. An existing attachData array is reused rather than reallocated.
     */
    public final void attachTo(int ownerSerial, int boxX, int boxY, int boxWidth, int boxHeight) {
        Actor a = Actor.findBySerial(ownerSerial);
        if (a == null) {
            owner = null;
            attachData = null;
        } else {
            owner = a;
            if (attachData == null) {
                attachData = new int[6];
            }
            // Multiplying by 240 and dividing by 240 returns the toFixed value as long as the
            // product stays within int range.
            attachData[0] = GraphicsUtil.toFixed(boxX) * 240 / 240;
            attachData[1] = GraphicsUtil.toFixed(boxY) * 240 / 240;
            attachData[2] = GraphicsUtil.toFixed(boxWidth) * 240 / 240;
            attachData[3] = GraphicsUtil.toFixed(boxHeight) * 240 / 240;
            // The owner's present position is saved, so followAnchor applies only later owner
            // moves.
            attachData[4] = owner.posX;
            attachData[5] = owner.posY;
        }
    }

    public final void followAnchor() {
        if (owner == null) {
            return;
        }
        // detachOwner may clear attachData, so the null check must come after it.
        if (owner.hasFlag(4)) {
            // A frozen owner detaches this actor.
            detachOwner();
        }
        if (attachData == null) {
            return;
        }
        int xAdd = owner.posX - attachData[4];
        int yAdd = owner.posY - attachData[5];
        // Adds the owner's displacement since the last call, e.g. an owner 5000 units further
        // right moves this actor 5000 too, then clamps it into the owner's box.
        posX += xAdd;
        // posX and posY are written directly, so the setPosition that follows raises flag 1 only
        // when the clamp changes them.
        posY += yAdd;
        attachData[4] = owner.posX;
        attachData[5] = owner.posY;
        // Keep the actor inside the box given relative to the owner
        setPosition(Math.min(Math.max((owner.posX + attachData[0]), posX), owner.posX + attachData[0] + attachData[2]),
                Math.min(Math.max((owner.posY + attachData[1]), posY), owner.posY + attachData[1] + attachData[3]));
    }

    void moveTo(int targetX, int targetY, int speed, int moveType) {
        // A new bounds array is made on every call; advancePath uses it from the next update.
        bounds = new int[4];

        // -1 keeps that axis at its present position; other targets are pixels converted with
        // toFixed.
        if (targetX == -1) {
            bounds[0] = posX;
        } else {
            bounds[0] = GraphicsUtil.toFixed(targetX);
        }

        if (targetY == -1) {
            bounds[1] = posY;
        } else {
            bounds[1] = GraphicsUtil.toFixed(targetY);
        }

        int deltaX = bounds[0] - posX;
        int deltaY = bounds[1] - posY;
        int distance = GraphicsUtil.distance(deltaX, deltaY);

        bounds[2] = 0;
        bounds[3] = 0;

        int actualSpeed = GraphicsUtil.toFixed(Math.abs(speed));

        // With a speed, the velocity points at the target with magnitude speed px per second,
        // split by deltaX and deltaY over distance.
        if (actualSpeed != 0 && distance != 0) {
            bounds[2] = actualSpeed * deltaX / distance;
            bounds[3] = actualSpeed * deltaY / distance;
        } else if (moveType > 0) {
            // With no speed, a positive moveType is the duration in ms, e.g. deltaX 10000 over 500
            // gives 20000 per second.
            bounds[2] = deltaX * 1000 / moveType;
            bounds[3] = deltaY * 1000 / moveType;
        } else {
            // With neither, both velocities are Integer.MAX_VALUE.
            bounds[2] = Integer.MAX_VALUE;
            bounds[3] = Integer.MAX_VALUE;
        }
    }

    boolean advancePath() {
        boolean reached = false;
        int nextX = 0;
        int nextY = 0;
        // No path means arrived, so update carries on as normal.
        if (bounds == null) {
            reached = true;
        } else {
            int deltaX = bounds[0] - posX;
            int deltaY = bounds[1] - posY;
            // Steps are computed in long so velocity times deltaTime cannot overflow int, e.g.
            // 20000 per second at 50 ms gives 1000.
            int stepX = (int) ((long) bounds[2] * GraphicsUtil.deltaTime / 1000);
            int stepY = (int) ((long) bounds[3] * GraphicsUtil.deltaTime / 1000);

            nextX = posX;
            nextY = posY;

            // An axis within one step of the target snaps onto it; otherwise it moves by a step.
            if (Math.abs(deltaX) > Math.abs(stepX)) {
                nextX += stepX;
            } else {
                nextX = bounds[0];
            }

            if (Math.abs(deltaY) > Math.abs(stepY)) {
                nextY += stepY;
            } else {
                nextY = bounds[1];
            }

            setPosition(nextX, nextY);

            // Arrival is judged in whole pixels, and clears the path.
            if ((GraphicsUtil.toPixel(bounds[0]) == GraphicsUtil.toPixel(posX))
                    && (GraphicsUtil.toPixel(bounds[1]) == GraphicsUtil.toPixel(posY))) {
                bounds = null;
                reached = true;
            }
        }
        return reached;

    }

    private void emitAttack(int cx, int cy, int range, int effect, boolean posing, int chance) {
        // cx and cy arrive in emitAttackAt as its range and effect parameters, which pass to
        // inRange as the direction mask and the width; range becomes the height.
        emitAttackAt(GraphicsUtil.toPixel(posX), GraphicsUtil.toPixel(posY), cx, cy, range, 30, posing, chance);
    }

    private static void emitAttackAt(int px, int py, int range, int effect, int duration, int accuracy, boolean player, int chance) {
        Actor a = activeList[0];

        while (a != null) {
            // The successor is read first, so the walk continues however the current actor is
            // changed.
            Actor next = a.next;

            if (a.type == 12) {
                CombatUnit unit = (CombatUnit) a;
                // A hit needs a CombatUnit not defeated, dead or striking inside the zone; takeHit
                // receives 3, the direction mask and 30.
                if ((!unit.isDefeated())
                        && (!unit.isDead())
                        && (!unit.isStriking())
                        && (inRange(px, py, unit, range, effect, duration))) {
                    unit.takeHit(3, range, 30);
                }
            } else if ((a.type == 14) && (a.isIdle())
                    && (inRange(px, py, a, range, effect, duration))) {
                // Unfrozen, hidden type-14 objects with carry state 0 in the zone go to state 1,
                // which plays params[0] and spawns their contents when it ends.
                a.setCarryState(1);
            }
            a = next;
        }
        // The player is tested only when requested, then knocked down with the direction mask and
        // the given chance.
        if (player
                && (inRange(px, py, GraphicsUtil.player, range, effect, duration))) {
            GraphicsUtil.player.knockDown(2, range, chance);
        }
    }


    /**
     * Flag 64 always skips the update. Flag 4 skips it unless the actor is stale. redrawTilesOver
     * runs for every actor that gets past these two returns, including cases that break early.
     */
    public void drawActor() {
        if (hasFlag(4) && (!stale)) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }

        // Screen coordinates are computed before any case draws.
        updateScreenPos();
        switch (type) {
            case 5: {
                // Type 5 draws every frame with palette animIndex.
                sprite.sprite.selectPalette(animIndex);
                sprite.x = anchorX;
                sprite.y = anchorY;
                sprite.tick();
                break;
            }
            case 13: {
                // Type 13 draws only while flag 8 is set.
                if (!isVisible()) {
                    if (sprite != null) {
                        // Ids 64 and 65 switch to table 51 and start a timer. A timerStart value of
                        // 0 means no timer is running.
                        if (sprite.animation == 64) {
                            // Animations 64 and 65 switch to sheet 51, playing 3 or 4, and start
                            // the timer.
                            sprite.sprite = GraphicsUtil.spriteSheets[51];
                            sprite.play(3, -1);
                            timerStart = System.currentTimeMillis();
                        }
                        if (sprite.animation == 65) {
                            sprite.sprite = GraphicsUtil.spriteSheets[51];
                            sprite.play(4, -1);
                            timerStart = System.currentTimeMillis();
                        }
                        sprite.sprite.selectPalette(animIndex);
                        // On sheet 51 with an animation other than 3 or 4 the sprite keeps its old
                        // position.
                        if ((sprite.sprite != GraphicsUtil.spriteSheets[51]) || (sprite.animation == 3) || (sprite.animation == 4)) {
                            sprite.x = anchorX;
                            sprite.y = anchorY;
                        }
                        // The timer uses wall-clock time, so it keeps running while levelIndex is
                        // not 0. The switch to id 66 happens on the first frame back at level 0:
                        // after 3000 ms for id 3, or 2000 ms for id 4.
                        if ((timerStart != 0)
                                && (GraphicsUtil.levelIndex == 0)
                                && (sprite.animation == 3)
                                && (System.currentTimeMillis() - timerStart >= 3000L)) {
                            timerStart = 0L;
                            sprite.sprite = GraphicsUtil.spriteSheets[27];
                            sprite.play(66, -1);
                        }
                        if ((timerStart != 0)
                                && (GraphicsUtil.levelIndex == 0)
                                && (sprite.animation == 4)
                                && (System.currentTimeMillis() - timerStart >= 2000L)) {
                            timerStart = 0L;
                            sprite.sprite = GraphicsUtil.spriteSheets[27];
                            sprite.play(66, -1);
                        }
                        sprite.tick();
                    }
                    if (overlayAnim != null) {
                        overlayAnim.sprite.selectPalette(0);
                        overlayAnim.x = anchorX;
                        overlayAnim.y = anchorY;
                        overlayAnim.tick();
                    }
                }
                break;
            }
            case 14: {
                // Held objects are skipped here.
                if (isHeld()) {
                    break;
                }

                // In carry state 5 the object is drawn through drawAt with the hold offsets.
                if (params[4] == 5) {
                    drawAt(anchorX, anchorY);
                } else {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    // With flag 8, params[5] nonzero and a pending command, the highlighted
                    // drawDefault is used.
                    if (hasFlag(8) && (params[5] != 0) && (GraphicsUtil.pendingCommand != -1)) {
                        drawDefault();
                    } else {
                        sprite.tick();
                    }
                }
                break;
            }
            case 15: {
                sprite.x = anchorX;
                sprite.y = anchorY;
                // Type 15 highlights when params[5] is nonzero and a command is pending.
                if ((params[5] != 0) && (GraphicsUtil.pendingCommand != -1)) {
                    drawDefault();
                } else {
                    sprite.tick();
                }
                break;
            }
            case 16: {
                if (hasFlag(4)) {
                    break;
                }
                if (isVisible()) {
                    break;
                }
                // Type 16 draws only while flag 8 is set and params[0] is -1, the same rule its
                // update uses; params[7] picks the highlight.
                if (params[0] != -1) {
                    break;
                }

                sprite.x = anchorX;
                sprite.y = anchorY;
                if ((params[7] != 0) && (GraphicsUtil.pendingCommand != -1)) {
                    drawDefault();
                } else {
                    sprite.tick();
                }
                break;
            }
            case 17: {
                sprite.x = anchorX;
                sprite.y = anchorY;
                sprite.tick();
                break;
            }
            case 19: {
                if (sprite != null) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 20: {
                // Type 20 is not drawn on levels 0, 1, 5 and 6.
                if ((!hasFlag(4))
                        && (sprite != null)
                        && (GraphicsUtil.levelIndex != 0)
                        && (GraphicsUtil.levelIndex != 6)
                        && (GraphicsUtil.levelIndex != 5)
                        && (GraphicsUtil.levelIndex != 1)) {
                            sprite.sprite.selectPalette(animIndex);
                            sprite.x = anchorX;
                            sprite.y = anchorY;
                            sprite.tick();
                        }
                break;
            }
            case 21: {
                if ((!hasFlag(4)) && (sprite != null)) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 23: {
                // Palette 3 in modes 3 and 8 while cooldown and health are positive, otherwise 1
                // or 2; mode 4 always uses 3.
                if (sprite != null) {
                    // In modes 3 and 8, frame 3 is shown while cooldown and health are both
                    // positive. Mode 4 always shows frame 3. Other modes keep the current frame.
                    switch (mode) {
                        case 3: {
                            if ((cooldown > 0) && (health > 0)) {
                                sprite.sprite.selectPalette(3);
                            } else {
                                sprite.sprite.selectPalette(1);
                            }
                            break;
                        }
                        case 4: {
                            if ((cooldown > 0) && (health > 0)) {
                                sprite.sprite.selectPalette(3);
                            } else {
                                sprite.sprite.selectPalette(3);
                            }
                            break;
                        }
                        case 8: {
                            if ((cooldown > 0) && (health > 0)) {
                                sprite.sprite.selectPalette(3);
                            } else {
                                sprite.sprite.selectPalette(2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                // On levels 1 and 6, mode 3 sets debugMode.
                if ((GraphicsUtil.levelIndex != 1)
                        && (GraphicsUtil.levelIndex != 6)) {
                    break;
                }
                if (mode == 3) {
                    debugMode = true;
                }
                break;
            }
            case 24: {
                // Skipped in modes 3, 4 and 8, in mode 9 with sequenceStep 0, and in mode 11 with hazardPhase
                // 0.
                if ((!isVisible())
                        && (isOnScreen())
                        && (mode != 4)
                        && (mode != 3)
                        && (mode != 8)
                        && (((mode != 9) || (sequenceStep != 0)))
                        && (((mode != 11) || (hazardPhase != 0)))) {
                            if (sprite != null) {
                                // Mode 1 uses palette 1, mode 7 palette 2, modes 0 and 2 palette
                                // 0, and others animIndex.
                                if (mode == 1) {
                                    sprite.sprite.selectPalette(1);
                                } else if (mode == 7) {
                                    sprite.sprite.selectPalette(2);
                                } else if ((mode != 0) && (mode != 2)) {
                                    sprite.sprite.selectPalette(animIndex);
                                } else {
                                    sprite.sprite.selectPalette(0);
                                }

                                sprite.x = anchorX;
                                sprite.y = anchorY;
                                sprite.tick();
                            }
                        }
                break;
            }
            case 25: {
                if ((isOnScreen()) && (sprite != null)) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 27: {
                if ((!hasFlag(4)) && (!isVisible()) && (sprite != null)) {
                    // Phase 1 of type 27 draws a shadow under the falling actor.
                    if (1 == params[1]) {
                        // Shadow under the actor, narrower the higher it is
                        int range = GraphicsUtil.toPixel(posZ);
                        // Width is 10 px on the ground and 1 px less per 50 px of height, never
                        // below 1: 200 px gives 6.
                        if (range <= 0) {
                            range = 10;
                        } else {
                            range = 10 - (range / 50);
                        }
                        if (range <= 0) {
                            range = 1;
                        }
                        int startX = anchorX - range;
                        int startY = anchorY;
                        // Each later pair of lines is 2 px narrower; width 10 gives 10 px at the
                        // centre, 8 px one row above and below, and 6 px two rows away.
                        GraphicsUtil.drawLine(GraphicsUtil.screenGraphics, startX, startY, startX + range - 1, startY, 1610612736, 255, 255);
                        for (int i = 1; i < range / 2; i++) {
                            startX += 1;
                            range -= 2;
                            GraphicsUtil.drawLine(GraphicsUtil.screenGraphics, startX, startY - i, startX + range - 1, startY - i, 1610612736, 255, 255);
                            GraphicsUtil.drawLine(GraphicsUtil.screenGraphics, startX, startY + i, startX + range - 1, startY + i, 1610612736, 255, 255);
                        }
                    }
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    // The sprite is raised by its height, while the shadow stays at ground level.
                    sprite.y = anchorY - GraphicsUtil.toPixel(posZ);
                    sprite.tick();
                }
                break;
            }
            case 28: {
                if ((!hasFlag(4)) && (sprite != null)) {
                    sprite.x = anchorX;
                    // Type 28 is raised by its arc height in params[3].
                    sprite.y = anchorY - GraphicsUtil.toPixel(params[3]);
                    sprite.tick();
                }
                break;
            }
            case 29: {
                if (hasFlag(4)) {
                    break;
                }
                if (isVisible()) {
                    break;
                }
                if (sprite == null) {
                    break;
                }
                // Type 29 draws only while a command is pending.
                if (GraphicsUtil.pendingCommand == -1) {
                    break;
                }

                sprite.sprite.selectPalette(animIndex);
                sprite.x = anchorX;
                sprite.y = anchorY;
                sprite.tick();

                int camX = GraphicsUtil.toPixel(GraphicsUtil.cameraX);
                int camY = GraphicsUtil.toPixel(GraphicsUtil.cameraY);
                // Then replays each step stored by addStep: params[0] entries of x, y and
                // animation from params[1], in world pixels with the camera subtracted.
                int end = 1 + (params[0] * 3);
                for (int i = 1; i < end; i += 3) {
                    int x = params[i] - camX;
                    int y = params[i + 1] - camY;
                    int z = params[i + 2];
                    sprite.x = x;
                    sprite.y = y;
                    // The same sprite is reused for each step, so its animation ends on the last
                    // one.
                    sprite.play(z, -1);
                    sprite.tick();
                }
                break;
            }
            case 60: {
                if (sprite != null) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 61:
            case 62: {
                if ((!isVisible()) && (sprite != null)) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 63: {
                // Type 63 draws while flag 8 is set or while stale, and highlights when params[8]
                // is nonzero.
                if ((!hasFlag(4)) && ((!isVisible()) || stale) && (sprite != null)) {
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    if ((params[8] != 0)
                            && (GraphicsUtil.pendingCommand != -1)) {
                                drawDefault();
                            } else {
                                sprite.tick();
                            }
                }
                break;
            }
            case 64: {
                sprite.sprite.selectPalette(animIndex);
                sprite.x = anchorX;
                sprite.y = anchorY;
                // Type 64 highlights while flag 8 is set, params[12] is nonzero and a command is
                // pending.
                if (hasFlag(8)
                        && (params[12] != 0)
                        && (GraphicsUtil.pendingCommand != -1)) {
                            drawDefault();
                        } else {
                            sprite.tick();
                        }
                break;
            }
            case 65: {
                if ((!isVisible()) && (sprite != null)) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            case 66: {
                // Type 66 is hidden while params[0] is 6 and params[2] is negative.
                if ((!isVisible()) && ((params[0] != 6) || (params[2] >= 0)) && (sprite != null)) {
                    sprite.sprite.selectPalette(animIndex);
                    sprite.x = anchorX;
                    sprite.y = anchorY;
                    sprite.tick();
                }
                break;
            }
            default:
                break;
        }
        // Runs for every actor that passed the early returns, whatever its type did.
        GraphicsUtil.redrawTilesOver(this);
    }

    final void drawDefault() {

        // Draws the highlight blending white and grey, with tint 63 on the second pass.
        drawFrame(0xffffff, 0xaaaaaa, 63);
    }

    final void drawFrame(int paletteA, int paletteB, int tint) {

        // Effect 8 is configured before the first draw.
        GraphicsUtil.setFlag(8);
        GraphicsUtil.effectParams[8][1] = -128;
        GraphicsUtil.effectParams[8][2] = 255;
        // Blend position cycles through 0, 10 and so on up to 90 with animTick.
        GraphicsUtil.effectParams[8][3] = GraphicsUtil.blendColor(paletteA, paletteB, GraphicsUtil.animTick % 10 * 10);
        sprite.draw();
        // The second pass draws after nextFrame with the tint set.
        GraphicsUtil.nextFrame();
        sprite.tint = tint;
        sprite.draw();
        // The tint is reset to -1 so later draws of this sprite are plain.
        sprite.tint = -1;
    }

    /**
     * Set actor's position to screen position, taking into account camera pan.
     */
    final void updateScreenPos() {

        // Both values are converted to pixels before subtracting, so each is rounded on its own.
        anchorX = GraphicsUtil.toPixel(posX) - GraphicsUtil.toPixel(GraphicsUtil.cameraX);
        anchorY = GraphicsUtil.toPixel(posY) - GraphicsUtil.toPixel(GraphicsUtil.cameraY);
    }

    private long sortKey() {

        // Packs the cell values into one long with posZ above bit 40, Y at bits 20 to 39 and X
        // in the low 20 bits, e.g. posZ 2, Y 3, X 5 gives (2<<40)+(3<<20)+5. Ordering holds
        // only while each cell value stays between 0 and 1048575.
        return ((long) GraphicsUtil.toPixel(posZ) << 40) + ((long) GraphicsUtil.toPixel(posY) << 20) + GraphicsUtil.toPixel(posX);
    }

    /**
     * Choose random action based upon a given list of options; chance given
     * as a percentage.
     * 
     * @param options
     * @param chance
     */
    final void chooseRandomAction(int[] options, int chance) {

        // An existing plan is kept; a new one is only chosen when none is pending.
        if (hasPending()) {
            return;
        }

        int choice = -1;
        // With chance percent a random option becomes the key; otherwise the key is -1, which
        // drawTooltips skips.
        if (GraphicsUtil.randomRange(0, 100) < chance) {
            // Choose a random value from given options.
            choice = options[GraphicsUtil.randomRange(0, options.length)];
        }
        // Every plan made here lasts 3000 ms.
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

        // A new array each call replaces any earlier plan.
        plannedAction = new int[4];

        plannedAction[0] = key;
        // A negative delay becomes Integer.MAX_VALUE, so tickPending keeps the plan for that many
        // ms.
        plannedAction[1] = (delay < 0) ? Integer.MAX_VALUE : delay;
        plannedAction[2] = a;
        plannedAction[3] = b;
    }

    final void clearPending() {
        plannedAction = null;
    }

    /**
     * Get whether actor has a planned follow-up action.
     * 
     * @return
     */
    final boolean hasPending() {

        return plannedAction != null;
    }

    /**
     * Draws a speech bubble with the given text above the actor, kept within the screen.
     */
    final void showTooltip(String subTitle, int xOffset, int yOffset) {

        Sprite font = GraphicsUtil.spriteSheets[5];

        // Text is wrapped to 290 px before it is measured.
        subTitle = font.wrapString(subTitle, 290);
        // measureText fills Sprite.maxLineWidth and Sprite.measuredHeight, so it must run before the box
        // size is read.
        font.measureText(subTitle, null);

        // 8 px of padding on each side, with a minimum box of 45 by 30.
        int boxWidth = Math.max(Sprite.maxLineWidth + 16, 45);
        int boxHeight = Math.max(Sprite.measuredHeight + 16, 30);

        // getBounds must return a box, so the actor needs a sprite with an animation.
        int[] box = getBounds();

        // The box is centred on anchorX plus xOffset and sits 8 px above the sprite's height, plus
        // yOffset.
        int dx = anchorX - (boxWidth / 2) + xOffset;
        int dy = (anchorY - (box[3] - box[1]) - boxHeight - 8) + yOffset;

        int minY = 0, maxY = 360;

        // With a tooltip target shown, 37 px at the top and bottom are kept free.
        if (GraphicsUtil.tooltipEnabled() && GraphicsUtil.tooltipTarget != -1) {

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
        // Horizontal clamp to the 640 px screen, e.g. width 100 at anchorX 10 gives dx -40, moved
        // to 0.
        if (dx < 0) {
            dx = 0;
        }
        if ((dx + boxWidth) > 640) {
            dx = 640 - boxWidth;
        }

        // A black box with a white one 2 px inside it gives a 2 px border.
        GraphicsUtil.screenGraphics.setColor(0x000000);
        GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, dx, dy, boxWidth, boxHeight);
        GraphicsUtil.screenGraphics.setColor(0xffffff);
        GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, dx + 2, dy + 2, boxWidth - 4, boxHeight - 4);

        // draw speech-bubble end
        atlas.drawFrame(GraphicsUtil.screenGraphics, 0, dx + boxWidth - 24, dy + boxHeight, 1, 0, 0);

        font.selectPalette(3);
        font.drawTextLine(GraphicsUtil.screenGraphics, subTitle, dx + (boxWidth / 2), dy + (boxHeight / 2), 3, true);
    }

    final void tickPending() {

        if (!hasPending()) {
            return;
        }

        // Counts down by frameTime each update.
        plannedAction[1] -= GraphicsUtil.frameTime;
        if (plannedAction[1] <= 0) {

            // An expired plan with a negative key is dropped.
            if (plannedAction[0] < 0) {
                plannedAction = null;
                return;
            }
            // An expired plan with a real key becomes key -1 for 10000 ms, which keeps hasPending
            // true, so chooseRandomAction picks nothing new in that time.
            setPending(-1, 10000, 0, 0);
        }
    }

    static void loadSkin() {
        // Must run before showTooltip, which draws from atlas.
        atlas = GraphicsUtil.spriteSheets[12];
    }

    /**
     * Call once finished, to cap memory usage.
     */
    static void clearSkin() {

        // After this, showTooltip cannot draw until loadSkin runs again.
        atlas = null;
    }

    public final void setAnimation(Sprite sheet, int anim) {

        // The overlay Animation is created once and reused; each call replaces its sheet and plays
        // anim with argument -1.
        if (overlayAnim == null) {
            overlayAnim = new Animation();
        }

        overlayAnim.setSprite(sheet);
        overlayAnim.play(anim, -1, true);
    }

    public final boolean isTrapped() {

        // Type 13 gets params only from initState for sheet 31 action codes, so this marks those
        // actors.
        if ((type == 13) && (params != null)) {
            return true;
        }

        return false;
    }

    public final void startDying() {

        // A current state of 2 means the dying state was already reached.
        if (params[2] == 2) {
            return;
        }
        // Sets target state 2 and action 18; update case 13 plays 50 once this animation ends.
        params[3] = 2;
        params[1] = 18;
        sendCommand(params[1], 1);
        GraphicsUtil.playSound(26);
    }

    public final void updateCountdown() {

        // Acts only when the current state has caught up with the target and is not 2.
        if (params[3] == params[2]) {
            if (params[2] != 2) {

                // Each call costs 5: health 50 goes to 45, below 50, so the target becomes 1;
                // health 5 goes to 0 and dying starts.
                health -= 5;
                if (health <= 0) {
                    startDying();
                } else if (health < 50) {
                    params[3] = 1;		// show imminence
                }

                // Unless dying, the next animation in the sequence plays.
                if (params[3] < 2) {
                    sendCommand(params[1] + 1, 1); // -> switch to next animation
                }
            }
        }
    }

    static void triggerLinked(int eventId, int sceneId, int hideSerial, int showSerial, int stopSerial) {

        // The event and scene run first, then the hide, show and stop serials; serials that find
        // nothing are skipped.
        GraphicsUtil.executeEvent(GraphicsUtil.findEvent(eventId));
        GraphicsUtil.startScene(GraphicsUtil.findSceneIndex(sceneId));

        Actor lb = null;
        if ((lb = findBySerial(hideSerial)) != null) {
            lb.hide();
        }
        if ((lb = findBySerial(showSerial)) != null) {
            lb.show();
        }
        if ((lb = findBySerial(stopSerial)) != null) {
            lb.deactivate();
        }
    }

    final boolean isStunned() {

        // True when either params[4] or params[5] is positive.
        if ((params[4] <= 0) && (params[5] <= 0)) {
            return false;
        }

        return true;
    }

    final boolean collidesWith(Player ent) {

        if ((ent == null) || (collisionBox == null)) {
            return false;
        }

        // Not stunned, flag 8 set and params[6] 0 never collides.
        if (!isStunned() && (hasFlag(8) && (params[6] == 0))) {
            return false;
        }

        return GraphicsUtil.overlaps(collisionBox, this, ent.bodyBox, ent);
    }

    final void startWalk() {

        if (sprite == null) {
            return;
        }

        // Plays params[1], marks state 0 and calls applyObjectFlag with 1; startRun plays
        // params[2], marks 2 and uses 0.
        sendCommand(params[1], 1);

        params[6] = 0;

        GraphicsUtil.applyObjectFlag(this, 1, false);
    }

    final void startRun() {

        if (sprite == null) {
            return;
        }
        sendCommand(params[2], 1);

        params[6] = 2;

        GraphicsUtil.applyObjectFlag(this, 0, false);
    }

    final boolean updateAction() {

        int slot = -1;

        // With flag 8 set, state 2 plays params[1], becomes state 1 and plays a sound chosen by
        // sheet; the result then only depends on having a sprite.
        if (hasFlag(8)) {
            if (sprite != null) {
                if (params[6] == 2) {
                    sendCommand(params[1], 1);
                    params[6] = 1;
                    if (sprite.sprite == GraphicsUtil.spriteSheets[16] || sprite.sprite == GraphicsUtil.spriteSheets[31]) {
                        GraphicsUtil.playSound(22);
                    } else if (sprite.sprite == GraphicsUtil.spriteSheets[32]) {
                        GraphicsUtil.playSound(24);
                    }
                }
                return true;
            }
            return false;
        }

        // Otherwise a held item params[3] opens a dialog built from string 52 and field 3 of the
        // item's template.
        if ((slot = GraphicsUtil.player.findItemSlot(params[3])) >= 0) {

            int nameIndex = GraphicsUtil.getActorTemplateValue(params[3], 3);

            GraphicsUtil.showDialog(GraphicsUtil.formatString(GraphicsUtil.getStringEntry(52), GraphicsUtil.formatTagged(GraphicsUtil.getStringEntry(nameIndex), 1)), this, slot);

        } else if (params[7] >= 0) {

            // Without the item, text params[7] shows for 5000 ms if set, else text 62.
            GraphicsUtil.showTextDefault(params[7], 5000);

        } else {
            GraphicsUtil.showText(62, 5000, true);
        }

        return true;
    }

    /**
     * Copies the flags of linked actors into the parameters of every type 62 actor.
     */
    public static void linkTargets() {

        // Keeps params[9] to params[11] of each type-62 actor in step with its linked actors'
        // flags; serials that find nothing leave the old values.
        for (Actor target = activeList[0]; target != null; target = target.next) {

            if (target.type != 62) {
                continue;
            }

            Actor linked = null;

            if ((linked = findBySerial(target.params[0])) != null) {
                target.params[9] = linked.flags;
            }
            if ((linked = findBySerial(target.params[1])) != null) {
                target.params[10] = linked.flags;
            }
            if ((linked = findBySerial(target.params[2])) != null) {
                target.params[11] = linked.flags;
            }
        }
    }

    final boolean canAttack(Player ent) {

        // No player, no collisionBox, or params[1] -1 never attacks.
        if ((ent == null) || (collisionBox == null) || (params[1] == -1)) {
            return false;
        }

        // With flag 8 set only the overlap counts.
        if (hasFlag(8)) {
            return GraphicsUtil.overlaps(collisionBox, this, ent.bodyBox, ent);
        }

        // params[1] 2 needs params[12] positive and a sprite not already on animation params[10].
        if (params[1] == 2 && (params[12] <= 0 || sprite != null && sprite.animation == params[10])) {
            return false;
        }

        if ((params[1] == 0) && isVisible() && (params[12] < 0)) {
            return false;
        }

        return GraphicsUtil.overlaps(collisionBox, this, ent.bodyBox, ent);
    }

    final boolean tryAttack() {

        int slot = -1;

        // Flag 8 set and not frozen: the actor is unlinked, flag 2 cleared, and the call succeeds.
        if (hasFlag(8) && !hasFlag(4)) {
            // Complete; remove from list of active actors.
            unlink();
            setFlag(2, false);
            return true;
        }

        // A held item params[12] opens the same dialog as updateAction.
        if ((slot = GraphicsUtil.player.findItemSlot(params[12])) >= 0) {

            int nameIndex = GraphicsUtil.getActorTemplateValue(params[12], 3);

            GraphicsUtil.showDialog(GraphicsUtil.formatString(GraphicsUtil.getStringEntry(52), GraphicsUtil.formatTagged(GraphicsUtil.getStringEntry(nameIndex), 1)), this, slot);
            return true;
        }

        // Otherwise text params[14] shows when set; with neither the call fails.
        if (params[14] >= 0) {
            GraphicsUtil.showTextDefault(params[14], 5000);
            return true;
        }

        return false;
    }

    /**
     * Applies this trigger's event (params[0]) to the hero and to nearby actors of type 23 or 24.
     */
    private void updateAi() {

        // Skipped when frozen, while the player is in state 14, and while flag 8 is clear.
        if (!hasFlag(4) && GraphicsUtil.player.state != 14) {

            if (isVisible()) {
                return;
            }

            // Only within the camera's vertical band; outside it flag 2 is cleared, re-arming the
            // one-shot kinds.
            if ((posY >= GraphicsUtil.cameraY) && (posY <= (GraphicsUtil.cameraY + 92160))) {

                getSpeed();
                // The frame box in widths is used for the player and for attackBox tests.
                int[] box = getLocalBounds();
                box[2] = Math.abs(box[2] - box[0]);
                box[3] = Math.abs(box[3] - box[1]);

                if (GraphicsUtil.overlaps(box, this, GraphicsUtil.player.bodyBox, GraphicsUtil.player)) {
                    // params[0] selects the kind; kinds 1, 2 and 5 fire once through flag 2 and
                    // play params[7] + 1 or params[2].
                    if ((params[0] == 1) && !hasFlag(2)) {
                        GraphicsUtil.playSound(26);
                        sprite.play(params[7] + 1, 1);
                        if (!hasFlag(2)) {
                            setFlag(2, true);
                        }
                    }
                    // Kind 2 crushes for 1000 once, but not while the player is in state 113, the
                    // state kind 3 sets.
                    if ((params[0] == 2) && !hasFlag(2) && (GraphicsUtil.player.state != 113)) {
                        sprite.play(params[7] + 1, 1);
                        GraphicsUtil.playSound(27);

                        GraphicsUtil.player.crushTimer = 1000;
                        GraphicsUtil.player.crushed = true;
                        if (!hasFlag(2)) {
                            setFlag(2, true);
                        }
                    }
                    // Kind 4 crushes every frame the player is not already crushed and not in
                    // state 113.
                    if ((params[0] == 4) && !GraphicsUtil.player.crushed && (GraphicsUtil.player.state != 113)) {

                        GraphicsUtil.player.crushTimer = 1000;
                        GraphicsUtil.player.crushed = true;
                    }
                    if ((params[0] == 5) && !hasFlag(2)) {
                        sprite.play(params[2], 1);
                        GraphicsUtil.playSound(27);

                        if (!hasFlag(2)) {
                            setFlag(2, true);
                        }
                    }
                }
                // Kind 6 uses collisionBox: plays params[2] if set, puts the player in state 14
                // and fires once.
                if (GraphicsUtil.overlaps(collisionBox, this, GraphicsUtil.player.bodyBox, GraphicsUtil.player) && (params[0] == 6) && !hasFlag(2)) {
                    if (params[2] >= 0) {
                        sprite.play(params[2], 1);
                        GraphicsUtil.playSound(27);
                    }
                    GraphicsUtil.player.canMoveDir(100);
                    GraphicsUtil.player.sendCommand(2, 1);
                    GraphicsUtil.player.state = 14;

                    if (!hasFlag(2)) {
                        setFlag(2, true);
                    }
                }

                // Chasers and hazards (types 23 and 24) within 96 world units of the camera's band
                // are tested next; the successor is read first.
                Actor following = activeList[0];
                while (following != null) {
                    Actor other = following;
                    following = following.next;
                    if ((other.posY >= (GraphicsUtil.cameraY - 96)) && (other.posY <= (GraphicsUtil.cameraY + 92160 + 96))
                            && ((other.type == 23) || (other.type == 24))) {
                        // Another actor's attackBox fires kinds 1 and 2 as the player does.
                        if (GraphicsUtil.overlaps(box, this, other.attackBox, other)) {
                            if ((params[0] == 1) && !hasFlag(2)) {
                                GraphicsUtil.playSound(26);
                                sprite.play(params[7] + 1, 1);
                                if (!hasFlag(2)) {
                                    setFlag(2, true);
                                }
                            }
                            if ((params[0] == 2) && !hasFlag(2)) {
                                sprite.play(params[7] + 1, 1);
                                GraphicsUtil.playSound(27);
                                // Kind 2 and kind 4 give type-23 chasers a 1000 ms cooldown, which
                                // costs them 5 health on the next update.
                                if (other.type == 23) {
                                    other.cooldown = 1000;
                                    other.invulnerable = true;
                                }
                                if (!hasFlag(2)) {
                                    setFlag(2, true);
                                }
                            }
                            if ((params[0] == 4) && !other.invulnerable && (other.type == 23)) {
                                other.cooldown = 1000;
                                other.invulnerable = true;
                            }
                        }
                        if (GraphicsUtil.overlaps(collisionBox, this, other.attackBox, other) && (params[0] == 6) && !hasFlag(2)) {
                            if (params[2] >= 0) {
                                sprite.play(params[2], 1);
                                GraphicsUtil.playSound(27);
                            }
                            // Kind 6 defeats a chaser: animation 2, chase state 20 and counts[3]
                            // raised.
                            if (other.type == 23) {
                                other.sendCommand(2, 1);
                                other.chaseState = 20;
                                GraphicsUtil.counts[3]++;
                            }
                            if (!hasFlag(2)) {
                                setFlag(2, true);
                            }
                        }
                    }
                }

                // Kind 3 drops the player 24 px into state 113, once.
                if (GraphicsUtil.overlaps(collisionBox, this, GraphicsUtil.player.bodyBox, GraphicsUtil.player) && (params[0] == 3) && !hasFlag(2)) {
                    GraphicsUtil.player.sprite.play(1, 1);
                    GraphicsUtil.player.setPixelY(GraphicsUtil.toPixel(GraphicsUtil.player.posY) + 24);
                    GraphicsUtil.player.state = 113;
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

        // Returns to the starting mode in params[0] and clears the latches and sub-states; armed,
        // startTime and grabTicks are kept.
        mode = params[0];
        hasSpawned = false;
        actionState = 0;
        sequenceStep = 0;
        slideState = 0;
        hazardPhase = 0;
        triggered = false;
        advancing = false;
    }

    private static void showOverlay() {

        // Created once, on sheet 27 playing 72; a hidden overlay is dropped, so the next show
        // restarts it.
        if (GraphicsUtil.player.overlaySprite == null) {
            GraphicsUtil.player.overlaySprite = new Animation();
            GraphicsUtil.player.overlaySprite.setSprite(GraphicsUtil.spriteSheets[27]);
            GraphicsUtil.player.overlaySprite.play(72, 1, true);
        }
        overlayShown = true;
    }

    private static void hideOverlay() {

        overlayShown = false;
        GraphicsUtil.player.overlaySprite = null;
    }

    static void drawOverlay() {

        if (overlayShown && GraphicsUtil.player.overlaySprite != null) {
            Animation overlay = GraphicsUtil.player.overlaySprite;
            // Drawn at the fixed screen point 320, 309.
            overlay.x = 320;
            overlay.y = 309;
            GraphicsUtil.player.overlaySprite.draw();
        }
    }

    private static void tickOverlay() {

        if (overlayShown && GraphicsUtil.player.overlaySprite != null) {
            // Advances by frameTime only while shown.
            GraphicsUtil.player.overlaySprite.update(GraphicsUtil.frameTime);
        }
    }

    final void halt() {

        // Freezes the actor and removes it from its list.
        deactivate();
        unlink();
    }

    /**
     * Moves the actor by the given speeds plus gravity, restoring its position when it runs into a solid tile.
     */
    private void moveStep(int signX, int signY, int speedX, int speedY) {

        // Steps scale speed by frameTime*24/1000 with integer division, e.g. frameTime 50 and
        // speed 10 give 12; very small deltas truncate to 0.
        int oldX = GraphicsUtil.toPixel(posX),
            stepX = GraphicsUtil.frameTime * speedX * 24 / 1000,
            stepY = GraphicsUtil.frameTime * speedY * 24 / 1000,
            fall = GraphicsUtil.frameTime * GraphicsUtil.scrollSpeed * 24 / 1000;

		// Prevent any change by gravity.
		if( ( chaseState == 20 || health <= 0 ) ) {
			// Also stops the scroll drift in chase state 20 or at no health.
			fall = 0;
		}

		// The signs are -1, 0 or 1; Y gains the scroll drift as well.
		setPosition( posX + stepX * signX,
					 posY + fall + stepY * signY );

		// While pushing, the player is held in state 104 every frame.
		if( chaseState == 5 ) {

			GraphicsUtil.player.state = 104;
		}

		// Tests the origin, the box's top corners and its left and right edges at posY;
		// noClip skips all of them.
		if( !GraphicsUtil.noClip && ( GraphicsUtil.isSolid( GraphicsUtil.toPixel( posX ), GraphicsUtil.toPixel( posY ) ) || 
			GraphicsUtil.isSolid( GraphicsUtil.toPixel( posX ) + collisionBox[ 0 ], GraphicsUtil.toPixel( posY ) + collisionBox[ 1 ] ) ||
			GraphicsUtil.isSolid( GraphicsUtil.toPixel( posX ) + collisionBox[ 0 ] + collisionBox[ 2 ], GraphicsUtil.toPixel( posY ) + collisionBox[ 1 ] ) ||
			GraphicsUtil.isSolid( GraphicsUtil.toPixel( posX ) + collisionBox[ 0 ], GraphicsUtil.toPixel( posY ) ) ||
			GraphicsUtil.isSolid( GraphicsUtil.toPixel( posX ) + collisionBox[ 0 ] + collisionBox[ 2 ], GraphicsUtil.toPixel( posY ) ) ) ) {

			// On a solid hit while pushing, the player goes to state 105 and the chaser starts a
			// 1000 ms cooldown. Only X is then restored, to the old whole pixel, and Y keeps its
			// move.
			if( chaseState == 5 ) {

				GraphicsUtil.player.state = 105;
				if( !invulnerable ) {

					cooldown = 1000;
					invulnerable = true;
				}
			}

			// Restore old coordinate.
			setPixelPosition( oldX, GraphicsUtil.toPixel( posY ) );
		}
	}

	/**
	 * Set up new flags and behaviour and switch to the given phase.
	 */
	private void setState( int phase ) {

		// Each phase plays its own params animation; params[9] bits pan the camera and params[10]
		// 1 shakes the screen.
		switch( phase ) {

			// Phase 0 plays params[0] and stops any shake.
			case 0:
			{
				if( ( params[ 9 ] & 2 ) != 0 ) {
					flashHero();
				}
				sprite.play( params[ 0 ], -1, true );

				if( params[ 10 ] == 1 ) {
					GraphicsUtil.stopShake();
				}
			} break;
			// Phase 1 plays params[4] once and shakes for 10000.
			case 1: {

				if( ( params[ 9 ] & 1 ) != 0 ) {
					GraphicsUtil.panCameraTo( this, 500 );
				}
				sprite.play( params[ 4 ], 1, true );

				if( params[ 10 ] == 1 ) {
					GraphicsUtil.startShake( 10000 );
				}
			} break;
			// Phase 2 plays params[5]; params[3] picks its action: 0 toggles object flags, 1 hides
			// the type-64 actor with serial params[8], 2 runs event params[8], 3 starts scene
			// params[8].
			case 2:
			{
				if( ( params[ 9 ] & 1 ) != 0 ) {
					flashHero();
				}
				Actor self = this;
				if( params[ 3 ] == 0 ) {
					GraphicsUtil.applyObjectFlag( self, 1, false );
					// The +2 and -2 cancel out, so bodyBox is only shifted while
					// applyObjectFlag runs. Case 3 wraps only the first call.
					self.bodyBox[ 0 ] += 2;
					GraphicsUtil.applyObjectFlag( self, 0, false );
					self.bodyBox[ 0 ] -= 2;

					// With the player blocked at flag 4 on its spot, the player is slid to 12 px
					// below this actor.
					if( GraphicsUtil.isBlocked( GraphicsUtil.toPixel( GraphicsUtil.player.posX ), GraphicsUtil.toPixel( GraphicsUtil.player.posY ), 4 ) ) {
						GraphicsUtil.player.slideTo( GraphicsUtil.toPixel( self.posX ), GraphicsUtil.toPixel( self.posY ) + 12 );
					}
				} else if( self.params[ 3 ] == 1 ) {
					Actor linked;
					if( ( linked = findByTypeAndSerial( self.params[ 8 ], 64 ) ) != null ) {
						linked.hide();
					}
				} else if( self.params[ 3 ] == 2 ) {

					GraphicsUtil.executeEvent( GraphicsUtil.findEvent( self.params[ 8 ] ) );
				} else if( self.params[ 3 ] == 3 ) {

					GraphicsUtil.startScene( GraphicsUtil.findSceneIndex( self.params[ 8 ] ) );
				}

				// Clear count for next run.
				params[ 11 ] = 0;
				sprite.play( params[ 5 ], -1, true );

				if( params[ 10 ] == 1 ) {
					GraphicsUtil.stopShake();
				}
			} break;
			// Phase 3 plays params[6] and shakes.
			case 3:
			{
				if( ( params[ 9 ] & 2 ) != 0 ) {
					GraphicsUtil.panCameraTo( this, 500 );
				}
				Actor self = this;
				if( params[ 3 ] == 0 ) {
					self.bodyBox[ 0 ] += 2;
					GraphicsUtil.applyObjectFlag( self, 1, false );
					self.bodyBox[ 0 ] -= 2;
					GraphicsUtil.applyObjectFlag( self, 0, false );

					if( GraphicsUtil.isBlocked( GraphicsUtil.toPixel( GraphicsUtil.player.posX ), GraphicsUtil.toPixel( GraphicsUtil.player.posY ), 4 ) ) {
						GraphicsUtil.player.slideTo( GraphicsUtil.toPixel( self.posX ), GraphicsUtil.toPixel( self.posY ) + 12 );
					}
				}
				sprite.play( params[ 6 ], 1, true );

				if( params[ 10 ] == 1 ) {
					GraphicsUtil.startShake( 10000 );
				}
			} break;
			default: break;
		}

		// Every phase change clears flag 8, so a phase-0 actor with params[2] 0 waits until
		// something hides it again.
		show();
		params[ 1 ] = phase;
	}

	private static void flashHero() {

		// Pans the camera to the player for 500.
		GraphicsUtil.panCameraTo( GraphicsUtil.player, 500 );
	}

	final boolean isIdle() {

		// Unfrozen, flag 8 set and carry state 0; emitAttackAt only affects type-14 objects in
		// this state.
		if( !hasFlag( 4 ) && hasFlag( 8 ) && params[ 4 ] == 0 ) {
			return true;
		}
		return false;
	}

	final void setCarryState( int state ) {

		switch( state ) {
			case 1:
				GraphicsUtil.playSound( 26 );
				sendCommand( params[ 0 ], 1 );
				// Sets bits 1 and 128 through applyObjectFlags with false.
				GraphicsUtil.applyObjectFlags( this, 1, 128, false );
				break;
			default:
				break;
		}
		// Stored for every state; only state 1 has side effects. isIdle needs state 0.
		params[ 4 ] = state;
	}

	final boolean isCarryable() {

		// params[6] nonzero marks the object carryable.
		if( params[ 6 ] != 0 ) {
			return true;
		}
		return false;
	}

	final boolean isHeld() {

		// params[13], set by grab and cleared by drop, place and throwFrom.
		if( params[ 13 ] != 0 ) {
			return true;
		}
		return false;
	}

	final void grab() {

		// State 2 makes update wait for the player to leave state 107.
		setCarryState( 2 );
		// The sprite frame params[7] is cached for drawAt; the throw and burst code removes it
		// again.
		GraphicsUtil.cacheSprite( sprite.sprite, params[ 7 ] );
		GraphicsUtil.applyObjectFlags( this, 1, 128, false );
		params[ 13 ] = 1;
	}

	final void drop( Player ent ) {

		setCarryState( 6 );
		// Drops params[9] px beside the carrier and 20 px lower; the next update hits both sides
		// and breaks it open.
		setPixelPosition( GraphicsUtil.toPixel( ent.posX ) + params[ 9 ], GraphicsUtil.toPixel( ent.posY ) + 20 );
		params[ 9 ] = 0;
		// The hold offsets are reset: params[9] to 0 and params[10] lowered by 20.
		params[ 10 ] -= 20;
		params[ 13 ] = 0;
	}

	final void place( Player ent ) {

		// State 0 at the carrier's position makes the object idle again.
		setCarryState( 0 );
		setPixelPosition( GraphicsUtil.toPixel( ent.posX ), GraphicsUtil.toPixel( ent.posY ) );
		params[ 13 ] = 0;
	}

	final void release() {

		// State 4 has no branch in update, so the object only keeps its place.
		setCarryState( 4 );
	}

	/**
	 * Throws the actor in the carrier's direction, stopping in front of the first wall tile.
	 */
	final void throwFrom( Player ent ) {

		setCarryState( 5 );
		// params[11] 1 throws towards larger X, anything else towards smaller.
		params[ 11 ] = Player.sideIndex( ent.facingDirection );
		int offset = params[ 9 ];
		int step = params[ 11 ] == 1 ? 1 : -1;
		// Scanning starts one tile past the object.
		int tileX = GraphicsUtil.pixelToTile( GraphicsUtil.toPixel( posX ) ) + step;
		int tileY = GraphicsUtil.pixelToTile( GraphicsUtil.toPixel( posY ) );
		int endX = GraphicsUtil.pixelToTile( GraphicsUtil.toPixel( posX ) + offset );
		boolean hitWall = false;
		// A tile with flag 13 sets the offset to the tile before it, relative to this actor's X,
		// and ends the scan; reaching endX ends it without a wall.
		do {
			if( GraphicsUtil.hasTileFlag( tileX, tileY, 13 ) ) {
				hitWall = true;
				offset = GraphicsUtil.tileToPixel( tileX -= step ) - GraphicsUtil.toPixel( posX );
			} else {
				if( endX == tileX ) {
					break;
				}
				tileX += step;
			}
		} while( !hitWall );

		// The offset is applied from the carrier's X, 20 px below the carrier.
		setPixelPosition( GraphicsUtil.toPixel( ent.posX ) + offset, GraphicsUtil.toPixel( ent.posY ) + 20 );
		params[ 9 ] = 0;
		params[ 10 ] -= 20;
		params[ 13 ] = 0;

		int effectFlags = 4112;
		if( params[ 11 ] == 1 ) {
			effectFlags = 8256;
		}
		// The throw hits 56 px on the throw side at the carrier's position.
		emitAttackAt( GraphicsUtil.toPixel( GraphicsUtil.player.posX ), GraphicsUtil.toPixel( GraphicsUtil.player.posY ) + 20, effectFlags, 56, 60, 30, false, -1 );

		// Hitting a wall bursts the object at once; otherwise update case 14 keeps it sliding in
		// state 5.
		if( hitWall ) {
			setCarryState( 1 );
			GraphicsUtil.removeCachedSprite( sprite.sprite, params[ 7 ] );
		}
	}

	final void setHoldOffset( int angle, int offsetX, int offsetY, boolean mirror ) {

		// (0, -1, -1) resets to the default hold position used by drawAt.
		if( angle == 0 && offsetX == -1 && offsetY == -1 ) {
			// (0, -1, -1) resets to the default hold that drawAt places 70 px below the anchor.
			params[ 8 ] = 0;
			params[ 9 ] = -1;
			params[ 10 ] = -1;
			return;
		}
		if( mirror ) {
			// Mirroring reflects the angle and X offset, e.g. 30 and 10 become 330 and -10.
			params[ 8 ] = 360 - angle;
			params[ 9 ] = -offsetX;
			params[ 10 ] = offsetY;
			return;
		}
		params[ 8 ] = angle;
		params[ 9 ] = offsetX;
		params[ 10 ] = offsetY;
	}

	final void drawAt( int x, int y ) {

		sprite.sprite.selectPalette( animIndex );
		// Angle 0 draws the animated sprite at the offsets; any other angle draws the cached frame
		// params[7] through drawSprite.
		if( params[ 8 ] == 0 ) {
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
		// x and y are the carrier's screen point; the frame is raised 70 px and passed params[8]
		// as its angle.
		GraphicsUtil.drawSprite( sprite.sprite, params[ 7 ], x + params[ 9 ], y - 70 + params[ 10 ], params[ 8 ], 0 );
	}

	final void alignChild( Actor child ) {

		// Places the child 45 px left or right and 6 px up for sides 1 and 2, 15 px up for 4 and
		// 15 px down for 8; other values leave it.
		switch( params[ 4 ] ) {
			case 1:
				child.setPixelX( GraphicsUtil.toPixel( posX ) - 45 );
				child.setPixelY( GraphicsUtil.toPixel( posY ) - 6 );
				return;
			case 2:
				child.setPixelX( GraphicsUtil.toPixel( posX ) + 45 );
				child.setPixelY( GraphicsUtil.toPixel( posY ) - 6 );
				return;
			case 4:
				child.setPixelX( GraphicsUtil.toPixel( posX ) );
				child.setPixelY( GraphicsUtil.toPixel( posY ) - 15 );
				return;
			case 8:
				child.setPixelX( GraphicsUtil.toPixel( posX ) );
				child.setPixelY( GraphicsUtil.toPixel( posY ) + 15 );
				break;
			default:
				break;
		}
	}

    /** Places another actor next to this one, on the side given by params[4]. */
    private void nudgeTowards(Actor other) {
        // Positions are in screen units from toPixel. Any params[4] value other than 1, 2, 4 or 8
        // leaves the other actor where it is.
        switch (params[4]) {
            case 1: // left
                other.setPixelX(GraphicsUtil.toPixel(posX) - 45);
                other.setPixelY(GraphicsUtil.toPixel(posY) - 6);
                return;
            case 2: // right
                other.setPixelX(GraphicsUtil.toPixel(posX) + 45);
                other.setPixelY(GraphicsUtil.toPixel(posY) - 6);
                return;
            case 4: // up
                other.setPixelX(GraphicsUtil.toPixel(posX));
                other.setPixelY(GraphicsUtil.toPixel(posY) - 30);
                return;
            case 8: // down
                other.setPixelX(GraphicsUtil.toPixel(posX));
                other.setPixelY(GraphicsUtil.toPixel(posY) + 12);
                return;
        }
    }

    /**
     * Checks whether another actor is next to this one on the side given by the
     * direction mask, and stores that side in params[4].
     *
     * @return true if in range
     */
    final boolean inRangeOf(Actor other, int dir) {
        // Only the first matching mask group is tested; e.g. another actor 30 px right and 10 px
        // up with mask 0x1010 gives side 2.
        if ((dir & 0x1010) != 0) {
            if (GraphicsUtil.toPixel(other.posX) - GraphicsUtil.toPixel(posX) > 0
                    && GraphicsUtil.toPixel(other.posX) - GraphicsUtil.toPixel(posX) < 46
                    && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) <= 0
                    && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) > -30) {
                // params[4] is written only on success.
                params[4] = 2;
                return true;
            }
        } else if ((dir & 0x2040) != 0) {
            if (GraphicsUtil.toPixel(other.posX) - GraphicsUtil.toPixel(posX) < 0
                    && GraphicsUtil.toPixel(other.posX) - GraphicsUtil.toPixel(posX) > -46
                    && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) <= 0
                    && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) > -30) {
                params[4] = 1;
                return true;
            }
        } else if ((dir & 0x404) != 0) {
            if (GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) > 0
                    && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) < 16
                    && Math.abs(GraphicsUtil.toPixel(other.posX) - GraphicsUtil.toPixel(posX)) < 24) {
                params[4] = 8;
                return true;
            }
        } else if ((dir & 0x900) != 0
                && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) < 0
                && GraphicsUtil.toPixel(other.posY) - GraphicsUtil.toPixel(posY) > -39
                && Math.abs(GraphicsUtil.toPixel(other.posX) - GraphicsUtil.toPixel(posX)) < 24) {
            params[4] = 4;
            return true;
        }
        return false;
    }

    /**
     * Tries to move one cell in the given direction. On success the target cell
     * is stored in params[1..3] and the cells are marked as occupied.
     */
    final boolean tryStep(int dir) {
        boolean canStep = false;
        int left = GraphicsUtil.toPixel(posX);
        int top = GraphicsUtil.toPixel(posY);
        // The number of cells tested comes from bodyBox[2]. Horizontal steps halve it, so
        // the 37 set in setup gives 18 cells.
        int cellCount = bodyBox[2];

        check: {
            int colOffset;
            int rowOffset;
            if (dir == 4112) { // left
                left -= 24;
                colOffset = -1;
                rowOffset = -1;
                cellCount /= 2;
                // A horizontal step is refused while attached above or below (side 4 or 8); a
                // vertical one while attached left or right.
                if (params[4] == 4 || params[4] == 8) break check;
                // Attached on the step's side, one more cell is tested, one further out.
                if (params[4] == 1) {
                    colOffset -= 2;
                    cellCount += 1;
                }
            } else if (dir == 8256) { // right
                left += 24;
                colOffset = 0;
                rowOffset = -1;
                cellCount /= 2;
                if (params[4] == 4 || params[4] == 8) break check;
                if (params[4] == 2) {
                    colOffset += 1;
                    cellCount += 1;
                }
            } else if (dir == 1028) { // up
                top -= 24;
                colOffset = -1;
                rowOffset = -1;
                if (params[4] == 1 || params[4] == 2) break check;
                if (params[4] == 4) rowOffset -= 1;
            } else if (dir == 2304) { // down
                top += 24;
                colOffset = -1;
                rowOffset = -1;
                if (params[4] == 1 || params[4] == 2) break check;
                if (params[4] == 8) rowOffset += 1;
            } else {
                break check;
            }

            int cellX = GraphicsUtil.pixelToTile(left);
            int cellY = GraphicsUtil.pixelToTile(top);
            // Each tested cell must lack flag 173 and lie inside the map.
            for (int i = 0; i < cellCount; i++) {
                if (GraphicsUtil.hasTileFlag(cellX + colOffset + i, cellY + rowOffset, 173)) {
                    break check;
                }
                if (GraphicsUtil.mapWidth() < (cellX + colOffset + i) * 32
                        || (cellX + colOffset + i) <= 0) {
                    break check;
                }
                if (GraphicsUtil.mapHeight() < (cellY + rowOffset) * 24
                        || (cellX + colOffset + i) <= 0) {
                    break check;
                }
            }
            // On success the direction and the target cell's pixel corner are stored for update
            // case 15.
            params[3] = dir;
            params[1] = GraphicsUtil.tileToPixel(cellX);
            params[2] = GraphicsUtil.tileToPixel(cellY);
            canStep = true;
        }

        if (canStep) {
            // The old pixel position is restored after the cells are marked, so update case 15
            // moves the actor there 3 px at a time.
            int oldX = GraphicsUtil.toPixel(posX);
            int oldY = GraphicsUtil.toPixel(posY);

            // Mark the target cells while temporarily standing on them
            GraphicsUtil.applyObjectFlag(this, 1, true);
            setPixelPosition(params[1], params[2]);
            GraphicsUtil.applyObjectFlag(this, 0, true);

            // isBlocked is called only when targetActor is set, and nudgeTowards only when isBlocked
            // returned true.
            if (GraphicsUtil.targetActor != null && !GraphicsUtil.targetActor.isFrozen()
                    && GraphicsUtil.isBlocked(
                        GraphicsUtil.toPixel(GraphicsUtil.targetActor.posX),
                        GraphicsUtil.toPixel(GraphicsUtil.targetActor.posY),
                        4)) {
                nudgeTowards(GraphicsUtil.targetActor);
            }

            setPixelPosition(oldX, oldY);
            // State 2 is the moving state update case 15 runs.
            params[0] = 2;
            return true;
        }

        return false;
    }

    final boolean isAligned() {
        // Pairs each side with one direction mask: 4 with 2304, 1 with 8256, 2 with 4112, 8 with
        // 1028.
        if (params[4] == 4 && params[3] == 2304) return true;
        if (params[4] == 1 && params[3] == 8256) return true;
        if (params[4] == 2 && params[3] == 4112) return true;
        if (params[4] == 8 && params[3] == 1028) return true;
        return false;
    }

    final boolean requestWait() {
        // The player goes to state 10 and this actor to waiting state 1.
        GraphicsUtil.player.setState(10);
        params[0] = 1;
        return true;
    }

    final boolean cancelWait() {
        // No wait in progress means nothing to cancel.
        if (params[0] == 0) {
            return false;
        }
        params[0] = 0;
        // The player is placed at the attached side before being returned to state 0.
        nudgeTowards(GraphicsUtil.player);
        if (GraphicsUtil.player.state != 0) {
            GraphicsUtil.player.setState(0);
        }
        GraphicsUtil.playSound(25);
        return true;
    }

    /** Checks the cells one step away; on success stores the target cell in params[9] and params[10]. */
    boolean canMoveDir(int dir) {
        int colOffset;
        int left = GraphicsUtil.toPixel(posX);
        int top = GraphicsUtil.toPixel(posY);
        int cellCount = bodyBox[2];

        // Direction values 1, 2, 4 and 8 move the probe 24 px; horizontal probes test half of
        // bodyBox[2] points.
        if (dir == 1) {
            left -= 24;
            colOffset = -1;
            cellCount /= 2;
        } else if (dir == 2) {
            left += 24;
            colOffset = 0;
            cellCount /= 2;
        } else if (dir == 4) {
            top -= 24;
            colOffset = -1;
        } else if (dir == 8) {
            top += 24;
            colOffset = -1;
        } else {
            // Any other direction fails without touching params.
            return false;
        }

        int cellX = GraphicsUtil.toPixel(left);
        int cellY = GraphicsUtil.toPixel(top);

        for (int i = 0; i < cellCount; i++) {
            if (GraphicsUtil.isBlocked(cellX + colOffset + i, cellY - 1, 13)) {
                return false;
            }
        }
        // params[9] and params[10] are the target that advance and update case 17 move towards.
        params[9] = GraphicsUtil.toPixel(cellX);
        params[10] = GraphicsUtil.toPixel(cellY);
        return true;
    }

    final boolean isSettled() {
        // params[6] 1 is the moving state advance sets and stop clears.
        if (params[6] == 1) return true;
        return false;
    }

    /** Picks the direction away from another actor, or -1 if there is none. */
    static int pickEvade(Actor self, Actor other, int dir, int range) {
        // Only actors with flag 8 set evade.
        if (self.isVisible()) return -1;
        // Horizontal movers check the given side within 60 px and return the opposite mask;
        // vertical ones check above and below within 48 px.
        boolean horizontal = (self.params[3] & 4) == 0 && (self.params[3] & 8) == 0;
        if (horizontal) {
            if (dir == 4112) {
                if (isInReach(self, other, 4112, 60, 63)) return 8256;
            } else if (dir == 8256 && isInReach(self, other, 8256, 60, 63)) {
                return 4112;
            }
        } else {
            if (isInReach(self, other, 1028, 48, 63)) return 2304;
            if (isInReach(self, other, 2304, 48, 63)) return 1028;
        }
        return -1;
    }

    private void stop() {
        // Plays params[0] and clears the moving state, so the next advance restarts from the start
        // speed.
        sendCommand(params[0], -1);
        params[6] = 0;
    }

    final void advance(int dir, boolean forceRotate) {
        // A non-forced start maps the mask onto the current axis only; a mask on the other axis
        // leaves the call without change.
        if (params[6] == 0 && !forceRotate) {
            if (params[3] == 1 || params[3] == 2) {
                if (dir == 4112) {
                    params[3] = 1;
                } else if (dir == 8256) {
                    params[3] = 2;
                } else return;
            }
            if (params[3] == 4 || params[3] == 8) {
                if (dir == 1028) {
                    params[3] = 4;
                } else if (dir == 2304) {
                    params[3] = 8;
                } else return;
            }
        }
        // canMoveDir fills params[9] and params[10] with the target.
        if (!canMoveDir(params[3])) return;

        // A fresh start resets the move count params[8] and sets the speed params[7] to params[4];
        // a continued move adds one to the count.
        if (params[6] == 0) {
            params[8] = 0;
            params[7] = params[4];
        } else {
            params[8] += 1;
        }
        sendCommand(params[1], -1);
        int oldX = GraphicsUtil.toPixel(posX);
        int oldY = GraphicsUtil.toPixel(posY);
        // The target cells are marked from the target position, then the old position is restored.
        GraphicsUtil.applyObjectFlag(this, 1, true);
        setPixelPosition(params[9], params[10]);
        GraphicsUtil.applyObjectFlag(this, 0, true);
        setPixelPosition(oldX, oldY);
        // params[6] = 1 is the moving state that isSettled reports and stop clears.
        params[6] = 1;
    }

    private static boolean isInReach(Actor self, Actor other, int dir, int range, int extra) {
        // Passes range as inRange's width and 63 as its height.
        return inRange(GraphicsUtil.toPixel(self.posX), GraphicsUtil.toPixel(self.posY), other, dir, range, 63);
    }

    private static boolean inRange(int x, int y, Actor other, int dir, int wide, int tall) {
        // Zones are relative to the other actor: with mask 0x1010 and the other at (100, 100),
        // width 60 and height 63, the point (130, 120) is inside.
        if ((dir & 0x1010) != 0) {
            if (x - GraphicsUtil.toPixel(other.posX) >= 0
                    && x - GraphicsUtil.toPixel(other.posX) <= wide
                    && y - GraphicsUtil.toPixel(other.posY) < tall
                    && y - GraphicsUtil.toPixel(other.posY) > 1) {
                return true;
            }
        } else if ((dir & 0x2040) != 0) {
            if (x - GraphicsUtil.toPixel(other.posX) >= -wide
                    && x - GraphicsUtil.toPixel(other.posX) <= 0
                    && y - GraphicsUtil.toPixel(other.posY) < tall
                    && y - GraphicsUtil.toPixel(other.posY) > 1) {
                return true;
            }
        } else if ((dir & 0x404) != 0) {
            // Mask 0x404 covers tall px from the other actor's Y, and 0x900 the 12 px before it,
            // both within half the width on each side.
            if (y - GraphicsUtil.toPixel(other.posY) <= tall
                    && y - GraphicsUtil.toPixel(other.posY) >= 0
                    && Math.abs(x - GraphicsUtil.toPixel(other.posX)) <= wide / 2) {
                return true;
            }
        } else if ((dir & 0x900) != 0) {
            if (y - GraphicsUtil.toPixel(other.posY) >= -12
                    && y - GraphicsUtil.toPixel(other.posY) <= 0
                    && Math.abs(x - GraphicsUtil.toPixel(other.posX)) <= wide / 2) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnits() {
        return params[15] > 0;
    }

    /** Passes a notification to each child unit; clears the units once none is launching. */
    private void notifyUnits(int notification) {
        // params[15] units from children are visited in order.
        int count = params[15];
        boolean anyLaunching = false;
        for (int i = 0; i < count; i++) {
            CombatUnit unit = (CombatUnit) children[i];
            // A launching unit moves phase 0 to phase 1 and keeps the formation alive.
            if (unit.isLaunching()) {
                if (params[1] == 0) {
                    setFormationPhase(1);
                }
                anyLaunching = true;
            }
            // The first unit reporting isDefeated ends the walk, so later units get no
            // notification this call.
            if (unit.isDefeated()) {
                break;
            }
            switch (notification) {
                case 1:
                    unit.setState(24);
                    break;
                case 2:
                    unit.setState(5);
                    break;
                case 3:
                    unit.setTarget(null);
                    break;
            }
        }
        // In phase 1 with no unit launching, the formation ends in phase 3 and drops its units.
        if (!anyLaunching && params[1] == 1) {
            setFormationPhase(3);
            params[15] = 0;
            params[14] = 0;
            children = null;
        }
    }

    final int getPhase() {
        int phase = -1;
        // Maps params[2] 1 to 1 and 0 to 0; other values give -1.
        if (params[2] == 1) {
            phase = 1;
        } else if (params[2] == 0) {
            phase = 0;
        }
        return phase;
    }

    private void setFormationPhase(int newState) {
        // Repeating the current phase does nothing, so the animation is not restarted.
        if (newState == params[1]) return;
        switch (newState) {
            case 0:
            case 3:
                sendCommand(params[0], -1);
                break;
            case 1:
                sendCommand(params[8], -1);
                GraphicsUtil.playSound(24);
                break;
            case 2:
                sendCommand(params[9], 1);
                break;
        }
        params[1] = newState;
    }

    /** Tests a narrowed band of this actor's bounds against the given entity. */
    final boolean isTouchedBy(Player hero) {
        // Only with flag 8 set and params[0] -1, as for type-16 pickups.
        if (hero != null && !isVisible()) {
            if (params[0] != -1) {
                return false;
            }
            int[] bounds = getBounds();
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            // The band starts 3/8 down the bounds and is a quarter of their height, e.g. height 80
            // gives a 20 px band starting 30 px down.
            bounds[1] += bounds[3] * 3 / 8;
            bounds[3] /= 4;
            return GraphicsUtil.overlaps(bounds, null, hero.bodyBox, hero);
        }
        return false;
    }

    static Actor spawnAt(int templateId, int x, int y) {
        int[] resource;
        // An unknown templateId yields null and nothing is spawned.
        if ((resource = GraphicsUtil.getActorTemplate(templateId)) == null) return null;
        Actor self;
        (self = Actor.spawn(16, 0, new int[]{
                GraphicsUtil.toFixed(x), GraphicsUtil.toFixed(y), 0})).actorId = 0;
        // Template slot 0 is the sheet index and slot 1 the animation.
        self.setShape(GraphicsUtil.spriteSheets[resource[0]]);
        self.sendCommand(resource[1], -1);
        int[] params;
        (params = new int[9])[0] = -1;
        params[1] = 0;
        params[2] = -1;
        params[3] = 0;
        params[4] = 0;
        params[5] = 0;
        // params[6] keeps the template for update case 16; params[0] -1 marks it collectable.
        params[6] = templateId;
        params[7] = 0;
        self.setParams(params, 9);
        self.setFlag(512, true);
        // Flag 8 is set so update case 16 runs for it.
        self.hide();
        return self;
    }

    private boolean checkFit(Actor other, int[] otherBox) {
        // getBounds corners are turned into width and height; the actor needs a sprite with an
        // animation.
        int[] box = getBounds();
        box[2] -= box[0];
        box[3] -= box[1];
        return GraphicsUtil.overlaps(box, null, otherBox, other);
    }

    /** Switches the AI mode, plays its animation and sets the mode timer in params[1]. */
    private void switchPhase(int newMode) {
        switch (newMode) {
            case 0:
                sendCommand(0 + flagIndex(params[0]), -1);
                params[1] = 3000;
                break;
            case 1:
                // Phase 1 rolls a direction flag; a roll outside 0 to 3 stores 0, and flagIndex
                // then gives -1.
                int roll = GraphicsUtil.randomRange(0, 4);
                params[0] = roll == 0 ? 1024
                        : roll == 1 ? 4096
                        : roll == 2 ? 2048
                        : roll == 3 ? 8192 : 0;
                sendCommand(4 + flagIndex(params[0]), -1);
                params[1] = 4000;
                break;
            case 2:
                sendCommand(8 + flagIndex(params[0]), -1);
                params[1] = 6000;
                break;
            case 3:
                int dirFlag = params[0];
                // Phase 3 picks animation 12 for flags 1024 and 4096, 13 for 2048 and 8192, and 11
                // otherwise.
                int row = dirFlag != 1024 && dirFlag != 4096
                        ? (dirFlag != 2048 && dirFlag != 8192 ? -1 : 1)
                        : 0;
                sendCommand(12 + row, -1);
                params[1] = 3000;
                break;
        }
        params[2] = newMode;
    }

    static int toFlag(int facing) {
        // Facings 0 to 13 map to four flags, e.g. 9 gives 4096; other values give 0.
        return facing == 0 || facing == 4 || facing == 8 ? 1024
                : facing == 1 || facing == 5 || facing == 9 || facing == 12 ? 4096
                : facing == 2 || facing == 6 || facing == 10 ? 2048
                : facing == 3 || facing == 7 || facing == 11 || facing == 13 ? 8192 : 0;
    }

    private static int flagIndex(int flag) {
        // 1024, 4096, 2048 and 8192 give indexes 0 to 3, used as animation offsets; others give
        // -1.
        return flag == 1024 ? 0 : flag == 4096 ? 1
                : flag == 2048 ? 2 : flag == 8192 ? 3 : -1;
    }

    /** Appends a step of three values to the list counted in params[0]. */
    final void addStep(int relX, int relY, int dir) {
        int listCount;
        // A negative count disables the list; with count 2 the step goes into params[7] to
        // params[9].
        if ((listCount = params[0]) < 0) return;
        int idx = 1 + listCount * 3;
        params[idx] = relX;
        params[idx+1] = relY;
        params[idx+2] = dir;
        params[0]++;
    }

    /** Sets up a projectile flying towards (x, y) together with its attached companion actor. */
    final void setup(int x, int y, int cellXY) {
        int[] pos = GraphicsUtil.computeDirection(GraphicsUtil.toPixel(posX), GraphicsUtil.toPixel(posY), x, y, true);
        if (params == null) {
            params = new int[8];
        }
        params[1] = pos[0];
        params[2] = pos[1];
        params[3] = 0;

        // The flight is timed by distance: 200 px gives a delay of 200 / 20 + 10 = 20.
        int distance = GraphicsUtil.distance(GraphicsUtil.toPixel(posX) - x, GraphicsUtil.toPixel(posY) - y);
        // The speed params[4] is the distance in world units over the delay, and the initial climb
        // params[5] is 512 times the delay >> 1, 5120 for a delay of 20.
        int delay = distance / 20 + 10;
        params[4] = GraphicsUtil.toFixed(distance) / delay;
        params[5] = Math.abs(-512) * delay >> 1;
        params[6] = 750;
        params[7] = 2000;

        setShape(GraphicsUtil.spriteSheets[28]);
        setStance(0);
        setFlag(512, true);
        setPixelZ(1);
        // A hidden type-13 companion is spawned at the same world position with animation 10 on
        // the same sheet.
        attached = Actor.spawn(13, 0, new int[]{posX, posY, 0});
        attached.setShape(GraphicsUtil.spriteSheets[28]);
        attached.sendCommand(10, -1);
        attached.hide();
        attached.setFlag(512, true);
        // A 37 by 37 box centred on the actor.
        bodyBox = new int[4];
        bodyBox[0] = -18;
        bodyBox[1] = -18;
        bodyBox[2] = 37;
        bodyBox[3] = 37;
    }

    private void setStance(int newStance) {
        // Stances 0 and 1 play 2, stance 2 plays 6 once with a sound, stance 3 plays 3, and stance
        // 4 only stores the value.
        switch (newStance) {
            case 0:
                sendCommand(2, -1);
                break;
            case 1:
                sendCommand(2, -1);
                break;
            case 2:
                sendCommand(6, 1);
                GraphicsUtil.playSound(27);
                break;
            case 3:
                sendCommand(3, -1);
                break;
        }
        params[0] = newStance;
    }

    /** Scales a speed by the game speed, capped at 166. */
    private static int scaleSpeed(int base) {
        int tick = GraphicsUtil.deltaTime;
        // With a deltaTime of 100 and a base of 3, the result is (300 << 4) / 1000 = 4.
        if (tick >= 166) tick = 166;
        // The time step is capped at 166; Java division truncates towards zero, e.g. base -512 at
        // 100 gives -819.
        return (tick * base << 4) / 1000;
    }

    public static Actor createFrom(int type, int[] data) {
        // Always spawns type 13 from data.
        return Actor.spawn(13, 0, data);
    }

    public static Actor spawn(int type, int unused, int[] data) {
        // data must hold x, y and z in world units; init raises flag 1.
        Actor actor = new Actor();
        actor.init(type, data);
        // The actor joins list 0 in sortKey order, but reaches actorGrid only at the next
        // collectVisible.
        Actor.insertIntoBucket(actor, 0);
        return actor;
    }
}
