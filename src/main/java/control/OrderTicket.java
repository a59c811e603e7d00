/*
 * Base for order tickets that wrap an AccountState descriptor built by the subclass and forward
 * most contract, account and order accessors to it. It keeps three message snapshots. base
 * accumulates merged updates, tags is a copy of base taken when an update changes something, and
 * override merges updates onto its own earlier content. The value getters read these snapshots and
 * fall back to the descriptor's text for empty fields. reset clears local state and passes the
 * clear-all choice on to the descriptor.
 */
package control;

import text.CoreUtils;
import text.Logger;

import utils.BaseLogger;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import instruments.InstrumentDetails;

import app.strings.UiStrings;

import app.study.StudyCapabilities;

import fix.message.ApiMessage;

public abstract class OrderTicket implements ProviderSource {

    public final Logger log;

    public final AccountState descriptor;
    public String customValue;
    /**
     * Set back to 0 by reset.
     */
    public int priority;
    /**
     * base is merged in place, while tags and override are replaced with fully built copies rather
     * than changed in place.
     */
    public volatile ApiMessage base = new ApiMessage("i");
    public volatile ApiMessage tags = new ApiMessage("i");
    public volatile ApiMessage override = new ApiMessage("i");
    public final String name;

    public OrderTicket(ContractDescriptor security, String name) {
        this.name = name;
        // createDescriptor and getKey run from this constructor, before the subclass's own field
        // initializers, so their implementations must not rely on subclass fields.
        this.descriptor = createDescriptor(security);
        this.log = new BaseLogger(getKey());
    }


    /**
     * Called once from the constructor; the result becomes the final descriptor.
     */
    public abstract AccountState createDescriptor(ContractDescriptor security);

    public abstract String getKey();

    public String getSymbol() {
        return descriptor.getSymbol();
    }

    public String getExchange() {
        return descriptor.getExchange();
    }

    public String getOverrideValue(int index) {
        // Example: an empty override at index 7 reads descriptor.describeIndex(7) instead.
        String value = override.getString(index);
        return CoreUtils.isEmpty(value) ? descriptor.describeIndex(index) : value;
    }

    public String getTagValue(int index) {
        final String result = tags.getString(index);
        return (CoreUtils.isEmpty(result) ? descriptor.describeIndex(index) : result);
    }

    public boolean isShortSale() {
        InstrumentDetails position = getPositionDetails();
        // The ticket is short when the descriptor's side is "-", or when a position exists whose
        // sign is "-".
        return CoreUtils.stringsEqual("-", descriptor.getSide()) || position != null && CoreUtils.stringsEqual("-", position.getSign());
    }

    public StudyCapabilities getInstrument() {
        return descriptor.getInstrument();
    }

    public String getSecType() {
        return descriptor.getSecType();
    }

    public InstrumentDetails getSecurity() {
        return descriptor.getSecurity();
    }

    public boolean isReady() {
        return descriptor.isReady();
    }

    public String getCurrency() {
        return descriptor.getCurrency();
    }

    public String getMultiplier() {
        return descriptor.getMultiplier();
    }

    public String getContractMonth() {
        return descriptor.getContractMonth();
    }

    public String getTradingClass() {
        return descriptor.getTradingClass();
    }

    public void setDisplayName(final String name) {
        descriptor.setDisplayName(name);
    }

    public void applyUpdates(ApiMessage b, MarketDataChanges changes) {
        // changes is read after the merge, so it must be non-null. When it is empty, tags and
        // override keep their earlier objects.
        base.mergeFiltered(b, false, changes);
        if (!changes.isEmpty()) {
            tags = new ApiMessage(base);
            // The override is merged onto a copy, which is swapped in only when the merge is done.
            ApiMessage mergedOverride = new ApiMessage(override);
            mergedOverride.mergeFiltered(b, false, null);
            override = mergedOverride;
        }
    }

    public void setOrderId(final Long orderId) {
        descriptor.setOrderId(orderId);
    }

    public Boolean getOverrideFlag() {
        // Always null here.
        return null;
    }

    public void setAccount(final String account) {
        descriptor.setAccount(account);
    }


    public String getFinancialAdvisor() {
        return descriptor.getFinancialAdvisor();
    }

    public String getName() {
        return name;
    }

    public void setAllocation(final String alloc) {
        descriptor.setAllocation(alloc);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * When the SecType flag is set, every ticket reports CRYPTO whatever its descriptor says.
     */
    public String getPortfolio() {
        return SecType.isFlagSet() ? SecType.CRYPTO.getCode() : descriptor.getPortfolio();
    }

    public SecType getOrderType() {
        // Follows the same CRYPTO rule as getPortfolio.
        return SecType.isFlagSet() ? SecType.CRYPTO : descriptor.getOrderType();
    }

    public void setCustomValue(final String customValue) {
        this.customValue = customValue;
    }

    public ContractDescriptor getDescriptorInfo() {
        return descriptor.getDescriptorInfo();
    }

    // The contract accessors that need only the descriptor (callers hold the ticket as OrderTicket).

    public ContractDescriptor getContractDescriptor() {
        // The descriptor's account field holds the ContractDescriptor that the conid methods below
        // read.
        return descriptor.account;
    }

    /** "conid@exchange" of the contract as requested. */
    public String getConidEx() {
        return descriptor.account.getDescriptor();
    }

    /**
     * This and the next two methods all return getConidEx.
     */
    public String getConidExchange() {
        return getConidEx();
    }

    public String conidExchange() {
        return getConidEx();
    }

    public String getStreamKey() {
        return getConidEx();
    }

    /** The contract's conid as text. */
    public String conid() {
        return String.valueOf(descriptor.account.getConId());
    }

    public String getContractKey() {
        return getKey();
    }

    public String symbol() {
        return getSymbol();
    }

    public String secType() {
        return getSecType();
    }

    public boolean isActive() {
        return descriptor.isActive();
    }

    public boolean isFlagged() {
        return descriptor.isFlagged();
    }

    public String getSide() {
        return descriptor.getSide();
    }

    public String getVariation() {
        return descriptor.getVariation();
    }

    public String getTimeInForce() {
        return descriptor.getTimeInForce();
    }

    public String getValue() {
        // A ready ticket with no custom value gives the default name. Otherwise customValue is
        // returned, null included, so a ticket that is not ready and has none set gives null.
        return isReady() && CoreUtils.isEmpty(customValue) ? UiStrings.get(UiStrings.DEFAULT_NAME) : customValue;
    }

    public String getNote() {
        return descriptor.getNote();
    }

    public void setNote(final String reqId) {
        descriptor.setNote(reqId);
    }

    public String getOcaGroup() {
        return descriptor.getOcaGroup();
    }

    public void setAttachedOrder(final String attachedOrder) {
        descriptor.setAttachedOrder(attachedOrder);
    }

    public String getAlgoStrategy() {
        return descriptor.getAlgoStrategy();
    }

    public void setStatusText(final String statusText) {
        descriptor.setStatusText(statusText);
    }

    public String getClientId() {
        return descriptor.getClientId();
    }

    public String getAttachedOrder() {
        return descriptor.getAttachedOrder();
    }

    public String getConditionList() {
        return descriptor.getConditionList();
    }

    public void reset(boolean clearAll) {
        customValue = null;
        priority = 0;
        base = new ApiMessage("i");
        tags = new ApiMessage("i");
        // A partial reset keeps the override; only clearAll drops it, and the same flag goes to
        // the descriptor.
        if (clearAll) override = new ApiMessage("i");
        descriptor.reset(clearAll);
    }

    public MarketDataChanges getRequestState() {
        return descriptor.getRequestState();
    }

    public String getStatus() {
        return descriptor.getStatus();
    }

    public void setPosition(final InstrumentDetails security) {
        descriptor.setPosition(security);
    }

    public InstrumentDetails getPositionDetails() {
        return descriptor.getPositionDetails();
    }
}
