// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: a y axis, whose labels are drawn when it is enabled.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
