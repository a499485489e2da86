import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The inventory panel (state 11): the HUD button 1003 opens it straight from play; confirm on an
 * item opens its choices (Use, Info, Back for a consumable), Info shows the item text, and Back
 * steps out: choices, list, then straight back to play.
 */
public class InventoryTest {
	private static int step() {
		return ((Integer) Emu.get("GraphicsUtil", "selectStep")).intValue();
	}

	private static void waitStep(final int step) throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return step() == step;
			}
		}, 3000);
	}

	@Test
	public void hudButtonOpensItemChoicesInfoAndBackResumesPlay() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		PauseTest.dismissMessages();
		PauseTest.giveItem();
		Emu.frames(5);
		Emu.tap(560, 30);
		Emu.waitState(11, 5000);
		waitStep(1);
		Emu.key(Emu.FIRE);
		waitStep(2);
		int[] rows = Arrays.copyOf((int[]) Emu.get("GraphicsUtil", "menuItems"), 3);
		assertArrayEquals(new int[] { 11, 10, 3 }, rows);
		Emu.moveTo(10);
		Emu.key(Emu.FIRE);
		waitStep(3);
		Emu.key(Emu.FIRE);
		waitStep(2);
		Emu.key(Emu.SOFT_RIGHT);
		waitStep(1);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(14, 5000);
		assertEquals(false, ((Boolean) Emu.get("GraphicsUtil", "playPaused")).booleanValue());
	}
}
