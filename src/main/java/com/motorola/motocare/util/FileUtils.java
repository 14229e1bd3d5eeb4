package com.motorola.motocare.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File utilities
 */
public final class FileUtils {

    private static final String TAG = "MC_" + FileUtils.class.getSimpleName();
    

    /**
     * Closes a file in safe mode
     *
     * @param file To be closed file
     */
    public static final void safeClose(final Closeable file) {
        // Accepts null, and close failures are ignored.
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
            }
        }
    }
    
    
    /**
     * Find a pattern from a file
     * 
     * @param filePath file path
     * @param pattern to search
     * @return the first found match of the pattern in the file
     */
    public static final String getPatternFromFile(final String filePath, final String pattern) {
        BufferedReader reader = null;
        // Compiled outside the try, so an invalid pattern throws to the caller.
        Pattern compiledPattern = Pattern.compile(pattern);
        String foundValue = null;

        try {
            reader = new BufferedReader(new FileReader(filePath));

            String line = null;
            while ((line = reader.readLine()) != null) {
                Matcher m = compiledPattern.matcher(line);
                if (m.find()) {
                    // The pattern needs a capturing group. Without one, group(1) throws, which is
                    // caught, and the result is null.
                    foundValue = m.group(1);
                    break;
                }
            }
        } catch (Exception e1) {
            // DO NOTHING
        }
        safeClose(reader);

        return foundValue;
    }    
}
