package ro.gt3.gtcont;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import accountingserver.AccountingServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the accounting server stand-in for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** How the app shows a date. */
    protected static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    protected AccountingServer server;

    /**
     * Each test gets its own server, and the static BASE_URL is pointed at it before any activity
     * is built, so no request reaches another test's server.
     */
    @Before
    public void startServer() throws Exception {
        server = AccountingServer.start();
        ServerRPC.BASE_URL = server.url();
        // Robolectric keeps the app's static state between tests: start each test as a fresh process would
        App.Status.Module = "main";
        App.Status.OpId = "";
        App.Status.OpMode = 0;
        App.Status.SiteID = "";
        App.Status.SiteName = "CENTRALĂ";
        // Clearing the static instance makes the next test build its filters again instead of
        // inheriting this test's choices.
        privateField(Filters.class, "instance").set(null, null);
        // A count left over from an earlier test's re-logins would change how the next expired
        // session is handled.
        privateField(ServerRPC.class, "loginRetries").set(null, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A private field of the app or a stand-in (target null for a static one), opened for a test to read or set. */
    static Field privateField(Class<?> cls, String name) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds; the HTTP answers arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Twenty seconds of wall time. Past that, the test fails naming what it waited for,
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The looper is paused, so posted and delayed work runs only when the test idles it.
            // Each round advances 250 ms of looper time, and the short sleep gives the HTTP
            // threads real time to answer.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The callbacks queued by whatever made the condition true still have to run before the
        // caller inspects the screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so a second follow for the same
        // start fails. Callers that still need the intent peek it first.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
            fail("expected " + cls.getSimpleName() + " to start, got " + next);
        // Building from the started intent hands its extras to the new activity.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Hands the finished child's result back to its parent. */
    protected static void returnResult(Activity parent, Activity child, Intent started) {
        waitUntil("the child to finish", child::isFinishing);
        // The parent matches the result to the intent it started, so this must be the very intent
        // passed to startActivityForResult.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    protected static LoginActivity launchToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return follow(main, LoginActivity.class);
    }

    protected static void typeLogin(LoginActivity login, String pin, String user, String password) {
        ((TextView) login.findViewById(R.id.pin)).setText(pin);
        ((TextView) login.findViewById(R.id.user)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.authOnClick(null);
    }

    /** Signs in with the seed's account and returns the dashboard, loaded. */
    protected MainActivity signIn() {
        LoginActivity login = launchToLogin();
        typeLogin(login, server.store.pin(), server.store.userName(), server.store.password());
        waitUntil("login", login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        waitUntil("the dashboard", () -> !screenText(main.findViewById(R.id.mainInfo)).isEmpty());
        return main;
    }

    /** Taps a drawer entry: a group (child -1) or one of its modules, and waits for the answer. */
    protected static void openMenu(MainActivity main, int group, int child) {
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.navigationmenu);
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        if (child >= 0) {
            // A child has a flat list position only while its group is expanded.
            menu.expandGroup(group);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));   // an earlier answer's delayed hide must not end this wait
        menu.performItemClick(null, menu.getFlatListPosition(packed), 0);
        awaitLoaded(main);
    }

    /** The header of the drawer. */
    protected static View navigationHeader(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** Waits until the activity's loading spinner is gone (the answer has been shown). */
    protected static void awaitLoaded(Activity a) {
        try {
            // getDeclaredField sees only fields declared on the activity's own class, so every
            // activity passed here must declare its own "loading" dialog.
            Dialog loading = (Dialog) privateField(a.getClass(), "loading").get(a);
            waitUntil(a.getClass().getSimpleName() + " to load", () -> !loading.isShowing());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static ListView mainList(MainActivity main) {
        return (ListView) main.findViewById(R.id.mainList);
    }

    /** Long-presses a list row, as the user opens its menu, and taps the menu's button with that text. */
    protected static void rowMenu(MainActivity main, int row, String action) {
        ListView list = mainList(main);
        // A null convertView makes the adapter build a fresh row, which does not depend on what
        // the list has laid out.
        View rowView = list.getAdapter().getView(row, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, 0);
        chooseItem(action);
    }

    /** The visible text of each row of a list (none while it has no adapter). */
    protected static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter is checked on each round because a list whose data has not arrived has none.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(screenText(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    protected static List<String> rowTexts(MainActivity main) {
        return rowTexts(mainList(main));
    }

    /** The index of the first row of the list whose text starts with leadingText. */
    protected static int rowIndex(ListView list, String leadingText) {
        List<String> rows = rowTexts(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(leadingText)) return i;
        throw new AssertionError("no row " + leadingText + " in " + rows);
    }

    /** Taps the first row of the list whose text starts with leadingText. */
    protected static void tapListRow(ListView list, String leadingText) {
        int row = rowIndex(list, leadingText);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    /** Taps the item with that text in the latest list dialog (AppCompat or framework AlertDialog). */
    protected static void chooseItem(String text) {
        Dialog latest = ShadowDialog.getLatestDialog();
        ListView list = latest instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) latest).getListView() : ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> items = new ArrayList<>();
        // Items are matched by String.valueOf, so the text must equal the adapter item exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        int index = items.indexOf(text);
        if (index < 0) fail(text + " not in " + items);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
        shadowOf(getMainLooper()).idle();
    }

    /** Presses the positive button of the latest ConfirmBox. */
    protected static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the latest MaterialDialog (a confirmation) with its positive button. */
    protected static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : screenText(d.getWindow().getDecorView());
    }

    /** The visible text of a view tree, one line per text view (its hint while empty). */
    static String screenText(View v) {
        // A hidden view hides its whole subtree. GONE and INVISIBLE views both contribute nothing.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint, so a blank field still reads as its label.
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(screenText(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void assertText(String expected, View v) {
        assertEquals(expected, ((TextView) v).getText().toString());
    }

    /** The views of that class in a view tree, hidden ones too, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // Unlike screenText, this walks hidden views too, so fields set to GONE can still be found
        // and checked.
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        return out;
    }

    /** The first view of that class in a view tree that passes the test. */
    protected static <T extends View> T find(View root, Class<T> cls, Predicate<T> test) {
        for (T v : views(root, cls)) if (test.test(v)) return v;
        throw new AssertionError("no such " + cls.getSimpleName() + " on screen: " + screenText(root));
    }

    /** The one header or entry field of a document (ComplexOperationsActivity) whose contentDescription (its POST name) is that text. */
    protected static TextView describedField(Activity document, String description) {
        List<TextView> found = new ArrayList<>();
        for (TextView t : views(document.findViewById(R.id.mainLL), TextView.class))
            if (t.getContentDescription() != null && description.contentEquals(t.getContentDescription())) found.add(t);
        // More than one match would mean a tap or a read could land on the wrong field, so
        // anything but exactly one fails.
        assertEquals("fields described " + description, 1, found.size());
        return found.get(0);
    }

    /** After a tap on a date field: picks the day in the betterpickers calendar shown under that tag and presses its done button. */
    protected static void pickCalendarDay(FragmentActivity activity, String tag, LocalDate day) {
        shadowOf(getMainLooper()).idle();
        CalendarDatePickerDialogFragment calendar =
                (CalendarDatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("the calendar is shown", calendar);
        // betterpickers counts months from 0, as Calendar does. 5 March is passed as (year, 2, 5).
        calendar.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());   // the day tapped
        TextView done = (TextView) calendar.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button);
        // The done button is found by its id. This check keeps the test on the app's own calendar
        // label.
        assertEquals("Selectează", done.getText().toString());
        done.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
