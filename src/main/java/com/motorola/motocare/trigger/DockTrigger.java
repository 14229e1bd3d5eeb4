/*
 * Tracks the device's dock state and reports it as internal trigger broadcasts. register listens
 * for the init request and for the system dock event. The init request reads the current state
 * from the sticky dock broadcast, caches it in the three m-fields and answers with an init reply.
 * After that, each dock event is compared against the cache and broadcast only when the state
 * changes. Both paths send the trigger name, the receive timestamp and a bundle with "ty" (dock
 * type) and "st" ("1" docked, "0" undocked); unregister clears mInitialized, so dock events are
 * ignored until the next init request.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;

public class DockTrigger extends BackgroundReceiver implements InternalTrigger {

    private static final String TAG = "MC_" + DockTrigger.class.getSimpleName();

    public static final String TRIGGER_NAME = DockTrigger.class.getSimpleName();

    /**
     * -1 means no state has been read yet; the init path always replaces it with a real value
     * before mInitialized is set.
     */
    private int mDockState = -1;
    private String mDockType = "unknown";
    private String mDockStatus = "0";
    private boolean mInitialized = false;

    @Override
    public void register(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
        mInitialized = false;
    }

    /**
     * Maps a dock-state extra to the "ty" label; unlisted values fall through to the default with
     * the number appended, so 7 gives "unknown7" and -1 gives "unknown-1".
     */
    private static String getDockType(int dockState) {
        String dockType;
        switch (dockState) {
            default:
            case -1:
                dockType = "unknown" + dockState;
                break;
            case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                dockType = "none";
                break;
            case Intent.EXTRA_DOCK_STATE_DESK:
                dockType = "desk";
                break;
            case Intent.EXTRA_DOCK_STATE_CAR:
                dockType = "car";
                break;
            case Intent.EXTRA_DOCK_STATE_LE_DESK:
                dockType = "low_end";
                break;
            case Intent.EXTRA_DOCK_STATE_HE_DESK:
                dockType = "high_end";
                break;
        }
        return dockType;
    }

    /**
     * Any state other than undocked counts as docked, unknown values included.
     */
    private static String getDockStatus(int dockState) {
        String dockStatus = "1";
        if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
            dockStatus = "0";
        }

        return dockStatus;
    }

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
        if (intent != null) {
            final String action = intent.getAction();
            String triggerAction = null;
            Bundle stateContent = new Bundle();

            if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
                triggerAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
                // Registering a null receiver only returns the last sticky dock broadcast, or null
                // if none was sent, without subscribing.
                Intent stickyIntent = context.registerReceiver(null, intentFilter);
                if (stickyIntent != null) {
                    mDockState = stickyIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                    mDockType = getDockType(mDockState);
                    mDockStatus = getDockStatus(mDockState);
                }
                // Covers both a missing sticky intent and one without the state extra; the state
                // is then assumed to be undocked so later events have a baseline to compare
                // against.
                if (mDockState == -1) {
                    Log.e(TAG, "Unable to get initial dock state.");
                    mDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
                    mDockType = getDockType(mDockState);
                    mDockStatus = getDockStatus(mDockState);
                }
                stateContent.putString("ty", mDockType);
                stateContent.putString("st", mDockStatus);
                mInitialized = true;
            } else if (mInitialized && Intent.ACTION_DOCK_EVENT.equals(action)) {
                // Dock events are only handled after init, because before that the cached state is
                // not a valid baseline for change detection.
                int newDockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                if (newDockState == -1) {
                    Log.e(TAG, "ACTION_DOCK_EVENT missing EXTRA_DOCK_STATE");
                } else if (newDockState != mDockState) {
                    // Only send trigger if state changed
                    triggerAction = "com.motorola.motocare.INTENT_TRIGGER";
                    String newDockType = getDockType(newDockState);
                    String newDockStatus = getDockStatus(newDockState);
                    // On undocking, "ty" carries the type being left rather than "none": going
                    // from car (state 2) to undocked (0) sends ty "car" with st "0".
                    if (newDockStatus.equals("1")) {
                        stateContent.putString("ty", newDockType);
                    } else {
                        stateContent.putString("ty", mDockType);
                    }
                    stateContent.putString("st", newDockStatus);

                    // The cache is updated only after the bundle is built, because the undock
                    // branch above reads the previous mDockType.
                    mDockState = newDockState;
                    mDockType = newDockType;
                    mDockStatus = newDockStatus;
                }
            }

            if (triggerAction != null) {
                Intent internalIntent = new Intent(triggerAction);
                internalIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                internalIntent.putExtra("TRIGGER_TIME", timeStamp);
                internalIntent.putExtra("TRIGGER_STATES", stateContent);

                // The permission argument limits delivery to receivers holding the internal action
                // permission.
                context.sendBroadcast(internalIntent, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }
}
