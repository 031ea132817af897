package unnamed;

/**
 * The music volume, 0 off, 1 low, 2 high, kept in the record store.
 */
public final class Settings {
    public static int volume = 1;

    public static void load() {
        String stored = Utils.readString("settings");
        if (!stored.equals("")) {
            volume = Integer.parseInt(stored);
        }
    }

    public static void save() {
        Utils.writeInt("settings", volume);
    }
}
