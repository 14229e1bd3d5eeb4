package com.motorola.motocare.util;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Measures how the space of one storage volume is used. measure() works on its own thread and
 * hands the result to the receiver from that thread.
 */
public class StorageMeasurement {
    private static final String TAG = "MC_" + StorageMeasurement.class.getSimpleName();

    /**
     * The media folders measured, each reported under its own name in mediaSize.
     */
    private static final String[] MEDIA_DIRS = {
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_DOWNLOADS
    };

    public interface MeasurementReceiver {
        void updateDetails(StorageMeasurement meas, MeasurementDetails details);
    }

    /**
     * All sizes are in bytes.
     */
    public static class MeasurementDetails {
        public long totalSize;
        public long availSize;
        /**
         * Code and data of the installed applications, their caches left out.
         */
        public long appsSize;
        public long cacheSize;
        /**
         * Files of the volume outside the media folders.
         */
        public long miscSize;
        /**
         * Environment.DIRECTORY_* name to the size of the files under that folder.
         */
        public HashMap<String, Long> mediaSize = new HashMap<String, Long>();
    }

    private final Context mContext;
    private final StorageVolume mVolume;
    private volatile MeasurementReceiver mReceiver;

    private StorageMeasurement(Context context, StorageVolume volume) {
        mContext = context;
        mVolume = volume;
    }

    /**
     * Every call gives a new measurement.
     *
     * @param volume the volume to measure, null for the primary, emulated storage
     */
    public static StorageMeasurement getInstance(Context context, StorageVolume volume) {
        return new StorageMeasurement(context.getApplicationContext(), volume);
    }

    public void setReceiver(MeasurementReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * Starts the measurement on a new thread and returns at once.
     */
    public void measure() {
        new Thread("MotoCareStorageMeasurement") {
            @Override
            public void run() {
                MeasurementDetails details = measureVolume();
                MeasurementReceiver receiver = mReceiver;
                // A receiver removed by cleanUp() no longer hears of a late result.
                if (receiver != null) {
                    receiver.updateDetails(StorageMeasurement.this, details);
                }
            }
        }.start();
    }

    /**
     * Drops the receiver.
     */
    public void cleanUp() {
        mReceiver = null;
    }

    private MeasurementDetails measureVolume() {
        MeasurementDetails details = new MeasurementDetails();
        File root = (mVolume == null) ? Environment.getExternalStorageDirectory()
                : new File(mVolume.getPath());

        try {
            FileSystemStats stats = new FileSystemStats(root.getPath());
            details.totalSize = stats.mTotalSize;
            details.availSize = stats.mAvailableSize;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot stat " + root, e);
        }

        for (String dir : MEDIA_DIRS) {
            details.mediaSize.put(dir, sizeOf(new File(root, dir)));
        }
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!details.mediaSize.containsKey(child.getName())) {
                    details.miscSize += sizeOf(child);
                }
            }
        }

        // Applications live on the internal storage, which the primary volume shares.
        if (mVolume == null || mVolume.isPrimary()) {
            try {
                StorageStatsManager ssm = mContext.getSystemService(StorageStatsManager.class);
                StorageStats stats = ssm.queryStatsForUser(StorageManager.UUID_DEFAULT,
                        Process.myUserHandle());
                // The data size includes the caches, which are reported on their own.
                details.appsSize = stats.getAppBytes() + stats.getDataBytes()
                        - stats.getCacheBytes();
                details.cacheSize = stats.getCacheBytes();
            } catch (Exception e) {
                // The sizes stay 0, so the receiver still gets the other values.
                Log.e(TAG, "Cannot query application sizes", e);
            }
        }
        return details;
    }

    /**
     * Size of a file, or of all files under a folder. A missing file counts as 0.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
