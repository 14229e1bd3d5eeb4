package com.motorola.motocare.action.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.motorola.motocare.data.MotoCareProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * Action class members, producing checkin and other upload reports.
 */

public abstract class Report {
    protected final Context mContext;
    /** local cache of the global provider URI for Trigger table access */
    protected static final Uri TRIGGER_URI = MotoCareProvider.TRIGGER_URI;
    /** local cache of the global provider URI for Action table access */
    protected static final Uri ACTION_EVENT_URI = MotoCareProvider.ACTION_EVENT_URI;

    /**
     * Container for settings available during the report invocation.
     */
    public static final class ReportParameters {
        /** {@code true} if the preferences/IDs are the predefined ones */
        public boolean mOldDbIdsInvalid;
        /** A set of default values for every report to avoid their own SharedPreferences access */
        public SharedPreferences mPref;
        /** A set of default values for every report to avoid their own SharedPreferences access */
        public SharedPreferences.Editor mEdit;
        /** WHERE statement for reading from the Trigger table */
        public String mTriggerClause;
        /** WHERE statement for reading from the Action table */
        public String mActionClause;
        /** the lowest Trigger entry ID */
        public long mDbMinTriggerId;
        /** the highest Trigger entry ID */
        public long mDbMaxTriggerId;
        /** the lowest Action entry ID */
        public long mDbMinActionId;
        /** the highest Action entry ID */
        public long mDbMaxActionId;
        /** See {@link #mOldDbIdsInvalid} */
        public ReportParameters(boolean oldDbIdsInvalid, SharedPreferences pref, SharedPreferences.Editor edit,
                String triggerClause, String actionClause,
                long dbMinTriggerId, long dbMaxTriggerId,
                long dbMinActionId, long dbMaxActionId) {
            mOldDbIdsInvalid = oldDbIdsInvalid;
            mPref = pref;
            mEdit = edit;
            mTriggerClause = triggerClause;
            mActionClause = actionClause;
            mDbMinTriggerId = dbMinTriggerId;
            mDbMaxTriggerId = dbMaxTriggerId;
            mDbMinActionId = dbMinActionId;
            mDbMaxActionId = dbMaxActionId;
        }
    }

    /**
     * Null until setParameters runs. Every accessor below dereferences it, so setParameters must
     * be called before a report that uses them.
     */
    private ReportParameters mParameters;

    /**
     * Constructs an report; only accessible for its subclasses.
     *
     * @param context A context to perform various API queries, cannot be {@code null}
     */
    protected Report(Context context) {
        mContext = context;
    }

    /**
     * Return the set of default reports to be used by MotoCare
     *
     * @param context Context for the new db interface.
     * @return linked list of {@link Report} to process by MotoCare.
     */
    public static List<Report> getDailyReports(Context context) {
        // Builds new instances on every call; the list keeps the order of the adds below.
        List<Report> reports = new LinkedList<Report>();

        reports.add(new CpuFreqReport(context));
        reports.add(new BattCapReport(context));
        reports.add(new BatteryHealthReport(context));
        reports.add(new SmsCallsReport(context));
        reports.add(new FreeWifiReport(context));
        reports.add(new ScreenReport(context));
        reports.add(new DockReport(context));
        reports.add(new GpsReport(context));
        reports.add(new SdCardReport(context));
        reports.add(new FsFullReport(context));
        reports.add(new SlideUnlockReport(context));
        reports.add(new AccessoryReport(context));
        reports.add(new BatteryStatsReport(context));
        reports.add(new AppUsageReport(context));
        reports.add(new AccountReport(context));
        reports.add(new ConfigInfoReport(context));
        reports.add(new SignalReport(context));
        reports.add(new NetworkReport(context));
        reports.add(new UptimeReport(context));
        reports.add(new BatteryLevelReport(context));
        reports.add(new BatteryLowReport(context));
        reports.add(new PauseResumeReport(context));
        reports.add(new HardkeyReport(context));
        reports.add(new PackageInfoReport(context));
        reports.add(new AppInfoReport(context));
        reports.add(new WakelockReport(context));
        reports.add(new WifiHotSpotReport(context));
        reports.add(new WifiStateReport(context));
        reports.add(new MmcStatsReport(context));
        reports.add(new BootCompleteReport(context));
        reports.add(new ShutdownReport(context));
        reports.add(new DataSizesReport(context));
        reports.add(new EventLogReport(context));
        // ProcessKillReport's constructor is protected and is reachable here because both classes
        // share a package.
        reports.add(new ProcessKillReport(context));
        reports.add(new PmapsReport(context));

        return reports;
    }

    /** Sets the current parameters
     * @param parameters All the parameters used by a schedule in one place
     */
    public final void setParameters(ReportParameters parameters) {
        mParameters = parameters;
    }

    // accessors for common variables
    /**
     * Returns a clause to select only the interesting entries from the Trigger table
     * @return A clause that selects all the entries the report may want to read
     * */
    protected final String getDefaultTriggerSelect() {
        // Callers append this clause with AND to their own condition, so it must be a complete SQL
        // expression.
        return mParameters.mTriggerClause;
    }

    /**
     * Returns a clause to select only the interesting entries from the Action table
     * @return A clause that selects all the entries the report may want to read
     * */
    protected final String getDefaultActionSelect() {
        return mParameters.mActionClause;
    }

    /**
     * @return The read-only preferences that a Report is allowed to use
     */
    public final SharedPreferences getPreferences() {
        return mParameters.mPref;
    }

    /**
     * @return The editable preferences that a Report is allowed to use
     */
    public final SharedPreferences.Editor getEditablePreferences() {
        return mParameters.mEdit;
    }

    /**
     * @return {@code true} if the preferences/IDs are the predefined ones
     * @see ReportParameters#mOldDbIdsInvalid
     */
    public final boolean getOldDbIdsInvalid() {
        return mParameters.mOldDbIdsInvalid;
    }

    /**
     * @return DB max id for trigger table
     */
    public long getDbMaxTriggerId() {
        return mParameters.mDbMaxTriggerId;
    }

    /**
     * Executes the report.
     */
    public abstract void report();
}
