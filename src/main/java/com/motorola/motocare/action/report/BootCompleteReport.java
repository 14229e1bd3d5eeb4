/*
 * Reads stored boot-complete trigger rows, turns each row's key/value trigger state into a checkin
 * segment, and publishes all the segments as one event. The previous row's kernel value decides
 * the segment kind: a repeated value gives an "ssrst" segment, and any other value gives a "btup"
 * segment with reason and elapsed time. The iterator is closed in a finally block, and the event
 * is published only if a segment was added.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

/**
 * Parses boot complete triggers and reports the reboot times
 */
public class BootCompleteReport extends Report{

    private static final String TAG = "MC_" + BootCompleteReport.class.getSimpleName();

    protected BootCompleteReport (Context context) {
        super(context);
    }

    @Override
    public void report() {
        String[] projection = {
                "triggerState",
                "timezone"
        };

        // Limits rows to the boot-complete trigger, combined with the parent's default trigger
        // filter.
        String selection = "trigger = \'" +  BootCompleteTrigger.TRIGGER_NAME + "\' AND " + getDefaultTriggerSelect();

        // The same map is passed to fillKeyValues for every row; a fresh map is not made per row.
        HashMap<String,String> bootValues = new HashMap<String,String>();
        MotoCareCheckin.MotoCareCheckinEventTz bootEvent = new MotoCareCheckin.MotoCareCheckinEventTz(mContext,
                "MOT_DEVICE_STATS_L1", "EventLogs", "5.0");

        // Null before the first row, so the first row that has a state takes the "btup" branch.
        String prevKernelVal = null;
        DbIterator.TriggerIterator iterator = new DbIterator.TriggerIterator(TAG, mContext, projection, selection);
        try{
            for (Cursor cursor: iterator) {
                String triggerState = cursor.getString(0);
                // The second column is multiplied by 1000 before it is used as the segment time.
                long timezone = cursor.getLong(1) * 1000;
                if (triggerState != null) {
                    MotoCareTextUtils.fillKeyValues(triggerState,bootValues);
                    String javaValue = bootValues.get("java");
                    String kernelValue = bootValues.get("kernel");
                    String elapsedBoot = bootValues.get("elapesedboot");

                    MotoCareCheckin.MotoCareCheckinSegment segment;
                    // Same kernel boot time as the previous entry: only the framework restarted
                    if (kernelValue != null && kernelValue.equals(prevKernelVal)) {
                        segment = new MotoCareCheckin.MotoCareCheckinSegment("ssrst");
                        if (javaValue != null && elapsedBoot != null) {
                            // The "ssrst" value is the sum of the two numbers, e.g. java 1200 and
                            // elapsed boot 300 give 1500; if either is missing, the raw java value
                            // is kept.
                            long ssrst = MotoCareTextUtils.stringToLong(javaValue)
                                    + MotoCareTextUtils.stringToLong(elapsedBoot);
                            javaValue = String.valueOf(ssrst);
                        }
                        segment.setValue(1,javaValue);
                    } else {
                        segment = new MotoCareCheckin.MotoCareCheckinSegment("btup");
                        segment.setValue(1,javaValue);
                        segment.setValue(2,bootValues.get("reason"));
                        segment.setValue(3,elapsedBoot);
                    }

                    bootEvent.addSegment(timezone,segment);

                    // Set only for rows with a non-null state, so a row without one does not break
                    // a run of equal kernel values.
                    prevKernelVal = kernelValue;
                }
            }
        }finally{
            iterator.close();
        }

        if (bootEvent.getSegmentCount() > 0) {
            bootEvent.publish(mContext.getContentResolver());
        }
    }
}
