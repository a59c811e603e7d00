package app.activity.base;

import app.config.DialogFactory;

import android.app.Activity;
import android.view.View;

import java.util.List;

import app.shared.ui.TwsToolbar;
import app.shared.ui.component.VerticalEllipsisForConfig;
import app.shared.util.BaseUIUtil;

import control.AllowedFeatures;

/**
 * Contract for hosts that control toolbar chrome and feature flag driven visibility.
 */
public interface ToolbarHost {

    /**
     * Changes the search visibility within the toolbar. Does nothing by default.
     */
    default void setSearchVisibility( int visibility ) {
    }

    /**
     * Sets the toolbar title.
     *
     * @param title text content to display
     */
    void setTitle( String title, int mode );

    /**
     * Refreshes the toolbar. Does nothing by default.
     */
    default void refreshToolbar() {
    }

    /**
     * Updates the navigation icon type.
     *
     * @param navDefaultDrawable desired navigation icon type
     */
    void setNavigationType( TwsToolbar.NavDefaultDrawable navDefaultDrawable );


    /**
     * Adds a custom tool view to the toolbar.
     */
    List addToolbarCustomToolView(int viewWidth, int viewHeight,
                                  int paddingStart, int paddingEnd,
                                  int marginStart, int marginEnd, String tagName);

    /**
     * The default adds nothing and returns null, so callers must check for null.
     */
    default List addToolbarCustomToolViewToTheEnd(int viewWidth, int viewHeight,
                                                  int paddingStart, int paddingEnd,
                                                  int marginStart, int marginEnd, String tagName) {
        return null;
    }

    /**
     * Default returns null when the host has no tool views.
     */
    default List addToolbarToolView(int referenceId, String inflatable) {
        return null;
    }

    default List addToolbarToolView(int referenceId, int hintPadding, String inflatable) {
        return null;
    }

    /**
     * Default reports no tool view as present.
     */
    default boolean toolViewPresent(String tagName) {
        return false;
    }

    /**
     * Removes a previously inserted tool view.
     */
    default void removeToolbarToolView(String toolbarViews) {
    }

    /**
     * Removes multiple inserted views in a single call.
     */
    default void removeToolbarToolView( List<android.view.View> tagName ) {
    }

    /**
     * Purges all tool views from the toolbar.
     */
    void clearToolbarToolViews();

    /**
     * Finds toolbar views by tag.
     */
    List findViewInToolbar(String tagName);

    /**
     * Finds toolbar views by identifier.
     */
    List findViewInToolbar(int tagName);

    /**
     * Applies the host's toolbar settings to each of the given toolbars.
     */
    static void applyToolbarConfig(List toolbars, Activity activity, ActivityHost hostState) {
        // The three-dot menu shows only if the host allows it and the page has config items; this
        // also hides the feedback button.
        final boolean handleThreeDotVisibility = hostState.allowThreeDotMenu() && DialogFactory.isPageConfigAvailable(activity);
        // The page config icon lives in the decor view, outside each toolbar, so it is set once
        // before the loop.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(activity.getWindow().getDecorView(), handleThreeDotVisibility);

        // Each element must be a TwsToolbar, or the cast throws ClassCastException.
        for (Object candidate : toolbars) {
            TwsToolbar toolbar = (TwsToolbar) candidate;
            View notificationView = toolbar.getNotificationView();
             if (notificationView != null) {
                BaseUIUtil.setVisible(notificationView, hostState.allowNotificationsOnToolbar());
                // Requests layout because toggling visibility may change the toolbar's measured
                // size.
                notificationView.requestLayout();
            }

             final boolean handleSearchIconVisibility = hostState.allowGlobalSearch();
             View searchView = toolbar.getSearchView();
            if (searchView != null) {
                BaseUIUtil.setVisible(searchView, handleSearchIconVisibility);
            }

             // In MINI search mode the title view acts as the search entry, so its clicks follow
             // the search permission.
             if (toolbar.searchDefault() == TwsToolbar.SearchDefault.MINI) {
                View searchViewWrapper = toolbar.getTitleView();
                 if (searchViewWrapper != null) {
                    searchViewWrapper.setClickable(handleSearchIconVisibility);
                }
            }

             View navMenuView = toolbar.getOptionsMenuView();
             if (navMenuView != null) {
                BaseUIUtil.setVisible(navMenuView, handleThreeDotVisibility);
            }

             View feedbackView = toolbar.getFeedbackView();
             // In internal builds the feedback view is left unchanged here.
             if (!AllowedFeatures.isInternalBuild()) {
                if (feedbackView != null) {
                    // Feedback shows only when the three-dot menu is hidden, since that menu
                    // offers a Feedback item itself.
                    BaseUIUtil.setVisible(feedbackView, !handleThreeDotVisibility && hostState.allowFeedback()
                            && activity instanceof FeedbackHost && ((FeedbackHost) activity).showFeedbackButton());
                }
            }

             TwsToolbar.NavDefaultDrawable navigationType = hostState.navigationType(toolbar);
             // A null navigation type keeps the toolbar's current icon.
             if (navigationType != null) {
                toolbar.setNavigationType(navigationType);
            }

             // One final layout pass per toolbar after all the visibility changes.
             toolbar.requestLayout();
        }
    }

}
