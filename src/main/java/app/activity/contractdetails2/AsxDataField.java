package app.activity.contractdetails2;

import control.Record;
import sab.gt.app.R;

/**
 * The rows of the ASX section, in display order: label, the record value it shows and the tooltip of its
 * info sign (0: none).
 */
public enum AsxDataField {
    PRODUCT(R.string.ASX_PRODUCT, 0),
    MULTIPLIER(R.string.MULTIPLIER, R.string.ASX_MULTIPLIER_TOOLTIP);

    private final int m_labelResId;
    private final int m_tooltipResId;

    AsxDataField(int labelResId, int tooltipResId) {
        m_labelResId = labelResId;
        m_tooltipResId = tooltipResId;
    }

    public int labelResourceId() {
        return m_labelResId;
    }

    public int getTooltip() {
        return m_tooltipResId;
    }

    public String value(Record record) {
        return this == PRODUCT ? record.getAsxData() : record.getMultiplier();
    }
}
