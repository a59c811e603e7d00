/*
 * Stand-in server part (not the product's server): the web apps' pages, /webapps/TYPE[/PAGE] (the addresses of the
 * login's web-apps file, Session.onWebDrivenFiles, and of the links, Session.onLinks), that the app's web views load
 * with the SSO session (parameter "session"): the signed-in user's positions and the instruments' live quotes under
 * the web app's name, with a link that downloads the quotes (/webapps/quotes.csv, an attachment). An address that
 * carries the session after the '#' (the news pages, NewsWebAppSubscription) reaches the server without it: that page
 * is served signed out, and its script reads the session there and asks for the signed-in page with it, as a web
 * app's page does. The calendar has a page of its own (Rest).
 */
package standin;

final class WebApps {

    private WebApps() {
    }

    /**
     * The signed-out page's script: the session after the '#' (which a browser keeps to itself) goes to the server,
     * and the signed-in page it answers replaces this one; an unknown session leaves it signed out.
     */
    private static final String SIGN_IN = "<script>var session = /[?&]session=([^&]*)/.exec(location.hash);\n"
            + "if (session) {\n"
            + "  var request = new XMLHttpRequest();\n"
            + "  request.open('GET', location.pathname + '?session=' + session[1]);\n"
            + "  request.onload = function () {\n"
            + "    if (request.status == 200) { document.open(); document.write(request.responseText); document.close(); }\n"
            + "  };\n"
            + "  request.send();\n"
            + "}</script>";

    /** The page of web app TYPE (PAGE: one of its pages, e.g. impact_dashboard/explore) for the signed-in user (or null). */
    static String page(StandInServer server, String typeAndPage, Book.User u) {
        StringBuilder sb = new StringBuilder("<html><head><meta name=viewport content=\"width=device-width\"><title>")
                .append(esc(typeAndPage)).append("</title></head><body><h1>").append(esc(typeAndPage)).append("</h1><p>")
                .append(u == null ? "Not signed in." : esc(u.displayName)).append("</p>").append(u == null ? SIGN_IN : "")
                .append("<h2>Positions</h2><table>");
        synchronized (server.book) {
            for (String id : u == null ? java.util.List.<String>of() : u.accounts) {
                for (Book.Position p : server.book.account(id).positions.values()) {
                    if (p.quantity != 0) {
                        sb.append("<tr><td>").append(esc(id)).append("</td><td>").append(esc(server.prices.get(p.conid).symbol))
                                .append("</td><td>").append(Prices.format(p.quantity)).append("</td></tr>");
                    }
                }
            }
        }
        sb.append("</table><h2>Markets</h2><table>");
        synchronized (server.prices) {
            for (Prices.Instrument i : server.prices.all()) {
                sb.append("<tr><td>").append(esc(i.symbol)).append("</td><td>").append(Prices.format(i.last))
                        .append("</td><td>").append(Prices.format(i.changePercent())).append("%</td></tr>");
            }
        }
        return sb.append("</table><p><a href=\"/webapps/quotes.csv\" download>Download quotes</a></p></body></html>").toString();
    }

    /** The page's download: the instruments' live quotes as a CSV file (symbol, last, change in percent). */
    static String quotesCsv(StandInServer server) {
        StringBuilder sb = new StringBuilder("symbol,last,change%\n");
        synchronized (server.prices) {
            for (Prices.Instrument i : server.prices.all()) {
                sb.append(i.symbol).append(',').append(Prices.format(i.last)).append(',').append(Prices.format(i.changePercent())).append('\n');
            }
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
