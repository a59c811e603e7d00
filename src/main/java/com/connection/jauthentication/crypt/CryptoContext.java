package com.connection.jauthentication.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One direction of a secure-connect session: AES/CTR with the session key; the counter starts at
 * the first 16 bytes of SHA-256(direction name + session key) ("in" for what the server sends,
 * "out" for what the client sends) and runs on over the session. Texts travel as Base64.
 */
public class CryptoContext {

	public final Cipher cipher;

	public CryptoContext(byte[] sessionKey, boolean inbound) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update((inbound ? "in" : "out").getBytes(StandardCharsets.US_ASCII));
		byte[] iv = Arrays.copyOf(sha.digest(sessionKey), 16);
		cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(inbound ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
	}

	public boolean isValid() {
		return cipher != null;
	}

	/** Encrypts the text (UTF-8) and returns it as Base64. */
	public synchronized String encode(String text) {
		byte[] out = cipher.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(out != null ? out : new byte[0]);
	}

	/** Decrypts Base64 text back to the plain bytes. */
	public synchronized byte[] decrypt(String base64) {
		byte[] out = cipher.update(Base64.getDecoder().decode(base64.trim()));
		return out != null ? out : new byte[0];
	}
}
