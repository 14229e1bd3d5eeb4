/*
 * When fired, gathers each core's time_in_state table from sysfs into one comma-separated string
 * and stores it as the data of the action row named by the ACTION_ID extra.
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.LineReader;
import com.motorola.motocare.util.SystemUtils;

public class CpuFreqAction extends BackgroundReceiver {
    @Override
    public void onReceiveImpl(Context context, Intent intent, long ts) {
        if (intent != null) {
            long id = intent.getLongExtra("ACTION_ID", -1);
            Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI, String.valueOf(id));
            StringBuilder logs = new StringBuilder();
            ContentValues values = new ContentValues();

            addCpuFreqLog(context, logs);

            values.put("data", logs.toString());

            context.getContentResolver().update(uri, values, null, null);
        }
    }

    private static void addCpuFreqLog(Context context, final StringBuilder logs) {
        // numberOfCores() is evaluated on every pass, and cores are numbered from 0.
        for (int i = 0; i < SystemUtils.numberOfCores(); i++) {
            final String core = Integer.toString(i);
            // Each core's block starts with "cpuN," followed by its lines, for example
            // "cpu0,300000 120,600000 45,cpu1,...". The label is appended before reading, so a
            // core whose file yields no lines still appears.
            logs.append("cpu" + core + ",");
            new LineReader<String>("/sys/devices/system/cpu/cpu" + core + "/cpufreq/stats/time_in_state", 20L) {
                @Override
                protected int processLine(String line) {
                    int res = 0;
                    if (line != null) {
                        logs.append(line + ",");
                        res = 1;
                    }
                    return res;
                }

            }.invoke();
        }
    }
}
