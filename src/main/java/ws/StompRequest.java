package ws;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import text.Logger;

/**
 * A frame sent on the web-socket connection, STOMP-like: the command line, "name:value" header
 * lines, an empty line, the body and a NUL. The service a frame is for travels in "x-target"; a
 * request's id travels in "id", and the replies carry it back in "subscription".
 */
public abstract class StompRequest {

	public enum RequestType {
		CONNECT("CONNECT"), SEND("SEND");

		public final String name;

		RequestType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public final RequestType requestType;
	public final String target;

	protected StompRequest(RequestType requestType, String target) {
		this.requestType = requestType;
		this.target = target;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	/** The service the frame is for. */
	public String getTarget() {
		return target;
	}

	/** The frame's headers, in order. */
	public Map<String, String> headers() {
		Map<String, String> headers = new LinkedHashMap<>();
		if (target != null)
			headers.put("x-target", target);
		return headers;
	}

	public String body() {
		return "";
	}

	public String toFrame() {
		StringBuilder sb = new StringBuilder(requestType.getName()).append('\n');
		for (Map.Entry<String, String> header : headers().entrySet())
			sb.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		return sb.append('\n').append(body()).append('\u0000').toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + headers();
	}

	/** Opens the named service on the connection. */
	public static class ConnectRequest extends StompRequest {
		public ConnectRequest(String target) {
			super(RequestType.CONNECT, target);
		}
	}

	/** A request to a service: its id, the account, the destination path and the body. */
	public static class SendRequest extends StompRequest {
		public final String requestId;
		public final String accountId;
		public final String destination;
		public final String content;

		public SendRequest(String requestId, String accountId, String destination, String target, String content) {
			super(RequestType.SEND, target);
			this.requestId = requestId;
			this.accountId = accountId;
			this.destination = destination;
			this.content = content;
		}

		/**
		 * A request a web app sends as JSON: {"id", "account", "destination", "target", "body"}
		 * (body may be a JSON object); null when the text is not such JSON.
		 */
		public static SendRequest parse(String payload, Logger logger) {
			try {
				JSONObject json = new JSONObject(payload);
				Object body = json.opt("body");
				return new SendRequest(json.optString("id", null), json.optString("account", null),
						json.optString("destination", null), json.optString("target", null), body != null ? body.toString() : null);
			} catch (JSONException | NullPointerException e) {
				logger.err("StompRequest.SendRequest.parse failed: " + e);
				return null;
			}
		}

		public String getRequestId() {
			return requestId;
		}

		public String getAccountId() {
			return accountId;
		}

		public String getDestination() {
			return destination;
		}

		public String getContent() {
			return content;
		}

		@Override
		public Map<String, String> headers() {
			Map<String, String> headers = super.headers();
			if (destination != null)
				headers.put("destination", destination);
			if (requestId != null)
				headers.put("id", requestId);
			if (accountId != null)
				headers.put("x-account", accountId);
			return headers;
		}

		@Override
		public String body() {
			return content != null ? content : "";
		}
	}
}
