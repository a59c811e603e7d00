/*
 * Screen that hosts one OneCancelsAnotherOrderFragment. The launching intent's extras become the
 * fragment's arguments, the toolbar gets the localized title, the config menu holds a single help
 * entry, and the navigation button goes back.
 */
package sab.gt.activity.orders.oca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.compat.AndroidResources;
import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.TwsToolbar;
import app.shared.util.LinksUtils;

public final class OneCancelsAnotherOrderActivity extends BaseSingleFragmentActivity<OneCancelsAnotherOrderFragment> {
    @Override public OneCancelsAnotherOrderFragment createFragment() {
        OneCancelsAnotherOrderFragment oneCancelsAnotherOrderFragment = new OneCancelsAnotherOrderFragment();
        Intent intent = getIntent();
        // A null intent yields null arguments, so the fragment is then created without any extras
        // instead of failing.
        Bundle arg = intent != null ? intent.getExtras() : null;

        oneCancelsAnotherOrderFragment.setArguments(arg);
        return oneCancelsAnotherOrderFragment;
    }

    @Override public List<PageConfigContext> configItemsList() {
        var profileItems = new ArrayList<PageConfigContext>();
        // The only menu entry opens the FAQ topic "oca_mobile" with the localized title;
        // "AboutOCA" and the ic_help_cropped icon are passed along with it.
        profileItems.add(new PageConfigContext(R.string.ABOUT_OCA,
                PageConfigContext.PageConfigType.ACTION,
                () -> {
                    LinksUtils.openFaq("oca_mobile", AndroidResources.getString(R.string.ONE_CANCELS_ANOTHER));
                },
                null,
                "AboutOCA",
                R.drawable.ic_help_cropped));
        return profileItems;
    }

    @Override public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_3dot;
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        // super runs first so the toolbar can exist before the title is set; a layout without a
        // toolbar skips setting the title.
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            String title = AndroidResources.getString(R.string.ONE_CANCELS_ANOTHER);
            toolbar.setTitleText(title);
        }
    }

    @Override public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override public boolean supportsTheming() {
        return true;
    }
}
