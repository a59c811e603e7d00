/*
 * When the dialog is shown, asks the link cache for the account partition and marketplace links.
 * The callback it passes later rewrites the message view, using the title stored in the dialog
 * arguments kept here.
 */
package app.shared.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import api.LinkType;

import control.LinksCacheManager;

import java.util.Set;

public class AdvisorsShowListener implements DialogInterface.OnShowListener {
    public final TextView messageView;
    public final Bundle arguments;

    public AdvisorsShowListener(TextView messageView, Bundle arguments) {
        this.messageView = messageView;
        this.arguments = arguments;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Set<LinkType> linkSet = SetHelper.setOf(LinkType.accountPartition, LinkType.investorsMarketplace);
        LinksCacheManager.getInstance().requestLinksForSet(linkSet, new AdvisorsLinkCallback(this));
    }
}
