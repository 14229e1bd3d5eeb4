/*
 * Watches wired headset plugs and Bluetooth headset and link changes, turns each one into a
 * trigger broadcast carrying this class's name, and sends it under the INTERNAL_ACTION permission.
 * Nothing is reported until an INTENT_TRIGGER_INIT broadcast arrives. The receiver answers that
 * broadcast with an INIT_REPLY carrying its name and time, and from then on it handles accessory
 * events. handleAccessoryIntent works out an accessory label and an on or off state, using
 * BluetoothDeviceInfo to describe the remote device and BtServiceBuilder to list its services, and
 * drops any event where the state stays unknown. unregister clears the initialized flag, so a new
 * registration waits for another init.
 */
package com.motorola.motocare.trigger;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.ReflectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccessoryTrigger extends BackgroundReceiver implements
        InternalTrigger {
    public static final String TRIGGER_NAME = AccessoryTrigger.class
            .getSimpleName();

    /**
     * False until the init broadcast is seen; accessory intents received while it is false are
     * ignored.
     */
    private boolean mInitialized = false;

    @Override
    public void register(Context context) {
        // One filter covers both the init request and all four accessory actions, so this single
        // receiver handles both kinds.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
        // Reset so that after a later register, events are ignored again until the next init
        // broadcast.
        mInitialized = false;
    }

    @Override
    protected void onReceiveImpl(Context context, Intent intent,
            final long intentTime) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // An accessory action that arrives before init matches neither branch and is dropped.
        if (mInitialized
                && (action.equals(Intent.ACTION_HEADSET_PLUG)
                        || action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                        || action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) 
                        || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))) {
            handleAccessoryIntent(context, intent, intentTime);
        } else if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
            // The reply carries this trigger's name and the received intent time, and only holders
            // of the internal permission receive it; the flag is set after sending.
            Intent reply = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
            reply.putExtra("TRIGGER_NAME",
                    TRIGGER_NAME);
            reply.putExtra("TRIGGER_TIME",
                    intentTime);
            context.sendBroadcast(reply, "com.motorola.motocare.INTERNAL_ACTION");
            mInitialized = true;
        }
    }

    /**
     * Builds state, accessory, name, service and mic from the intent; mic stays "0" for Bluetooth
     * events because only wired plugs fill it.
     */
    private static void handleAccessoryIntent(Context context, Intent intent,
            long intentTime) {
        String state = null;
        String accessory = null;
        String name = null;
        String service = null;
        String mic = "0";

        String action = intent.getAction();
        String motoAction = "com.motorola.motocare.INTENT_TRIGGER";
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            int plugState = intent.getIntExtra("state", -1);
            accessory = intent.getStringExtra("name");
            int microphone = intent.getIntExtra("microphone", -1);
            mic = String.valueOf(microphone);
            // All three extras are required, and a missing one (read as -1 or null) drops the
            // event. For example, state 1, name "Headset" and microphone 1 give accessory
            // "Headset", state "on" and mic "1".
            if (plugState == -1 || accessory == null || microphone == -1) {
                return;
            }
            // A "No Device" name is reported under a readable label instead.
            if ("No Device".equals(accessory)) {
                accessory = "No Wired Headset";
            }
            // Only 0 means unplugged; any other value, such as 1 or 2, counts as plugged in.
            state = plugState == 0 ? "off" : "on";
        } else {
            BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
            // Drops the event when there is no device extra or the device reports no Bluetooth
            // class.
            if (!deviceInfo.parseIntent(intent)) {
                return;
            }
            accessory = deviceInfo.mAccessory;
            name = deviceInfo.mName;
            service = deviceInfo.mServiceClass;
            
            // Wearable headsets get a state only from CONNECTION_STATE_CHANGED, so their ACL
            // connect and disconnect events leave state null and are dropped below. Every other
            // class gets a state only from ACL events, and a headset connection change for such a
            // class returns here.
            if (isHeadsetDevice(deviceInfo)) {
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // Connecting and disconnecting values match no case and leave state null.
                    int connectState = intent.getIntExtra(
                            BluetoothHeadset.EXTRA_STATE, -1);
    
                    switch (connectState) {
                    case BluetoothHeadset.STATE_CONNECTED:
                        state = "on";
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        int prevState = intent.getIntExtra(
                                BluetoothHeadset.EXTRA_PREVIOUS_STATE,
                                -1);
                        // A disconnect is reported only when the previous state was connected or
                        // disconnecting, so a failed attempt (previous state connecting) is not
                        // recorded as off.
                        if (prevState == BluetoothHeadset.STATE_CONNECTED
                                || prevState == BluetoothHeadset.STATE_DISCONNECTING) {
                            state = "off";
                        }
                        break;
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                state = "on";
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                state = "off";
            } else {
                return;
            }
        }

        // Events whose state was never set, such as the headset cases above, stop here.
        if (accessory == null || state == null) {
            return;
        }

        // Wired events never set name or service, so both are sent as empty strings.
        if (name == null) {
            name = "";
        }

        if (service == null) {
            service = "";
        }

        try {
            Intent triggerIntent = new Intent(motoAction);
            triggerIntent.putExtra(
                    "TRIGGER_NAME", TRIGGER_NAME);
            triggerIntent.putExtra(
                    "TRIGGER_TIME", intentTime);

            Bundle values = new Bundle();
            // accessory, state and name are URL-encoded as UTF-8, so a device named "My Car" is
            // sent as "My+Car". service and mic are sent as they are: comma-joined constant names
            // and a number.
            values.putString("accessory",
                    URLEncoder.encode(accessory, "UTF-8"));
            values.putString("state", URLEncoder.encode(state, "UTF-8"));
            values.putString("name", URLEncoder.encode(name, "UTF-8"));
            values.putString("service", service);
            values.putString("mic", mic);
            triggerIntent.putExtra(
                    "TRIGGER_STATES", values);
            // Only receivers holding the internal permission get the trigger.
            context.sendBroadcast(triggerIntent,
                    "com.motorola.motocare.INTERNAL_ACTION");
        } catch (UnsupportedEncodingException e) {
            // Should not happen.
        }
    }

    /**
     * Only the wearable-headset class counts here; headphones and hands-free classes take the ACL
     * branch instead.
     */
    private final static boolean isHeadsetDevice(BluetoothDeviceInfo deviceInfo) {
        return (deviceInfo.mDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
    }

    /**
     * Describes the remote Bluetooth device for one event and is filled by parseIntent; after a
     * true return, none of its string fields is null.
     */
    private static class BluetoothDeviceInfo {
        int mDeviceClass;
        String mAccessory;
        String mName;
        String mServiceClass;
        /**
         * Built the first time the default branch runs and shared by all instances after that.
         */
        static ReflectionUtils.IntegerReflectionMapper sMapper = null;

        /**
         * Returns false when the intent has no device or the device reports no class, and in that
         * case the fields may be only partly filled and should not be read.
         */
        final boolean parseIntent(Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return false;
            }

            // The device name may be null here; it is replaced with "" at the end.
            mName = device.getName();
            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass == null) {
                return false;
            }

            // Services are listed in the order of these calls: a class with AUDIO and TELEPHONY
            // yields "AUDIO,TELEPHONY", and a class with none yields "".
            BtServiceBuilder builder = new BtServiceBuilder(btClass);
            builder.checkService(BluetoothClass.Service.AUDIO, "AUDIO");
            builder.checkService(BluetoothClass.Service.CAPTURE, "CAPTURE");
            builder.checkService(BluetoothClass.Service.INFORMATION, "INFORMATION");
            builder.checkService(BluetoothClass.Service.LIMITED_DISCOVERABILITY, 
                    "LIMITED_DISCOVERABILITY");
            builder.checkService(BluetoothClass.Service.NETWORKING, "NETWORKING");
            builder.checkService(BluetoothClass.Service.OBJECT_TRANSFER, 
                    "OBJECT_TRANSFER");
            builder.checkService(BluetoothClass.Service.POSITIONING, "POSITIONING");
            builder.checkService(BluetoothClass.Service.RENDER, "RENDER");
            builder.checkService(BluetoothClass.Service.TELEPHONY, "TELEPHONY");
            mServiceClass = builder.toString();

            mDeviceClass = btClass.getDeviceClass();

            // Each known device class constant is reported as text matching its own constant name.
            switch (mDeviceClass) {
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                mAccessory = "AUDIO_VIDEO_CAMCORDER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                mAccessory = "AUDIO_VIDEO_CAR_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                mAccessory = "AUDIO_VIDEO_HANDSFREE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                mAccessory = "AUDIO_VIDEO_HEADPHONES";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                mAccessory = "AUDIO_VIDEO_HIFI_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                mAccessory = "AUDIO_VIDEO_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                mAccessory = "AUDIO_VIDEO_MICROPHONE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                mAccessory = "AUDIO_VIDEO_PORTABLE_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                mAccessory = "AUDIO_VIDEO_SET_TOP_BOX";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                mAccessory = "AUDIO_VIDEO_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                mAccessory = "AUDIO_VIDEO_VCR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                mAccessory = "AUDIO_VIDEO_VIDEO_CAMERA";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                mAccessory = "AUDIO_VIDEO_VIDEO_CONFERENCING";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                mAccessory = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                mAccessory = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                mAccessory = "AUDIO_VIDEO_VIDEO_MONITOR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                mAccessory = "AUDIO_VIDEO_WEARABLE_HEADSET";
                break;
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                mAccessory = "COMPUTER_DESKTOP";
                break;
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                mAccessory = "COMPUTER_HANDHELD_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                mAccessory = "COMPUTER_LAPTOP";
                break;
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                mAccessory = "COMPUTER_PALM_SIZE_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_SERVER:
                mAccessory = "COMPUTER_SERVER";
                break;
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                mAccessory = "COMPUTER_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                mAccessory = "COMPUTER_WEARABLE";
                break;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                mAccessory = "HEALTH_BLOOD_PRESSURE";
                break;
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                mAccessory = "HEALTH_DATA_DISPLAY";
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                mAccessory = "HEALTH_GLUCOSE";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                mAccessory = "HEALTH_PULSE_OXIMETER";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                mAccessory = "HEALTH_PULSE_RATE";
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                mAccessory = "HEALTH_THERMOMETER";
                break;
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                mAccessory = "HEALTH_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                mAccessory = "HEALTH_WEIGHING";
                break;
            case BluetoothClass.Device.PHONE_CELLULAR:
                mAccessory = "PHONE_CELLULAR";
                break;
            case BluetoothClass.Device.PHONE_CORDLESS:
                mAccessory = "PHONE_CORDLESS";
                break;
            case BluetoothClass.Device.PHONE_ISDN:
                mAccessory = "PHONE_ISDN";
                break;
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                mAccessory = "PHONE_MODEM_OR_GATEWAY";
                break;
            case BluetoothClass.Device.PHONE_SMART:
                mAccessory = "PHONE_SMART";
                break;
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                mAccessory = "PHONE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_CONTROLLER:
                mAccessory = "TOY_CONTROLLER";
                break;
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                mAccessory = "TOY_DOLL_ACTION_FIGURE";
                break;
            case BluetoothClass.Device.TOY_GAME:
                mAccessory = "TOY_GAME";
                break;
            case BluetoothClass.Device.TOY_ROBOT:
                mAccessory = "TOY_ROBOT";
                break;
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                mAccessory = "TOY_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_VEHICLE:
                mAccessory = "TOY_VEHICLE";
                break;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                mAccessory = "WEARABLE_GLASSES";
                break;
            case BluetoothClass.Device.WEARABLE_HELMET:
                mAccessory = "WEARABLE_HELMET";
                break;
            case BluetoothClass.Device.WEARABLE_JACKET:
                mAccessory = "WEARABLE_JACKET";
                break;
            case BluetoothClass.Device.WEARABLE_PAGER:
                mAccessory = "WEARABLE_PAGER";
                break;
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                mAccessory = "WEARABLE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                mAccessory = "WEARABLE_WRIST_WATCH";
                break;
            default:
                // Unknown device class; look up its name by reflection.
                if (sMapper == null) {
                    sMapper = new ReflectionUtils.IntegerReflectionMapper(
                            BluetoothClass.Device.class, "");
                }
                mAccessory = sMapper.map(mDeviceClass);
                break;
            }

            // If reflection didn't work either, set to empty.
            if (mAccessory == null) {
                mAccessory = "";
            }

            // Clear all of the null values.
            if (mName == null) {
                mName = "";
            }

            if (mServiceClass == null) {
                mServiceClass = "";
            }

            return true;
        }
    }

    /**
     * Joins the names of the services a Bluetooth class reports into one comma-separated string.
     */
    private static class BtServiceBuilder {
        private final BluetoothClass mBtClass;
        private StringBuilder mStringBuilder;
        /**
         * Set once the first name is appended, so a comma goes only between names and never before
         * the first one.
         */
        private boolean mHasData;

        BtServiceBuilder(BluetoothClass btClass) {
            mBtClass = btClass;
            mStringBuilder = new StringBuilder();
        }

        final void checkService(int serviceCheck, String serviceName) {
            if (mBtClass.hasService(serviceCheck)) {
                if (mHasData) {
                    mStringBuilder.append(',');
                } else {
                    mHasData = true;
                }
                mStringBuilder.append(serviceName);
            }
        }

        @Override
        public final String toString() {
            return mStringBuilder.toString();
        }
    }
}
