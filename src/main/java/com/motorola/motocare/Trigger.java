package com.motorola.motocare;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * @hide
 *
 */
public class Trigger {

	private final String mTriggerName;
	private final long mTriggerTime;
    /**
     * A TreeMap keeps keys sorted, so getStateString output is deterministic, e.g. states b=2 and
     * a=1 give "a=1 b=2".
     */
    private final TreeMap<String,String> mStateMap = new TreeMap<String, String>();
	/**
	 * Public and mutable; -1 is the default until something assigns an id.
	 */
	public long mTriggerId = -1;

    /**
     * Constructor is used to create a trigger based on the received trigger intent.
     *
     * @throws IllegalArgumentException if intent is null or if necessary intent data is not valid or not defined
     */
    public Trigger(Intent triggerIntent) throws IllegalArgumentException {
        // Initialize parameters
        String tempTriggerName = null;
        long tempTriggerTime = 0;
        Bundle stateBundle = null;

        if (triggerIntent != null) {
            // Get basic trigger data
            tempTriggerName = triggerIntent.getStringExtra("TRIGGER_NAME");
            // A missing extra yields -1, which the check below rejects along with 0.
            tempTriggerTime = triggerIntent.getLongExtra("TRIGGER_TIME", -1);

            /**
             * Get bundle containing all trigger state variables.
             */
            stateBundle = triggerIntent.getBundleExtra("TRIGGER_STATES");
        }

        // Verify name and time
        checkTriggerName(tempTriggerName);
        if (tempTriggerTime <= 0) {
            throw new IllegalArgumentException("Unable to parse trigger data for " + tempTriggerName);
        }

        // "Commit" the trigger name and time
        mTriggerName = tempTriggerName;
        mTriggerTime = tempTriggerTime;

        /**
         * Parse the state information if it exists.
         */
        if ((stateBundle != null) && !stateBundle.isEmpty()) {
            Set<String> keySet = stateBundle.keySet();
            for (String key : keySet) {
                // Any bundle value type is turned into text; a null value and an empty string both
                // become "null", so stored values are never empty.
                String value = String.valueOf(stateBundle.get(key));
                if (value.equals("null") || value.isEmpty()) {
                    value = "null";
                }

                // One bad key or value rejects the whole trigger, not just that entry.
                checkStateString(key);
                checkStateString(value);

                mStateMap.put(key, value);
            }
        }
    }

    /**
     * Verifies the trigger name that needs to fulfill specific requirements
     *
     * @param name
     *            Name to be checked
     * @throws IllegalArgumentException
     *             If argument is null, empty, or not acceptable
     */
    private static void checkTriggerName(String name) throws IllegalArgumentException {
        // A null or empty name, or one containing ".", "=" or a space, is rejected.
        if ((name == null) || name.isEmpty() || name.contains(".") || name.contains("=") || name.contains(" ")) {
            throw new IllegalArgumentException(name
                    + "is an invalid Trigger name. Trigger name must be defined and it cannot contain \".\", \"=\", \" \"");
        }
    }

    private void checkStateString(String value) throws IllegalArgumentException {
        // Space and "=" are the separators in getStateString's key=value output, so allowing them
        // would make that string ambiguous.
        if ((value != null) && (value.contains("=") || value.contains(" ") || value.contains("\"") || value.contains("'") || value.contains("\\"))) {
            throw new IllegalArgumentException(mTriggerName + " has invalid state data (" + value
                    + "). State keys and values cannot contain the following characters: space, =, \", ', \\");
        }
    }

    public String getTriggerName() {
        return mTriggerName;
    }

    public long getTriggerTime() {
        return mTriggerTime;
    }

    public String getStateString() {
        // Returns null, not an empty string, when there are no states.
        String s = null;

        /**
         * Stringify the TreeMap contents before returning them.
         */
        if (!mStateMap.isEmpty()) {
            StringBuilder triggerStates = new StringBuilder();

            for (Map.Entry<String,String> entry : mStateMap.entrySet()) {
                triggerStates.append(entry.getKey() + "=" + entry.getValue() + " ");
            }

            // Removes the single trailing space after the last pair.
            s = triggerStates.toString().trim();
        }

        return s;
    }
}
