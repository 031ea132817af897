package unnamed;

/**
 * A menu row that stands for the item or skill with this id in the Assets table.
 */
public final class EntryRef {
    public int id;

    public EntryRef(int id) {
        this.id = id;
    }
}
