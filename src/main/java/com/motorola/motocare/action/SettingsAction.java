/*
 * Runs SettingsReport for the trigger linked to the received action. It looks up that action's
 * triggerId in the action-event table, then builds ReportParameters with only a triggerId equality
 * filter. Those parameters carry no preferences, editor, action filter or ID ranges, and they are
 * set before report() is called.
 */
package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.motorola.motocare.action.report.Report;
import com.motorola.motocare.action.report.SettingsReport;
import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;

/**
 * Runs the settings report.
 */

public class SettingsAction extends BackgroundReceiver {

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent != null) {

            // A missing extra gives -1, producing the selection "actionId = -1".
            long actionId = intent.getLongExtra("ACTION_ID", -1);
            long triggerId = -1;

            String[] projection = {"triggerId"};
            String actionIdSelection = "actionId" + " = " + actionId;

            Cursor cur = context.getContentResolver().query(
                    MotoCareProvider.ACTION_EVENT_URI,
                    projection,
                    actionIdSelection,
                    null,
                    null);

            if (cur != null) {
                try {
                    // Only the first matching row is used; with no row, triggerId stays -1 and no
                    // report runs.
                    if (cur.moveToFirst()) {
                        triggerId = cur.getLong(0);
                    }
                } finally {
                    cur.close();
                }
            }

            if (triggerId != -1) {
                String triggerIdWhere = "triggerId"
                        + " = " + triggerId;

                // The arguments are invalid false, null settings and editor, the trigger filter, a
                // null action filter and zero for all four ID bounds.
                final Report.ReportParameters params = new Report.ReportParameters(
                        false, null, null, triggerIdWhere, null, 0, 0, 0, 0);

                Report rpt = new SettingsReport(context);
                rpt.setParameters(params);
                rpt.report();
            }
        }
    }
}
