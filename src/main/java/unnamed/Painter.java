/*
 * Static drawing helpers for framed panels, border lines, shadowed text and glyphs from the
 * "ascii" sprite sheet. Each routine that draws brackets its work with saveState and restoreState,
 * which record the Graphics color and clip, open the clip to the whole canvas, and put both back
 * afterwards. drawBackdrop and drawTextBox reuse the shared rect array as scratch space, and
 * drawBorderLines shrinks the box it is given in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

	/**
	 * Scratch box of x, y, width and height. After a call it holds the last shrunken rectangle,
	 * not the caller's input.
	 */
	public static int[] rect = new int[4];
    private static int depth = 0;
    /**
     * There are only two save slots, so saved states can nest at most two deep. drawTextBox
     * calling drawBorderLines, and drawBackdrop calling fillRectWithColor, each use both slots.
     */
    private static int[] savedColor = new int[2];
    private static int[][] savedClip = new int[2][4];

    private static void fillRectWithColor(Graphics graphics, int[] box, int color) {
        saveState(graphics);
        graphics.setColor(color);
        graphics.fillRect(box[0], box[1], box[2], box[3]);
        restoreState(graphics);
    }

    // flags: 1 左边, 2 右边, 4 上边, 8 下边
    public static void drawBorderLines(Graphics graphics, int[] box, int[] steps, int flags) {
        if (flags == 0) { return; }
        saveState(graphics);
        int length = steps.length;
        // steps holds triples of color, dx and dy. A negative color skips drawing for that step
        // but the box still moves inward; for example box {10,20,100,50} with dx 1 and dy 1
        // becomes {11,21,98,48}.
        for (int i = 0; i < length; i += 3) {
            if (steps[i] >= 0) {
                graphics.setColor(steps[i]);
                // Lines use inclusive end points, so the right and bottom edges sit at x + w - 1
                // and y + h - 1.
                if ((flags & 0x1) != 0) { graphics.drawLine(box[0], box[1], box[0], box[3] + box[1] - 1); }
                if ((flags & 0x2) != 0) { graphics.drawLine(box[2] + box[0] - 1, box[1], box[2] + box[0] - 1, box[3] + box[1] - 1); }
                if ((flags & 0x4) != 0) { graphics.drawLine(box[0], box[1], box[2] + box[0] - 1, box[1]); }
                if ((flags & 0x8) != 0) { graphics.drawLine(box[0], box[3] + box[1] - 1, box[2] + box[0] - 1, box[3] + box[1] - 1); }
            }
            int dx = steps[i + 1];
            int dy = steps[i + 2];
            box[0] += dx;
            box[1] += dy;
            box[2] -= 2 * dx;
            box[3] -= 2 * dy;
        }
        restoreState(graphics);
    }

    /**
     * The saved values live in one static slot per nesting level, so a nested call, such as
     * drawBorderLines inside drawTextBox, keeps what the outer call saved.
     */
    private static void saveState(Graphics graphics) {
        savedColor[depth] = graphics.getColor();
        savedClip[depth][0] = graphics.getClipX();
        savedClip[depth][1] = graphics.getClipY();
        savedClip[depth][2] = graphics.getClipWidth();
        savedClip[depth][3] = graphics.getClipHeight();
        depth++;
        // Opening the clip to the full canvas lets the helpers draw outside whatever clip the
        // caller had set; restoreState puts that clip back.
        graphics.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
    }

    private static void restoreState(Graphics graphics) {
        depth--;
        graphics.setColor(savedColor[depth]);
        graphics.setClip(savedClip[depth][0], savedClip[depth][1], savedClip[depth][2], savedClip[depth][3]);
    }

    public static void drawBackdrop(Graphics graphics, int x, int y, int w, int h) {
        saveState(graphics);
        int length = PaletteData.backdropSteps.length;
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
        for (int s = 0; s < length; s += 3) {
            // Here a color of 0 also skips the fill, whereas drawBorderLines draws any color of 0
            // or more.
            if (PaletteData.backdropSteps[s] > 0) {
                fillRectWithColor(graphics, rect, PaletteData.backdropSteps[s]);
            }
            int dx = PaletteData.backdropSteps[s + 1];
            int dy = PaletteData.backdropSteps[s + 2];
            rect[0] += dx;
            rect[1] += dy;
            rect[2] -= 2 * dx;
            rect[3] -= 2 * dy;
        }
        restoreState(graphics);
    }

    public static void drawTextBox(Graphics graphics, int x, int y, int w, int h, int style) {
        saveState(graphics);
        Sprite border;
        int cornerW = (border = Assets.getSprite("textborder")).getWidth();
        int cornerH = border.getHeight();
        // The vertical edges are inset 3 pixels on each side and stop one corner height short of
        // the top and bottom. Flags 3 selects the left and right lines.
        rect[0] = x + 3;
        rect[1] = y + cornerH;
        rect[2] = w - 6;
        rect[3] = h - cornerH * 2;
        drawBorderLines(graphics, rect, PaletteData.verticalEdges, 3);
        rect[0] = x + cornerW;
        rect[1] = y;
        rect[2] = w - cornerW * 2;
        rect[3] = h;
        // Flags 12 selects the top and bottom lines, which span the gap between the corner
        // sprites.
        drawBorderLines(graphics, rect, PaletteData.horizontalEdges, 12);
        // Only style 0 draws the four corner frames; any other style leaves the corners empty.
        switch(style) {
            case 0:
                border.draw(graphics, 0, x + 3, y);
                border.draw(graphics, 1, x + w - cornerW - 3, y);
                border.draw(graphics, 2, x + 3, y + h - cornerH);
                border.draw(graphics, 3, x + w - cornerW - 3, y + h - cornerH);
                break;
        }
        restoreState(graphics);
    }

    public static void drawCharShadowed(Graphics graphics, char ch, int x, int y, boolean shadow) {
        saveState(graphics);
        if (shadow) {
            int color = graphics.getColor();
            // The shadow is the same glyph drawn one pixel up, down, left and right in a dark
            // color, followed by the glyph in the caller's color.
            graphics.setColor(0x1A2D4D);
            graphics.drawChar(ch, x, y + 1, 0);
            graphics.drawChar(ch, x, y - 1, 0);
            graphics.drawChar(ch, x + 1, y, 0);
            graphics.drawChar(ch, x - 1, y, 0);
            graphics.setColor(color);
        }
        graphics.drawChar(ch, x, y, 0);
        restoreState(graphics);
    }

    public static void drawStringShadowed(Graphics graphics, String text, int x, int y, boolean shadow) {
        saveState(graphics);
        if (shadow) {
            int color = graphics.getColor();
            graphics.setColor(0x1A2D4D);
            graphics.drawString(text, x, y + 1, 0);
            graphics.drawString(text, x, y - 1, 0);
            graphics.drawString(text, x + 1, y, 0);
            graphics.drawString(text, x - 1, y, 0);
            graphics.setColor(color);
        }
        graphics.drawString(text, x, y, 0);
        restoreState(graphics);
    }

    public static final boolean drawAsciiChar(char ch, Graphics graphics, int x, int y) {
        if (ch >= '!' && ch <= '\u00FF') {
            // Frame numbers start at '!' (33), so '!' is frame 0. A 16-pixel glyph is centered in
            // the font height, so fontHeight 20 shifts it down 2. Characters outside the range,
            // such as space, draw nothing and return false.
            Assets.getSprite("ascii").draw(graphics, ch - 33, x, y + (Config.fontHeight - 16) / 2);
            return true;
        }
        return false;
    }
}
