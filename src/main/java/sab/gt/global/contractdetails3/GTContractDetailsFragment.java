/*
 * Contract details fragment that hides the footer view and adds a forecast disclosure with a help
 * link, shown only while the current record is a forecast contract.
 */
package sab.gt.global.contractdetails3;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.ContractDetailsFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

public class GTContractDetailsFragment extends ContractDetailsFragment {
    
private TextView m_ftDisclosure;
    
    @Override
    public void initFooter(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // requireViewById throws if the layout lacks this id; updateFromRecordUi reads the field,
        // so it relies on this assignment having already run.
        m_ftDisclosure = view.requireViewById(R.id.gt_forecast_trader_disclosure);
        ContractUiUtils.setupHelpLink(m_ftDisclosure);
    }

    @Override
    public void updateFromRecordUi() {
        super.updateFromRecordUi();
        // Visibility is recomputed on every record update, so the disclosure appears or disappears
        // as the record starts or stops being a forecast contract.
        BaseUIUtil.setVisibleOrGone(m_ftDisclosure, record().isForecastContract());
    }
}
