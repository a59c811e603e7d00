/*
 * Hosts a VideoFragment in a full-screen layout and acts as its VideoContainer, handling the back,
 * size-toggle and picture-in-picture requests the fragment forwards. createFragment hands the
 * intent extras to the fragment as its arguments. The picture-in-picture flag in PipUtils is set
 * to true before entering in requestPip, updated on each mode change, and reset to false in
 * onStop. Finishing the web app first runs the superclass finish, then passes this class to
 * PipUtils.bringTasksExcept.
 */
package app.activity.video;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;

import text.CoreUtils;

import app.activity.base.BaseActivity;
import app.activity.webdriver.WebDrivenFragmentActivity;
import sab.gt.app.R;
import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import app.shared.util.PipUtils;

import utils.DebugSettings;
import utils.MessageUtils;

public class VideoActivity extends WebDrivenFragmentActivity<VideoFragment> implements VideoContainer {

    @Override
    public VideoFragment createFragment() {
        VideoFragment fragment = new VideoFragment();
        // The fragment reads the link tool, URI query and video feed id keys from these arguments.
        fragment.setArguments(getIntent().getExtras());

        // Stored in the fragment's m_customLayout, which getWebDrivenLayout returns in place of
        // the default layout.
        fragment.customLayout(R.layout.video_fragment_fullscreen_layout);
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {return R.layout.window_title_nofyi_back;}

    @Override
    public boolean enableImpactTradeLaunchpad() {return false;}

    @Override
    public void finishWebAppActivity() {
        super.finishWebAppActivity();
        PipUtils.bringTasksExcept(VideoActivity.class);
    }

    @Override
    public boolean isNavigationRoot() {return false;}

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        logState("onPictureInPictureModeChanged:" + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        PipUtils.setInPipMode(isInPictureInPictureMode);
        // The toolbar is hidden while in picture-in-picture and shown again when the activity
        // returns to its normal size.
        BaseUIUtil.setVisibleOrGone(getTwsToolbar(), !isInPictureInPictureMode);
    }

    @Override
    public void onPipModeCloseWithDismiss() {
        finishWebAppActivity();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Only when this debug setting is on does tapping the title request picture-in-picture;
        // the listener is set again on every resume.
        if (DebugSettings.instance().isPipByTitleClickEnabled()) {
            getTwsToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPip();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the flag here means VideoSubscription.onSubscriptionPause stops skipping its
        // pause once the activity is stopped.
        PipUtils.setInPipMode(false);
    }

    @Override
    public void onWebAppBack() {
        finishWebAppActivity();
    }

    @Override
    public boolean openInRoot() {
        // isNavigationRoot always returns false in this class, so this returns false as well.
        if (isNavigationRoot()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void requestPip() {
        // Does nothing where PipUtils reports no picture-in-picture support.
        if (PipUtils.isPipSupported()) {
            Rational aspectRatio = new Rational(16, 9);
            PipUtils.setInPipMode(true);
            // The flag is set before the enter call rather than in onPictureInPictureModeChanged.
            // The 16:9 window starts with the PLAY-mode action set, which getPipRemoteActions
            // turns into a single Pause button.
            enterPictureInPictureMode (
                new PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .setActions(VideoFragment.getPipRemoteActions(this, VideoFragment.VideoMode.PLAY))
                    .build()
            );
        }
    }

    @Override
    public void toggleWebAppSize(boolean fullScreen, String title) {
        MessageUtils.logInfo("VideoActivity.toggleWebAppSize() webAppFullScreen=" + fullScreen + "; title=" + title);
        // An empty title falls back to the VIDEO string resource; fullScreen is only logged here.
        setTitle(CoreUtils.isEmpty(title) ? AndroidResources.getString(R.string.VIDEO) : title);
        BaseActivity.updateIconsVisibility(this);
    }

    @Override
    public View wrapContentPanelIfNeeded(View contentView) {
        // The content view is returned as is, with no wrapping panel.
        return contentView;
    }
}
