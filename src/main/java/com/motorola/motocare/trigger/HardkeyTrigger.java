/*
 * Turns camera-button and volume-change broadcasts into internal trigger broadcasts that name a
 * key, and answers the trigger init broadcast with an init reply. register subscribes the receiver
 * to those three actions, and onReceiveImpl branches on the action. Every outgoing broadcast
 * carries this class's name and the event time, and only receivers holding the internal permission
 * get it. mExpectedKeyAction is the only state kept between volume events, and it decides whether
 * an event at a limit level is reported.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.motocare.util.BackgroundReceiver;

public class HardkeyTrigger extends BackgroundReceiver implements InternalTrigger {

    public static final String TRIGGER_NAME = HardkeyTrigger.class.getSimpleName();

    /**
     * Starts at ACTION_UP, so the first volume event that lands on a limit level is reported. It
     * is set to ACTION_DOWN after each reported volume key and back to ACTION_UP whenever a volume
     * event is swallowed.
     */
    private int mExpectedKeyAction = KeyEvent.ACTION_UP;

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    protected void onReceiveImpl(Context context, Intent intent, long timeMs) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
                Intent trigger = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
                trigger.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                trigger.putExtra("TRIGGER_TIME", timeMs);
                context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
            } else if (Intent.ACTION_CAMERA_BUTTON.equals(action)) {
                Intent trigger = new Intent("com.motorola.motocare.INTENT_TRIGGER");
                trigger.putExtra("TRIGGER_NAME", TRIGGER_NAME);

                trigger.putExtra("TRIGGER_TIME", timeMs);
                Bundle states = new Bundle();
                states.putString("key", "CAM");
                trigger.putExtra("TRIGGER_STATES", states);
                context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                // A missing extra reads as 0 for either level, so an intent with neither extra
                // reaches the final branch and reports nothing.
                int newVolLevel = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int oldVolLevel = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);

                // The volume change broadcast does not say whether a volume key caused it,
                // so the key is derived from the direction of the level change.
                final String key;
                // Example: 7 to 8 gives VUP and 8 to 7 gives VDN, while 14 to 15 and 2 to 1 skip
                // both step branches and are handled as limit levels.
                if (newVolLevel > oldVolLevel && newVolLevel != 15) {
                    key = "VUP";
                    mExpectedKeyAction = KeyEvent.ACTION_DOWN;
                } else if (newVolLevel < oldVolLevel && newVolLevel != 1) {
                    key = "VDN";
                    mExpectedKeyAction = KeyEvent.ACTION_DOWN;
                } else if (newVolLevel == 15 || newVolLevel == 1) {
                    // At a limit level, report only when the previous event was not
                    // already reported as a key step.
                    if (mExpectedKeyAction != KeyEvent.ACTION_UP) {
                        mExpectedKeyAction = KeyEvent.ACTION_UP;
                        return;
                    }
                    // Traced at level 15 with repeated events: the first one (flag ACTION_UP)
                    // reports VUP and sets ACTION_DOWN, and the next is swallowed and resets the
                    // flag, so reports alternate.
                    key = newVolLevel == 15 ? "VUP" : "VDN";
                    mExpectedKeyAction = KeyEvent.ACTION_DOWN;
                } else {
                    // An unchanged level away from the limits, such as 8 to 8, sends nothing and
                    // re-arms the limit check.
                    mExpectedKeyAction = KeyEvent.ACTION_UP;
                    return;
                }

                Intent trigger = new Intent("com.motorola.motocare.INTENT_TRIGGER");
                trigger.putExtra("TRIGGER_NAME", TRIGGER_NAME);

                trigger.putExtra("TRIGGER_TIME", timeMs);
                Bundle states = new Bundle();
                states.putString("key", key);
                trigger.putExtra("TRIGGER_STATES", states);
                context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }
}
