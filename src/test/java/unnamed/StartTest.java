package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Play play;

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void introShowsItsThreeImagesThenTheTitle() {
        play = Play.start();
        assertEquals(1, play.game.stage);
        play.shot("intro");
        play.ticks(8 * 20);
        assertEquals(1, play.game.stage);
        play.ticks(5);
        assertEquals(0, play.game.stage);
        play.ticks(2);
        play.shot("sound-prompt");
    }
}
