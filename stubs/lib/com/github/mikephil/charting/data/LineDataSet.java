// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: a named list of entries with its colors. It is drawn as
// straight segments whatever the mode.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    /**
     * Only CUBIC_BEZIER exists here, while the library's Mode also has LINEAR, STEPPED and
     * HORIZONTAL_BEZIER.
     */
    public enum Mode {
        CUBIC_BEZIER
    }

    private final List<Entry> entries;
    private final String label;
    private int color = 0xff8ceaff;
    private int fillColor = 0xff8ceaff;
    private boolean drawValues = true;
    private boolean drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setMode(Mode mode) {
    }
}
