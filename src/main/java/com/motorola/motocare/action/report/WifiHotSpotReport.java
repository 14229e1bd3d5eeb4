package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.WifiHotSpotTrigger;

/**
 * Report the state of wi-fi hot-spot state to checkin.
 */
public class WifiHotSpotReport extends TriggerStateReport {

    public WifiHotSpotReport(Context context) {
        // Reports only the "on" and "if" keys of the hot-spot trigger state, with check-in version
        // "5.0".
        super(context, WifiHotSpotTrigger.TRIGGER_NAME, "DC_HOTSPOT",
                "MOT_CA_STATS_L2", "on", "if");
    }
}
