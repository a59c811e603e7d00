/*
 * Builds the crypto intro dialog view: a close button, an app-name header on mobile builds, a
 * description, a watchlist button and a learn-more button bound to a link from the links cache.
 * The close and watchlist buttons also drive the host's home-page navigation, but only when the
 * activity implements IHomePageNavigationActivity. The learn-more link arrives asynchronously and
 * is bound through BaseUIUtil.runOnUiOrPlatform. Resuming the dialog switches such a host to its
 * home page.
 */
package sab.gt.activity.crypto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import app.compat.AndroidResources;

import control.Control;
import control.LinksCacheManager;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.util.Map;

import shared.app.BaseClient;
import sab.gt.shared.msg.FeatureIntroDialogFragment;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class CryptoIntroDialogFragment extends FeatureIntroDialogFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout parameters of the XML root are not applied.
        View rootView = inflater.inflate(LayoutIds.crypto_intro_dialog, null);
        // Captured once; the click handlers and the links listener use this reference rather than
        // calling getActivity later.
        FragmentActivity activity = getActivity();

        View closeButton = rootView.findViewById(ViewIds.close_button);
        closeButton.setOnClickListener(view -> {
            dismiss();
            // Pairs with onResume: the host switched to its home page there and is switched back
            // here after dismissing.
            if (activity instanceof IHomePageNavigationActivity) {
                ((IHomePageNavigationActivity) activity).switchFragmentBack();
            }
        });

        boolean shouldUseNativeToolbar = Control.isMobileBuild();
        if (shouldUseNativeToolbar) {
            TextView appNameLabel = rootView.findViewById(ViewIds.app_name_label);
            appNameLabel.setVisibility(View.VISIBLE);
            appNameLabel.setText(Control.getAppName());

            View webToolbar = rootView.findViewById(ViewIds.web_toolbar);
            webToolbar.setVisibility(View.GONE);
        }

        TextView descriptionLabel = rootView.findViewById(ViewIds.description_label);
        String descriptionText = AndroidResources.getStringWithArgs(StringIds2.crypto_intro_description,
            "${companyNameShort}"
        );
        CharSequence notImplFormat = descriptionText;
        descriptionLabel.setText(notImplFormat);

        View seeCryptoWatchlistButton = rootView.findViewById(ViewIds.see_crypto_watchlist_button);
        // INVISIBLE keeps the button's space in the layout when the feature is unsupported.
        seeCryptoWatchlistButton.setVisibility(BaseClient.getInstance().supportsFeature() ? View.VISIBLE : View.INVISIBLE);
        seeCryptoWatchlistButton.setOnClickListener(view -> {
            dismiss();
            if (activity instanceof IHomePageNavigationActivity) {
                ((IHomePageNavigationActivity) activity).scrollToHomePageSection(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
            }
        });

        TextView learnMoreButton = rootView.findViewById(ViewIds.learn_more_button);

        // A failure only logs, so the learn-more button keeps its visibility from the layout.
        LinksCacheManager.getInstance().requestLinks(LinkType.learnMoreCrypto, new LinksListener() {
            @Override
            public void onFailure(String reason) {
                MessageUtils.logError("CryptoIntroDialogFragment: could not get learn_more_crypto link from server, reason: "+reason);
            }

            @Override
            public void onLinksLoaded(Map links) {
                BaseUIUtil.runOnUiOrPlatform(() -> bindLink(links, learnMoreButton, activity));
            }

            protected void bindLink(Map links, TextView learnMoreButton, FragmentActivity activity) {
                LinkItem redirectLinkItem = LinksCacheManager.findLinkForDescriptorType(LinkType.learnMoreCrypto, links);
                // Without a matching link the button is neither shown nor given a click handler.
                if (redirectLinkItem != null) {
                    String redirectLink = redirectLinkItem.getResolvedUrl();
                    learnMoreButton.setVisibility(View.VISIBLE);
                    learnMoreButton.setOnClickListener(view -> openLink(activity, redirectLink, view));
                }
            }

            protected void openLink(FragmentActivity activity, String url, View view) {
                if (activity instanceof IHomePageNavigationActivity) {
                    ((IHomePageNavigationActivity) activity).switchFragmentBack();
                }
                // The host is switched back before the URL is handed to loginWithUser.
                BaseClient.getInstance().loginWithUser(url);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).switchFragmentToHomePage();
        }
    }

    @Override
    public String logPrefix() {
        return "CryptoIntroDialogFragment";
    }

    @Override
    public String tag() {
        return "CryptoIntroDialogFragment";
    }
}
