/*
 * Runs work on one shared background HandlerThread: initialize starts the thread and its Handler
 * and stores the application context, and constructing any subclass then schedules its run on that
 * thread. The static fields are shared by every instance, so initialize must have succeeded before
 * a runnable is created, otherwise the work is only logged and dropped.
 */
package com.motorola.motocare.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

public abstract class BackgroundRunnable implements Runnable
{
    private static Handler sBackgroundHandler;
    private static HandlerThread sBackgroundThread;
    private static Context sContext;

    /** Create background thread */
    public static final boolean initialize(final Context context)
    {
        boolean result = false;
        // A second initialize quits the previous looper and clears the state before a new thread
        // starts.
        if (sContext != null)
        {
            if (sBackgroundHandler != null)
            {
                Looper loop = sBackgroundHandler.getLooper();
                if (loop != null)
                {
                    loop.quit();
                }
            }
            sBackgroundHandler = null;
            sBackgroundThread = null;
            sContext = null;
        }

        // Start the background thread
        sBackgroundThread = new HandlerThread("MotoCareBgThread", Process.THREAD_PRIORITY_BACKGROUND);
        sBackgroundThread.start();
        final Looper looper =  sBackgroundThread.getLooper();
        // On failure the handler stays null and false is returned, so later runnables are dropped.
        if (looper == null)
        {
            Log.e("MC_BackgroundRunnable", "Background thread looper is null");
        }
        else
        {
            sBackgroundHandler = new Handler(looper);
            sContext = context.getApplicationContext();
            result = true;
        }
        return result;
    }

    protected static final Context getContext()
    {
        if (sContext == null)
        {
            Log.e("MC_BackgroundRunnable", "Context is null.");
        }
        return sContext;
    }

    public BackgroundRunnable()
    {
        // Runs synchronously when constructed on the background thread, so nested work finishes
        // before the constructor returns instead of waiting behind queued messages.
        if(Thread.currentThread() == sBackgroundThread)
        {
            // already on the background thread, so run directly
            run();
        }
        else if (sBackgroundHandler != null)
        {
            sBackgroundHandler.post(this);
        }
        else
        {
            Log.e("MC_BackgroundRunnable", "Background handler is null.");
        }
    }

    /**
     * quit the looper
     */
    public static final void quit()
    {
        if (sBackgroundHandler != null)
        {
            final Looper loop = sBackgroundHandler.getLooper();
            loop.quit();
        }
    }
}
