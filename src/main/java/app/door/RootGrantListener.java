/*
 * Receives either the bootstrap info from a grant or an error code.
 */
package app.door;

public interface RootGrantListener {
    void onGrant(DoorBootstrapInfo grant);

    void onFailure(int error);
}
