/*
 * Lens settings fragment that picks its web subscription type by lens and follows account changes.
 * newSubscriptionInstance returns a SolvaLixWebAppSubscriptionBase for the FIN lens and a
 * TopDialectsPreprocessor for every other lens. The account listener is registered with Control on
 * each resume and removed on destroy. It calls accountSelected only for a non-empty account whose
 * allocation id differs from the last one it saw.
 */
package sab.gt.impact.lens;

import account.Account;
import account.AccountListener;

import android.os.Bundle;

import control.Control;

import text.CoreUtils;

import app.solvalix.SolvaLixWebAppSubscriptionBase;

import webapp.nativebridge.BaseNativeWebFragment;

import custom.preprocess.TopDialectsPreprocessor;

import sab.gt.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.Lens;
import app.shared.web.WebAppParams;

public class ImpactLensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<BaseNativeWebFragment> {

    /**
     * Allocation id of the last account passed to accountSelected; null until the first selection.
     */
    protected String m_currentAccountAllocationId;
    private final AccountListener m_accountListener;

    public ImpactLensSettingsWebAppFragment() {
        // The listener is built once in the constructor, so the same instance reaches
        // addAccountListener and removeAccountListener. For example, updates for accounts with ids
        // A, A, B call accountSelected twice, first for A and then for B.
        m_accountListener = updatedAccount -> {
            if (!Account.isNullOrEmpty(updatedAccount)) {
                if (!CoreUtils.stringsEqual(m_currentAccountAllocationId, updatedAccount.allocationId())) {
                    m_currentAccountAllocationId = updatedAccount.allocationId();
                    accountSelected(updatedAccount);
                }
            }
        };
    }

    /**
     * The bundle becomes the fragment's arguments as given; this is the factory that
     * ImpactLensSettingsWebAppActivity uses with its intent extras.
     */
    public static ImpactLensSettingsWebAppFragment getInstance(Bundle bundle) {
        ImpactLensSettingsWebAppFragment fragment = new ImpactLensSettingsWebAppFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public BaseNativeWebFragment newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        if (getCurrentLens() == Lens.FIN) {
            return new SolvaLixWebAppSubscriptionBase(key, webAppParams);
        } else {
            return new TopDialectsPreprocessor(key, webAppParams);
        }
    }

    @Override
    public String loggerName() {
        return "ImpactLensSettingsWebAppFragment";
    }

    @Override
    public final boolean supportsAccountChange() {
        return true;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (supportsAccountChange()) {
            Control.getInstance().addAccountListener(m_accountListener);
        }
    }

    @Override
    public void onDestroy() {
        if (supportsAccountChange()) {
            Control.getInstance().removeAccountListener(m_accountListener);
        }
        super.onDestroy();
    }
}
