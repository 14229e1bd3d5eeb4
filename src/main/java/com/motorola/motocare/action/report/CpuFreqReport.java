/*
 * Replays stored cpu-frequency action rows and boot-complete rows in timestamp order to report,
 * per core, the time spent at each frequency. Static arrays shared by all instances hold the last
 * cumulative time for each core and frequency slot. handleLogging reports the difference from that
 * stored value and then stores the new value, and a boot row zeroes the array. Shutdown rows
 * always publish, charger rows publish only when the parsed charger value is non-zero, and
 * cpu-frequency rows from other triggers only pass through the filter.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.action.CpuFreqAction;
import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.trigger.ChargerTrigger;
import com.motorola.motocare.trigger.ShutdownTrigger;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.SystemUtils;

public class CpuFreqReport extends Report {

    /**
     * Frequency labels by slot position within a core's list, reused for each core.
     */
    private static String[] sBinFreq = new String[20];
    private static int sNumCores = SystemUtils.numberOfCores();
    /**
     * Last cumulative time per core and slot, sized once from the core count when the class loads.
     */
    private static long[][] sBinTime = new long[sNumCores][20];
    private static final String CPU_FREQ_ACTION = CpuFreqAction.class.getCanonicalName();

    protected CpuFreqReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        String[] projection = {
                "trigger",
                "data",
                "timestamp",
                "action",
                "triggerState"
        };

        String selectionFreq = "( " + getDefaultActionSelect() + " AND ( action = \'" + CPU_FREQ_ACTION + "\' ) )";
        String selectionReboot = "( " + getDefaultTriggerSelect() + " AND ( trigger=" + "\'" + BootCompleteTrigger.TRIGGER_NAME + "\' ) )";
        // Matches cpu-frequency action rows under the default action filter, or boot-complete rows
        // under the default trigger filter.
        String selection = selectionFreq + " OR " + selectionReboot;

        // Sorting by timestamp matters because each delta relies on the times stored by the row
        // before it.
        Cursor cursor = mContext.getContentResolver().query(ACTION_EVENT_URI, projection, selection, null, "timestamp");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(1);
                String trigger = cursor.getString(0);
                String action = cursor.getString(3);
                long timeStamp = cursor.getLong(2);

                // Boot rows have no cpu-frequency action; they reset the bins.
                if ((data != null && CPU_FREQ_ACTION.equals(action))
                        || BootCompleteTrigger.TRIGGER_NAME.equals(trigger)) {
                    if (ShutdownTrigger.TRIGGER_NAME.equals(trigger)) {
                        handleLogging(mContext, data, true, 1, timeStamp);
                    } else if (ChargerTrigger.TRIGGER_NAME.equals(trigger)) {
                        // The fifth column is split on "=" and its second part is parsed as an
                        // int, e.g. "x=1" gives 1; a value of 0 still updates the stored times but
                        // adds no segments.
                        String[] raw = cursor.getString(4).split("=");
                        int chargerConnected = Integer.parseInt(raw[1]);
                        handleLogging(mContext, data, false, chargerConnected, timeStamp);
                    } else if (BootCompleteTrigger.TRIGGER_NAME.equals(trigger)) {
                        // A boot starts the cumulative counters over, so the stored times for
                        // every core and slot are cleared.
                        for (int core = 0; core < sNumCores; core++)
                            for (int freq = 0; freq < 20; freq++)
                                sBinTime[core][freq] = 0;
                    }
                }
            }
            cursor.close();
        }
    }


    private static void handleLogging(Context context, String data, boolean shutDown, int chargerConnected, long timeStamp) {
        MotoCareCheckin.MotoCareCheckinEvent freqEvent = new MotoCareCheckin.MotoCareCheckinEvent(context,
                "MOT_DEVICE_STATS", "CpuFreq", "5.0", timeStamp);
        // Data is a comma-separated list in which a "cpuN" field starts a core and each following
        // field is a frequency/time pair.
        String[] cpuAllFields = data.split(",");
        int iCore = 0;
        int iFreq = 0;

        for (String cpuFields: cpuAllFields) {

            if (cpuFields.startsWith("cpu")) {

                // "cpu2" gives core 2 through substring(3); slot numbering starts again at 0 for
                // each core.
                iCore = Integer.parseInt(cpuFields.substring(3));

                if (iCore >= sNumCores) {
                    // An out-of-range core ends the call early, so nothing from this row is
                    // published.
                    return;
                }
                iFreq = 0;
            } else {
                // Entry format: "<frequency> <time>"
                int pos = cpuFields.indexOf(" ");
                // Needs a non-empty frequency and a non-empty time on the two sides of the first
                // space.
                if (pos > 0 && pos + 1 < cpuFields.length()) {
                    sBinFreq[iFreq] = cpuFields.substring(0, pos);
                    String freq = sBinFreq[iFreq];
                    String time = cpuFields.substring(pos + 1, cpuFields.length());
                    // Reported time is the parsed cumulative time minus the stored bin, which then
                    // keeps the parsed time; 500 with a stored 0 gives 500, then 800 gives 300.
                    long binTime = Long.parseLong(time);
                    time = String.valueOf(binTime - sBinTime[iCore][iFreq]);
                    if (chargerConnected != 0 ) {
                        MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("c");
                        segment.setValue(1, iCore);
                        segment.setValue(2, freq);
                        segment.setValue(3, time);
                        freqEvent.addSegment(segment);
                    }
                    sBinTime[iCore][iFreq] = binTime;
                    iFreq++;
                    // At most 20 slots; the break leaves the whole field loop, so fields after a
                    // core's twentieth entry, later cores included, are not read.
                    if (iFreq >= 20 ) break;
                }
            }
        }

        // A charger row with value 0 publishes nothing, while a shutdown row always publishes.
        if (chargerConnected != 0 || shutDown) {
            freqEvent.publish(context.getContentResolver());
        }
    }



}
