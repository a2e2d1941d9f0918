/*
 * SharedLock keeps a process-wide lock holder. wakeAll takes the LanPairingHelper class monitor
 * and then the holder value's monitor before notifying.
 */
package app.door;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public abstract class SharedLock {

    public static final common.Holder lock;

    static {
        TimeZone.getTimeZone("Asia/Shanghai");
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(0));
        new HashMap<>();
        lock = new common.Holder(3);
        new AtomicLong();
        new ThreadLocal<>();
    }

    public static void wakeAll() {
        synchronized (LanPairingHelper.class) {
            common.Holder holder = SharedLock.lock;
            synchronized (holder.value) {
                // notifyAll wakes every thread waiting on this value, not just one.
                holder.value.notifyAll();
            }
        }
    }
}
