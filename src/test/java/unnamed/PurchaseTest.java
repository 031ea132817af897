/*
 * Drives the game through Play to check the offer flows that ArchiveController runs. Each test
 * starts a new game on a memory or file record store and starts a flow, either directly with
 * ArchiveController.start or by fighting. It then confirms every box with the left soft key and
 * compares the texts it saw with GameConfig.texts and three fixed prompts. Progress keeps paid and
 * started in static fields, which outlive a test, so the after-hook resets both. The static block
 * points user.home at a directory of the test's own before any file store is opened.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

public class PurchaseTest {
    /** The file record store goes under user.home: a directory of this test's own. */
    private static final File HOME = new File("target/rms-home").getAbsoluteFile();
    static {
        // Leftover records from an earlier run are removed first, so the file tests always begin
        // with empty stores.
        delete(HOME);
        // This must run in static initialisation, before any game code looks up user.home.
        System.setProperty("user.home", HOME.getPath());
    }

    private Play play;
    private Game2 game;

    @After
    public void stop() throws Exception {
        // Resetting paid matters because paidFlagsAreSavedAndSurviveARestart sets it to true, and
        // that would otherwise make offers in later tests go through.
        play.stop();
        set(Progress.class, "paid", false);
        set(Progress.class, "started", 0);
    }

    @AfterClass
    public static void clean() {
        delete(HOME);
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, so the loop guard lets one
        // method handle both and only recurse into directories.
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /**
     * Reads a field of any access level through reflection; pass null as o for a static field.
     */
    private static Object field(Class c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null target means this only works for static fields.
        f.set(null, value);
    }

    private void start(String rms) {
        // rms picks the record store kind; the tests here use "memory" and "file".
        play = Play.start(rms).newGame();
        game = play.game;
    }

    /** Each box the running flow shows (a question with its choices), each confirmed. */
    private List<String> answer() throws Exception {
        List<String> seen = new ArrayList<String>();
        // Runs at most 30 ticks and stops as soon as the flow is idle. Each tick with an open
        // dialog adds its text, plus its choices formatted by Arrays.toString, so a text T with
        // choices {a, b} is recorded as "T[a, b]".
        for (int i = 0; i < 30 && !ArchiveController.isIdle(); i++) {
            play.ticks(1);
            if (!game.transition.isDone()) {
                String[] choices = (String[]) field(Dialog.class, "choices", game.transition);
                seen.add(field(Dialog.class, "text", game.transition) + (choices == null ? "" : Arrays.toString(choices)));
                play.key(Play.LEFT_SOFT);
            }
        }
        // If 30 ticks pass without the flow ending, the test fails here rather than hanging; the
        // lock and pause counters must also be back to zero.
        assertTrue(ArchiveController.isIdle());
        assertEquals(0, game.lockCount + game.pauseCount);
        return seen;
    }

    private List<String> flow(int n, int extra) throws Exception {
        ArchiveController.start(n, extra);
        return answer();
    }

    private static List<String> texts(int... ids) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < ids.length; i++) {
            // A non-negative id indexes GameConfig.texts. A negative id picks a fixed prompt
            // through -1 - id, so -2 gives index 1. The prompts are written in the same
            // text-plus-choices form that answer records.
            l.add(ids[i] < 0 ? new String[] { "是否开启?[是, 否]", "是否突破?[是, 否]", "是否复活?[是, 否]" }[-1 - ids[i]] : GameConfig.texts[ids[i]]);
        }
        return l;
    }

    /** Sets stats (stat, value pairs) of each member, walks onto the battle at (x, 6), fights until an offer starts. */
    private void fight(int x, int... stats) {
        // Walks every (member, pair) slot with a step of 2. Member is i / stats.length and the
        // pair starts at i % stats.length. With 6 stat values and 3 members, i = 8 gives member 1
        // and the pair (stats[2], stats[3]). stats must have even length.
        for (int i = 0; i < game.party.size() * stats.length; i += 2) {
            ((Actor) game.party.elementAt(i / stats.length)).setStat(stats[i % stats.length], 0, stats[i % stats.length + 1], true);
        }
        play.walkTo(x, 6);
        // Up to 400 fire presses, stopping as soon as a flow leaves the idle state. If none
        // starts, the next answer call returns an empty list.
        for (int i = 0; i < 400 && ArchiveController.isIdle(); i++) {
            play.key(Play.FIRE);
        }
    }

    private int level() {
        // Presses fire while the game sits in stage 5, to leave it, and then reads stat 0 of the
        // first member.
        for (int i = 0; i < 99 && game.stage == 5; i++) {
            play.key(Play.FIRE);
        }
        return ((Actor) game.party.elementAt(0)).getStat(0, 0);
    }

    @Test
    public void battleOffersEndUnpaid() throws Exception {
        start("memory");
        fight(2, 0, 3, 6, 999, 10, 999);
        play.shot("offer-cap");
        // The offer is declined, so the later checks show the fight carrying on unpaid: stat 0
        // reads 3 and the stage is 4.
        assertEquals(texts(1, -2), answer());
        assertEquals(3, level());
        assertEquals(4, game.stage);
        fight(4, 3, 1, 6, 1);
        assertEquals(texts(0, -3), answer());
        // A declined final prompt leaves done false, and leaving stage 5 then lands in stage 0
        // instead of returning to 4.
        assertFalse(ArchiveController.done);
        level();
        assertEquals(0, game.stage);
    }

    @Test
    public void offersEndUnpaid() throws Exception {
        start("memory");
        play.key(Play.LEFT_SOFT);
        play.keys(Play.DOWN, 5);
        play.key(Play.LEFT_SOFT);
        play.key(Play.DOWN);
        play.key(Play.LEFT_SOFT);
        // This key path reaches a box that locks the game once before its flow shows.
        assertEquals(1, game.lockCount);
        play.ticks(1);
        play.shot("offer-slot");
        assertEquals(texts(11, -1), answer());
        assertEquals(3, game.stage);
        play.keys(Play.RIGHT_SOFT, 2);
        assertEquals(4, game.stage);
        // Each flow id with its expected boxes. Flow 5 with extra 40 asks twice, and the unpaid
        // ends leave every flag clear and gold at 300.
        assertEquals(texts(11, -1), flow(1, -1));
        assertEquals(texts(1, -2), flow(2, -1));
        assertEquals(texts(2, -2), flow(3, -1));
        assertEquals(texts(3, -2), flow(4, -1));
        assertEquals(texts(6, -1, 7, -1), flow(5, 40));
        assertEquals(texts(0, -3), flow(7, -1));
        assertFalse(ArchiveController.done);
        for (int i = 0; i < 8; i++) {
            assertFalse(ArchiveController.getFlag(i));
        }
        assertEquals(300, game.gold);
        assertEquals(4, game.stage);
        // A right press must still move the hero afterwards, which shows that no flow kept input
        // locked.
        play.key(Play.RIGHT);
        assertEquals(3, game.heroX);
    }

    @Test
    public void paidFlagsAreSavedAndSurviveARestart() throws Exception {
        start("file");
        set(Progress.class, "paid", true);
        assertEquals("存档开启", flow(0, -1).get(2));
        // Paying adds a texts[8] box, and gold rises from 300 to 340, the extra 40 passed to the
        // flow.
        assertEquals(texts(6, -1, 7, -1, 8), flow(5, 40));
        assertEquals(340, game.gold);
        fight(2, 0, 3, 6, 999, 10, 999);
        assertEquals(texts(1, -2, 4), answer());
        assertEquals(3, level());
        fight(4, 3, 1, 6, 1);
        assertEquals(texts(0, -3), answer());
        assertTrue(ArchiveController.done);
        play.keys(Play.FIRE, 20);
        play.shot("revived");
        assertEquals(5, game.stage);
        assertFalse(((Actor) game.party.elementAt(2)).dead);
        byte[] kos = Utils.readRecord("kos");
        assertEquals(20, kos.length);
        // If each byte is 0 or 1, a sum of 3 needs bytes 0, 2 and 5 set and bytes 1 and 7 clear.
        assertEquals(3, kos[0] + kos[2] + kos[5] - kos[1] - kos[7]);
        play.stop();
        set(ArchiveController.class, "flags", new boolean[20]);
        start("file");
        assertTrue(ArchiveController.getFlag(0) && ArchiveController.getFlag(2) && ArchiveController.getFlag(5));
        assertTrue(game.addGold(Game2.GOLD_CAP));
        play.key(Play.LEFT_SOFT);
        play.keys(Play.DOWN, 5);
        play.key(Play.LEFT_SOFT);
        play.key(Play.DOWN);
        play.keys(Play.LEFT_SOFT, 2);
        assertTrue(ArchiveController.isIdle());
        assertTrue(game.recordTimes[2] > 0);
        play.keys(Play.RIGHT_SOFT, 3);
        // The second fight also sets stat 1 to 1, and after it stat 0 of the first member reads 4
        // instead of 3.
        fight(2, 0, 3, 1, 1, 6, 999, 10, 999);
        assertEquals(4, level());
    }

    @Test
    public void narrationCancelsTheFlow() throws Exception {
        start("memory");
        ArchiveController.start(5, 40);
        play.key(Play.LEFT_SOFT);
        // A text script run while flow 5 is open ends the flow after its first prompt.
        game.runScript(new String[] { "text", "1", "一二|三四" }, false);
        assertEquals(texts(-1), answer());
        ArchiveController.start(7, -1);
        play.key(Play.LEFT_SOFT);
        // After one press of flow 7 the game reports one busy holder, and it must drop back to
        // zero within 80 ticks.
        assertEquals(1, game.busyCount);
        assertEquals(texts(-3), answer());
        assertFalse(ArchiveController.done);
        play.ticks(80);
        assertEquals(0, game.busyCount);
    }

    @Test
    public void flagsAndLimitRecords() throws Exception {
        start("memory");
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 20; i++) {
                // Only flags 16 to 19 start set.
                int at = Arrays.asList(16, 17, 18, 19).indexOf(i);
                assertEquals("flag " + i, at >= 0, ArchiveController.getFlag(i));
            }
            assertEquals(20, Utils.readRecord("kos").length);
            byte[] ones = new byte[21];
            Arrays.fill(ones, (byte) 1);
            // The second pass checks that a 21-byte record of ones changes no flag and leaves the
            // kos record at 20 bytes.
            Utils.write("kos", ones, 21);
            ArchiveController.loadFlags();
        }
        // loadLimit turns the int record limit1, here 7, into the string record "limit".
        Utils.writeInt("limit1", 7);
        ArchiveController.loadLimit();
        assertEquals("7", Utils.readString("limit"));
        // GameConfig fields are static and shared, so their values are kept here and restored at
        // the end. The limit counts as reached only while enabled and at start stage 7, not at 8
        // or when disabled.
        boolean enabled = GameConfig.enabled;
        int stage = GameConfig.startStage;
        GameConfig.enabled = true;
        GameConfig.startStage = 7;
        assertTrue(ArchiveController.isLimitReached());
        GameConfig.startStage = 8;
        assertFalse(ArchiveController.isLimitReached());
        GameConfig.startStage = 7;
        GameConfig.enabled = false;
        assertFalse(ArchiveController.isLimitReached());
        GameConfig.enabled = enabled;
        GameConfig.startStage = stage;
    }
}
