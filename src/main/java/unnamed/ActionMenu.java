package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of list pages. Each page is a Vector of rows (Item, EntryRef or Actor) with a layout
 * row: width, visible rows, 2 for an item icon before the name, 1 to keep the cursor row when
 * the page opens again, 1 to centre the labels, x and y (-1: centred, or listTop when the screen
 * sets it). Confirming a row opens the page in its menuState on the next poll, unless the screen
 * sets backSteps first; backSteps otherwise closes that many levels.
 */
public final class ActionMenu {
    private Vector[] pages;
    private short[][] layout;
    private int[] pageAt = new int[8];
    private int[] cursor;
    private int[] first;
    private boolean[] selectAll = new boolean[8];
    private int pending = -1;

    public int level;
    public int backSteps;
    public int margin;
    public int mode;
    public int listTop = -1;
    public int rowPitch = Config.lineHeight;
    public int rowOffset = Config.padding;
    public int originX;
    public int width;
    public int valueIndent;
    public int visibleRows;
    public int scrollLimit;
    public boolean scrolling;
    public boolean wrapUp;
    public boolean wrapDown;
    public boolean highlight;
    public boolean showBackground = true;
    public boolean showBorder = true;
    public boolean sideMenu;
    public boolean rootActive;

    public ActionMenu(Vector[] pages, short[][] layout) {
        this.pages = pages;
        this.layout = layout;
        this.cursor = new int[pages.length];
        this.first = new int[pages.length];
    }

    public int pageId(int level) {
        return pageAt[level];
    }

    public Vector entries(int level) {
        return pages[pageAt[level]];
    }

    public int selectedIndex(int level) {
        return cursor[pageAt[level]];
    }

    /** The selected row, an EntryRef given as its Item; null on an empty page. */
    public Object selectedItem(int level) {
        Vector rows = entries(level);
        int row = selectedIndex(level);
        return row < rows.size() ? resolve(rows.elementAt(row)) : null;
    }

    private static Object resolve(Object row) {
        return row instanceof EntryRef ? Assets.getItem(((EntryRef) row).id) : row;
    }

    public int firstVisible(int level) {
        return first[pageAt[level]];
    }

    public boolean isSelectAll(int level) {
        return selectAll[level];
    }

    /** Whether the page opened at level selects all its rows at once. */
    public void setSelectAll(int level, boolean all) {
        selectAll[level] = all;
    }

    /** Puts the cursor of a page on a row, for now or for when the page opens. */
    public void select(int page, int row) {
        cursor[page] = Math.max(0, row);
        scrollTo(page);
    }

    /** Back to the first page, with nothing pending. */
    public void reset() {
        level = 0;
        pageAt[0] = 0;
        backSteps = 0;
        pending = -1;
        for (int i = 0; i < selectAll.length; i++) {
            selectAll[i] = false;
        }
    }

    /**
     * Opens what the last confirm asked for, or closes backSteps levels; then keeps the open
     * page's cursor within its rows.
     */
    private void settle() {
        if (pending >= 0) {
            if (backSteps > 0) {
                backSteps--;
            } else {
                pageAt[++level] = pending;
                if (layout[pending][3] == 0) {
                    cursor[pending] = 0;
                }
                scrollTo(pending);
            }
            pending = -1;
        }
        while (backSteps > 0) {
            backSteps--;
            if (level > 0) {
                selectAll[level--] = false;
            }
        }
        // A page that lost rows under its cursor keeps the cursor on its last row.
        int page = pageAt[level];
        if (cursor[page] >= pages[page].size()) {
            select(page, pages[page].size() - 1);
        }
    }

    /**
     * One step of input: 0 nothing, 1 the cursor moved, 2 confirmed (left soft key or fire), 3
     * cancelled (right soft key). Up and down move the cursor; left and right too on a page of
     * one visible row, or everywhere in mode 2.
     */
    public int pollAction() {
        settle();
        int page = pageAt[level];
        boolean sideways = mode == 2 || layout[page][1] == 1;
        if (Input.isPressed(2) || sideways && Input.isPressed(4)) {
            return move(page, -1);
        }
        if (Input.isPressed(3) || sideways && Input.isPressed(5)) {
            return move(page, 1);
        }
        return confirmOrCancel();
    }

    /** The battle's root: up, left, right and down pick rows 0 to 3 at once. */
    public int handleRootInput() {
        settle();
        for (int row = 0; row < 4; row++) {
            if (Input.isPressed(new int[] { 2, 4, 5, 3 }[row])) {
                Input.clear();
                select(pageAt[level], row);
                return 1;
            }
        }
        return confirmOrCancel();
    }

    private int confirmOrCancel() {
        if (Input.isPressed(0) || Input.isPressed(6)) {
            Input.clear();
            Object row = selectedItem(level);
            if (row == null) {
                return 0;
            }
            int next = row instanceof Item ? ((Item) row).menuState : ((Actor) row).menuState;
            if (next > 0 && next < pages.length && next != pageAt[level]) {
                pending = next;
            }
            return 2;
        }
        if (Input.isPressed(1)) {
            Input.clear();
            backSteps = 1;
            return 3;
        }
        return 0;
    }

    private int move(int page, int step) {
        int size = pages[page].size();
        // With no row to move to, the key is left to the screen (the title's text pages scroll).
        if (size < 2) {
            return 0;
        }
        Input.clear();
        int row = cursor[page] + step;
        if (row < 0) {
            row = wrapUp ? size - 1 : 0;
        } else if (row >= size) {
            row = wrapDown ? 0 : size - 1;
        }
        cursor[page] = row;
        scrollTo(page);
        return 1;
    }

    private int rowsShown(int page) {
        int rows = layout[page][1];
        return scrolling && scrollLimit > 0 ? Math.min(rows, scrollLimit) : rows;
    }

    private void scrollTo(int page) {
        int shown = rowsShown(page);
        if (cursor[page] < first[page]) {
            first[page] = cursor[page];
        } else if (cursor[page] >= first[page] + shown) {
            first[page] = cursor[page] - shown + 1;
        }
    }

    /**
     * Draws each level that the screen lets in (canEnter): the screen's paintOverlay first, and
     * unless it drew the whole level, the rows, each through handleEvent (true: the screen drew
     * it) and then drawEvent.
     */
    public void paint(Screen screen, Graphics g) {
        for (int l = 0; l <= level; l++) {
            if (!screen.canEnter(l)) {
                continue;
            }
            listTop = -1;
            if (screen.paintOverlay(g, l)) {
                continue;
            }
            int page = pageAt[l];
            short[] box = layout[page];
            Vector rows = pages[page];
            visibleRows = rowsShown(page);
            width = box[0];
            int h = visibleRows * rowPitch + rowOffset * 2;
            int x = box[5] >= 0 ? box[5] : (Config.screenWidth - width) / 2;
            int y = box[6] >= 0 ? box[6] : listTop >= 0 ? listTop : (Config.screenHeight - h) / 2;
            originX = x;
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            if (showBackground) {
                Utils.drawPanel(g, x, y, width, h, 0);
            }
            Sprite icon = Assets.getSprite("itemicon");
            int textX = x + margin + Config.padding * 2;
            valueIndent = textX - x;
            for (int i = first[page]; i < rows.size() && i < first[page] + visibleRows; i++) {
                Object row = resolve(rows.elementAt(i));
                int rowY = y + rowOffset + (i - first[page]) * rowPitch;
                boolean selected = l == level && (selectAll[l] || i == cursor[page]) || l < level && highlight && i == cursor[page];
                if (selected && !sideMenu) {
                    g.setColor(0x8FB0E0);
                    g.fillRect(x + 3, rowY, width - 6, rowPitch);
                }
                if (!screen.handleEvent(g, l, row, i, textX, rowY)) {
                    String name = row instanceof Item ? ((Item) row).name : ((Actor) row).name;
                    int nameX = textX;
                    if (box[2] == 2 && row instanceof Item && ((Item) row).params != null) {
                        icon.draw(g, ((Item) row).params[0], textX, rowY + 1);
                        nameX += icon.getWidth() + 2;
                    }
                    if (box[4] == 1) {
                        nameX = x + (width - Utils.stringWidth(name)) / 2;
                    }
                    Utils.drawText(name, 0, 0, 1, g, nameX, rowY);
                }
                screen.drawEvent(g, l, row, i, textX, rowY);
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            }
            if (showBorder) {
                Utils.drawPanelOutline(g, x, y, width, h, 0, 1);
            }
        }
    }
}
