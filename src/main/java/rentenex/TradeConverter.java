/*
 * Copies reply fields into TradeRecord objects. toTradeList splits the reply's data into groups
 * keyed on the UNIQUE_KEY tag and builds one record per group from whatever tags it can parse.
 * fillTradeFields reads every TradeField from the reply's single store into one given record.
 */
package rentenex;

import java.util.ArrayList;
import java.util.List;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import fix.tag.FixTag;
import trades.TradeField;

public abstract class TradeConverter {

    public static final int[] tagIds = { FieldTags.UNIQUE_KEY.tagId() };

    public static List toTradeList(ActionContext result) {
        List tradeConverterList = new ArrayList();
        for (Object group : MessageUtil.groupByTags(tagIds, result.getData())) {
            SettingsStore store = (SettingsStore) group;
            ApiMessage tradeRecord = new TradeRecord();
            // The record is listed before it is filled, so a group with no usable tag still yields
            // an empty record.
            tradeConverterList.add(tradeRecord);
            for (Object key : store.keySet()) {
                Integer tagId = (Integer) key;
                TradeField field = TradeField.getByTagId(tagId);
                String value = store.getText(tagId);
                FixTag fixTag = null;

                // A TradeField's own parser wins over the generic FieldTags lookup. A tag is
                // dropped when its text is null, when neither lookup knows it, or when parsing
                // gives null.
                if (value != null) {
                    if (field != null) {
                        fixTag = field.description().parseValue(value);
                    } else {
                        FieldTags.ActionKey actionKey = FieldTags.forTagId(tagId);

                        if (actionKey != null) {
                            fixTag = actionKey.parse(value);
                        }
                    }
                }

                if (fixTag != null) {
                    tradeRecord.add(fixTag);
                }
            }
        }
        return tradeConverterList;
    }

    public static void fillTradeFields(ActionContext result, ApiMessage tradeRecord) {
        SettingsStore messageFromCallback = result.getStore();

        for (TradeField field : TradeField.values()) {
            tradeRecord.add(field.description().readFrom(messageFromCallback));
        }
    }

}
