package common;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the capture callback between two fingers: the callback sets capturing and waits, and the
 * Next button (or back / stop) releases it.
 */
public class CaptureGate {
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition released = lock.newCondition();
    public volatile boolean capturing;

    /** Blocks while capturing is set, until release() is called. */
    public void waitForRelease() throws InterruptedException {
        lock.lock();
        try {
            // The loop rechecks capturing after each wakeup, so a spurious wakeup keeps waiting.
            // If capturing is already false, this returns at once.
            while (capturing) {
                released.await();
            }
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        lock.lock();
        try {
            // Cleared under the lock, so a waiter cannot miss the signal between its check and
            // await().
            capturing = false;
            released.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
