/*
 * Runs the daily reports over only the trigger/action join-table rows added since the previous
 * run. It reads the current min/max trigger and action IDs in one aggregate query and compares
 * them with the ranges saved in the "Reports" preferences. From that it builds SQL where-clauses
 * for the new ID window and saves the current ranges. One shared ReportParameters, holding a fresh
 * editor, then goes to every report from Report.getDailyReports, and that editor is committed once
 * after all reports have run.
 */
package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.motorola.motocare.action.report.Report;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.DbIterator;

import java.util.Iterator;

public class DailyReportAction extends BackgroundReceiver {

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent != null) {
            runDailyReports(context);
        }
    }

    private static void runDailyReports(Context context) {
        // The -1 defaults mean "nothing read"; the later check on currentMinTriggerId depends on
        // it staying -1 when the query yields no row.
        long currentMaxTriggerId = -1;
        long currentMaxActionId = -1;
        long currentMinTriggerId = -1;
        long currentMinActionId = -1;

        String[] projection = {
                "min(triggerId)",
                "min(actionId)",
                "max(triggerId)",
                "max(actionId)"};

        // Pick up the minimum/maximum trigger IDs and action IDs in the
        // database by querying one row in the trigger/action join table.

        DbIterator.ActionViewIterator it =
            new DbIterator.ActionViewIterator(
                "MC_DailyReportAction", context, projection, null);
        // The projection holds only aggregates, so at most one row comes back, and the getLong
        // indexes 0 to 3 must follow the projection's column order.
        try {
            if (it != null) {
                Iterator<Cursor> rows = it.iterator();
                if (rows.hasNext()) {
                    Cursor row = rows.next();
                    currentMinTriggerId = row.getLong(0);
                    currentMinActionId = row.getLong(1);
                    currentMaxTriggerId = row.getLong(2);
                    currentMaxActionId = row.getLong(3);
                }
            }
        } finally {
            if (it != null) {
                it.close();
            }
        }

        // Make sure something was found in the database.

        if (currentMinTriggerId != -1) {
            // Saved ranges live in the private "Reports" preferences file; -1 from getLong means
            // no earlier run stored a value.
            SharedPreferences settings =
                    context.getSharedPreferences("Reports", Context.MODE_PRIVATE);

            long minTriggerId = currentMinTriggerId;
            long maxTriggerId = currentMaxTriggerId;
            long lastMinTriggerId = settings.getLong("LastTriggerMinId", -1);
            long lastMaxTriggerId = settings.getLong("LastTriggerMaxId", -1);

            boolean invalid = false;

            // When both saved and current trigger ranges exist and neither current bound has
            // dropped below the saved one, the window starts just after the last saved max: with a
            // saved max of 120 and a current max of 150 it becomes 121..150. With no new rows
            // (saved and current max both 150) it becomes 151..150, which matches nothing. If
            // either bound dropped, invalid is set and the full current range stays in use.
            if (lastMinTriggerId != -1 && lastMaxTriggerId != -1 &&
                    currentMinTriggerId != -1 && currentMaxTriggerId != -1) {
                if (currentMinTriggerId >= lastMinTriggerId &&
                        currentMaxTriggerId >= lastMaxTriggerId) {
                    minTriggerId = lastMaxTriggerId + 1;
                    maxTriggerId = currentMaxTriggerId;
                } else {
                    invalid = true;
                }
            }

            // Find all the entries in the trigger/action join table which were
            // inserted *after* the previous invocation of the action.

            String triggerIdWhere = "(" + "triggerId" + " >= " +
                    minTriggerId + " AND " + "triggerId" + " <= " +
                    maxTriggerId + ")";

            long minActionId = currentMinActionId;
            long maxActionId = currentMaxActionId;
            long lastMinActionId = settings.getLong("LastActionMinId", -1);
            long lastMaxActionId = settings.getLong("LastActionMaxId", -1);

            // Same windowing as for triggers, applied to action IDs; a drop in either action bound
            // also sets the shared invalid flag.
            if (lastMinActionId != -1 && lastMaxActionId != -1 &&
                    currentMinActionId != -1 && currentMaxActionId != -1) {
                if (currentMinActionId >= lastMinActionId &&
                        currentMaxActionId >= lastMaxActionId) {
                    minActionId = lastMaxActionId + 1;
                    maxActionId = currentMaxActionId;
                } else {
                    invalid = true;
                }
            }

            // "1=1" matches every row and is used only when minActionId is still -1.
            String actionIdSelection = "1=1";
            if (minActionId != -1) {
                actionIdSelection = "actionId" + " >= " +
                        minActionId + " AND " +
                        "actionId" + " <= " + maxActionId;
            }

            String actionIdWhere = "( " + actionIdSelection + ")";

            // Update the last min/max ids...

            SharedPreferences.Editor editor;
            editor = settings.edit();

            // The current ranges are committed before any report runs, so the next run starts
            // after this run's max even if a report throws.
            editor.putLong("LastTriggerMinId", currentMinTriggerId);
            editor.putLong("LastTriggerMaxId", currentMaxTriggerId);

            editor.putLong("LastActionMinId", currentMinActionId);
            editor.putLong("LastActionMaxId", currentMaxActionId);

            editor.commit();
            // A second editor is opened for the reports to share; it is committed only after the
            // report loop finishes.
            editor = settings.edit();

            // Allocate the report-parameters instance...

            final Report.ReportParameters params =
                    new Report.ReportParameters(
                            invalid, settings, editor, triggerIdWhere, actionIdWhere,
                            currentMinTriggerId, currentMaxTriggerId,
                            currentMinActionId, currentMaxActionId);

            // Generate the reports...

            for (Report rpt : Report.getDailyReports(context)) {
                // Every report receives the same params object, and setParameters must come before
                // report().
                rpt.setParameters(params);
                rpt.report();
            }

            // Update the report system...

            editor.commit();
        }
    }
}
