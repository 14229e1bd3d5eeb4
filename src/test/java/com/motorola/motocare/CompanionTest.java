/*
 * Drives the app end to end under Robolectric through AndroidHost. Each test boots a host and sets
 * platform state through Robolectric shadows: storage volumes and StatFs sizes, signal strength,
 * health stats, usage events and the clock. It then sends broadcasts or fires named alarms and
 * reads back, by name, the stored trigger rows, action data or published checkin events.
 * ShadowSystemClock is advanced between steps so that interval-based actions see time pass. Action
 * data comes back serialized, and Serializer.deSerialize turns it into BatteryStatsData or
 * AppUsageData for checking.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.UserHandle;
import android.os.health.HealthStats;
import android.os.health.HealthStatsWriter;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.os.health.UidHealthStats;
import android.os.storage.StorageManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.motorola.motocare.data.MotoCareSqliteDb;
import com.motorola.motocare.internal.appusage.AppUsageData;
import com.motorola.motocare.internal.batterystats.BatteryStatsData;
import com.motorola.motocare.util.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The app's triggers, actions and reports that go through the companion program (its stand-ins in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {

    /**
     * The same path is given to the volume, to StatFs and to the media intents, so intents for any
     * other path do not match the card.
     */
    private static final String CARD = "/storage/1234-ABCD";

    /** Boots with a mounted removable volume of 1000 blocks of 4096 bytes, 400 of them free. */
    private static AndroidHost bootWithCard() {
        AndroidHost host = new AndroidHost();
        // The volume is added before boot, so the app sees a mounted card when it starts; the
        // first SD card row comes from this state.
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", new File(CARD), "SD card", UserHandle.CURRENT,
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // 1000 blocks of 4096 bytes give the total of 4096000 bytes, and 400 free blocks give the
        // 1638400 free bytes that the tests expect.
        ShadowStatFs.registerStats(CARD, 1000, 400, 400);
        return host.boot();
    }

    private static SignalStrength gsm(int rssi) {
        // Only the GSM part carries a value: the rssi, a bit error rate of 0 and an unset timing
        // advance. The tests expect rssi -100 to give level 2 and -80 to give level 4.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    private static void setSignal(AndroidHost host, int rssi) {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSignalStrength(gsm(rssi));
        // settle lets the app's phone listener handle the change before the caller reads the rows
        // or changes the signal again.
        host.settle();
    }

    /** The app's uid held the partial wakelock "sync" 2 times for 20 minutes in all. */
    private static void holdWakelock(AndroidHost host) {
        HealthStatsWriter writer = new HealthStatsWriter(UidHealthStats.CONSTANTS);
        // One timer for the tag, with count 2 and 20 * 60000 = 1200000 ms; the daily report shows
        // this as 1200 seconds with count 2.
        writer.addTimers(UidHealthStats.TIMERS_WAKELOCKS_PARTIAL, "sync", new TimerStat(2, 20 * 60000L));
        Parcel parcel = Parcel.obtain();
        writer.flattenToParcel(parcel);
        // The parcel is rewound after writing, so the HealthStats constructor reads from its
        // start; it is recycled only once that read is done.
        parcel.setDataPosition(0);
        shadowOf(host.app.getSystemService(SystemHealthManager.class)).addHealthStats(new HealthStats(parcel));
        parcel.recycle();
    }

    /** "com.example.mail" came to the front 2 minutes ago, and went back a minute later if back. */
    private static void useMail(AndroidHost host, boolean back) {
        long now = System.currentTimeMillis();
        // A foreground event at now - 120000 and a background event at now - 60000 give one launch
        // with 60000 ms of use; without the background event the app is still in front.
        shadowOf(host.app.getSystemService(UsageStatsManager.class)).addEvent("com.example.mail", now - 120000,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        if (back) {
            shadowOf(host.app.getSystemService(UsageStatsManager.class)).addEvent("com.example.mail", now - 60000,
                    UsageEvents.Event.MOVE_TO_BACKGROUND);
        }
    }

    @Test
    public void sdCardTriggerStoresMountStateChangesOfTheCardOnly() {
        AndroidHost host = bootWithCard();
        // The card is unmounted, another path is unmounted, and then the card is mounted again.
        host.broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File(CARD))));
        host.broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File("/storage/other"))));
        host.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(CARD))));

        // There are three rows: the state at boot, then the card's unmount and mount; the unmount
        // of the other path is not stored.
        List<String> rows = host.triggers("SdCardTrigger");
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("sdCardState=mounted tm=4096000"));
        // An unmounted card reports 0 free bytes; after the remount the free space is 400 * 4096.
        assertTrue(rows.get(1), rows.get(1).contains("am=0 ") && rows.get(1).contains("sdCardState=unmounted"));
        assertTrue(rows.get(2), rows.get(2).contains("am=1638400 ") && rows.get(2).contains("sdCardState=mounted"));
    }

    @Test
    public void fsStatsActionWritesTheCardSizes() {
        AndroidHost host = bootWithCard();
        // The midnight alarm runs FsStatsAction, whose data ends with the card's total and free
        // bytes.
        host.fireAlarm("MidnightAlarmTrigger");
        String data = host.actions("FsStatsAction").get(0);
        assertTrue(data, data.endsWith("extsdtotl=4096000 extsdavl=1638400"));
    }

    @Test
    public void telephonySignalTriggerStoresTheLevel() {
        AndroidHost host = new AndroidHost().boot();
        setSignal(host, -100);
        // A second init request leaves one phone listener attached.
        host.broadcast(new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT"));
        setSignal(host, -80);
        // Each change stores exactly one row; if the repeated init request had attached a second
        // listener, the -80 change would be stored twice.
        assertEquals(Arrays.asList("TelephonySignalTrigger SignalLevel=2", "TelephonySignalTrigger SignalLevel=4"),
                host.triggers("TelephonySignalTrigger"));
    }

    @Test
    public void batteryStatsActionWritesTheIntervalStats() {
        AndroidHost host = new AndroidHost().boot();
        holdWakelock(host);
        // One hour on the clock gives the 3600 seconds of battery realtime checked below.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        host.fireAlarm("HourlyAlarmTrigger");

        List<String> rows = host.actions("BatteryStatsAction");
        assertEquals(1, rows.size());
        BatteryStatsData stats = (BatteryStatsData) Serializer.deSerialize(rows.get(0));
        assertEquals(3600, stats.getBatteryRealtimeSec());
        assertEquals(5, stats.getNumScreenBrightnessBins());
        // The health stats hold a single uid, so the first map entry belongs to the app.
        BatteryStatsData.BatteryStatsUidData.WakelockStats sync =
                stats.getUidEntrySet().iterator().next().getValue().getWakelockStats().get("sync");
        assertEquals(20 * 60000L, sync.getWakelockTimeMs(1));
        assertEquals(2, sync.getWakelockCount(1));
    }

    @Test
    public void appUsageActionWritesEachPackagesUsageAndCarriesThoseStillInFront() {
        AndroidHost host = new AndroidHost().boot();
        // Chat came to the front 30 seconds before the hour passes and has no background event, so
        // it is still in front when the alarm fires.
        useMail(host, true);
        shadowOf(host.app.getSystemService(UsageStatsManager.class)).addEvent("com.example.chat",
                System.currentTimeMillis() - 30000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        host.fireAlarm("AppUsageAlarmTrigger");
        // The second run finds no new events, so only chat is written, carried over as still in
        // front, with 0 launches.
        host.fireAlarm("AppUsageAlarmTrigger");

        List<String> rows = host.actions("AppUsageAction");
        // The app stamps the runs with the wall clock, which Robolectric leaves running.
        assertTrue(usage(rows.get(0)),
                usage(rows.get(0)).matches("com.example.mail 1 60000, com.example.chat 1 \\d+"));
        assertTrue(usage(rows.get(1)), usage(rows.get(1)).matches("com.example.chat 0 \\d+"));
    }

    private static String usage(String row) {
        StringBuilder text = new StringBuilder();
        // Each package is rendered as name, launch count and usage time, joined with ", ", so the
        // order of the packages is part of the match.
        for (AppUsageData.PackageData data : ((AppUsageData) Serializer.deSerialize(row)).getUsageData()) {
            text.append(text.length() > 0 ? ", " : "").append(data.mPackageName + " " + data.mLaunchCount + " "
                    + data.mUsageTime);
        }
        return text.toString();
    }

    @Test
    public void dailyReportPublishesTheCompanionsCheckins() {
        AndroidHost host = new AndroidHost();
        // Here the wakelock stats are set up before the host boots.
        holdWakelock(host);
        host.boot();
        setSignal(host, -100);
        useMail(host, false);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        host.fireAlarm("AppUsageAlarmTrigger");
        host.fireAlarm("MidnightAlarmTrigger");
        shadowOf(host.app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // The screen goes off after one hour; then 30 more minutes pass before the hourly alarm.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        host.fireAlarm("HourlyAlarmTrigger");
        // The app stamps rows with the wall clock, which Robolectric leaves running: what it
        // stored so far moves one day back, and the next midnight closes that day.
        MotoCareSqliteDb.getInstance(host.app).getWritableDatabase()
                .execSQL("UPDATE Trigger SET timestamp = timestamp - ?", new Object[] {86400000L});
        host.fireAlarm("MidnightAlarmTrigger");

        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=AppUsage;").get(0).contains("pkg=com.example.mail;lc=1;"));
        // tob_rt=5400 is the hour with the screen on plus the 30 minutes after it went off; the
        // screen-on and screen-off checks below split this into 3600 and 1800.
        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=PhoneTimeStats;").get(0).contains(";tob_rt=5400;"));
        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=PhoneTimeStats;").get(0).contains(";sc_ot=3600;"));
        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=PhoneTimeStatsSOn;").get(0).contains(";tob_rt=3600;"));
        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=PhoneTimeStatsSOff;").get(0).contains(";tob_rt=1800;"));
        // Rssi -100 gives level 2, which is counted once as moderate.
        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=SignalStrengths;").get(0).contains(";ss_moderate_cnt=1;"));
        // 1200 is the 20-minute wakelock in seconds, and 2 is its count.
        assertTrue(host.checkins("MOT_DEVICE_STATS: [ID=TopWakelocks;").get(0).contains("[j;p;sync;1200;2;"));
        assertEquals(1, host.checkins("MOT_CA_STATS_L1: [ID=DC_SIGNALSTRENGTH;").size());
        assertTrue(host.checkins("MOT_CA_STATS_L1: [ID=DC_SIGNALSTRENGTH;").get(0).contains("][n6;0;2;"));
    }
}
