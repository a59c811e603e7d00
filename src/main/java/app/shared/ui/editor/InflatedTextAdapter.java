/*
 * Base list adapter that inflates one layout per row, uses the root as a TextView filled with the
 * subclass's getItemText, and uses positions as item ids.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class InflatedTextAdapter extends BaseAdapter implements TwsSpinnerEditor.EditorAdapter {
    public final int layoutRes;
    public final LayoutInflater inflater;

    // -3 keeps the height defined by the item layout
    public int itemHeight = -3;

    public InflatedTextAdapter(Context context, int layoutResId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = layoutResId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The height override is applied only to freshly inflated rows; a recycled view keeps the
        // height it was given when created.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            if (itemHeight != -3) {
                convertView.getLayoutParams().height = itemHeight;
            }
        }
        CharSequence sequence = getItemText(position);
        // The layout's root view must be a TextView or this cast fails.
        TextView textView = (TextView) convertView;
        textView.setText(sequence);
        return textView;
    }
}
