/*
 * Silent, encrypted registration of a push token, with device, app and locale data, sent as
 * message type "A".
 */
package protocol;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.OutboundMessage;
import com.connection.fix.FixUtils;

import text.CoreUtils;

public class PushRegistrationMessage extends FixUtils implements OutboundMessage {
	public final String status = "A";
	public final String deviceId;
	public final String appName;
	public final String token;
	public final String locale;
	
	public PushRegistrationMessage(String deviceId, String appName, String token, String locale) {
		this.deviceId = deviceId;
		this.appName = appName;
		this.token = token;
		this.locale = locale;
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
		return true;
	}
	
	@Override
	public boolean isSilent() {
		return true;
	}
	
	@Override
	public String getBody() {
		return build("A");
	}
	
	@Override
	public void appendBody(StringBuffer buff) {
		String loginId;
		// Example: appName "X" and deviceId "abc" give "X/17/abc", whose length 8 goes under tag
		// 95 before the id itself under tag 96; an empty deviceId uses a fixed fallback.
		loginId = appName + "/" + 17 + "/" + (CoreUtils.isEmpty(deviceId) ? "raltara" : deviceId);
		appendIfPresent(buff, 95, Integer.toString(loginId.length()));
		appendIfPresent(buff, 96, loginId);
		appendIfPresent(buff, 6035, token);
		appendIfPresent(buff, 7701, locale);
		// Token, locale and an encoded pair from MobileAuthParams follow under tags 6035, 7701 and
		// 8285.
		appendIfPresent(buff, 8285, MobileAuthParams.encode(35, 38));
	}
}
