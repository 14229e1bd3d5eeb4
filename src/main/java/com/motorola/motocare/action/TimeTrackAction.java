/*
 * Reports two device clocks as a tracking action's data: elapsed realtime, which includes deep
 * sleep, and uptime, which does not.
 */
package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.motorola.motocare.util.ActionReceiver;

public final class TimeTrackAction extends ActionReceiver {

    private static final String TAG = "MC_" + TimeTrackAction.class.getSimpleName();

    public TimeTrackAction() {
        super(TAG);
    }

    /**
     * Returns "rt=<ms> ut=<ms>"; the difference between the two values is the total time spent in
     * deep sleep since boot.
     */
    @Override
    protected final String getActionData(long timeStamp, Context context, Intent intent) {
        return "rt=" + SystemClock.elapsedRealtime() +
            " ut=" + SystemClock.uptimeMillis();
    }

}
