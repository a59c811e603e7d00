/*
 * Static helpers for user feedback: an enablement check, log-message formatting, opening a
 * feedback form, and marking the ratings-solicitation intro through the FYI intro manager.
 * openFeedbackForm picks one route from the form type and the host activity. logFeedbackAction
 * reports through Control at INFO severity.
 */
package app.intro;

import sab.gt.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity;

import android.content.Context;

import java.util.Objects;

import app.config.AppServices;
import app.fyi.FYIManager;

import control.AllowedFeatures;
import control.Control;

import common.Callback;

import notify.LoggingMessage;

import app.activity.base.FeedbackHost;
import shared.app.BaseClient;
import sab.gt.shared.intro.FyiIntroManager;
import sab.gt.shared.intro.IntroDescriptor;

import sso.AssoAuthenticator;

import ssoserver.SsoAction;

import text.CoreUtils;

public abstract class FeedbackUtil {
    public static boolean isFeedbackEnabled() {
        // All three conditions must hold; the cache-manager check runs first and short-circuits
        // the others, and mobile builds always return false.
        return Control.getInstance().getCacheManager().isFeedbackAllowed() && !Control.isMobileBuild() && AppServices.features().isFeedbackEnabled();
    }

    public static String formatAction(String tag, String action) {
        // Example: formatAction("USER_FEEDBACK", "FEEDBACK") gives "USER_FEEDBACK: action -
        // FEEDBACK".
        return tag + ": action - " + action;
    }

    public static void showRatingsSolicitation(long dueTimeMillis, final AndroidIntroDescriptor descriptor) {
        FYIManager fyiManager = BaseClient.getInstance().getFyiManager();
        // Without an FYI manager nothing happens; its status listener is cast to FyiIntroManager,
        // so it must be one.
        if (fyiManager != null) {
            // Resolves to "Mobile_Ratings_Solicitation_andr_fi", the id that the callback compares
            // against.
            String tag = AndroidIntroDescriptor.withAndroidSuffix("Mobile_Ratings_Solicitation");
            ((FyiIntroManager) fyiManager.getStatusListener()).updateIfPredicate(new Callback() {
                /** The stored ratings solicitation intro (its id is the tag) becomes pending again. */
                public Boolean matches(IntroDescriptor introDescriptor) {
                    return tag.equals(introDescriptor.getId());
                }

                @Override
                public Object apply(Object introDescriptor) {
                    // A null argument fails here, before the cast to IntroDescriptor.
                    Objects.requireNonNull(introDescriptor);
                    return matches((IntroDescriptor) introDescriptor);
                }
            });
        }
    }

    public static void showRatingsSolicitationDefault(AndroidIntroDescriptor descriptor) {
        // 15552000000 ms is 180 days, so the due time falls 180 days from now.
        showRatingsSolicitation(System.currentTimeMillis() + 15552000000L, descriptor);
    }

    public static void logFeedbackAction(String action) {
        Control.getInstance().sendLogMessage(formatAction("USER_FEEDBACK", action), LoggingMessage.Severity.INFO);
    }

    public static void openFeedback(Context context) {
        openFeedbackForm(context, null, null);
    }

    /**
     * Tried in order: the "userVoice" form when formType is "userVoice", then the host activity's own
     * form, then the SSO browser with defaultParams as default params outside internal builds. The action
     * is logged only when the browser opened.
     */
    public static void openFeedbackForm(Context context, String formType, String defaultParams) {
        if (CoreUtils.stringsEqual(formType, "userVoice")) {
            context.startActivity(UserVoiceActivity.prepareStartIntent(context));
        } else if (context instanceof FeedbackHost) {
            ((FeedbackHost) context).startFeedbackForm();
        } else if (!AllowedFeatures.isInternalBuild()) {
            // The default params are set on the shared FEEDBACK action before the browser opens
            // with it.
            SsoAction.FEEDBACK.initDefaultParams(defaultParams);
            if (AssoAuthenticator.openSsoBrowser(context, SsoAction.FEEDBACK)) {
                logFeedbackAction("FEEDBACK");
            }
        }
    }
}
