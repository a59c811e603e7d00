/*
 * A text view whose link clicks go through a LinkClickHandler bound to this view. The public
 * methods forward actions, interceptors and flags to that handler. In impact-only mode the
 * constructor installs an icon span factory, and stripUnderLines does nothing.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.shared.util.IconSpanFactory;

import control.AllowedFeatures;

/**
 * A TextView whose link clicks are handled by a LinkClickHandler
 */
public class LinkTextView extends AppCompatTextView {
	
	private final LinkClickHandler m_linkTextViewLogic = new LinkClickHandler(this);

	public LinkTextView(Context context) {
		// The shorter constructors chain to the three-argument one, using the platform text view
		// style.
		this(context, null);
		}

	public LinkTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
		}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		// getTextSize is read after super, so the factory uses the size set by attributes or
		// style.
		if (AllowedFeatures.isImpactOnly())
			setSpannableFactory(IconSpanFactory.getInstance(context, getTextSize()));
	}

	public void closeWebViewAfterDownload(boolean runLog) {
		// Forwards the flag unchanged to the handler's setRecordLastUrl.
		m_linkTextViewLogic.setRecordLastUrl(runLog);
	}

	/**
	 * Set callback interface
	 */
	public void linkClickCallback(Runnable r, boolean log) {
		// The log flag travels with the action into the handler.
		m_linkTextViewLogic.setClickAction(r, log);
		}

	public void linkClickUrlCallback(LinkClickHandler.LinkInterceptor l, boolean log) {
		m_linkTextViewLogic.setInterceptor(l, log);
		}

	/**
	 * Removes link underlines unless impact-only mode is on
	 */
	public void stripUnderLines() {
		if (AllowedFeatures.isImpactOnly()) return;
		m_linkTextViewLogic.removeUnderlines();
		}
}
