import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheat key sequences (J33): on the main menu * # 1 9 4 9 # (or a tap on the top-left corner,
 * whose message then stays up until closed) unlocks every level; in play * # 1 3 7 9 # and
 * * # 1 9 3 9 # toggle their flags, and a wrong key in a sequence starts it over (* # 1 9 7 9 #,
 * completing the level, is driven by LevelEndTest).
 */
public class CheatTest {
	private static void keys(String seq) throws Exception {
		for (int i = 0; i < seq.length(); i++) {
			Emu.key(seq.charAt(i));
		}
	}

	private static boolean flag(String field) {
		return ((Boolean) Emu.get("GraphicsUtil", field)).booleanValue();
	}

	@Test
	public void sequences() throws Exception {
		Emu.toMainMenu(false);
		keys("*#1949#");
		assertEquals(10, ((Integer) Emu.get("GraphicsUtil", "unlockedLevels")).intValue());
		Emu.key(Emu.FIRE); // close the "all levels unlocked" message
		Emu.frames(5);
		// the rebuilt menu lists Continue (97) again, first
		assertEquals(97, Emu.menuCode());
		// the tap that unlocks (corner 1001) leaves its message up until the player closes it
		Emu.tap(35, 35);
		Emu.frames(25);
		assertTrue(flag("dialogShown"));
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return !flag("dialogShown");
			}
		}, 5000);

		Emu.key(Emu.FIRE);
		Emu.waitState(6, 10000); // level select
		Emu.frames(5);
		Emu.key(Emu.FIRE);
		Emu.waitState(14, 30000);
		Emu.frames(5);
		Emu.key(Emu.FIRE); // the level's opening message
		Emu.frames(5);
		// a wrong key (5) inside the level-complete sequence: nothing happens. It goes first: the
		// digits also walk the hero (3 and 9 to the right), and later it could reach the exit.
		keys("*#195979#");
		Emu.frames(10);
		assertEquals(-1, Emu.intOf("cutscenePhase"));
		keys("*#1379#");
		assertTrue(flag("toggleA"));
		keys("*#1939#");
		assertTrue(flag("flagNoWait"));
		assertFalse(flag("levelsLocked"));
		assertEquals(14, Emu.state());
	}
}
