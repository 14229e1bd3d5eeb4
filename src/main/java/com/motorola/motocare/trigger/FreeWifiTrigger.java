/*
 * Counts sightings of open Wi-Fi networks across scan results and periodically reports the ones
 * seen most often. Registration covers only the init request; answering it adds a scan-results
 * registration on the same receiver, so every later intent is treated as a scan. Each scan updates
 * per-SSID sighting counts and running average levels in two maps that share keys. Once two hours
 * have passed since the window began, up to five SSIDs with the most sightings are each broadcast
 * as a separate trigger carrying the encoded SSID and a quality label, and both maps are cleared.
 */
package com.motorola.motocare.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeWifiTrigger extends BackgroundReceiver implements InternalTrigger {

    public static final String TRIGGER_NAME = FreeWifiTrigger.class.getSimpleName();
    /**
     * Start of the current reporting window; 0 means none yet, and the first scan sets it.
     */
    private long mWifiLogTime;
    private HashMap<String, Integer> mWifiSignal = new HashMap<>();
    private HashMap<String, Integer> mWifiCount = new HashMap<>();

    @Override
    public void register(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.motocare.INTENT_TRIGGER_INIT");
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    protected final void onReceiveImpl(Context context, Intent intent, long timeStamp) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if ("com.motorola.motocare.INTENT_TRIGGER_INIT".equals(action)) {
                    Intent internalIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
                    internalIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                    internalIntent.putExtra("TRIGGER_TIME", timeStamp);
                    context.sendBroadcast(internalIntent, "com.motorola.motocare.INTERNAL_ACTION");

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    context.registerReceiver(this, intentFilter);
                } else {
                    // This branch handles every non-init action, which after registration means
                    // scan results.
                    if (0 == mWifiLogTime) mWifiLogTime = System.currentTimeMillis();

                    WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                    if (wifi != null) {
                        List< ScanResult > results = wifi.getScanResults();

                        if (results != null) {
                            for (ScanResult result : results) {
                                /* Skip encrypted APs; only open networks are logged */
                                String essFlag = "[ESS]";
                                // capabilities is rewritten in place on the returned ScanResult;
                                // what remains is empty or a single space when no other flags were
                                // listed.
                                result.capabilities = result.capabilities.replace(essFlag, "");
                                if (result.capabilities.equals("") || result.capabilities.equals(" ")) {
                                    if (mWifiCount.containsKey(result.SSID)) {
                                        /* SSID already known: update its running average signal strength */
                                        int currentSignalSum = mWifiCount.get(result.SSID).intValue() * mWifiSignal.get(result.SSID).intValue();
                                        // The sum is rebuilt from count times the stored average,
                                        // then averaged again with integer division: a count of 2
                                        // at -60 plus a -70 reading gives -190 / 3 = -63,
                                        // truncated toward zero.
                                        int newSignalSum = currentSignalSum + result.level;
                                        int newCount = mWifiCount.get(result.SSID).intValue() + 1;
                                        int updateSignal = newSignalSum / newCount;
                                        mWifiSignal.put(result.SSID, updateSignal);
                                        mWifiCount.put(result.SSID, mWifiCount.get(result.SSID).intValue() + 1);
                                    } else {
                                        /* New SSID: add it */
                                        mWifiCount.put(result.SSID, 1);
                                        mWifiSignal.put(result.SSID, result.level);
                                    }
                                }
                            }
                        }
                        /* Every two hours, log the five most frequently seen open APs */
                        if (Math.abs(timeStamp - mWifiLogTime) >= 1000 * 60 * 60 * 2) {
                            Bundle bundle;

                            // Keys come back ordered by sighting count, highest first.
                            List<String> mapKeys = sortByValue(mWifiCount);
                            int wifiCount = 0;
                            int maxWifiCount = 5;

                            // Each network goes out as its own trigger, since a row holds one wf/ql.
                            for (String ssid : mapKeys) {
                                wifiCount++;
                                // Stops after five SSIDs; fewer are sent if fewer were seen in the
                                // window.
                                if (wifiCount > maxWifiCount) {
                                    break;
                                }
                                bundle = new Bundle();
                                bundle.putString("wf", MotoCareTextUtils.getUrlEncodedString(ssid));
                                bundle.putString("ql", getSignalQualityFromLevel(mWifiSignal.
                                        get(ssid).intValue()));
                                Intent internalIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER");
                                internalIntent.putExtra("TRIGGER_NAME", TRIGGER_NAME);
                                internalIntent.putExtra("TRIGGER_TIME", timeStamp);

                                internalIntent.putExtra("TRIGGER_STATES", bundle);

                                context.sendBroadcast(internalIntent, "com.motorola.motocare.INTERNAL_ACTION");
                            }
                            // The new window starts at this report's timestamp, and the maps are
                            // emptied so that counts and averages cover one window only.
                            mWifiLogTime = timeStamp;
                            mWifiSignal.clear();
                            mWifiCount.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the map's keys sorted by descending value. Collections.sort is stable, so equal
     * counts keep the key-set iteration order, and a key with a null value compares as equal to
     * any other key.
     */
    private static List<String> sortByValue(Map<String, Integer> map) {
        List<String> keys = new ArrayList<>();
        keys.addAll(map.keySet());
        Collections.sort(keys, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Object v1 = map.get(o1);
                Object v2 = map.get(o2);
                if ((v1 != null) && (v2 != null)) {

                    return ((Comparable) v2).compareTo(v1);
                }

                return 0;
            }
        });

        return keys;
    }

    /**
     * Buckets a level in dBm: -65 gives "ST", -80 gives "MOD", -85 gives "PR" and -86 gives "WK",
     * and every int falls into one bucket.
     */
    private static String getSignalQualityFromLevel(int value) {
        String signalQuality = null;

        if (value >= -60) {
            signalQuality = "VST";
        } else if (value >= -70 && value < -60) {
            signalQuality = "ST";
        } else if (value >= -80 && value < -70) {
            signalQuality = "MOD";
        } else if (value >= -85 && value < -80) {
            signalQuality = "PR";
        } else if (value < -85) {
            signalQuality = "WK";
        }

        return signalQuality;
    }
}
