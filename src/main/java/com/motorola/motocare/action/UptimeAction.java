/*
 * Reports the milliseconds since boot, excluding deep sleep, as this action's data string.
 */
package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.motorola.motocare.util.ActionReceiver;

public final class UptimeAction extends ActionReceiver {

    private static final String TAG = "MC_" + UptimeAction.class.getSimpleName();

    public UptimeAction() {
        super(TAG);
    }

    @Override
    protected final String getActionData(long timeStamp, Context context, Intent intent) {
        // A plain decimal number with no key, the same value TimeTrackAction writes after "ut=".
        return String.valueOf(SystemClock.uptimeMillis());
    }

}
