/*
 * Drives a whole game through Play to check battle behaviour end to end. battle starts a new game
 * and enters a fight, either by walking the map or by running a battle script line. rig then
 * overwrites stats on every roster actor, and turn, keys and done tick the game and press keys.
 * Along the way, note gathers the shown messages, hints, dialog text and the order in which actors
 * act. BattleScreen's private state is read by field name through reflection, so renaming such a
 * field breaks these tests at run time, not at compile time.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    private static final int F = Play.FIRE;
    private Play p;
    private Game2 g;
    private BattleScreen b;
    /**
     * seen joins every shown text with '|' for has to search; order lists actor names, each
     * followed by a comma.
     */
    private String seen = "", order = "";
    private Object last;

    /**
     * ArchiveController's flags and Progress's paid are static and outlive a test. Tests set flag
     * 6 or paid, so resetting them keeps those changes out of later tests.
     */
    @After
    public void stop() throws Exception {
        field(ArchiveController.class, "flags").set(null, new boolean[20]);
        field(Progress.class, "paid").set(null, false);
        p.stop();
    }

    /**
     * setAccessible is needed because the fields are private; getDeclaredField looks only at
     * fields declared on c itself.
     */
    private static Field field(Class c, String n) throws Exception {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    private Object get(String n) throws Exception {
        return field(BattleScreen.class, n).get(b);
    }

    private ObjectList list(String n) throws Exception {
        return (ObjectList) get(n);
    }

    /** Actor i of the roster: the party first, then the enemies. */
    private Actor a(int i) throws Exception {
        return (Actor) list("actors").get(i);
    }

    private static void set(Actor a, int stat, int v) {
        a.setStat(stat, 0, v, true);
        a.setStat(stat, 4, v, true);
    }

    /** A new game, then the battle as the map starts it; every blow lands, none critical, no one flees. */
    private void battle(String words) throws Exception {
        p = Play.start();
        g = p.game;
        // Index 5 of screens is taken as the battle screen, matching the stage 5 that rig asserts.
        b = (BattleScreen) g.screens[5];
        p.newGame();
        if (words == null) {
            p.walkTo(2, 6);
        } else {
            // The words follow "battle" as script tokens split on spaces, as in "battle 1 0 field
            // 1 2".
            g.runScript(("battle " + words).split(" "), false);
        }
        rig();
    }

    private void rig() throws Exception {
        assertEquals(5, g.stage);
        for (int i = 0; i < list("actors").size; i++) {
            set(a(i), 12, -1);
            set(a(i), 11, 0);
            set(a(i), 13, 0);
        }
    }

    /**
     * Values go to actors in roster order, and actors past the end keep their speed; speeds(30)
     * changes only a(0).
     */
    private void speeds(int... s) throws Exception {
        for (int i = 0; i < s.length; i++) {
            set(a(i), 10, s[i]);
        }
    }

    private void note() throws Exception {
        ObjectList m = list("messages");
        for (int i = 0; i < m.size; i++) {
            seen += m.get(i) + "|";
        }
        Object hint = get("currentHint");
        // Dialog text is added only while the transition is still running.
        seen += (hint == null ? "" : hint + "|") + (g.transition.isDone() ? "" : field(Dialog.class, "text").get(g.transition) + "|");
        Object c = get("currentActor");
        // Actors are compared by reference. Because last also becomes null when no one acts, the
        // same actor acting again after such a gap is recorded again.
        if (c != last && c != null) {
            order += ((Actor) c).name + ",";
        }
        last = c;
    }

    /** Ticks, dismissing messages and dialogs, until a member's menu waits (true) or the battle is left. */
    private boolean turn() throws Exception {
        // Gives up after 3000 ticks, and also stops as soon as the game leaves stage 5.
        for (int i = 0; i < 3000 && g.stage == 5; i++) {
            note();
            // Fire dismisses pending messages (only when nothing holds a lock) or a running
            // dialog; otherwise the game just advances one tick.
            boolean talk = list("messages").size > 0 && g.lockCount == 0 || !g.transition.isDone();
            // A member's menu counts as waiting only once all of these hold: an actor is selected,
            // turnPhase is 0, no hint shows, auto mode is off and no lock is held.
            if (!talk && get("selectedActor") != null && get("turnPhase").equals(0) && get("currentHint") == null
                    && get("autoMode").equals(0) && g.lockCount == 0) {
                return true;
            }
            if (talk) {
                p.key(F);
            } else {
                p.ticks(1);
            }
        }
        // If the 3000 ticks run out while still in battle, the test fails here instead of
        // returning false.
        assertTrue(g.stage != 5);
        return false;
    }

    private void keys(int... k) {
        for (int i = 0; i < k.length; i++) {
            p.key(k[i]);
        }
    }

    /** Ticks until the action under way is over. */
    private void done() throws Exception {
        // Gives up after 200 ticks without failing.
        for (int i = 0; i < 200 && !get("turnPhase").equals(0); i++) {
            p.ticks(1);
        }
    }

    private Vector targets() throws Exception {
        return (Vector) get("targetRows");
    }

    private ActionMenu menu() throws Exception {
        return (ActionMenu) get("commandMenu");
    }

    private void has(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            assertTrue(texts[i] + " in " + seen, seen.indexOf(texts[i]) >= 0);
        }
    }

    @Test
    public void fastestActsFirstAndTheMenuReopensOnTheRowChosenLast() throws Exception {
        battle(null);
        // Higher speed acts first: a(1) at 30, a(4) at 25, a(2) at 20, a(3) at 10, a(0) at 5. That
        // gives the order checked below, before a(1) comes round again.
        speeds(5, 30, 20, 10, 25);
        assertTrue(turn());
        keys(Play.DOWN, F);
        assertTrue(turn());
        keys(F, F);
        assertTrue(turn());
        keys(F, F);
        assertTrue(turn());
        has("逃跑失败");
        assertEquals("林月,野狼,赵石,山贼,陈风,林月,", order);
        assertEquals(3, menu().selectedIndex(0));
        p.shot("battle-turn");
    }

    @Test
    public void anAttackHitsCriticallyAndFellsItsTarget() throws Exception {
        battle("1 0 field 1 2");
        speeds(30, 2, 1, 3, 25);
        set(a(0), 6, 10);
        set(a(0), 11, 100);
        set(a(3), 8, 4);
        set(a(3), 3, 16);
        for (int i = 0; i < 3; i++) {
            set(a(i), 3, 1);
        }
        assertTrue(turn());
        keys(F);
        assertEquals(2, targets().size());
        keys(F);
        boolean shook = false, shot = false;
        // Ticks up to 60 times, noting whether a(3) is ever shaken and taking one screenshot the
        // first time phase reaches 2.
        for (int i = 0; i < 60 && !get("turnPhase").equals(0); i++) {
            p.ticks(1);
            shook |= a(3).hitDx != 0;
            if (get("phase").equals(2) && !shot) {
                p.shot("battle-attack");
                shot = true;
            }
        }
        assertTrue(shook && shot);
        assertEquals(0, a(3).getStat(3, 0));
        assertTrue(a(3).dead);
        assertTrue(turn());
        has("山贼被消灭", "无法战斗");
        // a(4) at speed 25 acts right after a(0). Every member was rigged to 1 in stat 3, so
        // exactly one member is down when the next menu opens.
        assertEquals(1, (a(0).dead ? 1 : 0) + (a(1).dead ? 1 : 0) + (a(2).dead ? 1 : 0));
    }

    @Test
    public void anEnemyCriticalDealsHalfAgainAndAnEnemyThatAttackedIsMissedOnItsOwnSpot() throws Exception {
        battle("1 0 field 1 2");
        speeds(25, 2, 1, 3, 30);
        set(a(4), 6, 10);
        set(a(4), 11, 100);
        set(a(4), 12, 100);
        set(a(0), 7, 0);
        int hp = 0;
        for (int i = 0; i < 3; i++) {
            set(a(i), 8, 4);
            // hp starts as the sum of (current minus max) and then gains the sum of (max minus new
            // current). What is left is the total the party lost during the enemies' turn, 12.
            hp += a(i).getStat(3, 0) - a(i).getStat(2, 3);
        }
        assertTrue(turn());
        for (int i = 0; i < 3; i++) {
            hp += a(i).getStat(2, 3) - a(i).getStat(3, 0);
        }
        assertEquals(12, hp);
        keys(F, Play.DOWN, F);
        p.ticks(2);
        p.shot("battle-fx");
        java.awt.image.BufferedImage s = javax.imageio.ImageIO.read(new java.io.File("target/screens/battle-fx.png"));
        // The effect colour 0x8A8A9A from ArtWriter's fx_slash must appear 24 pixels above a(4)'s
        // own position.
        assertEquals(0x8A8A9A, s.getRGB(a(4).posX, a(4).posY - 24) & 0xFFFFFF);
        assertTrue(turn());
        assertEquals(60, a(4).getStat(3, 0));
    }

    @Test
    public void skillsShowTheirCostAndATooCostlyOneIsRefused() throws Exception {
        battle("1 0 field 1 2");
        speeds(2, 30, 1, 3, 4);
        set(a(1), 5, 9);
        set(a(0), 3, 50);
        assertTrue(turn());
        keys(Play.LEFT, F);
        assertEquals(2, ((Vector) get("skillRows")).size());
        assertEquals(-1, Assets.getItem(204).menuState);
        p.shot("battle-skills");
        keys(F);
        assertEquals(1, menu().level);
        keys(Play.DOWN, F);
        assertEquals(3, targets().size());
        keys(F);
        done();
        assertEquals(110, a(0).getStat(3, 0));
        assertEquals(1, a(1).getStat(5, 0));
    }

    @Test
    public void skillsReachAlliesFaintedAlliesOrAllEnemiesByCategoryAndCostOnce() throws Exception {
        battle("1 0 field 1 2");
        speeds(30, 2, 1, 0, 0);
        a(0).skills = new short[] { 202, 205, 203 };
        set(a(0), 4, 30);
        set(a(0), 3, 10);
        set(a(1), 3, 10);
        set(a(2), 3, 0);
        a(2).dead = true;
        // Stat 5 is refilled to 30 each round, so the expected remainders 10, 0 and 5 mean costs
        // of 20, 30 and 25.
        for (int round = 0; round < 3; round++) {
            set(a(0), 5, 30);
            // Lets any other member act with DOWN then Fire until a(0) is the selected one.
            while (turn() && get("selectedActor") != a(0)) {
                keys(Play.DOWN, F);
            }
            keys(Play.LEFT, F, round == 1 ? Play.DOWN : Play.UP, round == 1 ? Play.DOWN : Play.UP);
            if (round == 2) {
                keys(Play.DOWN);
            }
            keys(F);
            // Round 1 offers only the fainted a(2) as a target; rounds 0 and 2 offer two targets,
            // with select-all on.
            assertEquals("round " + round, round == 1 ? 1 : 2, targets().size());
            assertEquals(round != 1, menu().isSelectAll(2));
            keys(F);
            done();
            assertEquals(new int[] { 10, 0, 5 }[round], a(0).getStat(5, 0));
        }
        assertEquals(50, a(0).getStat(3, 0));
        assertEquals(50, a(1).getStat(3, 0));
        assertEquals(40, a(2).getStat(3, 0));
        assertEquals(29, a(3).getStat(3, 0));
        assertEquals(9, a(4).getStat(3, 0));
    }

    @Test
    public void itemsListHeldBattleItemsWithCountsAndOneIsUsedUp() throws Exception {
        battle("1 0 field 1 2");
        speeds(30, 2, 1, 0, 0);
        // Four kinds, two of each, yet only two rows appear. Row 0 is item 1, which the use below
        // brings down to one.
        int[] held = { 1, 7, 11, 102 };
        for (int i = 0; i < held.length; i++) {
            Assets.addItem(held[i], 2);
        }
        set(a(1), 3, 10);
        assertTrue(turn());
        keys(Play.RIGHT, F);
        Vector rows = (Vector) get("itemRows");
        assertEquals(2, rows.size());
        assertEquals(7, ((EntryRef) rows.elementAt(1)).id);
        p.shot("battle-items");
        keys(F, Play.DOWN, F);
        done();
        assertEquals(90, a(1).getStat(3, 0));
        assertEquals(1, Assets.getItem(1).count);
    }

    @Test
    public void fleeFailsOrEndsTheBattleAndStarAndPoundSetTheAutoModes() throws Exception {
        battle("1 0 field 1 2");
        speeds(30, 2, 1, 0, 0);
        assertTrue(turn());
        keys(Play.DOWN, F);
        assertTrue(turn());
        // One STAR sets auto mode 1; a second STAR, then POUND, gives auto mode 2.
        p.key(Play.STAR);
        assertEquals(1, get("autoMode"));
        p.shot("battle-auto");
        p.key(Play.STAR);
        p.key(Play.POUND);
        assertEquals(2, get("autoMode"));
        for (int i = 0; i < 3; i++) {
            set(a(i), 13, 100);
        }
        assertFalse(turn());
        assertEquals(4, g.stage);
        has("逃跑失败", "逃离战斗");
    }

    @Test
    public void enemiesCastFromTheirScriptUntilTheyCannotPayAndMayBolt() throws Exception {
        battle("1 0 field 1 2");
        speeds(1, 1, 1, 30, 25);
        a(3).skills = new short[] { 204, 204 };
        set(a(3), 5, 15);
        set(a(4), 13, 100);
        assertTrue(turn());
        has("烈火诀", "野狼逃走了");
        assertEquals(5, a(3).getStat(5, 0));
        int hp = a(0).getStat(3, 0) + a(1).getStat(3, 0) + a(2).getStat(3, 0);
        for (int i = 0; i < 3; i++) {
            keys(Play.DOWN, F);
            assertTrue(turn());
        }
        assertEquals(5, a(3).getStat(5, 0));
        assertTrue(hp > a(0).getStat(3, 0) + a(1).getStat(3, 0) + a(2).getStat(3, 0));
    }

    @Test
    public void inACommonBattleEnemiesStayButTheirScriptPicksAtRandomAndFlees() throws Exception {
        battle("0 1 cave 3 1");
        speeds(1, 1, 1, 30, 25);
        // The entries -2 and -1 sit around the two casts, in the script the test name describes.
        a(3).skills = new short[] { -2, 204, 204, -1 };
        set(a(3), 13, 100);
        set(a(3), 8, 200);
        set(a(4), 6, 0);
        // Two rounds of three member turns, each member choosing Fire, Fire.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 3; i++) {
                assertTrue(turn());
                keys(F, F);
            }
        }
        assertTrue(turn());
        has("烈火诀", "山寨头目逃走了");
        assertEquals(50, a(3).getStat(5, 0));
        assertTrue(a(3).fled);
    }

    @Test
    public void victoryDoublesExperienceAndGoldLevelsUpTeachesAndDrops() throws Exception {
        battle("1 0 field 1 2");
        ArchiveController.setFlag(6);
        speeds(30, 25, 1, 0, 0);
        set(a(3), 3, 1);
        set(a(4), 3, 1);
        a(3).drops = new short[] { 1, 100 };
        a(4).drops = new short[] { 7, 100 };
        // Item 1 is already held 99 times, so its drop brings up the limit message and the count
        // stays 99; item 7's drop gives one.
        Assets.addItem(1, 99);
        set(a(0), 3, 10);
        Actor chen = a(0), lin = a(1);
        assertTrue(turn());
        keys(F, F);
        assertTrue(turn());
        keys(F, F);
        assertFalse(turn());
        assertEquals(4, g.stage);
        has("敌人全灭", "获得经验35*2", "陈风(等级提升", "领悟(甘霖咒", "获得金钱65*2", "已达该物品上限");
        assertEquals(2, chen.getStat(0, 0));
        assertEquals(10, chen.getStat(1, 4));
        assertEquals(160, chen.getStat(3, 0));
        assertEquals(202, lin.skills[lin.skills.length - 1]);
        assertEquals(430, g.gold);
        assertEquals(1, Assets.getItem(7).count);
        assertEquals(99, Assets.getItem(1).count);
        assertEquals("3.mid", field(Music.class, "name").get(null));
    }

    @Test
    public void aMemberAtALevelCapOrAFullPurseStartsThePurchaseOffer() throws Exception {
        battle("1 0 field 1 2");
        for (int n = 0; n < 2; n++) {
            if (n == 1) {
                g.gold = 99990;
                // A second fight in the same game builds a new roster, so rig has to run again.
                g.runScript("battle 1 0 field 1 2".split(" "), false);
                rig();
            }
            speeds(30, 0, 0, 0, 0);
            set(a(3), 3, 1);
            set(a(4), 3, 1);
            set(a(0), 0, 3 - 2 * n);
            Actor chen = a(0);
            assertTrue(turn());
            keys(F, F);
            assertTrue(turn());
            keys(F, F);
            assertFalse(turn());
            assertEquals(3, chen.getStat(0, 0) + n);
        }
        has(GameConfig.texts[1], GameConfig.texts[6]);
        assertEquals(99990, g.gold);
    }

    @Test
    public void aWipedPartyIsOfferedARevivalAndUnpaidLosesToTheTitle() throws Exception {
        battle("0 1 cave 3 1");
        speeds(0, 0, 0, 30, 25);
        for (int i = 0; i < 3; i++) {
            set(a(i), 3, 1);
        }
        assertFalse(turn());
        // Stage 0 is where an unpaid loss ends, the title the test name speaks of.
        assertEquals(0, g.stage);
        has(GameConfig.texts[0], "是否复活?", "我方全灭");
    }

    @Test
    public void aPaidRevivalUsesItemFiveOnEveryFaintedMemberAndTheFightGoesOn() throws Exception {
        battle("0 1 cave 3 1");
        field(Progress.class, "paid").set(null, true);
        speeds(0, 0, 0, 30, 25);
        for (int i = 0; i < 3; i++) {
            set(a(i), 3, 1);
        }
        // Steps until a(2) is back at 50, dismissing texts but never waiting on menus, since
        // revival comes before any member's turn.
        for (int i = 0; i < 3000 && a(2).getStat(3, 0) != 50; i++) {
            note();
            if (list("messages").size > 0 || !g.transition.isDone()) {
                p.key(F);
            } else {
                p.ticks(1);
            }
        }
        // The enemies are given skills {0} and 0 in stat 6, and a(0) is made fastest, so what
        // follows shows the revived party still acting.
        a(3).skills = a(4).skills = new short[] { 0 };
        set(a(3), 6, 0);
        set(a(4), 6, 0);
        speeds(30);
        done();
        p.shot("battle-revived");
        for (int i = 0; i < 3; i++) {
            assertEquals(50, a(i).getStat(3, 0));
            assertFalse(a(i).dead);
        }
        // The revival used every held item 5.
        assertEquals(0, Assets.getItem(5).count);
        assertTrue(turn());
        keys(Play.DOWN, F);
        assertSame(a(0), get("selectedActor"));
        assertEquals(5, g.stage);
    }
}
