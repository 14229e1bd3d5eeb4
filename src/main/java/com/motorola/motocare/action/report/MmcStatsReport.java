/*
 * Publishes one MMCStats check-in event for each stored MmcStatsAction record, in timestamp order,
 * dated with that record's timestamp. The record's data string is split on ';', and each
 * name=value part becomes an event value.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.action.MmcStatsAction;
import com.motorola.motocare.util.MotoCareCheckin;

public class MmcStatsReport extends Report {
    private static final String TAG = "MC_" + MmcStatsReport.class.getSimpleName();

    protected MmcStatsReport(final Context context) {
        super(context);
    }

    public void report() {
        String[] projection = { "data", "timestamp" };
        Cursor c = mContext.getContentResolver().query(ACTION_EVENT_URI,
                projection,
                "action = '" + MmcStatsAction.class.getCanonicalName() + "' AND " + getDefaultActionSelect(),
                null,
                "timestamp");
        // A null cursor means nothing is reported.
        if (c != null) {
            while (c.moveToNext()) {
                String data = c.getString(0);
                long timestamp = c.getLong(1);
                // Records without data publish nothing; other records publish even if no part
                // yields a value.
                if (data != null) {
                    MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(mContext,
                            "MOT_DEVICE_STATS",
                            "MMCStats",
                            "5.0",
                            timestamp);
                    String[] values = data.split(";");
                    int index;
                    for (String value : values) {
                        index = value.indexOf("=");
                        // Only parts with a non-empty name and value are kept: "a=" and "=b" are
                        // skipped, and "a=b=c" gives name a with value b=c.
                        if (index > 0 && index + 1 < value.length()) {
                            event.setValue(value.substring(0, index), value.substring(index + 1, value.length()));
                        }
                    }
                    event.publish(mContext.getContentResolver());
                }
            }
            c.close();
        }
    }

}
