/*
 * Wraps the platform PowerManager fetched from the context and forwards the screen-on query to it.
 */
package com.motorola.motocare.system;

import android.content.Context;
import android.os.PowerManager;

public class MotoPowerManager {
    protected final PowerManager mPowerManager;
    
    public MotoPowerManager(Context context) {
        mPowerManager = (PowerManager)context.getSystemService(
                Context.POWER_SERVICE);
    }

    public boolean isScreenOn() {
        return mPowerManager.isScreenOn();
    }
}
