/*
 * Holds one message box at a time. show fills the fields and opens it. Game2 calls update each
 * tick before the screen's update, and paint after the screen has painted. isDone tells callers
 * when the box has gone. A key the box uses is cleared, so the same press cannot also reach the
 * screen below in that tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The message box over the screen. Confirm closes it; with choices such as "是|否", up and down
 * pick one first and choice keeps it. An autoClose box also closes by itself after 2 seconds.
 */
public final class Dialog {
    private boolean open;
    /**
     * The portrait is icon face + 40; a value below zero shows no portrait.
     */
    private int face;
    private int side;
    private String text;
    private String[] choices;
    private boolean autoClose;
    /**
     * Counts ticks since show. With autoClose and, say, 20 ticks a second, the box closes on tick
     * 41.
     */
    private int timer;
    private int choice;

    public void show(int face, int side, String text, String choices, boolean autoClose) {
        this.open = true;
        this.face = face;
        this.side = side;
        this.text = text;
        this.choices = choices == null ? null : Utils.split(choices, '|');
        this.autoClose = autoClose;
        this.timer = 0;
        this.choice = 0;
    }

    /** True when no box is open. */
    public boolean isDone() {
        return !open;
    }

    public void update() {
        if (!open) {
            return;
        }
        timer++;
        if (choices != null && Input.isPressed(2)) {
            Input.clear();
            // Adding length - 1 steps back without going negative: with 3 choices, 0 wraps to 2.
            choice = (choice + choices.length - 1) % choices.length;
        } else if (choices != null && Input.isPressed(3)) {
            Input.clear();
            choice = (choice + 1) % choices.length;
        } else if (Input.isPressed(0) || Input.isPressed(6) || Input.isPressed(1)) {
            // The right soft key selects the final choice before closing.
            if (Input.isPressed(1) && choices != null) {
                choice = choices.length - 1;
            }
            Input.clear();
            open = false;
        } else if (autoClose && timer > Config.ticksPerSecond * 2) {
            open = false;
        }
    }

    public void paint(Graphics g) {
        if (!open) {
            return;
        }
        int w = Config.screenWidth - 8;
        // Leaves room for at least two text lines, or one row per choice when there are more.
        int lines = Math.max(2, choices == null ? 0 : choices.length);
        int h = lines * Config.lineHeight + 10;
        int y = Config.screenHeight - h - 4;
        g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
        Utils.drawPanel(g, 4, y, w, h, 0);
        int textX = 10;
        Sprite icon = face < 0 ? null : FontCache.getIcon(face + 40);
        if (icon != null) {
            icon.draw(g, side == 0 ? 8 : w - icon.getWidth(), y + 5);
            textX = side == 0 ? icon.getWidth() + 12 : 10;
        }
        // The text gets the width left after the margins, the portrait and a 40-pixel column that
        // holds the choices at the right.
        int textWidth = w - 12 - (icon == null ? 0 : icon.getWidth()) - (choices == null ? 0 : 40);
        Utils.drawText(text, textWidth, 0, lines, g, textX, y + 5);
        for (int i = 0; choices != null && i < choices.length; i++) {
            int rowY = y + 5 + i * Config.lineHeight;
            if (i == choice) {
                g.setColor(0x8FB0E0);
                g.fillRect(w - 40, rowY, 38, Config.lineHeight);
            }
            Utils.drawText(choices[i], 0, 0, 1, g, w - 34, rowY);
        }
        Utils.drawPanelOutline(g, 4, y, w, h, 0, 0);
    }
}
