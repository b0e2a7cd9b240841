// Stand-in for the host platform: distributed lock, here one reentrant lock per key in this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock createReentrant(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        held++;
    }

    /** Releases every hold this handle took. */
    @Override
    public void close() {
        while (held > 0 && lock.isHeldByCurrentThread()) {
            held--;
            lock.unlock();
        }
    }
}
