package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An account page reply ("AP", Control.requestAccountUpdate) through the handler the request
 * registers (AccountListenerAdapter): columns opened by ITEM_START, rows opened by ITEM_VALUE with their
 * ITEM_NAME, the listed accounts from ACCOUNT_IDS / TEXT_FIELD / ENTRY_TYPES; an error reply goes to onError.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSummaryResponseTest {

    private static final String SOH = FixUtils.sohString;
    private static final String RS = FixUtils.recordSeparator;

    private static String ap(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=AP").append(SOH);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1]).append(SOH);
        }
        return sb.toString();
    }

    private final List<Object> got = new ArrayList<>();
    private final AccountListenerAdapter handler = new AccountListenerAdapter(new AccountListCallback() {
        @Override
        public void onAccounts(AccountSummaryResponse res) {
            got.add(res);
        }

        @Override
        public void onError(String error) {
            got.add("error " + error);
        }
    });

    private static String row(AccountItemList column, int i) {
        ApiMessage item = (ApiMessage) column.getItems().elementAt(i);
        return FieldTags.ITEM_NAME.extract(item) + "=" + FieldTags.ITEM_VALUE.extract(item);
    }

    @Test
    public void pageReplySplitsIntoColumnsRowsAndAccounts() {
        handler.process(new ActionContext(ap(FieldTags.NAME, "Balances", FieldTags.ACCOUNT_IDS, "U1" + RS + RS + "U2",
                FieldTags.TEXT_FIELD, "Main" + RS + "x" + RS + "Kids", FieldTags.ENTRY_TYPES, "I",
                FieldTags.ITEM_VALUE, "orphan", FieldTags.ITEM_NAME, "Dropped",
                FieldTags.ITEM_START, "U1 Total",
                FieldTags.ITEM_VALUE, "1,000.00", FieldTags.ITEM_NAME, "NetLiquidation",
                FieldTags.ITEM_VALUE, "250.00", FieldTags.ITEM_NAME, "TotalCashValue",
                FieldTags.ITEM_START, "U2",
                FieldTags.ITEM_VALUE, "10.00", FieldTags.ITEM_NAME, "NetLiquidation")));

        AccountSummaryResponse res = (AccountSummaryResponse) got.get(0);
        assertEquals("Balances", res.getName());
        assertEquals(2, res.getTable().size());
        AccountItemList first = (AccountItemList) res.getTable().elementAt(0);
        AccountItemList second = (AccountItemList) res.getTable().elementAt(1);
        assertEquals("U1 Total", first.getFirstValue());
        assertEquals(List.of("NetLiquidation=1,000.00", "TotalCashValue=250.00"), List.of(row(first, 0), row(first, 1)));
        assertEquals("U2", second.getFirstValue());
        assertEquals(1, second.getItems().size());
        // the empty id is skipped but takes its alias with it; missing types are null
        assertEquals(2, res.getEntries().size());
        assertEquals("U2", res.getEntries().get(1).getAccountId());
        assertEquals("Kids", res.getEntries().get(1).getAccountAlias());
        assertNull(res.getEntries().get(1).entryType);
    }

    @Test
    public void errorReplyGoesToOnError() {
        handler.process(new ActionContext(ap(FieldTags.ERROR_FIELD, "1", FieldTags.MESSAGE_FIELD, "No such account")));
        assertEquals(List.of("error No such account"), got);
    }
}
