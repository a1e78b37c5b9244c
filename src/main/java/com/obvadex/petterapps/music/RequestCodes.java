package com.obvadex.petterapps.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique, increasing request codes for PendingIntents.
 */
final class RequestCodes {
    // Seeded with the time in seconds, so codes of a new process do not repeat those of PendingIntents
    // that an earlier process left behind.
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
