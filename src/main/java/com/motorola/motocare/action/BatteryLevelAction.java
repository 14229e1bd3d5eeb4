/*
 * When fired, stores the current battery level and the milliseconds since boot as the data of the
 * action row named by the ACTION_ID extra.
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.BatteryUtils;

public class BatteryLevelAction extends BackgroundReceiver {
    private static final String TAG = "MC_" + BatteryLevelAction.class.getSimpleName();

    @Override
    protected void onReceiveImpl(Context context, Intent intent, long ts) {
        long id = intent.getLongExtra("ACTION_ID", -1);
        Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI, String.valueOf(id));

        int currentLevel = BatteryUtils.getCurrentBatteryLevel();
        long elapsedRealtime = SystemClock.elapsedRealtime();

        ContentValues values = new ContentValues();
        // The data looks like "one_pct_level=57 elapsedrealtime=123456"; elapsedRealtime counts
        // milliseconds since boot, including deep sleep.
        values.put("data", "one_pct_level=" + currentLevel + " elapsedrealtime=" + elapsedRealtime);

        context.getContentResolver().update(uri, values, null, null);

    }
}
