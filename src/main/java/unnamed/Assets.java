package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images by key, loaded from a PNG or from an entry of a pack; the item and skill table; the
 * battle effect table.
 */
public final class Assets {
    private static Hashtable sprites = new Hashtable();
    /** Pack path to its entry names, read once. */
    private static Hashtable packs = new Hashtable();
    private static Hashtable items = new Hashtable();
    private static Vector itemOrder = new Vector();

    /** Per effect: mode, anchor, frame count; null until setEffectTable. */
    public static int[][] effectTable;
    private static int[][] effectEvents;
    private static byte[][][] effectData;
    public static String[] effectNames;
    public static int[] effectFrameCounts;
    public static boolean[] effectShared;

    public static void load(String path, String key) {
        load(path, key, 1);
    }

    /** frames side by side. */
    public static void load(String path, String key, int frames) {
        Image image = readImage(path, key);
        if (image != null) {
            sprites.put(key, new Sprite(image, image.getWidth() / frames, image.getHeight()));
        }
    }

    /** Tiles of w x h. */
    public static void load(String path, String key, int w, int h) {
        Image image = readImage(path, key);
        if (image != null) {
            sprites.put(key, new Sprite(image, w, h));
        }
    }

    /** A PNG path, or a pack whose entry named key is the PNG. */
    private static Image readImage(String path, String key) {
        if (sprites.get(key) != null) {
            return null;
        }
        try {
            if (path.endsWith(".png")) {
                return Image.createImage(path);
            }
            String[] names = (String[]) packs.get(path);
            if (names == null) {
                Utils.openResource(path, -1);
                names = new String[Utils.dataStream.readInt()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = Utils.dataStream.readUTF();
                    Utils.dataStream.readInt();
                }
                Utils.closePackage();
                packs.put(path, names);
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(key)) {
                    Utils.openResource(path, i);
                    Image image = Image.createImage(Utils.dataStream);
                    Utils.closePackage();
                    return image;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** Null when the key is not loaded. */
    public static Sprite getSprite(String key) {
        return (Sprite) sprites.get(key);
    }

    public static void unload(String key) {
        if (key != null) {
            sprites.remove(key);
        }
    }

    /** Forgets the pack directories read so far. */
    public static void clearCache() {
        packs.clear();
    }

    /**
     * Reads the item and skill table: one line an entry, id|category|price|starting
     * count|name|description|params.
     */
    public static void readItems(String path) {
        items.clear();
        itemOrder.removeAllElements();
        String[] lines = Utils.readLines(path);
        for (int i = 0; i < lines.length; i++) {
            String[] f = Utils.split(lines[i], '|');
            Item item = new Item(Integer.parseInt(f[0]), Byte.parseByte(f[1]), f[4], f[5], Short.parseShort(f[2]), Utils.parseShorts(f[6]), new short[] { Short.parseShort(f[3]) });
            items.put(new Integer(item.id), item);
            itemOrder.addElement(item);
        }
    }

    /** Null for an unknown id, such as 0. */
    public static Item getItem(int id) {
        return (Item) items.get(new Integer(id));
    }

    /** Every item back to its starting count. */
    public static void resetCounts() {
        for (int i = 0; i < itemOrder.size(); i++) {
            Item item = (Item) itemOrder.elementAt(i);
            item.count = item.initialCount;
        }
    }

    public static Vector allItems() {
        return itemOrder;
    }

    /** A count never drops below 0 (the paid revival uses item 5 even when none is held). */
    public static void addItem(int id, int n) {
        Item item = getItem(id);
        item.count = Math.max(0, item.count + n);
    }

    /** Rows for the held items of these categories, in table order; each opens page. */
    public static void loadItemEntries(short[] categories, Vector rows, int page) {
        rows.removeAllElements();
        for (int i = 0; i < itemOrder.size(); i++) {
            Item item = (Item) itemOrder.elementAt(i);
            for (int c = 0; c < categories.length; c++) {
                if (item.category == categories[c] && item.count > 0) {
                    item.menuState = page;
                    rows.addElement(new EntryRef(item.id));
                }
            }
        }
    }

    /** Rows for these skills; each opens page. */
    public static void loadSkillEntries(short[] skillIds, Vector rows, int page) {
        rows.removeAllElements();
        for (int i = 0; i < skillIds.length; i++) {
            getItem(skillIds[i]).menuState = page;
            rows.addElement(new EntryRef(skillIds[i]));
        }
    }

    /**
     * Reads the effect table from a pack whose first entry is its text: "image NAME FRAMES
     * SHARED" lines, then for each effect "effect MODE ANCHOR" followed by its "frame EVENT
     * RECORDS" lines, RECORDS being image,frame,x,y,layer five numbers a record, all joined by
     * commas.
     */
    public static void setEffectTable(DataInputStream in) {
        try {
            int count = in.readInt();
            int length = 0;
            for (int i = 0; i < count; i++) {
                in.readUTF();
                int n = in.readInt();
                if (i == 0) {
                    length = n;
                }
            }
            byte[] text = new byte[length];
            in.readFully(text);
            String[] lines = Utils.splitLines(text);
            Vector images = new Vector();
            Vector effects = new Vector();
            Vector frames = null;
            for (int i = 0; i < lines.length; i++) {
                String[] f = Utils.split(lines[i], ' ');
                if (f[0].equals("image")) {
                    images.addElement(f);
                } else if (f[0].equals("effect")) {
                    frames = new Vector();
                    effects.addElement(new Object[] { f, frames });
                } else {
                    frames.addElement(f);
                }
            }
            effectNames = new String[images.size()];
            effectFrameCounts = new int[images.size()];
            effectShared = new boolean[images.size()];
            for (int i = 0; i < images.size(); i++) {
                String[] f = (String[]) images.elementAt(i);
                effectNames[i] = f[1];
                effectFrameCounts[i] = Integer.parseInt(f[2]);
                effectShared[i] = f[3].equals("1");
            }
            int[][] table = new int[effects.size()][];
            effectEvents = new int[table.length][];
            effectData = new byte[table.length][][];
            for (int e = 0; e < table.length; e++) {
                Object[] effect = (Object[]) effects.elementAt(e);
                String[] f = (String[]) effect[0];
                Vector lines2 = (Vector) effect[1];
                table[e] = new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]), lines2.size() };
                effectEvents[e] = new int[lines2.size()];
                effectData[e] = new byte[lines2.size()][];
                for (int k = 0; k < lines2.size(); k++) {
                    String[] frame = (String[]) lines2.elementAt(k);
                    effectEvents[e][k] = Integer.parseInt(frame[1]);
                    if (frame.length > 2) {
                        short[] values = Utils.parseShorts(frame[2]);
                        effectData[e][k] = new byte[values.length];
                        for (int v = 0; v < values.length; v++) {
                            effectData[e][k][v] = (byte) values[v];
                        }
                    }
                }
            }
            effectTable = table;
        } catch (Exception e) {
            effectTable = null;
        }
    }

    /** 0 draws around the target, anything else at a fixed point. */
    public static int effectMode(int effect) {
        return effectTable[effect][0];
    }

    /** 0 anchors to the target's sprite, anything else to its move-to point. */
    public static int effectAnchor(int effect) {
        return effectTable[effect][1];
    }

    public static int frameCount(int effect) {
        return effectTable[effect][2];
    }

    /** The frame's image records, five bytes each, or null for none. */
    public static byte[] frameData(int effect, int frame) {
        return effectData[effect][frame];
    }

    /** Positive: a screen event; negative: the animation its targets play; 0 none. */
    public static int frameEvent(int effect, int frame) {
        return effectEvents[effect][frame];
    }
}
