import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Carrying level 1's box (actor 13; Player states 107-109) where the screen edge and a scene reach
 * it: carried up to the top, it is drawn partly above the screen and the game keeps running;
 * carried into walk-in zone 41, whose scene takes the controls (setControlsEnabled(false): player state 0),
 * it is put down as a knock-down puts it down, instead of staying above the idle player.
 */
public class CarryTest {
	private static Object player;

	private static int y() {
		return ((Integer) Emu.get("Actor", player, "posY")).intValue() >> 8;
	}

	private static void holdUntil(int key, Emu.Check check) throws Exception {
		Emu.display().keyPressed(key);
		try {
			Emu.waitUntil(check, 5000);
		} finally {
			Emu.display().keyReleased(key);
		}
	}

	@Test
	public void carriedToTheTopAndIntoASceneZone() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		player = Emu.get("GraphicsUtil", "player");
		final Object box = Emu.call("Actor", "findBySerial", new Class[] { int.class }, new Object[] { new Integer(13) });
		Emu.place(player, 160, 276);
		Emu.key(Emu.RIGHT);
		Emu.waitHero(0, 5000);
		Emu.place(player, 180, 276); // facing the box at (204,276)
		Emu.key(Emu.FIRE);
		Emu.waitHero(108, 5000);
		// up column x 480, clear of pickups, walk-in zones and the enemy's view, to the top wall (y 36)
		Emu.place(player, 480, 276);
		holdUntil(Emu.UP, new Emu.Check() {
			public boolean ok() {
				return y() < 60 || Emu.destroyed();
			}
		});
		Emu.frames(5);
		assertFalse("the game closed", Emu.destroyed());
		assertEquals(1, ((int[]) Emu.get("Actor", box, "params"))[13]); // still carried
		// down and into zone 41 (180,180): its scene puts the box down
		Emu.place(player, 180, 276);
		holdUntil(Emu.UP, new Emu.Check() {
			public boolean ok() {
				return Emu.messageShown();
			}
		});
		assertEquals(0, ((int[]) Emu.get("Actor", box, "params"))[13]); // put down
		assertNull(Emu.get("Player", player, "carried"));
		assertEquals(0, Emu.heroState());
		assertFalse(Emu.destroyed());
		// a sixth carried frame while five are cached (Actor.grab -> cacheSprite) takes a slot again
		Object sprite = Emu.get("Animation", Emu.get("Actor", box, "sprite"), "sprite");
		for (int frame = 0; frame < 6; frame++) {
			Emu.callInGame("GraphicsUtil", "cacheSprite", new Class[] { Emu.type("Sprite"), int.class },
					new Object[] { sprite, new Integer(frame) });
		}
		assertEquals(0, Emu.call("GraphicsUtil", "findCachedSprite", new Class[] { Emu.type("Sprite"), int.class },
				new Object[] { sprite, new Integer(5) }));
	}
}
