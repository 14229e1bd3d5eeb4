/*
 * Reports dock trigger states through the shared trigger-state report, passing the state keys "ty"
 * and "st" under the MOT_CA_STATS_L2 tag.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.DockTrigger;

public class DockReport extends TriggerStateReport{

    public DockReport(Context context) {
            super(context, DockTrigger.TRIGGER_NAME, "DC_DOCK", "MOT_CA_STATS_L2", "ty", "st");
    }
}
