/*
 * Callbacks for a contract search and selection flow. They report search results, loading, errors,
 * clearing and dismissal, deliver either one chosen contract or several selected contracts as
 * ContractSelectedParcelable, and carry watchlist add requests.
 */
package app.contract.state;

import contract.ContractSelector;

import java.util.List;

public interface ContractSelectorCallbacks {
  void onSearchResults(String symbol, String errorCode, List items, List sources, String errorString);
  void onSearchSymbol(String symbol, String exchange);
  void onLoading();
  void onAddToWatchlist(List list, ContractSelector.QuickAddToWatchlist watchlist);
  void onError(String message);
  void onClear();
  void onContractChosen(ContractSelectedParcelable parcel);
  void onContractsSelected(ContractSelectedParcelable[] parcels);
  void onQuickAddToWatchlist(ContractSelector.QuickAddToWatchlist watchlist);
  void onDismiss();
}
