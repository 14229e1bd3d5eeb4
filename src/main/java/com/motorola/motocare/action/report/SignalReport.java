/*
 * Builds daily histograms of time spent at each signal level, with an extra column for time out of
 * service, and publishes one check-in event per completed day. report() asks an internal API for
 * the level count, then replays signal, service-state, midnight and start trigger rows from the
 * saved restart point. Each row's timestamp closes the interval since the previous row, whose
 * duration is credited to the previous bin within two-hour buckets. A day change flushes the
 * totals through logToCheckinAndClear, and the restart position saved at the end comes from the
 * ids recorded at the last day change.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.util.Log;

import com.motorola.motocare.util.DbIterator.TriggerIterator;
import com.motorola.motocare.util.InternalApiConstants;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEvent;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinSegment;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReportHelper;
import com.motorola.motocare.util.TimeUtils.TimeBucketizer;

import java.util.HashMap;

public class SignalReport extends Report {
    private static final String TAG = "MC_" + SignalReport.class.getSimpleName();

    protected SignalReport(Context c) {
        super(c);
    }

    @Override
    public void report() {
        int signalStrengthBin = -1;
        int previousSignalBin = -1;
        int previousServiceBin = -1;
        HashMap<String, String> data = new HashMap<String, String>();
        TimeBucketizer timeBucketizer = null;
        String trigger;
        String triggerState;
        long duration;
        long timestamp;
        long triggerId;
        // 12 buckets of two hours cover one day, matching the bucket width given to TimeBucketizer
        // below.
        long bins = 12;
        boolean lastInService = false;
        long[][] accumulatedData;
        // Both stay -1 when no day change occurs during the run.
        long firstId = -1;
        long firstRestartId = -1;
        int numSignalLevels = -1;

        // Ask the MotoCare internal API for the number of signal levels
        // supported by the model
        try {
            // ContentResolver.call throws IllegalArgumentException when no provider answers the
            // URI, caught below.
            Bundle bundle = mContext.getContentResolver().call(
                    InternalApiConstants.MOTOCARE_INTERNAL_API_URI,
                    "getNumSignalLevels",
                    "SignalStrengthHandler", null);
            if (bundle != null) {
                int methodVersion = bundle.getInt(
                        "method_version", -9999);
                // Only version 1 of the method is accepted; otherwise numSignalLevels stays -1 and
                // the report ends early.
                if (methodVersion == 1) {
                    numSignalLevels = bundle.getInt(
                            "return_value", -1);
                } else {
                    Log.e(TAG, "Method version does not match for "
                            + "getNumSignalLevels()");
                }
            }
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "MotoCare internal api does not exist.");
        }

        // The array cannot be sized without a positive count; e.g. 5 levels gives 12 rows of 6
        // columns, column 5 being out of service.
        if (numSignalLevels <= 0) {
            Log.e(TAG, "Unable to get number of signal levels.");
            return;
        }
        // The extra last column holds the time spent out of service
        accumulatedData = new long[(int)bins][numSignalLevels + 1];

        ReportHelper.ReportRestartHelper restartHelper = new ReportHelper.ReportRestartHelper(
                this, "SignalReport");

        // Rows with ids above this were not yet reported and decide whether a flushed day is
        // published.
        long lastReportedId = restartHelper.getSavedReportedId();
        long lastServiceId = -1;
        long lastSignalId = -1;

        String[] projection = new String[] { "trigger",
                "triggerState", "timestamp", "triggerId" };

        // The restart clause is extended with the four trigger names handled in the loop.
        StringBuilder selection = restartHelper.getRestartWhereClause().append(" AND ( ")
                .append("trigger")
                .append(" IN ( '")
                .append("TelephonySignalTrigger")
                .append("', '")
                .append("TelephonyServiceStateTrigger")
                .append("','")
                .append("MidnightAlarmTrigger")
                .append("','")
                .append("MotoCareStartTrigger").append("' ) )");

        TriggerIterator iter = new TriggerIterator(TAG, mContext, projection, selection.toString());


        try {
            for (Cursor c : iter) {
                trigger = c.getString(0);
                triggerState = c.getString(1);
                timestamp = c.getLong(2);
                triggerId = c.getLong(3);

                boolean isServiceTrigger =
                        "TelephonyServiceStateTrigger".equals(trigger);
                boolean isSignalTrigger =
                        "TelephonySignalTrigger".equals(trigger);
                boolean isMotoCareStart = "MotoCareStartTrigger".equals(trigger);
                boolean isMidnight = "MidnightAlarmTrigger".equals(trigger);

                MotoCareTextUtils.fillKeyValues(triggerState, data);

                // A start row resets all tracking, so the gap before the next row is not credited
                // to any bin.
                if (isMotoCareStart) {
                    previousServiceBin = -1;
                    previousSignalBin = -1;
                    signalStrengthBin = -1;
                    lastInService = false;
                    continue;
                }

                // Ids seen before this row, used for the restart position
                long serviceIdBefore = lastServiceId;
                long signalIdBefore = lastSignalId;

                // Leaving service saves the last real level into previousServiceBin and switches
                // to the out-of-service column; returning restores that saved level.
                if (isServiceTrigger) {
                    lastServiceId = triggerId;
                    String serviceString = data.get("ServiceState");
                    if (serviceString == null) {
                        continue;
                    }
                    boolean inService = Integer.valueOf(serviceString) == ServiceState.STATE_IN_SERVICE;

                    // A repeated service state is ignored and does not close an interval.
                    if (inService == lastInService) {
                        continue;
                    } else {
                        lastInService = inService;
                    }

                    if (inService) {
                        signalStrengthBin = previousServiceBin;
                    } else {
                        signalStrengthBin = numSignalLevels;
                        previousServiceBin = previousSignalBin;
                    }
                } else if (isSignalTrigger) {
                    // A null state is skipped before lastSignalId is updated.
                    if (triggerState == null) {
                        continue;
                    }
                    lastSignalId = triggerId;
                    String binValue = data.get("SignalLevel");

                    if (binValue == null) {
                        continue;
                    }
                    signalStrengthBin = Integer.valueOf(binValue);

                    if (signalStrengthBin == -1) {
                        // A level of -1 is not logged
                        continue;
                    }

                    // While out of service, a new reading is kept for when service returns and
                    // time keeps going to the out-of-service column; e.g. with 5 levels a reading
                    // of 3 sets previousServiceBin to 3 and the bin to 5.
                    if (!lastInService) {
                        previousServiceBin = signalStrengthBin;
                        signalStrengthBin = numSignalLevels;
                    }
                } else if (!isMidnight) {
                    Log.e(TAG, "Invalid:" + trigger);
                    continue;
                }


                // Two-hour buckets anchored at this row's timestamp.
                TimeBucketizer newBucketizer = new TimeBucketizer(
                        2L * 60L * 60L * 1000L, timestamp);

                for (TimeBucketizer.AccumulateInterval interval : newBucketizer
                        .getAccumulateIterator(timeBucketizer)) {
                    if (interval.getDayChanged()) {
                        // Flushes the day of the previous bucketizer, publishing only if this row
                        // is newer than the last reported id; the restart id takes the smaller id
                        // seen before this row, e.g. service 40 and signal 37 gives 37.
                        logToCheckinAndClear((triggerId > lastReportedId),
                                numSignalLevels + 1, timeBucketizer, accumulatedData);
                        firstRestartId = serviceIdBefore > signalIdBefore ? signalIdBefore : serviceIdBefore;
                        firstId = triggerId;
                    }

                    duration = interval.getDurationMs();

                    // -1 means no level is known yet, so the time is not credited.
                    if (previousSignalBin != -1) {
                        accumulatedData[interval.getBucket()][previousSignalBin] += duration;
                    }
                }

                // This row's bin is credited with the next interval.
                previousSignalBin = signalStrengthBin;
                timeBucketizer = newBucketizer;
            }
        } finally {
            iter.close();
        }

        // Saves the positions from the last day change; the current day's partial totals are not
        // published in this run.
        restartHelper.updateRestartPosition(firstRestartId, firstId);
    }


    /**
     * Writes one segment per bucket and zeroes the totals; numSignalLevels here is the column
     * count including the out-of-service column. The event is dated at the bucketizer's day start
     * and published only when newInfoFound, but the totals are cleared either way.
     */
    private void logToCheckinAndClear(boolean newInfoFound, int numSignalLevels,
            TimeBucketizer bucketizer,
            long[][] accumulatedData) {
        MotoCareCheckinEvent checkinEvent =
                new MotoCareCheckinEvent(mContext, "MOT_CA_STATS_L1",
                "DC_SIGNALSTRENGTH", "5.0", bucketizer.getDayStartMs());

        int numBins = (int) bucketizer.getNumBins();
        // With 12 bins each covers 2 hours, so columns 1 and 2 hold start and end hours, e.g.
        // bucket 3 gives 6 and 8.
        int hoursPerBin = 24 / numBins;
        StringBuilder builder = new StringBuilder();
        // The segment name records the column count, e.g. "n6".
        builder.append("n").append(numSignalLevels);
        String segmentName = String.valueOf(builder);

        for (int i = 0; i < numBins; i++) {
            long[] data = accumulatedData[i];
            MotoCareCheckinSegment segment = new MotoCareCheckinSegment(segmentName);
            int columnIndex = 1;
            segment.setValue(columnIndex++, i * hoursPerBin);
            segment.setValue(columnIndex++, (i + 1) * hoursPerBin);
            for (int j = 0; j < numSignalLevels; j++) {
                segment.setValue(columnIndex++, data[j]);
                // Zeroed after copying so the next day starts from empty totals.
                data[j] = 0;
            }
            checkinEvent.addSegment(segment);
        }

        if (newInfoFound) {
            checkinEvent.publish(mContext.getContentResolver());
        }
    }
}
