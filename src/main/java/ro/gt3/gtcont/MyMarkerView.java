// The dashboard chart's marker (ModuleDefs, doMainData): the layout custom_marker_view, whose TextView
// tvContent shows the value of the touched entry.
package ro.gt3.gtcont;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Marker for the dashboard chart: refreshContent runs before each draw, so tvContent always shows
 * the touched entry's y value as TOOLS.nf formats it.
 */
public class MyMarkerView extends MarkerView {

    private final TextView tvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvContent.setText(TOOLS.nf(e.getY()));
    }
}
