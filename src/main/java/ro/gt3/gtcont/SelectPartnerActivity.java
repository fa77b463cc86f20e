/*
 * Lets the user pick a partner from a list filtered on the server, and returns its id and name to
 * the calling activity. onCreate builds the list and adapter, wires the search box, type button,
 * row taps and add button in setActions, then calls loadData. loadData posts the current
 * searchFilter and typeFilter and refills PartnerSelectAdapter from the response's data array. The
 * add button snapshots the shared App.Status fields, sets them up for adding a partner and opens
 * SimpleOperationsActivity. onActivityResult writes the snapshot back and reloads the list when
 * the child reports RESULT_OK.
 */
package ro.gt3.gtcont;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPartnerActivity extends AppCompatActivity {

    /**
     * Loading dialog shown at the start of each loadData call and hidden in both the success and
     * failure callbacks.
     */
    private Dialog loading;
    private PartnerSelectAdapter adapter;
    private ListView partners;
    /**
     * Text sent as the search parameter; it is set from the search box on Enter or the editor
     * action, and cleared by a long press.
     */
    private String searchFilter = "";
    /**
     * Sent as the type parameter. onCreate replaces this initial value with
     * App.Status.partnerTypeFilter before the first load; later it is set from the type dialog or
     * emptied by a long press on the type button.
     */
    private String typeFilter = "__reset";
    private IconButton addItem;

    /**
     * Request code for the add-partner screen, the only activity this class starts for a result.
     */
    private int REQUEST_OPERATION_ADD = 10;

    /**
     * Copies of the App.Status fields taken just before the add screen opens, so onActivityResult
     * can put back what the add button overwrote.
     */
    private int initialOpModeForAdd = 0;
    private int initialOpTypeForAdd = 0;
    private String initialIdNameForAdd = "";
    private String initialModuleForAdd = "";
    private String initialTitleForAdd = "";

    private ModuleDefs mdefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_partner);
        loading = TOOLS.getLoadingScreen(SelectPartnerActivity.this, false);
        adapter = new PartnerSelectAdapter(this);
        partners = (ListView) findViewById(R.id.lvPartners);
        partners.setEmptyView(findViewById(R.id.empty));
        partners.setAdapter(adapter);
        // Assigned before setActions and loadData, so the very first request already uses the
        // stored partner type filter.
        typeFilter = App.Status.partnerTypeFilter;
        addItem = (IconButton) findViewById(R.id.addItem);
        this.mdefs = new ModuleDefs(this);

        setActions();
        loadData();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setActions() {

        final EditText search = (EditText) findViewById(R.id.search);
        final Button type = (Button) findViewById(R.id.type);

        // A long press empties both the box and searchFilter and reloads, so the list returns to
        // the unsearched result set.
        search.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                search.setText("");
                search.setHint("caută...");
                searchFilter = "";
                loadData();
                return true;
            }
        });
        search.setImeActionLabel("Caută", KeyEvent.KEYCODE_ENTER);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setSingleLine();

        // Hardware or numpad Enter commits the typed text as the filter and reloads; returning
        // true consumes the key.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    ret = true;
                    searchFilter = search.getText().toString();
                    loadData();
                }
                return ret;
            }
        });

        // Does the same commit for the soft keyboard's done action configured above.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
                    ret = true;
                    searchFilter = search.getText().toString();
                    loadData();
                }
                return ret;
            }
        });

        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // items and itemValues are parallel arrays indexed by the tapped position. For
                // example, tapping the second entry (which = 1) shows "client" on the button and
                // sets typeFilter to "%C" before reloading.
                final String items[] = {"indiferent de tip", "client", "furnizor", "client/furnizor"};
                final String itemValues[] = {"__reset", "%C", "%F", "CF"};
                new AlertDialog.Builder(SelectPartnerActivity.this).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        type.setText(items[which]);
                        typeFilter = itemValues[which];
                        dialog.dismiss();
                        loadData();
                    }
                }).show();
            }
        });

        // A long press resets the label and sends an empty type string on the next load.
        type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                type.setText("tip partener...");
                typeFilter = "";
                loadData();
                return true;
            }
        });

        // Returns the tapped row's id and name as extras and closes. If getData gives null or a
        // key is missing, the exception is swallowed and RESULT_OK is still returned, carrying
        // only the extras set before the failure.
        partners.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                JSONObject dataobj = adapter.getData(position);
                try {
                    data.putExtra("id", dataobj.getString("id"));
                    data.putExtra("name", dataobj.getString("name"));
                } catch (Exception e) {
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });

        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snapshot must come before the assignments below, which overwrite the same
                // shared fields.
                initialOpModeForAdd = App.Status.OpMode;
                initialModuleForAdd = App.Status.Module;
                initialTitleForAdd = App.Status.Title;
                initialIdNameForAdd = App.Status.operationIdName;
                initialOpTypeForAdd = App.Status.OpType;

                //->configureaza module
                App.Status.Module = "parameters_partners";
                // Called after Module is changed, so the definitions are set up for the partners
                // module that the add screen will use.
                mdefs.setupModule(App.Status.Module);
                App.Status.OpMode = 0;
                App.Status.Title = "PARAMETRI - PARTENERI";
                App.Status.operationIdName = "addPartner";
                App.Status.OpType = 1;

                Intent op = new Intent(SelectPartnerActivity.this, SimpleOperationsActivity.class);
                startActivityForResult(op, REQUEST_OPERATION_ADD);
            }
        });
    }

    /**
     * Each call sends the current typeFilter and searchFilter plus a fixed filter flag. On success
     * the adapter's array is replaced wholesale and the list scrolls back to the top.
     */
    private void loadData() {
        loading.show();

        RequestParams requestParams = new RequestParams();
        requestParams.put("type", typeFilter);
        requestParams.put("search", searchFilter);
        requestParams.put("filter", "filtreaza");

        ServerRPC.post("parameters_partners?json", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optJSONArray yields null when data is missing or is not an array; setDataSource
                // turns that into an empty list, so the empty view appears.
                adapter.setDataSource(response.optJSONArray("data"));
                adapter.notifyDataSetChanged();
                partners.smoothScrollToPosition(0);
                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                TOOLS.hideLoading(loading);
            }
        });
    }

    /**
     * Adapter backed directly by the JSONArray from the server. getItem and getItemId return fixed
     * placeholders, so the click handler reads rows through getData.
     */
    public class PartnerSelectAdapter extends BaseAdapter {

        private Context context;
        private JSONArray source;

        public PartnerSelectAdapter(Context ctx) {
            context = ctx;
            source = new JSONArray();
        }

        /**
         * A null argument leaves an empty array, so getCount never reads a null source.
         */
        public void setDataSource(JSONArray source) {
            this.source = new JSONArray();
            if (source != null)
                this.source = source;
        }

        /**
         * Returns null when JSONArray.get throws for the position.
         */
        public JSONObject getData(int position) {
            JSONObject object = null;
            try {
                object = (JSONObject) this.source.get(position);
            } catch (JSONException e) {
            }
            return object;
        }

        @Override
        public int getCount() {
            return this.source.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject data;
            try {
                data = (JSONObject) this.source.get(position);
                // The row is passed through TableTrans.rowTrans under "partner_select" before
                // binding. Any exception here falls back to an empty object, which blanks every
                // labelled view.
                data = TableTrans.rowTrans("partner_select", data);
            } catch (Exception e) {
                data = new JSONObject();
            }

            // Rows are recycled; a new one is inflated only when the list has none to reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.listview_row_select_partner, parent, false);
            }

            int childcount = ((LinearLayout) convertView).getChildCount();
            for (int i = 0; i < childcount; i++) {
                View child = ((LinearLayout) convertView).getChildAt(i);
                // The exact class-name match means only plain LinearLayouts are descended into,
                // and only one level deep.
                if (child.getClass().getName().equals("android.widget.LinearLayout")) {
                    int subchildcount = ((LinearLayout) child).getChildCount();
                    for (int j = 0; j < subchildcount; j++) {
                        View subchild = ((LinearLayout) child).getChildAt(j);
                        if (subchild.getContentDescription() != null) {
                            String key = subchild.getContentDescription().toString();
                            try {
                                ((TextView) subchild).setText(data.getString(key));
                            } catch (JSONException e) {
                                ((TextView) subchild).setText("");
                            }
                        }
                    }
                } else {
                    if (child.getContentDescription() != null) {
                        String key = child.getContentDescription().toString();
                        try {
                            ((TextView) child).setText(data.getString(key));
                        } catch (JSONException e) {
                            ((TextView) child).setText("");
                        }
                    }
                }
            }

            // The background alternates by position parity: rows 0, 2 and 4 get the first colour,
            // odd rows the second. It is set on every call because recycled rows keep their
            // previous colour.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(0xffe0e8f4);
            } else {
                convertView.setBackgroundColor(0xfff2f2f2);
            }

            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restores the snapshot for any result, including a cancelled add, and re-runs setupModule
        // for the restored module. Only RESULT_OK triggers a reload, so a newly added partner
        // appears.
        App.Status.OpMode = this.initialOpModeForAdd;
        App.Status.Module = this.initialModuleForAdd;
        App.Status.Title = this.initialTitleForAdd;
        App.Status.operationIdName = this.initialIdNameForAdd;
        App.Status.OpType = this.initialOpTypeForAdd;

        mdefs.setupModule(App.Status.Module);

        if (resultCode == RESULT_OK) {
            this.loadData();
        }
    }
}
