/*
 * Holds one node of a partition tree as a message of fix tags, with getters that read fields
 * through FieldTags and an optional list of child partitions. Every tag added through addTag is
 * also passed to applyTag. applyTag parses the text of a SETTINGS tag with
 * PositionBook.parsePartitionFields and applies the resulting map to the settings object this node
 * owns, so settings follow the tags. The copy constructor rebuilds settings, attributes, children
 * and tags. addAllFrom only merges tags through updateTag.
 */
package portfolio;

import fix.tag.FieldTags;
import fix.tag.FixTag;
import fix.tag.StringTag;

import fix.message.ApiMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Partition extends ApiMessage {
    /**
     * This is a raw list of child Partitions. It is null until the first addChild, so getChildren
     * can return null.
     */
    public List children;
    public final PortfolioPosition settings;


    public Partition() {
        super("");
        settings = new PortfolioPosition();
    }

    public Partition(Partition source) {
        super(source.getMessageName());
        settings = new PortfolioPosition(source.settings);
        setAttributes(source.getAttributes());
        if (source.children == null) {
            children = null;
        } else {
            children = new ArrayList(source.children.size());
            // Each child is copied with copy(), so the copied tree holds new Partition objects at
            // every level rather than the source's nodes.
            for (Partition child : (List<Partition>) source.children) {
                children.add(child.copy());
            }
        }


        // Replaying each tag through addTag also re-applies any SETTINGS tag to the new settings
        // object.
        for (FixTag fixTag : (List<FixTag>) source.getFixTags()) {
            addTag(fixTag);
        }

    }

    public String getTagName() {
        return FieldTags.TAG_NAME.read(this);
    }

    @Override
    public Partition addTag(FixTag fix) {
        // The tag is stored first, and then applyTag updates settings. Both steps run for every
        // tag added this way.
        super.addTag(fix);
        applyTag(fix);
        return this;
    }

    public void addChild(Partition child) {
        if (children == null) {
            children = new ArrayList();
        }
        children.add(child);
    }

    public String getSettingsName() {
        return settings.getName();
    }

    public List getChildren() {
        return children;
    }

    public Partition copy(){
        return new Partition(this);
    }

    public Integer getIntValue() {
        return FieldTags.INT_VALUE.get(this);
    }

    public String getDisplayValue() {
        return settings.getDisplayValue();
    }


    /**
     * Null gives false, and only the value 1 gives true.
     */
    public static boolean isOne(Integer i) {
        return i != null && i == 1;
    }

    public PartitionSubType getSubType() {
        Integer subTypeId = getSubTypeId();
        // A missing SUB_TYPE gives null. So does an id with no matching constant: for example, id
        // 3 returns null.
        return subTypeId != null ? PartitionSubType.lookup(subTypeId) : null;
    }

    public boolean isAccount() {
        return getSubType() == PartitionSubType.ACCOUNT;
    }

    public boolean isAllPositionsByContract() {
        return getSubType() == PartitionSubType.ALL_POSITIONS_BY_CONTRACT;
    }

    /** Expanding this partition makes it the holder of the positions rows: the all-positions-by-contract partition lists them itself. */
    public boolean changesPositionsHolder() {
        return isAllPositionsByContract();
    }

    public boolean isIntValueOne() {
        return Partition.isOne(getIntValue());
    }

    public boolean isFilterValueOne() {
        return Partition.isOne(getFilterValue());
    }

    public enum PartitionSubType {
        ACCOUNT(1),
        ALL_POSITIONS_BY_CONTRACT(2);

        private final int m_id;

        PartitionSubType(int id) {
            m_id = id;
        }

        /**
         * Scans the constants in order. Id 1 gives ACCOUNT, id 2 gives ALL_POSITIONS_BY_CONTRACT,
         * and any other id gives null.
         */
        public static PartitionSubType lookup(int id) {
            for (PartitionSubType subType : values()) {
                if (subType.m_id == id) {
                    return subType;
                }
            }
            return null;
        }
    }

    public String getRawName() {
        return FieldTags.RAW_NAME.read(this);
    }

    public PortfolioPosition getSettings() {
        return settings;
    }

    /** The partition's row id (its key in the partition tree). */
    public String getRowId() {
        return FieldTags.ROW_ID.read(this);
    }

    /** The row id of the parent partition; blank for a root. */
    public String getParentId() {
        return FieldTags.PARENT_ID.read(this);
    }

    /** The id visibility and expand requests name the partition by: its row id. */
    public String getId() {
        return getRowId();
    }

    /** The pie groups of the partition (DATA: groups of key=value records, as PiePartitionRow splits them). */
    public String getTagData() {
        return FieldTags.DATA.read(this);
    }

    public String getPartitionKey() {
        return FieldTags.PARTITION_KEY.read(this);
    }

    public Integer getSubTypeId() {
        return FieldTags.SUB_TYPE.getInteger(this);
    }

    public Integer getItemType() {
        return FieldTags.ITEM_TYPE.get(this);
    }

    public String getSettingsValue() {
        return FieldTags.SETTINGS.read(this);
    }

    public Integer getFilterValue() {
        return FieldTags.FILTER_VALUE.get(this);
    }

    public String getSymbol() {
        return FieldTags.SYMBOL.read(this);
    }

    /**
     * Merges each source tag into this partition with updateTag, in the source's tag order. The
     * children list is left as it is.
     */
    public void addAllFrom(Partition source) {
        for (FixTag fixTag : (List<FixTag>) source.getFixTags()) {
            updateTag(fixTag);
        }
    }

    // a settings tag carries the partition fields, which are parsed into the settings object
    public final void applyTag(FixTag f) {
        FieldTags.ActionKey k = f.getKey();
        if (k == FieldTags.SETTINGS) {
            // The cast assumes a SETTINGS tag is a StringTag; any other tag class here throws
            // ClassCastException.
            String fields = (String) ((StringTag) f).getValue();
            // The parsed map is applied to the settings object; tags other than SETTINGS leave
            // settings unchanged.
            Map _settingattrs = PositionBook.parsePartitionFields(fields);
            settings.applyUpdate(_settingattrs);
        }
    }
}
