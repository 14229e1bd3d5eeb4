/*
 * Divides local time into fixed intervals, all measured from local midnight as found by
 * getDayStartTimeMs in the default time zone. Each of the two interval detectors remembers the
 * start of its current interval, and each setTime call reports whether that start moved since the
 * previous call. TimeBucketizer maps a time to a bucket index within its day plus the offset into
 * that bucket. AccumulateIterator walks from an older TimeBucketizer to a newer one and yields the
 * time spent in each bucket in between, so an elapsed span can be spread over the day's buckets.
 */
package com.motorola.motocare.util;

import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

public class TimeUtils {

    private final static String TAG = "MC_" + TimeUtils.class.getSimpleName();
    // Returns the starting epoch time of the day containing the given time in milliseconds
    public static final long getDayStartTimeMs(long epoch) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epoch);
        // Keeps the date and zeroes hours, minutes and seconds; set does not touch milliseconds,
        // so they are cleared on the next line. For example, 14:30:15.250 local becomes
        // 00:00:00.000 on the same day.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Both implementations use -1 as a "not yet set" start, so the first setTime only primes the
     * state and returns false.
     */
    public static interface IntervalChangeDetector {
        // returns true if the interval has changed
        boolean setTime(long curTimeMs);
        long getLastIntervalStartTimeMs();

        public final class MilliSecondsIntervalDetector implements IntervalChangeDetector {
            private final long mIntervalMs;
            private long mLastIntervalStartMs;
            private long mCurrentIntervalStartMs;

            public MilliSecondsIntervalDetector(long intervalMs) {
                mIntervalMs = intervalMs;
                mLastIntervalStartMs = -1;
                mCurrentIntervalStartMs = -1;
            }
            @Override
            public final boolean setTime(long curTimeMs) {
                mLastIntervalStartMs = mCurrentIntervalStartMs;
                long dayStartTimeMs = getDayStartTimeMs(curTimeMs);
                // Intervals are aligned to local midnight, not the epoch: with a 3,600,000 ms
                // interval, 02:15 gives 8,100,000 % 3,600,000 = 900,000 ms, so the interval starts
                // at 02:00. The alignment restarts each day, so an interval that does not divide a
                // day evenly ends short at midnight.
                mCurrentIntervalStartMs = curTimeMs - ((curTimeMs - dayStartTimeMs) % mIntervalMs);
                return (mLastIntervalStartMs != -1 && mLastIntervalStartMs != mCurrentIntervalStartMs);
            }
            @Override
            public final long getLastIntervalStartTimeMs() {
                return mLastIntervalStartMs;
            }
        }

        public final class DayBasedIntervalDetector implements IntervalChangeDetector {
            private final int mIntervalDays;
            private int mLastIntervalStartDay;
            private int mCurrentIntervalStartDay;

            public DayBasedIntervalDetector(int intervalDays) {
                mIntervalDays = intervalDays;
                mLastIntervalStartDay = -1;
                mCurrentIntervalStartDay = -1;
            }
            @Override
            public final boolean setTime(long curTimeMs) {
                mLastIntervalStartDay = mCurrentIntervalStartDay;
                // getJulianDay expects the UTC offset in seconds
                int curTimeDay = Time.getJulianDay(curTimeMs, TimeZone.getDefault().getOffset(curTimeMs) / 1000);
                // Align the julian day to the start of its interval
                mCurrentIntervalStartDay = curTimeDay - (curTimeDay % mIntervalDays);
                // Days are grouped from Julian day zero: with a 7-day interval, day 2460001 gives
                // 2460001 % 7 = 5, so the interval starts at day 2459996.
                return (mLastIntervalStartDay != -1 && mLastIntervalStartDay != mCurrentIntervalStartDay);
            }
            public final long getLastIntervalStartTimeMs() {
                // A new Time uses the default time zone, and setJulianDay returns the milliseconds
                // at the start of that day.
                Time t = new Time();
                return t.setJulianDay(mLastIntervalStartDay);
            }
        }
    }

    /**
     * Call update, or use the two-argument constructor, before reading anything, because the
     * one-argument constructor leaves the time fields at zero. All fields are primitives, so the
     * default clone used by AccumulateIterator gives an independent copy.
     */
    public static class TimeBucketizer implements java.lang.Cloneable {
        private final long mIntervalMs;
        private long mEpochTimeMs;
        private long mNumBins;
        private long mDayStartMs;
        private long mBucket;
        private long mTimeSinceStartOfBucketMSec;

        public TimeBucketizer(long intervalMs) {
            this.mIntervalMs = intervalMs;
            // Integer division gives the number of whole intervals in 24 hours; a 15-minute
            // interval gives 96 bins.
            this.mNumBins = DateUtils.DAY_IN_MILLIS / this.mIntervalMs;
        }

        public TimeBucketizer(long intervalMs, long timeMs) {
            this(intervalMs);
            this.update(timeMs);
        }

        public final long getNumBins() {
            return mNumBins;
        }

        public final long getDayStartMs() {
            return mDayStartMs;
        }

        public final void update(long timeMs) {
            this.mEpochTimeMs = timeMs;
            mDayStartMs = getDayStartTimeMs(mEpochTimeMs);
            long timeSinceDayStartMs = mEpochTimeMs - mDayStartMs;
            mBucket = timeSinceDayStartMs / mIntervalMs;
            // A 15-minute interval at 10:07 gives 607 minutes since midnight, so the bucket is 40
            // and the offset is 7 minutes (420,000 ms).
            mTimeSinceStartOfBucketMSec = timeSinceDayStartMs - mBucket * mIntervalMs;
            // A day longer than 24 hours, or an interval that does not divide a day, can give a
            // bucket past the last bin; such times are folded into the last bin, and their offset
            // is capped at a full interval.
            if(mBucket >= mNumBins) {
                mBucket = mNumBins - 1;
            }
            if(mBucket < 0) {
                mBucket = 0;
            }
            if(mTimeSinceStartOfBucketMSec > mIntervalMs) {
                mTimeSinceStartOfBucketMSec = mIntervalMs;
            }
            if(mTimeSinceStartOfBucketMSec < 0) {
                mTimeSinceStartOfBucketMSec = 0;
            }
        }

        /**
         * The iterator reuses one instance for every element, so read its values before advancing.
         */
        public static final class AccumulateInterval {
            private boolean mDayChanged;
            private long mBucket;
            private long mDurationMs;

            public final int getBucket() { return (int)mBucket; }
            public final long getDurationMs() { return mDurationMs; }
            public final boolean getDayChanged() { return mDayChanged; }
        }

        /**
         * Each iteration builds a fresh iterator over clones of both bucketizers, so neither input
         * is changed; oldTime must not be later than this one, or nothing is yielded.
         */
        public final Iterable<AccumulateInterval> getAccumulateIterator(final TimeBucketizer oldTime) {
            return new Iterable<AccumulateInterval>() {
                @Override
                public Iterator<AccumulateInterval> iterator() {
                    return new AccumulateIterator(oldTime, TimeBucketizer.this);
                }
            };
        }

        public static class AccumulateIterator implements Iterator<AccumulateInterval> {
            private boolean mValid;
            private AccumulateInterval mInterval;
            private TimeBucketizer mOldTime;
            private TimeBucketizer mNewTime;
            private int mMaxLoop;
            private boolean mNextComputed;

            public AccumulateIterator(TimeBucketizer oldTime, TimeBucketizer newTime) {
                // computeNext succeeds at most 31 times (counter values 30 down to 0), so time
                // past that many buckets is not reported.
                mMaxLoop = 30;
                // Ensure the assumptions hold
                if(oldTime != null && newTime != null &&
                        oldTime.mEpochTimeMs <= newTime.mEpochTimeMs) {
                    mValid = true;
                    mInterval = new AccumulateInterval();
                    try {
                        mOldTime = (TimeBucketizer)oldTime.clone();
                        mNewTime = (TimeBucketizer)newTime.clone();
                    } catch (CloneNotSupportedException ex) {
                        Log.e(TAG, "Clone not supported", ex);
                    }
                }
            }

            /**
             * With a 15-minute interval, an old time of 10:07 and a new time of 10:40, this yields
             * bucket 40 for 8 minutes, then bucket 41 for 15 minutes, then bucket 42 for 10
             * minutes, and then null.
             */
            private AccumulateInterval computeNext() {
                if(mValid && mMaxLoop-- >= 0 && mInterval != null) {
                    mInterval.mDayChanged = false;
                    // A fully consumed bucket moves to the next one; wrapping past the last bin
                    // flags a day change and jumps straight to the new time's day, so a gap of
                    // several days reports a single day change.
                    if(mOldTime.mTimeSinceStartOfBucketMSec == (mOldTime.mIntervalMs)) {
                        mOldTime.mTimeSinceStartOfBucketMSec = 0;

                        mOldTime.mBucket++;
                        if(mOldTime.mBucket >= mOldTime.mNumBins) {
                            mInterval.mDayChanged = true;
                            mOldTime.mBucket = 0;
                            mOldTime.mDayStartMs = mNewTime.mDayStartMs;
                        }
                    }
                    mInterval.mBucket = mOldTime.mBucket;
                    // Once in the same bucket as the new time, only the remainder up to the new
                    // offset is yielded, and the old offset is moved to it, so the next call
                    // yields nothing.
                    if(mOldTime.mDayStartMs == mNewTime.mDayStartMs &&
                        mOldTime.mBucket == mNewTime.mBucket) {
                        mInterval.mDurationMs =
                            mNewTime.mTimeSinceStartOfBucketMSec - mOldTime.mTimeSinceStartOfBucketMSec;
                        mOldTime.mTimeSinceStartOfBucketMSec = mNewTime.mTimeSinceStartOfBucketMSec;
                        if(mInterval.mDurationMs <= 0) {
                            // No more to add.. return null
                            mInterval.mDurationMs = 0;
                        }
                        // We only return not-null if there's time to add
                        if(mInterval.mDurationMs != 0 || mInterval.mDayChanged) {
                            return mInterval;
                        }
                    } else {
                        // Not at the end time yet.. finish the bucket
                        mInterval.mDurationMs = mOldTime.mIntervalMs - mOldTime.mTimeSinceStartOfBucketMSec;
                        // Marking the bucket as full makes the next call advance to the following
                        // bucket.
                        mOldTime.mTimeSinceStartOfBucketMSec = mOldTime.mIntervalMs;
                        return mInterval;
                    }
                }
                return null;
            }

            @Override
            public final boolean hasNext() {
                // The computed result is cached, so repeated hasNext calls do not advance; next
                // clears the flag, and after the end it returns null instead of throwing.
                if(!mNextComputed) {
                    mInterval = computeNext();
                    mNextComputed = true;
                }
                return mInterval != null;
            }

            @Override
            public final AccumulateInterval next() {
                hasNext();
                mNextComputed = false;
                return mInterval;
            }

            @Override
            public final void remove() {
                // Removing elements is not supported; the intervals are computed on the fly, not
                // stored.
                throw new RuntimeException("Unsupported");
            }
        }
    }
}
