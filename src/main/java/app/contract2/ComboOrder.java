/*
 * Builds a combo order from raw tag values. Each value becomes a typed field, except the sec-types
 * list, which is parsed into legs.
 */
package app.contract2;

import java.util.List;

import fix.tag.FieldTags;
import fix.tag.FixTag;
import fix.tag.StringTag;

import fix.message.MessageUtil;
import fix.message.TagValue;

public class ComboOrder extends BaseOrder {
   public List legs;
   public OptionChain comboInfo;

   public static ComboOrder fromFields(List fields) {
      ComboOrder order = new ComboOrder();
      int size = fields.size();

      for(int i = 0; i < size; ++i) {
         TagValue field = (TagValue)fields.get(i);
         FieldTags.ActionKey key = FieldTags.keyFor(field.getTagId());
         FixTag tag = key.createField(field.getRawValue());
         // A sec-types field becomes the legs list and is not kept as a field. A later one
         // replaces earlier legs, and when there is none, legs stays null.
         if (key == FieldTags.SEC_TYPES) {
            order.legs = SecType.parseTypes((String)((StringTag)tag).getValue());
         } else {
            order.addField(tag);
         }
      }

      // Without template options, comboInfo stays null.
      if (MessageUtil.containsTag(fields, FieldTags.TEMPLATE_OPTIONS)) {
         order.comboInfo = OptionChain.ofTemplateOptions(fields);
      }

      return order;
   }
}
