/*
 * Schedules an alarm and, when it fires, broadcasts an internal trigger carrying its name and
 * time. The alarm goes off either a fixed interval from now or at a wall-clock hour and minute.
 * The INIT broadcast starts the cycle: it replies, sets the first alarm and subscribes to time and
 * time zone changes, which reschedule it. The last expiry time is kept in shared preferences named
 * after the trigger. An interval alarm that has not fired for more than 110% of its interval is
 * pulled in when its next slot is over 6 hours away.
 */
package com.motorola.motocare.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.motorola.motocare.system.MotoAlarmManager;
import com.motorola.motocare.system.MotoSystem;
import com.motorola.motocare.util.BackgroundReceiver;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmTrigger extends BackgroundReceiver implements InternalTrigger {
	private static final String TAG = "MC_" + AlarmTrigger.class.getSimpleName();

	private final String mTriggerName;
	private final String mTimeZone;
	private final int mHour;
	private final int mMinute;
	private final long mInterval;
	private final boolean mWakeup;
	private final String mAlarmAction;
	private final int mAlarmType;

	/**
	 * ELAPSED alarms fire mInterval after scheduling, and TIME alarms fire at mHour:mMinute. Both
	 * are set as RTC or RTC_WAKEUP alarms, that is, as wall-clock times.
	 */
	private static final int ELAPSED = 1;
	private static final int TIME = 0;

	private static final String MC_LAST_EXPIRED_KEY = "last_expired";
	/**
	 * Kept in memory only. It is set on each firing, and when mInterval is 0 it suppresses later
	 * broadcasts and time-change rescheduling.
	 */
	private boolean mAlarmExpired = false;

	/**
	 * Use this constructor to create alarms that go by elapsed time.
	 * 
	 * @param triggerName
	 * @param interval
	 */
	public AlarmTrigger(String triggerName, long interval) {
		// The action is unique per trigger name, so the receiver filter and getPendingIntent match
		// only this trigger's alarm.
		mAlarmAction = AlarmTrigger.class.getCanonicalName() + "." + triggerName;
		mTriggerName = triggerName;
		mTimeZone = null;
		// The -1 hour and minute are never used for ELAPSED alarms; they only show up in the
		// invalid-time log.
		mHour = -1;
		mMinute = -1;
		// Without wakeup the alarm is set as RTC, so it does not wake a sleeping device.
		mWakeup = false;
		mInterval = interval;
		mAlarmType = ELAPSED;
	}

	/**
	 * Use this constructor to create alarms that go by time.
	 * 
	 * @param triggerName
	 * @param timeZone
	 *            null for the default time zone
	 * @param hourOfDay
	 * @param minute
	 * @param interval
	 *            optional. use 0 for no interval
	 * @param wakeup
	 */
	public AlarmTrigger(String triggerName, String timeZone, int hourOfDay, int minute, long interval, boolean wakeup) {
		mAlarmAction = AlarmTrigger.class.getCanonicalName() + "." + triggerName;
		mTriggerName = triggerName;
		mTimeZone = timeZone;

		mHour = hourOfDay;
		mMinute = minute;

		mInterval = interval;
		mWakeup = wakeup;
		mAlarmType = TIME;
	}

	@Override
	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
		// Time change actions are added only on INIT, so nothing is scheduled or rescheduled
		// before INIT arrives.
		filter.addAction(mAlarmAction);
		context.registerReceiver(this, filter);
	}

	@Override
	public void unregister(Context context) {
		MotoAlarmManager alarmManager = (MotoAlarmManager) MotoSystem.getSystemService(context, Context.ALARM_SERVICE);
		if (alarmManager != null) {
			// An equal PendingIntent (same action, request code 0) is built here, so this cancels
			// the alarm that scheduleAlarm set.
			alarmManager.cancel(getPendingIntent(context));
		}
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
		if (intent == null) return;
		String action = intent.getAction();

		if (action == null) return;

		if (action.equals(mAlarmAction)) {
			// A one-shot alarm (interval 0) broadcasts only until mAlarmExpired is set. Interval
			// alarms broadcast on every firing.
			if(mInterval > 0 || !mAlarmExpired) {
				Intent i = new Intent("com.motorola.motocare.INTENT_TRIGGER");
				i.putExtra("TRIGGER_NAME", mTriggerName);
				i.putExtra("TRIGGER_TIME", timeStamp);
				context.sendBroadcast(i, "com.motorola.motocare.INTERNAL_ACTION");
			}

			mAlarmExpired = true;
			// The expiry time is stored before rescheduling, so isAlarmOverdue sees a fresh value
			// and keeps the normal next slot.
			updateLastExpiredTime(context);

			// schedule next alarm
			if (mInterval > 0) {
				scheduleAlarm(context);
			}
		} else if (action.equals("com.motorola.motocare.INTENT_TRIGGER_INIT")) {
			Intent i = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
			i.putExtra("TRIGGER_NAME", mTriggerName);
			i.putExtra("TRIGGER_TIME", timeStamp);
			context.sendBroadcast(i, "com.motorola.motocare.INTERNAL_ACTION");

			scheduleAlarm(context);

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			if (mTimeZone == null) {
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			}
			// A second filter is registered on the same receiver. Time zone changes are followed
			// only when no fixed zone was given.
			context.registerReceiver(this, filter);
		} else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			if(mInterval > 0 || !mAlarmExpired) {
				scheduleAlarm(context);
			}
		}
	}

	private boolean isAlarmOverdue(Context context) {
		// A percentage: the overdue threshold is the interval plus 10%.
		final long thresholdVal = 10;
		boolean isAlarmOverdue = false;
		if (mInterval > 0) {
			long lastExpired = getLastExpiredTime(context);
			long curTime = System.currentTimeMillis();

			// A missing preference reads as 0. The first run and a clock set backwards both store
			// the current time and report not overdue.
			if (lastExpired == 0) {
				// first time
				updateLastExpiredTime(context);
			} else if (lastExpired > curTime) {
				// time/date reset
				updateLastExpiredTime(context);
			} else {
				long difference = curTime - lastExpired;
				// Example: an interval of 3,600,000 ms gives 3,600,000 + 360,000 = 3,960,000. The
				// alarm is overdue only if more than that has passed since the last expiry.
				long threshold = mInterval + mInterval * thresholdVal / 100; // +10%
				if (difference > threshold) {
					isAlarmOverdue = true;
				}
			}
		}
		return isAlarmOverdue;
	}

	private long getTriggerTime() {
		long current = System.currentTimeMillis();
		long time;
		if (mAlarmType == ELAPSED) {
			time = current + mInterval;
		} else {
			Calendar calendar;
			if (mTimeZone == null) {
				calendar = Calendar.getInstance();
			} else {
				calendar = Calendar.getInstance(TimeZone.getTimeZone(mTimeZone));
			}
			calendar.set(Calendar.HOUR_OF_DAY, mHour);
			calendar.set(Calendar.MINUTE, mMinute);
			// Clearing seconds and milliseconds puts the alarm exactly on the minute.
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
			time = calendar.getTimeInMillis();
			// A time equal to now is kept as is; only a time strictly in the past is moved
			// forward.
			if (time < current) {
				if (mInterval == 0) {
					// come back tomorrow
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					time = calendar.getTimeInMillis();
				} else {
					// Example: the slot was 5,000,000 ms ago with an interval of 3,600,000. Then
					// offset = 5,000,000 / 3,600,000 + 1 = 2, and time moves 7,200,000 forward,
					// which is 2,200,000 ms from now.
					long offset = (current - time) / mInterval + 1;
					time += mInterval * offset; // add mInterval multiples until the next trigger time is in the future
				}
			}
		}
		return time;
	}

	private void scheduleAlarm(Context context) {
		long current = System.currentTimeMillis();
		long time = getTriggerTime();
		if (isAlarmOverdue(context)) {
			// Example: an overdue trigger whose next slot is 8 hours away fires 1,860,000 ms (31
			// minutes) from now. A slot within 6 hours is kept.
			long maxAlarmOffset = 21600000L; // 6 hrs
			if (time - current > maxAlarmOffset) {
				time = current + 1860000L; // + 31 mins
			}
		}

		// A trigger time in the past is only logged, and no alarm is set for it.
		if (time < current) {
			Log.e(TAG, mTriggerName + " has invalid trigger time. time zone: " + mTimeZone + " supplied time: " + mHour + ":"
					+ mMinute + " trigger time: " + time + " current time: " + current);
		} else {
			PendingIntent pendingIntent = getPendingIntent(context);
			MotoAlarmManager alarmManager = (MotoAlarmManager) MotoSystem.getSystemService(context, Context.ALARM_SERVICE);
			if (alarmManager == null) {
				Log.e(TAG, "Unable to get Alarm Manager.");
			} else {
				// Any pending alarm for this trigger is cancelled first, so at most one is
				// outstanding.
				alarmManager.cancel(pendingIntent);
				int type = AlarmManager.RTC;
				if (mWakeup) type = AlarmManager.RTC_WAKEUP;
				alarmManager.set(type, time, pendingIntent);
			}
		}
	}

	private long getLastExpiredTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(mTriggerName, Context.MODE_PRIVATE);
		long lastExpired = pref.getLong(MC_LAST_EXPIRED_KEY, 0);
		return lastExpired;
	}

	private void updateLastExpiredTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(mTriggerName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(MC_LAST_EXPIRED_KEY, System.currentTimeMillis());
		// apply writes to disk asynchronously, but getLastExpiredTime sees the new value at once
		// through the same preferences object.
		edit.apply();
	}

	private PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(mAlarmAction);
		// With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls return a PendingIntent
		// equal to the earlier one, not a new one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
}
