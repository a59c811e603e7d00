/*
 * RecyclerView adapter that draws an expandable allocation tree with three row kinds: group
 * headers, account rows and placeholder rows that fetch sub-accounts. onCreateViewHolder treats
 * the view type as an ordinal of the item type enum, and onBindViewHolder dispatches on the same
 * enum, so both must agree. Group clicks toggle expansion and rebind every row. Account clicks
 * route to setSelectedItem. Binding a placeholder row starts a sub-account request through the
 * shared allocation holder, and the adapter's refresh callback runs when data arrives.
 */
package app.shared.account;

import account.Account;
import account.AllocationDataRequestManager;

import control.Control;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

import res.ColorIds;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.util.List;

import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

public class AllocationListAdapter extends ExpandableAllocationListAdapter {

    public AllocationListAdapter(List<ExpandableAllocationBaseItem> backingList, Account account, Runnable refresh, List<String> restrictedAccounts, boolean isPrivacyEnabled) {
        super(backingList, account, refresh, restrictedAccounts, isPrivacyEnabled);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ExpandableAllocationBaseItem baseItem = getItemAt(position);

        if (baseItem.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.EXPANDABLE) {
            ((ExpandableViewHolder) holder).bind(baseItem.toString(), baseItem.isExpanded(), baseItem.getDepth());
        } else if (baseItem.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.CHILD) {
            ExpandableAllocationAccountItem item = (ExpandableAllocationAccountItem) baseItem;
            // Selection is decided by equality with the adapter's selected item, so a rebuilt item
            // that is equal still shows as selected.
            boolean isSelected = item.equals(getSelectedItem());
            ((ChildViewHolder) holder).bind(item, isSelected);
        } else if (baseItem.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.FETCH_DATA) {
            ((FetchDataViewHolder) holder).bind((FetchDataItem) baseItem);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        // viewType is used as an index into the enum's values. A number outside that range throws
        // ArrayIndexOutOfBoundsException before the default branch is reached.
        return switch (ExpandableAllocationBaseItem.ExpandableAllocationItemType.values()[viewType]) {
            case EXPANDABLE -> {
                View view = LayoutInflater.from(context).inflate(LayoutIds.exp_list_group, parent, false);
                yield new ExpandableViewHolder(view);
            }
            case CHILD -> {
                View view = LayoutInflater.from(context).inflate(LayoutIds.exp_list_child, parent, false);
                // With selection disabled, the label's privacy mode is fixed to NORMAL once per
                // view. The per-account adjustment in ChildViewHolder.bind runs only when
                // selection is enabled.
                if (!isSelectionEnabled()) {
                    final TextView nameView = view.findViewById(ViewIds.item_label);
                    if (nameView instanceof PrivacyModeTextView target) {
                        target.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                    }
                }
                // Goes through the public createViewHolder hook, so a subclass can supply its own
                // ChildViewHolder.
                yield createViewHolder(view);
            }
            case FETCH_DATA -> {
                View view = LayoutInflater.from(context).inflate(LayoutIds.expandable_allocation_item_fetch, parent, false);
                yield new FetchDataViewHolder(view);
            }
            default -> throw new IllegalStateException("Unknown view type: " + viewType);
        };
    }

    /**
     * Override point for subclasses that need different child-row behaviour, for example by
     * overriding onItemSelected.
     */
    public ChildViewHolder createViewHolder(View view) {
        return new ChildViewHolder(view);
    }

    /**
     * Asks the global allocation holder's request manager to reload, then refreshes the list
     * through the adapter's refresh callback.
     */
    public void reloadAccounts() {

        var allocationDataHolder = Control.getInstance().getAllocationHolder();
        allocationDataHolder.getRequestManager().reload(getRefreshCallback());
    }

    /**
     * Placeholder row that both shows a loading label and triggers loading of its account's
     * sub-accounts.
     */
    public class FetchDataViewHolder extends RecyclerView.ViewHolder {

        public final View indentView;
        public final TextView labelView;
        public final int indentDepthFactor;

        public FetchDataViewHolder(View itemView) {
            super(itemView);
            indentView = itemView.findViewById(ViewIds.fetch_indent);
            labelView = itemView.findViewById(ViewIds.item_label);

            Context context = itemView.getContext();
            indentDepthFactor = context.getResources().getDimensionPixelSize(DimenRes.expand_item_depth_indent);
        }

        /**
         * Indent margin is the dimension times the depth, e.g. a 16 px factor at depth 2 gives a
         * 32 px start margin.
         */
        public void bind(FetchDataItem item) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indentView.getLayoutParams();
            params.setMarginStart(indentDepthFactor * item.getDepth());

            labelView.setText(item.toString());

            var allocationDataHolder = Control.getInstance().getAllocationHolder();
            // A SUB_ACCOUNTS request is issued every time this row is bound, including after
            // recycling or a full rebind, not just once.
            allocationDataHolder.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, item.getAccount(), getRefreshCallback());
        }
    }

    /**
     * Header row for a group; it indents its chevron by depth and flips the chevron when tapped.
     */
    public class ExpandableViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final ChevronView chevron;
        public final float indentPx;

        public ExpandableViewHolder(View v) {
            super(v);

            titleView = v.findViewById(ViewIds.group_title);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row is no longer bound to an adapter slot, for example
                    // during a pending removal, so the click is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        final ExpandableAllocationBaseItem item = getItemAt(position);
                        item.setExpanded(!item.isExpanded());
                        // update chevron orientation for this row only
                        updateChevron(ExpandableViewHolder.this, item.isExpanded());
                        // The full rebind after the toggle makes every row, including this header,
                        // bind again from the items' current state.
                        notifyDataSetChanged();
                    }
                }
            });

            chevron = v.findViewById(ViewIds.group_chevron);
            // Kept as a float from getDimension; bind truncates it to int before multiplying.
            indentPx = AndroidResources.getDimension(DimenRes.expand_item_depth_indent);
        }

        public static void updateChevron(ExpandableViewHolder holder, boolean isExpanded) {
            holder.applyChevron(isExpanded);
        }

        private void applyChevron(boolean isExpanded) {
            chevron.setDirection(isExpanded ? Chevron.Direction.DOWN : Chevron.Direction.END);
        }

        public void bind(String label, boolean isExpanded, int depth) {
            ((ViewGroup.MarginLayoutParams) chevron.getLayoutParams()).setMargins((int) indentPx * depth, 0, 0, 0);
            // Only top-level headers (depth 0) are bold; nested headers use the normal typeface.
            titleView.setTypeface(null, depth == 0 ? Typeface.BOLD : Typeface.NORMAL);
            titleView.setText(label);
            applyChevron(isExpanded);
        }
    }


    /**
     * Account row that indents by depth, marks locked accounts and reflects the current selection.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {

        public final View root;
        public final PrivacyModeTextView nameView;
        public final View indentView;
        public final int indentPx;
        public final int selectedColor;
        /**
         * Looked up lazily on the first bind where a logged-in account exists, then reused.
         */
        public TextView lockLabel;

        public ChildViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            nameView = itemView.findViewById(ViewIds.item_label);
            indentView = itemView.findViewById(ViewIds.child_indent);
            // Background colour applied to rows whose account is locked.
            selectedColor = BaseUIUtil.resolveColor(itemView.getContext(), ColorIds.highlight_background);
            itemView.setOnClickListener(this::onItemClick);

            Context context = itemView.getContext();
            indentPx = context.getResources().getDimensionPixelSize(DimenRes.expand_item_depth_indent);
        }

        private void onItemClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final ExpandableAllocationBaseItem item = getItemAt(position);
            // The cast relies on this listener being attached only to CHILD rows, which hold
            // account items.
            onItemSelected(v, (ExpandableAllocationAccountItem) item);
        }

        /**
         * Override point; by default a tap just makes this item the adapter's selection.
         */
        public void onItemSelected(View v, ExpandableAllocationAccountItem selectedItem) {
            setSelectedItem(selectedItem);
        }

        public void bind(ExpandableAllocationAccountItem item, boolean isSelected) {
            // show the indent at depth 1 and up for the children
            this.indentView.getLayoutParams().width = indentPx * item.getDepth();
            nameView.setText(item.toString());

            if (AllocationListAdapter.this.isSelectionEnabled()) {
                PrivacyModeTextView.adjustPrivacyModeForAccount(nameView, item.getAccount());
            }

            // Lock styling runs only while some account is logged in; otherwise background and
            // lock label are left as they were.
            if (Control.getInstance().hasAnyLoggedInAccount()) {
                if (lockLabel == null) {
                    lockLabel = root.findViewById(ViewIds.child_lock_label);
                }

                boolean isLocked = item.getAccount().isLocked();
                // Both branches set a background, because recycled views would otherwise keep a
                // locked row's highlight.
                if (isLocked) {
                    root.setBackgroundColor(selectedColor);
                } else {
                    root.setBackground(AndroidResources.getDrawable(Drawables.POSITIONS_CELL_BACKGROUND_INT));
                }
                lockLabel.setText(isLocked ? AndroidResources.getString(StringIds2.LOCKED_ACCOUNT_LABEL) : "");
            }

            // Set last, so the selected state is applied after the background has been chosen.
            root.setSelected(isSelected);
        }
    }
}
