/*
 * Reports changes in the active network. getState returns a bundle with the network's type,
 * subtype, state and detailed state only when the active network's type or state differs from the
 * last one seen. Otherwise it returns null. The last type and state are kept in fields across
 * calls.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class ConnectivityTrigger extends IntentSaveTrigger {
	public static final String TRIGGER_NAME = ConnectivityTrigger.class.getSimpleName();
	private static final String TAG = "MC_" + ConnectivityTrigger.class.getSimpleName();

	private String mLastActiveNet;
	private String mLastNetState;

	public ConnectivityTrigger() {
		super(true, TRIGGER_NAME, new String[] { ConnectivityManager.CONNECTIVITY_ACTION });
	}

	@Override
	protected Bundle getState(Context context, Intent intent) {
		Bundle bundle = null;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return bundle;
		}

		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		// No active network returns null without clearing the last values. So reconnecting to the
		// same network type, in the same state, is not reported.
		if(netInfo==null) {
			return bundle;
		}

		String activeNet = netInfo.getTypeName();
		String netState = null;
		if(netInfo.getState()!=null) {
			netState = netInfo.getState().name();
		}

		// if different active net, previously no net or net state changed, update bundle
		if (activeNet != null && netState != null) {
			if (!activeNet.equals(mLastActiveNet) || !netState.equals(mLastNetState)) {
				bundle = super.getState(context, intent);

				bundle.putString("cntype", activeNet);
				bundle.putString("cnsubtype", netInfo.getSubtypeName());
				bundle.putString("cnnetworkstate", netState);
				if(netInfo.getDetailedState()!=null) {
					bundle.putString("cndetailedstate", netInfo.getDetailedState().name());
				}
			}
		}

		// These are stored even when nothing was reported. A null state is stored too, so the next
		// non-null state counts as a change.
		mLastActiveNet = activeNet;
		mLastNetState = netState;

		return bundle;
	}
}
