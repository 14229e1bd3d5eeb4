/*
 * Reports GPS enabled and disabled changes as internal triggers. The init request resets the
 * cached status to "unknown" and replies with that value. Each GPS_ENABLED_CHANGE broadcast fires
 * a trigger only when its "enabled" extra differs from the cached "true" or "false" string.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.motocare.util.BackgroundReceiver;

public class GpsTrigger extends BackgroundReceiver implements InternalTrigger {

    public static final String TRIGGER_NAME = GpsTrigger.class.getSimpleName();

    private String mGpsStatus = "unknown";

    @Override
    public void register(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        intentFilter.addAction("android.location.GPS_ENABLED_CHANGE");
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
        if (intent != null) {
            final String action = intent.getAction();
            String triggerAction = null;

            if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
                triggerAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
                // With "unknown" cached, the next change broadcast always fires, whichever way it
                // reports.
                mGpsStatus = "unknown"; // No initial state available
            } else if ("android.location.GPS_ENABLED_CHANGE".equals(action)) {
                // A missing extra reads as disabled.
                boolean enabled = intent.getBooleanExtra("enabled", false);

                // Change events are not gated on init; before any init the cache holds "unknown",
                // so the first event fires.
                if (enabled && !mGpsStatus.equals("true")) {
                    triggerAction = "com.motorola.motocare.INTENT_TRIGGER";
                    mGpsStatus = "true";
                } else if (!enabled && !mGpsStatus.equals("false")) {
                    triggerAction = "com.motorola.motocare.INTENT_TRIGGER";
                    mGpsStatus = "false";
                }
            }

            if (triggerAction != null) {
                Intent internalIntent = new Intent(triggerAction);
                internalIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                internalIntent.putExtra("TRIGGER_TIME", timeStamp);

                Bundle stateContent = new Bundle();
                // The bundle carries the cached status after the update, so the init reply sends
                // "unknown".
                stateContent.putString("gps_enabled", mGpsStatus);
                internalIntent.putExtra("TRIGGER_STATES", stateContent);

                context.sendBroadcast(internalIntent, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }
}
