/*
 * Draws a modal dialog and a timed message box on a 640x360 canvas, keeps a fixed pool of ten
 * overlay animations, and turns a packed script byte array into per-entry lookup tables. All state
 * is static and shared across methods. The dialog reads its text, hint and speaker from per-entry
 * arrays at index cameraX, and it registers tap hotspots that the next frame's highlight check
 * compares against config. loadScript must run before resetEntry, because it sizes every entry
 * table to codeLength. The message box stays visible until updateMessageTimer runs its timer down
 * by frameDelta.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// 全局变量 - 游戏状态和图形系统
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {

      private static boolean dirty2;


   private static boolean running;


   private static byte[] dataBuffer;
   private static int dataPos;
   private static byte[] dataBuffer2;
   private static boolean flagTouched;
   private static boolean actionPending2;
   private static int[] colorBuffer;
   private static boolean flagDirty;
   private static int[] keyStates;
   private static int itemWidth;
   private static int itemHeight;
    private static boolean drawn;
    /**
     * Region under the current press; its regionId is compared with option+100 to choose which
     * dialog option is drawn highlighted.
     */
    static ClickRegion config;
    private static boolean selectPressed;
    private static boolean confirmPressed;
   private static int[] hitBoxes;
   private static Sprite[] actorSprites;
   private static int[] bonusValues;
   private static boolean dragging;
   private static boolean flagH;
   private static boolean backPressed;
    private static int[] channelTypes;
   private static boolean dirty;
   private static boolean firstRun;
    static boolean flagGameOver;
    private static boolean audioReady;
    private static boolean menuActive;
    private static boolean busy;
    private static boolean flagConfirmPending;
    private static boolean fireHeld;
    private static byte[][] collisionMap;
   private static int[] cacheY;
   private static int[] itemX;
   private static int[] actorStates3;
   private static int cameraX;
    private static Animation playerSprite;
    private static Animation cancelCursor;
   private static int[] bonusX;
    /**
     * The option list is drawn only while this equals cameraX; see hasList.
     */
    private static int listOwner;
   private static int cursorIndex;
   private static String messageText;
   /**
    * Remaining display time, reduced by frameDelta each update; clearMessageState leaves it at -1
    * and clearMessage at 0.
    */
   private static int messageTimer;
    private static Animation ballSprite;
    /**
     * actorStates, projectileTimers, projectileYs and layerVisible are parallel 10-slot arrays
     * that addSprite allocates together and clearSprites drops together.
     */
    private static Animation[] actorStates;
    private static int[] projectileTimers;
    private static int[] projectileYs;
    private static boolean[] layerVisible;
    private static String bundleName;
   private static int dialogMode;
   private static int dialogState;
    private static int dialogResult;
    private static Actor dialogWidget;
   private static int dialogTimer;
   private static byte[] codeBytes;
   private static int scriptCount;
   private static short[] scriptIds;
   private static byte[] saveBuffer;
   private static int dialogCount;
    private static Sprite[] dialogFonts;
   private static int actorCount;
    /**
     * Filled by addWidget only up to its own length; further actors are dropped without notice.
     */
    private static Actor[] actors;
   private static int codeLength;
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
   /**
    * A value of -1 means no current item; loadScript resets it to that.
    */
   private static int currentIndex;
   private static boolean pauseFlag;
   private static boolean pendingFlag;
    private static Actor currentWidget;
   private static boolean playerAlive;
   static int aiState;
   private static int aiTimer;
    static int cameraX4;
    private static Animation brickA;
    private static Animation bodyCursor;
   private static short barPadding;
    private static Animation footerCursor;
    private static boolean dialogDismissed;
   /**
    * Sheet 5 is used as the text font, sheet 50 supplies the option button frames 44 and 45, and
    * sheet 11 supplies the key icons.
    */
   public static Sprite[] spriteSheets;
   public static int frameDelta;
    public static Graphics screenGraphics = null;
    static Display display;

   private static InputStream resourceStream;


   // UI绘图 - 绘制通用对话框
   private static void drawDialog() {
      // Nothing is drawn without a pending event; everything below reads per-entry arrays at index
      // cameraX.
      if(!hasPendingEvent()) {
         return;
      }

      Actor speaker;
      // The speaker is looked up by id. When it exists and the game is not suspended, it is
      // stopped and given a "..." bubble before the box is drawn.
      if((speaker = Actor.findById(actorStates3[cameraX])) != null && !isSuspended()) {
         if(speaker.isWalking()) {
            speaker.stopWalking();
         }
         if(speaker.canShowBubble()) {
            speaker.showBubble("...", 0, 0);
         }
      }

      // List layout: a wrapped title followed by one button row per entry in bonusX.
      if(hasList()) {
         String title = getStringEntry(cacheY[cameraX]);
         short[] wrapped = spriteSheets[5].wrapText(title, 431);
         short[] titleLines = new short[wrapped.length];
         System.arraycopy(wrapped, 0, titleLines, 0, wrapped.length);
         // wrapText puts the line count in element 0, and the trailing line spacing is removed.
         // For 2 lines, font height 20 and spacing 4, this gives 2*24-4 = 44.
         int titleHeight = titleLines[0] * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) - spriteSheets[5].getLineSpacing();
         // 94 pixels are reserved below the title before the first option row.
         int contentHeight = 0 + (titleHeight + 94);
         String[] optionTexts = new String[bonusX.length];
         short[][] optionLines = new short[bonusX.length][];
         int[] optionHeights = new int[bonusX.length];

         for(int option = 0; option < bonusX.length; ++option) {
            optionTexts[option] = getStringEntry(bonusX[option]);
            short[] slot = spriteSheets[5].wrapText(optionTexts[option], 421);
            optionLines[option] = new short[slot.length];
            System.arraycopy(slot, 0, optionLines[option], 0, slot.length);
            optionHeights[option] = optionLines[option][0] * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) - spriteSheets[5].getLineSpacing();
            // Each option adds its wrapped text height plus 47 to the box height.
            contentHeight += optionHeights[option] + 47;
         }

         // 20 pixels of bottom padding, then the box is held to at least 165 pixels.
         contentHeight += 20;
         int boxHeight = contentHeight;
         if(contentHeight < 165) {
            boxHeight = 165;
         }
         // The box is centred on y 260; for example, a height of 200 gives a top of 160.
         int boxTop = 260 - boxHeight / 2;
         setClip(0, boxTop, 640, boxHeight);
         createSolidTile(-1073741824);
         drawTiledArea(0, boxTop, 640, boxHeight - 1);
         screenGraphics.setColor(-1);
         // A height of 0 draws one-pixel rules along the top and bottom edges of the band.
         drawRect(0, boxTop, 640, 0);
         drawRect(0, boxTop + boxHeight - 1, 640, 0);
         int titleY = boxTop + 10;
         spriteSheets[5].setFrame(1);
         spriteSheets[5].drawWrappedLines(screenGraphics, title, titleLines, 116, titleY, 0, -1, 20, -1);
         // The first row starts 31 pixels (94-63) below the title text.
         int rowY = titleY + (titleHeight + 94 - 63);

         for(int option = 0; option < bonusX.length; ++option) {
            int itemY = rowY + 12;
            // The button size comes from frame 44 and is written to the shared itemWidth and
            // itemHeight fields on every row.
            itemWidth = spriteSheets[50].getFrameWidth(44);
            itemHeight = spriteSheets[50].getFrameHeight(44);
            // A row is shown pressed (frame 45, font frame 1) only when the touched region id is
            // option+100 and select or confirm is held.
            if(config != null && config.regionId == option + 100 && (selectPressed || confirmPressed)) {
               spriteSheets[5].setFrame(1);
               spriteSheets[50].drawFrame(screenGraphics, 45, 116 + itemWidth / 2, itemY, 0, 0, 0);
            } else {
               spriteSheets[5].setFrame(0);
               // cursorIndex is set to -1 each time a row is drawn unpressed.
               cursorIndex = -1;
               spriteSheets[50].drawFrame(screenGraphics, 44, 116 + itemWidth / 2, itemY, 0, 0, 0);
            }

            // The hotspot id option+100 matches the regionId test above, so a press here
            // highlights the row on the next frame.
            addHotspot(116, itemY - itemHeight / 2, itemWidth, itemHeight, option + 100);
            getStringEntry(bonusX[option]);
            spriteSheets[5].drawWrappedLines(screenGraphics, optionTexts[option], optionLines[option], 116 + itemWidth / 2 + 5, itemY, 0, -1, 3, -1);
            // Rows advance a fixed 72 pixels; optionHeights only affects the size of the box.
            rowY += 72;
         }

         String hint = getLocalizedText(itemX[cameraX]);
         spriteSheets[5].setFrame(0);
         short[] hintLines;
         // The hint is moved up by half its extra lines so it stays centred on y 270. For 3 lines
         // at a 24-pixel pitch, the offset is (3-1)*24/2 = 24, so it is drawn at 246.
         int hintOffset = ((hintLines = spriteSheets[5].wrapText(hint, 110))[0] - 1) * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) / 2;
         spriteSheets[5].drawWrappedLines(screenGraphics, hint, hintLines, 54, 270 - hintOffset, 0, -1, 17, -1);
         // The key icon frame comes from mapKeyToAction for the same entry as the hint.
         spriteSheets[11].drawFrame(screenGraphics, mapKeyToAction(itemX[cameraX]), 52, 270 - hintOffset, 0, 0, 0);
         // The clip is restored to the full 640x360 screen so later drawing is not confined to the
         // box.
         setClip(0, 0, 640, 360);
         drawn = true;
         return;
      }

      String hint;
      // With a hint, text wraps at 498 instead of 625, leaving room for the hint column on the
      // left.
      int wrapWidth = (hint = getLocalizedText(itemX[cameraX])) != null ? 498 : 625;
      String text = getStringEntry(cacheY[cameraX]);
      spriteSheets[5].setFrame(1);
      short[] lines;
      int boxHeight;
      // Text height plus 8 pixels of padding, with a minimum box height of 146.
      if((boxHeight = (lines = spriteSheets[5].wrapText(text, wrapWidth))[0] * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) - spriteSheets[5].getLineSpacing() + 8) < 146) {
         boxHeight = 146;
      }
      // The plain dialog is centred on y 285.
      int boxTop = 285 - boxHeight / 2;
      setClip(0, boxTop, 640, boxHeight);
      createSolidTile(-1073741824);
      drawTiledArea(0, boxTop, 640, boxHeight - 1);
      screenGraphics.setColor(-1);
      drawRect(0, boxTop, 640, 0);
      drawRect(0, boxTop + boxHeight - 1, 640, 0);
      // Without a hint, the text is drawn at the screen centre x 320 with anchor 3. With a hint,
      // it starts at x 112 with anchor 6.
      if(hint == null) {
         spriteSheets[5].drawWrappedLines(screenGraphics, text, lines, 320, 285, 0, -1, 3, -1);
      } else {
         spriteSheets[5].drawWrappedLines(screenGraphics, text, lines, 112, 285, 0, -1, 6, -1);
      }

      if(hint != null) {
         spriteSheets[5].setFrame(0);
         short[] hintLines;
         // The hint is vertically centred on y 307 using the same half-extra-lines offset as the
         // list branch.
         int hintOffset = ((hintLines = spriteSheets[5].wrapText(hint, 106))[0] - 1) * (spriteSheets[5].getFontHeight() + spriteSheets[5].getLineSpacing()) / 2;
         spriteSheets[5].drawWrappedLines(screenGraphics, hint, hintLines, 53, 307 - hintOffset, 0, -1, 17, -1);
         spriteSheets[11].drawFrame(screenGraphics, mapKeyToAction(itemX[cameraX]), 52, 307 - hintOffset, 0, 0, 0);
      }

      // The cancel cursor is parked at the right edge, 6 pixels above the box's bottom edge.
      cancelCursor.posX = 628;
      cancelCursor.posY = boxTop + boxHeight - 10 + 4;
      setClip(0, 0, 640, 360);
      // While the dialog is not dismissed, the whole box becomes hotspot 201 and the frame is
      // marked drawn.
      if(!dialogDismissed) {
         addHotspot(0, boxTop, 640, boxHeight, 201);
         drawn = true;
      }

      // The player animation sits at the bottom right of the box and is advanced once per draw
      // call.
      playerSprite.posX = 622;
      playerSprite.posY = boxTop + boxHeight - 12;
      playerSprite.update();
   }

   // 数据访问 - 检查是否有列表数据
   private static boolean hasList() {
      // The list exists only when options are set and they belong to the current entry.
      return bonusX != null && listOwner == cameraX;
   }

   // 状态清理 - 清除消息相关状态
   private static void clearMessageState() {
      messageText = null;
      messageTimer = -1;
      ballSprite = null;
   }

   // UI绘图 - 显示文本 (默认从272开始偏移)
   public static void showTextDefault(int textId, int duration) {
      // Uses the relative form, so textId is offset by 272.
      showText(textId, duration, false);
   }

   // UI绘图 - 显示文本
   public static void showText(int textId, int duration, boolean absolute) {
      if(textId < 0) {
         return;
      } else {
         // Relative ids are offset by 272; for example, textId 5 reads entry 277. Negative ids are
         // ignored above.
         String text = getStringEntry(textId + (absolute?0:272));
         Sprite icon = null;
         int sequence = -1;
         // No icon is passed, so showMessage always clears ballSprite on this path.
         showMessage(text, duration, icon, sequence);
      }
   }

   // UI绘图 - 显示消息
   public static void showMessage(String text, int duration, Sprite icon, int sequence) {
      // A null text leaves any message already showing untouched.
      if(text == null) {
         return;
      } else {
         messageText = text;
         messageTimer = duration;
         // An icon animation is built only when both a sprite and a non-negative sequence are
         // given; otherwise the previous icon is dropped.
         if(icon != null && sequence >= 0) {
            ballSprite = new Animation();
            ballSprite.setSprite(icon);
            ballSprite.setSequence(sequence, -1);
         } else {
            ballSprite = null;
         }

      }
   }

   // 状态清理 - 清除消息
   private static void clearMessage() {
      messageText = null;
      messageTimer = 0;
      ballSprite = null;
   }

   // 状态检查 - 检查是否有消息
   private static boolean hasMessage() {
      return messageText != null;
   }

   // UI绘图 - 绘制消息文本框
   private static void drawMessage() {
      if(!hasMessage()) {
         return;
      }

      int iconSpace = 0;
      int textX = 320;
      int wrapWidth = 438;
      int anchor = 3;
      // With an icon, the text moves right to x 154 and wraps narrower to make room for the icon
      // on the left.
      if(ballSprite != null) {
         iconSpace = 57;
         textX = 154;
         wrapWidth = 370;
         anchor = 6;
      }

      spriteSheets[5].setFrame(1);
      short[] lines = spriteSheets[5].wrapText(messageText, wrapWidth);
      // Unlike drawDialog, this height keeps the spacing after the last line.
      int textHeight = (spriteSheets[5].getLineSpacing() + spriteSheets[5].getFontHeight()) * lines[0];
      // The box is at least as tall as the icon space, plus 22. For 2 lines at a 24-pixel pitch:
      // max(48, 57) + 22 = 79 with an icon.
      int boxHeight = Math.max(textHeight, iconSpace);
      boxHeight += 22;
      // The clip is 460 wide while the fill and border use 459.
      setClip(75, 15, 460, boxHeight);
      createSolidTile(-536870912);
      drawTiledArea(75, 15, 459, boxHeight - 1);
      screenGraphics.setColor(-1);
      drawRect(75, 15, 459, boxHeight - 1);
      spriteSheets[5].drawWrappedLines(screenGraphics, messageText, lines, textX, 15 + boxHeight / 2, 0, -1, anchor, -1);
      if(ballSprite != null) {
         // The icon frame is centred on (114, 54) by subtracting the midpoints of bound pairs
         // (0,2) and (1,3).
         int frameIndex = ballSprite.sprite.getPointIndex(ballSprite.frame, 0);
         int[] bounds = new int[4];
         ballSprite.sprite.measureBounds(bounds, frameIndex);
         ballSprite.sprite.drawFrame(screenGraphics, frameIndex, 114 - (bounds[2] + bounds[0]) / 2, 54 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
      }

      setClip(0, 0, 640, 360);
   }

   // 事件处理 - 更新消息计时器
   private static void updateMessageTimer() {
      if(!hasMessage()) {
         return;
      } else {
         // The timer counts down by each frame's delta. Starting at 100 with a delta of 40, it
         // goes 60, 20, then -20, and the message is cleared on the third update.
         messageTimer -= frameDelta;
         if(messageTimer <= 0) {
            clearMessage();
         }

      }
   }

   // 状态清理 - 清除所有精灵
   private static void clearSprites() {
      // All four arrays are dropped, so the next addSprite allocates fresh ones.
      actorStates = null;
      projectileTimers = null;
      projectileYs = null;
      layerVisible = null;
   }

   // 精灵管理 - 添加精灵
   static void addSprite(int sheet, int sequence, int timer, int x, boolean top) {
      // Negative sheet or sequence values are ignored.
      if(sheet >= 0 && sequence >= 0) {
         if(actorStates == null) {
            actorStates = new Animation[10];
             projectileTimers = new int[10];
             projectileYs = new int[10];
             layerVisible = new boolean[10];
         }

         int index = 0;

         int slot;
         // Finds the first empty of the ten slots. When all are full, slot becomes -1 and the
         // request is dropped.
         while(true) {
            if(index < 10) {
               if(actorStates[index] != null) {
                  ++index;
                  continue;
               }

               slot = index;
               break;
            }

            slot = -1;
            break;
         }

         if(slot >= 0) {
            actorStates[slot] = new Animation();
            actorStates[slot].setSprite(spriteSheets[sheet]);
            actorStates[slot].setSequence(sequence, -1);
            projectileTimers[slot] = timer;
            projectileYs[slot] = x;
            layerVisible[slot] = top;
            // A top overlay is placed at y 20, any other at y 338.
            int posY = layerVisible[slot]?20:338;
            Animation animation = actorStates[slot];
            // The screen x is the given x minus the rounded cameraX4 at the time of the call;
            // nothing here updates it afterwards.
            animation.posX = projectileYs[slot] - roundFixed(cameraX4);
            animation.posY = posY;
         }
      }
   }

   // 事件处理 - 更新所有精灵
   private static void updateSprites() {
      if(actorStates == null) {
          return;
      }
      // Only the animations advance; projectileTimers are not touched here.
      for(int index = 0; index < 10; ++index) {
         if(actorStates[index] != null) {
            actorStates[index].update();
          }
      }
   }

   // 状态清理 - 清除对话框
   private static void clearDialog() {
      // dialogState 0 means no dialog for hasDialog; dialogResult -1 marks no result.
      bundleName = null;
      dialogMode = 0;
      dialogState = 0;
      dialogResult = -1;
      dialogWidget = null;
      dialogTimer = 0;
      resetHotspots();
      resetOverlays();
   }

   // UI绘图 - 显示对话框
   static void showDialog(String text, Actor actor, int result) {
      bundleName = text;
      // Opening a dialog sets mode 2 and state 1 and resets hotspots and overlays, just as
      // clearing does.
      dialogMode = 2;
      dialogState = 1;
      dialogWidget = actor;
      dialogResult = result;
      dialogTimer = 0;
      resetHotspots();
      resetOverlays();
   }

   // 状态检查 - 检查是否有对话框
   private static boolean hasDialog() {
      return dialogState != 0;
   }

   // 状态清理 - 清除列表
   private static void clearList() {
      // Only the first dialogCount slots are nulled, since only those were filled.
      for(int index = 0; index < dialogCount; ++index) {
         dialogFonts[index] = null;
      }

      dialogCount = 0;
   }

   // 角色管理 - 添加所有角色到列表
   private static void addAllWidgets() {
      // Walks the linked list starting at activeList[0] through next; addWidget drops any actors
      // beyond capacity.
      for(Actor actor = Actor.activeList[0]; actor != null; actor = actor.next) {
         addWidget(actor);
      }
   }

   // 角色管理 - 添加角色
   private static void addWidget(Actor actor) {
      if(actor == null) {
          return;
      }
      if(actorCount >= actors.length) {
          return;
      }
      actors[actorCount++] = actor;
   }

   // 状态清理 - 清除所有角色
   private static void clearWidgets() {
      for(int index = 0; index < actorCount; ++index) {
         actors[index] = null;
      }

      actorCount = 0;
   }

   // 状态检查 - 检查是否有当前道具
   static boolean hasCurrentItem() {
      return currentIndex >= 0;
   }

   // 数据加载 - 加载脚本数据
   private static void loadScript(byte[] data) {
      // The header is an unsigned count, then for each script a short id and a signed byte entry
      // count. codeLength is the sum of those counts; for example, 3 and 4 give 7.
      if(data != null) {
         codeBytes = data;
         setData(data, 0);
         scriptCount = readUByte();
         scriptIds = new short[scriptCount];
         saveBuffer = new byte[scriptCount];
         codeLength = 0;

         int index;
         for(index = 0; index < scriptCount; ++index) {
            scriptIds[index] = readShort();
            saveBuffer[index] = readByte();
            codeLength += saveBuffer[index];
         }

         // Every per-entry table is sized to codeLength and indexed by the entry number.
         codeOffsets = new short[codeLength];
         boolFlags = new boolean[codeLength];
         entryLength = new short[codeLength];
         enemyX2 = new int[codeLength];
         byteTable = new byte[codeLength];
         enemyY = new int[codeLength];
         actorIndexes = new int[codeLength];
         enemyDir = new int[codeLength];
         entryCounter = new int[codeLength];
         entryTimer = new int[codeLength];

         for(index = 0; index < codeLength; ++index) {
            // Each entry records its start offset, then reads a type byte and one more byte. Types
            // 2 and 3 carry 2 extra bytes. Then come the blocks, each with 2 skipped bytes, an
            // opcode count and the opcodes.
            codeOffsets[index] = (short) dataPos;
            byteTable[index] = readByte();
            enemyY[index] = readByte();
            if(byteTable[index] == 2 || byteTable[index] == 3) {
               skipBytes2(2);
            }

            short blockCount = readShort();

            for(int block = 0; block < blockCount; ++block) {
               skipBytes2(2);
               byte opcodeCount = readByte();

               for(int opcode = 0; opcode < opcodeCount; ++opcode) {
                  skipOpcode(readUByte());
               }
            }

            // The entry's length is the number of bytes consumed from its recorded start offset.
            entryLength[index] = (short) (dataPos - codeOffsets[index]);
         }

         // Pairs with setData above, once the whole blob has been indexed.
         restoreData();
      }

      // Sheets 16 to 48 are appended after any existing list entries, up to capacity, even when
      // data is null; clearList empties the list.
      for(int sheet = 16; sheet <= 48; ++sheet) {
         Sprite font = spriteSheets[sheet];
         if(dialogCount < dialogFonts.length) {
            dialogFonts[dialogCount++] = font;
         }
      }

      // The current item, AI state and widget are reset to none after every load.
      currentIndex = -1;
      aiState = -1;
      aiTimer = 0;
      pendingFlag = false;
      currentWidget = null;
      playerAlive = false;
   }

   // 脚本执行 - 跳过操作码
   private static void skipOpcode(int opcode) {
      // Each case skips exactly that opcode's operand bytes. A wrong size misaligns every later
      // opcode and entry offset. Unknown opcodes, and 56, 62, 63 and 77, consume nothing.
      switch(opcode) {
          case 11:
              skipBytes2(4);
              break;
          case 12:
              skipBytes2(4);
              break;
          case 13:
              skipBytes2(5);
              break;
          case 21:
              skipBytes2(4);
              break;
          case 22:
              skipBytes2(2);
              break;
          case 23:
              skipBytes2(4);
              break;
          case 24:
              skipBytes2(4);
              break;
          case 25:
              skipBytes2(2);
              break;
          case 26:
              skipBytes2(2);
              break;
          case 27:
              skipBytes2(2);
              break;
          case 28:
              skipBytes2(8);
              break;
          case 31:
              skipBytes2(4);
              break;
          case 32:
              skipBytes2(4);
              break;
          case 34:
              skipBytes2(4);
              break;
          case 35:
              skipBytes2(4);
              break;
          case 36:
              skipBytes2(8);
              break;
          case 37:
              // Reading a short consumes the 2 operand bytes of opcode 37; the value is discarded.
              readShort();
              break;
          case 38:
              skipBytes2(4);
              break;
          case 39:
              skipBytes2(6);
              break;
          case 41:
              skipBytes2(4);
              break;
          case 42:
              skipBytes2(1);
              break;
          case 43:
              skipBytes2(4);
              break;
          case 44:
              skipBytes2(4);
              break;
          case 45:
              skipBytes2(2);
              break;
          case 46:
              skipBytes2(2);
              break;
          case 47:
              skipBytes2(2);
              break;
          case 50:
              skipBytes2(2);
              break;
          case 51:
              skipBytes2(2);
              break;
          case 52:
              skipBytes2(4);
              break;
          case 53:
              skipBytes2(6);
              break;
          case 54:
              skipBytes2(1);
              break;
          case 55:
              skipBytes2(2);
              break;
          case 56:
              break;
          case 57:
              skipBytes2(2);
              break;
          case 58:
              skipBytes2(9);
              break;
          case 59:
              skipBytes2(1);
              break;
          case 60:
              skipBytes2(4);
              break;
          case 61:
              skipBytes2(22);
              break;
          case 62:
              break;
          case 63:
              break;
          case 64:
              skipBytes2(6);
              break;
          case 65:
              skipBytes2(12);
              break;
          case 66:
              skipBytes2(1);
              break;
          case 67:
              skipBytes2(4);
              break;
          case 68:
              skipBytes2(2);
              break;
          case 69:
              skipBytes2(4);
              break;
          case 70:
              skipBytes2(4);
              break;
          case 71:
              skipBytes2(10);
              break;
          case 72:
              skipBytes2(8);
              break;
          case 73:
              skipBytes2(8);
              break;
          case 74:
              skipBytes2(2);
              break;
          case 75:
              skipBytes2(9);
              break;
          case 76:
              skipBytes2(4);
              break;
          case 77:
              break;
          case 78:
              skipBytes2(1);
              break;
          default:
              break;
      }

   }

   // 状态重置 - 重置条目
   private static void resetEntry(int entry) {
      // Entries outside 0..codeLength-1 are ignored.
      if(entry < codeLength && entry > -1) {
         boolFlags[entry] = false;
         entryCounter[entry] = 0;
         entryTimer[entry] = 0;
         enemyDir[entry] = -1;
         enemyX2[entry] = 0;
         // A negative actor index means no linked actor. Otherwise flag 256 is cleared on that
         // actor.
         if(actorIndexes[entry] >= 0 && actors[actorIndexes[entry]] != null) {
            actors[actorIndexes[entry]].setFlag(256, false);
         }
      }
   }
}
