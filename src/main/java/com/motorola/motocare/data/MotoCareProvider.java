/*
 * Serves the MotoCare database through content URIs under one authority. The UriMatcher maps each
 * URI to a code. query turns that code into a MotoCareDb table type and hands the call to the
 * MotoCareSqliteDb instance, while insert accepts only PMaps rows and update changes only an
 * Action row's data column. delete and getType do nothing, and any call with a URI that is not
 * handled returns null or 0.
 */
package com.motorola.motocare.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class MotoCareProvider extends ContentProvider {

    /**
     * This URI matches only once a numeric id is appended, as in Action/42, which update needs.
     */
    public static final Uri CONTENT_ACTION_URI = Uri.parse("content://"
                    + "com.motorola.motocare.provider" + "/Action");
    public static final Uri ACTION_EVENT_URI = Uri.parse("content://"
                    + "com.motorola.motocare.provider" + "/action_event");
    /**
     * Queries on this URI read TriggerView, so callers select columns such as trigger and
     * triggerState rather than the table's own name and state.
     */
    public static final Uri TRIGGER_URI = Uri.parse("content://"
                    + "com.motorola.motocare.provider" + "/Trigger");
    public static final Uri PMAPS_URI = Uri.parse("content://"
            + "com.motorola.motocare.provider" + "/PMaps");

    /**
     * Match codes returned by sUriMatcher. ACTION_URI is handled only by update.
     */
    private static final int ACTION_URI = 1;
    private static final int ACTION_EVT_URI = 2;
    private static final int TRIGGER_EVT_URI = 3;
    private static final int PMAPS_URI_CODE = 4;

    /**
     * Any URI not added here matches NO_MATCH and falls through to the default cases.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.motorola.motocare.provider", "Action/#", ACTION_URI);
        sUriMatcher.addURI("com.motorola.motocare.provider", "action_event", ACTION_EVT_URI);
        sUriMatcher.addURI("com.motorola.motocare.provider", "Trigger", TRIGGER_EVT_URI);
        sUriMatcher.addURI("com.motorola.motocare.provider", "PMaps", PMAPS_URI_CODE);
    }

    @Override
    public boolean onCreate() {
        // No database is opened here. Each call gets the MotoCareSqliteDb instance when it needs
        // it.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor retCursor = null;
        MotoCareDb.TableType tableType = MotoCareDb.TableType.INVALID;

        // ACTION_URI and unmatched URIs leave the type INVALID, so the query returns null.
        switch (sUriMatcher.match(uri)) {
            case ACTION_EVT_URI :
                tableType = MotoCareDb.TableType.ACTION_EVENT;
                break;
            case TRIGGER_EVT_URI :
                tableType = MotoCareDb.TableType.TRIGGER_VIEW;
                break;
            case PMAPS_URI_CODE:
                tableType = MotoCareDb.TableType.PMAPS;
                break;
            default :
                break;
        }

        // Now query the db if the table type is valid.
        if (tableType != MotoCareDb.TableType.INVALID) {
            // Extract LIMIT constraints if present for the QUERY.
            String limitArg = uri.getQueryParameter("limit");
            MotoCareDb db = MotoCareSqliteDb.getInstance(getContext());
            // The limit comes from the URI, so for example .../Trigger?limit=10 passes "10".
            // Without the parameter it is null.
            retCursor = db.query(tableType, projection, selection, selectionArgs,
                    sortOrder, limitArg);
        }
        return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        // Deletes nothing and always reports zero rows.
        return 0;
    }

    /**
     * Insert entries to DB based on the URI and value passed. Only PMaps entries are
     * supported, other cases return null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retUri = null;

        // A null URI or null values give a null result without touching the database.
        if(uri != null && values != null) {
            switch (sUriMatcher.match(uri)) {
                case PMAPS_URI_CODE:
                    long rowId;
                    MotoCareDb db = MotoCareSqliteDb.getInstance(getContext());
                    rowId = db.insertPmaps(values);
                    // A row id of -1 leaves the result null. Otherwise the id is appended, as in
                    // .../PMaps/7.
                    if(rowId != -1)
                        retUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
                    break;
                // These URIs match but are not insertable, so the result is null.
                case ACTION_EVT_URI:
                case TRIGGER_EVT_URI:
                default :
                    break;
            }
        }

        return retUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int updatedCount = 0;

        // Only the data column of a single row in the Action table can be updated.
        if(values != null) {
            switch(sUriMatcher.match(uri)) {
                case ACTION_URI:
                    String data = values.getAsString("data");
                    // Null or empty data is ignored and 0 rows are reported.
                    if(data != null && !data.isEmpty()) {
                        long id = -1;
                        try {
                            // For .../Action/42 the last segment gives id 42. A segment that is
                            // not a number leaves the id at -1.
                            id = Long.parseLong(uri.getLastPathSegment());
                        } catch (NumberFormatException e) {
                            Log.e("MC_Provider",
                                    "Unable to parse action id to update.");
                        }

                        // Call the function to update the data field.
                        if(id > 0) {
                            // Reached only with a positive id, so a failed parse never reaches the
                            // database.
                            MotoCareDb db = MotoCareSqliteDb.getInstance(getContext());
                            updatedCount = db.updateActionData(id, data);
                        }
                    }
                    break;
                default :
                    break;
            }
        }

        // The count comes from updateActionData, or 0 if the update was skipped.
        return updatedCount;
    }

}
