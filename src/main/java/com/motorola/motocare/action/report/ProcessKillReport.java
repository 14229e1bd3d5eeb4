/*
 * Reads the process-kill trigger rows in id order and turns each Activity Manager kill,
 * low-memory-killer kill and OOM kill into an event segment. It also folds every row into
 * per-interval counters, which are published as one summary event whenever the interval detector
 * reports a new interval. The low-memory-killer thresholds come from sysfs and /proc/meminfo in
 * readMemoryConfiguration, which must run before the rows are read because the summaries are keyed
 * by those thresholds. Four restart helpers persist, per output kind, the last published id and
 * the id to resume from, so the next run skips rows already checked in. Bad rows are logged
 * through an error reporter that stops after three messages.
 */
package com.motorola.motocare.action.report;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.motocare.util.DbIterator.TriggerIterator;
import com.motorola.motocare.util.FileUtils;
import com.motorola.motocare.util.MotoCareCheckin.MotoCareCheckinEvent;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.ReportHelper.ReportRestartHelper;
import com.motorola.motocare.util.TimeUtils.IntervalChangeDetector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports Activity Manager and LowMemoryKiller as well as direct page allocations
 * with OutOfMemory (OOM) killer interaction counter.
 */
public final class ProcessKillReport extends Report {

    private static final String TAG = "MC_" + ProcessKillReport.class.getSimpleName();

    /**
     * Shared by every call on this instance, so at most three error lines are logged over the
     * object's whole life, not per run.
     */
    ReportInitialErrors mError = new ReportInitialErrors();

    /**
     * Set only when SwapTotal in /proc/meminfo is above zero and never reset, so it stays true for
     * later runs on the same instance; while it is false, a swapfree of 0 is rewritten to -1.
     */
    private boolean mSwapEnabled;
    /**
     * Minfree values from sysfs in pages, one per adj entry in the same order; they are shifted
     * left by two to get kB wherever they are used as summary keys.
     */
    private long[] mCacheThresholdPages;
    /**
     * Swapfree thresholds in pages, set only when the swapfree list has as many entries as
     * minfree; while null, the swap summary segments and swap counting are left out.
     */
    private long[] mSwapFreeThresholdPages;
    /**
     * Maps each configured adj value to its position in the threshold arrays; null when adj or
     * minfree could not be read or their lengths differ, which turns off LMK summary counting.
     */
    private TreeMap<Integer, Integer> mAdjToIndexMap;

    /**
     * Creates a new instance
     *
     * @param context application context; must not be {@code null}.
     */
    protected ProcessKillReport(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void report() {
        // Per-interval counters: kills per reason, LMK kills per cache threshold and per swapfree
        // threshold (keys in kB), and OOM kills per order value; all are cleared each time an
        // interval ends.
        ObjectCounter<String> amKillSummary = new ObjectCounter<String>();
        ObjectCounter<Long> lmkCacheKbSummary = new ObjectCounter<Long>();
        ObjectCounter<Long> lmkSwapKbFreeSummary = new ObjectCounter<Long>();
        ObjectCounter<Long> oomOrderSummary = new ObjectCounter<Long>();
        IntervalChangeDetector detector;
        // Case 0 is the one taken, giving interval boundaries every hour in milliseconds, which
        // matches the "i" value of 3600 seconds written into each summary.
        switch (0) {
            case 0:
                detector = new IntervalChangeDetector.MilliSecondsIntervalDetector(DateUtils.HOUR_IN_MILLIS);
                break;
            case 1:
                detector = new IntervalChangeDetector.DayBasedIntervalDetector(3600);
                break;
            default:
                return;
        }

        //restart information from past invocation
        ReportRestartHelper reportRestartHelperDaily = new ReportRestartHelper(this, "ProcessKillDaily");
        ReportRestartHelper reportRestartHelperLmk = new ReportRestartHelper(this, "ProcessKillLmk");
        ReportRestartHelper reportRestartHelperOom = new ReportRestartHelper(this, "ProcessKillOom");
        ReportRestartHelper reportRestartHelperAmKill =
            new ReportRestartHelper(this, "ProcessKillAmKill");

        // Each helper keeps two ids under its own name: the highest id already published, used
        // below to skip rows, and the id the next query may start from.
        long reportedDailySummaryId = reportRestartHelperDaily.getSavedReportedId();
        long restartDailySummaryId = reportRestartHelperDaily.getSavedRestartId();
        long reportedLmkEventId = reportRestartHelperLmk.getSavedReportedId();
        long restartLmkEventId = reportRestartHelperLmk.getSavedRestartId();
        long reportedOomEventId = reportRestartHelperOom.getSavedReportedId();
        long restartOomEventId = reportRestartHelperOom.getSavedRestartId();
        long reportedAmKillEventId = reportRestartHelperAmKill.getSavedReportedId();
        long restartAmKillEventId = reportRestartHelperAmKill.getSavedRestartId();

        // Assign default
        long readReportedDailySummaryId = -1L;
        // -1 means "not advanced in this run"; after the loop any value still -1 falls back to the
        // saved one.
        long readRestartDailySummaryId = -1L;
        long readReportedLmkEventId = -1L;
        long readRestartLmkEventId = -1L;
        long readReportedOomEventId = -1L;
        long readRestartOomEventId = -1L;
        long readReportedAmKillEventId = -1L;
        long readRestartAmKillEventId = -1L;

        // Must run before the loop, because the adj map and threshold arrays it fills decide which
        // LMK kills are counted and which summary segments exist.
        readMemoryConfiguration();

        // An iterable, closeable wrapper over the trigger rows
        TriggerIterator triggerIterator = null;
        try {
            HashMap<String, String> stateMap = new HashMap<String, String>();
            long sharedKillCount = 0;
            ContentResolver cResolver = mContext.getContentResolver();

            // Reading resumes from the smallest restart id so every output kind sees the rows it
            // still needs, and each kind skips older rows through its own reported id. Example:
            // restart ids 120, 95, 130 and 110 give "triggerId >= 95 AND trigger =
            // 'ProcessKillTrigger'"; if any id is still -1, the minimum is -1 and the whole table
            // is read.
            long minRestartId = Math.min(Math.min(Math.min(restartDailySummaryId, restartLmkEventId),
                    restartOomEventId), restartAmKillEventId);
            // This is a Cursor wrapper will loop over the whole table
            triggerIterator = new TriggerIterator(TAG, mContext,
                    new String[] { "triggerId", "timestamp", "triggerState" },
                    ((minRestartId != -1L) ? ("triggerId" + " >= " + minRestartId
                      + " AND ") : "") + "trigger" + " = '"
                       + "ProcessKillTrigger" + "'");
            // Together with lastRememberedState, this drops a row whose timestamp and state both
            // equal the previous kept row, so a repeated trigger is neither published nor counted
            // twice; a null state is skipped without touching the detector or the counters.
            long lastRememberedTimeMs = -1;
            String lastRememberedState = "INVALID";
            long currentDailySummaryIntervalTime = -1;
            // Prepare the checkin events ahead, so they are always published
            final long now = System.currentTimeMillis();
            MotoCareCheckinEvent amKillCce = new MotoCareCheckinEvent(mContext,
                    "MOT_DEVICE_STATS_MEM_E", "AMK_E", "0.3", now);
            MotoCareCheckinEvent lmkCce = new MotoCareCheckinEvent(mContext,
                    "MOT_DEVICE_STATS_MEM_E", "LMK_E", "0.3", now);
            MotoCareCheckinEvent oomCce = new MotoCareCheckinEvent(mContext,
                    "MOT_DEVICE_STATS_MEM_E", "OOM_E", "0.3", now);
            // The segments -- or none -- are appended below
            for (Cursor cursor : triggerIterator) {
                long triggerId = cursor.getLong(0);
                long rememberedTimeMs = cursor.getLong(1);
                String state = cursor.getString(2);
                if (state != null && (lastRememberedTimeMs != rememberedTimeMs ||
                        !state.equals(lastRememberedState))) {
                    // new time or new state
                    lastRememberedTimeMs = rememberedTimeMs;
                    lastRememberedState = state;

                    // When the detector reports a new interval, the counters hold only rows before
                    // this one, so they are published as the summary of the finished interval and
                    // cleared; this row's own event is counted afterwards into the new interval.
                    if (detector.setTime(rememberedTimeMs)) {
                        // Summaries ending at or below the saved reported id went out in an
                        // earlier run, so they are rebuilt but not published; the counters are
                        // still cleared so the next interval starts from zero.
                        if (triggerId > reportedDailySummaryId) {
                            // last event's interval
                            currentDailySummaryIntervalTime =
                                detector.getLastIntervalStartTimeMs();
                            MotoCareCheckinEvent summaryCce = new MotoCareCheckinEvent(mContext,
                                    "MOT_DEVICE_STATS_MEM_S", "Summary",
                                    "0.3", currentDailySummaryIntervalTime);
                            // type Daily summary
                            summaryCce.setValue("t", 0);
                            // interval in seconds
                            summaryCce.setValue("i", 3600);
                            // One "ar" segment per kill reason with its count in the finished
                            // interval.
                            for (Map.Entry<String, Integer> entry : amKillSummary.entrySet()) {
                                summaryCce.appendPositionSegment(
                                        "ar", entry.getKey(), entry.getValue());
                            }
                            // Every configured threshold yields a segment, zero counts included,
                            // so positions line up with the threshold arrays.
                            addLongArraySegment(summaryCce, "lc", lmkCacheKbSummary,
                                    mCacheThresholdPages);
                            addLongArraySegment(summaryCce, "ls", lmkSwapKbFreeSummary,
                                    mSwapFreeThresholdPages);
                            for (Map.Entry<Long, Integer> entry : oomOrderSummary.entrySet()) {
                                summaryCce.appendPositionSegment(
                                        "oo", entry.getKey(), entry.getValue());
                            }
                            if (0 < sharedKillCount) {
                                summaryCce.appendPositionSegment("os", sharedKillCount);
                            }
                            // publish at once
                            summaryCce.publish(cResolver);
                            // The restart id is the row that opened the new interval, not the one
                            // after it, so a later run that resumes here recounts that interval
                            // from its first row; counts of the interval still open when the rows
                            // run out are not published in this run.
                            if (triggerId > readRestartDailySummaryId) {
                                // remember for later
                                readRestartDailySummaryId = triggerId;
                            }
                            if (triggerId > readReportedDailySummaryId) {
                                // save new read id
                                readReportedDailySummaryId = triggerId;
                            }
                        }
                        // clear summary numbers
                        amKillSummary.clear();
                        lmkCacheKbSummary.clear();
                        lmkSwapKbFreeSummary.clear();
                        oomOrderSummary.clear();
                        sharedKillCount = 0;
                    }

                    // The state text is split into key/value pairs, and "event" selects the kind
                    // of kill handled below.
                    MotoCareTextUtils.fillKeyValues(state, stateMap);
                    String event = stateMap.get("event");
                    // A row whose number does not parse is skipped, so the rows around it are
                    // still published.
                    try {
                        if (null == event) {
                            // unknown
                        } else if (event.equals("am_kill")) {
                            String reason = stateMap.get("reason");
                            // Only rows above the saved reported id become segments, and the
                            // restart id is set one past the row because the row is fully
                            // published for this kind. The reason is counted for every row,
                            // published or not, because the interval is rebuilt from its start.
                            if (triggerId > reportedAmKillEventId) {
                                amKillCce.appendPositionSegment("e", rememberedTimeMs,
                                        stateMap.get("process"), stateMap.get("selectadj"), reason);
                                if (triggerId > readReportedAmKillEventId) {
                                    // save new read id
                                    readReportedAmKillEventId = triggerId;
                                }
                                if (triggerId + 1 > readRestartAmKillEventId) {
                                    // remember for later
                                    readRestartAmKillEventId = triggerId + 1;
                                }
                            }
                            amKillSummary.increment(reason);
                        } else if (event.equals("lmk_kill")) {
                            String minAdjStr = stateMap.get("minadj");
                            String cacheStr = stateMap.get("cache");
                            // Long.valueOf throws NumberFormatException for a missing or
                            // non-numeric swapfree, which drops this row's segment and counts
                            // through the catch below.
                            long swapfreeNumber = Long.valueOf(stateMap.get("swapfree"));
                            if (swapfreeNumber == 0 && mSwapEnabled == false) {
                                swapfreeNumber = -1; // Special value to show swap is disabled
                            }
                            // Same scheme as am_kill: a segment only above the reported id, and a
                            // restart id one past the row.
                            if (triggerId > reportedLmkEventId) {
                                lmkCce.appendPositionSegment(
                                        "e", rememberedTimeMs, stateMap.get("selectadj"),
                                        stateMap.get("size"), stateMap.get("process"),
                                        // thresholds
                                        minAdjStr,
                                        cacheStr,
                                        swapfreeNumber);
                                if (triggerId > readReportedLmkEventId) {
                                    // save new read id
                                    readReportedLmkEventId = triggerId;
                                }
                                if (triggerId + 1 > readRestartLmkEventId) {
                                    // remember for later
                                    readRestartLmkEventId = triggerId + 1;
                                }
                            }
                            // The segment is appended before this point, so a non-numeric minadj,
                            // which makes Integer.valueOf throw into the catch, still leaves the
                            // event published but uncounted. Example: adj "0,58,117" with minfree
                            // "1024,2048,4096" maps minadj 58 to index 1, whose threshold of 2048
                            // pages is 8192 kB.
                            if (mAdjToIndexMap != null) {
                                Integer adjIndex = mAdjToIndexMap.get(
                                        Integer.valueOf(minAdjStr));
                                if (null == adjIndex) {
                                    // invalid adj?
                                    mError.report("invalid ma=" + minAdjStr);
                                } else {
                                    // Cache and swapfree are counted separately, each against its
                                    // threshold at the same adj index; a swapfree of -1 from a
                                    // device without swap is below any threshold and so is
                                    // counted.
                                    updateLmkDailySummary(Long.valueOf(cacheStr),
                                            mCacheThresholdPages, adjIndex, lmkCacheKbSummary, "cache");
                                    updateLmkDailySummary(swapfreeNumber,
                                            mSwapFreeThresholdPages, adjIndex,
                                            lmkSwapKbFreeSummary, "swapfree");
                                }
                            }
                        } else if (event.equals("oom_kill")) {
                            String orderString = stateMap.get("order");
                            if (triggerId > reportedOomEventId) {
                                // Parsed only for rows that are published, so an older row with a
                                // bad swapfree still reaches the order count.
                                long swapfreeNumber = Long.valueOf(stateMap.get("swapfree"));
                                if (swapfreeNumber == 0 && mSwapEnabled == false) {
                                    swapfreeNumber = -1; // Special value to show swap is disabled
                                }
                                oomCce.appendPositionSegment("e", rememberedTimeMs, orderString,
                                        stateMap.get("oomscore"), stateMap.get("vmtotal"),
                                        stateMap.get("process"), swapfreeNumber,
                                        stateMap.get("anonrss"), stateMap.get("filerss"),
                                        stateMap.get("cache"), stateMap.get("victim"));
                                if (triggerId > readReportedOomEventId) {
                                    // save new read id
                                    readReportedOomEventId = triggerId;
                                }
                                if (triggerId + 1 > readRestartOomEventId) {
                                    // remember for later
                                    readRestartOomEventId = triggerId + 1;
                                }
                            }
                            // Counted for every row so the summary covers the whole interval. The
                            // order value must be numeric to be counted.
                            oomOrderSummary.increment(Long.valueOf(orderString));
                        } else if (event.equals("oom_kill_shared")) {
                            // only counted
                            ++sharedKillCount;
                        }
                    } catch (NumberFormatException e) {
                        // Goes through ReportInitialErrors, so only the first three bad rows of
                        // the instance's life are logged.
                        mError.report("invalid number in " + state);
                    }
                }
            }

            // Published after the loop so each event holds all segments collected in this run.
            amKillCce.publishSegments(cResolver);
            lmkCce.publishSegments(cResolver);
            oomCce.publishSegments(cResolver);
        } catch (Throwable e) {
        } finally {
            // Closes the trigger cursor on every path out of the try.
            FileUtils.safeClose(triggerIterator);
        }

        // A value still -1 means no row in this run moved it; keeping the saved value stops a run
        // that found nothing from sending the next query back to the start of the table.
        if (readRestartDailySummaryId == -1L) {
            readRestartDailySummaryId = restartDailySummaryId;
        }
        if (readReportedDailySummaryId == -1L) {
            readReportedDailySummaryId = reportedDailySummaryId;
        }
        if (readRestartLmkEventId == -1L) {
            readRestartLmkEventId = restartLmkEventId;
        }
        if (readReportedLmkEventId == -1L) {
            readReportedLmkEventId = reportedLmkEventId;
        }
        if (readRestartOomEventId == -1L) {
            readRestartOomEventId = restartOomEventId;
        }
        if (readReportedOomEventId == -1L) {
            readReportedOomEventId = reportedOomEventId;
        }
        if (readRestartAmKillEventId == -1L) {
            readRestartAmKillEventId = restartAmKillEventId;
        }
        if (readReportedAmKillEventId == -1L) {
            readReportedAmKillEventId = reportedAmKillEventId;
        }

        // Stored for the next run, whose query lower bound is the smallest of these restart ids.
        reportRestartHelperDaily.updateRestartPosition(
                readRestartDailySummaryId, readReportedDailySummaryId);
        reportRestartHelperLmk.updateRestartPosition(
                readRestartLmkEventId, readReportedLmkEventId);
        reportRestartHelperOom.updateRestartPosition(
                readRestartOomEventId, readReportedOomEventId);
        reportRestartHelperAmKill.updateRestartPosition(
                readRestartAmKillEventId, readReportedAmKillEventId);
    }

    /**
     * Reads the LMK tables from sysfs as comma-separated lists and SwapTotal from /proc/meminfo.
     * The adj map and cache thresholds are set only when adj and minfree both exist, are non-empty
     * and have equal lengths; swap thresholds also need a swapfree list of that length. Fields are
     * only assigned, never cleared, so a failed read keeps the values from an earlier call on this
     * instance.
     */
    private final void readMemoryConfiguration() {
        String[] adj = readCommaParameters("/sys/module/lowmemorykiller/parameters/adj");
        String[] minfree = readCommaParameters("/sys/module/lowmemorykiller/parameters/minfree");
        String[] swapfree = readCommaParameters("/sys/module/lowmemorykiller/parameters/swapfree");
        String swapTotal = FileUtils.getPatternFromFile("/proc/meminfo",
                "^SwapTotal:\\s++(-?\\d++)");
        if (swapTotal != null) {
            // Only a SwapTotal above 0 changes the flag; 0 or a negative value leaves it as it
            // was.
            if (Long.valueOf(swapTotal) > 0) {
                mSwapEnabled = true;
            }
        }
        if (adj == null || minfree == null || adj.length <= 0 ||
                adj.length !=minfree.length) {
            // No usable LMK configuration:
            // minfree must not be empty and must match the adj entries.
        } else {
            mAdjToIndexMap = new TreeMap<Integer, Integer>();
            long[] adjs = createLongArray(adj);
            for (int i = 0; i < adjs.length; ++i) {
                // Adj values are narrowed to int for the key; a repeated adj value keeps the later
                // index.
                mAdjToIndexMap.put((int)adjs[i], i);
            }
            mCacheThresholdPages = createLongArray(minfree);
            if (swapfree == null || minfree.length != swapfree.length) {
                // Failed to read swapfree array
            } else {
                mSwapFreeThresholdPages = createLongArray(swapfree);
            }
        }
    }

    /**
     * Parses each entry with Long.valueOf, so a blank or padded entry throws NumberFormatException
     * to the caller; an empty source gives an empty array.
     */
    private final long[] createLongArray(String []src) {
        long[] dst = new long[src.length];
        for (int i = 0; i < dst.length; ++i) {
            dst[i] = Long.valueOf(src[i]);
        }
        return dst;
    }

    /**
     * Only the first line is read and split on commas; a missing file, a read error or an empty
     * file all give null, and the reader is closed in each case.
     */
    private final String[] readCommaParameters(String path) {
        BufferedReader br = null;
        String[] arrayParams = null;
        try {
            br = new BufferedReader(new FileReader(path));
            String line = br.readLine();
            if (line != null) {
                arrayParams = line.split(",");
            }
        } catch (Exception e) {
        }
        FileUtils.safeClose(br);
        return arrayParams;
    }

    /**
     * Appends one segment per threshold, converting pages to kB with a left shift of two, so 2048
     * pages become 8192 kB. The count is looked up under the same kB key that
     * updateLmkDailySummary increments, and 0 is written when no kill hit that threshold; a null
     * array appends nothing.
     */
    private final void addLongArraySegment(MotoCareCheckinEvent cce, String prefix,
            ObjectCounter<Long> summary, long[] data) {
        if (null == data) {
            return;
        }
        for(long thresh: data) {
            // pages to kB
            long t = thresh << 2;
            Integer count = summary.get(t);
            if (null == count) {
                count = 0;
            }
            cce.appendPositionSegment(prefix, t, count);
        }
    }

    /**
     * Counts a kill under the kB threshold at the given index when the value is below it. Example:
     * a cache of 6000 against 2048 pages (8192 kB) increments key 8192. A value at or above the
     * threshold is only logged, and a null threshold array skips counting.
     */
    private final void updateLmkDailySummary(long value, long[] data,
            int index, ObjectCounter<Long> summaryData, String name) {
        if (null == data) {
            return;
        }
        long thresh = data[index];
        // pages to kB
        long t = thresh << 2;
        if (value < t) {
            summaryData.increment(t);
        } else {
            mError.report(name + " is above threshold " + value + " " + t);
        }
    }

    /**
     * Logs only the first three messages it receives and drops the rest, so many bad rows cannot
     * flood the log.
     */
    private static final class ReportInitialErrors {
        private int mTriesLeft = 3;
        private final void report(String msg) {
            if (mTriesLeft > 0) {
                --mTriesLeft;
                Log.e(TAG, msg);
            }
        }
    }

    /**
     * A HashMap used as a tally: increment starts an absent key at 1, and get returns null rather
     * than 0 for a key never seen, which addLongArraySegment turns into 0.
     */
    private static final class ObjectCounter<T> extends HashMap<T, Integer> {
        private final void increment(T object) {
            Integer i = get(object);
            put(object, (i == null) ? 1 : i + 1);
        }
    }
}
