/*
 * A table row backed by a QuotePersistentItem and, once set, an OrderTicket. It derives login and
 * description text from the source, choosing fields by security type, by whether the contract has
 * legs, and by duo mode. The expander flag depends on the build type and the ticket's override
 * flag. Display info and, in duo mode, the login name are cached after first use.
 */
package app.tablemodel;

import control.AllowedFeatures;
import control.Control;
import control.OrderTicket;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.requests.AccountRequest;
import app.watchlist.QuotePersistentItem;

import text.CoreUtils;

public abstract class LoginListItem extends BaseListItem implements RecordProvider {

    /**
     * Filled only by getLoginName in duo mode, and no shown code clears it, so a later change to
     * the source does not reach the login name.
     */
    public String cachedLogin;
    /**
     * Built lazily by getDisplayInfo and, once set, returned unchanged.
     */
    public AccountRequest displayInfo;
    public final QuotePersistentItem dataSource;
    public OrderTicket controlRecord;

    public LoginListItem(QuotePersistentItem dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * True for stock, forex, index and crypto codes. Futures count only outside duo mode.
     */
    public static boolean isReservedName(String secType) {
        return SecType.STOCK.matchesCode(secType) ||
                (SecType.FUTURES.matchesCode(secType) && !Control.getInstance().getCacheManager().isDuoMode())
                || SecType.FOREX.matchesCode(secType)
                || SecType.INDEX.matchesCode(secType)
                || SecType.CRYPTO.matchesCode(secType);
    }

    @Override
    public boolean hasExpander() {
        // Stays false when no control record has been set, even outside internal builds.
        boolean hasExpander = false;

        // Internal builds never have an expander; otherwise the record's override flag decides,
        // falling back to the base rule when the flag is null.
        if (!AllowedFeatures.isInternalBuild() && controlRecord != null) {
            Boolean isExternalRecord = controlRecord.getOverrideFlag();

            // An override flag of true gives no expander and false gives one. Null falls back to
            // ListItem's rule, which is true unless the item has legs.
            hasExpander = isExternalRecord == null ? super.hasExpander() : !isExternalRecord;
        }

        return hasExpander;
    }

    @Override
    public AccountRequest getDisplayInfo() {
        if (displayInfo != null) {
            return displayInfo;
        }

        QuotePersistentItem source = getSource();
        // Without a source or a sec type, null is returned and the build is tried again on the
        // next call.
        if (source != null && source.hasSecType()) {
            OrderTicket controlRecord = record();
            // With no control record yet, the request is built with a null instrument, and that
            // stays cached after a record arrives.
            displayInfo = new AccountRequest(controlRecord != null ? controlRecord.getInstrument() : null, source.getSecType());
        }

        return displayInfo;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Order of choice: legs give description3, reserved types give null, then the cached name,
     * then description2 or else description1. The source must be non-null because its sec type is
     * read first.
     */
    public String getLoginName() {
        String secType = dataSource.getSecType();
        if (hasLegs()) {
            return dataSource.getDescription3();
        }

        if (isReservedName(secType)) {
            return null;
        }

        if (!CoreUtils.isEmpty(cachedLogin)) {
            return cachedLogin;
        }

        String result = dataSource.getDescription2();
        if (CoreUtils.isEmpty(result)) {
            result = dataSource.getDescription1();
        }

        // An empty description is returned as it is and skips the region suffix.
        if (CoreUtils.isEmpty(result)) {
            return result;
        }

        String duoRegion = dataSource.buildDisplayName(false);
        // In duo mode, for example, description2 "ABC" with region "EU" becomes "ABC@EU", and a
        // name already ending in "EU" is kept. Only this path fills the cache.
        if (!CoreUtils.isEmpty(duoRegion) && Control.getInstance().getCacheManager().isDuoMode()) {
            if (!result.endsWith(duoRegion)) {
                result = result + "@" + duoRegion;
            }
            cachedLogin = result;
        }

        return result;
    }

    public String getSourceTitle() {
        return dataSource.getPrimaryLabel();
    }

    public String getSourceValue(boolean shortName) {
        return dataSource.buildPrimaryLabel(shortName);
    }

    public QuotePersistentItem getSource() {
        return dataSource;
    }

    public void setControlRecord(OrderTicket controlRecord) {
        this.controlRecord = controlRecord;
    }

    public boolean hasSource() {
        return getSource() != null;
    }

    @Override
    public OrderTicket record() {
        return controlRecord;
    }

    @Override
    public boolean hasLegs() {
        // Guards against a null source, unlike the other getters, which read the source directly.
        ContractDescriptor conIdEx = dataSource != null? dataSource.getConIdEx(): null;
        return conIdEx != null && conIdEx.hasLegs();
    }

    @Override
    public OrderTicket getControlRecord() {
        return controlRecord;
    }

    /**
     * Same field choice as getLoginName, except reserved types give the category instead of null,
     * and there is no region suffix or cache.
     */
    public String getDescription() {
        String secType = dataSource.getSecType();
        if (hasLegs()) {
            return dataSource.getDescription3();
        }

        String result;
        if (isReservedName(secType)) {
            result = dataSource.getCategory();
        } else {
            result = dataSource.getDescription2();
            if (!CoreUtils.isNotEmpty(result)) {
                result = dataSource.getDescription1();
            }
        }

        return result;
    }
}
