/*
 * Base for activities that page through full-screen images with a PageFlipper. onCreateGuarded
 * reuses a located subscription or creates one and registers it with SubscriptionManager.
 * populateImages adds RecyclableImageView pages until the requested index exists, then jumps to
 * it. The pager's overrides preload the target page before each move and ignore requests while an
 * animation runs. Image updates that arrive mid-animation are deferred by onImagesUpdated and
 * replayed in onSwiperAnimationEnd, which also recycles every page except the current one shortly
 * afterwards.
 */
package sab.gt.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.client.SubscriptionManager;

import control.Control;

import chart.ChartImage;

import java.util.ArrayList;

import colors.ColorPalette;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.RecyclableImageView;
import app.shared.ui.component.GradientHalfDrawable;
import app.shared.ui.PageFlipper;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public abstract class BaseAdImageActivity<T extends AdImageSubscription> extends BaseImageActivity<T> {
    protected T m_subscription;
    private boolean m_loading;
    protected PageFlipper m_swiper;
    /**
     * Set when an image update arrives during an animation, so the page rebuild waits for the
     * animation to end.
     */
    private boolean m_delayImagesUpdate;

    public static void applyLoadingDummyColors(final TextView dummy) {
        // Demo mode gets the dark gradient and dark text colour; otherwise the light pair is used.
        final GradientHalfDrawable background = Control.isDemoMode() ? new GradientHalfDrawable(
                ColorPalette.DARK_START, ColorPalette.DARK_END) : new GradientHalfDrawable(
                ColorPalette.LIGHT_START, ColorPalette.LIGHT_END);

        final int textColor = Control.isDemoMode() ? ColorPalette.DARK_TEXT
                : ColorPalette.LIGHT_TEXT;

        dummy.setBackgroundDrawable(background);
        dummy.setTextColor(textColor);
    }

    public static void cleanupView(View view) {
        // Only recyclable image views release their image; other views and null pass through
        // unchanged.
        if (view instanceof RecyclableImageView) {
            final RecyclableImageView rimg = (RecyclableImageView) view;
            rimg.recycle();
        }
    }

    private ImageView createImageView(Rect imgSize, Bitmap decoded) {
        RecyclableImageView view = new RecyclableImageView(this);

        setBitmap(imgSize, decoded, view);

        return view;
    }

    public abstract T createSubscription();

    public ChartImage getAdBrowser() {

        // Asks the subscription to build its result and returns no chart image, so callers use it
        // only for that side effect.
        m_subscription.createResult();
        return null;
    }

    public int getCurrentPageIndex() {
        return m_swiper.getDisplayedPageIndex();
    }

    public Rect getImageSize(DisplayMetrics displayMetrics) {
        // Covers the whole display, e.g. a 1080×1920 screen gives Rect(0, 0, 1080, 1920).
        return new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public int getPageCount() {
        return m_swiper.getPageCount();
    }

    @Override
    public BaseSubscription getSubscription() {
        // Before onCreateGuarded has set the subscription, the base class's subscription is
        // returned.
        return m_subscription == null ? super.getSubscription(): m_subscription;
    }

    public void onAfterSwiperChange() {
        updatePageIndicator();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        BaseSubscription subscription = locateSubscription();
        // A located subscription is reused; a new one is created only when none is found, and
        // either is registered.
        m_subscription = (T) (subscription != null ? subscription : createSubscription());
        SubscriptionManager.addSubscription(m_subscription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about_menu, menu);
        return true;
    }

    @Override
    public void onDestroyGuarded() {
        // The pager is null if the activity ends before setupSwiper has run.
        if (m_swiper != null) {
            removeAllSwiperViews();
        }
        super.onDestroyGuarded();
    }

    public void onImagesUpdated() {
        // Rebuilding pages mid-animation is put off: only the indicator is refreshed now, and
        // onSwiperAnimationEnd does the rebuild.
        if (m_swiper.isAnimating()) {
            MessageUtils.logDebug("onImagesUpdated inAnimation -> delayImagesUpdate");
            m_delayImagesUpdate = true;
            updatePageIndicator();
        } else {
            m_delayImagesUpdate = false;
            MessageUtils.logDebug("onImagesUpdated !inAnimation -> onImagesUpdatedInt");
            onImagesUpdatedInt();
        }
    }

    public void onImagesUpdatedInt() {

        // update current page
        populateImages(getCurrentPageIndex());
        updatePageIndicator();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The pager gets the key first; the base activity sees it only if the pager does not
        // consume it.
        if (m_swiper.onKey(null, keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem food) {

        switch (food.getItemId()) {
        case R.id.next_about_page:
            m_swiper.showNextPage();
            return true;

        case R.id.prev_about_page:
            m_swiper.showPreviousPage();
            return true;

        default:
            return super.onOptionsItemSelected(food);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each item is enabled only when the pager can move that way, e.g. both are enabled on a
        // middle page.
        menu.findItem(R.id.next_about_page).setEnabled(m_swiper.hasNext());

        menu.findItem(R.id.prev_about_page).setEnabled(m_swiper.hasPrevious());

        return true;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);

        // Uses the same key that AboutActivity reads back in onCreateGuarded.
        outState.putInt("sab.gt.activity.image.aboutPageNumber", getCurrentPageIndex());
    }

    public void onSwiperAnimationEnd() {
        MessageUtils.logDebug("onSwiperAnimationEnd delayImagesUpdate=" + m_delayImagesUpdate);
        // Runs the page rebuild that onImagesUpdated deferred during the animation, once only.
        if (m_delayImagesUpdate) {
            m_delayImagesUpdate = false;
            onImagesUpdatedInt();
        }

        final View view = m_swiper.getCurrentPage();
        if (view != null) {
            // After 50 ms, the index and count are read again and every other page is recycled;
            // e.g. with 3 pages on index 1, pages 0 and 2 are cleaned up.
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final int currentIndex = m_swiper.getDisplayedPageIndex();
                    final int viewsCount = m_swiper.getPageCount();
                    MessageUtils.logDebug("onSwiperAnimationEnd().post() currentIndex=" + currentIndex
                            + "; viewsCount=" + viewsCount);
                    for (int i = 0; i < viewsCount; i++) {
                        if (currentIndex != i) {
                            final View view = m_swiper.getPage(i);
                            MessageUtils.logDebug(" cleanupView at index " + i);
                            cleanupView(view);
                        }
                    }
                }
            }, 50);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the pager, and its return value tells whether the event was
        // consumed.
        return m_swiper.handleTouch(event);
    }

    public void populateImages(final int position) {
        final DisplayMetrics disMet = BaseUIUtil.getDisplayMetricsFor(this);
        final Rect imgSize = getImageSize(disMet);

        getAdBrowser();
        // The result holds no image (createResult gives none): each page up to position shows the empty image.
        while (m_swiper.getPageCount() <= position) {
            m_swiper.addPage(createImageView(imgSize, null));
        }
        // The overridden goToPage preloads this page first and does nothing while an animation
        // runs.
        m_swiper.goToPage(position);
    }

    public void preLoadView(int loadIndex) {

        final int viewsCount = m_swiper.getPageCount();
        MessageUtils.logDebug("preLoadView(loadIndex=" + loadIndex + ") viewsCount=" + viewsCount + "; currentIndex="
                + m_swiper.getDisplayedPageIndex());

        // Out-of-range indices are skipped, so moving past the first or last page preloads
        // nothing.
        if (loadIndex >= 0 && loadIndex < viewsCount) {
            getAdBrowser();
            setBitmap(getImageSize(BaseUIUtil.getDisplayMetricsFor(this)), null, (ImageView) m_swiper.getPage(loadIndex));
        }
    }

    public void removeAllSwiperViews() {

        // Each page is recycled before the pager drops it.
        for (View view : m_swiper.getPages()) {
            cleanupView(view);
        }
        m_swiper.removeAllPages();
    }

    @Override
    public void setBitmap(Rect imgSize, Bitmap img, ImageView view) {
        // The base setBitmap reads the image's width and height, so a null image gets the empty
        // drawable instead.
        if (img == null) {
            view.setImageResource(R.drawable.empty);
        } else {
            super.setBitmap(imgSize, img, view);
        }
    }

    public void setupSwiper() {

        // Only previous-page and animation-end events do work; onPrevious refreshes the indicator.
        PageFlipper.FlipListener listener = new PageFlipper.FlipListener() {

            @Override
            public void onAnimationEnd() {
                onSwiperAnimationEnd();
            }

            @Override
            public void onNext() {
            }

            @Override
            public void onPrevious() {
                onAfterSwiperChange();
            }

        };
        m_swiper = new PageFlipper(this, R.id.swipe_ads, listener) {

            @Override
            public void goToPage(int pageIndex) {

                // Requests made while an animation runs are ignored, and no preload happens
                // either.
                if (!isAnimating()) {
                    preLoadView(pageIndex);
                    super.goToPage(pageIndex);
                }
            }

            @Override
            public void showNextPage() {
                if (!isAnimating()) {
                    // Preloads the page that is about to be shown; at the last page the index is
                    // out of range, so preLoadView skips it.
                    preLoadView(m_swiper.getDisplayedPageIndex() + 1);
                    super.showNextPage();
                }
            };

            @Override
            public void showPreviousPage() {

                if (!isAnimating()) {
                    preLoadView(m_swiper.getDisplayedPageIndex() - 1);
                    super.showPreviousPage();
                }
            };
        };
    }

    public abstract void updatePageIndicator();
}
