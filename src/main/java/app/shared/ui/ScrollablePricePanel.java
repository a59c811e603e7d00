/*
 * Binds a market data record to a collapsible price header and a list of fields inside an app bar.
 * Offset changes of the app bar drive the expanded flag and notify callbacks such as the chevron,
 * and taps on the header or a list row toggle the bar. Record updates are posted to the UI thread
 * and applied to both the inherited text binding and the list adapter.
 */
package app.shared.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.ArrayList;
import java.util.List;

import app.records.RecordHolder;
import records.RecordListener;

import res.ViewIds;

import sab.gt.shared.activity.combo.OptionChainView;
import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class ScrollablePricePanel extends RecordTextBinder implements RecordListener {
    /**
     * A snapshot of the bar state and the first fully visible list row, used later by
     * restoreScrollState.
     */
    public static class ScrollState {
        public final boolean expanded;
        public final int firstVisiblePosition;

        public ScrollState(boolean expanded, int firstVisiblePosition) {
            this.expanded = expanded;
            this.firstVisiblePosition = firstVisiblePosition;
        }
    }

    public interface ExpandCallback {
        void onExpandChanged(ScrollablePricePanel scrollingPricePanel, boolean expanded);
    }

    /**
     * The default fields requested for the record; fields from the adapter are merged into these
     * when the holder is created.
     */
    public static final IntFlags DEFAULT_FLAGS = new IntFlags(MarketDataField.FieldId0, MarketDataField.FieldId1, MarketDataField.FieldId2, MarketDataField.FieldId4, MarketDataField.FieldId6);
    public final AppBarLayout appBar;
    /**
     * addExpandCallback keeps this list free of duplicates; callbacks are notified in insertion
     * order.
     */
    public final List<ExpandCallback> listeners = new ArrayList<>(2);
    public final MarketDataAdapter adapter;
    public final int minHeight;
    public final RecyclerView recycler;
    public final TextView primaryPriceView;
    public final TextView secondaryPriceView;
    public final ChevronView chevron;
    public final TextView titleView;
    public final TextView detailView;
    public final TextView valueView;
    /**
     * Starts true and is flipped only in the offset listener, so it follows the bar's real
     * position rather than requests made through setExpanded.
     */
    public boolean expanded = true;

    public class PanelClickListener implements View.OnClickListener, SelectionAdapter.OnItemClickListener<Integer> {
        public PanelClickListener() {
        }

        public final void toggleExpanded() {
            // Asks the bar for the opposite state; the expanded field itself changes later, when
            // the offset callback reports the new position.
            appBar.setExpanded(!expanded);
        }

        @Override
        public void onItemClicked(SelectionAdapter adapter, Integer position, View view) {
            toggleExpanded();
        }

        @Override
        public void onClick(View v) {
            toggleExpanded();
        }
    }

    public class ChevronListener implements ExpandCallback {
        public ChevronListener() {
        }

        @Override
        public void onExpandChanged(ScrollablePricePanel scrollingPricePanel, boolean expanded) {
            chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
        }
    }

    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public GlobalLayoutListener() {
        }

        @Override
        public void onGlobalLayout() {
            // Uses laid-out positions: if the primary price starts left of the detail text's right
            // edge, the views collide and both prices are hidden. For example, a left of 300
            // against a detail right of 320 hides them.
            if (primaryPriceView.getLeft() < detailView.getRight()) {
                primaryPriceView.setVisibility(View.GONE);
                secondaryPriceView.setVisibility(View.GONE);
                return;
            }
            primaryPriceView.setVisibility(View.VISIBLE);
            secondaryPriceView.setVisibility(View.VISIBLE);
        }
    }

    public class OffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {
        public OffsetChangeListener() {
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
            // The bar counts as expanded only at offset 0, so any nonzero offset, such as -40
            // mid-scroll, counts as collapsed. Callbacks fire only when that state changes, not on
            // every offset.
            if (expanded != (verticalOffset == 0)) {
                expanded = !expanded;
                for (ExpandCallback listener : listeners) {
                    listener.onExpandChanged(ScrollablePricePanel.this, expanded);
                }
            }
        }
    }

    public ScrollablePricePanel(AppBarLayout appBar, View view, OptionChainView optionChainView) {
        super(view);
        this.appBar = appBar;
        View headerView = view.findViewById(ViewIds.pricePanelHeader);
        valueView = (TextView) headerView.findViewById(ViewIds.priceValue);
        titleView = (TextView) headerView.findViewById(ViewIds.priceTitle);
        detailView = (TextView) headerView.findViewById(ViewIds.priceDetail);
        primaryPriceView = (TextView) headerView.findViewById(ViewIds.primaryPrice);
        secondaryPriceView = (TextView) headerView.findViewById(ViewIds.secondaryPrice);
        chevron = (ChevronView) headerView.findViewById(ViewIds.expandChevron);
        appBar.addOnOffsetChangedListener(new OffsetChangeListener());
        addExpandCallback(new ChevronListener());
        PanelClickListener clickListener = new PanelClickListener();
        headerView.setOnClickListener(clickListener);
        recycler = (RecyclerView) view.findViewById(ViewIds.marketDataList);
        adapter = new MarketDataAdapter(view.getContext());
        recycler.setAdapter(adapter);
        adapter.setItemClickListener(clickListener);

        minHeight = view.getMinimumHeight();
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());

        // A record holder is attached only when the option chain view has no underlying contract
        // yet. The flags are the defaults alone when the adapter has no field list, otherwise the
        // defaults merged with its fields.
        if (optionChainView.getUnderlyingContract() == null) {
            List fields = adapter.getFieldList();
            IntFlags flags = MessageUtils.isEmptyCollection(fields) ? DEFAULT_FLAGS : new IntFlags(DEFAULT_FLAGS, fields);
            optionChainView.setContract(new RecordHolder(this, flags));
        }
    }

    /**
     * Calls super because this class's own updateFromRecord only posts another runnable, so a
     * plain call would keep re-posting forever.
     */
    private void applyRecord(Record record) {
        super.updateFromRecord(record);
        adapter.updateFromRecord(record);
    }

    @Override
    public String getLogTag() {
        return "ScrollablePricePanelViewModel";
    }

    @Override
    public void bindTexts(Record record, int texts) {
        super.bindTexts(record, texts);
        updatePrices(record);
    }

    public void addExpandCallback(ExpandCallback callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public ScrollState saveScrollState() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
        // Needs a LinearLayoutManager on the recycler; the position is -1 when no row is fully
        // visible.
        return new ScrollState(expanded, layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    /**
     * Restores the bar state and scrolls the saved row to the top with zero offset; the expanded
     * field catches up later through the offset callback.
     */
    public void restoreScrollState(ScrollState state) {
        appBar.setExpanded(state.expanded);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(state.firstVisiblePosition, 0);
    }

    public final void updatePrices(Record record) {
        primaryPriceView.setText(BaseUIUtil.formatPipsPrice(record.getPrimaryPrice(), record.getPrecision()));
        secondaryPriceView.setText(BaseUIUtil.formatPipsPrice(record.getSecondaryPrice(), record.getPrecision()));
    }

    @Override
    public List getDetailViews() {
        return RecordTextBinder.nonNullViews(detailView);
    }

    @Override
    public List getTitleViews() {
        return RecordTextBinder.nonNullViews(titleView);
    }

    @Override
    public List getValueViews() {
        return RecordTextBinder.nonNullViews(valueView);
    }

    @Override
    public void updateFromRecord(final Record record) {
        // Posting through valueView moves the work to the UI thread, so records may be delivered
        // from any thread.
        valueView.post(new Runnable() {
            @Override
            public void run() {
                applyRecord(record);
            }
        });
    }
}
