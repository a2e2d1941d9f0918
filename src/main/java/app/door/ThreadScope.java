package app.door;

/**
 * Scope over LocalHttpsClient.parentOperationId. On close it restores the prior value on the
 * owning thread.
 */
public final class ThreadScope implements AutoCloseable {
   public final Long previousValue;
   public final long token;
   public final Thread ownerThread = Thread.currentThread();
   public boolean closed;

   public ThreadScope(Long previousValue, long operationId) {
      this.previousValue = previousValue;
      this.token = operationId;
   }

   @Override
   public final void close() {
      if (!this.closed) {
         this.closed = true;
      }
      // Closing from another thread has no effect, because a ThreadLocal can be changed only from
      // its own thread.
      if (Thread.currentThread() != this.ownerThread) {
         return;
      }
      ThreadLocal<Long> threadLocal = LocalHttpsClient.parentOperationId;
      Long current = threadLocal.get();
      // restore the previous value only if this scope's token is still the current one
      if (current == null || current != this.token) {
         return;
      }
      // A null previous value means no id was set before, so the entry is removed instead of being
      // set to null.
      if (this.previousValue == null) {
         threadLocal.remove();
      } else {
         threadLocal.set(this.previousValue);
      }
   }
}
