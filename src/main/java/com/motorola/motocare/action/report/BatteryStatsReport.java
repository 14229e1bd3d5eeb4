/*
 * Replays logged trigger and action rows in timestamp order and turns them into battery-usage
 * checkin events. report() creates six trackers: per charge cycle and per day, each for all rows,
 * screen-on rows and screen-off rows. It streams every row to all six, then saves each tracker's
 * restart trigger id. Each tracker uses the row's previous screen state to decide whether the row
 * counts, and feeds it to sub-trackers for elapsed time, per-uid traffic, discharge, GPS time and
 * filesystem stats while merging battery-stats snapshots. When a day ends, or the charger is
 * connected after running on battery, it publishes radio, signal, phone-time and per-uid events
 * and clears its totals.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.util.Log;

import com.motorola.motocare.action.FsStatsAction;
import com.motorola.motocare.action.TimeTrackAction;
import com.motorola.motocare.action.TrafficStatsAction;
import com.motorola.motocare.internal.batterystats.BatteryStatsData;
import com.motorola.motocare.trigger.BatteryLevelTrigger;
import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.trigger.ChargerTrigger;
import com.motorola.motocare.trigger.GpsTrigger;
import com.motorola.motocare.trigger.ScreenTrigger;
import com.motorola.motocare.trigger.ShutdownTrigger;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEvent;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinSegment;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.PMaps;
import com.motorola.motocare.util.ReportHelper.ReportRestartHelper;
import com.motorola.motocare.util.Serializer;
import com.motorola.motocare.util.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * The nested trackers are inner classes, so they use mContext and mMapper and call
 * handleBatteryStats on this instance.
 */
public class BatteryStatsReport extends Report
{
	private final static String TAG = "MC_" + BatteryStatsReport.class.getSimpleName();
    private final static String FS_STATS_ACTION = FsStatsAction.class.getCanonicalName();
	private final static String BATTERY_STATS_ACTION =
			"com.motorola.motocare.internal.batterystats.BatteryStatsAction";

	/**
	 * Per-uid network counters taken from traffic-stats samples; each array holds four counters
	 * indexed like the serialized long[4] sample.
	 */
	private static final class UidInfo
	{
		/**
		 * Accumulated deltas while connected, counted whether or not the device is charging.
		 */
		long[] mNsbWifiData = new long[4];
		long[] mNsbMobileData = new long[4];
		/**
		 * Same deltas, but only accumulated while running on battery, when plugged is "0".
		 */
		long[] mBytWifiData = new long[4];
		long[] mBytMobileData = new long[4];

		/**
		 * Raw counters of the most recent sample, the baseline for the next delta; replaced by
		 * each sample's array.
		 */
		long[] mLastData = new long[4];

		/**
		 * Clears only the accumulated totals; mLastData is kept so the next sample still yields a
		 * delta rather than its full counter value.
		 */
		private final void resetTracking()
		{
			for(int i = 0; i < 4; i++)
			{
				mNsbWifiData[i] = 0L;
				mNsbMobileData[i] = 0L;
				mBytWifiData[i] = 0L;
				mBytMobileData[i] = 0L;
			}
		}
	}
	
	/**
	 * Known radio types, reported first and in this order by checkinDataConnection.
	 */
	private final static String[] DATA_CONN_NAMES = { "none","gprs","edge","umts","other","cdma","evdo_0","evdo_A",
		"1xrtt","hsdpa","hsupa","hspa","iden","evdo_b" };
	/**
	 * Expected brightness bins; values are only reported when the battery stats have exactly this
	 * many bins.
	 */
	private final static String[] SCREEN_BRIGHTNESS_NAMES = { "dark","dim","medium","light","bright" };
	
	// Pairs of checkin key prefix and sensor type
	private final static Object[] sKnownSensors =
	{
	    "gps", -10000,
	    "acs", Sensor.TYPE_ACCELEROMETER,
        "grs", Sensor.TYPE_GRAVITY,
        "gys", Sensor.TYPE_GYROSCOPE,
        "lis", Sensor.TYPE_LIGHT,
        "las", Sensor.TYPE_LINEAR_ACCELERATION,
        "mfs", Sensor.TYPE_MAGNETIC_FIELD,
        "prs", Sensor.TYPE_PRESSURE,
        "pxs", Sensor.TYPE_PROXIMITY,
        "rvs", Sensor.TYPE_ROTATION_VECTOR,
        "tms", Sensor.TYPE_AMBIENT_TEMPERATURE
	};
	/**
	 * Maps package names to ids for the per-uid segments; field initializers run after super(c),
	 * so this sees the context the superclass constructor set.
	 */
	private final PMaps mMapper = PMaps.getInstance(mContext);
	
	/**
	 * One report stream: daily or per charge cycle, combined with a screen filter, with its own
	 * restart position, sub-trackers and accumulated battery stats.
	 */
	private final class BatteryStatsTracker
	{
		private final ReportRestartHelper mRestartHelper;
		/**
		 * Scratch map, filled from a row's previousState and, for a charger row, also from its
		 * triggerState.
		 */
		private final HashMap<String, String> mKeyValues = new HashMap<String, String>();
		
		/**
		 * 3 counts every row, 4 only rows whose previous state shows the screen on, 5 only rows
		 * with the screen off.
		 */
		private final int mScreenTrackType;
		private final boolean mTrackDaily;

		/**
		 * Rows with a lower trigger id are ignored; -1 means no saved position, so all rows count.
		 * Advanced to triggerId + 1 after each report.
		 */
		private long mRestartTriggerId;
		/**
		 * Day start of the last battery-stats row; 0 until the first such row is seen.
		 */
		private long mLastReportDayStartMs;
		
		// Trackers
		private FsStatsTracker mFsStatsTracker;
		private TimeTracker mTimeTracker;
		private NetworkTracker mNetworkTracker;
		private CumulativeDischargeTracker mDischargeTracker;
		private GpsTracker mGpsTracker;
		
		/**
		 * Sum of battery-stats snapshots since the last report; null until one arrives, and null
		 * makes handleReport publish nothing.
		 */
		private BatteryStatsData mBatteryStats;

		/**
		 * Turns cumulative per-uid traffic counters into deltas between consecutive samples.
		 */
		private final class NetworkTracker
		{
			HashMap<Integer, UidInfo> mUidUsage = new HashMap<Integer, UidInfo>();
			HashMap<String, String> mKeyValues = new HashMap<String, String>();
			/**
			 * True initially and after boot: the next sample only sets baselines, since counters
			 * restart across boots.
			 */
			private boolean mReset = true;

			/**
			 * Zeroes the totals of every known uid but keeps baselines; this tracker object
			 * survives resetTrackers.
			 */
			public void resetTracking()
			{
				for(UidInfo uidInfo : mUidUsage.values())
					uidInfo.resetTracking();
			}
			
			/**
			 * Returns null for a uid never seen in a traffic sample.
			 */
			private final UidInfo getUidInfo(int uid)
			{
				return mUidUsage.get(uid);
			}
			
			/**
			 * For a traffic-stats row, classifies the network from previousState, then adds each
			 * valid uid's change since the previous sample to the matching totals. Example on
			 * mobile while on battery: last {100,50,2,1}, now {160,70,3,2} gives {60,20,1,1},
			 * added to both mNsbMobileData and mBytMobileData.
			 */
			@SuppressWarnings("unchecked")
			private final void handleRow(boolean processData, String trigger,
										 String action, String previousState, String data)
			{
				// Handle uid stats
				if(BootCompleteTrigger.TRIGGER_NAME.equals(trigger))
				{
					mReset = true;
				}
				else if(TrafficStatsAction.class.getCanonicalName().equals(action))
				{
					// The row's previousState supplies the connection type and state and the
					// plugged value.
					MotoCareTextUtils.fillKeyValues(previousState, mKeyValues);
					String networkType = mKeyValues.get("cntype");
					String networkState = mKeyValues.get("cnnetworkstate");
					String plugged = mKeyValues.get("plugged");

					// Only connected mobile or WIFI networks are tracked
					if((networkType == null) || (networkState == null) ||
						!networkState.equals("CONNECTED") ||
						(!networkType.equals("mobile") && !networkType.equals("WIFI")))
						networkType = null;
					
					// When networkType was cleared above, baselines still update but nothing is
					// added. A result that is not a TreeMap is ignored entirely and leaves mReset
					// unchanged.
					Object o =  Serializer.deSerialize(data);
                    if(o instanceof TreeMap)
					{
						Set<Entry<Object, Object>> entrySet = ((TreeMap)o).entrySet();
						for(Entry<Object, Object> e : entrySet)
						{
							Object uid = e.getKey();
							Object usage = e.getValue();
							
							// Ignore invalid uids or data
							if(!(uid instanceof Integer) || !(usage instanceof long[]) ||
								(((long[])usage).length != 4))
								continue;
							
							int int_uid = (Integer)uid;
							long[] long_usage = (long[])usage;

							UidInfo uidInfo = mUidUsage.get(int_uid);
							if(uidInfo == null)
							{
								uidInfo = new UidInfo();
								mUidUsage.put(int_uid, uidInfo);
							}

							if(processData)
							{
								long[] last_usage = uidInfo.mLastData;
								// A uid seen for the first time has an all-zero mLastData, so its
								// whole counter value counts as the delta.
								if(!mReset && (networkType != null))
								{
									long[] usage_delta = null;
									long[] bytes = null;
									if(networkType.equals("mobile"))
									{
										usage_delta = uidInfo.mNsbMobileData;
									}
									else
									{
										usage_delta = uidInfo.mNsbWifiData;
									}

									// Don't track bytes while charging
									if("0".equals(plugged))
									{
										if(networkType.equals("mobile"))
											bytes = uidInfo.mBytMobileData;
										else
											bytes = uidInfo.mBytWifiData;
									}

									// If any counter fell, i stops short and the whole sample is
									// dropped for this uid; it still becomes the new baseline
									// below.
									int i = 0;
									for(; i < last_usage.length; i++)
									{
										// Verify if counters are consistent
										if(last_usage[i] > long_usage[i])
										{
											Log.e(TAG, "Data Inconsistency");
											break;
										}
									}

									// Usage could have decreased due to some reason, so we skip in that case
									if(i == last_usage.length)
									{
										for(int ii = 0; ii < last_usage.length; ii++)
										{
											long value = long_usage[ii] - last_usage[ii];
											usage_delta[ii] += value;
											if(bytes != null)
												bytes[ii] += value;
										}
									}
								}
							}
							
							// Remember last usage values
							uidInfo.mLastData = long_usage;
						}

						// Only a sample that deserialized to a TreeMap ends the boot reset.
						mReset = false;
						
					}
				}
			}
		}
		
		/**
		 * Sums battery-level drops reported by level triggers.
		 */
		private final class CumulativeDischargeTracker
		{
			private final HashMap<String, String> mKeyValues = new HashMap<String, String>();

			/**
			 * Not cleared by reset(); only the new instance created in resetTrackers starts from
			 * zero.
			 */
			private int mTotalDischarge;
			/**
			 * -1 means unknown; the next level then only sets the baseline.
			 */
			private int mLastLevel;
			
			CumulativeDischargeTracker()
			{
				reset();
			}
			
			private final void reset()
			{
				mLastLevel = -1;
			}
			
			private final long getDischarge()
			{
				return mTotalDischarge;
			}
			
			/**
			 * Example: levels 80, 77, 79, 75 add 3 and 4, for a total of 7. The rise to 79 adds
			 * nothing but becomes the baseline. Integer.valueOf throws NumberFormatException on a
			 * non-numeric level.
			 */
			private final void handleRow(boolean processData, String trigger, String triggerState)
			{
				if(BatteryLevelTrigger.TRIGGER_NAME.equals(trigger))
				{
					MotoCareTextUtils.fillKeyValues(triggerState, mKeyValues);
					
					String levelStr = mKeyValues.get("level");
					if(levelStr != null)
					{
						int level = Integer.valueOf(levelStr);
						if(processData && (mLastLevel != -1))
						{
							int diff = mLastLevel - level;
							if(diff > 0)
								mTotalDischarge += diff;
						}
						mLastLevel = level;
					}
				}
				else if(ShutdownTrigger.TRIGGER_NAME.equals(trigger) ||
					BootCompleteTrigger.TRIGGER_NAME.equals(trigger))
				{
					// Forgets the level across shutdown or boot, so a drop spanning the power-off
					// is not counted.
					reset();
				}
			}
		}
		
		/**
		 * Keeps the key-values of the latest filesystem-stats row that passed the screen filter;
		 * only the daily all-time report reads them.
		 */
		private final class FsStatsTracker 
		{
			private final HashMap<String, String> mKeyValues = new HashMap<String, String>();
			
			private final void handleRow(boolean processData, String action, String data)
			{
				if(processData && FS_STATS_ACTION.equals(action))
				{
					MotoCareTextUtils.fillKeyValues(data, mKeyValues);
				}
			}
			
			/**
			 * Null when no such row has been seen since the last reset.
			 */
			private final String getMemParam(String param)
			{
				return mKeyValues.get(param);
			}
		}
		
		/**
		 * Measures time with GPS enabled while on battery, from the gaps between consecutive
		 * trigger rows.
		 */
		private final class GpsTracker
		{
			private final HashMap<String, String> mKeyValues = new HashMap<String, String>();
			
			/**
			 * 1 on battery, 0 plugged in, -1 unknown.
			 */
			private int mBatteryState;
			/**
			 * 1 enabled, 0 disabled, -1 unknown.
			 */
			private int mGpsState;
			/**
			 * Timestamp of the last trigger row; -1 if there has been none since boot or shutdown.
			 */
			private long mLastTime;
			private long mGpsTotalMs;
			
			private GpsTracker()
			{
				reset();
			}
			
			/**
			 * Leaves mGpsTotalMs alone; only resetTracking zeroes it.
			 */
			private final void reset()
			{
				mBatteryState = -1;
				mGpsState = -1;
				mLastTime = -1;
			}
			
			/**
			 * Moves a known baseline to the report time so time before the report is not counted
			 * twice. Example: last row at 1000, report at 5000, next trigger at 8000 with GPS on
			 * and on battery adds 3000, not 7000.
			 */
			private final void resetTracking(long baseTime)
			{
				if(mLastTime != -1)
					mLastTime = baseTime;
				mGpsTotalMs = 0;
			}
			
			private final long getGpsTimeMs()
			{
				return mGpsTotalMs;
			}
			
			/**
			 * Rows without a trigger are ignored. Time is credited before the new state is parsed,
			 * so the gap ending at this row is judged by the state that held during it.
			 */
			private final void handleRow(boolean processData,
										 String trigger, long timestamp,
										 String triggerState)
			{
				if(trigger != null)
				{
					if(BootCompleteTrigger.TRIGGER_NAME.equals(trigger))
					{
						reset();
					}
					else
					{
						updateTimes(processData, timestamp);
						
						MotoCareTextUtils.fillKeyValues(triggerState, mKeyValues);
                        if(ChargerTrigger.TRIGGER_NAME.equals(trigger))
						{
							String pluggedStr = mKeyValues.get("plugged");
							if(pluggedStr != null)
							{
								// 1 while running on battery, 0 while plugged in
								if(String.valueOf(0).equals(pluggedStr))
									mBatteryState = 1;
								else
									mBatteryState = 0;
							}
						}
						else if(GpsTrigger.TRIGGER_NAME.equals(trigger))
						{
							String stateStr = mKeyValues.get("gps_enabled");
							if(stateStr != null)
							{
								if(Boolean.TRUE.toString().equals(stateStr))
									mGpsState = 1;
								else if(Boolean.FALSE.toString().equals(stateStr))
									mGpsState = 0;
								else
									mGpsState = -1;
							}
						}
						else if(ShutdownTrigger.TRIGGER_NAME.equals(trigger))
						{
							reset();
						}
					}
				}
			}
			
			/**
			 * Example: mLastTime 2000, timestamp 9000, GPS on, on battery and processData true
			 * adds 7000. The baseline moves even when nothing is added.
			 */
			private final void updateTimes(boolean processData, long timestamp)
			{
				long diff = timestamp - mLastTime;
				if((mLastTime != -1) && (diff > 0) && (mGpsState == 1) &&
						(mBatteryState == 1))
				{
					if(processData)
						mGpsTotalMs += diff;
				}
				mLastTime = timestamp;				
			}
		}
		
		/**
		 * Accumulates elapsed-realtime and uptime deltas between time-track samples.
		 */
		private final class TimeTracker
		{
			private final HashMap<String, String> mKeyValues = new HashMap<String, String>();
			
			private long mLastElapsedMs;
			private long mLastUptimeMs;
			
			private long mCumulativeElapsedMs;
			private long mCumulativeUptimeMs;
			
			/**
			 * True for a fresh instance and after boot, so the first sample only sets baselines.
			 */
			private boolean mReset = true;
			
			private final long getElapsedMs()
			{
				return mCumulativeElapsedMs;
			}
			
			private final long getUptimeMs()
			{
				return mCumulativeUptimeMs;
			}

			/**
			 * Example: rt going from 10000 to 70000 and ut from 5000 to 20000 add 60000 and 15000
			 * ms. If either value went backwards the interval is dropped, though both still become
			 * the new baselines.
			 */
			private final void handleRow(boolean processData, String trigger, String action, String data)
			{
				if(BootCompleteTrigger.class.getSimpleName().equals(trigger))
					mReset = true;
				
				if(TimeTrackAction.class.getCanonicalName().equals(action))
				{
					if(data != null)
					{
						MotoCareTextUtils.fillKeyValues(data, mKeyValues);
						long elapsedValue = MotoCareTextUtils.stringToLong(mKeyValues.get("rt"));
						long uptimeValue = MotoCareTextUtils.stringToLong(mKeyValues.get("ut"));
						
						if(processData && !mReset)
						{
							// Some sanity check for time. When device is restarted or phone time
							// changes some of these values might be bogus.
							if((mLastElapsedMs <= elapsedValue) && (mLastUptimeMs <= uptimeValue))
							{
								mCumulativeElapsedMs += (elapsedValue - mLastElapsedMs);
								mCumulativeUptimeMs += (uptimeValue - mLastUptimeMs);
							}
						}
						mReset = false;
						
						mLastElapsedMs = elapsedValue;
						mLastUptimeMs = uptimeValue;
					}
				}
			}
		}
		
		/**
		 * The restart key combines both flags, for example "BattStats13" for the daily all-time
		 * tracker, so each of the six trackers resumes on its own.
		 */
		private BatteryStatsTracker(boolean daily, int screenTracking)
		{
			mRestartHelper =
					new ReportRestartHelper(BatteryStatsReport.this,
						"BattStats" + (daily? 1 : 0) + screenTracking);
			mRestartTriggerId = mRestartHelper.getSavedRestartId();

			mScreenTrackType = screenTracking;
			mTrackDaily = daily;

			// Network and GPS trackers are created once because their baselines must survive
			// reports; resetTrackers recreates the other three.
			mNetworkTracker = new NetworkTracker();
			mGpsTracker = new GpsTracker();
			
			resetTrackers(-1);
		}
		
		/**
		 * baseTime is only used for GPS rebasing; -1 in the constructor, where the GPS tracker has
		 * no baseline yet.
		 */
		private void resetTrackers(long baseTime)
		{
			mTimeTracker = new TimeTracker();
			mFsStatsTracker = new FsStatsTracker();
			mDischargeTracker = new CumulativeDischargeTracker(); 
			mNetworkTracker.resetTracking();
            mGpsTracker.resetTracking(baseTime);
		}
		
		/**
		 * Every sub-tracker sees every row past the restart id, even when the screen filter clears
		 * processData, so baselines and states stay current.
		 */
		private final void handleRow(long triggerId, long actionId, long timestamp, String action,
									 String trigger, String data, String triggerState,
									 String previousState, Object deserializedData)
		{
			if((mRestartTriggerId == -1) || (triggerId >= mRestartTriggerId))
			{
				// Process this data?
				boolean processData = false;
				MotoCareTextUtils.fillKeyValues(previousState, mKeyValues);
				if(mScreenTrackType == 3)
				{
					// All time, do nothing
					processData = true;
				}
				else if(mScreenTrackType == 4)
				{
					// Screen on time
					if("1".equals(mKeyValues.get("scrst")))
					{
						processData = true;
					}
				}
				else if(mScreenTrackType == 5)
				{
					// Screen off time
					if("0".equals(mKeyValues.get("scrst")))
					{
						processData = true;
					}
				}
				
				// Update trackers
				mFsStatsTracker.handleRow(processData, action, data);
				mTimeTracker.handleRow(processData, trigger, action, data);
				mNetworkTracker.handleRow(processData, trigger, action, previousState, data);
				mDischargeTracker.handleRow(processData, trigger, triggerState);
				mGpsTracker.handleRow(processData, trigger, timestamp, triggerState);

				// The snapshot is merged before the report decision, so the row that crosses a day
				// boundary or marks a plug-in is counted in the report it closes.
				if(BATTERY_STATS_ACTION.equals(action))
				{
					if(processData)
						mBatteryStats = handleBatteryStats(mBatteryStats, deserializedData);
					if(mTrackDaily)
					{
						// Comparing day starts detects the change of day on the first
						// battery-stats row of a new day.
						long dayStartMs = TimeUtils.getDayStartTimeMs(timestamp);
						if(mLastReportDayStartMs == 0)
						{
							// First report in this set of reports
							mLastReportDayStartMs = dayStartMs;
						}
						else if(mLastReportDayStartMs != dayStartMs)
						{
							// Its the next day
							handleReport(timestamp);
							// Restarting past this row keeps the next run from replaying rows
							// already reported.
							mRestartTriggerId = triggerId + 1;
							resetTrackers(timestamp);
							mBatteryStats = null;
							mLastReportDayStartMs = dayStartMs;
						}
					}
					else if(ChargerTrigger.TRIGGER_NAME.equals(trigger) &&
						"0".equals(mKeyValues.get("plugged")))
					{
						// Report when the charger gets plugged in after running on battery.
						MotoCareTextUtils.fillKeyValues(triggerState, mKeyValues);
						// previousState showed unplugged; triggerState must now hold a plugged
						// value other than "0" for this to count as a plug-in.
						String pluggedStr = mKeyValues.get("plugged");
						if((pluggedStr != null) &&
							!"0".equals(pluggedStr))
						{
							// Only the all-time charge-cycle tracker publishes the plug-in marker,
							// so it appears once per plug-in instead of three times.
							if(mScreenTrackType == 3)
							{
								MotoCareCheckinEvent checkinEvent =
										new MotoCareCheckinEvent(mContext, "MOT_DEVICE_STATS_CHG",
												ChargerTrigger.class.getSimpleName(), "5.0", timestamp);

								checkinEvent.setValue("p", 1);
								checkinEvent.publish(mContext.getContentResolver());
							}
							
							// Order matters: the report reads the current totals before
							// resetTrackers and the cleared stats drop them.
							handleReport(timestamp);
							resetTrackers(timestamp);
							mBatteryStats = null;
							mRestartTriggerId = triggerId + 1;
						}
					}
				}
			}
		}
		
		/**
		 * Builds one radio-type event: the known names first, then any names left over from the
		 * battery stats.
		 */
		private final void checkinDataConnection(long timestamp)
		{
			MotoCareCheckinEvent checkinEvent = new MotoCareCheckinEvent(mContext,
					getTag(), getId("RadioTypes"), "5.0", timestamp);

			// Do for known and unknown data connections
			TreeMap<String, Integer> available = new TreeMap<String, Integer>();
			String[] dataConnectionNames = mBatteryStats.getDataConnectionNames();
			for (int ii = 0; ii < dataConnectionNames.length; ii++)
				available.put(dataConnectionNames[ii], ii);

			// Checkin all Known Connection
			reportDataConnectionEntry(mBatteryStats, checkinEvent, DATA_CONN_NAMES, available);

			// Checkin all unknown names.
			reportDataConnectionEntry(mBatteryStats, checkinEvent, dataConnectionNames, available);

			checkinEvent.publish(mContext.getContentResolver());
		}

		/**
		 * available.remove reports each name at most once and skips names the battery stats lack.
		 * Example: "evdo_0" at index 6 becomes the keys "rt_evdo0_t" and "rt_evdo0_cnt".
		 */
		private final void reportDataConnectionEntry(BatteryStatsData battStats, MotoCareCheckinEvent checkinEvent,
							String[] connectionNames, TreeMap<String, Integer> available)
		{
			for (String name : connectionNames)
			{
				Integer radioTypeNum = available.remove(name);
				if(radioTypeNum != null)
				{
					name = name.replace("_", "");
					checkinEvent.setValue("rt_" + name + "_t", battStats.getDataConnectionTimeSec(radioTypeNum));
					checkinEvent.setValue("rt_" + name + "_cnt", battStats.getDataConnectionCount(radioTypeNum));
				}
			}
		}
		
		/**
		 * Emits the total scanning time plus one time and count pair for each signal-strength
		 * name.
		 */
		private final void checkinSignalStrength(long timestamp)
		{
			MotoCareCheckinEvent checkinEvent = new MotoCareCheckinEvent(mContext,
					getTag(), getId("SignalStrengths"), "5.0", timestamp);

			checkinEvent.setValue("sst", mBatteryStats.getSignalScanningTimeSec());

			String[] signalStengthNames = mBatteryStats.getSignalStrengthNames();
			if (signalStengthNames != null)
			{
				for (int ii = 0; ii < signalStengthNames.length; ii++)
				{
					String key = "ss_" + signalStengthNames[ii];
					checkinEvent.setValue(key + "_t", mBatteryStats.getSignalStrengthTimeSec(ii));
					checkinEvent.setValue(key + "_cnt", mBatteryStats.getSignalStrengthCount(ii));
				}
			}
			checkinEvent.publish(mContext.getContentResolver());
		}
		
		/**
		 * Battery-stats times are in seconds; trt_* are the time tracker's ms divided by 1000,
		 * while gps_rt stays in ms.
		 */
		private final void checkinPhoneTimeStats(long timestamp)
		{
			MotoCareCheckinEvent checkinEvent = new MotoCareCheckinEvent(mContext,
					getTag(), getId("PhoneTimeStats"), "5.1", timestamp);

			checkinEvent.setValue("tob_rt", mBatteryStats.getBatteryRealtimeSec());
			checkinEvent.setValue("tob_ut", mBatteryStats.getBatteryUptimeSec());
			checkinEvent.setValue("trt_rt", mTimeTracker.getElapsedMs() / 1000);
			checkinEvent.setValue("trt_ut", mTimeTracker.getUptimeMs() / 1000);
			checkinEvent.setValue("sc_ot", mBatteryStats.getScreenOnTimeSec());
			if(SCREEN_BRIGHTNESS_NAMES.length == mBatteryStats.getNumScreenBrightnessBins())
			{
				for (int ii = 0; ii < SCREEN_BRIGHTNESS_NAMES.length; ii++)
					checkinEvent.setValue(SCREEN_BRIGHTNESS_NAMES[ii],
							mBatteryStats.getScreenBrightnessTimeSec(ii));
			}
			checkinEvent.setValue("ipe", mBatteryStats.getInputEventCount());
			checkinEvent.setValue("wifi_ot", mBatteryStats.getWifiOnTimeSec());
			checkinEvent.setValue("wifi_rt", mBatteryStats.getGlobalWifiRunningTimeSec());
			checkinEvent.setValue("bt_ot", mBatteryStats.getBluetoothOnTimeSec());
			
			// Filesystem sizes go only into the daily all-time report; the external card values
			// are added only when present.
			if(mTrackDaily && (mScreenTrackType == 3))
			{
				checkinEvent.setValue("datatotl", mFsStatsTracker.getMemParam("datatotl"));
				checkinEvent.setValue("datafree", mFsStatsTracker.getMemParam("datafree"));
	
				if(mFsStatsTracker.getMemParam("extsdtotl") != null)
				{
					checkinEvent.setValue("extsdtotl", mFsStatsTracker.getMemParam("extsdtotl"));
					checkinEvent.setValue("extsdavl", mFsStatsTracker.getMemParam("extsdavl"));
				}
			}
			
			checkinEvent.setValue("cdchrg", mDischargeTracker.getDischarge());
            checkinEvent.setValue("ph_ot", mBatteryStats.getPhoneOnTime());
            checkinEvent.setValue("gps_rt", mGpsTracker.getGpsTimeMs());

            checkinEvent.publish(mContext.getContentResolver());
        }
		
		/**
		 * Emits one segment per uid in the battery stats, combining battery-stats values with this
		 * tracker's network totals; publishes nothing if there are no packages or no uid data.
		 */
		private final void checkinUidStats(long timestamp)
		{
			PackageManager pm = mContext.getPackageManager();

			List<PackageInfo> packages = pm.getInstalledPackages(0);
			HashMap<Integer, String> uidList = new HashMap<Integer, String>();

			if (packages != null)
			{
				// Find UID<-->packages
				for (PackageInfo pkg : packages)
				{
					int uid = pkg.applicationInfo.uid;
					// A uid shared by several packages keeps the first package in the list.
					if (uidList.get(uid) == null)
						uidList.put(uid, pkg.applicationInfo.packageName);
				}
			}

			Set<Entry<Integer, BatteryStatsData.BatteryStatsUidData>> uidEntrySet = mBatteryStats.getUidEntrySet();
			if (uidList.isEmpty() || uidEntrySet.isEmpty())
				return;

			MotoCareCheckinEvent checkinEvent = new MotoCareCheckinEvent(mContext,
					getTag(), getId("PerUidStats"), "5.0", timestamp);

            HashMap<Integer, BatteryStatsData.PackageSize> pSizes = mBatteryStats.getPackageSizes();
			for (Entry<Integer, BatteryStatsData.BatteryStatsUidData> ue : uidEntrySet)
			{
				Integer uid = ue.getKey();
				BatteryStatsData.BatteryStatsUidData bud = ue.getValue();
				MotoCareCheckinSegment segment = new MotoCareCheckinSegment("uid");

				String pkg = uidList.get(uid);
				if (pkg == null)
				{
                    // Unmapped uids in the application range are skipped; lower ones are named
                    // "UID" plus the number, such as "UID1000".
                    if(uid >= mBatteryStats.getFirstApplicationUid())
                        continue;
					pkg = "UID" + uid;
				}

				segment.setValue("pkg", mMapper.getId(pkg, timestamp));
				segment.setValue("u", uid.intValue());
				// User plus system CPU time in ms, truncated to whole seconds.
				segment.setValue("cpu", (bud.getUserTimeMs() + bud.getSystemTimeMs()) / 1000);

                // Bytes received/sent using mobile connection
				long byt = (bud.getTcpBytesReceived() + bud.getTcpBytesSent());
				if (byt > 0)
					segment.setValue("byt", byt);

                UidInfo uidInfo;
                long byt_mobile = 0;
                long byt_wifi = 0;
                long nsb_mobile = 0;
                long nsb_wifi = 0;
                long pkt = 0;

                uidInfo = mNetworkTracker.getUidInfo(uid);
				if(uidInfo != null)
				{
                    // Counters 0 and 1 hold bytes, 2 and 3 hold packets
                    byt_mobile = uidInfo.mBytMobileData[0] + uidInfo.mBytMobileData[1];
                    byt_wifi = uidInfo.mBytWifiData[0] + uidInfo.mBytWifiData[1];
                    nsb_mobile = uidInfo.mNsbMobileData[0] + uidInfo.mNsbMobileData[1];
                    nsb_wifi = uidInfo.mNsbWifiData[0] + uidInfo.mNsbWifiData[1];
                    pkt = uidInfo.mNsbMobileData[2] + uidInfo.mNsbMobileData[3] +
                            uidInfo.mNsbWifiData[2] + uidInfo.mNsbWifiData[3];
                }

                // Net bytes mobile and wifi
                if((nsb_mobile + nsb_wifi) > 0)
                {
                    segment.setValue("nsb", (nsb_mobile + nsb_wifi));
                }

                // Only for checkin on start
                if(mScreenTrackType == 3)
                {
                    if(pSizes != null)
                    {
                        BatteryStatsData.PackageSize ps = pSizes.get(uid);
                        if(ps != null)
                        {
                            if(ps.mCode > 0)
                                segment.setValue("code", ps.mCode);
                            if(ps.mData > 0)
                                segment.setValue("data", ps.mData);
                            if(ps.mCache > 0)
                                segment.setValue("cache", ps.mCache);
                        }
                    }
                }

				HashMap<Integer, BatteryStatsData.BatteryStatsSensorData> sensorStats = bud.getSensorStats();
				if((sensorStats != null) && (sensorStats.size() > 0))
				{
					// Walks sKnownSensors as pairs; the boxed sensor type is the map key.
					for(int ii = 0, len = sKnownSensors.length; ii < len; ii += 2)
					{
					    BatteryStatsData.BatteryStatsSensorData sensorData =
					            sensorStats.get(sKnownSensors[ii + 1]);
					    
                        if(sensorData != null)
                        {
                            long ms = sensorData.getTimeMs();
                            // Negative times and counts are clamped to zero, and sensors with no
                            // time are omitted. Keys become for example "acst" and "acsc", with
                            // time in seconds.
                            if(ms < 0)
                                ms = 0;
                            if(ms == 0)
                                continue;
                            
                            long count = sensorData.getCount();
                            if(count < 0)
                                count = 0;
                            
                            String sensorKey = (String)sKnownSensors[ii];
                            segment.setValue(sensorKey + "t", String.valueOf(ms / 1000));
                            segment.setValue(sensorKey + "c", String.valueOf(count));
                        }
					}
				}
				
				HashMap<String, BatteryStatsData.BatteryStatsUidData.WakelockStats> wakelockStats = 
				        bud.getWakelockStats();
				if(wakelockStats != null)
				{
                    long fullWl_t_sum, fullWl_c_sum, partialWl_t_sum, partialWl_c_sum;
                    fullWl_t_sum = fullWl_c_sum = partialWl_t_sum = partialWl_c_sum = 0;
                    
				    // Sums bins 0 and 1 over every named wakelock of the uid.
				    for(BatteryStatsData.BatteryStatsUidData.WakelockStats wls : wakelockStats.values())
				    {
				        final int numBins = wls.getNumWakelockBins();
				        for(int ii = 0; ii < numBins; ii++)
				        {
				            // We only care for full (0) and partial (1) wakelocks
				            if((ii != 0) && (ii != 1))
				                continue;
				            
				            // Get time and count for this wakelock
				            int wl_c = wls.getWakelockCount(ii);
				            long wl_t = wls.getWakelockTimeMs(ii);				            
				            
				            if(ii == 0)
				            {
				                // Full wakelock
				                fullWl_c_sum += wl_c;
				                fullWl_t_sum += wl_t;
				            }
				            else
				            {
				                // Partial wakelock
				                partialWl_c_sum += wl_c;
				                partialWl_t_sum += wl_t;
				            }
				        }
				    }
				    
					// Emitted when there is a count or at least one whole second. Example: 1500 ms
					// with count 0 reports fwt 1 and fwc 0, while 999 ms with count 0 reports
					// nothing.
					if((fullWl_c_sum != 0) || ((fullWl_t_sum / 1000) != 0))
					{
						segment.setValue("fwt", fullWl_t_sum / 1000);
						segment.setValue("fwc", fullWl_c_sum);
					}

					if((partialWl_c_sum != 0) || ((partialWl_t_sum / 1000) != 0))
					{
						segment.setValue("pwt", partialWl_t_sum / 1000);
						segment.setValue("pwc", partialWl_c_sum);
					}
				}

				if(byt_mobile > 0)
					segment.setValue("byt_mobile", byt_mobile);
				
				if(byt_wifi > 0)
					segment.setValue("byt_wifi", byt_wifi);

				if(nsb_mobile > 0)
					segment.setValue("nsb_mobile", nsb_mobile);

				if(nsb_wifi > 0)
					segment.setValue("nsb_wifi", nsb_wifi);

				if(pkt > 0)
					segment.setValue("pkt", pkt);
				
				// The segment is added even when only pkg, u and cpu are set.
				checkinEvent.addSegment(segment);
			}
			checkinEvent.publish(mContext.getContentResolver());
		}

		/**
		 * Example: "RadioTypes" becomes "RadioTypesSOn" for the screen-on tracker; any type other
		 * than 3, 4 or 5 yields "INVALID".
		 */
		private final String getId(String id)
		{
			String idStr = "INVALID";
			if (mScreenTrackType == 3)
				idStr = id;
			else if (mScreenTrackType == 4)
				idStr = id + "SOn";
			else if (mScreenTrackType == 5)
				idStr = id + "SOff";

			return idStr;
		}
		
		/**
		 * report uses this to pick the lowest starting trigger id for its query.
		 */
		private final long getSavedRestartId()
		{
			return mRestartTriggerId;
		}
		
		/**
		 * Persists the restart id so the next run of report starts each tracker where it last
		 * reported.
		 */
		private final void saveRestartPosition()
		{
            mRestartHelper.updateRestartPosition(mRestartTriggerId, -1);
		}
		
		/**
		 * Publishes four events in a fixed order; does nothing when no snapshot arrived since the
		 * last reset.
		 */
		private final void handleReport(long timestamp)
		{
			if((mBatteryStats != null))
			{
				checkinDataConnection(timestamp);
				checkinSignalStrength(timestamp);
				checkinPhoneTimeStats(timestamp);
				checkinUidStats(timestamp);
			}
		}
		
		/**
		 * Daily trackers use MOT_DEVICE_STATS; charge-cycle trackers share their tag with the
		 * plug-in marker event.
		 */
		private final String getTag()
		{
			String tag;
			if (mTrackDaily)
				tag = "MOT_DEVICE_STATS";
			else
				tag = "MOT_DEVICE_STATS_CHG";

			return tag;
		}
	}
	
	protected BatteryStatsReport(Context c)
	{
		super(c);
	}
	
	/**
	 * Restart positions are saved only after the whole cursor has been read; if a row throws, the
	 * cursor is closed but no position is saved in that run.
	 */
	@SuppressWarnings("resource")
    @Override
	public final void report()
	{
		// Screen tracking types: 3 = all time, 4 = screen on, 5 = screen off
		final BatteryStatsTracker[] bstrackers = new BatteryStatsTracker[]
		{
			new BatteryStatsTracker(false, 3),
			new BatteryStatsTracker(false, 4),
			new BatteryStatsTracker(false, 5),
			new BatteryStatsTracker(true, 3),
			new BatteryStatsTracker(true, 4),
			new BatteryStatsTracker(true, 5)
		};
		
		// Starting from the lowest saved id covers every tracker, and each tracker still filters
		// on its own id. A tracker with -1 pulls the minimum to -1 when no other id is lower,
		// which drops the triggerId bound.
		long startTid = Long.MAX_VALUE;
		for(BatteryStatsTracker bst : bstrackers)
			startTid = Math.min(startTid, bst.getSavedRestartId());
		
		// Get data for report
		final String[] projection =
				new String[] { "timestamp", "data", "trigger",
							   "previousState", "action",
							   "triggerState", "triggerId",
							   "actionId" };
		
		final StringBuilder selection = new StringBuilder();
		if(startTid != -1)
			selection.append("triggerId")
					 .append(" >= ").append(startTid).append(" AND ");

		// Fetches only the actions and triggers that the sub-trackers consume.
		selection.append("(")
					.append(" ( ").append("action").append(" IN ( ")
						.append("'").append(BATTERY_STATS_ACTION).append("', ")
						.append("'").append(FsStatsAction.class.getCanonicalName()).append("', ")
						.append("'").append(TrafficStatsAction.class.getCanonicalName()).append("', ")
						.append("'").append(TimeTrackAction.class.getCanonicalName()).append("' ")				
					.append(" ) ) OR ")
					.append("( ").append("trigger").append(" IN (")
						.append("'").append(BootCompleteTrigger.TRIGGER_NAME).append("', ")
						.append("'").append(BatteryLevelTrigger.TRIGGER_NAME).append("', ")
						.append("'").append(ChargerTrigger.TRIGGER_NAME).append("', ")
						.append("'").append(ScreenTrigger.TRIGGER_NAME).append("', ")
						.append("'").append(ShutdownTrigger.TRIGGER_NAME).append("', ")
						.append("'").append(GpsTrigger.TRIGGER_NAME).append("' ")
					.append(") )")
				.append(")");

        // Within the same timestamp, battery stats actions come last.
		final String sort = "timestamp" + ", " +
							"CASE WHEN " + "action" + "='" +
				BATTERY_STATS_ACTION + "' THEN 1 ELSE 0 END";
		
		DbIterator.ActionViewIterator iter = 
				new DbIterator.ActionViewIterator(TAG, mContext, projection,
						selection.toString(), sort);
		
		try
		{
			// Columns are read by index in projection order.
			for(Cursor cur : iter)
			{
				// Reported data
				long timestamp = cur.getLong(0);
				String data = cur.getString(1);

				// Associated trigger
				String trigger = cur.getString(2);
				String triggerState = cur.getString(5);

				// Optional action
				final String action = cur.getString(4);
				final String previousState = cur.getString(3);
				long triggerId = cur.getLong(6);
				long actionId = cur.getLong(7);
				
				// Deserialize battery stats data
				Object deserializedData = null;
				// Deserialized once per row and shared by all six trackers; anything other than
				// BatteryStatsData becomes null, so that row adds no battery stats.
				if(BATTERY_STATS_ACTION.equals(action) &&
					(data != null))
				{
					deserializedData = Serializer.deSerialize(data);
					if(!(deserializedData instanceof BatteryStatsData))
					{
						deserializedData = null;
						Log.e(TAG, "Unable to deserialize batt stats data.");
					}
				}
				
				// All trackers see the rows in the same order.
				for(BatteryStatsTracker bst : bstrackers)
				{
				    bst.handleRow(triggerId, actionId, timestamp, action, trigger, data,
				            triggerState, previousState, deserializedData);
				}
			}
		}
		finally
		{
			// Runs even when a tracker throws; the save loop below is then skipped.
			iter.close();
		}
		
		// Save new start for this report
		for(BatteryStatsTracker bst : bstrackers)
			bst.saveRestartPosition();
	}
		
	/**
	 * The first snapshot is cloned because the same object is passed to all six trackers, and
	 * adding later snapshots into it directly would change the other trackers' totals. A null obj
	 * leaves prevData unchanged.
	 */
	private final BatteryStatsData handleBatteryStats(BatteryStatsData prevData, Object obj)
	{
		if(obj != null)
		{
			BatteryStatsData currData = (BatteryStatsData)obj;
			if(prevData == null)
				prevData = (BatteryStatsData)currData.clone();
			else
				prevData.add(currData);
		}
		
		return prevData;
	}
}
