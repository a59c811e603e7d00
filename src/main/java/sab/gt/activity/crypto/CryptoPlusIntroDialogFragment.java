/*
 * Builds the Crypto Plus intro dialog: a close button, an app-name header on mobile builds, and an
 * icon chosen by theme. It also sets a two-part description whose start is tinted with the
 * highlight color, and a button that dismisses the dialog and opens the SSO browser for the crypto
 * action. Unlike the plain crypto intro, it never calls a home-page navigation host.
 */
package sab.gt.activity.crypto;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import control.Control;

import res.ColorIds;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import sso.AssoAuthenticator;

import sab.gt.shared.msg.FeatureIntroDialogFragment;

import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import ssoserver.SsoAction;

import app.compat.AndroidResources;

public class CryptoPlusIntroDialogFragment extends FeatureIntroDialogFragment {

	/**
	 * Shared by logPrefix and tag, so logs and the fragment tag use one name.
	 */
	private static final String    TAG               = "CryptoPlusIntroDialogFragment";

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated against the container without attaching, so the root keeps its XML layout
		// parameters while the fragment framework attaches it.
		View rootView = inflater.inflate(LayoutIds.crypto_plus_intro_dialog, container, false);

		View closeButton = rootView.findViewById(ViewIds.close_button);
		closeButton.setOnClickListener(view -> {
			dismiss();
		});

		boolean mobileBuild = Control.isMobileBuild();
		if (mobileBuild) {
			TextView tvAppName = (TextView) rootView.findViewById(ViewIds.app_name_label);
			tvAppName.setVisibility(View.VISIBLE);
			tvAppName.setText(Control.getAppName());
			rootView.findViewById(ViewIds.web_toolbar).setVisibility(View.GONE);
		}

		View getCryptoButton = rootView.findViewById(ViewIds.get_crypto_button);
		ImageView cryptoIcon = (ImageView) rootView.findViewById(ViewIds.crypto_icon);
		FragmentActivity activity = getActivity();
		// Dark mode selects the dark icon, light mode the light one.
		Drawable cryptoDrawable = AppCompatResources.getDrawable(activity, ThemeUtils.isDarkMode(activity) ? Drawables.crypto_plus_icon_dark : Drawables.crypto_plus_icon_light);
		cryptoIcon.setImageDrawable(cryptoDrawable);

		TextView descriptionLabel = rootView.findViewById(ViewIds.crypto_plus_description_label);
		String cryptoPart1 = AndroidResources.getString(StringIds2.crypto_plus_description_start);
		String cryptoPart2 = AndroidResources.getString(StringIds2.crypto_plus_description_end);
		// Example: a start part "Buy crypto" and an end part "today" give "Buy crypto today", and
		// the span covers indices 0 to 10, the start part only.
		String cryptoDescription = cryptoPart1 + " " + cryptoPart2;
		SpannableString spannableText = new SpannableString(cryptoDescription);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(BaseUIUtil.getThemeColor(activity, ColorIds.highlight_color));
		// the highlight covers the start part of the description
		spannableText.setSpan(foregroundColorSpan, 0, cryptoPart1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		descriptionLabel.setText(spannableText);

		getCryptoButton.setOnClickListener(view -> {
			dismiss();
			// The SSO browser opens with the clicked view's context, after the dialog is
			// dismissed.
			AssoAuthenticator.openSsoBrowser(view.getContext(), SsoAction.CRYPTO);
		});

		return rootView;
	}

	@Override
	public String logPrefix() {
		return TAG;
	}

	@Override
	public String tag() {
		return TAG;
	}


}
