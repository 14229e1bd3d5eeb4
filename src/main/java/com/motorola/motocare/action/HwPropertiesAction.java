package com.motorola.motocare.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.motocare.action.report.HwPropertiesReport;
import com.motorola.motocare.util.BackgroundReceiver;
import com.motorola.motocare.util.HwProperty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * Checks in the hardware revision files found in /data/hardware_revisions as one report. Nothing
 * is sent when no file qualifies.
 */
public class HwPropertiesAction extends BackgroundReceiver {

    private static final String TAG = "MC_" + HwPropertiesAction.class.getSimpleName();

    @Override
    public void onReceiveImpl(Context context, Intent intent, long timeStamp) {
        if (intent != null) {
            List<HwProperty> hwProps = getHwProperties();
            // A null list means the directory is absent or unreadable, or no file passed the
            // revision check.
            if (hwProps != null && !hwProps.isEmpty()) {
                HwPropertiesReport report = new HwPropertiesReport(context, hwProps);
                report.report();
            } else
                Log.e(TAG, "The checkin ignored since hardware profile data not available!");
        }
    }

    private List<HwProperty> getHwProperties() {
        List<HwProperty> result = null;
        File fileDir = new File("/data/hardware_revisions");
        if (fileDir.exists()) {
            File[] fileList = fileDir.listFiles();
            if (fileList == null)
                return result;
            for (File file : fileList) {
                if (file.isFile()) {
                    HwProperty hwProp = getHwProperty(file);
                    if (hwProp != null) {
                        // The list is created only when the first property is found, so a null
                        // result means none were found.
                        if (result == null)
                            result = new LinkedList<HwProperty>();
                        result.add(hwProp);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null unless the file can be read and its first line, after trimming, starts with
     * MOTHREV. Later lines are trimmed and each is followed by ';'. For example, "MOTHREV", " a ",
     * "b" gives "a;b;". An empty file yields a property with an empty value.
     */
    private HwProperty getHwProperty(File file) {
        Scanner scanner = null;
        boolean isFirstLine = true;
        String name = file.getName();
        StringBuilder value = new StringBuilder();
        try {
            scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (isFirstLine) {
                    if (isHwRevisionFile(line)) {
                        isFirstLine = false;
                    } else {
                        return null; // not a hardware revision file
                    }
                } else {
                    value.append(line.trim()).append(';');
                }
            }
            return HwProperty.newInstance(name, value.toString());
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getHwProperty(): File " + name + " is not found!");
        } catch (IOException e) {
            Log.e(TAG, "getHwProperty(): Failed to read file " + name + " !");
        } catch (Exception e) {
            Log.e(TAG, "getHwProperty(): Exception reading file " + name + ": " + e);
        } finally {
            if (scanner != null)
                scanner.close();
        }
        // Reached only after a caught exception: a file that could not be read is not reported.
        return null;
    }

    private boolean isHwRevisionFile(String firstLine) {
        return firstLine.trim().startsWith("MOTHREV");
    }
}
