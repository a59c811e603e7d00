/*
 * A WheelView for a list of text choices that marks the row whose text equals selectedValue. Every
 * row gets the same click listener. On each draw, drawSelection writes a "selected" or "not
 * selected" content description on every row and paints the highlight drawable behind the matching
 * row. The loadDimensions override sets the text size, highlight and end padding and turns off the
 * base background.
 */
package app.shared.ui.component;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;

import colors.ColorPalette;

import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;

import java.util.List;

public class SelectionWheelView extends WheelView {
    /**
     * Static, so it is resolved once when the class loads; this also makes it safe to read from
     * loadDimensions, which runs during the base constructor.
     */
    public static final int TEXT_SIZE = AndroidResources.getDimensionPixels(DimenRes.selection_wheel_text_size);
    /**
     * Attached to every row view in addItemView, so each row shares one listener and the handler
     * must use the clicked view to tell rows apart.
     */
    public final View.OnClickListener clickListener;
    public String selectedValue;

    public SelectionWheelView(ViewGroup parent, View.OnClickListener clickListener, String selectedValue) {
        super(parent.getContext());
        this.clickListener = clickListener;
        this.selectedValue = selectedValue;
    }

    /**
     * Only stores the value; the highlight and descriptions change on the next draw.
     */
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public int getHighlightRes() {
        return Drawables.selection_wheel_highlight;
    }

    @Override
    public void addItemView(ItemViewHolder viewHolder) {
        super.addItemView(viewHolder);
        viewHolder.getItemView().setOnClickListener(this.clickListener);
    }

    @Override
    public int getSelectionOffset() {
        // With the base's itemCount of visibleItems + 2, this equals visibleItems. For example,
        // with 7 views the offset is 5, so view i shows adapter index current − i + 5 and view 5
        // shows the current item.
        return this.getItemCount() - 2;
    }

    @Override
    public WheelView.ItemViewHolder createItemView(LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(LayoutIds.selection_wheel_item, null, false);
        return new ItemViewHolder(textView);
    }

    @Override
    public TextPaint createTextPaint(int textSize) {
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(ColorPalette.primaryText);
        return textPaint;
    }

    @Override
    public void drawSelection(Canvas canvas) {
        TextView activeItem = null;

        // Iterate through each item view and set its content description
        for (TextView itemView : (List<TextView>) this.getItemViews()) {
            // If the item view's text matches the selected value, set its content description and store it as the active item
            if (itemView.getText().equals(this.selectedValue)) {
                itemView.setContentDescription(itemView.getText() + " " + AndroidResources.getString(StringIds2.wheel_item_selected));
                activeItem = itemView;
            } else {
                itemView.setContentDescription(itemView.getText() + " " + AndroidResources.getString(StringIds2.wheel_item_not_selected));
            }
        }

        if (activeItem != null) {
            int[] location = new int[2];

            // Draw highlight
            activeItem.getLocationOnScreen(location);
            int selectionTop = activeItem.getTop();
            Drawable highlightDrawable = this.getHighlightDrawable();
            // getTop is relative to the container, which forms the scrolled content, so the
            // highlight covers the full width and sits exactly on that row.
            highlightDrawable.setBounds(0, selectionTop, this.getWidth(), selectionTop + activeItem.getHeight());
            highlightDrawable.draw(canvas);
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
    }

    @Override
    public void loadDimensions(Resources resources) {
        super.loadDimensions(resources);
        this.setWheelTextSize(TEXT_SIZE);
        // Integer.MAX_VALUE is the value that makes updatePaints skip setBackgroundResource, so
        // the wheel gets no background drawable.
        this.setBackgroundRes(Integer.MAX_VALUE);
        this.setHighlightRes(this.getHighlightRes());
        // Replaces the end padding that the base loadDimensions copied from paddingEnd.
        this.setPaddingEndExtra(AndroidResources.getDimensionPixels(DimenRes.selection_wheel_padding_end));
    }
}
