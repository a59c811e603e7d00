package text;

import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

public interface TokenProvider {
    EncryptedTokenData refreshToken(EncryptedTokenData token, XYZSessionTokenType sessionTokenType);

    EncryptedTokenData parseToken(byte[] payload, XYZSessionTokenType fallbackTokenType);

    /** Decrypts a stored token (the same operation as refreshToken). */
    default EncryptedTokenData decrypt(EncryptedTokenData token, XYZSessionTokenType sessionTokenType) {
        return refreshToken(token, sessionTokenType);
    }
}
