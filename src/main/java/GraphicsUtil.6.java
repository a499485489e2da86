/*
 * Serves as the game's shared static hub. It turns touch input into synthesized key presses
 * through hit-tested click regions and an optional virtual joystick, draws tiled backgrounds and
 * rotated, pre-cached sprite frames into screenGraphics, saves settings and progress to a
 * RecordStore, and loads sound blocks into streams tagged with a MIME type. Each pointer callback
 * sets the select, confirm and released flags, then calls handlePointer. handlePointer resolves
 * config and activeEvent and issues keyPressed and keyReleased pairs, so at most one synthesized
 * key (activeKey) is held at a time. A frame must go through cacheSprite before drawSprite can
 * draw it, and at most five frames are cached at once.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GraphicsUtil extends Canvas implements GameConstants, Updatable, Runnable
{
	// Current game state identifier
	private static int currentState;

	private static boolean flagQ;
	private static boolean running;
	private static byte[] byteBuffer;
	private static boolean flagTouched;
	private static boolean actionPending2;
	private static int[] intTable;
	private static boolean m_bDrawEntities;
	private static int[] colorBuffer;
	private static boolean drawn;
	private static int fontHandle;
	private static boolean flagDirty;
	private static boolean flagLocked;
	/**
	 * Only moves forward when more than 100 ms of accumulatedMs have passed since the last
	 * recorded press.
	 */
	private static int lastPressTime;

	// Touch regions: hotspots are tested first, overlays last
	private static Vector hotspots;
	/**
	 * Overlay regions. They are searched after hotspots, and the hit is stored in activeEvent
	 * independently of config.
	 */
	private static Vector eventQueue2;
	/**
	 * Hotspot hit by the most recent pointer event, or null when none matched.
	 */
	static ClickRegion config;
	static ClickRegion activeEvent;

	private static int lastPointerX;
	private static int lastPointerY;
	private static boolean selectPressed;
	private static boolean confirmPressed;
	/**
	 * Key code currently held down by touch input, or -1 when no synthesized key is held.
	 */
	private static int activeKey;
	static boolean touchReleased;

	/**
	 * A 64x64 pixel buffer filled with a single colour; it backs backImage.
	 */
	private static int[] hitBoxes;
	private static Image backImage;

	// Cached sprite frames: pixels and {w, h, xOffset, yOffset, frame} per slot
	private static int[][] bodyFrames;
	private static int[][] animFrames;
	/**
	 * Sprite that owns each of the five cache slots; a null entry marks the slot as free.
	 */
	private static Sprite[] actorSprites;

	private static boolean flagSoundOn;
	private static int hintCount;
	private static int sceneLimit;
	private static int[] bonusCounts;
	private static int[] bonusValues;
	private static boolean dragging;
	private static boolean flagH;
	private static boolean backPressed;

	// MIME type and data per sound slot
	private static String[] labels;
	private static ByteArrayInputStream[] soundStreams;
	/**
	 * Per sound slot: 0 when the block's trailing byte (lastByte) was 0, otherwise 1.
	 */
	private static int[] channelTypes;

	private static boolean menuActive;
	private static boolean busy;
	static int keyCode2;
	private static Actor actorListHead;
	private static Actor dragEntity;
	private static Animation ballB;
	private static short barPadding;
	private static boolean flagReceived;
	public static Entity altActor;
	private static int saveSlot;
	private static boolean dialogDismissed;
	public static Sprite[] spriteSheets;
	public static CombatUnit currentLevel;
	public static Actor container;
	private static boolean helpShown;

	public static Graphics screenGraphics = null;
	private static int accumulatedMs;
	static final int angleScale;
	static final int ANGLE_90;

	private static InputStream resourceStream;
	private static int lastByte;
	/**
	 * Chunks read from resource "/0". The table is loaded only once, on the first call, and kept
	 * afterwards.
	 */
	private static byte[][] chunkCache;
	private static RecordStore saveStore;

	/**
	 * Linearly interpolates each ARGB channel from src toward dst; percent 0 gives src and 100
	 * gives dst. Example: src 0xFF000000, dst 0xFFFFFFFF, percent 50 gives red = 0 + 255*50/100 =
	 * 127, so the result is 0xFF7F7F7F. Alpha is extracted with >>> so it stays unsigned.
	 */
	public static int blendColor(int srcColor, int dstColor, int percent)
	{
		int sa = srcColor >>> 24;
		int sr = (srcColor >> 16) & 0xff;
		int sg = (srcColor >> 8) & 0xff;
		int sb = srcColor & 0xff;

		int da = dstColor >>> 24;
		int dr = (dstColor >> 16) & 0xff;
		int dg = (dstColor >> 8) & 0xff;
		int db = dstColor & 0xff;

		// The & 0xff mask keeps each result within one byte even when percent lies outside 0..100.
		int ra = (sa + (da - sa) * percent / 100) & 0xff;
		int rr = (sr + (dr - sr) * percent / 100) & 0xff;
		int rg = (sg + (dg - sg) * percent / 100) & 0xff;
		int rb = (sb + (db - sb) * percent / 100) & 0xff;

		return (ra << 24) | (rr << 16) | (rg << 8) | rb;
	}

	protected final void pointerPressed(int x, int y)
	{
		// Touch input is ignored entirely while currentState is 4; this check is repeated in the
		// drag and release handlers.
		if (currentState == 4)
			return;
		if (accumulatedMs - lastPressTime > 100)
			lastPressTime = accumulatedMs;
		touchReleased = false;
		selectPressed = true;
		confirmPressed = false;
		handlePointer(x, y);
	}

	private void handlePointer(int x, int y)
	{
		lastPointerX = x;
		lastPointerY = y;
		// Both hits are cleared first, so a touch that lands on nothing leaves config and
		// activeEvent null.
		config = null;
		activeEvent = null;
		int vKey = -1;

		// virtual joystick begin
		if (menuActive)
		{
			// The joystick centre is (90, 273). A touch inside the 25-pixel square dead zone, or
			// farther than 100 pixels away (100 squared is 10000), yields no direction.
			int dx = x - 90;
			int dy = y - 273;
			int absX = dx < 0? -dx : dx;
			int absY = dy < 0? -dy : dy;
			if (absX > 25 || absY > 25)
			{
				if (dx * dx + dy * dy <= 10000)
				{
					// 16.16 fixed-point slope |dy| / |dx|
					int slope = (absX == 0? 319814 : (absY << 16) / absX);
					// Slopes up to 26869 (about 0.41) count as horizontal and slopes from 159907
					// (about 2.44) count as vertical; anything in between is a diagonal. A
					// vertical touch (absX of 0) uses 319814, which is above the vertical
					// threshold. Example: dx 40, dy -10 gives slope (10<<16)/40 = 16384, so the
					// result is horizontal and vKey is 213.
					if (slope <= 26869)
						vKey = dx < 0? 212 : 213;
					else
					if (slope >= 159907)
						vKey = dy < 0? 210 : 211;
					else
					{
						// Only reached when both dx and dy are non-zero, because a zero on either
						// axis would have given a purely horizontal or vertical slope.
						if (dx < 0 && dy < 0)
							vKey = 215;
						else
						if (dx < 0 && dy > 0)
							vKey = 217;
						if (dx > 0 && dy < 0)
							vKey = 214;
						if (dx > 0 && dy > 0)
							vKey = 216;
					}
				}
			}
		}
		// virtual joystick end

		for (int i = hotspots.size() - 1; i >= 0; --i)
		{
			// The loop scans from the newest hotspot backwards, so a region added later wins when
			// regions overlap. While the joystick is active, kinds 210..217 match by direction
			// (vKey) rather than by bounds.
			ClickRegion aBtn = (ClickRegion) hotspots.elementAt(i);
			if (aBtn.kind < 210 || aBtn.kind >= 218 || !menuActive)
			{
				if (!aBtn.contains(x, y))
					continue;
			}
			else
			{
				if (vKey != aBtn.kind)
					continue;
			}
			config = aBtn;
			break;
		}

		if (activeKey == 5)
		{
			// Key 5 is released on every pointer event before re-evaluation, so it acts as a
			// one-shot press rather than a held key.
			keyReleased(activeKey);
			activeKey = -1;
		}
		if (menuActive && config != null)
		{
			int gMove = -1;
			// Direction keys are produced only while the finger is down or dragging; kind 218
			// produces key 5 on press or on release.
			if (selectPressed || confirmPressed)
			{
				if (config.kind == 215) // virtual joystick top left
					gMove = 1;
				else
				if (config.kind == 210) // virtual joystick top
					gMove = 2;
				else
				if (config.kind == 214) // virtual joystick top right
					gMove = 3;
				else
				if (config.kind == 212) // virtual joystick left
					gMove = 4;
				else if (config.kind == 213) // virtual joystick right
					gMove = 6;
				else
				if (config.kind == 217) // virtual joystick bottom left
					gMove = 7;
				else if (config.kind == 211) // virtual joystick bottom
					gMove = 1008;
				else
				if (config.kind == 216) // virtual joystick bottom right
					gMove = 9;
			}
			else if (config.kind == 218 && (touchReleased || selectPressed))
				gMove = 5;
			// Switching to a new key releases the old one first, which keeps at most one
			// synthesized key down.
			if (gMove != -1 && gMove != activeKey)
			{
				if (activeKey != -1)
					keyReleased(activeKey);
				activeKey = gMove;
				keyPressed(gMove);
			}
			else if (gMove == -1 && touchReleased && activeKey != -1)
			{
				// Lifting the finger off a region that gives no key releases whatever key was
				// held.
				keyReleased(activeKey);
				activeKey = -1;
			}
			if (config.kind == 1003 && touchReleased)
			{
				// The action runs only when actionPending2 is false. Clearing touchReleased and
				// config afterwards stops the same release from being handled again.
				if (!actionPending2)
				{
					dialogDismissed = true;
					saveAndStop();
					setPendingValue(10);
					busy = true;
					helpShown = false;
				}
				touchReleased = false;
				config = null;
			}
		}
		else
		if (activeKey != -1)
		{
			// With no hotspot hit, or with the joystick inactive, any held key is released.
			keyReleased(activeKey);
			activeKey = -1;
		}
		
		// Overlays are hit-tested on every event regardless of the hotspot result, again newest
		// first.
		for (int i = eventQueue2.size() - 1; i >= 0; --i)
		{
			ClickRegion aBtn = (ClickRegion) eventQueue2.elementAt(i);
			if (aBtn.contains(x, y))
			{
				activeEvent = aBtn;
				break;
			}
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		if (currentState == 4)
			return;
		// A drag counts as confirm rather than select, so joystick directions keep updating as the
		// finger moves.
		confirmPressed = true;
		selectPressed = false;
		handlePointer(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		if (currentState == 4)
			return;
		confirmPressed = false;
		selectPressed = false;
		touchReleased = true;
		handlePointer(x, y);
	}

	private static void resetHotspots()
	{
		hotspots.removeAllElements();
		config = null;
		flagDirty = false;
		confirmPressed = false;
		selectPressed = false;
		touchReleased = false;
		// Also drops held key state and disables the joystick, so a fresh set of hotspots starts
		// with no key down.
		clearKeyStates();
		Actor.debugMode = false;
		activeKey = -1;
		menuActive = false;
	}

	private static void resetOverlays()
	{
		eventQueue2.removeAllElements();
		activeEvent = null;
		flagLocked = false;
		confirmPressed = false;
		selectPressed = false;
		touchReleased = false;
	}

	private static void addHotspot(int i, int x, int y, int j, int k)
	{
		// New hotspots are ignored while flagDirty is set; resetHotspots clears that flag.
		if (flagDirty)
			return;
		ClickRegion aBtn = new ClickRegion(i, x, y, j, k);
		{
			hotspots.addElement(aBtn);
			config = null;
		}
	}

	private static void addOverlay(int i, int x, int y, int j, int k)
	{
		// New overlays are ignored while flagLocked is set; resetOverlays clears that flag.
		if (flagLocked)
			return;
		ClickRegion aBtn = new ClickRegion(i, x, y, j, k);
		{
			eventQueue2.addElement(aBtn);
			activeEvent = null;
		}
	}

	public final void hideNotify()
	{
		updateState();
		start();
	}

	//: Tile generation
	private static void createSolidTile(int col)
	{
		// The buffer is allocated once. The image is rebuilt only when the first pixel differs
		// from col, so repeated calls with the same colour cost nothing.
		if (hitBoxes == null)
			hitBoxes = new int[64 * 64];
		if (hitBoxes[0] != col)
		{
			for (int i = 0; i < hitBoxes.length; ++i)
				hitBoxes[i] = col;
			backImage = Image.createRGBImage(hitBoxes, 64, 64, true);
		}
	}

	//: Draw a background pattern using the provided area
	private static void drawTiledArea(int x, int y, int w, int h)
	{
		// The clip is narrowed to the intersection of the current clip and the requested area,
		// then restored. Example: clip (0,0,240,320) and area (100,300,200,100) give a clip of
		// (100,300,140,20).
		int ox = screenGraphics.getClipX();
		int oy = screenGraphics.getClipY();
		int ow = screenGraphics.getClipWidth();
		int oh = screenGraphics.getClipHeight();
		setClip(
			x > ox? x : ox,
			y > oy? y : oy,
			(x + w < ox + ow? x + w : ox + ow) - (x > ox? x : ox),
			(y + h < oy + oh? y + h : oy + oh) - (y > oy? y : oy));
		for (int xx = x; xx < w + x; xx += 64)
			for (int yy = y; yy < h + y; yy += 64)
				try
				{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT. Tiles are laid every 64 pixels
					// starting at (x, y), and any drawing exception skips that tile.
					screenGraphics.drawImage(backImage, xx, yy, 20);
				}
				catch (Exception e)
				{
				}
		setClip(ox, oy, ow, oh);
	}

	private static int findCachedSprite(Sprite sprite, int frame)
	{
		// A slot matches only on the same Sprite object and the same frame number, which is stored
		// in animFrames[i][4].
		for (int i = 0; i < 5; ++i)
			if (actorSprites[i] != null && actorSprites[i] == sprite && animFrames[i] != null && animFrames[i][4] == frame)
				return i;
		return -1;
	}

	static void removeCachedSprite(Sprite sprite, int frame)
	{
		int index = findCachedSprite(sprite, frame);
		if (index < 0 || index >= 5)
			return;
		// Clearing all three arrays frees the slot so cacheSprite can reuse it.
		actorSprites[index] = null;
		animFrames[index] = null;
		bodyFrames[index] = null;
	}

	static void cacheSprite(Sprite sprite, int frame)
	{
		// A frame that is already cached is not rendered again.
		if (findCachedSprite(sprite, frame) >= 0)
			return;
		int index = -1;
		for (int i = 0; i < 5; ++i)
			if (actorSprites[i] == null)
			{
				index = i;
				break;
			}
		int[] bounds = new int[4];
		// Width and height are bounds[2]-bounds[0] and bounds[3]-bounds[1]. Drawing at (-xOffset,
		// -yOffset) puts the top-left corner of the bounds at the image origin.
		sprite.measureBounds(bounds, frame);
		int xOffset = bounds[0];
		int yOffset = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		Image image = Image.createImage(width, height);
		Graphics tempGraphics = image.getGraphics();
		// The image is prefilled with a key colour. Matching pixels get their alpha cleared below,
		// so drawRGB with processAlpha skips them. The match uses getDisplayColor because the
		// device may store the key colour quantized.
		tempGraphics.setColor(0x00FF00FF);
		tempGraphics.fillRect(0, 0, width, height);
		sprite.drawFrame(tempGraphics, frame, -xOffset, -yOffset, 0, 0, 0);
		bodyFrames[index] = new int[width * height];
		image.getRGB(bodyFrames[index], 0, width, 0, 0, width, height);
		int[] polyt1 = bodyFrames[index];
		for (int i = 0; i < polyt1.length; ++i)
		{
			if ((polyt1[i] & 0x00FFFFFF) == tempGraphics.getDisplayColor(0x00FF00FF))
				polyt1[i] &= 0x00FFFFFF; // transparent pixels
		}
		System.gc();
		// Layout of animFrames per slot: {width, height, xOffset, yOffset, frame}; drawSprite
		// reads these values back.
		animFrames[index] = new int[5];
		animFrames[index][0] = width;
		animFrames[index][1] = height;
		animFrames[index][2] = bounds[0];
		animFrames[index][3] = bounds[1];
		animFrames[index][4] = frame;
		actorSprites[index] = sprite;
	}

	// Draws a cached sprite frame rotated by the given angle, scanline by scanline
	static void drawSprite(Sprite sprite, int frame, int nativeX, int nativeY, int angle, int fnTransform)
	{
		int x = nativeX;
		int y = nativeY;
		int cx = x;
		int cy = y;
		int frame_num = frame;
		Sprite spr = sprite;
		if (spr != null)
		{
			int i = findCachedSprite(spr, frame_num);
			// Returns without drawing when the frame is not cached, so cacheSprite must be called
			// first.
			if (i < 0)
			{
				new StringBuffer().append("The spr").append(spr).append(" and frame").append(frame_num).append("has not cached!");
				return;
			}
			int w = animFrames[i][0];
			int h = animFrames[i][1];
			int x_offset = animFrames[i][2];
			int y_offset = animFrames[i][3];
			// Shared destination buffer with rows 100 pixels wide (see Cnt and drawRGB's
			// scanlength). It is zeroed on each call so untouched pixels remain fully transparent.
			int[] pixels = Sprite.pixelBuffer;
			for (int j = 0; j < pixels.length; ++j)
				pixels[j] = 0;

			// left (x1, u1, v1) and right (x2, u2, v2) edge per scanline; u and v in 8-bit fixed point
			final int m = 360;
			// Edge tables hold one entry per scanline, up to 360 rows.
			int[] x1 = new int[m];
			int[] u1 = new int[m];
			int[] v1 = new int[m];
			int[] x2 = new int[m];
			int[] u2 = new int[m];
			int[] v2 = new int[m];
			int[] X = new int[4];
			int[] Y = new int[4];
			int[] U = new int[4];
			int[] V = new int[4];
			{
				// Because cx equals x and cy equals y, the corners are just the frame bounds
				// around the draw point, listed clockwise from the top left. U and V hold the
				// matching texture coordinates.
				X[0] = (cx + x_offset) - x;
				X[1] = (cx + x_offset + w) - x;
				X[2] = (cx + x_offset + w) - x;
				X[3] = (cx + x_offset) - x;

				Y[0] = (cy + y_offset) - y;
				Y[1] = (cy + y_offset) - y;
				Y[2] = (cy + y_offset + h) - y;
				Y[3] = (cy + y_offset + h) - y;

				U[0] = 0;
				U[1] = w - 1;
				U[2] = w - 1;
				U[3] = 0;

				V[0] = 0;
				V[1] = 0;
				V[2] = h - 1;
				V[3] = h - 1;
			}
			int[] tx = new int[4];
			int[] ty = new int[4];
			
			// Cosine is taken as the sine of the complementary angle, so a single lookup table
			// serves both.
			int cos = sinLookup(ANGLE_90 - angle * angleScale / 360); // cos = sin(90 - a)
			int sin = sinLookup(angle * angleScale / 360);
			for (int a = 0; a < 4; a++)
			{
				tx[a] = roundFixed(X[a] * sin - Y[a] * cos);
				ty[a] = roundFixed(X[a] * cos + Y[a] * sin);
			}

			// topmost corner
			int top = 0;
			int minY = ty[0];
			for (int a = 1; a < 4; a++)
			{
				if (ty[a] < minY)
				{
					minY = ty[a];
					top = a;
				}
			}
			// Corners are stored in order around the quad, so the corner opposite the top one is
			// two positions away.
			int bottom = (top + 2) % 4;
			// If the bottom corner has the same y as the top one, the rotated quad has zero height
			// and nothing is drawn.
			if (minY != ty[bottom])
			{
				int left = top - 1;
				if (left < 0)
					left = 3;
				int right = top + 1;
				if (right > 3)
					right = 0;
				// The two neighbours of the top corner become the left and right edges, swapped if
				// needed so that left has the smaller x.
				if (tx[left] > tx[right])
				{
					int tmp = left;
					left = right;
					right = tmp;
				}
				int minX = tx[left];
				if (minX > tx[top])
					minX = tx[top];
				if (minX > tx[bottom])
					minX = tx[bottom];
				for (int a = 0; a < 4; a++)
				{
					// Shifts the quad so that its bounding box starts at (0, 0) in the pixel
					// buffer.
					tx[a] -= minX;
					ty[a] -= minY;
				}
				int du = 0;
				int dv = 0;
				// left edge: top to left corner
				if (ty[left] - ty[top] != 0)
				{
					du = ((U[left] - U[top]) << 8) / (ty[left] - ty[top]);
					dv = ((V[left] - V[top]) << 8) / (ty[left] - ty[top]);
					int u = U[top] << 8;
					int v = V[top] << 8;
					int dx = ((tx[left] - tx[top]) << 8) / (ty[left] - ty[top]);
					int xx = tx[top] << 8;
					for (int a = 0; a < ty[left]; a++)
					{
						x1[a] = roundFixed(xx);
						u1[a] = u;
						v1[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				// left edge: left to bottom corner
				if (ty[bottom] - ty[left] != 0)
				{
					du = ((U[bottom] - U[left]) << 8) / (ty[bottom] - ty[left]);
					dv = ((V[bottom] - V[left]) << 8) / (ty[bottom] - ty[left]);
					int u = U[left] << 8;
					int v = V[left] << 8;
					int dx = (tx[bottom] << 8) / (ty[bottom] - ty[left]);
					int xx = tx[left] << 8;
					for (int a = ty[left]; a < ty[bottom]; a++)
					{
						x1[a] = roundFixed(xx);
						u1[a] = u;
						v1[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				// right edge: top to right corner
				if (ty[right] - ty[top] != 0)
				{
					du = ((U[right] - U[top]) << 8) / (ty[right] - ty[top]);
					dv = ((V[right] - V[top]) << 8) / (ty[right] - ty[top]);
					int u = U[top] << 8;
					int v = V[top] << 8;
					int dx = ((tx[right] - tx[top]) << 8) / (ty[right] - ty[top]);
					int xx = tx[top] << 8;
					for (int a = 0; a < ty[right]; a++)
					{
						x2[a] = roundFixed(xx);
						u2[a] = u;
						v2[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				// right edge: right to bottom corner
				if (ty[bottom] - ty[right] != 0)
				{
					du = ((U[bottom] - U[right]) << 8) / (ty[bottom] - ty[right]);
					dv = ((V[bottom] - V[right]) << 8) / (ty[bottom] - ty[right]);
					int u = U[right] << 8;
					int v = V[right] << 8;
					int dx = ((tx[bottom] - tx[right]) << 8) / (ty[bottom] - ty[right]);
					int xx = tx[right] << 8;
					for (int a = ty[right]; a < ty[bottom]; a++)
					{
						x2[a] = roundFixed(xx);
						u2[a] = u;
						v2[a] = v;
						xx += dx;
						u += du;
						v += dv;
					}
				}
				int Cnt = 0;
				// Fills each scanline from x1 to x2, stepping u and v across the span. A row where
				// x1 equals x2 keeps the previous du and dv, but its inner loop does not run.
				for (int a = 0; a < ty[bottom]; a++)
				{
					if (x2[a] != x1[a])
					{
						du = (u2[a] - u1[a]) / (x2[a] - x1[a]);
						dv = (v2[a] - v1[a]) / (x2[a] - x1[a]);
					}
					int u = u1[a];
					int v = v1[a];
					for (int b = x1[a]; b < x2[a]; b++)
					{
						pixels[Cnt + b] = bodyFrames[i][roundFixed(v) * w + roundFixed(u)];
						u += du;
						v += dv;
					}
					Cnt += 100;
				}
				// The drawn region is tx[right] wide and ty[bottom] tall; processAlpha true lets
				// the cleared key pixels show through.
				screenGraphics.drawRGB(pixels, 0, 100, cx + minX, cy + minY, tx[right], ty[bottom], true);
			}
		}
	}

	private static void resetState()
	{
		// Serialises settings and progress into a 35-byte buffer; the order of the write calls
		// defines the record layout. The buffer is then stored as record 1 if the store already
		// has records, or added as a new record otherwise.
		byte[] data = new byte[35];
		setData(data, 0);
		writeByte(6);
		writeByte(saveSlot);
		writeBoolean(dragging);
		writeByte(0);
		writeBoolean(flagH);
		writeBoolean(backPressed);
		writeBoolean(flagSoundOn);
		writeByte(hintCount);
		writeBoolean(flagReceived);
		writeShort(sceneLimit);
		writeInts(bonusCounts, 0, 6);
		restoreData();
		int dataLength = data.length;
		byte[] dataBuffer = data;
		String saveName = "SherlockHolmes";
		try
		{
			openStore(saveName);
			if (saveStore.getNumRecords() > 0)
				saveStore.setRecord(1, dataBuffer, 0, dataLength);
			else
				saveStore.addRecord(dataBuffer, 0, dataLength);
		}
		catch (RecordStoreException recordstoreexception)
		{

		}
		// Runs even when a store exception was swallowed above.
		closeStore();
	}

	private static void initGameState()
	{
		saveSlot = colorBuffer[0];
		flagSoundOn = false;
		hintCount = 0;
		flagReceived = false;
		sceneLimit = 0;
		// Starts with six zero counts: slots 0..2 belong to the main entity and slots 3..5 to
		// altActor.
		bonusCounts = new int[6];
	}

	private static void loadStats(Entity entity)
	{
		if (entity == null)
			return;
		int offset = 0;
		// altActor maps to slots 3..5 and every other entity to slots 0..2. A stat id (1, 2, 3)
		// that the entity lacks leaves its slot unchanged.
		if (entity == altActor)
			offset = 3;
		int goldIndex;
		if ((goldIndex = entity.findStatIndex(1)) >= 0)
			bonusCounts[offset] = entity.stats[goldIndex][1];
		int bonesIndex;
		if ((bonesIndex = entity.findStatIndex(2)) >= 0)
			bonusCounts[offset + 1] = entity.stats[bonesIndex][1];
		int potatoesIndex;
		if ((potatoesIndex = entity.findStatIndex(3)) >= 0)
			bonusCounts[offset + 2] = entity.stats[potatoesIndex][1];
	}

	private static void saveStats(Entity entity)
	{
		if (entity == null)
			return;
		int offset = 0;
		if (entity == altActor)
			offset = 3;
		int gold;
		// Only positive counts are written back, so a zero count never overwrites the entity's
		// stat.
		if ((gold = bonusCounts[offset]) > 0)
			entity.setStat(1, gold, false);
		int food;
		if ((food = bonusCounts[offset + 1]) > 0)
			entity.setStat(2, food, false);
		int fuel;
		if ((fuel = bonusCounts[offset + 2]) > 0)
			entity.setStat(3, fuel, false);
	}

	private static void drawLabel(int labelID, int iObject, String sOverride, int x, int y, int opts)
	{
		// Selects the frame first because drawTextLine draws with the sheet's current frame state.
		spriteSheets[labelID].setFrame(iObject);
		spriteSheets[labelID].drawTextLine(screenGraphics, sOverride, x, y, opts, true);
	}

	private static void loadResources()
	{
		try
		{
			String url = "/0";
			if (chunkCache == null)
			{
				// readUnsignedByte and readFully read from resourceStream, so the previous stream
				// is saved here and restored afterwards. Each chunk is a one-byte length followed
				// by its payload, which limits a chunk to 255 bytes.
				InputStream backupStream = resourceStream;
				resourceStream = openResource(url);
				int numChunks = readUnsignedByte();
				chunkCache = new byte[numChunks][];
				for (int i = 0; i < numChunks; i++)
				{
					int len = readUnsignedByte();
					chunkCache[i] = new byte[len];
					readFully(chunkCache[i], 0, len);
				}
				try
				{
					resourceStream.close();
				}
				catch (Exception exception)
				{

				}
				resourceStream = backupStream;
			}

			byte[][] data = new byte[37][];
			int[] ret = new int[37];
			soundStreams = new ByteArrayInputStream[37];
			labels = new String[37];

			String resourcePath = "/3";
			loadResource(resourcePath);
			
			// lastByte is captured immediately after each readBlock, because the next read
			// replaces it.
			for (int i = 0; i < 37; i++)
			{
				data[i] = readBlock(i);
				ret[i] = lastByte;
			}
			for (int id=0; id<37; ++id)
			{
				byte[] data1 = data[id];
				int iset = ret[id];
				if (id < 0 || id >= 37)
					continue;
				// Empty or missing blocks leave their slot null. A block too short for the header
				// test throws, and that exception is caught per slot so later slots still load.
				if (data1 == null || data1.length < 1)
					continue;
				try
				{
					channelTypes[id] = iset == 0 ? 0 : 1;
					soundStreams[id] = new ByteArrayInputStream(data1);
					// MIME type from the data's header bytes
					labels[id] = data1[0] == 82 && data1[1] == 73 && data1[2] == 70 && data1[3] == 70 ? "audio/x-wav" : data1[0] == 35 && data1[1] == 33 && data1[2] == 65 && data1[3] == 77 && data1[4] == 82 ? "audio/amr" : data1[0] == 99 && data1[1] == 109 && data1[2] == 105 && data1[3] == 100 ? "audio/pmd" : "audio/midi";
				}
				catch (Exception exception)
				{

				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void showScreen(int s)
	{
		// Delegates to playSound with channel argument 1 and the upgrade flag off.
		playSound(1, s, false);
	}

	private static void setScreenState(int state, boolean isUpgrade)
	{
		// State 6 is played as state 5.
		if (state == 6)
			state = 5;
		playSound(0, state, isUpgrade);
	}

}
