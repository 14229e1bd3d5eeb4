/*
 * Reports sd card state changes as broadcasts. register asks an internal content-provider api for
 * the card's path. Only if a path comes back does it listen for an init request and for five media
 * state actions. An init request makes it ask the api for the volume's current state and reply
 * with that state. A media action whose uri path equals the stored path is mapped to a short state
 * word and sent as a trigger. Both paths go through sendIntent, which adds card identity and sizes
 * when the state is "mounted".
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.FileSystemStats;
import com.motorola.motocare.util.InternalApiConstants;
import com.motorola.motocare.util.LineReader;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.HashMap;

public class SdCardTrigger extends BackgroundReceiver
implements InternalTrigger {
    public static final String TRIGGER_NAME = SdCardTrigger.class.getSimpleName();

    /**
     * Maps each media action this receiver listens for to the state word sent in the trigger.
     * sendIntent reads card details only for the "mounted" word.
     */
    private static HashMap<String, String> sStateMap = new HashMap<String, String>();

    static {
        sStateMap.put(Intent.ACTION_MEDIA_MOUNTED, "mounted");
        sStateMap.put(Intent.ACTION_MEDIA_UNMOUNTED, "unmounted");
        sStateMap.put(Intent.ACTION_MEDIA_BAD_REMOVAL, "bad_removal");
        sStateMap.put(Intent.ACTION_MEDIA_REMOVED, "removed");
        sStateMap.put(Intent.ACTION_MEDIA_SHARED, "shared");
    }

    /**
     * Set by register. When it is null or empty, no receivers were registered, and unregister
     * checks for that.
     */
    private String mSdCardPath;

    public SdCardTrigger() {
    }

    public void register(Context context) {
        // Receivers are only registered when the internal api reports an sd card path.
        try {
            // The provider call names a method and a handler. ContentResolver.call throws
            // IllegalArgumentException when no provider serves the uri, and that exception is
            // caught below.
            Bundle states = context.getContentResolver().call(InternalApiConstants.MOTOCARE_INTERNAL_API_URI,
                               "getSdCardPath", "StorageHandler", null);
            if(states != null) {
                // Only version 1 of the reply is read. A missing version reads as -9999 and is
                // logged, and the path then stays null.
                if(states.getInt("method_version", -9999) == 1) {
                    mSdCardPath = states.getString("return_value");
                } else {
                    Log.e("MC_SdCardTrigger", "Method version does not match for getSdCardPath()");
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("MC_SdCardTrigger","MotoCare internal api does not exist.");
        }
        if (mSdCardPath != null && !mSdCardPath.isEmpty()) {
            IntentFilter initFilter = new IntentFilter();
            initFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");

            // The same receiver is registered with two filters, so the single unregisterReceiver
            // call in unregister removes both registrations.
            context.registerReceiver(this, initFilter);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file uri. An IntentFilter with actions but no data scheme
            // does not match intents that have data, so without this line none of the media
            // actions would arrive.
            filter.addDataScheme("file");
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        if (mSdCardPath != null && !mSdCardPath.isEmpty()) {
            // Skipped when no path was found, because register then never called registerReceiver
            // and unregistering would throw.
            context.unregisterReceiver(this);
        }
    }

    @Override
    protected void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;
        if (mSdCardPath == null) {
            Log.e("MC_SdCardTrigger", "onReceive: Sdcard path is null.");
            return;
        }

        if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
            String state = null;
            try {
                Bundle bParams = new Bundle();
                bParams.putString("volume_path", mSdCardPath);
                // Asks the same api for the current state of the stored volume path. If the call
                // fails or the version differs, state stays null and no reply is sent.
                Bundle states = context.getContentResolver().call(InternalApiConstants.MOTOCARE_INTERNAL_API_URI,
                                   "getVolumeState", "StorageHandler", bParams);
                if(states != null) {
                    if(states.getInt("method_version", -9999) == 1) {
                        state = states.getString("return_value");
                    } else {
                        Log.e("MC_SdCardTrigger", "Method version does not match for getVolumeState()");
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e("MC_SdCardTrigger","MotoCare internal api does not exist.");
            }
            if (state == null || state.isEmpty()) {
                return;
            }
            // The reply state is the api's own string, not a word from sStateMap. sendIntent reads
            // card details only if that string equals "mounted".
            sendIntent(context, timestamp, "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY", state);
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
                   || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                   || Intent.ACTION_MEDIA_REMOVED.equals(action)
                   || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                   || Intent.ACTION_MEDIA_SHARED.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                Log.e("MC_SdCardTrigger", "Mount uri is null.");
                return;
            }
            String changedSdCardPath = uri.getPath();

            // This is an exact string match, so a broadcast for another volume is ignored. A path
            // that differs only by a trailing slash is ignored too.
            if (mSdCardPath.equals(changedSdCardPath)) {
                String state = sStateMap.get(action);
                sendIntent(context, timestamp, "com.motorola.motocare.INTENT_TRIGGER", state);
            }
        }
    }

    private void sendIntent(Context context, long triggerTime,
                            String action, String sdCardState) {
        // Logs and returns rather than sending a trigger without an action or a state.
        if (action == null || sdCardState == null) {
            Log.e("MC_SdCardTrigger", "Unable to send intent. action: " + action
                  + " state: " + sdCardState);
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
        intent.putExtra("TRIGGER_TIME", triggerTime);

        String sd_manfid = null;
        String sd_oemid = null;
        String sd_name = null;
        String sd_date = null;
        long sd_avail_size = 0;
        long sd_total_size = 0;
        // For any state other than "mounted", the identity strings stay null and both sizes stay
        // 0, so the bundle carries "0" for the sizes.
        if (sdCardState.equals("mounted")) {
            // Reads the first line of four files under the sysfs device directory of the mmcblk1
            // block device. Each value is put into the bundle as LineReader returns it.
            sd_manfid = LineReader.firstLineReader("/sys/block/mmcblk1/device/manfid");
            sd_oemid  = LineReader.firstLineReader("/sys/block/mmcblk1/device/oemid");
            String sd_raw_name = LineReader.firstLineReader("/sys/block/mmcblk1/device/name");
            sd_date   = LineReader.firstLineReader("/sys/block/mmcblk1/device/date");

            // The raw name is url-encoded only when it is present and non-empty. Otherwise "name"
            // stays null.
            if (sd_raw_name != null && !sd_raw_name.isEmpty()) {
                sd_name   = MotoCareTextUtils.getUrlEncodedString(sd_raw_name);
            }

            // Sizes are read for the stored path from register, not for the path in the broadcast
            // uri.
            FileSystemStats stats = new FileSystemStats(mSdCardPath);
            sd_avail_size = stats.mAvailableSize;
            sd_total_size = stats.mTotalSize;
        }

        Bundle states = new Bundle();
        states.putString("sdCardState", sdCardState);
        states.putString("mf", sd_manfid);
        states.putString("oem",  sd_oemid);
        states.putString("name", sd_name);
        states.putString("mfdt", sd_date);
        // Sizes go in as decimal strings, so an available size of 1024 becomes "1024".
        states.putString("am", String.valueOf(sd_avail_size));
        states.putString("tm", String.valueOf(sd_total_size));

        intent.putExtra("TRIGGER_STATES", states);

        // Only receivers that hold the INTERNAL_ACTION permission get this broadcast.
        context.sendBroadcast(intent, "com.motorola.motocare.INTERNAL_ACTION");
    }
}
