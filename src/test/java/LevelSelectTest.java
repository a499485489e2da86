import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue (main-menu code 97) opens level select (state 6) with the unlocked levels only. */
public class LevelSelectTest {
	@Test
	public void continueOffersUnlockedLevelsAndStartsTheChosenOne() throws Exception {
		// A saved game with two levels unlocked, as the game writes it.
		byte[] saved = new byte[35];
		saved[0] = 6;
		saved[7] = 2;
		Emu.toMainMenu(false, saved);
		Emu.frames(5);
		assertEquals(97, Emu.menuCode());
		Emu.key(Emu.FIRE);
		Emu.waitState(6, 5000);
		Emu.frames(5);
		assertEquals(2, ((Integer) Emu.get("GraphicsUtil", "menuItemCount")).intValue());
		assertEquals(171, Emu.menuCode());
		// Locked level 3 is not offered: up from level 1 wraps to level 2, down from level 2 to level 1.
		Emu.key(Emu.UP);
		assertEquals(172, Emu.menuCode());
		Emu.key(Emu.DOWN);
		assertEquals(171, Emu.menuCode());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(5, 5000);
		Emu.frames(5);
		Emu.key(Emu.FIRE);
		Emu.waitState(6, 5000);
		Emu.frames(5);
		// Rows of a two-row list sit at y 154 and 206: a tap on level 2 loads it (state 4) and plays it,
		// a level of kind 1: the auto-scroll mode with its hero of kind 22
		Emu.tap(320, 206);
		Emu.waitState(14, 30000);
		assertEquals(1, ((Integer) Emu.get("GraphicsUtil", "levelIndex")).intValue());
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "assistMode")).booleanValue());
		assertEquals(22, ((Integer) Emu.get("Actor", Emu.get("GraphicsUtil", "player"), "type")).intValue());
	}
}
