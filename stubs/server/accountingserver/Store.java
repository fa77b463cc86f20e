// Stand-in for GTCont's accounting web server (not the real one): the in-memory store.
// Loaded from seed.json (and registry.json) on the classpath; every answer of AccountingServer is computed here.
package accountingserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Store {

    /** One record: string fields, and positions for documents. */
    public static final class Rec {
        public final Map<String, String> f = new LinkedHashMap<>();
        public final List<Rec> positions = new ArrayList<>();

        public String get(String key) { String v = f.get(key); return v == null ? "" : v; }
        public Rec set(String key, String value) { f.put(key, value == null ? "" : value); return this; }
        public String id() { return get("id"); }
        Rec copy() {
            Rec r = new Rec();
            r.f.putAll(f);
            for (Rec p : positions) r.positions.add(p.copy());
            return r;
        }
        @Override public String toString() { return f + (positions.isEmpty() ? "" : " " + positions); }
    }

    /** A JSONObject whose put does not throw (Android's org.json declares a checked JSONException). */
    static final class JObj extends JSONObject {
        JObj() { }
        JObj(Map<String, String> m) { super(m); }
        /**
         * Unlike org.json's put, this override throws no checked exception. The cases org.json
         * refuses, such as a null name or a NaN or infinite number, still fail here as an
         * unchecked IllegalArgumentException instead of JSONException.
         */
        @Override public JObj put(String name, Object value) {
            try {
                super.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    /** A refused request: the server answers it with this HTTP status and a plain-text message. */
    static final class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Bad(int status, String message) { super(message); this.status = status; }
    }

    static final List<String> COMPLEX = Arrays.asList("input_invoices", "input_expeditions", "output_invoices", "output_expeditions");
    static final List<String> SIMPLE = Arrays.asList("treasury_cashCollections", "treasury_cashPayments", "parameters_items", "parameters_partners");
    static final List<String> MODULES = Arrays.asList("input_invoices", "input_expeditions", "output_invoices", "output_expeditions",
            "treasury_cashPayments", "treasury_cashCollections", "treasury_bankExtracts", "reports_stock", "reports_dailyCashSales",
            "parameters_items", "parameters_partners");
    static final List<String> PICKERS = Arrays.asList("parameters_currencies", "parameters_mu", "parameters_delegates",
            "parameters_itemGroups", "settings_sites");
    /** Simple forms: module -> {submitAdd, submitMod, idName}. */
    static final Map<String, String[]> SIMPLE_KEYS = new LinkedHashMap<>();
    static {
        SIMPLE_KEYS.put("treasury_cashCollections", new String[]{"addCashCollection", "modifyCashCollection", "cashCollectionId"});
        SIMPLE_KEYS.put("treasury_cashPayments", new String[]{"addCashPayment", "modifyCashPayment", "cashPaymentId"});
        SIMPLE_KEYS.put("parameters_items", new String[]{"addItem", "modifyItem", "itemId"});
        SIMPLE_KEYS.put("parameters_partners", new String[]{"addPartner", "modifyPartner", "partnerId"});
    }
    static final List<String> COMPLEX_SUBMITS = Arrays.asList("addDocument", "addInvoice", "modInvoice");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);

    final Map<String, String> account = new LinkedHashMap<>();
    final Map<String, String> defines = new LinkedHashMap<>();
    private final Map<String, List<Rec>> data = new LinkedHashMap<>();
    private final List<Rec> registry = new ArrayList<>();

    // ------------------------------------------------------------------ loading

    static Store load() {
        Store s = new Store();
        JSONObject seed = parse(resource("seed.json"));
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = seed.opt(key);
            if (key.equals("account")) s.account.putAll(strings((JSONObject) v));
            else if (key.equals("defines")) s.defines.putAll(strings((JSONObject) v));
            else if (v instanceof JSONArray) s.data.put(key, recs((JSONArray) v));
        }
        for (String k : Arrays.asList("settings_sites", "parameters_currencies", "parameters_mu", "parameters_itemGroups",
                "parameters_delegates", "bankAccounts", "parameters_partners", "parameters_items", "input_invoices",
                "input_expeditions", "output_invoices", "output_expeditions", "treasury_cashPayments",
                "treasury_cashCollections", "treasury_bankExtracts"))
            if (!s.data.containsKey(k)) s.data.put(k, new ArrayList<Rec>());
        for (String module : COMPLEX)
            for (Rec d : s.list(module))
                for (Rec p : d.positions) s.fillPosition(p, s.find("parameters_items", p.get("itemId")));
        JSONArray companies = parse(resource("registry.json")).optJSONArray("companies");
        s.registry.addAll(recs(companies));
        return s;
    }

    private static String resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("missing classpath resource accountingserver/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> strings(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); m.put(k, o.opt(k).toString()); }
        return m;
    }

    private static List<Rec> recs(JSONArray a) {
        List<Rec> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Rec r = new Rec();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.equals("positions")) r.positions.addAll(recs(o.optJSONArray(k)));
                else r.set(k, seedValue(k, o.opt(k).toString()));
            }
            list.add(r);
        }
        return list;
    }

    /** Seed dates may be "today", "today-N" or "today+N" so that the seed's documents fall in the lists' default period. */
    private static String seedValue(String key, String v) {
        if ((key.equals("date") || key.equals("dueDate")) && v.startsWith("today")) {
            String off = v.substring(5).replace("+", "");
            return fmt(LocalDate.now().plusDays(off.isEmpty() ? 0 : Long.parseLong(off)));
        }
        return v;
    }

    // ------------------------------------------------------------------ public access for tests

    /** A copy of the records of a kind: a module name (e.g. "output_invoices", "parameters_partners"), or "bankAccounts". */
    public synchronized List<Rec> list(String kind) {
        List<Rec> l = data.get(kind);
        return l == null ? new ArrayList<Rec>() : new ArrayList<>(l);
    }
    /** The seed account's login: PIN, user name and password. */
    public synchronized String pin() { return account.get("pin"); }
    public synchronized String userName() { return account.get("username"); }
    public synchronized String password() { return account.get("password"); }
    public synchronized String company() { return account.get("company"); }

    public List<Rec> partners() { return list("parameters_partners"); }
    public List<Rec> items() { return list("parameters_items"); }
    public List<Rec> sites() { return list("settings_sites"); }
    /** Documents of a module (all sites); each has a "siteId". */
    public List<Rec> documents(String module) { return list(module); }
    public List<Rec> cashCollections() { return list("treasury_cashCollections"); }
    public List<Rec> cashPayments() { return list("treasury_cashPayments"); }

    public synchronized Rec find(String kind, String id) {
        if (id == null) return null;
        for (Rec r : list(kind)) if (r.id().equals(id)) return r;
        return null;
    }

    /** Net value, VAT and total of a document: {value, vat, total}. */
    public synchronized double[] totals(Rec doc) {
        double value = 0, vat = 0;
        for (Rec p : doc.positions) { double v = lineValue(p); value += v; vat += lineVat(p, v); }
        return new double[]{round(value), round(vat), round(value + vat)};
    }

    /** Paid (input invoices) or collected (output invoices) amount, from linked cash operations and bank extracts. */
    public synchronized double paid(String module, Rec doc) {
        double sum = 0;
        boolean input = module.equals("input_invoices");
        if (!input && !module.equals("output_invoices")) return 0;
        for (Rec c : list(input ? "treasury_cashPayments" : "treasury_cashCollections"))
            if (c.get("invoiceId").equals(doc.id())) sum += num(c.get("value"));
        for (Rec b : list("treasury_bankExtracts"))
            if (b.get("invoiceId").equals(doc.id())) sum += num(b.get(input ? "debit" : "credit"));
        return round(sum);
    }

    /** Stock quantity of an item on a site at a date (dd-mm-yyyy), from the stored documents' positions. */
    public synchronized double stock(String itemId, String siteId, String date) {
        return stockOf(itemId, siteId, date(date) == null ? LocalDate.now() : date(date))[0];
    }

    // ------------------------------------------------------------------ helpers

    static LocalDate date(String s) {
        if (s == null) return null;
        try { return LocalDate.parse(s.trim(), DMY); } catch (Exception e) { return null; }
    }
    static String fmt(LocalDate d) { return d == null ? "" : d.format(DMY); }

    /** Lenient number: "1,234.50", "1234,5", "1 234.5" -> 1234.5; blank or invalid -> 0. */
    static double num(String s) { Double d = numOrNull(s); return d == null ? 0 : d; }
    static Double numOrNull(String s) {
        if (s == null) return null;
        String t = s.trim().replace(" ", "").replace("\u00a0", "");
        if (t.isEmpty()) return null;
        int c = t.lastIndexOf(','), p = t.lastIndexOf('.');
        if (c >= 0 && p >= 0) t = c > p ? t.replace(".", "").replace(',', '.') : t.replace(",", "");
        else if (c >= 0) t = t.indexOf(',') == c ? t.replace(',', '.') : t.replace(",", "");
        try { double d = Double.parseDouble(t); return Double.isNaN(d) || Double.isInfinite(d) ? null : d; }
        catch (NumberFormatException e) { return null; }
    }
    static double round(double d) { return Math.round(d * 100) / 100.0; }
    static String money(double d) { return String.format(Locale.US, "%.2f", round(d) == 0 ? 0.0 : round(d)); }
    /** Quantities and unit prices: up to 4 decimals, no trailing zeros. */
    static String qty(double d) {
        BigDecimal b = BigDecimal.valueOf(Math.round(d * 10000) / 10000.0).stripTrailingZeros();
        return b.signum() == 0 ? "0" : b.toPlainString();
    }
    /** Lower case, without diacritics (ă â î ș ş ț ţ -> a a i s s t t), for searches. */
    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
    static boolean has(String hay, String needle) { return needle == null || needle.trim().isEmpty() || fold(hay).contains(fold(needle.trim())); }
    /** SQL LIKE with % and _, case-insensitive. */
    static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray())
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        return value.toUpperCase(Locale.ROOT).matches(re.toString().toUpperCase(Locale.ROOT));
    }
    /** A select filter value, or null for "no filter" (absent, "", "__reset"). */
    static String sel(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.trim().isEmpty() || v.equals("__reset") ? null : v.trim();
    }
    static boolean inRange(String d, Map<String, String> p, String name) {
        LocalDate from = date(p.get(name + "[start]")), to = date(p.get(name + "[stop]"));
        if (from == null && to == null) return true;
        LocalDate x = date(d);
        return x != null && (from == null || !x.isBefore(from)) && (to == null || !x.isAfter(to));
    }
    static String cif(String s) {
        String t = (s == null ? "" : s).toUpperCase(Locale.ROOT).replaceAll("[\\s.-]", "");
        return t.startsWith("RO") ? t.substring(2) : t;
    }
    static JObj json(Rec r) {
        JObj o = new JObj();
        for (Map.Entry<String, String> e : r.f.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }
    static JObj obj(String... kv) {
        JObj o = new JObj();
        for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    String nextId(String kind) {
        long max = 0;
        for (Rec r : list(kind)) try { max = Math.max(max, Long.parseLong(r.id())); } catch (NumberFormatException ignored) { }
        return String.valueOf(max + 1);
    }
    /** Next free document number of a module (numbering is per module, across sites). */
    String nextNo(String kind) {
        long max = 0;
        for (Rec r : list(kind)) try { max = Math.max(max, Long.parseLong(r.get("no").trim())); } catch (NumberFormatException ignored) { }
        return String.valueOf(max + 1);
    }
    Rec primary() {
        for (Rec c : list("parameters_currencies")) if (c.get("primary").equals("1")) return c;
        return list("parameters_currencies").get(0);
    }
    String currencyName(String id) { Rec c = find("parameters_currencies", id); return c == null ? primary().get("name") : c.get("name"); }
    String partnerName(String id) { Rec p = find("parameters_partners", id); return p == null ? "" : p.get("name"); }
    Rec site(String id) { Rec s = find("settings_sites", id); return s != null ? s : list("settings_sites").get(0); }
    Rec mu(String idOrName) {
        for (Rec m : list("parameters_mu")) if (m.id().equals(idOrName) || m.get("name").equalsIgnoreCase(idOrName)) return m;
        return null;
    }
    static double lineValue(Rec p) { return round(num(p.get("quantity")) * num(p.get("price"))); }
    static double lineVat(Rec p, double value) { return round(value * num(p.get("vatRate")) / 100); }
    double rate(Rec doc) {
        Double r = numOrNull(doc.get("exchangeRate"));
        if (r != null && r > 0) return r;
        Rec c = find("parameters_currencies", doc.get("currencyId"));
        return c == null ? 1 : Math.max(num(c.get("exchangeRate")), 0.0001);
    }
    void fillPosition(Rec p, Rec item) {
        if (item == null) return;
        p.set("itemName", item.get("name")).set("itemCode", item.get("code")).set("itemType", item.get("type"));
        Rec m = mu(item.get("mu"));
        p.set("itemMu", m == null ? item.get("mu") : m.get("name")).set("itemMuId", m == null ? item.get("mu") : m.id());
    }
    /** Item's sell prices: {net, withVat}; the stored price includes VAT when vatIncluded is "1". */
    static double[] itemPrices(Rec item) {
        double price = num(item.get("price")), vat = num(item.get("vat"));
        return item.get("vatIncluded").equals("1") ? new double[]{price / (1 + vat / 100), price} : new double[]{price, price * (1 + vat / 100)};
    }
    static String typeText(String type) {
        switch (type) {
            case "I": return "marfă";
            case "S": return "serviciu";
            case "U": return "serie unică";
            case "F": return "flotă";
            default: return type;
        }
    }
    static String typeCode(String text) {
        String t = fold(text);
        if (t.startsWith("serv") || t.equals("s")) return "S";
        if (t.startsWith("serie") || t.equals("u")) return "U";
        if (t.startsWith("flot") || t.equals("f")) return "F";
        return "I";
    }

    // ------------------------------------------------------------------ stock

    /** {quantity, average input price} of an item on a site up to a date. Services are not stocked. */
    private double[] stockOf(String itemId, String siteId, LocalDate upTo) {
        double q = 0, inQ = 0, inV = 0;
        for (String module : COMPLEX) {
            boolean input = module.startsWith("input");
            for (Rec d : list(module)) {
                LocalDate dd = date(d.get("date"));
                if (!d.get("siteId").equals(siteId) || dd == null || dd.isAfter(upTo)) continue;
                for (Rec p : d.positions) {
                    if (!p.get("itemId").equals(itemId)) continue;
                    double pq = num(p.get("quantity"));
                    q += input ? pq : -pq;
                    if (input) { inQ += pq; inV += pq * num(p.get("price")) * rate(d); }
                }
            }
        }
        return new double[]{q, inQ > 0 ? inV / inQ : 0};
    }

    // ------------------------------------------------------------------ lists

    /** Rows of a list or picker (module name), narrowed by the module's filter params. */
    synchronized JSONArray rows(String module, Map<String, String> p, String siteId) {
        JSONArray out = new JSONArray();
        if (COMPLEX.contains(module)) {
            for (Rec d : sortedDocs(module, siteId)) {
                JObj row = docRow(module, d);
                if (!inRange(d.get("date"), p, "date") || !inRange(d.get("dueDate"), p, "dueDate")) continue;
                if (!has(d.get("no"), p.get("no")) || !has(row.optString("partnerName") + " " + row.optString("partnerFiscalCode"), p.get("partner"))) continue;
                if (!hasItem(d, p.get("itemName"))) continue;
                String paidSel = sel(p, module.equals("input_invoices") ? "payed" : "collected");
                if (module.endsWith("_invoices") && paidSel != null && !paidState(row, module).equals(paidSel)) continue;
                if (module.equals("input_expeditions") && sel(p, "nir") != null && !d.get("nir").equals(sel(p, "nir"))) continue;
                out.put(row);
            }
        } else if (module.startsWith("treasury_cash")) {
            for (Rec c : sortedDocs(module, siteId)) {
                JObj row = cashRow(c);
                if (!inRange(c.get("date"), p, "date")) continue;
                if (!has(c.get("no") + " " + c.get("description") + " " + row.optString("partnerName"), p.get("search"))) continue;
                out.put(row);
            }
        } else if (module.equals("treasury_bankExtracts")) {
            for (Rec b : sortedDocs(module, null)) {
                JObj row = bankRow(b);
                if (!inRange(b.get("date"), p, "date") || !has(b.get("no"), p.get("no")) || !has(row.optString("partnerName"), p.get("partner"))) continue;
                String nir = sel(p, "nir");
                if (nir != null && !(nir.equals("1") ? num(b.get("credit")) > 0 : num(b.get("debit")) > 0)) continue;
                out.put(row);
            }
        } else if (module.equals("reports_stock")) {
            LocalDate at = date(p.get("date")) == null ? LocalDate.now() : date(p.get("date"));
            String search = p.get("search");
            for (Rec item : list("parameters_items")) {
                if (item.get("type").equals("S") || !has(item.get("name") + " " + item.get("code") + " " + item.get("alias"), search)) continue;
                double[] st = stockOf(item.id(), siteId, at);
                if (Math.abs(st[0]) < 0.00005) continue;
                out.put(obj("id", item.id(), "itemId", item.id(), "itemName", item.get("name"), "itemCode", item.get("code"),
                        "itemMu", item.get("mu"), "groupId", item.get("groupId"), "quantity", qty(st[0]),
                        "price", money(st[1]), "value", money(st[0] * st[1]), "dateF", fmt(at)));
            }
        } else if (module.equals("reports_dailyCashSales")) {
            LocalDate day = date(p.get("date")) == null ? LocalDate.now() : date(p.get("date"));
            String group = sel(p, "itemGroup");
            for (Rec d : sortedDocs("output_invoices", siteId)) {
                if (!day.equals(date(d.get("date")))) continue;
                Rec receipt = null;
                for (Rec c : list("treasury_cashCollections")) if (c.get("invoiceId").equals(d.id())) { receipt = c; break; }
                if (receipt == null) continue;
                for (int i = 0; i < d.positions.size(); i++) {
                    Rec pos = d.positions.get(i);
                    Rec item = find("parameters_items", pos.get("itemId"));
                    String groupId = item == null ? "" : item.get("groupId");
                    if ((group != null && !group.equals(groupId)) || !has(pos.get("itemName"), p.get("itemName"))) continue;
                    double v = lineValue(pos), q = num(pos.get("quantity"));
                    out.put(obj("id", d.id() + "-" + (i + 1), "documentId", d.id(), "no", receipt.get("no"),
                            "invoiceNo", d.get("no"), "dateF", d.get("date"), "itemId", pos.get("itemId"), "itemName", pos.get("itemName"),
                            "itemCode", pos.get("itemCode"), "itemMu", pos.get("itemMu"), "groupId", groupId, "quantity", qty(q),
                            "price", q == 0 ? "0" : qty(round(v + lineVat(pos, v)) / q)));
                }
            }
        } else if (module.equals("parameters_items")) {
            String type = sel(p, "type");
            for (Rec item : list("parameters_items")) {
                if (type != null && !item.get("type").equals(type)) continue;
                if (!has(item.get("name") + " " + item.get("alias") + " " + item.get("code") + " " + item.get("code1") + " "
                        + item.get("code2") + " " + item.get("code3") + " " + item.get("code4") + " " + item.get("code5"), p.get("search"))) continue;
                out.put(itemRow(item, siteId));
            }
        } else if (module.equals("parameters_partners")) {
            String type = sel(p, "type");
            for (Rec pa : list("parameters_partners")) {
                if (type != null && !like(pa.get("type"), type)) continue;
                if (!has(pa.get("name") + " " + pa.get("fiscalCode") + " " + pa.get("registerCode") + " " + pa.get("locality"), p.get("search"))) continue;
                out.put(partnerJson(pa));
            }
        } else if (PICKERS.contains(module)) {
            for (Rec r : list(module)) if (has(r.get("name"), p.get("search"))) out.put(json(r));
        }
        return out;
    }

    private List<Rec> sortedDocs(String kind, String siteId) {
        List<Rec> l = new ArrayList<>();
        for (Rec d : list(kind)) if (siteId == null || d.get("siteId").equals(siteId)) l.add(d);
        Collections.sort(l, new Comparator<Rec>() {
            @Override public int compare(Rec a, Rec b) {
                LocalDate x = date(a.get("date")), y = date(b.get("date"));
                int c = x == null || y == null ? 0 : y.compareTo(x);
                return c != 0 ? c : Long.compare(idNum(b), idNum(a));
            }
        });
        return l;
    }
    private static long idNum(Rec r) { try { return Long.parseLong(r.id()); } catch (NumberFormatException e) { return 0; } }
    private static boolean hasItem(Rec d, String name) {
        if (name == null || name.trim().isEmpty()) return true;
        for (Rec p : d.positions) if (has(p.get("itemName"), name)) return true;
        return false;
    }
    private static String paidState(JObj row, String module) {
        double total = num(row.optString("total")), paid = num(row.optString(module.equals("input_invoices") ? "paid" : "collected"));
        return paid <= 0.004 ? "0" : paid >= total - 0.004 ? "1" : "0.5";
    }

    JObj docRow(String module, Rec d) {
        double[] t = totals(d);
        Rec partner = find("parameters_partners", d.get("partnerId"));
        JObj o = obj("id", d.id(), "no", d.get("no"), "serial", d.get("serial"), "dateF", d.get("date"), "dueDateF", d.get("dueDate"),
                "partnerId", d.get("partnerId"), "partnerName", partner == null ? "" : partner.get("name"),
                "partnerFiscalCode", partner == null ? "" : partner.get("fiscalCode"),
                "currencyId", d.get("currencyId"), "currency", currencyName(d.get("currencyId")), "exchangeRate", qty(rate(d)),
                "value", money(t[0]), "vat", money(t[1]), "total", money(t[2]), "positionsCount", String.valueOf(d.positions.size()));
        if (module.equals("input_invoices")) o.put("paid", money(paid(module, d)));
        if (module.equals("output_invoices")) o.put("collected", money(paid(module, d)));
        if (module.equals("input_expeditions")) o.put("nir", d.get("nir").isEmpty() ? "0" : d.get("nir"));
        if (module.endsWith("_expeditions")) o.remove("total");   // an expedition's amount is its value
        return o;
    }
    JObj cashRow(Rec c) {
        return obj("id", c.id(), "no", c.get("no"), "serial", c.get("serial"), "dateF", c.get("date"), "partnerId", c.get("partnerId"),
                "partnerName", partnerName(c.get("partnerId")), "value", money(num(c.get("value"))), "currencyId", c.get("currencyId"),
                "currency", currencyName(c.get("currencyId")), "description", c.get("description"), "invoiceId", c.get("invoiceId"));
    }
    JObj bankRow(Rec b) {
        Rec acc = find("bankAccounts", b.get("accountId"));
        return obj("id", b.id(), "no", b.get("no"), "dateF", b.get("date"), "partnerId", b.get("partnerId"),
                "partnerName", partnerName(b.get("partnerId")), "description", b.get("description"),
                "credit", num(b.get("credit")) == 0 ? "0" : money(num(b.get("credit"))),
                "debit", num(b.get("debit")) == 0 ? "0" : money(num(b.get("debit"))),
                "accountId", b.get("accountId"), "account", acc == null ? "" : acc.get("account"), "bank", acc == null ? "" : acc.get("bank"),
                "currency", acc == null ? "" : currencyName(acc.get("currencyId")));
    }
    JObj itemRow(Rec item, String siteId) {
        JObj o = json(item);
        double[] pr = itemPrices(item);
        double[] st = item.get("type").equals("S") ? new double[2] : stockOf(item.id(), siteId, LocalDate.now());
        Rec m = mu(item.get("mu"));
        Rec g = find("parameters_itemGroups", item.get("groupId"));
        o.put("muId", m == null ? item.get("mu") : m.id());
        o.put("group", g == null ? "" : g.get("name"));
        o.put("sellPrice", money(pr[0]));
        o.put("sellPriceWithVat", money(pr[1]));
        o.put("sellCurrency", currencyName(item.get("currencyId")));
        o.put("stock", qty(st[0]));
        o.put("stockPrice", money(st[1]));
        return o;
    }
    static JObj partnerJson(Rec pa) {
        JObj o = json(pa);
        for (String k : Arrays.asList("name", "fiscalCode", "registerCode", "type", "pf", "country", "county", "locality", "address",
                "workplace", "bankAccount", "bank", "contact", "phone", "email"))
            if (!o.has(k)) o.put(k, "");
        return o;
    }

    // ------------------------------------------------------------------ dashboard

    synchronized JObj dashboard(String siteId) {
        LocalDate today = LocalDate.now();
        Rec prim = primary();
        JObj currency = obj("id", prim.id(), "name", prim.get("name"));
        JObj data = new JObj();

        String[] months = {"ian", "feb", "mar", "apr", "mai", "iun", "iul", "aug", "sep", "oct", "nov", "dec"};
        JSONArray labels = new JSONArray(), in = new JSONArray(), inPaid = new JSONArray(), out = new JSONArray(), outColl = new JSONArray();
        for (int back = 5; back >= 0; back--) {
            LocalDate m = today.withDayOfMonth(1).minusMonths(back);
            labels.put(months[m.getMonthValue() - 1] + " " + m.getYear());
            double[] i = monthSums("input_invoices", siteId, m), o = monthSums("output_invoices", siteId, m);
            in.put(money(i[0])); inPaid.put(money(i[1])); out.put(money(o[0])); outColl.put(money(o[1]));
        }
        data.put("graph", new JObj().put("labels", labels).put("input", in).put("inputPaid", inPaid)
                .put("output", out).put("outputCollected", outColl));

        int active = 0;
        for (Rec i : list("parameters_items")) if (!i.get("active").equals("0")) active++;
        data.put("parameters_items", obj("count", String.valueOf(list("parameters_items").size()), "active", String.valueOf(active)));
        data.put("parameters_partners", obj("count", String.valueOf(list("parameters_partners").size())));

        double cash = num(site(siteId).get("cashOpening"));
        int unlinkedIn = 0, unlinkedOut = 0;
        for (Rec c : list("treasury_cashCollections")) if (c.get("siteId").equals(siteId)) {
            cash += num(c.get("value")) * rate(c);
            if (find("output_invoices", c.get("invoiceId")) == null) unlinkedIn++;
        }
        for (Rec c : list("treasury_cashPayments")) if (c.get("siteId").equals(siteId)) {
            cash -= num(c.get("value")) * rate(c);
            if (find("input_invoices", c.get("invoiceId")) == null) unlinkedOut++;
        }
        data.put("treasury_cashCollections", new JObj().put("balance", money(cash)).put("errors", obj("count", String.valueOf(unlinkedIn))));
        data.put("treasury_cashPayments", new JObj().put("errors", obj("count", String.valueOf(unlinkedOut))));

        JObj accounts = new JObj();
        double bank = 0;
        for (Rec a : list("bankAccounts")) {
            double bal = num(a.get("opening"));
            for (Rec b : list("treasury_bankExtracts"))
                if (b.get("accountId").equals(a.id())) bal += num(b.get("credit")) - num(b.get("debit"));
            Rec cur = find("parameters_currencies", a.get("currencyId"));
            bank += bal * (cur == null ? 1 : num(cur.get("exchangeRate")));
            accounts.put(a.id(), obj("bank", a.get("bank"), "account", a.get("account"), "balance", money(bal), "currency", currencyName(a.get("currencyId"))));
        }
        data.put("treasury_bankExtracts", new JObj().put("balance", money(bank)).put("accounts", accounts));

        JObj rates = new JObj();
        for (Rec c : list("parameters_currencies")) if (!c.get("primary").equals("1")) rates.put(c.get("name"), c.get("exchangeRate"));
        data.put("parameters_currencies", new JObj().put("rates", rates).put("warnings", new JObj()));

        data.put("input_invoices", dues("input_invoices", siteId, num(defines.get("TILE_INPUT_DUE_DAYS")), currency));
        data.put("output_invoices", dues("output_invoices", siteId, num(defines.get("TILE_OUTPUT_DUE_DAYS")), currency));
        // no contracts (crm_providerContracts, crm_clientContracts) or fleet (erp_fleet) modules here: their sections are left out
        data.put("erp_tasks", new JSONArray());
        data.put("reports_audit", new JObj());

        JObj r = new JObj();
        r.put("define", new JObj(defines));
        r.put("primaryCurrency", currency);
        r.put("data", data);
        return r;
    }

    private double[] monthSums(String module, String siteId, LocalDate month) {
        double total = 0, paid = 0;
        for (Rec d : list(module)) {
            LocalDate dd = date(d.get("date"));
            if (!d.get("siteId").equals(siteId) || dd == null || dd.getYear() != month.getYear() || dd.getMonth() != month.getMonth()) continue;
            total += totals(d)[2] * rate(d);
            paid += paid(module, d) * rate(d);
        }
        return new double[]{total, paid};
    }

    private JObj dues(String module, String siteId, double days, JObj currency) {
        LocalDate today = LocalDate.now();
        int n = 0, nx = 0;
        double v = 0, vx = 0;
        for (Rec d : list(module)) {
            LocalDate due = date(d.get("dueDate"));
            if (!d.get("siteId").equals(siteId) || due == null) continue;
            double rest = (totals(d)[2] - paid(module, d)) * rate(d);
            if (rest <= 0.004) continue;
            if (due.isBefore(today)) { nx++; vx += rest; }
            else if (!due.isAfter(today.plusDays((long) days))) { n++; v += rest; }
        }
        return new JObj().put("dues", obj("count", String.valueOf(n), "value", money(v)))
                .put("duesExpired", obj("count", String.valueOf(nx), "value", money(vx))).put("currency", currency);
    }

    // ------------------------------------------------------------------ simple records (cash operations, items, partners)

    synchronized JObj simpleLoad(String module, String id, boolean add, String siteId) {
        JObj d;
        if (add) {
            d = new JObj();
            if (module.startsWith("treasury_cash"))
                d.put("freeNumber", nextNo(module)).put("dateF", fmt(LocalDate.now())).put("currencyId", primary().id());
            else if (module.equals("parameters_items")) d.put("currencyId", primary().id());
            else d.put("country", "România");
        } else {
            Rec r = find(module, id);
            if (r == null || (module.startsWith("treasury_cash") && !r.get("siteId").equals(siteId))) throw new Bad(404, "record not found");
            if (module.startsWith("treasury_cash")) {
                d = cashRow(r);
                d.put("value", r.get("value"));
            } else if (module.equals("parameters_items")) {
                d = json(r);
                Rec m = mu(r.get("mu"));
                d.put("muId", m == null ? r.get("mu") : m.id());
                if (r.get("currencyId").isEmpty()) d.put("currencyId", primary().id());
            } else d = partnerJson(r);
        }
        return new JObj().put("data", d);
    }

    /** Saves a simple form (add or modify); absent keys keep their old values on modify. Returns the record's id. */
    synchronized String simpleSave(String module, Map<String, String> p, String siteId) {
        String[] keys = SIMPLE_KEYS.get(module);
        boolean add = p.containsKey(keys[0]);
        Rec old = add ? null : find(module, p.get(keys[2]));
        if (!add && (old == null || (module.startsWith("treasury_cash") && !old.get("siteId").equals(siteId))))
            throw new Bad(404, "record not found");
        Rec r = add ? new Rec() : old.copy();
        if (module.startsWith("treasury_cash")) {
            copy(p, r, "no", "date", "partnerId", "value", "currencyId", "description");
            if (add) {
                if (r.get("date").isEmpty()) r.set("date", fmt(LocalDate.now()));
                if (r.get("currencyId").isEmpty()) r.set("currencyId", primary().id());
                r.set("siteId", siteId).set("invoiceId", "");
                if (module.equals("treasury_cashCollections")) r.set("serial", defines.get("TREASURY_CASHCOLLECTION_PREFIX"));
            }
            require(!r.get("no").trim().isEmpty(), "numărul trebuie completat");
            require(date(r.get("date")) != null, "data nu este validă");
            require(find("parameters_partners", r.get("partnerId")) != null, "partenerul trebuie selectat");
            require(numOrNull(r.get("value")) != null, "valoarea trebuie completată");
            require(find("parameters_currencies", r.get("currencyId")) != null, "moneda trebuie completată");
            r.set("value", money(num(r.get("value"))));
        } else if (module.equals("parameters_items")) {
            copy(p, r, "name", "type", "currencyId", "price", "vat", "alias", "code1", "code2", "code3", "code4", "code5");
            if (p.containsKey("vatIncluded") || add) r.set("vatIncluded", "on".equals(p.get("vatIncluded")) ? "1" : "0");
            if (p.containsKey("mu")) {
                Rec m = mu(p.get("mu"));
                require(m != null, "unitatea de măsură nu există");
                r.set("mu", m.get("name"));
            }
            if (add) {
                if (r.get("type").isEmpty()) r.set("type", "I");
                if (r.get("mu").isEmpty()) r.set("mu", list("parameters_mu").get(0).get("name"));
                if (r.get("currencyId").isEmpty()) r.set("currencyId", primary().id());
                if (r.get("vat").isEmpty()) r.set("vat", defines.get("DEFAULT_VAT"));
                r.set("code", "ART" + nextId(module)).set("groupId", "").set("active", "1");
                for (String k : Arrays.asList("alias", "price", "code1", "code2", "code3", "code4", "code5")) r.set(k, r.get(k));
            }
            require(!r.get("name").trim().isEmpty(), "denumirea trebuie completată");
            require(Arrays.asList("I", "S", "U", "F").contains(r.get("type")), "tipul articolului nu este valid");
            require(numOrNull(r.get("vat")) != null, "cota de TVA trebuie completată");
            require(r.get("price").trim().isEmpty() || numOrNull(r.get("price")) != null, "prețul nu este valid");
            require(find("parameters_currencies", r.get("currencyId")) != null, "moneda nu există");
            r.set("vat", qty(num(r.get("vat"))));
            if (!r.get("price").trim().isEmpty()) r.set("price", money(num(r.get("price"))));
        } else {
            copy(p, r, "name", "fiscalCode", "type", "registerCode", "country", "county", "locality", "address", "bankAccount",
                    "bank", "contact", "phone", "email");
            if (p.containsKey("pf") || add) r.set("pf", "on".equals(p.get("pf")) ? "1" : "0");
            if (add) {
                if (r.get("country").isEmpty()) r.set("country", "România");
                for (String k : Arrays.asList("county", "locality", "address", "workplace", "bankAccount", "bank", "contact", "phone", "email"))
                    r.set(k, r.get(k));
            }
            for (String k : Arrays.asList("name", "fiscalCode", "registerCode"))
                require(!r.get(k).trim().isEmpty(), k + " trebuie completat");
            require(Arrays.asList("C", "F", "CF").contains(r.get("type")), "tipul partenerului nu este valid");
        }
        if (add) {
            r.set("id", nextId(module));
            Rec ordered = new Rec().set("id", r.id());
            ordered.f.putAll(r.f);
            data.get(module).add(ordered);
            return ordered.id();
        }
        old.f.clear();
        old.f.putAll(r.f);
        return old.id();
    }

    private static void copy(Map<String, String> p, Rec r, String... keys) {
        for (String k : keys) if (p.containsKey(k)) r.set(k, p.get(k).trim());
    }
    private static void require(boolean ok, String message) { if (!ok) throw new Bad(400, message); }

    /** Deletes a record; partners and items still used by documents are refused. */
    synchronized void delete(String module, String id, String siteId) {
        Rec r = find(module, id);
        if (r == null || (r.f.containsKey("siteId") && !r.get("siteId").equals(siteId))) throw new Bad(404, "record not found");
        if (module.equals("parameters_partners") || module.equals("parameters_items")) {
            String key = module.equals("parameters_partners") ? "partnerId" : "itemId";
            for (String kind : Arrays.asList("input_invoices", "input_expeditions", "output_invoices", "output_expeditions",
                    "treasury_cashPayments", "treasury_cashCollections", "treasury_bankExtracts"))
                for (Rec d : list(kind)) {
                    boolean used = d.get(key).equals(id);
                    for (Rec pos : d.positions) used |= pos.get(key).equals(id);
                    if (used) throw new Bad(409, "înregistrarea este folosită în documente");
                }
        }
        if (module.endsWith("_invoices")) {  // payments of a deleted invoice stay, unlinked
            boolean input = module.startsWith("input");
            for (Rec c : list(input ? "treasury_cashPayments" : "treasury_cashCollections"))
                if (c.get("invoiceId").equals(id)) c.set("invoiceId", "");
            for (Rec b : list("treasury_bankExtracts"))
                if (b.get("invoiceId").equals(id) && num(b.get(input ? "debit" : "credit")) > 0) b.set("invoiceId", "");
        }
        data.get(module).remove(r);
    }

    // ------------------------------------------------------------------ documents with positions

    /** data.documentProperties of a complex document; id null for a new one. */
    synchronized JObj documentLoad(String module, String id, String siteId) {
        JObj header = new JObj();
        JSONArray positions = new JSONArray();
        Rec prim = primary();
        if (id == null) {
            header.put("no", nextNo(module)).put("currencyId", prim.id()).put("currencyName", prim.get("name"))
                    .put("exchangeRate", "").put("paymentText", "");
        } else {
            Rec d = find(module, id);
            if (d == null || !d.get("siteId").equals(siteId)) throw new Bad(404, "document not found");
            header = docRow(module, d);
            header.put("dateF", d.get("date")).put("currencyName", currencyName(d.get("currencyId")))
                    .put("exchangeRate", d.get("exchangeRate")).put("paymentText", d.get("paymentText"))
                    .put("delegateId", d.get("delegateId").isEmpty() ? "0" : d.get("delegateId"));
            if (d.get("rc").equals("1")) header.put("rc", "1");  // only when set (PROTOCOL.md §3.10)
            if (d.get("dueDate").isEmpty()) header.remove("dueDateF");
            Rec del = find("parameters_delegates", d.get("delegateId"));
            header.put("delegateName", del == null ? d.get("delegateName") : del.get("name"));
            for (Rec p : d.positions) {
                JObj o = json(p);
                o.put("itemProperties", obj("type", p.get("itemType")));
                positions.put(o);
            }
        }
        return new JObj().put("data", new JObj().put("documentProperties",
                new JObj().put("header", header).put("positions", positions)));
    }

    /** A new draft: the stored header (modify) with no positions. */
    synchronized Rec startDraft(String module, String id, String siteId) {
        Rec draft = new Rec();
        if (id != null) {
            Rec d = find(module, id);
            if (d == null || !d.get("siteId").equals(siteId)) throw new Bad(404, "document not found");
            draft.f.putAll(d.f);
        }
        return draft;
    }

    private static void applyHeader(Rec d, Map<String, String> p) {
        copy(p, d, "no", "date", "dueDate", "currencyId", "exchangeRate", "paymentText", "delegateId");
        if (p.containsKey("partner_id")) d.set("partnerId", p.get("partner_id").trim());
        if (p.containsKey("rc")) d.set("rc", "on".equals(p.get("rc")) ? "1" : "0");
    }

    synchronized void draftAddPosition(String module, Rec draft, Map<String, String> p) {
        applyHeader(draft, p);
        Rec item = find("parameters_items", p.get("item_id"));
        require(item != null, "articolul nu există");
        Double q = numOrNull(p.get("item_quantity")), price = numOrNull(p.get("item_price"));
        require(q != null && price != null, "cantitatea și prețul trebuie completate");
        Rec pos = new Rec().set("itemId", item.id()).set("quantity", qty(q)).set("price", qty(price))
                .set("vatRate", module.endsWith("_expeditions") ? "0" : qty(num(p.get("item_vat"))));
        fillPosition(pos, item);
        draft.positions.add(pos);
    }

    /** Persists a draft's header and positions (positions replaced on modify). Returns the document's id. */
    synchronized String submitDraft(String module, String id, Rec draft, Map<String, String> p, String siteId) {
        Rec d = draft.copy();
        applyHeader(d, p);
        if (d.get("currencyId").isEmpty()) d.set("currencyId", primary().id());
        require(find("parameters_partners", d.get("partnerId")) != null, "partenerul trebuie selectat");
        require(!d.get("no").trim().isEmpty(), "numărul trebuie completat");
        require(date(d.get("date")) != null, "data nu este validă");
        require(d.get("dueDate").isEmpty() || date(d.get("dueDate")) != null, "scadența nu este validă");
        require(find("parameters_currencies", d.get("currencyId")) != null, "moneda nu există");
        require(!d.positions.isEmpty(), "documentul nu are poziții");
        if (id == null) {
            Rec n = new Rec().set("id", nextId(module)).set("siteId", siteId);
            for (Map.Entry<String, String> e : d.f.entrySet())
                if (!e.getKey().equals("id") && !e.getKey().equals("siteId")) n.set(e.getKey(), e.getValue());
            if (module.equals("output_invoices") && n.get("serial").isEmpty()) n.set("serial", defines.get("OUTPUT_INVOICE_PREFIX"));
            if (module.equals("output_expeditions") && n.get("serial").isEmpty()) n.set("serial", defines.get("OUTPUT_EXPEDITION_PREFIX"));
            if (module.equals("input_expeditions") && n.get("nir").isEmpty()) n.set("nir", "0");
            n.positions.addAll(d.positions);
            data.get(module).add(n);
            return n.id();
        }
        Rec stored = find(module, id);
        if (stored == null) throw new Bad(404, "document not found");
        stored.f.putAll(d.f);
        stored.set("id", id);
        stored.positions.clear();
        stored.positions.addAll(d.positions);
        return id;
    }

    // ------------------------------------------------------------------ fast invoicing

    synchronized JSONArray searchPartner(String term) {
        JSONArray a = new JSONArray();
        String t = cif(term);
        if (t.isEmpty()) return a;
        for (Rec pa : list("parameters_partners")) if (cif(pa.get("fiscalCode")).contains(t)) a.put(partnerJson(pa));
        return a;
    }

    /** The registry's company for a CIF, or null. */
    synchronized JObj companyData(String c) {
        for (Rec r : registry)
            if (!cif(c).isEmpty() && cif(r.get("cif")).equals(cif(c))) return json(r);
        return null;
    }

    /** Active items whose name or code matches, for output_fastInvoicing?searchItem. */
    synchronized JSONArray searchItem(String term) {
        JSONArray a = new JSONArray();
        if (term == null || term.trim().isEmpty()) return a;
        for (Rec item : list("parameters_items")) {
            if (item.get("active").equals("0") || !has(item.get("name") + " " + item.get("code"), term)) continue;
            double[] pr = itemPrices(item);
            Rec m = mu(item.get("mu"));
            a.put(obj("id", item.id(), "name", item.get("name"), "type", typeText(item.get("type")), "code", item.get("code"),
                    "mu", m == null ? item.get("mu") : m.get("name"), "muId", m == null ? item.get("mu") : m.id(),
                    "vatRate", item.get("vat"), "vatIncluded", item.get("vatIncluded").equals("1") ? "1" : "0",
                    "price", money(pr[0]), "priceWithVat", money(pr[1])));
        }
        return a;
    }

    /** Saves a fast invoice (and its new partner, and its cash collection when collectType is cash). Returns its id. */
    synchronized String fastSave(Map<String, String> p, String siteId) {
        require(!p.getOrDefault("no", "").trim().isEmpty(), "numărul facturii trebuie completat");
        require(date(p.get("date")) != null, "data nu este validă");
        String due = p.getOrDefault("dueDate", "").trim();
        require(due.isEmpty() || date(due) != null, "scadența nu este validă");
        String c = p.getOrDefault("partner_cif", "").trim();
        require(!c.isEmpty() && !p.getOrDefault("partner_name", "").trim().isEmpty(), "clientul trebuie completat");
        JSONArray lines;
        try { lines = new JSONArray(p.getOrDefault("positions", "")); } catch (Exception e) { throw new Bad(400, "pozițiile nu sunt valide"); }
        require(lines.length() > 0, "factura nu are poziții");

        Rec doc = new Rec();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            require(l != null, "pozițiile nu sunt valide");
            Double q = numOrNull(l.optString("quantity")), price = numOrNull(l.optString("price"));
            require(q != null && price != null && !l.optString("name").trim().isEmpty(), "poziția " + (i + 1) + " nu este completă");
            Rec pos = new Rec().set("itemId", "").set("itemName", l.optString("name").trim()).set("itemCode", l.optString("code"))
                    .set("itemType", typeCode(l.optString("type"))).set("quantity", qty(q)).set("price", qty(price))
                    .set("vatRate", qty(num(l.optString("vat"))));
            Rec m = mu(l.optString("mu"));
            pos.set("itemMu", m == null ? l.optString("mu") : m.get("name")).set("itemMuId", m == null ? l.optString("mu") : m.id());
            Rec item = find("parameters_items", l.optString("product_id", null));
            if (item != null) {  // the line keeps what the user typed; blanks come from the item
                Rec fromItem = new Rec();
                fillPosition(fromItem, item);
                pos.set("itemId", item.id()).set("itemType", item.get("type"));
                for (String k : Arrays.asList("itemCode", "itemMu", "itemMuId"))
                    if (pos.get(k).isEmpty()) pos.set(k, fromItem.get(k));
            }
            doc.positions.add(pos);
        }

        Rec partner = null;
        for (Rec pa : list("parameters_partners")) if (cif(pa.get("fiscalCode")).equals(cif(c))) { partner = pa; break; }
        if (partner == null) {
            partner = new Rec().set("id", nextId("parameters_partners")).set("name", p.get("partner_name").trim()).set("fiscalCode", c)
                    .set("registerCode", p.getOrDefault("partner_registerCode", "")).set("type", "C")
                    .set("pf", c.matches("\\d{13}") ? "1" : "0").set("country", "România")
                    .set("county", p.getOrDefault("partner_county", "")).set("locality", p.getOrDefault("partner_locality", ""))
                    .set("address", p.getOrDefault("partner_address", "")).set("workplace", "")
                    .set("bankAccount", p.getOrDefault("partner_bankAccount", "")).set("bank", p.getOrDefault("partner_bank", ""))
                    .set("contact", "").set("phone", "").set("email", p.getOrDefault("partner_email", ""));
            data.get("parameters_partners").add(partner);
        }

        Rec prim = primary();
        doc.set("id", nextId("output_invoices")).set("siteId", siteId).set("no", p.get("no").trim())
                .set("serial", p.getOrDefault("serial", defines.get("OUTPUT_INVOICE_PREFIX")))
                .set("date", p.get("date").trim()).set("dueDate", due).set("partnerId", partner.id())
                .set("currencyId", prim.id()).set("exchangeRate", "1").set("paymentText", p.getOrDefault("paymentText", ""))
                .set("delegateName", p.getOrDefault("delegateId", "")).set("vatAtCollect", p.getOrDefault("vatAtCollect", ""))
                .set("documentBy", p.getOrDefault("documentBy", "")).set("documentByCNP", p.getOrDefault("documentByCNP", ""))
                .set("collectType", p.getOrDefault("collectType", ""));
        data.get("output_invoices").add(doc);

        if ("cash".equals(p.get("collectType"))) {
            double total = totals(doc)[2];
            Double v = numOrNull(p.get("collectValue"));
            String serial = p.getOrDefault("collectSerial", "").trim();
            data.get("treasury_cashCollections").add(new Rec().set("id", nextId("treasury_cashCollections")).set("siteId", siteId)
                    .set("no", nextNo("treasury_cashCollections"))
                    .set("serial", serial.isEmpty() ? defines.get("TREASURY_CASHCOLLECTION_PREFIX") : serial)
                    .set("date", doc.get("date")).set("partnerId", partner.id()).set("value", money(v == null ? total : v))
                    .set("currencyId", prim.id())
                    .set("description", "Încasare factura " + doc.get("serial") + " " + doc.get("no")).set("invoiceId", doc.id()));
        }
        return doc.id();
    }

    // ------------------------------------------------------------------ print

    private static final Map<String, String> TITLES = new LinkedHashMap<>();
    static {
        TITLES.put("input_invoices", "Facturi intrare"); TITLES.put("input_expeditions", "Avize intrare");
        TITLES.put("output_invoices", "Facturi ieșire"); TITLES.put("output_expeditions", "Avize ieșire");
        TITLES.put("treasury_cashPayments", "Plăți casă"); TITLES.put("treasury_cashCollections", "Încasări casă");
        TITLES.put("treasury_bankExtracts", "Extrase bancă"); TITLES.put("reports_stock", "Stoc curent");
        TITLES.put("reports_dailyCashSales", "Vânzări zilnice casă"); TITLES.put("parameters_items", "Articole");
        TITLES.put("parameters_partners", "Parteneri");
    }
    /** List columns: {label, key, "sum" when totalled}. */
    private static String[][] listColumns(String module) {
        if (COMPLEX.contains(module)) {
            String paid = module.equals("input_invoices") ? "paid" : module.equals("output_invoices") ? "collected" : null;
            return paid == null
                    ? new String[][]{{"Nr.", "no"}, {"Data", "dateF"}, {"Partener", "partnerName"}, {"Valoare", "value", "sum"}, {"Moneda", "currency"}}
                    : new String[][]{{"Nr.", "no"}, {"Data", "dateF"}, {"Scadența", "dueDateF"}, {"Partener", "partnerName"}, {"Total", "total", "sum"},
                    {module.startsWith("input") ? "Plătit" : "Încasat", paid, "sum"}, {"Moneda", "currency"}};
        }
        switch (module) {
            case "treasury_cashPayments":
            case "treasury_cashCollections":
                return new String[][]{{"Nr.", "no"}, {"Data", "dateF"}, {"Partener", "partnerName"}, {"Descriere", "description"}, {"Valoare", "value", "sum"}};
            case "treasury_bankExtracts":
                return new String[][]{{"Nr.", "no"}, {"Data", "dateF"}, {"Partener", "partnerName"}, {"Descriere", "description"}, {"Debit", "debit", "sum"}, {"Credit", "credit", "sum"}};
            case "reports_stock":
                return new String[][]{{"Cod", "itemCode"}, {"Articol", "itemName"}, {"UM", "itemMu"}, {"Cantitate", "quantity", "sum"}, {"Preț", "price"}, {"Valoare", "value", "sum"}};
            case "reports_dailyCashSales":
                return new String[][]{{"Bon", "no"}, {"Cod", "itemCode"}, {"Articol", "itemName"}, {"UM", "itemMu"}, {"Cantitate", "quantity", "sum"}, {"Preț", "price"}};
            case "parameters_items":
                return new String[][]{{"Cod", "code"}, {"Denumire", "name"}, {"Tip", "type"}, {"UM", "mu"}, {"Preț cu TVA", "sellPriceWithVat"}, {"TVA %", "vat"}, {"Stoc", "stock"}};
            default:
                return new String[][]{{"Denumire", "name"}, {"CIF", "fiscalCode"}, {"Reg. com.", "registerCode"}, {"Tip", "type"}, {"Localitate", "locality"}, {"Telefon", "phone"}};
        }
    }

    synchronized List<Printer.Block> printList(String module, Map<String, String> filters, String siteId) {
        JSONArray rows = rows(module, filters, siteId);
        String[][] cols = listColumns(module);
        Printer.Block b = new Printer.Block("LISTA " + TITLES.get(module));
        b.lines.add(account.get("company") + " - " + site(siteId).get("name"));
        StringBuilder f = new StringBuilder();
        for (Map.Entry<String, String> e : filters.entrySet())
            if (!e.getKey().equals("filter") && !e.getKey().equals("json") && !e.getKey().equals("timestamp")
                    && !e.getValue().trim().isEmpty() && !e.getValue().equals("__reset"))
                f.append(f.length() == 0 ? "Filtre: " : ", ").append(e.getKey()).append(" = ").append(e.getValue());
        if (f.length() > 0) b.lines.add(f.toString());
        b.cols = new String[cols.length];
        double[] sums = new double[cols.length];
        for (int c = 0; c < cols.length; c++) b.cols[c] = cols[c][0];
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String[] cells = new String[cols.length];
            for (int c = 0; c < cols.length; c++) {
                cells[c] = row.optString(cols[c][1]);
                if (cols[c].length > 2) sums[c] += num(cells[c]);
            }
            b.rows.add(cells);
        }
        b.footer.add(rows.length() + " înregistrări");
        for (int c = 0; c < cols.length; c++)
            if (cols[c].length > 2) b.footer.add("Total " + cols[c][0].toLowerCase(Locale.ROOT) + ": " + (cols[c][1].equals("quantity") ? qty(sums[c]) : money(sums[c])));
        return Collections.singletonList(b);
    }

    synchronized List<Printer.Block> printDocument(String module, String id, boolean withCashCollection, String siteId) {
        Rec d = find(module, id);
        if (d == null || (d.f.containsKey("siteId") && !d.get("siteId").equals(siteId)) || !(COMPLEX.contains(module) || module.startsWith("treasury_cash")))
            throw new Bad(404, "document not found");
        List<Printer.Block> blocks = new ArrayList<>();
        if (module.startsWith("treasury_cash")) { blocks.add(receipt(module, d)); return blocks; }
        boolean input = module.startsWith("input");
        boolean invoice = module.endsWith("_invoices");
        Rec partner = find("parameters_partners", d.get("partnerId"));
        Printer.Block b = new Printer.Block((invoice ? "FACTURA" : "AVIZ DE ÎNSOȚIRE A MĂRFII") + (input ? " (intrare)" : ""));
        b.lines.add((d.get("serial").isEmpty() ? "" : "Seria " + d.get("serial") + " ") + "nr. " + d.get("no") + " din " + d.get("date")
                + (d.get("dueDate").isEmpty() ? "" : ", scadența " + d.get("dueDate")));
        String company = join(account.get("company"), "CIF " + account.get("companyFiscalCode"), account.get("companyRegisterCode"),
                account.get("companyAddress"));
        String other = partner == null ? "" : join(partner.get("name"), "CIF " + partner.get("fiscalCode"), partner.get("registerCode"),
                partner.get("address"), partner.get("locality"), partner.get("county"));
        b.lines.add("Furnizor: " + (input ? other : company));
        b.lines.add((invoice ? "Client: " : "Destinatar: ") + (input ? company : other));
        b.lines.add("Moneda: " + currencyName(d.get("currencyId")) + (d.get("rc").equals("1") ? ", taxare inversă" : "")
                + (d.get("paymentText").isEmpty() ? "" : ", plata: " + d.get("paymentText")));
        Rec del = find("parameters_delegates", d.get("delegateId"));
        String delegate = del != null ? del.get("name") : d.get("delegateName");
        if (!delegate.isEmpty()) b.lines.add("Delegat: " + delegate);
        b.cols = new String[]{"Nr.", "Denumire", "UM", "Cant.", "Preț unitar", "Valoare", "TVA %", "TVA"};
        int i = 0;
        for (Rec p : d.positions) {
            double v = lineValue(p);
            b.rows.add(new String[]{String.valueOf(++i), p.get("itemName"), p.get("itemMu"), p.get("quantity"), money(num(p.get("price"))),
                    money(v), p.get("vatRate"), money(lineVat(p, v))});
        }
        double[] t = totals(d);
        String cur = " " + currencyName(d.get("currencyId"));
        b.footer.add("Total fără TVA: " + money(t[0]) + cur);
        b.footer.add("TVA: " + money(t[1]) + cur);
        b.footer.add("Total: " + money(t[2]) + cur);
        if (invoice) b.footer.add((input ? "Plătit: " : "Încasat: ") + money(paid(module, d)) + cur);
        if (!d.get("documentBy").isEmpty())
            b.footer.add("Întocmit de: " + d.get("documentBy") + (d.get("documentByCNP").isEmpty() ? "" : ", CNP " + d.get("documentByCNP")));
        blocks.add(b);
        if (withCashCollection && module.equals("output_invoices"))
            for (Rec c : list("treasury_cashCollections")) if (c.get("invoiceId").equals(d.id())) blocks.add(receipt("treasury_cashCollections", c));
        return blocks;
    }

    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) if (part != null && !part.trim().isEmpty()) b.append(b.length() == 0 ? "" : ", ").append(part.trim());
        return b.toString();
    }

    private Printer.Block receipt(String module, Rec c) {
        boolean in = module.equals("treasury_cashCollections");
        Printer.Block b = new Printer.Block(in ? "CHITANȚĂ" : "DISPOZIȚIE DE PLATĂ");
        b.lines.add((c.get("serial").isEmpty() ? "" : "Seria " + c.get("serial") + " ") + "nr. " + c.get("no") + " din " + c.get("date"));
        b.lines.add(account.get("company") + ", CIF " + account.get("companyFiscalCode"));
        b.lines.add((in ? "Am primit de la: " : "Am plătit către: ") + partnerName(c.get("partnerId")));
        b.lines.add("Suma de: " + money(num(c.get("value"))) + " " + currencyName(c.get("currencyId")));
        if (!c.get("description").isEmpty()) b.lines.add("Reprezentând: " + c.get("description"));
        return b;
    }

    String documentLabel(String module, String id) {
        Rec d = find(module, id);
        return d == null ? id : (d.get("serial").isEmpty() ? "" : d.get("serial") + " ") + d.get("no") + " din " + d.get("date");
    }
}
