/*
 * Holds an insertion-ordered map of entries and the next id to hand out. Every kind value starts
 * with an empty map and id 1.
 */
package app.door;

import java.util.LinkedHashMap;

public final class RequestRegistry {

    public final LinkedHashMap entries;
    public long nextId;

    public RequestRegistry(int kind) {
        switch (kind) {
            case 1:
                entries = new LinkedHashMap<>();
                nextId = 1L;
                return;
            default:
                entries = new LinkedHashMap<>();
                nextId = 1L;
                return;
        }
    }
}
