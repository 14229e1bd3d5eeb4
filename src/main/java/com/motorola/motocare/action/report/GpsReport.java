/*
 * Sets up TriggerStateReport for GpsTrigger rows with two check-in identifiers and the name
 * "gps_enabled".
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.GpsTrigger;

public class GpsReport extends TriggerStateReport {
    
    public GpsReport(Context context) {
        super(context, GpsTrigger.TRIGGER_NAME, "GPS_ON_OFF", "MOT_CA_STATS_L2", "gps_enabled");
    }

}
