/*
 * Sets the value codec for Base64ListCodec storages to AES with HMAC through AesHmacCrypt.
 * Subclasses still supply the item splitting, item creation and key naming.
 */
package app.shared.persistent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import text.CoreUtils;
import utils.AesHmacCrypt;

public abstract class EncryptedStorage<T> extends Base64ListCodec<T> {

	public EncryptedStorage(String persistentKey) {
        super(persistentKey);
    }

	@Override
	public String decodeValue(String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return AesHmacCrypt.decryptAesHmac(value);
	}

	@Override
	public String encodeValue(String pwd) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The text passes through CoreUtils.sanitize before it is encrypted; decodeValue does not
		// undo that step, so the decrypted result is the sanitized text.
		return AesHmacCrypt.encryptAesHmac(CoreUtils.sanitize(pwd));
	}
}
