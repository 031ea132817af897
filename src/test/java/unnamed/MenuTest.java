/*
 * Opens the in-game menu from the map with key presses and checks its rows in turn: task log,
 * properties, equipment, skills, items, saving, loading, volume and quit. State that keys can't
 * reveal is read from private fields of the menu screen, the dialog and the purchase classes by
 * reflection. Each test builds a fresh game with start(), but static purchase state outlives it,
 * so the @After method resets that state before destroying the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The in-game menu (screen 3), opened from the map with the left soft key. */
public class MenuTest {
    private static final int OK = Play.LEFT_SOFT, BACK = Play.RIGHT_SOFT, UP = Play.UP, DOWN = Play.DOWN;
    private Play play;
    private Game2 g;

    @After
    public void stop() throws Exception {
        set(Progress.class, "paid", Boolean.FALSE);
        ((boolean[]) get(ArchiveController.class, null, "flags"))[0] = false;
        play.stop();
    }

    /**
     * Reads a declared field, private or not; a null o reads a static field.
     */
    private static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private Object screen(String name) throws Exception {
        return get(InventoryScreen.class, g.screens[3], name);
    }

    private ActionMenu menu() throws Exception {
        return (ActionMenu) screen("menu");
    }

    private int page() throws Exception {
        return menu().pageId(menu().level);
    }

    private int rows() throws Exception {
        return menu().entries(menu().level).size();
    }

    /**
     * Returns the running transition's text, read as a Dialog field, or null once the transition
     * is done. A running transition that isn't a Dialog makes the read throw.
     */
    private Object dialog() throws Exception {
        return g.transition.isDone() ? null : get(Dialog.class, g.transition, "text");
    }

    private void start() {
        play = Play.start().newGame();
        g = play.game;
    }

    /** From the map: the menu, then its row. */
    private void open(int row) {
        // Eight presses up reach the first row, relying on the cursor stopping at the top; row
        // presses down then pick the row.
        play.key(OK);
        play.keys(UP, 8);
        play.keys(DOWN, row);
        play.key(OK);
    }

    /** Confirms every dialog until the purchase flow has ended. */
    private void answer() {
        // Confirms while a lock is held or a transition runs, at most 20 times, so a flow that
        // never ends can't hang the test.
        for (int i = 0; i < 20 && (g.lockCount > 0 || !g.transition.isDone()); i++) {
            play.key(OK);
        }
    }

    private Actor member(int i) {
        return (Actor) g.party.elementAt(i);
    }

    private static Item item(int id) {
        return Assets.getItem(id);
    }

    private static void faint(Actor a) {
        a.setStat(3, 0, 0, true);
        a.dead = true;
    }

    @Test
    public void panelsGiveBackTheCallersClip() throws Exception {
        start();
        javax.microedition.lcdui.Graphics graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Both panel calls draw over an area wider than this clip, and the clip must come back
        // exactly as set here.
        graphics.setClip(10, 20, 30, 40);
        Painter.drawBackdrop(graphics, 0, 0, 100, 100);
        Painter.drawTextBox(graphics, 0, 0, 100, 100, 0);
        assertEquals("10,20,30,40", graphics.getClipX() + "," + graphics.getClipY() + "," + graphics.getClipWidth() + "," + graphics.getClipHeight());
    }

    @Test
    public void taskLogShowsTheNewestFirstAndScrollsALineAPress() throws Exception {
        start();
        for (int i = 0; i < 20; i++) {
            // Kinds alternate 1, 2, 1 and so on. The newest entry, 19, has kind 1 + 19 % 2 = 2 and
            // shows in brackets; entry 18, of kind 1, shows in parentheses.
            g.messages.addElement(new LogEntry(1 + i % 2, "任务" + i));
        }
        open(0);
        assertEquals(8, page());
        assertTrue(((String) screen("historyText")).startsWith("# [任务19]|# (任务18)|"));
        // Each down press lowers scrollOffset by one and each up press raises it by one. The two
        // presses from -1 show it stops at 0.
        play.keys(DOWN, 2);
        assertEquals(-2, screen("scrollOffset"));
        play.key(UP);
        assertEquals(-1, screen("scrollOffset"));
        play.shot("menu-task");
        play.keys(UP, 2);
        assertEquals(0, screen("scrollOffset"));
        // Thirty presses stop at the number of lines that fit in 308 pixels less the 20 entries,
        // which is a negative bound when the log is longer than the page.
        play.keys(DOWN, 30);
        assertEquals(308 / Config.lineHeight - 20, screen("scrollOffset"));
        play.key(BACK);
        assertEquals(0, page());
    }

    @Test
    public void propertyPageSwitchesMembersWithLeftAndRight() throws Exception {
        start();
        open(1);
        assertEquals(7, page());
        // Right moves from member 0 to member 1. Two presses left then give member 2, so the
        // choice wraps among the three members.
        play.key(Play.RIGHT);
        assertEquals(1, screen("propertyMember"));
        play.shot("menu-property");
        play.keys(Play.LEFT, 2);
        assertEquals(2, screen("propertyMember"));
    }

    @Test
    public void equippingAndUnequippingChangeStatsAndCounts() throws Exception {
        start();
        Actor chen = member(0);
        int attack = chen.getStat(6, 3);
        item(11).count = 1;
        item(12).count = 1;
        open(2);
        play.key(OK);
        assertEquals(4, page());
        assertEquals(3, rows());
        play.key(DOWN);
        play.shot("menu-equip");
        // The second row equips item 11 into slot 0, which raises stat 6, 3 by 10 and drops the
        // stock to 0. Swapping to item 12 gives +25 instead and returns item 11 to stock.
        play.key(OK);
        assertEquals(1, page());
        assertEquals(11, chen.equipIds[0]);
        assertEquals(attack + 10, chen.getStat(6, 3));
        assertEquals(0, item(11).count);
        play.key(OK);
        play.key(DOWN);
        play.key(OK);
        assertEquals(12, chen.equipIds[0]);
        assertEquals(attack + 25, chen.getStat(6, 3));
        assertEquals(1, item(11).count);
        play.key(OK);
        play.key(OK);
        assertEquals(0, chen.equipIds[0]);
        assertEquals(attack, chen.getStat(6, 3));
        assertEquals(1, item(12).count);
        play.key(Play.RIGHT);
        play.key(OK);
        assertEquals(2, rows());
    }

    @Test
    public void skillsPayTheirCostOnceForOneOrAll() throws Exception {
        start();
        Actor chen = member(0), lin = member(1);
        chen.setStat(3, 0, -100, false);
        lin.setStat(3, 0, -90, false);
        lin.learnSkill(202, true);
        open(3);
        play.key(OK);
        assertEquals(5, page());
        assertFalse(menu().isSelectAll(2));
        // The first skill aims at one member. Chen is healed and pays the cost from his own stat
        // 5.
        play.key(OK);
        assertEquals(3, page());
        assertEquals(100, chen.getStat(3, 0));
        assertEquals(22, chen.getStat(5, 0));
        play.key(Play.RIGHT);
        // With lin selected, skill 204 is dimmed (menuState -1), and confirming it leaves the menu
        // on page 3, level 1.
        assertEquals(-1, item(204).menuState);
        play.key(OK);
        assertEquals(3, page());
        assertEquals(1, menu().level);
        play.keys(DOWN, 2);
        play.key(OK);
        assertTrue(menu().isSelectAll(2));
        play.shot("menu-skill-all");
        // The all-target skill heals both members but takes its cost from lin's stat 5 only once.
        play.key(OK);
        assertEquals(40, lin.getStat(5, 0));
        assertEquals(140, chen.getStat(3, 0));
        assertEquals(50, lin.getStat(3, 0));
    }

    @Test
    public void skillsOfTooHighCostOrOfAFaintedMemberAreDimmedAndReviveNeedsTheFainted() throws Exception {
        start();
        Actor chen = member(0), zhao = member(2);
        open(3);
        // Left from member 0 wraps to zhao, whose skill 203 starts dimmed, so confirming it stays
        // on page 3. Raising zhao's stats 4 and 5 makes it usable.
        play.key(Play.LEFT);
        assertEquals(-1, item(203).menuState);
        play.key(OK);
        assertEquals(3, page());
        zhao.setStat(4, 0, 20, false);
        zhao.setStat(5, 0, 40, true);
        play.key(BACK);
        play.key(OK);
        assertEquals(5, item(203).menuState);
        play.key(OK);
        assertEquals(3, page());
        // With chen fainted, the revive's target list holds only him. Reviving sets his stat 3 to
        // 40 and costs zhao 30 of stat 5.
        faint(chen);
        play.key(OK);
        assertEquals(1, rows());
        play.key(OK);
        assertFalse(chen.dead);
        assertEquals(40, chen.getStat(3, 0));
        assertEquals(10, zhao.getStat(5, 0));
        faint(chen);
        // A fainted member's own skills are dimmed too.
        play.key(Play.RIGHT);
        assertEquals(-1, item(201).menuState);
    }

    @Test
    public void itemsAreUsedOnOneOrAllAndEquipmentOpensNothing() throws Exception {
        start();
        Actor chen = member(0);
        chen.setStat(3, 0, -100, false);
        item(1).count = 1;
        item(101).count = 1;
        item(11).count = 1;
        open(4);
        // Items 1 and 101 fill this list's two rows, while equipment item 11 shows only after a
        // press right.
        assertEquals(2, rows());
        play.key(OK);
        play.key(OK);
        assertEquals(120, chen.getStat(3, 0));
        assertEquals(0, item(1).count);
        assertEquals(1, rows());
        play.key(OK);
        assertTrue(menu().isSelectAll(2));
        assertEquals(3, rows());
        play.shot("menu-item-all");
        // Item 101 targets all three members, and afterwards this list is empty.
        play.key(OK);
        assertTrue(g.unlocked);
        assertEquals(0, rows());
        play.key(Play.RIGHT);
        assertEquals(1, rows());
        // Confirming equipment opens no target page, so the menu stays on page 2, level 1.
        play.key(OK);
        assertEquals(2, page());
        assertEquals(1, menu().level);
        play.key(Play.RIGHT);
        assertEquals(0, rows());
    }

    @Test
    public void reviveItemsAimOnlyAtTheFaintedAndStepBackWithNone() throws Exception {
        start();
        item(5).count = 1;
        open(4);
        // With nobody fainted, confirming the revive item stays on page 2. Once member 1 faints,
        // the same confirm opens a target list of just that member.
        play.key(OK);
        assertEquals(2, page());
        assertEquals(1, menu().level);
        faint(member(1));
        play.key(OK);
        assertEquals(5, page());
        assertEquals(1, rows());
        play.key(OK);
        assertFalse(member(1).dead);
        assertEquals(50, member(1).getStat(3, 0));
        assertEquals(0, rows());
    }

    @Test
    public void theLastRowUsedUpLeavesTheCursorOnTheRowBefore() throws Exception {
        start();
        Actor chen = member(0);
        chen.setStat(3, 0, -100, false);
        item(1).count = 1;
        item(5).count = 1;
        faint(member(1));
        open(4);
        // The second row, item 5, revives member 1 and is used up. The cursor falls back to the
        // row before, so the next two confirms use item 1 on chen.
        play.key(DOWN);
        play.key(OK);
        play.key(OK);
        assertFalse(member(1).dead);
        assertEquals(2, page());
        assertEquals(1, rows());
        play.key(OK);
        play.key(OK);
        assertEquals(120, chen.getStat(3, 0));
        assertEquals(0, item(1).count);
    }

    @Test
    public void savingWritesTheSlotAndAClosedSlotStartsAnUnpaidPurchase() throws Exception {
        start();
        open(5);
        // Confirming the first slot writes slot 1, and its label becomes the formatted save time.
        // Answering the message returns to the slot page, 9.
        play.key(OK);
        assertEquals(6, page());
        play.key(OK);
        assertEquals("存档成功", dialog());
        assertTrue(g.recordTimes[1] > 0);
        assertEquals(Utils.formatTime(g.recordTimes[1]), ((String[]) screen("archiveLabels"))[0]);
        play.shot("menu-saved");
        answer();
        assertEquals(9, page());
        // The second slot is closed, so choosing it takes a lock and starts a purchase. With paid
        // false, the purchase leaves flag 0 clear and slot 2 unwritten.
        play.key(DOWN);
        play.key(OK);
        assertEquals(1, g.lockCount);
        answer();
        assertTrue(((Integer) get(Progress.class, null, "started")).intValue() > 0);
        assertFalse(ArchiveController.getFlag(0));
        assertEquals(0, g.recordTimes[2]);
        assertEquals(9, page());
    }

    @Test
    public void aPaidPurchaseOpensTheSlot() throws Exception {
        start();
        set(Progress.class, "paid", Boolean.TRUE);
        open(5);
        play.key(DOWN);
        play.key(OK);
        answer();
        assertTrue(ArchiveController.getFlag(0));
        play.key(OK);
        play.key(OK);
        assertTrue(g.recordTimes[2] > 0);
    }

    @Test
    public void loadingRestoresASlotAndRefusesEmptyOrClosedOnes() throws Exception {
        start();
        open(6);
        // Slot 1 is still empty and slot 3 is closed, so each gives a refusal message instead of
        // loading.
        play.key(OK);
        play.key(OK);
        assertEquals("无效存档", dialog());
        answer();
        assertEquals(9, page());
        play.keys(DOWN, 2);
        play.key(OK);
        assertEquals("存档未开启", dialog());
        answer();
        play.keys(BACK, 2);
        item(1).count = 4;
        // Writes slot 1 directly while four of item 1 are held. Every change after it must be
        // undone by loading that slot from another tile.
        assertNull(g.saveSlot(1, null));
        g.gold = 5;
        item(1).count = 0;
        member(0).setStat(3, 0, 1, true);
        g.party.removeElementAt(2);
        play.walkTo(9, 9);
        open(6);
        play.keys(UP, 2);
        play.key(OK);
        play.key(OK);
        assertEquals(4, g.stage);
        assertEquals(300, g.gold);
        assertEquals(4, item(1).count);
        assertEquals(3, g.party.size());
        assertEquals(140, member(0).getStat(3, 0));
        assertEquals(2, g.heroX);
        assertEquals(4, g.heroY);
        assertEquals("town", g.mapName);
    }

    @Test
    public void volumeRowsSetTheVolumeAndStartOrStopTheMusic() throws Exception {
        start();
        open(7);
        assertEquals(10, page());
        // The volume page opens with the cursor on the current volume. The second row sets volume
        // 1 and music level 33, and the map track keeps playing.
        assertEquals(Settings.volume, menu().selectedIndex(1));
        play.keys(UP, 2);
        play.key(DOWN);
        play.shot("menu-volume");
        play.key(OK);
        assertEquals(1, Settings.volume);
        assertEquals(33, get(Music.class, null, "level"));
        assertEquals("4.mid", Music.current());
        assertEquals(0, page());
        // Reopening the volume row and choosing the first entry gives volume 0, which stops the
        // music.
        play.key(OK);
        play.key(UP);
        play.key(OK);
        assertEquals(0, Settings.volume);
        assertNull(Music.current());
    }

    @Test
    public void quitAsksAndThenEndsTheGame() throws Exception {
        start();
        open(8);
        assertEquals(6, page());
        // The question's second choice returns to the menu's first page, and its first choice ends
        // the MIDlet.
        play.key(DOWN);
        play.key(OK);
        assertEquals(0, page());
        play.key(OK);
        play.shot("menu-quit");
        play.key(OK);
        assertFalse(play.emu.midlet() instanceof GameMIDlet);
    }
}
