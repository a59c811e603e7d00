package com.connection.jauthentication.crypt;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import com.connection.ssl.SslCertificateValidity;

/**
 * The key exchange of a secure-connect session. The client sends the modulus and exponent of a
 * fresh RSA key (message 532); the server answers NS_SECURE_CONNECTION_START with a challenge: the
 * session secret encrypted with that key (RSA/ECB/PKCS1Padding), as Base64. init decrypts it; the
 * session key is SHA-256 of the secret.
 */
public class CipherContext {

	public static final int KEY_BITS = 1024;

	public final KeyPair keyPair;
	public byte[] sessionKey;

	public CipherContext(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	public static CipherContext generate() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_BITS);
		return new CipherContext(generator.generateKeyPair());
	}

	public BigInteger getModulus() {
		return ((RSAPublicKey) keyPair.getPublic()).getModulus();
	}

	public BigInteger getExponent() {
		return ((RSAPublicKey) keyPair.getPublic()).getPublicExponent();
	}

	/** Takes the server's challenge; fails when it is not Base64 or not encrypted with this key. */
	public CipherInitResult init(String challenge) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] secret = rsa.doFinal(Base64.getDecoder().decode(challenge.trim()));
			sessionKey = MessageDigest.getInstance("SHA-256").digest(secret);
			return CipherInitResult.SUCCESS;
		} catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
			return new CipherInitResult(SslCertificateValidity.INVALID);
		}
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}
}
