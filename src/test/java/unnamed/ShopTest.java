/*
 * Checks the shop screen through Play. Each test starts a new game, walks onto a buy or sell shop
 * event and trades with the soft keys. It then asserts gold, item counts, the rows listed and the
 * dialog texts shown when a trade is refused.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class ShopTest {
    private Play play;
    private Game2 game;

    @After
    public void stop() {
        play.stop();
    }

    private void start() {
        play = Play.start().newGame();
        game = play.game;
    }

    /** Walks onto the shop event at (x, 2). */
    private void open(int x) {
        play.walkTo(x, 2);
        play.ticks(1);
        // Stage 2 is the shop; one tick is needed for the event to open it.
        assertEquals(2, game.stage);
    }

    private String dialog() throws Exception {
        Field f = Dialog.class.getDeclaredField("text");
        f.setAccessible(true);
        // Returns null once the transition is done, meaning no dialog is open.
        return game.transition.isDone() ? null : (String) f.get(game.transition);
    }

    /** Confirms the selected row, then a row of the confirm page. */
    private void trade(int row) {
        play.key(Play.LEFT_SOFT);
        play.keys(Play.DOWN, row);
        play.key(Play.LEFT_SOFT);
    }

    @Test
    public void buy() throws Exception {
        start();
        open(6);
        Item potion = Assets.getItem(1), sword = Assets.getItem(11);
        play.shot("shop-buy");
        // Row 0 of the confirm page buys one potion, 300 down to 270. Row 1 leaves gold and count
        // unchanged.
        trade(0);
        assertEquals(270, game.gold);
        assertEquals(1, potion.count);
        trade(1);
        assertEquals(270, game.gold);
        assertEquals(1, potion.count);
        play.keys(Play.DOWN, 5);
        game.gold = 99;
        play.key(Play.LEFT_SOFT);
        // With 99 gold the sixth item is refused with a dialog, and the key presses that follow do
        // not buy it.
        assertEquals("余额不足", dialog());
        play.shot("shop-buy-poor");
        play.key(Play.LEFT_SOFT);
        play.key(Play.LEFT_SOFT);
        assertEquals("余额不足", dialog());
        play.key(Play.LEFT_SOFT);
        assertEquals(99, game.gold);
        assertEquals(0, sword.count);
        game.gold = 1000;
        sword.count = 99;
        play.key(Play.LEFT_SOFT);
        // At a count of 99 a different refusal shows, and gold stays at 1000.
        assertEquals("已达该物品上限", dialog());
        play.keys(Play.LEFT_SOFT, 3);
        assertEquals(1000, game.gold);
        assertEquals(99, sword.count);
        play.key(Play.RIGHT_SOFT);
        assertEquals(4, game.stage);
    }

    @Test
    public void sell() throws Exception {
        start();
        Assets.addItem(1, 2);
        Assets.addItem(7, 1);
        Assets.addItem(102, 1);
        Item potion = Assets.getItem(1);
        potion.price = 31;
        open(8);
        play.shot("shop-sell");
        // Of the three items added, only two are listed for sale.
        assertEquals(2, ((ShopScreen) game.screen).items.size());
        trade(0);
        // At price 31 each potion sells for 18, giving 318 and then 336; the emptied row leaves
        // the list.
        assertEquals(318, game.gold);
        assertEquals(1, potion.count);
        trade(0);
        assertEquals(336, game.gold);
        assertEquals(0, potion.count);
        assertEquals(1, ((ShopScreen) game.screen).items.size());
        game.gold = Game2.GOLD_CAP - 5;
        // Near the gold cap the sale adds no gold and locks the game. The item is still removed
        // once the boxes are confirmed.
        trade(0);
        assertEquals(Game2.GOLD_CAP - 5, game.gold);
        assertEquals(1, game.lockCount);
        play.shot("shop-sell-cap");
        for (int i = 0; i < 8 && game.lockCount > 0; i++) {
            play.key(Play.LEFT_SOFT);
        }
        assertEquals(0, game.lockCount + game.pauseCount);
        assertEquals(Game2.GOLD_CAP - 5, game.gold);
        assertEquals(0, ((ShopScreen) game.screen).items.size());
        play.key(Play.RIGHT_SOFT);
        assertEquals(4, game.stage);
    }
}
