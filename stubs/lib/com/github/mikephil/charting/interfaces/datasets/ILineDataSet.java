// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: what LineChart reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    int getFillColor();

    boolean isDrawValuesEnabled();

    boolean isDrawFilledEnabled();
}
