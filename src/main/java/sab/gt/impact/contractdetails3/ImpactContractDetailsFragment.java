/*
 * Impact contract-details fragment that sets up the footer, relays account changes to sections and
 * refreshes the impact section on request. The footer has a disclosures link that opens
 * ImpactLegalActivity, a FAQ link, and a forecast-trader disclosure whose visibility follows the
 * current record. The account listener is added in onResumeGuarded and removed in
 * onDestroyGuarded, and each change is passed to every section fragment. A result with
 * RequestCodes.IMPACT_LENS_UPDATE sends a refresh message to the impact section's web app.
 */
package sab.gt.impact.contractdetails3;

import account.Account;
import account.AccountListener;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import control.Control;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.sections.ContractDetailsSection;
import sab.gt.impact.legal.ImpactLegalActivity;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.shared.util.ContractUiUtils;
import app.shared.util.RequestCodes;

public class ImpactContractDetailsFragment extends ContractDetailsFragment {

    private TextView m_ftDisclosure;
    private View m_ftDisclosureSeparator;

    @Override
    public String loggerName() {
        return "ImpactContractDetailsFragment";
    }

    /**
     * Held in a field so the listener instance added on resume is the same object removed on
     * destroy; a new method reference at each call would be a different object.
     */
    private final AccountListener m_accountChangeListener = this::onAccountChanged;

    @Override
    public void initFooter(View footerRoot) {
        footerRoot.setVisibility(View.VISIBLE);
        footerRoot.requireViewById(R.id.disclosures).setOnClickListener(
                this::onCrypto2Disclosures
        );
        LinksUtils.bindFaqLink(footerRoot.requireViewById(R.id.scoring_methodology),
                "impact_methodology",
                R.string.IMPACT_SCORING_METHODOLOGY);

        // Kept as fields because updateFromRecordUi later toggles their visibility; they stay null
        // until initFooter has run.
        m_ftDisclosure = footerRoot.requireViewById(R.id.impact_forecast_trader_disclosure);
        m_ftDisclosureSeparator = footerRoot.requireViewById(R.id.forecast_trader_disclosure_separator);
        ContractUiUtils.setupHelpLink(m_ftDisclosure);
    }

    private void onCrypto2Disclosures(View source) {
        startActivity(new Intent(getContext(),
                ImpactLegalActivity.class));
    }

    private void onAccountChanged(Account account) {
        // Every section fragment receives the new account, in the order getSectionFragments
        // returns them.
        for (final ContractDetailsSection section : getSectionFragments()) {
            section.onAccountChanged(account);
        }
    }

    @Override
    public void onDestroyGuarded() {
        Control.getInstance().removeAccountListener(m_accountChangeListener);
        super.onDestroyGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Added after super.onResumeGuarded, so the base resume work finishes before account
        // callbacks can reach the sections.
        Control.getInstance().addAccountListener(m_accountChangeListener);
    }

    private void refreshImpactLens() {
        // Looks up the section by the "impact" id with the R2 prefix; when no such section exists,
        // nothing is sent.
        ContractDetailsSection impactFragment = getSectionFragment(CdSectionWrapperId.withR2Prefix("impact"));
        if (impactFragment != null) {
            impactFragment.sendMessageToWebApp("{\"action\":\"refresh\"}");
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only this request code triggers work; resultCode and data are not read.
        if (requestCode == RequestCodes.IMPACT_LENS_UPDATE) {
            refreshImpactLens();
        }
    }

    @Override
    public void updateFromRecordUi() {
        super.updateFromRecordUi();
        // The disclosure text and its separator follow the same flag, so they appear and disappear
        // together.
        final boolean isForecastTrader = record().isForecastTrader();
        BaseUIUtil.setVisibleOrGone(m_ftDisclosure, isForecastTrader);
        BaseUIUtil.setVisibleOrGone(m_ftDisclosureSeparator, isForecastTrader);
    }
}
