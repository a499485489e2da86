import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Aim and shoot (Player states 6/22) in level 1 with an armed hero (subState 1). */
public class ShootingTest {
	private static Object player;

	@BeforeClass
	public static void play() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		player = Emu.get("GraphicsUtil", "player");
	}

	private static int state() {
		return ((Integer) Emu.get("Player", player, "state")).intValue();
	}

	@Test
	public void armedHeroAimsAndShootsTheEnemy() throws Exception {
		// The level loader reads the player record's armed byte into subState; level 1's data has 0, so
		// arm the hero here. Armed, with the enemy on screen, idle becomes aiming (state 6).
		assertEquals(0, ((Integer) Emu.get("Player", player, "subState")).intValue());
		Emu.set("Player", player, "subState", new Integer(1));
		Object enemy = Emu.call("Actor", "findBySerial", new Class[] { int.class }, new Object[] { new Integer(10) });
		Emu.place(player, 480, 108); // facing right, the enemy at (540,108) in a straight line
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return state() == 6;
			}
		}, 5000);
		// The crosshair shrinks from 48; fire while it is mid-size: a hit that does not kill (power 30-50).
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				int size = ((int[]) Emu.get("Player", "crosshair"))[0];
				return size >= 30 && size <= 38;
			}
		}, 5000);
		Emu.display().keyPressed(Emu.FIRE);
		Emu.frames(1);
		Emu.display().keyReleased(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return state() == 22; // the shot
			}
		}, 5000);
		final Object target = enemy;
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("Actor", target, "health")).intValue() < 100;
			}
		}, 2000);
		int health = ((Integer) Emu.get("Actor", enemy, "health")).intValue();
		assertTrue("health " + health, health > 0 && health < 100);
	}
}
