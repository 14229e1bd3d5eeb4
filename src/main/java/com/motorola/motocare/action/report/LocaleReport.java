/*
 * Publishes one checkin event tagged SystemLocale that holds the default locale as language and
 * country.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.util.MotoCareCheckin;

public class LocaleReport {

    private static final String TAG = "MC_" + LocaleReport.class.getSimpleName();

    private Context mContext;

    public LocaleReport(Context context) {
        mContext = context;
    }

    public void report() {
        MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(mContext,
                "MOT_DEVICE_STATS_L3",
                "SystemLocale", // tag
                "1.0",
                System.currentTimeMillis());
        String key = "locale_lang_country";
        // For example, English in the United States gives en_US, and a locale with no country
        // gives en_.
        String value = java.util.Locale.getDefault().getLanguage() + "_" + java.util.Locale.getDefault().getCountry();
        event.setValue(key, value);
        event.publish(mContext.getContentResolver());
    }
}
