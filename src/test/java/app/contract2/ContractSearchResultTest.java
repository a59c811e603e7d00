package app.contract2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fix.message.ActionContext;
import fix.tag.FieldTags;

/**
 * Contract search: the "f" reply is read into one OptionChain per matched underlying, each with its
 * contract entries (sections), and the reply's notes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractSearchResultTest {

    private static final char SOH = 1;

    private static String field(FieldTags.ActionKey key, Object value) {
        return key.getId() + "=" + value + SOH;
    }

    /** One match as the stand-in sends it: the underlying, then one contract entry. */
    private static String match(int conid, String symbol, String name, String secType) {
        return field(FieldTags.COMPANY_NAME, name) + field(FieldTags.SYMBOL, symbol) + field(FieldTags.CONID, conid)
                + field(FieldTags.EXCHANGE, "NASDAQ") + field(FieldTags.CONTRACT_TYPE, secType)
                + field(FieldTags.SEC_TYPE, secType);
    }

    private static ContractSearchResult parse(String body) {
        return ContractSearchResult.fromResponse(new ActionContext("8=FIX.4.1" + SOH + "9=0000" + SOH + "35=f" + SOH
                + field(FieldTags.REQUEST_ID, 7) + body + "10=000" + SOH));
    }

    @Test
    public void eachMatchBecomesAChainWithItsSections() {
        ContractSearchResult result = parse(match(100001, "ACME", "Acme Corporation", "STK")
                + match(100010, "SPYX", "Broad Market Index Fund", "ETF"));
        assertEquals(2, result.getItems().size());
        OptionChain acme = (OptionChain) result.getItems().get(0);
        assertEquals("ACME", acme.getSymbol());
        assertEquals(100001, acme.getConid());
        assertEquals("Acme Corporation", acme.getCompanyName());
        assertEquals(1, acme.getContracts().size());
        assertEquals("STK", ((contract.ContractDetails) acme.getContracts().get(0)).getEntries());
        assertEquals("SPYX", ((OptionChain) result.getItems().get(1)).getSymbol());
    }

    @Test
    public void groupsWithoutContractsAndNotes() {
        // a group with no contract entry is no result of its own: its fields go to the next group's chain
        ContractSearchResult merged = parse(field(FieldTags.COMPANY_NAME, "Acme Corporation")
                + field(FieldTags.LABEL, "Stocks") + match(100001, "ACME", "Acme Corporation", "STK"));
        assertEquals(1, merged.getItems().size());
        assertEquals("Stocks", ((OptionChain) merged.getItems().get(0)).getLabel());

        // no contract entry at all (an underlying alone): nothing to show
        ContractSearchResult none = parse(field(FieldTags.COMPANY_NAME, "Acme Corporation")
                + field(FieldTags.SYMBOL, "ACME") + field(FieldTags.CONID, 100001));
        assertTrue(none.getItems().isEmpty());

        // notes: one per group of a known security type; unknown types are dropped
        ContractSearchResult notes = parse(match(100001, "ACME", "Acme Corporation", "STK")
                + field(FieldTags.NOTE_SEC_TYPE, "OPT") + field(FieldTags.NOTE_SEC_TYPE, "??"));
        assertEquals(1, notes.getNotes().size());
        assertEquals("OPT", ((ContractSearchResult.ResultNote) notes.getNotes().get(0)).getText());
    }
}
