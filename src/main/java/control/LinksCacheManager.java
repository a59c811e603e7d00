/*
 * Caches link lists per link type code and answers link requests from that cache or from the
 * server. A lazily created singleton owns the map, and lookups take the first LinkItem of a type's
 * list. Request methods either hand the listener the whole cached map or send a LinksRequest
 * through Control with a LinksRequestCommand wrapping the listener. requestSsoLinksOnLogin asks
 * for the current app's login link set. Once it loads, the callback passes the SSO links on,
 * dispatches each external link, starts the UAR data fetch and shows the telemetry link.
 */
package control;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;
import api.LinksRequest;
import api.LinksRequestCommand;
import links.LinksDescriptor;
import app.shared.util.BaseUIUtil;
import ssoserver.SsoAction;
import text.CoreUtils;
import text.Logger;
import utils.AppContextFacade;
import utils.BaseLogger;
import utils.MessageUtils;
import webdriver.RestWebAppType;

public class LinksCacheManager {
  public static LinksCacheManager instance;
  public static final Object LOCK = new Object();
  public static final Logger LOG = new BaseLogger("LinksCache");

  public static Logger getLog() {
    return LOG;
  }

  /**
   * Maps a link type code to a List of LinkItem; getLinks hands out this live map, and as a
   * ConcurrentHashMap it rejects null keys and values.
   */
  public final Map links = new ConcurrentHashMap();

  /**
   * The first read skips the lock once the instance exists; creation happens inside LOCK with a
   * second check, so concurrent first calls build just one manager.
   */
  public static LinksCacheManager getInstance() {
    LinksCacheManager local = instance;
    if (local != null) {
      return local;
    }
    synchronized (LOCK) {
      if (instance == null) {
        instance = new LinksCacheManager();
      }
    }
    return instance;
  }

  public Map getLinks() {
    return links;
  }

  public void clearLinks() {
    this.links.clear();
  }

  public LinkItem findLinkByDescriptor(LinksDescriptor descriptor) {
    // Only the list for the descriptor's type is searched, and the first item whose key equals the
    // descriptor's link id wins.
    Collection linkList = (List) links.get(descriptor.linkType().getCode());
    if (linkList == null) {
      return null;
    }
    return (LinkItem) linkList.stream()
        .filter(r -> matchesDescriptor(descriptor, (LinkItem) r))
        .findFirst()
        .orElse(null);
  }

  public static boolean matchesDescriptor(LinksDescriptor descriptor, LinkItem linkItem) {
    return CoreUtils.stringsEqual(linkItem.getKey(), descriptor.linkId());
  }

  public LinkItem getLink(LinkType type) {
    return findLinkForDescriptorType(type, links);
  }

  public static LinkItem findLinkForDescriptorType(LinkType type, Map linkMap) {
    return findFirstLink(type.getCode(), linkMap);
  }

  public static LinkItem findLinkForAppType(RestWebAppType appType, Map linkMap) {
    return findFirstLink(appType.codeName(), linkMap);
  }

  public static LinkItem findFirstLink(String key, Map linkMap) {
    // Returns null for a missing or empty list; the catch below also turns an
    // IndexOutOfBoundsException from get(0) into null.
    List linkList = (List) linkMap.get(key);
    if (linkList == null || linkList.isEmpty()) {
      return null;
    }
    try {
      return (LinkItem) linkList.get(0);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  public void requestLinks(LinkType type, LinksListener listener) {
    // An empty cached list counts as missing here, and on a hit the listener gets the whole links
    // map synchronously, not just this type's list.
    List linkList = (List) links.get(type.getCode());
    if (!MessageUtils.isEmptyCollection(linkList)) {
      if (MessageUtils.isExtLogEnabled()) {
        LOG.debug(
            BaseUIUtil.buildSymbolList(
                String.format(
                    ".requestLinks: type=\"%s\" using from cache \"%s\"",
                    type, linkList)));
      }
      listener.onLinksLoaded(links);
      return;
    }
    Control.getInstance().sendMessage(LinksRequest.fromType(type), new LinksRequestCommand(listener));
  }

  public void requestLinksForAppType(RestWebAppType appType, LinksListener listener) {
    requestLinks(LinkType.forRestType(appType), listener);
  }

  public void requestLinksForSet(Set linkTypes, LinksListener listener) {
    // one uncached type is enough to request the whole set again
    Iterator it = linkTypes.iterator();
    while (it.hasNext()) {
      LinkType type2 = (LinkType) it.next();
      if (!links.containsKey(type2.getCode())) {
        Control.getInstance()
            .sendMessage(LinksRequest.fromTypes(linkTypes), new LinksRequestCommand(listener));
        return;
      }
    }
    listener.onLinksLoaded(links);
  }

  public static void requestSsoLinksOnLogin(boolean cl, boolean other) {
    // The two flags go to the current app type, which picks the link types; an empty set means
    // nothing is requested and no listener runs.
    Set linkTypes = AppType.currentApp().linksToRequestOnLogin(cl, other);
    if (linkTypes.isEmpty()) {
      return;
    }
    LinksCacheManager.getInstance()
        .requestLinksForSet(
            linkTypes,
            new LinksListener() {
              @Override
              public void onLinksLoaded(Map linkMap) {
                // The map's string form goes through lookupSetting, when non-empty, before it is
                // logged.
                String linkStr = linkMap.toString();
                if (CoreUtils.isNotEmpty(linkStr)) {
                  linkStr = AppContextFacade.lookupSetting(linkStr);
                }
                getLog()
                    .log(
                        ".requestSsoLinksOnLogin.ILinksProcessor.onLinks: "
                            + linkStr);
                SsoAction.updateLinks(
                    (List) linkMap.get(LinkType.sso.getCode()));
                LinkType.allTypes().stream()
                    .filter(LinkType::isExternal)
                    .forEach(
                        type -> {
                          processLink(linkMap, type);
                        });
                // the REST base (rest_api) is known now: the user's access rights, which the UAR-filtered links
                // requests (account menu, transfers) wait for
                app.uar.UarDataManager.INSTANCE.fetchUarData();
                // Telemetry is optional: a missing or empty list ends the callback silently, while
                // a first item without a resolved url is logged as an error.
                List telemetryList =
                    (List)
                        linkMap.get(LinkType.restTelemetry.getCode());
                if (telemetryList == null || telemetryList.isEmpty()) {
                  return;
                }
                String telemetryUrl = ((LinkItem) telemetryList.get(0)).getResolvedUrl();
                String errorMsg;
                if (!CoreUtils.isEmpty(telemetryUrl)) {
                  AppContextFacade.showMessage(telemetryUrl);
                  return;
                }
                errorMsg =
                    ".requestSsoLinksOnLogin.ILinksProcessor.onLinks failed. Telemetry server link not found";

                getLog().err(errorMsg);
              }

              @Override
              public void onFailure(String message) {
                getLog()
                    .warning(".requestSsoLinksOnLogin.ILinksProcessor.fail: " + message);
              }

              // Uses only the first item of the type's list; a missing list is skipped silently,
              // and an empty resolved url is logged instead of dispatched.
              public static void processLink(Map linkMap, LinkType type) {
                String key = type.getCode();
                List linkList = (List) linkMap.get(key);
                if (linkList == null || linkList.isEmpty()) {
                  return;
                }
                String clickAction = ((LinkItem) linkList.get(0)).getResolvedUrl();
                if (!CoreUtils.isEmpty(clickAction)) {
                  AppContextFacade.dispatchCommand(type, clickAction);
                  return;
                }
                String errMsg =
                    String.format(
                        ".requestSsoLinksOnLogin.ILinksProcessor.onLinks failed. No links for key :%s",
                        key);
                getLog().err(errMsg);
              }
            });
  }
}
