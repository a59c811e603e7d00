/*
 * Lets the user delete quotes from one watchlist page in a RecyclerView. Pressing a row's delete
 * button slides the row out, removes it and offers an undo snackbar. fillAdapter matches the
 * temporary row IDs it receives against the stored watchlists for the page and builds a
 * QuoteRowAdapter from the items it finds. A modified flag is set when a row is removed and
 * restored from saved state or launch extras. isChanged combines that flag with the base class's
 * order check. Before the base save-and-exit runs, every row is unchecked.
 */
package sab.gt.impact.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import text.CoreUtils;

import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.table.Checkable2;
import app.shared.ui.table.TextColumn;
import app.shared.util.OrderPolicy;
import app.tablemodel.LoginListItem;
import app.watchlist.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

import sab.gt.activity.quotes.edit.BasePageEditActivity2;
import sab.gt.activity.quotes.edit.QuoteEditAdapter;
import sab.gt.activity.quotes.edit.QuoteEditRow;
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback;
import sab.gt.app.R;

public class ImpactQuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> {

    /**
     * Weight passed to TextColumn.TextCell for the contract label column of each row.
     */
    private static final int CONTRACT_DETAILS_COLUMN_WEIGHT = 75;

    /**
     * True once a row has been removed, or when true arrives under the bundle key read in
     * onCreateGuarded; isChanged ORs it with isOrderChanged.
     */
    private boolean m_dataEdited;

    private QuoteRowAdapter m_adapter;

    private CoordinatorLayout m_coordinatorLayout;

    @Override
    public String loggerName() {
        return "ImpactQuotesPageEditActivity";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_coordinatorLayout = findViewById(R.id.coordinator_layout);
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // On first creation there is no saved state, so the launch extras can seed the flag; with
        // neither present it stays false.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null)
            m_dataEdited = savedInstanceState.getBoolean("sab.gt.form.quotes.quotesPageContentModifiedFlag", false);
    }

    @Override
    public int contentRes() {
        return R.layout.impact_quote_page_edit;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores isChanged() rather than m_dataEdited, so after recreation an order change alone
        // is also restored into m_dataEdited as an edit.
        outState.putBoolean("sab.gt.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    @Override
    public void fillAdapter(Bundle bundle, String pageToEdit, String[] tempIds, final boolean[] selectedIds) {
        final ArrayList<QuoteEditRow> rows;
        if (tempIds != null) {
            rows = new ArrayList<>(tempIds.length);
            for (int i = 0; i < tempIds.length; i++) {
                if (tempIds[i] != null) {
                    final QuotePersistentItem item = constructFromQuoteItemId(tempIds[i], pageToEdit);
                    if (item != null)
                        rows.add(new QuoteEditRow(item, selectedIds == null ? false : selectedIds[i]));
                    else
                        logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s",
                                                   tempIds[i], pageToEdit));
                }
            }
        } else
            rows = new ArrayList<>();
        m_adapter = new QuoteRowAdapter(rows);
    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    /**
     * Walks every watchlist returned for pageId and each of its filters, returning the first item
     * whose temp id equals rowId under CoreUtils.stringsEqual, or null when none matches; the cast
     * expects getFilters to hold QuotePersistentItem entries.
     */
    private static QuotePersistentItem constructFromQuoteItemId(String rowId, String pageId) {
        for (final QuotePagePersistentItem page : WatchlistToCcpStorageMgr.findWatchlistsById(pageId))
            for (QuotePersistentItem item : (List<QuotePersistentItem>) page.getFilters())
                if (CoreUtils.stringsEqual(item.getTempId(), rowId))
                    return item;
        return null;
    }

    @Override
    public QuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        // A null intent is replaced so the base save always receives an intent.
        if (intent == null)
            intent = new Intent();
        // Every row's checked state is cleared before the base save runs, so rows are handed over
        // unchecked.
        final int count = adapter().getRowCount();
        for (int i = 0; i < count; i++)
            getRow(i).setChecked(false);
        super.onSaveAndExit(intent);
    }

    @Override
    public void notifyActivity() {
    }

    @Override
    public QuoteEditTouchCallback itemMoveCallback() {
        return new QuoteEditTouchCallback(adapter(), true);
    }

    private void showUndoSnackbar() {
        // Anchored to the coordinator layout found in onCreateGuarded; the undo action re-inserts
        // only the most recently removed row.
        final Snackbar snackbar = Snackbar.make(m_coordinatorLayout, R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.UNDO, v -> m_adapter.restoreRemovedRow());
        snackbar.show();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public static void showUndoSnackbarFor(ImpactQuotesPageEditActivity e) {
        e.showUndoSnackbar();
    }

    /**
     * Holds only the last removed row and its index, so a second removal before undo overwrites
     * the first, and undo then restores just the second.
     */
    public class QuoteRowAdapter extends QuoteEditAdapter {

        public QuoteEditRow removedItem;

        public int removedPosition;

        /**
         * Row type 0 is used for visible quote rows; rows whose isHiddenRow is true get type 1 and
         * the blank layout.
         */
        public final int viewTypeRow = 0;
        public final int viewTypeBlank = 1;

        public QuoteRowAdapter(ArrayList<QuoteEditRow> rows) {
            super(rows, ImpactQuotesPageEditActivity.this);
        }

        @Override
        public void onRowSwiped(int position, QuoteEditViewHolder vh) {
            if (vh instanceof EditRowHolder)    // stop a running delete animation
                ((EditRowHolder) vh).clearSlideAnimation();
            removedItem = (QuoteEditRow) getRows().get(position);
            removedPosition = position;
            m_dataEdited = true;
            getRows().remove(position);
            notifyItemRemoved(position);
            showUndoSnackbarFor(ImpactQuotesPageEditActivity.this);
        }

        public void bindRowHolder(QuoteEditViewHolder qvh, int row) {
            qvh.bind(getRowAt(row));
        }

        @Override
        public QuoteEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final QuoteEditViewHolder holder;
            if (viewType == viewTypeRow) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.impact_quote_edit_row_layout, parent, false);
                holder = new EditRowHolder(view, getListener());
            } else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_blank_row_layout, parent, false);
                holder = new BlankRowViewHolder(view, getListener());
            }
            return holder;
        }

        public void restoreRemovedRow() {
            // Reinserts at the index recorded at removal, so the list must still hold at least
            // that many rows for ArrayList.add to accept it.
            getRows().add(removedPosition, removedItem);
            notifyItemInserted(removedPosition);
        }

        @Override
        public int getItemViewType(int position) {
            final QuoteEditRow row = (QuoteEditRow) getRowAt(position);
            if (!row.isHiddenRow()) {
                return viewTypeRow;
            } else {
                return viewTypeBlank;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRowHolder((QuoteEditViewHolder) holder, position);
        }

        public class EditRowHolder extends QuoteEditAdapter.QuoteEditViewHolder {

            public Animation slideAnimation;

            public final TextColumn.TextCell cellBinder;

            public EditRowHolder(View itemView, AdapterListener listener) {
                super(itemView, listener);
                // The label is the default text, extended by a small trading part from
                // formatDisplay when OrderPolicy.checkEligibility passes for the source's name,
                // type, expiry and source label; otherwise it is the default text alone.
                cellBinder = new TextColumn.TextCell(itemView, CONTRACT_DETAILS_COLUMN_WEIGHT, false) {
                    @Override
                    public CharSequence buildLabel(LoginListItem item) {
                        final CharSequence source = super.buildLabel(item);
                        final boolean eligible = OrderPolicy.checkEligibility(true,
                                                                              item.getSource().getDisplayName(),
                                                                              item.getSource().getSecType(),
                                                                              null,
                                                                              item.getSource().getExpiryLabel(),
                                                                              item.getSource().getSourceLabel(),
                                                                              item.hasLegs());
                        if (eligible) {
                            final CharSequence trading = item.getSource().formatDisplay(itemView.getContext());
                            return OrderPolicy.combineWithSmallSecondPart(itemView.getContext(), source, trading);
                        } else {
                            return source;
                        }
                    }
                };
                final View deleteBtn = itemView.findViewById(R.id.delete_btn);
                // onDeleteTouch always returns false, so the touch is never consumed here.
                deleteBtn.setOnTouchListener((v, e) -> onDeleteTouch(itemView, v, e));
            }

            @Override
            public void bind(Checkable2 entry) {
                bindRow((QuoteEditRow) entry);
            }

            @Override
            public boolean isClickEnabled(Checkable2 row) {
                return canSwipeRow((QuoteEditRow) row);
            }

            public void bindRow(QuoteEditRow row) {
                super.bind(row);
                // A recycled holder may carry a slide or have been made invisible when its
                // previous row was removed, so both are reset before the new row is shown.
                clearSlideAnimation();
                itemView.setVisibility(View.VISIBLE);
                cellBinder.updateValue(row);
            }

            /**
             * The listener is detached before cancel because cancelling a started Animation
             * reports its end, which would otherwise remove the row.
             */
            public void clearSlideAnimation() {
                if (slideAnimation != null && slideAnimation.hasStarted()) {
                    slideAnimation.setAnimationListener(null);
                    slideAnimation.cancel();
                }
                slideAnimation = null;
            }

            /**
             * Always false, so isClickEnabled is false for every row.
             */
            public boolean canSwipeRow(QuoteEditRow row) {
                return false;
            }

            public final boolean onDeleteTouch(View rowView, View v, MotionEvent e) {
                // Only a press-down starts the slide, and only while no slide is pending, so
                // repeated taps during the 300 ms animation cannot remove the row twice.
                if (e.getAction() == MotionEvent.ACTION_DOWN && slideAnimation == null) {
                    slideAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.slide_out_right);
                    slideAnimation.setDuration(300L);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The position is looked up again at the end because the holder may
                            // have been detached meanwhile; NO_POSITION skips the removal.
                            final int position = EditRowHolder.this.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                // Hidden first so the slid-out row does not flash back into place
                                // before the removal animates.
                                rowView.setVisibility(View.INVISIBLE);
                                QuoteRowAdapter.this.onRowSwiped(position, EditRowHolder.this);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    rowView.startAnimation(slideAnimation);
                }
                return false;
            }
        }
    }
}
