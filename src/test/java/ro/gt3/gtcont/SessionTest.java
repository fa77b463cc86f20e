/*
 * Robolectric tests of sign-in, the dashboard, session recovery, site choice, logout and the
 * external links, each run against the test server that the base class holds as `server` together
 * with its `store` of records. Each test starts from signIn or launchToLogin, drives the screens
 * through views found by id, and checks both what is shown and what was kept in App.appPrefs or on
 * the server. Steps that wait on a server answer go through waitUntil or awaitLoaded before any
 * assertion. Several tests stop the server or expire its sessions partway through to check that
 * the app stays usable when requests fail.
 */
package ro.gt3.gtcont;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Relies on AppTestBase for the server, the signed-in starting point and the waiting and view
 * helpers used below.
 */
public class SessionTest extends AppTestBase {

    @Test
    public void rightCredentialsReachTheDashboardAndAreKept() {
        MainActivity main = signIn();
        assertText(server.store.company(), main.findViewById(R.id.topTitle));
        // A free account shows the company name, a line break, then the free-account label;
        // compare the pro wording checked further down.
        assertText(server.store.company() + "\ncont gratuit", navigationHeader(main).findViewById(R.id.navAccountInfo));
        assertTrue(App.appPrefs.getBoolean("logged", false));
        assertEquals(server.store.pin(), App.appPrefs.getString("PIN", ""));
        assertEquals(server.store.userName(), App.appPrefs.getString("username", ""));
        assertEquals(server.store.password(), App.appPrefs.getString("password", ""));
        // Masking the flags with FLAG_ALLOW_BACKUP gives zero only when the manifest turns backup
        // off, so the PIN, user name and password kept in the preferences above stay out of device
        // backups.
        assertEquals("kept out of backups", 0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void wrongOrEmptyCredentialsAreRefused() {
        LoginActivity login = launchToLogin();
        // A wrong password and then all-empty fields must each bring up the refusal dialog, leave
        // the login screen open and leave "logged" false.
        typeLogin(login, server.store.pin(), server.store.userName(), "wrong");
        waitUntil("the refusal", () -> latestDialogText().contains("Autentificare eșuată!"));
        typeLogin(login, "", "", "");
        assertFalse(login.isFinishing());
        waitUntil("the refusal", () -> latestDialogText().contains("Autentificare eșuată!"));
        assertFalse(login.isFinishing());
        assertFalse(App.appPrefs.getBoolean("logged", false));

        // Keeps the current refusal dialog so the wait below needs a new one; otherwise the
        // earlier refusal would satisfy it at once.
        Dialog refused = ShadowDialog.getLatestDialog();
        server.stop();                                            // no answer at all
        // The right credentials with the server stopped must still be refused rather than signing
        // in.
        typeLogin(login, server.store.pin(), server.store.userName(), server.store.password());
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != refused && latestDialogText().contains("Autentificare eșuată!"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aProAccountShowsItsValability() {
        // The pro header shows only the date part of this expiry timestamp, without its time.
        server.setAccountLevel("1", "2027-06-30 00:00:00");
        MainActivity main = signIn();
        assertText(server.store.company() + "\ncont pro până la 2027-06-30", navigationHeader(main).findViewById(R.id.navAccountInfo));
    }

    @Test
    public void theDashboardShowsWhatTheStoreHolds() throws Exception {
        MainActivity main = signIn();
        // The item and partner counts come from the store, while the balances and rate are fixed
        // store values: amounts with a thousands comma and two decimals, and the EUR rate with
        // four decimals.
        String text = screenText(main.findViewById(R.id.mainInfo));
        assertTrue(text, text.contains("Articole în baza de date: " + server.store.items().size()));
        assertTrue(text, text.contains("Parteneri în baza de date: " + server.store.partners().size()));
        assertTrue(text, text.contains("Sold casă: 1,034.98"));
        assertTrue(text, text.contains("Sold bancă: 38,275.50"));
        assertTrue(text, text.contains("EUR: 4.9770"));
        assertTrue(text, text.contains("Aveți 1 factură client cu scadența expirată, în valoare de 479.60 RON"));   // with no contracts section
        assertTrue(text, text.contains("Nu există atenționări."));                                                // with no fleet section

        LineChart chart = (LineChart) main.findViewById(R.id.maintableChart);
        // Four data sets are expected; the one at index 2 is summed as outputs and must be
        // positive, so the chart is not drawn from all-zero data.
        assertEquals(4, chart.getData().getDataSets().size());
        float outputs = 0;
        for (int i = 0; i < chart.getData().getDataSets().get(2).getEntryCount(); i++)
            outputs += chart.getData().getDataSets().get(2).getEntryForIndex(i).getY();
        assertTrue(outputs > 0);

        // a touch highlights an entry and the marker shows its value
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
        // The marker is private to the chart and is read by reflection. Its text must equal
        // TOOLS.nf of some entry in any data set, which checks the format without depending on
        // which point the centre touch lands on.
        String shown = ((TextView) marker(chart).findViewById(R.id.tvContent)).getText().toString();
        Set<String> values = new HashSet<>();
        for (ILineDataSet set : chart.getData().getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) values.add(TOOLS.nf(set.getEntryForIndex(i).getY()));
        assertTrue(shown, values.contains(shown));
    }

    @Test
    public void aCompanyWritingAmountsWithADecimalCommaSeesThemSo() {
        // With these separators the same cash balance shows as "1.034,98": dots group the
        // thousands and a comma sets off the decimals.
        server.setSeparators(".", ",");
        MainActivity main = signIn();
        String text = screenText(main.findViewById(R.id.mainInfo));
        assertTrue(text, text.contains("Sold casă: 1.034,98") && text.contains("Sold bancă: 38.275,50"));
    }

    @Test
    public void pullingTheDashboardDownReloadsItAndTheIndicatorStops() throws Exception {
        MainActivity main = signIn();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.mainListSwipe);
        swipe.setRefreshing(true);                                // as the pull ends
        ((SwipeRefreshLayout.OnRefreshListener) privateField(SwipeRefreshLayout.class, "mListener").get(swipe)).onRefresh();
        awaitLoaded(main);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void anUnreachableServerLeavesTheDashboardAndTheListsUsable() {
        MainActivity main = signIn();
        server.stop();
        // Tapping the logo reloads the dashboard with no server; awaitLoaded must still return,
        // and the document list must open showing an empty count text.
        main.logoOnClick(null);
        awaitLoaded(main);
        openMenu(main, 3, 0);
        assertText("", main.findViewById(R.id.topNoRecords));
    }

    /** On a large tablet in landscape the drawer stays open beside the screen: back leaves the app. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void backOnATabletWithTheDrawerLockedOpenLeaves() {
        MainActivity main = signIn();
        // Under the xlarge-land qualifier the activity locks the drawer open, so back has no
        // drawer to close and finishes the activity.
        assertTrue(main.drawerLocked);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Reads LineChart's private "marker" field by reflection and casts it to the app's marker
     * view.
     */
    private static MyMarkerView marker(LineChart chart) throws Exception {
        return (MyMarkerView) privateField(LineChart.class, "marker").get(chart);
    }

    @Test
    public void anExpiredSessionSignsInAgainAndAnswers() {
        MainActivity main = signIn();
        // After the server drops every session, opening the document list must still fill it, and
        // the server must count exactly one live session afterwards.
        server.expireSessions();
        openMenu(main, 3, 0);
        int rows = mainList(main).getAdapter().getCount();
        assertTrue(rows > 0);
        assertText(rows + " documente", main.findViewById(R.id.topNoRecords));
        assertEquals(1, server.liveSessions());
    }

    @Test
    public void aChosenSiteBecomesTheServersAndTheScreenReloads() {
        MainActivity main = signIn();
        String before = screenText(main.findViewById(R.id.mainInfo));
        navigationHeader(main).findViewById(R.id.btnSetSite).performClick();
        // peekNextStartedActivity reads the started intent without removing it from the queue; it
        // is kept to hand back with returnResult once a site is tapped.
        Intent started = shadowOf(main).peekNextStartedActivity();
        SelectSiteActivity sites = follow(main, SelectSiteActivity.class);
        ListView list = (ListView) sites.findViewById(R.id.list);
        waitUntil("the sites", () -> list.getAdapter().getCount() == server.store.sites().size());
        EditText search = (EditText) sites.findViewById(R.id.search);
        // Searching narrows the site list to one row, which is then tapped as the chosen site.
        search.setText("Nord");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("the search", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        returnResult(main, sites, started);
        // The wait compares against the dashboard text captured before the choice, so it ends only
        // once the screen has reloaded.
        waitUntil("the reload", () -> !screenText(main.findViewById(R.id.mainInfo)).equals(before));
        assertEquals("2", server.currentSiteId());
        assertText("GESTIUNE: Depozit Nord", navigationHeader(main).findViewById(R.id.btnSetSite));
    }

    @Test
    public void logoutReturnsToAnEmptyLoginAndStartingAgainShowsIt() {
        MainActivity main = signIn();
        navigationHeader(main).findViewById(R.id.menuLogout).performClick();
        confirm();
        LoginActivity login = follow(main, LoginActivity.class);
        assertText("", login.findViewById(R.id.pin));
        assertFalse(App.appPrefs.getBoolean("logged", false));
        // Reading with the default "x" proves that the key now holds an empty string rather than
        // still holding the password.
        assertEquals("", App.appPrefs.getString("password", "x"));
        // Ending the session on the server happens asynchronously, hence the wait before starting
        // the app again and expecting the login screen.
        waitUntil("the server to end the session", () -> server.liveSessions() == 0);
        launchToLogin();
    }

    @Test
    public void helpAndCreateAccountOpenTheirAddresses() {
        MainActivity main = signIn();
        navigationHeader(main).findViewById(R.id.menuHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link is the server's address followed by the help path for the main section.
        assertEquals(server.url() + "help?helpSection=main", help.getDataString());

        // LoginActivity is built on its own here, apart from the signed-in flow, to reach its
        // create-account link.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtCreateAccount).performClick();
        Intent create = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, create.getAction());
        assertEquals("http://www.invoicing-vendor.example/cont-gratuit", create.getDataString());
    }
}
