package utils;

import fix.message.ApiMessage;

/**
 * The kept state of one order (or alert) in an order list model: its key and its last message
 * (RecordBase is the state the models keep).
 */
public interface OrderState {

    Object getKey();

    ApiMessage getMessage();
}
