/*
 * Single-method callback receiving one long elapsed-realtime value.
 */
package app.door;

public interface ElapsedCallback {
    void onResult(long elapsedRealtime);
}
