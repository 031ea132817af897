package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen and text metrics. The screens are laid out for a 240x320 canvas, which fills the
 * screen, so no clip or offset is applied unless a device turns them on.
 */
public final class Config {
    public static final int ticksPerSecond = 20;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int canvasWidth = 240;
    public static int canvasHeight = 320;

    public static boolean useClipping;
    public static boolean offsetEnabled;
    public static int offsetX;
    public static int offsetY;
    public static boolean highlight = true;

    public static boolean touchScreen;
    public static boolean hasKeys = true;

    public static int fontHeight = 16;
    public static int fontWidth = 16;
    public static int lineGap = 4;
    public static int lineHeight = fontHeight + lineGap;
    public static int charAdvance = fontHeight + 2;
    /** The room of one character, which labels leave before what follows them. */
    public static int padding = 16;
    public static int arrowDelay = 5;
    /** The y of the soft key labels. */
    public static int softKeys = 320;

    /** Takes the metrics of the canvas and the phone's font. */
    public static void init(int width, int height, boolean pointer) {
        Font font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        fontWidth = font.charWidth('\u4e00');
        padding = fontWidth;
        lineHeight = fontHeight + lineGap;
        charAdvance = fontHeight + 2;
        canvasWidth = width;
        canvasHeight = height;
        softKeys = height;
        touchScreen = pointer;
        // A touch phone without a keypad says so in this system property.
        hasKeys = !"None".equals(System.getProperty("com.nokia.keyboard.type"));
        offsetX = (width - screenWidth) / 2;
        offsetY = (height - screenHeight) / 2;
        offsetEnabled = offsetX != 0 || offsetY != 0;
    }

    public static void beginClip(Graphics g) {
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void endClip(Graphics g) {
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public static void beginOffset(Graphics g) {
        g.translate(offsetX, offsetY);
    }

    public static void endOffset(Graphics g) {
        g.translate(-offsetX, -offsetY);
    }
}
