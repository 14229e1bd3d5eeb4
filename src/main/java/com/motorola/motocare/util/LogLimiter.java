package com.motorola.motocare.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Rate limiting for sequential logs that have the same exception
 */
public final class LogLimiter {
    private final long mLogGapMs;
    private long mLastLogTimeMs;

    public LogLimiter(long logGapMs) {
        mLogGapMs = logGapMs;
        // Starting at -gap - 1 lets the first call log even at uptime 0: with a gap of 1000, 0 -
        // (-1001) = 1001 > 1000.
        mLastLogTimeMs = -logGapMs-1;
    }

    public final void e(String tag, String str, Throwable throwable) {
        long now = SystemClock.elapsedRealtime();

        // Calls within the gap are dropped, not queued.
        if (Math.abs(now - mLastLogTimeMs) > mLogGapMs) {
            mLastLogTimeMs = now;
            Log.e(tag, str, throwable);
        }
    }

    /**
     * Can be trivially used to delay creation of LogLimiter until it's needed.
     */
    public static final LogLimiter e(LogLimiter limiter, long logGapMs, String tag, String str,
            Throwable throwable) {
        // The caller must keep the returned limiter; otherwise each call makes a new one and
        // always logs.
        if (limiter == null) limiter = new LogLimiter(logGapMs);
        limiter.e(tag, str, throwable);
        return limiter;
    }
}
