/*
 * Adapts the base partitioned portfolio fragment by choosing its layout, inset and logger name,
 * flattening the app bar, and sending some position taps to a currency conversion sheet. Two
 * listeners are registered and removed in matching lifecycle pairs. The logo loader listener lives
 * from attach to detach and redraws the whole list when a logo load reports back. The
 * accessibility listener lives from create to destroy and rebinds the info-icon tooltip. That
 * tooltip is also bound on every resume, which relies on m_listTitle having been set in
 * onViewCreatedGuarded.
 */
package sab.gt.impact.portfolio;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;

import org.json.JSONException;

import portfolio.Position;

import app.activity.base.TradeLaunchpadActivity;
import sab.gt.activity.partitions.BaseCymeRexFragment;
import sab.gt.app.R;
import sab.gt.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.AccessibilityUtils;
import app.shared.util.LinksUtils;
import app.compat.AndroidResources;
import app.logo.IAPartitionLogoLoader;
import app.partition.ui.PortfolioListTitle;
import app.partition.ui.TooltipHolder;
import app.root.UiHelper;
import ixrivik.IxriVik;

public class ImpactCymeRexFragment extends BaseCymeRexFragment {
    /**
     * One holder is shared by the resume path and the accessibility listener, so both rebind the
     * same tooltip.
     */
    private final TooltipHolder m_tappableTooltipHolder = new TooltipHolder();
    private PortfolioListTitle m_listTitle;
    /**
     * Rebinds the tooltip whenever accessibility is turned on or off; the enabled flag itself is
     * ignored.
     */
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener =
            enabled -> setupTappableColumnTooltipForInfoIcon();

    /**
     * Redraws every row for any key, whether or not the load succeeded; does nothing while no
     * adapter exists.
     */
    private final IxriVik.LoaderListener m_imageLoadCallback = (key, success) -> {
        RecyclerView.Adapter adapter = adapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Requires m_listTitle, which is only assigned in onViewCreatedGuarded.
     */
    private void setupTappableColumnTooltipForInfoIcon() {
        m_tappableTooltipHolder.bindTooltipClick(m_listTitle.getInfoIcon(), this.getBaseActivity());
    }

    @Override
    public String fxConvFAQTag() {
        return LinksUtils.getFaqTag();
    }

    @Override
    public int inset() {
        // Twice the general gap; for example, an 8px gap gives a 16px inset.
        return AndroidResources.getDimensionPixels(R.dimen.general_gap) * 2;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_partitioned_portfolio_no_chart;
    }

    @Override
    public String loggerName() {
        return "ImpactCymeRexFragment";
    }

    @Override
    public void onAttachGuarded(Context context) {
        // Paired with the removal in onDetach, so the singleton loader stops calling back into a
        // detached fragment.
        IAPartitionLogoLoader.INSTANCE.addListener(m_imageLoadCallback);
        super.onAttachGuarded(context);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Paired with the removal in onDestroyGuarded.
        AccessibilityUtils.addStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        AccessibilityUtils.removeStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onDetach() {
        IAPartitionLogoLoader.INSTANCE.removeListener(m_imageLoadCallback);
        super.onDetach();
    }

    @Override
    public void onPositionClickAction(Position position) {
        // A tap opens the conversion options sheet only if the cache manager is enabled and the
        // position is in a foreign currency that is not the base currency. Any other combination,
        // for example a base-currency position, falls back to the base behaviour.
        if (Control.getInstance().getCacheManager().isEnabled() && position.isForeignCurrency() && !position.isBaseCurrency()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.getConversionInfo())
                    .show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(position);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Rebinding on each resume keeps the tooltip attached to the info icon of the list title
        // most recently created in onViewCreatedGuarded.
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public void onViewCreatedGuarded(View rootView, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(rootView, savedInstanceState);
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            UiHelper.disableAppBarDrag(appBarLayout);
            // A null outline provider means the app bar casts no elevation shadow.
            appBarLayout.setOutlineProvider(null);
        } else {
            // A missing app bar is only logged, and the rest of the view setup still runs.
            logger().err("ImpactCymeRexFragment.onViewCreatedGuarded appBarLayout was not found");
        }

        m_listTitle = new PortfolioListTitle(rootView.findViewById(R.id.portfolio_list_title));

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.allowHorizontalScroll(false);
            // Requires at least one item decoration to be attached already, because RecyclerView
            // throws for an out-of-range index.
            recyclerView.removeItemDecorationAt(0);
            // Set up shrink/expand FAB behaviour
            recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // The host is checked on every scroll event; a detached fragment gets null here,
                // and instanceof then fails.
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(v);
                }
            });
            AccessibilityUtils.postDefaultDelegate(recyclerView);
        } else {
            // Without a recycler view, the scroll and accessibility setup is skipped.
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }
}
