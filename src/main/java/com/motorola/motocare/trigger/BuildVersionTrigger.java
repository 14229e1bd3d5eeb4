package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * --> Checks for Build version in Shared Preferences storage <--
 * Reports only once per build version: a state is returned only when the
 * current build id differs from the last one stored.
 */
public class BuildVersionTrigger extends IntentSaveTrigger {

    private static final String TAG = "MC_" + BuildVersionTrigger.class.getSimpleName();

    public static final String TRIGGER_NAME = BuildVersionTrigger.class.getSimpleName();

    private static final String BUILD_VERSION_PREF = "BuildVersionTrigger";
    private static final String KEY_BUILD_ID = "last_build_id";

    public BuildVersionTrigger() {
        super(false, TRIGGER_NAME, new String[]{"com.motorola.motocare.INTENT_TRIGGER_BOOT_COMPLETE"});
    }

    @Override
    protected Bundle getState(Context context, Intent intent) {
        // A null intent reports nothing and stores nothing.
        if (null != intent) {
            SharedPreferences prefs = context.getSharedPreferences(BUILD_VERSION_PREF, Context.MODE_PRIVATE);
            if (prefs.contains(KEY_BUILD_ID)) {
                String cachedBuildId = prefs.getString(KEY_BUILD_ID,"");
                // Case is ignored, so an id that differs only in case counts as already reported;
                // with no stored id this check is skipped and a report follows.
                if (cachedBuildId.equalsIgnoreCase(Build.ID)) {
                    // so the build id has been already reported
                    return null;
                }
            }

            //this is a new build id, cache it here and return a dummy bundle to trigger a report
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_BUILD_ID, Build.ID);
            // apply() persists in the background but updates the in-memory prefs at once, so a
            // second call in the same process already returns null.
            editor.apply();
            Log.i(TAG, "GetState(): Proceed reporting on a new build version " + Build.ID);
            // An empty but non-null bundle is what triggers a report; null means none.
            return new Bundle();
        }

        return null;
    }
}
