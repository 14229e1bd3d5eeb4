/*
 * Stand-in for com.motorola.crashguard.CrashHandler, the outside crash guard library's handler,
 * which no registry serves. It records the time of every uncaught crash in the SharedPreferences
 * "crashguard_<packageName>" (so the record survives a restart) and stops allowing the package to run
 * once the crashes inside the crash window reach the maximum count.
 */
package com.motorola.crashguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "MC_CrashGuard";
    private static final String KEY_CRASH_TIMES = "crash_times";

    private final String mPackageName;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;
    private Context mContext;
    private boolean mAllowRunAfterReboot = true;
    private boolean mCrashSilently = false;
    private long mCrashWindow = 24 * 60 * 60 * 1000L;
    // Until a maximum is set, crashes are recorded but never stop the package.
    private int mMaxCrashDisableCount = Integer.MAX_VALUE;

    CrashHandler(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized void setAllowRunAfterReboot(boolean allowRunAfterReboot) {
        mAllowRunAfterReboot = allowRunAfterReboot;
    }

    public synchronized void setCrashSilently(boolean crashSilently) {
        mCrashSilently = crashSilently;
    }

    public synchronized void setCrashWindow(long crashWindowMs) {
        mCrashWindow = crashWindowMs;
    }

    public synchronized void setMaxCrashDisableCount(int maxCrashDisableCount) {
        mMaxCrashDisableCount = maxCrashDisableCount;
    }

    /**
     * False once the crashes inside the window (and, with allowRunAfterReboot, since the last boot)
     * reach the maximum count.
     */
    public synchronized boolean isAllowedToRun() {
        long now = System.currentTimeMillis();
        long since = now - mCrashWindow;
        if (mAllowRunAfterReboot) {
            since = Math.max(since, now - SystemClock.elapsedRealtime());
        }
        int crashes = 0;
        for (long time : readCrashTimes()) {
            if (time >= since) crashes++;
        }
        return crashes < mMaxCrashDisableCount;
    }

    /**
     * Records the crash, then hands it on to the handler that was installed before, unless told to
     * crash silently.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in " + mPackageName + " on " + thread.getName(), throwable);
        synchronized (this) {
            long now = System.currentTimeMillis();
            StringBuilder times = new StringBuilder();
            // Crashes older than the window can no longer count, so they are dropped.
            for (long time : readCrashTimes()) {
                if (time >= now - mCrashWindow) times.append(time).append(',');
            }
            times.append(now);
            // commit, not apply: the process may end right after this handler returns.
            getPreferences().edit().putString(KEY_CRASH_TIMES, times.toString()).commit();
        }
        if (!mCrashSilently && mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Reports an exception that was caught and handled, so it is seen without a crash.
     */
    public static void checkinException(Context context, Throwable throwable) {
        Log.e(TAG, "Exception caught in " + context.getPackageName(), throwable);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("crashguard_" + mPackageName, Context.MODE_PRIVATE);
    }

    private ArrayList<Long> readCrashTimes() {
        ArrayList<Long> times = new ArrayList<Long>();
        String stored = getPreferences().getString(KEY_CRASH_TIMES, "");
        for (String time : stored.split(",")) {
            if (!time.isEmpty()) times.add(Long.parseLong(time));
        }
        return times;
    }
}
