/*
 * Parses a predefined-factors response into factor definitions plus weight values. For every entry
 * of the "factors" array, the constructor reads id, name and filter and resolves each column id
 * through WebAppColumnsDescriptorWrapper.getColumnByHmdsId. It wraps the result in a
 * FactorDefinition, and the finished list is exposed read-only through getFactors.
 */
package app.scanner;

import column.WebAppColumnsDescriptorWrapper;

import text.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.PrefixedLogger;

public class PredefinedFactors {
    public final List<FactorDefinition> factors;

    // all three weights are read from the "weight_low" key
    public final double weightLow;

    public final double weightLowB;

    public final double weightLowC;

    public List<FactorDefinition> getFactors() {
        return factors;
    }

    /**
     * One factor as sent by the server: its id, display name, filter string and the columns whose
     * ids resolved.
     */
    public static class FactorDefinition {
        public final String id;
        public final String name;
        public final String filter;
        public final List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns;

        public FactorDefinition(
                String id,
                String name,
                String filter,
                List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns
        ) {
            this.id = id;
            this.name = name;
            this.filter = filter;
            this.columns = columns;
        }
    }

    public PredefinedFactors(JSONObject resultObject, Logger logger) throws JSONException {
        PrefixedLogger prefixedLogger = new PrefixedLogger(logger, "PredefinedFactorsMetadata");

        // A missing key or wrong type in any of these getters throws JSONException, which aborts
        // the whole parse.
        JSONArray factorsJsnArray = resultObject.getJSONArray("factors");
        List<FactorDefinition> factors = new ArrayList<>();
        for (int i = 0; i < factorsJsnArray.length(); i++) {
            JSONObject factorJsnObject = factorsJsnArray.getJSONObject(i);
            String id = factorJsnObject.getString("id");
            String name = factorJsnObject.getString("name");
            String filter = factorJsnObject.getString("filter");
            JSONArray columnsJsnArray = factorJsnObject.getJSONArray("columns");
            List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns = new ArrayList<>();
            for (int j = 0; j < columnsJsnArray.length(); j++) {
                JSONObject columnJsnObject = columnsJsnArray.getJSONObject(j);
                int hmdsId = columnJsnObject.getInt("id");
                WebAppColumnsDescriptorWrapper.ColumnDescriptor column = WebAppColumnsDescriptorWrapper.getColumnByHmdsId(hmdsId);
                // Unknown column ids are logged and skipped, so a factor can end up with fewer
                // columns than the JSON lists, or none. Example: ids 1 and 2 where only 1 resolves
                // yields a one-column list.
                if (column != null) {
                    columns.add(column);
                } else {
                    prefixedLogger.err("PredefinedFactorsMetadata column with id " + hmdsId + " not found");
                }
            }
            factors.add(new FactorDefinition(id, name, filter, columns));
        }
        // Only the outer list is wrapped read-only; each FactorDefinition's columns list stays the
        // ArrayList built above.
        this.factors = Collections.unmodifiableList(factors);
        weightLow = resultObject.getDouble("weight_low");
        weightLowB = resultObject.getDouble("weight_low");
        weightLowC = resultObject.getDouble("weight_low");
    }
}
