package com.motorola.motocare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.action.BattCapAction;
import com.motorola.motocare.action.BatteryHealthAction;
import com.motorola.motocare.action.BatteryLevelAction;
import com.motorola.motocare.action.CpuFreqAction;
import com.motorola.motocare.action.DailyReportAction;
import com.motorola.motocare.action.DataSizesAction;
import com.motorola.motocare.action.FsStatsAction;
import com.motorola.motocare.action.KernelWakelockAction;
import com.motorola.motocare.action.MmcStatsAction;
import com.motorola.motocare.action.SettingsAction;
import com.motorola.motocare.action.SmsCallsAction;
import com.motorola.motocare.action.TimeTrackAction;
import com.motorola.motocare.action.TrafficStatsAction;
import com.motorola.motocare.action.UptimeAction;
import com.motorola.motocare.data.MotoCareDb;
import com.motorola.motocare.data.MotoCareSqliteDb;
import com.motorola.motocare.trigger.BatteryLevelTrigger;
import com.motorola.motocare.trigger.ChargerTrigger;
import com.motorola.motocare.trigger.ConnectivityTrigger;
import com.motorola.motocare.trigger.ScreenTrigger;
import com.motorola.motocare.trigger.ShutdownTrigger;

import java.util.HashMap;
import java.util.List;

/**
 * MotoCare trigger managing class
 */
public class TriggerManager {
    private final Context mContext;
    private final MotoCareDb mDb;
    private final TriggerActionMap mTriggerActionMap = new TriggerActionMap();
    private final HashMap<String, Trigger> mTriggerHistory = new HashMap<String, Trigger>();

    /**
     * Constructor with context
     *
     * @param context The context this is called against, must not be null
     * @throws IllegalArgumentException if the context is null
     */
    public TriggerManager(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        mContext = context;
        // The constructor needs a database handle before it can log the start trigger below.
        mDb = MotoCareSqliteDb.getInstance(mContext);

        // Insert a managed trigger for the start event of MotoCare
        Intent intent = new Intent();
        intent.putExtra("TRIGGER_NAME", "MotoCareStartTrigger");
        intent.putExtra("TRIGGER_TIME", System.currentTimeMillis());
        // The start trigger is stored directly and never enters the history, so it fires no
        // actions.
        mDb.insertTrigger(new Trigger(intent));

        initialize();
    }

    /**
     * For each trigger name, the order of map calls sets the order of its action list, which is
     * the order fireActions runs them in.
     */
    private void initialize() {
        // The internal actions are named by class-name strings in another package, so a rename
        // there is not caught at compile time.
        Action appStatsAction = new Action("com.motorola.motocare.internal",
                "com.motorola.motocare.internal.batterystats.BatteryStatsAction");
        Action appUsageAction = new Action("com.motorola.motocare.internal",
                "com.motorola.motocare.internal.appusage.AppUsageAction");
        Action batteryHealthAction = new Action(mContext.getPackageName(), BatteryHealthAction.class.getCanonicalName());
        Action batteryCapAction = new Action(mContext.getPackageName(), BattCapAction.class.getCanonicalName());
        Action nightlyReportAction = new Action(mContext.getPackageName(), DailyReportAction.class.getCanonicalName());
        Action uptimeAction = new Action(mContext.getPackageName(), UptimeAction.class.getCanonicalName());
        Action fsStatsAction = new Action(mContext.getPackageName(), FsStatsAction.class.getCanonicalName());
        Action smsCallsAction = new Action(mContext.getPackageName(), SmsCallsAction.class.getCanonicalName());
        Action kernelWakelockAction = new Action(mContext.getPackageName(), KernelWakelockAction.class.getCanonicalName());
        Action mmcStatsAction = new Action(mContext.getPackageName(), MmcStatsAction.class.getCanonicalName());
        Action trafficStatsAction = new Action(mContext.getPackageName(), TrafficStatsAction.class.getCanonicalName());
        Action timetrackAction = new Action(mContext.getPackageName(), TimeTrackAction.class.getCanonicalName());
        Action batteryLevelAction = new Action(mContext.getPackageName(), BatteryLevelAction.class.getCanonicalName());
        Action datasizesAction = new Action(mContext.getPackageName(), DataSizesAction.class.getCanonicalName());
        Action cpuFreqAction = new Action(mContext.getPackageName(), CpuFreqAction.class.getCanonicalName());
        Action settingsAction = new Action(mContext.getPackageName(), SettingsAction.class.getCanonicalName());

        mTriggerActionMap.map("MidnightAlarmTrigger", smsCallsAction);
        mTriggerActionMap.map("MidnightAlarmTrigger", fsStatsAction);
        // Capture one stat for the total capacity
        mTriggerActionMap.map("MidnightAlarmTrigger", batteryCapAction);
        // Capture battery health cycle capacity
        mTriggerActionMap.map("MidnightAlarmTrigger", batteryHealthAction);

        mTriggerActionMap.map("MidnightAlarmTrigger", mmcStatsAction);

        mTriggerActionMap.map("AppUsageAlarmTrigger", appUsageAction);

        mTriggerActionMap.map("MidnightAlarmTrigger", uptimeAction);
        // Keys must equal exactly what getTriggerName returns for the incoming trigger, whether
        // built from the simple class name or from a TRIGGER_NAME constant.
        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), uptimeAction);
        mTriggerActionMap.map("HourlyAlarmTrigger", uptimeAction);

        mTriggerActionMap.map(BatteryLevelTrigger.TRIGGER_NAME, batteryLevelAction);
        mTriggerActionMap.map(ShutdownTrigger.TRIGGER_NAME, batteryLevelAction);

        mTriggerActionMap.map("HourlyAlarmTrigger", kernelWakelockAction);
        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), kernelWakelockAction);

        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), cpuFreqAction);
        mTriggerActionMap.map(ShutdownTrigger.class.getSimpleName(), cpuFreqAction);

        mTriggerActionMap.map("HourlyAlarmTrigger", appStatsAction);
        mTriggerActionMap.map("MidnightAlarmTrigger", appStatsAction);
        mTriggerActionMap.map(ScreenTrigger.class.getSimpleName(), appStatsAction);
        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), appStatsAction);

        mTriggerActionMap.map("HourlyAlarmTrigger", trafficStatsAction);
        mTriggerActionMap.map("MidnightAlarmTrigger", trafficStatsAction);
        mTriggerActionMap.map(ConnectivityTrigger.class.getSimpleName(), trafficStatsAction);
        mTriggerActionMap.map(ScreenTrigger.class.getSimpleName(), trafficStatsAction);
        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), trafficStatsAction);

        mTriggerActionMap.map("HourlyAlarmTrigger",timetrackAction);
        mTriggerActionMap.map("MidnightAlarmTrigger", timetrackAction);
        mTriggerActionMap.map(ScreenTrigger.class.getSimpleName(), timetrackAction);
        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), timetrackAction);

        mTriggerActionMap.map(ScreenTrigger.class.getSimpleName(), datasizesAction);
        mTriggerActionMap.map(ConnectivityTrigger.class.getSimpleName(), datasizesAction);
        mTriggerActionMap.map(ChargerTrigger.class.getSimpleName(), datasizesAction);
        mTriggerActionMap.map("HourlyAlarmTrigger", datasizesAction);
        mTriggerActionMap.map("MidnightAlarmTrigger", datasizesAction);

        mTriggerActionMap.map("SettingsTrigger", settingsAction);

        // The nightly report action is mapped last so it comes last in the action list
        mTriggerActionMap.map("MidnightAlarmTrigger", nightlyReportAction);

    }

    /**
     * Main handling method
     *
     * @param trigger the received trigger
     */
    public void manageTrigger(Trigger trigger) {
        // A trigger is handled only while its name is in the history, that is after initTrigger
        // stored it and before handleTriggerReady removed it; otherwise it is only logged.
        if (trigger != null) {
            // Make sure the trigger has been listed in the Map, it is possible that it is processed and therefore
            // ignored at this point
            if (mTriggerHistory.get(trigger.getTriggerName()) != null) {
                // Only a positive id from insertTrigger counts as stored.
                trigger.mTriggerId = mDb.insertTrigger(trigger);
                // Fire related actions only if the trigger was stored
                if (trigger.mTriggerId > 0) {
                    fireActions(trigger);
                }
                // Keep a history of all received triggers
                mTriggerHistory.put(trigger.getTriggerName(), trigger);
            } else {
                Log.w("MC_TriggerManager", "Trigger hasn't been initialized: " +
                        trigger.getTriggerName());
            }
        }
    }

    /**
     * This method is used for first time processing of an incoming trigger. An "init reply" trigger naming the
     * incoming trigger is inserted into the database; if that succeeds, the trigger itself is inserted and recorded
     * in the history. No actions are fired at this first pass.
     *
     * @param trigger the trigger to initialize
     */
    public void initTrigger(Trigger trigger) {
        if (trigger != null) {
            // Log the reply trigger
            Intent intent = new Intent();
            intent.putExtra("TRIGGER_NAME", "InitReplyTrigger");
            // The reply carries the incoming trigger's own time, not the current time.
            intent.putExtra("TRIGGER_TIME", trigger.getTriggerTime());
            Bundle states = new Bundle();
            states.putString("trigger", trigger.getTriggerName());
            intent.putExtra("TRIGGER_STATES", states);
            long id = -1;
            try {
                // If the reply cannot be stored, id stays -1 and the trigger is not tracked. Later
                // manageTrigger calls for its name are then ignored.
                id = mDb.insertTrigger(new Trigger(intent));
            } catch (IllegalArgumentException e) {
                Log.e("MC_TriggerManager", "Unable to insert init reply trigger: " +
                        trigger.getTriggerName(), e);
            }
            if (id > 0) {
                // Actually log the original trigger to the DB
                trigger.mTriggerId = mDb.insertTrigger(trigger);
                // Track the trigger for a while
                mTriggerHistory.put(trigger.getTriggerName(), trigger);
            }
        }
    }

    /**
     * Handle trigger ready - this means that it's now ok to process that last received trigger logged to the database
     *
     * @param triggerName name of the trigger that is ready
     */
    public void handleTriggerReady(String triggerName) {
        // We received a trigger ready, we'll receive a new trigger soon, remove the name of the current trigger
        // from the history
        if (triggerName != null && !triggerName.isEmpty()) {
            // Once removed, further manageTrigger calls for this name are ignored until
            // initTrigger adds it again.
            mTriggerHistory.remove(triggerName);
        }
    }

    /**
     * Stores and fires all actions mapped to the given trigger
     */
    private void fireActions(Trigger trigger) {
        // Don't fire anything for a failed trigger
        if (trigger != null && trigger.mTriggerId > 0) {
            // Actions come back in mapping order, so the nightly report runs after the other
            // midnight actions.
            List<Action> actions = mTriggerActionMap.getActionList(trigger.getTriggerName());
            if (actions != null) {
                for (Action action : actions) {
                    if (action != null) {
                        // Map a received action to all the triggers received during the action interval, do it at
                        // this point because we won't be able to retrieve the trigger names later
                        long id = mDb.insertAction(trigger.mTriggerId, action.getClassName(),
                                getActionStates(action));
                        action.fire(mContext, trigger, id);
                    }
                }
            }
        }
    }

    /**
     * This method will create a string containing the states of all the triggers mapped to the action
     */
    private String getActionStates(Action action) {
        // Returns null when no trigger mapped to the action has a recorded state. Only triggers
        // present in the history are counted.
        String actionStates = null;
        if (action != null) {
            List<String> myTriggers = mTriggerActionMap.getTriggerList(action);
            if (myTriggers != null && !myTriggers.isEmpty()) {
                StringBuilder stateStringBuilder = new StringBuilder();
                for (String triggerName : myTriggers) {
                    Trigger trigger = mTriggerHistory.get(triggerName);
                    if (trigger != null && trigger.getStateString() != null) {
                        // States are joined in trigger-list order with single spaces, and the
                        // trailing space is trimmed. For example, "a=1" and "b=2" give "a=1 b=2".
                        stateStringBuilder.append(trigger.getStateString() + " ");
                    }
                }
                if (stateStringBuilder.length() > 0) {
                    actionStates = stateStringBuilder.toString().trim();
                }
            }
        }
        return actionStates;
    }
}
