package chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fix.message.ActionContext;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the option chain reads the server's "OD" replies by: expirations (ExpirationsResponseHandler)
 * and an expiration's strikes (ContractsResponseHandler).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionChainRulesTest {

    /** An "OD" reply with the given fields ("tag=value"). */
    private static ActionContext reply(String... fields) {
        return new ActionContext("35=OD\u0001" + String.join("\u0001", fields) + "\u0001");
    }

    private static String json(String json) {
        return "20317=" + json;  // JSON_DATA
    }

    @Test
    public void expirationsReply() {
        List<String> seen = new ArrayList<>();
        ExpirationsResponseHandler handler = new ExpirationsResponseHandler(new ExpirationsListener() {
            public void onError(String msg) { seen.add("error " + msg); }
            public void onExpirations(List<String> exchanges, String current, List<ExpirationData> data, ExpirationData currentExpiration) {
                StringBuilder ids = new StringBuilder();
                for (ExpirationData e : data) ids.append(e.getId()).append(e.isRegular() ? "R " : " ");
                seen.add(exchanges + " " + current + " " + ids + "current " + currentExpiration.getId());
            }
        });
        // the list: a repeated id (in a row) counts once; the current expiration is the one named
        handler.process(reply(json("{\"exchanges\":[\"SMART\",\"CBOE\"],\"current_exchange\":\"SMART\",\"expirations\":["
                + "{\"id\":\"e1\",\"date\":\"20270115\",\"regular\":true},{\"id\":\"e1\",\"date\":\"20270115\"},"
                + "{\"id\":\"e2\",\"date\":\"20270122\"}],\"current_expiration\":\"e2\"}")));
        // an error reply, a current expiration not in the list, a missing array, no JSON
        handler.process(reply("20676=0", "58=No options"));
        handler.process(reply(json("{\"exchanges\":[],\"current_exchange\":\"SMART\",\"expirations\":[{\"id\":\"e1\"}],\"current_expiration\":\"e9\"}")));
        handler.process(reply(json("{\"current_exchange\":\"SMART\",\"expirations\":[],\"current_expiration\":\"e1\"}")));
        handler.process(reply("20676=1"));
        assertEquals(List.of("[SMART, CBOE] SMART e1R e2 current e2", "error No options", "error current expiration was not found",
                "error expirations loading error", "error empty data"), seen);
    }

    @Test
    public void strikesReply() {
        List<String> seen = new ArrayList<>();
        List<StrikeContracts> strikes = new ArrayList<>();
        ContractsResponseHandler handler = new ContractsResponseHandler(new ContractsListener() {
            public void onError(String msg) { seen.add("error " + msg); }
            public void onContracts(String currency, List<StrikeContracts> data) { seen.add(currency + " " + data.size()); strikes.addAll(data); }
        });
        // the reply's currency goes with the strikes; a strike without a put has an empty one; a strike that is no number
        handler.process(reply(json("{\"currency\":\"USD\",\"contracts\":[{\"strike\":\"122.50\",\"call\":\"11@SMART\",\"put\":\"12@SMART\"},"
                + "{\"strike\":\"125\",\"call\":\"13@SMART\"},{\"strike\":\"n/a\",\"call\":\"15@SMART\",\"put\":\"16@SMART\"}]}")));
        handler.process(reply(json("{\"currency\":\"USD\"}")));
        handler.process(reply("20676=0", "58=Unknown expiration"));
        assertEquals(List.of("USD 3", "error contracts loading error", "error Unknown expiration"), seen);
        assertEquals(122.5, strikes.get(0).getStrikeValue(), 0);
        assertEquals("12@SMART", strikes.get(0).getPut());
        assertEquals("", strikes.get(1).getPut());
        assertNull(strikes.get(2).getStrikeValue());
    }
}
