/*
 * Sends the app's HTTP requests through one shared asynchronous client and re-establishes an
 * expired server session without the caller noticing. The post overloads stamp each request with
 * the current time and URL-encode the action path while keeping ?, = and &. They then prefix the
 * path with the first server address. The JSON post variant inspects each reply: an empty object,
 * or a session PIN of 00000 on a non-login request, triggers retryLogin, which chains a login
 * post, a second-step post, a site change and then the original request again. The static
 * loginRetries counter is shared by all calls and bounds these repeats; get resets it, as do
 * failures passing through the JSON wrapper and the end of the repeated request.
 */
package ro.gt3.gtcont;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares one client, one cookie store and one retry
 * counter.
 */
public class ServerRPC {
    /**
     * Public and mutable; the convenience overloads and get read it at call time, so changing it
     * affects only later requests.
     */
    public static String BASE_URL = "http://server.example/";
    /**
     * A single-thread executor is installed on this client just below, so its requests run one
     * after another on one background thread.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    static { client.setThreadPool(Executors.newSingleThreadExecutor()); }
    /**
     * Null until set is called.
     */
    private static PersistentCookieStore myCookieStore;
    /**
     * Passed together with CONNECTION_TIMEOUT to setMaxRetriesAndTimeout on every post.
     */
    private static final int retries = 3;
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Counts session-recovery attempts; post starts retryLogin only while it is below 2, and
     * retryLogin gives up once it exceeds 2.
     */
    private static int loginRetries = 0;

    /**
     * Issues a GET without the timestamp, json marker or session recovery of post; it also clears
     * loginRetries, so an interleaved get restarts the recovery budget.
     */
    public static void get(String url, RequestParams params,
                           JsonHttpResponseHandler responseHandler) {
        loginRetries = 0;
        if (params == null)
            params = new RequestParams();
        client.get(BASE_URL + url, params, responseHandler);
    }

    /**
     * Call before requests that depend on stored session cookies; each call replaces the client's
     * cookie store.
     */
    public static void set(Context ctx) {
        myCookieStore = new PersistentCookieStore(ctx);
        client.setCookieStore(myCookieStore);
    }

    /**
     * Byte-level variant aimed at BASE_URL alone; replies pass through untouched, with no session
     * recovery.
     */
    public static void post(final String action, RequestParams params,
                            AsyncHttpResponseHandler responseHandler) {
        ArrayList<String> servers = new ArrayList<>();
        servers.add(BASE_URL);
        post(action, params, responseHandler, servers);
    }

    /**
     * Only servers.get(0) is used, so an empty list throws IndexOutOfBoundsException before any
     * request is sent.
     */
    public static void post(final String action, RequestParams params,
                            final AsyncHttpResponseHandler responseHandler, ArrayList<String> servers) {
        if (params == null)
            params = new RequestParams();
        // Writes the current time in milliseconds into the caller's own params object.
        params.put("timestamp", Long.toString(new Date().getTime()));
        // These settings stay on the shared client, so they also apply to get calls made
        // afterwards.
        client.setMaxRetriesAndTimeout(retries, CONNECTION_TIMEOUT);
        client.setEnableRedirects(true);
        String encodedAction;
        // Encode the action but keep the query separators intact
        try {
            // For example, ?step2&json encodes to %3Fstep2%26json and is turned back into
            // ?step2&json, while other characters stay encoded, such as a space becoming +.
            encodedAction = URLEncoder.encode(action, "utf-8")
                    .replace("%3F", "?")
                    .replace("%3D", "=")
                    .replace("%26", "&");
        } catch (Exception e) {
            // If encoding throws, the action is sent as given, only trimmed.
            encodedAction = action.trim();
        }
        // This wrapper forwards both callbacks to the caller's handler unchanged.
        client.post(servers.get(0) + encodedAction, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                responseHandler.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                responseHandler.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }


    /**
     * JSON variant of the convenience overload; it gains session recovery by delegating to the
     * four-argument JSON post.
     */
    public static void post(String url, RequestParams params,
                            JsonHttpResponseHandler responseHandler) {
        ArrayList<String> servers = new ArrayList<>();
        servers.add(BASE_URL);
        post(url, params, responseHandler, servers);
    }

    public static void post(final String action, RequestParams params,
                            final JsonHttpResponseHandler responseHandler, ArrayList<String> servers) {
        if (params == null)
            params = new RequestParams();
        params.put("timestamp", Long.toString(new Date().getTime()));
        // Sent with every JSON request, including the login steps that retryLogin posts through
        // this same method.
        params.put("json", "true");
        client.setMaxRetriesAndTimeout(retries, CONNECTION_TIMEOUT);
        client.setEnableRedirects(true);
        String encodedAction;
        // Encode the action but keep the query separators intact
        try {
            encodedAction = URLEncoder.encode(action, "utf-8")
                    .replace("%3F", "?")
                    .replace("%3D", "=")
                    .replace("%26", "&");
        } catch (Exception e) {
            encodedAction = action.trim();
        }
        // Kept final so the callbacks can resend exactly the params that were posted.
        final RequestParams finalParams = params;
        client.post(servers.get(0) + encodedAction, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An empty response or a default PIN means the session expired
                if (response.length() == 0) {
                    // Worked case: an empty reply with the counter at 0 starts recovery and raises
                    // it to 1. If the login reply is also empty, the counter goes to 2. The next
                    // empty reply fails through the String onFailure, which resets the counter.
                    if (loginRetries < 2) {
                        retryLogin(action, finalParams, responseHandler);
                    } else
                        onFailure(statusCode, headers, "", new Throwable());
                } else if (response.optJSONObject("session") != null &&
                        response.optJSONObject("session").optString("PIN").equals("00000") &&
                        !finalParams.has("login") && !finalParams.has("pin") && loginRetries < 2) {
                    // Requests carrying login or pin are excluded, so a login reply showing PIN
                    // 00000 is handed back instead of starting another login.
                    retryLogin(action, finalParams, responseHandler);
                } else
                    responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Logs every array reply at warning level together with the action.
                Log.w("RPC action: ", action + " | " + response);
                // A null array restarts the login only while the counter is below 2.
                if (response == null) {
                    if (loginRetries < 2) {
                        retryLogin(action, finalParams, responseHandler);
                    }
                } else
                    responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                // The other failure overloads delegate here, so any failed request clears the
                // shared counter before the caller receives an empty body.
                loginRetries = 0;
                responseHandler.onFailure(statusCode, headers, new byte[0], errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON error body is dropped; only status, headers and throwable reach the
                // caller.
                onFailure(statusCode, headers, "", throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, "", throwable);
            }
        });
    }


    /**
     * Logs in again with the stored credentials, restores the site and then repeats the original request.
     */
    public static void retryLogin(final String originalAction, final RequestParams originalParams, final JsonHttpResponseHandler originalResponseHandler) {
        // post calls this only while the counter is below 2, so this branch guards direct callers,
        // failing with status 0 and null headers.
        if (loginRetries > 2) {
            originalResponseHandler.onFailure(0, null, new byte[0], new Throwable());
        } else {
            // Raised before the login post so empty replies during recovery see the higher count.
            loginRetries++;
            RequestParams params = new RequestParams();
            params.add("login", "Autentificare");
            // Credentials come from App.appPrefs; a missing PIN falls back to 00000, and a missing
            // username or password falls back to an empty string.
            params.add("pin", App.appPrefs.getString("PIN", "00000"));
            params.add("username", App.appPrefs.getString("username", ""));
            params.add("password", App.appPrefs.getString("password", ""));
            // The login goes through the JSON post, so it also gets timestamp and json, and its
            // failures reset the counter there.
            ServerRPC.post("?json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A PIN of 00000 in the login reply is treated as a failed login: recovery
                    // stops with a failure and a cleared counter.
                    if (response.optString("PIN").equals("00000")) {
                        loginRetries = 0;
                        originalResponseHandler.onFailure(statusCode, headers, new byte[0], new Throwable());
                    } else {
                        try {
                            // optJSONObject returns null when the reply has no define object, and
                            // that null is what gets stored.
                            App.serverSettings.put("defines", response.optJSONObject("define"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestParams params = new RequestParams();
                        // Second login step; its reply fills the account, user and site fields of
                        // App.serverSettings.
                        ServerRPC.post("?step2&json", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Exceptions while storing are swallowed so the chain still moves
                                // on to the site change.
                                try {
                                    App.serverSettings.put("account", response.optJSONObject("account"));
                                    App.serverSettings.put("userProperties", response.optJSONObject("userProperties"));
                                    App.serverSettings.put("userAccess", response.optJSONObject("access"));
                                    App.serverSettings.put("personnelDetails", response.optJSONObject("personnelDetails"));
                                    App.serverSettings.put("siteId", response.optString("siteId"));
                                    App.serverSettings.put("siteName", response.optString("siteName"));
                                } catch (Exception e) {
                                }
                                RequestParams params = new RequestParams();
                                // Switches the new session to the site held in App.Status.SiteID
                                // before the original request is repeated.
                                ServerRPC.post("?changeSite=" + App.Status.SiteID, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        // The original action and params are resent through post,
                                        // which writes a fresh timestamp; the reply goes to the
                                        // caller's original handler.
                                        ServerRPC.post(originalAction, originalParams, new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                originalResponseHandler.onSuccess(statusCode, headers, response);
                                                // The counter is cleared only after the caller's
                                                // handler returns, so a post started inside that
                                                // handler still sees the raised count.
                                                loginRetries = 0;
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                                originalResponseHandler.onSuccess(statusCode, headers, response);
                                                loginRetries = 0;
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                                                originalResponseHandler.onFailure(statusCode, headers, new byte[0], errorResponse);
                                                loginRetries = 0;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                                        originalResponseHandler.onFailure(statusCode, headers, new byte[0], errorResponse);
                                        loginRetries = 0;
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                                originalResponseHandler.onFailure(statusCode, headers, new byte[0], errorResponse);
                                loginRetries = 0;
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String error, Throwable errorResponse) {
                    originalResponseHandler.onFailure(statusCode, headers, new byte[0], errorResponse);
                }
            });

        }

    }
}
