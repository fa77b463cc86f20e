/*
 * Shows a one-record form whose fields come from App.Status.operationDefs, loads the record from
 * the server and posts edits back. onCreate builds one MaterialEditText per definition in
 * buildViews and registers each in allTextViews under its name. setData then requests the record
 * for the current App.Status.OpMode and fills the fields through setFieldData, which reads a
 * one-level flattened copy of the response. Pickers (date dialog, select list, selector
 * activities) write the shown text into a field and any id into its privateImeOptions, and the
 * save handler sends that id in place of the text. buildViews must run before setData, and
 * subtitle must be computed before it, because setData walks allTextViews and uses subtitle in the
 * heading.
 */
package ro.gt3.gtcont;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both date-picker listener interfaces, and both write the chosen date into the field
 * named by currentDateRangeField.
 */
public class SimpleOperationsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, CalendarDatePickerDialogFragment.OnDateSetListener {

    /**
     * Phrase for the current mode, set by setData and shown in the cancel confirmations; it stays
     * empty if OpMode matches none of 0, 1 or 2.
     */
    private String actionName = "";
    private String titleText = "";
    /**
     * Title parts after the first, joined with no separator; computed in onCreate and upper-cased
     * into the mode heading by setData.
     */
    private String subtitle = "";

    /**
     * Progress dialog shown while the load or save request runs and hidden in both the success and
     * the failure callbacks.
     */
    private Dialog loading;

    /**
     * Field views keyed by definition name; the key equals each view's tag, which is also the
     * request parameter name on save. A ConcurrentHashMap does not keep definition order, so loops
     * over it visit fields in hash order.
     */
    private ConcurrentHashMap<String, View> allTextViews;

    private LinearLayout contentLL;

    /**
     * Read from the intent extras in onCreate; an empty object when the extras are missing.
     */
    private JSONObject documentData;

    /**
     * Request code for the selector activities, matched again in onActivityResult.
     */
    private int SELECTABLE_REQUEST = 10;
    /**
     * Name of the field that launched the selector activity; onActivityResult writes into that
     * field, so only one pending selection is tracked at a time.
     */
    private String SELECT_FIELD = "";

    /**
     * Name of the date field whose picker is open, recorded on click and read by both onDateSet
     * overloads.
     */
    private String currentDateRangeField = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_operations);

        allTextViews = new ConcurrentHashMap<>();

        loading = TOOLS.getLoadingScreen(this, false);

        // With no extras, getExtras() returns null and the call throws, so the catch falls back to
        // an empty object.
        try {
            documentData = (JSONObject) getIntent().getExtras().get("documentData");
        } catch (Exception e) {
            documentData = new JSONObject();
        }

        contentLL = (LinearLayout) findViewById(R.id.contentLL);
        // Views must exist before the click handlers below, setFieldData and the view-mode
        // disabling in setData all look them up in allTextViews.
        buildViews();

        IconButton showMenu = (IconButton) findViewById(R.id.showMenu);
        showMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mode 2 has nothing to lose, so the close button leaves at once; every other mode
                // asks first.
                if (App.Status.OpMode != 2) {
                    new ConfirmBox(SimpleOperationsActivity.this, "Anulați " + actionName + "?", new TOOLS.stringCallback() {

                        @Override
                        public void onOk(String val) {

                            setResult(RESULT_CANCELED);
                            SimpleOperationsActivity.this.finish();
                        }
                    }, "Da", "Nu", "");
                } else {
                    setResult(RESULT_CANCELED);
                    SimpleOperationsActivity.this.finish();
                }
            }
        });

        IconButton saveDocument = (IconButton) findViewById(R.id.saveDocument);
        saveDocument.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A field fails when its definition has a "required" key and its trimmed text is
                // empty; one failure blocks the whole save.
                boolean valid = true;
                for (int i = 0; i < App.Status.operationDefs.size(); i++) {
                    HashMap<String, String> field = App.Status.operationDefs.get(i);

                    // Looks the view up by the definition's name, the same key buildViews used
                    // when registering it.
                    if (field.containsKey("required") && ((EditText) allTextViews.get(field.get("name"))).getText().toString().trim().equals("")) {
                        valid = false;
                    }
                }

                if (!valid) {
                    TOOLS.messageBox(SimpleOperationsActivity.this, "Câmpurile obligatorii trebuie completate corect!");
                } else {
                    new ConfirmBox(SimpleOperationsActivity.this, "Salvați?", new TOOLS.stringCallback() {

                        @Override
                        public void onOk(String val) {

                            loading.show();

                            // Starts empty, so only fields that pass the blank check below and the
                            // mode-specific submit keys are sent.
                            RequestParams requestParams = new RequestParams();

                            try {
                                // Fields are added in map iteration order; the order does not
                                // matter since each goes under its own tag.
                                Iterator<Map.Entry<String, View>> it = allTextViews.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, View> pair = it.next();

                                    EditText field = (EditText) pair.getValue();

                                    // A field whose text is blank is left out entirely, even when
                                    // its privateImeOptions still holds an id.
                                    if (!field.getText().toString().trim().equals("")) {
                                        // a selected id is kept in privateImeOptions and sent instead of the shown text
                                        if (field.getPrivateImeOptions() != null && !field.getPrivateImeOptions().equals("")) {
                                            requestParams.put((String) field.getTag(), field.getPrivateImeOptions());
                                        } else {
                                            requestParams.put((String) field.getTag(), field.getText().toString());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Mode 0 sends the add submit key, and mode 1 sends the modify submit
                            // key plus the record id; any other mode sends only the field values.
                            switch (App.Status.OpMode) {
                                case 0: {
                                    requestParams.put(App.Status.operationSubmitAddName, "Salvează");
                                    break;
                                }
                                case 1: {
                                    requestParams.put(App.Status.operationSubmitModName, "Salvează");
                                    requestParams.put(App.Status.operationIdName, App.Status.OpId);
                                    break;
                                }
                                default:
                                    break;
                            }

                            // Posts to the module path itself, without the "?json" suffix that
                            // setData uses for loading.
                            ServerRPC.post(App.Status.Module, requestParams, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // called when response HTTP status is "200 OK"
                                    TOOLS.hideLoading(loading);

                                    // The caller gets RESULT_OK with reload set to "true", a
                                    // signal to refresh its data.
                                    Intent data = new Intent();
                                    data.putExtra("reload", "true");

                                    setResult(RESULT_OK, data);
                                    finish();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                                    TOOLS.hideLoading(loading);
                                }

                            });
                        }
                    }, "Da", "Anulează", "");
                }
            }
        });

        TextView topTitle = (TextView) findViewById(R.id.topTitle);
        // Heading shows the full title and site name, separated by " - ".
        topTitle.setText(App.Status.Title + " - " + App.Status.SiteName);

        try {
            // Drops the first " - " part and concatenates the rest; for example "A - B - C" gives
            // subtitle "BC", and setData later shows "ADĂUGARE  BC" in mode 0.
            String[] titleParts = App.Status.Title.split(" - ");
            for (int i = 1; i < titleParts.length; i++) {
                subtitle = subtitle + titleParts[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
            subtitle = "";
        }

        // setData must come after the subtitle loop because it builds the mode heading from
        // subtitle.
        setActions();
        setData();
    }

    private void setActions() {
    }

    /**
     * Fills every registered field from the record, mapping server values to display text and, for
     * coded fields, storing the raw code in privateImeOptions for saving. Values are read as
     * strings; any exception, such as a failing cast, jumps to the single catch and leaves the
     * fields not yet visited unchanged.
     */
    private void setFieldData(JSONObject data) {
        try {
            JSONObject flatdata = flattenJson(data);
            Iterator<Map.Entry<String, View>> it = allTextViews.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, View> pair = it.next();
                EditText field = (EditText) pair.getValue();
                // The tag is the definition name set in buildViews, so it decides which mapping
                // below applies.
                String fieldname = field.getTag().toString();
                switch (fieldname) {
                    case "date":
                        if (flatdata.has("dateF")) {
                            // The date field shows the server's "dateF" value, not a "date" key.
                            field.setText((String) flatdata.get("dateF"));
                        }
                        break;
                    case "partnerId":
                        // Shows the partner name but keeps partnerId in privateImeOptions so the
                        // id is what gets posted.
                        if (flatdata.has("partnerName")) {
                            field.setText((String) flatdata.get("partnerName"));
                            field.setPrivateImeOptions((String) flatdata.get("partnerId"));
                        }
                        break;
                    case "currencyId":
                        if (flatdata.has("currencyId")) {
                            // Only the primary currency from App.serverSettings has a known name;
                            // any other id leaves the text empty while still keeping the id.
                            if (App.serverSettings.optJSONObject("primaryCurrency") != null && flatdata.get("currencyId").equals(App.serverSettings.optJSONObject("primaryCurrency").optString("id"))) {
                                field.setText(App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
                            } else {
                                field.setText("");
                            }
                            field.setPrivateImeOptions((String) flatdata.get("currencyId"));
                        }
                        break;
                    case "type":
                        if (flatdata.has("type")) {
                            // Each code is checked in turn and the last match wins; a code
                            // matching none of them leaves the text as it was, but the code is
                            // still stored.
                            if (flatdata.get("type").equals("I")) {
                                field.setText("marfă");
                            }
                            if (flatdata.get("type").equals("S")) {
                                field.setText("serviciu");
                            }
                            if (flatdata.get("type").equals("U")) {
                                field.setText("serie unică");
                            }
                            if (flatdata.get("type").equals("F")) {
                                field.setText("flotă");
                            }

                            if (flatdata.get("type").equals("C")) {
                                field.setText("client");
                            }
                            // Runs after the "F" check above, so in the parameters_partners module
                            // "F" ends as "furnizor" rather than "flotă".
                            if (flatdata.get("type").equals("F") && App.Status.Module.equals("parameters_partners")) {
                                field.setText("furnizor");
                            }
                            if (flatdata.get("type").equals("CF")) {
                                field.setText("client/furnizor");
                            }
                            field.setPrivateImeOptions((String) flatdata.get("type"));
                        }
                        break;
                    case "vatIncluded":
                        if (flatdata.has("vatIncluded")) {
                            // "1" stores "on", and any other value stores an empty option, so on
                            // save the field falls back to its shown text.
                            if (flatdata.get("vatIncluded").equals("1")) {
                                field.setText("cu tva inclus");
                            }
                            if (flatdata.get("vatIncluded").equals("0")) {
                                field.setText("fără tva");
                            }
                            field.setPrivateImeOptions(flatdata.get("vatIncluded").equals("1") ? "on" : "");
                        }
                        break;
                    case "pf":
                        // A missing "pf" key is treated as "persoană juridică" with an empty
                        // option, the same as any value other than "1".
                        if (flatdata.has("pf")) {
                            if (flatdata.get("pf").equals("1")) {
                                field.setText("persoană fizică");
                            } else {
                                field.setText("persoană juridică");
                            }
                            field.setPrivateImeOptions(flatdata.get("pf").equals("1") ? "on" : "");
                        } else {
                            field.setText("persoană juridică");
                            field.setPrivateImeOptions("");
                        }
                        break;
                    default: {
                        // Any other field copies the flattened value stored under its own tag, if
                        // present.
                        if (flatdata.has((String) field.getTag())) {
                            field.setText((String) flatdata.get((String) field.getTag()));
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy in which each nested JSONObject's entries are lifted to the top level under
     * their own keys; non-object values, arrays included, are copied as they are. Only one level
     * is lifted, and a key repeated across objects keeps whichever value keys() yields last, e.g.
     * {"p":{"partnerId":"7","partnerName":"X"},"no":"3"} becomes
     * {"partnerId":"7","partnerName":"X","no":"3"}.
     */
    private JSONObject flattenJson(JSONObject data) {
        JSONObject value = new JSONObject();
        Iterator<String> iter = data.keys();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = data.get(key);

                if (val instanceof JSONObject) {
                    Iterator<String> iter2 = ((JSONObject) val).keys();
                    while (iter2.hasNext()) {
                        String key2 = iter2.next();
                        Object val2 = ((JSONObject)val).get(key2);
                        value.put(key2, val2);
                    }
                } else {
                    value.put(key, val);
                }
            }
        } catch (Exception e) {
        }
        // Any exception is swallowed, so the result may hold only the keys copied before it.
        return value;
    }

    /**
     * Starts the record load for the current mode and sets the heading, colours and field state
     * that match the mode.
     */
    private void setData() {
        LinearLayout header = (LinearLayout) findViewById(R.id.filtersContent);
        Window window = this.getWindow();
        // The status bar colour set below only shows when the window draws system bar backgrounds
        // and the translucent status flag is off.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        String get = "";
        // Query suffix per mode: "&add" for 0, "&modify&id=" plus OpId for 1, "&view&id=" plus
        // OpId for 2, and none otherwise.
        switch (App.Status.OpMode) {

            case 0: {
                get = "&add";
                break;
            }
            case 1: {
                get = "&modify&id=" + App.Status.OpId;
                break;
            }
            case 2:
                get = "&view&id=" + App.Status.OpId;
                break;
            default:
                break;
        }

        loading.show();

        RequestParams requestParams = new RequestParams();
        // The request is asynchronous, so the mode switch below runs before the record arrives and
        // setFieldData fills the fields afterwards.
        ServerRPC.post(App.Status.Module + "?json" + get, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                Object data = response.opt("data");
                // A data object is used directly; a data array uses its first element; any other
                // shape leaves the fields at their defaults.
                if (data instanceof JSONObject){
                    try {
                        // Copies freeNumber into "no", so the number field shows the
                        // server-offered number.
                        if (response.optJSONObject("data")!= null && response.optJSONObject("data").has("freeNumber")) {
                            response.optJSONObject("data").putOpt("no", response.optJSONObject("data").optString("freeNumber"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setFieldData(response.optJSONObject("data"));
                } else if (data instanceof JSONArray){
                    try {
                        // An empty array makes get(0) throw, which is caught and leaves the fields
                        // untouched.
                        setFieldData((JSONObject) ((JSONArray) data).get(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                TOOLS.hideLoading(loading);
            }

        });

        // Each mode sets its own action phrase, heading prefix, header colour and, from Lollipop
        // on, status bar colour.
        switch (App.Status.OpMode) {

            case 0: {
                actionName = "adăugarea";
                titleText = "ADĂUGARE  "+subtitle.toUpperCase();
                header.setBackgroundResource(R.color.advancedOperation_add_header_background);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.advancedOperation_add_status_background));
                }
                break;
            }
            case 1: {
                actionName = "modificarea";
                titleText = "MODIFICARE  "+subtitle.toUpperCase();
                header.setBackgroundResource(R.color.advancedOperation_mod_header_background);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.advancedOperation_mod_status_background));
                }
                break;
            }
            case 2: {
                actionName = "vizualizarea";
                titleText = "VIZUALIZARE  "+subtitle.toUpperCase();
                header.setBackgroundResource(R.color.advancedOperation_view_header_background);
                // In view mode the close button shows a back-arrow icon instead of its usual
                // glyph.
                IconButton showMenu = (IconButton) findViewById(R.id.showMenu);
                showMenu.setText("{ion-android-arrow-back}");
                IconButton saveDocument = (IconButton) findViewById(R.id.saveDocument);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.advancedOperation_view_status_background));
                }
                //Disable all fields
                Iterator<Map.Entry<String, View>> it = allTextViews.entrySet().iterator();
                // Makes every field non-focusable and non-clickable and removes its click
                // listener, so no picker or keyboard can open in view mode.
                while (it.hasNext()) {
                    Map.Entry<String, View> pair = it.next();
                    ((MaterialEditText) pair.getValue()).setFocusable(false);
                    ((EditText) pair.getValue()).setFocusableInTouchMode(false);
                    ((EditText) pair.getValue()).setClickable(false);
                    ((EditText) pair.getValue()).setOnClickListener(null);
                }
                // The save button is hidden, so the save handler is never reached in mode 2.
                saveDocument.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }


        TextView modeTitle = (TextView) findViewById(R.id.opTitle);
        modeTitle.setText(titleText);
    }

    /**
     * Rebuilds the form from scratch with one MaterialEditText per definition, in definition
     * order. Each view's tag and map key is the definition's "name", its text starts at "default",
     * and its "type" picks text, date, selectable or select behaviour. Any exception aborts the
     * loop, so definitions after a broken one get no view.
     */
    private void buildViews() {
        try {
            int p2 = TOOLS.dpToPixels(2, this);
            int p12 = TOOLS.dpToPixels(12, this);

            // Clears the container so a rebuild never leaves views from earlier runs on screen.
            contentLL.removeAllViews();

            for (int i = 0; i < App.Status.operationDefs.size(); i++) {
                final HashMap<String, String> field = App.Status.operationDefs.get(i);

                final MaterialEditText fv = new MaterialEditText(this);

                LinearLayout.LayoutParams fvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fvlp.setMargins(0, 0, 0, 0);
                fv.setLayoutParams(fvlp);
                // 0xFFFFFF has a zero alpha byte, so the background is fully transparent.
                fv.setBackgroundColor(0xFFFFFF);
                fv.setErrorColor(0xFFD6634F);
                fv.setText(field.get("default"));
                fv.setHint(field.get("label"));
                fv.setFloatingLabelText(field.get("label"));
                fv.setMetTextColor(0xFF333333);
                fv.setMetHintTextColor(0xFF999999);
                fv.setHintTextColor(0xFF999999);
                fv.setFloatingLabelTextColor(0xFF333333);
                fv.setPadding(0, p2, p12, p2);
                fv.setPaddings(0, p2, p12, p2);
                fv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fv.setFloatingLabelTextSize(TOOLS.spToPixels(13, this));
                fv.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);
                fv.setShowClearButton(true);
                fv.setBaseColor(Color.DKGRAY);
                fv.setFloatingLabelPadding(5);
                fv.setPrimaryColor(Color.DKGRAY);
                fv.setSingleLine(true);
                // The tag is the parameter name used on save and the key that setFieldData matches
                // against the record.
                fv.setTag(field.get("name"));

                // Not added in mode 2, so view mode shows no validation errors.
                if (field.containsKey("required") && App.Status.OpMode!=2) {
                    fv.setAutoValidate(true);
                    // The definition's "required" value is the error message, and the pattern
                    // rejects text that is empty or only whitespace.
                    fv.addValidator(new RegexpValidator(field.get("required"), "^(?!\\s*$).+"));
                    // Validates right away, so an empty required field shows its error as soon as
                    // the form opens.
                    fv.validate();
                }

                // Unknown inputType values leave the default input type.
                if (field.containsKey("inputType")) {
                    switch (field.get("inputType")) {
                        case "numeric": {
                            fv.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        }
                        case "signedNumeric": {
                            fv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            break;
                        }
                        case "phone": {
                            fv.setInputType(InputType.TYPE_CLASS_PHONE);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // A missing "type" makes the switch throw, which ends the loop through the outer
                // catch.
                switch (field.get("type")) {

                    case "text": {
                        // Long press puts the definition default back in the field.
                        fv.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                fv.setText(field.get("default"));
                                return true;
                            }
                        });

                        break;
                    }
                    case "date": {
                        // The field opens a picker instead of the keyboard, so it must not take
                        // focus.
                        fv.setClickable(true);
                        fv.setFocusable(false);
                        fv.setFocusableInTouchMode(false);
                        fv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Recorded before showing the dialog, so onDateSet knows which
                                // field to fill.
                                currentDateRangeField = field.get("name");

                                Calendar now = Calendar.getInstance();

                                // Preselects today, starts weeks on Monday, and uses this activity
                                // as the listener.
                                CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                                        .setOnDateSetListener(SimpleOperationsActivity.this)
                                        .setFirstDayOfWeek(Calendar.MONDAY)
                                        .setPreselectedDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                                        .setDoneText("Selectează")
                                        .setCancelText("Anulează");

                                cdp.show(getSupportFragmentManager(), currentDateRangeField);
                            }
                        });
                        break;
                    }
                    case "selectable": {
                        fv.setClickable(true);
                        fv.setFocusable(false);
                        // Seeds the stored id from "valueIndex" so an untouched field still posts
                        // a value.
                        if (field.get("valueIndex") != null && !field.get("valueIndex").equals("")) {
                            fv.setPrivateImeOptions(field.get("valueIndex"));
                        }
                        fv.setFocusableInTouchMode(false);
                        fv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Remembers which field launched the selector, since
                                // onActivityResult receives only the id and name.
                                SELECT_FIELD = field.get("name");
                                Intent run;

                                // "mu", "currency" and "partner" choose the selector activity; any
                                // other value falls back to SelectMUActivity.
                                switch (field.get("selectableType")) {
                                    case "mu": {
                                        run = new Intent(SimpleOperationsActivity.this, SelectMUActivity.class);
                                        break;
                                    }
                                    case "currency": {
                                        run = new Intent(SimpleOperationsActivity.this, SelectCurrencyActivity.class);
                                        break;
                                    }
                                    case "partner": {
                                        run = new Intent(SimpleOperationsActivity.this, SelectPartnerActivity.class);
                                        break;
                                    }
                                    default:
                                        run = new Intent(SimpleOperationsActivity.this, SelectMUActivity.class);
                                        break;
                                }
                                SimpleOperationsActivity.this.startActivityForResult(run, SELECTABLE_REQUEST);
                            }
                        });
                        break;
                    }

                    case "select": {
                        fv.setClickable(true);
                        fv.setFocusable(false);
                        fv.setFocusableInTouchMode(false);
                        // "values" gives the option count N; options are read from keys v0..vN-1
                        // (labels) and vi0..viN-1 (codes). A missing or non-numeric count throws
                        // and ends the loop.
                        int noValues = Integer.parseInt(field.get("values"));
                        final List<String> values = new ArrayList<>();
                        final List<String> valueIndexes = new ArrayList<>();
                        String defaultValue = "";
                        String defaultText = "";
                        for (int j = 0; j < noValues; j++) {
                            String value = field.get("v" + Integer.toString(j));
                            String valueIndex = field.get("vi" + Integer.toString(j));
                            values.add(value);
                            valueIndexes.add(valueIndex);
                            // The option whose code equals "defaultValue" becomes the initial
                            // text; e.g. values "2", v1 "B", vi1 "y", defaultValue "y" shows "B"
                            // and stores "y". With no match the text keeps its "default" and the
                            // stored code is empty.
                            if (valueIndex.equals(field.get("defaultValue"))) {
                                fv.setText(value);
                                defaultText = value;
                                defaultValue = valueIndex;
                            }
                        }
                        // Stores the default code so saving sends the code rather than the label.
                        fv.setPrivateImeOptions(defaultValue);

                        final String finalDefaultValue = defaultValue;
                        final String finalDefaultText = defaultText;
                        // Long press restores the default label and code found above.
                        fv.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                fv.setText(finalDefaultText);
                                fv.setPrivateImeOptions(finalDefaultValue);
                                return true;
                            }
                        });


                        fv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String[] items = new String[values.size()];
                                items = values.toArray(items);

                                new AlertDialog.Builder(SimpleOperationsActivity.this)
                                        .setItems(items, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The same index picks from both lists, so labels
                                                // and codes must stay in step.
                                                fv.setText(values.get(which));
                                                fv.setPrivateImeOptions(valueIndexes.get(which));
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Added to the layout and the map in the same step; a repeated name leaves the
                // earlier view on screen but drops it from the map, so it is neither filled nor
                // saved.
                contentLL.addView(fv);
                allTextViews.put(field.get("name"), fv);
            }
        } catch (Exception e) {
            // Ends the build early; views created before the failure stay in the form.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Only modes 0 and 1 ask for confirmation; every other mode leaves at once.
        if (App.Status.OpMode != 0 && App.Status.OpMode != 1) {
            setResult(RESULT_CANCELED);
            SimpleOperationsActivity.this.finish();
        } else {
            new ConfirmBox(SimpleOperationsActivity.this, "Anulați " + actionName + "?", new TOOLS.stringCallback() {

                @Override
                public void onOk(String val) {

                    setResult(RESULT_CANCELED);
                    SimpleOperationsActivity.this.finish();
                }
            }, "Da", "Nu", "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result from a selector is used; the name is shown and the id is kept
        // for saving, and any error is ignored.
        if (requestCode == SELECTABLE_REQUEST && resultCode == RESULT_OK) {
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");

                ((EditText) allTextViews.get(SELECT_FIELD)).setText(name);
                ((EditText) allTextViews.get(SELECT_FIELD)).setPrivateImeOptions(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Range picker callback; only the start date is written, as dd-MM-yyyy with the zero-based
     * month raised by one.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {

        ((EditText) allTextViews.get(currentDateRangeField)).setText(String.format("%02d", dayOfMonth) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%04d", year));
    }

    /**
     * Writes the picked date as dd-MM-yyyy; day 5 with monthOfYear 0 becomes "05-01-" followed by
     * the four-digit year.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        ((EditText) allTextViews.get(currentDateRangeField)).setText(String.format("%02d", dayOfMonth) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%04d", year));
    }
}
