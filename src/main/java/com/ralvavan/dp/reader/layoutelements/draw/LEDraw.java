/*
 * A binary lock built on a one-permit semaphore. It is not bound to the thread that took it, so
 * one thread can hold it while another releases it as a signal. lock waits without interruption,
 * tryLock gives up after a timeout, and unlock can be repeated safely.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The drawing element's package; the element itself is not in this build, only its lock, which
 * other elements use.
 */
public class LEDraw {

    /**
     * A lock any thread may release, held or not: a thread waits in lock/tryLock until another
     * unlocks.
     */
    public static class SimpleLock {

        private final Semaphore _semaphore = new Semaphore(1);

        /**
         * @param locked true to start held
         */
        public SimpleLock(boolean locked) {
            if (locked) {
                // Starting held means the first lock or tryLock waits until someone unlocks.
                _semaphore.acquireUninterruptibly();
            }
        }

        public void lock() {
            _semaphore.acquireUninterruptibly();
        }

        public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
            // Returns false on timeout and throws if interrupted while waiting.
            return _semaphore.tryAcquire(timeout, unit);
        }

        public void unlock() {
            // Never more than one permit, whoever unlocks and however often.
            synchronized (_semaphore) {
                // Check and release happen under the semaphore's monitor, so two simultaneous
                // unlocks cannot both see 0 and add two permits; acquirers never take this
                // monitor.
                if (_semaphore.availablePermits() == 0) {
                    _semaphore.release();
                }
            }
        }
    }
}
