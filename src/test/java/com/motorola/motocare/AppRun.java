package com.motorola.motocare;

import android.content.Intent;
import android.database.Cursor;

import com.motorola.motocare.data.MotoCareProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): boots the app as Android does, delivers the broadcasts named in the system
 * property motocare.broadcasts (an AlarmTrigger's name fires that alarm), then prints the stored
 * trigger and action rows and the published checkin events. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() {
        AndroidHost host = new AndroidHost().boot();
        for (String name : System.getProperty("motocare.broadcasts", "").split(",")) {
            if (name.endsWith("AlarmTrigger")) {
                host.fireAlarm(name);
            } else if (!name.isEmpty()) {
                host.broadcast(new Intent(name));
            }
        }
        host.settleAfter(500);
        Cursor c = host.app.getContentResolver().query(MotoCareProvider.ACTION_EVENT_URI,
                new String[] {"triggerId", "trigger", "triggerState", "action", "data"}, null, null, "triggerId");
        System.out.println("== Stored triggers and actions");
        while (c.moveToNext()) {
            System.out.println(c.getLong(0) + " " + c.getString(1) + " [" + c.getString(2) + "] "
                    + (c.getString(3) == null ? "" : "-> " + c.getString(3) + " [" + c.getString(4) + "]"));
        }
        c.close();
        System.out.println("== Published checkin events");
        for (String event : host.checkins("")) {
            System.out.println(event);
        }
    }
}
