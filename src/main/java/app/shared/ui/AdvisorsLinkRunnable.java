/*
 * Runs on the UI thread to rebuild the advisors dialog message with clickable anchors for the
 * account partition and marketplace links. Any link type missing from the map falls back to its
 * plain label.
 */
package app.shared.ui;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Map;

import api.LinkItem;
import api.LinkType;

import app.compat.AndroidResources;

import control.LinksCacheManager;

import res.StringIds2;

import app.shared.util.BaseUIUtil;

public class AdvisorsLinkRunnable implements Runnable {
    public final AdvisorsLinkCallback callback;
    public final Map links;

    public AdvisorsLinkRunnable(AdvisorsLinkCallback callback, Map links) {
        this.callback = callback;
        this.links = links;
    }

    @Override
    public void run() {
        // A null map leaves the message as create() first set it, with plain labels only.
        if (this.links != null) {
            int systemPartitionId = StringIds2.accountPartition;
            String systemPartitionString = AndroidResources.getString(systemPartitionId);
            int marketplaceId = StringIds2.investorsMarketplace;
            String marketplaceString = AndroidResources.getString(marketplaceId);
            LinkItem partitionLink = LinksCacheManager.findFirstLink(LinkType.accountPartition.getCode(), this.links);
            // The localized label is wrapped in an anchor whose href is the resolved URL. With no
            // matching link the same label is used as plain text, so the visible wording is the
            // same either way.
            String partitionHtml = partitionLink != null ? "<a href=\"" + partitionLink.getResolvedUrl() + "\">" + AndroidResources.getString(systemPartitionId) + "</a>" : systemPartitionString;
            LinkItem marketplaceLink = LinksCacheManager.findFirstLink(LinkType.investorsMarketplace.getCode(), this.links);
            String marketplaceHtml = marketplaceLink != null ? "<a href=\"" + marketplaceLink.getResolvedUrl() + "\">" + AndroidResources.getString(marketplaceId) + "</a>" : marketplaceString;

            this.callback.listener.messageView.setClickable(true);
            this.callback.listener.messageView.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getFormattedString(StringIds2.interactiveAdvisorsMessage, this.callback.listener.arguments.getString("INTERACTIVE_ADVISORS_TITLE"), "<br/><br/>", marketplaceHtml, partitionHtml)), TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the anchors in the spanned text would be drawn but would
            // not respond to taps.
            this.callback.listener.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
