/*
 * Flat account chooser built on the expandable allocation adapter. Groups are collapsed into their
 * child accounts, and every row is a CHILD account row. The adapter works in two modes. In
 * SELECT_ACCOUNT a tap selects the account and shows a check. In SET_DEFAULT_ACCOUNT a tap goes to
 * notifySelection instead, and star icons show which account matches selectedAccount. Changing the
 * mode or the selected account rebinds every row through refreshAll.
 */
package app.shared.account.chooser;

import account.Account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import app.shared.account.AccountOperationMode;
import app.shared.account.ExpandableAllocationAccountItem;
import app.shared.account.ExpandableAllocationBaseItem;
import app.shared.account.ExpandableAllocationListAdapter;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

public class AccountSelectAdapter extends ExpandableAllocationListAdapter {

    /**
     * Read during bind to choose which icons and selection states rows show.
     */
    public AccountOperationMode mode = AccountOperationMode.SELECT_ACCOUNT;
    /**
     * Compared with each row's account to mark the default row; this is separate from the base
     * adapter's selected item.
     */
    public Account selectedAccount;

    public AccountSelectAdapter(List<ExpandableAllocationBaseItem> backingList, Account account, Account selectedAccount,
                                Runnable refresh, List<String> restrictedAccounts, boolean isPrivacyEnabled) {
        super(backingList, account, refresh, restrictedAccounts, isPrivacyEnabled);
        this.selectedAccount = selectedAccount;
    }

    @Override
    public List<ExpandableAllocationBaseItem> getRootItems() {
        List<ExpandableAllocationBaseItem> items = super.getRootItems();
        List<ExpandableAllocationBaseItem> sheetItems = new ArrayList<>();
        for (ExpandableAllocationBaseItem item : items) {
            if (!MessageUtils.isEmptyCollection(item.getChildren())) {
                sheetItems.addAll(item.getChildren());
            } else {
                sheetItems.add(item);
            }
        }
        return sheetItems;
    }

    @Override
    public void setSelectedItem(ExpandableAllocationAccountItem selectedItem) {
        // In default-setting mode a tap only reports the choice and leaves the current selected
        // item unchanged.
        if (mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            notifySelection(selectedItem);
        } else {
            super.setSelectedItem(selectedItem);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every item is cast to an account item, which holds because onCreateViewHolder accepts
        // only CHILD rows.
        ExpandableAllocationAccountItem item = (ExpandableAllocationAccountItem) getItemAt(position);
        boolean isSelected = item.equals(getSelectedItem());
        ((AccountViewHolder) holder).bind(item, isSelected);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = switch (ExpandableAllocationBaseItem.ExpandableAllocationItemType.values()[viewType]) {
            case CHILD -> LayoutInflater.from(parent.getContext()).inflate(LayoutIds.old_account_sheet_item, parent, false);
            // Any non-CHILD type fails here, after the enum lookup itself has accepted the index.
            default -> throw new IllegalArgumentException("Unknown view type: " + viewType);
        };

        // When selection is disabled, the title's privacy mode is fixed to NORMAL at creation.
        if (!isSelectionEnabled()) {
            final TextView nameView = view.findViewById(ViewIds.sheet_item_title);
            if (nameView instanceof PrivacyModeTextView target) {
                target.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            }
        }
        return new AccountViewHolder(view);
    }

    public void setMode(AccountOperationMode mode) {
        this.mode = mode;
        // Rows read the mode during bind, so all of them are rebound to show the new icons.
        refreshAll();
    }

    public Account getSelectedAccount() {
        return this.selectedAccount;
    }

    public void setSelectedAccount(Account account) {
        this.selectedAccount = account;
        refreshAll();
    }

    /**
     * A null account is ignored. Otherwise the matching item goes through setSelectedItem, so the
     * current mode still decides the effect.
     */
    public void selectAccount(Account selectedAccount) {
        if (selectedAccount != null) {
            ExpandableAllocationAccountItem item = findSelectedItem(selectedAccount);
            setSelectedItem(item);
        }
    }

    public void refreshAll() {
        // Notifies each position separately instead of calling notifyDataSetChanged.
        IntStream.range(0, this.getItemCount()).forEach(this::notifyItemChanged);
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {

        public final View root;
        public final PrivacyModeTextView titleView;
        public final PrivacyModeTextView subtitleView;
        public final ImageView checkIcon;
        public final ImageView defaultIcon;
        /**
         * Star icon that may be absent from the layout, so it is null-checked before use.
         */
        public final ImageView thirdIcon;
        /**
         * Looked up and given its text the first time a locked account is bound.
         */
        public TextView lockLabel;

        public AccountViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            titleView = itemView.findViewById(ViewIds.sheet_item_title);
            subtitleView = itemView.findViewById(ViewIds.sheet_item_subtitle);
            checkIcon = itemView.findViewById(ViewIds.sheet_item_check);
            defaultIcon = itemView.findViewById(ViewIds.sheet_item_default_icon);
            thirdIcon = itemView.findViewById(ViewIds.sheet_item_star);
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ExpandableAllocationAccountItem selectedItem = (ExpandableAllocationAccountItem) AccountSelectAdapter.this
                    .getItemAt(position) ;
            setSelectedItem(selectedItem);
        }

        public void bind(ExpandableAllocationAccountItem item, boolean isSelected) {

            // At most one of the two mode flags is true; both are recomputed on every bind.
            boolean selectDisplayMode = modeOf(AccountSelectAdapter.this) == AccountOperationMode.SELECT_ACCOUNT;
            boolean editDefaultMode = modeOf(AccountSelectAdapter.this) == AccountOperationMode.SET_DEFAULT_ACCOUNT;

            final Account selectedAccount = accountOf(AccountSelectAdapter.this);
            // isDefault means the row's account equals the adapter's selectedAccount.
            final boolean isDefault = CoreUtils.objectsEqual(item.getAccount(), selectedAccount);

            // The last argument is the negation of isSelectionEnabled, reached through the
            // isPrivacyEnabled helper.
            AccountSheetController.AccountTextBinder.bind(subtitleView,
                    titleView,
                    item.getAccount(),
                    !AccountSelectAdapter.isPrivacyEnabled(AccountSelectAdapter.this));

            // Highlight means the selected row in select mode, or the default row in
            // default-setting mode.
            root.setSelected(selectDisplayMode && isSelected || editDefaultMode && isDefault);

            BaseUIUtil.setVisibleOrGone(checkIcon, selectDisplayMode && isSelected);
            BaseUIUtil.setInvisibleOrVisible(defaultIcon, selectDisplayMode && isDefault);
            if (thirdIcon != null) {
                // Filled star for the default account, empty star otherwise; the star is visible
                // only in default-setting mode.
                thirdIcon.setImageResource(isDefault ?
                        Drawables.FILLED_STAR_BLUE_INT : Drawables.EMPTY_STAR_BLUE_INT);
                BaseUIUtil.setVisibleOrGone(thirdIcon, editDefaultMode);
            }

            final boolean isLocked = item.getAccount().isLocked();
            // Until a locked account has been bound, the label is never looked up, so it stays in
            // its layout state.
            if (isLocked && lockLabel == null) {
                lockLabel = root.findViewById(ViewIds.sheet_item_lock_label);
                lockLabel.setText(AndroidResources.getString(StringIds2.LOCKED_ACCOUNT_LABEL));
            }
            if (lockLabel != null) {
                // Once found, the label is shown or hidden on every bind, since recycled rows can
                // move between locked and unlocked accounts.
                lockLabel.setVisibility(isLocked ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Static accessors that give the inner holder access to adapter state.
     */
    public static AccountOperationMode modeOf(AccountSelectAdapter adapter) {
        return adapter.mode;
    }

    public static Account accountOf(AccountSelectAdapter adapter) {
        return adapter.selectedAccount;
    }

    /**
     * Returns isSelectionEnabled under the name isPrivacyEnabled.
     */
    public static boolean isPrivacyEnabled(AccountSelectAdapter adapter) {
        return adapter.isSelectionEnabled();
    }

    public static ExpandableAllocationBaseItem itemAt(AccountSelectAdapter adapter, int position) {
        return adapter.getItemAt(position);
    }
}
