/*
 * Drives MainActivity's module lists under Robolectric against the test server and checks what the
 * screen shows against values recomputed from server.store. The tests sign in, open a module by
 * drawer group and child index, then use filters, row menus, PDF export or printing. The private
 * helpers in the second half rebuild the expectations: documents and expected filter and sort
 * store records the way the lists do, docLabel, nf and money format them, and assertRows compares
 * row prefixes and the record count. apply idles the main looper around a filter change and waits
 * for the reload, so a list is checked only after it has answered.
 */
package ro.gt3.gtcont;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import accountingserver.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The module lists, their filters, row menus, PDF and print, driven through MainActivity. */
public class ListsTest extends AppTestBase {

    /**
     * Evaluated once when the class loads, so the default month range, from
     * TODAY.withDayOfMonth(1) to TODAY, is the same for all expectations in a run.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * documents() also keeps records whose siteId is empty, in addition to those of this site.
     */
    private static final String SITE = "1";   // the seed's default site, where the login lands

    // ------------------------------------------------------------------ browse

    @Test
    public void everyModuleOpensFromTheDrawerWithTheStoredRowsTotalsAndCount() {
        MainActivity main = signIn();
        // Indexed by drawer group; groups 0 and 1 contribute no modules here, and 2+2+3+2+2 gives
        // the 11 asserted at the end.
        int[] modulesPerGroup = {0, 0, 2, 2, 3, 2, 2};
        int opened = 0;
        for (int group = 2; group < modulesPerGroup.length; group++)
            for (int child = 0; child < modulesPerGroup[group]; child++) {
                openMenu(main, group, child);
                // Read after openMenu so expected() can choose the switch branch for whichever
                // module the drawer entry selected.
                String module = App.Status.Module;
                List<String> rows = new ArrayList<>();
                String footer = expected(module, rows);
                assertEquals(module, count(rows.size()), text(main, R.id.topNoRecords));
                List<String> shown = rowTexts(main);
                assertEquals(module + " rows " + shown, rows.size(), shown.size());
                for (int i = 0; i < rows.size(); i++)
                    assertTrue(module + ": row " + i + " is " + shown.get(i) + ", expected " + rows.get(i), shown.get(i).startsWith(rows.get(i)));
                assertEquals(module, footer, footer(main));
                // The empty view must stay hidden, so the seed has to give every module at least
                // one row in its default range.
                assertEquals(module, View.GONE, main.findViewById(R.id.empty).getVisibility());
                opened++;
            }
        assertEquals(11, opened);
    }

    // ------------------------------------------------------------------ filters

    @Test
    public void dateRangeFromTheRangePickerNarrowsTheListAndLongPressRestoresTheMonth() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);   // Ieșiri - Facturi
        // A fixed window in the past, so the narrowed list differs from the month default that the
        // long press restores.
        LocalDate from = TODAY.minusDays(45), to = TODAY.minusDays(30);

        filter(main, "de la ").performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<DatePicker> pickers = views(picker.getWindow().getDecorView(), DatePicker.class);
        // DatePicker months are zero-based, so a LocalDate month value of 3 (March) is passed as
        // 2.
        pickers.get(0).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        // Matched against the dialog's exact spelling "Pănă la", which differs from the "până la"
        // in the filter's own label.
        find(picker.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().equals("Pănă la")).performClick();
        pickers.get(1).updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        apply(main, () -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        // The filter shows both ends on two lines, each formatted with DMY through d().
        assertEquals("de la " + d(from) + "\npână la " + d(to), filter(main, "de la ").getText().toString());
        assertDocuments(main, "output_invoices", from, to);

        // A long press resets the range to the month default: the first of the current month up to
        // today.
        apply(main, () -> filter(main, "de la ").performLongClick());
        assertEquals("de la " + d(TODAY.withDayOfMonth(1)) + "\npână la " + d(TODAY), filter(main, "de la ").getText().toString());
        assertDocuments(main, "output_invoices", TODAY.withDayOfMonth(1), TODAY);
    }

    @Test
    public void stockAtAnEarlierDateFromTheCalendarPicker() {
        MainActivity main = signIn();
        openMenu(main, 5, 0);   // Rapoarte - Stoc curent
        LocalDate yesterday = TODAY.minusDays(1);
        // Today's row count, kept to show that the earlier date gives a shorter list.
        int today = mainList(main).getAdapter().getCount();

        filter(main, "data ").performClick();
        apply(main, () -> pickCalendarDay(main, "", yesterday));   // Filters shows its calendar without a tag

        assertEquals("data " + d(yesterday), filter(main, "data ").getText().toString());
        List<String> rows = new ArrayList<>();
        stockRows(yesterday, rows);
        // A precondition on the seed: without a strict drop, the date filter could pass without
        // changing anything.
        assertTrue("fewer items were in stock yesterday", rows.size() < today);
        assertRows(main, rows);
    }

    @Test
    public void stockSearchNarrowsTheListAndFindingNothingShowsTheEmptyView() {
        MainActivity main = signIn();
        openMenu(main, 5, 0);   // Rapoarte - Stoc curent
        // The record expected to be the single match for the search text "hârtie".
        Store.Rec paper = server.store.find("parameters_items", "3");

        search(main, "Caută...", "hârtie");
        // Same three-line layout that stockRows builds: name, code, then quantity on this site at
        // today's date.
        assertRows(main, Arrays.asList(paper.get("name") + "\ncod: " + paper.get("code") + "\ncantitate: "
                + nf(server.store.stock("3", SITE, d(TODAY)))));
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());

        search(main, "Caută...", "nu există așa ceva");
        // Equals count(0); the count text uses the plural form for zero.
        assertEquals("0 documente", text(main, R.id.topNoRecords));
        assertEquals(0, mainList(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void selectFilterNarrowsKeepsShowingItsChoiceAfterARebuildAndLongPressResetsIt() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);   // Ieșiri - Facturi
        // Found by its default two-line text; after a choice, the same view is found by the chosen
        // label instead.
        TextView collected = filter(main, "indiferent\nde încasare");

        collected.performClick();
        apply(main, () -> chooseItem("încasate"));
        List<String> fullyCollected = new ArrayList<>();
        for (Store.Rec d : documents("output_invoices", TODAY.withDayOfMonth(1), TODAY))
            if (server.store.paid("output_invoices", d) >= server.store.totals(d)[2]) fullyCollected.add(docLabel("output_invoices", d));
        assertRows(main, fullyCollected);

        openMenu(main, 3, 1);   // Avize, then back: the filter bar is rebuilt
        openMenu(main, 3, 0);
        // Looking the filter up by "încasate" proves the rebuilt bar restored the earlier choice
        // and did not fall back to the default.
        assertEquals("încasate", filter(main, "încasate").getText().toString());
        assertRows(main, fullyCollected);

        apply(main, () -> filter(main, "încasate").performLongClick());
        assertEquals("indiferent\nde încasare", filter(main, "indiferent").getText().toString());
        assertDocuments(main, "output_invoices", TODAY.withDayOfMonth(1), TODAY);
    }

    @Test
    public void advancedToggleShowsTheAdvancedFiltersWhoseTextNarrowsAndSurvivesARebuild() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);   // Ieșiri - Facturi
        // The first child of llFilters is the filter bar row whose height is checked.
        LinearLayout bar = (LinearLayout) ((ViewGroup) main.findViewById(R.id.llFilters)).getChildAt(0);
        assertTrue(bar.getLayoutParams().height > 0);   // one row: the advanced filters are cut off

        // find returns the first IconButton in the bar, which acts as the advanced toggle;
        // afterwards the bar wraps its content.
        find(bar, IconButton.class, b -> true).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bar.getLayoutParams().height);
        Store.Rec beta = server.store.find("parameters_partners", "2");
        search(main, "Partener...", "Beta");
        List<String> ofBeta = new ArrayList<>();
        for (Store.Rec d : documents("output_invoices", TODAY.withDayOfMonth(1), TODAY))
            if (d.get("partnerId").equals(beta.id())) ofBeta.add(docLabel("output_invoices", d) + "\n" + beta.get("name"));
        assertRows(main, ofBeta);

        openMenu(main, 3, 1);   // Avize, then back: the filter bar is rebuilt
        openMenu(main, 3, 0);
        // Looked up again after the rebuild instead of reusing the earlier reference.
        bar = (LinearLayout) ((ViewGroup) main.findViewById(R.id.llFilters)).getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bar.getLayoutParams().height);
        assertEquals("Beta", filter(main, "Partener...").getText().toString());
        assertRows(main, ofBeta);
    }

    @Test
    public void itemGroupFromSelectGroupActivityNarrowsAndLongPressClearsItsName() {
        MainActivity main = signIn();
        openMenu(main, 5, 1);   // Rapoarte - Vânzări zilnice casă
        List<String> all = rowTexts(main);
        Store.Rec group = server.store.find("parameters_itemGroups", "2");

        filter(main, "grupa...").performClick();
        // Peeked, not consumed, so returnResult can reply to the same intent.
        Intent started = shadowOf(main).peekNextStartedActivity();
        SelectGroupActivity groups = follow(main, SelectGroupActivity.class);
        ListView list = (ListView) groups.findViewById(R.id.list);
        // Waits until the adapter holds as many rows as the store has item groups, so the tap
        // finds its row.
        waitUntil("the groups", () -> list.getAdapter().getCount() == server.store.list("parameters_itemGroups").size());
        tapListRow(list, group.get("name"));
        returnResult(main, groups, started);
        awaitLoaded(main);

        assertEquals(group.get("name"), filter(main, "grupa...").getText().toString());
        List<String> ofGroup = new ArrayList<>();
        // A row belongs to the group when it starts with an item's name plus a newline and that
        // item's groupId is the group's id.
        for (String r : all)
            for (Store.Rec item : server.store.items())
                if (r.startsWith(item.get("name") + "\n") && item.get("groupId").equals(group.id())) ofGroup.add(r);
        // Guards that the group really narrows the list: some rows stay and some go.
        assertTrue(ofGroup.size() > 0 && ofGroup.size() < all.size());
        assertEquals(ofGroup, rowTexts(main));

        apply(main, () -> filter(main, "grupa...").performLongClick());
        // A long press leaves the filter empty, and the unfiltered rows come back in the same
        // order.
        assertEquals("", filter(main, "grupa...").getText().toString());
        assertEquals(all, rowTexts(main));
    }

    // ------------------------------------------------------------------ row menus

    @Test
    public void deleteFromTheRowMenuRemovesTheRecordFromStoreAndListButNotAPartnerInUse() {
        MainActivity main = signIn();
        openMenu(main, 6, 1);   // Parametri - Parteneri
        // Counted before the delete, so the list count can be compared with one fewer afterwards.
        int partners = server.store.partners().size();

        rowMenu(main, rowIndex(mainList(main), "Ion Popa"), "Șterge");
        confirm();
        // The count text is polled because the delete round-trips through the server before the
        // list reloads.
        waitUntil("the list without the partner", () -> text(main, R.id.topNoRecords).equals(count(partners - 1)));
        assertNull(server.store.find("parameters_partners", "4"));
        for (String r : rowTexts(main)) assertFalse(r.startsWith("Ion Popa\n"));

        rowMenu(main, rowIndex(mainList(main), "Alfa Distribuție SRL"), "Șterge");   // on invoices: refused
        confirm();
        awaitLoaded(main);
        assertNotNull(server.store.find("parameters_partners", "1"));
        // The refused delete leaves the count one below the start, where the first delete left it.
        assertEquals(count(partners - 1), text(main, R.id.topNoRecords));

        openMenu(main, 3, 1);   // Ieșiri - Avize: a document
        // documents() sorts newest first, so this is the newest delivery note of the month.
        Store.Rec note = documents("output_expeditions", TODAY.withDayOfMonth(1), TODAY).get(0);
        int notes = mainList(main).getAdapter().getCount();
        // The document menu spells its entry "Sterge" without the diacritic, unlike the partner
        // list's "Șterge".
        rowMenu(main, rowIndex(mainList(main), docLabel("output_expeditions", note)), "Sterge");
        confirm();
        waitUntil("the list without the note", () -> text(main, R.id.topNoRecords).equals(count(notes - 1)));
        assertNull(server.store.find("output_expeditions", note.id()));
    }

    @Test
    public void pdfOfADocumentAndOfTheFilteredListAreSavedInDownloadsAndOpenedButNotOnTheDashboard() throws Exception {
        // Granted before signing in so the PDFs can be written to the public Downloads directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signIn();
        View header = navigationHeader(main);

        header.findViewById(R.id.menuPrefs).performClick();   // on the dashboard
        shadowOf(getMainLooper()).idle();
        assertTrue(latestDialogText(), latestDialogText().contains("Descărcarea în PDF este disponibilă pe listele de documente."));
        // Nothing is started on the dashboard; the message dialog is the whole response.
        assertNull(shadowOf(main).peekNextStartedActivity());

        openMenu(main, 3, 0);   // Ieșiri - Facturi
        Store.Rec invoice = server.store.find("output_invoices", "2");
        String label = docLabel("output_invoices", invoice);
        rowMenu(main, rowIndex(mainList(main), label), "Descarcă PDF");
        // A document's PDF is named by its type word followed by the row label.
        String pdf = openedPdf(main, "FACTURA " + label + ".pdf");
        // money() has no thousands separator, unlike the nf() used on screen.
        assertTrue(pdf, pdf.contains("FACTURA") && pdf.contains("nr. " + invoice.get("no") + " din " + invoice.get("date"))
                && pdf.contains("Total: " + money(server.store.totals(invoice)[2]) + " RON"));

        filter(main, "indiferent\nde încasare").performClick();
        apply(main, () -> chooseItem("încasate"));
        header.findViewById(R.id.menuPrefs).performClick();
        pdf = openedPdf(main, "LISTA Ieșiri - Facturi.pdf");
        // The list PDF is checked with ascii() because its text carries no diacritics; it names
        // the fully collected invoice 2.
        assertTrue(pdf, pdf.contains("LISTA Facturi iesire") && pdf.contains(ascii(partnerName(invoice)))
                && pdf.contains(mainList(main).getAdapter().getCount() + " inregistrari"));
        Store.Rec partlyCollected = server.store.find("output_invoices", "3");
        // Invoice 3 is only partly collected, so its absence shows the PDF follows the list's
        // active filter.
        assertFalse(pdf, pdf.contains(ascii(partnerName(partlyCollected))));

        openMenu(main, 4, 1);   // Încasări casă: a receipt's PDF is saved under its own name
        Store.Rec receipt = server.store.find("treasury_cashCollections", "2");
        label = docLabel("treasury_cashCollections", receipt);
        rowMenu(main, rowIndex(mainList(main), label), "Descarcă PDF");
        pdf = openedPdf(main, "CHITANTA " + label + ".pdf");
        assertTrue(pdf, pdf.contains("Seria GTC nr. 2 din " + receipt.get("date")) && pdf.contains(ascii(partnerName(receipt))));
    }

    @Test
    public void printOpensDocumentPrintActivityWithTheDocumentsHtml() {
        MainActivity main = signIn();
        // Each case lists the drawer group and child, the module key, the document id and the
        // title expected in the HTML.
        Object[][] cases = {   // group, child, module, document id, printed title
                {3, 0, "output_invoices", "2", "FACTURA"},
                {3, 1, "output_expeditions", "1", "AVIZ DE ÎNSOȚIRE A MĂRFII"},
                {4, 1, "treasury_cashCollections", "1", "CHITANȚĂ"}};
        for (Object[] c : cases) {
            openMenu(main, (Integer) c[0], (Integer) c[1]);
            String module = (String) c[2];
            Store.Rec doc = server.store.find(module, (String) c[3]);
            rowMenu(main, rowIndex(mainList(main), docLabel(module, doc)), "Tipărește");

            // The print screen is started for a result, and the request code must match the
            // activity's REQUEST_OPERATION_PRINT.
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(DocumentPrintActivity.class.getName(), next.intent.getComponent().getClassName());
            assertEquals(main.REQUEST_OPERATION_PRINT, next.requestCode);
            // Built from the captured intent, because the started activity is only recorded, not
            // run.
            DocumentPrintActivity print = Robolectric.buildActivity(DocumentPrintActivity.class, next.intent).setup().get();
            ShadowWebView web = shadowOf((WebView) print.findViewById(R.id.wb));
            waitUntil("the HTML", () -> web.getLastLoadDataWithBaseURL() != null);
            String html = web.getLastLoadDataWithBaseURL().data;
            // Relative resources in the printed HTML resolve against the test server's URL.
            assertEquals(server.url(), web.getLastLoadDataWithBaseURL().baseUrl);
            // Treasury documents store their amount in "value"; goods documents use the total from
            // totals()[2].
            String money = money(module.startsWith("treasury") ? Double.parseDouble(doc.get("value")) : server.store.totals(doc)[2]);
            assertTrue(module + ": " + html, html.contains("<h2>" + c[4] + "</h2>")
                    && html.contains("nr. " + doc.get("no") + " din " + doc.get("date"))
                    && html.contains(server.store.find("parameters_partners", doc.get("partnerId")).get("name"))
                    && html.contains(money + " RON"));
        }
    }

    @Test
    public void partnersMapLinksOpenTheStoredAddresses() {
        MainActivity main = signIn();
        openMenu(main, 6, 1);   // Parametri - Parteneri
        Store.Rec gamma = server.store.find("parameters_partners", "3");
        // Row index of the partner "3", reused for both map entries.
        int row = rowIndex(mainList(main), gamma.get("name"));

        rowMenu(main, row, "Sediu social pe hartă");
        Intent seat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, seat.getAction());
        // Address, locality and country are joined by ", " and URI-encoded as the q parameter.
        assertEquals("https://maps.google.ro?q=" + Uri.encode(gamma.get("address") + ", " + gamma.get("locality") + ", " + gamma.get("country")),
                seat.getData().toString());

        rowMenu(main, row, "Punct de lucru pe hartă");
        Intent workplace = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, workplace.getAction());
        // The work point link encodes only the stored "workplace" text.
        assertEquals("https://maps.google.ro?q=" + Uri.encode(gamma.get("workplace")), workplace.getData().toString());
    }

    // ------------------------------------------------------------------ expectations from the store

    /** Fills the rows (each row's leading text) the module's default list must show, and returns its footer. */
    private String expected(String module, List<String> rows) {
        // Default lists show the current month up to today.
        LocalDate first = TODAY.withDayOfMonth(1);
        double a = 0, b = 0;
        switch (module) {
            case "input_invoices":
            case "output_invoices":
            case "input_expeditions":
            case "output_expeditions":
                for (Store.Rec d : documents(module, first, TODAY)) {
                    double[] t = server.store.totals(d);
                    // Invoice rows show totals()[2], delivery note rows totals()[0].
                    boolean invoice = module.endsWith("_invoices");
                    rows.add(docLabel(module, d) + "\n" + partnerName(d) + "\n" + nf(invoice ? t[2] : t[0]) + " RON");
                    // a sums the totals, b the unpaid remainders; totals()[2] of 100 with 40 paid
                    // adds 100 to a and 60 to b.
                    a += t[2];
                    b += t[2] - server.store.paid(module, d);
                }
                // Delivery notes have no payment part in their footer.
                if (module.endsWith("_expeditions")) return "total RON " + nf(a);
                // Input modules label the open amount "de plată" and output modules "de încasat".
                return "total RON " + nf(a) + (module.startsWith("input") ? " de plată RON " : " de încasat RON ") + nf(b);
            case "treasury_cashPayments":
            case "treasury_cashCollections":
                for (Store.Rec c : documents(module, first, TODAY)) {
                    rows.add(docLabel(module, c) + "\n" + partnerName(c));
                    a += Double.parseDouble(c.get("value"));
                }
                return (module.endsWith("Payments") ? "total plăți " : "total încasări ") + nf(a);
            case "treasury_bankExtracts":
                for (Store.Rec e : documents(module, first, TODAY)) {
                    // Bank extract rows name only number and date; credit and debit are summed
                    // separately for the footer.
                    rows.add("Nr. " + e.get("no") + " din " + e.get("date"));
                    a += Double.parseDouble(e.get("credit"));
                    b += Double.parseDouble(e.get("debit"));
                }
                return "credit " + nf(a) + " debit " + nf(b);
            case "reports_stock":
                for (Store.Rec item : stockRows(TODAY, rows)) {
                    double q = server.store.stock(item.id(), SITE, d(TODAY));
                    a += q;
                    // Each item's value is rounded to cents before summing: 3 units at an average
                    // of 1.3333333 give 3.9999999, which rounds to 4.00.
                    b += Math.round(q * averageInputPrice(item.id()) * 100) / 100.0;
                }
                return "total cantitate " + nf(a) + " valoare stoc " + nf(b);
            case "reports_dailyCashSales":
                // Only invoices dated today, and only those with a cash collection whose invoiceId
                // points to them.
                for (Store.Rec d : documents("output_invoices", TODAY, TODAY)) {
                    Store.Rec receipt = null;
                    // When several collections match, the last one in store order names the
                    // receipt.
                    for (Store.Rec c : server.store.cashCollections()) if (c.get("invoiceId").equals(d.id())) receipt = c;
                    if (receipt == null) continue;
                    for (Store.Rec p : d.positions) {
                        // One row per invoice position, labelled with the receipt number;
                        // quantities add to a.
                        rows.add(p.get("itemName") + "\nbon nr. " + receipt.get("no"));
                        a += Double.parseDouble(p.get("quantity"));
                    }
                    // The value adds the whole invoice total once, not once per position.
                    b += server.store.totals(d)[2];
                }
                return "total cantitate " + nf(a) + " valoare " + nf(b);
            case "parameters_items":
                for (Store.Rec item : server.store.items())
                    rows.add(item.get("name") + (item.get("alias").isEmpty() ? "" : "(" + item.get("alias") + ")") + "\ncoduri: " + item.get("code"));
                // Parameter lists show an empty footer.
                return "";
            case "parameters_partners":
                for (Store.Rec p : server.store.partners()) rows.add(p.get("name") + "\n");
                return "";
            default:
                // A module the drawer newly opens needs its own branch here, or the browse test
                // fails.
                throw new AssertionError("unknown module " + module);
        }
    }

    /** The module's records of the login site (bank extracts: all) dated from..to, newest first, as the lists sort them. */
    private List<Store.Rec> documents(String module, LocalDate from, LocalDate to) {
        List<Store.Rec> list = new ArrayList<>();
        for (Store.Rec d : server.store.documents(module)) {
            LocalDate date = LocalDate.parse(d.get("date"), DMY);
            // Both ends of the range are inclusive, and records with an empty siteId are kept for
            // any site.
            if ((d.get("siteId").isEmpty() || d.get("siteId").equals(SITE)) && !date.isBefore(from) && !date.isAfter(to)) list.add(d);
        }
        // Sorts by date, then numeric id, then reverses both, so the newest date comes first and,
        // within a date, the highest id; parseLong puts "10" after "9".
        list.sort(Comparator.comparing((Store.Rec d) -> LocalDate.parse(d.get("date"), DMY))
                .thenComparing(d -> Long.parseLong(d.id())).reversed());
        return list;
    }

    /** Fills the stock report's rows at a date (services are not stocked) and returns their items. */
    private List<Store.Rec> stockRows(LocalDate date, List<String> rows) {
        List<Store.Rec> items = new ArrayList<>();
        for (Store.Rec item : server.store.items()) {
            double q = server.store.stock(item.id(), SITE, d(date));
            // Items with zero quantity on the date and services (type "S") get no row.
            if (q == 0 || item.get("type").equals("S")) continue;
            items.add(item);
            rows.add(item.get("name") + "\ncod: " + item.get("code") + "\ncantitate: " + nf(q));
        }
        return items;
    }

    /** Average price of the item's input positions on the login site up to today (the seed is all in RON). */
    private double averageInputPrice(String itemId) {
        double q = 0, v = 0;
        for (String module : Arrays.asList("input_invoices", "input_expeditions"))
            for (Store.Rec d : documents(module, LocalDate.MIN.plusYears(1), TODAY))
                for (Store.Rec p : d.positions)
                    if (p.get("itemId").equals(itemId)) {
                        q += Double.parseDouble(p.get("quantity"));
                        v += Double.parseDouble(p.get("quantity")) * Double.parseDouble(p.get("price"));
                    }
        // A quantity-weighted average: 10 at 2.00 and 30 at 3.00 give (20 + 90) / 40 = 2.75; no
        // inputs give 0 instead of dividing by zero.
        return q == 0 ? 0 : v / q;
    }

    /** How a list row names a document: prefix, number and date (TableTrans.rowTrans). */
    private static String docLabel(String module, Store.Rec d) {
        // Output invoices, delivery notes and cash receipts get a series prefix; other modules
        // show the bare number, so number 5 of an output invoice reads "GTF5 din " plus its date.
        String prefix = module.equals("output_invoices") ? "GTF" : module.equals("output_expeditions") ? "GTA"
                : module.equals("treasury_cashCollections") ? "GTC" : "";
        return prefix + d.get("no") + " din " + d.get("date");
    }

    private String partnerName(Store.Rec d) {
        Store.Rec p = server.store.find("parameters_partners", d.get("partnerId"));
        // A missing partner yields "", so the expected row has an empty partner line.
        return p == null ? "" : p.get("name");
    }

    private void assertDocuments(MainActivity main, String module, LocalDate from, LocalDate to) {
        List<String> rows = new ArrayList<>();
        // Only the labels are compared, being the leading text of each document row.
        for (Store.Rec d : documents(module, from, to)) rows.add(docLabel(module, d));
        assertRows(main, rows);
    }

    /** The list shows exactly these rows (each row's leading text), in order, and counts them. */
    private static void assertRows(MainActivity main, List<String> rows) {
        List<String> shown = rowTexts(main);
        // The message shows the actual rows when the sizes differ.
        assertEquals(shown.toString(), rows.size(), shown.size());
        for (int i = 0; i < rows.size(); i++)
            assertTrue("row " + i + " is " + shown.get(i) + ", expected " + rows.get(i), shown.get(i).startsWith(rows.get(i)));
        // The count text above the list must agree with the number of rows shown.
        assertEquals(count(rows.size()), text(main, R.id.topNoRecords));
    }

    // ------------------------------------------------------------------ what the user sees and does

    private static String count(int n) {
        // "1 document" for one, otherwise the plural: "0 documente", "2 documente".
        return n + " document" + (n == 1 ? "" : "e");
    }

    /** TOOLS.nf with the server's defines: 2 decimals, "," thousands, "." decimals. */
    private static String nf(double v) {
        // 1234.5 becomes "1,234.50".
        return String.format(Locale.US, "%,.2f", v);
    }

    private static String money(double v) {
        // 1234.5 becomes "1234.50", as in the PDF and HTML totals.
        return String.format(Locale.US, "%.2f", v);
    }

    private static String d(LocalDate date) {
        return date.format(DMY);
    }

    /** The printed PDF has no diacritics (standard fonts). */
    private static String ascii(String s) {
        // NFD splits accented letters into base plus mark, and \p{M} drops the marks: "ș" becomes
        // "s", "ă" becomes "a".
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String footer(MainActivity main) {
        // Whitespace runs collapse to single spaces, so a footer spread over several views
        // compares as one line.
        return screenText(main.findViewById(R.id.mainListFooter)).replaceAll("\\s+", " ").trim();
    }

    /** The filter-bar view whose text starts with, or whose hint is, the given text. */
    private static TextView filter(MainActivity main, String textOrHint) {
        // The text-prefix test finds filters that show a value; the exact hint test finds empty
        // text boxes.
        return find(main.findViewById(R.id.llFilters), TextView.class, t -> t.getText().toString().startsWith(textOrHint)
                || (t.getHint() != null && t.getHint().toString().equals(textOrHint)));
    }

    /** Types into a text filter and presses the keyboard's done key. */
    private static void search(MainActivity main, String hint, String text) {
        TextView box = filter(main, hint);
        box.setText(text);
        // The done key is what submits the text; setText alone does not trigger the search.
        apply(main, () -> box.onEditorAction(EditorInfo.IME_ACTION_DONE));
    }

    /** Does what changes a filter and waits for the list's answer. */
    private static void apply(MainActivity main, Runnable action) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));   // an earlier answer's delayed hide must not end this wait
        action.run();
        shadowOf(getMainLooper()).idle();   // a dialog button's click arrives as a message
        // Returns once the list has finished reloading, so callers read the new rows.
        awaitLoaded(main);
    }

    /** Checks that the chooser views a real PDF file saved in Downloads under that name, and returns its text. */
    private static String openedPdf(MainActivity main, String name) throws Exception {
        // The PDF is written before the viewer starts, so the test polls for a started activity.
        waitUntil("the PDF viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real view intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // The view intent must point at the same file in Downloads, not a copy elsewhere.
        assertEquals(file.getAbsolutePath(), view.getData().getPath());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Latin-1 maps each byte to one character, so the first four bytes compare directly with
        // the PDF signature.
        assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
        // try-with-resources closes the document after its text is extracted.
        try (PDDocument doc = PDDocument.load(bytes)) {
            return new PDFTextStripper().getText(doc);
        }
    }
}
