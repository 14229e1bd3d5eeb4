package com.motorola.motocare.util;

import java.util.HashMap;
import java.util.Map;

/**
 * HwProperty represents an object with a keyed map of attributes<br>
 * Example:<br>
 * <code>
 * [buffers=1;clock=11895000;hampt=9;name=/dev/graphics/fb0;width=1280;height=720;refresh=59;dpi=320]
 * </code>
 * <br> where buffers, clock, hampt, name, width, height, refresh and dpi are the attributes
 */
public class HwProperty {
    private static final String TAG = "MC_" + HwProperty.class.getSimpleName();
    private String mName;
    private String mValue;

    /**
     * Instances are made only through newInstance.
     */
    private HwProperty(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * @param key  well known attribute name designated to each property
     * @param value property value
     * @return a new HwProperty instance built out of given parameters
     */
    public static HwProperty newInstance(String key, String value) {
        return new HwProperty(key, value);
    }

    public String getName() {
        return mName;
    }

    /**
     * Retrieve property attributes as {@link Map}<br>
     * @return a new Map instance with attributes parsed out of property attributes as string. The map is empty if there
     *         are no attributes present for this property.
     */
    public Map<String, String> getAttributes() {
        // The value is parsed again on every call into a fresh map, so edits to the returned map
        // never change this property.
        Map<String, String> attrs = new HashMap<String, String>();
        MotoCareTextUtils.fillKeyValues(mValue, attrs, ";");
        return attrs;
    }

    @Override
    public String toString() {
        // Gives e.g. "[ID=fb0;buffers=1;dpi=320]" for name "fb0" and value "buffers=1;dpi=320".
        return "[" + "ID=" + mName + ";" + mValue + "]";
    }
}
