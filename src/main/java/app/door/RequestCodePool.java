package app.door;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodePool {
    /**
     * This counter is static and shared by every instance, starting at 16384.
     */
    public static final AtomicInteger nextRequestId = new AtomicInteger(16384);

    /**
     * The value -1 marks a code not yet assigned.
     */
    public int requestCode = -1;
}
