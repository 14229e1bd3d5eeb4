/*
 * Maps names to numeric ids stored in a content-provider table, through one shared instance that
 * is held weakly and rebuilt after it is collected. On creation it loads every (_id, name) row
 * into an in-memory two-way map. getId returns the known id for a name, or derives a new one from
 * the name's CRC32. A new id is inserted into the provider, recorded in memory and announced in a
 * checkin event. Ids from 0 to 999 count as preloaded and are not given to new names.
 */
package com.motorola.motocare.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.zip.CRC32;

public class PMaps {
    private static final String TAG = "MC_" + PMaps.class.getSimpleName();
    /**
     * Weak, so the map can be collected while no caller holds it; the next getInstance then
     * reloads it from the provider.
     */
    private static WeakReference<PMaps> sInstance;
    private final Context mContext;
    private final DoubleHashMap <String, Long> mNameIdMap;

    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static final synchronized PMaps getInstance(Context context) {
        PMaps instance = null;
        if ( sInstance != null) {
            instance = sInstance.get();
        }
        if ( instance == null) {
            instance = new PMaps(context);
            sInstance = new WeakReference<PMaps>(instance);
        }
        return instance;
    }

    private PMaps(Context context) {
        mContext = context;
        mNameIdMap = new DoubleHashMap <String, Long>();
        sInstance = new WeakReference<PMaps>(null);
        loadFromProvider();
    }

    private final void loadFromProvider() {
        String[] projection = new String[]{ "_id",
            "name"};
        // A null cursor leaves the map empty, and every name will then go through createEntry.
        Cursor c = mContext.getContentResolver().query(
                MotoCareProvider.PMAPS_URI, projection, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Long id = c.getLong(0);
                    String name = c.getString(1);
                    mNameIdMap.append(name, id);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * The time argument is used only as the checkin event's time. The result is -1 when the entry
     * cannot be created or its URI cannot be read.
     */
    public final long getId(String name, long time) {
        long result;
        List<Long> ids = mNameIdMap.getR(name);
        if (ids != null) {
            // When a name has several ids, the first one listed is returned.
            result = ids.get(0).longValue();
        } else {
            Uri uri = createEntry(name);
            if (uri == null) {
                result = -1;
            } else {
                // The new id is read from the second path segment of the URI returned by insert.
                List<String> paths = uri.getPathSegments();
                if (paths == null || paths.size() < 2) {
                    result = -1;
                } else {
                    result = MotoCareTextUtils.stringToLong(paths.get(1));
                    mNameIdMap.append(name, result);
                    // Publishes one segment, "m", holding the new id at position 1 and the name at
                    // position 2.
                    MotoCareCheckin.MotoCareCheckinEvent checkinEvent =
                            new MotoCareCheckin.MotoCareCheckinEvent(
                                    mContext,
                                    "MOT_DEVICE_STATS",
                                    "PMaps",
                                    "5.0",
                                    time);
                    MotoCareCheckin.MotoCareCheckinSegment checkinSegment =
                            new MotoCareCheckin.MotoCareCheckinSegment("m");
                    checkinSegment.setValue(1, result);
                    checkinSegment.setValue(2, name);
                    checkinEvent.addSegment(checkinSegment);
                    checkinEvent.publish(mContext.getContentResolver());
                }
            }
        }
        return result;
    }

    private final Uri createEntry(String name) {
        // IDs below 1000 are reserved for pre-loaded content; collisions with
        // existing entries are resolved by stepping the hash by 1000.
        CRC32 crc32 = new CRC32();
        crc32.update(name.getBytes());
        long hash = crc32.getValue();
        int i;
        // Tries at most five candidates, each 1000 above the last. A CRC of 700 is preloaded and
        // becomes 1700; if 1700 is already in the map, 2700 is tried next. Collisions are checked
        // only against the in-memory map.
        for (i = 0; i < 5; i++) {
            if (isPreloaded(hash)) { hash += 1000; continue; }
            List<String> collidedNames = mNameIdMap.getL(hash);
            if (collidedNames == null) {
                break;
            }
            hash += 1000;   // make this larger than the pre-loaded limit
        }
        if (i == 5) {
            Log.e(TAG, "Collision error for " + name);
            return null;
        }
        ContentValues cv = new ContentValues();
        // The id is given explicitly, so the provider row carries the chosen hash rather than an
        // assigned one.
        cv.put("_id", Long.valueOf(hash));
        cv.put("name", name);
        Uri uri = mContext.getContentResolver().insert(MotoCareProvider.PMAPS_URI, cv);
        if (uri == null) {
            Log.e(TAG, "Error inserting " + name);
        }
        return uri;
    }

    public static boolean isPreloaded(long pmapId) {
        // Negative ids are not treated as preloaded.
        return pmapId >=0 && pmapId < 1000;
    }

    public final Iterable<DoubleHashMap.Entry<String, Long>> getAllEntries() {
        return mNameIdMap.getAll();
    }

}
