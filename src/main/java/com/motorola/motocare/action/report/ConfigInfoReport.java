/*
 * Reports hard-keyboard trigger states through the parent, then orientation trigger entries under
 * the same stats tag in the same report call.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

public class ConfigInfoReport extends TriggerStateReport{

    public ConfigInfoReport(Context context) {
        super(context, "HardKeyboardTrigger", "DC_HKB", "MOT_CA_STATS_L4", "hidden");
    }

    @Override
    public void report() {
        super.report();
        parseTriggerEntry("OrientationTrigger","DC_ORNT", "MOT_CA_STATS_L4", "st");

    }
}
