/*
 * Keeps one process-wide atomic counter and returns its next value as the code.
 */
package com.evretec.percussion.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two of them share one.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A new code on every call.
     */
    static int next() {
        // The counter starts at 0, so the first call returns 1.
        return lastCode.incrementAndGet();
    }
}
