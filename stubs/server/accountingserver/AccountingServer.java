// Stand-in for GTCont's accounting web server (not the real one): HTTP on 127.0.0.1, cookie sessions and routing,
// written from shared/PROTOCOL.md. The data and every computed answer live in Store; prints in Printer.
package accountingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class AccountingServer {

    /** A message of the e-mail outbox (sendPDFInvoiceToEmail); nothing is sent. */
    public static final class Mail {
        public final String to, documentId, message;
        public final boolean withCashCollection;
        Mail(String to, String documentId, boolean withCashCollection, String message) {
            this.to = to; this.documentId = documentId; this.withCashCollection = withCashCollection; this.message = message;
        }
        @Override public String toString() { return "Mail{to=" + to + ", documentId=" + documentId + ", withCashCollection=" + withCashCollection + ", message=" + message + "}"; }
    }

    private static final String COOKIE = "GTSESSID";

    /** The data; tests read it (Store's public getters). */
    public final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private Session lastSession;

    private static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String siteId;
        /** Complex-document drafts, key module|id (or module|add). */
        final Map<String, Store.Rec> drafts = new HashMap<>();
        /** Last list filters per module, for ?print without id. */
        final Map<String, Map<String, String>> lastFilters = new HashMap<>();
        /** Replies to recent writes, so that a write the client re-sends (retry) is not applied twice. */
        final Map<String, Reply> replies = new LinkedHashMap<String, Reply>() {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Reply> e) { return size() > 50; }
        };
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    // ------------------------------------------------------------------ public API

    /** Loads the seed and starts on a free port of 127.0.0.1. */
    public static AccountingServer start() {
        try {
            return new AccountingServer(Store.load());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private AccountingServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "accountingserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** "http://127.0.0.1:PORT/", the value for ServerRPC.BASE_URL. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every session: the next JSON request answers {"session":{"PIN":"00000"}}. */
    public void expireSessions() {
        synchronized (store) {
            sessions.clear();
            lastSession = null;
        }
    }

    /** For tests only: the account level ("0" = free) and its valability ("yyyy-mm-dd hh:mm:ss", needed when level is not "0"). */
    public void setAccountLevel(String level, String valability) {
        if (level == null || (!level.equals("0") && (valability == null || valability.length() < 10)))
            throw new IllegalArgumentException("a paid level needs a valability of at least 10 characters");
        synchronized (store) {
            store.account.put("level", level);
            store.account.put("valability", valability == null ? "" : valability);
        }
    }

    /** For tests only: the company's number format, the defines THOUSANDS_SEPARATOR and DECIMAL_SEPARATOR. */
    public void setSeparators(String thousands, String decimal) {
        synchronized (store) {
            store.defines.put("THOUSANDS_SEPARATOR", thousands);
            store.defines.put("DECIMAL_SEPARATOR", decimal);
        }
    }

    public List<Mail> outbox() {
        synchronized (store) { return new ArrayList<>(outbox); }
    }

    /** The site of the session that made the latest request (null when none is live). */
    public String currentSiteId() {
        synchronized (store) { return lastSession == null ? null : lastSession.siteId; }
    }

    public int liveSessions() {
        synchronized (store) { return sessions.size(); }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = dec(ex.getRequestURI().getRawPath()).replaceAll("^/+|/+$", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> query = form(rawQuery);
            String rawBody = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>(query);
            params.putAll(form(rawBody));
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            synchronized (store) {
                r = route(path, query, params, sessionOf(cookies), path + "?" + rawQuery + "|" + new TreeMap<>(params));
            }
        } catch (Store.Bad b) {
            r = text(b.status, b.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.cookie + "; Path=/");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Query string or x-www-form-urlencoded body (UTF-8); keys are decoded too (date%5Bstart%5D -> date[start]). */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            m.put(dec(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : dec(part.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Session sessionOf(List<String> cookieHeaders) {
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders)
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        return null;
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Store.JObj listJson(JSONArray rows) {
        return new Store.JObj().put("data", rows);
    }

    /** Runs a write once per identical request (a retried POST carries the same params, timestamp included). */
    private static Reply once(Session s, String requestKey, Supplier<Reply> write) {
        Reply r = s.replies.get(requestKey);
        if (r == null) {
            r = write.get();
            s.replies.put(requestKey, r);
        }
        return r;
    }

    // ------------------------------------------------------------------ routing (PROTOCOL.md §4)

    private Reply route(String path, Map<String, String> q, Map<String, String> p, Session s, String requestKey) {
        if (path.isEmpty() && p.containsKey("login")) return login(p);
        if (path.equals("settings_users") && q.containsKey("logout")) {
            if (s != null) sessions.remove(s.id);
            if (lastSession == s) lastSession = null;
            return text(200, "ok");
        }
        if (s == null)
            return "true".equals(p.get("json")) ? json(new Store.JObj().put("session", Store.obj("PIN", "00000"))) : text(401, "not logged in");
        lastSession = s;
        if (path.isEmpty()) {
            if (q.containsKey("changeSite")) return changeSite(s, q.get("changeSite"));
            if (q.containsKey("step2")) return step2(s);
            return json(store.dashboard(s.siteId));
        }
        if (path.equals("output_fastInvoicing")) return fastInvoicing(s, q, p, requestKey);
        if (Store.PICKERS.contains(path)) return json(listJson(store.rows(path, p, s.siteId)));
        if (Store.MODULES.contains(path)) return module(s, path, q, p, requestKey);
        return text(404, "unknown action: " + path);
    }

    private Reply login(Map<String, String> p) {
        Map<String, String> a = store.account;
        boolean ok = a.get("pin").equals(p.getOrDefault("pin", "").trim())
                && a.get("username").equals(p.getOrDefault("username", "").trim())
                && a.get("password").equals(p.getOrDefault("password", ""));
        if (!ok) return json(Store.obj("PIN", "00000"));
        Session s = new Session();
        s.siteId = store.site(a.get("defaultSiteId")).id();
        sessions.put(s.id, s);
        lastSession = s;
        Reply r = json(new Store.JObj().put("PIN", a.get("pin")).put("session", Store.obj("PIN", a.get("pin"), "username", a.get("username")))
                .put("define", new Store.JObj(store.defines)));
        r.cookie = s.id;
        return r;
    }

    private Reply step2(Session s) {
        Map<String, String> a = store.account;
        Store.JObj access = new Store.JObj();
        for (String m : Store.MODULES) access.put(m, "1");
        for (String m : Store.PICKERS) access.put(m, "1");
        access.put("output_fastInvoicing", "1");
        Store.Rec site = store.site(s.siteId);
        return json(new Store.JObj()
                .put("account", Store.obj("company", a.get("company"), "level", a.get("level"), "valability", a.get("valability")))
                .put("userProperties", new Store.JObj().put("name", a.get("personName")).put("username", a.get("username"))
                        .put("personnelDetails", Store.obj("name", a.get("personName"), "cnp", a.get("cnp"))))
                .put("personnelDetails", Store.obj("name", a.get("personName"), "cnp", a.get("cnp")))
                .put("access", access)
                .put("siteId", site.id())
                .put("siteName", site.get("name")));
    }

    private Reply changeSite(Session s, String siteId) {
        Store.Rec site = store.find("settings_sites", siteId);
        if (site != null && !site.id().equals(s.siteId)) {
            s.siteId = site.id();
            s.drafts.clear();
        }
        return json(Store.obj("siteId", s.siteId, "siteName", store.site(s.siteId).get("name"), "changed", site != null ? "1" : "0"));
    }

    private Reply module(final Session s, final String m, Map<String, String> q, final Map<String, String> p, String requestKey) {
        final String id = q.get("id");
        if (q.containsKey("delete")) return once(s, requestKey, () -> {
            store.delete(m, id, s.siteId);
            return text(200, "ok");
        });
        if (q.containsKey("print")) return print(s, m, q, p);
        if (p.containsKey("sendPDFInvoiceToEmail")) return once(s, requestKey, () -> email(p));
        String mode = q.containsKey("add") ? "add" : q.containsKey("modify") ? "modify" : q.containsKey("view") ? "view" : null;
        if (mode != null) {
            if (!mode.equals("add") && (id == null || id.isEmpty())) return text(404, "no id");
            if (Store.COMPLEX.contains(m)) return complex(s, m, mode, mode.equals("add") ? null : id, p, requestKey);
            if (Store.SIMPLE.contains(m)) return json(store.simpleLoad(m, id, mode.equals("add"), s.siteId));
            return text(404, m + " has no forms");
        }
        String[] keys = Store.SIMPLE_KEYS.get(m);
        if (keys != null && (p.containsKey(keys[0]) || p.containsKey(keys[1])))
            return once(s, requestKey, () -> text(200, store.simpleSave(m, p, s.siteId)));
        if (q.isEmpty() && p.containsKey("filter")) s.lastFilters.put(m, filters(p));
        return json(listJson(store.rows(m, p, s.siteId)));
    }

    private static Map<String, String> filters(Map<String, String> p) {
        Map<String, String> f = new LinkedHashMap<>(p);
        f.remove("timestamp");
        f.remove("json");
        return f;
    }

    /** Complex documents (§3.10): load starts the session's draft, add_position fills it, the submit key saves it. */
    private Reply complex(final Session s, final String m, String mode, final String id, final Map<String, String> p, String requestKey) {
        final String draftKey = m + "|" + (id == null ? "add" : id);
        if (p.containsKey("add_position")) {
            if (mode.equals("view")) return text(400, "view mode");
            Store.Rec draft = s.drafts.get(draftKey);
            if (draft == null) s.drafts.put(draftKey, draft = store.startDraft(m, id, s.siteId));
            store.draftAddPosition(m, draft, p);
            return text(200, "ok");
        }
        for (String submit : Store.COMPLEX_SUBMITS)
            if (p.containsKey(submit)) {
                if (mode.equals("view")) return text(400, "view mode");
                return once(s, requestKey, () -> {
                    Store.Rec draft = s.drafts.get(draftKey);
                    String saved = store.submitDraft(m, id, draft != null ? draft : store.startDraft(m, id, s.siteId), p, s.siteId);
                    s.drafts.remove(draftKey);
                    return text(200, saved);
                });
            }
        Store.JObj loaded = store.documentLoad(m, id, s.siteId);
        if (!mode.equals("view")) s.drafts.put(draftKey, store.startDraft(m, id, s.siteId));
        return json(loaded);
    }

    private Reply print(Session s, String m, Map<String, String> q, Map<String, String> p) {
        String id = q.get("id");
        List<Printer.Block> blocks;
        if (id != null && !id.isEmpty()) blocks = store.printDocument(m, id, q.containsKey("withCashCollection"), s.siteId);
        else blocks = store.printList(m, p.containsKey("filter") ? filters(p)
                : s.lastFilters.containsKey(m) ? s.lastFilters.get(m) : new LinkedHashMap<String, String>(), s.siteId);
        if (q.containsKey("pdf")) return new Reply(200, "application/pdf", Printer.pdf(blocks));
        return new Reply(200, "text/html; charset=utf-8", Printer.html(blocks).getBytes(StandardCharsets.UTF_8));
    }

    private Reply email(Map<String, String> p) {
        String docId = p.getOrDefault("documentId", "");
        Store.Rec doc = store.find("output_invoices", docId);
        if (doc == null) return text(404, "document not found");
        String to = p.getOrDefault("email", "").trim();
        if (!to.contains("@")) return text(400, "invalid e-mail address");
        boolean withCash = "true".equals(p.get("withCashCollection"));
        String message = "Vă transmitem factura " + store.documentLabel("output_invoices", docId) + ", în valoare de "
                + Store.money(store.totals(doc)[2]) + " " + store.currencyName(doc.get("currencyId"))
                + (withCash ? ", împreună cu chitanța de încasare." : ".") + "\n" + store.account.get("company");
        outbox.add(new Mail(to, docId, withCash, message));
        return text(200, "ok");
    }

    private Reply fastInvoicing(final Session s, Map<String, String> q, final Map<String, String> p, String requestKey) {
        if (q.containsKey("searchPartner")) return json(store.searchPartner(q.get("term")));
        if (q.containsKey("getCompanyData")) {
            Store.JObj company = store.companyData(q.get("cif"));
            return company == null ? text(404, "not found") : json(company);
        }
        if (q.containsKey("searchItem")) {
            JSONArray items = store.searchItem(q.get("term"));
            return items.length() == 0 ? text(200, "none") : json(items);
        }
        if (p.containsKey("saveInvoice")) return once(s, requestKey, () -> text(200, store.fastSave(p, s.siteId)));
        return text(404, "unknown fast-invoicing action");
    }
}
