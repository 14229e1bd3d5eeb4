/*
 * Tracks whether wifi is on or off as a 0 or 1 value and sends a trigger when it flips. register
 * listens only for the init request. Handling an init request swaps in a filter that also takes
 * wifi state and supplicant state broadcasts, then replies with the current value. Either wifi
 * broadcast can move the value, and a trigger goes out only when a broadcast actually changed it.
 * The value is a static field, so all instances share it.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.motorola.motocare.util.BackgroundReceiver;

public class WifiStateTrigger extends BackgroundReceiver
implements InternalTrigger {
    public static final String TRIGGER_NAME = WifiStateTrigger.class.getSimpleName();

    /**
     * Application context used for every registerReceiver and unregisterReceiver call on this
     * receiver.
     */
    private Context mContext;
    /**
     * Stays -1 until a wifi broadcast sets it to 0 or 1, so an init reply sent before then carries
     * "-1".
     */
    private static int sPrevWifiDrvState = -1;

    public WifiStateTrigger() {
    }

    @Override
    public void register(Context context) {
        IntentFilter intentFilter = getIntentFilter(false);

        mContext = context.getApplicationContext();
        mContext.registerReceiver(this, intentFilter);
    }

    @Override
    public  void unregister(Context context) {
        mContext.unregisterReceiver(this);
    }

    @Override
    protected final void onReceiveImpl(Context context, Intent intent, long timeMs) {

        // Saved before any branch, so the final check can tell whether this broadcast changed the
        // shared value.
        int oldWifiDrvState = sPrevWifiDrvState;
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String intentAction = null;

        if (action.equals("com.motorola.motocare.INTENT_TRIGGER_INIT")) {
            intentAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
            // Re-registering replaces the init-only filter with one that also matches the wifi
            // actions. WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so its current value can
            // arrive right after. Each further init repeats the swap.
            mContext.unregisterReceiver(this);
            mContext.registerReceiver(this, getIntentFilter(true));

        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int currentWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                   WifiManager.WIFI_STATE_UNKNOWN);

            intentAction = "com.motorola.motocare.INTENT_TRIGGER";

            // Example: with the value at 1, DISABLING moves it to 0, and a following DISABLED
            // leaves it at 0 and sends nothing. UNKNOWN leaves the value as it is.
            if ((sPrevWifiDrvState != 0)
                    && ((currentWifiState == WifiManager.WIFI_STATE_DISABLING)
                        || (currentWifiState == WifiManager.WIFI_STATE_DISABLED))) {
                sPrevWifiDrvState = 0;
            } else if ((sPrevWifiDrvState != 1)
                       && ((currentWifiState == WifiManager.WIFI_STATE_ENABLING)
                           || (currentWifiState == WifiManager.WIFI_STATE_ENABLED))) {
                sPrevWifiDrvState = 1;
            }
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState st = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

            intentAction = "com.motorola.motocare.INTENT_TRIGGER";

            // DORMANT counts as off, and every other supplicant state, including a missing extra,
            // counts as on. The second check cannot undo the first, because it needs a state that
            // is not DORMANT.
            if ((sPrevWifiDrvState != 0) && (SupplicantState.DORMANT.equals(st))) {
                sPrevWifiDrvState = 0;
            }

            if ((sPrevWifiDrvState != 1) && !(SupplicantState.DORMANT.equals(st))) {
                sPrevWifiDrvState = 1;
            }
        }

        // Init always replies, even when nothing changed. Other actions send only when the value
        // moved. An unmatched action leaves the value unchanged, so nothing is sent for it.
        if ("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY".equals(intentAction)
                || (oldWifiDrvState != sPrevWifiDrvState)) {
            Intent retIntent = new Intent(intentAction);
            retIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
            retIntent.putExtra("TRIGGER_TIME", timeMs);
            Bundle statusData = new Bundle();
            statusData.putString("st", Integer.toString(sPrevWifiDrvState));
            retIntent.putExtra("TRIGGER_STATES", statusData);
            context.sendBroadcast(retIntent, "com.motorola.motocare.INTERNAL_ACTION");
        }
    }

    private final IntentFilter getIntentFilter(boolean includeWifiActions) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");

        if (includeWifiActions) {
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        }
        return intentFilter;
    }
}
