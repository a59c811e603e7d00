/*
 * Declares what every converter screen fragment must provide: a title, its Type step, a toolbar
 * behaviour, and a way to refresh its data.
 */
package sab.gt.impact.converter;

import app.activity.base.BaseFragment;
import app.activity.base.BaseFragmentActivity;
import app.shared.activity.base.BaseSubscription;

public abstract class ImpactConverterBaseFragment extends BaseFragment<BaseSubscription> {

    public enum Type {
        FROM, TO, CONVERT, POST
    }

    public abstract void refreshData();

    public abstract String title();

    public abstract Type type();

    /**
     * Returns null unless a subclass overrides it; the boxed Boolean allows a null result beside
     * true and false.
     */
    public Boolean toolbarExpanded() {
        return null;
    }

    public abstract BaseFragmentActivity.ToolbarBehavior toolbarBehavior();
}
