/*
 * Holds shared MessageField keys for reading expiries, contracts and strategy descriptions from
 * messages. Each key pairs a field name with the type of value read.
 */
package app.orderfields;

import app.message.MessageField;

/** Collection of {@link MessageField} keys. */
abstract public class OrderFieldKeys {
    /**
     * Array keys read lists of entries, while the long, string and boolean keys read single
     * values.
     */
    public static final MessageField.ArrayField expiriesKey= new MessageField.ArrayField("expiries");
    public static final MessageField.LongField expiryKey= new MessageField.LongField("expiry");
    public static final MessageField.ArrayField backKey = new MessageField.ArrayField("back");
    /**
     * Uses the same "expiry" field name as expiryKey.
     */
    public static final MessageField.LongField expiryFallbackKey = new MessageField.LongField("expiry");
    public static final MessageField.ArrayField contractsKey = new MessageField.ArrayField("contracts");
    public static final MessageField.StringField descKey = new MessageField.StringField("desc");
    public static final MessageField.StringField conidKey = new MessageField.StringField("conid");
    public static final MessageField.BooleanField regularKey = new MessageField.BooleanField("regular");

    public static final MessageField.StringField rdescKey = new MessageField.StringField("rdesc");
    public static final MessageField.StringField ldescKey = new MessageField.StringField("ldesc");
    public static final MessageField.StringField strategyKey = new MessageField.StringField("strategy");
}
