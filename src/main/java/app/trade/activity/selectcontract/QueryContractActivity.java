package app.trade.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.compat.AndroidResources;
import app.contract2.BaseOrder;
import app.contract2.ContractSearchResult;
import app.contract2.OptionChain;
import app.contract2.SecType;
import app.watchlist.QuotePersistentItem;
import contract.ContractDetails;
import contract.ContractMessage;
import contract.ContractSelector;
import control.Record;
import sab.gt.app.R;
import sab.gt.impact.quotes.ImpactQuotesUtils;

/**
 * The classic contract search screen (ImpactQueryContractActivity is the impact one): a symbol field,
 * the type-ahead results in a SelectContractAdapter, and the recent quotes (QuoteListContainerFragment)
 * while nothing is typed. Local search rows return the typed symbol to the calling screen.
 */
public class QueryContractActivity extends BaseQueryContractActivity {

    private EditText m_editor;
    private RecyclerView m_resultList;
    private View m_loading;
    private View m_noResults;
    private View m_recentsContainer;
    private SelectContractAdapter m_adapter;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.impact_search);
        m_editor = findViewById(R.id.EditTextContractSelect);
        m_resultList = findViewById(R.id.type_ahead_result_list);
        m_loading = findViewById(R.id.type_ahead_loading);
        m_noResults = findViewById(R.id.type_ahead_no_results);
        m_recentsContainer = findViewById(R.id.instrumentSuggestionsContainer);
        String localSearchText = getIntent().getStringExtra("sab.gt.selectcontract.local_search_text");
        m_adapter = new SelectContractAdapter(this, localSearchText, localSearchText != null,
                AndroidResources.getString(R.string.QUOTES_MSG_1), !getReturnOnExit(), false,
                () -> getSubscription().setExactMatch(true), null);
        m_resultList.setLayoutManager(new LinearLayoutManager(this));
        m_resultList.setAdapter(m_adapter);
        // The views are bound before the base setup, which calls editor() and the state hooks.
        super.onCreateGuarded(savedInstanceState);

        QuoteListContainerFragment recents = new QuoteListContainerFragment();
        recents.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        getSupportFragmentManager().beginTransaction().replace(R.id.instrumentSuggestionsContainer, recents).commit();
        setScreenState(QueryContractSubscription.ScreenState.RECENT_SEARCH);
        m_editor.requestFocus();
    }

    @Override
    public EditText editor() {
        return m_editor;
    }

    @Override
    public void setTypeAheadLoading(boolean loading) {
        m_loading.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            m_resultList.setVisibility(View.VISIBLE);
            m_noResults.setVisibility(View.GONE);
        }
    }

    @Override
    public void setScreenStateInt(QueryContractSubscription.ScreenState state) {
        if (state == screenState()) {
            return;
        }
        if (state == QueryContractSubscription.ScreenState.RECENT_SEARCH) {
            setTypeAheadLoading(false);
            m_resultList.setVisibility(View.GONE);
            m_noResults.setVisibility(View.GONE);
            m_recentsContainer.setVisibility(View.VISIBLE);
        } else if (state == QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH) {
            boolean empty = m_adapter.getItemCount() == 0 && m_loading.getVisibility() == View.GONE;
            m_resultList.setVisibility(empty ? View.GONE : View.VISIBLE);
            m_noResults.setVisibility(empty ? View.VISIBLE : View.GONE);
            m_recentsContainer.setVisibility(View.GONE);
        } else {
            logger().warning("Unsupported screen state " + state);
        }
    }

    @Override
    public void checkEmptyList() {
        if (screenState() == QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH && m_adapter.getItemCount() == 0) {
            showMessage(AndroidResources.getString(R.string.QUOTES_MSG_1));
        }
    }

    /** Clearing the field brings the recent quotes back; typed text goes through the type-ahead search. */
    @Override
    public void toggleVisibilities(Editable editable) {
        if (editable == null || editable.length() == 0) {
            setScreenState(QueryContractSubscription.ScreenState.RECENT_SEARCH);
        }
    }

    /** Enter in the field: a full (traditional) search for the symbol typed. */
    @Override
    public void executeSearch() {
        String text = m_editor.getText().toString().trim();
        if (!text.isEmpty()) {
            query(text, ContractMessage.SearchBy.SYMBOL, null, ContractMessage.SearchType.TRADITIONAL);
        }
    }

    @Override
    public SecType requiredDerivativeSecType() {
        return SecType.fromCode(requiredDerivativeString());
    }

    @Override
    public String requiredDerivativeString() {
        return getIntent().getStringExtra("sab.gt.selectcontract.required_derivative_sec_type");
    }

    @Override
    public void typeAheadLoaded(List<BaseOrder> baseOrders, List<ContractSearchResult.ResultNote> resultNotes,
                                Map<String, List<BaseOrder>> searchIds) {
        List<OptionChain> chains = new ArrayList<>();
        if (baseOrders != null) {
            for (BaseOrder order : baseOrders) {
                chains.add((OptionChain) order);
            }
        }
        m_adapter.setItems(filterDerivatives(chains));
        m_adapter.notifyDataSetChanged();
        boolean empty = m_adapter.getItemCount() == 0;
        m_resultList.setVisibility(empty ? View.GONE : View.VISIBLE);
        m_noResults.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void typeAheadFailed(ContractMessage.SearchType currentSearchType) {
        runOnUiThread(() -> {
            m_resultList.setVisibility(View.GONE);
            m_noResults.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void makeSnackbar(String info) {
        Snackbar.make(contentView(), info, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> quotes, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        ImpactQuotesUtils.addAllToWatchlist(quotes, quickAddToWatchlist, LocalBroadcastManager.getInstance(this));
    }

    /** A contract chosen from its section row (bonds, suspended and event contracts): searched and chosen as the derivative rows are. */
    public void sectionSelected(OptionChain chain, ContractDetails contract, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        onDerivativeClicked(chain, contract, quickAddToWatchlist);
    }

    /** A local search row: the calling screen searches its own list for the symbol. */
    public void exitActivityForLocalSearch(String symbol) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("sab.gt.selectcontract.local_search_text", symbol));
        finish();
    }

    public void exitActivityForLocalSearchByConidEx(String conidEx) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("sab.gt.activity.conidExchange", conidEx));
        finish();
    }

    /** A recent quote tapped: its symbol goes into the search field (which starts the type-ahead search). */
    public void searchForContract(Record record) {
        String symbol = record.underlying();
        if (symbol != null) {
            m_editor.setText(symbol);
            m_editor.setSelection(symbol.length());
        }
    }
}
