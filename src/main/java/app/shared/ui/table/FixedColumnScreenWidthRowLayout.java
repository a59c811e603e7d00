/*
 * FrameLayout subclass that adds nothing beyond the constructor used for XML inflation.
 */
package app.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedColumnScreenWidthRowLayout extends FrameLayout {

	public FixedColumnScreenWidthRowLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

}
