/*
 * Turns recorded settings-trigger rows into check-in segments and publishes them. report() may
 * first add a build-ID segment through logBuildId, then walks each trigger row and parses its
 * state into key/value pairs. A row carrying initialState expands into a serialized flat list of
 * key, keyNumber, value triples; any other row supplies a single triple directly. Every triple
 * goes through processSetting, which fills defaults, shortens some values and adds a segment named
 * by keyNumber to the L1 event, plus a "bt" segment to the L2 event for bluetooth_on. Each event
 * is published only if it holds segments, and a parsed request id sends a fast-tracked check-in
 * broadcast.
 */
package com.motorola.motocare.action.report;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.motorola.motocare.util.DbIterator.TriggerIterator;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEventTz;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinSegment;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.Serializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SettingsReport extends Report {

    private static final String TAG = "MC_" + SettingsReport.class.getSimpleName();

    /*
     * Pairs of default value and setting key, used when a setting has no value
     */
    private static final Object[] sDefaultValues = {"1", "dtmf_tone", "1", "mobile_data", "1", "background_data", "0",
            "accessibility_enabled", "0", "is_talkback_on"};

    public SettingsReport(Context c) {
        super(c);
    }

    @Override
    public void report() {
        // Column order matters: the loop reads index 0 as timestamp, 1 as the state string and 2
        // as the timezone.
        String[] projection = new String[] { "timestamp", "triggerState",
                "timezone" };
        String selection = "trigger = 'SettingsTrigger' AND "
                + "triggerState IS NOT NULL AND " + getDefaultTriggerSelect();
        // One map is reused for every row; MotoCareTextUtils.fillKeyValues writes each row's pairs
        // into it.
        HashMap<String, String> values = new HashMap<String, String>();
        TriggerIterator iter = new TriggerIterator(TAG, mContext, projection, selection);
        // -1 means no request id was seen; each initialState row with a parsable id overwrites it,
        // so the last one wins.
        int fastTrackRequestId = -1;
        long timestamp;
        long timezone;
        String data;
        String key;
        String keyNumber;
        String value;
        // L1 collects one segment per setting plus the build ID; L2 collects only the bluetooth
        // "bt" segments.
        MotoCareCheckinEventTz checkinEventL1 = new MotoCareCheckinEventTz(
                mContext, "MOT_DEVICE_STATS_L1", "SettingLogs", "5.0");
        MotoCareCheckinEventTz checkinEventL2 = new MotoCareCheckinEventTz(
                mContext, "MOT_DEVICE_STATS_L2", "EventLogs", "5.0");

        // Runs before the rows are read, so any build-ID segment is the first one in L1.
        logBuildId(checkinEventL1);

        try {
            for (Cursor c : iter) {
                timestamp = c.getLong(0);
                data = c.getString(1);
                // The timezone column is in seconds and is converted to milliseconds, e.g. 3600
                // becomes 3600000.
                timezone = c.getLong(2) * 1000L;

                if (data == null) {
                    Log.e(TAG, "State is null");
                    continue;
                }

                MotoCareTextUtils.fillKeyValues(data, values);

                if (values.get("initialState") != null) {
                    // A parse failure only logs, leaving any id parsed from an earlier row in
                    // place.
                    if (values.get("com.motorola.blur.service.blur.checkin.request_id") != null) {
                        try {
                            fastTrackRequestId = Integer.parseInt(
                                    values.get("com.motorola.blur.service.blur.checkin.request_id"));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Failed to parse Request ID");
                        }
                    }

                    // The list is flat, three entries per setting: [a, 5, 1, b, 6, 0] yields (a,
                    // 5, 1) and (b, 6, 0); an incomplete trailing group is dropped by the breaks
                    // below.
                    LinkedList<String> list = (LinkedList<String>) Serializer
                            .deSerialize(values.get("initialState"));
                    if (list != null) {
                        Iterator<String> it = list.iterator();
                        while (it.hasNext()) {
                            key = it.next();
                            if (it.hasNext()) {
                                keyNumber = it.next();
                            } else {
                                break;
                            }
                            if (it.hasNext()) {
                                value = it.next();
                            } else {
                                break;
                            }

                            processSetting(checkinEventL1, checkinEventL2, timestamp, key, keyNumber, value, timezone);
                        }
                    }
                } else {
                    // Single-change row; if key or keyNumber is absent, processSetting ignores it.
                    key = values.get("key");
                    keyNumber = values.get("keyNumber");
                    value = values.get("value");

                    processSetting(checkinEventL1, checkinEventL2, timestamp, key, keyNumber, value, timezone);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when a row throws.
            iter.close();
        }

        ContentResolver cr = mContext.getContentResolver();
        // Empty events are not published.
        if (checkinEventL1.getSegmentCount() > 0) {
            checkinEventL1.publish(cr);
        }
        if (checkinEventL2.getSegmentCount() > 0) {
            checkinEventL2.publish(cr);
        }

        // Sent once, after both events are published, carrying the request id and fast_tracked set
        // to true.
        if (fastTrackRequestId != -1) {
            Intent intent = new Intent(
                    "com.motorola.blur.service.blur.Actions.CHECKIN");
            intent.putExtra("com.motorola.blur.service.blur.checkin.request_id",
                    fastTrackRequestId);
            intent.putExtra(
                    "com.motorola.blur.service.blur.checkin.fast_tracked",
                    true);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Normalizes one setting value and appends its segments; checkinEventL2 may be null, as
     * logBuildId passes, in which case the bluetooth segment is not added.
     */
    private void processSetting(MotoCareCheckinEventTz checkinEventL1,
            MotoCareCheckinEventTz checkinEventL2, long timestamp, String key, String keyNumber,
            String value, long timezone) {
        // Both key and keyNumber are required; a null value is tolerated and filled below.
        if (key == null || keyNumber == null) {
            return;
        }
        if (value == null) {
            // Might be default value
            for (int i = 0; i + 1 < sDefaultValues.length; i += 2) {
                if (sDefaultValues[i + 1].equals(key)) {
                    value = (String)sDefaultValues[i];
                    break;
                }
            }
        }
        // A key with no value and no listed default is reported as an empty string.
        if (value == null) {
            value = "";
        }
        if ("double_tap".equals(key)) {
            // Keep only the part after the last dot
            int lastIndexofDot = value.lastIndexOf(".");
            if (lastIndexofDot != -1) {
                value = value.substring(lastIndexofDot + 1);
            }
        } else if ("enabled_accessibility_services".equals(key)) {
            // Convert from the format: a.b.c/d.e.f:x.y.z/a1.b1.c1 etc
            // To: f:c1 etc
            // Split on : for each service configured, push the last portion after . to the finished string
            StringBuilder finalString = new StringBuilder();
            for (String active : value.split(":")) {
                // Empty pieces, from "::" or a leading or trailing colon, are skipped, so the
                // result never gets empty entries or a stray separator.
                if (!active.isEmpty()) {
                    String[] splitDots = active.split("\\.");
                    if (splitDots.length > 0) {
                        active = splitDots[splitDots.length - 1];
                    }
                    if (finalString.length() != 0) {
                        finalString.append(':');
                    }
                    finalString.append(active);
                }
            }
            value = finalString.toString();

        } else if ("bluetooth_on".equals(key)) {
        }

        // Bluetooth changes are also recorded in L2 as a "bt" segment with the same timestamp and
        // value; the L1 segment below is still added.
        if ("bluetooth_on".equals(key)) {
            final int COL_BT_DATETIME = 1;
            final int COL_BT_STATE = 2;

            MotoCareCheckinSegment btSegment = new MotoCareCheckinSegment("bt");
            btSegment.setValue(COL_BT_DATETIME, timestamp);
            btSegment.setValue(COL_BT_STATE, value);
            if (checkinEventL2 != null) {
                checkinEventL2.addSegment(timezone, btSegment);
            }
        }

        final int COL_SETTING_DATETIME = 1;
        final int COL_SETTING_VALUE = 2;

        // The segment is named by keyNumber, not by key; column 1 holds the row timestamp and
        // column 2 the value.
        MotoCareCheckinSegment segment = new MotoCareCheckinSegment(keyNumber);
        segment.setValue(COL_SETTING_DATETIME, timestamp);
        segment.setValue(COL_SETTING_VALUE, value);
        // The timezone offset in milliseconds travels with each segment.
        checkinEventL1.addSegment(timezone, segment);
    }

    /**
     * Preference file holding the last reported build ID and when it was reported.
     */
    private static final String SHARED_PREF_SETTINGS = "Settings";
    private static final String SETTING_LAST_BUILD_ID = "BuildId";
    private static final String SETTING_LAST_BUILD_ID_REPORT = "BuildIdReport";
    /**
     * 30 days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000.
     */
    private static final long BUILD_ID_REPORT_PERIOD = (1000L * 60L * 60L * 24L * 30L);

    /**
     * Checks for last report of build ID. If it's more than 30 days ago or
     * build ID changed, then the current buildID will be reported.
     * @param checkinEventL1 event the build ID segment is added to
     */
    private final void logBuildId(MotoCareCheckinEventTz checkinEventL1) {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE);
        String lastBuildID = sp.getString(SETTING_LAST_BUILD_ID, "");
        // A default of "" or -1 on first run makes the check below report.
        long lastReportTime = sp.getLong(SETTING_LAST_BUILD_ID_REPORT, -1);
        long currTime = System.currentTimeMillis();

        // Math.abs also triggers a report when the clock has moved back more than 30 days; e.g. a
        // last report 31 days ago is resent even with the same ID.
        if (!lastBuildID.equals(Build.ID)
                || Math.abs(currTime - lastReportTime) > BUILD_ID_REPORT_PERIOD) {
            // getTimeZoneOffsetSec gives seconds, converted to milliseconds to match the trigger
            // rows.
            long timezoneOffset = 1000L * MotoCareTextUtils.getTimeZoneOffsetSec(currTime);
            // An empty key matches no special case or default, so Build.ID is stored as is under
            // segment "33", and the null L2 skips the bluetooth path.
            processSetting(checkinEventL1, null, currTime, "", "33",
                    Build.ID, timezoneOffset);

            // Stored before report() publishes the event; apply() writes the change
            // asynchronously.
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putString(SETTING_LAST_BUILD_ID, Build.ID);
            spEditor.putLong(SETTING_LAST_BUILD_ID_REPORT, currTime);
            spEditor.apply();
        }
    }

}
