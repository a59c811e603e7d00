/*
 * Column holder that stacks one text view per descriptor field vertically and records each view
 * under the field's fix tag.
 */
package app.shared.columnchooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;

import java.util.List;
import java.util.Map;

import app.shared.util.BaseUIUtil;

import res.LayoutIds;

public class MultiRowColumn extends ColumnViewHolder {
	
	public MultiRowColumn(WebAppColumn col, View view, int width, int row, boolean twoRowCombine) {
		super(col, view, width, row, twoRowCombine);
	}
	
	/**
	 * Makes view vertical (it must be a LinearLayout), and the first field takes created. With
	 * hasMulti set, each later field gets an inflated row, shown or hidden per whether wat is a
	 * two-row combine; without it, only the first field is mapped. A repeated fix tag overwrites
	 * the earlier entry.
	 */
	@Override
	public void buildRowViews(
			View view,
			List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields,
			TextView created,
			WebAppBasedViewHolder.FieldsCombine wat,
			boolean hasMulti,
			Map<Integer, TextView> viewsByField) {
		((LinearLayout)view).setOrientation(LinearLayout.VERTICAL);
		int k = 0;
		for (WebAppColumnsDescriptorWrapper.FieldDescriptor it : fields) {
			// The first field reuses the existing text view, further ones get inflated rows
			TextView textView = k == 0 ? created : null;
			if (hasMulti) {
				if (k > 0) {
					textView = (TextView) LayoutInflater.from(
							view.getContext()).inflate(
									LayoutIds.columnRowText,
									null);
					BaseUIUtil.setInvisibleOrVisible(textView,
							FieldsCombine.isTwoRowCombine(wat)
							);
					((LinearLayout)view).addView(textView);
				}
			}
			if (textView != null) {
				viewsByField.put(it.getFixTag(), textView);
				// For inflated rows this works only because addView has already given them default
				// layout params; inflating with a null root leaves none.
				ViewGroup.LayoutParams linParams = textView.getLayoutParams();
				linParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				linParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				k++;
			}
		}
	}

}
