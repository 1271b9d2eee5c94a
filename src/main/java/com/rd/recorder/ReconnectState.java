package com.rd.recorder;

/**
 * Counts the reconnect attempts of a live stream. getRetryState returns the attempt number, or
 * -1 once all attempts are used up; the delay grows with each attempt.
 */
class ReconnectState {
    static final int MAX_RETRIES = 3;
    private static int retries = 0;

    private ReconnectState() {
    }

    static synchronized void reset() {
        retries = 0;
    }

    static synchronized int getRetryState() {
        if (retries >= MAX_RETRIES) {
            return -1;
        }
        return ++retries;
    }

    /** The wait before the current attempt: 5 s per attempt made. */
    static synchronized long getDelayMs() {
        return retries * 5000L;
    }
}
