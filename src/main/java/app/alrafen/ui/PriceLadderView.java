/*
 * Builds a vertical ladder of clickable price rows around a given price, highest on top and one
 * step apart, with at most one row selected after a tap. Tapping a row moves the selection to it
 * and reports its text to the listener, and getSelectedPrice parses the selected row back into a
 * number. The row count depends on the device class. The constructor also sets the scroll position
 * and a minimum height for the ladder frame.
 */
package app.alrafen.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.AppServices;

import control.Price;
import control.PriceRule;

import res.ColorIds;
import res.Drawables;
import res.LayoutIds;
import res.ViewIds;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.shared.ui.component.CenterScrollView;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public class PriceLadderView {
    public final CenterScrollView scrollView;
    public final List rows = new LinkedList();
    /**
     * Each row's text view carries its PriceLevelRow as tag. Tapping an already selected row does
     * nothing; otherwise every row is cleared, this one is selected, and the listener, if set,
     * gets the row text.
     */
    public final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View row) {
            PriceLevelRow levelRow = (PriceLevelRow) row.getTag();
            if (!levelRow.isSelected()) {
                Iterator rowIter = getRows(PriceLadderView.this).iterator();
                while (rowIter.hasNext()) {
                    PriceLevelRow rowObj = (PriceLevelRow) rowIter.next();
                    if (rowObj.isSelected()) {
                        rowObj.setSelected(false);
                    }
                }
                levelRow.setSelected(true);
                if (getSelectionListener(PriceLadderView.this) != null) {
                    getSelectionListener(PriceLadderView.this).onPriceSelected(levelRow.getTextView().getText());
                }
            }
        }
    };
    public final PriceRule ladder;
    /**
     * Computed once when the class loads: 9 rows on wide screens, 7 on tablets, 5 otherwise.
     */
    public static final int visibleRowCount =
            BaseUIUtil.isWideScreen(AppServices.getInstance().getContext()) ? 9 : (BaseUIUtil.isTabletDevice() ? 7 : 5);
    public OnPriceSelectedListener selectionListener;

    public static OnPriceSelectedListener getSelectionListener(PriceLadderView self) {
        return self.selectionListener;
    }
    public static List getRows(PriceLadderView self) {
        return self.rows;
    }

    public PriceLadderView(Activity activity, LayoutInflater inflater, PriceRule priceRule, String priceText,
                           String initialText, double step, int backgroundPrimaryColor) {
        this(activity.getWindow().getDecorView(), inflater, priceRule, priceText, initialText, step, backgroundPrimaryColor);
    }

    public PriceLadderView(View container, LayoutInflater inflater, PriceRule priceRule, String priceText,
                           String initialText, double step, int backgroundPrimaryColor) {
        ViewGroup content = (ViewGroup) container.findViewById(ViewIds.priceLadderContent);
        scrollView = (CenterScrollView) container.findViewById(ViewIds.priceLadderScroll);

        ladder = priceRule;

        double start = priceRule.parsePrice(priceText).getValue();
        // Integer division already rounds down, so five rows give half = 2.
        int half = (int) Math.floor(visibleRowCount / 2);
        // Without fractions the bottom row is clamped at 0: price 1, step 1 and five rows give
        // max(0, -1) = 0.
        if (!priceRule.isFractionAllowed()) {
            start = Math.max(0, start - (half * step));
        } else {
            start -= (half * step);
        }
        // start now holds the top row, the bottom plus (rows - 1) steps: price 10.00, step 0.25
        // and five rows give a bottom of 9.50, a top of 10.50, and rows 10.50, 10.25, 10.00, 9.75,
        // 9.50.
        start += (visibleRowCount - 1) * step;

        int selectedIndex = -1;

        View rowLayout = null;

        for (int i = 0; i < visibleRowCount; i++) {
            // Without fractions the loop stops before a negative row, leaving fewer rows.
            if (start < 0 && !priceRule.isFractionAllowed()) break;

            rowLayout = inflater.inflate(LayoutIds.priceLadderRow, null);

            String labelText = priceRule.createPrice(start).toString();
            // Selection is an exact label match, so initialText must be formatted by the same rule
            // to match.
            boolean isSelected = CoreUtils.stringsEqual(initialText, labelText);

            PriceLevelRow row = new PriceLevelRow(rowLayout, labelText, isSelected, backgroundPrimaryColor);
            row.getTextView().setOnClickListener(rowClickListener);

            rows.add(row);
            content.addView(rowLayout);

            start -= step;
            // If several labels matched, the last one's index is kept.
            selectedIndex = isSelected ? i : selectedIndex;
        }
        // With no match the scroll position is left alone. Otherwise the middle row centers, a
        // lower row scrolls to the bottom and a higher one to the top: with five rows, index 2 is
        // CENTER, 3 or 4 BOTTOM, 0 or 1 TOP.
        if (selectedIndex != -1) {
            scrollView.setScrollPosition(selectedIndex == half ? CenterScrollView.ScrollPosition.CENTER :
                    (selectedIndex > half ? CenterScrollView.ScrollPosition.BOTTOM : CenterScrollView.ScrollPosition.TOP));
        }

        View placeholder = container.findViewById(ViewIds.priceLadderFrame);
        // Measures the last inflated row with an UNSPECIFIED spec and gives the frame room for
        // three rows; this is skipped when no row was built or the frame is absent.
        if (placeholder != null && rowLayout != null) {
            int padding = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED);
            rowLayout.measure(padding, padding);
            final int rowHeight = rowLayout.getMeasuredHeight();
            placeholder.setMinimumHeight(rowHeight * 3);
        }
    }

    /**
     * Returns the first selected row's parsed price, or 0 when nothing is selected.
     */
    public double getSelectedPrice() {
        PriceLevelRow row;
        for (Object r : rows) {
            row = (PriceLevelRow) r;
            if (row.isSelected()) {
                Price parsed = ladder.parsePrice(row.getTextView().getText().toString());
                return parsed.getValue();
            }
        }
        return 0;
    }

    public static class PriceLevelRow {
        public final TextView textView;
        public boolean selected;
        public int normalTextColor;
        public int selectedTextColor;
        public int selectedColor;

        /**
         * The colors are read before setSelected, which applies them; the tag is what the ladder's
         * click listener reads back.
         */
        public PriceLevelRow(View rowView, CharSequence labelText, boolean isSelected, int selectedBackgroundColor) {
            textView = BaseUIUtil.findTextView(rowView, ViewIds.priceLadderRowText);
            textView.setText(labelText);
            this.selectedColor = selectedBackgroundColor;
            this.selectedTextColor = BaseUIUtil.getThemeColor(rowView.getContext(), ColorIds.selectedRowText);
            this.normalTextColor = BaseUIUtil.getThemeColor(rowView.getContext(), ColorIds.rowText);
            setSelected(isSelected);
            textView.setTag(this);
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Selected rows get the given background color, while unselected rows go back to the row
         * background drawable.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            if (selected) {
                textView.setBackgroundColor(selectedColor);
            } else {
                textView.setBackgroundResource(Drawables.priceLadderRowBackground);
            }
            textView.setTextColor(selected ? selectedTextColor : normalTextColor);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    public interface OnPriceSelectedListener {
        void onPriceSelected(CharSequence selectedPrice);
    }

    public void setSelectionListener(OnPriceSelectedListener listener) {
        this.selectionListener = listener;
    }
}
