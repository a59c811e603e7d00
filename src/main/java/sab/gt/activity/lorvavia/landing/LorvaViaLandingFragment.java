/*
 * Builds the landing view in one of two layouts, chosen by whether this is an internal build, and
 * wires up to three panels to a listener. The read-only panel is shown only when the argument flag
 * is true. In an internal build, the migrate panel is filled only when isNotImpactPlatform()
 * holds; otherwise it is hidden and never wired. Clicks made before the controller sets the
 * listener are ignored.
 */
package sab.gt.activity.lorvavia.landing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.AllowedFeatures;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import app.shared.util.NotificationIcons;
import app.shared.util.ThemeUtils;

/**
 * This fragment shows keyApp explanation, the 2-Factor authentication and migrate
 * options and, when allowed, an option for non-authenticated read only access.
 */
public class LorvaViaLandingFragment extends LorvaViaBaseFragment {

    /**
     * Argument key written by createBundle and read in onCreateViewGuarded.
     */
    private static final String BYPASS_2FACTOR_USE_RO = "bypass2FactorUseRo";

    /**
     * Set by the controller through setOnLorvaViaLandingFragmentListener. Each click handler
     * checks it for null.
     */
    private OnLorvaViaLandingFragmentListener m_listener;

    public interface OnLorvaViaLandingFragmentListener {
        void onReadOnlyClick();
        void onTwoFactorClick();
        void onMigrateClick();
    }

    @Override
    public int getThemeOverlayId(final Context context) {
        // Picks the dark or light landing overlay from the current dark-mode state of the context.
        if (ThemeUtils.isDarkMode(context)){
            return R.style.ThemeOverlay_TWS_LorvaVia_Dark_Landing;
        }
        return R.style.ThemeOverlay_TWS_LorvaVia_Light_Landing;
    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view, readOnlyPanel = null, twoFactorPanel = null, migratePanel = null;

        // The internal layout fills each panel's icon, caption and details through
        // initImpactButton. The other layout already contains its panels and only sets the texts
        // that need the argument.
        if (AllowedFeatures.isInternalBuild()) {
            view = inflater.inflate(R.layout.impact_lorvavia_landing_fragment, container, false);

            ((TextView) view.findViewById(R.id.titleTextView)).setText(AndroidResources.getStringWithArgs(R.string.IMPACT_LORVAVIA_LANDING_TITLE, "${keyApp}"));

            ((TextView) view.findViewById(R.id.descriptionTextViews)).setText(AndroidResources.getStringWithArgs(R.string.IMPACT_LORVAVIA_LANDING_DESCRIPTION, "${keyApp}"));

            // Only the read-only icon gets a tint, the theme's colorAccent. The other panels pass
            // a null tint.
            readOnlyPanel = initImpactButton(view, R.id.readOnlyPanel, R.drawable.ic_explore,
                    ColorStateList.valueOf(BaseUIUtil.getViewThemeColor(view, R.attr.colorAccent)), R.string.ENTER_READ_ONLY, R.string.IMPACT_LORVAVIA_LANDING_READ_ONLY_DESCRIPTION);

            twoFactorPanel = initImpactButton(view, R.id.twoFactorPanel, NotificationIcons.getIconForState(), null,
                    R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE, R.string.IMPACT_LORVAVIA_LANDING_TWO_FACTOR_DESCRIPTION);

            if (AllowedFeatures.isNotImpactPlatform()) {
                migratePanel = initImpactButton(view, R.id.migratePanel, R.drawable.ic_lorvavia_migrate, null,
                        AndroidResources.getStringWithArgs(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"), AndroidResources.getString(R.string.IMPACT_LORVAVIA_LANDING_MIGRATE_DESCRIPTION));
            } else {
                // The view is hidden here while migratePanel stays null, so no click listener is
                // attached to it.
                BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.migratePanel), false);
            }
        } else {
            // The description and the migrate title and text are formatted with the same argument
            // as in the internal layout.
            view = inflater.inflate(R.layout.lorvavia_landing_fragment, container, false);

            ((TextView) view.findViewById(R.id.descriptionTextViews)).setText(AndroidResources.getStringWithArgs(R.string.LORVAVIA_LANDING_DESCRIPTION, "${keyApp}"));

            readOnlyPanel = view.findViewById(R.id.readOnlyPanel);
            twoFactorPanel = view.findViewById(R.id.twoFactorPanel);
            migratePanel = view.findViewById(R.id.migratePanel);
            ((TextView) migratePanel.findViewById(R.id.migrateTitleTextView)).setText(AndroidResources.getStringWithArgs(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"));
            ((TextView) migratePanel.findViewById(R.id.migrateDescriptionTextView)).setText(AndroidResources.getStringWithArgs(R.string.LORVAVIA_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));
        }

        // Missing arguments count as false. For example, createBundle(false), or no bundle at all,
        // hides the read-only panel.
        if (getArguments() != null && getArguments().getBoolean(BYPASS_2FACTOR_USE_RO)) {
            readOnlyPanel.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onReadOnlyClick();
                }
            });
        } else {
            readOnlyPanel.setVisibility(View.GONE);
        }

        twoFactorPanel.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onTwoFactorClick();
            }
        });

        // Needed only for the internal layout, where migratePanel can be null.
        if (migratePanel != null) {
            migratePanel.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onMigrateClick();
                }
            });
        }

        return view;
    }

    /**
     * Resolves the caption and details string ids to text and delegates to the CharSequence
     * overload.
     */
    public static View initImpactButton(final View view, final int resId, final int icon, final ColorStateList tint, final int caption, final int details) {
        return initImpactButton(view, resId, icon, tint, AndroidResources.getString(caption), AndroidResources.getString(details));
    }

    /**
     * The panel found by resId must contain iconImageView, captionTextView and detailsTextView. A
     * null tint clears any image tint. The panel is returned so the caller can attach a click
     * listener.
     */
    public static View initImpactButton(final View view, final int resId, final int icon, final ColorStateList tint, final CharSequence caption, final CharSequence details) {
        final View panel = view.findViewById(resId);

        ImageView imageView = panel.findViewById(R.id.iconImageView);

        imageView.setImageResource(icon);
        imageView.setImageTintList(tint);

        ((TextView) panel.findViewById(R.id.captionTextView)).setText(caption);
        ((TextView) panel.findViewById(R.id.detailsTextView)).setText(details);

        return panel;
    }

    /**
     * Stores the read-only flag that onCreateViewGuarded reads. The controller passes the session
     * state here.
     */
    public static Bundle createBundle(boolean readOnlyAllowed) {
        final Bundle ret = new Bundle();
        ret.putBoolean(BYPASS_2FACTOR_USE_RO, readOnlyAllowed);
        return ret;
    }

    public void setOnLorvaViaLandingFragmentListener(final OnLorvaViaLandingFragmentListener listener) {
        m_listener = listener;
    }
}
