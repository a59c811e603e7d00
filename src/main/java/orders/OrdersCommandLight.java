/*
 * Relays order replies to an OrderReceiver. Each dispatched ActionContext is wrapped in a new
 * OrderBundle and handed to onOrder, and failures go to onError.
 */
package orders;

import app.command.ApiRequest;
import app.command.CommandFlags;

import fix.message.ActionContext;

public class OrdersCommandLight extends ApiRequest implements CommandFlags {
	
	public static int commandCount = 0;
	public final OrderReceiver processor;
	public final String commandId;
	
	public OrdersCommandLight(final OrderReceiver processor, final String commandId) {
		super();
		this.processor = processor;
		this.commandId = commandId;
	}

	/**
	 * Returns the counter before incrementing it, so the first call gives "0" and the next gives
	 * "1"; the count is shared by every instance.
	 */
	public static String  nextCommandId() {
		return Integer.toString(commandCount++);
	}

	@Override
	public void failWithMessage(String message) {
		processor.onError(message);
	}

	@Override
	public void dispatch(ActionContext in2) {
		final OrderBundle eventLight = new OrderBundle(in2);
		processor.onOrder(eventLight);
	}
	
	public OrderReceiver getProcessor() {
		return processor;
	}
	
	public String getCommandId() {
		return commandId;
	}

	@Override
	public String toString() {
		return "OrdersCommandLight[" + hashCode() + ", processor=" + processor + "]";
	}


}
