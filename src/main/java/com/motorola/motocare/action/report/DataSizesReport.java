/*
 * Turns stored data-usage samples into daily totals and per-charge totals of mobile and wifi bytes
 * and packets, split by screen on and off. report() re-reads rows from the earlier of two saved
 * restart ids and parses each sample into a DataSizes snapshot. It then adds the snapshot's
 * difference from the previous one to six accumulators. Charger rows other than unplug publish and
 * clear the three charger accumulators, a day change publishes and clears the three daily ones,
 * and a boot row drops the previous snapshot and clears the charger accumulators. Two restart
 * helpers save, for each stream, where the next run restarts and the last row already published.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.motorola.motocare.action.DataSizesAction;
import com.motorola.motocare.trigger.BootCompleteTrigger;
import com.motorola.motocare.trigger.ChargerTrigger;
import com.motorola.motocare.trigger.ScreenTrigger;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.ReportHelper;
import com.motorola.motocare.util.TimeUtils;

public class DataSizesReport extends Report{

    private static final String TAG = "MC_" + DataSizesReport.class.getSimpleName();

    /**
     * Slots 0 to 2 hold the daily totals and slots 3 to 5 the totals since the last charger
     * report; accumDataSizes always feeds a daily slot and a charger slot together.
     */
    private static final int DAILY_TOT_INDEX = 0;
    private static final int SCREEN_ON_INDEX = 1;
    private static final int SCREEN_OFF_INDEX = 2;
    private static final int CHG_TOT_INDEX = 3;
    private static final int CHG_SCREEN_ON_INDEX = 4;
    private static final int CHG_SCREEN_OFF_INDEX = 5;
    private static final String DS_TRIG_SCR = ScreenTrigger.TRIGGER_NAME;
    private static final String DS_TRIG_CHG = ChargerTrigger.TRIGGER_NAME;
    private static final String DS_SCR0 = "scrst=0";
    private static final String DS_SCR1 = "scrst=1";

    /**
     * Instance state that report() does not clear when it starts, so repeated calls on one
     * instance begin from what the last call left.
     */
    private final DataSizes[] mDataSizes = new DataSizes[6];
    /**
     * Last parsed cumulative snapshot; while it is null, the next sample is only kept as the
     * baseline.
     */
    private DataSizes mPrev;

    protected DataSizesReport(Context context) {
        super(context);
        for(int k=0; k < 6; k++) {
            mDataSizes[k] = new DataSizes();
        }
    }

    @Override
    public void report() {


        ReportHelper.ReportRestartHelper dailyHelper = new ReportHelper.ReportRestartHelper(this,"DataSizesDaily");
        ReportHelper.ReportRestartHelper chargerHelper = new ReportHelper.ReportRestartHelper(this,"DataSizesCharger");

        // Report ids stop a row that was already sent from being published again; restart ids are
        // the row of that stream's last publish, after which its accumulators were cleared.
        long prevReportLastId = dailyHelper.getSavedReportedId();
        long prevReportLastIdChg = chargerHelper.getSavedReportedId();
        long prevRestartLastId = dailyHelper.getSavedRestartId();
        long prevRestartLastIdChg = chargerHelper.getSavedRestartId();
        long lastReportId = -1;
        long lastReportIdChg = -1;
        long newRestartId = -1;
        long newRestartIdChg = -1;
        // Reading from the earlier restart id lets both streams rebuild their accumulators from
        // their own last clearing point.
        long backTarget = Math.min(prevRestartLastIdChg, prevRestartLastId);

        String[] projection = {
                "trigger",
                "data",
                "timestamp",
                "triggerState",
                "previousState",
                "triggerId"
        };

        // Data-size action rows and boot rows are read together in timestamp order, so the deltas
        // follow the order of sampling.
        Cursor cursor = mContext.getContentResolver().query(ACTION_EVENT_URI,
                projection, "(action = '"
                        + DataSizesAction.class.getCanonicalName()
                        + "' OR trigger = '"
                        + BootCompleteTrigger.TRIGGER_NAME
                + "' ) AND triggerId >= " + backTarget, null, "timestamp");

        if (cursor != null) {
            TimeUtils.IntervalChangeDetector timeChangeDetector =
                    new TimeUtils.IntervalChangeDetector.DayBasedIntervalDetector(1);

            long currTime = -1;

            while (cursor.moveToNext()) {
                String trigger = cursor.getString(0);
                String data = cursor.getString(1);
                currTime = cursor.getLong(2);
                String triggerState = cursor.getString(3);
                String prevState = cursor.getString(4);
                long thisId = cursor.getLong(5);

                if (BootCompleteTrigger.TRIGGER_NAME.equals(trigger)) {
                    // After a boot the counters start over, so the old snapshot is dropped and the
                    // charger accumulators are cleared; the daily accumulators carry on.
                    mPrev = null;
                    resetDataSizes(false);
                } else if (data != null && prevState != null && trigger != null) {
                    String []fields = data.split(";");
                    DataSizes currDataSizes = new DataSizes();

                    for (String field: fields) {
                        int index = field.indexOf("=");
                        // Skips fields with an empty key or value, such as "wifi_rx=";
                        // "wifi_rx=1024" sets wifi_rx to 1024.
                        if (index > 0 && index + 1 < field.length()) {
                            currDataSizes.initValue(field.substring(0, index),field.substring(index + 1, field.length()));
                        }
                    }

                    // If any counter is lower than in the previous snapshot, the counters
                    // restarted, so the whole new value is counted instead of a difference.
                    boolean phoneReset = isPhoneReset(mPrev, currDataSizes);

                    if (trigger.contains(DS_TRIG_SCR)) {
                        accumDataSizes(prevState, currDataSizes, phoneReset);
                    } else if (trigger.contains(DS_TRIG_CHG) &&
                            triggerState != null &&
                            !triggerState.contains("plugged=0")) {

                        accumDataSizes(prevState, currDataSizes, phoneReset);

                        // Rows at or before the saved charger report id were published by an
                        // earlier run and are only replayed to rebuild state.
                        if (thisId > prevReportLastIdChg) {
                            publish("DataSizes",mDataSizes[CHG_TOT_INDEX], currTime, true);
                            publish("DataSizesSOn",mDataSizes[CHG_SCREEN_ON_INDEX], currTime, true);
                            publish("DataSizesSOff",mDataSizes[CHG_SCREEN_OFF_INDEX], currTime, true);
                            lastReportIdChg = newRestartIdChg  = thisId;
                        }
                        // Cleared whether or not anything was published, so the next charge period
                        // starts from zero.
                        resetDataSizes(false);
                    } else {
                        // Other trigger rows, charger rows whose state is null or has plugged=0
                        // among them, are accumulated without publishing.
                        accumDataSizes(prevState, currDataSizes, phoneReset);
                    }


                    if (mPrev == null) {
                        mPrev = new DataSizes();
                    }

                    mPrev.copy(currDataSizes);
                }

                // Checked for every row, boot rows included, after the row has been accumulated,
                // so that row's delta lands in the day being published.
                if (timeChangeDetector.setTime(currTime)) {

                    if (thisId > prevReportLastId) {
                        publish("DataSizes",mDataSizes[DAILY_TOT_INDEX], currTime, false);
                        publish("DataSizesSOn",mDataSizes[SCREEN_ON_INDEX], currTime, false);
                        publish("DataSizesSOff",mDataSizes[SCREEN_OFF_INDEX], currTime, false);
                        newRestartId = lastReportId = thisId;
                    }
                    // Cleared even when the day was already published, so the next day starts from
                    // zero.
                    resetDataSizes(true);
                }
            }
            cursor.close();

            // Keep the saved positions when nothing new was reported
            if (lastReportIdChg == -1) lastReportIdChg = prevReportLastIdChg;
            if (newRestartIdChg == -1) newRestartIdChg = prevRestartLastIdChg;
            if (newRestartId == -1) newRestartId = prevRestartLastId;
            if (lastReportId == -1) lastReportId = prevReportLastId;

            // Each helper saves its own pair, so the daily and charger streams restart
            // independently.
            dailyHelper.updateRestartPosition(newRestartId, lastReportId);
            chargerHelper.updateRestartPosition(newRestartIdChg, lastReportIdChg);

        }
    }

    /**
     * With isReset the whole current snapshot is added; otherwise its difference from mPrev is
     * added, and nothing is added when mPrev is null. The amount goes into the screen-off pair
     * when prevState has scrst=0, the screen-on pair when it has scrst=1, and both totals every
     * time. E.g. mPrev mobile_rx 1000, current 1500 and scrst=1 add 500 to both screen-on slots
     * and both totals.
     */
    private void accumDataSizes(String prevState,DataSizes currDataSizes, boolean isReset) {
        DataSizes dataSizesForAccumulation = null;
        if (isReset) {
            dataSizesForAccumulation = currDataSizes;
        } else {
            if (mPrev != null) dataSizesForAccumulation = currDataSizes.diff(mPrev);
            else return;
        }
        if (prevState.contains(DS_SCR0)) {
            mDataSizes[CHG_SCREEN_OFF_INDEX].add(dataSizesForAccumulation);
            mDataSizes[SCREEN_OFF_INDEX].add(dataSizesForAccumulation);
        } else if (prevState.contains(DS_SCR1)) {
            mDataSizes[CHG_SCREEN_ON_INDEX].add(dataSizesForAccumulation);
            mDataSizes[SCREEN_ON_INDEX].add(dataSizesForAccumulation);
        }
        mDataSizes[CHG_TOT_INDEX].add(dataSizesForAccumulation);
        mDataSizes[DAILY_TOT_INDEX].add(dataSizesForAccumulation);
    }

    /**
     * True only when both snapshots exist and at least one of the eight counters went down, e.g. a
     * previous mobile_rx of 5000 and a new one of 200.
     */
    public boolean isPhoneReset(DataSizes prevVal, DataSizes newVal) {
        boolean isPhoneReset = false;
        if(newVal != null && prevVal != null) {
            if ((prevVal.mMobileRxBytes > newVal.mMobileRxBytes) ||
                    (prevVal.mMobileTxBytes > newVal.mMobileTxBytes) ||
                    (prevVal.mWifiRxBytes > newVal.mWifiRxBytes) ||
                    (prevVal.mWifiTxBytes > newVal.mWifiTxBytes) ||
                    (prevVal.mMobileRxPkts > newVal.mMobileRxPkts) ||
                    (prevVal.mMobileTxPkts > newVal.mMobileTxPkts) ||
                    (prevVal.mWifiRxPkts > newVal.mWifiRxPkts) ||
                    (prevVal.mWifiTxPkts > newVal.mWifiTxPkts)) {
                isPhoneReset = true;
            }
        }
        return isPhoneReset;
    }

    /**
     * chgRequired picks the MOT_DEVICE_STATS_CHG event built with the context; otherwise the
     * MOT_DEVICE_STATS event is built without it. The eight counters are written under fixed keys
     * and the event is published straight away.
     */
    private void publish(String tag, DataSizes cum, long timeStamp, boolean chgRequired) {
        MotoCareCheckin.MotoCareCheckinEvent event;

        if (chgRequired) {
            event = new MotoCareCheckin.MotoCareCheckinEvent(mContext, "MOT_DEVICE_STATS_CHG" , tag, "5.0", timeStamp);
        } else {
            event = new MotoCareCheckin.MotoCareCheckinEvent("MOT_DEVICE_STATS" , tag, "5.0", timeStamp);
        }

        event.setValue("mobile_rx",cum.mMobileRxBytes);
        event.setValue("mobile_tx",cum.mMobileTxBytes);
        event.setValue("wifi_rx",cum.mWifiRxBytes);
        event.setValue("wifi_tx",cum.mWifiTxBytes);
        event.setValue("mobile_pkt_rx",cum.mMobileRxPkts);
        event.setValue("mobile_pkt_tx",cum.mMobileTxPkts);
        event.setValue("wifi_pkt_rx",cum.mWifiRxPkts);
        event.setValue("wifi_pkt_tx",cum.mWifiTxPkts);

        event.publish(mContext.getContentResolver());
    }
    /**
     * Eight counters (bytes and packets, received and sent, for mobile and wifi), used both as a
     * cumulative snapshot and as an accumulated amount.
     */
    public class DataSizes {
        private long mMobileRxBytes;
        private long mMobileTxBytes;
        private long mWifiRxBytes;
        private long mWifiTxBytes;
        private long mMobileRxPkts;
        private long mMobileTxPkts;
        private long mWifiRxPkts;
        private long mWifiTxPkts;

        /**
         * A null addend does nothing, which covers diff returning null.
         */
        public void add(DataSizes addend) {
            if (addend != null) {
                mMobileRxBytes += addend.mMobileRxBytes;
                mMobileTxBytes += addend.mMobileTxBytes;
                mWifiRxBytes += addend.mWifiRxBytes;
                mWifiTxBytes += addend.mWifiTxBytes;
                mMobileRxPkts += addend.mMobileRxPkts;
                mMobileTxPkts += addend.mMobileTxPkts;
                mWifiRxPkts += addend.mWifiRxPkts;
                mWifiTxPkts += addend.mWifiTxPkts;
            }
        }

        public void subtract(DataSizes subend) {
            if (subend != null) {
                mMobileRxBytes -= subend.mMobileRxBytes;
                mMobileTxBytes -= subend.mMobileTxBytes;
                mWifiRxBytes -= subend.mWifiRxBytes;
                mWifiTxBytes -= subend.mWifiTxBytes;
                mMobileRxPkts -= subend.mMobileRxPkts;
                mMobileTxPkts -= subend.mMobileTxPkts;
                mWifiRxPkts -= subend.mWifiRxPkts;
                mWifiTxPkts -= subend.mWifiTxPkts;
            }
        }

        /**
         * Returns a new object holding this minus subend for each field, or null when subend is
         * null.
         */
        public DataSizes diff(DataSizes subend) {
            DataSizes result = null;
            if (subend != null) {
                result = new DataSizes();
                result.mMobileRxBytes = mMobileRxBytes - subend.mMobileRxBytes;
                result.mMobileTxBytes = mMobileTxBytes - subend.mMobileTxBytes;
                result.mWifiRxBytes = mWifiRxBytes - subend.mWifiRxBytes;
                result.mWifiTxBytes = mWifiTxBytes - subend.mWifiTxBytes;
                result.mMobileRxPkts = mMobileRxPkts - subend.mMobileRxPkts;
                result.mMobileTxPkts = mMobileTxPkts - subend.mMobileTxPkts;
                result.mWifiRxPkts = mWifiRxPkts - subend.mWifiRxPkts;
                result.mWifiTxPkts = mWifiTxPkts - subend.mWifiTxPkts;
            }
            return result;
        }

        /**
         * An unparsable value is logged and stored as 0, and an unknown key changes nothing.
         */
        public void initValue(String key, String value) {
            long longVal = 0;
            try {
                 longVal = Long.valueOf(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Number format exception");
            }
            if (key.equals("mobile_rx")) {
                mMobileRxBytes = longVal;
            } else if (key.equals("mobile_tx")) {
                mMobileTxBytes = longVal;
            } else if (key.equals("wifi_rx")) {
                mWifiRxBytes  = longVal;
            } else if (key.equals("wifi_tx")) {
                mWifiTxBytes = longVal;
            } else if (key.equals("mobile_rx_pkts")) {
                mMobileRxPkts = longVal;
            } else if (key.equals("mobile_tx_pkts")) {
                mMobileTxPkts = longVal;
            } else if (key.equals("wifi_rx_pkts")) {
                mWifiRxPkts = longVal;
            } else if (key.equals("wifi_tx_pkts")) {
                mWifiTxPkts = longVal;
            }
        }

        public void copy(DataSizes newVal) {

            if (newVal != null) {
                mMobileRxBytes = newVal.mMobileRxBytes;
                mMobileTxBytes = newVal.mMobileTxBytes;
                mWifiRxBytes = newVal.mWifiRxBytes;
                mWifiTxBytes = newVal.mWifiTxBytes;
                mMobileRxPkts = newVal.mMobileRxPkts;
                mMobileTxPkts = newVal.mMobileTxPkts;
                mWifiRxPkts = newVal.mWifiRxPkts;
                mWifiTxPkts = newVal.mWifiTxPkts;
            }
        }

    }

    /**
     * Subtracting each accumulator from itself zeroes every field, e.g. 500 - 500 = 0; isDaily
     * selects the three daily slots, and otherwise the three charger slots are cleared.
     */
    private void resetDataSizes(boolean isDaily) {
        if (isDaily) {
            mDataSizes[DAILY_TOT_INDEX].subtract(mDataSizes[DAILY_TOT_INDEX]);
            mDataSizes[SCREEN_ON_INDEX].subtract(mDataSizes[SCREEN_ON_INDEX]);
            mDataSizes[SCREEN_OFF_INDEX].subtract(mDataSizes[SCREEN_OFF_INDEX]);
        } else {
            mDataSizes[CHG_TOT_INDEX].subtract(mDataSizes[CHG_TOT_INDEX]);
            mDataSizes[CHG_SCREEN_ON_INDEX].subtract(mDataSizes[CHG_SCREEN_ON_INDEX]);
            mDataSizes[CHG_SCREEN_OFF_INDEX].subtract(mDataSizes[CHG_SCREEN_OFF_INDEX]);
        }
    }
}
