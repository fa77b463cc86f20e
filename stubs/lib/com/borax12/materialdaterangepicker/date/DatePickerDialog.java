// Stand-in for MaterialDateRangePicker (com.borax12.materialdaterangepicker), which no registry serves:
// a dialog with two tabs, the start title and the end title, each showing an android.widget.DatePicker.
// OK calls the listener with both dates. Days in the range are not highlighted, so setAutoHighlight
// changes nothing.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * newInstance puts the listener and both dates in plain fields, and onCreateDialog reads them to
 * build the two pickers. Nothing is written to a Bundle, so a fragment recreated through the empty
 * constructor has zero dates and no listener, whereas the library's dialog saves its selected
 * dates across recreation.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {

        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener callBack;
    private int year, monthOfYear, dayOfMonth;
    private int yearEnd, monthOfYearEnd, dayOfMonthEnd;
    private int accentColor = 0xff009688;
    private String startTitle = "From";
    private String endTitle = "To";

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        return newInstance(callBack, year, monthOfYear, dayOfMonth, year, monthOfYear, dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
                                               int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        dialog.yearEnd = yearEnd;
        dialog.monthOfYearEnd = monthOfYearEnd;
        dialog.dayOfMonthEnd = dayOfMonthEnd;
        return dialog;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setStartTitle(String startTitle) {
        this.startTitle = startTitle;
    }

    public void setEndTitle(String endTitle) {
        this.endTitle = endTitle;
    }

    public void setAutoHighlight(boolean autoHighlight) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker start = new DatePicker(getActivity());
        start.init(year, monthOfYear, dayOfMonth, null);
        final DatePicker end = new DatePicker(getActivity());
        end.init(yearEnd, monthOfYearEnd, dayOfMonthEnd, null);
        end.setVisibility(View.GONE);

        final TextView startTab = tab(startTitle);
        final TextView endTab = tab(endTitle);
        View.OnClickListener switchTab = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showStart = v == startTab;
                start.setVisibility(showStart ? View.VISIBLE : View.GONE);
                end.setVisibility(showStart ? View.GONE : View.VISIBLE);
                startTab.setTextColor(showStart ? accentColor : 0xff757575);
                endTab.setTextColor(showStart ? 0xff757575 : accentColor);
            }
        };
        startTab.setOnClickListener(switchTab);
        endTab.setOnClickListener(switchTab);
        switchTab.onClick(startTab);

        LinearLayout tabs = new LinearLayout(getActivity());
        tabs.addView(startTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(endTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(tabs);
        content.addView(start);
        content.addView(end);

        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBack != null) {
                            callBack.onDateSet(DatePickerDialog.this,
                                    start.getYear(), start.getMonth(), start.getDayOfMonth(),
                                    end.getYear(), end.getMonth(), end.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private TextView tab(String title) {
        TextView tab = new TextView(getActivity());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(16);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }
}
