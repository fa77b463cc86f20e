/*
 * Builds and manages a row of filter controls for the current module, driven by definition maps
 * stored per module key in filtersDef. setFiltersView takes the host layout, the definitions and
 * the callback, then getFiltersView turns each definition into a button or text field, in a first
 * row or, for advanced ones, in a list revealed under it. The controls' listeners, the picker
 * callbacks (both onDateSet methods) and onSelect write the chosen values back into those same
 * maps and call runFilters. getRequestParams later turns the maps into request parameters. State
 * such as which date or selectable field is being picked lives in instance fields between opening
 * a picker and receiving its result, so only one pick can be pending at a time.
 */
package ro.gt3.gtcont;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared instance that is both the range-picker and the single-date-picker callback; the
 * pending field name tells either callback which definition to update.
 */
public class Filters implements DatePickerDialog.OnDateSetListener, CalendarDatePickerDialogFragment.OnDateSetListener{

    /**
     * Host layout that every rebuild empties and refills; set only through setFiltersView.
     */
    private LinearLayout llFilters;

    /**
     * Static and replaced on every getInstance call, so views, dialogs and activity launches use
     * whichever context asked last; the casts below require it to be an Activity, and for the date
     * picker a FragmentActivity.
     */
    private static Context ctx;
    private static Filters instance = null;

    private View.OnClickListener doFilterListener;
    /**
     * Callback that performs the actual filtering; runFilters calls it, so it must be set through
     * setFiltersView before any control fires.
     */
    private Runnable doFilter;

    /**
     * Maps a filter name to its button for the latest build only; getFiltersView replaces it on
     * each call and only "selectable" filters are registered, so onSelect can reach nothing else.
     */
    private ConcurrentHashMap<String, Button> views;

    /**
     * Name of the date or date-interval filter whose picker is open, set on click and cleared when
     * a picker result is applied or the control is long-pressed.
     */
    private String currentDateRangeField = "";
    /**
     * expanded survives rebuilds and decides whether a fresh view reopens the advanced list;
     * filterDataChanged marks text typed but not yet committed to a definition.
     */
    private Boolean expanded = false, filterDataChanged = false;
    /**
     * Name and list index of the selectable filter that last opened its chooser, read back by
     * onSelect when the result arrives.
     */
    private String selectField = "";
    private int selectFinalI = 0;


    /**
     * Definitions keyed by module; each entry is a string map using keys such as name, type,
     * advanced, label, value, default and, per type, dateStart/dateStop, selectedName, values with
     * v0..vi0 pairs, selectableType and minWidth.
     */
    public HashMap<String, List<HashMap<String, String>>> filtersDef = new HashMap<>();

    /**
     * Private so instances come only from getInstance.
     */
    private Filters() {

    }

    /**
     * Lazily creates the one instance on first call; every call, including later ones, overwrites
     * the shared context with ctx2.
     */
    public static Filters getInstance(Context ctx2) {

        ctx = ctx2;

        if (instance == null) {
            instance = new Filters();
        }

        return instance;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        // Finds the definition named by the pending field and stores both ends of the chosen range
        // in day-month-year form; monthOfYear is zero-based, so day 5 with monthOfYear 2 gives
        // "05-03-" followed by the four-digit year.
        for (int i = 0; i < filtersDef.get(App.Status.Module).size(); i++) {
            if (filtersDef.get(App.Status.Module).get(i).get("name").equals(currentDateRangeField)) {
                // Clearing the pending name marks this pick as consumed.
                currentDateRangeField = "";
                filtersDef.get(App.Status.Module).get(i).put("dateStart", String.format("%02d", dayOfMonth) + "-" +  String.format("%02d", monthOfYear + 1) + "-" + String.format("%04d", year));
                filtersDef.get(App.Status.Module).get(i).put("dateStop", String.format("%02d", dayOfMonthEnd) + "-" +  String.format("%02d", monthOfYearEnd + 1) + "-" + String.format("%04d", yearEnd));
            }
        }
        // Rebuilding redraws the button label from the new dates before the callback filters.
        setFiltersView(null, null, null);
        runFilters();
    }

    /**
     * Each non-null argument replaces the stored one and a null keeps the previous value, so
     * callers refresh with all nulls; the first call must supply the layout, a definition list for
     * the current module and the callback, otherwise the rebuild or later filtering has nothing to
     * use.
     */
    public void setFiltersView(LinearLayout llEl,
                               List<HashMap<String, String>> fDef,
                               Runnable dFilter) {

        if (llEl != null)
            llFilters = llEl;

        if (fDef != null)
            filtersDef.put(App.Status.Module, fDef);

        if (dFilter != null)
            doFilter = dFilter;

        // Building needs a definition list for the current module, since getFiltersView reads its
        // size without a null check.
        LinearLayout filters = getFiltersView();

        // Replaces the previous build entirely, so controls and listeners from older builds are no
        // longer shown.
        llFilters.removeAllViews();
        llFilters.addView(filters);

        llFilters.setVisibility(View.VISIBLE);
    }

    /**
     * Emits one parameter per definition of the current module in list order; a dateInterval named
     * "d" yields d[start] and d[stop] from dateStart and dateStop, every other type yields its
     * name with its value.
     */
    public RequestParams getRequestParams() {
        RequestParams rp = new RequestParams();

        // With no definitions for the module the loop is skipped and only the constant parameter
        // below is sent.
        if (this.filtersDef != null && this.filtersDef.get(App.Status.Module) != null) {
            for (int i = 0; i < this.filtersDef.get(App.Status.Module).size(); i++) {
                HashMap<String, String> filter = this.filtersDef.get(App.Status.Module).get(i);
                if (filter.get("type").equals("dateInterval")) {
                    rp.add(filter.get("name") + "[start]", filter.get("dateStart"));
                    rp.add(filter.get("name") + "[stop]", filter.get("dateStop"));
                } else {
                    rp.add(filter.get("name"), filter.get("value"));
                }
            }
        }

        // Added in every case, after all definition parameters.
        rp.add("filter", "filtreaza");
        return rp;
    }
    
    /**
     * Uses the callback stored by setFiltersView; it has no null check, so it must already have
     * been set.
     */
    public void runFilters() {
        doFilter.run();
    }

    /**
     * Creates the whole control tree afresh from the current module's definitions and resets
     * views. The outer container is vertical but starts 36dp tall, the height of one button, so
     * only the first row shows until the advanced toggle lets it wrap its content. Non-advanced
     * controls go into that row in definition order; advanced ones are collected and appended
     * below it after the loop.
     */
    public LinearLayout getFiltersView() {
        views = new ConcurrentHashMap<>();

        final LinearLayout filterContainer = new LinearLayout(ctx);
        final LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, TOOLS.dpToPixels(36, ctx));
        lpContainer.setMargins(0, TOOLS.dpToPixels(8, ctx), 0, TOOLS.dpToPixels(4, ctx));
        filterContainer.setLayoutParams(lpContainer);
        filterContainer.setOrientation(LinearLayout.VERTICAL);
        // Animates the height change when the advanced list is shown or hidden.
        filterContainer.setLayoutTransition(new LayoutTransition());

        // Advanced controls collected during the loop and added under the row only at the end, so
        // the row always stays the container's first child.
        final List<View> advancedFilters = new ArrayList<>();
        final LinearLayout val = new LinearLayout(ctx);
        final LinearLayout.LayoutParams lpVal = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        val.setLayoutParams(lpVal);
        val.setGravity(Gravity.CENTER);
        val.setOrientation(LinearLayout.HORIZONTAL);

        boolean hasAdvanced = false;

        for (int i=0; i<filtersDef.get(App.Status.Module).size(); i++) {
            final HashMap<String, String> filter = filtersDef.get(App.Status.Module).get(i);

            // Every definition needs an "advanced" entry; a missing key makes this comparison
            // throw.
            final boolean advancedFilter = filter.get("advanced").equals("true");

            if (advancedFilter) {
                hasAdvanced = true;
            }

            // Types other than the five handled here produce no control, though they still count
            // toward hasAdvanced and still go into request parameters.
            switch (filter.get("type")) {
                // Button that opens a separate chooser activity; the chosen name and id come back
                // through onSelect.
                case "selectable":
                    final Button sbFilter = new Button(ctx, null, R.drawable.filter_button);
                    sbFilter.setClickable(true);
                    LinearLayout.LayoutParams lpSbFilter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            TOOLS.dpToPixels(36, ctx)
                    );
                    lpSbFilter.setMargins(0, 0, TOOLS.dpToPixels(8, ctx), 0);
                    sbFilter.setBackgroundResource(R.drawable.filter_button);

                    // Loop variables are copied into finals so the listeners refer to this
                    // definition's list index.
                    final int finalI = i;
                    final String finalDefaultValue = filter.get("default");
                    // Long-press restores the default, clears the shown name and rebuilds so the
                    // label falls back to the value.
                    sbFilter.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            sbFilter.setText(finalDefaultValue);
                            filtersDef.get(App.Status.Module).get(finalI).put("value", finalDefaultValue);
                            filtersDef.get(App.Status.Module).get(finalI).put("selectedName", "");
                            setFiltersView(null, null, null);
                            runFilters();

                            return true;
                        }
                    });
                    sbFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Records which definition the pending result belongs to; onSelect
                            // reads these two fields.
                            selectField = filter.get("name");
                            selectFinalI = finalI;

                            // Only selectableType "group" opens an activity; any other type makes
                            // the click do nothing.
                            switch(filter.get("selectableType")) {
                                case "group":
                                    Intent s1 = new Intent(ctx, SelectGroupActivity.class);
                                    ((Activity) ctx).startActivityForResult(s1, App.RequestCodes.GROUP_SELECT);
                                    break;
                            }
                        }
                    });

                    if (filter.containsKey("minWidth")) {
                        // minWidth is in dp and parsed as a float, so a non-numeric value throws
                        // while building.
                        sbFilter.setMinWidth(TOOLS.dpToPixels(Float.parseFloat(filter.get("minWidth")), ctx));
                    }

                    sbFilter.setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text));
                    sbFilter.setGravity(Gravity.CENTER);
                    sbFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    sbFilter.setLayoutParams(lpSbFilter);
                    // Shows the raw value, then prefers the stored display name when one is set,
                    // so a chosen group shows its name rather than its id.
                    sbFilter.setText(filter.get("value"));
                    if(filter.containsKey("selectedName") && !filter.get("selectedName").equals(""))
                        sbFilter.setText(filter.get("selectedName"));

                    // The tag holds the underlying value, which onSelect later replaces with the
                    // chosen id.
                    sbFilter.setTag(filter.get("value"));

                    sbFilter.setHintTextColor(Color.WHITE);
                    sbFilter.setInputType(InputType.TYPE_CLASS_TEXT);
                    sbFilter.setTypeface(Typeface.SANS_SERIF);
                    sbFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    sbFilter.setSingleLine(true);
                    sbFilter.setHintTextColor(0x99ffffff);
                    // The hint, label plus an ellipsis, shows when the text is empty.
                    sbFilter.setHint(filter.get("label") + "...");

                    // Advanced controls get a top margin instead of a right one and span the full
                    // width, one per line under the row.
                    if (advancedFilter) {
                        lpSbFilter.setMargins(0, TOOLS.dpToPixels(10, ctx), 0, 0);
                        lpSbFilter.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        sbFilter.setLayoutParams(lpSbFilter);
                        sbFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        advancedFilters.add(sbFilter);
                    } else {
                        val.addView(sbFilter);
                    }

                    // Registering by name lets onSelect find this button after the chooser
                    // returns.
                    views.put(filter.get("name"), sbFilter);
                    break;
                // Button showing one choice from a fixed list stored inside the definition itself.
                case "select":
                    final Button sFilter = new Button(ctx, null, R.drawable.filter_button);
                    sFilter.setClickable(true);
                    LinearLayout.LayoutParams lpSFilter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            TOOLS.dpToPixels(36, ctx)
                    );
                    lpSFilter.setMargins(0, 0, TOOLS.dpToPixels(8, ctx), 0);
                    sFilter.setBackgroundResource(R.drawable.filter_button);

                    // "values" is the number of pairs; pair j is the display text under "v"+j and
                    // the submitted value under "vi"+j, so a missing or non-numeric count throws
                    // here.
                    int noValues = Integer.parseInt(filter.get("values"));
                    final List<String> values = new ArrayList<>();
                    final List<String> valueIndexes = new ArrayList<>();
                    String defaultValue = "";
                    String defaultText = "";

                    for (int j=0; j<noValues; j++) {
                        String value = filter.get("v" + Integer.toString(j));
                        String valueIndex = filter.get("vi" + Integer.toString(j));

                        values.add(value);
                        valueIndexes.add(valueIndex);

                        // Text is set on each match and matches further down the list overwrite
                        // it; if index 1 matches the value and index 3 the default, the button
                        // ends up showing entry 3.
                        if(valueIndex.equals(filter.get("default"))) {
                            sFilter.setText(value);
                            defaultText = value;
                            // The default index and its text are kept for the long-press reset;
                            // both stay empty when no pair matches the default.
                            defaultValue = valueIndex;
                        }
                        if(valueIndex.equals(filter.get("value"))) {
                            sFilter.setText(value);
                        }
                    }

                    final int finalI1 = i;
                    final String finalDefaultValue1 = defaultValue;
                    final String finalDefaultText = defaultText;
                    // Long-press restores the default index and text and rebuilds the view.
                    sFilter.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            sFilter.setText(finalDefaultText);
                            filtersDef.get(App.Status.Module).get(finalI1).put("value", finalDefaultValue1);
                            setFiltersView(null, null, null);
                            runFilters();

                            return true;
                        }
                    });
                    sFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Lists the display texts; the position picked is the same position in
                            // valueIndexes, which gives the value stored.
                            String[] items = new String[values.size()];
                            items = values.toArray(items);

                            new AlertDialog.Builder(ctx).setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sFilter.setText(values.get(which));
                                    // Stores the index but, unlike long-press, does not rebuild,
                                    // so the button updates only through the setText above.
                                    filtersDef.get(App.Status.Module).get(finalI1).put("value", valueIndexes.get(which));


                                    dialog.dismiss();
                                    runFilters();
                                }
                            }).show();
                        }
                    });

                    sFilter.setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text));
                    sFilter.setGravity(Gravity.CENTER);
                    sFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    sFilter.setLayoutParams(lpSFilter);

                    if (advancedFilter) {
                        lpSFilter.setMargins(0, TOOLS.dpToPixels(10, ctx), 0, 0);
                        lpSFilter.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        sFilter.setLayoutParams(lpSFilter);
                        sFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        advancedFilters.add(sFilter);
                    } else {
                        val.addView(sFilter);
                    }

                    break;
                // Free-text field. A value is committed to its definition when the user presses
                // Enter, confirms on the keyboard or leaves the field with unsaved edits, and also
                // at once when the text becomes empty.
                case "text":
                    final MaterialEditText tFilter = new MaterialEditText(ctx);
                    tFilter.setClickable(true);
                    tFilter.clearFocus();

                    tFilter.setEnabled(true);
                    tFilter.setFocusable(true);
                    tFilter.setFocusableInTouchMode(true);

                    tFilter.setHintTextColor(Color.WHITE);
                    tFilter.setInputType(InputType.TYPE_CLASS_TEXT);
                    tFilter.setTypeface(Typeface.SANS_SERIF);

                    LinearLayout.LayoutParams lpTFilter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            TOOLS.dpToPixels(46, ctx)
                    );
                    lpTFilter.setMargins(0, 0, TOOLS.dpToPixels(10, ctx), 0);
                    tFilter.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NONE);
                    tFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                    // Set before the first setText and before any watcher is attached, so neither
                    // the initial text nor this call marks the field as changed.
                    tFilter.setBaseColor(Color.WHITE); // before the watchers: it sets the text again
                    tFilter.setText(filter.get("value"));
                    final int finalI2 = i;
                    tFilter.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Setting the text fires the watchers already attached; the default is
                            // then stored and the view rebuilt.
                            tFilter.setText(filter.get("default"));
                            filtersDef.get(App.Status.Module).get(finalI2).put("value", filter.get("default"));
                            setFiltersView(null, null, null);
                            runFilters();

                            return true;
                        }
                    });
                    // The custom action label's id is the Enter key code, which is why the editor
                    // action listener also accepts that value next to IME_ACTION_DONE.
                    tFilter.setImeActionLabel("Filtrează", KeyEvent.KEYCODE_ENTER);
                    tFilter.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    tFilter.setSingleLine();
                    tFilter.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Any edit marks the field dirty so losing focus commits it.
                            filterDataChanged = true;
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    tFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            // apply pending edits when the field loses focus
                            if(!hasFocus && filterDataChanged) {
                                ((MaterialEditText) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
                            }
                        }
                    });
                    // Hardware Enter commits the text and filters; every other key only marks the
                    // field dirty and is not consumed.
                    tFilter.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                filterDataChanged = false;
                                // The bounds and null checks keep an index from an earlier build
                                // from throwing when the module's list is missing or shorter now.
                                if(filtersDef.get(App.Status.Module) != null
                                        && filtersDef.get(App.Status.Module).size() > finalI2
                                        && filtersDef.get(App.Status.Module).get(finalI2) != null ) {
                                    filtersDef.get(App.Status.Module).get(finalI2).put("value", tFilter.getText().toString());
                                }
                                runFilters();
                                return true;
                            } else {
                                filterDataChanged = true;
                            }
                            return false;
                        }
                    });
                    // Emptying the field, for example with the clear button, commits the empty
                    // value and filters immediately, without waiting for Enter or focus loss.
                    tFilter.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if(tFilter.getText().toString().length() == 0) {
                                if(filtersDef.get(App.Status.Module) != null
                                        && filtersDef.get(App.Status.Module).size() > finalI2
                                        && filtersDef.get(App.Status.Module).get(finalI2) != null ) {
                                    filtersDef.get(App.Status.Module).get(finalI2).put("value", tFilter.getText().toString());
                                }
                                runFilters();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // Keyboard confirmation is the shared commit path; the focus listener above
                    // also reaches it by firing IME_ACTION_DONE by hand.
                    tFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
                                filterDataChanged = false;
                                if(filtersDef.get(App.Status.Module) != null
                                        && filtersDef.get(App.Status.Module).size() > finalI2
                                        && filtersDef.get(App.Status.Module).get(finalI2) != null ) {
                                    filtersDef.get(App.Status.Module).get(finalI2).put("value", tFilter.getText().toString());
                                }
                                runFilters();
                                return true;
                            }
                            return false;
                        }
                    });

                    tFilter.setTextColor(ctx.getResources().getColorStateList(R.color.white));
                    tFilter.setGravity(Gravity.LEFT);
                    tFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tFilter.setLayoutParams(lpTFilter);

                    if (filter.containsKey("minWidth")) {
                        tFilter.setMinWidth(TOOLS.dpToPixels(Float.parseFloat(filter.get("minWidth")), ctx));
                    }

                    tFilter.setSingleLine(true);
                    // The clear button empties the text, which the second watcher above turns into
                    // an immediate commit.
                    tFilter.setShowClearButton(true);
                    tFilter.setMetTextColor(Color.WHITE);
                    tFilter.setPrimaryColor(0xccffffff);
                    tFilter.setHintTextColor(0x99ffffff);
                    tFilter.setFloatingLabelTextColor(0x99ffffff);
                    tFilter.setHint(filter.get("label") + "...");
                    tFilter.setFloatingLabelText(filter.get("label") + "...             ");

                    // Advanced text fields show a floating label, span the full width and grow to
                    // their content height instead of the fixed 46dp.
                    if (advancedFilter) {
                        tFilter.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);
                        lpTFilter.setMargins(0, 0, 0, 0);
                        lpTFilter.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lpTFilter.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        tFilter.setLayoutParams(lpTFilter);
                        tFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        advancedFilters.add(tFilter);
                    } else {
                        val.addView(tFilter);
                    }

                    break;
                // Button for a single date stored in "value" as day-month-year text.
                case "date":
                    final Button ddFilter = new Button(ctx, null, R.drawable.filter_button);
                    ddFilter.setClickable(true);
                    LinearLayout.LayoutParams lpDdFilter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            TOOLS.dpToPixels(36, ctx));
                    lpDdFilter.setMargins(0, 0, TOOLS.dpToPixels(8, ctx), 0);

                    ddFilter.setBackgroundResource(R.drawable.filter_button);

                    String labeld = "";

                    // Advanced date buttons start with their label, since they sit alone on a line
                    // without the row's context.
                    if(advancedFilter) {
                        labeld += filter.get("label");
                    }

                    // A row date with no value is given today's date and written into the
                    // definition itself, so it is also sent with requests; advanced ones may stay
                    // empty.
                    if(!advancedFilter && (filter.get("value") == null || filter.get("value").equals(""))) {
                        Calendar now = Calendar.getInstance();
                        filter.put("value", String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%04d", now.get(Calendar.YEAR)));
                    }

                    // Builds the button text: "data" plus the date, preceded by the label and a
                    // colon for advanced ones, or "..." when there is no date.
                    if(filter.get("value") != null && !filter.get("value").equals("")) {
                        if (advancedFilter) {
                            labeld += ": ";
                        }
                        labeld += "data " + filter.get("value");
                    } else {
                        labeld += "...";
                    }

                    ddFilter.setText(labeld);
                    ddFilter.setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text));

                    if(advancedFilter) {
                        ddFilter.setGravity(Gravity.CENTER);
                    } else {
                        ddFilter.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    ddFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    ddFilter.setLayoutParams(lpDdFilter);

                    final int finalI3 = i;
                    // Long-press clears the date; on the rebuild a row date is refilled with
                    // today, so only advanced ones end up empty.
                    ddFilter.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            currentDateRangeField = "";
                            filtersDef.get(App.Status.Module).get(finalI3).put("value", "");

                            setFiltersView(null, null, null);
                            runFilters();

                            return true;
                        }
                    });
                    ddFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Remembers which definition the single-date callback should update.
                            currentDateRangeField = filter.get("name");

                            Calendar now = Calendar.getInstance();

                            // Dialog preselected on today with Monday as the first day; it is
                            // shown through the support fragment manager, so ctx must be a
                            // FragmentActivity.
                            CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                                .setOnDateSetListener(Filters.this)
                                .setFirstDayOfWeek(Calendar.MONDAY)
                                .setPreselectedDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                                .setDoneText("Selectează")
                                .setCancelText("Anulează");
                            cdp.show(((FragmentActivity)ctx).getSupportFragmentManager(), "");
                        }
                    });

                    if(advancedFilter) {
                        lpDdFilter.setMargins(0, TOOLS.dpToPixels(10, ctx), 0, 0);
                        lpDdFilter.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        ddFilter.setLayoutParams(lpDdFilter);
                        advancedFilters.add(ddFilter);
                        ddFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else {
                        val.addView(ddFilter);
                    }

                    break;
                // Button for a start and stop date pair kept in dateStart and dateStop.
                case "dateInterval":
                    final Button diFilter = new Button(ctx, null, R.drawable.filter_button);
                    diFilter.setClickable(true);
                    LinearLayout.LayoutParams lpDiFilter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            TOOLS.dpToPixels(36, ctx)
                    );
                    lpDiFilter.setMargins(0, 0, TOOLS.dpToPixels(8, ctx), 0);
                    diFilter.setBackgroundResource(R.drawable.filter_button);

                    // Row buttons put the two dates on separate lines; advanced ones keep them on
                    // one line after the label.
                    String breaker = "\n";
                    String label = "";
                    if(advancedFilter) {
                        label += filter.get("label");
                        breaker = " ";
                    }

                    // A row interval missing either end is filled with the first of the current
                    // month through today and saved into the definition, so both ends go out with
                    // requests.
                    if(!advancedFilter && (filter.get("dateStart") == null || filter.get("dateStop") == null || filter.get("dateStart").equals("") || filter.get("dateStop").equals(""))) {
                        Calendar now = Calendar.getInstance();
                        filter.put("dateStart", "01-"  + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%04d", now.get(Calendar.YEAR)));
                        filter.put("dateStop", String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%04d", now.get(Calendar.YEAR)));
                    }

                    // Shows the range only when both ends are present and non-empty, otherwise
                    // "..." after any label.
                    if(filter.get("dateStart") != null && filter.get("dateStop") != null
                            && ((filter.get("dateStart") == null || !filter.get("dateStart").equals("")) && (filter.get("dateStop") == null || !filter.get("dateStop").equals("")))
                    ) {
                        if (advancedFilter) {
                            label += ": ";
                        }
                        label += "de la " + filter.get("dateStart") + breaker + "până la " + filter.get("dateStop");
                    } else {
                        label += "...";
                    }

                    diFilter.setText(label);
                    diFilter.setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text));

                    if(advancedFilter) {
                        diFilter.setGravity(Gravity.CENTER);
                    } else {
                        diFilter.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    diFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    diFilter.setLayoutParams(lpDiFilter);

                    final int finalI4 = i;
                    // Long-press clears both ends; on the rebuild a row interval is refilled with
                    // the current month's range.
                    diFilter.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            currentDateRangeField = "";
                            filtersDef.get(App.Status.Module).get(finalI4).put("dateStart", "");
                            filtersDef.get(App.Status.Module).get(finalI4).put("dateStop", "");

                            setFiltersView(null, null, null);
                            runFilters();

                            return true;
                        }
                    });
                    diFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Remembers which definition the range callback should update.
                            currentDateRangeField = filter.get("name");

                            Calendar now = Calendar.getInstance();
                            // range preselected from the first day of the current month until today
                            DatePickerDialog dpd = DatePickerDialog.newInstance(
                                    Filters.this,
                                    now.get(Calendar.YEAR),
                                    now.get(Calendar.MONTH),
                                    1,
                                    now.get(Calendar.YEAR),
                                    now.get(Calendar.MONTH),
                                    now.get(Calendar.DAY_OF_MONTH)
                            );
                            // The range dialog is shown through the framework fragment manager, so
                            // ctx must be an Activity.
                            dpd.setAccentColor(ctx.getResources().getColor(R.color.colorPrimary));
                            dpd.setEndTitle("Pănă la");
                            dpd.setStartTitle("De la");
                            dpd.setAutoHighlight(true);
                            dpd.show(((Activity) ctx).getFragmentManager(), "Datepickerdialog");
                        }
                    });

                    if (advancedFilter) {
                        lpDiFilter.setMargins(0, TOOLS.dpToPixels(10, ctx), 0, 0);
                        lpDiFilter.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        diFilter.setLayoutParams(lpDiFilter);
                        diFilter.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        advancedFilters.add(diFilter);
                    } else {
                        val.addView(diFilter);
                    }

                    break;
            }

        }

        // The weighted empty view takes the leftover width, pushing the advanced toggle to the
        // row's right end.
        TextView spacer = new TextView(ctx);
        LinearLayout.LayoutParams lpSpacer = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT);
        lpSpacer.weight = 1;
        spacer.setLayoutParams(lpSpacer);
        spacer.setText("");
        val.addView(spacer);

        // The toggle is added only when at least one definition is marked advanced.
        if(hasAdvanced) {
            IconButton advanced = new IconButton(ctx, null, R.drawable.filter_button);
            advanced.setClickable(true);
            LinearLayout.LayoutParams lpAdvanced = new LinearLayout.LayoutParams(
                    TOOLS.dpToPixels(44, ctx),
                    TOOLS.dpToPixels(36, ctx)
            );
            advanced.setBackgroundResource(R.drawable.filter_button);

            // The text is an icon placeholder rendered by the icon button.
            advanced.setText("{ion-ios-toggle-outline}");
            advanced.setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text));
            advanced.setGravity(Gravity.CENTER);
            advanced.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

            advanced.setLayoutParams(lpAdvanced);

            val.addView(advanced);

            // toggles the container between one row and the full list of advanced filters
            advanced.setTag("collapsed");
            advanced.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the toggle state; expanding lets the container wrap all
                    // advanced controls and marks the button active, collapsing restores the
                    // one-button 36dp height.
                    if (((String) view.getTag()).equals("collapsed")) {
                        view.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.filter_button_active));
                        ((IconButton) view).setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text_active));

                        lpContainer.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        filterContainer.setLayoutParams(lpContainer);

                        view.setTag("expanded");
                        // Kept in the shared field so the next rebuild can restore the open state.
                        expanded = true;
                    } else {
                        view.setTag("collapsed");
                        expanded = false;
                        view.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.filter_button));
                        ((IconButton) view).setTextColor(ctx.getResources().getColorStateList(R.color.filter_button_text));

                        lpContainer.height = TOOLS.dpToPixels(36, ctx);
                        filterContainer.setLayoutParams(lpContainer);
                    }
                }
            });

            // A fresh toggle always starts collapsed, so one simulated click brings a previously
            // expanded list back open after a rebuild.
            if (expanded) {
                advanced.performClick();
            }
        }

        filterContainer.addView(val);

        for (int i=0;i<advancedFilters.size(); i++) {
            filterContainer.addView(advancedFilters.get(i));
        }

        return filterContainer;
    }

    /**
     * Opens the range dialog on today's date through the framework fragment manager, so ctx must
     * be an Activity; its listener takes no action on a result.
     */
    public void showDatePicker() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {

                    }
                },
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(((Activity) ctx).getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Applies a chooser result to the selectable filter recorded by its last click: the button
     * gets the name as text and the id as tag, the definition stores both, and filtering runs
     * without a rebuild. Any exception is caught and dropped, so when no button is registered
     * under the recorded name, nothing is stored and no filtering runs.
     */
    public void onSelect(String name, String id) {

        try {
            views.get(selectField).setText(name);
            views.get(selectField).setTag(id);
            filtersDef.get(App.Status.Module).get(selectFinalI).put("value", id);
            filtersDef.get(App.Status.Module).get(selectFinalI).put("selectedName", name);

            runFilters();
        } catch(Exception e) {

        }

    }

    /**
     * Single-date result: stores the picked day in the pending definition's "value" in the same
     * zero-padded day-month-year form as the range callback, then rebuilds so the button shows it
     * and filters.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        for (int i = 0; i < filtersDef.get(App.Status.Module).size(); i++) {
            if (filtersDef.get(App.Status.Module).get(i).get("name").equals(currentDateRangeField)) {
                currentDateRangeField = "";
                filtersDef.get(App.Status.Module).get(i).put("value", String.format("%02d", dayOfMonth) + "-" +  String.format("%02d", monthOfYear + 1) + "-" + String.format("%04d", year));
            }
        }
        setFiltersView(null, null, null);
        runFilters();
    }
}
