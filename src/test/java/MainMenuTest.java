import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu (state 5): rows picked by keys and by taps open their screens; back returns to the row left. */
public class MainMenuTest {
	@Test
	public void keysAndTapsOpenTheChosenRow() throws Exception {
		Emu.toMainMenu(false);
		Emu.frames(5);
		// No progress saved: Continue (97) is left out, New game (74) heads the list.
		assertEquals(74, Emu.menuCode());
		Emu.key(Emu.DOWN);
		assertEquals(80, Emu.menuCode());
		Emu.key(Emu.FIRE);
		Emu.waitState(7, 5000);
		Emu.frames(5);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(5, 5000);
		Emu.frames(5);
		assertEquals(80, Emu.menuCode());
		// The down arrow (hotspot 61 under the four rows) scrolls Exit into view: rows then show
		// Options, Help, About, Exit at y 102, 154, 206, 258.
		for (int i = 0; i < 3; i++) {
			Emu.tap(320, 306);
		}
		assertEquals(85, Emu.menuCode());
		assertEquals(1, ((Integer) Emu.get("GraphicsUtil", "menuScroll")).intValue());
		Emu.tap(320, 206);
		Emu.waitState(16, 5000);
	}
}
