/*
 * Sets up TriggerStateReport for HardkeyTrigger rows with two check-in identifiers and the name
 * "key".
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.HardkeyTrigger;

public class HardkeyReport extends TriggerStateReport {
    
    public HardkeyReport(Context context) {
        super(context, HardkeyTrigger.TRIGGER_NAME, "DC_HK", "MOT_CA_STATS_L2", "key");
    }

}
