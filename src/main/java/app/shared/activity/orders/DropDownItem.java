/*
 * Drives a drop-down field. The controller keeps the selected item, shows it in the host's text
 * view, and on tap opens an AlertDialog single-choice list sized to the widest row and placed
 * beside the anchor view. Data, text view, formatting, measuring and touch padding all come from a
 * DropDownHost. A pick flows from the dialog through onItemSelected into setSelected and
 * updateText, and calls the subclass's onValueChanged only when the value really changed.
 * DropDownAdapter draws rows with the same host formatting and highlights the row that holds the
 * current selection.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import app.compat.AndroidResources;
import res.ColorRes;
import res.DimenRes;
import res.StringIds2;
import app.shared.util.BaseUIUtil;
import app.shared.util.ExpandedTouchDelegate;
import app.shared.util.LinksUtils;
import text.CoreUtils;

/**
 * Drop-down list field controller
 *
 */
public abstract class DropDownItem extends BaseFieldController {

    /**
     * Every view, data and formatting call is routed through this host; the nested adapter reaches
     * it through the static getHost.
     */
    public final DropDownHost host;
    /**
     * Used only to measure row text for the popup width; its text size is set from
     * dropdown_text_size in the constructor.
     */
    public final TextPaint textPaint = new TextPaint();
    /**
     * Current item, which may be absent from the adapter, as after selectPosition with an
     * out-of-range index; getSelectedPosition and the dialog's checked index are then -1.
     */
    public Object selectedValue;

    /**
     * Proxies drop-down functionality to host field view
     */
    public static interface DropDownHost extends BaseFieldController.FieldListener {

        public String getLabel();

        public Rect getPaddingRect();

        ArrayAdapter getAdapterHost();

        void reloadData();

        Object makeItem(String text);

        String formatItem(Object item);

        float measureItem(TextPaint textPaint, Object item);

        TextView getTextView();

        void setDropDownModeHost(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode);

        void finishHost();

        void notifyHost();
        public boolean isChanged();
    }

    /**
     * @param host drop-down host
     */
    public DropDownItem(DropDownHost host) {
        super(host);
        this.host = host;
        textPaint.setTextSize(AndroidResources.getDimensionWithSystemFallback(DimenRes.dropdown_text_size));
    }

    /**
     * Called by onItemSelected only when old and new items differ by CoreUtils.objectsEqual; the
     * selection and text are already updated when it runs.
     */
    public abstract void onValueChanged(Object oldValue, Object newValue);

    public void reloadItems() {
        host.reloadData();
    }

    public void clearValue() {
        host.finishHost();
    }

    public void reportOrderTypes() {
        LinksUtils.openFaqByIndex("mobile_order_types", StringIds2.order_types_faq);
    }

    public void refreshHost() {
        host.notifyHost();
    }

    /**
     * Stores the value without calling onValueChanged, then refreshes the text view.
     */
    public void setSelected(Object value) {
        this.selectedValue = value;
        updateText();
    }

    /**
     * Out-of-range positions, including -1, select a placeholder built by host.makeItem(" "); e.g.
     * with 3 items, position 3 shows that placeholder instead of throwing. No change callback
     * fires here.
     */
    public void selectPosition(int position) {
        ArrayAdapter adapter = getAdapter();
        Object selectedValue;
        if (position >= 0 && position < adapter.getCount()) {
            selectedValue = adapter.getItem(position);
        } else {
            selectedValue = host.makeItem(" ");
        }

        this.selectedValue = selectedValue;
        updateText();
    }

    /**
     * Does nothing until the host has a text view; once it does, wires the click handler and shows
     * the current selection.
     */
    public void applyTextView() {
        TextView textView = host.getTextView();
        if(textView != null) {
            attachClickListener(textView);
            updateText();
        }
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * The selection is passed as is, null included, to host.formatItem, so the host decides how an
     * empty selection reads.
     */
    public void updateText() {
        TextView textView = host.getTextView();
        if (textView != null) {
            textView.setText(host.formatItem(selectedValue));
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        final View tv = host.getTextView();
        if(tv != null) {
            tv.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if (hidden) {
                tv.setOnClickListener(null);
            } else {
                attachClickListener(tv);
            }
        }
        super.setHidden(hidden);
    }

    @Override
    public ExpandedTouchDelegate createHelper() {
        ExpandedTouchDelegate helper = super.createHelper();
        if (helper != null) {
            TextView textView = host.getTextView();
            if (textView != null) {
                Rect padding = host.getPaddingRect();
                if (padding != null) {
                    helper.addTouchArea(textView, padding);
                }
            }
        }
        return helper;
    }

    @Override
    public void onItemSelected(int position) {
        Object oldSelected = getSelected();
        Object newSelected = getAdapter().getItem(position);
        setSelected(newSelected);

        if(!CoreUtils.objectsEqual(oldSelected, newSelected)) {
            onValueChanged(oldSelected, newSelected);
        }

        BaseUIUtil.setBoldStyle(host.getTextView(), host.isChanged());
    }

    @Override
    public void showPicker(Activity act, final View anchorView) {
        AlertDialog.Builder dialogBuilder = BaseUIUtil.newAlertDialogBuilder(anchorView.getContext());
        dialogBuilder.setCancelable(true);
        setupDialog(dialogBuilder);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        final ListView listView = dialog.getListView();
        listView.setPadding(0, 0, 0, 0);
        listView.setFadingEdgeLength(0);
        listView.setDivider(null);
        
        View.OnTouchListener savedListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopup();
                return false;
            }
        };
        ((View) listView.getParent()).setBackgroundDrawable(new ColorDrawable(AndroidResources.getColor(android.R.color.transparent)));
        final Window window = dialog.getWindow();
        window.getDecorView().setOnTouchListener(savedListener);
        DropDownItem dropDown = DropDownItem.this;
        window.getDecorView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> dropDown.relayoutWindow(window, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        BaseUIUtil.positionWindowNearView(window, getAnchorView(), measureWidth(), host.getContainer(), DropDownOrderEntry.LABEL_RES);
        trackDialog(dialog);
    }

    public ArrayAdapter getAdapter() {
        return host.getAdapterHost();
    }

    /**
     * Width is the widest row times 1.2 plus four item paddings, floored at
     * DropDownOrderEntry.TITLE_RES. For example, a 100 px widest row with 8 px padding gives
     * 100*1.2+32 = 152. DropDownAdapter rows are measured with measureRow and other adapters with
     * host.measureItem.
     */
    public int measureWidth() {
        ArrayAdapter adapter = getAdapter();
        float maxWidth = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            maxWidth = Math.max(maxWidth, (adapter instanceof DropDownAdapter)
                    ? ((DropDownAdapter) adapter).measureRow(textPaint, i)
                    : host.measureItem(textPaint, adapter.getItem(i))
                    );
        }
        return Math.max((int) ((maxWidth * 1.2) + 4 * AndroidResources.getDimensionPixels(DimenRes.dropdown_item_padding)), DropDownOrderEntry.TITLE_RES);
    }

    /**
     * A mode change can change the rows, so an open dialog is repositioned at the newly measured
     * width.
     */
    public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        host.setDropDownModeHost(mode);
        // Update window width
        Dialog dialog = currentDialog();
        if (dialog != null) {
            BaseUIUtil.positionWindowNearView(dialog.getWindow(), getAnchorView(), measureWidth(), host.getContainer(), DropDownOrderEntry.LABEL_RES);
        }

    }

    /**
     * ArrayAdapter.getPosition returns -1 for a value not in the list, which leaves no row
     * checked.
     */
    public void setupDialog(AlertDialog.Builder builder) {
        ArrayAdapter adapter = getAdapter();
        int selectedIndex = adapter.getPosition(selectedValue);
        builder.setSingleChoiceItems(adapter, selectedIndex, itemClickListener);
    }

    public DropDownHost getHostRef() {
        return this.host;
    }

    public String getHostLabel() {
        return host.getLabel();
    }

    public Object getSelected() {
        return this.selectedValue;
    }

    public int getSelectedPosition() {
        return getAdapter().getPosition(selectedValue);
    }

    /**
     * Ignores the reported bounds and recomputes placement from the anchor view and the current
     * measureWidth, so row changes that alter the width take effect on the next layout.
     */
    public final void relayoutWindow(Window dialogWindow, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        BaseUIUtil.positionWindowNearView(dialogWindow, getAnchorView(), measureWidth(), host.getContainer(), DropDownOrderEntry.LABEL_RES);
    }

    /**
     * Row adapter whose text comes from the owning controller's host formatting rather than the
     * item's toString, with one row type per item and a highlight on the selected row.
     */
    public static class DropDownAdapter extends ArrayAdapter {

        public final LayoutInflater inflater;
        public final DropDownItem host;

        public DropDownAdapter(Context context, int resource, List data, DropDownItem host) {
            this(context, resource, 0, data, host);
        }

        public DropDownAdapter(Context context, int resource, int textViewResourceId, List data, DropDownItem host) {
            super(context, resource, textViewResourceId, data);
            this.host = host;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rows whose type is not NORMAL return empty text, so measureRow gives them zero width and
         * they never widen the popup.
         */
        public String getItemText(int position) {
            if (getItemViewType(position) == DropDownRowType.NORMAL.id()) {
                return DropDownItem.getHost(host).formatItem(getItem(position));
            } else {
                return "";
            }
        }

        public float measureRow(TextPaint paint, int position) {
            return paint.measureText(getItemText(position));
        }

        public LayoutInflater getInflater() { return this.inflater; }

        /**
         * The selected row gets the selected-row colour; other rows are cleared to transparent
         * only when useDefault is set, otherwise their background is left as it is.
         */
        public void highlightRow(int position, View rowView, boolean useDefault) {
            if(position == host.getSelectedPosition()) {
                rowView.setBackgroundColor(AndroidResources.getColor(ColorRes.dropdown_selected_row));
            } else {
                if(useDefault) {
                    rowView.setBackgroundColor(AndroidResources.getColor(android.R.color.transparent));
                }
            }
        }

        public DropDownItem getHost() { return host; }

        @Override
        public int getItemViewType(int position) {
            // The row type is looked up from the row's formatted text, so the display string alone
            // decides whether a row is NORMAL.
            return DropDownRowType.getByDisplayName(DropDownItem.getHost(host).formatItem(getItem(position))).id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles the row and fills it with toString; the text is
            // then replaced by the host's format. Passing true to highlightRow clears a highlight
            // a recycled row may still carry.
            String value = DropDownItem.getHost(host).formatItem(getItem(position));
            final View rowView = super.getView(position, convertView, parent);
            if(rowView instanceof TextView) {
                ((TextView) rowView).setText(value);
            }
            highlightRow(position, rowView, true);
            return rowView;
        }

        @Override
        public int getViewTypeCount() {
            // Android's view recycling expects every getItemViewType result to be below this
            // count.
            return DropDownRowType.values().length;
        }
    }

    /**
     * Static accessor the nested adapter uses to reach a controller's host.
     */
    public static DropDownHost getHost(DropDownItem item) {
        return item.host;
    }

}
