package app.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import control.Control;
import control.MarketDataChanges;
import control.Record;
import control.RecordListener;
import fix.message.ActionContext;
import fix.tag.FieldTags;

/**
 * Streaming quotes: an "i" message as the stand-in sends it (MARKET_DATA, SERVER_ID, values under their
 * tags) is parsed by MarketDataCommand and merged by Control's live records into the record of that server id.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketDataCommandTest {

    private static final char SOH = 1;
    private final List<String> errors = new ArrayList<>();

    /** The listener Control gives its dispatchers' MarketDataCommand. */
    private final MarketDataCommand command = new MarketDataCommand(new QuoteListener() {
        @Override
        public void onQuotes(QuoteRequest quotes) {
            Control.getInstance().ensureLiveRecords().processServerUpdate(quotes);
        }

        @Override
        public void onQuoteError(String msg) {
            errors.add(msg);
        }

        @Override
        public int getQuoteCount() {
            return 1;
        }
    });

    private static String field(FieldTags.ActionKey key, Object value) {
        return key.getId() + "=" + value + SOH;
    }

    private void receive(String body) {
        command.process(new ActionContext("8=FIX.4.1" + SOH + "9=0000" + SOH + "35=i" + SOH + body + "10=000" + SOH));
    }

    @Test
    public void streamedValuesReachTheRecordOfTheirServerId() {
        Record acme = Control.getInstance().getRecord("100001@NASDAQ");
        Record other = Control.getInstance().getRecord("100002@NYSE");
        List<MarketDataChanges> seen = new ArrayList<>();
        acme.subscribeListener(new RecordListener() {
            @Override
            public void onRecordChange(Record record, MarketDataChanges changes) {
                seen.add(changes);
            }
        }, false);
        String asked = MarketDataField.LAST_PRICE + "," + MarketDataField.BID + "," + MarketDataField.ASK;

        receive(field(FieldTags.MARKET_DATA, asked) + field(FieldTags.SERVER_ID, acme.getServerId())
                + field(FieldTags.SYMBOL, "ACME") + field(FieldTags.LAST_PRICE, "125.50")
                + field(FieldTags.BID, "125.49") + field(FieldTags.ASK, "125.52"));
        assertEquals("125.50", acme.getLastPrice());
        assertEquals("125.49", acme.getBid());
        assertEquals("125.52", acme.getAsk());
        assertEquals("ACME", acme.getSymbol());
        assertNull(other.getLastPrice());
        assertEquals(1, seen.size());
        assertTrue(!seen.get(0).isEmpty());

        // the next tick carries only what moved; the rest stays
        receive(field(FieldTags.MARKET_DATA, asked) + field(FieldTags.SERVER_ID, acme.getServerId())
                + field(FieldTags.BID, "125.51"));
        assertEquals("125.51", acme.getBid());
        assertEquals("125.50", acme.getLastPrice());

        // a value under a market data id that no field name has (the last size) reaches the record too
        receive(field(FieldTags.MARKET_DATA, MarketDataField.L_LAST_SIZE) + field(FieldTags.SERVER_ID, acme.getServerId())
                + MarketDataField.L_LAST_SIZE + "=300" + SOH);
        assertEquals("300", acme.getLastSize());

        // an update for a server id nobody asked is dropped
        receive(field(FieldTags.MARKET_DATA, asked) + field(FieldTags.SERVER_ID, "Q999999") + field(FieldTags.LAST_PRICE, "1"));
        assertEquals("125.50", acme.getLastPrice());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void errorTextAndWipeRequests() {
        Record acme = Control.getInstance().getRecord("100001@NASDAQ");
        receive(field(FieldTags.MARKET_DATA, MarketDataField.LAST_PRICE) + field(FieldTags.SERVER_ID, acme.getServerId())
                + field(FieldTags.LAST_PRICE, "125.50"));
        assertEquals("125.50", acme.getLastPrice());

        // an error text wins over the market data in the same message: nothing is merged
        receive(field(FieldTags.SERVER_ID, acme.getServerId()) + field(FieldTags.ERROR_TEXT, "Unknown contract")
                + field(FieldTags.MARKET_DATA, MarketDataField.LAST_PRICE) + field(FieldTags.LAST_PRICE, "1"));
        assertEquals(1, errors.size());
        assertEquals("Unknown contract", errors.get(0));
        assertEquals("125.50", acme.getLastPrice());

        // the server's wipe clears the record's values
        receive(field(FieldTags.MARKET_DATA, MarketDataField.LAST_PRICE) + field(FieldTags.SERVER_ID, acme.getServerId())
                + field(FieldTags.WIPE_MARKET_DATA, "1"));
        assertNull(acme.getLastPrice());
    }
}
