/*
 * Fetches one direct debit request by its id through the LorvaViaClient, with or without a PIN.
 * Without a PIN it calls sendLongRequest with the id alone; with one it calls sendLongIdRequest
 * with the PIN value. Either callback path wraps the outcome in a GetRequestByIdResult, passes it
 * to the listener and finishes the action. A successful call made with a PIN also hands the PIN
 * value to onMessage.
 */
package app.directdebit;

import AlvoVik.DirectDebitRequest;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.LongCallback;

import app.lorvavia.LorvaViaModel;

import tasks.Notification2;

import settings.IbKeySettings;

import common.ErrorModel;
import common.TaggedLogger;

public class GetRequestByIdAction extends LorvaViaModel.ModelAction {
  public final TaggedLogger logger;
  public final GetRequestByIdListener listener;
  public final long requestId;
  public final ErrorModel pin;

  /**
   * passedPin may be null, which selects the PIN-less request. listener must be non-null, because
   * its tag names the logger.
   */
  public GetRequestByIdAction(LorvaViaClient lorvaViaClient, long requestId, ErrorModel passedPin, LorvaViaModel model,
      GetRequestByIdListener listener) {
    super("LorvaViaDdGetRequestByIdAction", lorvaViaClient, model);
    logger = new TaggedLogger(listener.getTag() + " IBK:");
    this.listener = listener;
    this.requestId = requestId;
    pin = passedPin;
  }

  @Override public Notification2 createNotifier() {
    return new Notification2("LorvaViaDdGetRequestByIdAction notify") {
      @Override public void run() {
        listener.refresh();
      }
    };
  }

  @Override public void performAction(LorvaViaClient lorvaViaClient) {
    logger.log("***directDebitsGetRequestById() started " + (pin == null ? "without pin" : "with pin"), true);

    LongCallback callback = new LongCallback() {
      // The result reaches the listener and the action finishes before the success is logged and
      // before the PIN is passed on.
      @Override public void onRequest(DirectDebitRequest request) {
        reportResult(new GetRequestByIdResult(request));
        logger.log("***directDebitsGetRequestById() success " + (pin == null ? "without" : "with") + " pin", true);
        if (pin != null) {
          listener.onMessage(pin.getValue());
        }
      }

      @Override public void onError(KeyCallbackError error) {
        reportResult(new GetRequestByIdResult(error));
        logger.err("***directDebitsGetRequestById() fail" + (pin == null ? "without" : "with") + " pin; error = " + error);
      }
    };

    if (pin == null) {
      lorvaViaClient.sendLongRequest(IbKeySettings.isExtLogEnabled(), requestId, callback);
    } else {
      lorvaViaClient.sendLongIdRequest(IbKeySettings.isExtLogEnabled(), pin.getValue(), requestId, callback);
    }
  }

  public final void reportResult(GetRequestByIdResult actionResult) {
    listener.onResult(actionResult);
    finish();
  }

  public interface GetRequestByIdListener extends LorvaViaModel.LogSink {
    String getTag();

    void refresh();

    void onResult(GetRequestByIdResult result);
  }

  public static class GetRequestByIdResult extends TransactionRequestManager.SessionErrorCallback {
    public final DirectDebitRequest request;

    public GetRequestByIdResult(DirectDebitRequest request) {
      this.request = request;
    }

    /**
     * Error results carry a null request, with the error passed to the base class.
     */
    public GetRequestByIdResult(KeyCallbackError error) {
      super(error);
      request = null;
    }

    public DirectDebitRequest getRequest() {
      return request;
    }
  }
}
