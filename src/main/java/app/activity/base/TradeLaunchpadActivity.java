package app.activity.base;

import app.client.PlatformBridge2;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.List;

import app.activity.portfolio.BaseTradeLaunchpadFragment;
import app.activity.portfolio.RecurringInvestmentSubscription;
import app.shared.activity.base.BaseSubscription;

import app.galmeria.NavigateAwayListener;

import utils.MessageUtils;

// base class for activities which host a trade launchpad fab
public abstract class TradeLaunchpadActivity<T extends BaseSubscription> extends BaseActivity<T> {

    private View m_fab;
    
    /** 
     * a helper method to access subscription from the activity.
     * It will potentially return the pre-stored subscription or locate it.
     */
    private BaseSubscription getSubscriptionInt() {
    	 // access pre-stored subscription
        BaseSubscription subscription = this.getSubscription();
        if (subscription == null) {
            // or look for it
        	subscription = this.locateSubscription();
        }
        return subscription;
    }
    
    private void onFABClick(View v) {
    	// let the activity handle leaving first if it supports it
        if (this instanceof NavigateAwayListener) ((NavigateAwayListener)this).navigateAway(this::openTradeLaunchpad);
        else openTradeLaunchpad();
    }

    public boolean enableImpactTradeLaunchpad() {
        return control.AllowedFeatures.isInternalBuild();
    }

    @Override
    public void initImpactTradeLaunchpadFAB(int fabId){
        this.m_fab = findViewById(fabId);
        if(this.m_fab != null) {
        	final TradeLaunchpadActivity<T> self = this;
            this.m_fab.setOnClickListener(v -> self.onFABClick(v));
            invalidateTradeLaunchpadFAB();
        }
    }

    public void invalidateTradeLaunchpadFAB() {
        if (this.m_fab != null) {
            if (enableImpactTradeLaunchpad()) {
                this.m_fab.setVisibility(View.VISIBLE);
            } else {
                this.m_fab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The last matching child wins if several share the launchpad fragment's key. With no match,
     * the fragment's own subscription is adopted as a child so both sides share one instance.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // make sure the launchpad fragment and the activity share the same subscription
        super.onAttachFragment(fragment);

        if (fragment instanceof BaseTradeLaunchpadFragment) {
            BaseSubscription subscription = this.getSubscriptionInt();
            if(subscription == null)
                return;

            BaseTradeLaunchpadFragment tradeLPFrag= (BaseTradeLaunchpadFragment) fragment;

            // dig into all the subscriptions looking for the one with the correct tag/key
            BaseSubscription subscriptionFound = null;
            for (BaseSubscription sub : subscription.childSubscriptions()) {
                if(sub.key().equals(tradeLPFrag.subscriptionKey())) subscriptionFound = sub;
            }

            if (subscriptionFound == null) {
                // if we didn't find it add the fragment's subscription instead
                RecurringInvestmentSubscription newSubscription = tradeLPFrag.getSubscription();
                if(newSubscription != null) subscription.addChildSubscription(newSubscription);
            } else {
                // and reassign the frag's subscription to the one found
                tradeLPFrag.setSubscription((RecurringInvestmentSubscription)subscriptionFound);
            }
        }

    }

    /**
     * Opening after state is saved or while finishing would run a UI transaction too late, so it
     * is logged instead.
     */
    public void openTradeLaunchpad() {
        if(!this.states().stateSaved() && !this.isFinishing()) {
            PlatformBridge2.showTradeLaunchpad(this);
        } else
        {
            MessageUtils.logError("Couldn't open Trade Launchpad as Activity has already saved its state");
        }
    }

    private static final int SCROLL_DIRECTION_UP = -1;

    /**
     * canScrollVertically(-1) is false at the top, so the button is extended there and shrunk
     * elsewhere. The change is posted so it runs after the current layout pass.
     */
    public void shrinkExpandFab(View container) {
        if(m_fab instanceof ExtendedFloatingActionButton) {
            boolean canScrollUp = container.canScrollVertically(SCROLL_DIRECTION_UP);
            ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) m_fab;
            fab.post(() -> {
                // extend when scrolled to the top, shrink otherwise
                if (!canScrollUp && !fab.isExtended()) {
                    fab.extend();
                } else if (canScrollUp && fab.isExtended()) {
                    fab.shrink();
                }
            });
        }
    }
}
