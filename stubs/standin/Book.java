/*
 * Stand-in for the trading server (stubs/ only, not part of the app): users (from users.txt),
 * their accounts, and the orders, fills, positions and cash balances of the stand-in back end,
 * all kept in memory. Orders fill at the stand-in's prices: market orders at once, limit orders
 * when the market crosses their price, stop orders once the last price reaches the stop.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Users, accounts, orders, trades and positions. */
final class Book {

    /** A user of users.txt. */
    static final class User {
        final String login;
        final String password;
        final String displayName;
        final List<String> accounts;
        /** The default trading account ("XD"), an account id or null. */
        volatile String defaultAccount;
        /** The user's state words of the optional eighth column: "expired", "pending" (UserAccountTypes bits). */
        final java.util.Set<String> states = new java.util.HashSet<>();
        /** The user's second factor of the optional tenth column, "methods:secret" (tokens; SecondFactor) or null. */
        volatile String secondFactor;

        User(String login, String password, String displayName, List<String> accounts) {
            this.login = login;
            this.password = password;
            this.displayName = displayName;
            this.accounts = accounts;
        }
    }

    /** A position of an account in one instrument. */
    static final class Position {
        final int conid;
        double quantity;
        double averageCost;
        double realizedPnl;

        Position(int conid) {
            this.conid = conid;
        }
    }

    /** An account: cash and positions. */
    static final class Account {
        final String id;
        final String currency;
        double cash;
        double realizedPnl;
        double commissions;
        /** The account's kinds of the optional seventh column (cash, fractional, demo, advisor, taxlots, ...). */
        final java.util.Set<String> kinds = new java.util.HashSet<>();
        final Map<Integer, Position> positions = new LinkedHashMap<>();
        /** The account's recurring investment plans (RecurringInvestments). */
        final List<org.json.JSONObject> recurring = new ArrayList<>();

        Account(String id, String currency, double cash) {
            this.id = id;
            this.currency = currency;
            this.cash = cash;
        }
    }

    /** The order statuses of the app's order screens. */
    static final String PENDING_SUBMIT = "PendingSubmit";
    static final String PRE_SUBMITTED = "PreSubmitted";
    static final String SUBMITTED = "Submitted";
    static final String PENDING_CANCEL = "PendingCancel";
    static final String FILLED = "Filled";
    static final String CANCELLED = "Cancelled";
    static final String INACTIVE = "Inactive";

    /** An order. type: MKT, LMT, STP or STP LMT; side 'B' or 'S'. */
    static final class Order {
        final long id;
        final String localId;
        final String account;
        final int conid;
        char side;
        double quantity;
        String type;
        double limitPrice;
        double stopPrice;
        String tif;
        String status = PENDING_SUBMIT;
        double filled;
        double avgFillPrice;
        String text;
        boolean stopTriggered;
        /** the orders placed with it as one group (oneCancelsAll): its fill cancels them; null alone */
        List<Order> group;
        final long created = System.currentTimeMillis();
        long updated = created;

        Order(long id, String localId, String account, int conid) {
            this.id = id;
            this.localId = localId;
            this.account = account;
            this.conid = conid;
        }

        boolean isWorking() {
            return PENDING_SUBMIT.equals(status) || PRE_SUBMITTED.equals(status) || SUBMITTED.equals(status);
        }

        double remaining() {
            return quantity - filled;
        }
    }

    /** A fill. */
    static final class Trade {
        final String execId;
        final long orderId;
        final String account;
        final int conid;
        final char side;
        final double quantity;
        final double price;
        final double commission;
        final long time = System.currentTimeMillis();

        Trade(String execId, long orderId, String account, int conid, char side, double quantity, double price,
              double commission) {
            this.execId = execId;
            this.orderId = orderId;
            this.account = account;
            this.conid = conid;
            this.side = side;
            this.quantity = quantity;
            this.price = price;
            this.commission = commission;
        }
    }

    /** Told of every order change and fill (the sessions turn them into messages). */
    interface Listener {
        void onOrder(Order order);

        void onTrade(Trade trade);
    }

    /** Per share, at least 1.00 (the stand-in's commission rule). */
    static final double COMMISSION_PER_SHARE = 0.005;
    static final double MIN_COMMISSION = 1.0;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final List<Trade> trades = new ArrayList<>();
    int nextRecurringId = 1;
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong nextOrderId = new AtomicLong(1001);
    private final AtomicLong nextExecId = new AtomicLong(1);
    final Prices prices;

    Book(Prices prices) {
        this.prices = prices;
    }

    /**
     * Reads "login|password|display name|account[,account...]|currency|cash[|account kinds[|states[|positions]]]" lines;
     * '#' starts a comment.
     */
    void loadUsers(InputStream data) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] p = line.split("\\|");
                if (p.length < 6) {
                    throw new IOException("bad user line: " + line);
                }
                List<String> ids = new ArrayList<>();
                for (String id : p[3].split(",")) {
                    ids.add(id.trim());
                    synchronized (this) {
                        accounts.put(id.trim(), new Account(id.trim(), p[4].trim(), Double.parseDouble(p[5].trim())));
                    }
                }
                User u = new User(p[0].trim(), p[1], p[2].trim(), ids);
                // optional: "account:kind+kind,..." and "state,state"
                for (String entry : p.length > 6 ? p[6].split(",") : new String[0]) {
                    String[] kv = entry.split(":");
                    Account a = kv.length == 2 ? accounts.get(kv[0].trim()) : null;
                    if (a != null) {
                        for (String kind : kv[1].split("\\+")) {
                            a.kinds.add(kind.trim().toLowerCase(java.util.Locale.ROOT));
                        }
                    }
                }
                for (String state : p.length > 7 ? p[7].split(",") : new String[0]) {
                    if (!state.trim().isEmpty()) u.states.add(state.trim().toLowerCase(java.util.Locale.ROOT));
                }
                // optional: the positions held at the start, "account:SYMBOL=quantity@average cost+...,..."
                for (String entry : p.length > 8 ? p[8].split(",") : new String[0]) {
                    String[] kv = entry.split(":");
                    Account a = kv.length == 2 ? accounts.get(kv[0].trim()) : null;
                    for (String holding : a != null ? kv[1].split("\\+") : new String[0]) {
                        String[] sq = holding.split("[=@]");
                        Prices.Instrument i = prices.find(sq[0].trim()); // a symbol, or an option's conid (Options)
                        if (i == null || sq.length != 3) {
                            throw new IOException("bad position " + holding + " in: " + line);
                        }
                        Position pos = new Position(i.conid);
                        pos.quantity = Double.parseDouble(sq[1].trim());
                        pos.averageCost = Double.parseDouble(sq[2].trim());
                        a.cash -= pos.quantity * pos.averageCost * i.multiplier();
                        synchronized (this) {
                            a.positions.put(i.conid, pos);
                        }
                    }
                }
                u.secondFactor = p.length > 9 && !p[9].trim().isEmpty() ? p[9].trim() : null;
                users.put(u.login, u);
            }
        }
    }

    User user(String login) {
        return login == null ? null : users.get(login);
    }

    synchronized Account account(String id) {
        return accounts.get(id);
    }

    synchronized List<Order> ordersOf(List<String> accountIds) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (accountIds.contains(o.account)) {
                out.add(o);
            }
        }
        return out;
    }

    synchronized List<Trade> tradesOf(List<String> accountIds) {
        List<Trade> out = new ArrayList<>();
        for (Trade t : trades) {
            if (accountIds.contains(t.account)) {
                out.add(t);
            }
        }
        return out;
    }

    synchronized Order order(long id) {
        return orders.get(id);
    }

    /**
     * Checks an order request; null when it can be placed, else the reason it is refused (the
     * order then stands as Inactive with that text).
     */
    String check(Account account, Prices.Instrument instrument, char side, double quantity, String type,
                 double limit, double stop) {
        if (account == null) {
            return "Unknown account";
        }
        if (instrument == null) {
            return "Unknown contract";
        }
        if (side != 'B' && side != 'S') {
            return "Side must be BUY or SELL";
        }
        if (!(quantity > 0)) {
            return "Quantity must be positive";
        }
        if (("LMT".equals(type) || "STP LMT".equals(type)) && !(limit > 0)) {
            return "Limit price required";
        }
        if (type.startsWith("STP") && !(stop > 0)) {
            return "Stop price required";
        }
        if (side == 'B') {
            double price = ("LMT".equals(type) ? limit : instrument.ask) * instrument.multiplier();
            if (price * quantity > account.cash) {
                return "Insufficient funds: order value " + Prices.format(price * quantity)
                        + " exceeds cash " + Prices.format(account.cash);
            }
        }
        return null;
    }

    /**
     * A new order, PendingSubmit (or Inactive with the reason when check refuses it); submit()
     * then works it.
     */
    Order place(String accountId, String localId, int conid, char side, double quantity, String type,
                double limit, double stop, String tif) {
        Order o;
        synchronized (this) {
            o = new Order(nextOrderId.getAndIncrement(), localId, accountId, conid);
            o.side = side;
            o.quantity = quantity;
            o.type = type;
            o.limitPrice = limit;
            o.stopPrice = stop;
            o.tif = tif;
            o.text = check(accounts.get(accountId), prices.get(conid), side, quantity, type, limit, stop);
            if (o.text != null) {
                o.status = INACTIVE;
            }
            orders.put(o.id, o);
        }
        return o;
    }

    /** Places the orders as one group: the fill of one cancels the others (an exit strategy's exits). */
    void oneCancelsAll(List<Order> orders) {
        for (Order o : orders) {
            o.group = orders.size() > 1 ? orders : null;
        }
    }

    /** Works a placed order: PreSubmitted, Submitted, and filled at once if the market allows. */
    void submit(Order o) {
        if (INACTIVE.equals(o.status)) {
            notifyOrder(o);
            return;
        }
        notifyOrder(o);
        setStatus(o, PRE_SUBMITTED);
        setStatus(o, SUBMITTED);
        match(o);
    }

    /** Changes quantity/prices of a working order; false when it no longer works. */
    boolean modify(Order o, double quantity, double limit, double stop, String tif) {
        synchronized (this) {
            if (!o.isWorking()) {
                return false;
            }
            if (quantity > 0) {
                o.quantity = Math.max(quantity, o.filled);
            }
            if (limit > 0) {
                o.limitPrice = limit;
            }
            if (stop > 0) {
                o.stopPrice = stop;
            }
            if (tif != null) {
                o.tif = tif;
            }
            o.updated = System.currentTimeMillis();
        }
        setStatus(o, SUBMITTED);
        match(o);
        return true;
    }

    /** Cancels a working order; false when it no longer works. */
    boolean cancel(Order o) {
        synchronized (this) {
            if (!o.isWorking()) {
                return false;
            }
        }
        setStatus(o, PENDING_CANCEL);
        setStatus(o, CANCELLED);
        return true;
    }

    /** After a price step: every working order is checked against the market. */
    void matchAll() {
        List<Order> working = new ArrayList<>();
        synchronized (this) {
            for (Order o : orders.values()) {
                if (o.isWorking()) {
                    working.add(o);
                }
            }
        }
        for (Order o : working) {
            match(o);
        }
    }

    /** Fills the order if the market allows: buy at the ask, sell at the bid; a combo leg by leg. */
    private void match(Order o) {
        List<Trade> fills = new ArrayList<>();
        synchronized (this) {
            if (!o.isWorking() || o.remaining() <= 0) {
                return;
            }
            Prices.Instrument i = prices.get(o.conid);
            if (o.type.startsWith("STP") && !o.stopTriggered) {
                boolean reached = o.side == 'B' ? i.last >= o.stopPrice : i.last <= o.stopPrice;
                if (!reached) {
                    return;
                }
                o.stopTriggered = true;
            }
            double price = o.side == 'B' ? i.ask : i.bid;
            boolean limited = "LMT".equals(o.type) || "STP LMT".equals(o.type);
            if (limited && (o.side == 'B' ? price > o.limitPrice : price < o.limitPrice)) {
                return;
            }
            double qty = o.remaining();
            Account a = accounts.get(o.account);
            double commission = Math.max(MIN_COMMISSION, qty * COMMISSION_PER_SHARE);
            if (o.side == 'B' && price * qty * i.multiplier() + commission > a.cash) {
                // the market moved past the cash since the order was checked
                o.text = "Insufficient funds at fill";
                o.status = INACTIVE;
                o.updated = System.currentTimeMillis();
            } else {
                // a combo (Options.combo) is traded as its legs: each bought or sold at its own price, ratio times
                // (the order's commission on the first)
                Map<Prices.Instrument, Integer> legs = i.legs == null ? java.util.Collections.singletonMap(i, 1)
                        : Options.legs(prices, i.legs);
                for (Map.Entry<Prices.Instrument, Integer> leg : legs.entrySet()) {
                    char side = leg.getValue() > 0 == (o.side == 'B') ? 'B' : 'S';
                    double legQty = qty * Math.abs(leg.getValue());
                    Trade trade = new Trade("E" + nextExecId.getAndIncrement(), o.id, o.account, leg.getKey().conid, side,
                            legQty, i.legs == null ? price : side == 'B' ? leg.getKey().ask : leg.getKey().bid,
                            fills.isEmpty() ? commission : 0);
                    trades.add(trade);
                    fills.add(trade);
                    apply(a, trade);
                }
                o.avgFillPrice = (o.avgFillPrice * o.filled + price * qty) / (o.filled + qty);
                o.filled += qty;
                o.status = FILLED;
                o.updated = System.currentTimeMillis();
            }
        }
        for (Trade trade : fills) {
            for (Listener l : listeners) {
                l.onTrade(trade);
            }
        }
        notifyOrder(o);
        if (FILLED.equals(o.status) && o.group != null) {
            for (Order other : o.group) {
                cancel(other);
            }
        }
    }

    /** A fill moves cash and the position (average cost; realized P&L on a reduction). */
    private void apply(Account a, Trade t) {
        double signed = t.side == 'B' ? t.quantity : -t.quantity;
        double multiplier = prices.get(t.conid).multiplier();
        a.cash -= signed * t.price * multiplier + t.commission;
        a.commissions += t.commission;
        Position p = a.positions.get(t.conid);
        if (p == null) {
            p = new Position(t.conid);
            a.positions.put(t.conid, p);
        }
        if (p.quantity == 0 || Math.signum(p.quantity) == Math.signum(signed)) {
            p.averageCost = (p.averageCost * Math.abs(p.quantity) + t.price * t.quantity) / (Math.abs(p.quantity) + t.quantity);
            p.quantity += signed;
        } else {
            double closing = Math.min(Math.abs(p.quantity), t.quantity);
            double pnl = (t.price - p.averageCost) * closing * Math.signum(p.quantity) * multiplier;
            p.realizedPnl += pnl;
            a.realizedPnl += pnl;
            p.quantity += signed;
            if (Math.abs(signed) > closing) {
                // the position turned over: the rest opens at the fill price
                p.averageCost = t.price;
            } else if (p.quantity == 0) {
                p.averageCost = 0;
            }
        }
    }

    private void setStatus(Order o, String status) {
        synchronized (this) {
            o.status = status;
            o.updated = System.currentTimeMillis();
        }
        notifyOrder(o);
    }

    private void notifyOrder(Order o) {
        for (Listener l : listeners) {
            l.onOrder(o);
        }
    }

    /** The account's values at current prices: net liquidation, cash, market value, P&L, buying power. */
    synchronized Map<String, Double> balances(Account a) {
        double marketValue = 0;
        double unrealized = 0;
        for (Position p : a.positions.values()) {
            Prices.Instrument i = prices.get(p.conid);
            marketValue += p.quantity * i.last * i.multiplier();
            unrealized += (i.last - p.averageCost) * p.quantity * i.multiplier();
        }
        Map<String, Double> v = new LinkedHashMap<>();
        v.put("NetLiquidation", a.cash + marketValue);
        v.put("TotalCashValue", a.cash);
        v.put("GrossPositionValue", marketValue);
        v.put("UnrealizedPnL", unrealized);
        v.put("RealizedPnL", a.realizedPnl);
        v.put("AvailableFunds", a.cash);
        v.put("BuyingPower", Math.max(0, a.cash));
        v.put("Commissions", a.commissions);
        return v;
    }
}
