import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit (main-menu code 85): dialog 42; No keeps the game, Yes ends the MIDlet through notifyDestroyed. */
public class ExitTest {
	private static void askExit() throws Exception {
		Emu.moveTo(85);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue()
						&& ((Integer) Emu.get("GraphicsUtil", "dialogId")).intValue() == 42;
			}
		}, 5000);
		Emu.frames(5);
	}

	@Test
	public void noKeepsTheGameAndYesEndsTheMidlet() throws Exception {
		Emu.toMainMenu(false);
		Emu.frames(5);
		askExit();
		// The question opens on No: confirming it closes the dialog and the menu goes on.
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return !((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue();
			}
		}, 5000);
		Emu.frames(10);
		assertFalse(Emu.destroyed());
		assertEquals(5, Emu.state());
		askExit();
		// Yes by a tap on its row (hotspot 1, above No).
		Emu.tap(320, 192);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.destroyed();
			}
		}, 5000);
		assertTrue(Emu.destroyed());
	}
}
