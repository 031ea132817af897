package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The heroes' faces, /face/N.png, loaded once each: 20 + faceId in battle, 40 + faceId in the
 * menu.
 */
public final class FontCache {
    private static Hashtable faces = new Hashtable();

    /** Null when the phone has no such face. */
    public static Sprite getIcon(int n) {
        Integer key = new Integer(n);
        Sprite face = (Sprite) faces.get(key);
        if (face == null) {
            try {
                Image image = Image.createImage("/face/" + n + ".png");
                face = new Sprite(image, image.getWidth(), image.getHeight());
                faces.put(key, face);
            } catch (Exception e) {
                return null;
            }
        }
        return face;
    }
}
