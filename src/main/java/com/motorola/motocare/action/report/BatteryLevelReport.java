/*
 * Builds battery level and charge-cycle checkin events from the battery level action's stored
 * results and from boot-complete trigger rows. Rows are walked in iterator order. Boot rows reset
 * tracking, while action rows from a level change or a shutdown add level, full-charge, plug-state
 * and cycle segments by comparing each reading with the last one held in static fields. Cycle
 * segments go to one event and level-related segments to another; each is published once after the
 * walk if it is not empty. The static state outlives a single report() call, so comparisons carry
 * on from the previous run in the same process.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.action.BatteryLevelAction;
import com.motorola.motocare.trigger.BatteryLevelTrigger;
import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.trigger.ShutdownTrigger;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

/*
    SEG_NAME - VALUES
    ---- bsts: timestamp, plugged, blevel (plug state change)
	---- bfc:  timestamp (battery full entry)
	---- blvl:  timestamp, blevel, voltage, temp
	---- chrg: timestamp, level diff, time duration, reason
	---- dchrg: timestamp, level diff, time duration, reason
*/
public class BatteryLevelReport extends Report {

    private static final String TAG = "MC_" + BatteryLevelReport.class.getSimpleName();

    private static final String CHRG_SEG_NAME = "chrg";
    private static final String DCHRG_SEG_NAME = "dchrg";
    private static final String BLVL_SEG_NAME = "blvl";
    private static final String BATSTS_SEG_NAME = "bsts";
    private static final String BFC_SEG_NAME = "bfc";

    /**
     * The CASE column yields data only for battery level action rows and null for boot rows, which
     * never reach the parsing step.
     */
    private static final String[] QUERY_FIELDS = new String[] {
        "triggerState", "timestamp", "trigger", "action",
            "CASE WHEN " + "action" + "='" + BatteryLevelAction.class.getCanonicalName() + "'" +
            " THEN " + "data" + " ELSE null END", "timezone"
    };

    public BatteryLevelReport(Context context) {
        super(context);
    }

    //last reported battery state
    static long lastLevel = -1, lastVolt = -1, lastTemperature = -1, lastPlugState = -1;
    //log how long battery was plugged/unplugged
    static long plugChangeLevel = -1, plugElapsedTimeMs = -1;

    /**
     * The static trackers use -1 to mean no reading yet, and they are shared by all instances.
     */
    @Override
    public void report() {
        MotoCareCheckin.MotoCareCheckinEventTz cycleEv = new MotoCareCheckin.MotoCareCheckinEventTz(
                mContext, "MOT_DEVICE_STATS", "EventLogs", "5.0");
        MotoCareCheckin.MotoCareCheckinEventTz lvlEv = new MotoCareCheckin.MotoCareCheckinEventTz(
                mContext, "MOT_DEVICE_STATS_L1", "EventLogs", "5.0");
        MotoCareCheckin.MotoCareCheckinSegment seg;

        final String fullActionName = BatteryLevelAction.class.getCanonicalName();
        HashMap<String, String> keyValues = new HashMap<String, String>();
        String selection =
                "(" + "action" + "=" + "'" + BatteryLevelAction.class.getCanonicalName() + "' AND " +
                      getDefaultActionSelect() + ")" +
                " OR " +
                "(" + "trigger" + "=" + "'" + BootCompleteTrigger.TRIGGER_NAME + "' AND " +
                      getDefaultTriggerSelect() + ")";
        DbIterator.ActionViewIterator dataIterator =
                new DbIterator.ActionViewIterator(TAG, mContext, QUERY_FIELDS, selection);

        try {
            for (Cursor cursor : dataIterator) {
                long voltage, temperature, plugged, levelForOnePercent, elapsedTime;
                String triggerState = cursor.getString(0), trigger = cursor.getString(2), action = cursor.getString(3), data = cursor.getString(4);
                // The timezone column is multiplied by 1000 before it is passed along with each
                // segment.
                long ts = cursor.getLong(1), timezone = cursor.getLong(5) * 1000;

                boolean bootComplete = BootCompleteTrigger.TRIGGER_NAME.equals(trigger);
                boolean shutDown = ShutdownTrigger.TRIGGER_NAME.equals(trigger);
                boolean batteryLevel = BatteryLevelTrigger.TRIGGER_NAME.equals(trigger);
                boolean isBatteryLevelAction = (action != null && action.equals(fullActionName));

                // After a boot every tracker is -1, so no cycle is measured across a reboot, and
                // the first level row after it has no last state to compare with.
                if (bootComplete) {
                    //reset these constants during bootup
                    plugChangeLevel = plugElapsedTimeMs = lastLevel = lastVolt = lastTemperature = lastPlugState = -1;
                }

                // Computed before this row updates the last state, so it describes the previous
                // reading.
                boolean isLastStateValid = (lastLevel != -1 && lastVolt != -1 && lastTemperature != -1 &&
                        lastPlugState != -1);

                // Boot rows stop here. For action rows, the trigger tells a shutdown apart from a
                // level change.
                if (isBatteryLevelAction) {
                    MotoCareTextUtils.fillKeyValues(triggerState, keyValues);
                    voltage = MotoCareTextUtils.stringToLong(keyValues.get("voltage"));
                    temperature = MotoCareTextUtils.stringToLong(keyValues.get("temperature"));
                    plugged = MotoCareTextUtils.stringToLong(keyValues.get("plugged"));

                    MotoCareTextUtils.fillKeyValues(data, keyValues);
                    levelForOnePercent = MotoCareTextUtils.stringToLong(keyValues.get("one_pct_level"));
                    elapsedTime = MotoCareTextUtils.stringToLong(keyValues.get("elapsedrealtime"));

                    // A parsed value of -1 is treated as a missing field, and a row missing any of
                    // these fields is not used for level tracking.
                    boolean isBatteryLevelValid = (voltage != -1 && temperature != -1 && plugged != -1 &&
                            levelForOnePercent != -1);

                    // On shutdown the open cycle is closed with reason 1, using the last known
                    // plug state (0 means unplugged, so a discharge). No tracker moves here; a
                    // later boot row resets them.
                    if (shutDown) {
                        //on shutdown, report the cycle in progress
                        if (plugChangeLevel != -1) {
                            //the cycle was a discharge if the battery was unplugged
                            seg = reportCycle(lastPlugState == 0, plugChangeLevel, levelForOnePercent, ts, plugElapsedTimeMs, elapsedTime, 1);
                            if (seg != null) {
                                cycleEv.addSegment(timezone, seg);
                            }
                        }
                    }

                    // After a reset, lastVolt and lastTemperature are -1. Any voltage of 399 or
                    // more, or a temperature of 29 or more, therefore emits a blvl segment on the
                    // first valid row. Otherwise a blvl segment needs a 1% level change with a
                    // valid last state, a voltage change of 400 or a temperature change of 30.
                    if (batteryLevel && isBatteryLevelValid) {
                        //when level changed by 1%, or voltage or temperature changed beyond a threshold
                        if ((isLastStateValid && (Math.abs(levelForOnePercent - lastLevel) >= 1)) ||
                                (Math.abs(voltage - lastVolt) >= 400) ||
                                (Math.abs(temperature - lastTemperature) >= 30)) {
                            seg = new MotoCareCheckin.MotoCareCheckinSegment(BLVL_SEG_NAME);
                            seg.setValue(1, ts);
                            seg.setValue(2, levelForOnePercent);
                            seg.setValue(3, voltage);
                            seg.setValue(4, temperature);
                            lvlEv.addSegment(timezone, seg);
                        }

                        if (isLastStateValid) {
                            /* Send BFC when:
                             1. plugged.
                             2. (level == 100).
                             3. last level != 100
                            */
                            if ((plugged > 0) && (levelForOnePercent == 100) && (levelForOnePercent != lastLevel)){
                                // Example: last level 99 and now 100 while plugged gives one bfc.
                                // Later rows at 100 match lastLevel and add nothing.
                                seg = new MotoCareCheckin.MotoCareCheckinSegment(BFC_SEG_NAME);
                                seg.setValue(1, ts);
                                lvlEv.addSegment(timezone, seg);
                            }
                        }

                        // Clears seg, which may still hold a blvl or bfc segment already added to
                        // lvlEv; otherwise the check below would add that segment to cycleEv as
                        // well.
                        seg = null;
                        if (isLastStateValid) {
                            // plug state changed, send BSTS (capture battery plug state, levels).
                            if (plugged != lastPlugState) {
                                // On a plug change the bsts segment records the new state and
                                // level, and the period that just ended is closed. plugged != 0
                                // means the device was just plugged in, so that period was a
                                // discharge. Example: unplugged at 80 and plugged in at 60 gives a
                                // dchrg segment with level difference 20, and reason 0 adds no
                                // fourth value.
                                seg = new MotoCareCheckin.MotoCareCheckinSegment(BATSTS_SEG_NAME);
                                seg.setValue(1, ts);
                                seg.setValue(2, plugged);
                                seg.setValue(3, levelForOnePercent);
                                lvlEv.addSegment(timezone, seg);

                                //log that battery was charged/discharged
                                seg = reportCycle(plugged != 0, plugChangeLevel, levelForOnePercent, ts, plugElapsedTimeMs, elapsedTime, 0);
                                // A new period starts from this level and elapsed time.
                                plugChangeLevel = levelForOnePercent;
                                plugElapsedTimeMs = elapsedTime;
                            } else if (plugged == 0 && levelForOnePercent != lastLevel &&
                                    levelForOnePercent != plugChangeLevel &&
                                    (levelForOnePercent == 15 || levelForOnePercent == 10)) {
                                //battery reached 15% or 10% while unplugged, report the discharge so far
                                seg = reportCycle(true, plugChangeLevel, levelForOnePercent, ts, plugElapsedTimeMs, elapsedTime, 2);
                                // Reaching 15 or 10 while unplugged closes the discharge so far
                                // with reason 2 and starts a new period there. The checks against
                                // lastLevel and plugChangeLevel stop repeated rows at the same
                                // level from reporting again. Example: unplugged at 40, reaching
                                // 15 gives dchrg 25, then reaching 10 gives dchrg 5.
                                plugChangeLevel = levelForOnePercent;
                                plugElapsedTimeMs = elapsedTime;
                            }
                            if (seg != null) {
                                cycleEv.addSegment(timezone, seg);
                            }
                        }
                        // The last state moves only on valid level-change rows; shutdown rows and
                        // invalid rows leave it as it was.
                        lastLevel = levelForOnePercent;
                        lastVolt = voltage;
                        lastTemperature = temperature;
                        lastPlugState = plugged;
                    }
                }
            }
        } finally {
            dataIterator.close();
        }
        // Each event is published once, after all rows, and only if it got segments.
        if (cycleEv.getSegmentCount() > 0){
            cycleEv.publish(mContext.getContentResolver());
        }
        if (lvlEv.getSegmentCount() > 0){
            lvlEv.publish(mContext.getContentResolver());
        }
    }

    /**
     * Returns a segment with the timestamp, level change and elapsed time of a charge or discharge
     * period. It returns null when no period was open, when the elapsed time went backwards, or
     * when the level moved against the period's direction.
     */
    private final MotoCareCheckin.MotoCareCheckinSegment reportCycle(boolean dischrg, long fromLevel, long toLevel,
            long timestamp, long fromElapsedTime, long toElapsedTime, int reason) {
        //Initial invalid start
        if (fromElapsedTime == -1) {
            return null;
        }
        MotoCareCheckin.MotoCareCheckinSegment segment = null;
        // A negative difference is logged and yields null.
        long timeDiff = (toElapsedTime - fromElapsedTime);
        if (timeDiff < 0) {
            Log.e(TAG, "timeDiff is " + timeDiff);
        } else {
            String segName = dischrg ? DCHRG_SEG_NAME : CHRG_SEG_NAME;
            // Example: charging from 30 to 75 gives 45, but a discharge from 30 to 75 gives -45
            // and is rejected.
            long levelDiff = dischrg ? (fromLevel - toLevel) : (toLevel - fromLevel);
            if (levelDiff < 0) {
                Log.e(TAG, "leveldiff is " + levelDiff);
            } else {
            segment = new MotoCareCheckin.MotoCareCheckinSegment(segName);
            segment.setValue(1, timestamp);
            segment.setValue(2, levelDiff);
            segment.setValue(3, timeDiff);
            // Reason 0 leaves the fourth value unset; reasons 1 (shutdown) and 2 (low threshold)
            // are stored.
            if (reason != 0) {
                segment.setValue(4, reason);
            }
            }
        }
        return segment;
    }
}
