/*
 * Stand-in for com.motorola.motocare.internal.appusage.AppUsageAction, an action receiver of the
 * companion program com.motorola.motocare.internal, which is not in this repository and which no
 * registry serves. On the INTENT_PERFORM_ACTION broadcast addressed to it, it counts from
 * UsageStatsManager each package's launches (moves to the foreground) and foreground time since
 * its previous run (since boot on the first run), and stores the serialized AppUsageData in the
 * action row, as the app's own action receivers do. A package still in the foreground at the end of
 * a run is counted in the next run from the start of that period.
 */
package com.motorola.motocare.internal.appusage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.motorola.motocare.util.ActionReceiver;
import com.motorola.motocare.util.Serializer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AppUsageAction extends ActionReceiver {

    /** End of the period counted by the previous run, 0 before the first run. */
    private long mLastRunMs;

    /** Packages still in the foreground at the end of the previous run. */
    private final HashSet<String> mInForeground = new HashSet<String>();

    public AppUsageAction() {
        super("MC_AppUsageAction");
    }

    @Override
    protected String getActionData(long timestamp, Context context, Intent intent) {
        // A receiver registered for the action hears every action broadcast; only its own counts.
        if (intent.getComponent() == null
                || !getClass().getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        // Counts from the previous run, or from boot when it ran before boot or the clock went back.
        long since = timestamp - SystemClock.elapsedRealtime();
        if (mLastRunMs > since && mLastRunMs <= timestamp) {
            since = mLastRunMs;
        }
        mLastRunMs = timestamp;

        AppUsageData data = new AppUsageData();
        HashMap<String, Long> foregroundSince = new HashMap<String, Long>();
        for (String packageName : mInForeground) {
            foregroundSince.put(packageName, since);
        }
        mInForeground.clear();
        UsageEvents events = context.getSystemService(UsageStatsManager.class).queryEvents(since, timestamp);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            String packageName = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                data.add(packageName, 1, 0);
                foregroundSince.put(packageName, event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // Without a move to the foreground in the period, it was in front from the start.
                Long start = foregroundSince.remove(packageName);
                data.add(packageName, 0, event.getTimeStamp() - (start != null ? start : since));
            }
        }
        for (Map.Entry<String, Long> entry : foregroundSince.entrySet()) {
            data.add(entry.getKey(), 0, timestamp - entry.getValue());
            mInForeground.add(entry.getKey());
        }
        return Serializer.serialize(data);
    }
}
