package text;

import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

public interface TokenProvider {
    EncryptedTokenData refreshToken(EncryptedTokenData token, XYZSessionTokenType sessionTokenType);

    EncryptedTokenData parseToken(byte[] payload, XYZSessionTokenType fallbackTokenType);
}
