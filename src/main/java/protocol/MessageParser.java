/*
 * Frames and decodes handshake messages: writeLength and readLength handle a 4-byte length field,
 * and dispatch turns bytes into text, splits off the version and type tokens, and routes a
 * ParsedMessage to the matching SecureConnectionHandler method.
 */
package protocol;

import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.ByteCodec;

import text.CharTokenizer;

public class MessageParser {
	public static void writeLength(byte[] msg, boolean v55Msg) {
		// In the v55 layout the length sits at bytes 4..7 and excludes all 8 header bytes;
		// otherwise it sits at bytes 0..3 and excludes 4. Example: a 20-byte v55 array stores 12.
		int length = msg.length - (v55Msg ? 8 : 4);
		byte[] lengthBytes = ByteCodec.encodeInt(length);
		for (int i = 0; i < 4; i++) {
			msg[i + (v55Msg ? 4 : 0)] = lengthBytes[i];
		}
	}

	public int readLength(byte[] msg) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = msg[4 + i];
		}
		int value = AuthenticationMessage.bytesToInt(bytes);
		// Adds back the 8 header bytes, giving the full v55 frame size.
		return value + 8;
	}

	public void dispatch(byte[] msg, int len, boolean v55Msg, SecureConnectionHandler handler) {
		String str = v55Msg ? extractString(msg, len) : new String(msg, 0, len);

		CharTokenizer reader = new CharTokenizer(str, BaseMessage.separator);
		String ver = reader.nextToken();
		// A non-numeric type token throws NumberFormatException.
		int msgType = Integer.parseInt(reader.nextToken());

		// Locates the first ";type;" so handlers can take everything after it; pos is -1 when
		// absent.
		String delimiter = BaseMessage.separator + msgType + BaseMessage.separator;
		int pos = str.indexOf(delimiter);

		ParsedMessage flds = new ParsedMessage(str, delimiter, pos, reader, msgType,ver);

		switch (msgType) {
			case 519: // NS_ERROR_RESPONSE
				handler.onErrorResponse(flds);
				break;
			case 524: // NS_SECURE_REDIRECT
				handler.onRedirect(flds);
				break;
			case 533: // NS_SECURE_CONNECTION_START
				handler.onSecureStart(flds);
				break;
			case 535: // NS_SECURE_ERROR
				handler.onSecureError(flds);
				break;
			case 534: // NS_SECURE_MESSAGE
				handler.onUnexpectedMessage(flds);
				break;
			default:
				handler.onUnknownMessage(flds);
		}
	}

	public static String extractString(byte[] msg, int len) {
		return new String(msg, 8, len - 8);
	}

	public static class ParsedMessage {
		public final String str;
		public final String delimiter;
		public final int position;
		/**
		 * Shared tokenizer already advanced past the version and type, so handlers read the next
		 * fields in order.
		 */
		public final CharTokenizer reader;
		public final int msgType;
		public final String versionStr;

		public ParsedMessage(String str, String delimiter, int position, CharTokenizer reader, int msgType,String ver) {
			this.str = str;
			this.delimiter = delimiter;
			this.position = position;
			this.reader = reader;
			this.msgType = msgType;
			this.versionStr = ver;
		}

		public String getDelimiter() {
			return delimiter;
		}

		public int getPosition() {
			return position;
		}

		public CharTokenizer getReader() {
			return reader;
		}

		public String getStr() {
			return str;
		}

		@Override
		public String toString() {
			return String.format("str=%s delim=%s pos=%s msgType=%s versionStr=%s",str,delimiter,position,msgType,versionStr);
		}
	}
}
