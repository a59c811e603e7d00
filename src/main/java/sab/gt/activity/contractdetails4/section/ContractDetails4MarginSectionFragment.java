/*
 * Shows the contract's long and short margin figures, both initial and maintenance, and hides the
 * whole section when record.getR12() returns null. onViewCreatedGuarded builds one MarginRow per
 * value cell, each pairing a side-specific field with a shared fallback field. updateFromRecordUi
 * refreshes every row on each record update, and onDestroyViewGuarded empties the list so rows
 * never outlive their views. Updates that arrive while no rows exist refresh nothing. Data arrives
 * through a MarginSubscription that the fragment creates from its section descriptor.
 */
package sab.gt.activity.contractdetails4.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.MarketDataChanges;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails2.ContractDetailsMarketField;
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment;
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import app.contractdetails.section.ContractDetails4Subscription;

/**
 * Section 'margin' section
 *
 */
public class ContractDetails4MarginSectionFragment extends ContractDetails4BaseFragment<ContractDetails4Subscription> {

    /**
     * Filled in onViewCreatedGuarded and cleared in onDestroyViewGuarded; it holds references into
     * the current view only.
     */
    private final List<MarginRow> m_marginDataList = new ArrayList<>();

    public ContractDetails4MarginSectionFragment() {
    }

    @Override public String loggerName() {
        return "ContractDetails4MarginSectionFragment";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_margin_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Binds the info icon to the FAQ entry keyed android_margin_info.
        LinksUtils.bindFaqLink(view.findViewById(R.id.margin_info_icon), "android_margin_info", null, true);

        // Long and short cells of one kind share a fallback: both initial cells fall back to
        // MARGIN_INITIAL, and both maintenance cells fall back to MARGIN_MAINTENANCE.
        m_marginDataList.addAll(Arrays.asList(
                new MarginRow(view, ContractDetailsMarketField.MARGIN_INITIAL_LONG, ContractDetailsMarketField.MARGIN_INITIAL, R.id.long_initial_value),
                new MarginRow(view, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, ContractDetailsMarketField.MARGIN_INITIAL, R.id.short_initial_value),
                new MarginRow(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.long_maintenance_value),
                new MarginRow(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.short_maintenance_value)
        ));
    }


    @Override
    public void onDestroyViewGuarded() {
        // Clearing drops the TextView references and stops a recreated view from appending a
        // second set of four rows.
        m_marginDataList.clear();
        super.onDestroyViewGuarded();
    }

    @Override
    public void updateFromRecordUi(Record record, MarketDataChanges changes) {
        final JSONObject marginSectionJson = record.getR12();
        // The section is visible only when getR12() returned a value, and the rows are refreshed
        // only in that case.
        BaseUIUtil.setVisibleOrGone(getView(), marginSectionJson != null);

        if (marginSectionJson == null) {
            return;
        }

        for (MarginRow marginData : m_marginDataList) {
            marginData.refresh(record);
        }
    }

    @Override
    public ContractDetails4Subscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsState data, Object... extra) {
        // The descriptor comes from the fragment logic and is passed on unchanged to the
        // subscription.
        final ContractDetails4SectionDescriptor desc = fragmentLogic.getSectionDescriptor();
        return new MarginSubscription(key, fragmentLogic, data, desc);
    }

    /**
     * Differs from ContractDetails4Subscription only by its logger name.
     */
    public static class MarginSubscription extends ContractDetails4Subscription {
        public MarginSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsState data, ContractDetails4SectionDescriptor desc) {
            super(key, fragmentLogic, data, desc);
        }

        @Override public String loggerName() {
            return "ContractDetails4MarginSectionSubscription";
        }
    }

    /**
     * One value cell, filled from primaryField when that field is visible in the UI and from
     * secondaryField otherwise.
     */
    public static class MarginRow {
        public final ContractDetailsMarketField primaryField;
        public final ContractDetailsMarketField secondaryField;
        public final TextView valueView;

        public MarginRow(View baseView, ContractDetailsMarketField primaryField, ContractDetailsMarketField secondaryField, int valueViewId) {
            this.primaryField = primaryField;
            this.secondaryField = secondaryField;
            this.valueView = baseView.findViewById(valueViewId);
        }

        public void refresh(Record record) {
            // For example, if MARGIN_INITIAL_SHORT is not visible but MARGIN_INITIAL is, the short
            // initial cell stays visible and shows the MARGIN_INITIAL value.
            final boolean primaryVisible = primaryField.visibleInUI(record);
            final boolean secondaryVisible = secondaryField.visibleInUI(record);
            // The cell is hidden only when neither field is visible; in that case its text is
            // still set from secondaryField.
            BaseUIUtil.setVisibleOrGone(valueView, primaryVisible || secondaryVisible);

            final String text = primaryVisible
                    ? primaryField.recordValue(record)
                    : secondaryField.recordValue(record);
            valueView.setText(text);
        }
    }
}
