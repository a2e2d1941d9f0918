/*
 * Releases at most once. release() takes the pending DoorChannelHandler and clears it under the
 * lock, then closes that handler's target as a ScanSession outside the lock.
 */
package app.door;

public final class ResourceReleaser {
    public boolean released;
    public final DoorChannelHandler resource;
    public DoorChannelHandler pending;
    public boolean started;

    public ResourceReleaser(DoorChannelHandler resource) {
        this.resource = resource;
    }

    public final void release() {
        DoorChannelHandler job;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            job = pending;
            pending = null;
        }
        if (job != null) {
            ((ScanSession) job.target).close();
        }
    }
}
