/*
 * Checks the row each action stores when its trigger arrives the way Android would deliver it.
 * Every test builds a fresh AndroidHost and boots it. It then fires a broadcast, a named alarm or
 * an explicit perform-action request. It reads back the data column of that action's rows, oldest
 * first, or the checkin and log output. Clocks, traffic counters, filesystem sizes and storage
 * volumes are set through Robolectric shadows before the trigger fires, so the expected values can
 * be worked out exactly.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.motorola.motocare.action.StorageStatsAction;
import com.motorola.motocare.action.UptimeAction;
import com.motorola.motocare.data.MotoCareSqliteDb;
import com.motorola.motocare.util.Serializer;
import com.motorola.motocare.util.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The actions TriggerManager maps, each fired by its trigger as Android delivers it. The device
 * files under /sys and /proc are absent here, so the battery, wakelock and block-device values are
 * what the actions store without them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /** Boots with the charger unplugged, so that ACTION_POWER_CONNECTED fires ChargerTrigger. */
    private static AndroidHost bootUnplugged() {
        AndroidHost host = new AndroidHost();
        // A sticky broadcast stays with the system, so the receiver the app registers during
        // boot() gets this last battery state at once and starts from unplugged.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        return host.boot();
    }

    /**
     * Fails unless exactly one row exists; the failure message is the whole list, so it shows
     * every row found.
     */
    private static String only(List<String> rows) {
        assertEquals(rows.toString(), 1, rows.size());
        return rows.get(0);
    }

    @Test
    public void uptimeStoresUptimeOnChargerConnected() {
        AndroidHost host = bootUnplugged();
        // Deep sleep moves elapsed realtime forward but not uptime, so this hour tells a stored
        // uptime apart from a stored realtime.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(String.valueOf(SystemClock.uptimeMillis()), only(host.actions("UptimeAction")));
    }

    @Test
    public void timeTrackStoresRealtimeAndUptimeOnScreenOff() {
        AndroidHost host = new AndroidHost().boot();
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(10));
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Uptime did not move during the sleep, so rt must be ut plus the 600000 ms of ten
        // minutes; the assertion relies on both clocks being equal before the sleep.
        long ut = SystemClock.uptimeMillis();
        assertEquals("rt=" + (ut + 600000) + " ut=" + ut, only(host.actions("TimeTrackAction")));
    }

    @Test
    public void batteryLevelStoresLevelAndRealtimeOnBatteryChanged() {
        AndroidHost host = new AndroidHost().boot();
        // The three minutes make realtime differ from uptime, so the check shows that elapsed
        // realtime is what gets stored.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(3));
        host.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        // No battery file: the level is -1.
        assertEquals("one_pct_level=-1 elapsedrealtime=" + SystemClock.elapsedRealtime(),
                only(host.actions("BatteryLevelAction")));
    }

    @Test
    public void battCapLeavesItsRowEmptyWithoutBatteryFiles() {
        AndroidHost host = new AndroidHost().boot();
        host.fireAlarm("MidnightAlarmTrigger");
        // rows() joins name and data with string concatenation, so a single row whose data column
        // is null reads as "null".
        assertEquals(Arrays.asList("null"), host.actions("BattCapAction"));
    }

    @Test
    public void batteryHealthLeavesItsRowEmptyWithoutBatteryFiles() {
        AndroidHost host = new AndroidHost().boot();
        host.fireAlarm("MidnightAlarmTrigger");
        // Same alarm as the capacity test; each action still gets its own row under its own class
        // name.
        assertEquals(Arrays.asList("null"), host.actions("BatteryHealthAction"));
    }

    @Test
    public void cpuFreqStoresOneEntryPerCoreOnShutdown() {
        AndroidHost host = new AndroidHost().boot();
        host.broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        StringBuilder cores = new StringBuilder();
        for (int i = 0; i < SystemUtils.numberOfCores(); i++) {
            // Each core's time_in_state lines ("freq time"), where that file exists.
            cores.append("cpu").append(i).append(",(\\d+ \\d+,)*");
        }
        String data = only(host.actions("CpuFreqAction"));
        // matches() must cover the whole string, so no text beyond the core entries passes; with
        // two cores and no time_in_state files, "cpu0,cpu1," matches.
        assertTrue(data, data.matches(cores.toString()));
    }

    @Test
    public void dataSizesStoresByteAndPacketCountsOnHourlyAlarm() {
        AndroidHost host = new AndroidHost().boot();
        ShadowTrafficStats.setMobileRxPackets(400);
        ShadowTrafficStats.setMobileTxPackets(30);
        ShadowTrafficStats.setTotalRxPackets(1500);
        ShadowTrafficStats.setTotalTxPackets(100);
        host.fireAlarm("HourlyAlarmTrigger");
        // Byte counts come from /sys/class/net of this machine; Wi-Fi packets are total - mobile.
        String data = only(host.actions("DataSizesAction"));
        // Expected Wi-Fi counts: 1500 - 400 = 1100 received and 100 - 30 = 70 sent.
        assertTrue(data, data.matches("mobile_rx=\\d+;mobile_tx=\\d+;wifi_rx=\\d+;wifi_tx=\\d+;"
                + "mobile_rx_pkts=400;mobile_tx_pkts=30;wifi_rx_pkts=1100;wifi_tx_pkts=70;"));
    }

    @Test
    public void kernelWakelockStoresAnEmptyMapWithoutWakelockFile() {
        AndroidHost host = bootUnplugged();
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Map equality compares entries only, so any empty Map the data deserializes to passes.
        assertEquals(new HashMap<String, Object>(),
                Serializer.deSerialize(only(host.actions("KernelWakelockAction"))));
    }

    @Test
    public void mmcStatsStoresRealtimeSecondsOnMidnightAlarm() {
        AndroidHost host = new AndroidHost().boot();
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(2));
        host.fireAlarm("MidnightAlarmTrigger");
        String data = only(host.actions("MmcStatsAction"));
        // rt is realtime in seconds: two hours of deep sleep give 7200.
        assertTrue(data, data.matches("rt=7200;mmcblk0=\\d+;mmcblk1=\\d+"));
    }

    @Test
    public void trafficStatsStoresTheUidMapOnScreenOn() {
        AndroidHost host = new AndroidHost().boot();
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Per-uid counters are unsupported here (-1), so no uid has traffic.
        List<String> rows = host.actions("TrafficStatsAction");
        // Both screen events store a row, so there are two; the second one comes from
        // ACTION_SCREEN_ON.
        assertEquals(2, rows.size());
        // An empty TreeMap equals any empty Map the data deserializes to.
        assertEquals(new TreeMap<Integer, long[]>(), Serializer.deSerialize(rows.get(1)));
    }

    @Test
    public void storageStatsStoresBothVolumesForAnotherAppsRequest() throws IOException {
        AndroidHost host = new AndroidHost().boot();
        File primary = Environment.getExternalStorageDirectory();
        // The secondary volume lies in the app's cache folder, apart from the primary volume's
        // tree, so its files add nothing to the primary's sizes.
        File sd = new File(host.app.getCacheDir(), "sdcard");
        addVolume(host, primary, true, Environment.MEDIA_MOUNTED);
        addVolume(host, sd, false, Environment.MEDIA_MOUNTED_READ_ONLY);
        // registerStats takes the block count, then free and available blocks; with Robolectric's
        // 4096-byte blocks, 100 blocks give pri_total 409600 and the 10 available ones give
        // pri_free 40960, while the 20 free blocks are not reported.
        ShadowStatFs.registerStats(primary, 100, 20, 10);
        // Likewise, 50 blocks give sec_total 204800 and 5 available blocks give sec_free 20480;
        // the read-only state does not stop the volume being measured.
        ShadowStatFs.registerStats(sd, 50, 5, 5);
        write(new File(primary, Environment.DIRECTORY_DCIM + "/a.jpg"), 1000);
        write(new File(primary, Environment.DIRECTORY_RINGTONES + "/r.ogg"), 300);
        // notes.txt sits outside every media folder, so its 10 bytes become pri_misc, while the
        // DCIM file gives pri_media 1000 and the ringtone gives pri_audio 300.
        write(new File(primary, "notes.txt"), 10);

        performStorageStats(host);
        assertEquals(Arrays.asList("pri_total=409600 pri_free=40960 pri_apps=0 pri_media=1000 pri_audio=300"
                + " pri_dl=0 pri_cache=0 pri_misc=10 sec_total=204800 sec_free=20480"), host.actions("StorageStatsAction"));
        // The host reads the files without any grant, so this check shows the manifest asks for
        // the permission a device needs before it grants reading.
        assertTrue(host.requests(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    @Test
    public void localeChangeChecksInTheDefaultLocale() {
        AndroidHost host = new AndroidHost().boot();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            host.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        } finally {
            // Restored even when the broadcast fails, since the default locale outlives this test.
            Locale.setDefault(before);
        }
        String event = only(host.checkins("MOT_DEVICE_STATS_L3: [ID=SystemLocale;"));
        // The checkin reports the default locale's language and country joined by '_', here fr and
        // FR.
        assertTrue(event, event.endsWith(";locale_lang_country=fr_FR;]"));
    }

    @Test
    public void hwPropertiesChecksInNothingWithoutRevisionFiles() {
        AndroidHost host = new AndroidHost().boot();
        // HwPropertiesAction ran on INTENT_TRIGGER_BOOT_COMPLETE; /data/hardware_revisions is absent.
        assertEquals(Collections.emptyList(), host.checkins("MOT_DEVICE_STATS_L3: [ID=HwProps;"));
        // With no checkin, this single log line under the action's tag is the only sign the action
        // ran.
        assertEquals("The checkin ignored since hardware profile data not available!",
                only(logs("MC_HwPropertiesAction")));
    }

    @Test
    public void actionRowsStayUntouchedWhenThereIsNothingToStore() {
        AndroidHost host = new AndroidHost().boot();
        // ActionReceiver: no ACTION_ID, nothing written.
        host.broadcast(new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION")
                .setClass(host.app, UptimeAction.class));
        assertTrue(only(logs("MC_UptimeAction")).startsWith("action id missing "));

        // StorageStats with its only volume unmounted: the empty result is not written.
        addVolume(host, Environment.getExternalStorageDirectory(), true, Environment.MEDIA_UNMOUNTED);
        performStorageStats(host);
        // The row stays as performStorageStats inserted it, with null data, which rows() turns
        // into "null".
        assertEquals(Arrays.asList("null"), host.actions("StorageStatsAction"));
    }

    /**
     * Message texts of the log entries under the tag, so whole lines can be compared.
     */
    private static List<String> logs(String tag) {
        List<String> result = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            result.add(item.msg);
        }
        return result;
    }

    private static void addVolume(AndroidHost host, File path, boolean primary, String state) {
        // Adds the volume to the shadow StorageManager, so the app's volume list shows it in the
        // given mount state.
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(
                path.getName(), path, path, path.getName(), primary, !primary, primary, false, false, 0,
                UserHandle.of(0), null, null, state));
    }

    private static void write(File file, int bytes) throws IOException {
        // Creates the media folder first; the file gets exactly that many zero bytes, so its
        // length is the size the expected text uses.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }

    /** Another app's request: an action row for StorageStatsAction, then the explicit broadcast. */
    private static void performStorageStats(AndroidHost host) {
        // The row stands for another app's request and has no data yet; its id, passed as
        // ACTION_ID, tells the action which row to fill.
        long id = MotoCareSqliteDb.getInstance(host.app).insertAction(1,
                StorageStatsAction.class.getCanonicalName(), null);
        // setClass makes the broadcast explicit; a request without ACTION_ID is only logged, as
        // actionRowsStayUntouchedWhenThereIsNothingToStore shows for UptimeAction.
        host.broadcast(new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION")
                .setClass(host.app, StorageStatsAction.class).putExtra("ACTION_ID", id));
    }
}
