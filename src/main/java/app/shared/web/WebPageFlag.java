/*
 * Named flags for web pages. Flag lists store these flags as their tag strings, and helpers add a
 * tag to a list or test a list for one.
 */
package app.shared.web;

import java.util.ArrayList;
import java.util.List;

import utils.MessageUtils;

public class WebPageFlag {

    public static final WebPageFlag  longDisclosure       = new WebPageFlag("long_disclosure");
    public static final WebPageFlag  ignoreSafeArea       = new WebPageFlag("ignore_safe_area");
    public static final WebPageFlag  highlightNavItem     = new WebPageFlag("highlight_nav_item");
    public static final WebPageFlag  hideToolbar          = new WebPageFlag("hide_toolbar");

    public final String tag;
    public String getTag() {
        return tag;
    }

    public WebPageFlag(String t) {
        this.tag = t;
    }

    /**
     * Returns a new list and leaves existingFlags untouched. The tag is appended only when the
     * exact string is not already present, so adding hideToolbar twice yields one "hide_toolbar".
     */
    public static List addFlag(List existingFlags, WebPageFlag flag) {
        List flags = new ArrayList();
        if ( existingFlags != null) {
            flags.addAll( existingFlags );
        }
        if ( !flags.contains( flag.getTag() ) ) {
            flags.add( flag.getTag() );
        }
        return flags;
    }

    public static boolean lacksLongDisclosure(List tags) {
        return ! containsFlag(longDisclosure, tags);
    }

    // a tag matches when it contains the flag's name
    public static final boolean containsFlag(WebPageFlag flag, List tags) {
        // For example, a tag "long_disclosure_extra" also counts as longDisclosure; a list that
        // fails the non-empty check returns false.
        if (MessageUtils.isNotEmptyCollection(tags)) {
            for (String tag : (List<String>) tags) {
                if (tag.contains(flag.tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasLongDisclosure(List tags) {
        return containsFlag(longDisclosure, tags);
    }

    /**
     * True only when ignoreSafeArea is present and longDisclosure is absent, because the long
     * disclosure check takes precedence.
     */
    public static boolean hasIgnoreSafeAreaOnly(List tags) {
        if (containsFlag(longDisclosure, tags)) return false;
        return containsFlag(ignoreSafeArea, tags);
    }
}
