package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: random numbers, text and number drawing, panels, menu rows, the record store,
 * resources and the battle effects' image cache.
 */
public final class Utils {
    private static Random rnd = new Random();
    private static long playStart;
    private static long playBase;

    /** The stream opened by openResource, or null when it could not be opened. */
    public static DataInputStream dataStream;

    /** The effect whose images releaseEffect left to unload, or -1. */
    private static int pendingEffect = -1;

    /** 0 to n - 1. */
    public static int random(int n) {
        return Math.abs(rnd.nextInt()) % n;
    }

    /** Between a and b, both included; a may exceed b. */
    public static int randomRange(int a, int b) {
        return Math.min(a, b) + random(Math.abs(b - a) + 1);
    }

    public static int stringWidth(String text) {
        return Font.getDefaultFont().stringWidth(text);
    }

    /**
     * Draws text in white, wrapped to width ('|' also breaks a line; a width of 0 never wraps),
     * from line firstLine on, at most maxLines lines (0 for no limit). Returns the number of
     * lines of the whole text.
     */
    public static int drawText(String text, int width, int firstLine, int maxLines, Graphics g, int x, int y) {
        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        int line = 0;
        int lineX = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int w = font.charWidth(ch);
            if (ch == '|' || width > 0 && lineX + w > width && lineX > 0) {
                line++;
                lineX = 0;
                if (ch == '|') {
                    continue;
                }
            }
            int row = line - firstLine;
            if (row >= 0 && (maxLines <= 0 || row < maxLines)) {
                int cx = x + lineX;
                int cy = y + row * Config.lineHeight;
                if (!Painter.drawAsciiChar(ch, g, cx, cy)) {
                    Painter.drawCharShadowed(g, ch, cx, cy, true);
                }
            }
            lineX += w;
        }
        return text.length() == 0 ? 0 : line + 1;
    }

    /** align: 0 left of x, 1 centred on x, 2 right of x; sign puts a '+' before a positive value. */
    public static void drawNumber(int value, boolean sign, int align, Graphics g, int x, int y) {
        String text = (sign && value > 0 ? "+" : "") + value;
        int w = stringWidth(text);
        g.setColor(0xFFFFFF);
        Painter.drawStringShadowed(g, text, x - w * align / 2, y, true);
    }

    /** The same with a sprite of the ten digits; align as above. */
    public static void drawNumber(int value, int align, Sprite digits, Graphics g, int x, int y) {
        drawDigits(String.valueOf(Math.max(0, value)), align, digits, g, x, y);
    }

    private static void drawDigits(String text, int align, Sprite digits, Graphics g, int x, int y) {
        int w = digits.getWidth();
        x -= text.length() * w * align / 2;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            digits.draw(g, ch == '/' ? 10 : ch - '0', x + i * w, y);
        }
    }

    /**
     * HP (hp true) or MP of the actor as a bar of w x h: style 0 the hpfront strip, style 1 a
     * plain fill.
     */
    public static void drawGauge(Actor actor, boolean hp, Graphics g, int x, int y, int w, int h, int style) {
        int max = actor.getStat(hp ? 2 : 4, 3);
        int fill = max <= 0 ? 0 : Math.min(w, actor.getStat(hp ? 3 : 5, 0) * w / max);
        if (style == 0) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y, fill, h);
            Assets.getSprite("hpfront").draw(g, hp ? 0 : 1, x, y);
            g.setClip(cx, cy, cw, ch);
            return;
        }
        g.setColor(0x1A2D4D);
        g.fillRect(x, y, w, h);
        g.setColor(hp ? 0xE84830 : 0x3080E8);
        g.fillRect(x, y, fill, h);
    }

    /** "current/maximum" of HP or MP with a digit sprite whose frame 10 is '/'; or the current alone. */
    public static void drawStatValue(Actor actor, boolean hp, boolean currentOnly, Graphics g, Sprite digits, int x, int y) {
        String text = String.valueOf(actor.getStat(hp ? 3 : 5, 0));
        if (!currentOnly) {
            text += "/" + actor.getStat(hp ? 2 : 4, 3);
        }
        drawDigits(text, 0, digits, g, x, y);
    }

    /** Replaces rows with one Item a name; pages gives the page each row opens (null: none). */
    public static void fillItems(Vector rows, String[] names, Vector descriptions, int[] pages) {
        rows.removeAllElements();
        for (int i = 0; i < names.length; i++) {
            String description = descriptions == null ? "" : (String) descriptions.elementAt(i);
            Item item = new Item(i, (byte) 0, names[i], description, (short) 0, null, null);
            if (pages != null) {
                item.menuState = pages[i];
            }
            rows.addElement(item);
        }
    }

    /** The ground of a panel. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        Painter.drawBackdrop(g, x, y, w, h);
    }

    /** The frame of a panel; corner 0 draws the corner pieces. */
    public static void drawPanelOutline(Graphics g, int x, int y, int w, int h, int style, int corner) {
        Painter.drawTextBox(g, x, y, w, h, corner);
    }

    /** A fill in the current colour. */
    public static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** A one-line panel for a title, w wide. */
    public static void drawTitleBox(Graphics g, int x, int y, int w) {
        drawPanel(g, x, y, w, Config.lineHeight + 8, 0);
        drawPanelOutline(g, x, y, w, Config.lineHeight + 8, 0, 1);
    }

    /** The pattern around an offset screen, shifted by dx, dy with a period of 52 pixels. */
    public static void drawShift(Graphics g, int dx, int dy) {
        g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
        for (int y = dy; y < Config.canvasHeight; y += 26) {
            for (int x = dx; x < Config.canvasWidth; x += 26) {
                g.setColor(((x - dx) / 26 + (y - dy) / 26) % 2 == 0 ? 0x4E6AA0 : 0x5A78B0);
                g.fillRect(x, y, 26, 26);
            }
        }
    }

    /** The soft key labels above y: confirm on the left, back on the right. */
    public static void drawSoftKeys(Graphics g, int y) {
        g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
        int top = y - Config.fontHeight - 1;
        drawText("确定", 0, 0, 1, g, 2, top);
        drawText("返回", 0, 0, 1, g, Config.canvasWidth - 2 - stringWidth("返回"), top);
    }

    public static void setPlayTime(long time) {
        playBase = time;
        playStart = System.currentTimeMillis();
    }

    public static long getPlayTime() {
        return playBase + System.currentTimeMillis() - playStart;
    }

    /** A play time as hours:minutes. */
    public static String formatTime(long time) {
        long minutes = time / 60000;
        return (minutes / 60 < 10 ? "0" : "") + minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
    }

    /** The record's data, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The record as text, or "" when there is none. */
    public static String readString(String name) {
        byte[] data = readRecord(name);
        return data == null ? "" : new String(data);
    }

    /** Replaces the record's data with the first length bytes; false when it cannot be written. */
    public static boolean write(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, length);
                } else {
                    store.addRecord(data, 0, length);
                }
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeInt(String name, int value) {
        byte[] data = String.valueOf(value).getBytes();
        return write(name, data, data.length);
    }

    /**
     * Opens a resource into dataStream: index -1 the whole file, otherwise entry index of a pack
     * (an int count, count names and lengths, then the entries' bytes in that order).
     */
    public static void openResource(String path, int index) {
        try {
            dataStream = new DataInputStream(Utils.class.getResourceAsStream(path));
            if (index >= 0) {
                int count = dataStream.readInt();
                long skip = 0;
                for (int i = 0; i < count; i++) {
                    dataStream.readUTF();
                    int length = dataStream.readInt();
                    if (i < index) {
                        skip += length;
                    }
                }
                while (skip > 0) {
                    skip -= dataStream.skip(skip);
                }
            }
        } catch (Exception e) {
            dataStream = null;
        }
    }

    public static void closePackage() {
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        dataStream = null;
    }

    /** The lines of a UTF-8 text, without empty lines and lines starting with '#'. */
    public static String[] splitLines(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        String[] parts = split(text, '\n');
        for (int i = 0; i < parts.length; i++) {
            String line = parts[i].trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The lines of a text resource, as splitLines gives them; none when it is missing. */
    public static String[] readLines(String path) {
        try {
            InputStream in = Utils.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return splitLines(out.toByteArray());
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, i));
            start = i + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Comma-separated numbers; "" gives none. */
    public static short[] parseShorts(String text) {
        if (text.length() == 0) {
            return new short[0];
        }
        String[] parts = split(text, ',');
        short[] values = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Short.parseShort(parts[i].trim());
        }
        return values;
    }

    /** Effect images marked shared are loaded on first use and kept by name. */
    public static boolean isSharedEffect(int image) {
        return Assets.effectShared[image];
    }

    /** The shared effect image if it is loaded, else null. */
    public static Sprite getSharedEffect(int image) {
        return Assets.getSprite(Assets.effectNames[image]);
    }

    /** The image of every record in the effect's frames. */
    private static IntList effectImages(int effect) {
        IntList images = new IntList(8);
        for (int f = 0; f < Assets.frameCount(effect); f++) {
            byte[] data = Assets.frameData(effect, f);
            for (int i = 0; data != null && i < data.length; i += 5) {
                images.add(data[i]);
            }
        }
        return images;
    }

    /** Whether every image the effect draws is loaded already. */
    public static boolean isEffectLoaded(int effect) {
        IntList images = effectImages(effect);
        for (int i = 0; i < images.size; i++) {
            if (Assets.getSprite(Assets.effectNames[images.get(i)]) == null) {
                return false;
            }
        }
        return true;
    }

    /** Whether the effect draws only shared images, which need no loading in advance. */
    public static boolean isEffectBuiltIn(int effect) {
        IntList images = effectImages(effect);
        for (int i = 0; i < images.size; i++) {
            if (!Assets.effectShared[images.get(i)]) {
                return false;
            }
        }
        return true;
    }

    /** Unloads the effect's own (not shared) images now, or when clearPendingEffect runs. */
    public static void releaseEffect(int effect, boolean now) {
        if (!now) {
            pendingEffect = effect;
            return;
        }
        IntList images = effectImages(effect);
        for (int i = 0; i < images.size; i++) {
            if (!Assets.effectShared[images.get(i)]) {
                Assets.unload(Assets.effectNames[images.get(i)]);
            }
        }
    }

    public static boolean hasPendingEffect() {
        return pendingEffect >= 0;
    }

    public static void clearPendingEffect() {
        releaseEffect(pendingEffect, true);
        pendingEffect = -1;
    }
}
