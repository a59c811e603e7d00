/*
 * A text column whose TextCell shows a LoginListItem's label, value and description. Items with
 * legs get a multi-line layout; other items get one line. The two text sizes come from dimension
 * resources read once at class load. createCell gives each cell the column key, which the cell
 * uses to ask the item's source for its value.
 */
package app.shared.ui.table;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import res.DimenRes;
import res.StringIds2;
import res.ViewIds;
import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;
import text.CoreUtils;
import utils.HtmlUtil;

public class TextColumn extends Column {
    public static final int normalTextSize = AndroidResources.getDimensionPixels(DimenRes.NORMAL_TEXT_SIZE);
    public static final int selectedTextSize = AndroidResources.getDimensionPixels(DimenRes.SELECTED_TEXT_SIZE);

    public TextColumn() {
        // Weight 50 and a single default string value.
        this(50, AndroidResources.getString(StringIds2.DEFAULT_STRING));
    }

    public TextColumn(int weight, String... values) {
        super(weight, Gravity.LEFT | Gravity.START, ViewIds.TEXT_HEADER, values);
    }

    public static class TextCell extends ColoredTextCell {
        public boolean highlightSelected = true;
        /** The key of the column the cell belongs to (set by TextColumn.createCell; null for cells made elsewhere). */
        public String columnKey;

        public TextCell(View view) {
            // The default max width is 95.
            this(view, 95);
        }

        public TextCell(View view, int maxWidth) {
            super(view, maxWidth);
        }

        public TextCell(View view, int maxWidth, boolean highlightSelected) {
            this(view, maxWidth);
            this.highlightSelected = highlightSelected;
        }

        @Override
        public void updateValue(ListItem item) {
            // Items that are not login items, and selected ones, are skipped, leaving the cell as
            // last bound.
            if (!(item instanceof LoginListItem) || item.isSelected()) {
                return;
            }
            // Items with legs allow up to 100 lines and hide the cell part. They use the selected
            // text size only when highlightSelected is on.
            boolean isExpanded = item.hasLegs();

            final TextView textView = getTextView();
            if (textView instanceof FixedColumnTextView) {
                ((FixedColumnTextView) textView).textSize(
                        isExpanded && highlightSelected ? getSelectedTextSize() : getNormalTextSize());
            }
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Only RelativeLayout params have their left margin cleared to 0.
            if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).leftMargin = 0;
            }
            // Keeps the current font family but forces the normal style.
            textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
            textView.setMaxLines(isExpanded ? 100 : 1);

            setCellVisibility(isExpanded ? View.GONE : View.VISIBLE);

            LoginListItem loginItem = (LoginListItem) item;
            // The label, color and value are set first; bindText runs last and sets the text of
            // getTextView() to the item's description.
            setDisplayText(buildLabel(loginItem));
            setTextColor(getNormalColor());
            setValueText(loginItem.getSource().getValueFor(getColumnKey()));

            bindText(loginItem);
        }

        public String getColumnKey() {
            return columnKey;
        }

        /** The value line of the cell (its text view). */
        public void setValueText(CharSequence value) {
            // Does nothing when the cell has no text view.
            if (textView != null) {
                textView.setText(value);
            }
        }

        /**
         * The tag is appended, after a space, only for items with legs whose tag is not empty. For
         * example, source value "ABC" with tag "X" gives "ABC X".
         */
        public CharSequence buildLabel(LoginListItem item) {
            StringBuilder builder = new StringBuilder(CoreUtils.sanitize(item.getSourceValue(false)));
            if (item.hasLegs()) {
                String tag = item.getSource().getTag();
                if (!CoreUtils.isEmpty(tag)) {
                    builder.append(" ");
                    builder.append(CoreUtils.isEmpty(tag) ? "" : tag);
                }
            }
            return builder.toString();
        }

        public void bindText(LoginListItem item) {
            final TextView textView = getTextView();
            textView.setMaxLines(item.hasLegs() ? 100 : 1);

            // The description is sanitized first, then its HTML tags are stripped.
            String value = CoreUtils.sanitize(item.getDescription());
            String text = HtmlUtil.stripHtml(value);
            // Outside internal builds, the text is forced to left-to-right, start-aligned and
            // colored by the source's color key; internal builds keep the view's own settings.
            if (!AllowedFeatures.isInternalBuild()) {
                textView.setTextDirection(View.TEXT_DIRECTION_LTR);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                textView.setTextColor(colorFor(item.getSource().getColorKey()));
            }
            textView.setText(text);
        }
    }

    @Override
    public ColumnBase createCell(View view) {
        TextCell cell = new TextCell(view);
        // Without this key, getColumnKey returns null and the source is asked for the value of
        // null.
        cell.columnKey = getKey();
        return cell;
    }

    public static int getSelectedTextSize() {
        return selectedTextSize;
    }

    public static int getNormalTextSize() {
        return normalTextSize;
    }
}
