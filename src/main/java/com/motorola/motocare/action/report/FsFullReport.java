/*
 * Sets up TriggerStateReport for FsFullTrigger rows with two check-in identifiers and the names
 * "fl", "tm", "am".
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.FsFullTrigger;

public class FsFullReport extends TriggerStateReport {
    
    public FsFullReport(Context context) {
        super(context, FsFullTrigger.TRIGGER_NAME, "DC_FSFULL", "MOT_CA_STATS_L2", "fl", "tm", "am");
    }

}
