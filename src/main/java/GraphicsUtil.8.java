/*
 * Draws one complete 640x360 frame onto screenGraphics and, as it draws, registers the clickable
 * regions for that frame through addHotspot and addOverlay, each tagged with a numeric id. In
 * later frames those ids are compared with config.regionId or activeEvent.regionId to choose a
 * pressed or normal sprite frame. A minigame path and a scene path share the static state below:
 * timers, phase, dialog mode and selection flags. Drawing order gives the layering: scene and HUD
 * first, then the control pad, slots, effects and dialogs, and the phase overlays last so they
 * cover everything. The method also sets drawn, menuActive, hasTarget and flagFired for the input
 * and update code.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All state lives in static fields, so every instance and every frame reads and updates one shared
 * set of values.
 */
public final class GraphicsUtil extends Canvas
    implements GameConstants, Updatable, Runnable {
   private static boolean dirty;
   private static int dataPos;
   private static byte[] dataBuffer2;
   private static int frameCounter;
   private static int pendingAction;
   private static boolean alternateOverlay;
   private static int[] keyStates;
   private static int[] channelTypes;
   private static int itemWidth;
   private static int itemHeight;
   private static boolean drawn;
   private static boolean flagFired;
   private static boolean flagLocked;
   /**
    * Region last matched by input; its regionId is tested against hotspot ids to pick a pressed
    * frame, for example region 10 draws button frame 43 instead of 42.
    */
   static ClickRegion config;
   /**
    * Compared against id 1002 to choose frame 26 rather than 25 for the select button.
    */
   static ClickRegion activeEvent;
   private static boolean selectPressed;
   private static boolean confirmPressed;
   private static int[] hitBoxes;
   private static boolean dirty2;
   private static String[] labels;
   private static int[] itemCounts;
   private static boolean actionPending2;
   private static boolean firstRun;
   static boolean flagGameOver = false;
   private static Animation cameraLayer;
   private static int cursorTargetX;
   private static int cursorTargetY;
   private static boolean audioReady;
   /**
    * Per-state thresholds: when miniTimer reaches actorIds2[currentState2] the state counts as
    * ended and its text style is not applied.
    */
   private static int[] actorIds2;
   private static int miniTimer;
   private static int currentState2;
   /**
    * Cleared on every scene-path frame and set again only while the control pad is on screen.
    */
   private static boolean menuActive;
   /**
    * True when the active entity holds a slot of kind 1, 2 or 3 and sheet 34 reports a point for
    * it; left unchanged in frames where that check is skipped.
    */
   static boolean hasTarget = false;
   private static boolean fireHeld = false;
   private static int[] cacheY;
   private static String messageText;
   private static String bundleName;
   private static int dialogMode;
   private static int dialogState;
   private static int currentIndex;
   static boolean fadeFlag;
   /**
    * Together with timerTotal this gives ring progress; timerTotal must be non-zero whenever
    * effectState is 1 or 2, or the division fails.
    */
   private static int timerElapsed;
   private static int timerTotal;
   private static int effectState;
   /**
    * Up to three slot animations; null entries take up no horizontal space.
    */
   private static Animation[] moveSprites;
   /**
    * rippleX and rippleY must hold at least 200 entries when bonusTimer is 2, and at least 50 for
    * any other non-zero value.
    */
   private static int[] rippleX;
   private static int[] rippleY;
   private static int bonusTimer;
   /**
    * Fixed-point camera offset, converted to pixels with roundFixed before it is subtracted from
    * the cursor target.
    */
   static int cameraX4;
   static int cameraY4;
   /**
    * Progress of the letterbox bars, measured against 400: at 200 in phase 0 each bar is 90 px
    * high.
    */
   private static int fadeTick;
   /**
    * Selects the full-screen overlay drawn last; phases 0, 2, 3, 4 and 5 also keep the control pad
    * hidden.
    */
   private static int phase;
   private static int modeType;
   private static int helpIndex;
   private static String mapTitle;
   /**
    * Fixed-point count of mapTitle characters shown so far; after rounding it must not exceed the
    * title length, or substring throws.
    */
   private static int dialogTimer2;
   /**
    * Fixed-point top y of the scrolling hint text in phase 4.
    */
   private static int hintIndex;
   private static String hintText;
   private static int buttonState;
   private static Animation ballA;
   private static short barPadding;
   static int pendingEvent;
   /**
    * Per-mille progress of the circle effect: 0 gives a 15 px diameter when growing, 1000 gives
    * 600 px.
    */
   private static int sceneOffset;
   private static int cameraX2;
   private static int cameraY2;
   private static int arcX;
   private static int arcY;
   /**
    * Indexed by levelIndex and added to 171 to pick the phase 4 title string.
    */
   private static int[] dropCounts;
   public static int levelIndex;
   public static boolean flagCheat;
   public static boolean canSelect;
   public static Entity keyActor;
   public static Entity altActor;
   private static boolean dialogDismissed;
   /**
    * Sheets used here: 3, 5 and 6 for text and art, 27 for slots, 34 for target points, 50 for
    * buttons and 51 for the control pad.
    */
   public static Sprite[] spriteSheets;
   public static Entity activeGame;
   public static boolean isPaused;
   public static Graphics screenGraphics = null;
   static Display display;
   private static InputStream resourceStream;
   static int drawFlags;
   static int[][] actorStates2;

   /**
    * screenGraphics must be set before this runs, since every draw and colour change targets it.
    */
   private static void renderFrame() {
      // Resets the clip to the full screen, so a clip narrowed in the last frame by the dialog box
      // or hint area does not cut into this one.
      setClip(0, 0, 640, 360);
      clearSprites2();
      // firstRun sends drawing down the scene path even while a minigame is active; that path
      // paints the minigame near its end, so the minigame still appears, layered over the scene.
      if (isMinigameActive() && !firstRun) {
         drawResultPanel();
         paintMiniGame();
         drawMessage();
         updateSprites();
         drawDialog();
      } else {
         // Value 1 covers the screen with a solid tile before the scene; values 0 and 2 draw the
         // circle effect further down instead.
         if (pendingEvent == 1) {
            createSolidTile(1879048192);
            drawTiledArea(0, 0, 640, 360);
         }

         Scene.sortBuckets();
         if (activeGame.isEngaged() && !activeGame.isIdle()) {
            Entity.resetEntities();
         }

         // Idle prompt drawn 40 px above the point stored in screenPos[7] and screenPos[8].
         if (activeGame.isIdle() && !Entity.suppressDraw && Entity.isActiveScene()) {
            drawLabel(5, 1, getStringEntry(227), Entity.screenPos[7], Entity.screenPos[8] - 40, 33);
         }

         Hud.drawHealthLines();
         if (audioReady) {
            Animation layer = cameraLayer;
            // Screen position is the world target minus the rounded camera; for example a target
            // of 300 with a camera of 100 draws at x 200.
            int x = cursorTargetX - roundFixed(cameraX4);
            int y = cursorTargetY - roundFixed(cameraY4);
            layer.posX = x;
            layer.posY = y;
            cameraLayer.advanceFrame();
         }

         if (activeGame.pendingOverlay != null) {
            Scene.drawOverlay();
         }

         // Display parameters are applied before the dialog and sprites, so those two are drawn on
         // top of the scene.
         Scene.applyDisplayParams();
         drawDialog();
         updateSprites();
         menuActive = false;
         // The pad shows only in phases outside 0, 2, 3, 4 and 5, while paused with an empty queue
         // and no dialog, when buttonState is 2, and either with no current item or with one of
         // the listed item and level pairs.
         if (phase != 3 && phase != 4 && phase != 5 && phase != 0 && phase != 2 && isPaused && activeGame != null && isQueueEmpty() && (!hasCurrentItem() || currentIndex == 2 && levelIndex == 3 || currentIndex == 3 && levelIndex != 3 || currentIndex == 4 && levelIndex != 3 || currentIndex == 7 && levelIndex == 9 || currentIndex == 12 && levelIndex != 3 || currentIndex == 10 && levelIndex == 5) && !dialogDismissed && !hasDialog() && buttonState == 2) {
            menuActive = true;
            // Every pad piece is a frame of sheet 51 drawn at the same anchor 90,273; each hotspot
            // is placed from that frame's own offset and size.
            if (spriteSheets[51] != null) {
               if (Scene.debugMode && fireHeld && levelIndex == 1) {
                  fireHeld = false;
               }

               // centerX and centerY come from frame 4 and are reused for hotspots 215, 214, 216
               // and 217; with frame 4 at x 0 and width 74, centerX = 0+90+37-37-60 = 30.
               int moveX = spriteSheets[51].getFrameX(4);
               int moveY = spriteSheets[51].getFrameY(4);
               itemWidth = spriteSheets[51].getFrameWidth(4);
               itemHeight = spriteSheets[51].getFrameHeight(4);
               // left edge of the direction pad hit areas
               int centerX = moveX + 90 + itemWidth / 2 - 37 - 60;
               int centerY = moveY + 273 + itemHeight / 2 - 45;
               // Debug mode forces the pressed look; otherwise frame 13 appears only while region
               // 210 is held with select or confirm.
               if (config != null && config.regionId == 210 && (selectPressed || confirmPressed) || Scene.debugMode) {
                  spriteSheets[51].drawFrame(screenGraphics, 13, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 4, 90, 273, 0, 0, 0);
               }

               if (!Scene.debugMode) {
                  // On levels 1 and 6 the hotspot is 165 px wide instead of 75 and starts 30 px
                  // further left, so it also covers the area the corner hotspots use on other
                  // levels.
                  if (levelIndex != 1 && levelIndex != 6) {
                     addHotspot(centerX + 60, centerY, 75, 90, 210);
                  } else {
                     addHotspot(centerX + 60 - 30, centerY, 165, 90, 210);
                  }
               }

               if (config != null && config.regionId == 211 && (selectPressed || confirmPressed) || Scene.debugMode) {
                  spriteSheets[51].drawFrame(screenGraphics, 14, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 5, 90, 273, 0, 0, 0);
               }

               moveX = spriteSheets[51].getFrameX(5);
               moveY = spriteSheets[51].getFrameY(5);
               itemWidth = spriteSheets[51].getFrameWidth(5);
               itemHeight = spriteSheets[51].getFrameHeight(5);
               if (!Scene.debugMode) {
                  if (levelIndex != 1 && levelIndex != 6) {
                     addHotspot(moveX + 90 + itemWidth / 2 - 37, moveY + 273 + itemHeight / 2 - 45, 75, 90, 211);
                  } else {
                     addHotspot(moveX + 90 + itemWidth / 2 - 37 - 45, moveY + 273 + itemHeight / 2 - 45, 165, 90, 211);
                  }
               }

               if (config != null && config.regionId == 212 && (selectPressed || confirmPressed)) {
                  spriteSheets[51].drawFrame(screenGraphics, 11, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 2, 90, 273, 0, 0, 0);
               }

               moveX = spriteSheets[51].getFrameX(2);
               moveY = spriteSheets[51].getFrameY(2);
               itemWidth = spriteSheets[51].getFrameWidth(2);
               itemHeight = spriteSheets[51].getFrameHeight(2);
               // Unlike the other pad ids, 212 and 213 are registered even in debug mode; on
               // levels 1 and 6 their height doubles to 150 and the top moves up by 37.
               if (levelIndex != 1 && levelIndex != 6) {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37, 90, 75, 212);
               } else {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37 - 37, 90, 150, 212);
               }

               if (config != null && config.regionId == 213 && (selectPressed || confirmPressed)) {
                  spriteSheets[51].drawFrame(screenGraphics, 12, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 3, 90, 273, 0, 0, 0);
               }

               moveX = spriteSheets[51].getFrameX(3);
               moveY = spriteSheets[51].getFrameY(3);
               itemWidth = spriteSheets[51].getFrameWidth(3);
               itemHeight = spriteSheets[51].getFrameHeight(3);
               if (levelIndex != 1 && levelIndex != 6) {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37, 90, 75, 213);
               } else {
                  addHotspot(moveX + 90 + itemWidth / 2 - 45, moveY + 273 + itemHeight / 2 - 37 - 37, 90, 150, 213);
               }

               if (config != null && config.regionId == 215 && (selectPressed || confirmPressed) || Scene.debugMode) {
                  spriteSheets[51].drawFrame(screenGraphics, 18, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 9, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(9);
               itemHeight = spriteSheets[51].getFrameHeight(9);
               // The four 60x60 hotspots 215, 214, 216 and 217 are registered only outside debug
               // mode and never on levels 1 and 6.
               if (!Scene.debugMode && levelIndex != 1 && levelIndex != 6) {
                  addHotspot(centerX, centerY, 60, 60, 215);
               }

               if (config != null && config.regionId == 214 && (selectPressed || confirmPressed) || Scene.debugMode) {
                  spriteSheets[51].drawFrame(screenGraphics, 17, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 8, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(8);
               itemHeight = spriteSheets[51].getFrameHeight(8);
               if (!Scene.debugMode && levelIndex != 1 && levelIndex != 6) {
                  // Set 135 px (75+60) right of hotspot 215; 216 sits the same distance below 214
                  // and 217 below 215, giving four corners of a square.
                  addHotspot(centerX + 75 + 60, centerY, 60, 60, 214);
               }

               if (config != null && config.regionId == 216 && (selectPressed || confirmPressed) || Scene.debugMode) {
                  spriteSheets[51].drawFrame(screenGraphics, 16, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 7, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(7);
               itemHeight = spriteSheets[51].getFrameHeight(7);
               if (!Scene.debugMode && levelIndex != 1 && levelIndex != 6) {
                  addHotspot(centerX + 75 + 60, centerY + 75 + 60, 60, 60, 216);
               }

               if (config != null && config.regionId == 217 && (selectPressed || confirmPressed) || Scene.debugMode) {
                  spriteSheets[51].drawFrame(screenGraphics, 15, 90, 273, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 6, 90, 273, 0, 0, 0);
               }

               itemWidth = spriteSheets[51].getFrameWidth(6);
               itemHeight = spriteSheets[51].getFrameHeight(6);
               // Debug mode is cleared only after all pad frames have been drawn pressed, so the
               // next frame draws them normally unless it is set again.
               if (!Scene.debugMode) {
                  if (levelIndex != 1 && levelIndex != 6) {
                     addHotspot(centerX, centerY + 75 + 60, 60, 60, 217);
                  }
               } else {
                  Scene.debugMode = false;
               }

               spriteSheets[51].drawFrame(screenGraphics, 1, 90, 273, 0, 0, 0);
               // action button: its icon depends on what the active entity is doing
               if (activeGame.fadeFlagRef == null
                     && (activeGame.currentAction == null || activeGame.currentAction.kind != 3 || activeGame.currentAction.code == -1 || activeGame.currentAction.code == 13)
                     && activeGame.carriedItem == null && activeGame.heldObject == null && (activeGame.statusInfo == null || activeGame.statusInfo.statusFlags[1] != 2)
                     || activeGame.blockedFlag || !audioReady) {
                  // Inside the first branch, frames 23/24 are used when the status flag is 0, the
                  // action kind is 0, or on level 5 an action of kind 3 has code -1 or 13, and the
                  // entity is not blocked; otherwise frames 19/20.
                  if ((activeGame.statusInfo != null && activeGame.statusInfo.statusFlags[1] == 0 || activeGame.currentAction != null && activeGame.currentAction.kind == 0
                        || activeGame.currentAction != null && activeGame.currentAction.kind == 3 && activeGame.currentAction.code == -1 && levelIndex == 5
                        || activeGame.currentAction != null && activeGame.currentAction.kind == 3 && activeGame.currentAction.code == 13 && levelIndex == 5) && !activeGame.blockedFlag) {
                     if (config != null && config.regionId == 218 && (selectPressed || confirmPressed)) {
                        spriteSheets[51].drawFrame(screenGraphics, 24, 510, 297, 0, 0, 0);
                     } else {
                        spriteSheets[51].drawFrame(screenGraphics, 23, 510, 297, 0, 0, 0);
                     }
                  } else if (config != null && config.regionId == 218 && (selectPressed || confirmPressed)) {
                     spriteSheets[51].drawFrame(screenGraphics, 20, 510, 297, 0, 0, 0);
                  } else {
                     spriteSheets[51].drawFrame(screenGraphics, 19, 510, 297, 0, 0, 0);
                  }
               } else if (levelIndex == 4 && activeGame.currentAction != null && activeGame.currentAction.code == 0 || levelIndex == 5 && activeGame.currentAction != null && (activeGame.currentAction.code == 2 || activeGame.currentAction.code == 3)) {
                  if (config != null && config.regionId == 218 && (selectPressed || confirmPressed)) {
                     spriteSheets[51].drawFrame(screenGraphics, 24, 510, 297, 0, 0, 0);
                  } else {
                     spriteSheets[51].drawFrame(screenGraphics, 23, 510, 297, 0, 0, 0);
                  }
               } else if (config != null && config.regionId == 218 && (selectPressed || confirmPressed)) {
                  spriteSheets[51].drawFrame(screenGraphics, 22, 510, 297, 0, 0, 0);
               } else {
                  spriteSheets[51].drawFrame(screenGraphics, 21, 510, 297, 0, 0, 0);
               }

               // Hotspot 218 always takes its size from frame 19 plus a 22 px margin, centred on
               // 510,297, whichever icon was drawn.
               itemWidth = spriteSheets[51].getFrameWidth(19) + 22;
               itemHeight = spriteSheets[51].getFrameHeight(19) + 22;
               addHotspot(510 - itemWidth / 2, 297 - itemHeight / 2, itemWidth, itemHeight, 218);
            }

            // The select button needs the key actor active with stats[5] above zero, no open
            // panel, phase, minigame or dialog, and either no current item or fadeFlag set.
            if (canSelect && (!hasCurrentItem() || fadeFlag) && !isPanelOpen() && keyActor != null && activeGame == keyActor && activeGame.stats[5] > 0 && !isPhaseActive() && !isMinigameActive() && !hasDialog()) {
               itemWidth = spriteSheets[51].getFrameWidth(25) + 22;
               itemHeight = spriteSheets[51].getFrameHeight(25) + 22;
               if (!isBusy() && !activeGame.isDone() && canSelect) {
                  // Pressed frame 26 is chosen by activeEvent rather than config, unlike the other
                  // pad buttons.
                  spriteSheets[51].drawFrame(screenGraphics, activeEvent != null && activeEvent.regionId == 1002 ? 26 : 25, 560 + itemWidth / 2, 8 + 159 + itemHeight / 2, 0, 0, 0);
               }
            }

            // Region 1002 is registered at 560,167 with the size held in itemWidth and itemHeight
            // at this point.
            addOverlay(560, 167, itemWidth, itemHeight, 1002);
            if (activeGame != null && (activeGame == keyActor || activeGame == altActor)) {
               itemWidth = spriteSheets[51].getFrameWidth(66);
               itemHeight = spriteSheets[51].getFrameHeight(66);
               // alternateOverlay hides the button art, but hotspot 1003 is still registered
               // below.
               if (!alternateOverlay) {
                  spriteSheets[51].drawFrame(screenGraphics, config != null && config.regionId == 1003 ? 67 : 66, 560, 8 + itemHeight / 2, 0, 0, 0);
                  spriteSheets[50].drawFrame(screenGraphics, 47, 560, 8 + itemHeight / 2, 0, 0, 0);
               }

               addHotspot(560 - itemWidth / 2, 8, itemWidth, itemHeight, 1003);
            }

            // Two fixed 70x70 regions, 1005 at the top-left corner and 1006 at the top centre,
            // registered whenever the pad is shown.
            addOverlay(0, 0, 70, 70, 1005);
            addOverlay(320, 0, 70, 70, 1006);
            if (!flagCheat && !isMinigameActive() && !activeGame.isDone()) {
               int pointIndex = -1;
               int slot;
               // Slot kinds are tried in order 1, 2, 3; the first one found picks row 0, 1 or 2 of
               // sheet 34, and hotspot 1004 exists only when both slot and point index are
               // non-negative.
               if ((slot = activeGame.findSlot(1)) >= 0) {
                  pointIndex = spriteSheets[34].getPointIndex(0, 0);
               } else if ((slot = activeGame.findSlot(2)) >= 0) {
                  pointIndex = spriteSheets[34].getPointIndex(1, 0);
               } else if ((slot = activeGame.findSlot(3)) >= 0) {
                  pointIndex = spriteSheets[34].getPointIndex(2, 0);
               }

               if (pointIndex >= 0 && slot >= 0) {
                  addHotspot(146, 30, 52, 52, 1004);
                  hasTarget = true;
               } else {
                  hasTarget = false;
               }
            }

            drawn = true;
         }

         if (isMoveActive()) {
            // Active slots are centred on x 320 and spaced 120 px apart: three slots start at 200
            // and sit at 200, 320 and 440, while one slot sits at 320.
            int slotX = 320 - (countActiveSlots() - 1) * 120 / 2;
            if (moveSprites != null) {
               for(int i = 0; i < 3; ++i) {
                  if (moveSprites[i] != null) {
                     Animation sprite = moveSprites[i];
                     sprite.posX = slotX;
                     sprite.posY = 180;
                     moveSprites[i].advanceFrame();
                     itemWidth = spriteSheets[27].getFrameWidth(109);
                     itemHeight = spriteSheets[27].getFrameHeight(109);
                     if (!dialogDismissed) {
                        // Hotspot ids are 240 plus the array index, so they stay tied to the slot
                        // even when earlier entries are null.
                        addHotspot(slotX - itemWidth / 2, 180 - itemHeight / 2, itemWidth, itemHeight, i + 240);
                     }

                     slotX += 120;
                  }
               }

               if (!dialogDismissed) {
                  drawn = true;
               }
            }

            if (effectState == 1 || effectState == 2) {
               // shrinking ring around each slot while the timer runs
               int radius = 60 + 180 + -180 * timerElapsed / timerTotal;
               screenGraphics.setColor(-1153948);
               // Here slotX advances for every index, null or not, whereas the sprite loop above
               // advances only past non-null sprites.
               slotX = 320 - (countActiveSlots() - 1) * 120 / 2;

               for(int i = 0; i < 3; ++i) {
                  // Animations 41 and 32 get no ring.
                  if (moveSprites[i] != null && moveSprites[i].animationId != 41 && moveSprites[i].animationId != 32) {
                     screenGraphics.drawArc(slotX - radius / 4, 180 - radius / 4, radius / 2, radius / 2, 0, 360);
                  }

                  slotX += 120;
               }
            }
         }

         // Draws r streaks from the ripple arrays: the first half are two 3 px steps, the second
         // half two 6 px steps; the previous colour is restored afterwards.
         if (bonusTimer != 0) {
            screenGraphics.setClip(0, 0, 640, 360);
            int color = screenGraphics.getColor();
            screenGraphics.setColor(9408399);

            int r;
            int i;
            if (bonusTimer == 2) {
               r = 200;
            } else {
               r = 50;
            }

            for(i = 0; i < r / 2; ++i) {
               screenGraphics.drawLine(rippleX[i], rippleY[i], rippleX[i] - 1, rippleY[i] + 3);
            }

            for(i = 0; i < r / 2; ++i) {
               screenGraphics.drawLine(rippleX[i] - 1, rippleY[i] + 3, rippleX[i] - 2, rippleY[i] + 6);
            }

            for(i = r / 2; i < r; ++i) {
               screenGraphics.drawLine(rippleX[i], rippleY[i], rippleX[i] - 2, rippleY[i] + 6);
            }

            for(i = r / 2; i < r; ++i) {
               screenGraphics.drawLine(rippleX[i] - 2, rippleY[i] + 6, rippleX[i] - 4, rippleY[i] + 12);
            }

            screenGraphics.setColor(color);
            screenGraphics.setClip(0, 0, 640, 360);
         }

         if (pendingEvent == 0 || pendingEvent == 2) {
            int originX = cameraX2;
            int originY = cameraY2;
            int diameter;
            if (pendingEvent == 0) {
               // With sceneOffset 500 the growing circle is 15 + 292500/1000 = 307 px across; the
               // shrinking one uses the mirrored formula from 600.
               diameter = 15 + 585 * sceneOffset / 1000;
            } else {
               diameter = 600 + -585 * sceneOffset / 1000;
            }

            screenGraphics.setColor(16776960);
            int left = originX - diameter / 2;
            int top = originY - diameter / 2;
            // computeArcPoint writes its result into arcX and arcY; the point at angle 0 seeds the
            // previous point, so the loop draws 180 chords joining consecutive points.
            computeArcPoint(left, top, diameter, diameter, 0.0F);
            int prevX = arcX;
            int prevY = arcY;

            // trace the circle outline in 2-degree steps
            for(int angle = 1; angle <= 360; angle += 2) {
               computeArcPoint(left, top, diameter, diameter, (float)angle);
               drawLineSegment(arcX, arcY, prevX, prevY);
               prevX = arcX;
               prevY = arcY;
            }
         }

         if (hasDialog()) {
            // Only dialog state 2 draws anything; other states leave the screen unchanged here.
            switch(dialogState) {
            case 2: {
               int boxHeight = 45;
               // Mode 2 doubles the box to 90 px to make room for two buttons; centring gives a
               // top of (360-90)/2 = 135.
               if (dialogMode == 2) {
                  boxHeight += 45;
               }

               int boxY = (360 - boxHeight) / 2;
               // Clipped to the box so the tile fill and wrapped text cannot spill; the
               // full-screen clip is restored after the box.
               setClip(30, boxY, 580, boxHeight);
               createSolidTile(-536870912);
               drawTiledArea(30, boxY, 579, boxHeight - 1);
               screenGraphics.setColor(-1);
               drawRect(30, boxY, 579, boxHeight - 1);
               int textY = boxY + boxHeight / 2;
               if (dialogMode == 2) {
                  // In mode 2 the text moves up a quarter of the box: with top 135 it sits at
                  // 180-22 = 158, and the buttons sit 40 px lower at 198.
                  textY -= boxHeight / 4;
               }

               spriteSheets[5].setFrame(1);
               short[] lines = spriteSheets[5].wrapText(bundleName, 438);
               spriteSheets[5].drawWrappedLines(screenGraphics, bundleName, lines, 320, textY, 0, -1, 3, -1);
               if (dialogMode == 2) {
                  int buttonY = textY + (boxHeight / 2 - 5);
                  itemWidth = spriteSheets[50].getFrameWidth(42);
                  itemHeight = spriteSheets[50].getFrameHeight(42);
                  // Buttons 10 and 11 sit at x 175 and 465 with strings 6 and 7, sized from frame
                  // 42; their hotspots are skipped once the dialog is dismissed.
                  spriteSheets[50].drawFrame(screenGraphics, config != null && config.regionId == 10 ? 43 : 42, 175, buttonY, 0, 0, 0);
                  spriteSheets[5].drawTextLine(screenGraphics, getStringEntry(6), 175, buttonY, 3, true);
                  if (!dialogDismissed) {
                     addHotspot(175 - itemWidth / 2, buttonY - itemHeight / 2, itemWidth, itemHeight, 10);
                  }

                  spriteSheets[50].drawFrame(screenGraphics, config != null && config.regionId == 11 ? 43 : 42, 465, buttonY, 0, 0, 0);
                  spriteSheets[5].drawTextLine(screenGraphics, getStringEntry(7), 465, buttonY, 3, true);
                  if (!dialogDismissed) {
                     addHotspot(465 - itemWidth / 2, buttonY - itemHeight / 2, itemWidth, itemHeight, 11);
                  }

                  if (!dialogDismissed) {
                     drawn = true;
                  }
               }

               setClip(0, 0, 640, 360);
               break;
            }
            default:
               break;
            }
         }

         drawResultPanel();
         // Visible entities are collected only while there is a current item, after the result
         // panel has been drawn.
         if (hasCurrentItem()) {
            Scene.collectVisible();
         }

         // Reached only when firstRun routed a minigame frame here; the minigame and its dialog
         // are drawn over the scene.
         if (isMinigameActive()) {
            paintMiniGame();
            drawDialog();
         }

         drawMessage();
      }

      // States -1 and -2 mean no state. Before its threshold is reached, states 0 to 3 set sheet 6
      // to frame 0 and all others to frame 3, then reset and update the character gap.
      if (currentState2 != -1 && currentState2 != -2) {
         boolean isEnd = miniTimer >= actorIds2[currentState2];
         byte textIndex = 0;
         if (!isEnd) {
            if (currentState2 != 0 && currentState2 != 1 && currentState2 != 2 && currentState2 != 3) {
               textIndex = 3;
            } else {
               textIndex = 0;
            }

            spriteSheets[6].setFrame(textIndex);
            spriteSheets[6].resetCharGap();
            spriteSheets[6].updateCharGap();
         }
      }

      // Phase overlays come last so that bars, blackouts and help screens cover everything drawn
      // before them.
      if (isPhaseActive()) {
         switch(phase) {
         case 0:
         case 1:
            // letterbox bars closing or opening
            int h0;
            if (phase == 0) {
               // Each bar covers 180*fadeTick/400 px from its edge, so fadeTick 100 gives 45 px
               // bars and 400 closes them at the centre; phase 1 runs the other way.
               h0 = 180 * fadeTick / 400;
            } else {
               h0 = 180 - 180 * fadeTick / 400;
            }

            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 640, h0);
            fillRect(screenGraphics, 0, 360 - h0, 640, h0);
            break;
         case 2:
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 640, 360);
            break;
         case 3:
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 640, 360);
            if (helpIndex >= 0) {
               String s;
               // modeType 3 always uses string 49; otherwise the entry is 272 plus helpIndex, so
               // helpIndex 0 reads entry 272.
               if (modeType == 3) {
                  s = getStringEntry(49);
               } else {
                  s = getStringEntry(271 + helpIndex + 1);
               }

               spriteSheets[5].setFrame(1);
               short[] r = spriteSheets[5].wrapText(s, 620);
               spriteSheets[5].drawWrappedLines(screenGraphics, s, r, 320, 180, 0, -1, 3, -1);
               // blinking prompt
               if ((System.currentTimeMillis() & 512L) != 0L) {
                  spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(41), 320, 330, 3, true);
               }

               // A full-screen hotspot 202, so a tap anywhere on the help screen is caught.
               addHotspot(2, 2, 636, 356, 202);
               if (!dialogDismissed) {
                  drawn = true;
               }
            }
            break;
         case 4:
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 640, 360);
            // Runs on every frame while phase 4 is shown, so flag 10 and actorStates2[10][1] are
            // written again each frame.
            setFlag(10);
            actorStates2[10][1] = 114;
            spriteSheets[3].drawFrame(screenGraphics, 1, 320, 180, 0, 0, 0);
            drawFlags &= ~0xde0;
            // The title string index is 171 plus the level's entry in dropCounts; for example a
            // count of 2 reads entry 173.
            int n = 171 + dropCounts[levelIndex];
            drawLabel(6, 1, getStringEntry(n), 320, 16, 17);
            if (helpIndex >= 0) {
               // The hint is clipped to 617x280 so scrolled text stays clear of the title line and
               // prompt below.
               setClip(0, 0, 617, 280);
               int n2 = roundFixed(hintIndex);
               spriteSheets[5].setFrame(1);
               short[] r = spriteSheets[5].wrapText(hintText, 1280);
               spriteSheets[5].drawWrappedLines(screenGraphics, hintText, r, 319, n2, 0, -1, 17, -1);
               setClip(0, 0, 640, 360);
            }

            spriteSheets[5].setFrame(1);
            spriteSheets[5].measureText(mapTitle, null);
            // measureText leaves the width in Sprite.maxLineWidth, so the full title ends at x 562
            // and reveals as roundFixed(dialogTimer2) grows.
            spriteSheets[5].drawTextLine(screenGraphics, mapTitle.substring(0, roundFixed(dialogTimer2)), 562 - Sprite.maxLineWidth, 292, 20, true);
            // Phase 4 registers region 202 through addOverlay instead of addHotspot and raises
            // flagFired.
            addOverlay(2, 2, 636, 356, 202);
            flagFired = true;
            if ((System.currentTimeMillis() & 512L) != 0L) {
               spriteSheets[6].drawTextLine(screenGraphics, getStringEntry(41), 320, 330, 3, true);
            }
            break;
         case 5:
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 640, 360);
            String dragHint = getStringEntry(43);
            spriteSheets[6].setFrame(3);
            short[] dragLines = spriteSheets[6].wrapText(dragHint, 320);
            spriteSheets[6].drawWrappedLines(screenGraphics, dragHint, dragLines, 320, 180, 0, -1, 3, -1);
            drawLabel(5, 0, getStringEntry(102), 320, 260, 17);
            itemWidth = spriteSheets[50].getFrameWidth(43);
            itemHeight = spriteSheets[50].getFrameHeight(43);
            // Both hotspots take their size from frame 43 and are registered before the art is
            // drawn; ids 10 and 11 match the dialog buttons, so the same input checks serve both.
            addHotspot(160 - itemWidth / 2, 320 - itemHeight / 2, itemWidth, itemHeight, 10);
            spriteSheets[50].drawFrame(screenGraphics, config != null && config.regionId == 10 ? 43 : 42, 160, 320, 0, 0, 0);
            // The label style switches from 0 to 1 while its button's region is active, matching
            // the pressed frame.
            drawLabel(5, config != null && config.regionId == 10 ? 1 : 0, getStringEntry(6), 160, 320, 3);
            addHotspot(480 - itemWidth / 2, 320 - itemHeight / 2, itemWidth, itemHeight, 11);
            spriteSheets[50].drawFrame(screenGraphics, config != null && config.regionId == 11 ? 43 : 42, 480, 320, 0, 0, 0);
            drawn = true;
            drawLabel(5, config != null && config.regionId == 11 ? 1 : 0, getStringEntry(7), 480, 320, 3);
            break;
         default:
            break;
         }
      }

   }

}
