/*
 * Shows an introductory screen with a title, details, a warning and a continue button, and tells a
 * StreamlineListener when continue is tapped. Each text is filled from a string resource with the
 * ${keyApp} argument. Only the warning goes through Html.fromHtml, so markup in its string is
 * rendered rather than shown.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.compat.AndroidResources;

import app.activity.base.BaseActivity;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaEnableUserStreamlineFragment extends LorvaViaBaseFragment
{
	public static interface StreamlineListener
	{
		public void onContinue();
	}

	private StreamlineListener m_listener;

	@Override
	public CharSequence getTitleText()
	{
		return "";
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(
				R.layout.lorvavia_enable_user_streamline_fragment, container,
				false);

		((TextView) result.findViewById(R.id.title)).setText(AndroidResources
				.getStringWithArgs(R.string.LORVAVIA_LANDING_MIGRATE_TITLE,
						"${keyApp}"));
		((TextView) result.findViewById(R.id.details)).setText(AndroidResources
				.getStringWithArgs(R.string.LORVAVIA_MIGRATE_TO_DEVICE_DETAILS,
						"${keyApp}"));
		((TextView) result.findViewById(R.id.warning_text))
				.setText(Html.fromHtml(AndroidResources.getStringWithArgs(
						R.string.LORVAVIA_MIGRATE_TO_DEVICE_WARNING,
						"${keyApp}")));

		Button continueButton = (Button) result.findViewById(R.id.continue_btn);
		continueButton.setText(AndroidResources.getStringWithArgs(
				R.string.MIGRATE_LORVAVIA, "${keyApp}"));
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps before setFragmentListener is called are ignored.
				if (m_listener != null)
					m_listener.onContinue();
			}
		});

		return result;
	}

	@Override
	public void onPostResumeGuarded()
	{
		// The base post-resume work runs first, then the toolbar background is set to 0x00000000,
		// which is a fully transparent color.
		super.onPostResumeGuarded();

		// Clear the toolbar background on this screen.
		((BaseActivity) getActivity()).getTwsToolbar()
				.setBackgroundColor(0x00000000);
	}

	public void setFragmentListener(StreamlineListener listener)
	{
		m_listener = listener;
	}
}
