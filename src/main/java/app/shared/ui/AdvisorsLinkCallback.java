/*
 * Receives the result of the link request made when the advisors dialog shows: loaded links go to
 * the UI thread to be rendered, and a failure only logs an error message with the reason.
 */
package app.shared.ui;

import java.util.Map;

import api.LinksListener;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class AdvisorsLinkCallback implements LinksListener {
    public final AdvisorsShowListener listener;

    public AdvisorsLinkCallback(AdvisorsShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLinksLoaded(Map links) {
        BaseTwsPlatform.runOnUiThread(new AdvisorsLinkRunnable(this, links));
    }

    @Override
    public void onFailure(String reason) {
        MessageUtils.logError("getting Investors' Marketplace link and Account Partition link failed due to " + reason);
    }
}
