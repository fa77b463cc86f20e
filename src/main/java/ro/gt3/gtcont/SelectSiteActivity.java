/*
 * Lets the user pick a site from a list filtered on the server, and returns its id and name to the
 * caller. onCreate builds the list and SiteSelectAdapter, wires the search box and row taps in
 * setActions, then calls loadData. loadData posts searchFilter to the sites endpoint and replaces
 * the adapter's JSONArray with the response's data array. The loading dialog is shown at the start
 * of each request and hidden on success or failure.
 */
package ro.gt3.gtcont;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSiteActivity extends AppCompatActivity {

    private Dialog loading;
    private SiteSelectAdapter adapter;
    private ListView list;
    /**
     * Sent as the search parameter; it is set when Enter or the done action commits the box text,
     * and emptied by a long press.
     */
    private String searchFilter = "";
    private String typeFilter = "__reset";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_site);
        // Shown for each request in loadData and hidden in both callbacks.
        loading = TOOLS.getLoadingScreen(SelectSiteActivity.this, false);
        adapter = new SiteSelectAdapter(this);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);

        setActions();
        loadData();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setActions() {

        final EditText search = (EditText) findViewById(R.id.search);
        final Button type = (Button) findViewById(R.id.type);

        // A long press clears the box and the filter, then reloads the full list.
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

        // Enter on either keypad commits the current text and reloads; returning true consumes the
        // key.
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

        // The soft keyboard's done action does the same commit.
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

        // Hands back id and name extras with RESULT_OK and finishes. A missing key or a null row
        // is swallowed, leaving the intent without the extras not yet set.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
    }

    /**
     * Only the search text and a fixed filter flag are sent here. Success replaces the adapter
     * data and scrolls to the top.
     */
    private void loadData() {
        loading.show();

        RequestParams requestParams = new RequestParams();
        requestParams.put("search", searchFilter);
        requestParams.put("filter", "filtreaza");

        ServerRPC.post("settings_sites?json", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Missing or non-array data becomes null, which setDataSource turns into an empty
                // array, so the empty view shows.
                adapter.setDataSource(response.optJSONArray("data"));
                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(0);
                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                TOOLS.hideLoading(loading);
            }
        });
    }

    /**
     * Rows come straight from the server JSONArray. getItem and getItemId return placeholders, so
     * the click handler reads rows through getData.
     */
    public class SiteSelectAdapter extends BaseAdapter {

        private Context context;
        private JSONArray source;

        public SiteSelectAdapter(Context ctx) {
            context = ctx;
            source = new JSONArray();
        }

        /**
         * Null input keeps a fresh empty array, so getCount returns zero instead of reading null.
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
                // Rows are passed through TableTrans.rowTrans under "settings_sites". Any
                // exception falls back to an empty object, so every labelled view is blanked.
                data = TableTrans.rowTrans("settings_sites", data);
            } catch (Exception e) {
                data = new JSONObject();
            }

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.listview_row_select_site, parent, false);
            }

            // Each view with a content description is cast to TextView and shown the row value
            // under that key. This covers views directly under the row and views inside a nested
            // plain LinearLayout. For example, description "name" shows data.getString("name"),
            // and a missing key shows "".
            int childcount = ((LinearLayout) convertView).getChildCount();
            for (int i = 0; i < childcount; i++) {
                View child = ((LinearLayout) convertView).getChildAt(i);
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

            // Parity decides the colour: position 0 takes the first, position 1 the second. It is
            // reapplied on every call because recycled rows keep their old colour.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(0xffe0e8f4);
            } else {
                convertView.setBackgroundColor(0xfff2f2f2);
            }

            return convertView;
        }
    }
}
