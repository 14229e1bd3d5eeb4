/*
 * Boots the app in Robolectric through AndroidHost and checks the trigger rows stored for system
 * broadcasts and alarms, and those of triggers announced by another app. That outside protocol
 * runs READY, then an INIT addressed to the named class, an INIT_REPLY, and then INTENT_TRIGGER
 * rows. The helpers ready, trigger and states build these intents under the shared action prefix
 * MC. Action rows are read back through the provider with column(), and some tests call
 * MotoCareService directly to check binding and the crash guard.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.data.MotoCareProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alarm, configuration, hotspot, Wi-Fi, shutdown and connectivity triggers, triggers sent by
 * other apps, binding and the crash guard, and TriggerManager's order and action-state rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAndAppTriggersTest {
    private static final String MC = "com.motorola.motocare.";
    private static final String OTHER_APP = "com.example.other";
    /**
     * Pre-incremented on each trigger() call, so every intent sent carries a distinct, rising
     * TRIGGER_TIME. It is static and starts from the wall clock.
     */
    private static long sTime = System.currentTimeMillis();

    @Test
    public void alarmTriggersAreScheduledAndStoredWhenFired() {
        AndroidHost host = new AndroidHost().boot();
        List<String> scheduled = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each scheduled alarm's saved intent action ends in a trigger class name, and the
            // part after the last dot is collected.
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            scheduled.add(action.substring(action.lastIndexOf('.') + 1));
            if (action.endsWith(".AppUsageAlarmTrigger")) {
                // 23:30 UTC, waking the device.
                assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
                // triggerAtTime modulo one day (86400000 ms) is the time of day: (23*60+30)*60000
                // = 84600000 ms.
                assertEquals((23 * 60 + 30) * 60000L, alarm.triggerAtTime % 86400000L);
            }
        }
        for (String name : new String[] {"HourlyAlarmTrigger", "AppUsageAlarmTrigger", "MidnightAlarmTrigger"}) {
            assertTrue(scheduled.contains(name));
            // Firing an alarm adds one row after its init row, and neither row has a state.
            host.fireAlarm(name);
            assertEquals(Arrays.asList(name + " null", name + " null"), host.triggers(name));
        }
    }

    @Test
    public void configurationChangeStoresOrientationAndHardKeyboard() {
        AndroidHost host = new AndroidHost();
        // Set before boot so init reads landscape (2) with the keyboard hidden.
        setConfiguration(host, Configuration.ORIENTATION_LANDSCAPE, Configuration.HARDKEYBOARDHIDDEN_YES);
        host.boot();
        setConfiguration(host, Configuration.ORIENTATION_PORTRAIT, Configuration.HARDKEYBOARDHIDDEN_NO);
        host.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));

        // The init reply holds the raw orientation, a change the mapped one (portrait 0).
        assertEquals(Arrays.asList("OrientationTrigger st=2", "OrientationTrigger st=0"),
                host.triggers("OrientationTrigger"));
        // hidden is the raw hardKeyboardHidden value: HARDKEYBOARDHIDDEN_YES is 2 and NO is 1.
        assertEquals(Arrays.asList("HardKeyboardTrigger hidden=2", "HardKeyboardTrigger hidden=1"),
                host.triggers("HardKeyboardTrigger"));
    }

    private static void setConfiguration(AndroidHost host, int orientation, int hardKeyboardHidden) {
        Resources res = host.app.getResources();
        // Copies the current configuration so only orientation and keyboard change, then pushes it
        // back through updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.orientation = orientation;
        config.hardKeyboardHidden = hardKeyboardHidden;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @Test
    public void hotspotTetheringIsStored() {
        AndroidHost host = new AndroidHost().boot();
        // A non-empty tether list stores on=1 with the interfaces. The empty one that follows
        // stores on=0 but keeps the earlier interfaces in "if".
        host.broadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("tetherArray", new ArrayList<String>(Arrays.asList("wlan0", "rndis0"))));
        host.broadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("tetherArray", new ArrayList<String>()));

        assertEquals(Arrays.asList("WifiHotSpotTrigger null", "WifiHotSpotTrigger if=wlan0,rndis0 on=1",
                "WifiHotSpotTrigger if=wlan0,rndis0 on=0"), host.triggers("WifiHotSpotTrigger"));
    }

    @Test
    public void wifiStateChangesAreStored() {
        AndroidHost host = new AndroidHost().boot();
        // WIFI_STATE_DISABLED stores st=0 and ENABLED stores st=1.
        host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));

        // The last state is kept in a static, so the init reply may already say 0.
        List<String> rows = host.triggers("WifiStateTrigger");
        assertEquals(Arrays.asList("WifiStateTrigger st=0", "WifiStateTrigger st=1"),
                rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void shutdownIsStoredAndFiresBatteryLevelAndCpuFreq() {
        AndroidHost host = new AndroidHost().boot();
        // The shutdown row is stored, and the two actions mapped to it run and appear in action
        // order.
        host.broadcast(new Intent(Intent.ACTION_SHUTDOWN));

        assertEquals(Arrays.asList("ShutdownTrigger null", "ShutdownTrigger null"), host.triggers("ShutdownTrigger"));
        assertEquals(Arrays.asList(MC + "action.BatteryLevelAction", MC + "action.CpuFreqAction"),
                column(host, "action", "trigger=? AND action IS NOT NULL", "ShutdownTrigger"));
    }

    @Test
    public void connectivityChangeIsStoredAfterStartingOffline() {
        AndroidHost host = new AndroidHost();
        // No active network and a sticky connectivity intent before boot, so the init row is
        // "null".
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.boot();
        // On a device the sticky intent's replay arrives after registerReceiver returns and is
        // skipped; Robolectric delivers it inside registerReceiver, so it is played here.
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A connected Wi-Fi network with no subtype name, hence cnsubtype=null. Only this change
        // stores a row, because the offline broadcast before it adds none.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Robolectric's NetworkInfo leaves the type name unset.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(Arrays.asList("ConnectivityTrigger null",
                "ConnectivityTrigger cndetailedstate=CONNECTED cnnetworkstate=CONNECTED cnsubtype=null cntype=WIFI"),
                host.triggers("ConnectivityTrigger"));
    }

    @Test
    public void triggersFromAnotherAppAreInitializedStoredAndReported() {
        AndroidHost host = new AndroidHost().boot();
        // Each OtherAppTrigger registers for INIT and sends READY in its constructor, so by the
        // next statement it has already answered its INIT.
        OtherAppTrigger settings = new OtherAppTrigger(host, "SettingsTrigger",
                states("key", "dtmf_tone", "keyNumber", "7", "value", "0"));
        new OtherAppTrigger(host, "PauseResumeTrigger",
                states("event", "am_resume_activity", "component", OTHER_APP + "/.Main", "sleep", "0"));
        new OtherAppTrigger(host, "ProcessKillTrigger",
                states("event", "am_kill", "process", OTHER_APP, "selectadj", "900", "reason", "empty"));

        // Exactly one INIT reached the settings trigger's class.
        assertEquals(1, settings.mInits);
        assertEquals(Arrays.asList("SettingsTrigger null", "SettingsTrigger key=dtmf_tone keyNumber=7 value=0"),
                host.triggers("SettingsTrigger"));
        // SettingsAction ran SettingsReport on the stored row: setting 7 is checked in with value 0.
        assertTrue(host.checkins("MOT_DEVICE_STATS_L1: [ID=SettingLogs").get(0).matches(".*\\[7;\\d+;0;]"));

        // The midnight reports publish the resume event as an "apres" entry, and the kill with its
        // process, adj 900 and reason.
        host.fireAlarm("MidnightAlarmTrigger");
        assertTrue(host.checkins("MOT_DEVICE_STATS_L2").toString().contains("[apres;"));
        assertTrue(host.checkins("MOT_DEVICE_STATS_MEM_E").toString().contains(";" + OTHER_APP + ";900;empty;]"));

        // A bad state or a bad name is rejected and not stored.
        host.broadcast(trigger("INTENT_TRIGGER", "SettingsTrigger", states("value", "a b")));
        host.broadcast(trigger("INTENT_TRIGGER_INIT_REPLY", "Bad.Name", null));
        assertEquals(2, host.triggers("SettingsTrigger").size());
        // Init replies are stored as InitReplyTrigger rows whose state is trigger=<name>, so a
        // count of 0 means this reply was rejected.
        assertEquals(0, column(host, "triggerState", "trigger=? AND triggerState=?", "InitReplyTrigger", "trigger=Bad.Name").size());
    }

    /** Stands for another app's trigger: announces itself, then answers the INIT addressed to it. */
    private static final class OtherAppTrigger extends BroadcastReceiver {
        private final String mName;
        private final Bundle mStates;
        /**
         * Counts INITs addressed to this trigger's class. The test expects one.
         */
        int mInits;

        OtherAppTrigger(AndroidHost host, String name, Bundle states) {
            mName = name;
            mStates = states;
            // Registers before announcing, so the INIT sent in answer to READY is already caught.
            host.app.registerReceiver(this, new IntentFilter(MC + "INTENT_TRIGGER_INIT"));
            host.broadcast(ready(name));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an INIT whose component names this trigger's full class, the one sent in READY,
            // is answered.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(OTHER_APP + "." + mName)) {
                mInits++;
                // The reply goes first, because rows are stored only after an init reply (see
                // triggersAreStoredOnlyBetweenInitReplyAndReady).
                context.sendBroadcast(trigger("INTENT_TRIGGER_INIT_REPLY", mName, null));
                context.sendBroadcast(trigger("INTENT_TRIGGER", mName, mStates));
            }
        }
    }

    @Test
    public void bindingReturnsTheMessengersBinder() throws Exception {
        AndroidHost host = new AndroidHost().boot();
        // onBind returns a Messenger's binder, whose interface descriptor is
        // android.os.IMessenger.
        assertEquals("android.os.IMessenger",
                host.service().onBind(new Intent(host.app, MotoCareService.class)).getInterfaceDescriptor());
    }

    @Test
    public void tooManyCrashesStopTheServiceAndRefuseBinding() {
        AndroidHost host = new AndroidHost().boot();
        CrashHandler handler = CrashGuard.getCrashHandler(host.app, "com.motorola.motocare");
        // Ten uncaught exceptions through the guard's handler trip it for the package.
        for (int i = 0; i < 10; i++) {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + i));
        }
        MotoCareService service = host.service();

        // Once the guard has tripped, onStartCommand returns START_NOT_STICKY and stops the
        // service, and onBind returns null.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(MC + "INTENT_START_MOTO_CARE"), 0, 99));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.onBind(new Intent(host.app, MotoCareService.class)));
    }

    @Test
    public void triggersAreStoredOnlyBetweenInitReplyAndReady() {
        AndroidHost host = new AndroidHost().boot();
        // Rows are stored only from an INIT_REPLY until READY. n=0 comes before any reply and n=2
        // after READY, so both are dropped. Each reply also stores a "null" row.
        host.broadcast(trigger("INTENT_TRIGGER", "LateTrigger", states("n", "0")));
        host.broadcast(trigger("INTENT_TRIGGER_INIT_REPLY", "LateTrigger", null));
        host.broadcast(trigger("INTENT_TRIGGER", "LateTrigger", states("n", "1")));
        host.broadcast(ready("LateTrigger"));
        host.broadcast(trigger("INTENT_TRIGGER", "LateTrigger", states("n", "2")));
        host.broadcast(trigger("INTENT_TRIGGER_INIT_REPLY", "LateTrigger", null));
        host.broadcast(trigger("INTENT_TRIGGER", "LateTrigger", states("n", "3")));

        assertEquals(Arrays.asList("LateTrigger null", "LateTrigger n=1", "LateTrigger null", "LateTrigger n=3"),
                host.triggers("LateTrigger"));
        // Both replies were kept as InitReplyTrigger rows.
        assertEquals(2, column(host, "triggerState", "trigger=? AND triggerState=?", "InitReplyTrigger", "trigger=LateTrigger").size());
    }

    @Test
    public void actionRowHoldsTheStatesOfTheTriggersMappedToIt() {
        AndroidHost host = new AndroidHost();
        // Unplugged before boot so the charger init reads plugged=0. The sticky change to 2 and
        // POWER_CONNECTED then store plugged=2 before the screen goes off.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        host.boot();
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        // TimeTrackAction is mapped to Hourly, Midnight, Screen and Charger; the alarms have no state.
        // The row holds the states before the screen went off: on (from init) and plugged in.
        assertEquals(Arrays.asList("scrst=1 plugged=2"), column(host, "previousState",
                "trigger=? AND action=?", "ScreenTrigger", MC + "action.TimeTrackAction"));
    }

    /** The given column of the ActionEventView rows selected, in action order. */
    private static List<String> column(AndroidHost host, String column, String selection, String... args) {
        // Sorted by actionId. The first column of each row is read as a string, and the cursor is
        // closed afterwards.
        Cursor c = host.app.getContentResolver().query(MotoCareProvider.ACTION_EVENT_URI, new String[] {column},
                selection, args, "actionId");
        List<String> result = new ArrayList<String>();
        while (c.moveToNext()) {
            result.add(c.getString(0));
        }
        c.close();
        return result;
    }

    private static Intent trigger(String action, String name, Bundle states) {
        // TRIGGER_STATES is put only when states are given, so init replies carry none.
        Intent intent = new Intent(MC + action).putExtra("TRIGGER_NAME", name).putExtra("TRIGGER_TIME", ++sTime);
        return states == null ? intent : intent.putExtra("TRIGGER_STATES", states);
    }

    private static Intent ready(String name) {
        // TRIGGER_FULL_CLASS is the class the INIT is later addressed to, which OtherAppTrigger
        // matches.
        return new Intent(MC + "INTENT_TRIGGER_READY").putExtra("TRIGGER_NAME", name)
                .putExtra("APP_PACKAGE", OTHER_APP).putExtra("TRIGGER_FULL_CLASS", OTHER_APP + "." + name);
    }

    /**
     * Arguments alternate key and value, so an odd count throws at keyValues[i + 1]. Every value
     * is stored as a String, even numbers such as "7".
     */
    private static Bundle states(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }
}
