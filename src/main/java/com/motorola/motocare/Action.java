package com.motorola.motocare;

import android.content.Context;
import android.content.Intent;

/**
 * @hide
 */
public class Action {

	private final String mPackageName;
	private final String mClassName;

	/**
	 * Action constructor
	 *
	 * @param packageName
	 *            The name of the package where the action is located
	 * @param className
	 *            The name of the class containing the action
	 * @throws IllegalArgumentException
	 *             if package or class name is not specified
	 */
	public Action(String packageName, String className) throws IllegalArgumentException {
		// Empty strings are rejected as well as null, so both names are always non-empty once
		// constructed and the null branches in hashCode and equals never apply.
		if ((packageName == null) || packageName.isEmpty() || (className == null) || className.isEmpty()) {
			throw new IllegalArgumentException("Action name must be specified!");
		}

		mPackageName = packageName;
		mClassName = className;
	}

	/**
	 * Get the class name of this action.
	 *
	 * @return Class name of this action.
	 */
	public String getClassName() {
		return mClassName;
	}

	/**
	 * Fire the action based on the defined properties. This will trigger the action broadcast.
	 *
	 * @param context
	 *            Current application context
	 * @param trigger
	 *            Trigger that resulted in the action
	 * @param actionId
	 *            Action ID
	 */
	public void fire(Context context, Trigger trigger, long actionId) {
		// Parameter check
		if ((context == null) || (trigger == null)) {
			// A null context or trigger drops the action silently instead of throwing.
			return;
		}

		Intent actionIntent = new Intent();
		actionIntent.setAction("com.motorola.motocare.INTENT_PERFORM_ACTION");
		actionIntent.putExtra("TRIGGER_NAME", trigger.getTriggerName());
		actionIntent.putExtra("TRIGGER_TIME", trigger.getTriggerTime());
		actionIntent.putExtra("ACTION_ID", actionId);
		// Naming the component makes the broadcast explicit, and the permission argument further
		// limits delivery to receivers holding INTERNAL_ACTION.
		actionIntent.setClassName(mPackageName, mClassName);
		context.sendBroadcast(actionIntent, "com.motorola.motocare.INTERNAL_ACTION");
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal actions always hash alike.
		result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
		result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Action other = (Action) obj;
		if (mClassName == null) {
			if (other.mClassName != null)
				return false;
		} else if (!mClassName.equals(other.mClassName))
			return false;
		if (mPackageName == null) {
			if (other.mPackageName != null)
				return false;
		} else if (!mPackageName.equals(other.mPackageName))
			return false;
		return true;
	}

}
