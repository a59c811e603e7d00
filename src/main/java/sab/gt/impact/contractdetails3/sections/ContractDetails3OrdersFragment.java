/*
 * Section fragment that shows the contract's live orders inside the shared section wrapper and
 * feeds order counts to a header view model owned by the parent fragment. The section descriptor
 * is read from the fragment arguments on attach, and it supplies the layout, the margins and the
 * code name. On resume, a pending action is registered on the subscription's live orders list, and
 * on pause it is removed. Each time that action runs, it publishes counts that include recurring
 * investments for the contract and then recomputes visibility. The header's title mode, observed
 * for the lifetime of the view, also drives which parts of the section are visible.
 */
package sab.gt.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import control.AllowedFeatures;
import control.Control;
import control.OrderTicket;

import orders.list.OrderRow;

import app.activity.contractdetails.BottomSheetToHeaderViewModel;
import app.activity.contractdetails.ContractDetailsOrdersTable;
import app.activity.contractdetails.ContractDetailsState;

import app.impact2.SectionHost;

import app.options.capabilities.OrderRowHolder;
import app.options.capabilities.SectionDescriptorHolder;

import app.orders.ui.BaseListState;
import app.orders.ui.RefreshableList;

import app.bratalia.OrdersTable;

import app.shared.activity.base.BaseSubscription;

import app.shared.recurringinvestment.RecurringInvestmentManager;

import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;

import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.config.SectionConfig;

/**
 * A class that represents the fragment containing the section with a list of orders of the
 * contract.
 */
public class ContractDetails3OrdersFragment extends BaseContractDetailsOrdersFragment implements ContractDetailsSection
{

    /**
     * A single-column table definition whose cells are bound to the orders of the
     * {@link #rowSource}.
     */
    public static class OrdersTableAdapter extends Column
    {

        /** Constructor */
        public OrdersTableAdapter(BaseListState rowSource)
        {
            super(100, 3, -1, new String [] {""});
            // Each cell holder created by createCell receives this list state as its row source.
            this.rowSource = rowSource;
        }

        /**
         * @return the holder of the order row cell
         */
        @Override
        public ColumnBase createCell(View row)
        {
            // Every row view gets its own OrderRowHolder bound to the shared row source.
            return new OrderRowHolder(row, true, rowSource);
        }

        /** See {@link #OrdersTableAdapter} */
        public final BaseListState rowSource;

    }//class OrdersTableAdapter

    /**
     * {@inheritDoc}
     */
    @Override
    public ContractDetailsOrderSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... values)
    {
        // The order state is built from the arguments, so a fragment without arguments cannot
        // create a subscription and throws instead.
        Bundle args = getArguments();

        if (null == args)
        {
            throw new IllegalArgumentException("Fragment has no arguments");
        }

        ContractDetailsState state = new ContractDetailsState(args);
        // m_record is whatever setRecord stored before this call. It stays null if setRecord was
        // never called.
        return new ContractDetailsOrderSubscription(key, m_record, state);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public OrdersTable createOrdersAdapter(BaseListState state)
    {
        // The row layout depends on AllowedFeatures.isImpactOnly(). The shared list state is
        // passed both to the table and to its single column.
        ContractDetailsOrdersTable table =
                new ContractDetailsOrdersTable(
                        getActivity(),
                        state,
                        this,
                        new OrdersTableAdapter(/*rowSource=*/state),
                        AllowedFeatures.isImpactOnly() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row
                );

        return table;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLayoutResId()
    {
        // The layout comes from the section descriptor, so this returns a real ID only after
        // onAttachGuarded has built the holder.
        SectionConfig descriptor = sectionData();

        if(descriptor != null)
        {
            return descriptor.getLayoutResId();
        }

        // Integer.MIN_VALUE is returned as a no-layout marker. onCreateViewGuarded passes it
        // straight to the inflater.
        logger().err(".getLayout section descriptor is null");
        return Integer.MIN_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String loggerName() {return "ContractDetails3OrdersFragment";}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachGuarded(Context context)
    {
        // This fragment keeps its own holder, built from the arguments at attach. Before attach,
        // sectionData() returns null.
        super.onAttachGuarded(context);
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    /**
     * Inflates the section content into the section wrapper once and binds the header view model.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation, wrapping and subscription creation run only while no root view is held. Later
        // calls reuse the view and only refresh the view model.
        if(null == m_rootView)
        {
            // This first inflation is replaced at the end of this block by the wrapper or the
            // content view.
            m_rootView = inflater.inflate(getLayoutResId(), container, false);

            View wrapperView;
            ViewGroup wrapperContainer = null;

            // The wrapper can only be inflated into a real parent. Without one, the bare content
            // becomes the root.
            if(null != container)
            {
                wrapperView = ContractDetailsSection.inflateWrapper(sectionData(), inflater, container);

                if(null != wrapperView)
                {
                    wrapperContainer = wrapperView.findViewById(R.id.cd_section);
                }
            }
            else
            {
                wrapperView = null;
                logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
            }

            // The wrapper's inner container is used as the layout parent so the content gets
            // matching layout params. attachToRoot is false, so it is added explicitly below.
            View contentView = inflater.inflate(getLayoutResId(),
                                                (null != wrapperContainer) ? wrapperContainer : container,
                                                false);

            if(null != wrapperContainer)
            {
                wrapperContainer.addView(contentView);
            }

            // The root is the wrapper when there is one. Otherwise it is the content view itself.
            m_rootView = (null != wrapperView) ? wrapperView : contentView;

            // Margins go on the content view, not on the wrapper. The subscription is created here
            // so the resume and pause hooks and the listener find it.
            ContractDetailsSection.applyMargins(contentView, sectionData());
            //noinspection unused
            Object dummy = getOrCreateSubscription();

            // Both views are looked up from the root so that handleVisibility can toggle them.
            // Either one is null if the layouts lack that ID.
            m_sectionTitle = m_rootView.findViewById(R.id.section_title);
            m_sectionContent = m_rootView.findViewById(R.id.section_content);
        }

        // The view model is scoped to the parent fragment, so this section shares one instance
        // with every other caller that uses the same provider. requireParentFragment throws when
        // there is no parent fragment.
        m_headerViewModel = new ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel.class);

        return m_rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPauseGuarded()
    {
        // This removal pairs with the addPendingAction in onResumeGuarded, so the count listener
        // is registered only between resume and pause.
        super.onPauseGuarded();
        getOrCreateSubscription().getJaltaVio().removePendingAction(m_extraListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResumeGuarded()
    {
        // The listener is registered before the superclass resume runs.
        getOrCreateSubscription().getJaltaVio().addPendingAction(m_extraListener);

        RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(requireContext());

        super.onResumeGuarded();
    }

    /**
     * Observes the title mode of the header.
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle)
    {
        // m_headerViewModel was set in onCreateViewGuarded, which runs before this, so it is
        // non-null here.
        super.onViewCreatedGuarded(view, bundle);

        // Observing with the view lifecycle as owner removes the observer when the view is
        // destroyed.
        m_headerViewModel.getTitleMode().observe(getViewLifecycleOwner(), title -> handleVisibility());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SectionConfig sectionData()
    {
        // This returns null until onAttachGuarded has created the holder.
        return (null != m_fragLogic) ? m_fragLogic.getDescriptor() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sectionName()
    {
        // This returns null when there is no section data. Otherwise it returns the descriptor's
        // code name, not a display title.
        return ((null != sectionData() != true) ? null : sectionData().getCodeName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContainer(@Nullable SectionHost container)
    {

    }

    // ---------------------------------------------- PRIVATE METHODS ----------------------------------------------------- //

    /**
     * Changes the visibility of the relevant Views whenever Header changes its {@link
     * BottomSheetToHeaderViewModel#getTitleMode()}.
     */
    private void handleVisibility()
    {
        // Title mode = the header shows the orders (TitleMode.ORDERS). Outside it, both title and content
        // are shown. In title mode, the title is always hidden.
        final boolean isTitleMode = m_headerViewModel.isOrdersMode();

        // Outside orders mode, the title and the content are both shown.
        if(!isTitleMode)
        {
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, true);
            BaseUIUtil.setVisibleOrGone(m_sectionContent, true);
        }
        else
        {
            // In orders mode, the title is always hidden.
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, false);

            // The content is hidden only for exactly one order with the allocation holder enabled.
            // For example, with an order count of 1 and allocation enabled, the content is gone.
            // With a count of 2, it stays visible.
            final boolean specificVisibility =
                m_headerViewModel.getOrderCounts().getValue().getOrders() == 1
                && Control.getInstance().getAllocationHolder().isEnabled();

            BaseUIUtil.setVisibleOrGone(m_sectionContent, !specificVisibility);

            // In that single-order case, the first live row is published as the header's order
            // summary, provided the list is not empty.
            if(specificVisibility
               && getOrCreateSubscription().getJaltaVio().getItems().isEmpty() != true)
            {
                m_headerViewModel.getOrderSummary().setValue((OrderRow) getOrCreateSubscription().getJaltaVio().getItems().get(0));
            }
        }
    }

    /**
     * Pending action of the live orders that propagates the order counts to the
     * {@link #m_headerViewModel}.
     */
    private final Runnable m_extraListener = () -> {
        // The field is read through its OrderTicket type to get the contract ID. Without a record,
        // no counts are published.
        OrderTicket tOrderRecordTicket = m_record;

        if(tOrderRecordTicket != null)
        {
            RefreshableList refreshableList = getOrCreateSubscription().getJaltaVio();
            // Recurring investments for this contract ID are added to the all and active totals
            // but not to the completed total. For example, 3 orders (1 completed, 2 active) plus 2
            // recurring investments give counts of 5, 1 and 4.
            int recurringInvestmentCount = RecurringInvestmentManager.getInstance().getCurrentInvestmentsForConId(tOrderRecordTicket.getDescriptorInfo().getConid()).size();
            this.m_headerViewModel.getOrderCounts().setValue(new BottomSheetToHeaderViewModel.OrderCounts(
                    ContractUiUtils.countAllOrders(refreshableList) + recurringInvestmentCount,
                    ContractUiUtils.countCompletedOrders(refreshableList),
                    ContractUiUtils.countActiveOrders(refreshableList) + recurringInvestmentCount
            ));
            // Visibility is recomputed right after the counts change, because the single-order
            // rule reads them.
            handleVisibility();
        }
        else
        {
            // Without a record, the event is only logged.
            logger().err("m_extraListener can't process event. Record is null");
        }
    };

    /** See {@link #sectionData()} */
    private SectionDescriptorHolder m_fragLogic;

    /** Represents the UI counts of orders and positions to be shown on a Header */
    private BottomSheetToHeaderViewModel m_headerViewModel = null;

    /** The section title view */
    private View m_sectionTitle = null;

    /** The section content view */
    private View m_sectionContent = null;

}//class ContractDetails3OrdersFragment
