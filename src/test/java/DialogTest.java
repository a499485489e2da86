import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Messages and choice lists in level 0: the level opens with message text 0, which FIRE
 * dismisses; scene 1 (what walk-in zone 41 starts: record 3) shows message text 1, then a choice
 * of texts 3/4 that keys only move and a tap on an option commits; option 1 runs the "no" record
 * 6, a message of text 7.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
	@BeforeClass
	public static void startLevel() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
	}

	static void waitText(final int text) throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return PauseTest.pendingText() == text;
			}
		}, 5000);
	}

	static Object choices() {
		return Emu.get("GraphicsUtil", "bonusX");
	}

	static void startScene() throws Exception {
		Emu.callInGame("GraphicsUtil", "executeEvent", new Class[] { int.class }, new Object[] { new Integer(3) });
	}

	@Test
	public void a_levelMessageClosesOnFire() throws Exception {
		waitText(272);
		Emu.key(Emu.FIRE);
		assertEquals(-1, PauseTest.pendingText());
	}

	@Test
	public void b_choiceCommitsOnlyByTapAndRunsItsEvent() throws Exception {
		startScene();
		waitText(273);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return choices() != null;
			}
		}, 5000);
		assertEquals(274, PauseTest.pendingText());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertNotNull("keys do not commit a choice", choices());
		// option rows start at y 189 and are 72 px apart; option 1 is the second row
		Emu.tap(300, 272);
		waitText(272 + 7);
		assertNull(choices());
	}
}
