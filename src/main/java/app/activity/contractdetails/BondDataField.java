package app.activity.contractdetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.compat.AndroidResources;
import app.flags.IntFlags;
import control.Record;
import fix.message.OrderResponseBuilder;
import fix.tag.FieldTags;
import sab.gt.app.R;
import text.CoreUtils;

/**
 * The bond values the contract details bond sections and the bond order entry panel show: each is read
 * from the record's field of the same meaning and has its label. Feature fields are yes/no values.
 */
public enum BondDataField {
    ISSUER(FieldTags.ISSUER.getCode(), R.string.ISSUER, false),
    BOND_TYPE(FieldTags.BOND_TYPE.getCode(), R.string.BOND_TYPE, false),
    COUPON(FieldTags.COUPON.getCode(), R.string.COUPON, false),
    COUPON_FREQUENCY(FieldTags.FREQUENCY.getCode(), R.string.COUPON_FREQUENCY, false),
    MATURITY(FieldTags.MATURITY_DATE.getCode(), R.string.MATURITY, false),
    YIELD(FieldTags.YIELD.getCode(), R.string.YIELD, false),
    RATING(FieldTags.RATING.getCode(), R.string.RATING, false),
    FACE_VALUE(FieldTags.FACE_VALUE.getCode(), R.string.FACE_VALUE, false),
    CURRENCY(FieldTags.CURRENCY.getCode(), R.string.CURRENCY, false),
    COUNTRY(FieldTags.COUNTRY.getCode(), R.string.COUNTRY, false),
    SECTOR(FieldTags.SECTOR.getCode(), R.string.SECTOR, false),
    INDUSTRY(FieldTags.INDUSTRY.getCode(), R.string.INDUSTRY, false),
    CUSIP(FieldTags.CUSIP.getCode(), R.string.CUSIP, false),
    ISIN(FieldTags.ISIN.getCode(), R.string.ISIN, false),
    /** The date of the bond's next call/put option. */
    NEXT_OPTION(FieldTags.NEXT_OPTION_DATE.getCode(), R.string.NEXT_OPTION, false),
    CALLABLE(FieldTags.CALLABLE.getCode(), R.string.CALLABLE, true),
    AMORTISING(FieldTags.AMORTISING.getCode(), R.string.AMORTISING, true);

    public static final List<BondDataField> GENERAL_REDUCED = Arrays.asList(ISSUER, COUPON, MATURITY, RATING);
    public static final List<BondDataField> GENERAL_EXTENDED = Arrays.asList(ISSUER, BOND_TYPE, COUPON, COUPON_FREQUENCY,
            MATURITY, RATING, FACE_VALUE, CURRENCY, COUNTRY, SECTOR);
    public static final List<BondDataField> FEATURES = Arrays.asList(CALLABLE, AMORTISING);
    /** The CD4 characteristics: the bond type shown as text, then the features. */
    public static final List<BondDataField> CONTRACT_DETAILS_4_FEATURES = Arrays.asList(BOND_TYPE, CALLABLE, AMORTISING);
    public static final List<BondDataField> ORDER_ENTRY_DESCRIPTION = Arrays.asList(COUPON, MATURITY, YIELD, RATING);
    /** For the description lists: leave the next option out (CD4 shows it in its own section). */
    public static final List<BondDataField> EXCLUDE_NEXT_OPTION = Collections.singletonList(NEXT_OPTION);

    private static final List<BondDataField> DESCRIPTION_REDUCED = Arrays.asList(CUSIP, ISIN, YIELD, NEXT_OPTION);
    private static final List<BondDataField> DESCRIPTION_EXTENDED = Arrays.asList(CUSIP, ISIN, YIELD, NEXT_OPTION,
            INDUSTRY, CURRENCY, FACE_VALUE);

    private final int m_fieldId;
    private final int m_labelResId;
    private final boolean m_feature;

    BondDataField(int fieldId, int labelResId, boolean feature) {
        m_fieldId = fieldId;
        m_labelResId = labelResId;
        m_feature = feature;
    }

    public static List<BondDataField> descriptionSectionReducedList(List<BondDataField> excluded) {
        return without(DESCRIPTION_REDUCED, excluded);
    }

    public static List<BondDataField> descriptionSectionExtendedList(List<BondDataField> excluded) {
        return without(DESCRIPTION_EXTENDED, excluded);
    }

    private static List<BondDataField> without(List<BondDataField> fields, List<BondDataField> excluded) {
        List<BondDataField> list = new ArrayList<>(fields);
        if (excluded != null) {
            list.removeAll(excluded);
        }
        return list;
    }

    /** The record fields to request for the given bond fields (and their child fields). */
    public static IntFlags createFlagsList(List<BondDataField> fields) {
        IntFlags flags = new IntFlags();
        if (fields != null) {
            for (BondDataField field : fields) {
                flags.add(Integer.valueOf(field.m_fieldId));
                List<BondDataField> children = field.childFields();
                if (children != null) {
                    for (BondDataField child : children) {
                        flags.add(Integer.valueOf(child.m_fieldId));
                    }
                }
            }
        }
        return flags;
    }

    public int labelResourceId() {
        return m_labelResId;
    }

    /** The fields shown under this one as a group (none of the bond fields groups others). */
    public List<BondDataField> childFields() {
        return null;
    }

    /** A text field shows its value in place of a label; a feature shows its label with a yes/no mark. */
    public boolean useValueAsLabel() {
        return !m_feature;
    }

    public boolean isFeature() {
        return m_feature;
    }

    /** The record's value; a feature's is "true"/"false"; null when the record has none. */
    public String value(Record record) {
        String raw = record.getFieldValue(m_fieldId);
        if (m_feature && raw != null) {
            return String.valueOf(OrderResponseBuilder.isTrueValue(raw));
        }
        return raw;
    }

    /** True for a feature the bond has. */
    public boolean isTrue(Record record) {
        return m_feature && OrderResponseBuilder.isTrueValue(record.getFieldValue(m_fieldId));
    }

    /** The value as shown: a feature as Yes/No; null when the record has none. */
    public String displayValue(Record record) {
        String value = value(record);
        if (value == null || !m_feature) {
            return CoreUtils.isEmpty(value) ? null : value;
        }
        return AndroidResources.getString(isTrue(record) ? R.string.YES : R.string.NO);
    }
}
