/*
 * Turns the values logged by UptimeAction into one check-in event per day, with the day split into
 * twelve 2-hour buckets. report() walks the uptime action rows and start trigger rows that come
 * after the saved restart position. Across rows it keeps the previous row's end value and
 * bucketizer, and it adds the time spent with the charger unplugged to the buckets. On each day
 * change, logToCheckinAndClear publishes the buckets and zeroes them, and the position of the last
 * day change is saved for the next run.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.action.UptimeAction;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReportHelper;
import com.motorola.motocare.util.TimeUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Class to convert the uptime data logged by the UptimeAction to checkin events
 */
public class UptimeReport extends Report {
    private static final String TAG = "MC_" + UptimeReport.class.getSimpleName();

    protected UptimeReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        // Twelve slots because 24 hours divided by BUCKET_INTERVAL (2) gives 12.
        // logToCheckinAndClear reads these arrays with the same count.
        final long state2hr[] = new long[12];
        final long duration2hr[] = new long[12];
        // Row 0 holds unplugged time per bucket and row 1 holds the part of it covered by the
        // logged uptime difference. The helper reads and clears both rows in place.
        final long realtimeuptime2hr[][] = { state2hr, duration2hr };
        final String actionUptime = UptimeAction.class.getCanonicalName();
        final HashMap<String, String> values = new HashMap<String, String>();
        // Data value logged by the previous uptime action. Reset by every start trigger.
        long previousTime = -1;
        // Stays null until the first uptime row, so the first accumulate iterator has no earlier
        // bucketizer to start from.
        TimeUtils.TimeBucketizer previousTimeBucketizer = null;
        long currentTriggerId = -1;
        final int BUCKET_INTERVAL = 2;

        ReportHelper.ReportRestartHelper restartHelper =
                new ReportHelper.ReportRestartHelper(this, "UptimeReport");
        // Day changes reached on rows with a trigger id at or below this saved id are cleared but
        // not published again.
        long restartActionId = restartHelper.getSavedReportedId();
        // Both restart values stay -1 if no day change is reached in this pass.
        long lastReportedIdOnRestart = -1;
        long currentTriggerOnRestart = -1;
        // Start trigger rows are selected as well so that previousTime can be reset at each start.
        String actionClause = "action" + " = '"
                + actionUptime + "' OR "
                + "trigger" + " = '"
                + "MotoCareStartTrigger" + "'";
        String selection = restartHelper.getRestartWhereClause()
                .append("AND ( ")
                .append(actionClause)
                .append(" )")
                .toString();

        // The reads below use these indexes: 0 trigger, 1 data, 2 timestamp, 3 previousState, 4
        // triggerId, 5 action.
        final String[] projection = { "trigger",
                "data", "timestamp",
                "previousState",
                "triggerId", "action" };
        DbIterator.ActionViewIterator iterator =
                new DbIterator.ActionViewIterator(TAG, mContext, projection, selection);
        try {
            for (Cursor c : iterator) {
                final String triggerName = c.getString(0);
                final long triggerId = c.getLong(4);
                final String actionName = c.getString(5);
                // Becomes the current trigger id once this row is processed.
                long nextTriggerId = currentTriggerId;

                // A start trigger drops the previous value, so the next uptime row gets an overlap
                // of 0 instead of a difference across the start.
                if ("MotoCareStartTrigger".equals(triggerName)) {
                    previousTime = -1;
                    nextTriggerId = triggerId;
                }

                if (actionUptime.equals(actionName)) {
                    // The uptime action stores a number in its data column, and it is read
                    // directly as a long.
                    long endTime = c.getLong(1);
                    long timeStamp = c.getLong(2);
                    final String previousState = c.getString(3);
                    final int chargerState = getChargerState(values,
                            previousState);

                    // TimeBucketizer of this entry with buckets of BUCKET_INTERVAL hours.
                    TimeUtils.TimeBucketizer tb = new TimeUtils.TimeBucketizer(
                            TimeUnit.HOURS.toMillis(BUCKET_INTERVAL), timeStamp);

                    // Difference to the value logged by the previous uptime action
                    long overlapTime = (previousTime == -1) ? 0 : endTime - previousTime;

                    // Yields the bucket intervals between the previous entry's bucketizer and this
                    // one, and flags each interval that starts a new day.
                    for (TimeUtils.TimeBucketizer.AccumulateInterval accumulateInterval :
                            tb.getAccumulateIterator(previousTimeBucketizer)) {

                        // On a day change log the collected data and clear it.
                        if (accumulateInterval.getDayChanged()) {
                            // Publishes only if this row is past the saved restart id. The arrays
                            // are cleared in either case.
                            logToCheckinAndClear(triggerId > restartActionId,
                                    previousTimeBucketizer, realtimeuptime2hr);
                            lastReportedIdOnRestart = triggerId;
                            currentTriggerOnRestart = currentTriggerId;
                        }

                        // Only intervals without a plugged charger are accumulated.
                        if (chargerState == 2) {
                            long intervalTime = accumulateInterval.getDurationMs();
                            int bucketNo = accumulateInterval.getBucket();
                            // The unplugged duration always goes to row 0, while row 1 gets at
                            // most the same amount per interval.
                            realtimeuptime2hr[0][bucketNo] += intervalTime;
                            // The overlap is spread over the intervals in order. For example, an
                            // overlap of 5000 ms over intervals of 3000 and 4000 ms puts 3000 into
                            // the first bucket and 2000 into the second.
                            if (overlapTime > 0) {
                                long laptime = overlapTime > intervalTime ?
                                                intervalTime : overlapTime;
                                realtimeuptime2hr[1][bucketNo] += laptime;
                                overlapTime -= laptime;
                            }
                        }
                    }
                    // The current entry becomes the start point for the next uptime row's
                    // intervals and overlap.
                    previousTimeBucketizer = tb;
                    previousTime = endTime;
                    nextTriggerId = triggerId;
                }
                currentTriggerId = nextTriggerId;
            }
        } finally {
            iterator.close();
        }

        // Saves the position of the last published day. Buckets collected after it are not
        // published in this pass.
        restartHelper.updateRestartPosition(currentTriggerOnRestart, lastReportedIdOnRestart);
    }

    /**
     * Returns 2 if the charger was unplugged, 1 if it was plugged and 0 if unknown.
     */
    private int getChargerState(HashMap<String, String> values,
            final String previousState) {
        int chargerState = 0;
        // Only the plugged key is read from the map after it is filled.
        MotoCareTextUtils.fillKeyValues(previousState, values);
        final String statusStr = values
                .get("plugged");
        if (statusStr != null) {
            if (statusStr.equals(String
                    .valueOf(0))) {
                // A plugged value of exactly "0" means unplugged. Any other present value counts
                // as plugged, and a missing key gives 0.
                chargerState = 2;
            } else {
                chargerState = 1;
            }
        }
        return chargerState;
    }

    /**
     * Logs to checkin if asked and clears all the information in the array
     */
    private final void logToCheckinAndClear(boolean log, TimeUtils.TimeBucketizer timeBucketizer,
            final long realtimeuptime2hr[][]) {
        // With no bucketizer nothing is built or cleared. This is the case on a day change before
        // the first uptime row.
        if (timeBucketizer != null) {
            int BUCKET_INTERVAL = 2;
            int buckets = 24 / BUCKET_INTERVAL;

            StringBuilder outBuff = new StringBuilder();
            for (int i = 0; i < buckets; i++) {
                if (i != 0) {
                    outBuff.append(",");
                }
                // Each bucket adds a group such as "0-2,<unplugged ms>,<overlap ms>", so 12
                // buckets give 48 comma-separated fields.
                outBuff.append(i * BUCKET_INTERVAL).append('-')
                        .append((i + 1) * BUCKET_INTERVAL).append(',')
                        .append(realtimeuptime2hr[0][i]).append(',')
                        .append(realtimeuptime2hr[1][i]);
                // Zeroing happens while the string is built, so the next day starts from empty
                // buckets whether or not the event is published.
                realtimeuptime2hr[0][i] = 0;
                realtimeuptime2hr[1][i] = 0;
            }

            // The event is stamped with the day start of the previous bucketizer, which is the day
            // that has just ended.
            if (log) {
                MotoCareCheckin.MotoCareCheckinEvent checkinEvent =
                        new MotoCareCheckin.MotoCareCheckinEvent(
                        mContext, "MOT_CA_STATS_L1", "DC_BATTERY",
                        "5.0",
                        timeBucketizer.getDayStartMs());
                checkinEvent.setValue("realtimeuptime", outBuff.toString());
                checkinEvent.publish(mContext.getContentResolver());
            }
        }
    }

}
