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

    /** Decrypts a token stored under no particular type. */
    default EncryptedTokenData decrypt(EncryptedTokenData token) {
        return decrypt(token, XYZSessionTokenType.NONE);
    }

    /** Encrypts raw token bytes under the type's key (the same operation as parseToken). */
    default EncryptedTokenData encrypt(byte[] data, XYZSessionTokenType sessionTokenType) {
        return parseToken(data, sessionTokenType);
    }

    /** Encrypts raw token bytes under no particular type. */
    default EncryptedTokenData encrypt(byte[] data) {
        return encrypt(data, XYZSessionTokenType.NONE);
    }
}
