import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A scripted scene in level 0 (scene 1, started by record 3 as walk-in zone 41 does): it takes
 * the controls, plays its keyframes in time (a message at 0 s, a choice at 0.5 s, its end at 5 s)
 * and, once idle, ends and hands the controls back. Its op 66 makes it skippable for as long as it
 * plays: the soft key (18), or a tap on its skip band (soft key 200 across the top), skips it in
 * the mode op 66 gives (setMode: a type-1 cutscene) and a later scene still starts.
 */
public class CutsceneTest {
	private static int scene() {
		return ((Integer) Emu.get("GraphicsUtil", "currentScene")).intValue();
	}

	@Test
	public void sceneRunsItsKeyframesAndEnds() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		PauseTest.dismissMessages();
		DialogTest.startScene();
		assertEquals(0, scene());
		assertEquals(false, ((Boolean) Emu.get("GraphicsUtil", "controlsEnabled")).booleanValue());
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return flag("sceneSkippable");
			}
		}, 5000);
		Emu.frames(15); // a user takes a moment to reach the key
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitInt("cutsceneType", 1, 5000);
		assertEquals(false, flag("sceneSkippable"));
		Emu.waitInt("cutscenePhase", -1, 5000);
		DialogTest.waitText(273);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return DialogTest.choices() != null;
			}
		}, 5000);
		Emu.tap(300, 200);
		DialogTest.waitText(272 + 6);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return scene() == -1;
			}
		}, 10000);
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "controlsEnabled")).booleanValue());
		DialogTest.startScene();
		assertEquals(0, scene());
		// the scene again, skipped by a tap on its band: the skip, not the scene's end, clears the flag
		Emu.frames(15);
		Emu.tap(320, 25);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return !flag("sceneSkippable");
			}
		}, 2000);
		assertEquals(0, scene());
	}

	@Test
	public void entriesTouchOnlyTheActorsTheyLink() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		PauseTest.dismissMessages();
		// actor 0 held (flag 256, as CombatUnit state 25 holds the hero) stays held when an
		// entry that no scene has started yet is reset
		Object first = ((Object[]) Emu.get("GraphicsUtil", "actors"))[0];
		int flags = ((Integer) Emu.get("Actor", first, "flags")).intValue() | 256;
		Emu.set("Actor", first, "flags", new Integer(flags));
		Emu.callInGame("GraphicsUtil", "resetEntry", new Class[] { int.class }, new Object[] { new Integer(1) });
		assertEquals(flags, ((Integer) Emu.get("Actor", first, "flags")).intValue());
		// a scene (id 7) whose first entry names actor 99, which the level lacks, starts, skips it and
		// ends; its second entry (kind 0) pans to the first entry's actor (op 13), and there is none
		byte[] script = { 1, 7, 0, 2, 2, 0, 99, 0, 1, 0, 0, 0, 1, 37, 0, 0, 0, 0, 1, 0, 0, 0, 1, 13, 0, 0, 0, 0, 0 };
		Emu.callInGame("GraphicsUtil", "loadScript", new Class[] { byte[].class }, new Object[] { script });
		assertEquals(Boolean.TRUE, Emu.callInGame("GraphicsUtil", "startSceneAt", new Class[] { int.class, int.class,
				boolean.class, boolean.class }, new Object[] { new Integer(0), new Integer(0), Boolean.FALSE, Boolean.FALSE }));
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return scene() == -1;
			}
		}, 5000);
	}

	private static boolean flag(String name) {
		return ((Boolean) Emu.get("GraphicsUtil", name)).booleanValue();
	}
}
