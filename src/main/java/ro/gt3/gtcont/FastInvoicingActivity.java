/*
 * Drives a three-page invoice wizard: page one collects the partner, invoice number, dates,
 * payment and extra options; page two collects invoice lines into items_adapter; page three shows
 * the saved invoice as HTML with PDF, email and exit buttons. Each page's fragment registers its
 * described text fields into allTextViews and then calls setViewActions, which wires whatever
 * fields exist so far. The partner, payment and options fields keep JSON strings in their view
 * tags, and saveInvoice reads them back. Page changes run the step checks, and a confirmed save
 * posts everything, keeps the returned document id and loads the printable invoice.
 */
package ro.gt3.gtcont;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both date-set callbacks, so either picker kind writes its chosen date into the field
 * named by currentField.
 */
public class FastInvoicingActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, CalendarDatePickerDialogFragment.OnDateSetListener {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Key in allTextViews of the date field a picker was opened for. The invoiceDate and
     * invoiceDue click handlers set it just before showing the picker, and both onDateSet
     * overloads read it to know where to write.
     */
    private String currentField = "";
    /**
     * Index of the selected pager page, updated in onPageSelected. fbNext uses it to choose the
     * step-one check on page 0 and the step-two check on any other page.
     */
    public int currentPage = 0;

    /**
     * Bottom navigation buttons. onPageSelected rewrites their labels, visibility and the cancel
     * button's width for each page, and setActions gives them their click handlers.
     */
    public IconButton fbCancel;
    public IconButton fbBack;
    public IconButton fbNext;
    /**
     * Progress dialog shown around server calls; the callbacks hide it on both success and
     * failure.
     */
    private Dialog loading;
    /**
     * Request code passed to startActivityForResult for SelectMUActivity; onActivityResult only
     * reads results that carry this code.
     */
    private int SELECT_MU = 10;
    /**
     * Registry of input fields keyed by content description, filled by findViews as each page's
     * view is created. A key whose page is not inflated yet returns null, which is why most blocks
     * in setViewActions check containsKey first. Some tags double as storage: JSON strings on
     * partner_cif, payment and invoiceOptions, and ids on item_name and item_mu.
     */
    public ConcurrentHashMap<String, EditText> allTextViews;
    /**
     * Step-two list and add button, assigned only when that page's view is created; setViewActions
     * skips all item-line wiring while items_list is still null.
     */
    public ListView items_list;
    public IconButton items_add;
    /**
     * Holds the invoice lines as JSONObjects. Its count decides whether step three may be reached,
     * and saveInvoice sends its rows and its total.
     */
    public FastInvoicingItemsAdapter items_adapter;
    /**
     * Empty until the save request returns a short id. After that, cancel and back finish with
     * RESULT_OK without asking, and the print, PDF and email requests all use this id.
     */
    public String savedDocumentId = "";
    /**
     * Set whenever the partner_cif text changes and cleared once a partner is resolved; losing
     * focus while it is true starts a partner search.
     */
    public boolean partnerDataChanged = false;
    /**
     * Same role as partnerDataChanged, for item_name: losing focus while it is true starts a
     * catalogue search.
     */
    public boolean itemDataChanged = false;
    /**
     * Step-two footer labels, assigned when that page's view is created.
     */
    public TextView footerValue;
    public TextView footerVat;
    public TextView footerTotal;
    /**
     * Shows the printed invoice HTML after a save; assigned when the step-three page's view is
     * created.
     */
    public WebView wb;
    /**
     * Step-three action buttons. They stay null until that page exists, and setViewActions wires
     * only those already found, so a later call picks them up.
     */
    public IconButton btnDownloadPDF = null;
    public IconButton btnSendEmail = null;
    public IconButton btnOutputInvoices = null;
    public IconButton btnFastInvoicing = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.Status.OpMode = 0;
        setContentView(R.layout.activity_fast_invoicing);
        // The map and adapter must exist before the pager gets its adapter, because each fragment
        // view it creates calls findViews and setViewActions, which write into both.
        allTextViews = new ConcurrentHashMap<String, EditText>();
        items_adapter = new FastInvoicingItemsAdapter(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // The adapter serves three fragments; the context passed in is forwarded to newInstance
        // for each page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab strip takes its labels from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        fbCancel = (IconButton) findViewById(R.id.fbCancel);
        fbBack = (IconButton) findViewById(R.id.fbBack);
        fbNext = (IconButton) findViewById(R.id.fbNext);

        loading = TOOLS.getLoadingScreen(this, false);

        // Runs a step check whenever a page becomes selected, whether by swipe, tab or
        // setCurrentItem, so the checks also guard a direct swipe past an incomplete step.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stored before the switch so the Next button, if pressed during a dialog below,
                // already sees the new page.
                currentPage = position;
                switch (position) {
                    case 0:
                        fbNext.setText("pasul 2  {ion-ios-fastforward-outline}");
                        fbBack.setVisibility(View.GONE);
                        break;
                    case 1:
                        // Called with switched true, so it only reports: on failure its dialog
                        // returns the pager to page 0 when closed; on success it leaves the pager
                        // where it is.
                        goToStep2(true);
                        fbNext.setText("salvează factura  {ion-ios-checkmark-outline}");
                        fbBack.setVisibility(View.VISIBLE);
                        fbNext.setVisibility(View.VISIBLE);
                        fbCancel.setText("{ion-ios-close-outline}  anulează");
                        // The cancel button is set to 110 dp for this label here and to 160 dp on
                        // the last page, through its layout params.
                        ViewGroup.LayoutParams lp = fbCancel.getLayoutParams();
                        lp.width = TOOLS.dpToPixels(110,FastInvoicingActivity.this);
                        fbCancel.setLayoutParams(lp);
                        break;
                    case 2:
                        // Reaching page 2 shows either the "no lines" warning or the save
                        // confirmation; the save itself happens only through that confirmation.
                        goToStep3(true);
                        fbCancel.setText("{ion-ios-close-outline}  meniul principal");
                        lp = fbCancel.getLayoutParams();
                        lp.width = TOOLS.dpToPixels(160,FastInvoicingActivity.this);
                        fbCancel.setLayoutParams(lp);
                        // On the last page only the cancel button remains, and its label now leads
                        // back to the main menu.
                        fbBack.setVisibility(View.GONE);
                        fbNext.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setActions wires the bottom buttons first; setData then asks the server for the next
        // invoice number.
        setActions();
        setData();
    }

    /**
     * Requests a new output invoice and copies data.documentProperties.header.no from the reply
     * into invoiceNo. A missing level in that path, or invoiceNo not registered yet, ends in the
     * catch and leaves the field as it was. Loading is hidden on both outcomes.
     */
    private void setData() {
        ServerRPC.post("output_invoices?add", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    allTextViews.get("invoiceNo").setText(response.optJSONObject("data").optJSONObject("documentProperties").optJSONObject("header").optString("no"));
                } catch (Exception e) {

                }
                loading.hide();

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String error, Throwable errorResponse) {
                loading.hide();
            }
        });
    }
    /**
     * Step two passes when at least one line has been added.
     */
    private boolean checkStep2() {
        return items_adapter.getCount() > 0;
    }
    /**
     * Passes when the partner_cif tag parses as JSON containing "selected" (picked from the
     * saved-partner list) or "cif" (company lookup or manual entry), and invoiceNo parses as a
     * positive int. For example "15" passes, while "0", "-3", "" and "12a" fail.
     */
    private boolean checkStep1() {
        boolean corect = false;
        try {
            // A null tag or text that is not JSON throws here; the catch leaves corect false, so
            // the number is not even checked.
            JSONObject searched = new JSONObject((String) allTextViews.get("partner_cif").getTag());
            if (searched.has("selected") || searched.has("cif")) {
                corect = true;
            }
        } catch (Exception e) {

        }
        if(corect) {
            try {
                // Only reached when the partner is valid; any parse error also makes the step
                // fail.
                int invoicenumber = Integer.parseInt(allTextViews.get("invoiceNo").getText().toString());
                corect = invoicenumber > 0;
            } catch (Exception e) {
                corect = false;
            }
        }
        return corect;
    }
    /**
     * switched is true when the pager has already moved to page 1 (from onPageSelected) and false
     * when the Next button asks to move. On failure a dialog is shown and, only if switched,
     * closing it returns to page 0. On success only the button path moves the pager, which fires
     * onPageSelected and a second check that passes silently.
     */
    public void goToStep2(final boolean switched) {
        boolean corect = checkStep1();
        if (!corect) {
            new MaterialDialog.Builder(this)
                    .title("Facturare rapidă")
                    .content("Trebuie să selectați partenerul\nși numărul facturii!")
                    .positiveText("Închide")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Returning to page 0 fires onPageSelected(0), which restores the
                            // page-one button labels.
                            if(switched) mViewPager.setCurrentItem(0, true);
                        }
                    })
                    .show();
        } else {
            // Moving here triggers onPageSelected(1), which sets the page-two buttons and calls
            // goToStep2(true).
            if(!switched) mViewPager.setCurrentItem(1, true);
        }
    }
    /**
     * With switched false a passing check only moves to page 2, and onPageSelected then calls back
     * with switched true, which asks "Salvați factura?". A failing check shows a warning; if
     * switched, closing it restores the page-two buttons and moves back to page 1.
     */
    public void goToStep3(final boolean switched) {
        boolean corect = checkStep2();
        if (!corect) {
            new MaterialDialog.Builder(this)
                    .title("Facturare rapidă")
                    .content("Trebuie să adăugați cel puțin o poziție pe factură!")
                    .positiveText("Închide")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(switched) {
                                fbNext.setText("salvează factura  {ion-ios-checkmark-outline}");
                                fbBack.setVisibility(View.VISIBLE);
                                fbNext.setVisibility(View.VISIBLE);
                                fbCancel.setText("{ion-ios-close-outline}  anulează");
                                fbCancel.setWidth(TOOLS.dpToPixels(110,FastInvoicingActivity.this));
                                mViewPager.setCurrentItem(1, true);
                            }
                        }
                    })
                    .show();
        } else {
            // "Da" starts saveInvoice while the pager stays on page 2, whose WebView receives the
            // printed invoice; "Nu" goes back to page 1 without saving.
            if(!switched) mViewPager.setCurrentItem(2, true); else {
                new MaterialDialog.Builder(this)
                        .title("Facturare rapidă")
                        .content("Salvați factura?")
                        .positiveText("Da")
                        .negativeText("Nu")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                saveInvoice();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mViewPager.setCurrentItem(1, true);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Builds one POST to output_fastInvoicing from the visible fields, the three JSON tags and the
     * adapter rows. If the reply is short, it is kept as the new document id and a second request
     * fetches the printable HTML for wb. Loading stays visible across both requests and is hidden
     * at every end of the chain.
     */
    private void saveInvoice() {

        loading.show();

        // Each JSON tag falls back to an empty object when it is missing or unparsable, so the
        // optString reads below yield empty strings instead of throwing.
        JSONObject clientData;
        try {
            clientData = new JSONObject(allTextViews.get("partner_cif").getTag().toString());
        } catch (Exception e) {
            clientData = new JSONObject();
        }

        JSONObject invoiceOptions;
        try {
            invoiceOptions = new JSONObject(allTextViews.get("invoiceOptions").getTag().toString());
        } catch (Exception e) {
            invoiceOptions = new JSONObject();
        }

        JSONObject paymentOptions;
        try {
            paymentOptions = new JSONObject(allTextViews.get("payment").getTag().toString());
        } catch (Exception e) {
            paymentOptions = new JSONObject();
        }

        RequestParams parameters = new RequestParams();
        // Number and date are always sent; dueDate only when the due field holds non-blank text,
        // so an unpicked due date is left out.
        parameters.put("no", allTextViews.get("invoiceNo").getText().toString());
        parameters.put("date", allTextViews.get("invoiceDate").getText().toString());
        if (allTextViews.get("invoiceDue").getText().toString().trim().length() > 0)
            parameters.put("dueDate", allTextViews.get("invoiceDue").getText().toString());
        // delegateId and paymentText come from the options dialog and are sent only when the
        // options tag has those keys.
        if (invoiceOptions.has("delegateId")) parameters.put("delegateId", invoiceOptions.optString("delegateId"));
        if (invoiceOptions.has("paymentText")) parameters.put("paymentText", invoiceOptions.optString("paymentText"));
        // The partner_* values read the keys every partner path writes into the tag (cif, name,
        // registration_id, bank, bankAccount, address, email, state, city); with an empty tag each
        // is sent as an empty string.
        parameters.put("partner_cif", clientData.optString("cif"));
        parameters.put("partner_name", clientData.optString("name"));
        parameters.put("partner_registerCode", clientData.optString("registration_id"));
        parameters.put("partner_bank", clientData.optString("bank"));
        parameters.put("partner_bankAccount", clientData.optString("bankAccount"));
        parameters.put("partner_address", clientData.optString("address"));
        parameters.put("partner_email", clientData.optString("email"));
        parameters.put("partner_county", clientData.optString("state"));
        parameters.put("partner_locality", clientData.optString("city"));
        // The serial is sent whenever the options tag holds it, even when it is empty.
        if (invoiceOptions.has("serial")) parameters.put("serial", invoiceOptions.optString("serial"));
        // The options dialog stores "" when its switch is off, so vatAtCollect is sent only when
        // it was turned on or preset by the server setting.
        if (invoiceOptions.has("vatAtCollect") && !invoiceOptions.optString("vatAtCollect").equals(""))
            parameters.put("vatAtCollect", invoiceOptions.optString("vatAtCollect"));
        // The issuer's name and CNP travel together, and only when a name is present.
        if (invoiceOptions.has("documentBy") && !invoiceOptions.optString("documentBy").equals("")) {
            parameters.put("documentBy", invoiceOptions.optString("documentBy"));
            parameters.put("documentByCNP", invoiceOptions.optString("documentByCNP"));
        }
        // Each adapter row is mapped to the server's line keys: itemId becomes product_id (only
        // for catalogue items), itemMuId becomes mu, vatRate is the bare number such as "19", and
        // price is the net unit price. The first row that throws stops the loop, so rows after it
        // are not sent.
        JSONArray positions = new JSONArray();
        int poscount = items_adapter.getCount();
        for (int i = 0; i < poscount; i++) {
            try {
                JSONObject pos = items_adapter.getData(i);
                JSONObject setpos = new JSONObject();
                if (pos.has("itemId")) setpos.put("product_id", pos.optString("itemId"));
                setpos.put("mu", pos.optString("itemMuId"));
                setpos.put("name", pos.optString("itemName"));
                setpos.put("type", pos.optString("itemType"));
                setpos.put("code", pos.optString("itemCode"));
                setpos.put("vat", pos.optString("vatRate"));
                setpos.put("price", pos.optString("price"));
                setpos.put("quantity", pos.optString("quantity"));
                positions.put(setpos);
            } catch (Exception e) {
                break;
            }
        }

        // The lines travel as one JSON array string in a single form field.
        parameters.put("positions", positions.toString());

        // Trimite plata
        if (!allTextViews.get("payment").getText().toString().equals("fără încasare")) {

            // The chosen payment label maps to collectType: "încasare cu chitanță" to cash,
            // "încasare cu ordin de plată" to po, "încasare cu card" to card; any other label
            // leaves it empty. Nothing about collection is sent for "fără încasare".
            String collectType = "";
            switch (allTextViews.get("payment").getText().toString()) {
                case "încasare cu chitanță":
                    collectType = "cash";
                    break;
                case "încasare cu ordin de plată":
                    collectType = "po";
                    break;
                case "încasare cu card":
                    collectType = "card";
                    break;
            }
            parameters.put("collectType", collectType);
            // The serial comes from the payment tag, either the server's default prefix or the
            // value set in the collection dialog; collectValue is sent only when an amount was
            // entered.
            parameters.put("collectSerial", paymentOptions.optString("collectSerial"));
            if (!paymentOptions.optString("collectValue").equals(""))
                parameters.put("collectValue", paymentOptions.optString("collectValue"));
        }

        // Trimite totalul facturii
        parameters.put("total", items_adapter.total);


        // Marks the request as a save for the server.
        parameters.put("saveInvoice", "true");

        ServerRPC.post("output_fastInvoicing", parameters, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes) {
                // A body shorter than 10 characters is taken as the new document id, e.g. "482\n"
                // becomes "482" after trim. A longer body is treated as no save: loading is hidden
                // and savedDocumentId stays empty, so cancel still asks before leaving.
                String response = new String(responseBytes);
                Log.w("respoonse", response);
                if(response.length()<10) {
                    savedDocumentId = response.trim();

                    // The cash-collection print variant is requested only for "încasare cu
                    // chitanță"; the email request sends the same choice as withCashCollection.
                    String suffix = "";
                    if (allTextViews.get("payment").getText().toString().equals("încasare cu chitanță")) {
                        suffix = "&withCashCollection";
                    }

                    ServerRPC.post("output_invoices?print&id=" + savedDocumentId + suffix, new RequestParams(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes) {
                            String result = "";
                            try {
                                // UTF-8 is always supported on Android, so the empty fallback only
                                // guards the checked exception.
                                result = new String(responseBytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Loading the HTML with ServerRPC.BASE_URL as base lets relative links
                            // and images in it resolve against the server. wb exists because page
                            // 2 was selected before the save confirmation appeared.
                            wb.loadDataWithBaseURL(ServerRPC.BASE_URL, result, "text/html", "UTF-8", "");
                            TOOLS.hideLoading(loading);
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes, Throwable error) {
                            TOOLS.hideLoading(loading);
                        }
                    });
                } else {
                    TOOLS.hideLoading(loading);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes, Throwable error) {
                // Network or server failure leaves savedDocumentId empty, so the user can confirm
                // the save again from page 2.
                TOOLS.messageBox(FastInvoicingActivity.this, "Nu se poate salva factura!\nVerificati conexiunea la internet și reîncercați!");
                TOOLS.hideLoading(loading);
            }
        });

    }

    /**
     * Wires the three bottom buttons; it runs once from onCreate, unlike setViewActions.
     */
    public void setActions() {

        // Before a save, cancelling asks for confirmation and finishes with RESULT_CANCELED; after
        // a save it finishes at once with RESULT_OK. onBackPressed keeps the same rule.
        fbCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(savedDocumentId.equals("")) {
                    new MaterialDialog.Builder(FastInvoicingActivity.this)
                            .title("Facturare rapidă")
                            .content("Anutați factura curentă?")
                            .positiveText("Da")
                            .negativeText("Nu")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            })
                            .show();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // Page 0 checks step one; any other page calls goToStep3(false), though Next is hidden on
        // page 2.
        fbNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentPage == 0) goToStep2(false); else goToStep3(false);
            }
        });

        // Back is visible only on page 1, so it always leads to page 0.
        fbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0, true);
            }
        });

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework re-creates fragments through this no-argument constructor and restores
         * their arguments, so the section number must live in the bundle.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, Context c) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            // The section number, 1 to 3, is the only state a fragment keeps; onCreateView picks
            // its layout from it.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // the activity the fragment is attached to: a recreated screen restores its fragments without newInstance
            Context context = getActivity();
            View rootView;
            // Section 2 is the item page, 3 the result page, and anything else the partner page.
            // The casts require the fragment to be hosted by FastInvoicingActivity.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 2:
                    // Besides the generic field registration below, the list, add button and
                    // footer labels are handed to the activity so setViewActions can wire them.
                    rootView = inflater.inflate(R.layout.fragment_fast_invoicing_step2, container, false);
                    ((FastInvoicingActivity) context).items_list = (ListView) rootView.findViewById(R.id.items_list);
                    ((FastInvoicingActivity) context).items_add = (IconButton) rootView.findViewById(R.id.itemAdd);
                    ((FastInvoicingActivity) context).footerValue = (TextView) rootView.findViewById(R.id.footerValue);
                    ((FastInvoicingActivity) context).footerVat = (TextView) rootView.findViewById(R.id.footerVat);
                    ((FastInvoicingActivity) context).footerTotal = (TextView) rootView.findViewById(R.id.footerTotal);

                    break;
                case 3:
                    // The result page's WebView and buttons are handed to the activity;
                    // setViewActions wires the buttons once they are non-null.
                    rootView = inflater.inflate(R.layout.fragment_fast_invoicing_stepend, container, false);

                    ((FastInvoicingActivity) context).wb = (WebView) rootView.findViewById(R.id.webView);
                    ((FastInvoicingActivity) context).btnDownloadPDF = (IconButton) rootView.findViewById(R.id.btnDownloadPDF);
                    ((FastInvoicingActivity) context).btnSendEmail = (IconButton) rootView.findViewById(R.id.btnEmailSend);
                    ((FastInvoicingActivity) context).btnOutputInvoices = (IconButton) rootView.findViewById(R.id.btnOutputInvoices);
                    ((FastInvoicingActivity) context).btnFastInvoicing = (IconButton) rootView.findViewById(R.id.btnFastInvoicing);
                    break;
                default:
                    rootView = inflater.inflate(R.layout.fragment_fast_invoicing_step1, container, false);
            }

            ((FastInvoicingActivity) context).findViews(rootView);
            ((FastInvoicingActivity) context).setViewActions();

            // findViews and setViewActions ran for this page before returning, so each page
            // creation re-wires every field known so far, including fields from pages created
            // earlier.
            return rootView;
        }
    }

    /**
     * Writes the picked date into the field named by currentField as day-month-year. monthOfYear
     * counts from zero as in Calendar, hence the +1, and %02d pads a single digit, e.g. 7 becomes
     * "07".
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        allTextViews.get(currentField).setText(String.format("%02d", dayOfMonth) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%04d", year));

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        /**
         * Keeps the context only to pass it on to each new fragment.
         */
        public SectionsPagerAdapter(FragmentManager fm, Context c) {
            super(fm);
            context = c;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position + 1, context);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * Titles follow page order: the two input steps, then the invoice view.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Facturare - pasul 1 din 2";
                case 1:
                    return "Facturare - pasul 2 din 2";
                case 2:
                    return "Facturare - vizualizare factură";
            }
            // Positions outside 0 to 2 get no title; getCount keeps the pager within that range.
            return null;
        }
    }

    /**
     * Second stage of the partner lookup, reached when no saved partner was picked: asks
     * getCompanyData for the typed cif. A JSON object reply is stored whole as the partner tag and
     * its cif replaces the typed text. A failure offers a manual entry dialog. The stored object
     * needs "cif" for checkStep1 and the keys saveInvoice reads.
     */
    public void getOnlineOrManualClient() {
        RequestParams requestParams = new RequestParams();
        ServerRPC.post("output_fastInvoicing?getCompanyData&cif=" + allTextViews.get("partner_cif").getText().toString(), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                ((TextView) findViewById(R.id.txtName)).setText(response.optString("name"));
                allTextViews.get("partner_cif").setText(response.optString("cif"));
                allTextViews.get("partner_cif").setTag(response.toString());
                // Cleared after setText, because the text watcher has just set it again; otherwise
                // the focus move on the next line would start another partner search.
                partnerDataChanged = false;
                // Moving focus to the invoice number ends partner entry; with the flag now false,
                // the focus handler does not search again.
                allTextViews.get("invoiceNo").requestFocus();
                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String error, Throwable errorResponse) {
                // adaugarea manuala a clientului
                try {
                    // The failure path is reached on any request error; the first dialog only asks
                    // whether to enter the client by hand.
                    new MaterialDialog.Builder(FastInvoicingActivity.this)
                            .title("Facturare rapidă")
                            .content("Codul fiscal nu a fost găsit!\nCompletați datele clientului manual?")
                            .positiveText("Da")
                            .negativeText("Nu")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // autoDismiss(false) keeps the dialog open when "Adaugă" is
                                    // pressed with invalid data; only a passing check below, or
                                    // "Anulează", closes it.
                                    MaterialDialog clientDialog = new MaterialDialog.Builder(FastInvoicingActivity.this)
                                            .title("Adăugare client")
                                            .customView(R.layout.fragment_fast_invoicing_clientdate_enter, true)
                                            .positiveText("Adaugă")
                                            .negativeText("Anulează")
                                            .autoDismiss(false)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                    // The manual entry uses the same keys as the other
                                                    // partner paths, so saveInvoice reads it unchanged;
                                                    // it has no "selected" key, and checkStep1 accepts
                                                    // it through "cif".
                                                    JSONObject data = new JSONObject();
                                                    try {
                                                        data.put("name", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
                                                        data.put("cif", ((TextView) dialog.findViewById(R.id.cif)).getText().toString());
                                                        data.put("registration_id", ((TextView) dialog.findViewById(R.id.reg)).getText().toString());
                                                        data.put("city", ((TextView) dialog.findViewById(R.id.locality)).getText().toString());
                                                        data.put("state", ((TextView) dialog.findViewById(R.id.county)).getText().toString());
                                                        data.put("address", ((TextView) dialog.findViewById(R.id.address)).getText().toString());
                                                        data.put("bankAccount", ((TextView) dialog.findViewById(R.id.bankAccount)).getText().toString());
                                                        data.put("bank", ((TextView) dialog.findViewById(R.id.bank)).getText().toString());
                                                        data.put("email", ((TextView) dialog.findViewById(R.id.email)).getText().toString());
                                                    } catch (JSONException e) {
                                                    }

                                                    // Name, cif and registration_id need at least 2
                                                    // characters each; city, county, address, bank,
                                                    // account and email may be empty.
                                                    if (data.optString("name") != null && data.optString("name").length() >= 2
                                                            && data.optString("cif") != null && data.optString("cif").length() >= 2
                                                            && data.optString("registration_id") != null && data.optString("registration_id").length() >= 2
                                                            ) {
                                                        ((TextView) findViewById(R.id.txtName)).setText(data.optString("name"));
                                                        allTextViews.get("partner_cif").setText(data.optString("cif"));
                                                        allTextViews.get("partner_cif").setTag(data.toString());
                                                        // Cleared after the setText above, for the same
                                                        // reason as in the lookup success path, before focus
                                                        // moves on.
                                                        partnerDataChanged = false;
                                                        allTextViews.get("invoiceNo").requestFocus();
                                                        dialog.dismiss();
                                                    }

                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();

                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.cif)).setText(allTextViews.get("partner_cif").getText());

                                    // Validare
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.name)).setAutoValidate(true);
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.name)).addValidator(new RegexpValidator("denumirea partenerului trebuie introdusă", "^(?!\\s*$).+"));
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.name)).validate();
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.cif)).setAutoValidate(true);
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.cif)).addValidator(new RegexpValidator("cui/ci trebuie introdus", "^(?!\\s*$).+"));
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.cif)).validate();
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.reg)).setAutoValidate(true);
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.reg)).addValidator(new RegexpValidator("j/cnp trebuie introdus", "^(?!\\s*$).+"));
                                    ((MaterialEditText) clientDialog.getCustomView().findViewById(R.id.reg)).validate();

                                }
                            })
                            .show();
                } catch (Exception e) {
                }
                // Loading is hidden as soon as the prompt appears; the manual entry then runs
                // without it.
                TOOLS.hideLoading(loading);
            }
        });

    }

    /**
     * Wires handlers for whichever fields and buttons are registered so far. It runs once per page
     * creation, so the null and containsKey guards let each block wait until its page exists. The
     * partner_cif and invoiceOptions blocks have no guard and need the page-one fields registered
     * first.
     */
    public void setViewActions() {

        if (btnDownloadPDF != null) {
            btnDownloadPDF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The PDF variant of the print request for the saved document, stored as
                    // "FACTURA <invoice number>.pdf".
                    String urlDocument = "output_invoices?print&pdf&id=" + savedDocumentId;
                    downloadFile("FACTURA " + allTextViews.get("invoiceNo").getText().toString() + ".pdf", urlDocument);
                }
            });
        }
        if (btnSendEmail != null) {
            btnSendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The input callback does nothing; the address is read from the dialog's input
                    // field when "Trimite" is pressed.
                    new MaterialDialog.Builder(FastInvoicingActivity.this)
                            .title("Facturare rapidă")
                            .content("Trimite factura pe email")
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                            .input("adresa email", "", false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                }
                            })
                            .positiveText("Trimite")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Asks the server to email the PDF of the saved document to
                                    // the typed address.
                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("sendPDFInvoiceToEmail", "true");
                                    requestParams.put("documentId", savedDocumentId);
                                    requestParams.put("email", dialog.getInputEditText().getText().toString());
                                    // Same cash-collection choice as the print request, so the
                                    // emailed PDF matches what was shown.
                                    requestParams.put("withCashCollection", allTextViews.get("payment").getText().toString().equals("încasare cu chitanță") ? "true" : "false");
                                    loading.show();
                                    // Loading is hidden on both outcomes, and neither shows a
                                    // message.
                                    ServerRPC.post("output_invoices", requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            loading.hide();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            loading.hide();
                                        }
                                    });
                                }
                            })
                            .show();
                }
            });
        }

        if (btnOutputInvoices != null) {
            btnOutputInvoices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes with RESULT_OK and the extra output_invoices set to "true".
                    Intent redo = new Intent();
                    redo.putExtra("output_invoices", "true");
                    setResult(RESULT_OK, redo);
                    finish();
                }
            });
        }

        if (btnFastInvoicing != null) {
            btnFastInvoicing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes with RESULT_OK and the extra redo set to "true".
                    Intent redo = new Intent();
                    redo.putExtra("redo", "true");
                    setResult(RESULT_OK, redo);
                    finish();
                }
            });
        }

        // items_list is non-null only after the item page exists; then the list gets the shared
        // adapter and the add button gets its handler.
        if (items_list != null) {
            items_list.setAdapter(items_adapter);
            items_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A line is accepted when the name, type, unit and VAT labels have at least 2
                    // characters, the quantity parses as a non-zero float (negatives pass) and the
                    // price parses as a float not below zero. The shortest VAT label, "0%", has
                    // exactly 2 characters and passes.
                    boolean corect = true;
                    if (allTextViews.get("item_name").getText().length() < 2
                            || allTextViews.get("item_type").getText().length() < 2
                            || allTextViews.get("item_mu").getText().length() < 2
                            || allTextViews.get("item_vat").getText().length() < 2
                            ) corect = false;
                    try {
                        Float cantitate = Float.parseFloat(allTextViews.get("item_quantity").getText().toString());
                        if (cantitate == 0) corect = false;
                        Float pret = Float.parseFloat(allTextViews.get("item_price").getText().toString());
                        if (pret < 0) corect = false;
                    } catch (Exception e) {
                        corect = false;
                    }

                    if (corect) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("itemName", allTextViews.get("item_name").getText());
                            // itemId is present only when a catalogue item was picked, since the
                            // search selection sets the tag; a typed name goes out without
                            // product_id.
                            if (allTextViews.get("item_name").getTag() != null)
                                item.put("itemId", allTextViews.get("item_name").getTag());
                            item.put("itemType", allTextViews.get("item_type").getText());
                            item.put("itemCode", allTextViews.get("item_code").getText());
                            item.put("itemMu", allTextViews.get("item_mu").getText());
                            // The unit id comes from the item_mu tag, set by the SelectMUActivity
                            // result or by a catalogue selection.
                            item.put("itemMuId", allTextViews.get("item_mu").getTag());
                            item.put("itemVat", allTextViews.get("item_vat").getText());
                            item.put("quantity", allTextViews.get("item_quantity").getText());
                            item.put("quantityText", TOOLS.nf(allTextViews.get("item_quantity").getText().toString()));
                            Float price = Float.parseFloat(allTextViews.get("item_price").getText().toString());
                            // Strips the label to the bare rate: "19% inclusă" becomes "19" and
                            // "9%" becomes "9". That number is both the vatRate saveInvoice sends
                            // and the rate used in the math below.
                            String cleanVat = allTextViews.get("item_vat").getText().toString().
                                    replace("% inclusă", "")
                                    .replace("%", "");
                            item.put("vatRate", cleanVat);
                            Float vatRate = Float.parseFloat(cleanVat);
                            Float quantity = Float.parseFloat(allTextViews.get("item_quantity").getText().toString());

                            // With VAT included the typed price is gross: net = price / (1 +
                            // rate/100), total = quantity × gross. For example, price 119 at 19
                            // gives a net of about 100, and quantity 2 gives a total of 238.
                            if (allTextViews.get("item_vat").getText().toString().contains("inclus")) {
                                Float newprice = price / (1 + (vatRate / 100));
                                item.put("price", Double.toString(newprice));
                                item.put("priceText", TOOLS.nf(newprice));
                                item.put("priceWithVat", Float.toString(price));
                                item.put("priceWithVatText", TOOLS.nf(price));
                                Float total = (quantity * price);
                                item.put("total", total);
                                item.put("totalText", TOOLS.nf(total));
                            } else {
                                item.put("price", allTextViews.get("item_price").getText());
                                item.put("priceText", TOOLS.nf(allTextViews.get("item_price").getText().toString()));
                                Float newprice = price * (1 + (vatRate / 100));
                                item.put("priceWithVat", Float.toString(newprice));
                                item.put("priceWithVatText", TOOLS.nf(newprice));
                                Float total = (quantity * price) * (1 + (vatRate / 100));
                                item.put("total", total);
                                item.put("totalText", TOOLS.nf(total));
                            }
                        } catch (Exception e) {
                        }
                        // The line is added, then the item inputs are cleared, including the id
                        // tags, so the next line is not tied to the previous catalogue item or
                        // unit. item_vat keeps its label, so consecutive lines reuse the last VAT
                        // rate.
                        items_adapter.add(item);
                        items_adapter.notifyDataSetChanged();
                        allTextViews.get("item_name").setText("");
                        allTextViews.get("item_name").setTag(null);
                        allTextViews.get("item_type").setText("");
                        allTextViews.get("item_code").setText("");
                        allTextViews.get("item_mu").setText("");
                        allTextViews.get("item_mu").setTag(null);
                        allTextViews.get("item_quantity").setText("");
                        allTextViews.get("item_price").setText("");
                    } else {
                        // Any failed rule from the checks above ends here with a single generic
                        // message.
                        TOOLS.messageBox(FastInvoicingActivity.this, "Trebuie să completați toate datele articolului!\n");
                    }
                }
            });
        }

        if (allTextViews.containsKey("item_name")) {

            // Any text change marks the name as edited, so leaving the field starts a catalogue
            // search.
            allTextViews.get("item_name").addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    itemDataChanged = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Every key except Enter marks the name as edited; returning false lets the field
            // still handle the key.
            allTextViews.get("item_name").setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                        itemDataChanged = true;
                    }

                    return false;
                }
            });

            // Leaving an edited name field starts the search by sending IME_ACTION_DONE through
            // onEditorAction, which calls the listener below.
            allTextViews.get("item_name").setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        if (itemDataChanged)
                            allTextViews.get("item_name").onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                }
            });

            // Looks up the typed name in the catalogue. A match list opens a picker that fills all
            // item fields; no match or a failure clears the other fields and keeps the typed name
            // as a free-text line.
            allTextViews.get("item_name").setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_NULL
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == KeyEvent.KEYCODE_ENTER
                            || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        handled = true;
                        loading.show();
                        RequestParams requestParams = new RequestParams();
                        // The term is appended as typed to the query string.
                        String term = allTextViews.get("item_name").getText().toString();
                        ServerRPC.post("output_fastInvoicing?searchItem&term=" + term, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes) {
                                TOOLS.hideLoading(loading);
                                String response = new String(responseBytes);
                                // An empty body or the literal "none" means no match; any other
                                // body must be a JSON array of items.
                                if(response.length()>0 && !response.equals("none")) {
                                    boolean ok;
                                    JSONArray responseArray;
                                    String[] items;
                                    try {
                                        ok = true;
                                        // Each entry is labelled as name on one line and "type -
                                        // cod code" on the next; list positions match array
                                        // indices, which the selection callback relies on.
                                        responseArray = new JSONArray(response);
                                        items = new String[responseArray.length()];
                                        for (int i = 0; i < responseArray.length(); i++) {
                                            JSONObject data = responseArray.optJSONObject(i);
                                            items[i] = responseArray.optJSONObject(i).optString("name") + "\n" + data.optString("type") + " - cod " + data.optString("code");
                                        }
                                    } catch (Exception e) {
                                        // An unparsable reply shows no picker and leaves the
                                        // fields untouched; loading is already hidden.
                                        ok = false;
                                        items = new String[0];
                                        responseArray = new JSONArray();
                                    }
                                    if (ok) {
                                        // A final copy is needed because the anonymous callback
                                        // reads the array later.
                                        final JSONArray finalResponseArray = responseArray;
                                        new MaterialDialog.Builder(FastInvoicingActivity.this)
                                                .title("Selecție articol")
                                                .items(items)
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                        JSONObject data = finalResponseArray.optJSONObject(which);
                                                        // This setText fires the name watcher, so
                                                        // itemDataChanged is cleared further down, after all
                                                        // fields are set.
                                                        allTextViews.get("item_name").setText(data.opt("name").toString());
                                                        allTextViews.get("item_name").setTag(data.optString("id"));
                                                        allTextViews.get("item_type").setText(data.optString("type"));
                                                        allTextViews.get("item_code").setText(data.optString("code"));
                                                        allTextViews.get("item_mu").setText(data.optString("mu"));
                                                        allTextViews.get("item_mu").setTag(data.optString("muId"));
                                                        // Cleared after the setText calls so the next focus
                                                        // loss from the name field does not search again.
                                                        itemDataChanged = false;

                                                        // Rates 19, 9 and 5 get the " inclusă" form when
                                                        // vatIncluded is "1", matching the labels of the VAT
                                                        // picker that the add handler parses; 0 and any
                                                        // other rate always get the plain form. For example,
                                                        // rate "9" with vatIncluded "1" becomes "9%
                                                        // inclusă".
                                                        String vatText = "";
                                                        switch (data.optString("vatRate")) {
                                                            case "0":
                                                                vatText = data.optString("vatRate") + "%";
                                                                break;
                                                            case "19":
                                                                vatText = data.optString("vatIncluded").equals("1")
                                                                        ?
                                                                        data.optString("vatRate") + "% inclusă"
                                                                        :
                                                                        data.optString("vatRate") + "%";
                                                                break;
                                                            case "9":
                                                                vatText = data.optString("vatIncluded").equals("1")
                                                                        ?
                                                                        data.optString("vatRate") + "% inclusă"
                                                                        :
                                                                        data.optString("vatRate") + "%";
                                                                break;
                                                            case "5":
                                                                vatText = data.optString("vatIncluded").equals("1")
                                                                        ?
                                                                        data.optString("vatRate") + "% inclusă"
                                                                        :
                                                                        data.optString("vatRate") + "%";
                                                                break;
                                                            default:
                                                                vatText = data.optString("vatRate") + "%";
                                                                break;
                                                        }
                                                        allTextViews.get("item_vat").setText(vatText);
                                                        // The tag keeps the bare rate; the add handler still
                                                        // reads the label text.
                                                        allTextViews.get("item_vat").setTag(data.optString("vatRate"));
                                                        // The price shown matches the label: the gross
                                                        // priceWithVat when VAT is included, the net price
                                                        // otherwise, so the add handler's math receives the
                                                        // kind of price it expects. The configured
                                                        // THOUSANDS_SEPARATOR is removed from the TOOLS.nf
                                                        // text before it is displayed.
                                                        if (data.optString("vatIncluded").equals("1")) {
                                                            allTextViews.get("item_price").setText(TOOLS.nf(data.optString("priceWithVat")).replace(App.serverSettings.optJSONObject("defines").optString("THOUSANDS_SEPARATOR"), ""));
                                                        } else {
                                                            allTextViews.get("item_price").setText(TOOLS.nf(data.optString("price")).replace(App.serverSettings.optJSONObject("defines").optString("THOUSANDS_SEPARATOR"), ""));
                                                        }
                                                    }
                                                })
                                                .negativeText("Anulează")
                                                .show();
                                    }
                                } else {
                                    // No catalogue match: the typed name stays, while the id tag
                                    // and every other item field are cleared, VAT included, unlike
                                    // after adding a line.
                                    allTextViews.get("item_name").setTag(null);
                                    allTextViews.get("item_type").setText("");
                                    allTextViews.get("item_mu").setText("");
                                    allTextViews.get("item_code").setText("");
                                    allTextViews.get("item_vat").setText("");
                                    allTextViews.get("item_quantity").setText("");
                                    allTextViews.get("item_price").setText("");
                                    itemDataChanged = false;
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes, Throwable error) {
                                // A failed search clears the same fields as no match and also
                                // hides loading.
                                allTextViews.get("item_name").setTag(null);
                                allTextViews.get("item_type").setText("");
                                allTextViews.get("item_mu").setText("");
                                allTextViews.get("item_code").setText("");
                                allTextViews.get("item_vat").setText("");
                                allTextViews.get("item_quantity").setText("");
                                allTextViews.get("item_price").setText("");
                                itemDataChanged = false;
                                TOOLS.hideLoading(loading);
                            }
                        });

                    }
                    // true for the accepted action ids, so the keyboard's own handling of that
                    // action is skipped.
                    return handled;
                }
            });

        }

        // Tapping the type field offers a fixed two-value list; the chosen text is what the add
        // handler checks and sends as itemType.
        if (allTextViews.containsKey("item_type")) {
            allTextViews.get("item_type").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String[] items = {"marfă", "serviciu"};
                    new MaterialDialog.Builder(FastInvoicingActivity.this)
                            .title("Tip articol")
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    allTextViews.get("item_type").setText(items[which]);
                                }
                            })
                            .negativeText("Anulează")
                            .show();
                }
            });
        }

        // The offered labels are exactly the forms the add handler can strip to a number and test
        // for "inclus".
        if (allTextViews.containsKey("item_vat")) {
            allTextViews.get("item_vat").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String[] items = {"19% inclusă", "19%", "9% inclusă", "9%", "5% inclusă", "5%", "0%"};
                    new MaterialDialog.Builder(FastInvoicingActivity.this)
                            .title("Cotă TVA")
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    allTextViews.get("item_vat").setText(items[which]);
                                }
                            })
                            .negativeText("Anulează")
                            .show();
                }
            });
        }


        // The unit is chosen in SelectMUActivity; onActivityResult writes its name into the field
        // and its id into the tag.
        if (allTextViews.containsKey("item_mu")) {
            allTextViews.get("item_mu").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent selectMu = new Intent(FastInvoicingActivity.this, SelectMUActivity.class);
                    startActivityForResult(selectMu, SELECT_MU);
                }
            });
        }

        // Any text change marks the partner as edited, so leaving the field starts a partner
        // search.
        allTextViews.get("partner_cif").addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                partnerDataChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Every key except Enter marks the partner as edited; returning false lets the field still
        // handle the key.
        allTextViews.get("partner_cif").setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    partnerDataChanged = true;
                }
                return false;
            }
        });
        // Leaving an edited partner field starts the search by sending IME_ACTION_DONE through
        // onEditorAction, which calls the listener below.
        allTextViews.get("partner_cif").setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (partnerDataChanged)
                        allTextViews.get("partner_cif").onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        });


        allTextViews.get("partner_cif").setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handled = true;
                    loading.show();
                    RequestParams requestParams = new RequestParams();
                    // Looks up saved partners by the typed text. A JSON object reply goes straight
                    // to the company lookup, a non-empty array opens a pick list, and an empty
                    // array or a failure also falls back to getOnlineOrManualClient.
                    ServerRPC.post("output_fastInvoicing?searchPartner&term=" + allTextViews.get("partner_cif").getText().toString(), requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                            getOnlineOrManualClient();
                            TOOLS.hideLoading(loading);
                        }

                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                            // lista de parteneri gasiti
                            if (response.length() > 0) {
                                // Parallel arrays indexed like the list rows, so the selection
                                // index picks the matching name, cif, id and full record.
                                final String[] clients = new String[response.length()];
                                final String[] clientIds = new String[response.length()];
                                final String[] names = new String[response.length()];
                                final String[] cifs = new String[response.length()];
                                final String[] clientData = new String[response.length()];
                                for (int i = 0; i < response.length(); i++) {
                                    // Each row shows name, then "CUI fiscalCode / registerCode",
                                    // then the address.
                                    clients[i] = response.optJSONObject(i).optString("name") + "\nCUI " + response.optJSONObject(i).optString("fiscalCode") + " / " + response.optJSONObject(i).optString("registerCode") + "\n" + response.optJSONObject(i).optString("address");
                                    names[i] = response.optJSONObject(i).optString("name");
                                    cifs[i] = response.optJSONObject(i).optString("fiscalCode");
                                    clientIds[i] = response.optJSONObject(i).optString("id");
                                    clientData[i] = response.optJSONObject(i).toString();
                                }
                                try {
                                    new MaterialDialog.Builder(FastInvoicingActivity.this)
                                            .title("Selecție client")
                                            .items(clients)
                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                @Override
                                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                    ((TextView) findViewById(R.id.txtName)).setText(names[which]);
                                                    allTextViews.get("partner_cif").setText(cifs[which]);
                                                    try {
                                                        // The saved partner's keys are renamed to the ones
                                                        // saveInvoice reads (fiscalCode to cif, registerCode
                                                        // to registration_id, locality to city, county to
                                                        // state), and "selected" marks it as picked, which
                                                        // checkStep1 accepts.
                                                        JSONObject tag = new JSONObject();
                                                        JSONObject data = new JSONObject(clientData[which]);
                                                        tag.put("id", clientIds[which]);
                                                        tag.put("name", data.optString("name"));
                                                        tag.put("cif", data.optString("fiscalCode"));
                                                        tag.put("registration_id", data.optString("registerCode"));
                                                        tag.put("city", data.optString("locality"));
                                                        tag.put("state", data.optString("county"));
                                                        tag.put("address", data.optString("address"));
                                                        tag.put("bankAccount", data.optString("bankAccount"));
                                                        tag.put("bank", data.optString("bank"));
                                                        tag.put("email", data.optString("email"));
                                                        tag.put("selected", "true");
                                                        // Cleared after setText on cif, whose watcher had
                                                        // set it, and before focus moves to the invoice
                                                        // number.
                                                        partnerDataChanged = false;
                                                        allTextViews.get("partner_cif").setTag(tag.toString());
                                                    } catch (Exception e) {
                                                        // With a null tag, checkStep1 fails until a partner
                                                        // is resolved again.
                                                        allTextViews.get("partner_cif").setTag(null);

                                                    }
                                                    allTextViews.get("invoiceNo").requestFocus();
                                                }
                                            })
                                            .negativeText("Anulează")
                                            .show();
                                } catch (Exception e) {
                                }
                                // Loading is hidden once the list is shown; the list callback runs
                                // without it.
                                TOOLS.hideLoading(loading);
                            } else {
                                getOnlineOrManualClient();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String error, Throwable errorResponse) {
                            // A failed search does not stop entry: the company lookup, and failing
                            // that the manual form, still follow.
                            getOnlineOrManualClient();
                        }
                    });
                }
                return handled;
            }
        });


        // The date field is filled with today only while empty, so a picked date survives later
        // setViewActions calls.
        if (allTextViews.containsKey("invoiceDate")) {
            Calendar now = Calendar.getInstance();
            if (allTextViews.get("invoiceDate").getText().toString().equals(""))
                allTextViews.get("invoiceDate").setText(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%04d", now.get(Calendar.YEAR)));
            allTextViews.get("invoiceDate").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // currentField must be set before the picker opens, because onDateSet writes
                    // to whatever field it names.
                    currentField = "invoiceDate";
                    Calendar now = Calendar.getInstance();
                    // Weeks start on Monday and today is preselected, whatever the field already
                    // holds.
                    CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment().setOnDateSetListener(FastInvoicingActivity.this).setFirstDayOfWeek(Calendar.MONDAY).setPreselectedDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).setDoneText("Selectează").setCancelText("Anulează");
                    cdp.show(getSupportFragmentManager(), "invoiceDate");
                }
            });
        }

        // The due date gets no default; left blank, saveInvoice omits dueDate.
        if (allTextViews.containsKey("invoiceDue")) {
            Calendar now = Calendar.getInstance();
            allTextViews.get("invoiceDue").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentField = "invoiceDue";
                    Calendar now = Calendar.getInstance();
                    CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment().setOnDateSetListener(FastInvoicingActivity.this).setFirstDayOfWeek(Calendar.MONDAY).setPreselectedDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).setDoneText("Selectează").setCancelText("Anulează");
                    cdp.show(getSupportFragmentManager(), "invoiceDue");
                }
            });
        }

        if (allTextViews.containsKey("payment")) {

            // The default payment tag is built once, holding only collectSerial from the
            // TREASURY_CASHCOLLECTION_PREFIX setting; the null check keeps later calls from
            // replacing a value the user set.
            if (allTextViews.get("payment").getTag() == null) {
                JSONObject payment = new JSONObject();
                try {
                    payment.put("collectSerial", App.serverSettings.optJSONObject("defines").optString("TREASURY_CASHCOLLECTION_PREFIX"));
                } catch (Exception e) {
                }
                allTextViews.get("payment").setTag(payment.toString());
            }

            // Tapping the payment field opens a plain list of four collection modes; the chosen
            // label is what saveInvoice maps to collectType.
            allTextViews.get("payment").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String[] items = {"fără încasare", "încasare cu chitanță", "încasare cu ordin de plată", "încasare cu card"};
                    new AlertDialog.Builder(FastInvoicingActivity.this)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int optionWhich) {
                                    // The label is set first; saveInvoice maps this text to
                                    // collectType.
                                    allTextViews.get("payment").setText(items[optionWhich]);

                                    String serial = "";
                                    String amount = "";
                                    try {
                                        // The current serial and amount are read from the tag to
                                        // prefill the collection dialog.
                                        JSONObject paymentOptions = new JSONObject(allTextViews.get("payment").getTag().toString());
                                        paymentOptions.put("type", Integer.toString(optionWhich));
                                        serial = paymentOptions.optString("collectSerial");
                                        amount = paymentOptions.optString("collectValue");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        JSONObject paymentOptions = new JSONObject();
                                    }
                                    // Index 0 is "fără încasare" and needs no collection document;
                                    // every other choice opens the collection dialog.
                                    if (optionWhich != 0) {
                                        try {

                                            // autoDismiss(false) keeps the dialog open until the
                                            // serial passes the check or "Anulează" is pressed.
                                            final MaterialDialog collectDialog = new MaterialDialog.Builder(FastInvoicingActivity.this)
                                                    .title("Încasare factură")
                                                    .customView(R.layout.fragment_fast_invoicing_collectoptions, true)
                                                    .positiveText("Setează")
                                                    .negativeText("Anulează")
                                                    .autoDismiss(false)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                            JSONObject data = new JSONObject();
                                                            try {
                                                                data.put("collectSerial", ((TextView) dialog.findViewById(R.id.collectSerial)).getText().toString());
                                                                data.put("collectValue", ((TextView) dialog.findViewById(R.id.collectAmount)).getText().toString());
                                                            } catch (JSONException e) {
                                                            }

                                                            // The serial needs at least 2 characters. The tag is
                                                            // then replaced by serial and amount only; an empty
                                                            // amount makes saveInvoice leave collectValue out.
                                                            if (data.optString("collectSerial") != null && data.optString("collectSerial").length() >= 2) {
                                                                allTextViews.get("payment").setTag(data.toString());
                                                                dialog.dismiss();
                                                            }

                                                        }
                                                    })
                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();

                                            ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectSerial)).setText(serial);
                                            ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectSerial)).setAutoValidate(true);
                                            ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectSerial)).addValidator(new RegexpValidator("seria și numărul documentului trebuie introduse", "^(?!\\s*$).+"));
                                            ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectSerial)).validate();
                                            ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectAmount)).setText(amount);
                                            ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectAmount)).setOnKeyListener(new View.OnKeyListener() {
                                                @Override
                                                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                                                    // The amount hint is switched on every key,
                                                    // depending on whether the amount field is empty at
                                                    // that moment.
                                                    if (((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectAmount)).getText().toString().equals(""))
                                                        ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectAmount)).setHint("sumă încasată");
                                                    else
                                                        ((MaterialEditText) collectDialog.getCustomView().findViewById(R.id.collectAmount)).setHint("întreaga sumă încasată");
                                                    return false;
                                                }
                                            });

                                        } catch (Exception e) {
                                        }
                                    }
                                    // The selection list closes on any choice; the collection
                                    // dialog, when opened, stays on its own.
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }

        // Default options, built once while the tag is empty, come from server settings: invoice
        // serial prefix, issuer name and CNP, and vatAtCollect "true" when
        // VAT_AT_INVOICE_COLLECTION is "Da". A missing settings branch throws, and the catch keeps
        // whatever keys were already put.
        if (allTextViews.get("invoiceOptions").getTag() == null) {
            JSONObject collect = new JSONObject();
            try {
                collect.put("serial", App.serverSettings.optJSONObject("defines").optString("OUTPUT_INVOICE_PREFIX"));
                collect.put("documentBy", App.serverSettings.optJSONObject("userProperties").optString("name"));
                collect.put("documentBy", App.serverSettings.optJSONObject("userProperties").optJSONObject("personnelDetails").optString("name"));
                collect.put("documentByCNP", App.serverSettings.optJSONObject("userProperties").optJSONObject("personnelDetails").optString("cnp"));
                if (App.serverSettings.optJSONObject("defines").optString("VAT_AT_INVOICE_COLLECTION").equals("Da")) {
                    collect.put("vatAtCollect", "true");
                }

            } catch (Exception e) {
            }
            allTextViews.get("invoiceOptions").setTag(collect.toString());
        }

        // Tapping the options field opens an editable dialog prefilled from the options tag, whose
        // values saveInvoice later sends.
        allTextViews.get("invoiceOptions").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final MaterialDialog optionsDialog = new MaterialDialog.Builder(FastInvoicingActivity.this)
                        .title("Alte opțiuni factură")
                        .customView(R.layout.fragment_fast_invoicing_otherdata, true)
                        .positiveText("Setează")
                        .negativeText("Anulează")
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // "Setează" replaces the whole options tag with the dialog's
                                // current values, with no checks.
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("serial", ((TextView) dialog.findViewById(R.id.serial)).getText().toString());
                                    data.put("delegateId", ((TextView) dialog.findViewById(R.id.delegateId)).getText().toString());
                                    data.put("transport", ((TextView) dialog.findViewById(R.id.transport)).getText().toString());
                                    data.put("paymentText", ((TextView) dialog.findViewById(R.id.paymentText)).getText().toString());
                                    data.put("documentBy", ((TextView) dialog.findViewById(R.id.documentBy)).getText().toString());
                                    data.put("documentByCNP", ((TextView) dialog.findViewById(R.id.docuementByCNP)).getText().toString());
                                    // The switch is stored as "true" or "", which saveInvoice
                                    // treats as set or not set.
                                    if (((Switch) dialog.findViewById(R.id.vatAtCollect)).isChecked()) {
                                        data.put("vatAtCollect", "true");
                                    } else {
                                        data.put("vatAtCollect", "");
                                    }
                                } catch (JSONException e) {
                                }

                                allTextViews.get("invoiceOptions").setTag(data.toString());
                                dialog.dismiss();

                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                try {
                    // Prefill happens after show, because the custom view's fields are read
                    // through the shown dialog.
                    JSONObject invoiceOptions = new JSONObject(allTextViews.get("invoiceOptions").getTag().toString());
                    ((MaterialEditText) optionsDialog.getCustomView().findViewById(R.id.serial)).setText(invoiceOptions.optString("serial"));
                    ((MaterialEditText) optionsDialog.getCustomView().findViewById(R.id.delegateId)).setText(invoiceOptions.optString("delegateId"));
                    ((MaterialEditText) optionsDialog.getCustomView().findViewById(R.id.transport)).setText(invoiceOptions.optString("transport"));
                    ((MaterialEditText) optionsDialog.getCustomView().findViewById(R.id.paymentText)).setText(invoiceOptions.optString("paymentText"));
                    ((MaterialEditText) optionsDialog.getCustomView().findViewById(R.id.documentBy)).setText(invoiceOptions.optString("documentBy"));
                    ((MaterialEditText) optionsDialog.getCustomView().findViewById(R.id.docuementByCNP)).setText(invoiceOptions.optString("documentByCNP"));
                    ((Switch) optionsDialog.getCustomView().findViewById(R.id.vatAtCollect)).setChecked(invoiceOptions.optString("vatAtCollect").equals("true"));
                } catch (Exception e) {
                }

            }
        });

    }

    /**
     * Same rule as the cancel button: confirm and RESULT_CANCELED before a save, RESULT_OK at once
     * after it.
     */
    @Override
    public void onBackPressed() {
        if(savedDocumentId.equals("")) {
            new ConfirmBox(this, "Anulați factura curentă?", new TOOLS.stringCallback() {
                @Override
                public void onOk(String input) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, "Da", "Nu", "");
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Range-picker callback; only the start date is used, written as in the other onDateSet.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        allTextViews.get(currentField).setText(String.format("%02d", dayOfMonth) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%04d", year));
    }

    /**
     * Walks the view tree depth-first and registers every leaf TextView with a non-empty content
     * description under that text; a later view with the same description replaces the earlier
     * one.
     */
    public void findViews(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = ((ViewGroup) v);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    findViews(child);
                }
            } else if (v instanceof TextView) {
                if (v.getContentDescription() != null && v.getContentDescription().toString() != null && !v.getContentDescription().toString().equals("")) {
                    // A TextView that is not an EditText throws on this cast; the exception is
                    // caught inside that child's own call, so its siblings are still visited.
                    allTextViews.put(v.getContentDescription().toString(), (EditText) v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful unit selection is used; a cancelled result leaves the unit field
        // unchanged.
        if (requestCode == SELECT_MU && resultCode == RESULT_OK) {
            try {
                String id = data.getStringExtra("id");
                String name = data.getStringExtra("name");
                // The name is shown and the id kept in the tag, which the add handler sends as
                // itemMuId.
                allTextViews.get("item_mu").setText(name);
                allTextViews.get("item_mu").setTag(id);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Posts to the given server path and writes the reply bytes under name in the public Downloads
     * folder, then offers to open the file.
     */
    public void downloadFile(final String name, String url) {
        // Trigger the download
        loading.show();
        RequestParams requestParams = new RequestParams();
        ServerRPC.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes) {
                try {
                    // A file with the same name is overwritten, e.g. printing invoice 15 twice
                    // gives a single "FACTURA 15.pdf".
                    File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + name);
                    FileOutputStream out = new FileOutputStream(output);
                    try {
                        out.write(responseBytes);
                    } finally {
                        out.close();
                    }
                    // Opens the saved file as application/pdf through a chooser; NO_HISTORY keeps
                    // the viewer out of the back stack.
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(Uri.fromFile(output), "application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    Intent intent = Intent.createChooser(target, "Document PDF");
                    startActivity(intent);
                } catch (Exception e) {
                    // Any error while writing or opening the file ends in this message; loading is
                    // hidden either way.
                    TOOLS.messageBox(FastInvoicingActivity.this, "PDF-ul nu poate fi salvat.");
                }
                TOOLS.hideLoading(loading);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBytes, Throwable error) {
                // A failed download hides loading with no message.
                TOOLS.hideLoading(loading);
            }
        });
    }

}
