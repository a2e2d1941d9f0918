/*
 * String-keyed LinkedHashMap capped at two entries; with accessOrder true the least recently
 * accessed entry is evicted, otherwise the oldest insertion.
 */
package app.door;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SmallLruMap<V> extends LinkedHashMap<String, V> {

    @Override
    public final boolean removeEldestEntry(Map.Entry<String, V> entry) {
        return size() > 2;
    }

    public SmallLruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
