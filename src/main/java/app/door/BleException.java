package app.door;

public final class BleException extends RuntimeException {
   /**
    * Carries no message or cause.
    */
   public BleException() {
   }
}
