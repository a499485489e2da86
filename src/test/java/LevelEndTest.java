import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Finishing a level (J31): the "level complete" screen, the results tally (state 15), the progress
 * saved, then the next level; after the last level the credits (state 16).
 */
public class LevelEndTest {
	private static int intOf(String field) {
		return ((Integer) Emu.get("GraphicsUtil", field)).intValue();
	}

	private static void waitInt(final String field, final int value) throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return intOf(field) == value;
			}
		}, 10000);
	}

	private static void keys(String seq) throws Exception {
		for (int i = 0; i < seq.length(); i++) {
			Emu.key(seq.charAt(i));
		}
	}

	@Test
	public void resultsThenNextLevelThenCredits() throws Exception {
		Emu.continueAt(9, 9);
		assertEquals(8, intOf("levelIndex"));
		// the level-complete key sequence (what event type 66 calls: enterState(MAX, 3, 0))
		keys("*#1979#");
		waitInt("cutscenePhase", 3);
		assertEquals(3, intOf("phase"));
		// the tally unlocked level 10 and saved it: record byte 7 = levels unlocked
		assertEquals(10, intOf("hintCount"));
		assertEquals(10, Emu.settings()[7]);
		Emu.key(Emu.FIRE);
		Emu.waitState(15, 15000);
		waitInt("endingStep", 5);
		Emu.key(Emu.FIRE);
		Emu.waitState(14, 30000);
		assertEquals(9, intOf("levelIndex"));

		// level 10, the boss level, plays with its boss (the result panel drawn each frame reads it)
		Emu.closeMessage();
		assertNotNull(Emu.get("GraphicsUtil", "currentLevel"));
		assertEquals(14, Emu.state());
		// after the last level there is no next one: Fire asks text 268, dismissing it sets
		// gameCompleted, saves it and shows the credits
		keys("*#1979#");
		waitInt("cutscenePhase", 3);
		Emu.key(Emu.FIRE);
		Emu.waitState(15, 15000);
		waitInt("endingStep", 5);
		Emu.key(Emu.FIRE);
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue());
		Emu.frames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(16, 10000);
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "flagReceived")).booleanValue());
		assertEquals(1, Emu.settings()[8]);
	}
}
