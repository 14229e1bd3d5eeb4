/*
 * Collects network counters for each installed package, including uninstalled ones whose data was
 * kept, and serializes them keyed by UID. Each UID is read only once, even when several packages
 * share it. Negative counter values count as 0, and UIDs whose counters are all zero are left out.
 * The TreeMap keeps the UIDs in ascending order before it is passed to Serializer.
 */
package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.util.ActionReceiver;
import com.motorola.motocare.util.Serializer;

import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public final class TrafficStatsAction extends ActionReceiver {

    private static final String TAG = "MC_" + TrafficStatsAction.class.getSimpleName();

    public TrafficStatsAction() {
        super(TAG);
    }

    @Override
    protected final String getActionData(long timeStamp, Context context, Intent intent) {

        PackageManager pm = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data retained, so the
        // traffic of those UIDs is included.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        String data = null;

        if (packages != null) {
            ApplicationInfo appInfo;
            TreeSet<Integer> uids = new TreeSet<Integer>();
            TreeMap<Integer, long[]> uidBytes = new TreeMap<Integer, long[]>();
            boolean reportedException = false;

            for (int i = 0; i < packages.size(); i++) {
                appInfo = null;

                // A ClassCastException from a list element is reported through CrashHandler only
                // once per call, and that package is then skipped because appInfo stays null.
                try {
                    PackageInfo packageInfo = packages.get(i);
                    if (packageInfo != null) {
                        appInfo = packageInfo.applicationInfo;
                    }
                } catch (ClassCastException cce) {
                    if (!reportedException) {
                        cce.printStackTrace();
                        CrashHandler.checkinException(context, cce);
                        reportedException = true;
                    }
                }

                // TreeSet.add returns false for a UID already seen, so packages sharing a UID are
                // counted only once.
                if (appInfo != null && uids.add(appInfo.uid)) {

                    long tx_bytes = TrafficStats.getUidTxBytes(appInfo.uid);
                    long rx_bytes = TrafficStats.getUidRxBytes(appInfo.uid);
                    long tx_pack  = TrafficStats.getUidTxPackets(appInfo.uid);
                    long rx_pack  = TrafficStats.getUidRxPackets(appInfo.uid);

                    // Negative results, such as TrafficStats.UNSUPPORTED (-1), are clamped to 0.
                    tx_bytes = (tx_bytes < 0) ? 0 : tx_bytes;
                    rx_bytes = (rx_bytes < 0) ? 0 : rx_bytes;
                    tx_pack  = (tx_pack  < 0) ? 0 : tx_pack;
                    rx_pack  = (rx_pack  < 0) ? 0 : rx_pack;

                    if (tx_bytes > 0 || rx_bytes > 0 || tx_pack > 0 || rx_pack > 0) {
                        // The array order is tx bytes, rx bytes, tx packets, rx packets.
                        long[] counters = {tx_bytes, rx_bytes, tx_pack, rx_pack};
                        uidBytes.put(appInfo.uid, counters);
                    }
                }
            }

            data = Serializer.serialize(uidBytes);
        }

        // The result is null only when the package list is null; when no UID has traffic, an empty
        // map is still serialized.
        return data;
    }

}
