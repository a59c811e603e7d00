/*
 * Adapts a list of options into reusable text rows. A subclass supplies each label, and the text
 * is sized to fit 90 percent of the screen width. getView inflates a row and attaches a ViewHolder
 * only when no recycled view is given, so the view lookup happens once per row. Before each bind,
 * the holder restores the text size it captured at creation, so every bind of a recycled row
 * starts from the same base size.
 */
package app.scanner2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.shared.util.BaseUIUtil;
import res.LayoutIds;
import res.ViewIds;

public abstract class ScanOptionAdapter extends BaseAdapter {

    public final LayoutInflater inflater;
    public final int itemWidth;
    public List items;

    public ScanOptionAdapter(List list, Context context) {
        // On a screen 1080 pixels wide this gives 1080 * 90 / 100 = 972.
        itemWidth = BaseUIUtil.getSystemDisplayMetrics().widthPixels * 90 / 100;
        inflater = LayoutInflater.from(context);
        items = list;
    }

    public List getItems() {
        return items;
    }

    public abstract String getLabel(List source, int index);

    public int getCount() {
        // A null list counts as empty.
        return getItems() != null ? getItems().size() : 0;
    }

    public Object getItem(int position) {
        return getItems().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(LayoutIds.optionItem, parent, false);
            holder = new ViewHolder(view, itemWidth);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.bindText(getLabel(getItems(), position));
        return view;
    }

    public static class ViewHolder {
        public final TextView textView;
        public final float textSize;
        public final int maxWidth;

        public ViewHolder(View view, int width) {
            textView = BaseUIUtil.findTextView(view, ViewIds.itemText);
            textSize = textView.getTextSize();
            maxWidth = width;
        }

        public void bindText(String text) {
            textView.getPaint().setTextSize(textSize);
            BaseUIUtil.setTextAutoSize(textView, text, maxWidth);
            textView.setText(text);
        }
    }
}
