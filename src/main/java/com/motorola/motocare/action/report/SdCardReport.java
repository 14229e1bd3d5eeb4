/*
 * Turns SD card trigger rows, read in timestamp order under the shared trigger clause, into
 * DC_SDCARD checkin events. Each row's sdCardState is reduced to a numeric code, and an event is
 * published only when that code differs from the previous row's, carrying the card details and the
 * time of that row. A failure while publishing one event is logged and the loop goes on; any other
 * failure ends the loop, and the cursor is closed either way.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.trigger.SdCardTrigger;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

/**
 * SdCard trigger checkin. Consecutive triggers with the same state
 * are checked in only once.
 */
public class SdCardReport extends Report {

    private static final String TAG = "MC_" + SdCardReport.class.getSimpleName();

    /**
     * Creates a new instance
     *
     * @param context application context; must not be {@code null}.
     */
    public SdCardReport(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void report() {
        Cursor c = mContext.getContentResolver().query(
                TRIGGER_URI,
                new String[] {
                        "triggerState",
                        "timestamp" },
                "trigger = '" + SdCardTrigger.class.getSimpleName() + "'"
                        + " AND "
                        + getDefaultTriggerSelect(),
                null,
                "timestamp");
        // Starts at -1, the same code as an unknown state, so an unknown first row publishes
        // nothing while any known first state is published.
        int lastState = -1;
        if (null != c) {
            try {
                HashMap<String, String> keyvals = new HashMap<String, String>();
                while (c.moveToNext()) {
                    String state = c.getString(0);
                    long stateTime = c.getLong(1);
                    // Cleared for each row so details from an earlier row cannot be reported with
                    // this one.
                    keyvals.clear();
                    MotoCareTextUtils.fillKeyValues(
                            state, keyvals);
                    int currentState;
                    String value = keyvals.get("sdCardState");
                    // Codes: 1 for mounted; 2 for unmounted, removed and bad_removal alike; 3 for
                    // shared; -1 for anything else or a missing key. Example: mounted, removed,
                    // unmounted gives 1, 2, 2, so only the first two rows publish.
                    if ("mounted".equals(value)) {
                        currentState = 1;
                    } else if ("unmounted".equals(value) || "removed".equals(value)
                            || "bad_removal".equals(value)) {
                        currentState = 2;
                    } else if ("shared".equals(value)) {
                        currentState = 3;
                    } else {
                        currentState = -1;
                        Log.e(TAG, "Unknown sd card state: " + value);
                    }

                    // A run of equal codes publishes once, at its first row and with that row's
                    // time.
                    if (currentState != lastState) {
                        // Caught here so one failed publish does not end the loop over the later
                        // rows.
                        try {
                            MotoCareCheckin.MotoCareCheckinEvent e = new MotoCareCheckin.MotoCareCheckinEvent(mContext,
                                    "MOT_CA_STATS_L2", "DC_SDCARD", "5.1",
                                    stateTime);
                            e.setValue("sdCardState", currentState);
                            e.setValue("mf", keyvals.get("mf"));
                            e.setValue("oem", keyvals.get("oem"));
                            e.setValue("name", keyvals.get("name"));
                            e.setValue("mfdt", keyvals.get("mfdt"));
                            e.setValue("am", keyvals.get("am"));
                            e.setValue("tm", keyvals.get("tm"));
                            e.publish(mContext.getContentResolver());
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to check in SdCard event.");
                            e.printStackTrace();
                        }
                    }
                    lastState = currentState;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while going through SdCard triggers.");
                e.printStackTrace();
            } finally {
                c.close();
            }
        } else {
            Log.e(TAG, "null cursor");
        }
    }
}
