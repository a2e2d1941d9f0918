/*
 * Mutable holder of a string key, a serializable value and two long fields.
 */
package app.door;

import java.io.Serializable;

public final class CacheEntry {
    public long createdAt;
    public long expiresAt;
    public String key;
    public Serializable value;
}
