/*
 * Runs the game's scripted scenes, quick-time button prompts, ambient particles and a fixed-point
 * camera, all through static state that every method reads and writes. Each frame, updateScene
 * steps the current scene's actions, and finishScene hands control back to the player and pans the
 * camera home. A quick-time event begins in startQuickTimeEvent and advances in
 * updateQuickTimeEvent; endQuickTimeEvent fires its success or failure event. The camera gets its
 * target and mode from followEntity or panCameraTo, and updateCamera then moves it, clamps it and
 * shakes it. applyCameraToLayers ends each camera update by pushing the pixel position to the
 * background layers.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Every field is static, so all instances share the scene, input, quick-time and camera state, and
 * any method can be called without an instance.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable    //Canvas繼承類別
{
    private static int loadStep;
    private static int loadProgress;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int blinkTimer;
    private static int blinkState;
    private static int frameCounter;
    private static boolean paused;
    private static int[][] layerTable;
    private static boolean resumeRequested;
    private static int[] keyBuffer;
    private static int[] valueBuffer;
    private static boolean redrawNeeded;
    private static int[] scoreValues;
    private static boolean loaded;
    private static boolean initialized;
    private static int tickAccumulator;
    private static int promptIndex;
    static InputEvent lastInput;
    private static boolean touchDown;
    private static boolean touchDragged;
    static boolean touchUp;
    private static int[] pauseFlags;
    private static int[][] spawnTable;
    static boolean sceneActive;
    private static Entity targetEntity;
    private static int[] checkpointData;
    private static Sprite overlaySprite;
    private static String messageText;
    private static Sprite[] effectSprites;
    private static byte[] sceneActionCounts;
    private static boolean[] actionEnabled;
    private static short[] actionParams;
    private static int[] actionFlags;
    private static int[] actionTargets;
    private static int currentScene;
    static boolean sceneEnded;
    private static boolean skipRequested;
    private static boolean scenePaused;
    private static boolean sceneComplete;
    private static Entity sceneWaitEntity;
    private static boolean skippingScene;
    /**
     * Scene phase: -1 no scene, 0 initial delay, 1 running actions, 2 short settling delay before
     * finishing.
     */
    static int sceneState;
    private static int sceneDelay;
    private static int[] qtePrompts;
    private static int qteElapsed;
    private static int qteTimeLimit;
    private static int qteSuccessId;
    private static int qteFailId;
    /**
     * Quick-time phase: 0 idle, 1 just started, 2 waiting for input, 3 succeeded, 4 failed.
     */
    private static int qteState;
    private static Sprite[] qteSprites;
    private static int qteSlot;
    private static int qteMode;
    private static boolean qteResolved;
    private static int[] particleX;
    private static int[] particleY;
    private static int particleType;
    private static boolean particlesStopping;
    /**
     * 0 means panning toward cameraTarget over panDuration; 1 means following the target directly.
     */
    private static int cameraMode;
    static int cameraX;
    static int cameraY;
    /**
     * Fixed-point offset subtracted from the target-centred camera position, used for pans and
     * look-ahead; eased toward a goal in updateCamera.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static Entity cameraTarget;
    private static int panElapsed;
    private static int panDuration;
    private static int panStartX;
    private static int panStartY;
    private static boolean cameraBounded;
    static int scrollSpeed;
    // shake: [0],[1] offset, [2],[3] velocity, [4],[5] amplitude, [6] time left
    private static int[] shake;
    private static int lastCameraZone;
    private static int cameraYAdjust;
    private static int[][] cameraZoneBounds;
    private static int[][] cameraZoneTriggers;
    private static int cameraZoneCount;
    /**
     * Index into cameraZoneBounds and cameraZoneTriggers, or -1 when the target is in no zone.
     */
    private static int cameraZone;
    private static int nextScreen;
    private static Sprite cursorSprite;
    static int qteStatus;
    private static int qteCounter;
    private static int qteLimit;
    private static int playerLastX;
    private static int playerLastY;
    public static int stageId;
    public static boolean autoScroll;
    private static boolean suppressReset;
    public static SpriteData[] spriteData;
    public static Player player;
    public static int[] scrollBounds;
    public static int frameTime;
    public static int layerScrollX;
    public static int layerScrollY;
    static int frameStep;
    static Random random;

    private static void finishScene(int scene)
    {
        // Stops every action of the scene, returns input to the player and pans the camera back to
        // the player over 500 time units; a negative scene skips only the action loop.
        int first;
        if(scene >= 0 && (first = firstActionIndex(scene)) != -1)
        {
            for(int i = 0; i < sceneActionCounts[scene]; i++)
                stopAction(first + i);
        }
        // Controls are re-enabled only on the first finish, so a second call after sceneEnded is
        // set does not enable them again.
        if(!sceneEnded)
            setControlsEnabled(true);
        currentScene = -1;
        panCameraTo(player, 500);
        endQuickTimeEvent();
        sceneEnded = true;
        skipRequested = false;
        scenePaused = false;
        sceneComplete = true;
        // suppressReset keeps buffered key and touch input alive across the end of the scene.
        if(!suppressReset)
        {
            resetKeyState();
            resetTouchState();
        }
        sceneState = -1;
    }

    private static boolean isSceneIdle(int scene)
    {
        // A scene is idle when none of its enabled actions still has a target (not -1) while flag
        // bit 4 is clear; scene -1, or a scene with no actions, always counts as idle.
        int first;
        if(scene != -1 && (first = firstActionIndex(scene)) != -1)
        {
            for(int i = 0; i < sceneActionCounts[scene]; i++)
            {
                if(actionEnabled[first + i] && actionTargets[first + i] != -1 && (actionFlags[first + i] & 4) == 0)
                    return false;
            }
        }
        return true;
    }

    private static void updateScene()
    {
        // Drives the scene phases in sceneState; sceneDelay counts down by frameTime, so a delay
        // of 500 with frameTime 50 lasts ten calls.
        if(!isSceneActive())
            return;
        if(sceneState == 0)
        {
            // Phase 0 only counts down its delay and never reaches finishScene, which sits in the
            // other branch.
            if((sceneDelay -= frameTime) <= 0)
            {
                sceneState = 1;
                return;
            }
        } else
        {
            if(sceneState == 2)
            {
                if((sceneDelay -= frameTime) > 0)
                    return;
                // When the settling delay runs out but an action has become busy again, the scene
                // goes back to running instead of finishing.
                if(!isSceneIdle(currentScene))
                {
                    sceneState = 1;
                    return;
                }
            } else
            {
                // A scene waits here while the entity it is waiting on still has a script
                // attached.
                if(sceneWaitEntity != null)
                {
                    if(sceneWaitEntity.script != null)
                        return;
                    sceneWaitEntity = null;
                }
                int scene = currentScene;
                if(sceneActionCounts.length > 0)
                {
                    // Actions are stored back to back; the scene's run starts at firstActionIndex
                    // and spans sceneActionCounts[scene] entries. Disabled actions are skipped, as
                    // are actions with flag 4 set and flag 8 clear.
                    int action = firstActionIndex(scene);
                    int end = sceneActionCounts[scene] + action;
                    // steps through the scene's actions, stopping at the first one that reports true
                    for(; action < end && (!actionEnabled[action] || (actionFlags[action] & 4) != 0 && (actionFlags[action] & 8) == 0 || !runSceneAction(action, scene)); action++) {}
                }
                if(!isSceneIdle(currentScene))
                    return;
                // A pending skip goes to advanceScene instead of the settling delay.
                if(skipRequested)
                {
                    advanceScene(currentScene, 0, sceneEnded, skipRequested);
                    return;
                }
                // The first idle pass in phase 1 waits a further 500 units in phase 2; the scene
                // finishes only if it is still idle after that.
                if(sceneState == 1)
                {
                    sceneState = 2;
                    sceneDelay = 500;
                    return;
                }
            }
            finishScene(currentScene);
        }
    }

    private static void skipScene()
    {
        // Runs the scene to completion in one call by updating it repeatedly until it is idle or a
        // screen change is pending, then snaps the camera back to the player with no pan or shake.
        if(isSceneActive())
        {
            skippingScene = true;
            while(!isSceneIdle(currentScene) && nextScreen < 0)
                updateScene();
            skippingScene = false;
            cleanupScene();
            shake[6] = 0;
            followEntity(player);
            // Zeroing the offsets before updateCamera puts the camera straight on the player
            // instead of easing there.
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            updateCamera();
        }
    }

    private static void moveEntity(Entity entity, int x, int y)
    {
        if(entity != null)
        {
            // Type 11 entities carry riders: moveRiders is called with mode 1 at the old position
            // before the move and with mode 0 at the new one.
            if(entity.type == 11)
            {
                LinkedEntity linked = (LinkedEntity) entity;
                moveRiders(linked, linked.sprite.frame, linked.carried, linked.getX(), linked.getY(), false, 1);
            }
            entity.moveTo(x, y);
            if(entity.type == 11)
            {
                LinkedEntity linked = (LinkedEntity) entity;
                moveRiders(linked, linked.sprite.frame, linked.carried, linked.getX(), linked.getY(), false, 0);
            }
            // Records the player's position after a move that the scene imposes.
            if(entity == player)
            {
                playerLastX = player.getX();
                playerLastY = player.getY();
            }
        }
    }

    private static void sendEntityEvent(Entity entity, int event)
    {
        if(entity != null)
        {
            // Type 60 entities treat the event as a switch: eventIds[1] activates them,
            // eventIds[2] deactivates them, any other event is ignored, and their animation is
            // never changed.
            if(entity.type == 60)
            {
                if(event == entity.eventIds[1])
                {
                    entity.activate();
                    return;
                }
                if(event == entity.eventIds[2])
                    entity.deactivate();
                return;
            }
            // For other entities the event id is used directly as an animation index.
            entity.sprite.setAnimation(event, -1);
        }
        // Type 12 entities also map the event to a state and apply it after the animation change.
        if(entity != null && entity.type == 12)
            ((ToggleEntity) entity).applyState(((ToggleEntity) entity).stateForEvent(event));
    }

    private static void resetQuickTimeEvent()
    {
        // Puts all quick-time fields back to their idle values; qteResolved is true so no
        // follow-up runs.
        qtePrompts = null;
        qteElapsed = 0;
        qteTimeLimit = 0;
        qteSuccessId = -1;
        qteFailId = -1;
        qteState = 0;
        qteSprites = null;
        qteSlot = -1;
        qteMode = -1;
        qteResolved = true;
    }

    public static void startQuickTimeEvent(int prompt1, int prompt2, int prompt3, int timeLimit, int successId, int failId, int mode)
    {
        // Sets up as many as three sequential prompts; a zero prompt marks an empty slot, and
        // input left over from before the event is discarded so it cannot count as a press.
        resetKeyState();
        resetTouchState();
        promptIndex = 0;
        (qtePrompts = new int[3])[0] = prompt1;
        qtePrompts[1] = prompt2;
        qtePrompts[2] = prompt3;
        qteElapsed = 0;
        qteTimeLimit = timeLimit;
        qteSuccessId = successId;
        qteFailId = failId;
        qteState = 1;
        qteSprites = new Sprite[3];
        qteSlot = 0;
        qteMode = mode;
        for(int i = 0; i < 3; i++)
        {
            // Each non-empty prompt gets its own button sprite from spriteData[27]; codes with no
            // animation listed, such as 11 and 12, still count as prompts but show no sprite.
            if(qtePrompts[i] != 0)
            {
                // prompt type to its button animation
                int animation;
                switch(qtePrompts[i])
                {
                    case 1:
                        animation = 16;
                        break;
                    case 2:
                        animation = 19;
                        break;
                    case 3:
                    case 13:
                    case 32:
                        animation = 22;
                        break;
                    case 4:
                        animation = 25;
                        break;
                    case 5:
                    case 15:
                    case 34:
                        animation = 28;
                        break;
                    case 6:
                    case 17:
                    case 36:
                        animation = 31;
                        break;
                    case 7:
                    case 16:
                    case 35:
                        animation = 34;
                        break;
                    case 8:
                        animation = 37;
                        break;
                    case 9:
                    case 14:
                    case 33:
                        animation = 40;
                        break;
                    case 10:
                        animation = 43;
                        break;
                    default:
                        animation = -1;
                        break;
                }
                if(animation >= 0)
                {
                    qteSprites[i] = new Sprite();
                    qteSprites[i].setData(spriteData[27]);
                    qteSprites[i].setAnimation(animation, -1);
                }
            }
        }
        // The player's own controls stay off until the event resolves.
        setControlsEnabled(false);
        int limit = Integer.MAX_VALUE;
        qteCounter = 0;
        qteLimit = limit;
        qteStatus = 1;
        qteResolved = false;
    }

    public static void endQuickTimeEvent()
    {
        // Fires qteSuccessId after state 3 and qteFailId after state 4; any other state ends
        // silently.
        qteElapsed = 0;
        qteTimeLimit = 0;
        qtePrompts = null;
        qteSprites = null;
        qteSlot = -1;
        if(qteState == 3)
            triggerEvent(eventIndex(qteSuccessId));
        else if(qteState == 4)
            triggerEvent(eventIndex(qteFailId));
        qteState = 0;
        qteResolved = true;
        resetKeyState();
        resetTouchState();
    }

    public static boolean isQuickTimeEventActive()
    {
        if(qteState != 0)
            return true;
        return false;
    }

    private static int countQuickTimePrompts()
    {
        // Counts the non-empty prompt slots; qtePrompts must not be null.
        int count = 0;
        for(int i = 0; i < 3; i++)
        {
            if(qtePrompts[i] != 0)
                count++;
        }
        return count;
    }

    private static void updateQuickTimeEvent()
    {
        // Runs one frame of the quick-time event, moving through the states listed in qteState.
        if(!isQuickTimeEventActive())
            return;
        if(player.isDead())
        {
            // Clearing the state before endQuickTimeEvent means a player death fires neither the
            // success nor the failure event.
            qteState = 0;
            endQuickTimeEvent();
            return;
        }
        if(qteSprites != null)
        {
            for(int i = 0; i < 3; i++)
            {
                if(qteSprites[i] != null)
                    updateSprite(qteSprites[i]);
            }
        }
        switch(qteState)
        {
            case 0:
                return;
            // The first frame only moves to the input state, so input from the frame that started
            // the event is never tested.
            case 1:
                qteState = 2;
                return;
            case 2:
            {
                // qteElapsed grows by frameStep and is reset for each new prompt, so every prompt
                // gets the full qteTimeLimit.
                qteElapsed += frameStep;
                int prompt = qtePrompts[qteSlot];
                boolean pressed;
                // A touch input coded 240 to 243 counts as a press whenever any touch flag is set,
                // whatever the prompt; otherwise the prompt code picks the key to test.
                if(lastInput != null && lastInput.code >= 240 && lastInput.code <= 243 && (touchDown || touchDragged | touchUp))
                {
                    pressed = true;
                } else
                {
                    switch(prompt)
                    {
                        case 1:
                            pressed = isKeyPressed(6);
                            break;
                        case 2:
                            pressed = isKeyPressed(7);
                            break;
                        case 3:
                            pressed = isKeyPressed(8);
                            break;
                        case 4:
                            pressed = isKeyPressed(9);
                            break;
                        case 5:
                            pressed = isKeyPressed(10);
                            break;
                        case 6:
                            pressed = isKeyPressed(11);
                            break;
                        case 7:
                            pressed = isKeyPressed(12);
                            break;
                        case 8:
                            pressed = isKeyPressed(13);
                            break;
                        case 9:
                            pressed = isKeyPressed(14);
                            break;
                        case 10:
                            pressed = isKeyPressed(15);
                            break;
                        case 11:
                            pressed = isKeyPressed(16);
                            break;
                        case 12:
                            pressed = isKeyPressed(17);
                            break;
                        case 13:
                            pressed = isKeyPressed(1);
                            break;
                        case 14:
                            pressed = isKeyPressed(2);
                            break;
                        case 15:
                            pressed = isKeyPressed(3);
                            break;
                        case 16:
                            pressed = isKeyPressed(4);
                            break;
                        case 17:
                            pressed = isKeyPressed(5);
                            break;
                        // Codes 32 to 36 accept either of two keys, for example code 32 accepts
                        // key 8 or key 1.
                        case 32:
                            pressed = isKeyPressed(8) || isKeyPressed(1);
                            break;
                        case 33:
                            pressed = isKeyPressed(14) || isKeyPressed(2);
                            break;
                        case 34:
                            pressed = isKeyPressed(10) || isKeyPressed(3);
                            break;
                        case 35:
                            pressed = isKeyPressed(12) || isKeyPressed(4);
                            break;
                        case 36:
                            pressed = isKeyPressed(11) || isKeyPressed(5);
                            break;
                        default:
                            pressed = false;
                            break;
                    }
                }
                if(pressed)
                {
                    if(lastInput != null)
                    {
                        // The slot is taken from the input code minus 240, so code 241 selects
                        // slot 1; the sprite there moves to its next animation, which shows the
                        // press.
                        qteSlot = lastInput.code - 240;
                        Sprite slotSprite = qteSprites[qteSlot];
                        if(slotSprite.animation != 41 && qteSprites[qteSlot].animation != 32)
                        {
                            qteSprites[qteSlot].setAnimation(qteSprites[qteSlot].animation + 1, 1);
                            // Moves to the next prompt if there is one and the last slot has not
                            // been reached; otherwise the sequence succeeds. With prompts 1, 4, 0
                            // the second press succeeds.
                            if(promptIndex != 2 && qtePrompts[promptIndex + 1] != 0)
                            {
                                qteElapsed = 0;
                                promptIndex++;
                            } else
                            {
                                qteState = 3;
                                promptIndex = 0;
                                qteStatus = -1;
                            }
                        }
                        // The input is consumed so the same press cannot count for the next
                        // prompt.
                        lastInput = null;
                        touchUp = false;
                    }
                    consumeInput();
                    return;
                }
                // On timeout every sprite moves two animations on, which shows the failure, and
                // the event enters state 4.
                if(qteElapsed >= qteTimeLimit)
                {
                    for(int i = 0; i < 3; i++)
                    {
                        if(qteSprites[i] != null && qteSprites[i].animation != 41 && qteSprites[i].animation != 32)
                            qteSprites[i].setAnimation(qteSprites[i].animation + 2, 1);
                    }
                    qteState = 4;
                    qteStatus = -1;
                    return;
                }
                break;
            }
            case 3:
            case 4:
                // States 3 and 4 wait for the sprite in the active slot to finish its animation
                // before dropping all the sprites.
                if(qteSprites != null && qteSprites[qteSlot] != null && qteSprites[qteSlot].isFinished())
                    qteSprites = null;
                // Only a nonzero mode resolves the event here; on success the player makes an
                // attack check on attackTarget with the values 60 and 24 and takes action 8 while
                // invulnerable. With mode 0 the event stays in this state until endQuickTimeEvent
                // is called, as finishScene does.
                if(qteMode != 0 && !qteResolved && player != null)
                {
                    if(3 == qteState)
                    {
                        player.invulnerable = true;
                        if(checkPlayerHit(player, player.attackTarget, player.getFacing(), 60, 24))
                            player.hitLanded = true;
                        setControlsEnabled(false);
                        player.setAction(8);
                        player.hitLanded = false;
                        player.invulnerable = false;
                        player.lastTarget = player.attackTarget;
                        player.attackTarget = null;
                    }
                    qteResolved = true;
                    setControlsEnabled(true);
                }
                // Only when the event is resolved and the sprites are gone is endQuickTimeEvent
                // called to fire the result event.
                if(qteResolved && qteSprites == null)
                    endQuickTimeEvent();
                break;
            default:
                break;
        }
    }

    private static void resetParticles()
    {
        particleType = 0;
        particleX = null;
        particleY = null;
        particlesStopping = false;
    }

    private static void startParticles(int type)
    {
        // Type 0 does not clear the particles; it flags them to stop, and resetParticles drops
        // them completely.
        if(type == 0)
        {
            particlesStopping = true;
            return;
        }
        // 200 positions are spread with x from randomRange(0, 1280) and y from randomRange(0,
        // 360); arrays that already exist are kept, so changing type does not reposition the
        // particles.
        if(particleX == null)
        {
            particleX = new int[200];
            for(int i = 0; i < 200; i++)
                particleX[i] = 0 + randomRange(0, 1280);
        }
        if(particleY == null)
        {
            particleY = new int[200];
            for(int i = 0; i < 200; i++)
                particleY[i] = 0 + randomRange(0, 360);
        }
        particleType = type;
        particlesStopping = false;
    }

    private static void resetCamera()
    {
        // Clears all pan, offset and shake state and sets lastCameraZone to -1, so the next
        // updateCamera will treat the current zone as new and pan to it.
        cameraMode = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraTarget = null;
        panElapsed = 0;
        panDuration = 0;
        panStartX = 0;
        panStartY = 0;
        shake[6] = 0;
        lastCameraZone = -1;
        if(!autoScroll)
        {
            cameraX = player.getX();
            cameraY = player.getY();
        } else
        {
            // In auto-scroll the camera starts at the locked scroll position if there is one,
            // otherwise 320 pixels (81920 in fixed point) left of the player.
            scrollSpeed = GameConstants.SCROLL_SPEED;
            if(!isCameraLocked())
                cameraX = player.posX - 81920;
            else
                cameraX = scrollBounds[0];
            cameraY = player.posY - 86400;
        }
        followEntity(player);
    }

    private static void setCameraPosition(int x, int y)
    {
        // Converts pixel coordinates to the camera's 8-bit fixed point, so x 10 becomes 2560.
        cameraX = x << 8;
        cameraY = y << 8;
    }

    private static void followEntity(Entity target)
    {
        // A null target clears cameraTarget but leaves cameraMode as it is.
        if(target != null)
        {
            cameraTarget = target;
            cameraMode = 1;
            updateCameraZone();
            return;
        }
        cameraTarget = null;
    }

    static void panCameraTo(Entity target, int duration)
    {
        // Begins a pan in mode 0 from the current camera position; updateCamera sets the end point
        // each frame from the target, and a null target is ignored.
        if(target != null)
        {
            cameraTarget = target;
            panDuration = duration;
            panElapsed = 0;
            panStartX = cameraX;
            panStartY = cameraY;
            cameraMode = 0;
        }
    }

    // camera coordinates are fixed point, 8 fractional bits
    private static void updateCamera()
    {
        if(cameraTarget != null)
        {
            // Entering a different zone starts a 1000-unit pan to the target, so zone changes ease
            // in and do not jump.
            if(lastCameraZone != cameraZone)
            {
                panCameraTo(cameraTarget, 1000);
                lastCameraZone = cameraZone;
            }
            int stepX = 0;
            int stepY = 0;
            // The previous view position, camera plus offset, which pan mode uses to hold the view
            // steady while the target position changes.
            int startX = cameraX + cameraOffsetX;
            int startY = cameraY + cameraOffsetY;
            if(autoScroll)
            {
                if(player.health <= 0)
                    return;
                // In auto-scroll the camera moves sideways by CAMERA_STEP per frame toward its
                // goal and snaps to it once within 3072 (12 pixels). The goal is scrollBounds[0]
                // while cameraY is inside the band scrollBounds[1] to
                // scrollBounds[1]+scrollBounds[3], and the target centred otherwise.
                if(cameraY <= scrollBounds[1] + scrollBounds[3] && cameraY >= scrollBounds[1])
                {
                    if(cameraX <= scrollBounds[0] - 3072)
                        cameraX += GameConstants.CAMERA_STEP;
                    else if(cameraX >= scrollBounds[0] + 3072 + scrollBounds[2] - 163840)
                        cameraX -= GameConstants.CAMERA_STEP;
                    else
                        cameraX = scrollBounds[0];
                } else if(cameraX <= cameraTarget.posX - 81920 - 3072)
                    cameraX += GameConstants.CAMERA_STEP;
                else if(cameraX > cameraTarget.posX - 81920 + 3072)
                    cameraX -= GameConstants.CAMERA_STEP;
                else
                    cameraX = cameraTarget.posX - 81920;
                // The vertical scroll is frameTime times scrollSpeed times 24 over 1000 with
                // integer division; for example 40, 10 gives 9600/1000 = 9 fixed-point units.
                int scrollStep = frameTime * scrollSpeed * 24 / 1000;
                if(player.health <= 0 || player.action == 14 || isScrollPaused())
                    scrollStep = 0;
                cameraY += scrollStep;
            } else
            {
                // Centres the view (640 by 360 pixels, 163840 by 92160 in fixed point) on the
                // target before the offsets are applied.
                cameraX = cameraTarget.posX - 81920;
                cameraY = cameraTarget.posY - 46080;
            }
            int step = frameStep;
            if(!autoScroll)
            {
                int speedX = 819;
                int speedY = 460;
                modeSwitch:
                switch(cameraMode)
                {
                    case 0:
                        clampCameraToZone();
                        // In pan mode the change in the centred position is added to the offset,
                        // so the view stays put and the offset is then worn down to zero over the
                        // pan.
                        cameraOffsetX += cameraX - startX;
                        cameraOffsetY += cameraY - startY;
                        if(panElapsed >= 0 && panElapsed < panDuration)
                        {
                            // The per-frame step is the distance from the pan start in pixels
                            // times frameStep, divided by the time left and returned to fixed
                            // point. For 100 pixels, step 20 and 1000 left: 100*20 = 2000,
                            // (2000<<8)/1000 = 512, two pixels per frame.
                            int remaining = panDuration - panElapsed > 0 ? panDuration - panElapsed : 1;
                            int scaledX;
                            // Above 8388607 (2^23-1) a shift by 8 would overflow an int, so the
                            // value is divided first and then shifted, which drops the fractional
                            // bits.
                            if((scaledX = toPixels(Math.abs(panStartX - cameraX)) * step) > 8388607)
                                stepX = scaledX / remaining << 8;
                            else
                                stepX = (scaledX << 8) / remaining;
                            int scaledY;
                            if((scaledY = toPixels(Math.abs(panStartY - cameraY)) * step) > 8388607)
                                stepY = scaledY / remaining << 8;
                            else
                                stepY = (scaledY << 8) / remaining;
                        } else
                        {
                            // Once the pan time is over the step equals the whole offset, so the
                            // view arrives in one frame.
                            stepX = Math.abs(cameraOffsetX);
                            stepY = Math.abs(cameraOffsetY);
                        }
                        panElapsed += step;
                        // Pan mode hands over to following once the offset is gone or the duration
                        // has passed.
                        if(cameraOffsetX == 0 && cameraOffsetY == 0 || panElapsed >= panDuration)
                            cameraMode = 1;
                        break;
                    case 1:
                        if(cameraTarget == player)
                        {
                            // During action 3 a held key pushes the offset directly by step*460/70
                            // or step*819/70, capped at 13824 (54 px) vertically or 24576 (96 px)
                            // horizontally. The step on that axis stays 0, so the look-ahead
                            // easing below leaves the offset where the key put it.
                            switch(player.action)
                            {
                                case 3:
                                    if((player.keys & 0x404) != 0)
                                    {
                                        if(Math.abs(cameraOffsetY += step * 460 / 70) > 13824)
                                            cameraOffsetY = 13824;
                                    } else if((player.keys & 0x900) != 0)
                                    {
                                        if(Math.abs(cameraOffsetY -= step * 460 / 70) > 13824)
                                            cameraOffsetY = -13824;
                                    } else
                                    {
                                        stepY = step * 460 / 70;
                                    }
                                    if((player.keys & 0x2040) != 0)
                                    {
                                        if(Math.abs(cameraOffsetX -= step * 819 / 70) > 24576)
                                            cameraOffsetX = -24576;
                                        break modeSwitch;
                                    }
                                    if((player.keys & 0x1010) != 0)
                                    {
                                        if(Math.abs(cameraOffsetX += step * 819 / 70) > 24576)
                                            cameraOffsetX = 24576;
                                        break modeSwitch;
                                    }
                                    stepX = step * 819 / 70;
                                    break modeSwitch;
                                // Actions 6 and 7 ease the offset at 2457 per 70 steps on both
                                // axes, three times the usual horizontal rate, so the view keeps
                                // up with fast movement.
                                case 6:
                                case 7:
                                    speedX = 2457;
                                    speedY = 2457;
                                    break;
                                default:
                                    break;
                            }
                            // Default easing speed: 819 and 460 fixed-point units per 70 steps, in
                            // the 640:360 proportion of the screen.
                            stepY = speedY * step / 70;
                            stepX = speedX * step / 70;
                            break;
                        }
                        // A target other than the player gets no look-ahead, so the offsets are
                        // cleared.
                        cameraOffsetX = 0;
                        cameraOffsetY = 0;
                        break;
                    default:
                        break;
                }
                // look ahead in the direction the player is holding
                int targetOffsetY = 0;
                if(cameraTarget == player)
                {
                    if((player.keys & 0x900) != 0)
                        targetOffsetY = -4248;
                    else if((player.keys & 0x404) != 0)
                        targetOffsetY = 4608;
                }
                int targetOffsetX = 0;
                if(cameraTarget == player)
                {
                    if((player.keys & 0x2040) != 0)
                        targetOffsetX = -7552;
                    else if((player.keys & 0x1010) != 0)
                        targetOffsetX = 8192;
                }
                // Moves each offset toward its look-ahead goal by at most the step without
                // overshooting; the offset is then subtracted, so a goal of -7552 shifts the view
                // 29.5 pixels toward larger x.
                if(cameraOffsetY > targetOffsetY)
                    cameraOffsetY = cameraOffsetY - stepY > targetOffsetY ? cameraOffsetY - stepY : targetOffsetY;
                if(cameraOffsetY < targetOffsetY)
                    cameraOffsetY = cameraOffsetY + stepY < targetOffsetY ? cameraOffsetY + stepY : targetOffsetY;
                if(cameraOffsetX > targetOffsetX)
                    cameraOffsetX = cameraOffsetX - stepX > targetOffsetX ? cameraOffsetX - stepX : targetOffsetX;
                if(cameraOffsetX < targetOffsetX)
                    cameraOffsetX = cameraOffsetX + stepX < targetOffsetX ? cameraOffsetX + stepX : targetOffsetX;
                cameraX -= cameraOffsetX;
                cameraY -= cameraOffsetY;
                // Following mode is clamped after the offset is applied; pan mode was clamped
                // before the offset was taken.
                if(cameraMode == 1)
                    clampCameraToZone();
            }
            // Keeps the view inside layer 0; the shift binds looser than the minus, so the limit
            // is (width - 640) << 8, and the same is done for height with 360.
            if(cameraX < 0)
                cameraX = 0;
            if(cameraX + 163840 > Sprite.layers[0][4] << 8)
                cameraX = Sprite.layers[0][4] - 640 << 8;
            if(cameraY < 0)
                cameraY = 0;
            if(cameraY + 92160 > Sprite.layers[0][5] << 8)
                cameraY = Sprite.layers[0][5] - 360 << 8;
        }
        // The shake runs after the bounds clamp, so it can push the view up to one amplitude past
        // the edges.
        if(shake[6] > 0)
        {
            int dt = frameTime;
            shake[6] -= dt;
            if(shake[6] <= 0)
                shake[6] = 0;
            // Each axis moves by velocity times frameTime; past the amplitude it is clamped and
            // its velocity reversed. With amplitude 256, velocity 12 and frameTime 40 the first
            // step of 480 clamps to 256 and turns the axis around.
            shake[0] += shake[2] * dt;
            if(Math.abs(shake[0]) > Math.abs(shake[4]))
            {
                if(shake[2] > 0)
                    shake[0] = shake[4];
                else
                    shake[0] = -shake[4];
                shake[2] = -shake[2];
            }
            shake[1] += shake[3] * dt;
            if(Math.abs(shake[1]) > Math.abs(shake[5]))
            {
                if(shake[3] > 0)
                    shake[1] = shake[5];
                else
                    shake[1] = -shake[5];
                shake[3] = -shake[3];
            }
            cameraX += shake[0];
            cameraY += shake[1];
        }
        applyCameraToLayers();
    }

    private static void applyCameraToLayers()
    {
        // Some stage and scene pairs add a fixed vertical pixel shift during the scene; in any
        // other scene the shift keeps its previous value, and it returns to 0 only when no scene
        // is active.
        if(isSceneActive())
        {
            switch(stageId)
            {
                case 0:
                    if(currentScene == 1)
                    {
                        cameraYAdjust = 72;
                        break;
                    }
                    if(currentScene == 9)
                    {
                        cameraYAdjust = 60;
                        break;
                    }
                    if(currentScene == 3)
                        cameraYAdjust = -60;
                    break;
                case 3:
                    switch(currentScene)
                    {
                        case 1:
                            cameraYAdjust = 180;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch(currentScene)
                    {
                        case 5:
                            cameraYAdjust = 90;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else
        {
            cameraYAdjust = 0;
        }
        // Layers 0 to 3 are moved only when their sprite data (spriteData[7] to [10]) is loaded,
        // and layer 0's scroll is copied into the public fields that other code reads.
        for(int layer = 0; layer < 4; layer++)
        {
            if(spriteData[layer + 7] != null)
            {
                Sprite.setLayerPosition(layer, toPixels(cameraX), toPixels(cameraY) + cameraYAdjust);
                if(layer == 0)
                {
                    layerScrollX = Sprite.layers[0][12];
                    layerScrollY = Sprite.getScrollY(0);
                }
            }
        }
    }

    static void startShake(int duration)
    {
        // Starts from zero offset with a 256 (one pixel) amplitude and a velocity of (256<<1)/40 =
        // 12 per time unit on each axis, lasting the given duration.
        shake[6] = duration;
        random.nextInt();
        shake[0] = 0;
        random.nextInt();
        shake[1] = 0;
        shake[4] = 256;
        shake[5] = 256;
        shake[2] = (shake[4] << 1) / 40;
        shake[3] = (shake[5] << 1) / 40;
    }

    static void stopShake()
    {
        shake[6] = 0;
    }

    private static void clampCameraToZone()
    {
        // Works in fixed point; does nothing when bounding is off or no zone is active.
        if(cameraBounded && cameraZone != -1)
        {
            int zoneX = cameraZoneBounds[cameraZone][0] << 8;
            int zoneY = cameraZoneBounds[cameraZone][1] << 8;
            int zoneWidth = cameraZoneBounds[cameraZone][2] << 8;
            int zoneHeight = cameraZoneBounds[cameraZone][3] << 8;
            int viewWidth = 163840;
            int viewHeight = 92160;
            // A zone no larger than the view is centred, so the result can lie before its start. A
            // 300-pixel-high zone gives (76800-92160)>>1 = -7680, 30 pixels above the zone top.
            if(92160 >= zoneHeight)
                cameraY = zoneY + (zoneHeight - viewHeight >> 1);
            else if(cameraY < zoneY)
                cameraY = zoneY;
            else if(cameraY + viewHeight > zoneY + zoneHeight)
                cameraY = zoneY + zoneHeight - viewHeight;
            // The horizontal axis returns early after each adjustment; only one of centring, start
            // clamp or end clamp applies.
            if(viewWidth >= zoneWidth)
            {
                cameraX = zoneX + (zoneWidth - viewWidth >> 1);
                return;
            }
            if(cameraX < zoneX)
            {
                cameraX = zoneX;
                return;
            }
            if(cameraX + viewWidth > zoneX + zoneWidth)
                cameraX = zoneX + zoneWidth - viewWidth;
        }
    }

    private static void updateCameraZone()
    {
        // Keeps the current zone while the target stays inside its trigger rectangle; otherwise it
        // takes the first trigger in index order that contains the target, or leaves the zone at
        // -1 if none does. updateCamera notices the change and pans.
        if(cameraTarget != null)
        {
            int search = 1;
            int x = cameraTarget.getX();
            int y = cameraTarget.getY();
            if(cameraZone >= 0)
            {
                if(!isInside(x, y, cameraZoneTriggers[cameraZone]))
                    cameraZone = -1;
                else
                    search = 0;
            }
            if(search != 0)
            {
                for(int i = 0; i < cameraZoneCount; i++)
                {
                    if(isInside(x, y, cameraZoneTriggers[i]))
                    {
                        cameraZone = i;
                        return;
                    }
                }
            }
        }
    }
}
