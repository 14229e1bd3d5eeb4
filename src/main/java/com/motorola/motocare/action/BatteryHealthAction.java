/*
 * Reports the battery cycle count together with the time it was computed. When fired, it reads
 * cycle_count under the battery sysfs path and a timestamp from one of two module parameter files.
 * It then writes "bhc=<count>;bht=<time>" into the action's row. The last reported pair is kept in
 * shared preferences. An unchanged pair or a zero count yields null, and so does a changed count
 * with a "0" timestamp when the previous save is under two weeks old; in each of these cases
 * nothing is written.
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.BatteryUtils;
import com.motorola.motocare.util.LineReader;
import com.motorola.motocare.util.MotoCareLog;

import java.io.File;

public class BatteryHealthAction extends BackgroundReceiver {
    // Two weeks in seconds
    private static final Long NO_TIMESTAMP_DELAY_SEC = 1209600L;

    /**
     * Set on each receive before appendBatteryHealthReport runs, which reads preferences through
     * it.
     */
    private Context mContext;

    @Override
    public void onReceiveImpl(Context context, Intent intent, long ts) {
        mContext = context;

        if (intent != null) {
            long id = intent.getLongExtra("ACTION_ID", -1);
            Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI, String.valueOf(id));
            ContentValues values = new ContentValues();
            String result = appendBatteryHealthReport();
            if (result != null) {
                values.put("data", result);
                int updated = context.getContentResolver().update(uri, values, null, null);
                if (updated != 1) {
                    MotoCareLog.d("MC_BatteryHealthAction", "Failed to update action data!");
                } else {
                    MotoCareLog.d("MC_BatteryHealthAction", "Successfully updated action data!");
                }
            }
        }
    }
    private final String appendBatteryHealthReport() {
        String path = BatteryUtils.getBatteryPath();
        if (path == null)
            return null;

        // read cycle_capacity
        String cycleCountPath = path + "/" + "cycle_count";
        String cycleCount = LineReader.firstLineReader(cycleCountPath);
        boolean validDataAvailable = (cycleCount != null) && !cycleCount.isEmpty();
        if (!validDataAvailable) {
            Log.e("MC_BatteryHealthAction", "Invalid cycle_count " + cycleCount);
            return null;
        }

        // read time of cycle_count computation
        String changeTime = "0";
        String cycletime_filename = null;
        File cpcap = new File("/sys/module/cpcap_battery/parameters/timestamp");
        File pm8921 = new File("/sys/module/pm8921_bms/parameters/timestamp");

        // The cpcap file wins when both exist.
        if (cpcap.exists()) {
            cycletime_filename = "/sys/module/cpcap_battery/parameters/timestamp";
        } else if (pm8921.exists()) {
            cycletime_filename = "/sys/module/pm8921_bms/parameters/timestamp";
        } else {
            Log.e("MC_BatteryHealthAction", "Sys File: File not found " +
                        "/sys/module/cpcap_battery/parameters/timestamp or /sys/module/pm8921_bms/parameters/timestamp");
        }

        if (cycletime_filename != null) {
            changeTime = LineReader.firstLineReader(cycletime_filename);
        }

        // Keep a missing timestamp as the "NULL" string
        if (changeTime == null) {
            Log.e("MC_BatteryHealthAction", "battery last capacity computation time is null");
            changeTime = "NULL";
        }

        // do nothing if capacity not valid
        if ("0".equals(cycleCount)) {
            return null;
        }

        // do nothing if nothing changed
        SharedPreferences prefs = mContext.getSharedPreferences("MotoCarePrefs", Context.MODE_PRIVATE);
        String lastCycleCount = prefs.getString("batteryCycleCount", "");
        String bhtstr = prefs.getString("BatteryCycleTimestamp", "");
        // A report is written only if the count or the timestamp differs from the stored pair; for
        // example, stored 120/"T" and read 120/"T" returns null.
        if (lastCycleCount.equals(cycleCount) && bhtstr.equals(changeTime)) {
            return null;
        }

        // do nothing if there is no timestamp and recent previous savings
        if ("0".equals(changeTime)) {
            if (lastCycleCount.equals(cycleCount)) {
                //If last capacity is present and there is no timestamp just skip
                return null;
            }

            // With no timestamp, the current time in seconds is reported as bht instead.
            long nowSec = System.currentTimeMillis() / 1000;
            // An empty or "NULL" stored time can't be compared, so the report goes ahead.
            // Otherwise, for example, stored 1000000 with now 1500000 differs by 500000 < 1209600
            // and returns null.
            if (!bhtstr.isEmpty() && !bhtstr.equals("NULL")) {
                try {
                    Long bhtLong = Long.valueOf(bhtstr);
                    if (Math.abs((nowSec - bhtLong)) < NO_TIMESTAMP_DELAY_SEC) {
                        return null;
                    }
                } catch (Exception e) {
                    // An unparsable stored time is logged and handled like a missing one.
                    Log.e("MC_BatteryHealthAction",
                            "battery health time " + nowSec + ":" + bhtstr, e);
                }
            }
            changeTime = Long.toString(nowSec);
        }

        // update prefs
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stored before returning, so the next run compares against this pair even if the row
        // update later fails.
        prefsEditor.putString("batteryCycleCount", cycleCount);
        prefsEditor.putString("BatteryCycleTimestamp", changeTime);
        prefsEditor.apply();

        // generate stat to be added to the report
        StringBuilder bhs = new StringBuilder();
        // For example, "bhc=120;bht=NULL" when the timestamp file could not be read.
        bhs.append("bhc=");
        bhs.append(cycleCount);
        bhs.append(";");
        bhs.append("bht=");
        bhs.append(changeTime);
        MotoCareLog.d("MC_BatteryHealthAction", "Battery Health Capacity is " + bhs.toString());
        return bhs.toString();
    }

}
