package com.motorola.motocare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.motorola.checkin.CheckinEvent;
import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.data.MotoCareSqliteDb;
import com.motorola.motocare.internal.api.InternalApiProvider;
import com.motorola.motocare.internal.appusage.AppUsageAction;
import com.motorola.motocare.internal.batterystats.BatteryStatsAction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: boots it through MotoCareReceiver, hands every
 * intent the app starts to MotoCareService.onStartCommand, delivers broadcasts and alarms, runs the
 * main looper and the app's HandlerThreads until idle, and reads back the stored rows and the
 * published checkin events.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MotoCareService> mService;
    private int mStartId;

    public AndroidHost() {
        // The app's statics survive from test to test within one sandbox.
        try {
            Field instance = MotoCareSqliteDb.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The companion program's API provider and action receivers, which its own manifest
        // declares on a device.
        Robolectric.setupContentProvider(InternalApiProvider.class, "com.motorola.motocare.internal.api");
        IntentFilter performAction = new IntentFilter("com.motorola.motocare.INTENT_PERFORM_ACTION");
        app.registerReceiver(new BatteryStatsAction(), performAction);
        app.registerReceiver(new AppUsageAction(), performAction);
    }

    /** Delivers BOOT_COMPLETED, fires the alarm MotoCareReceiver set, and lets the app start. */
    public AndroidHost boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        fire(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation);
        return this;
    }

    /** Fires the pending alarm of the AlarmTrigger with the given name. */
    public void fireAlarm(String triggerName) {
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("." + triggerName)) {
                fire(alarm.operation);
                return;
            }
        }
        throw new AssertionError("no alarm for " + triggerName);
    }

    private void fire(PendingIntent operation) {
        try {
            operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    public MotoCareService service() {
        return mService == null ? null : mService.get();
    }

    public void stop() {
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
    }

    /** Runs the loopers and hands on started services until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started = true;
                if (mService == null) {
                    mService = Robolectric.buildService(MotoCareService.class, intent).create();
                }
                mService.withIntent(intent).startCommand(0, ++mStartId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (!started && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Waits for the app's plain threads (event log reader, storage measurement), then settles. */
    public void settleAfter(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        settle();
    }

    /** "name state" of each stored trigger with that name, oldest first. */
    public List<String> triggers(String name) {
        return rows(MotoCareProvider.TRIGGER_URI, "trigger", "triggerState", name);
    }

    /** The data of each stored action with that simple class name, oldest first. */
    public List<String> actions(String simpleName) {
        List<String> result = new ArrayList<String>();
        for (String row : rows(MotoCareProvider.ACTION_EVENT_URI, "action", "data", null)) {
            if (row.startsWith(simpleName + " ") || row.contains("." + simpleName + " ")) {
                result.add(row.substring(row.indexOf(' ') + 1));
            }
        }
        return result;
    }

    private List<String> rows(Uri uri, String nameColumn, String valueColumn, String name) {
        List<String> result = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(uri, new String[] {nameColumn, valueColumn},
                name == null ? null : nameColumn + "=?", name == null ? null : new String[] {name},
                "timestamp");
        while (c.moveToNext()) {
            result.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return result;
    }

    /** Whether the app's manifest asks for the permission, which a device grants only then. */
    public boolean requests(String permission) {
        try {
            return Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The published checkin events whose text starts with the given tag. */
    public List<String> checkins(String tag) {
        List<String> result = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CheckinEvent.TAG)) {
            if (item.msg.startsWith(tag)) {
                result.add(item.msg);
            }
        }
        return result;
    }
}
