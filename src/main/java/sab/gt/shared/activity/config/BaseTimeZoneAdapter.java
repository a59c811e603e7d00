/*
 * Feeds a list of TimeZoneWrapper rows into a single-choice list shown inside a ConfigDialog.
 * getView inflates a row once, caches its child views in a ViewHolder tag, and bindView fills the
 * title, radio check, hint, help icon and subtitle from the wrapper at that position. A click
 * passes the picked wrapper to the subclass's onTimeZoneSelected, logs it and dismisses the
 * dialog, so setTimeZones and setDialog must both be called before the list is shown or clicked.
 * selectedPosition is held here and only compared at bind time; onItemClick itself never changes
 * it.
 */
package sab.gt.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import res.Drawables;
import res.LayoutIds;
import res.ViewIds;

import text.CoreUtils;

import java.util.List;

import utils.MessageUtils;

public abstract class BaseTimeZoneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    public final Context context;
    /**
     * Raw list whose every element must be a TimeZoneWrapper, because getWrapper casts it; it
     * stays null until setTimeZones, and getCount would then throw a NullPointerException.
     */
    public List timeZones;
    public ConfigDialog dialog;
    /**
     * Row whose radio is checked; an int field starts at 0, so the first row shows as selected
     * until a position is set.
     */
    public int selectedPosition;

    public BaseTimeZoneAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Inflates one row without a parent and stores a ViewHolder on its tag, so getView can rebind
     * recycled rows without looking the child views up again.
     */
    public View createItemView(Context context) {
        final View view = LayoutInflater.from(context).inflate(LayoutIds.TIME_ZONE_ITEM, null);
        // Arguments go in the constructor's order of subtitle, title, radio, hint, help, which
        // differs from the field order in ViewHolder.
        final ViewHolder viewHolder = new ViewHolder(
                (TextView) view.findViewById(ViewIds.SUBTITLE),
                (TextView) view.findViewById(ViewIds.TITLE),
                (RadioButton) view.findViewById(ViewIds.RADIO),
                view.findViewById(ViewIds.HINT),
                view.findViewById(ViewIds.HELP)
        );

        view.setTag(viewHolder);
        return view;
    }

    public void setTimeZones(final List timeZones) {
        this.timeZones = timeZones;
    }

    @Override
    public int getCount() {
        return timeZones.size();
    }

    @Override
    public Object getItem(int position) {
        return timeZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a missing view is inflated; a recycled convertView already carries the ViewHolder
        // tag set in createItemView.
        if (convertView == null) {
            convertView = createItemView(context);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        bindView(position, holder);

        return convertView;
    }

    /**
     * Only an ImageView gets the help icon and the click handler; the click casts context to
     * Activity to show dialog 114, so the adapter must be built with an Activity context for
     * CONTRACT_ROLLING rows.
     */
    public final void bindHelpButton(final View helpView) {
        if (helpView instanceof ImageView) {
            final ImageView imageView = (ImageView) helpView;
            imageView.setImageResource(Drawables.HELP_ICON);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) context).showDialog(114);
                }
            });
        }
    }

    /**
     * Subclass hook, called from onItemClick before the debug log and the dialog dismissal.
     */
    public abstract void onTimeZoneSelected(final TimeZoneWrapper wrapper, final int position, final long id);

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(final int position) {
        selectedPosition = position;
    }

    public void bindView(final int position, final ViewHolder holder) {
        final TimeZoneWrapper wrapper = getWrapper(position);
        final TextView titleTextView = holder.getTitleView();
        titleTextView.setText(wrapper.getLabel());
        final RadioButton radioButton = holder.getRadioButton();
        // The check state comes only from selectedPosition, so a changed selection appears only
        // after the rows are bound again.
        radioButton.setChecked(getSelectedPosition() == position);
        final TextView subtitleTextView = holder.getSubtitleView();
        final View hintView = holder.getHintView();
        final View helpView = holder.getHelpView();

        // AUTO and CONTRACT_ROLLING rows are bold and show the hint when hinted; REGULAR rows
        // always hide it. Both branches set the typeface and visibility because a recycled row
        // keeps the previous row's state.
        if (wrapper.getType() != TimeZoneWrapper.TYPE.REGULAR) {
            hintView.setVisibility(wrapper.isHinted() ? View.VISIBLE : View.GONE);
            titleTextView.setTypeface(null, Typeface.BOLD);
        }
        else {
            hintView.setVisibility(View.GONE);
            titleTextView.setTypeface(null, Typeface.NORMAL);
        }
        // Only CONTRACT_ROLLING rows show and wire the help icon; every other type hides it, again
        // clearing state left on a recycled row.
        if (wrapper.getType() == TimeZoneWrapper.TYPE.CONTRACT_ROLLING) {
            helpView.setVisibility(View.VISIBLE);
            bindHelpButton(helpView);
        }
        else {
            helpView.setVisibility(View.GONE);
        }

        // The subtitle is shown only when isNotBlank returns true for it.
        if (CoreUtils.isNotBlank(wrapper.getSubtitle())) {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(wrapper.getSubtitle());
        }
        else {
            subtitleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * A list element that is not a TimeZoneWrapper throws ClassCastException here, during binding
     * or on click.
     */
    public TimeZoneWrapper getWrapper(int position) {
        return (TimeZoneWrapper) timeZones.get(position);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, final int position, long id) {
        final TimeZoneWrapper wrapper = getWrapper(position);
        onTimeZoneSelected(wrapper, position, id);
        MessageUtils.logDebug("timezone selected is " + wrapper);
        // Dismissal goes through getDialog, so a click before setDialog throws a
        // NullPointerException after the subclass hook has already run.
        getDialog().dismiss();
    }

    /**
     * Row model: a label, a type, a subtitle and a hinted flag that is public and mutable; no
     * constructor sets hinted, so it is false unless assigned.
     */
    public static class TimeZoneWrapper {

        public final String label;
        public final TYPE type;
        public boolean hinted;
        public final String subtitle;

        public TimeZoneWrapper(String label, TYPE type) {
            // The two-argument form passes an empty string as the subtitle.
            this(label, type, "");
        }

        public TimeZoneWrapper(String label, TYPE type, String subtitle) {
            this.label = label;
            this.type = type;
            this.subtitle = subtitle;
        }

        public String getLabel() {
            return label;
        }

        public boolean isHinted() {
            return hinted;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public TYPE getType() {
            return type;
        }

        /**
         * bindView styles AUTO and CONTRACT_ROLLING rows in bold, and only CONTRACT_ROLLING gets
         * the help button.
         */
        public enum TYPE {
            REGULAR, AUTO, CONTRACT_ROLLING;
        }
    }

    /**
     * Holds the five child views found once per inflated row, so bindView reads them from the tag
     * instead of searching the row.
     */
    public static class ViewHolder {

        public TextView titleView;
        public View hintView;
        public View helpView;
        public TextView subtitleView;
        public RadioButton radioButton;

        public ViewHolder(final TextView subtitleView, final TextView titleView, final RadioButton radioButton, final View hintView, final View helpView) {
            this.titleView = titleView;
            this.hintView = hintView;
            this.helpView = helpView;
            this.subtitleView = subtitleView;
            this.radioButton = radioButton;
        }

        public View getHintView() {
            return hintView;
        }

        public View getHelpView() {
            return helpView;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }

        public RadioButton getRadioButton() {
            return radioButton;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }

    public ConfigDialog getDialog() {
        return dialog;
    }

    public void setDialog(final ConfigDialog dialog) {
        this.dialog = dialog;
    }

}
