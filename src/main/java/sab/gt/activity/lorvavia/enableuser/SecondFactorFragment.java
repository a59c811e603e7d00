/*
 * Shows one second-factor challenge screen whose form depends on the type stored in its arguments,
 * and passes the typed response to a listener. createBundle fills the arguments with the type
 * name, challenge text, optional image and a flag for the change-device button.
 * onCreateViewGuarded reads them back, runs one init helper per type and then applies extra SMS
 * styling. The keyboard submit action and the submit button both call onSubmit with the parsed
 * type and the current text. The listener marks errors with setResponseValidity, and the next edit
 * clears them.
 */
package sab.gt.activity.lorvavia.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.compat.AndroidResources;
import app.key.KeyLabel;
import lorvavia2.ResponseInputFilter;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class SecondFactorFragment extends LorvaViaBaseFragment {
    /**
     * Both fields are set in onCreateViewGuarded, where m_responseET is taken from inside
     * m_responseTIL, so both exist only after the view is created.
     */
    private EditText m_responseET;
    private TextInputLayout m_responseTIL;

    private static final String CONTENT_IMAGE = "contentImage";

    private static final String CONTENT_TEXT = "contentText";

    private static final String SECOND_FACTOR_TYPE = "secondFactorType";

    /**
     * None of these callbacks fire while no listener is set.
     */
    public interface SecondFactorListener {
        void onSubmit(SecondFactorType type, String response);

        void onChangeDeviceClicked();

    }

    private SecondFactorListener m_listener;

    /**
     * The anonymous handlers read the listener and the fields through these static accessors at
     * event time.
     */
    public static SecondFactorListener getListener(SecondFactorFragment frag) {
        return frag.m_listener;
    }

    public static EditText getResponseEditText(SecondFactorFragment frag) {
        return frag.m_responseET;
    }

    public static TextInputLayout getResponseTextInputLayout(SecondFactorFragment frag) {
        return frag.m_responseTIL;
    }

    /**
     * A null type leaves SECOND_FACTOR_TYPE out, so onCreateViewGuarded passes null to
     * SecondFactorType.fromString. The image is read only for BINGO, and the text only for IBKEYa,
     * IBKEYi and SWCR.
     */
    public static Bundle createBundle(SecondFactorType secondFactorType,
            String contentText, Bitmap contentImage, boolean showChangeDeviceButton) {
        Bundle bundle = new Bundle();
        if (secondFactorType != null) {
            bundle.putString(SECOND_FACTOR_TYPE, secondFactorType.getType());
        }
        bundle.putString(CONTENT_TEXT, contentText);
        bundle.putParcelable(CONTENT_IMAGE, contentImage);
        // This literal key must match the one read in onCreateViewGuarded; the button is shown
        // only when the value is true.
        bundle.putBoolean("sab.gt.auth.second_factor.change_device", showChangeDeviceButton);
        return bundle;
    }

    /**
     * setFilters replaces any filters on the field with ResponseInputFilter alone, here and in the
     * other helpers that call it.
     */
    private void initBingo(TextView contentTV, TextView contentImageTV,
            ImageView contentIV, EditText responseET, Bitmap bitmap) {
        contentTV.setText(R.string.BINGO_LOGIN_INFO_MESSAGE);
        contentImageTV.setText(R.string.INDEX_NUMBERS);
        contentIV.setImageBitmap(bitmap);
        responseET.setFilters(new InputFilter[] { new ResponseInputFilter() });
    }

    /**
     * initPlatinum does the same and differs only in its hint. Both pass the challenge through
     * bidiWrapDefault before joining it to the localized CHALLENGE label, and both hide the image
     * row.
     */
    private void initLorvaVia(TextView contentTV, TextView contentImageTV, ImageView contentIV,
            EditText responseET, String challengeContent) {
        CharSequence challenge = BaseUIUtil.bidiWrapDefault(challengeContent);
        contentTV.setText(AndroidResources.getString(R.string.CHALLENGE) + ": " + challenge);
        contentImageTV.setVisibility(View.GONE);
        contentIV.setVisibility(View.GONE);
        responseET.setFilters(new InputFilter[] { new ResponseInputFilter() });
        responseET.setHint(R.string.RESPONSE_STRING);
    }

    /**
     * The number input type brings up a numeric keyboard; no response filter is installed, unlike
     * the challenge types.
     */
    private void initMobileAuthenticator(TextView contentTV, TextView contentImageTV,
            ImageView contentIV, EditText responseET) {
        contentTV.setVisibility(View.GONE);
        contentImageTV.setVisibility(View.GONE);
        contentIV.setVisibility(View.GONE);
        responseET.setInputType(InputType.TYPE_CLASS_NUMBER);
        responseET.setHint(R.string.CARD_VALUES);
    }

    /**
     * Clears the content text instead of hiding it; the SMS block in onCreateViewGuarded then adds
     * its own prompt, hint and note.
     */
    private void initOneTimePasscode(TextView contentTV, TextView contentImageTV,
            ImageView contentIV, EditText responseET) {
        contentTV.setText("");
        contentImageTV.setVisibility(View.GONE);
        contentIV.setVisibility(View.GONE);
        responseET.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void initPlatinum(TextView contentTV, TextView contentImageTV, ImageView contentIV,
            EditText responseET, String challengeContent) {
        CharSequence challenge = BaseUIUtil.bidiWrapDefault(challengeContent);
        contentTV.setText(AndroidResources.getString(R.string.CHALLENGE) + ": " + challenge);
        contentImageTV.setVisibility(View.GONE);
        contentIV.setVisibility(View.GONE);
        responseET.setFilters(new InputFilter[] { new ResponseInputFilter() });
        responseET.setHint(R.string.CARD_VALUES);
    }

    /**
     * Shows only fixed prompt text; nothing is read from the arguments.
     */
    private void initTemporary(TextView contentTV, TextView contentImageTV, ImageView contentIV,
            EditText responseET) {
        contentTV.setText(R.string.ENTER_TEMPORARY_CODE);
        contentImageTV.setVisibility(View.GONE);
        contentIV.setVisibility(View.GONE);
        responseET.setFilters(new InputFilter[] { new ResponseInputFilter() });
        responseET.setHint(R.string.CARD_VALUES);
    }

    @Override
    public int getTitleTextResId() {
        // Streamline mode shows VERIFICATION; otherwise the activity's default title is used.
        return LorvaViaEnableUserActivity.isStreamlineMode(getActivity()) ? R.string.VERIFICATION
                : LorvaViaEnableUserActivity.getDefTitle();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.second_factor_fragment, container, false);

        View changeAuthButton = rootView.findViewById(R.id.changeAuthButton);
        // The default is false, so a bundle without the key hides the button.
        if (getArguments().getBoolean("sab.gt.auth.second_factor.change_device", false)) {
            changeAuthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener(SecondFactorFragment.this) != null) {
                        getListener(SecondFactorFragment.this).onChangeDeviceClicked();
                    }
                }
            });
        } else {
            changeAuthButton.setVisibility(View.GONE);
        }

        final TextView contentTV = (TextView) rootView.findViewById(R.id.contentTextView);
        final ImageView contentIV = (ImageView) rootView.findViewById(R.id.contentImageView);
        final TextView contentImageTV = (TextView) rootView.findViewById(R.id.imageTitleTextView);
        m_responseTIL = (TextInputLayout) rootView.findViewById(R.id.responseHolder);
        m_responseET = m_responseTIL.getEditText();
        final String secondFactorType = getArguments().getString(SECOND_FACTOR_TYPE);
        final SecondFactorType secondFactorTypeValue = SecondFactorType.fromString(secondFactorType);
        MessageUtils.logWithFlag("SecondFactorFragment.onCreateViewGuarded() type=" +
                secondFactorType + "; secondFactorType=" + secondFactorTypeValue, true);

        // A type with no case here leaves the views as inflated; SMS also gets the extra block
        // further below.
        switch (secondFactorTypeValue) {
            case SMS:
                initOneTimePasscode(contentTV, contentImageTV, contentIV, m_responseET);
                break;
            case BINGO:
                final Bitmap bitmap =
                        (Bitmap) getArguments().getParcelable(CONTENT_IMAGE);
                initBingo(contentTV, contentImageTV, contentIV, m_responseET, bitmap);
                break;
            // IBKEYa and IBKEYi share one setup, and both read the challenge from CONTENT_TEXT.
            case IBKEYa:
            case IBKEYi:
                final String content = getArguments().getString(CONTENT_TEXT);
                initLorvaVia(contentTV, contentImageTV, contentIV, m_responseET, content);
                break;
            case SWTK:
                initMobileAuthenticator(contentTV, contentImageTV, contentIV, m_responseET);
                break;
            case SWCR: {
                final String challenge = getArguments().getString(CONTENT_TEXT);
                initPlatinum(contentTV, contentImageTV, contentIV, m_responseET, challenge);
                break;
            }
            case IBTK:
                initTemporary(contentTV, contentImageTV, contentIV, m_responseET);
                break;
        }

        // The keyboard action reads the text at the moment of submission; unlike the button, it
        // does not hide the keyboard.
        BaseUIUtil.setSubmitAction(
                getContext(), m_responseET,
                new Runnable() {
                    @Override
                    public void run() {
                        if (getListener(SecondFactorFragment.this) != null) {
                            getListener(SecondFactorFragment.this).onSubmit(
                                    secondFactorTypeValue,
                                    getResponseEditText(SecondFactorFragment.this).getText().toString());
                        }
                    }
                });

        final Button submitButton = (Button) rootView.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(SecondFactorFragment.this) != null) {
                    getListener(SecondFactorFragment.this).onSubmit(
                            secondFactorTypeValue,
                            getResponseEditText(SecondFactorFragment.this).getText().toString());
                    // The keyboard is hidden only when a listener received the submission.
                    BaseUIUtil.hideKeyboardFromBinder(getActivity(), rootView.getWindowToken());
                }
            }
        });

        final boolean isStreamlineMode = LorvaViaEnableUserActivity.isStreamlineMode(getActivity());
        // Runs after the switch, adding to what initOneTimePasscode set. The hint goes on the
        // layout rather than the field, the width becomes MATCH_PARENT and the note view is shown.
        if (secondFactorTypeValue == SecondFactorType.SMS) {
            final TextView enterCodeTV = (TextView) rootView.findViewById(R.id.enterCode);
            enterCodeTV.setText(R.string.ENTER_SMS_CODE);
            m_responseTIL.setHint(AndroidResources.getString(R.string.SMS_CODE));
            m_responseTIL.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.findViewById(R.id.earl_note).setVisibility(View.VISIBLE);
            // In streamline mode the button reads VERIFY and the prompt takes the theme's
            // secondary_text colour.
            if (isStreamlineMode) {
                submitButton.setText(R.string.VERIFY);
                enterCodeTV.setTextColor(BaseUIUtil.getViewThemeColor(
                        rootView, R.attr.secondary_text));
            }
        }

        return rootView;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Every later edit clears both the error text and the space kept for it, so a mark from
        // setResponseValidity lasts only until the user types.
        m_responseET.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                SecondFactorFragment.getResponseTextInputLayout(
                        SecondFactorFragment.this).setError(null);
                SecondFactorFragment.getResponseTextInputLayout(
                        SecondFactorFragment.this).setErrorEnabled(false);

            }
        });
    }

    public void setOnSecondFactorFragmentListener(SecondFactorListener listener) {
        m_listener = listener;
    }

    /**
     * Forwards the label from validation to setEditTextErrorState on the layout; the watcher added
     * in onViewStateRestoredGuarded clears it on the next edit.
     */
    public void setResponseValidity(KeyLabel label) {
        setEditTextErrorState(m_responseTIL, label);
    }
}
