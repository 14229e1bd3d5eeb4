/*
 * Base receiver that reports a configured set of broadcast actions as internal triggers, with a
 * state bundle built from chosen extras. register listens for the init broadcast, and also for the
 * configured actions unless registration is delayed. The init broadcast marks the trigger ready,
 * runs handleInit and then computeInitialStateIntent, and replies with the state of the initial
 * intent. After init, each matching action is forwarded with getState's bundle, and
 * mIgnoreNextIntent drops the sticky intent that a registration replays. Subclasses override the
 * hooks and getState to change what is captured.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;

public class IntentSaveTrigger extends BackgroundReceiver implements InternalTrigger {
    private static final String TAG = "MC_" + IntentSaveTrigger.class.getSimpleName();

    protected final String mTriggerName;

    protected String[] mAction;

    protected String[] mExtraKeys;

    protected Context mContext;

    /**
     * Set when a registration returns a sticky intent, because that same intent is then also
     * delivered to onReceiveImpl. The next matching action after init is dropped and the flag is
     * cleared.
     */
    protected boolean mIgnoreNextIntent;

    /**
     * When true, register listens only for the init broadcast, and the configured actions are
     * added later in computeInitialStateIntent.
     */
    protected final boolean mDelayFilterRegistration;

    protected boolean mTriggerInitCompleted;

    protected IntentSaveTrigger(boolean delayFilterRegistration, String triggerName, String[] action,
            String... extraKeys) {
        super();
        mTriggerName = triggerName;
        mAction = action;
        mExtraKeys = extraKeys;
        mDelayFilterRegistration = delayFilterRegistration;
    }

    /**
     * Always contains the init action. includeActions adds each configured action, and a null
     * action array adds none.
     */
    protected IntentFilter getIntentFilter(boolean includeActions) {
        final IntentFilter wantedActionFilter = new IntentFilter();
        wantedActionFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        if (includeActions) {
            if (mAction != null) {
                for (String action : mAction) {
                    wantedActionFilter.addAction(action);
                }
            }
        }
        return wantedActionFilter;
    }

    @Override
    public void register(Context context) {
        mContext = context;
        // registerReceiver returns the current sticky broadcast that matches the filter, or null
        // when there is none.
        Intent i = context.registerReceiver(this, getIntentFilter(!mDelayFilterRegistration));
        if (i != null) {
            mIgnoreNextIntent = true;
        }
    }

    @Override
    public void unregister(Context context) {
        // Unregisters through the context saved by register, not through the argument, and then
        // clears it, so a second call does nothing.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    @Override
    protected void onReceiveImpl(Context context, Intent intent, long timeMs) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Intent initialStateIntent = intent;
        String mcAction = null;
        boolean actionHandled = false;
        if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
            mTriggerInitCompleted = true;
            handleInit();
            initialStateIntent = computeInitialStateIntent();
            mcAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
            actionHandled = true;
        } else if (!mTriggerInitCompleted) {
            // An intent dropped before init also clears the ignore flag, so the flag cannot later
            // swallow a post-init event.
            mIgnoreNextIntent = false;
            Log.e(TAG, "Ignoring intent before init complete " + intent);
        } else if (mAction != null) {
            // Only intents whose action is in the configured list get through; any other action
            // leaves actionHandled false and sends nothing.
            for (String a : mAction) {
                if (a.equals(action)) {
                    if (mIgnoreNextIntent) {
                        mIgnoreNextIntent = false;
                        return;
                    }
                    mcAction = "com.motorola.motocare.INTENT_TRIGGER";
                    actionHandled = true;
                    break;
                }
            }
        }
        if (actionHandled) {
            Intent trigger = new Intent(mcAction);
            trigger.putExtra("TRIGGER_NAME", mTriggerName);
            trigger.putExtra("TRIGGER_TIME", timeMs);
            // A null initial state or a null bundle from getState sends the init reply without
            // states. A later trigger with a null bundle sends nothing at all.
            if (initialStateIntent != null) {
                Bundle states = getState(context, initialStateIntent);
                if (states != null) {
                    trigger.putExtra("TRIGGER_STATES", states);
                } else if (!"com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY".equals(mcAction)) {
                    return;
                }
            }
            context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
        }
    }

    protected void handleInit() {
        // nop
    }

    /*
     * This method is called once when trigger init complete is processed, It is to be overridden if
     * an alternate Intent is required to be populated as initial intent or else returns `null`
     * Return an intent which carries the current state of the broadcast intent.
     */
    protected Intent computeInitialStateIntent() {
        Intent sticky = null;
        // With no configured actions, nothing is registered and null is returned, so the init
        // reply carries no states.
        if (mAction != null) {
            IntentFilter wantedActionFilter = getIntentFilter(true);
            // With delayed registration, the receiver is re-registered with the full filter, which
            // starts delivery of the configured actions and also returns the sticky intent.
            // Otherwise, a null receiver only reads the sticky intent and registers nothing.
            if (mDelayFilterRegistration) {
                mContext.unregisterReceiver(this);
                sticky = mContext.registerReceiver(this, wantedActionFilter);
                if (sticky != null) {
                    mIgnoreNextIntent = true;
                }
            } else {
                sticky = mContext.registerReceiver(null, wantedActionFilter);
            }
        }
        return sticky;
    }

    /*
     * Returns a bundle based on the intent. Called once during trigger init and once every time the
     * trigger is fired.
     */
    protected Bundle getState(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        Bundle state = new Bundle();
        // Each listed extra present in the intent is stored as its toString text, and absent keys
        // are skipped. The result is never null and may be empty, and an empty result still gets
        // sent as the state.
        for (String extraKey : mExtraKeys) {
            // An intent without extras has none of the keys.
            Object o = intentExtras != null ? intentExtras.get(extraKey) : null;
            if (o != null) {
                state.putString(extraKey, o.toString());
            }
        }
        return state;
    }
}
