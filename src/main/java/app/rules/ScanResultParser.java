/*
 * Splits a reply's tag values into runs and parses them into two lists. The contents list holds
 * ScannerGroup objects built from runs that start with INSTANCE_ID. The groups list holds
 * ScannerContent objects built from runs that start with TEXT. The filter given to splitByTags
 * keeps state: it accepts only INSTANCE_ID until a CONTENT_FLAG tag appears, and after that it
 * accepts CONTENT_FLAG and TEXT.
 */
package app.rules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fix.tag.FieldTags;
import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.TagValue;

public class ScanResultParser {
    public List groups;
    public List contents;

    public ScanResultParser(ActionContext v2) {
        List ops = MessageUtil.splitByTags(new MessageUtil.TagFilter() {
            @Override
            public boolean accept(int fieldTag) {
                // Seeing CONTENT_FLAG creates the groups list. This switches which tags the filter
                // accepts, and it also makes getGroups non-null. Without that tag, groups stays
                // null. Items are added only after splitting ends, so a second CONTENT_FLAG just
                // swaps in another empty list.
                if (fieldTag == FieldTags.CONTENT_FLAG.getId())
                    groups = new CopyOnWriteArrayList();
                if (groups == null)
                    return fieldTag == FieldTags.INSTANCE_ID.getId();
                else
                    return fieldTag == FieldTags.CONTENT_FLAG.getId()
                            || fieldTag == FieldTags.TEXT.getId();
            }
        }, v2.getTagValues(), false);
        this.contents = new CopyOnWriteArrayList();
        // Each run is classified by its first tag. Runs headed by CONTENT_FLAG, or by any other
        // tag, are skipped.
        for (Object o : ops) {
            List tagValues = (List) o;
            TagValue t0 = (TagValue) tagValues.get(0);
            if (t0.getTag() == FieldTags.INSTANCE_ID.getId()) {
                contents.add(parseGroup(tagValues));
            } else if (t0.getTag() == FieldTags.TEXT.getId()) {
                groups.add(parseContent(tagValues));
            }
        }
    }

    public List getContents() {
        return contents;
    }


    public List getGroups() {
        return groups;
    }

    /**
     * The first value is the group id, and a TEXT tag in second place becomes the group value.
     * Each later tag either opens a new ITEM, COMBO or MODE_ITEM entry or fills in the entry
     * opened last. The list needs at least two elements, because element 1 is read without a
     * check.
     */
    public static ScannerGroup parseGroup(List valueList) {
        final TagValue t0 = (TagValue) valueList.get(0);
        final ScannerGroup group = new ScannerGroup(t0.getValue());

        final TagValue t1 = (TagValue) valueList.get(1);
        if (t1.getTag() == FieldTags.TEXT.getId())
            group.setValue(t1.getValue());

        final List items = new CopyOnWriteArrayList();
        final List exclusions = new CopyOnWriteArrayList();
        final List filters = new CopyOnWriteArrayList();

        KeyValue lastObj = null;

        // Starts at index 2 when the second tag was the group text, otherwise at 1. For example,
        // [INSTANCE_ID=a, ITEM=k, TEXT=v] starts at 1: it creates KeyValue k and then sets its
        // value to v.
        for (int i = t1.getTag() == FieldTags.TEXT.getId() ? 2 : 1; i < valueList.size(); i += 1) {
            final TagValue t = (TagValue) valueList.get(i);
            if (t.getTag() == FieldTags.ITEM.getId()) {
                lastObj = new KeyValue(t.getValue());
                items.add(lastObj);
            } else if (t.getTag() == FieldTags.COMBO.getId()) {
                lastObj = new ProgramList(t.getValue());
                exclusions.add(lastObj);
            } else if (t.getTag() == FieldTags.MODE_ITEM.getId()) {
                lastObj = new ModeKeyValue(t.getValue());
                filters.add(lastObj);
            } else if (lastObj != null) {
                if (t.getTag() == FieldTags.TEXT.getId()) {
                    lastObj.setValue(t.getValue());
                } else if (t.getTag() == FieldTags.MODE.getId()
                        && lastObj instanceof ModeKeyValue) {
                    ((ModeKeyValue) lastObj).setMode(UpdateMode.fromValue(t.getValue()));
                } else if (t.getTag() == FieldTags.COMBO_VALUES.getId()
                        && lastObj instanceof ProgramList)
                    ((ProgramList) lastObj).parseEntries(t.getValue());
            }
        }

        group.setLists(items, exclusions, filters);
        return group;
    }

    /**
     * A repeated tag overwrites the earlier one, except COMBO, whose "k=v;..." pairs are all
     * appended to filters. Tags that are absent leave their fields as initialised.
     */
    public final ScannerContent parseContent(List tagValues) {
        String instanceId = "";
        String type = "";
        String exclusion = "";
        String name = "";
        List filters = new CopyOnWriteArrayList();

        for (Object object : tagValues) {
            TagValue tva = (TagValue) object;
            String value = tva.getValue();
            int fieldTag = tva.getTag();
            if (fieldTag == FieldTags.INSTANCE_ID.getId()) {
                instanceId = value;
            } else if (fieldTag == FieldTags.ITEM.getId()) {
                type = value;
            } else if (fieldTag == FieldTags.MODE_ITEM.getId()) {
                exclusion = value;
            } else if (fieldTag == FieldTags.TEXT.getId()) {
                name = value;
            } else if (fieldTag == FieldTags.COMBO.getId()) {
                ScannerUtils.parseKeyValues(filters, value);
            }
        }

        return new ScannerContent(name, instanceId, type, exclusion, filters);
    }
}
