/*
 * Adapts the nav-menu link logic for contact links, which can mix web URLs and phone numbers.
 * Links of type private_label come from a search request that returns links and phones separately,
 * and the two are merged before they are stored; other types use the base request. On CN builds
 * one phone entry is dropped before links are stored. When the host has no bulletins, every
 * bulletin-filter entry is stripped before display. Opening a link sends URLs to the base class
 * and phone numbers to the system dialer.
 */
package app.activity.navmenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import api.LinkItem;

import app.compat.AndroidResources;
import app.contract.ContractCallback;
import control.AllowedFeatures;
import control.Control;
import app.config.AppServices;
import sab.gt.app.R;
import sab.gt.shared.activity.links.LinksHost;

import text.CoreUtils;

import utils.CollectionUtil;
import utils.MessageUtils;
import utils.PhoneUtil;
import utils.StringHelper;

public class ContactLinksFilter extends NavMenuLinksLogic {

    /**
     * Reused buffer for showLinks; it is cleared on each call, so the base class receives the same
     * list instance every time.
     */
    public final List filteredItems = new ArrayList();

    @Override
    public void setLinks(List links) {
        // On CN builds the first link whose resolved URL is a valid phone number is removed from
        // the caller's own list before it is stored; -1 from indexOfMatch means there is no such
        // link.
        if (AllowedFeatures.isCnBuild()) {
            final int phoneIndex = CollectionUtil.indexOfMatch(links, (Predicate<LinkItem>) item -> isPhoneLink(item));
            if (phoneIndex > -1) {
                links.remove(phoneIndex);
            }
        }
        super.setLinks(links);
    }

    @Override
    public boolean shouldRequestLinks() {
        return true;
    }

    /**
     * Null items and items with an empty resolved URL are ignored, and so is an item that is
     * neither a URL nor a phone; the URL check is made first.
     */
    @Override
    public void openLink(Context context, LinkItem item) {
        if (( item != null ) && ( ! CoreUtils.isEmpty(item.getResolvedUrl()) )) {
            if ( item.isUrl()) {
                super.openLink(context, item);
            }
            else
            if ( item.isPhone()) {
                dialPhone(item.getResolvedUrl());
            }
        }
    }

    /**
     * The callbacks switch to the UI thread before storing links. A failed private_label request
     * stores an empty list.
     */
    @Override
    public void requestLinks() {
        if (CoreUtils.objectsEqual(linkType, "private_label")) {
            Control.getInstance().sendSearchRequest(new ContractCallback() {
                @Override
                public void onResult(List links, List phones) {
                    MessageUtils.logInfo(StringHelper.concat5("requestPrivateLabelInfo.OK: ",
                            "links=", (((links == null) || (links.isEmpty())) ? "empty list" : links),
                            "phones=", (((phones == null) || (phones.isEmpty())) ? "empty list" : phones)));
                    runOnUiThread(() -> addLinksAndPhones(phones, links));
                }

                @Override
                public void onMessage(String message) {
                    MessageUtils.logWarning("requestPrivateLabelInfo.failed: " + message);
                    runOnUiThread(() -> setLinks(new ArrayList()));
                }

                // Phones go first, then links; a null list is skipped, so two nulls give an empty
                // list.
                public final void addLinksAndPhones(List phones, List links) {
                    List items = new ArrayList();
                    if (phones != null) {
                        items.addAll(phones);
                    }
                    if (links != null) {
                        items.addAll(links);
                    }
                    setLinks(items);
                }
            });
        } else {
            super.requestLinks();
        }
    }

    /**
     * When the host has bulletins, the list passes through unchanged. Otherwise a copy drops every
     * entry equal to LinkItem.bulletinFilter, looping because indexOf finds one at a time; e.g.
     * [a, filter, b, filter] becomes [a, b].
     */
    @Override
    public void showLinks(List links) {
        LinksHost host = getHost();
        if (( host != null ) && (host.hasBulletins())) {
            super.showLinks(links);
        }
        else {
            filteredItems.clear();
            if (! links.isEmpty()) {
                filteredItems.addAll(links);
            }
            if (filteredItems.indexOf(LinkItem.bulletinFilter) >= 0) {
                int index = filteredItems.indexOf(LinkItem.bulletinFilter);
                while (index >= 0) {
                    filteredItems.remove(index);
                    index = filteredItems.indexOf(LinkItem.bulletinFilter);
                }
            }
            super.showLinks(filteredItems);
        }
    }

    /**
     * A link counts as a phone when its resolved URL passes PhoneUtil.isValid.
     */
    public static boolean isPhoneLink(LinkItem item) {
        return PhoneUtil.isValid(item.getResolvedUrl());
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Any
     * failure is logged and shown as a short toast with the failure text followed by the number,
     * using the application context.
     */
    public final void dialPhone(String phone) {
        try {
            final Uri uri = Uri.fromParts("tel", phone, null);
            final Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startLinkActivity(callIntent);
        } catch (Exception ex) {
            MessageUtils.logErrorWithCause("Activity to make a call could not be created", ex);
            String s = AndroidResources.getString(R.string.FAILED_TO_CALL);
            Context ctx = AppServices.getInstance().getContext();
            Toast.makeText(ctx, (s + " " + phone), Toast.LENGTH_SHORT).show();
        }
    }
}
