// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: a marker
// made of a layout. Subclasses fill it in refreshContent; the chart draws it above the highlighted point.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout implements IMarker {

    private Chart chart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(Chart chart) {
        this.chart = chart;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
    }

    // Centered above the point, moved back inside the chart where it would stick out.
    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // MPAndroidChart puts the marker's top-left at the point unless offset; here it is
        // centered above.
        float left = posX - getWidth() / 2f;
        float top = posY - getHeight();
        if (chart != null) {
            left = Math.min(left, chart.getWidth() - getWidth());
        }
        left = Math.max(left, 0);
        if (top < 0) {
            top = posY;
        }
        canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restore();
    }
}
