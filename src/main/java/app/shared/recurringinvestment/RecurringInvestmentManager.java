/*
 * Loads recurring investments from a remote API, keeps them per account in a concurrent list, and
 * answers queries by current account and contract ID. Static helpers build SSO requests that open
 * the recurring-investment page in a browser. On login the data is cleared, and refreshAccounts
 * asks which allocation accounts are eligible, storing those as pending accounts in the allocation
 * holder. loadAccountsIfNeeded then fetches investments for the preferred or pending accounts.
 * Both paths go through loadAccounts, whose loading flag lets only one request run at a time.
 */
package app.shared.recurringinvestment;

import account.AllocationDataHolder;
import account.Account;
import account.RecurringInvestmentAccountListener;

import android.content.Context;

import app.config.AppServices;
import app.shared.web.ImpactRemoteApi;

import control.Control;

import res.StringIds2;

import app.compat.AndroidResources;

import sso.AssoAuthenticator;

import ssoserver.SsoAction;

import text.CoreUtils;
import text.HttpError;
import text.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseLogger;
import utils.DateFormats;
import utils.ListenerList;
import utils.MessageUtils;
import utils.StringCallback;

public class RecurringInvestmentManager {

  // Static Stuff! Tons of static stuff...
  public static void sendForCurrentAccount(Context context, int conId) {
    // Passes the current account's number, which is null when Control reports no current account,
    // straight to sendConIdRequest.
    sendConIdRequest(context, conId, getCurrentAccountNumber());
  }

  /**
   * Builds a request for the account, adds the contract ID as the conId parameter, and opens it in
   * the SSO browser.
   */
  public static void sendConIdRequest(Context context, int conId, String accountNumber) {
    SsoAction baseRequest = newRequestFor(accountNumber);
    baseRequest.getParams().put("conId", String.valueOf(conId));
    AssoAuthenticator.openSsoBrowser(context, baseRequest);

  }

  /**
   * Works the same way as sendConIdRequest, but identifies the target by its recurringInvestmentId
   * instead of a contract ID.
   */
  public static void sendRecurringInvestmentRequest(Context context, int investmentId, String accountNumber) {
    SsoAction baseRequest = newRequestFor(accountNumber);
    baseRequest.getParams().put("recurringInvestmentId", String.valueOf(investmentId));
    AssoAuthenticator.openSsoBrowser(context, baseRequest);
  }

  /**
   * Returns null when there is no investment or no date; otherwise it inserts the short-format
   * date into the next_maturity_date_format string resource.
   */
  public static String formatNextMaturityDate(final RecurringInvestment investment) {
    final String  investmentDate = investment == null || investment.getNextMaturityDate() == null ? null :
        AndroidResources.getFormattedString(StringIds2.next_maturity_date_format , DateFormats.shortDateFormat.format(investment.getNextMaturityDate()));
    return investmentDate;
   }

  // When set, accounts count as eligible regardless of the allocation data
  public static final AtomicBoolean bypassEligibility = new AtomicBoolean(false);

  // When set, returned as the investment count instead of the computed one
  public static Integer countCashe = null;

  public static SsoAction getBaseRequest() {
    return SsoAction.RECURR_INV.copy();
  }

  /**
   * All the send methods build their request here, starting from the base action and then
   * attaching the account ID.
   */
  public static SsoAction newRequestFor(String accountNumber) {
    SsoAction baseRequest = getBaseRequest();
    return baseRequest.withAccountId(accountNumber);
  }

  /**
   * Created on first use by getInstance. Because the field is public and assignable, getInstance
   * returns whatever is stored here.
   */
  public static RecurringInvestmentManager instance;

  /**
   * Also reports true for the whole time a load is running, because loadAccounts empties accounts
   * before it sends its request.
   */
  public boolean isLoadingOrEmpty() {
    return isLoading() || accounts.isEmpty();
  }

  /**
   * Emptied at the start of each loadAccounts call and filled per account by loadAccountsIfNeeded.
   * The copy-on-write list lets readers iterate while a callback adds results.
   */
  public final CopyOnWriteArrayList<RecurringInvAccount> accounts = new CopyOnWriteArrayList<>();
  /**
   * Set while a loadAccounts request is in flight and reset in both response paths.
   */
  public final AtomicBoolean loading = new AtomicBoolean(false);
  /**
   * Plays the same role as loading, but for fetchInvestmentId.
   */
  public final AtomicBoolean loadingId = new AtomicBoolean(false);
  /**
   * Holds RecurringInvestmentAccountListener instances, which are cast back when notified;
   * listeners below holds RecurringInvestmentListener instances in the same way.
   */
  public final ListenerList accountListeners = new ListenerList();
  public final ListenerList listeners = new ListenerList();
  public final Logger logger = new BaseLogger("RecurringInvestmentManager");

  public final Logger getLogger() {
    return logger;
  }

  /**
   * Creates the shared instance on the first call and returns that same instance afterwards.
   */
  public static RecurringInvestmentManager getInstance() {
    if (instance == null) {
      instance = new RecurringInvestmentManager();
    }
    return instance;
  }

  /**
   * Sums the investments of every loaded account, for example 3 and 2 give 5. A non-null
   * countCashe overrides that sum.
   */
  public int getRecurringInvestmentCount() {
    if (countCashe != null) {
      return countCashe;
    }
    int counter = 0;
    for (RecurringInvAccount account : accounts) {
      counter += account.getInvestments().size();
    }
    return counter;
  }

  public void refreshAccounts(Context context) {
  // When a preferred account, pending accounts or the bypass already exist, nothing is requested.
  if (hasAccounts()) {
      return;
    }

    List<String> allocationAccounts = AllocationDataHolder.getAllocations(2L)
        .stream().map(Account::getAccountNumber)
        .collect(Collectors.toList());

    // Sends the numbers of the allocation accounts; the answer is used only to decide which
    // accounts become pending.
    loadAccounts(context, allocationAccounts, new StringCallback<List<RecurringInvAccount>>() {
      @Override
      public void onResult(List<RecurringInvAccount> accounts) {
        // The accounts parameter shadows the field, and this result is never stored in it; only
        // the numbers of eligible accounts are kept.
        List<String> pendingAccounts = new ArrayList<>();
        for (RecurringInvAccount account : accounts) {
          if (account.isEligible()) {
            pendingAccounts.add(account.getAccountNumber());
          }
        }
        control().getAllocationHolder().setPendingAccounts(pendingAccounts);
        // Account listeners run after the pending accounts are set, so they see the new selection.
        accountListeners.forEach(listener -> ((RecurringInvestmentAccountListener) listener).onAccountsChanged());
      }

      @Override
      public void onFailure(String error) {
        getLogger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + error);
      }
    });

  }

  /**
   * Loads investments for the selected accounts; the answer replaces their earlier data.
   */
  public void loadAccountsIfNeeded(Context context) {
    // Does nothing until refreshAccounts or a preferred account has produced selected accounts, or
    // until bypassEligibility is set.
    if (hasAccounts()) {
      loadAccounts(context, getSelectedAccountNumbers(), new StringCallback<List<RecurringInvAccount>>() {
        @Override
        public void onResult(List<RecurringInvAccount> result) {
          // a load may start (and clear) before an earlier one's answer is added: each answer replaces its accounts
          synchronized (accounts) {
            accounts.removeIf(old -> result.stream().anyMatch(a -> CoreUtils.stringsEqual(a.getAccountNumber(), old.getAccountNumber())));
            accounts.addAll(result);
          }
          // Listeners are notified outside the lock, after the replacement is complete.
          listeners.forEach(listener -> ((RecurringInvestmentListener) listener).onChanged());
        }

        @Override
        public void onFailure(String error) {
          getLogger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + error);
        }
      });
    }
  }

  /**
   * A preferred account wins on its own. For example, a preferred account A gives [A] even when B
   * and C are pending; without one, the result is all pending accounts.
   */
  public List<String> getSelectedAccountNumbers() {
    AllocationDataHolder holder = control().getAllocationHolder();
    return holder.getPreferredAccount() != null ?
        Collections.singletonList(holder.getPreferredAccount().getAccountNumber()) :
        holder.getPendingAccounts().stream().map(Account::getAccountNumber).collect(Collectors.toList());
  }

  /**
   * Empties only the loaded data; listeners and loading flags are left unchanged.
   */
  public void clear() {
    accounts.clear();
  }

  /** Reloads the selected accounts' investments (an opened recurring-investment page may have changed them). */
  public void refresh() {
    loadAccountsIfNeeded(AppServices.getActivityContext());
  }

  /** A new login: the previous session's investments are dropped and the eligible accounts looked up again. */
  public void onLogin(Context context) {
    clear();
    refreshAccounts(context);
  }

  public final void loadAccounts(Context context, List<String> acctIds, StringCallback callback) {
    // A second call while a request is in flight returns at once, and its callback is never
    // invoked.
    if (loading.getAndSet(true)) {
      return;
    }
    accounts.clear();
    ImpactRemoteApi.getRecurringInvestments(context, acctIds, new StringCallback<String>() {
      @Override
      public void onResult(String result) {
        // The flag is reset before parsing, so a malformed answer does not block later loads.
        loading.set(false);
        try {
          if (getLogger().extLogEnabled()) {
            getLogger().log("RecurringInvestmentsRemoteAPI data: " + result);
          }
          JSONArray array = new JSONArray(result);
          if (result != null) {
            List<RecurringInvAccount> accounts = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
              JSONObject object = array.getJSONObject(i);
              // One malformed entry throws, so the whole answer goes to onFailure and none of its
              // accounts are delivered.
              final RecurringInvAccount account = new RecurringInvAccount(object);
              accounts.add(account);
            }

            callback.onResult(accounts);
          }

        } catch (JSONException e) {
          getLogger().err( new HttpError(e.getMessage(), "RecurringInvestmentsRemoteAPI"));
          e.printStackTrace();
          callback.onFailure(e.getMessage());
        }
      }

      @Override
      public void onFailure(String error) {
        loading.set(false);
        getLogger().err( new HttpError(error, "RecurringInvestmentsRemoteAPI"));
        callback.onFailure(error);
      }
    });
  }

  public void removeAccountListener(RecurringInvestmentAccountListener listener) {
    accountListeners.remove(listener);
    getLogger().log("RecurringInvestmentsAccountListeners count(remove):" + accountListeners.size() + ":" + listener, true);
  }

  public void addAccountListener(RecurringInvestmentAccountListener listener) {
    // Duplicates are ignored, and the count is logged only when the listener is actually added.
    if (accountListeners.addIfAbsent(listener)) {
      getLogger().log("RecurringInvestmentsAccountListeners count(add):" + accountListeners.size() + ":" + listener, true);
    }
  }

  public void removeListener(RecurringInvestmentListener listener) {
    listeners.remove(listener);
    getLogger().log("RecurringInvestmentsListeners count(remove):" + listeners.size() + ":" + listener, true);
  }

  public void addListener(RecurringInvestmentListener listener) {
    if (listeners.addIfAbsent(listener)) {
      getLogger().log("RecurringInvestmentsListeners count(add):" + listeners.size() + ":" + listener, true);
    }
  }

  /**
   * Among active investments for the current account and contract, the one with the smallest next
   * maturity date wins. For example, active 200 and 100 with an inactive 50 gives 100. Because the
   * comparison is strict, ties keep the one listed first.
   */
  public RecurringInvestment getEarliestActiveInvestment(int conId) {
    List<RecurringInvestment> currentInvestments = getCurrentInvestmentsForConId(conId);
    RecurringInvestment result = null;
    for (RecurringInvestment investment : currentInvestments) {
      if (investment.isActive() && investment.getNextMaturityDate() != null) {
        if (result == null) {
          result = investment;
        } else {
          if (MessageUtils.longOrDefault(investment.getNextMaturityDate(), 0L) < MessageUtils.longOrDefault(result.getNextMaturityDate(),0L)) {
            result = investment;
          }
        }
      }
    }
    return result;
  }

  public void fetchInvestmentId(Context context, String conId, StringCallback callback) {
    // When the current account is not eligible or a fetch is already running, the method returns
    // without calling the callback.
    if (isCurrentAccountEligible() && !loadingId.get()) {
      loadingId.set(true);
      ImpactRemoteApi.getRecurringInvestmentTrade(context, conId, new StringCallback<String>() {
        @Override
        public void onResult(String data) {
          loadingId.set(false);
          if (CoreUtils.isNotBlank(data)) {
            try {
              // The response body must be a plain integer; text such as "abc" ends in the
              // parse-failure message.
              int id = Integer.parseInt(data);
              callback.onResult(id);
            } catch (Exception ex) {
              callback.onFailure("Can't parse Recurring Investment ID");
            }
          } else {
            callback.onFailure("Recurring Investment ID is empty");
          }
        }

        @Override
        public void onFailure(String error) {
          loadingId.set(false);
          getLogger().err( new HttpError(error, "RecurringInvestmentsRemoteAPI"));
          callback.onFailure(error);
        }
      });
    }
  }


  public List<RecurringInvestment> getCurrentInvestments() {
    List<RecurringInvestment> result = new ArrayList<>();
    // Returns an empty list when no account is current.
    if (getCurrentAccountNumber() != null) {
      for (RecurringInvAccount account : accounts) {
        if (CoreUtils.stringsEqual(account.getAccountNumber(), getCurrentAccountNumber())) {
          result.addAll(account.getInvestments());
        }
      }
    }
    return result;
  }

  public static String getCurrentAccountNumber() {
    Account ac = control().getCurrentAccount();
    return ac != null ? ac.getAccountNumber() : null;
  }


  public static Control control() {
    return controlInstance();
  }

  public static Control controlInstance() {
    return Control.getInstance();
  }

  /**
   * Keeps only investments that belong to the current account and match the contract ID.
   */
  public List<RecurringInvestment> getCurrentInvestmentsForConId(int conId) {
    List<RecurringInvestment> result = new ArrayList<>();
    for (RecurringInvAccount account : accounts) {
      if (CoreUtils.stringsEqual(account.getAccountNumber(), getCurrentAccountNumber())) {
        for (RecurringInvestment investment : account.getInvestments()) {
          if (investment.getConId() == conId) {
            result.add(investment);
          }
        }
      }
    }
    return result;
  }

  public List<RecurringInvestment> getAllInvestments() {
    List<RecurringInvestment> result = new ArrayList<>();
    for (RecurringInvAccount account : accounts) {
      result.addAll(account.getInvestments());
    }
    return result;
  }

  /**
   * Searches every loaded account, not just the current one.
   */
  public List<RecurringInvestment> getAllInvestmentsForConId(int conId) {
    List<RecurringInvestment> result = new ArrayList<>();
    for (RecurringInvAccount account : accounts) {
      for (RecurringInvestment investment : account.getInvestments()) {
        if (investment.getConId() == conId) {
          result.add(investment);
        }
      }
    }
    return result;
  }

  /**
   * The account must exist and be supported, and it must also be among the selected accounts
   * unless the bypass is set. For example, a supported pending account X passes, while an
   * unsupported X fails even with the bypass on.
   */
  public boolean isAccountEligible(final Account account) {
    return  account != null && account.isSupported() &&
        (getSelectedAccountNumbers().contains(account.getAccountNumber()) || bypassEligibility.get());
  }

  public boolean isCurrentAccountEligible() {
    return  isAccountEligible(control().getCurrentAccount());
  }

  /**
   * True when the holder has a preferred account or any pending account, or when the bypass is
   * set.
   */
  public boolean hasAccounts() {
    AllocationDataHolder holder = control().getAllocationHolder();
    return holder.getPreferredAccount() != null || !holder.getPendingAccounts().isEmpty() || bypassEligibility.get();
  }

  public boolean isLoading() {
    return loading.get();
  }
}
