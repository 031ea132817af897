/*
 * Checks the start-up path and title menu through Play on the emulator. It covers the intro
 * images, the first-run sound prompt and its stored choice, the touch tutorial, the volume page,
 * the scrolling help and about pages, and the more-games link. The static block places the file
 * record store under target/home. Tests that need a first run clear that directory, and restart
 * resets the statics that a phone restart would reset. Private fields are read and written through
 * reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    static final File HOME = new File("target/home");
    static {
        System.setProperty("user.home", HOME.getAbsolutePath());
    }
    private Play play;

    @After
    public void stop() {
        // The touch test sets this keyboard property, and it would leak into later tests.
        System.clearProperty("com.nokia.keyboard.type");
        // Once the game has quit there is nothing left to stop.
        if (!quit()) {
            play.stop();
        }
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int level() throws Exception {
        // Reads Music's private static level; the tests expect 33 per volume step.
        return (Integer) get(Music.class, null, "level");
    }

    /** A fresh start as after a phone restart: statics back to their first values; file rms. */
    private void restart() {
        Settings.volume = 1;
        TitleScreen.soundChosen = false;
        // Runs until(0, 200) on the file store, so settings saved before the call are read back.
        play = Play.start("file").until(0, 200);
    }

    /** A confirm that quits the game. */
    private void quitKey() throws Exception {
        play.key(Play.LEFT_SOFT);
        assertTrue(quit());
    }

    private boolean quit() {
        // The MIDlet counts as quit once the bridge holds no context for the game's store.
        return MIDletBridge.getMIDletContext(play.game.saveStore) == null;
    }

    private static void clean(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            clean(list[i]);
        }
        f.delete();
    }

    private int centre(String name) throws Exception {
        play.shot(name);
        // Masks off the alpha byte so that only the RGB of the centre pixel is compared.
        return ImageIO.read(new File("target/screens/" + name + ".png")).getRGB(120, 160) & 0xFFFFFF;
    }

    private ActionMenu titleMenu() throws Exception {
        return (ActionMenu) get(TitleScreen.class, play.game.screens[0], "mainList");
    }

    @Test
    public void introShowsItsThreeImagesThenTheTitle() throws Exception {
        play = Play.start();
        // Stage 1 lasts through all three images, at ticks 20, 60 and 140, and is still 1 at 160;
        // by 165 the title, stage 0, is up.
        assertEquals(1, play.game.stage);
        play.ticks(20);
        assertEquals(0x34486E, centre("intro"));
        play.ticks(40);
        assertEquals(0x5A4E6E, centre("intro1"));
        play.ticks(80);
        assertEquals(0x4E5E4A, centre("intro2"));
        play.ticks(20);
        assertEquals(1, play.game.stage);
        play.ticks(5);
        assertEquals(0, play.game.stage);
    }

    @Test
    public void soundOffIsStoredAndSoundOnFromZeroUsesOne() throws Exception {
        clean(HOME);
        restart();
        play.ticks(2);
        play.shot("sound-prompt");
        // The second row turns sound off: volume 0, music level 0 and no track.
        play.key(Play.DOWN);
        play.key(Play.LEFT_SOFT);
        assertTrue(TitleScreen.soundChosen);
        assertEquals(0, Settings.volume);
        assertEquals(0, level());
        assertNull(Music.current());
        play.key(Play.UP);
        quitKey();
        restart();
        assertEquals(0, Settings.volume);
        // After the restart the stored volume 0 is kept. Choosing sound on from 0 sets volume 1
        // and level 33 and starts the first track.
        play.key(Play.UP);
        play.key(Play.LEFT_SOFT);
        assertEquals(1, Settings.volume);
        assertEquals(33, level());
        assertEquals("0.mid", Music.current());
        play.key(Play.LEFT_SOFT);
        play.until(4, 5);
        // A reset script must leave the title track playing.
        play.game.runScript(new String[] {"reset"}, false);
        play.ticks(1);
        assertEquals("0.mid", Music.current());
        play.key(Play.LEFT_SOFT);
        assertEquals(4, play.game.stage);
    }

    @Test
    public void touchTutorialAdvancesOnLowerLeftThenLowerRightTaps() throws Exception {
        System.setProperty("com.nokia.keyboard.type", "None");
        TitleScreen.soundChosen = false;
        play = Play.start().until(0, 200);
        play.ticks(1);
        play.shot("tutorial");
        // Each row is x, y and the expected tutorialStep after the tap. Only lower left (20, 300)
        // moves step 0 to 1, and only lower right (220, 300) moves 1 to 2. Upper taps, wrong sides
        // and repeats leave the step unchanged.
        int[][] taps = {{220, 300, 0}, {20, 200, 0}, {20, 300, 1}, {20, 300, 1}, {220, 200, 1}, {220, 300, 2}};
        for (int i = 0; i < taps.length; i++) {
            play.emu.tap(taps[i][0], taps[i][1]);
            play.emu.untap(taps[i][0], taps[i][1]);
            play.ticks(1);
            assertEquals(taps[i][2], get(TitleScreen.class, null, "tutorialStep"));
        }
        assertFalse(TitleScreen.soundChosen);
        // A lower-left tap after the last step finishes the tutorial and marks the sound choice
        // made.
        play.emu.tap(20, 300);
        play.emu.untap(20, 300);
        play.ticks(2);
        assertTrue(TitleScreen.soundChosen);
    }

    @Test
    public void volumePageSetsAndStoresEachLevel() throws Exception {
        clean(HOME);
        restart();
        play.key(Play.LEFT_SOFT);
        play.keys(Play.DOWN, 2);
        for (int row = 0; row < 3; row++) {
            play.key(Play.LEFT_SOFT);
            play.ticks(1);
            // Page 3 is the volume page.
            assertEquals(3, titleMenu().pageId(titleMenu().level));
            play.keys(Play.UP, 2);
            play.keys(Play.DOWN, row);
            if (row == 2) {
                play.shot("volume");
            }
            play.key(Play.LEFT_SOFT);
            play.ticks(1);
            assertEquals(0, titleMenu().level);
            assertEquals(row, Settings.volume);
            // Each row sets its level as row × 33, so row 2 gives volume 2 and level 66, which
            // survives the restart below.
            assertEquals(row * 33, level());
        }
        play.keys(Play.DOWN, 4);
        quitKey();
        restart();
        assertEquals(2, Settings.volume);
        play.key(Play.LEFT_SOFT);
        assertEquals(66, level());
        assertEquals("0.mid", Music.current());
    }

    /** Opens the text page on row and scrolls it a line a press, down to its last line. */
    private void scrollPage(int row, String field, String shot) throws Exception {
        TitleScreen title = (TitleScreen) play.game.screens[0];
        play.keys(Play.DOWN, row);
        play.key(Play.LEFT_SOFT);
        play.ticks(1);
        play.shot(shot);
        // The help row opens page 2 and the about row opens page 5.
        assertEquals(row == 3 ? 2 : 5, titleMenu().pageId(1));
        play.keys(Play.DOWN, 2);
        // Offsets go negative as the page scrolls. Two downs give -2, an up gives -1, and after 30
        // downs the offset stops at a bottom below -2, which one more down leaves unchanged.
        assertEquals(-2, get(TitleScreen.class, title, field));
        play.key(Play.UP);
        assertEquals(-1, get(TitleScreen.class, title, field));
        play.keys(Play.DOWN, 30);
        int bottom = (Integer) get(TitleScreen.class, title, field);
        play.key(Play.DOWN);
        assertEquals(bottom, get(TitleScreen.class, title, field));
        assertTrue(bottom < -2);
        play.key(Play.LEFT_SOFT);
        play.ticks(1);
        assertEquals(0, titleMenu().level);
        // Moves back to the top row so that the next call counts its rows from row 0.
        play.keys(Play.UP, row);
    }

    @Test
    public void helpAndAboutPagesScrollALineAPressAndGoBack() throws Exception {
        play = Play.start().title();
        assertEquals(GameConfig.helpText, get(TitleScreen.class, play.game.screens[0], "helpText"));
        scrollPage(3, "helpOffset", "help");
        scrollPage(5, "aboutOffset", "about");
    }

    @Test
    public void moreGamesQuitsOnlyWhenThePhoneOpensTheLink() throws Exception {
        play = Play.start().title();
        play.keys(Play.DOWN, 4);
        play.key(Play.LEFT_SOFT);
        // The first request leaves the game running because the emulator denies it; once the phone
        // accepts, the confirm sends a second request and quits.
        assertEquals(1, play.emu.platformRequests.size());
        assertEquals(GameConfig.author, play.emu.platformRequests.get(0));
        assertFalse(quit());
        play.emu.platformAnswer = true;
        quitKey();
        assertEquals(2, play.emu.platformRequests.size());
    }
}
