/*
 * Stand-in for com.motorola.motocare.internal.batterystats.BatteryStatsAction, an action receiver
 * of the companion program com.motorola.motocare.internal, which is not in this repository and
 * which no registry serves. The battery statistics are kept by the device's system server, which
 * is not rebuilt here: on the INTENT_PERFORM_ACTION broadcast addressed to it, this fills a
 * BatteryStatsData with what grew since its previous run (since boot on the first run) of what the
 * platform reports: time on battery, screen-on time in 5 brightness bins, time at each signal
 * strength level and data connection type, phone and Wi-Fi on time, mobile and total bytes from
 * TrafficStats, and per uid the bytes from TrafficStats and the wakelocks and CPU time from
 * SystemHealthManager. It stores the data serialized in the action row, as the app's own action
 * receivers do.
 */
package com.motorola.motocare.internal.batterystats;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.os.health.UidHealthStats;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsUidData;
import com.motorola.motocare.util.ActionReceiver;
import com.motorola.motocare.util.Serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class BatteryStatsAction extends ActionReceiver {

    /** Names of the signal strength levels 0 to 4 of CellSignalStrength. */
    private static final String[] SIGNAL_STRENGTH_NAMES = {"none", "poor", "moderate", "good", "great"};
    /** Names of the data connection types, by TelephonyManager network type (0 for none). */
    private static final String[] DATA_CONNECTION_NAMES = {"none", "gprs", "edge", "umts", "cdma",
            "evdo_0", "evdo_A", "1xrtt", "hsdpa", "hsupa", "hspa", "iden", "evdo_b", "lte", "ehrpd",
            "hspap", "gsm", "td_scdma", "iwlan", "lte_ca", "nr"};
    /** The wakelock bins: full, partial, window. */
    private static final int[] WAKELOCK_TIMERS = {UidHealthStats.TIMERS_WAKELOCKS_FULL,
            UidHealthStats.TIMERS_WAKELOCKS_PARTIAL, UidHealthStats.TIMERS_WAKELOCKS_WINDOW};

    /** Each reading of the previous run by name, to store what grew since then. */
    private final HashMap<String, Long> mLast = new HashMap<String, Long>();

    public BatteryStatsAction() {
        super("MC_BatteryStatsAction");
    }

    @Override
    protected String getActionData(long timestamp, Context context, Intent intent) {
        // A receiver registered for the action hears every action broadcast; only its own counts.
        if (intent.getComponent() == null
                || !getClass().getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        BatteryStatsData data = new BatteryStatsData(Process.FIRST_APPLICATION_UID,
                BatteryStats.NUM_SCREEN_BRIGHTNESS_BINS, SIGNAL_STRENGTH_NAMES.length,
                SIGNAL_STRENGTH_NAMES, DATA_CONNECTION_NAMES);

        // Times are kept in microseconds.
        long realtimeUs = grown("realtime", SystemClock.elapsedRealtime()) * 1000;
        long uptimeUs = grown("uptime", SystemClock.uptimeMillis()) * 1000;
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = (battery == null) ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (changed("plugged", plugged) && plugged == 0) {
            mLast.put("unplugTime", timestamp);
        }
        if (plugged == 0) {
            data.mUnPlugTime = mLast.get("unplugTime");
            data.mBatteryRealtime = realtimeUs;
            data.mBatteryUptime = uptimeUs;
        }
        if (context.getSystemService(PowerManager.class).isInteractive()) {
            int brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 0);
            data.mScreenOnTime = realtimeUs;
            data.mScreenBrightnessTime[Math.min(brightness * BatteryStats.NUM_SCREEN_BRIGHTNESS_BINS / 256,
                    BatteryStats.NUM_SCREEN_BRIGHTNESS_BINS - 1)] = realtimeUs;
        }
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        SignalStrength signalStrength = telephony.getSignalStrength();
        addTime(data.mSignalStrengthTime, data.mSignalStrengthCount, "signal",
                (signalStrength == null) ? 0 : signalStrength.getLevel(), realtimeUs);
        int network = (telephony.getDataState() == TelephonyManager.DATA_CONNECTED)
                ? telephony.getDataNetworkType() : 0;
        addTime(data.mDataConnectionTime, data.mDataConnectionCount, "data",
                (network < DATA_CONNECTION_NAMES.length) ? network : 0, realtimeUs);
        if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            data.mPhoneOnTime = realtimeUs;
        }
        if (context.getSystemService(WifiManager.class).isWifiEnabled()) {
            data.mWifiOnTime = realtimeUs;
            data.mGlobalWifiRunningTime = realtimeUs;
        }
        data.mMobileTcpBytesReceived = grown("mobileRx", TrafficStats.getMobileRxBytes());
        data.mMobileTcpBytesSent = grown("mobileTx", TrafficStats.getMobileTxBytes());
        data.mTotalTcpBytesReceived = grown("totalRx", TrafficStats.getTotalRxBytes());
        data.mTotalTcpBytesSent = grown("totalTx", TrafficStats.getTotalTxBytes());
        addUidData(context, data);
        return Serializer.serialize(data);
    }

    /** Per uid of the installed applications, the uids with anything to tell. */
    private void addUidData(Context context, BatteryStatsData data) {
        TreeSet<Integer> uidSet = new TreeSet<Integer>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            uidSet.add(info.uid);
        }
        int[] uids = new int[uidSet.size()];
        int n = 0;
        for (int uid : uidSet) {
            uids[n++] = uid;
        }
        HealthStats[] stats = context.getSystemService(SystemHealthManager.class).takeUidSnapshots(uids);
        for (int i = 0; i < uids.length; i++) {
            String key = uids[i] + "/";
            BatteryStatsUidData uidData = new BatteryStatsUidData(
                    BatteryStats.Uid.NUM_USER_ACTIVITY_TYPES, WAKELOCK_TIMERS.length);
            uidData.mTcpBytesReceived = grown(key + "rx", TrafficStats.getUidRxBytes(uids[i]));
            uidData.mTcpBytesSent = grown(key + "tx", TrafficStats.getUidTxBytes(uids[i]));
            // CPU times are kept in units of 10 ms.
            uidData.mUserTime = grown(key + "user",
                    measurement(stats[i], UidHealthStats.MEASUREMENT_USER_CPU_TIME_MS)) / 10;
            uidData.mSystemTime = grown(key + "system",
                    measurement(stats[i], UidHealthStats.MEASUREMENT_SYSTEM_CPU_TIME_MS)) / 10;
            for (int type = 0; type < WAKELOCK_TIMERS.length; type++) {
                if (stats[i] == null || !stats[i].hasTimers(WAKELOCK_TIMERS[type])) {
                    continue;
                }
                for (Map.Entry<String, TimerStat> lock : stats[i].getTimers(WAKELOCK_TIMERS[type]).entrySet()) {
                    String lockKey = key + type + "/" + lock.getKey();
                    long count = grown(lockKey + "/count", lock.getValue().getCount());
                    long timeUs = grown(lockKey + "/time", lock.getValue().getTime()) * 1000;
                    if (count != 0 || timeUs != 0) {
                        BatteryStatsUidData.WakelockStats wakelock = uidData.mWakelockStats.get(lock.getKey());
                        if (wakelock == null) {
                            wakelock = new BatteryStatsUidData.WakelockStats(WAKELOCK_TIMERS.length);
                            uidData.mWakelockStats.put(lock.getKey(), wakelock);
                        }
                        wakelock.mWakelockCounts[type] = (int) count;
                        wakelock.mWakelockTimes[type] = timeUs;
                    }
                }
            }
            if (!uidData.mWakelockStats.isEmpty() || uidData.mTcpBytesReceived + uidData.mTcpBytesSent
                    + uidData.mUserTime + uidData.mSystemTime > 0) {
                data.mUidData.put(uids[i], uidData);
            }
        }
    }

    private static long measurement(HealthStats stats, int key) {
        return (stats != null && stats.hasMeasurement(key)) ? stats.getMeasurement(key) : -1;
    }

    /** Puts the interval in the bin; entering another bin than last run's counts once. */
    private void addTime(long[] times, long[] counts, String key, int bin, long timeUs) {
        times[bin] = timeUs;
        if (changed(key, bin)) {
            counts[bin] = 1;
        }
    }

    private boolean changed(String key, long value) {
        Long last = mLast.put(key, value);
        return last == null || last != value;
    }

    /**
     * How much a counter grew since the previous run: all of it on the first run or after it
     * restarted, 0 where the platform gives no value (a negative one).
     */
    private long grown(String key, long value) {
        if (value < 0) {
            return 0;
        }
        Long last = mLast.put(key, value);
        return (last == null || value < last) ? value : value - last;
    }
}
