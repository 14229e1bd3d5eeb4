/*
 * Rebuilds a history of cellular service and data connection states from telephony trigger rows
 * and publishes states that lasted at least a minute. report() walks TelephonyServiceStateTrigger
 * and TelephonyDataStateTrigger rows and keeps the latest service state, data state and network
 * type across them. It feeds the combined state to a ConditionalReport, which debounces the states
 * and publishes DC_NETWORK events. A final sentinel call flushes the last pending state.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReflectionUtils;

import java.util.HashMap;

public class NetworkReport extends Report {
    private static final String TAG = "MC_" + NetworkReport.class.getSimpleName();

    protected NetworkReport(final Context context) {
        super(context);
    }

    public void report() {
        String[] fields = { "triggerState", "timestamp", "trigger"};
        String where = "trigger IN ( 'TelephonyDataStateTrigger', 'TelephonyServiceStateTrigger' ) AND " + getDefaultTriggerSelect();

        HashMap<String, String> map = new HashMap<String, String>();
        DbIterator.TriggerIterator ti = new DbIterator.TriggerIterator(TAG, mContext, fields, where);

        // These are the values assumed until the first row of each kind arrives: data disconnected
        // and in service. The network stays null until a data-state row names a type.
        int dataState = TelephonyManager.DATA_DISCONNECTED;
        String network = null;
        int serviceState = ServiceState.STATE_IN_SERVICE;
        String mappedServiceState = null;

        ReflectionUtils.IntegerReflectionMapper mapper = new ReflectionUtils.IntegerReflectionMapper(TelephonyManager.class, "NETWORK_TYPE_");
        ConditionalReport report = new ConditionalReport(mContext);
        try {
            for (final Cursor cv : ti) {
                String triggerState = cv.getString(0);
                long timeMs = cv.getLong(1);
                String trigger = cv.getString(2);
                if (triggerState == null) {
                    continue;
                }
                MotoCareTextUtils.fillKeyValues(triggerState, map);
                if ("TelephonyServiceStateTrigger".equals(trigger)) {
                    // A missing or non-numeric value makes Integer.valueOf throw, which ends
                    // report() after the finally closes the iterator.
                    serviceState = Integer.valueOf(map.get("ServiceState"));
                }
                if ("TelephonyDataStateTrigger".equals(trigger)) {
                    dataState = Integer.valueOf(map.get("DataState"));
                    network = mapper.map(Integer.valueOf(map.get("NetworkType")));
                }
                // Power off maps to RADIO_OFF, any other state outside service maps to NO_NETWORK,
                // and being in service maps to the last network name.
                if (serviceState == ServiceState.STATE_POWER_OFF) {
                    mappedServiceState = "RADIO_OFF";
                } else if (serviceState != ServiceState.STATE_IN_SERVICE) {
                    mappedServiceState = "NO_NETWORK";
                } else {
                    mappedServiceState = network;
                }
                // While in service before any data-state row, network is null and the row is not
                // passed on.
                if (mappedServiceState != null) {
                    report.report(timeMs, mappedServiceState, dataState);
                }
            }
            // Sentinel with the latest possible time: it differs from the pending state and comes
            // far more than a minute later, so the pending state gets its publish check. If no
            // state was ever seen, the sentinel is only stored.
            report.report(Long.MAX_VALUE, "", TelephonyManager.DATA_DISCONNECTED);
        } finally {
            ti.close();
        }
    }

    /**
     * Debounces state changes: a state is published only once a different state arrives at least
     * 60 seconds after it began, and only if it differs from the last published state.
     */
    private final static class ConditionalReport {

        Context mContext;
        /**
         * Pending state: the newest distinct state and the time it first appeared.
         */
        String mLastNetwork;
        int mLastDataState;
        long mLastTimeMs;
        /**
         * Number of changes dropped since the last publish, either because they lasted under a
         * minute or because they matched the published state.
         */
        int mMissed;

        /**
         * The last published state starts unset, and no network name equals null, so the first
         * state that lasts a minute is always published.
         */
        int mLastReportedDataState;
        String mLastReportedNetwork;

        ConditionalReport(final Context context) {
            mContext = context;
        }

        private void report(long timeMs, String network, int dataState) {
            // Repeats of the pending state return without touching its time, so its duration is
            // measured from its first appearance.
            if (network.equals(mLastNetwork) && dataState == mLastDataState) {
                return;
            }
            if (mLastTimeMs == 0L) { // store first seen values
                mLastNetwork = network;
                mLastDataState = dataState;
                mLastTimeMs = timeMs;
                return;
            }
            // Example: pending LTE at t, NO_NETWORK at t+30 s: LTE lasted 30 s, so it is dropped
            // and counted, and NO_NETWORK becomes pending; if LTE follows at t+200 s, NO_NETWORK
            // is published with missed 1.
            if (timeMs - mLastTimeMs < 60 * 1000) {
                ++mMissed; // ignore this one
                mLastNetwork = network;
                mLastDataState = dataState;
                mLastTimeMs = timeMs;
                return;
            }
            if (!mLastNetwork.equals(mLastReportedNetwork) || mLastDataState != mLastReportedDataState) {
                // The event is dated at the time the pending state began, not at the time of this
                // call.
                MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
                        mContext,
                        "MOT_CA_STATS_L3",
                        "DC_NETWORK",
                        "5.1",
                        mLastTimeMs);
                event.setValue("network", mLastNetwork);
                event.setValue("missed", mMissed);
                event.setValue("data_state", Integer.toString(mLastDataState));
                event.publish(mContext.getContentResolver());
                mLastReportedNetwork = mLastNetwork;
                mLastReportedDataState = mLastDataState;
                mMissed = 0;
            } else {
                ++mMissed;
            }
            mLastNetwork = network;
            mLastDataState = dataState;
            mLastTimeMs = timeMs;
        }
    }
}
