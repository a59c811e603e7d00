/*
 * Shows the rating screen. The layout's text is re-parsed as HTML so that tapping its link opens
 * the feedback flow, and the rate button logs a RATE action and opens the app market link when one
 * can be built. The fragment keeps no state and has no subscriptions. Each view creation also
 * calls FeedbackUtil.showRatingsSolicitationDefault with a null argument.
 */
package sab.gt.activity.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.client.Client;

import app.intro.FeedbackUtil;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class RatingFragment extends BaseFragment {

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object ... args) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
    }

    @Nullable @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret;

        // Inflate
        ret = inflater.inflate(R.layout.rating, container, false);

        // Rating well text ...
        LinkTextView tv = ret.findViewById(R.id.ratingTextView);

        // The text defined in the layout is read as HTML markup and replaced with the spanned
        // result, giving LinkTextView link spans to respond to.
        tv.setText(BaseUIUtil.htmlToSpanned(tv.getText().toString()), TextView.BufferType.SPANNABLE);

        // A tap on a link in the text opens feedback instead of following the link.
        tv.linkClickCallback(() -> FeedbackUtil.openFeedback(tv.getContext()), true);

        // Rating button
        ret.findViewById(R.id.ratingButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackUtil.logFeedbackAction("RATE");
                final String marketLink = BaseUIUtil.getMarketLink(getContext());
                // Without a market link, the tap only logs an error.
                if (marketLink != null) {
                    Client.getInstance().openUrl(marketLink, true);
                }
                else {
                    MessageUtils.logError("Unable to open app market! " + marketLink);
                }
            }
        });

        FeedbackUtil.showRatingsSolicitationDefault(null);

        return ret;
    }
}
