package se.krka.kahlua.vm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the game's Kahlua table. Numbers are Double, as in Kahlua, so index 1 and the key
 * 1.0 are the same slot; setting nil removes the key.
 */
public class KahluaTable {
    private final Map<Object, Object> entries = new LinkedHashMap<>();

    public synchronized void rawset(Object key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public void rawset(int index, Object value) {
        rawset((Object) (double) index, value);
    }

    public synchronized Object rawget(Object key) {
        return entries.get(key);
    }

    public Object rawget(int index) {
        return rawget((Object) (double) index);
    }

    /** A copy of the entries, in the order they were set. */
    public synchronized Map<Object, Object> entries() {
        return new LinkedHashMap<>(entries);
    }
}
