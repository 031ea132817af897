/*
 * Draws one frame of a strip or grid image. It clips to a frame-sized rectangle at the target
 * point, shifts the whole image so the wanted frame falls inside that rectangle, then restores the
 * caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of equal size, in rows from the top left.
 */
public final class Sprite {
    private Image image;
    private int width;
    private int height;
    private int columns;

    public Sprite(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        // An image narrower than one frame still counts as one column, so the division in draw
        // never divides by zero.
        this.columns = Math.max(1, image.getWidth() / width);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, 0, x, y);
    }

    public void draw(Graphics g, int frame, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // With 16x16 frames on a 64-wide image, there are 4 columns, so frame 5 sits in column 1,
        // row 1, and the image is drawn 16 pixels left of x and 16 pixels above y.
        g.drawImage(image, x - frame % columns * width, y - frame / columns * height, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
