/*
 * Tracks whether the device is on a charger. It broadcasts an internal trigger each time that
 * state flips, and a reply to INIT with the current state. Each broadcast carries the plug type
 * under EXTRA_PLUGGED, read from the sticky ACTION_BATTERY_CHANGED intent, or -1 when none is
 * found. mOnCharger filters out repeats, so a second connect without a disconnect in between sends
 * nothing.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;

public class ChargerTrigger extends BackgroundReceiver implements InternalTrigger {
	private static final String TAG = "MC_" + ChargerTrigger.class.getSimpleName();
	public static final String TRIGGER_NAME = ChargerTrigger.class.getSimpleName();

	/**
	 * Starts false. INIT sets it from the plug status, and power broadcasts that agree with it are
	 * ignored.
	 */
	private boolean mOnCharger = false;

	public ChargerTrigger() {
	}

	@Override
	public void register(Context ctx) {
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

		ctx.registerReceiver(this, filter);
	}

	@Override
	public void unregister(Context ctx) {
		ctx.unregisterReceiver(this);
	}

	@Override
	public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		String internalAction = null;
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery intent returns its last value without
		// subscribing to it.
		Intent batteryStatus = context.registerReceiver(null, filter);
		int plugged = -1;
		if(batteryStatus != null) {
			plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		}

		if (!mOnCharger && Intent.ACTION_POWER_CONNECTED.equals(action)) {
			mOnCharger = true;
			internalAction = "com.motorola.motocare.INTENT_TRIGGER";

		} else if (mOnCharger && Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			mOnCharger = false;
			internalAction = "com.motorola.motocare.INTENT_TRIGGER";

		} else if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
			// At INIT only a plug value of 0 counts as off charger. A value of -1 (no battery
			// intent or no extra) is treated as on charger and logged.
			if(plugged == 0) {
				mOnCharger = false;
				internalAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";

			} else {
				mOnCharger = true;
				internalAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
				if (plugged == -1) {
					Log.e(TAG, "Charger plug status is invalid.");
				}
			}
		}

		if (internalAction != null) {
			Intent i = new Intent(internalAction);
			i.putExtra("TRIGGER_NAME", TRIGGER_NAME);
			i.putExtra("TRIGGER_TIME", timeStamp);

			Bundle bundle = new Bundle();
			bundle.putInt(BatteryManager.EXTRA_PLUGGED, plugged);

			i.putExtra("TRIGGER_STATES", bundle);
			context.sendBroadcast(i, "com.motorola.motocare.INTERNAL_ACTION");
		}
	}
}
