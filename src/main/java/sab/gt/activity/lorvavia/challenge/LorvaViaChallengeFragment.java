/*
 * Challenge screen fragment that shows the challenge input and buttons according to a mode and
 * flags read from its arguments. It forwards user actions to a ChallengeListener and shows a
 * generated passcode for a limited time. setPasscode records elapsedRealtime and starts a
 * one-minute CountDownTimer whose finish hides the response holder. The displayed text and the
 * timestamp go into saved state, so a rebuilt view computes the time left and restarts the timer
 * for only that remainder. View fields are cleared when the view is destroyed, so helpers that the
 * host may call at any time check them for null.
 */
package sab.gt.activity.lorvavia.challenge;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import text.CoreUtils;

import app.key.KeyLabel;

import app.compat.AndroidResources;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class LorvaViaChallengeFragment extends LorvaViaBaseFragment {
	/**
	 * Key for the mode argument, stored as an enum ordinal.
	 */
	private static final String CHALLENGE_MODE = "challengeMode";
	/**
	 * Saved-state keys for the displayed passcode text and the moment it was shown.
	 */
	private static final String PASSCODE = "passcode";
	private static final String TIMESTAMP = "timeStamp";

	/**
	 * Argument keys for the optional change device and read only buttons.
	 */
	private static final String CHANGE_DEVICE = "changeDevice";
	private static final String READ_ONLY = "readOnly";

	/**
	 * How long a passcode stays visible, in milliseconds (60 seconds).
	 */
	private static final long VISIBILITY_TIME = 60000L;

	private TextView m_addEnableUser;

	private TextView m_passcodeTV;

	private View m_responseStringHolder;

	private TextInputLayout m_challengeIL;

	private View m_enableUserBtn;
	private View m_changePinBtn;

	private Button	m_passcodeBtn;

	private ChallengeListener m_listener;

	/**
	 * elapsedRealtime at the moment the passcode was set, or -VISIBILITY_TIME when there is none.
	 * With that value, stamp plus VISIBILITY_TIME is 0, so the time left is never positive.
	 */
	private long m_timeStamp;

	/**
	 * Formatted passcode with a space after the fourth character; null when cleared.
	 */
	private CharSequence m_passcode;

	private CountDownTimer m_timer;

	/**
	 * Kept so that a value passed to firstUser before the view exists is applied once the view is
	 * built.
	 */
	private boolean m_firstUser;

	public static Bundle createBundle(LorvaViaChallengeMode challengeMode) {
		Bundle bundle = new Bundle();
		// The mode is stored by ordinal and decoded by indexing values(), so bundles and the enum
		// constant order must agree.
		bundle.putInt(CHALLENGE_MODE, challengeMode.ordinal());
		return bundle;
	}

	/**
	 * With the single-argument form, both flags are absent and read as false, which hides the
	 * change device and read only buttons.
	 */
	public static Bundle createBundle(LorvaViaChallengeMode challengeMode, boolean changeDeviceMode, boolean readOnlyMode) {
		Bundle bundle = new Bundle();
		bundle.putInt(CHALLENGE_MODE, challengeMode.ordinal());
		bundle.putBoolean(CHANGE_DEVICE, changeDeviceMode);
		bundle.putBoolean(READ_ONLY, readOnlyMode);
		return bundle;
	}

	/**
	 * PIN-type modes hide the challenge input and the user and PIN buttons, and label the main
	 * button "log in". PIN_AND_CHALLENGE shows them, labels the button "generate response", and
	 * makes keyboard submit run doGenerate. Any other mode only logs and leaves the views as
	 * inflated.
	 */
	private void applyMode(LorvaViaChallengeMode challengeMode) {
		if (challengeMode == LorvaViaChallengeMode.PIN || challengeMode == LorvaViaChallengeMode.PIN_SEAMLESS ||
				challengeMode == LorvaViaChallengeMode.CONTACT_US_PIN) {
			m_responseStringHolder.setVisibility(View.GONE);
			m_challengeIL.setVisibility(View.GONE);
			m_addEnableUser.setVisibility(View.GONE);
			m_enableUserBtn.setVisibility(View.GONE);
			m_changePinBtn.setVisibility(View.GONE);
			m_passcodeBtn.setText(AndroidResources.getString(R.string.LOG_IN));
		} else if (challengeMode == LorvaViaChallengeMode.PIN_AND_CHALLENGE) {
			m_responseStringHolder.setVisibility(View.GONE);
			m_challengeIL.setVisibility(View.VISIBLE);
			m_addEnableUser.setVisibility(View.VISIBLE);
			m_enableUserBtn.setVisibility(View.VISIBLE);
			m_changePinBtn.setVisibility(View.VISIBLE);
			m_passcodeBtn.setText(AndroidResources.getString(R.string.LORVAVIA_GENERATE_RESPONSE_));
			BaseUIUtil.setSubmitAction(getContext(), m_challengeIL.getEditText(), this::doGenerate);
		} else {
			MessageUtils.logError("Unexpected Challenge Mode is applied to Challenge Fragment: " + challengeMode.name() +
					". It should be impossible.");
		}
	}

	private void cancelTimer() {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/**
	 * The challenge text reaches the listener only when a listener is set, the fragment is resumed
	 * and the input has an EditText with text. Otherwise the request is logged and dropped.
	 */
	private void doGenerate() {
		if (m_listener != null) {
			EditText editText = m_challengeIL.getEditText();
			Editable editable = editText != null ? editText.getText() : null;
			if (isResumed() && (editable != null)) {
				MessageUtils.logWithFlag("doGenerate triggered by user event (e.g. enter at keyboard).", true);
				m_listener.onGenerateRequested(editable.toString());
			} else {
				MessageUtils.logWarning("doGenerate triggered by user event (e.g. enter at keyboard) " +
						"when fragment is not resumed or user input text is null, so it's ignored.");
			}
		} else {
			MessageUtils.logWarning("doGenerate triggered by user event (e.g. enter at keyboard) " +
					"when Fragment's listener is null, so it's ignored.");
		}
	}

	private LorvaViaChallengeMode getChallengeMode() {
		return LorvaViaChallengeMode.values()[getArguments().getInt(CHALLENGE_MODE)];
	}

	/**
	 * On every layout, the copy icon's hit rectangle is expanded on each side by
	 * lorvaVia_touch_extension and installed as the parent's TouchDelegate. For example, with a
	 * 12px extension, horizontal bounds 100..148 become 88..160. An empty hit rectangle removes
	 * the delegate.
	 */
	private void initPasscodeCopyButton() {
		View ib = m_responseStringHolder.findViewById(R.id.passcodeCopyImageView);
		ib.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Rect r = new Rect();
				view.getHitRect(r);
				View parent = (View)view.getParent();
				if (!r.isEmpty()) {
					Resources r2 = view.getResources();
					// The value is negative because Rect.inset shrinks for positive values and
					// grows for negative ones.
					int t = - r2.getDimensionPixelSize(R.dimen.lorvaVia_touch_extension);
					r.inset(t, t);
					parent.setTouchDelegate(new TouchDelegate(r, view));
				} else {
					parent.setTouchDelegate(null);
				}
			}
		});
		ib.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Removes the grouping space that setPasscode inserts, so the clipboard gets the
				// bare passcode.
				String s = m_passcodeTV.getText().toString().replace(" ", "");
				Resources r = view.getResources();
				BaseUIUtil.copyToClipboard(view.getContext(), CoreUtils.sanitize(s), r.getString(R.string.RESPONSE_STRING));
				Toast.makeText(view.getContext(), R.string.LORVAVIA_CHALLENGE_RESPONSE_COPIED, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void requestPasscodeHolderFocus() {
		if (m_responseStringHolder != null) {
			m_responseStringHolder.clearFocus();
			m_responseStringHolder.requestFocus();
		}
	}

	private void setPasscodeHolderVisibility(int visibility) {
		if (m_responseStringHolder != null) {
			m_responseStringHolder.setVisibility(visibility);
		}
	}

	private void setPasscodeTV() {
		if (m_passcodeTV != null) {
			m_passcodeTV.setText(m_passcode);
			// The view was made selectable, so its text is Spannable and all of it can be
			// highlighted; a null passcode simply shows empty text.
			Selection.selectAll((Spannable)m_passcodeTV.getText());
		}
	}

	/**
	 * The tick interval equals the duration because only onFinish does any work.
	 */
	private void startTimer(long duration) {
		cancelTimer();
		m_timer = new PasscodeTimer(duration, duration);
		m_timer.start();
	}

	public void challengeValidity(KeyLabel keyLabel) {
		setEditTextErrorState(m_challengeIL, keyLabel);
	}

	/**
	 * Returns to the no-passcode state, so a later view rebuild will not show or time anything.
	 */
	public void clearPasscode() {
		cancelTimer();
		m_timeStamp = - VISIBILITY_TIME;
		m_passcode = null;
		setPasscodeTV();
		setPasscodeHolderVisibility(View.GONE);
	}

	/**
	 * Updates the label now if the view exists; onCreateViewGuarded reapplies the stored flag
	 * otherwise.
	 */
	public void firstUser(boolean firstUser) {
		MessageUtils.logDebug("LorvaViaChallengeFragment.onResumeGuarded firstUser=" + firstUser);
		m_firstUser = firstUser;
		if (m_addEnableUser != null) {
			m_addEnableUser.setText(firstUser ? R.string.LORVAVIA_ENABLE_USER : R.string.ADD_USER);
		}
	}

	@Override public boolean needOverflowMenu() { return true; }

	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lorvavia_challenge_fragment, container, false);

		v.findViewById(R.id.namePlate).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if ((m_listener != null) && isResumed()) {
					m_listener.onNamePlateClicked();
				}
			}
		});

		m_responseStringHolder = v.findViewById(R.id.response_string_holder);

		m_passcodeTV = m_responseStringHolder.findViewById(R.id.passcodeTextView);
		m_passcodeTV.setTextIsSelectable(true);

		initPasscodeCopyButton();

		m_challengeIL = v.findViewById(R.id.challengeInputLayout);

		m_addEnableUser = v.findViewById(R.id.addEnableUser);

		firstUser(m_firstUser);

		m_passcodeBtn = v.findViewById(R.id.generatePasscodeLoginButton);
		m_passcodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				BaseUIUtil.hideKeyboardForView(v);
				doGenerate();
			}
		});

		m_enableUserBtn = v.findViewById(R.id.enableUserButton);
		m_enableUserBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if ((m_listener != null) && isResumed()) {
					m_listener.onEnableUserRequested();
				}
			}
		});

		m_changePinBtn = v.findViewById(R.id.changePinButton);
		m_changePinBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if ((m_listener != null) && isResumed()) {
					m_listener.onChangePinRequested();
				}
			}
		});

		View changeDeviceBtn = v.findViewById(R.id.changeDeviceButton);
		// Each optional button gets a listener only when its argument flag is true; otherwise it
		// is hidden.
		if (getArguments().getBoolean(CHANGE_DEVICE, false)) {
			changeDeviceBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if ((m_listener != null) && isResumed()) {
						m_listener.onChangeDeviceRequested();
					}
				}
			});
		} else {
			changeDeviceBtn.setVisibility(View.GONE);
		}
		View readOnlyBtn = v.findViewById(R.id.readOnlyButton);
		if (getArguments().getBoolean(READ_ONLY, false)) {
			readOnlyBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if ((m_listener != null) && isResumed()) {
						m_listener.onReadOnlyRequested();
					}
				}
			});
		} else {
			readOnlyBtn.setVisibility(View.GONE);
		}

		// Runs after all views are found, because applyMode touches most of them.
		applyMode(getChallengeMode());

		// a time stamp of -VISIBILITY_TIME means no passcode is being shown
		if ((m_timeStamp != - VISIBILITY_TIME) && (savedInstanceState != null)) {
			// Restores the passcode only when saved state exists and the timestamp is not the
			// cleared marker.
			m_passcode = savedInstanceState.getCharSequence(PASSCODE);
			m_timeStamp = savedInstanceState.getLong(TIMESTAMP);
		} else {
			// Without saved state, the passcode is marked as not shown, which makes the time left
			// below non-positive.
			m_timeStamp = - VISIBILITY_TIME;
		}
		m_passcodeTV.setText(m_passcode);
		Selection.selectAll((Spannable)m_passcodeTV.getText());

		// Example: a stamp of 100000 and a clock of 130000 give 30000 ms left, so the holder is
		// shown and the timer runs 30 s. A clock of 170000 gives -10000, so the holder is hidden.
		long timeLeft = m_timeStamp + VISIBILITY_TIME - SystemClock.elapsedRealtime();
		if (timeLeft > 0) {
			m_responseStringHolder.setVisibility(View.VISIBLE);
			startTimer(timeLeft);
		} else {
			m_responseStringHolder.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Cancelling the timer stops it from acting on a destroyed view; the view references are
	 * dropped until the next onCreateViewGuarded.
	 */
	@Override public void onDestroyViewGuarded() {
		cancelTimer();
		m_responseStringHolder = null;
		m_challengeIL = null;
		m_passcodeTV = null;
		m_addEnableUser = null;
		m_enableUserBtn = null;
		m_changePinBtn = null;
		m_passcodeBtn = null;
		super.onDestroyViewGuarded();
	}

	@Override public void onSaveInstanceGuarded(Bundle outState) {
		super.onSaveInstanceGuarded(outState);
		// Saves the displayed text, which includes the grouping space, together with the stamp;
		// both are read back in onCreateViewGuarded.
		outState.putCharSequence(PASSCODE, m_passcodeTV.getText());
		outState.putLong(TIMESTAMP, m_timeStamp);
	}

	@Override public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
		// Runs once the view exists, so m_challengeIL is already set by onCreateViewGuarded.
		addClearingTextChangedListener(m_challengeIL);
	}

	public void setOnLorvaViaChallengeFragmentListener(ChallengeListener listener) {
		m_listener = listener;
	}

	/**
	 * The stamp is taken first so that a rebuilt view can compute the remaining visibility, then a
	 * full 60-second timer starts.
	 */
	public void setPasscode(CharSequence passcode) {
		m_timeStamp = SystemClock.elapsedRealtime();
		StringBuilder sb = new StringBuilder(passcode);
		// For example, "12345678" becomes "1234 5678"; passcodes of four characters or fewer are
		// left unchanged.
		if (sb.length() > 4) {
			sb.insert(4, " ");
		}
		m_passcode = sb.toString();
		setPasscodeTV();
		setPasscodeHolderVisibility(View.VISIBLE);
		requestPasscodeHolderFocus();
		startTimer(VISIBILITY_TIME);
	}

	/**
	 * An inner, non-static class so that onFinish can reach the fragment's holder through the
	 * null-checking helper.
	 */
	public class PasscodeTimer extends CountDownTimer {
		public PasscodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Only hides the holder; the text and the stamp stay until clearPasscode or a new
		 * setPasscode.
		 */
		@Override public void onFinish() {
			setPasscodeHolderVisibility(View.GONE);
		}

		@Override public void onTick(long millisUntilFinished) {}
	}
	
	/**
	 * Callbacks for user actions; the click handlers invoke them only while the fragment is
	 * resumed.
	 */
	public interface ChallengeListener {
		/**
		 * Receives the challenge input text as typed.
		 */
		void onGenerateRequested(String challenge);
		void onNamePlateClicked();
		void onEnableUserRequested();
		void onChangePinRequested();
		void onChangeDeviceRequested();
		void onReadOnlyRequested();
	}
}
