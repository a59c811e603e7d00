/*
 * Builds the outgoing rules request message, type "c", from OrderRulesParams. Fields are added
 * after init. Contract, side and an always-true send flag are always included. The preset JSON,
 * base64 flags bitmask, close flag, swap contract, order id and order type are each added only
 * when present.
 */
package orders;

import app.flags.BitMask;
import app.flags.IntFlags;
import fix.tag.FieldTags;

import org.json.JSONObject;

import text.CoreUtils;

public class OrderRequest extends fix.message.ApiMessage {
    public OrderRequest() {
        super("c");
    }

    public static OrderRequest fromParams(OrderRulesParams params) {
        OrderRequest result = new OrderRequest();
        result.init();
        result.addField(FieldTags.CONID_EX.ofText(params.getConidEx()));
        result.addField(FieldTags.SIDE.ofChar(params.getSide()));
        JSONObject preset = params.getPreset();
        if (preset != null) {
            result.addField(FieldTags.PRESET.ofText(preset.toString()));
        }
        IntFlags flags = params.getFlagsHolder();
        if (flags != null) {
            // The flags record becomes a bit mask and is sent as its base64 text.
            BitMask mask = BitMask.fromRecord(flags);
            result.addField(FieldTags.FLAGS.ofText(BitMask.toBase64(mask)));
        }
        Boolean close = params.getClosePosition();
        if (close != null) {
            // TRUE is sent as 1 and FALSE as 0. A null flag omits the field entirely.
            result.addField(FieldTags.CLOSE_POSITION.ofLong(close.booleanValue() ? 1L : 0L));
        }
        // Added unconditionally, regardless of the params.
        result.addField(FieldTags.SEND_FLAG.ofBoolean(true));

        String swap = params.getSwapConidex();
        if (CoreUtils.isNotEmpty(swap)) {
            result.addField(FieldTags.SWAP_CONIDEX.ofText(swap));
        }

        Long orderId = params.getOrderId();
        if (orderId != null) {
            result.addField(FieldTags.ORDER_ID.ofLongValue(orderId));
        }

        String type = params.getOrderType();

        if (type != null) {
            result.addField(FieldTags.ORDER_TYPE.ofText(type));
        }

        return result;
    }


    /**
     * Field values go through the message's own formatText, and the message reports fixed length.
     */
    @Override
    public String formatValue(String text) {
        return formatText(text);
    }

    @Override
    public boolean isFixedLength() {
        return true;
    }


}
