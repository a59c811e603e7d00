/*
 * A table cell that draws its order row's label as a vertical text drawable layered over the cell
 * background, and that widens its start padding when the row carries a price type. Every
 * constructor runs init, which builds the drawable from a copy of the view's paint. setSizeInfo
 * sets the text and the row item and then recomputes the padding. The textSize override keeps the
 * drawable's paint size in step with the view's own size.
 */
package app.shared.activity.alrafen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import app.alrafen.ui.VerticalTextDrawable;
import app.compat.AndroidResources;
import app.order.OrderViewModel;
import app.shared.ui.table.FixedColumnTextView;

import res.DimenRes;
import res.Drawables;

import text.CoreUtils;

public class AlraFenBidAskCell extends FixedColumnTextView{

	private VerticalTextDrawable m_drawable;
	private final int m_padding = AndroidResources.getDimensionPixels(DimenRes.book_trader_cell_padding);

    public AlraFenBidAskCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlraFenBidAskCell(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context){
    	// The drawable gets its own TextPaint copied from the view's paint, so textSize has to
    	// update both paints.
    	m_drawable = new VerticalTextDrawable(new TextPaint(getPaint()), context);
    	// The cell background is the first layer, so the label drawable is drawn over it.
    	LayerDrawable layerdrwbl = new LayerDrawable(new Drawable[]{
    			AndroidResources.getDrawable(Drawables.book_trader_cell_background),
    			m_drawable
    			});    			
    	this.setBackgroundDrawable(layerdrwbl);
    }
    
	private void updatePadding() {
		int padding = 0;
		// Extra start padding when a price type is set.
		if (m_drawable.getItem() != null && !CoreUtils.isEmpty(m_drawable.getItem().getPriceType())){
			// Start padding is half the text size rounded up; for example, a size of 16 gives 8
			// px. Top, end and bottom stay at the fixed cell padding.
			padding = (int)Math.ceil(textSize()/2);
		}
		// Padding is only re-applied when the start value changes, so repeated calls with the same
		// item do not reset the padding.
		if (padding != getPaddingStart()){
			setPaddingRelative(padding, m_padding, m_padding, m_padding);
		}
	}
    
	public void setSizeInfo(OrderViewModel.OrderRow item){    
	   	setText(item.getLabel()) ;
		// The item must be set before updatePadding, because the padding is decided from the
		// item's price type.
		m_drawable.setItem(item);
	   	updatePadding();
	}
	
	@Override
	public void textSize(float size) {
		super.textSize(size);
		m_drawable.getPaint().setTextSize(size);
		updatePadding();
	}
}
