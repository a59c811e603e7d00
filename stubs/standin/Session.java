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

import messages.PrivateMessageTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        // asked under its tag number (SwapContractController's record fields)
        QUOTE_FIELDS.put(FieldTags.FUND_EXCHANGE_TYPE.number, FieldTags.FUND_EXCHANGE_TYPE);
        // an option's break-even in the chain (Options.breakEven), under their ids
        QUOTE_FIELDS.put(MarketDataField.BREAK_EVEN_ASK, null);
        QUOTE_FIELDS.put(MarketDataField.BREAK_EVEN_BID, null);
        QUOTE_FIELDS.put(MarketDataField.BREAK_EVEN_DETAILS, null);
        // an option's greeks (Options.greek), under their ids
        QUOTE_FIELDS.put(MarketDataField.DELTA, null);
        QUOTE_FIELDS.put(MarketDataField.GAMMA, null);
        QUOTE_FIELDS.put(MarketDataField.THETA, null);
        QUOTE_FIELDS.put(MarketDataField.VEGA, null);
        // the 52-week range of the contract details' market data (Prices.yearRange), under their ids
        QUOTE_FIELDS.put(MarketDataField.WEEK52_LOW, null);
        QUOTE_FIELDS.put(MarketDataField.WEEK52_HIGH, null);
        // the mark price (Record.markPrice: the exit strategy's and attached orders' base price), under its id
        QUOTE_FIELDS.put(MarketDataField.MARK_PRICE, null);
    }

    /** The order types the stand-in accepts, as sent in the order rules. */
    private static final String ORDER_TYPES = "MKT;LMT;STP;STP LMT";
    private static final String TIME_IN_FORCE = "DAY;GTC";
    /**
     * The order types of the rules ("c"), "key/tag,...": the book fills resting orders at any hour (tag "rth").
     * The app reads them by OrderTypeToken key (MARKET, LIMIT, ...), not by their order-message names (MKT, LMT).
     */
    private static final String RULES_ORDER_TYPES = "MARKET;LIMIT/rth;STOP/rth;STOP_LIMIT/rth";

    /** One market data subscription: the record's server id, its instrument and the fields asked. */
    private static final class Quote {
        final String serverId;
        final Prices.Instrument instrument;
        final String fields;
        /** The contract's record values (trigger methods, tab sections, position) went with the first update. */
        boolean recordSent;

        Quote(String serverId, Prices.Instrument instrument, String fields) {
            this.serverId = serverId;
            this.instrument = instrument;
            this.fields = fields;
        }
    }

    private final StandInServer server;
    private final Book book;
    /** The user's price/condition alerts ("t", Alerts). */
    private final Alerts alerts = new Alerts(this::contractDescription);
    /** The user's trading assistant alert ("t" with its tool id, Mta); made on the first "t". */
    private Mta mta;
    /** The user's cloud watchlists ("SW", Watchlists). */
    private final Watchlists watchlists;
    /** The probability lab's underlying and forecast (PU / PM / PC / PS / PP). */
    private final ProbabilityLab lab;
    private final Prices prices;
    private final Socket socket;
    private final OutputStream out;

    private Book.User user;
    /** The account the app shows, as its last portfolio request named it (the menu's account summary is its). */
    private String shownAccount;
    /** The menu's account summary records asked: symbol -> server id, fields (sent again when another account shows). */
    private final Map<String, String[]> summaries = new ConcurrentHashMap<>();
    private String pendingLogin;
    private Auth.Challenge challenge;
    /** The SRP login (auth mode 1) under way, after the identity packet 1690 named the user. */
    private Srp srp;
    /** The second factor under way (SecondFactor), after the SRP login of a user with one passed. */
    private SecondFactor secondFactor;
    /** The user took read-only access instead of the second factor (the security code screen's read-only button). */
    private boolean readOnly;
    private volatile boolean loggedIn;
    /** The trade launchpad's counters are subscribed ("CO", LaunchpadCounters): sent again on each order and trade. */
    private volatile boolean counters;
    private final String sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    private final Map<String, Quote> quotes = new ConcurrentHashMap<>();
    /** Request ids of the streams the client opened: message type -> request id. */
    private final Map<String, In> streams = new ConcurrentHashMap<>();
    /**
     * Orders whose status the client asked for ("m" STATUS_MODE): their later changes come as "m" without request id
     * (the dispatcher's order status processor, registered by that request; unasked, it has none).
     */
    private final java.util.Set<Long> watchedOrders = ConcurrentHashMap.newKeySet();
    /** Account data subscriptions: account id -> the request (keys asked). */
    private final Map<String, In> accountStreams = new ConcurrentHashMap<>();
    /** Risk message subscriptions ("XR"): account id -> the request (contract). */
    private final Map<String, In> riskStreams = new ConcurrentHashMap<>();
    /** Scanner runs ("v"): request id -> the request, re-run as prices move until unsubscribed. */
    private final Map<String, In> scannerStreams = new ConcurrentHashMap<>();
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
        this.watchlists = new Watchlists(prices.all());
        this.lab = new ProbabilityLab(prices);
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
        server.ssoTokens.remove(sessionId);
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
            // the client's ping ("H", HeartbeatMessage.createDefault) gets its answer "h" under its request id, as the
            // client answers ours (Dispatcher.handleHeartbeatRequest); its answers to our "H" need no reply
            if ("H".equals(m.get(FieldTags.SUB_TYPE))) send(Fix.Out.reply("u", m).put(FieldTags.SUB_TYPE, "h"));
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
                if (!Scanners.answer(m, prices, this::send)) onContractSearch(m);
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
                if ("C".equals(m.get(FieldTags.REQUEST_TYPE))) { send(Convert.preview(m, book, prices, accountOf(m), instrumentOf(m), sideOf(m.get(FieldTags.SIDE)), quantityOf(m))); break; }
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
                sendOrders(type, m, book.ordersOf(user.accounts), true);
                break;
            case "j":
                streams.put(type, new In(m));
                sendTrades(m, book.tradesOf(user.accounts));
                break;
            case "k":
                onTradeDetails(m);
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
                send(Convert.cash(m, book, prices, accountOf(m)));
                break;
            case "CU": send(Convert.currencies(m, prices, book.account(accountOf(m)).currency)); break;
            case "CI": send(Convert.increment(m, prices)); break;
            case "t":
                if (mta == null) mta = new Mta(user.accounts.get(0), 1000000L);
                if (!mta.handle(m, this::send)) alerts.handle(m, this::send);
                break;
            case "JP":
                if (!Fyi.of(this, book, prices, user.accounts, this::send).handle(m)) onWebMessage(m);
                break;
            case "et":
                if (!Scanners.popular(m, prices, this::send)) onWebDrivenFiles(m);
                break;
            case "y": send(Ladder.answer(m, prices)); break;
            // a contract clarification (clarification.ClarificationRequest: a notice for the record's currency or venue
            // before an order): the stand-in's contracts have none, so no CLARIFICATION_TEXT
            case "cc": send(Fix.Out.reply("cc", m)); break;
            case "PU": case "PM": case "PC": case "PS": case "PP": send(lab.answer(m));
                Fix.Out underlyingPrice = type.matches("P[UMC]") ? lab.underlyingPrice() : null;
                if (underlyingPrice != null) send(underlyingPrice);
                break;
            case "OD": if (!Options.answer(m, prices, this::send)) server.log("no stand-in answer for " + m); break;
            case "v":
                onScanner(m);
                break;
            case "SW":
                watchlists.handle(m, this::send);
                break;
            case "CL": case "R": if (!new CloseAll(book, prices, user.accounts).handle(m, accountOf(m), this::send)
                    && !Convert.close(m, book, prices, accountOf(m), this::send)) server.log("no stand-in answer for " + m); break;
            case "n": send(AccountDetails.answer(m, book, user.accounts)); break;
            // the accounts' allocation data asked again (AccountGroupOrProfile, the ticket's accounts): no groups or
            // profiles here, the accounts and their values as after logon (an update without request id)
            case "ag": send(accountValues()); break;
            case "CO": counters = LaunchpadCounters.subscribes(m); if (counters) send(LaunchpadCounters.of(book, prices, user.accounts)); break;
            case "ca":
                onContractAdjustments(m);
                break;
            case PrivateMessageTypes.RISK_MESSAGES:
                onRiskMessages(m);
                break;
            case PrivateMessageTypes.CONFIGS:
                onConfigs(m);
                break;
            case PrivateMessageTypes.FUTURE_SPREADS:
                onFutureSpreads(m);
                break;
            case PrivateMessageTypes.DEFAULT_ACCOUNT:
                onDefaultAccount(m);
                break;
            case PrivateMessageTypes.INDUSTRIES:
                onIndustries(m);
                break;
            case PrivateMessageTypes.SWAP_COMPANIES:
                onSwapCompanies(m);
                break;
            case PrivateMessageTypes.BOND_FILTERS:
                onBondFilters(m);
                break;
            case PrivateMessageTypes.PRIVATE_LABEL_CONTACTS:
                onContacts(m);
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
        if (srp != null && Srp.isMessage(packet)) {
            onSrpPacket(packet);
        } else if (secondFactor != null && SecondFactor.isMessage(packet)) {
            onSecondFactorPacket(packet);
        } else if (secondFactor != null && SecondFactor.isReadOnlyRequest(packet)) {
            // read-only access without the second factor: the session logs on with READ_ONLY_ACCESS
            secondFactor = null;
            readOnly = true;
            user = book.user(pendingLogin);
            sendAuth(SecondFactor.finish());
            completeLogon();
        } else if (classId == Auth.AUTH_REQUEST && Srp.ENABLED) {
            // the app's 777 messages carry no user name: the identity packet names the user, then mode 1 starts
            pendingLogin = Auth.loginName(packet);
            Book.User candidate = book.user(pendingLogin);
            srp = new Srp(pendingLogin, candidate != null ? candidate.password : null);
            send(SecondFactor.start(candidate));
        } else if (classId == Auth.AUTH_REQUEST) {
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

    /** A 777 packet of the SRP login: the server's answer; a passed proof logs on, a failed one is refused. */
    private void onSrpPacket(byte[] packet) {
        byte[] reply = srp.answer(packet);
        if (reply != null) {
            sendAuth(reply);
        }
        if (srp.passed()) {
            server.ssoTokens.put(sessionId, srp.sessionToken());
            srp = null;
            secondFactor = SecondFactor.of(book.user(pendingLogin));
            if (secondFactor == null) {
                user = book.user(pendingLogin);
                completeLogon();
            }
        } else if (reply == null) {
            srp = null;
            server.log("login refused for " + pendingLogin);
            refuseLogon("Invalid username or password.", "invalid credentials");
        }
    }

    /** A 775 packet of the second factor: the server's answers; a right code logs on, a wrong one is asked again. */
    private void onSecondFactorPacket(byte[] packet) {
        for (byte[] reply : secondFactor.answer(packet)) {
            sendAuth(reply);
        }
        if (secondFactor.passed() || secondFactor.failed()) {
            user = secondFactor.passed() ? book.user(pendingLogin) : null;
            secondFactor = null;
            if (user != null) {
                completeLogon();
            } else {
                server.log("second factor refused for " + pendingLogin);
            }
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
        ok.put(FieldTags.SUBSCRIPTION_ID, sessionId); // the client tag (Control.getClientTag): FYI page, session headers
        ok.put(FieldTags.ACCOUNTS, String.join(";", user.accounts));
        // the client pings every PROTOCOL_VERSION seconds (LogonTask.completeLogon scales it by 1000)
        ok.put(FieldTags.PROTOCOL_VERSION, server.pingSeconds);
        ok.put(FieldTags.RETRY_COUNT, 0);
        ok.put(FieldTags.HEARTBEAT_INTERVAL, server.pingSeconds);
        ok.put(FieldTags.USER_FLAGS, userFlags());
        // the granted features also in the logon reply: LoginSubscription.startLogin sets AllowedFeatures from it
        // (features()) after the "AF" below has been applied, so without it every feature bit was cleared again
        ok.put(FieldTags.FEATURES, server.allowedFeaturesValue(readOnly));
        putAccountAllocation(ok);
        send(ok);
        loggedIn = true;
        server.ssoSessions.put(sessionId, user);
        book.listeners.add(this);
        server.log("logged in: " + user.login + " " + user.accounts);

        Fix.Out features = new Fix.Out("AF");
        features.put(FieldTags.ALLOWED_FEATURES, server.allowedFeaturesValue(readOnly));
        send(features);
        send(accountValues());

        // one server bulletin ("u" SUBMSG_TYPE B, app.notify2.Bulletin; not a popup): the bulletins list shows it
        Fix.Out bulletin = new Fix.Out("u");
        bulletin.put(FieldTags.SUBMSG_TYPE, "B");
        bulletin.put(FieldTags.BULLETIN_ID, 1);
        bulletin.put(FieldTags.BULLETIN_TYPE, "TEXT");
        bulletin.put(FieldTags.TITLE, "Stand-in server");
        bulletin.put(FieldTags.TEXT, "Maintenance: on Sundays 02:00-04:00 UTC the stand-in server may restart.");
        send(bulletin);
        // a user in the "notice" state (users.txt) gets a popup bulletin (POPUP_TEXT) posted a moment after the logon,
        // once the app is past its login screen (which shows no popup): the app shows it over its screen
        if (user.states.contains("notice")) {
            Fix.Out notice = new Fix.Out("u");
            notice.put(FieldTags.SUBMSG_TYPE, "B");
            notice.put(FieldTags.BULLETIN_ID, 2);
            notice.put(FieldTags.BULLETIN_TYPE, "POPUP_TEXT");
            notice.put(FieldTags.TITLE, "Account notice");
            notice.put(FieldTags.TEXT, "Your account " + String.join(", ", user.accounts) + " has a message from the stand-in server.");
            server.later(3000, () -> send(notice));
        }
    }

    /**
     * USER_FLAGS (control.UserAccountTypes bits): 0x01 paper (prod-like), 0x02 demo, 0x08 several accounts, 0x20 lite,
     * 0x40 expired, 0x80 pending, from the user's accounts and states (users.txt).
     */
    private long userFlags() {
        long flags = 0;
        for (String id : user.accounts) {
            if (book.account(id).kinds.contains("paper")) flags |= 0x01;
            if (book.account(id).kinds.contains("demo")) flags |= 0x02;
        }
        if (user.accounts.size() > 1) flags |= 0x08;
        if (user.states.contains("lite")) flags |= 0x20;
        if (user.states.contains("expired")) flags |= 0x40;
        if (user.states.contains("pending")) flags |= 0x80;
        return flags;
    }

    /**
     * The account allocation group of the logon reply (AllocationDataHolder / AllocationDetailsHolder): ACCOUNT_ALLOCATION
     * starts it, ALLOCATION_TYPE 'A' (accounts), ACCOUNTS, and per kind the ';' list of the accounts of that kind.
     * Last in the message: a group runs to the next group start.
     */
    private void putAccountAllocation(Fix.Out o) {
        o.put(FieldTags.ACCOUNT_ALLOCATION, "A");
        o.put(FieldTags.ALLOCATION_TYPE, "A");
        o.put(FieldTags.ACCOUNTS, String.join(";", user.accounts));
        Object[][] kinds = {{"cash", FieldTags.CASH_ACCOUNTS}, {"fractional", FieldTags.FRACTIONAL_ACCOUNTS},
                {"demo", FieldTags.DEMO_ACCOUNTS}, {"advisor", FieldTags.ADVISOR_ACCOUNTS},
                {"taxlots", FieldTags.TAX_LOT_ACCOUNTS}, {"disclaimer", FieldTags.DISCLAIMER_ACCOUNTS},
                {"cynefen", FieldTags.CYNEFEN_ACCOUNTS}, {"swap", FieldTags.SWAP_ACCOUNTS},
                {"recurring", FieldTags.RECURRING_ACCOUNTS}};
        for (Object[] kind : kinds) {
            List<String> ids = new ArrayList<>();
            for (String id : user.accounts) {
                if (book.account(id).kinds.contains((String) kind[0])) ids.add(id);
            }
            if (!ids.isEmpty()) o.put((FieldTags.Tag) kind[1], String.join(";", ids));
        }
        // each account's properties (AllocationProperties, one per account, record-separated); their values follow
        o.put(FieldTags.ACCOUNT_PROPERTIES, String.join(com.connection.fix.FixUtils.recordSeparator, java.util.Collections.nCopies(user.accounts.size(), "1")));
    }

    /**
     * The accounts' values (an allocation update, LoginUpdateRunnable: ACCOUNT_CODES and ACCOUNT_VALUE_ARRAY): 0x01
     * trading enabled (Account.isTradingEnabled) and 0x10 permitted where the FX portfolio rule asks it
     * (Account.isPermittedWhenRequired): the account checks of the currency conversion pass for each account.
     */
    private Fix.Out accountValues() {
        return new Fix.Out("ag").put(FieldTags.ALLOCATION_UPDATE, "1")
                .put(FieldTags.ACCOUNT_CODES, String.join(com.connection.fix.FixUtils.recordSeparator, user.accounts))
                .put(FieldTags.ACCOUNT_VALUE_ARRAY, String.join(",", java.util.Collections.nCopies(user.accounts.size(), "17")));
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
        Prices.Instrument instrument = prices.find(symbol) != null ? prices.find(symbol) : Options.find(prices, symbol); // an option: Options
        List<Fix.In> records = m.groups(FieldTags.SERVER_ID.number);
        if (records.isEmpty()) {
            quotes.values().removeIf(q -> q.instrument == instrument);
            summaries.remove(String.valueOf(symbol));
            return;
        }
        for (Fix.In record : records) {
            String serverId = record.get(FieldTags.SERVER_ID);
            String fields = record.get(FieldTags.MARKET_DATA);
            if (instrument == null && fields != null && !fields.isEmpty() && sendSummary(symbol, serverId, fields)) {
                summaries.put(symbol, new String[] {serverId, fields});
                continue;
            }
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
            double[] year = null; // the 52-week {low, high} (Prices.yearRange), once per quote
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
                if (fieldId.equals(MarketDataField.WEEK52_LOW) || fieldId.equals(MarketDataField.WEEK52_HIGH)) {
                    year = year != null ? year : prices.yearRange(q.instrument);
                    i.put(fieldId, Prices.format(year[fieldId.equals(MarketDataField.WEEK52_LOW) ? 0 : 1]));
                    continue;
                }
                Object breakEven = Options.breakEven(prices, q.instrument, fieldId);
                Object greek = Options.greek(prices, q.instrument, fieldId);
                i.put(tag != null ? tag.number : fieldId, breakEven != null ? breakEven : greek != null ? greek : quoteValue(q.instrument, fieldId));
            }
        }
        if (!q.recordSent) {
            q.recordSent = true;
            putRecordValues(i, q.instrument);
        }
        putHolding(i, q.instrument);
        send(i);
    }

    /** The menu's account summary value of the symbol for the account shown; false when the symbol is none. */
    private boolean sendSummary(String symbol, String serverId, String fields) {
        Fix.Out summary = AccountDetails.summary(symbol, serverId, fields, book, prices,
                book.account(shownAccount != null ? shownAccount : user.accounts.get(0)));
        if (summary != null) send(summary);
        return summary != null;
    }

    /**
     * The contract's own values of the record (control.Record), sent once per subscription: the price trigger
     * methods its market data allows (last, bid/ask, midpoint: PRICE_TRIGGER_METHODS), the contract details
     * sections per tab it can fill (TAB_SECTIONS "tab=section,...;..."), a fund's family (FUND_FAMILY_CONIDEX).
     */
    private void putRecordValues(Fix.Out o, Prices.Instrument i) {
        o.put(FieldTags.PRICE_TRIGGER_METHODS, "DEFAULT;LAST;DOUBLE_LAST;BID_ASK;DOUBLE_BIDASK;LAST_OR_BIDASK;MIDPOINT");
        // chart and performance come from the history bars ("w"); the book, news and calendar have no stand-in data
        o.put(FieldTags.TAB_SECTIONS, "quote=chart,performance");
        o.put(FieldTags.IMPACT_TRADE_ELIGIBLE, true); // every stand-in contract trades in the app (ContractDetailsOpener)
        // the user's trading permissions allow it and it may be traded (SecType.isAllowedFor, SsoTradingUtils: Buy/Sell)
        o.put(FieldTags.ALLOWED, true);
        o.put(FieldTags.TRADING_PERMISSION, 1);
        o.put(control.Record.Fields.HAS_OPTIONS, Options.hasChain(i)); // stocks and ETFs have an option chain (Options)
        o.put(FieldTags.CACHE_KEY, Charts.CAPABILITIES); // the chart's bar sizes (app.study.StudyCapabilities)
        o.put(FieldTags.CONTRACT_DESCRIPTION_1, i.symbol); // the row label of a watchlist row (QuotePersistentItem.updateFromRecord)
        o.put(FieldTags.NOTE, i.symbol); // the contract's note (Record.applyUpdate): the option sheet's title
        // an option has no contract details request: its record's description (Record.getDescription: a combo's legs in
        // the ticket, ImpactLegsView) and its currency (Record.getCurrency: the exit strategy's amounts) come with it
        if ("OPT".equals(i.secType)) o.put(FieldTags.DESCRIPTION, i.symbol).put(FieldTags.CURRENCY, i.currency);
        if ("BAG".equals(i.secType)) o.put(FieldTags.DESCRIPTION, "combo"); // after its legs (symbol) on the ticket (contractDescription)
        o.put(FieldTags.UNDERLYING, i.symbol.split(" ")[0]); // a stock's own symbol, an option's underlying (Record.getUnderlying: swap sheet)
        Prices.Instrument family = i.family == 0 ? null : prices.get(i.family);
        if (family != null) {
            o.put(FieldTags.FUND_FAMILY_CONIDEX, family.conidEx());
        }
    }

    /**
     * The user's holding of the contract, with each quote (its values follow the price): FORMATTED_POSITION,
     * TAX_LOTS_AVAILABLE when held in a tax-lot account, and its values.
     */
    private void putHolding(Fix.Out o, Prices.Instrument i) {
        double held = 0;
        double cost = 0;
        boolean taxLots = false;
        boolean closed = false;
        synchronized (book) {
            for (String id : user.accounts) {
                Book.Account a = book.account(id);
                Book.Position p = a.positions.get(i.conid);
                closed |= p != null;
                if (p != null && p.quantity != 0) {
                    held += p.quantity;
                    cost += p.quantity * p.averageCost * i.multiplier();
                    taxLots |= a.kinds.contains("taxlots");
                }
            }
        }
        if (held != 0) {
            o.put(FieldTags.FORMATTED_POSITION, Prices.format(held) + " " + i.symbol);
            o.put(FieldTags.POSITION, Prices.format(held)); // the position the contract details' position section shows
            // the quantity that may be sold, plain and formatted (the swap sheet's sell side, SwapRecordData)
            o.put(FieldTags.INDEPENDENT_POSITION, Prices.format(held));
            o.put(FieldTags.FORMATTED_INDEPENDENT_POSITION, Prices.format(held) + " " + i.symbol);
            // and its values as control.Record reads them (TablePnLSectionHolder.bind): market value, unrealized P&L
            // and its percent of the cost (total return), cost basis and average cost, today's P&L
            double value = held * i.last * i.multiplier();
            o.put(FieldTags.MARKET_VALUE, Prices.format(value));
            o.put(FieldTags.UNREALIZED_PNL, Prices.format(value - cost));
            if (cost != 0) o.put(FieldTags.UNREALIZED_PNL_PERC, Prices.format((value - cost) / Math.abs(cost) * 100) + "%");
            o.put(FieldTags.COST_BASIS, Prices.format(cost));
            o.put(FieldTags.AVERAGE_COST, Prices.format(cost / held / i.multiplier()));
            o.put(FieldTags.DAILY_PNL, Prices.format(held * (i.last - i.close) * i.multiplier()));
            if ("OPT".equals(i.secType)) o.put(control.Record.Fields.EXERCISABLE, true); // a held option: Exercise
            if ("FUT".equals(i.secType)) o.put(FieldTags.DELIVERABLE, true); // a held future: Delivery
            o.put(FieldTags.EXIT_STRATEGY, true); // a held position: Exit strategy (PositionUtils)
            o.put(FieldTags.TAX_LOTS_AVAILABLE, taxLots ? "true" : "false");
        } else if (closed) {
            // held earlier, closed since: the position's values are cleared, as the section then hides
            o.put(FieldTags.FORMATTED_POSITION, "");
            o.put(FieldTags.POSITION, "0");
            for (FieldTags.Tag t : new FieldTags.Tag[] {FieldTags.INDEPENDENT_POSITION, FieldTags.FORMATTED_INDEPENDENT_POSITION,FieldTags.MARKET_VALUE, FieldTags.UNREALIZED_PNL,
                    FieldTags.UNREALIZED_PNL_PERC, FieldTags.COST_BASIS, FieldTags.AVERAGE_COST, FieldTags.DAILY_PNL}) {
                o.put(t, "");
            }
        }
    }

    private static Object quoteValue(Prices.Instrument p, Integer field) {
        if (field.equals(MarketDataField.SYMBOL)) return p.symbol;
        if (field.equals(MarketDataField.COMPANY_NAME)) return p.name;
        // an ETF trades as a stock (the app knows no "ETF" sec type: SecType, QuotePersistentItem.buildPrimaryLabel)
        if (field.equals(MarketDataField.SEC_TYPE)) return "ETF".equals(p.secType) ? "STK" : p.secType;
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
        if (field.equals(MarketDataField.MARK_PRICE)) return Math.max(p.bid, Math.min(p.ask, p.last)); // the last within bid/ask
        // control.ContractKey: live ("P") with its book (depth: the book trader's ladder, "B")
        if (field.equals(MarketDataField.MARKET_DATA_AVAILABILITY)) return "PB";
        if (field.equals(MarketDataField.L_LAST_SIZE)) return p.lastSize;
        if (field.equals(MarketDataField.EXCHANGE)) return p.exchange;
        // mktdata.FundExchangeType: the stand-in's funds are US-native when they trade in USD
        if (field == FieldTags.FUND_EXCHANGE_TYPE.number) return "FUND".equals(p.secType) && "USD".equals(p.currency)
                ? "NATIVE_US_FUND" : null;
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
        reply.put(FieldTags.RESULT_EXTRA, m.requestId()); // the search it answers (QueryContractSubscription.onSearchResults)
        List<Prices.Instrument> found = prices.search(text, m.get(FieldTags.SEC_TYPE));
        // a chosen result is looked up again by name as "exchange:conid" (QueryContractSubscription.startContractSearch)
        if (text.contains(":") && prices.find(text.substring(text.indexOf(':') + 1)) != null) found = List.of(prices.find(text.substring(text.indexOf(':') + 1)));
        for (Prices.Instrument i : found) {
            putContract(reply, i);
            // the chain's contract as the app reads it (BaseOrder.getPriority / getExchangeKey: "conid@exchange"),
            // then one contract entry (section): ContractSearchResult/OptionChain.standardFilter start it at CONTRACT_TYPE
            reply.put(FieldTags.PRIORITY, i.conid);
            reply.put(FieldTags.EXCHANGE_KEY, i.exchange);
            reply.put(FieldTags.CONTRACT_TYPE, i.secType);
            reply.put(FieldTags.SEC_TYPE, i.secType);
        }
        if (found.isEmpty()) {
            reply.put(FieldTags.TEXT, "No contracts match \"" + text + "\"");
        }
        send(reply);
    }

    /** "SYMBOL EXCHANGE" of a conidEx (an alert condition's contract description); null if unknown. */
    private String contractDescription(String conidEx) {
        Prices.Instrument i = prices.find(conidEx);
        return i == null ? null : i.symbol + " " + i.exchange;
    }

    private Prices.Instrument instrumentOf(Fix.In m) {
        Prices.Instrument i = prices.find(m.get(FieldTags.CONID_EX));
        if (i == null) {
            i = Options.find(prices, m.get(FieldTags.CONID_EX)); // an option combo: its legs are in its conidex
        }
        if (i == null) {
            i = prices.find(m.get(FieldTags.CONID));
        }
        if (i == null) {
            i = Options.bySymbol(prices, m.get(FieldTags.CONID_EX)); // an option named by its symbol (an exit strategy's orders)
        }
        if (i == null && m.get(FieldTags.SYMBOL) != null) {
            i = prices.find(m.get(FieldTags.SYMBOL));
        }
        if (i == null) {
            // "h" (ContractRequestBuilder) names the contract in ORDER_REF as "conid@exchange"
            i = prices.find(m.get(FieldTags.ORDER_REF));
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
            reply.put(FieldTags.SUCCESS, "1"); // ContractDetailsHandler reads it unboxed
            reply.put(FieldTags.UNDERLYING_SYMBOL, i.symbol);
            reply.put(FieldTags.CATEGORY, i.secType);
            reply.put(FieldTags.PRICE_INCREMENT_VALUE, i.tick);
            reply.put(FieldTags.ORDER_TYPES, ORDER_TYPES);
        }
        send(reply);
    }

    /**
     * History bars ("w" TimeSeriesRequest): the contract by CONID_EX / SYMBOL / SOURCE, bar
     * size from TIME_FRAME or INTERVAL ("1min", "5 min", "1h", "1d"), count from MAX_HISTORY.
     * The bars go in DATA as "time,open,high,low,close,volume" records separated by ';'.
     */
    private void onHistory(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        if (i == null) {
            // TimeSeriesRequest.build names the contract in SOURCE (REQUEST_KEY is the series expression "#..%b/%t#a")
            i = prices.find(m.get(FieldTags.SOURCE, m.get(FieldTags.REQUEST_KEY)));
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
        // TimeSeriesManager matches a reply by TITLE = the chart's request id (the request message's own id, its first
        // REQUEST_ID: setKeyDataFromRequest) and PERIOD = the server's id of the series
        reply.put(FieldTags.TITLE, m.requestId());
        reply.put(FieldTags.PERIOD, "H" + i.conid + "." + barSeconds);
        reply.put(FieldTags.TIME_FRAME, m.get(FieldTags.TIME_FRAME));
        History.putBars(reply, bars, barSeconds, m.get(FieldTags.REQUEST_KEY));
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
        // parallel lists, one LINK_TYPE per link (api.LinksRequestCommand.handleLinks); the type is the link's name
        for (Map.Entry<String, String> link : server.links().entrySet()) {
            reply.put(FieldTags.LINK_TYPE, link.getKey());
            reply.put(FieldTags.LINK_NAME, link.getKey());
            reply.put(FieldTags.TEXT, link.getKey());
            reply.put(FieldTags.LINK_URL, link.getValue());
        }
        // and each asked type the named links lack (web apps "portfolio_balances", "financial_lens", ..., the account
        // menu's "account_deposit", ...): a stand-in page of the HTTP side ("type/u" is cached under "type")
        for (Object[] f : m.fields) {
            String type = ((Integer) f[0]) == FieldTags.LINK_TYPE.number ? ((String) f[1]).replaceAll("/u$", "") : null;
            if (AccessRights.STATEMENTS_AND_TAX.equals(type)) {
                AccessRights.putStatementLinks(reply); // the account menu's statements: SSO actions (TEXT: one per link)
            } else if (type != null && !server.links().containsKey(type)) {
                reply.put(FieldTags.LINK_TYPE, type);
                reply.put(FieldTags.LINK_NAME, type);
                reply.put(FieldTags.TEXT, type);
                reply.put(FieldTags.LINK_URL, "http://127.0.0.1:" + server.getHttpPort() + "/webapps/" + type);
            }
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
        // a user of the state "restriction" gets that A/B feature (FeaturesHelper.isRestrictionEnabled: the Support row, restricted orders)
        reply.put(FieldTags.JSON_FIELD, server.featuresJson(user != null && user.states.contains("restriction") ? ",restriction" : ""));
        send(reply);
    }

    /**
     * "et" with DATA {"T":"DL", ...} (the login's download of the web app descriptor files,
     * LoginSubscription ProgressDialogState.downloadColumnsDescriptor; it goes on only on a reply):
     * JSON_FIELD {"T":"DL","P":{"FL":[{"FN":"webapps","FV":"1","JD":"{\"webapps\":[...]}"}]}}, the web apps
     * list of the HTTP side's /webapps/config. Other "et" payloads get an ERROR_FIELD reply.
     */
    private void onWebDrivenFiles(Fix.In m) {
        Fix.Out reply = Fix.Out.reply("et", m);
        String data = m.get(FieldTags.DATA);
        if (data == null || !data.contains("\"DL\"")) {
            reply.put(FieldTags.ERROR_FIELD, "no stand-in web-driven page");
            send(reply);
            return;
        }
        String url = "http://127.0.0.1:" + server.getHttpPort() + "/webapps/calendar";
        JSONObject webapps = json("webapps", new JSONArray().put(json("type", "calendar", "url", url, "sso", false))
                .put(json("type", "markets", "url", url.replace("calendar", "markets"), "sso", true))
                .put(json("type", "searchable_news", "url", url.replace("calendar", "searchable_news"), "sso", true))
.put(json("type", "impact_dashboard", "url", url.replace("calendar", "impact_dashboard/"), "sso", true))
                .put(json("type", "carbon_offset", "url", url.replace("calendar", "carbon_offset"), "sso", true)) // carbon offsets (CyneFenWebApp)
                .put(json("type", "taxopt", "url", url.replace("calendar", "taxopt"), "sso", true)) // the tax optimiser
                .put(json("type", "physical_delivery", "url", url.replace("calendar", "physical_delivery"), "sso", true))); // a future's delivery
        for (String id : user.accounts) { // the home page (HomepageFragment, the drawer's Home) for a "homepage" account's user
            if (book.account(id).kinds.contains("homepage")) {
                webapps.optJSONArray("webapps").put(json("type", "home", "url", url.replace("calendar", "home"), "sso", true));
                break;
            }
        }
        JSONObject file = json("FN", "webapps", "FV", "1", "JD", webapps.toString());
        reply.put(FieldTags.JSON_FIELD, json("T", "DL", "P", json("FL", new JSONArray().put(file))).toString());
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

    /** The app's key of an order type (MARKET, LIMIT, STOP, STOP_LIMIT); others as they are. */
    private static String typeKey(String type) {
        switch (type) {
            case "MKT": return "MARKET";
            case "LMT": return "LIMIT";
            case "STP": return "STOP";
            case "STP LMT": return "STOP_LIMIT";
            default: return type;
        }
    }

    private double quantityOf(Fix.In m) {
        double q = m.getDouble(FieldTags.QUANTITY, 0);
        if (q == 0) q = m.getDouble(FieldTags.TOTAL_QUANTITY, 0);
        if (q == 0) q = m.getDouble(FieldTags.SIZE, 0);
        if (q == 0) q = Convert.quantityOfCash(m, prices, instrumentOf(m));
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
        // a swap account may swap a stock or fund at market for another (the swap sheet looks for a "swap" order type)
        boolean swap = a.kinds.contains("swap") && ("STK".equals(i.secType) || "FUND".equals(i.secType));
        reply.put(FieldTags.ORDER_TYPES, swap ? RULES_ORDER_TYPES.replaceFirst("MARKET", "MARKET/swap") : RULES_ORDER_TYPES);
        // the time-in-force choices under TIFS (OrderRulesResponse.setTifs), ";"-separated
        reply.put(FieldTags.TIFS, TIME_IN_FORCE);
        reply.put(FieldTags.PRICE_INCREMENT_VALUE, i.tick);
        reply.put(FieldTags.SIZE_INCREMENT, 1); // whole units: the quantity's +/- step (QuantityParam.updateIncrement)
        // the default order size, a round lot (OrderRulesResponse.getOrderSize: the book trader's size, SavedOrderRule)
        reply.put(FieldTags.ORDER_SIZE, 100);
        // one price band from 0 with the instrument's tick (OrderRulesResponse.fromData: price increments / labels)
        reply.put(FieldTags.PRICE_INCREMENT_PRICES, "0");
        reply.put(FieldTags.PRICE_INCREMENT_LABELS, Prices.format(i.tick));
        synchronized (book) {
            reply.put(FieldTags.BID, i.bid);
            reply.put(FieldTags.ASK, i.ask);
            // the ticket's starting limit price (OrderRulesResponse.getLimitPrice, OrderPreset.createDefault): the price the side trades at now
            reply.put(FieldTags.LIMIT_PRICE, sideOf(m.get(FieldTags.SIDE)) == 'S' ? i.bid : i.ask);
            Book.Position p = a.positions.get(i.conid);
            reply.put(FieldTags.POSITION, p == null ? 0 : (long) p.quantity);
        }
        reply.put(FieldTags.ACCOUNT, a.id);
        // the ticket subscribes to the account's funds (its funds row) under this key, the funds' currency
        // (OrderSubscriptionLogic2.onOrderRulesUpdated, AccountRelatedDataManager.addListener)
        reply.put(FieldTags.SUBSCRIPTION_KEY, a.currency);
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
                double value = price * qty * i.multiplier();
                double commission = Math.max(Book.MIN_COMMISSION, qty * Book.COMMISSION_PER_SHARE);
                reply.put(FieldTags.CONID_EX, i.conidEx());
                reply.put(FieldTags.ORDER_DESCRIPTION, describe(side, qty, i, type, limit, stop));
                reply.put(FieldTags.PRICE, price);
                reply.put(FieldTags.AMOUNT, value);
                reply.put(FieldTags.COMMISSION, commission);
                reply.put(FieldTags.NET_AMOUNT, side == 'B' ? value + commission : value - commission);
                reply.put(FieldTags.EQUITY, book.balances(a).get("NetLiquidation") - commission);
                // the ticket's preview (OrderPreviewResponse: SUCCESS, PREVIEW_DATA {"preview": {header, rows}})
                reply.put(FieldTags.SUCCESS, true);
                Prices.Instrument target = prices.find(m.get(FieldTags.SWAP_CONIDEX));
                String header = describe(side, qty, i, type, limit, stop)
                        + (target == null ? "" : ", BUY " + target.symbol + " with the proceeds"); // a swap's second order
                reply.put(FieldTags.PREVIEW_DATA, previewJson(header, price, value,
                        commission, side == 'B' ? value + commission : value - commission));
            }
        }
        if (problem != null) {
            // a failed reply for the app's ApiRequest: ERROR_FIELD present, the text in MESSAGE_FIELD
            reply.put(FieldTags.SUCCESS, false);
            reply.put(FieldTags.ERROR_FIELD, "1");
            reply.put(FieldTags.MESSAGE_FIELD, problem);
            reply.put(FieldTags.ERROR_TEXT, problem);
            reply.put(FieldTags.ERROR, problem); // the preview sheet's error line (OrderPreviewResponse.errors)
        }
        send(reply);
    }

    private static String previewJson(String header, double price, double value, double commission, double total) {
        try {
            JSONArray rows = new JSONArray();
            String[][] r = {{"Price", Prices.format(price)}, {"Amount", Prices.format(value)},
                    {"Commission", Prices.format(commission)}, {"Total", Prices.format(total)}};
            for (String[] row : r) {
                rows.put(new JSONObject().put("caption", row[0]).put("value", row[1]));
            }
            return new JSONObject().put("preview", new JSONObject().put("header", header).put("rows", rows)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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
        if (sideOf(m.get(FieldTags.SIDE)) == '?') {
            // no order in the request (an exit strategy's position with no exit order priced): refused, none booked
            send(reply.put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "Side must be BUY or SELL"));
            return;
        }
        // an exit strategy's orders (ORDER_ORIGIN mexit: profit taker, stop loss) come in one request, each from its
        // CONID_EX on: each is placed, and the fill of one cancels the others (Book.oneCancelsAll)
        List<Fix.In> requests = "mexit".equals(m.get(FieldTags.ORDER_ORIGIN)) ? m.groups(FieldTags.CONID_EX.number) : List.of(m);
        List<Book.Order> orders = new ArrayList<>();
        for (Fix.In r : requests) {
            Prices.Instrument i = instrumentOf(r);
            orders.add(book.place(accountOf(r), r.get(FieldTags.CLIENT_ORDER_ID),
                    i == null ? -1 : i.conid, sideOf(r.get(FieldTags.SIDE)), quantityOf(r),
                    typeOf(r.get(FieldTags.ORDER_TYPE)), limitOf(r), r.getDouble(FieldTags.STOP_PRICE, 0),
                    r.get(FieldTags.TIME_IN_FORCE, "DAY")));
        }
        book.oneCancelsAll(orders);
        // the reply goes first, so the client knows the order id before its status messages
        putOrder(reply, orders.get(0));
        send(reply);
        for (Book.Order order : orders) {
            book.submit(order);
        }
        swapInto(orders.get(0), prices.find(m.get(FieldTags.SWAP_CONIDEX)));
    }

    /**
     * A swap (the sell order names its target under SWAP_CONIDEX): once the sell has filled, its proceeds buy the
     * target at market in the same account, as many whole units as they pay for at the ask.
     */
    private void swapInto(Book.Order sold, Prices.Instrument target) {
        if (target == null || sold.side != 'S' || sold.filled <= 0) return;
        Prices.Instrument i = prices.get(sold.conid);
        double quantity = Math.floor(sold.filled * sold.avgFillPrice * i.multiplier() / (target.ask * target.multiplier()));
        if (quantity > 0) {
            book.submit(book.place(sold.account, null, target.conid, 'B', quantity, "MKT", 0, 0, "DAY"));
        }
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
            watchedOrders.add(o.id);
        }
        send(reply);
    }

    /**
     * An order's fields. Every tag is put for every order ("" when it has no value): an order list holds several
     * orders in one message and the app pairs the n-th value of each tag with the n-th order (OrderFields2.parseOrders);
     * ORDER_KEY is the key the app's order list keeps its rows under (OrderRecord2.parseKey).
     */
    private void putOrder(Fix.Out o, Book.Order order) {
        Prices.Instrument i = prices.get(order.conid);
        synchronized (book) {
            o.put(FieldTags.ORDER_KEY, order.id);
            o.put(FieldTags.ORDER_ID, order.id);
            o.put(FieldTags.CLIENT_ORDER_ID, order.localId);
            o.put(FieldTags.ACCOUNT, order.account);
            if (i != null) {
                o.put(FieldTags.CONID, i.conid);
                o.put(FieldTags.CONID_EX, i.conidEx());
                // the order's contract as the order rows read it (OrderRecord2.getInstrumentKey: opening a row)
                o.put(FieldTags.INSTRUMENT_KEY, i.conidEx());
                // and its security type (OrderRecord2.getMarket: which orders the ticket can open)
                o.put(FieldTags.MARKET, i.secType);
                o.put(FieldTags.SYMBOL, i.symbol);
                o.put(FieldTags.SEC_TYPE, i.secType);
                o.put(FieldTags.EXCHANGE, i.exchange);
                o.put(FieldTags.CURRENCY, i.currency);
                String description = describe(order.side, order.quantity, i, order.type, order.limitPrice, order.stopPrice);
                o.put(FieldTags.ORDER_DESCRIPTION, description);
                // the order rows read the same text as DESTINATION (OrderRow.getDescription: the portfolio's Orders tab)
                o.put(FieldTags.DESTINATION, description);
                // the orders list's row names its contract by TRADING_CURRENCY (OrderUiHelper.getRowDisplayName,
                // OrderRow.getSubtitleLabel through OrderRecord2.resolveAccount); a combo by its underlying, with its legs
                // "+1 ACME ... C / -1 ACME ... C" in the second description (SECURITY_TYPE: the row's legs line)
                Map<Prices.Instrument, Integer> legs = i.legs == null ? null : Options.legs(prices, i.legs);
                o.put(FieldTags.TRADING_CURRENCY, legs == null ? i.symbol : legs.keySet().iterator().next().symbol.split(" ")[0]);
                StringBuilder legsText = new StringBuilder();
                for (Map.Entry<Prices.Instrument, Integer> leg : legs == null ? new LinkedHashMap<Prices.Instrument, Integer>().entrySet() : legs.entrySet()) {
                    legsText.append(legsText.length() == 0 ? "" : " / ").append(leg.getValue() > 0 ? "+" : "").append(leg.getValue())
                            .append(' ').append(leg.getKey().symbol);
                }
                o.put(FieldTags.SECURITY_TYPE, legsText.toString());
            }
            // the row's status (OrderRecord2.getStatusFilter) and the order's time as yyMMddHHmmss in GMT
            // (the transaction history's OrderRowHolder.ORDER_TIME_FORMAT reads ALGO_CODE, the portfolio's Orders
            // rows and their sort ORDER_TIME: OrderListColumn, OrderListBase.orderTime)
            o.put(FieldTags.STATUS_FILTER, order.status);
            java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyMMddHHmmss", java.util.Locale.ENGLISH);
            time.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            String created = time.format(new java.util.Date(order.created));
            o.put(FieldTags.ALGO_CODE, created);
            o.put(FieldTags.ORDER_TIME, created);
            o.put(FieldTags.SIDE, order.side == '?' ? "" : String.valueOf(order.side));
            o.put(FieldTags.QUANTITY, (long) order.quantity);
            // the order rows read the side and size as SIDE_CODE / TOTAL_QUANTITY (OrderRecord2)
            o.put(FieldTags.SIDE_CODE, order.side == '?' ? "" : String.valueOf(order.side));
            o.put(FieldTags.TOTAL_QUANTITY, (long) order.quantity);
            // the order screens read the size as SIZE / TOTAL_SIZE and the prices as LIMIT / STOP (OrderSubscription)
            o.put(FieldTags.SIZE, (long) order.quantity);
            o.put(FieldTags.TOTAL_SIZE, (long) order.quantity);
            o.put(FieldTags.LIMIT, order.type.endsWith("LMT") ? (Object) order.limitPrice : "");
            o.put(FieldTags.STOP, order.type.startsWith("STP") ? (Object) order.stopPrice : "");
            // the order type by its key, as the app sends it and reads it (OrderTypeToken.fromKey: LIMIT, not LMT)
            o.put(FieldTags.ORDER_TYPE, typeKey(order.type));
            o.put(FieldTags.PRICE, order.type.endsWith("LMT") ? (Object) order.limitPrice : "");
            o.put(FieldTags.STOP_PRICE, order.type.startsWith("STP") ? (Object) order.stopPrice : "");
            o.put(FieldTags.TIME_IN_FORCE, order.tif);
            o.put(FieldTags.ORDER_STATUS, order.status);
            o.put(FieldTags.CUM_FILL, (long) order.filled);
            // and the order rows read the filled size under this tag (OrderRecord2.getStopLoss: the portfolio's Orders
            // tab's "Filled ..." text, ChartTraderLine.isFilled)
            o.put(FieldTags.STOP_LOSS, (long) order.filled);
            o.put(FieldTags.ACTIVE_SIZE, order.isWorking() ? (long) order.remaining() : 0L);
            o.put(FieldTags.HIDDEN, false);
            Book.Account a = book.account(order.account);
            Book.Position held = a == null ? null : a.positions.get(order.conid);
            double before = held == null ? 0 : held.quantity;
            // an order against the account's position closes it ("C"), else it opens one ("O")
            o.put(FieldTags.OPEN_CLOSE, (order.side == 'B' && before < 0) || (order.side == 'S' && before > 0) ? "C" : "O");
            o.put(FieldTags.AVG_PRICE, order.filled > 0 ? (Object) order.avgFillPrice : "");
            o.put(FieldTags.TEXT, order.text == null ? "" : order.text);
            o.put(FieldTags.TIMESTAMP, order.updated);
        }
    }

    /** An order list: the whole list (snapshot: FLAG, OrderBundle.isFlagged) or one changed order. */
    private void sendOrders(String type, Fix.In request, List<Book.Order> orders, boolean snapshot) {
        Fix.Out reply = Fix.Out.reply(type, request);
        if (snapshot) {
            reply.put(FieldTags.FLAG, true);
        }
        for (Book.Order o : orders) {
            putOrder(reply, o);
        }
        send(reply);
    }

    private void putTrade(Fix.Out o, Book.Trade t) {
        Prices.Instrument i = prices.get(t.conid);
        // UNIQUE_KEY opens each trade's group (rentenex.TradeConverter splits the message at it)
        o.put(FieldTags.UNIQUE_KEY, t.execId);
        o.put(FieldTags.TRADE_ID, t.execId);
        o.put(FieldTags.EXECUTION_ID, t.execId);
        o.put(FieldTags.ORDER_ID, t.orderId);
        o.put(FieldTags.ACCOUNT, t.account);
        o.put(FieldTags.SYMBOL, i.symbol);
        o.put(FieldTags.CONID_EX, i.conidEx());
        o.put(FieldTags.EXCHANGE, i.exchange);
        // the trade rows read the traded contract's sec type under this tag (TradeRow's contractInfo and futures
        // title, SymbolCell's forex check; the details screen takes the stock branch from it, BaseTradesFragment)
        o.put(FieldTags.CURRENCY, "ETF".equals(i.secType) ? "STK" : i.secType); // an ETF as a stock (quoteValue)
        o.put(FieldTags.SIDE, String.valueOf(t.side));
        o.put(FieldTags.QUANTITY, (long) t.quantity);
        o.put(FieldTags.PRICE, t.price);
        // the trade rows read the traded quantity and the row's title under these tags (TradeRow's getTitle,
        // OrderTableRows.bindInstrumentLabels, ImpactTradeRow)
        o.put(FieldTags.TEXT, (long) t.quantity);
        // and the average price under this one (trades' AvgPriceColumn, the second line of OrderTableRows.bindInstrumentLabels)
        o.put(FieldTags.REASON, String.format(Locale.ROOT, "%.2f", t.price));
        o.put(FieldTags.LEG_ID, i.symbol);
        // the app's trade rows read the execution time ("yyyyMMdd HH:mm:ss" UTC) under this tag (TradeRecord.getCommission:
        // OrderTableRows "Commission is passed as the time source", TradeRow.getTimeText, BaseTradesFragment)
        o.put(FieldTags.COMMISSION, tradeTime(t));
        o.put(FieldTags.TIMESTAMP, t.time);
    }

    /** The trade's execution time as the app's trade readers parse it ("yyyyMMdd HH:mm:ss" UTC). */
    private static String tradeTime(Book.Trade t) {
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return utc.format(new java.util.Date(t.time));
    }

    private void sendTrades(Fix.In request, List<Book.Trade> trades) {
        Fix.Out reply = Fix.Out.reply("j", request);
        for (Book.Trade t : trades) {
            putTrade(reply, t);
        }
        send(reply);
    }

    /**
     * Trade details "k" (rentenex.QueryMessage: the trade's key in UNIQUE_KEY; the reply is read by the tags of
     * trades.TradeField, TradeColumnUtils: time under TRADE_TIME, the commission and the net amount).
     */
    private void onTradeDetails(Fix.In m) {
        Fix.Out reply = Fix.Out.reply("k", m);
        for (Book.Trade t : book.tradesOf(user.accounts)) {
            if (t.execId.equals(m.get(FieldTags.UNIQUE_KEY))) {
                Prices.Instrument i = prices.get(t.conid);
                double net = (t.side == 'B' ? -1 : 1) * t.quantity * t.price - t.commission;
                send(reply.put(FieldTags.EXECUTION_ID, t.execId).put(FieldTags.ORDER_ID, t.orderId)
                        .put(FieldTags.ACCOUNT, t.account).put(FieldTags.SYMBOL, i.symbol).put(FieldTags.COMPANY_NAME, i.name)
                        .put(FieldTags.CONID_EX, i.conidEx()).put(FieldTags.SEC_TYPE, i.secType)
                        .put(FieldTags.EXCHANGE, i.exchange).put(FieldTags.CURRENCY, i.currency)
                        .put(FieldTags.SIDE, String.valueOf(t.side)).put(FieldTags.SIZE, (long) t.quantity)
                        .put(FieldTags.LAST, t.price).put(FieldTags.TRADE_TIME, tradeTime(t))
                        .put(FieldTags.COMMISSION, t.commission).put(FieldTags.NET_AMOUNT, net)
                        // the header's quantity and average price, as in the trades list (TradeCallbackAdapter)
                        .put(FieldTags.TEXT, (long) t.quantity).put(FieldTags.REASON, String.format(Locale.ROOT, "%.2f", t.price)));
                return;
            }
        }
        send(reply.put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "No trade " + m.get(FieldTags.UNIQUE_KEY)));
    }

    /** Book.Listener: an order of this user changed - a status message, and the order list stream. */
    @Override
    public void onOrder(Book.Order order) {
        if (!loggedIn || !user.accounts.contains(order.account)) {
            return;
        }
        if (counters) send(LaunchpadCounters.of(book, prices, user.accounts));
        if (watchedOrders.contains(order.id)) {
            Fix.Out status = new Fix.Out("m");
            putOrder(status, order);
            send(status);
        }
        for (String type : new String[]{"l", "ll"}) {
            In stream = streams.get(type);
            if (stream != null) {
                sendOrders(type, stream.request, java.util.Collections.singletonList(order), false);
            }
        }
    }

    /** Book.Listener: a fill of this user - trades stream, portfolio and account values. */
    @Override
    public void onTrade(Book.Trade trade) {
        if (!loggedIn || !user.accounts.contains(trade.account)) {
            return;
        }
        if (counters) send(LaunchpadCounters.of(book, prices, user.accounts));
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
        // the account whose portfolio is asked for travels as its totals entity (PortfolioMessage.createStatementRequest)
        String entity = request.get(FieldTags.SYMBOL);
        Book.Account a = book.account(entity != null && user.accounts.contains(entity) ? entity : accountOf(request));
        if (!a.id.equals(shownAccount)) {
            shownAccount = a.id;
            summaries.forEach((symbol, asked) -> sendSummary(symbol, asked[0], asked[1]));
        }
        Fix.Out reply = Fix.Out.reply(type, request);
        // a complete snapshot (PortfolioRowData: KEY_FIELD "S" + COMPLETE; ROW_INDEX = first row, COUNT = rows,
        // EXCHANGE = the partition holding the rows), then one group per row (opened by KEY_COLUMN, POSITION_KEY
        // makes it a position) and one per partition (opened by SYMBOL_COLUMN, PARTITION_KEY): portfolio.PortfolioBuilder
        reply.put(FieldTags.KEY_FIELD, "S");
        reply.put(FieldTags.COMPLETE, "1");
        reply.put(FieldTags.ROW_INDEX, 0);
        reply.put(FieldTags.EXCHANGE, a.id);
        reply.put(FieldTags.ACCOUNT, a.id);
        synchronized (book) {
            Map<String, Double> v = book.balances(a);
            int rows = 0;
            for (Book.Position p : a.positions.values()) {
                if (p.quantity != 0 || "PE".equals(type)) rows++;
            }
            reply.put(FieldTags.COUNT, "PT".equals(type) ? 0 : rows);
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
                    // a position in a currency pair is the balance of its base currency: a cash row of that
                    // currency in an account of another (Position.isForeignCurrency: the row's conversion sheet)
                    String currency = "CASH".equals(i.secType) ? i.symbol.split("\\.")[0] : i.currency;
                    reply.put(FieldTags.KEY_COLUMN, i.conidEx());
                    reply.put(FieldTags.POSITION_KEY, i.conidEx());
                    reply.put(FieldTags.STRING_KEY, i.conidEx());
                    reply.put(FieldTags.POSITION_INDEX, row);
                    reply.put(FieldTags.ROW_INDEX, row++);
                    reply.put(FieldTags.SYMBOL, "CASH".equals(i.secType) ? currency : i.symbol);
                    reply.put(FieldTags.UNDERLYING, i.symbol.split(" ")[0]); // the listing name a row's contract opens under (ContractSelectedParcelable.fromPortfolioItem)
                    reply.put(FieldTags.CONID_EX, i.conidEx());
                    reply.put(FieldTags.COMPANY_NAME, i.name);
                    reply.put(FieldTags.SEC_TYPE, i.secType);
                    reply.put(FieldTags.EXCHANGE, i.exchange);
                    reply.put(FieldTags.CURRENCY, currency);
                    reply.put(FieldTags.BASE_CURRENCY, a.currency);
                    reply.put(FieldTags.POSITION, Prices.format(p.quantity));
                    reply.put(FieldTags.QUANTITY, java.math.BigDecimal.valueOf(p.quantity).stripTrailingZeros().toPlainString()); // Position.getQuantity: the rows' quantity
                    reply.put(FieldTags.MARKET_PRICE, i.last);
                    // the Impact portfolio's last/today's/total P&L column (ImpactPortfolioTripleColumn: Position's
                    // LAST_PRICE, CHANGE_PERCENT, DAILY_PNL, UNREALIZED_PNL and its percent)
                    reply.put(FieldTags.LAST_PRICE, i.last);
                    reply.put(FieldTags.CHANGE_PERCENT, Prices.format(i.changePercent()) + "%");
                    if (p.averageCost != 0) reply.put(FieldTags.UNREALIZED_PNL_PERC, Prices.format((i.last - p.averageCost) / p.averageCost * Math.signum(p.quantity) * 100) + "%");
                    // in the row's currency (ValueQuantityColumn: the value and the row's CURRENCY): a cash row's is its balance
                    reply.put(FieldTags.MARKET_VALUE, "CASH".equals(i.secType) ? p.quantity : p.quantity * i.last * i.multiplier());
                    reply.put(FieldTags.AVERAGE_COST, p.averageCost);
                    reply.put(FieldTags.UNREALIZED_PNL, (i.last - p.averageCost) * p.quantity * i.multiplier());
                    reply.put(FieldTags.REALIZED_PNL, p.realizedPnl);
                    reply.put(FieldTags.DAILY_PNL, (i.last - i.close) * p.quantity * i.multiplier());
                    reply.put(FieldTags.TAGS_CSV, i.industry.isEmpty() ? i.secType : i.secType + "," + i.industry);
                    reply.put(FieldTags.CLOSABLE, p.quantity != 0);
                    if (i.expiry != null) { // the option exercise list's expiry cell (ExpirationColumn): the date, days left until then
                        long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(),
                                java.time.LocalDate.parse(i.expiry, java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
                        reply.put(FieldTags.EXPIRY_DATE, i.expiry);
                        if (days >= 0) reply.put(FieldTags.DAYS_TO_EXPIRATION, days);
                    }
                    reply.put(FieldTags.CLOSE_BLOCKED, closingOrderWorking(a, p));
                    reply.put(FieldTags.FORMATTED_POSITION, Prices.format(p.quantity) + " " + i.symbol);
                    reply.put(FieldTags.TAX_LOTS_AVAILABLE, a.kinds.contains("taxlots") && p.quantity != 0 ? "true" : "false");
                }
            }
            // the account's partition row: its values under the partition update keys (PortfolioPosition)
            reply.put(FieldTags.SYMBOL_COLUMN, a.id);
            reply.put(FieldTags.PARTITION_KEY, a.id);
            reply.put(FieldTags.ROW_ID, a.id);
            reply.put(FieldTags.SUB_TYPE, 1); // Partition.PartitionSubType.ACCOUNT
            reply.put(FieldTags.SETTINGS, partitionSettings(a, v));
        }
        send(reply);
    }

    /** A working order of the account would close the position: closing it again is blocked until it is done. */
    private boolean closingOrderWorking(Book.Account a, Book.Position p) {
        for (Book.Order o : book.ordersOf(java.util.Collections.singletonList(a.id))) {
            if (o.isWorking() && o.conid == p.conid && (o.side == 'S') == (p.quantity > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The partition fields of an account (portfolio.PositionBook.parsePartitionFields: "key=value" records):
     * "id", "nm"/"lbl"/"dn" the account, "desc" its currency, "mv" market value, "fupl" unrealized P&L, "gt"/"dv" net
     * liquidation, "opn" its value at the previous close, "inv" the cost of its positions, "clr" green/red by the day's
     * change, "shw" listed even when flat (always: an account), "tla" tax lots can be shown.
     */
    private String partitionSettings(Book.Account a, Map<String, Double> v) {
        double invested = 0;
        double atClose = a.cash;
        for (Book.Position p : a.positions.values()) {
            invested += p.quantity * p.averageCost * prices.get(p.conid).multiplier();
            atClose += p.quantity * prices.get(p.conid).close * prices.get(p.conid).multiplier();
        }
        String[][] fields = {{"id", a.id}, {"nm", a.id}, {"lbl", a.id}, {"dn", a.id}, {"desc", a.currency},
                {"mv", Prices.format(v.get("GrossPositionValue"))}, {"fupl", Prices.format(v.get("UnrealizedPnL"))},
                {"gt", Prices.format(v.get("NetLiquidation"))}, {"dv", Prices.format(v.get("NetLiquidation"))},
                {"opn", Prices.format(atClose)}, {"inv", Prices.format(invested)},
                {"clr", v.get("NetLiquidation") >= atClose ? "#2E7D32" : "#C62828"},
                {"shw", "1"}, {"tla", a.kinds.contains("taxlots") ? "1" : "0"},
                // the totals the portfolio ribbon shows (portfolio.PartitionAllocationDataAdapter: "nl" net liquidation,
                // "dpl"/"pdpl" the day's P&L and its percent of the value at the previous close, "rpl" realized P&L)
                {"nl", Prices.format(v.get("NetLiquidation"))}, {"dpl", Prices.format(v.get("NetLiquidation") - atClose)},
                {"pdpl", atClose == 0 ? "0.00" : Prices.format((v.get("NetLiquidation") - atClose) / atClose * 100)},
                {"rpl", Prices.format(v.get("RealizedPnL"))}};
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields) {
            if (sb.length() > 0) sb.append(com.connection.fix.FixUtils.recordSeparator);
            sb.append(f[0]).append('=').append(f[1]);
        }
        return sb.toString();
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
        String page = m.get(FieldTags.ACCOUNT_TYPE);
        if (page != null && ACCOUNT_PAGES.containsKey(page)) {
            sendAccountPage(account, page, m);
            return;
        }
        accountStreams.put(account, new In(m));
        sendAccountData(account, m);
    }

    /** The values each page of the account screen lists (accountdata.AccountPage ids: Control.requestAccountUpdate). */
    private static final Map<String, String[]> ACCOUNT_PAGES = new java.util.HashMap<>();
    static {
        ACCOUNT_PAGES.put("B", new String[]{"NetLiquidation", "TotalCashValue", "GrossPositionValue", "UnrealizedPnL",
                "RealizedPnL", "Commissions"});
        ACCOUNT_PAGES.put("M", new String[]{"NetLiquidation", "AvailableFunds", "BuyingPower"});
        ACCOUNT_PAGES.put("F", new String[]{"AvailableFunds", "BuyingPower", "TotalCashValue"});
        ACCOUNT_PAGES.put("V", new String[]{"GrossPositionValue", "UnrealizedPnL", "RealizedPnL"});
    }

    /**
     * One page of the account screen, answered once (account.AccountSummaryResponse): NAME the title, ACCOUNT_IDS
     * the accounts; the account's column opened by ITEM_START (its title), each row opened by ITEM_VALUE with its
     * ITEM_NAME.
     */
    private void sendAccountPage(String accountId, String page, Fix.In request) {
        Book.Account a = book.account(accountId);
        Fix.Out reply = Fix.Out.reply("AP", request);
        reply.put(FieldTags.NAME, a.id);
        reply.put(FieldTags.ACCOUNT_IDS, a.id);
        synchronized (book) {
            Map<String, Double> v = book.balances(a);
            reply.put(FieldTags.ITEM_START, a.id);
            for (String key : ACCOUNT_PAGES.get(page)) {
                reply.put(FieldTags.ITEM_VALUE, Prices.format(v.get(key)) + " " + a.currency);
                reply.put(FieldTags.ITEM_NAME, key);
            }
        }
        send(reply);
    }

    /**
     * The asked values as the subscription's reader takes them (orders.AccountRelatedDataCommand: JSON_PAYLOAD
     * {"is_cash_acct", "keys": [{"key", "value"}]}; the ticket's funds row reads BuyingPower / AvailableFunds).
     */
    private void sendAccountData(String accountId, Fix.In request) {
        Book.Account a = book.account(accountId);
        Fix.Out reply = Fix.Out.reply("AP", request);
        String keys = request.get(FieldTags.ORDER_KEYS);
        List<String> wanted = keys == null || keys.isEmpty() ? null : java.util.Arrays.asList(keys.split(";"));
        JSONArray values = new JSONArray();
        try {
            for (Map.Entry<String, Double> e : book.balances(a).entrySet()) {
                if (wanted == null || wanted.contains(e.getKey())) {
                    values.put(new JSONObject().put("key", e.getKey()).put("value", Prices.format(e.getValue())));
                }
            }
            reply.put(FieldTags.JSON_PAYLOAD, new JSONObject().put("is_cash_acct", a.kinds.contains("cash"))
                    .put("keys", values).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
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
        for (In risk : riskStreams.values()) {
            sendRiskMessages(risk.request);
        }
        for (In scan : scannerStreams.values()) {
            sendScannerRows(scan.request);
        }
        In cash = streams.get("CP");
        if (cash != null) {
            send(Convert.cash(cash.request, book, prices, accountOf(cash.request)));
        }
    }

    // =====================================================================================
    // private message types (messages.PrivateMessageTypes) and scanner runs

    /** "XR" (Control.sendOrderWithRequest): CONID_EX + ACCOUNT_ID; streams until UNSUBSCRIBE for the account. */
    private void onRiskMessages(Fix.In m) {
        String account = accountOf(m);
        if (m.getBool(FieldTags.UNSUBSCRIBE)) {
            riskStreams.remove(account);
            return;
        }
        riskStreams.put(account, new In(m));
        sendRiskMessages(m);
    }

    /**
     * The risk texts of an order on the contract for the account, from the book: primary = what the
     * account holds of it or can buy; secondary = a warning when the price moved 3% or more today.
     */
    private void sendRiskMessages(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        Book.Account a = book.account(accountOf(m));
        Fix.Out reply = Fix.Out.reply(PrivateMessageTypes.RISK_MESSAGES, m);
        reply.put(FieldTags.ACCOUNT_ID, a.id);
        if (i == null) {
            reply.put(FieldTags.ERROR_TEXT, "Unknown contract " + m.get(FieldTags.CONID_EX));
            send(reply);
            return;
        }
        synchronized (book) {
            Book.Position p = a.positions.get(i.conid);
            if (p != null && p.quantity != 0) {
                reply.put(FieldTags.RISK_PRIMARY_MESSAGE, "You hold " + Prices.format(p.quantity) + " " + i.symbol
                        + " at " + Prices.format(p.averageCost) + "; unrealized P&L "
                        + Prices.format((i.last - p.averageCost) * p.quantity * i.multiplier()) + " " + i.currency);
            } else {
                double funds = book.balances(a).get("AvailableFunds");
                reply.put(FieldTags.RISK_PRIMARY_MESSAGE, "Available funds " + Prices.format(funds) + " " + a.currency
                        + ": up to " + (long) Math.floor(Math.max(0, funds) / i.ask) + " " + i.symbol + " at the ask");
            }
            if (Math.abs(i.changePercent()) >= 3) {
                reply.put(FieldTags.RISK_SECONDARY_MESSAGE, i.symbol + " has moved " + Prices.format(i.changePercent())
                        + "% today");
            }
        }
        send(reply);
    }

    /** "XC" (Control.sendScannerRequest): per NAME the configuration of configs.txt (STATUS empty) or STATUS why not. */
    private void onConfigs(Fix.In m) {
        Fix.Out reply = Fix.Out.reply(PrivateMessageTypes.CONFIGS, m);
        for (Fix.In item : m.groups(FieldTags.NAME.number)) {
            String name = item.get(FieldTags.NAME);
            String data = server.configs.get(name);
            reply.put(FieldTags.NAME, name);
            reply.put(FieldTags.STATUS, data == null ? "unknown configuration" : "");
            reply.put(FieldTags.DATA, data == null ? "" : data);
        }
        send(reply);
    }

    /**
     * "XS" (Control.sendFundRequest): the calendar spreads of a future's family (the same symbol's FUT instruments) as
     * DATA in jsontree.ModelNodes' tree: {"expiries": [{expiry (front), back: [{expiry (back), desc, contracts: [front leg
     * (regular), back leg]}]}]}, expiries as epoch millis, one section per front month with every later month.
     */
    private void onFutureSpreads(Fix.In m) {
        Prices.Instrument i = instrumentOf(m);
        Fix.Out reply = Fix.Out.reply(PrivateMessageTypes.FUTURE_SPREADS, m);
        if (i == null || i.expiry == null) {
            reply.put(FieldTags.ERROR_TEXT, i == null ? "Unknown contract" : i.symbol + " is not a future");
            send(reply);
            return;
        }
        List<Prices.Instrument> months = new ArrayList<>();
        for (Prices.Instrument f : prices.all()) {
            if (f.expiry != null && f.symbol.equals(i.symbol)) {
                months.add(f);
            }
        }
        months.sort(java.util.Comparator.comparing((Prices.Instrument f) -> f.expiry));
        JSONArray expiries = new JSONArray();
        for (int a = 0; a < months.size() - 1; a++) {
            Prices.Instrument front = months.get(a);
            JSONArray back = new JSONArray();
            for (int b = a + 1; b < months.size(); b++) {
                Prices.Instrument later = months.get(b);
                back.put(json("expiry", expiryMillis(later), "desc", month(front) + "/" + month(later), "contracts",
                        new JSONArray().put(leg(front, true)).put(leg(later, false))));
            }
            expiries.put(json("expiry", expiryMillis(front), "back", back));
        }
        reply.put(FieldTags.DATA, json("expiries", expiries).toString());
        send(reply);
    }

    private static JSONObject leg(Prices.Instrument f, boolean front) {
        return json("conid", String.valueOf(f.conid), "rdesc", month(f), "ldesc", f.name, "regular", front);
    }

    private static long expiryMillis(Prices.Instrument f) {
        return java.time.LocalDate.parse(f.expiry, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** "MarYY" of a future's expiry. */
    private static String month(Prices.Instrument f) {
        java.time.LocalDate d = java.time.LocalDate.parse(f.expiry, java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        return d.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH) + (d.getYear() % 100);
    }

    /** "XD" (account.AccountRequests): SUB_TYPE G reads, S sets (ALLOCATION_ID; none clears) the user's default account. */
    private void onDefaultAccount(Fix.In m) {
        Fix.Out reply = Fix.Out.reply(PrivateMessageTypes.DEFAULT_ACCOUNT, m);
        if ("S".equals(m.subType())) {
            String id = m.get(FieldTags.ALLOCATION_ID);
            if (id != null && !id.isEmpty() && !user.accounts.contains(id)) {
                reply.put(FieldTags.ERROR_TEXT, "Unknown account " + id);
                send(reply);
                return;
            }
            user.defaultAccount = id == null || id.isEmpty() ? null : id;
        }
        reply.put(FieldTags.ALLOCATION_ID, user.defaultAccount);
        // with several accounts a default must be confirmed before an order goes to it
        reply.put(FieldTags.CONFIRMATION_REQUIRED, user.accounts.size() > 1);
        send(reply);
    }

    /** "XI" (Control.sendLegRequest): JSON_FIELD {"industries": [{id, name, icon}]} of the instruments' industries. */
    private void onIndustries(Fix.In m) {
        Map<String, JSONObject> industries = new java.util.TreeMap<>();
        for (Prices.Instrument i : prices.all()) {
            if (!i.industry.isEmpty()) {
                String id = i.industry.toLowerCase(Locale.ROOT).replace(' ', '_');
                industries.put(id, json("id", id, "name", i.industry, "icon", id));
            }
        }
        sendJson(PrivateMessageTypes.INDUSTRIES, m, json("industries", new JSONArray(industries.values())));
    }

    /** "XH" (Control.sendTradingMessage): JSON_FIELD {"contracts": [{conidEx, symbol, description, secType}]}: the stocks. */
    private void onSwapCompanies(Fix.In m) {
        JSONArray contracts = new JSONArray();
        for (Prices.Instrument i : prices.all()) {
            if ("STK".equals(i.secType)) {
                contracts.put(json("conidEx", i.conidEx(), "symbol", i.symbol, "description", i.name, "secType", i.secType));
            }
        }
        sendJson(PrivateMessageTypes.SWAP_COMPANIES, m, json("contracts", contracts));
    }

    /**
     * "XB" (Control.sendContractRequest): the bond filter groups of an issuer, JSON_FIELD {"groups": [{id, label,
     * values}], "nonTradable"}: the currencies and exchanges of the issuer's bonds in the data file.
     */
    private void onBondFilters(Fix.In m) {
        String issuer = m.get(FieldTags.ISSUER, "");
        java.util.Set<String> currencies = new java.util.TreeSet<>();
        java.util.Set<String> exchanges = new java.util.TreeSet<>();
        for (Prices.Instrument i : prices.search(issuer, "BOND")) {
            currencies.add(i.currency);
            exchanges.add(i.exchange);
        }
        JSONArray groups = new JSONArray();
        if (!currencies.isEmpty()) {
            groups.put(json("id", "currency", "label", "Currency", "values", String.join(";", currencies)));
            groups.put(json("id", "exchange", "label", "Exchange", "values", String.join(";", exchanges)));
        }
        sendJson(PrivateMessageTypes.BOND_FILTERS, m, json("groups", groups, "nonTradable", false));
    }

    /** "XP" (Control.sendSearchRequest): JSON_FIELD {"links": [{key, text, url}], "phones": []}: the HTTP side's pages. */
    private void onContacts(Fix.In m) {
        JSONArray links = new JSONArray();
        for (Map.Entry<String, String> link : server.links().entrySet()) {
            if (!"sso".equals(link.getKey())) {
                links.put(json("key", link.getKey(), "text", link.getKey().substring(0, 1).toUpperCase(Locale.ROOT)
                        + link.getKey().substring(1), "url", link.getValue()));
            }
        }
        sendJson(PrivateMessageTypes.PRIVATE_LABEL_CONTACTS, m, json("links", links, "phones", new JSONArray()));
    }

    /**
     * Contract adjustments "ca" (app.contract3.ContractAdjustmentRequest: CONTRACT_ID): one CONTRACT_ADJUSTMENT group
     * per dividend of the contract in calendar.txt: ADJUSTMENT_TYPE CASH, AMOUNT, CURRENCY, EX_DATE, PAY_DATE,
     * DECLARATION_DATE, RECORD_DATE.
     */
    private void onContractAdjustments(Fix.In m) {
        Prices.Instrument i = prices.find(m.get(FieldTags.CONTRACT_ID));
        Fix.Out reply = Fix.Out.reply("ca", m);
        for (Rest.Event e : i == null ? new ArrayList<Rest.Event>() : server.rest.dividends(i.conid)) {
            reply.put(FieldTags.CONTRACT_ADJUSTMENT, i.conidEx());
            reply.put(FieldTags.ADJUSTMENT_TYPE, "CASH");
            reply.put(FieldTags.AMOUNT, e.dividend[0]);
            reply.put(FieldTags.CURRENCY, e.dividend[1]);
            reply.put(FieldTags.EX_DATE, e.time.toLocalDate().toString());
            reply.put(FieldTags.PAY_DATE, e.dividend[2]);
            reply.put(FieldTags.DECLARATION_DATE, e.dividend[3]);
            reply.put(FieldTags.RECORD_DATE, e.dividend[4]);
        }
        send(reply);
    }

    private void sendJson(String type, Fix.In request, JSONObject json) {
        Fix.Out reply = Fix.Out.reply(type, request);
        reply.put(FieldTags.JSON_FIELD, json.toString());
        send(reply);
    }

    /** A JSON object of name/value pairs. */
    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int k = 0; k < pairs.length; k += 2) {
                o.put((String) pairs[k], pairs[k + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * Scanner run "v" (Control.sendScanner): SERVER_NAME = the scanner, DATA = its content JSON ("S" type, "F"
     * filters, "L" excluded ids); UNSUBSCRIBE with the run's REQUEST_ID stops it. Re-run as prices move.
     */
    private void onScanner(Fix.In m) {
        String id = m.requestId() == null ? "" : m.requestId();
        if (m.getBool(FieldTags.UNSUBSCRIBE)) {
            scannerStreams.remove(id);
            return;
        }
        scannerStreams.put(id, new In(m));
        sendScannerRows(m);
    }

    /**
     * The rows of a scanner run (app.rules.ScannerManager.load): TITLE, SUBTITLE, then per row ROW_ID, CONTRACT,
     * SYMBOL, EXCHANGE, STATUS_TEXT. The ranking follows the scanner's name/type: gainers, losers, most active,
     * else by symbol; the instrument "I" and filters "minPrice"/"maxPrice"/"secType"/"currency" apply, at most 25 rows.
     */
    private void sendScannerRows(Fix.In m) {
        String name = m.get(FieldTags.SERVER_NAME, "");
        JSONObject content = new JSONObject();
        try {
            content = new JSONObject(m.get(FieldTags.DATA, "{}"));
        } catch (JSONException e) {
            server.log("bad scanner content: " + e.getMessage());
        }
        String kind = (name + " " + content.optString("S")).toUpperCase(Locale.ROOT);
        JSONObject filters = content.optJSONObject("F");
        // the instrument "I" ("STK.US...") names the sec type first
        String secType = content.optString("I").split("\\.")[0];
        List<Prices.Instrument> rows = new ArrayList<>();
        synchronized (prices) {
            for (Prices.Instrument i : prices.all()) {
                if (!secType.isEmpty() && !secType.equalsIgnoreCase(i.secType)) {
                    continue;
                }
                if (filters == null || (i.last >= filters.optDouble("minPrice", 0)
                        && i.last <= filters.optDouble("maxPrice", Double.MAX_VALUE)
                        && filters.optString("secType", i.secType).equalsIgnoreCase(i.secType)
                        && filters.optString("currency", i.currency).equalsIgnoreCase(i.currency))) {
                    rows.add(i);
                }
            }
            java.util.Comparator<Prices.Instrument> order;
            if (kind.contains("LOSE") || kind.contains("LOSS") || kind.contains("DOWN")) {
                order = java.util.Comparator.comparingDouble(Prices.Instrument::changePercent);
            } else if (kind.contains("GAIN") || kind.contains("UP")) {
                order = java.util.Comparator.comparingDouble((Prices.Instrument i) -> -i.changePercent());
            } else if (kind.contains("ACTIVE") || kind.contains("VOL")) {
                order = java.util.Comparator.comparingLong((Prices.Instrument i) -> -i.volume);
            } else {
                order = java.util.Comparator.comparing((Prices.Instrument i) -> i.symbol);
            }
            rows.sort(order);
        }
        Fix.Out reply = Fix.Out.reply("v", m);
        reply.put(FieldTags.TITLE, name.isEmpty() ? content.optString("S", "Scanner") : name);
        reply.put(FieldTags.SUBTITLE, Math.min(rows.size(), 25) + " of " + rows.size() + " instruments");
        for (int k = 0; k < rows.size() && k < 25; k++) {
            Prices.Instrument i = rows.get(k);
            reply.put(FieldTags.ROW_ID, String.valueOf(k + 1));
            reply.put(FieldTags.CONTRACT, i.conidEx());
            reply.put(FieldTags.SYMBOL, i.symbol);
            reply.put(FieldTags.EXCHANGE, i.exchange);
            reply.put(FieldTags.STATUS_TEXT, Prices.format(i.changePercent()) + "%  vol " + i.volume);
        }
        send(reply);
    }
}
