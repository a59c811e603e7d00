/*
 * First step of scanner creation: lists every instrument group held by ScannerHelper. On a tap it
 * starts the scanner type activity for result, with the group's key as INSTRUMENT_CODE. A
 * non-selectable header carries the picker title when the inflated header has its text view.
 */
package app.scanner2;

import app.config.AppServices;
import app.rules.ScannerGroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.compat.AndroidResources;
import app.shared.util.RequestCodes;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class ScannerTypePicker {
	public ActivityHolder fragment;
	public View view;

	public ScannerTypePicker() {
	}

    public Intent createActivityIntent() {
        return new Intent(fragment.getActivity(), AppServices.activities().scannerTypeActivity());
    }

    public View findView(int layoutId) {
		return this.view.findViewById(layoutId);
	}

	/**
	 * Host and view must be stored before findView and launchForResult are used.
	 */
	public void bindView(ActivityHolder fragment, View view) {
		this.fragment = fragment;
		this.view = view;

		final ListView list = (ListView) findView(ViewIds.scannerList);

		list.setAdapter(new ScannerTypeAdapter(ScannerHelper.getInstance().getEntries(), this.fragment.getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// list.getAdapter() returns the header-wrapping adapter once the header is added,
				// so position maps to the right group.
				ScannerGroup type = (ScannerGroup) list.getAdapter().getItem(position);
				Intent intent = createActivityIntent();
				intent.putExtra("INSTRUMENT_CODE", type.getKey());
				launchForResult(intent);
			}
		});

		Activity a = this.fragment.getActivity();
		View headerView = a.getLayoutInflater().inflate(LayoutIds.scannerPickerHeader, null);
		TextView text = (TextView) headerView.findViewById(ViewIds.headerText);
		if (text != null) {
			text.setText(AndroidResources.getString(StringIds.instrumentPickerHeader));
			// Added only after the text is set, and as not selectable so tapping it starts
			// nothing.
			list.addHeaderView(headerView, null, false);
		}
	}

    public void launchForResult(Intent intent) {
		fragment.getActivity().startActivityForResult(intent,
				RequestCodes.PICK_SCANNER_TYPE);
	}


	public static class ScannerTypeAdapter extends ScanOptionAdapter {

		public ScannerTypeAdapter(List<ScannerGroup> list, Context context) {
			// A null group list is shown as an empty list.
			super((list!=null?list: new CopyOnWriteArrayList<ScannerGroup>()), context);
		}
		@Override
		public String getLabel(List list, int position) {
			return ((ScannerGroup) list.get(position)).getValue();
		}
	}
}
