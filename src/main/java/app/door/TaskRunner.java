package app.door;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object owner;
    public Runnable task;

    public TaskRunner(Object outer, Runnable action, int kind) {
        this.kind = kind;
        this.owner = outer;
        this.task = action;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DoorOperationCallback callback = (DoorOperationCallback) owner;
                synchronized (callback) {
                    DoorOperationCallback outer = (DoorOperationCallback) owner;
                    // Only the most recently scheduled runner may proceed.
                    if (outer.session != this) return;
                    outer.session = null;
                }
                ((StartupTask) task).run();
                return;
            default:
                q2.f_2 queue = (q2.f_2) owner;
                l2.n_2 executor = queue.e;
                // After 16 tasks the worker is handed back to the dispatcher when it asks for it.
                for (int i = 1; ; i++) {
                    try {
                        task.run();
                    } catch (Throwable throwable) {
                        l2.s_2.d(a2.j_2.c, throwable);
                    }
                    Runnable next = queue.i();
                    if (next == null) {
                        return;
                    }
                    task = next;
                    // After 16 tasks, if the executor wants the queue back, this runner is handed
                    // back to it so a long queue cannot hold one worker forever.
                    if (i >= 16 && executor.g(queue)) {
                        executor.f(queue, this);
                        return;
                    }
                }
        }
    }
}
