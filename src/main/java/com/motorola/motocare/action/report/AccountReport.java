/*
 * Turns the stored history of account-trigger snapshots into change events for each account type.
 * Each row's serialized account array is counted by type and compared with the previous good row's
 * counts. Every type whose count changed, appeared or vanished is published with its new count and
 * its delta. Two maps carry the counts from one row to the next, and they are swapped rather than
 * reallocated.
 */
package com.motorola.motocare.action.report;

import android.content.Context;
import android.database.Cursor;

import com.motorola.motocare.trigger.AccountTrigger;
import com.motorola.motocare.util.DbIterator;
import com.motorola.motocare.util.MotoCareCheckin;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.Serializer;

import java.util.HashMap;
import java.util.Map;

public class AccountReport extends Report {

    private static final String TAG = "MC_" + AccountReport.class.getSimpleName();

    protected AccountReport(Context context) {
        super(context);
    }

    @Override
    public void report() {
        final String[] projection = new String[] { "timestamp",
                "triggerState" };
        // Limits rows to the account trigger, combined with the parent's default trigger filter.
        final String selection = "trigger='" + AccountTrigger.TRIGGER_NAME + "' AND " + getDefaultTriggerSelect();

        DbIterator.TriggerIterator dataIterator =
                new DbIterator.TriggerIterator(TAG, mContext, projection, selection);
        HashMap<String, String> keyValues = new HashMap<String, String>();
        HashMap<String, Integer> prevAccounts = new HashMap<String, Integer>();
        HashMap<String, Integer> nowAccounts = new HashMap<String, Integer>();
        try {
            for (Cursor cursor : dataIterator) {
                long ts = cursor.getLong(0);
                String data = cursor.getString(1);
                MotoCareTextUtils.fillKeyValues(data, keyValues);
                Object o = Serializer.deSerialize(keyValues.get("accounts"));
                // A row whose "accounts" value does not deserialize to an account array is skipped
                // without touching prevAccounts, so the next good row is compared with the last
                // good one.
                if (!(o instanceof AccountTrigger.AccountInfo[])){
                    continue;
                }
                nowAccounts.clear();
                for (AccountTrigger.AccountInfo acc : (AccountTrigger.AccountInfo[]) o) {
                    String type = acc.mType;
                    // Accounts with no type, or with a type starting with com.motorola, are left
                    // out of the counts entirely.
                    if (type == null || type.startsWith("com.motorola")) {
                        continue;
                    }
                    Integer count = nowAccounts.get(type);
                    nowAccounts.put(type, (count == null) ? 1 : count + 1);
                }
                for (Map.Entry<String, Integer> pair : nowAccounts.entrySet()) {
                    String k = pair.getKey();
                    Integer cNow = pair.getValue();
                    // Removing each matched type from prevAccounts leaves only the types missing
                    // from this row. Example: prev {a:2, b:1} and now {a:3} report a with count 3
                    // and delta 1, and leave b for the loop below. On the first row prev is empty,
                    // so every type is reported with a delta equal to its count.
                    Integer cPrev = prevAccounts.remove(k);
                    int delta = (cPrev == null) ? cNow : (cNow - cPrev);
                    if (delta != 0) {
                        reportEntry(ts, k, cNow, delta);
                    }
                }
                //These accounts were removed...
                for (Map.Entry<String, Integer> pair : prevAccounts.entrySet()) {
                    // Vanished types are reported with count 0 and a negative delta; b in the
                    // example above gives delta -1.
                    reportEntry(ts, pair.getKey(), 0, -pair.getValue());
                }
                //swap
                HashMap<String, Integer> tmp = prevAccounts;
                // The old prev map becomes the scratch map and is cleared at the top of the next
                // row before it is reused.
                prevAccounts = nowAccounts;
                nowAccounts = tmp;
            }
        } finally {
            dataIterator.close();
        }
    }

    /**
     * Publishes one event per changed type, stamped with the row's timestamp and carrying the
     * type, the current count and the delta.
     */
    private void reportEntry(long ts, String type, int count, int delta) {
        MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(
            mContext, "MOT_CA_STATS_L1", "DC_ACCOUNT", "5.0", ts);
        event.setValue("ac", type);
        event.setValue("cc", count);
        event.setValue("de", delta);
        event.publish(mContext.getContentResolver());
    }
}
