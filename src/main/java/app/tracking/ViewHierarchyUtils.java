package app.tracking;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import res.LabelKeys;
import res.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import text.CoreUtils;

/**
 * Hierarchy utils for view & activity.
 */
public abstract class ViewHierarchyUtils {

    public static final int MAX_DEPTH = 50;

    public static String getClassName(Object object) {
        if (object != null) {
            return object.getClass().getSimpleName();
        }
        return "null";
    }

    public static boolean isIgnoredView(View view) {
        int id = view.getId();
        // These inbox views are never returned as the touched view; the search moves past them to
        // the views below.
        if (id == ViewIds.inbox_layout || id == ViewIds.inbox_view || id == ViewIds.inbox_text) {
            // ignore hierarchy disruptors
            return true;
        }
        return false;
    }

    public static String describeView(View view, String classname) {
        StringBuilder sb = new StringBuilder();
        int id = view.getId();

        if (CoreUtils.isNotEmpty(classname)) {
            sb.append(classname);
            sb.append("|");
        }
        String viewClass = ViewHierarchyUtils.getClassName(view);
        sb.append(viewClass);

        if (id != View.NO_ID) {
            Resources res = view.getContext().getResources();
            // Only positive ids with a nonzero top byte are looked up, since only these are
            // resource ids; ids set at runtime are skipped.
            if (id > 0 && (id >>> 24) != 0 && res != null) {
                try {
                    String entryName = res.getResourceEntryName(id);
                    sb.append("|");
                    sb.append(entryName);
                } catch (Resources.NotFoundException e) {
                    // do no action here
                }
            }
        }
        return sb.toString();
    }

    public static String formatThrowable(Throwable e) {
        StackTraceElement[] stacktrace = e.getStackTrace();

        StringBuilder tb = new StringBuilder(CoreUtils.sanitize(e.getMessage()));
        // At most 50 stack frames are added, to keep the text bounded.
        for (int i = 0; i < stacktrace.length && i < 50; i++) {
            tb.append("\n at " + stacktrace[i]);
        }
        return tb.toString();
    }

    /**
     * Collects the descriptions of the views from the content root down to the target view.
     *
     * @param hierarchy  content root, not included in result
     * @param activity   activity
     * @param eventView  target view (will be included in result)
     * @param ipoMapList receives the tags of the views on the path
     */
    public static ArrayList collectViewPath(Activity activity, ViewGroup hierarchy, View eventView, List ipoMapList) {

        // prepare id - fragment mapping so we won't need to iterate over all fragments for all view.
        Map<Integer, String> fragmentMap; // <fragment_id, fragment_name>
        // Fragment names are looked up by view id, so views that are not a fragment's container
        // get no fragment prefix.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                fragmentMap = new HashMap<Integer, String>();
                for (Fragment f : fragments) {
                    if (f != null) {
                        fragmentMap.put(f.getId(), ViewHierarchyUtils.getClassName(f));
                    }
                }
            } else {
                fragmentMap = null;
            }
        } else {
            fragmentMap = null;
        }

        ArrayList<String> viewHierarchy = new ArrayList<String>();
        // Walks from the target up to the content root; the root itself is left out, and a null
        // target gives an empty list.
        while (eventView != null && eventView != hierarchy /*content*/) {
            String fragmentName = fragmentMap != null && eventView.getId() != View.NO_ID ? fragmentMap.get(eventView.getId()) : null;

            String viewDescription = ViewHierarchyUtils.describeView(eventView, fragmentName);
            viewHierarchy.add(viewDescription);

            Object tag = eventView.getTag(LabelKeys.view_label);
            if (tag != null) {
                // Tags are added leaf first and are not reversed, unlike the descriptions.
                ipoMapList.add(tag.toString());
            }

            ViewParent parent = eventView.getParent();
            if (parent != null && parent instanceof View) {
                eventView = ((View) parent);
            } else {
                eventView = null; // no parent or parent is not a view
            }
        }

        // The walk collects leaf first; reversing gives the order from root to target.
        Collections.reverse(viewHierarchy);
        return viewHierarchy;
    }

    public static void setViewTag(View view, String tag) {
        view.setTag(LabelKeys.view_label, tag);
    }

    public static void setDialogTag(Dialog dialog, String tag) {
        View rootView = dialog.getWindow().getDecorView().getRootView();
        setViewTag(rootView, tag);
    }

    public static boolean isViewAt(View view, int x, int y) {
        if (!view.isShown()) {
            return false;
        }
        int[] local = new int[2];
        view.getLocationOnScreen(local);
        Rect rect = new Rect(local[0], local[1], local[0] + view.getWidth(), local[1] + view.getHeight());

        if (rect.contains(x, y)) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param group root
     * @param x finger X on screen
     * @param y finger Y on screen
     * @param depth current nesting level
     * @return direct or nested(if have no suitable direct) child view under finger
     */
    public static View findViewAt(ViewGroup group, int x, int y, int depth) {
        // Past depth 50 this returns null, so the caller falls back to the enclosing group, if
        // that group is not ignored.
        if (depth > MAX_DEPTH) {
            return null; // do not allow the system to hang forever.
        }
        int childCount = group.getChildCount();
        // Groups with more than 2000 children are returned whole and not searched.
        if (childCount > 2000) {
            return group; // do not allow the system to hang forever.
        }

        View result=null;
        // Iterates from the last child, which is drawn on top, so the topmost view under the point
        // wins.
        for (int i = childCount - 1; i >= 0; i--) {
            // check views from the topmost to the bottom
            View child = group.getChildAt(i);
            if (isViewAt(child, x, y)) {
                if (child instanceof ViewGroup) {
                    result = findViewAt((ViewGroup) child, x, y, depth+1);
                    // The deepest matching descendant is preferred over the group itself.
                    if(result!=null) return result;

                    if (!isIgnoredView(child)) return child;
                } else {
                    if (!isIgnoredView(child)) return child;
                }

            }
        }
        // Null when no visible child contains the point.
        return result;
    }

    /**
     * @param activity activity
     * @param window window to search in
     * @param event touch event
     * @param ipoMapList receives the tags of the views on the path
     * @return descriptions of the views under the touch point
     */
    public static ArrayList collectTouchPath(Activity activity, Window window, MotionEvent event,List ipoMapList) {
        ViewGroup hierarchy = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        // drill down the hierarchy and collect views which contain received coordinates.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Raw coordinates are screen-relative, matching the getLocationOnScreen test in isViewAt.
        View eventView = findViewAt(hierarchy, x, y, 1);
        return collectViewPath(activity, hierarchy, eventView,ipoMapList);
    }
}
