/*
 * Plays a new game from the title to the town map through Play, then checks the party, walking and
 * tile events, the way back from the menu and shop, and the ending. Each test starts through
 * newGame, which keeps the Play in a field so the @After method can destroy the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

public class MapTest {
    private Play play;

    @After
    public void stop() {
        play.stop();
    }

    private BufferedImage shot(String name) throws Exception {
        play.shot(name);
        return ImageIO.read(new File("target/screens/" + name + ".png"));
    }

    /** Sound on at the prompt, then a new game: on the map. */
    private Play newGame() {
        // Clears the static flag so the sound prompt shows again after earlier tests in this JVM.
        // The left soft key picks sound on, and Play.title only answers the prompt while the flag
        // is still false.
        TitleScreen.soundChosen = false;
        play = Play.start().until(0, 200);
        play.key(Play.LEFT_SOFT);
        return play.newGame();
    }

    @Test
    public void newGameFormsThePartyAndShowsHeroAndClouds() throws Exception {
        newGame();
        assertEquals(3, play.game.party.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, ((Actor) play.game.party.elementAt(i)).typeId);
        }
        assertEquals(2, play.game.heroX);
        assertEquals(4, play.game.heroY);
        assertEquals("4.mid", Music.current());
        BufferedImage a = shot("map");
        // The hero (0x7A6E5A) stays redder than green under the half-clear clouds; the ground is greener.
        int hero = a.getRGB(40, 60);
        // Bits 16 to 23 are red and bits 8 to 15 green, so for 0x7A6E5A the check compares 122
        // against 110.
        assertTrue("the hero is drawn", (hero >> 16 & 0xFF) > (hero >> 8 & 0xFF));
        // Ten ticks later, any single changed pixel counts as drift, and the loops stop at the
        // first one.
        play.ticks(10);
        BufferedImage b = shot("map2");
        boolean moved = false;
        for (int y = 0; y < 320 && !moved; y++) {
            for (int x = 0; x < 240 && !moved; x++) {
                moved = a.getRGB(x, y) != b.getRGB(x, y);
            }
        }
        assertTrue("the clouds drift", moved);
    }

    @Test
    public void walkingStopsAtTheEdgeAndRunsEachEvent() throws Exception {
        Game2 game = newGame().game;
        // Each axis gets one press more than needed, so the extra presses check that the hero is
        // held at 0, 0.
        play.keys(Play.LEFT, 3);
        play.keys(Play.UP, 5);
        assertEquals(0, game.heroX);
        assertEquals(0, game.heroY);
        play.keys(Play.RIGHT, 2);
        play.keys(Play.DOWN, 2);
        play.ticks(5);
        play.shot("narration");
        assertTrue(game.typewriter.active);
        // A step right while the narration runs leaves heroX at 2, which shows the map ignores
        // moves meanwhile.
        play.key(Play.RIGHT);
        assertEquals(2, game.heroX);
        play.ticks(70);
        assertFalse(game.typewriter.active);
        play.keys(Play.RIGHT, 2);
        assertEquals(1, game.messages.size());
        LogEntry task = (LogEntry) game.messages.elementAt(0);
        assertEquals(1, task.kind);
        assertEquals("击败山寨头目", task.text);
        // Each row holds the target tile x and y, the stage expected there (2 for the shop, 5 for
        // a battle), and the shop mode or the battle effect's suffix.
        String[][] events = {{"6", "2", "2", "buy"}, {"8", "2", "2", "sell"}, {"2", "6", "5", "field"}, {"4", "6", "5", "cave"}};
        for (int i = 0; i < events.length; i++) {
            play.walkTo(Integer.parseInt(events[i][0]), Integer.parseInt(events[i][1]));
            assertEquals(Integer.parseInt(events[i][2]), game.stage);
            if (game.stage == 2) {
                assertEquals(events[i][3].equals("buy"), ((ShopScreen) game.screens[2]).buyMode);
                play.key(Play.RIGHT_SOFT);
            } else {
                assertEquals("effect_" + events[i][3], ((BattleScreen) game.screens[5]).effectName);
                // Only the field row, index 2, expects battleType 1 and battleMode 0.
                assertEquals(i == 2 ? 1 : 0, game.battleType);
                assertEquals(i == 2 ? 0 : 1, game.battleMode);
                // Rather than fighting, a stage script returns to the map, so the next walkTo
                // starts from stage 4.
                game.screenIndex = 0;
                game.runScript(new String[] {"stage", "4", "0"}, false);
            }
            assertEquals(4, game.stage);
        }
    }

    @Test
    public void narrationAtOnceDrawsTheColumnsAfterALineTooLongForTheScreen() throws Exception {
        Game2 game = newGame().game;
        game.runScript(new String[] {"text", "0", "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十|末"}, false);
        play.ticks(2);
        BufferedImage shot = shot("narration-long");
        // The second column is expected one lineHeight left of the typewriter's x, on its first
        // glyph row. Any fully white pixel in that glyph cell counts as drawn.
        int left = game.typewriter.x - Config.lineHeight;
        boolean drawn = false;
        for (int y = game.typewriter.y; y < game.typewriter.y + Config.fontHeight && !drawn; y++) {
            for (int x = left; x < left + Config.fontWidth && !drawn; x++) {
                drawn = (shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
            }
        }
        assertTrue("the second column is drawn", drawn);
    }

    @Test
    public void menuAndShopReturnToTheMapWhereTheHeroStood() throws Exception {
        Game2 game = newGame().game;
        // The left soft key on the map opens the menu, stage 3, and the right soft key there
        // returns to the map with the hero unmoved.
        play.key(Play.LEFT_SOFT);
        assertEquals(3, game.stage);
        play.shot("menu");
        play.key(Play.RIGHT_SOFT);
        assertEquals(4, game.stage);
        assertEquals(2, game.heroX);
        assertEquals(4, game.heroY);
        play.key(Play.RIGHT_SOFT);
        assertEquals(3, game.stage);
        play.key(Play.RIGHT_SOFT);
        play.walkTo(6, 2);
        play.shot("shop");
        play.key(Play.RIGHT_SOFT);
        assertEquals(4, game.stage);
        assertEquals(6, game.heroX);
        assertEquals(2, game.heroY);
        play.key(Play.UP);
        assertEquals(1, game.heroY);
    }

    @Test
    public void endingShowsTheResultThenAFreshTitle() throws Exception {
        Game2 game = newGame().game;
        // The first run keeps the leader alive and the second has him fainted. Gold and a log
        // entry are set beforehand so the reset to 300 gold and an empty log becomes visible.
        for (int run = 0; run < 2; run++) {
            game.gold = 5;
            game.messages.addElement(new LogEntry(1, "x"));
            ((Actor) game.party.elementAt(0)).dead = run == 1;
            play.walkTo(6, 6);
            assertEquals(6, game.stage);
            play.shot(run == 0 ? "ending-won" : "ending-lost");
            assertEquals(1 - run, StartTest.get(EndingScreen.class, game.screens[6], "result"));
            // The ending still shows 38 ticks after the hero arrives, and it has given way to the
            // title within 42.
            play.ticks(38);
            assertEquals(6, game.stage);
            play.ticks(4);
            assertEquals("run " + run, 0, game.stage);
            assertEquals(0, game.party.size());
            assertEquals(0, game.messages.size());
            assertEquals(300, game.gold);
            assertEquals("0.mid", Music.current());
            play.key(Play.LEFT_SOFT);
            play.until(4, 5);
        }
    }
}
