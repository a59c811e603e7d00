/*
 * Shows a bottom-sheet dialog for demo login. It either collects an email, optionally a password
 * and its confirmation, or shows a previously stored demo account, and in both cases it needs a
 * radio choice tied to the GDPR text. The DemoLoginType taken from the restored bundle sets the
 * input mode a fresh login starts in, and viewMode holds what is visible right now. refreshUi
 * redraws everything from viewMode, emailLocked and the stored credentials. Submitting checks the
 * inputs, builds UserCredentialsForDemoEmail and passes it to the host, and the dialog is
 * dismissed only when the host reports success.
 */
package app.shared.activity.login;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import login.UserCredentialsForDemoEmail;

import app.compat.AndroidResources;
import app.shared.persistent.AppConfig;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.ui.WrappingBottomSheetDialog;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public class DemoLoginPopupDialog extends WrappingBottomSheetDialog {
    
    private final DemoLoginHost host;

    private final TextView title;
    private final TextView subtitle;
    /**
     * Theme colour the GDPR text takes while no radio option is selected; defaultColor is the
     * normal secondary text colour it returns to.
     */
    private final int alertColor;
    private final int defaultColor;
    
    private final EditText emailInput;
    private final TextView savedEmailText;
    private final Button clearButton;
    private final View passwordRow;
    private final EditText passwordInput;
    private final EditText confirmPasswordInput;
    private final CheckBox rememberCheckBox;
    private final TextView gdprText;
    private final RadioGroup loginTypeGroup;
    
    private Button confirmButton;
    private Button cancelButton;
    
    /**
     * Assigned only in restoreState from a non-null bundle; defaultViewMode, submitLogin and the
     * enter actions all read it.
     */
    private DemoLoginType loginType;
    /**
     * True when the bundle supplied an email: the email field then stays disabled and the title
     * and subtitle are hidden.
     */
    private boolean emailLocked = false;
    /**
     * Mirrors whether the GDPR text is currently tinted with alertColor; it is saved and restored
     * with the instance state.
     */
    private boolean gdprAlert = false;
    /**
     * SAVED_USER shows the stored email with a clear button; every other mode shows editable
     * inputs.
     */
    private ViewMode viewMode = ViewMode.SAVED_USER;
    
    /**
     * Last demo account read from SharedPersistentStorage; refreshUi dereferences it in SAVED_USER
     * mode, so that mode must only be shown while it is non-null.
     */
    private UserCredentialsForDemoEmail credentials;
    
    /**
     * Maps each login type to the input mode a new login starts in: EMAIL_ONLY shows only the
     * email, EMAIL_AND_PWD adds the password row, and EMAIL_AND_PWD_CONFIRM adds the confirmation
     * field too.
     */
    public enum DemoLoginType {
        EMAIL_ONLY(ViewMode.ADD_NEW_EMAIL_ONLY),
        EMAIL_AND_PWD(ViewMode.PWD_LOGIN),
        EMAIL_AND_PWD_CONFIRM(ViewMode.CONFIRM_PWD);
        
        final ViewMode m_viewMode;
        
        DemoLoginType(ViewMode viewMode) {
            m_viewMode = viewMode;
        }
        
        public ViewMode mode() {
            return m_viewMode;
        }
    }
    
    public DemoLoginPopupDialog(DemoLoginHost host, Bundle savedInstanceState) {
        super(host.context());
        
        // view and set the content for this dialog
        final View v = LayoutInflater.from(getContext()).inflate(LayoutIds.N, null);
        
        title = v.findViewById(ViewIds.Pl);
        subtitle = v.findViewById(ViewIds.Dk);
        
        this.host = host;
        
        alertColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.U);
        defaultColor = BaseUIUtil.getThemeColor(getContext(), android.R.attr.textColorSecondary);
        
        emailInput = v.findViewById(ViewIds.Jd);
        savedEmailText = v.findViewById(ViewIds.Ni);
        
        clearButton = v.findViewById(ViewIds.q6);
        // Clearing forgets the stored account and drops back to the login type's input mode, so
        // the user can enter a different email.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailInput.setText("");
                savedEmailText.setText("");
                SharedPersistentStorage.getInstance().saveDemoAccount(null);
                resetSelection();
                viewMode = defaultViewMode();
                refreshUi();
            }
        });
        
        passwordRow = v.findViewById(ViewIds.y8);
        passwordInput = v.findViewById(ViewIds.xg);
        confirmPasswordInput = v.findViewById(ViewIds.q7);

        rememberCheckBox = v.findViewById(ViewIds.oi);
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persisted on every toggle so the preference outlives the dialog; refreshUi reads
                // it again when it shows the add-user inputs.
                AppConfig.instance.setStoreDemoPwd(rememberCheckBox.isChecked());
            }
        });
        rememberCheckBox.setChecked(AppConfig.instance.getStoreDemoPwd());
        
        // gdpr text
        gdprText = v.findViewById(ViewIds.fb);
        gdprText.setText(AndroidResources.getStringWithArgs(StringIds2.V8, "${companyNameLocal}"));

        // radio buttons
        loginTypeGroup = v.findViewById(ViewIds.db);

        // enter action
        BaseUIUtil.setSubmitAction(host.context(), emailInput, new Runnable() {
            @Override
            public void run() {
                // Only the last input of the login type's chain submits on enter; with
                // EMAIL_AND_PWD, for example, enter in the email field does nothing and enter in
                // the password field submits.
                if (loginType == DemoLoginType.EMAIL_ONLY) {
                    submit();
                }
            }
        });
        BaseUIUtil.setSubmitAction(host.context(), passwordInput, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_AND_PWD) {
                    submit();
                }
            }
        });
        BaseUIUtil.setSubmitAction(host.context(), confirmPasswordInput, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_AND_PWD_CONFIRM) {
                    submit();
                }
            }
        });

        // Every change of selection re-evaluates the GDPR tint, so picking either option removes
        // the alert colour.
        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkLoginTypeSelected();
            }
        });
        
        // buttons
        confirmButton = v.findViewById(ViewIds.p5);
        cancelButton = v.findViewById(ViewIds.m5);
        
        // Sets loginType and the starting view mode from the bundle, then loads the stored
        // credentials and refreshes the views.
        restoreState(savedInstanceState);

        setContentView(v);

        // The bottom-sheet container is the content view's grandparent; a peek height equal to the
        // larger screen dimension lets the sheet open at full content height instead of partly
        // collapsed.
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) v.getParent().getParent());
        DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsFor(v.getContext());
        behavior.setPeekHeight(Math.max(metrics.heightPixels, metrics.widthPixels));
    }
    
    /**
     * Credentials are reloaded after the attempt, so the view reflects whatever is stored even
     * when the login is not yet finished.
     */
    private void submit() {
        submitLogin(); // to start the logon process, if further user interaction is needed, a dialog will be shown
        
        // ui state changes (hiding this dialog happens when the login was actually successful)
        refreshViewState();
    }
    
    /**
     * With no stored account, viewMode falls back to loginType's mode; with one, the current
     * viewMode is kept.
     */
    private void refreshViewState() {
        credentials = SharedPersistentStorage.getInstance().getDemoCredentials();
        if (credentials == null) {
            // no saved demo account: fall back to the input mode of the login type
            viewMode = defaultViewMode();
        }
        refreshUi();
    }
    
    /**
     * Requires loginType to be set; EMAIL_AND_PWD, for example, yields PWD_LOGIN.
     */
    private ViewMode defaultViewMode() {
        return loginType.mode();
    }
    
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            final int viewMode = savedInstanceState.getInt("ADD_USER_MODE", -1);
            if (viewMode != -1) {
                this.viewMode = ViewMode.values()[viewMode];
                refreshUi();
            }
            gdprAlert = savedInstanceState.getBoolean("GDPR_ALERT");
            gdprText.setTextColor(gdprAlert ? alertColor : defaultColor);
        }
    }
    
    /**
     * A bundle with an email locks that email into ADD_NEW_EMAIL_ONLY. Without one the dialog
     * starts in SAVED_USER, which refreshViewState replaces with the login type's mode when
     * nothing is stored. The password field is emptied in both cases.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            loginType = DemoLoginType.valueOf(savedInstanceState.getString("sab.gt.demo.user.email.login.type"));
            
            final String restoredEmail = savedInstanceState.getString("sab.gt.demo.user.email");
            if (restoredEmail != null) {
                emailLocked = true;
                viewMode = ViewMode.ADD_NEW_EMAIL_ONLY;
                
                title.setVisibility(View.GONE);
                subtitle.setVisibility(View.GONE);
            } else {
                emailLocked = false;
                viewMode = ViewMode.SAVED_USER;
                
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }
            
            emailInput.setText(restoredEmail != null ? restoredEmail : "");
            savedEmailText.setText("");
            passwordInput.setText("");
        }
        
        refreshViewState();
        // Runs after refreshViewState, so a radio option that refreshUi checked from the stored
        // credentials is cleared again until show refreshes the views.
        resetSelection();
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        // Only the mode ordinal and the alert flag go into the bundle, under the same keys
        // onRestoreInstanceState reads.
        final Bundle state = super.onSaveInstanceState();
        state.putInt("ADD_USER_MODE", viewMode.ordinal());
        state.putBoolean("GDPR_ALERT", gdprAlert);
        return state;
    }
    
    private void resetSelection() {
        // clearCheck fires the group's listener, which marks the GDPR text as an alert; the next
        // two lines undo that, so a reset shows the default colour.
        loginTypeGroup.clearCheck();
        gdprAlert = false;
        gdprText.setTextColor(defaultColor);
    }
    
    private void refreshUi() {
        refreshUi(false);
    }
    
    /**
     * Button listeners are attached only when allowButtonUpdate is true, and show is the only
     * caller that passes true.
     */
    private void refreshUi(boolean allowButtonUpdate) {
        if (viewMode.isAddUser()) {
            // ADD_NEW_EMAIL_ONLY hides the password row, and only CONFIRM_PWD shows the
            // confirmation field.
            passwordRow.setVisibility(this.viewMode == ViewMode.ADD_NEW_EMAIL_ONLY ? View.GONE : View.VISIBLE);
            confirmPasswordInput.setVisibility(this.viewMode == ViewMode.CONFIRM_PWD ? View.VISIBLE : View.GONE);
            // -1 is View.NO_ID, which leaves focus-down navigation to the default search when the
            // next field is hidden.
            emailInput.setNextFocusDownId(passwordInput.getVisibility() == View.VISIBLE ? passwordInput.getId() : -1);
            passwordInput.setNextFocusDownId(confirmPasswordInput.getVisibility() == View.VISIBLE ? confirmPasswordInput.getId() : -1);
            
            rememberCheckBox.setChecked(AppConfig.instance.getStoreDemoPwd());
            rememberCheckBox.setVisibility(View.VISIBLE);
            
            // Also disabled while emailLocked holds an email that came from the bundle.
            emailInput.setEnabled(this.viewMode != ViewMode.CONFIRM_PWD && !emailLocked); // confirm password ui should not allow edit
        } else {
            passwordRow.setVisibility(View.GONE);
            confirmPasswordInput.setVisibility(View.GONE);
            rememberCheckBox.setVisibility(View.GONE);
        }
        
        BaseUIUtil.setVisibleOrGone(emailInput, this.viewMode.isAddUser());
        BaseUIUtil.setVisibleOrGone(savedEmailText, !this.viewMode.isAddUser());
        BaseUIUtil.setVisibleOrGone(clearButton, !this.viewMode.isAddUser());
        if(!this.viewMode.isAddUser()) {
            // no text input in saved user mode, so hide the keyboard
            BaseUIUtil.hideKeyboardFromBinder(host.context(), emailInput.getWindowToken());
        }

        if (allowButtonUpdate) {
            cancelButton.setOnClickListener(v -> onCancelClicked(v));
            confirmButton.setOnClickListener(v -> onConfirmClicked(v));
        }

        cancelButton.setText(AndroidResources.getString(StringIds2.w2));
        confirmButton.setText(AndroidResources.getString(StringIds2.Yp));

        String titleText;
        String subtitleText;
        // Add-user modes start from the generic texts; CONFIRM_PWD and PWD_LOGIN replace them, and
        // ADD_NEW_EMAIL_ONLY keeps them.
        if (this.viewMode.isAddUser()) {

            titleText = AndroidResources.getString(StringIds2.I6);
            subtitleText = AndroidResources.getString(StringIds2.Q6);

            if (this.viewMode == ViewMode.CONFIRM_PWD) {
                titleText = AndroidResources.getString(StringIds2.D4);
                subtitleText = AndroidResources.getString(StringIds2.A4);
            }

            else if (this.viewMode == ViewMode.PWD_LOGIN) {
                titleText = AndroidResources.getString(StringIds2.J6);
                subtitleText = AndroidResources.getString(StringIds2.P6);
            }

        } else {
            titleText = AndroidResources.getString(StringIds2.Il);
            // Shows the stored email and checks the option matching the stored choice, ViewIds.cb
            // for true and ViewIds.eb for false; the empty subtitle is hidden further down.
            savedEmailText.setText(credentials.getEmail());
            loginTypeGroup.check(credentials.getRadioChoice() ? ViewIds.cb : ViewIds.eb);
            subtitleText = "";
        }

        title.setText(titleText);
        subtitle.setText(subtitleText);
        // Hidden when the text is empty or when the email came locked from the bundle.
        subtitle.setVisibility(!CoreUtils.isNotEmpty(subtitleText) || emailLocked ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        // Refreshes after super.show, attaching the button listeners once the dialog is showing.
        refreshUi(true);
    }
    
    private void submitLogin() {
        // Reads the typed email in add-user modes and the displayed stored email in SAVED_USER
        // mode.
        String email = viewMode.isAddUser() ? emailInput.getText().toString() : savedEmailText.getText().toString();
        email = email.trim();
        
        String password = null;
        // Whether a password is read and required depends on loginType, not on viewMode, so in
        // SAVED_USER mode a password login type still takes the password field's content.
        if (loginType.mode().needPwd()) {
            password = passwordInput.getText().toString().trim();
        }
        String confirmPassword = null;
        if (loginType == DemoLoginType.EMAIL_AND_PWD_CONFIRM) {
            confirmPassword = confirmPasswordInput.getText().toString().trim();
        }
        
        // Checks run in this order: a missing required password first, then the radio choice; each
        // failure shows a toast and returns without contacting the host.
        if (CoreUtils.isEmpty(password) && loginType.mode().needPwd()) {
            // required password not filled in
            Toast.makeText(host.context(), StringIds2.K6, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // A missing selection also tints the GDPR text as an alert.
        if (!checkLoginTypeSelected()) {
            Toast.makeText(getContext(), StringIds2.Nj, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // getRadioChoice is non-null here because the selection has just been checked.
        final UserCredentialsForDemoEmail creds = new UserCredentialsForDemoEmail(email, password, confirmPassword, getRadioChoice());
        // The UI provider lets the host's login logic open further dialogs through the owner
        // activity and show toasts through this dialog's context; the dialog is dismissed only
        // when tryDemoLogin returns true.
        if(host.tryDemoLogin(creds, new DemoLoginLogic.UiProvider() {
            @Override
            public boolean showDialog(int dialogId, Bundle args) {
                return getOwnerActivity().showDialog(dialogId, args);
            }

            @Override
            public void showToast(int message, int duration) {
                Toast.makeText(getContext(), message, duration).show();
            }
        })) {
            dismiss();
        }
    }
    
    /**
     * Returns true for ViewIds.cb, false for ViewIds.eb and null when neither is checked; like
     * checkLoginTypeSelected, it updates the GDPR tint as a side effect.
     */
    private Boolean getRadioChoice() {
        if (checkLoginTypeSelected()) {
            return loginTypeGroup.getCheckedRadioButtonId() == ViewIds.cb;
        }
        return null;
    }
    
    /**
     * Valid only when one of the two known radio ids is checked; the result also sets gdprAlert
     * and the text colour, so every call refreshes the alert.
     */
    private boolean checkLoginTypeSelected() {
        final boolean ok = loginTypeGroup.getCheckedRadioButtonId() == ViewIds.cb || loginTypeGroup.getCheckedRadioButtonId() == ViewIds.eb;
        gdprAlert = !ok;
        gdprText.setTextColor(gdprAlert ? alertColor : defaultColor);
        return ok;
    }
    
    private void onCancelClicked(View view) {
        dismissDialog();
    }
    
    private void onConfirmClicked(View view) {
        submit();
    }
    
    private void dismissDialog() {
        dismiss();
    }
    
    /**
     * SAVED_USER displays a stored account and the other constants are input modes; their order is
     * persisted through ordinal().
     */
    public enum ViewMode {
        SAVED_USER, ADD_NEW_EMAIL_ONLY, PWD_LOGIN, CONFIRM_PWD ;
        
        public boolean isAddUser() {
            return this != SAVED_USER;
        }
        
        /**
         * Only modes that show a password field need a password; ADD_NEW_EMAIL_ONLY does not.
         */
        public boolean needPwd() {
            return this == PWD_LOGIN || this == CONFIRM_PWD;
        }
    }
}
