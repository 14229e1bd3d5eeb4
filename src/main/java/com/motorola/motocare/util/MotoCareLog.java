/*
 * Writes a debug message only when the tag is loggable at debug level.
 */
package com.motorola.motocare.util;

import android.util.Log;

public class MotoCareLog {
    public static final void d(String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message);
    }
}
