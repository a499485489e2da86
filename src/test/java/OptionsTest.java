import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options from the main menu (state 7): the Sound submenu (state 9) saves its choice into the settings
 * record the next start reads, and Reset progress wipes the saved levels after its confirmation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	@BeforeClass
	public static void mainMenuWithProgress() throws Exception {
		byte[] saved = new byte[35];
		saved[0] = 6;
		saved[7] = 3;
		Emu.toMainMenu(false, saved);
		Emu.frames(5);
	}

	private static void openOptions() throws Exception {
		Emu.moveTo(80);
		Emu.key(Emu.FIRE);
		Emu.waitState(7, 5000);
		Emu.frames(5);
	}

	/** Sound menu from Options: the row of the current setting is highlighted; a move and confirm saves. */
	private static void setSound(boolean on) throws Exception {
		Emu.moveTo(32);
		Emu.key(Emu.FIRE);
		Emu.waitState(9, 5000);
		Emu.frames(5);
		assertEquals(on ? 38 : 37, Emu.menuCode());
		Emu.key(on ? Emu.UP : Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitState(7, 5000);
		Emu.frames(5);
	}

	@Test
	public void a_soundChoiceIsKeptInTheSettingsRecord() throws Exception {
		openOptions();
		setSound(true);
		byte[] record = Emu.settings();
		assertEquals(6, record[0]);
		assertEquals(1, record[2]);
		assertEquals(3, record[7]);
		setSound(false);
		assertEquals(0, Emu.settings()[2]);
		assertEquals(3, Emu.settings()[7]);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(5, 5000);
		Emu.frames(5);
	}

	@Test
	public void b_resetProgressAfterYesWipesTheSavedLevels() throws Exception {
		assertEquals(97, ((int[]) Emu.get("GraphicsUtil", "menuItems"))[0]);
		openOptions();
		Emu.moveTo(88);
		Emu.key(Emu.FIRE);
		Emu.waitInt("dialogId", 91, 5000);
		Emu.frames(5);
		// The confirmation opens on No: up selects Yes.
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitInt("unlockedLevels", 0, 5000);
		assertEquals(0, Emu.settings()[7]);
		// Text 92 tells of it; confirm closes it. Reset progress is then greyed and skipped.
		Emu.frames(5);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return !((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue();
			}
		}, 5000);
		Emu.frames(5);
		Emu.key(Emu.DOWN);
		assertEquals(32, Emu.menuCode());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(5, 5000);
		Emu.frames(5);
		// Back in the main menu Continue is gone.
		assertEquals(74, ((int[]) Emu.get("GraphicsUtil", "menuItems"))[0]);
		assertTrue(Emu.menuCode() != 97);
	}
}
