/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the REST paths and web pages
 * of the HTTP side that the app's impact services ask for - carbon offsets (cynefen.CarbonLibraryService),
 * the contracts watchlist (app.shared.fenlemex.Reuters2ContractsRequest) and the calendar web app
 * (calendar.CalendarFragmentSubscription's page actions) - answered from the book, the prices and the
 * data files carbon.txt and calendar.txt.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The REST side: carbon, watchlist contracts, calendar page. */
final class Rest {

    /** An offset purchase of an account (carbon.txt "offset" line). */
    static final class Offset {
        final String account;
        final String id;
        final String type;
        final String status;
        final double tons;
        final double price;
        final double fee;
        final LocalDate date;

        Offset(String[] p) {
            account = p[1];
            id = p[2];
            type = p[3];
            status = p[4];
            tons = Double.parseDouble(p[5]);
            price = Double.parseDouble(p[6]);
            fee = Double.parseDouble(p[7]);
            date = LocalDate.parse(p[8]);
        }

        long millis() {
            return date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }

    /** An event of the calendar page (calendar.txt line). */
    static final class Event {
        final LocalDateTime time;
        final int conid;
        final String kind;
        final String title;
        final String description;
        /** DIVIDEND events: amount, currency, pay, declaration and record dates; null for other kinds. */
        final String[] dividend;

        Event(String[] p) {
            time = LocalDateTime.parse(p[0] + "T" + p[1]);
            conid = p[2].isEmpty() ? 0 : Integer.parseInt(p[2]);
            kind = p[3];
            title = p[4];
            description = p[5];
            dividend = p.length >= 11 ? java.util.Arrays.copyOfRange(p, 6, 11) : null;
        }
    }

    private final StandInServer server;
    /** The SSO authentication endpoint (POST /sso/...): challenge and response against the SRP session token. */
    private final SsoAuth ssoAuth;
    /** Offset type -> tons per unit (the carbon library). */
    private final Map<String, Double> factors = new LinkedHashMap<>();
    private final List<Offset> offsets = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();

    Rest(StandInServer server, InputStream carbon, InputStream calendar) throws IOException {
        this.server = server;
        this.ssoAuth = new SsoAuth(server);
        for (String[] p : rows(carbon)) {
            if ("factor".equals(p[0])) {
                factors.put(p[1], Double.parseDouble(p[2]));
            } else if ("offset".equals(p[0])) {
                offsets.add(new Offset(p));
            }
        }
        for (String[] p : rows(calendar)) {
            events.add(new Event(p));
        }
    }

    /** The dividend events of the contract (the "ca" contract adjustments), by ex-date. */
    List<Event> dividends(int conid) {
        List<Event> out = new ArrayList<>();
        for (Event e : events) {
            if (e.conid == conid && e.dividend != null) {
                out.add(e);
            }
        }
        return out;
    }

    private static List<String[]> rows(InputStream data) throws IOException {
        List<String[]> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    out.add(line.trim().split("\\|", -1));
                }
            }
        }
        return out;
    }

    /**
     * Answers the path when it is one of the REST side's ("gt" builds put "/gt" after "impact"); false when
     * the path is not its.
     */
    boolean serve(HttpExchange ex, String path, Map<String, String> q, Book.User session) throws IOException {
        String p = path.replace("/impact/gt/", "/impact/");
        if (p.startsWith("/sso/") && "POST".equals(ex.getRequestMethod())) {
            ssoAuth.serve(ex);
            return true;
        }
        if (p.equals("/tws.proxy/acesws/userHasAccessRights")) {
            respondJson(ex, AccessRights.reply(ex.getRequestURI().getRawQuery()));
            return true;
        }
        if (p.equals("/webapps/config")) {
            String url = "http://127.0.0.1:" + server.getHttpPort() + "/webapps/calendar";
            respondJson(ex, json("webapps", new JSONArray().put(json("type", "calendar", "url", url, "sso", false))));
            return true;
        }
        if (p.equals("/webapps/calendar")) {
            StandInServer.respond(ex, 200, "text/html", calendarPage(server.prices.find(q.get("conidEx"))));
            return true;
        }
        if (p.equals("/webapps/quotes.csv")) { // the pages' download link (WebApps)
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=quotes.csv");
            StandInServer.respond(ex, 200, "text/csv", WebApps.quotesCsv(server));
            return true;
        }
        if (p.startsWith("/webapps/")) { // the other web apps' pages, for the SSO session's user if any (WebApps)
            if (q.containsKey("session") && session == null) StandInServer.respond(ex, 401, "text/plain", "unknown or expired session");
            else StandInServer.respond(ex, 200, "text/html", WebApps.page(server, p.substring("/webapps/".length()), session));
            return true;
        }
        if (p.equals("/portal/RECURR_INV") && session != null) { // the set-up page (RecurringInvestments)
            String error = null;
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    error = RecurringInvestments.create(server.book, server.prices, session,
                            StandInServer.query(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            StandInServer.respond(ex, error == null ? 200 : 400, "text/html", RecurringInvestments.page(server.book, server.prices, session)
                    .replace("<ul>", error == null ? "<ul>" : "<p>" + error + "</p><ul>"));
            return true;
        }
        if (p.equals("/tws.proxy/recinv/recurringInvestment")) { // RecurringInvestments
            String asked = q.get("custacctnumber");
            Book.User u = session != null ? session : ownerOf(asked == null ? null : asked.split(",")[0]);
            if (u == null) StandInServer.respond(ex, 401, "text/plain", "not signed in");
            else StandInServer.respond(ex, 200, "application/json", RecurringInvestments.accounts(server.book, u, asked).toString());
            return true;
        }
        if (!p.startsWith("/tws.proxy/impact/carbon/") && !p.equals("/tws.proxy/impact/watchlist/contracts")) {
            return false;
        }
        Book.User u = session != null ? session : ownerOf(q.get("account"));
        if (u == null) {
            StandInServer.respond(ex, 401, "text/plain", "not signed in");
            return true;
        }
        String account = q.get("account");
        if (account == null || account.isEmpty() || !u.accounts.contains(account)) {
            account = u.accounts.get(0);
        }
        if (p.endsWith("/watchlist/contracts")) {
            respondJson(ex, watchlistContracts(u));
        } else if (p.endsWith("/carbon/offsets")) {
            respondJson(ex, json("value", offsetTons(account, parseYear(q.get("year")))));
        } else if (p.endsWith("/carbon/library")) {
            JSONObject types = new JSONObject();
            for (Map.Entry<String, Double> f : factors.entrySet()) {
                put(types, f.getKey(), json("divisor", f.getValue()));
            }
            respondJson(ex, json("factors", types));
        } else if (p.endsWith("/carbon/transactions")) {
            respondJson(ex, json("transactions", transactions(account)));
        } else {
            StandInServer.respond(ex, 404, "text/plain", "the stand-in server has no page " + path);
        }
        return true;
    }

    /** The logged-in user owning the account (the REST calls name it; the SSO cookie may be missing). */
    private Book.User ownerOf(String account) {
        for (Book.User u : server.ssoSessions.values()) {
            if (account != null && u.accounts.contains(account)) {
                return u;
            }
        }
        return null;
    }

    private static int parseYear(String year) {
        try {
            return Integer.parseInt(year);
        } catch (NumberFormatException | NullPointerException e) {
            return LocalDate.now(ZoneOffset.UTC).getYear();
        }
    }

    /** {"contracts": [{"conid": conid@exchange}], "no_settings": true}: the user's held contracts; no impact settings kept. */
    private JSONObject watchlistContracts(Book.User u) {
        JSONArray contracts = new JSONArray();
        List<Integer> seen = new ArrayList<>();
        synchronized (server.book) {
            for (String id : u.accounts) {
                for (Book.Position p : server.book.account(id).positions.values()) {
                    if (p.quantity != 0 && !seen.contains(p.conid)) {
                        seen.add(p.conid);
                        contracts.put(json("conid", server.prices.get(p.conid).conidEx()));
                    }
                }
            }
        }
        return json("contracts", contracts, "no_settings", true);
    }

    /** The tons offset by the account in the year: its purchases not cancelled or rejected. */
    private double offsetTons(String account, int year) {
        double tons = 0;
        for (Offset o : offsets) {
            if (o.account.equals(account) && o.date.getYear() == year
                    && !"CANCELED".equals(o.status) && !"REJECTED".equals(o.status)) {
                tons += o.tons;
            }
        }
        return tons;
    }

    /** The account's offsets as CarbonLibraryService.TransactionItem reads them, newest first. */
    private JSONArray transactions(String account) {
        String currency = server.book.account(account).currency;
        List<Offset> mine = new ArrayList<>();
        for (Offset o : offsets) {
            if (o.account.equals(account)) {
                mine.add(o);
            }
        }
        mine.sort((a, b) -> b.date.compareTo(a.date));
        JSONArray out = new JSONArray();
        for (Offset o : mine) {
            double amount = o.tons * o.price;
            out.put(json("id", o.id, "category", o.type, "status", o.status, "tons", o.tons,
                    "amount", Prices.format(amount) + " " + currency, "price", Prices.format(o.price),
                    "fee", Prices.format(o.fee), "totalCost", Prices.format(amount + o.fee) + " " + currency,
                    "date", o.millis()));
        }
        return out;
    }

    /**
     * The calendar web app: the events (of one contract when conidEx names one, else all), a filter panel by
     * event kind, and the page actions of CalendarFragmentSubscription through the $app bridge's sendJSON:
     * "title" {title} on load, "filters" {shown} when the panel opens/closes, "export_to_calendar"
     * {title, description, datetime} per event.
     */
    private String calendarPage(Prices.Instrument only) {
        String title = only == null ? "Calendar" : only.symbol + " calendar";
        StringBuilder rows = new StringBuilder();
        List<String> kinds = new ArrayList<>();
        for (Event e : events) {
            if (only != null && e.conid != only.conid) {
                continue;
            }
            if (!kinds.contains(e.kind)) {
                kinds.add(e.kind);
            }
            Prices.Instrument i = e.conid == 0 ? null : server.prices.get(e.conid);
            JSONObject export = json("title", e.title, "description", e.description,
                    "datetime", e.time.toInstant(ZoneOffset.UTC).toEpochMilli());
            rows.append("<tr data-kind=\"").append(esc(e.kind)).append("\"><td>").append(e.time.toLocalDate())
                    .append(' ').append(e.time.toLocalTime()).append("</td><td>").append(i == null ? "" : esc(i.symbol))
                    .append("</td><td>").append(esc(e.title)).append("<br><small>").append(esc(e.description))
                    .append("</small></td><td><button onclick='send(\"export_to_calendar\", ")
                    .append(esc(export.toString()).replace("'", "&#39;")).append(")'>Add</button></td></tr>");
        }
        StringBuilder filters = new StringBuilder();
        for (String kind : kinds) {
            filters.append("<label><input type=checkbox checked value=\"").append(esc(kind))
                    .append("\" onchange='apply()'>").append(esc(kind)).append("</label> ");
        }
        return "<html><head><meta name=viewport content=\"width=device-width\"><title>" + esc(title) + "</title>"
                + "<script>function send(a,d){var m=JSON.stringify({action:a,data:d});"
                + "if(window.$app){$app.sendJSON(m)}else{console.log(m)}}"
                + "function toggle(){var f=document.getElementById('filters');var s=f.style.display=='none';"
                + "f.style.display=s?'block':'none';send('filters',{shown:s})}"
                + "function apply(){var on=[];document.querySelectorAll('#filters input').forEach(function(c){"
                + "if(c.checked)on.push(c.value)});document.querySelectorAll('tr[data-kind]').forEach(function(r){"
                + "r.style.display=on.indexOf(r.getAttribute('data-kind'))<0?'none':''})}</script></head>"
                + "<body onload='send(\"title\"," + esc(json("title", title).toString()).replace("'", "&#39;") + ")'>"
                + "<h1>" + esc(title) + "</h1><button onclick='toggle()'>Filters</button>"
                + "<div id=filters style='display:none'>" + filters + "</div>"
                + "<table>" + (rows.length() == 0 ? "<tr><td>No events</td></tr>" : rows.toString()) + "</table>"
                + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void respondJson(HttpExchange ex, JSONObject json) throws IOException {
        StandInServer.respond(ex, 200, "application/json", json.toString());
    }

    /** A JSON object of name/value pairs. */
    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int k = 0; k < pairs.length; k += 2) {
            put(o, (String) pairs[k], pairs[k + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
