/*
 * One scanner result row, built on OrderTicket. applyValues copies the fields of the first row
 * message. applyChanges applies later updates: it records each old and new value in a
 * MarketDataChanges and then notifies the listener. Both methods overwrite only the fields whose
 * tag is present, so a message that lacks a tag keeps the earlier value.
 */
package app.rules;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.flags.MarketDataField;
import control.AccountState;
import control.MarketDataChanges;
import control.OrderTicket;
import fix.tag.FieldTags;
import fix.message.ApiMessage;

public class ScannerRecord extends OrderTicket {
    public String conId;
    public String name;
    public RecordListener listener;
    public String token;
    public String dataLabel;
    public String localSymbol;
    /**
     * Four description slots, filled by index from DESCRIPTION1 to DESCRIPTION4.
     */
    public final String[] descriptions = new String[4];

    public ScannerRecord(ContractDescriptor descriptor, String attachedOrder) {
        super(descriptor, attachedOrder);
    }

    /**
     * Creates the account state for the provided descriptor.
     */
    @Override
    public AccountState createDescriptor(ContractDescriptor descriptor) {
        return new AccountState(descriptor);
    }

    @Override
    public String getKey() {
        // Identifies the record by its attached order, which ScannerManager.load sets from ROW_ID.
        return "ScannerRecord with conidEx '" + getAttachedOrder() + "'";
    }

    /**
     * Each tag that is present is logged with its MarketDataField id and its previous value before
     * the field is set. The listener is called once at the end, even when no tag was present.
     * Symbol, exchange, notes, account and descriptions are not handled here; they change only
     * through applyValues.
     */
    public void applyChanges(ApiMessage message, MarketDataChanges changes) {
        String value = FieldTags.CUSTOM_VALUE.getString(message);
        if (value != null) {
            changes.addChange(FieldTags.CUSTOM_VALUE.getId(), MarketDataField.FieldId0, getValue(), value);
            setCustomValue(value);
        }
        Integer priority = FieldTags.PRIORITY.getInteger(message);
        if (priority != null) {
            changes.addChange(FieldTags.PRIORITY.getId(), MarketDataField.FieldId59, getPriority(), priority);
            setPriority(priority);
        }
        String conId = FieldTags.CON_ID.getString(message);
        if (conId != null) {
            changes.addChange(FieldTags.CON_ID.getId(), MarketDataField.FieldId4, this.conId, conId);
            this.conId = conId;
        }
        value = FieldTags.NAME.getString(message);
        if (value != null) {
            changes.addChange(FieldTags.NAME.getId(), MarketDataField.FieldId6, this.name, value);
            this.name = value;
        }
        value = FieldTags.DISPLAY_NAME.getString(message);
        if (value != null) {
            // For DISPLAY_NAME, the old value recorded is the trading class.
            changes.addChange(FieldTags.DISPLAY_NAME.getId(), MarketDataField.FieldIdAlias0, getTradingClass(), value);
            setDisplayName(value);
        }
        value = FieldTags.TOKEN.getString(message);
        if (value != null) {
            changes.addChange(FieldTags.TOKEN.getId(), MarketDataField.FieldId27, token, value);
            token = value;
        }
        Long orderId = FieldTags.ORDER_ID.getLong(message);
        if (orderId != null) {
            // No previous order id is read, so null is recorded as the old value.
            changes.addChange(FieldTags.ORDER_ID.getId(), MarketDataField.FieldId48, null, orderId);
            setOrderId(orderId);
        }

        value = FieldTags.OCA_GROUP.getString(message);
        if (value != null) {
            changes.addChange(FieldTags.OCA_GROUP.getId(), MarketDataField.FieldId50, getOcaGroup(), value);
            setOcaGroup(value);
        }
        if (this.listener != null)
            this.listener.onRecord(this);
    }

    public void applyValues(ApiMessage message) {
        String token = FieldTags.TOKEN.getString(message);
        if (token != null)
            this.token = token;
        String value = FieldTags.SYMBOL.getString(message);
        if (value != null)
            getSecurity().setSymbol(value);
        value = FieldTags.EXCHANGE.getString(message);
        if (value != null)
            getSecurity().setExchange(value);
        value = FieldTags.SECURITY_NOTE.getString(message);
        if (value != null)
            getSecurity().setNote(value);
        value = FieldTags.STATUS_TEXT.getString(message);
        if (value != null)
            setStatusText(value);
        value = FieldTags.NOTE.getString(message);
        if (value != null)
            setNote(value);
        value = FieldTags.ALLOCATION.getString(message);
        if (value != null)
            setAllocation(value);
        value = FieldTags.ACCOUNT.getString(message);
        // ACCOUNT sets both the security's region and the account.
        if (value != null) {
            getSecurity().setRegion(value);
            setAccount(value);
        }
        value = FieldTags.CUSTOM_VALUE.getString(message);
        if (value != null)
            setCustomValue(value);

        value = FieldTags.OCA_GROUP.getString(message);
        if (value != null)
            setOcaGroup(value);

        String conId = FieldTags.CON_ID.getString(message);
        if (conId != null)
            this.conId = conId;
        value = FieldTags.NAME.getString(message);
        if (value != null)
            this.name = value;
        Long orderId = FieldTags.ORDER_ID.getLong(message);
        if (orderId != null)
            setOrderId(orderId);
        value = FieldTags.DATA_LABEL.getString(message);
        if (value != null)
            this.dataLabel = value;
        value = FieldTags.LOCAL_SYMBOL.getString(message);
        if (value != null)
            this.localSymbol = value;
        // Each slot is replaced only when its tag is present. For example, a message with only
        // DESCRIPTION2 leaves slots 0, 2 and 3 as they were.
        String[] fields = {FieldTags.DESCRIPTION1.getString(message), FieldTags.DESCRIPTION2.getString(message),
                FieldTags.DESCRIPTION3.getString(message), FieldTags.DESCRIPTION4.getString(message)};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null)
                descriptions[i] = fields[i];
        }
    }

    /**
     * The row's contract as the scanner sent it: the first description, the symbol, the name (company)
     * and the exchange; the display name is the trading class.
     */
    public ContractDetails getContractDetails() {
        return new ContractDetails(descriptions[0], getSecurity().getSymbol(), name, getSecurity().getExchange(),
                getTradingClass(), null);
    }

    public String getDataLabel() {
        return dataLabel;
    }

    public String getLocalSymbol() {
        return localSymbol;
    }

    public String getDescription1() {
        return descriptions[0];
    }

    public String getDescription2() {
        return descriptions[1];
    }

    public String getDescription3() {
        return descriptions[2];
    }

    public String getDescription4() {
        return descriptions[3];
    }

    /** The row's OCA group as the scanner sent it (OCA_GROUP); before that, the contract state's. */
    public String ocaGroup;

    @Override
    public String getOcaGroup() {
        return ocaGroup != null ? ocaGroup : super.getOcaGroup();
    }

    public void setOcaGroup(String ocaGroup) {
        this.ocaGroup = ocaGroup;
    }

    /**
     * Only one listener is held: setting another replaces it, and null stops notifications.
     */
    public void setListener(RecordListener recordListener) {
        this.listener = recordListener;
    }

    public String getToken() {
        return this.token;
    }
}
