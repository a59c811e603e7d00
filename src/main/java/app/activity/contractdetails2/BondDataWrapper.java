package app.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.activity.contractdetails.BondDataField;
import app.shared.util.BaseUIUtil;
import control.Record;
import sab.gt.app.R;
import text.CoreUtils;

/**
 * Builds one label/value row per bond field in the view's bond field container (replacing the rows a
 * previous wrapper put there) and fills them from the record. VALUE_TYPE rows show the field's value and
 * are shown when it has one; BOOLEAN_TYPE rows (features) show only their label, and only when true.
 */
public class BondDataWrapper {

    public enum DataType { VALUE_TYPE, BOOLEAN_TYPE }

    private final DataType m_type;
    private final List<BondDataField> m_fields = new ArrayList<>();
    private final List<View> m_rows = new ArrayList<>();

    public BondDataWrapper(Activity activity, View root, List fields, DataType type) {
        m_type = type;
        ViewGroup container = root.findViewById(R.id.bond_fields_container);
        container.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        if (fields != null) {
            for (Object item : fields) {
                BondDataField field = (BondDataField) item;
                View row = inflater.inflate(R.layout.contract_details_name_value_new, container, false);
                TextView label = row.findViewById(R.id.label);
                label.setText(field.labelResourceId());
                container.addView(row);
                m_fields.add(field);
                m_rows.add(row);
            }
        }
    }

    /** True when one of the fields is a feature the bond has. */
    public boolean hasTrueValue(Record record) {
        for (BondDataField field : m_fields) {
            if (field.isTrue(record)) {
                return true;
            }
        }
        return false;
    }

    public void updateAll(Record record) {
        for (int i = 0; i < m_fields.size(); i++) {
            BondDataField field = m_fields.get(i);
            View row = m_rows.get(i);
            TextView valueView = row.findViewById(R.id.value);
            if (m_type == DataType.BOOLEAN_TYPE) {
                valueView.setText("");
                BaseUIUtil.setVisibleOrGone(row, field.isTrue(record));
            } else {
                String value = field.displayValue(record);
                valueView.setText(value);
                BaseUIUtil.setVisibleOrGone(row, CoreUtils.isNotEmpty(value));
            }
        }
    }
}
