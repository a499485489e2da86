import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Help (state 21) from the main menu: its art loads (loader mode 6), 8 pages turn by keys and arrows, back leaves. */
public class HelpTest {
	private static int page() {
		return ((Integer) Emu.get("GraphicsUtil", "helpPage")).intValue();
	}

	@Test
	public void pagesTurnByKeysAndArrowsAndBackReturnsToTheMenu() throws Exception {
		Emu.toMainMenu(false);
		Emu.frames(5);
		Emu.moveTo(81);
		Emu.key(Emu.FIRE);
		Emu.waitState(21, 10000);
		Emu.frames(5);
		assertNotNull(((Object[]) Emu.get("GraphicsUtil", "spriteSheets"))[27]);
		assertEquals(0, page());
		Emu.key(Emu.RIGHT);
		assertEquals(1, page());
		Emu.key(Emu.LEFT);
		Emu.key(Emu.LEFT);
		assertEquals(7, page());
		// Arrow hotspots at the bottom: 62 back at (245, 323), 63 forward at (395, 323).
		Emu.tap(395, 323);
		assertEquals(0, page());
		Emu.tap(245, 323);
		assertEquals(7, page());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(5, 5000);
		assertEquals(0, page());
		assertNull(((Object[]) Emu.get("GraphicsUtil", "spriteSheets"))[27]);
	}
}
