/*
 * Runs a fixed-timestep game canvas: startThread launches a single loop thread that, each frame,
 * advances the second timer, the key filter and the subclass tick/update hooks, then repaints
 * synchronously and sleeps off the rest of frameDelay. paint stores its Graphics in a static
 * field, and every static draw helper (glyph text, image regions, panels, menus, progress bars)
 * draws through that field. startLoading runs the subclass loadStep on a separate thread while
 * paint draws an animated loading screen, and the shared loadingProgress and initDone fields
 * decide when play switches to the target state. The class also holds a static byte state with an
 * error value 14 and a hidden value 8, music playback through one shared Player, RecordStore save
 * and load of separator-delimited fields, sprite data parsing and rectangle hit tests.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas基类，管理游戏画面渲染、字体资源、音乐播放、存档读写和输入事件。
 */
public abstract class GameCanvasBase extends Canvas
        implements Runnable, CommandListener {

    /**
     * Game state shared by every instance. It is -1 until init sets 0. showError sets 14 and
     * hideNotify sets 8, and each does so only if the state does not already hold that value.
     */
    private static byte state = -1;
    public boolean active;
    public String text;
    public int counter;
    public byte prevState;
    /**
     * Holds the state that was current before showError or hideNotify replaced it. It starts at -1
     * because static fields are initialised in declaration order, so state already holds -1 here.
     */
    public static byte lastState = state;
    public static int phase;
    public static boolean ready;
    public static final PagedText debugConsole = null;
    public static boolean debugEnabled = false;
    public static Font font;
    /**
     * cjkCharWidth, defaultCharWidth and lineHeight are final and are set once in the static block
     * from the measured font, with fallbacks for a font that reports zero.
     */
    public static final int cjkCharWidth;
    public static final int defaultCharWidth;
    public static final int lineHeight;
    /**
     * run loops only while this is 1. stopThread sets it to 0, and the loop then exits after the
     * frame in progress.
     */
    public byte threadState;
    public static Thread mainThread;
    public Mi midlet;
    public boolean initDone;
    /**
     * Target frame length in milliseconds. run sleeps off whatever part of it the frame did not
     * use, and the same value is the step passed to updateTimer.
     */
    public int frameDelay;
    /**
     * Frame counter that wraps to 0 once it passes 50, so it cycles through 0 to 50.
     */
    public static byte frameCount;
    /**
     * Captured by paint. All static draw helpers write through it, so they need a paint call to
     * have happened first.
     */
    public static Graphics graphics;
    public KeyHandler keyHandler;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenScale;
    public static Image buttonImage;
    public ResourceReader scriptData;
    public static int[] colorPalette;
    public PagedText textBox;
    public Command leftCommand;
    public Command rightCommand;
    public static Random random;
    /**
     * Height in pixels of each of the two black bars that drawSlide paints at the top and bottom.
     * It can briefly go negative, and a negative height draws nothing.
     */
    public short slideOffset;
    public byte slideMode;
    public byte slideSpeed;
    public int scrollY;
    public int scrollX;
    public int secondCounter;
    public int tickCounter;
    public boolean timing;
    public static Image loadingImage;
    public int[] loadingFrames;
    public static String errorMessage;
    public int loadingLength;
    public boolean skipLoading;
    /**
     * Written by the loader thread in startLoading and by paint through drawLoading, so it is
     * declared volatile.
     */
    public volatile int loadingProgress;
    public boolean loadingActive;
    public static Player musicPlayer;
    public static VolumeControl volumeControl;
    public byte musicLoops;
    public RecordStore recordStore;
    public static final String[] statusMessages;
    public String statusText;
    /**
     * saveRecords does nothing unless this is 1, and it resets the field to 0 after every attempt,
     * whether the attempt succeeds or fails.
     */
    public byte saveRequested;
    public String[][] savedRecords;
    public int recordCount;
    public String fieldSeparator;
    /**
     * pressTicks, pendingKey and lastKey make up the key filter driven by handleKey, checkKeyHold
     * and resetKeys. A pending key expires after a few frames.
     */
    public byte pressTicks;
    public int pendingKey;
    public int lastKey;

    /**
     * prevState is per instance, but state is static, so every instance sees the new value.
     */
    public final void setState(int newState) {
        this.prevState = state;
        state = (byte) newState;
    }

    public static byte getState() {
        return state;
    }

    public static final boolean isSmallScreen() {
        return false;
    }

    public static final boolean isWideScreen() {
        return false;
    }

    /**
     * Swaps phase between 6 and 7 only when isSmallScreen or isWideScreen reports true. Any other
     * phase value is left unchanged.
     */
    public static void toggleMode() {
        if (isSmallScreen() | isWideScreen()) {
            if (phase == 7) {
                phase = 6;
            } else if (phase == 6) {
                phase = 7;
            }
        }
    }

    /**
     * statusMessages is filled by the static block, which has already run before any constructor,
     * so index 0 is available here.
     */
    public GameCanvasBase(Mi owner) {
        this.frameDelay = 55;
        this.slideOffset = 0;
        this.slideMode = 0;
        this.slideSpeed = 6;
        this.loadingFrames = new int[]{0, 1, 2, 1};
        this.loadingLength = 180;
        this.loadingProgress = 0;
        this.musicLoops = 1;
        this.statusText = statusMessages[0];
        this.fieldSeparator = "|";
        this.init(owner);
    }

    /**
     * Fixes the logical screen at 240 by 204 whatever the display size. It also resets the second
     * timer with timing switched on and sets state to 0.
     */
    public final void init(Mi owner) {
        this.loadingActive = true;
        this.midlet = owner;
        this.resetTimer(true);
        state = 0;
        screenWidth = 240;
        screenHeight = 204;
        this.setFullScreenMode(true);
        this.scriptData = ResourceReader.open("script.bin");
        System.out.println("phoneType 14");
        log("GCW=" + screenWidth + " GCH=" + screenHeight);
    }

    /**
     * Soft-command presses are routed through keyPressed as codes 7 and 6, so they take the same
     * path as key input.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.leftCommand) {
            this.keyPressed(7);
        } else if (command == this.rightCommand) {
            this.keyPressed(6);
        }
    }

    public abstract void loadStep(int step);

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void tick();

    /**
     * Until a loader thread sets initDone, only the loading screen is drawn and render is never
     * called.
     */
    public void paint(Graphics g) {

        graphics = g;

        if (!this.initDone) {
            drawLoading(g);
        } else {

            this.render(g);
        }

    }

    /**
     * Each frame runs in this order: timer, then the key filter and tick (only once loading is
     * done), then update, then a synchronous repaint. With a frameDelay of 55, a frame that takes
     * 20 ms sleeps 35 ms.
     */
    public void run() {
        if (this.threadState == 0) {
            return;
        }

        while (this.threadState == 1) {
            try {
                long startTime = System.currentTimeMillis();
                ++frameCount;
                if (frameCount > 50) {
                    frameCount = 0;
                }

                this.updateTimer(this.frameDelay);

                if (this.initDone) {
                    this.checkKeyHold();
                    this.tick();
                }

                this.update();
                this.repaint();
                // serviceRepaints blocks until paint has run, so the sleep timing below includes
                // the drawing time.
                this.serviceRepaints();
                long now = System.currentTimeMillis();
                if (now - startTime < this.frameDelay) {
                    Thread.sleep(this.frameDelay - (now - startTime));
                }
            } catch (Exception e) {
                // An exception is printed and the loop carries on with the next frame, so one bad
                // frame does not stop the thread.
                e.printStackTrace();
            }
        }

    }

    /**
     * Fills the full width and a fixed 320 rows, which is taller than the 204-row logical screen
     * set by init.
     */
    public static void clearScreen(Graphics g, int color) {
        setColor(color);
        g.fillRect(0, 0, screenWidth, 320);
    }

    /**
     * The leading "/" names the resource from the root of the application's resources. On failure
     * this enters the error state and returns null, so callers must handle a null image.
     */
    public static Image loadImage(String fileName) {
        try {
            System.out.println(fileName + " ok");
            return Image.createImage("/" + fileName);
        } catch (Exception e) {
            System.out.println("*err* " + fileName);
            e.printStackTrace();
            showError(e, "fileName " + fileName);
            return null;
        }
    }

    /**
     * Frames lie side by side. The count is width / frameWidth with any remainder dropped, so a
     * 100 px strip cut at 30 gives 3 frames.
     */
    public static Image[] splitImage(Image source, int frameWidth, int frameHeight) {
        // A frameWidth of 0 throws an ArithmeticException here. The exception is not caught.
        int frameTotal = source.getWidth() / frameWidth;
        Image[] frames = new Image[frameTotal];

        for (int i = 0; i < frameTotal; ++i) {
            frames[i] = Image.createImage(frameWidth, frameHeight);
            // Each frame is a new mutable image. The source is drawn shifted left by frameWidth
            // times i, so only frame i's slice falls inside it.
            frames[i].getGraphics().drawImage(source, -frameWidth * i, 0, Graphics.TOP | Graphics.LEFT);
        }

        return frames;
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Anchors HCENTER|VCENTER, TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT are understood; any other
     * anchor draws from the top-left. A character with no
     * glyph still takes a cell and leaves a gap. A null image enters the error state instead of
     * drawing.
     */
    public static void drawImageText(Image image, String str, int x, int y, int anchor, int charWidth, int charHeight) {
        if (image == null) {
            showError(new Exception(), "no img_english");
        } else {
            int length = str.length();
            int offsetX = 0;
            int offsetY = 0;
            // Offsets move the origin so the run of cells sits at the anchor. For example, 4
            // characters of width 8 under TOP|RIGHT give an offsetX of -32.
            switch (anchor) {
                case Graphics.HCENTER | Graphics.VCENTER:
                    // The unary minus applies before the shift, so 4 characters of width 8 give
                    // -32 >> 1, which is -16.
                    offsetX = -(length * charWidth) >> 1;
                    // This offset is positive, so centred text is moved down by half a cell.
                    offsetY = charHeight >> 1;
                    break;
                case Graphics.TOP | Graphics.RIGHT:
                    offsetX = -length * charWidth;
                    break;
                case Graphics.BOTTOM | Graphics.RIGHT:
                    offsetX = -length * charWidth;
                    // falls through to apply the bottom offset as well
                case Graphics.BOTTOM | Graphics.LEFT:
                    offsetY = -charHeight;
                    break;
                default:
                    break;
            }

            // glyph strip: digits 0-9, letters at 10-35, '.' at 36, ':' at 37
            for (int i = 0; i < str.length(); ++i) {
                int ch = str.charAt(i);
                // Each glyph is drawn by clipping to its own cell and then shifting the whole
                // strip left by charWidth times the glyph index. A '7' at width 8 shifts the strip
                // 56 px left.
                if (ch >= '0' & ch <= '9') {
                    ch -= '0';
                    graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                    graphics.drawImage(image, x + i * charWidth - charWidth * ch + offsetX, y + offsetY, 0);
                } else {
                    // Letters are case-insensitive: both 'a' and 'A' map to index 10, and 'z' maps
                    // to 35.
                    if (ch >= 'A' & ch <= 'Z' | ch >= 'a' & ch <= 'z') {
                        if (ch >= 'a' & ch <= 'z') {
                            ch -= 'a' - 10;
                        } else {
                            ch -= 'A' - 10;
                        }

                        graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                        graphics.drawImage(image, x + i * charWidth - charWidth * ch + offsetX, y + offsetY, 0);
                    }

                    // A letter has already been changed to its index by this point, but its index
                    // range of 10 to 35 cannot match '.', ':' or '/', so only the original
                    // punctuation characters reach these branches.
                    if (ch == '.') {
                        ch = 36;
                        graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                        graphics.drawImage(image, x + i * charWidth - charWidth * 36 + offsetX, y + offsetY, 0);
                    }

                    if (ch == ':') {
                        ch = 37;
                        graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                        graphics.drawImage(image, x + i * charWidth - charWidth * 37 + offsetX, y + offsetY, 0);
                    }

                    // '/' is drawn from the cell at index 18 of the strip.
                    if (ch == '/') {
                        graphics.setClip(x + i * charWidth + offsetX, y + offsetY, charWidth, charHeight);
                        graphics.drawImage(image, x + i * charWidth - charWidth * 18 + offsetX, y + offsetY, 0);
                    }
                }
            }

            // Resets the clip to the full 320-row area. Any clip the caller had set is lost.
            graphics.setClip(0, 0, screenWidth, 320);
        }

    }

    /**
     * Draws only the width-by-height rectangle that starts at (srcX, srcY) in the image, placing
     * that corner at (x, y). It does this by clipping and offsetting the whole image, then resets
     * the clip to the full area.
     */
    public static void drawImageRegion(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        if (image != null) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, screenWidth, 320);
        }

    }

    /**
     * The filled length is width times value divided by maxValue, minus 1. For example, width 240,
     * value 90 and maxValue 180 give 119 px. A maxValue of 0 throws an ArithmeticException.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int value, int width, int height, int maxValue) {
        setColor(8421504);
        g.drawRect(x, y, width, height);
        setColor(8857);
        g.drawRect(x, y, width * value / maxValue - 1, height);
        setColor(11724);
        g.fillRect(x + 1, y + 1, width * value / maxValue - 1, height - 1);
        setColor(3368703);
        g.fillRect(x + 1, y + 2, width * value / maxValue - 1, height - 4);
    }

    /**
     * The last colour is the fill and the earlier colours are border rings, each one pixel further
     * in. With 3 colours, rings 0 and 1 are drawn and colours[2] fills the panel.
     */
    public static void drawPanel(Graphics g, Image corners, int[] colors, boolean filled, int x, int y, int width, int height) {
        if (corners != null) {
            // An empty colour array draws neither the fill nor any ring.
            if (colors.length - 1 >= 0 & filled) {
                setColor(colors[colors.length - 1]);
                g.fillRect(x + 2, y + 2, width - 4, height - 4);
            }

            for (int i = 0; i < colors.length - 1; ++i) {
                setColor(colors[i]);
                if (isSmallScreen()) {
                    g.drawRoundRect(x + i, y + i, width - 1 - (i * 2 + 1), height - 1 - (i * 2 + 1), 5, 5);
                } else {
                    g.drawRoundRect(x + i, y + i, width - (i * 2 + 1), height - (i * 2 + 1), 5, 5);
                }
            }

            // The four corners are 10 by 10 cells taken from the corner strip at x 0, 10, 20 and
            // 30, in the order top-left, top-right, bottom-left and bottom-right.
            drawImageRegion(g, x, y, corners, 0, 0, 10, 10);
            drawImageRegion(g, x + width - 10, y, corners, 10, 0, 10, 10);
            drawImageRegion(g, x, y + height - 10, corners, 20, 0, 10, 10);
            drawImageRegion(g, x + width - 10, y + height - 10, corners, 30, 0, 10, 10);


        } else {
            // Without a corner image, the rounded fill is inset by colors.length - 1 so that it
            // sits inside the rings.
            if (colors.length - 1 >= 0 & filled) {
                setColor(colors[colors.length - 1]);
                g.fillRoundRect(x + colors.length - 1, y + colors.length - 1, width - colors.length, height - colors.length, 5, 5);
            }

            for (int i = 0; i < colors.length - 1; ++i) {
                setColor(colors[i]);
                if (isSmallScreen()) {
                    g.drawRoundRect(x + i, y + i, width - 1 - (i * 2 + 1), height - 1 - (i * 2 + 1), 5, 5);
                } else {
                    g.drawRoundRect(x + i, y + i, width - (i * 2 + 1), height - (i * 2 + 1), 5, 5);
                }
            }
        }

    }

    /**
     * A value of 0 draws the button cell at x 50 and 1 draws the cell at x 60. Any other value
     * draws both. isSmallScreen swaps which bottom corner each cell goes to.
     */
    public static void drawScrollArrows(Graphics g, int which) {
        if (which == 0) {
            drawImageRegion(g, isSmallScreen() ? screenWidth - 10 : 0, screenHeight - 10, buttonImage, 50, 0, 10, 10);
        } else if (which == 1) {
            drawImageRegion(g, isSmallScreen() ? 0 : screenWidth - 10, screenHeight - 10, buttonImage, 60, 0, 10, 10);
        } else {
            drawImageRegion(g, isSmallScreen() ? screenWidth - 10 : 0, screenHeight - 10, buttonImage, 50, 0, 10, 10);
            drawImageRegion(g, isSmallScreen() ? 0 : screenWidth - 10, screenHeight - 10, buttonImage, 60, 0, 10, 10);
        }

    }

    /**
     * menuColors[0] is the normal colour, menuColors[1] is the index of the highlighted item and
     * menuColors[2] is its colour. A shadow pass is drawn first, one pixel down and to the right,
     * and the original colour is restored at the end.
     */
    public static void drawMenu(Graphics g, int[] menuColors, String[] items, int x, int y, int lineSpacing, int anchor) {
        int oldColor = g.getColor();
        setColor(12105912);

        int i;
        for (i = 0; i < items.length; ++i) {
            drawText(items[i], x + 1, y + i * lineSpacing + 1, anchor);
        }

        setColor(menuColors[0]);

        for (i = 0; i < items.length; ++i) {
            if (i == menuColors[1]) {
                setColor(menuColors[2]);
            } else {
                setColor(menuColors[0]);
            }

            drawText(items[i], x, y + i * lineSpacing, anchor);
        }

        setColor(oldColor);
    }

    public static void drawColoredString(String str, int x, int y, int anchor, int color) {
        setColor(color);
        drawText(str, x, y, anchor);
    }

    public static void drawText(String str, int x, int y, int anchor) {
        graphics.drawString(str, x, y, anchor);
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Wraps a single string by putting it into a one-element array for wrapLines and copying the
     * resulting Vector into an array.
     */
    public static String[] wrapText(String str, int limit, boolean byCount) {
        Vector lines = wrapLines(new String[]{str}, limit, byCount);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Changes the caller's array: every entry gets '^' appended. Calling this twice on the same
     * array therefore adds a second marker.
     */
    public static Vector wrapLines(String[] texts, int limit, boolean byCount) {
        Vector result = new Vector();

        for (int line = 0; line < texts.length; ++line) {
            int start = 0;
            int width = 0;
            String original = texts[line];
            // '^' marks a forced line break; one is appended to flush the last line
            texts[line] = new StringBuffer(String.valueOf(original)).append('^').toString();

            // Position 0 is never tested, so an empty string (just "^") produces no lines at all.
            for (int pos = 0; pos < texts[line].length(); ++pos) {
                if (pos > 0) {
                    if (byCount) {
                        // In count mode, "abcdefg" with a limit of 3 splits at positions 3 and 6
                        // and at the final '^', giving "abc", "def" and "g". The break test uses
                        // the absolute position rather than the length of the current line, and a
                        // limit of 0 throws an ArithmeticException.
                        if (pos % limit == 0 | texts[line].charAt(pos) == '^') {
                            result.addElement(new String(texts[line].substring(start, pos)));
                            start = pos;
                            if (texts[line].charAt(pos) == '^') {
                                start = pos + 1;
                            }
                        }
                    } else {
                        // In width mode, widths are added from position 1 onward. A line breaks
                        // when its width reaches the limit minus the current character's width.
                        // The character at the break starts the next line, and its width is not
                        // added to the new count.
                        width += font.charWidth(texts[line].charAt(pos));
                        if (width >= limit - font.charWidth(texts[line].charAt(pos)) | texts[line].charAt(pos) == '^') {
                            result.addElement(new String(texts[line].substring(start, pos)));
                            start = pos;
                            if (texts[line].charAt(pos) == '^') {
                                start = pos + 1;
                            }

                            width = 0;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the text between each open character and the next close character. "[a] x [bc]"
     * gives "a" and "bc", and text outside the pairs is dropped. A close character with no new
     * open before it repeats the text since the last open.
     */
    public static String[] splitString(String str, char open, char close) {
        Vector parts = new Vector();
        int start = 0;

        int i;
        for (i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == open) {
                start = i + 1;
            } else if (str.charAt(i) == close) {
                parts.addElement(new String(str.substring(start, i)));
            }
        }

        String[] result = new String[parts.size()];

        for (i = 0; i < parts.size(); ++i) {
            result[i] = (String) parts.elementAt(i);
            log("substring[" + i + "]" + result[i]);
        }

        return result;
    }

    /**
     * Returns 0 whenever max is 0 or less. Otherwise n is max + 1 - min, and min = max gives n =
     * 1. A min of max + 1 makes n zero and throws an ArithmeticException.
     */
    public static int randomInt(int mode, int min, int max) {
        if (max <= 0) {
            return 0;
        } else {
            int result = 0;
            ++max;
            // The unsigned shift makes value non-negative, so mode 0 stays in the range min to
            // max. For example, min 2 and max 5 give n = 4 and results from 2 to 5.
            int value = random.nextInt() >>> 1;
            switch (mode) {
                case 0:
                    result = value % (max - min) + min;
                    break;
                case 1:
                    // Java's remainder takes the sign of the dividend, so this yields results from
                    // -max to -min. For example, min 2 and max 5 give -5 to -2.
                    result = -value % (max - min) - min;
                    break;
                case 2:
                    // The sign of a single draw picks the negative range (-max to -min) or the
                    // positive range (min to max). Any mode other than 0 to 3 returns 0.
                    int signed = random.nextInt();
                    if (signed < 0) {
                        result = signed % (max - min) - min;
                    } else {
                        result = signed % (max - min) + min;
                    }
                    break;
                case 3:

                    // One draw picks the branch and a second draw supplies the remainder. That
                    // remainder can itself be negative, so the two branches' results are not
                    // confined to opposite signs.
                    if (random.nextInt() < 0) {
                        result = random.nextInt() % (max - min) - min;
                    } else {
                        result = random.nextInt() % (max - min) + min;
                    }
            }

            return result;
        }
    }

    /**
     * Selection sort into ascending order, moving the tag with its value so the pairs stay
     * matched. tags must be at least as long as values. Equal values keep no guaranteed order.
     */
    public static void sortByValue(int[] values, byte[] tags) {
        for (int i = 0; i < values.length - 1; ++i) {
            int minValue = values[i];
            byte minTag = tags[i];
            int minIndex = i;

            for (int j = i + 1; j < values.length; ++j) {
                if (values[j] < minValue) {
                    minValue = values[j];
                    minTag = tags[j];
                    minIndex = j;
                }
            }

            values[minIndex] = values[i];
            values[i] = minValue;
            tags[minIndex] = tags[i];
            tags[i] = minTag;
        }

    }

    /**
     * File layout: a u16 rect count, then four unsigned bytes per rect. Next a u16 frame count;
     * per frame, format 2 only adds four bytes for collisionRects and four for attackRects, then a u8 part
     * count and four bytes per part. Last a u16 sequence count; per sequence, a u8 pair count and
     * two bytes per pair. Any error returns null without entering the error state.
     */
    public static SpriteData loadSpriteData(String fileName, int format) {
        DataInputStream in = null;
        try {
            SpriteData data = new SpriteData();
            in = new DataInputStream(data.getClass().getResourceAsStream("/" + fileName));
            int rectCount = in.readUnsignedShort();
            data.modules = new short[rectCount * 4];

            for (int i = 0; i < rectCount; ++i) {
                // Each byte is masked with 255, so module values are 0 to 255. Frame,
                // collisionRects, attackRects and sequence bytes are read raw and stay signed
                // (-128 to 127).
                data.modules[4 * i] = (short) (in.readByte() & 255);
                data.modules[4 * i + 1] = (short) (in.readByte() & 255);
                data.modules[i * 4 + 2] = (short) (in.readByte() & 255);
                data.modules[i * 4 + 3] = (short) (in.readByte() & 255);
            }

            int frameTotal = in.readUnsignedShort();
            data.frames = new byte[frameTotal][];
            if (format == 2) {
                data.collisionRects = new byte[frameTotal][];
                data.attackRects = new byte[frameTotal][];
            }

            for (int i = 0; i < frameTotal; ++i) {
                if (format == 2) {
                    data.collisionRects[i] = new byte[4];
                    // readFully throws EOFException on a truncated file, which ends up in the null
                    // return.
                    in.readFully(data.collisionRects[i], 0, 4);
                    data.attackRects[i] = new byte[4];
                    in.readFully(data.attackRects[i], 0, 4);
                }

                int partCount = in.readUnsignedByte();
                data.frames[i] = new byte[partCount * 4];
                in.readFully(data.frames[i], 0, partCount * 4);
            }

            int sequenceCount = in.readUnsignedShort();
            data.animationLengths = new byte[sequenceCount];
            data.animations = new byte[sequenceCount][];

            for (int i = 0; i < sequenceCount; ++i) {
                int pairCount = in.readUnsignedByte();
                // animationLengths is a byte array, so pair counts above 127 read back negative.
                data.animationLengths[i] = (byte) pairCount;
                data.animations[i] = new byte[pairCount * 2];
                in.readFully(data.animations[i], 0, pairCount * 2);
            }

            in.close();
            System.out.println(fileName + "   ok");
            return data;
        } catch (Exception e) {
            System.out.println("no " + fileName);
            e.printStackTrace();
            try {
                // If the stream was never opened, in is still null, and the NullPointerException
                // from close is swallowed here.
                in.close();
            } catch (Exception closeEx) {
            }
            return null;
        }
    }


    /**
     * True only between the frame where mode 1 clamps the bars at half the screen height (102 on a
     * 204-row screen) and turns them back, and the next drawSlide.
     */
    public final boolean isSlideAtCenter() {
        int center = screenHeight >> 1;
        return this.slideSpeed < 0 & this.slideOffset == center;
    }

    public final void setSlideMode(int mode) {
        this.slideMode = (byte) mode;
    }

    /**
     * True while the bars are still changing. Mode 2 stops the speed at 0, which makes this false
     * while the bars stay drawn.
     */
    public final boolean isSliding() {
        return this.slideSpeed != 0 & this.slideOffset != 0;
    }

    /**
     * Must be called once per frame, because each call advances slideOffset by slideSpeed. Call
     * setSlideMode first. Leaving the mode at 0 resets the offset to 0 and the speed to 6.
     */
    public final void drawSlide(Graphics g) {
        if (this.slideMode != 0) {
            this.slideOffset += this.slideSpeed;
        }

        switch (this.slideMode) {
            case 0:
                this.slideOffset = 0;
                this.slideMode = 0;
                this.slideSpeed = 6;
                break;
            case 1:
                // Mode 1 closes and then reopens. On a 204-row screen the offset runs 6, 12, up to
                // 102, then 108, which is clamped back to 102 with a speed of -6. It then shrinks
                // until it drops below 0 and the mode returns to 0.
                if (this.slideOffset > screenHeight >> 1 & this.slideSpeed > 0) {
                    this.slideOffset = (short) (screenHeight >> 1);
                    this.slideSpeed = -6;
                } else if (this.slideOffset < 0 & this.slideSpeed < 0) {
                    this.slideMode = 0;
                }
                break;
            case 2:
            case 3:
                // Mode 2 grows until it reaches a quarter of the screen height (51 on 204 rows)
                // and then holds. Mode 3 reverses any non-zero offset and ends once it falls to -6
                // or lower.
                if (this.slideOffset >= screenHeight >> 2 & this.slideSpeed > 0 & this.slideMode == 2) {
                    this.slideSpeed = 0;
                } else if (this.slideOffset != 0 & this.slideMode == 3) {
                    this.slideSpeed = -6;
                }

                if (this.slideOffset <= -6 & this.slideSpeed < 0) {
                    this.slideMode = 0;
                }
        }

        int oldColor = g.getColor();
        setColor(0);
        // A zero or negative height draws nothing, so no bars appear when the slide is idle or has
        // just finished.
        g.fillRect(0, 0, screenWidth, this.slideOffset);
        g.fillRect(0, screenHeight - this.slideOffset, screenWidth, this.slideOffset);
        setColor(oldColor);
    }

    /**
     * Tiles 20 px cells, either a two-colour checker or the tile image, from a moving origin. The
     * origin moves 2 px up and to the left on each call.
     */
    public final void drawTiledBackground(Graphics g, int colorA, int colorB, Image tile) {
        int row = 0;

        for (int y = this.scrollY; y < screenHeight; ++row) {
            int column = 0;

            for (int x = this.scrollX; x < screenWidth; ++column) {
                if (tile == null) {
                    if ((column + row & 1) == 0) {
                        g.setColor(colorA);
                    } else {
                        g.setColor(colorB);
                    }

                    g.fillRect(x, y, 20, 20);
                } else {
                    g.drawImage(tile, x, y, 0);
                }

                x += 20;
            }

            y += 20;
        }

        this.scrollX -= 2;
        this.scrollY -= 2;
        // The wrap distance of 200 is ten cells, an even number, so checker parity and tile
        // alignment stay continuous. For example, -202 becomes -2.
        if (this.scrollX < -200) {
            this.scrollX += 200;
        }

        if (this.scrollY < -200) {
            this.scrollY += 200;
        }

    }

    /**
     * Sets both counters to zero and sets whether updateTimer counts seconds.
     */
    public final void resetTimer(boolean enabled) {
        this.secondCounter = 0;
        this.tickCounter = 0;
        this.timing = enabled;
    }

    public final int updateTimer(int step) {
        // The non-short-circuit & means tickCounter advances even while timing is off. With a step
        // of 55, the old count 17 gives 990 and the old count 18 gives 1045, so one second passes
        // every 19 calls.
        if (this.timing & this.tickCounter++ * step + step >= 1000) {
            log("sec " + this.secondCounter);
            // The second count returns to 0 on the call after it has reached 1001, so the values
            // run from 0 to 1001.
            if (this.secondCounter++ > 1000) {
                this.secondCounter = 0;
            }

            this.tickCounter = 0;
        }

        return this.secondCounter;
    }

    /**
     * Draws in two phases. While the loader is working, the progress loops. After loadStep has
     * finished, the progress climbs 4 per paint until it reaches loadingLength, which is the point
     * the loader thread waits for.
     */
    public final void drawLoading(Graphics g) {


        if (this.loadingActive & !this.skipLoading) {
            clearScreen(g, 0);

            // The carrier sprite is one third of loadingImage's width. Frames cycle 0, 1, 2, 1
            // through loadingFrames, and the sprite moves right one pixel per paint, starting at x
            // 11.
            ++this.loadingProgress;

            // 进度条载体随进度移动
            drawImageRegion(g, 10 + (this.loadingProgress + 1), 320 - loadingImage.getHeight() - 10, loadingImage, this.loadingFrames[this.loadingProgress % this.loadingFrames.length] * (loadingImage.getWidth() / 3), 0, loadingImage.getWidth() / 3, 100);
            drawProgressBar(g, 0, 319, this.loadingProgress, screenWidth, 1, this.loadingLength);
            // The progress wraps back to 0 after it reaches loadingLength, so the bar keeps
            // looping for as long as the loading step takes.
            if (this.loadingProgress > this.loadingLength - 1) {
                this.loadingProgress = 0;
            }

        } else if (!this.loadingActive & this.loadingProgress < this.loadingLength) {
            // Advances 4 per paint even when skipLoading hides the drawing, so that the loader's
            // completion check still gets to loadingLength.
            this.loadingProgress += 4;
            if (!this.skipLoading) {
                clearScreen(g, 0);

                // 进度条载体随进度移动
                drawImageRegion(g, 10 + (this.loadingProgress + 1), 320 - loadingImage.getHeight() - 10, loadingImage, this.loadingFrames[this.loadingProgress % this.loadingFrames.length] * (loadingImage.getWidth() / 3), 0, loadingImage.getWidth() / 3, 100);
                drawProgressBar(g, 0, 319, this.loadingProgress, screenWidth, 1, this.loadingLength);
            }
        }

    }

    /**
     * Only the first error is recorded. Later calls do nothing until something moves state away
     * from 14, which keeps the message and lastState from the original failure.
     */
    public static void showError(Exception error, String context) {
        if (state != 14) {
            lastState = state;
            errorMessage = context + "出错提示" + error.toString();
            System.out.println(errorMessage);
            error.printStackTrace();
            state = 14;
        }

    }

    /**
     * Wraps the stored error message by pixel width to the screen width and draws it in white, one
     * line per lineHeight, starting at y 10.
     */
    public static void drawError() {
        String[] lines = wrapText(errorMessage, screenWidth, false);

        for (int i = 0; i < lines.length; ++i) {
            drawColoredString(lines[i], 0, 10 + i * lineHeight, 0, 16777215);
        }

    }

    /**
     * mainThread is static, so while it is set, a second call on any instance does nothing.
     */
    public final void startThread() {
        if (mainThread == null) {
            this.threadState = 1;
            mainThread = new Thread(this);
            log("mainThreadRuning");
            mainThread.start();
        }
    }

    /**
     * Clearing mainThread lets startThread start a new loop thread later. The old loop exits after
     * finishing its current frame.
     */
    public final void stopThread() {
        this.threadState = 0;
        mainThread = null;
    }

    /**
     * The anonymous Runnable's initializer resets the loading fields and starts its own thread as
     * soon as it is constructed. When loading finishes, state becomes stepId.
     */
    public final void startLoading(final int stepId, final boolean skip) {
        new Runnable() {
            public byte step;
            public int endState;

            {
                GameCanvasBase.this.initDone = false;
                GameCanvasBase.this.loadingActive = true;
                GameCanvasBase.this.skipLoading = skip;
                GameCanvasBase.this.loadingProgress = 0;
                this.step = (byte) stepId;
                this.endState = stepId;
                (new Thread(this)).start();
                System.out.println("\tStart");
            }



            public final void run() {
                // The thread keeps looping without sleeping until initDone. Once loadStep returns,
                // it waits for drawLoading to raise the progress to loadingLength, or for
                // skipLoading to be set.
                while (!GameCanvasBase.this.initDone) {
                    if (GameCanvasBase.this.loadingActive) {
                        try {
                            log("\tOk1");
                            // Runs on the loader thread, concurrently with the main loop. If
                            // loadStep throws, the error state is entered and loadingActive stays
                            // true.
                            GameCanvasBase.this.loadStep(this.step);
                            Thread.sleep(15L);
                            GameCanvasBase.this.loadingActive = false;
                            // Adds 10 to the progress, but only if that leaves it at least 10
                            // short of the end, so the last stretch is always left for drawLoading
                            // to fill.
                            if (GameCanvasBase.this.loadingProgress < GameCanvasBase.this.loadingLength - 10) {
                                GameCanvasBase.this.loadingProgress += 10;
                            }
                        } catch (Exception e) {
                            showError(e, "\t!!iniRun");
                        }
                    } else if (!GameCanvasBase.this.loadingActive & GameCanvasBase.this.loadingProgress >= GameCanvasBase.this.loadingLength) {
                        // loadingLength goes back to 180 and state is set directly to the target.
                        // The current player is restarted with loop count -1, which tells the
                        // player to loop indefinitely, when musicLoops is 1.
                        GameCanvasBase.this.initDone = true;
                        GameCanvasBase.this.loadingLength = 180;
                        GameCanvasBase.this.setStaticState((byte) this.endState);
                        if (GameCanvasBase.musicPlayer != null) {
                            GameCanvasBase.this.playMusic(-1, GameCanvasBase.this.musicLoops);
                        }

                        System.out.println("\tOk true");
                    } else if (GameCanvasBase.this.skipLoading) {
                        GameCanvasBase.this.initDone = true;
                        GameCanvasBase.this.loadingLength = 180;
                        GameCanvasBase.this.setStaticState((byte) this.endState);
                        if (GameCanvasBase.musicPlayer != null) {
                            GameCanvasBase.this.playMusic(-1, GameCanvasBase.this.musicLoops);
                        }

                        System.out.println("\tisLEnd true");
                    }
                }

            }
        };
    }



    /**
     * Works exactly like startLoading, except that when loading finishes the state becomes
     * nextState instead of stepId.
     */
    public final void startLoadingTimed(final int stepId, final int nextState, final boolean skip) {
        new Runnable() {
            public byte step;
            public int endState;

            {
                GameCanvasBase.this.initDone = false;
                GameCanvasBase.this.loadingActive = true;
                GameCanvasBase.this.skipLoading = skip;
                GameCanvasBase.this.loadingProgress = 0;
                this.step = (byte) stepId;
                this.endState = nextState;
                (new Thread(this)).start();
                System.out.println("\tStart");
            }



            public final void run() {
                while (!GameCanvasBase.this.initDone) {
                    if (GameCanvasBase.this.loadingActive) {
                        try {
                            log("\tOk1");
                            GameCanvasBase.this.loadStep(this.step);
                            Thread.sleep(15L);
                            GameCanvasBase.this.loadingActive = false;
                            if (GameCanvasBase.this.loadingProgress < GameCanvasBase.this.loadingLength - 10) {
                                GameCanvasBase.this.loadingProgress += 10;
                            }
                        } catch (Exception e) {
                            showError(e, "\t!!iniRun");
                        }
                    } else if (!GameCanvasBase.this.loadingActive & GameCanvasBase.this.loadingProgress >= GameCanvasBase.this.loadingLength) {
                        GameCanvasBase.this.initDone = true;
                        GameCanvasBase.this.loadingLength = 180;
                        GameCanvasBase.this.setStaticState((byte) this.endState);
                        if (GameCanvasBase.musicPlayer != null) {
                            GameCanvasBase.this.playMusic(-1, GameCanvasBase.this.musicLoops);
                        }

                        System.out.println("\tOk true");
                    } else if (GameCanvasBase.this.skipLoading) {
                        GameCanvasBase.this.initDone = true;
                        GameCanvasBase.this.loadingLength = 180;
                        GameCanvasBase.this.setStaticState((byte) this.endState);
                        if (GameCanvasBase.musicPlayer != null) {
                            GameCanvasBase.this.playMusic(-1, GameCanvasBase.this.musicLoops);
                        }

                        System.out.println("\tisLEnd true");
                    }
                }

            }
        };
    }

    /**
     * Does nothing unless debugEnabled is set. Otherwise it prints the message and appends it to
     * the debug console.
     */
    public static void log(String message) {
        if (debugEnabled) {

            System.out.println(message);
            appendDebug(message);
        }

    }

    public static void logPrint(String message) {
        if (debugEnabled) {

            System.out.print(message);
            appendDebug(message);
        }

    }

    /**
     * Each message ends with '^', the same marker that wrapLines treats as a forced break. The
     * accumulated text is cleared once the console reports more than 100 pages.
     */
    public static void appendDebug(String message) {
        if (debugConsole != null) {
            debugConsole.text += message + "^";
            debugConsole.initPaged(debugConsole.text, 4, 10, 9, screenWidth, 16711680, false);
            if (debugConsole.pages.length > 100) {
                debugConsole.text = "";
            }
        }

    }

    /**
     * The content type is chosen from the file extension in lower or upper case only, so an
     * extension in mixed case leaves it null. Any failure, including a missing control, enters the
     * error state.
     */
    public final void loadMusic(String fileName) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + fileName);
            String contentType = null;
            if (hasSuffix(fileName, "mid") | hasSuffix(fileName, "MID")) {
                contentType = "audio/midi";
            } else if (hasSuffix(fileName, "wav") | hasSuffix(fileName, "WAV")) {
                contentType = "audio/x-wav";
            } else if (hasSuffix(fileName, "mp3") | hasSuffix(fileName, "MP3")) {
                contentType = "audio/mpeg";
            }

            log("fileName[i] " + fileName + "  " + contentType);
            // Only one player is kept. The previous one is closed before it is replaced.
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            musicPlayer = Manager.createPlayer(in, contentType);
            musicPlayer.realize();
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100.
            volumeControl.setLevel(99);
        } catch (Exception e) {
            showError(e, "mus");
        }

    }

    public static final boolean hasSuffix(String str, String suffix) {
        return str.endsWith(suffix);
    }

    /**
     * Always stops the player first. It then starts again only when enabled is 1, and any other
     * value leaves the music stopped. A loop count of -1 means loop indefinitely.
     */
    public final void playMusic(int loopCount, int enabled) {
        try {
            if (musicPlayer == null) {
                return;
            }

            stopMusic();
            if (enabled == 1) {
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
            } else {
                stopMusic();
            }
        } catch (Exception e) {
            showError(e, "pl");
        }

    }

    /**
     * Returns true only when a player was actually running and has been stopped. A player that is
     * missing or not started returns false.
     */
    public static boolean stopMusic() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED) {
                    log("STOP");

                    musicPlayer.stop();
                    if (isSmallScreen()) {
                        musicPlayer.deallocate();
                        log("deallocate()");
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            showError(e, "soundStop");
        }

        return false;
    }

    /**
     * Record i is stored under ID i + 1. If getRecord on that ID succeeds, the record is
     * overwritten; if it throws, a new record is added. On success statusText becomes
     * statusMessages[1], and on failure statusMessages[2].
     */
    public final void saveRecords(String[] records) {
        if (this.saveRequested == 1) {
            try {
                this.recordStore = RecordStore.openRecordStore("rs_name", true);

                for (int i = 0; i < records.length; ++i) {
                    boolean exists = false;

                    try {
                        this.recordStore.getRecord(i + 1);
                        exists = true;
                    } catch (Exception e) {
                    }

                    if (!exists) {
                        // getBytes uses the platform default encoding, and loadRecords decodes
                        // with new String, which uses the same default.
                        this.recordStore.addRecord(records[i].getBytes(), 0, records[i].getBytes().length);
                    } else {
                        this.recordStore.setRecord(i + 1, records[i].getBytes(), 0, records[i].getBytes().length);
                    }
                }

                this.recordStore.closeRecordStore();
                log("S vOk");

                this.statusText = statusMessages[1];
                this.saveRequested = 0;
            } catch (Exception e) {
                this.statusText = statusMessages[2];
                showError(e, this.statusText);
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception closeEx) {
                }
                this.saveRequested = 0;
            }

        }
    }

    /**
     * Opens the store with create set to true, so checking creates an empty "rs_name" store if
     * none exists. Any exception is reported as false.
     */
    public static boolean hasSavedRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("rs_name", true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            } else {
                store.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each record is a string of fields, each field followed by fieldSeparator. On any failure the
     * error state is entered and whatever was filled so far is returned.
     */
    public final String[][] loadRecords() {
        if (!hasSavedRecords()) {
            return null;
        } else {
            try {
                this.recordStore = RecordStore.openRecordStore("rs_name", false);
                int numRecords = this.recordStore.getNumRecords();
                this.savedRecords = new String[numRecords][];

                for (int i = 0; i < numRecords; ++i) {
                    byte[] record = this.recordStore.getRecord(i + 1);
                    String rest = new String(record);
                    byte fieldCount = 0;
                    int pos = 0;

                    // Counts separators found from index 1 onward. For "10|20|" the separators at
                    // 2 and 5 give 2 fields.
                    while (pos != -1) {
                        if ((pos = rest.indexOf(this.fieldSeparator, pos + 1)) != -1) {
                            ++fieldCount;
                        }
                    }

                    this.savedRecords[i] = new String[fieldCount];
                    int field = 0;
                    int separatorIndex;
                    int nextIndex;

                    // Peels off one field at a time. "10|20|" gives "10", then rest becomes "20|",
                    // giving "20", then rest is empty. A separator at index 0 (an empty field)
                    // ends the loop, and the remaining slots stay null.
                    for (; (separatorIndex = rest.indexOf(this.fieldSeparator)) > 0; rest = rest.substring(nextIndex + 1)) {
                        String value = rest.substring(0, separatorIndex);
                        nextIndex = rest.indexOf(this.fieldSeparator);
                        ++field;
                        this.savedRecords[i][field - 1] = value;
                    }
                }

                this.recordStore.closeRecordStore();
            } catch (Exception e) {
                showError(e, "Lo D");
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }

            return this.savedRecords;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric field. Indices that
     * are out of range throw as well.
     */
    public final int getRecordInt(int record, int field) {
        return parseIntValue(this.savedRecords[record][field]);
    }

    public static int parseIntValue(String str) {
        return Integer.parseInt(str);
    }

    /**
     * Returns a menu cursor with wraparound. handleKey moves it by stepSize, and isSelectKey
     * accepts key 5 or keypad 5.
     */
    public final KeyHandler createKeyHandler() {
        return new KeyHandler() {
            public final void reset() {
                this.selected = 0;
            }

            // Keys 1 or keypad 2 move up and keys 2 or keypad 8 move down.
            public final void handleKey(int key, int maxIndex, int stepSize) {

                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        this.move(0, maxIndex, stepSize);
                        break;
                    case 2:
                    case KEY_NUM8:
                        this.move(1, maxIndex, stepSize);
                }

            }

            public final boolean isSelectKey(int key) {
                return key == 5 | key == KEY_NUM5;
            }

            // Wraps to the far end instead of stepping by a remainder. For example, with selected
            // 1 and stepSize 2, moving up gives -1, which becomes maxIndex, and moving past
            // maxIndex gives 0.
            private void move(int direction, int maxIndex, int stepSize) {
                if (direction == 0) {
                    this.selected -= stepSize;
                    if (this.selected < 0) {
                        this.selected = (byte) maxIndex;
                    }
                } else if (direction == 1) {
                    this.selected += stepSize;
                    if (this.selected > (byte) maxIndex) {
                        this.selected = 0;
                    }
                }

            }
        };
    }

    /**
     * Runs when the canvas is hidden. It saves the current state in lastState, stops the music and
     * enters state 8, doing this only once until the state changes again.
     */
    public void hideNotify() {
        if (state != 8) {
            lastState = state;
            if (musicPlayer != null) {
                this.playMusic(-1, 0);
            }

            state = 8;
        }

    }


    public void showNotify() {

    }


    /**
     * The first key press is held as pending. The same key arriving again (with no lastKey) is
     * promoted to lastKey. Once a key is latched, a different pending key clears everything.
     */
    public final void handleKey(int key) {
        if (this.pendingKey == 0) {
            this.pendingKey = key;
            this.pressTicks = 0;
        } else if (this.lastKey == 0 & this.pendingKey == key) {
            this.pendingKey = 0;
            this.lastKey = key;
        } else if (this.lastKey != 0 & this.pendingKey != 0 & this.pendingKey != this.lastKey) {
            this.resetKeys();
        }


    }

    /**
     * The post-increment lets the pending key survive four frames. On the fifth frame with
     * pressTicks at 4, all three key fields are cleared.
     */
    public final void checkKeyHold() {
        if (this.pendingKey != 0 & this.pressTicks++ >= 4) {
            this.resetKeys();
            System.out.println("updat reste");
        }
    }

    /**
     * Clears all three key-filter fields together so they cannot get out of step with each other.
     */
    public final void resetKeys() {
        this.pendingKey = 0;
        this.pressTicks = 0;
        this.lastKey = 0;
    }

    /**
     * Takes edges as left, top, right and bottom, inclusive. For example, boxes ending at x 10 and
     * starting at x 10 touch, and that counts as overlapping.
     */
    public static boolean rectsOverlapCorners(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (left2 > right1) {
            return false;
        } else if (left1 > right2) {
            return false;
        } else if (top2 > bottom1) {
            return false;
        } else {
            return top1 <= bottom2;
        }
    }

    /**
     * Tests the target's collisionRects box against the attacker's attackRects box, each for that actor's
     * current frame and shifted by its position. Both actors need data loaded with format 2.
     */
    public static boolean spritesCollide(Actor target, Actor attacker) {
        // Any of those four flags on either actor makes this return false without looking at the
        // rectangles. The rectangle bytes are signed offsets from each actor's position.
        if (attacker.paused | target.paused | attacker.dirty | target.dirty) {
            return false;
        } else {
            return rectsOverlapCorners(target.data.collisionRects[target.frameState[0]][0] + target.posX, target.data.collisionRects[target.frameState[0]][1] + target.posY, target.data.collisionRects[target.frameState[0]][2] + target.posX, target.data.collisionRects[target.frameState[0]][3] + target.posY, attacker.data.attackRects[attacker.frameState[0]][0] + attacker.posX, attacker.data.attackRects[attacker.frameState[0]][1] + attacker.posY, attacker.data.attackRects[attacker.frameState[0]][2] + attacker.posX, attacker.data.attackRects[attacker.frameState[0]][3] + attacker.posY);
        }
    }

    /**
     * Returns false if either actor has its active flag set. Otherwise each box is built from its
     * hitbox as x, y, width and height, with the x placement depending on direction.
     */
    public static boolean boxesCollide(Actor first, Actor second) {
        if (first.active | second.active) {
            return false;
        } else {
            // For example, posX 100 with hitbox {5, 0, 20, 30} gives a left edge of 75 when
            // direction is 1 and 85 otherwise.
            return rectsOverlapSize(first.direction == 1 ? first.posX - first.hitbox[0] - first.hitbox[2] : first.posX + first.hitbox[0] - first.hitbox[2], first.posY + first.hitbox[1] - first.hitbox[3], first.hitbox[2], first.hitbox[3], second.direction == 1 ? second.posX - second.hitbox[0] - second.hitbox[2] : second.posX + second.hitbox[0] - second.hitbox[2], second.posY + second.hitbox[1] - second.hitbox[3], second.hitbox[2], second.hitbox[3]);
        }
    }

    /**
     * Takes each box as origin and size, with edges inclusive. A gap is reported only when one box
     * lies strictly past the other's far edge on some axis.
     */
    public static boolean rectsOverlapSize(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (y2 + height2 < y1 | y2 > y1 + height1 | x2 + width2 < x1 | x2 > x1 + width1) {
            return false;
        }
        return true;
    }

    /**
     * Sets the state without recording prevState, unlike setState. It is used by the loader thread
     * when loading finishes.
     */
    public static void setStaticState(byte newState) {
        state = newState;
    }

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Some fonts report zero width, so a width of 16 is used when the CJK glyph measures 0 or
        // less. The line height likewise falls back to that width plus 2.
        cjkCharWidth = font.charWidth('中') <= 0 ? 16 : font.charWidth('中');
        defaultCharWidth = cjkCharWidth;
        lineHeight = font.getHeight() <= 0 ? cjkCharWidth + 2 : font.getHeight();
        colorPalette = new int[]{7289368, 11491874, 14392886, 14392886};
        random = new Random(System.currentTimeMillis());
        // Loaded during class initialisation, before any canvas exists. drawLoading draws it with
        // no null check, so the image must be present.
        loadingImage = loadImage("load.png");
        statusMessages = new String[]{"正在保存", "保存成功", "保存失败", "读取成功", "数据出错"};
    }
}
