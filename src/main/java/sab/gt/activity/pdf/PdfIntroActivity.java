/*
 * Shows a swipeable series of intro images with a page indicator and a Done button that finishes
 * the screen. After onCreateGuarded, a runnable posted to the Done view fills the images from the
 * saved page or page 0 and updates the indicator. After setup, each swipe and each image update
 * schedules updateGaps 300 ms later. updateGaps measures the displayed image's scaled bounds and
 * uses the space around it to place the Done button, the page indicator and the prev/next tap
 * areas.
 */
package sab.gt.activity.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import app.client.SubscriptionManager;

import control.Control;

import pdf.chart.DisabledImageSubscription;

import sab.gt.activity.image.BaseAdImageActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import app.root.UiHelper;

import app.compat.AndroidResources;

import pager.PageIndicator;

/**
 * PDF charts introduction screens
 */
public class PdfIntroActivity extends BaseAdImageActivity<DisabledImageSubscription> implements PageIndicator.PageNavigator {
    private PageIndicator m_pageIndicator;
    private View m_done;

    // scale images to fit the screen
    @Override
    public ImageView.ScaleType calcScaleType(int i, int imageWidth, int imageHeight, int screenHeight) {
        return ImageView.ScaleType.FIT_CENTER;
    }


    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.pdfIntroKey;
    }

    @Override
    public DisabledImageSubscription createSubscription() {
        return new DisabledImageSubscription( SubscriptionManager.pdfIntroKey);
    }

    @Override
    public Rect getImageSize(DisplayMetrics displayMetrics) {
        return m_swiper.getPageBounds();
    }

    @Override
    public void gotoPage(int page) {
        m_swiper.goToPage( page);
    }

    @Override
    public void onAfterSwiperChange() {
        super.onAfterSwiperChange();

        updateGapsLater();
    }

    @Override
    public void onCreateGuarded( final Bundle savedInstanceState) {
        super.onCreateGuarded( savedInstanceState);

        setDarkTheme();
        setFullscreen();
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView( BaseUIUtil.wrapViews( this, R.layout.pdf_intro, Control.isDemoMode()));

        setupSwiper();

        (m_done = findViewById( R.id.done)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs later from the UI message queue. By then m_pageIndicator, which is assigned further
        // down, exists for updatePageIndicator. The start page comes from the saved state key, or
        // 0.
        m_done.post( new Runnable() {
            @Override
            public void run() {
                populateImages( savedInstanceState != null
                        ? savedInstanceState.getInt( "sab.gt.activity.image.aboutPageNumber")
                        : 0);

                updatePageIndicator();
                scheduleGaps( PdfIntroActivity.this);
            }
        });

        m_pageIndicator = new PageIndicator( this, this) {
            @Override
            public int getPadding() {
                return AndroidResources.getDimensionPixels( R.dimen.pdf_intro_pages_indicator_gap);
            }

            @Override
            public int getIconResId(boolean focused) {
                return focused ? R.drawable.pdf_page_circle_selected : R.drawable.pdf_page_circle;
            }
        };
    }

    @Override
    public void onImagesUpdatedInt() {
        super.onImagesUpdatedInt();

        updateGapsLater();
    }

    @Override
    public void showPrevPage() {
        m_swiper.showPreviousPage();
    }

    @Override
    public void showNextPage() {
        m_swiper.showNextPage();
    }

    @Override
    public void updatePageIndicator() {
        m_pageIndicator.updateIndicator( getCurrentPageIndex(), getPageCount());
    }

    public static void updateGapsNow( PdfIntroActivity activity) {
        activity.updateGaps();
    }

    public static void scheduleGaps( PdfIntroActivity activity) {
        activity.updateGapsLater();
    }

    /**
     * Worked example: screen 1080x1920, image scaled to 1080x1440, leaving 0x480 extra. xGap = 0 +
     * 1080/15 = 72, yGap = 240 + 1440/15 = 336. Done gets right and bottom margins of 72 and 336,
     * the indicator a left margin of 72, and each tap area becomes 144x480.
     */
    private void updateGaps() {
        final ViewFlipper viewFlipper = (ViewFlipper) findViewById( R.id.swipe_ads);
        int displayedChild = viewFlipper.getDisplayedChild();
        MessageUtils.logDebug( "updateGaps() viewFlipper size = " + viewFlipper.getWidth() + "x" +viewFlipper.getHeight() +"; displayedChild="+displayedChild);
        View child = viewFlipper.getChildAt( displayedChild);
        // Only an ImageView child is measured; any other child, or none, leaves the layout
        // untouched.
        if ( child != null && child instanceof ImageView) {
            MessageUtils.logDebug( " child[0] size = " + child.getWidth() + "x" + child.getHeight() + "; child=" + child);
            ImageView imageView = (ImageView) child;
            Matrix imageMatrix = imageView.getImageMatrix();
            MessageUtils.logDebug( "  imageMatrix="+imageMatrix);

            DisplayMetrics displayMetrics = UiHelper.getAppDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            Drawable drawable = imageView.getDrawable();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            MessageUtils.logDebug( "   drawable[" + drawableWidth + "x" + drawableHeight + "]");
            // The intrinsic size is mapped through the image matrix to get the size actually drawn
            // on screen.
            RectF rectF = new RectF( 0, 0, drawableWidth, drawableHeight);
            imageMatrix.mapRect( rectF);
            MessageUtils.logDebug( "     rect transformed=" + rectF);
            float displayWidth = rectF.width();  /* imageMatrix is transformation of intrinsic drawable size */
            float displayHeight = rectF.height();
            MessageUtils.logDebug( "      scaled[" + displayWidth + "x" + displayHeight + "]");
            int exthaWidth = (int) (screenWidth - displayWidth);
            int exthaHeight = (int) (screenHeight - displayHeight);
            MessageUtils.logDebug( "       exthaWidth=" + exthaWidth + "; exthaHeight=" + exthaHeight);

            // If the scaled image is larger than the screen in either direction, nothing is
            // adjusted.
            if( (exthaWidth >= 0) && (exthaHeight >= 0)) {
                int xGap = (int) (exthaWidth / 2 + displayWidth/15);
                int yGap = (int) (exthaHeight / 2 + displayHeight/15);
                MessageUtils.logDebug( "        xGap="+xGap+"; yGap="+yGap);

                View done = findViewById( R.id.done);
                ((ViewGroup.MarginLayoutParams) done.getLayoutParams()).setMargins( 0, 0, xGap, yGap);
                done.requestLayout();
                View pageIndicator = findViewById( R.id.page_indicator);
                ((ViewGroup.MarginLayoutParams) pageIndicator.getLayoutParams()).setMargins( xGap, 0, 0, 0);
                pageIndicator.requestLayout();

                /* size of the next/prev tap areas */
                int nextPrevWidth = xGap * 2;
                // Tap areas are twice the horizontal gap wide and a third of the drawn image tall.
                int nextPrevHeight = (int) (displayHeight /3);

                MessageUtils.logDebug( "        nextPrevWidth="+nextPrevWidth+"; nextPrevHeight="+nextPrevHeight);
                updateNextPrevSize( R.id.prev_page, nextPrevWidth, nextPrevHeight);
                updateNextPrevSize( R.id.next_page, nextPrevWidth, nextPrevHeight);
            }
        }
    }

    /**
     * Each call posts its own run 300 ms later on the Done view; calls in quick succession are not
     * merged.
     */
    private void updateGapsLater() {
        m_done.postDelayed( new Runnable() {
            @Override
            public void run() {
                updateGapsNow( PdfIntroActivity.this);
            }
        }, 300);
    }

    /**
     * Overwrites the view's width and height in its layout params, then asks for a new layout.
     */
    private void updateNextPrevSize(int viewId, int nextPrevWidth, int nextPrevHeight) {
        View button = findViewById( viewId);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        layoutParams.width = nextPrevWidth;
        layoutParams.height = nextPrevHeight;
        button.requestLayout();
    }
}
