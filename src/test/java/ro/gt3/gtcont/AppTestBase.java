package ro.gt3.gtcont;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import accountingserver.AccountingServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the accounting server stand-in for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AccountingServer server;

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
        setStatic(Filters.class, "instance", null);
        setStatic(ServerRPC.class, "loginRetries", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds; the HTTP answers arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
            fail("expected " + cls.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Hands the finished child's result back to its parent. */
    protected static void returnResult(Activity parent, Activity child, Intent started) {
        waitUntil("the child to finish", child::isFinishing);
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
            menu.expandGroup(group);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        menu.performItemClick(null, menu.getFlatListPosition(packed), 0);
        waitUntil("the answer", () -> !main.loading.isShowing());
    }

    protected static ListView mainList(MainActivity main) {
        return (ListView) main.findViewById(R.id.mainList);
    }

    /** Long-presses a list row, as the user opens its menu, and taps the menu's button with that text. */
    protected static void rowMenu(MainActivity main, int row, String action) {
        ListView list = mainList(main);
        View rowView = list.getAdapter().getView(row, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, 0);
        chooseItem(action);
    }

    /** Taps the item with that text in the latest list dialog. */
    protected static void chooseItem(String text) {
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int index = Arrays.asList(menu.getItems()).indexOf(text);
        if (index < 0) fail(text + " not in " + Arrays.toString(menu.getItems()));
        menu.clickOnItem(index);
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
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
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
}
