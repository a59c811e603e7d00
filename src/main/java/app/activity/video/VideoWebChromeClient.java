/*
 * Switches a web page's video between inline and full-screen display by swapping two views. When
 * the WebView offers a FrameLayout custom view, it is added to the full-screen container, the
 * inline view is hidden, and subclasses are told through onFullScreenChanged. Show and hide are
 * both posted to a Handler on the calling thread's looper, so the view changes run on a later turn
 * rather than inside the WebView callback. The stored callback, the added frame and the
 * videoFullScreen flag are shared by both paths, and hiding does work only after a show has set
 * the flag. handleBackPress lets the host turn a back press into leaving full screen.
 */
package app.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import text.Logger;

import app.shared.web.WebChromeClientWithInjections;
import app.shared.web.WebPageHost;

import utils.MessageUtils;

public abstract class VideoWebChromeClient extends WebChromeClientWithInjections {

    /**
     * Visible while the video is inline and hidden while the custom view is showing.
     */
    private final View nonFullScreenView;
    /**
     * Receives the custom view on show and is made visible only during full screen.
     */
    private final ViewGroup fullScreenContainer;

    /**
     * The frame added on show, which the hide step removes from the container again.
     */
    private FrameLayout fullScreenView;
    /**
     * Saved on show so the hide step can tell the WebView the custom view is gone; cleared after
     * hiding.
     */
    private CustomViewCallback customViewCallback;

    /**
     * Set only at the end of a posted show that did not throw, and cleared by the posted hide.
     */
    private boolean videoFullScreen;

    public VideoWebChromeClient(
            View nonFullScreenView,
            ViewGroup fullScreenContainer,
            WebPageHost host,
            Logger logger) {

        super(host, logger);

        MessageUtils.logDebug("VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenContainer);

        this.nonFullScreenView = nonFullScreenView;
        this.fullScreenContainer = fullScreenContainer;
    }



    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            MessageUtils.logDebug("onShowCustomView: " + view);

            // Any other view type is ignored, so the flag stays false and a later onHideCustomView
            // does nothing.
            if (view instanceof FrameLayout) {

                // The outer try only covers posting; failures inside the posted work are caught
                // and logged by the inner try.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FrameLayout frameLayout = (FrameLayout) view;

                            MessageUtils.logDebug(
                                    " focusedChild: "
                                            + frameLayout.getFocusedChild()
                                            + "; m_nonFullScreenView: "
                                            + nonFullScreenView
                                            + "; m_fullScreenView: "
                                            + fullScreenContainer);

                            customViewCallback = callback;
                            fullScreenView = frameLayout;

                            nonFullScreenView.setVisibility(View.GONE);

                            fullScreenContainer.addView(
                                    fullScreenView, ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            fullScreenContainer.setVisibility(View.VISIBLE);

                            // If adding the view throws, this line is skipped, so the flag stays
                            // false and listeners are not told.
                            videoFullScreen = true;

                            onFullScreenChanged(true);
                        }
                        catch (Exception ex) {
                            MessageUtils.logErrorWithCause("onShowCustomView.post error: " + ex, ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            MessageUtils.logErrorWithCause("onShowCustomView error: " + ex, ex);
        }
    }

    // The orientation-aware variant is delegated to the base two-argument implementation
    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }


    /**
     * Runs on the looper after each switch: true once the custom view is in the container, false
     * after it is removed.
     */
    public abstract void onFullScreenChanged(boolean entered);


    /**
     * Only changes inside the posted work, so it can still be false right after onShowCustomView
     * returns.
     */
    public boolean isFullScreen() {
        return videoFullScreen;
    }

    /**
     * Needed for exit full screen mode
     */
    @Override
    public void onHideCustomView () {
        MessageUtils.logDebug("onHideCustomView() m_isVideoFullScreen=" + videoFullScreen);

        if (videoFullScreen) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The WebView is told only while the container is attached to a window; the
                    // view teardown below runs either way.
                    if (fullScreenContainer.isAttachedToWindow())
                    {
                        if (customViewCallback != null) {

                            try {
                                customViewCallback.onCustomViewHidden();
                            } catch (Exception e) {
                                MessageUtils.logErrorWithCause(
                                        "Error calling callback.onCustomViewHidden(): " + e, e);
                            }
                        }
                    }

                    nonFullScreenView.setVisibility(View.VISIBLE);
                    fullScreenContainer.removeView(fullScreenView);
                    fullScreenContainer.setVisibility(View.GONE);

                    customViewCallback = null;
                    videoFullScreen = false;

                    onFullScreenChanged(false);
                }
            });
        }
    }


    public boolean handleBackPress() {
        MessageUtils.logInfo(
                "VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + videoFullScreen);

        // Returns true at once to consume the back press, although the actual exit runs later,
        // when the posted hide does.
        if (videoFullScreen) {
            onHideCustomView();

            return true;

        } else {
            return false;
        }
    }
}
