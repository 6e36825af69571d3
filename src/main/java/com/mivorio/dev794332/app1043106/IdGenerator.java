/*
 * Returns a process-wide increasing int from an atomic counter, so concurrent callers never get
 * the same value.
 */
package com.mivorio.dev794332.app1043106;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a different one on each call, so that two pending
 * intents that differ only in their extras are not merged by the system.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first value is 1; the counter wraps to negative values after Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
