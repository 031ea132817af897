package unnamed;

/**
 * An item, a skill or a menu row. Categories: 0 to 3 potions for one or all allies, living or
 * fainted; 4 and 5 battle items for one or all enemies; 10, 11 and 12 weapons, armour and
 * accessories; 30 key items; a skill is 20 plus the target type of an item. params: [0] the
 * icon frame, [1] the hero that may wear it (0 anyone) or the battle effect, [2] the skill's
 * cost, then triples of stat, column and amount.
 */
public final class Item {
    public int id;
    public byte category;
    public String name;
    public String description;
    public short price;
    public short[] params;
    /** The menu page that confirming this row opens; -1 opens none. */
    public int menuState = -1;
    public int count;
    public int initialCount;

    /** counts holds the starting count, or is null for none. */
    public Item(int id, byte category, String name, String description, short price, short[] params, short[] counts) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.description = description;
        this.price = price;
        this.params = params;
        if (counts != null) {
            this.initialCount = counts[0];
            this.count = counts[0];
        }
    }
}
