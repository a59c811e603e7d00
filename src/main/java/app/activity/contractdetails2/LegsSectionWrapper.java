/*
 * Shows the legs of a combination contract as rows parsed from the record's legs text. A leg count
 * appears in the section header, and a button opens the legs watch list. parseLegs splits the text
 * into one token list per leg, and populateLegs maps each token to a child view of an inflated
 * row. setTitle must run before bindContent, which needs headerView. bindContent stores the first
 * legs text, onContentInflated draws it, and onRecordChanged redraws only when the text changes
 * after inflation.
 */
package app.activity.contractdetails2;

import android.content.Context;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sab.gt.app.R;
import app.shared.ui.table.AdjustableTextView;
import app.shared.util.BaseUIUtil;
import app.shared.persistent.CdSectionWrapperId;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import text.CoreUtils;
import utils.MessageUtils;

public class LegsSectionWrapper extends BaseCdSectionWrapper {

    public static CdSectionWrapperId SECTION = CdSectionWrapperId.LEGS;

    /**
     * Record fields requested for this section through getRecordState.
     */
    public static final IntFlags LEGS_FIELDS = new IntFlags(MarketDataField.FieldId15, MarketDataField.FieldId16, MarketDataField.FieldId51);

    public LinearLayout legsContainer;

    /**
     * Last legs text read or drawn; onRecordChanged compares against it to skip unchanged updates.
     */
    public String legsText;
    public Button watchListButton;
    public TextView sumText;

    public int buyColor;
    public int sellColor;

	public View headerView;

    public LegsSectionWrapper(ViewGroup container, ContractDetailsHost host, ContractDescription2 data) {
        super(
                SECTION.getSectionId(),
                container,
                host,
                data,
                R.layout.contract_details_section_legs,
                SECTION.getCaptionResId());

    }

    /**
     * Replaces every row in the container. Token i of a leg goes to child view i of a new
     * combo_legs_details row. Only min(children, tokens) positions are filled, so surplus tokens
     * are dropped and surplus children keep their layout state. Each leg must be a List of String,
     * or the casts fail. A null container or legs returns without change.
     */
    public static void populateLegs(ViewGroup container, List legs, int buyColor, int sellColor) {
        if (container == null || legs == null) return;
                
        Context context = container.getContext();
        container.removeAllViews();                    
        for (List params : (List<List>)legs) {
            LinearLayout estimatedFooterView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.combo_legs_details, container, false);
            int count = Math.min(estimatedFooterView.getChildCount(), params.size());
            for (int i = 0; i < count; i++) {
                AdjustableTextView tokenView = (AdjustableTextView) estimatedFooterView.getChildAt(i);
                String parameter = (String)params.get(i);
                CharSequence text = parameter;
                // Buy or Sell tokens, matched by literal or localized text and ignoring case, take
                // the buy or sell color; other tokens keep the layout color.
                if (MessageUtils.equalsIgnoreCaseSafe(parameter, "Buy") || MessageUtils.equalsIgnoreCaseSafe(parameter, AndroidResources.getString(R.string.BUY))) {
                	tokenView.setTextColor(buyColor);
				} else if (MessageUtils.equalsIgnoreCaseSafe(parameter, "Sell") || MessageUtils.equalsIgnoreCaseSafe(parameter, AndroidResources.getString(R.string.SELL))) {
					tokenView.setTextColor(sellColor);
				}
                // Underlying and index tokens are wrapped for bidirectional text so they keep
                // their order inside right-to-left layouts.
                if (tokenView.getId() == R.id.legs_underlying) {
                    text = BaseUIUtil.bidiWrapDefault(text); 
                } else if (tokenView.getId() == R.id.legs_index) {
                    text = BidiFormatter.getInstance().unicodeWrap(parameter);
                }
                tokenView.setText(text);
                tokenView.setVisibility(View.VISIBLE);
            }
            container.addView(estimatedFooterView);
        }
    }

    /**
     * Splits on "<br>" into legs and each leg on single spaces, so "Buy 1 X<br>Sell 2 Y" gives
     * [[Buy, 1, X], [Sell, 2, Y]]. Null gives an empty list. An empty string gives one leg holding
     * one empty token, and doubled spaces give empty tokens.
     */
    public static List parseLegs(String legs) {
        List result = new ArrayList();
    	if (legs != null) {
    		String[] legStrings = legs.split("<br>");
            if (legStrings != null) {
            	for (String leg: legStrings) {
            		String[] tokens = leg.split(" ");
            		if (tokens != null) {
            			List params = new ArrayList(Arrays.asList(tokens));
            			result.add(params);
            		}
            	}
            }
        }
    	return result;
    }    

    @Override
    public void onRecordChanged(Record record) {
        String newLegsText = record.getLegsText();
        // rebuild only when the content is inflated and the legs text has changed
        if (legsContainer != null && !CoreUtils.equals(legsText, CoreUtils.notNull(newLegsText))) {
            legsText = newLegsText;
            // An empty parse leaves the rows and count already on screen as they were, though
            // legsText is updated.
            List legs = parseLegs(newLegsText);
            if (legs.size() > 0) {
                showLegs(legs);
            }
        }
    }

    public final void showLegs(List legs) {
        if (legs.size() > 0) {  
			if (sumText != null)
				sumText.setText(""+ legs.size());
            populateLegs(legsContainer, legs, buyColor, sellColor);        
        }
    }
    
    @Override 
    public IntFlags getRecordState() {
        return LEGS_FIELDS;
    }

    @Override
    public void bindContent(Object object) {
    	
        // Colors are read once from the host activity's theme and reused for every later redraw.
        buyColor = BaseUIUtil.getThemeColor(getHost().activity(), R.attr.buy_blue_100);
        sellColor = BaseUIUtil.getThemeColor(getHost().activity(), R.attr.common_red_100);
        sumText = (TextView) headerView.findViewById(R.id.legs_sum);
    	// The legs text is record data: the contract's live record (the screen keeps it subscribed); onRecordChanged
    	// follows its updates.
    	legsText = Control.getInstance().getRecord(getData().getConidEx()).getLegsText();
    	List legs = parseLegs(legsText);
        // Only the header count is set here; rows are drawn by onContentInflated from the stored
        // legsText.
        if (legs.size() > 0) {  
			if (sumText != null)
				sumText.setText(""+ legs.size());
        }
    }

    @Override
	public View setTitle(String text) {
		View view = super.setTitle(text);
		ViewGroup legsExtraContainer = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
		LayoutInflater inflater = LayoutInflater.from(view.getContext());
		// With a parent and no attach flag, inflate attaches the header and returns the parent, so
		// headerView is the extra container itself; findViewById on it still reaches legs_sum.
		headerView = inflater.inflate(R.layout.combo_legs_section_header, legsExtraContainer);
		return view;
	}

	@Override
    public void onContentInflated() {
        View parent = getRootView();    
        legsContainer = (LinearLayout) parent.findViewById(R.id.legs_details_description);      	  	
        
        watchListButton = (Button) parent.findViewById(R.id.legs_details_button);
        watchListButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                getHost().openLegsWatchList();
            }
        });
        
        // Draws whatever legsText holds at this point; when it is null the parsed list is empty
        // and showLegs does nothing.
        List legs = parseLegs(legsText);
        showLegs(legs);
    	
    }
}
