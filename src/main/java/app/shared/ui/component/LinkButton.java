/*
 * Adds an optional chevron to NewButton, switched on by the showChevron attribute. The text is
 * auto-sized into the width left after reserving half the height for the icon. The chevron is
 * drawn after the button, onto the canvas NewButton stored during its onDraw.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.shared.util.BaseUIUtil;

import res.StyleableAttrs;

public class LinkButton extends NewButton {

	public boolean showChevron;
	public final Chevron chevron  = new Chevron();
	
	public LinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void applyAttributes(TypedArray attrs) {
		super.applyAttributes(attrs);
		// Defaults to false when the attribute is absent.
		showChevron = attrs.getBoolean(StyleableAttrs.NewButton_showChevron, false);
	}

    @Override
    public void updateTextLayout(int w, int h) {
		// Remember the first text size, restore it on later passes
		if (getDefaultTextSize() == 0.0) {
			setDefaultTextSize(getPaint().getTextSize());
			}
		else
			getPaint().setTextSize(getDefaultTextSize());
		// Leave room for icon!
        setTextMaxWidth(w - Math.round(h/2));

		// Fitting is skipped in the layout editor preview.
		if (!isInEditMode()) {
			BaseUIUtil.autoSizeText(this, getText(), getTextMaxWidth(),
					(int) getMaxTextHeight(), getMaxLines());
			}
		}
	
	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (showChevron)
			drawChevron();
    }
	
	public final void drawChevron() {
		// Radius is a fifth of the height, and the centre is half a height from the right edge.
		// With height 50 and width 200 this gives radius 10 centred at (175, 25).
		final int iconRad = Math.round(getHeight()/5);
		final int cx = Math.round(getWidth() - getHeight()/2);
		final int cy = Math.round(getHeight()/2);

		if (isEnabled())
			chevron.setColor(getTextColor());
		else
			chevron.setColor(getDisabledTextColor());
		
		chevron.setDirection(Chevron.Direction.RIGHT);
		chevron.setBounds(cx-iconRad, cy-iconRad, cx+iconRad, cy+iconRad);
		// getCanvas returns the canvas saved by NewButton.onDraw, so this only works after
		// super.onDraw in the same draw pass.
		chevron.draw(getCanvas());
		}
	}
