/*
 * Reports accessory trigger state through the parent class, which the constructor sets up with the
 * accessory trigger name and its tags. It then adds pairing entries for the pairing trigger in the
 * same run.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.trigger.AccessoryTrigger;
import com.motorola.motocare.trigger.PairingTrigger;

public class AccessoryReport extends TriggerStateReport {

    public AccessoryReport(Context context) {
        super(context,
                AccessoryTrigger.TRIGGER_NAME,
                "DC_ACCESSORY",
                "MOT_CA_STATS_L2",
                "accessory",
                "state",
                "name",
                "service",
                "mic");
    }

    @Override
    public void report() {
        super.report();

        // This runs only after super.report(), so the pairing pass always comes after the
        // accessory pass set up in the constructor.
        parseTriggerEntry(PairingTrigger.TRIGGER_NAME, "DC_PAIRING", "MOT_CA_STATS_L2",
            "accessory", "name", "service", "su");
    }
}
