package zalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.connection.fix.FixUtils;
import fix.tag.FieldTags;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portfolio.Partition;
import portfolio.PortfolioPosition;

/**
 * The partition tree of the portfolio (accounts and their groups): parents before children, a child
 * whose parent is unknown becomes a root; a partition's SETTINGS records become its values; an update
 * publishes a fresh copy into the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PartitionStorageTest {

    private static Partition partition(String rowId, String parentId, String... settings) {
        Partition p = new Partition();
        p.addTag(FieldTags.ROW_ID.create(rowId));
        if (parentId != null) p.addTag(FieldTags.PARENT_ID.create(parentId));
        p.addTag(FieldTags.SETTINGS.create(String.join(FixUtils.recordSeparator, settings)));
        return p;
    }

    @Test
    public void childrenHangUnderTheirParentOrBecomeRoots() {
        Partition account = partition("U1", null, "nm=Main");
        Partition group = partition("U1.tech", "U1", "nm=Tech");
        Partition orphan = partition("X.1", "X", "nm=Lost");
        PartitionStorage storage = new PartitionStorage(Arrays.asList(account, group, orphan));

        assertEquals(2, storage.getRows().size());
        assertSame(account, storage.getFirstRoot());
        assertEquals(Arrays.asList(group), account.getChildren());
        assertEquals("Lost", ((Partition) storage.getRows().get(1)).getSettings().getName());
        assertSame(group, storage.getPartition("U1.tech"));
    }

    @Test
    public void settingsBecomeValuesAndUpdatesReachTheRows() {
        Partition account = partition("U1", null, "mv=1,000", "fupl=-12.5", "gt=5,000", "cs=1", "ro=1", "nm=Main", "t");
        PortfolioPosition values = account.getSettings();
        assertEquals("1,000", values.getMarketValue());
        assertEquals("1,000", values.getPositionValue());
        assertEquals("-12.5", values.getUnrealized());
        assertEquals("5,000", values.getTotal());
        assertTrue(values.isActive());
        assertTrue(values.isReadOnly());
        assertTrue(values.exited);
        assertEquals("Main", values.getName());

        PartitionStorage storage = new PartitionStorage(Arrays.asList(account));
        Partition published = storage.updatePartition(partition("U1", null, "mv=2,000"));
        assertEquals("2,000", published.getSettings().getMarketValue());
        assertEquals("Main", published.getSettings().getName());
        assertSame(published, storage.getRows().get(0));
        assertNull(storage.updatePartition(partition("U9", null, "mv=1")));
    }
}
