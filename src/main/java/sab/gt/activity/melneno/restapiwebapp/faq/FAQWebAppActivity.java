/*
 * Hosts the support web app in a FAQWebAppFragment, which receives the launching intent's extras
 * as arguments. On creation it reads the web-app parameters. When their display rules carry the
 * SHOW_CONTACT_US flag, each toolbar's contact-us tool is shown and set to open the SSO browser,
 * and an empty title is replaced by the SUPPORT string. Config menu items come from the fragment
 * while it exists.
 */
package sab.gt.activity.melneno.restapiwebapp.faq;

import android.os.Bundle;
import android.view.View;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import sso.AssoAuthenticator;

import app.melneno.actions.ShowContactUsAction;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.TwsToolbar;
import app.shared.web.WebAppParams;
import app.shared.web.WebPageFlag;

import ssoserver.SsoAction;

import app.compat.AndroidResources;

public class FAQWebAppActivity extends RestWebAppActivity<FAQWebAppFragment> {

    /**
     * Opens the SSO browser for the CS_WEB_TICKET action, with this activity as context.
     */
    private final View.OnClickListener m_contactUSListener = view -> AssoAuthenticator.openSsoBrowser(this, SsoAction.CS_WEB_TICKET); 

    @Override
    public FAQWebAppFragment createFragment() {
        FAQWebAppFragment fragment = new FAQWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowAsyncDialogRecreate() {
        return false;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        FAQWebAppFragment fragment = fragment();
        if (fragment != null) {
            return fragment.configItemsList();
        }
        // Returns an empty list before the fragment is available, so callers never get null here.
        return new ArrayList<PageConfigContext>();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_contact_us_3dot;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        WebAppParams request = webappInitData();
        if (request != null) {
            if (WebPageFlag.containsFlag(ShowContactUsAction.SHOW_CONTACT_US, request.getDisplayRules())) {
                // Every toolbar is checked, and toolbars without a contact_us_tool view are
                // skipped.
                for (TwsToolbar toolbar : getTwsToolbars()) {
                    View contactUsView = toolbar.findViewById(R.id.contact_us_tool);
                    if (contactUsView != null) {
                        contactUsView.setVisibility(View.VISIBLE);
                        contactUsView.setOnClickListener(m_contactUSListener);
                    }
                }
            }
            if (CoreUtils.isEmpty(request.getTitle())) {
                setTitle(AndroidResources.getString(R.string.SUPPORT));
            }
        }
    }
}
