import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil extends Canvas implements GameConstants,
  Updatable, Runnable {
  private static int pauseTime;
  private static boolean optionEnabled;
  private static boolean optionChanged;
  private static int targetState;
  private static boolean pauseReleased;
  private static boolean slideReleased;
  private static byte[] g5Buffer;
  private static int primarySoftKey;
  private static int secondarySoftKey;
  private static boolean softKeysPressable;
  private static boolean softKeysHidden;
  private static int[] g4Queue;
  private static int[] g3Items;
  private static int[] numAnchors;
  private static int g3Selected;
  private static int g3Scroll;
  private static int g3Height;
  private static int g3Y1;
  private static int fade2Btn;
  private static int[] valueTable;
  private static boolean newTasmAnim;
  private static int toastMode;
  private static int img3MustPress;
  private static String burnsideHelp;
  private static int pausedFor;
  private static boolean titleDismissed;
  private static int animIndex;
  private static int[] itemCounts;
  private static int itemWidth;
  private static int itemHeight;
  private static boolean g2ImgWon;
  private static boolean g2ImgDead;
  private static int g5MustPress;
  private static boolean img2Released;
  private static boolean g2MustPress;
  private static Vector clickablePositions;
  static TouchEvent activeEvent;
  static TouchEvent pressedEvent;
  private static boolean enterMustPress;
  private static boolean firePressed;
  static boolean fireHeld2;
  private static int[] menuValues;
  private static int[] offsetValues;
  private static boolean isDragging;
  static boolean statusFlag;
  private static int[] queueValues;
  private static int[] stateValues;
  private static byte[] dataBytes;
  private static boolean showStatus;
  private static Actor[] trainer;
  static int statusMode;
  private static int[][] game7Data;
  private static int tutorialStep;
  private static int tutorialStage;
  private static int popupCount;
  private static short game7UpdateImage;
  private static boolean dialogOpen;
  public static Sprite[] ourSprites;
  private static String burnsideStory;
  private static int fadeSub;
  private static long fadeOpacity;
  private static boolean g2Shown;
  public static Graphics g = null;
  static Display display;
  static int deltaMs;
  private static int angleSteps = 256;
  private static int[] arcTable;
  static final int ANGLE_90;
  static final int ANGLE_180;
  static final int ANGLE_270;
  static final int ANGLE_360;
  private static InputStream inputStream;

  private static void showCursor(int start, int count, boolean pressable) {
    if (start == 0 || start == 6 || start == 11 || start == 4) {
      start = -1;
    }
    if (count == 0 || count == 6 || count == 11 || count == 4) {
      count = -1;
    }
    primarySoftKey = count;
    secondarySoftKey = start;
    softKeysPressable = pressable;
  }

  private static void cursor2Handler() {
    if (pauseTime == 14) {
      if (isPauseAllowed() && popupCount == 0 && !isMenuOpen() && !dialogOpen) {
        ourSprites[50].drawFrame(g, ((pressedEvent != null
          && pressedEvent.id == 1002) ? 30 : 29), 608, 328, 0, 0, 0);
        itemWidth = ourSprites[50].getFrameWidth(30);
        itemHeight = ourSprites[50].getFrameHeight(30);
        addOverlay(608 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
          itemHeight, 1002);
      }
      if (isTutorial() && 2 == tutorialStage && tutorialStep == 5) {
        ourSprites[6].setFrame(0);
      }
      else if (hasStatusBar() && showStatus && !isTutorial() && !dialogOpen) {
        ourSprites[6].setFrame(0);
        if (statusMode != 2) {
          ourSprites[6].drawTextLine(g, getStringEntry(270), 320, 22, 3, true);
        }
        addOverlay(2, 0, 636, 55, 200);
        g2ImgDead = true;
      }
      if (softKeysHidden) {
        return;
      }
    }
    if (ourSprites != null && ourSprites[6] != null) {
      ourSprites[6].setFrame(0);
      if (primarySoftKey != -1) {
        if (primarySoftKey == -2) {
          if (ourSprites[50] != null) {
            if (pressedEvent != null && pressedEvent.id == 1001
              && (enterMustPress || firePressed)) {
              ourSprites[51].drawFrame(g, 63, 610, 30, 0, 0, 0);
            }
            else {
              ourSprites[51].drawFrame(g, 62, 610, 30, 0, 0, 0);
            }
            ourSprites[50].drawFrame(g, 22, 610, 30, 0, 0, 0);
            itemWidth = ourSprites[51].getFrameWidth(62);
            itemHeight = ourSprites[51].getFrameHeight(62);
            addOverlay(610 - itemWidth / 2, 30 - itemHeight / 2, itemWidth,
              itemHeight, 1001);
          }
          else {
            g.setColor(0x00ffffff);
            g.fillTriangle(2, 346, 0x11, 346, 9, 359);
          }
        }
        else {
          if (pressedEvent != null && pressedEvent.id == 1002) {
            ourSprites[50].drawFrame(g, 30, 608, 328, 0, 0, 0);
          }
          else {
            ourSprites[50].drawFrame(g, 29, 608, 328, 0, 0, 0);
          }
          itemWidth = ourSprites[50].getFrameWidth(29);
          itemHeight = ourSprites[50].getFrameHeight(29);
          addOverlay(608 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
            itemHeight, 1001);
        }
      }
      if (secondarySoftKey != -1) {
        if (secondarySoftKey == -2) {
          if (ourSprites[50] != null) {
            if (!hasStatusBar()) {
              if (pressedEvent != null && pressedEvent.id == 1001
                && (enterMustPress || firePressed)) {
                ourSprites[50].drawFrame(g, 22, 610, 30, 0, 0, 0);
              }
              else {
                ourSprites[50].drawFrame(g, 21, 610, 30, 0, 0, 0);
              }
              itemWidth = ourSprites[50].getFrameWidth(21);
              itemHeight = ourSprites[50].getFrameHeight(21);
              addOverlay(610 - itemWidth / 2, 30 - itemHeight / 2, itemWidth,
                itemHeight, 1002);
            }
          }
          else {
            g.setColor(0x00ffffff);
            g.fillTriangle(623, 346, 638, 346, 631, 359);
          }
        }
        else if (secondarySoftKey != 2 && secondarySoftKey != 3) {
          if (!hasStatusBar()) {
            if (pressedEvent != null && pressedEvent.id == 1002
              && (enterMustPress || firePressed)) {
              ourSprites[50].drawFrame(g, 30, 610, 328, 0, 0, 0);
            }
            else {
              ourSprites[50].drawFrame(g, 29, 610, 328, 0, 0, 0);
            }
            itemWidth = ourSprites[50].getFrameWidth(29);
            itemHeight = ourSprites[50].getFrameHeight(29);
            addOverlay(610 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
              itemHeight, 1002);
          }
        }
        else if (ourSprites[50] != null) {
          if (pressedEvent != null && pressedEvent.id == 1002) {
            ourSprites[50].drawFrame(g, 30, 608, 328, 0, 0, 0);
          }
          else {
            ourSprites[50].drawFrame(g, 29, 608, 328, 0, 0, 0);
          }
          itemWidth = ourSprites[50].getFrameWidth(29);
          itemHeight = ourSprites[50].getFrameHeight(29);
          addOverlay(608 - itemWidth / 2, 328 - itemHeight / 2, itemWidth,
            itemHeight, 1002);
        }
      }
    }
    if (primarySoftKey != -1 || secondarySoftKey != -1) {
      g2ImgDead = true;
    }
  }

  private static void setBroadcastMessage(int i, int[] items, int j) {
    g3Items = items;
    g3Height = items.length;
    for (int k = 0; k < g3Height; k++) {
      numAnchors[k] = items[k];
    }
    g3Scroll = 0;
    g3Y1 = 4;
    if (i >= 0) {
      int l = g4Queue[i];
      int found = -1;
      for (int m = 0; m < g3Height; m++) {
        if ((numAnchors[m] & 0xfffffff) == l) {
          found = m;
          break;
        }
      }
      if (found < 0) {
        g3Selected = 0;
      }
      else {
        g3Selected = found;
      }
    }
    else {
      g3Selected = 0;
    }

    if (g3Selected >= g3Height) {
      g3Selected = 0;
    }
    if (g3Selected > g3Y1 - 1) {
      g3Scroll = g3Selected - (g3Y1 - 1);
    }
  }

  private static void setMenuLabel2(int i, boolean flag) {
    boolean flag1 = false;
    for (int j = 0; j < g3Height; j++) {
      if (numAnchors[j] == i) {
        numAnchors[j] = numAnchors[j] | 0x80000000;
        if (flag) {
          flag1 = true;
        }
        if (g3Selected == j) {
          g3Selected = 0;
        }
        else if (g3Selected > j) {
          g3Selected--;
        }
      }
      if (flag1) {
        numAnchors[j] = numAnchors[j + 1];
      }
    }

    if (flag1) {
      g3Height--;
      if (g3Selected >= g3Height) {
        g3Selected = 0;
      }
      if (g3Selected > g3Y1 - 1) {
        g3Scroll = g3Selected - (g3Y1 - 1);
      }
    }
  }

  private static void handleSelection() {
    int i = getHighestKeyBit();
    if (activeEvent != null && activeEvent.id != 60 && activeEvent.id != 61) {
      g3Selected = activeEvent.id - 50;
    }
    if (i == 1 || i == 8 || activeEvent != null && fireHeld2
      && activeEvent.id == 60) {
      resetHotspots();
      resetOverlays();
      playSound(1, -1, false);
      do {
        g3Selected--;
        if (g3Selected < g3Scroll) {
          g3Scroll--;
        }
        if (g3Selected < 0) {
          g3Selected = g3Height - 1;
          int j = 0;
          int k = g3Height - g3Y1;
          if (j > k) {
            k = j;
          }
          g3Scroll = k;
        }
      }
      while ((numAnchors[g3Selected] & 0x80000000) == 0x80000000);
      g2Shown = true;
    }
    if (i == 2 || i == 14 || activeEvent != null && fireHeld2
      && activeEvent.id == 61) {
      resetHotspots();
      resetOverlays();
      playSound(1, -1, false);
      do {
        g3Selected++;
        if (g3Selected > g3Scroll + g3Y1 - 1) {
          g3Scroll++;
        }
        if (g3Selected == g3Height) {
          g3Selected = 0;
          g3Scroll = 0;
        }
      }
      while ((numAnchors[g3Selected] & 0x80000000) == 0x80000000);
      g2Shown = true;
    }
  }

  private static boolean doFade() {
    if (fade2Btn != 0 && fadeSub == 0) {
      fadeSub = -1;
    }
    if (fadeSub > 0) {
      fadeOpacity += deltaMs;
      g2Shown = true;
      if (fadeOpacity > 300L) {
        fadeOpacity = 300L;
        fadeSub = 0;
        return true;
      }
    }
    else if (fadeSub < 0) {
      fadeOpacity -= deltaMs;
      g2Shown = true;
      if (fadeOpacity <= 0L) {
        fadeOpacity = 0L;
        fadeSub = 0;
        if (fade2Btn == 4) {
          changeState(targetState);
        }
        else if (fade2Btn == 1) {
          changeState(4);
        }
        else if (fade2Btn == 2) {
          newTasmAnim = true;
          fadeSub = 1;
        }
        else if (fade2Btn == 3) {
          newTasmAnim = false;
          fadeSub = 1;
        }
        fade2Btn = 0;
        return true;
      }
    }
    return false;
  }

  private static void drawFade(int i) {
    int j = (int) ((640L * fadeOpacity) / 300L);
    setClip((640 - j) >> 1, 0, j, 360);
    createSolidTile(0xe0000000);
    drawTiledArea(15, 45, 610, 270);
    drawTiledArea(15, 15, 610, 30);
    g.setColor(-1);
    drawRect(15, 45, 610, 270);
    drawRect(15, 15, 610, 30);
  }

  private static void showAchievement() {
    if (ourSprites[2] != null && ourSprites[3] != null) {
      ourSprites[2].drawFrame(g, 0, 0, 0, 0, 0, 0);
      createSolidTile(0xe0000000);
      drawTiledArea(0, 0, 640, 360);
    }
  }

  private static void listMenu(int i) {
    if (g2MustPress) {
      if (++g5MustPress == 10) {
        img2Released = true;
      }
    }
    int j = g3Y1;
    if (g3Height < g3Y1) {
      j = g3Height;
    }
    int k = 180 - (j - 1) * 26;
    int l = g3Height - g3Y1;
    if (fade2Btn != 2 && (pauseTime == 6 && l > 0 || pauseTime == 5)) {
      ourSprites[50].drawFrame(g, ((activeEvent != null && activeEvent.id == 60)
        ? 50 : 0), 320, k - 48, 0, 0, 0);
      addHotspot(290, (k - 30) - 48, 60, 60, 60);
    }
    for (int i1 = 0; i1 < (g3Height >= g3Y1 ? g3Y1 : g3Height); i1++) {
      int k1 = (g3Scroll + i1) % g3Height;
      if (k1 >= 0) {
        String s = null;
        if (g3Items != null) {
          int j1 = numAnchors[k1] & 0xfffffff;
          s = getStringEntry(j1);
        }
        else {
          s = getStringEntry(0) + " " + (k1 + 1);
        }
        String s1 = s;
        if (pauseTime == 10 && (numAnchors[k1] & 0xfffffff) == 32) {
          if (isDragging) {
            s1 = s1 + ": " + getStringEntry(37);
          }
          else {
            s1 = s1 + ": " + getStringEntry(38);
          }
        }
        ourSprites[6].setText(s1, null);
        if ((numAnchors[k1] & 0x80000000) == 0x80000000) {
          ourSprites[6].setFrame(2);
        }
        else if (i1 + g3Scroll == g3Selected) {
          ourSprites[6].setFrame(0);
          if (g5MustPress > 0 && g5MustPress < 5) {
            ourSprites[50].drawFrame(g, 36, 320, k, 0, 0, 0);
          }
          else {
            ourSprites[50].drawFrame(g, 37, 320, k, 0, 0, 0);
          }
        }
        else {
          ourSprites[6].setFrame(1);
          ourSprites[50].drawFrame(g, 36, 320, k, 0, 0, 0);
        }
        if ((numAnchors[k1] & 0x80000000) != 0x80000000 && fade2Btn != 2) {
          addHotspot(0, k - 24, 640, 48, k1 + 50);
        }
        ourSprites[6].drawTextLine(g, s1.toUpperCase(), 320, k, 3, true);
      }
      k += 52;
    }

    k -= 52;
    if (fade2Btn != 2 && (pauseTime == 6 && l > 0 || pauseTime == 5)) {
      ourSprites[50].drawFrame(g, ((activeEvent != null && activeEvent.id == 61)
        ? 51 : 1), 320, k + 48, 0, 0, 0);
      addHotspot(290, k - 30 + 48, 60, 60, 61);
    }
    if (fade2Btn != 2) {
      g2ImgWon = true;
    }
  }

  private static void showToast(String s) {
    toastMode = 0;
    img3MustPress = -1;
    burnsideHelp = s;
    burnsideStory = ourSprites[6].wrapString(burnsideHelp, 575);
    ourSprites[6].setText(burnsideStory, null);
    animIndex = Sprite.lineY;
    g2Shown = true;
  }

  private static void showTitle(int i, int j, boolean flag) {
    resetHotspots();
    resetOverlays();
    toastMode = 1;
    titleDismissed = flag;
    img3MustPress = i;
    burnsideHelp = getStringEntry(i);
    pausedFor = 0;
    burnsideStory = ourSprites[6].wrapString(burnsideHelp, 575);
    ourSprites[6].setText(burnsideStory, null);
    animIndex = Sprite.lineY;
    g2Shown = true;
  }

  public static final String formatTagged(String text, int colour) {
    if (colour < 0) {
      colour = 255;
    }
    return "\u0001" + '\0' + text + "\u0001" + ((char) colour);
  }

  private static short readShort(byte buf[], int index) {
    int byte1 = buf[index++] & 0xff;
    int byte2 = buf[index] & 0xff;
    return (short) (byte1 + (byte2 << 8));
  }

  private static boolean readFlag(byte buf[], int index) {
    if (buf[index] != 0) {
      return true;
    }
    return false;
  }

  public static boolean boundsOverlap(int[] bounds1, Actor actor1,
    int[] bounds2, Actor actor2) {
    int index1X = bounds1[0];
    int index1Y = bounds1[1];
    int index1X2 = bounds1[0] + bounds1[2];
    int index1Y2 = bounds1[1] + bounds1[3];
    int index2X = bounds2[0];
    int index2Y = bounds2[1];
    int index2X2 = bounds2[0] + bounds2[2];
    int index2Y2 = bounds2[1] + bounds2[3];

    if (actor1 != null) {
      index1X += actor1.getScreenX();
      index1Y += actor1.getScreenY();
      index1X2 += actor1.getScreenX();
      index1Y2 += actor1.getScreenY();
    }
    if (actor2 != null) {
      index2X += actor2.getScreenX();
      index2Y += actor2.getScreenY();
      index2X2 += actor2.getScreenX();
      index2Y2 += actor2.getScreenY();
    }

    return rectsOverlap(index1X, index1Y, index1X2, index1Y2, index2X, index2Y,
      index2X2, index2Y2);
  }

  private static boolean pointInRect(int pointX, int pointY, int insets[]) {
    if (pointX >= insets[0]
      && pointX <= insets[0] + insets[2]
      && pointY >= insets[1]
      && pointY <= insets[1] + insets[3]) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean pointInRectOffset(int pointX, int pointY, int insets[],
    Actor actor) {
    if (actor != null) {
      if (pointX >= actor.getScreenX() + insets[0]
        && pointX <= actor.getScreenX() + insets[0] + insets[2]
        && pointY >= actor.getScreenY() + insets[1]
        && pointY <= actor.getScreenY() + insets[1] + insets[3]) {
        return true;
      }
      return false;
    }

    if (pointX >= insets[0] && pointX <= insets[0] + insets[2]
      && pointY >= insets[1] && pointY <= insets[1] + insets[3]) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isNear(Actor fromActor, Actor toActor, int toDir,
    int distance, int height) {
    if (Math.abs(fromActor.getScreenY() - toActor.getScreenY()) > height) {
      return false;
    }

    if (Math.abs(fromActor.getScreenX() - toActor.getScreenX()) < 3
      && Math.abs(fromActor.getScreenY() - toActor.getScreenY()) < 3) {
      return true;
    }

    if ((toDir & 0x1010) != 0) {
      if (fromActor.getScreenX() - toActor.getScreenX() >= 0 - 3
        && fromActor.getScreenX() - toActor.getScreenX() <= distance) {
        return true;
      }
    }
    else if ((toDir & 0x2040) != 0 || (toDir & 0x404) != 0 || (toDir & 0x900) != 0) {
      if (fromActor.getScreenX() - toActor.getScreenX() >= 0 - distance
        && fromActor.getScreenX() - toActor.getScreenX() <= 3) {
        return true;
      }
    }
    else if (fromActor.getScreenX() - toActor.getScreenX() >= 0 - distance
      && fromActor.getScreenX() - toActor.getScreenX() <= 0) {
      return true;
    }
    return false;
  }

  public static int roundFixed(int fixedPoint) {
    return fixedPoint + 128 >> 8;
  }

  public static int intToFixed(int integer) {
    return integer << 8;
  }

  static int[] computeDirection(int fromX, int fromY, int toX, int toY,
    boolean arg4) {
    itemCounts[0] = 0;
    itemCounts[1] = 0;
    int dx = roundFixed(intToFixed(toX) - intToFixed(fromX));
    int dy = roundFixed(intToFixed(toY) - intToFixed(fromY));
    int distSquared = intToFixed(dx * dx + dy * dy);
    int dist;
    if (distSquared == 0 || distSquared == angleSteps) {
      dist = distSquared;
    }
    else {
      // integer square root, bit by bit
      long l1 = distSquared;
      long l2 = 0L;
      long l4 = 0x40000000;
      for (; l4 >= 256L; l4 >>= 1) {
        long l3 = l2 + l4;
        if (l1 >= l3) {
          l1 -= l3;
          l2 = l3 + l4;
        }
        l1 <<= 1;
      }

      dist = (int) (l2 >> 12);

    }
    if (dist == 0) {
      itemCounts[0] = 0;
      itemCounts[1] = 0;
      return itemCounts;
    }
    itemCounts[0] = fixedDivide(dx << 8, dist);
    itemCounts[1] = fixedDivide(dy << 8, dist);
    return itemCounts;
  }

  static int angleBetween(int fromX, int fromY, int toX, int toY) {
    return angleOf(fromX, fromY, toX, toY, true);
  }

  static int angleOf(int fromX, int fromY, int toX, int toY,
    boolean fixedPoint) {
    int x = toX - fromX;
    int y = -(toY - fromY);
    if (fixedPoint) {
      x <<= 8;
      y <<= 8;
    }
    // lazily built lookup table for the first octant
    if (arcTable == null) {
      arcTable = new int[angleSteps + 1];
      for (int i = 0; i < angleSteps + 1; i++) {
        if (angleSteps > 0) {
          if (i > 0) {
            arcTable[i] = findIndex(0, ANGLE_90, (i * angleSteps) / angleSteps);
          }
          else if (i == 0) {
            arcTable[i] = 0;
          }
          else {
            arcTable[i] = findIndex(ANGLE_270, ANGLE_360, (i * angleSteps)
              / angleSteps);
          }
        }
        else if (angleSteps == 0) {
          if (i > 0) {
            arcTable[i] = ANGLE_90;
          }
          else if (i == 0) {
            arcTable[i] = 0;
          }
          else {
            arcTable[i] = ANGLE_270;
          }
        }
        else if (i > 0) {
          arcTable[i] = findIndex(ANGLE_90, ANGLE_180, (i * angleSteps)
            / angleSteps);
        }
        else if (i == 0) {
          arcTable[i] = ANGLE_180;
        }
        else {
          arcTable[i] = findIndex(ANGLE_180, ANGLE_270, (i * angleSteps)
            / angleSteps);
        }
      }

    }
    if (x == 0) {
      if (y > 0) {
        return ANGLE_90;
      }
      if (y == 0) {
        return 0;
      }
      return ANGLE_270;
    }
    if (x > 0) {
      if (y >= 0) {
        if (x >= y) {
          int i1 = ((y * angleSteps) / x);
          return arcTable[i1];
        }
        else {
          int i2 = ((x * angleSteps) / y);
          return ANGLE_90 - arcTable[i2];
        }
      }
      y = -y;
      if (x >= y) {
        int j1 = ((y * angleSteps) / x);
        return ANGLE_360 - arcTable[j1];
      }
      else {
        int j2 = ((x * angleSteps) / y);
        return ANGLE_270 + arcTable[j2];
      }
    }
    x = -x;
    if (y >= 0) {
      if (x >= y) {
        int k1 = ((y * angleSteps) / x);
        return ANGLE_180 - arcTable[k1];
      }
      else {
        int k2 = ((x * angleSteps) / y);
        return ANGLE_90 + arcTable[k2];
      }
    }
    y = -y;
    if (x >= y) {
      int l1 = ((y * angleSteps) / x);
      return ANGLE_180 + arcTable[l1];
    }
    else {
      int l2 = ((x * angleSteps) / y);
      return ANGLE_270 - arcTable[l2];
    }
  }

  static int distanceSq(int fromX, int fromY, int toX, int toY) {
    int dx = fromX - toX;
    int dy = fromY - toY;
    return dx * dx + dy * dy;
  }

  static int pointDistanceSq(Actor a1, Actor a2) {
    if (a1 == null || a2 == null) {
      return 0;
    }
    else {
      return distanceSq(a1.getScreenX(), a1.getScreenY(), a2.getScreenX(), a2
        .getScreenY());
    }
  }

  // approximate vector length without a square root
  public static int approxHypot(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dx < dy) {
      int temp = dx;
      dx = dy;
      dy = temp;
    }
    int bigPiece = (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1);
    int smallPiece = (dy << 7) - (dy << 5) + (dy << 3) - (dy << 1);
    return bigPiece + smallPiece >> 8;
  }
}
