package com.motorola.motocare.internal.appusage;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Per package application usage over one period, stored serialized in the data of an
 * AppUsageAction row and read back by AppUsageReport.
 */
public class AppUsageData implements Serializable {

    /**
     * Serialized instances whose serialVersionUID differs fail to deserialize with
     * InvalidClassException. The value matters whenever serialized fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Package name to its usage, in the order the packages were first added.
     */
    final LinkedHashMap<String, PackageData> mUsageData;

    public AppUsageData() {
        mUsageData = new LinkedHashMap<String, PackageData>();
    }

    /**
     * Adds launches and foreground time to the package's entry, creating it on first use. For
     * example, add("a", 1, 10) then add("a", 2, 5) gives one entry with 3 launches and 15 ms.
     *
     * @param usageTime time in the foreground, in ms
     */
    public void add(String packageName, int launchCount, long usageTime) {
        PackageData data = mUsageData.get(packageName);
        if (data == null) {
            data = new PackageData(packageName);
            mUsageData.put(packageName, data);
        }
        data.mLaunchCount += launchCount;
        data.mUsageTime += usageTime;
    }

    /**
     * Returns a live view of the entries, one per package.
     */
    public Collection<PackageData> getUsageData() {
        return mUsageData.values();
    }

    public static final class PackageData implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String mPackageName;
        /**
         * Number of times the package was brought to the foreground.
         */
        public int mLaunchCount;
        /**
         * Time in the foreground, in ms.
         */
        public long mUsageTime;

        PackageData(String packageName) {
            mPackageName = packageName;
        }
    }
}
