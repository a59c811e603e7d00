package zalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import account.Account;
import com.connection.fix.FixUtils;
import control.Control;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portfolio.Partition;
import portfolio.Position;

/**
 * The positions of an account: a portfolio reply ("PF", a header, then one group per row
 * opened by KEY_COLUMN and one per partition opened by SYMBOL_COLUMN) goes through the reply handler
 * the portfolio registers (PortfolioCallbackAdapter -> PortfolioRowData -> ZalbeVio's processor)
 * into its rows, the partition tree and the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalbeVioTest {

    private final List<String> events = new ArrayList<>();
    private Position[] shown;

    private static String reply(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=PF").append(FixUtils.sohString);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1])
                    .append(FixUtils.sohString);
        }
        return sb.toString();
    }

    private static Object[] row(int index, String conidEx, String symbol, String position) {
        return new Object[]{FieldTags.KEY_COLUMN, conidEx, FieldTags.POSITION_KEY, conidEx, FieldTags.STRING_KEY, conidEx,
                FieldTags.POSITION_INDEX, index, FieldTags.ROW_INDEX, index, FieldTags.CONID_EX, conidEx,
                FieldTags.SYMBOL, symbol, FieldTags.POSITION, position};
    }

    private static Object[] concat(Object[]... parts) {
        List<Object> all = new ArrayList<>();
        for (Object[] p : parts) all.addAll(java.util.Arrays.asList(p));
        return all.toArray();
    }

    private ZalbeVio subscribed() {
        ZalbeVio portfolio = new ZalbeVio(new Account("U100", null), ZalbeVioType.COMMON);
        portfolio.addListener(new PortfolioListenerAdapter() {
            @Override
            public void onPortfolio(ZalbeVio source, Position[] rows, int viewportStart, boolean partitionsOnly) {
                shown = rows;
                events.add("portfolio");
            }

            @Override
            public void onPositionChanged(ZalbeVio source, Position position, int row) {
                events.add("changed " + row + " " + position.getSymbol());
            }

            @Override
            public void onPositionAdded(ZalbeVio source, Position position, int row) {
                events.add("added " + row + " " + position.getSymbol());
            }

            @Override
            public void onPositionRemoved(ZalbeVio source, int row) {
                events.add("removed " + row);
            }
        });
        portfolio.subscribe(null, 10, 0, null, null, null, null, null, null, null, null, null, null, null, null);
        return portfolio;
    }

    private static void deliver(ZalbeVio portfolio, String text) {
        portfolio.createCommand(portfolio.processor).process(new ActionContext(text));
    }

    @Test
    public void snapshotFillsTheRowsAndThePartitionTree() {
        ZalbeVio portfolio = subscribed();
        deliver(portfolio, reply(concat(
                new Object[]{FieldTags.KEY_FIELD, "S", FieldTags.COMPLETE, "1", FieldTags.ROW_INDEX, 0, FieldTags.COUNT, 2,
                        FieldTags.EXCHANGE, "U100"},
                row(0, "265598@SMART", "AAPL", "10"),
                row(1, "272093@SMART", "MSFT", "-5"),
                new Object[]{FieldTags.SYMBOL_COLUMN, "U100", FieldTags.PARTITION_KEY, "U100", FieldTags.ROW_ID, "U100",
                        FieldTags.SUB_TYPE, 1, FieldTags.SETTINGS, "nm=U100" + FixUtils.recordSeparator + "mv=1234.5"})));

        assertEquals(List.of("portfolio"), events);
        assertEquals(2, shown.length);
        assertEquals("AAPL", shown[0].getSymbol());
        assertEquals("-5", FieldTags.POSITION.read(shown[1]));
        assertEquals("272093@SMART", portfolio.findPosition("272093@SMART").getConidEx());
        PartitionStorage partitions = Control.getInstance().getPortfolioState();
        Partition account = partitions.getPartition("U100");
        assertNotNull(account);
        assertTrue(account.isAccount());
        assertEquals("U100", partitions.getPositionsHolderId());
    }

    @Test
    public void updatesWaitForTheSnapshotThenReplaceAddAndRemoveRows() {
        ZalbeVio portfolio = subscribed();
        // a row update before any snapshot is dropped
        deliver(portfolio, reply(concat(new Object[]{FieldTags.KEY_FIELD, "P"}, row(0, "265598@SMART", "AAPL", "11"))));
        assertTrue(events.isEmpty());

        deliver(portfolio, reply(concat(
                new Object[]{FieldTags.KEY_FIELD, "S", FieldTags.COMPLETE, "1", FieldTags.ROW_INDEX, 0, FieldTags.COUNT, 1},
                row(0, "265598@SMART", "AAPL", "10"))));
        deliver(portfolio, reply(concat(new Object[]{FieldTags.KEY_FIELD, "P"}, row(0, "265598@SMART", "AAPL", "12"))));
        deliver(portfolio, reply(concat(new Object[]{FieldTags.KEY_FIELD, "A"}, row(1, "272093@SMART", "MSFT", "3"))));
        deliver(portfolio, reply(concat(new Object[]{FieldTags.KEY_FIELD, "D"}, row(0, "265598@SMART", "AAPL", "0"))));

        assertEquals(List.of("portfolio", "changed 0 AAPL", "added 1 MSFT", "removed 0"), events);
        assertEquals(1, portfolio.getStoragePositions().size());
        assertEquals("MSFT", ((PortfolioItem) portfolio.getStoragePositions().get(0)).getMerged().getSymbol());
    }

    @Test
    public void generationIdsMustFollowEachOther() {
        ZalbeVio.Storage storage = new ZalbeVio.Storage();
        assertTrue(storage.checkGenId(8, true));   // the first id is taken as it comes
        assertTrue(storage.checkGenId(9, true));
        assertTrue(storage.checkGenId(0, true));   // wraps after 9
        assertFalse(storage.checkGenId(2, true));  // 1 skipped
        assertTrue(storage.checkGenId(0, false));  // non-linear: the same id again
        assertFalse(storage.checkGenId(1, false));
        storage.clearPendingGenId();
        assertTrue(storage.checkGenId(5, false));
    }
}
