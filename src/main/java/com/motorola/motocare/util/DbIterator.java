/*
 * Reads a content provider table in pages of 100 rows and exposes them as one Iterable of Cursor,
 * so callers can loop with for-each while at most one page is open. Each page is a separate query
 * with a limit query parameter of "offset,100", and the iterator swaps in the next page when the
 * cursor reaches its end. TriggerIterator and ActionViewIterator fix the URI and order by
 * timestamp unless another order is given.
 */
package com.motorola.motocare.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.motocare.data.MotoCareProvider;

import java.io.Closeable;
import java.util.Iterator;

public class DbIterator {
    private static final int READ_CHUNK = 100;

    private abstract static class BaseIterator implements Closeable, Iterable<Cursor> {
        private final String[] mFields;
        private final Context mContext;
        private final String mWhere;
        private final String mOrderBy;
        private final String mCallerTag;
        private final Uri mUri;

        /**
         * Offset of the next page to query; it grows by 100 after each query.
         */
        private int mNextReadOffset;
        private Cursor mCursor;
        private int mCount;

        public BaseIterator(final String tag, final Uri uri, final Context context, final String[] fields,
                final String where, final String orderBy) {
            mCallerTag = tag;
            mUri = uri;
            mFields = fields;
            mWhere = where;
            mOrderBy = orderBy;
            mContext = context;
            // The first page is queried at construction, so the object holds an open cursor until
            // close is called.
            readChunkFromDb();
        }

        private void readChunkFromDb() {
            if (mCursor != null) {
                mCursor.close();
            }
            Uri chunkUri = mUri.buildUpon().appendQueryParameter("limit", String.valueOf(mNextReadOffset) + "," + READ_CHUNK)
                    .build();
            mCursor = mContext.getContentResolver().query(chunkUri, mFields, mWhere, null, mOrderBy);

            mNextReadOffset += READ_CHUNK;

            if (mCursor == null) {
                Log.e(mCallerTag, "null cursor " + mWhere);
            } else {
                mCount = mCursor.getCount();
            }
        }

        @Override
        public final Iterator<Cursor> iterator() {
            return new Iterator<Cursor>() {
                @Override
                public boolean hasNext() {
                    if (mCursor == null) {
                        return false;
                    }

                    // E.g. 250 matching rows: after row 99 of the first page nextPos is 100, so
                    // rows 100 to 199 are queried and iteration continues; the third page holds 50
                    // rows and stops when nextPos reaches 50. If a page holds exactly 100 rows,
                    // the next query returns none and hasNext returns false.
                    int nextPos = mCursor.getPosition() + 1;

                    if (nextPos == READ_CHUNK) {
                        readChunkFromDb();
                        return hasNext();
                    } else {
                        return nextPos < mCount;
                    }
                }

                @Override
                public Cursor next() {
                    mCursor.moveToNext();
                    // The same cursor is returned on every call, moved to the next row, so values
                    // must be read before the next call.
                    return mCursor;
                }

                @Override
                public void remove() {
                    throw new RuntimeException("Unsupported");
                }

            };
        }

        @Override
        public final void close() {
            if (mCursor != null) {
                try {
                    mCursor.close();
                } catch (Exception e) {
                    Log.e(mCallerTag, "close", e);
                }
                mCursor = null;
            }
        }

    }

    public static final class TriggerIterator extends BaseIterator {
        public TriggerIterator(final String tag, final Context context, final String[] fields, final String where) {
            super(tag, MotoCareProvider.TRIGGER_URI, context, fields, where, "timestamp");
        }
    }

    public static final class ActionViewIterator extends BaseIterator {
        public ActionViewIterator(final String tag, final Context context, final String[] fields, final String where,
                String orderBy) {
            super(tag, MotoCareProvider.ACTION_EVENT_URI, context, fields, where, orderBy);
        }

        public ActionViewIterator(final String tag, final Context context, final String[] fields, final String where) {
            super(tag, MotoCareProvider.ACTION_EVENT_URI, context, fields, where, "timestamp");

        }
    }
}
