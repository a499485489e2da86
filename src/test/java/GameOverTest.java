import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game over (J30): black screen with "Game over" and the Retry/Quit question. Keys only move the
 * choice; a tap commits. Retry restarts the level from its start (clock back to the full limit, one
 * retry counted); Quit unloads the level and returns to the main menu.
 */
public class GameOverTest {
	private static int intOf(String field) {
		return ((Integer) Emu.get("GraphicsUtil", field)).intValue();
	}

	private static void runOutOfTime() throws Exception {
		for (int i = 0; i < 5 && !((Boolean) Emu.call("GraphicsUtil", "isQueueEmpty", new Class[0], new Object[0])).booleanValue(); i++) {
			Emu.key(Emu.FIRE); // the level's opening message
			Emu.frames(5);
		}
		Emu.set("GraphicsUtil", "creditCount", new Integer(300));
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return intOf("cutscenePhase") == 5;
			}
		}, 10000);
		Emu.waitHotspot(10);
		Emu.waitHotspot(11);
	}

	@Test
	public void retryThenQuit() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		Emu.closeMessage();
		runOutOfTime();
		Emu.key(Emu.RIGHT);
		assertEquals(1, intOf("saveChoice"));
		Emu.key(Emu.FIRE); // keys do not commit
		assertEquals(5, intOf("cutscenePhase"));
		Emu.tap(160, 320); // Yes: retry
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return intOf("cutscenePhase") == -1;
			}
		}, 5000);
		assertEquals(14, Emu.state());
		assertEquals(600000, intOf("creditCount"));
		assertEquals(1, ((int[]) Emu.get("GraphicsUtil", "counts"))[7]);

		runOutOfTime();
		Emu.tap(480, 320); // No: quit
		Emu.waitState(5, 20000);
	}
}
