/*
 * Records uptime in whole seconds plus the sectors-written counter of mmcblk0 and mmcblk1 as one
 * semicolon-separated string in an action row, for example "rt=3600;mmcblk0=12345;mmcblk1=0".
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.FileSystemStats;

public class MmcStatsAction extends BackgroundReceiver {
    private static final String[] BLOCK_DEVICES = {
            "mmcblk0",
            "mmcblk1"
    };

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent == null)
            return;

        long actionId = intent.getLongExtra("ACTION_ID",
                -1);
        Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI,
                String.valueOf(actionId));
        ContentValues cv = new ContentValues();

        String mmcStat = appendMmcStatsReport();
        if (mmcStat != null) {
            cv.put("data", mmcStat);
            context.getContentResolver().update(uri, cv, null, null);
        }

    }

    private String appendMmcStatsReport() {
        final StringBuilder actionData = new StringBuilder();

        actionData.append("rt="
                + String.valueOf(SystemClock.elapsedRealtime() / 1000));

        for (String blockDevice : BLOCK_DEVICES) {
            long sectorsWritten = readMmcSectorWrites(blockDevice);
            actionData.append(";" + blockDevice + "=" + String.valueOf(sectorsWritten));
        }
        return actionData.toString();
    }

    private long readMmcSectorWrites(String device) {
        long wsec = 0;
        String statPath = "/sys/block/" + device + "/stat";
        String statData = FileSystemStats.readFile(statPath);

        if (statData != null) {
            // Field 6 of the kernel block-device stat line is the sectors-written count; a missing
            // file or a line with fewer than seven fields reads as 0.
            String[] stats = statData.split("\\s+");

            if (stats.length > 6) {
                wsec = Long.parseLong(stats[6]);
            }
        }

        return wsec;
    }
}
