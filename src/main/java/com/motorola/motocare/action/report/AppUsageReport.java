/*
 * Converts stored app-usage action results into checkin events. Each non-null data value in the
 * action view is deserialized into a usage object. Each package's launch count and usage time in
 * it become a segment, tagged with whether the package's source lies under /system. One event per
 * row is published with that row's timestamp, and only when it has segments.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.internal.appusage.AppUsageData;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.Serializer;

/**
 * Used to create checkin report on app usage
 */

public class AppUsageReport extends Report {

    private static final String TAG = "MC_" + AppUsageReport.class.getSimpleName();

    public AppUsageReport(Context context) {
        super(context);
    }

    @Override
    public void report() {

        final PackageManager pm = mContext.getPackageManager();

        final String[] projection = new String[] { "data", "timestamp" };
        // Restricts rows to the parent's default action filter, the app-usage action given by its
        // full class name, and rows that have data.
        final String selection = getDefaultActionSelect() + " AND "
                + "action" + "=" + "'" + "com.motorola.motocare.internal.appusage.AppUsageAction" + "' AND "
                + "data" + " IS NOT NULL";

        DbIterator.ActionViewIterator dataIterator =
                new DbIterator.ActionViewIterator(TAG, mContext, projection, selection);

        try {
            for (Cursor cursor : dataIterator) {
                String data = cursor.getString(0);
                AppUsageData allUsageData = (AppUsageData) Serializer.deSerialize(data);
                // A null deserialization result skips the row.
                if (allUsageData == null) {
                    continue;
                }
                MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
                        mContext, "MOT_DEVICE_STATS", "AppUsage", "5.0", cursor.getLong(1));
                for (AppUsageData.PackageData usageData : allUsageData.getUsageData()) {
                    MotoCareCheckin.MotoCareCheckinSegment seg = new MotoCareCheckin.MotoCareCheckinSegment("appdata");
                    seg.setValue("pkg", usageData.mPackageName);
                    seg.setValue("lc", usageData.mLaunchCount);
                    seg.setValue("ut", usageData.mUsageTime);

                    // Defaults to user-installed, so a package the lookup cannot find is logged
                    // and still reported as "1".
                    String userPkg = "1"; // 1 - user installed pkg, 0 - system pkg
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(
                                usageData.mPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                        // Only a source directory starting with /system marks a package as system.
                        // Example: /system/app/X.apk gives "0", and /data/app/X.apk keeps "1".
                        if (ai != null && ai.sourceDir.startsWith("/system")) {
                            // System package
                            userPkg = "0";
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "error getting application info " + usageData.mPackageName);
                    }
                    seg.setValue("dwld", userPkg);
                    event.addSegment(seg);
                }
                // A usage object with no packages adds no segments, and its event is not
                // published.
                if (event.getSegmentCount() > 0) {
                    event.publish(mContext.getContentResolver());
                }
            }
        } finally {
            dataIterator.close();
        }
    }
}
