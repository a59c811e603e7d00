/*
 * Drives the secure handshake: MessageParser.dispatch calls one handler per message type, and each
 * reads its fields from the shared tokenizer and reports to the listener. A successful connection
 * start initializes the cipher context from the server challenge and creates inbound and outbound
 * ciphers; until then both cipher fields stay null. Errors, redirects and certificate problems end
 * in the listener's onFailure, onRedirect or onCertificateIssue.
 */
package protocol;

import com.connection.connect.ConnectionParams;
import com.connection.jauthentication.crypt.CipherContext;
import com.connection.jauthentication.crypt.CipherFactory;
import com.connection.jauthentication.crypt.CipherInitResult;
import com.connection.jauthentication.crypt.CryptoContext;

import protocol.MessageParser.ParsedMessage;

import text.Logger;

public class SecureConnectionHandler {
	public static boolean debugEnabled = false;

	public final CipherContext cipherContext;
	public final SecureConnectionListener listener;
	public final String tag;
	public final Logger log;

	public CryptoContext outboundCipher;
	public CryptoContext inboundCipher;

	public SecureConnectionHandler(SecureConnectionListener listener,
								   String tag,
								   ConnectionParams params,
								   Logger log) {
		this.tag = tag;
		this.log = log;
		// Created once here and initialized later by onSecureStart with the server challenge.
		this.cipherContext = CipherFactory.create(params, log);
		this.listener = listener;
	}

	public CipherContext getCipherContext() {
		return cipherContext;
	}

	public CryptoContext getOutboundCipher() {
		return outboundCipher;
	}

	/** The cipher of what this client sends. */
	public CryptoContext getCryptoContext() {
		return outboundCipher;
	}

	public CryptoContext getInboundCipher() {
		return inboundCipher;
	}

	public void onErrorResponse(ParsedMessage flds) {
		// Reads the error type, which must be numeric, then the message text.
		int type = Integer.parseInt(flds.getReader().nextToken());
		String message = flds.getReader().nextToken();
		log.err(tag + ": Received NS_ERROR_RESPONSE type=" + type + "  msg=" + message);
		listener.onFailure();
	}

	public void onRedirect(ParsedMessage flds) {
		String url = flds.getReader().nextToken();
		log.log(tag + ": NS_SECURE_REDIRECT redirect " + url);
		listener.onRedirect(url);
	}

	public void onSecureStart(ParsedMessage flds) {
		int message_ind = flds.getPosition();
		String challenge = null;

		if (message_ind >= 0) {
			// The challenge is all text after the first delimiter, e.g. "v;533;abc" gives "abc".
			challenge = flds.getStr().substring(message_ind + flds.getDelimiter().length());
		} else {
			log.warning(tag + ": Cannot parse NS_SECURE_CONNECTION_START for:" + flds);
			listener.onFailure();
			return;
		}

		CipherInitResult rc = cipherContext.init(challenge);
		if (rc.isSuccess()) {
			inboundCipher = CipherFactory.createCipher(cipherContext, true, log);
			outboundCipher = CipherFactory.createCipher(cipherContext, false, log);

			// Both directions must exist and be valid before the listener hears onSecureStart;
			// otherwise it gets onFailure.
			if (inboundCipher == null || outboundCipher == null || !inboundCipher.isValid() || !outboundCipher.isValid()) {
				log.log(tag + ": Decryptor or Encryptor is not valid");
				listener.onFailure();
				return;
			}

			listener.onSecureStart();
		} else {
			log.err(tag + ": Cannot init CipherContext for:" + flds);
			listener.onCertificateIssue(rc.getValidity());
		}
	}

	public void onSecureError(ParsedMessage flds) {
		String error = flds.getReader().nextToken();
		// Only the literal "1" lets the connection proceed despite the error.
		boolean proceed = "1".equals(flds.getReader().nextToken());
		log.err(tag + ".NS_SECURE_ERROR: " + error + "; okToProceed: " + proceed);
		if (proceed) {
			listener.onSecureStart();
		} else {
			listener.onFailure();
		}
	}

	public void onUnexpectedMessage(final ParsedMessage flds) {
		log.warning(tag + ": Received NS_SECURE_MESSAGE in unexpected context:" + flds);
	}

	public void onUnknownMessage(final ParsedMessage flds) {
		log.err(tag + ": Unknown message in:" + flds);
	}

}
