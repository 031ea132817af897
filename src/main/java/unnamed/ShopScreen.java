/*
 * Runs a shop; before the screen becomes active the caller sets buyMode and, for buying, itemIds.
 * Activation fills items either from itemIds or from owned items in sellCategories. An ActionMenu
 * with three pages drives selection: page 0 is the item list, and pages 1 and 2 are the buy and
 * sell confirmations. update reads the menu's action and carries out the purchase or sale.
 * paintOverlay and drawEvent draw the price and balance footer and the per-row counts for the list
 * page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Screen {
    private int width = Config.screenWidth;
    private int height = Config.screenHeight;

    public boolean buyMode = true;
    public int quantity = 1;

    public int[] itemIds;

    public Vector items = new Vector();
    private Vector buyList = new Vector();
    private Vector sellList = new Vector();

    /**
     * Number of list rows that fit once 118 pixels are set aside; for example, a height of 318
     * with lineHeight 20 gives 10 rows.
     */
    private int rows = (Config.screenHeight - 118) / Config.lineHeight;
    /**
     * Each short row configures one page, in the same order as the vectors: the item list, then
     * the buy confirmation and the sell confirmation, which list two options each.
     */
    private ActionMenu grid = new ActionMenu(new Vector[] {items, buyList, sellList}, new short[][] {
        { (short)(width - 14), (short)rows, 2, 1, 0, 7, 12 },
        { 51, 2, 0, 0, 1, -1, -1 },
        { 51, 2, 0, 0, 1, -1, -1 }
    });

    /**
     * Item categories passed to Assets.loadItemEntries when building the sell list; 8 and 9
     * are not included.
     */
    private short[] sellCategories = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
    private int tick;

    public ShopScreen(Game2 game) {
        super(game);

        Utils.fillItems(buyList, new String[]{"购买", "取消"}, null, null);
        Utils.fillItems(sellList, new String[]{"卖出", "取消"}, null, null);
        grid.visibleRows = 5;
    }

    public final void onActiveChanged(boolean active) {
        if(active) {
            // In buy mode itemIds must be set before activation, because listBuyItems reads its
            // length.
            grid.reset();
            if(this.buyMode) {
                listBuyItems();
            } else {
                listSellItems();
            }

            grid.select(0, 0);
            Assets.load("/other/47.png", "gold");
            // The checks run in this order, so font height 12 gets limit 8 before the general
            // under-16 case would give 5. A font height of exactly 16 sets no scroll limit here.
            if(Config.fontHeight > 16) {
                grid.scrollLimit = 10;
                grid.scrolling = true;
                return;
            }

            if(Config.fontHeight == 12) {
                grid.scrollLimit = 8;
                grid.scrolling = true;
                return;
            }
            if(Config.fontHeight < 16) {
                grid.scrollLimit = 5;
                grid.scrolling = true;
                return;
            }
        } else {
            Assets.unload("gold");
        }
    }

    private void listBuyItems() {
        items.removeAllElements();
        for(int i = 0; i < itemIds.length; i++) {
            Item item = Assets.getItem(itemIds[i]);
            // Each listed item gets menuState 1, and the list holds EntryRef wrappers that carry
            // only the id.
            item.menuState = 1;
            items.addElement(new EntryRef(item.id));
        }
    }

    private void listSellItems() {
        Assets.loadItemEntries(sellCategories, items, 2);
        for(int i = 0; i < items.size(); i++) {
            Item item = Assets.getItem(((EntryRef)items.elementAt(i)).id);
            // Items whose count equals initialCount are dropped. The i-- keeps the index on the
            // element that slid into the removed slot, so after removing entry 0 of [A, B] the
            // loop checks B at index 0.
            if (item.count == item.initialCount) {
                items.removeElementAt(i--);
            }
        }
    }

    public final void update() {
        this.tick++;

        // Input is handled only once the screen transition has finished.
        if(game.transition.isDone()) {
            int action = grid.pollAction();
            int page = grid.pageId(grid.level);
            int choice = grid.selectedIndex(grid.level);
            // The item is the list selection at level 0, even while a confirmation page is open.
            Item item = (Item)grid.selectedItem(0);

            switch(page) {
                case 0:
                    // In buy mode a failed check sets backSteps to 1 and opens a dialog; a passing
                    // check changes nothing here.
                    if(action == 2 && this.buyMode) {
                        if(game.gold < item.price * this.quantity) {
                            grid.backSteps = 1;
                            game.showDialog(-1, 0, "余额不足", null, true);
                        } else if(item.count >= 99) {
                            grid.backSteps = 1;
                            game.showDialog(-1, 0, "已达该物品上限", null, true);
                        }
                    }

                    // Action 3 in the list leaves the shop for screen 4.
                    if(action == 3) {
                        this.game.setScreen(4, 0);
                        return;
                    }
                    break;

                case 1:
                case 2:
                    if(action == 2) {
                        // Choice 0 is the first option, buy or sell; any other choice only reaches
                        // the backSteps line below.
                        if(choice == 0) {
                            if(this.buyMode) {
                                game.gold -= item.price * this.quantity;
                                Assets.addItem(item.id, 1);
                            } else {
                                // A sale pays 60 percent of the price, rounded down, so price 99
                                // gives 59.
                                int i = item.price * 60 / 100;
                                // When addGold returns false, ArchiveController.start is called
                                // with 5 and the amount.
                                if(!game.addGold(i)) {
                                    ArchiveController.start(5, i);
                                }
                                Assets.addItem(item.id, -1);
                                // The sell list is rebuilt so that an item whose count drops to
                                // initialCount disappears.
                                listSellItems();
                            }
                        }

                        // Either option sets backSteps to 1.
                        grid.backSteps = 1;
                    }
                    break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if(Config.useClipping) {
            Config.beginClip(graphics);
        } else if(Config.offsetEnabled) {
            // phase cycles from 0 to 51, so the shift passed to drawShift runs from -52 to -1 and
            // repeats every 52 ticks.
            int phase = this.tick % 52;
            Utils.drawShift(graphics, phase - 52, phase - 52);
            // The translate is undone after the menu is drawn, so drawSoftKeys below works in
            // untranslated canvas coordinates.
            graphics.translate(Config.offsetX, Config.offsetY);
        }

        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(6592953);
        graphics.fillRect(0, 0, width, height);
        this.grid.paint(this, graphics);

        if (Config.useClipping) {
            Config.endClip(graphics);
        } else if (Config.offsetEnabled) {
            graphics.translate(-Config.offsetX, -Config.offsetY);
        }
        Utils.drawSoftKeys(graphics, Config.canvasHeight);
    }

    /**
     * Price and balance footer is drawn only for the item list; highlight is on only while level
     * is that list. Always returns false.
     */
    public final boolean paintOverlay(Graphics graphics, int level) {
    	int page;
    	// highlight is set on every call, so it reflects whichever level was painted last.
    	if ((page = this.grid.pageId(level)) == 0) {
            this.grid.highlight = true;
        } else {
            this.grid.highlight = false;
        }
        if (page > 0) {
            return false;
        }
        Item item;
		try {
			item = (Item)this.grid.selectedItem(level);
		} catch (Exception e) {
			e.printStackTrace();
		    return false;
		}
		String buyLabel = "买入价格"; //购买
		String sellLabel = "卖出价格"; //出售
		String goldLabel = "当前余额";
		// The separator under the list sits 15 pixels below the visible rows; for example, 10 rows
		// of 20 pixels put it at 215.
		int rowY = rows * Config.lineHeight + 15;
        int originX = this.grid.originX;
        int footerY = height - 59;
        Utils.drawPanel(graphics, 4, 2, this.width - 8, this.height - 5, 0);
        graphics.setClip(0, 0, this.width, this.height);
        if (item != null) {
            graphics.setColor(8027789);
            graphics.drawLine(3, rowY, this.width - 4, rowY);
            graphics.drawLine(3, footerY, this.width - 4, footerY);
            graphics.setColor(5066845);
            graphics.drawLine(3, rowY + 1, this.width - 4, rowY + 1);
            graphics.drawLine(3, footerY + 1, this.width - 4, footerY + 1);
            Assets.getSprite("gold").draw(graphics, originX + 2, footerY + 6);
            String label;
            int value;
			if (this.buyMode) {
                label = buyLabel;
                value = item.price * this.quantity;
            } else {
                label = sellLabel;
                // The sell price shown matches the amount update pays, 60 percent rounded down.
                value = item.price * 60 / 100;
            }
            Utils.drawText(label, 100, 0, 1, graphics, originX + 28, footerY + 5);
            Utils.drawNumber(value, false, 2, graphics, this.width - 8, footerY + 5);
        }
        footerY += 27;
        graphics.setColor(8027789);
        graphics.drawLine(3, footerY, this.width - 4, footerY);
        graphics.setColor(5066845);
        graphics.drawLine(3, footerY + 1, this.width - 4, footerY + 1);
        Assets.getSprite("gold").draw(graphics, originX + 2, footerY + 6);
        Utils.drawText(goldLabel, 100, 0, 1, graphics, originX + 28, footerY + 5);
        Utils.drawNumber(this.game.gold, false, 2, graphics, this.width - 8, footerY + 5);
        Utils.drawPanelOutline(graphics, 4, 2, this.width - 8, this.height - 5, 0, 0);
        return false;
    }

    public final void drawEvent(Graphics graphics, int level, Object entry, int index, int x, int y) {
        if (this.grid.pageId(level) == 0) {
            Item item = (Item)entry;
            if (!this.buyMode) {
                // In sell mode each row shows count minus initialCount, the part of the count
                // above initialCount.
                Utils.drawNumber(item.count - item.initialCount, false, 2, graphics, x + (this.grid.width - this.grid.valueIndent - 6), y);
            }
        }
    }
}
