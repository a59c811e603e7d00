/*
 * Shows quote pages in a ViewFlipper and switches between them with direction-aware slide
 * animations. Pages come from the host's page tracker. In single-page mode only the current page
 * is built, and each switch inserts the target page and removes the old one later. In multi-page
 * mode every page is built up front and a switch only changes the displayed child. The animating
 * flag and pendingListener guard against overlapping switches and against late animation callbacks
 * after dismissal. A static switch turns animations off for every instance when a switch runs too
 * slowly.
 */
package app.shared.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.quotes.AbstractQuoteTable;
import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;


import res.AnimationIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.BaseUIUtil;
import app.shared.util.DismissCallback;

import utils.DebugSettings;
import utils.MessageUtils;

public abstract class PageSwiper implements DismissCallback {

    public static class PageIndex {
        /**
         * NEXT and PREVIOUS are negative sentinels that host.resolveIndex turns into a real page
         * index; other values are direct indexes.
         */
        public static PageIndex NEXT = new PageIndex(-1);
        public static PageIndex PREVIOUS = new PageIndex(-2);

        public final int index;

        public PageIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return "PageIndex{" +
                    index +
                    '}';
        }
    }

    public final PageHost host;
    public final ViewFlipper pageFlipper;
    public final boolean singlePage;
    /**
     * Kept in the same order as the flipper's children: both get new pages at index 0.
     */
    public final List pageViews = new ArrayList();
    /**
     * True from the start of an animated switch until it finishes. While set, further switch
     * requests are ignored.
     */
    public boolean animating;
    /**
     * Set only when a switch starts with animations enabled; finishSwitch measures elapsed time
     * from it.
     */
    public long lastShowTime;
    /**
     * Holds the listener of the switch now in flight. Clearing it makes that switch's
     * onAnimationEnd do nothing.
     */
    public SimpleAnimationListener pendingListener;

    public final Animation forwardInAnim;
    public final Animation forwardOutAnim;
    public final Animation backInAnim;
    public final Animation backOutAnim;

    /**
     * Static, so turning it off in finishSwitch affects every PageSwiper instance.
     */
    public static boolean animationEnabled = true;

    public static boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public static void setAnimationEnabled(boolean v) {
        animationEnabled = v;
    }

    public static boolean transitionEnabled = true;

    public static boolean isTransitionEnabled() {
        return transitionEnabled;
    }

    public static void setTransitionEnabled(boolean v) {
        transitionEnabled = v;
    }

    public abstract static class PageViewHolder {
        public final Object data;
        public final View view;
        public final OneWayScrollPaceableRecyclerView recycler;

        public PageViewHolder(Object data,
                              View view,
                              OneWayScrollPaceableRecyclerView recycler) {
            this.data = data;
            this.view = view;
            this.recycler = recycler;
        }

        public View getPageView() {
            return view;
        }

        public OneWayScrollPaceableRecyclerView getRecycler() {
            return recycler;
        }

        public void onRecycle() {
        }

        public void onRelease() {
        }

        public Object getData() {
            return data;
        }
    }

    public PageSwiper(PageHost host,
                      ViewFlipper pageFlipper,
                      boolean singlePage) {

        this.host = host;
        Activity activity = host.activity();
        this.pageFlipper = pageFlipper;

        boolean rtl = BaseUIUtil.isRtlLayout();
        // In right-to-left layouts, the forward and backward animation resources are swapped so
        // pages still slide in the reading direction.
        this.forwardInAnim = AnimationUtils.loadAnimation(activity,
                rtl ? AnimationIds.pageInBackward : AnimationIds.pageInForward);
        this.forwardOutAnim = AnimationUtils.loadAnimation(activity,
                rtl ? AnimationIds.pageOutBackward : AnimationIds.pageOutForward);
        this.backInAnim = AnimationUtils.loadAnimation(activity,
                rtl ? AnimationIds.pageInForward : AnimationIds.pageInBackward);
        this.backOutAnim = AnimationUtils.loadAnimation(activity,
                rtl ? AnimationIds.pageOutForward : AnimationIds.pageOutBackward);

        // If true - single page preloaded and then set as current
        // If false - all pages preloaded but the current becomes chosen instead
        this.singlePage = singlePage;
        initFromTracker();
    }

    public void refresh() {
        // Tears down all views and listeners before rebuilding them from the tracker's current
        // state.
        onDismiss();
        initFromTracker();
    }

    public void focusPage() {
        pageFlipper.requestFocus();
    }

    public void showNext() {
        showNextPage(null);
    }

    public void showPrevious() {
        showPreviousPage(null);
    }

    public void navigate(boolean forward) {
        if (forward) showPrevious();
        else showNext();
    }

    @Override
    public void onDismiss() {
        for (PageViewHolder v : (List<PageViewHolder>) pageViews)
            v.onRecycle();
        pageViews.clear();
        pageFlipper.removeAllViews();
        // Clearing this before cancelling makes any onAnimationEnd triggered by the cancel skip
        // completeSwitchFor, so no removal or callback runs on torn-down views.
        pendingListener = null;
        if (backInAnim != null && backInAnim.hasStarted()) {
            backInAnim.cancel();
        }
        if (backOutAnim != null && backOutAnim.hasStarted()) {
            backOutAnim.cancel();
        }
        if (forwardInAnim != null && forwardInAnim.hasStarted()) {
            forwardInAnim.cancel();
        }
        if (forwardOutAnim != null && forwardOutAnim.hasStarted()) {
            forwardOutAnim.cancel();
        }
        animating = false;
    }

    public abstract boolean canShowPrevious();

    public abstract boolean canShowNext();

    public final void initFromTracker() {
        QuotesPageTracker tracker = host.pageTracker();
        QuotePage currentPage = tracker.getCurrentPage();
        // Single-page mode builds only the current page.
        List<QuotePage> pages = singlePage
                ? Collections.singletonList(currentPage)
                : tracker.getPages();
        initPages(pages, currentPage);
    }

    public PageViewHolder getCurrentPageViewHolder() {
        PageViewHolder result = null;
        if (singlePage) {
            result = pageViews.size() > 0
                    ? (PageViewHolder) pageViews.get(0)
                    : null;
        } else {
            // In multi-page mode, the tracker's current index doubles as the index into pageViews;
            // an index beyond the list returns null.
            int wIndex = host.pageTracker().getCurrentIndex();
            if (pageViews.size() > wIndex) {
                result = (PageViewHolder) pageViews.get(wIndex);
            }
        }
        return result;
    }

    public void showPreviousPage(Runnable onComplete) {
        if (canShowPrevious())
            showPageForward(PageIndex.PREVIOUS, onComplete);
    }

    public void showNextPage(Runnable onComplete) {
        if (canShowNext())
            showPageBackward(PageIndex.NEXT, onComplete);
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Tops up the flipper when the tracker has more pages than children. Example: 5 pages and 3
     * children add pages 0 and 1, each inserted at the front.
     */
    public void fillPages() {
        if (singlePage) return;

        QuotesPageTracker tracker = host.pageTracker();
        List<QuotePage> pages = tracker.getPages();
        int numPages = pages.size();
        int children = pageFlipper.getChildCount();
        if (numPages > children) {
            for (int i = 0; i < numPages - children; i++) {
                addPageView(pages.get(i), tracker.getCurrentPage());
            }
        }
    }

    public final void initPages(List<QuotePage> pages, QuotePage currentPage) {
        // Pages are added from last to first, each at index 0, so [A, B, C] ends up in that order.
        for (int i = pages.size() - 1; i >= 0; i--)
            addPageView(pages.get(i), currentPage);
        int index = host.pageTracker().getCurrentIndex();
        // In single-page mode there is one child. ViewAnimator treats an index at or past the
        // child count as 0, so that page is shown.
        pageFlipper.setDisplayedChild(index);
    }

    public final void addPageView(QuotePage quotePage, QuotePage currentPage) {
        // A page is selected only if it is the same object as the tracker's current page.
        boolean selected = quotePage == currentPage;
        AbstractQuoteTable adapter = host.createQuotesAdapter(quotePage, selected);
        PageViewHolder pageViewHolder = host.createPageViewHolder(adapter);
        View pageView = pageViewHolder.getPageView();
        pageFlipper.addView(pageView, 0);
        OneWayScrollPaceableRecyclerView recycler = pageViewHolder.getRecycler();
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(host.activity(),
                adapter.getColumnWidth());
        // The table layout manager reports horizontal scrolling to the recycler's own listener.
        layoutManager.setScrollListener(recycler.getHScrollListener());
        recycler.setLayoutManager(layoutManager);
        recycler.setHasFixedSize(true);
        recycler.setDrawingCacheEnabled(true);
        recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // populate actual data
        recycler.setAdapter(adapter);
        // Inserted at 0 to match the flipper position used just above.
        pageViews.add(0, pageViewHolder);
    }

    public void onPageRemoved(View pageView) {
    }

    public static SimpleAnimationListener getPendingListener(PageSwiper pageSwiper) {
        return pageSwiper.pendingListener;
    }

    public static void setPendingListener(PageSwiper pageSwiper, SimpleAnimationListener pendingListener) {
        pageSwiper.pendingListener = pendingListener;
    }

    public final void setupAnimationEnd(Animation animation,
                                   View viewToRemove,
                                   Runnable onComplete,
                                   PageIndex pageIndex) {
        if (animation != null) {
            // The listener is stored as pendingListener at the same moment it is attached, so
            // onDismiss or a later switch can disown it.
            animation.setAnimationListener(pendingListener = new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onSwitchStart();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The listener detaches itself first, so a reused Animation object does not
                    // call it again.
                    animation.setAnimationListener(null);
                    if (getPendingListener(PageSwiper.this) != null) {
                        setPendingListener(PageSwiper.this, null);
                        completeSwitchFor(PageSwiper.this, viewToRemove, onComplete, pageIndex);
                    } else { // could have been cleared
                        MessageUtils.logWarning("  onAnimationEnd IGNORED - listener cleared");
                    }
                }
            });
        } else {
            MessageUtils.logInfo("PageSwiper.setupAnimationEnd() no animation requested");
            // Without an animation there is no end callback to wait for. A leftover listener from
            // an earlier switch is dropped so that it cannot complete that switch later.
            if (pendingListener != null) {
                MessageUtils.logWarning("  got concurrent AnimationEndListener, clearing it");
                pendingListener = null;
            }

            onSwitchStart();
            finishSwitch(viewToRemove, onComplete, pageIndex);
        }
    }

    public void showPageWithoutAnimation(PageIndex pageIndex, Runnable onComplete) {
        showPageWithAnimations(pageIndex, null, null, onComplete);
    }

    public void showPageBackward(PageIndex pageIndex, Runnable onComplete) {
        showPageWithAnimations(pageIndex, backInAnim, backOutAnim, onComplete);
    }

    public void showPageForward(PageIndex pageIndex, Runnable onComplete) {
        showPageWithAnimations(pageIndex, forwardInAnim, forwardOutAnim, onComplete);
    }

    public final void showPageWithAnimations(PageIndex pageIndex,
                                        Animation in,
                                        Animation out,
                                        Runnable onComplete) {
        if (animating) {
            MessageUtils.logInfo("PageSwiper.showOtherPage() pageIndex=" + pageIndex.getIndex() + "; do not change page if one change is still running");
            return;
        }

        // With animations disabled globally, both animations are nulled; the switch then completes
        // synchronously and lastShowTime stays unchanged.
        if (!animationEnabled) {
            in = null;
            out = null;
        } else {
            lastShowTime = System.currentTimeMillis();
        }
        // Only an in-animation makes the switch asynchronous, so only then is the swiper marked
        // busy.
        animating = (in != null);
        onSwitchPrepare(pageIndex);

        int nextIndex = host.resolveIndex(pageIndex);
        if (singlePage) {
            // Old holders are dropped from the list without onRecycle, and their views stay in the
            // flipper until finishSwitch removes them.
            pageViews.clear();
            QuotesPageTracker tracker = host.pageTracker();
            QuotePage page = (QuotePage) tracker.getPages().get(nextIndex);
            QuotePage currentPage = tracker.getCurrentPage();
            // The target page is inserted at index 0, ahead of the current one. showNext then
            // moves past the last child and wraps around to it.
            addPageView(page, currentPage);

            pageFlipper.setInAnimation(in);
            pageFlipper.setOutAnimation(out);
            View viewToRemove = pageFlipper.getCurrentView();
            pageFlipper.showNext();
            setupAnimationEnd(in, viewToRemove, onComplete, pageIndex);
        } else {
            // Multi-page mode can show only pages that already have a child. A missing target is
            // logged and finished with no animation and no view to remove.
            if (nextIndex < pageFlipper.getChildCount()) {
                pageFlipper.setInAnimation(in);
                pageFlipper.setOutAnimation(out);
                View viewToRemove = pageFlipper.getCurrentView();
                pageFlipper.setDisplayedChild(nextIndex);
                setupAnimationEnd(in, viewToRemove, onComplete, pageIndex);
            } else {
                MessageUtils.logWithFlag("PageSwiper.showOtherPage() no new page to switch: we had "
                        + pageFlipper.getChildCount() +
                        " children and attempted to switch to " + nextIndex, true);
                finishSwitch(null, onComplete, pageIndex);
            }
        }
    }

    public final void finishSwitch(final View viewToRemove, final Runnable onComplete, PageIndex pageIndex) {
        // Animations are cleared so that later child changes, such as initPages after a refresh,
        // happen without a transition.
        pageFlipper.setInAnimation(null);
        pageFlipper.setOutAnimation(null);
        pageFlipper.requestFocus();
        // Subclasses are notified before the caller's onComplete runs.
        onSwitchComplete(pageIndex);

        if (viewToRemove == null) {
            animating = false;
            if (onComplete != null) {
                onComplete.run();
            }
        } else if (singlePage) {
            // In single-page mode the old view is removed 200 ms later. animating stays true until
            // then, which blocks a new switch in the meantime.
            pageFlipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFlipper(PageSwiper.this).removeView(viewToRemove);
                    PageSwiper.this.onPageRemoved(viewToRemove);
                    setAnimating(PageSwiper.this, false);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }, 200);
        } else {
            animating = false;
            if (onComplete != null) {
                onComplete.run();
            }
        }

        // Watchdog on switch duration. Example: a switch started at t and finished at t+2500
        // exceeds 2000 ms, so animations stay off for all instances until
        // setAnimationEnabled(true).
        if (animationEnabled) {
            long now = System.currentTimeMillis();
            if (now - lastShowTime > 2000L) {
                animationEnabled = false;
                String message = String.format("Watchlist animation was switched off since spent %s ms > %s ms.",
                        now - lastShowTime,
                        (long) 2000);
                MessageUtils.logWithFlag(message, true);
                if (DebugSettings.getInstance().isDebugMode()) {
                    Toast.makeText(host.activity(),
                            message,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Static accessors used by the anonymous listener and runnable above to reach this instance's
     * state.
     */
    public static ViewFlipper getFlipper(PageSwiper pageSwiper) {
        return pageSwiper.pageFlipper;
    }

    public static void setAnimating(PageSwiper pageSwiper, boolean z) {
        pageSwiper.animating = z;
    }

    public static void completeSwitchFor(PageSwiper pageSwiper, View viewToRemove, Runnable onComplete, PageIndex pageIndex) {
        pageSwiper.finishSwitch(viewToRemove, onComplete, pageIndex);
    }

    public abstract void onSwitchStart();

    /**
     * Called before the target index is resolved, so a subclass can adjust state that resolveIndex
     * relies on.
     */
    public abstract void onSwitchPrepare(PageIndex pageIndex);

    public abstract void onSwitchComplete(PageIndex pageIndex);
}
