package com.daltetra.dip.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide reentrant locks identified by name. A lock exists only while held or waited for.
 */
public class NamedLock {
    private static final ConcurrentHashMap<String, Entry> locks = new ConcurrentHashMap<>();

    private static class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    private NamedLock() {
    }

    /** Blocks until the lock of that name is held by the current thread; closing the result releases it. */
    public static AutoCloseableLock acquire(String name) {
        // The user count is raised inside compute before locking, so a concurrent release cannot
        // drop the entry this thread is about to wait on.
        Entry entry = locks.compute(name, (k, e) -> {
            Entry ret = e == null ? new Entry() : e;
            ret.users++;
            return ret;
        });
        try {
            entry.lock.lock();
        } catch (Throwable t) {
            // Gives back the count taken above, so a failed lock leaves no entry behind.
            release(name, entry);
            throw t;
        }
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            // Closing twice unlocks once; a second unlock would throw or free an outer reentrant
            // hold.
            if (closed.compareAndSet(false, true)) {
                entry.lock.unlock();
                release(name, entry);
            }
        };
    }

    private static void release(String name, Entry entry) {
        locks.computeIfPresent(name, (k, e) -> {
            // The map may already hold a newer entry for this name; its count is left untouched.
            if (e != entry) {
                return e;
            }
            e.users--;
            return e.users <= 0 ? null : e;
        });
    }
}
