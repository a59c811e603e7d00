/*
 * Builds a contract adjustment record from a list of tag-value pairs. Each recognised value is
 * kept as a string, except the adjustment type, which is parsed into an enum.
 */
package dividends;

import java.util.List;

import fix.message.TagValue;

import fix.tag.FieldTags;

public class ContractAdjustment {


    public String payDate;
    public String exDate;
    public String declarationDate;
    public String recordDate;
    public String amount;
    public String currency;
    public AdjustmentType adjustmentType;

    /**
     * A tag that appears twice keeps its last value, and an absent tag leaves its field null. An
     * unknown adjustment type key makes fromKey throw, so the constructor fails with
     * IllegalArgumentException.
     */
    public ContractAdjustment(List<TagValue> values) {
        for (TagValue value : values) {
            // Tags other than the seven checked below are ignored.
            FieldTags.ActionKey key = FieldTags.byTag(value.getTag());

            if (key == FieldTags.ADJUSTMENT_TYPE) {
                adjustmentType = AdjustmentType.fromKey(value.getValue());
            } else if (key == FieldTags.AMOUNT) {
                amount = value.getValue();
            } else if (key == FieldTags.CURRENCY) {
                currency = value.getValue();
            } else if (key == FieldTags.EX_DATE) {
                exDate = value.getValue();
            } else if (key == FieldTags.PAY_DATE) {
                payDate = value.getValue();
            } else if (key == FieldTags.DECLARATION_DATE) {
                declarationDate = value.getValue();
            } else if (key == FieldTags.RECORD_DATE) {
                recordDate = value.getValue();
            }
        }
    }

    public String getExDate() {
        return exDate;
    }

    public String declarationDate() {
        return declarationDate;
    }

    public String recordDate() {
        return recordDate;
    }

    public String getPayDate() {
        return payDate;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public AdjustmentType getAdjustmentType() {
        return adjustmentType;
    }

    public enum AdjustmentType {
        CASH("CASH"),
        STOCK("STOCK"),
        SPLIT("SPLIT"),
        RIGHT_OFFER("RIGHTS_OFFER"),
        SPIN_OFFS("SPIN_OFFS");

        private final String m_typeKey;

        AdjustmentType(String typeKey) {
            this.m_typeKey = typeKey;
        }

        /**
         * Matches on the wire key, not the constant name: RIGHTS_OFFER gives RIGHT_OFFER. A null
         * or unknown key throws instead of returning null.
         */
        public static AdjustmentType fromKey(String key) {
            for (AdjustmentType value : values()) {
                if (value.m_typeKey.equals(key)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("No enum with adjustment type (" + key + ") can be found.");
        }
    }
}
