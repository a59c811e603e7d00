/*
 * Text view for table columns that shrinks its text to fit the available width and line limit, can
 * draw its background only behind the text, and renders a set number of trailing pips as a span.
 * onMeasure records the width left after padding. setText and onMeasure first restore the base
 * size kept in m_textSize and then pass that width, the minimum size and m_maxLines to the
 * auto-size helper. When a stats object exists, drawing, invalidation, layout, measuring and text
 * updates are timed between start and stop calls.
 */
package app.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.widget.TextViewCompat;

import res.StyleableAttrs;

import app.shared.ui.component.ExtendedRenderStats;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

/**
 * widget designed for table columns. 
 * has a width-adjustable background
 * allows to setup exact number of pips to display
 * also has re-size mode to properly fit in a table row
 */
public class AdjustableTextView extends PrivacyModeTextView implements PipsView, CellBackgroundDrawable.TextMeasure {
	/**
	 * Line limit passed to auto-sizing; init turns an unlimited XML value into 1, and setMaxLines
	 * keeps it in sync.
	 */
	private int m_maxLines;
	/**
	 * Smallest size in dip that auto-sizing may shrink to; it can be set from XML or through
	 * minTextSizeDip.
	 */
	private float m_minTextSizeDip = 7f;
	/**
	 * Base text size restored before each fitting pass, so repeated shrinking does not compound; 0
	 * means it has not been captured yet.
	 */
	private float m_textSize;
	private boolean m_exactBgHighlight = false;
	private CellBackgroundDrawable m_bgDrawable;
	/**
	 * Width available for text, computed in onMeasure; setText calls made before the first measure
	 * see 0.
	 */
	private int m_desiredTextWidth;
	
    /**
     * Trailing pips count passed to formatTrailingSpan on every setText.
     */
    private int m_pips; // exact number of pips
    
    protected final ExtendedRenderStats m_stat = ExtendedRenderStats.createExtended(DARK_GREEN);
    /** 
     * Cached state of {@code m_stat != null}.
     */
    protected final boolean m_countStat;
    
    public static final int DARK_GREEN = Color.rgb( 26, 134, 58 );

	/**
	 * Mirrors the all-caps setting so measurement uses the upper-cased text that will actually be
	 * displayed.
	 */
	private boolean m_allCaps = false;
    
	private static boolean isNull( int val ) {
		return val == 0 || val == Integer.MAX_VALUE;
	}

	private static String notNull(String val ) {
		return val == null ? "" : val;
	}
	
	public AdjustableTextView(Context ctx) {
		super(ctx);
	    // Assigned after super(); any overridden method called from the superclass constructor
	    // sees false here and skips the stats calls.
	    m_countStat = m_stat != null;
	}
	
	public AdjustableTextView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	    m_countStat = m_stat != null;
		init(attrs);
	}
	
	public AdjustableTextView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	    m_countStat = m_stat != null;
		init(attrs);
	}
	
    private void init(AttributeSet attrs) {
		// Views built in code without attributes skip XML reading and keep the field defaults.
		if (attrs == null)
			return;
		
        readAttribs(attrs);
    	// The cell drawable is installed only for exact highlighting; setBackgroundColor then
    	// sends colours to it instead of replacing it.
    	if ( m_exactBgHighlight) { 
    		setBackgroundDrawable( m_bgDrawable = new CellBackgroundDrawable( this) );
    	}

        m_maxLines = TextViewCompat.getMaxLines(this);
        // Integer.MAX_VALUE means no limit was set; auto-sizing then fits the text to a single
        // line.
        if (m_maxLines == Integer.MAX_VALUE)
            m_maxLines = 1;
	}

	/** Reads style attributes used in XML. */
	private void readAttribs(AttributeSet attrs)
	{
		final TypedArray context = getContext().obtainStyledAttributes(attrs, StyleableAttrs.adjustableTextView);
		// -1 means no text appearance style was given.
		@StyleRes final int styleResId = context.getResourceId(StyleableAttrs.adjustableTextViewAppearance, -1);
		@Nullable TypedArray style = null;

		try
		{
			// Field: m_minTextSizeDip (7f by default)
			// Field: m_exactBgHighlight (false by default)
			m_minTextSizeDip
					= context.getFloat(StyleableAttrs.adjustableTextViewMinTextSizeDip, m_minTextSizeDip);
			m_exactBgHighlight
					= context.getBoolean(StyleableAttrs.adjustableTextViewExactBgHighlight, m_exactBgHighlight);

			// Field: m_allCaps (false by default), the view's own attribute overrides the style's one
			if ( styleResId != -1 ) {
				style = getContext().obtainStyledAttributes(styleResId, StyleableAttrs.textAppearance);
				m_allCaps = style.getBoolean(StyleableAttrs.textAppearanceAllCaps, false);
			}
			// The style's value is read first and used as the default, so the view's own attribute
			// wins when both are present.
			m_allCaps = context.getBoolean(StyleableAttrs.adjustableTextViewAllCaps, m_allCaps);
		}
		finally {
			// Both typed arrays are recycled even if reading throws.
			if ( style != null )
				style.recycle();
			context.recycle();
		}
	}

    /**
     * Only stores the size; it takes effect at the next measure or setText.
     */
    public static void setAdjustableTextParams(View inflatedCell, float textSize, TextView textView) {
    	if ( textView instanceof AdjustableTextView) 
    		((AdjustableTextView) textView).textSize(textSize);
    }
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (m_countStat)
			m_stat.drawLabel( canvas, this, false);
	}

	@Override
	public void draw(Canvas canvas) {
		if (m_countStat)
			m_stat.drawStat.start();
		super.draw(canvas);
		if (m_countStat)
			m_stat.drawStat.stop();
	}

	@Override
	public int getBaseline() {
		int baseline = super.getBaseline();
		// If the baseline reaches or passes the measured height, the current font's ascent is
		// returned instead, which keeps the baseline inside the view.
		return baseline >= getMeasuredHeight()
				? (int) -getPaint().getFontMetrics().ascent
				: baseline;
	}

	@Override
	public TextView getTextViewForBg() {
		return this;
	}

	@Override
	public void invalidate() {
		if (m_countStat)
			m_stat.invalidateStat.start();
		super.invalidate();
		if (m_countStat)
			m_stat.invalidateStat.stop();
	}

    public void minTextSizeDip(float minTextSizeDip) {
		m_minTextSizeDip = minTextSizeDip;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (m_countStat)
			m_stat.layoutStat.start();
		super.onLayout(changed, left, top, right, bottom);
		if (m_countStat)
			m_stat.layoutStat.stop();
	}

	@Override
	public void onMeasure( int widthMS, int heightMS) {
		if (m_countStat)
			m_stat.measureStat.start();
	    // The first measure captures the base size; later measures restore it, which undoes the
	    // previous shrink before fitting again.
	    if (m_textSize == 0)
            m_textSize = getPaint().getTextSize();
	    else
	        getPaint().setTextSize(m_textSize);

        // Spec size minus the compound paddings; this is the width that setText also uses later.
        m_desiredTextWidth = MeasureSpec.getSize(widthMS)
                - getTotalPaddingStart() - getTotalPaddingEnd();
        if (!isInEditMode()) {
            CharSequence text = getText();
            if (m_allCaps)
                text = text.toString().toUpperCase();
            BaseUIUtil.autoSizeText(this, text, this.m_desiredTextWidth, this.m_minTextSizeDip, this.m_maxLines );
	    }

	    // Runs after fitting, so TextView measures at the fitted size.
	    super.onMeasure(widthMS, heightMS);
	    if (m_countStat)
	    	m_stat.measureStat.stop();
	}

	@Override
	public void pips(int count) {
		// Stored before setText so formatTrailingSpan uses the new count; toString drops the old
		// spans so they are rebuilt.
		m_pips = count;
		// causes autoSizeText() to be called.
		setText(getText().toString());
	}

	@Override
	public void setAllCaps(boolean allCaps) {
		super.setAllCaps(allCaps);
		m_allCaps = allCaps;
	}

	@Override
	public void setBackgroundColor(int color) {
		// Keeps the width-limited drawable in place instead of replacing it with a full-width
		// colour.
		if (m_bgDrawable != null)
			m_bgDrawable.setColor( color);
		else
			super.setBackgroundColor( color);
	}

    @Override
	public void setMaxLines(int maxlines) {
        // Keeps the cached limit used by auto-sizing in sync with TextView.
        m_maxLines = maxlines;
		super.setMaxLines(maxlines);
	}

	/** Displays the text, adjusting the text size to fit the desired width.
	 */
	@Override
	public void setText(CharSequence cs, BufferType type) {
		// Privacy formatting is applied first, so fitting and pip formatting both work on the text
		// that is shown.
		CharSequence text = getPrivacyModeFormattedText(cs);
		if (m_countStat)
			m_stat.textDrawStat.start();
		// Restores the base size before fitting, so text that became shorter can grow back.
		if (getPaint() != null && m_textSize != 0)
			getPaint().setTextSize(m_textSize);
		if (!isInEditMode())
		{
			BaseUIUtil.autoSizeText(this, m_allCaps ? text.toString().toUpperCase() : text,
					m_desiredTextWidth, m_minTextSizeDip, m_maxLines );
		}
		// The upper-cased copy was used only for measuring; upper-casing of the shown text is left
		// to TextView's own all-caps handling.
		super.setText(BaseUIUtil.formatTrailingSpan(text, m_pips), type);

		if (m_countStat)
			m_stat.textDrawStat.stop();
	}

    /**
     * The paint is not changed here; the size is applied at the next onMeasure or setText.
     */
    public void textSize(float textSize) {
        m_textSize = textSize;
	}

	@Override
	public float textWidth() {
	    CharSequence cs = getText();
	    // Measured with the paint's current, possibly shrunk, size.
	    return getPaint().measureText(cs, 0, cs.length());
   }
}
