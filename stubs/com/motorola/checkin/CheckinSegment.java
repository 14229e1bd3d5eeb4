/*
 * Stand-in for com.motorola.checkin.CheckinSegment, the outside checkin library's segment, which no
 * registry serves. Its text has the form MotoCareCheckin's logcat mode uses: "[ID=id;key=value;]",
 * or "[id;v1;v2;]" once a positional value is set (positional values in order of position, then
 * keyed values).
 */
package com.motorola.checkin;

import java.util.TreeMap;

public class CheckinSegment {

    private final String mId;
    private final TreeMap<Integer, String> mPositional = new TreeMap<Integer, String>();
    private final StringBuilder mKeyed = new StringBuilder();

    public CheckinSegment(String id) {
        mId = id;
    }

    /**
     * Positions are numbered from 1; setting a position again replaces its value.
     */
    public void setValue(int position, String value) {
        mPositional.put(position, value);
    }

    public void setValue(String key, String value) {
        mKeyed.append(key).append('=').append(value).append(';');
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("[");
        if (mPositional.isEmpty()) result.append("ID=");
        result.append(mId).append(';');
        for (String value : mPositional.values()) {
            result.append(value).append(';');
        }
        return result.append(mKeyed).append(']').toString();
    }
}
