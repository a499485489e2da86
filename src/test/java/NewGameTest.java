import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New game (main-menu code 74) with nothing saved: level 1 (levelIndex 0) loads and plays, and progress 1 is saved. */
public class NewGameTest {
	@Test
	public void newGameWithoutProgressStartsLevelOneAndSavesProgress() throws Exception {
		Emu.toMainMenu(false);
		// With no progress, Continue (97) is left out, so New game is the highlighted first row.
		assertEquals(74, Emu.menuCode());
		Emu.newGame();
		assertEquals(0, ((Integer) Emu.get("GraphicsUtil", "levelIndex")).intValue());
		assertNotNull(Emu.get("GraphicsUtil", "player"));
		// The level's start event queues its welcome message (level text 0).
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.messageShown();
			}
		}, 5000);
		assertEquals(1, Emu.settings()[7]);
	}
}
