/*
 * Base alert screen whose title, HTML content, note, image with optional theme tint and up to two
 * buttons are all described by an argument bundle. The static builders write that bundle, leaving
 * out null texts and zero button labels, so the view setup reads them back as null or 0 and hides
 * the matching views. Subclasses supply only the view ids. Button clicks are passed to an optional
 * listener together with the alert id, which lets one listener tell alerts apart. The
 * activation-success alert can also ask the activity to show the push prompt.
 */
package sab.gt.activity.lorvavia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.connection.TwsPushConnectionHandler;

import control.AllowedFeatures;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

public abstract class LorvaViaAlertFragment extends LorvaViaBaseFragment {
    /**
     * Alert ids are stored under ID and passed back to the listener; here, only
     * ALERT_ACTIVATION_SUCCESSFUL changes the fragment's own behaviour.
     */
    public static final int ALERT_ERROR = 1;

    public static final int ALERT_LOGIN_FAILED = 3, ALERT_ACTIVATION_SUCCESSFUL = 4,
            ALERT_ACTIVATION_FAILED = 5, ALERT_PHONE_SELECTION_FAILED = 6,
            ALERT_VERIFICATION_SUCCESSFUL = 7, ALERT_TRANSACTION_DENIED = 8,
            ALERT_MIGRATE_SUCCESSFUL = 9, ALERT_REQUEST_CHALLENGE_NO_NETWORK = 10,
            ALERT_PRE_AUTH = 11, ALERT_DISABLE_CARD = 12, ALERT_HOW_MUCH_CAN_I_SPEND = 13,
            ALERT_REQUEST_PUSH = 14, ALERT_RESET_LORVAVIA = 15, ALERT_GET_REQUESTS = 16,
            ALERT_GET_DIRECTDEBIT_BY_ID = 17, ALERT_GET_CHECK_BY_ID = 18,
            ALERT_AUTHORIZE_DIRECTDEBIT_SUCCESS = 19, ALERT_AUTHORIZE_DIRECTDEBIT_FAILURE = 20,
            ALERT_SIGNUP_DIRECTDEBIT = 21;

    /**
     * Argument keys shared by createFragmentBundle and onViewCreatedGuarded; the two must stay in
     * step.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String NO_NAV_ICON = "no_nav_icon";
    private static final String CONTENT = "content";
    private static final String NOTE = "note";
    private static final String IMAGE_RES = "imgRes";
    private static final String IMAGE_TINT_ATTR = "imgTintAttr";
    private static final String NEGATIVE_BUTTON = "negativeButton";
    private static final String POSITIVE_BUTTON = "positiveButton";

    /**
     * Filled from the arguments in onViewCreatedGuarded; a null text means the matching view is
     * hidden.
     */
    private String m_contentText, m_noteText;
    private CharSequence m_titleText;
    /**
     * A tint attribute of 0 means no tint, and the image is shown in its own colours.
     */
    private int m_imageResId, m_imageTintAttr;
    private boolean m_noNavIcon;

    private TextView m_titleTV, m_contentTV, m_noteTV;
    private ImageView m_image;

    /**
     * Optional; when it is null, button clicks do nothing.
     */
    private AlertListener m_listener;

    /**
     * Short form: bundle type 0, nav icon shown, no note and no tint.
     */
    public static Bundle createFragmentBundle(int id, String title, String content,
                                              int imgRes, int positiveButton, int negativeButton) {
        return createFragmentBundle(id, 0, title, false, content, null, imgRes, 0, positiveButton, negativeButton);
    }

    public static Bundle createFragmentBundle(int id, int bundleType, String title, boolean hideNavIcon,
                                              String content, String note,
                                              int imgRes, int imgTintAttr,
                                              int positiveButton, int negativeButton) {
        // Starts from the base fragment's bundle for the given type and then adds the alert keys.
        final Bundle bundle = LorvaViaBaseFragment.createBundle(bundleType);
        bundle.putInt(ID, id);
        // A null title or content is left out, so getString returns null and setTexts hides that
        // view.
        if (title != null) {
            bundle.putString(TITLE, title);
        }
        bundle.putBoolean(NO_NAV_ICON, hideNavIcon);
        if (content != null) {
            bundle.putString(CONTENT, content);
        }
        // The note is written even when null, which reads back as null and is hidden the same way.
        bundle.putString(NOTE, note);
        bundle.putInt(IMAGE_RES, imgRes);
        bundle.putInt(IMAGE_TINT_ATTR, imgTintAttr);
        // A label id of 0 is left out; onViewCreatedGuarded reads the default 0 and hides the
        // button. For example, positiveButton = 0 and negativeButton = R.string.X shows only the
        // negative button.
        if (positiveButton != 0) {
            bundle.putInt(POSITIVE_BUTTON, positiveButton);
        }
        if (negativeButton != 0) {
            bundle.putInt(NEGATIVE_BUTTON, negativeButton);
        }
        return bundle;
    }

    public static int deniedImage() {
        return R.drawable.lorvavia_denied;
    }

    public static int errorImage() {
        return R.drawable.lorvavia_error;
    }

    public static int pendingImage() {
        return R.drawable.lorvavia_pending;
    }

    /**
     * The tint is resolved from the image view's theme before the drawable is set.
     */
    private void setImage() {
        if (m_imageTintAttr != 0) {
            final int color = BaseUIUtil.getViewThemeColor(m_image, m_imageTintAttr);
            m_image.setImageTintList(ColorStateList.valueOf(color));
        }
        m_image.setImageResource(m_imageResId);
    }

    // treat null string as empty with hidden view
    private void setTextHtml(TextView textView, final String text) {
        // Content is parsed as HTML, so markup and links in it are rendered, not shown as raw
        // text.
        if (text != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Html.fromHtml(text));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setTexts() {
        // if no title, hide it
        if (m_titleText != null) {
            m_titleTV.setVisibility(View.VISIBLE);
            m_titleTV.setText(m_titleText);
        } else {
            m_titleTV.setVisibility(View.GONE);
        }
        setTextHtml(m_contentTV, m_contentText);
        setTextHtml(m_noteTV, m_noteText);
    }

    public static int signupImage(final Context ctx) {
        return ThemeUtils.isDarkMode(ctx)
                ? R.drawable.lorvavia_signup_dark
                : R.drawable.lorvavia_signup_light;
    }

    /**
     * Internal builds always use the quick-tour drawable; other builds pick by dark mode.
     */
    public static int successImage(final Context ctx) {
        if (AllowedFeatures.isInternalBuild()) {
            return R.drawable.ic_quick_tour;
        }
        return ThemeUtils.isDarkMode(ctx)
                ? R.drawable.lorvavia_success_dark
                : R.drawable.lorvavia_success_light;
    }

    public static int warningImage() {
        return R.drawable.lorvavia_warning;
    }

    public int getAlertId() {
        // Requires arguments to be set; a fragment built without a bundle would fail here.
        return getArguments().getInt(ID);
    }

    /**
     * Subclasses supply the layout ids for the image, texts and buttons, so one base class serves
     * several layouts.
     */
    public abstract int getAlertIvId();

    public abstract int getContentTvId();

    /**
     * Static accessor used by the click handlers; it reads the listener at click time, so a
     * listener set after view creation still receives clicks.
     */
    public static AlertListener getListener(LorvaViaAlertFragment fragment) {
        return fragment.m_listener;
    }

    public abstract int getNegativeBtnId();

    public abstract int getNoteTvId();

    public abstract int getPositiveBtnId();

    public abstract int getTitleTvId();

    @Override
    public boolean needOverflowMenu() {
        return true;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Only the activation-success alert, and only when the push connection handler says the
        // prompt should show, asks the activity for dialog 140.
        if (getAlertId() == ALERT_ACTIVATION_SUCCESSFUL) {
            if (TwsPushConnectionHandler.shouldShowPushPrompt(getActivity(), false)) {
                getActivity().showDialog(140);
            }
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs on every resume, so the nav icon state is applied again over the toolbar shared
        // with other screens; the activity must be a BaseActivity.
        BaseUIUtil.setVisibleOrGone(((BaseActivity) getActivity()).getTwsToolbar().getNavigationView(), !m_noNavIcon);
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) {
        // All views are resolved first, because setTexts and setImage write to them straight
        // after.
        m_titleTV = v.findViewById(getTitleTvId());
        m_contentTV = v.findViewById(getContentTvId());
        // Needed for links in the HTML content to respond to taps.
        m_contentTV.setMovementMethod(LinkMovementMethod.getInstance());
        m_noteTV = v.findViewById(getNoteTvId());
        m_image = v.findViewById(getAlertIvId());
        m_titleText = getArguments().getString(TITLE);
        m_contentText = getArguments().getString(CONTENT);
        m_noteText = getArguments().getString(NOTE);
        m_noNavIcon = getArguments().getBoolean(NO_NAV_ICON);
        m_imageResId = getArguments().getInt(IMAGE_RES);
        m_imageTintAttr = getArguments().getInt(IMAGE_TINT_ATTR);
        setTexts();
        setImage();

        final Button positiveBtn = v.findViewById(getPositiveBtnId());
        // A missing label reads as 0, which hides the button and attaches no handler.
        final int positiveBtnText = getArguments().getInt(POSITIVE_BUTTON, 0);
        if (positiveBtnText == 0) {
            positiveBtn.setVisibility(View.GONE);
        } else {
            positiveBtn.setText(positiveBtnText);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reports this alert's id, so one listener can serve several alerts.
                    if (getListener(LorvaViaAlertFragment.this) != null) {
                        getListener(LorvaViaAlertFragment.this).onPositiveClick(getAlertId());
                    }
                }
            });
        }

        final Button negativeBtn = v.findViewById(getNegativeBtnId());
        final int negativeBtnText = getArguments().getInt(NEGATIVE_BUTTON, 0);
        if (negativeBtnText == 0) {
            negativeBtn.setVisibility(View.GONE);
        } else {
            negativeBtn.setText(negativeBtnText);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener(LorvaViaAlertFragment.this) != null) {
                        getListener(LorvaViaAlertFragment.this).onNegativeClick(getAlertId());
                    }
                }
            });
        }
    }

    /**
     * Replaces any previous listener; pass null to stop receiving clicks.
     */
    public void setOnLorvaViaAlertFragmentListener(AlertListener listener) {
        m_listener = listener;
    }

    /**
     * Receives the id of the alert whose button was pressed.
     */
    public interface AlertListener {
        void onPositiveClick(int alertId);
        void onNegativeClick(int alertId);
    }
}
