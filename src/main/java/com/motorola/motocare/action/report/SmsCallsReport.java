/*
 * Publishes call and SMS counters and contact and email details from SmsCallsAction rows. report()
 * reads the rows in timestamp order, splits each row's data on ']' into bracketed records and
 * sorts them into two lists by prefix. Call and SMS records become flat key/value pairs on one
 * SMSCalls event per row, while contact and email records become segments in a ContactEmailDetails
 * event, each segment starting at an entry without '='.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.action.SmsCallsAction;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEvent;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinSegment;

import java.util.ArrayList;

public class SmsCallsReport extends Report {

    private static final String TAG = "MC_" + SmsCallsReport.class.getSimpleName();

    protected SmsCallsReport(Context c) {
        super(c);
    }
    
    @Override
    public void report() {
        final String[] projection = new String[] { "trigger", "data",
                "timestamp" };

        String selection = getDefaultActionSelect() + " AND action = '"
                + SmsCallsAction.class.getCanonicalName() + "'";

        // Rows come back sorted by timestamp.
        Cursor cursor = mContext.getContentResolver().query(
                ACTION_EVENT_URI, projection, selection, null, "timestamp");

        if (cursor == null) {
            Log.e(TAG, "null cursor");
            return;
        }

        String data;
        while (cursor.moveToNext()) {
            data = cursor.getString(1);
            if (data != null) {
                // E.g. "[Calls;in=3][SMS;out=2" splits into "[Calls;in=3" and "[SMS;out=2"; the
                // ']' is consumed, and pieces with an unknown prefix are logged and dropped.
                String[] states = data.split("]");
                ArrayList<String> smscalls = new ArrayList<String>();
                ArrayList<String> contactEmails = new ArrayList<String>();
                for (String state : states) {
                    if (state.startsWith("[Calls") || state.startsWith("[SMS")) {
                        smscalls.add(state);
                    } else if (state.startsWith("[Contact") || state.startsWith("[Email")) {
                        contactEmails.add(state);
                    } else {
                        Log.e(TAG, "Invalid data" + state);
                    }
                }

                reportSmsCalls(smscalls);
                reportContactEmails(contactEmails);
            }
        }

        // The cursor is closed only after every row has been read.
        cursor.close();
    }

    /**
     * Each record is split on ';' and each key=value piece is set on the event; e.g. "[Calls;in=3"
     * ignores "[Calls" and sets in to 3. An empty list publishes nothing.
     */
    private void reportSmsCalls(final ArrayList<String> data) {
        if (!data.isEmpty()) {
            final MotoCareCheckinEvent checkinEvent = new MotoCareCheckinEvent(mContext,
                    "MOT_DEVICE_STATS", "SMSCalls", "5.0");

            for (final String s : data) {
                final String[] states = s.split(";");
                for (final String state : states) {
                    final int pos = state.indexOf("=");
                    // pos > 0 requires a non-empty key and pos + 1 < length a non-empty value, so
                    // "=x" and "a=" are skipped.
                    if (pos > 0 && (pos + 1) < state.length()) {
                        final String key = state.substring(0, pos);
                        final String value = state.substring(pos + 1, state.length());
                        checkinEvent.setValue(key, value);
                    }
                }
            }

            checkinEvent.publish(mContext.getContentResolver());
        }
    }

    private void reportContactEmails(final ArrayList<String> data) {
        if (!data.isEmpty()) {
            final MotoCareCheckinEvent checkinEvent = new MotoCareCheckinEvent(mContext,
                    "MOT_DEVICE_STATS", "ContactEmailDetails", "5.0");
            MotoCareCheckinSegment segment = null;

            for (final String s : data) {
                final String[] states = s.split(";");
                for (final String state : states) {
                    final int pos = state.indexOf("=");
                    if (pos > 0 && (pos + 1) < state.length()) {
                        final String key = state.substring(0, pos);
                        final String value = state.substring(pos + 1, state.length());
                        segment.setValue(key, value);
                    } else if (pos == -1) {
                        if (segment != null) {
                            checkinEvent.addSegment(segment);
                        }
                        final String id = state.substring(1, state.length());
                        segment = new MotoCareCheckinSegment(id);
                    }
                }
            }
            // The last open segment is added once all records are read.
            if (segment != null) {
                checkinEvent.addSegment(segment);
            }

            checkinEvent.publish(mContext.getContentResolver());
        }
    }
}
