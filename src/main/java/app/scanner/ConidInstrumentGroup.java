/*
 * Turns each instrument's integer "conid" into a string ContractDescriptor and keeps the record
 * the market-data manager returns, so conid 12345 looks up "12345". processInstruments is called
 * here rather than in the superclass, because the list exists only after field initializers run.
 */
package app.scanner;

import app.contract2.ContractDescriptor;

import control.MarketDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConidInstrumentGroup extends InstrumentGroup {
    public final List instruments = new ArrayList();

    public ConidInstrumentGroup(JSONObject jSONObject) throws JSONException {
        super(jSONObject);
        processInstruments();
    }

    @Override
    public void processInstrument(JSONObject jSONObject, MarketDataManager marketDataManager) throws JSONException {
        this.instruments.add(marketDataManager.getOrCreateRecord(new ContractDescriptor(Integer.toString(jSONObject.getInt("conid"))), null, null));
    }

    public List getInstruments() {
        return this.instruments;
    }
}
