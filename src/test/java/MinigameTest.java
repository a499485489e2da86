import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's mini-game triggers (J23, J25): walk-in zones 43 and 44 run type-68 events on hosts 30
 * (type 0, search cursor) and 32 (type 2, power strike). The strike is walked into from where the
 * search leaves the player, so it runs second (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
	private static Object player;

	@BeforeClass
	public static void play() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		player = Emu.get("GraphicsUtil", "player");
	}

	private static boolean flag(String field) {
		return ((Boolean) Emu.get("GraphicsUtil", field)).booleanValue();
	}

	/** Steps onto a zone and waits until the mini-game of that type runs (minigameNextStep 1). */
	private static void start(int x, int y, final int type) throws Exception {
		Emu.place(player, x, y);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.intOf("minigameNextStep") == 1 && Emu.intOf("miniGameType") == type;
			}
		}, 5000);
	}

	private static void waitEnded() throws Exception {
		Emu.waitInt("minigameNextStep", 2, 5000);
	}

	@Test
	public void searchCursorFindsTheItem() throws Exception {
		start(324, 180, 0); // zone 43 at tile (13,7); the cursor starts on chain member 31
		int[][] inventory = (int[][]) Emu.get("Player", player, "inventory");
		assertNull(inventory[0]);
		Emu.key(Emu.FIRE);
		waitEnded();
		assertEquals(1, inventory[0][0]); // member 31 gives item 1
	}

	@Test
	public void strikeWalkedIntoAtFullPowerFinishesTheHostAndPlayGoesOn() throws Exception {
		// from host 30, holding right walks the player into zone 44, which lies on host 32
		Emu.place(player, 324, 180);
		Emu.display().keyPressed(Emu.RIGHT);
		try {
			Emu.waitUntil(new Emu.Check() {
				public boolean ok() {
					return Emu.intOf("minigameNextStep") == 1 && Emu.intOf("miniGameType") == 2;
				}
			}, 10000);
		} finally {
			Emu.display().keyReleased(Emu.RIGHT);
		}
		Object host = Emu.get("GraphicsUtil", "minigameActor");
		for (int i = 0; i < 5 && !flag("strikeFinishing"); i++) {
			Emu.waitUntil(new Emu.Check() {
				public boolean ok() {
					return !flag("strikeActive") && Emu.intOf("minigamePower") >= 92;
				}
			}, 5000);
			Emu.key(Emu.FIRE);
		}
		assertTrue(flag("strikeFinishing"));
		waitEnded();
		// the host played its finished animation (params[10] = 1), and the player walks on
		assertEquals(1, ((Integer) Emu.get("Animation", Emu.get("Actor", host, "sprite"), "animation")).intValue());
		int x = ((Integer) Emu.get("Actor", player, "posX")).intValue() >> 8;
		Emu.key(Emu.RIGHT);
		assertTrue(((Integer) Emu.get("Actor", player, "posX")).intValue() >> 8 > x);
	}
}
