/*
 * Shows an alert's conditions as a vertical list of inflated row views inside an order-entry field
 * and tracks which rows the user edited. populate builds a ConditionRows helper over the content
 * container and fills it. Each add, replace or remove goes through the helper's static apply*
 * wrappers and then notifies the value-change listener with 1, 2 or 3 respectively. The helper
 * keeps its items list and the container's child views index-aligned and rewrites logic binds as
 * rows are appended or removed. editedIndices protects edited rows from being overwritten when new
 * data arrives, and is renumbered on removal.
 */
package app.alerts;

import alerts.AlertInfo;
import alerts.ConditionType;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import app.config.AppServices;
import control.Control;
import res.LayoutIds;
import res.ViewIds;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import utils.ObjectVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConditionListAdapter extends OrderEntryBase {

    /**
     * Created in populate; every list operation in the adapter goes through it.
     */
    public ConditionRows helper;
    /**
     * Row indices, as boxed Integers, changed through selectCondition; updateItems leaves those
     * rows untouched. Because setSelected stores the caller's list directly, that list must be
     * mutable.
     */
    public List editedIndices = new ArrayList();

    /**
     * Owns the row holders and the matching child views of container; item i is kept paired with
     * child i as long as changes go through these methods.
     */
    public static class ConditionRows {

        public final int layoutRes;
        public Activity activity;
        public LayoutInflater inflater;
        /**
         * Row tap handler: when not busy and outside the debounce window, it resolves the tapped
         * row's holder from the view tag and opens the editor at that holder's index.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            // Ignore repeated taps within two seconds
            public final long delayMillis = TimeUnit.SECONDS.toMillis(2);
            public long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                // Example: a tap at 10000 ms passes and records the time, a tap at 11500 ms is
                // dropped (1500 is not above 2000), and one at 12001 ms passes. Taps ignored while
                // busy do not move lastClickTime. Because lastClickTime starts at 0, the first tap
                // always passes the time check.
                if (!isBusy(ConditionRows.this) && System.currentTimeMillis() - lastClickTime > delayMillis) {
                    lastClickTime = System.currentTimeMillis();
                    ConditionHolder tag = (ConditionHolder) v.getTag();
                    int indexOf = getItems(ConditionRows.this).indexOf(tag);
                    applyOpenEditor(ConditionRows.this, tag, indexOf);
                }
            }
        };
        public List items;
        public ViewGroup container;
        /**
         * Panel that receives the index when a row's delete button is pressed.
         */
        public OrderPanel listener;
        /**
         * Sent to the editor activity and used to set delete-button visibility on rows as they are
         * appended.
         */
        public boolean editMode;
        /**
         * While true, row taps are ignored; refreshView sets it from isActiveSelected.
         */
        public boolean busy;
        public final List getEntries() {
            return items;
        }

        public ConditionRows(ViewGroup container, Activity activity, boolean editMode, int layoutRes, AppLimits l) {
            this(container, activity, editMode, layoutRes);
        }

        public ConditionRows(ViewGroup container, Activity activity, boolean editMode, int layoutRes) {
            this.container = container;

            inflater = LayoutInflater.from(activity);
            this.activity = activity;
            items = new ArrayList();
            this.editMode = editMode;
            this.layoutRes = layoutRes;
        }

        /**
         * The static accessors and apply* wrappers below only forward to the instance members; the
         * outer adapter and the anonymous listeners reach the helper through them.
         */
        public static List getItems(ConditionRows rows) {
            return rows.items;
        }

        public static OrderPanel getPanel(ConditionRows rows) {
            return rows.listener;
        }

        public static boolean isBusy(ConditionRows rows) {
            return rows.busy;
        }

        public static void applyAdd(ConditionRows rows, ConditionHolder conditionHolder, String logicBind) {
            rows.appendItem(conditionHolder, logicBind);
        }

        public static void applyPanel(ConditionRows rows, OrderPanel listener) {
            rows.setPanel(listener);
        }

        public static boolean checkValid(ConditionRows rows) {
            return rows.isValid();
        }

        public static void applyReplace(ConditionRows rows, int i, ConditionHolder conditionHolder) {
            rows.replaceItem(i, conditionHolder);
        }

        public static List listEntries(ConditionRows rows) {
            return rows.getEntries();
        }

        public static void applyEditMode(ConditionRows rows, boolean editMode) {
            rows.setEditMode(editMode);
        }

        public static void applyHighlights(ConditionRows rows, List selectedIndices, boolean selected) {
            rows.highlightSelected(selectedIndices, selected);
        }

        public static void applyBusy(ConditionRows rows, boolean busy) {
            rows.setBusy(busy);
        }

        public static void applyRemove(ConditionRows rows, int index) {
            rows.removeItem(index);
        }

        public static void applyUpdate(ConditionRows rows, List newItems, List selected) {
            rows.updateItems(newItems, selected);
        }

        public static void applyOpenEditor(ConditionRows rows, ConditionHolder conditionHolder, int i) {
            rows.openEditor(conditionHolder, i);
        }

        /**
         * With no edited rows, it rebuilds the whole list, passing a null logic bind so existing
         * binds are kept. Otherwise it replaces only the rows whose index is not in selected, so
         * the user's edits survive. newItems must then have at least items.size() entries.
         * Example: with three rows and selected [1], rows 2 and 0 are taken from newItems and row
         * 1 is kept.
         */
        public final void updateItems(List newItems, List selected) {
            if (selected == null || selected.isEmpty()) {
                clearItems();
                if (newItems != null) {
                    for (ConditionHolder conditionHolder : (List<ConditionHolder>) newItems) {
                        appendItem(conditionHolder, null);
                    }
                }
            }else{
                // Walks backwards because replaceItem turns a null entry into a removal, which
                // shifts the indices of later rows but not of rows still to be visited.
                for (int i = items.size() - 1; i >= 0; i--) {
                    // i is autoboxed to Integer, matching the boxed indices stored in
                    // editedIndices.
                    if (!selected.contains(i)){
                        replaceItem(i, (ConditionHolder) newItems.get(i));
                    }
                }
            }
        }
        public final void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }
        /**
         * The list is rejected if any condition still carries the "a" logic bind. Only simple
         * conditions (the kinds the editor offers: ConditionType.DEFAULT_TYPES) are accepted, plus
         * the other known kinds (extended) when the cache manager allows them.
         */
        public final boolean isValid() {
            boolean extendedAllowed = Control.getInstance().getCacheManager().allowsExtendedConditions();
            for (ConditionHolder entry : (List<ConditionHolder>) items) {
                if ("a".equals(entry.getCondition().getLogicBind())){
                    return false;
                }
                // An unknown type code gives null and rejects the whole list.
                ConditionType type = ConditionType.fromCode(entry.getCondition().getType());
                if (type == null) {
                    return false;
                }
                if (!Arrays.asList(ConditionType.getDefaultTypes()).contains(type) && !extendedAllowed) {
                    return false;
                }
            }
            // An empty list passes here; hasConditions checks the size separately.
            return true;
        }
        /**
         * Unregisters each row from the activity's context menu before the views are dropped, so
         * no detached view stays registered.
         */
        public final void clearItems() {
            items.clear();
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                activity.unregisterForContextMenu(container.getChildAt(i));
            }
            container.removeAllViews();
        }
        /**
         * Removes the row from both items and container at the same index, then sets the new last
         * row's logic bind to "n" and redraws its text. Example: with rows A, B and C, removing C
         * makes B the last row with bind "n". An index outside the list throws.
         */
        public final void removeItem(int index) {
            View childAt1 = container.getChildAt(index);
            items.remove(index);
            container.removeViewAt(index);
            int size = items.size();
            if (size > 0) {
                ConditionHolder entry = (ConditionHolder) items.get(size - 1);
                childAt1 = container.getChildAt(size - 1);
                entry.getCondition().setLogicBind("n");
                bindItem(childAt1, entry);
            }
        }

        public final void setPanel(OrderPanel listener) {
            this.listener = listener;
        }
        public final String formatItem(ConditionHolder conditionHolder) {
            return AlertInfo.describe(conditionHolder.getCondition());
        }
        /**
         * Resets each row's text to the NORMAL face, then applies style 2 (Typeface.ITALIC) to
         * rows whose index is in selectedIndices, and only when selected is true. All other rows
         * get style 0.
         */
        public final void highlightSelected(List selectedIndices, boolean selected) {
            int childCount = this.container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                TextView textView = (TextView) this.container.getChildAt(i).findViewById(ViewIds.conditionText);
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), selectedIndices.contains(i) && selected ? 2 : 0);
            }
        }
        /**
         * On press, looks up the holder's current index and hands it to the panel, then asks the
         * panel to refresh; the row is not removed here. The holder is captured, so replaceItem
         * rebinds the button for a new holder.
         */
        public final ImageButton bindDeleteButton(final ConditionHolder conditionHolder, View itemView) {
            ImageButton deleteButton = (ImageButton) itemView.findViewById(ViewIds.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int indexOf = getItems(ConditionRows.this).indexOf(conditionHolder);
                    getPanel(ConditionRows.this).selectIndex(indexOf);
                    getPanel(ConditionRows.this).refreshRow();
                }
            });
            return deleteButton;
        }
        public final void setBusy(boolean busy) {
            this.busy = busy;
        }
        /**
         * A null holder removes the row instead. Otherwise the item is swapped and the view is
         * retagged so later taps resolve the new holder. The text is then redrawn and the delete
         * button rebound; the click listener from appendItem stays in place.
         */
        public final void replaceItem(int i, ConditionHolder conditionHolder) {
            if (conditionHolder == null) {
                removeItem(i);
                return;
            }
            this.items.set(i, conditionHolder);
            View childAt = this.container.getChildAt(i);
            childAt.setTag(conditionHolder);
            bindItem(childAt, conditionHolder);
            bindDeleteButton(conditionHolder, childAt);
        }
        /**
         * Inflates a row, tags it with its holder and appends it to both items and container. A
         * non-null logicBind is written onto the previous last row, whose text is then redrawn;
         * null leaves that row alone. The first row hides its logic-bind view. Delete-button
         * visibility follows !editMode through BaseUIUtil.setVisibleOrGone.
         */
        public final void appendItem(ConditionHolder conditionHolder, String logicBind) {
            View itemView = this.inflater.inflate(this.layoutRes, null);
            bindItem(itemView, conditionHolder);
            itemView.setTag(conditionHolder);
            itemView.setOnClickListener(this.clickListener);
            int i = this.items.size();
            if (i > 0) {
                if (logicBind != null) {
                    ConditionHolder conditionHolder2 = (ConditionHolder) this.items.get(i - 1);
                    View childAt = this.container.getChildAt(i - 1);
                    conditionHolder2.getCondition().setLogicBind(logicBind);
                    bindItem(childAt, conditionHolder2);
                }
            } else {
                itemView.findViewById(ViewIds.logicBindView).setVisibility(View.GONE);
            }
            this.items.add(conditionHolder);
            this.container.addView(itemView);
            BaseUIUtil.setVisibleOrGone(bindDeleteButton(conditionHolder, itemView), !editMode);
        }
        /**
         * The intent carries the holder, its index and the edit mode. It is launched only when the
         * holder's type resolves through ConditionType.fromValue and supportsEditing; otherwise
         * nothing happens. The result returns to the activity under RequestCodes.conditionEdit.
         */
        public final void openEditor(ConditionHolder conditionHolder, int i) {
            Intent intent = new Intent(this.activity, AppServices.getInstance().getConditionActivityClass());
            intent.putExtra("CONDITION_PARCELABLE", conditionHolder);
            intent.putExtra("CONDITION_INDEX", i);
            intent.putExtra("EDIT_MODE", editMode);
            ConditionType conditionTypeBy = conditionHolder != null ? ConditionType.fromValue(conditionHolder.getCondition().getType()) : null;
            if (conditionTypeBy == null || !conditionTypeBy.supportsEditing()) {
                return;
            }
            this.activity.startActivityForResult(intent, RequestCodes.conditionEdit);
        }
        public final void bindItem(View view, ConditionHolder conditionHolder) {
            ((TextView) view.findViewById(ViewIds.conditionText)).setText(formatItem(conditionHolder));
        }
    }

    /**
     * Wraps each AlertInfo.Condition in a new ConditionHolder; null data gives an empty list. Any
     * element that is not a Condition throws ClassCastException.
     */
    public static ArrayList toItems(ObjectVector data) {
        ArrayList arrayList = new ArrayList();
        if (data != null) {
            for (Object condition : data) {
                arrayList.add(new ConditionHolder((AlertInfo.Condition) condition));
            }
        }
        return arrayList;
    }

    public ConditionListAdapter(Activity activity, ArrayList items, View view, int label, OrderEntryBase.ValueChangeListener listener, OrderPanel l) {
        super(new OrderViewBuilder().setActivity(activity).setItems(items).setView(view).setLabelId(label).setTitleId(Integer.MAX_VALUE).setListener(listener));
        // Attaches the delete-button panel to the helper that populate creates.
        ConditionRows.applyPanel(helper, l);
    }

    public final ViewGroup getContainer() {
        return (ViewGroup) getContentView();
    }
    @Override
    public ConditionHolder getSelectedValue() {
        return null;
    }
    /**
     * Expects an AlertInfo; its conditions are wrapped and merged through updateItems, so rows
     * listed in editedIndices are kept.
     */
    @Override
    public void applyValue(Object o) {
        updateItems(toItems(((AlertInfo) o).getConditions()));
    }
    public void onItemSelected(ConditionHolder conditionHolder) {
    }

    /**
     * str becomes the logic bind between the previous last row and the new one; the listener then
     * receives 1.
     */
    public void addCondition(ConditionHolder conditionHolder, String str) {
        ConditionRows.applyAdd(helper, conditionHolder, str);
        this.getListener().onValueChange(this, 1);
    }

    public void setSelected(List selected) {
        editedIndices = selected;
    }
    public List getSelected() {
        return editedIndices;
    }

    /**
     * True only for a non-empty list that also passes isValid.
     */
    public boolean hasConditions() {
        return ConditionRows.listEntries(helper).size() > 0 && ConditionRows.checkValid(helper);
    }
    /**
     * Records i as edited once, without duplicates, so later updateItems calls keep this row; the
     * listener then receives 2.
     */
    public void selectCondition(final int i, ConditionHolder conditionHolder) {
        ConditionRows.applyReplace(helper, i, conditionHolder);
        if (!editedIndices.contains(i)) {
            editedIndices.add(i);
        }
        getListener().onValueChange(this, 2);
    }
    /**
     * After the row is removed, every edited index above i is shifted down by one so it still
     * points at the same row. Example: with edited indices [1, 4], removing row 2 gives [1, 3].
     * The listener then receives 3.
     */
    public void removeCondition(int i) {
        ConditionRows.applyRemove(helper, i);
        // Integer.valueOf makes this remove by value rather than by position.
        editedIndices.remove(Integer.valueOf(i));
        for (int k = 0; k < editedIndices.size(); k++) {
            int index = (Integer) editedIndices.get(k);
            if (index > i) {
                editedIndices.set(k, index - 1);
            }
        }
        getListener().onValueChange(this, 3);
    }
    public void updateItems(List items) {
        ConditionRows.applyUpdate(helper, items, this.editedIndices);
    }
    /**
     * Unwraps the rows, in display order, into a new ObjectVector of conditions.
     */
    public ObjectVector getConditionData() {
        ObjectVector data = new ObjectVector();
        for (ConditionHolder conditionHolder : (List<ConditionHolder>) ConditionRows.listEntries(helper)) {
            data.add(conditionHolder.getCondition());
        }
        return data;
    }

    public int getCount() {
        return ConditionRows.listEntries(helper).size();
    }
    public int getLayoutId() {
        return LayoutIds.conditionListRow;
    }

    /**
     * Replaces the helper with a new one over the content container, using the current editability
     * as its edit mode, then loads itemsList through updateItems.
     */
    @Override
    public void populate(Activity actaivity, List itemsList) {
        super.populate(actaivity, itemsList);
        helper = new ConditionRows(getContainer(), actaivity, isEditable(), getLayoutId(), null);

        updateItems(itemsList);
    }
    @Override
    public void onRefresh() {
        // Edited rows are drawn italic only while the field is editable.
        ConditionRows.applyHighlights(this.helper, this.editedIndices, isEditable());
        super.onRefresh();
    }
    @Override
    public void refreshView() {
        // Marks the helper busy while isActiveSelected, which blocks row taps.
        ConditionRows.applyBusy(helper, isActiveSelected());
    }

    @Override
    public ConditionHolder parseValue(String value) {
        return null;
    }
    @Override
    public String formatValue(Object value) {
        return formatCondition((ConditionHolder) value);
    }
    @Override
    public void applyToView(Object value) {
        this.onItemSelected((ConditionHolder) value);
    }
    public String formatCondition(ConditionHolder conditionHolder) {
        return AlertInfo.describe(conditionHolder.getCondition());
    }
    @Override
    public void setActive(boolean isActive) {
        // Deactivating forgets edited rows, so the next updateItems rebuilds the whole list.
        if (!isActive) {
            editedIndices.clear();
        }
        super.setActive(isActive);
    }
    @Override
    public void setEditable(boolean isEditable) {
        super.setEditable(isEditable);
        // Only the stored edit mode changes: it is sent to the editor and used for rows appended
        // later, while existing rows keep their delete-button visibility.
        ConditionRows.applyEditMode(helper, isEditable);
    }
}
