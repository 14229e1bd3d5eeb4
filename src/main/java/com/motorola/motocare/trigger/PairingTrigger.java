/*
 * Reports the outcome of Bluetooth pairing attempts as internal triggers. Bond state changes are
 * ignored until the init broadcast has been answered, which sets mInitialized, and unregister
 * clears it again. handleBluetoothPairingIntent tracks the bonding phase in mPairingInProgress.
 * When that phase ends in bonded or none, it builds a bundle from the device's name, device class
 * and services through getBtStates and adds a success flag. The two static mappers turn Bluetooth
 * class numbers into text for that bundle.
 */
package com.motorola.motocare.trigger;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReflectionUtils;

public class PairingTrigger extends BackgroundReceiver implements InternalTrigger {

    public static final String TRIGGER_NAME = PairingTrigger.class.getSimpleName();

    /**
     * Set by a BOND_BONDING event and cleared when the attempt ends, so a bonded or none state is
     * reported only if bonding was seen first.
     */
    private boolean mPairingInProgress;

    private static final ReflectionUtils.IntegerReflectionMapper sDeviceMap = new ReflectionUtils.IntegerReflectionMapper(
            BluetoothClass.Device.class, "");

    private static final ReflectionUtils.IntegerReflectionMapper sServiceMap = new ReflectionUtils.IntegerReflectionMapper(
            BluetoothClass.Service.class, "");

    private boolean mInitialized = false;

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
        mInitialized = false;
    }

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeMs) {
        if (intent != null) {
            String action = intent.getAction();
            // Until the init reply has been sent, bond changes match neither branch and are
            // dropped.
            if (mInitialized && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                handleBluetoothPairingIntent(context, intent, timeMs);
            } else if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
                Intent trigger = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
                trigger.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                trigger.putExtra("TRIGGER_TIME", timeMs);
                context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
                // Set after the reply is sent, so bond events that arrive from now on are
                // reported.
                mInitialized = true;
            }
        }
    }

    private void handleBluetoothPairingIntent(Context context, Intent intent, long timeMs) {
        boolean sendResult = false;
        // A missing bond state reads as -1, which is logged as invalid and sends nothing.
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        int success = 0;
        // Example: BONDING then BONDED sends su "1", and BONDING then NONE sends su "0". BONDED
        // with no BONDING before it sends nothing.
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                if (mPairingInProgress) {
                    sendResult = true;
                    success = 1;
                    mPairingInProgress = false;
                }
                break;
            case BluetoothDevice.BOND_BONDING:
                mPairingInProgress = true;
                break;
            case BluetoothDevice.BOND_NONE:
                if (mPairingInProgress) {
                    sendResult = true;
                    mPairingInProgress = false;
                }
                break;
            default:
                Log.e("MC_PairingTrigger", "Pairing state is invalid: " + bondState);
        }
        if (sendResult) {
            BluetoothDevice btDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Bundle states = getBtStates(btDevice);
            // An empty bundle means the device or its class could not be read. The attempt is then
            // used up with no broadcast, because the in-progress flag was already cleared.
            if (!states.isEmpty()) {
                states.putString("su", Integer.toString(success));
                Intent trigger = new Intent("com.motorola.motocare.INTENT_TRIGGER");
                trigger.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                trigger.putExtra("TRIGGER_TIME", timeMs);
                trigger.putExtra("TRIGGER_STATES", states);
                context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }

    /**
     * Returns an empty bundle when the device or its class is null, and otherwise exactly the
     * name, accessory and service entries.
     */
    private static Bundle getBtStates(BluetoothDevice btDevice) {
        Bundle bluetoothBundle = new Bundle();
        if (btDevice == null) {
            Log.e("MC_PairingTrigger", "Unable to parse bluetooth device from intent.");
        } else {
            BluetoothClass btClass = btDevice.getBluetoothClass();
            if (btClass == null) {
                Log.e("MC_PairingTrigger", "Unable to get bluetooth class.");
            } else {
                String name = btDevice.getName();
                String accessory = null;
                String service = null;

                if (name == null) {
                    name = "";
                }

                int deviceKey = btClass.getDeviceClass();
                accessory = sDeviceMap.map(deviceKey);
                // The literal text "null" is sent when the device has none of the mapped services.
                service = "null";
                StringBuilder serviceList = new StringBuilder();
                // Every number known to the service mapper is tested against the class. Example:
                // matches A and B build "A,B,", and the trailing comma is then removed to give
                // "A,B".
                for (Integer key: sServiceMap.getNumbers()) {
                    if (btClass.hasService(key)) {
                        serviceList.append(sServiceMap.map(key)).append(",");
                    }
                }
                if (serviceList.length() > 0) {
                    serviceList.deleteCharAt(serviceList.length() - 1);
                    service = serviceList.toString();
                }
                // The name and accessory are URL-encoded, with a null name already turned into
                // empty text. The service list is sent as built.
                bluetoothBundle.putString("name", MotoCareTextUtils.getUrlEncodedString(name));
                bluetoothBundle.putString("accessory",
                        MotoCareTextUtils.getUrlEncodedString(accessory));
                bluetoothBundle.putString("service", service);
            }
        }
        return bluetoothBundle;
    }
}
