/*
 * Drives the game from the main menu into About, checks that it shows string entry 84 and that
 * endingStep climbs, then taps to return to state 5 with entry 83 still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** About (main-menu code 83, state 16): text 84 scrolls up; a tap anywhere returns to the main menu. */
public class AboutTest {
	private static int scrolled() {
		return ((Integer) Emu.get("GraphicsUtil", "endingStep")).intValue();
	}

	@Test
	public void aboutTextScrollsAndATapLeaves() throws Exception {
		Emu.toMainMenu(false);
		Emu.frames(5);
		Emu.moveTo(83);
		Emu.key(Emu.FIRE);
		Emu.waitState(16, 5000);
		assertEquals(Emu.call("GraphicsUtil", "getStringEntry", new Class[] { int.class }, new Object[] { new Integer(84) }),
				Emu.get("GraphicsUtil", "endingText"));
		// Progress is counted from the value on entry, so the wait needs endingStep to rise by
		// over 200 within 3 s.
		final int start = scrolled();
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return scrolled() > start + 200;
			}
		}, 3000);
		Emu.tap(320, 180);
		Emu.waitState(5, 5000);
		assertEquals(83, Emu.menuCode());
	}
}
