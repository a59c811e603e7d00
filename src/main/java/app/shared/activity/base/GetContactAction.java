/*
 * Runs one contact request as an asynchronous action: launch builds the action on the default key
 * API, stores the request and starts it, and performAction then requests activation data in the
 * app locale's language. On success the returned text is kept in html and notifyComplete is
 * called, and the notifier's run later hands that text to onSuccess. On error the description from
 * LorvaViaErrorDescriber goes to onFailure through BaseTwsPlatform.invokeLater. The static
 * simulateFailure switch replaces the API call with a one-second sleep and a web-server error.
 */
package app.shared.activity.base;

import AlvoVik.LorvaViaClient;

import AlvoVik.KeyCallbackError;

import lorvavia.impl.TextCallback;

import common.ErrorModel;

import app.lorvavia.LorvaViaModel;

import tasks.Notification2;

import app.alvonor.lorvavia.LorvaViaErrorDescriber;

import app.shared.activity.login.LanguageManager;

import shared.app.BaseTwsPlatform;

import app.shared.util.BaseUIUtil;

import utils.MessageUtils;
import utils.StringCallback;

public class GetContactAction extends LorvaViaModel.AsyncAction {

	public final StringCallback callback;
	public ErrorModel request;
	public String html;
	
	public GetContactAction(LorvaViaClient api, StringCallback callback) {
		super("GetContact", api);
		this.callback = callback;
	}

	// when set, the error callback is simulated instead of calling the API
	public static boolean simulateFailure;

	public static void launch(ErrorModel request, StringCallback callback) {
		GetContactAction action = new GetContactAction(LorvaViaModel.createDefaultKeyApi(), callback);
		// The request has to be set before start, because performAction reads request.getData().
		action.request = request;
		action.start();
	}

	@Override public void performAction(LorvaViaClient api) {
		MessageUtils.logWithFlag("GetContactUsHTMLAction started", true);
		TextCallback textCallback = new TextCallback() {
			
			@Override
			public void onMessage(String message) {
				MessageUtils.logInfo("***getContactUsHtml() success with successHTML() callback***");
				// html is stored before notifyComplete so the notifier can pass it to onSuccess.
				html = message;
				notifyComplete();
			}
			
			@Override
			public void onError(KeyCallbackError error) {
				MessageUtils.logInfo("***getContactUsHtml() fail with fail() callback***");
				BaseTwsPlatform.invokeLater(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(new LorvaViaErrorDescriber(error).description);
					}
				});
			}
		};
		
		// In simulation the sleep and the error run on the thread that executes performAction, and
		// the failure still reaches the callback through invokeLater.
		if (simulateFailure) {
			BaseUIUtil.sleepMillis(1000);
			textCallback.onError(KeyCallbackError.SE_WEB_SERVER_ERROR);
		} else {
			api.requestActivation(false, request.getData(), LanguageManager.getAppLocale().getLanguage(), textCallback);
		}
	}

	/** Nothing to stop: the request runs to its end and its result is delivered or dropped by the caller. */
	@Override public void onCancel() {
	}

	@Override public final Notification2 createNotifier() {
		return new Notification2("GetContact notify") {
			// Reads html, which onMessage fills in before it calls notifyComplete.
			@Override public void run() {
				callback.onSuccess(html);
			}
		};
	}
}
