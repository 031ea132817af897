package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: reads the settings, builds the game and shows it. Game2 reaches it as saveStore.
 */
public final class GameMIDlet extends MIDlet {
    private Game2 game;

    protected void startApp() {
        if (game != null) {
            return;
        }
        try {
            GameConfig.loadConfig();
        } catch (Exception e) {
            throw new RuntimeException("cfg.bin or exdata.bin cannot be read: " + e);
        }
        Settings.load();
        game = new Game2(this);
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.running = false;
            game.quit = true;
        }
    }

    /** The application property, or null. */
    public String getProperty(String key) {
        return getAppProperty(key);
    }

    /** Stores the settings and quits. */
    public void flush() {
        Settings.save();
        destroyApp(true);
        notifyDestroyed();
    }
}
