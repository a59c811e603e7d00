/*
 * Runs the welcome carousel: one title, description and comment view per page is stacked in three
 * shared containers and cross-faded as the ViewPager2 scrolls, with one progress indicator per
 * page. The selected page's IndicatorAnimation fills its indicator from 10 to 100 over five
 * seconds and then starts a one-second fake drag to the next page; when the pager goes idle,
 * updateIndicators starts the next page's animation, so the carousel advances on its own. A
 * touch-down or real drag cancels both animations, and lifting the finger restarts the current
 * page. Pager positions can exceed the page count, so every lookup reduces them modulo pageCount.
 */
package carousel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.compat.AndroidResources;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.shared.ui.GTWhiteLabeledLogoView;
import app.shared.util.BaseUIUtil;

public class WelcomeCarousel {

  public final ViewPager2 pager;
  public final TextView[] titleViews;
  public final TextView[] descriptionViews;
  public final TextView[] commentViews;
  public final int pageCount;
  public final LinearProgressIndicator[] indicators;
  /**
   * Running indicator animation; it is set to null on cancel, which is how an animation already in
   * flight sees that it must stop.
   */
  public Animation pageAnimation;
  public ValueAnimator scrollAnimator;
  /**
   * Starts at -1 so the first updateIndicators call always runs.
   */
  public int selectedPage = -1;

  public WelcomeCarousel(View rootView, ViewPager2 pager, Bundle savedState) {
    FrameLayout titlesParent =  rootView.findViewById(R.id.title);
    FrameLayout descriptionsParent = rootView.findViewById(R.id.description);
    FrameLayout commentsParent = rootView.findViewById(R.id.comment);
    LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The containers are cleared first so building a carousel again on the same root does not
    // duplicate the page views.
    titlesParent.removeAllViews();
    descriptionsParent.removeAllViews();
    commentsParent.removeAllViews();
    CarouselPage[] carouselPages = CarouselPage.getPagesForMode();
    pageCount = carouselPages.length;
    int lightColor = AndroidResources.getColor(R.color.impact_content_light);
    int darkColor = AndroidResources.getColor(R.color.impact_content_dark);
    TextView logoView = rootView.findViewById(R.id.wl_logo);
    if (logoView != null) {
      if (CarouselPage.getAppResources().getBoolean(R.bool.carousel_pages_logo_dark)) {
        logoView.setTextColor(darkColor);
      }
    }
    if (logoView instanceof GTWhiteLabeledLogoView) {
      try {
        // The returned color is discarded; the lookup only throws NotFoundException when the tint
        // color is missing, in which case the icon tint is skipped.
        ContextCompat.getColor(TwsApp.getInstance(), R.color.carousel_pages_icon_tint);
        ((GTWhiteLabeledLogoView)logoView).setIconTint(R.color.carousel_pages_icon_tint);
      } catch (Resources.NotFoundException ignored) {
      }
    }
    TextView lorvaViaView = rootView.findViewById(R.id.ib_key);
    if (lorvaViaView != null) {
      if (CarouselPage.getAppResources().getBoolean(R.bool.carousel_pages_lorvavia_dark)) {
        lorvaViaView.setTextColor(darkColor);
      }
    }
    titleViews = new TextView[pageCount];
    descriptionViews = new TextView[pageCount];
    commentViews = new TextView[pageCount];
    for (int i = 0; i < pageCount; i++) {
      CarouselPage carouselPage = carouselPages[i];
      // Only the first page's texts start visible; the others wait at zero alpha until scrolled to
      // or selected.
      float pageAlpha = i == 0 ? 1F : 0F;
      TextView titleView = (TextView)inflater.inflate(R.layout.impact_welcome_title, titlesParent, false);
      titleView.setText(carouselPage.getTitleResId());
      titlesParent.addView(titleView);
      titleViews[i] = titleView;
      titleView.setAlpha(pageAlpha);
      // Each text takes the light color when its visibility flag is set, otherwise the dark color.
      titleView.setTextColor(carouselPage.isTitleVisible() ? lightColor : darkColor);
      TextView descriptionView = (TextView)inflater.inflate(R.layout.impact_welcome_description, descriptionsParent, false);
      descriptionView.setText(carouselPage.getDescriptionResId());
      descriptionsParent.addView(descriptionView);
      descriptionViews[i] = descriptionView;
      descriptionView.setAlpha(pageAlpha);
      descriptionView.setTextColor(carouselPage.isDescriptionVisible() ? lightColor : darkColor);
      TextView commentView = (TextView)inflater.inflate(R.layout.impact_welcome_comment, commentsParent, false);
      int commentResId = carouselPage.getCommentResId();
      // A comment id of -1 means the page has no comment: the text is emptied and keeps its
      // default color.
      if (commentResId == -1) {
        commentView.setText("");
      } else {
        commentView.setText(commentResId);
        commentView.setTextColor(carouselPage.isCommentVisible() ? lightColor : darkColor);
      }
      commentsParent.addView(commentView);
      commentViews[i] = commentView;
      commentView.setAlpha(pageAlpha);
    }
    this.pager = pager;
    LinearLayout pagerView = rootView.findViewById(R.id.carousel_pager);
    pagerView.removeAllViews();
    indicators = new LinearProgressIndicator[pageCount];
    for (int i = 0; i < pageCount; i++) {
      LinearProgressIndicator indicator = (LinearProgressIndicator)inflater.inflate(R.layout.impact_welcome_carousel_page_indicator, pagerView, false);
      pagerView.addView(indicator);
      indicators[i] = indicator;
      // With a maximum of 100, progress values read as percentages: 100 for a finished page, 10
      // for the start of the active one.
      indicator.setMax(100);
      indicator.setProgressCompat(0, true);
    }
    // Without saved state the pager starts at pageCount, which modulo pageCount is page 0; with
    // three pages, position 3 maps to page 0.
    int selectedPage = savedState != null ? savedState.getInt("SELECTED_PAGE") : indicators.length;
    pager.setCurrentItem(selectedPage, false);
    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      private int lastPosition;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // With three pages, position 4 and offset 0.3 give page 1 at alpha 0.7 and page 2 at alpha
        // 0.3; alphas at or below 0.1 snap to 0.
        int oldPos = position%pageCount;
        float oldAlpha = 1F - positionOffset;
        if (oldAlpha <= 0.1) {
          oldAlpha = 0F;
        }
        titleViews[oldPos].setAlpha(oldAlpha);
        descriptionViews[oldPos].setAlpha(oldAlpha);
        commentViews[oldPos].setAlpha(oldAlpha);
        int newPos = (position + 1) % pageCount;
        float newAlpha = positionOffset;
        if (newAlpha <= 0.1) {
          newAlpha = 0;
        }
        titleViews[newPos].setAlpha(newAlpha);
        descriptionViews[newPos].setAlpha(newAlpha);
        commentViews[newPos].setAlpha(newAlpha);
        // Remembered so the idle state can select the page where scrolling stopped.
        this.lastPosition = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // A fake drag comes from the carousel's own scroll animator, so only the indicator
        // animation is cancelled and the scroll keeps running; a real user drag cancels both.
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
          if (pager.isFakeDragging()) {
            cancelPageAnimation();
          } else {
            cancelAnimations();
          }
        } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
          updateIndicators(lastPosition);
        }
      }
    });
    // The listener goes on the pager's inner scrolling child, where touches arrive, and returns
    // false so scrolling still works.
    pager.getChildAt(0).setOnTouchListener(this::onTouch);
    pager.setPageTransformer(new CarouselPageTransformer());
    // The local selectedPage shadows the field, which is still -1, so the first indicator
    // animation always starts here.
    updateIndicators(selectedPage);
  }


  /**
   * Drives the pager by fake-dragging through one pager width in one second, negated in RTL; each
   * update drags by the negative delta, so with a width of 1080 a step from 500 to 540 calls
   * fakeDragBy(-40), moving toward the next page.
   */
  public final void startScrollAnimation() {
    final int pagerWidth = pager.getWidth();
    scrollAnimator = ValueAnimator.ofInt(0, BaseUIUtil.isRtlLayout() ? -pagerWidth : pagerWidth);
    scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      private int lastValue = 0;

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        float dragBy = value - lastValue;
        pager.fakeDragBy(-dragBy);
        lastValue = value;
      }
    });
    scrollAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        // The fake drag must begin before the first update reaches fakeDragBy, and it is ended
        // when the animator ends, including after a cancel.
        pager.beginFakeDrag();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        pager.endFakeDrag();
      }
    });
    AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    scrollAnimator.setInterpolator(interpolator);
    scrollAnimator.setDuration(1000);
    scrollAnimator.start();
  }

  /**
   * Stores the unreduced pager position, so restoring it gives the same pager item and not just
   * the page index.
   */
  public void saveState(Bundle bundle) {
    bundle.putInt("SELECTED_PAGE", selectedPage);
  }

  public void restoreState(Bundle bundle) {
    if (bundle != null) {
      updateIndicators(bundle.getInt("SELECTED_PAGE"));
    }
  }

  /**
   * Runs when the page changed or no indicator animation is active. Earlier indicators fill to
   * 100, the active one shows 10 and later ones 0, and only the active page's texts are visible.
   * With three pages and position 5, page 2 is active and the indicators read 100, 100 and 10.
   */
  public final void updateIndicators(int selectedPage) {
    if (this.selectedPage != selectedPage || pageAnimation == null) {
      cancelAnimations();
      int activePage = selectedPage % indicators.length;
      for (int i = 0; i < indicators.length; i++) {
        LinearProgressIndicator indicator = indicators[i];
        indicator.clearAnimation();
        indicator.setProgressCompat(i < activePage ? 100 : i == activePage ? 10 : 0, false);
        boolean selected = activePage == i;
        if (selected) {
          // The animation keeps the unreduced position and reduces it itself when looking up its
          // indicator.
          pageAnimation = new IndicatorAnimation(selectedPage);
          indicator.setAnimation(pageAnimation);
        }
        float alpha = selected ? 1F : 0F;
        titleViews[i].setAlpha(alpha);
        descriptionViews[i].setAlpha(alpha);
        commentViews[i].setAlpha(alpha);
      }
      this.selectedPage = selectedPage;
    }
  }

  /**
   * A touch-down stops both animations; on lift or cancel the same page is passed again, and
   * because cancelling cleared pageAnimation its indicator animation restarts from 10.
   */
  public final boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      cancelAnimations();
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      updateIndicators(this.selectedPage);
    }
    return false;
  }

  public final void cancelAnimations() {
    cancelPageAnimation();
    cancelScrollAnimation();
  }

  public final void cancelScrollAnimation() {
    if (scrollAnimator != null) {
      scrollAnimator.cancel();
      scrollAnimator = null;
    }
  }

  public final void cancelPageAnimation() {
    if (pageAnimation != null) {
      pageAnimation.cancel();
      pageAnimation = null;
    }
  }

  /**
   * Fills the selected page's indicator over five seconds after a 100 ms delay and then triggers
   * the automatic scroll.
   */
  public class IndicatorAnimation extends Animation {
    public final int pageIndex;

    public IndicatorAnimation(int pageIndex) {
      this.pageIndex = pageIndex;
      setDuration(5000);
      setStartOffset(100);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
      LinearProgressIndicator pageIndicator = indicators[pageIndex % pageCount];
      // Once cancelled, the animation detaches itself and leaves the indicator's progress where it
      // stopped.
      if (pageAnimation == null) {
        pageIndicator.setAnimation(null);
        return;
      }
      // Progress runs from 10 to 100, so halfway through the animation the indicator reads 55.
      pageIndicator.setProgressCompat((int)(interpolatedTime * 90 + 10), false);
      // The scroll starts only on the final frame, so a cancelled animation never advances the
      // pager.
      if (interpolatedTime == 1.0) {
        startScrollAnimation();
      }
    }

    @Override
    public boolean willChangeBounds() {
      return false;
    }
  }

  /**
   * Keeps the outgoing page in place and fades the incoming one: the page left of center is
   * shifted back by its scroll offset, so at position -0.4 and a width of 1000 it is moved 400 px
   * to cancel the scroll, mirrored in RTL.
   */
  public static class CarouselPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
      int pageWidth = page.getWidth();
      if (position < -1) { // [-Infinity,-1)
        page.setAlpha(0f);

      } else if (position <= 0) { // [-1,0]
        page.setTranslationX(pageWidth * (BaseUIUtil.isRtlLayout() ? position : -position));
        page.setAlpha(1f);

      } else if (position <= 1) { // (0,1]
        // The incoming page fades from half to full opacity: at position 1 its alpha is 0.5, and
        // at position 0.2 it is 0.9.
        page.setAlpha(1 - (position / 2));
        page.setTranslationX(0);

      } else { // (1,+Infinity]
        page.setAlpha(0f);
      }
    }
  }
}
