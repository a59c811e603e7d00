/*
 * Sends a contact-us request carrying the given text as a progress-dialog state of an ActivityHost
 * and reports the reply. Cancelling marks the task dismissed and clears the host state; after
 * that, both callbacks do nothing. On success, the state is cleared and a toast with the result
 * and a contact-us link is shown. On failure, the error is put in a bundle under the key that
 * createErrorDialog reads, and the activity shows dialog 135.
 */
package app.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import res.StringIds;

import app.shared.util.BaseUIUtil;

import utils.StringCallback;

import app.compat.AndroidResources;

import common.ErrorModel;

/**
 * Runs the contact-us request with a progress dialog; on success a toast is shown,
 * on failure an error dialog is shown.
 *
 */
public class ContactUsErrorTask extends ActivityHost.ProgressDialogState {
	
	public boolean dismissed;
	
	public ErrorModel model;
	
	public static boolean isDismissed(ContactUsErrorTask item) {
		return item.dismissed;
	}

	public ActivityHost host;
	
	public static ActivityHost getHost(ContactUsErrorTask item) {
		return item.host;
	}

	public static void setDismissed(ContactUsErrorTask item, boolean dismissed) {
		item.dismissed = dismissed;
	}

	public ContactUsErrorTask(ActivityHost host, String text) {
		// host.super(true) binds this inner-class instance to the given host; the cancel action
		// and both callbacks reach that same host through getHost.
		host.super(true);
		this.host = host;
		model =  new ErrorModel(text);
		
		setCancelAction(new Runnable() {
			
			@Override
			public void run() {
				setDismissed(ContactUsErrorTask.this, true);
				getHost(ContactUsErrorTask.this).clearStateAndNotify(ContactUsErrorTask.this);
			}
		});
		
		
	}
	
	/**
	 * Sends the request with a null text in its ErrorModel.
	 */
	public ContactUsErrorTask(ActivityHost host) {
		this(host, null);
	}
	
	public static Dialog createErrorDialog(Activity activity, Bundle bundle) {
		String errorText = bundle.getString("contact.us.error");
		return BaseUIUtil.createMessageDialog(activity, errorText, null);
	}
	
	public static void showError(ActivityHost host, String error) {
		(new ContactUsErrorTask(host, error)).execute();
	}

	public static void showErrorDefault(ActivityHost host) {
		(new ContactUsErrorTask(host)).execute();
	}

	@Override
	public void start() {
		
		StringCallback<String> contactUsCallback = new StringCallback<String>() {
			
			@Override
			public void onResult(String result) {
				
				// The dismissed check stops a late reply from clearing the state or showing UI
				// after the user cancelled.
				if (!isDismissed(ContactUsErrorTask.this)) {
					getHost(ContactUsErrorTask.this).clearStateAndNotify(ContactUsErrorTask.this);
					getHost(ContactUsErrorTask.this).getToastState().show(result,
					        "contact_us.html", AndroidResources.getString(StringIds.contactUsLinkLabel));
				}
			
			}
			
			@Override
			public void onFailure(String error) {
				if (!isDismissed(ContactUsErrorTask.this)) {
					getHost(ContactUsErrorTask.this).clearStateAndNotify(ContactUsErrorTask.this);
					Activity act = getHost(ContactUsErrorTask.this).activity();
					// When the host has no activity at this moment, no dialog is shown, but the
					// state has already been cleared.
					if (act != null) {
						Bundle bundle = new Bundle();
						bundle.putString("contact.us.error", error);
						act.showDialog(135, bundle);
					}
				}
			}
			
		};
		
		GetContactAction.launch(model, contactUsCallback);
		
	}




}
