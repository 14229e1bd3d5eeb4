/*
 * Holds per-UID traffic counters keyed by integer UID and carries them across a Parcel.
 * writeToParcel writes a magic int, a version byte, an entry count, then for each entry the key
 * and four longs in rx-bytes, rx-packets, tx-bytes, tx-packets order. CREATOR reads them back in
 * exactly that order and rejects a mismatched magic or version. Stats adds deltas between
 * snapshots and checks that counters did not go backward.
 */
package com.motorola.motocare.internal;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
* Current UID level Stats
*/
public final class UidDataStats implements Parcelable {
    /**
     * The magic int and version byte lead every parcel, and createFromParcel throws
     * BadParcelableException if either differs, so data with another header is refused rather than
     * misread.
     */
    private static final int MAGIC = 1296258372;
    private static final int VERSION = 1;
    private HashMap<Integer, Stats> mUidStats;

    /**
     * Class for single UID stats snapshot
     */
    public static final class Stats {
        public long rxBytes;
        public long rxPackets;
        public long txBytes;
        public long txPackets;

        /**
         * Add the delta between {@code last} and {@code current} to this stats snapshot.
         */
        public final void addDifference(Stats current, Stats last) {
            // Adds current minus last to each counter; for example rxBytes 100 with current 250
            // and last 200 gives 150. A counter that went backward adds a negative amount.
            this.rxBytes += current.rxBytes - last.rxBytes;
            this.rxPackets += current.rxPackets - last.rxPackets;
            this.txBytes += current.txBytes - last.txBytes;
            this.txPackets += current.txPackets - last.txPackets;
        }

        public final long getBytes() {
            return this.rxBytes + this.txBytes;
        }

        public final long getPackets() {
            return this.rxPackets + this.txPackets;
        }

        public final void reset() {
            this.rxBytes = 0;
            this.rxPackets = 0;
            this.txBytes = 0;
            this.txPackets = 0;
        }

        /**
         * Returns false if any of the four counters in current is below the one in last, and true
         * otherwise, including when both snapshots are equal.
         */
        public static final boolean isNonDecreasing(Stats last, Stats current) {
            if (current.rxBytes < last.rxBytes
                    || current.rxPackets < last.rxPackets
                    || current.txBytes < last.txBytes
                    || current.txPackets < last.txPackets) return false;

            return true;
        }
    }

    /**
     * The map is kept as given, and getUidStats returns that same reference, so a caller's changes
     * to it show up here.
     */
    public UidDataStats(HashMap<Integer, Stats> uidStats) {
        this.mUidStats = uidStats;
    }

    public final HashMap<Integer, Stats> getUidStats() {
        return this.mUidStats;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(MAGIC);
        parcel.writeByte((byte) VERSION);

        int size = 0;
        // A null map is written as count 0, so CREATOR reads it back as an empty map, not null.
        if (this.mUidStats == null) {
            size = 0;
        } else {
            size = this.mUidStats.size();
        }
        parcel.writeInt(size);
        if (this.mUidStats != null) {
            // Entries are written in HashMap iteration order; reading puts each one back by key,
            // so that order does not matter.
            for (Map.Entry<Integer, Stats> entry : this.mUidStats.entrySet()) {
                parcel.writeInt(entry.getKey());
                Stats value = entry.getValue();
                parcel.writeLong(value.rxBytes);
                parcel.writeLong(value.rxPackets);
                parcel.writeLong(value.txBytes);
                parcel.writeLong(value.txPackets);
            }
        }
    }

    public static final Creator<UidDataStats> CREATOR = new Creator<UidDataStats>() {
        @Override
        public UidDataStats createFromParcel(Parcel parcel) {
            int magic = parcel.readInt();
            if (magic != MAGIC) {
                throw new BadParcelableException("Invalid magic " + magic);
            }

            byte version = parcel.readByte();
            if (version != VERSION) {
                throw new BadParcelableException("Invalid version " + version + " " + VERSION);
            }

            HashMap<Integer, Stats> uidStats = new HashMap<>();
            int size = parcel.readInt();
            // A zero or negative count gives an empty map; if the data holds the same key twice,
            // the last entry read wins.
            while (size > 0) {
                --size;
                int key = parcel.readInt();
                Stats value = new Stats();
                value.rxBytes = parcel.readLong();
                value.rxPackets = parcel.readLong();
                value.txBytes = parcel.readLong();
                value.txPackets = parcel.readLong();
                uidStats.put(key, value);
            }

            return new UidDataStats(uidStats);
        }

        @Override
        public UidDataStats[] newArray(int size) {
            return new UidDataStats[size];
        }
    };
}
