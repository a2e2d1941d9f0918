/*
 * Holds one expected id and tests a given id against it by exact equality.
 */
package app.door;

public final class IdMatcher {
    public long expectedId;

    public boolean matches(long id) {
        return id == expectedId;
    }
}
