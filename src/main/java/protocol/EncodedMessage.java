/*
 * Wraps a text payload as a type-534, sequence-38 message whose wire form is the base prefix plus
 * the text and a separator; getBody and toString both return that form. An optional alternate
 * string drives encryption: when non-empty, needsEncryption is true and encrypt returns the
 * alternate in place of its input.
 */
package protocol;

import com.connection.connect.OutboundMessage;

import text.CoreUtils;

public class EncodedMessage extends BaseMessage implements OutboundMessage {
	public final String text;
	public final String alternate;

	public EncodedMessage(String text) {
		this(text, null);
	}

	public EncodedMessage(String text, String alternate) {
		super(534, 38);
		this.text = text;
		this.alternate = alternate;
	}

	@Override
	public long getSendTime() {
		return Long.MAX_VALUE;
	}

	@Override
	public String toWire() {
		StringBuilder buf = new StringBuilder(super.toWire());
		buf.append(text).append(separator);
		return buf.toString();
	}

	@Override
	public String encrypt(String str) {
		return CoreUtils.isNotEmpty(alternate) ? alternate: str;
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
		return true;
	}

	@Override
	public boolean needsEncryption() {
		return CoreUtils.isNotEmpty(alternate);
	}

	@Override
	public boolean isSilent() {
		return false;
	}

	@Override
	public String getBody() {
		return toWire();
	}

	@Override
	public String toString() {
		return toWire();
	}
}
