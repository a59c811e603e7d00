/*
 * Immutable description of one socket endpoint: display name, host, port, read timeout, and flags
 * for redirection, SSL and secure connect. A few predefined instances and a list of farm host
 * names are kept as constants. An instance renders itself as a socket URL and as a descriptive
 * string that includes whether its host matches a fixed QA host pattern.
 */
package com.connection.connect;

import java.util.regex.Pattern;

import text.AppLog;
import utils.MessageUtils;

public class ConnectionParams {
    public final String host;
    public final int port;
    public final String name;
    public final boolean redirected;
    public final long readTimeout;
    public final boolean ssl;
    public final boolean secureConnect;

    // predefined connection parameters
    public static final ConnectionParams LOCALHOST = new ConnectionParams("Localhost", "localhost", 7778, false, false);

    /**
     * The three remote presets share the same name, host and port and differ only as separate
     * object instances.
     */
    public static final ConnectionParams IBLLC_PRIMARY =
            new ConnectionParams("iserver", "gateway.tradehost.example", 4000, false, false );
    public static final ConnectionParams IBLLC_BACKUP =
            new ConnectionParams("iserver", "gateway.tradehost.example", 4000, false, false );
    public static final ConnectionParams IBLLC_FARM =
            new ConnectionParams("iserver", "gateway.tradehost.example", 4000, false, false );
    /**
     * Holds the four presets in declaration order. Because static fields initialise in textual
     * order, those constants already exist when this array is built.
     */
    public final static ConnectionParams[] PREDEFINED = new ConnectionParams[]{
            LOCALHOST,
            IBLLC_PRIMARY,
            IBLLC_BACKUP,
            IBLLC_FARM,
    };

    public final static String[] FARM_HOSTS = new String[]{
            "iserver",
            "ifarmg100x01",
            "ifarmg101x01",
            "ifarmg102x01",
            "ifarmc100x01",
            "ifarmc101x01",
            "ifarmc102x01",
            "iserver-qa",
            "iserver-dst",
            "iserver-yg",
            "iserver-pt",
            "iserver-pt1",
            "iserver-nightly",
    };


    public ConnectionParams(final String name, final String host, final int port, boolean ssl, boolean secureConnect) {
        // Short form: not redirected, with a readTimeout of Long.MAX_VALUE.
        this(name, host, port, false, Long.MAX_VALUE, ssl, secureConnect);
    }

    public ConnectionParams(final String name, final String host, final int port, final boolean redirected, final long readTimeout, boolean ssl, boolean secureConnect) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.redirected = redirected;
        this.readTimeout = readTimeout;
        this.ssl = ssl;
        this.secureConnect = secureConnect;
        // Having both flags on is only logged as an error; the object is still built with both
        // set.
        if( ssl && secureConnect )
            AppLog.error("ConnectionParams - ambiguous connect parameters SSL & Secure Connect are ON");
    }

    public String toUrl() {
        return "socket://" + host + ":" + port + ( isSsl() ? "(SSL)" : "" );
    }

    public String getHost() {
        return host;
    }

    public String getHostPort() {
        return host + ":" + port;
    }

    public boolean isQaConmanHost() {
        try {
            // Matches only when the whole host ends in "-qa.tradehost.example" with at least one
            // character before the dash. The pattern is compiled on every call, and a null host
            // lands in the catch and yields false.
            final Pattern p = Pattern.compile( ".+-qa[.]tradehost[.]example" );
            return p.matcher( getHost() ).matches();
        } catch (Exception e) {
            MessageUtils.logErrorWithCause( String.format( "ConnectionParams.isQaConmanHostNameExpected failed to match %s", getHost() ), e );
            return false;
        }
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public boolean isRedirected() {
        return redirected;
    }

    public boolean isSecureConnect() {
        return secureConnect;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder( redirected ? "redirected" : "" );
        if( secureConnect ) {
            if( builder.length() > 0 )
                builder.append( "," );
            builder.append( "Secure Connect" );
        }
        if( ssl ) {
            if( builder.length() > 0 )
                builder.append( "," );
            builder.append( "SSL Connect" );
        }
        if( isQaConmanHost() ) {
            if( builder.length() > 0 )
                builder.append( "," );
            builder.append( "QA-conman" );
        }
        return name + "(" + builder.toString() + ") [" + toUrl() + "]";
    }
}
