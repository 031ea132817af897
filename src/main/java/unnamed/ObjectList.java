/*
 * A first-in first-out list: add appends, growing the array to twice its size plus one, so even
 * capacity 0 grows.
 */
package unnamed;

/**
 * A growable list read from the front, with its length in size.
 */
public final class ObjectList {
    public int size;
    private Object[] data;

    public ObjectList(int capacity) {
        data = new Object[capacity];
    }

    public void add(Object o) {
        if (size == data.length) {
            Object[] grown = new Object[size * 2 + 1];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = o;
    }

    public Object get(int i) {
        return data[i];
    }

    /**
     * size must be above zero; each call shifts every remaining element one place down.
     */
    public Object removeFirst() {
        Object first = data[0];
        System.arraycopy(data, 1, data, 0, --size);
        data[size] = null;
        return first;
    }

    public void clear() {
        while (size > 0) {
            data[--size] = null;
        }
    }
}
