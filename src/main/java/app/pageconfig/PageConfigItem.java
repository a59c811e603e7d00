/*
 * Builds the view for one row of the page configuration menu from a PageConfigContext and wires
 * its clicks. The constructor picks a layout by item type and presentation, then either inflates a
 * custom layout into a stub or binds the standard title, subtitle, check box, switch, info and
 * icon views. Taps on toggle rows go through onCheckChanged to applyChecked, which writes the new
 * Boolean back into the context, runs its action on a change and may close the menu through the
 * ConfigMenuProvider. Feedback rows close the menu and start the activity's feedback flow.
 */
package app.pageconfig;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import text.CoreUtils;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class PageConfigItem {

    /**
     * Root of the inflated row, returned by getItemView for the menu to add.
     */
    public final View itemView;
    public PageConfigContext pageConfigContext;
    /**
     * Menu owner, used to close the menu after actions, toggles and feedback.
     */
    public final ConfigMenuProvider dialog;
    /**
     * Standard row views; they stay null for CUSTOM rows, and separator and feedback rows look
     * them up but never configure them.
     */
    public View itemContainer;
    public TextView titleView;
    public TextView subtitleView;
    public CheckBox checkBox;
    public SwitchCompat switchView;
    public View infoView;
    public ImageView iconView;
    public TextView automationLabel;

    public PageConfigItem(PageConfigContext pageConfigContext, LayoutInflater inflater, ViewGroup parent,
        ConfigMenuProvider dialog, Activity activity) {
        // Defaults to the regular menu layout rather than the bottom-sheet one.
        this(pageConfigContext, inflater, parent, dialog, activity, false);
    }

    public PageConfigItem(PageConfigContext pageConfigContext, LayoutInflater inflater, ViewGroup parent,
        ConfigMenuProvider dialog, Activity activity, boolean bottomSheet) {
        this.pageConfigContext = pageConfigContext;
        this.dialog = dialog;
        boolean enabled = pageConfigContext.isEnabled();
        final PageConfigContext.PageConfigType type = pageConfigContext.getType();
        // Each type carries two layouts, and bottomSheet chooses between them.
        final int layoutResId = bottomSheet ? type.bottomSheetLayoutResId() : type.layoutResId();
        itemView = inflater.inflate(layoutResId, parent, false);
        // Disabled rows stay visible but are dimmed to 40% opacity, and no click listeners are
        // attached to them below.
        itemView.setAlpha(enabled ? 1F : 0.4F);
        if (type == PageConfigContext.PageConfigType.CUSTOM) {
            final ViewStub stub = (ViewStub) itemView.findViewById(R.id.page_config_stub);
            final int stubLayoutId = pageConfigContext.getCustomLayoutResId();
            ViewGroup tempContainer = new FrameLayout(stub.getContext());
            // inflate the custom layout into a temporary container to obtain its LayoutParams
            inflater.inflate(stubLayoutId, tempContainer);
            // give the stub the LayoutParams of the custom layout's root view
            stub.setLayoutParams(tempContainer.getChildAt(0).getLayoutParams());
            // The custom layout is inflated a second time, now through the stub so it replaces the
            // stub inside the row; the binder then wires its buttons to the menu.
            stub.setLayoutResource(stubLayoutId);
            final View customView = stub.inflate();
            pageConfigContext.getCustomViewBinder().setupButtons(customView, dialog);
        } else {
            // The faint accent background applies to every non-custom type, separators and
            // feedback rows included.
            if (this.pageConfigContext.isHighlighted()) {
                itemView.setBackgroundColor(BaseUIUtil.getViewThemeColor(itemView, R.attr.accent_color_10));
            }
            itemContainer = itemView.findViewById(R.id.item_container);
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_subtitle);
            checkBox = itemView.findViewById(R.id.item_check_box);
            switchView = itemView.findViewById(R.id.item_switch);
            infoView = itemView.findViewById(R.id.item_info);
            iconView = itemView.findViewById(R.id.item_icon);
            // Separator and feedback rows skip all binding in this block, so their title, toggles
            // and icon keep what the layout defines.
            if (type != PageConfigContext.PageConfigType.SEPARATOR && type != PageConfigContext.PageConfigType.FEEDBACK) {
                BaseUIUtil.setVisibleOrGone(checkBox, type.isCheckbox());
                BaseUIUtil.setVisibleOrGone(switchView, type.isSwitch());
                BaseUIUtil.setDescriptionByMode(titleView, pageConfigContext.getTitle(), pageConfigContext.getAutomationId());
                titleView.setText(this.pageConfigContext.getTitle());
                // Title color: an explicit color attribute wins; otherwise the accent or the
                // primary text color, chosen by isAccentTitle.
                Integer textColorAttr = this.pageConfigContext.getTitleColorAttr();
                if (textColorAttr != null) {
                    titleView.setTextColor(BaseUIUtil.getViewThemeColor(titleView, textColorAttr));
                } else {
                    titleView.setTextColor(BaseUIUtil.getViewThemeColor(titleView,
                            this.pageConfigContext.isAccentTitle() ? R.attr.colorAccent : android.R.attr.textColorPrimary));
                }
                titleView.setGravity(this.pageConfigContext.getGravity());
                // The subtitle is hidden when empty, but its text and gravity are still set, using
                // the same gravity as the title.
                BaseUIUtil.setVisibleOrGone(subtitleView, !CoreUtils.isEmpty(this.pageConfigContext.getSubtitle()));
                subtitleView.setText(this.pageConfigContext.getSubtitle());
                subtitleView.setGravity(this.pageConfigContext.getGravity());
                // Action rows run the context's action directly on a tap, so such types need a
                // non-null action, and close the menu when the type asks for it.
                if (type.isAction()) {
                    if (enabled) {
                        itemContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PageConfigItem.this.pageConfigContext.getAction().run();
                                if (type.shouldDismiss()) {
                                    PageConfigItem.this.dialog.dismissPageConfigurationDialog();
                                }
                            }
                        });
                    }
                } else if (type.isCheckbox() || type.isSwitch()) {
                    // Toggle rows seed both controls from the stored state before the tap listener
                    // is attached.
                    initCheckedState();
                    if (enabled) {
                        // The whole container toggles on a tap; the check box or switch is not
                        // given a listener of its own.
                        itemContainer.setOnClickListener(v -> onCheckChanged(type, v));
                    }
                }
                // The info button is shown and wired only when requested; otherwise it keeps its
                // layout visibility.
                if (this.pageConfigContext.hasInfo()) {
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PageConfigItem.this.pageConfigContext.getInfoAction().run();
                        }
                    });
                }
                // Enabled state is pushed to every interactive view, so layouts for these types
                // must contain both the check box and the switch.
                itemView.setEnabled(enabled);
                itemContainer.setEnabled(enabled);
                titleView.setEnabled(enabled);
                checkBox.setEnabled(enabled);
                switchView.setEnabled(enabled);
                if (this.pageConfigContext.getIconResId() != null) {
                    iconView.setVisibility(View.VISIBLE);
                    // A new, mutated copy of the drawable is tinted so the tint does not change
                    // other users of the same resource.
                    Drawable icon = AppCompatResources.getDrawable(parent.getContext(), this.pageConfigContext.getIconResId())
                            .getConstantState().newDrawable().mutate();
                    // Tint priority is accent, then the title's current text color as resolved
                    // above, then a custom attribute; with none of these the icon keeps its own
                    // colors.
                    if (this.pageConfigContext.isIconAccentTint()) {
                        DrawableCompat.setTint(icon, BaseUIUtil.getViewThemeColor(titleView, R.attr.colorAccent));
                    } else if (this.pageConfigContext.isIconTextTint()) {
                        DrawableCompat.setTint(icon, titleView.getCurrentTextColor());
                    } else if (this.pageConfigContext.getIconTintAttr() != null) {
                        DrawableCompat.setTint(icon, BaseUIUtil.getViewThemeColor(titleView, this.pageConfigContext.getIconTintAttr()));
                    }
                    iconView.setImageDrawable(icon);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }

            // Feedback rows animate their own layout changes without animating their parents and
            // open feedback on a tap anywhere on the row; the row root must be a LinearLayout.
            if (type == PageConfigContext.PageConfigType.FEEDBACK) {
                LayoutTransition transition = new LayoutTransition();
                transition.setAnimateParentHierarchy(false);
                ((LinearLayout) itemView).setLayoutTransition(transition);
                itemView.setOnClickListener(view -> onFeedbackClick(activity, view));
            }

            // Every non-custom row looks for an automation label; when it is missing, only a
            // warning naming the title is logged.
            automationLabel = itemView.findViewById(R.id.automationId);
            if (automationLabel != null) {
                automationLabel.setText(this.pageConfigContext.getAutomationId());
            } else {
                MessageUtils.logWarning("Trying to create PageConfigMenuDataHolder in " + pageConfigContext.getTitle() + " with no id!");
            }
        }
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Copies the stored Boolean into both the check box and the switch; non-toggle types return at
     * once, and a null state only logs an error and leaves both controls unchanged.
     */
    public final void initCheckedState() {
        if (!pageConfigContext.getType().isCheckbox() && !pageConfigContext.getType().isSwitch()) {
            return;
        }
        if (pageConfigContext.getState() != null) {
            Boolean initialState = (Boolean) pageConfigContext.getState();
            checkBox.setChecked(initialState);
            switchView.setChecked(initialState);
        } else {
            MessageUtils.logError("Page config CheckBox failed to be initialized by initial state");
        }
    }

    /**
     * Derives the new value by inverting whichever control the type shows, so tapping a checked
     * switch yields false.
     */
    public final void onCheckChanged(PageConfigContext.PageConfigType type, View view) {
        Boolean checked = !(type.isCheckbox() ? checkBox : switchView).isChecked();
        applyChecked(checked, type.isCheckbox(), type.shouldDismiss());
    }

    public final void onFeedbackClick(Activity activity, View view) {
        openFeedback(activity);
    }

    /**
     * The menu is closed before feedback starts, and the activity must be a BaseActivity for the
     * cast to succeed.
     */
    public final void openFeedback(Activity activity) {
        BaseActivity baseActivity = (BaseActivity) activity;
        dialog.dismissPageConfigurationDialog();
        baseActivity.getOrCreateFeedbackLogic().startFeedback(baseActivity.screenNameForFeedback());
    }

    /**
     * Updates the shown control, then stores and acts only on a real change: with true stored,
     * applying true changes nothing, while applying false stores false and runs the action. A null
     * stored state counts as a change. The dismissal at the end happens whether or not the value
     * changed.
     */
    public final void applyChecked(Boolean value, boolean isCheckbox, boolean shouldDismiss) {
        if (isCheckbox) {
            checkBox.setChecked(value);
        } else {
            switchView.setChecked(value);
        }
        PageConfigContext context = pageConfigContext;
        Boolean lastValue = (Boolean) context.getState();
        if (lastValue == null || lastValue.booleanValue() != value.booleanValue()) {
            context.setState(value);
            Runnable action = context.getAction();
            // Unlike action rows, a toggle row may have no action at all.
            if (action != null) {
                action.run();
            }
        }
        if (shouldDismiss) {
            dialog.dismissPageConfigurationDialog();
        }
    }

    @Override
    public String toString() {
        return "[" + pageConfigContext.getType().name() + ": title=" + pageConfigContext.getTitle() + "]";
    }
}
