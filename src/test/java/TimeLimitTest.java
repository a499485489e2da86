import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level time limit (J29): level 1's header gives 600 s; the HUD clock counts down in free play
 * and stands still while a message waits; at 0 (no time-out scene in level 1) the game is over.
 */
public class TimeLimitTest {
	@Test
	public void countsDownInFreePlayAndEndsTheGame() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		Emu.frames(10);
		// the opening message is up: the clock stands still
		assertEquals(600000, Emu.intOf("levelTimeLeft"));
		Emu.key(Emu.FIRE);
		Emu.frames(15);
		int left = Emu.intOf("levelTimeLeft");
		assertTrue("clock runs in free play: " + left, left < 600000 && left > 590000);
		// skip ahead to the last second instead of waiting ten minutes
		Emu.set("GraphicsUtil", "levelTimeLeft", new Integer(1000));
		Emu.waitInt("cutscenePhase", 5);
		assertEquals(2, Emu.intOf("cutsceneType")); // the game-over cutscene, its Retry/Quit question up
		assertEquals(14, Emu.state());
	}
}
