package com.motorola.motocare.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Thin wrapper over the platform AlarmManager. The field is protected, so subclasses can reach it.
 */
public class MotoAlarmManager {
    protected final AlarmManager mAlarmManager;

    public MotoAlarmManager(Context context) {
        mAlarmManager = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);
    }

    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        mAlarmManager.set(type, triggerAtMillis, operation);
    }

    public void cancel(PendingIntent operation) {
        mAlarmManager.cancel(operation);
    }
}
