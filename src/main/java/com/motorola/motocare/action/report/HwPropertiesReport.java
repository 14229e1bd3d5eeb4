/*
 * Turns a list of hardware properties into one checkin event tagged HwProps under
 * MOT_DEVICE_STATS_L3 and publishes it through the content resolver. Each property becomes a
 * segment whose id is its name in upper case and whose values are its attributes.
 */
package com.motorola.motocare.action.report;

import android.content.Context;

import com.motorola.motocare.util.HwProperty;
import com.motorola.motocare.util.MotoCareCheckin;

import java.util.List;
import java.util.Map;

public class HwPropertiesReport {

    private static final String TAG = "MC_" + HwPropertiesReport.class.getSimpleName();

    private Context mContext;
    private List<HwProperty> mHwProps;

    public HwPropertiesReport(Context context, List<HwProperty> hwProps) {
        mContext = context;
        mHwProps = hwProps;
    }

    public void report() {
        MotoCareCheckin.MotoCareCheckinEvent event = new MotoCareCheckin.MotoCareCheckinEvent(mContext,
                "MOT_DEVICE_STATS_L3",
                "HwProps", // tag
                "1.0",
                System.currentTimeMillis());

        // An empty list still publishes an event, with no segments.
        for (HwProperty hwProp : mHwProps) {
            String segmentId = hwProp.getName().toUpperCase();
            MotoCareCheckin.MotoCareCheckinSegment segment = new MotoCareCheckin.MotoCareCheckinSegment(segmentId);
            Map<String, String> attrs = hwProp.getAttributes();
            for (Map.Entry<String, String> attr : attrs.entrySet())
                segment.setValue(attr.getKey(), attr.getValue());
            event.addSegment(segment);
        }

        event.publish(mContext.getContentResolver());
    }
}
