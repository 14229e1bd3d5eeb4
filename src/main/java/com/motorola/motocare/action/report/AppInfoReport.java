/*
 * Publishes, about once a week at most, one event that lists every installed package with its
 * name, version name, version code, label and uid. report() first compares a start-of-day time
 * kept in private preferences with today's, then collects package data from the package manager
 * and adds one segment per package. Only after publishing an event that has segments does it store
 * today's start-of-day as the new report time.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.motorola.motocare.util.MotoCareCheckin;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AppInfoReport extends Report {

    private static final String TAG = "MC_" + AppInfoReport.class.getSimpleName();

    public AppInfoReport(Context context) {
        super(context);
    }

    /**
     * A report is due when the stored time is at least one week from today's midnight. With no
     * stored value, the default 0 makes the first run due. Because the difference is absolute, a
     * clock moved back by a week or more also makes a report due.
     */
    private boolean isReportRequired() {
        boolean reportRequired = false;
        final SharedPreferences prefs =
                mContext.getSharedPreferences("AppInfoReport", Context.MODE_PRIVATE);
        final long lastReportTime = prefs.getLong("last_report_time", 0);
        final long currentTime = getStartOfDayTime();

        if (Math.abs(currentTime - lastReportTime) >= (DateUtils.WEEK_IN_MILLIS)) {
            reportRequired = true;
        }

        return reportRequired;
    }

    /**
     * Truncates the current local time to midnight, so runs on the same day give the same value
     * and the weekly gap is counted in whole days.
     */
    private static long getStartOfDayTime() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTimeInMillis();
    }

    /**
     * Stores midnight rather than the exact time. A report made late on one day is therefore due
     * again from midnight seven days later, when the difference reaches exactly one week.
     */
    private void saveReportTime() {
        final SharedPreferences prefs =
                mContext.getSharedPreferences("AppInfoReport", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_report_time", getStartOfDayTime());
        editor.apply();
    }

    /**
     * Holds one package's data. Null texts become the string "null", so every segment value is
     * set.
     */
    private static class AppInfo {
        public final int mUid;
        public final String mPackageName;
        public final String mTitle;
        public final int mVersionCode;
        public final String mVersionName;

        AppInfo(int uid,
                String title,
                String packageName,
                String versionName,
                int version) {
            mUid = uid;
            this.mTitle = title == null ? "null" : title;
            this.mPackageName = packageName == null ? "null" : packageName;
            this.mVersionName = versionName == null ? "null" : versionName;
            this.mVersionCode = version;
        }

        /**
         * Values go under positional keys 1 to 5, in the order package, version name, version
         * code, label, uid.
         */
        MotoCareCheckin.MotoCareCheckinSegment getSegment() {
            final MotoCareCheckin.MotoCareCheckinSegment seg = new MotoCareCheckin.MotoCareCheckinSegment("appinfo");
            seg.setValue(1, mPackageName);
            seg.setValue(2, mVersionName);
            seg.setValue(3, mVersionCode);
            seg.setValue(4, mTitle);
            seg.setValue(5, mUid);

            return seg;
        }
    };

    private List<AppInfo> getAppInfoList() {
        final List<AppInfo> appInfoList = new LinkedList<AppInfo>();
        final PackageManager pm = mContext.getPackageManager();
        // Flag 0 asks for basic package data only; the label is looked up separately through each
        // package's application info.
        final List<PackageInfo> packageInfos = pm.getInstalledPackages(0);

        if (packageInfos != null) {
            for (PackageInfo pinfo : packageInfos) {
                    final ApplicationInfo ainfo = pinfo.applicationInfo;
                    final String title = (pm.getApplicationLabel(ainfo) != null)
                            ? pm.getApplicationLabel(ainfo).toString() : null;
                    final AppInfo appInfo = new AppInfo(
                            ainfo.uid, title, pinfo.packageName, pinfo.versionName, pinfo.versionCode);
                    appInfoList.add(appInfo);
            }
        }

        return appInfoList;
    }

    @Override
    public void report() {
        // The weekly check comes first, so most runs query nothing from the package manager.
        if (!isReportRequired()) {
            return;
        }

        final List<AppInfo> appInfoList = getAppInfoList();
        if (appInfoList == null || appInfoList.isEmpty()) {
            return;
        }

        final MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
                mContext, "MOT_CA_STATS_L2", "DC_APPINFO", "5.1");

        for (AppInfo appInfo : appInfoList) {
            event.addSegment(appInfo.getSegment());
        }

        // The time is saved only after publishing, so a run that publishes nothing stays due and
        // retries on the next call.
        if (event.getSegmentCount() > 0) {
            event.publish(mContext.getContentResolver());
            saveReportTime();
        }
    }
}
