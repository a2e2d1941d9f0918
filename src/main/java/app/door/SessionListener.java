/*
 * Callbacks for status text and for a ready tunnel lease.
 */
package app.door;

public interface SessionListener {

    void onStatus(String status);

    void onTunnel(ConnectionLease lease);
}
