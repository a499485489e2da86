/*
 * Shows a full-screen text prompt with a title, a wrapped and scrollable body and two soft-key
 * labels. On confirmation it either returns to an earlier screen or sends an SMS to a service
 * number. The constructor resolves the application id and service number from the session, loads
 * an optional background, wraps the session's content through setContent and starts a
 * PaymentLoader on this canvas. pointerPressed and keyPressed reduce input to okKey, exitKey, UP
 * or DOWN; paint redraws from the fields they and setContent change. Comparing the session's
 * sentCount with maxCount decides whether OK leaves or sends, and whether exit quits.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class PaymentCanvas extends Canvas {
    /**
     * Both values lie outside the small game action constants that keyPressed's default branch can
     * produce, so a translated key is never taken for OK or exit.
     */
    private static final int OK_KEY = 1025;
    private static final int EXIT_KEY = 1026;

    private MIDlet midlet;
    private Display display;
    private Displayable returnScreen;

    /**
     * Set when the device reports key code -6 as the DOWN game action; keyPressed then treats -6
     * as scrolling down instead of OK.
     */
    private boolean leftSoftIsDown;

    final gm2010 session;

    boolean active;

    private int width;
    private int height;

    private Image background;
    private int textColor = 0xffffff;
    private int shadowColor = 0xf84c1d;
    private int labelColor = 0xffffff;
    private int labelShadowColor = 0x5c3cff;
    private int titleColor = 0xffffff;
    private int titleShadowColor = 0x5c3cff;
    /**
     * Set by paint when no background image loaded; body text then gets a single offset shadow
     * instead of the eight-way outline.
     */
    private boolean useFallbackBg;
    private int scrollOffset = 0;
    private int lineCount = 0;
    private int visibleLines = 0;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int lineHeight = font.getHeight() + 2;
    private String title = "提示";
    /**
     * Wrapped body rows; setContent needs the content to wrap into at most 100 entries.
     */
    private String[] lines = new String[100];
    private String leftLabel;
    private String rightLabel;
    boolean animating = false;
    /**
     * Eight spoke directions scaled by radius / 10 in paint; only five are drawn per frame, one
     * per spinnerColors entry.
     */
    private int[][] spinnerOffsets = new int[][] {
            {10, 0},{7, 7},{0, 10},{-7, 7},
            {-10, 0},{-7, -7},{0, -10},{7, -7}};
    private int[] spinnerColors = new int[] {3411974, 6692620, 9973522, 12991767, 15419419};
    private int spinnerIndex = 0;
    /**
     * Paired with arrowRowWidths by index, so both arrays must keep the same length.
     */
    private final int[] arrowRowColors = {4732943, 16777043, 16771436, 16765788, 16761440, 16761440, 16428365, 16428365, 11828539, 0};
    private final int[] arrowRowWidths = {7, 8, 8, 8, 7, 6, 5, 4, 3, 2};
    /**
     * Alternates between 0 and 2 on each paint, shifting both scroll arrows by two pixels so they
     * bob.
     */
    private int frame = 0;
    /**
     * While true, OK starts no new send and exit is ignored.
     */
    boolean sending = false;
    private boolean sendFailed = false;
    private String serviceNumber;
	private int okKey = OK_KEY;
	private int exitKey = EXIT_KEY;

    protected PaymentCanvas(gm2010 session, Display display, MIDlet midlet, Displayable returnScreen) {
        this.session = session;
        this.active = true;

        this.display = display;
        this.midlet = midlet;
        this.returnScreen = returnScreen;

        try {
            // Game action 6 is Canvas.DOWN; the overridden getGameAction already returns invalid
            // codes unchanged, and the catch covers any other failure.
            if(getGameAction(-6) == 6) {
                this.leftSoftIsDown = true;
            }
        } catch(Exception e) {
        }

        this.setFullScreenMode(true);

        if(this.session.appId == null) {
            this.session.appId = this.midlet.getAppProperty("ApplicationID");
        }

        // serviceNumber is still null here, so this always picks the fixed number when no
        // application id was found, otherwise the session's number.
        if(this.serviceNumber == null) {
            if(this.session.appId == null) {
                this.serviceNumber = "10086";
            } else {
                this.serviceNumber = this.session.serviceNumber;
            }
        }

        try {
            // A missing image leaves background null, which paint turns into the simpler text
            // shadow.
            this.background = Image.createImage("/smspaybg.png");
        } catch(IOException e) {
        }

        // setContent reads getWidth and getHeight, so it runs after full-screen mode has been
        // requested.
        this.setContent(
          this.session.content + this.session.suffix,
          "确定",
          "退出");
          
        (new PaymentLoader(this, this.session)).start();
    }

    protected final void paint(Graphics g) {
        this.width = this.getWidth();
        this.height = this.getHeight();

        g.setFont(this.font);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        // top border
        g.setColor(0xffffff);
        g.drawLine(0, 24, this.width, 24);

        // bottom border
        g.drawLine(0, this.height - 24, this.width, this.height - 24);

        // shadow lines above both borders
        g.setColor(this.labelShadowColor);
        g.drawLine(0, 24 - 1, this.width, 24 - 1);
        g.drawLine(0, this.height - 24 - 1, this.width, this.height - 24 - 1);

        // shadow lines below both borders
        g.drawLine(0, 24 + 1, this.width, 24 + 1);
        g.drawLine(0, this.height - 24 + 1, this.width, this.height - 24 + 1);

        if(this.background != null) {
            g.drawImage(this.background, this.width - 3, 2, Graphics.TOP | Graphics.RIGHT);
        } else {
            this.useFallbackBg = true;
        }

        if(this.animating) {
            int cx = this.width >> 1;
            int cy = this.height >> 1;
            int radius = 20;
            int outerX = 0;
            int outerY = 0;
            int innerX = 0;
            int innerY = 0;

            for(int i = 0; i < this.spinnerColors.length; i++) {
                g.setColor(this.spinnerColors[i]);

                // Each spoke runs from a quarter of the radius to the full radius; offset {7, 7}
                // gives outer (14, 14) and inner (3, 3) from the centre.
                int[] spokeOffset = this.spinnerOffsets[(i + this.spinnerIndex) % this.spinnerOffsets.length];
                outerX = spokeOffset[0] * radius / 10;
                outerY = spokeOffset[1] * radius / 10;
                innerX = outerX >> 2;
                innerY = outerY >> 2;
                g.drawLine(cx + innerX, cy + innerY, cx + outerX, cy + outerY);
            }

            // Advancing the index each paint rotates the colour pattern by one spoke, wrapping
            // after eight frames.
            this.spinnerIndex++;
            if(this.spinnerIndex == this.spinnerOffsets.length) {
                this.spinnerIndex = 0;
            }
        }

        if(this.title != null) {
            drawOutlinedString(g, this.title, 5, 22, Graphics.BOTTOM | Graphics.LEFT,
                    this.titleColor, this.titleShadowColor, false);
        }

        if(this.leftLabel != null) {
            drawOutlinedString(g, this.leftLabel, 5, this.height - 2, Graphics.BOTTOM | Graphics.LEFT,
            		this.labelColor, this.labelShadowColor, false);
        }

        if(this.rightLabel != null) {
            drawOutlinedString(g, this.rightLabel, this.width - 5, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT,
            		this.labelColor, this.labelShadowColor, false);
        }

        // The body starts just below the top border at 24 and its shadow line at 25.
        int y = 25 + 4;

        g.setColor(0xffffff);
        for(int i = 0; i < lineCount; i++) {
            // Only rows scrollOffset through scrollOffset + visibleLines - 1 are drawn, each
            // lineHeight below the last; an empty row from a blank line still takes space.
            if(i < this.scrollOffset || i >= this.scrollOffset + this.visibleLines) {
                continue;
            }

            if(this.lines[i] == null) {
                break;
            }

            drawOutlinedString(g, this.lines[i], this.width >> 1, y, Graphics.TOP | Graphics.HCENTER,
            		this.textColor, this.shadowColor, this.useFallbackBg);
            y += this.lineHeight;
        }

        // The up arrow shows when rows are hidden above, the down arrow when rows remain below.
        if(this.scrollOffset > 0) {
            this.drawScrollIndicator(g, true, this.shadowColor);
        }

        if(this.scrollOffset + this.visibleLines < this.lineCount) {
            this.drawScrollIndicator(g, false, this.shadowColor);
        }

        this.frame += 2;
        if(this.frame > 3) {
            this.frame = 0;
        }
    }

    final void setContent(String content, String leftLabel, String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.scrollOffset = 0;
        // Body height is the screen minus both 24-pixel bars and 10 pixels of margin; a 320-pixel
        // screen with 14-pixel lines gives (320 - 58) / 14 = 18 rows.
        this.visibleLines = (this.getHeight() - 24 - 24 - 10) / this.lineHeight;

        int i;
        for(i = 0; i < this.lines.length; i++) {
            this.lines[i] = null;
        }

        // i is reused as the wrap width, leaving six pixels on each side.
        i = this.getWidth() - 12;
        int lineIndex = 0;
        int width = 0;
        int length = content.length();
        char[] chars = content.toCharArray();
        StringBuffer buffer = new StringBuffer();

        for(int pos = 0; pos < length; pos++) {
            char ch = chars[pos];
            // A newline flushes the row even when it is empty, so consecutive newlines give
            // empty-string rows rather than null.
            if(ch == '\n') {
                width = 0;
                this.lines[lineIndex++] = buffer.toString();
                buffer.setLength(0);
            } else {
                int w = font.charWidth(ch);
                width += w;
                // A character that would overflow starts the next row and its width seeds the new
                // total; with a limit of 228 and 12-pixel characters, 19 fit and the 20th (total
                // 240) begins row two.
                if(width > i) {
                    width = w;
                    this.lines[lineIndex++] = buffer.toString();
                    buffer.setLength(0);
                    buffer.append(ch);
                } else {
                    buffer.append(ch);
                }
            }
        }

        // The last row has no trailing newline to flush it.
        if(buffer.length() > 0) {
            this.lines[lineIndex++] = buffer.toString();
            buffer.setLength(0);
        }

        this.lineCount = lineIndex;
    }

    /**
     * Both arrows sit in the bottom bar: the down arrow 10 pixels left of centre with rows
     * narrowing downward, the up arrow 10 pixels right with rows narrowing upward. Each row is
     * drawn black at full width, then in its colour one pixel shorter at each end, leaving a dark
     * edge.
     */
    private final void drawScrollIndicator(Graphics g, boolean isTop, int color) {
        g.setColor(color);

        int W = 20;

        int y = 0;
        int x = this.width >> 1;

        if(!isTop) {
            x = (this.width >> 1) - W + 10;
            // frame is added here and subtracted for the up arrow, so the two arrows move in
            // opposite directions.
            y = this.height - 24 + 2 + this.frame;

            for(int i = 0; i < this.arrowRowColors.length; i++) {
                // background
                g.setColor(0);
                g.drawLine(x - arrowRowWidths[i], y + i, x + arrowRowWidths[i], y + i);
                // color
                g.setColor(arrowRowColors[i]);
                g.drawLine(x - arrowRowWidths[i] + 1, y + i, x + arrowRowWidths[i] - 1, y + i);
            }
        } else {
            x = (this.width >> 1) + (W >> 1);
            y = this.height - 24 + 15 + 2 - this.frame;

            for(int i = arrowRowColors.length - 1; i >= 0; i--) {
                // background
                g.setColor(0);
                g.drawLine(x - arrowRowWidths[i], y - i, x + arrowRowWidths[i], y - i);
                // color
                g.setColor(arrowRowColors[i]);
                g.drawLine(x - arrowRowWidths[i] + 1, y - i, x + arrowRowWidths[i] - 1, y - i);
            }
        }
    }

    /**
     * The shadow colour goes down at every offset before the text, so the text sits on top: eight
     * neighbours form an outline, one (1, 1) copy a drop shadow.
     */
    private static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor,
    		int textColor, int shadowColor, boolean simpleShadow) {
        int[][] offsets = null;

        if(simpleShadow) {
            offsets = new int[][] {{1, 1}};
        } else {
            offsets = new int[][] {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        }

        g.setColor(shadowColor);
        for(int i = 0; i < offsets.length; i++) {
            int offset[] = offsets[i];
            g.drawString(str, x + offset[0], y + offset[1], anchor);
        }

        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    protected final void pointerPressed(int x, int y) {
        // Only taps inside the bottom bar count; the left half maps to OK code 21, the right half
        // to exit code 22, and the exact centre column does nothing.
        if(y > this.height - 24) {
            if(x < this.width >> 1) {
                this.keyPressed(21);
                return;
            }
            if(x > this.width >> 1) {
                this.keyPressed(22);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Digit, star and pound codes pass through unchanged and match none of the actions below,
        // so they do nothing.
        switch(keyCode) {
        case -21:
        case 21:
            keyCode = this.okKey;
            break;

        case -6:
            if(this.leftSoftIsDown)
                keyCode = Canvas.DOWN;
    		else
    			keyCode = this.okKey;
            break;

        case -22:
        case -7:
        case 22:
            keyCode = this.exitKey;
            break;

        case KEY_STAR:
	    case KEY_POUND:
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
            break;
                                                    
        default:
	        int action;
	        // An unmapped code comes back as itself from the overridden getGameAction.
	        if((action = this.getGameAction(keyCode)) == Canvas.FIRE) {
                keyCode = this.okKey;
	        } else {
				keyCode = action;
			}
			break;
        }

		if (keyCode == this.okKey) {
            // While sentCount has not passed maxCount, OK only deactivates the canvas and returns
            // to the earlier screen; beyond it, OK starts an SMS send.
            if(this.session.sentCount <= this.session.maxCount) {
                this.active = false;
				this.display.setCurrent(this.returnScreen);
            } else {
				// While sending is set, further presses start no second SmsSender; sendFailed is
				// cleared for the new attempt.
				if (!this.sending) {
					sendFailed = false;
					this.sending = true;
					String url;
					SmsSender sender = new SmsSender(
						this, url = ("sms://" + this.serviceNumber));
					sender.start();
				}
			}
		} else if (keyCode == this.exitKey) {
			// Exit quits only when no send is running and sentCount is past maxCount; otherwise it
			// is ignored.
			if (!this.sending && 
				this.session.sentCount > this.session.maxCount) {
            	this.active = false;
            	this.midlet.notifyDestroyed();
			}
		} else if (keyCode == Canvas.DOWN) {
			// Scrolling stops once the last row is visible: with 25 rows and 18 visible,
			// scrollOffset reaches at most 7.
			if(this.scrollOffset + this.visibleLines < this.lineCount) {
                this.scrollOffset++;
				return;
            }
		} else if (keyCode == Canvas.UP) {
            if(this.scrollOffset > 0) {
                this.scrollOffset--;
            }
		}
    }

    /**
     * MIDP throws IllegalArgumentException for an invalid key code; returning the code instead
     * lets the constructor and keyPressed probe any code without failing.
     */
    public final int getGameAction(int keyCode) {
        try {
            return super.getGameAction(keyCode);
        } catch(Exception e) {
        }
        return keyCode;
    }
}
