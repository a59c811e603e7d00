package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A links reply ("B", LinksRequest; the account menu's and the web apps' links): one group per
 * link type, its fields in parallel lists (an ACCOUNT_TYPE opens its group), into the link map by type; account
 * type "0" keeps only a key.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksRequestCommandTest {

    private final Map<String, List<LinkItem>> map = new HashMap<>();
    private Map<String, List<LinkItem>> loaded;

    private final LinksRequestCommand command = new LinksRequestCommand(new LinksListener() {
        @Override
        public void onLinksLoaded(Map<String, List<LinkItem>> linkMap) {
            loaded = linkMap;
        }

        @Override
        public void onFailure(String value) {
        }
    }, new LinksRequestCommand.DefaultLinkChecker(), () -> map);

    private static String b(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=B").append(FixUtils.sohString);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1])
                    .append(FixUtils.sohString);
        }
        return sb.toString();
    }

    @Test
    public void replyGroupsBecomeLinksByType() {
        command.process(new ActionContext(b(FieldTags.REQUEST_ID, "7",
                FieldTags.LINK_TYPE, "account_deposit", FieldTags.TEXT, "Deposit", FieldTags.LINK_URL, "http://h/deposit",
                FieldTags.LINK_TYPE, "financial_lens", FieldTags.TEXT, "Lens", FieldTags.LINK_URL, "http://h/lens",
                FieldTags.ACCOUNT_TYPE, "0", FieldTags.LINK_TYPE, "TRANSFERS", FieldTags.TEXT, "Transfers")));

        assertTrue(loaded == map);
        assertEquals("http://h/deposit", map.get("account_deposit").get(0).url);
        assertEquals("Lens", map.get("financial_lens").get(0).text);
        assertEquals(1, map.get("financial_lens").size());
        LinkItem keyOnly = map.get("TRANSFERS").get(0);
        assertTrue(keyOnly.usesStaticLinks());
        assertEquals("Transfers", keyOnly.key);
        assertNull(keyOnly.url);

        // the same link again is not added twice
        command.process(new ActionContext(b(FieldTags.LINK_TYPE, "financial_lens", FieldTags.TEXT, "Lens",
                FieldTags.LINK_URL, "http://h/lens")));
        assertEquals(1, map.get("financial_lens").size());
    }
}
