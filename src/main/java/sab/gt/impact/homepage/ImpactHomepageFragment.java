/*
 * Concrete impact homepage that adds the root screen title layout and a logger name to the base
 * homepage behaviour.
 */
package sab.gt.impact.homepage;

import sab.gt.app.R;

public final class ImpactHomepageFragment extends BaseImpactHomepageFragment {

    @Override
    public int getTitleView() {
        return R.layout.root_screen_title;
    }

    @Override
    public String loggerName() {
        return "ImpactHomepageFragment";
    }
}
