/*
 * Shows a server-filtered list of items and returns the picked row's fields to the calling
 * activity as intent extras. loadData posts the current type and search filters to the
 * parameters_items endpoint and gives the returned "data" array to ItemSelectAdapter. The adapter
 * fills each row by matching view content descriptions to JSON keys. The search box, the type
 * picker and their long-press resets each change one filter field and then reload. The add button
 * switches the global App.Status into an item-adding mode and opens SimpleOperationsActivity;
 * onActivityResult puts the saved status back and reloads when the add succeeded.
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

public class SelectItemActivity extends AppCompatActivity {

    /**
     * Every loadData call reads both filters, so changing one has no effect on the list until the
     * next reload.
     */
    private String searchFilter = "";
    /**
     * Starts with the same "__reset" code that the type dialog's first choice sends.
     */
    private String typeFilter = "__reset";
    private Dialog loading;
    private ListView items;
    private ModuleDefs mdefs;
    private ItemSelectAdapter adapter;

    private IconButton addItem;

    /**
     * Request code for the add-item screen; onActivityResult does not check it.
     */
    private int REQUEST_OPERATION_ADD = 10;
    /**
     * These five fields hold App.Status as it was before the add screen opened. onActivityResult
     * writes them back so this screen's caller sees its own status again.
     */
    private int initialOpModeForAdd = 0;
    private int initialOpTypeForAdd = 0;
    private String initialIdNameForAdd = "";
    private String initialModuleForAdd = "";
    private String initialTitleForAdd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);

        // Must exist before loadData, which shows it at once.
        loading = TOOLS.getLoadingScreen(this, false);

        adapter = new ItemSelectAdapter(SelectItemActivity.this);
        items = (ListView) findViewById(R.id.lvItems);
        items.setEmptyView(findViewById(R.id.empty));
        items.setAdapter(adapter);

        addItem = (IconButton) findViewById(R.id.addItem);

        mdefs = new ModuleDefs(SelectItemActivity.this);

        // setActions needs items and addItem from the lookups above, and loadData needs loading
        // and adapter.
        setActions();
        loadData();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    private void setActions() {

        final EditText search = (EditText) findViewById(R.id.search);
        final Button type = (Button) findViewById(R.id.type);

        // A long press empties the box and the filter, so the reload returns the unfiltered list.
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
        // Enter is consumed on both key down and key up, but only key down reloads, so one press
        // sends one request.
        search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        searchFilter = search.getText().toString();
                        loadData();
                    }
                    return true;
                }
                return false;
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // actionId is also compared with KEYCODE_ENTER because that value was given as the
                // IME action id in setImeActionLabel above.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == KeyEvent.KEYCODE_ENTER)) {
                    searchFilter = search.getText().toString();
                    loadData();
                    return true;
                }
                return false;
            }
        });

        type.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The two arrays are parallel: the label at index n goes on the button and the
                // code at index n becomes typeFilter. For example, index 2 shows "serviciu" and
                // sends "S".
                final String [] items = new String [] {"oricare tip", "marfă", "serviciu", "serie unică", "flotă"};
                final String [] itemValues = new String [] {"__reset", "I", "S", "U", "F"};
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectItemActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        type.setText(items[item]);
                        typeFilter = itemValues[item];
                        dialog.dismiss();
                        loadData();
                    }
                }).show();
            }
        });

        type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This resets typeFilter to an empty string, not to "__reset", and puts back the
                // placeholder label.
                type.setText("tip articol...");
                typeFilter = "";
                loadData();
                return true;
            }
        });

        items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent data = new Intent();
                // Fields come from the raw server row, not the translated one shown in the list. A
                // missing key, or a null row from getData, lands in the empty catch. Extras set
                // before that point stay, and the result is still RESULT_OK.
                JSONObject dataobj = adapter.getData(position);
                try {

                    data.putExtra("id",         dataobj.getString("id"));
                    data.putExtra("name",       dataobj.getString("name"));
                    data.putExtra("price",      dataobj.getString("sellPriceWithVat"));
                    data.putExtra("vatRate",    dataobj.getString("vat"));

                    data.putExtra("itemMu",     dataobj.getString("mu"));
                    data.putExtra("itemMuId",   dataobj.getString("muId"));
                    data.putExtra("itemType",   dataobj.getString("type"));

                } catch (Exception e) {
                }
                setResult(RESULT_OK, data);

                finish();
            }
        });

        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current global status is saved first because the lines below overwrite it
                // for the add screen.
                initialOpModeForAdd = App.Status.OpMode;
                initialModuleForAdd = App.Status.Module;
                initialTitleForAdd = App.Status.Title;
                initialIdNameForAdd = App.Status.operationIdName;
                initialOpTypeForAdd = App.Status.OpType;

                App.Status.Module = "parameters_items";
                // setupModule runs after Module is changed, so it configures the items module
                // rather than the caller's module.
                mdefs.setupModule(App.Status.Module);
                App.Status.OpMode = 0;
                App.Status.Title = "PARAMETRI - ATICOLE";
                App.Status.operationIdName = "addItem";
                App.Status.OpType = 1;

                Intent op = new Intent(SelectItemActivity.this, SimpleOperationsActivity.class);
                startActivityForResult(op, REQUEST_OPERATION_ADD);

            }
        });
    }

    private void loadData() {

        // Both callbacks below hide this dialog, so it stays up until the request succeeds or
        // fails.
        loading.show();

        RequestParams requestParams = new RequestParams();
        requestParams.put("type", typeFilter);
        requestParams.put("search", searchFilter);
        requestParams.put("filter", "filtreaza");

        ServerRPC.post("parameters_items?json", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // When the response has no "data" array, optJSONArray gives null, and
                // setDataSource turns that into an empty list.
                adapter.setDataSource(response.optJSONArray("data"));
                adapter.notifyDataSetChanged();
                items.smoothScrollToPosition(0);

                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable throwable) {
                TOOLS.hideLoading(loading);
            }

        });

    }

    /**
     * Runs for any returning request. It restores the saved status and reconfigures ModuleDefs for
     * it, then reloads only when the add screen reported RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        App.Status.OpMode = initialOpModeForAdd;
        App.Status.Module = initialModuleForAdd;
        App.Status.Title = initialTitleForAdd;
        App.Status.operationIdName = initialIdNameForAdd;
        App.Status.OpType = initialOpTypeForAdd;
        mdefs.setupModule(App.Status.Module);

        if (resultCode == RESULT_OK) loadData();
    }

    /**
     * Binds a JSONArray of item rows to the list; getData gives the click handler the raw row at a
     * position.
     */
    public class ItemSelectAdapter extends BaseAdapter {

        private Context context;
        private JSONArray source;

        public ItemSelectAdapter(Context ctx){
            context = ctx;
            source = new JSONArray();
        }

        /**
         * A null argument leaves an empty array, so getCount and getView never see null.
         */
        public void setDataSource(JSONArray source){
            this.source = new JSONArray();
            if (source != null)
                this.source = source;
        }

        /**
         * Returns null when source.get throws, for example for an index past the end.
         */
        public JSONObject getData(int position) {
            JSONObject object = null;
            try {
                object = (JSONObject) source.get(position);
            } catch (JSONException e) {
            }
            return object;
        }

        public int getCount() {
            return source.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject data;
            try {
                data = (JSONObject) source.get(position);
                // Rows are passed through TableTrans.rowTrans under the "item_select" key before
                // display. If that or the lookup fails, an empty object blanks every bound field.
                data = TableTrans.rowTrans("item_select", data);
            }catch (Exception e){
                data=new JSONObject();
            }

            // Recycled rows are reused as they are; every view that has a content description is
            // overwritten below, so those fields keep no old text.
            if(convertView==null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.listview_row_select_item, parent, false);
            }

            // Each view's content description names the JSON field it shows
            int childcount = ((LinearLayout) convertView).getChildCount();
            for (int i = 0; i < childcount; i++) {
                View child = ((LinearLayout) convertView).getChildAt(i);
                // Only one level of nesting is walked. Direct LinearLayout children have their own
                // children bound, and any other direct child is bound itself. The exact class name
                // is compared, so a LinearLayout subclass takes the else branch.
                if (child.getClass().getName().equals("android.widget.LinearLayout")) {
                    int subchildcount = ((LinearLayout) child).getChildCount();
                    for (int j = 0; j < subchildcount; j++) {
                        View subchild = ((LinearLayout) child).getChildAt(j);
                        // Views without a content description are skipped; those with one are cast
                        // to TextView.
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

            // Rows alternate between two background colours by position parity; for example, rows
            // 0 and 2 share one colour and row 1 gets the other.
            if (position % 2 == 0) {
                ((LinearLayout) convertView).setBackgroundColor(0xffe0e8f4);
            } else {
                ((LinearLayout) convertView).setBackgroundColor(0xfff2f2f2);
            }
            return convertView;
        }
    }

}
