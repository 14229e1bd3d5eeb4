/*
 * Hands out this app's wrappers for the telephony, power and alarm services, keyed by platform
 * service name.
 */
package com.motorola.motocare.system;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class MotoSystem {
    private static final String TAG = "MC_" +
            MotoSystem.class.getSimpleName();

    private static final HashMap<String, Object> sMockServiceMap =
            new HashMap<String, Object>();
    
    /**
     * An entry in sMockServiceMap under the name takes precedence. Otherwise a new wrapper is
     * built on every call and not cached. Any other name is logged and rejected with
     * IllegalArgumentException.
     */
    public static Object getSystemService(Context context, String name) {
        Object retVal = sMockServiceMap.get(name);
        if (retVal == null) {
            if (Context.TELEPHONY_SERVICE.equals(name)) {
                retVal = new MotoTelephonyManager(context);
            } else if (Context.POWER_SERVICE.equals(name)) {
                retVal = new MotoPowerManager(context);
            } else if (Context.ALARM_SERVICE.equals(name)) {
                retVal = new MotoAlarmManager(context);
            } else {
                Log.e(TAG, "Unknown service: " + name);
                throw new IllegalArgumentException();
            }
        }
        return retVal;
    }
}
