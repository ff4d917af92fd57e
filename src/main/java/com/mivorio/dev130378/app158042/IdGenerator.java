/*
 * Counts up from 1 with a static atomic counter, so concurrent callers get distinct codes until
 * the process restarts.
 */
package com.mivorio.dev130378.app158042;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
