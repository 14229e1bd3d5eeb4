/*
 * Sends a trigger each time ACTION_USER_PRESENT reports that the user got past the lock screen,
 * and answers init requests with a reply. Both outgoing intents carry only the trigger name and
 * the timestamp passed in by onReceiveImpl's caller.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;

public class SlideUnlockTrigger extends BackgroundReceiver
implements InternalTrigger {
    public static final String TRIGGER_NAME = SlideUnlockTrigger.class.getSimpleName();

    public SlideUnlockTrigger() {
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    protected void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        String intentAction = null;

        if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
            intentAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            intentAction = "com.motorola.motocare.INTENT_TRIGGER";
        } else {
            // Any other action, including a null one, is logged and nothing is sent.
            Log.e("MC_SlideUnlockTrigger", "Invalid intent " + intent.toUri(0));
        }

        if (intentAction != null) {
            Intent outputIntent = new Intent(intentAction);
            outputIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
            outputIntent.putExtra("TRIGGER_TIME", timestamp);
            // Only receivers that hold the INTERNAL_ACTION permission get the reply or the
            // trigger.
            context.sendBroadcast(outputIntent, "com.motorola.motocare.INTERNAL_ACTION");
        }
    }
}
