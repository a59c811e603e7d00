/*
 * Describes one leg contract taken from a reply's field group. It holds the inherited
 * ContractDescription fields plus strike, leg conidex, company name, leg multiplier and a
 * market-data snapshot, all read once in the constructor and final afterwards.
 */
package optionchain;

import fix.tag.FieldTags;

import app.contract2.ContractDescription;
import app.contract2.SecType;

import fix.message.SettingsStore;

public class LegContractDescription extends ContractDescription {

    public final String strike;
    public final String legConidex;
    public final String companyName;
    public final String legMultiplier;
    public final LegSnapshotData snapshot;

    public LegContractDescription(SettingsStore fields) {
        super(fields);
        strike = FieldTags.STRIKE.get(fields);
        legConidex = FieldTags.LEG_CONIDEX.get(fields);
        companyName = FieldTags.COMPANY_NAME.get(fields);
        legMultiplier = FieldTags.LEG_MULTIPLIER.get(fields);
        // The snapshot reads from the same field store, so one group yields both the contract and
        // its quotes and greeks.
        snapshot = new LegSnapshotData(fields);
    }

    public String getLegConidex()     { return legConidex; }

    public String getLegMultiplier() {
       return legMultiplier;
   }

    public LegSnapshotData getSnapshot() {
        return snapshot;
    }

    public String getStrike()         { return strike;  }

    @Override
    public String toString() {
        // Each part is printed only when present: conid only when positive, and secType only when
        // SecType.isInAllowedList accepts it. The description1 and description2 labels stand for
        // getDescription and getListingExchange.
        return "LegContractDescription[" +
                (legConidex != null ? "legConidex=" + legConidex : "")+
                (companyName != null ? ", companyName=" + companyName : "")+
                (strike != null ? ", strike=" + strike : "")+
                (legMultiplier != null ? ", legMultiplier=" + legMultiplier : "")+
                (getConid() > 0 ? ", conid=" + getConid() : "")+
                (getDescription() != null ? ", description1=" + getDescription() : "")+
                (getListingExchange() != null ? ", description2=" + getListingExchange() : "")+
                (getListingExchangeCode() != null ? ", listingExchange=" + getListingExchangeCode() : "")+
                (getMarketDataAvailability() != null ? ", marketDataAvailability=" + getMarketDataAvailability() : "")+
                (getSecType() != null && SecType.isInAllowedList(getSecType()) ? ", secType=" + getSecType().toString() : "")+
                (getSymbol() != null ? ", symbol=" + getSymbol() : "") +
                "]";
    }
}
