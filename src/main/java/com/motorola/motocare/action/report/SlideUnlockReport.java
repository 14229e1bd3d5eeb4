/*
 * Reports slide-unlock trigger states by passing the trigger name, DC_UNLOCK and MOT_CA_STATS_L5
 * to TriggerStateReport.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.SlideUnlockTrigger;

public class SlideUnlockReport extends TriggerStateReport {

    public SlideUnlockReport(Context c) {
        super(c, SlideUnlockTrigger.TRIGGER_NAME, "DC_UNLOCK", "MOT_CA_STATS_L5");
    }
}
