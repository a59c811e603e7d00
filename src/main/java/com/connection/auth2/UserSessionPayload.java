package com.connection.auth2;

/**
 * The body of the authentication request (packet 1690): a message header followed by the login name,
 * length-prefixed.
 */
public class UserSessionPayload extends MessageHeader {

	public static final int TYPE = 1;

	public final LengthPrefixedBytes loginName;

	public UserSessionPayload(String loginName) {
		super(TYPE, 0);
		this.loginName = new LengthPrefixedBytes(loginName != null ? loginName.getBytes() : new byte[0]);
	}

	@Override
	public byte[] toBytes() {
		byte[] header = super.toBytes();
		byte[] name = loginName.toLengthPrefixed();
		byte[] out = new byte[header.length + name.length];
		System.arraycopy(header, 0, out, 0, header.length);
		System.arraycopy(name, 0, out, header.length, name.length);
		return out;
	}
}
