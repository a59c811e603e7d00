/*
 * Outbound message that carries a payload and its length in tagged fields, with no message type
 * passed to build; a non-empty encrypted string switches on encryption.
 */
package protocol;

import com.connection.connect.OutboundMessage;
import com.connection.fix.FixUtils;

import text.CoreUtils;

public class EncryptedMessage extends FixUtils implements OutboundMessage {
	public final String encrypted, payload;

	public EncryptedMessage(String payload, String encrypted) {
		this.payload = payload;
		this.encrypted = encrypted;
	}
	
	@Override
	public void onUnicodeError() {
	}
	
	@Override
	public long getSendTime() {
		return Long.MAX_VALUE;
	}
	
	@Override
	public String encrypt(String str) {
		// Returns "[ENCRYPTED]:" followed by the encrypted string, e.g. "[ENCRYPTED]:abc";
		// otherwise str passes through unchanged.
		return CoreUtils.isNotEmpty(encrypted)? "[ENCRYPTED]" + ":" + encrypted : str;
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	@Override
	public boolean isBinary() {
		return false;
	}
	
	@Override
	public void setSecure(boolean secure) {
	}
	
	@Override
	public boolean isCompressed() {
		return false;
	}
	
	@Override
	public boolean needsEncryption() {
		return CoreUtils.isNotEmpty(encrypted);
	}
	
	@Override
	public boolean isSilent() {
		return false;
	}
	
	@Override
	public String getBody() {
		return build(null);
	}
	
	@Override
	public void appendBody(StringBuffer buff) {
		// Length goes before the payload as tag 90, so payload must not be null.
		appendIfPresent(buff, 90, String.valueOf(payload.length()));
		appendIfPresent(buff, 91, payload);
	}
}
