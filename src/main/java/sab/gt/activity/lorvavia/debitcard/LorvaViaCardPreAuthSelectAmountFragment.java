/*
 * A screen where the user picks a merchant, types a whole-number amount and chooses a currency for
 * a pre-authorization. The merchant list arrives through setMerchants, possibly before the view
 * exists. initMerchantPanel runs both from there and at the end of onCreateViewGuarded, so
 * whichever comes last fills the panel. The merchants and the selected position survive recreation
 * through the saved-state bundle. Pressing the action button parses the amount and hands merchant,
 * amount and currency to the registered AmountSelectionListener.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.material.textfield.TextInputLayout;

import contract.Currency;

import java.util.ArrayList;

import app.cards.MerchantInfo;
import app.compat.AndroidResources;
import app.key.KeyLabel;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class LorvaViaCardPreAuthSelectAmountFragment extends
						    LorvaViaBaseFragment {
    /**
     * Receives the user's choice when the action button is pressed. A missing or unparsable amount
     * is reported as 0.
     */
    public static interface AmountSelectionListener {

	public void onAmountSelected( MerchantInfo merchant, int amount, String currency );
    }

    private static final String MERCHANTS = "merchants";
    private static final String MERCHANT_POSITION_SELECTED = "merchantPositionSelected";
    private static final String TITLE = "title";
    
    /**
     * Sets the order of the currency spinner, so USD at index 0 is the initial selection.
     */
    public static final Currency [] CURRENCIES = new Currency [] {
	Currency.USD,
	Currency.EUR,
	Currency.AUD,
	Currency.CAD,
	Currency.CHF,
	Currency.CNH,
	Currency.CZK,
	Currency.DKK,
	Currency.GBP,
	Currency.ILS,
	Currency.INR,
	Currency.JPY,
	Currency.HKD,
	Currency.HUF,
	Currency.MXN,
	Currency.NOK,
	Currency.NZD,
	Currency.RUB,
	Currency.SEK,
	Currency.SGD,            	
    };
    
    /**
     * Stays null until setMerchants is called or a saved state restores it. While it is null, the
     * panel shows its first child and the action button is disabled.
     */
    private ArrayList<MerchantInfo> m_merchants;
    private ViewSwitcher m_merchantPanel;
    private Spinner m_merchantSpinner;
    /**
     * Set to -1 on a fresh start. It is updated from the spinner's item-selected callback and
     * carried through saved state.
     */
    private int m_merchantPositionSelected;
    private TextInputLayout m_amountIL;
    private Spinner m_currencySpinner;
    private View m_actionBtn;
    private View m_descriptionPanel;
    private TextView m_infoTV;
    private AmountSelectionListener m_listener;
    
    public static LorvaViaCardPreAuthSelectAmountFragment createFragment( String title ) {
	LorvaViaCardPreAuthSelectAmountFragment f;
	
	f = new LorvaViaCardPreAuthSelectAmountFragment();
	Bundle args = new Bundle();
	args.putString( TITLE, title );
	f.setArguments(args);
	return f;
    }
            	    
    @Override
    public int getSoftInputMode() {
    	
	return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
    
    @Override
    public int getTitleTextResId() {
		    	    
	return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZE;
    }

    /**
     * Does nothing until the view exists, because the view fields are only assigned in
     * onCreateViewGuarded. Child 0 is shown while merchants are unknown and child 1 once a list is
     * present.
     */
    private void initMerchantPanel() {
	if (null != getView()) {
	    if (null == m_merchants) {
		m_descriptionPanel.setVisibility(View.GONE);
		m_merchantPanel.setDisplayedChild(0);
		m_actionBtn.setEnabled(false);
	    }
	    else {
		m_descriptionPanel.setVisibility(View.VISIBLE);
		m_merchantPanel.setDisplayedChild(1);
		initMerchantSpinner();
		m_actionBtn.setEnabled(true);
	    }
	}
    }
    
    /**
     * Called only when m_merchants is non-null, because the adapter constructor reads its size.
     */
    private void initMerchantSpinner() {
	MerchantSpinnerAdapter adapter;
	
	adapter = new MerchantSpinnerAdapter( getContext(), m_merchants );
	m_merchantSpinner.setAdapter(adapter);
	m_merchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		MerchantInfo mi;
		
		m_merchantPositionSelected = position;
		mi = (MerchantInfo) parent.getSelectedItem();
		// Renamed merchants get the standard text with only the expiration. Others get the
		// merchant-specific text with display name and expiration.
		if (mi.isRenamed()) {
		    m_infoTV.setText(AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_SELECTAMOUNT_INFO_STANDARD, mi.getExpiration()));
		}
		else
		    m_infoTV.setText(AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_SELECTAMOUNT_INFO_MERCHANT, mi.getDisplayName(), mi.getExpiration()));
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
    	    
	});
    }
    
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
	
	super.onCreateGuarded(savedInstanceState);
	// A fresh start has no merchants yet, and the selection is marked as none with -1.
	if ( savedInstanceState == null )
	    m_merchantPositionSelected = -1;
	else {
	    m_merchants = savedInstanceState.getParcelableArrayList(MERCHANTS);
	    m_merchantPositionSelected = savedInstanceState.getInt( MERCHANT_POSITION_SELECTED );
	}
    }
    
    @Override
    public final View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View v = inflater.inflate(R.layout.lorvavia_card_preauth_selectamount_fragment, container, false);
	TextView tv = (TextView) v.findViewById( R.id.titleTextView );
	tv.setText( getArguments() .getString( TITLE ) );
		
	m_descriptionPanel = v.findViewById( R.id.descriptionPanel );
	m_infoTV = (TextView) m_descriptionPanel.findViewById(R.id.descriptionTextView );
	m_merchantPanel = v.findViewById(R.id.merchantPanel);
	m_merchantSpinner = (Spinner) m_merchantPanel.findViewById(R.id.merchantSpinner);
	m_amountIL = v.findViewById( R.id.amountHolder );
	// Any edit clears the error shown by setAmountValidity, so a stale error never outlives the
	// text that caused it.
	m_amountIL.getEditText().addTextChangedListener(new SimpleTextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		setEditTextErrorState(m_amountIL, LorvaViaLabel.NONE);
	    }
        });
	m_currencySpinner = (Spinner) v.findViewById(R.id.currencySpinner);
	ArrayAdapter<Currency> currencyAdapter = new ArrayAdapter<Currency>( getContext(),
						  R.layout.support_simple_spinner_dropdown_item,
						  CURRENCIES );
	m_currencySpinner.setAdapter(currencyAdapter);
	
	// Hides the soft keyboard when a touch starts. Returning false leaves the touch unconsumed, so
	// the spinner still opens.
	m_merchantSpinner.setOnTouchListener(new View.OnTouchListener() {
	    
	    @Override
		public boolean onTouch(View v, MotionEvent event) {
			
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    BaseUIUtil.hideKeyboardForView(v);
		}
		return false;
	    }
	});		
	    
	m_currencySpinner.setOnTouchListener(new View.OnTouchListener() {
	    
	    @Override
		public boolean onTouch(View v, MotionEvent event) {
			
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    BaseUIUtil.hideKeyboardForView(v);
		}
		return false;
	    }
	});		
	    
	
	m_actionBtn = v.findViewById( R.id.actionButton );
	m_actionBtn.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		
		onNextClicked();
	    }
	});
	// Must come after every view field is assigned. This applies merchants that were set or
	// restored before the view existed.
	initMerchantPanel();
	return v;
    }
    
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
	
	// The merchant list and selected position are written before the base class saves its own
	// state. onCreateGuarded reads them back.
	outState.putParcelableArrayList(MERCHANTS, m_merchants );
	outState.putInt( MERCHANT_POSITION_SELECTED, m_merchantPositionSelected );
	super.onSaveInstanceGuarded(outState);
    }

    /**
     * Shows the given label as the amount field's error. The next edit clears it.
     */
    public void setAmountValidity( KeyLabel keyLabel ) {
	
	setEditTextErrorState(m_amountIL, keyLabel);
    }
    
    /**
     * Safe to call before the view exists, because initMerchantPanel skips the UI work and
     * onCreateViewGuarded repeats it.
     */
    public void setMerchants( ArrayList<MerchantInfo> merchants ) {
	m_merchants = merchants;
	initMerchantPanel();
    }
    
    /**
     * With no listener registered, a press does nothing. An empty field gives 0, "250" gives 250,
     * and "12a" or a value above 2147483647 throws inside parseInt, which logs a warning and gives
     * 0.
     */
    private void onNextClicked() {
	MerchantInfo mi;
	int amount;
	
	if (null != m_listener) {
	    String currency;
	    String string;
	    
	    mi = (MerchantInfo) m_merchantSpinner.getSelectedItem();
	    // The currency is passed as its toString form, the same text the ArrayAdapter shows.
	    currency = m_currencySpinner.getSelectedItem().toString();
	    string = m_amountIL.getEditText().getText().toString();
	    if ( !string.isEmpty() ) {
		try {
		    amount = Integer.parseInt(string);
		}
		catch ( NumberFormatException e ) {
		    MessageUtils.logWarning("Unexpected input text arrived for amount at IB Key/Debit Card/Pre-Auth/Select Amount" +
			    		" screen. text=" + string );
		    amount = 0;
		}
	    }
	    else
		amount = 0;
	    m_listener.onAmountSelected( mi, amount, currency );
	}	
    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    public void setOnLorvaViaCardPreAuthSelectAmountFragmentListener( AmountSelectionListener listener ) {
	
	m_listener = listener;
    }
    
    /**
     * Adapts the merchant list for the spinner. The closed spinner shows only the name, while the
     * dropdown rows show name and expiration plus a separator at the point where renamed and
     * not-renamed merchants meet.
     */
    public static class MerchantSpinnerAdapter extends BaseAdapter {
    public static class ItemViewHolder {
    	public TextView nameTextView;
    }
    public static class DropDownViewHolder extends ItemViewHolder {
    	public View separatorView;
    	public TextView periodTextView;
    }

	public final LayoutInflater inflater;
        public final ArrayList merchants;
        /**
         * Index of the row whose separator is visible, or -1 when there is none.
         */
        public int separatorPosition;
    
	public MerchantSpinnerAdapter( Context ctx, ArrayList merchants) {
	    
	    this.inflater = LayoutInflater.from(ctx);
    	    this.merchants = merchants;
    	    this.separatorPosition = -1; 
    	    // A list of fewer than two merchants cannot contain a boundary, so separatorPosition
    	    // stays -1.
    	    if ( merchants.size() >= 2 ) {
	
    		for ( int i = 1; i < this.merchants.size(); i++ ) {
    		    MerchantInfo mi = (MerchantInfo) this.merchants.get( i - 1 );
    		    int j = i;
    		    MerchantInfo mi2 = (MerchantInfo) this.merchants.get( j );
    		    
		    // Only the first change of isRenamed between neighbours counts. For flags false,
		    // false, true, the check at i=2 differs and separatorPosition becomes 1.
		    if ( mi.isRenamed() != mi2.isRenamed() ) {
	    		this.separatorPosition = i - 1;
	    		break;
		    }
		}
    	    }
	}
	
	@Override
	public int getCount() {
    
    	    return merchants.size();
	}
    
	@Override
	public Object getItem(int position) {
    
    	    return merchants.get(position);
	}
    
	@Override
	public long getItemId(int position) {
     
    	    return position;
	}
    
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	    MerchantInfo mi;
    	    DropDownViewHolder h;
    	
	    mi = (MerchantInfo) merchants.get(position);
	    // A new row is inflated only when there is no recycled view. A recycled view already
	    // carries its holder in the tag, which saves the findViewById lookups.
	    if (convertView == null) {
        		
    		convertView = inflater.inflate(R.layout.merchant_spinner_dropdown_item, parent, false);
    		h = new DropDownViewHolder();
    		h.separatorView = convertView.findViewById( R.id.separator );
    		h.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
    		h.periodTextView = (TextView) convertView.findViewById(R.id.periodTextView);
    		convertView.setTag(h);
	    }
	    else
		h = (DropDownViewHolder) convertView.getTag();
	    // Visibility is set on every bind, because a recycled row may still show a separator from
	    // an earlier position.
	    h.separatorView.setVisibility(position == separatorPosition ? View.VISIBLE : View.GONE );
	    h.nameTextView.setText(mi.getDisplayName());
	    h.periodTextView.setText(mi.getExpiration());
    
	    return convertView;
	}
	
	/**
	 * The closed spinner view uses a separate layout and a holder that has only the name field.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	    ItemViewHolder h;
    	    MerchantInfo mi;
    	
    	    mi = (MerchantInfo) merchants.get(position);
	    if (convertView == null) {
        		
	    	convertView = inflater.inflate(R.layout.simple_spinner_dropdown_item_unified, parent, false);
    		h = new ItemViewHolder();
	    	h.nameTextView = (TextView) convertView.findViewById(android.R.id.text1);
    		convertView.setTag(h);
	    }
	    else
	    	h = (ItemViewHolder) convertView.getTag();
	    h.nameTextView.setText(mi.getDisplayName());
	    return convertView;
	}
    }
}
