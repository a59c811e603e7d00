/*
 * Turns the payload of a portfolio message into Position and Partition objects. The constructor
 * splits the payload into per-item vectors with MessageUtil.parseVectors and then sorts each
 * vector by its fields. A vector with a POSITION_KEY value becomes a Position through parseItem;
 * otherwise, one with a PARTITION_KEY value becomes a Partition through applyFields; a vector with
 * neither is dropped. parseItem gathers repeating-group fields into lists and turns each finished
 * list into a child Position with addGroup. The COMPLETE and STATUS_FLAG fields of the message are
 * kept alongside the source context.
 */
package portfolio;

import control.Control;
import control.MarketDataManager;

import fix.tag.FieldTags;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.TagValue;

import utils.MessageUtils;
import utils.ObjectVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PortfolioBuilder {
    /**
     * Positions are kept in payload order. This list is never null, while partitions stays null
     * when the payload holds no partition.
     */
    public final List items = new ArrayList();
    public final boolean isComplete;
    public static final int PARTITION_FIX_TAG = FieldTags.PARTITION_KEY.fixId();
    public static final int POSITION_FIX_TAG = FieldTags.POSITION_KEY.fixId();
    public Boolean flag;
    /**
     * The list is created by the first addPartition call.
     */
    public List partitions;
    public final ActionContext source;

    public PortfolioBuilder(ActionContext source, int[] items) {
        ObjectVector vector = MessageUtil.parseVectors(items, source.getPayload(), false);
        // True whenever a COMPLETE field is present, whatever its value.
        this.isComplete = FieldTags.COMPLETE.lookup(source.getMessage()) != null;
        // the result is not used
        Control.getInstance().getBootstrapHandler();
        int vectorLimit = vector.size();

        for (int i = 0; i < vectorLimit; ++i) {
            ObjectVector itemVector = (ObjectVector) vector.get(i);
            // The position check comes first, so a vector carrying both keys becomes a Position.
            if (hasField(itemVector, POSITION_FIX_TAG)) {
                Position item = new Position();
                parseItem(itemVector, item);
                this.items.add(item);
            } else if (findValue(itemVector, PARTITION_FIX_TAG) != null) {
                Partition partition = new Partition();
                applyFields(itemVector, partition);
                addPartition(partition);
            }
        }
        this.flag = FieldTags.STATUS_FLAG.find(source.getMessage());
        this.source = source;
    }

    /**
     * Builds one child Position from a group's tag values. Each fix id maps to its group key, and
     * a GROUP_OVERRIDES entry for that key replaces it.
     */
    public static void addGroup(List fixTags, Position item) {
        Position group = new Position(item);
        Iterator it = fixTags.iterator();

        while (it.hasNext()) {
            TagValue tagValue = (TagValue) it.next();
            FieldTags.ActionKey k = FieldTags.groupKeyFor(tagValue.getFixId());
            FieldTags.ActionKey override = FieldTags.GROUP_OVERRIDES.get(k);
            String v = tagValue.getValue();
            if (override != null) {
                group.addTag(override.create(v));
            } else {
                group.addTag(k.create(v));
            }
        }

        // loadRecord reads CONID_EX, so it must run after the tags are added; for a child it
        // builds the record from the parent's conid.
        group.loadRecord();
        // Children are keyed by conid, so a later group with the same conid replaces an earlier
        // one in the map.
        item.getChildren().put(group.getConId(), group);
    }

    public static boolean hasField(ObjectVector itemVector, int fixTag) {
        return findValue(itemVector, fixTag) != null;
    }

    public static void applyFields(ObjectVector itemVector, ApiMessage item) {
        Iterator it = itemVector.iterator();

        while (it.hasNext()) {
            TagValue v = (TagValue) it.next();
            int fixId = v.getFixId();
            FieldTags.ActionKey k = FieldTags.keyFor(fixId);
            if (k != null) {
                item.addTag(k.create(v.getValue()));
            } else {
                // An unknown fix id is logged and skipped, and the remaining fields of the vector
                // are still applied.
                MessageUtils.logError("FixTag for fixId=" + fixId + " not found");
            }
        }

    }


    public static void parseItem(ObjectVector itemVector, Position item) {
        List fixTags = null;
        Iterator it = itemVector.iterator();

        while (it.hasNext()) {
            TagValue v = (TagValue) it.next();
            int fixId = v.getFixId();
            FieldTags.ActionKey k = FieldTags.keyFor(fixId);
            if (k != null) {
                // type 16 entries belong to a repeating group; each group begins with GROUP_START
                if (16 == k.type()) {
                    if (k == FieldTags.GROUP_START) {
                        // A new GROUP_START closes the group before it, so each group is flushed
                        // as soon as the next one begins.
                        if (fixTags != null) {
                            addGroup(fixTags, item);
                        }

                        fixTags = new ArrayList();
                        fixTags.add(v);
                    } else if (fixTags != null) {
                        fixTags.add(v);
                    }
                } else if (FieldTags.EXTRA_PARAMS.equals(k)) {
                    // EXTRA_PARAMS is handed to MarketDataManager and not stored on the position.
                    MarketDataManager.parseExtraParams(v.getValue());
                } else {
                    item.addTag(k.create(v.getValue()));
                }
            } else {
                MessageUtils.logError("FixTag for fixId=" + fixId + " not found");
            }
        }

        // Flushes the last open group, which no later GROUP_START would close. For example, fields
        // S a b S c, where S is GROUP_START, give two groups, [S a b] and [S c].
        if (fixTags != null) {
            addGroup(fixTags, item);
        }

    }

    /**
     * Returns the value of the first field with the given fix id, or null if none matches. A
     * matching field whose value is null also gives null, so hasField reports that field as
     * missing.
     */
    public static String findValue(ObjectVector itemVector, int fixTag) {
        Iterator it = itemVector.iterator();

        TagValue v;
        do {
            if (!it.hasNext()) {
                return null;
            }

            v = (TagValue) it.next();
        } while (v.getFixId() != fixTag);

        return v.getValue();
    }


    public final void addPartition(Partition partition) {
        if (partitions == null) {
            partitions = new ArrayList();
        }
        partitions.add(partition);
    }

    public Boolean getFlag() {
        return flag;
    }

    public ActionContext getSource() {
        return source;
    }

    public List getPartitions() {
        return partitions;
    }

    public List getItems() {
        return items;
    }

    public boolean isComplete(){
        return isComplete;
    }
}
