package com.motorola.motocare.util;

import android.os.StatFs;

/**
 * Sizes of the filesystem that holds a path, read once when the object is built.
 */
public class FileSystemStats {
    /**
     * Size of the filesystem, in bytes.
     */
    public final long mTotalSize;
    /**
     * Bytes free to an ordinary application, in bytes (blocks reserved for root are left out).
     */
    public final long mAvailableSize;

    /**
     * @param path any path on the filesystem to measure
     * @throws IllegalArgumentException when the path cannot be stat'ed
     */
    public FileSystemStats(String path) {
        StatFs stat = new StatFs(path);
        mTotalSize = stat.getTotalBytes();
        mAvailableSize = stat.getAvailableBytes();
    }

    /**
     * Reads a whole (small) file, such as a sysfs stat file, with its leading and trailing white
     * space removed. Lines are joined with '\n'.
     *
     * @param path the abs. path to the file
     * @return the file's text, or null when the file cannot be read or is empty
     */
    public static String readFile(final String path) {
        StringBuilder text = new LineReader<StringBuilder>(path, -1) {
            @Override
            protected int processLine(String line) {
                if (mResult == null) {
                    mResult = new StringBuilder();
                }
                mResult.append(line).append('\n');
                return 1;
            }
        }.invoke();
        return (text == null) ? null : text.toString().trim();
    }
}
