/*
 * Reports changes in the low-storage state of the data partition. The init request checks whether
 * the sticky storage-low broadcast is present, sets mFullState to 1 (low) or 0, and replies. Later
 * low and OK broadcasts fire a trigger only when they flip that state. Each broadcast carries "fl"
 * with the state, plus "tm" and "am" with the data directory's total and available sizes from
 * FileSystemStats.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;

import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.FileSystemStats;

public class FsFullTrigger extends BackgroundReceiver implements InternalTrigger {

    public static final String TRIGGER_NAME = FsFullTrigger.class.getSimpleName();

    /**
     * Stays at -1 until the init request; the transition checks below need 0 or 1, so storage
     * broadcasts before init are ignored.
     */
    private int mFullState = -1;

    @Override
    public void register(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    protected void onReceiveImpl(Context context, Intent intent, long timeStamp) {

        if (intent != null) {
            final String action = intent.getAction();
            String triggerAction = null;

            if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
                triggerAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                // A null receiver returns the sticky storage-low intent if one is current, without
                // subscribing.
                Intent stickyIntent = context.registerReceiver(null, intentFilter);
                if (stickyIntent != null) {
                    mFullState = 1;
                } else {
                    mFullState = 0;
                }
            } else if (mFullState == 0 && Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                // Only a change from 0 to 1 fires, so a repeated low broadcast sends nothing; the
                // OK branch below works the same way in reverse.
                mFullState = 1;
                triggerAction = "com.motorola.motocare.INTENT_TRIGGER";

            } else if (mFullState == 1 && Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                mFullState = 0;
                triggerAction = "com.motorola.motocare.INTENT_TRIGGER";

            }

            if (triggerAction != null) {
                Intent internalIntent = new Intent(triggerAction);
                internalIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                internalIntent.putExtra("TRIGGER_TIME", timeStamp);

                // Sizes are read fresh at send time, for the init reply as well.
                FileSystemStats fsStats = new FileSystemStats(Environment.getDataDirectory().getPath());
                Bundle stateContent = new Bundle();
                stateContent.putString("fl", Integer.toString(mFullState));
                stateContent.putString("tm", String.valueOf(fsStats.mTotalSize));
                stateContent.putString("am", String.valueOf(fsStats.mAvailableSize));

                internalIntent.putExtra("TRIGGER_STATES", stateContent);

                context.sendBroadcast(internalIntent, "com.motorola.motocare.INTERNAL_ACTION");
            }
        }
    }
}
