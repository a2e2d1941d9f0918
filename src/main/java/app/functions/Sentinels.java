/*
 * Holds an all-null Triple constant and one mutable shared Triple slot.
 */
package app.functions;

import app.model.Triple;

public abstract class Sentinels {
    public static final Triple EMPTY = new Triple(null, null, null);
    public static Triple active;
}
