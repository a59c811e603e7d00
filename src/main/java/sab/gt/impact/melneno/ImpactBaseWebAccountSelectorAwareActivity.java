/*
 * Base for account-selector-aware web activities that reads the web-app launch parameters from the
 * intent extras and caches them. The display flags in those parameters choose the impact root
 * container before the superclass creation runs, and can restyle every toolbar when the header is
 * set up. setupHeader then takes the title and toolbar behavior from the hosted fragment and sets
 * the toolbar height to the default material action bar height.
 */
package sab.gt.impact.melneno;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.give.CollectionUtils2;

import java.util.List;

import app.activity.base.BaseActivity;
import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import sab.gt.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;
import app.shared.web.WebPageFlag;

import app.compat.AndroidResources;

public abstract class ImpactBaseWebAccountSelectorAwareActivity<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseLeafWebActivityAccountSelectorAware<Frag> {
    /**
     * Lazily filled by webappInitData(); stays null until extras parse to a non-null value.
     */
    private WebAppParams m_webappInitData;

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        final WebAppParams webappInitData = webappInitData();
        if (webappInitData != null) {
            final List<WebPageFlag> flags = webappInitData.getDisplayRules();
            if (flags != null) {
                if ((CollectionUtils2.containsImpactFlag(flags))) {
                    // Set before super.onCreateGuarded so the container type is already chosen
                    // when the superclass creation runs.
                    setRootContainerType(BaseActivity.ContainerType.IMPACT);
                }
            }
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void setupHeader() {
        final WebAppParams webappInitData = webappInitData();
        if (webappInitData != null) {
            final List<WebPageFlag> flags = webappInitData.getDisplayRules();
            if (WebPageFlag.containsFlag(WebPageFlag.highlightNavItem, flags)) {
                for (TwsToolbar tb : getTwsToolbars()) {
                    // Every toolbar gets the flag applied, not only the primary one.
                    tb.applyWebPageFlag();
                }
            }
        }
        final Frag fragment = this.fragment();
        if (fragment != null) {
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true);
        }
        final View toolbar = getTwsToolbar();
        if (toolbar != null) {
            final ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            if (params != null) {
                // Changes the height on the toolbar's existing layout params object, in pixels
                // from the dimension resource.
                params.height = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
            }
        }
    }

    /**
     * The first call parses the extras; if parsing yields null, each later call parses again.
     */
    public WebAppParams webappInitData() {
        if (m_webappInitData == null) {
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        }
        return m_webappInitData;
    }
}
