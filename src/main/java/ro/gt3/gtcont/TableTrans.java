/*
 * Turns raw row data from a JSON list into display text, and builds a footer of totals for each
 * list screen. Both public methods switch on the same screen names, such as "input_invoices",
 * "treasury_bankExtracts" and "reports_stock". rowTrans adds derived text fields to one row in
 * place, reading App.serverSettings for number prefixes and the primary currency. getFooterViews
 * walks the whole array, sums the raw numeric string fields (not the text rowTrans adds), and
 * turns each sum into a cell made by getTextView. The two public methods share no state, so they
 * can be called in either order.
 */
package ro.gt3.gtcont;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and has no fields, so nothing carries over between calls.
 */
public class TableTrans {


    /**
     * Mutates obj in place and returns that same instance; a name matching no case returns it
     * untouched. Any exception inside a case is printed and ends that case early, so fields put
     * before the failure stay on the row and later ones are never set.
     */
    public static  JSONObject rowTrans(String name,JSONObject obj)
    {
        try {
            switch(name)
            {
                case "input_invoices":
                    // getString throws when the key is absent and parseDouble throws on
                    // non-numeric text; both are caught at the bottom, so a bad total leaves the
                    // row with no derived fields. For total "100" and paid "40" the remaining 60
                    // goes through TOOLS.nf after the label; paid equal to or above total gives an
                    // empty remainingText.
                    Double total = Double.parseDouble(obj.getString("total"));
                    Double paid = Double.parseDouble(obj.getString("paid"));
                    if (total - paid > 0)
                        obj.put("remainingText","de plătit " + TOOLS.nf(total - paid));
                    else
                        obj.put("remainingText", "");
                    // Input invoices get no prefix, so dateAndNo and documentName both read just
                    // the number, " din ", then dateF.
                    String doc = "";
                    obj.put("dateAndNo",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("documentName",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("totalText",TOOLS.nf(total) + " " + obj.getString("currency"));
                    break;
                case "input_expeditions":
                    // total and doc are declared in the first case, but a switch shares one scope
                    // in Java, so each case reassigns them before use.
                    total = Double.parseDouble(obj.getString("value"));
                    doc = "";
                    obj.put("dateAndNo",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("documentName",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("totalText",TOOLS.nf(total) + " " + obj.getString("currency"));
                    break;
                case "output_invoices":
                    total = Double.parseDouble(obj.getString("total"));
                    Double collected = Double.parseDouble(obj.getString("collected"));
                    if (total - collected > 0)
                        obj.put("remainingText","de încasat " + TOOLS.nf(total - collected));
                    else
                        obj.put("remainingText", "");
                    doc = "";
                    // The prefix is added only when serverSettings has a "defines" object;
                    // optString yields an empty string for a missing key, so the number then
                    // stands alone. With prefix "P" and no "12" the text starts "P12 din ".
                    if (App.serverSettings.optJSONObject("defines") != null) {
                        doc = doc + App.serverSettings.optJSONObject("defines").optString("OUTPUT_INVOICE_PREFIX");
                    }
                    obj.put("dateAndNo",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("documentName",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("totalText",TOOLS.nf(total) + " " + obj.getString("currency"));
                    break;
                case "output_expeditions":
                    total = Double.parseDouble(obj.getString("value"));
                    doc = "";
                    if (App.serverSettings.optJSONObject("defines") != null) {
                        doc = doc + App.serverSettings.optJSONObject("defines").optString("OUTPUT_EXPEDITION_PREFIX");
                    }
                    obj.put("dateAndNo",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("documentName",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("totalText",TOOLS.nf(total) + " " + obj.getString("currency"));
                    break;
                case "treasury_cashPayments":
                    // optString is used here, so a missing value reaches TOOLS.nf as an empty
                    // string instead of throwing.
                    obj.put("totalText",TOOLS.nf(obj.optString("value")));
                    doc = "";
                    obj.put("dateAndNo",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    // Descriptions longer than 12 characters are cut to their first 12 plus "...",
                    // so a 20-character text becomes 15. A missing description reads as length 0
                    // and is left as is.
                    if (obj.optString("description").length() > 12)
                        obj.put("description", obj.optString("description").substring(0, 12) + "...");
                    break;
                case "treasury_cashCollections":
                    obj.put("totalText",TOOLS.nf(obj.optString("value")));
                    doc = "";
                    if (App.serverSettings.optJSONObject("defines") != null) {
                        doc = doc + App.serverSettings.optJSONObject("defines").optString("TREASURY_CASHCOLLECTION_PREFIX");
                    }
                    obj.put("dateAndNo",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    obj.put("documentName",doc + obj.getString("no") + " din " + obj.getString("dateF"));
                    if (obj.optString("description").length() > 12)
                        obj.put("description", obj.optString("description").substring(0, 12) + "...");
                    break;
                case "treasury_bankExtracts":
                    // equals compares the stored object with the String "0", so only the exact
                    // string "0" blanks the cell; a number or "0.00" falls to the else branch. get
                    // throws on a missing key, which ends the case.
                    if (obj.get("credit").equals("0"))
                        obj.put("creditText","");
                    else
                        obj.put("creditText","credit\n" + TOOLS.nf(obj.optString("credit")));
                    if (obj.get("debit").equals("0"))
                        obj.put("debitText","");
                    else
                        obj.put("debitText","debit\n" + TOOLS.nf(obj.optString("debit")));
                    // Bank extracts use a fixed "Nr. " lead instead of a server-defined prefix.
                    obj.put("dateAndNo","Nr. " + obj.getString("no") + " din " + obj.getString("dateF"));
                    break;
                case "partner_select":
                    // get values are joined by string concatenation, so a JSON null shows up as
                    // the text "null" in the address or contact.
                    obj.put("fullAddress",obj.get("address") + ", " + obj.get("locality") + ", " + obj.get("county"));
                    obj.put("fullContact",obj.get("contact") + "\n" + obj.get("phone") + " - " + obj.get("email"));
                    obj.put("cuiAndReg",obj.get("registerCode") + "\n" + obj.get("fiscalCode"));
                    break;
                case "parameters_partners":
                    obj.put("fullAddress",obj.get("address") + "\n" + obj.get("locality") + ", " + obj.get("county"));
                    obj.put("fullContact",obj.get("contact") + " - " + obj.get("phone") + " / " + obj.get("email"));
                    // The cast throws ClassCastException if type is not a string, which is caught.
                    // A type other than F, C or CF leaves typeText unset, while fullAddress and
                    // fullContact are already set and cuiAndReg is skipped only on an exception.
                    switch ((String)obj.get("type")) {
                        case "F":
                            obj.put("typeText","furnizor");
                            break;
                        case "C":
                            obj.put("typeText","client");
                            break;
                        case "CF":
                            obj.put("typeText","client/furnizor");
                            break;
                    }
                    obj.put("cuiAndReg",obj.get("registerCode") + " - " + obj.get("fiscalCode"));
                    break;
                case "parameters_currencies":
                    // Only the string "1" marks the primary currency; any other value shows the
                    // stored exchange rate after the label.
                    if (obj.get("primary").equals("1"))
                        obj.put("exchangeRateValue","monedă primară");
                    else
                        obj.put("exchangeRateValue","rată de schimb " + obj.get("exchangeRate"));
                    break;
                case "settings_sites":
                    // sellable and active are tested separately, so each gets its own text from
                    // the exact string "1".
                    if (obj.get("sellable").equals("1"))
                        obj.put("sellableText","vandabilă");
                    else
                        obj.put("sellableText","nevandabilă");
                    if (obj.get("active").equals("1"))
                        obj.put("activeText","activă");
                    else
                        obj.put("activeText","inactivă");
                    break;
                case "item_select":
                    // The alias goes in parentheses directly after the name with no space, so name
                    // "Bolt" and alias "M8" give "Bolt(M8)".
                    String fulln = (String)obj.get("name");
                    if (!obj.get("alias").equals(""))
                        fulln += "(" + obj.get("alias") + ")";
                    obj.put("itemFullName",fulln);
                    // code is always shown, and code1 to code5 each follow " / " only when
                    // non-empty. Code "A" with code1 "B" and the rest empty gives "coduri: A / B".
                    obj.put("codes", "coduri: " + obj.get("code") + (obj.get("code1").equals("") ? "" : " / " + obj.get("code1")) + (obj.get("code2").equals("") ? "" : " / " + obj.get("code2")) + (obj.get("code3").equals("") ? "" : " / " + obj.get("code3")) + (obj.get("code4").equals("") ? "" : " / " + obj.get("code4")) + (obj.get("code5").equals("") ? "" : " / " + obj.get("code5")));
                    obj.put("fullPrices","preț " + TOOLS.nf(obj.optString("sellPriceWithVat")) + ", tva " + TOOLS.nf(obj.optString("vat")) + "%");
                    // mu appears twice: as stored after the quantity, and lower-cased after the
                    // slash together with the lower-cased sellCurrency.
                    obj.put("fullStock","stoc " + TOOLS.nf(obj.optString("stock")) + " " + obj.get("mu") + " @ " + TOOLS.nf(obj.optString("stockPrice")) + " " + obj.get("sellCurrency").toString().toLowerCase() + "/" + obj.get("mu").toString().toLowerCase());
                    break;
                case "parameters_items":
                    // Same as item_select, except sellCurrency is normalised below before the
                    // stock text is built.
                    String fulln2 = (String)obj.get("name");
                    if (!obj.get("alias").equals(""))
                        fulln2 += "(" + obj.get("alias") + ")";
                    obj.put("itemFullName",fulln2);
                    obj.put("codes", "coduri: " + obj.get("code") + (obj.get("code1").equals("") ? "" : " / " + obj.get("code1")) + (obj.get("code2").equals("") ? "" : " / " + obj.get("code2")) + (obj.get("code3").equals("") ? "" : " / " + obj.get("code3")) + (obj.get("code4").equals("") ? "" : " / " + obj.get("code4")) + (obj.get("code5").equals("") ? "" : " / " + obj.get("code5")));
                    obj.put("fullPrices","preț " + TOOLS.nf(obj.optString("sellPriceWithVat")) + ", tva " + TOOLS.nf(obj.optString("vat")) + "%");
                    // A sellCurrency holding the text "null" is replaced with an empty string, so
                    // the stock line does not end in "null/".
                    if (obj.get("sellCurrency") == null || obj.get("sellCurrency").equals("null"))
                        obj.put("sellCurrency","");
                    obj.put("fullStock","stoc " + TOOLS.nf(obj.optString("stock")) + " " + obj.get("mu") + " @ " + TOOLS.nf(obj.optString("stockPrice")) + " " + obj.get("sellCurrency").toString().toLowerCase() + "/" + obj.get("mu").toString().toLowerCase());
                    break;
                case "reports_stock":
                    // Stock rows show the server's own value; unlike daily sales, nothing is
                    // recomputed here.
                    obj.put("quantityText","cantitate: " + TOOLS.nf(obj.optString("quantity")));
                    obj.put("priceText","pret / " + obj.optString("itemMu") + ": " + TOOLS.nf(obj.optString("price")));
                    obj.put("valueText","valoare: " + TOOLS.nf(obj.optString("value")));
                    obj.put("codeText","cod: " + obj.optString("itemCode"));
                    break;
                case "reports_dailyCashSales":
                    // value stays 0 if quantity or price will not parse, and the text fields below
                    // are still set. For quantity 3 and price 0.333 the product 0.999 times 100
                    // rounds to 100, giving 1.0.
                    double value = 0;
                    try {
                        value = Math.round(Double.parseDouble(obj.optString("quantity")) * Double.parseDouble(obj.optString("price")) * 100) / 100d;
                    }
                    catch (Exception ex) {

                    }
                    obj.put("quantityText","cantitate: " + TOOLS.nf(obj.optString("quantity")));
                    obj.put("priceText","pret / " + obj.optString("itemMu") + ": " + TOOLS.nf(obj.optString("price")));
                    obj.put("valueText","valoare: " + TOOLS.nf(value));
                    obj.put("codeText","cod: " + obj.optString("itemCode"));
                    obj.put("receiptNo","bon nr. " + obj.optString("no"));
                    break;
                case "complex_operations_row":
                    // All three inputs come from getString and must parse, or nothing below is
                    // set. For quantity 2, price 10 and vatRate 25, value is 20.0 and valueWithVat
                    // is 25.0.
                    Double quantity = Double.parseDouble(obj.getString("quantity"));
                    Double price = Double.parseDouble(obj.getString("price"));
                    Double vatRate = Double.parseDouble(obj.getString("vatRate"));
                    Double priceWithVat = price * (1 + vatRate / 100);
                    Double value1 = price * quantity;
                    Double valueWithVat = value1 * (1 + vatRate / 100);
                    // The computed amounts are written back as Double.toString strings, for
                    // example "20.0", matching the string form of the other numeric fields.
                    obj.put("value", Double.toString(value1));
                    obj.put("valueWithVat", Double.toString(valueWithVat));
                    obj.put("quantityText", "cantitate: " + TOOLS.nf(quantity));
                    obj.put("priceText", "preț: " + TOOLS.nf(price));
                    obj.put("valueText", "valoare: " + TOOLS.nf(value1));
                    obj.put("valueWithVatText", "val. cu TVA: " + TOOLS.nf(valueWithVat));
                    switch(obj.optJSONObject("itemProperties").optString("type"))
                    {
                        case "F":
                            obj.put("itemType", "flotă");
                            break;
                        case "U":
                            obj.put("itemType", "serie unică");
                            break;
                        case "S":
                            obj.put("itemType", "serviciu");
                            break;
                        case "I":
                            obj.put("itemType", "marfă");
                            break;
                    }
                    break;
                case "fast_invoicing_row":
                    // This case reads text fields already on the row (itemType, totalText,
                    // quantityText, priceWithVatText), none of which rowTrans sets for this name.
                    // Item type "marfă" with itemCode "X1" gives "marfă - cod X1".
                    String itemType= obj.optString("itemType");
                    if (!obj.optString("itemCode").equals("")) {
                        itemType += " - cod " + obj.optString("itemCode");
                    }
                    obj.put("typeMuCode", itemType);
                    // opt returns null for a missing key, so an absent totalText or vatRate prints
                    // as "null" instead of throwing.
                    String total1 = "total: " + obj.opt("totalText") + ", tva " + obj.opt("vatRate") + "%";
                    obj.put("totalVat", total1);
                    // get throws if quantityText, itemMu or priceWithVatText is missing. A missing
                    // primaryCurrency object throws when optString is called on it. Either way
                    // quantityPrice is not set, but typeMuCode and totalVat already are.
                    String quantityPrice = obj.get("quantityText") + " " +
                            obj.get("itemMu") + " @ " +
                            obj.get("priceWithVatText") + " " +
                            App.serverSettings.optJSONObject("primaryCurrency").optString("name");
                    obj.put("quantityPrice", quantityPrice);
                    break;
            }
        } catch (Exception ex) {
            // The stack trace is only printed; the caller still receives the row with whatever
            // fields were set before the failure.
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds one footer cell: wrap-content size, an 8dp right margin between cells, 2dp right
     * padding, and 14sp text in an opaque light colour given as ARGB 0xffeeeeee, aligned right and
     * centred vertically.
     */
    private static TextView getTextView(Context ctx, String text)
    {
        TextView tv = new TextView(ctx);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(0, 0, TOOLS.dpToPixels(8f, ctx), 0);
        tv.setLayoutParams(tvParams);
        tv.setPadding(0, 0, TOOLS.dpToPixels(2f, ctx), 0);
        tv.setText(text);
        tv.setTextColor(0xffeeeeee);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        return tv;
    }

    /**
     * Builds a new layout on every call and does not attach it. When data is null it comes back
     * visible, unpadded and empty. Otherwise it gets padding, a background and one cell per summed
     * figure for the module, and it is hidden if no cell was added.
     */
    public static LinearLayout getFooterViews(String module, JSONArray data, Context ctx)
    {
        LinearLayout ll = new LinearLayout(ctx);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.removeAllViews();
        ll.setVisibility(View.VISIBLE);
        if (null != data) {
            ll.setPadding(
                    TOOLS.dpToPixels(12f, ctx),
                    TOOLS.dpToPixels(8f, ctx),
                    TOOLS.dpToPixels(12f, ctx),
                    TOOLS.dpToPixels(8f, ctx));
            ll.setBackgroundColor(ctx.getResources().getColor(R.color.gray2));
            double value = 0;
            double value1 = 0;
            // Totals are keyed by currency. HashMap iteration order is unspecified, so the order
            // of currency cells in the footer is not fixed.
            HashMap<String, Double> values = new HashMap<>();
            HashMap<String, Double> toPay = new HashMap<>();
            TextView tv;
            Iterator<Map.Entry<String, Double>> it;
            String curr;
            Double val;
            switch (module) {
                case "input_invoices":
                    // A row whose fields are missing or not numeric is skipped by the per-row
                    // catch. Both parses run before either put, so such a row is left out of both
                    // maps together. Rows EUR 100/40, EUR 50/50 and RON 200/0 give totals EUR 150
                    // and RON 200, and to-pay EUR 60 and RON 200.
                    for (int i = 0; i < data.length(); i++)
                    {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            String currency = obj.getString("currency");
                            double currencyTotal = 0;
                            double currencyToPay = 0;
                            if (values.containsKey(currency))
                                currencyTotal = values.get(currency);
                            if (toPay.containsKey(currency))
                                currencyToPay = toPay.get(currency);
                            currencyTotal += Double.parseDouble(obj.getString("total"));
                            currencyToPay += Double.parseDouble(obj.getString("total")) - Double.parseDouble(obj.getString("paid"));
                            values.put(currency, currencyTotal);
                            toPay.put(currency, currencyToPay);
                        }
                        catch(Exception ex) {

                        }
                    }
                    it = values.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, Double> pair = it.next();
                        curr = pair.getKey();
                        val = pair.getValue();
                        // Each cell puts the label and currency on the first line and the amount
                        // on the second; the two trailing spaces pad both lines.
                        tv = getTextView(ctx,"total " + curr + "  \n" + TOOLS.nf(val) + "  ");
                        ll.addView(tv);
                        // Each entry is removed after its cell is added, so the maps are empty
                        // when the loop ends. Every total cell comes before every to-pay cell.
                        it.remove();
                    }
                    it = toPay.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, Double> pair = it.next();
                        curr = pair.getKey();
                        val = pair.getValue();
                        tv = getTextView(ctx,"de plată " + curr + "  \n" + TOOLS.nf(val) + "  ");
                        ll.addView(tv);
                        it.remove();
                    }
                    break;
                case "output_invoices":
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            String currency = obj.getString("currency");
                            double currencyTotal = 0;
                            double currencyToPay = 0;
                            if (values.containsKey(currency))
                                currencyTotal = values.get(currency);
                            if (toPay.containsKey(currency))
                                currencyToPay = toPay.get(currency);
                            currencyTotal += Double.parseDouble(obj.getString("total"));
                            // The per-row difference uses collected. Unlike rowTrans, which blanks
                            // the remainder when nothing is left, every difference is summed here,
                            // so a row collected above its total lowers the amount shown.
                            currencyToPay += Double.parseDouble(obj.getString("total")) - Double.parseDouble(obj.getString("collected"));
                            values.put(currency, currencyTotal);
                            toPay.put(currency, currencyToPay);
                        }
                        catch(Exception ex) {

                        }
                    }
                    it = values.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, Double> pair = it.next();
                        curr = pair.getKey();
                        val = pair.getValue();
                        tv = getTextView(ctx,"total " + curr + "  \n" + TOOLS.nf(val) + "  ");
                        ll.addView(tv);
                        it.remove();
                    }
                    it = toPay.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, Double> pair = it.next();
                        curr = pair.getKey();
                        val = pair.getValue();
                        tv = getTextView(ctx,"de încasat " + curr + "  \n" + TOOLS.nf(val) + "  ");
                        ll.addView(tv);
                        it.remove();
                    }
                    break;
                case "input_expeditions":
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            // Expeditions sum only value per currency, giving one cell per
                            // currency.
                            String currency = obj.getString("currency");
                            double currencyTotal = 0;
                            if (values.containsKey(currency))
                                currencyTotal = values.get(currency);
                            currencyTotal += Double.parseDouble(obj.getString("value"));
                            values.put(currency, currencyTotal);
                        }
                        catch(Exception ex) {

                        }
                    }
                    it = values.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, Double> pair = it.next();
                        curr = pair.getKey();
                        val = pair.getValue();
                        tv = getTextView(ctx,"total " + curr + "  \n" + TOOLS.nf(val) + "  ");
                        ll.addView(tv);
                        it.remove();
                    }
                    break;
                case "output_expeditions":
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            String currency = obj.getString("currency");
                            double currencyTotal = 0;
                            if (values.containsKey(currency))
                                currencyTotal = values.get(currency);
                            currencyTotal += Double.parseDouble(obj.getString("value"));
                            values.put(currency, currencyTotal);
                        }
                        catch(Exception ex) {

                        }
                    }
                    it = values.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<String, Double> pair = it.next();
                        curr = pair.getKey();
                        val = pair.getValue();
                        tv = getTextView(ctx,"total " + curr + "  \n" + TOOLS.nf(val) + "  ");
                        ll.addView(tv);
                        it.remove();
                    }
                    break;
                case "treasury_cashPayments":
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            // Each value is rounded to two decimals before it is added, so "2.499"
                            // adds 2.5. The cell is added even for an empty array, showing
                            // TOOLS.nf of 0.
                            value1 += Math.round(Double.parseDouble(obj.getString("value")) * 100) / 100d;
                        }
                        catch(Exception ex) {

                        }
                    }
                    tv = getTextView(ctx,"total plăți  \n" + TOOLS.nf(value1) + "  ");
                    ll.addView(tv);
                    break;
                case "treasury_cashCollections":
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            // Same rounding as payments, with one total for all rows and no split
                            // by currency.
                            value1 += Math.round(Double.parseDouble(obj.getString("value")) * 100) / 100d;
                        }
                        catch(Exception ex) {

                        }
                    }
                    tv = getTextView(ctx,"total încasări  \n" + TOOLS.nf(value1) + "  ");
                    ll.addView(tv);
                    break;
                case "treasury_bankExtracts":
                    // value1 collects debit and value2 collects credit. The credit cell is added
                    // first, and a row is partly summed if its debit parses but its credit does
                    // not.
                    double value2 = 0;
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            value1 += Math.round(Double.parseDouble(obj.getString("debit")) * 100) / 100d;
                            value2 += Math.round(Double.parseDouble(obj.getString("credit")) * 100) / 100d;
                        }
                        catch(Exception ex) {

                        }
                    }
                    tv = getTextView(ctx,"credit  \n" + TOOLS.nf(value2) + "  ");
                    ll.addView(tv);
                    tv = getTextView(ctx,"debit  \n" + TOOLS.nf(value1) + "  ");
                    ll.addView(tv);
                    break;
                case "reports_stock":
                    // quantity is added before value is parsed, so a row with a good quantity but
                    // a bad value still counts in the quantity total.
                    double quantity = 0;
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            quantity += Math.round(Double.parseDouble(obj.getString("quantity")) * 100) / 100d;
                            value += Math.round(Double.parseDouble(obj.getString("value")) * 100) / 100d;
                        }
                        catch(Exception ex) {

                        }
                    }
                    tv = getTextView(ctx,"total cantitate  \n" + TOOLS.nf(quantity) + "  ");
                    ll.addView(tv);
                    tv = getTextView(ctx,"valoare stoc  \n" + TOOLS.nf(value) + "  ");
                    ll.addView(tv);
                    break;
                case "reports_dailyCashSales":
                    // quantity is reused from the previous case and reset here. The row value is
                    // recomputed from quantity times price, as in rowTrans, instead of being read
                    // from the row.
                    quantity = 0;
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject obj = (JSONObject) data.get(i);
                            // value1 is reset for every row, so a row whose product fails adds 0
                            // instead of the previous row's amount.
                            value1 = 0;
                            try {
                                value1 = Math.round(
                                        Double.parseDouble(obj.optString("quantity")) *
                                                Double.parseDouble(obj.optString("price")) *
                                                100) / 100d;
                            }
                            catch (Exception ex) {

                            }
                            // getString throws on a missing quantity, which skips the row through
                            // the outer catch. A bad price alone only zeroes the row's value while
                            // its quantity is still counted.
                            quantity += Math.round(Double.parseDouble(obj.getString("quantity")) * 100) / 100d;
                            value += value1;
                        }
                        catch(Exception ex) {

                        }
                    }
                    tv = getTextView(ctx,"total cantitate  \n" + TOOLS.nf(quantity) + "  ");
                    ll.addView(tv);
                    tv = getTextView(ctx,"valoare  \n" + TOOLS.nf(value) + "  ");
                    ll.addView(tv);
                    break;
            }
            // Hides the footer when no cell was added, which happens for an unknown module or for
            // the invoice and expedition cases when no row could be summed.
            if (ll.getChildCount() == 0)
                ll.setVisibility(View.GONE);
        }
        return ll;
    }
}
