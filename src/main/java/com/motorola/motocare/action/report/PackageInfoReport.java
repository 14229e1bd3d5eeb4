/*
 * Sets up TriggerStateReport for PackageInfoTrigger rows with two check-in identifiers, the string
 * "5.1" and the six names in STATE_KEYS, and adds no behavior of its own.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.PackageInfoTrigger;

public class PackageInfoReport extends TriggerStateReport {

    private static final String[] STATE_KEYS = new String[] {
            "name",
            "st",
            "avn",
            "avc",
            "an",
            "au" };
    
    public PackageInfoReport(Context context) {
        super(context, PackageInfoTrigger.TRIGGER_NAME, "DC_PKG", "MOT_CA_STATS_L2", "5.1", STATE_KEYS);
    }

}
