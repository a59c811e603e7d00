/*
 * Base fragment for the post-trade screen. It tracks the order id, drives an animated status icon
 * through loading, submitted, filled and cancelled states, shows a directed-exchange notice from
 * record updates, and builds intents to modify the order or view its trades. The order id prefers
 * the id in the subscription's current order and falls back to the one in the arguments. Icon and
 * subscribe states are saved in onSaveInstanceGuarded and read back in onViewCreatedGuarded, where
 * the images are set straight to the restored state without animating. Subclasses supply the
 * cancel-host hooks and displayCESIfNeeded, which runs last in view setup.
 */
package trading.activity.orders;

import app.config.AppServices;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import control.Record;
import control.SecurityEventType;

import text.CoreUtils;

import orders.OrderDisplayModel;
import orders.OrdersListener;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.orders.ManualCancelHandler;
import app.shared.activity.orders.ManualCancelTimeDialog;
import app.shared.activity.orders.OrderActivityBase;
import app.shared.activity.orders.PostTradeListener;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import app.shared.persistent.AppConfig;
import app.shared.recurringinvestment.RecurringInvestment;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.util.BaseUIUtil;
import app.client.SubscriptionManager;
import app.records.RecordListener;
import app.compat.AndroidResources;

public abstract class BasePostTradeExperienceFragment<T extends OrderActivityBase> extends BaseFragment<T> implements ManualCancelHandler.CancelHost, RecordListener, PostTradeListener {

    /**
     * Request progress, starting at SUBSCRIBED and saved across recreation under
     * ORDER_SUBSCRIBE_STATE; this class itself only sets it from its initial value or saved state.
     */
    public enum OrderStatusRequest {
        SUBSCRIBED, SUCCEEDED, FAILED
    }

    /**
     * NONE means nothing has been shown yet, so view setup starts the loading animation. FAILED
     * and NONE both clear the drawable of every status image, and only FAILED shows the separate
     * failed image.
     */
    public enum OrderIconStatus {
        NONE, LOADING, SUBMITTED, FILLED, CANCELLED, FAILED
    }

    private static final String ORDER_SUBSCRIBE_STATE = "ORDER_SUBSCRIBE_STATE";

    /**
     * Order id from the fragment arguments, or Long.MAX_VALUE when absent; orderId() falls back to
     * it only when the subscription's order yields no id.
     */
    protected Long m_orderId;
    protected OrderStatusRequest m_subscribeState = OrderStatusRequest.SUBSCRIBED;

    protected ImageView m_orderStatusFailedImage;
    private View m_directedExchangePanel;
    private TextView m_directedExchangeText;

    private ImageView m_orderStatusLoadingImage;
    private ImageView m_orderStatusCircleBorderImage;
    private ImageView m_orderStatusSubmittedImage;
    private ImageView m_orderStatusFilledImage;
    private ImageView m_orderStatusCancelledImage;
    /**
     * Last icon state applied; updateOrderStatusIcon compares against it so that a repeated state
     * does not restart its animation.
     */
    private OrderIconStatus m_orderIconStatus = OrderIconStatus.NONE;

    private static final String ORDER_ICON_STATUS = "ORDER_ICON_STATUS";

    /**
     * The current icon animation, replaced on each state change after a running one is cancelled.
     */
    private AnimatorSet m_orderIconAnimator = null;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Recurring-investment accounts are refreshed on every resume; requireContext throws if
        // the fragment is not attached.
        RecurringInvestmentManager.getInstance().refreshAccounts(requireContext());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getSubscription();
        FragmentActivity activity = activity();
        if (activity != null) {
            // A manual-cancel-time dialog still held by the fragment manager, for example after
            // recreation, is reattached to a new ManualCancelHandler with this fragment as its
            // cancel host.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
            if (fragment != null) {
                (new ManualCancelHandler(this)).attachDialog((ManualCancelTimeDialog) fragment);
            }
        }
        Bundle params = getArguments();
        // Long.MAX_VALUE marks a missing order id, whether the arguments bundle or the key is
        // absent.
        m_orderId = (params != null) ? params.getLong("sab.gt.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        logger().debug("BasePostTradeExperienceFragment.created for orderId=" + m_orderId +  ": " + this);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Both enums are saved here and restored in onViewCreatedGuarded rather than in
        // onCreateGuarded.
        outState.putSerializable(ORDER_SUBSCRIBE_STATE, m_subscribeState);
        outState.putSerializable(ORDER_ICON_STATUS, m_orderIconStatus);
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        m_orderStatusFailedImage = v.findViewById(R.id.order_status_failed_image);
        m_orderStatusLoadingImage = v.findViewById(R.id.order_status_loading_image);
        m_orderStatusCircleBorderImage = v.findViewById(R.id.order_status_circle_border_image);
        m_orderStatusSubmittedImage = v.findViewById(R.id.order_status_submitted_image);
        m_orderStatusFilledImage = v.findViewById(R.id.order_status_filled_image);
        m_orderStatusCancelledImage = v.findViewById(R.id.order_status_cancelled_image);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ORDER_ICON_STATUS)) {
                m_orderIconStatus = (OrderIconStatus) savedInstanceState.getSerializable(ORDER_ICON_STATUS);
            }
            if (savedInstanceState.containsKey(ORDER_SUBSCRIBE_STATE)) {
                m_subscribeState = (OrderStatusRequest) savedInstanceState.getSerializable(ORDER_SUBSCRIBE_STATE);
            }
        }
        // A fresh view starts the loading animation. A restored state instead sets each image's
        // view alpha directly, so that only the image for that state shows, with no replayed
        // animation; for example, FILLED leaves only the filled image at 1.
        if (m_orderIconStatus == OrderIconStatus.NONE) {
            updateOrderStatusIcon(OrderIconStatus.LOADING);
        } else {
            m_orderStatusLoadingImage.setAlpha(m_orderIconStatus == OrderIconStatus.LOADING ? 1f : 0f);
            m_orderStatusCircleBorderImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            m_orderStatusSubmittedImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            m_orderStatusCancelledImage.setAlpha(m_orderIconStatus == OrderIconStatus.CANCELLED ? 1f : 0f);
            m_orderStatusFilledImage.setAlpha(m_orderIconStatus == OrderIconStatus.FILLED ? 1f : 0f);
        }
        m_directedExchangePanel = v.findViewById(R.id.directed_exchange_panel);
        m_directedExchangeText = v.findViewById(R.id.directed_exchange_text);
        displayCESIfNeeded();
    }

    @Override
    public Long orderId() {
        // Example: the arguments carried 12 but the subscription's order reports 15, so 15 is
        // returned; with no subscription or order, 12 is returned.
        Long ret = orderIdFromStatusMessage();
        return (ret == null) ? m_orderId : ret;
    }

    public Long orderIdFromStatusMessage() {
        OrderActivityBase subscription = (OrderActivityBase) getSubscription();
        OrderDisplayModel order = (subscription != null) ? subscription.getOrder() : null;
        return (order != null) ? order.orderId() : (Long) null;
    }

    public SecurityEventType getOrderSide() {
        OrderActivityBase subscription = (OrderActivityBase) getSubscription();
        OrderDisplayModel order = (subscription != null) ? subscription.getOrder() : null;
        // The side is parsed from the order's side text. It is null when there is no order or the
        // order has no source, and createModifyOrderIntent then keeps whatever side the arguments
        // already hold.
        return (order != null && order.hasSource()) ? SecurityEventType.fromLabel(CoreUtils.toText(order.getSide())) : null;
    }

    public Intent createModifyOrderIntent() {
        // The arguments are copied so that the side and id overrides below do not change this
        // fragment's own arguments.
        Bundle params = new Bundle(getArguments());
        SecurityEventType side = getOrderSide();
        if (side != null) {
            params.putChar("sab.gt.act.contractdetails.orderSide", side.getCode());
        }
        Long orderId = orderIdFromStatusMessage();
        if (orderId != null) {
            params.putLong("sab.gt.act.order.orderId", orderId);
        }
        // create the modify order page
        Intent createIntent = new Intent(getContext(), AppServices.instance().orderEditActivityClass());
        createIntent.putExtras(params);
 
        // clear last order data
        createIntent.removeExtra("sab.gt.activity.exit.strategy.profit.taker.price");
        createIntent.removeExtra("sab.gt.activity.exit.strategy.stop.loss.price");
        createIntent.removeExtra("sab.gt.act.order.oca_group_id");
        return createIntent;
    }

    public Intent createViewTradesIntent() {
        // Expects non-null arguments. The extended symbol is used when present, otherwise the
        // plain symbol, and the order id defaults to Long.MAX_VALUE here as well.
        Bundle params = getArguments();
        return new OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                .setConidExchange(params.getString("sab.gt.activity.conidExchange", null))
                .setSymbol(params.getString("sab.gt.activity.symbol.extended",
                    params.getString("sab.gt.activity.symbol", null)))
                .setSecType(params.getString("sab.gt.activity.underlying.secType", null))
                .setOrderId(params.getLong("sab.gt.act.order.orderId", Long.MAX_VALUE))
                .setContractData(params.getParcelable("sab.gt.contractdetails.data"))
                // the order id extra is the filter by order
                .buildIntent(getContext());
    }

    @Override
    public void updateFromRecord(Record record) {
        // The panel shows only for a non-blank directed exchange when the subclass allows it;
        // otherwise it is set to GONE so it takes no space. Both views must have been found in
        // onViewCreatedGuarded before a record update arrives.
        if (CoreUtils.isNotBlank(record.getDirectedExchange()) && directedExchangePanelAllowed()) {
            m_directedExchangePanel.setVisibility(View.VISIBLE);
            m_directedExchangeText.setText(AndroidResources.formatString(R.string
                    .THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.formatDirectedExchange(record.getDirectedExchange(),
                    record.hasSecondaryFlag())));
        } else {
            m_directedExchangePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Subclass hook; returning false keeps the directed-exchange panel hidden for every record.
     */
    public boolean directedExchangePanelAllowed() {
        return true;
    }

    public boolean showRecurringInvestment(Record record) {
        // A null record yields false without consulting the manager.
        return (record != null && (record.isRecurringInvestmentAllowed() && RecurringInvestmentManager.getInstance().isCurrentAccountEligible()));
    }

    public void createOrModifyRecurringInvestment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
            return;
        }
        // Expects the subscription to hold a record with a contract; its contract id selects the
        // investment.
        int conId = ((OrderActivityBase) getOrCreateSubscription()).getRecord().contract().conId();
        // A null result means no active plan exists for this contract id, which selects the create
        // path below.
        RecurringInvestment riBalance = RecurringInvestmentManager.getInstance().getEarliestActiveInvestment(conId);
        // open the existing Recurring Investment for the current instrument
        if (riBalance != null) {
            RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, riBalance.getInvestmentId(), riBalance.getAccountNumber());
        } else {
            // hide the post-trade ad
            AppConfig.instance.setRecurringInvestmentsPostTradeAds(false);
            // open create recurring investment
            RecurringInvestmentManager.sendForCurrentAccount(activity, conId);
        }
    }
    
    /**
     * Puts the icon back to its starting look. Only the loading image is visible by view alpha,
     * and every drawable alpha returns to full after CANCELLED or FAILED zeroed them. The state is
     * set to NONE, so the next update runs its animation even if the status repeats.
     */
    public void resetAnimation() {

    	m_orderStatusCircleBorderImage.setAlpha(0f);
    	m_orderStatusLoadingImage.setAlpha(1f);
    	m_orderStatusSubmittedImage.setAlpha(0f);
    	m_orderStatusFilledImage.setAlpha(0f);
    	m_orderStatusCancelledImage.setAlpha(0f);
    	
    	m_orderStatusLoadingImage.setImageAlpha(255);
    	m_orderStatusSubmittedImage.setImageAlpha(255);
    	m_orderStatusCircleBorderImage.setImageAlpha(255);
    	m_orderStatusFilledImage.setImageAlpha(255);
    	m_orderStatusCancelledImage.setImageAlpha(255);
    	m_orderIconStatus = OrderIconStatus.NONE;
    }
    
    /**
     * Only a running animator is cancelled and dropped; a finished one stays referenced until it
     * is replaced.
     */
    private void tryCancelCurrentOrderIconAnimation() {
    	
    	if (m_orderIconAnimator != null && m_orderIconAnimator.isRunning()) {
    		
    		m_orderIconAnimator.cancel();
    		m_orderIconAnimator = null;
    	}
    }
    
    /**
     * Each animated case runs only when the state changes. It cancels the running animation,
     * inflates the animator resource for the new state and binds its child animations to the icon
     * images by index, so the child order in each animator resource must match these indexes.
     */
    public void updateOrderStatusIcon(OrderIconStatus status) {
    	
    	// After CANCELLED, the other images' drawable alphas are 0, so moving to LOADING,
    	// SUBMITTED or FILLED restores them first. resetAnimation also sets the state to NONE,
    	// which lets the case below start its animation.
    	if (this.m_orderIconStatus == OrderIconStatus.CANCELLED){
    		
    		if (status == OrderIconStatus.LOADING || 
    				status == OrderIconStatus.SUBMITTED ||
    				status == OrderIconStatus.FILLED) {
    		
    			// Submit after cancel case
        		
    			resetAnimation();
    		}
    	}
    	
        // The failed image uses visibility rather than alpha, and every status but FAILED hides
        // it.
        BaseUIUtil.setVisible(m_orderStatusFailedImage, (status == OrderIconStatus.FAILED));
        
        switch (status) {

        case LOADING: {
        	
        	if (this.m_orderIconStatus != status) {
        		
            	tryCancelCurrentOrderIconAnimation();

                // loading anim
                m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_loading_anim);
                m_orderIconAnimator.setTarget(m_orderStatusLoadingImage);
                m_orderIconAnimator.start();
        	}
        	
        	break;
        }

        case CANCELLED: {

        	if (this.m_orderIconStatus != status) {
        	
            	tryCancelCurrentOrderIconAnimation();

        		// disable all images
            	
                m_orderStatusLoadingImage.setImageAlpha(0);
                m_orderStatusSubmittedImage.setImageAlpha(0);
                m_orderStatusCircleBorderImage.setImageAlpha(0);
                m_orderStatusFilledImage.setImageAlpha(0);

                // cancelled anim
                m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_cancelled_anim);
                // Only the first child animation is bound, to the cancelled image; the other
                // drawables were zeroed above, so the cancelled image alone can show.
                m_orderIconAnimator.getChildAnimations().get(0).setTarget(m_orderStatusCancelledImage);
                m_orderIconAnimator.start();
        	}

        	break;
        }
        
        case SUBMITTED: {

        	if (this.m_orderIconStatus != status) {

            	tryCancelCurrentOrderIconAnimation();

                // submitted anim
                m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_submitted_anim);
                // Child 0 acts on the loading image. Child 1 is a set whose three children act on
                // the circle border, the submitted image and the loading image again.
                m_orderIconAnimator.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                ((AnimatorSet)m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(0).setTarget(m_orderStatusCircleBorderImage);
                ((AnimatorSet)m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(1).setTarget(m_orderStatusSubmittedImage);
                ((AnimatorSet)m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(2).setTarget(m_orderStatusLoadingImage);
                m_orderIconAnimator.start();
        	}
        	
        	break;
        }
        
        case FILLED: {

            if (this.m_orderIconStatus != status) {

            	tryCancelCurrentOrderIconAnimation();

            	// The loading image is reset to no rotation before the filled animation targets
            	// it.
            	m_orderStatusLoadingImage.setRotation(0f);
            	
                // filled anim
                m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_filled_anim);
                // Each child set has three children: set 0 drives loading, loading and border, and
                // set 1 drives loading, submitted and filled.
                AnimatorSet childAnimator = (AnimatorSet)m_orderIconAnimator.getChildAnimations().get(0);
                childAnimator.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                childAnimator.getChildAnimations().get(1).setTarget(m_orderStatusLoadingImage);
                childAnimator.getChildAnimations().get(2).setTarget(m_orderStatusCircleBorderImage);

                childAnimator = (AnimatorSet)m_orderIconAnimator.getChildAnimations().get(1);
                childAnimator.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                childAnimator.getChildAnimations().get(1).setTarget(m_orderStatusSubmittedImage);
                childAnimator.getChildAnimations().get(2).setTarget(m_orderStatusFilledImage);
                m_orderIconAnimator.start();
            }

            break;
        }

        // These two states clear every drawable at once, with no animation.
        case FAILED:
        case NONE: {

            m_orderStatusLoadingImage.setImageAlpha(0);
            m_orderStatusSubmittedImage.setImageAlpha(0);
            m_orderStatusCircleBorderImage.setImageAlpha(0);
            m_orderStatusFilledImage.setImageAlpha(0);
            m_orderStatusCancelledImage.setImageAlpha(0);
            break;
        }

        default: {
            break;
        } }
        
        // Stored after the switch, so each case compares against the previous state.
        m_orderIconStatus = status;
    }

    public abstract void displayCESIfNeeded();

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return null;
    }

    @Override
    public Runnable negativeCalBack() {
        return null;
    }

    @Override
    abstract public void cancelStarted ();

    @Override
    abstract public FragmentActivity activity();

    @Override
    abstract public OrdersListener cancelOrderProcessor ();

    @Override
    abstract public boolean cancelIsAllowed();

    /**
     * Deactivates and unsubscribes the current subscription, then builds a new one from the
     * arguments; nothing happens when there is no subscription.
     */
    public void recreateSubscription() {
        T subscription = getSubscription();
        if (subscription != null) {
            subscription.setActive(false);
            SubscriptionManager.unsubscribe(subscription);
            // Cleared first so that getOrCreateSubscription builds a new subscription rather than
            // returning the old one.
            setSubscription(null);
            getOrCreateSubscription(getArguments());
        }
    }
}
