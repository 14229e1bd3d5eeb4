/*
 * Trigger for the system shutdown broadcast. IntentSaveTrigger does all the handling, given true,
 * this name and that action.
 */
package com.motorola.motocare.trigger;

import android.content.Intent;

public class ShutdownTrigger extends IntentSaveTrigger {
    public static final String TRIGGER_NAME = ShutdownTrigger.class.getSimpleName();
    public ShutdownTrigger() {
        super(true, TRIGGER_NAME, new String[] {Intent.ACTION_SHUTDOWN});
    }
}
