/*
 * Drives each device trigger with the system broadcasts and sticky intents Android sends, then
 * checks the rows each trigger stores, read back as "Name state" strings through AndroidHost. Each
 * test boots the host, which gives the first row of every list checked here, then broadcasts or
 * posts sticky intents, and compares one trigger's full list of rows with assertRows. Sticky
 * intents go through sticky(), which sends them as the app and then settles the host before the
 * next step. Small static builders make the battery, GPS, dock, headset, Bluetooth and bond
 * intents that the tests share.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import com.motorola.motocare.trigger.AccountTrigger;
import com.motorola.motocare.util.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;

/** The device triggers, each started by the system broadcast Android sends, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTriggersTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own host and
     * no rows carry over from another test.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void screenOnOff() {
        // The init row reads the screen as on, so the expected rows are on, off, on.
        host.boot().broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertRows("ScreenTrigger", "scrst=1", "scrst=0", "scrst=1");
    }

    @Test
    public void chargerPlugUnplug() {
        // The battery intent is posted sticky before boot so the charger's init row reads
        // plugged=0. The POWER_ broadcasts carry no extras, so each new plug state is posted
        // sticky first: BATTERY_PLUGGED_AC (1) gives plugged=1.
        sticky(battery(50, 0));
        host.boot();
        sticky(battery(50, BatteryManager.BATTERY_PLUGGED_AC));
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        sticky(battery(50, 0));
        host.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertRows("ChargerTrigger", "plugged=0", "plugged=1", "plugged=0");
    }

    @Test
    public void batteryChanged() {
        // No battery intent exists at boot, so the init row is "null". The sticky intent sent
        // afterwards is stored with all four extras, keys in alphabetical order.
        host.boot();
        sticky(battery(49, 0));
        assertRows("BatteryLevelTrigger", "null", "level=49 plugged=0 temperature=250 voltage=4000");
    }

    @Test
    public void batteryLow() {
        host.boot().broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // No battery file under /sys here: the level read is -1.
        assertRows("BatteryLowTrigger", "null", "level=-1");
    }

    @Test
    public void gpsOnOff() {
        // Before any GPS broadcast, init cannot tell the setting and stores "unknown". Later rows
        // take the "enabled" extra.
        host.boot().broadcast(gps(true));
        host.broadcast(gps(false));
        assertRows("GpsTrigger", "gps_enabled=unknown", "gps_enabled=true", "gps_enabled=false");
    }

    /** Init reads the sticky dock state; on undock "ty" keeps the dock just left. */
    @Test
    public void dock() {
        // Posted before boot, so init stores st=1 ty=desk.
        sticky(dockEvent(Intent.EXTRA_DOCK_STATE_DESK));
        host.boot();
        sticky(dockEvent(Intent.EXTRA_DOCK_STATE_UNDOCKED));
        // st is 1 for a docked state and 0 for undocked. The car dock gives ty=car.
        sticky(dockEvent(Intent.EXTRA_DOCK_STATE_CAR));
        assertRows("DockTrigger", "st=1 ty=desk", "st=0 ty=desk", "st=1 ty=car");
    }

    @Test
    public void storageLowOk() {
        // registerStats takes block counts (total 1000, free 400, available 300). am is the 300
        // available blocks and tm the 1000 total blocks, so the free count never shows in a row.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        // No sticky storage-low intent exists at boot, so init stores fl=0. LOW sets fl=1 and OK
        // sets it back to 0.
        host.boot().broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        host.broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        // Rows hold sizes in bytes, so each block count is multiplied by BLOCK_SIZE.
        String am = "am=" + 300 * ShadowStatFs.BLOCK_SIZE;
        String tm = " tm=" + 1000 * ShadowStatFs.BLOCK_SIZE;
        assertRows("FsFullTrigger", am + " fl=0" + tm, am + " fl=1" + tm, am + " fl=0" + tm);
    }

    @Test
    public void unlock() {
        // User present stores a row with no state, the same as the init row.
        host.boot().broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertRows("SlideUnlockTrigger", "null", "null");
    }

    @Test
    public void headsetAndBluetoothAccessory() {
        // Wired plug with state 1 and microphone 1 gives accessory=Headset, mic=1 and state=on. It
        // has no Bluetooth name or service.
        host.boot().broadcast(headset(1, "Headset", 1));
        // The class packs a device class with a service bit, and the row names each of them.
        // Bluetooth rows have mic=0, and the name is form-encoded in UTF-8: the space becomes +
        // and ï becomes %C3%AF.
        host.broadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car Kït",
                BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE | BluetoothClass.Service.AUDIO)));
        assertRows("AccessoryTrigger", "null",
                "accessory=Headset mic=1 name=null service=null state=on",
                "accessory=AUDIO_VIDEO_HANDSFREE mic=0 name=Car+K%C3%AFt service=AUDIO state=on");
    }

    @Test
    public void accountsChanged() {
        host.boot();
        // Added after boot, so the account appears only in the row stored for the accounts-changed
        // broadcast.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("me@example.com", "com.example"));
        host.broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        List<String> rows = host.triggers("AccountTrigger");
        // The last row is the one stored for the broadcast.
        String state = rows.get(rows.size() - 1);
        // The state ends with "accounts=" followed by a serialized AccountInfo array. Adding 9,
        // the length of "accounts=", hands only the payload to deSerialize.
        AccountTrigger.AccountInfo[] accounts = (AccountTrigger.AccountInfo[]) Serializer.deSerialize(
                state.substring(state.indexOf("accounts=") + 9));
        assertEquals(1, accounts.length);
        assertEquals("me@example.com com.example", accounts[0].mName + " " + accounts[0].mType);
    }

    @Test
    public void bluetoothPairing() {
        host.boot();
        // The watch class has no service bits, so service=null. Only the BONDING then BONDED pair
        // stores a row, with su=1.
        BluetoothDevice watch = device("Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        host.broadcast(bond(watch, BluetoothDevice.BOND_BONDING));
        host.broadcast(bond(watch, BluetoothDevice.BOND_BONDED));
        assertRows("PairingTrigger", "null", "accessory=WEARABLE_WRIST_WATCH name=Watch service=null su=1");
    }

    /** IntentSaveTrigger copies the extras as they are: a missing one is left out (all, if none came), a bad value rejects the trigger. */
    @Test
    public void intentSaveTriggerExtras() {
        host.boot();
        // A String with a space where an int level is expected is a bad value, so this broadcast
        // stores nothing. The second "null" comes from the extra-less intent that follows.
        sticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, "4 8"));
        sticky(new Intent(Intent.ACTION_BATTERY_CHANGED));
        sticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 48));
        assertRows("BatteryLevelTrigger", "null", "null", "level=48");
    }

    /** Charger, GPS, dock and storage store a row only when their state changes; init reads the sticky state. */
    @Test
    public void repeatedStatesStoreNoRow() {
        // Each state is posted sticky before boot so init already holds it. The matching repeats
        // that follow store nothing.
        sticky(battery(50, BatteryManager.BATTERY_PLUGGED_USB));
        sticky(dockEvent(Intent.EXTRA_DOCK_STATE_DESK));
        sticky(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // POWER_CONNECTED while plugged=2 (USB) is already known adds no charger row.
        host.boot().broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Init says unknown, so the first false is a change and the second is not.
        host.broadcast(gps(false));
        host.broadcast(gps(false));
        sticky(dockEvent(Intent.EXTRA_DOCK_STATE_DESK));
        // A dock event without its dock state extra adds no row either.
        sticky(new Intent(Intent.ACTION_DOCK_EVENT));
        host.broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertRows("ChargerTrigger", "plugged=2");
        assertRows("GpsTrigger", "gps_enabled=unknown", "gps_enabled=false");
        assertRows("DockTrigger", "st=1 ty=desk");
        // No StatFs stats are registered in this test, so both sizes read 0, while the sticky low
        // intent gives fl=1.
        assertRows("FsFullTrigger", "am=0 fl=1 tm=0");
    }

    /**
     * Wired headset: all three extras needed, "No Device" renamed. Wearable Bluetooth headsets count
     * only through headset connection changes, and a failed connection attempt is not reported.
     */
    @Test
    public void accessoryBranches() {
        // This plug lacks the "microphone" extra, so it stores no row.
        host.boot().broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h"));
        // A wired name of "No Device" is stored as "No Wired Headset", form-encoded.
        host.broadcast(headset(0, "No Device", 0));
        BluetoothDevice headset = device("Head", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        // An ACL connection of a wearable headset stores nothing, unlike the car kit above.
        host.broadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, headset));
        // DISCONNECTED after CONNECTING is a failed attempt and is not reported.
        host.broadcast(headsetState(headset, BluetoothHeadset.STATE_DISCONNECTED, BluetoothHeadset.STATE_CONNECTING));
        // CONNECTING to CONNECTED stores state=on. The next broadcast, CONNECTED to DISCONNECTED,
        // stores state=off.
        host.broadcast(headsetState(headset, BluetoothHeadset.STATE_CONNECTED, BluetoothHeadset.STATE_CONNECTING));
        host.broadcast(headsetState(headset, BluetoothHeadset.STATE_DISCONNECTED, BluetoothHeadset.STATE_CONNECTED));
        String wearable = "accessory=AUDIO_VIDEO_WEARABLE_HEADSET mic=0 name=Head service=null state=";
        assertRows("AccessoryTrigger", "null", "accessory=No+Wired+Headset mic=0 name=null service=null state=off",
                wearable + "on", wearable + "off");
    }

    /** Only a pairing that was in progress is reported: a failed one with su=0, a bond without BONDING not at all. */
    @Test
    public void pairingOutcomes() {
        host.boot();
        // Both set service bits are joined with a comma in the row: AUDIO,TELEPHONY.
        BluetoothDevice phone = device("P", BluetoothClass.Device.PHONE_SMART | BluetoothClass.Service.AUDIO
                | BluetoothClass.Service.TELEPHONY);
        // BONDED with no BONDING before it stores nothing.
        host.broadcast(bond(phone, BluetoothDevice.BOND_BONDED));
        host.broadcast(bond(phone, BluetoothDevice.BOND_BONDING));
        // BONDING then NONE is a failed pairing, stored with su=0.
        host.broadcast(bond(phone, BluetoothDevice.BOND_NONE));
        assertRows("PairingTrigger", "null", "accessory=PHONE_SMART name=P service=AUDIO,TELEPHONY su=0");
    }

    /**
     * Prefixes each expected state with the trigger name and a space to match host.triggers. The
     * whole list is compared in order, so an extra, missing or reordered row fails as well as a
     * wrong one.
     */
    private void assertRows(String trigger, String... states) {
        String[] rows = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            rows[i] = trigger + " " + states[i];
        }
        assertEquals(Arrays.asList(rows), host.triggers(trigger));
    }

    /**
     * Sends from the app context, then calls host.settle() so the delivery is processed before the
     * test's next step.
     */
    private void sticky(Intent intent) {
        host.app.sendStickyBroadcast(intent);
        host.settle();
    }

    /**
     * Temperature 250 and voltage 4000 appear verbatim in the stored row.
     */
    private static Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
    }

    /**
     * The GPS action and its "enabled" extra are given as literal strings.
     */
    private static Intent gps(boolean enabled) {
        return new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", enabled);
    }

    private static Intent dockEvent(int state) {
        return new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state);
    }

    private static Intent headset(int state, String name, int mic) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", name)
                .putExtra("microphone", mic);
    }

    /**
     * Every device shares one address. Only the name and class set on the shadow differ.
     */
    private static BluetoothDevice device(String name, int btClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(btClass));
        return device;
    }

    private static Intent bt(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * Carries both the new and the previous state, and the accessory trigger tells a failed
     * attempt from a disconnect by this pair.
     */
    private static Intent headsetState(BluetoothDevice device, int state, int previous) {
        return bt(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device)
                .putExtra(BluetoothHeadset.EXTRA_STATE, state).putExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, previous);
    }

    private static Intent bond(BluetoothDevice device, int state) {
        return bt(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }
}
