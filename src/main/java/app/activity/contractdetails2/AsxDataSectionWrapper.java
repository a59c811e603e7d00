/*
 * Builds a contract-details section of name/value rows, one per AsxDataField constant, the first
 * time a record update carries ASX data. onContentInflated hides the section root and stores the
 * row container, and onRecordChanged then fills that container once, guarded by populated. Rows
 * whose field has a tooltip id show an info icon that opens a shared popup text. The popup gains
 * an extra clickable link when LinksUtils.loggedOutPredicate passes.
 */
package app.activity.contractdetails2;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import control.Record;

import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.shared.persistent.CdSectionWrapperId;

public class AsxDataSectionWrapper extends BaseCdSectionWrapper {

    public static final CdSectionWrapperId SECTION = CdSectionWrapperId.ASX;

    /**
     * Set after the first fill, so later record updates don't append a second copy of every row.
     */
    public boolean populated;

    /**
     * Row container found in onContentInflated; it must be set before onRecordChanged fills it.
     */
    public ViewGroup container3;

    public AsxDataSectionWrapper(ViewGroup container, ContractDetailsHost host, ContractDescription2 data) {
        super(
                SECTION.getSectionId(),
                container,
                host,
                data,
                R.layout.contract_details_section_asx_data,
                R.string.FINANCIAL_INSTRUMENT_DESCRIPTION);
    }

    public boolean isVisibleSection() {
        return (getRootView().getVisibility() == View.VISIBLE);
    }
    
    @Override
    public void onRecordChanged(Record record) {
        if (record.getAsxData() != null && !populated) {
            populateAsxFields(getHost().activity().getLayoutInflater(), container3, R.layout.asx_data_name_value, record);
          populated  = true;
        }
    }

    /**
     * Adds one inflated row per AsxDataField in enum order. Rows are appended, not replaced, so
     * calling this twice on the same container duplicates them. The row layout must contain views
     * with the ids label, value and infoSign.
     */
    public static void populateAsxFields(LayoutInflater inflater, ViewGroup content, int rowViewId, Record record) {    	
		for (AsxDataField field : AsxDataField.values()) {
            int nameResId = field.labelResourceId();
            String value = field.value(record);
            
            View rowView = inflater.inflate(rowViewId, content, false);
            TextView nameView = rowView.findViewById(R.id.label);
            nameView.setText(nameResId);
            
            TextView valueView = rowView.findViewById(R.id.value);
            valueView.setText(value);
            
            // Only tooltip ids above zero show the icon; the popup text itself is the same for
            // every field.
            if (field.getTooltip() > 0) {
            	ImageView info = rowView.findViewById(R.id.infoSign);
            	info.setVisibility(View.VISIBLE);
            	info.setOnClickListener(view->{
            		showAsxTooltip(info, view);
            	});
            }
            
            content.addView(rowView);
        }
    }

    public static void showAsxTooltip(ImageView icon, View clicked) {    	
    	SpannableString spannableLink = null;
		// The span covers the whole SHOW_MORE string, from 0 to its length, so a tap anywhere on
		// it calls TooltipClickSpan.onClick. TextUtils.concat keeps that span in the joined text.
		if (LinksUtils.loggedOutPredicate.test(null)) {
    		var clickSpan = new TooltipClickSpan();
			var StringBuilder = AndroidResources.getString(R.string.SHOW_MORE);
			spannableLink = new SpannableString(StringBuilder);
			spannableLink.setSpan(clickSpan, 0, StringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
		CharSequence str = AndroidResources.getString(R.string.ASX_MULTIPLIER_TOOLTIP);
		CharSequence tooltipText = spannableLink != null ? TextUtils.concat(str, "\n", spannableLink): str;
		BaseUIUtil.showPopupText(icon, tooltipText);
	}


	@Override
    public void bindContent(Object object) {
    	    	
    }

    @Override
    public void onContentInflated() {
        View parent = getRootView();
        // Hidden as soon as it is inflated; isVisibleSection reports this root's visibility.
        parent.setVisibility(View.GONE);  
        container3 = (ViewGroup) getRootView().findViewById(R.id.container);
    }
    
    @Override
    public IntFlags getRecordState() {
        return new IntFlags(MarketDataField.FieldId477);
    }
    
}
