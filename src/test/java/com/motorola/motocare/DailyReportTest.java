/*
 * Checks daily reporting end to end. Rows are written straight into MotoCareSqliteDb through the
 * store helpers. The midnight alarm, or a direct call to DailyReportAction.onReceiveImpl, runs the
 * reports, and each test reads the checkin events they published. The reports save the trigger id
 * range and their restart positions in the "Reports" shared preferences, so a later run publishes
 * only rows added since. ShadowLog.clear between runs lets each check see only the newest run's
 * events. The last test drives MotoCareCheckin events directly to check how long events wrap and
 * how time-zone offsets start new events.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.motorola.motocare.action.BattCapAction;
import com.motorola.motocare.action.BatteryHealthAction;
import com.motorola.motocare.action.BatteryLevelAction;
import com.motorola.motocare.action.CpuFreqAction;
import com.motorola.motocare.action.DailyReportAction;
import com.motorola.motocare.action.DataSizesAction;
import com.motorola.motocare.action.KernelWakelockAction;
import com.motorola.motocare.action.MmcStatsAction;
import com.motorola.motocare.action.SmsCallsAction;
import com.motorola.motocare.action.UptimeAction;
import com.motorola.motocare.data.MotoCareSqliteDb;
import com.motorola.motocare.trigger.AccountTrigger;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.Serializer;
import com.motorola.motocare.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A day of rows stored the way the app stores them, then the midnight alarm; each daily report
 * publishes its checkin event, and the next run publishes only the rows added since.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
    /**
     * Row times are written as a day start plus multiples of this hour.
     */
    private static final long H = 3600000L;

    /**
     * Both fields are set at the start of each test, before boot, and the store helpers write
     * through db.
     */
    private AndroidHost host;
    private MotoCareSqliteDb db;

    /** Stores a trigger row as TriggerManager does; state is "key=value key=value" or null. */
    private long store(long time, String trigger, String state) {
        // No action is set on the intent. The name and a non-zero time are what the trigger checks
        // require.
        Intent intent = new Intent().putExtra("TRIGGER_NAME", trigger).putExtra("TRIGGER_TIME", time);
        if (state != null) {
            Bundle states = new Bundle();
            // Pairs are split on single spaces. The key ends at the first '=', so a value may
            // contain further '=' characters but no space.
            for (String pair : state.split(" ")) {
                states.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            intent.putExtra("TRIGGER_STATES", states);
        }
        // Returns the new row id, which the action rows are linked to and which sets the id ranges
        // the reports track.
        return db.insertTrigger(new Trigger(intent));
    }

    /** Stores a trigger row with one action row whose data the action wrote. */
    private long store(long time, String trigger, String state, String action, String previous, String data) {
        long id = store(time, trigger, state);
        // The action row keeps the previous-state string given here, and its data is filled in
        // afterwards, as an action would write it.
        db.updateActionData(db.insertAction(id, action, previous), data);
        return id;
    }

    /**
     * A map with one kernel wakelock named "wl", holding the given total milliseconds and count.
     */
    private static HashMap<String, KernelWakelockAction.KernelWakelockEntry> wakelock(long ms, long count) {
        HashMap<String, KernelWakelockAction.KernelWakelockEntry> map =
                new HashMap<String, KernelWakelockAction.KernelWakelockEntry>();
        map.put("wl", new KernelWakelockAction.KernelWakelockEntry("wl", ms, count));
        return map;
    }

    private String published() {
        // Events are joined one per line, so that a failed assertion shows everything that was
        // published.
        return String.join("\n", host.checkins(""));
    }

    @Test
    public void midnightPublishesEachReportOfTheDayThenOnlyNewRows() {
        // The day's rows are stored before the device boots, so ids grow with time as they do on a device.
        host = new AndroidHost();
        db = MotoCareSqliteDb.getInstance(host.app);
        // The start of the day two days back. The whole day, and the hour after its midnight, lie
        // in the past.
        long d = TimeUtils.getDayStartTimeMs(System.currentTimeMillis()) - 48 * H;
        String battLevel = BatteryLevelAction.class.getName();

        // The expected boot event is [btup;d+8H;1;20000;], built from the reason and the elapsed
        // boot time.
        store(d + 8 * H, "BootCompleteTrigger", "elapesedboot=20000 java=" + (d + 8 * H) + " kernel=7 reason=1");
        // From d + 9H the rows step by 1 ms, so each expected event below finds its row at t plus
        // that step.
        store(d + 9 * H, "ScreenTrigger", "scrst=0");
        store(d + 9 * H + 1, "DockTrigger", "st=1 ty=3");
        store(d + 9 * H + 2, "GpsTrigger", "gps_enabled=true");
        store(d + 9 * H + 3, "SdCardTrigger", "am=10 mf=3 mfdt=2020 name=card oem=SD sdCardState=mounted tm=20");
        store(d + 9 * H + 4, "FsFullTrigger", "am=5 fl=1 tm=100");
        store(d + 9 * H + 5, "SlideUnlockTrigger", null);
        store(d + 9 * H + 6, "AccessoryTrigger", "accessory=headset mic=1 name=hs service=a2dp state=1");
        store(d + 9 * H + 7, "PairingTrigger", "accessory=bt name=car service=hfp su=1");
        AccountTrigger.AccountInfo[] accounts = {
            new AccountTrigger.AccountInfo("a", "com.google"), new AccountTrigger.AccountInfo("b", "com.motorola.x")};
        // Both accounts are stored, but the expected DC_ACCOUNT event lists only com.google, with
        // cc=1.
        store(d + 9 * H + 8, "AccountTrigger", "accounts=" + Serializer.serialize(accounts));
        store(d + 9 * H + 9, "HardKeyboardTrigger", "hidden=1");
        store(d + 9 * H + 10, "OrientationTrigger", "st=2");
        store(d + 9 * H + 11, "TelephonyServiceStateTrigger", "ServiceState=0");
        // NetworkType 13 is TelephonyManager.NETWORK_TYPE_LTE, which the report names network=LTE.
        store(d + 9 * H + 12, "TelephonyDataStateTrigger", "DataState=2 NetworkType=13");
        store(d + 9 * H + 13, "BatteryLevelTrigger", "level=50 plugged=0 temperature=250 voltage=3900",
                battLevel, null, "one_pct_level=50 elapsedrealtime=1000");
        store(d + 9 * H + 14, "BatteryLowTrigger", "level=15");
        store(d + 9 * H + 15, "PauseResumeTrigger", "component=com.example/.Main event=am_resume_activity");
        store(d + 9 * H + 16, "HardkeyTrigger", "key=camera");
        store(d + 9 * H + 17, "PackageInfoTrigger", "an=Example au=10050 avc=3 avn=1.0 name=com.example st=1");
        store(d + 9 * H + 18, "WifiHotSpotTrigger", "if=wlan1 on=1");
        store(d + 9 * H + 19, "WifiStateTrigger", "st=3");
        store(d + 9 * H + 20, "FreeWifiTrigger", "ql=2 wf=3");
        // The percent-encoded evdata decodes to time=5;e=pläy;a=3,5, and the report splits the
        // list a=3,5 into a0=3;a1=5.
        store(d + 9 * H + 21, "EventLogTrigger", "evdata=time%3D5%3Be%3Dpl%C3%A4y%3Ba%3D3%2C5 evtype=mm");
        store(d + 9 * H + 22, "EventLogTrigger", "evdata=uid%3D10001%3Bcamera-facing%3D0%3Bpicture-count%3D1 evtype=mmlog");
        store(d + 9 * H + 23, "ProcessKillTrigger", "event=am_kill process=com.example reason=bg selectadj=900");
        // An OOM kill row without its numbers is skipped; the kills around it are still published.
        store(d + 9 * H + 23, "ProcessKillTrigger", "event=oom_kill process=com.example");
        // The CPU data holds frequency and time pairs for each CPU, published as
        // [c;0;300000;500;][c;0;600000;200;].
        store(d + 9 * H + 24, "ChargerTrigger", "plugged=1", CpuFreqAction.class.getName(), null,
                "cpu0,300000 500,600000 200,");
        store(d + 9 * H + 25, "ShutdownTrigger", null, battLevel, null, "one_pct_level=42 elapsedrealtime=5000");
        // Uptime, kernel wakelocks and data sizes sum over the day and publish it when the next day begins.
        String uptime = UptimeAction.class.getName();
        String kernel = KernelWakelockAction.class.getName();
        String sizes = DataSizesAction.class.getName();
        // The readings grow by 3600000 between 10:00 and 12:00, so the 10-12 slot shows 7200000 of
        // realtime and 3600000 of uptime.
        store(d + 10 * H, "HourlyAlarmTrigger", null, uptime, "plugged=0", "5000000");
        store(d + 12 * H, "HourlyAlarmTrigger", null, uptime, "plugged=0", "8600000");
        // Between these two readings the wakelock grows by 20 * 60000 ms and its count by 9 - 5 =
        // 4, which gives [k;wl;1200;4; in seconds.
        store(d + 10 * H, "ChargerTrigger", "plugged=0", kernel, "plugged=0", Serializer.serialize(wakelock(1000, 5)));
        store(d + 11 * H, "ChargerTrigger", "plugged=0", kernel, "plugged=0",
                Serializer.serialize(wakelock(1000 + 20 * 60000, 9)));
        // mobile_rx grows by 1500 - 1000 = 500 and wifi_rx by 70 - 40 = 30, published in the
        // charger event at d + 11H.
        store(d + 10 * H, "ScreenTrigger", "scrst=1", sizes, "scrst=1", "mobile_rx=1000;wifi_rx=40;");
        store(d + 11 * H, "ChargerTrigger", "plugged=1", sizes, "plugged=0 scrst=1", "mobile_rx=1500;wifi_rx=70;");
        // Rows at midnight + H fall after this midnight and supply the last readings of the day's
        // sums.
        long midnight = d + 24 * H;
        // One midnight trigger carries four action rows: battery capacity, battery health, MMC
        // stats and SMS/calls.
        long id = store(midnight, "MidnightAlarmTrigger", null, BattCapAction.class.getName(), null, "2800");
        db.updateActionData(db.insertAction(id, BatteryHealthAction.class.getName(), null), "bhc=95;bht=1700000000");
        db.updateActionData(db.insertAction(id, MmcStatsAction.class.getName(), null), "rt=86400;mmcblk0=4096");
        db.updateActionData(db.insertAction(id, SmsCallsAction.class.getName(), null),
                "[SMS;smsmo=3;smsmt=4;][Calls;callmo=1;callmt=2;][Contacts;totalContacts=5;]");
        store(midnight + H, "HourlyAlarmTrigger", null, uptime, "plugged=0", "8601000");
        store(midnight + H, "ChargerTrigger", "plugged=0", kernel, "plugged=0",
                Serializer.serialize(wakelock(1000 + 21 * 60000, 10)));
        store(midnight + H, "ScreenTrigger", "scrst=0", sizes, "scrst=1", "mobile_rx=1600;wifi_rx=70;");

        // No range has been saved yet, so this first run covers every stored row.
        host.boot().fireAlarm("MidnightAlarmTrigger");

        long t = d + 9 * H;
        // These are fragments, not whole events; each must appear somewhere in the published text,
        // because parts such as report times vary.
        String[] day = {
            "MOT_DEVICE_STATS: [ID=CpuFreq;ver=5.0;time=" + (t + 24) + ";][c;0;300000;500;][c;0;600000;200;]",
            "MOT_DEVICE_STATS: [ID=BattCap;ver=5.0;time=" + midnight + ";cap=2800;]",
            "MOT_DEVICE_STATS_BAT: [ID=Battery;ver=5.0;time=" + midnight + ";bhc=95;bht=1700000000;]",
            "MOT_DEVICE_STATS: [ID=SMSCalls;ver=5.0;time=",
            ";smsmo=3;smsmt=4;callmo=1;callmt=2;]",
            "MOT_DEVICE_STATS: [ID=ContactEmailDetails;ver=5.0;time=",
            ";][ID=Contacts;totalContacts=5;]",
            "[scrst;" + t + ";0;]",
            "MOT_CA_STATS_L2: [ID=DC_DOCK;ver=5.0;time=" + (t + 1) + ";ty=3;st=1;]",
            "MOT_CA_STATS_L2: [ID=GPS_ON_OFF;ver=5.0;time=" + (t + 2) + ";gps_enabled=true;]",
            "[ID=DC_SDCARD;ver=5.1;time=" + (t + 3) + ";sdCardState=1;mf=3;oem=SD;name=card;mfdt=2020;am=10;tm=20;]",
            "MOT_CA_STATS_L2: [ID=DC_FSFULL;ver=5.0;time=" + (t + 4) + ";fl=1;tm=100;am=5;]",
            "MOT_CA_STATS_L5: [ID=DC_UNLOCK;ver=5.0;time=" + (t + 5) + ";]",
            "[ID=DC_ACCESSORY;ver=5.0;time=" + (t + 6) + ";accessory=headset;state=1;name=hs;service=a2dp;mic=1;]",
            "[ID=DC_PAIRING;ver=5.0;time=" + (t + 7) + ";accessory=bt;name=car;service=hfp;su=1;]",
            "MOT_CA_STATS_L1: [ID=DC_ACCOUNT;ver=5.0;time=" + (t + 8) + ";ac=com.google;cc=1;de=1;]",
            "MOT_CA_STATS_L4: [ID=DC_HKB;ver=5.0;time=" + (t + 9) + ";hidden=1;]",
            "MOT_CA_STATS_L4: [ID=DC_ORNT;ver=5.0;time=" + (t + 10) + ";st=2;]",
            "MOT_CA_STATS_L3: [ID=DC_NETWORK;ver=5.1;time=" + (t + 12) + ";network=LTE;missed=0;data_state=2;]",
            "MOT_CA_STATS_L1: [ID=DC_BATTERY;ver=5.0;time=" + d + ";realtimeuptime=0-2,0,0,2-4,0,0,4-6,0,0,"
                    + "6-8,0,0,8-10,0,0,10-12,7200000,3600000,12-14,7200000,1000,",
            "[blvl;" + (t + 13) + ";50;3900;250;]",
            "[btlow;" + (t + 14) + ";15;]",
            // 806177886 is the PMaps id of com.example (its CRC32).
            "MOT_DEVICE_STATS_L2: [ID=EventLogs;ver=5.0;",
            "][apres;" + (t + 15) + ";806177886;]",
            "MOT_DEVICE_STATS_L3: [ID=EventLogs;ver=5.0;",
            "][apres;" + (t + 15) + ";806177886;Main;]",
            "MOT_CA_STATS_L2: [ID=DC_HK;ver=5.0;time=" + (t + 16) + ";key=camera;]",
            "[ID=DC_PKG;ver=5.1;time=" + (t + 17) + ";name=com.example;st=1;avn=1.0;avc=3;an=Example;au=10050;]",
            "MOT_CA_STATS_L2: [ID=DC_APPINFO;ver=5.1;",
            "MOT_DEVICE_STATS: [ID=TopWakelocks;ver=5.0;time=" + (midnight + H) / 1000 + ";][k;wl;1200;4;",
            "MOT_CA_STATS_L2: [ID=DC_HOTSPOT;ver=5.0;time=" + (t + 18) + ";on=1;if=wlan1;]",
            "MOT_CA_STATS_L3: [ID=DC_WIFIDRVST;ver=5.0;time=" + (t + 19) + ";st=3;]",
            "MOT_CA_STATS_L4: [ID=DC_FRWIFI;ver=5.0;time=" + (t + 20) + ";wf=3;ql=2;]",
            "MOT_DEVICE_STATS: [ID=MMCStats;ver=5.0;time=" + midnight + ";rt=86400;mmcblk0=4096;]",
            "[btup;" + (d + 8 * H) + ";1;20000;]",
            "[shtdn;" + (t + 25) + ";42;]",
            "MOT_DEVICE_STATS_CHG: [ID=DataSizes;ver=5.0;time=" + (d + 11 * H) + ";mobile_rx=500;mobile_tx=0;wifi_rx=30;",
            "MOT_DEVICE_STATS: [ID=DataSizes;ver=5.0;time=" + (midnight + H) + ";mobile_rx=",
            "MOT_DEVICE_STATS: [ID=DataSizesSOn;ver=5.0;time=" + (midnight + H) + ";mobile_rx=",
            "[ID=DC_MIME;time=5;e=pläy;a0=3;a1=5;]",
            "[ID=DC_MMCAM;time=" + (t + 22) + ";uid=10001;cam-facing=0;",
            "MOT_DEVICE_STATS_MEM_E: [ID=AMK_E;ver=0.3;",
            "][e;" + (t + 23) + ";com.example;900;bg;]",
            "MOT_DEVICE_STATS: [ID=PMaps;ver=5.0;",
        };
        String all = published();
        for (String event : day) {
            assertTrue(event + " in\n" + all, all.contains(event));
        }
        // The weekly PMaps report, besides the event that PMaps sends when it first maps a name.
        assertTrue(all, all.matches(
                "(?s).*\\[ID=PMaps;ver=5\\.0;time=(?!" + t / 1000 + ";)\\d+;\\]\\[m;\\d+;com\\.example;\\].*"));

        // The log is cleared so that the next checks see only the second run's events.
        ShadowLog.clear();
        // The new rows get ids above the saved maximum, so only they should be reported.
        long later = System.currentTimeMillis();
        store(later, "DockTrigger", "st=0 ty=2");
        store(later, "BatteryLowTrigger", "level=5");
        // CPU times are cumulative since boot: each charger event reports what grew since the last reading.
        String cpu = CpuFreqAction.class.getName();
        // The value 800 is not checked here; it is the base that the next reading is compared
        // with.
        store(later, "ChargerTrigger", "plugged=1", cpu, null, "cpu0,300000 800,600000 200,");
        // 900 - 800 = 100 at 300000 and 200 - 200 = 0 at 600000 give
        // [c;0;300000;100;][c;0;600000;0;].
        store(later + 1, "ChargerTrigger", "plugged=1", cpu, null, "cpu0,300000 900,600000 200,");
        // A boot in between means the next CPU reading starts from zero, so it is reported as
        // read.
        store(later + 2, "BootCompleteTrigger", "elapesedboot=20000 java=" + later + " kernel=7 reason=1");
        store(later + 3, "ChargerTrigger", "plugged=1", cpu, null, "cpu0,300000 100,600000 50,");
        host.fireAlarm("MidnightAlarmTrigger");
        all = published();
        assertTrue(all, all.contains("[ID=DC_DOCK;ver=5.0;time=" + later + ";ty=2;st=0;]"));
        assertTrue(all, all.contains("[btlow;" + later + ";5;]"));
        assertTrue(all, all.contains("time=" + (later + 1) + ";][c;0;300000;100;][c;0;600000;0;]"));
        // The reading taken after the boot is published as it is: 100 and 50.
        assertTrue(all, all.contains("time=" + (later + 3) + ";][c;0;300000;100;][c;0;600000;50;]"));
        // None of the first day's events may be published a second time.
        for (String event : day) {
            assertFalse(event + " again in\n" + all, all.contains(event));
        }
    }

    /** Runs the daily reports after storing the midnight trigger, as the alarm does. */
    private void runDailyReports() {
        // Time 2000 places the midnight row after the test's rows at 1000 and 1001, and its id
        // follows theirs.
        store(2000, "MidnightAlarmTrigger", null);
        // The report action is called directly, with an empty intent, instead of through the
        // alarm.
        new DailyReportAction().onReceiveImpl(host.app, new Intent(), 0);
    }

    @Test
    public void dailyRangesAndRestartPositionsSelectWhichRowsAreReported() {
        host = new AndroidHost();
        db = MotoCareSqliteDb.getInstance(host.app);
        // These two rows get ids 1 and 2.
        store(1000, "DockTrigger", "st=1 ty=3");
        store(1001, "EventLogTrigger", "evdata=time%3D5%3Be%3Dplay evtype=mm");
        String dock = "[ID=DC_DOCK;ver=5.0;time=1000;ty=3;st=1;]";
        String mm = "[ID=DC_MIME;time=5;e=play;]";
        SharedPreferences prefs = host.app.getSharedPreferences("Reports", Context.MODE_PRIVATE);

        // With no saved range the first run covers every row; the next one, with nothing new, none.
        runDailyReports();
        assertTrue(published(), published().contains(dock) && published().contains(mm));
        // The midnight row added by runDailyReports has id 3, which becomes the saved maximum.
        assertEquals(3, prefs.getLong("LastTriggerMaxId", -1));
        ShadowLog.clear();
        runDailyReports();
        // The second run adds only midnight row 4, so neither the dock event nor the mm event is
        // published again.
        assertFalse(published(), published().contains(dock) || published().contains(mm));

        // A saved restart position beyond the newest row is dropped: the report starts over.
        prefs.edit().putLong("EventLogReportmmRestart", 99).putLong("EventLogReportmmReported", 99).commit();
        // Only the mm event-log report starts over and publishes its row again; the dock report
        // keeps its place.
        runDailyReports();
        assertTrue(published(), published().contains(mm));
        assertFalse(published(), published().contains(dock));

        // A saved range above the current ids (a new database) marks the old ids invalid: the whole
        // range is reported again, and every report ignores its own saved position.
        ShadowLog.clear();
        // A range of 50-60 lies above every id in this database, which holds only a handful of
        // rows.
        prefs.edit().putLong("LastTriggerMinId", 50).putLong("LastTriggerMaxId", 60).commit();
        runDailyReports();
        assertTrue(published(), published().contains(dock) && published().contains(mm));
        // The saved minimum falls back to 1, the first id in the database.
        assertEquals(1, prefs.getLong("LastTriggerMinId", -1));
    }

    @Test
    public void checkinEventsWrapAtTheLengthLimitAndStartAnEventPerTimeZone() {
        host = new AndroidHost();
        // Each segment is "[ID=s;v=" plus the index, 200 'x' characters and ";]", about 210
        // characters. Forty of them come to about 8400 characters, which needs three events under
        // 4000 characters each.
        char[] fill = new char[200];
        Arrays.fill(fill, 'x');
        StringBuilder sent = new StringBuilder();
        MotoCareCheckin.MotoCareCheckinEvent event =
                new MotoCareCheckin.MotoCareCheckinEvent(host.app, "T", "Wrap", "1", 7);
        for (int i = 0; i < 40; i++) {
            MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("s");
            segment.setValue("v", i + new String(fill));
            event.addSegment(segment);
            sent.append("[ID=s;v=").append(i).append(fill).append(";]");
        }
        event.publish(null);
        List<String> events = host.checkins("T: [ID=Wrap;ver=1;time=7;]");
        assertEquals(3, events.size());
        StringBuilder received = new StringBuilder();
        for (String text : events) {
            assertTrue(text.length() < 4000);
            // Dropping each part's header up to its first ']' must leave the segments in order,
            // with none split or lost.
            received.append(text.substring(text.indexOf(']') + 1));
        }
        assertEquals(sent.toString(), received.toString());

        // Without a context the wrapped parts wait for publish, and go out in order.
        ShadowLog.clear();
        // This event is built without a context.
        MotoCareCheckin.MotoCareCheckinEvent queued = new MotoCareCheckin.MotoCareCheckinEvent("T", "Queue", "1", 7);
        for (int i = 0; i < 40; i++) {
            queued.appendPositionSegment("q", i, new String(fill));
        }
        // Nothing is published before publish is called.
        assertTrue(host.checkins("T").isEmpty());
        queued.publish(null);
        assertEquals(3, host.checkins("T: [ID=Queue;").size());
        assertTrue(host.checkins("T").get(0).contains("[q;0;"));

        // One event per time-zone offset, each carrying its offset.
        ShadowLog.clear();
        MotoCareCheckin.MotoCareCheckinEventTz zoned =
                new MotoCareCheckin.MotoCareCheckinEventTz(host.app, "T", "Tz", "1", 7);
        // The first two segments share an offset, so they share one event; the change to -18000000
        // starts a second event.
        long[] zones = {3600000, 3600000, -18000000};
        for (int i = 0; i < zones.length; i++) {
            zoned.addSegment(zones[i], new MotoCareCheckin.MotoCareCheckinSegment("z" + i));
        }
        zoned.publish(null);
        assertEquals(Arrays.asList("T: [ID=Tz;ver=1;time=7;tz=3600000;][ID=z0;][ID=z1;]",
                "T: [ID=Tz;ver=1;time=7;tz=-18000000;][ID=z2;]"), host.checkins("T"));
        // An event started at the length limit carries the offset too.
        ShadowLog.clear();
        // Forty long segments all at -18000000 wrap into three events, and each one carries that
        // offset.
        for (int i = 0; i < 40; i++) {
            MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment("z");
            segment.setValue(1, new String(fill));
            zoned.addSegment(-18000000, segment);
        }
        zoned.publish(null);
        assertEquals(3, host.checkins("T: [ID=Tz;ver=1;time=7;tz=-18000000;]").size());
        // Only these three events are published, so segments from the earlier publish call do not
        // go out again.
        assertEquals(3, host.checkins("T").size());
    }
}
