/*
 * Publishes each wi-fi state trigger entry as a check-in event with id DC_WIFIDRVST and tag
 * MOT_CA_STATS_L3, carrying only the st value of its state.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.WifiStateTrigger;

/**
 * Report the wi-fi state values to checkin
 */
public class WifiStateReport extends TriggerStateReport {

    public WifiStateReport(Context context) {
        super(context, WifiStateTrigger.TRIGGER_NAME, "DC_WIFIDRVST",
                "MOT_CA_STATS_L3", "st");
    }
}
