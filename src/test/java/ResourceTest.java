import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resources the start-up reads: the chunked pack reader on the split pack /8 + /8.1, an empty pack, a missing record store;
 * and the pixels of a sprite sheet as Sprite.cacheModules decodes them.
 */
public class ResourceTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emu.toMainMenu(false);
	}

	private static byte[] raw(String name) throws Exception {
		InputStream in = ResourceTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] tail(byte[] all, int n) {
		byte[] t = new byte[n];
		System.arraycopy(all, all.length - n, t, 0, n);
		return t;
	}

	/** Entry id as the game reads it: the first byte (lastByte) and the rest (readBlock). */
	private static byte[] entry(int id) throws Exception {
		Emu.set("GraphicsUtil", "lastByte", new Integer(-1));
		byte[] rest = (byte[]) Emu.call("GraphicsUtil", "readBlock", new Class[] { int.class }, new Object[] { new Integer(id) });
		int first = ((Integer) Emu.get("GraphicsUtil", "lastByte")).intValue();
		if (first < 0) {
			return rest;
		}
		byte[] e = new byte[rest.length + 1];
		e[0] = (byte) first;
		System.arraycopy(rest, 0, e, 1, rest.length);
		return e;
	}

	@Test
	public void splitPackEntriesComeFromTheirChunkFileInAnyReadOrder() throws Exception {
		Emu.call("GraphicsUtil", "loadResource", new Class[] { String.class }, new Object[] { "/8" });
		int total = ((Short) Emu.get("GraphicsUtil", "totalSize")).intValue();
		int split = ((short[]) Emu.get("GraphicsUtil", "blockOffsets"))[1];
		assertTrue(split > 0 && split < total);
		byte[][] entries = new byte[total][];
		// backwards, so every step seeks back or switches chunk file
		for (int id = total - 1; id >= 0; id--) {
			entries[id] = entry(id);
		}
		assertArrayEquals(entries[split], entry(split));
		assertArrayEquals(entries[1], entry(1));
		Emu.call("GraphicsUtil", "closeResource", new Class[0], new Object[0]);
		ByteArrayOutputStream chunk0 = new ByteArrayOutputStream();
		ByteArrayOutputStream chunk1 = new ByteArrayOutputStream();
		for (int id = 0; id < total; id++) {
			(id < split ? chunk0 : chunk1).write(entries[id]);
		}
		byte[] file0 = raw("/8");
		byte[] file1 = raw("/8.1");
		assertArrayEquals(tail(file0, chunk0.size()), chunk0.toByteArray());
		assertArrayEquals(tail(file1, chunk1.size()), chunk1.toByteArray());
		// /8.1 holds only its offset table in front of its entries
		assertEquals(4 * (total - split + 1), file1.length - chunk1.size());
	}

	@Test
	public void emptyPackGivesNoChunksAndAMissingSettingsStoreIsCreated() throws Exception {
		assertEquals(0, ((byte[][]) Emu.get("GraphicsUtil", "chunkCache")).length);
		RecordStore store = RecordStore.openRecordStore(Emu.settingsStore(), false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(35, record.length);
		assertEquals(6, record[0]);
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(v >> (8 * i));
		}
	}

	/** A sheet of one w x h image module in this encoding, palette {black, white}, its pixels cached as ints. */
	private static int[] cachedPixels(int w, int h, int encoding, byte[] pixels) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le(b, 1503, 2);
		le(b, 0x01000010, 4); // palettes, 16-bit module sizes
		le(b, 1, 2);
		le(b, 0, 1);
		le(b, w, 2);
		le(b, h, 2);
		le(b, 0, 8); // no frame modules, frames, points, point indices
		le(b, 0x8888, 2);
		le(b, 0x0201, 2); // one palette of two colours
		le(b, 0xFF000000, 4);
		le(b, 0xFFFFFFFF, 4);
		le(b, encoding, 2);
		le(b, pixels.length, 2);
		b.write(pixels);
		Constructor c = Emu.type("Sprite").getDeclaredConstructor();
		c.setAccessible(true);
		Object sprite = c.newInstance();
		Emu.callInGame("Sprite", "load", new Class[] { byte[].class, int.class }, new Object[] { sprite, b.toByteArray(), new Integer(0) });
		Emu.callInGame("Sprite", "useIntCache", new Class[0], new Object[] { sprite });
		Emu.callInGame("Sprite", "cacheModules", new Class[] { int.class, int.class, int.class, int.class },
				new Object[] { sprite, new Integer(0), new Integer(0), new Integer(-1), new Integer(0) });
		return ((int[][][]) Emu.get("Sprite", sprite, "moduleCacheInts"))[0][0];
	}

	@Test
	public void aModuleOfMoreThan20480PixelsIsDecodedWhole() throws Exception {
		byte[] pixels = new byte[161 * 160];
		pixels[pixels.length - 1] = 1;
		int[] cached = cachedPixels(161, 160, 0x5602, pixels);
		assertEquals(pixels.length, cached.length);
		assertEquals(0xFF000000, cached[0]);
		assertEquals(0xFFFFFFFF, cached[pixels.length - 1]);
	}

	@Test
	public void aModuleInAnEncodingWithoutDecoderIsNotCachedWithTheLastModulesPixels() throws Exception {
		assertEquals(0xFFFFFFFF, cachedPixels(2, 2, 0x5602, new byte[] { 1, 1, 1, 1 })[0]);
		assertNull(cachedPixels(2, 2, 0xA640, new byte[] { 1, 1, 1, 1 }));
	}
}
