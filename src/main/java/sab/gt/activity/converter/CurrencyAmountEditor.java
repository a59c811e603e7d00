/*
 * Adds a cash balance row to the drop-down popup of a spinner-style amount editor. The row is
 * shown only for a non-zero balance, and tapping it fills the editor with the balance's absolute
 * amount and closes the popup.
 */
package sab.gt.activity.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.currency.CashBalance;

import sab.gt.app.R;
import app.shared.ui.component.FormattedTextView;
import app.shared.ui.editor.TwsSpinnerEditor;

public class CurrencyAmountEditor extends TwsSpinnerEditor {

    public final View balanceHolder;
    public final FormattedTextView balanceText;

    public CurrencyAmountEditor( Context context, AttributeSet attrs) {
        // Uses the spinner style attribute as the default style.
        this( context, attrs, R.attr.spinnerStyle);
    }

    public CurrencyAmountEditor( Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr,
                R.layout.currencyamounteditor_popup, R.id.listView);
        // Both views come from the popup's content view, which is inflated from the editor's popup
        // layout.
        balanceHolder = getDropDownPopup().getContentView().findViewById(R.id.balance_holder);
        balanceText = (FormattedTextView)getDropDownPopup().getContentView().findViewById(R.id.balance);
    }

    public void setBalanceFromCurrency( final CashBalance balance) {
        // Null and zero balances hide the row.
        if( balance == null || !balance.isNonZero()) {
            balanceHolder.setVisibility( View.GONE);
            return;
        }
        balanceHolder.setVisibility( View.VISIBLE);
        balanceText.setWrappedNumber( balance.getAmount(), "%s " + balance.getSymbol());
        // Each call replaces the click listener, so it always uses the latest balance.
        balanceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign is dropped, so a balance of -250.5 puts "250.5" into the editor.
                CurrencyAmountEditor.this.setSelection( Double.toString( Math.abs( balance.getAmount())));
                getDropDownPopup().dismiss();
            }
        });
    }
}
