/*
 * Base class for fragments that ask for a PIN. Subclasses supply the layout, the action button id
 * and extra view setup, and the layout must contain a TextInputLayout with id pinHolder. Both the
 * action button and the keyboard's done action go through onActionPressed, which passes the
 * entered PIN to the listener of type T only while the fragment is resumed. Any error shown on the
 * field is cleared as soon as its text changes.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;

import app.key.KeyLabel;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.ui.LorvaViaPinEnterController;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;

public abstract class LorvaViaBasePinFragment<T extends LorvaViaBasePinFragment.PinListener> extends LorvaViaBaseFragment {

    public final static int PIN_NO_REQUEST = -1;
    public final static int PIN_PRE_AUTH = 1;
    public final static int PIN_DISABLE_CARD = 2;
    public final static int PIN_NEW_PASSWORD = 3;
    public final static int PIN_CUSTOMER_VERIFICATION = 4;
    public final static int PIN_HOW_MUCH_CAN_I_SPEND = 5;
    public final static int PIN_REQUEST_PUSH = 6;
    public final static int PIN_GET_REQUESTS = 7;
    public final static int PIN_GET_REQUEST_BY_ID = 8;
    public final static int PIN_AUTH_DENY_REQUEST = 9;
    public final static int PIN_GET_CHECK_BY_ID = 10;
    public final static int PIN_CHECK_DEPOSIT = 11;
    public final static int PIN_CHALLENGE = 12;

    private T m_listener;
    private TextInputLayout m_pinHolder;
    protected Button m_actionButton;

    /**
     * Returns null before the view is created; otherwise returns the current field text, which may
     * be empty.
     */
    public String getPin() {
        return (m_pinHolder != null) ? m_pinHolder.getEditText().getText().toString() : null;
    }

    @Override
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    public void setOnLorvaViaPinFragmentListener(final T l) {
        m_listener = l;
    }

    /**
     * Shows the label as an error on the PIN field. LorvaViaLabel.NONE clears it.
     */
    public void setPinValidity(final KeyLabel keyLabel) {
        setEditTextErrorState(m_pinHolder, keyLabel);
    }

    public static TextInputLayout getPinHolder(final LorvaViaBasePinFragment fragment) {
        return fragment.m_pinHolder;
    }

    public abstract int getActionButtonId();

    public abstract int getFragmentResId();

    /**
     * This method is final so every subclass gets the same wiring. onCreateViewGuardedInt runs
     * last, after m_pinHolder and m_actionButton are set, so subclasses can use them.
     */
    @Override
    public final View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getFragmentResId(), container, false);
        // The PIN enter controller is created for the single pinHolder field with the default
        // entry type, before the field is looked up.
        createPinEnterController(view, Collections.singletonList(new LorvaViaPinEnterController.PinInstruction(
                R.id.pinHolder, LorvaViaBaseFragment.defaultEnterPinType(), true)));
        m_pinHolder = (TextInputLayout) view.findViewById(R.id.pinHolder);
        // setFilters replaces any input filters already on the edit text with those from
        // createPinFilter.
        m_pinHolder.getEditText().setFilters(createPinFilter());
        m_actionButton = (Button) view.findViewById(getActionButtonId());

        BaseUIUtil.setOnEditorDoneAction(getContext(), m_pinHolder.getEditText(), new Runnable() {
            @Override
            public void run() {
                onActionPressed();
            }
        });

        m_actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionPressed();
            }
        });

        onCreateViewGuardedInt(view);

        return view;
    }

    public void onActionPressed() {
        // Presses are ignored when no listener is set or when the fragment is not resumed, for
        // example while it is paused.
        if (m_listener != null && isResumed()) {
            m_listener.onPinEntered(getPin());
        }
    }

    public abstract void onCreateViewGuardedInt(View view);

    @Override
    public void onViewStateRestoredGuarded(final Bundle savedInstanceState) {
        if (m_pinHolder != null) {
            // The watcher is attached here rather than at view creation. After that, every text
            // change, even a single typed digit, clears the error with LorvaViaLabel.NONE.
            m_pinHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setEditTextErrorState(getPinHolder(LorvaViaBasePinFragment.this), LorvaViaLabel.NONE);
                }
            });
        }
    }

    /**
     * Receives the PIN from onActionPressed; the value may be empty.
     */
    public interface PinListener {
        void onPinEntered(String pin);
    }
}
