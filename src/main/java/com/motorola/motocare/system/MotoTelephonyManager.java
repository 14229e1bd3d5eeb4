/*
 * Wraps the platform TelephonyManager fetched from the context and forwards listener registration
 * to it, passing the event mask through unchanged.
 */
package com.motorola.motocare.system;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MotoTelephonyManager {
    protected final TelephonyManager mTelephonyManager;

    public MotoTelephonyManager(Context context) {
        mTelephonyManager = (TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    public void listen(PhoneStateListener listener, int events) {
        mTelephonyManager.listen(listener, events);
    }
}
