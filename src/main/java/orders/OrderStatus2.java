/*
 * Order status message with two forms. One constructor builds an outgoing request, which create
 * fills with a status mode and an order id. The other copies a reply's mode, contract id and order
 * id out of its settings store. isCancelled and hasConid test the held fields, and value returns
 * the raw field for the given tag.
 */
package orders;

import fix.tag.FieldTags;

import text.CoreUtils;

import fix.message.ActionContext;

import fix.message.ApiMessage;

import fix.message.SettingsStore;

public class OrderStatus2 extends ApiMessage {
    public OrderStatus2() {
        super("m");
    }

    public OrderStatus2(ActionContext data) {
        super("?");

        SettingsStore sst = data.getStore();
        FieldTags.StringField field = FieldTags.STATUS_MODE;
        String mode = field.read(sst);
        addTag(field.tag(mode));

        field = FieldTags.CON_ID;
        String conid = field.read(sst);
        addTag(field.tag(conid));

        FieldTags.LongField order_id = FieldTags.ORDER_ID;
        addTag(order_id.longTag(order_id.read(sst)));
    }

    public static OrderStatus2 create(Long orderId, boolean simulation, long uniqueId) {
        OrderStatus2 os = new OrderStatus2();
        os.setUniqueId(uniqueId);
        os.initRequest();
        // Mode is "S" when simulation is set and "Q" otherwise; a mode of "C" is what isCancelled
        // reports as cancelled.
        os.addTag(FieldTags.STATUS_MODE.tag(simulation ? "S" : "Q"));
        os.addTag(FieldTags.ORDER_ID.longTag(orderId));
        return os;
    }

    public boolean hasConid() {
        return CoreUtils.isNotEmpty(FieldTags.CONID.getString(this));
    }

    public boolean isCancelled() {
        return CoreUtils.stringsEqual(FieldTags.STATUS_MODE.getString(this), "C");
    }

    @Override
    public String value(String ordStatusTag) {
        return getField(ordStatusTag);
    }

    @Override
    public boolean isOrderMessage() {
        return true;
    }
}
