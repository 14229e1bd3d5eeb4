/*
 * Builds checkin events, each made of a header (tag, id, version, time and extra key/value pairs)
 * and a list of segments, and hands them to a delegate. The delegate is either the checkin
 * library's CheckinEvent/CheckinSegment or, when CHECKIN_TO_LOGCAT is set, string builders that
 * log the event text on publish. MotoCareCheckinEvent keeps a running estimate of its text length,
 * and attached segments report their own growth back to it. When adding a segment would reach the
 * wrap length, the filled delegate is set aside and a fresh one with the same tag, id, version and
 * time takes its place. A set-aside delegate is published at once when the event has a Context;
 * otherwise it is queued and published ahead of the current one. MotoCareCheckinEventTz also
 * starts a new event whenever the time-zone offset of incoming segments changes.
 */
package com.motorola.motocare.util;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.motorola.checkin.CheckinEvent;
import com.motorola.checkin.CheckinSegment;

import java.util.ArrayList;
import java.util.LinkedList;

public class MotoCareCheckin {

    private static final String TAG = "MC_" + MotoCareCheckin.class.getSimpleName();
    /**
     * Read each time an event is initialised or a segment is constructed. Events and segments must
     * be built under the same setting, because each event delegate casts the segment delegate to
     * its own kind.
     */
    private static boolean CHECKIN_TO_LOGCAT = false;

    /**
     * Interface that defs MotoCareCheckinEvent delegate compatibility
     */
    static interface CheckinEventInterface {
        public void addSegment(CheckinSegmentInterface segment)
                    throws IllegalArgumentException;

        public void publish(ContentResolver contentResolver);

        public void setValue(String key, String value)
                    throws IllegalArgumentException,
                           NullPointerException;
    }

    /**
     * Interface that defs MotoCareCheckinSegment delegate compatibility
     */
    static interface CheckinSegmentInterface {
        public void setValue(int key, String value)
                    throws IllegalArgumentException,
                           NullPointerException;

        public void setValue(String key, String value)
                    throws IllegalArgumentException,
                           NullPointerException;
    }

    public static class MotoCareCheckinEvent {
        /**
         * The delegate currently being filled; wrap() replaces it with a new one.
         */
        private CheckinEventInterface mEventDelegate;
        /**
         * Null when built with the context-free constructor, and that decides whether wrap()
         * publishes at once or queues.
         */
        private Context mContext;
        /**
         * Estimated characters in the current delegate's text: header, values and attached
         * segments, counted as "key=value;" pieces.
         */
        private int mLength;
        private int mSegmentCount;
        private String mSuperTag;
        private String mIdTag;
        private String mVersion;
        private long mTime;
        /**
         * Set to 4000 by init(); addSegment only wraps while this is above zero.
         */
        private int mWrapLength;
        /**
         * Delegates set aside by wrap() when there is no Context, in wrap order; created on first
         * use.
         */
        private LinkedList<CheckinEventInterface> mWrappedEventDelegates;

        public MotoCareCheckinEvent(Context context, String superTag,
                String idTag, String version, long time) {
            mContext = context;
            init(superTag, idTag, version, time);
        }

        public MotoCareCheckinEvent(Context context, String superTag,
                String idTag, String version) {
            mContext = context;
            // Same as the first constructor but stamped with the current wall-clock time.
            init(superTag, idTag, version, System.currentTimeMillis());
        }

        /**
         * Without a Context, wrapped parts are held in memory until publish() is called.
         */
        public MotoCareCheckinEvent(String superTag, String idTag,
                String version, long time) {
            init(superTag, idTag, version, time);
        }

        public int getSegmentCount() {
            return mSegmentCount;
        }

        /**
         * Shared by the constructors and wrap(): starts a new delegate and resets the segment
         * count and length estimate to the header alone.
         */
        private final void init(String superTag, String idTag, String version, long time) {
            mSuperTag = superTag;
            mIdTag = idTag;
            mVersion = version;
            mTime = time;
            mSegmentCount = 0;
            mWrapLength = 4 * 1000;
            if (!CHECKIN_TO_LOGCAT) {
                mEventDelegate = new MotorolaCheckinEventInterface(superTag, idTag,
                                                                   version, time);
            } else {
                mEventDelegate = new StringEventInterface(superTag, idTag,
                                                          version, time);
            }
            // Counts "ID=", "ver=", "time=" with their values and semicolons, plus 2 for the wrap;
            // superTag is not counted. For idTag "PMaps", version "5.0" and a 13-digit time this
            // gives 9 + 8 + 19 + 2 = 38.
            mLength = idTag.length() + 4        // ID=%s;
                    + 5 + version.length()      // ver=%s;
                    + 6 + String.valueOf(time).length() // time=%d;
                    + 2;                        // segment wrap;
        }

        public void addSegment(MotoCareCheckinSegment segment)
                    throws IllegalArgumentException {
            // Wraps only if the event already holds a segment, so a single oversized segment is
            // still added instead of leaving an empty event. With mLength 3990 and a segment of
            // length 20, 4010 >= 4000 wraps first. Values set on a segment after it is attached
            // grow mLength but trigger no wrap.
            if ((mWrapLength > 0) && (mSegmentCount > 0)
                    && (mLength + segment.getLength() >= mWrapLength)) {
                wrap();
            }
            mSegmentCount++;
            mEventDelegate.addSegment(segment.getDelegate());
            // Runs after any wrap, so the segment's length is added to the fresh event's estimate,
            // and its later values keep adding to this event.
            segment.setCheckinEvent(this);
        }

        /**
         * Protected so the time-zone subclass can put its offset back after the reset.
         */
        protected void wrap() {
            if (mContext == null) {
                if (mWrappedEventDelegates == null) {
                    mWrappedEventDelegates = new LinkedList<CheckinEventInterface>();
                }
                mWrappedEventDelegates.add(mEventDelegate);
            } else {
                mEventDelegate.publish(mContext.getContentResolver());
            }
            // Rebuilds from the stored header fields only, so key/value pairs set earlier through
            // setValue do not carry over to the new delegate.
            init(mSuperTag, mIdTag, mVersion, mTime);
        }

        /**
         * Queued wrapped parts go first, in wrap order, followed by the current delegate.
         */
        public void publish(ContentResolver contentResolver) {
            if (mWrappedEventDelegates != null) {
                for (CheckinEventInterface eventDelegate : mWrappedEventDelegates) {
                    delegatePublish(contentResolver, eventDelegate);
                }
            }
            delegatePublish(contentResolver, mEventDelegate);
        }

        /**
         * Catches and logs any Throwable, so one failing part does not stop the rest from
         * publishing.
         */
        private final void delegatePublish(ContentResolver contentResolver,
                CheckinEventInterface eventDelegate) {
            try {
                eventDelegate.publish(contentResolver);
            } catch (Throwable e) {
                Log.e(TAG, "publish", e);
            }
        }

        public void setValue(String key, int value)
                    throws IllegalArgumentException,
                           NullPointerException {
            setValue(key, String.valueOf(value));
        }

        public void setValue(String key, long value)
                    throws IllegalArgumentException,
                           NullPointerException {
            setValue(key, String.valueOf(value));
        }

        public void setValue(String key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            // Null key or value become the literal text "null", which is counted as 4 characters.
            if (key == null) key = "null";
            if (value == null) value = "null";
            mEventDelegate.setValue(key, value);
            // Adds the length of "key=value;": for "tz" and "-18000" that is 2 + 1 + 6 + 1 = 10.
            mLength += key.length() + 1 + value.length() + 1;
        }

        /**
         * Called by a segment once when it is attached, and again for each value it is given
         * afterwards.
         */
        private void addSegmentLength(int segmentLength) {
            mLength += segmentLength;
        }

        @Override
        public String toString() {
            return mEventDelegate.toString();
        }

        /**
         * Values take positions 1, 2, 3 and so on, which is the order a segment demands for
         * positional keys; ("x", 5, null) stores "5" at position 1 and "null" at position 2.
         */
        public final void appendPositionSegment(String id, Object... values) {
            int i = 1;
            MotoCareCheckinSegment segment =
                    new MotoCareCheckinSegment(id);
            for (Object o : values) {
                String s = (o == null ? "null" : o.toString());
                segment.setValue(i++, s);
            }
            addSegment(segment);
        }

        /**
         * Skips publishing while no segment has been added to the current delegate.
         */
        public final void publishSegments(ContentResolver contentResolver) {
            if (getSegmentCount() > 0) publish(contentResolver);
        }
    }

    public static final class MotoCareCheckinEventTz extends MotoCareCheckinEvent {
        /**
         * Stays -1 until the first addSegment(long, ...) records an offset.
         */
        private long mTzOffset = -1;

        public MotoCareCheckinEventTz(Context context, String superTag, String idTag,
                String version, long time) {
            super(context, superTag, idTag, version, time);
        }

        public MotoCareCheckinEventTz(Context context, String superTag, String idTag,
                String version) {
            super(context, superTag, idTag, version);
        }

        /**
         * The first offset is just stored on the current event. A different later offset wraps
         * first, so each event carries one offset: offsets 3600, 3600, 7200 put two segments in an
         * event with tz=3600 and the third in a new one with tz=7200.
         */
        public void addSegment(long segTz, MotoCareCheckinSegment segment) {
            if (segTz != mTzOffset) {
                // Calls the base wrap() directly so the overriding wrap() does not write the old
                // offset into the new event before the new one is set.
                if (mTzOffset != -1) super.wrap();
                mTzOffset = segTz;
                setValue("tz", mTzOffset);
            }
            addSegment(segment);
        }

        /**
         * A wrap at the length limit starts a fresh event, which carries the current offset too.
         */
        @Override
        protected void wrap() {
            // super.wrap() swaps in the new delegate first, so the following setValue lands in the
            // fresh event.
            super.wrap();
            setValue("tz", mTzOffset);
        }

    }

    public static class MotoCareCheckinSegment {
        private CheckinSegmentInterface mSegmentDelegate;
        /**
         * Null until the segment is added to an event; from then on length changes are forwarded
         * to that event.
         */
        private MotoCareCheckinEvent mCheckinEvent;
        /**
         * Estimated characters of this segment's text, starting from its id, "ID=", the separator
         * and the wrap.
         */
        private int mLength;
        /**
         * Number of positional values set so far.
         */
        private int mPosition;

        public MotoCareCheckinSegment(String id) {
            if (!CHECKIN_TO_LOGCAT) {
                mSegmentDelegate = new MotorolaCheckinSegmentInterface(id);
            } else {
                mSegmentDelegate = new StringSegmentInterface(id);
            }
            // For id "m" this starts at 1 + 4 + 2 = 7.
            mLength = id.length() + 4           // ID=%s;
                    + 2;                        // segment wrap;
        }

        private CheckinSegmentInterface getDelegate() {
            return mSegmentDelegate;
        }

        private int getLength() {
            return mLength;
        }

        public void setValue(int key, int value)
                    throws IllegalArgumentException,
                           NullPointerException {
            setValue(key, String.valueOf(value));
        }

        public void setValue(int key, long value)
                    throws IllegalArgumentException,
                           NullPointerException {
            setValue(key, String.valueOf(value));
        }

        /**
         * Each positional value adds its length plus a separator. The first one subtracts 3
         * because the positional form drops "ID=". With id "m", setValue(1, "42") adds 0 and
         * setValue(2, "abc") adds 4, so the length goes 7, 7, 11.
         */
        public void setValue(int key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            int delta;
            if (value == null) value = "null";
            mSegmentDelegate.setValue(key, value);
            delta = value.length() + 1;
            if (mPosition++ == 0) {
                delta -= 3;
            }
            // The key must equal the new count (1 for the first call, then 2, and so on). Any
            // other key throws after the delegate has already taken the value, and the delta is
            // not counted.
            if (key != mPosition) throw new RuntimeException("Position support is limited");
            mLength += delta;
            if (mCheckinEvent != null) {
                mCheckinEvent.addSegmentLength(delta);
            }
        }

        public void setValue(String key, int value)
                    throws IllegalArgumentException,
                           NullPointerException {
            setValue(key, String.valueOf(value));
        }

        public void setValue(String key, long value)
                    throws IllegalArgumentException,
                           NullPointerException {
            setValue(key, String.valueOf(value));
        }

        public void setValue(String key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            if (value == null) value = "null";
            mSegmentDelegate.setValue(key, value);
            // Adds "key=value;" as in the event's own setValue. Unlike the event version, the key
            // is used as given.
            int delta = key.length() + 1 + value.length() + 1;
            mLength += delta;
            if (mCheckinEvent != null) {
                mCheckinEvent.addSegmentLength(delta);
            }
        }

        /**
         * Called from the event's addSegment. It adds everything set so far in one step; later
         * values are forwarded one by one by setValue.
         */
        private void setCheckinEvent(MotoCareCheckinEvent checkinEvent) {
            mCheckinEvent = checkinEvent;
            mCheckinEvent.addSegmentLength(mLength);
        }

        @Override
        public String toString() {
            return mSegmentDelegate.toString();
        }

    }

    /**
     * Wraps the checkin library's CheckinEvent behind the event interface.
     */
    private static class MotorolaCheckinEventInterface
                implements CheckinEventInterface {

        private CheckinEvent mEventDelegate;

        MotorolaCheckinEventInterface(String superTag, String idTag, String version,
                long time) {
            mEventDelegate =
                    new CheckinEvent(superTag, idTag, version, time);
        }

        public void addSegment(CheckinSegmentInterface segment)
                throws IllegalArgumentException {
            // Requires the segment to be the library-backed kind, matching this event's delegate
            // type.
            mEventDelegate
                    .addSegment(((MotorolaCheckinSegmentInterface)segment).getDelegate());
        }

        public void publish(ContentResolver contentResolver) {
            // Publish errors are caught and logged here as well as by the caller.
            try {
                mEventDelegate.publish(contentResolver);
            } catch (Throwable e) {
                Log.e(TAG, "publish", e);
            }
        }

        public void setValue(String key, String value)
        throws IllegalArgumentException, NullPointerException {
            mEventDelegate.setValue(key, value);
        }
    }

    /**
     * Wraps the checkin library's CheckinSegment so it can be handed to the library event.
     */
    private static class MotorolaCheckinSegmentInterface
                implements CheckinSegmentInterface {

        private CheckinSegment mSegmentDelegate;

        public MotorolaCheckinSegmentInterface(String id) {
            mSegmentDelegate = new CheckinSegment(id);
        }

        public void setValue(int key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            mSegmentDelegate.setValue(key, value);
        }

        public void setValue(String key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            mSegmentDelegate.setValue(key, value);
        }

        private CheckinSegment getDelegate() {
            return mSegmentDelegate;
        }
    }

    /**
     * Builds the segment text in memory, in the form "[ID=id;k=v;...]".
     */
    static class StringSegmentInterface
                implements CheckinSegmentInterface {

        StringBuilder mSb;
        boolean mPositionBased;

        public StringSegmentInterface(String id) {
            mSb = new StringBuilder("[ID=").append(id).append(';');
        }

        public void setValue(int key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            // The first positional value removes "ID=" so the id stands alone. The int key is
            // ignored and call order sets the position: id "m" with values "42" and "abc" gives
            // "[m;42;abc;]".
            if (!mPositionBased) {
                mPositionBased = true;
                // Remove "ID="
                mSb.delete(1, 4);
            }
            mSb.append(value).append(';');
        }

        public void setValue(String key, String value)
                    throws IllegalArgumentException,
                           NullPointerException {
            mSb.append(key).append('=').append(value).append(';');
        }

        @Override
        public String toString() {
            // Appends ']' to a copy, so the builder stays open for more values and toString can be
            // called repeatedly.
            return new StringBuilder(mSb).append(']').toString();
        }
    }

    /**
     * Builds the event text as "superTag: [ID=id;ver=v;time=t;k=v;...]" followed by each segment's
     * text in the order added.
     */
    private static class StringEventInterface implements CheckinEventInterface {
        StringBuilder mSb;
        ArrayList<StringSegmentInterface> mSegments;

        StringEventInterface(String superTag, String idTag, String version,
                long time) {
            // The time is written as its decimal millisecond value, the same digits the length
            // estimate counts.
            mSb = new StringBuilder(superTag + ": [ID=" + idTag + ";ver="
                    + version + ";time=" + time + ";");
            mSegments = new ArrayList<StringSegmentInterface>();

        }

        public void addSegment(CheckinSegmentInterface segment)
                throws IllegalArgumentException {
            // Requires the segment to be the string kind built under the same CHECKIN_TO_LOGCAT
            // setting.
            mSegments.add((StringSegmentInterface) segment);
        }

        public void publish(ContentResolver contentResolver) {
            // Ignores the resolver and writes the whole event text to the log at info level.
            Log.i(TAG, toString());
        }

        public void setValue(String key, String value)
                throws IllegalArgumentException, NullPointerException {
            mSb.append(key).append('=').append(value).append(';');
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(mSb).append(']');
            for (StringSegmentInterface ssi : mSegments) {
                result.append(ssi.toString());
            }
            return result.toString();
        }
    }
}
