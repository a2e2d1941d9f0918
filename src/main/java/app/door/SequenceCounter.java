/*
 * Synchronized counter that returns 1, 2, 3 and so on until closed, then -1.
 */
package app.door;

public final class SequenceCounter {
    public long counter = 0;

    public SequenceCounter() {}

    public synchronized long next() {
        return closed ? -1L : ++counter;
    }

    public boolean closed;

}
