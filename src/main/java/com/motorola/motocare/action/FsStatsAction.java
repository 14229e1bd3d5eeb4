/*
 * Records the total and free size of the data partition and, when an SD card path is known, of the
 * SD card, as space-separated "key=value " pairs in one action row. The SD card path comes from a
 * call to the internal API provider and is cached in a static field shared by all instances, so a
 * successful lookup is done at most once per process.
 */
package com.motorola.motocare.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.FileSystemStats;
import com.motorola.motocare.util.InternalApiConstants;

public class FsStatsAction extends BackgroundReceiver {
    /**
     * Null means unresolved: a failed lookup leaves it null so the next receive retries, while a
     * cached empty string stops both retries and SD output.
     */
    private static String sSdCardPath = null;

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent == null)
            return;

        long actionId = intent.getLongExtra("ACTION_ID",
                -1);
        Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI,
                String.valueOf(actionId));
        ContentValues cv = new ContentValues();

        String actionData = appendFsStats(context);
        cv.put("data", actionData);

        ContentResolver cr = context.getContentResolver();
        cr.update(uri, cv, null, null);
    }

    /*
     * Generate a report about Filesystem
     */
    private final String appendFsStats(Context context) {
        final FileSystemStats dataStats = new FileSystemStats(Environment.getDataDirectory().getPath());

        final StringBuilder actionData = new StringBuilder("");

        actionData.append("datatotl=" + String.valueOf(dataStats.mTotalSize)
                + " ");
        actionData.append("datafree=" + String.valueOf(dataStats.mAvailableSize)
                + " ");

        long totalBytes = 0;
        long availableBytes = 0;

        // If we don't already know the SD card path, query the internal API
        // for it.
        if (sSdCardPath == null) {
            try {

                final Bundle result = context.getContentResolver().call(
                        InternalApiConstants.MOTOCARE_INTERNAL_API_URI,
                        "getSdCardPath",
                        "StorageHandler", null);

                if (result != null) {
                    // Only method version 1 is accepted; a result without the version key reads
                    // -9999 and is logged as a mismatch.
                    int version = result.getInt("method_version", -9999);
                    if (version == 1) {
                        sSdCardPath = result.getString("return_value");
                    } else {
                        Log.e("MC_FsStatsAction",
                                "Method version does not match for getSdCardPath()");
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e("MC_FsStatsAction", "MotoCare internal api does not exist.");
            }
        }

        if (sSdCardPath != null && !sSdCardPath.isEmpty()) {
            // If FileSystemStats rejects the path, both values stay 0 but the keys are still
            // written, giving "extsdtotl=0 extsdavl=0 ".
            try {
                final FileSystemStats extsd = new FileSystemStats(sSdCardPath);
                totalBytes = extsd.mTotalSize;
                availableBytes = extsd.mAvailableSize;
            } catch (IllegalArgumentException e) {
            }

            actionData.append("extsdtotl=" + String.valueOf(totalBytes) + " ");
            actionData.append("extsdavl=" + String.valueOf(availableBytes) + " ");
        }

        return actionData.toString();
    }
}
