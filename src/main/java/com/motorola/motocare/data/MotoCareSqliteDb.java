/*
 * Stores triggers and the actions recorded against them in one SQLite database, along with rows
 * for a PMaps table, and answers read queries against two views and that table. One shared
 * instance, obtained through getInstance, opens the database and hands out connections through
 * getDb. getDb returns null instead of throwing when the database cannot be opened, so the insert,
 * update and query methods fall back to -1, 0 or null. Each action links to a trigger row id and
 * to an ActionName row that is reused for each distinct name. Every trigger insert first runs
 * validateDbSize, which on the first call and every 50th after it removes the lowest-id half of
 * the triggers once the file passes 50 MiB.
 */
package com.motorola.motocare.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.motocare.Trigger;
import com.motorola.motocare.util.MotoCareTextUtils;

import java.io.File;

public class MotoCareSqliteDb extends SQLiteOpenHelper implements
        MotoCareDb, MotoCareDbSchema {

    private static final String TAG = "MC_SqliteDb";

    /**
     * Shared by every caller of getInstance; created on the first call and kept for the rest of
     * the process.
     */
    private static MotoCareSqliteDb sInstance;

    /**
     * Counts trigger inserts, so validateDbSize runs its size check only on the 1st, 51st, 101st
     * and later calls in that pattern.
     */
    private static long sWriteCount = 0;

    private final Context mContext;

    /**
     * Synchronized so concurrent first calls cannot build two helpers; the context passed on the
     * first call is the one kept in mContext.
     */
    public static final synchronized MotoCareSqliteDb getInstance(
            Context context) {
        if (sInstance == null) {
            sInstance = new MotoCareSqliteDb(context);
        }
        return sInstance;
    }

    private MotoCareSqliteDb(Context context) {
        // Version 6: opening a file stored at any other version runs onUpgrade or onDowngrade, and
        // both of those discard the stored data.
        super(context, "MotoCare.db", null, 6);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema statements from CREATE_DATABASE run in array order on the new, empty
        // database.
        for (String cmd : CREATE_DATABASE) {
            db.execSQL(cmd);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops each table in ALL_TABLES and each view in ALL_VIEWS, then rebuilds from scratch;
        // no rows are carried across a version change.
        for (String tableName : ALL_TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        for (String viewName : ALL_VIEWS) {
            db.execSQL("DROP VIEW IF EXISTS " + viewName);
        }
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A lower stored version is handled like a higher one: drop everything and recreate.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign-key enforcement is a per-connection SQLite setting, so it is set on every open,
        // and only for writable connections.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private enum AccessType {
        READ_ONLY, WRITABLE
    }

    /**
     * Returns null rather than throwing when SQLite cannot open the file; the insert, update and
     * query methods check for null and return their failure value.
     */
    private SQLiteDatabase getDb(AccessType access) {
        SQLiteDatabase db = null;
        switch (access) {
        case WRITABLE:
            try {
                db = getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Unable to get writable database.");
            }
            break;
        case READ_ONLY:
            try {
                db = getReadableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Unable to get read-only database.");
            }
            break;
        }
        return db;
    }

    @Override
    public long insertTrigger(Trigger trigger) {
        // Runs before any validation, so even rejected triggers advance the write counter.
        validateDbSize();
        long retVal = -1;

        if (trigger == null) {
            return retVal;
        }

        String triggerName = trigger.getTriggerName();
        long timeStamp = trigger.getTriggerTime();

        // A missing or empty name, or a zero or negative timestamp, is rejected with -1 before any
        // database access.
        if (triggerName == null || triggerName.isEmpty() || timeStamp <= 0) {
            return retVal;
        }

        final ContentValues values = new ContentValues();
        values.put("timestamp", timeStamp);
        values.put("name", triggerName);

        String triggerState = trigger.getStateString();
        if (triggerState != null && !triggerState.isEmpty()) {
            values.put("state", triggerState);
        }

        // The offset is computed for the trigger's own timestamp rather than for the moment of
        // insertion.
        int tzOffsetSec = MotoCareTextUtils.getTimeZoneOffsetSec(timeStamp);
        values.put("timezone", tzOffsetSec);

        SQLiteDatabase db = getDb(AccessType.WRITABLE);
        if (db != null) {
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
            retVal = db.insert("Trigger", null, values);
        }

        return retVal;
    }

    @Override
    public long insertAction(long triggerId, String actionName,
            String actionState) {
        long retVal = -1;

        // triggerId is a Trigger row id as returned by insertTrigger; zero or negative ids and
        // empty names yield -1 without writing anything.
        if (triggerId <= 0 || actionName == null || actionName.isEmpty()) {
            return retVal;
        }

        // Resolves the name to an ActionName row id and creates that row on first use, so each
        // distinct name is stored once.
        long actionNameId = insertActionName(actionName);
        if (actionNameId <= 0) {
            return retVal;
        }

        final ContentValues values = new ContentValues();
        values.put("fk_triggerId", triggerId);
        values.put("fk_actionNameId", actionNameId);

        if (actionState != null && !actionState.isEmpty()) {
            values.put("previousState", actionState);
        }

        SQLiteDatabase db = getDb(AccessType.WRITABLE);
        if (db != null) {
            retVal = db.insert("Action", null, values);
        }
        return retVal;
    }

    /**
     * Returns the existing _id for a name already stored, reading only the first matching row, and
     * inserts a new row only when none matches.
     */
    private long insertActionName(String actionName) {
        long retVal = -1;

        if (actionName == null || actionName.isEmpty()) {
            return retVal;
        }

        // Check if action name exists.
        final String[] columns = new String[] {
            "_id"
        };
        final String selection = "name=?";
        final String[] selectionArgs = new String[] {
            actionName
        };
        SQLiteDatabase db = getDb(AccessType.WRITABLE);
        if (db != null) {
            Cursor cursor = db.query("ActionName", columns,
                    selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retVal = cursor.getLong(0);
                }
                cursor.close();
            }

            // Reached when the lookup found nothing; a failed insert leaves -1.
            if (retVal <= 0) {
                final ContentValues values = new ContentValues();
                values.put("name", actionName);
                retVal = db.insert("ActionName", null, values);
            }
        }

        return retVal;
    }

    @Override
    public int updateActionData(long actionId, String data) {
        int retVal = 0;

        if (data != null) {
            // Trimming first means data made only of whitespace counts as empty and is rejected,
            // with 0 rows updated.
            data = data.trim();
        }

        if (actionId <= 0 || data == null || data.isEmpty()) {
            return retVal;
        }

        final String selection = "_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(actionId)
        };

        final ContentValues values = new ContentValues();
        values.put("data", data);

        SQLiteDatabase db = getDb(AccessType.WRITABLE);
        if (db != null) {
            retVal = db.update("Action", values, selection,
                    selectionArgs);
        }

        return retVal;
    }

    /**
     * Maps the table type to a view or table name; any other type leaves the name null and returns
     * null. The caller owns the returned cursor and must close it.
     */
    @Override
    public Cursor query(TableType table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String limit) {
        Cursor retVal = null;
        String tableName = null;

        switch (table) {
        case TRIGGER_VIEW:
            tableName = "TriggerView";
            break;
        case ACTION_EVENT:
            tableName = "ActionEventView";
            break;
        case PMAPS:
            tableName = "PMaps";
            break;
        }

        if (tableName != null) {
            SQLiteDatabase db = getDb(AccessType.READ_ONLY);
            if (db != null) {
                retVal = db.query(tableName, projection, selection,
                        selectionArgs, null, null, sortOrder, limit);
            }
        }

        return retVal;
    }

    @Override
    public long insertPmaps(ContentValues vals) {
        // Inserts vals exactly as given, with no validation; returns the new row id or -1.
        long retVal = -1;
        SQLiteDatabase db = getDb(AccessType.WRITABLE);
        if (db != null) {
            retVal = db.insert("PMaps", null, vals);
        }
        return retVal;
    }

    private final void validateDbSize() {
        // The post-increment lets the check proceed when the count was 0, 50, 100 and so on; every
        // other call returns at once.
        if (sWriteCount++ % 50 != 0) {
            return;
        }

        Cursor c = null;
        try {
            File f = mContext.getDatabasePath("MotoCare.db");
            if (f != null) {
                long dbSize = f.length();
                // 52428800 bytes is 50 MiB (50 x 1024 x 1024), and smaller files need no trimming.
                // If getDatabasePath gives null, the size check is skipped and trimming goes
                // ahead.
                if (dbSize < 52428800L) {
                    return;
                }
            }

            Log.i(TAG, "Reducing db size");

            c = query(TableType.TRIGGER_VIEW, new String[] {
                "count(*)"
            }, null, null, null, null);
            c.moveToNext();

            // Selects the older half of the triggers.
            StringBuilder query = new StringBuilder(" in ( select ");
            query.append("_id");
            query.append(" from ");
            query.append("Trigger");
            query.append(" order by ");
            query.append("_id");
            query.append(" limit ");
            // Half of the TriggerView row count, rounded up: 7 rows give (7+1)/2 = 4, 1 row gives
            // 1, and 0 gives 0, which deletes nothing.
            query.append((c.getLong(0) + 1) / 2);
            query.append(" )");
            c.close();
            c = null;

            SQLiteDatabase db = getDb(AccessType.WRITABLE);

            StringBuilder deleteStmt = new StringBuilder("delete from ");
            // Action rows go first, so that no Action is left referring to a trigger id that is
            // about to be removed.
            deleteStmt.append("Action");
            deleteStmt.append(" where ");
            deleteStmt.append("fk_triggerId");
            deleteStmt.append(query);
            db.execSQL(deleteStmt.toString());

            deleteStmt.setLength(0);
            deleteStmt.append("delete from ");
            deleteStmt.append("Trigger");
            deleteStmt.append(" where ");
            deleteStmt.append("_id");
            deleteStmt.append(query);

            db.execSQL(deleteStmt.toString());

            // VACUUM rewrites the file so the space freed by the deletes is given back and the
            // file actually shrinks.
            db.execSQL("vacuum");
        } catch (Exception e) {
            // Any failure is only logged; the trigger insert that called this still proceeds.
            Log.e(TAG, "db error " + e.toString());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
