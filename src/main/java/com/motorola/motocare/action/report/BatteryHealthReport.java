/*
 * Publishes one battery health event for each stored health action result, oldest first. Each
 * result's semicolon-separated key=value pairs become event values.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.action.BatteryHealthAction;
import com.motorola.motocare.util.MotoCareCheckin;

/**
 * Used to create checkin report on battery health status
 */

public class BatteryHealthReport extends Report {

    private static final String TAG = "MC_" + BatteryHealthReport.class.getSimpleName();

    protected BatteryHealthReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        String[] projection = new String[] {"data", "timestamp" };
        Cursor cursor = mContext.getContentResolver().query(ACTION_EVENT_URI, projection,
                "action" +
                " = " + "'" + BatteryHealthAction.class.getCanonicalName() + "'" +
                " AND " + getDefaultActionSelect(),
                null, "timestamp");

        // A null cursor publishes nothing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                if (null != data) {
                    MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
                            mContext, "MOT_DEVICE_STATS_BAT", "Battery", "5.0", cursor.getLong(1));
                    // Example: "health=2;volt=;=5" sets only health. volt is dropped because
                    // nothing follows the "=", and "=5" is dropped because its key is empty. The
                    // split is on the first "=", so "a=b=c" gives key a and value b=c.
                    String [] keyValPair = data.split(";");
                    for (String str : keyValPair) {
                        int idx;
                        if ((idx = str.indexOf("=")) > 0 && idx + 1 < str.length()) {
                            event.setValue(str.substring(0, idx),
                                           str.substring(idx + 1, str.length()));
                        }
                    }
                    // The event is published even when no pair was valid.
                    event.publish(mContext.getContentResolver());
                }
            }
            cursor.close();
        }
    }
}
