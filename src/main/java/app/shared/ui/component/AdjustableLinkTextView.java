/*
 * An AdjustableTextView that hands link clicks and underline styling to a LinkClickHandler,
 * created once in each constructor through the overridable createLinkTextViewLogic.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import control.AllowedFeatures;

import app.shared.ui.table.AdjustableTextView;

public class AdjustableLinkTextView extends AdjustableTextView {

    private final LinkClickHandler m_linkTextViewLogic;

    public AdjustableLinkTextView(Context context) {
        super(context);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public LinkClickHandler createLinkTextViewLogic() {
        return new LinkClickHandler( this);
    }

    /**
     * Hands the runnable and the requestLogin flag to the handler as its click action.
     */
    public void linkClickCallback(Runnable runnable, boolean requestLogin) {
        m_linkTextViewLogic.setClickAction( runnable, requestLogin);
    }

    public LinkClickHandler linkTextViewLogic() { return m_linkTextViewLogic; }

    public void stripUnderLines() {
        // Underlines are kept when AllowedFeatures.isImpactOnly() is true; otherwise the handler
        // removes them.
        if ( !AllowedFeatures.isImpactOnly() ) {
            linkTextViewLogic().removeUnderlines();
        }
    }
}
