/*
 * Unencrypted, uncompressed message whose type comes from the caller and whose body carries a
 * request id under tag 112; toString shows both for logging.
 */
package protocol;

import com.connection.connect.OutboundMessage;
import com.connection.fix.FixUtils;

public class TestRequestMessage extends FixUtils implements OutboundMessage {
	public final String type;
	public final String requestId;

	public TestRequestMessage(String type, String requestId) {
		this.requestId = requestId;
		this.type = type;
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
		return false;
	}
	
	@Override
	public boolean isSilent() {
		return false;
	}
	
	@Override
	public String getBody() {
		// build receives the caller's type, so one class serves any test request type.
		return build(type);
	}
	
	@Override
	public void appendBody(StringBuffer buff) {
		appendIfPresent(buff, 112, requestId);
	}

	@Override
	public String toString() {
		return String.format("TestRequest [type=%s, req ID=%s]", type, requestId);
	}

}
