/*
 * Reads two string event-log tags through a native library on a background thread and turns each
 * new entry into an internal trigger broadcast. handleInit opens the "EvThread" preferences and
 * starts EventLogThread, which scans at once and then waits between scans, about five minutes by
 * default. Each scan calls readLogs, which skips entries older than the stored time reference and
 * passes the rest through addLog to processStringLog. The thread also writes per-scan timing and
 * possible log loss to the same preferences. A test action routed through getState wakes the
 * thread for an immediate read, and wakeup cause 0 makes it run one last scan and exit.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.EventLog.Event;
import android.util.Log;

import com.motorola.motocare.util.MotoCareTextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*
 Collects String events from the event log
 */
public class EventLogTrigger extends IntentSaveTrigger {
    private static final String TAG = "MC_" + EventLogTrigger.class.getSimpleName();

    /**
     * Loads motocare's native library in order to invoke native methods
     */
    static {
        System.loadLibrary("motocare");
    }

    /**
     * Called with the tag array to fill output with matching events; declared to throw IOException
     * when the read fails.
     */
    private native void nativeReadEvents(int[] tags, Collection<Event> output) throws IOException;

    private native void nativeInit();

    /**
     * Param ids as used here: 0 is read once as the maximum buffer size, 1 as current buffer use,
     * 2 as the oldest entry time in ms, and 3 as a sanity-error count summed across scans.
     */
    private native long nativeGetEventParam(int paramId);

    final class EventLogThread extends Thread {
        private final Object mWaitObject = new Object();
        /**
         * Set by wakeup cause 0; once it is set, the loop finishes one final scan and returns.
         */
        private boolean mShutdownInProgress;
        /**
         * Set by wakeup cause 3 to cut a wait short; the loop clears it when it consumes it.
         */
        private boolean mForceEventRead;
        private long mLastScanRealTime;
        private long mLastScanElapsedTime;
        private long mSanityErrors;
        private boolean mThreadStarted;
        /**
         * Thread id of the running loop; it is -1 before run starts and after it exits, so
         * priority changes requested from other threads are skipped then.
         */
        private int mBgThreadTid = -1;
        private int mScanPeriodMs = 5 * 60 * 1000; // 5 minutes

        EventLogThread() {
            super("motoCareEv");
        }

        /**
         * Raises the loop thread to priority 0 before notifying, so the woken scan is not held
         * back at background priority; the loop drops back to 11 before its next wait. Any other
         * cause just wakes the wait, which then re-checks elapsed time and buffer use.
         */
        final void wakeupEventLogThread(int cause) {
            if (cause == 0) {
                mShutdownInProgress = true;
            }
            if (cause == 3) {
                mForceEventRead = true;
            }
            // sets thread priority
            setBgThreadPriority(0);
            synchronized (mWaitObject) {
                mWaitObject.notifyAll();
            }
        }

        /**
         * Guards against starting the Thread twice, which would throw IllegalThreadStateException.
         */
        public final void startThread() {
            if (!mThreadStarted) {
                mThreadStarted = true;
                this.start();
            }
        }

        // Changes the priority of the running background thread, if any
        private final void setBgThreadPriority(int prio) {
            if (mBgThreadTid != -1) {
                Process.setThreadPriority(mBgThreadTid, prio);
            }
        }

        // periodically reads the event log and records scan statistics
        @Override
        public final void run() {
            mBgThreadTid = Process.myTid();
            setBgThreadPriority(11); // sets low priority
            // nativeInit runs on this thread before any parameter or event read.
            nativeInit();

            // maximum log buffer size, read once before going into loop
            long maxLogBufferSize = nativeGetEventParam(0);
            while (true) {
                long cur = nativeGetEventParam(1);
                readLogs();
                long curReal = System.currentTimeMillis();
                long curElapsed = SystemClock.elapsedRealtime();

                // For example, an oldest entry at 10,000 ms and a last scan at 4,000 ms give a
                // possible loss of 6,000 ms, which is kept only if the check below finds the
                // buffer near its maximum.
                long oldestMs = nativeGetEventParam(2);
                // time possibly lost to buffer overflow since last scan
                long realMsLoss = oldestMs - mLastScanRealTime;
                long elapsedMsLoss = curElapsed - mLastScanElapsedTime;

                // buffer didn't wrap... so timestamps are good
                if ((realMsLoss < 0) || (cur < maxLogBufferSize - 8 * 1024)) {
                    realMsLoss = 0;
                }

                Editor edit = mSp.edit();

                // A stats entry is recorded only when a previous scan exists, more than 30 s have
                // passed (or this is the shutdown scan), and the gap is under 24 h, so the first
                // scan after start adds nothing.
                if ((mLastScanElapsedTime != 0 && mLastScanRealTime != 0)
                        && ((mShutdownInProgress) || (elapsedMsLoss > 30 * 1000))
                        && (elapsedMsLoss < 24 * 60 * 60 * 1000L)) {
                    // build scan stats
                    StringBuilder statsData;
                    String prevStats = mSp.getString("bgevtthrd.stats2", null);
                    if (prevStats == null) {
                        statsData = new StringBuilder();
                    } else {
                        statsData = new StringBuilder(prevStats).append(';');
                    }
                    // Each entry is "wallSeconds;elapsedSeconds;lossSeconds", joined to earlier
                    // entries with ';'; for example, 90 s since the last scan with no loss appends
                    // "...;90;0".
                    statsData.append(curReal / 1000).append(';').append(elapsedMsLoss / 1000)
                            .append(';').append(realMsLoss / 1000);

                    // Once the text reaches 8192 characters, new entries are dropped and the
                    // stored string stops growing.
                    if (statsData.length() < 8 * 1024) {
                        edit.putString("bgevtthrd.stats2", statsData.toString());
                    }
                }
                // These are set after the stats block because the stats compare against the
                // previous scan's times.
                mLastScanRealTime = curReal;
                mLastScanElapsedTime = curElapsed;
                mSanityErrors += nativeGetEventParam(3);

                edit.putLong("bgevtthrd.lastreal", mLastScanRealTime);
                edit.putLong("bgevtthrd.lastelapsed", mLastScanElapsedTime);
                edit.putLong("bgevtthrd.sanityerror", mSanityErrors);

                edit.apply();

                if (mShutdownInProgress) {
                    Log.i(TAG, "exiting");
                    mBgThreadTid = -1;
                    return;
                }
                // The inner loop waits toward this time, possibly pushing it later, and leaves to
                // scan only when the wait runs out, a wakeup flag is set, or the buffer rules
                // below allow it.
                long nextScanTime = mLastScanElapsedTime + mScanPeriodMs;

                boolean cont;
                do {
                    setBgThreadPriority(11);
                    long wait = nextScanTime - SystemClock.elapsedRealtime();
                    if (wait <= 0) {
                        cont = false;
                    } else {
                        if (wait > mScanPeriodMs)
                            wait = mScanPeriodMs; // wait at most one period
                        synchronized (mWaitObject) {
                            try {
                                mWaitObject.wait(wait);
                            } catch (InterruptedException e) {
                                // Do nothing
                            }
                            if (mShutdownInProgress) {
                                cont = false;
                            } else if (mForceEventRead) {
                                mForceEventRead = false;
                                cont = false;
                            } else {
                                long curTime = SystemClock.elapsedRealtime();
                                long elapsed = Math.abs(
                                        curTime - mLastScanElapsedTime);

                                long bufferUsed = nativeGetEventParam(1);
                                // Wakeups within 3 minutes of the last scan go back to waiting.
                                if (elapsed < 3 * 60 * 1000) {
                                    cont = true;
                                } else if (elapsed < 45 * 60 * 1000) {
                                    long minLeave = 5 * maxLogBufferSize / 100;
                                    if (bufferUsed < minLeave) {
                                        nextScanTime = curTime + mScanPeriodMs;
                                        cont = true;
                                    } else {
                                        cont = false;
                                    }
                                } else {
                                    // After 45 minutes a scan runs regardless of buffer use.
                                    cont = false;
                                }
                            }
                        }
                    }
                } while (cont);
            }
        }
    }

    public EventLogTrigger() {
        super(true, "EventLogTrigger", new String[]{"com.motorola.motocare.testintent"});
    }

    /**
     * Opened in handleInit before the thread starts, because both the thread and readLogs use it.
     */
    private SharedPreferences mSp;
    private EventLogThread mEventLogThread;

    /**
     * The array order gives the index k passed to addLog; the same array is the tag filter for the
     * native read.
     */
    private static final int[] EVENT_LOG_IDS = new int[]{1000301, 1000302};

    @Override
    protected void handleInit() {
        super.handleInit();
        mSp = mContext.getSharedPreferences("EvThread",
                Context.MODE_PRIVATE);
        mEventLogThread = new EventLogThread();
        mEventLogThread.startThread();
    }


    /**
     * Runs on the event thread.
     */
    void readLogs() {
        ArrayList<Event> eventList = new ArrayList<Event>();
        try {
            nativeReadEvents(EVENT_LOG_IDS, eventList);
        } catch (IOException e) {
            Log.v(TAG, "Event logger thread, failed reading events");
        }
        long timeRef = System.currentTimeMillis();
        // Wall time of the last read that returned events; entries earlier than it are treated as
        // already reported and skipped.
        long initRef = mSp.getLong("log.timereference", 0);
        int N = eventList.size();
        if (N > 0) {
            Editor spe = mSp.edit();
            // Stored only when events were read, so an empty read keeps the old reference.
            spe.putLong("log.timereference", timeRef);
            spe.apply();
        }
        // A reference in the future, as after the wall clock is set back, is discarded so that no
        // entry is skipped.
        if (initRef > timeRef) {
            initRef = 0;
        }
        for (int i = 0; i < N; i++) {
            Event ev = eventList.get(i);
            // Nanoseconds are converted to ms for comparison with the reference; for example,
            // 5,000,000,000 ns becomes 5,000 ms.
            long cleanTime = ev.getTimeNanos() / 1000000;
            if (cleanTime < initRef) {
                continue;
            } else {
                int tag = ev.getTag();
                for (int k = 0; k < EVENT_LOG_IDS.length; k++) {
                    if (tag == EVENT_LOG_IDS[k]) {
                        addLog(k, tag, ev);
                        break;
                    }
                }
            }
        }
    }

    private void addLog(int k, int tag, Event ev) {
        // Tag 1000302 goes out as evtype "mmlog" and tag 1000301 as "mm"; any other tag sends
        // nothing.
        if (tag == 1000302) {
            processStringLog("mmlog", ev);
        } else if (tag == 1000301)  {
            processStringLog("mm", ev);
        }
    }

    @Override
    protected Bundle getState(Context context, Intent intent) {
        Bundle bundle = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.motorola.motocare.testintent")) {
                    if (mEventLogThread != null) {
                        mEventLogThread.wakeupEventLogThread(3);
                    }
                } else {
                    bundle = super.getState(context, intent);
                }
            }
        }
        return bundle;
    }

    private void processStringLog(String key, Event event) {
        Object oData = event.getData();
        long logtime = event.getTimeNanos() / 1000000;
        // Entries whose data is null or not a String are dropped.
        if (oData != null) {
            if (oData instanceof String)
            {
                String strData = ((String) oData);
                Intent intent = new Intent("com.motorola.motocare.INTENT_TRIGGER");
                intent.putExtra("TRIGGER_NAME", "EventLogTrigger");
                // TRIGGER_TIME is the event's own time in ms, not the time it was read.
                intent.putExtra("TRIGGER_TIME", logtime);

                Bundle bundle = new Bundle();

                bundle.putString("evtype", key);
                // The data is URL-encoded before it goes into the bundle.
                bundle.putString("evdata", MotoCareTextUtils.getUrlEncodedString(strData));
                intent.putExtra("TRIGGER_STATES", bundle);
                mContext.sendBroadcast(intent, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }
}
