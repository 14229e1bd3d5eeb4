/*
 * Uses the app's ContentResolver after a boot to check the provider: a trigger query capped by a
 * limit parameter, a pmaps insert read back by name, and the calls it refuses.
 */
package com.motorola.motocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.motocare.data.MotoCareProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void queriesInsertsAndUpdatesThroughTheProvider() {
        AndroidHost host = new AndroidHost().boot();
        ContentResolver resolver = host.app.getContentResolver();

        // The limit query parameter caps the cursor, and boot stores more than two trigger rows,
        // so exactly two come back.
        Cursor triggers = resolver.query(Uri.parse(MotoCareProvider.TRIGGER_URI + "?limit=2"), null, null, null, null);
        assertEquals(2, triggers.getCount());
        triggers.close();

        ContentValues pmaps = new ContentValues();
        pmaps.put("name", "com.example.app");
        // The first pmaps row gets id 1, returned as PMAPS_URI with "1" appended.
        assertEquals(Uri.withAppendedPath(MotoCareProvider.PMAPS_URI, "1"), resolver.insert(MotoCareProvider.PMAPS_URI, pmaps));
        Cursor names = resolver.query(MotoCareProvider.PMAPS_URI, new String[] {"name"}, null, null, null);
        names.moveToFirst();
        assertEquals("com.example.app", names.getString(0));
        names.close();

        ContentValues data = new ContentValues();
        data.put("data", "x=1");
        // Updating a missing id (999) changes 0 rows. Inserting into the trigger URI and querying
        // the action URI both return null.
        assertEquals(0, resolver.update(Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI, "999"), data, null, null));
        assertNull(resolver.insert(MotoCareProvider.TRIGGER_URI, pmaps));
        assertNull(resolver.query(MotoCareProvider.CONTENT_ACTION_URI, null, null, null, null));
    }
}
