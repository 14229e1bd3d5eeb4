package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

/**
 * Turns the stored states of one trigger into check-in events, one per state entry. Subclasses
 * choose the trigger, the check-in id, tag and version, and which state keys to report.
 */
public abstract class TriggerStateReport extends Report {

    private static final String TAG = "MC_" + TriggerStateReport.class.getSimpleName();

    private final String mTriggerName;
    private final String mCheckinId;
    private final String mCheckinTag;
    private final String mCheckinVersion;
    private final String[] mStateKeys;

    protected TriggerStateReport(Context context, String triggerName, String checkinId,
            String checkinTag, String checkinVersion, String[] stateKeys) {
        super(context);
        mTriggerName = triggerName;
        mCheckinId = checkinId;
        mCheckinTag = checkinTag;
        mCheckinVersion = checkinVersion;
        mStateKeys = stateKeys;
    }

    /**
     * Fixes the check-in version to "5.0". An empty stateKeys list reports every key-value pair of
     * the state.
     */
    @Deprecated
    protected TriggerStateReport(Context context, String triggerName, String checkinId,
            String checkinTag, String ... stateKeys) {
        this(context, triggerName, checkinId, checkinTag, "5.0", stateKeys);
    }

    /**
     * Parses the entries of the given trigger and publishes a check-in event for each
     * trigger state, using check-in version "5.0".
     *
     * Trigger state is expected to be a string containing multiple key-value pairs. If
     * state keys are given, only the values of these keys are set in the check-in event.
     * Otherwise every key-value pair of the state is set in the check-in event.
     *
     * @param triggerName Name of the trigger whose state is queried.
     * @param checkinId Id of the check-in event.
     * @param checkinTag Tag of the check-in event.
     * @param stateKeys State keys to report.
     */
    @Deprecated
    protected final void parseTriggerEntry(String triggerName, String checkinId,
            String checkinTag, String ...stateKeys) {

        parseTriggerEntry(triggerName, checkinId, checkinTag, "5.0", stateKeys);
    }
    /**
     * Same as the deprecated overload, with an explicit check-in version. An empty stateKeys array
     * reports every pair of the state.
     */
    protected final void parseTriggerEntry(String triggerName, String checkinId,
            String checkinTag, String checkinVersion, String[] stateKeys) {

        final String[] projection = {
            "timestamp", "trigger", "triggerState"
        };
        // Start-trigger rows are fetched together with the reported trigger. Rows are sorted by
        // timestamp so a start trigger resets stateStartTime before the entries that follow it.
        final String selection = getDefaultTriggerSelect()
                + " AND ( trigger=? OR trigger=? )";
        final String[] args = {"MotoCareStartTrigger", triggerName};
        final String order = "timestamp";
        final HashMap<String, String> values = new HashMap<String, String>();
        Cursor c = mContext.getContentResolver().query(TRIGGER_URI, projection,
                selection, args, order);
        if (c != null) {
            if (c.moveToFirst()) {
                // Start time of the current state. A start trigger resets it to 0, so the
                // first entry of the trigger after a start trigger is not published.
                long stateStartTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                // The initial stateStartTime is the wall-clock time of boot, which is positive. So
                // an entry with no earlier start trigger is published.
                do {
                    try {
                        long timeStamp = c.getLong(0);
                        String triggerId = c.getString(1);
                        String triggerState = c.getString(2);
                        StringBuilder outBuff = new StringBuilder();

                        // A SlideUnlockTrigger entry with no state is still reported, as an empty
                        // state. Any other null state right after a start trigger only sets
                        // stateStartTime below, and is skipped otherwise.
                        if (triggerId.equals("SlideUnlockTrigger") &&
                                triggerState == null) {
                           triggerState = "";
                        }

                        // Entry of the reported trigger, anything else is a start trigger.
                        if(triggerName.equals(triggerId)) {
                            if(triggerState != null) {
                                if (stateStartTime > 0) {
                                    MotoCareCheckin.MotoCareCheckinEvent checkinEvent =
                                            new MotoCareCheckin.MotoCareCheckinEvent(
                                            mContext, checkinTag,  checkinId, checkinVersion,
                                            timeStamp);

                                    // With keys given, a key missing from the state is left out of
                                    // the event rather than set to null.
                                    if (stateKeys.length > 0) {
                                        // The map is shared across rows, so it is cleared to keep
                                        // one state's keys out of the next.
                                        values.clear();
                                        MotoCareTextUtils.fillKeyValues(triggerState, values);
                                        for (int i = 0; i < stateKeys.length; i++) {
                                            final String key = stateKeys[i];
                                            final String value = values.get(stateKeys[i]);
                                            outBuff.append(key + "=" + value+";");
                                            if(value != null) {
                                                checkinEvent.setValue(key, value);
                                            }
                                        }
                                    } else {
                                        // Pairs are separated by single spaces, e.g. "a=1 b= c"
                                        // gives a="1", b="" and skips "c".
                                        final String[] items = triggerState.split(" ");
                                        for (int i = 0; i < items.length; i++) {
                                            outBuff.append(items[i]);
                                            outBuff.append(";");

                                            // Parse the key-value pair and publish it to check-in.
                                            final int match = items[i].indexOf('=');
                                            // match > 0 drops items with no '=' or with an empty
                                            // key. The second test always holds once '=' is found,
                                            // so a trailing '=' yields an empty value.
                                            if (match > 0 && (match + 1) <= items[i].length()) {
                                                final String key = items[i].substring(0, match);
                                                final String value = items[i].substring(match + 1);
                                                checkinEvent.setValue(key, value);
                                            }
                                        }
                                    }
                                    checkinEvent.publish(mContext.getContentResolver());
                                    // This entry's time becomes the start of the next state.
                                    stateStartTime = timeStamp;
                                } else {
                                    stateStartTime = timeStamp;
                                }
                            } else if (stateStartTime == 0) {
                                stateStartTime = timeStamp;
                            }
                        } else {
                            // The selection only admits the two trigger names, so this row is a
                            // start trigger.
                            stateStartTime = 0;
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Stored component logged bytes is corrupt.");
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    @Override
    public void report() {
        parseTriggerEntry(mTriggerName, mCheckinId, mCheckinTag, mCheckinVersion, mStateKeys);
    }

}
