/*
 * Measures the primary storage volume and, if present, a second one, then writes the results as a
 * space-separated key=value string into the data column of the action row named by the intent's
 * ACTION_ID. Each measurement is started asynchronously through StorageMeasurement, and
 * measureVolume blocks the calling thread until the receiver callback calls actionDone or 30
 * seconds pass. The fields mDetails and mActionDone are shared between the waiting thread and that
 * callback, and measureVolume resets them on every call, so measurements run one after another.
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.StorageMeasurement;

import java.util.HashMap;

public class StorageStatsAction extends BackgroundReceiver {

    private StorageMeasurement.MeasurementDetails mDetails;
    private boolean mActionDone = false;
    private final Object mActionDoneSync = new Object();

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
        if (intent != null) {
            // When the extra is missing, -1 is appended to the action URI and that row is the
            // update target.
            long actionId = intent.getLongExtra("ACTION_ID", -1L);
            Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI,
                    String.valueOf(actionId));
            ContentValues cv = new ContentValues();
            // The measurement runs before the update and can block for up to 30 seconds per
            // measured volume.
            String actionData = appendStorageStats(context);
            cv.put("data", actionData);
            context.getContentResolver().update(uri, cv, null, null);
        }
    }

    private final String appendStorageStats(Context context) {
        StringBuilder actionData = new StringBuilder("");

        StorageManager sm = StorageManager.from(context);
        StorageVolume[] volumes = sm.getVolumeList();

        // Index 0 is taken as the primary volume and read without a length check.
        String state = sm.getVolumeState(volumes[0].getPath());
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // An emulated primary volume is passed to the measurement as null rather than as the
            // volume itself.
            StorageMeasurement.MeasurementDetails details = measureVolume(context, volumes[0].isEmulated() ? null : volumes[0]);
            if (details != null) {
                actionData.append("pri_total=" + String.valueOf(details.totalSize) + " ");
                actionData.append("pri_free=" + String.valueOf(details.availSize) + " ");
                actionData.append("pri_apps=" + String.valueOf(details.appsSize) + " ");
                // Every value is followed by a space, so the string ends with one; for example,
                // DCIM 100 and Movies 50 with no Pictures entry give "pri_media=150 ".
                actionData.append("pri_media=" + String.valueOf(totalValues(details.mediaSize,
                        Environment.DIRECTORY_DCIM,
                        Environment.DIRECTORY_MOVIES,
                        Environment.DIRECTORY_PICTURES)) + " ");
                actionData.append("pri_audio=" + String.valueOf(totalValues(details.mediaSize,
                        Environment.DIRECTORY_MUSIC,
                        Environment.DIRECTORY_ALARMS,
                        Environment.DIRECTORY_NOTIFICATIONS,
                        Environment.DIRECTORY_RINGTONES,
                        Environment.DIRECTORY_PODCASTS)) + " ");
                actionData.append("pri_dl=" + String.valueOf(totalValues(details.mediaSize,
                        Environment.DIRECTORY_DOWNLOADS)) + " ");
                actionData.append("pri_cache=" + String.valueOf(details.cacheSize) + " ");
                actionData.append("pri_misc=" + String.valueOf(details.miscSize) + " ");
            }
        }

        // The second volume reports only its total and free size.
        if (volumes.length > 1) {
            state = sm.getVolumeState(volumes[1].getPath());
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                StorageMeasurement.MeasurementDetails details = measureVolume(context, volumes[1]);
                if (details != null) {
                    actionData.append("sec_total=" + String.valueOf(details.totalSize) + " ");
                    actionData.append("sec_free=" + String.valueOf(details.availSize) + " ");
                }
            }
        }

        // The result is empty when no volume was mounted or no measurement arrived before the
        // deadline.
        return actionData.toString();
    }

    /**
     * Returns the callback's details, or null if none arrived within 30 seconds.
     */
    private StorageMeasurement.MeasurementDetails measureVolume(Context context, StorageVolume volume) {
        StorageMeasurement sm = StorageMeasurement.getInstance(context, volume);
        // Both fields are reset before the receiver is set, so a result from an earlier call is
        // not returned again.
        mActionDone = false;
        mDetails = null;
        sm.setReceiver(new StorageMeasurement.MeasurementReceiver() {
            @Override
            public void updateDetails(StorageMeasurement meas,
                    StorageMeasurement.MeasurementDetails details) {
                mDetails = details;

                actionDone();
            }
        });
        sm.measure();
        // The deadline uses elapsedRealtime, so changes to the wall clock do not shorten or
        // lengthen the wait.
        long endTime = SystemClock.elapsedRealtime() + 30000;
        synchronized (mActionDoneSync) {
            // The loop recomputes the remaining time after each wakeup, so early or interrupted
            // wakeups resume waiting until the flag is set or the deadline passes.
            while (!mActionDone) {
                long delay = endTime - SystemClock.elapsedRealtime();
                if (delay <= 0) {
                    break;
                }
                try {
                    mActionDoneSync.wait(delay);
                } catch (InterruptedException e) {
                }
            }
        }
        // cleanUp runs whether the callback arrived or the wait timed out.
        sm.cleanUp();
        return mDetails;
    }

    /**
     * The flag is set under the same lock the waiter holds, so the waiter either sees it before
     * waiting or is woken by notifyAll.
     */
    void actionDone() {
        synchronized (mActionDoneSync) {
            mActionDone = true;
            mActionDoneSync.notifyAll();
        }
    }

    /**
     * Keys missing from the map add zero; for example, keys A and B against {A=3} total 3.
     */
    private static long totalValues(HashMap<String, Long> map, String... keys) {
        long total = 0;
        for (String key : keys) {
            if (map.containsKey(key)) {
                total += map.get(key);
            }
        }
        return total;
    }
}
