/*
 * Sets up each screen module by writing its list layout, operation kind, submit action names,
 * partner pattern, action menu and form fields into the static holders App.Status, App.Resources
 * and App.DocumentMenu, and fills the dashboard panel from server JSON. setupModule returns only
 * the list filter definitions; everything else it configures stays in those shared fields, which
 * later screens read. The menu listeners it installs run later, at click time, and act on whatever
 * App.Status.Module, OpId, Position and DocumentName hold then. They open the operation or print
 * activities, post deletes through ServerRPC, or download PDFs through MainActivity. doMainData
 * swaps the list for the info panel, indexes the panel's described TextViews through findViews,
 * then draws a four-series line chart and writes text sections that mostly recover from missing
 * JSON one section at a time.
 */
package ro.gt3.gtcont;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no module configuration of its own: setupModule writes into App's static holders, so two
 * instances share and overwrite the same settings, and only the dashboard view index and chart
 * belong to an instance.
 */
public class ModuleDefs {

    /**
     * Maps a content description string to the TextView carrying it; findViews fills it after each
     * inflate and doMainData reads it by key (generalInfo, tasks, dues, warnings, errors, audit).
     * Nothing here clears it, so a new inflate replaces entries whose keys repeat while other keys
     * keep pointing at older views. ConcurrentHashMap rejects null keys and values, and findViews
     * only puts non-empty descriptions.
     */
    private ConcurrentHashMap<String,View> allTextViews;
    /**
     * The chart found under R.id.maintableChart on the latest doMainData call; it is looked up
     * again on every call, before the data check, and is not read anywhere else in this class.
     */
    private LineChart chart;
    /**
     * The hosting screen. doMainData casts it to Activity for view lookups, and the menu listeners
     * cast it to MainActivity for loading, loadData, tableAdapter, downloadFile and the request
     * codes, so any other Context type fails with ClassCastException at those points.
     */
    private Context context;

    /**
     * Only stores the context and creates the empty view index; no layout or App state is touched
     * until setupModule or doMainData runs, and either may be called first.
     */
    public ModuleDefs(Context ctx){

        context = ctx;

        allTextViews = new ConcurrentHashMap<>();

    }

    /**
     * Configures App for one module key and returns a map whose single key filtersDef holds the
     * filter definitions in the order they were added. Each filter and form field is a
     * HashMap<String,String> with name and type, plus keys that depend on the type: value/default
     * for text, dateStart/dateStop for dateInterval, selectableType for selectable, and a values
     * count with v<i>/vi<i> pairs for select. A key with no matching case changes no App state and
     * returns an empty list; a null key throws NullPointerException, as a switch on a null String
     * does.
     */
    public HashMap<String, Object> setupModule(String module) {
        HashMap<String, Object> value = new HashMap<>();
        // A single snapshot of the current time feeds every default date below, so the start and
        // end of an interval come from the same instant even if the method runs across midnight.
        Calendar now = Calendar.getInstance();
        ArrayList<HashMap<String, String>> filtersDef = new ArrayList<>();

        // Each case assigns only the App fields it uses; fields a case skips, such as
        // operationDefs, operationIdName, OpComplexWithVAT, OpComplexSkipFields or the menu layout
        // enums, keep whatever an earlier setupModule call stored, so adding a case means deciding
        // which of them to reset.
        switch (module) {
            case "reports_dailyCashSales":
                // Report module: OpType -1 is the read-only marker, and the empty icon and
                // listener arrays give the action menu no buttons. actionsEnum, iconEnum,
                // itemNames and itemActions are not assigned in this case, so they still hold the
                // previous module's values.
                App.Status.Module = module;
                App.Status.OpType = -1; //no add and mod meniu
                App.Status.partnerTypeFilter = "%";
                // Row layout the main list uses for this module's records; each case points at its
                // own layout, so the row views have to match the columns this module's list
                // returns.
                App.Resources.tablerowDef = R.layout.maintable_row_reports_dailycashsales;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{ };
                App.DocumentMenu.listeners = new OnBMClickListener[]{  };

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    // Builds dd-MM-yyyy by hand: Calendar.MONTH counts from 0, hence the +1, and
                    // %02d and %04d pad with zeros. A day of 7 in month index 2 becomes "07-03-"
                    // followed by the four-digit year.
                    String today = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("label","Data");
                    filterDate.put("type","date");
                    filterDate.put("advanced","false");
                    filterDate.put("value",today);
                    filtersDef.add(filterDate);
                }



                { //grupa
                    // Selectable filter whose picker list is chosen by selectableType group;
                    // value, default and defaultValue all start empty, so no group is preset.
                    // minWidth is stored as the string "120", like every value in these maps, and
                    // has to be parsed where the filter bar is built.
                    HashMap<String, String> filterItemGroup = new HashMap<String, String>();
                    filterItemGroup.put("name", "itemGroup");
                    filterItemGroup.put("label", "grupa");
                    filterItemGroup.put("type", "selectable");
                    filterItemGroup.put("minWidth", "120");
                    filterItemGroup.put("advanced", "false");
                    filterItemGroup.put("value", "");
                    filterItemGroup.put("default", "");
                    filterItemGroup.put("selectableType", "group");
                    filterItemGroup.put("defaultValue","");
                    filtersDef.add(filterItemGroup);
                }

                { //articol
                    HashMap<String, String> filterItemName = new HashMap<String, String>();
                    filterItemName.put("name","itemName");
                    filterItemName.put("label","Articol...");
                    filterItemName.put("type","text");
                    filterItemName.put("minWidth","140");
                    // Marked advanced, unlike the date and group filters of this report; the item
                    // name filter starts with an empty value and default.
                    filterItemName.put("advanced","true");
                    filterItemName.put("value","");
                    filterItemName.put("default","");
                    filtersDef.add(filterItemName);
                }
                break;




            // Second read-only report, set up like the daily cash sales case with its own row
            // layout; the menu layout enums, names and action keys are again left from the
            // previous module.
            case "reports_stock":
                App.Status.Module = module;
                App.Status.OpType = -1; //no add and mod meniu
                App.Status.partnerTypeFilter = "%";
                App.Resources.tablerowDef = R.layout.maintable_row_reports_stock;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{ };
                App.DocumentMenu.listeners = new OnBMClickListener[]{  };

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String today = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    // A single date, not an interval, defaulting to today in the same dd-MM-yyyy
                    // form, with its own label for the stock report.
                    filterDate.put("label","Stoc la data");
                    filterDate.put("type","date");
                    filterDate.put("advanced","false");
                    filterDate.put("value",today);
                    filtersDef.add(filterDate);
                }

                { //Caută...
                    HashMap<String, String> filterItemName = new HashMap<String, String>();
                    // The free-text filter key is search here and in the list modules below, while
                    // the cash sales report uses itemName for its text filter.
                    filterItemName.put("name","search");
                    filterItemName.put("label","Caută");
                    filterItemName.put("type","text");
                    filterItemName.put("minWidth","140");
                    filterItemName.put("advanced","false");
                    filterItemName.put("value","");
                    filterItemName.put("default","");
                    filtersDef.add(filterItemName);
                }

                break;



            // Bank extracts are listed and deletable but have no view or modify buttons: OpType is
            // -1 and OpComplexWithVAT is set false. partnerTypeFilter is not assigned in this
            // case, so it keeps the previous module's pattern.
            case "treasury_bankExtracts":
                App.Status.Module = module;
                App.Status.OpType = -1; //no add and mod meniu
                App.Status.OpComplexWithVAT = false;
                App.Resources.tablerowDef = R.layout.maintable_row_treasury_bankextracts;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_trash_outline, };
                // Index-aligned with itemIcons, itemNames and itemActions: entry 0 in each is the
                // delete action. Changing the number of buttons means changing all four arrays and
                // the two place enums below together.
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() {  //stergere extras
                            @Override
                            public void onBoomButtonClick(int index) {
                                // Confirmation comes first; only the positive button sends
                                // anything, and the negative button just closes the dialog.
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti extrasul?")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // No form fields are sent; the module and record id
                                                // travel in the path string. The loading indicator
                                                // is shown before the asynchronous post and hidden
                                                // in both callbacks.
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                // Module and OpId are read when the user confirms,
                                                // not when this menu was built, so they must still
                                                // describe the selected record then. With Module
                                                // treasury_bankExtracts and OpId 42 the path is
                                                // treasury_bankExtracts?delete&id=42. A success
                                                // status reloads the list through loadData before
                                                // hiding the indicator; the response body is not
                                                // inspected.
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }

                                                    // On failure the indicator is hidden and nothing
                                                    // else happens: no message is shown and the list is
                                                    // not reloaded.
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        }, };
                // SC_1 and DOT_1 are the BoomMenu layouts for a single button, matching the
                // one-entry arrays above and below.
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_1;
                // Display names and action keys pair with the icons and listeners by index; here
                // the one delete entry.
                App.DocumentMenu.itemNames = new String[]{"Sterge",};
                App.DocumentMenu.itemActions = new String[]{"delete",};

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    // The interval runs from day 01 of the current month to today: on day 15 of
                    // month index 5 it yields 01-06 to 15-06 of the current year, both in
                    // dd-MM-yyyy.
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                {
                    HashMap<String, String> filterInOut = new HashMap<String,String>();
                    // Select filter: values holds the option count and each index i pairs a shown
                    // label v<i> with a submitted value vi<i>. Here "3" means keys v0..v2 and
                    // vi0..vi2, and the default __reset is the same string as vi0. A \n inside a
                    // label splits it over two lines.
                    filterInOut.put("name","nir");
                    filterInOut.put("type","select");
                    filterInOut.put("advanced","false");
                    filterInOut.put("default","__reset");
                    filterInOut.put("values","3");
                    filterInOut.put("v0","încasări\nși plăți");
                    filterInOut.put("vi0","__reset");
                    filterInOut.put("v1","încasări");
                    filterInOut.put("vi1","1");
                    filterInOut.put("v2","plăți");
                    filterInOut.put("vi2","0");
                    filtersDef.add(filterInOut);
                }

                {
                    // Document number and partner are free-text filters, both advanced and both
                    // starting empty.
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","no");
                    filterNo.put("label","Nr. document");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                {
                    HashMap<String, String> filterPartner = new HashMap<String,String>();
                    filterPartner.put("name","partner");
                    filterPartner.put("label","Partener");
                    filterPartner.put("type","text");
                    filterPartner.put("advanced","true");
                    filterPartner.put("value","");
                    filterPartner.put("default","");
                    filtersDef.add(filterPartner);
                }

                break;

            case "treasury_cashCollections":
                // Simple operation module (OpType 1): view and modify open
                // SimpleOperationsActivity, which this class feeds through
                // App.Status.operationDefs, operationIdName and the two submit names set here.
                // Collections and payments differ in these names and in their menu, not in their
                // form fields beyond the number's inputType.
                App.Status.Module = module;
                App.Status.OpType = 1; /* OK   simple operations */
                App.Status.partnerTypeFilter = "%";
                // Key under which the record id goes with a submit, and the server action names
                // for modify and add; each simple module sets its own three names.
                App.Status.operationIdName = "cashCollectionId";
                App.Status.operationSubmitModName = "modifyCashCollection";
                App.Status.operationSubmitAddName = "addCashCollection";

                // Row layout for cash collection rows; the cash payments case uses its own layout
                // even though its form is almost identical.
                App.Resources.tablerowDef = R.layout.maintable_row_treasury_cashcollections;

                // Five buttons; the icons, the listeners, itemNames and itemActions must keep the
                // same order: view, modify, delete, pdfdownload, print.
                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,
                        IoniconsIcons.ion_ios_settings,
                        IoniconsIcons.ion_ios_trash_outline,
                        IoniconsIcons.ion_ios_download_outline,
                        IoniconsIcons.ion_ios_printer_outline};
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() { //vizualizare
                            @Override
                            public void onBoomButtonClick(int index) {
                                // OpMode 2 selects view mode; it is written to the shared status
                                // before the activity starts because the Intent carries no extras.
                                // REQUEST_OPERATION_VIEW lets MainActivity tell this result apart
                                // from a modify result.
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() {  //modificare
                            @Override
                            public void onBoomButtonClick(int index) {
                                // OpMode 1 selects modify; the same activity class is started, and
                                // only the mode and the request code differ from the view button.
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //stergere
                            @Override
                            public void onBoomButtonClick(int index) {
                                // Same confirm-then-post deletion as bank extracts, with receipt
                                // wording in the dialog.
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti chitanța?")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                // With this module active the path starts with
                                                // treasury_cashCollections?delete&id= followed by
                                                // the current OpId; a success status reloads the
                                                // list.
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    // Failure only hides the indicator, leaving the list
                                                    // as it was.
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        },
                        new OnBMClickListener() {   //PDF
                            @Override
                            public void onBoomButtonClick(int index) {
                                //check write permissions
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    // Runtime permissions exist from API 23 (M); below that the
                                    // write permission is granted at install, so the check is
                                    // skipped. If it is not granted, a message is shown and the
                                    // download is not attempted; no permission request is made
                                    // here.
                                    if(context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                                        TOOLS.messageBox(context,"Nu ați acordat permisiune de scriere. PDF-ul nu poate fi salvat.");
                                        return;
                                    }
                                }

                                // Same path pattern as delete, with print&pdf instead of delete.
                                // The saved name is CHITANTA, a space, DocumentName and .pdf, so a
                                // DocumentName of "A 7" gives "CHITANTA A 7.pdf". downloadFile
                                // receives the relative path, as ServerRPC.post does.
                                String pdfurl = App.Status.Module + "?print&pdf&id=" + App.Status.OpId;
                                ((MainActivity)context).downloadFile("CHITANTA " + App.Status.DocumentName + ".pdf", pdfurl);
                            }
                        },
                        new OnBMClickListener() {   //tiparire
                            @Override
                            public void onBoomButtonClick(int index) {
                                // Print sets no OpMode and puts no extras in the Intent; the
                                // selection reaches DocumentPrintActivity only through App.Status.
                                Intent op = new Intent(context, DocumentPrintActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_PRINT);
                            }
                        }
                };
                // SC_5_1 and DOT_5_1 are the five-button layouts, matching the five entries of
                // each parallel array.
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_5_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_5_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Șterge","Descarcă PDF","Tipărește",};
                // Action keys in button order, paired by index with the names; pdfdownload and
                // print appear only in the modules whose menus have the PDF and print listeners.
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete", "pdfdownload", "print"};

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                { //Caută...
                    // Same search key as the other list modules, but without the minWidth the
                    // report and catalogue versions set.
                    HashMap<String, String> filterItemName = new HashMap<String, String>();
                    filterItemName.put("name","search");
                    filterItemName.put("label","Caută");
                    filterItemName.put("type","text");
                    filterItemName.put("advanced","false");
                    filterItemName.put("value","");
                    filterItemName.put("default","");
                    filtersDef.add(filterItemName);
                }

                // A new list replaces the previous module's field definitions; it keeps insertion
                // order, so the fields reach SimpleOperationsActivity in the order they are added
                // below.
                App.Status.operationDefs = new ArrayList<>();

                {  //# chitanța
                    HashMap<String, String> operationDefNo = new HashMap<String,String>();
                    operationDefNo.put("name","no");
                    operationDefNo.put("type","text");
                    operationDefNo.put("label","număr");
                    operationDefNo.put("default","");
                    // The required value is the error text to show, not a true/false flag; fields
                    // without this key carry no such text.
                    operationDefNo.put("required","numărul chitanței trebuie completat");
                    // inputType numeric is set on the receipt number here but left out on the
                    // payment number in the next case.
                    operationDefNo.put("inputType", "numeric");
                    App.Status.operationDefs.add(operationDefNo);
                }

                {  //Data chitantei
                    HashMap<String, String> operationDefDate = new HashMap<String, String>();
                    // Default receipt date is today in dd-MM-yyyy, built the same way as the
                    // filter dates.
                    String receiptDate = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    operationDefDate.put("name", "date");
                    operationDefDate.put("type", "date");
                    operationDefDate.put("label", "data chitanței");
                    operationDefDate.put("default", receiptDate);
                    App.Status.operationDefs.add(operationDefDate);
                }

                {  //partner
                    // Partner picker; selectableType partner chooses the list, and the required
                    // text makes a selection mandatory. partnerTypeFilter % was stored for this
                    // module above.
                    HashMap<String, String> operationDefPartnerId = new HashMap<String,String>();
                    operationDefPartnerId.put("name","partnerId");
                    operationDefPartnerId.put("type","selectable");
                    operationDefPartnerId.put("label","partener");
                    operationDefPartnerId.put("selectableType","partner");
                    operationDefPartnerId.put("required","partenerul trebuie selectat");
                    App.Status.operationDefs.add(operationDefPartnerId);
                }

                {  //valoare
                    HashMap<String, String> operationDefValue = new HashMap<String, String>();
                    // Amount field, required, with inputType signedNumeric rather than the numeric
                    // used on the receipt number.
                    operationDefValue.put("inputType", "signedNumeric");
                    operationDefValue.put("name", "value");
                    operationDefValue.put("type", "text");
                    operationDefValue.put("label", "valoare");
                    operationDefValue.put("default", "");
                    operationDefValue.put("required", "valoarea chitanței trebuie completată");
                    App.Status.operationDefs.add(operationDefValue);
                }


                {  //Moneda
                    HashMap<String, String> operationDefCurrency = new HashMap<String,String>();
                    operationDefCurrency.put("name","currencyId");
                    operationDefCurrency.put("type","selectable");
                    operationDefCurrency.put("label","moneda");
                    operationDefCurrency.put("selectableType","currency");
                    operationDefCurrency.put("required","moneda trebuie completata");
                    // Prefills the primary currency from server settings: valueIndex takes its id,
                    // default and value take its name. If serverSettings or primaryCurrency is
                    // absent, optJSONObject yields null and the first put throws, so none of the
                    // three keys is set and the exception is swallowed. A primaryCurrency without
                    // id or name gives empty strings, since optString returns "" for absent keys.
                    try {
                        operationDefCurrency.put("valueIndex", App.serverSettings.optJSONObject("primaryCurrency").optString("id"));
                        operationDefCurrency.put("default",App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
                        operationDefCurrency.put("value",App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
                    } catch (Exception ex) {}
                    App.Status.operationDefs.add(operationDefCurrency);
                }

                {  //description
                    // Optional description: no required key and an empty default.
                    HashMap<String, String> operationDefValue = new HashMap<String, String>();
                    operationDefValue.put("name", "description");
                    operationDefValue.put("type", "text");
                    operationDefValue.put("label", "descriere");
                    operationDefValue.put("default", "");
                    App.Status.operationDefs.add(operationDefValue);
                }




                break;


            case "treasury_cashPayments":
                // Cash payments reuse the collections setup with their own id key and submit
                // names, and a three-button menu without PDF or print.
                App.Status.Module = module;
                App.Status.OpType = 1; /* OK   simple operations */
                App.Status.partnerTypeFilter = "%";
                App.Status.operationIdName = "cashPaymentId";
                App.Status.operationSubmitModName = "modifyCashPayment";
                App.Status.operationSubmitAddName = "addCashPayment";

                App.Resources.tablerowDef = R.layout.maintable_row_treasury_cashpayments;

                // Three entries each, view, modify and delete, matching SC_3_1 and DOT_3_1 set
                // after the listeners.
                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,
                        IoniconsIcons.ion_ios_settings,
                        IoniconsIcons.ion_ios_trash_outline, };
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() { //vizualizare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() {  //modificare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //stergere
                            @Override
                            public void onBoomButtonClick(int index) {
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti chitanța?")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                // The dialog repeats the receipt wording of
                                                // collections; the path is built from
                                                // treasury_cashPayments while this module is active.
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        },
                };
                // Three-button layouts matching the three-entry arrays.
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_3_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_3_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Sterge"};
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete"};

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                { //Caută...
                    HashMap<String, String> filterItemName = new HashMap<String, String>();
                    filterItemName.put("name","search");
                    filterItemName.put("label","Caută");
                    filterItemName.put("type","text");
                    filterItemName.put("advanced","false");
                    filterItemName.put("value","");
                    filterItemName.put("default","");
                    filtersDef.add(filterItemName);
                }

                App.Status.operationDefs = new ArrayList<>();

                {  //# chitanța
                    // The number is required but carries no inputType, unlike the collections
                    // receipt number.
                    HashMap<String, String> operationDefNo = new HashMap<String,String>();
                    operationDefNo.put("name","no");
                    operationDefNo.put("type","text");
                    operationDefNo.put("label","număr");
                    operationDefNo.put("default","");
                    operationDefNo.put("required","numărul chitanței trebuie completat");
                    App.Status.operationDefs.add(operationDefNo);
                }

                {  //Data chitantei
                    HashMap<String, String> operationDefDate = new HashMap<String, String>();
                    String receiptDate = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    operationDefDate.put("name", "date");
                    operationDefDate.put("type", "date");
                    operationDefDate.put("label", "data chitanței");
                    operationDefDate.put("default", receiptDate);
                    App.Status.operationDefs.add(operationDefDate);
                }

                {  //partner
                    HashMap<String, String> operationDefPartnerId = new HashMap<String,String>();
                    operationDefPartnerId.put("name","partnerId");
                    operationDefPartnerId.put("type","selectable");
                    operationDefPartnerId.put("label","partener");
                    operationDefPartnerId.put("selectableType","partner");
                    operationDefPartnerId.put("required","partenerul trebuie selectat");
                    App.Status.operationDefs.add(operationDefPartnerId);
                }

                {  //valoare
                    HashMap<String, String> operationDefValue = new HashMap<String, String>();
                    operationDefValue.put("inputType", "signedNumeric");
                    operationDefValue.put("name", "value");
                    operationDefValue.put("type", "text");
                    operationDefValue.put("label", "valoare");
                    operationDefValue.put("default", "");
                    operationDefValue.put("required", "valoarea chitanței trebuie completată");
                    App.Status.operationDefs.add(operationDefValue);
                }


                {  //Moneda
                    HashMap<String, String> operationDefCurrency = new HashMap<String,String>();
                    operationDefCurrency.put("name","currencyId");
                    operationDefCurrency.put("type","selectable");
                    operationDefCurrency.put("label","moneda");
                    operationDefCurrency.put("selectableType","currency");
                    operationDefCurrency.put("required","moneda trebuie completata");
                    // Same primary-currency prefill as in cash collections; on an absent
                    // serverSettings or primaryCurrency the field keeps no value, default or
                    // valueIndex.
                    try {
                        operationDefCurrency.put("valueIndex", App.serverSettings.optJSONObject("primaryCurrency").optString("id"));
                        operationDefCurrency.put("default",App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
                        operationDefCurrency.put("value",App.serverSettings.optJSONObject("primaryCurrency").optString("name"));
                    } catch (Exception ex) {}
                    App.Status.operationDefs.add(operationDefCurrency);
                }

                {  //description
                    HashMap<String, String> operationDefValue = new HashMap<String, String>();
                    operationDefValue.put("name", "description");
                    operationDefValue.put("type", "text");
                    operationDefValue.put("label", "descriere");
                    operationDefValue.put("default", "");
                    App.Status.operationDefs.add(operationDefValue);
                }




                break;


            case "parameters_items":
                // Item catalogue as a simple module, with itemId as the id key and addItem and
                // modifyItem as submit actions.
                App.Status.Module = module;
                App.Status.OpType = 1; /* OK simple operations */
                App.Status.partnerTypeFilter = "%";
                App.Status.operationIdName = "itemId";
                App.Status.operationSubmitModName = "modifyItem";
                App.Status.operationSubmitAddName = "addItem";

                App.Resources.tablerowDef = R.layout.maintable_row_parameters_items;

                // Three icons with inline labels; the listener, name and action arrays below
                // follow the same view, modify, delete order.
                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,  //vizualizare
                        IoniconsIcons.ion_ios_settings,     //modificare
                        IoniconsIcons.ion_ios_trash_outline, };  //stergere

                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() {  //view entity
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() { //modify entity
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //delete entity ( stergere )
                            @Override
                            public void onBoomButtonClick(int index) {
                                // The dialog text warns that deletion will not happen if documents
                                // contain the item; the request is posted anyway and the list
                                // reloads on any success status.
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ești sigur ca vrei să șteri articolul?\nȘtergerea nu se va face daca există documente ce conțin acest articol.")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        }
                };
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_3_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_3_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Șterge"};
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete"};

                { //Caută...
                    // Search filter with a minWidth of 140, like the stock report.
                    HashMap<String, String> filterItemName = new HashMap<String, String>();
                    filterItemName.put("name","search");
                    filterItemName.put("label","Caută");
                    filterItemName.put("type","text");
                    filterItemName.put("minWidth","140");
                    filterItemName.put("advanced","false");
                    filterItemName.put("value","");
                    filterItemName.put("default","");
                    filtersDef.add(filterItemName);
                }

                {  //tip articol
                    HashMap<String, String> filterDocType = new HashMap<String,String>();
                    filterDocType.put("name","type");
                    filterDocType.put("type","select");
                    filterDocType.put("advanced","false");
                    filterDocType.put("default","__reset");
                    // Five options: index 0 is the __reset choice and indexes 1 to 4 submit the
                    // single letters I, S, U and F. The type field of the form below uses the same
                    // letters at indexes 0 to 3, since the form has no reset option.
                    filterDocType.put("values","5");
                    filterDocType.put("v0","orice tip");
                    filterDocType.put("vi0","__reset");
                    filterDocType.put("v1","marfă");
                    filterDocType.put("vi1","I");
                    filterDocType.put("v2","serviciu");
                    filterDocType.put("vi2","S");
                    filterDocType.put("v3","serie unică");
                    filterDocType.put("vi3","U");
                    filterDocType.put("v4","flotă");
                    filterDocType.put("vi4","F");
                    filtersDef.add(filterDocType);
                }

                // Fresh form definition list for items; its order is the order the fields are
                // added below.
                App.Status.operationDefs = new ArrayList<>();

                { //denumire articol
                    HashMap<String,String> operationDefName = new HashMap<String,String>();
                    operationDefName.put("name","name");
                    operationDefName.put("type","text");
                    operationDefName.put("label","denumire");
                    operationDefName.put("default","");
                    operationDefName.put("required","denumirea articolului trebuie completată");
                    App.Status.operationDefs.add(operationDefName);
                }

                { //tip articol
                    HashMap<String,String> operationDefType = new HashMap<String,String>();
                    operationDefType.put("name","type");
                    operationDefType.put("type","select");
                    operationDefType.put("label","tip articol");
                    // In form fields default holds the shown label and defaultValue the submitted
                    // code: marfă pairs with I, matching v0 and vi0. The values count of 4 covers
                    // keys v0..v3.
                    operationDefType.put("default","marfă");
                    operationDefType.put("defaultValue","I");
                    operationDefType.put("values","4");
                    operationDefType.put("v0","marfă");
                    operationDefType.put("vi0","I");
                    operationDefType.put("v1","serviciu");
                    operationDefType.put("vi1","S");
                    operationDefType.put("v2","serie unică");
                    operationDefType.put("vi2","U");
                    operationDefType.put("v3","flotă");
                    operationDefType.put("vi3","F");
                    App.Status.operationDefs.add(operationDefType);
                }

                { //mu
                    // Selectable field with selectableType mu and no required key, so it may stay
                    // empty.
                    HashMap<String, String> operationDefMu = new HashMap<String,String>();
                    operationDefMu.put("name","mu");
                    operationDefMu.put("type","selectable");
                    operationDefMu.put("label","unitate de măsură");
                    operationDefMu.put("selectableType","mu");
                    App.Status.operationDefs.add(operationDefMu);
                }

                { //moneda
                    // Sale currency picker: not required and, unlike the receipt modules, not
                    // prefilled from the primary currency.
                    HashMap<String,String> operationDefCurrency = new HashMap<String,String>();
                    operationDefCurrency.put("name","currencyId");
                    operationDefCurrency.put("type","selectable");
                    operationDefCurrency.put("label","moneda de vânzare");
                    operationDefCurrency.put("selectableType","currency");
                    App.Status.operationDefs.add(operationDefCurrency);
                }

                { //price
                    // Price is plain text with an empty default and no inputType key.
                    HashMap<String,String> operationDefPrice = new HashMap<String,String>();
                    operationDefPrice.put("name","price");
                    operationDefPrice.put("type","text");
                    operationDefPrice.put("label","preț vânzare");
                    operationDefPrice.put("default","");
                    App.Status.operationDefs.add(operationDefPrice);
                }

                { //vatIncluded
                    HashMap<String,String> operationDefVatIncluded = new HashMap<String,String>();
                    operationDefVatIncluded.put("name","vatIncluded");
                    operationDefVatIncluded.put("type","select");
                    operationDefVatIncluded.put("label","tva");
                    operationDefVatIncluded.put("default","cu tva inclus");
                    // Two options: the first submits on and the second submits an empty string;
                    // default and defaultValue both point at the first option.
                    operationDefVatIncluded.put("defaultValue","on");
                    operationDefVatIncluded.put("values","2");
                    operationDefVatIncluded.put("v0","cu tva inclus");
                    operationDefVatIncluded.put("vi0","on");
                    operationDefVatIncluded.put("v1","fără tva");
                    operationDefVatIncluded.put("vi1","");
                    App.Status.operationDefs.add(operationDefVatIncluded);
                }

                { //vat quote
                    HashMap<String,String> operationDefVat = new HashMap<String,String>();
                    operationDefVat.put("name","vat");
                    operationDefVat.put("type","text");
                    operationDefVat.put("label","TVA");
                    operationDefVat.put("required","cota tva trebuie completată");
                    // The VAT rate default comes from the DEFAULT_VAT define in serverSettings.
                    // The catch covers an absent serverSettings or defines object and puts an
                    // empty default; when defines exists without DEFAULT_VAT, optString already
                    // yields "". The required text applies even when the default is empty.
                    try {
                        operationDefVat.put("default",App.serverSettings.optJSONObject("defines").optString("DEFAULT_VAT"));
                    } catch (Exception ex) {
                        operationDefVat.put("default","");
                    }
                    App.Status.operationDefs.add(operationDefVat);
                }

                { //alias
                    HashMap<String,String> operationDefAlias = new HashMap<String,String>();
                    operationDefAlias.put("name","alias");
                    operationDefAlias.put("type","text");
                    operationDefAlias.put("label","alias");
                    operationDefAlias.put("default","");
                    App.Status.operationDefs.add(operationDefAlias);
                }

                { //code1
                    // Five optional free-text code fields, code1 to code5, identical apart from
                    // name and label.
                    HashMap<String,String> operationDefCode1 = new HashMap<String,String>();
                    operationDefCode1.put("name","code1");
                    operationDefCode1.put("type","text");
                    operationDefCode1.put("label","cod 1");
                    operationDefCode1.put("default","");
                    App.Status.operationDefs.add(operationDefCode1);
                }

                { //code2
                    HashMap<String,String> operationDefCode2 = new HashMap<String,String>();
                    operationDefCode2.put("name","code2");
                    operationDefCode2.put("type","text");
                    operationDefCode2.put("label","cod 2");
                    operationDefCode2.put("default","");
                    App.Status.operationDefs.add(operationDefCode2);
                }

                { //code3
                    HashMap<String,String> operationDefCode3 = new HashMap<String,String>();
                    operationDefCode3.put("name","code3");
                    operationDefCode3.put("type","text");
                    operationDefCode3.put("label","cod 3");
                    operationDefCode3.put("default","");
                    App.Status.operationDefs.add(operationDefCode3);
                }

                { //code4
                    HashMap<String,String> operationDefCode4 = new HashMap<String,String>();
                    operationDefCode4.put("name","code4");
                    operationDefCode4.put("type","text");
                    operationDefCode4.put("label","cod 4");
                    operationDefCode4.put("default","");
                    App.Status.operationDefs.add(operationDefCode4);
                }

                { //code5
                    HashMap<String,String> operationDefCode5 = new HashMap<String,String>();
                    operationDefCode5.put("name","code5");
                    operationDefCode5.put("type","text");
                    operationDefCode5.put("label","cod 5");
                    operationDefCode5.put("default","");
                    App.Status.operationDefs.add(operationDefCode5);
                }

                break;



            case "parameters_partners":
                // Partner catalogue as a simple module with two extra buttons that open map
                // searches for the selected row.
                App.Status.Module = module;
                App.Status.OpType = 1; /* OK simple operations */
                App.Status.partnerTypeFilter = "%";
                App.Status.operationIdName = "partnerId";
                App.Status.operationSubmitModName = "modifyPartner";
                App.Status.operationSubmitAddName = "addPartner";

                App.Resources.tablerowDef = R.layout.maintable_row_parameters_partners;

                // Both map buttons use the same icon and the same action key mapView; only their
                // position and the fields their listeners read differ.
                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,  //vizualizare
                        IoniconsIcons.ion_ios_settings,     //modificare
                        IoniconsIcons.ion_ios_trash_outline,
                        IoniconsIcons.ion_ios_location_outline,     //hartă sediu social
                        IoniconsIcons.ion_ios_location_outline, };  //hartă punct lucru

                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() {  //view entity
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() { //modify entity
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, SimpleOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //delete entity ( stergere )
                            @Override
                            public void onBoomButtonClick(int index) {
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ești sigur că vrei să ștergi partenerul?\nȘtergerea nu se va face dacă există documente cu acest partener.")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        },
                        new OnBMClickListener() {  //partner entity - location view map
                            @Override
                            public void onBoomButtonClick(int index) {
                                String entityAddress="";
                                try {
                                    // Reads the row at App.Status.Position from MainActivity's
                                    // table adapter and joins address, locality and country with a
                                    // comma and space. For fields A, B and C the query "A, B, C"
                                    // is encoded by Uri.encode as A%2C%20B%2C%20C. getString
                                    // throws if a key is absent, and a non-JSONObject item throws
                                    // on the cast; the catch leaves the string empty and the empty
                                    // query is still opened.
                                    JSONObject curmapitem = (JSONObject) ((MainActivity)context).tableAdapter.getItem(App.Status.Position);
                                    entityAddress = curmapitem.getString("address") + ", " + curmapitem.getString("locality") + ", " + curmapitem.getString("country");
                                } catch (Exception ex) {}
                                // ACTION_VIEW on an https URI lets the system pick a browser or
                                // maps app to open the Google Maps query; if none can handle it,
                                // startActivity throws ActivityNotFoundException, which nothing
                                // here catches.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.ro?q=" + Uri.encode(entityAddress)));
                                context.startActivity(browserIntent);
                            }
                        },
                        new OnBMClickListener() {  //partner entity - location work map
                            @Override
                            public void onBoomButtonClick(int index) {
                                String entityLocation="";
                                try {
                                    JSONObject curmapitem = (JSONObject) ((MainActivity)context).tableAdapter.getItem(App.Status.Position);
                                    // The second map button uses the single workplace field as the
                                    // query, with the same fallback to an empty string.
                                    entityLocation = curmapitem.getString("workplace");
                                } catch (Exception ex) {}
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.ro?q=" + Uri.encode(entityLocation)));
                                context.startActivity(browserIntent);
                            }
                        }
                };
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_5_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_5_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Șterge","Sediu social pe hartă","Punct de lucru pe hartă"};
                // Both map entries share the action key mapView, so the index in this array, not
                // the key, tells them apart.
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete","mapView","mapView"};

                // The form list is reset before the filters are built; the two lists are separate,
                // so their order here does not matter.
                App.Status.operationDefs = new ArrayList<>();

                { //Caută...
                    HashMap<String, String> filterName = new HashMap<String, String>();
                    filterName.put("name","search");
                    filterName.put("label","Caută");
                    filterName.put("type","text");
                    filterName.put("minWidth","140");
                    filterName.put("advanced","false");
                    filterName.put("value","");
                    filterName.put("default","");
                    filtersDef.add(filterName);
                }

                {  //Tip parteneri
                    HashMap<String, String> filterPartnerType = new HashMap<String,String>();
                    filterPartnerType.put("name","type");
                    filterPartnerType.put("type","select");
                    filterPartnerType.put("advanced","false");
                    filterPartnerType.put("default","__reset");
                    filterPartnerType.put("values","4");
                    filterPartnerType.put("v0","orice tip");
                    filterPartnerType.put("vi0","__reset");
                    filterPartnerType.put("v1","furnizor");
                    // Four options, with vi1 %F, vi2 C% and vi3 CF. %F and C% are the same strings
                    // the input and output document modules store in partnerTypeFilter, under the
                    // labels furnizor and client.
                    filterPartnerType.put("vi1","%F");
                    filterPartnerType.put("v2","client");
                    filterPartnerType.put("vi2","C%");
                    filterPartnerType.put("v3","client/furnizor");
                    filterPartnerType.put("vi3","CF");
                    filtersDef.add(filterPartnerType);
                }

                {  //name
                    // Partner name is required, with the given text as its message.
                    HashMap<String,String> operationDefName = new HashMap<String,String>();
                    operationDefName.put("name","name");
                    operationDefName.put("type","text");
                    operationDefName.put("label","nume partener");
                    operationDefName.put("default","");
                    operationDefName.put("required","numele partenerului trebuie completat");
                    App.Status.operationDefs.add(operationDefName);
                }

                {  //fiscal code
                    HashMap<String,String> operationDefFiscalCode = new HashMap<String,String>();
                    operationDefFiscalCode.put("name","fiscalCode");
                    operationDefFiscalCode.put("type","text");
                    operationDefFiscalCode.put("label","cod fiscal / cnp");
                    operationDefFiscalCode.put("default","");
                    operationDefFiscalCode.put("required","codul fiscal/cnp-ul trebuie completat");
                    App.Status.operationDefs.add(operationDefFiscalCode);
                }

                {  //partner type
                    HashMap<String,String> operationDefType = new HashMap<String,String>();
                    operationDefType.put("name","type");
                    operationDefType.put("type","select");
                    operationDefType.put("label","tip partener");
                    // Empty default and no defaultValue, unlike the other select fields here; the
                    // required text covers the case where nothing is chosen. The codes CF, F and C
                    // carry no % characters, unlike the filter values above.
                    operationDefType.put("default","");
                    operationDefType.put("values","3");
                    operationDefType.put("v0","client/furnizor");
                    operationDefType.put("vi0","CF");
                    operationDefType.put("v1","furnizor");
                    operationDefType.put("vi1","F");
                    operationDefType.put("v2","client");
                    operationDefType.put("vi2","C");
                    operationDefType.put("required","tipul partenerul trebuie completat");
                    App.Status.operationDefs.add(operationDefType);
                }

                {//individual
                    HashMap<String,String> operationDefPf = new HashMap<String,String>();
                    operationDefPf.put("name","pf");
                    operationDefPf.put("type","select");
                    operationDefPf.put("label","formă");
                    operationDefPf.put("default","persoană juridică");
                    // default persoană juridică and defaultValue "" match v0 and vi0; choosing v1
                    // submits on.
                    operationDefPf.put("defaultValue","");
                    operationDefPf.put("values","2");
                    operationDefPf.put("v0","persoană juridică");
                    operationDefPf.put("vi0","");
                    operationDefPf.put("v1","persoană fizică");
                    operationDefPf.put("vi1","on");
                    App.Status.operationDefs.add(operationDefPf);
                }

                {  //register code
                    // The register number is required, like name, fiscal code and partner type;
                    // the fields after it are optional.
                    HashMap<String,String> operationDefRegisterCode = new HashMap<String,String>();
                    operationDefRegisterCode.put("name","registerCode");
                    operationDefRegisterCode.put("type","text");
                    operationDefRegisterCode.put("label","număr registrul comerțului/ci");
                    operationDefRegisterCode.put("default","");
                    operationDefRegisterCode.put("required","numărul de înregistrare la registrul comerțului/ci trebuie completat");
                    App.Status.operationDefs.add(operationDefRegisterCode);
                }

                {  //country
                    HashMap<String,String> operationDefCountry = new HashMap<String,String>();
                    operationDefCountry.put("name","country");
                    operationDefCountry.put("type","text");
                    operationDefCountry.put("label","țara");
                    // Country is the partner field with a non-empty default, România.
                    operationDefCountry.put("default","România");
                    App.Status.operationDefs.add(operationDefCountry);
                }

                {  //county
                    HashMap<String,String> operationDefCounty = new HashMap<String,String>();
                    operationDefCounty.put("name","county");
                    operationDefCounty.put("type","text");
                    operationDefCounty.put("label","județ");
                    operationDefCounty.put("default","");
                    App.Status.operationDefs.add(operationDefCounty);
                }

                {  //locality
                    HashMap<String,String> operationDefLocality = new HashMap<String,String>();
                    operationDefLocality.put("name","locality");
                    operationDefLocality.put("type","text");
                    operationDefLocality.put("label","localitate");
                    operationDefLocality.put("default","");
                    App.Status.operationDefs.add(operationDefLocality);
                }

                {  //address
                    HashMap<String,String> operationDefAddress= new HashMap<String,String>();
                    operationDefAddress.put("name","address");
                    operationDefAddress.put("type","text");
                    operationDefAddress.put("label","adresă");
                    operationDefAddress.put("default","");
                    App.Status.operationDefs.add(operationDefAddress);
                }

                {  //cont bancar
                    HashMap<String,String> operationDefBankAccount = new HashMap<String,String>();
                    operationDefBankAccount.put("name","bankAccount");
                    operationDefBankAccount.put("type","text");
                    operationDefBankAccount.put("label","cont");
                    operationDefBankAccount.put("default","");
                    App.Status.operationDefs.add(operationDefBankAccount);
                }

                {  //banca
                    HashMap<String,String> operationDefBank = new HashMap<String,String>();
                    operationDefBank.put("name","bank");
                    operationDefBank.put("type","text");
                    operationDefBank.put("label","banca");
                    operationDefBank.put("default","");
                    App.Status.operationDefs.add(operationDefBank);
                }

                {  //contact
                    HashMap<String,String> operationDefContact = new HashMap<String,String>();
                    operationDefContact.put("name","contact");
                    operationDefContact.put("type","text");
                    operationDefContact.put("label","persoană de contact");
                    operationDefContact.put("default","");
                    App.Status.operationDefs.add(operationDefContact);
                }

                {  //telefon
                    HashMap<String,String> operationDefPhone = new HashMap<String,String>();
                    operationDefPhone.put("name","phone");
                    operationDefPhone.put("type","text");
                    operationDefPhone.put("label","telefon");
                    operationDefPhone.put("default","");
                    // inputType phone is set on the phone field; the email field below has no
                    // inputType.
                    operationDefPhone.put("inputType", "phone");
                    App.Status.operationDefs.add(operationDefPhone);
                }

                {  //email
                    HashMap<String,String> operationDefEmail = new HashMap<String,String>();
                    operationDefEmail.put("name","email");
                    operationDefEmail.put("type","text");
                    operationDefEmail.put("label","email");
                    operationDefEmail.put("default","");
                    App.Status.operationDefs.add(operationDefEmail);
                }
                break;

            case "input_invoices":
                // Complex document module (OpType 0): view and modify open
                // ComplexOperationsActivity. OpComplexWithVAT and OpComplexSkipFields go to that
                // activity through App.Status, while operationDefs and operationIdName are not
                // assigned, so values left by a simple module remain in place.
                App.Status.Module = module;
                App.Status.OpType = 0; //complex operations with the vats
                // Add and modify action names; every complex module uses modInvoice for modify,
                // while add is addInvoice here and addDocument in the other three.
                App.Status.operationSubmitAddName = "addInvoice";
                App.Status.operationSubmitModName = "modInvoice";
                App.Status.OpComplexWithVAT = true; //same vats;
                App.Status.OpComplexSkipFields = new String[]{"paymentText", "rc", "delegateId"}; //skip payment text, rc, delegate
                // Partner pattern %F, the same string as the furnizor option of the partners
                // filter; output modules store C%.
                App.Status.partnerTypeFilter = "%F";
                App.Resources.tablerowDef = R.layout.maintable_row_input_invoices;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,
                        IoniconsIcons.ion_ios_settings,
                        IoniconsIcons.ion_ios_trash_outline
                };
                // View and modify differ from the simple modules only in the activity class they
                // start; delete uses the same confirm-then-post flow.
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() { //vizualizare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() {  //modificare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //stergere
                            @Override
                            public void onBoomButtonClick(int index) {
                                // Invoice deletion asks with short wording; the post and reload
                                // match the other modules.
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti factura?")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                // Path begins with input_invoices?delete&id= while
                                                // this module is active.
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        }
                };
                // Three-button layouts for view, modify and delete.
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_3_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_3_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Sterge"};
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete"};

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                {
                    HashMap<String, String> filterPayed = new HashMap<String,String>();
                    filterPayed.put("name","payed");
                    filterPayed.put("type","select");
                    filterPayed.put("advanced","false");
                    filterPayed.put("default","__reset");
                    filterPayed.put("values","4");
                    filterPayed.put("v0","indiferent\nde plată");
                    filterPayed.put("vi0","__reset");
                    filterPayed.put("v1","neplătite");
                    filterPayed.put("vi1","0");
                    filterPayed.put("v2","plătite");
                    filterPayed.put("vi2","1");
                    filterPayed.put("v3","partial\nplătite");
                    // Four payment states submitted under payed: __reset, 0, 1 and 0.5, paired
                    // with the labels shown for any, unpaid, paid and partly paid.
                    filterPayed.put("vi3","0.5");
                    filtersDef.add(filterPayed);
                }

                {
                    // Due-date interval with empty start and stop, so unlike the document date it
                    // has no preset range; it is advanced.
                    HashMap<String, String> filterDue = new HashMap<String,String>();
                    filterDue.put("name","dueDate");
                    filterDue.put("label","Scadență");
                    filterDue.put("type","dateInterval");
                    filterDue.put("advanced","true");
                    filterDue.put("dateStart","");
                    filterDue.put("dateStop","");
                    filtersDef.add(filterDue);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","no");
                    filterNo.put("label","Nr. document");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                {
                    // The local name filterNo is reused inside a new block for the partner filter;
                    // each pair of braces gives a separate map.
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","partner");
                    filterNo.put("label","Partener");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                { //articol
                    // Item name filter shared by all four document modules, advanced and empty.
                    HashMap<String, String> filterItem = new HashMap<String,String>();
                    filterItem.put("name","itemName");
                    filterItem.put("label","Articol");
                    filterItem.put("type","text");
                    filterItem.put("advanced","true");
                    filterItem.put("value","");
                    filterItem.put("default","");
                    filtersDef.add(filterItem);
                }

                break;


            case "input_expeditions":
                // Expeditions turn OpComplexWithVAT off and skip dueDate, paymentText and rc; add
                // uses addDocument and modify reuses modInvoice.
                App.Status.Module = module;
                App.Status.OpType = 0; //complex operations
                App.Status.OpComplexWithVAT = false;
                App.Status.OpComplexSkipFields = new String[]{"dueDate", "paymentText", "rc"};
                App.Status.operationSubmitAddName = "addDocument";
                App.Status.operationSubmitModName = "modInvoice";
                App.Status.partnerTypeFilter = "%F";
                App.Resources.tablerowDef = R.layout.maintable_row_input_expeditions;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,
                        IoniconsIcons.ion_ios_settings,
                        IoniconsIcons.ion_ios_trash_outline};
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() { //vizualizare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() {  //modificare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //stergere
                            @Override
                            public void onBoomButtonClick(int index) {
                                // The dialog text states the expedition is not deleted when
                                // documents were created from it; the client still posts and
                                // reloads on success.
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti avizul?\nAvizul nu va fi șters dacă există documente create pe baza lui.")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        }
                };
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_3_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_3_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Sterge"};
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete"};

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                {
                    HashMap<String, String> filterPayed = new HashMap<String,String>();
                    // Submitted under nir, although the map variable is named filterPayed as in
                    // the invoice case; three options with values __reset, 0 and 1.
                    filterPayed.put("name","nir");
                    filterPayed.put("type","select");
                    filterPayed.put("advanced","false");
                    filterPayed.put("default","__reset");
                    filterPayed.put("values","3");
                    filterPayed.put("v0","indiferent\nde NIR");
                    filterPayed.put("vi0","__reset");
                    filterPayed.put("v1","fără NIR");
                    filterPayed.put("vi1","0");
                    filterPayed.put("v2","cu NIR");
                    filterPayed.put("vi2","1");
                    filtersDef.add(filterPayed);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","no");
                    filterNo.put("label","Nr. document");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","partner");
                    filterNo.put("label","Partener");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                { //articol
                    HashMap<String, String> filterItem = new HashMap<String,String>();
                    filterItem.put("name","itemName");
                    filterItem.put("label","Articol");
                    filterItem.put("type","text");
                    filterItem.put("advanced","true");
                    filterItem.put("value","");
                    filterItem.put("default","");
                    filtersDef.add(filterItem);
                }


                break;


            case "output_invoices":
                // Client invoices: an empty skip list, VAT on, partner pattern C%, and a
                // five-button menu with PDF and print like cash collections.
                App.Status.Module = module;
                App.Status.OpType = 0; //complex operations with a vat
                // An empty array, not left unset, so the skip list from an earlier input module
                // does not carry over.
                App.Status.OpComplexSkipFields = new String[]{};
                App.Status.OpComplexWithVAT = true; //same vat
                App.Status.operationSubmitAddName = "addDocument";
                App.Status.operationSubmitModName = "modInvoice";
                App.Status.partnerTypeFilter = "C%";
                App.Resources.tablerowDef = R.layout.maintable_row_output_invoices;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,
                        IoniconsIcons.ion_ios_settings,
                        IoniconsIcons.ion_ios_trash_outline,
                        IoniconsIcons.ion_ios_download_outline,
                        IoniconsIcons.ion_ios_printer_outline};
                // View and modify open ComplexOperationsActivity with modes 2 and 1, followed by
                // delete, PDF and print in the same order as itemNames.
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() { //vizualizare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);
                            }
                        },
                        new OnBMClickListener() {  //modificare
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //stergere
                            @Override
                            public void onBoomButtonClick(int index) {
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti factura?")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        },
                        new OnBMClickListener() {   //PDF
                            @Override
                            public void onBoomButtonClick(int index) {
                                //check write permissions
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    if(context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                                        TOOLS.messageBox(context,"Nu ați acordat permisiune de scriere. PDF-ul nu poate fi salvat.");
                                        return;
                                    }
                                }

                                // The file name prefix is FACTURA; a DocumentName of "B 3" gives
                                // "FACTURA B 3.pdf".
                                String pdfurl = App.Status.Module + "?print&pdf&id=" + App.Status.OpId;
                                ((MainActivity)context).downloadFile("FACTURA " + App.Status.DocumentName + ".pdf", pdfurl);
                            }
                        },
                        new OnBMClickListener() {   //tiparire
                            @Override
                            public void onBoomButtonClick(int index) {
                                Intent op = new Intent(context, DocumentPrintActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_PRINT);
                            }
                        }
                };
                // Five-button layouts matching the five entries.
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_5_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_5_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Sterge","Descarcă PDF","Tipărește"};
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete", "pdfdownload", "print"};

                {
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                {
                    HashMap<String, String> filterPayed = new HashMap<String,String>();
                    // Submitted under collected rather than payed, with the same 0, 1 and 0.5
                    // values as supplier invoices.
                    filterPayed.put("name","collected");
                    filterPayed.put("type","select");
                    filterPayed.put("advanced","false");
                    filterPayed.put("default","__reset");
                    filterPayed.put("values","4");
                    filterPayed.put("v0","indiferent\nde încasare");
                    filterPayed.put("vi0","__reset");
                    filterPayed.put("v1","neîncasate");
                    filterPayed.put("vi1","0");
                    filterPayed.put("v2","încasate");
                    filterPayed.put("vi2","1");
                    filterPayed.put("v3","partial\nîncasate");
                    filterPayed.put("vi3","0.5");
                    filtersDef.add(filterPayed);
                }

                {
                    // Due-date interval with no preset range, advanced, as for supplier invoices.
                    HashMap<String, String> filterDue = new HashMap<String,String>();
                    filterDue.put("name","dueDate");
                    filterDue.put("label","Scadență");
                    filterDue.put("type","dateInterval");
                    filterDue.put("advanced","true");
                    filterDue.put("dateStart","");
                    filterDue.put("dateStop","");
                    filtersDef.add(filterDue);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","no");
                    filterNo.put("label","Nr. document");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","partner");
                    filterNo.put("label","Partener");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                { //articol
                    HashMap<String, String> filterItem = new HashMap<String,String>();
                    filterItem.put("name","itemName");
                    filterItem.put("label","Articol");
                    filterItem.put("type","text");
                    filterItem.put("advanced","true");
                    filterItem.put("value","");
                    filterItem.put("default","");
                    filtersDef.add(filterItem);
                }

                break;




            case "output_expeditions":
                // Client expeditions mirror supplier expeditions with partner pattern C% and add a
                // PDF and a print button.
                App.Status.Module = module;
                App.Status.OpType = 0;  //complex operation
                App.Status.OpComplexWithVAT =  false;
                App.Status.partnerTypeFilter = "C%";
                App.Status.operationSubmitAddName = "addDocument";
                App.Status.operationSubmitModName = "modInvoice";
                App.Status.OpComplexSkipFields = new String[]{"dueDate", "paymentText", "rc"};
                App.Resources.tablerowDef = R.layout.maintable_row_output_expeditions;

                App.DocumentMenu.itemIcons = new IoniconsIcons[]{
                        IoniconsIcons.ion_ios_eye_outline,  //vizualizare
                        IoniconsIcons.ion_ios_settings,     //modificare
                        IoniconsIcons.ion_ios_trash_outline,
                        IoniconsIcons.ion_ios_download_outline,
                        IoniconsIcons.ion_ios_printer_outline}; //descarcare PDF
                App.DocumentMenu.listeners = new OnBMClickListener[]{
                        new OnBMClickListener() {  //view entity
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 2;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_VIEW);

                            }
                        },
                        new OnBMClickListener() { //modify entity
                            @Override
                            public void onBoomButtonClick(int index) {
                                App.Status.OpMode = 1;
                                Intent op = new Intent(context, ComplexOperationsActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_MOD);
                            }
                        },
                        new OnBMClickListener() {  //delete entity ( stergere )
                            @Override
                            public void onBoomButtonClick(int index) {
                                // Dialog text says the expedition is not deleted if other
                                // documents were generated from it; the posted path starts with
                                // output_expeditions?delete&id=.
                                new MaterialDialog.Builder(context)
                                        .title("GTCont")
                                        .content("Ștergeti avizul? Documentul nu va fi șters daca exista alte documente generate din el.")
                                        .positiveText("Da")
                                        .negativeText("Nu")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                RequestParams rq = new RequestParams();
                                                ((MainActivity)context).loading.show();
                                                ServerRPC.post(App.Status.Module + "?delete&id=" + App.Status.OpId, rq, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        ((MainActivity) context).loadData();
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        ((MainActivity) context).loading.hide();
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        },
                        new OnBMClickListener() {   //PDF
                            @Override
                            public void onBoomButtonClick(int index) {
                                //check write permissions
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    if(context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                                        TOOLS.messageBox(context,"Nu ați acordat permisiune de scriere. PDF-ul nu poate fi salvat.");
                                        return;
                                    }
                                }

                                // The file name prefix is AVIZ, followed by a space, DocumentName
                                // and .pdf.
                                String pdfurl = App.Status.Module + "?print&pdf&id=" + App.Status.OpId;
                                ((MainActivity)context).downloadFile("AVIZ " + App.Status.DocumentName + ".pdf", pdfurl);
                            }
                        },
                        new OnBMClickListener() {   //tiparire
                            @Override
                            public void onBoomButtonClick(int index) {
                                Intent op = new Intent(context, DocumentPrintActivity.class);
                                ((MainActivity)context).startActivityForResult(op, ((MainActivity)context).REQUEST_OPERATION_PRINT);
                            }
                        }
                };
                // Five-button layouts matching the five entries.
                App.DocumentMenu.actionsEnum = ButtonPlaceEnum.SC_5_1;
                App.DocumentMenu.iconEnum = PiecePlaceEnum.DOT_5_1;
                App.DocumentMenu.itemNames = new String[]{"Vizualizează","Modifică","Sterge","Descarcă PDF","Tipărește"};
                App.DocumentMenu.itemActions = new String[]{"view","modify","delete", "pdfdownload", "print"};

                {
                    // Document date interval from day 01 of this month to today; unlike the
                    // invoice modules this case has no select or due-date filter.
                    HashMap<String, String> filterDate = new HashMap<String,String>();
                    String dateStart = "01" + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    String dateStop = String.format("%02d", now.get(Calendar.DATE)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", now.get(Calendar.YEAR));
                    filterDate.put("name","date");
                    filterDate.put("type","dateInterval");
                    filterDate.put("advanced","false");
                    filterDate.put("dateStart",dateStart);
                    filterDate.put("dateStop",dateStop);
                    filtersDef.add(filterDate);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","no");
                    filterNo.put("label","Nr. document");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                {
                    HashMap<String, String> filterNo = new HashMap<String,String>();
                    filterNo.put("name","partner");
                    filterNo.put("label","Partener");
                    filterNo.put("type","text");
                    filterNo.put("advanced","true");
                    filterNo.put("value","");
                    filterNo.put("default","");
                    filtersDef.add(filterNo);
                }

                { //articol
                    HashMap<String, String> filterItem = new HashMap<String,String>();
                    filterItem.put("name","itemName");
                    filterItem.put("label","Articol");
                    filterItem.put("type","text");
                    filterItem.put("advanced","true");
                    filterItem.put("value","");
                    filterItem.put("default","");
                    filtersDef.add(filterItem);
                }




                break;



      }

				// Only filtersDef is returned; every other setting of the chosen case went into
				// App's static fields.
				value.put("filtersDef", filtersDef);
        return value;
    }



    /**
     * Shows the dashboard: hides the list, inflates the info layout into the scroll container,
     * then fills the chart and the text sections from data. Most text sections sit in their own
     * try, so a missing part leaves only that section with its inflated text. A null or empty data
     * object stops after the inflate, the view index and the chart lookup.
     */
    public void doMainData(JSONObject data) {
        // The context is cast to Activity here; both ids must exist in the current activity
        // layout, or the setVisibility calls below throw NullPointerException.
        ScrollView mainInfoContainer = (ScrollView) ((Activity)context).findViewById(R.id.mainInfo);
        ListView mainList = (ListView) ((Activity)context).findViewById(R.id.mainList);

        // The info panel and the list share the screen: one is shown and the other set to GONE.
        mainInfoContainer.setVisibility(View.VISIBLE);
        mainList.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attachToRoot false and adding by hand lets the old content go first: a
        // ScrollView takes a single direct child and throws IllegalStateException on a second, so
        // removeAllViews must run before addView.
        LinearLayout infoContent = (LinearLayout) inflater.inflate(R.layout.content_maininfo, mainInfoContainer, false);
        mainInfoContainer.removeAllViews();
        mainInfoContainer.addView(infoContent);
        //collect all the TextView items from infoContent
        findViews(infoContent);

        //chart
        chart = (LineChart) ((Activity)context).findViewById(R.id.maintableChart);

        // With no data the method ends here: views are swapped and the layout is fresh, but the
        // chart gets no data and the text views keep their layout text.
        if (data==null || data.length() == 0) {

        } else {

            try {
                //chart
                chart.getAxisRight().setEnabled(false);
                chart.setTouchEnabled(true);
                // The marker view displays the touched entry; it is given its chart before being
                // set on it.
                MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view);
                mv.setChartView(chart);
                chart.setMarker(mv);
                chart.setDragEnabled(true);
                chart.setScaleEnabled(true);
                // Drag and scale are on but pinch zoom is off, so the X and Y axes scale
                // separately. Auto-scaling refits the Y range to the visible entries while
                // panning.
                chart.setPinchZoom(false);
                chart.setAutoScaleMinMaxEnabled(true);
                // A null description hides the chart's corner label; the no-data text is what the
                // chart shows if setData is never reached.
                chart.setDescription(null);
                chart.setNoDataText("Nu există date");

                XAxis xax = chart.getXAxis();
                xax.setPosition(XAxis.XAxisPosition.BOTTOM);
                // Granularity 1 keeps axis labels on whole steps, matching the integer x of each
                // entry that the formatter turns into a label index.
                xax.setGranularity(1f);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();

                // xaxis is final because the anonymous formatter captures it; it is filled before
                // the chart draws.
                final List<String> xaxis = new ArrayList<>();
                List<Entry> input = new ArrayList<>();
                List<Entry> inputPaid = new ArrayList<>();
                List<Entry> output = new ArrayList<>();
                List<Entry> outputCollected = new ArrayList<>();

                if (data.optJSONObject("graph")!=null && data.optJSONObject("graph").optJSONArray("labels") != null){
                    for (int i=0;i<data.optJSONObject("graph").optJSONArray("labels").length();i++) {
                        // Entry i of each of the four series comes from the same index as label i,
                        // so every series array must be at least as long as labels. optString
                        // gives "" for an absent index and Float.parseFloat then throws
                        // NumberFormatException; an absent series array gives null and a
                        // NullPointerException. Either one jumps to the catch, which prints the
                        // trace and skips the rest of the chart setup.
                        input.add(new Entry(i,Float.parseFloat(data.optJSONObject("graph").optJSONArray("input").optString(i))));
                        inputPaid.add(new Entry(i,Float.parseFloat(data.optJSONObject("graph").optJSONArray("inputPaid").optString(i))));
                        output.add(new Entry(i,Float.parseFloat(data.optJSONObject("graph").optJSONArray("output").optString(i))));
                        outputCollected.add(new Entry(i,Float.parseFloat(data.optJSONObject("graph").optJSONArray("outputCollected").optString(i))));
                        String month = data.optJSONObject("graph").optJSONArray("labels").optString(i);
                        // Double quotes are stripped from each label before it is stored.
                        month = month.replace("\"","");
                        xaxis.add(month);
                    }
                }

                xax.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // Floors the axis value to an index: 2.0 and 2.7 both give label 2, while
                        // -1 or any index at or past the list size gives an empty string, so axis
                        // positions beyond the data get no label.
                        int month = (int)Math.floor(value);
                        return month >= 0 && month < xaxis.size() ? xaxis.get(month) : "";
                    }
                });

                LineDataSet inputpd = new LineDataSet(inputPaid, "Intrări încasare");
                LineDataSet inputd = new LineDataSet(input, "Intrări");
                LineDataSet outputcd = new LineDataSet(outputCollected, "Ieșiri plătite");
                LineDataSet outputd = new LineDataSet(output, "Ieșiri");
                inputd.setColor(0xFF205C9B);
                // Each paid or collected series reuses the RGB of its total series with a lower
                // alpha byte and is filled, so it shows as a lighter shaded area under the total
                // line.
                inputpd.setColor(0xAA205C9B);
                inputpd.setFillColor(0xAA205C9B);
                outputd.setColor(0xFF00C809);
                outputcd.setColor(0x7700C809);
                outputcd.setFillColor(0x7700C809);

                inputd.setDrawValues(false);
                outputd.setDrawValues(false);
                inputpd.setDrawValues(false);
                outputcd.setDrawValues(false);
                inputpd.setDrawFilled(true);
                outputcd.setDrawFilled(true);
                // Cubic Bezier curves smooth the lines between points; values are hidden on all
                // four sets.
                inputd.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                inputpd.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                outputd.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                outputcd.setMode(LineDataSet.Mode.CUBIC_BEZIER);


                // List order sets the legend order and the drawing order, so the input series are
                // drawn over the output series.
                dataSets.add(outputd);
                dataSets.add(outputcd);
                dataSets.add(inputd);
                dataSets.add(inputpd);

                LineData linedata = new LineData(dataSets);
                chart.setData(linedata);
                chart.invalidate();
                // invalidate redraws with the new data; animateXY then replays it over 1000 ms
                // along X and 3000 ms along Y.
                chart.animateXY(1000, 3000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The whole text is built before a single setText, so an absent section makes a
            // chained optJSONObject return null, and the NullPointerException skips the entire
            // general info text rather than one line.
            String generalInfo = "";
            try {
                generalInfo+="Articole în baza de date: "+data.optJSONObject("parameters_items").optString("count") + " ( " + data.optJSONObject("parameters_items").optString("active") + " active)\n";
                generalInfo+="Parteneri în baza de date: "+data.optJSONObject("parameters_partners").optString("count") + "\n\n";
                // Balances go through TOOLS.nf; the item and partner counts are printed as
                // received.
                generalInfo+="Sold casă: "+TOOLS.nf(data.optJSONObject("treasury_cashCollections").optString("balance"))+"\n";
                generalInfo+="Sold bancă: "+TOOLS.nf(data.optJSONObject("treasury_bankExtracts").optString("balance"))+"\n";

                // Each bank account key adds an indented line: bank, account, a dash, the balance
                // through TOOLS.nf and the currency. Lines follow the JSON object's key order,
                // with no sorting.
                Iterator<String> iter = data.optJSONObject("treasury_bankExtracts").optJSONObject("accounts").keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    generalInfo+="     "+data.optJSONObject("treasury_bankExtracts").optJSONObject("accounts").optJSONObject(key).optString("bank")+" "+
                            data.optJSONObject("treasury_bankExtracts").optJSONObject("accounts").optJSONObject(key).optString("account")+" - "+
                            TOOLS.nf(data.optJSONObject("treasury_bankExtracts").optJSONObject("accounts").optJSONObject(key).optString("balance"))+" "+
                            data.optJSONObject("treasury_bankExtracts").optJSONObject("accounts").optJSONObject(key).optString("currency")+"\n";
                }

                generalInfo+="\nCurs valutar";
                // Rates follow the heading one per line as key: value, with the value printed as
                // received.
                Iterator<String> iter2 = data.optJSONObject("parameters_currencies").optJSONObject("rates").keys();
                while (iter2.hasNext()) {
                    String key2 = iter2.next();
                    generalInfo+="\n     "+key2+": "+data.optJSONObject("parameters_currencies").optJSONObject("rates").optString(key2);
                }

                ((TextView) allTextViews.get("generalInfo")).setText(generalInfo);
            } catch (Exception ex) {}

            //tasks
            {
                JSONArray tasks = data.optJSONArray("erp_tasks");
                // An absent or empty tasks array shows a fixed message. The tasks view lookups sit
                // outside any try, so the layout is expected to carry a TextView described as
                // tasks.
                if (tasks == null || tasks.length() == 0) {
                    ((TextView) allTextViews.get("tasks")).setText("Nu există sarcini active");
                } else {
                    String tasksText = "";
                    try {
                        for (int i=0;i<tasks.length();i++) {
                            // Each line starts with an Iconify-style {ion-arrow-right-c} token,
                            // which shows as an icon only in a view that renders Iconify markup.
                            tasksText+=" {ion-arrow-right-c} "+tasks.optJSONObject(i).optString("title")+", autor "+tasks.optJSONObject(i).optString("authorName")+", termen "+tasks.optJSONObject(i).optString("remainingTime")+" ("+tasks.optJSONObject(i).optString("deadline")+")";
                            // A newline is added only while i is below length-1, so the text has
                            // no trailing newline; a failure mid-loop keeps the lines built so far
                            // and they are still shown.
                            if (i < tasks.length()-1) tasksText += "\n";
                        }
                    } catch (Exception ex) {}
                    ((TextView) allTextViews.get("tasks")).setText(tasksText);
                }
            }

            {
                String dues="";
                // Each of the six checks needs its parent object and a count other than the string
                // "0". The parent is null-checked, but an absent dues, duesExpired or expiry
                // object throws, and the catch then skips the setText, leaving the dues view with
                // its layout text.
                try {
                    //scadente
                    if (data.optJSONObject("input_invoices") != null && !data.optJSONObject("input_invoices").optJSONObject("dues").optString("count").equals("0")) {
                        String count = data.optJSONObject("input_invoices").optJSONObject("dues").optString("count");
                        // Romanian plural endings depend on count equal to "1": count 1 gives
                        // factură ... scadentă, any other count gives facturi ... scadente. The
                        // day span comes from the TILE_INPUT_DUE_DAYS define in serverSettings.
                        dues+=" {ion-arrow-right-c} Aveți "+count+" factur"+((count.equals("1")) ? "ă":"i")+" furnizor scadent"+((count.equals("1")) ? "ă":"e")+" în următoarele "+
                                App.serverSettings.optJSONObject("defines").optString("TILE_INPUT_DUE_DAYS")+" zile, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("input_invoices").optJSONObject("dues").optString("value"))+
                                " "+data.optJSONObject("input_invoices").optJSONObject("currency").optString("name")+"\n";
                    }

                    // Expired supplier invoices use duesExpired and state no day span.
                    if (data.optJSONObject("input_invoices") != null && !data.optJSONObject("input_invoices").optJSONObject("duesExpired").optString("count").equals("0")) {
                        String count = data.optJSONObject("input_invoices").optJSONObject("duesExpired").optString("count");
                        dues+=" {ion-arrow-right-c} Aveți "+count+" factur"+((count.equals("1")) ? "ă":"i")+" furnizor cu scadența expirată, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("input_invoices").optJSONObject("duesExpired").optString("value"))+
                                " "+data.optJSONObject("input_invoices").optJSONObject("currency").optString("name")+"\n";
                    }


                    // Client invoices due soon use TILE_OUTPUT_DUE_DAYS and client wording, with
                    // the same singular and plural switch.
                    if (data.optJSONObject("output_invoices") != null && !data.optJSONObject("output_invoices").optJSONObject("dues").optString("count").equals("0")) {
                        String count = data.optJSONObject("output_invoices").optJSONObject("dues").optString("count");
                        dues+=" {ion-arrow-right-c} Aveți "+count+" factur"+((count.equals("1")) ? "ă":"i")+" client scadent"+((count.equals("1")) ? "ă":"e")+" în următoarele "+
                                App.serverSettings.optJSONObject("defines").optString("TILE_OUTPUT_DUE_DAYS")+" zile, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("output_invoices").optJSONObject("dues").optString("value"))+
                                " "+data.optJSONObject("output_invoices").optJSONObject("currency").optString("name")+"\n";
                    }

                    // Expired client invoices, read from duesExpired like the supplier version.
                    if (data.optJSONObject("output_invoices") != null && !data.optJSONObject("output_invoices").optJSONObject("duesExpired").optString("count").equals("0")) {
                        String count = data.optJSONObject("output_invoices").optJSONObject("duesExpired").optString("count");
                        dues+=" {ion-arrow-right-c} Aveți "+count+" factur"+((count.equals("1")) ? "ă":"i")+" client cu scadența expirată, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("output_invoices").optJSONObject("duesExpired").optString("value"))+
                                " "+data.optJSONObject("output_invoices").optJSONObject("currency").optString("name")+"\n";
                    }

                    if (data.optJSONObject("crm_providerContracts") != null && !data.optJSONObject("crm_providerContracts").optJSONObject("dues").optString("count").equals("0")) {
                        String count = data.optJSONObject("crm_providerContracts").optJSONObject("dues").optString("count");
                        // Contracts switch three endings: count 1 gives contract furnizor scadent,
                        // otherwise contracte furnizori scadente. Both contract kinds take their
                        // day span from CRM_CONTRACTS_NOTIFICATION_DAYS.
                        dues+=" {ion-arrow-right-c} Aveți "+count+" contract"+((count.equals("1")) ? "":"e")+" furnizor"+((count.equals("1")) ? "":"i")+" scadent"+((count.equals("1")) ? "":"e")+" în următoarele "+
                                App.serverSettings.optJSONObject("defines").optString("CRM_CONTRACTS_NOTIFICATION_DAYS")+" zile, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("crm_providerContracts").optJSONObject("dues").optString("value"))+
                                " "+data.optJSONObject("crm_providerContracts").optJSONObject("currency").optString("name")+"\n";
                    }

                    // Expired contracts are read from expiry, not duesExpired as for invoices.
                    if (data.optJSONObject("crm_providerContracts") != null && !data.optJSONObject("crm_providerContracts").optJSONObject("expiry").optString("count").equals("0")) {
                        String count = data.optJSONObject("crm_providerContracts").optJSONObject("expiry").optString("count");
                        dues+=" {ion-arrow-right-c} Aveți "+count+" contract"+((count.equals("1")) ? "":"e")+" furnizor"+((count.equals("1")) ? "":"i")+" cu scadența expirată, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("crm_providerContracts").optJSONObject("expiry").optString("value"))+
                                " "+data.optJSONObject("crm_providerContracts").optJSONObject("currency").optString("name")+"\n";
                    }

                    if (data.optJSONObject("crm_clientContracts") != null && !data.optJSONObject("crm_clientContracts").optJSONObject("dues").optString("count").equals("0")) {
                        String count = data.optJSONObject("crm_clientContracts").optJSONObject("dues").optString("count");
                        // The client form switches clien+t or ți: count 1 gives client, otherwise
                        // clienți.
                        dues+=" {ion-arrow-right-c} Aveți "+count+" contract"+((count.equals("1")) ? "":"e")+" clien"+((count.equals("1")) ? "t":"ți")+" scadent"+((count.equals("1")) ? "":"e")+" în următoarele "+
                                App.serverSettings.optJSONObject("defines").optString("CRM_CONTRACTS_NOTIFICATION_DAYS")+" zile, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("crm_clientContracts").optJSONObject("dues").optString("value"))+
                                " "+data.optJSONObject("crm_clientContracts").optJSONObject("currency").optString("name")+"\n";
                    }

                    if (data.optJSONObject("crm_clientContracts") != null && !data.optJSONObject("crm_clientContracts").optJSONObject("expiry").optString("count").equals("0")) {
                        String count = data.optJSONObject("crm_clientContracts").optJSONObject("expiry").optString("count");
                        dues+=" {ion-arrow-right-c} Aveți "+count+" contract"+((count.equals("1")) ? "":"e")+" clien"+((count.equals("1")) ? "t":"ți")+" cu scadența expirată, "+
                                "în valoare de "+TOOLS.nf(data.optJSONObject("crm_clientContracts").optJSONObject("expiry").optString("value"))+
                                " "+data.optJSONObject("crm_clientContracts").optJSONObject("currency").optString("name")+"\n";
                    }


                    // An empty text means no block matched, so a fixed no-dues message replaces
                    // it.
                    if (dues.length()==0) {
                        ((TextView) allTextViews.get("dues")).setText("Nu există scadențe.");
                    } else {
                        ((TextView) allTextViews.get("dues")).setText(dues);
                    }
                } catch (Exception ex) {}
            }

            //warnings
            {
                String warnings="";
                try {
                    // Each key of the currency warnings object is printed after the rate-rise
                    // text, with its value through TOOLS.nf and a percent sign.
                    // parameters_currencies is not null-checked here, so its absence throws, skips
                    // the setText and leaves the warnings view unchanged.
                    if (data.optJSONObject("parameters_currencies").optJSONObject("warnings").length()>0) {
                        Iterator<String> iterwpc = data.optJSONObject("parameters_currencies").optJSONObject("warnings").keys();
                        while (iterwpc.hasNext()) {
                            String keywpc = iterwpc.next();
                            warnings += " {ion-arrow-right-c} Creștere curs valutar "+keywpc+" cu "+
                                    TOOLS.nf(data.optJSONObject("parameters_currencies").optJSONObject("warnings").optString(keywpc))+"%!\n";
                        }
                    }

                    // Fleet warnings are array entries appended as they are; get(i) stays in range
                    // because the loop is bounded by length. If erp_fleet exists without a
                    // warnings array, the length call on null throws into the catch.
                    if (data.optJSONObject("erp_fleet") != null && data.optJSONObject("erp_fleet").optJSONArray("warnings").length()>0) {
                        for (int i=0;i<data.optJSONObject("erp_fleet").optJSONArray("warnings").length();i++) {
                            warnings += " {ion-arrow-right-c} " + data.optJSONObject("erp_fleet").optJSONArray("warnings").get(i) + "\n";
                        }
                    }

                    if (warnings.length()==0) {
                        ((TextView) allTextViews.get("warnings")).setText("Nu există atenționări.");
                    } else {
                        ((TextView) allTextViews.get("warnings")).setText(warnings);
                    }

                } catch (Exception ex) {}
            }

            {
                String errors="";
                try {
                    // Count 1 gives the singular phrase o chitanță emisă; any other non-zero count
                    // is printed and followed by the plural chitanțe emise.
                    if (!data.optJSONObject("treasury_cashCollections").optJSONObject("errors").optString("count").equals("0")) {
                            errors+=" {ion-arrow-right-c}  Există "+((data.optJSONObject("treasury_cashCollections").optJSONObject("errors").optString("count").equals("1")) ?
                                                                    "o chitanță emisă":
                                                                    data.optJSONObject("treasury_cashCollections").optJSONObject("errors").optString("count")+" chitanțe emise")+
                                    " fără legătură cu un document de intrare (factură sau bon fiscal)!\n";
                    }

                    // Same rule for cash payments with the primită and primite wording and output
                    // documents in the message.
                    if (!data.optJSONObject("treasury_cashPayments").optJSONObject("errors").optString("count").equals("0")) {
                        errors+=" {ion-arrow-right-c}  Există "+((data.optJSONObject("treasury_cashPayments").optJSONObject("errors").optString("count").equals("1")) ?
                                                                "o chitanță primită":
                                                                data.optJSONObject("treasury_cashPayments").optJSONObject("errors").optString("count")+" chitanțe primite")+
                                " fără legătură cu un document de ieșire (factură sau bon fiscal)!\n";
                    }

                    if (errors.length()==0) {
                        ((TextView) allTextViews.get("errors")).setText("Nu au fost detectate probleme.");
                    } else {
                       ((TextView) allTextViews.get("errors")).setText(errors);
                    }

                    // Audit gets a fallback message when the object is absent or empty. It shares
                    // the try with the errors section, so an exception there also skips the audit
                    // text.
                    if (data.optJSONObject("reports_audit")==null || data.optJSONObject("reports_audit").equals("null") || data.optJSONObject("reports_audit").length()==0) {
                        ((TextView) allTextViews.get("audit")).setText("Modulul audit nu este disponibil.");
                    } else {
                        String audit="";
                        Iterator<String> iteraudit = data.optJSONObject("reports_audit").keys();
                        while (iteraudit.hasNext()) {
                            String keyaudit = iteraudit.next();
                            audit+=" {ion-arrow-right-c} "+keyaudit+": "+data.optJSONObject("reports_audit").optString(keyaudit);
                            // A newline is added only when another key follows, so the audit text
                            // has no trailing newline.
                            if (iteraudit.hasNext())
                                audit+="\n";
                        }
                        ((TextView) allTextViews.get("audit")).setText(audit);
                    }

                } catch (Exception ex) {}
            }
        }
    }



    /**
     * Depth-first walk of the inflated tree that records in allTextViews every TextView, Button
     * and other subclasses included, with a non-empty content description, keyed by that
     * description. ViewGroups are only descended into, never recorded. When two views share a
     * description, the one reached later in child order replaces the first. The try is per call,
     * so an exception ends only the walk below the view where it occurred.
     */
    private void findViews(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    findViews(child);
                }
            } else if (v instanceof TextView) {
                // The description is the key doMainData reads, so the info layout must put
                // descriptions such as generalInfo, tasks, dues, warnings, errors and audit on the
                // matching TextViews.
                if (((TextView) v).getContentDescription()!=null && ((TextView) v).getContentDescription().toString()!=null && !((TextView) v).getContentDescription().toString().equals(""))
                    allTextViews.put(((TextView) v).getContentDescription().toString(), v);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
