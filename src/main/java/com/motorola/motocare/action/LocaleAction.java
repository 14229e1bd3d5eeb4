/*
 * On a non-null intent, builds a locale report and publishes it at once; the timestamp passed in
 * is unused, since the report stamps its own time.
 */
package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;

import com.motorola.motocare.action.report.LocaleReport;
import com.motorola.motocare.util.BackgroundReceiver;

public final class LocaleAction extends BackgroundReceiver {

    private static final String TAG = "MC_" + LocaleAction.class.getSimpleName();

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
        if (intent != null) {
            LocaleReport report = new LocaleReport(context);
            report.report();
        }
    }
}
