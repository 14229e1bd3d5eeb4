package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.motorola.motocare.data.MotoCareDb.TableType;
import com.motorola.motocare.data.MotoCareSqliteDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** The rules the app rests on: trigger checks, alarm times, database trimming. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private static final long HOUR = 3600000L;
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private static Intent trigger(String action, String name, Long time, Bundle states) {
        Intent intent = new Intent(action).putExtra("TRIGGER_NAME", name).putExtra("TRIGGER_STATES", states);
        return time == null ? intent : intent.putExtra("TRIGGER_TIME", time.longValue());
    }

    private static Bundle states(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    @Test
    public void triggerNamesAndStatesAreCheckedAsTheServiceReceivesThem() {
        AndroidHost host = new AndroidHost().boot();
        String reply = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
        long now = System.currentTimeMillis();
        int replies = host.triggers("InitReplyTrigger").size();

        // Any value type becomes text, null and empty values become "null", keys come out sorted.
        Bundle good = states("zz", "2", "aa", null, "c", "");
        good.putInt("d", 4);
        host.broadcast(trigger(reply, "RulesTrigger", now, good));
        assertEquals(Collections.singletonList("RulesTrigger aa=null c=null d=4 zz=2"), host.triggers("RulesTrigger"));
        assertEquals(replies + 1, host.triggers("InitReplyTrigger").size());

        // Each of these is rejected whole: nothing of it is stored, not even the init reply row
        // (a name with "." and a value with a space are in ServiceAndAppTriggersTest).
        for (Intent bad : Arrays.asList(
                trigger(reply, "Rules=Eq", now, null),
                trigger(reply, "Rules Space", now, null),
                trigger(reply, "", now, null),
                trigger(reply, null, now, null),
                trigger(reply, "RulesNoTime", null, null),
                trigger(reply, "RulesZeroTime", 0L, null),
                trigger(reply, "RulesTrigger", now, states("ok", "1", "k y", "1")),
                trigger(reply, "RulesTrigger", now, states("k", "x=y")),
                trigger(reply, "RulesTrigger", now, states("k", "x\"y")),
                trigger(reply, "RulesTrigger", now, states("k", "x'y")),
                trigger(reply, "RulesTrigger", now, states("k", "x\\y")))) {
            host.broadcast(bad);
        }
        assertEquals(replies + 1, host.triggers("InitReplyTrigger").size());
        assertEquals(1, host.triggers("RulesTrigger").size());
    }

    private static ScheduledAlarm alarm(AndroidHost host, String triggerName) {
        for (ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("." + triggerName)) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + triggerName);
    }

    private static SharedPreferences expiry(AndroidHost host, String triggerName) {
        return host.app.getSharedPreferences(triggerName, Context.MODE_PRIVATE);
    }

    private static void assertWithin(long from, long to, long actual) {
        assertTrue(actual + " not in [" + from + ", " + to + "]", actual >= from && actual <= to);
    }

    @Test
    public void alarmsGetTheirNextTimeAndOverdueOnesComeSoon() {
        // A default zone other than UTC where it is noon or 3 pm now: the next local midnight is 9-12 hours away.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        ZoneId zone = ZoneOffset.ofHours(offset == 0 ? 3 : offset);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));

        AndroidHost host = new AndroidHost();
        long before = System.currentTimeMillis();
        expiry(host, "MidnightAlarmTrigger").edit().putLong("last_expired", before - 27 * HOUR).commit();
        expiry(host, "HourlyAlarmTrigger").edit().putLong("last_expired", before - 2 * HOUR).commit();
        expiry(host, "AppUsageAlarmTrigger").edit().putLong("last_expired", before + 24 * HOUR).commit();
        host.boot();
        long after = System.currentTimeMillis();

        // Overdue by more than interval + 10% and next time more than 6 hours away: in 31 minutes.
        ScheduledAlarm midnight = alarm(host, "MidnightAlarmTrigger");
        assertEquals(AlarmManager.RTC, midnight.type);
        assertWithin(before + 1860000L, after + 1860000L, midnight.triggerAtTime);
        // Overdue, but its next time is within 6 hours: left at one interval from now.
        assertWithin(before + HOUR, after + HOUR, alarm(host, "HourlyAlarmTrigger").triggerAtTime);
        // Its own zone, not the default one. Expired "in the future" (clock set back): not overdue,
        // and the stored time is reset to now.
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC).with(LocalTime.of(23, 30));
        if (utc.toInstant().toEpochMilli() < before) {
            utc = utc.plusDays(1);
        }
        assertEquals(utc.toInstant().toEpochMilli(), alarm(host, "AppUsageAlarmTrigger").triggerAtTime);
        assertWithin(before, after, expiry(host, "AppUsageAlarmTrigger").getLong("last_expired", 0));

        // Once fired it is no longer overdue: the next one is the coming midnight in the default zone.
        host.fireAlarm("MidnightAlarmTrigger");
        long next = ZonedDateTime.now(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(next, alarm(host, "MidnightAlarmTrigger").triggerAtTime);
    }

    @Test
    public void aDatabaseGrownPastItsLimitLosesItsOlderHalf() throws Exception {
        Context context = new AndroidHost().app;
        MotoCareSqliteDb db = MotoCareSqliteDb.getInstance(context);
        // The size check runs on every 50th trigger insert; the count survives from test to test.
        Field count = MotoCareSqliteDb.class.getDeclaredField("sWriteCount");
        count.setAccessible(true);
        count.set(null, 0L);

        char[] chars = new char[5 << 20];
        Arrays.fill(chars, 'x');
        String big = new String(chars);
        long start = System.currentTimeMillis();
        long[] actions = new long[100];
        for (int i = 0; i < 100; i++) {
            long id = db.insertTrigger(new Trigger(trigger(null, "T" + i, start + i, null)));
            actions[i] = db.insertAction(id, "RulesAction", null);
            if (i == 10 || i == 60) {
                // 45 MiB before the check at insert 50, 55 MiB before the one at insert 100.
                for (int j = i == 10 ? 0 : 9; j < (i == 10 ? 9 : 11); j++) {
                    assertEquals(1, db.updateActionData(actions[j], big));
                }
            }
        }
        db.insertTrigger(new Trigger(trigger(null, "T100", start + 100, null)));

        Cursor c = db.query(TableType.TRIGGER_VIEW, new String[] {"count(*)", "min(triggerId)"}, null, null, null, null);
        c.moveToFirst();
        assertEquals(51, c.getInt(0));
        assertEquals(51, c.getInt(1));
        c.close();
        c = db.query(TableType.ACTION_EVENT, new String[] {"count(actionId)"}, null, null, null, null);
        c.moveToFirst();
        assertEquals(50, c.getInt(0));
        c.close();
        assertTrue(context.getDatabasePath("MotoCare.db").length() < 52428800L);
    }
}
