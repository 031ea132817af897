package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI player at a time, from the resources' root. A phone without sound plays nothing.
 */
public final class Music {
    private static Player player;
    private static String name;
    private static int level = 33;

    /** loops: -1 for ever, or the number of times to play. */
    public static void play(String file, int loops) {
        stop();
        name = file;
        if (level == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Music.class.getResourceAsStream("/" + file), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            setVolume(level);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** The file playing now, or null. */
    public static String current() {
        return player == null ? null : name;
    }

    public static void setVolume(int volume) {
        level = volume;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
