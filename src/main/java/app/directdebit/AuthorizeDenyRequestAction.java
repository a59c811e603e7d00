/*
 * Sends a decision on one direct debit request through the LorvaVia client, with the PIN value.
 * Approving sends the parent transaction number plus its child numbers; denying sends only the
 * parent number. Either callback hands an AuthorizeDenyResult to the listener and finishes the
 * action. It then records the outcome with DirectDebitUtils, under the approved or the denied
 * reporter. On success the PIN value is also passed to the listener's onMessage.
 */
package app.directdebit;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.ActionCallback;

import app.lorvavia.LorvaViaModel;

import tasks.Notification2;

import app.shared.util.DirectDebitUtils;

import settings.IbKeySettings;

import common.ErrorModel;

import utils.BaseLogger;

public class AuthorizeDenyRequestAction extends LorvaViaModel.ModelAction {
  public final boolean authorize;
  public final AuthorizeDenyListener listener;
  public final BaseLogger logger;
  public final ErrorModel pin;
  public final long requestId;
  public final long[] requestIds;

  /**
   * listener, request and pin must be non-null, because getTag, getTransactionNumber and later
   * getValue are called without checks. getChildTransactions must return an array, which may be
   * empty.
   */
  public AuthorizeDenyRequestAction(LorvaViaClient lorvaViaClient, boolean authorize, ParentTransaction request, ErrorModel pin,
      LorvaViaModel lorvaViaModel, AuthorizeDenyListener listener) {
    super("LorvaViaDdAuthorizeDenyRequestAction", lorvaViaClient, lorvaViaModel);
    this.listener = listener;
    logger = new BaseLogger(listener.getTag() + " IBK:");
    this.authorize = authorize;

    this.requestId = request.getTransactionNumber();
    final ParentTransaction[] children = request.getChildTransactions();
    // Child transaction numbers go with the approval, in the same order as getChildTransactions().
    requestIds = new long[children.length];
    for (int i = children.length - 1; i >= 0; i--) {
      requestIds[i] = children[i].getTransactionNumber();
    }

    this.pin = pin;
  }

  @Override public Notification2 createNotifier() {
    return new Notification2("LorvaViaDdAuthorizeDenyRequestAction notify") {
      @Override public void run() {
        listener.refresh();
      }
    };
  }

  @Override public void performAction(LorvaViaClient lorvaViaClient) {
    ActionCallback callback = new ActionCallback() {
      @Override public void onError(KeyCallbackError error) {
        reportResult(new AuthorizeDenyResult(error));
        logger.err("***LorvaViaDdAuthorizeDenyRequestAction() fail; authorize = " + authorize + "; error=" + error.getCode() + ':'
            + error.getDescription());

        reportDdResult(false);
      }

      // result is the boolean the client reports and is stored as-is in
      // AuthorizeDenyResult.authorized, yet reportDdResult gets true here whatever result holds;
      // only onError passes false.
      @Override public void onSuccess(boolean result) {
        reportResult(new AuthorizeDenyResult(result));
        logger.log("***LorvaViaDdAuthorizeDenyRequestAction() success; authorize = " + authorize, true);
        listener.onMessage(pin.getValue());

        reportDdResult(true);
      }

      // Picks the approve or the deny reporter from the authorize flag fixed at construction, so
      // one action always reports under one of the two.
      public final void reportDdResult(boolean good) {
        if (authorize) {
          DirectDebitUtils.reportDdApproved(good);
        } else {
          DirectDebitUtils.reportDdDenied(good);
        }
      }
    };

    logger.log("***LorvaViaDdAuthorizeDenyRequestAction() started; authorize = " + authorize, true);
    if (authorize) {
      lorvaViaClient.sendLongArrayRequest(IbKeySettings.isExtLogEnabled(), pin.getValue(), requestId, requestIds, callback);
    } else {
      lorvaViaClient.sendSeamlessLong(IbKeySettings.isExtLogEnabled(), pin.getValue(), requestId, callback);
    }
  }

  /**
   * The listener receives the result before finish() runs, and both callback paths call this
   * before they log anything.
   */
  public final void reportResult(AuthorizeDenyResult actionResult) {
    listener.onResult(actionResult);
    finish();
  }

  public interface AuthorizeDenyListener extends LorvaViaModel.LogSink {
    String getTag();

    void refresh();

    void onResult(AuthorizeDenyResult result);
  }

  public static class AuthorizeDenyResult extends LorvaViaModel.ActionResult {
    public final boolean authorized;

    public AuthorizeDenyResult(boolean authorized) {
      this.authorized = authorized;
    }

    /**
     * Error results are never authorized.
     */
    public AuthorizeDenyResult(KeyCallbackError error) {
      super(error);
      authorized = false;
    }

    public boolean isAuthorized() {
      return authorized;
    }
  }
}
