/*
 * Offers a searchable list of records from the parameters_itemGroups endpoint and sends the
 * selected row's id and name back as the activity result. onCreate wires the ListView to the inner
 * adapter, installs the search and click listeners, and fires the first load. loadData posts
 * searchFilter; on success the adapter's JSONArray is replaced and the list redrawn. The row
 * layout decides what is shown, since each TextView's content description is looked up as a key in
 * the row object.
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

@SuppressWarnings("HardCodedStringLiteral")
public class SelectGroupActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; every loadData call shows it before posting.
     */
    private Dialog loading;
    private GroupSelectAdapter adapter;
    private ListView list;

    /**
     * Posted as the "search" parameter; it is an empty string at first and again after a
     * long-press reset.
     */
    private String searchFilter = "";
    private String typeFilter = "__reset";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group);
        loading = TOOLS.getLoadingScreen(this, false);

        adapter = new GroupSelectAdapter(this);
        // setActions needs this reference for the click listener, and the success callback scrolls
        // it, so it is assigned before both.
        list = (ListView)findViewById(R.id.list);

        // Takes the list's place whenever there are zero rows, as before the first response or
        // after an empty result.
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);

        setActions();
        loadData();

        // Keeps the keyboard hidden on entry even though the search field is the first input.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }

    private void setActions() {

        final EditText search = (EditText) findViewById(R.id.search);

        // Resets the field and searchFilter and reloads, which restores the unfiltered list from
        // the server.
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

        // enter key pressed callback
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ( keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Only Enter copies the field into the filter; typing on its own sends
                    // nothing.
                    searchFilter = search.getText().toString();
                    loadData();
                    return true;
                }
                return false;
            }
        });

        // soft keyboard action callback
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
                    searchFilter = search.getText().toString();
                    loadData();
                    return true;
                }
                return false;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                // send id and name back
                Intent data = new Intent();
                // id and name come from the raw server row, not the TableTrans.rowTrans copy used
                // for display. If getData returns null, the NullPointerException is caught below
                // and the caller still receives RESULT_OK with an Intent that has no extras. A
                // missing "id" also leaves both extras unset.
                JSONObject dataobj = adapter.getData(i);
                try {
                    data.putExtra("id", dataobj.getString("id"));
                    data.putExtra("name", dataobj.getString("name"));
                } catch (Exception e) {}
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void loadData() {
        // Each search is a new server request; the adapter holds only the most recent response.
        loading.show();
        RequestParams requestParams = new RequestParams();
        requestParams.put("search", searchFilter);
        requestParams.put("filter", "filtreaza");

        ServerRPC.post("parameters_itemGroups?json", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // When "data" is missing or not an array, optJSONArray returns null and
                // setDataSource stores an empty list.
                adapter.setDataSource(response.optJSONArray("data"));
                adapter.notifyDataSetChanged();
                // Moves back to the first row so fresh results do not inherit the old scroll
                // offset.
                list.smoothScrollToPosition(0);
                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                // On failure the adapter keeps its previous rows; only the loading dialog goes
                // away.
                TOOLS.hideLoading(loading);
            }
        });
    }


    /*
    ITEM GROUP LIST ADAPTER
     */
    public class GroupSelectAdapter extends BaseAdapter {

        private Context context;
        /**
         * The constructor and setDataSource both replace null with an empty array, so this is
         * never null and getCount can always call length.
         */
        private JSONArray source;

        public GroupSelectAdapter(Context ctx) {
            context = ctx;
            source = new JSONArray();
        }

        public void setDataSource(JSONArray src) {
            source = new JSONArray();
            if (src != null)
                source = src;
        }

        public JSONObject getData(int index) {
            JSONObject o = null;
            try {
                // JSONArray.get throws JSONException when the index has no value, leaving o null
                // for the caller.
                o = (JSONObject) source.get(index);
            } catch (JSONException e) {}
            return o;

        }

        @Override
        public int getCount() {
            return source.length();
        }

        @Override
        public Object getItem(int i) {
            // Placeholder values; row data is looked up through getData instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            JSONObject row = null;
            try {
                row = (JSONObject) source.get(i);
                // A failure while reading or transforming the row falls back to an empty object,
                // so every bound field shows an empty string.
                row = TableTrans.rowTrans("parameters_itemGroups", row);
            } catch (Exception e) {
                row = new JSONObject();
            }

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated only when no recycled view is supplied; otherwise the given view is
                // refilled.
                convertView = inflater.inflate(R.layout.listview_row_select_mu, parent, false);
            }

            // Searches at most two levels: the direct children, and the children of any child
            // whose class is exactly android.widget.LinearLayout. Subclasses of LinearLayout are
            // handled as single views.
            LinearLayout root = (LinearLayout)convertView;
            int childcount = root.getChildCount();
            for (int j=0; j<childcount;j++) {
                View child = root.getChildAt(j);
                if (child.getClass().getName().equals("android.widget.LinearLayout")) {
                    int subchildcount = ((LinearLayout)child).getChildCount();
                    for (int k=0; k<subchildcount;k++) {
                        View subchild = ((LinearLayout)child).getChildAt(k);
                        // The description is used as the JSON key, so a view described as "name"
                        // shows row.getString("name"); views without one are skipped.
                        if (subchild.getContentDescription() != null) {
                            String name = subchild.getContentDescription().toString();
                            // An absent key sets an empty string, wiping text left over from the
                            // row this recycled view showed before.
                            try {
                                ((TextView)subchild).setText(row.getString(name));
                            } catch (JSONException e) {
                                ((TextView)subchild).setText("");
                            }
                        }
                    }
                } else {
                    if (child.getContentDescription() != null) {
                        String name = child.getContentDescription().toString();
                        try {
                            ((TextView)child).setText(row.getString(name));
                        } catch (JSONException e) {
                            ((TextView)child).setText("");
                        }
                    }
                }
            }

            // Set on every call because recycled views keep their previous background; rows 0, 2
            // and 4 get the first colour, and rows 1, 3 and 5 the second.
            if (i % 2 == 0)
                root.setBackgroundColor(0xffE0E8F4);
            else
                root.setBackgroundColor(0xffF2F2F2);
            return convertView;
        }
    }


}
