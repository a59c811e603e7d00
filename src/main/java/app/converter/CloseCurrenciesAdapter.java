/*
 * Lists cash balances as a sectioned list. A header row with a select-all button comes first, then
 * rows for balances without a position flag, then, only if any exist, a second header with rows
 * for flagged ones. setCurrencies fills both lists, and getItemAt, getItemViewType, getItemCount
 * and positionOf all map positions with the same offsets. Only supported rows have checkboxes, and
 * getSupportedSelection filters everything else out of the base adapter's selection. A listener on
 * the shared flag image loader rebinds all rows and stays registered until unsubscribe.
 */
package app.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import app.currency.AvailableCurrenciesManager;
import app.currency.CashBalance;
import flags.FlagImageLoader;
import ixrivik.IxriVik;

import sab.gt.app.R;
import app.shared.ui.ViewHolderAdapter;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import utils.NumberUtils;

public class CloseCurrenciesAdapter extends ViewHolderAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_UNSUPPORTED_HEADER = 1;
    private static final int VIEW_TYPE_SUPPORTED_CURRENCY = 2;
    private static final int VIEW_TYPE_UNSUPPORTED_CURRENCY = 3;

    /**
     * Rows shown right after the top header, in natural sort order; setCurrencies clears and
     * refills this list in place, and the header holders read it through the adapter.
     */
    public ArrayList<CashBalance> supportedCurrencies;
    public ArrayList<CashBalance> unsupportedCurrencies;
    public final LayoutInflater inflater;
    public final IxriVik.LoaderListener listener;

    public CloseCurrenciesAdapter(Context context) {
        super(0, Integer.MAX_VALUE);
        // The loader's two arguments are ignored; any event rebinds every row.
        this.listener = (currency, value) -> onCurrencyChanged(currency, value);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        supportedCurrencies = new ArrayList<>();
        unsupportedCurrencies = new ArrayList<>();
        FlagImageLoader.getInstance().addListener(listener);
    }

    public boolean isAllSelected() {
        // With no supported balances, any non-null selection counts as all selected, since
        // containsAll of an empty list is true.
        return getSelectedItemsList() != null &&
                getSelectedItemsList().containsAll(supportedCurrencies);
    }

    public void unsubscribe() {
        // Needed when the adapter is dropped, because the singleton loader otherwise keeps this
        // adapter reachable through the listener.
        FlagImageLoader.getInstance().removeListener(listener);
    }

    @Override
    public CashBalance getItemAt(int position) {
        int index = position;
        index--; // skip header
        // Walks past each section in turn, returning null for both header rows and for positions
        // beyond the end; getItemViewType relies on this null to spot the second header.
        if (index < 0) return null; // header item
        if (index < supportedCurrencies.size())
            return supportedCurrencies.get(index);
        index -= supportedCurrencies.size();
        index--; // skip unsupported header
        if (index < 0) return null; // header item
        if (index < unsupportedCurrencies.size())
            return unsupportedCurrencies.get(index);
        return null;
    }

    @Override
    public int getItemCount() {
        // With 3 supported and 2 flagged balances, the count is 1 + 3 + 1 + 2 = 7: header 0,
        // supported rows 1 to 3, second header 4, flagged rows 5 and 6.
        int count = 1; // header
        count += supportedCurrencies.size();
        if (!unsupportedCurrencies.isEmpty())
            count++; // unsupported header
        count += unsupportedCurrencies.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return VIEW_TYPE_HEADER;
        Object item = getItemAt(position);
        // Position 0 is tested first because it also maps to null; any later null is taken as the
        // second header.
        if (item == null)
            return VIEW_TYPE_UNSUPPORTED_HEADER;
        CashBalance currency = (CashBalance) item;
        // The row type follows the balance's own position flag, the same test setCurrencies used
        // to split the lists.
        if (!currency.hasPositionFlag())
            return VIEW_TYPE_SUPPORTED_CURRENCY;
        else
            return VIEW_TYPE_UNSUPPORTED_CURRENCY;
    }

    @Override
    public int getItemPosition(Object item) {
        return positionOf((CashBalance) item);
    }

    public int positionOf(CashBalance currency) {
        int index = supportedCurrencies.indexOf(currency);
        if (index > -1)
            return index + 1;
        index = unsupportedCurrencies.indexOf(currency);
        // The + 2 covers both header rows: with 3 supported balances, the first flagged one is at
        // 3 + 2 + 0 = 5. A balance in neither list gives -1.
        if (index > -1)
            return supportedCurrencies.size() + 2 + index;
        return -1;
    }

    public List getSupportedSelection() {
        if (getSelectedItemsList() == null)
            return null;
        // Works on a copy, so the base adapter's own selection list is left as it was.
        ArrayList selection = new ArrayList(getSelectedItemsList());
        // Walks backward so that removing an element does not shift the ones still to be visited.
        for (int i = selection.size() - 1; i >= 0; i--) {
            if (selection.get(i) == null) {
                selection.remove(i);
                continue;
            }
            if (((CashBalance) selection.get(i)).hasPositionFlag())
                selection.remove(i);
        }
        return selection;
    }

    public final void onCurrencyChanged(String self, String currency) {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderAdapter.BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return new CloseCurrenciesInfoHolder(parent, inflater, this);
            case VIEW_TYPE_UNSUPPORTED_HEADER:
                return new UnsupportedCurrenciesHolder(parent, inflater, this);
            case VIEW_TYPE_SUPPORTED_CURRENCY:
                // Internal builds swap in other layouts per row type but keep the same holder
                // classes.
                return new SupportedCurrencyHolder(parent, inflater, this,
                        AllowedFeatures.isInternalBuild()
                                ? R.layout.impact_close_currency_supported_row
                                : R.layout.close_currency_supported_row);
            case VIEW_TYPE_UNSUPPORTED_CURRENCY:
                return new CurrencyRowHolder(parent, inflater, this,
                        AllowedFeatures.isInternalBuild()
                                ? R.layout.impact_close_currency_unsupported_row
                                : R.layout.close_currency_unsupported_row);
            default:
                // Only the four types returned by getItemViewType can arrive here.
                throw new IllegalArgumentException(
                        "CloseCurrenciesAdapter.onCreateViewHolder() is called with an unknown viewType = "
                                + viewType);
        }
    }

    public void refreshHeader() {
        // Rebinds only the top header, whose select-all label and visibility depend on the
        // selection and the supported list.
        notifyItemChanged(0);
    }

    public void setCurrencies(List<CashBalance> list) {
        supportedCurrencies.clear();
        unsupportedCurrencies.clear();
        for (CashBalance balance : list) {
            // Flagged and zero balances are left out of both lists.
            if (balance.isFlagged())
                continue;
            if (!balance.isNonZero())
                continue;
            if (balance.hasPositionFlag())
                unsupportedCurrencies.add(balance);
            else
                supportedCurrencies.add(balance);
        }
        Collections.sort(supportedCurrencies);
        Collections.sort(unsupportedCurrencies);
        // Flag images are requested for every balance passed in, including those skipped above.
        for (CashBalance balance : list) {
            FlagImageLoader.getInstance().requestImage(FlagImageLoader.toImageFileName(balance.getSymbol()));
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        if (isAllSelected()) {
            setSelectedItems(null);
        } else {
            // Clears the selection, then selects every supported balance; flagged balances are
            // never selected by this toggle.
            setSelectedItems(null);
            setSelectedItems(new ArrayList<Object>(supportedCurrencies));
        }
    }

    /**
     * Binds one balance row: flag, symbol, optional full name and formatted amount. It is used as
     * is for flagged rows and extended with a checkbox for supported ones.
     */
    public static class CurrencyRowHolder extends ViewHolderAdapter.BindableViewHolder {

        public ImageView flagView;
        public TextView nameView;
        public TextView fullNameView;
        public TextView balanceView;

        public CurrencyRowHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter, int layoutID) {
            super(inflater.inflate(layoutID, parent, false), adapter);
            flagView = itemView.findViewById(R.id.flag);
            nameView = itemView.findViewById(R.id.currency_name);
            fullNameView = itemView.findViewById(R.id.currency_full_name);
            balanceView = itemView.findViewById(R.id.balance);
        }

        @Override
        public void bind(Object data) {
            bindCurrency((CashBalance) data);
        }

        public void bindCurrency(CashBalance balance) {
            // The request is keyed by the flag view's hash code, and the bitmap goes straight to
            // that view.
            FlagImageLoader.getInstance().getImage(FlagImageLoader.toImageFileName(balance.getSymbol()),
                    flagView.hashCode(), flagView::setImageBitmap);
            nameView.setText(balance.getSymbol());
            // Not every row layout has a full-name view, so it may be null.
            if (fullNameView != null)
                fullNameView.setText(balance.getDisplayName());
            balanceView.setText(NumberUtils.defaultFormat.format(balance.getAmount()));
        }
    }

    /**
     * Second header: reuses the top header's layout but hides select-all and shows an explanation
     * naming the base currency.
     */
    public static class UnsupportedCurrenciesHolder extends CloseCurrenciesInfoHolder {
        public UnsupportedCurrenciesHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter) {
            super(parent, inflater, adapter);
            selectAllButton.setVisibility(View.GONE);
        }

        @Override
        public void bind(Object data) {
            bindInfo((CashBalance) data);
        }

        @Override
        public void bindInfo(CashBalance balance) {
            titleView.setText(R.string.UNSUPPORTED_CURRENCIES);

            textView.setVisibility(View.VISIBLE);
            if (AllowedFeatures.isInternalBuild()) {
                // In internal builds, the layout's text view must be a LinkTextView for this cast.
                // Clicking the link in the HTML string opens the supported-pairs FAQ.
                LinkTextView linkTextView = (LinkTextView) textView;
                linkTextView.setText(
                        BaseUIUtil.htmlToSpanned(
                                AndroidResources.getFormattedString(
                                        R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK,
                                        AvailableCurrenciesManager.INSTANCE.getBaseCurrency())),
                        TextView.BufferType.SPANNABLE);
                linkTextView.stripUnderLines();
                linkTextView.linkClickCallback(UnsupportedCurrenciesHolder::openSupportedPairsHelp,
                        true);
            } else {
                textView.setText(
                        AndroidResources.getFormattedString(
                                R.string.UNSUPPORTED_CURRENCIES_INFO,
                                AvailableCurrenciesManager.INSTANCE.getBaseCurrency()));
            }
        }

        public static void openSupportedPairsHelp() {
            LinksUtils.openFaqByIndex("fxconv_pairs",
                    R.string.FX_CONV_SUPPORTED_PAIRS);
        }
    }

    /**
     * Top header: a title, a text view hidden on bind and an optional select-all button that
     * toggles the adapter's selection.
     */
    public static class CloseCurrenciesInfoHolder extends ViewHolderAdapter.BindableViewHolder {

        public TextView titleView;
        public TextView textView;
        public TextView selectAllButton;
        public CloseCurrenciesAdapter adapter;

        public CloseCurrenciesInfoHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter) {
            super(inflater.inflate(AllowedFeatures.isInternalBuild()
                            ? R.layout.impact_close_currency_info_row
                            : R.layout.close_currency_info_row, parent, false), adapter);
            titleView = itemView.findViewById(R.id.title);
            textView = itemView.findViewById(R.id.text);
            this.adapter = adapter;
            selectAllButton = itemView.findViewById(R.id.select_all_btn);
            // The button may be absent from the layout, so every use of it sits behind a null
            // check or on a path that only exists when it was found.
            if (selectAllButton != null)
                selectAllButton.setOnClickListener(v -> onSelectAllClick(adapter, v));
        }

        @Override
        public void bind(Object data) {
            bindInfo((CashBalance) data);
        }

        public final void onSelectAllClick(CloseCurrenciesAdapter adapter, View view) {
            adapter.toggleSelectAll();
            // The label is set right after the toggle, so it matches the new selection.
            updateSelectAllLabel();
        }

        public void bindInfo(CashBalance balance) {
            if (AllowedFeatures.isInternalBuild())
                titleView.setText(AndroidResources.getFormattedString(R.string.IMPACT_SELECT_CURRENCIES,
                        AvailableCurrenciesManager.INSTANCE.getBaseCurrency()));
            else
                titleView.setText(R.string.SELECT_CURRENCIES);
            textView.setVisibility(View.GONE);
            if (selectAllButton != null) {
                // Select-all is hidden when there are no supported balances to pick.
                selectAllButton.setVisibility(adapter.supportedCurrencies.isEmpty()
                        ? View.GONE : View.VISIBLE);
                updateSelectAllLabel();
            }
        }

        public void updateSelectAllLabel() {
            selectAllButton.setText(adapter.isAllSelected()
                    ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
        }
    }

    /**
     * Supported row with a checkbox that follows the row's selection.
     */
    public static class SupportedCurrencyHolder extends CurrencyRowHolder {

        public CheckBox checkBox;

        public SupportedCurrencyHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter, int layoutID) {
            super(parent, inflater, adapter, layoutID);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void setSelectedState(boolean selected) {
            super.setSelectedState(selected);
            // The base class applies the selected state first; the checkbox then shows the same
            // value.
            checkBox.setChecked(selected);
        }

        @Override
        public void bind(Object data) {
            bindCurrency((CashBalance) data);
        }

        @Override
        public void bindCurrency(CashBalance balance) {
            super.bindCurrency(balance);
            // On each bind, the checkbox is taken from the row view's activated state, so a
            // rebound row keeps showing its current selection.
            checkBox.setChecked(itemView.isActivated());
        }
    }
}
