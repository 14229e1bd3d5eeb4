package com.motorola.motocare.action.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.motorola.motocare.action.KernelWakelockAction;
import com.motorola.motocare.internal.batterystats.BatteryStatsData;
import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEvent;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinSegment;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReportHelper;
import com.motorola.motocare.util.Serializer;
import com.motorola.motocare.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class WakelockReport extends Report {
    private static final String TAG = "MC_" + WakelockReport.class.getSimpleName();

    private static final String KERNEL_WAKELOCK_ACTION = KernelWakelockAction.class
            .getCanonicalName();

    // a DISK-driven cache that remembers the id of the latest wakelock report daily processed
    private long mReportedDailyId;
    // the first database entry that can be processed if this report restarts
    private long mRestartDailyId;
    // a DISK-driven cache that remembers the id of the latest wakelock report from Java processed
    private long mReportedHeldJavaId;
    // the first database entry that can be processed if the Java report restarts
    private long mRestartHeldJavaId;
    // a DISK-driven cache that remembers the id of the latest wakelock report from Kernel processed
    private long mReportedHeldKernelId;
    // the first database entry that can be processed if the Kernel report restarts
    private long mRestartHeldKernelId;

    protected WakelockReport(Context context) {
        super(context);
    }

    /**
     * holds the details that identify a wakelock
     */
    private abstract class ExtraDetails {
        /**
         * Computed once in the constructor, with subclasses folding in their own fields
         * afterwards. Objects are HashMap keys, so mJavaOrKernel and mName must not change after
         * insertion.
         */
        protected int mHashCode;

        /** either 0 if this detail is Java or 1 if it is Kernel */
        protected int mJavaOrKernel;
        /** the wakelock name */
        protected String mName;

        private ExtraDetails(int javaOrKernel, String name) {
            mJavaOrKernel = javaOrKernel;
            mName = name;
            mHashCode = 17;
            mHashCode = mHashCode * 31 + mJavaOrKernel;
            mHashCode = mHashCode * 31 + mName.hashCode();
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        protected abstract MotoCareCheckinSegment getHeldSegment(PackageManager packageManager,
                UsageDetails details);

        protected abstract void addTopWakelock(PackageManager packageManager, UsageDetails value,
                MotoCareCheckinEvent checkin);
    }

    private final class ExtraJavaDetails extends ExtraDetails {
        private final int mUid;
        private final int mJavaWakelockType;

        /**
         * stores a detected held wakelock from a Java wakelock held
         * 
         * @param uid the application's uid
         * @param javaWakelockType either FULL_WAKE_LOCK, PARTIAL_WAKE_LOCK or WINDOW_WAKE_LOCK
         * @param name the java wakelock name
         */
        private ExtraJavaDetails(int uid, int javaWakelockType, String name) {
            super(0, name);
            mUid = uid;
            mJavaWakelockType = javaWakelockType;
            mHashCode = mHashCode * 31 + mUid;
            mHashCode = mHashCode * 31 + mJavaWakelockType;
        }

        @Override
        public final boolean equals(Object otherObject) {
            boolean equals = false;
            if (otherObject instanceof ExtraJavaDetails) {
                ExtraJavaDetails otherDetails = (ExtraJavaDetails) otherObject;
                // Comparing the cached hash first rejects most mismatches cheaply. Java and Kernel
                // details are never equal because the instanceof check differs.
                equals = (mHashCode == otherDetails.mHashCode &&
                        mJavaOrKernel == otherDetails.mJavaOrKernel && mName
                            .equals(otherDetails.mName) &&
                        mUid == otherDetails.mUid &&
                        mJavaWakelockType == otherDetails.mJavaWakelockType);
            }
            return equals;
        }

        private final char getJavaWakelockTypeChar(int javaWakelockType) {
            // A result of 0 marks an unknown type. addTopWakelock then emits nothing for it.
            char reportWakelockType = 0;
            if (javaWakelockType == 1) {
                reportWakelockType = 'p';
            } else if (javaWakelockType == 0) {
                reportWakelockType = 'f';
            } else if (javaWakelockType == 2) {
                reportWakelockType = 'w';
            }
            return reportWakelockType;
        }

        @Override
        protected final void addTopWakelock(PackageManager packageManager, UsageDetails value,
                MotoCareCheckinEvent checkin) {
            char reportWakelockType = getJavaWakelockTypeChar(mJavaWakelockType);
            if (reportWakelockType != 0) {
                // Segment positions are fixed: 1 type, 2 name, 3 seconds, 4 count, 5 detect time
                // in seconds, 6 uid, 7 shared user name, 8 first package.
                int index = 1;
                MotoCareCheckinSegment segment = new MotoCareCheckinSegment("j");
                segment.setValue(index++, String.valueOf(reportWakelockType));
                segment.setValue(index++, MotoCareTextUtils.getUrlEncodedString(mName));
                segment.setValue(index++, value.mTimeMs / 1000);
                segment.setValue(index++, value.mCount);
                segment.setValue(index++, String.valueOf(value.mDetectTimeMs / 1000));
                String sharedUserName = packageManager.getNameForUid(mUid);
                // Without a shared user name, the numeric uid is used in its place.
                if (sharedUserName == null) {
                    sharedUserName = String.valueOf(mUid);
                } else {
                    sharedUserName = MotoCareTextUtils.getUrlEncodedString(sharedUserName);
                }
                String[] packages = packageManager.getPackagesForUid(mUid);
                String packageName;
                if (packages != null && packages.length > 0) {
                    packageName = MotoCareTextUtils.getUrlEncodedString(packages[0]);
                } else {
                    packageName = "UNKNOWN";
                }
                segment.setValue(index++, String.valueOf(mUid));
                segment.setValue(index++, sharedUserName);
                segment.setValue(index++, packageName);
                checkin.addSegment(segment);
            }
        }

        @Override
        protected final MotoCareCheckinSegment getHeldSegment(PackageManager packageManager,
                UsageDetails details) {
            MotoCareCheckinSegment segment = new MotoCareCheckinSegment("SWL");
            String[] packages = packageManager.getPackagesForUid(mUid);
            // Without a known package, "null:" plus the uid identifies the owner instead.
            segment.setValue("pkg",
                    (packages != null && packages.length > 0 ?
                            packages[0] : ("null:" + mUid)));
            segment.setValue("tag", MotoCareTextUtils.getUrlEncodedString(mName));
            segment.setValue("at", details.mDetectTimeMs / 1000);
            segment.setValue("dur", details.mTimeMs / 1000);
            // Type codes are swapped for this segment: full (0) is reported as 1 and partial (1)
            // as 0. Any other type, such as window, yields no held segment.
            int reportWakelockType;
            if (mJavaWakelockType == 0) {
                reportWakelockType = 1;
            } else if (mJavaWakelockType == 1) {
                reportWakelockType = 0;
            } else {
                return null;
            }
            segment.setValue("type", reportWakelockType);
            return segment;
        }
    }

    private final class ExtraKernelDetails extends ExtraDetails {

        /**
         * stores a detected held wakelock from a Kernel wakelock held
         * 
         * @param name the Kernel wakelock name
         */
        private ExtraKernelDetails(String name) {
            super(1, name);
        }

        @Override
        public boolean equals(Object otherObject) {
            boolean equals = false;
            if (otherObject instanceof ExtraKernelDetails) {
                ExtraKernelDetails otherDetails = (ExtraKernelDetails) otherObject;
                equals = (mHashCode == otherDetails.mHashCode &&
                        mJavaOrKernel == otherDetails.mJavaOrKernel && mName
                            .equals(otherDetails.mName));
            }
            return equals;
        }

        @Override
        protected final void addTopWakelock(PackageManager packageManager, UsageDetails value,
                MotoCareCheckinEvent checkin) {
            int index = 1;
            MotoCareCheckinSegment segment = new MotoCareCheckinSegment("k");
            segment.setValue(index++, MotoCareTextUtils.getUrlEncodedString(mName));
            segment.setValue(index++, String.valueOf(value.mTimeMs / 1000));
            segment.setValue(index++, value.mCount);
            segment.setValue(index++, String.valueOf(value.mDetectTimeMs / 1000));
            checkin.addSegment(segment);
        }

        @Override
        protected final MotoCareCheckinSegment getHeldSegment(PackageManager packageManager,
                UsageDetails details) {
            MotoCareCheckinSegment segment = new MotoCareCheckinSegment("SKWL");
            segment.setValue("tag", MotoCareTextUtils.getUrlEncodedString(mName));
            segment.setValue("at", String.valueOf(details.mDetectTimeMs / 1000));
            segment.setValue("dur", String.valueOf(details.mTimeMs / 1000));
            segment.setValue("count", String.valueOf(details.mCount));
            return segment;
        }
    }

    /**
     * holds the details of usage of an individual Java wakelock or Kernel wakelock
     */
    private final class UsageDetails implements Comparable<UsageDetails> {
        private final long mDetectTimeMs;
        private long mCount;
        private long mTimeMs;
        private ExtraDetails mExtraDetails;

        /**
         * stores the full details of individual wakelock usage, including the unique extraDetails
         * used to identify this usage
         * 
         * @param currentTimeMs the time this wakelock was detected beginning to be used
         * @param extraDetails the details of this usage
         */
        private UsageDetails(long currentTimeMs, ExtraDetails extraDetails) {
            mDetectTimeMs = currentTimeMs;
            mExtraDetails = extraDetails;
        }

        @Override
        public int compareTo(UsageDetails another) {
            // Sorts in descending order. For example, against another with 900,000 ms, this one
            // with 600,000 ms gives signum(300,000) = 1, so it sorts after the other.
            return Long.signum(another.mTimeMs - mTimeMs);
        }
    }

    /**
     * accumulates the total usage of each wakelock
     */
    private final class TotalUsageTracker {
        private final HashMap<ExtraDetails, UsageDetails> mDetails =
                new HashMap<ExtraDetails, UsageDetails>();

        /**
         * add a record of Wakelock usage
         * 
         * @param currentTimeMs the time this wakelock was detected
         * @param count the count of times used
         * @param timeMs the time used
         * @param extraDetails details about this individual wakelock usage
         */
        private final void add(long currentTimeMs, long count, long timeMs,
                ExtraDetails extraDetails) {
            UsageDetails usageDetails = mDetails.get(extraDetails);
            if (usageDetails == null) {
                usageDetails = new UsageDetails(currentTimeMs, extraDetails);
                mDetails.put(extraDetails, usageDetails);
            }

            // increment the count and time
            usageDetails.mCount += count;
            usageDetails.mTimeMs += timeMs;
        }
    }

    /**
     * tracks held (stuck) wakelocks by accumulating the time used while the count does not
     * increment, in order to detect wakelocks that are being held for a long time
     */
    private final class HeldUsageTracker {
        private final HashMap<ExtraDetails, UsageDetails> mDetails =
                new HashMap<ExtraDetails, UsageDetails>();
        /**
         * Keyed by mJavaOrKernel (0 Java, 1 Kernel). The segments wait here until
         * handlePlugTimeChange for that type publishes or discards them.
         */
        private final HashMap<Integer, LinkedList<MotoCareCheckinSegment>> mSegments =
                new HashMap<Integer, LinkedList<MotoCareCheckinSegment>>();
        /**
         * Taken from the outer report's context when the tracker is created.
         */
        private final PackageManager mPackageManager = mContext.getPackageManager();

        /**
         * add a record of held Wakelock usage
         * 
         * @param currentTimeMs the time this held wakelock was detected
         * @param count the count of times used (should be zero if held)
         * @param timeMs the time used
         * @param extraDetails details about this individual wakelock usage
         */
        private final void add(long currentTimeMs, long triggerId, long count, long timeMs,
                ExtraDetails extraDetails, boolean reportable) {
            UsageDetails usageDetails = mDetails.get(extraDetails);
            if (usageDetails == null) {
                usageDetails = new UsageDetails(currentTimeMs, extraDetails);
                mDetails.put(extraDetails, usageDetails);
            }

            // if count not zero, it has been used so reset the held time
            if (count != 0) {
                // check the held time first, since we are currently storing held segments
                checkLong(triggerId, usageDetails, reportable);
                usageDetails.mTimeMs = 0;
            } else {
                // assume count is zero and increment the time
                usageDetails.mTimeMs += timeMs;
            }
        }

        private final void checkLong(long triggerId, UsageDetails usageDetails, boolean reportable) {
            // The threshold is 45 * 60,000 = 2,700,000 ms of time accumulated while the count
            // stayed at zero. This method records a segment only and does not reset mTimeMs; the
            // callers either reset the time or remove the entry.
            if (usageDetails.mTimeMs >= 45 * DateUtils.MINUTE_IN_MILLIS) {
                // get full CheckinSegment
                MotoCareCheckinSegment segment = usageDetails.mExtraDetails
                        .getHeldSegment(mPackageManager, usageDetails);
                // A null segment means the type is not reported as held. When reportable is false,
                // the segment is dropped here, so it cannot be published by a later flush.
                if (reportable && segment != null) {
                    int javaOrKernel = usageDetails.mExtraDetails.mJavaOrKernel;
                    // add segment to respective list in private field mSegments
                    LinkedList<MotoCareCheckinSegment> segmentList = mSegments.get(javaOrKernel);
                    if (segmentList == null) {
                        segmentList = new LinkedList<MotoCareCheckinSegment>();
                        mSegments.put(javaOrKernel, segmentList);
                    }
                    segmentList.add(segment);
                }
            }
        }
    }

    /** keeps track of the most relevant last known wakelock data in order to calculate deltas */
    private static final class StatsDiffTracker {
        private final HashMap<String, PreviousStatsData> mStats =
                new HashMap<String, PreviousStatsData>();
        private final PreviousStatsData mCache =
                new PreviousStatsData();

        /**
         * @return null if this is first report for this wakelock otherwise, the delta
         */
        private final PreviousStatsData getDelta(String name, long count, long wlTimeMs) {
            // The returned object is this tracker's shared mCache and is overwritten by the next
            // getDelta call. Read its fields before calling getDelta on the same tracker again.
            // The daily and discharge-cycle trackers each have their own cache, so both deltas for
            // one entry stay valid together.
            PreviousStatsData statsData = mCache;
            PreviousStatsData previousStats = mStats.get(name);
            // The first sighting only records a baseline. For example, a first reading of count 5
            // and 1000 ms returns null; a later 8 and 4000 ms returns a delta of 3 and 3000 ms.
            // After clear(), the next reading of every name becomes a baseline again.
            if (previousStats == null) {
                // first time seen -- return null, there is no delta yet
                previousStats = new PreviousStatsData();
                mStats.put(name, previousStats);
                statsData = null;
            } else {
                // override the cache
                mCache.mCount = count - previousStats.mCount;
                mCache.mTimeMs = wlTimeMs - previousStats.mTimeMs;
            }
            previousStats.mCount = count;
            previousStats.mTimeMs = wlTimeMs;
            return statsData;
        }

        private final void clear() {
            mStats.clear();
        }
    }

    private static final class PreviousStatsData {
        private long mCount;
        private long mTimeMs;
    }

    private final class WakelockUsageTracker {
        private final TotalUsageTracker mDailyUsageTracker = new TotalUsageTracker();
        private final HeldUsageTracker mHeldUsageTracker = new HeldUsageTracker();
        private final StatsDiffTracker mLastDischargeCycleJavaStats = new StatsDiffTracker();
        private final StatsDiffTracker mLastDailyKernelStats = new StatsDiffTracker();
        private final StatsDiffTracker mLastDischargeCycleKernelStats = new StatsDiffTracker();
        private HashMap<String, String> mKernelTriggerStateMap = new HashMap<String, String>();
        private HashMap<String, String> mKernelPreviousStateMap = new HashMap<String, String>();
        /**
         * -1 marks that nothing has been seen yet.
         */
        private long mLastJavaUnplugTime = -1L;
        private long mLastDayStartMs = -1L;

        /** reports wakelocks if we detect the day has changed */
        private final void checkDayChange(long timeMs, Long triggerId) {
            long dayStartMs = TimeUtils.getDayStartTimeMs(timeMs);

            // initialize day (first time)
            if (mLastDayStartMs == -1L) {
                mLastDayStartMs = dayStartMs;
                // and update our report ID
                if (triggerId > mRestartDailyId) {
                    mRestartDailyId = triggerId;
                }
            } else if (mLastDayStartMs != dayStartMs) {
                // it changed so output the current wakelocks summary and then reset
                reportDailyTopWakelocks(triggerId, timeMs);
                mLastDailyKernelStats.clear();
                mLastDayStartMs = dayStartMs;
                // and update our report ID
                if (triggerId > mRestartDailyId) {
                    mRestartDailyId = triggerId;
                }
            }
        }

        private final void handleBootComplete(long timeMs, Long triggerId) {
            // output the last Java stats
            boolean reportable = isUnreportedHeldWakelock(triggerId, 0);
            handlePlugTimeChange(triggerId, timeMs, 0, reportable);
            mLastDischargeCycleJavaStats.clear();
            // update our report ID
            mRestartHeldJavaId = triggerId + 1;

            // output the last Kernel stats
            reportable = isUnreportedHeldWakelock(triggerId, 1);
            handlePlugTimeChange(triggerId, timeMs, 1, reportable);
            mLastDailyKernelStats.clear();
            mLastDischargeCycleKernelStats.clear();
            // update our report ID
            mRestartHeldKernelId = triggerId + 1;
        }

        private void handleBatteryStatsAction(String data, long timeMs, Long triggerId) {
            Object deSerialize = Serializer.deSerialize(data);
            if (deSerialize instanceof BatteryStatsData) {
                BatteryStatsData battStats =
                        (BatteryStatsData) deSerialize;
                long unplugTime = battStats.getUnPlugTime();
                // mLastJavaUnplugTime starts at -1, so the first battery-stats row always counts
                // as a new discharge cycle.
                boolean plugTimeChanged = (unplugTime != mLastJavaUnplugTime);
                mLastJavaUnplugTime = unplugTime;
                // reportable is computed once, before the flush, because the call advances the
                // reported id. The same value governs both the flush and the tracking below.
                boolean reportable = isUnreportedHeldWakelock(triggerId, 0);
                if (plugTimeChanged) {
                    handlePlugTimeChange(triggerId, timeMs, 0, reportable);
                    mLastDischargeCycleJavaStats.clear();
                    // update our report ID
                    mRestartHeldJavaId = triggerId;
                }
                for (Map.Entry<Integer, BatteryStatsData.BatteryStatsUidData> uidEntry 
                        : battStats.getUidEntrySet()) {
                    int uid = uidEntry.getKey();
                    BatteryStatsData.BatteryStatsUidData uidBattStats = 
                            uidEntry.getValue();
                    for (Map.Entry<String, BatteryStatsData.BatteryStatsUidData.WakelockStats> wakelockEntry
                            : uidBattStats.getWakelockEntrySet()) {
                        String wakelockName = wakelockEntry.getKey();
                        if (wakelockName == null) continue;
                        BatteryStatsData.BatteryStatsUidData.WakelockStats wakelock =
                                wakelockEntry.getValue();
                        // The bin index is used as the Java wakelock type: 0 is full, 1 is
                        // partial, 2 is window. Bins with a zero count and zero time are skipped
                        // so they create no map entries.
                        for (int i = 0; i < wakelock.getNumWakelockBins(); i++) {
                            int count = wakelock.getWakelockCount(i);
                            long wlTimeMs = wakelock.getWakelockTimeMs(i);
                            if (count != 0 || wlTimeMs != 0) {
                                ExtraJavaDetails extraDetails =
                                        new ExtraJavaDetails(uid, i, wakelockName);

                                // add the usage to our respective trackers
                                trackDaily(timeMs, count, wlTimeMs, extraDetails);
                                trackHeld(timeMs, triggerId, count, wlTimeMs, extraDetails,
                                        reportable);
                            }
                        }
                    }
                }

            }
        }

        private final void handleKernelWakelockAction(String previousState, String triggerState,
                String data, long timeMs, Long triggerId) {
            // Without both states, the plug status cannot be known, so the whole row is skipped,
            // including baseline updates.
            if (previousState == null || triggerState == null) {
                return;
            }

            MotoCareTextUtils.fillKeyValues(previousState, mKernelPreviousStateMap);
            // Only an explicit "0" counts as disconnected. A missing "plugged" key is treated as
            // connected.
            boolean previousChargerDisconnected =
                    String.valueOf(0).equals(mKernelPreviousStateMap.get("plugged"));

            MotoCareTextUtils.fillKeyValues(triggerState, mKernelTriggerStateMap);
            boolean chargerDisconnected =
                    String.valueOf(0).equals(mKernelTriggerStateMap.get("plugged"));

            Object deSerialize = Serializer.deSerialize(data);
            if (deSerialize instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<Object, Object> locks = (HashMap<Object, Object>) deSerialize;
                boolean reportable = isUnreportedHeldWakelock(triggerId, 1);
                // The charger was connected at the previous state, so the pending held locks are
                // flushed and both baselines are cleared before the loop. This row's values then
                // only become new baselines. The restart id is triggerId, not triggerId + 1, so
                // that a replay re-reads this row to rebuild the baselines.
                if (!previousChargerDisconnected) {
                    // Charger connected -- output the last stats and restart
                    handlePlugTimeChange(triggerId, timeMs, 1, reportable);
                    mLastDailyKernelStats.clear();
                    mLastDischargeCycleKernelStats.clear();
                    // update our report ID
                    mRestartHeldKernelId = triggerId;
                }
                // getDelta runs for every entry, even while charging, so the baselines stay
                // current. Deltas are tracked only when the charger was disconnected over the
                // interval.
                for (Map.Entry<Object, Object> wakelockEntry : locks.entrySet()) {

                    Object key = wakelockEntry.getKey();
                    if (!(key instanceof String)) {
                        continue;
                    }
                    String name = (String) key;
                    Object value = wakelockEntry.getValue();
                    if (!(value instanceof KernelWakelockAction.KernelWakelockEntry)) {
                        continue;
                    }

                    KernelWakelockAction.KernelWakelockEntry kernelWakelockEntry =
                            (KernelWakelockAction.KernelWakelockEntry) value;
                    long count = kernelWakelockEntry.mCount;
                    long wlTimeMs = kernelWakelockEntry.mDurationMs;

                    // get the count and time difference from our last report for both daily and
                    // discharge-cycle-based tracking
                    PreviousStatsData lastDailystat =
                            mLastDailyKernelStats.getDelta(name, count, wlTimeMs);
                    PreviousStatsData lastDischargeCycleStat =
                            mLastDischargeCycleKernelStats.getDelta(name, count, wlTimeMs);

                    if (previousChargerDisconnected) {
                        ExtraKernelDetails extraDetails = new ExtraKernelDetails(name);

                        // and add the delta-usage to our respective trackers
                        if (lastDailystat != null) {
                            trackDaily(timeMs, lastDailystat.mCount, lastDailystat.mTimeMs,
                                    extraDetails);
                        }
                        if (lastDischargeCycleStat != null) {
                            trackHeld(timeMs, triggerId, lastDischargeCycleStat.mCount,
                                    lastDischargeCycleStat.mTimeMs, extraDetails, reportable);
                        }
                    }

                }
                // The charger is connected now, so this row's readings are not charged to a
                // discharge cycle. The restart id is triggerId + 1 because the baselines were just
                // cleared, and a replay does not need this row.
                if (!chargerDisconnected) {
                    // Charger connected now -- output the last stats and restart
                    handlePlugTimeChange(triggerId, timeMs, 1, reportable);
                    mLastDailyKernelStats.clear();
                    mLastDischargeCycleKernelStats.clear();
                    // update our report ID
                    mRestartHeldKernelId = triggerId + 1;
                }
            }
        }

        /**
         * outputs the day's wakelock usage
         */
        private final void reportDailyTopWakelocks(long triggerId, long timeMs) {
            // transfer the total usage HashMap values to a new list
            ArrayList<UsageDetails> detailList = new ArrayList<UsageDetails>();
            for (UsageDetails value : mDailyUsageTracker.mDetails.values()) {
                // Only wakelocks used at least 10 * 60,000 = 600,000 ms in the day qualify.
                if (value.mTimeMs >= 10 * DateUtils.MINUTE_IN_MILLIS) {
                    detailList.add(value);
                }
            }

            // sort to find greatest usage
            MotoCareCheckinEvent checkin = new MotoCareCheckinEvent(mContext,
                    "MOT_DEVICE_STATS", "TopWakelocks",
                    "5.0", timeMs / 1000);
            // compareTo orders by descending mTimeMs, so the largest users come first.
            Collections.sort(detailList);

            // get the top 20 and output them
            int size = detailList.size();
            // Caps the checkin at the 20 heaviest wakelocks.
            if (size > 20) size = 20;
            PackageManager packageManager = mContext.getPackageManager();
            for (int i = 0; i < size; i++) {
                UsageDetails usage = detailList.get(i);
                usage.mExtraDetails.addTopWakelock(packageManager, usage, checkin);
            }

            // and publish the checkin
            if (checkin.getSegmentCount() > 0) {
                // Skips publishing for a day already published before a restart. The tracker is
                // cleared either way so the next day starts empty.
                if (triggerId > mReportedDailyId) {
                    checkin.publish(mContext.getContentResolver());
                    // remember we have reported up to this position
                    mReportedDailyId = triggerId;
                }
            }

            // clear the HashMap
            mDailyUsageTracker.mDetails.clear();
        }

        /** add total usage to the daily tracker */
        private final void trackDaily(long currentTimeMs, long count, long timeMs,
                ExtraDetails extraDetails) {
            mDailyUsageTracker.add(currentTimeMs, count, timeMs, extraDetails);
        }

        /**
         * add total usage to the held usage tracker
         */
        private final void trackHeld(long currentTimeMs, long triggerId, long count, long timeMs,
                ExtraDetails extraDetails, boolean reportable) {
            mHeldUsageTracker.add(currentTimeMs, triggerId, count, timeMs, extraDetails, reportable);
        }

        public void handlePlugTimeChange(long triggerId, long timeMs, int type, boolean reportable) {
            // check and clear held wakelocks for respective type
            Iterator<UsageDetails> iterator = mHeldUsageTracker.mDetails.values().iterator();
            while (iterator.hasNext()) {
                UsageDetails usageDetails = iterator.next();
                if (usageDetails.mExtraDetails.mJavaOrKernel != type) continue;

                mHeldUsageTracker.checkLong(triggerId, usageDetails, reportable);
                // and remove the UsageDetail entry itself
                iterator.remove();
            }

            // now, we should output the respective segments, if any, that were stored to be sent
            LinkedList<MotoCareCheckinSegment> segments = mHeldUsageTracker.mSegments.remove(type);
            if (segments != null) {
                final MotoCareCheckinEvent checkin = new MotoCareCheckinEvent(
                        mContext, "MOT_DEVICE_STATS", "StuckWakelocks",
                        "5.0", timeMs / 1000);
                for (MotoCareCheckinSegment segment : segments) {
                    checkin.addSegment(segment);
                }

                // and publish the checkin
                if (reportable && checkin.getSegmentCount() > 0) {
                    checkin.publish(mContext.getContentResolver());
                }
            }
        }

        /**
         * Has a side effect: a true result also advances the reported id for that type to
         * triggerId, so a second call for the same row returns false. Each handler therefore calls
         * it once per row and passes the result along. On a replay after restart, rows at or below
         * the saved reported id return false, so their held segments are not published again.
         */
        private final boolean isUnreportedHeldWakelock(long triggerId, int javaOrKernel) {
            boolean reportable = false;
            if (javaOrKernel == 0) {
                long reportedId = mReportedHeldJavaId;
                // check our in-memory DB cache to see if this record is not there yet
                if (triggerId > reportedId) {
                    mReportedHeldJavaId = triggerId;
                    reportable = true;
                }
            } else {
                // do the same as above for Kernel held wakelocks
                long reportedId = mReportedHeldKernelId;
                if (triggerId > reportedId) {
                    mReportedHeldKernelId = triggerId;
                    reportable = true;
                }
            }
            return reportable;
        }

        private final void handleDbRow(String previousState, String triggerState, String data,
                long timeMs, String action, String trigger, Long triggerId) {
            // if the trigger crossed middle-night
            checkDayChange(timeMs, triggerId);

            // A boot trigger takes precedence over the action of the same row.
            if (BootCompleteTrigger.TRIGGER_NAME.equals(trigger)) {
                // handle boot trigger
                // if it is a boot trigger, update all stats trackers with 0 values
                handleBootComplete(timeMs, triggerId);
            } else if ("com.motorola.motocare.internal.batterystats.BatteryStatsAction".equals(action)) {
                handleBatteryStatsAction(data, timeMs, triggerId);
            } else if (KERNEL_WAKELOCK_ACTION.equals(action)) {
                handleKernelWakelockAction(previousState, triggerState, data, timeMs, triggerId);
            }
        }
    }

    @Override
    public void report() {

        // tracks usage of all wakelocks
        WakelockUsageTracker usageTracker = new WakelockUsageTracker();

        // the helpers work as restart checkpoints
        ReportHelper.ReportRestartHelper dailyRestartHelper =
                new ReportHelper.ReportRestartHelper(this, "WakelockReportDaily");
        ReportHelper.ReportRestartHelper heldJavaHelper =
                new ReportHelper.ReportRestartHelper(this, "WakelockReportHeldJava");
        ReportHelper.ReportRestartHelper heldKernelHelper =
                new ReportHelper.ReportRestartHelper(this, "WakelockReportHeldKernel");

        // the reported IDs are the helpers' ID actually reported
        mReportedDailyId = dailyRestartHelper.getSavedReportedId();
        // mark the position in database this report can begin
        mRestartDailyId = dailyRestartHelper.getSavedRestartId();

        mReportedHeldJavaId = heldJavaHelper.getSavedReportedId();
        mRestartHeldJavaId = heldJavaHelper.getSavedRestartId();

        mReportedHeldKernelId = heldKernelHelper.getSavedReportedId();
        mRestartHeldKernelId = heldKernelHelper.getSavedRestartId();

        // here we search for any unreported entries for the 3 report-categories
        long restartTriggerId = Math.min(mRestartDailyId, mRestartHeldJavaId);
        restartTriggerId = Math.min(restartTriggerId, mRestartHeldKernelId);

        StringBuilder where = new StringBuilder();
        // if no reports yet (-1), assume beginning of time
        if (restartTriggerId > -1) {
            where.append("triggerId").append(" >= ").append(restartTriggerId)
                    .append(" AND ");
        }
        where.append("( ").append("action").append(" = '")
                .append("com.motorola.motocare.internal.batterystats.BatteryStatsAction")
                .append("' OR ").append("action").append(" = '")
                .append(KERNEL_WAKELOCK_ACTION).append("' OR ").append("trigger").append(" = '")
                .append(BootCompleteTrigger.TRIGGER_NAME).append("' )");

        // execute query on the view
        DbIterator.ActionViewIterator iterator = new DbIterator.ActionViewIterator(TAG, mContext,
                new String[] {
                        "data", "timestamp", "action",
                        "previousState", "triggerState", "trigger",
                        "triggerId"
                }, where.toString());
        try {
            for (Cursor cursor : iterator) {
                String data = cursor.getString(0);
                // This column is the row timestamp. It is passed on as the time used for day and
                // held tracking.
                long timeMs = cursor.getLong(1);
                String action = cursor.getString(2);
                String previousState = cursor.getString(3);
                String triggerState = cursor.getString(4);
                String trigger = cursor.getString(5);
                Long triggerId = cursor.getLong(6);
                usageTracker.handleDbRow(
                        previousState, triggerState, data, timeMs, action, trigger, triggerId);
            }
        } finally {
            // The cursor is closed even if handling a row throws.
            iterator.close();
        }

        // and update our positions
        dailyRestartHelper.updateRestartPosition(mRestartDailyId, mReportedDailyId);
        heldJavaHelper.updateRestartPosition(mRestartHeldJavaId, mReportedHeldJavaId);
        heldKernelHelper.updateRestartPosition(mRestartHeldKernelId, mReportedHeldKernelId);
    }
}
