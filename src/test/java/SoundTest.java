/*
 * Checks music and effects through GraphicsUtil's musicPlayer, primarySound and secondarySound
 * fields and its playSound and isSoundPlaying methods, starting at the main menu with sound
 * switched on. soundMenu opens state 9 from state 7 with FIRE, moves the highlight, confirms, and
 * waits to be back in state 7. The first test switches sound off and on through that menu. The
 * second test checks channel, slot sharing and throttle timing with direct playSound calls.
 */
import javax.microedition.media.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound: the launch prompt's Yes and the Sound menu drive music and effects through the media player. */
public class SoundTest {
	@BeforeClass
	public static void mainMenuWithSound() throws Exception {
		Emu.toMainMenu(true);
	}

	private static Player player() {
		return (Player) Emu.get("GraphicsUtil", "musicPlayer");
	}

	private static int sound(String channel) {
		return ((Integer) Emu.get("GraphicsUtil", channel)).intValue();
	}

	/**
	 * Polls for up to 5 s until the primary channel holds this track and its player has started.
	 */
	private static void waitMusic(final int track) throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				Player p = player();
				return sound("primarySound") == track && p != null && p.getState() == Player.STARTED;
			}
		}, 5000);
	}

	private static void soundMenu(int move) throws Exception {
		Emu.key(Emu.FIRE);
		Emu.waitState(9, 5000);
		Emu.frames(5);
		Emu.key(move);
		Emu.key(Emu.FIRE);
		Emu.waitState(7, 5000);
	}

	@Test
	public void soundOnPlaysMenuMusicAndSoundOffStopsIt() throws Exception {
		waitMusic(1);
		Player music = player();
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		// State 7 is the menu from which soundMenu starts.
		Emu.waitState(7, 5000);
		Emu.frames(5);
		soundMenu(Emu.DOWN);
		// Switching sound off closes the player that held the menu music and clears the field.
		assertEquals(Player.CLOSED, music.getState());
		assertNull(player());
		// With sound off, an effect request creates no player.
		Emu.call("GraphicsUtil", "playSound", new Class[] { int.class }, new Object[] { new Integer(24) });
		assertNull(player());
		Emu.frames(5);
		soundMenu(Emu.UP);
		waitMusic(1);
		// an effect, then a primary sound on the shared player: the effect no longer counts as playing
		Thread.sleep(400);
		Emu.call("GraphicsUtil", "playSound", new Class[] { int.class }, new Object[] { new Integer(24) });
		Thread.sleep(400);
		Emu.call("GraphicsUtil", "playSound", new Class[] { int.class }, new Object[] { new Integer(10) });
		assertEquals(10, sound("primarySound"));
		assertEquals(Boolean.FALSE, Emu.call("GraphicsUtil", "isSoundPlaying", new Class[] { int.class }, new Object[] { new Integer(24) }));
	}

	/** Effects take the secondary channel; ids sharing a slot play that slot; starts within 350 ms are dropped. */
	@Test
	public void effectsPlayOnTheirChannelAndRespectTheThrottle() throws Exception {
		// Sets the flag directly, so this test does not depend on the menu test's state.
		Emu.set("GraphicsUtil", "soundEnabled", Boolean.TRUE);
		// Waiting longer than the 350 ms throttle keeps the first effect from being dropped.
		Thread.sleep(400);
		Emu.call("GraphicsUtil", "playSound", new Class[] { int.class }, new Object[] { new Integer(24) });
		assertEquals(24, sound("secondarySound"));
		assertEquals(Player.STARTED, player().getState());
		// This request comes within 350 ms of effect 24, so it is dropped and the channel still
		// reads 24.
		Emu.call("GraphicsUtil", "playSound", new Class[] { int.class }, new Object[] { new Integer(20) });
		assertEquals(24, sound("secondarySound"));
		Thread.sleep(400);
		Emu.call("GraphicsUtil", "playSound", new Class[] { int.class }, new Object[] { new Integer(18) });
		// Requested id 18 shows up as 17 on the channel.
		assertEquals(17, sound("secondarySound"));
		assertEquals(Player.STARTED, player().getState());
	}
}
