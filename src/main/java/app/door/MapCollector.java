/*
 * Puts each key into the wrapped map with a deep copy of its value, so it can be given to
 * Map.forEach to copy a map. A repeated key overwrites its earlier entry.
 */
package app.door;

import java.util.LinkedHashMap;
import java.util.function.BiConsumer;

public final class MapCollector implements BiConsumer {

    public final LinkedHashMap map;

    public MapCollector(LinkedHashMap outputMap) {
        map = outputMap;
    }

    @Override
    public final void accept(Object k, Object v) {
        map.put(k, AppTraceRecorder.deepCopy(v));
    }

}
