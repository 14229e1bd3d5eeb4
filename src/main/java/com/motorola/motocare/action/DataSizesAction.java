/*
 * Collects network traffic counters and stores them as the data of one action row, addressed by
 * the ACTION_ID extra. updateNetStats fills eight instance fields: mobile and Wi-Fi byte totals
 * come from /sys/class/net statistics files, and mobile and Wi-Fi packet counts come from
 * TrafficStats. formatNetStats turns those fields into "key=value;" pairs, which onReceiveImpl
 * writes through the content resolver to the action URI.
 */
package com.motorola.motocare.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.LineReader;

import java.io.File;
import java.io.IOException;

public class DataSizesAction extends BackgroundReceiver {

    private static final String TAG = "MC_DataSizesAction";

    /**
     * These counters persist on the instance between calls, and non-zero Wi-Fi byte values make
     * the next updateWifiRxTxBytes read its first interface even when that interface is down.
     */
    private long mMobileTxBytes;
    private long mMobileRxBytes;
    private long mWifiRxBytes;
    private long mWifiTxBytes;
    private long mMobileRxPkts;
    private long mMobileTxPkts;
    private long mWifiRxPkts;
    private long mWifiTxPkts;

    /**
     * Candidate Wi-Fi interfaces, tried in this order; each is appended directly to
     * "/sys/class/net", so the leading slash is required.
     */
    private static final String[] WIFI_INTERFACES = {
            "/tiwlan0",
            "/eth0",
            "/wlan0"
    };

    /**
     * Accumulates rx/tx bytes over every network entry matching one name pattern; present records
     * that at least one up interface matched.
     */
    private static final class MobileInterfaceData {
        long rx, tx;
        boolean present;

        void addInterfaceData(String pattern, File net) {
            // The match is a substring test on the whole path, so "rmnet" picks up rmnet0 and
            // rmnet1 alike and their counts add together.
            if (net.getPath().contains(pattern) && isNetUp(net)) {
                present = true;
                rx += readTotalBytes(net, "/statistics/rx_bytes");
                tx += readTotalBytes(net, "/statistics/tx_bytes");
            }
        }
    }

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent != null) {
            // A missing extra gives -1, so the update then targets the path segment "-1".
            long actionId = intent.getLongExtra("ACTION_ID", -1);
            Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI,
                    String.valueOf(actionId));
            ContentValues cv = new ContentValues();

            String netStats = updateNetStats(context);
            if (netStats == null || netStats.equals("")) {
                return;
            }

            cv.put("data", netStats);
            ContentResolver cr = context.getContentResolver();
            cr.update(uri, cv, null, null);
        }
    }

    public String updateNetStats(Context ctx) {

        updateMobileRxTxBytes(ctx);
        updateWifiRxTxBytes(ctx);
        updateMobileRxTxPkts(ctx);
        updateWifiRxTxPkts(ctx);

        return formatNetStats();
    }

    public boolean updateWifiRxTxBytes(Context ctx) {
        boolean hasData = false;
        for (int i = 0; i < WIFI_INTERFACES.length; i++) {
            String wifi = WIFI_INTERFACES[i];
            try {
                File net = new File("/sys/class/net" + wifi);
                // getWifiBytesFromSys zeroes the fields before reading, and the loop stops at the
                // first interface with non-zero counts. For example, wlan0 up with rx 500 ends the
                // loop with hasData true. If every tried interface reads zero, the fields end at
                // 0.
                if (mWifiRxBytes != 0 || mWifiTxBytes != 0 || isNetUp(net)) {
                    getWifiBytesFromSys(wifi);
                    hasData = (mWifiRxBytes != 0 || mWifiTxBytes != 0);
                    if (hasData) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
        return hasData;
    }

    public boolean updateMobileRxTxBytes(Context ctx) {
        boolean hasData = false;
        try {
            // hasData is true whenever no IOException occurs, even when no mobile interface is
            // present and both totals are 0.
            getMobileBytesFromSys();
            hasData = true;
        } catch (IOException e) {
            Log.e(TAG, "Exception in updateMobileRxTxBytes" + e);
        }

        return hasData;
    }

    public void updateWifiRxTxPkts(Context ctx) {
        getWifiPktsFromSys();
    }

    public void updateMobileRxTxPkts(Context ctx) {
        getMobilePktsFromSys();
    }

    /*
     * Format all collected counters as "key=value;" pairs.
     */
    private String formatNetStats() {
        StringBuilder sb = new StringBuilder();

        sb.append("mobile_rx" + "=" + mMobileRxBytes + ";");
        sb.append("mobile_tx" + "=" + mMobileTxBytes + ";");
        sb.append("wifi_rx" + "=" + mWifiRxBytes + ";");
        sb.append("wifi_tx" + "=" + mWifiTxBytes + ";");
        sb.append("mobile_rx_pkts" + "=" + mMobileRxPkts + ";");
        sb.append("mobile_tx_pkts" + "=" + mMobileTxPkts + ";");
        sb.append("wifi_rx_pkts" + "=" + mWifiRxPkts + ";");
        sb.append("wifi_tx_pkts" + "=" + mWifiTxPkts + ";");

        return sb.toString();
    }

    private void getMobileBytesFromSys() throws IOException {
        // Reset first because the chosen interface group's sums are added with += below.
        mMobileRxBytes = mMobileTxBytes = 0;
        MobileInterfaceData[] interfaces = new MobileInterfaceData[3];
        for (int i = 0; i < 3; i++)
            interfaces[i] = new MobileInterfaceData();

        File[] list = new File("/sys/class/net").listFiles();
        if (list != null) {
            for (File net : list) {
                interfaces[0].addInterfaceData("ppp", net);
                interfaces[1].addInterfaceData("rmnet", net);
                interfaces[2].addInterfaceData("qmi", net);
            }
        }

        int choose_if = -1;

        // Priority is rmnet, then ppp, then qmi, and only the chosen group's sums are used; with
        // ppp0 and rmnet0 both up, only rmnet0's bytes count.
        if (interfaces[1].present) {
            choose_if = 1;
        } else if (interfaces[0].present) {
            choose_if = 0;
        } else if (interfaces[2].present) {
            choose_if = 2;
        }

        if (choose_if != -1) {
            mMobileRxBytes += interfaces[choose_if].rx;
            mMobileTxBytes += interfaces[choose_if].tx;
        }
    }

    private void getWifiBytesFromSys(String wifi) throws IOException {
        mWifiRxBytes = mWifiTxBytes = 0;

        File net = new File("/sys/class/net" + wifi);

        if (isNetUp(net)) {
            mWifiRxBytes = readTotalBytes(net, "/statistics/rx_bytes");
            mWifiTxBytes = readTotalBytes(net, "/statistics/tx_bytes");
        }
    }

    private void getMobilePktsFromSys() {
        mMobileRxPkts = TrafficStats.getMobileRxPackets();
        mMobileTxPkts = TrafficStats.getMobileTxPackets();
    }

    private void getWifiPktsFromSys() {
        getMobilePktsFromSys();
        // Wi-Fi packets are taken as total minus mobile, so packets on any other non-mobile
        // interface also land in the Wi-Fi fields.
        mWifiRxPkts = TrafficStats.getTotalRxPackets() - mMobileRxPkts;
        mWifiTxPkts = TrafficStats.getTotalTxPackets() - mMobileTxPkts;
    }

    /*
     * Return true if this net interface is up
     */
    private static boolean isNetUp(File file) {
        // An interface counts as up purely when its "carrier" file is readable; the file's
        // contents are not examined.
        StringBuffer strbuf = new StringBuffer();
        strbuf.append(file.getPath()).append("/carrier");
        return new File(strbuf.toString()).canRead();
    }

    /**
     * Any failure reading or parsing the first line leaves 0, so a missing statistics file counts
     * as zero bytes.
     */
    private static long readTotalBytes(File file, String whatBytes) {
        long ret = 0;
        StringBuffer sb = new StringBuffer();
        sb.append(file.getPath()).append(whatBytes);

        String path = sb.toString();
        try {
            String val = LineReader.firstLineReader(path);
            ret = Long.parseLong(val);
        } catch (Exception e) {
        }

        return ret;
    }
}
