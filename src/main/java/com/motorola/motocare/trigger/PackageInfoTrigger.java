/*
 * Reports package installs and removals as internal triggers, and answers the trigger init
 * broadcast with a reply that has no states. register adds the same receiver twice: once for the
 * init action, and once for package added and removed with the package data scheme. For installs,
 * onReceiveImpl gets the package name plus the version, label and uid from the package manager and
 * puts them into a state bundle. Fields that are never filled keep their defaults of empty text
 * and -1.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.MotoCareTextUtils;

public class PackageInfoTrigger extends BackgroundReceiver implements InternalTrigger {

    public static final String TRIGGER_NAME = PackageInfoTrigger.class.getSimpleName();

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        context.registerReceiver(this, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter without a data scheme would
        // not match them, so these actions get a filter separate from the init action.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        // One unregister call removes the receiver from both filters it was registered with.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeMs) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String packageName = "";
        String mcAction = null;
        // The st value is 0 for added and 2 for removed. The -1 default is never sent, because
        // only those two actions build a state bundle.
        int packageState = -1;
        String applicationVersionName = "";
        int applicationVersionCode = -1;
        String applicationName = "";
        String applicationUid = "";

        if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
            mcAction = "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY";
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            mcAction = "com.motorola.motocare.INTENT_TRIGGER";
            packageState = 0;
            packageName = getPackageName(intent);
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                CharSequence label = pm.getApplicationLabel(applicationInfo);
                // The version name and label are URL-encoded through MotoCareTextUtils before
                // going into the bundle, while the version code and uid are sent as decimal text.
                applicationVersionName = MotoCareTextUtils.getUrlEncodedString(packageInfo.versionName);
                applicationVersionCode = packageInfo.versionCode;
                applicationName =
                        MotoCareTextUtils.getUrlEncodedString(label.toString());
                applicationUid = Integer.toString(applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Log.e("MC_PackageInfoTrigger",
                        "Exception while trying to get Application details");
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            mcAction = "com.motorola.motocare.INTENT_TRIGGER";
            packageState = 2;
            // A removal reports only the name and state: avn, an and au stay empty and avc is
            // "-1".
            packageName = getPackageName(intent);
        }
        if (mcAction != null) {
            Intent trigger = new Intent(mcAction);
            trigger.putExtra("TRIGGER_NAME", TRIGGER_NAME);
            trigger.putExtra("TRIGGER_TIME", timeMs);
            if ("com.motorola.motocare.INTENT_TRIGGER".equals(mcAction)) {
                Bundle states = new Bundle();
                states.putString("name", packageName);
                states.putString("st", Integer.toString(packageState));
                states.putString("avn", applicationVersionName);
                states.putString("avc", Integer.toString(applicationVersionCode));
                states.putString("an", applicationName);
                states.putString("au", applicationUid);
                trigger.putExtra("TRIGGER_STATES", states);
            }
            context.sendBroadcast(trigger, "com.motorola.motocare.INTERNAL_ACTION");
        }
    }

    /**
     * Example: data of package:com.example.app gives com.example.app. An intent without data gives
     * null, and that null is stored as the name.
     */
    private String getPackageName(Intent intent) {
        Uri data = intent.getData();
        String packageName = null;
        if (data != null) {
            packageName = data.getSchemeSpecificPart();
        }
        return packageName;
    }

}
