/*
 * Tree node for one allocation group at depth 0, whose child rows are built from its holder's
 * entries when it is constructed. Its label is the allocation type's short code, and its display
 * text is a localized name for that type.
 */
package app.shared.account;

import account.AllocationDetailsHolder;

import app.compat.AndroidResources;

import res.StringIds2;

import java.util.List;

public class AllocationGroupItem extends ExpandableAllocationBaseItem {

    public final AllocationDetailsHolder holder;

    /**
     * Builds the group with no active family code, passing null to the full constructor.
     */
    public AllocationGroupItem(AllocationDetailsHolder holder, ExpandableAllocationDisplayMode displayOption, List<ExpandableAllocationAccountItem> selectedAccounts) {
        this(holder, null, displayOption, selectedAccounts);
    }

    public AllocationGroupItem(AllocationDetailsHolder holder, String activeFamilyCode,
                               ExpandableAllocationDisplayMode displayOption, List<ExpandableAllocationAccountItem> selectedAccounts) {
        super(true, 0, displayOption);
        this.holder = holder;

        // Children are populated only here, so they reflect the holder's entries at construction
        // time. The selected list and family code are handed on for that step.
        populateChildren(holder.getEntries(), activeFamilyCode, 1, selectedAccounts);
    }

    @Override
    public String getLabel() {
        // String.valueOf turns the short code into text, whatever its type.
        return String.valueOf(holder.getType().shortCode());
    }

    @Override
    public ExpandableAllocationItemType getItemType() {
        return ExpandableAllocationItemType.EXPANDABLE;
    }

    public AllocationDetailsHolder getHolder() {
        return this.holder;
    }

    @Override
    public String toString() {
        // Each known allocation type maps to its own localized string. Any other value, including
        // null, falls through to the generic unknown label.
        AllocationDetailsHolder.AllocationType allocationType = this.holder.getType();
        if (allocationType == AllocationDetailsHolder.AllocationType.MODEL) {
            return AndroidResources.getString(StringIds2.MODEL_ALLOCATION);
        } else if (allocationType == AllocationDetailsHolder.AllocationType.GROUP) {
            return AndroidResources.getString(StringIds2.GROUP_ALLOCATION);
        } else if (allocationType == AllocationDetailsHolder.AllocationType.PROFILE) {
            return AndroidResources.getString(StringIds2.PROFILE_ALLOCATION);
        } else if (allocationType == AllocationDetailsHolder.AllocationType.ACCOUNT) {
            return AndroidResources.getString(StringIds2.ACCOUNT_ALLOCATION);
        }

        return AndroidResources.getString(StringIds2.UNKNOWN_ALLOCATION);
    }
}
