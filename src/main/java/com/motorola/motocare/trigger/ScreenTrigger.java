/*
 * Screen on/off trigger built on IntentSaveTrigger with delayed registration, which sends scrst
 * "1" for on and "0" for off. At init it reads the current state from the power manager instead of
 * relying on a sticky broadcast.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.motocare.system.MotoPowerManager;
import com.motorola.motocare.system.MotoSystem;

public class ScreenTrigger extends IntentSaveTrigger {

    public static final String TRIGGER_NAME = ScreenTrigger.class.getSimpleName();

    public ScreenTrigger() {
        super(true, TRIGGER_NAME, new String[] { Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF});
    }

    @Override
    protected Intent computeInitialStateIntent() {
        // Called for its side effect of re-registering with the screen actions; the intent it
        // returns is discarded.
        super.computeInitialStateIntent();
        MotoPowerManager powerManager = (MotoPowerManager) MotoSystem.getSystemService(mContext,
                Context.POWER_SERVICE);
        String action = powerManager.isScreenOn() ? Intent.ACTION_SCREEN_ON :
                Intent.ACTION_SCREEN_OFF;
        return new Intent(action);
    }

    @Override
    protected Bundle getState(Context context, Intent intent) {
        Bundle bundle = null;
        if (intent != null) {
            String action = intent.getAction();
            String screenState = null;
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenState = "1";
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenState = "0";
            } else {
                // Any other action gives a null bundle, which the base class treats as no state.
                return bundle;
            }
            bundle = new Bundle();
            bundle.putString("scrst", screenState);
        }
        return bundle;
    }
}
