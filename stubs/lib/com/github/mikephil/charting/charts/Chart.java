// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: the base type of the charts, which MarkerView keeps
// to stay inside the chart's bounds.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * MPAndroidChart's Chart is a generic ViewGroup; this one is a plain View.
 */
public abstract class Chart extends View {

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
