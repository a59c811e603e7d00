/*
 * Loads the links for one link type and hands them to a subclass to display. init restores the
 * type, may seed a cached entry built from the user name, and then requests links from
 * UarDataManager. Loaded lists come back through a LinksListener and are delivered on the host
 * activity's UI thread. setLinks and setState decide whether the subclass shows links or a
 * message.
 */
package sab.gt.shared.activity.links;

import app.config.AppServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import control.Control;

import res.StringIds2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.LinksDescriptor;

import shared.app.BaseClient;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import app.uar.UarDataManager;

import text.CoreUtils;

import utils.StringHelper;
import utils.MessageUtils;

public abstract class BaseLinksLogic {
	public LinksHost host;
	public LinkType linkType;
	public final List<LinkItem> links = new ArrayList<>();
	
	public void init(LinksHost host, Bundle savedInstanceState) {
		this.host = host;
		
		if (savedInstanceState != null) {
			// Only a non-null bundle restores the type; otherwise linkType keeps its current
			// value, which may be null.
			String linkTypeCode = savedInstanceState.getString("sab.gt.activity.links.linksType");
			linkType = LinkType.findByCode(linkTypeCode);
		}
		
		if (!usesStaticLinks()) {
			String machineName = Control.getInstance().getUserName();

			if (shouldRequestLinks() &&
				CoreUtils.isNotBlank(machineName)
			) {
				List<LinkItem> cachedLinks = new ArrayList<>();
				// A user name with at least two parts gives a seed entry: "a|b" yields a LinkItem
				// with "a" and "b" as its second and third arguments, while a single part adds
				// nothing.
				List<String> list = StringHelper.splitToList(machineName, "|");

				if (list.size() > 1) {
					cachedLinks.add(new LinkItem("", list.get(0), list.get(1), null));
				}

				// Called even with an empty list, so the NO_DATA message shows until the request
				// answers.
				setLinks(cachedLinks);
			}

			requestLinks();
		}
	}
	
	public boolean usesStaticLinks() {
		return false;
	}
	
	public abstract boolean shouldRequestLinks();
	
	public void requestLinks() {
		// LOADING shows nothing; with a null linkType no request is made, so no callback follows
		// from here.
		setState(STATE.LOADING);
		
		if (linkType != null) {
			UarDataManager.INSTANCE.getOrRequestLinks(linkType, createRequestCallback());
		}
	}

	public void logRequestFailure(String error) {
		MessageUtils.logWarning("requestLinks.failed: " + error);
	}
	
	public void onRequestFailed(String error) {
		logRequestFailure(error);
		runOnUiThread(BaseLinksLogic.this ::setFailedState );
	}

	public final void setFailedState() {
		setState(BaseLinksLogic.STATE.FAILED);
	}

	/**
	 * Runnables are dropped when no host or activity is attached, so results that arrive after
	 * detachHost are ignored.
	 */
	public void runOnUiThread(Runnable r) {
		Activity activity = getActivity();
		
		if (activity != null) {
			activity.runOnUiThread(r);
		}
	}
	
	public final boolean tryOpenActivity(LinkItem linkItem) {
		boolean result = false;
		Activity activity = getActivity();
		
		if (activity != null && linkItem.isBulletinLink()) {
			AppServices.getInstance().openActivity(activity, -1);
			result = true;
		}
		
		return result;
	}
	
	public void openLink(Context context, LinkItem linkItem) {
		// Links without a resolved URL are ignored; otherwise bulletin links open an activity, the
		// getting-started FAQ opens the FAQ screen, and every other link goes to BaseClient.
		if (linkItem != null &&
			!CoreUtils.isEmpty(linkItem.getResolvedUrl())
		) {
			if (!tryOpenActivity(linkItem)) {
				if (LinksDescriptor.getByLinkKey(linkItem.getKey()) == LinksDescriptor.GETTING_STARTED_FAQ) {
					LinksUtils.startFaqActivity(context, "get_started_with_android", linkItem.text, true);
				} else {
					BaseClient.getInstance().loginWithName(linkItem.getResolvedUrl(), true, linkItem.text);
				}
			}
		}
	}

	public LinksListener createRequestCallback() {
		return new LinksListener() {
			@Override
			public void onLinksLoaded(Map newState) {
				List<LinkItem> result = null;
				
				if (linkType != null) {
					result = (List<LinkItem>) newState.get(linkType.getCode());
					String resultDescription = null;
					
					if (!MessageUtils.isEmptyCollection(result)) {
						resultDescription = result.toString();
					}
					
					if (CoreUtils.isNotBlank(resultDescription)) {
						resultDescription = BaseUIUtil.buildSymbolList(resultDescription);
					}
					
					MessageUtils.logInfo(String.format("requestLinks.OK: %s", resultDescription));
				} else {
					MessageUtils.logError("requestLinks.FAIL. Link type is not defined");
				}
				
				// A missing list or an undefined link type is delivered as an empty list, which
				// setLinks turns into NO_DATA.
				final List<LinkItem> links = result != null ? result : new ArrayList<>();
								
				runOnUiThread(() -> deliverLinks(links));
			}

			public final void deliverLinks(List<LinkItem> links) {
				setLinks(links);
			}
			
			@Override
			public void onFailure(String errorMessage) {
				onRequestFailed(errorMessage);
			}
		};
	}
	
	public void attachHost(LinksHost host) {
		this.host = host;
	}
	
	public void detachHost() {
		this.host = null;
	}
	
	public LinksHost getHost() {
		return host;
	}
	
	public Activity getActivity() {
		return host != null ? host.getActivity() : null;
	}

	public void setLinks(List<LinkItem> newLinks) {
		// New links are appended to what is already held, so the seed entry and later loads
		// accumulate; an empty batch leaves the list and display unchanged.
		if (!newLinks.isEmpty()) {
			links.addAll(newLinks);
			showLinks(links);
		}
		setState(links.isEmpty() ? STATE.NO_DATA : STATE.OK);
	}
	
	public abstract void showLinks(List<LinkItem> links);

	public enum STATE {
		OK, LOADING, FAILED, NO_DATA
	}

	public void setState(STATE newState) {
		// Integer.MAX_VALUE marks states that have no message, so OK and LOADING leave the display
		// alone, while FAILED and NO_DATA clear the shown list and show a message.
		int stringResId = Integer.MAX_VALUE;
		
		if (newState == STATE.FAILED) {
			stringResId = StringIds2.links_request_failed;
		} else if (newState == STATE.NO_DATA) {
			stringResId = StringIds2.no_links;
		}

		if (!CoreUtils.isZeroOrMaxInt(stringResId)) {
			showLinks(new ArrayList<>());
			showMessage(stringResId);
		}
	}
	
	public abstract void showMessage(int resId);

	public void startLinkActivity(Intent intent) {
		Activity activity = getActivity();
		
		if (activity != null) {
			activity.startActivity(intent);
		}
	}
}
