/*
 * Stores a result string computed by a subclass for each received broadcast into the action row
 * named by the intent's ACTION_ID extra. BackgroundReceiver calls onReceiveImpl on the shared
 * background thread, which asks getActionData for the string and writes it through the content
 * resolver as the "data" column. A null string means no update.
 */
package com.motorola.motocare.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;

public abstract class ActionReceiver extends BackgroundReceiver {
    private final String mCallerTag;

    protected ActionReceiver(final String callerTag) {
        mCallerTag = callerTag;
    }

    @Override
    protected final void onReceiveImpl(final Context context, final Intent intent, final long timestamp) {
        if (intent != null) {
            String data = getActionData(timestamp, context, intent);

            if (data != null) {
                ContentValues values = new ContentValues();
                values.put("data", data);
                // -1 marks a missing extra; such an intent only logs an error and no row is
                // updated.
                long actionId = intent.getLongExtra("ACTION_ID", -1l);

                if (actionId == -1) {
                    Log.e(mCallerTag, "action id missing " + intent);
                } else {
                    Uri resultUri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI,
                            String.valueOf(actionId));
                    context.getContentResolver().update(resultUri, values, null, null);
                }
            }
        }
    }


    protected abstract String getActionData(final long timestamp, final Context context, final Intent intent);

}
