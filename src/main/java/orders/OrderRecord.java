/*
 * Holds one order's account, id, transmit flag and tag lists, built either from given values or by
 * reading FieldTags fields out of an ActionContext's data. Group-separated strings are split into
 * the lists, and a MenuDataSource of rule sets, first secondary tag and description is kept as
 * attachments. writeTo puts account, order id and flags into an OrderSubmitMessage, then the
 * non-empty attachment fields through writeAttachments.
 */
package orders;

import fix.message.ActionContext;
import com.connection.fix.FixUtils;
import control.LinkTracker;
import java.util.ArrayList;
import java.util.List;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.StringHelper;
import utils.StringVector;

public class OrderRecord {
    public static final String SEPARATOR = FixUtils.groupSeparator;
    public final String accountId;
    public final Long orderId;
    public boolean transmit;
    public final List ruleSets = new ArrayList();
    public final List secondaryTags = new ArrayList();
    public final List primaryTags = new ArrayList();
    public final String description;
    /**
     * Bit set as produced by encodeFlags; writeTo sends it unchanged.
     */
    public int flags;
    public final List extraTags = new ArrayList();
    public final MenuDataSource attachments;

    /**
     * Leaves transmit false and every list empty; the passed text goes only into attachments,
     * while the description field stays null.
     */
    public OrderRecord(String account, Long orderId, String desc, int flags) {
		this.accountId = account;
        this.orderId = orderId;
		this.attachments = new MenuDataSource(desc);
        this.flags = flags;
        this.description = null;
    }

    public OrderRecord(ActionContext ctx) {
        accountId = FieldTags.ACCOUNT_ID.read(ctx.getData());
        orderId = FieldTags.ORDER_ID.readLong(ctx.getData());
        transmit = FieldTags.TRANSMIT.readBoolean(ctx.getData());

        String ruleSetList = FieldTags.RULE_SETS.read(ctx.getData());
        // Split on the FIX group separator; SEPARATOR and delim below hold the same value.
        ruleSets.addAll(StringHelper.splitToList(ruleSetList, SEPARATOR));

        String secondaryTagsList = FieldTags.SECONDARY_TAGS.read(ctx.getData());
        String delim = FixUtils.groupSeparator;
        secondaryTags.addAll(StringHelper.splitToList(secondaryTagsList, delim));

        String readExtra = FieldTags.EXTRA_TAGS.read(ctx.getData());
        // Extra tags are optional: a missing field leaves the list empty.
        if (readExtra != null) {
			extraTags.addAll(StringHelper.splitToList(readExtra, delim));
		}

        String primaryTagsList = FieldTags.PRIMARY_TAGS.read(ctx.getData());
        // An empty or missing primary tags field leaves the list empty.
        if (!CoreUtils.isEmpty(primaryTagsList)) {
            primaryTags.addAll(StringHelper.splitToList(primaryTagsList, delim));
        }

        description = FieldTags.DESCRIPTION.read(ctx.getData());

        // Attachments get the raw unsplit rule-set string and only the first secondary tag, null
        // when there is none; secondary tags "A" and "B" give "A".
        this.attachments = new MenuDataSource(ruleSetList, secondaryTags.isEmpty() ? null : (String) secondaryTags.get(0), description);

        // Runs after the rule sets are split, so LinkTracker receives the complete list.
        LinkTracker.addLinks(ruleSets);
    }

    /**
     * Packs the booleans into bits: auto sets 2 and send sets 1, so (true, true) gives 3, (true,
     * false) gives 2 and (false, false) gives 0.
     */
    public static int encodeFlags(boolean auto, boolean send) {
        int result = 0;
        if (auto) {
            result = result | 2;
        }
        if (send) {
            result = result | 1;
        }
        return result;
    }

    /**
     * Each of the three fields is added only when non-empty, so an empty menu adds no tags at all.
     */
    public static void writeAttachments(OrderSubmitMessage message, MenuDataSource menu) {
        String ruleSets = menu.getRuleSets();
        if (CoreUtils.isNotEmpty(ruleSets)) {
			message.addTag(FieldTags.RULE_SETS.of(ruleSets));
		}
        String secondaryTags = menu.getSecondaryTags();
        if (CoreUtils.isNotEmpty(secondaryTags)) {
			message.addTag(FieldTags.SECONDARY_TAGS.of(secondaryTags));
		}
        String description = menu.getDescription();
        if (CoreUtils.isNotEmpty(description)) {
			message.addTag(FieldTags.DESCRIPTION.of(description));
		}
    }

    public boolean isTransmit() {
		return transmit;
	}

    /**
     * Splits the attachments description on semicolons, so "a;b" yields two entries.
     */
    public StringVector getAttachmentString() {
        return StringHelper.splitToVector(attachments.getDescription(), ";");
    }

    public boolean hasDescription() {
        return StringHelper.hasPipeField(description);
    }

    public List getExtraTags() {
        return extraTags;
    }

	public List getRuleSets() {
		return ruleSets;
	}

    public Long getOrderId() {
        return orderId;
    }

    public String getAccountId() {
        return accountId;
    }

    public List getSecondaryTags() {
		return secondaryTags;
	}

	public void writeTo(OrderSubmitMessage message) {
        message.addTag(FieldTags.ACCOUNT_ID.of(accountId));
	    message.addTag(FieldTags.ORDER_ID.of(orderId));
        message.addTag(FieldTags.FLAGS.of(flags));
		// Account, id and flags are always written first; attachment tags follow them.
		if (attachments != null) {
			writeAttachments(message, attachments);
		}
    }

	public List getPrimaryTags() {
		return primaryTags;
	}
}
