/*
 * Moves a sprite one pixel left on each draw across an area of tilesW by tilesH 16-pixel tiles and
 * wraps it back to the right edge. It draws the sprite only when, after the caller's offset, the
 * sprite overlaps the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingSprite {
    private Sprite sprite;

    private int x;
    private int y;
    private int wrapWidth;

    public FloatingSprite(Sprite sprite, int tilesW, int tilesH, int variant) {
        this.sprite = sprite;
        // variant picks the starting quadrant in bands of five: 0–4 top-left, 5–9 bottom-right,
        // 10–14 bottom-left and 15–19 top-right. With tilesW 20 the halves split at x 160.
        if (variant < 5) {
            x = Utils.randomRange(0, tilesW * 16 / 2);
            y = Utils.randomRange(0, tilesH * 16 / 2);
        }
        if (variant >= 5 && variant < 10) {
            x = Utils.randomRange(tilesW * 16 / 2, tilesW * 16);
            y = Utils.randomRange(tilesH * 16 / 2, tilesH * 16);
        }
        if (variant >= 10 && variant < 15) {
            x = Utils.randomRange(0, tilesW * 16 / 2);
            y = Utils.randomRange(tilesH * 16 / 2, tilesH * 16);
        }
        if (variant >= 15 && variant < 20) {
            x = Utils.randomRange(tilesW * 16 / 2, tilesW * 16);
            y = Utils.randomRange(0, tilesH * 16 / 2);
        }
        wrapWidth = tilesW * 16;
    }
    
    public final void drawWrapping(Graphics graphics, int offsetX, int offsetY) {
        // Movement happens inside the draw call, so calling it more than once per frame makes the
        // sprite drift faster.
        x--;
        if(this.x + this.sprite.getWidth() <= 0) {
        	x = wrapWidth;
        }
        if(x + sprite.getWidth() + offsetX >= 0 && x + offsetX <= Config.canvasWidth && y + offsetY + sprite.getHeight() >= 0 && y + offsetY <= Config.canvasHeight) {
        	sprite.draw(graphics, x + offsetX, y + offsetY);
        }
    }
}
