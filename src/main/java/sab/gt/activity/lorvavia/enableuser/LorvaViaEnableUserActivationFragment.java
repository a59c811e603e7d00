/*
 * Builds the screen where a user enters an optional activation code and chooses a PIN, driven
 * entirely by the arguments Bundle made by createBundle. The ActivationMode stored there decides
 * whether the code field and its "reader" link appear. The enhanced-PIN flag switches between a
 * single PIN field and a PIN plus repeat-PIN pair that is checked as the user types. View creation
 * wires the fields, optional note and collapsible guidelines, and both the action button and the
 * keyboard submit route through onActivate to the ActivationListener. The listener must be set
 * before the user can submit, and the guidelines open state survives recreation through the
 * saved-instance Bundle.
 */
package sab.gt.activity.lorvavia.enableuser;

import app.config.AppServices;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.Collections;

import app.compat.AndroidResources;
import app.key.KeyLabel;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.ui.LorvaViaPinEnterController;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;
import app.strings.UiStrings;

public class LorvaViaEnableUserActivationFragment extends LorvaViaBaseFragment {

    private static final String ACTION_TEXT = "actionText";
    private static final String ACTIVATION_MODE = "activationMode";
    private static final String ENHANCED_PIN = "enhancedPin";
    private static final String GUIDELINES_OPEN = "guidelines_open";
    private static final String NOTE_TEXT = "noteText";
    private static final String PIN_GUIDELINES_TEXT = "pinGuidelinesText";

    /**
     * Shorter form for callers with no enhanced PIN and no guidelines: enhancedPin is false and
     * pinGuidelinesTextId is 0, so the repeat field and the guidelines section are both hidden.
     */
    public static Bundle createBundle(int helpTextId, ActivationMode activationMode, int actionTextId, int noteTextId) {
        return createBundle(helpTextId, activationMode, false, actionTextId, 0, noteTextId);
    }

    public static Bundle createBundle(int helpTextId, ActivationMode activationMode, boolean enhancedPin, int actionTextId, int pinGuidelinesTextId, int noteTextId) {
        Bundle bundle = createBundle(helpTextId);
        // The mode is stored by ordinal and read back by getActivationMode, so reordering the enum
        // constants changes what an existing Bundle means.
        bundle.putInt(ACTIVATION_MODE, activationMode.ordinal());
        bundle.putBoolean(ENHANCED_PIN, enhancedPin);
        bundle.putInt(ACTION_TEXT, actionTextId);
        bundle.putInt(PIN_GUIDELINES_TEXT, pinGuidelinesTextId);
        bundle.putInt(NOTE_TEXT, noteTextId);
        return bundle;
    }

    /**
     * Each constant carries the resource ids and input settings for the activation-code field. A
     * zero editor title means no code field, a zero reader text means no reader link, and a
     * non-positive max length means no length filter.
     */
    public enum ActivationMode {
        NONE(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_TITLE_PIN),

        /**
         * getResources() runs when the enum class is first initialised, so the app context from
         * AppServices must be available before any code touches ActivationMode.
         */
        SMS_CODE(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_TITLE_PIN_SMS,
                R.string.LORVAVIA_ENABLE_USER_SMSCODE, InputType.TYPE_CLASS_NUMBER,
                AppServices.instance().context().getResources().getInteger(R.integer.lorvavia_activationCode_maxLength),
                R.string.LORVAVIA_ENABLE_USER_SMSCODE_HINT, 0),

        SESSION_ID(R.string.LORVAVIA_ENABLEUSER_SESSIONID_SCREEN_TITLE,
                R.string.LORVAVIA_ENABLEUSER_SESSIONID_EDITTEXT_TITLE, InputType.TYPE_CLASS_TEXT,
                -1, R.string.LORVAVIA_ENABLEUSER_SESSIONID_EDITTEXT_HINT,
                R.string.LORVAVIA_ENABLEUSER_SESSIONID_READER);

        private final int m_editorTitleTextId;
        private final int m_hintTextId;
        private final int m_inputType;
        private final int m_maxLength;
        private final int m_screenTitleTextId;
        private final int m_readerTextId;

        /**
         * Title-only modes get zeros for every field id and -1 for the length, so
         * isActivationCodeRequired and isReaderAllowed both return false.
         */
        ActivationMode(int titleTextId) {
            this(titleTextId, 0, 0, -1, 0, 0);
        }

        ActivationMode(int screenTitleTextId, int editorTitleTextId, int inputType, int maxLength, int hintTextId, int readerTextId) {
            m_screenTitleTextId = screenTitleTextId;
            m_editorTitleTextId = editorTitleTextId;
            m_inputType = inputType;
            m_maxLength = maxLength;
            m_hintTextId = hintTextId;
            m_readerTextId = readerTextId;
        }

        public int getEditorTitleTextId() {
            return m_editorTitleTextId;
        }

        public int getHintTextId() {
            return m_hintTextId;
        }

        public int getInputType() {
            return m_inputType;
        }

        public int getMaxLength() {
            return m_maxLength;
        }

        public int getReaderTextId() {
            return m_readerTextId;
        }

        public int getScreenTitleTextId() {
            return m_screenTitleTextId;
        }

        /**
         * NONE reports false here, SMS_CODE and SESSION_ID report true.
         */
        public boolean isActivationCodeRequired() {
            return m_editorTitleTextId != 0;
        }

        /**
         * Only SESSION_ID has a non-zero reader text id, so it is the only mode that shows the
         * reader link.
         */
        public boolean isReaderAllowed() {
            return m_readerTextId != 0;
        }
    }

    /**
     * Implemented by the owner of the fragment, which receives the entered values and reader
     * requests.
     */
    public interface ActivationListener {

        void onSubmit(String activationCode, String pin);

        void onReaderRequested();
    }

    private Button m_actionBtn;
    private TextInputLayout m_activationCodeHolder;
    private View m_content;
    private TextView m_helpTV;
    private int m_helpTextId;
    private TextView m_helpTitleTV;
    private String m_helpTitleTextClosed;
    private String m_helpTitleTextOpened;
    private boolean m_guidelinesOpen = false;
    private ActivationListener m_listener;
    private View m_pinHint;
    private TextInputLayout m_pinHolder;
    /**
     * True when the PIN can be submitted. It is preset to true in single-PIN mode and otherwise
     * reflects only an exact PIN/repeat match.
     */
    private boolean m_pinValid;
    private TextInputLayout m_repeatPinHolder;

    private ActivationMode getActivationMode() {
        // A Bundle without the key yields ordinal 0, which is NONE.
        return ActivationMode.values()[getArguments().getInt(ACTIVATION_MODE)];
    }

    /**
     * Configures the code field from the mode or hides the field and reader together. The hint
     * text only shows while the field has focus.
     */
    private void initActivationCodePanel(TextInputLayout codeHolder, TextView readerTV, ActivationMode activationMode) {
        if (activationMode.isActivationCodeRequired()) {
            TextView hintTV = codeHolder.findViewById(R.id.activation_code_hint);
            hintTV.setText(activationMode.getHintTextId());
            codeHolder.setHint(AndroidResources.getString(activationMode.getEditorTitleTextId()));
            codeHolder.getEditText().setOnFocusChangeListener((v, hasFocus) -> BaseUIUtil.setVisibleOrGone(hintTV, hasFocus));
            codeHolder.getEditText().setInputType(activationMode.getInputType());
            // SESSION_ID uses -1, so it gets no length limit, while SMS_CODE takes its limit from
            // a resource integer.
            if (activationMode.getMaxLength() > 0) {
                InputFilter[] filters = codeHolder.getEditText().getFilters();
                if (filters.length == 0) {
                    filters = new InputFilter[]{new InputFilter.LengthFilter(activationMode.getMaxLength())};
                } else {
                    // The length filter is added after any filters the layout already set. With
                    // one existing filter, the array grows to two and the LengthFilter goes at
                    // index 1.
                    int len = filters.length;
                    filters = Arrays.copyOf(filters, len + 1);
                    filters[filters.length - 1] = new InputFilter.LengthFilter(activationMode.getMaxLength());
                }
                codeHolder.getEditText().setFilters(filters);
            }
            if (activationMode.isReaderAllowed()) {
                readerTV.setText(activationMode.getReaderTextId());
                readerTV.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onReaderRequested();
                    }
                });
            } else {
                readerTV.setVisibility(View.GONE);
            }
        } else {
            codeHolder.setVisibility(View.GONE);
            readerTV.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the button and from the keyboard submit action. A mismatched repeat PIN only
     * marks the repeat field invalid and does not notify the listener.
     */
    private void onActivate() {
        if (m_pinValid) {
            m_listener.onSubmit(m_activationCodeHolder.getEditText().getText().toString(), m_pinHolder.getEditText().getText().toString());
        } else {
            setEditTextErrorState(m_repeatPinHolder, LorvaViaLabel.INVALID);
        }
    }

    /**
     * Records an exact match in m_pinValid but uses a looser prefix rule for the error display
     * while typing. With pin "1234" and repeat "12": incomplete input shows no error and leaves
     * the button enabled, yet returns false; complete input shows the error and disables the
     * button.
     */
    private boolean validatePinRepeatField(String pin, String repeatPin, boolean complete) {
        boolean valid = pin.equals(repeatPin);
        m_pinValid = valid;
        // while the repeat PIN is still being typed, a matching prefix shows no error
        if (!complete) {
            valid = pin.startsWith(repeatPin);
        }
        setEditTextErrorState(m_repeatPinHolder, valid ? LorvaViaLabel.NONE : LorvaViaLabel.INVALID);
        m_actionBtn.setEnabled(valid);
        return m_pinValid;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The guidelines title strings are only built when a guidelines text exists. Otherwise
        // they stay null and the guidelines views are hidden in onCreateViewGuarded.
        m_helpTextId = getArguments().getInt(PIN_GUIDELINES_TEXT, 0);
        if (m_helpTextId != 0) {
            String helpTitleText = AndroidResources.getString(R.string.LORVAVIA_PIN_GUIDELINES_TITLE);
            // The title is prefixed with a minus sign when expanded and a plus sign when
            // collapsed.
            m_helpTitleTextOpened = "\u2212 " + helpTitleText;
            m_helpTitleTextClosed = "+ " + helpTitleText;
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view references assigned below are kept in fields because the listeners, public
        // setters and onViewStateRestoredGuarded use them after this method returns.
        m_content = inflater.inflate(R.layout.lorvavia_enable_user_activation_fragment, container, false);
        TextView activationCodeReaderTV;
        TextView titleTextView = m_content.findViewById(R.id.titleTextView);
        ActivationMode activationMode = getActivationMode();
        titleTextView.setText(activationMode.getScreenTitleTextId());
        m_activationCodeHolder = m_content.findViewById(R.id.activation_code_holder);
        activationCodeReaderTV = m_content.findViewById(R.id.activation_code_reader);
        initActivationCodePanel(m_activationCodeHolder, activationCodeReaderTV, activationMode);
        m_pinHolder = m_content.findViewById(R.id.pin_holder);
        m_pinHint = m_content.findViewById(R.id.pin_hint);
        m_repeatPinHolder = m_content.findViewById(R.id.repeat_pin_holder);
        m_actionBtn = m_content.findViewById(R.id.actionButton);
        m_helpTitleTV = m_content.findViewById(R.id.pin_guidelines_title);
        m_helpTV = m_content.findViewById(R.id.pin_guidelines_text);
        TextView noteTV = m_content.findViewById(R.id.note_text);
        EditText pinET = m_pinHolder.getEditText();
        EditText repeatET = m_repeatPinHolder.getEditText();
        pinET.setFilters(createPinFilter());
        pinET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                BaseUIUtil.setVisibleOrGone(getPinHint(LorvaViaEnableUserActivationFragment.this), hasFocus);
            }
        });
        // Enhanced mode uses two numeric PIN fields. The repeat field is validated on every
        // keystroke as incomplete input, and on focus loss as complete input.
        if (getArguments().getBoolean(ENHANCED_PIN)) {
            createPinEnterController(m_content, Arrays.asList(
                    new LorvaViaPinEnterController.PinInstruction(R.id.pin_holder, LorvaViaPinEnterController.PinType.NUMERIC, false),
                    new LorvaViaPinEnterController.PinInstruction(R.id.repeat_pin_holder, LorvaViaPinEnterController.PinType.NUMERIC, false)));
            BaseUIUtil.setVisibleOrGone(m_content.findViewById(R.id.info_link), false);
            repeatET.setFilters(createPinFilter());
            repeatET.addTextChangedListener(new SimpleTextWatcher() {
                public void onTextChanged(CharSequence s, int start, int prev, int current) {
                    validatePinRepeatFor(LorvaViaEnableUserActivationFragment.this, pinET.getText().toString(), s.toString(), false);
                }
            });
            repeatET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    validatePinRepeatFor(LorvaViaEnableUserActivationFragment.this, pinET.getText().toString(), repeatET.getText().toString(), !hasFocus);
                }
            });
            BaseUIUtil.setSubmitAction(getContext(), repeatET, new Runnable() {
                public void run() {
                    triggerActivate(LorvaViaEnableUserActivationFragment.this);
                }
            });
        } else {
            // Single-PIN mode has nothing to compare, so the PIN counts as valid and submission
            // happens straight from the PIN field.
            m_repeatPinHolder.setVisibility(View.GONE);
            m_pinValid = true;
            createPinEnterController(m_content, Collections.singletonList(new LorvaViaPinEnterController.PinInstruction(R.id.pin_holder, R.id.info_link, defaultEnterPinType(), true)));
            // replace the keyboard action with "send"
            pinET.setImeOptions((pinET.getImeOptions() & -256) | EditorInfo.IME_ACTION_SEND);
            BaseUIUtil.setSubmitAction(getContext(), pinET, new Runnable() {
                public void run() {
                    triggerActivate(LorvaViaEnableUserActivationFragment.this);
                }
            });
        }
        // An explicit note id wins. Without one, streamline mode shows the default PIN note with
        // "${keyApp}" as its argument, and otherwise the note is hidden.
        int noteText = getArguments().getInt(NOTE_TEXT, 0);
        boolean streamlineMode = LorvaViaEnableUserActivity.isStreamlineMode(getActivity());
        if (noteText == 0 && streamlineMode) {
            preprocessHtmlAndSetText(noteTV, AndroidResources.getStringWithArgs(R.string.LORVAVIA_PIN_NOTE, "${keyApp}"));
        } else if (noteText != 0) {
            preprocessHtmlAndSetText(noteTV, noteText);
        } else {
            noteTV.setVisibility(View.GONE);
        }
        if (m_helpTextId == 0) {
            m_helpTitleTV.setVisibility(View.GONE);
            m_helpTV.setVisibility(View.GONE);
        } else {
            // Links in the guidelines text are made clickable through LinkMovementMethod.
            String helpText = UiStrings.expandTemplate(AndroidResources.getString(m_helpTextId));
            preprocessHtmlAndSetText(m_helpTV, helpText);
            m_helpTV.setMovementMethod(LinkMovementMethod.getInstance());
            // The open state comes from the saved Bundle when the view is recreated, and defaults
            // to collapsed.
            if (savedInstanceState != null) {
                m_guidelinesOpen = savedInstanceState.getBoolean(GUIDELINES_OPEN, false);
            }
            if (m_guidelinesOpen) {
                m_helpTitleTV.setText(m_helpTitleTextOpened);
                m_helpTV.setVisibility(View.VISIBLE);
            } else {
                m_helpTitleTV.setText(m_helpTitleTextClosed);
                m_helpTV.setVisibility(View.GONE);
            }
            // Toggles the section and keeps m_guidelinesOpen in step so onSaveInstanceGuarded
            // stores the current state. Opening also hides the keyboard.
            m_helpTitleTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isGuidelinesOpen(LorvaViaEnableUserActivationFragment.this)) {
                        getHelpTitleTextView(LorvaViaEnableUserActivationFragment.this).setText(getHelpTitleTextClosed(LorvaViaEnableUserActivationFragment.this));
                        getHelpTextView(LorvaViaEnableUserActivationFragment.this).setVisibility(View.GONE);
                        setGuidelinesOpen(LorvaViaEnableUserActivationFragment.this, false);
                    } else {
                        getHelpTitleTextView(LorvaViaEnableUserActivationFragment.this).setText(getHelpTitleTextOpened(LorvaViaEnableUserActivationFragment.this));
                        getHelpTextView(LorvaViaEnableUserActivationFragment.this).setVisibility(View.VISIBLE);
                        BaseUIUtil.hideKeyboardForView(getHelpTitleTextView(LorvaViaEnableUserActivationFragment.this));
                        setGuidelinesOpen(LorvaViaEnableUserActivationFragment.this, true);
                    }
                }
            });
        }
        int actionText = getArguments().getInt(ACTION_TEXT, 0);
        // ACTION_TEXT is passed straight to setText as a resource id, so callers must always
        // supply a valid one.
        m_actionBtn.setText(actionText);
        m_actionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                triggerActivate(LorvaViaEnableUserActivationFragment.this);
            }
        });
        return m_content;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Read back in onCreateViewGuarded so the guidelines section reopens after recreation.
        outState.putBoolean(GUIDELINES_OPEN, m_guidelinesOpen);
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Typing in either field clears its error state, so an error set through
        // setActivationCodeValidity or setPinValidity disappears on the next edit.
        if (getActivationMode().isActivationCodeRequired()) {
            m_activationCodeHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                public void onTextChanged(CharSequence s, int start, int prev, int current) {
                    setEditTextErrorState(getActivationCodeHolder(LorvaViaEnableUserActivationFragment.this), LorvaViaLabel.NONE);
                }
            });
        }
        m_pinHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int prev, int current) {
                setEditTextErrorState(getPinHolder(LorvaViaEnableUserActivationFragment.this), LorvaViaLabel.NONE);
                // Changing the PIN empties the repeat field. In enhanced mode this re-runs repeat
                // validation with "", which shows no error (every string starts with "") but
                // leaves m_pinValid false until the repeat is typed again.
                getRepeatPinHolder(LorvaViaEnableUserActivationFragment.this).getEditText().setText("");
            }
        });
    }

    /**
     * Returns false before the view has been created, when there is no field to fill.
     */
    public boolean setActivationCode(CharSequence activationCode) {
        if (m_activationCodeHolder == null) {
            return false;
        }
        m_activationCodeHolder.getEditText().setText(activationCode);
        return true;
    }

    /**
     * Lets the fragment's owner mark the activation code with a result label such as
     * LorvaViaLabel.INVALID or NONE.
     */
    public void setActivationCodeValidity(KeyLabel label) {
        setEditTextErrorState(m_activationCodeHolder, label);
    }

    public void setOnLorvaViaEnableUserActivationFragmentListener(ActivationListener listener) {
        m_listener = listener;
    }

    public void setPinValidity(KeyLabel label) {
        setEditTextErrorState(m_pinHolder, label);
    }

    /**
     * The static accessors below expose the fragment's private fields and methods to the listeners
     * built in onCreateViewGuarded and onViewStateRestoredGuarded.
     */
    public static TextInputLayout getActivationCodeHolder(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_activationCodeHolder;
    }

    public static boolean isGuidelinesOpen(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_guidelinesOpen;
    }

    public static TextView getHelpTextView(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_helpTV;
    }

    public static TextView getHelpTitleTextView(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_helpTitleTV;
    }

    public static String getHelpTitleTextClosed(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_helpTitleTextClosed;
    }

    public static String getHelpTitleTextOpened(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_helpTitleTextOpened;
    }

    public static View getPinHint(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_pinHint;
    }

    public static TextInputLayout getPinHolder(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_pinHolder;
    }

    public static TextInputLayout getRepeatPinHolder(LorvaViaEnableUserActivationFragment fragment) {
        return fragment.m_repeatPinHolder;
    }

    public static void setGuidelinesOpen(LorvaViaEnableUserActivationFragment fragment, boolean guidelinesOpen) {
        fragment.m_guidelinesOpen = guidelinesOpen;
    }

    public static void triggerActivate(LorvaViaEnableUserActivationFragment fragment) {
        fragment.onActivate();
    }

    /**
     * Returns only the exact-match result, whatever the complete flag.
     */
    public static boolean validatePinRepeatFor(LorvaViaEnableUserActivationFragment fragment, String pin, String repeatPin, boolean complete) {
        return fragment.validatePinRepeatField(pin, repeatPin, complete);
    }
}
