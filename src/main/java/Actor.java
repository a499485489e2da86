class Actor {
  static Actor[] activeList = new Actor[1];
  static Actor[][] actorGrid = new Actor[1][200];
  static int[] bucketCounts = new int[1];
  boolean halted = false;
  Actor owner = null;
  int[] extraData = null;
  int[] auxData;
  public static boolean globalFlag = false;
  private int[] extents;
  private static Sprite sharedSprite;
  private Animation activeScript;
  private long lastTurnTime = 0L;
  private int deadline;
  private int mode;
  private long elapsed;
  private byte state = 0;
  private boolean active;
  private boolean attacking;
  private static boolean sharedFlag;
  private boolean dirty;
  private int cooldown;
  private boolean interruptible;
  private byte mode2;
  private byte facing;
  private byte alignment;
  private int[] stateData;
  private boolean fastFalling;
  private boolean grounded;
  private boolean ended;
  private int cooldown2 = 0;
  private long startTime;
  private int chargeSpeed;
  private int lastX;
  private byte priority;
  static byte globalCounter;
  private byte dirY;
  int animState;
  private int speed = 0;
  private boolean invulnerable = false;
  private int behaviour = 0;
  private long deadline2 = 0L;
  private int actionCode = 0;
  private byte subState;
  private boolean settled;
  private int distance;
  private Actor[] children = null;
  private Actor attached;
  Actor next;
  private Actor previous;
  Actor alternate;
  int bucket = -1;
  int type;
  int actorId;
  boolean blocked;
  int posX;
  int posY;
  private int zOrder;
  int gridX;
  int gridY;
  int flags;
  // extra actor data/params
  int[] params;
  int frameCount = 0;
  Animation sprite;
  int accumulator = 0;
  int[] collisionBox = null;
  int[] collisionBox2 = null;
  private int[] attackBox = null;
  boolean onGrass;

  /** Push visible actors into per-kind index lists. */
  static void collectVisible() {
    // actorGrid holds 200 slots per kind, and a 201st collected actor throws. The listed types and
    // the subject and enemy actors are collected even when off the camera range.
    for (int kind = 0; kind < 1; kind++) {
      Actor pa = activeList[kind];
      int count = 0;
      while (pa != null) {
        if (pa.isVisible() || pa.type == 62 || pa.type == 67 || pa.type == 23 || pa == GraphicsUtil.subjectActor || pa.type == 20 || pa.type == 29 || pa == GraphicsUtil.enemyActor || (pa.type == 24 && pa.mode == 11)) {
          actorGrid[kind][count++] = pa;
        }
        pa = pa.next;
      }
      bucketCounts[kind] = count;
    }
  }

  /** Updates the visible actors and re-inserts moved ones (flag 1) at their sorted place. */
  static void reorderBuckets() {
    collectVisible();
    for (int kind = 0; kind < 1; kind++) {
      for (Actor pa = activeList[0]; pa != null; pa = pa.next) {
        // Clears halted on every active actor, but only the visible actors collected above get
        // update().
        pa.halted = false;
      }
      for (int k = 0; k < bucketCounts[0]; k++) {
        actorGrid[0][k].update();
      }
      // Only actors with flag 1 are checked, and only against their direct neighbours. An actor
      // already in order keeps its place and just has the flag cleared.
      for (Actor pa = activeList[0]; pa != null; pa = pa.next) {
        Actor a = pa;
        if (pa.hasFlag(1)) {
          a = pa;
          long key = pa.packKey();
          if (a.next != null && key > a.next.packKey() || a.previous != null && key < a.previous.packKey()) {
            // unlink resets bucket to -1, so the bucket must be read first.
            int oldBucket = a.bucket;
            a.unlink();
            insertIntoBucket(a, oldBucket);
          }
          pa.setFlag(1, false);
        }
      }
    }
  }

  /** Quick-sorts the visible actors, then calls update2() on each. */
  static void sortBuckets() {
    // Relies on collectVisible, run by reorderBuckets, having filled actorGrid and bucketCounts
    // for this frame.
    for (int kind = 0; kind < 1; kind++) {
      quickSort(actorGrid[0], 0, bucketCounts[0] - 1);
      for (int k = 0; k < bucketCounts[0]; k++) {
        actorGrid[0][k].update2();
      }
    }
  }

  /** Calls drawFrame for each visible actor that has a pending frame and neither flag 4 nor 64. */
  static void applyDisplayParams() {
    for (int kind = 0; kind < bucketCounts[0]; kind++) {
      Actor pa = actorGrid[0][kind];
      if (!pa.hasFlag(4) && !pa.hasFlag(64)) {
        // A negative extents[0] means there is no table to draw from.
        if (pa.hasPending() && pa.extents[0] >= 0) {
          int tableIndex = pa.extents[0];
          pa.drawFrame(GraphicsUtil.lookupTable(tableIndex), pa.extents[2] - 1, pa.extents[3]);
        }
      }
    }
  }

  static void clearBuckets() {
    for (int kind = 0; kind < 1; kind++) {
      for (int slot = 0; slot < 200; slot++) {
        actorGrid[0][slot] = null;
      }

      bucketCounts[0] = 0;
      // Each unlink of the head moves activeList[0] to the next actor, so this ends with an empty
      // list.
      while (activeList[0] != null) {
        activeList[0].unlink();
      }
    }
  }

  /**
   * Keeps activeList[bucket] in ascending packKey order. Since the scan passes over equal keys
   * (>=), a new actor goes after existing actors with the same key.
   */
  static void insertIntoBucket(Actor a, int bucket) {
    a.bucket = bucket;
    Actor prev = null;

    Actor cur;
    for (cur = activeList[bucket]; cur != null && a.packKey() >= cur.packKey(); cur = cur.next) {
      prev = cur;
    }
    a.previous = prev;
    a.next = cur;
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
   * The actor must be linked: with no previous and bucket -1, the head update would index
   * activeList[-1] and throw.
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
    this.bucket = -1;
    this.next = null;
    this.previous = null;
  }

  /**
   * 1 if this is less than or equal to (behind) the one passed in, -1 if after
   */
  private int compareTime(Actor bico) {
    if (packKey() > bico.packKey()) {
      return -1;
    }

    return 1;
  }

  /**
   * Sorts bicos[start..end] into ascending packKey order in place, filling a hole left by the
   * pivot. It recurses on the left part and loops on the right one. An empty range (end = start -
   * 1) returns after one pass without comparing anything.
   */
  private static void quickSort(Actor[] bicos, int start, int end) {
    while (true) {
      Actor pivot = bicos[start];
      int low = start;
      int high = end;
      while (low < high) {
        // compareTime returns -1 only for a strictly larger key, so larger keys stay to the right
        // and equal keys move left.
        for (; bicos[high].compareTime(pivot) == -1 && low < high; high--) {}
        bicos[low] = bicos[high];
        for (; bicos[low].compareTime(pivot) == 1 && low < high; low++) {}
        bicos[high] = bicos[low];
      }

      bicos[low] = pivot;
      if (low - 1 > start) {
        quickSort(bicos, start, low - 1);
      }

      if (end <= low + 1) {
        return;
      }

      start = low + 1;
    }
  }

  public void runCommand() {
    switch (this.type) {
      case 13:
        Animation anim = this.sprite;
        if (anim != null) {
          int actionCode = anim.actionId;

          if (this.sprite.spriteData == GraphicsUtil.sprites[16]) {
            if (GraphicsUtil.hardMode && actionCode == 26) {
              this.setAnimation(GraphicsUtil.sprites[26], 6 + GraphicsUtil.randomRange(0, 2));
            } else if (GraphicsUtil.hardMode && actionCode == 25) {
              this.setAnimation(GraphicsUtil.sprites[26], 4 + GraphicsUtil.randomRange(0, 2));
            } else if (actionCode == 24) {
              this.setAnimation(GraphicsUtil.sprites[26], 3);
            }
          }

          if (this.sprite.spriteData == GraphicsUtil.sprites[31]) {
            if (actionCode == 42 || actionCode == 46 || (actionCode >= 31 && actionCode <= 33)) {
              if (this.params == null) {
                this.params = new int[4];
              }

              if (actionCode == 42) {
                this.params[2] = 0;
              } else if (actionCode == 42) {
                this.params[2] = 1;
              }

              this.params[1] = actionCode;
              this.params[2] = 0;
              this.params[3] = 0;
              // Actions 31 to 33 start the accumulator at 5, and actions 42 and 46 start it at 50.
              if (this.params[1] >= 31 && this.params[1] <= 33) {
                this.accumulator = 5;
              } else {
                this.accumulator = 50;
              }
            }
          }
        }
        return;
      case 14:
        return;
      case 15:
        this.params[0] = 0;
        return;
      case 17:
        // No return here, so this case falls through to default and leaves the switch.
        this.sendCommand(this.params[0], -1);
        this.params[6] = 0;
      default:
        break;
      case 19:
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
        this.mode = this.params[0];
        this.animState = 0;
        return;
      case 24:
        this.reset();
        return;
      case 60:
        if (this.sprite == null) {
          return;
        }

        if (this.params[6] == 0) {
          this.sendCommand(this.params[1], 1);
        } else {
          this.sendCommand(this.params[2], 1);
        }
    }
  }

  public final void init(int type, int[] spot) {
    this.flags = 0;
    this.type = type;
    this.setX(spot[0]);
    this.setY(spot[1]);
    this.setZOrder(spot[2]);
    // Set explicitly because the setters flag only a changed value, and a fresh position may equal
    // the old fields.
    this.setFlag(1, true);
  }

  public final void setShape(Sprite ld) {
    if (ld == null) {
      return;
    } else {
      if (this.sprite == null) {
        this.sprite = new Animation();
      }

      this.sprite.setSprite(ld);
    }
  }

  /** Play animation command on the sprite. */
  public final void sendCommand(int cmd, int arg) {
    if (this.sprite != null) {
      int mappedCmd = cmd;
      // For sprite 37, commands 6 and 7 are played as 2 and 5.
      if (this.sprite.spriteData == GraphicsUtil.sprites[37]) {
        if (cmd == 6) {
          mappedCmd = 2;
        } else if (cmd == 7) {
          mappedCmd = 5;
        }
      }
      this.sprite.play(mappedCmd, arg, true);
    }
  }

  public final void setPositionFromTable(int index, int z) {
    this.setXFromTable(index);
    this.setYFromTable(z);
  }

  public final void setPosition(int x, int y) {
    this.setX(x);
    this.setY(y);
  }

  final void setXFromTable(int index) {
    this.setX(GraphicsUtil.tableValue(index));
  }

  final void setYFromTable(int index) {
    this.setY(GraphicsUtil.tableValue(index));
  }

  final void setZOrderFromTable(int index) {
    this.setZOrder(GraphicsUtil.tableValue(index));
  }

  /**
   * Flag 1 is set only on a real change, so reorderBuckets skips actors that did not move.
   */
  private void setX(int x) {
    if (this.posX != x) {
      this.setFlag(1, true);
    }
    this.posX = x;
  }

  private void setY(int y) {
    if (this.posY != y) {
      this.setFlag(1, true);
    }
    this.posY = y;
  }

  private void setZOrder(int zOrder) {
    if (this.zOrder != zOrder) {
      this.setFlag(1, true);
    }
    this.zOrder = zOrder;
  }

  final void setHitBox(int x, int y, int w, int h) {
    // A negative size moves the origin by its magnitude, e.g. x=10, w=-4 becomes x=14, w=4.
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

    this.collisionBox2 = new int[4];
    this.collisionBox2[0] = x - w / 2;
    this.collisionBox2[1] = y - h;
    this.collisionBox2[2] = w;
    this.collisionBox2[3] = h;
  }

  /**
   * paramCount sets the array length. With initParams it must not exceed initParams.length or
   * arraycopy throws. With null, all params are 0.
   */
  final void setParams(int[] initParams, int paramCount) {
    this.params = new int[paramCount];
    if (initParams != null) {
      System.arraycopy(initParams, 0, this.params, 0, paramCount);
    }
  }

  final void setFlag(int flag, boolean enable) {
    if (enable) {
      this.flags |= flag;
    } else {
      this.flags &= ~flag;
    }
  }

  /**
   * Only a positive accumulator changes, so once it reaches zero or below it stays there.
   */
  void adjustAccumulator(int amount) {
    if (this.accumulator > 0) {
      this.accumulator += amount;
    }
  }

  final int getScreenX() {
    return GraphicsUtil.toScreen(this.posX);
  }

  final int getScreenY() {
    return GraphicsUtil.toScreen(this.posY);
  }

  final int getScreenZ() {
    return GraphicsUtil.toScreen(this.zOrder);
  }

  /**
   * Ids of 0 or below never match. Only bucket 0 is searched.
   */
  public static Actor findBySerial(int id) {
    if (id <= 0) {
      return null;
    }
    for (Actor pa = Actor.activeList[0]; pa != null; pa = pa.next) {
      if (pa.actorId == id) {
        return pa;
      }
    }
    return null;
  }

  static Actor findByTypeAndSerial(int act, int type) {
    Actor pa = Actor.activeList[0];

    while (pa != null) {
      Actor nextActor = pa.next;
      if (pa.type == type && pa.actorId == act) {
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

  public final int getAccumulator() {
    return this.accumulator;
  }

  /** True when the debug overlay is on and flag 256 is not set. */
  final boolean isDebugVisible() {
    if (GraphicsUtil.debugOverlay && !this.hasFlag(256)) {
      return true;
    } else {
      return false;
    }
  }

  /** Get sprite collision bounding box, or null if this object has none. */
  public int[] getBounds() {
    if (this.sprite != null
        && this.sprite.spriteData != null
        && this.sprite.actionId >= 0) {
      int[] buf = new int[4];
      int pt = this.sprite.spriteData.getPointX(this.sprite.actionId, this.sprite.frame);
      int pt2 = this.sprite.spriteData.getPointY(this.sprite.actionId, this.sprite.frame);
      int ff = this.sprite.spriteData.getPointIndex(this.sprite.actionId, this.sprite.frame);
      int x = this.sprite.spriteData.getFrameX(ff);
      int y = this.sprite.spriteData.getFrameY(ff);
      int w = this.sprite.spriteData.getFrameWidth(ff);
      int h = this.sprite.spriteData.getFrameHeight(ff);
      buf[0] = GraphicsUtil.toScreen(this.posX) + x + pt;
      buf[1] = GraphicsUtil.toScreen(this.posY) + y + pt2;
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
        && this.sprite.spriteData != null
        && this.sprite.actionId >= 0) {
      int[] buf = new int[4];
      int pt = this.sprite.spriteData.getPointX(this.sprite.actionId, this.sprite.frame);
      int pt2 = this.sprite.spriteData.getPointY(this.sprite.actionId, this.sprite.frame);
      int ff = this.sprite.spriteData.getPointIndex(this.sprite.actionId, this.sprite.frame);
      int x = this.sprite.spriteData.getFrameX(ff);
      int y = this.sprite.spriteData.getFrameY(ff);
      buf[0] = x + pt;
      buf[1] = y + pt2;
      buf[2] = buf[0] + this.sprite.spriteData.getFrameWidth(ff);
      buf[3] = buf[1] + this.sprite.spriteData.getFrameHeight(ff);
      return buf;
    }
    return null;
  }

  public final boolean isVisible() {
    // Accepts positions within a 64000 margin around the 163840 by 92160 area starting at the
    // camera.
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
}
