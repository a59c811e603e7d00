/*
 * Shows the about screen as full-screen, swipeable image pages with a dot indicator, reading its
 * data through the about subscription key. The base class builds and moves the pager (m_swiper);
 * this class restores the saved page index, and it opens a page-config dialog in place of the
 * options menu. That dialog offers next and previous actions that keep it open. After each move,
 * and whenever the dialog is shown, prepareConfigPageDialog resends the two items with visibility
 * taken from hasPrevious/hasNext. m_configDialog is set only while that dialog exists and is
 * cleared on dismiss.
 */
package sab.gt.activity.image;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import app.activity.base.BaseActivityController;
import app.client.SubscriptionManager;

import app.pageconfig.PageConfigDialog;

import java.util.ArrayList;
import java.util.List;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.ui.component.PageIndicatorToast;

import app.compat.AndroidResources;

public class AboutActivity extends BaseAdImageActivity<DefaultAdImageSubscription> implements ConfigMenuProvider {
    private PageIndicatorToast m_pageIndicator;
    private PageConfigDialog m_configDialog;

    public AboutActivity() {
        super();
    }

    @Override
    public DefaultAdImageSubscription createSubscription() {
        return new DefaultAdImageSubscription(SubscriptionManager.aboutKey);
    }

    @Override
    public void dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog();
        // Cleared so that later page moves stop pushing items to a dialog that is gone.
        m_configDialog = null;
    }

    private void prepareConfigPageDialog() {
        // No dialog is held before it is created or after it is dismissed, so there is nothing to
        // refresh.
        if (m_configDialog == null) return;

        List<Object> items =
                new ArrayList<>();

        // Previous comes first, then next; each flag follows the current page, e.g. on the first
        // of three pages previous is false and next is true.
        Pair<String, Boolean> goprevPage = new Pair<String, Boolean>(
                AndroidResources.getString(R.string.PREV_PAGE), m_swiper.hasPrevious());
        items.add(goprevPage);

        Pair<String, Boolean> goNextPage = new Pair<String, Boolean>(
                AndroidResources.getString(R.string.NEXT_PAGE), m_swiper.hasNext());
        items.add(goNextPage);

        // The dialog takes (title, visible) pairs and redraws its items (ConfigMenuCallback).
        m_configDialog.onMenuItemsChanged(items);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {

        Dialog dialog = super.onCreateDialog(id, args);

        if (id == BaseActivityController.DIALOG_PAGE_CONFIG) {
            // Keeps the dialog so that prepareConfigPageDialog can update its items while it is
            // open.
            m_configDialog = (PageConfigDialog) dialog;

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // Fills the items on every show, because the page may have changed since the
                    // dialog was last open.
                    refreshConfigPageDialog(AboutActivity.this);
                }
            });
        }
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The base call sets up and registers the subscription before the pages are built.
        super.onCreateGuarded(savedInstanceState);

        setFullscreen();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.about);

        TextView versionView = (TextView) findViewById(R.id.text_version);
        versionView.setText("1.4.831");

        m_pageIndicator = new PageIndicatorToast(this, 5);

        // populateImages uses m_swiper, so the pager must exist before the pages are filled.
        setupSwiper();

        // restore state
        int lastPageIndex = savedInstanceState != null ? savedInstanceState
                .getInt("sab.gt.activity.image.aboutPageNumber") : 0;

        // Builds pages up to the restored index and jumps to it; a fresh start opens page 0.
        populateImages(lastPageIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false stops the options menu from appearing, so the menu key opens only the
        // config dialog.
        showDialog(BaseActivityController.DIALOG_PAGE_CONFIG);

        return false;
    }

    @Override
    public void onPause() {
        // Dismissed so the indicator does not stay visible while the activity is paused.
        m_pageIndicator.dismiss();
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == BaseActivityController.DIALOG_PAGE_CONFIG) {
            WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
            // Sets the dialog's vertical window offset to the big-gap dimension, in pixels.
            attr.y = AndroidResources.getDimensionPixels(R.dimen.component_big_gap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dots are updated before the base class passes the touch to the pager.
        updatePageIndicator();
        return super.onTouchEvent(event);
    }

    public static void refreshConfigPageDialog(final AboutActivity activity) {
        activity.prepareConfigPageDialog();
    }

    @Override
    public List<PageConfigContext> configItemsList() {

        List<PageConfigContext> items = new ArrayList<>();

        // Both actions use ACTION_DO_NOT_DISMISS, so the dialog stays open and its items are
        // refreshed after each move.
        Runnable nextPage = () -> {
            m_swiper.showNextPage();
            prepareConfigPageDialog();
        };

        PageConfigContext.PageConfigType goNextPage = PageConfigContext.PageConfigType.ACTION_DO_NOT_DISMISS;
        items.add(new PageConfigContext(AndroidResources.getString(R.string.NEXT_PAGE), goNextPage,
                nextPage, null, "NextPage"));

        Runnable prevPage = () -> {
            m_swiper.showPreviousPage();
            prepareConfigPageDialog();
        };

        PageConfigContext.PageConfigType goPrevPage = PageConfigContext.PageConfigType.ACTION_DO_NOT_DISMISS;
        items.add(new PageConfigContext(AndroidResources.getString(R.string.PREV_PAGE),
                goPrevPage, prevPage, null, "PreviousPage"));

        return items;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.aboutKey;
    }

    @Override
    public void updatePageIndicator() {
        // Shows the pager's current index out of its page count.
        m_pageIndicator.updateDots(getCurrentPageIndex(), getPageCount());
    }
}
