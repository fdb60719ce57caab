/*
 * Synchronized stack of progress states, with the deque's last element as the top, used both as a
 * live stack and as a copied snapshot.
 */
package com.daltetra.dip.futures;

import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class FutureProgressStateSnapshot {
    public Deque<FutureProgressState> states = new ArrayDeque<>();

    /**
     * Copies every state in bottom-to-top order, so the copy stays detached from later changes to
     * the live states.
     */
    public synchronized FutureProgressStateSnapshot getSnapshot() {
        FutureProgressStateSnapshot copy = new FutureProgressStateSnapshot();
        for (FutureProgressState state : states) {
            copy.push(state.getSnapshot());
        }
        return copy;
    }

    public synchronized int size() {
        return this.states.size();
    }

    public synchronized void push(FutureProgressState state) {
        this.states.addLast(state);
    }

    public void pushAll(FutureProgressStateSnapshot snapshot) {
        // The source is copied under its own lock and appended under this one, so the two locks
        // are never held at the same time.
        List<FutureProgressState> tmp = Lists.newArrayList();
        synchronized (snapshot) {
            tmp.addAll(snapshot.states);
        }
        synchronized (this) {
            for (FutureProgressState state : tmp) {
                this.states.addLast(state);
            }
        }
    }

    public synchronized FutureProgressState pop() {
        return this.states.size() > 0 ? this.states.removeLast() : null;
    }

    public synchronized FutureProgressState safePeek() {
        return this.states.size() > 0 ? this.states.peekLast() : null;
    }

    public synchronized void clear() {
        this.states.clear();
    }
}
