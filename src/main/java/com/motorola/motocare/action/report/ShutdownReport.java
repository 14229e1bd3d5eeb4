/*
 * Collects battery levels logged at shutdown and publishes them as "shtdn" segments. report()
 * selects action rows for the shutdown trigger and BatteryLevelAction, parses each row's data into
 * key/value pairs and, for rows with a one_pct_level value, adds a segment holding the row
 * timestamp and that level. The event is published only when at least one segment was added.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.action.BatteryLevelAction;
import com.motorola.motocare.trigger.ShutdownTrigger;
import com.motorola.motocare.util.DbIterator.ActionViewIterator;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEventTz;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinSegment;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

public class ShutdownReport extends Report {

    private static final String TAG = "MC_" + ShutdownReport.class.getSimpleName();

    protected ShutdownReport(Context c) {
        super(c);
    }

    @Override
    public void report() {
        String[] projection = { "timestamp", "data",
                "timezone" };
        // Combines the default action filter with the shutdown trigger name and the action's
        // canonical class name.
        String selection =
                getDefaultActionSelect() + " AND trigger = '"
                + ShutdownTrigger.TRIGGER_NAME + "' AND action"
                + "='" + BatteryLevelAction.class.getCanonicalName() + "'";
        MotoCareCheckinEventTz checkinEvent =
                new MotoCareCheckinEventTz(
                    mContext, "MOT_DEVICE_STATS_L1", "EventLogs", "5.0");
        HashMap<String, String> keyValues = new HashMap<String, String>();
        ActionViewIterator iter =
                new ActionViewIterator(TAG, mContext, projection,
                selection);

        try {
            for (Cursor c : iter) {
                long timestamp = c.getLong(0);
                // The timezone column is in seconds; segments take milliseconds.
                long timezone = c.getLong(2) * 1000L;
                String data = c.getString(1);

                MotoCareTextUtils.fillKeyValues(data, keyValues);
                String onePctLevel = keyValues.get("one_pct_level");
                // Rows without one_pct_level add nothing.
                if (onePctLevel != null) {
                    final int COL_SHUTDOWN_DATETIME = 1;
                    final int COL_SHUTDOWN_LEVEL = 2;
                    MotoCareCheckinSegment segment = new MotoCareCheckinSegment("shtdn");
                    segment.setValue(COL_SHUTDOWN_DATETIME, timestamp);
                    segment.setValue(COL_SHUTDOWN_LEVEL, onePctLevel);
                    checkinEvent.addSegment(timezone, segment);
                }
            }
        } finally {
            iter.close();
        }

        if (checkinEvent.getSegmentCount() > 0) {
            checkinEvent.publish(mContext.getContentResolver());
        }
    }
}
