package app.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fix.message.ActionContext;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The converter's rules on the server's currency messages, fed as the app's dispatcher hands them on: cash balances
 * ("CP": CashBalance.parse, full vs partial updates), currency pairs ("CU" rows) and rates ("CU" RATE, the inverse).
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyRulesTest {

    private static ActionContext message(String... fields) {
        return new ActionContext(String.join("\u0001", fields) + "\u0001");
    }

    private static Map<String, Double> amounts(Map positions) {
        Map<String, Double> out = new TreeMap<>();
        for (Object o : positions.values()) out.put(((CashBalance) o).getSymbol(), ((CashBalance) o).getAmount());
        return out;
    }

    @Test
    public void cashBalancesParseAndUpdate() {
        CashPositionsManager manager = new CashPositionsManager();
        CashPositionsRequest request = new CashPositionsRequest(manager);
        manager.request = request;
        // a full update (subscription id given): malformed and incomplete rows are skipped; "B" flags the base currency
        request.dispatch(message("35=CP", "20672=7", "55=USD", "20054=1000.5", "20251=B", "55=EUR", "20054=abc",
                "55=GBP", "55=CHF", "20054=-50", "20251=1"));
        assertEquals("{CHF=-50.0, USD=1000.5}", amounts(manager.positions).toString());
        assertTrue(((CashBalance) manager.positions.get("USD")).isFlagged());
        assertFalse(((CashBalance) manager.positions.get("CHF")).isFlagged());
        assertEquals("USD", AvailableCurrenciesManager.INSTANCE.getBaseCurrency());
        // a partial update changes known amounts (the flag stays) and adds new balances, removing none
        request.dispatch(message("35=CP", "55=USD", "20054=900", "55=JPY", "20054=12000"));
        assertEquals("{CHF=-50.0, JPY=12000.0, USD=900.0}", amounts(manager.positions).toString());
        assertTrue(((CashBalance) manager.positions.get("USD")).isFlagged());
        // the next full update replaces them all
        request.dispatch(message("35=CP", "20672=7", "55=JPY", "20054=0"));
        assertEquals("{JPY=0.0}", amounts(manager.positions).toString());
    }

    @Test
    public void pairsAndRates() {
        AvailableCurrenciesManager currencies = new AvailableCurrenciesManager();
        AvailableCurrenciesRequest lookup = new AvailableCurrenciesRequest(currencies, "USD,EUR", null);
        currencies.pendingRequests.put("USD,EUR", lookup);
        lookup.dispatch(message("35=CU", "15=USD", "15=EUR", "55=EUR.USD", "20135=100031@IDEALPRO",
                "55=GBP.USD", "20135=100032@IDEALPRO", "55=EURUSD", "20135=1@X", "55=CHF.JPY"));
        // malformed pairs (no BASE.QUOTE, no conid) are dropped; each currency keeps the pairs it is in
        assertEquals(2, lookup.getPairs().size());
        assertEquals(2, ((List) currencies.pairsByKey.get("USD")).size());
        List eur = (List) currencies.pairsByKey.get("EUR");
        assertEquals(1, eur.size());
        CurrencyPair eurUsd = (CurrencyPair) eur.get(0);
        assertEquals(Boolean.TRUE, eurUsd.compareDirection("EUR", "USD"));
        assertEquals(Boolean.FALSE, eurUsd.compareDirection("USD", "EUR"));
        assertNull(eurUsd.compareDirection("USD", "GBP"));

        ExchangeRateManager rates = new ExchangeRateManager();
        CurrencyPair usdEur = new CurrencyPair("USD.EUR", "9", "USD", "EUR");
        ExchangeRateRequest rate = new ExchangeRateRequest(rates, eurUsd, usdEur);
        rates.requests.put("EUR.USD", rate);
        rate.dispatch(message("35=CU", "20533=1.25"));
        // the rate is read per the balance's side; the inverse pair gets 1/rate
        assertEquals(1.25, rates.getRate(eurUsd, CashBalance.ofSymbol("EUR")), 1e-9);
        assertEquals(0.8, rates.getRate(eurUsd, CashBalance.ofSymbol("USD")), 1e-9);
        assertEquals(0.8, rates.getRate(usdEur, CashBalance.ofSymbol("USD")), 1e-9);
        assertFalse(rates.isExpired("100031@IDEALPRO"));
        assertTrue(rates.isExpired("100032@IDEALPRO"));
        assertEquals(0.0, rates.getRate(eurUsd, null), 0);
    }
}
