/*
 * Shows a user name and password form and hands the entered values to a LoginListener. The creator
 * builds the arguments with createBundle, and onCreateViewGuarded reads the title and button label
 * from them. It also wires the focus hints, input filters and submit handling, and in streamline
 * mode pre-fills the user name from the client's session. Validation results come back through
 * usernameValidity and passwordValidity, and each marks its own field.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.client.Client;
import app.key.KeyLabel;
import login.UserCredentials;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import session.UserSession;

public class LorvaViaEnableUserLoginFragment extends LorvaViaBaseFragment
{
	private static final String ACTION_TEXT = "actionText";

	private static final String TITLE_TEXT = "titleText";

	private Button m_actionButton;

	private View m_content;

	private LoginListener m_listener;

	private View m_passwordHint;

	private TextInputLayout m_passwordHolder;

	private View m_userNameHint;

	private TextInputLayout m_userNameHolder;

	/**
	 * actionText is a string resource id, not text, and is later passed to Button.setText(int);
	 * titleText is shown as is, and an absent title reads as empty.
	 */
	public static Bundle createBundle(int keyControllerIndex, String titleText, int actionText)
	{
		Bundle result = LorvaViaBaseFragment.createBundle(keyControllerIndex);
		result.putString(TITLE_TEXT, titleText);
		result.putInt(ACTION_TEXT, actionText);

		return result;
	}

	/**
	 * Sets up the user name field, pre-filling it in streamline mode.
	 * @return true if the user name was pre-filled
	 */
	private boolean preFillUserName()
	{
		boolean lv_prefilled = false;
		EditText m_username = m_userNameHolder.getEditText();

		// Pre-filling needs both a session and a user on it; if either is null the field is left
		// empty and false is returned, so focus is not moved to the password.
		if (LorvaViaEnableUserActivity.isStreamlineMode(getActivity()))
		{
			UserSession lv_ut = Client.getInstance().getUserSession();

			if (lv_ut != null)
			{
				UserCredentials lv_uc = lv_ut.getUser();

				if (lv_uc != null)
				{
					String lv_u = lv_uc.getLogin();
					m_username.setText(lv_u);
					lv_prefilled = true;
				}
			}
		}

		m_username.setFilters(createUsernameFilter());

		m_username.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Each field's hint view is shown only while that field has focus.
				BaseUIUtil.setVisibleOrGone(m_userNameHint, hasFocus);
			}
		});

		return lv_prefilled;
	}

	public interface LoginListener
	{
		void onCredentialsEntered(String userName, String password);
	}

	private void startLogin()
	{
		// Requests that arrive before a listener is set, or while the fragment is not resumed, are
		// dropped.
		if (m_listener!=null && isResumed())
		{
			String userName = m_userNameHolder.getEditText().getText()
					.toString();
			String password = m_passwordHolder.getEditText().getText()
					.toString();

			m_listener.onCredentialsEntered(userName, password);
		}
	}
	
	/**
	 * Asks for the soft keyboard to be shown when this screen appears.
	 */
	@Override
	public int getSoftInputMode()
	{
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{

	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,
									ViewGroup container, Bundle savedInstanceState)
	{
		m_content = inflater.inflate(
				R.layout.lorvavia_enable_user_login_fragment, container, false);

		((TextView) m_content.findViewById(R.id.titleTextView))
				.setText(getArguments().getString(TITLE_TEXT, ""));

		m_userNameHolder = (TextInputLayout) m_content.findViewById(R.id.username_holder);
		m_userNameHint = m_content.findViewById(R.id.username_hint);

		m_passwordHolder = (TextInputLayout) m_content.findViewById(R.id.password_holder);
		m_passwordHint = m_content.findViewById(R.id.password_hint);

		m_actionButton = (Button) m_content.findViewById(R.id.actionButton);
		int actionText = getArguments().getInt(ACTION_TEXT, 0);
		m_actionButton.setText(actionText);

		boolean lv_prefilled = preFillUserName();

		EditText m_password = m_passwordHolder.getEditText();
		m_password.setFilters(createPasswordFilter());

		m_password.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				BaseUIUtil.setVisibleOrGone(m_passwordHint, hasFocus);
			}
		});

		BaseUIUtil.setSubmitAction(getContext(), m_password, new Runnable()
		{
			@Override
			public void run()
			{
				// The keyboard submit action follows the button's enabled state, so it cannot
				// start a login that a click could not.
				if (m_actionButton.isEnabled())
					startLogin();
			}
		});

		m_actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startLogin();
			}
		});

		// With the user name pre-filled, continue with the password
		if (lv_prefilled)
			m_password.requestFocus();

		return m_content;
	}

	@Override
	public boolean supportsAutofill()
	{
		return true;
	}

	@Override
	public void onViewStateRestoredGuarded(Bundle savedInstanceState)
	{
		// The holders are assigned in onCreateViewGuarded, so this relies on the view having been
		// created first.
		addClearingTextChangedListener(m_userNameHolder);
		addClearingTextChangedListener(m_passwordHolder);
	}

	/**
	 * Both validity setters pass the KeyLabel to setEditTextErrorState for the holder of their
	 * field.
	 */
	public void passwordValidity(KeyLabel validity)
	{
		setEditTextErrorState(m_passwordHolder, validity);
	}

	public void setOnLorvaViaEnableUserLoginFragmentListener(
			LoginListener listener)
	{
		m_listener = listener;
	}

	public void usernameValidity(KeyLabel validity)
	{
		setEditTextErrorState(m_userNameHolder, validity);
	}
}
