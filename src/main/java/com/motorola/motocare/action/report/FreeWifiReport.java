/*
 * Sets up TriggerStateReport for FreeWifiTrigger rows with two check-in identifiers and the names
 * "wf" and "ql".
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.FreeWifiTrigger;

public class FreeWifiReport extends TriggerStateReport {
    
    public FreeWifiReport(Context context) {
        super(context, FreeWifiTrigger.TRIGGER_NAME, "DC_FRWIFI", "MOT_CA_STATS_L4", "wf", "ql");
    }

}
