import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game with saved progress: dialog 45 asks first; Yes wipes the progress and starts level 1. */
public class NewGameOverProgressTest {
	@Test
	public void newGameOverProgressAsksThenYesRestartsFromLevelOne() throws Exception {
		byte[] saved = new byte[35];
		saved[0] = 6;
		saved[7] = 3; // three levels unlocked
		saved[10] = 100; // running total 100
		Emu.toMainMenu(false, saved);
		Emu.moveTo(74);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue()
						&& ((Integer) Emu.get("GraphicsUtil", "dialogId")).intValue() == 45;
			}
		}, 5000);
		Emu.frames(5);
		// Yes: the upper row (hotspot 1)
		Emu.tap(320, 192);
		Emu.waitState(14, 30000);
		assertEquals(0, ((Integer) Emu.get("GraphicsUtil", "levelIndex")).intValue());
		byte[] record = Emu.settings();
		assertEquals(1, record[7]);
		assertEquals(0, record[10]);
	}
}
