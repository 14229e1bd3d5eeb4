/*
 * Keeps a two-way link between trigger names and actions, so the actions for a trigger and the
 * triggers for an action can both be listed.
 */
package com.motorola.motocare;

import com.motorola.motocare.util.DoubleHashMap;

import java.util.List;

public class TriggerActionMap {
    private final DoubleHashMap<String, Action> mTriggerActionMap = new DoubleHashMap<String, Action>();

    public void map(String triggerName, Action action) {
        // Null or empty names and null actions are dropped silently.
        if (triggerName != null && !triggerName.isEmpty() && action != null) {
            mTriggerActionMap.append(triggerName, action);
        }
    }

    public List<Action> getActionList(String triggerName) {
        return mTriggerActionMap.getR(triggerName);
    }

    public List<String> getTriggerList(Action action) {
        return mTriggerActionMap.getL(action);
    }
}
