package security;

import com.connection.auth2.TokenMasker;

/**
 * A credential or token as it may be written to a log line (see {@link TokenMasker}).
 */
public final class SecretMasker {

    private SecretMasker() {
    }

    public static String mask(String secret) {
        return TokenMasker.maskToken(secret);
    }
}
