/*
 * Locates the battery nodes under sysfs and reads from them: getBatteryPath finds the power_supply
 * directory whose type is Battery, findBatteryLevelFile picks the level file from it or a fixed
 * charge_counter path, getCurrentBatteryLevel turns that file's first line into a percentage, and
 * collectBatteryStats returns the directory's uevent text. The found directory and level file are
 * cached in static fields after the first success, so later calls skip the search; failed searches
 * are not cached and repeat on each call.
 */
package com.motorola.motocare.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.Normalizer;

public class BatteryUtils
{

    private static final String TAG = "MC_" + BatteryUtils.class.getSimpleName();

    /**
     * Path of the first existing candidate level file; once set, findBatteryLevelFile returns a
     * new File for it without checking existence again.
     */
    private static String sBatteryFile = null;
    /**
     * Cached battery directory from getBatteryPath; null until a directory with type Battery is
     * found.
     */
    private static String sBatteryPath = null ;

    /**
     * Searches for the battery level file
     * Stores the current battery level file path to be used for the static side of the system
     * @return current battery level experimentally found file
     */
    public static final File findBatteryLevelFile()
    {
        if (sBatteryFile == null)
        {
            File currentBatteryLevelFile = null;
            String capacity = getBatteryPath() + "/capacity";
            // Order is important
            String[] paths = new String[] { "/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter"
                    , "" // place holder, replaced below
                    };
            // The capacity file under the found battery directory is the fallback, tried only if
            // the charge_counter path does not exist.
            paths[paths.length-1] = capacity;

            for (String path : paths)
            {
                currentBatteryLevelFile = new File(path);

                if (currentBatteryLevelFile.exists())
                {
                    sBatteryFile = path;
                    break;
                }
                else
                {
                    currentBatteryLevelFile = null;
                }
            }
            if (null == sBatteryFile)
            {
                Log.e(TAG, "No BatteryLevelFile found.");
            }
            // When no candidate exists the loop resets the variable each time, so null is returned
            // and getCurrentBatteryLevel reports -1.
            return currentBatteryLevelFile;
        }
        else
        {
            return new File(sBatteryFile);
        }

    }

    /**
     * gets the battery level from experimentally found file
     *
     * @return battery level or -1 if there's no battery support
     */
    public static final int getCurrentBatteryLevel()
    {
        int currentLevel = -1;
        final File currentBatteryLevelFile = findBatteryLevelFile();
        if ( currentBatteryLevelFile != null)
        {
            try
            {
                // A missing file ends up in the catch below and yields -1; read or parse failures
                // inside readBatteryLevel also yield -1.
                currentLevel = readBatteryLevel(currentBatteryLevelFile);
            }
            catch (final FileNotFoundException e)
            {
                Log.e(TAG, "Batt level", e);
            }
        }
        return currentLevel;
    }

    /**
     * gets battery uevent file content
     *
     * @return battery uevent or null if battery is not supported
     */
    public static String collectBatteryStats()
    {
        String path = getBatteryPath();
        if (path != null)
        {
            String ueventPath = path + "/uevent";
            // At most 25 lines are read; e.g. a 30-line uevent returns its first 25 lines, each
            // ending in a newline. A missing or empty file leaves mResult null, so null is
            // returned.
            LineReader<String> lineReader = new LineReader<String>(ueventPath,25)
            {
                StringBuilder sb = new StringBuilder();
                @Override
                protected int processLine(String line)
                {
                    if (line != null)
                    {
                        sb.append(line+"\n");
                        mResult = sb.toString();
                        // Returning 1 keeps the reader going until end of file or the line limit.
                        return 1;
                    }
                    return 0;
                }
            };
            return lineReader.invoke();
        }
        return null;
    }

    /**
     * Gets the battery path for this device
     * @return battery path
     */
    public static String getBatteryPath()
    {
        if ( sBatteryPath != null)
        {
            return sBatteryPath;
        }
        File sys = new File("/sys/class/power_supply");
        // listFiles returns null when the directory is missing or unreadable; entry order is not
        // guaranteed, so with several Battery entries the first one listed wins.
        File[] dirs = sys.listFiles();
        if (dirs == null)
        {
            return null;
        }
        for (int i = 0; i < dirs.length; i++)
        {
            FileReader typeReader = null;
            BufferedReader input = null;

            try
            {
                String typePath = dirs[i].getPath() + "/type";

                typeReader = new FileReader(typePath);
                input = new BufferedReader(typeReader);

                String type = input.readLine();
                // Only the first line of each type file is compared, exactly and case-sensitively;
                // entries without a readable type file are skipped.
                if (type != null && type.equals("Battery"))
                {
                    sBatteryPath = dirs[i].getPath();
                    return sBatteryPath;
                }
            }
            catch (final FileNotFoundException e)
            {
                // do nothing
            } catch (final IOException e) {
                // do nothing
            }
            catch (final Exception e)
            {
                // do nothing
            }
            finally
            {
                if (input != null)
                {
                    try
                    {
                        input.close();
                    } catch (final Exception e2)
                    {
                        // do nothing
                    }
                }
                if (typeReader != null)
                {
                    try
                    {
                        typeReader.close();
                    } catch (final Exception e2)
                    {
                        // do nothing
                    }
                }
            }
        }
        return null;

    }

    /**
     * Reads the battery with the indicated path
     * @param pathToReadFile -> the path where the readFile is located
     * @return battery level
     * @throws FileNotFoundException if the battery level file is missing
     */
    private static int readBatteryLevel(final File pathToReadFile)
            throws FileNotFoundException
    {
        FileReader fr = null;
        BufferedReader br = null;
        String line = null;
        int ret = -1;

        try
        {
            fr = new FileReader(pathToReadFile);
            br = new BufferedReader(fr);

            line = br.readLine();

            if (line != null)
            {
                // The line is NFKC-normalized before parsing; e.g. "87" gives 87 and "120" is
                // capped to 100, while a line that fails to parse is caught below, leaving -1.
                ret = Integer.parseInt(Normalizer.normalize(line, Normalizer.Form.NFKC));
                if (ret > 100)
                {
                    ret = 100;
                }
            }
        }
        catch (final FileNotFoundException e)
        {
            // Only a missing file is passed on to the caller; other failures are swallowed and
            // return -1.
            throw e;
        } catch (final IOException e) {
            // do nothing
        }
        catch (final Exception e)
        {
            // do nothing
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                } catch (final Exception e2)
                {
                    // do nothing
                }
            }
            if (fr != null)
            {
                try
                {
                    fr.close();
                } catch (final Exception e2)
                {
                    // do nothing
                }
            }
        }

        return ret;
    }
}
