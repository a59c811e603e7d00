/*
 * Registers the OrderFields2 definitions on each handler right after the named base handler is set
 * up.
 */
package orders;

import utils.NamedDefinitionHandler;
import fix.tag.FieldTags;

public class OrderRegistration extends NamedDefinitionHandler {

	public OrderRegistration(String name, FieldTags.ActionKey actionKey ) {
		super(name, actionKey );

		OrderFields2.register(this);

	}

}
