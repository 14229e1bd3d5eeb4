/*
 * Turns phone service state, signal level and data connection changes into trigger broadcasts.
 * register listens only for the init request. The first init attaches a PhoneStateListener, and
 * each later init swaps in a fresh listener, which resets the remembered values. For each of the
 * three kinds, the listener keeps the last value it sent and sends nothing when that value
 * repeats. The first value sent after attaching uses the init reply action, and later values use
 * the plain trigger action. The listener sends through the application context saved by register,
 * and unregister detaches the listener and receiver before clearing that context.
 */
package com.motorola.motocare.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.motocare.system.MotoSystem;
import com.motorola.motocare.system.MotoTelephonyManager;
import com.motorola.motocare.util.InternalApiConstants;

public class TelephonyTriggers implements InternalTrigger {
    private static final String TAG = "MC_" + TelephonyTriggers.class.getSimpleName();

    /**
     * Application context kept so the listener callbacks, which get no context of their own, can
     * send broadcasts and query the internal api. unregister sets it to null.
     */
    private Context mContext;
    private TelephonyTriggerReceiver mReceiver;
    private TelephonyTriggerListener mPhoneStateListener;

    public TelephonyTriggers() {
    }

    public void register(Context context) {
        // Calling register a second time first tears down the earlier receiver and listener, so
        // only one of each stays attached.
        if (mReceiver != null) {
            unregister(context);
        }

        mContext = context.getApplicationContext();

        mReceiver = new TelephonyTriggerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        context.registerReceiver(mReceiver, filter);
    }

    public void unregister(Context context) {
        if (mPhoneStateListener != null) {
            MotoTelephonyManager tm = (MotoTelephonyManager) MotoSystem.getSystemService(context,
                                      Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all callbacks to this listener. This happens before mContext is
            // cleared, because the callbacks send through it.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }

        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        mContext = null;
    }

    /**
     * Builds the outgoing intent with an empty state bundle, which callers fill in through
     * getBundleExtra. The time is read here, when the change is sent, not when it happened.
     */
    private static Intent getIntent(String action, String triggerName) {
        Intent intent = new Intent(action);
        intent.putExtra("TRIGGER_NAME", triggerName);
        intent.putExtra("TRIGGER_TIME", System.currentTimeMillis());
        Bundle triggerStates = new Bundle();
        intent.putExtra("TRIGGER_STATES", triggerStates);
        return intent;
    }

    private class TelephonyTriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) &&
                    "com.motorola.motocare.INTENT_TRIGGER_INIT".equals(intent.getAction())) {
                MotoTelephonyManager tm =
                    (MotoTelephonyManager) MotoSystem.getSystemService(context,
                            Context.TELEPHONY_SERVICE);
                // A repeated init replaces the listener, so the one attached before is detached.
                if (mPhoneStateListener != null) {
                    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                mPhoneStateListener = new TelephonyTriggerListener();

                // One listener is attached to three kinds of events. The first valid value of each
                // kind goes out as that kind's init reply.
                tm.listen(mPhoneStateListener,
                          PhoneStateListener.LISTEN_SERVICE_STATE
                          | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                          | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
        }
    }

    private class TelephonyTriggerListener extends PhoneStateListener {

        /**
         * Each flag turns true when the first broadcast of its kind is sent, so each listener
         * sends at most one init reply per kind.
         */
        boolean mSignalStrengthInitialized = false;
        boolean mServiceStateInitialized = false;
        boolean mDataStateInitialized = false;

        /**
         * -9999 means nothing has been sent yet. The callbacks reject negative inputs, so the
         * first accepted value never equals it.
         */
        int mPrevServiceState = -9999;
        int mPrevSignalLevel = -9999;
        int mPrevDataState = -9999;
        int mPrevNetworkType = -9999;

        /*
         * Callback invoked when device service state changes.
         */
        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
            int serviceState = state.getState();
            // Negative states are logged and dropped without changing the remembered value.
            if (serviceState < 0) {
                Log.e(TAG, "Unable to get service state.");
                return;
            }
            // Example: if IN_SERVICE (0) was the last value sent, another 0 sends nothing, while a
            // change to 1 sends a trigger carrying 1.
            if (mPrevServiceState == serviceState) {
                return;
            }

            String intentAction = "com.motorola.motocare.INTENT_TRIGGER";
            if (!mServiceStateInitialized) {
                intentAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
                mServiceStateInitialized = true;
            }
            String triggerName = "TelephonyServiceStateTrigger";

            Intent intent = TelephonyTriggers.getIntent(intentAction, triggerName);
            Bundle stateBundle = intent.getBundleExtra("TRIGGER_STATES");
            stateBundle.putInt("ServiceState", serviceState);

            mContext.sendBroadcast(intent, "com.motorola.motocare.INTERNAL_ACTION");
            // The value is remembered only after sending, so each new value is compared with the
            // last one actually sent.
            mPrevServiceState = serviceState;
        }

        /*
         * Callback invoked when network signal strength changes.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int signalLevel = -9999;

            // The internal api computes the level from the parcelled SignalStrength. Any failure
            // leaves the level at -9999, which the check below rejects.
            try {
                Bundle bParams = new Bundle();
                bParams.putParcelable("signalStrength", signalStrength);
                Bundle states = mContext.getContentResolver().call(InternalApiConstants.MOTOCARE_INTERNAL_API_URI,
                                   "getLevel", "SignalStrengthHandler", bParams);
                if(states != null) {
                    int methodVersion = states.getInt("method_version", -9999);
                    if(methodVersion == 1) {
                        signalLevel = states.getInt("return_value", -9999);
                    } else {
                        Log.e(TAG, "Method version does not match for getLevel()");
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG,"MotoCare internal api does not exist.");
            }

            if (signalLevel < 0) {
                Log.e(TAG, "Unable to get signal strength level.");
                return;
            }
            // Example: levels 3, 3, 2 send an init reply with 3, then nothing, then a trigger with
            // 2.
            if (signalLevel == mPrevSignalLevel) {
                return;
            }
            String intentAction = "com.motorola.motocare.INTENT_TRIGGER";
            if (!mSignalStrengthInitialized) {
                intentAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
                mSignalStrengthInitialized = true;
            }
            String triggerName = "TelephonySignalTrigger";
            Intent intent = TelephonyTriggers.getIntent(intentAction, triggerName);
            Bundle stateBundle = intent.getBundleExtra("TRIGGER_STATES");
            stateBundle.putInt("SignalLevel", signalLevel);

            mContext.sendBroadcast(intent, "com.motorola.motocare.INTERNAL_ACTION");
            mPrevSignalLevel = signalLevel;
        }

        /**
         * Callback invoked when network connection state changes.
         */
        @Override
        public void onDataConnectionStateChanged(int dataState, int networkType) {
            super.onDataConnectionStateChanged(dataState, networkType);
            // DATA_UNKNOWN is -1, so -1 passes and only values below it are rejected.
            if (dataState < TelephonyManager.DATA_UNKNOWN) {
                Log.e(TAG, "Invalid data state: " + dataState);
                return;
            }
            if (networkType < 0) {
                Log.e(TAG, "Invalid network type: " + networkType);
                return;
            }
            // A change in either value is enough to send. Both values go into the bundle and both
            // are remembered.
            if (dataState == mPrevDataState
                    && networkType == mPrevNetworkType) {
                return;
            }

            String intentAction = "com.motorola.motocare.INTENT_TRIGGER";
            if (!mDataStateInitialized) {
                intentAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
                mDataStateInitialized = true;
            }
            String triggerName = "TelephonyDataStateTrigger";

            Intent intent = TelephonyTriggers.getIntent(intentAction, triggerName);
            Bundle stateBundle = intent.getBundleExtra("TRIGGER_STATES");
            stateBundle.putInt("NetworkType", networkType);
            stateBundle.putInt("DataState", dataState);

            mContext.sendBroadcast(intent, "com.motorola.motocare.INTERNAL_ACTION");
            mPrevDataState = dataState;
            mPrevNetworkType = networkType;
        }
    }
}
