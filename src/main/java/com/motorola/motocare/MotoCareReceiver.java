package com.motorola.motocare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class MotoCareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            /**
             * Create pending intent to start Moto Care service. This pending intent will be used to schedule an alarm event.
             */
            Intent serviceIntent = new Intent("com.motorola.motocare.INTENT_START_MOTO_CARE");
            serviceIntent.setClass(context, MotoCareService.class);
            // Wall-clock time of boot delivery; the service treats a missing value (-1) as "not a
            // boot start" and skips the boot-complete trigger.
            serviceIntent.putExtra("bootTime", System.currentTimeMillis());
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so
            // the latest boot time wins.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            /**
             * Schedule the Moto Care service for immediate startup
             */
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A zero offset on a non-wakeup clock fires as soon as possible once the device is
            // awake.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 0, pendingIntent);
        }
    }

}
