/*
 * Runs the app's main screen: it sends users who are not logged in to LoginActivity, and otherwise
 * builds a drawer with an expandable module menu and shows either a dashboard or a filtered
 * document list. Choosing a menu entry goes through menuItemOnClick, which records the choice in
 * App.Status, sets up the module and its filters, and calls loadData; loadData posts to the module
 * path and fills the TableAdapter, the footer and the header counters. App.Status (Module, Title,
 * OpType, OpMode, OpId, menu positions, site) and App.serverSettings are the shared state that
 * every handler reads and writes. An empty or "main" module always means the dashboard, which
 * doMain loads. onActivityResult reacts to the pickers and operation screens this activity starts
 * by reloading or switching views.
 */
package ro.gt3.gtcont;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nightonke.boommenu.BoomMenuButton;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches between two display modes by visibility alone: the dashboard (mainInfo scroll view and
 * its container) and the document list (mainList with its footer and filters).
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Holds the highlighted currentGroup/currentChild and turns list positions back into map keys
     * through getKey.
     */
    private MenuAdapter menuAdapter;
    TableAdapter tableAdapter;
    ModuleDefs mdefs;
    Filters filters;

    LinearLayout mainlistFooter;
    ListView mainList;
    FrameLayout mainInfoTopContainer;
    ScrollView mainInfoContainer;
    SwipeRefreshLayout mainListSwipe;
    TextView topTitle,topNoRecords;
    NavigationView navigationView;
    ExpandableListView mainMenu;
    LinearLayout llFilters;
    /**
     * Maps a group key to a map of child module key to label; "" and "fast_invoicing" have no
     * entry, so those groups have no children.
     */
    LinkedHashMap<String, LinkedHashMap<String, String>> listDataChild;
    /**
     * Maps a group key to its label, in insertion order; the order fixes the group positions that
     * the click handlers and onActivityResult use.
     */
    LinkedHashMap<String, String> listDataHeader;
    /**
     * Filter definitions for the current module; they are cached per module in filters.filtersDef.
     */
    List<HashMap<String,String>> filtersDef;
    /**
     * -1 means no group is expanded; used to keep at most one group open.
     */
    private int lastExpandedPosition = -1;
    /**
     * Shown before each server request and hidden in both the success and the failure callback.
     */
    public Dialog loading;
    private App app;
    FloatingActionButton fab;
    /**
     * True only on large or xlarge screens in landscape, where the drawer is pinned open and must
     * not be closed.
     */
    public boolean drawerLocked=false;
    DrawerLayout drawer;
    /**
     * Passed to startActivityForResult; onActivityResult does not branch on these codes, and only
     * its final "reload" check applies to them.
     */
    public int REQUEST_OPERATION_ADD=100;
    public int REQUEST_OPERATION_MOD=200;
    public int REQUEST_OPERATION_VIEW=300;
    public int REQUEST_OPERATION_PRINT=400;

    /**
     * Does nothing while the drawer is locked, so a pinned drawer stays on screen.
     */
    public void closeDrawer() {
        if( !drawerLocked )
            drawer.closeDrawers();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app=((App) getApplication());
        setContentView(R.layout.activity_main);
        // The loading dialog and filters are created before the login check, so they exist even on
        // the redirect path.
        loading = TOOLS.getLoadingScreen(this, false);
        filters = Filters.getInstance(this);
        // When no one is logged in, the activity finishes without building any views; every other
        // member therefore assumes a logged-in session.
        if( !app.Options.isLogged() ) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivity(login);
            finish();
        } else {
            mdefs = new ModuleDefs(this);
            mainList = (ListView) findViewById(R.id.mainList);
            mainListSwipe= (SwipeRefreshLayout) findViewById(R.id.mainListSwipe);
            mainInfoContainer= (ScrollView) findViewById(R.id.mainInfo);
            mainInfoTopContainer= (FrameLayout) findViewById(R.id.mainInfoContainer);
            tableAdapter = new TableAdapter(this);
            mainList.setAdapter(tableAdapter);
            mainlistFooter = (LinearLayout) findViewById(R.id.mainListFooter);
            llFilters = (LinearLayout) findViewById(R.id.llFilters);

            topTitle= (TextView) findViewById(R.id.topTitle);
            topNoRecords= (TextView) findViewById(R.id.topNoRecords);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setVisibility(View.GONE);

            fab = (FloatingActionButton) findViewById(R.id.floatAdd);
            fab.setImageDrawable(new IconDrawable(this, IoniconsIcons.ion_plus).color(Color.WHITE).actionBarSize());
            fab.setVisibility(View.GONE);

            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // screenLayout is masked down to its size bits and compared with both LARGE and
            // XLARGE.
            if( ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE)){
                if( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ) {
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                    // A scrim with zero alpha keeps the content beside the pinned drawer from
                    // being dimmed.
                    drawer.setScrimColor(0x00FFFFFF);
                    drawerLocked=true;
                }
            }

            IconButton showMenu=(IconButton)findViewById(R.id.showMenu);
            showMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.openDrawer(GravityCompat.START, true);
                }
            });


            navigationView = (NavigationView) findViewById(R.id.nav_view);
            mainMenu = (ExpandableListView) findViewById(R.id.navigationmenu);

            // Must run before MenuAdapter is built, because it creates the two maps that the
            // adapter receives.
            prepareListData();

            menuAdapter = new MenuAdapter(this, listDataHeader, listDataChild);

            mainMenu.setAdapter(menuAdapter);

            llFilters.setVisibility(View.GONE);
            mainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {

                    // Opens the row's boom menu if the row view has one; returning true stops the
                    // long press from also acting as a click.
                    BoomMenuButton bmb=(BoomMenuButton)view.findViewById(R.id.bmb1);
                    if(bmb!=null)
                        bmb.boom();
                    return true;
                }
            });

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // On API 23 and later, storage permission is asked for once at start with request code
            // 1; no result handler exists here, so the PDF action checks the permission again when
            // it is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                }
            }

            topTitle.setText(App.serverSettings.optJSONObject("account").optString("company"));



            TextView navAccountInfo=(TextView)navigationView.getHeaderView(0).findViewById(R.id.navAccountInfo);
            // Account level "0" adds the free-account label; any other level adds the pro label
            // with the first ten characters of the "valability" value.
            if(App.serverSettings.optJSONObject("account").optString("level").equals("0")) {
                navAccountInfo.setText(App.serverSettings.optJSONObject("account").optString("company") + "\ncont gratuit");
            } else {
                navAccountInfo.setText(App.serverSettings.optJSONObject("account").optString("company")+"\ncont pro până la "+App.serverSettings.optJSONObject("account").optString("valability").substring(0,10));
            }


            // Runs after all views and adapters are assigned, because the listeners it installs
            // use them.
            setActions();

            // App.Status is static, so it outlives this activity; a recreated activity reopens the
            // last module from the saved menuGroup/menuChild, or the dashboard when none was
            // chosen.
            if( App.Status.Module.equals("") || App.Status.Module.equals("main") ) {
                mainList.setEmptyView(null);
                findViewById(R.id.empty).setVisibility(View.GONE);
                doMain();
            } else {
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                mainList.setEmptyView(findViewById(R.id.empty));
                menuItemOnClick( App.Status.menuGroup, App.Status.menuChild );
            }

        }

    }


    private void setActions() {
        mainMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions become keys through the maps' insertion order, e.g. group 2, child 0
                // gives "inputs" and "input_invoices".
                String groupKey = menuAdapter.getKey(listDataHeader, groupPosition);
                String childKey = menuAdapter.getKey(listDataChild.get(groupKey), childPosition);

                // Built from the two labels, e.g. "Intrări - Facturi"; loadData shows it in the
                // top title and the PDF download uses it as the file name.
                App.Status.Title = listDataHeader.get(groupKey) + " - " + listDataChild.get(groupKey).get(childKey);

                menuAdapter.currentGroup=groupPosition;
                menuAdapter.currentChild=childPosition;
                menuAdapter.notifyDataSetChanged();
                closeDrawer();
                menuItemOnClick(groupPosition,childPosition);


                // Returning false leaves the default child-click handling in place.
                return false;
            }
        });

        mainMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {

                // Groups are matched by their label text, so renaming a label in prepareListData
                // silently disables its branch. Returning true for fast invoicing consumes the
                // click; the general-information group returns false.
                String group=(String) menuAdapter.getGroup(groupPosition);
                boolean rez=false;
                if(group.equals("Facturare rapidă")){
                    closeDrawer();
                    Intent fastInvoicing = new Intent(MainActivity.this, FastInvoicingActivity.class);
                    startActivityForResult(fastInvoicing, App.RequestCodes.FAST_INVOICING);
                    rez=true;
                } else if(group.equals("Informații generale")){
                    closeDrawer();
                    logoOnClick(null);
                }
                return rez;
            }
        });

        mainMenu.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses the previously open group when a different one expands, giving
                // accordion behaviour.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    mainMenu.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // OpType -1 marks a module with no operation screen, so taps on its rows do
                    // nothing.
                    if(App.Status.OpType!=-1) {
                        Intent op;
                        // OpMode 2 is the view mode; the add button uses 0.
                        App.Status.OpMode = 2;
                        try {
                            // If the row has no "id", the exception is swallowed and OpId keeps
                            // its previous value.
                            JSONObject doc = (JSONObject) tableAdapter.getItem(position);
                            App.Status.OpId = (String) doc.get("id");
                        } catch (Exception e) {
                        }
                        // OpType 1 opens the simple screen; every other value that is not -1 opens
                        // the complex one.
                        switch (App.Status.OpType) {
                            case 1:
                                op = new Intent(MainActivity.this, SimpleOperationsActivity.class);
                                break;

                            default:
                                op = new Intent(MainActivity.this, ComplexOperationsActivity.class);
                                break;
                        }
                        startActivityForResult(op, REQUEST_OPERATION_VIEW);
                    }
                }
            });
        mainListSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whichever view is current. The spinner is stopped at once because the
                // request runs asynchronously; the loading dialog covers the wait.
                if( App.Status.Module.equals("") || App.Status.Module.equals("main") ) {
                    doMain();
                } else {
                    loadData();
                }
                mainListSwipe.setRefreshing(false);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent op;
                // Add mode; OpId is not cleared, so it still holds the last viewed document's id.
                App.Status.OpMode=0;
                switch (App.Status.OpType) {
                    case 1:
                        op = new Intent(MainActivity.this, SimpleOperationsActivity.class);
                        break;

                    default:
                        op = new Intent(MainActivity.this, ComplexOperationsActivity.class);
                        break;
                }
                startActivityForResult(op, REQUEST_OPERATION_ADD);
            }
        });
        View headerLayout = navigationView.getHeaderView(0);

        IconButton menuLogout=(IconButton)headerLayout.findViewById(R.id.menuLogout);
        menuLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, the server logout is sent without waiting for its result,
                // because both callbacks are empty; local state is cleared at once.
                new MaterialDialog.Builder(MainActivity.this)
                        .title("GTCont")
                        .content("Închideți aplicația?")
                        .positiveText("Da")
                        .negativeText("Nu")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                RequestParams params = new RequestParams();
                                ServerRPC.post("settings_users?logout",params,new AsyncHttpResponseHandler(){
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    }
                                });
                                // Clearing PIN, credentials and the logged flag means the next
                                // onCreate redirects to LoginActivity.
                                App.serverSettings=new JSONObject();
                                SharedPreferences.Editor editor = App.appPrefs.edit();
                                editor.putString("PIN", "");
                                editor.putString("username", "");
                                editor.putString("password", "");
                                editor.putBoolean("logged", false);
                                editor.commit();
                                app.Options.setLogged(false);
                                Intent login = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(login);
                                finish();
                            }
                        })
                        .show();
            }
        });
        IconButton menuHelp=(IconButton)headerLayout.findViewById(R.id.menuHelp);
        menuHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the server's help page for the main section in a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerRPC.BASE_URL+"help?helpSection=main"));
                startActivity(browserIntent);
            }
        });

        IconButton menuSettings=(IconButton)headerLayout.findViewById(R.id.menuPrefs);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preferences button downloads the current list as a PDF; on the dashboard it
                // shows a message instead.
                if( App.Status.Module.equals("") || App.Status.Module.equals("main") ) {
                    TOOLS.messageBox(MainActivity.this,"Descărcarea în PDF este disponibilă pe listele de documente.");
                } else {
                    // Below API 23 the permission is granted at install time, so that branch
                    // downloads without checking.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED){
                            TOOLS.messageBox(MainActivity.this, "Nu ați acordat permisiune de scriere. PDF-ul nu poate fi salvat.");
                        } else {
                            // Asks the current module for a printable PDF, e.g. module
                            // "output_invoices" with title "Ieșiri - Facturi" gives
                            // "output_invoices?print&pdf" saved as "LISTA Ieșiri - Facturi.pdf".
                            String request = App.Status.Module+"?print&pdf";
                            downloadFile("LISTA "+ App.Status.Title +".pdf",request);
                        }
                    } else {
                        String request = App.Status.Module+"?print&pdf";
                        downloadFile("LISTA "+ App.Status.Title +".pdf",request);
                    }
                }
            }
        });


        Button btnSetSite=(Button)headerLayout.findViewById(R.id.btnSetSite);
        btnSetSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked site is handled in onActivityResult under SITE_SELECT.
                Intent site = new Intent(MainActivity.this, SelectSiteActivity.class);
                startActivityForResult(site, App.RequestCodes.SITE_SELECT);
            }
        });
    }
    /**
     * Loads the dashboard by posting the current filter parameters to the empty path. The
     * response's "define" and "primaryCurrency" objects are stored in serverSettings, and its
     * "data" object goes to mdefs.doMainData. The add button is hidden because the dashboard has
     * no add action.
     */
    private void doMain() {
        fab.setVisibility(View.GONE);
        loading.show();
        RequestParams requestParams = filters.getRequestParams();
        ServerRPC.post("", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("respoonse",response.toString());
                // A JSONException from put is logged and the dashboard data is still rendered.
                try {
                        App.serverSettings.put("defines", response.optJSONObject("define"));
                        App.serverSettings.put("primaryCurrency", response.optJSONObject("primaryCurrency"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mdefs.doMainData(response.optJSONObject("data"));

                TOOLS.hideLoading(loading);
            }
            // On failure only the loading dialog is hidden; the previous screen content stays.
            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                TOOLS.hideLoading(loading);

            }
        });
    }

    /**
     * Returns to the dashboard: it clears the module, hides the list, footer and filters, clears
     * the menu highlight and reloads through doMain. Code calls it with a null view, so it must
     * not use v.
     */
    public void logoOnClick(View v) {
        App.Status.Module="";
        closeDrawer();
        tableAdapter.setTableDefs("main");
        mainlistFooter.setVisibility(View.GONE);
        topTitle.setText(App.serverSettings.optJSONObject("account").optString("company"));
        topNoRecords.setText("");
        topNoRecords.setVisibility(View.GONE);
        mainlistFooter.removeAllViews();
        mainInfoContainer.setVisibility(View.VISIBLE);
        mainInfoTopContainer.setVisibility(View.VISIBLE);
        mainList.setVisibility(View.GONE);
        llFilters.setVisibility(View.GONE);
        // Collapsing and resetting to -1 keeps the expand listener from collapsing a stale
        // position later.
        if (lastExpandedPosition != -1) {
            mainMenu.collapseGroup(lastExpandedPosition);
        }
        lastExpandedPosition = -1;
        menuAdapter.currentChild=-1;
        menuAdapter.currentGroup=-1;
        menuAdapter.notifyDataSetChanged();
        mainList.setEmptyView(null);
        findViewById(R.id.empty).setVisibility(View.GONE);
        doMain();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open, unlocked drawer; otherwise the default action finishes the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START) && !drawerLocked) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Posts the filter parameters to App.Status.Module, so Module must be set before the call. On
     * success, one "data" array feeds the table, the footer built by TableTrans and the record
     * count; failure only hides the loading dialog.
     */
    public void loadData(){
        loading.show();
        RequestParams requestParams = filters.getRequestParams();
        ServerRPC.post(App.Status.Module, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("respoonse", response.toString());

                tableAdapter.setDataSource(response.optJSONArray("data"));
                tableAdapter.setTableDefs(App.Status.Module);
                tableAdapter.notifyDataSetChanged();
                LinearLayout footer=TableTrans.getFooterViews(App.Status.Module, response.optJSONArray("data"), MainActivity.this);
                mainlistFooter.setVisibility(View.VISIBLE);
                mainlistFooter.removeAllViews();
                mainlistFooter.addView(footer);
                topTitle.setText(App.Status.Title+" - "+App.Status.SiteName);
                int noDocs=0;
                // When "data" is missing, optJSONArray returns null and length throws; the catch
                // leaves the count at 0.
                try {
                    noDocs=response.optJSONArray("data").length();
                }catch (Exception e){}
                // Chooses singular or plural: 1 gives "1 document", while 0 or 5 give "0
                // documente" or "5 documente".
                topNoRecords.setText(Integer.toString(noDocs)+" document"+((noDocs==1)?"":"e"));
                topNoRecords.setVisibility(View.VISIBLE);
                // Scrolls back to the top so a new result set is not shown mid-list.
                mainList.smoothScrollToPosition(0);
                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                TOOLS.hideLoading(loading);
            }
        });
    }

    /**
     * Records group and child in App.Status so onCreate can restore them, switches to list mode
     * and resolves the module key from the two positions.
     */
    private void menuItemOnClick(int group,int child) {
        App.Status.menuChild =child;
        App.Status.menuGroup =group;
        mainInfoContainer.setVisibility(View.GONE);
        mainInfoTopContainer.setVisibility(View.GONE);
        mainList.setVisibility(View.VISIBLE);
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
        mainList.setEmptyView(findViewById(R.id.empty));
        String groupKey = menuAdapter.getKey(listDataHeader,group);
        String module = menuAdapter.getKey(listDataChild.get(groupKey),child);
        // The add button's visibility is decided from App.Status.OpType as it stands after
        // setupModule returns.
        HashMap<String,Object> values=mdefs.setupModule(module);

        if(App.Status.OpType==-1){
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        // Assigned before loadData runs, because loadData posts to this path.
        App.Status.Module=module;
        Runnable doFilter=new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        };
        // The first visit caches the module's definitions from setupModule; later visits reuse the
        // cached list instead of the newly returned one.
        if(filters.filtersDef.containsKey(module)){
            filtersDef=filters.filtersDef.get(module);
        } else {
            filtersDef= (List<HashMap<String, String>>) values.get("filtersDef");
            filters.filtersDef.put(module,filtersDef);

        }
        // The filter view gets a runnable that reloads the list when a filter changes.
        filters.setFiltersView(llFilters,filtersDef,doFilter);
        loadData();
    }

    /**
     * Group and child positions come from insertion order, and onActivityResult hard-codes one of
     * them: menuItemOnClick(3, 0) means group 3 "outputs", child 0 "output_invoices". Reordering
     * these puts calls breaks that jump.
     */
    private void prepareListData() {
        listDataHeader=new LinkedHashMap<>();
        listDataChild=new LinkedHashMap<>();

        // The empty key stands for the dashboard, matching the "" Module value that the other
        // methods test for.
        listDataHeader.put("", "Informații generale");
        listDataHeader.put("fast_invoicing", "Facturare rapidă");
        listDataHeader.put("inputs", "Intrări");
        listDataHeader.put("outputs", "Ieșiri");
        listDataHeader.put("treasury", "Trezorerie");
        listDataHeader.put("reports", "Rapoarte");
        listDataHeader.put("parameters", "Parametri");


        // Adding child data
        LinkedHashMap<String, String> heading_inputs = new LinkedHashMap<>();
        heading_inputs.put("input_invoices", "Facturi");
        heading_inputs.put("input_expeditions", "Avize");
        listDataChild.put("inputs", heading_inputs);

        LinkedHashMap<String, String> heading_outputs = new LinkedHashMap<>();
        heading_outputs.put("output_invoices", "Facturi");
        heading_outputs.put("output_expeditions", "Avize");
        listDataChild.put("outputs", heading_outputs);

        LinkedHashMap<String, String> heading_treasury = new LinkedHashMap<>();
        heading_treasury.put("treasury_cashPayments", "Plăți casă");
        heading_treasury.put("treasury_cashCollections", "Încasări casă");
        heading_treasury.put("treasury_bankExtracts", "Bancă");
        listDataChild.put("treasury", heading_treasury);

        LinkedHashMap<String, String> heading_reports = new LinkedHashMap<>();
        heading_reports.put("reports_stock", "Stoc curent");
        heading_reports.put("reports_dailyCashSales", "Vânzări zilnice casă");
        listDataChild.put("reports", heading_reports);

        LinkedHashMap<String, String> heading_parameters = new LinkedHashMap<>();
        heading_parameters.put("parameters_items", "Articole");
        heading_parameters.put("parameters_partners", "Parteneri");
        listDataChild.put("parameters", heading_parameters);

    }
    /**
     * Posts to url and writes the raw response bytes to the public Downloads folder under name,
     * replacing any file with that name. It then offers a chooser for a PDF viewer. Any exception
     * during the write or the launch shows an error message, and loading is hidden in every
     * outcome.
     */
    public void downloadFile(final String name,final String url){
        loading.show();
        RequestParams requestParams = new RequestParams();
        ServerRPC.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+name);
                    FileOutputStream out;

                    out = new FileOutputStream(file);
                    // The finally block closes the stream even if the write throws.
                    try {
                        out.write(responseBody);
                    } finally {
                        out.close();
                    }

                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(Uri.fromFile(file),"application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    Intent intent = Intent.createChooser(target, "Document PDF");
                    startActivity(intent);
                } catch (Exception e) {
                    TOOLS.messageBox(MainActivity.this, "PDF-ul nu poate fi salvat.");
                }

                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                TOOLS.hideLoading(loading);
            }
        });
    }



    /**
     * Runs setupModule for every result first, then checks the picker-specific branches, and ends
     * with a generic reload for any request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mdefs.setupModule(App.Status.Module); // a picker's "+" may have bound the row menu to itself
        // A group chosen in a filter picker is passed to filters.onSelect; a missing intent or
        // extra is swallowed.
        if( requestCode==App.RequestCodes.GROUP_SELECT && resultCode ==RESULT_OK){
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");
                filters.onSelect(name, id);
            } catch (Exception e)  {}
        }
        if( requestCode==App.RequestCodes.SITE_SELECT && resultCode ==RESULT_OK){
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");
                // Updates the site in App.Status and serverSettings, relabels the button, tells
                // the server through the changeSite query and then reloads the current view.
                App.Status.SiteID=id;
                App.Status.SiteName=name;
                App.serverSettings.put("siteId",id);
                App.serverSettings.put("siteName",name);

                Button btnSetSite=(Button)findViewById(R.id.btnSetSite);
                btnSetSite.setText("GESTIUNE: "+App.Status.SiteName);
                RequestParams params = new RequestParams();
                loading.show();
                ServerRPC.post("?changeSite="+ App.Status.SiteID, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Success does not hide the loading dialog itself; logoOnClick and
                        // loadData show it again and hide it when their own requests finish.
                        closeDrawer();
                        if( App.Status.Module.equals("")|| App.Status.Module.equals("main") ) {
                            logoOnClick(null);
                        } else {
                            loadData();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                        loading.hide();
                    }
                });
            } catch (Exception e)  {}
        }

        if( requestCode==App.RequestCodes.FAST_INVOICING && resultCode ==RESULT_OK){
            // A "redo" extra reopens fast invoicing right away for another invoice.
            if(data!=null && data.hasExtra("redo")) {
                Intent fastInvoicing = new Intent(MainActivity.this, FastInvoicingActivity.class);
                startActivityForResult(fastInvoicing, App.RequestCodes.FAST_INVOICING);
            }
            // An "output_invoices" extra jumps straight to the output invoices list through fixed
            // menu positions.
            if(data!=null && data.hasExtra("output_invoices")){
                App.Status.Title = "IEȘIRI - FACTURI";
                menuItemOnClick(3, 0);
            }
        }


        // Applies to any request code, after the specific branches above; it refreshes the
        // dashboard or the current list.
        if( resultCode==RESULT_OK && data!=null && data.hasExtra("reload")) {
            if( App.Status.Module.equals("") || App.Status.Module.equals("main") ) {
                logoOnClick(null);
            } else {
                loadData();
            }
        }
    }

}
