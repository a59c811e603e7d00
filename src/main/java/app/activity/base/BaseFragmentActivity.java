/*
 * Switches the coordinator-layout scroll behaviours of the app bar and the fragment holder as a
 * unit, and also sets scroll flags on the app bar's first child. Each helper reports success, and
 * the new behavior is recorded only when all three steps succeed. On collapse, the activity also
 * cleans up the subscriptions of its hosted fragments. It can copy int intent extras into fragment
 * arguments.
 */
package app.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsCollapsingLayout;
import app.shared.ui.component.AlphaScrollBehavior;
import app.shared.ui.component.NoScrollBehavior;

public abstract class BaseFragmentActivity <T extends BaseSubscription> extends TradeLaunchpadActivity<T> {

    public static final String TOOLBAR_EXPANDED = "toolbar_expanded";

    protected ViewGroup m_appbar;
    protected View m_fragmentHolder;

    /**
     * Starts as DISABLED, and setBehaviors never stores DISABLED, so this changes only after a
     * fully successful switch to another behavior.
     */
    private ToolbarBehavior m_currentBehavior= ToolbarBehavior.DISABLED;

    /**
     * DISABLED is ignored by setBehaviors. NONE gives the app bar a NoScrollBehavior, ALPHA an
     * AlphaScrollBehavior and SHRINK the standard AppBarLayout.Behavior.
     */
    public enum ToolbarBehavior { DISABLED, NONE, ALPHA, SHRINK }

    /**
     * Set toolbar behaviors.
     *
     * @param behavior  The member of the {@link ToolbarBehavior} enum that defines
     *                  the required type of the scrolling behavior.
     * @param animated  If this property is true, the collapsing toolbar is also
     *                  expanded or collapsed to match the behavior.
     */
    public void setBehaviors(ToolbarBehavior behavior, boolean animated) {
        setBehaviors( behavior, animated, null);
    }

    /**
     * A request equal to the current behavior does nothing. expand matters only when animated is
     * true: SHRINK with a null or true expand expands the toolbar, and every other case collapses
     * it. setExpanded is always called with false as its second argument.
     */
    public void setBehaviors(ToolbarBehavior behavior, boolean animated, Boolean expand) {
        if( behavior != ToolbarBehavior.DISABLED && behavior!= m_currentBehavior) {
            boolean result= true;

            // ALPHA clears the holder's behavior; NONE and SHRINK attach ScrollingViewBehavior to
            // it.
            result&= setFragmentHolderBehavior( behavior == ToolbarBehavior.ALPHA? null : new AppBarLayout.ScrollingViewBehavior());
            // The `result &&` short-circuits the later steps once one fails. For example, if the
            // holder's params are not CoordinatorLayout.LayoutParams, result is false, the app bar
            // is left unchanged and m_currentBehavior keeps its old value, so retrying the same
            // behavior is not ignored.
            result&= result && setAppbarBehavior( behavior == ToolbarBehavior.ALPHA ? new AlphaScrollBehavior() : (behavior == ToolbarBehavior.SHRINK ? new AppBarLayout.Behavior() : new NoScrollBehavior()));
            // Every behavior gets the same flags on the first child: scroll, exit-until-collapsed
            // and snap.
            result&= result && setToolbarScrollFlags( AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED| AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);

            // Expansion runs even when the behavior switch failed.
            if( getTwsToolbarCollapser() != null && animated) {
                TwsCollapsingLayout collapsingToolbar= getTwsToolbarCollapser();
                collapsingToolbar.setExpanded(( behavior== ToolbarBehavior.SHRINK && ( expand==null || expand)), false);
            }

            if( result)
                m_currentBehavior= behavior;
        }
    }

    /**
     * Returns false and changes nothing when there is no app bar or it is not a direct
     * CoordinatorLayout child.
     */
    private boolean setAppbarBehavior( CoordinatorLayout.Behavior behavior) {
        boolean result= false;

        if( m_appbar!= null) {
            ViewGroup.LayoutParams layoutParams= m_appbar.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(behavior);
                m_appbar.requestLayout();
                result= true;
            }
        }

        return result;
    }

    private boolean setFragmentHolderBehavior( CoordinatorLayout.Behavior behavior) {
        boolean result= false;

        if( m_fragmentHolder!= null) {
            ViewGroup.LayoutParams layoutParams= m_fragmentHolder.getLayoutParams();

            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(behavior);
                m_fragmentHolder.requestLayout();
                result = true;
            }
        }

        return result;
    }

    private boolean setToolbarScrollFlags( int scrollFlags) {
        boolean result= false;

        if( m_appbar!= null) {
            if( m_appbar.getChildCount() > 0) {
                // The cast is unchecked, so the first child must sit directly in an AppBarLayout.
                // An empty app bar returns false before this line.
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) this.m_appbar.getChildAt(0).getLayoutParams();
                params.setScrollFlags(scrollFlags);
                m_appbar.requestLayout();

                result= true;
            }
        }

        return result;
    }

    @Override
    public void cleanUpOnCollapse( boolean animated) {
        super.cleanUpOnCollapse( animated);
        List<Fragment> fragmentList= fragmentList();

        if( fragmentList!= null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null && fragment.isAdded() && fragment instanceof ActivityHost) {
                    BaseSubscription fragmentSubscription = ((ActivityHost) fragment).getSubscription();

                    if (fragmentSubscription != null) {
                        fragmentSubscription.cleanUp(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the fragments currently held by the support fragment manager.
     */
    public List<Fragment> fragmentList() {
        return getSupportFragmentManager().getFragments();
    }

    @Override
    public void onCreateGuarded( Bundle bundle) {
        logState("BaseFragmentActivity.onCreateGuarded()");
    }

    /**
     * -1 marks a missing extra, so an extra whose real value is -1 is never copied. A fragment
     * without arguments gets a new Bundle first.
     */
    public void passIntentExtraToFragmentArguments(String extraName, Fragment fragment)
    {
        int value= getIntent().getIntExtra( extraName, -1);

        if( value!= -1) {
            Bundle extras= fragment.getArguments();
            if( extras== null) {
                extras= new Bundle();
                fragment.setArguments( extras);
            }

            extras.putInt( extraName, value);
        }
    }
}
