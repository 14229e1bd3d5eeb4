package com.motorola.motocare.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.motorola.motocare.Trigger;

/**
 * Interface provides functionality to record and access data
 */
public interface MotoCareDb {

    /**
     * Supported Table types
     */
    public static enum TableType {
        /**
         * INVALID marks a URI the provider does not serve, and the provider never queries with it.
         * Its action_event, Trigger and PMaps paths map to ACTION_EVENT, TRIGGER_VIEW and PMAPS.
         * TRIGGER_TBL is not used by the provider.
         */
        INVALID, ACTION_EVENT, TRIGGER_TBL, TRIGGER_VIEW, PMAPS
    }

    /**
     * Insert the trigger entry to DB.
     *
     * @param trigger Trigger to insert to data-base.
     */
    public long insertTrigger(Trigger trigger);

    /**
     * Insert action data to DB for the specified trigger id
     *
     * @param triggerId Id of trigger that caused the action
     * @param actionName Name of the action to insert to DB
     * @param data Data corresponding to the action
     */
    public long insertAction(long triggerId, String actionName, String data);

    /**
     * Query interface for retrieving information stored in DB.
     *
     * @param tableType Table/View to query the data from. Values can be an entry in
     * {@link com.motorola.motocare.data.MotoCareDb.TableType}
     * @param projection Column(s) to retrieve info from.
     * @param selection Selection criteria.
     * @param selectionArgs Arguments of the selection criteria.
     * @param sortOrder Sort order of the result.
     * @param limit Limit of the result rows.
     */
    public Cursor query(TableType tableType, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder, String limit);

    /**
     * Update the action info specified at id to database.
     *
     * @param id Action Id of the action that need to be modified.
     * @param data Data to replace this action.
     */
    public int updateActionData(long id, String data);

    /**
     * Insert a PMaps entry to db
     *
     * @param values Values of the entry.
     */
    public long insertPmaps(ContentValues values);

}
