/*
 * Text view that shows the brand label string with two placeholder arguments filled in, and hides
 * itself on mobile builds.
 */
package app.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import control.Control;

import res.StringIds2;

import app.compat.AndroidResources;

public class ImpactBrandLabelView extends AppCompatTextView {
    /**
     * Every constructor ends in init, so text and visibility are set however the view is created,
     * including from XML.
     */
    public ImpactBrandLabelView(Context context) {
        super(context);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Fills in the two placeholders of the label string, then hides the label on mobile builds.
     */
    private void init() {
        setText(AndroidResources.getStringWithArgs(StringIds2.impact_brand_label, "${mobileTws}", "${companyNameLong}"));
        setVisibility(Control.isMobileBuild() ? GONE : VISIBLE);
    }
}
