// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: a plain line
// chart. It draws each data set as a line (filled below when asked), the x labels from the x axis'
// formatter, the y labels and a legend. A touch (or a drag) highlights the nearest entry and shows the
// marker. It does not zoom: setScaleEnabled and setPinchZoom change nothing, and setDragEnabled says
// whether a drag moves the highlight.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Keeps the data and at most one highlight in fields. onDraw recomputes the ranges and the plot
 * area each time, then draws the grid and y labels, the x labels, each data set, the legend and
 * the highlight with its marker. A touch recomputes the bounds, picks an entry and asks for a
 * redraw, and setData clears the highlight.
 */
public class LineChart extends Chart {

    private static final int Y_LABELS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final RectF plot = new RectF();
    private final float density;
    private LineData data;
    private IMarker marker;
    private Highlight highlight;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * density);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        textPaint.setColor(0xff555c63);
        gridPaint.setColor(0xffdddddd);
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    // The y range always fits the data.
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    /**
     * The description is dropped here, while the library draws its text in a corner of the chart.
     */
    public void setDescription(Description description) {
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
    }

    public LineData getData() {
        return data;
    }

    // Draws at once, without animation.
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Y labels and drawn values are always whole numbers here, while the library's default
     * formatters can show decimals.
     */
    private String yLabel(float value) {
        return String.valueOf(Math.round(value));
    }

    // The data's ranges and the plot area, left of the right axis and above the x labels and the legend.
    private void computeBounds() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMax == xMin) {
            xMax = xMin + 1;
        }
        if (yMax == yMin) {
            yMax = yMin + 1;
        }
        float pad = 8 * density;
        float row = textPaint.getTextSize() * 1.8f;
        float yLabelWidth = Math.max(textPaint.measureText(yLabel(yMin)), textPaint.measureText(yLabel(yMax))) + pad;
        float right = getWidth() - pad - (axisRight.isEnabled() ? yLabelWidth : 0);
        plot.set(yLabelWidth + pad, pad + textPaint.getTextSize(), right, getHeight() - 2 * row);
    }

    private float toPixelX(float x) {
        return plot.left + (x - xMin) / (xMax - xMin) * plot.width();
    }

    private float toPixelY(float y) {
        return plot.bottom - (y - yMin) / (yMax - yMin) * plot.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        computeBounds();
        drawYLabels(canvas);
        drawXLabels(canvas);
        List<ILineDataSet> sets = data.getDataSets();
        for (ILineDataSet set : sets) {
            drawDataSet(canvas, set);
        }
        drawLegend(canvas, sets);
        if (highlight != null) {
            float px = toPixelX(highlight.getX());
            float py = toPixelY(highlight.getY());
            fillPaint.setColor(sets.get(highlight.getDataSetIndex()).getColor());
            // A filled dot marks the highlight here, where the library's line chart draws
            // highlight lines through the entry.
            canvas.drawCircle(px, py, 4 * density, fillPaint);
            if (marker != null) {
                marker.draw(canvas, px, py);
            }
        }
    }

    private void drawYLabels(Canvas canvas) {
        float textHeight = textPaint.getTextSize() / 3;
        for (int i = 0; i < Y_LABELS; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABELS - 1);
            float y = toPixelY(value);
            canvas.drawLine(plot.left, y, plot.right, y, gridPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yLabel(value), plot.left - 4 * density, y + textHeight, textPaint);
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(yLabel(value), plot.right + 4 * density, y + textHeight, textPaint);
            }
        }
    }

    // One label per granularity step from the first step at or after the smallest x, fewer if they would overlap.
    private void drawXLabels(Canvas canvas) {
        IAxisValueFormatter formatter = xAxis.getValueFormatter();
        float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        float first = (float) Math.ceil(xMin / step) * step;
        int count = (int) Math.floor((xMax - first) / step) + 1;
        String[] labels = new String[count];
        float widest = 0;
        for (int i = 0; i < count; i++) {
            float value = first + i * step;
            labels[i] = formatter != null ? formatter.getFormattedValue(value, xAxis) : String.valueOf(value);
            widest = Math.max(widest, textPaint.measureText(labels[i]));
        }
        float spacing = plot.width() * step / (xMax - xMin);
        int stride = Math.max(1, (int) Math.ceil((widest + 4 * density) / spacing));
        textPaint.setTextAlign(Paint.Align.CENTER);
        float y = plot.bottom + textPaint.getTextSize() * 1.4f;
        for (int i = 0; i < count; i += stride) {
            canvas.drawText(labels[i], toPixelX(first + i * step), y, textPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                line.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
            } else {
                line.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(toPixelX(set.getEntryForIndex(count - 1).getX()), plot.bottom);
            fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), plot.bottom);
            fill.close();
            fillPaint.setColor(set.getFillColor());
            canvas.drawPath(fill, fillPaint);
        }
        linePaint.setColor(set.getColor());
        canvas.drawPath(line, linePaint);
        if (set.isDrawValuesEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawText(yLabel(e.getY()), toPixelX(e.getX()), toPixelY(e.getY()) - 4 * density, textPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas, List<ILineDataSet> sets) {
        float size = textPaint.getTextSize();
        float x = plot.left;
        float y = getHeight() - size * 0.6f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : sets) {
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, fillPaint);
            x += size * 1.2f;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + size;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(dragEnabled);
            }
            highlightNearest(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_MOVE && dragEnabled) {
            highlightNearest(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * Picks the entry with the smallest straight pixel distance across all sets, while the library
     * first narrows to the entries nearest the touch in x. A second tap on the same entry clears
     * the highlight in the library, but here the highlight stays.
     */
    private void highlightNearest(float touchX, float touchY) {
        computeBounds();
        List<ILineDataSet> sets = data.getDataSets();
        Entry nearest = null;
        float best = Float.MAX_VALUE;
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = toPixelX(e.getX()) - touchX;
                float dy = toPixelY(e.getY()) - touchY;
                float distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    nearest = e;
                    highlight = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        if (marker != null) {
            marker.refreshContent(nearest, highlight);
        }
        invalidate();
    }
}
