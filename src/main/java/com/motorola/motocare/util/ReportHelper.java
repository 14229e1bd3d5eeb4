/*
 * Keeps a report's restart position as two trigger ids in the report's shared preferences, under
 * keys built from a prefix. Values loaded in the constructor are checked against the current
 * maximum trigger id, and a where clause then limits a query to rows from the restart id onward.
 */
package com.motorola.motocare.util;

import android.content.SharedPreferences;

import com.motorola.motocare.action.report.Report;

public final class ReportHelper {

    public static final class ReportRestartHelper {
        private Report mReport;
        private long mSavedRestartId;
        private long mSavedReportedId;
        private String mPreferencePrefix;

        /**
         * The saved ids are read only while the report's old database ids are still valid;
         * otherwise both stay -1.
         */
        public ReportRestartHelper(Report report, String preferencePrefix) {
            mReport = report;
            mPreferencePrefix = preferencePrefix;
            mSavedReportedId = mSavedRestartId = -1;
            if (report.getOldDbIdsInvalid() == false) {
                SharedPreferences pref = report.getPreferences();
                mSavedRestartId = pref.getLong(mPreferencePrefix + "Restart", -1);
                mSavedReportedId = pref.getLong(mPreferencePrefix + "Reported", -1);
                long currentMaxTriggerId = report.getDbMaxTriggerId();
                // If either saved id lies outside -1 to the current maximum, both are reset. A
                // saved restart of 50 against a maximum of 40 sets both to -1.
                if (mSavedRestartId < -1 ||
                        mSavedRestartId > currentMaxTriggerId ||
                        mSavedReportedId < -1 ||
                        mSavedReportedId > currentMaxTriggerId) {
                    mSavedReportedId = mSavedRestartId = -1;
                }
            }
        }

        public long getSavedRestartId() {
            return mSavedRestartId;
        }

        public long getSavedReportedId() {
            return mSavedReportedId;
        }

        /**
         * With no restart id the clause "( 1 = 1 )" matches every row; otherwise "( triggerId >= N
         * )".
         */
        public StringBuilder getRestartWhereClause() {
            StringBuilder where = new StringBuilder();
            if (mSavedRestartId == -1) {
                where.append("( 1 = 1 )");
            } else {
                where.append("( ").append("triggerId")
                        .append(" >= ").append(mSavedRestartId).append(" )");
            }
            return where;
        }

        /**
         * Stores both values on the report's editor, under the same keys the constructor reads.
         */
        public void updateRestartPosition(long restartId, long reportedId) {
            SharedPreferences.Editor editablePreferences = mReport.getEditablePreferences();
            editablePreferences.putLong(mPreferencePrefix + "Restart", restartId);
            editablePreferences.putLong(mPreferencePrefix + "Reported", reportedId);
        }
    }
}
