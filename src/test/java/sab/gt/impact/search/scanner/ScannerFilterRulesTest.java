package sab.gt.impact.search.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import lookup.parsers.FiltersParser;
import lookup.parsers.InstrumentsParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the scanner screens read the server's filters and rows by. */
@RunWith(RobolectricTestRunner.class)
public class ScannerFilterRulesTest {

    private static JSONObject option(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    @Test
    public void filtersDropBadOptionsAndRejectEmptyOnes() throws Exception {
        // a bad option (no name) is dropped, the filter keeps the others; full_name falls back to name
        JSONArray options = new JSONArray().put(option("a", "Alpha")).put(new JSONObject().put("id", "b"))
                .put(option("c", "Gamma").put("full_name", "Gamma Full"));
        ScannerFiltersSubscription.ScannerFilter filter = new ScannerFiltersSubscription.ScannerFilter(
                new JSONObject().put("name", "Industry").put("multiple", true).put("options", options));
        assertEquals(2, filter.getOptions().length);
        assertEquals("Alpha", filter.getOptions()[0].getFullName());
        assertEquals("Gamma Full", filter.getOptions()[1].getFullName());
        assertTrue(filter.getMultiple());
        assertNull("no faq tag", filter.getFaqTag());
        // the saved form of an option reads back to the same option (ScannerInstrumentsActivity.savedOptions)
        ScannerFiltersSubscription.ScannerOption back = new ScannerFiltersSubscription.ScannerOption(filter.getOptions()[1].toJson());
        assertEquals("c", back.getOptionId());
        assertEquals("Gamma Full", back.getFullName());
        // a filter left without options is rejected
        try {
            new ScannerFiltersSubscription.ScannerFilter(new JSONObject().put("name", "Sort")
                    .put("options", new JSONArray().put(new JSONObject().put("id", "x"))));
            fail("a filter without valid options was accepted");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void repliesWithoutTheirArrayAreErrors() {
        List<String> seen = new ArrayList<>();
        FiltersParser filters = new FiltersParser(new FiltersParser.FiltersListener() {
            public void onError(String message) { seen.add("filters error"); }
            public void onFilters(JSONArray array) { seen.add("filters " + array.length()); }
        });
        InstrumentsParser rows = new InstrumentsParser(new InstrumentsParser.InstrumentsListener() {
            public void onError(String message) { seen.add("rows error"); }
            public void onInstruments(JSONArray array) { seen.add("rows " + array.length()); }
        });
        filters.handleJson(null, null);
        filters.handleJson(new JSONObject(), null);
        rows.handleJson(new JSONObject(), null);
        try {
            filters.handleJson(new JSONObject().put("filters", new JSONArray().put(1)), null);
            rows.handleJson(new JSONObject().put("instruments", new JSONArray().put(1).put(2)), null);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        assertEquals(List.of("filters error", "filters error", "rows error", "filters 1", "rows 2"), seen);
    }
}
