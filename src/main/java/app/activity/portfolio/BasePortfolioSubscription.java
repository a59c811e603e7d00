/*
 * Connects a portfolio table model (portfolioConfig) to a fragment-bound subscription and its
 * loading overlay. The constructor registers the object with SubscriptionManager. Subscribing
 * calls the model's onClose, clears the overlay, requests base currency pairs and then runs the
 * base subscribe. Unsubscribing runs the base first, then calls onRefresh, drops the web fragment
 * and clears the overlay. Table binding follows fragment binding: the fragment, cast to
 * BasePortfolioFragment, binds or unbinds its table before the base hook runs. Subclasses supply
 * the state handler, and getTableState expects it to be an ExpandedRowSubscription.
 */
package app.activity.portfolio;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.activity.base.ActivityHost;
import app.client.SubscriptionManager;
import app.contract2.ContractDetailsOpener;
import app.currency.AvailableCurrenciesManager;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import portfolio.Position;

import java.util.List;

public abstract class BasePortfolioSubscription extends StatefulActivityHolder implements
        PortfolioSubscriptionHost {

    /**
     * Public and replaceable through setPortfolioConfig. The lifecycle hooks call it with no null
     * check, so it must be set before subscribing or switching fragments.
     */
    public QueuedPortfolioActivity portfolioConfig;

    @Override
    public ExpandedRowSubscription getTableState() {
        // Casts the subclass's state handler, so a handler of any other type makes this throw
        // ClassCastException.
        return (ExpandedRowSubscription) getStateHandler();
    }

    /**
     * A single overlay serves the whole lifetime of this object and is built with finishActivity
     * as its callback; refreshSubscription passes it to clearStateAndNotify.
     */
    public final ActivityStateHost.ProgressDialogState loadingState = new ActivityStateHost.ProgressDialogState(true, this::finishActivity);
    public PortfolioWebFragment portfolioWebFragment;

    /**
     * Registration happens before portfolioConfig is assigned, so for that moment the manager
     * holds an object whose model is still null.
     */
    public BasePortfolioSubscription(QueuedPortfolioActivity portfolioConfig, BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionManager.addSubscription(this);
        this.portfolioConfig = portfolioConfig;
    }

    /**
     * Does nothing when no activity is attached.
     */
    private void finishActivity() {
        Activity activity = activity();
        if (activity != null) {
            activity.finish();
        }
    }

    public QueuedPortfolioActivity getPortfolioConfig() {
        return portfolioConfig;
    }

    public void setPortfolioConfig(QueuedPortfolioActivity portfolioConfig) {
        this.portfolioConfig = portfolioConfig;
    }

    /**
     * Contract details need a FragmentActivity; for any other activity, or none, only an error is
     * logged and action is not run here. Each call uses a new ProgressRunState.
     */
    public void openContractDetails(Position position, Runnable action) {
        Activity activity = activity();
        if (activity instanceof FragmentActivity) {
            ActivityStateHost.ProgressRunState progressDialogState = new ActivityStateHost.ProgressRunState();
            ContractDetailsOpener opener = new ContractDetailsOpener();
            opener.openPortfolioPosition(progressDialogState, ((FragmentActivity) activity), position, action);
        } else {
            logger().err(".openContractDetails can't open contract details. Activity is not instance of FragmentActivity. Activity: " + activity);
        }
    }

    public PortfolioWebFragment getPortfolioWebFragment() {
        return portfolioWebFragment;
    }

    public void setPortfolioWebFragment(PortfolioWebFragment portfolioWebFragment) {
        this.portfolioWebFragment = portfolioWebFragment;
    }

    @Override
    public ActivityStateHost.ProgressDialogState getLoadingOverlay() {
        return loadingState;
    }

    @Override
    public void onFragmentChanged(ActivityHost fragment) {
        // The model is stopped (its onRefresh hook unsubscribes) before the base class switches
        // fragments.
        portfolioConfig.onRefresh();
        super.onFragmentChanged(fragment);
    }

    @Override
    public void refreshSubscription() {
        clearStateAndNotify(loadingState);
    }

    @Override
    public void attachActivity(Activity activity) {

    }

    /**
     * With no fragment, or with a fragment whose activity is not available, the request is logged
     * and ignoreSubscribe is called; super.resubscribe runs in every case.
     */
    @Override
    public void resubscribe() {
        ActivityHost fragment = getFragment();
        if (fragment == null) {
            logger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since no bound fragment", true);
            ignoreSubscribe();
        } else if (fragment.getActivityIfSafe() == null) {
            logger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since fragment is not active", true);
            ignoreSubscribe();
        }
        super.resubscribe();
    }

    @Override
    public void detachActivity(Activity activity) {

    }

    /**
     * The fragment must be a BasePortfolioFragment or the cast fails; its table is unbound before
     * the base hook runs.
     */
    @Override
    public void onFragmentUnbound(ActivityHost fragment) {
        ((BasePortfolioFragment) fragment).unbindTable();
        super.onFragmentUnbound(fragment);
    }

    /**
     * The fragment must be a BasePortfolioFragment; its table is bound before the base binding
     * runs.
     */
    @Override
    public void onFragmentBinding(ActivityHost fragment) {
        ((BasePortfolioFragment) fragment).bindTable();
        super.onFragmentBinding(fragment);
    }

    @Override
    public void onSubscribe() {
        // The model starts (its onClose hook subscribes) before the overlay is cleared and the base
        // subscription begins.
        portfolioConfig.onClose();
        refreshSubscription();
        logger().log(".onSubscribe", true);
        // The pairs are requested on every subscribe, and the result is cast to a List before it
        // is passed to handlePairs.
        AvailableCurrenciesManager.INSTANCE.requestBaseCurrencyPairs(new AvailableCurrenciesManager.AvailableCurrenciesListener() {
            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onResult(Object result) {
                handlePairs((List<?>) result);
            }

            public void handlePairs(List<?> pairs) {

            }
        });
        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        // The base unsubscribe runs first here, the reverse of onSubscribe, where the base call
        // comes last.
        super.onUnsubscribe();
        portfolioConfig.onRefresh();
        // The web fragment reference is dropped, so a later binding has to set it again through
        // setPortfolioWebFragment.
        portfolioWebFragment = null;
        refreshSubscription();
        logger().log(".onUnsubscribe", true);
    }
}
