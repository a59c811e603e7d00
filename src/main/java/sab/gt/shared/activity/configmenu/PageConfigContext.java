package sab.gt.shared.activity.configmenu;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import sab.gt.app.R;

/**
 * One item of a page configuration menu: its kind, title, action, stored state and decoration.
 * The dialogs (PageConfigItem) read it to build the row.
 */
public class PageConfigContext {

    /**
     * The kind of a menu row: which layout it uses, whether it runs an action or toggles a state,
     * and whether tapping it closes the menu.
     */
    public enum PageConfigType {
        ACTION(true, false, false, true),
        ACTION_DO_NOT_DISMISS(true, false, false, false),
        CHECK_BOX(false, true, false, false),
        CHECK_BOX_DISMISS(false, true, false, true),
        SWITCH(false, false, true, false),
        SWITCH_DISMISS(false, false, true, true),
        SEPARATOR(false, false, false, false),
        FEEDBACK(false, false, false, true),
        CUSTOM(false, false, false, false);

        private final boolean m_action;
        private final boolean m_checkbox;
        private final boolean m_switch;
        private final boolean m_dismiss;

        PageConfigType(boolean action, boolean checkbox, boolean isSwitch, boolean dismiss) {
            m_action = action;
            m_checkbox = checkbox;
            m_switch = isSwitch;
            m_dismiss = dismiss;
        }

        public boolean isAction() { return m_action; }

        public boolean isCheckbox() { return m_checkbox; }

        public boolean isSwitch() { return m_switch; }

        public boolean shouldDismiss() { return m_dismiss; }

        public int layoutResId() {
            switch (this) {
                case SEPARATOR: return R.layout.page_config_separator_item;
                case FEEDBACK: return R.layout.page_config_feedback_item;
                case CUSTOM: return R.layout.page_config_custom_item;
                default: return R.layout.page_config_item;
            }
        }

        public int bottomSheetLayoutResId() {
            switch (this) {
                case SEPARATOR:
                case FEEDBACK:
                case CUSTOM: return layoutResId();
                default: return R.layout.page_config_item_bottom_sheet;
            }
        }
    }

    /** Sets up the views of a CUSTOM row (inflated from its own layout). */
    public interface ConfigButtonBinder {
        void setupButtons(View root, ConfigMenuProvider menuProvider);
    }

    private final PageConfigType m_type;
    private String m_title;
    private String m_subtitle;
    private Runnable m_action;
    private Object m_state;
    private boolean m_enabled = true;
    private String m_automationId;
    private Runnable m_infoAction;
    private Integer m_iconResId;
    private boolean m_accentTitle;
    private boolean m_highlighted;
    private boolean m_fullWidth;
    private boolean m_thick;
    private boolean m_iconAccentTint;
    private boolean m_iconTextTint;
    private Integer m_iconTintAttr;
    private Integer m_titleColorAttr;
    private int m_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private boolean m_topMargin;
    private boolean m_bottomMargin;
    private int m_customLayoutResId;
    private ConfigButtonBinder m_customViewBinder;

    /** A separator row. */
    public PageConfigContext(PageConfigType type) {
        m_type = type;
    }

    /** A CUSTOM row built from its own layout, whose views the binder sets up. */
    public PageConfigContext(int customLayoutResId, ConfigButtonBinder binder, String automationId) {
        m_type = PageConfigType.CUSTOM;
        m_customLayoutResId = customLayoutResId;
        m_customViewBinder = binder;
        m_automationId = automationId;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, String automationId) {
        m_title = title;
        m_type = type;
        m_action = action;
        m_state = state;
        m_automationId = automationId;
    }

    public PageConfigContext(int titleResId, PageConfigType type, Runnable action, Object state, String automationId) {
        this(AndroidResources.getString(titleResId), type, action, state, automationId);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, String automationId,
                             Integer iconResId) {
        this(title, type, action, state, automationId);
        m_iconResId = iconResId;
    }

    public PageConfigContext(int titleResId, PageConfigType type, Runnable action, Object state, String automationId,
                             Integer iconResId) {
        this(AndroidResources.getString(titleResId), type, action, state, automationId, iconResId);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, boolean enabled,
                             String automationId) {
        this(title, type, action, state, automationId);
        m_enabled = enabled;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, String automationId,
                             boolean accentTitle, boolean highlighted) {
        this(title, type, action, state, automationId);
        m_accentTitle = accentTitle;
        m_highlighted = highlighted;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, boolean enabled,
                             String automationId, Runnable infoAction) {
        this(title, type, action, state, enabled, automationId);
        m_infoAction = infoAction;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, boolean enabled,
                             String automationId, Runnable infoAction, Integer iconResId) {
        this(title, type, action, state, enabled, automationId, infoAction);
        m_iconResId = iconResId;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Object state, boolean enabled,
                             String automationId, Integer iconResId, boolean iconAccentTint) {
        this(title, type, action, state, enabled, automationId);
        m_iconResId = iconResId;
        m_iconAccentTint = iconAccentTint;
    }

    public PageConfigType getType() { return m_type; }

    public PageConfigType type() { return m_type; }

    public String getTitle() { return m_title; }

    public String title() { return m_title; }

    public void setTitle(String title) { m_title = title; }

    public String getSubtitle() { return m_subtitle; }

    public void setSubtitle(String subtitle) { m_subtitle = subtitle; }

    public Runnable getAction() { return m_action; }

    public Object getState() { return m_state; }

    public void setState(Object state) { m_state = state; }

    public boolean isEnabled() { return m_enabled; }

    public void setEnabled(boolean enabled) { m_enabled = enabled; }

    public String getAutomationId() { return m_automationId; }

    public boolean hasInfo() { return m_infoAction != null; }

    public Runnable getInfoAction() { return m_infoAction; }

    public Integer getIconResId() { return m_iconResId; }

    public boolean isAccentTitle() { return m_accentTitle; }

    public boolean isHighlighted() { return m_highlighted; }

    public void setHighlighted(boolean highlighted) { m_highlighted = highlighted; }

    /** A separator row drawn across the whole width (no side insets). */
    public boolean isFullWidth() { return m_fullWidth; }

    public void setFullWidth(boolean fullWidth) { m_fullWidth = fullWidth; }

    /** A separator row drawn as a thick line (a section break). */
    public boolean isThick() { return m_thick; }

    public void setThick(boolean thick) { m_thick = thick; }

    public boolean isIconAccentTint() { return m_iconAccentTint; }

    public boolean isIconTextTint() { return m_iconTextTint; }

    public void setIconTextTint(boolean iconTextTint) { m_iconTextTint = iconTextTint; }

    public Integer getIconTintAttr() { return m_iconTintAttr; }

    public void setIconTintAttr(Integer iconTintAttr) { m_iconTintAttr = iconTintAttr; }

    public Integer getTitleColorAttr() { return m_titleColorAttr; }

    public void setTitleColorAttr(Integer titleColorAttr) { m_titleColorAttr = titleColorAttr; }

    public int getGravity() { return m_gravity; }

    public void setGravity(int gravity) { m_gravity = gravity; }

    public boolean hasTopMargin() { return m_topMargin; }

    /** A separator row with space above it (the dialog adds the margin). */
    public void setTopSeparator(boolean topMargin) { m_topMargin = topMargin; }

    public void setBottomSeparator(boolean bottomMargin) { m_bottomMargin = bottomMargin; }

    /** The item's id is its automation id (e.g. "EditColumns"). */
    public String id() { return m_automationId; }

    public void setIcon(int iconResId) { m_iconResId = iconResId; }

    public void setTextColorAttr(Integer textColorAttr) { m_titleColorAttr = textColorAttr; }

    public void setIconColorAttr(Integer iconColorAttr) { m_iconTintAttr = iconColorAttr; }

    public boolean hasBottomMargin() { return m_bottomMargin; }

    public int getCustomLayoutResId() { return m_customLayoutResId; }

    public ConfigButtonBinder getCustomViewBinder() { return m_customViewBinder; }

    @Override
    public String toString() {
        return "PageConfigContext[" + m_type + ": " + m_title + "]";
    }
}
