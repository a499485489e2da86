/*
 * Builds a level from a byte script: loadScript reads records one at a time, switches on each
 * record's leading type byte and turns the fields that follow into actors, event entries, bounds
 * pairs, templates and map rows held in the static fields below. Every actor record converts its
 * two position shorts to fixed point with 8 fractional bits, spawns an actor of a fixed kind, then
 * sets shape, animation command, boxes, visibility and a params block before calling runCommand.
 * The local parent and the inChain/inPath flags carry state from one record to the next, so
 * records 11, 19 and 22 attach to the actor created just before them. Header values from record 2
 * (levelOffset, hasFullVersion, creditCount, altMode) are shared with later records in the same
 * pass, most visibly hasFullVersion switching many actors to animIndex 1. After the last byte the
 * reader is restored and resultCode is looked up from the header's value.
 */
import javax.microedition.lcdui.Canvas;

public final class GraphicsUtil
    extends Canvas
    implements GameConstants, Updatable, Runnable {
  /**
   * Script bytes being parsed; the main loop runs while dataPos is below this array's length.
   */
  private static byte[] dataBuffer;
  /**
   * Read offset into dataBuffer; each record's reads must consume exactly its own fields, or the
   * next type byte is taken from the wrong offset and every later record is misread.
   */
  private static int dataPos;
  private static boolean flagTouched;
  private static int[] colorBuffer;
  private static int[] eventIds;
  private static int[] frameDelays;
  private static int[] keyStates;
  private static int[] bonusValues;
  private static int resultCode;
  /**
   * Filled with ten actors by record 18 when that record's first param is 4, so the array needs at
   * least ten slots before a script with such a record is loaded.
   */
  private static Actor[] bullets;
  static int aiState;
  /**
   * Per record 8 entry: four shorts read straight from the stream, at the same index as actorIds
   * and tileMap.
   */
  private static int[][] boundsMin;
  /**
   * Per record 8 entry: four ints, of which the first two are stored relative to the matching
   * boundsMin entry. For example boundsMin x 100 and a stored 20 give 120.
   */
  private static int[][] tileMap;
  /**
   * Id of each record 8 entry; shares its index with boundsMin and tileMap.
   */
  private static int[] actorIds;
  /**
   * Number of record 8 entries stored so far, and the next free index in actorIds, boundsMin and
   * tileMap; it is not checked against the array lengths here.
   */
  private static int actorCount2;
  private static Actor currentObject;
  /**
   * Rows of seven ints filled by record 50, starting at index 1; writes outside the array length
   * are skipped.
   */
  static int[][] actorTemplates;
  /**
   * Rows of three ints filled by record 51 into the first null slot among the first 20.
   */
  private static int[][] mapRows;
  /**
   * Set from record 2; a stored 1 is kept as 0, so 0 and 1 in the script mean the same thing.
   */
  private static int levelOffset;
  public static int levelIndex;
  /**
   * Read from record 2; when true, most later actor records set animIndex to 1 after choosing the
   * animation.
   */
  public static boolean hasFullVersion;
  private static boolean altMode;
  /**
   * Record 2's short multiplied by 1000, so a stored 5 becomes 5000.
   */
  private static int creditCount;
  /**
   * Flat table of four ints per record 7 entry: id and three shorts.
   */
  private static int[] events;
  /**
   * Count of record 7 entries; entry n starts at index n << 2.
   */
  private static int eventCount2;
  /**
   * Indexed by 16 plus the sprite field of a record, so a stored 0 selects sheet 16.
   */
  public static Sprite[] spriteSheets;
  /**
   * Record 86 with first param 0 sets its collision box on this field, directly after setScreen is
   * given the new entity.
   */
  public static Entity activeGame;
  /**
   * Set by record 5 to a CombatUnit: on a bonus level to a player-team unit, on a boss level to an
   * enemy-team unit that also gets flag 2. A later matching record replaces an earlier one.
   */
  public static CombatUnit currentLevel;

  // Reads a level script record by record; each record starts with its type byte.
  private static void loadScript(byte[] bytes) {
    // Points the reader at the script from offset 0; restoreData() after the loop closes this
    // bracket of reads.
    setData(bytes, 0);
    // Actor id named in record 2; a record 4 whose id equals it is handed to setScreen. Stays -1
    // until a record 2 is read.
    int startIdx = -1;
    // Short from record 2 that is passed to findEvent once parsing ends to produce resultCode.
    short unusedLoopIdx = -1;
    // Position buffer passed to every spawn: x and y in fixed point with 8 fractional bits, then
    // z. It is reused and rewritten by each actor record, so a value such as the z set by record
    // 20 does not leak into the next record.
    int[] args = new int[3];
    // Non-zero after record 83, 84 or 87; while set, any record other than 11 or 19 ends the chain
    // and clears parent.
    int inChain = 0;
    // Most recent actor that following records may attach to. Record 11 writes its own id into
    // this actor's params[2], record 22 adds a path step to it. It is cleared only when a chain or
    // path ends, so after record 11, 18 or 86 it stays set across unrelated records.
    Actor parent = null;
    // Next actorTemplates index; starting at 1 means the first record 50 fills slot 1 and slot 0
    // is never written here.
    int iconIdx = 1;
    // Non-zero after record 21; while set, any record other than 22 ends the path and clears
    // parent.
    int inPath = 0;
    for (; dataPos < dataBuffer.length; ) {
      // Fresh zeroed block each record, so params not read from the stream stay 0. For example
      // record 10 sets only entries 5, 6 and 7 and passes 14 entries, the rest being zero.
      int[] endIdx = new int[25];
      // Stays -1 for records that carry no id, such as 1, 2, 8, 50 and 51.
      int actorId = -1;
      int subtype = readUByte();
      // a chain only continues with records 11 and 19, a path only with record 22
      if (inChain != 0) {
        if (subtype != 11 && subtype != 19) {
          inChain = 0;
          parent = null;
        }
      }
      else if (inPath != 0 && subtype != 22) {
        inPath = 0;
        parent = null;
      }
      Actor a;
      switch (subtype) {
        case 1:
          // Type 1 has no fields after its type byte.
          continue;
        case 2:
          // Header record: fixes the level settings that the records after it use.
          levelOffset = readUByte();
          if (levelOffset == 1) {
            levelOffset = 0;
          }
          startIdx = readUShort();
          unusedLoopIdx = readShort();
          hasFullVersion = readBoolean();
          // Stored in thousands, so the script keeps the value within a short.
          creditCount = readShort() * 1000;
          altMode = readBoolean();
          continue;
        case 3:
        // Record 17 has the same layout as 3 minus the two box sizes, which then stay 0 and give a
        // zero-size collision box.
        case 17: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          // Shifting by 8 gives fixed point with 8 fractional bits: a stored x of 10 becomes 2560.
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          int val2 = 0;
          int val3 = 0;
          if (subtype == 3) {
            val2 = readUShort();
            val3 = readUShort();
          }
          short animId = readShort();
          boolean visible = readBoolean();
          // All fields are already read at this point, so skipping a missing sheet keeps the
          // stream aligned; the actor is just not created.
          if (spriteSheets[spriteId] != null) {
            a = Actor.createFrom(13, args);
            a.actorId = actorId;
            // Sheet 26 is driven through setAnimation instead of setShape plus sendCommand and
            // runCommand.
            if (spriteId == 26) {
              a.setAnimation(spriteSheets[26], animId);
            }
            else {
              if (spriteId == 27) {
                // Actors on sheet 27 get their z order from the table with 999 in this and several
                // later record types.
                a.setZOrderFromTable(999);
              }
              a.setShape(spriteSheets[spriteId]);
              a.sendCommand(animId, -1);
              if (hasFullVersion) {
                a.animIndex = 1;
              }
              a.runCommand();
            }
            // The flag is applied inversely: true calls hide(), false calls show(). Every record
            // below with a visible flag does the same.
            if (visible) {
              a.hide();
            }
            else {
              a.show();
            }
            a.setCollisionBox(0, 0, val2, val3);
          }
          continue;
        }
        case 4: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // Entity of kind 10; its id is compared with the header's start id so the chosen one
          // goes to setScreen.
          Entity b = (Entity) Entity.create(10, 0, args);
          b.actorId = actorId;
          if (actorId == startIdx) {
            setScreen(b);
          }
          int spriteId = 16 + readUByte();
          int val2 = readUByte();
          b.state = readUByte();
          b.extraData = readUByte();
          // Fixed 48 by 40 box for every record 4 entity; the script gives no size.
          b.setCollisionBox(0, 0, 48, 40);
          b.setShape(spriteSheets[spriteId]);
          b.active2 = val2;
          // Params block of eight: entry 3 is 100, entries 4 and 5 are 10000, entry 6 is left 0.
          // Entry 3 is copied into accumulator after refreshDisplay, so accumulator also starts at
          // 100.
          endIdx[0] = 0;
          endIdx[1] = 0;
          endIdx[2] = 0;
          endIdx[3] = 100;
          endIdx[4] = 10000;
          endIdx[5] = endIdx[4];
          endIdx[7] = 0;
          b.setParams(endIdx, 8);
          b.refreshDisplay();
          b.accumulator = endIdx[3];
          b.runCommand();
          continue;
        }
        case 5: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // CombatUnit of kind 12. All fields are read first in stream order and assigned
          // afterwards, because the params slots they fill are in a different order.
          CombatUnit e = (CombatUnit) CombatUnit.spawn(12, 0, args);
          int spriteId = 16 + readUByte();
          short spdShortStorage2 = (short) readShort();
          short spdShortStorage3 = (short) readShort();
          short spdShortStorage4 = (short) readShort();
          short spdShortStorage5 = (short) readShort();
          short spdShortStorage6 = (short) readShort();
          int spdByteStorage1 = readUByte();
          short spdShortStorage7 = (short) readShort();
          int spdByteStorage2 = readUByte();
          short spdShortStorage8 = (short) readShort();
          int spdByteStorage3 = readUByte();
          boolean visible = readBoolean();
          short spdShortStorage10 = (short) readShort();
          short spdShortStorage11 = (short) readShort();
          int y = readUByte();
          int spdByteStorage7 = readUByte();
          int y2 = readUByte();
          short spdShortStorage16 = (short) readShort();
          e.actorId = actorId;
          e.params[0] = (spdByteStorage3);
          e.params[16] = (spdByteStorage1);
          e.params[3] = (spdShortStorage3);
          e.params[4] = (spdShortStorage4);
          e.params[5] = (spdShortStorage5);
          e.params[6] = (spdShortStorage6);
          e.params[7] = (spdShortStorage8);
          e.params[22] = (spdShortStorage7);
          e.params[18] = 0;
          e.params[19] = 0;
          e.params[20] = (spdShortStorage10);
          e.params[21] = (spdShortStorage11);
          e.params[25] = (spdByteStorage2);
          e.params[23] = (spdByteStorage7);
          e.params[24] = (y2);
          e.params[8] = (spdShortStorage16);
          e.setShape(spriteSheets[spriteId]);
          // Animation command is the sum of the first short and the last one, which is also stored
          // in params[8]; for example 3 and 2 select command 5.
          e.sendCommand(spdShortStorage2 + spdShortStorage16, -1);
          e.animIndex = y;
          e.resetHp();
          e.runCommand();
          if (visible) {
            e.hide();
          }
          else {
            e.show();
          }
          e.setHitBox(spdShortStorage3, spdShortStorage4, spdShortStorage5, spdShortStorage6);
          // A unit can match both checks only if it is on both teams; with both level kinds the
          // later assignment wins.
          if (isBonusLevel() && e.isPlayerTeam()) {
            currentLevel = e;
          }
          if (isBossLevel() && e.isEnemyTeam()) {
            currentLevel = e;
            e.setFlag(2, true);
          }
          continue;
        }
        case 6: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          WalkingActor f = (WalkingActor) WalkingActor.spawn(11, 0, args);
          // Signed byte, unlike the other records, so a negative stored value makes spriteId below
          // 16 and the shape and command are skipped. For example -1 gives 15.
          int spriteId = 16 + readByte();
          short spdShortStorage2 = (short) readShort();
          short spdShortStorage3 = (short) readShort();
          short spdShortStorage4 = (short) readShort();
          short spdShortStorage5 = (short) readShort();
          short spdShortStorage6 = (short) readShort();
          int spdByteStorage1 = readUByte();
          // Field present in the record but not used; read only to keep the stream aligned.
          readShort();
          short spdShortStorage8 = (short) readShort();
          short spdShortStorage9 = (short) readShort();
          boolean visible = readBoolean();
          boolean spdBooleanStorage2 = readBoolean();
          boolean spdBooleanStorage3 = readBoolean();
          short spdShortStorage11 = (short) readShort();
          short spdShortStorage12 = (short) readShort();
          f.animIndex = 0;
          f.actorId = actorId;
          if (spriteId >= 16) {
            f.setShape(spriteSheets[spriteId]);
            f.sendCommand(spdShortStorage2, -1);
          }
          f.rowTarget = spdShortStorage2;
          f.mode3 = spdByteStorage1;
          f.targetCell = spdShortStorage8;
          // Entry 0 is 1 when the flag is set and Integer.MAX_VALUE otherwise.
          endIdx[0] = visible ? 1 : Integer.MAX_VALUE;
          endIdx[1] = spdBooleanStorage2 ? 1 : 0;
          endIdx[2] = spdShortStorage11;
          endIdx[3] = spdShortStorage12;
          f.setHitBox(spdShortStorage3, spdShortStorage4, spdShortStorage5, spdShortStorage6);
          // This record's visibility comes from its third flag, not the first one, which instead
          // goes to entry 0 above.
          if (spdBooleanStorage3) {
            f.hide();
          }
          else {
            f.show();
          }
          f.previousCell = spdShortStorage9;
          f.setParams(endIdx, 4);
          f.runCommand();
          continue;
        }
        case 7: {
          actorId = readUShort();
          short spdShortStorage2 = (short) readShort();
          short spdShortStorage3 = (short) readShort();
          short spdShortStorage4 = (short) readShort();
          // Appends at eventCount2 << 2; for example the third entry (count 2) fills indexes 8 to
          // 11. No length check is made.
          events[(eventCount2 << 2)] = (actorId);
          events[(eventCount2 << 2) + 1] = (spdShortStorage2);
          events[(eventCount2 << 2) + 2] = (spdShortStorage3);
          events[(eventCount2 << 2) + 3] = (spdShortStorage4);
          eventCount2++;
          continue;
        }
        case 8: {
          // Id and both four-value sets are stored at the same index, so the three arrays stay in
          // step.
          actorIds[actorCount2] = readUShort();
          boundsMin[actorCount2] = new int[4];
          int[] tmp1 = boundsMin[actorCount2];
          tmp1[0] = readShort();
          tmp1[1] = readShort();
          tmp1[2] = readShort();
          tmp1[3] = readShort();
          tileMap[actorCount2] = new int[4];
          int[] tmp2 = tileMap[actorCount2];
          // The first two values of the second set are offsets from the first set and stored as
          // absolute values; the last two are kept as read.
          tmp2[0] = readShort() + tmp1[0];
          tmp2[1] = readShort() + tmp1[1];
          tmp2[2] = readShort();
          tmp2[3] = readShort();
          actorCount2++;
          continue;
        }
        case 9: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          int val2 = readShort();
          int val3 = readShort();
          int color = readShort();
          endIdx[0] = (readShort());
          endIdx[1] = (readShort());
          endIdx[2] = (readShort());
          endIdx[3] = (readByte());
          endIdx[4] = (0);
          endIdx[5] = (readBoolean() ? 1 : 0);
          endIdx[6] = (readBoolean() ? 1 : 0);
          // Converts the stored short to a point index on the chosen sheet, so that sheet must
          // exist when this record is read.
          endIdx[7] = (spriteSheets[spriteId].getPointIndex(readShort(), 0));
          endIdx[8] = 0;
          endIdx[9] = 0;
          endIdx[10] = 0;
          endIdx[11] = 0;
          endIdx[12] = 0;
          endIdx[13] = 0;
          // Kind 14 actors always start hidden; this record has no visible flag.
          a = Actor.spawn(14, 0, args);
          a.actorId = actorId;
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(color, -1);
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.setCollisionBox(0, 0, val2, val3);
          a.setParams(endIdx, 14);
          a.hide();
          a.runCommand();
          continue;
        }
        case 10: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          int val2 = readShort();
          int val3 = readShort();
          int color = readShort();
          boolean visible = readBoolean();
          short v1 = (short) readShort();
          short v2 = (short) readShort();
          a = Actor.spawn(15, 0, args);
          a.actorId = actorId;
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(color, -1);
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.setCollisionBox(0, 0, val2, val3);
          // Only entries 5, 6 and 7 are set; the other eleven of the fourteen passed stay 0.
          endIdx[6] = v1;
          endIdx[7] = v2;
          endIdx[5] = visible ? 1 : 0;
          a.setParams(endIdx, 14);
          a.runCommand();
          continue;
        }
        case 11: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readUByte();
          int color = readShort();
          endIdx[0] = (readShort());
          // Entry 2 starts at -1 and is overwritten with the next record 11's id when one follows,
          // so a run of record 11 actors forms a linked sequence whose last member keeps -1.
          endIdx[2] = -1;
          endIdx[3] = (readShort());
          endIdx[4] = (readShort());
          endIdx[5] = (readShort());
          endIdx[6] = (readByte());
          endIdx[7] = (readByte());
          endIdx[8] = (readShort());
          a = Actor.spawn(16, 0, args);
          a.actorId = actorId;
          // With entry 0 at -1 the flag sets visibility now; otherwise the actor starts hidden and
          // the flag is kept in entry 1 for later use.
          if (endIdx[0] == -1) {
            if (visible) {
              a.hide();
            }
            else {
              a.show();
            }
          }
          else {
            a.hide();
            if (visible) {
              endIdx[1] = 1;
            }
            else {
              endIdx[1] = 0;
            }
          }
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(color, -1);
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.setParams(endIdx, 9);
          a.runCommand();
          // Links the previous actor, whether an earlier record 11 or a chain head from 83, 84 or
          // 87, to this one through its params[2].
          if (parent != null) {
            parent.params[2] = actorId;
          }
          // Becomes the link target for a following record 11.
          parent = a;
          continue;
        }
        case 12: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int spriteId = 16 + readUByte();
          short hitX = readShort();
          short hitY = readShort();
          short hitW = readShort();
          short hitH = readShort();
          short boxW = readShort();
          short boxH = readShort();
          short spdShortStorage2 = (short) readShort();
          endIdx[0] = spdShortStorage2;
          endIdx[1] = (readShort());
          endIdx[2] = (readUByte());
          endIdx[3] = (readUByte());
          endIdx[4] = (readShort());
          endIdx[5] = (readUByte());
          endIdx[6] = 0;
          endIdx[7] = 0;
          endIdx[8] = 0;
          endIdx[9] = 0;
          endIdx[10] = 0;
          boolean visible = readBoolean();
          // Kind 17 actor with eleven params, of which entries 6 to 10 are always 0.
          a = Actor.spawn(17, 0, args);
          a.actorId = actorId;
          a.setParams(endIdx, 11);
          a.setHitBox(hitX, hitY, hitW, hitH);
          a.setCollisionBox(0, 0, boxW, boxH);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(spdShortStorage2, -1);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          continue;
        }
        case 13: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          int val2 = readShort();
          int val3 = readShort();
          int mode = readUByte();
          boolean visible = readBoolean();
          // Kind 18 has no sprite: only position, two shorts and a mode byte are stored as its
          // three params.
          a = Actor.spawn(18, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          endIdx[0] = val2;
          endIdx[1] = val3;
          endIdx[2] = mode;
          a.setParams(endIdx, 3);
          a.runCommand();
          continue;
        }
        case 14: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          // From here on the sprite field is a signed short, not a byte, so records 14 to 22 and
          // 80 to 87 use two bytes for it.
          int spriteId = 16 + readShort();
          int color = readShort();
          endIdx[0] = color;
          endIdx[1] = (readUByte());
          endIdx[2] = (readUByte());
          endIdx[3] = (readUByte());
          // The hit box values sit between two groups of params in the stream, so they are read
          // into locals in order and applied later.
          short rank1 = (short) readShort();
          short rank2 = (short) readShort();
          short rank3 = (short) readShort();
          short rank4 = (short) readShort();
          endIdx[4] = (readShort());
          endIdx[5] = (readShort());
          endIdx[6] = (readShort());
          endIdx[7] = (readShort());
          short targ1 = (short) readShort();
          short targ2 = (short) readShort();
          endIdx[8] = (readShort());
          endIdx[9] = (readShort());
          endIdx[10] = (readShort());
          endIdx[11] = (readShort());
          endIdx[12] = (readUByte());
          endIdx[13] = (readUByte());
          endIdx[14] = (0);
          endIdx[15] = (0);
          a = Actor.spawn(19, 0, args);
          a.actorId = actorId;
          a.setHitBox(rank1, rank2, rank3, rank4);
          a.setCollisionBox(0, 0, targ1, targ2);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 16);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(color, -1);
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          continue;
        }
        case 15: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          int color = readShort();
          endIdx[0] = readShort();
          endIdx[1] = -1;
          int animIdx = readUByte();
          // Shifted into the same fixed-point scale as the position.
          endIdx[2] = (readShort() << 8);
          endIdx[3] = (readShort());
          a = Actor.spawn(20, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 4);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(color, -1);
          // Uses the record's own animIndex, so hasFullVersion has no effect on kind 20 actors.
          a.animIndex = animIdx;
          a.runCommand();
          continue;
        }
        case 16: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short val1 = (short) readShort();
          int val2 = readShort();
          int val3 = readShort();
          int color = readShort();
          short rank1 = (short) readShort();
          a = Actor.spawn(21, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          // Entry 0 holds Actor.toFlag of the animation command, entry 1 is a fixed 3000.
          endIdx[0] = (Actor.toFlag(val1));
          endIdx[1] = (3000);
          endIdx[2] = (0);
          a.setParams(endIdx, 3);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(val1, -1);
          a.setHitBox(val2, val3, color, rank1);
          a.runCommand();
          continue;
        }
        case 18: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // Spawned before the rest of the record is read; args is already complete at this point.
          a = Actor.spawn(24, 0, args);
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short spdShortStorage2 = (short) readShort();
          short spdShortStorage3 = (short) readShort();
          short spdShortStorage4 = (short) readShort();
          short spdShortStorage5 = (short) readShort();
          short spdShortStorage6 = (short) readShort();
          endIdx[0] = (readShort());
          endIdx[1] = (readShort());
          short spdShortStorage7 = (short) readShort();
          short spdShortStorage8 = (short) readShort();
          short spdShortStorage9 = (short) readShort();
          short spdShortStorage10 = (short) readShort();
          endIdx[2] = (readShort());
          endIdx[3] = (readShort());
          endIdx[4] = (readShort());
          // Integer scaling by 640/240, multiply first: 120 becomes 320 and 90 becomes 240.
          endIdx[4] = endIdx[4] * 640 / 240;
          endIdx[5] = (readShort());
          endIdx[6] = (readShort());
          // Read between params 6 and 7, so this position in the stream belongs to accumulator,
          // not to the params.
          a.accumulator = (readShort());
          endIdx[7] = (readShort());
          // Entry 8 keeps the animation command so the actor can refer to it after setParams.
          endIdx[8] = spdShortStorage2;
          a.actorId = actorId;
          a.setHitBox(spdShortStorage3, spdShortStorage4, spdShortStorage5, spdShortStorage6);
          a.setTouchBox(spdShortStorage7, spdShortStorage8, spdShortStorage9, spdShortStorage10);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 9);
          a.setShape(spriteSheets[spriteId]);
          // Types 2 and 5 start their animation with second argument 1 instead of -1.
          if (endIdx[0] == 2 || endIdx[0] == 5) {
            a.sendCommand(spdShortStorage2, 1);
          }
          else {
            a.sendCommand(spdShortStorage2, -1);
          }
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          // Type 4 also creates ten kind 25 actors at the same position, all on sheet 28 with
          // command 2 and the same params block.
          if (endIdx[0] == 4) {
            for (int i = 0; i < 10; i++) {
              bullets[i] = Actor.spawn(25, 0, args);
              bullets[i].setShape(spriteSheets[28]);
              bullets[i].sendCommand(2, -1);
              bullets[i].setParams(endIdx, 9);
            }
          }
          // Not a chain or path start, so this parent stays until a chain or path that follows is
          // closed.
          parent = a;
          continue;
        }
        case 20: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short val1 = (short) readShort();
          int val2 = readShort();
          int val3 = readShort();
          int color = readShort();
          short rank1 = (short) readShort();
          short rank2 = (short) readShort();
          // Gives this actor a z of 500 in fixed point, 128000; the next record resets args[2] to
          // 0.
          args[2] = (500 << 8);
          a = Actor.spawn(27, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          // Entry 0 is the last short in fixed point, so 3 becomes 768.
          endIdx[0] = (rank2 << 8);
          endIdx[1] = (0);
          a.setParams(endIdx, 2);
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(val1, -1);
          a.setHitBox(val2, val3, color, rank1);
          // Fixed touch box 37 wide centred near the origin; not taken from the script.
          a.touchBoxLayout = new int[]{
              -18, -18, 37, 37};
          a.runCommand();
          continue;
        }
        case 21:
        case 22: {
          // 21 starts a path actor, each following 22 adds a step to it
          if (subtype == 21) {
            // Record 22 steps carry no id, only a position and one short.
            actorId = readUShort();
          }
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          // Record 22 reads neither a flag nor a sprite, so these defaults are used only to keep
          // both kinds in one block.
          boolean visible = true;
          int spriteId = 0;
          if (subtype == 21) {
            visible = readBoolean();
            spriteId = 16 + readShort();
          }
          short triggerRadius2 = readShort();
          if (subtype == 21) {
            a = Actor.spawn(29, 0, args);
            a.actorId = actorId;
            if (visible) {
              a.hide();
            }
            else {
              a.show();
            }
            // Replaced with a 91-entry block before addStep is called, so the steps added by
            // record 22 have room to be stored.
            a.params = new int[91];
            a.params[0] = (0);
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(triggerRadius2, -1);
            a.runCommand();
            // Path actors get the lowest table z order, the opposite of the 999 used for sheet 27.
            a.setZOrderFromTable(-999);
            inPath = 1;
            parent = a;
          }
          else {
            // Turns the fixed-point position back to whole units, so a step's stored x 10 that
            // became 2560 is handed on near 10.
            int posZ = roundFixed(args[0]);
            int posY = roundFixed(args[1]);
            parent.addStep(posZ, posY, triggerRadius2);
          }
          continue;
        }
        case 60:
          // Each event type hands storeEvent a fixed value; 62 and 64 both use 8, and 65, 67 and
          // 68 all use 4.
          storeEvent(10);
          continue;
        case 61:
          storeEvent(6);
          continue;
        case 62:
          storeEvent(8);
          continue;
        case 63:
          storeEvent(14);
          continue;
        case 64:
          storeEvent(8);
          continue;
        case 65:
          storeEvent(4);
          continue;
        case 66:
          storeEvent(5);
          continue;
        case 67:
          storeEvent(4);
          continue;
        case 68:
          storeEvent(4);
          continue;
        case 69:
          storeEvent(13);
          continue;
        case 80: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          endIdx[0] = (readUShort());
          short val1 = (short) readShort();
          short val2 = readShort();
          // Signed short, so a negative stored value leaves spriteId below 16 and the actor keeps
          // no shape.
          int spriteId = 16 + readShort();
          endIdx[1] = (readShort());
          endIdx[2] = (readShort());
          endIdx[3] = (readShort());
          endIdx[4] = (readShort());
          endIdx[5] = (readShort());
          boolean spdBooleanStorage2 = readBoolean();
          int v1 = readShort();
          int v2 = readShort();
          // Entry 6 is not read by this record and stays 0 in the eight passed.
          endIdx[7] = (readShort());
          a = Actor.spawn(60, 0, args);
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
          }
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.actorId = actorId;
          a.setHitBox(v1, v2, val1, val2);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 8);
          // Fixed 2 by 1 collision box for every record 80 actor.
          a.setCollisionBox(0, 0, 2, 1);
          // A true flag starts walking, false starts running, before runCommand.
          if (spdBooleanStorage2) {
            a.startWalk();
          }
          else {
            a.startRun();
          }
          a.runCommand();
          continue;
        }
        case 81: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          endIdx[0] = (readUByte());
          short val1 = (short) readShort();
          short val2 = readShort();
          endIdx[1] = (readShort());
          endIdx[3] = (readShort());
          endIdx[4] = (readShort());
          endIdx[5] = (readShort());
          int v1 = readShort();
          int v2 = readShort();
          int spriteId = 16 + readShort();
          short val3 = (short) readShort();
          // Two level-specific substitutions: on level 5 sheet 27 with command 31, and on level 0
          // sheet 27 with command 5, become sheet 51 with command 0. The z order check further
          // down then no longer applies because the sheet is no longer 27.
          if (levelIndex == 5 && spriteId == 27 && val3 == 31) {
            spriteId = 51;
            val3 = 0;
          }
          else if (levelIndex == 0 && spriteId == 27 && val3 == 5) {
            spriteId = 51;
            val3 = 0;
          }
          // Entries 6 and then 2 are read last, so the block is not filled in index order.
          endIdx[6] = (readByte());
          endIdx[2] = (readShort());
          a = Actor.spawn(61, 0, args);
          a.actorId = actorId;
          a.setHitBox(v1, v2, val1, val2);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(val3, -1);
            if (spriteId == 27) {
              a.setZOrderFromTable(999);
            }
            if (hasFullVersion) {
              a.animIndex = 1;
            }
          }
          a.setParams(endIdx, 7);
          a.runCommand();
          continue;
        }
        case 82: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          endIdx[0] = (readShort());
          endIdx[1] = (readShort());
          endIdx[2] = (readShort());
          endIdx[3] = (readUByte());
          endIdx[4] = (readShort());
          endIdx[6] = (readShort());
          endIdx[7] = (readShort());
          endIdx[8] = (readShort());
          int spriteId = 16 + readShort();
          short val1 = (short) readShort();
          // Entry 5 follows the sprite fields in the stream, after entries 6 to 8.
          endIdx[5] = (readShort());
          a = Actor.spawn(62, 0, args);
          a.actorId = actorId;
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(val1, -1);
            if (hasFullVersion) {
              a.animIndex = 1;
            }
          }
          a.setParams(endIdx, 12);
          a.runCommand();
          continue;
        }
        case 83: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short val1 = (short) readShort();
          endIdx[0] = (readUByte());
          short val2 = (short) readShort();
          short val3 = (short) readShort();
          int color = readShort();
          short rank1 = (short) readShort();
          endIdx[1] = (readShort());
          // Entry 2 starts at -1 like record 11, so the first record 11 after this one writes its
          // id there as parent.
          endIdx[2] = (-1);
          endIdx[3] = (readShort());
          endIdx[4] = (readShort());
          endIdx[5] = (readShort());
          endIdx[6] = (readShort());
          endIdx[7] = (readShort());
          endIdx[8] = (readBoolean() ? 1 : 0);
          endIdx[9] = (readShort());
          endIdx[10] = (readShort());
          endIdx[11] = (val1);
          endIdx[12] = (readShort());
          endIdx[13] = (readShort());
          endIdx[14] = (readShort());
          a = Actor.spawn(63, 0, args);
          a.actorId = actorId;
          a.setHitBox(val2, val3, color, rank1);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 15);
          if (spriteId == 27) {
            a.setZOrderFromTable(999);
          }
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(val1, -1);
          }
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          // dirty2 is true only when entry 1 is 2.
          if (endIdx[1] == 2) {
            a.dirty2 = true;
          }
          else {
            a.dirty2 = false;
          }
          // Opens a chain: only records 11 and 19 may follow before parent is cleared.
          inChain = 1;
          parent = a;
          continue;
        }
        case 84: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          short val1 = (short) readShort();
          endIdx[0] = val1;
          endIdx[1] = (readUByte());
          endIdx[2] = (readUByte());
          endIdx[3] = (readUByte());
          short val2 = (short) readShort();
          short val3 = (short) readShort();
          int color = readShort();
          short rank1 = (short) readShort();
          short rank2 = (short) readShort();
          short rank3 = (short) readShort();
          endIdx[4] = (readShort());
          endIdx[5] = (readShort());
          endIdx[6] = (readShort());
          endIdx[7] = (readShort());
          endIdx[8] = (readShort());
          endIdx[9] = (readUByte());
          endIdx[10] = (readUByte());
          // Entry 11 is always 0 and sits between the stream values of entries 10 and 12.
          endIdx[11] = (0);
          endIdx[12] = (readBoolean() ? 1 : 0);
          a = Actor.spawn(64, 0, args);
          a.actorId = actorId;
          a.setHitBox(val2, val3, color, rank1);
          a.setCollisionBox(0, 0, rank2, rank3);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 13);
          if (spriteId == 27) {
            a.setZOrderFromTable(999);
          }
          a.setShape(spriteSheets[spriteId]);
          a.sendCommand(val1, -1);
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          inChain = 1;
          parent = a;
          continue;
        }
        case 85: {
          // The id is read and discarded, so this actor gets no actorId assignment.
          readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          int val1 = readShort();
          short val2 = (short) readShort();
          int val3 = readShort();
          int color = readShort();
          int rank1 = readShort();
          endIdx[0] = readShort();
          a = Actor.spawn(65, 0, args);
          if (spriteId >= 16) {
            a.setShape(spriteSheets[spriteId]);
            a.sendCommand(val1, -1);
          }
          a.setParams(endIdx, 1);
          a.setHitBox(val2, val3, color, rank1);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          if (spriteId == 27) {
            a.setZOrderFromTable(999);
          }
          a.runCommand();
          continue;
        }
        case 86: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          int spriteId = 16 + readShort();
          int val1 = readShort();
          short val2 = (short) readShort();
          int val3 = readShort();
          int color = readShort();
          short rank1 = (short) readShort();
          endIdx[0] = readShort();
          endIdx[1] = readShort();
          endIdx[2] = readShort();
          endIdx[3] = readShort();
          endIdx[7] = (val1);
          // With entry 0 at 0 the record becomes a kind 22 Entity marked as variant, handed to
          // setScreen, with accumulator 100 and a collision box set on activeGame; any other value
          // spawns a plain kind 66 actor.
          if (endIdx[0] == 0) {
            Entity entity = (Entity) Entity.create(22, 0, args);
            entity.actorId = actorId;
            entity.variant = true;
            a = entity;
            entity.accumulator = 100;
            setScreen(entity);
            activeGame.setCollisionBox(0, -15, 108, 138);
          }
          else {
            a = Actor.spawn(66, 0, args);
          }
          a.actorId = actorId;
          a.setHitBox(val2, val3, color, rank1);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 9);
          a.setShape(spriteSheets[spriteId]);
          // The screen entity starts its animation with second argument 1, the others with -1.
          if (endIdx[0] == 0) {
            a.sendCommand(val1, 1);
          }
          else {
            a.sendCommand(val1, -1);
          }
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          parent = a;
          continue;
        }
        case 87: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          boolean visible = readBoolean();
          // Sprite field read and ignored; this actor never gets a shape here.
          readShort();
          int val1 = readShort();
          short val2 = (short) readShort();
          int val3 = readShort();
          int color = readShort();
          endIdx[0] = readShort();
          endIdx[1] = readShort();
          endIdx[2] = readShort();
          endIdx[3] = readShort();
          a = Actor.spawn(67, 0, args);
          a.actorId = actorId;
          a.setHitBox(val1, val2, val3, color);
          if (visible) {
            a.hide();
          }
          else {
            a.show();
          }
          a.setParams(endIdx, 4);
          if (hasFullVersion) {
            a.animIndex = 1;
          }
          a.runCommand();
          inChain = 1;
          parent = a;
          continue;
        }
        case 88: {
          actorId = readUShort();
          short posX = readShort();
          int moveSpeed = 0;
          args[0] = (posX << 8);
          args[1] = (readShort() << 8);
          args[2] = 0;
          endIdx[0] = readShort();
          endIdx[1] = readShort();
          endIdx[2] = readShort();
          boolean visible = readBoolean();
          endIdx[3] = readUByte();
          a = Actor.spawn(68, 0, args);
          a.actorId = actorId;
          // Eleven params are passed although only four are read; entries 4 to 10 stay 0.
          a.setParams(endIdx, 11);
          if (visible) {
            a.hide();
            continue;
          }
          a.show();
          continue;
        }
        case 50: {
          // Entry 0 is a sheet index using the same 16 offset as actor records; entries 3 and 4
          // are offset by 181 and 204.
          endIdx[0] = 16 + readUByte();
          endIdx[1] = readShort();
          endIdx[2] = readByte();
          endIdx[3] = 181 + readUByte();
          endIdx[4] = 204 + readUByte();
          endIdx[5] = readByte();
          endIdx[6] = readShort();
          // Rows that fall outside actorTemplates are dropped, but iconIdx still advances, so
          // later records keep their own positions.
          if (iconIdx >= 0 && iconIdx < actorTemplates.length) {
            actorTemplates[iconIdx] = new int[7];
            System.arraycopy(endIdx, 0, actorTemplates[iconIdx], 0, 7);
          }
          iconIdx++;
          continue;
        }
        case 51: {
          endIdx[0] = readShort();
          endIdx[1] = readShort();
          endIdx[2] = readShort();
          // first free row slot, -1 if all 20 are taken
          int slot = -1;
          for (int i = 0; i < 20; i++) {
            if (mapRows[i] == null) {
              slot = i;
              break;
            }
          }
          // When all 20 slots are taken the row is dropped; its fields were still read, so parsing
          // stays aligned.
          if (slot >= 0) {
            mapRows[slot] = new int[3];
            System.arraycopy(endIdx, 0, mapRows[slot], 0, 3);
          }
          continue;
        }
        default:
          // An unknown type consumes only its type byte and the loop continues from the next byte.
          new StringBuffer().append("invalid type: ").append(subtype).append("!");
          continue;
      }
    }
    // Runs after the last record, closing the reads started by setData.
    restoreData();
    // Uses the header's value, or -1 if the script had no record 2.
    resultCode = findEvent(unusedLoopIdx);
  }
}
