/*
 * Reports whether tethering is active and on which interfaces. An init request is answered at once
 * with a bare reply. Each tether state broadcast is turned into a check-in string made of the on
 * flag and the interface list. A trigger is sent only when that string differs from the last one
 * sent.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.motocare.util.BackgroundReceiver;

import java.util.ArrayList;

public final class WifiHotSpotTrigger extends BackgroundReceiver
implements InternalTrigger {
    public static final String TRIGGER_NAME = WifiHotSpotTrigger.class.getSimpleName();

    /**
     * Holds the last non-empty interface list. An event with no active interfaces leaves it
     * unchanged, so an off report names the interfaces last seen, or "UNKNOWN" if none has been
     * seen yet.
     */
    private String mLastTetherInterface = "UNKNOWN";
    /**
     * Starts empty, so the first tether broadcast always differs and is sent.
     */
    private String mLastInterfaceDataCheckedIn = "";

    public WifiHotSpotTrigger() {
    }

    @Override
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");

        context.registerReceiver(this, intentFilter);
    }

    @Override
    public  void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    protected final void onReceiveImpl(Context context, Intent intent, long timeMs) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {

            // The init reply carries no states bundle, only the name and time.
            Intent retIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
            retIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
            retIntent.putExtra("TRIGGER_TIME", timeMs);
            context.sendBroadcast(retIntent, "com.motorola.motocare.INTERNAL_ACTION");

        } else if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
            ArrayList<String> activeInterfaces = intent.getStringArrayListExtra(
                    ConnectivityManager.EXTRA_ACTIVE_TETHER);
            // A null or empty extra counts as off (0).
            int hotSpotState = 0;
            if ((activeInterfaces != null) && !activeInterfaces.isEmpty()) {
                hotSpotState = 1;
                // Example: tetherArray ["wlan0","rndis0"] gives "wlan0,rndis0".
                mLastTetherInterface = TextUtils.join(",", activeInterfaces);
            }

            // Check whether interface information already sent
            String interfaceCheckinData = ";on=" + hotSpotState + ";if=" + mLastTetherInterface + ";]";

            // Example: ["wlan0"] gives ";on=1;if=wlan0;]" and is sent. An empty list then gives
            // ";on=0;if=wlan0;]", which differs and is sent. A second empty list repeats that
            // string and is dropped.
            if (!mLastInterfaceDataCheckedIn.equals(interfaceCheckinData)) {
                // Different compared to last checked interface, send trigger
                mLastInterfaceDataCheckedIn = interfaceCheckinData;

                Intent retIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER");
                retIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                retIntent.putExtra("TRIGGER_TIME", timeMs);
                Bundle tetherData = new Bundle();
                tetherData.putString("on", Integer.toString(hotSpotState));
                tetherData.putString("if", mLastTetherInterface);
                retIntent.putExtra("TRIGGER_STATES", tetherData);
                context.sendBroadcast(retIntent, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }
}
