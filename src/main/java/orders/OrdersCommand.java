/*
 * Names the order command "orders" and builds it around a receiver with no command id; dispatching
 * comes from OrdersCommandLight.
 */
package orders;

import app.command.NamedCommand;

public class OrdersCommand extends OrdersCommandLight implements NamedCommand {
	
	public OrdersCommand (final OrderReceiver processor) {
		super(processor, null);
	}

	@Override
	public String getName() {
		return "orders";
	}

	@Override
	public String toString() {
		return "OrdersCommand[" + hashCode() + ", processor=" + getProcessor() + "]";
	}
	

}
