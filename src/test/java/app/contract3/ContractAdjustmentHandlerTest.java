package app.contract3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connection.fix.FixUtils;
import dividends.ContractAdjustment;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dividends of a contract ("ca" reply to ContractAdjustmentRequest, the Impact dividends screen):
 * one adjustment per CONTRACT_ADJUSTMENT group, fields before the first group are the header's.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractAdjustmentHandlerTest {

    private static String ca(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=ca").append(FixUtils.sohString);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1])
                    .append(FixUtils.sohString);
        }
        return sb.toString();
    }

    @Test
    public void eachAdjustmentGroupBecomesOneDividend() {
        List<List<ContractAdjustment>> got = new ArrayList<>();
        ContractAdjustmentHandler handler = new ContractAdjustmentHandler(got::add);

        handler.process(new ActionContext(ca(FieldTags.REQUEST_ID, "4", FieldTags.CURRENCY, "EUR",
                FieldTags.CONTRACT_ADJUSTMENT, "1", FieldTags.ADJUSTMENT_TYPE, "CASH", FieldTags.AMOUNT, "0.24",
                FieldTags.CURRENCY, "USD", FieldTags.EX_DATE, "20261110", FieldTags.PAY_DATE, "20261113",
                FieldTags.CONTRACT_ADJUSTMENT, "2", FieldTags.ADJUSTMENT_TYPE, "RIGHTS_OFFER",
                FieldTags.RECORD_DATE, "20261201")));
        handler.process(new ActionContext(ca(FieldTags.REQUEST_ID, "5")));

        List<ContractAdjustment> first = got.get(0);
        assertEquals(2, first.size());
        assertEquals(ContractAdjustment.AdjustmentType.CASH, first.get(0).getAdjustmentType());
        assertEquals("0.24", first.get(0).getAmount());
        assertEquals("USD", first.get(0).getCurrency());
        assertEquals("20261113", first.get(0).getPayDate());
        assertEquals(ContractAdjustment.AdjustmentType.RIGHT_OFFER, first.get(1).getAdjustmentType());
        assertNull(first.get(1).getCurrency());
        assertEquals("20261201", first.get(1).recordDate());
        // a reply without groups still reaches the screen, as an empty list
        assertTrue(got.get(1).isEmpty());
    }
}
