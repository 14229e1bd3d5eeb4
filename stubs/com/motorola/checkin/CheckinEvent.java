/*
 * Stand-in for com.motorola.checkin.CheckinEvent, the outside checkin library's event, which no
 * registry serves. Instead of handing the event to the checkin upload service, publish() writes the
 * event's full text to the log under TAG, in the same form that MotoCareCheckin's logcat mode uses:
 * "superTag: [ID=idTag;ver=version;time=time;key=value;]" followed by each segment's text.
 */
package com.motorola.checkin;

import android.content.ContentResolver;
import android.util.Log;

import java.util.ArrayList;

public class CheckinEvent {

    public static final String TAG = "MC_Checkin";

    private final StringBuilder mHeader;
    private final ArrayList<CheckinSegment> mSegments = new ArrayList<CheckinSegment>();

    public CheckinEvent(String superTag, String idTag, String version, long time) {
        mHeader = new StringBuilder(superTag).append(": [ID=").append(idTag)
                .append(";ver=").append(version).append(";time=").append(time).append(';');
    }

    public void setValue(String key, String value) {
        mHeader.append(key).append('=').append(value).append(';');
    }

    public void addSegment(CheckinSegment segment) {
        mSegments.add(segment);
    }

    /**
     * The resolver is not used: the upload service is replaced by the log.
     */
    public void publish(ContentResolver contentResolver) {
        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(mHeader).append(']');
        for (CheckinSegment segment : mSegments) {
            result.append(segment.toString());
        }
        return result.toString();
    }
}
