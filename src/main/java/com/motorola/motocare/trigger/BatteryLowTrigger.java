/*
 * On ACTION_BATTERY_LOW, builds a state bundle that holds only the current battery level, read
 * through BatteryUtils and stored under EXTRA_LEVEL.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.motorola.motocare.util.BatteryUtils;

public class BatteryLowTrigger extends IntentSaveTrigger {
	private static final String TRIGGER_NAME = BatteryLowTrigger.class.getSimpleName();

	public BatteryLowTrigger() {
		super(true, TRIGGER_NAME, new String[] { Intent.ACTION_BATTERY_LOW });
	}

	@Override
	protected Bundle getState(Context context, Intent intent) {
		// A new Bundle is built instead of calling super.getState, so no base state is included.
		Bundle bundle = new Bundle();
		int level = BatteryUtils.getCurrentBatteryLevel();
		bundle.putInt(BatteryManager.EXTRA_LEVEL, level);
		return bundle;
	}
}
