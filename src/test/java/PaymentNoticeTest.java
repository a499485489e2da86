/*
 * Drives the SMS payment notice that start-up shows first, reading its private fields through
 * Emu's reflective getters on the one canvas captured before the tests. The tests run in name
 * order and share that canvas. The scroll test swaps in long text and leaves the notice current.
 * The second test then presses OK, waits for the failed send to be reported, and quits with the
 * right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The SMS payment notice before the game, unpaid (the stubs' billing service refuses every send):
 * OK tries a send and reports its failure, Exit quits. The paid path is Emu.payAndEnterGame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentNoticeTest {
	private static Object notice;

	@BeforeClass
	public static void startAtNotice() throws Exception {
		Emu.start();
		notice = Emu.current();
	}

	private static Object field(String name) {
		return Emu.get("PaymentCanvas", notice, name);
	}

	private static String line(int i) {
		return ((String[]) field("lines"))[i];
	}

	private static int scrollOffset() {
		return ((Integer) field("scrollOffset")).intValue();
	}

	@Test
	public void a_longTextScrollsWithUpAndDown() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append("line ").append(i).append('\n');
		}
		Method setContent = Emu.type("PaymentCanvas").getDeclaredMethod("setContent",
				new Class[] { String.class, String.class, String.class });
		setContent.setAccessible(true);
		// Forty text lines with the same two labels, so the text is taller than the visible area
		// and the offset has room to move.
		setContent.invoke(notice, new Object[] { text.toString(), "确定", "退出" });
		int visible = ((Integer) field("visibleLines")).intValue();
		// UP at the top leaves the offset at 0, so scrolling stops at zero.
		Emu.key(Emu.UP);
		assertEquals(0, scrollOffset());
		// Forty-five presses are more than the 40 - visible steps down, so the offset must stop at
		// the last page, not run past it.
		for (int i = 0; i < 45; i++) {
			Emu.display().keyPressed(Emu.DOWN);
			Emu.display().keyReleased(Emu.DOWN);
		}
		// With 10 visible lines, for example, this is 30.
		final int last = 40 - visible;
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return scrollOffset() == last;
			}
		}, 5000);
		// A few more frames check that the offset stays there once the key events are done.
		Emu.frames(3);
		assertEquals(last, scrollOffset());
		Emu.key(Emu.UP);
		assertEquals(40 - visible - 1, scrollOffset());
		assertEquals(notice, Emu.current());
	}

	@Test
	public void b_unpaidOkReportsFailedSendAndExitQuits() throws Exception {
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return !((Boolean) field("sending")).booleanValue() && line(0).indexOf("失败") >= 0;
			}
		}, 5000);
		assertEquals(notice, Emu.current());
		// The failed send still counts as one attempt.
		assertEquals(1, ((Integer) Emu.get("gm2010", Emu.midlet, "sentCount")).intValue());
		assertEquals("确定", field("leftLabel"));
		assertEquals("退出", field("rightLabel"));
		// Only a press is sent; the test passes once the MIDlet context is gone.
		Emu.display().keyPressed(Emu.SOFT_RIGHT);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return MIDletBridge.getMIDletContext(Emu.midlet) == null;
			}
		}, 5000);
		assertTrue(!((Boolean) field("active")).booleanValue());
	}
}
