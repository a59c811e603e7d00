/*
 * Screen for creating or editing one alert. onCreateGuarded builds an EditLogic, which supplies an
 * AlertFormLogic presenter with name, email and message fields; the activity passes key presses,
 * dialogs, saved state, activity results and resume and stop events to that logic. A
 * CallbackSubscription is found or created on demand and holds one pending Runnable. navigateAway
 * stores that Runnable; saving and finishing run it instead of simply closing. The back key,
 * errors and reloads clear it, and the config menu's actions are enabled or disabled from the
 * alert's new, dirty and active state.
 */
package sab.gt.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.activity.base.BaseActivityController;
import app.alerts.AlertActivityBase;
import app.alerts.ChoiceRow;
import app.alerts.ConditionGroup;
import app.alerts.OrderPanel;
import app.alerts.OrderScreen;
import app.alerts.SubscriptionModel;
import app.alerts.SubscriptionView;
import app.alerts.TextConditionAdapter;
import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.galmeria.NavigateAwayListener;
import app.subscription.CallbackSubscription;
import alerts.AlertInfo;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.PrivacyModeSnackbar;

public class AlertEditActivity extends BaseActivity<CallbackSubscription> implements OrderScreen, NavigateAwayListener, ConfigMenuProvider {
    /**
     * Set lazily by getSubscription, which first looks for an existing subscription and creates
     * one only when none is found.
     */
    private CallbackSubscription m_subscription;
    /**
     * Created in onCreateGuarded; every delegating override except onStop assumes it already
     * exists.
     */
    private EditLogic m_logic;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The editor logic sees the key first; only keys it does not handle reach the base
        // activity.
        boolean handled = m_logic.handleKeyDown(keyCode, event);
        if (!handled) handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // The base state is written first, then the editor logic adds its own entries to the same
        // bundle.
        super.onSaveInstanceStateGuarded(outState);

        m_logic.onSaveState(outState);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.alertEditKey;
    }

    @Override
    public CallbackSubscription getSubscription() {
        if (m_subscription == null)
            m_subscription = locateSubscription();

        // Creation is the fallback after the lookup; the alert id is copied in only when editing
        // an existing alert, so a subscription for a new alert carries no id.
        if (m_subscription == null) {
            m_subscription = new CallbackSubscription(createSubscriptionKey());

            if (m_logic.getAlertId() != null)
                m_subscription.setId(m_logic.getAlertId());
        }
        return m_subscription;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The editor logic builds the dialogs it knows and returns null for any other id, which
        // then goes to the base activity.
        Dialog dialog = m_logic.createDialogForId(id);
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * Text row whose views sit inside a holder view of the screen; it needs each field's main view
     * to be a TextInputLayout, because enableFloatingHint casts it without checking.
     */
    public static abstract class HintTextField extends TextConditionAdapter {

        public HintTextField(OrderScreen screen, int holder, int rootId, int id, OrderEntryBase.ValueChangeListener rowListener) {
            super(screen.getActivity(), screen.findViewById(holder), rootId, id, rowListener);

        }

        public void enableFloatingHint() {
            TextInputLayout textInputLayout = (TextInputLayout) getViewBinder().getMainView();
            textInputLayout.setHintAnimationEnabled(true);
        }
    }

    /**
     * Presenter for the alert form: createHeader builds the name field, initComponents builds the
     * email and message fields, and addRows appends email and message after the base rows;
     * getSymbol answers with the email text and getMessage with the message text.
     */
    public static class AlertFormLogic extends OrderPanel {

        public HintTextField nameField;
        public HintTextField emailField;
        public HintTextField messageField;

        public SectionHolder conditionSection;
        public SectionHolder settingsSection;

        public AlertFormLogic(OrderScreen screen) {
            super(screen);
        }

        @Override
        public String getSymbol() {
            return emailField.getValueString();
        }

        @Override
        public String getMessage() {
            return messageField.getValueString();
        }

        @Override
        public void setDefaults() {
            super.setDefaults();

            // The section holders look up their title views here, so getTitleView and getHintView
            // only work once setDefaults has run.
            conditionSection = new SectionHolder(host, R.id.condition_section);
            settingsSection = new SectionHolder(host, R.id.settings_section);
        }

        @Override
        public ChoiceRow createChoiceRow(OrderScreen screen) {
            return new ChoiceRow(screen, new ArrayList<>(), screen.findViewById(R.id.new_condition_holder), Integer.MAX_VALUE);
        }

        @Override
        public void restoreState(SubscriptionModel model) {
            super.restoreState(model);

            // The listener removes itself on its first call, so each restoreState schedules the
            // delayed hint enabling only once.
            getContainer().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getContainer().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // enable the floating hint animation only once the fields are laid out
                    getContainer().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A container without a handler is no longer attached to a window; the
                            // fields are then left untouched.
                            if (getContainer().getHandler() == null)
                                return;

                            nameField.enableFloatingHint();
                            emailField.enableFloatingHint();
                            messageField.enableFloatingHint();
                        }
                    }, 1000L);
                }
            });
        }

        @Override
        public void populateFrom(ConditionGroup group) {
            super.populateFrom(group);

            // The base population runs first and the message field is then overwritten with the
            // group's code.
            messageField.setValue(group.getCode());
        }
        @Override
        public void showMessage(String message, String sendMessage, boolean fromUi) {
            // Changes that come from code are wrapped in setUpdating(true) and setUpdating(false)
            // around both setValue calls; changes from the UI are not wrapped.
            if (!fromUi) setUpdating(true);

            messageField.setValue(message);
            emailField.setValue(sendMessage);

            if (!fromUi) setUpdating(false);
        }

        @Override
        public TextView getTitleView() {
            return conditionSection.getTitle();
        }

        @Override
        public TextView getHintView() {
            return settingsSection.getTitle();
        }

        @Override
        public TextConditionAdapter createHeader(OrderScreen screen) {

            // applyValue casts its argument to AlertInfo, so only AlertInfo objects may be applied
            // to this row.
            nameField = new HintTextField(screen, R.id.name_holder, R.id.name, Integer.MAX_VALUE, rowListener) {
                @Override
                public void applyValue(Object subscription) {
                    setValue(((AlertInfo) subscription).getAlertName());
                }
            };
            return nameField;
        }

        @Override
        public void addRows() {
            super.addRows();
            // Row order is the base rows, then email, then message.
            add(emailField);
            add(messageField);
        }

        @Override
        public void initComponents(OrderScreen screen, Activity activity) {
            super.initComponents(screen, activity);

            emailField = new HintTextField(screen, R.id.email_holder, R.id.email, Integer.MAX_VALUE, rowListener) {
                @Override
                public void applyValue(Object alert) {
                    setValue(((AlertInfo) alert).getSendMessage());
                }
            };
            messageField = new HintTextField(screen, R.id.message_holder, R.id.message, Integer.MAX_VALUE, rowListener) {
                @Override
                public void applyValue(Object alert) {
                    String message = ((AlertInfo)alert).getMessage();
                    // A message equal to the literal "$MESSAGE$" is not copied in, and the field
                    // keeps its current text.
                    if (!CoreUtils.stringsEqual("$MESSAGE$", message)) {
                        setValue(message);
                    }
                }
            };
        }

        /**
         * Holds the title TextView found inside one section root of the screen.
         */
        public static class SectionHolder {
            public final TextView title;

            public SectionHolder(OrderScreen screen, int rootId) {
                View root = screen.findViewById(rootId);
                title = root.findViewById(R.id.title);
            }

            public TextView getTitle() { return title; }
        }
    }

    /**
     * An inner, non-static class, so it can reach the enclosing activity's subscription and its
     * pending callback.
     */
    public class EditLogic extends AlertActivityBase {

        public final View createButtonPanel;
        public final View buttonPanel;
        public final Button saveButton;

        /**
         * Default callback that finishes the host; leaveWithCallback uses it when the caller
         * passes null.
         */
        public final Runnable finishAction;

        public EditLogic(OrderScreen host) {
            super(host);

            finishAction = new Runnable() {
                @Override
                public void run() { EditLogic.this.host.finish(); }
            };

            // The create panel (create and cancel) and the save panel are shown one at a time by
            // prepareViews.
            createButtonPanel = host.findViewById(R.id.button_panel_create);

            buttonPanel = host.findViewById(R.id.button_panel);
            saveButton = buttonPanel.findViewById(R.id.button_save);
            BaseUIUtil.setDescriptionByMode(saveButton, null, "SAVE_BTN");
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The save button calls save(true, null) and the create button save(true,
                    // true); configItemsList chooses between these same two calls by checking
                    // whether the alert id is set.
                    save(true, null);
                }
            });

            Button createButton = createButtonPanel.findViewById(R.id.button_create);
            BaseUIUtil.setDescriptionByMode(createButton, null, "CREATE_BTN");
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save(true, true);
                }
            });
            Button cancelButton = createButtonPanel.findViewById(R.id.button_cancel);
            BaseUIUtil.setDescriptionByMode(cancelButton, null, "CANCEL_BTN");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel goes through finishActivity, so a pending callback runs in place of
                    // the normal finish.
                    finishActivity();
                }
            });
        }

        @Override
        public boolean handleKeyDown(int keyCode,KeyEvent event) {
            // Back clears any callback stored by leaveWithCallback before the base handles the
            // key.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                clearPendingAction();
            }

            return super.handleKeyDown(keyCode, event);
        }

        @Override
        public void saveAlert(final boolean createText, final Boolean create, final Runnable finishAction) {
            // With a pending callback, the save runs with createText forced to false, and on
            // completion it runs finishAction, if one was given, and then the pending callback;
            // without one, the arguments pass through unchanged.
            final Runnable pending = AlertEditActivity.this.getSubscription().getCallback();
            if (pending != null) {
                super.saveAlert(false, create, new Runnable() {
                    @Override
                    public void run() {
                        if (finishAction != null) finishAction.run();

                        pending.run();
                    }
                });
            } else super.saveAlert(createText, create, finishAction);
        }

        @Override
        public void showError(String msg) {
            // Clearing first means a failed save does not later run the stored navigation.
            clearPendingAction();
            super.showError(msg);
        }

        public void leaveWithCallback(Runnable finishAction) {
            if (finishAction == null) finishAction = this.finishAction;

            // The callback is kept on the subscription rather than on this object, and only then
            // is the back press triggered.
            AlertEditActivity.this.getSubscription().setCallback(finishAction);
            onBackPressed();
        }

        public final void clearPendingAction() {
            CallbackSubscription subscription = AlertEditActivity.this.getSubscription();
            subscription.setCallback((Runnable) null);
        }

        @Override
        public void reloadContent() {
            clearPendingAction();
        }

        @Override
        public void prepareViews() {
            // Save is enabled only when there are unsaved edits; a null id shows the create panel
            // and hides the save panel, and an existing id does the reverse, so exactly one panel
            // is visible.
            saveButton.setEnabled(isDirty());

            BaseUIUtil.setVisibleOrGone(createButtonPanel, getAlertId() == null);
            BaseUIUtil.setVisibleOrGone(buttonPanel, getAlertId() != null);
        }

        @Override
        public OrderPanel createPresenter() {
            return new AlertFormLogic(host);
        }

        @Override
        public void finishActivity() {
            // The callback is run but not cleared here; without one, the base finishes the
            // activity.
            Runnable callback = AlertEditActivity.this.getSubscription().getCallback();
            if (callback != null) {
                callback.run();
            } else super.finishActivity();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The editor logic handles the result before the base activity.
        m_logic.onActivityResult(requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void navigateAway(Runnable finishAction) {
        m_logic.leaveWithCallback(finishAction);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // 82 is the config menu dialog
        if (id == BaseActivityController.DIALOG_PAGE_CONFIG && dialog instanceof ConfigMenuCallback) {
            // A null alert counts as inactive below. For an existing, active, edited alert with
            // the toggle shown, Save, Deactivate and Delete are enabled; for a new alert only
            // Create can be enabled.
            AlertInfo alert = m_subscription.getSubscription();

            boolean isNew = m_logic.getAlertId() == null;
            boolean addFromDisplayable = !AlertActivityBase.shouldHideToggle(alert);
            boolean isActive = alert != null && alert.getActivated();

            ConfigMenuCallback configcb = (ConfigMenuCallback) dialog;
            List<Pair<String, Boolean>> items = new ArrayList<>();

            items.add(new Pair<>(AndroidResources.getString(R.string.CREATE_ALERT), addFromDisplayable && isNew));
            items.add(new Pair<>(AndroidResources.getString(R.string.SAVE_CHANGES), addFromDisplayable && !isNew && m_logic.isDirty()));
            items.add(new Pair<>(AndroidResources.getString(R.string.ACTIVATE), addFromDisplayable && !isNew && !isActive));
            items.add(new Pair<>(AndroidResources.getString(R.string.DEACTIVATE), addFromDisplayable && !isNew && isActive));
            items.add(new Pair<>(AndroidResources.getString(R.string.DELETE), !isNew));

            configcb.onMenuItemsChanged(items);
        }

    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();

        // Shared by the Create and Save menu entries: a new alert uses save(true, true), like the
        // create button, and an existing one uses save(false, null).
        Runnable createAction = new Runnable() {
            public void run() {
                boolean create = m_logic.getAlertId() == null;
                m_logic.save(create, create ? true : null);
            }
        };
        items.add(new PageConfigContext(AndroidResources.getString(R.string.CREATE_ALERT), PageConfigContext.PageConfigType.ACTION, createAction, null, "CreateAlert"));
        items.add(new PageConfigContext(AndroidResources.getString(R.string.SAVE_CHANGES), PageConfigContext.PageConfigType.ACTION, createAction, null, "SaveChanges"));

        items.add(new PageConfigContext(AndroidResources.getString(R.string.DEACTIVATE), PageConfigContext.PageConfigType.ACTION, new Runnable() {
            @Override
            public void run() {
                // Activate and Deactivate both call toggleActive; onPrepareDialog decides which of
                // the two is enabled.
                m_logic.toggleActive();
            }
        }, null, "Deactivate"));
        items.add(new PageConfigContext(AndroidResources.getString(R.string.ACTIVATE), PageConfigContext.PageConfigType.ACTION, new Runnable() {
            @Override
            public void run() {
                m_logic.toggleActive();
            }
        }, null, "Activate"));
        items.add(new PageConfigContext(AndroidResources.getString(R.string.DELETE), PageConfigContext.PageConfigType.ACTION, new Runnable() {
            @Override
            public void run() {
                m_logic.reactivateAlert();
            }
        }, null, "Delete"));

        return items;
    }

    @Override
    public SubscriptionView getTheSubscription() {
        // The call makes sure the field is set before it is returned.
        getSubscription();

        return m_subscription;
    }

    @Override
    public void updateFromAlertInfo(AlertInfo alert) {
        m_logic.bindAlert(alert);
    }

    @Override
    public void orderRequestFailed(String msg) {

    }

    @Override
    public void showConditionSelect(String conditionName) {
        m_logic.showNotice(conditionName);
    }

    @Override
    public void updateMainOrderFromOrderData() {

    }

    @Override
    public void checkButtons() {
        m_logic.prepareViews();
    }

    @Override
    public void alertSubmitted() {
        m_logic.reloadAlert();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.refreshAlert();
    }

    @Override
    public void onCreateGuarded(Bundle state) {

        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alert_entry);
        // EditLogic must be built after setContentView, because its constructor looks up the
        // button views.
        m_logic = new EditLogic(this);
        m_logic.onCreate(state);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow uses the same back-key path, so it also clears the pending
                // callback; the event argument is null.
                m_logic.handleKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });

        new PrivacyModeSnackbar().showForActivity(this, findViewById(R.id.button_holder));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The presenter is released on every stop; the null check covers a stop that happens
        // before m_logic was created.
        if(m_logic!=null) m_logic.releasePresenter();
    }
}
