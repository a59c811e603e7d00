/*
 * Fragment that fills the referral screen. It passes its layouts, image, title and a bulleted
 * description into the base fragment's argument bundle. It also sets up three share actions and
 * renders an HTML disclaimer that links to a generated terms URL and an FAQ page. Once the
 * referral link arrives, updateReferralLinkInUi shows it as a clickable button with a tinted icon.
 * That method relies on the views cached in onViewCreatedGuarded.
 */
package sab.gt.activity.rating;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;

import sab.gt.app.R;
import app.shared.activity.login.LanguageManager;
import app.shared.util.BaseUIUtil;
import app.shared.util.MobileTool;
import app.compat.AndroidResources;

public class TwsFriendReferralFragment extends
        FriendReferralFragment {
    /**
     * Base address and fixed query parameters that setupDisclaimerTextView combines into the terms
     * link embedded in the disclaimer.
     */
    private static final String BASE_URL = "https://registration.example/Universal/servlet/Registration_v2.formSampleView";
    private static final String FORMDB_PARAM = "formdb";
    private static final String FORMDB_VALUE = "4051";
    private static final String LANG_PARAM = "lang";
    private static final String PREFERRED_FORMAT_PARAM = "preferredFormat";
    private static final String PREFERRED_FORMAT_VALUE = "pdf";

    /**
     * Cached in onViewCreatedGuarded and made visible only by updateReferralLinkInUi; either may
     * be null if the inflated layout lacks the id.
     */
    private Button m_urlButton;
    private View m_urlButtonTitle;

    public static TwsFriendReferralFragment createFragment(int referralType, Resources resources) {
        TwsFriendReferralFragment fragment = new TwsFriendReferralFragment();

        // The description is built now as styled text from the supplied Resources and travels in
        // the argument bundle together with the layout, image and title resource ids.
        Bundle inFragment = createBundle(
                referralType,
                R.layout.friend_referral_description_2,
                R.layout.friend_referral_actions_2,
                R.drawable.friend_referral,
                R.string.FRIEND_REFERRAL_2_DESCRIPTION_TITLE,
                descriptionContent(resources),
                false
        );
        fragment.setArguments(inFragment);
        return fragment;
    }

    private static CharSequence descriptionContent(Resources resources) {
        // Bullet gap is the general gap dimension minus 4 px; for example a 16 px gap gives a 12
        // px space between bullet and text.
        int spanWidth = resources.getDimensionPixelSize(R.dimen.general_gap) - 4;
        String[] textStrings = new String[]{
                AndroidResources.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_1),
                AndroidResources.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_2),
                AndroidResources.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_3),
        };

        SpannableStringBuilder spaceBuilder = new SpannableStringBuilder();

        for (String textString : textStrings) {
            // A newline goes only between items, never before the first, so each string becomes
            // its own paragraph without a leading blank line.
            if (spaceBuilder.length() != 0) {
                spaceBuilder.append("\n");
            }
            // The start is taken after the newline, so each BulletSpan covers exactly one
            // paragraph; for items "A", "BB", "C" the spans are [0,1], [2,4] and [5,6].
            int start = spaceBuilder.length();
            int end = start + textString.length();
            spaceBuilder.append(textString);
            spaceBuilder.setSpan(
                    new BulletSpan(spanWidth),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spaceBuilder;
    }

    private ImageSpan iconSpan(TextView view, int drawableRes, int colorResId) {
        FragmentActivity context = getActivity();

        // mutate() gives this drawable its own state, so the tint below does not change other
        // users of the same resource.
        Drawable iconDrawable = AppCompatResources.getDrawable(context, drawableRes).mutate();
        Drawable drawable = iconDrawable;
        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(context, colorResId));

        // The icon is a square as tall as the view's text size in pixels, so it lines up with the
        // text it sits beside.
        int size = (int) view.getTextSize();
        iconDrawable.setBounds(0, 0, size, size);

        return new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public void initShareButtons(View view, int startButton, boolean providerAvailable) {
        // Binds each image button and label pair to a share type code, passing the caller's start
        // button and provider availability through unchanged.
        initShareAction(view,
                R.id.smsImageButton,
                R.id.smsButton,
                1,
                startButton,
                providerAvailable);
        initShareAction(view,
                R.id.emailImageButton,
                R.id.emailButton,
                2,
                startButton,
                providerAvailable);
        initShareAction(view,
                R.id.shareImageButton,
                R.id.shareButton,
                8,
                startButton,
                providerAvailable);
    }

    @Override
    public void onViewCreatedGuarded(View view,
                                     Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Views are looked up after super has run, because the base fragment is what builds the
        // view hierarchy.
        m_urlButtonTitle = view.findViewById(R.id.urlButtonTitle);
        m_urlButton = view.findViewById(R.id.urlButton);
    }

    @Override
    public void setupDisclaimerTextView(TextView disclaimerTextView) {
        Uri.Builder uriBuilder = Uri.parse(BASE_URL).buildUpon();
        // The terms URL gets formdb, then preferredFormat, then the current app language tag as
        // lang, each appended and encoded by Uri.Builder.
        uriBuilder.appendQueryParameter(FORMDB_PARAM, FORMDB_VALUE);
        uriBuilder.appendQueryParameter(PREFERRED_FORMAT_PARAM, PREFERRED_FORMAT_VALUE);
        uriBuilder.appendQueryParameter(LANG_PARAM,
                LanguageManager.getAppLanguageTag());
        String wBrokerTc = uriBuilder.build().toString();

        // The terms URL and FAQ URL fill the two placeholders of the disclaimer string, and
        // Html.fromHtml then renders its markup, such as links, as styled text.
        String faqUrl = MobileTool.FAQ.url() + "/refer_a_friend";
        String preCommissionsHtml = AndroidResources.getFormattedString(
                R.string.FRIEND_REFERRAL_2_DISCLAIMER, wBrokerTc, faqUrl);

        disclaimerTextView.setText(Html.fromHtml(preCommissionsHtml));
    }

    @Override
    public void updateReferralLinkInUi(String url) {
        // Each view is null-checked because the layout may omit it; the title and the button are
        // shown independently.
        if (null != m_urlButtonTitle) {
            m_urlButtonTitle.setVisibility(View.VISIBLE);
        }
        // Show the URL button, add an icon, and set up the click handler
        if (null != m_urlButton) {
            // Show the button
            m_urlButton.setVisibility(View.VISIBLE);

            // Add an icon to the button
            ImageSpan iconSpan = iconSpan(
                    m_urlButton,
                    R.drawable.ic_action_new_window,
                    R.attr.colorAccent
            );

            // Wrap the icon in a SpannableString and set on the TextView.
            SpannableString ss = new SpannableString(url + "  ");
            // The text is the URL plus two spaces, and the icon replaces only the last space,
            // leaving one space as a gap; for URL "abc" the length is 5 and the span covers [4,5].
            ss.setSpan(iconSpan,
                    ss.length() - 1,
                    ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_urlButton.setText(ss);

            // Set up the click handler
            m_urlButton.setOnClickListener(view -> onButtonClicked(4));
        }
    }

}
