package app.activity.quotes;

import utils.StringCallback;

/**
 * Callback class for the Scanner Add to Monitor operation.
 * On failure the message is shown in the scanner fragment.
 * On success the root Activity is opened.
 */
public class ScannerAddCallback implements StringCallback {
    public final ScannerQuotesSubscription owner;
    public final boolean collapseOnDone;

    public ScannerAddCallback(ScannerQuotesSubscription owner, boolean collapseOnDone) {
        this.owner = owner;
        this.collapseOnDone = collapseOnDone;
    }

    @Override
    public void onResult(Object result) {
            // The task is run through the activity state host, so it runs once an activity is
            // available.
            new OpenRootActivityTask(this).startAction();
    }

    @Override
    public void onFailure(String message) {
        new ShowMessageTask(this, message).startAction();
    }
}
