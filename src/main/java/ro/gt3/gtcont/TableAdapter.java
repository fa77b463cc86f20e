/*
 * Adapter that shows a JSONArray of rows as list rows. getView passes each row through
 * TableTrans.rowTrans for App.Status.Module and inflates App.Resources.tablerowDef. It then writes
 * text into each view whose content description names a key of the row, searching up to three
 * LinearLayout levels deep. When the layout has a BoomMenuButton, it builds that menu from the
 * App.DocumentMenu arrays. As the menu opens it copies the row's id, documentName and position
 * into App.Status. convertView is never reused, so each call inflates a new row.
 */
package ro.gt3.gtcont;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.OnBoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableAdapter extends BaseAdapter {

    private Context context;
    private JSONArray source;
    private String action = "";
    public TableAdapter(Context ctx){
        context = ctx;
        source = new JSONArray();
    }

    public void setDataSource(JSONArray source){
        // The array is stored by reference and swapped in whole. A null value is allowed, and
        // getCount treats it as zero rows.
        this.source = source;
    }

    public void setTableDefs(String action){
        this.action = action;
    }

    @Override
    public int getCount() {
        return source != null ? source.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        Object item;
        try {
            // An out-of-range position makes JSONArray.get throw. The caller then gets an empty
            // JSONObject instead of an exception.
            item = source.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            item = new JSONObject();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject data;

        try {
            // A non-object entry, a bad position or a failure inside rowTrans all fall through to
            // an empty object. Every bound field below then shows "".
            data = (JSONObject) source.get(position);
            data = TableTrans.rowTrans(App.Status.Module, data);

        }catch (Exception e){
            data = new JSONObject();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(App.Resources.tablerowDef, parent, false);

        // The root of the row layout must be a LinearLayout, or this cast throws.
        int childcount = ((LinearLayout) view).getChildCount();

        for(int i=0;i<childcount;i++) {

            View child = ((LinearLayout) view).getChildAt(i);

            // Only a view whose exact class is LinearLayout is searched further, not a subclass.
            // Any other view is treated as a field.
            if(child.getClass().getName().equals("android.widget.LinearLayout")){
                int subchildcount = ((LinearLayout) child).getChildCount();
                for(int j=0;j<subchildcount;j++){
                    View subchild = ((LinearLayout) child).getChildAt(j);
                    if(subchild.getClass().getName().equals("android.widget.LinearLayout")){
                        int subsubchildcount = ((LinearLayout) subchild).getChildCount();
                        for(int k=0;k<subsubchildcount;k++){
                            View subsubchild = ((LinearLayout) subchild).getChildAt(k);
                            // At this third level there is no class check. Any child with a
                            // content description is cast to TextView, and nested layouts are not
                            // searched.
                            if(subsubchild.getContentDescription() != null) {
                                String key = subsubchild.getContentDescription().toString();
                                try {
                                    ((TextView) subsubchild).setText(data.getString(key));
                                } catch (JSONException e) {
                                    ((TextView) subsubchild).setText("");
                                }
                            }
                        }
                    }else {
                        // The content description is used as the JSON key. A description "total"
                        // with row {"total":"12.50"} shows "12.50", and a missing key throws
                        // JSONException and clears the text.
                        if(subchild.getContentDescription() != null) {
                            String key = subchild.getContentDescription().toString();
                            try {
                                ((TextView) subchild).setText(data.getString(key));
                            } catch (JSONException e) {
                                ((TextView) subchild).setText("");
                            }
                        }
                    }

                }
            }else {
                if(child.getContentDescription() != null) {
                    String key = child.getContentDescription().toString();
                    try {
                        ((TextView) child).setText(data.getString(key));
                    } catch (JSONException e) {
                        ((TextView) child).setText("");
                    }
                }
            }
        }


        // findViewById returns null when the layout has no bmb1, and then the whole menu setup is
        // skipped.
        BoomMenuButton bmb1 = (BoomMenuButton) view.findViewById(R.id.bmb1);
        if(bmb1 != null) {
            bmb1.setOnClickListener(null);
            String documentId, documentName;
            try {
                // A missing "id" makes both documentId and documentName empty, even when
                // documentName is present.
                documentId = data.getString("id");
                documentName = "";
                if(data.has("documentName")){
                    documentName = (String) data.get("documentName");
                }
            } catch (JSONException e) {
                documentId = "";
                documentName = "";
                e.printStackTrace();
            }

            // These are final copies so the anonymous listener can read this row's values after
            // getView returns.
            final String did = documentId;
            final String dn = documentName;
            final int pos = position;

            bmb1.setOnBoomListener(new OnBoomListener() {
                @Override
                public void onClicked(int index, BoomButton boomButton) {

                }

                @Override
                public void onBackgroundClick() {

                }

                @Override
                public void onBoomWillHide() {

                }

                @Override
                public void onBoomDidHide() {

                }

                @Override
                public void onBoomWillShow() {
                    // The shared App.Status fields are overwritten each time any row's menu starts
                    // to open. They therefore describe the last row opened.
                    App.Status.OpId = did;
                    App.Status.DocumentName = dn;
                    App.Status.Position = pos;
                }

                @Override
                public void onBoomDidShow() {

                }
            });

            bmb1.setButtonPlaceEnum(App.DocumentMenu.actionsEnum);
            bmb1.setPiecePlaceEnum(App.DocumentMenu.iconEnum);
            // Clearing first means the builders added below are the only ones on the button.
            bmb1.clearBuilders();
            int padPx = TOOLS.dpToPixels(10,context);
            if(bmb1.getPiecePlaceEnum() != null) {
                // The loop reads listeners, itemIcons and itemNames by the same index. Each array
                // needs at least pieceNumber() entries.
                for (int i = 0; i < bmb1.getPiecePlaceEnum().pieceNumber(); i++) {
                    bmb1.addBuilder(new TextOutsideCircleButton.Builder().listener(App.DocumentMenu.listeners[i])
                            .normalImageDrawable(new IconDrawable(context, App.DocumentMenu.itemIcons[i]).color(Color.WHITE).sizeDp(10))
                            .normalText(App.DocumentMenu.itemNames[i])
                            .imagePadding(new Rect(padPx, padPx, padPx, padPx)));
                }
            }
        }

        // The two background colours alternate, starting with the first one at position 0.
        if(position % 2 == 0){
            ((LinearLayout) view).setBackgroundColor(0xffe0e8f4);
        }else{
            ((LinearLayout) view).setBackgroundColor(0xfff2f2f2);
        }

        return view;
    }

}
