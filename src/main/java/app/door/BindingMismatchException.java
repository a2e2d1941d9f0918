package app.door;

public final class BindingMismatchException extends RuntimeException {
   /**
    * Carries no message or cause.
    */
   public BindingMismatchException() {
   }
}
