/*
 * Moves broadcast handling off the receiving thread: onReceive records the arrival time, then
 * queues onReceiveImpl on the BackgroundRunnable thread with the application context that
 * BackgroundRunnable.initialize stored.
 */
package com.motorola.motocare.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BackgroundReceiver extends BroadcastReceiver
{
    protected abstract void onReceiveImpl(final Context context, final Intent intent, final long timestamp);

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // Taken here so it reflects delivery, not queue delay.
        final long timestamp = System.currentTimeMillis();
        // use an anonymous instance to delegate work to the background thread
        new BackgroundRunnable()
        {
            @Override
            public void run()
            {
                BackgroundReceiver.this.onReceiveImpl(getContext(), intent, timestamp);
            }
        };
    }
}
