/*
 * Publishes one battery-capacity event for each stored battery capacity action result, oldest
 * first. Each event carries the stored data as its "cap" value and uses the row's timestamp as its
 * time.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.action.BattCapAction;
import com.motorola.motocare.util.MotoCareCheckin;

/**
 * Used to create checkin report on battery capacity change
 */

public class BattCapReport extends Report {

    private static final String TAG = "MC_" + BattCapReport.class.getSimpleName();

    protected BattCapReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        String[] projection = new String[] { "data", "timestamp" };
        // Combines the action's full class name with the parent's default action filter; sorting
        // by timestamp makes events publish in time order.
        Cursor cursor = mContext.getContentResolver().query(ACTION_EVENT_URI, projection,
                "action" + " = " + "'" + BattCapAction.class.getCanonicalName() + "'"
                + " AND " + getDefaultActionSelect(),
                null, "timestamp");

        // A null cursor means the query gave nothing to read, so the method logs and publishes
        // nothing.
        if (cursor == null) {
            Log.e(TAG, "cursor is NULL");
            return;
        }

        while (cursor.moveToNext()) {
            String data = cursor.getString(0);
            // Rows with null data are skipped and produce no event.
            if (null != data) {
                MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
                        mContext, "MOT_DEVICE_STATS", "BattCap", "5.0", cursor.getLong(1));
                event.setValue("cap", data);
                event.publish(mContext.getContentResolver());
            }
        }
        cursor.close();
    }
}
