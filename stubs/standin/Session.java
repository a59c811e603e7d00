/*
 * Stand-in for the trading server (stubs/ only, not part of the app): one client connection of
 * the stand-in back end. It runs the logon and the challenge authentication, then answers the
 * app's requests by their message type (the letters of the app's request classes and of the
 * dispatcher's routing, app.misc.Dispatcher) with the app's FieldTags numbers, and streams market
 * data, order, trade, portfolio and account updates to what the client subscribed.
 */
package standin;

import app.flags.MarketDataField;

import fix.tag.FieldTags;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The protocol of one connection. */
final class Session implements Book.Listener {

    /** Market data fields the stand-in serves: MarketDataField id -> the FieldTags field it travels in (null: under its id). */
    private static final Map<Integer, FieldTags.Tag> QUOTE_FIELDS = new LinkedHashMap<>();

    static {
        QUOTE_FIELDS.put(MarketDataField.SYMBOL, FieldTags.SYMBOL);
        QUOTE_FIELDS.put(MarketDataField.COMPANY_NAME, FieldTags.COMPANY_NAME);
        QUOTE_FIELDS.put(MarketDataField.SEC_TYPE, FieldTags.SEC_TYPE);
        QUOTE_FIELDS.put(MarketDataField.LAST_PRICE, FieldTags.LAST_PRICE);
        QUOTE_FIELDS.put(MarketDataField.BID, FieldTags.BID);
        QUOTE_FIELDS.put(MarketDataField.ASK, FieldTags.ASK);
        QUOTE_FIELDS.put(MarketDataField.BID_SIZE, FieldTags.BID_SIZE);
        QUOTE_FIELDS.put(MarketDataField.ASK_SIZE, FieldTags.ASK_SIZE);
        QUOTE_FIELDS.put(MarketDataField.CHANGE, FieldTags.CHANGE);
        QUOTE_FIELDS.put(MarketDataField.CHANGE_PERCENT, FieldTags.CHANGE_PERCENT);
        QUOTE_FIELDS.put(MarketDataField.VOLUME, FieldTags.VOLUME);
        QUOTE_FIELDS.put(MarketDataField.HIGH, FieldTags.HIGH);
        QUOTE_FIELDS.put(MarketDataField.LOW, FieldTags.LOW);
        QUOTE_FIELDS.put(MarketDataField.OPEN, FieldTags.OPEN);
        QUOTE_FIELDS.put(MarketDataField.CLOSE, FieldTags.CLOSE);
        QUOTE_FIELDS.put(MarketDataField.MARKET_DATA_AVAILABILITY, FieldTags.MARKET_DATA_AVAILABILITY);
        QUOTE_FIELDS.put(MarketDataField.L_LAST_SIZE, null);
        QUOTE_FIELDS.put(MarketDataField.EXCHANGE, FieldTags.EXCHANGE);
    }

    /** The order types the stand-in accepts, as sent in the order rules. */
    private static final String ORDER_TYPES = "MKT;LMT;STP;STP LMT";
    private static final String TIME_IN_FORCE = "DAY;GTC";

    /** One market data subscription: the record's server id, its instrument and the fields asked. */
    private static final class Quote {
        final String serverId;
        final Prices.Instrument instrument;
        final String fields;

        Quote(String serverId, Prices.Instrument instrument, String fields) {
            this.serverId = serverId;
            this.instrument = instrument;
            this.fields = fields;
        }
    }

    private final StandInServer server;
    private final Book book;
    private final Prices prices;
    private final Socket socket;
    private final OutputStream out;

    private Book.User user;
    private String pendingLogin;
    private Auth.Challenge challenge;
    private volatile boolean loggedIn;
    private final String sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    private final Map<String, Quote> quotes = new ConcurrentHashMap<>();
    /** Request ids of the streams the client opened: message type -> request id. */
    private final Map<String, In> streams = new ConcurrentHashMap<>();
    /** Account data subscriptions: account id -> the request (keys asked). */
    private final Map<String, In> accountStreams = new ConcurrentHashMap<>();
    private long ticks;

    private static final class In {
        final Fix.In request;

        In(Fix.In request) {
            this.request = request;
        }
    }

    private final InputStream in;

    /** A session on the socket; its streams are the socket's, or those of the TLS layer over it. */
    Session(StandInServer server, Socket socket, InputStream in, OutputStream out) {
        this.server = server;
        this.book = server.book;
        this.prices = server.prices;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    /** Reads and answers frames until the client goes away. */
    void run() {
        try {
            Fix.Reader reader = new Fix.Reader(in);
            Fix.In frame;
            while ((frame = reader.next()) != null) {
                server.log("<- " + frame);
                try {
                    handle(frame);
                } catch (RuntimeException e) {
                    server.log("error answering " + frame.type + ": " + e);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            server.log("connection ended: " + e.getMessage());
        } finally {
            close();
        }
    }

    void close() {
        book.listeners.remove(this);
        server.ssoSessions.remove(sessionId);
        server.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
            // the socket is gone either way
        }
    }

    private synchronized void send(Fix.Out message) {
        try {
            String text = message.text();
            server.log("-> " + text.replace((char) 1, '|'));
            out.write(message.bytes());
            out.flush();
        } catch (IOException e) {
            server.log("send failed: " + e.getMessage());
            close();
        }
    }

    private synchronized void sendAuth(byte[] payload) {
        try {
            server.log("-> auth packet " + Auth.readInt(payload, 8));
            out.write(Fix.authFrame(payload));
            out.flush();
        } catch (IOException e) {
            server.log("send failed: " + e.getMessage());
            close();
        }
    }

    // =====================================================================================
    // routing

    private void handle(Fix.In m) {
        if (m.isAuth()) {
            onAuthPacket(m.auth);
            return;
        }
        String type = m.type == null ? "" : m.type;
        if ("A".equals(type)) {
            onLogon(m);
            return;
        }
        if ("u".equals(type)) {
            // the client's heartbeat pings ("h") and answers to our "H" need no reply
            return;
        }
        if ("U".equals(type)) {
            server.log("logout of " + (user != null ? user.login : "?"));
            close();
            return;
        }
        if (!loggedIn) {
            server.log("request before logon ignored: " + type);
            return;
        }
        switch (type) {
            case "I":
            case "i":
                onQuoteRequest(m);
                break;
            case "f":
            case "SD":
                onContractSearch(m);
                break;
            case "h":
                onContractDetails(m);
                break;
            case "w":
                onHistory(m);
                break;
            case "B":
                onLinks(m);
                break;
            case "c":
                onOrderRules(m);
                break;
            case "q":
                onPreview(m);
                break;
            case "d":
                onSubmit(m);
                break;
            case "F":
                onCancel(m);
                break;
            case "m":
                onOrderStatus(m);
                break;
            case "l":
            case "ll":
                streams.put(type, new In(m));
                sendOrders(type, m, book.ordersOf(user.accounts));
                break;
            case "j":
                streams.put(type, new In(m));
                sendTrades(m, book.tradesOf(user.accounts));
                break;
            case "PF":
            case "PX":
            case "PT":
            case "PE":
                streams.put(type, new In(m));
                sendPortfolio(type, m);
                break;
            case "AP":
                onAccountData(m);
                break;
            case "CP":
                streams.put(type, new In(m));
                sendCash(m);
                break;
            case "JP":
                onWebMessage(m);
                break;
            default:
                server.log("no stand-in answer for message type " + type + ": " + m);
                break;
        }
    }

    // =====================================================================================
    // logon and authentication

    /**
     * The client's logon: the server starts the authentication (Dispatcher.handleLoginMessage:
     * CHALLENGE = protocol version, PASSWORD_HASH = auth parameters, "0" = challenge mode).
     */
    private void onLogon(Fix.In m) {
        loggedIn = false;
        user = null;
        challenge = null;
        Fix.Out start = new Fix.Out("A");
        start.put(FieldTags.CHALLENGE, "0");
        start.put(FieldTags.PASSWORD_HASH, "0");
        send(start);
    }

    private void onAuthPacket(byte[] packet) {
        int classId = Auth.classId(packet);
        if (classId == Auth.AUTH_REQUEST) {
            pendingLogin = Auth.loginName(packet);
            challenge = new Auth.Challenge();
            sendAuth(challenge.packet());
        } else if (classId == Auth.AUTH_ANSWER && challenge != null) {
            Book.User candidate = book.user(pendingLogin);
            boolean ok = candidate != null && challenge.verify(packet, candidate.password);
            challenge = null;
            if (ok) {
                sendAuth(Auth.result(true));
                user = candidate;
                completeLogon();
            } else {
                server.log("login refused for " + pendingLogin);
                refuseLogon("Invalid username or password.", "invalid credentials");
            }
        } else {
            server.log("unexpected auth packet " + classId);
            refuseLogon("Authentication failed.", "unexpected authentication packet");
        }
    }

    /** A refused login as the app reads it: login message with sub type D (handleLoginMessage). */
    private void refuseLogon(String text, String reason) {
        Fix.Out refused = new Fix.Out("A");
        refused.put(FieldTags.SUB_TYPE, "D");
        refused.put(FieldTags.MESSAGE_TEXT, text);
        refused.put(FieldTags.DISCONNECT_REASON, reason);
        send(refused);
    }

    /** The logon reply (LoginResponseHandler): session, user, accounts, ping interval; then features and a heartbeat request. */
    private void completeLogon() {
        Fix.Out ok = new Fix.Out("A");
        ok.put(FieldTags.SUCCESS, true);
        ok.put(FieldTags.SESSION_ID, sessionId);
        ok.put(FieldTags.CLIENT_ID, user.login);
        ok.put(FieldTags.USERNAME, user.login);
        ok.put(FieldTags.DISPLAY_NAME, user.displayName);
        ok.put(FieldTags.ACCOUNTS, String.join(";", user.accounts));
        // the client pings every PROTOCOL_VERSION seconds (LogonTask.completeLogon scales it by 1000)
        ok.put(FieldTags.PROTOCOL_VERSION, server.pingSeconds);
        ok.put(FieldTags.RETRY_COUNT, 0);
        ok.put(FieldTags.HEARTBEAT_INTERVAL, server.pingSeconds);
        send(ok);
        loggedIn = true;
        server.ssoSessions.put(sessionId, user);
        book.listeners.add(this);
        server.log("logged in: " + user.login + " " + user.accounts);

        Fix.Out features = new Fix.Out("AF");
        features.put(FieldTags.ALLOWED_FEATURES, server.allowedFeatures);
        send(features);
    }

    /** The server's heartbeat request (Dispatcher.handleHeartbeatRequest answers it). */
    void heartbeat() {
        if (!loggedIn) {
            return;
        }
        Fix.Out hb = new Fix.Out("u");
        hb.put(FieldTags.SUB_TYPE, "H");
        hb.put(FieldTags.REQUEST_ID, "HB" + System.currentTimeMillis());
        hb.put(FieldTags.SERVER_TIME, System.currentTimeMillis());
        send(hb);
    }

    // =====================================================================================
    // market data

    /**
     * Market data request (QuoteRequest "I"): SYMBOL = contract, then per record SERVER_ID and
     * MARKET_DATA (field ids); no records = cancel of the contract.
     */
    private void onQuoteRequest(Fix.In m) {
        String symbol = m.get(FieldTags.SYMBOL);
        Prices.Instrument instrument = prices.find(symbol);
        List<Fix.In> records = m.groups(FieldTags.SERVER_ID.number);
        if (records.isEmpty()) {
            quotes.values().removeIf(q -> q.instrument == instrument);
            return;
        }
        for (Fix.In record : records) {
            String serverId = record.get(FieldTags.SERVER_ID);
            String fields = record.get(FieldTags.MARKET_DATA);
            if (instrument == null) {
                Fix.Out error = new Fix.Out("i");
                error.put(FieldTags.SERVER_ID, serverId);
                error.put(FieldTags.ERROR_TEXT, "Unknown contract " + symbol);
                send(error);
                continue;
            }
            if (fields == null || fields.isEmpty()) {
                quotes.remove(serverId);
                continue;
            }
            Quote q = new Quote(serverId, instrument, fields);
            quotes.put(serverId, q);
            sendQuote(q);
        }
    }

    /** An "i" message: MARKET_DATA, SERVER_ID and the values of the asked fields. */
    private void sendQuote(Quote q) {
        Fix.Out i = new Fix.Out("i");
        i.put(FieldTags.MARKET_DATA, q.fields);
        i.put(FieldTags.SERVER_ID, q.serverId);
        synchronized (prices) {
            for (String id : q.fields.split("[,;]")) {
                Integer fieldId;
                try {
                    fieldId = Integer.valueOf(id.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (!QUOTE_FIELDS.containsKey(fieldId)) {
                    continue;
                }
                FieldTags.Tag tag = QUOTE_FIELDS.get(fieldId);
                i.put(tag != null ? tag.number : fieldId, quoteValue(q.instrument, fieldId));
            }
        }
        send(i);
    }

    private static Object quoteValue(Prices.Instrument p, Integer field) {
        if (field.equals(MarketDataField.SYMBOL)) return p.symbol;
        if (field.equals(MarketDataField.COMPANY_NAME)) return p.name;
        if (field.equals(MarketDataField.SEC_TYPE)) return p.secType;
        if (field.equals(MarketDataField.LAST_PRICE)) return p.last;
        if (field.equals(MarketDataField.BID)) return p.bid;
        if (field.equals(MarketDataField.ASK)) return p.ask;
        if (field.equals(MarketDataField.BID_SIZE)) return p.bidSize;
        if (field.equals(MarketDataField.ASK_SIZE)) return p.askSize;
        if (field.equals(MarketDataField.CHANGE)) return p.change();
        if (field.equals(MarketDataField.CHANGE_PERCENT)) return Prices.format(p.changePercent()) + "%";
        if (field.equals(MarketDataField.VOLUME)) return p.volume;
        if (field.equals(MarketDataField.HIGH)) return p.high;
        if (field.equals(MarketDataField.LOW)) return p.low;
        if (field.equals(MarketDataField.OPEN)) return p.open;
        if (field.equals(MarketDataField.CLOSE)) return p.close;
        if (field.equals(MarketDataField.MARKET_DATA_AVAILABILITY)) return "R";
        if (field.equals(MarketDataField.L_LAST_SIZE)) return p.lastSize;
        if (field.equals(MarketDataField.EXCHANGE)) return p.exchange;
        return null;
    }

    /** Called after each price step: quotes stream, portfolio and account values follow the prices. */
    void onTick() {
        if (!loggedIn) {
            return;
        }
        for (Quote q : quotes.values()) {
            sendQuote(q);
        }
        ticks++;
        if (ticks % 5 == 0) {
            pushPortfolioAndAccounts();
        }
    }

    // =====================================================================================
    // contracts

    private void putContract(Fix.Out o, Prices.Instrument i) {
        o.put(FieldTags.COMPANY_NAME, i.name);
        o.put(FieldTags.SYMBOL, i.symbol);
        o.put(FieldTags.CONID, i.conid);
        o.put(FieldTags.CONID_EX, i.conidEx());
        o.put(FieldTags.SEC_TYPE, i.secType);
        o.put(FieldTags.EXCHANGE, i.exchange);
        o.put(FieldTags.LISTING_EXCHANGE, i.exchange);
        o.put(FieldTags.CURRENCY, i.currency);
    }

    /** Contract search ("f" InstrumentRequest: SYMBOL, SEC_TYPE; "SD": FILTER_NAME): one group per match. */
    private void onContractSearch(Fix.In m) {
        String text = m.get(FieldTags.SYMBOL);
        if (text == null) {
            text = m.get(FieldTags.FILTER_NAME, "");
        }
        Fix.Out reply = Fix.Out.reply(m.type, m);
        List<Prices.Instrument> found = prices.search(text, m.get(FieldTags.SEC_TYPE));
        for (Prices.Instrument i : found) {
            putContract(reply, i);
        }
        if (found.isEmpty()) {
            reply.put(FieldTags.TEXT, "No contracts match \"" + text + "\"");
        }
        send(reply);
    }

    private Prices.Instrument instrumentOf(Fix.In m) {
        Prices.Instrument i = prices.find(m.get(FieldTags.CONID_EX));
        if (i == null) {
            i = prices.find(m.get(FieldTags.CONID));
        }
        if (i == null && m.get(FieldTags.SYMBOL) != null) {
            i = prices.find(m.get(FieldTags.SYMBOL));
        }
        return i;
    }

    /** Contract details ("h", ContractRequestBuilder: SYMBOL, EXCHANGE, SEC_TYPE, ORDER_REF echoed). */
    private void onContractDetails(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        Fix.Out reply = Fix.Out.reply("h", m);
        reply.put(FieldTags.ORDER_REF, m.get(FieldTags.ORDER_REF));
        if (i == null) {
            reply.put(FieldTags.ERROR_TEXT, "Unknown contract");
        } else {
            putContract(reply, i);
            reply.put(FieldTags.UNDERLYING_SYMBOL, i.symbol);
            reply.put(FieldTags.CATEGORY, i.secType);
            reply.put(FieldTags.PRICE_INCREMENT_VALUE, i.tick);
            reply.put(FieldTags.ORDER_TYPES, ORDER_TYPES);
        }
        send(reply);
    }

    /**
     * History bars ("w" TimeSeriesRequest): the contract by CONID_EX / SYMBOL / REQUEST_KEY, bar
     * size from TIME_FRAME or INTERVAL ("1min", "5 min", "1h", "1d"), count from MAX_HISTORY.
     * The bars go in DATA as "time,open,high,low,close,volume" records separated by ';'.
     */
    private void onHistory(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        if (i == null) {
            i = prices.find(m.get(FieldTags.REQUEST_KEY));
        }
        Fix.Out reply = Fix.Out.reply("w", m);
        if (i == null) {
            reply.put(FieldTags.STATUS, false);
            reply.put(FieldTags.TITLE, m.getLast(FieldTags.REQUEST_ID));
            reply.put(FieldTags.EXCHANGE, "Unknown contract " + m.get(FieldTags.REQUEST_KEY));
            send(reply);
            return;
        }
        int barSeconds = barSeconds(m.get(FieldTags.TIME_FRAME, m.get(FieldTags.INTERVAL, "5min")));
        int count = (int) Math.max(1, Math.min(1000, m.getLong(FieldTags.MAX_HISTORY, 100)));
        List<double[]> bars = prices.bars(i, count, barSeconds);
        StringBuilder data = new StringBuilder();
        for (double[] b : bars) {
            if (data.length() > 0) {
                data.append(';');
            }
            data.append((long) b[0]).append(',').append(Prices.format(b[1])).append(',').append(Prices.format(b[2]))
                    .append(',').append(Prices.format(b[3])).append(',').append(Prices.format(b[4])).append(',')
                    .append((long) b[5]);
        }
        reply.put(FieldTags.SYMBOL, i.symbol);
        reply.put(FieldTags.EXCHANGE, i.exchange);
        // TimeSeriesManager matches a reply by TITLE = the chart's request id (the request's last
        // REQUEST_ID, TimeSeriesRequest.build) and PERIOD = the server's id of the series
        reply.put(FieldTags.TITLE, m.getLast(FieldTags.REQUEST_ID));
        reply.put(FieldTags.PERIOD, "H" + i.conid + "." + barSeconds);
        reply.put(FieldTags.TIME_FRAME, m.get(FieldTags.TIME_FRAME));
        reply.put(FieldTags.COUNT, bars.size());
        reply.put(FieldTags.RANGE_START, (long) bars.get(0)[0]);
        reply.put(FieldTags.RANGE_END, (long) bars.get(bars.size() - 1)[0]);
        reply.put(FieldTags.DATA, data.toString());
        send(reply);
    }

    static int barSeconds(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        int n = 0;
        int k = 0;
        while (k < t.length() && Character.isDigit(t.charAt(k))) {
            n = n * 10 + (t.charAt(k++) - '0');
        }
        if (n == 0) {
            n = 1;
        }
        String unit = t.substring(k);
        if (unit.startsWith("s")) return n;
        if (unit.startsWith("mo")) return n * 30 * 86400;
        if (unit.startsWith("m")) return n * 60;
        if (unit.startsWith("h")) return n * 3600;
        if (unit.startsWith("d")) return n * 86400;
        if (unit.startsWith("w")) return n * 7 * 86400;
        if (unit.startsWith("y")) return n * 365 * 86400;
        return n * 60;
    }

    /** Links ("B" LinksRequest): the HTTP side's pages, one group per link. */
    private void onLinks(Fix.In m) {
        Fix.Out reply = Fix.Out.reply("B", m);
        reply.put(FieldTags.LINK_TYPE, m.get(FieldTags.LINK_TYPE));
        for (Map.Entry<String, String> link : server.links().entrySet()) {
            reply.put(FieldTags.LINK_NAME, link.getKey());
            reply.put(FieldTags.LINK_URL, link.getValue());
        }
        send(reply);
    }

    /**
     * "JP" (FeaturesMessage, SUB_TYPE FEATURES): the A/B features as JSON {"features": {name: "1"}}
     * in JSON_FIELD (utils.FeaturesLoadListener). Other web-driven messages have no stand-in page.
     */
    private void onWebMessage(Fix.In m) {
        if (!"FEATURES".equals(m.subType())) {
            server.log("no stand-in web-driven page for JP " + m.subType());
            return;
        }
        Fix.Out reply = Fix.Out.reply("JP", m);
        reply.put(FieldTags.SUB_TYPE, "FEATURES");
        reply.put(FieldTags.JSON_FIELD, server.featuresJson());
        send(reply);
    }

    // =====================================================================================
    // orders

    private String accountOf(Fix.In m) {
        String a = m.get(FieldTags.ACCOUNT);
        if (a == null || a.isEmpty()) {
            a = m.get(FieldTags.ACCOUNT_ID);
        }
        return a == null || a.isEmpty() || !user.accounts.contains(a) ? user.accounts.get(0) : a;
    }

    private static char sideOf(String s) {
        if (s == null || s.isEmpty()) return '?';
        switch (s.toUpperCase(Locale.ROOT)) {
            case "B": case "1": case "BUY": return 'B';
            case "S": case "2": case "SELL": case "5": return 'S';
            default: return '?';
        }
    }

    private static String typeOf(String t) {
        if (t == null || t.isEmpty()) return "MKT";
        switch (t.toUpperCase(Locale.ROOT)) {
            case "1": case "MKT": case "MARKET": return "MKT";
            case "2": case "LMT": case "LIMIT": return "LMT";
            case "3": case "STP": case "STOP": return "STP";
            case "4": case "STP LMT": case "STPLMT": case "STOP_LIMIT": return "STP LMT";
            default: return t.toUpperCase(Locale.ROOT);
        }
    }

    private double quantityOf(Fix.In m) {
        double q = m.getDouble(FieldTags.QUANTITY, 0);
        if (q == 0) q = m.getDouble(FieldTags.TOTAL_QUANTITY, 0);
        if (q == 0) q = m.getDouble(FieldTags.SIZE, 0);
        return q;
    }

    private double limitOf(Fix.In m) {
        double p = m.getDouble(FieldTags.PRICE, 0);
        return p != 0 ? p : m.getDouble(FieldTags.LIMIT_PRICE, 0);
    }

    /** Order rules ("c" OrderRequest): what the ticket may offer for the contract and side. */
    private void onOrderRules(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        Fix.Out reply = Fix.Out.reply("c", m);
        if (i == null) {
            reply.put(FieldTags.ERROR_TEXT, "Unknown contract");
            send(reply);
            return;
        }
        Book.Account a = book.account(accountOf(m));
        reply.put(FieldTags.CONID_EX, i.conidEx());
        reply.put(FieldTags.SIDE, m.get(FieldTags.SIDE));
        reply.put(FieldTags.ORDER_TYPES, ORDER_TYPES);
        reply.put(FieldTags.TIME_IN_FORCE, TIME_IN_FORCE);
        reply.put(FieldTags.PRICE_INCREMENT_VALUE, i.tick);
        synchronized (book) {
            reply.put(FieldTags.BID, i.bid);
            reply.put(FieldTags.ASK, i.ask);
            Book.Position p = a.positions.get(i.conid);
            reply.put(FieldTags.POSITION, p == null ? 0 : (long) p.quantity);
        }
        reply.put(FieldTags.ACCOUNT, a.id);
        send(reply);
    }

    /** Preview ("q"): value, commission and the cash after the order, or why it would be refused. */
    private void onPreview(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        Book.Account a = book.account(accountOf(m));
        char side = sideOf(m.get(FieldTags.SIDE));
        double qty = quantityOf(m);
        String type = typeOf(m.get(FieldTags.ORDER_TYPE));
        double limit = limitOf(m);
        double stop = m.getDouble(FieldTags.STOP_PRICE, 0);
        Fix.Out reply = Fix.Out.reply("q", m);
        String problem;
        synchronized (book) {
            problem = book.check(a, i, side, qty, type, limit, stop);
            if (problem == null) {
                double price = "LMT".equals(type) || "STP LMT".equals(type) ? limit : side == 'B' ? i.ask : i.bid;
                double value = price * qty;
                double commission = Math.max(Book.MIN_COMMISSION, qty * Book.COMMISSION_PER_SHARE);
                reply.put(FieldTags.CONID_EX, i.conidEx());
                reply.put(FieldTags.ORDER_DESCRIPTION, describe(side, qty, i, type, limit, stop));
                reply.put(FieldTags.PRICE, price);
                reply.put(FieldTags.AMOUNT, value);
                reply.put(FieldTags.COMMISSION, commission);
                reply.put(FieldTags.NET_AMOUNT, side == 'B' ? value + commission : value - commission);
                reply.put(FieldTags.EQUITY, book.balances(a).get("NetLiquidation") - commission);
            }
        }
        if (problem != null) {
            reply.put(FieldTags.ERROR_TEXT, problem);
        }
        send(reply);
    }

    private static String describe(char side, double qty, Prices.Instrument i, String type, double limit, double stop) {
        StringBuilder sb = new StringBuilder(side == 'B' ? "BUY " : "SELL ");
        sb.append((long) qty).append(' ').append(i.symbol).append(' ').append(type);
        if (type.startsWith("STP")) sb.append(" stop ").append(Prices.format(stop));
        if (type.endsWith("LMT")) sb.append(' ').append(Prices.format(limit));
        return sb.toString();
    }

    /**
     * Submit ("d" OrderSubmitMessage): a new order, or a change of the working order ORDER_ID.
     * The reply carries ORDER_ID and the local id (CLIENT_ORDER_ID); status messages "m" follow.
     */
    private void onSubmit(Fix.In m) {
        long orderId = m.getLong(FieldTags.ORDER_ID, -1);
        Book.Order existing = orderId > 0 ? book.order(orderId) : null;
        Fix.Out reply = Fix.Out.reply("d", m);
        if (existing != null && user.accounts.contains(existing.account)) {
            boolean changed = book.modify(existing, quantityOf(m), limitOf(m), m.getDouble(FieldTags.STOP_PRICE, 0),
                    m.get(FieldTags.TIME_IN_FORCE));
            putOrder(reply, existing);
            if (!changed) {
                reply.put(FieldTags.TEXT, "Order " + existing.id + " is " + existing.status + " and cannot be modified");
            }
            send(reply);
            return;
        }
        Prices.Instrument i = instrumentOf(m);
        // the reply goes first, so the client knows the order id before its status messages
        Book.Order order = book.place(accountOf(m), m.get(FieldTags.CLIENT_ORDER_ID),
                i == null ? -1 : i.conid, sideOf(m.get(FieldTags.SIDE)), quantityOf(m),
                typeOf(m.get(FieldTags.ORDER_TYPE)), limitOf(m), m.getDouble(FieldTags.STOP_PRICE, 0),
                m.get(FieldTags.TIME_IN_FORCE, "DAY"));
        putOrder(reply, order);
        send(reply);
        book.submit(order);
    }

    /** Cancel ("F" OrderError): one order, or (ORDER_ID -1) all working orders of the account / contract. */
    private void onCancel(Fix.In m) {
        long orderId = m.getLong(FieldTags.ORDER_ID, -1);
        Fix.Out reply = Fix.Out.reply("F", m);
        List<String> failed = new ArrayList<>();
        if (orderId > 0) {
            Book.Order o = book.order(orderId);
            if (o == null || !user.accounts.contains(o.account)) {
                reply.put(FieldTags.TEXT, "Unknown order " + orderId);
                failed.add(String.valueOf(orderId));
            } else if (!book.cancel(o)) {
                reply.put(FieldTags.TEXT, "Order " + orderId + " is " + o.status + " and cannot be cancelled");
                failed.add(String.valueOf(orderId));
            } else {
                reply.put(FieldTags.TEXT, "Order " + orderId + " cancelled");
            }
        } else {
            String account = accountOf(m);
            Prices.Instrument only = prices.find(m.get(FieldTags.CONID_EX));
            int n = 0;
            for (Book.Order o : book.ordersOf(java.util.Collections.singletonList(account))) {
                if (o.isWorking() && (only == null || only.conid == o.conid)) {
                    if (book.cancel(o)) n++;
                    else failed.add(String.valueOf(o.id));
                }
            }
            reply.put(FieldTags.TEXT, n + " orders cancelled");
        }
        reply.put(FieldTags.ORDER_ID, orderId);
        if (!failed.isEmpty()) {
            reply.put(FieldTags.FAILURE_REASON, String.join(";", failed));
        }
        send(reply);
    }

    /** Order status request ("m" OrderStatus2: STATUS_MODE, ORDER_ID). */
    private void onOrderStatus(Fix.In m) {
        Book.Order o = book.order(m.getLong(FieldTags.ORDER_ID, -1));
        Fix.Out reply = Fix.Out.reply("m", m);
        if (o == null || !user.accounts.contains(o.account)) {
            reply.put(FieldTags.ERROR_TEXT, "Unknown order " + m.get(FieldTags.ORDER_ID));
        } else {
            reply.put(FieldTags.STATUS_MODE, Book.CANCELLED.equals(o.status) ? "C" : m.get(FieldTags.STATUS_MODE));
            putOrder(reply, o);
        }
        send(reply);
    }

    private void putOrder(Fix.Out o, Book.Order order) {
        Prices.Instrument i = prices.get(order.conid);
        synchronized (book) {
            o.put(FieldTags.ORDER_ID, order.id);
            o.put(FieldTags.CLIENT_ORDER_ID, order.localId);
            o.put(FieldTags.ACCOUNT, order.account);
            if (i != null) {
                o.put(FieldTags.CONID, i.conid);
                o.put(FieldTags.CONID_EX, i.conidEx());
                o.put(FieldTags.SYMBOL, i.symbol);
                o.put(FieldTags.SEC_TYPE, i.secType);
                o.put(FieldTags.EXCHANGE, i.exchange);
                o.put(FieldTags.CURRENCY, i.currency);
                o.put(FieldTags.ORDER_DESCRIPTION, describe(order.side, order.quantity, i, order.type,
                        order.limitPrice, order.stopPrice));
            }
            o.put(FieldTags.SIDE, order.side == '?' ? null : String.valueOf(order.side));
            o.put(FieldTags.QUANTITY, (long) order.quantity);
            o.put(FieldTags.ORDER_TYPE, order.type);
            if (order.type.endsWith("LMT")) o.put(FieldTags.PRICE, order.limitPrice);
            if (order.type.startsWith("STP")) o.put(FieldTags.STOP_PRICE, order.stopPrice);
            o.put(FieldTags.TIME_IN_FORCE, order.tif);
            o.put(FieldTags.ORDER_STATUS, order.status);
            o.put(FieldTags.CUM_FILL, (long) order.filled);
            if (order.filled > 0) o.put(FieldTags.AVG_PRICE, order.avgFillPrice);
            o.put(FieldTags.TEXT, order.text);
            o.put(FieldTags.TIMESTAMP, order.updated);
        }
    }

    private void sendOrders(String type, Fix.In request, List<Book.Order> orders) {
        Fix.Out reply = Fix.Out.reply(type, request);
        for (Book.Order o : orders) {
            putOrder(reply, o);
        }
        send(reply);
    }

    private void putTrade(Fix.Out o, Book.Trade t) {
        Prices.Instrument i = prices.get(t.conid);
        o.put(FieldTags.TRADE_ID, t.execId);
        o.put(FieldTags.EXECUTION_ID, t.execId);
        o.put(FieldTags.ORDER_ID, t.orderId);
        o.put(FieldTags.ACCOUNT, t.account);
        o.put(FieldTags.SYMBOL, i.symbol);
        o.put(FieldTags.CONID_EX, i.conidEx());
        o.put(FieldTags.EXCHANGE, i.exchange);
        o.put(FieldTags.CURRENCY, i.currency);
        o.put(FieldTags.SIDE, String.valueOf(t.side));
        o.put(FieldTags.QUANTITY, (long) t.quantity);
        o.put(FieldTags.PRICE, t.price);
        o.put(FieldTags.COMMISSION, Prices.format(t.commission));
        o.put(FieldTags.TIMESTAMP, t.time);
    }

    private void sendTrades(Fix.In request, List<Book.Trade> trades) {
        Fix.Out reply = Fix.Out.reply("j", request);
        for (Book.Trade t : trades) {
            putTrade(reply, t);
        }
        send(reply);
    }

    /** Book.Listener: an order of this user changed - a status message, and the order list stream. */
    @Override
    public void onOrder(Book.Order order) {
        if (!loggedIn || !user.accounts.contains(order.account)) {
            return;
        }
        Fix.Out status = new Fix.Out("m");
        putOrder(status, order);
        send(status);
        for (String type : new String[]{"l", "ll"}) {
            In stream = streams.get(type);
            if (stream != null) {
                sendOrders(type, stream.request, java.util.Collections.singletonList(order));
            }
        }
    }

    /** Book.Listener: a fill of this user - trades stream, portfolio and account values. */
    @Override
    public void onTrade(Book.Trade trade) {
        if (!loggedIn || !user.accounts.contains(trade.account)) {
            return;
        }
        In stream = streams.get("j");
        if (stream != null) {
            sendTrades(stream.request, java.util.Collections.singletonList(trade));
        }
        pushPortfolioAndAccounts();
    }

    // =====================================================================================
    // portfolio and account

    /** Portfolio ("PF"/"PX"/"PT"/"PE" = zalbevio.ZalbeVioType): rows keyed by KEY_COLUMN, totals. */
    private void sendPortfolio(String type, Fix.In request) {
        Book.Account a = book.account(accountOf(request));
        Fix.Out reply = Fix.Out.reply(type, request);
        reply.put(FieldTags.KEY_FIELD, "T");
        reply.put(FieldTags.ACCOUNT, a.id);
        synchronized (book) {
            Map<String, Double> v = book.balances(a);
            reply.put(FieldTags.EQUITY, v.get("NetLiquidation"));
            reply.put(FieldTags.UNREALIZED_PNL, v.get("UnrealizedPnL"));
            reply.put(FieldTags.REALIZED_PNL, v.get("RealizedPnL"));
            if (!"PT".equals(type)) {
                int row = 0;
                for (Book.Position p : a.positions.values()) {
                    if (p.quantity == 0 && !"PE".equals(type)) {
                        continue;
                    }
                    Prices.Instrument i = prices.get(p.conid);
                    reply.put(FieldTags.KEY_COLUMN, i.conidEx());
                    reply.put(FieldTags.SYMBOL_COLUMN, i.symbol);
                    reply.put(FieldTags.ROW_INDEX, row++);
                    reply.put(FieldTags.CONID_EX, i.conidEx());
                    reply.put(FieldTags.COMPANY_NAME, i.name);
                    reply.put(FieldTags.SEC_TYPE, i.secType);
                    reply.put(FieldTags.EXCHANGE, i.exchange);
                    reply.put(FieldTags.CURRENCY, i.currency);
                    reply.put(FieldTags.POSITION, Prices.format(p.quantity));
                    reply.put(FieldTags.MARKET_PRICE, i.last);
                    reply.put(FieldTags.MARKET_VALUE, p.quantity * i.last);
                    reply.put(FieldTags.AVERAGE_COST, p.averageCost);
                    reply.put(FieldTags.UNREALIZED_PNL, (i.last - p.averageCost) * p.quantity);
                    reply.put(FieldTags.REALIZED_PNL, p.realizedPnl);
                    reply.put(FieldTags.DAILY_PNL, (i.last - i.close) * p.quantity);
                }
            }
        }
        send(reply);
    }

    /**
     * Account data ("AP" AccountDataRequest: ACCOUNT_ID, ORDER_KEYS "key;key", UNSUBSCRIBE): the
     * asked values (all when none named) as ITEM_VALUE / NAME pairs, kept streaming until unsubscribed.
     */
    private void onAccountData(Fix.In m) {
        String account = m.get(FieldTags.ACCOUNT_ID, user.accounts.get(0));
        if (m.getBool(FieldTags.UNSUBSCRIBE)) {
            accountStreams.remove(account);
            return;
        }
        if (!user.accounts.contains(account)) {
            Fix.Out reply = Fix.Out.reply("AP", m);
            reply.put(FieldTags.ERROR_TEXT, "Unknown account " + account);
            send(reply);
            return;
        }
        accountStreams.put(account, new In(m));
        sendAccountData(account, m);
    }

    private void sendAccountData(String accountId, Fix.In request) {
        Book.Account a = book.account(accountId);
        Fix.Out reply = Fix.Out.reply("AP", request);
        reply.put(FieldTags.ACCOUNT_ID, a.id);
        reply.put(FieldTags.ACCOUNT_IDS, a.id);
        reply.put(FieldTags.CURRENCY, a.currency);
        String keys = request.get(FieldTags.ORDER_KEYS);
        List<String> wanted = keys == null || keys.isEmpty() ? null : java.util.Arrays.asList(keys.split(";"));
        reply.put(FieldTags.ITEM_START, a.id);
        for (Map.Entry<String, Double> e : book.balances(a).entrySet()) {
            if (wanted == null || wanted.contains(e.getKey())) {
                reply.put(FieldTags.ITEM_VALUE, Prices.format(e.getValue()));
                reply.put(FieldTags.NAME, e.getKey());
                reply.put(FieldTags.CURRENCY, a.currency);
            }
        }
        send(reply);
    }

    /** Cash positions ("CP"): the cash of each account of the user by currency. */
    private void sendCash(Fix.In request) {
        Fix.Out reply = Fix.Out.reply("CP", request);
        synchronized (book) {
            for (String id : user.accounts) {
                Book.Account a = book.account(id);
                reply.put(FieldTags.ACCOUNT, a.id);
                reply.put(FieldTags.CURRENCY, a.currency);
                reply.put(FieldTags.AMOUNT, a.cash);
            }
        }
        send(reply);
    }

    private void pushPortfolioAndAccounts() {
        for (String type : new String[]{"PF", "PX", "PT", "PE"}) {
            In stream = streams.get(type);
            if (stream != null) {
                sendPortfolio(type, stream.request);
            }
        }
        for (Map.Entry<String, In> e : accountStreams.entrySet()) {
            sendAccountData(e.getKey(), e.getValue().request);
        }
        In cash = streams.get("CP");
        if (cash != null) {
            sendCash(cash.request);
        }
    }
}
