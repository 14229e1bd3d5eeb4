/*
 * Checks start-up as Android runs it. After boot, one MotoCareStartTrigger row is stored, and
 * every listed trigger is named in an init reply and has rows of its own. A second test writes
 * event log entries under three tags and checks that only the two watched tags are stored, with
 * their text form-encoded.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.EventLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    // SdCardTrigger registers only when a removable volume is mounted, and TelephonyTriggers
    // answers from the phone listener's first callbacks (CompanionTest).
    private static final String[] TRIGGERS = {"ScreenTrigger", "ChargerTrigger", "GpsTrigger", "DockTrigger",
            "FsFullTrigger", "SlideUnlockTrigger", "AccessoryTrigger", "AccountTrigger",
            "PairingTrigger", "OrientationTrigger", "HardKeyboardTrigger", "MidnightAlarmTrigger", "AppUsageAlarmTrigger", "HourlyAlarmTrigger",
            "FreeWifiTrigger", "BatteryLevelTrigger", "BatteryLowTrigger", "HardkeyTrigger", "PackageInfoTrigger", "WifiHotSpotTrigger",
            "WifiStateTrigger", "BootCompleteTrigger", "BuildVersionTrigger", "ShutdownTrigger", "ConnectivityTrigger", "EventLogTrigger"};

    @Test
    public void bootStartsTheServiceAndEveryTriggerAnswersInit() {
        AndroidHost host = new AndroidHost().boot();

        // Exactly one start row is stored for the boot.
        assertEquals(1, host.triggers("MotoCareStartTrigger").size());
        String replies = host.triggers("InitReplyTrigger").toString();
        for (String name : TRIGGERS) {
            // Each listed trigger must be named in some init reply and also have at least one row
            // under its own name.
            assertTrue(name, replies.contains("trigger=" + name));
            assertTrue(name, !host.triggers(name).isEmpty());
        }
        List<String> boot = host.triggers("BootCompleteTrigger");
        // The init reply and the boot intent the service sends once it is up.
        assertEquals(2, boot.size());
        // matches() needs the whole row to fit; the trailing .* allows further fields after java.
        assertTrue(boot.get(1), boot.get(1).matches("BootCompleteTrigger elapesedboot=\\d+ java=\\d+.*"));
    }

    @Test
    public void eventLogEntriesOfTheWatchedTagsAreStored() {
        AndroidHost host = new AndroidHost().boot();
        // Tags 1000301 and 1000302 are watched and stored as evtype mm and mmlog; 1000303 is not
        // watched.
        EventLog.writeEvent(1000301, "camera start");
        EventLog.writeEvent(1000302, "video=1");
        EventLog.writeEvent(1000303, "not watched");
        EventLog.writeEvent(1000301, "café");

        host.broadcast(new Intent("com.motorola.motocare.testintent"));
        // The event log reader runs on a plain thread, so settleAfter waits 500 ms before the rows
        // are read.
        host.settleAfter(500);

        String rows = host.triggers("EventLogTrigger").toString();
        // Data is form-encoded: a space becomes '+', '=' becomes %3D, and é becomes its UTF-8
        // bytes %C3%A9.
        assertTrue(rows, rows.contains("evdata=camera+start evtype=mm"));
        assertTrue(rows, rows.contains("evdata=video%3D1 evtype=mmlog"));
        assertTrue(rows, rows.contains("evdata=caf%C3%A9 evtype=mm"));
        // No row holds the text of the unwatched entry.
        assertTrue(rows, !rows.contains("watched"));
    }
}
