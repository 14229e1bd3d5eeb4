/*
 * Records the battery's design capacity as action data. When fired with an action id, it reads the
 * capacity from the battery stats text, decides whether it is worth recording, and writes it into
 * that action's row through the content provider. addBattCapLog keeps the last recorded value and
 * its time in shared preferences and returns null to hold back a repeat. getBattTotalCapacity
 * pulls the value out of the stats text.
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.BatteryUtils;
import com.motorola.motocare.util.MotoCareLog;

public class BattCapAction extends BackgroundReceiver {

    @Override
    public void onReceiveImpl(Context context, Intent intent, long ts) {
        if (intent != null) {
            long id = intent.getLongExtra("ACTION_ID", -1);
            Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI, String.valueOf(id));
            ContentValues values = new ContentValues();
            String result = addBattCapLog(context, ts);
            // A null result means either the value is unchanged and recent, or the capacity could
            // not be read, so the row is left untouched.
            if (result != null) {
                values.put("data", result);
                int updated = context.getContentResolver().update(uri, values, null, null);
                // Exactly one row should match the action id; any other count is logged as a
                // failure.
                if (updated != 1) {
                    MotoCareLog.d("MC_BattCapAction", "Failed to update action data!");
                } else {
                    MotoCareLog.d("MC_BattCapAction", "Successfully updated action data!");
                }
            }
        }
    }

    public static String addBattCapLog(Context context, long ts) {
        String battCapStr = getBattTotalCapacity();
        SharedPreferences prefs = context.getSharedPreferences("BatteryCapPrefs", Context.MODE_PRIVATE);
        String lastBattCapStr = prefs.getString("batteryCapacity", "");
        String lastBattTimeStr = prefs.getString("batteryTimestampSec", "");
        Long lastBattTime = 0L;

        // An empty stored time means no earlier record; lastBattTime then stays 0, so any current
        // time is far more than a week away and the value gets written.
        if (!lastBattTimeStr.equals("")) {
            lastBattTime = Long.parseLong(lastBattTimeStr);
        }

        // The stored time is in seconds, while ts is in milliseconds.
        Long tsSec = ts / 1000;

        // Skips only when both hold: under 7*24*3600 = 604800 s since the last record, and the
        // same capacity string. For example, the same value after 3 days returns null, while after
        // 8 days it is written again and the timestamp is refreshed.
        if ((Math.abs(tsSec - lastBattTime) < (7 * 24 * 3600))
                && (lastBattCapStr.equals(battCapStr))) {
            battCapStr = null;
        } else {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("batteryCapacity", battCapStr);
            prefsEditor.putString("batteryTimestampSec", tsSec.toString());
            prefsEditor.apply();
        }
        return battCapStr;
    }

    public static String getBattTotalCapacity() {
        String ret = null;
        String stats = BatteryUtils.collectBatteryStats();
        if (stats != null) {
            // If the design key is absent, the split yields a single element, so the energy key is
            // tried instead, and its value is scaled differently below.
            String capParts[] = stats.split("POWER_SUPPLY_CHARGE_FULL_DESIGN=");
            boolean isQualcomm = false;
            if (capParts.length == 1) {
                capParts = stats.split("POWER_SUPPLY_ENERGY_FULL=");
                isQualcomm = true;
            }
            if (capParts.length > 1) {
                // The value is the text up to the next newline.
                String[] capLines = capParts[1].split("\n");
                if (capLines.length > 0) {
                    String batteryCapValue = capLines[0];

                    try {
                        if (isQualcomm) {
                            Long posCapVal = Long.valueOf(batteryCapValue);
                            // Masking keeps the low 32 bits, so a negative reading becomes its
                            // unsigned 32-bit value before division by 1,000,000; for example,
                            // 12000000 gives "12".
                            posCapVal = posCapVal & 0xffffffffL;
                            ret = String.valueOf(posCapVal / 1000000);
                        } else {
                            ret = batteryCapValue;
                            // x86 reports the capacity in a smaller unit when within this range
                            if ("x86".equals(Build.CPU_ABI)) {
                                Long retLong = Long.valueOf(batteryCapValue);
                                // Values from 100000 to 50000000 are divided by 1000, so 3000000
                                // becomes "3000"; values outside that range pass through
                                // unchanged.
                                if (retLong >= 100000 && retLong <= 50000000) {
                                    ret = String.valueOf((retLong / 1000));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // On a parse failure the raw text after the key is returned as is.
                        ret = batteryCapValue;
                        MotoCareLog.d("MC_BattCapAction", "BattCap "+ret + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

}
