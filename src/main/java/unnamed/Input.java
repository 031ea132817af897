package unnamed;

/**
 * Key state by index: 0 left soft key, 1 right soft key, 2 up, 3 down, 4 left, 5 right, 6 fire,
 * 8 '*', 9 '#'. A key counts as pressed while held, and until the end of the tick it was pressed
 * in, so a quick tap is not lost between two ticks.
 */
public final class Input {
    private static boolean[] held = new boolean[10];
    private static boolean[] tapped = new boolean[10];

    public static boolean isPressed(int key) {
        return held[key] || tapped[key];
    }

    public static void press(int key) {
        held[key] = true;
        tapped[key] = true;
    }

    public static void release(int key) {
        held[key] = false;
    }

    /** Ends a tick: taps already seen are forgotten. */
    public static void endTick() {
        for (int i = 0; i < tapped.length; i++) {
            tapped[i] = false;
        }
    }

    /** Forgets every key, so each must be pressed again. */
    public static void clear() {
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
            tapped[i] = false;
        }
    }
}
