package unnamed;

/**
 * A growable list of ints, with its length in size.
 */
public final class IntList {
    public int size;
    private int[] data;

    public IntList(int capacity) {
        data = new int[capacity];
    }

    public void add(int value) {
        if (size == data.length) {
            int[] grown = new int[size * 2 + 1];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public int get(int i) {
        return data[i];
    }
}
