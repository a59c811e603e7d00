/*
 * Turns a factor snapshot JSON result into a list of InstrumentScore entries. The constructor
 * passes the JSON to the InstrumentGroup superclass and then calls processInstruments. Each
 * instrument object handed to the processInstrument override is read for its conid, overall score
 * and factor score array, and the result is appended to factorSnapshots.
 */
package app.scanner;

import control.MarketDataManager;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.InstrumentScore;

import app.contract2.ContractDescriptor;

public class FactorSnapshot extends InstrumentGroup {
    public final List<InstrumentScore> factorSnapshots = new ArrayList<>();

    public FactorSnapshot(JSONObject resultObject) throws JSONException {
        super(resultObject);
        // Field initializers run after super returns, so factorSnapshots already exists when
        // processing starts here.
        processInstruments();
    }

    @Override
    public void processInstrument(JSONObject jsnInstr, MarketDataManager mdManager) throws JSONException {
        int conid = jsnInstr.getInt("conid");
        // The conid is turned into a string descriptor, so the market data manager looks up or
        // creates one record per instrument.
        Record record = mdManager.getOrCreateRecord(new ContractDescriptor(Integer.toString(conid)), null, null);
        Double score = jsnInstr.getDouble("score");
        List<Double> factorScores = new ArrayList<>();
        JSONArray factorSnapshotJsnArray = jsnInstr.getJSONArray("factor_scores");
        for (int i = 0; i < factorSnapshotJsnArray.length(); i++) {
            factorScores.add(factorSnapshotJsnArray.getDouble(i));
        }
        factorSnapshots.add(new InstrumentScore(record, score, factorScores));
    }

    public List<InstrumentScore> getFactorSnapshots() {
        return factorSnapshots;
    }
}
