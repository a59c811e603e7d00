/*
 * Encrypts and decrypts strings through one lazily created KeyStoreAccessor and stores the
 * encrypted bytes as Base64 text. encryptString turns the UTF-8 bytes into a token with parseToken
 * and Base64-encodes the token's data. decryptString reverses this: it Base64-decodes, passes the
 * result through refreshToken and reads the bytes back as UTF-8. Both methods return null instead
 * of throwing and log any exception through log3.
 */
package app.alvonor.lorvavia;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

import sab.gt.shared.auth.token.KeyStoreAccessor;

import shared.app.DeviceInfo;

import utils.BaseLogger;

public class LorvaViaStoreCipher extends KeyStoreAccessor
{
	public static LorvaViaStoreCipher instance;
	public static BaseLogger log3 = new BaseLogger("KSA");

	/**
	 * Returns null for null input, when refreshToken yields no token, and on any exception such as
	 * malformed Base64, which is logged.
	 */
	public static String decryptString(String value)
	{
		if (value != null)
		{
			try
			{
                EncryptedTokenData tokenData = getInstance().refreshToken(EncryptedTokenData.ofNative(android.util.Base64.decode(value, android.util.Base64.DEFAULT)), XYZSessionTokenType.NONE);
                if (tokenData != null)
                {
                    byte[] b2zbytes = tokenData.getData();
                    return new String(b2zbytes, 0, b2zbytes.length, "UTF-8");
                }
			}
			catch (Exception e)
			{
                log3.err("decryptString error:  " + e, e);
			}
		}
		return null;
	}

	public static String encryptString(String val)
	{
		try
		{
			byte[] data = val.getBytes("UTF-8");

            // A null val already throws at getBytes inside the try, so it also ends as a logged
            // error and a null result.
            EncryptedTokenData tokenData = getInstance().parseToken(data, XYZSessionTokenType.NONE);
            String encryptedKey = android.util.Base64.encodeToString(tokenData.getData(), android.util.Base64.DEFAULT);
            return encryptedKey;
		}
		catch (Exception e)
		{
			log3.err("encryptString error:  " + e, e);
		}
		return null;
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls, as long
	 * as the public field is not reassigned elsewhere.
	 */
	public static LorvaViaStoreCipher getInstance() {
		if(instance==null)
			instance = new LorvaViaStoreCipher();

		return instance;
	}

	@Override
	public boolean isLoggingEnabled() {
		return DeviceInfo.isCountryOverrideEnabled() || AuthenticationHandler.isDebug();
	}
}
