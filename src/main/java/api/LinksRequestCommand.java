/*
 * Handles the server's reply to a links request and merges it into the link map that a LinkSource
 * supplies, by default the shared links cache. handleLinks walks the reply's parallel field lists
 * and builds a LinkItem per entry. A LinkChecker decides which entries are processed, and each
 * processed entry either adds a key-only placeholder or merges into its type's list. onFailure
 * instead records a placeholder carrying the failure id. Each handler ends by notifying the
 * LinksListener, and updateExisting chooses between update-in-place and add-if-absent merging.
 */
package api;

import command.BaseRequestCommand;
import control.LinksCacheManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import fix.message.ActionContext;
import ssoserver.SsoAction;
import fix.tag.FieldTags;
import text.CoreUtils;
import text.Logger;
import utils.BaseLogger;
import utils.PhoneUtil;

public class LinksRequestCommand extends BaseRequestCommand {
    /**
     * getSecondary returns defaultTypes and getPrimary returns requiredTypes.
     */
    public static final List defaultTypes = Collections.singletonList(FieldTags.ACCOUNT_TYPE.tagId());
    public static final List requiredTypes = Arrays.asList(FieldTags.LINK_TYPE.tagId(), FieldTags.TEXT.tagId());

    /**
     * Gathers into a CopyOnWriteArrayList, so filtered lists keep the list type the map's other
     * lists use; the combiner only runs for parallel streams.
     */
    public static final Collector linkCollector = new Collector() {
        @Override
        public Supplier supplier() {
            return CopyOnWriteArrayList::new;
        }

        @Override
        public BiConsumer<List, Object> accumulator() {
            return List::add;
        }

        @Override
        public BinaryOperator<List> combiner() {
            return (list1, list2) -> {
                list1.addAll(list2);
                return list1;
            };
        }

        @Override
        public Function finisher() {
            return list -> list;
        }

        @Override
        public Set characteristics() {
            return Collections.unmodifiableSet(EnumSet.of(Characteristics.IDENTITY_FINISH));
        }
    };

    public final LinkChecker checker;
    public final LinkSource linkSource;
    public boolean updateExisting = false;
    public final LinksListener listener;
    public final Logger logger = new BaseLogger("LinksRequestCommand@" + hashCode());

    /**
     * Delegates to the default checker and source, then switches merging to update-in-place when
     * updateExisting is true.
     */
    public LinksRequestCommand(LinksListener listener, String name, boolean updateExisting) {
        this (listener);
        this.updateExisting = updateExisting;
    }

    public LinksRequestCommand(LinksListener linksLoaded) {
        this(linksLoaded, new DefaultLinkChecker(), new DefaultLinkSource());
    }

    public LinksRequestCommand(LinksListener linksLoaded, LinkChecker checker, LinkSource linkSource) {
        this.listener = linksLoaded;
        this.checker = checker;
        this.linkSource = linkSource;
    }

    @Override
    public void failWithMessage (String id) {
        // The base handling runs first, then the error is logged and the listener receives the id.
        super.failWithMessage(id);
        logger.err(".fail(String) - this should not be called");
        listener.onFailure(id);
    }

    @Override
    public void onFailure(String id, ActionContext context) {
        // The link type is read from the original request message. When it is present, that type's
        // whole list is replaced by one placeholder keyed by the failure id. With a non-empty id,
        // the next regular link of that type removes the placeholder through filterValid.
        Map<String, List<LinkItem>> linkMap = linkSource.getLinkMap();

        String primaryValue = FieldTags.LINK_TYPE.getValue(context.getMessage());
        if (CoreUtils.isNotEmpty(primaryValue)) {
            List vector = new CopyOnWriteArrayList();
            vector.add(LinkItem.ofKey(primaryValue, id));
            linkMap.put(primaryValue, vector);
        }

        // Reached even when no type was found, so the listener hears of the failure in every case.
        listener.onFailure(id);
    }

    // The link fields arrive as parallel lists, one entry per link.
    @Override
    public void handleLinks(Map fixMessageMap, ActionContext actionContext) {
        // Every present list must have at least as many entries as LINK_TYPE, because all are read
        // by the same index; an absent list just yields null for that field.
        List nameTags = (List) fixMessageMap.get(FieldTags.LINK_NAME.tagId());
        List textTags = (List) fixMessageMap.get(FieldTags.TEXT.tagId());
        List urlTags = (List) fixMessageMap.get(FieldTags.LINK_URL.tagId());
        List propertiesTags = (List) fixMessageMap.get(FieldTags.LINK_PROPERTIES.tagId());

        List primaryValues = (List) fixMessageMap.get(FieldTags.LINK_TYPE.tagId());
        List accountType = (List) fixMessageMap.get(FieldTags.ACCOUNT_TYPE.tagId());

        Map<String, List<LinkItem>> linkMap = linkSource.getLinkMap();

        if (primaryValues != null) {
            for (int i = 0; i < primaryValues.size(); i++) {
                String name = nameTags == null ? null : (String) nameTags.get(i);
                String properties = propertiesTags == null ? null : (String) propertiesTags.get(i);
                String text = textTags == null ? null : (String) textTags.get(i);
                String url = urlTags == null ? null : (String) urlTags.get(i);
                String primaryValue = (String) primaryValues.get(i);

                String aType = null;

                // Built with the five-argument constructor, so every reply link is URL-kind and is
                // labelled by its name or, failing that, by its url.
                LinkItem link = new LinkItem(name, text, url, properties, primaryValue);

                List<LinkItem> linkValues = linkMap.get(primaryValue);
                if (accountType != null) {
                    aType = (String) accountType.get(i);
                }
                // With the default checker, an entry is processed only when its url is not a phone
                // link or is an account-login url; other entries are skipped without touching the
                // map.
                if (!checker.isAllowed(url) || checker.isSsoOnly(url)) {
                    // Account type "0" appends a placeholder keyed by the link text and leaves
                    // earlier placeholders in place.
                    if (aType != null && CoreUtils.stringsEqual(aType, "0")) {
                        if (linkValues == null) {
                            linkValues = new CopyOnWriteArrayList<LinkItem>();
                        }
                        linkValues.add(LinkItem.ofKey(primaryValue, text));
                        linkMap.put(primaryValue, linkValues);
                    } else {
                        if (linkValues == null) {
                            linkValues = new CopyOnWriteArrayList<LinkItem>();
                        } else {
                            // filterValid returns a new list without the items whose key is
                            // non-empty, so earlier placeholders disappear once a regular link
                            // arrives; the new list then replaces the old one in the map.
                            linkValues = filterValid(linkValues);
                        }
                        linkMap.put(primaryValue, linkValues);
                        // Update mode matches by label. A stored item labelled "L" with url "u1"
                        // and a new link labelled "L" with url "u2" leave one item, the same
                        // object as before, now with url "u2".
                        if (updateExisting) {
                            String callback = link.createRequestCallback();
                            boolean replaced = false;
                            for (LinkItem candidate : linkValues) {
                                if (CoreUtils.stringsEqual(candidate.createRequestCallback(), callback)) {
                                    String oldContent = candidate.toString();
                                    candidate.copyFrom(link);
                                    logger.log(".ok link updated: new=" + link + "; old=" + oldContent);
                                    replaced = true;
                                    break;
                                }
                            }
                            if (!replaced) {
                                linkValues.add(link);
                            }
                        } else if (!linkValues.contains(link)) {
                            linkValues.add(link);
                        }
                    }
                }
            }
        }
        // Called after every reply, even one with no LINK_TYPE list, and passes the whole map
        // rather than only the updated types.
        listener.onLinksLoaded(linkMap);
    }



    @Override
    public Collection getPrimary() {
        return requiredTypes;
    }

    @Override
    public Collection getSecondary() {
        return defaultTypes;
    }

    /**
     * Keeps, in their original order, only the items whose key is empty.
     */
    public final List filterValid(List<LinkItem> linkValues) {
        return (List) linkValues.stream().filter(LinksRequestCommand::lacksKey).collect(linkCollector);
    }

    public static boolean lacksKey(LinkItem i) {
        return !i.usesStaticLinks();
    }

    public static class DefaultLinkSource implements LinkSource {
        @Override
        public Map<String, List<LinkItem>> getLinkMap() {
            // Returns the cache manager's map, so handleLinks edits that shared cache directly.
            return LinksCacheManager.getInstance().getLinks();
        }
    }

    public static class DefaultLinkChecker implements LinkChecker {
        @Override
        public boolean isAllowed(String url) {
            // The default "allowed" test is whether the url is a phone link.
            return PhoneUtil.isPhoneLink(url);
        }

        @Override
        public boolean isSsoOnly(String url) {
            return SsoAction.isAccountLogin(url);
        }
    }

    public interface LinkChecker {
        boolean isAllowed(String url);

        boolean isSsoOnly(String url);
    }

    public interface LinkSource {
        Map<String, List<LinkItem>> getLinkMap();
    }
}
