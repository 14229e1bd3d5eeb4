/*
 * Parses /proc/wakelocks into KernelWakelockEntry objects merged by name and stores the serialized
 * map as the data of one action row, addressed by the ACTION_ID extra. onReceiveImpl skips the
 * update only when getKernelWakelocks returns null, which happens only when the file has no header
 * line. A read error instead leaves whatever entries were parsed so far, possibly none, and that
 * map is still written.
 */
package com.motorola.motocare.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.Serializer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Pattern;

public class KernelWakelockAction extends BackgroundReceiver {
    private static final String TAG = "MC_" + KernelWakelockAction.class.getSimpleName();

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timestamp) {
        if (intent == null)
            return;

        long actionId = intent.getLongExtra(
                "ACTION_ID", -1);
        Uri uri = Uri.withAppendedPath(
                MotoCareProvider.CONTENT_ACTION_URI, String.valueOf(actionId));
        ContentValues cv = new ContentValues();

        HashMap<String, KernelWakelockEntry> wakelocks = getKernelWakelocks();
        if (wakelocks == null) {
            return;
        }

        cv.put("data", Serializer.serialize(wakelocks));
        ContentResolver cr = context.getContentResolver();
        cr.update(uri, cv, null, null);
    }

    private HashMap<String, KernelWakelockEntry> getKernelWakelocks() {
        final String match = "\\s+";
        final String path = "/proc/wakelocks";
        final HashMap<String, KernelWakelockEntry> wakelocks = new HashMap<String, KernelWakelockEntry>();
        BufferedReader reader = null;
        try {
            Pattern splitter = Pattern.compile(match);
            reader = new BufferedReader(new FileReader(path));
            // The first line is the column header.
            String line = reader.readLine();
            // An empty file is the only case that returns null rather than a map.
            if (line == null) {
                return null;
            }
            // At most 1000 data rows after the header are read; any further rows are ignored.
            for (int i = 0; i < 1000; i++) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] infos = splitter.split(line);
                // Rows need at least nine whitespace-separated fields. Column 0 is the name and 1
                // the count, 4 the active-since value and 5 the total time, and 8 the last change.
                // Columns 4 and 5 are divided by 1,000,000, so 2500000000 becomes 2500, while
                // column 8 is stored as read.
                if (infos.length > 8) {
                    String name = infos[0];
                    long count = MotoCareTextUtils.stringToLong(infos[1]);
                    long activeSince = MotoCareTextUtils.stringToLong(infos[4]) / 1000000;
                    long duration = MotoCareTextUtils.stringToLong(infos[5]) / 1000000;
                    long changed = MotoCareTextUtils.stringToLong(infos[8]);

                    // Names of two characters or fewer are dropped, and the first and last
                    // characters are stripped, so a quoted name like "alarm" with its quotes
                    // becomes alarm.
                    if (name.length() > 2) {
                        KernelWakelockEntry ent = null;
                        name = name.substring(1, name.length() - 1);
                        ent = wakelocks.get(name);
                        // Rows with the same name merge: counts and durations add (counts 3 and 4
                        // give 7), and the latest change and earliest active-since are kept.
                        if (ent == null) {
                            ent = new KernelWakelockEntry(name, duration, count);
                            ent.mLastChangeMs = changed;
                            ent.mActiveSinceMs = activeSince;
                            wakelocks.put(name, ent);
                        } else {
                            ent.mCount += count;
                            ent.mDurationMs += duration;
                            if (changed > ent.mLastChangeMs)
                                ent.mLastChangeMs = changed;
                            if (activeSince < ent.mActiveSinceMs)
                                ent.mActiveSinceMs = activeSince;
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "read wakelock file", e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ee) {
                Log.e(TAG, "close wakelock file", ee);
            }
        }
        return wakelocks;
    }

    /**
     * Serializable so the whole map can pass through Serializer; the fixed serialVersionUID keeps
     * stored data readable while the fields stay unchanged.
     */
    public static class KernelWakelockEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mName;
        public long mDurationMs;
        public long mCount;
        public long mLastChangeMs;
        public long mActiveSinceMs;

        public KernelWakelockEntry(String name, long duration, long count) {
            mName = name;
            mDurationMs = duration;
            mCount = count;
        }

        @Override
        public String toString() {
            return "{" + " name=" + mName + ",duration=" + mDurationMs
                    + ",count=" + mCount + ",active=" + mActiveSinceMs +
                    ",lastchange=" + mLastChangeMs + " }";
        }
    }
}
