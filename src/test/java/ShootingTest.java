import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Aim and shoot (Player states 6/22) in level 1: its player record 2 is the armed partner (subState
 * 1), whom zone 47 above the start hands the player's control (scene 3, op 68).
 */
public class ShootingTest {
	@BeforeClass
	public static void play() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
	}

	private static Object player() {
		return Emu.get("GraphicsUtil", "player");
	}

	private static int state() {
		return ((Integer) Emu.get("Player", player(), "state")).intValue();
	}

	@Test
	public void armedPartnerAimsAndShootsTheEnemy() throws Exception {
		// Walking up from the start enters zone 47: the partner (300,84) takes over and, facing the
		// enemy (396,84) on its row, idle becomes aiming (state 6).
		Object enemy = Emu.call("Actor", "findBySerial", new Class[] { int.class }, new Object[] { new Integer(10) });
		Emu.display().keyPressed(Emu.UP);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("Actor", player(), "actorId")).intValue() == 2;
			}
		}, 5000);
		Emu.display().keyReleased(Emu.UP);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return state() == 6;
			}
		}, 5000);
		// The crosshair shrinks from 48; fire while it is mid-size: a hit that does not kill (power 20-30).
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				int size = ((int[]) Emu.get("Player", "crosshair"))[0];
				return size >= 34 && size <= 39;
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

	/** Control handed (op 68, passControlTo) to a hero the level does not hold stays with the current hero. */
	@Test
	public void controlToAMissingHeroStaysPut() throws Exception {
		Object hero = player();
		Emu.callInGame("GraphicsUtil", "passControlTo", new Class[] { int.class }, new Object[] { new Integer(99) });
		assertSame(hero, player());
	}

	/**
	 * The angle to a point (256 steps a turn, y up on the screen; Player.angleTo turns it into
	 * degrees): the aim octants and the enemy's sight cone (CombatUnit.canAttack) rest on it.
	 */
	@Test
	public void anglesFollowTheDirection() throws Exception {
		int[][] cases = { { 100, -45, 23 }, { 45, -100, 66 }, { -100, -100, 135 }, { -100, 45, 203 }, { 45, 100, 293 } };
		for (int i = 0; i < cases.length; i++) {
			int angle = ((Integer) Emu.call("GraphicsUtil", "angleBetween", new Class[] { int.class, int.class, int.class,
					int.class }, new Object[] { new Integer(0), new Integer(0), new Integer(cases[i][0]), new Integer(cases[i][1]) }))
					.intValue();
			assertEquals("to " + cases[i][0] + "," + cases[i][1], cases[i][2], angle * 360 >> 8);
		}
	}
}
