/*
 * A panel that lists order-impact warnings. clearViews hides the whole panel and bindSummary shows
 * it again. onBindList rebuilds the warnings container from scratch, inflating one row per
 * ImpactWarning, and onBound moves focus to the focusTaker view.
 */
package app.converter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import impact.state.OrderPreviewRequest;

import sab.gt.app.R;

import utils.NumberUtils;

public class ConverterWarningsView extends ConverterBalanceView {
    /**
     * The same view that is passed to the superclass; its visibility is what clearViews,
     * bindSummary and isVisible act on.
     */
    public final View root;
    public final View focusTaker;
    public final LinearLayout warningsContainer;
    public ConverterWarningsView(View findViewById) {
        super(findViewById);
        root = findViewById;
        focusTaker = root.findViewById(R.id.focus_taker);
        warningsContainer = root.findViewById(R.id.warnings_container);
    }

    @Override
    public void clearViews() {
        super.clearViews();
        // Hidden only after the superclass has cleared its own views.
        root.setVisibility(View.GONE);
    }
    @Override
    public NumberFormat createNumberFormat() {
        final NumberFormat format = NumberUtils.newFormat();
        // With no fraction digits allowed, values are shown as whole numbers.
        format.setMaximumFractionDigits(0);
        return format;
    }

    @Override
    public void bindSummary(final OrderPreviewRequest.OrderPreviewResponse summary) {
        // The summary's contents are not read here; binding only reveals the panel.
        root.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBound() {
        focusTaker.requestFocus();
    }

    @Override
    public void onBindList(final List list) {
        // Clearing first means a repeated bind replaces the rows instead of appending to them.
        warningsContainer.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(warningsContainer.getContext());
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            // Every element must be an ImpactWarning, or this cast throws ClassCastException.
            OrderPreviewRequest.ImpactWarning warning = (OrderPreviewRequest.ImpactWarning) it.next();
            // Inflated with no parent, so each row is detached until addView below attaches it.
            final View inflate = layoutInflater.inflate(R.layout.converter_impact_table_warning, null);
            final TextView text = (TextView) inflate.findViewById(R.id.text);
            text.setText(warning.getText());
            warningsContainer.addView(inflate);
        }
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }
}
