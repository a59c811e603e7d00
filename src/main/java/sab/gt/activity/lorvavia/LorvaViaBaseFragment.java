/*
 * Provides shared behaviour for the LorvaVia screens: a themed layout inflater, title and
 * overflow-menu updates on the host activity, soft-keyboard handling on resume, input filters for
 * username, password and PIN fields, and HTML text with a themed link color. The title resource ID
 * goes from createBundle through the fragment arguments into m_titleTextResId in onCreateGuarded.
 * onResumeGuarded then pushes it to the activity unless getTitleText supplies text. A window-focus
 * listener registered on resume is removed either when the window focus next changes or in
 * onPauseGuarded, whichever comes first, and an optional PIN controller saves and restores its
 * state with the fragment.
 */
package sab.gt.activity.lorvavia;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.compat.AndroidResources;

import control.AllowedFeatures;

import lorvavia2.AsciiUsernameFilter;
import lorvavia2.UsernameFilter;

import app.key.KeyLabel;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.login.BaseLoginLogic;
import app.shared.persistent.AppConfig;
import app.shared.ui.LorvaViaPinEnterController;
import app.shared.ui.ListTagHandler;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import app.strings.UiStrings;

import utils.MessageUtils;

import java.util.List;

/** Base class for LorvaVia fragments */
public abstract class LorvaViaBaseFragment extends BaseFragment {

    /** @see #createBundle */
    private static final String TITLE = "LorvaViaBaseFragment.title";

    /**
     * Zero means no title; it stays zero when the arguments lack the TITLE key, because
     * Bundle.getInt defaults to 0.
     */
    private int m_titleTextResId = 0;
    /**
     * Non-null only while a WindowFocusListener is registered on this fragment's view tree;
     * onPauseGuarded uses it to unregister that listener.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener m_windowFocusChangeListener;
    /**
     * Null until a subclass calls createPinEnterController; state save and restore are skipped
     * while it is null.
     */
    private LorvaViaPinEnterController m_pinEnterController;


    public LorvaViaBaseFragment() {
    }

    /**
     * Theme overlay applied to the inflater context.
     * May return 0 to leave the original context intact.
     */
    public int getThemeOverlayId(Context context) {
        // Picks the overlay from the context's dark-mode state, so this base implementation never
        // returns 0; only an override can disable the overlay.
        return ThemeUtils.isDarkMode(context) ?
                R.style.ThemeOverlay_TWS_LorvaVia_Dark :
                R.style.ThemeOverlay_TWS_LorvaVia_Light;
    }

    /** Subtypes can override if they need theme-based link color in html */
    public int getLinkColorAttr(){
        return R.attr.colorAccent;
    }

    public LorvaViaActivity getLorvaViaActivity() {
        FragmentActivity activity = getActivity();
        // Returns null when the host is not an LorvaViaActivity or the fragment is detached; callers
        // skip activity updates in that case.
        return activity instanceof LorvaViaActivity ? (LorvaViaActivity)activity : null;
    }

    /** The activity title to be set. Subtypes can override. */
    public CharSequence getTitleText() {
        return null;
    }

    /** @see #getTitleText */
    public int getTitleTextResId() {
        return m_titleTextResId;
    }

    /**
     * Read in onResumeGuarded: 2 hides the keyboard, 4 shows it once the view's window has focus,
     * and any other value logs a warning and hides it.
     */
    public int getSoftInputMode() {
        return 2;
    }

    /** Subtypes can override if they want to show the overflow menu */
    public boolean needOverflowMenu(){
        return false;
    }

    /** Represents resource ID 0 as null title (no title set) */
    public static Bundle createBundle(int titleResId){
        Bundle args = new Bundle();
        // Skipping the put leaves the key absent, which onCreateGuarded reads back as 0, so
        // createBundle(0) yields an empty bundle and no title.
        if(titleResId != 0) {
            args.putInt(TITLE, titleResId);
        }
        return args;
    }

    /** Number pad if configured or keyboard mode if not */
    public static LorvaViaPinEnterController.PinType defaultEnterPinType() {
        // Reads AppConfig.instance on each call rather than caching the choice.
        return AppConfig.instance.getAuthKeyPinNumbersOnly() ?
                LorvaViaPinEnterController.PinType.NUMERIC :
                LorvaViaPinEnterController.PinType.ALPHABETIC;
    }

    private LayoutInflater getThemeContextWrappedInflater(LayoutInflater baseInflater){
        int styleId = getThemeOverlayId(baseInflater.getContext());
        if (styleId == 0){
            return baseInflater;
        }
        // Overlay is applied by cloning the inflater with a ContextThemeWrapper, so layouts
        // inflated by this fragment resolve attributes against the LorvaVia dark or light style.
        LayoutInflater inflater = baseInflater.cloneInContext(
                new ContextThemeWrapper(baseInflater.getContext(), styleId));
        return inflater;
    }

    public void addClearingTextChangedListener(final TextInputLayout editTextContainer) {
        // Any edit, including a deletion, clears a previously shown error, so an error stays
        // visible only until the user changes the field.
        editTextContainer.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearEditTextError(editTextContainer);
            }
        });
    }

    public void setEditTextErrorState(TextInputLayout editTextContainer, KeyLabel error) {
        String errorMessage = error.getLabel();
        // A KeyLabel without label text counts as no error and clears the field, rather than
        // showing an empty error message.
        if(errorMessage == null) {
            clearEditTextError(editTextContainer);
        } else {
            editTextContainer.setError(errorMessage);
        }
    }

    public void clearEditTextError(TextInputLayout editTextContainer) {
        // Disabling the error after clearing it also removes the error area that TextInputLayout
        // reserves below the field.
        editTextContainer.setError(null);
        editTextContainer.setErrorEnabled(false);
    }

    public InputFilter[] createUsernameFilter() {
        int maxLength = getResources().getInteger(R.integer.lorvavia_userName_maxLength);
        // Filters run in array order, so input is lowercased and passed through UsernameFilter
        // before the length cap from resources is applied.
        return new InputFilter[] { new BaseLoginLogic.LowercaseInputFilter(),
                new UsernameFilter(), new InputFilter.LengthFilter(maxLength)
        };
    }

    public InputFilter[] createPasswordFilter() {
        return new InputFilter[] { new AsciiUsernameFilter() };
    }

    public InputFilter[] createPinFilter() {
        // Uses the same character filter as createPasswordFilter, plus a length cap read from
        // resources.
        int maxLength = getResources().getInteger(R.integer.lorvavia_pin_maxLength);
        return new InputFilter[] { new AsciiUsernameFilter(),
                new InputFilter.LengthFilter(maxLength)
        };
    }

    public void preprocessHtmlAndSetText(TextView textView, int htmlMessageStringId) {
        preprocessHtmlAndSetText(textView, AndroidResources.getString(htmlMessageStringId));
    }

    public void preprocessHtmlAndSetText(TextView textView, String htmlMessage) {
        // The color placeholder is replaced before parsing, so the resolved hex color is part of
        // the markup that Html.fromHtml reads.
        String htmlMessageReplaced = preprocessHtml(htmlMessage, textView.getContext());
        Spanned message = Html.fromHtml(htmlMessageReplaced, null, ListTagHandler.create(getActivity()));
        textView.setText(message);
    }

    /** fill-in the color placeholders */
    public String preprocessHtml(String htmlMessage, Context context){
        // Every occurrence of {0} gets the same color, e.g. a template that uses {0} in two font
        // tags gets the link color in both; a message without {0} is returned unchanged.
        return htmlMessage.replace("{0}",
                initLinkColorIfNeeded(context));
    }

    /** Resolves the theme color attribute and formats it as a hex color string */
    private String formatColor(Context context, int attrColor) {
        int color = BaseUIUtil.getThemeColor(context, attrColor);
        return BaseUIUtil.toHexColor(color);
    }

    private String initLinkColorIfNeeded(Context context) {
        // The color is resolved again on each call, so it follows the theme of the context passed
        // in.
        int attrLinkColor = getLinkColorAttr();
        return formatColor(context, attrLinkColor);
    }

    /** for themed links */
    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        initLinkColorIfNeeded(context);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Arguments are optional; without them m_titleTextResId keeps 0 and no title resource is
        // applied on resume.
        if(getArguments() != null) {
            m_titleTextResId = getArguments().getInt(TITLE);
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Wrapping here means every layout inflated through this fragment's inflater picks up the
        // overlay from getThemeOverlayId.
        return getThemeContextWrappedInflater(inflater);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        LorvaViaActivity activity = getLorvaViaActivity();
        if(activity != null) {
            // Hides the overflow menu while paused; onResumeGuarded shows it again according to
            // needOverflowMenu.
            activity.show3dot(false);
        }

        // Removes a focus listener that has not fired yet, so it cannot show the keyboard after
        // the fragment is paused.
        if(m_windowFocusChangeListener != null) {
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(m_windowFocusChangeListener);
            m_windowFocusChangeListener = null;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        final LorvaViaActivity activity = getLorvaViaActivity();
        if(activity != null) {
            CharSequence titleText = getTitleText();
            // Text from getTitleText takes precedence over the resource ID; if both are absent the
            // activity title is left as it was.
            if(titleText != null) {
                activity.setTitle(titleText);
            } else {
                int titleTextResId = getTitleTextResId();
                if(titleTextResId != 0) {
                    activity.setTitle(titleTextResId);
                }
            }
            activity.show3dot(needOverflowMenu());

            switch(getSoftInputMode()) {
                case 2:
                    BaseUIUtil.hideKeyboardForActivity(activity);
                    break;
                case 4:
                    // If the window already has focus the keyboard is shown at once; otherwise
                    // showing is deferred to WindowFocusListener, which runs when the window focus
                    // next changes.
                    if(getView().hasWindowFocus()) {
                        BaseUIUtil.showSoftKeyboard(activity.getCurrentFocus());
                    } else {
                        m_windowFocusChangeListener = new WindowFocusListener();
                        getView().getViewTreeObserver().addOnWindowFocusChangeListener(m_windowFocusChangeListener);
                    }
                    break;
                default:
                    MessageUtils.logWarning("Unknown softInputMode in IB Key base Fragment: " +
                            getSoftInputMode());
                    BaseUIUtil.hideKeyboardForActivity(activity);
            }
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saved only when a subclass has created the controller; onViewStateRestored restores it
        // under the same condition.
        if (m_pinEnterController != null){
            m_pinEnterController.saveState(outState);
        }
    }

    public void createPinEnterController(View layout, List<LorvaViaPinEnterController.PinInstruction> pinInstructions) {
        // Replaces any earlier controller. It must be called before onViewStateRestored, for
        // example while the view is being built, for saved PIN state to be restored into it.
        m_pinEnterController = new LorvaViaPinEnterController(layout, pinInstructions);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // savedInstanceState is null on a first creation and is passed on unchanged.
        if (m_pinEnterController != null){
            m_pinEnterController.restoreState(savedInstanceState);
        }
    }

    public String keyAppName() {
        return UiStrings.getTemplate("${keyApp}");
    }

    @Override
    public BaseSubscription createSubscription( BaseSubscription.SubscriptionKey code, Object... params ) {
        // Every key and parameter set gets BaseSubscription.EMPTY unless a subclass overrides
        // this.
        return BaseSubscription.EMPTY;
    }

    /** Shows the soft keyboard once the window gains focus, then unregisters itself */
    public class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
        @Override
        public void onWindowFocusChanged(boolean isFocusedWindow) {
            if(isFocusedWindow) {
                BaseUIUtil.showSoftKeyboard(getActivity().getCurrentFocus());
            }

            // The listener unregisters itself even when focus is lost, so it acts at most once per
            // registration and a later focus gain does not show the keyboard.
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            // Clearing the field keeps onPauseGuarded from trying to remove a listener that is
            // already gone.
            m_windowFocusChangeListener = null;
        }
    }
}
