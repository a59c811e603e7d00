/*
 * Shows a video web app in a WebView and connects it to Android picture-in-picture, full-screen
 * video and the hosting container. createSubscription builds a tws URL from the fragment arguments
 * for VideoSubscription, which opens it once the web app loads, and loadWebViewData appends the
 * feed id as a query parameter. The chrome client built by the web app processor is kept in
 * m_videoWebChromeClient and switches toolbar, orientation and window flags when video enters or
 * leaves full screen. While in picture-in-picture, m_receiver handles the Play and Pause remote
 * actions; m_receiverRegistered lets attach, detach and mode changes register or unregister it
 * once.
 */
package app.activity.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BaseBundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;

import app.activity.base.BaseActivity;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import app.shared.util.PipUtils;

import utils.MessageUtils;

import webdriver.WebAppType;
import webdriver.WebViewUrlSpec;

public class VideoFragment extends WebDrivenFragment<VideoSubscription> {
    public enum VideoMode {
        PLAY,
        PAUSE
    }

    /**
     * Query parameter name under which loadWebViewData passes the feed id to the web app.
     */
    private static final String VIDEO_FEED_ID_QUERY_KEY = "activeFeed";

    /**
     * Integer.MAX_VALUE means no custom layout was set, and getWebDrivenLayout then falls back to
     * the superclass layout.
     */
    private int m_customLayout = Integer.MAX_VALUE;

    /**
     * True while m_receiver is registered. handlePipButtonReceiver acts only when this differs
     * from the requested picture-in-picture state.
     */
    private boolean m_receiverRegistered = false;

    /**
     * Shared by the PendingIntents built in videoAction and the IntentFilter used to register
     * m_receiver; the two must match for button taps to arrive.
     */
    private static final String ACTION_VIDEO_CONTROL = "sab.gt.activity.video.control";

    private static final String EXTRA_VIDEO_CONTROL_TYPE = "sab.gt.activity.video.extra_control_type";

    /**
     * Sent as EXTRA_VIDEO_CONTROL_TYPE and also used as the PendingIntent request code. Intents
     * that differ only in extras would otherwise resolve to the same PendingIntent.
     */
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;

    /**
     * Assigned through setWebChromeClient when the processor creates its chrome client and null
     * before that, which onBackPressed and isVideoFullScreen check for.
     */
    private VideoWebChromeClient m_videoWebChromeClient;

    /**
     * Handles taps on the picture-in-picture buttons. The tapped mode is sent to the web app, then
     * the button set is replaced with the opposite control. Example: a Pause tap sends
     * losing_focus and leaves only a Play button.
     */
    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (!CoreUtils.stringsEqual(intent.getAction(), ACTION_VIDEO_CONTROL)) {
                return;
            }

            // A missing extra reads as 0, which matches no case, so nothing happens.
            switch(intent.getIntExtra(EXTRA_VIDEO_CONTROL_TYPE, 0)) {
                case CONTROL_TYPE_PLAY:
                    try {
                        Activity activity = getActivity();
                        sendToWebApp(videoControlMessage(VideoFragment.this, VideoMode.PLAY));
                        // After PLAY the window shows Pause, so the single button alternates
                        // between the two states.
                        activity.setPictureInPictureParams(
                            new PictureInPictureParams.Builder()
                                .setActions(getPipRemoteActions(activity, VideoMode.PLAY))
                                .build()
                        );
                    } catch (JSONException e) {
                        logger().log("JSON error on play video action: "+ e.getMessage(), true);
                    }
                    break;

                case CONTROL_TYPE_PAUSE:
                    try {
                        Activity activity = getActivity();
                        sendToWebApp(videoControlMessage(VideoFragment.this, VideoMode.PAUSE));
                        activity.setPictureInPictureParams(
                            new PictureInPictureParams.Builder()
                                .setActions(getPipRemoteActions(activity, VideoMode.PAUSE))
                                .build()
                        );
                    } catch (JSONException e) {
                        logger().log("JSON error on pause video action: "+ e.getMessage(), true);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean closeOnNavMenuClick() {return true;}

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new WebAppProcessor(this) {
            @Override
            public String getProcessorName() {return "VideoFragment.Gen2BaseWebAppProcessor";}

            @Override
            public void configureSettings(WebView webView) {
                super.configureSettings(webView);
                WebSettings webSettings = webView.getSettings();
                // Keeps pages loaded from file URLs from reaching other origins.
                webSettings.setAllowUniversalAccessFromFileURLs(false);

                // Allow autoplay without a user gesture
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            @Override
            public WebChromeClient createChromeClient() {
                // Assumes the host activity is a BaseActivity.
                BaseActivity activity = (BaseActivity) getActivity();
                getLogger().log("createWebChromeClient() activity=" + activity);
                // Each video layout is looked up in the activity's content root first, then in
                // this fragment's content view if not found there; either may stay null.
                View videoNonFullScreenView = activity.findViewByIdFromContentRoot(R.id.non_full_screen_video_layout);
                if (videoNonFullScreenView == null && contentView() != null) {
                    videoNonFullScreenView = contentView().findViewById(R.id.non_full_screen_video_layout);
                }

                ViewGroup videoFullScreenView = (ViewGroup) activity.findViewByIdFromContentRoot(R.id.full_screen_video_layout);
                if (videoFullScreenView == null && contentView() != null) {
                    videoFullScreenView = contentView().findViewById(R.id.full_screen_video_layout);
                }

                getLogger().log(" nonFullScreenView=" + videoNonFullScreenView + "; fullScreenView=" + videoFullScreenView);
                // Once enabled on entering full screen, this releases the forced landscape lock
                // back to user rotation as soon as the sensor reads close to 90 or 270 degrees.
                OrientationEventListener listener = new OrientationEventListener(activity) {
                    private boolean isInRange(int orientation, int sourceOrientation, int deviation) {
                        // Both bounds are exclusive. With source 90 and deviation 10, readings 81
                        // to 99 match, while 80 and 100 do not.
                        return (orientation > (sourceOrientation - deviation)) && (orientation < (sourceOrientation + deviation));
                    }

                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (isInRange(orientation, 90, 10) || isInRange(orientation, 270, 10)) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            // One-shot: disabled after the first sideways reading; re-enabled on
                            // each entry to full screen.
                            disable();
                        }
                    }
                };

                // The client is stored on the fragment first and then read back, so the returned
                // client and m_videoWebChromeClient are the same object.
                setWebChromeClient(
                    VideoFragment.this,
                    new VideoWebChromeClient(videoNonFullScreenView, videoFullScreenView, this, getLogger()) {
                        @Override
                        public String getClientName() {return "VideoWebChromeClient";}

                        @Override
                        public void onFullScreenChanged(boolean toggled) {
                            // If the fragment is detached and getActivity returns null, the toggle
                            // changes nothing.
                            BaseActivity activity = (BaseActivity)getActivity();
                            logger().debug(".onToggledFullScreen(fullScreen=" + toggled + "), activity=" + activity);
                            if (activity != null) {
                                BaseUIUtil.setVisibleOrGone(activity.getTwsToolbar(), !toggled);
                                // Entering full screen locks the activity to sensor landscape;
                                // leaving restores free sensor rotation.
                                activity.setRequestedOrientation(
                                    toggled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR
                                );
                                if (toggled) {
                                    // Enabling lets the orientation listener relax the landscape
                                    // lock after the first sideways reading.
                                    listener.enable();
                                } else {
                                    listener.disable();
                                }
                                Window window = activity.getWindow();
                                WindowManager.LayoutParams layoutParams = window.getAttributes();
                                if (toggled) {
                                    // Full screen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON,
                                    // and leaving clears exactly those two bits, so other window
                                    // flags are kept.
                                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                                } else {
                                    layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                                // The changed attributes only take effect once they are set back
                                // on the window.
                                window.setAttributes(layoutParams);
                                window.getDecorView().setSystemUiVisibility(
                                    toggled ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE
                                );
                            }
                        }
                    }
                );

                return getWebChromeClient(VideoFragment.this);
            }
        };

    }

    @Override
    public VideoSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        VideoSubscription subscription = new VideoSubscription(key);
        BaseBundle extras = getArguments();

        if (extras.containsKey("sab.gt.tws.link.tool") &&
            extras.containsKey("sab.gt.uri.query")) {
            String fullUrl = new Uri.Builder()
                .scheme("tws")
                .authority(extras.getString("sab.gt.tws.link.tool"))
                .encodedQuery(extras.getString("sab.gt.uri.query"))
                .toString();
            subscription.setUrl(fullUrl);
        }

        return subscription;
    }

    @Override
    public String getTitle() {
        // The title is the one last stored by setWebAppFullScreen on the subscription, sanitized
        // before display.
        return CoreUtils.sanitize(getOrCreateSubscription().getTitle());
    }

    @Override
    public int getWebDrivenLayout() {
        // VideoActivity sets m_customLayout through customLayout before the fragment is added.
        return m_customLayout != Integer.MAX_VALUE ? m_customLayout : super.getWebDrivenLayout();
    }

    public boolean isVideoFullScreen() {
        // Returns false until a chrome client has been created.
        return (getWebChromeClient(VideoFragment.this) != null)
                && getWebChromeClient(VideoFragment.this).isFullScreen();
    }

    public boolean isWebAppFullScreen() { return getOrCreateSubscription().isWebAppFullScreen(); }

    /**
     * Passes the video feed id from the arguments to the video web app
     * @param webViewUrlSpec Spec with URL details
     */
    @Override
    public void loadWebViewData(WebViewUrlSpec webViewUrlSpec) {
        // The feed id is passed to the video web app through the activeFeed query parameter
        BaseBundle extras = getArguments();
        // Example: a URL for video.html with feed id 7 becomes video.html?activeFeed=7.
        // appendQueryParameter encodes the value and keeps any existing parameters.
        if (extras != null && extras.containsKey("sab.gt.activity.video.extra_video_feed_id")) {
            Uri spec = Uri.parse(webViewUrlSpec.getUrl());
            Uri.Builder ub = spec.buildUpon();
            ub.appendQueryParameter(VIDEO_FEED_ID_QUERY_KEY, extras.getString("sab.gt.activity.video.extra_video_feed_id"));
            webViewUrlSpec.setUrl(ub.toString());

        }
        // The superclass loads the spec, rewritten or not.
        super.loadWebViewData(webViewUrlSpec);
    }

    @Override
    public String loggerName() {return "VideoFragment";}

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        // If the activity is already in picture-in-picture when attaching, this registers the
        // button receiver right away.
        handlePipButtonReceiver();
    }

    @Override
    public boolean onBackPressed()  {
        WebView webView = webView();
        logger().log(".onBackPressed() webView=" + webView + "; videoWebChromeClient=" + m_videoWebChromeClient, true);
        // Back is consumed whenever both the WebView and the chrome client exist. The client may
        // handle it first; if it declines, the subscription's sendBackPress is called.
        if (webView != null && m_videoWebChromeClient != null) {
            boolean handledByVideoWebChromeClient = m_videoWebChromeClient.handleBackPress();
            logger().log(" handled by videoWebChromeClient=" + handledByVideoWebChromeClient, true);
            if (!handledByVideoWebChromeClient) {
                getOrCreateSubscription().sendBackPress();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Passing false unregisters the receiver if it is still registered.
        handlePipButtonReceiver(false);
    }


    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Any orientation lock set for full-screen video is released on every mode change.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Entering registers the Play and Pause receiver; leaving unregisters it and lets the
        // chrome client handle a back press.
        handlePipButtonReceiver(isInPictureInPictureMode);
    }

    @Override
    public void onPipModeCloseWithDismiss() {
        super.onPipModeCloseWithDismiss();
        // Closing the picture-in-picture window marks the subscription inactive.
        getSubscription().setActive(false);
    }

    /**
     * Called from VideoSubscription when a size change arrives. On the UI thread it maps regular
     * to false and extended to true, and condensed becomes a picture-in-picture request; any other
     * size is only logged.
     */
    public void onToggleWebappSize(final String size, final String title) {
        logger().debug(".onToggleWebappSize() size=" + size + "; title=" + title);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Boxed so that null can mean no full-screen change, as for condensed or unknown
                // sizes.
                Boolean toggleToWebAppFullScreen = null;

                if (CoreUtils.stringsEqual(size, "regular")) {
                    toggleToWebAppFullScreen = false;
                } else if (CoreUtils.stringsEqual(size, "extended")) {
                    toggleToWebAppFullScreen = true;
                } else if (CoreUtils.stringsEqual(size, "condensed")) {
                    VideoContainer container = getVideoContainer(VideoFragment.this);
                    if (container != null) {
                        container.requestPip();
                    }
                }

                logger().log(".onToggleWebappSize() size=" + size + "; webAppFullScreen=" + toggleToWebAppFullScreen + "; title=" + title);

                if (toggleToWebAppFullScreen != null) {
                    VideoContainer container = getVideoContainer(VideoFragment.this);
                    if (container != null) {
                        container.toggleWebAppSize(toggleToWebAppFullScreen, title);
                        // The new state is stored on the subscription only when a container exists
                        // to apply it.
                        getOrCreateSubscription().setWebAppFullScreen(toggleToWebAppFullScreen, title);
                    }
                }
            } // run()
        });
    }

    public void onWebAppBack() {
        // Ignored unless the fragment is resumed; the container is the parent fragment or the
        // activity, as found by locateContainer.
        if (isResumed()) {
            VideoContainer container = locateContainer();
            if (container != null) {
                container.onWebAppBack();
            }
        }
    }

    /**
     * Records the state on the subscription without notifying the container, unlike
     * onToggleWebappSize.
     */
    public void webAppFullScreen(boolean b, String title) {
        getSubscription().setWebAppFullScreen(b, title);
    }

    @Override
    public WebAppType webappType() {return WebAppType.IServer;}

    //-----------------------------------------------------------------------------------------

    public void customLayout(int layout) {
        m_customLayout = layout;
    }

    private void handlePipButtonReceiver() {
        if (PipUtils.isPipSupported()) {
            handlePipButtonReceiver(getActivity().isInPictureInPictureMode());
        }
    }

    private void handlePipButtonReceiver(boolean isInPipMode) {
        BaseActivity activity = getBaseActivity();
        // The XOR makes repeated calls with the same state do nothing. Example: registered true
        // and isInPipMode false gives true, so the receiver is unregistered.
        if (PipUtils.isPipSupported() && activity != null && (m_receiverRegistered ^ isInPipMode)) {
            try {
                if (isInPipMode) {
                    activity.registerReceiverApiIndependently(
                            m_receiver, new IntentFilter(ACTION_VIDEO_CONTROL), false
                    );
                    m_receiverRegistered = true;
                } else {
                    activity.unregisterReceiver(m_receiver);

                    if (m_videoWebChromeClient != null) {
                        // Leaving picture-in-picture also lets the chrome client handle a back
                        // press.
                        m_videoWebChromeClient.handleBackPress();
                    }
                    m_receiverRegistered = false;
                }
            } catch (IllegalArgumentException e) {
                // Unregistering a receiver that is not registered throws this on Android. It is
                // logged, and m_receiverRegistered keeps its old value.
                logger().err("Error registering / unregistering receiver - invalid state");
            }
        }
    }

    private VideoContainer locateContainer() {
        VideoContainer container = null;

        // A parent fragment that implements VideoContainer wins over the activity; the result is
        // null if neither does.
        Fragment fragment = getParentFragment();
        if (fragment instanceof VideoContainer) {
            container = (VideoContainer) fragment;
        } else if (getActivity() instanceof VideoContainer) {
            container = (VideoContainer) getActivity();
        }

        return container;
    }

    private String getVideoControlMessage(VideoMode mode) throws JSONException {
        JSONObject action = new JSONObject();
        // PLAY maps to gaining_focus and PAUSE to losing_focus, giving for example
        // {"action":"losing_focus","data":""}. A null mode gives UNKNOWN.
        action.put(
            "action",
            mode == VideoMode.PLAY ? "gaining_focus" : (mode == VideoMode.PAUSE ? "losing_focus" : "UNKNOWN")
        );
        action.put("data", "");
        return action.toString();
    }

    private static RemoteAction videoAction(Context context, int requestCode, int controlType,
                                            int iconId, String title) {
        // An immutable broadcast carrying the control type, with the request code keeping the Play
        // and Pause intents apart.
        PendingIntent actionIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            new Intent(ACTION_VIDEO_CONTROL).putExtra(EXTRA_VIDEO_CONTROL_TYPE, controlType),
            PendingIntent.FLAG_IMMUTABLE
        );
        Icon icon = Icon.createWithResource(context, iconId);
        // The title doubles as the content description.
        return new RemoteAction(icon, title, title, actionIntent);
    }


    /**
     * Builds the single control for the state opposite to mode: PLAY, meaning the video is
     * playing, yields a Pause button, and PAUSE yields a Play button.
     */
    public static ArrayList<RemoteAction> getPipRemoteActions(
        Context activity, VideoMode mode
    ) {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        switch (mode) {
            case PLAY:
                actions.add(videoAction(
                    activity,
                    CONTROL_TYPE_PAUSE,
                    CONTROL_TYPE_PAUSE,
                    android.R.drawable.ic_media_pause,
                    "Pause"
                ));
                break;
            case PAUSE:
                actions.add(videoAction(
                    activity,
                    CONTROL_TYPE_PLAY,
                    CONTROL_TYPE_PLAY,
                    android.R.drawable.ic_media_play,
                    "Play"
                ));
                break;
            default:
                MessageUtils.logError(
                    "Get video actions error. Unknown video mode = " + mode
                );
        }
        return actions;
    }

    /**
     * These static accessors give the anonymous processor, chrome client and receiver access to
     * private members through an explicit fragment.
     */
    public static VideoContainer getVideoContainer(VideoFragment fragment) { return fragment.locateContainer(); }

    public static String videoControlMessage(VideoFragment fragment, VideoMode mode) throws JSONException {
        return fragment.getVideoControlMessage(mode);
    }

    public static VideoWebChromeClient getWebChromeClient(VideoFragment fragment) { return fragment.m_videoWebChromeClient; }

    public static void setWebChromeClient(VideoFragment fragment, VideoWebChromeClient videoWebChromeClient) {
        fragment.m_videoWebChromeClient = videoWebChromeClient;
    }
}
