/*
 * Boots the app through AndroidHost and checks what triggers store and what actions and reports
 * publish as checkin events, faking system data with Robolectric shadows: an SMS cursor, a storage
 * volume, Wi-Fi scans, an installed package and traffic counters. Reports publish when the
 * midnight alarm fires, and host.checkins selects published events by their leading text. One test
 * sets a private time field of FreeWifiTrigger, found in the service's trigger list, by
 * reflection. The last test calls SystemUtils.numberOfCores directly.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.text.SpannedString;

import com.motorola.motocare.trigger.FreeWifiTrigger;
import com.motorola.motocare.util.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stored rows and published events of the SMS and calls action, the build, hard key, SD card, open
 * Wi-Fi and package triggers and the data sizes report, each through the app as Android runs it;
 * and the count of CPU cores.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersAndReportsTest {

    @Test
    public void smsCallsActionIsThisAppsClassAndItsReportPublishesItsRow() {
        AndroidHost host = new AndroidHost().boot();
        RoboCursor sent = new RoboCursor();
        // Three rows in the sent-SMS cursor give smsmo=3. No other SMS cursor is set, and smsmt
        // stays 0.
        sent.setResults(new Object[][] {{1}, {2}, {3}});
        shadowOf(host.app.getContentResolver()).setCursor(Uri.parse("content://sms/sent"), sent);

        host.fireAlarm("MidnightAlarmTrigger");

        assertEquals(Arrays.asList("[SMS;smsmo=3;smsmt=0;]"), host.actions("SmsCallsAction"));
        assertTrue(host.requests(Manifest.permission.READ_CONTACTS));
        List<String> events = host.checkins("MOT_DEVICE_STATS: [ID=SMSCalls;");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("smsmo=3;smsmt=0;"));
    }

    @Test
    public void newBuildIdIsStoredOncePerBuild() {
        AndroidHost host = new AndroidHost().boot();
        // The init row and the new build id make two rows, and booting again on the same build
        // adds none.
        assertEquals(2, host.triggers("BuildVersionTrigger").size());
        host.boot();
        assertEquals(2, host.triggers("BuildVersionTrigger").size());
    }

    @Test
    public void cameraAndVolumeKeysAreStoredAndTheFirstAfterBootIsReported() {
        AndroidHost host = new AndroidHost().boot();
        host.broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        // A rise from 5 to 6 stores VUP, and the fall back stores VDN.
        host.broadcast(volume(5, 6));
        host.broadcast(volume(6, 5));
        assertEquals(Arrays.asList("HardkeyTrigger null", "HardkeyTrigger key=CAM", "HardkeyTrigger key=VUP",
                "HardkeyTrigger key=VDN"),
                host.triggers("HardkeyTrigger"));
        host.fireAlarm("MidnightAlarmTrigger");
        List<String> events = host.checkins("MOT_CA_STATS_L2: [ID=DC_HK;");
        // Three events are published for the three key presses, the first ending with the camera
        // key.
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).endsWith(";key=CAM;]"));
    }

    /**
     * The volume action and its extras are given as literal strings. The trigger compares the
     * previous value with the new one.
     */
    private static Intent volume(int from, int to) {
        return new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", from)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", to);
    }

    @Test
    public void sharedSdCardIsStored() {
        File path = new File("/storage/1234-5678");
        AndroidHost host = new AndroidHost();
        // A removable, mounted volume registered before boot. The MEDIA_SHARED intent's data URI
        // points at the same path.
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("public:1", path, "SD card", UserHandle.SYSTEM, "mounted")
                        .setIsRemovable(true).build());
        host.boot();
        host.broadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.fromFile(path)));
        String rows = host.triggers("SdCardTrigger").toString();
        assertTrue(rows, rows.contains("sdCardState=shared"));
    }

    @Test
    public void eachOfTheFiveMostSeenOpenNetworksIsStored() throws Exception {
        AndroidHost host = new AndroidHost().boot();
        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        // Six open networks are seen first. The second scan swaps f for a WPA2 network, so only a
        // to e are open in both.
        shadowOf(wifi).setScanResults(scan("a", "b", "c", "d", "e", "f"));
        host.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The app reads the wall clock, which Robolectric does not move: start its window 2 h back.
        Object trigger = null;
        // Walks the service's mTriggers list, keeping the FreeWifiTrigger found.
        for (Object item : (List<?>) field(host.service(), "mTriggers").get(host.service())) {
            trigger = item instanceof FreeWifiTrigger ? item : trigger;
        }
        field(trigger, "mWifiLogTime").setLong(trigger, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        shadowOf(wifi).setScanResults(scan("a", "b", "c", "d", "e", "secured"));
        host.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        TreeSet<String> stored = new TreeSet<String>(host.triggers("FreeWifiTrigger"));
        // The init row is dropped so only network rows are compared, and the set ignores their
        // order.
        stored.remove("FreeWifiTrigger null");
        assertEquals(new TreeSet<String>(Arrays.asList("FreeWifiTrigger ql=VST wf=a", "FreeWifiTrigger ql=VST wf=b",
                "FreeWifiTrigger ql=VST wf=c", "FreeWifiTrigger ql=VST wf=d", "FreeWifiTrigger ql=VST wf=e")), stored);
    }

    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the owner's own class, not its superclasses.
        // setAccessible lets the test read and write private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static List<ScanResult> scan(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // Only the network named "secured" has a WPA2 capability. All the others are open and
            // share a level of -50.
            result.capabilities = ssid.equals("secured") ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]";
            result.level = -50;
            results.add(result);
        }
        return results;
    }

    @Test
    public void packageWithASpacedVersionNameIsStored() {
        AndroidHost host = new AndroidHost().boot();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.beta";
        info.versionName = "1.2 (beta)";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // A styled label is a CharSequence but not a String.
        info.applicationInfo.nonLocalizedLabel = new SpannedString("Beta App");
        shadowOf(host.app.getPackageManager()).installPackage(info);
        // The added row holds the label, the form-encoded version name and st=0. The removed row
        // holds st=2.
        host.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.beta")));
        host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta")));
        String rows = host.triggers("PackageInfoTrigger").toString();
        // avn shows the form encoding: the space becomes +, and the parentheses become %28 and
        // %29.
        assertTrue(rows, rows.contains("an=Beta+App au=0 avc=0 avn=1.2+%28beta%29 name=com.example.beta st=0"));
        assertTrue(rows, rows.contains("name=com.example.beta st=2"));
    }

    @Test
    public void dataSizesStartOverAtBoot() {
        AndroidHost host = new AndroidHost();
        // Unplugged before boot, so the charger starts off.
        host.app.sendStickyBroadcast(battery(0));
        host.boot();
        ShadowTrafficStats.setMobileRxPackets(1000);
        ShadowTrafficStats.setTotalRxPackets(3000);
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After a reboot the report takes a new baseline, so the charger window adds nothing.
        host.boot();
        ShadowTrafficStats.setMobileRxPackets(1500);
        ShadowTrafficStats.setTotalRxPackets(3500);
        // Plugging in after the second boot opens a charger window. The counters stay at 1500
        // until the midnight report, and the 1000 seen before the reboot is not carried over.
        host.app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.fireAlarm("MidnightAlarmTrigger");

        List<String> events = host.checkins("MOT_DEVICE_STATS_CHG: [ID=DataSizes;");
        // Exactly one DataSizes event is published, with a mobile received count of 0.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains(";mobile_pkt_rx=0;"));
    }

    private static Intent battery(int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void numberOfCoresCountsTheCpuList() {
        // A range lo-hi counts hi-lo+1 cores and a single number counts 1, so "0-7" gives 8 and
        // "0-3,5" gives 4+1 = 5.
        assertEquals(8, SystemUtils.numberOfCores("0-7"));
        assertEquals(1, SystemUtils.numberOfCores("0"));
        assertEquals(5, SystemUtils.numberOfCores("0-3,5"));
    }
}
