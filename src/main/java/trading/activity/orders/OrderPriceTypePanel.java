package trading.activity.orders;

import shared.app.BaseTwsPlatform;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import control.Record;

import app.contract2.ContractDescription2;
import app.activity.contractdetails.PricePanelViewModel;
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

//============================================================================
/**
 * Order-specific pricing panel extending the shared {@link PricePanelViewModel}.
 * Displays the order's price-type string and overrides
 * {@link #setBondReportVisible(boolean)} to switch between the standard
 * price-type view and the bond-specific one.
 *
 * <p>The permission-dependent quote info panel renders with
 * {@link QuoteInfoPermissionView#shariahSections}.
 *
 * <p>The bond-specific price type view ({@code priceTypeForBondS}) is optional;
 * the layout decides whether to include the extra TextView.
 */
public class OrderPriceTypePanel extends PricePanelViewModel
{
    @NonNull
    public final TextView priceTypeView;
    /** Bond-specific price-type view, or {@code null} when layout does not include it. */
    @Nullable
    public final TextView priceTypeForBondView;

    public final QuoteInfoPermissionView quoteInfoPanel;

    public int labelVisibility = View.GONE;

    // Implementation
    public OrderPriceTypePanel(FragmentActivity activity, @NonNull View root,
                               final ContractDescription2 cd, boolean bSnapshot,
                               Record descriptionRecord) {
        super(activity, root, cd, bSnapshot);

        priceTypeView = root.findViewById(R.id.priceTypeS);
        BaseUIUtil.setDescriptionByMode(priceTypeView, null, "PRICE_TYPE_S");
        // Optional element per layout
        priceTypeForBondView = root.findViewById(R.id.priceTypeForBondS);
        // Guarded because priceTypeForBondS is absent from some layouts.
        if (priceTypeForBondView != null) BaseUIUtil.setDescriptionByMode(priceTypeForBondView, null,"PRICE_TYPE_S");

        quoteInfoPanel = new QuoteInfoPermissionView(root, descriptionRecord, QuoteInfoPermissionView.shariahSections);
        // The full-contract search container is always hidden in this panel.
        BaseUIUtil.setVisibleOrGone(root.findViewById(R.id.search_full_cd_container), false);
    }

    /**
     * Binds the record and refreshes the quote info panel with it.
     */
    @Override
    public void bindRecord(Record descriptionRecord, int language) {
        super.bindRecord(descriptionRecord, language);
        quoteInfoPanel.refresh(descriptionRecord);
    }

    /**
     * Derives the displayed price-type label and its visibility from the record
     * when not expanded; otherwise the label is hidden.
     */
    @Override
    public void updateInfoIconVisibility(@NonNull Record descriptionRecord) {
        super.updateInfoIconVisibility(descriptionRecord);
        if (!expanded) {
            int orderStatus = BaseUIUtil.getOrderStatusCode(descriptionRecord, descriptionRecord.typeCode(), false);
            // The label shows only for active order statuses; the text is set even when it stays
            // hidden so a later visibility change shows current text.
            labelVisibility = BaseUIUtil.isActiveStatus(orderStatus) ? View.VISIBLE : View.GONE;
            String priceType = BaseUIUtil.getOrderTypeLabel(orderStatus, false);
            priceTypeView.setText(priceType);
            // Both views get the same text so switching between them in setBondReportVisible never
            // shows a stale label.
            if (priceTypeForBondView != null) priceTypeForBondView.setText(priceType);
        }
        else labelVisibility = View.GONE;
    }

    /**
     * Extends the base implementation to also wire the info-icon click listener
     * onto the price-type TextView.
     */
    @Override
    public void setInfoIconVisible(boolean visible) {
        super.setInfoIconVisible(visible);
        // Passing null removes the listener, so the text is clickable only while the info icon is
        // visible.
        priceTypeView.setOnClickListener(visible ? infoIconClickListener : null);
    }

    /**
     * Clears the displayed price-type string. When expanded, the snapshot button
     * updater is also scheduled right away.
     */
    public void clearPriceType() {
        if (expanded) {
            // A zero delay still goes through the scheduler rather than running inline.
            BaseTwsPlatform.postOnUiThreadDelayed(snapshotButtonUpdater, 0L);
        }
        priceTypeView.setText("");
        if (priceTypeForBondView != null) priceTypeForBondView.setText("");
    }

    @Override
    public void setBondReportVisible(boolean visible) {
        // The bond view is shown only when requested and present in the layout; otherwise the
        // standard view takes over. Both use labelVisibility as last computed, so
        // updateInfoIconVisibility must run first for the label state to be current.
        if (visible && priceTypeForBondView != null) {
            priceTypeForBondView.setVisibility(labelVisibility);
            priceTypeView.setVisibility(View.GONE);
        }
        else {
            priceTypeView.setVisibility(labelVisibility);
            if (priceTypeForBondView != null) priceTypeForBondView.setVisibility(View.GONE);
        }
    }
}
