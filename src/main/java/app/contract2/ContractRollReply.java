/*
 * Reads a contract roll reply from an ActionContext's settings store into public final fields: sub
 * type, old and new conidEx, company name, description and two expiry types. All values are read
 * once in the constructor through FieldTags accessors, and the getters and toString only return or
 * print them.
 */
package app.contract2;

import fix.message.ActionContext;
import fix.message.SettingsStore;

import fix.tag.FieldTags;

public class ContractRollReply
{
   public final String subType;
   public final String oldConidEx;
   public final String conidEx;
   public final String companyName;
   public final String description;
   public final Integer  expiryType;
   public final Integer  expiryTypeNext;

   public ContractRollReply( ActionContext v2 )
   {
      final SettingsStore undTags = v2.getSettingsStore();
      // The sub type, old conidEx and both expiry values use the tag's typed read(), while the
      // three text fields use readString().
      subType = FieldTags.SUB_TYPE.read( undTags);
      oldConidEx = FieldTags.OLD_CONIDEX.read( undTags );
      conidEx = FieldTags.CONIDEX.readString( undTags );
      companyName = FieldTags.COMPANY_NAME.readString( undTags );
      description = FieldTags.DESCRIPTION.readString( undTags );
      expiryType = FieldTags.EXPIRY_TYPE.read( undTags );
      expiryTypeNext = FieldTags.EXPIRY_TYPE_NEXT.read( undTags );
   }

   public String getCompanyName() { return companyName; }

   public String getConidEx() { return conidEx; }

   public String getOldConidEx() { return oldConidEx; }

   public String getDescription() {return description;}

   public Integer getExpiryType() {return expiryType;}

   public Integer getExpiryTypeNext() {return expiryTypeNext;}

   public String getSubType () {return subType;}

   @Override
   public String toString()
   {
      return "ContractRollReply [m_subType=" + subType
            +  ", m_conidexOld=" + oldConidEx + ", m_conidex=" + conidEx
            + ", m_companyName=" + companyName
            + ", m_description=" + description
            + ", m_expiryType=" + expiryType
            + ", m_expiryTypeNext=" + expiryTypeNext
            + "]";
   }
}
