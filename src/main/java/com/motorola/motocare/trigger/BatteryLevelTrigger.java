/*
 * Registers ACTION_BATTERY_CHANGED with IntentSaveTrigger and passes the battery level, plug,
 * temperature and voltage extra keys as further constructor arguments.
 */
package com.motorola.motocare.trigger;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryLevelTrigger extends IntentSaveTrigger {
	public static final String TRIGGER_NAME = BatteryLevelTrigger.class.getSimpleName();
	public BatteryLevelTrigger() {
		super(true,TRIGGER_NAME,new String[]{Intent.ACTION_BATTERY_CHANGED},
				BatteryManager.EXTRA_LEVEL,
				BatteryManager.EXTRA_PLUGGED, BatteryManager.EXTRA_TEMPERATURE, BatteryManager.EXTRA_VOLTAGE);
	}
}
