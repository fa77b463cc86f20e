/*
 * Backs the fast invoicing list: each JSON row in source is drawn through a row layout whose
 * labels are filled by matching their content description to a row key. Each row also gets a
 * two-button menu to edit or delete it. Net value, VAT and grand total are recomputed from source
 * whenever the array is replaced, appended to or shrunk. They are written to footer views of the
 * hosting FastInvoicingActivity, which the context must be, since it is cast to that class.
 * Editing copies a row back into the activity's input fields and removes it from the list.
 */
package ro.gt3.gtcont;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.OnBoomListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastInvoicingItemsAdapter extends BaseAdapter {

    private Context context;

    /**
     * Rows shown by the list, in display order. setDataSource and removeFromArray replace the
     * reference, so after a removal the array a caller passed in no longer matches what is shown.
     */
    private JSONArray source;

    /**
     * Grand total formatted by TOOLS.nf and refreshed by updateTotals; it falls back to "0" when
     * any row cannot be summed.
     */
    public String total = "0";

    public FastInvoicingItemsAdapter(Context ctx) {
        context = ctx;
        source = new JSONArray();
    }

    /**
     * Keeps the caller's array itself and recomputes the footers. It does not call
     * notifyDataSetChanged, so a list already bound to this adapter must be refreshed by the
     * caller.
     */
    public void setDataSource(JSONArray jar) {
        source = jar;
        updateTotals();
    }

    /**
     * Returns null when the index is out of range, because the JSONException is swallowed; a
     * caller must check for null.
     */
    public JSONObject getData (int position) {
        JSONObject result = null;
        try {
            result = (JSONObject)source.get(position);
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public int getCount() {
        return source.length();
    }

    @Override
    public Object getItem(int i) {
        Object out = null;
        try {
            out = source.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        JSONObject data;
        try {
            data = (JSONObject)source.get(position);
            // The row is passed through TableTrans.rowTrans for display. Any failure, including a
            // bad index or a non-object entry, leaves an empty object, so every bound label is
            // blanked instead of the bind failing.
            data = TableTrans.rowTrans("fast_invoicing_row", data);
        } catch (Exception e) {
            data = new JSONObject();
        }

        // Inflate layout
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.listview_row_fast_invoicing, parent, false);
        }

        // Go through all elements and fill the values from given data row
            View child;
            View subchild;
            View subsubchild;
            String key;

            // labels carry their data key in the content description
            int childcount = ((LinearLayout)convertView).getChildCount();

            // Walks up to three levels: direct children, the children of nested LinearLayouts, and
            // one level below that. Any view at these levels with a content description must be a
            // TextView; it shows data[key], or an empty string when the key is absent.
            for(int i = 0; i < childcount; i++) {

                child = ((LinearLayout)convertView).getChildAt(i);

                // The exact class name test means subclasses of LinearLayout are treated as leaves
                // and are not descended into.
                if(child.getClass().getName().equals("android.widget.LinearLayout")) {

                    int subchildcount = ((LinearLayout)child).getChildCount();

                    for (int j = 0; j < subchildcount; j++) {

                        subchild = ((LinearLayout) child).getChildAt(j);

                        if(subchild.getClass().getName().equals("android.widget.LinearLayout")) {

                            int subsubchildcount = ((LinearLayout) subchild).getChildCount();

                            // Layouts nested deeper than this level are not visited, so labels
                            // inside them stay unfilled.
                            for (int k = 0; k < subsubchildcount; k++) {
                                subsubchild = ((LinearLayout) subchild).getChildAt(k);

                                if (subsubchild.getContentDescription() != null) {
                                    key = subsubchild.getContentDescription().toString();
                                    try {
                                        ((TextView) subsubchild).setText(data.getString(key));
                                    } catch (JSONException e) {
                                        ((TextView) subsubchild).setText("");
                                    }
                                }
                            }
                        } else if (subchild.getContentDescription() != null) {
                            key = subchild.getContentDescription().toString();
                            try {
                                ((TextView) subchild).setText(data.getString(key));
                            } catch (JSONException e) {
                                ((TextView) subchild).setText("");
                            }
                        }
                    }
                } else if (child.getContentDescription() != null) {
                    key = child.getContentDescription().toString();
                    try {
                        ((TextView) child).setText(data.getString(key));
                    } catch (JSONException e) {
                        ((TextView) child).setText("");
                    }
                }
            }

            int color = -1;
            // add a interleaved back color
            if (position % 2 == 0) {
                color = 0xffe0e8f4;
            } else {
                color = 0xfff2f2f2;
            }
        ((LinearLayout)convertView).setBackgroundColor(color);

        // prepare adding the 2 btns for each record
        BoomMenuButton bmb1 = (BoomMenuButton) convertView.findViewById(R.id.bmb1);

        // The edit/delete menu is hidden when App.Status.OpMode is 2 and shown otherwise. Both
        // branches are needed because a recycled row keeps the visibility from its last bind.
        if (App.Status.OpMode == 2) {
            bmb1.setVisibility(View.GONE);
        } else {
            bmb1.setVisibility(View.VISIBLE);
        }


        // Every callback is empty; the actions are carried by each button's own listener below.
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

            }

            @Override
            public void onBoomDidShow() {

            }

        });

        // Two buttons in a two-dot piece layout, matching the two builders added below.
        bmb1.setButtonPlaceEnum(ButtonPlaceEnum.SC_2_1);
        bmb1.setPiecePlaceEnum(PiecePlaceEnum.DOT_2_1);

        // A recycled row already holds builders from its previous bind. Clearing first keeps the
        // menu at exactly two buttons.
        bmb1.clearBuilders();

        int padPx = TOOLS.dpToPixels(10, context);

        OnBMClickListener modListener = null;

        try {
            // Edit uses the position captured when this row was bound. It loads the row's name,
            // id, type, code, unit, quantity and VAT into the activity's fields, keyed by name in
            // allTextViews.
            modListener = new OnBMClickListener() {
                @Override
                public void onBoomButtonClick(int index) {
                    JSONObject data = source.optJSONObject(position);

                    ((FastInvoicingActivity) context).allTextViews.get("item_name").setText(data.optString("itemName"));
                    if (data.has("itemId")) {
                        ((FastInvoicingActivity) context).allTextViews.get("item_name").setTag(data.optString("itemId"));
                    }
                    ((FastInvoicingActivity) context).allTextViews.get("item_type").setText(data.optString("itemType"));
                    ((FastInvoicingActivity) context).allTextViews.get("item_code").setText(data.optString("itemCode"));
                    ((FastInvoicingActivity) context).allTextViews.get("item_mu").setText(data.optString("itemMu"));
                    ((FastInvoicingActivity) context).allTextViews.get("item_mu").setTag(data.optString("itemMuId"));
                    ((FastInvoicingActivity) context).allTextViews.get("item_quantity").setText(data.optString("quantity"));
                    ((FastInvoicingActivity) context).allTextViews.get("item_vat").setText(data.optString("itemVat"));

                    // When the VAT label contains "inclus", the VAT-inclusive price goes into the
                    // price field; otherwise the net price does.
                    if (data.optString("itemVat").contains("inclus")) {
                        ((FastInvoicingActivity) context).allTextViews.get("item_price").setText(data.optString("priceWithVat"));
                    } else {
                        ((FastInvoicingActivity) context).allTextViews.get("item_price").setText(data.optString("price"));
                    }

                    // The row leaves the list as it is loaded for editing. removeFromArray
                    // refreshes the footers, and notifyDataSetChanged redraws the rows with their
                    // new positions.
                    removeFromArray(position);
                    notifyDataSetChanged();
                }
            };
        } catch (Exception e) {
        }

        bmb1.addBuilder(
            new TextOutsideCircleButton.Builder()
                        .listener(
                                modListener
                        )
                        .normalImageDrawable(
                                new IconDrawable(
                                        context,
                                        IoniconsIcons.ion_ios_compose_outline
                                )
                                .color(
                                        Color.WHITE
                                )
                                .sizeDp(
                                        10
                                )
                        )
                        .normalText(
                                "Modifică"
                        )
                        .imagePadding(
                                new Rect(
                                        padPx,
                                        padPx,
                                        padPx, padPx
                                )
                        )
        );
        bmb1.addBuilder(
            new TextOutsideCircleButton    .Builder()
                        .listener(
                                new OnBMClickListener() {
                                    @Override
                                    public void onBoomButtonClick(int index) {
                                        // Deletion waits for a confirmation dialog. Only the
                                        // positive button removes the row; no handler is set for
                                        // the negative one.
                                        new MaterialDialog.Builder(context)
                                                .title("Facturare rapidă")
                                                .content("Ștergeți această poziție?")
                                                .positiveText("Da")
                                                .negativeText("Nu")
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog,
                                                                        @NonNull DialogAction which) {
                                                        // Uses the same bind-time position as edit, then
                                                        // redraws so the rows after it rebind with shifted
                                                        // positions.
                                                        removeFromArray(position);
                                                        notifyDataSetChanged();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                        )
                        .normalImageDrawable(
                                new IconDrawable(
                                        context,
                                        IoniconsIcons.ion_ios_trash_outline
                                )
                                .color(
                                        Color.WHITE
                                )
                                .sizeDp(
                                        10
                                )
                        )
                        .normalText(
                                "Șterge"
                        )
                        .imagePadding(
                                new Rect(
                                        padPx,
                                        padPx,
                                        padPx, padPx
                                )
                        )
        );

        return convertView;
    }

    /**
     * Sums every row of source and writes net value, VAT and grand total to the activity's footer
     * views, then stores the formatted grand total in the total field. An empty source shows zero
     * in all three.
     */
    void updateTotals() {
        TextView valuef = ((FastInvoicingActivity)context).footerValue;
        TextView vatf = ((FastInvoicingActivity)context).footerVat;
        TextView totalf = ((FastInvoicingActivity)context).footerTotal;

        JSONObject position;
        double value = 0;
        double vat = 0;
        double total = 0;

        double lineTotal = 0;
        double lineValue = 0;

        try {
            for (int i = 0; i < source.length(); i++) {
                position = (JSONObject) source.get(i);

                // Rows without a total are passed through TableTrans.rowTrans first. The total is
                // then read from the row itself, so if it is still missing, getString throws and
                // the whole pass ends in the catch.
                if (!position.has("total")) {
                    TableTrans.rowTrans("fast_invoicing_row", position);
                }

                // the line total is with VAT, the line value without
                lineTotal = Double.parseDouble(position.getString("total"));
                // Works the net value back out of the VAT-inclusive total. With total 119 and
                // vatRate 19, the value is 119 / 1.19 = 100 and the VAT is 19. Both fields are
                // read as strings and parsed.
                lineValue = lineTotal / (1 + Double.parseDouble(position.getString("vatRate"))/100);
                value = value + lineValue;
                vat = vat + lineTotal - lineValue;

                total = total + lineTotal;
            }
            // Footers are written only after every row has summed. On failure they keep their
            // earlier text while total drops to "0".
            valuef.setText("valoare " + TOOLS.nf(value));
            vatf.setText("tva " + TOOLS.nf(vat));
            totalf.setText("total " + TOOLS.nf(total));
            this.total = TOOLS.nf(total);
        } catch (Exception e) {
            e.printStackTrace();
            this.total = "0";
        }
    }

    /**
     * Appends to the held array, which a caller who passed it to setDataSource also sees, then
     * redraws and recomputes the footers.
     */
    public void add(JSONObject record) {
        source.put(record);
        notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Builds a new array with every row except index, so the rows after it shift down by one; an
     * out-of-range index copies all rows. It recomputes the footers but leaves
     * notifyDataSetChanged to the caller.
     */
    private void removeFromArray(int index) {
        JSONArray output = new JSONArray();
        int len = source.length();

        for (int i = 0; i < len; i++ ) {
            if (i != index) {
                try {
                    output.put(source.get(i));
                } catch (JSONException e) {
                    // Reading an index below length is not expected to fail, so a JSONException is
                    // rethrown unchecked instead of dropping a row silently.
                    throw new RuntimeException(e);
                }
            }
        }
        source = output;
        updateTotals();
    }

}
