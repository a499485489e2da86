/*
 * Plays game sounds through one shared MIDP Player, sending each sound id to a primary or
 * secondary channel according to channelTypes. primarySound and secondarySound hold the slot each
 * channel is playing. playSound checks the enable flags, resolves shared slots, applies a 350 ms
 * throttle and compares priorities before it creates and starts the player. The stop helpers close
 * that single player and clear a channel id, and the query helpers compare the player's state with
 * STARTED. Because both channels use the same player, starting or stopping either one also closes
 * whatever the other was playing.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Main game canvas. This part holds sound playback: one shared player that serves
 * two channels (primary and secondary), chosen per sound by its channel type.
 */
public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable {

    private static boolean flagDirty;
    private static int[] keyStates;
    private static boolean flagInput;
    private static boolean active2;
    private static boolean drawn;
    private static boolean flagLocked;
    private static Vector eventQueue2;

    private static Image backImage;

    private static int[] bonusValues;
    private static boolean dragging;
    private static long startTime;
    /**
     * The only player for both channels, so a channel id means a sound is playing only while this
     * is non-null and started.
     */
    private static Player player;
    private static String[] labels;
    private static ByteArrayInputStream[] soundStreams;
    private static int[] channelTypes;
    private static int primarySound;
    private static int secondarySound;
    private static int animFrame;
    private static boolean dirty;
    static boolean disabled;

    private static void playSound(int mode, int id, boolean loop) {
        if (disabled) return;
        if (!dragging) return;
        if (id < 0) return;
        // Only ids 0 to 36 are handled; larger ids are ignored without any effect.
        if (id >= 0 && id < 37) {
            // some sounds share the data of another slot
            int ch;
            // For example, id 18 resolves to slot 17, so its priority, channel type, stream and
            // label all come from slot 17.
            if (id == 6) ch = 5;
            else if (id == 18) ch = 17;
            else if (id == 32) ch = 26;
            else ch = id;
            // A request that comes within 350 ms of the last successful start is dropped,
            // whichever channel it targets.
            if (System.currentTimeMillis() - startTime < 350L) return;
            int priority = bonusValues[ch];
            if (channelTypes[ch] == 1 && !flagDirty) {
                // Skips the request when a primary sound is set and either the new slot has no
                // stream, or the player is in state 400 (STARTED) and the current sound is the
                // same slot or has a higher priority. For example, a current priority of 5 blocks
                // a new priority of 3, while equal priorities let the new sound replace the old
                // one.
                if (primarySound != -1 && (soundStreams[ch] == null || (player != null && player.getState() == 400 && ((bonusValues[primarySound] > priority) || primarySound == ch)))) return;
                try {
                    stopPrimary();
                    // stopPrimary has just set player to null, so a new player is built from the
                    // rewound stream whenever that slot has one.
                    if (primarySound != ch || player == null) {
                        if (soundStreams[ch] != null) {
                            soundStreams[ch].reset();
                            player = Manager.createPlayer(soundStreams[ch], labels[ch]);
                        }
                    }
                    // A loop count of -1 repeats the sound until it is stopped, and dirty records
                    // whether the current primary sound loops.
                    if (loop) player.setLoopCount(-1);
                    else player.setLoopCount(1);
                    dirty = loop;
                    player.start();
                    startTime = System.currentTimeMillis();
                    primarySound = ch;
                } catch (Exception e) {
                    // Any failure during creation or start leaves the primary channel reset to -1
                    // with no player.
                    stopPrimary();
                }
                return;
            }
            if (channelTypes[ch] == 0) {
                // Uses the same skip rule as the primary channel, but secondary sounds have no
                // loop option and play with the player's default count.
                if (secondarySound != -1 && (soundStreams[ch] == null || (player != null && player.getState() == 400 && ((bonusValues[secondarySound] > priority) || secondarySound == ch)))) return;
                try {
                    stopSecondary();
                    if (secondarySound != ch || player == null) {
                        if (soundStreams[ch] == null) return;
                        soundStreams[ch].reset();
                        player = Manager.createPlayer(soundStreams[ch], labels[ch]);
                    }
                    player.start();
                    startTime = System.currentTimeMillis();
                    secondarySound = ch;
                } catch (Exception e) {
                    stopSecondary();
                }
                return;
            }
            return;
        }
    }

    private static void stopPlayback() {
        if (dragging) {
            stopSecondary();
            stopPrimary();
        }
    }

    public static final void stopSound(int id) {
        // Channel type 1 means primary, and any other value is treated as secondary.
        boolean isSecondary = (channelTypes[id] == 1) ? false : true;
        if (!isSecondary) {
            if (isPrimaryPlaying()) {
                // Stops only when the requested id is the current one. stopPlayback then closes
                // the shared player and clears both channel ids.
                if (primarySound == id) stopPlayback();
                return;
            }
        } else {
            if (isSecondaryPlaying()) {
                if (secondarySound == id) stopPlayback();
            }
        }
    }

    private static void stopPrimary() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            primarySound = -1;
        } catch (Exception e) {
            primarySound = -1;
        }
    }

    private static void stopSecondary() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            secondarySound = -1;
        } catch (Exception e) {
            secondarySound = -1;
        }
    }

    private static void saveAndStop() {
        try {
            // remember the primary sound that was still playing
            if (dragging && primarySound >= 0 && primarySound < 37 && player != null && player.getState() == 400) {
                // animFrame keeps the slot of a primary sound that is still started, so that sound
                // can be identified after both channels are cleared. On an exception it becomes
                // -1.
                animFrame = primarySound;
            }
            stopPrimary();
            stopSecondary();
        } catch (Exception e) {
            animFrame = -1;
        }
    }

    static boolean isPlaying(int id) {
        if (dragging) {
            // Returns false whenever dragging is off, whatever the player is doing.
            boolean isSecondary = (channelTypes[id] == 1) ? false : true;
            if (isSecondary) {
                if (isSecondaryPlaying() && secondarySound == id) return true;
                return false;
            }
            if (isPrimaryPlaying() && primarySound == id) return true;
            return false;
        }
        return false;
    }

    private static boolean isSecondaryPlaying() {
        // Returns true only for a valid id while the shared player reports 400 (STARTED). An
        // exception from getState counts as not playing.
        if (secondarySound >= 0 && secondarySound < 37) {
            if (player == null) return false;
            try {
                int state = player.getState();
                if (state == 400) return true;
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static boolean isPrimaryPlaying() {
        if (primarySound >= 0 && primarySound < 37) {
            if (player == null) return false;
            try {
                int state = player.getState();
                if (state == 400) return true;
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
