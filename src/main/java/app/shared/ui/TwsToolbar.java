package app.shared.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Optional;

import androidx.annotation.DrawableRes;
import androidx.core.widget.ImageViewCompat;

import control.AllowedFeatures;
import sab.gt.app.R;

/**
 * The window title bar: navigation icon, title, tool views added by the screen, and the search,
 * notification, feedback, page-config and privacy views when the title layout holds them.
 * The navigation icon and the title holder are created when the layout does not hold them.
 */
public class TwsToolbar extends LinearLayout {

    /** The icons the navigation view can show. */
    public enum NavDefaultDrawable {
        NONE(0),
        BACK(R.drawable.abc_ic_ab_back_material),
        CLOSE(R.drawable.ic_close),
        HAMBURGER(R.drawable.nav_hamburger),
        HAMBURGER_ACC(R.drawable.ic_impact_account_2),
        ACCOUNT(R.drawable.ic_impact_account);

        @DrawableRes
        private final int m_drawableId;

        NavDefaultDrawable(int drawableId) {
            m_drawableId = drawableId;
        }

        public int drawableId() {
            return m_drawableId;
        }
    }

    /** How the title bar offers search: not at all, with a search icon, or through the title. */
    public enum SearchDefault {
        NONE, FULL, MINI
    }

    /** Told when the navigation icon changes. */
    public interface ToolbarListener {
        void onNavDrawableChanged(NavDefaultDrawable navigationDrawable);
    }

    /**
     * The icon of a root screen: the account menu in this build's GT/Impact screens, else the
     * navigation drawer.
     */
    public static NavDefaultDrawable rootNavigationType() {
        return AllowedFeatures.isInternalBuild() ? NavDefaultDrawable.ACCOUNT : NavDefaultDrawable.HAMBURGER;
    }

    private ImageView m_navigationView;
    private ViewGroup m_titleView;
    private LinearLayout m_toolsView;
    private View m_searchView;
    private View m_notificationView;
    private View m_feedbackView;
    private View m_optionsMenuView;
    private CheckableImageView m_privacyModeToggleView;
    private View m_tierIndicator;
    private NavDefaultDrawable m_navigationType;
    private SearchDefault m_searchDefault = SearchDefault.NONE;
    private ToolbarListener m_listener;
    private boolean m_selectionMode;
    private boolean m_lightContent;

    public TwsToolbar(Context context) {
        this(context, null);
    }

    public TwsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (attrs == null) {
            setupViews();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    private void setupViews() {
        if (m_toolsView != null) {
            return;
        }
        View navigation = findViewById(R.id.open_navigation);
        if (navigation instanceof ImageView) {
            m_navigationView = (ImageView) navigation;
        } else {
            m_navigationView = new ImageView(getContext());
            m_navigationView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // shown once a navigation type gives it its icon (refreshNavigation): a screen that sets none has no blank button
            m_navigationView.setVisibility(GONE);
            int size = toolSize();
            addView(m_navigationView, 0, new LayoutParams(size, size));
        }
        View title = findViewById(R.id.title_container);
        if (title instanceof ViewGroup) {
            m_titleView = (ViewGroup) title;
        } else {
            FrameLayout holder = new FrameLayout(getContext());
            holder.setId(R.id.title_container);
            TextView text = new TextView(getContext());
            text.setId(R.id.title);
            text.setSingleLine(true);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // a screen's manifest label, which BaseActivity.onCreate made its title before this bar was inflated
            if (getContext() instanceof android.app.Activity) {
                android.app.Activity host = (android.app.Activity) getContext();
                try {
                    if (host.getPackageManager().getActivityInfo(host.getComponentName(), 0).labelRes != 0) text.setText(host.getTitle());
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                }
            }
            holder.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
            m_titleView = holder;
            addView(holder, indexOfChild(m_navigationView) + 1,
                    new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        m_toolsView = new LinearLayout(getContext());
        m_toolsView.setOrientation(HORIZONTAL);
        m_toolsView.setGravity(Gravity.CENTER_VERTICAL);
        addView(m_toolsView, indexOfChild(m_titleView) + 1,
                new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        m_searchView = findViewById(R.id.search_button);
        m_notificationView = findViewById(R.id.notification_button);
        m_feedbackView = findViewById(R.id.impact_feedback_icon);
        m_optionsMenuView = findViewById(R.id.page_config_menu);
        View privacy = findViewById(R.id.privacy_mode_toggleS);
        m_privacyModeToggleView = privacy instanceof CheckableImageView ? (CheckableImageView) privacy : null;
        m_tierIndicator = findViewById(R.id.nav_tier_indicator);
        if (m_searchView != null) {
            m_searchDefault = SearchDefault.FULL;
        }
    }

    public void setToolbarListener(ToolbarListener listener) {
        m_listener = listener;
    }

    // ---- navigation ----

    public View getNavigationView() {
        return m_navigationView;
    }

    public Optional<View> getNavigationViewOptional() {
        return Optional.ofNullable(getNavigationView());
    }

    public NavDefaultDrawable getNavigationType() {
        return m_navigationType;
    }

    public void setNavigationType(NavDefaultDrawable type) {
        boolean changed = type != m_navigationType;
        m_navigationType = type;
        refreshNavigation();
        if (changed && m_listener != null) {
            m_listener.onNavDrawableChanged(type);
        }
    }

    /** Shows the icon of the current navigation type again, e.g. after the account menu changed. */
    public void refreshNavigation() {
        if (m_navigationView == null) {
            return;
        }
        NavDefaultDrawable type = m_navigationType != null ? m_navigationType : rootNavigationType();
        if (type == NavDefaultDrawable.NONE) {
            m_navigationView.setImageDrawable(null);
            m_navigationView.setVisibility(GONE);
        } else {
            m_navigationView.setImageResource(type.drawableId());
            if (m_navigationView.getDrawable() != null) {
                m_navigationView.getDrawable().setAutoMirrored(true);
            }
            m_navigationView.setVisibility(VISIBLE);
        }
    }

    public void setTierIndicatorVisible(boolean visible) {
        if (m_tierIndicator != null) {
            m_tierIndicator.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    // ---- title ----

    /** The title's text view (callers cast it to TextView), else its holder when a custom view replaced the text. */
    public View getTitleView() {
        TextView text = titleText();
        return text != null ? text : m_titleView;
    }

    public Optional<View> getTitleViewOptional() {
        return Optional.ofNullable(getTitleView());
    }

    /** Puts the given view in place of the title's content. */
    public void setTitleView(View view) {
        m_titleView.removeAllViews();
        if (view != null) {
            m_titleView.addView(view);
        }
    }

    private TextView titleText() {
        View text = m_titleView.findViewById(R.id.title);
        if (text instanceof TextView) {
            return (TextView) text;
        }
        if (m_titleView.getChildCount() > 0 && m_titleView.getChildAt(0) instanceof TextView) {
            return (TextView) m_titleView.getChildAt(0);
        }
        return null;
    }

    public void setTitleText(CharSequence title) {
        TextView text = titleText();
        if (text != null) {
            text.setText(title);
        }
    }

    public void setTitleColor(int color) {
        TextView text = titleText();
        if (text != null) {
            text.setTextColor(color);
        }
    }

    // ---- search, notification, feedback, config menu, privacy ----

    public View getSearchView() {
        return m_searchView;
    }

    public SearchDefault searchDefault() {
        return m_searchDefault;
    }

    public SearchDefault getSearchMode() {
        return m_searchDefault;
    }

    public void setSearchDefault(SearchDefault searchDefault) {
        m_searchDefault = searchDefault;
    }

    public View getNotificationView() {
        return m_notificationView;
    }

    public View getFeedbackView() {
        return m_feedbackView;
    }

    public View getOptionsMenuView() {
        return m_optionsMenuView;
    }

    public CheckableImageView getPrivacyModeToggleView() {
        return m_privacyModeToggleView;
    }

    public void setNavigationTintColor(int color) {
        tint(m_navigationView, color);
    }

    public void setNotificationTintColor(int color) {
        tint(m_notificationView, color);
    }

    public void setFeedbackTintColor(int color) {
        tint(m_feedbackView, color);
    }

    public void setOptionMenuTintColor(int color) {
        tint(m_optionsMenuView, color);
    }

    private static void tint(View view, int color) {
        if (view instanceof ImageView) {
            ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(color));
        }
    }

    /** While rows are selected the title bar is drawn in the selection state. */
    public void setSelectionMode(boolean selectionMode) {
        m_selectionMode = selectionMode;
        setActivated(selectionMode);
    }

    public boolean isSelectionMode() {
        return m_selectionMode;
    }

    /** Light content: title and icons are drawn white, for a dark title background. */
    public void setLightContent(boolean lightContent) {
        m_lightContent = lightContent;
        if (lightContent) {
            setTitleColor(Color.WHITE);
            setNavigationTintColor(Color.WHITE);
            setNotificationTintColor(Color.WHITE);
            setFeedbackTintColor(Color.WHITE);
            setOptionMenuTintColor(Color.WHITE);
        }
    }

    public boolean isLightContent() {
        return m_lightContent;
    }

    /** The page asked for its navigation item to be highlighted (WebPageFlag.highlightNavItem): the icon takes the accent colour. */
    public void applyWebPageFlag() {
        setNavigationTintColor(app.shared.util.BaseUIUtil.getThemeColor(getContext(), R.attr.colorAccent));
    }

    // ---- tool views ----

    /** Width and height of a tool icon. */
    public int toolSize() {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
    }

    public int toolPadding() {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
    }

    public void addToolView(View view, int width, int height, int gravity) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        m_toolsView.addView(view, lp);
    }

    /** Adds a tool view in front of the other tool views, with the given margins. */
    public void addCustomToolView(View view, int left, int top, int right, int bottom, int gravity) {
        m_toolsView.addView(view, 0, customParams(view, left, top, right, bottom, gravity));
    }

    /** Adds a tool view after the other tool views, with the given margins. */
    public void addCustomToolViewToEnd(View view, int left, int top, int right, int bottom, int gravity) {
        m_toolsView.addView(view, customParams(view, left, top, right, bottom, gravity));
    }

    /** Adds a tool view of the given size after the other tool views. */
    public void addCustomView(View view, int width, int height, int marginStart, int marginEnd, int gravity) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMarginStart(marginStart);
        lp.setMarginEnd(marginEnd);
        lp.gravity = gravity;
        m_toolsView.addView(view, lp);
    }

    private static LinearLayout.LayoutParams customParams(View view, int left, int top, int right, int bottom, int gravity) {
        ViewGroup.LayoutParams given = view.getLayoutParams();
        LinearLayout.LayoutParams lp = given != null
                ? new LinearLayout.LayoutParams(given.width, given.height)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(left, top, right, bottom);
        lp.gravity = gravity;
        return lp;
    }

    public void removeToolView(View view) {
        m_toolsView.removeView(view);
    }

    public void clearToolViews() {
        m_toolsView.removeAllViews();
    }
}
