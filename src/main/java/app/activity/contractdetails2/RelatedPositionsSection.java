/*
 * Shows a contract's related positions as a fixed-column table in a contract-details section.
 * bindContent wraps the controller's model in a row adapter and writes the adapter's model back to
 * the controller. onContentInflated sets up the list, and a row click opens details for that row's
 * contract. A record change applies the record's filter to the model and updates the counter, and
 * an empty filter hides the section. The list does not scroll on its own, so its height is set to
 * the sum of the measured row heights. That height is recomputed whenever the row count or the
 * section visibility changes.
 */
package app.activity.contractdetails2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

import app.config.AppServices;

import app.contract.state.ContractSelectedParcelable;

import app.contract2.ContractDescription2;

import control.OrderTicket;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import sab.gt.app.R;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.ActivityHost;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.BaseLayoutManager;

import text.CoreUtils;

import app.watchlist.QuotePersistentItem;

public class RelatedPositionsSection extends BaseCdSectionWrapper {

    /**
     * Non-final static field that supplies the section id and caption for every instance.
     */
    public static CdSectionWrapperId sessionStore = CdSectionWrapperId.RELATED_POSITIONS;

    /**
     * The record fields this section asks for: the single flag MarketDataField.FieldId91.
     */
    public static final IntFlags sectionKey = new IntFlags(MarketDataField.FieldId91);

    public static final int columnGap = AndroidResources.getDimensionPixels(R.dimen.general_gap);
    public RelatedPositionsHeaderRow positionsAdapter;
    public OneWayScrollPaceableRecyclerView positionsList;
    /**
     * The row count can never be -1, so this value forces the next updateListHeight call to
     * re-measure.
     */
    public int lastItemCount = -1;
    public TextView counterView;

    public RelatedPositionsSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 quote) {
        super(sessionStore.getSectionId(), container, host, quote,
                R.layout.contract_details_section_related_positions, sessionStore.getCaptionResId());
    }

    @Override
    public void onRecordChanged(Record record) {
        String filter = record.getQ0Field();
        // An empty filter hides the section and leaves the model and counter untouched.
        if (hideIfEmpty(filter)) return;

        RelatedPositionsTableModel table = positionsAdapter.getModel();
        if (table != null) {
            // Applies the record's filter, telling the model whether rows should refresh according
            // to the host subscription. The counter then shows the model's row count.
            table.setFilter(filter, getHost().getSubscription().shouldRefreshRows());
            counterView.setText(Integer.toString(table.getCount()));
        } else {
            // With no model the counter is blanked instead of showing a stale number.
            counterView.setText("");
        }
    }

    @Override public void setSectionVisible(boolean visible) {
        super.setSectionVisible(visible);
        // Resets the cached count so the height is re-measured after any visibility change.
        lastItemCount = -1;
        updateListHeight();
    }

    public RelatedPositionsHeaderRow getPositionsAdapter() {
        return positionsAdapter;
    }

    public final boolean hideIfEmpty(String filter) {
        boolean isEmpty = CoreUtils.isEmpty(filter);
        // Calls setVisibility only when the wanted state differs from the current one.
        if (getRootView().getVisibility() != (isEmpty ? View.GONE : View.VISIBLE)) {
            getRootView().setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        return isEmpty;
    }

    public void updateListHeight() {
        if (positionsList != null) {
            int count = positionsAdapter.getItemCount();
            // Re-measures only when the row count changed since the last measurement.
            if (count != lastItemCount) {
                lastItemCount = count;
                ViewGroup.LayoutParams params = positionsList.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                int width = positionsList.getWidth();
                // AT_MOST caps each row at the list's current width. Before the first layout that
                // width is 0.
                int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);

                // Sum the heights of freshly measured rows to size the non-scrolling list
                int totalHeight = 0;
                for (int i = 0; i < count; i++) {
                    int viewType = positionsAdapter.getItemViewType(i);
                    // Creates a new, unbound view of each row's type and measures that view, not
                    // the rows on screen. For example, three rows measuring 48px each give a
                    // height of 144px.
                    RecyclerView.ViewHolder vh = positionsAdapter.onCreateViewHolder(null, viewType);
                    View itemView = vh.itemView;
                    itemView.measure(measuredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += itemView.getMeasuredHeight();
                }

                params.height = totalHeight;
                positionsList.setLayoutParams(params);
                positionsList.requestLayout();
            }
        }
    }

    @Override public IntFlags getRecordState() {
        return sectionKey;
    }

    @Override public void bindContent(Object section) {
        // Assumes this section's subscription is a RelatedPositionsController.
        RelatedPositionsController subscription = (RelatedPositionsController) getOrCreateSubscription();
        RelatedPositionsTableModel model = subscription.getPresenter();
        positionsAdapter = new RelatedPositionsHeaderRow(new ActivityHost.DirectActivityHost(getHost().activity()),
                this, model, R.layout.related_positions_row, columnGap, BaseLayoutManager.getRelatedPositionsLayout());
        // Writes the adapter's model back, so controller and adapter use the same model even when
        // the controller had none.
        subscription.setPresenter(positionsAdapter.getModel());
    }

    @Override public View setTitle(String title) {
        View view = super.setTitle(title);
        ViewGroup container = view.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_related_positions_header, container);
        // counterView exists only after setTitle has inflated the header, and onRecordChanged uses
        // it without a null check.
        counterView = container.findViewById(R.id.counter);
        return view;
    }

    @Override public void onContentInflated() {
        super.onContentInflated();
        positionsList = getRootView().findViewById(R.id.related_positions_list);
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(getRootView().getContext(), AndroidResources.getDimensionPixels(R.dimen.max_scroll), columnGap);
        positionsList.setLayoutManager(layoutManager);
        // Fixed size, no nested scrolling and no item animator suit a list sized to its full
        // content inside an outer scroll.
        positionsList.setHasFixedSize(true);
        positionsList.setNestedScrollingEnabled(false);
        positionsList.setItemAnimator(null);
        positionsList.setAdapter(positionsAdapter);
        positionsList.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
            @Override public void onRowClick(int position, RecyclerView.Adapter adapter) {
                RelatedPositionsTableRow row = (RelatedPositionsTableRow)
                        getAdapterOf(RelatedPositionsSection.this).getRow(position);

                OrderTicket orderTicket = row.record();
                QuotePersistentItem ci = new QuotePersistentItem(orderTicket.getDescriptorInfo());
                // Builds the contract item from the row record's descriptor and sets its sec type
                // from the record's portfolio value.
                ci.setSecType(orderTicket.getPortfolio());

                Intent intent = new Intent(getHost().activity(), AppServices.getInstance().getContractDetailsClass());
                intent.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(ci));
                // When the screen was launched from contract details, CLEAR_TOP makes the new
                // details open by closing the activities above an existing instance.
                if (getHost().launchedFromContractDetails()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getHost().activity().startActivity(intent);
            }
        });

        // Posted so the first measurement runs after layout, when the list has a width. It is
        // skipped if the list has already left the window.
        positionsList.post(new Runnable() {
            @Override public void run() {
                if (getPositionsListOf(RelatedPositionsSection.this).isAttachedToWindow()) {
                    updateListHeight();
                }
            }
        });
    }

    /**
     * Static accessor that the anonymous listener and runnable above use to reach the adapter.
     */
    public static RelatedPositionsHeaderRow getAdapterOf(RelatedPositionsSection instance) {
        return instance.positionsAdapter;
    }

    public static OneWayScrollPaceableRecyclerView getPositionsListOf(RelatedPositionsSection instance) {
        return instance.positionsList;
    }
}
