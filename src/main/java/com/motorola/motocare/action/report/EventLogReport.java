/*
 * Turns EventLogTrigger rows into camera and multimedia check-in events, with one pass for each
 * kind. report() runs mmLogReport and then mmReport. Each pass keeps its own restart position
 * through a ReportRestartHelper stored under a different name, and reads rows through a
 * TriggerIterator. It URL-decodes the evdata of rows whose evtype matches and adds segments only
 * for row ids above the saved id. After the iterator is closed, each pass stores its new position
 * and publishes its event only when at least one segment was added.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReportHelper;

import java.util.HashMap;

public class EventLogReport extends Report {
    private static final String TAG = "MC_" + EventLogReport.class.getSimpleName();

    protected EventLogReport(final Context context) {
        super(context);
    }

    /**
     * The passes share no fields, so their order only decides which event is published first when
     * both have segments.
     */
    public void report() {
        mmLogReport();
        mmReport();
    }

    /**
     * Adds at most one DC_MMCAM segment per new row: every add sets maxId to the row id, so a
     * later add in the same row fails the id > maxId test.
     */
    public void mmLogReport() {
        ReportHelper.ReportRestartHelper helper = new ReportHelper.ReportRestartHelper(this, "EventLogReportmmLog");
        // Highest id already reported; rows with an id at or below it still update the tracked
        // camera values but add no segment.
        long maxId = helper.getSavedReportedId();
        String[] fields = { "timestamp", "triggerState", "triggerId", "timezone" };
        String where = helper.getRestartWhereClause() + " AND trigger = 'EventLogTrigger'";
        DbIterator.TriggerIterator ti = new DbIterator.TriggerIterator(TAG, mContext, fields, where);
        HashMap<String, String> map = new HashMap<String, String>();
        // These values live outside the row loop, so a segment can carry settings last seen in an
        // earlier row, e.g. a uid from one row and a preview change from the next.
        String cameraFacing = null;
        String uid = null;
        String focus = null;
        String exposure = null;
        String flash = null;
        String soundKind = null;
        String pictureCount = null;
        String preview = null;

        // The event's own time is the current time in whole seconds, while each segment carries
        // its row timestamp.
        MotoCareCheckin.MotoCareCheckinEventTz event = new MotoCareCheckin.MotoCareCheckinEventTz(mContext,
                "MOT_DEVICE_STATS_CAM",
                "DC_MMLOG",
                "5.0",
                System.currentTimeMillis() / 1000);
        try {
            for (final Cursor cv : ti) {

                final Long timestamp = cv.getLong(0);
                final String triggerState = cv.getString(1);
                final long id = cv.getLong(2);
                // The stored timezone is scaled by 1000 before it goes to addSegment, so 3600
                // becomes 3600000.
                final long timezone = cv.getLong(3) * 1000;

                MotoCareTextUtils.fillKeyValues(triggerState, map);
                String value = MotoCareTextUtils.getUrlDecodedString(map.get("evdata"));
                String key = map.get("evtype");
                if ("mmlog".equals(key)) {
                    try {
                        // evdata holds ';'-separated name=value parts; a part without '=' makes
                        // nameValue[1] throw, and the catch below logs it and drops the rest of
                        // that row.
                        String[] logsValue = TextUtils.split(value, ";");
                        for (String part : logsValue) {
                            String[] nameValue = TextUtils.split(part, "=");
                            if (nameValue[0].equals("camera-facing")) {
                                cameraFacing = nameValue[1];
                            } else if (nameValue[0].equals("uid")) {
                                uid = nameValue[1];
                            } else if (nameValue[0].equals("focus")) {
                                focus = nameValue[1];
                            } else if (nameValue[0].equals("exposure")) {
                                exposure = nameValue[1];
                            } else if (nameValue[0].equals("flash")) {
                                flash = nameValue[1];
                            } else if (nameValue[0].equals("sound-kind")) {
                                soundKind = nameValue[1];
                            } else if (nameValue[0].equals("picture-count") || nameValue[0].equals("takePicture")) {
                                pictureCount = nameValue[1];
                            } else if (nameValue[0].equals("preview")) {
                                // A segment is built only when the preview value differs from the
                                // last one seen, so repeated identical preview parts are collapsed
                                // into one.
                                if (!nameValue[1].equals(preview)) {
                                    preview = nameValue[1];
                                    if (id > maxId) {
                                        final MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("DC_MMCAM");
                                        segment.setValue("time", timestamp);
                                        segment.setValue("uid", uid);
                                        segment.setValue("cam-facing", cameraFacing);
                                        segment.setValue("prvw", preview);
                                        event.addSegment(timezone, segment);
                                        maxId = id;
                                    }
                                }
                            } else if (nameValue[0].equals("vid-record")) {
                                // Unlike preview, a vid-record part needs no change of value to
                                // yield a segment.
                                if (id > maxId) {
                                    final MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("DC_MMCAM");
                                    segment.setValue("time", timestamp);
                                    segment.setValue("uid", uid);
                                    segment.setValue("cam-facing", cameraFacing);
                                    segment.setValue("vid-rec", nameValue[1]);
                                    event.addSegment(timezone, segment);
                                    maxId = id;
                                }
                            }
                        }
                        // Checked once after all parts, so a picture segment uses the focus,
                        // exposure, flash and sound values from this row or earlier ones, whatever
                        // order the parts came in.
                        if (pictureCount != null) {
                            if (id > maxId) {
                                final MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("DC_MMCAM");
                                segment.setValue("time", timestamp);
                                segment.setValue("uid", uid);
                                segment.setValue("cam-facing", cameraFacing);
                                segment.setValue("fcs", focus);
                                segment.setValue("exp", exposure);
                                segment.setValue("flsh", flash);
                                segment.setValue("snd-knd", soundKind);
                                segment.setValue("pic-cnt", pictureCount);
                                event.addSegment(timezone, segment);
                                maxId = id;
                            }
                            // Cleared even when no segment was added, so a picture count never
                            // carries into the next row.
                            pictureCount = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ", e);
                    }
                }
            }
        } finally {
            ti.close();
        }

        // The next start is one past the last reported id, e.g. 41 gives 42; -1 means nothing has
        // been reported yet and is kept as is.
        helper.updateRestartPosition(maxId == -1 ? -1 : (maxId + 1), maxId);

        if (event.getSegmentCount() > 0) {
            event.publish(mContext.getContentResolver());
        }
    }

    /**
     * Turns each new "mm" row into one DC_MIME segment; unlike mmLogReport, no values carry over
     * between rows.
     */
    public void mmReport() {
        ReportHelper.ReportRestartHelper helper = new ReportHelper.ReportRestartHelper(this, "EventLogReportmm");
        long maxId = helper.getSavedReportedId();
        String[] fields = { "triggerState", "triggerId", "timezone" };
        String where = helper.getRestartWhereClause() + " AND trigger = 'EventLogTrigger'";
        DbIterator.TriggerIterator ti = new DbIterator.TriggerIterator(TAG, mContext, fields, where);
        HashMap<String, String> map = new HashMap<String, String>();

        MotoCareCheckin.MotoCareCheckinEventTz event = new MotoCareCheckin.MotoCareCheckinEventTz(mContext,
                "MOT_DEVICE_STATS_MM",
                "DC_MM",
                "5.0",
                System.currentTimeMillis() / 1000);
        try {
            for (final Cursor cv : ti) {
                final String triggerState = cv.getString(0);
                final long id = cv.getLong(1);
                final long timezone = cv.getLong(2) * 1000;

                MotoCareTextUtils.fillKeyValues(triggerState, map);
                final String value = MotoCareTextUtils.getUrlDecodedString(map.get("evdata"));
                final String key = map.get("evtype");
                if ("mm".equals(key)) {
                    try {
                        // Fresh for each row; a name that appears twice keeps its later value.
                        HashMap<String, String> data = new HashMap<String, String>();
                        String[] entries = TextUtils.split(value, ";");
                        for (final String entry : entries) {
                            String[] nameValue = TextUtils.split(entry, "=");
                            // A part without '=' throws here, and the catch below skips the whole
                            // row.
                            data.put(nameValue[0], nameValue[1]);
                        }
                        final MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("DC_MIME");
                        segment.setValue("time", data.get("time"));
                        segment.setValue("e", data.get("e"));
                        // Each comma list under a or v is flattened into numbered names: a=x,y,z
                        // becomes a0=x, a1=y, a2=z; an absent name adds nothing.
                        String[] fieldsToReport = new String[] { "a", "v" };
                        for (final String field : fieldsToReport) {
                            final String dataValue = data.get(field);
                            if (dataValue != null) {
                                int index = 0;
                                String[] dataValueSplitted = TextUtils.split(dataValue, ",");
                                for (String dv : dataValueSplitted) {
                                    String shortName = field + index;
                                    index ++;
                                    segment.setValue(shortName, dv);
                                }
                            }
                        }
                        // The segment is built for every matching row, but only rows newer than
                        // maxId add it.
                        if (id > maxId) {
                            event.addSegment(timezone, segment);
                            maxId = id;
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "Exception ", e);
                    }
                }
            }
        } finally {
            ti.close();
        }

        helper.updateRestartPosition(maxId == -1 ? -1 : (maxId + 1), maxId);

        if (event.getSegmentCount() > 0) {
            event.publish(mContext.getContentResolver());
        }
    }
}
