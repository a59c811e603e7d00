/*
 * Stand-in server part (not the product's server): the stock/ETF scanners of the Impact search screen
 * (sab.gt.impact.search.scanner), computed from the stand-in's instruments (instruments.txt) and their prices.
 */
package standin;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "SD" by FILTER_NAME (ScannerType's fix ids): SM / EM the filters of the stock / ETF scanner
 * (lookup.parsers.FiltersRequest) -> JSON_FIELD {"filters":[{name, multiple, options:[{id, name}]}]}: one
 * "Industry" filter (stocks: the instruments' industries), one "Sort" filter; SQ / EQ the scanner's rows
 * (lookup.parsers.InstrumentsRequest, DATA {"options":[ids]}) -> JSON_FIELD {"instruments":[{conid}]}: the
 * stocks (ETFs) of the chosen industries (all when none chosen), by today's change, highest first
 * ("sort_losers": lowest first). Any other filter name is not a scanner's (false: a contract search).
 * "et" REQUEST_TYPE "V" (EtVariantRequest, the search screen's popular companies, app.impact.search.ContractsHandler)
 * -> JSON_FIELD {"contracts":[{conidEx, symbol, description, secType}]}: the stocks by today's volume, highest first.
 */
final class Scanners {

    private Scanners() {
    }

    static boolean answer(Fix.In m, Prices prices, Consumer<Fix.Out> send) {
        String name = m.get(FieldTags.FILTER_NAME);
        if (!"SD".equals(m.type) || name == null) {
            return false;
        }
        String secType = name.startsWith("S") ? "STK" : name.startsWith("E") ? "ETF" : null;
        if (secType == null || !(name.endsWith("M") || name.endsWith("Q")) || name.length() != 2) {
            return false;
        }
        Fix.Out reply = Fix.Out.reply("SD", m);
        try {
            JSONObject json = new JSONObject();
            if (name.endsWith("M")) {
                json.put("filters", filters(prices, secType));
            } else {
                json.put("instruments", rows(prices, secType, m.get(FieldTags.DATA)));
            }
            reply.put(FieldTags.JSON_FIELD, json.toString());
        } catch (JSONException e) {
            reply.put(FieldTags.ERROR_TEXT, "Bad scanner request: " + e.getMessage());
        }
        send.accept(reply);
        return true;
    }

    static boolean popular(Fix.In m, Prices prices, Consumer<Fix.Out> send) {
        if (!"et".equals(m.type) || !"V".equals(m.get(FieldTags.REQUEST_TYPE))) {
            return false;
        }
        List<Prices.Instrument> found = new ArrayList<>();
        for (Prices.Instrument i : prices.all()) {
            if ("STK".equals(i.secType)) {
                found.add(i);
            }
        }
        found.sort((a, b) -> Long.compare(b.volume, a.volume));
        Fix.Out reply = Fix.Out.reply("et", m);
        try {
            JSONArray contracts = new JSONArray();
            for (Prices.Instrument i : found) {
                contracts.put(new JSONObject().put("conidEx", i.conidEx()).put("symbol", i.symbol)
                        .put("description", i.name).put("secType", i.secType));
            }
            reply.put(FieldTags.JSON_FIELD, new JSONObject().put("contracts", contracts).toString());
        } catch (JSONException e) {
            reply.put(FieldTags.ERROR_TEXT, "Bad popular companies request: " + e.getMessage());
        }
        send.accept(reply);
        return true;
    }

    private static JSONArray filters(Prices prices, String secType) throws JSONException {
        Set<String> industries = new TreeSet<>();
        for (Prices.Instrument i : prices.all()) {
            if (secType.equals(i.secType) && !i.industry.isEmpty()) {
                industries.add(i.industry);
            }
        }
        JSONArray filters = new JSONArray();
        JSONArray options = new JSONArray();
        for (String industry : industries) {
            options.put(option("ind_" + industry, industry));
        }
        if (options.length() > 0) {
            filters.put(new JSONObject().put("name", "Industry").put("multiple", true).put("options", options));
        }
        filters.put(new JSONObject().put("name", "Sort").put("multiple", false).put("options",
                new JSONArray().put(option("sort_gainers", "Top gainers")).put(option("sort_losers", "Top losers"))));
        return filters;
    }

    private static JSONObject option(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static JSONArray rows(Prices prices, String secType, String data) throws JSONException {
        Set<String> chosen = new TreeSet<>();
        JSONArray ids = data == null ? new JSONArray() : new JSONObject(data).optJSONArray("options");
        for (int k = 0; ids != null && k < ids.length(); k++) {
            chosen.add(ids.getString(k));
        }
        boolean anyIndustry = chosen.stream().anyMatch(s -> s.startsWith("ind_"));
        List<Prices.Instrument> found = new ArrayList<>();
        for (Prices.Instrument i : prices.all()) {
            if (secType.equals(i.secType) && (!anyIndustry || chosen.contains("ind_" + i.industry))) {
                found.add(i);
            }
        }
        int sign = chosen.contains("sort_losers") ? 1 : -1;
        found.sort((a, b) -> sign * Double.compare(a.last / a.close, b.last / b.close));
        JSONArray rows = new JSONArray();
        for (Prices.Instrument i : found) {
            rows.put(new JSONObject().put("conid", i.conid));
        }
        return rows;
    }
}
