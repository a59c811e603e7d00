/*
 * Shared base for contract-details sections that list a contract's orders. The root view is
 * inflated only while none is held, and the order subscription is created in the same step. When
 * the view is created, the orders table is initialized from the subscription's live list.
 * onDestroyViewGuarded unbinds the table and drops the root view, so the next view creation starts
 * fresh. A tapped order opens either an unsupported-order bottom sheet or the order edit screen.
 * updateContactOrders hides the whole section when there are no child orders. Subclasses supply
 * the layout and set the record before the subscription is built.
 */
package sab.gt.impact.contractdetails3.sections;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.FragmentActivity;

import control.AllowedFeatures;
import control.Record;

import orders.OrderRecord2;

import app.contract2.SecType;

import app.shared.activity.base.ActivityStateMask;

import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.activity.orders.ContractOrdersFragment;

import app.shared.recurringinvestment.RecurringInvestmentManager;

import app.shared.util.BaseUIUtil;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import sab.gt.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;

import utils.MessageUtils;

/**
 * Base class for the sections with orders on the Contract Details page.
 */
public abstract class BaseContractDetailsOrdersFragment
    extends ContractOrdersFragment<ContractDetailsOrderSubscription>{

    /**
     * {@inheritDoc}
     */
    @Override
    public ActivityStateMask activityStateMask()
    {
        // The result is null when the host activity is not a BaseActivity, so callers must handle
        // a missing state mask.
        return (getActivity() instanceof BaseActivity) ? ((BaseActivity)getActivity()).states() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean activitySupportsWideScreen()
    {
        // Fixed answer for these sections, regardless of the host activity.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void childNavigation(boolean b)
    {

    }

    /**
     * @return the layout resource ID of the section
     */
    @LayoutRes
    public abstract int getLayoutResId();

    /**
     * {@inheritDoc}
     */
    @Override
    public int listId()
    {
        // The view with this ID inside the section layout must host the orders table.
        return R.id.live_orders_list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyRootContainerIfNeeded()
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {

    }

    /**
     * Inflates the root view once and creates the subscription.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The null check means a second call before onDestroyViewGuarded returns the same view
        // instead of inflating again.
        if(null == m_rootView)
        {
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself. The subscription is created right after, so getSubscription can return it in
            // onViewCreatedGuarded.
            m_rootView = inflater.inflate(getLayoutResId(), container, false);
            //noinspection unused
            Object dummy = getOrCreateSubscription();
        }

        return m_rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyViewGuarded()
    {
        // The table is unbound before the root view is dropped, so it does not stay tied to a view
        // that is being destroyed.
        unbindTable();
        m_rootView = null;
        super.onDestroyViewGuarded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResumeGuarded()
    {
        // Recurring-investment accounts are requested before the superclass resume runs.
        RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(requireContext());

        super.onResumeGuarded();
    }

    /**
     * Initializes the table with orders.
     */
    @Override
    @CallSuper
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState)
    {
        // The superclass runs first, then the orders setup, then the list binding from the
        // subscription.
        super.onViewCreatedGuarded(view, savedInstanceState);
        initOrders();

        ContractDetailsOrderSubscription subscription = getSubscription();

        if(null != subscription)
        {
            // This is skipped when no subscription exists. The table height is still updated below
            // in either case.
            initOrdersList(subscription.getJaltaVio());
        }

        updateOrdersTableHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openOrderEditActivity(OrderRecord2 order, Double price)
    {
        FragmentActivity activity = getActivityIfSafe();

        if (null != activity)
        {
            // The security type is derived from the order's market code and used only for the
            // check below.
            SecType secType = SecType.fromCode(order.getMarket());

            // In internal builds, an order whose type is not in the multi-leg set for its
            // cancelable flag gets the unsupported-order sheet and cannot be edited.
            if (AllowedFeatures.isInternalBuild() && !SecType.isInMultiLegSet(secType, order.isCancelable()))
            {
                UnsupportedOrderBottomSheetFragment.newInstance(order).show(getParentFragmentManager());
            }
            else
            {
                // The edit intent carries Boolean.TRUE and the given price, and it is launched
                // through roRwSwitchLogic.
                Intent data = BaseOrderEditFragment.getStartIntent(activity, order, Boolean.TRUE, price);
                roRwSwitchLogic().launch(data);
            }
        }
        else
        {
            // Without a safely usable activity, nothing is shown and the failure is only logged.
            MessageUtils.logError("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
        }
    }


    /**
     * Sets the record of interest.
     *
     * @param record is the contract data-source of this fragment
     */
    public void setRecord(Record record)
    {
        // Subclasses read this field when they build the subscription, so it must be set before
        // getOrCreateSubscription first runs.
        m_record = record;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateContactOrders()
    {
        // The table height is recalculated only when orders exist. Otherwise the whole root view
        // is set to gone.
        boolean hasOrders = hasChildOrders();

        if(hasOrders)
        {
            updateOrdersTableHeight();
        }

        BaseUIUtil.setVisibleOrGone(m_rootView, hasOrders);
    }

    /** The record that contains all the data about contract of interest */
    protected Record m_record;

    /** The main container of all UI elements of the section */
    protected View m_rootView;

}//class BaseContractDetailsOrdersFragment
