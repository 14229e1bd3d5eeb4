/*
 * Gathers every stored battery-low trigger entry into one event, with a btlow segment per entry
 * holding its timestamp and parsed battery level. The event is published once after all rows, and
 * only if a segment was added.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.trigger.BatteryLowTrigger;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

/**
 * Used to create checkin report on battery low events
 */

public class BatteryLowReport extends Report {

    private static final String TAG = "MC_" + BatteryLowReport.class.getSimpleName();

    public BatteryLowReport(Context context) {
        super(context);
    }

    @Override
    public void report() {

        final String[] projection = new String[] { "triggerState", "timestamp",
            "timezone" };
        // The trigger is matched by the trigger class's simple name, combined with the parent's
        // default trigger filter.
        final String selection = "trigger" + " = "
                + "'" + BatteryLowTrigger.class.getSimpleName() + "' AND "
                + getDefaultTriggerSelect();

        final DbIterator.TriggerIterator dataIterator =
                new DbIterator.TriggerIterator(TAG, mContext, projection, selection);
        final MotoCareCheckin.MotoCareCheckinEventTz event = new MotoCareCheckin.MotoCareCheckinEventTz(mContext,
                "MOT_DEVICE_STATS_L1", "EventLogs", "5.0");
        final HashMap<String, String> keyValues = new HashMap<String, String>();

        try {
            for (Cursor cursor : dataIterator) {
                String data = cursor.getString(0);
                // Rows whose trigger state is null add no segment.
                if (data == null) continue; /* if a col has no valid data */
                long ts = cursor.getLong(1);
                // The timezone is multiplied by 1000 and passed along with each segment.
                long timezone = cursor.getLong(2) * 1000;

                MotoCareTextUtils.fillKeyValues(data, keyValues);
                // The level comes from the "level" key of the state's key=value text.
                long batlevel = MotoCareTextUtils.stringToLong(keyValues.get("level"));
                MotoCareCheckin.MotoCareCheckinSegment seg = new MotoCareCheckin.MotoCareCheckinSegment("btlow");
                seg.setValue(1, ts);
                seg.setValue(2, batlevel);
                event.addSegment(timezone, seg);
            }
        } finally {
            dataIterator.close();
        }

        // Publishing only when there are segments means a run with no battery-low entries sends no
        // event.
        if (event.getSegmentCount() > 0) {
            event.publish(mContext.getContentResolver());
        }
    }
}
