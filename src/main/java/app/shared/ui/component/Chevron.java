/*
 * Draws a stroked, two-segment chevron inside the drawable's bounds, pointing left, right, up or
 * down. The constructors, setDirection and XML inflation each pass the requested direction through
 * resolveDirection, so START and END are stored as LEFT or RIGHT for the layout direction at that
 * moment. Color and stroke width come from app resources at construction: through AndroidResources
 * when it is initialized, otherwise from the given Context. draw rebuilds the shared path from the
 * current bounds on every call, so field changes show at the next draw.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import res.ColorRes;
import res.DimenRes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.compat.AndroidResources;
import app.shared.ui.InflatableDrawable;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public class Chevron extends InflatableDrawable {

    @Override
    public void inflate(Resources resources, org.xmlpull.v1.XmlPullParser xmlPullParser, AttributeSet attrs) throws IOException, XmlPullParserException {
        super.inflate(resources, xmlPullParser, attrs);
        // The attribute name is matched case-insensitively, and the value is upper-cased with
        // Locale.ENGLISH so that "left" becomes "LEFT" whatever the device locale. If several
        // direction attributes are present, the last one wins.
        for(int i=0; i<attrs.getAttributeCount(); i++){
            if("direction".equalsIgnoreCase(attrs.getAttributeName(i))){
                // Unknown values fall back to RIGHT. START and END are resolved against layout
                // direction like the constructor and setter do.
                direction = resolveDirection(Chevron.Direction.getByCodeName(attrs.getAttributeValue(i).toUpperCase(Locale.ENGLISH)));
            }
        }
    }

	public enum Direction {
		LEFT("LEFT"), RIGHT("RIGHT"), UP("UP"), DOWN("DOWN"), START("START"), END("END");

		private final String m_codeName;

		Direction(String codeName){
			m_codeName = codeName;
		}

        /**
         * Linear scan over the constants by exact code name. A name with no match returns RIGHT
         * instead of throwing.
         */
        public static Direction getByCodeName(String name) {
            return Arrays.stream(values())
                    .filter(code -> CoreUtils.stringsEqual(name, code.m_codeName))
                    .findFirst()
                    .orElse(RIGHT);
        }
	}

	/**
	 * When true, draw pulls the tip and the open ends a quarter of the size inward along the axis
	 * the chevron points, while the other axis keeps its full extent.
	 */
	public boolean insetEnabled;
	/**
	 * Scratch copy of the drawable bounds, refilled on each draw so drawing allocates no new Rect.
	 */
	public final Rect bounds = new Rect();
	public int strokeWidth;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int color;
	public Direction direction;
	public final Path path = new Path();

	public Chevron() {
		this(Direction.RIGHT);
	}

    public Chevron(Context ctx){
        this(Direction.RIGHT, ctx);
    }

	public Chevron(final Direction direction) {
        this(direction, null);
	}

	/**
	 * When AndroidResources is not initialized, ctx must be non-null, because ctx.getResources()
	 * is then dereferenced. The no-arg and Direction-only constructors pass null, so they depend
	 * on AndroidResources being initialized.
	 */
	public Chevron(final Direction direction, final Context ctx) {
		this.direction = resolveDirection(direction);

		if (AndroidResources.isInitialized()) {
			this.color = AndroidResources.getColor(ColorRes.chevron_color);
			this.strokeWidth = AndroidResources.getDimensionPixels(DimenRes.chevron_stroke_width);
		} else {
            Resources resources = ctx.getResources();
            this.color = resources.getColor(ColorRes.chevron_color);
            this.strokeWidth = resources.getDimensionPixelSize(DimenRes.chevron_stroke_width);
		}

		insetEnabled = true;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setDirection(Direction direction) {
		this.direction = resolveDirection(direction);
	}

	public void setInsetEnabled(boolean insetEnabled) {
		this.insetEnabled = insetEnabled;
	}

    /**
     * Right-to-left layout is read at call time and the result is stored, so a later change of
     * layout direction does not re-resolve a stored value. Example: START with RTL returns RIGHT,
     * and END returns LEFT. Every other value, including LEFT, RIGHT, UP and DOWN, is returned
     * unchanged.
     */
    public final Direction resolveDirection(Direction direction){
        final boolean isRtl = BaseUIUtil.isRtlLayout();
        if(direction == Direction.START){
            return isRtl ? Direction.RIGHT : Direction.LEFT;
        }else if(direction == Direction.END){
            return isRtl ? Direction.LEFT : Direction.RIGHT;
        }
        return direction;
    }

	@Override
	public void draw(Canvas canvas) {
		bounds.set(super.getBounds());

		float x5 = 0;
		float y5 = 0;

		if (insetEnabled) {
			// The division is on ints before widening to float. For bounds (0,0,40,20), x5 is 10
			// and y5 is 5, and a width of 10 gives 2, not 2.5.
			x5 = (bounds.right - bounds.left) / 4;
			y5 = (bounds.bottom - bounds.top) / 4;
		}

		// Centre of the bounds, also computed by integer division. For (0,0,40,20) it is (20,10),
		// and the switch then overrides the coordinate along the pointing axis.
		float x = (bounds.left + bounds.right) / 2;
		float y = (bounds.top + bounds.bottom) / 2;
		float x1, y1;
		float x2, y2;

		// x, y is the tip of the chevron; the two ends are (x1, y1) and (x2, y2)
		switch (direction) {
			// The open ends lie on the top edge, moved down by y5, and the tip sits at the bottom,
			// moved up by y5, at the horizontal centre.
			case DOWN:
				x1 = bounds.left;
				y1 = bounds.top + y5;
				x2 = bounds.right;
				y2 = y1;
				y = bounds.bottom - y5;
				break;
			case UP:
				x1 = bounds.left;
				y1 = bounds.bottom - y5;
				x2 = bounds.right;
				y2 = y1;
				y = bounds.top + y5;
				break;
			case LEFT:
				x1 = bounds.right - x5;
				y1 = bounds.top;
				x = bounds.left + x5;
				x2 = x1;
				y2 = bounds.bottom;
				break;
			// Handles RIGHT and any other value, so a START or END written straight into the
			// public field draws as RIGHT. Example for (0,0,40,20) with inset: the ends are (10,0)
			// and (10,20) and the tip is (30,10).
			default:
				x1 = bounds.left + x5;
				y1 = bounds.top;
				x = bounds.right - x5;
				x2 = x1;
				y2 = bounds.bottom;
				break;
		}

		// The path is shared across draws, so it must be cleared before the new segments are
		// added.
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x, y);
		path.lineTo(x2, y2);

		paint.setColor(color);
		// STROKE style outlines the two segments instead of filling the triangle they would
		// enclose.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);

		canvas.drawPath(path, paint);
	}

	public void setStrokeWidth(final int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
}
