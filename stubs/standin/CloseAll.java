/*
 * Stand-in server part (not the product's server): "close all positions" (app.closeall), answering the
 * app's "CL" requests (app.model.OrderMessage) and the close-all prompt's answer ("R").
 */
package standin;

import fix.tag.FieldTags;
import java.util.List;
import java.util.function.Consumer;

/**
 * "CL" by MESSAGE_TYPE (the request kind): R first request -> CL SUB_TYPE R (the initial answer, no cost report); P close ->
 * the server prompt "R" SUB_TYPE C (REQUEST_ID "CAP;account;CL request id", TEXT the positions, OPTIONS);
 * F cost report -> CL SUB_TYPE F with a plain PAYLOAD text. The prompt's answer ("R", REQUEST_ID as sent,
 * OPTIONS the choice) closes every position of the account by a market order (Book) and answers the CL
 * request with SUB_TYPE P (the screen closes).
 */
final class CloseAll {

    static final String CLOSE = "Close positions";
    private static final String KEY = "CAP;";

    private final Book book;
    private final Prices prices;
    private final List<String> accounts;

    CloseAll(Book book, Prices prices, List<String> accounts) {
        this.book = book;
        this.prices = prices;
        this.accounts = accounts;
    }

    /** Answers a close-all "CL" request or the close-all prompt's answer; false for another "CL" / "R" message. */
    boolean handle(Fix.In m, String account, Consumer<Fix.Out> send) {
        if ("R".equals(m.type)) {
            String key = m.get(FieldTags.REQUEST_ID, "");
            if (!key.startsWith(KEY)) return false;
            String[] parts = key.split(";", 3);
            if (parts.length == 3 && CLOSE.equals(m.get(FieldTags.OPTIONS, "")) && accounts.contains(parts[1])) {
                close(parts[1]);
                send.accept(new Fix.Out("CL").put(FieldTags.REQUEST_ID, parts[2]).put(FieldTags.SUB_TYPE, "P"));
            }
            return true;
        }
        String sub = m.get(FieldTags.MESSAGE_TYPE, "");
        if ("P".equals(sub)) {
            StringBuilder text = new StringBuilder();
            Book.Account a = book.account(account);
            synchronized (book) {
                for (Book.Position p : a.positions.values()) {
                    if (p.quantity == 0) continue;
                    Prices.Instrument i = prices.get(p.conid);
                    if (text.length() > 0) text.append(", ");
                    text.append(p.quantity > 0 ? "SELL " : "BUY ").append(Prices.format(Math.abs(p.quantity)))
                            .append(' ').append(i == null ? String.valueOf(p.conid) : i.symbol);
                }
            }
            send.accept(new Fix.Out("R").put(FieldTags.SUB_TYPE, "C")
                    .put(FieldTags.REQUEST_ID, KEY + account + ";" + m.requestId())
                    .put(FieldTags.TEXT, text.length() == 0 ? "No positions in " + account : text.toString())
                    .put(FieldTags.OPTIONS, CLOSE + ";Cancel"));
        } else if ("F".equals(sub)) {
            send.accept(Fix.Out.reply("CL", m).put(FieldTags.SUB_TYPE, "F").put(FieldTags.PAYLOAD, "No cost report at the stand-in"));
        } else if ("R".equals(sub)) {
            send.accept(Fix.Out.reply("CL", m).put(FieldTags.SUB_TYPE, "R"));
        } else {
            return false;
        }
        return true;
    }

    /** One market order against each open position of the account, worked at once (fills move the portfolio). */
    private void close(String account) {
        List<Book.Position> open = new java.util.ArrayList<>();
        synchronized (book) {
            for (Book.Position p : book.account(account).positions.values()) {
                if (p.quantity != 0) open.add(p);
            }
        }
        for (Book.Position p : open) {
            Book.Order o = book.place(account, null, p.conid, p.quantity > 0 ? 'S' : 'B', Math.abs(p.quantity), "MKT", 0, 0, "DAY");
            book.submit(o);
        }
    }
}
