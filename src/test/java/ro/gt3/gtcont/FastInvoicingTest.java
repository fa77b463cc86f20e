/*
 * Drives the fast invoicing wizard as a user would. Step 1 (currentPage 0) finds the client by
 * fiscal code, and step 2 (page 1) collects item rows. Saving moves to page 2, which loads the
 * invoice preview into a WebView and offers PDF, e-mail, a new invoice or the output invoice list.
 * openWizard keeps the dashboard in main and the intent that started the wizard in wizardIntent,
 * so that returnResult can later hand the wizard's result back to that dashboard. Lookups start
 * from the keyboard's search key, their answers arrive as MaterialDialog lists, and save returns
 * the invoice the server stored under savedDocumentId.
 */
package ro.gt3.gtcont;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import accountingserver.AccountingServer;
import accountingserver.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The fast invoicing wizard ("Facturare rapidă"), driven from the drawer as a user would. */
public class FastInvoicingTest extends AppTestBase {

    /**
     * The dashboard the wizard was opened from, set by openWizard or directly by tests that change
     * state before opening the wizard.
     */
    private MainActivity main;
    /**
     * The intent MainActivity started the wizard with, needed when the wizard's result is handed
     * back.
     */
    private Intent wizardIntent;

    @Test
    public void clientByCifSearchedAndTypedItemsAreSavedPreviewedAndListed() {
        FastInvoicingActivity w = openWizard();
        // The invoice number is filled in before any client is chosen.
        assertEquals("4", field(w, "invoiceNo").getText().toString());
        pickClient(w, "RO23456789", "Beta Comerț SRL");
        next(w);
        searchItem(w, "Apă minerală", "Apă minerală 0,5l", "4");
        typeItem(w, "Montaj rafturi", "serviciu", "oră", "19%", "2", "150");
        // 2 x 150 at 19% VAT gives 357.00, which leaves 10.00 for the four bottles, so the total
        // is 367.00.
        assertEquals("total 367.00", w.footerTotal.getText().toString());

        Store.Rec invoice = save(w);
        assertEquals("2", invoice.get("partnerId"));
        assertEquals(2, invoice.positions.size());
        assertEquals("2", invoice.positions.get(0).get("itemId"));
        assertEquals("Apă minerală 0,5l", invoice.positions.get(0).get("itemName"));
        // A hand-typed item has no item id: its name and unit are stored on the position itself.
        assertEquals("", invoice.positions.get(1).get("itemId"));
        assertEquals("Montaj rafturi", invoice.positions.get(1).get("itemName"));
        assertEquals("oră", invoice.positions.get(1).get("itemMu"));
        // totals()[2] is the stored total with VAT.
        assertEquals(367.00, server.store.totals(invoice)[2], 0.005);
        String preview = preview(w);
        assertTrue(preview, preview.contains("nr. 4 din") && preview.contains("Beta Comerț SRL")
                && preview.contains("Montaj rafturi") && preview.contains("Total: 367.00"));

        // The output invoices button finishes the wizard, and its result switches the dashboard to
        // that module.
        w.btnOutputInvoices.performClick();
        returnResult(main, w, wizardIntent);
        // The list loads after the result arrives, so the wait is for the new row.
        waitUntil("the output invoices", () -> mainListText().contains("GTF4 din "));
        assertTrue(mainListText(), mainListText().contains("Beta Comerț SRL\n367.00 RON"));
        assertEquals("output_invoices", App.Status.Module);
    }

    /** The client search answers with a list: after an expired session's re-login the list must still reach the wizard. */
    @Test
    public void anExpiredSessionSignsInAgainAndTheClientSearchStillAnswers() {
        FastInvoicingActivity w = openWizard();
        // All the server's sessions end, so the search must sign in again before its list can come
        // back.
        server.expireSessions();
        pickClient(w, "RO23456789", "Beta Comerț SRL");
        // Exactly one live session means the re-login opened just one new session.
        assertEquals(1, server.liveSessions());
    }

    /** The system may recreate the wizard (a configuration change, or the process brought back): its pages bind to the new screen. */
    @Test
    public void aRecreatedWizardStillFindsItsClient() {
        main = signIn();
        openMenu(main, 1, -1);
        // Built from the intent the dashboard started; recreate() then destroys the wizard and
        // builds a new instance, as the system would.
        ActivityController<FastInvoicingActivity> wizard = Robolectric.buildActivity(FastInvoicingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        wizard.recreate();
        // After recreate, get() returns the new instance, whose fields must point at the new
        // screen.
        FastInvoicingActivity w = wizard.get();
        waitUntil("the invoice number", () -> !text(w.allTextViews.get("invoiceNo")).isEmpty());
        pickClient(w, "RO23456789", "Beta Comerț SRL");
    }

    @Test
    public void unknownCifFoundInTheCompanyRegistryIsStoredAsANewClient() {
        FastInvoicingActivity w = openWizard();
        // This fiscal code is not among the clients, so it is looked up in the company registry,
        // which fills in the name.
        typeAndSearch(field(w, "partner_cif"), "RO45678901");
        waitUntil("the registry's company", () -> text(w.findViewById(R.id.txtName)).equals("Delta Soft SRL"));
        next(w);
        searchItem(w, "cafea", "Cafea boabe 1kg", "1");

        // The saved invoice's partnerId leads to the client record created from the registry's
        // answer.
        Store.Rec client = server.store.find("parameters_partners", save(w).get("partnerId"));
        assertEquals("Delta Soft SRL", client.get("name"));
        assertEquals("RO45678901", client.get("fiscalCode"));
        assertEquals("J40/4567/2019", client.get("registerCode"));
        assertEquals("C", client.get("type"));
        // The new client is added to the partners, which makes five.
        assertEquals(5, server.store.partners().size());
    }

    @Test
    public void unknownCifTypedByHandIsStoredAsANewClient() {
        FastInvoicingActivity w = openWizard();
        typeAndSearch(field(w, "partner_cif"), "RO99887766");
        // A code unknown to both the clients and the registry brings a message instead of a list.
        waitForDialog("Facturare rapidă");
        assertTrue(latestDialogText(), latestDialogText().contains("Codul fiscal nu a fost găsit!"));
        // Confirming the message opens the add-client form with the searched code already filled
        // in.
        confirm();
        MaterialDialog form = waitForDialog("Adăugare client");
        assertEquals("RO99887766", text(form.findViewById(R.id.cif)));
        ((TextView) form.findViewById(R.id.name)).setText("Zeta Impex SRL");
        ((TextView) form.findViewById(R.id.reg)).setText("J12/345/2020");
        ((TextView) form.findViewById(R.id.locality)).setText("Cluj-Napoca");
        ((TextView) form.findViewById(R.id.address)).setText("Str. Lungă nr. 7");
        // Confirming the form stores the client and puts its name on step 1.
        confirm();
        assertEquals("Zeta Impex SRL", text(w.findViewById(R.id.txtName)));
        next(w);
        searchItem(w, "cafea", "Cafea boabe 1kg", "1");

        Store.Rec client = server.store.find("parameters_partners", save(w).get("partnerId"));
        assertEquals("Zeta Impex SRL", client.get("name"));
        assertEquals("RO99887766", client.get("fiscalCode"));
        assertEquals("J12/345/2020", client.get("registerCode"));
        assertEquals("Cluj-Napoca", client.get("locality"));
        assertEquals("Str. Lungă nr. 7", client.get("address"));
    }

    @Test
    public void cashPaymentStoresTheReceiptAndThePreviewShowsIt() {
        FastInvoicingActivity w = openWizard();
        pickClient(w, "RO23456789", "Beta Comerț SRL");
        // Choosing payment with a receipt opens the collection dialog with its serial filled in.
        field(w, "payment").performClick();
        chooseItem("încasare cu chitanță");
        MaterialDialog collect = waitForDialog("Încasare factură");
        assertEquals("GTC", text(collect.findViewById(R.id.collectSerial)));
        confirm();
        next(w);
        searchItem(w, "cafea", "Cafea boabe 1kg", "2");

        Store.Rec invoice = save(w);
        Store.Rec receipt = null;
        // The receipt is found by its invoiceId link among all stored cash collections.
        for (Store.Rec c : server.store.cashCollections()) if (c.get("invoiceId").equals(invoice.id())) receipt = c;
        assertNotNull("the cash collection is stored", receipt);
        // 2 x 59.95 = 119.90, the whole invoice collected in cash.
        assertEquals("119.90", receipt.get("value"));
        assertEquals("GTC", receipt.get("serial"));
        // paid() gives what has been collected for the invoice.
        assertEquals(119.90, server.store.paid("output_invoices", invoice), 0.005);
        String preview = preview(w);
        assertTrue(preview, preview.contains("CHITANȚĂ") && preview.contains("Suma de: 119.90"));
    }

    /** The picked price fills the field without thousands grouping, so that the + button reads it. */
    @Test
    public void pickedItemPricedAThousandOrMoreIsAddedWithItsTotal() {
        FastInvoicingActivity w = openWizard();
        pickClient(w, "RO23456789", "Beta Comerț SRL");
        next(w);
        searchItem(w, "imprimant", "Imprimantă laser", "2");
        // Two printers make 2,975.00, or 1,487.50 each; the footer groups thousands with a comma.
        assertEquals("total 2,975.00", w.footerTotal.getText().toString());
    }

    @Test
    public void itemRowIsModifiedAndDeletedThroughItsMenuAfterAViewedDocument() {
        main = signIn();
        App.Status.OpMode = 2;  // what viewing any document leaves behind
        FastInvoicingActivity w = openWizardFromDrawer();
        pickClient(w, "RO23456789", "Beta Comerț SRL");
        next(w);
        searchItem(w, "cafea", "Cafea boabe 1kg", "1");
        searchItem(w, "transport", "Transport marfă", "10");
        // 59.95 + 10 x 3.57 = 95.65.
        assertEquals("total 95.65", w.footerTotal.getText().toString());

        // Modifying a row takes it out of the list and puts it in the entry fields, leaving one
        // row.
        itemRowMenu(w, 0, "Modifică");
        assertEquals("Cafea boabe 1kg", field(w, "item_name").getText().toString());
        assertEquals(1, w.items_adapter.getCount());
        field(w, "item_quantity").setText("2");
        // + puts the coffee row back as the last row, so row 0 is now the transport row.
        w.items_add.performClick();
        // Deleting row 0 asks for a confirmation first.
        itemRowMenu(w, 0, "Șterge");
        confirm();
        assertEquals(1, w.items_adapter.getCount());
        // Only the coffee row remains: 2 x 59.95 = 119.90.
        assertEquals("total 119.90", w.footerTotal.getText().toString());

        Store.Rec invoice = save(w);
        assertEquals(1, invoice.positions.size());
        assertEquals("1", invoice.positions.get(0).get("itemId"));
        assertEquals("2", invoice.positions.get(0).get("quantity"));
        assertEquals(119.90, server.store.totals(invoice)[2], 0.005);
    }

    @Test
    public void savedInvoiceGivesPdfEmailAndANewInvoice() throws Exception {
        // The PDF is written to the public Downloads folder, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FastInvoicingActivity w = openWizard();
        pickClient(w, "RO23456789", "Beta Comerț SRL");
        next(w);
        searchItem(w, "cafea", "Cafea boabe 1kg", "1");
        Store.Rec invoice = save(w);

        w.btnDownloadPDF.performClick();
        // The PDF is opened through a started intent whose EXTRA_INTENT is the viewer intent
        // checked below.
        waitUntil("the PDF viewer", () -> shadowOf(w).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(w).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is named after invoice number 4.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FACTURA 4.pdf");
        assertEquals(pdf.getAbsolutePath(), viewer.getData().getPath());
        assertEquals("application/pdf", viewer.getType());
        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            // The client's name is expected without its diacritic in the PDF's text.
            assertTrue(text, text.contains("nr. 4 din") && text.contains("Beta Comert SRL") && text.contains("Total: 59.95"));
        }

        w.btnSendEmail.performClick();
        MaterialDialog email = waitForDialog("Facturare rapidă");
        // The address goes into the dialog's input, and the server's outbox records what is sent.
        email.getInputEditText().setText("contabil@beta.example");
        confirm();
        waitUntil("the e-mail", () -> server.outbox().size() == 1);
        AccountingServer.Mail mail = server.outbox().get(0);
        assertEquals("contabil@beta.example", mail.to);
        assertEquals(invoice.id(), mail.documentId);
        // No cash collection was chosen, so the mail goes without a receipt.
        assertFalse(mail.withCashCollection);

        // A new invoice finishes this wizard, and the dashboard, given its result, starts a fresh
        // one.
        w.btnFastInvoicing.performClick();
        returnResult(main, w, wizardIntent);
        FastInvoicingActivity again = follow(main, FastInvoicingActivity.class);
        // The fresh wizard takes the next number, 5, with no client and no rows.
        waitUntil("the next invoice number", () -> text(again.allTextViews.get("invoiceNo")).equals("5"));
        assertEquals("", text(again.allTextViews.get("partner_cif")));
        assertEquals(0, again.items_adapter.getCount());
    }

    @Test
    public void nextWithoutClientAndSaveWithoutItemsStopWithTheirMessages() {
        FastInvoicingActivity w = openWizard();
        int stored = server.store.documents("output_invoices").size();
        // Next on page 0 with no client refuses and stays on that page.
        next(w);
        assertTrue(latestDialogText(), latestDialogText().contains("Trebuie să selectați partenerul\nși numărul facturii!"));
        assertEquals(0, w.currentPage);
        // Confirming closes the message.
        confirm();

        pickClient(w, "RO23456789", "Beta Comerț SRL");
        next(w);
        assertEquals(1, w.currentPage);
        // On page 1 next is the save, which refuses while there are no rows.
        next(w);
        assertTrue(latestDialogText(), latestDialogText().contains("Trebuie să adăugați cel puțin o poziție pe factură!"));
        confirm();
        assertEquals(1, w.currentPage);
        // savedDocumentId stays empty and no invoice is added.
        assertEquals("", w.savedDocumentId);
        assertEquals(stored, server.store.documents("output_invoices").size());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in and opens "Facturare rapidă" from the drawer. */
    private FastInvoicingActivity openWizard() {
        main = signIn();
        return openWizardFromDrawer();
    }

    private FastInvoicingActivity openWizardFromDrawer() {
        openMenu(main, 1, -1);
        wizardIntent = shadowOf(main).peekNextStartedActivity();
        FastInvoicingActivity w = follow(main, FastInvoicingActivity.class);
        // The invoice number is loaded from the server, so its presence marks the wizard as ready.
        waitUntil("the invoice number", () -> !text(w.allTextViews.get("invoiceNo")).isEmpty());
        return w;
    }

    private static EditText field(FastInvoicingActivity w, String key) {
        // allTextViews maps each field key to its EditText, and an unknown key fails the test at
        // once.
        EditText f = w.allTextViews.get(key);
        if (f == null) fail("no field " + key);
        return f;
    }

    private static String text(View v) {
        // A null view gives "", so wait conditions can run before the view exists.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** The "pasul 2" / "salvează factura" button. */
    private static void next(FastInvoicingActivity w) {
        w.fbNext.performClick();
        // Idling lets the page change or the message show before the caller checks it.
        shadowOf(getMainLooper()).idle();
    }

    /** Types into a field and presses the keyboard's search key. */
    private static void typeAndSearch(EditText f, String text) {
        f.setText(text);
        // onEditorAction with the search action is what the keyboard's search key sends, and it
        // starts the lookup.
        f.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Step 1: searches the CIF and picks the client from the list. */
    private static void pickClient(FastInvoicingActivity w, String cif, String name) {
        typeAndSearch(field(w, "partner_cif"), cif);
        // The search answers with a list of clients, and the row with that name is tapped.
        tapListItem(waitForDialog("Selecție client"), name);
        assertEquals(name, text(w.findViewById(R.id.txtName)));
    }

    /** Step 2: searches an item by name, picks it, types the quantity and adds the row. */
    private static void searchItem(FastInvoicingActivity w, String term, String name, String quantity) {
        typeAndSearch(field(w, "item_name"), term);
        tapListItem(waitForDialog("Selecție articol"), name);
        assertEquals(name, field(w, "item_name").getText().toString());
        field(w, "item_quantity").setText(quantity);
        addRow(w);
    }

    /** Step 2: an item the server does not know, typed by hand; its unit comes from SelectMUActivity. */
    private void typeItem(FastInvoicingActivity w, String name, String type, String mu, String vat, String quantity, String price) {
        // The search for an unknown name must be answered before the item fields are typed by
        // hand, hence the awaitLoaded.
        typeAndSearch(field(w, "item_name"), name);
        awaitLoaded(w);
        field(w, "item_type").performClick();
        tapListItem(waitForDialog("Tip articol"), type);
        field(w, "item_mu").performClick();
        // The intent is peeked rather than taken, so follow can still take it, and it is kept as
        // the request returnResult answers.
        Intent started = shadowOf(w).peekNextStartedActivity();
        SelectMUActivity units = follow(w, SelectMUActivity.class);
        ListView list = (ListView) units.findViewById(R.id.list);
        waitUntil("the units", () -> list.getAdapter().getCount() > 0);
        int i = 0;
        // Rows are matched on their trimmed text, and reaching the end of the list fails the test.
        while (!screenText(list.getAdapter().getView(i, null, list)).trim().equals(mu))
            if (++i == list.getAdapter().getCount()) fail(mu + " not among the units");
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        // The unit list's result goes back to the wizard, which fills item_mu.
        returnResult(w, units, started);
        assertEquals(mu, field(w, "item_mu").getText().toString());
        field(w, "item_vat").performClick();
        tapListItem(waitForDialog("Cotă TVA"), vat);
        field(w, "item_quantity").setText(quantity);
        field(w, "item_price").setText(price);
        addRow(w);
    }

    private static void addRow(FastInvoicingActivity w) {
        // The count taken before the tap proves + added exactly one row.
        int rows = w.items_adapter.getCount();
        w.items_add.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("the row is added", rows + 1, w.items_adapter.getCount());
    }

    /** Step 2: "salvează factura", confirmed; waits for the preview and returns the stored invoice. */
    private Store.Rec save(FastInvoicingActivity w) {
        // On page 1 next is the save button, which asks for a confirmation first.
        next(w);
        waitForDialog("Facturare rapidă");
        assertTrue(latestDialogText(), latestDialogText().contains("Salvați factura?"));
        confirm();
        // The save ends with the preview loaded into the WebView wb, so data loaded there marks it
        // as done.
        waitUntil("the preview", () -> shadowOf(w.wb).getLastLoadDataWithBaseURL() != null);
        assertEquals(2, w.currentPage);
        // savedDocumentId is the stored invoice's id.
        Store.Rec invoice = server.store.find("output_invoices", w.savedDocumentId);
        assertNotNull("the invoice is stored", invoice);
        return invoice;
    }

    private static String preview(FastInvoicingActivity w) {
        // The HTML given to the WebView, read back through its shadow.
        return shadowOf(w.wb).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the row's menu button (it must be shown) and chooses the action. */
    private static void itemRowMenu(FastInvoicingActivity w, int row, String action) {
        // The button is read from a fresh row view built by the adapter, and it must stay visible
        // even with OpMode at 2.
        View bmb = w.items_adapter.getView(row, null, w.items_list).findViewById(R.id.bmb1);
        assertEquals("the row's menu button is shown", View.VISIBLE, bmb.getVisibility());
        bmb.performClick();
        chooseItem(action);
    }

    private String mainListText() {
        // The rows' texts are joined, so a check can span the lines of one row.
        return String.join("", rowTexts(main));
    }

    /** Waits for the MaterialDialog with that title to show. */
    private static MaterialDialog waitForDialog(String title) {
        waitUntil("the dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing MaterialDialog with that title ends the wait, so an earlier dialog
            // still on top keeps it waiting.
            return d instanceof MaterialDialog && d.isShowing()
                    && text(((MaterialDialog) d).getTitleView()).equals(title);
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row of a MaterialDialog list whose text (or its first line) is {@code text}, as the user would. */
    private static void tapListItem(MaterialDialog d, String text) {
        List<CharSequence> items = d.getItems();
        int index = -1;
        // An item may span several lines, so only its first line is compared.
        for (int i = 0; i < items.size() && index < 0; i++) if (items.get(i).toString().split("\n")[0].equals(text)) index = i;
        if (index < 0) fail(text + " not in " + items);
        // The RecyclerView lays out its rows on the looper, and a row that is not laid out has no
        // view holder yet.
        shadowOf(getMainLooper()).idle();
        android.support.v7.widget.RecyclerView.ViewHolder row = d.getRecyclerView().findViewHolderForAdapterPosition(index);
        assertNotNull("the list row is shown", row);
        // Tapping the row's view goes through the dialog's own click handling, as a user's tap
        // would.
        row.itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
