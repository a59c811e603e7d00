package control;

/**
 * Login failures of the SSL rule: the server accepts this user only over SSL
 * (LoginSessionHandler.onSslRequired).
 */
public final class SslErrorReason {

    public static final ConnectionErrorReason SSE_SSL_REQUIRED =
            new ConnectionErrorReason(540, "A secure (SSL) connection is required", "ssl required");

    private SslErrorReason() {
    }
}
