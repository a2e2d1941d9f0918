/*
 * Builds an empty String array of the requested length for an IntFunction caller; kind is stored,
 * but both branches return the same array.
 */
package app.door;

import java.util.function.IntFunction;

/**
 * Creates String arrays of the requested length.
 */
public final class StringArrayFactory implements IntFunction {
  public final int kind;

  public StringArrayFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(final int length) {
    switch (kind) {
      case 0:
        return new String[length];
      default:
        return new String[length];
    }
  }
}
