/*
 * Shows the sign-in screen and runs a two-step login against the server through ServerRPC.
 * authOnClick posts the PIN, user name and password. Unless the reply's PIN field equals a fixed
 * rejection value, it then makes a second, parameterless request whose reply fills
 * App.serverSettings. Success marks the user as logged in, saves the login data and settings to
 * App.appPrefs, and replaces this screen with MainActivity. Every failure path hides the loading
 * dialog and shows the same message.
 */
package ro.gt3.gtcont;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class LoginActivity extends AppCompatActivity {

    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Held so the second login step can set the logged flag through app.Options.
        app = (App)this.getApplication();

        setContentView(R.layout.activity_login);

        // The action bar, floating button and toolbar are all hidden so only the login form shows.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // Status bar coloring needs the window API added in Lollipop; older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
        }

        MaterialEditText pin = (MaterialEditText) findViewById(R.id.pin);
        pin.setIconLeft(
                new IconDrawable(
                        this, IoniconsIcons.ion_ios_keypad_outline
                ).color(
                        Color.WHITE
                ).sizeDp(40)
        );

        MaterialEditText user = (MaterialEditText) findViewById(R.id.user);
        user.setIconLeft(
                new IconDrawable(
                        this, IoniconsIcons.ion_ios_person_outline
                ).color(
                        Color.WHITE
                ).sizeDp(40)
        );

        MaterialEditText password = (MaterialEditText) findViewById(R.id.password);
        password.setIconLeft(
                new IconDrawable(
                        this, IoniconsIcons.ion_ios_locked_outline
                ).color(
                        Color.WHITE
                ).sizeDp(40)
        );

        // Opens an external browser page for creating an account; no result comes back to this
        // activity.
        TextView createAccount = (TextView) findViewById(R.id.txtCreateAccount);
        createAccount.setClickable(true);

        createAccount.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.invoicing-vendor.example/cont-gratuit"));
                        startActivity(browserIntent);
                    }
                }
        );
    }

    public void authOnClick (View v) {
        // The loading dialog is shown first and must be hidden on each of the four completion
        // paths below.
        final Dialog loading = TOOLS.getLoadingScreen(this, true);

        RequestParams params = new RequestParams();

        final EditText pin = (EditText) findViewById(R.id.pin);
        final EditText user = (EditText) findViewById(R.id.user);
        final EditText password = (EditText) findViewById(R.id.password);

        // The fixed login field is sent alongside the three user inputs.
        params.add("login", "Autentificare");
        params.add("pin", pin.getText().toString());
        params.add("username", user.getText().toString());
        params.add("password", password.getText().toString());

        ServerRPC.post("?json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply whose PIN equals this fixed string counts as rejected credentials. Any
                // other value, including a missing field that optString turns into an empty
                // string, goes on to step two.
                if (response.optString("PIN").equals("00000")) {
                    TOOLS.hideLoading(loading);
                    TOOLS.messageBox(LoginActivity.this, "Autentificare eșuată!\n" +
                            "Te rugăm să verifici datele introduse și să încerci din nou.");
                } else {
                    RequestParams params = new RequestParams();

                    // The second request carries no parameters; its reply supplies the account,
                    // user, access and site data.
                    ServerRPC.post("?step2&json", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            app.Options.setLogged(true);
                            // An exception on one put skips the puts after it. A missing object
                            // comes back null from optJSONObject, and JSONObject.put with null
                            // removes that key.
                            try {
                                App.serverSettings.put("account", response.optJSONObject("account"));
                                App.serverSettings.put("userProperties", response.optJSONObject("userProperties"));
                                App.serverSettings.put("userAccess", response.optJSONObject("access"));
                                App.serverSettings.put("personnelDetails", response.optJSONObject("personnelDetails"));
                                App.serverSettings.put("siteId", response.optString("siteId"));
                                App.serverSettings.put("siteName", response.optString("siteName"));
                            } catch (Exception e) {

                            }
                            // commit writes synchronously, so the logged flag, login fields and
                            // serialized server settings are stored before MainActivity starts.
                            SharedPreferences.Editor editor = App.appPrefs.edit();
                            editor.putBoolean("logged", true);
                            editor.putString("PIN", pin.getText().toString());
                            editor.putString("username", user.getText().toString());
                            editor.putString("password", password.getText().toString());
                            editor.putString("serverSettings", App.serverSettings.toString());
                            editor.commit();

                            // Site id and name are also kept in App.Status for the running
                            // session.
                            App.Status.SiteID = response.optString("siteId");
                            App.Status.SiteName = response.optString("siteName");
                            Intent main = new Intent(LoginActivity.this, MainActivity.class);
                            TOOLS.hideLoading(loading);
                            startActivity(main);
                            // finish takes the login screen off the back stack, so Back from
                            // MainActivity does not return here.
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A failed step two shows the same message as a rejected PIN, so the
                            // user cannot tell the two apart.
                            TOOLS.hideLoading(loading);
                            TOOLS.messageBox(LoginActivity.this, "Autentificare eșuată!\n" +
                                    "Te rugăm să verifici datele introduse și să încerci din nou.");
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TOOLS.hideLoading(loading);
                TOOLS.messageBox(LoginActivity.this, "Autentificare eșuată!\n" +
                        "Te rugăm să verifici datele introduse și să încerci din nou.");
            }
        });
    }

}
