/*
 * Extends the contract buttons panel with a full-chart view found by id in the panel layout. The
 * chart is hidden when the host reports legs info or a tradable contract; otherwise it gets the
 * panel's actionClickListener. showNoRecordState applies this rule at once. updatePanel applies it
 * only once the host's data is ready, and also hides the chart when canCloseCombo is false.
 * findTextViews sets fullChartView. Until then the other overrides see null and skip the chart,
 * except collectViews, which adds whatever the field holds.
 */
package app.activity.contractdetails2;

import android.view.View;

import java.util.List;

import app.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import app.activity.contractdetails.ContractButtonsPanel;
import app.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import sab.gt.app.R;

import app.compat.AndroidResources;

public class FullChartSection extends ContractButtonsPanel {

    public View fullChartView;

    public FullChartSection(ContractDetailsSectionOptions options) {
        super(options);
    }

    @Override
    public List<View> collectViews() {
        List<View> viewList = super.collectViews();
        viewList.add(fullChartView);
        return viewList;
    }

    @Override
    public void showNoRecordState() {
        // both flags are read before deciding
        boolean hasLegsInfo = ((ContractDetailsSectionOptions) host).hasLegsInfo();
        boolean tradable = ((ContractDetailsSectionOptions) host).isTradable();
        // With legs info or a tradable contract, the status text gets the taller error height and
        // up to 3 lines; otherwise it gets the button height and 2 lines.
        if (hasLegsInfo || tradable) {
            if (fullChartView != null) {
                fullChartView.setVisibility(View.GONE);
            }
            statusText.getLayoutParams().height = AndroidResources.getDimensionPixels(R.dimen.cd_error_height);
            statusText.setMaxLines(3);

        } else {
            if (fullChartView != null) {
                fullChartView.setOnClickListener(actionClickListener);
            }
            statusText.getLayoutParams().height = AndroidResources.getDimensionPixels(R.dimen.ct_new_button_height);
            statusText.setMaxLines(2);
        }
    }

    @Override
    public void findTextViews() {
        super.findTextViews();

        fullChartView = panel.findViewById(R.id.full_chart);

    }

    @Override
    public String getLoggerName() {
        return "ButtonsPanelAdapter";
    }

    @Override
    public void resetPanel() {
        super.resetPanel();
        // Puts the chart back as the panel's first child after the base reset.
        if (fullChartView != null) {
            panel.addView(fullChartView, 0);
        }
    }

    @Override
    public void updatePanel() {
        super.updatePanel();
        // Nothing here, including the reasons buttons, is updated until the host reports its data
        // as ready.
        if (((ContractDetailsSectionOptions) host).isDataReady()) {
            if (fullChartView != null) {
                if (((ContractDetailsSectionOptions) host).canCloseCombo()) {
                    boolean hasLegsInfo = ((ContractDetailsSectionOptions) host).hasLegsInfo();
                    boolean tradable = ((ContractDetailsSectionOptions) host).isTradable();
                    if (hasLegsInfo || tradable) {
                        fullChartView.setVisibility(View.GONE);
                    } else {
                        fullChartView.setOnClickListener(actionClickListener);
                    }
                } else {
                    fullChartView.setVisibility(View.GONE);
                }
            }

            updateReasonsButtons();
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsSheet(CharSequence errorMsg) {
        return TradingRestrictedBottomSheetDialog.newInstance(errorMsg);
    }
}
