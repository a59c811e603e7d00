/*
 * Wraps a JSON instrument group. The constructor stores it and reads the required "total", and
 * @SneakyThrows lets a missing total escape undeclared. processInstruments gets the live
 * market-data manager once and passes it, with each "instruments" element in order, to the
 * subclass. Subclasses call processInstruments after their own fields exist.
 */
package app.scanner;

import control.Control;
import control.MarketDataManager;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InstrumentGroup {
    public JSONObject json;
    public final int total;

    @SneakyThrows
    public InstrumentGroup(JSONObject jSONObject) {
        this.json = jSONObject;
        this.total = this.json.getInt("total");
    }

    public void processInstruments() throws JSONException {
        MarketDataManager ensureLiveRecords = Control.getInstance().ensureLiveRecords();
        JSONArray jSONArray = this.json.getJSONArray("instruments");
        for (int i = 0; i < jSONArray.length(); i++) {
            processInstrument(jSONArray.getJSONObject(i), ensureLiveRecords);
        }
    }

    public abstract void processInstrument(JSONObject jSONObject, MarketDataManager marketDataManager) throws JSONException;
}
