/*
 * Builds a "CO" API message after init, adding a TRANSMIT field that carries the negation of the
 * transmit argument and an OUT_OF_RTH field carrying allowOutsideRth.
 */
package portfolio;

import fix.tag.FieldTags;

import fix.message.ApiMessage;

public class CashOrder extends ApiMessage {

    public CashOrder() {
        super("CO");
    }

    public static CashOrder create(boolean transmit, boolean allowOutsideRth) {

        CashOrder order = new CashOrder();
        order.init();

        order.addField(FieldTags.TRANSMIT.format(!transmit));
        order.addField(FieldTags.OUT_OF_RTH.format(allowOutsideRth));

        return order;
    }
}
