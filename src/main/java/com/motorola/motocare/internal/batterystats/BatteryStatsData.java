/*
 * Holds a battery usage snapshot as a tree: device-wide counters and bin arrays, a map from uid to
 * per-uid counters, and under each uid, wakelock bins by name and sensor counters by handle. add
 * runs the private operate with an AdditionStrategy. Each level of the tree combines its own
 * numbers field by field through the strategy, creates empty counterparts for keys found only in
 * the other object, and then drops children whose combined values are all zero. clone rebuilds the
 * tree with fresh arrays and children. Getters scale raw values, and the indexed ones log and
 * return -1 for an out-of-range bin.
 */
package com.motorola.motocare.internal.batterystats;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class hierarchy to store Battery utilization data
 */
public class BatteryStatsData implements Serializable, Cloneable {

    /**
     * Kept fixed so serialized snapshots stay readable; changing the value makes Java
     * deserialization reject instances written with the old one.
     */
    private static final long serialVersionUID = 3L;
    /**
     * Evaluates to MC_BatteryStatsData, the tag for the index errors logged below.
     */
    private static final String TAG = "MC_" + BatteryStatsData.class.getSimpleName();

    /**
     * Per-uid counters keyed by uid; operate adds keys taken from the other object and removes
     * entries whose combined values end up all zero, while clone deep-copies every value.
     */
    final HashMap<Integer, BatteryStatsUidData> mUidData;

    /**
     * Device-wide scalar counters; operate combines each of these except mUnPlugTime, which only
     * clone copies and getUnPlugTime returns.
     */
    long mRadioDataUptime;
    int mBluetoothPingCount;
    long mScreenOnTime;
    int mInputEventCount;
    long mPhoneOnTime;
    long mSignalScanningTime;
    long mWifiOnTime;
    long mGlobalWifiRunningTime;
    long mBluetoothOnTime;
    long mAwakeTimeBattery;
    long mAwakeTimePlugged;
    long mBatteryUptime;
    long mBatteryRealtime;
    long mMobileTcpBytesSent;
    long mMobileTcpBytesReceived;
    long mTotalTcpBytesSent;
    long mTotalTcpBytesReceived;
    int mLowDischargeAmountSinceCharge;
    int mHighDischargeAmountSinceCharge;
    int mDischargeAmountScreenOff;
    int mDischargeAmountScreenOn;
    long mUnPlugTime;
    /**
     * Bin arrays whose lengths are fixed at construction; operate only changes them when the other
     * object's array has the same length, otherwise they keep their previous values.
     */
    final long[] mScreenBrightnessTime;
    final long[] mSignalStrengthTime;
    final long[] mSignalStrengthCount;
    final long[] mDataConnectionTime;
    final long[] mDataConnectionCount;
    /**
     * Set once by the constructor and passed on by clone, but never combined by operate.
     */
    final int mFirstApplicationUid;
    /**
     * Bin labels; the data connection names also fix the length of both data connection arrays.
     */
    final String[] mSignalStrengthNames;
    final String[] mDataConnectionNames;

    /**
     * Mapping from uid to package size.
     */
    HashMap<Integer, PackageSize> mUidToPackageSize;

    /**
     * Allocates zero-filled bin arrays. Brightness and signal strength sizes come from the counts
     * passed in, while both data connection arrays take their length from aDataConnectionNames, so
     * that array must be non-null. Signal strength names are copied into a new array, whereas the
     * data connection names array is kept as the same reference the caller passed. Scalars start
     * at zero, the uid map starts empty and the package size map starts null.
     */
    BatteryStatsData(int aFirstApplicationUid,
            int aNumScreenBrightnessBins,
            int aNumSignalStrengthBins,
            String[] aSignalStrengthNames,
            String[] aDataConnectionNames) {
        mUidData = new HashMap<Integer,BatteryStatsUidData>();
        int aNumDataConnectionTypes = aDataConnectionNames.length;
        mScreenBrightnessTime = new long[aNumScreenBrightnessBins];
        mSignalStrengthTime = new long[aNumSignalStrengthBins];
        mSignalStrengthCount = new long[aNumSignalStrengthBins];
        mDataConnectionTime = new long[aNumDataConnectionTypes];
        mDataConnectionCount = new long[aNumDataConnectionTypes];

        mFirstApplicationUid = aFirstApplicationUid;

        mSignalStrengthNames = new String[aSignalStrengthNames.length];
        System.arraycopy(aSignalStrengthNames, 0, mSignalStrengthNames, 0,
                aSignalStrengthNames.length);

        mDataConnectionNames = aDataConnectionNames;
    }

    /**
     * Create an exact replica of this object.
     */
    @Override
    public Object clone() {
        // Building the copy through the constructor gives every array the same length as here, so
        // the arraycopy calls below cannot overrun. Passing this object's name arrays means the
        // copy's mDataConnectionNames is the same array object as this one's.
        BatteryStatsData copy = new BatteryStatsData(this.mFirstApplicationUid,
                this.mScreenBrightnessTime.length,
                this.mSignalStrengthTime.length,
                this.mSignalStrengthNames,
                this.mDataConnectionNames);

        copy.mUnPlugTime = this.mUnPlugTime;
        copy.mRadioDataUptime = this.mRadioDataUptime;
        copy.mBluetoothPingCount = this.mBluetoothPingCount;
        copy.mScreenOnTime = this.mScreenOnTime;
        copy.mInputEventCount = this.mInputEventCount;
        copy.mPhoneOnTime = this.mPhoneOnTime;
        copy.mSignalScanningTime = this.mSignalScanningTime;
        copy.mWifiOnTime = this.mWifiOnTime;
        copy.mGlobalWifiRunningTime = this.mGlobalWifiRunningTime;
        copy.mBluetoothOnTime = this.mBluetoothOnTime;
        copy.mAwakeTimeBattery = this.mAwakeTimeBattery;
        copy.mAwakeTimePlugged = this.mAwakeTimePlugged;
        copy.mBatteryUptime = this.mBatteryUptime;
        copy.mBatteryRealtime = this.mBatteryRealtime;
        copy.mMobileTcpBytesSent = this.mMobileTcpBytesSent;
        copy.mMobileTcpBytesReceived = this.mMobileTcpBytesReceived;
        copy.mTotalTcpBytesSent = this.mTotalTcpBytesSent;
        copy.mTotalTcpBytesReceived = this.mTotalTcpBytesReceived;
        copy.mLowDischargeAmountSinceCharge = this.mLowDischargeAmountSinceCharge;
        copy.mHighDischargeAmountSinceCharge = this.mHighDischargeAmountSinceCharge;
        copy.mDischargeAmountScreenOff = this.mDischargeAmountScreenOff;
        copy.mDischargeAmountScreenOn = this.mDischargeAmountScreenOn;

        // clone uid data.
        for (Map.Entry<Integer, BatteryStatsUidData> entry : this.mUidData.entrySet()) {
            int uid = entry.getKey();
            BatteryStatsUidData statsData = entry.getValue();
            // Each uid value is cloned rather than shared, so a later operate on the copy leaves
            // this object's per-uid counters untouched.
            copy.mUidData.put(uid, (BatteryStatsUidData)statsData.clone());
        }

        // clone primitive arrays.
        System.arraycopy(this.mScreenBrightnessTime, 0, copy.mScreenBrightnessTime, 0,
                this.mScreenBrightnessTime.length);
        System.arraycopy(this.mSignalStrengthTime, 0, copy.mSignalStrengthTime, 0,
                this.mSignalStrengthTime.length);
        System.arraycopy(this.mSignalStrengthCount, 0, copy.mSignalStrengthCount, 0,
                this.mSignalStrengthCount.length);
        System.arraycopy(this.mDataConnectionTime, 0, copy.mDataConnectionTime, 0,
                this.mDataConnectionTime.length);
        System.arraycopy(this.mDataConnectionCount, 0, copy.mDataConnectionCount, 0,
                this.mDataConnectionCount.length);
        System.arraycopy(this.mSignalStrengthNames, 0, copy.mSignalStrengthNames, 0,
                this.mSignalStrengthNames.length);
        System.arraycopy(this.mDataConnectionNames, 0, copy.mDataConnectionNames, 0,
                this.mDataConnectionNames.length);

        // The package size map is shared by reference, not copied; both objects see the same map
        // until operate replaces one of them.
        copy.mUidToPackageSize = this.mUidToPackageSize;

        return copy;
    }

    public long getUnPlugTime() {
        return mUnPlugTime;
    }

    /**
     * Amount of time spent at each correlated data connection type.
     */
    public long getDataConnectionTimeSec(int aIndex) {
        // Integer division truncates, so a stored 2,500,000 returns 2 and anything below 1,000,000
        // returns 0; -1, after an error log, marks an index outside the bins.
        long retVal = -1;
        if (aIndex >= 0 && aIndex < mDataConnectionTime.length) {
            retVal = (mDataConnectionTime[aIndex] / 1000000);
        } else {
            Log.e(TAG, "DataConnectionTime index is corrupt: " + aIndex);
        }
        return retVal;
    }

    /**
     * Number of counts at each correlated data connection type.
     */
    public long getDataConnectionCount(int aIndex) {
        // Raw count with no scaling; -1 and an error log mean the index was outside 0 to length
        // minus 1.
        long retVal = -1;
        if (aIndex >= 0 && aIndex < mDataConnectionCount.length) {
            retVal = mDataConnectionCount[aIndex];
        } else {
            Log.e(TAG, "DataConnectionCount index is corrupt: " + aIndex);
        }
        return retVal;
    }

    /**
     * Get Mobile data connection names
     */
    public String[] getDataConnectionNames() {
        // Returns the stored array itself, unlike getSignalStrengthNames, so writes into the
        // result change this object's names.
        return mDataConnectionNames;
    }

    /**
     * Get Signal strength names
     */
    public String[] getSignalStrengthNames() {
        // Hands out a fresh copy so callers cannot alter the stored names.
        String[] retVal = new String[mSignalStrengthNames.length];
        System.arraycopy(mSignalStrengthNames, 0, retVal, 0, mSignalStrengthNames.length);
        return retVal;
    }


    /**
     * Amount of time spent at each correlated signal strength level.
     */
    public long getSignalStrengthTimeSec(int aIndex) {
        // Same truncating scaling as the data connection time, for example 7,999,999 becomes 7.
        long retVal = -1;
        if (aIndex >= 0 && aIndex < mSignalStrengthTime.length) {
            retVal = mSignalStrengthTime[aIndex] / 1000000;
        } else {
            Log.e(TAG, "SignalStrengthTime index is corrupt: " + aIndex);
        }
        return retVal;
    }

    /**
     * Number of counts at each correlated signal strength level.
     */
    public long getSignalStrengthCount(int aIndex) {
        // Raw count; out-of-range indexes are logged and give -1.
        long retVal = -1;
        if (aIndex >= 0 && aIndex < mSignalStrengthCount.length) {
            retVal = mSignalStrengthCount[aIndex];
        } else {
            Log.e(TAG, "SignalStrengthCount index is corrupt: " + aIndex);
        }
        return retVal;
    }

    public int getNumScreenBrightnessBins() {
        // Fixed by the constructor; valid indexes for getScreenBrightnessTimeSec run from 0 to
        // this value minus 1.
        return mScreenBrightnessTime.length;
    }

    /**
     * Amount of time in a given screen brightness bins.
     */
    public long getScreenBrightnessTimeSec(int aIndex) {
        long retVal = -1;
        if (aIndex >= 0 && aIndex < mScreenBrightnessTime.length) {
            // Truncating division by 1,000,000, so 1,500,000 gives 1.
            retVal = mScreenBrightnessTime[aIndex] / 1000000;
        } else {
            Log.e(TAG, "ScreenBrightnessTime index is corrupt: " + aIndex);
        }
        return retVal;
    }

    public long getScreenOnTimeSec() {
        // Same truncating division as the indexed time getters.
        return mScreenOnTime / 1000000;
    }

    public long getInputEventCount() {
        // Widens the stored int to long; no scaling.
        return mInputEventCount;
    }

    /**
     * Divided by 1,000,000 like the Sec getters, so 5,400,000 returns 5.
     */
    public long getPhoneOnTime() {
        return mPhoneOnTime / 1000000;
    }

    public long getSignalScanningTimeSec() {
        return mSignalScanningTime / 1000000;
    }

    public long getWifiOnTimeSec() {
        return mWifiOnTime / 1000000;
    }

    public long getGlobalWifiRunningTimeSec() {
        return mGlobalWifiRunningTime / 1000000;
    }

    public long getBluetoothOnTimeSec() {
        return mBluetoothOnTime / 1000000;
    }

    public long getBatteryUptimeSec() {
        return mBatteryUptime / 1000000;
    }

    public long getBatteryRealtimeSec() {
        return mBatteryRealtime / 1000000;
    }

    public int getFirstApplicationUid() {
        return mFirstApplicationUid;
    }

    /**
     * Get Package size data.
     */
    public HashMap<Integer, PackageSize> getPackageSizes() {
        // Null until operate receives an object that has a package size map, or clone copies one;
        // the map is returned without copying.
        return mUidToPackageSize;
    }

    /**
     * Get EntrySet for use in iterators.
     */
    public Set<Map.Entry<Integer, BatteryStatsUidData>> getUidEntrySet() {
        // Read-only view: callers cannot add or remove uids through it, and since it is a view,
        // later changes to the map show through.
        return Collections.unmodifiableSet(mUidData.entrySet());
    }

    /**
     * Add a battery stats data object to the current object.
     * The current object is changed. The supplied object remains the same.
     */
    public void add(BatteryStatsData addend) {
        // A null addend is ignored and leaves this object unchanged. Otherwise each counter
        // becomes this value plus the addend's, e.g. screen-on time 3,000,000 here and 2,000,000
        // there gives 5,000,000. The addend's package size map, if any, becomes shared with this
        // object.
        if (addend != null) {
            operate(addend, new AdditionStrategy());
        }
    }

    /**
     * The math operation on the battery stats data is dependent on the math operation required on
     * data type.
     */
    interface OperationStrategy {
        /**
         * Each overload combines this object's value, the first argument, with the other object's,
         * the second, and returns the result; callers pass array results through copyArrayValues,
         * which ignores a null result or a length mismatch.
         */
        public long operate(long l1, long l2);
        public int operate(int l1, int l2);
        public long[] operate(long[] l1, long[] l2);
        public int[] operate(int[] l1, int[] l2);
    };

    /**
     * Combines the other object into this one in three passes: scalars and bin arrays, then the
     * uid map, then the package size reference. This object's value is always the first operand,
     * so the order matters for any strategy that is not symmetric.
     */
    private final void operate(BatteryStatsData minuend, OperationStrategy operStrategy) {
        mRadioDataUptime = operStrategy.operate(mRadioDataUptime, minuend.mRadioDataUptime);
        mBluetoothPingCount = operStrategy.operate(mBluetoothPingCount,
                minuend.mBluetoothPingCount);
        mScreenOnTime = operStrategy.operate(mScreenOnTime, minuend.mScreenOnTime);
        mInputEventCount = operStrategy.operate(mInputEventCount, minuend.mInputEventCount);
        mPhoneOnTime = operStrategy.operate(mPhoneOnTime, minuend.mPhoneOnTime);
        mSignalScanningTime = operStrategy.operate(mSignalScanningTime, minuend.mSignalScanningTime);
        mWifiOnTime = operStrategy.operate(mWifiOnTime, minuend.mWifiOnTime);
        mGlobalWifiRunningTime = operStrategy.operate(mGlobalWifiRunningTime,
                minuend.mGlobalWifiRunningTime);
        mBluetoothOnTime = operStrategy.operate(mBluetoothOnTime, minuend.mBluetoothOnTime);
        mAwakeTimeBattery = operStrategy.operate(mAwakeTimeBattery, minuend.mAwakeTimeBattery);
        mAwakeTimePlugged = operStrategy.operate(mAwakeTimePlugged, minuend.mAwakeTimePlugged);
        mBatteryUptime = operStrategy.operate(mBatteryUptime, minuend.mBatteryUptime);
        mBatteryRealtime = operStrategy.operate(mBatteryRealtime, minuend.mBatteryRealtime);
        mMobileTcpBytesSent = operStrategy.operate(mMobileTcpBytesSent, minuend.mMobileTcpBytesSent);
        mMobileTcpBytesReceived = operStrategy.operate(mMobileTcpBytesReceived,
                minuend.mMobileTcpBytesReceived);
        mTotalTcpBytesSent = operStrategy.operate(mTotalTcpBytesSent, minuend.mTotalTcpBytesSent);
        mTotalTcpBytesReceived = operStrategy.operate(mTotalTcpBytesReceived,
                minuend.mTotalTcpBytesReceived);
        mLowDischargeAmountSinceCharge = operStrategy.operate(mLowDischargeAmountSinceCharge,
                minuend.mLowDischargeAmountSinceCharge);
        mHighDischargeAmountSinceCharge = operStrategy.operate(mHighDischargeAmountSinceCharge,
                minuend.mHighDischargeAmountSinceCharge);
        mDischargeAmountScreenOff = operStrategy.operate(mDischargeAmountScreenOff,
                minuend.mDischargeAmountScreenOff);
        mDischargeAmountScreenOn = operStrategy.operate(mDischargeAmountScreenOn,
                minuend.mDischargeAmountScreenOn);

        // The strategy returns a new array, so its values are copied back into the final field
        // arrays. If lengths differ, addition returns null and the bins stay as they were; adding
        // a 4-bin signal array to a 5-bin one changes nothing.
        long[] longArrayResult;
        longArrayResult = operStrategy.operate(mScreenBrightnessTime, minuend.mScreenBrightnessTime);
        copyArrayValues(longArrayResult, mScreenBrightnessTime);
        longArrayResult = operStrategy.operate(mSignalStrengthTime, minuend.mSignalStrengthTime);
        copyArrayValues(longArrayResult, mSignalStrengthTime);
        longArrayResult = operStrategy.operate(mSignalStrengthCount, minuend.mSignalStrengthCount);
        copyArrayValues(longArrayResult, mSignalStrengthCount);
        longArrayResult = operStrategy.operate(mDataConnectionTime, minuend.mDataConnectionTime);
        copyArrayValues(longArrayResult, mDataConnectionTime);
        longArrayResult = operStrategy.operate(mDataConnectionCount, minuend.mDataConnectionCount);
        copyArrayValues(longArrayResult, mDataConnectionCount);

        // Ensure that the mUidData has the same data structure as minuend's uid data
        // collection.
        for (Map.Entry<Integer, BatteryStatsUidData> otherUidEntry : minuend.mUidData.entrySet()) {
            // Creating empty entries first means a uid found only in the other object ends up
            // holding exactly its values after the next pass, since zero plus x gives x.
            int uid = otherUidEntry.getKey();
            BatteryStatsUidData uidData = mUidData.get(uid);
            if (uidData == null) {
                BatteryStatsUidData otherUidData = otherUidEntry.getValue();
                // The template carries only shape, namely the user activity count length and wake
                // type count, so the array lengths match the other uid's and the array operations
                // can succeed.
                mUidData.put(uid, BatteryStatsUidData.createFromTemplate(otherUidData));
            }
        }

        // Delegate the minuend's numeric values to uid data.
        // If an invalid uid has no numeric data, remove it.
        ArrayList<Integer> clearKeys = new ArrayList<Integer>();
        // Keys to drop are gathered and removed after the loop, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        for (Map.Entry<Integer, BatteryStatsUidData> uidEntry : mUidData.entrySet()) {
            Integer key = uidEntry.getKey();
            BatteryStatsUidData otherUidData = minuend.mUidData.get(key);
            // Uids present only in this object are skipped, keeping their values and never being
            // pruned; only uids that both objects hold are combined.
            if (otherUidData != null) {
                // False means every scalar and array of the uid is zero and no wakelock or sensor
                // entries remain after its own pruning; such uids are removed so empty entries do
                // not pile up.
                if (!uidEntry.getValue().operate(otherUidData, operStrategy)) {
                    clearKeys.add(key);
                }
            }
        }

        for (Integer clearKey : clearKeys) {
            mUidData.remove(clearKey);
        }

        /*
         * Package size data: we only copy the contents of mUidToPackageSize from minuend to
         * the subtrahend and do not actually do add or subtract.
         */
        if (minuend.mUidToPackageSize != null) {
            // A null map in the other object leaves this object's map as it was; otherwise the
            // reference is taken over rather than copied, so both objects share one map.
            mUidToPackageSize = minuend.mUidToPackageSize;
        }
    }

    /**
     * Copies only when both arrays exist and have equal length; every other case is a silent
     * no-op, which is how a null strategy result is absorbed.
     */
    private static void copyArrayValues(int[] sourceArray, int[] targetArray) {
        if (sourceArray != null && targetArray != null && sourceArray.length == targetArray.length) {
            System.arraycopy(sourceArray, 0, targetArray, 0, sourceArray.length);
        }
    }

    /**
     * Long counterpart of the int version with the same guard.
     */
    private static void copyArrayValues(long[] sourceArray, long[] targetArray) {
        if (sourceArray != null && targetArray != null && sourceArray.length == targetArray.length) {
            System.arraycopy(sourceArray, 0, targetArray, 0, sourceArray.length);
        }
    }

    /**
     * Check if any of the values have a non-zero value.
     */
    static boolean IsValid(int[] values) {

        // Stops at the first non-zero element; a null or empty array yields false, e.g. {0,0,3}
        // gives true and {0,0} gives false.
        boolean valid = false;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != 0) {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }

    static boolean IsValid(long[] values) {

        boolean valid = false;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != 0) {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }

    @Override
    public String toString() {
        // Lists the combined fields, the bin arrays and the signal strength names; mUnPlugTime,
        // mFirstApplicationUid, the data connection names and the package size map are left out.
        return "BatteryStatsData [mRadioDataUptime=" + mRadioDataUptime + ", mBluetoothPingCount="
                + mBluetoothPingCount + ", mScreenOnTime=" + mScreenOnTime + ", mInputEventCount="
                + mInputEventCount + ", mPhoneOnTime=" + mPhoneOnTime + ", mSignalScanningTime="
                + mSignalScanningTime + ", mWifiOnTime=" + mWifiOnTime
                + ", mGlobalWifiRunningTime=" + mGlobalWifiRunningTime + ", mBluetoothOnTime="
                + mBluetoothOnTime + ", mAwakeTimeBattery=" + mAwakeTimeBattery
                + ", mAwakeTimePlugged=" + mAwakeTimePlugged + ", mBatteryUptime=" + mBatteryUptime
                + ", mBatteryRealtime=" + mBatteryRealtime + ", mMobileTcpBytesSent="
                + mMobileTcpBytesSent + ", mMobileTcpBytesReceived=" + mMobileTcpBytesReceived
                + ", mTotalTcpBytesSent=" + mTotalTcpBytesSent + ", mTotalTcpBytesReceived="
                + mTotalTcpBytesReceived + ", mLowDischargeAmountSinceCharge="
                + mLowDischargeAmountSinceCharge + ", mHighDischargeAmountSinceCharge="
                + mHighDischargeAmountSinceCharge + ", mDischargeAmountScreenOff="
                + mDischargeAmountScreenOff + ", mDischargeAmountScreenOn="
                + mDischargeAmountScreenOn + ", mUidData=" + mUidData + ", mScreenBrightnessTime="
                + Arrays.toString(mScreenBrightnessTime) + ", mSignalStrengthTime="
                + Arrays.toString(mSignalStrengthTime) + ", mSignalStrengthCount="
                + Arrays.toString(mSignalStrengthCount) + ", mDataConnectionTime="
                + Arrays.toString(mDataConnectionTime) + ", mDataConnectionCount="
                + Arrays.toString(mDataConnectionCount) + ", mSignalStrengthNames="
                + Arrays.toString(mSignalStrengthNames) + "]";
    }

    /**
     * Counters for one uid: scalars, two excessive power arrays of two slots each, a user activity
     * count array sized at construction, and maps of wakelock and sensor entries. mNumWakeTypes is
     * kept so wakelocks created during operate get the same bin count.
     */
    public static class BatteryStatsUidData implements Serializable, Cloneable {

        /**
         * Fixed for serialization compatibility, separately from the outer class's value.
         */
        private static final long serialVersionUID = 2L;
        final HashMap<String, WakelockStats> mWakelockStats;
        final HashMap<Integer, BatteryStatsSensorData> mSensorStats;
        long mAudioTurnedOnTime;
        long mFullWifiLockTime;
        long mWakeSum;
        long mScanWifiLockTime;
        long mTcpBytesReceived;
        long mTcpBytesSent;
        long mVideoTurnedOnTime;
        long mWifiMulticastTime;
        long mWifiRunningTime;
        long mForegroundTime;
        int mStarts;
        long mSystemTime;
        long mUserTime;
        final long[] mExcessivePowerUsedTime;
        final long[] mExcessivePowerOverTime;
        final int[] mUserActivityCount;
        final int mNumWakeTypes;

        /**
         * The excessive power arrays always get two slots whatever the arguments; the wake type
         * count is only stored here and used later when operate or clone creates wakelock entries.
         */
        public BatteryStatsUidData(int aNumUserActivityTypes, int aNumWakeTypes) {
            mWakelockStats = new HashMap<String,WakelockStats>();
            mSensorStats = new HashMap<Integer,BatteryStatsSensorData>();

            mExcessivePowerUsedTime = new long[2];
            mExcessivePowerOverTime = new long[2];

            mUserActivityCount = new int[aNumUserActivityTypes];
            mNumWakeTypes = aNumWakeTypes;
        }

        public long getTcpBytesReceived() {
            return mTcpBytesReceived;
        }

        public long getTcpBytesSent() {
            return mTcpBytesSent;
        }

        /**
         * For example a stored 37 returns 370.
         */
        public long getSystemTimeMs() {
            // Stored in units of 10ms
            return mSystemTime * 10;
        }

        public long getUserTimeMs() {
            // Stored in units of 10ms
            return mUserTime * 10;
        }


        /**
         * Get the wakelock stats for this UID.
         */
        public HashMap<String, WakelockStats> getWakelockStats() {
            // Returns the live map, so callers can change this uid's wakelocks directly, unlike
            // the read-only view from getWakelockEntrySet.
            return mWakelockStats;
        }

        /**
         * Get the sensor stats for this UID.
         */
        public HashMap<Integer, BatteryStatsSensorData> getSensorStats() {
            // Returns the live map keyed by sensor handle, with no copy.
            return mSensorStats;
        }

        /**
         * Get EntrySet for use in iterators.
         */
        public Set<Map.Entry<String, WakelockStats>> getWakelockEntrySet() {
            return Collections.unmodifiableSet(mWakelockStats.entrySet());
        }

        /**
         * Create a replica of this object.
         */
        @Override
        protected Object clone() {
            // Built through the constructor so the copy's user activity array and wake type count
            // match; the two-slot excessive power arrays always match.
            BatteryStatsUidData copy = new BatteryStatsUidData(mUserActivityCount.length,
                    this.mNumWakeTypes);
            copy.mAudioTurnedOnTime = this.mAudioTurnedOnTime;
            copy.mFullWifiLockTime = this.mFullWifiLockTime;
            copy.mScanWifiLockTime = this.mScanWifiLockTime;
            copy.mTcpBytesReceived = this.mTcpBytesReceived;
            copy.mTcpBytesSent = this.mTcpBytesSent;
            copy.mVideoTurnedOnTime = this.mVideoTurnedOnTime;
            copy.mWifiMulticastTime = this.mWifiMulticastTime;
            copy.mWifiRunningTime = this.mWifiRunningTime;
            copy.mWakeSum = this.mWakeSum;
            copy.mForegroundTime = this.mForegroundTime;
            copy.mStarts = this.mStarts;
            copy.mSystemTime = this.mSystemTime;
            copy.mUserTime = this.mUserTime;

            for (Map.Entry<String, WakelockStats> wakelockEntry : this.mWakelockStats.entrySet()) {
                String name = wakelockEntry.getKey();
                WakelockStats wake = wakelockEntry.getValue();
                // Entries with a null name or value are left out, so the copy can hold fewer
                // wakelocks than this object.
                if (name != null && wake != null) {
                    copy.mWakelockStats.put(name, (WakelockStats) wake.clone());
                }
            }

            for (Map.Entry<Integer, BatteryStatsSensorData> sensor : this.mSensorStats.entrySet()) {
                Integer handle = sensor.getKey();
                BatteryStatsSensorData data = sensor.getValue();
                if (handle != null && data != null) {
                    copy.mSensorStats.put(handle, (BatteryStatsSensorData) data.clone());
                }
            }

            System.arraycopy(this.mExcessivePowerUsedTime, 0, copy.mExcessivePowerUsedTime, 0,
                    this.mExcessivePowerUsedTime.length);
            System.arraycopy(this.mExcessivePowerOverTime, 0, copy.mExcessivePowerOverTime, 0,
                    this.mExcessivePowerOverTime.length);
            System.arraycopy(this.mUserActivityCount, 0, copy.mUserActivityCount, 0,
                    this.mUserActivityCount.length);

            return copy;
        }

        /**
         * Create a basic neutral state template based on a populated data structure.
         */
        public static BatteryStatsUidData createFromTemplate(BatteryStatsUidData template) {
            // A null template gives null; otherwise a zero-valued object with empty maps, whose
            // array lengths and wake type count match the template's.
            BatteryStatsUidData statsData = null;
            if (template != null) {
                statsData = new BatteryStatsUidData(template.mUserActivityCount.length,
                        template.mNumWakeTypes);
            }
            return statsData;
        }

        /**
         * Applies the strategy to each numeric value of this object.
         * Returns true if any resulting value is non-zero.
         */
        public boolean operate(BatteryStatsUidData minuend, OperationStrategy operStrategy) {

            // valid only ever changes from false to true, so the result is true when at least one
            // combined value, array element or surviving child entry is non-zero.
            boolean valid = false;
            mAudioTurnedOnTime = operStrategy.operate(mAudioTurnedOnTime,
                    minuend.mAudioTurnedOnTime);
            if (valid || (mAudioTurnedOnTime != 0)) {
                valid = true;
            }

            mFullWifiLockTime = operStrategy.operate(mFullWifiLockTime, minuend.mFullWifiLockTime);
            if (valid || (mFullWifiLockTime != 0)) {
                valid = true;
            }

            mWakeSum = operStrategy.operate(mWakeSum, minuend.mWakeSum);
            if (valid || (mWakeSum != 0)) {
                valid = true;
            }

            mScanWifiLockTime = operStrategy.operate(mScanWifiLockTime, minuend.mScanWifiLockTime);
            if (valid || (mScanWifiLockTime != 0)) {
                valid = true;
            }

            mTcpBytesReceived = operStrategy.operate(mTcpBytesReceived, minuend.mTcpBytesReceived);
            if (valid || (mTcpBytesReceived != 0)) {
                valid = true;
            }

            mTcpBytesSent = operStrategy.operate(mTcpBytesSent, minuend.mTcpBytesSent);
            if (valid || (mTcpBytesSent != 0)) {
                valid = true;
            }


            mVideoTurnedOnTime = operStrategy.operate(mVideoTurnedOnTime,
                    minuend.mVideoTurnedOnTime);
            if (valid || (mVideoTurnedOnTime != 0)) {
                valid = true;
            }

            mWifiMulticastTime = operStrategy.operate(mWifiMulticastTime,
                    minuend.mWifiMulticastTime);
            if (valid || (mWifiMulticastTime != 0)) {
                valid = true;
            }

            mWifiRunningTime = operStrategy.operate(mWifiRunningTime, minuend.mWifiRunningTime);
            if (valid || (mWifiRunningTime != 0)) {
                valid = true;
            }

            mForegroundTime = operStrategy.operate(mForegroundTime, minuend.mForegroundTime);
            if (valid || (mForegroundTime != 0)) {
                valid = true;
            }

            mStarts = operStrategy.operate(mStarts, minuend.mStarts);
            if (valid || (mStarts != 0)) {
                valid = true;
            }

            mSystemTime = operStrategy.operate(mSystemTime, minuend.mSystemTime);
            if (valid || (mSystemTime != 0)) {
                valid = true;
            }

            mUserTime = operStrategy.operate(mUserTime, minuend.mUserTime);
            if (valid || (mUserTime != 0)) {
                valid = true;
            }

            // Arrays follow the same copy-back rule as the outer class: on a length mismatch the
            // array keeps its earlier contents, and the validity check then looks at those
            // contents.
            int[] intArrayResult = operStrategy.operate(mUserActivityCount,
                    minuend.mUserActivityCount);
            copyArrayValues(intArrayResult, mUserActivityCount);
            if (valid || IsValid(mUserActivityCount)) {
                valid = true;
            }

            long[] longArrayResult = operStrategy.operate(mExcessivePowerUsedTime,
                    minuend.mExcessivePowerUsedTime);
            copyArrayValues(longArrayResult, mExcessivePowerUsedTime);
            if (valid || IsValid(mExcessivePowerUsedTime)) {
                valid = true;
            }

            longArrayResult = operStrategy.operate(mExcessivePowerOverTime,
                    minuend.mExcessivePowerOverTime);
            copyArrayValues(longArrayResult, mExcessivePowerOverTime);
            if (valid || IsValid(mExcessivePowerOverTime)) {
                valid = true;
            }

            // make sure the entries in mWakelockStats have data counterparts
            // in minuend.mWakelockStats
            for (String name : minuend.mWakelockStats.keySet()) {
                // New wakelocks are zero-filled with this uid's wake type count; if the other uid
                // has a different count, the array operations return null, the entry stays all
                // zero and is pruned below.
                WakelockStats wlock = mWakelockStats.get(name);
                if (wlock == null) {
                    // new data to parse
                    mWakelockStats.put(name, new WakelockStats(mNumWakeTypes));
                }
            }

            ArrayList<String> clearKeys = new ArrayList<String>();
            // delegate entries in mWakelockStats to their counterparts in
            // minuend.mWakelockStats entries
            // maintain only the keys whose entries are valid
            for (Map.Entry<String, WakelockStats> wlockEntry : mWakelockStats.entrySet()) {
                // Wakelocks present only here are neither combined nor checked, so they survive
                // even when all zero; only shared names are removed when their bins end up all
                // zero.
                String key = wlockEntry.getKey();
                WakelockStats otherWakelock = minuend.mWakelockStats.get(key);
                if (otherWakelock != null) {
                    if (!wlockEntry.getValue().operate(otherWakelock, operStrategy)) {
                        clearKeys.add(key);
                    }
                }
            }

            for (String clearKey : clearKeys) {
                mWakelockStats.remove(clearKey);
            }

            // A uid with any remaining wakelock counts as valid even when all of its own counters
            // are zero.
            if (valid || !mWakelockStats.isEmpty()) {
                valid = true;
            }

            // make sure the sensors in mSensorStats have data counter parts
            // in minuend.mSensorStats
            for (Integer handle : minuend.mSensorStats.keySet()) {
                // New sensors start with zero time and count, so after addition they carry exactly
                // the other uid's values.
                BatteryStatsSensorData sensor = mSensorStats.get(handle);
                if (sensor == null) {
                    // new data to parse
                    mSensorStats.put(handle, new BatteryStatsSensorData());
                }
            }

            ArrayList<Integer> clearHandles = new ArrayList<Integer>();
            // delegate entries in mSensorStats to their counterparts in
            // minuend.mSensorStats
            for (Map.Entry<Integer, BatteryStatsSensorData> sensorEntry : mSensorStats.entrySet()) {
                Integer handle = sensorEntry.getKey();
                BatteryStatsSensorData otherSensor = minuend.mSensorStats.get(handle);
                if (otherSensor != null) {
                    if (!sensorEntry.getValue().operate(otherSensor, operStrategy)) {
                        clearHandles.add(handle);
                    }
                }
            }

            for (Integer key : clearHandles) {
                mSensorStats.remove(key);
            }

            // Likewise, any remaining sensor entry keeps the uid.
            if (valid || !mSensorStats.isEmpty()) {
                valid = true;
            }

            return valid;
        }

        /**
         * Wake lock stats.
         */
        public static class WakelockStats implements Serializable, Cloneable {
            /**
             * Fixed for serialization compatibility of stored wakelock entries.
             */
            private static final long serialVersionUID = 1L;
            /**
             * Parallel bins, both sized by the wake type count, so they share one index space.
             */
            final long[] mWakelockTimes;
            final int[] mWakelockCounts;

            /**
             *
             * @param aNumWakeTypes Number of wake lock bins(types).
             */
            WakelockStats(int aNumWakeTypes) {
                mWakelockTimes = new long[aNumWakeTypes];
                mWakelockCounts = new int[aNumWakeTypes];
            }

            @Override
            public Object clone() {
                WakelockStats copy = new WakelockStats(mWakelockTimes.length);
                System.arraycopy(this.mWakelockTimes, 0, copy.mWakelockTimes, 0,
                        this.mWakelockTimes.length);
                System.arraycopy(this.mWakelockCounts, 0, copy.mWakelockCounts, 0,
                        this.mWakelockCounts.length);

                return copy;
            }

            /**
             * Number of wake lock bins(types).
             */
            public int getNumWakelockBins() {
                return mWakelockTimes.length;
            }

            /**
             * Get the amount of time we've spent holding this wake lock.
             * @param index Index corresponds to the wake lock bins.
             * return in milliseconds. For an invalid index, returned value is -1.
             */
            public long getWakelockTimeMs(int index) {
                // Truncating division by 1,000, so 1,999 becomes 1.
                long retval = -1;
                if (index >= 0 && index < mWakelockTimes.length) {
                    retval = mWakelockTimes[index] / 1000;
                }
                return retval;
            }

            /**
             * Get the number of times we've acquired the wakelock.
             * @param index Index corresponds to the wake lock bins.
             * For an invalid index, returned value is -1.
             */
            public int getWakelockCount(int index) {
                int retval = -1;
                if (index >= 0 && index < mWakelockCounts.length) {
                    retval = mWakelockCounts[index];
                }
                return retval;
            }

            /**
             * True when any time or count bin is non-zero after combining; false makes the owning
             * uid drop this wakelock.
             */
            boolean operate(WakelockStats minuend, OperationStrategy operStrategy) {

                boolean valid = false;

                long[] longArrayResult = operStrategy.operate(mWakelockTimes,
                        minuend.mWakelockTimes);
                copyArrayValues(longArrayResult, mWakelockTimes);
                if (valid || IsValid(mWakelockTimes)) {
                    valid = true;
                }

                int[] intArrayResult = operStrategy.operate(mWakelockCounts,
                        minuend.mWakelockCounts);
                copyArrayValues(intArrayResult, mWakelockCounts);
                if (valid || IsValid(mWakelockCounts)) {
                    valid = true;
                }

                return valid;
            }
        }
    }

    /**
     * Sensor stats.
     */
    public static class BatteryStatsSensorData implements Serializable, Cloneable {

        /**
         * Fixed for serialization compatibility of stored sensor entries.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Both values start at zero when a sensor entry is created by operate.
         */
        long mTimeMs;
        long mCount;

        @Override
        protected Object clone() {
            // Only two scalars, so copying them yields a fully independent copy.
            BatteryStatsSensorData copy = new BatteryStatsSensorData();
            copy.mTimeMs = this.mTimeMs;
            copy.mCount = this.mCount;
            return copy;
        }

        public long getTimeMs() {
            return mTimeMs;
        }

        public long getCount() {
            return mCount;
        }

        /**
         * Performs numerical operation.
         * Returns true if any resulting value is non-zero.
         */
        public boolean operate(BatteryStatsSensorData minuend, OperationStrategy operStrategy) {
            // False only when time and count are both zero after combining, which makes the owning
            // uid remove this sensor.
            boolean valid = false;
            mTimeMs = operStrategy.operate(mTimeMs, minuend.mTimeMs);
            if (valid || (mTimeMs != 0)) {
                valid = true;
            }

            mCount = operStrategy.operate(mCount, minuend.mCount);
            if (valid || (mCount != 0)) {
                valid = true;
            }

            return valid;
        }

    }

    /**
     * Interface implementation for adding battery stats data.
     */
    static class AdditionStrategy implements OperationStrategy {

        /**
         * Adds the two longs.
         */
        @Override
        public long operate(long l1, long l2) {
            // Plain Java addition, which wraps on overflow without error: Long.MAX_VALUE + 1 gives
            // Long.MIN_VALUE.
            return l1 + l2;
        }

        /**
         * Adds the two ints.
         */
        @Override
        public int operate(int l1, int l2) {
            // Also wraps silently: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
            return l1 + l2;
        }

        /**
         * Adds the contents of two arrays of longs.
         */
        @Override
        public long[] operate(long[] l1, long[] l2) {
            long[] result = null;
            // Returns a new array of element-wise sums, e.g. {1,2} and {3,4} give {4,6}; a null
            // input or a length mismatch returns null, which copyArrayValues ignores.
            if (l1 != null && l2 != null && l1.length == l2.length) {
                result = new long[l1.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = l1[i] + l2[i];
                }
            }
            return result;
        }

        /**
         * Adds the contents of two arrays of integers.
         */
        @Override
        public int[] operate(int[] l1, int[] l2) {
            int[] result = null;
            // Same rules as the long version: element-wise sums in a new array, or null for a null
            // input or unequal lengths.
            if (l1 != null && l2 != null && l1.length == l2.length) {
                result = new int[l1.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = l1[i] + l2[i];
                }
            }
            return result;
        }

    }

    /**
     * Plain value holder with public fields and no methods; operate and clone pass the map of
     * these along by reference and never combine sizes.
     */
    public static final class PackageSize implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Memory size of code.
         */
        public long mCode;
        /**
         * Memory size of data.
         */
        public long mData;
        /**
         * Memory used for caches.
         */
        public long mCache;
    }
}
