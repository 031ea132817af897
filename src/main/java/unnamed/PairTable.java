/*
 * Reports a match when any key, a short[] whose first two entries are compared, equals (key1,
 * key2). A match returns the whole shared values array, and no match returns null.
 */
package unnamed;

public final class PairTable {
    private Object[] keys;
    private Object[] values;

    public PairTable(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    // 任一键对等于 (key1, key2) 时返回整个 values 数组
    public final Object[] find(int key1, int key2) {
        for(int idx = 0; idx < keys.length; idx++) {
            short[] pair;
            if((pair = (short[])keys[idx])[0] == key1 && pair[1] == key2) {
                return values;
            }
        }
        return null;
    }
}
