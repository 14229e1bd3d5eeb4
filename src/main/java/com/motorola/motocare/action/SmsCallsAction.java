/*
 * Gathers a usage summary of text messages, calls, contacts and email accounts when a broadcast
 * arrives, and stores it as the data of one row in the app's action provider. onReceiveImpl joins
 * the SMS, call, contacts and email sections in a fixed order. Each section is a bracketed
 * "[Name;key=value;...]" string and is empty when there is nothing to report. The call section
 * keeps state across runs in a private preference holding the previous collection timestamp, so
 * each run covers only calls since then. The other sections count the rows currently present in
 * their providers.
 */
package com.motorola.motocare.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;
import com.motorola.motocare.util.BackgroundReceiver;

public class SmsCallsAction extends BackgroundReceiver {
    /**
     * Standard SMS content URIs for sent and received messages; only their row counts are read.
     */
    private final static Uri SMS_SENT_FOLDER = Uri.parse("content://sms/sent");
    private final static Uri SMS_INBOX_FOLDER = Uri.parse("content://sms/inbox");

    @Override
    public void onReceiveImpl(Context context, Intent intent,
            long timeStamp) {
        if (null != intent){
            // The target row id comes from the ACTION_ID extra; when the extra is absent, the
            // default -1 is appended to the URI as is.
            long id = intent.getLongExtra("ACTION_ID", -1);
            Uri uri = Uri.withAppendedPath(MotoCareProvider.CONTENT_ACTION_URI, String.valueOf(id));
            ContentValues values = new ContentValues();
            // Sections are joined with no separator because each is bounded by its own brackets,
            // and empty sections drop out: with no SMS and some calls, the value starts directly
            // with "[Calls;".
            values.put("data", addSMSDetails(context) +
                               addCallDetails(context, timeStamp) +
                               getContactsDetails(context) +
                               getEmailDetails(context, intent));
            // Only the data column is written, and the selection is null because the row is
            // addressed by the id in the URI.
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    public static String addCallDetails(Context context, long curTimeStamp) {
        SharedPreferences   sp = context.getSharedPreferences("LastCiTimePrefs",Context.MODE_PRIVATE);
        // lastCiTime is the stored end of the previous collection window; it is 0 on the first
        // run.
        long lastCiTime = sp.getLong("lastCiTime", 0);

        // On the first run the window starts 24 hours before now instead of covering the whole
        // call log.
        if (0 == lastCiTime) {
            lastCiTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;  /* 24 hours */
        }

        StringBuilder builder = new StringBuilder();
        // Builds a selection like "((type=2) OR (type=1)) AND (date > lastCiTime)", so missed,
        // rejected and other call types are excluded.
        builder.append("(");
        builder.append("(").append(Calls.TYPE).append("=").append(Calls.OUTGOING_TYPE).append(")");
        builder.append(" OR ");
        builder.append("(").append(Calls.TYPE).append("=").append(Calls.INCOMING_TYPE).append(")");
        builder.append(")");

        builder.append(" AND (date > " + lastCiTime + ")");

        String filter = builder.toString();
        StringBuilder sb = new StringBuilder();

        // The new window start is saved before querying, so the next run starts at curTimeStamp
        // even if this query returns null or no rows.
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastCiTime", curTimeStamp);
        editor.apply();

        boolean didOneMO = false;
        boolean didOneMT = false;
        long totalCallDuration = 0;

        Cursor c = context.getContentResolver().query(Calls.CONTENT_URI,
                                                      new String[] {Calls.DURATION, Calls.TYPE},
                                                      filter,
                                                      null,
                                                      null);

        if (null != c) {
            int numRec = c.getCount();

            if (numRec > 0) {
                if (c.moveToFirst()) {
                    int durCol  = c.getColumnIndexOrThrow(Calls.DURATION);
                    int typeCol = c.getColumnIndexOrThrow(Calls.TYPE);
                    long dur;
                    int durBucket;
                    int callType;
                    // Five duration buckets per direction, indexed by the value getDurCategory
                    // returns.
                    int[] moDurBuckets = new int[5];
                    int[] mtDurBuckets = new int[5];
                    int nMOCalls = 0;
                    int nMTCalls = 0;

                    do {
                        callType = c.getInt(typeCol);
                        dur = c.getLong(durCol);
                        // Call log durations are in seconds; the total sums the seconds of every
                        // returned row, while the buckets use whole minutes.
                        totalCallDuration += dur;
                        // Integer division truncates: 119 s gives 1 minute and bucket 0, and 120 s
                        // gives 2 minutes and bucket 1.
                        durBucket = getDurCategory(dur / 60);
                        if (callType == Calls.OUTGOING_TYPE) {
                            moDurBuckets[durBucket]++;
                            didOneMO = true;
                            nMOCalls++;
                        } else if (callType == Calls.INCOMING_TYPE) {
                            mtDurBuckets[durBucket]++;
                            didOneMT = true;
                            nMTCalls++;
                        }
                    } while (c.moveToNext());

                    // The section appears only if some row matched either type; both call counts
                    // are always written, but bucket keys appear only for a direction that had
                    // calls.
                    if (didOneMO || didOneMT) {
                        sb.append("[Calls;");
                        sb.append("callmo=" + nMOCalls + ";");
                        sb.append("callmt=" + nMTCalls + ";");
                        if (didOneMO) {
                            sb.append("moc1=" + moDurBuckets[0] + ";");
                            sb.append("moc1-10=" + moDurBuckets[1] + ";");
                            sb.append("moc10-30=" + moDurBuckets[2] + ";");
                            sb.append("moc30-60=" + moDurBuckets[3] + ";");
                            sb.append("moc60+=" + moDurBuckets[4] + ";");
                        }
                        if (didOneMT) {
                            sb.append("mtc1=" + mtDurBuckets[0] + ";");
                            sb.append("mtc1-10=" + mtDurBuckets[1] + ";");
                            sb.append("mtc10-30=" + mtDurBuckets[2] + ";");
                            sb.append("mtc30-60=" + mtDurBuckets[3] + ";");
                            sb.append("mtc60+=" + mtDurBuckets[4] + ";");
                        }
                        // ttlcalldur closes the section and covers both directions, in seconds.
                        sb.append("ttlcalldur=" + totalCallDuration + ";]");
                    }
                }
            }

            c.close();
        }

        return sb.toString();
    }

    public static String addSMSDetails(Context context) {
        int numMO = 0;
        int numMT = 0;
        // The projection is null and only the row count is used, so this counts every message
        // stored in the folder, not just recent ones.
        Cursor c = context.getContentResolver().query(SMS_SENT_FOLDER, null, null, null, null);

        if (c != null) {
            numMO = c.getCount();
            c.close();
        }

        c = context.getContentResolver().query(SMS_INBOX_FOLDER, null, null, null, null);
        if (c != null) {
            numMT =  c.getCount();
            c.close();
        }

        StringBuilder sb = new StringBuilder();

        // Returns an empty string when both folders are empty or their queries return null.
        if (numMO > 0 || numMT > 0) {
            sb.append("[SMS;");
            sb.append("smsmo=" + numMO + ";");
            sb.append("smsmt=" + numMT + ";]");
        }

        return sb.toString();
    }

    public static String getContactsDetails(Context context) {
        final Uri RAW_CONTACTS = ContactsContract.RawContacts.CONTENT_URI;
        Cursor  cursor = null;
        String  accName;
        String  prettyName;
        StringBuilder sb = new StringBuilder();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    long sync1;
                    do {
                        sync1 = cursor.getLong(1);
                        prettyName = cursor.getString(0);
                        accName = cursor.getString(2);

                        int nRecs = getNumOfContacts(context, sync1, prettyName, accName);
                        if (nRecs > 0) {
                            sb.append("[Contacts;acc=" + prettyName + ";noc=" + String.valueOf(nRecs) + ";]");
                        }
                    }while(cursor.moveToNext());
                }
            }
            cursor.close();
        } else {
            // Counts every raw contact row across all accounts and reports it as one total;
            // nothing is added when the count is 0 or the query returns null.
            cursor = context.getContentResolver().query(RAW_CONTACTS, null, null, null, null);
            if (cursor != null) {
                int numRec = cursor.getCount();
                if (numRec > 0) {
                    sb.append("[Contacts;totalContacts=" + String.valueOf(numRec) + ";]");
                }
                cursor.close();
            }
        }

        return sb.toString();
    }

    public static String getEmailDetails(Context ctxt, Intent intent) {
        // Email accounts are found in two steps: first each provider id, then the accounts whose
        // provider_id matches it.
        final Uri PROVIDER_URI = android.net.Uri.parse("content://com.motorola.blur.setupprovider/providers");
        final Uri ACCOUNT_URI  = android.net.Uri.parse("content://com.motorola.blur.setupprovider/accounts");
        Cursor c = null;
        // Only this first query is guarded. On failure the error is logged and c stays null, so
        // the provider loop is skipped and only the gmail extra can add output.
        try {
            c = ctxt.getContentResolver().query(PROVIDER_URI, new String[] { "_id" },
                    null, null, null);
        } catch (Exception e) {
            Log.e("MC_SmsCallsAction","providers", e);
        }

        StringBuilder sb = new StringBuilder();

        if (null != c) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        String selection = "(provider_id = ?)";
                        String[] selectionArgs = new String[1];
                        long providerId = c.getLong(0);
                        selectionArgs[0] = String.valueOf(providerId);
                        // The provider id is passed as a bound argument; each account found is
                        // then counted in the email message table through getNumOfEmails.
                        Cursor accounts = ctxt.getContentResolver().query(ACCOUNT_URI, new String[] {"_id", "account_pretty_name"},
                                selection, selectionArgs, null);
                        if (null != accounts) {
                            if (accounts.getCount() > 0) {
                                if (accounts.moveToFirst()) {
                                    do {
                                        long accountId = accounts.getLong(0);
                                        int nEmails = getNumOfEmails(ctxt, accountId);
                                        // Accounts with no messages add nothing, so there is one
                                        // "[Emails;acc=...;noe=N;]" section per account that has
                                        // mail.
                                        if (nEmails > 0) {
                                            sb.append("[Emails;acc=" + accounts.getString(1) +
                                                      ";noe=" + String.valueOf(nEmails) + ";]");
                                        }
                                    } while (accounts.moveToNext());
                                }
                            }
                            accounts.close();
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();
        }

        // The gmail extra is appended as is, and only when the intent has a non-null action and
        // the extra is non-empty.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                String gmail = intent.getStringExtra("gmail");
                if ((gmail != null) && (!gmail.isEmpty())) {
                    sb.append(gmail);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns the raw contact row count for one account, or 0 when the query returns null.
     */
    private static int getNumOfContacts(Context context, long id, String prettyName, String accName) {
            final Uri RAW_CONTACTS = ContactsContract.RawContacts.CONTENT_URI;
            String  selection;
            String  selectionArgs[];

            // An id of 0 with any name other than "Motorola" matches by account_name. Otherwise
            // rows match on sync1 equal to id; for example, id 0 with name "Motorola" matches
            // sync1 = "0".
            if (id == 0 && !prettyName.equals("Motorola")) {
                selection = "(account_name= ?)";
                selectionArgs = new String[]{accName};
            } else {
                selection = "(sync1= ? )";
                selectionArgs = new String[]{String.valueOf(id)};
            }

            Cursor c = context.getContentResolver().query(RAW_CONTACTS,
                            null,
                            selection,
                            selectionArgs,
                            null);
            int nRec = 0;
            if (c != null) {
                nRec = c.getCount();
                c.close();
            }
            return nRec;
    }

    private static int getNumOfEmails(Context context, long id) {
        final Uri EMAIL_URI = Uri.parse("content://com.android.email.provider/message");
        // With count(*) as the projection, the provider returns a single row whose first column is
        // the message count for accountKey = id; id is a long, so the concatenated condition stays
        // numeric.
        Cursor c = context.getContentResolver().query(EMAIL_URI,
                                new String[] { "count(*) as count" },
                                "accountKey = " + id, null, null);
        int nEmail = 0;
        if (c != null) {
            c.moveToFirst();
            nEmail = c.getInt(0);
            c.close();
        }
        return nEmail;
    }

    /**
     * Maps whole minutes to buckets 0 to 4: up to 1, 2 to 10, 11 to 30, 31 to 60, and over 60;
     * zero or negative input falls in bucket 0.
     */
    private static int getDurCategory(long dur) {
        int durCategory;

        if (dur <= 1) {
            durCategory = 0;
        } else if (dur > 1 && dur <= 10) {
            durCategory = 1;
        } else if (dur > 10 && dur <= 30) {
            durCategory = 2;
        } else if (dur > 30 && dur <= 60) {
            durCategory = 3;
        } else {
            durCategory = 4;
        }

        return durCategory;
    }
}
