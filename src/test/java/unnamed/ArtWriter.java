/*
 * Generates flat-coloured PNG files, three binary packs and five silent MIDI files under a
 * resource root. The packs use the layout that Utils.openResource walks: an int count, then a UTF
 * name and an int length per entry, then every entry's bytes in header order. Opening entry n
 * therefore skips the summed lengths of the entries before it. main builds each image or byte
 * array in memory first and hands it to write, which creates any missing folders.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Writes blank placeholder art, packs and silent MIDI files into the resources folder. */
public class ArtWriter {

    /**
     * Alpha 0 makes the glyph images fully transparent; every other colour here has a top byte of
     * FF, so those images are opaque, except the cloud's 0x80.
     */
    static final int G = 0;            // GLYPH: fully transparent
    static final int BG = 0xFF34486E;  // backgrounds: dark blue-grey
    static final int SP = 0xFF7A6E5A;  // sprites: mid tone
    static final int UI = 0xFF556B5A;  // frames, bars, boxes
    static final int IC = 0xFF6E5A7A;  // icons, cursors
    static final int FC = 0xFF8A7462;  // faces

    /** path, width, height, colour (G = glyph). */
    static final Object[][] IMAGES = {
        {"/other/4.png", 240, 320, BG}, {"/other/9.png", 24, 17, IC}, {"/other/6.png", 30, 10, UI},
        {"/other/8.png", 74, 119, G}, {"/other/18.png", 16, 16, IC}, {"/other/21.png", 16, 112, UI},
        {"/other/22.png", 38, 119, G}, {"/other/28.png", 60, 30, UI}, {"/other/29.png", 29, 28, G},
        {"/other/30.png", 14, 8, IC}, {"/other/31.png", 64, 16, UI}, {"/other/33.png", 16, 12, IC},
        {"/other/34.png", 70, 10, G}, {"/other/35.png", 40, 40, SP}, {"/other/39.png", 68, 180, G},
        {"/other/41.png", 66, 8, G}, {"/other/47.png", 16, 16, IC}, {"/other/51.png", 144, 24, UI},
        {"/other/53.png", 32, 32, SP}, {"/other/23.png", 20, 10, IC}, {"/other/43.png", 70, 10, G},
        {"/other/44.png", 70, 10, G}, {"/other/45.png", 70, 10, G}, {"/other/46.png", 70, 10, G},
        {"/other/36.png", 60, 8, G}, {"/other/37.png", 60, 10, UI}, {"/other/52.png", 24, 10, G},
        {"/other/69.png", 160, 40, UI}, {"/other/38.png", 34, 136, G}, {"/other/19.png", 10, 8, IC},
        {"/other/63.png", 120, 60, BG}, {"/other/64.png", 120, 60, BG}, {"/other/65.png", 55, 12, UI},
        {"/other/66.png", 70, 50, UI}, {"/other/10.png", 128, 48, UI}, {"/other/11.png", 24, 6, IC},
        {"/other/12.png", 1784, 16, G}, {"/other/13.png", 10, 6, IC},
        {"/face/21.png", 40, 40, FC}, {"/face/22.png", 40, 40, FC}, {"/face/23.png", 40, 40, FC},
        {"/face/41.png", 56, 56, FC}, {"/face/42.png", 56, 56, FC}, {"/face/43.png", 56, 56, FC},
        {"/map/tiles.png", 64, 16, 0xFF4E6A48}, {"/map/hero.png", 16, 24, SP},
        {"/map/cloud.png", 48, 24, 0x80FFFFFF},
    };

    /**
     * join ends every line, the last included, with a newline. Frame lines carry one number, then
     * comma-separated groups of five. For example, "frame -5 0,1,-16,-40,1,3,0,-16,-40,1" holds
     * two groups, one beginning with 0 and one beginning with 3.
     */
    static final String TABLE = join(
        "# battle effects: images, then effects 0 to 11 in order",
        "image fx_slash 4 0", "image fx_spark 4 0", "image fx_fire 4 0", "image fx_hit 3 1",
        "effect 0 1", "frame 0",
        "effect 0 1", "frame 0 1,0,-16,-40,1", "frame -5 1,1,-16,-40,1",
        "frame 0 1,2,-16,-40,1", "frame 0 1,3,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame -5 0,1,-16,-40,1,3,0,-16,-40,1", "frame 2 0,2,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame 5 0,1,-16,-40,1",
        "frame -5 0,2,-16,-40,1,3,1,-16,-40,1", "frame 2 0,3,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame -5 0,1,-16,-40,1,3,0,-16,-40,1", "frame 0 0,2,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame 4 0,1,-16,-40,1",
        "frame -5 0,2,-16,-40,1,3,1,-16,-40,1", "frame 2 0,3,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame -5 0,1,-16,-40,1,3,0,-16,-40,1", "frame 0 0,2,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame 4 0,1,-16,-40,1",
        "frame -5 0,2,-16,-40,1,3,1,-16,-40,1", "frame 2 0,3,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame -5 0,1,-16,-40,1,3,0,-16,-40,1", "frame 0 0,2,-16,-40,1",
        "effect 0 1", "frame 0 0,0,-16,-40,1", "frame 4 0,1,-16,-40,1",
        "frame -5 0,2,-16,-40,1,3,1,-16,-40,1", "frame 2 0,3,-16,-40,1",
        "effect 0 1", "frame 7 2,0,-16,-40,1", "frame 0 2,1,-16,-40,1",
        "frame -5 2,2,-16,-40,1,3,2,-16,-40,1", "frame 7 2,3,-16,-40,1",
        "effect 1 1", "frame 11 1,0,-16,-40,0", "frame -5 1,1,-16,-40,0", "frame 11 1,2,-16,-40,0");

    /**
     * The root defaults to src/main/resources when no argument is given.
     */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "src/main/resources");
        for (Object[] r : IMAGES) {
            // The casts unbox each row's width, height and colour; a G row gives a fully
            // transparent image of that size.
            write(new File(root, (String) r[0]), png((Integer) r[1], (Integer) r[2], (Integer) r[3]));
        }
        // Entry indexes follow argument order, so other_0 is index 0 and other_2 is index 2.
        pack(new File(root, "other.bin"),
            "other_0", png(200, 150, 0xFF34486E), "other_1", png(200, 150, 0xFF5A4E6E),
            "other_2", png(200, 150, 0xFF4E5E4A));
        pack(new File(root, "fighter.bin"),
            "hero1", png(96, 40, 0xFF6A7A8A), "hero2", png(96, 40, 0xFF7A8A6A), "hero3", png(96, 40, 0xFF8A6A7A),
            "enemy1", png(80, 40, 0xFF8A5A4E), "enemy2", png(80, 40, 0xFF5A7A5A), "enemy3", png(80, 40, 0xFF6A5A8A));
        // The table is entry 0, so opening any image entry of this pack skips past its bytes.
        // fx_slash's colour 0x8A8A9A is the value BattleTest reads back from a screenshot.
        pack(new File(root, "effect.bin"), "table", TABLE.getBytes("UTF-8"),
            "effect_field", png(240, 320, 0xFF3E5A48), "effect_cave", png(240, 320, 0xFF3A3A4A),
            "fx_slash", png(128, 32, 0xFF8A8A9A), "fx_spark", png(128, 32, 0xFF9A8A5A),
            "fx_fire", png(128, 32, 0xFF9A5A4A), "fx_hit", png(96, 32, 0xFF9A6A6A));
        // Writes 0.mid to 4.mid; BattleTest expects Music's name to be 3.mid after a victory.
        for (int i = 0; i < 5; i++) {
            write(new File(root, i + ".mid"), midi());
        }
    }

    /**
     * In this file only TABLE is built with it.
     */
    static String join(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }

    /** A flat-filled ARGB PNG. */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // One int per pixel in row-major order, so setRGB takes offset 0 and scansize w.
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, argb);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Pack: count, then (name, length) per entry, then all entries' bytes in order. */
    static void pack(File f, Object... nameBytes) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // The arguments alternate name and bytes, so the count is half their number; fighter.bin's
        // twelve arguments give 6.
        out.writeInt(nameBytes.length / 2);
        for (int i = 0; i < nameBytes.length; i += 2) {
            out.writeUTF((String) nameBytes[i]);
            out.writeInt(((byte[]) nameBytes[i + 1]).length);
        }
        // Starting at 1 picks only the byte arrays, in the same order as their header entries. The
        // reader relies on that order when it sums the lengths of earlier entries.
        for (int i = 1; i < nameBytes.length; i += 2) {
            out.write((byte[]) nameBytes[i]);
        }
        out.flush();
        write(f, buf.toByteArray());
    }

    /** Silent SMF: format 0, one track, division 96, tempo 120 bpm, end of track one quarter later. */
    static byte[] midi() {
        // The track length of 11 is the 7-byte tempo event plus the 4-byte end event. 0x07A120 is
        // 500000 microseconds per quarter note, which is 120 beats per minute. The end event's
        // delta of 96 equals the division, one quarter note later.
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            96, (byte) 0xFF, 0x2F, 0,
        };
    }

    static void write(File f, byte[] data) throws IOException {
        // Creates folders such as other, face and map under the root before the first file is
        // written there.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
