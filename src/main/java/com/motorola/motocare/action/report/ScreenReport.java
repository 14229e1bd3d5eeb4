/*
 * Publishes screen trigger rows, read in timestamp order and limited by the shared trigger clause,
 * as segments of one EventLogs checkin event. The event is published only when at least one row
 * was read.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.trigger.ScreenTrigger;
import com.motorola.motocare.util.MotoCareCheckin;

/**
 * A simple class to output screen related events
 */
public class ScreenReport extends Report {

    private static final String TAG = "MC_" + ScreenReport.class.getSimpleName();

    /**
     * Creates a new instance
     *
     * @param context application context; must not be {@code null}.
     */
    public ScreenReport(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void report() {
        // getDefaultTriggerSelect reads the parameters object, so setParameters must be called
        // before report.
        Cursor c = mContext.getContentResolver().query(
                TRIGGER_URI,
                new String[] {
                        "triggerState",
                        "timestamp",
                        "timezone" },
                "trigger = '" + ScreenTrigger.class.getSimpleName() + "'"
                        + " AND " + getDefaultTriggerSelect(),
                null,
                "timestamp");
        if (null != c) {
            MotoCareCheckin.MotoCareCheckinEventTz e =
                new MotoCareCheckin.MotoCareCheckinEventTz(mContext, "MOT_DEVICE_STATS_L1", "EventLogs", "5.0");
            while (c.moveToNext()) {
                String state = c.getString(0);
                String timestamp = c.getString(1);
                // The stored timezone column is multiplied by 1000 before it is passed with each
                // segment.
                long timezone = c.getLong(2) * 1000;
                // The state is taken as name=value: the name becomes the segment name, the row's
                // timestamp goes to position 1 and the value to position 2.
                String tokens[] = state.split("=");
                MotoCareCheckin.MotoCareCheckinSegment s = new MotoCareCheckin.MotoCareCheckinSegment(
                        tokens[0]);
                s.setValue(1, timestamp);
                s.setValue(2, tokens[1]);
                e.addSegment(timezone, s);
            }
            c.close();
            if (e.getSegmentCount() > 0) {
                e.publish(mContext.getContentResolver());
            }
        } else {
            Log.e(TAG, "null cursor");
        }
    }

}
