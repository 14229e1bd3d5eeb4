/*
 * Once a week at most, publishes every PMaps entry as a checkin segment. The last run time is kept
 * in the "Pmaps" shared preferences.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.motocare.util.DoubleHashMap;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.PMaps;

public class PmapsReport extends Report {
    private static final String TAG = "MC_" + PmapsReport.class.getSimpleName();

    protected PmapsReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        SharedPreferences prefs = mContext.getSharedPreferences("Pmaps",
                Context.MODE_PRIVATE);
        if (prefs == null) {
            Log.e(TAG, "Sharefpref is null ");
            return;
        }
        long lastReport = prefs.getLong("LastReport", -1L);
        long now = System.currentTimeMillis();
        // report at most once every seven days
        if (lastReport == -1L || Math.abs(now - lastReport) >= DateUtils.WEEK_IN_MILLIS) {
            SharedPreferences.Editor editor = prefs.edit();
            // The time is stored before the event is built and published, so a run that fails
            // after this point still waits another week.
            editor.putLong("LastReport", now);
            editor.apply();
            PMaps pmap = PMaps.getInstance(mContext);
            MotoCareCheckin.MotoCareCheckinEvent mapEvent = new MotoCareCheckin.MotoCareCheckinEvent(
                    mContext, "MOT_DEVICE_STATS", "PMaps", "5.0", now / 1000);
            for (DoubleHashMap.Entry<String, Long> e : pmap.getAllEntries()) {
                MotoCareCheckin.MotoCareCheckinSegment seg = new MotoCareCheckin.MotoCareCheckinSegment("m");
                // Each segment holds the entry's value in field 1 and its key in field 2.
                seg.setValue(1, e.getValue().longValue());
                seg.setValue(2, e.getKey());
                mapEvent.addSegment(seg);
            }
            if (mapEvent.getSegmentCount() > 0) {
                mapEvent.publish(mContext.getContentResolver());
            }
        }
    }
}
