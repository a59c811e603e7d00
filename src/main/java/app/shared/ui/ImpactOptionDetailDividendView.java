/*
 * Linear layout that inflates a three-text dividend row into itself and fills it from a Record's
 * dividend texts. initViews runs from the constructor, so the three text fields are set before
 * bind can be called.
 */
package app.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Record;

import res.Drawables;
import res.DimenRes;
import res.ViewIds;
import res.LayoutIds;

import app.compat.AndroidResources;

public class ImpactOptionDetailDividendView extends LinearLayout {
    public TextView primaryText;
    public TextView secondaryText;
    public TextView valueText;

    public ImpactOptionDetailDividendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        // Inflating with this view as root attaches the layout's views directly to it, and the
        // findViewById calls below rely on that.
        View.inflate(context, LayoutIds.impact_option_detail_dividend, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(Drawables.impact_option_dividend_background);
        int spacing = AndroidResources.getDimensionPixels(DimenRes.impact_option_dividend_padding);
        setPadding(spacing, spacing, spacing, spacing);
        this.primaryText = (TextView) findViewById(ViewIds.dividend_primary);
        this.secondaryText = (TextView) findViewById(ViewIds.dividend_secondary);
        this.valueText = (TextView) findViewById(ViewIds.dividend_value);
    }

    /**
     * Overwrites all three texts on each call. The record must be non-null.
     */
    public void bind(Record record) {
        this.primaryText.setText(record.dividendPrimaryText());
        this.secondaryText.setText(record.dividendSecondaryText());
        this.valueText.setText(record.dividendValueText());
    }
}
