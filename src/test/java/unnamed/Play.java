package unnamed;

/**
 * Plays the game as a user would: the MIDlet started in the emulator, its loop thread stopped and
 * ended so each step is one Game2.tick(), and keys given to the canvas by their phone key codes.
 */
final class Play {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    final EmuHarness emu;
    final Game2 game;

    private Play(EmuHarness emu) {
        this.emu = emu;
        this.game = (Game2) emu.current();
        try {
            Thread loop = null;
            for (int i = 0; i < 500 && (loop = loop()) == null; i++) {
                Thread.sleep(10);
            }
            game.running = false;
            if (loop != null) {
                loop.join();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The thread in Game2.run, or null. */
    private static Thread loop() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(Game2.class.getName()) && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    static Play start() {
        return start("memory");
    }

    static Play start(String rms) {
        return new Play(EmuHarness.start("unnamed.GameMIDlet", rms));
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    /** A press held for one tick, then released and one more tick. */
    void key(int code) {
        game.keyPressed(code);
        game.tick();
        game.keyReleased(code);
        game.tick();
    }

    void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Ticks until the screen is index, at most limit ticks. */
    Play until(int index, int limit) {
        for (int i = 0; i < limit && game.stage != index; i++) {
            game.tick();
        }
        if (game.stage != index) {
            throw new AssertionError("screen " + game.stage + " instead of " + index);
        }
        return this;
    }

    /** Past the intro and the sound prompt (sound off), on the title's first row. */
    Play title() {
        until(0, 200);
        if (!TitleScreen.soundChosen) {
            key(DOWN);
            key(LEFT_SOFT);
        }
        return this;
    }

    /** A new game from the title's first row: on the map. */
    Play newGame() {
        title();
        key(LEFT_SOFT);
        return until(4, 5);
    }

    /** Walks the hero to tile x, y across the open middle of the town. */
    Play walkTo(int x, int y) {
        while (game.heroY < 4) {
            key(DOWN);
        }
        while (game.heroX != x) {
            key(game.heroX < x ? RIGHT : LEFT);
        }
        while (game.heroY != y) {
            key(game.heroY < y ? DOWN : UP);
        }
        return this;
    }

    void shot(String name) {
        try {
            emu.saveScreenshot(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void stop() {
        emu.destroy();
    }
}
