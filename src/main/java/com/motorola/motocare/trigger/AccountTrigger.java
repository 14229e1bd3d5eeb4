/*
 * Collects the device's account names and types when accounts change or at boot complete, and adds
 * them to the state bundle from IntentSaveTrigger. Each Account is copied into a Serializable
 * AccountInfo so that the array can go through Serializer as one string under "accounts".
 */
package com.motorola.motocare.trigger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.motocare.util.Serializer;

import java.io.Serializable;

public class AccountTrigger extends IntentSaveTrigger {
	public static final String TRIGGER_NAME = AccountTrigger.class.getSimpleName();

	public static class AccountInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public String mName;
		public String mType;

		public AccountInfo(String name, String type) {
			mName = name;
			mType = type;
		}
	}

	public AccountTrigger() {
		super(false, TRIGGER_NAME, new String[] { AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION,
				"com.motorola.motocare.INTENT_TRIGGER_BOOT_COMPLETE" });
	}

	@Override
	protected Bundle getState(Context context, Intent intent) {
		Bundle bundle = super.getState(context, intent);

		// Accounts are not collected for the init intent.
		if (intent == null || "com.motorola.motocare.INTENT_TRIGGER_INIT".equals(intent.getAction())) {
			return bundle;
		}

		AccountManager mgr = AccountManager.get(context);

		Account[] accounts = mgr.getAccounts();

		// When getAccounts returns null, the bundle carries only the base state and has no
		// "accounts" key.
		if (accounts == null) {
			return bundle;
		}

		// The array matches accounts index for index. No accounts gives an empty array, which is
		// still serialized and stored.
		AccountInfo[] list = new AccountInfo[accounts.length];

		for (int i = 0; i < list.length; i++) {
			Account acc = accounts[i];
			list[i] = new AccountInfo(acc.name, acc.type);
		}

		String serialized = Serializer.serialize(list);
		bundle.putString("accounts", serialized);

		return bundle;
	}
}
