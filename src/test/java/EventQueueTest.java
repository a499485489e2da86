/*
 * Drives the level's message queue and event records by reflection through GraphicsUtil, reading
 * queueHead, queueTail and queueTextIds after each call. The level is started once for the class.
 * The tests run in name order because each one keeps the queue left by the one before: b counts
 * the messages a left pending, and c and d first dismiss them all. The record helper appends raw
 * event records, so the tests can check chained records and camera-zone removal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The 15-slot ring of queued messages in level 0 and the level's event records: a message whose
 * linked id is positive runs that record when it is dismissed; a full ring refuses more.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventQueueTest {
	/**
	 * The int parameter type for the reflective signatures of enqueueEvent, findEvent and
	 * executeEvent.
	 */
	private static final Class I = int.class;

	@BeforeClass
	public static void startLevel() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
	}

	private static int head() {
		return ((Integer) Emu.get("GraphicsUtil", "queueHead")).intValue();
	}

	private static int tail() {
		return ((Integer) Emu.get("GraphicsUtil", "queueTail")).intValue();
	}

	private static int text(int slot) {
		return ((int[]) Emu.get("GraphicsUtil", "queueTextIds"))[slot];
	}

	/**
	 * Returns the ring slot the message took, or -1 when it is refused.
	 */
	private static int enqueue(int type, int linked) throws Exception {
		return ((Integer) Emu.call("GraphicsUtil", "enqueueEvent", new Class[] { I, I, I, I },
				new Object[] { new Integer(type), new Integer(linked), new Integer(0), new Integer(0) })).intValue();
	}

	private static int find(int id) throws Exception {
		return ((Integer) Emu.call("GraphicsUtil", "findEvent", new Class[] { I }, new Object[] { new Integer(id) })).intValue();
	}

	private static void dequeue() throws Exception {
		Emu.call("GraphicsUtil", "dequeueEvent", new Class[0], new Object[0]);
	}

	@Test
	public void a_dismissedMessageRunsItsLinkedRecord() throws Exception {
		int t = tail();
		// No record has id 99, so executing index -1 must leave the queue as it was.
		assertEquals(-1, find(99));
		Emu.call("GraphicsUtil", "executeEvent", new Class[] { I }, new Object[] { new Integer(find(99)) });
		assertEquals(t, tail());
		// level 0's record id 2 (type 60) queues message text 1
		int slot = enqueue(4, 2);
		// A new message takes the tail slot, and its text id is the type plus 272.
		assertEquals(t, slot);
		assertEquals(4 + 272, text(slot));
		while (head() != slot) {
			dequeue();
		}
		dequeue();
		assertEquals(-1, text(slot));
		// Dismissing empties the slot and runs record 2, whose message lands in the next slot
		// (text 1+272), so tail moves two past the dismissed slot.
		assertEquals((slot + 1) % 15, head());
		assertEquals(1 + 272, text(head()));
		assertEquals((slot + 2) % 15, tail());
	}

	@Test
	public void b_fullRingRefusesAndADismissalFreesASlot() throws Exception {
		// A negative type is refused even when there is room.
		assertEquals(-1, enqueue(-1, -1));
		int pending = 0;
		for (int i = 0; i < 15; i++) {
			if (text(i) >= 0) {
				pending++;
			}
		}
		int t = tail();
		// All 15 slots can be used: with 2 pending and tail 5, the loop fills slots 5 through 2
		// (wrapping at 15).
		for (int i = 0; i < 15 - pending; i++) {
			assertEquals((t + i) % 15, enqueue(5, -1));
		}
		assertEquals(-1, enqueue(5, -1));
		int h = head();
		dequeue();
		// When full, tail equals head, so the slot freed by a dismissal is the next one reused.
		assertEquals(h, enqueue(6, -1));
		assertEquals(6 + 272, text(h));
		assertEquals(-1, enqueue(5, -1));
	}

	@Test
	public void c_aChainedRecordIsFoundByItsLinkedId() throws Exception {
		dismissAll();
		// records 50 and 51 stand after the level's own, so their indexes are not their ids
		record(new int[] { 60, 50, 3, -1, 0, 51 });
		// A last field of 0 ends the chain after record 51.
		record(new int[] { 60, 51, 4, -1, 0, 0 });
		enqueue(5, 50);
		dequeue();
		assertEquals(3 + 272, text(head()));
		dequeue();
		assertEquals(4 + 272, text(head()));
	}

	@Test
	public void d_aRemovedZoneShiftsTheLaterOnesDown() throws Exception {
		dismissAll();
		int[][] triggers = (int[][]) Emu.get("GraphicsUtil", "cameraZoneTriggers");
		int[][] bounds = (int[][]) Emu.get("GraphicsUtil", "cameraZoneBounds");
		// zones 0 and 1 lie off the level; zone 2 holds the hero, so the camera takes it
		for (int i = 0; i < 3; i++) {
			bounds[i] = new int[] { 0, 0, 2000, 2000 };
			triggers[i] = new int[] { -9000, -9000, i < 2 ? 1 : 20000, i < 2 ? 1 : 20000 };
		}
		// The row arrays are kept so assertSame can show that the rows move down rather than being
		// copied.
		int[] second = triggers[1], third = triggers[2];
		Emu.set("GraphicsUtil", "cameraZoneCount", new Integer(3));
		Emu.waitInt("cameraZone", 2);
		// A type-65 record whose field is 0 removes zone 0. The camera's zone 2 then becomes index
		// 1.
		int remove = record(new int[] { 65, 52, 0 });
		Emu.callInGame("GraphicsUtil", "executeEvent", new Class[] { I }, new Object[] { new Integer(remove) });
		assertEquals(2, Emu.intOf("cameraZoneCount"));
		assertSame(second, triggers[0]);
		assertSame(third, triggers[1]);
		assertNull(triggers[2]);
		assertEquals(1, Emu.intOf("cameraZone"));
	}

	private static void dismissAll() throws Exception {
		while (text(head()) >= 0) {
			dequeue();
		}
	}

	/** Adds a record of type, id and shorts after the level's event records; returns its index. */
	private static int record(int[] fields) throws Exception {
		// One type byte, then each field as a little-endian short. For example, {65, 52, 0} gives
		// 65, 52, 0, 0, 0.
		byte[] bytes = new byte[2 * fields.length - 1];
		bytes[0] = (byte) fields[0];
		for (int i = 1; i < fields.length; i++) {
			bytes[2 * i - 1] = (byte) fields[i];
			bytes[2 * i] = (byte) (fields[i] >> 8);
		}
		// The record is stored before eventCount grows, so it is not counted until its bytes are
		// in place.
		int index = Emu.intOf("eventCount");
		((byte[][]) Emu.get("GraphicsUtil", "eventRecords"))[index] = bytes;
		Emu.set("GraphicsUtil", "eventCount", new Integer(index + 1));
		return index;
	}
}
