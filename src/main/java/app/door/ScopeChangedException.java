package app.door;

/**
 * Runtime exception naming the transaction scope whose record changed.
 */
final public class ScopeChangedException extends RuntimeException {
  public final String scope;

  /**
   * The scope is kept only in the field; getMessage() returns null.
   */
  public ScopeChangedException(String scope) {
    this.scope = scope;
  }

}
