/*
 * Watches configuration changes and turns them into two logical triggers, OrientationTrigger and
 * HardKeyboardTrigger, each broadcast under the internal permission. On INIT it replies for both
 * with the current raw values. On a configuration change it broadcasts only the triggers whose
 * value differs from the last one seen. The last orientation and keyboard state are kept in
 * fields, which are refreshed on every received intent before the action is checked.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import com.motorola.motocare.util.BackgroundReceiver;

public class ConfigTriggers extends BackgroundReceiver implements InternalTrigger {
	private static final String TAG = "MC_" + ConfigTriggers.class.getSimpleName();
	/**
	 * Both start as UNDEFINED, so the first defined value that is received counts as a change.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	private int mHardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;

	@Override
	public void register(Context ctx) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		ctx.registerReceiver(this, intentFilter);
	}

	@Override
	public void unregister(Context ctx) {
		ctx.unregisterReceiver(this);
	}

	@Override
	protected void onReceiveImpl(Context context, Intent intent,
			long timeStamp) {
		if (intent == null) return;

		String action = intent.getAction();

		Configuration config = context.getResources().getConfiguration();
		boolean isOrientChanged = mOrientation != config.orientation;
		boolean isHardKeyChanged = mHardKeyboardHidden != config.hardKeyboardHidden;
		// The fields are updated for every intent, including INIT and unrelated actions, so later
		// changes are measured against the latest values.
		mOrientation = config.orientation;
		mHardKeyboardHidden = config.hardKeyboardHidden;

		if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
			//OrientationTrigger
			Intent i = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
			i.putExtra("TRIGGER_NAME", "OrientationTrigger");
			i.putExtra("TRIGGER_TIME", timeStamp);

			Bundle bundle = new Bundle();
			// INIT reports the raw Configuration constant, while the change broadcast maps
			// orientation to its own 0, 1 or 2 codes.
			bundle.putString("st", String.valueOf(mOrientation));
			i.putExtra("TRIGGER_STATES", bundle);
			context.sendBroadcast(i, "com.motorola.motocare.INTERNAL_ACTION");

			//HardKeyboardTrigger
			Intent keyIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
			keyIntent.putExtra("TRIGGER_NAME", "HardKeyboardTrigger");
			keyIntent.putExtra("TRIGGER_TIME", timeStamp);
			Bundle keyBundle = new Bundle();
			keyBundle.putString("hidden", String.valueOf(mHardKeyboardHidden));
			keyIntent.putExtra("TRIGGER_STATES", keyBundle);
			context.sendBroadcast(keyIntent, "com.motorola.motocare.INTERNAL_ACTION");
		} else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			if (isOrientChanged) {
				Intent i = new Intent("com.motorola.motocare.INTENT_TRIGGER");
				i.putExtra("TRIGGER_NAME", "OrientationTrigger");
				i.putExtra("TRIGGER_TIME", timeStamp);

				// Mapping: portrait gives 0, landscape 1 and square 2. Undefined or any other
				// value stays 0, the same as portrait.
				int state = 0;
				Bundle bundle = new Bundle();

				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					state = 0;
				} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					state = 1;
				} else if (mOrientation == Configuration.ORIENTATION_SQUARE) {
					state = 2;
				}
				bundle.putString("st", String.valueOf(state));
				i.putExtra("TRIGGER_STATES", bundle);
				context.sendBroadcast(i, "com.motorola.motocare.INTERNAL_ACTION");
			}

			if (isHardKeyChanged) {
				Intent i = new Intent("com.motorola.motocare.INTENT_TRIGGER");
				i.putExtra("TRIGGER_NAME", "HardKeyboardTrigger");
				i.putExtra("TRIGGER_TIME", timeStamp);
				Bundle keyBundle = new Bundle();
				// The keyboard value is sent as the raw Configuration constant in both the INIT
				// and change paths.
				keyBundle.putString("hidden", String.valueOf(mHardKeyboardHidden));
				i.putExtra("TRIGGER_STATES", keyBundle);
				context.sendBroadcast(i, "com.motorola.motocare.INTERNAL_ACTION");
			}
		}
	}
}
