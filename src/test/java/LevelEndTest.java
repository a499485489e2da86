import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Finishing a level (J31): the "level complete" screen, the results tally (state 15), the progress
 * saved, then the next level; after the last level the credits (state 16).
 */
public class LevelEndTest {
	private static void keys(String seq) throws Exception {
		for (int i = 0; i < seq.length(); i++) {
			Emu.key(seq.charAt(i));
		}
	}

	@Test
	public void resultsThenNextLevelThenCredits() throws Exception {
		Emu.continueAt(9, 9);
		assertEquals(8, Emu.intOf("levelIndex"));
		// the level-complete key sequence (what event type 66 calls: enterState(MAX, 3, 0))
		keys("*#1979#");
		Emu.waitInt("cutscenePhase", 3);
		assertEquals(3, Emu.intOf("cutsceneType"));
		// the tally unlocked level 10 and saved it: record byte 7 = levels unlocked
		assertEquals(10, Emu.intOf("unlockedLevels"));
		assertEquals(10, Emu.settings()[7]);
		Emu.passEnding();
		Emu.waitState(14, 30000);
		assertEquals(9, Emu.intOf("levelIndex"));

		// level 10, the boss level, plays with its boss (the result panel drawn each frame reads it)
		Emu.closeMessage();
		assertNotNull(Emu.get("GraphicsUtil", "levelUnit"));
		assertEquals(14, Emu.state());
		// after the last level there is no next one: Fire asks text 268, dismissing it sets
		// gameCompleted, saves it and shows the credits
		keys("*#1979#");
		Emu.waitInt("cutscenePhase", 3);
		Emu.passEnding();
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue());
		Emu.frames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(16, 10000);
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "endingSeen")).booleanValue());
		assertEquals(1, Emu.settings()[8]);
	}
}
