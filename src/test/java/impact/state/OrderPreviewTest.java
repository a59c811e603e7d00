package impact.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import orders.OrderFailResponse;
import orders.OrderRulesTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order preview "q" (the ticket's preview request): the reply as the ticket's preview, or the refusal. */
@RunWith(RobolectricTestRunner.class)
public class OrderPreviewTest {

    static class Recorder implements PreviewCallback {
        final List<OrderPreviewRequest.OrderPreviewResponse> previews = new ArrayList<>();
        final List<String> refusals = new ArrayList<>();
        @Override public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse response) { previews.add(response); }
        @Override public void onSuccess(String s, OrderFailResponse response) { refusals.add(s); }
        @Override public void onFailure(String s) { refusals.add(s); }
    }

    @Test
    public void previewReplyGivesTheSummaryRowsOrTheRefusal() {
        Recorder recorder = new Recorder();
        PreviewCallbackAdapter adapter = new PreviewCallbackAdapter(recorder);
        adapter.process(OrderRulesTest.reply("q", FieldTags.REQUEST_ID, "3", FieldTags.SUCCESS, "1",
                FieldTags.PREVIEW_DATA, "{\"preview\":{\"header\":\"BUY 10 AAPL LMT 101.50\",\"rows\":["
                        + "{\"caption\":\"Amount\",\"value\":\"1,015.00\"},{\"caption\":\"Commission\",\"value\":\"1.00\"}]}}",
                FieldTags.WARNING, "Order price is far from the market"));
        OrderPreviewRequest.OrderPreviewResponse preview = recorder.previews.get(0);
        assertTrue(preview.isSuccessful());
        OrderSummary summary = preview.getOrderSummary();
        assertEquals("BUY 10 AAPL LMT 101.50", summary.getHeader());
        assertEquals(2, summary.getRows().size());
        assertEquals("1.00", ((OrderSummary.OrderSummaryRow) summary.getRows().get(1)).value);
        assertEquals("Order price is far from the market",
                ((OrderPreviewRequest.ImpactWarning) preview.getWarnings().get(0)).getText());
        assertTrue(recorder.refusals.isEmpty());

        // refused: the failure text, then an unsuccessful preview without summary
        adapter.process(OrderRulesTest.reply("q", FieldTags.REQUEST_ID, "4", FieldTags.SUCCESS, "0",
                FieldTags.ERROR_FIELD, "1", FieldTags.MESSAGE_FIELD, "Insufficient funds"));
        assertEquals("Insufficient funds", recorder.refusals.get(0));
        assertFalse(recorder.previews.get(1).isSuccessful());
        assertNull(recorder.previews.get(1).getOrderSummary());
    }
}
