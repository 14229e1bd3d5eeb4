package com.motorola.motocare.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Base64;

public final class Parceler {
    /**
     * Created on the first failure and shared by all unParcel calls.
     */
    private static LogLimiter sLogLimiter;

    /**
     * Converts a Parcelable to a base64 string
     * @param obj object to convert
     * @return base64 string of parcel data
     */
    public static final String parcel(Parcelable obj) {
        Parcel parcel = Parcel.obtain();

        obj.writeToParcel(parcel, 0);

        // Single line without '=' padding; unParcel must decode with the same flags.
        String rv = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING | Base64.NO_WRAP);
        parcel.recycle();
        return rv;
    }

    /**
     * Takes a base64 encoded Parcelable string and converts it to a Parcelable
     * @param creator Must be not null
     * @param strData base64 encoded Parcelable
     * @return Parcel, null on exceptions
     */
    public static final Parcelable unParcel(Parcelable.Creator<? extends Parcelable> creator, String strData) {
        // Null input returns null without logging.
        if(strData == null) return null;

        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            byte[] data = Base64.decode(strData, Base64.NO_PADDING | Base64.NO_WRAP);
            if(data == null) return null;

            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it is rewound before the creator
            // reads.
            parcel.setDataPosition(0);
            Parcelable rv = creator.createFromParcel(parcel);
            parcel.recycle();
            return rv;
        } catch(Throwable t) {
            // Any Throwable, including a creator's rejection, yields null and logs at most once
            // per hour (3600000 ms).
            sLogLimiter = LogLimiter.e(sLogLimiter, DateUtils.HOUR_IN_MILLIS, "MC_Parceler", "unparcel", t);
            if (parcel != null) parcel.recycle();
            return null;
        }
    }
}
