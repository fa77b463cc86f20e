/*
 * Lets the user create, change or view a document with a header and a list of positions, backed by
 * a server module chosen through App.Status. onCreate collects every form field that has a content
 * description into allTextViews, and setActions and setData then look fields up by that key, so
 * findViews must run first. setData loads the header and positions from the server, and the add
 * button appends positions to the adapter locally. On save, one POST goes out per position; each
 * success bumps positionsDone, and onPositionDone sends the final submit request once the count
 * equals the number of positions. App.Status.OpMode (0 add, 1 modify, 2 view, matching the "&add",
 * "&modify" and "&view" query suffixes) drives validation, layout and which requests are sent.
 */
package ro.gt3.gtcont;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so that both date pickers report to one onDateSet, which tells the
 * fields apart by the tag the picker fragment was shown with.
 */
public class ComplexOperationsActivity extends AppCompatActivity implements CalendarDatePickerDialogFragment.OnDateSetListener {
    /**
     * Shown while the document loads and while saving; the server callbacks hide it.
     */
    private Dialog loading;
    /**
     * Form fields keyed by content description, which is also the request parameter name when
     * saving. Values are stored as TextView but are cast to EditText everywhere, so every
     * described view in the layout is expected to be an EditText.
     */
    private ConcurrentHashMap<String, View> allTextViews;
    private LinearLayout mainLL;
    private IconButton itemAdd;
    /**
     * Holds one JSONObject per position; its count is both the number of position requests sent on
     * save and the target for positionsDone.
     */
    private ComplexOperationsAdapter itemAdapter;
    private ListView itemsLV;
    /**
     * Used in the cancel confirmation text; setData sets it per mode, and it stays empty for any
     * mode outside 0 to 2.
     */
    private String actionName = "";
    private String titleText = "";
    /**
     * Falls back to an empty object when the intent has no extras or the extra is not a
     * JSONObject.
     */
    private JSONObject documentData;
    /**
     * Counts position requests that succeeded in the current save attempt; reset to 0 each time
     * the save is confirmed.
     */
    private int positionsDone = 0;

    /**
     * Tracks whether the document header panel is expanded; false means it sits at the collapsed
     * 54dp height.
     */
    private boolean shownMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complex_operations);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The stock toolbar is hidden; the title goes into the custom topTitle view instead.
        toolbar.setVisibility(View.GONE);

        allTextViews = new ConcurrentHashMap<String, View>();

        mainLL = (LinearLayout) findViewById(R.id.mainLL);
        itemAdd = (IconButton) findViewById(R.id.addItem);
        itemAdapter = new ComplexOperationsAdapter(this);

        itemsLV = (ListView) findViewById(R.id.itemsLV);
        // The empty view is shown while the adapter has no positions.
        itemsLV.setEmptyView(findViewById(R.id.empty));
        itemsLV.setAdapter(itemAdapter);

        loading = TOOLS.getLoadingScreen(this, false);

        try {
            // getExtras() returns null when no extras were passed, so the resulting exception is
            // caught here as well.
            documentData = (JSONObject) getIntent().getExtras().get("documentData");
        } catch (Exception e) {
            e.printStackTrace();
            documentData = new JSONObject();
        }

        // Must come before setActions and setData: both read allTextViews, and a key missing from
        // the map returns null and fails on first use.
        findViews(mainLL);

        final IconButton showMenu = (IconButton) findViewById(R.id.showMenu);
        showMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 for view mode
                if (App.Status.OpMode != 2) {
                    new ConfirmBox(ComplexOperationsActivity.this, "Anulați " + actionName + " documentului?", new TOOLS.stringCallback() {
                        @Override
                        public void onOk(String val) {
                            ComplexOperationsActivity.this.setResult(Activity.RESULT_CANCELED);
                            ComplexOperationsActivity.this.finish();
                        }
                    }, "Da", "Nu", "");
                } else {
                    ComplexOperationsActivity.this.setResult(Activity.RESULT_CANCELED);
                    ComplexOperationsActivity.this.finish();
                }

            }
        });

        TextView topTitle = (TextView) findViewById(R.id.topTitle);
        topTitle.setText(App.Status.Title + " - " + App.Status.SiteName);

        // Order matters: setData's view-mode branch clears the click listeners that setActions
        // installs on the fields, so running them the other way round would leave the pickers
        // active in view mode.
        setActions();
        setData();

    }

    /**
     * Called from each position request's success callback. Once the count reaches the adapter
     * size, it sends one more request carrying only the header fields plus the submit parameter.
     * With 3 positions, the third success triggers it. A failed position is never counted, so the
     * final request is not sent in that attempt.
     */
    void onPositionDone() {
        positionsDone++;
        if (positionsDone == itemAdapter.getCount()) {
            // all positions done
            RequestParams requestParams = new RequestParams();
            try {
                // Builds header parameters the same way as the position requests: the name is the
                // content description, and the value is the tag when one is set (an id chosen
                // through a picker) and the visible text otherwise.
                Iterator<Map.Entry<String, View>> it = allTextViews.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, View> pair = it.next();
                    EditText field = (EditText) pair.getValue();

                    // Hidden fields are skipped, which is how hiding a field in setData (VAT off,
                    // skip list, view mode) also keeps it out of the request; blank fields are
                    // skipped too.
                    if (field.getVisibility() == View.GONE || field.getText().toString().trim().equals("")) {
                        continue;
                    }
                    // put tag if it exists, else text
                    if (field.getTag() == null || field.getTag().toString().equals("")) {
                        requestParams.put(field.getContentDescription().toString(), field.getText().toString());
                    } else {
                        requestParams.put(field.getContentDescription().toString(), field.getTag().toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String get = "";
            // Modes 0 and 1 add the submit field whose name comes from App.Status, with the value
            // the server expects. Any other mode posts without a suffix or submit field.
            switch (App.Status.OpMode) {
                case 0:
                    get = "&add";
                    requestParams.add(App.Status.operationSubmitAddName, "Salvează");
                    break;
                case 1:
                    get = "&modify&id=" + App.Status.OpId;
                    requestParams.add(App.Status.operationSubmitModName, "Salvează");
                    break;
                default:
                    break;
            }
            // For example, module "m" in mode 1 with OpId 7 posts to "m?json&modify&id=7".
            ServerRPC.post(App.Status.Module + "?json" + get, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // On success, the extra "reload"="true" together with RESULT_OK lets the
                    // caller refresh its list before this screen closes.
                    loading.hide();
                    Intent data = new Intent();
                    data.putExtra("reload", "true");
                    setResult(Activity.RESULT_OK, data);
                    ComplexOperationsActivity.this.finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // not finish here
                    // error below
                    loading.hide();
                    TOOLS.messageBox(ComplexOperationsActivity.this, "Documentul nu a putut fi salvat!");
                }
            });
        }
    }

    void setActions() {
        final IconButton saveDocument = (IconButton) findViewById(R.id.saveDocument);
        saveDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires non-empty text in "no" and "date", a non-empty tag on "partner_id"
                // (typed text alone does not count; the id comes from the partner picker or the
                // loaded header), and at least one position. The layout must provide all three
                // fields.
                boolean wrong =
                        ((EditText) allTextViews.get("no")).getText().toString().equals("") ||
                        ((EditText) allTextViews.get("date")).getText().toString().equals("") ||
                        (((EditText) allTextViews.get("partner_id")).getTag() == null ||
                                ((EditText) allTextViews.get("partner_id")).getTag().toString().equals("")) ||
                                itemAdapter.getCount() == 0;
                if (wrong) {
                    TOOLS.messageBox(ComplexOperationsActivity.this, "Trebuie să completați cel puțin numărul, data, partenerul și pozițiile documentului!");
                } else {
                    new ConfirmBox(ComplexOperationsActivity.this, "Salvați documentul?", new TOOLS.stringCallback() {
                        @Override
                        public void onOk(String val) {
                            // Confirming sends one request per position, all started in this loop
                            // without waiting for earlier replies; completion is tracked only
                            // through positionsDone.
                            int numberOfPositions = itemAdapter.getCount();
                            loading.show();
                            // Resets the counter so successes from an earlier failed attempt are
                            // not counted toward this one.
                            positionsDone = 0;

                            // Same query suffix as in setData, so the position requests target the
                            // document being added or changed.
                            String get="";
                            switch (App.Status.OpMode){
                                case 0:get="&add";break;
                                case 1:get="&modify&id="+App.Status.OpId;break;
                                case 2:get="&view&id="+App.Status.OpId;break;
                            }
                            for (int i = 0; i < numberOfPositions; i++) {
                                JSONObject positionData = (JSONObject) itemAdapter.getItem(i);
                                RequestParams requestParams = new RequestParams();
                                try {
                                    // Each position request carries the full set of header fields
                                    // in addition to its own position fields.
                                    Iterator<Map.Entry<String, View>> it = allTextViews.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry<String, View> pair = it.next();
                                        EditText field = (EditText) pair.getValue();

                                        if (field.getVisibility() == View.GONE || field.getText().toString().trim().equals("")) {
                                            continue;
                                        }
                                        // put tag if it exists, else text
                                        if (field.getTag() == null || field.getTag().toString().equals("")) {
                                            requestParams.put(field.getContentDescription().toString(), field.getText().toString());
                                        } else {
                                            requestParams.put(field.getContentDescription().toString(), field.getTag().toString());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Rebuilds the gross price from the stored net price: price 100
                                // with vatRate 19 gives 119.0. If either value is missing or not
                                // numeric, it stays 0.
                                float priceWithVat = 0;
                                try {
                                    priceWithVat = Float.parseFloat(positionData.optString("price")) * (1 + Float.parseFloat(positionData.optString("vatRate")) / 100);
                                } catch (Exception e) {
                                }

                                // The position fields the form does not collect are sent as empty
                                // strings on every position.
                                requestParams.add("add_position", "Adaugă");
                                requestParams.add("item_id", positionData.optString("itemId"));
                                requestParams.add("item_quantity", positionData.optString("quantity"));
                                requestParams.add("item_price", positionData.optString("price"));
                                requestParams.add("item_vat", positionData.optString("vatRate"));
                                requestParams.add("item_extraText", "");
                                requestParams.add("fleet_id", "");
                                requestParams.add("profitcenter_id", "");
                                requestParams.add("item_autoValue", "");
                                requestParams.add("item_discount", "");
                                requestParams.add("itemPriceWithVat", Float.toString(priceWithVat));

                                ServerRPC.post(App.Status.Module + "?json" + get, requestParams, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        onPositionDone();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        // not finish here: without this position the document is not saved
                                        if (loading.isShowing()) {
                                            loading.hide();
                                            TOOLS.messageBox(ComplexOperationsActivity.this, "Documentul nu a putut fi salvat!");
                                        }
                                    }
                                });

                            }
                        }
                    }, "Da", "Anulează", "");
                }
            }
        });

        // Toggles the header panel between its full height and a 54dp strip, and swaps the icon;
        // the first tap expands it because shownMore starts false.
        final IconButton showMore = (IconButton) findViewById(R.id.showMore);
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout llDocumentData=(LinearLayout) findViewById(R.id.llDocumentData);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)llDocumentData.getLayoutParams();

                if(!shownMore){
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    showMore.setText("{ion-ios-list}");
                    shownMore = true;
                }else{
                    params.height = TOOLS.dpToPixels(54,ComplexOperationsActivity.this);
                    showMore.setText("{ion-ios-list-outline}");
                    shownMore = false;
                }
                llDocumentData.setLayoutParams(params);
            }
        });

        // The picker always preselects today, whatever the field holds; the fragment tag "date"
        // tells onDateSet which field to fill.
        if (allTextViews.containsKey("date")) {
            allTextViews.get("date").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();
                    CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                            .setOnDateSetListener(ComplexOperationsActivity.this)
                            .setFirstDayOfWeek(Calendar.MONDAY)
                            .setPreselectedDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                            .setDoneText("Selectează")
                            .setCancelText("Anulează");
                    cdp.show(getSupportFragmentManager(), "date");
                }
            });
        }
        // Same as the date picker, but tagged "dueDate" so the result lands in the due date field.
        if (allTextViews.containsKey("dueDate")) {
            allTextViews.get("dueDate").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();
                    CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                            .setOnDateSetListener(ComplexOperationsActivity.this)
                            .setFirstDayOfWeek(Calendar.MONDAY)
                            .setPreselectedDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                            .setDoneText("Selectează")
                            .setCancelText("Anulează");
                    cdp.show(getSupportFragmentManager(), "dueDate");
                }
            });
        }
        // The first option sets the tag "on", which the save collection sends instead of the text.
        // The second option clears the tag, so the field's visible text is sent.
        if (allTextViews.containsKey("rc")) {
            allTextViews.get("rc").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String[] values = {"cu taxare inversă", "fără taxare inversă"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ComplexOperationsActivity.this);
                    builder.setItems(values, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((EditText) allTextViews.get("rc")).setText(values[which]);
                            if (which == 0) {
                                allTextViews.get("rc").setTag("on");
                            } else {
                                allTextViews.get("rc").setTag("");
                            }
                        }
                    }).show();
                }
            });
        }
        // The chosen delegate comes back in onActivityResult, which sets the text to the name and
        // the tag to the id.
        if (allTextViews.containsKey("delegateId")) {
            // define actions on select delegat field
            allTextViews.get("delegateId").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent delegateSelect = new Intent(ComplexOperationsActivity.this, SelectDelegateActivity.class);

                    startActivityForResult(delegateSelect, App.RequestCodes.DELEGATE_SELECT);
                }
            });
        }
        if (allTextViews.containsKey("currencyId")) {
            // define actions on select currency field
            allTextViews.get("currencyId").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent currencySelect = new Intent(ComplexOperationsActivity.this, SelectCurrencyActivity.class);

                    startActivityForResult(currencySelect, App.RequestCodes.CURRENCY_SELECT);
                }
            });
        }
        // The partner id set as a tag by onActivityResult is what the save validation checks.
        if (allTextViews.containsKey("partner_id")) {
            // define actions on select partner field
            allTextViews.get("partner_id").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent partnerSelect = new Intent(ComplexOperationsActivity.this, SelectPartnerActivity.class);

                    startActivityForResult(partnerSelect, App.RequestCodes.PARTNER_SELECT);
                }
            });
        }
        // The item picker's result stores a JSON tag on this field that the add button later
        // completes and appends as a position.
        if (allTextViews.containsKey("itemName")) {
            allTextViews.get("itemName").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent itemSelect = new Intent(ComplexOperationsActivity.this, SelectItemActivity.class);
                    startActivityForResult(itemSelect, App.RequestCodes.ITEM_SELECT);
                }
            });
        }
        // Validates the entry fields and appends a position. When App.Status.OpComplexWithVAT is
        // set, the entered price is gross and the VAT rate is required too; otherwise the VAT rate
        // is stored as "0".
        itemAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean wrong = false;
                    EditText itemName = (EditText) allTextViews.get("itemName");
                    EditText quantity = (EditText) allTextViews.get("quantity");
                    EditText price = (EditText) allTextViews.get("price");
                    EditText vat = (EditText) allTextViews.get("vat");

                    // This is the object the item picker stored; it is filled in and added to the
                    // adapter as is. If no item was picked, it is null and the first put throws,
                    // which the catch reports.
                    JSONObject itemData = (JSONObject) itemName.getTag();

                    String wrongMessage = "";
                    if (App.Status.OpComplexWithVAT) {
                        wrongMessage = "Trebuie să selectezi un articol și să completezi cantitatea, prețul și cota TVA pentru a adăuga o poziție!";
                        wrong = itemName.getText().toString().equals("") || !NumberUtils.isNumber(quantity.getText().toString()) || !NumberUtils.isNumber(price.getText().toString()) || !NumberUtils.isNumber(vat.getText().toString());
                    } else {
                        wrongMessage = "Trebuie să selectezi un articol și să completezi cantitatea și prețul pentru a adăuga o poziție!";
                        wrong = itemName.getText().toString().equals("") || !NumberUtils.isNumber(quantity.getText().toString()) || !NumberUtils.isNumber(price.getText().toString());
                    }
                    if (wrong) {
                        TOOLS.messageBox(ComplexOperationsActivity.this, wrongMessage);
                    } else {
                        // add to list
                        Float pret = 0.0f;
                        if (App.Status.OpComplexWithVAT) {
                            // Converts gross to net: price 121 with VAT 21 gives 121 / 1.21 = 100.
                            pret = Float.parseFloat(price.getText().toString()) / (1 + Float.parseFloat(vat.getText().toString()) / 100);
                            itemData.put("vatRate",vat.getText());
                        } else {
                            pret = Float.parseFloat(price.getText().toString());
                            itemData.put("vatRate","0");
                        }
                        itemData.put("itemName",itemName.getText());
                        itemData.put("id",itemData.getString("itemId"));
                        itemData.put("quantity", quantity.getText());
                        itemData.put("itemMu", itemData.getString("itemMu"));
                        itemData.put("price", pret);
                        JSONObject itemDetails = new JSONObject();
                        itemDetails.put("type",itemData.getString("itemType"));
                        itemData.put("itemProperties", itemDetails);

                        // Clearing the fields readies the form for the next position. It also
                        // leaves itemName blank at save time, so its JSON tag is skipped by the
                        // field collection.
                        itemName.setText("");
                        price.setText("");
                        quantity.setText("");
                        vat.setText("");
                        itemAdapter.add(itemData);

                    }
                } catch (Exception e) {
                    // Every exception shows the message that mentions VAT, whether or not VAT mode
                    // is on.
                    TOOLS.messageBox(ComplexOperationsActivity.this, "Trebuie să selectezi un articol și să completezi cantitatea, prețul și cota TVA pentru a adăuga o poziție!");
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Copies the server's header values into the form fields and replaces the adapter's positions.
     * Each header key is applied only when present. Currency falls back to the primary currency in
     * App.serverSettings.
     */
    void setFieldData(JSONObject data) {

        try {
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("no")) {
                ((EditText) allTextViews.get("no")).setText(data.optJSONObject("header").optString("no"));
            }
            // In mode 0 the date is skipped: setData has already filled in today's date, and this
            // callback runs after that and would overwrite it.
            if (data.optJSONObject("header") != null && App.Status.OpMode != 0 && data.optJSONObject("header").has("dateF")) {
                ((EditText) allTextViews.get("date")).setText(data.optJSONObject("header").optString("dateF"));
            }
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("dueDateF")) {
                ((EditText) allTextViews.get("dueDate")).setText(data.optJSONObject("header").optString("dueDateF"));
            }
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("partnerName")) {
                ((EditText) allTextViews.get("partner_id")).setText(data.optJSONObject("header").optString("partnerName"));
            }
            // The partner id goes into the tag, which is what the save check and the parameter
            // collection read.
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("partnerId")) {
                allTextViews.get("partner_id").setTag(data.optJSONObject("header").optString("partnerId"));
            }
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("currencyName")) {
                ((EditText) allTextViews.get("currencyId")).setText(data.optJSONObject("header").optString("currencyName"));
            } else {
                ((EditText) allTextViews.get("currencyId")).setText(App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
            }
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("currencyId")) {
                allTextViews.get("currencyId").setTag(data.optJSONObject("header").optString("currencyId"));
            } else {
                allTextViews.get("currencyId").setTag(App.serverSettings.optJSONObject("primaryCurrency").optString("id"));
            }

            // The payment text and exchange rate are written only when non-empty, so defaults in
            // the layout survive an empty header value.
            if (data.optJSONObject("header") != null && data.optJSONObject("header").optString("paymentText").length() > 0) {
                ((EditText) allTextViews.get("paymentText")).setText(data.optJSONObject("header").optString("paymentText"));
            }

            if (data.optJSONObject("header") != null && data.optJSONObject("header").optString("exchangeRate").length() > 0) {
                ((EditText) allTextViews.get("exchangeRate")).setText(data.optJSONObject("header").optString("exchangeRate"));
            }

            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("delegateId")) {
                // A delegate id of "0" is treated as no delegate. Only the tag is set here, not
                // the visible text.
                if (!data.optJSONObject("header").optString("delegateId").equals("0")) {
                    ((EditText) allTextViews.get("delegateId")).setTag(data.optJSONObject("header").optString("delegateId"));
                }
            }
            if (data.optJSONObject("header") != null && data.optJSONObject("header").has("rc")) {
                // Matches the rc picker: "1" shows the first option and sets the tag "on". Any
                // other value leaves the field as laid out.
                if (data.optJSONObject("header").optString("rc").equals("1")) {
                    ((EditText) allTextViews.get("rc")).setText("cu taxare inversă");
                    allTextViews.get("rc").setTag("on");
                }

            }

            // A missing positions array becomes an empty list, so the adapter is still reset.
            JSONArray positions = data.optJSONArray("positions");
            if (positions == null) {
                positions = new JSONArray();
            }
            // copy itemName to name in positions for adapter
            for (int i = 0; i < positions.length(); i++) {
                // The adapter reads "name". getString throws when a position lacks itemName, which
                // jumps to the catch and leaves the adapter unchanged.
                positions.getJSONObject(i).put("name", positions.getJSONObject(i).getString("itemName"));
            }
            itemAdapter.setDataSource(positions);
            itemAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            // After any failure, the currency is reset to the primary currency. Fields set before
            // the failure keep their values.
            e.printStackTrace();
            try {
                allTextViews.get("currencyId").setTag(App.serverSettings.optJSONObject("primaryCurrency").optString("id"));
                ((EditText) allTextViews.get("currencyId")).setText(App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
            } catch (Exception e1) {
            }
        }
    }

    void setData() {
        // Hidden by TOOLS.hideLoading in every response path below.
        loading.show();

        String get = "";
        // Mode 0 sends "&add", mode 1 "&modify&id=<OpId>", mode 2 "&view&id=<OpId>"; any other
        // mode sends no suffix.
        switch (App.Status.OpMode){
            case 0:get="&add";break;
            case 1:get="&modify&id="+App.Status.OpId;break;
            case 2:get="&view&id="+App.Status.OpId;break;
        }
        
        RequestParams requestParams = new RequestParams();
        
        ServerRPC.post(App.Status.Module + "?json"+get, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The form data is read from data.documentProperties in the response.
                setFieldData(response.optJSONObject("data").optJSONObject("documentProperties"));
                // in modify mode, make one more request before hiding the loading screen
                if(App.Status.OpMode==1){
                    RequestParams requestParams = new RequestParams();
                    ServerRPC.post(App.Status.Module + "?json", requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            TOOLS.hideLoading(loading);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                            // not finish here
                            TOOLS.hideLoading(loading);
                        }
                    });
                }else{
                    TOOLS.hideLoading(loading);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                // not finish here
                TOOLS.hideLoading(loading);
            }
        });
        // Runs right after the request is sent, before any response arrives. With VAT off, the vat
        // field is hidden, which also keeps it out of saved parameters, and the price hint
        // switches from gross to net.
        if (!App.Status.OpComplexWithVAT) {
            allTextViews.get("vat").setVisibility(View.GONE);
            ((EditText) allTextViews.get("price")).setHint("preț");
        } else {
            allTextViews.get("vat").setVisibility(View.VISIBLE);
            ((EditText) allTextViews.get("price")).setHint("preț cu tva");
        }
        // Fields listed in App.Status.OpComplexSkipFields are hidden and so never sent; names with
        // no matching field are ignored.
        if (App.Status.OpComplexSkipFields.length > 0) {
            for (int i = 0; i < App.Status.OpComplexSkipFields.length; i++) {
                if (allTextViews.get(App.Status.OpComplexSkipFields[i]) != null) {
                    allTextViews.get(App.Status.OpComplexSkipFields[i]).setVisibility(View.GONE);
                }
            }
        }

        LinearLayout header = (LinearLayout) findViewById(R.id.filtersContent);
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar color set below only shows when the window draws system bar backgrounds
        // and is not translucent. setStatusBarColor itself needs API 21, hence the version checks.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        switch (App.Status.OpMode) {
            case 0:
                actionName = "adăugarea";
                titleText = "ADĂUGARE";
                Calendar now = Calendar.getInstance();
                ((EditText) allTextViews.get("date")).setText(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%04d", now.get(Calendar.YEAR)));

                header.setBackgroundResource(R.color.advancedOperation_add_header_background);
                // finally change the color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.advancedOperation_add_status_background));
                }

                break;
            case 1:
                actionName = "modificarea";
                titleText = "MODIFICARE";

                header.setBackgroundResource(R.color.advancedOperation_mod_header_background);
                // finally change the color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.advancedOperation_mod_status_background));
                }

                break;

            case 2:
                actionName = "vizualizarea";
                titleText = "VIZUALIZARE";
                header.setBackgroundResource(R.color.advancedOperation_view_header_background);
                

                ((IconButton) findViewById(R.id.showMenu)).setText("{ion-android-arrow-back}");
                
                final IconButton saveDocument = (IconButton) findViewById(R.id.saveDocument);
                // finally change the color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.advancedOperation_view_status_background));
                }

                // Makes every field non-focusable and removes its click listener, which cancels
                // the pickers setActions installed. The cast requires each map value to be an
                // EditText.
                Iterator<Map.Entry<String, View>> it = allTextViews.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry<String, View> pair = it.next();
                    ((EditText) pair.getValue()).setFocusable(false);
                    ((EditText) pair.getValue()).setFocusableInTouchMode(false);
                    ((EditText) pair.getValue()).setClickable(false);
                    ((EditText) pair.getValue()).setOnClickListener(null);
                }

                // The presence of itemName is the only key checked; price, quantity and vat are
                // then looked up and hidden as well.
                if (allTextViews.containsKey("itemName")) {
                    allTextViews.get("itemName").setVisibility(View.GONE);
                    allTextViews.get("price").setVisibility(View.GONE);
                    allTextViews.get("quantity").setVisibility(View.GONE);
                    allTextViews.get("vat").setVisibility(View.GONE);
                    itemAdd.setVisibility(View.GONE);
                }
                saveDocument.setVisibility(View.GONE);

                break;
        }
        TextView modeTitle = (TextView) findViewById(R.id.opTitle);
        // titleText was set by the mode switch; for other modes it stays empty and only the suffix
        // shows.
        modeTitle.setText(titleText+" DOCUMENT");
    }

    // A method to collect all TextViews that have a content description, keyed by it
    private void findViews(View v) {
        try {
            // Walks the view tree depth-first. When two views share a description, the later one
            // replaces the earlier one in the map.
            if (v instanceof ViewGroup ) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    findViews(child);
                }
            }else if((v instanceof TextView)) {
                if(v.getContentDescription() != null && v.getContentDescription().toString() != null && !v.getContentDescription().toString().equals("") ) {
                    allTextViews.put( v.getContentDescription().toString(), (TextView)v );
                    // Every collected field starts visible, so the hiding done in setData always
                    // starts from a visible state regardless of the layout.
                    v.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            // An exception ends the walk for this subtree only; fields found before it stay in the
            // map.
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Modes 0 and 1 ask before discarding the form; any other mode closes at once. The menu
        // button instead confirms in every mode except 2.
        if(App.Status.OpMode!=0 && App.Status.OpMode!=1) {
            ComplexOperationsActivity.this.setResult(Activity.RESULT_CANCELED);
            ComplexOperationsActivity.this.finish();
        }else{
            new ConfirmBox(ComplexOperationsActivity.this, "Anulați " + actionName + " documentului?", new TOOLS.stringCallback() {
                @Override
                public void onOk(String val) {
                    ComplexOperationsActivity.this.setResult(Activity.RESULT_CANCELED);
                    ComplexOperationsActivity.this.finish();
                }
            }, "Da", "Nu", "");
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Each picker result puts the name into the field's text and the id into its tag; the tag
        // is what the save requests send. Results other than RESULT_OK change nothing, and
        // exceptions are ignored.
        if (requestCode == App.RequestCodes.PARTNER_SELECT && resultCode == Activity.RESULT_OK) {
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");

                ((EditText) allTextViews.get("partner_id")).setText(name);
                allTextViews.get("partner_id").setTag(id);
            } catch (Exception e) { }
        }

        if (requestCode == App.RequestCodes.ITEM_SELECT && resultCode == Activity.RESULT_OK) {
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");
                String price = data.getStringExtra("price");
                String vat = data.getStringExtra("vatRate");

                ((EditText) allTextViews.get("itemName")).setText(name);

                // This JSON tag supplies the itemId, itemMu and itemType that the add button reads
                // when building the position.
                JSONObject jsondata = new JSONObject();
                jsondata.put("itemType",data.getStringExtra("itemType"));
                jsondata.put("itemMu",data.getStringExtra("itemMu"));
                jsondata.put("itemId",data.getStringExtra("id"));

                allTextViews.get("itemName").setTag(jsondata);

                ((EditText) allTextViews.get("price")).setText(price);
                ((EditText) allTextViews.get("vat")).setText(vat);
                ((EditText) allTextViews.get("quantity")).requestFocus();
                ((EditText) allTextViews.get("quantity")).selectAll();

                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open for the quantity field, since focus moved here
                // from code rather than by a tap.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            } catch (Exception e) {
            }
        }

        if (requestCode == App.RequestCodes.DELEGATE_SELECT && resultCode == Activity.RESULT_OK) {
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");

                ((EditText) allTextViews.get("delegateId")).setText(name);
                allTextViews.get("delegateId").setTag(id);
            } catch (Exception e) { }

        }
        if (requestCode == App.RequestCodes.CURRENCY_SELECT && resultCode == Activity.RESULT_OK) {
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");
                ((EditText) allTextViews.get("currencyId")).setText(name);
                allTextViews.get("currencyId").setTag(id);
            } catch (Exception e) { }


        }

    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // The fragment tag given in show ("date" or "dueDate") selects the field. The text uses
        // the dd-MM-yyyy form, with the zero-based month raised by one.
        String data = String.format("%02d", dayOfMonth) + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%04d", year);
        ((EditText) allTextViews.get(dialog.getTag())).setText(data);
    }

}
