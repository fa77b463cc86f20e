/*
 * Lets the user pick a unit of measure from a server-filtered list and returns its id and name to
 * the calling activity. loadData posts the search text to the parameters_mu endpoint and gives the
 * "data" array to MUSelectAdapter. The adapter fills each row by matching view content
 * descriptions to JSON keys. The search box commits on Enter or the IME Done action and clears on
 * long press, and each of these reloads the list.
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

public class SelectMUActivity extends AppCompatActivity {

    private String searchFilter = "";
    private String typeFilter = "__reset";
    private Dialog loading;
    private ListView list;
    private MUSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_mu);

        // Created before loadData, which shows it immediately.
        loading = TOOLS.getLoadingScreen(this, false);

        adapter = new MUSelectAdapter(SelectMUActivity.this);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);

        // setActions uses list, which must already be found, and loadData relies on loading and
        // adapter.
        setActions();
        loadData();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    private void setActions() {

        final EditText search = (EditText) findViewById(R.id.search);

        // A long press clears both the text and searchFilter, so the reload returns the unfiltered
        // list.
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
        // Enter is consumed on key down and key up, but only key down commits the text, so one
        // press sends one request.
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
                // KEYCODE_ENTER is checked as an action id because setImeActionLabel above
                // registered it as one.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == KeyEvent.KEYCODE_ENTER)) {
                    searchFilter = search.getText().toString();
                    loadData();
                    return true;
                }
                return false;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent data = new Intent();
                // The raw row's id and name become the extras. A missing key or a null row falls
                // into the empty catch, and RESULT_OK is still returned with whatever extras were
                // set.
                JSONObject dataobj = adapter.getData(position);
                try {
                    data.putExtra("id",    dataobj.getString("id"));
                    data.putExtra("name",  dataobj.getString("name"));
                } catch (Exception e) {
                }
                setResult(RESULT_OK, data);

                finish();
            }
        });

    }

    /**
     * Shows the loading dialog, then posts the search text plus a fixed filter flag. Both
     * callbacks hide the dialog.
     */
    private void loadData() {

        loading.show();

        RequestParams requestParams = new RequestParams();
        requestParams.put("search", searchFilter);
        requestParams.put("filter", "filtreaza");

        ServerRPC.post("parameters_mu?json", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // A response without "data" gives null here, which setDataSource replaces with an
                // empty array.
                adapter.setDataSource(response.optJSONArray("data"));
                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(0);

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
     * Binds the unit rows to the list; getData returns the raw row for a click.
     */
    public class MUSelectAdapter extends BaseAdapter {

        private Context context;
        private JSONArray source;

        public MUSelectAdapter(Context ctx){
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
         * Returns null when source.get throws, such as for a position beyond the array.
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
                // Rows are translated under the "parameters_mu" key. On any failure an empty
                // object is used, which blanks every bound field.
                data = TableTrans.rowTrans("parameters_mu", data);
            }catch (Exception e){
                data=new JSONObject();
            }

            // A recycled view keeps its layout, and each described view is rewritten below.
            if(convertView==null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.listview_row_select_mu, parent, false);
            }

            // Each view's content description names the JSON field it shows
            int childcount = ((LinearLayout) convertView).getChildCount();
            for (int i = 0; i < childcount; i++) {
                View child = ((LinearLayout) convertView).getChildAt(i);
                // Only direct LinearLayout children, matched by exact class name, are searched one
                // level deeper; any other direct child is bound itself if it has a content
                // description.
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

            // Even positions get one background colour and odd positions the other, so
            // neighbouring rows always differ.
            if (position % 2 == 0) {
                ((LinearLayout) convertView).setBackgroundColor(0xffe0e8f4);
            } else {
                ((LinearLayout) convertView).setBackgroundColor(0xfff2f2f2);
            }
            return convertView;
        }
    }

}
