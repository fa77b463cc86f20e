/*
 * Drives documents with positions end to end: each test signs in, opens a module from the drawer,
 * then creates, views or modifies a document in ComplexOperationsActivity, and checks both the
 * screen and what the server's store holds. Header fields are found by their contentDescription
 * through describedField. Pickers are followed as started activities, and their results are handed
 * back with returnResult. Positions go in through the item picker and the + button. Saving goes
 * through a confirmation box, after which the document finishes and MainActivity reloads its list;
 * the helpers wait on the main looper so that each step sees the previous HTTP answer.
 */
package ro.gt3.gtcont;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import accountingserver.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents with positions, edited in ComplexOperationsActivity and reached from MainActivity. */
public class DocumentsTest extends AppTestBase {
    /**
     * The one message the app shows when the number, date, partner or positions are missing;
     * saveRefused looks for it inside the latest dialog's text.
     */
    private static final String INCOMPLETE = "Trebuie să completați cel puțin numărul, data, partenerul și pozițiile documentului!";

    @Test
    public void addOutputInvoiceWithTwoPositions() {
        MainActivity main = signIn();
        // Drawer group 3, child 0 lists the output invoices; the store holds three seeded ones, so
        // the new document is offered number 4.
        openMenu(main, 3, 0);
        ComplexOperationsActivity doc = fab(main);
        assertEquals("4", text(doc, "no"));
        assertEquals(LocalDate.now().format(DMY), text(doc, "date"));

        // Each pick starts the picker activity, taps the row and returns its result, which puts
        // the chosen name in the field's text.
        pick(doc, "partner_id", SelectPartnerActivity.class, R.id.lvPartners, "Beta Comerț SRL");
        pick(doc, "currencyId", SelectCurrencyActivity.class, R.id.list, "EUR");
        pick(doc, "delegateId", SelectDelegateActivity.class, R.id.list, "Andrei Pop");
        String due = LocalDate.now().plusDays(10).format(DMY);
        pickDate(doc, "dueDate", LocalDate.now().plusDays(10));
        // The rc field opens a list dialog rather than an activity, so chooseItem answers it.
        describedField(doc, "rc").performClick();
        chooseItem("cu taxare inversă");
        assertEquals("Beta Comerț SRL\nEUR\nAndrei Pop\n" + due + "\ncu taxare inversă",
                text(doc, "partner_id") + "\n" + text(doc, "currencyId") + "\n" + text(doc, "delegateId")
                        + "\n" + text(doc, "dueDate") + "\n" + text(doc, "rc"));

        addPosition(doc, "Cafea boabe 1kg", "2", null);           // the picker's price with VAT: 59.95, VAT 9
        addPosition(doc, "Hârtie copiator A4", "2", null);        // 29.99, VAT 19
        addPosition(doc, "Transport marfă", "10", null);
        // Rows keep the order they were added in, so row 2 is the transport position; deleting it
        // leaves coffee and paper.
        positionMenu(doc, 2, "Șterge");
        // 2 x 55.00 + 2 x 25.2017 = 160.40 net, 9.90 + 9.58 VAT
        assertEquals("2 articole|valoare 160.40|tva 19.48|total 179.88", footers(doc));

        positionMenu(doc, 0, "Modifică");                         // the position goes back to the entry fields
        assertEquals("Cafea boabe 1kg|2|59.95|9", text(doc, "itemName") + "|" + text(doc, "quantity") + "|"
                + text(doc, "price") + "|" + text(doc, "vat"));
        ((EditText) describedField(doc, "quantity")).setText("4");
        // Tapping + with the edited fields adds the position back as a new last row.
        doc.findViewById(R.id.addItem).performClick();
        shadowOf(getMainLooper()).idle();
        // The modified coffee row now comes after the paper row, not in its old place.
        assertEquals("Hârtie copiator A4\nCafea boabe 1kg", positionNames(doc));
        String modified = screenText(positionsList(doc).getAdapter().getView(1, null, positionsList(doc)));
        // 4 x 59.95 = 239.80 with VAT, from the price with VAT kept in the entry field.
        assertTrue(modified, modified.contains("cantitate: 4.00") && modified.contains("val. cu TVA: 239.80"));
        // Net 4 x 55.00 + 2 x 25.2017 = 220.00 + 50.40 = 270.40, VAT 19.80 + 9.58 = 29.38, total
        // 299.78.
        assertEquals("2 articole|valoare 270.40|tva 29.38|total 299.78", footers(doc));

        save(main, doc);
        Store.Rec stored = onlyNew("output_invoices", 3);
        // The pickers' choices reach the store as ids, not as the names shown, while the due date
        // keeps the dd-MM-yyyy form.
        assertEquals("4|2|2|2|" + due + "|1", stored.get("no") + "|" + stored.get("partnerId") + "|" + stored.get("currencyId")
                + "|" + stored.get("delegateId") + "|" + stored.get("dueDate") + "|" + stored.get("rc"));
        // Prices are stored net: 59.95 with 9% VAT becomes 55.0 and 29.99 with 19% becomes
        // 25.2017; quantity 4 is the edited one.
        assertEquals("1 x 4.0 @ 55.0 9%, 3 x 2.0 @ 25.2017 19%", positions(stored));
        // totals()[2] is the stored total with VAT, checked against the footer's 299.78.
        assertEquals(299.78, server.store.totals(stored)[2], 0.001);
        String list = screenText(mainList(main));
        // After the save, the reloaded list shows the new document's row with its date, partner,
        // total and currency.
        assertTrue(list, list.contains("GTF4 din " + LocalDate.now().format(DMY) + "\nBeta Comerț SRL\n299.78 EUR"));
    }

    @Test
    public void addInputDeliveryNoteWithPricesWithoutVat() {
        MainActivity main = signIn();
        // Drawer group 2, child 1 is the input module whose documents the store keeps under
        // input_expeditions.
        openMenu(main, 2, 1);
        ComplexOperationsActivity doc = fab(main);
        // Here prices are typed without VAT, so the VAT and due date fields are hidden and the
        // price hint reads "preț".
        assertEquals(View.GONE, describedField(doc, "vat").getVisibility());
        assertEquals(View.GONE, describedField(doc, "dueDate").getVisibility());
        assertEquals("preț", describedField(doc, "price").getHint().toString());

        ((EditText) describedField(doc, "no")).setText("AV-503");
        pick(doc, "partner_id", SelectPartnerActivity.class, R.id.lvPartners, "Gamma Trade SA");
        // A typed price replaces the picker's: 10 x 41.50 + 20 x 18.25 = 415.00 + 365.00 = 780.00,
        // with no VAT added.
        addPosition(doc, "Cafea boabe 1kg", "10", "41.50");
        addPosition(doc, "Hârtie copiator A4", "20", "18.25");
        assertEquals("2 articole|valoare 780.00|tva 0.00|total 780.00", footers(doc));
        View row = positionsList(doc).getAdapter().getView(0, null, positionsList(doc));
        // Each row hides its price-with-VAT line as well.
        assertEquals(View.GONE, row.findViewById(R.id.priceWithVat).getVisibility());

        save(main, doc);
        Store.Rec stored = onlyNew("input_expeditions", 2);
        assertEquals("AV-503|3", stored.get("no") + "|" + stored.get("partnerId"));
        // Both positions are stored at 0% VAT with the typed net prices.
        assertEquals("1 x 10.0 @ 41.5 0%, 3 x 20.0 @ 18.25 0%", positions(stored));
        String list = screenText(mainList(main));
        // The list shows the typed number and RON, because no currency was picked.
        assertTrue(list, list.contains("AV-503 din " + LocalDate.now().format(DMY) + "\nGamma Trade SA\n780.00 RON"));
    }

    @Test
    public void viewSavedInvoiceShowsHeaderAndPositionsReadOnly() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);
        // A plain tap on a row, not a long press, opens the document for viewing.
        tapListRow(mainList(main), "GTF3 din");
        ComplexOperationsActivity doc = follow(main, ComplexOperationsActivity.class);
        // The header and positions arrive after the activity starts, so the wait is on the
        // positions adapter.
        waitUntil("the document", () -> positionsList(doc).getAdapter().getCount() > 0);

        assertEquals("VIZUALIZARE DOCUMENT", ((TextView) doc.findViewById(R.id.opTitle)).getText().toString());
        assertEquals("3|" + LocalDate.now().format(DMY) + "|Beta Comerț SRL|" + LocalDate.now().plusDays(5).format(DMY)
                        + "|RON|ordin de plată",
                text(doc, "no") + "|" + text(doc, "date") + "|" + text(doc, "partner_id") + "|" + text(doc, "dueDate")
                        + "|" + text(doc, "currencyId") + "|" + text(doc, "paymentText"));
        ListView positions = positionsList(doc);
        // 120 x 3.00 = 360.00 net, or 428.40 with 19% VAT.
        assertEquals("Transport marfă\nserviciu\ncantitate: 120.00\npreț: 3.00\nvaloare: 360.00\nval. cu TVA: 428.40\n",
                screenText(positions.getAdapter().getView(0, null, positions)));
        // 2 x 55.00 = 110.00 net, or 119.90 with 9% VAT; the footer adds 360.00 + 110.00 = 470.00
        // net and 68.40 + 9.90 = 78.30 VAT.
        assertEquals("Cafea boabe 1kg\nmarfă\ncantitate: 2.00\npreț: 55.00\nvaloare: 110.00\nval. cu TVA: 119.90\n",
                screenText(positions.getAdapter().getView(1, null, positions)));
        assertEquals("2 articole|valoare 470.00|tva 78.30|total 548.30", footers(doc));

        // read-only: no save, no position entry, no position menu, and header taps open nothing
        for (int id : new int[]{R.id.saveDocument, R.id.addItem, R.id.itemName, R.id.quantity, R.id.price, R.id.vat})
            assertEquals(View.GONE, doc.findViewById(id).getVisibility());
        // Each row's menu button is hidden too.
        for (int i = 0; i < 2; i++)
            assertEquals(View.GONE, positions.getAdapter().getView(i, null, positions).findViewById(R.id.bmb1).getVisibility());
        while (shadowOf(doc).getNextStartedActivity() != null) ;  // what was started before the taps
        // Every header field must be unfocusable, and a click on it must neither start a picker
        // nor show a dialog; both are checked once, after all the clicks.
        for (String key : new String[]{"no", "date", "partner_id", "dueDate", "currencyId", "rc", "delegateId"}) {
            assertFalse(key, describedField(doc, key).isFocusable());
            describedField(doc, key).performClick();
        }
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(doc).getNextStartedActivity());
        assertEquals("", latestDialogText());
    }

    /** GTA 1 has a delegate: before the delegateId mend, opening it threw and its positions were never shown. */
    @Test
    public void modifySavedDeliveryNoteWithDelegateStoresExactlyTheEditedPositions() {
        MainActivity main = signIn();
        // Drawer group 3, child 1 lists the output delivery notes, stored as output_expeditions.
        openMenu(main, 3, 1);
        // A long press opens the row's menu, and "Modifică" opens the document for editing.
        rowMenu(main, rowIndex(mainList(main), "GTA1 din"), "Modifică");
        ComplexOperationsActivity doc = follow(main, ComplexOperationsActivity.class);
        // The loaded document fills the header asynchronously, so the wait is for its number.
        waitUntil("the document", () -> !text(doc, "no").isEmpty());
        assertEquals("MODIFICARE DOCUMENT", ((TextView) doc.findViewById(R.id.opTitle)).getText().toString());
        assertEquals("Hârtie copiator A4", positionNames(doc));
        // The delegate field keeps the delegate's id in its tag, the value that is sent on save.
        assertEquals("2", describedField(doc, "delegateId").getTag());

        positionMenu(doc, 0, "Modifică");
        // The loaded position returns its quantity and net price to the entry fields.
        assertEquals("5|25.0", text(doc, "quantity") + "|" + text(doc, "price"));
        ((EditText) describedField(doc, "quantity")).setText("7");
        doc.findViewById(R.id.addItem).performClick();
        shadowOf(getMainLooper()).idle();
        addPosition(doc, "Apă minerală 0,5l", "24", "1.80");
        // 7 x 25.00 + 24 x 1.80 = 175.00 + 43.20 = 218.20, with no VAT on this module.
        assertEquals("2 articole|valoare 218.20|tva 0.00|total 218.20", footers(doc));

        save(main, doc);
        // There is still one document, so the save updated document 1 instead of adding another.
        assertEquals(1, server.store.documents("output_expeditions").size());
        Store.Rec stored = server.store.find("output_expeditions", "1");
        // Only the two edited positions are stored; the original quantity 5 is gone.
        assertEquals("2 x 24.0 @ 1.8 0%, 3 x 7.0 @ 25.0 0%", positions(stored));
        assertEquals("2|2", stored.get("partnerId") + "|" + stored.get("delegateId"));
        String list = screenText(mainList(main));
        assertTrue(list, list.contains("GTA1 din " + LocalDate.now().format(DMY) + "\nBeta Comerț SRL\n218.20 RON"));
    }

    /** Each of number, date, partner and positions missing stops the save; the missing partner proves the partner-check mend. */
    @Test
    public void incompleteDocumentIsRefusedAndNothingStored() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);
        ComplexOperationsActivity doc = fab(main);
        addPosition(doc, "Cafea boabe 1kg", "1", null);
        saveRefused(doc);                                         // number, date and a position, but no partner

        pick(doc, "partner_id", SelectPartnerActivity.class, R.id.lvPartners, "Beta Comerț SRL");
        ((EditText) describedField(doc, "no")).setText("");
        saveRefused(doc);
        ((EditText) describedField(doc, "no")).setText("4");
        ((EditText) describedField(doc, "date")).setText("");
        saveRefused(doc);
        ((EditText) describedField(doc, "date")).setText(LocalDate.now().format(DMY));
        // Deleting the only position leaves the number, date and partner, but no positions.
        positionMenu(doc, 0, "Șterge");
        saveRefused(doc);

        // None of the refusals stored anything: the three seeded invoices are all there is.
        assertEquals(3, server.store.documents("output_invoices").size());
    }

    /** The item field still holds a picked item (its tag an object) at the save: the header is sent whole all the same. */
    @Test
    public void anItemPickedButNotAddedLeavesTheSavedHeaderWhole() {
        MainActivity main = signIn();
        ComplexOperationsActivity doc = newInvoiceWithCoffee(main);
        // The paper item is picked into the entry fields but never added with +.
        pick(doc, "itemName", SelectItemActivity.class, R.id.lvItems, "Hârtie copiator A4");

        save(main, doc);
        Store.Rec stored = onlyNew("output_invoices", 3);
        // Only the coffee position is stored, and the header's number, partner and date arrive
        // intact.
        assertEquals("4|2|" + LocalDate.now().format(DMY) + "|1 x 2.0 @ 55.0 9%",
                stored.get("no") + "|" + stored.get("partnerId") + "|" + stored.get("date") + "|" + positions(stored));
    }

    /** A position the server refuses (its item was deleted meanwhile, on another device) stops the save. */
    @Test
    public void aRefusedPositionStopsTheSaveAndSaysSo() {
        MainActivity main = signIn();
        ComplexOperationsActivity doc = newInvoiceWithCoffee(main);
        // This third position's item is deleted on the server before the save.
        addPosition(doc, "Imprimantă laser", "1", null);
        // Deletes item 6 through the app's own ServerRPC with handlers that ignore the answer; the
        // wait below checks the store instead.
        ServerRPC.post("parameters_items?delete&id=6", null, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
        });
        waitUntil("the item to be deleted", () -> server.store.find("parameters_items", "6") == null);

        doc.findViewById(R.id.saveDocument).performClick();
        // The confirmation is accepted, so the refusal can only come from the server's answer to
        // the positions.
        pressOk();
        waitUntil("the message", () -> latestDialogText().contains("Documentul nu a putut fi salvat!"));
        // The document stays open and is not finished.
        assertFalse(doc.isFinishing());
        assertEquals(3, server.store.documents("output_invoices").size());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the list's + button and waits for the new document's number. */
    private static ComplexOperationsActivity fab(MainActivity main) {
        // The list's floating + button starts a new document for the current module.
        main.findViewById(R.id.floatAdd).performClick();
        ComplexOperationsActivity doc = follow(main, ComplexOperationsActivity.class);
        // The number is filled from the server after the activity starts, so its presence marks
        // the form as ready.
        waitUntil("the document", () -> !text(doc, "no").isEmpty());
        return doc;
    }

    private static String text(Activity doc, String key) {
        // Fields are read by their POST name, whatever label the screen gives them.
        return describedField(doc, key).getText().toString();
    }

    /** The footer: records, value, VAT, total. */
    private static String footers(Activity doc) {
        StringBuilder sb = new StringBuilder();
        // The four footer texts are joined with "|", for example "2 articole|valoare 160.40|tva
        // 19.48|total 179.88".
        for (int id : new int[]{R.id.footerRecords, R.id.footerValue, R.id.footerVat, R.id.footerTotal})
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) doc.findViewById(id)).getText());
        return sb.toString();
    }

    /** A new output invoice to Beta Comerț SRL, with 2 x Cafea boabe 1kg. */
    private static ComplexOperationsActivity newInvoiceWithCoffee(MainActivity main) {
        openMenu(main, 3, 0);
        ComplexOperationsActivity doc = fab(main);
        pick(doc, "partner_id", SelectPartnerActivity.class, R.id.lvPartners, "Beta Comerț SRL");
        addPosition(doc, "Cafea boabe 1kg", "2", null);
        return doc;
    }

    /** Taps a picker field, then the picker's row that starts with rowText; the picker's result goes back to the form. */
    private static void pick(Activity form, String key, Class<? extends Activity> picker, int listId, String rowText) {
        describedField(form, key).performClick();
        // follow fails unless the picker is the next activity the form started.
        Activity p = follow(form, picker);
        ListView list = (ListView) p.findViewById(listId);
        // The picker loads its rows from the server, so the wait ends only once there is a row.
        waitUntil(picker.getSimpleName() + "'s rows", () -> list.getAdapter().getCount() > 0);
        tapListRow(list, rowText);
        // The form started the picker, so the picker's own intent stands for the request its
        // result answers.
        returnResult(form, p, p.getIntent());
    }

    /** Taps a date field and picks the day in the calendar picker. */
    private static void pickDate(ComplexOperationsActivity form, String key, LocalDate day) {
        describedField(form, key).performClick();
        // The calendar fragment is shown with the field's key as its tag.
        pickCalendarDay(form, key, day);
    }

    /** Picks the item, types the quantity (and the price, when given) and taps +. */
    private static void addPosition(ComplexOperationsActivity doc, String item, String quantity, String price) {
        // Picking the item fills the entry fields; the quantity is typed afterwards so that it is
        // not overwritten.
        pick(doc, "itemName", SelectItemActivity.class, R.id.lvItems, item);
        ((EditText) describedField(doc, "quantity")).setText(quantity);
        if (price != null) ((EditText) describedField(doc, "price")).setText(price);
        doc.findViewById(R.id.addItem).performClick();
        // Idling lets the list and the footers show the new row before the caller reads them.
        shadowOf(getMainLooper()).idle();
    }

    private static ListView positionsList(Activity doc) {
        return (ListView) doc.findViewById(R.id.itemsLV);
    }

    /** Taps a position row's menu button and chooses the action in the menu it shows. */
    private static void positionMenu(Activity doc, int row, String action) {
        ListView lv = positionsList(doc);
        lv.setSelection(row);                                     // scrolled into sight, as the user would
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only visible rows have child views, so the child index is the row minus the first
        // visible position; for example, row 2 with row 0 first is child 2.
        View rowView = lv.getChildAt(row - lv.getFirstVisiblePosition());
        // bmb1 is the row's menu button, and chooseItem taps the action in the dialog it opens.
        rowView.findViewById(R.id.bmb1).performClick();
        chooseItem(action);
    }

    private static String positionNames(Activity doc) {
        List<String> names = new ArrayList<>();
        // A row's text starts with the item name on its own line, so the name is the text up to
        // the first newline.
        for (String rowText : rowTexts(positionsList(doc))) names.add(rowText.substring(0, rowText.indexOf('\n')));
        return String.join("\n", names);
    }

    /** Saves through the confirmation box and hands the result to the list, which reloads. */
    private static void save(MainActivity main, ComplexOperationsActivity doc) {
        doc.findViewById(R.id.saveDocument).performClick();
        // This confirmation text proves the form passed its checks; a refusal shows a different
        // dialog.
        assertEquals("Salvați documentul?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pressOk();
        // The document finishes only after the server has answered the save.
        waitUntil("the save", doc::isFinishing);
        // The document's own intent stands for the request MainActivity made when it started it.
        returnResult(main, doc, doc.getIntent());
        // MainActivity reloads its list on the result, and the callers read that list next.
        awaitLoaded(main);
    }

    /** Taps save and expects the app's message instead of the confirmation. */
    private static void saveRefused(Activity doc) {
        // The dialog shown before the tap is kept, to prove the message is a new dialog and not a
        // leftover.
        Dialog before = ShadowDialog.getLatestDialog();
        doc.findViewById(R.id.saveDocument).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(before, shown);
        assertTrue(latestDialogText(), latestDialogText().contains(INCOMPLETE));
        // Dismissing it makes sure the next refusal shows a dialog of its own.
        shown.dismiss();
    }

    /** The one document of the module that is not in the seed (the seed holds seeded of them). */
    private Store.Rec onlyNew(String module, int seeded) {
        // The new document is taken as the last record the store lists for the module.
        List<Store.Rec> docs = server.store.documents(module);
        // There must be exactly one more than the seed, so no second document was stored.
        assertEquals(seeded + 1, docs.size());
        return docs.get(docs.size() - 1);
    }

    /** "itemId x quantity @ net price vat%" of each stored position. */
    private static String positions(Store.Rec doc) {
        List<String> l = new ArrayList<>();
        for (Store.Rec p : doc.positions)
            l.add(p.get("itemId") + " x " + Double.parseDouble(p.get("quantity")) + " @ " + Double.parseDouble(p.get("price")) + " " + p.get("vatRate") + "%");
        Collections.sort(l);                            // the positions are posted concurrently
        return String.join(", ", l);
    }
}
