package com.motorola.motocare.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MotoCareTextUtils {
    private static final String TAG = "MC_" + MotoCareTextUtils.class.getSimpleName();

    /**
     * Reuses and clears the given map, or creates one when it is null, and fills it from
     * white-space separated pairs as {@link #fillKeyValues(String, Map, String)} does.
     */
    public static final HashMap<String, String> fillKeyValues(
            String keyValuePairs, HashMap<String, String> map) {
        if (map == null) {
            map = new HashMap<String, String>();
        }
        fillKeyValues(keyValuePairs, map, "\\s+");
        return map;
    }

    /**
     * Clears the given map and fills it from pairs split at the separator, a regular expression.
     * Only pairs that split at '=' into exactly two parts are kept, so "a=1 b c=2=3 d=" with
     * separator "\\s+" gives {a=1}, and "a=1;b=2;" with ";" gives {a=1, b=2}. For a repeated key,
     * the last one wins.
     */
    public static final void fillKeyValues(
            String keyValuePairs, Map<String, String> map, String separator) {
        map.clear();
        if (keyValuePairs != null) {
            for (String pair : keyValuePairs.split(separator)) {
                String[] kv = pair.split("=");
                if (kv.length==2) {
                    map.put(kv[0], kv[1]);
                }
            }
        }
    }

    /**
     * Returns -1 for null or unparsable input, which looks the same as a parsed "-1".
     */
    public static long stringToLong(String value) {
        long result = -1;

        if (value != null) {
            try {
                result = Long.valueOf(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "error converting " + value, e);
            }
        }
        return result;
    }

    /**
     * Null input returns the literal "NULL" rather than null.
     */
    public static final String getUrlEncodedString(String in) {
        String result;
        try {
            if (in == null) {
                result = "NULL";
            } else {
                result = URLEncoder.encode(in, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, in + " " + e);
            result = "URLENCODE_EXCEPTION";
        }
        return result;
    }

    public static final String getUrlDecodedString(String in) {
        String result;
        try {
            if (in == null) {
                result = "NULL";
            } else {
                result = URLDecoder.decode(in, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, in + " " + e);
            result = "URLENCODE_EXCEPTION";
        }
        return result;
    }

    /**
     * Uses the default zone at call time and adds DST only if it is in effect at the given time.
     * For UTC+1 with one hour of DST, in summer: 7200.
     */
    public static final int getTimeZoneOffsetSec(long time) {
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        boolean daylight = tz.inDaylightTime(new Date(time));
        int offset = tz.getRawOffset();
        if (daylight) {
            offset += tz.getDSTSavings();
        }
        return (offset / 1000);
    }

}
