/*
 * Loads direct debit accounts through the LorvaViaClient, sending offset, a fixed -1 and limit,
 * plus the PIN value when one is given. A successful reply is turned into DirectDebitAccount
 * objects, one per AccountSummary. That conversion logs how many requests and checks each account
 * holds. Both callback paths hand a GetRequestsResult to the listener and finish the action. A
 * success with a PIN also passes the PIN value to onMessage.
 */
package app.directdebit;

import AlvoVik.AccountSummary;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.IntCallback;

import app.lorvavia.LorvaViaModel;

import tasks.Notification2;

import settings.IbKeySettings;

import common.ErrorModel;
import common.TaggedLogger;

public class GetRequestsAction extends LorvaViaModel.ModelAction {
  public final int offset;
  public final TaggedLogger logger;
  public final GetRequestsListener listener;
  public final ErrorModel pin;
  public final int limit;

  /**
   * pin may be null, which selects sendIntTriple instead of sendIntRequest. limit is sent as the
   * last argument and logged as the count.
   */
  public GetRequestsAction(LorvaViaClient lorvaViaClient, int offset, int limit, ErrorModel pin, LorvaViaModel model,
      GetRequestsListener listener) {
    super("LorvaViaDdGetRequestsAction", lorvaViaClient, model);
    this.logger = new TaggedLogger(listener.getTag() + " IBK:");
    this.listener = listener;
    this.offset = offset;
    this.limit = limit;
    this.pin = pin;
  }

  @Override public Notification2 createNotifier() {
    return new Notification2("LorvaViaDdGetRequestsAction notify") {
      @Override public void run() {
        listener.refresh();
      }
    };
  }

  @Override public void performAction(LorvaViaClient lorvaViaClient) {
    logger.log("***directDebitsGetTransactions() started " + (pin == null ? "without" : "with") + " pin count = " + limit, true);

    IntCallback callback = new IntCallback() {
      @Override public void onError(KeyCallbackError error) {
        reportResult(new GetRequestsResult(error));
        logger.err("***directDebitsGetTransactions() fail" + (pin == null ? "without" : "with") + " pin; error = " + error);
      }

      // The action's logger is passed in so the conversion can record per-account counts.
      @Override public void onAccounts(AccountSummary[] accounts) {
        reportResult(new GetRequestsResult(accounts, logger));
        logger.log("***directDebitsGetTransactions() success " + (pin == null ? "without" : "with") + " pin", true);
        if (pin != null) {
          listener.onMessage(pin.getValue());
        }
      }
    };

    if (pin == null) {
      lorvaViaClient.sendIntTriple(IbKeySettings.isExtLogEnabled(), offset, -1, limit, callback);
    } else {
      lorvaViaClient.sendIntRequest(IbKeySettings.isExtLogEnabled(), pin.getValue(), offset, -1, limit, callback);
    }
  }

  public final void reportResult(GetRequestsResult actionResult) {
    listener.onResult(actionResult);
    finish();
  }

  public interface GetRequestsListener extends LorvaViaModel.LogSink {
    String getTag();

    void refresh();

    void onResult(GetRequestsResult result);
  }

  public static class GetRequestsResult extends TransactionRequestManager.SessionErrorCallback {
    public final DirectDebitAccount[] accounts;

    /**
     * accounts must be non-null. For each account the log gets its requests and checks lengths,
     * with -1 for a null array. For example, take two accounts: the first has 3 requests and no
     * check list, the second no request list and 0 checks. They give "accounts.length = 2;
     * (requests,checks)/account = 3,-1; -1,0; ".
     */
    public GetRequestsResult(AccountSummary[] accounts, TaggedLogger logger) {
      this.accounts = new DirectDebitAccount[accounts.length];
      StringBuilder sb = new StringBuilder("accounts.length = ");
      sb.append(accounts.length).append("; (requests,checks)/account = ");
      for (int i = 0; i < this.accounts.length; i++) {
        final DirectDebitAccount account = new DirectDebitAccount(accounts[i]);
        this.accounts[i] = account;
        sb.append(null == account.getRequests() ? -1 : account.getRequests().length).append(',')
            .append(null == account.getChecks() ? -1 : account.getChecks().length).append("; ");
      }
      logger.log(sb.toString(), true);
    }

    /**
     * Error results carry null accounts.
     */
    public GetRequestsResult(KeyCallbackError error) {
      super(error);
      accounts = null;
    }

    public DirectDebitAccount[] getAccounts() {
      return accounts;
    }
  }
}
