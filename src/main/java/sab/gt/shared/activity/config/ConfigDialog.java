/*
 * Builds a cancelable alert dialog around a list inflated from a layout and uses a time-zone
 * adapter as the list's item-click listener. The dialog widens its window each time it is shown.
 * ListPickerAdapter turns plain strings into regular entries and passes a picked label to a
 * ProfitTargetSection.
 */
package sab.gt.shared.activity.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import app.compat.AndroidResources;
import app.mta.ConditionsPanel.ProfitTargetSection;
import app.shared.util.BaseUIUtil;
import res.DimenRes;
import res.LayoutIds;
import res.ViewIds;
import shared.app.BaseAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ConfigDialog extends BaseAlertDialog {
	public static boolean allowed;
	public ListView listView;
	
	public ConfigDialog(BaseTimeZoneAdapter timeZoneAdapter, Context context, int titleResId) {
		super(context);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(LayoutIds.config_list_dialog, null);
		listView = (ListView) view.findViewById(ViewIds.config_list);
		setView(view);
		setCancelable(true);
		setTitle(titleResId);
		
		// The adapter is installed and given this dialog only when it is a ListPickerAdapter, but
		// the click listener below is set for any adapter passed in.
		if (timeZoneAdapter instanceof ListPickerAdapter) {
			timeZoneAdapter.setDialog(this);
			listView.setAdapter(timeZoneAdapter);
		}
		
		listView.setOnItemClickListener(timeZoneAdapter);
	}
	
	public static void setAllowed(boolean allowed) {
		ConfigDialog.allowed = allowed;
	}
	
	/**
	 * Takes the smaller of 98% of the screen width and the dialog_max_width dimension: a 1000 px
	 * screen with a 600 px cap gives 600.
	 */
	public final int getMaxWidth() {
		return Math.min((int) (BaseUIUtil.getScreenWidth(getContext()) * 0.98),
				AndroidResources.getDimensionPixels(DimenRes.dialog_max_width));
	}
	
	public final void updateWidth() {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Copies the current attributes first so that only the width changes and every other
		// window setting is kept.
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = getMaxWidth();
		window.setAttributes(layoutParams);
	}
	
	@Override
	public void show() {
		super.show();
		// Runs after super.show(), so the width is applied again on every show.
		updateWidth();
	}
	
	public static class ListPickerAdapter extends BaseTimeZoneAdapter {
		public ProfitTargetSection listener;

		public ListPickerAdapter(Context context, String[] strings, ProfitTargetSection listener) {
			super(context);
			
			List<TimeZoneWrapper> list = new ArrayList<>();

			for (String string: strings) {
				list.add(new TimeZoneWrapper(string, TimeZoneWrapper.TYPE.REGULAR));
			}
			
			setTimeZones(list);
			this.listener = listener;
		}

		@Override
		public void onTimeZoneSelected(TimeZoneWrapper timeZone, int position, long id) {
			// Stores the chosen label in the listener first and only then notifies it of the
			// change.
			listener.setZone(timeZone.getLabel());
			listener.onValueChanged();
		}
	}
}
