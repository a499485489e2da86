import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-play HUD (drawHud): the health bar follows the player's health. */
public class HudTest {
	private static Object player;

	@BeforeClass
	public static void play() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		player = Emu.get("GraphicsUtil", "player");
	}

	/** Waits until no timed message box (it covers the top of the screen, HUD included) is shown. */
	private static void noMessage() throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.get("GraphicsUtil", "messageText") == null;
			}
		}, 6000);
		Emu.frames(2);
	}

	/** The item button (hotspot 1004 at 146,30, 52x52) appears once an item 1-3 is held; a tap uses it. */
	@Test
	public void itemButtonTapUsesTheHeldItem() throws Exception {
		noMessage();
		Emu.place(player, 132, 280); // on pickup 12: item 2 (energy), count 1, taken with the action key
		Emu.key(Emu.FIRE);
		final int[][] inventory = (int[][]) Emu.get("Player", player, "inventory");
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return inventory[0] != null;
			}
		}, 5000);
		assertEquals(2, inventory[0][0]);
		Emu.frames(3);
		Emu.tap(172, 56);
		// used up: its last count is spent and the slot is emptied
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return inventory[0] == null;
			}
		}, 5000);
		assertEquals(14, Emu.state());
	}

	private static final int GREEN = 0x30c030, RED = 0xc03030;

	@Test
	public void healthBarShowsTheHealthLeft() throws Exception {
		noMessage();
		// bar at (82,16), 120 px wide: full and green at 100 of 100
		assertEquals(GREEN, Emu.pixel(190, 24));
		Emu.set("Actor", player, "health", new Integer(50));
		Emu.frames(3);
		// half of it, and red below 60 %
		assertEquals(RED, Emu.pixel(100, 24));
		assertEquals(0, Emu.pixel(190, 24) & 0xffffff);
		Emu.set("Actor", player, "health", new Integer(100));
		Emu.frames(3);
		assertEquals(GREEN, Emu.pixel(190, 24));
	}
}
