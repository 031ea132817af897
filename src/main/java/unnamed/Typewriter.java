/*
 * Reveals text one character at a time in vertical columns that run top to bottom, with each new
 * column to the left of the last. The call order is begin, one addLine per column (up to
 * maxLines), then layout; after that, advance runs each tick and render each frame. layout
 * increments the owner's busyCount and modalCount, and close, reached only from advance,
 * decrements them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Typewriter {
    public Game2 owner;
    public StringBuffer text;
    public int x;
    public int y;
    public int lineIndex;
    public int lineCount;
    public int[] lineLengths;
    public int charInLine;
    public int charIndex;
    public int speed;
    public int delayCounter;
    public boolean finished;
    public boolean active;
    
    private int drawX;
    private int drawY;
    private boolean dirty = false;

    public Typewriter(Game2 owner) {
        this.owner = owner;
        active = false;
    }

    public final void begin(int maxLines, int speed) {
        lineCount = 0;
        // Calling addLine more than maxLines times throws ArrayIndexOutOfBoundsException on this
        // array.
        lineLengths = new int[maxLines];
        this.speed = speed;
        text = new StringBuffer();
        lineIndex = 0;
        charIndex = 0;
        charInLine = 0;
        finished = false;
    }

    /**
     * Block width is column count times lineHeight, and height is the longest line times
     * charAdvance. A canvas width of 240 with blockWidth 60 gives startX 150.
     */
    public final void layout() {
        int maxLength = 0;
        for (int li = 0; li < lineCount; li++) {
            maxLength = Math.max(maxLength, lineLengths[li]);
        }
        int blockWidth = lineCount * Config.lineHeight;
        int blockHeight = maxLength * Config.charAdvance;
        int startX;
        if ((startX = Config.canvasWidth - (Config.canvasWidth - blockWidth) / 2) > Config.canvasWidth) {
            startX = Config.canvasWidth;
        }
        int startY;
        if ((startY = (Config.canvasHeight - blockHeight) / 2) < 0) {
            startY = 0;
        }
        x = startX - (Config.lineHeight + Config.lineGap) / 2;
        y = startY;
        // Speed 0 skips the reveal: every character is marked as shown, and render draws the whole
        // block in one pass.
        if (speed == 0) {
            charIndex = text.length();
            finished = true;
        }
        lineIndex = 0;
        charInLine = 0;
        delayCounter = 0;
        active = true;
        owner.busyCount++;
        owner.modalCount++;
        owner.repaintNeeded = true;
        drawX = x;
        drawY = y;
        dirty = true;
    }

    public final void addLine(String line) {
        lineLengths[lineCount] = line.length();
        lineCount++;
        text.append(line);
    }

    public final void advance() {
        if (!active) { return; }
        delayCounter++;
        if (finished) {
            // Once finished, the text stays for 30 seconds if it was shown at speed 0, or for 2
            // seconds after a typed reveal, and then closes.
            if (speed == 0 && delayCounter > Config.ticksPerSecond * 30 || speed != 0 && delayCounter > Config.ticksPerSecond * 2) {
                close();
            }
            return;
        }
        if (delayCounter >= speed) {
            // At the last character of a column the position moves one lineHeight left and back to
            // the top. For a column of length 3, charInLine steps through 0, 1 and 2 and then
            // wraps.
            if (charInLine >= lineLengths[lineIndex] - 1) {
                charInLine = 0;
                drawX -= Config.lineHeight;
                drawY = y;
                lineIndex++;
            } else {
                charInLine++;
                drawY += Config.charAdvance;
            }
            // charIndex is the character render draws next, so reaching the text length ends the
            // reveal without a further draw.
            if (++charIndex >= text.length()) {
                finished = true;
                return;
            }
            delayCounter = 0;
            dirty = true;
        }
    }

    public final void render(Graphics graphics) {
        if (!active) { return; }
        // During a typed reveal only the newest character is drawn on each dirty frame; earlier
        // characters are not redrawn here.
        if (dirty && !finished) {
            char ch = text.charAt(charIndex);
            // A character past the bottom or left edge returns before dirty is cleared.
            if (drawY + Config.fontHeight >= Config.canvasHeight || drawX + Config.fontWidth <= 0) { return; }
            graphics.setColor(0xFFFFFF);
            Painter.drawCharShadowed(graphics, ch, drawX, drawY, true);
        } else if (dirty && speed == 0) {
            int lineIdx = 0;
            int curX = x;
            int curY = y;
            int lineChars = 0;
            for (int ci = 0; ci < charIndex; ci++) {
                if (curY + Config.fontHeight < Config.canvasHeight && curX + Config.fontWidth > 0) {
                    char ch = text.charAt(ci);
                    graphics.setColor(0xFFFFFF);
                    Painter.drawCharShadowed(graphics, ch, curX, curY, true);
                }
                lineChars++;
                if (lineChars >= lineLengths[lineIdx]) {
                    lineIdx++;
                    curY = y;
                    curX -= Config.lineHeight;
                    lineChars = 0;
                } else {
                    curY += Config.charAdvance;
                }
            }
        } else {
            return;
        }
        dirty = false;
    }

    private void close() {
        active = false;
        text = null;
        lineLengths = null;
        owner.busyCount--;
        owner.modalCount--;
        // close also clears repaintNeeded and drops text and lineLengths, so begin must be called
        // again before reuse.
        owner.repaintNeeded = false;
    }
}
