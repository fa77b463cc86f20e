// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: the x axis. Its labels are always drawn below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * Ignored; MPAndroidChart defaults to labels on top.
     */
    public void setPosition(XAxisPosition position) {
    }
}
