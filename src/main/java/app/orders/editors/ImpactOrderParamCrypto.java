/*
 * Shows a status line for an order: the order's TIF value is looked up in OrderStatusColors, and
 * the Integer found is used as the string resource for the description. Outside impact-only mode
 * the text is preceded by a circle tinted with the TIF value parsed as a colour. In impact-only
 * mode the plain text is shown and the status info icon is hidden. reset uses the same lookup, so
 * the editor is visible only when the data source is visible and a match exists.
 */
package app.orders.editors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import control.AllowedFeatures;

import app.orderstatus.OrderStatusColors;

import sab.gt.app.R;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.util.BaseUIUtil;

import orders.OrderDisplayModel;

import dialog2.OrderEditorState;

import app.compat.AndroidResources;

/**
 * Shows a status description preceded by a coloured circle.
 */
public class ImpactOrderParamCrypto extends BaseOrderEditor {



    public ImpactOrderParamCrypto(OrderEditorState dataSource, OrderViewBuilder viewBuilder) {
        super(dataSource, viewBuilder);
    }

    /**
     * Returns null for a null adapter, a null TIF value, or a TIF text with no match.
     */
    public static Integer findCoinColor(OrderDisplayModel.OrderDisplayAdapter adapter) {
        Object o = adapter != null ? adapter.getTifValue() : null;
        Integer coinStatusColor = null;
        if (o != null) {
            String value = o.toString();
            coinStatusColor = OrderStatusColors.INSTANCE.findStatusText(value);
        }
        return coinStatusColor;
    }

    /**
     * The label must be a colour string that Color.parseColor accepts, such as "#RRGGBB", or
     * parsing throws. statusTextId is a string resource id, and a null view makes this a no-op.
     */
    public static void setCoinLabel(String label, int statusTextId, TextView statusDescriptionView) {
        if (statusDescriptionView == null) return;
        if (!AllowedFeatures.isImpactOnly()) {
            Context context = statusDescriptionView.getContext();
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.impact_circle_shape);
            DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(label)));
            int size = AndroidResources.getDimensionPixels(R.dimen.impact_logo_mini_image_size);
            // ImageSpan draws with the drawable's bounds, so they are set to a square of the mini
            // logo size.
            drawable.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // The first of the two leading spaces is replaced by the circle span and the second
            // separates it from the text.
            SpannableString textAndImage = new SpannableString("  " + AndroidResources.getString(statusTextId));
            textAndImage.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            statusDescriptionView.setText(BaseUIUtil.bidiWrapDefault(textAndImage));
        } else {
            statusDescriptionView.setText(statusTextId);
        }
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new OrderStatusDescriptionEditor(this, viewBuilder);
    }

    @Override
    public void applyOrderValue(final OrderDisplayModel orderModel) {
        // The status info icon shows only outside impact-only mode.
        BaseUIUtil.setVisibleOrGone(getBinder().getStatusInfoIcon(), !AllowedFeatures.isImpactOnly());
        if (orderModel instanceof OrderDisplayModel.OrderDisplayAdapter) {
            Integer coinStatusColor = findCoinColor((OrderDisplayModel.OrderDisplayAdapter) orderModel);
            // Without a match, the description view keeps its previous text.
            if (coinStatusColor != null) {
                setCoinLabel(orderModel.getTifValue().toString(), coinStatusColor, getBinder().getStatusDescriptionView());
            }

        }

    }

    @Override
    public OrderStatusDescriptionEditor getBinder() {
        return (OrderStatusDescriptionEditor) super.getBinder();
    }

    @Override
    public void reset() {
        // A null display adapter gives a null colour, so the editor is hidden.
        setVisible(getDataSource().isVisible() && findCoinColor(getDataSource().getDisplayAdapter()) != null);
    }
}
