/*
 * Draws a text label over a standard progress bar. The label is centred on both axes by default,
 * or placed at a fixed left offset taken from a dimension resource. onDraw and setText share the
 * instance lock, so the text is not replaced while it is being measured and drawn.
 */
package app.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import text.CoreUtils;

import colors.ColorPalette;

import app.compat.AndroidResources;

import res.DimenRes;

/** <p>
 * A customisable progress bar which allows text to be displayed
 */
public class TextProgressBar extends ProgressBar {
	public String			text				= "";
	public float			textSize			= AndroidResources.getDimensionPixels( DimenRes.progressTextSize );
	public int				textStyle			= Typeface.NORMAL;
	public final Paint		paint				= new Paint();
	public final Rect		textBounds			= new Rect();
	public int				textColor			= ColorPalette.progressTextColor;
	public boolean		centered			= true;

	public TextProgressBar( final Context context, final AttributeSet attributes ) {
		super( context, attributes );
		// Starts half full with a preset label until setText replaces it.
		setProgress( 50 );
		text = "Please " + "m_wait while connecting";
	}

	@Override
	public synchronized void onDraw(
		final Canvas canvas
	) {
		super.onDraw( canvas );
		paint.setAntiAlias( true );
		paint.setColor( textColor );
		paint.setTextSize( textSize );
		paint.setTypeface( Typeface.create( (String) null, textStyle ) );
		paint.getTextBounds( text, 0, text.length(), textBounds );
		int x = AndroidResources.getDimensionPixels( DimenRes.progressTextOffset );
		// Centring subtracts the text's own centre: width 200 with bounds 0..80 gives x = 100 - 40
		// = 60.
		if (centered)
			x = getWidth() / 2 - textBounds.centerX();
		// Text bounds are relative to the baseline, so top -20 and bottom 0 at height 50 give a
		// baseline of y = 25 + 10 = 35.
		final int y = getHeight() / 2 - textBounds.centerY();
		canvas.drawText( text, x, y, paint );
	}

	public synchronized void setText( final String _text ) {
		// Input that CoreUtils.isEmpty reports as empty is stored as an empty string, so this
		// setter never hands null to onDraw. postInvalidate allows the call from any thread.
		text = CoreUtils.isEmpty( _text ) ? "" : _text;
		postInvalidate();
	}
}
