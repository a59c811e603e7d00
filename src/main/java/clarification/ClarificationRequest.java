/*
 * Builds the clarification request message. create sets up the header, always adds the symbol and
 * the last timestamp, and then adds origin, security event, order type, contract descriptor and
 * time in force only when each one is set.
 */
package clarification;

import app.contract2.ContractDescriptor;
import control.SecurityEventType;
import crypto.ContractClarificationOrigin;
import fix.tag.FieldTags;
import orders.OrderType;
import orders.TimeInForce;
import text.CoreUtils;
import fix.message.ApiMessage;

public class ClarificationRequest extends ApiMessage {

    public ClarificationRequest() {
        super("cc");
    }

    public static ClarificationRequest create(String symbol,
                                              ContractClarificationOrigin origin,
                                              long lastClarificationTimestamp,
                                              SecurityEventType securityEventType,
                                              OrderType orderType,
                                              ContractDescriptor contractDescriptor,
                                              TimeInForce timeInForce) {
        ClarificationRequest request = new ClarificationRequest();
        request.initHeader();
        // The timestamp is sent even when it is 0, which is the value ClarificationCache passes
        // when it has no saved completion time.
        request.addField(FieldTags.CLARIFICATION_SYMBOL.toField(symbol)).addField(FieldTags.LAST_TIMESTAMP.toField(lastClarificationTimestamp));
        if (!CoreUtils.isEmptyObject(origin)) {
            request.addField(FieldTags.ORIGIN.toField(origin.origin()));
        }
        if (SecurityEventType.isKnown(securityEventType)) {
            request.addField(FieldTags.SECURITY_EVENT.toCodeField(securityEventType.getCode()));
        }
        // Unset fields are left out entirely rather than sent empty; ClarificationCache applies
        // the same checks for the security event, order type, descriptor and time in force when
        // building its keys.
        if (!OrderType.isUnset(orderType)) {
            request.addField(FieldTags.ORDER_TYPE.toField(orderType.getOrderType().toWireValue()));
        }
        if (!ContractDescriptor.isEmpty(contractDescriptor)) {
            request.addField(FieldTags.CONTRACT_DESCRIPTOR.toField(contractDescriptor.getDescriptor()));
        }
        if (timeInForce != null) {
            request.addField(FieldTags.TIME_IN_FORCE.toField(timeInForce.getValue()));
        }
        return request;
    }
}
