/*
 * Runs a handler thread and the BackgroundRunnable thread, then on the handler thread registers a
 * permission-guarded receiver, creates the TriggerManager and a fixed list of InternalTrigger
 * objects, registers each trigger and broadcasts an init request. Trigger, init-reply and ready
 * broadcasts reach mTriggerReceiver, which re-sends them to this service as explicit start
 * intents. onStartCommand then posts the matching handle method onto the handler thread, so every
 * use of mTriggerManager happens on that one thread. CrashGuard checks in onCreate, onBind and
 * onStartCommand stop the service from running after too many crashes.
 */
package com.motorola.motocare;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.trigger.AccessoryTrigger;
import com.motorola.motocare.trigger.AccountTrigger;
import com.motorola.motocare.trigger.AlarmTrigger;
import com.motorola.motocare.trigger.BatteryLevelTrigger;
import com.motorola.motocare.trigger.BatteryLowTrigger;
import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.trigger.BuildVersionTrigger;
import com.motorola.motocare.trigger.ChargerTrigger;
import com.motorola.motocare.trigger.ConfigTriggers;
import com.motorola.motocare.trigger.ConnectivityTrigger;
import com.motorola.motocare.trigger.DockTrigger;
import com.motorola.motocare.trigger.EventLogTrigger;
import com.motorola.motocare.trigger.FreeWifiTrigger;
import com.motorola.motocare.trigger.FsFullTrigger;
import com.motorola.motocare.trigger.GpsTrigger;
import com.motorola.motocare.trigger.HardkeyTrigger;
import com.motorola.motocare.trigger.InternalTrigger;
import com.motorola.motocare.trigger.PackageInfoTrigger;
import com.motorola.motocare.trigger.PairingTrigger;
import com.motorola.motocare.trigger.ScreenTrigger;
import com.motorola.motocare.trigger.SdCardTrigger;
import com.motorola.motocare.trigger.ShutdownTrigger;
import com.motorola.motocare.trigger.SlideUnlockTrigger;
import com.motorola.motocare.trigger.TelephonyTriggers;
import com.motorola.motocare.trigger.WifiHotSpotTrigger;
import com.motorola.motocare.trigger.WifiStateTrigger;
import com.motorola.motocare.util.BackgroundRunnable;

import java.util.LinkedList;
import java.util.List;

public class MotoCareService extends Service {

    /**
     * The same key is passed to CrashGuard in all three lifecycle checks.
     */
    private static final String CRASH_PACKAGE_NAME = MotoCareService.class.getPackage().getName();

    /**
     * Messages sent to the binder returned by onBind arrive here and are not acted on.
     */
    class MotoCareHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private TriggerManager mTriggerManager;
    /**
     * Built when the service object is constructed, so its handler uses the looper of the
     * constructing thread, not mHandlerThread.
     */
    private final Messenger mMessenger = new Messenger(new MotoCareHandler());
    /**
     * Becomes true only as the last step of initialize. onDestroy uses it to choose between a full
     * teardown and just quitting the threads.
     */
    private boolean mInitialized = false;
    /**
     * Triggers are registered in insertion order, and the same list is walked again in onDestroy
     * to unregister them.
     */
    private final List<InternalTrigger> mTriggers = new LinkedList<InternalTrigger>();

    /**
     * Forwarding through startService turns each broadcast into an onStartCommand call, so these
     * events are queued on the handler thread like every other start intent.
     */
    private final BroadcastReceiver mTriggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                /**
                 * Broadcast intents are received here and passed to the service in a separate service start intent.
                 */
                if ("com.motorola.motocare.INTENT_TRIGGER".equals(action) || "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY".equals(action)
                        || "com.motorola.motocare.INTENT_TRIGGER_READY".equals(action)) {
                    // Explicitly specify that an intent should only be delivered to Moto Care service.
                    Intent forwardIntent = new Intent(intent);
                    // The copy constructor keeps the action and extras. setClass makes the copy
                    // explicit, so only this service receives it.
                    forwardIntent.setClass(context, MotoCareService.class);

                    // Call startService directly. The receiver only starts the service.
                    context.startService(forwardIntent);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // If the crash guard refuses, a binding client gets a null binder.
        CrashHandler crashHandler = CrashGuard.getCrashHandler(this, CRASH_PACKAGE_NAME);
        if ((crashHandler != null) && !crashHandler.isAllowedToRun()) {
            Log.e("MC_Service", "Not allowed to bind due to too many crashes");
            return null;
        }

        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The crash policy is set before the check below: a one-day crash window, a limit of 10,
        // silent crashes, and no automatic run after reboot.
        CrashHandler crashHandler = CrashGuard.getCrashHandler(this, CRASH_PACKAGE_NAME);
        if (crashHandler != null) {
            crashHandler.setAllowRunAfterReboot(false);
            crashHandler.setCrashSilently(true);
            crashHandler.setCrashWindow(DateUtils.DAY_IN_MILLIS);
            crashHandler.setMaxCrashDisableCount(10);
        }

        // Returning here leaves mHandler null, so every later onStartCommand stops the service.
        if ((crashHandler != null) && !crashHandler.isAllowedToRun()) {
            Log.e("MC_Service", "Not allowed to run due to too many crashes.");
            return;
        }

		/**
		 * Create and start a new internal handler thread
		 */
        mHandlerThread = new HandlerThread("MotoCareSvcThread");
        // The thread must be started before getLooper, which waits for the looper to be prepared
        // and returns null only if the thread is not alive.
        mHandlerThread.start();

        Looper serviceLooper = mHandlerThread.getLooper();
        boolean bgSuccess = BackgroundRunnable.initialize(getApplicationContext());

        // On failure mHandler stays null and mInitialized stays false, so onStartCommand stops the
        // service and onDestroy only quits the threads.
        if (((serviceLooper == null) || !bgSuccess)) {
            Log.e("MC_Service", "Unable to create background handlers.");
            return;
        }

        mHandler = new Handler(serviceLooper);
        // Posting initialize keeps all setup off the main thread. mHandler is assigned only here,
        // so any runnable that onStartCommand posts later is queued behind initialize. Each handle
        // method therefore sees a non-null mTriggerManager.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        });
    }

    /**
     * Main initialization method. Should be only called within the thread handler callbacks
     */
    private void initialize() {
        // Internal receiver registration
        IntentFilter triggerFilter = new IntentFilter();
        triggerFilter.addAction("com.motorola.motocare.INTENT_TRIGGER");
        triggerFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
        triggerFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_READY");
        // Only senders holding ACCESS_MOTOCARE reach the receiver. With a null scheduler,
        // onReceive runs on the main thread.
        registerReceiver(mTriggerReceiver, triggerFilter, "com.motorola.motocare.ACCESS_MOTOCARE", null);

		/**
		 * Create Trigger Manager and Triggers
		 */
        mTriggerManager = new TriggerManager(this);

        // Create triggers
        mTriggers.add(new ScreenTrigger());
        mTriggers.add(new ChargerTrigger());
        mTriggers.add(new GpsTrigger());
        mTriggers.add(new DockTrigger());
        mTriggers.add(new SdCardTrigger());
        mTriggers.add(new FsFullTrigger());
        mTriggers.add(new SlideUnlockTrigger());
        mTriggers.add(new AccessoryTrigger());
        mTriggers.add(new AccountTrigger());
        mTriggers.add(new PairingTrigger());
        mTriggers.add(new AlarmTrigger("MidnightAlarmTrigger", null, 0, 0, AlarmManager.INTERVAL_DAY, false));
        mTriggers.add(new AlarmTrigger("AppUsageAlarmTrigger", "UTC", 23, 30, AlarmManager.INTERVAL_DAY, true));
        mTriggers.add(new AlarmTrigger("HourlyAlarmTrigger", AlarmManager.INTERVAL_HOUR));
        mTriggers.add(new ConfigTriggers());
        mTriggers.add(new TelephonyTriggers());
        mTriggers.add(new FreeWifiTrigger());
        mTriggers.add(new BatteryLevelTrigger());
        mTriggers.add(new BatteryLowTrigger());
        mTriggers.add(new HardkeyTrigger());
        mTriggers.add(new PackageInfoTrigger());
        mTriggers.add(new WifiHotSpotTrigger());
        mTriggers.add(new WifiStateTrigger());
        mTriggers.add(new BootCompleteTrigger());
        mTriggers.add(new BuildVersionTrigger());
        mTriggers.add(new ShutdownTrigger());
        mTriggers.add(new ConnectivityTrigger());
        mTriggers.add(new EventLogTrigger());

        // Register triggers
        for (InternalTrigger trigger : mTriggers) {
            // Triggers and the receiver above are registered before the init broadcast below, so
            // replies to that broadcast can be caught by mTriggerReceiver.
            trigger.register(this);
        }

        /**
         * After initialization is complete, send a broadcast requesting triggers to initialize.
         */
        Intent initIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT");
        // The init request reaches only receivers that hold ACCESS_MOTOCARE.
        sendBroadcast(initIntent, "com.motorola.motocare.ACCESS_MOTOCARE");

        // This is the last step, so if anything above throws, mInitialized stays false and
        // onDestroy takes the shorter branch.
        mInitialized = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInitialized) {
            unregisterReceiver(mTriggerReceiver);

            if (mHandler != null) {
                // Quitting the looper drops any runnables still queued, so pending triggers are
                // discarded.
                mHandler.getLooper().quit();
            }

            // Unregister the triggers
            for (InternalTrigger trigger : mTriggers) {
                trigger.unregister(this);
            }

            // Quit the background thread
            BackgroundRunnable.quit();
        } else if (mHandlerThread != null) {
            // Destroyed before initialize ran, or after a failed start: quitting drops the queued
            // initialize, and both threads end.
            mHandlerThread.quit();
            BackgroundRunnable.quit();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This check runs on every start request, so the service stops itself whenever CrashGuard
        // disallows running.
        CrashHandler crashHandler = CrashGuard.getCrashHandler(this, CRASH_PACKAGE_NAME);
        if ((crashHandler != null) && !crashHandler.isAllowedToRun()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // After stopSelf, the method still falls through to the final return.
        if (mHandler == null) {
            Log.e("MC_Service", "Handler is null");
            stopSelf();
        } else if (intent != null) {
            String action = intent.getAction();
            // The posted runnable gets its own copy of the intent and runs later on the handler
            // thread.
            final Intent startIntent = new Intent(intent);

            if ("com.motorola.motocare.INTENT_TRIGGER".equals(action)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTrigger(startIntent);
                    }
                });
            } else if ("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY".equals(action)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTriggerInit(startIntent);
                    }
                });
            } else if ("com.motorola.motocare.INTENT_TRIGGER_READY".equals(action)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTriggerReady(startIntent);
                    }
                });
            } else if ("com.motorola.motocare.INTENT_START_MOTO_CARE".equals(action)) {
                // MotoCareReceiver sets bootTime to the wall-clock time at boot. The -1 default
                // marks a missing extra, and in that case nothing is posted.
                final long bootTime = intent.getLongExtra("bootTime", -1);
                if (bootTime != -1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The boot time is re-sent as a boot-complete broadcast that only
                            // holders of INTERNAL_ACTION receive.
                            Intent bootIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER_BOOT_COMPLETE").putExtra("bootTime", bootTime);
                            sendBroadcast(bootIntent, "com.motorola.motocare.INTERNAL_ACTION");
                        }
                    });
                }
            } else {
                // Unknown actions are only logged. The service still returns START_STICKY.
                Log.w("MC_Service", "Unknown intent received.");
            }
        }

        /**
         * Service must remain in started mode.
         */
        return START_STICKY;
    }

    /**
     * Process internal triggers.
     *
     * @param intent
     */
    private void handleTrigger(Intent intent) {
        try {
            // The Trigger constructor throws IllegalArgumentException when the input is bad. For
            // example, a TRIGGER_NAME of "a.b" contains a dot, and a missing TRIGGER_TIME defaults
            // to -1, which is not positive. The catch logs the error and skips the trigger, so a
            // malformed intent does not propagate out of the handler thread.
            Trigger trigger = new Trigger(intent);
            mTriggerManager.manageTrigger(trigger);
        } catch (IllegalArgumentException e) {
            Log.e("MC_Service", e.toString());
        }
    }

    private void handleTriggerInit(Intent intent) {
        /**
         * Initialize the trigger state in Trigger Manager from an init reply.
         */
        try {
            Trigger trigger = new Trigger(intent);
            // An init reply is parsed and validated exactly like a trigger intent, but its state
            // seeds the TriggerManager instead of being managed as an event.
            mTriggerManager.initTrigger(trigger);
        } catch (IllegalArgumentException e) {
            Log.e("MC_Service", e.toString());
        }
    }

    private void handleTriggerReady(Intent intent) {
        /**
         * A trigger reported that it is ready. Send it an explicit init request.
         */
        String triggerName = intent.getStringExtra("TRIGGER_NAME");
        String appPackage = intent.getStringExtra("APP_PACKAGE");
        String triggerClass = intent.getStringExtra("TRIGGER_FULL_CLASS");
        // All three extras must be present and non-empty. Otherwise the ready report is ignored,
        // with no log.
        if (triggerName != null && !triggerName.isEmpty() && appPackage != null && !appPackage.isEmpty() &&
                triggerClass != null && !triggerClass.isEmpty()) {

            // Inform Trigger Manager that the trigger is now ready.
            mTriggerManager.handleTriggerReady(triggerName);

            // The TriggerManager is told the trigger is ready before the init request is sent.
            Intent initIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT");
            // setClassName targets the one trigger class that reported ready, unlike the broadcast
            // in initialize, which goes to every permitted receiver.
            initIntent.setClassName(appPackage, triggerClass);
            sendBroadcast(initIntent, "com.motorola.motocare.ACCESS_MOTOCARE");
        }
    }
}
