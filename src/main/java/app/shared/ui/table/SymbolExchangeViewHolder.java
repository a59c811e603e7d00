/*
 * Base holder for cells that show a symbol and an exchange label. The constructor finds both text
 * views in the view or its ancestors, then sets their descriptions and adjustable text size.
 * Either view may be missing, so each setter does nothing when its view is null.
 */
package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;
import res.ViewIds;

public abstract class SymbolExchangeViewHolder extends ColumnBase {

    public final TextView symbolView;
    public final TextView exchangeView;
    /**
     * The symbol view's text size read before the adjustable parameters are applied; stays 0 when
     * there is no symbol view.
     */
    public float textSize;

    public SymbolExchangeViewHolder(View view) {
        this(view, ViewIds.symbol_text, ViewIds.exchange_text);
    }
    public SymbolExchangeViewHolder(View view, int symbolTextViewId, int exchangeTextViewId) {
        super(view);
        symbolView = (TextView) BaseUIUtil.findViewInAncestors(view, symbolTextViewId);
        if (symbolView != null) {
            BaseUIUtil.setDescriptionByMode(symbolView, null, "SYMBOL");
            textSize = symbolView.getTextSize();
            AdjustableTextView.setAdjustableTextParams(view, textSize, symbolView);
        }
        exchangeView = (TextView) BaseUIUtil.findViewInAncestors(view, exchangeTextViewId);
        if (exchangeView != null) {
            BaseUIUtil.setDescriptionByMode(exchangeView, null, "EXCHANGE");
            AdjustableTextView.setAdjustableTextParams(view, exchangeView.getTextSize(), exchangeView);
        }
    }

    public void setExchangeText(CharSequence value) {
        if (exchangeView != null) {
            exchangeView.setText(value);
        }
    }

    public void setExchangeVisibility(int visibility) {
        if (exchangeView != null) {
            exchangeView.setVisibility(visibility);
        }
    }

    public void setSymbolText(CharSequence value) {
        if (symbolView != null) {
            // The symbol passes through bidiWrapDefault, unlike the exchange text, which is set as
            // given.
            symbolView.setText(BaseUIUtil.bidiWrapDefault(value));
        }
    }

    public void setSymbolColor(int color){
        if (symbolView != null) {
            symbolView.setTextColor(color);
        }
    }

    public TextView getSymbolView() {
        return symbolView;
    }
}
