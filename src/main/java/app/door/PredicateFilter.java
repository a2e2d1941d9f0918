package app.door;

import java.util.function.Predicate;

/** Predicates selected by kind. */
public final class PredicateFilter implements Predicate {
  public PredicateFilter(int kind) {
      this.kind = kind;
  }

  public final int kind;

  @Override
  public final boolean test(Object object) {
    // Kinds 0 and 1 both accept any non-empty string; a null object throws.
    switch (this.kind) {
        case 0:
          return !((String) object).isEmpty();
        case 1:
            return !((String) object).isEmpty();
        default:
            // Any other kind delegates to hasFlag(19) on the given object.
            return ((io.flutter.view.SemanticsNode) object).hasFlag(19);
    }
  }
}
