/*
 * Second step of scanner creation: shows the scan models of one instrument group and launches
 * setup for the chosen one. bindView reads INSTRUMENT_CODE from the host intent, finds that group
 * among ScannerHelper's entries and lists the group's KeyValue items. On a tap it starts the setup
 * activity for result with the group key, the chosen type key and a NEW_SCANNER flag. A
 * non-selectable header shows the group name followed by the picker title.
 */
package app.scanner2;

import app.config.AppServices;
import app.rules.KeyValue;
import app.rules.ScannerGroup;
import app.rules.ScannerUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import res.ColorIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class ScannerModelPicker {
	public ActivityIntentHost fragment;
	public View view;
	public ScannerGroup scannerType;


	public ScannerModelPicker() {
	}

    public Intent createIntent() {
        return new Intent(fragment.getActivity(), AppServices.activities().scannerSetupActivity());
    }

    public View findView(int layoutId) {
		return this.view.findViewById(layoutId);
	}

	public final Intent getHostIntent() {
		return fragment.getIntent();
	}

	/**
	 * The host and view are stored first because findView, createIntent and launchForResult all
	 * read them.
	 */
	public void bindView(ActivityIntentHost fragment, View view) {
		this.fragment = fragment;
		this.view = view;

		String instrumentCode = getHostIntent().getStringExtra("INSTRUMENT_CODE");

		List<ScannerGroup> types = ScannerHelper.getInstance().getEntries();
		ScannerGroup type = types.get(ScannerUtils.indexOfKey(types, instrumentCode));

		this.scannerType = type;

		final ListView list = (ListView) findView(ViewIds.scannerList);

		list.setAdapter(new ScannerModelAdapter(type.getItems(), this.fragment.getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Reads from list.getAdapter(), which is the header-wrapping adapter once a header
				// is added, so position already counts the header row.
				KeyValue type = (KeyValue) list.getAdapter().getItem(position);
				Intent intent = createIntent();

				intent.putExtra("INSTRUMENT_CODE", scannerType.getKey());
				intent.putExtra("SCANNER_TYPE_CODE", type.getKey());
				intent.putExtra("NEW_SCANNER", true);
				launchForResult(intent);
			}
		});

		Activity a = this.fragment.getActivity();
		View headerView = a.getLayoutInflater().inflate(LayoutIds.scannerPickerHeader, null);
		TextView text = (TextView) headerView.findViewById(ViewIds.headerText);
		// If the header has no text view, no header is added and the list starts at the first
		// model.
		if (text != null) {
			list.addHeaderView(headerView, null, false);
			// The group part and the title part get separate theme colors, e.g. "Group / " in the
			// path color followed by the title in the title color.
			SpannableString groupPart = new SpannableString(type.getValue() + " / ");
			groupPart.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(text.getContext(), ColorIds.headerPathColor)), 0, groupPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
			text.setText(groupPart);
			SpannableString titlePart = new SpannableString(AndroidResources.getString(StringIds.scannerTypePickerHeader));
			titlePart.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(text.getContext(), ColorIds.headerTitleColor)), 0, titlePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
			text.append(titlePart);
		}
	}

    public void launchForResult(Intent intent) {
		fragment.getActivity().startActivityForResult(intent,
				RequestCodes.SETUP_SCANNER);
	}

	public static class ScannerModelAdapter extends ScanOptionAdapter {
		public ScannerModelAdapter(List<KeyValue> list, Context context) {
			// A group with no items yields an empty list rather than a null one.
			super((list!=null? list:new CopyOnWriteArrayList<KeyValue>()), context);
		}
		@Override
		public String getLabel(List list, int position) {
			return ((KeyValue) list.get(position)).getValue();
		}
	}
}
