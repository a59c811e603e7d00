/*
 * Abstract base for order messages built on ApiMessage with an empty message type. Each getter
 * reads one field through its FieldTags entry, so subclasses such as ComboOrder only need to fill
 * the fields. The copy constructor hands the other order to ApiMessage.
 */
package app.contract2;

import java.util.List;

import control.Record;

import fix.tag.FieldTags;

import fix.message.ApiMessage;
import fix.message.TagValue;

public abstract class BaseOrder extends ApiMessage {
   public BaseOrder() {
      super("");
   }

   public BaseOrder(BaseOrder other) {
      super(other);
   }

   /**
    * Scans the raw TagValue entries for the special-leg tag id and stops at the first match. An
    * empty list gives false, and an element that is not a TagValue throws ClassCastException.
    */
   public static boolean hasSpecialLeg(List fields) {
      int size = fields.size();

      for(int i = 0; i < size; ++i) {
         TagValue field = (TagValue)fields.get(i);
         if (field.getTagId() == FieldTags.SPECIAL_LEG.getId()) {
            return true;
         }
      }

      return false;
   }

   public void addAllFrom(BaseOrder other) {
      this.getFields().addAll(other.getFields());
   }

   public String getGroupKey() {
      return FieldTags.GROUP_KEY.readFrom(this);
   }

   public String getRoutingKey() {
      return FieldTags.ROUTING_KEY.readFrom(this);
   }

   public String getSecType() {
      return FieldTags.SEC_TYPE.readFrom(this);
   }

   public boolean isPlaceholder() {
      return FieldTags.SPECIAL_LEG.readFrom(this) != null && FieldTags.SEC_TYPE.readFrom(this) == null;
   }

   public String getDisplayKey() {
      return Record.paxosFlag ? "PaXoS" : FieldTags.DISPLAY_KEY.readFrom(this);
   }

   public String getExchangeKey() {
      return FieldTags.EXCHANGE_KEY.readFrom(this);
   }

   public int getPriority() {
      return FieldTags.PRIORITY.readFrom(this);
   }
}
