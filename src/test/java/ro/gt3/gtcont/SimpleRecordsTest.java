/*
 * Tests that add records through forms and pickers, view and modify them, and refuse an incomplete
 * form. Each test signs in, opens a list through openMenu by section and entry index, opens a form
 * with the + button or a row, fills fields found by their tag, and saves. The result is checked
 * twice: in the server's Store records and in the list's row texts. A picker is a separate
 * activity: tapping a field starts it, tapping a row sets its result, and returnResult hands that
 * result back to the caller, so each picker step runs open, tap, return. The private helpers at
 * the end wrap these steps, and field fails the test when no view carries the tag.
 */
package ro.gt3.gtcont;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import accountingserver.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Cash payments, cash collections, items and partners in SimpleOperationsActivity, and the pickers. */
public class SimpleRecordsTest extends AppTestBase {

    @Test
    public void cashPaymentIsAddedWithATypedAmountAPickedPartnerAndACalendarDate() {
        MainActivity main = signIn();
        openMenu(main, 4, 0);
        SimpleOperationsActivity form = fab(main);
        // A new payment is proposed the next number, 2, and today's date.
        assertEquals("2", text(form, "no"));
        assertEquals(LocalDate.now().format(DMY), text(form, "date"));

        SelectPartnerActivity partners = openPicker(form, "partnerId", SelectPartnerActivity.class);
        tapRow(form, partners, R.id.lvPartners, "Beta Comerț SRL");
        LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);  // in the list's default period, and not today unless the 1st
        String day = firstOfMonth.format(DMY);
        pickDate(form, "date", firstOfMonth);
        assertEquals(day, text(form, "date"));
        field(form, "value").getText().append("123.45");   // as the keyboard types it: through the field's filters and key listener
        field(form, "description").setText("Chirie birou");
        saveAndReturn(main, form);

        Store.Rec saved = last(server.store.cashPayments());
        // Traced: number 2, the picked day, partnerId 2 for the picked partner, the typed value,
        // currencyId 1 for the default RON, then the description.
        assertEquals("2 " + day + " 2 123.45 1 Chirie birou", saved.get("no") + " " + saved.get("date") + " "
                + saved.get("partnerId") + " " + saved.get("value") + " " + saved.get("currencyId") + " " + saved.get("description"));
        // A row reads number "din" date, then partner, description and value, each followed by a
        // line break.
        assertTrue(rowTexts(main).toString(), rowTexts(main).contains("2 din " + day + "\nBeta Comerț SRL\nChirie birou\n123.45\n"));
    }

    @Test
    public void cashCollectionIsAddedInACurrencyFoundByItsPicker() {
        MainActivity main = signIn();
        openMenu(main, 4, 1);
        SimpleOperationsActivity form = fab(main);
        assertEquals("RON", text(form, "currencyId"));

        SelectPartnerActivity partners = openPicker(form, "partnerId", SelectPartnerActivity.class);
        tapRow(form, partners, R.id.lvPartners, "Gamma Trade SA");
        SelectCurrencyActivity currencies = openPicker(form, "currencyId", SelectCurrencyActivity.class);
        // The search text "eu" leaves only EUR in the currency list, so a single row is expected
        // before the tap.
        search(currencies, "eu");
        assertEquals(1, listOf(currencies, R.id.list).getAdapter().getCount());
        tapRow(form, currencies, R.id.list, "EUR");
        assertEquals("EUR", text(form, "currencyId"));
        field(form, "value").setText("250");
        saveAndReturn(main, form);

        Store.Rec saved = last(server.store.cashCollections());
        // The value typed as "250" is stored as "250.00", and EUR is stored as currencyId 2;
        // number and partnerId are both 3 here.
        assertEquals("3 3 250.00 2", saved.get("no") + " " + saved.get("partnerId") + " " + saved.get("value") + " " + saved.get("currencyId"));
        String today = LocalDate.now().format(DMY);
        // The list shows this collection's number with the "GTC" prefix, while the store keeps
        // only the number.
        assertTrue(rowTexts(main).toString(), rowTexts(main).contains("GTC3 din " + today + "\nGamma Trade SA\n250.00\n"));
    }

    /** The untouched selects send their ModuleDefs codes (type I, vatIncluded on), not the shown text. */
    @Test
    public void itemIsAddedWithAPickedUnitAndTheDefaultSelectCodes() {
        MainActivity main = signIn();
        openMenu(main, 6, 0);
        SimpleOperationsActivity form = fab(main);
        // The selects show their text on screen; the store receives their codes, which is checked
        // after saving.
        assertEquals("marfă", text(form, "type"));
        assertEquals("cu tva inclus", text(form, "vatIncluded"));
        field(form, "name").setText("Zahăr tos");
        SelectMUActivity units = openPicker(form, "mu", SelectMUActivity.class);
        tapRow(form, units, R.id.list, "kg");
        field(form, "price").setText("6.50");
        saveAndReturn(main, form);

        Store.Rec saved = last(server.store.items());
        // Type "marfă" is stored as "I" and "cu tva inclus" as "1", and VAT 19 is saved although
        // it was never typed.
        assertEquals("Zahăr tos I kg 6.50 1 19", saved.get("name") + " " + saved.get("type") + " " + saved.get("mu") + " "
                + saved.get("price") + " " + saved.get("vatIncluded") + " " + saved.get("vat"));
        String row = rowTexts(main).get(rowTexts(main).size() - 1);
        // The row shows a generated code, "ART7", on its second line.
        assertTrue(row, row.startsWith("Zahăr tos\ncoduri: ART7\npreț 6.50, tva 19"));
        assertTrue(row, row.contains(" kg @ "));
    }

    @Test
    public void partnerIsAddedWithItsTypeAndFormChosenFromTheirLists() {
        MainActivity main = signIn();
        openMenu(main, 6, 1);
        SimpleOperationsActivity form = fab(main);
        assertEquals("România", text(form, "country"));
        field(form, "name").setText("Maria Vasilescu");
        field(form, "fiscalCode").setText("2900101123456");
        field(form, "registerCode").setText("SB 123456");
        field(form, "locality").setText("Sibiu");
        select(form, "type", "client");
        select(form, "pf", "persoană fizică");
        saveAndReturn(main, form);

        Store.Rec saved = last(server.store.partners());
        // The chosen type "client" is stored as "C" and the chosen form as "1"; the country keeps
        // its default.
        assertEquals("Maria Vasilescu C 1 Sibiu România", saved.get("name") + " " + saved.get("type") + " " + saved.get("pf") + " "
                + saved.get("locality") + " " + saved.get("country"));
        String row = rowTexts(main).get(rowTexts(main).size() - 1);
        assertTrue(row, row.startsWith("Maria Vasilescu\nclient\nSB 123456 - 2900101123456\n"));
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedAndNothingIsPosted() {
        MainActivity main = signIn();
        openMenu(main, 4, 1);
        SimpleOperationsActivity form = fab(main);
        field(form, "value").setText("100");  // no partner
        // The count is taken before saving so it can be compared after the refusal.
        int before = server.store.cashCollections().size();

        form.findViewById(R.id.saveDocument).performClick();
        // Idling the main looper lets the validation dialog be shown before it is read.
        shadowOf(getMainLooper()).idle();

        assertTrue(latestDialogText(), latestDialogText().startsWith("Câmpurile obligatorii trebuie completate corect!\n"));
        assertFalse(form.isFinishing());
        // The refused save must leave the form open and add no record to the store.
        assertEquals(before, server.store.cashCollections().size());
    }

    @Test
    public void viewShowsTheRecordReadOnlyWithoutSave() {
        MainActivity main = signIn();
        openMenu(main, 6, 1);
        // Tapping a partner row opens the record in view mode rather than for editing.
        tapListRow(mainList(main), "Alfa Distribuție SRL");
        SimpleOperationsActivity form = follow(main, SimpleOperationsActivity.class);
        awaitLoaded(form);

        assertEquals("VIZUALIZARE  PARTENERI", ((android.widget.TextView) form.findViewById(R.id.opTitle)).getText().toString());
        assertEquals("Alfa Distribuție SRL|RO12345678|furnizor|persoană juridică|J40/1234/2010|București",
                text(form, "name") + "|" + text(form, "fiscalCode") + "|" + text(form, "type") + "|" + text(form, "pf") + "|"
                        + text(form, "registerCode") + "|" + text(form, "locality"));
        // Each field must refuse focus and have no click listener, so nothing can be typed or
        // opened.
        for (String name : new String[]{"name", "type", "pf", "email"}) {
            EditText f = field(form, name);
            assertFalse(name, f.isFocusable() || f.isFocusableInTouchMode() || f.hasOnClickListeners());
        }
        // Tapping a select field must open no dialog: the latest dialog stays the one from before.
        Dialog before = ShadowDialog.getLatestDialog();
        field(form, "type").performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, form.findViewById(R.id.saveDocument).getVisibility());
    }

    /** A changed select is posted under its own name; an untouched one keeps its loaded code. */
    @Test
    public void modifyStoresAChangedSelectUnderItsNameAndKeepsTheUntouchedOne() {
        MainActivity main = signIn();
        openMenu(main, 6, 0);
        // rowIndex finds the item's row and rowMenu picks the modify entry from its menu.
        rowMenu(main, rowIndex(mainList(main), "Hârtie copiator A4"), "Modifică");
        SimpleOperationsActivity form = follow(main, SimpleOperationsActivity.class);
        awaitLoaded(form);
        // The loaded form shows the item's stored select texts and its price.
        assertEquals("marfă|cu tva inclus|29.99", text(form, "type") + "|" + text(form, "vatIncluded") + "|" + text(form, "price"));

        select(form, "type", "serviciu");
        field(form, "price").setText("31.50");
        saveAndReturn(main, form);

        Store.Rec saved = server.store.find("parameters_items", "3");
        // The changed type is stored as "S", while vatIncluded keeps its loaded code "1".
        assertEquals("Hârtie copiator A4 S 31.50 1 19", saved.get("name") + " " + saved.get("type") + " " + saved.get("price") + " "
                + saved.get("vatIncluded") + " " + saved.get("vat"));
        assertTrue(rowOf(main, "Hârtie copiator A4"), rowOf(main, "Hârtie copiator A4").contains("preț 31.50"));
    }

    /** With the server out of reach a picker still hides its spinner: the user can leave it. */
    @Test
    public void aPickerWhoseServerIsOutOfReachHidesItsSpinner() {
        MainActivity main = signIn();
        openMenu(main, 4, 1);
        SimpleOperationsActivity form = fab(main);
        // The server stops after the form is open, so only the picker's own request fails;
        // openPicker's awaitLoaded must still return.
        server.stop();
        SelectCurrencyActivity currencies = openPicker(form, "currencyId", SelectCurrencyActivity.class);
        assertEquals(0, listOf(currencies, R.id.list).getAdapter().getCount());
    }

    @Test
    public void partnerPickerNarrowsBySearchAndTypeAndReturnsTheTappedPartner() {
        MainActivity main = signIn();
        openMenu(main, 4, 0);
        SimpleOperationsActivity form = fab(main);
        SelectPartnerActivity picker = openPicker(form, "partnerId", SelectPartnerActivity.class);
        // The unfiltered picker shows all four partners; searching "SRL" leaves two, and the
        // supplier type filter then leaves one.
        assertEquals(4, listOf(picker, R.id.lvPartners).getAdapter().getCount());

        search(picker, "SRL");
        assertEquals(2, listOf(picker, R.id.lvPartners).getAdapter().getCount());
        picker.findViewById(R.id.type).performClick();
        chooseItem("furnizor");
        awaitLoaded(picker);
        List<String> left = rowTexts(listOf(picker, R.id.lvPartners));
        assertEquals(1, left.size());
        assertTrue(left.get(0), left.get(0).startsWith("Alfa Distribuție SRL\n"));

        Intent result = tapRow(form, picker, R.id.lvPartners, "Alfa Distribuție SRL");
        assertEquals("1 Alfa Distribuție SRL", result.getStringExtra("id") + " " + result.getStringExtra("name"));
        assertEquals("Alfa Distribuție SRL", text(form, "partnerId"));
        // The picked partner's id is held in the field's private IME options, apart from the name
        // shown.
        assertEquals("1", field(form, "partnerId").getPrivateImeOptions());
    }

    @Test
    public void itemPickerNarrowsBySearchAndTypeAndReturnsTheTappedItem() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);
        ComplexOperationsActivity document = fabDocument(main);
        SelectItemActivity picker = openItemPicker(document);
        // The unfiltered item picker lists every item in the store; the service filter leaves one.
        assertEquals(server.store.items().size(), listOf(picker, R.id.lvItems).getAdapter().getCount());

        picker.findViewById(R.id.type).performClick();
        chooseItem("serviciu");
        awaitLoaded(picker);
        assertEquals(1, listOf(picker, R.id.lvItems).getAdapter().getCount());
        picker.findViewById(R.id.type).performClick();
        chooseItem("marfă");
        awaitLoaded(picker);
        search(picker, "cafea");
        List<String> left = rowTexts(listOf(picker, R.id.lvItems));
        assertEquals(1, left.size());
        // The row shows the item name followed by its bracketed detail before the first line
        // break.
        assertTrue(left.get(0), left.get(0).startsWith("Cafea boabe 1kg(Arabica)\n"));

        Intent result = tapRow(document, picker, R.id.lvItems, "Cafea boabe 1kg");
        assertEquals("1 Cafea boabe 1kg", result.getStringExtra("id") + " " + result.getStringExtra("name"));
        assertEquals("Cafea boabe 1kg", ((EditText) describedField(document, "itemName")).getText().toString());
    }

    /** "+" in the partner picker adds a partner there; back in the list, its row menu acts on MainActivity again. */
    @Test
    public void partnerAddedFromThePickerIsListedThereAndTheRowMenuStillWorks() {
        MainActivity main = signIn();
        openMenu(main, 4, 0);
        SimpleOperationsActivity form = fab(main);
        SelectPartnerActivity picker = openPicker(form, "partnerId", SelectPartnerActivity.class);

        // The picker's add button opens a partner form; once saved, returnResult passes the form's
        // own intent back so the picker reloads and lists the new partner.
        picker.findViewById(R.id.addItem).performClick();
        SimpleOperationsActivity add = follow(picker, SimpleOperationsActivity.class);
        awaitLoaded(add);
        field(add, "name").setText("Omega Service SRL");
        field(add, "fiscalCode").setText("RO11223344");
        field(add, "registerCode").setText("J40/11/2021");
        select(add, "type", "client/furnizor");
        save(add);
        returnResult(picker, add, add.getIntent());
        awaitLoaded(picker);

        Store.Rec saved = last(server.store.partners());
        // The "client/furnizor" choice is stored as "CF".
        assertEquals("Omega Service SRL CF", saved.get("name") + " " + saved.get("type"));
        tapRow(form, picker, R.id.lvPartners, "Omega Service SRL");
        assertEquals(saved.id(), field(form, "partnerId").getPrivateImeOptions());

        // Closing the payment form and opening row 0 with the modify entry checks that the row
        // menu still opens the existing payment, number 1.
        cancel(main, form);
        rowMenu(main, 0, "Modifică");
        SimpleOperationsActivity modify = follow(main, SimpleOperationsActivity.class);
        awaitLoaded(modify);
        assertEquals("MODIFICARE  PLĂȚI CASĂ", ((android.widget.TextView) modify.findViewById(R.id.opTitle)).getText().toString());
        assertEquals("1", text(modify, "no"));
    }

    /** "+" in the item picker adds an item there; back in the list, its row menu acts on MainActivity again. */
    @Test
    public void itemAddedFromThePickerIsListedThereAndTheRowMenuStillWorks() {
        MainActivity main = signIn();
        openMenu(main, 3, 0);
        ComplexOperationsActivity document = fabDocument(main);
        SelectItemActivity picker = openItemPicker(document);

        picker.findViewById(R.id.addItem).performClick();
        SimpleOperationsActivity add = follow(picker, SimpleOperationsActivity.class);
        awaitLoaded(add);
        field(add, "name").setText("Pix albastru");
        save(add);
        returnResult(picker, add, add.getIntent());
        awaitLoaded(picker);

        assertEquals("Pix albastru", last(server.store.items()).get("name"));
        List<String> listed = rowTexts(listOf(picker, R.id.lvItems));
        assertTrue(listed.toString(), listed.get(listed.size() - 1).startsWith("Pix albastru\n"));

        // Backing out of the picker and closing the document with its X must return control to the
        // list, whose view entry then opens the document screen.
        picker.onBackPressed();
        returnResult(document, picker, picker.getIntent());
        document.findViewById(R.id.showMenu).performClick();
        pressOk();
        returnResult(main, document, document.getIntent());
        rowMenu(main, 0, "Vizualizează");
        follow(main, ComplexOperationsActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the list's + button and returns the loaded form. */
    private static SimpleOperationsActivity fab(MainActivity main) {
        // follow takes the form started by the tap, and awaitLoaded lets its fields fill before
        // the test reads them.
        main.findViewById(R.id.floatAdd).performClick();
        SimpleOperationsActivity form = follow(main, SimpleOperationsActivity.class);
        awaitLoaded(form);
        return form;
    }

    /**
     * The same + button on a document list opens ComplexOperationsActivity instead of the simple
     * form.
     */
    private static ComplexOperationsActivity fabDocument(MainActivity main) {
        main.findViewById(R.id.floatAdd).performClick();
        ComplexOperationsActivity document = follow(main, ComplexOperationsActivity.class);
        awaitLoaded(document);
        return document;
    }

    /**
     * The item picker is opened from the document's item-name field, found with describedField
     * rather than by tag.
     */
    private static SelectItemActivity openItemPicker(ComplexOperationsActivity document) {
        describedField(document, "itemName").performClick();
        SelectItemActivity picker = follow(document, SelectItemActivity.class);
        awaitLoaded(picker);
        return picker;
    }

    /** Taps a selectable field of the form and returns its picker, loaded. */
    private static <T extends Activity> T openPicker(SimpleOperationsActivity form, String name, Class<T> cls) {
        field(form, name).performClick();
        T picker = follow(form, cls);
        awaitLoaded(picker);
        return picker;
    }

    /** Taps the picker's row that starts with that text and hands its result to the caller; returns the result. */
    private static Intent tapRow(Activity caller, Activity picker, int listId, String text) {
        tapListRow(listOf(picker, listId), text);
        // The result intent is read before returnResult, which passes the picker's own intent as
        // the one that started it.
        Intent result = shadowOf(picker).getResultIntent();
        returnResult(caller, picker, picker.getIntent());
        return result;
    }

    /** Types in the picker's search box and presses the keyboard's action. */
    private static void search(Activity picker, String text) {
        // The keyboard's done action runs the search; awaitLoaded then waits for the narrowed
        // list.
        EditText box = (EditText) picker.findViewById(R.id.search);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitLoaded(picker);
    }

    /** Opens a select field's list and taps that option. */
    private static void select(SimpleOperationsActivity form, String name, String option) {
        field(form, name).performClick();
        chooseItem(option);
        // Fails if the field does not show the chosen option, so any later code check starts from
        // a confirmed choice.
        assertEquals(option, text(form, name));
    }

    /** Picks a day in the betterpickers calendar that the date field opens, and presses its done button. */
    private static void pickDate(SimpleOperationsActivity form, String name, LocalDate date) {
        field(form, name).performClick();
        // The field tap opens the calendar, and pickCalendarDay picks the date in it.
        pickCalendarDay(form, name, date);
    }

    /** Save, confirmed. */
    private static void save(SimpleOperationsActivity form) {
        form.findViewById(R.id.saveDocument).performClick();
        // Saving asks for confirmation, which pressOk accepts.
        pressOk();
    }

    /**
     * After the form's result reaches the list, awaitLoaded waits for the list to reload so new
     * rows can be read.
     */
    private static void saveAndReturn(MainActivity main, SimpleOperationsActivity form) {
        save(form);
        returnResult(main, form, form.getIntent());
        awaitLoaded(main);
    }

    /** Closes the form with its X button, confirmed, and hands the result to the list. */
    private static void cancel(MainActivity main, SimpleOperationsActivity form) {
        // The X button asks before closing; pressOk confirms and the result goes back to the list.
        form.findViewById(R.id.showMenu).performClick();
        pressOk();
        returnResult(main, form, form.getIntent());
    }

    private static EditText field(SimpleOperationsActivity form, String name) {
        // Fields are looked up by tag inside the content layout, so each field's tag must stay
        // equal to its parameter name.
        EditText f = (EditText) form.findViewById(R.id.contentLL).findViewWithTag(name);
        assertNotNull("no form field tagged " + name + " (a field's tag must stay its parameter name)", f);
        return f;
    }

    /**
     * Returns the shown text, so a select gives its label and a picker field gives the picked
     * name, not the stored code or id.
     */
    private static String text(SimpleOperationsActivity form, String name) {
        return field(form, name).getText().toString();
    }

    private static ListView listOf(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /**
     * Returns the first list row starting with the text; fail throws, so the return after it only
     * satisfies the compiler.
     */
    private static String rowOf(MainActivity main, String start) {
        for (String row : rowTexts(main)) if (row.startsWith(start)) return row;
        fail(start + " not in " + rowTexts(main));
        return null;
    }

    /**
     * Takes the newest record; the list must not be empty, since index -1 throws.
     */
    private static Store.Rec last(List<Store.Rec> records) {
        return records.get(records.size() - 1);
    }
}
