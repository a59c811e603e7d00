/*
 * Outbound message of type "U" that reports a client id; it is flagged as binary and as needing
 * encryption, while encrypt itself returns its input unchanged.
 */
package protocol;

import com.connection.connect.OutboundMessage;
import com.connection.fix.FixUtils;

public class ClientInfoMessage extends FixUtils implements OutboundMessage {
	public final String clientId;

	public ClientInfoMessage(String clientId) {
		this.clientId = clientId;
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
		return str;
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	@Override
	public boolean isBinary() {
		return true;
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
		return true;
	}
	
	@Override
	public boolean isSilent() {
		return false;
	}
	
	@Override
	public String getBody() {
		return build("U");
	}
	
	@Override
	public void appendBody(StringBuffer buff) {
		// Writes the client id under tag 6556 and the decimal string "246" of 0xF6 under tag 6040.
		appendIfPresent(buff, 6556, clientId);
		appendIfPresent(buff, 6040, String.valueOf(0xF6));
	}
}
