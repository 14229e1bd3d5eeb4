package com.motorola.motocare.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * This class is the base class for reading a line at a time from a file.
 *
 * @param <T> is the subclass of an object that is expected to be returned
 * from the invoke() method call.
 */
public abstract class LineReader<T> {

    private static final String TAG = "MC_" + LineReader.class.getSimpleName();

    private BufferedReader mReader;
    private long mLinesLeft;

    protected T mResult;

    /**
     * Instantiate a new LineReader on a file.
     *
     * @param filename the name of the file to read from.
     * @param maxLines the maximum line that this will read from the file.
     * -1 means to read through to the end of the file.
     */
    public LineReader(final String filename, final long maxLines) {

        // If opening fails, mReader stays null and invoke returns null without calling
        // processLine.
        try {
            mReader = new BufferedReader(new FileReader(filename));
        } catch (Exception e) {
            Log.e(TAG, "Error opening " + filename, e);
        }

        mLinesLeft = maxLines;
    }

    /**
     * Reads the file line by line, passing each line to processLine().<br>
     * NOTE: Result will be null and Exception will be logged if file is not found.
     *
     * @return the result set by processLine(), or null on invalid file
     */
    public T invoke() {

        if (mReader != null) {

            String line;
            try {
                // -1 means no limit; any other value of zero or less reads nothing. With
                // post-decrement, maxLines 1 reads exactly one line.
                while ((mLinesLeft == -1) || (mLinesLeft--) > 0) {
                    line = mReader.readLine();
                    // End of file or a 0 from processLine stops reading.
                    if ((line == null) || (processLine(line) == 0)) {
                        break;
                    }
                }
            } catch (Exception e) {
                // After a read error, whatever mResult already holds is returned.
                Log.e(TAG, "Read Error", e);
            }

            try {
                // Each instance is single use. A second invoke reads a closed reader, logs an
                // error and returns the earlier result.
                mReader.close();
            } catch (Exception e) {
                Log.e(TAG, "Close Error", e);
            }
        }

        return mResult;
    }

    /**
     * Method to override allowing customization of what to do with each line.
     *
     * @param line that was just read from the input.
     *
     * @return 0 if this is to stop all processing, 1 to continue.
     */
    protected abstract int processLine(String line);

    /**
     * gets the first line of a file in the style of a "cat" command, i.e.
     * maxLines = 1
     *
     * @param filePath the abs. path to the file
     * @return string first line of the file
     *         "" on missing file
     */
    public static String firstLineReader(final String filePath) {
        // Appending into a builder makes a missing or empty file return "" rather than null.
        final StringBuilder firstLine = new StringBuilder("");

        new LineReader<String>(filePath, 1) {
            @Override
            protected int processLine(String line) {
                mResult = line;
                firstLine.append(mResult);
                // Returning 0 stops after the first line, which maxLines of 1 already enforces.
                return 0;
            }

        }.invoke();

        return firstLine.toString();
    }
}
