package app.door;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object owner;
    public Runnable task;

    public TaskRunner(Object owner, Runnable task, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DoorOperationCallback callback = (DoorOperationCallback) owner;
                synchronized (callback) {
                    // Only the most recently scheduled runner may proceed.
                    if (callback.session != this) return;
                    callback.session = null;
                }
                ((StartupTask) task).run();
                return;
            // Kind 0 is the only kind built; any other kind does nothing.
        }
    }
}
