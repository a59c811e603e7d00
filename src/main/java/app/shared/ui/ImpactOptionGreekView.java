/*
 * Linear layout that inflates a four-cell greeks row (delta, gamma, theta, vega) into itself and
 * fills it from a Record through bind.
 */
package app.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Record;

import res.ViewIds;
import res.LayoutIds;

import app.flags.MarketDataField;
import app.flags.IntFlags;

public class ImpactOptionGreekView extends LinearLayout {
    public static final IntFlags GREEK_STYLE = new IntFlags(MarketDataField.FieldId65, MarketDataField.FieldId66, MarketDataField.FieldId68, MarketDataField.FieldId67);
    public TextView deltaView;
    public TextView gammaView;
    public TextView thetaView;
    public TextView vegaView;

    public ImpactOptionGreekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Called from the constructor. The four lookups must come after the inflate, because the views
     * exist only once it has run.
     */
    public final void initViews(Context context) {
        View.inflate(context, LayoutIds.impact_option_greek, this);
        setGravity(Gravity.NO_GRAVITY);
        this.deltaView = (TextView) findViewById(ViewIds.greek_delta);
        this.gammaView = (TextView) findViewById(ViewIds.greek_gamma);
        this.thetaView = (TextView) findViewById(ViewIds.greek_theta);
        this.vegaView = (TextView) findViewById(ViewIds.greek_vega);
    }

    /**
     * Each call replaces all four texts with the record's current values. The order of the setText
     * calls does not change the result.
     */
    public void bind(Record record) {
        this.vegaView.setText(record.vega());
        this.deltaView.setText(record.delta());
        this.gammaView.setText(record.gamma());
        this.thetaView.setText(record.theta());
    }
}
