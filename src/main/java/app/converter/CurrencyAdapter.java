/*
 * Backs a currency spinner: position 0 is a fixed, disabled header row, and positions 1 to n are
 * balances in currencyOrder. Dropdown rows show flag, symbol and balance, and each balance column
 * gets at least the width of the longest formatted amount so numbers line up. The closed spinner
 * reuses the dropdown row with the balance hidden. A listener on the shared flag image loader
 * rebinds the list when images arrive and stays registered until unsubscribe is called.
 */
package app.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.currency.CashBalance;
import flags.FlagImageLoader;
import ixrivik.IxriVik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import sab.gt.app.R;
import app.shared.ui.component.FormattedTextView;
import utils.NumberUtils;

public class CurrencyAdapter extends BaseAdapter {

    public final LayoutInflater inflater;
    public ArrayList<CashBalance> currencies;
    public final IxriVik.LoaderListener listener;
    /**
     * Longest formatted amount by character count, rebuilt in setCurrencies and measured by each
     * row holder to size its balance column.
     */
    public String maxAmountText;
    /**
     * Flagged balances first, then non-zero balances, then zero ones, each group by symbol. When
     * both are flagged, they are ordered by symbol.
     */
    public static final Comparator currencyOrder = new Comparator() {
        public int compareCurrencies(CashBalance left, CashBalance right) {
            if (left.isFlagged() && right.isFlagged())
                return left.getSymbol().compareTo(right.getSymbol());
            if (left.isFlagged() || right.isFlagged())
                return left.isFlagged() ? -1 : 1;
            if (left.isNonZero() && right.isNonZero())
                return left.getSymbol().compareTo(right.getSymbol());
            if (left.isNonZero())
                return -1;
            if (right.isNonZero())
                return 1;
            return left.getSymbol().compareTo(right.getSymbol());
        }

        @Override
        public int compare(Object first, Object second) {
            // Raw comparator: any element that is not a CashBalance fails the cast with a
            // ClassCastException.
            return compareCurrencies((CashBalance) first, (CashBalance) second);
        }
    };

    public final int itemGap;

    public CurrencyAdapter(Context context) {
        // The loader's arguments are ignored; any event rebinds all rows.
        this.listener = (currency, value) -> onRatesChanged(currency, value);
        this.inflater = LayoutInflater.from(context);
        this.currencies = new ArrayList<>();
        this.itemGap = AndroidResources.getDimensionPixels(R.dimen.general_small_gap);
        FlagImageLoader.getInstance().addListener(this.listener);
    }

    public void unsubscribe() {
        FlagImageLoader.getInstance().removeListener(listener);
    }

    public int positionOf(CashBalance cashBalance) {
        // The + 1 skips the header, so a balance that is not in the list yields 0, the header's
        // position.
        return currencies.indexOf(cashBalance) + 1;
    }

    public final void onRatesChanged(String self, String date) {
        notifyDataSetChanged();
    }

    public void setCurrencies(Collection<CashBalance> currencies) {
        // The given collection is copied, so later changes to it do not reach the adapter.
        this.currencies = new ArrayList<>(currencies);
        Collections.sort(this.currencies, currencyOrder);
        maxAmountText = "";
        for (CashBalance currency : this.currencies) {
            String amountText = NumberUtils.defaultFormat.format(currency.getAmount());
            // Only a strictly longer text replaces the current one, so among equal lengths the
            // first in sort order is kept.
            maxAmountText = amountText.length() > maxAmountText.length() ? amountText : maxAmountText;
            FlagImageLoader.getInstance().preload(FlagImageLoader.toPngName(currency.getSymbol()));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currencies.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position > 0 ? currencies.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = getDropDownView(position, convertView, parent);
        // The closed spinner shows no balance, only flag and symbol.
        convertView.findViewById(R.id.balance).setVisibility(View.GONE);
        TextView title = convertView.findViewById(R.id.title);
        if (title != null) {
            // An invisible "A" makes the title take up one line of text while showing nothing.
            title.setText("A");
            title.setVisibility(View.INVISIBLE);
        } else {
            // Layouts without a title get itemGap as top and bottom padding instead.
            convertView.setPadding(convertView.getPaddingStart(),
                    itemGap, convertView.getPaddingEnd(), itemGap);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0)
            return inflater.inflate(R.layout.currency_adapter_dropdown_header_item, parent, false);
        CurrencyDropDownHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (CurrencyDropDownHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.currency_adapter_dropdown_item, parent, false);
            holder = new CurrencyDropDownHolder(convertView);
            convertView.setTag(holder);
        }
        // Applied on every bind, so recycled rows are also widened for the current longest amount.
        holder.updateMinWidth(maxAmountText);
        holder.bind(currencies.get(position - 1));
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Keeps the header row from being chosen.
        return position != 0;
    }

    public static class CurrencyDropDownHolder {
        public ImageView flagView;
        public TextView nameView;
        public FormattedTextView balanceView;

        public CurrencyDropDownHolder(View itemView) {
            flagView = itemView.findViewById(R.id.flag);
            nameView = itemView.findViewById(R.id.currency_name);
            balanceView = itemView.findViewById(R.id.balance);
        }

        public void bind(CashBalance balance) {
            if (balance != null) {
                String currency = balance.getSymbol();
                FlagImageLoader.getInstance().getImage(FlagImageLoader.toPngName(currency),
                        flagView.hashCode(), flagView::setImageBitmap);
                nameView.setText(currency);
                // Zero balances show no number.
                balanceView.setNumber(balance.isNonZero() ? balance.getAmount() : null);
            } else {
                flagView.setVisibility(View.GONE);
                nameView.setText("");
                balanceView.setNumber(null);
            }
        }

        public void updateMinWidth(String maxAmountText) {
            int textWidth = (int) balanceView.getPaint().measureText(maxAmountText);
            int padding = balanceView.getPaddingStart() + balanceView.getPaddingEnd();
            int width = textWidth + padding;
            // The minimum width only grows, so a recycled row keeps the widest value it has seen,
            // even after the list changes to shorter amounts.
            if (width > balanceView.getMinimumWidth())
                balanceView.setMinimumWidth(width);
        }
    }
}
