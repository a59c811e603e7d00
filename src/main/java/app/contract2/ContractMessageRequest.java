/*
 * Wraps a ContractRequestBuilder in an initialised "h" message. The builder writes the body each
 * time writeBody runs, reading its fields at that point.
 */
package app.contract2;

import fix.message.ApiMessage;

public abstract class ContractMessageRequest extends ApiMessage {
	public ContractMessageRequest() {
		super("h");
	}

	public static ApiMessage create(ContractRequestBuilder builder) {
		ApiMessage request = new ContractMessageRequest() {
			@Override
			public void writeBody(StringBuffer buf) {
				builder.writeTo(buf);
			}
		};
		request.init();
		return request;
	}
}
