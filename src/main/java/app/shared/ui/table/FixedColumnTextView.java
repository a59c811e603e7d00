/*
 * Sizes a table cell's text so its widest line fits a column whose width is a percentage of a
 * parent width, and draws a frozen mark or a tick dot beside the text. onMeasure works out the
 * column width from one of three sources: a fixed layout width, else the width spec a
 * ColumnWidthProvider parent last recorded, else the display width. updateWidth turns that width
 * into a text budget, and recalcTextSize shrinks the text to fit it. The frozen-state and tick
 * setters refit the text before storing the new value, and setText refits on every change.
 * Optional render stats time measure, layout, draw, invalidate and setText.
 */
package app.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.shared.ui.component.ExtendedRenderStats;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

import contract.Tick;

import res.ColorIds;

import utils.StringHelper;
import utils.StringVector;

/** Text cell of a fixed-width table column; fits its text to the column width and draws tick or frozen decorations. */
public class FixedColumnTextView extends PrivacyModeTextView implements PipsView, CellBackgroundDrawable.TextMeasure
{
    /**
     * Column width that onMeasure forces as the measured width; 0 or Integer.MAX_VALUE counts as
     * unset, see isNull.
     */
    private int m_width = 0;
    private boolean m_frozenDecoration;
    private Tick m_tick = Tick.NONE;
    private int m_diamondDecorationOffset, m_tickDecorationOffset;
    private Integer m_upTickColor, m_downTickColor;
    /**
     * Horizontal space left for text after the 6% margin and the padding; recalcTextSize subtracts
     * the decorations from it on each fit.
     */
    private int m_desiredTextWidth;
    private float m_textSize;
    /**
     * Width of the whole last fitted string as measured by the paint; realTextWidth and textWidth
     * return it.
     */
    private float m_realTextWidth;
    protected int m_pips;
    private ColumnWidthProvider m_parent;
    /**
     * Parent width spec seen at the last recompute; it starts at 0, so the first comparison with a
     * provider's recorded spec normally differs and triggers a width update.
     */
    private int m_lastParentMeasureSpec;
    private int m_extraWidth;
    private int m_fixedLayoutWidth;
    /**
     * Share of the parent width, in percent; 0 or Integer.MAX_VALUE leaves the view at its normal
     * measured width.
     */
    private int m_wPercentage;
    protected final ExtendedRenderStats m_stat = ExtendedRenderStats.createExtended( Color.MAGENTA );
    /**
     * ExtendedRenderStats.createExtended may return null, so every stats call is guarded by this
     * flag.
     */
    protected final boolean m_countStat = m_stat != null;

    public FixedColumnTextView(Context context)
    {
        super( context );
    }

    public FixedColumnTextView(Context context, AttributeSet attrs)
    {
        super( context, attrs );
    }

    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super( context, attrs, defStyle );
    }

    /**
     * m_tick can still be null when overridden methods such as setText run from the superclass
     * constructor, before this class's field initializers assign Tick.NONE.
     */
    private Tick tick()
    {
        return m_tick == null ? Tick.NONE : m_tick;
    }

    public boolean frozenDecoration()
    {
        return m_frozenDecoration;
    }

    public float textSize()
    {
        return m_textSize;
    }

    public void frozenDecoration( boolean deco )
    {
        // Refits with the new flag before storing it, because recalcTextSize takes the frozen
        // state and the tick as arguments rather than reading the fields; nothing is refitted when
        // the flag is unchanged.
        recalcTextSizeIfNeeded( deco != m_frozenDecoration, deco, tick() );
        m_frozenDecoration = deco;
    }

    public void textSize( float size )
    {
        m_textSize = size;
    }

    public void tick( Tick tick )
    {
        if( tick == null )
            tick = Tick.NONE;
        Tick oldTick = m_tick;
        // Refits only when the tick changes; a null old value compares unequal, so the first tick
        // set after construction always refits.
        recalcTextSizeIfNeeded( !tick.equals( oldTick ), m_frozenDecoration, tick );
        m_tick = tick;
        if( m_tick.decorate() )
        {
            // The theme colors are looked up once, the first time a decorating tick arrives, and
            // kept afterwards.
            if( m_upTickColor == null )
                m_upTickColor = BaseUIUtil.getThemeColor( getContext(), ColorIds.UP_TICK_COLOR );
            if( m_downTickColor == null )
                m_downTickColor = BaseUIUtil.getThemeColor( getContext(), ColorIds.DOWN_TICK_COLOR );
        }
    }

    /**
     * Treats both 0 and Integer.MAX_VALUE as no value.
     */
    private static boolean isNull( int value )
    {
        return value == 0 || value == Integer.MAX_VALUE;
    }

    private void recalcTextSize( CharSequence text, boolean frozen, Tick tick )
    {
        if( isInEditMode() || text == null )
            return;
        String val = text.toString();
        int width = m_desiredTextWidth;
        // The frozen decoration wins over the tick. For it, the budget loses
        // CellDecorations.upColor plus the diamond offset on each side. Otherwise a decorating
        // tick costs twice CellDecorations.downColor plus the tick offset on each side.
        if( frozen )
        {
            Paint paint = getPaint();
            float previousSize = paint.getTextSize();
            paint.setTextSize( CellDecorations.upColor );
            width -= ( CellDecorations.upColor + ( m_diamondDecorationOffset * 2 ) );
            paint.setTextSize( previousSize );
        }
        else if( tick.decorate() )
            width -= ( CellDecorations.downColor * 2 + m_tickDecorationOffset * 2 );
        Paint paint = getPaint();
        if( paint != null )
        {
            // A nonzero m_textSize resets the paint to that base size before fitting, so each fit
            // starts from the base size and not from the last shrunk size.
            if( m_textSize != 0 )
                paint.setTextSize( m_textSize );
        }
        int maxLines = getMaxLines();
        // Only the widest newline-separated line is fitted against the budget; for example,
        // "ab\nabcdef" is fitted as "abcdef".
        final String longestNewLine = getLongestTextIfWrappedWithNewLine( val );
        BaseUIUtil.fitTextSize( this, longestNewLine, width, maxLines );
        // Measured on the full string, newlines included, after the fit.
        m_realTextWidth = paint.measureText( val );
    }

    private void recalcTextSizeIfNeeded( boolean adjustTextSize, boolean frozen, Tick tick )
    {
        if( adjustTextSize )
        {
            recalcTextSize( getText(), frozen, tick );
            invalidate();
        }
    }

    private void updateWidth( int parentWidth )
    {
        if( isNull( m_wPercentage ) )
        {
            m_width = 0;
            m_desiredTextWidth = 0;
        }
        else
        {
            // For example, a 1000 px parent at 20% with 8 extra gives a width of 208 and a margin
            // of (int)12.48 = 12; with 4 px padding on each side the text budget is 188. Integer
            // division truncates the percentage share before the extra width is added.
            m_width = ( parentWidth * m_wPercentage / 100 ) + m_extraWidth;
            int margin = (int)( 0.06 * m_width );
            m_desiredTextWidth = m_width - margin - getPaddingLeft() - getPaddingRight();
        }
    }

    public void diamondDecorationOffset( int offset )
    {
        m_diamondDecorationOffset = offset;
    }

    @Override
    public void dispatchDraw( Canvas canvas )
    {
        super.dispatchDraw( canvas );
        if( m_countStat )
            m_stat.drawLabel( canvas, this, false );
    }

    public void extraWidth( int extra )
    {
        m_extraWidth = extra;
    }

    public void fieldWidthPercentage( int percentage )
    {
        m_wPercentage = percentage;
    }

    public void fixedLayoutWidth( int width )
    {
        m_fixedLayoutWidth = width;
    }

    public String getLongestTextIfWrappedWithNewLine( String input )
    {
        // Text without a newline is returned unchanged and is not measured.
        if( input.indexOf( "\n" ) == -1 )
            return input;
        StringVector tokens = StringHelper.splitToVector( input, "\n" );
        Paint paint = getPaint();
        int longestTokenIndex = 0;
        // Of equally wide lines the first is kept, since only a strictly wider line replaces the
        // current longest; each line is measured at the paint's current size.
        for( int idx = 1; idx < tokens.size(); idx++ )
        {
            String token = tokens.getItem( idx );
            if( paint.measureText( token ) > paint.measureText( tokens.getItem( longestTokenIndex ) ) )
                longestTokenIndex = idx;
        }
        return tokens.getItem( longestTokenIndex );
    }

    @Override
    public TextView getTextViewForBg()
    {
        return this;
    }

    @Override
    public void invalidate()
    {
        if( m_countStat )
            m_stat.invalidateStat.start();
        super.invalidate();
        if( m_countStat )
            m_stat.invalidateStat.stop();
    }

    public void mesurableParent( ColumnWidthProvider parent )
    {
        m_parent = parent;
    }

    @Override
    public void onDraw( Canvas canvas )
    {
        if( m_countStat )
            m_stat.drawStat.start();
        super.onDraw( canvas );
        // The frozen mark takes precedence. The dot is drawn only for a decorating tick, colored
        // by the tick's direction with the theme colors loaded in tick(Tick).
        if( m_frozenDecoration )
            CellDecorations.drawArrow( this, canvas, CellDecorations.upColor, m_diamondDecorationOffset );
        else if( tick().decorate() )
        {
            CellDecorations.drawDot( this, canvas, CellDecorations.downColor, tick().up() ? m_upTickColor : m_downTickColor, m_tickDecorationOffset );
        }
        if( m_countStat )
            m_stat.drawStat.stop();
    }

    @Override
    public void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        if( m_countStat )
            m_stat.layoutStat.start();
        super.onLayout( changed, left, top, right, bottom );
        if( m_countStat )
            m_stat.layoutStat.stop();
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        if( m_countStat )
            m_stat.measureStat.start();
        // Width sources are tried in this order: a fixed layout width on every pass; else the
        // parent's width spec, only when it changed since the last pass; else the display width,
        // once, while no width is set. If none applies, the previous width stays.
        if( m_fixedLayoutWidth > 0 )
            updateWidth( m_fixedLayoutWidth );
        else if( m_parent != null && m_lastParentMeasureSpec != m_parent.getWidthMeasureSpec() )
        {
            updateWidth( View.MeasureSpec.getSize( m_parent.getWidthMeasureSpec() ) );
            m_lastParentMeasureSpec = m_parent.getWidthMeasureSpec();
        }
        else if( isNull( m_width ) )
        {
            // In edit mode a fixed 500 px parent width is used instead of the display metrics.
            updateWidth( isInEditMode() ? 500 : BaseUIUtil.getDisplayMetricsFor( getContext() ).widthPixels );
        }
        // Refits on every measure pass, because the budget may have changed above.
        if( !isNull( m_width ) )
            recalcTextSize( getText(), m_frozenDecoration, tick() );
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        // Keeps the height TextView measured but replaces its width with the column width.
        if( !isNull( m_width ) )
            setMeasuredDimension( m_width, getMeasuredHeight() );
        if( m_countStat )
            m_stat.measureStat.stop();
    }

    @Override
    public void pips( int pips )
    {
        if( m_pips != pips )
        {
            m_pips = pips;
            // Reapplies the plain text so that setText runs formatTrailingSpan with the new pips;
            // the one-argument TextView.setText routes to the override below.
            setText( getText().toString() );
        }
    }

    public float realTextWidth()
    {
        return m_realTextWidth;
    }

    @Override
    public void setText( CharSequence text, TextView.BufferType type )
    {
        if( m_countStat )
            m_stat.textDrawStat.start();
        // Applies the pips formatting and fits the text before privacy formatting, so the size is
        // fitted to the formatted value rather than to its privacy-mode form.
        text = BaseUIUtil.formatTrailingSpan( text, m_pips );
        recalcTextSize( text, m_frozenDecoration, tick() );
        super.setText( getPrivacyModeFormattedText( text ), type );
        if( m_countStat )
            m_stat.textDrawStat.stop();
    }

    @Override
    public float textWidth()
    {
        return realTextWidth();
    }

    public void tickDecorationOffset( int offset )
    {
        m_tickDecorationOffset = offset;
    }
}
