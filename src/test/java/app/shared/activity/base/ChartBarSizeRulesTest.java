package app.shared.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.study.StudyCapabilities;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a chart's series key rests on (ChartSubscription.buildTimeSeriesKey): the bar sizes a contract's
 * chart capabilities allow (app.study.StudyCapabilities, the record's CACHE_KEY text), and how a stored bar size is
 * read and snapped to an allowed one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartBarSizeRulesTest {

    @Test
    public void barSizeLabelsAndTheNearestAllowedSize() {
        assertEquals(Integer.valueOf(5), ChartSubscription.parseBarSize("5min"));
        assertEquals(Integer.valueOf(120), ChartSubscription.parseBarSize("2h"));
        assertEquals(Integer.valueOf(1440), ChartSubscription.parseBarSize("1d"));
        assertEquals(Integer.valueOf(10080), ChartSubscription.parseBarSize("1w"));
        assertNull(ChartSubscription.parseBarSize("abc"));

        List<String> allowed = Arrays.asList("1min", "1h", "4h", "1d");
        assertEquals("4h", ChartSubscription.findNearestBarSize("3h", allowed));
        assertEquals("1d", ChartSubscription.findNearestBarSize("2d", allowed));
        // nothing stored (or unreadable): the shortest size
        assertEquals("1min", ChartSubscription.findNearestBarSize(null, allowed));
        assertEquals("1min", ChartSubscription.findNearestBarSize("??", allowed));
        // a single size is taken as it is
        assertEquals("15min", ChartSubscription.findNearestBarSize("1d", Arrays.asList("15min")));
        try {
            ChartSubscription.findNearestBarSize("1d", Arrays.asList());
            fail("no allowed size must not give a bar size");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void capabilitiesGiveTheSeriesAndItsBarSizes() {
        StudyCapabilities all = new StudyCapabilities("#S|price=price:bars|#T|bars=bars:1min,5min,1h,1d");
        assertEquals("price", all.defaultKey("100001@NASDAQ"));
        assertEquals(Arrays.asList("1min", "5min", "1h", "1d"), all.getAllowedKeys("100001@NASDAQ"));
        assertFalse(all.isLimited("100001@NASDAQ"));

        // "l" (line only) makes the chart limited and is no bar size
        StudyCapabilities line = new StudyCapabilities("#S|price=price:bars|#T|bars=bars:1h,1d,l");
        assertEquals(Arrays.asList("1h", "1d"), line.getAllowedKeys("100001@NASDAQ"));
        assertTrue(line.isLimited("100001@NASDAQ"));

        // a contract's own #P record narrows its sizes; other contracts keep all of them
        StudyCapabilities one = new StudyCapabilities(
                "#S|price=price:bars|#T|bars=bars:1min,5min,1h,1d|#P|100002@NYSE=price:price:1h,1d");
        assertEquals(Arrays.asList("1h", "1d"), one.getAllowedKeys("100002@NYSE"));
        assertEquals(Arrays.asList("1min", "5min", "1h", "1d"), one.getAllowedKeys("100001@NASDAQ"));

        // no capabilities: no size at all (ChartSubscription then throws)
        assertTrue(new StudyCapabilities("").getAllowedKeys("100001@NASDAQ").isEmpty());
    }
}
