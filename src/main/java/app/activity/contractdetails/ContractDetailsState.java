/*
 * Gathers what a contract details screen derives from its launch bundle: the parsed launch
 * arguments, the launched quote's description, and a Record taken either from the bundle or from
 * Control's live records. Construction fills in missing contract details, restrictions and chart
 * periods on that record. Later calls read display text, combo-leg readiness and trading
 * eligibility from it. attachChart shares one RecordHolder with the details subscription, and
 * saveRecord writes the record back into the launch quote item.
 */
package app.activity.contractdetails;

import android.content.Intent;
import android.os.Bundle;

import control.Record;

import text.CoreUtils;

import app.activity.contractdetails2.ContractDetailsActivity2;
import app.activity.contractdetails2.ContractDetailsSubscription;
import app.client.Client;
import app.contract.state.ContractSelectedParcelable;
import app.contract2.ContractDescription2;
import app.contract2.ContractDetails;
import app.contract2.ContractDetailsOpener;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.records.RecordHolder;
import records.RecordHolderListener;
import app.shared.util.BaseUIUtil;

public class ContractDetailsState
{
    /** Argument passed to the activity */
    public final ContractSelectedParcelable launchArgs;
    public final ContractDescription2 instrumentInfo;
    public final Record record;
    /** restrictions for this record */
    public SecType restrictions;
    /**
     * Set last in the constructor to record.isEventContract(); it does not keep the fromCache
     * argument that chose the record's source.
     */
    public boolean fromCache;

    /**
     * One shared set of requested market data fields, held as flags for every state.
     */
    public static final IntFlags requestedFields = new IntFlags(
            MarketDataField.FieldId18,
            MarketDataField.FieldId0,
            MarketDataField.FieldId1,
            MarketDataField.FieldId2,
            MarketDataField.FieldId3,
            MarketDataField.FieldId4,
            MarketDataField.FieldId5,
            MarketDataField.FieldId6,
            MarketDataField.FieldId8,
            MarketDataField.FieldId9,
            MarketDataField.FieldId100,
            MarketDataField.FieldId93,
            MarketDataField.FieldId184,
            MarketDataField.FieldId185,
            MarketDataField.FieldIdAlias0,
            MarketDataField.FieldId19,
            MarketDataField.FieldId14,
            MarketDataField.FieldId23,
            MarketDataField.FieldId590,
            MarketDataField.FieldId48,
            MarketDataField.FieldId46,
            MarketDataField.FieldId15,
            MarketDataField.FieldId16,
            MarketDataField.FieldId51,
            MarketDataField.FieldId249,
            MarketDataField.FieldId579,
            MarketDataField.FieldId453,
            MarketDataField.FieldId56,
            MarketDataField.FieldId72,
            MarketDataField.FieldId478,
            MarketDataField.FieldId565,
            MarketDataField.FieldId578,
            MarketDataField.FieldId164,
            MarketDataField.FieldId163,
            MarketDataField.FieldId161);
    /**
     * Null until attachChart assigns it; never replaced afterward.
     */
    public RecordHolder holder;

    public ContractDetailsState(Intent intent)
    {
        this(intent.getExtras());
    }

    public ContractDetailsState(Bundle bundle)
    {
        this(bundle, ContractDetailsOpener.isEnabled());
    }

    public ContractDetailsState(Bundle bundle, boolean fromCache)
    {
        launchArgs = ContractSelectedParcelable.fromBundleNonNull(bundle);
        instrumentInfo = launchArgs.getQuote();

        // Either source must yield a non-null record, since the next step dereferences it.
        record = fromCache
                ? launchArgs.getRecord()
                : control.Control.getInstance()
                .getRecord(launchArgs.getConidEx());

        // Builds minimal details from the launch quote's symbol, exchange and sec type, with the
        // other arguments null, so later getContractDetails calls see a non-null object.
        if (record.getContractDetails() == null)
        {
            record.setContractDetails(new ContractDetails(null, instrumentInfo.getSymbol(), null, instrumentInfo.getExchange(), instrumentInfo.getSecType(), null));
        }

        // Derived from the record's sec type code; setRestrictions may replace it later.
        this.restrictions = SecType.fromCode(record.getSecType());
        String availablePeriods = bundle.getString("sab.gt.contractdetails.availableChartPeriods");

        // The periods the launcher passed (if any) are stored on the record.
        if (CoreUtils.isNotBlank(availablePeriods))
        {
            record.setAvailableChartPeriods(availablePeriods);
        }
        this.fromCache = record.isEventContract();
    }

    public ContractDescription2 getContractInfo()
    {
        return instrumentInfo;
    }

    /** The symbol the option chain of this contract shows its underlying under (OptionsParams.forContract). */
    public String getOptionsArgs() {
        return instrumentInfo != null ? instrumentInfo.getSymbol() : null;
    }

    public ContractSelectedParcelable getLaunchArgs()
    {
        return launchArgs;
    }

    /**
     * Falls back to the launch quote's symbol when the record has no details or their display name
     * is null.
     */
    public String getDisplayName()
    {
        ContractDetails contractDetails = record.getContractDetails();
        String displayName = (contractDetails != null) ? contractDetails.getDisplayName() : null;
        return (displayName != null) ? displayName : launchArgs.getQuote().getSymbol();
    }

    /**
     * A blank record description falls back to the launch quote's long description, or to an empty
     * string without a launch quote. The result is combined with the display name and the record's
     * descriptor, exchange, expiry, currency and event flag.
     */
    public CharSequence buildSummary()
    {
        String secType = record.getSecType();
        String displayName = BaseUIUtil.getDescription(record.getDescription(), secType);
        if (CoreUtils.isEmpty(displayName))
        {
            // description is still empty, so fall back to the description of the launch contract
            ContractDescription2 contract = (launchArgs != null) ? launchArgs.getQuote() : null;
            displayName = (contract != null) ? BaseUIUtil.getLongDescription(contract) : "";
        }
        return ContractDescription2.buildDescription(
                record.getContractDescriptor(),
                secType,
                getDisplayName(),
                displayName,
                record.getExchange(),
                record.getExpiry(),
                record.getCurrency(),
                record.isEventContract());
    }

    /**
     * A holder already on this state or on the subscription is reused, and urlLogic is then
     * ignored; only when neither has one is a new holder bound to urlLogic and stored on the
     * subscription.
     */
    public void attachChart(ContractDetailsSubscription sub, RecordHolderListener urlLogic)
    {
        if (holder == null)
        {
            holder = sub.getData();
            if (holder == null)
            {
                holder = new RecordHolder();
                holder.bind(urlLogic);
                sub.setData(holder);
            }
        }
    }

    /**
     * True exactly when the restrictions are the bag instance; a null restrictions value throws
     * NullPointerException.
     */
    public boolean hasRestrictions()
    {
        return getRestrictions().isBagInstance();
    }

    /** A combo (BAG) record can be traded once its legs are loaded; any other record counts as loaded. */
    public boolean isComboLoaded()
    {
        if (!hasRestrictions()) {
            return true;
        }
        // A null record, or a null or empty leg list, counts as not loaded.
        java.util.List<Record> legs = getRecord() != null ? getRecord().getLegs() : null;
        return legs != null && !legs.isEmpty();
    }

    public boolean isFromCache()
    {
        return fromCache;
    }

    public Record getRecord()
    {
        return record;
    }

    public SecType getRestrictions()
    {
        return restrictions;
    }

    /**
     * Overrides stored restrictions with the supplied ones.
     */
    public void setRestrictions(SecType restrictions)
    {
        this.restrictions = restrictions;
    }

    /**
     * True only while Client's session is not live and the restrictions allow this record; for
     * example, a live session gives false whatever the restrictions.
     */
    public boolean canTrade()
    {
        return (!isTradingSessionOpen() && getRestrictions().isAllowedFor(getRecord()));
    }

    /**
     * Needs both the bonds feature enabled in the cache manager and a sec type code matching BOND.
     */
    public static boolean isEligibleSymbol(String secType)
    {
        return ContractDetailsActivity2.control().getCacheManager().isBondsEnabled() && SecType.BOND.matchesCode(secType);
    }

    public static boolean isTradingSessionOpen()
    {
        return getTradingSession().isLiveSession();
    }

    public static Client getTradingSession()
    {
        return Client.getInstance();
    }

    public void saveRecord()
    {
        launchArgs.getQuoteItem().updateFromRecord(record);
    }
}
