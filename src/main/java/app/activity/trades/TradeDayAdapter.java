/*
 * Offers seven selectable day slots to a RecyclerView: today, yesterday, and the five days before
 * that, each labelled with the app locale's short weekday, short month and day of month. Each slot
 * carries a one-bit mask whose bit position equals its array index. getDayIndex turns a DayItem
 * back into a position, and setSelectedDay drives the inherited selection state through it. Each
 * row is a single TextView, bound with its selected state before its label is set.
 */
package app.activity.trades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import sab.gt.app.R;
import app.compat.AndroidResources;
import app.shared.activity.login.LanguageManager;
import app.shared.ui.SelectionAdapter;

public class TradeDayAdapter extends SelectionAdapter
{

    public static class DayViewHolder extends SelectionViewHolder
    {
        public final TextView labelView;

        public DayViewHolder(TextView itemView, SelectionAdapter adapter)
        {
            super(itemView, adapter);
            labelView = itemView;
        }
    }

    public final LayoutInflater inflater;

    public static class DayItem
    {
        public final int mask;
        public final String label;

        public DayItem(int mask, String label)
        {
            this.mask = mask;
            this.label = label;
        }
    }

    /**
     * Fixed at seven slots, so the masks 1<<0 through 1<<6 all fit easily in an int.
     */
    public final DayItem[] mItems = new DayItem[7];

    public TradeDayAdapter(Context context)
    {
        mItems[0] = new DayItem(1, AndroidResources.getString(R.string.TODAY));
        mItems[1] = new DayItem(2, AndroidResources.getString(R.string.YESTERDAY));
        Calendar cal = Calendar.getInstance();
        // Starts two days back because slots 0 and 1 use the fixed today and yesterday strings;
        // each pass then steps one more day back, so slot 6 is six days ago.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        for (int i = 2; i < mItems.length; ++i)
        {
            String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, LanguageManager.getAppLocale());
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getAppLocale());
            int date = cal.get(Calendar.DAY_OF_MONTH);
            mItems[i] = new DayItem(1 << i, day + " " + month + " " + date);
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemPosition(Object object)
    {
        return getDayIndex((DayItem) object);
    }

    @Override
    public DayItem getItemAt(int index)
    {
        return mItems[index];
    }

    @Override
    public int getItemCount()
    {
        return mItems.length;
    }

    public int getDayIndex(DayItem dayItem)
    {
        if (dayItem == null || dayItem.mask == 0)
        {
            return -1;
        }
        // Trailing zeros give the bit position: mask 8 yields 3, and 8>>>3 is 1, so the index is
        // 3. Mask 6 yields 1, but 6>>>1 is 3, so a mask with more than one bit set returns -1.
        int index = Integer.numberOfTrailingZeros(dayItem.mask);
        if ((dayItem.mask >>> index) != 1)
        {
            return -1;
        }
        return index;
    }

    /** Selects the day's slot (a day already selected stays so). */
    public void setSelectedDay(DayItem dayItem)
    {
        int position = getDayIndex(dayItem);
        if (position >= 0 && !isSelected(position))
        {
            toggleSelection(position);
        }
    }

    public void bindDayView(DayViewHolder dayViewHolder, int position)
    {
        super.bindSelectedState(dayViewHolder, position);

        // Get the current item
        final DayItem item = getItemAt(position);

        dayViewHolder.labelView.setText(item.label);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The layout's root must be a TextView, since the holder uses the item view itself as its
        // label.
        TextView view = (TextView) inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false);
        return new DayViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindDayView((DayViewHolder) holder, position);
    }

}
