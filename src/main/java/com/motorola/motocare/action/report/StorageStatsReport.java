/*
 * Reads stored storage-stats action rows and republishes each one as a checkin event. Rows are
 * selected by the action's class name together with the default selection from Report and ordered
 * by timestamp. Each event keeps its row's timestamp instead of the current time.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.action.StorageStatsAction;
import com.motorola.motocare.util.MotoCareCheckin;

public class StorageStatsReport extends Report {

    private static final String TAG = "MC_" + StorageStatsReport.class.getSimpleName();

    protected StorageStatsReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        String[] projection = new String[] {
                "data", "timestamp"
        };
        Cursor cursor = mContext.getContentResolver().query(
                ACTION_EVENT_URI,
                projection,
                "action = '"
                        + StorageStatsAction.class.getCanonicalName() + "' AND " + getDefaultActionSelect(),
                null, // selectionArgs
                "timestamp");
        String[] items;
        while (cursor.moveToNext()) {
            String data = cursor.getString(0);
            // Rows with null data are skipped and publish nothing.
            if (data != null) {
                MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
                        mContext,
                        "MOT_DEVICE_STATS",
                        "STORAGESTATS", // tag
                        "1.0",
                        cursor.getLong(1)); // timestamp
                // Splitting on spaces reverses the format StorageStatsAction writes; an item is
                // kept only when '=' has a key before it and a value after it, so "pri_free=42"
                // sets pri_free to 42, while "=5" and "pri_free=" are dropped.
                items = data.split(" ");
                for (String item : items) {
                    int i = item.indexOf("=");
                    if (i > 0 && (i + 1 < item.length())) {
                        event.setValue(item.substring(0, i), item.substring(i + 1, item.length()));
                    }
                }
                event.publish(mContext.getContentResolver());
            }
        }
        cursor.close();
    }
}
