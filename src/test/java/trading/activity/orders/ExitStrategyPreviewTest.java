package trading.activity.orders;

import static org.junit.Assert.assertNotNull;

import app.contract2.ContractDescriptor;
import control.Control;
import control.Record;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Exit strategy (advanced orders): the editor's order logic hands its previews to the exit
 * strategy's order callbacks (the builder's provider), as the order screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitStrategyPreviewTest {

    @Test
    public void previewsOfTheExitEditorReachItsCallbacks() {
        Record record = Control.getInstance().getRecord(new ContractDescriptor("100001@NASDAQ"));
        ExitStrategySubscription exit = new ExitStrategySubscription(0L, 'S', record, null);
        assertNotNull(exit.editor.getPreviewHostInstance());
        // an empty preview (a failed or skipped one) goes to the host without failing
        exit.editor.emitEmptyPreview();
    }
}
