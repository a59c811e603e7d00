/*
 * Implements an order ticket field whose value is picked from a drop-down list. The super
 * constructor builds an OrderEntryView whose getValue creates the SelectionDropDown, wired to a
 * DropDownHost that maps the drop-down's callbacks back to this entry. It then calls populate,
 * which builds the ArrayAdapter and selects the stored value or the first row. Items live in the
 * inherited items list, the adapter holds a filtered copy, and a pending item can sit in the
 * adapter outside that list. Picks reach listeners through notifyValueChanged, setValue reaches
 * the drop-down through applyToView, and updateViewState switches between the editor and a plain
 * value text.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.OrderRules;
import orders.OrderRulesResponse;

import res.DimenRes;
import res.LayoutIds;

import text.CoreUtils;

import app.compat.AndroidResources;

import app.shared.util.BaseUIUtil;

import utils.BulletinPredicate;
import utils.CollectionUtil;
import utils.MessageUtils;

public abstract class DropDownOrderEntry extends OrderEntryBase {

  public ArrayAdapter adapter;
  public DropDownItem dropDown;
  public Object selectedItem;
  public BulletinPredicate filter;
  /**
   * Kept apart from items and the adapter; setSelectedItems replaces its whole contents.
   */
  public final List selectedItems = new ArrayList<>();
  /**
   * An extra entry shown in the adapter even when it is not in items. It is set once by
   * setPendingItem until clearSelection drops it, and it is re-added after every
   * setItemsAndRefresh.
   */
  public Object pendingItem;
  /**
   * Null when the constructor receives Integer.MAX_VALUE as errorLabelId, meaning no error label.
   */
  public final TextView label;
  /**
   * The touch rectangle reaches 40 units further left than the arrow's (-60 against -20), giving
   * an 80 wide target around a 40 wide arrow.
   */
  public final static Rect ARROW_BOUNDS = new Rect(-20, -20, 20, 20),
      TOUCH_BOUNDS = new Rect(-60, -20, 20, 20);
  public static final int LABEL_RES =
      AndroidResources.getDimensionPixels(DimenRes.drop_down_label_size);
  public static final int TITLE_RES =
      AndroidResources.getDimensionPixels(DimenRes.drop_down_title_size);

  public DropDownOrderEntry(OrderViewHost host, List items,
      View view, int ruleLabelId, int labelTextId, int errorLabelId,
      ValueChangeListener listener) {
    super(new OrderViewBuilder()
        .setActivity(host.getActivity())
        .setItems(items)
        .setView(view)
        .setLabelId(ruleLabelId)
        .setTitleId(labelTextId)
        .setListener(listener)
        .setViewHost(host)
    );
    // Assigned only after super returns, so label is still null while the super constructor builds
    // the binder and populates.
    label = errorLabelId != Integer.MAX_VALUE
        ? (TextView)view.findViewById(errorLabelId)
        : null;
    // Called only once label is set, because the host's getTextView returned null during the super
    // constructor.
    dropDown.applyTextView();
  }

  @Override
  public OrderEntryView createViewBinder(OrderViewBuilder builder) {
    return new OrderEntryView(this, builder) {
      @Override
      public BaseFieldController getValue() {
        // Each call builds a new drop-down and host and stores it in dropDown. Populate, run from
        // the super constructor, dereferences dropDown, so it must be set by then.
        dropDown = createSelectionDropDown(
          createHostController(this)
        );
        return dropDown;
      }
    };
  }

  @Override
  public String getTextOverride() {
    // A non-empty error from the price increment rules wins. With no rules, no increment rules or
    // an empty error, the inherited override is used, which is null in OrderEntryBase.
    OrderRulesResponse response = getRules();
    OrderRules rules = response != null
        ? response.getPriceIncrementRules()
        : null;
    String error = rules != null
        ? rules.getError()
        : null;
    return CoreUtils.isNotEmpty(error)
        ? error
        : super.getTextOverride();
  }

  public class SelectionDropDown extends DropDownItem {

    public SelectionDropDown(DropDownHost host) {
      super(host);
    }

    @Override
    public void onValueChanged(Object oldValue, Object newValue) {
      // Order: focus the field, tell the listener, then redraw the text and the enabled state from
      // the new selection.
      notifyUserEdit();
      notifyValueChanged(oldValue, newValue);
      updateText();
      updateVisibility();
    }

    @Override
    public void showPicker(Activity activity2, View view) {
      // Focus is requested before the picker opens.
      notifyUserEdit();
      super.showPicker(activity2, view);
    }
  }

  /**
   * Maps the drop-down's callbacks onto this entry. Layout parts come from the entry's views, and
   * items are formatted and measured with formatValue. The menu actions go to the
   * openDecisionMaker, openIBot and openPresetEditor hooks, which by default only log through
   * reportUnsupported.
   */
  public class DropDownHost extends OrderEntryView.ViewCallbacks
      implements DropDownItem.DropDownHost {
    public DropDownHost(OrderEntryView view) {
      super(view);
    }

    @Override
    public TextView getTextView() {
      return label;
    }

    @Override
    public View getAnchorView() {
      return getContentView();
    }

    @Override
    public Rect getBounds() {
      return ARROW_BOUNDS;
    }

    @Override
    public ViewGroup getContainer() {
      return host().contentView();
    }

    @Override
    public Activity context() {
      return host().getActivity();
    }

    @Override
    public String formatItem(Object item) {
      return formatValue(item);
    }

    @Override
    public float measureItem(TextPaint paint, Object item) {
      // Measures the same string formatItem returns, so widths match the text the row shows.
      return paint.measureText(formatItem(item));
    }

    @Override
    public Rect getPaddingRect() {
      return TOUCH_BOUNDS;
    }

    @Override
    public boolean isChanged() {
      // Reports a change only when the entry is both active and selected.
      return isActiveSelected();
    }

    @Override
    public ArrayAdapter getAdapterHost() {
      return adapter;
    }

    @Override
    public Object makeItem(String name) {
      return findItemByName(name);
    }

    @Override
    public void reloadData() {
      openDecisionMaker();
    }

    @Override
    public void setDropDownModeHost(BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode) {
      onDropDownModeChange(dropDownMode);
    }

    @Override
    public void finishHost() {
      openIBot();
    }

    @Override
    public void notifyHost() {
      openPresetEditor();
    }

    @Override
    public String getLabel() {
      return getPresetName();
    }
  }

  /**
   * The default only logs the call as unsupported.
   */
  public void onDropDownModeChange(BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode) {
    reportUnsupported("changeOrderTypeDropDownMode");
  }

  public void resetDropDown() {
    dropDown.createHelper();
  }

  public void setPendingItem(Object element) {
    // Only the first item is kept; later calls do nothing until clearSelection resets pendingItem.
    if(pendingItem == null) {
      pendingItem = element;
      addPendingItem();
    }
  }

  public boolean isAutoSelectEnabled() {
    return true;
  }

  public void addPendingItem() {
    // A position below zero means the item is not yet in the adapter, so it is never added twice.
    if(pendingItem != null &&
        adapter.getPosition(pendingItem) < 0) {
      adapter.add(pendingItem);
    }
  }

  public boolean isNewValue(Object element) {
    // Null is never new. Otherwise new means absent from items, so adapter-only entries such as
    // the pending item still count as new.
    return element != null &&
        !containsItem(element);
  }

  public void clearSelection() {
    // Removing comes first because removeFromAdapter removes pendingItem, which would already be
    // null if the steps were swapped.
    removeFromAdapter();
    pendingItem = null;
  }

  public final void removeFromAdapter() {
    if(adapter != null) {
      adapter.remove(pendingItem);
    }
  }

  public DropDownItem getDropDownController() {
    return dropDown;
  }

  public boolean containsItem(Object element) {
    return items.contains(element);
  }

  public ArrayAdapter getAdapterField() {
    return adapter;
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    super.setReadOnly(readOnly);
    // Turning read-only on rebuilds the drop-down's helper; turning it off leaves the drop-down as
    // it is.
    if(readOnly) {
      resetDropDown();
    }
  }

  public DropDownItem createSelectionDropDown(DropDownHost host) {
    return new SelectionDropDown(host);
  }

  public DropDownHost createHostController(
      OrderEntryView binder) {
    return new DropDownHost(binder);
  }

  @Override
  public void populate(Activity activity, List items) {
    super.populate(activity, items);
    // setItems ignores an empty list, keeping any earlier items.
    setItems(items);
    // The adapter gets its own copy, so adapter.add and clear never change items.
    adapter = createDropDownAdapter(activity,
        new ArrayList(items),
        dropDown);
    Object key = getSelectedValue();
    // A stored selection is restored; otherwise the first row is chosen.
    if(key != null) {
      dropDown.setSelected(key);
    } else {
      dropDown.selectPosition(0);
    }
  }

  public DropDownItem.DropDownAdapter createDropDownAdapter(Activity activity, List items,
      DropDownItem controller) {
    return new DropDownItem.DropDownAdapter(
        activity,
        LayoutIds.drop_down_item,
        items,
        controller);
  }

  public String getPresetName() {
    reportUnsupported("getOrderPresetName");
    return "";
  }

  public boolean hasSingleItem() {
    // True for an empty adapter as well as for a single row.
    return adapter.getCount() <= 1;
  }

  public void onItemAdded(Object oldItem, Object newItem) {

  }

  public abstract Object findItemByName(String key);

  public void notifyValueChanged(Object oldValue, Object newValue) {
    ValueChangeListener listener = getListener();
    // Extended listeners get the new value before the old one; a plain listener gets only the new
    // value.
    if(listener instanceof ExtendedValueChangeListener)
      ((ExtendedValueChangeListener)listener).onValueChangeDetailed(this,
          newValue, oldValue);
    else listener.onValueChange(this, newValue);
    // Reads as edit mode, or one row together with the new value being in the adapter. Either way
    // the value text replaces the drop-down.
    if(isEditMode() || hasSingleItem() &&
        isValueAllowed(newValue)) {
      getValueText().setText(formatValue(newValue));
      updateViewState(true);
    }
  }

  public void openDecisionMaker() {
    reportUnsupported("openDecisionMakerEditor");
  }

  @Override
  public void refreshView() {
    super.refreshView();
    // Text mode whenever editing or hidden, or when the selected value is in a single-row adapter
    // and no presets exist. Otherwise the drop-down is shown.
    updateViewState(
        isEditMode() ||
            !isVisibleFlag() ||
            isValueAllowed(getSelectedValue()) &&
                hasSingleItem() &&
                !isPresetsAvailable()
    );
  }

  public boolean isPresetsAvailable() {
    return false;
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    adapter.notifyDataSetChanged();
    // Label state follows isActiveSelected, the same test the host's isChanged uses.
    BaseUIUtil.updateLabelState(label, isActiveSelected());
  }

  public void openIBot() {
    reportUnsupported("openIBotActivity");
  }

  public void openPresetEditor() {
    reportUnsupported("openPresetEditor");
  }

  /**
   * True hides the editor, the drop-down and the label and shows the value text; false does the
   * reverse.
   */
  public void updateViewState(boolean visible) {
    getContentView().setVisibility(
        visible
            ? View.GONE
            : View.VISIBLE);
    getValueText().setVisibility(
        visible
            ? View.VISIBLE
            : View.GONE);
    if(dropDown != null) dropDown.setHidden(visible);
    if(label != null) BaseUIUtil.setVisible(!visible, label);
  }

  public final void reportUnsupported(String error) {
    // Only logs; nothing is thrown, so callers carry on after an unsupported hook.
    MessageUtils.logInfo(
        String.format("%s isn't supported by %s",
        error, getClass().getName()));
  }

  @Override
  public Object getSelectedValue() {
    // Outside edit mode the drop-down selection is returned even when null. In edit mode a null
    // selection falls back to currentValue.
    Object selected = dropDown.getSelected();
    return !isEditMode() || selected != null
        ? selected
        : getCurrentValue();
  }

  public Comparator getComparator() {
    return null;
  }

  public void setItemsAndRefresh(List elements) {
    // With no filter and lists equal under getComparator (null by default), nothing is rebuilt; a
    // set filter always forces a rebuild.
    if(getFilterValue() == null &&
        CollectionUtil.listsEqual(elements, getItems(), getComparator()))
      return;
    // The Runnable runs at once on the calling thread; it only groups the steps.
    new Runnable() {
      @Override
      public void run() {
        // Ignored for an empty list, so the loop below then rebuilds the adapter from the old
        // items.
        setItems(elements);
        Object current = dropDown.getSelected();
        // Change notices are held back until the single notifyDataSetChanged at the end.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        if(items != null && !items.isEmpty()) {
          boolean found = false;
          for(Object item : items) {
            // Filtered-out items stay in items but are left out of the adapter.
            if(filter != null && !filter.accept(item)) continue;
            adapter.add(item);
            if(!found && CoreUtils.objectsEqual(current, item)) {
              updateDisplayText(item);
              found = true;
            }
          }
          // Example: items [A, B, C], the filter rejects A, current A. The adapter becomes [B, C]
          // with no match, so selectedItem becomes B at position 0 and onItemAdded(previous
          // selectedItem, B) runs. Had current been C, C would stay selected at position 1.
          if(isAutoSelectEnabled()) {
            if(found && current != null) {
              selectedItem = current;
              updateDisplayText(selectedItem);
              dropDown.selectPosition(
                  adapter.getPosition(selectedItem));
            } else if(adapter.getCount() > 0) {
              // no match: fall back to the first item
              Object oldItem = selectedItem;
              selectedItem = adapter.getItem(0);
              updateDisplayText(selectedItem);
              dropDown.selectPosition(0);
              onItemAdded(oldItem, selectedItem);
            } else {
              // Reached only when the filter left the adapter empty.
              selectedItem = null;
            }
          }
        }
        // Puts back the pending item that clear removed.
        addPendingItem();
        updateVisibility();
        adapter.notifyDataSetChanged();
      }
    }.run();
  }

  public void setItems(List elements) {
    if(items != null &&
        !MessageUtils.isEmptyCollection(elements)) {
      // Copies into the existing list, so anyone holding getItems sees the new content.
      items.clear();
      items.addAll(elements);
    }
  }

  public void setSelectedItems(List elements) {
    // Cleared first, so a null or empty list leaves no selected items.
    selectedItems.clear();
    if(!MessageUtils.isEmptyCollection(elements)) {
      selectedItems.addAll(elements);
    }
  }

  public List getItems() {
    return items;
  }

  public BulletinPredicate getFilterValue() {
    return filter;
  }

  public void setFilter(BulletinPredicate filter) {
    this.filter = filter;
  }

  public List getSelectedItems() {
    return selectedItems;
  }

  public void refreshDropDownSelection() {
    if(getSelectedValue() != null) {
      dropDown.setSelected(getSelectedValue());
    } else {
      dropDown.selectPosition(0);
    }
  }

  @Override
  public void reset() {
    super.reset();
    resetDropDown();
  }

  @Override
  public boolean isValueAllowed(Object value) {
    // Allowed means present in the adapter, so filtered-out items are not allowed while the
    // pending item is.
    return adapter.getPosition(value) >= 0;
  }

  @Override
  public void applyToView(Object parsedEntryValue) {
    int position = dropDown.getSelectedPosition();
    selectedItem = parsedEntryValue;
    int newPosition = adapter.getPosition(parsedEntryValue);
    // Null maps to -1 even if the adapter held a null entry.
    if(parsedEntryValue == null) newPosition = -1;
    // Example: adapter [A, B] with row 0 selected. B gives position 1 and selectPosition(1). An
    // unknown X gives -1: with auto-select it calls selectPosition(-1); without, it keeps the row
    // and calls setSelected(X) and updateText. A value already at the selected row also takes the
    // second branch.
    if(newPosition != position && (newPosition != -1 || isAutoSelectEnabled())) {
      dropDown.selectPosition(newPosition);
    } else {
      dropDown.setSelected(selectedItem);
      dropDown.updateText();
    }
    updateVisibility();
  }

  @Override
  public void setVisibleFlag(boolean visibleFlag) {
    super.setVisibleFlag(visibleFlag);
    // A hidden or editing field shows the text view, and so does a visible one whose selected
    // value sits in a single-row adapter.
    updateViewState(
        isEditMode() || !isVisibleFlag() || !visibleFlag ||
            isValueAllowed(getSelectedValue()) &&
                hasSingleItem());
  }

  public void setValueAndNotify(Object value) {
    // oldValue is read before setValue replaces currentValue, so listeners hear of a real change.
    Object oldValue = getCurrentValue();
    setValue(value);
    if(!CoreUtils.objectsEqual(value, oldValue)) {
      notifyValueChanged(oldValue, value);
    }
  }

  @Override
  public void setValue(Object parsedEntryValue) {
    // An unknown value is appended and the adapter rebuilt first, so the applyToView reached
    // through super.setValue can find its row. Example: items [A, B] and value C give items [A, B,
    // C].
    if(isNewValue(parsedEntryValue)) {
      List items2 = new ArrayList(getItems());
      items2.add(parsedEntryValue);
      setItemsAndRefresh(items2);
    }
    super.setValue(parsedEntryValue);
    // Text mode when editing, or when the value is the only allowed row.
    updateViewState(
        isEditMode() ||
            isValueAllowed(parsedEntryValue) &&
                hasSingleItem());
  }

  public void refreshSelection() {
    DropDownItem controller = getDropDownController();
    // Does nothing before the drop-down exists.
    if(controller != null) controller.updateText();
  }

}
