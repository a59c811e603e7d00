/*
 * Keeps up to capacity key-value pairs in two parallel arrays ordered from most to least recently
 * used, slot 0 being newest. get scans linearly for an equal key and shifts the earlier slots down
 * to move a hit to slot 0. put reuses get, so an existing key moves up and takes the new value,
 * while a new key shifts every slot right and drops the last. With capacity 3 holding [A,B,C],
 * get(C) gives [C,A,B] and put(D) then gives [D,C,A].
 */
package utils;

public class LruCache {
    public int capacity;
    public Object[] keys;
    public Object[] values;

    public LruCache(int capacity) {
        this.capacity = capacity;
        this.keys = new Object[capacity];
        this.values = new Object[capacity];
    }

    public void clear() {
        for(int i = 0; i < this.capacity; ++i) {
            this.keys[i] = null;
            this.values[i] = null;
        }

    }

    public Object get(Object key) {
        if (key != null) {
            for(int i = 0; i < this.capacity; ++i) {
                if (key.equals(this.keys[i])) {
                    Object val = this.values[i];

                    for(int j = i; j >= 1; --j) {
                        this.keys[j] = this.keys[j - 1];
                        this.values[j] = this.values[j - 1];
                    }

                    this.keys[0] = key;
                    this.values[0] = val;
                    return val;
                }
            }
        }

        return null;
    }

    public void put(Object key, Object value) {
        Object oldValue = this.get(key);
        if (oldValue != null) {
            this.values[0] = value;
        } else {
            for(int i = this.capacity - 1; i >= 1; --i) {
                this.keys[i] = this.keys[i - 1];
                this.values[i] = this.values[i - 1];
            }

            this.keys[0] = key;
            this.values[0] = value;
        }

    }
}
