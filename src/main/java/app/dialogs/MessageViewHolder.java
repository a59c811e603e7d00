/*
 * Holds the views of a response panel: a loading row with animated dots, an HTML explanation and a
 * clickable resolution link. bindContent with null shows the loading row and starts the dots. With
 * a response, it stops the dots and shows the explanation and the link only when the response
 * explicitly says they exist. The link opens through the client's single sign-on launcher.
 */
package app.dialogs;

import android.animation.ValueAnimator;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.net.ServiceResponse;

import res.ViewIds;

import shared.app.BaseClient;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

public class MessageViewHolder {

    public final View loadingView;
    public final TextView htmlBodyView;
    public final LinkTextView linkView;
    public final TextView dotsView;
    public final ValueAnimator dotsAnimator;

    public MessageViewHolder(View view) {
        this.loadingView = view.findViewById(ViewIds.loadingContainer);
        this.htmlBodyView = view.findViewById(ViewIds.explanationText);
        this.linkView = view.findViewById(ViewIds.resolutionLink);
        this.dotsView = view.findViewById(ViewIds.loadingDots);

        // Animates an integer from 0 to 3 every 900 ms, repeating forever; updateDots turns each
        // value into one to four dots.
        dotsAnimator = ValueAnimator.ofInt(0, 3);
        dotsAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dotsAnimator.setDuration(900);
        dotsAnimator.addUpdateListener(this::updateDots);
    }

    public final void updateDots(ValueAnimator animator) {
        // For example, a value of 2 gives three dots, because the loop runs step + 1 times.
        int step = (Integer) animator.getAnimatedValue();
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i <= step; i++) {
            dots.append(".");
        }
        // The text is set only when the dot count changes, since the animator updates on every
        // frame but the value changes only a few times per cycle.
        if (!dots.toString().equals(dotsView.getText().toString())) {
            dotsView.setText(dots.toString());
        }
    }

    public final void openLink(String link) {
        BaseClient.getInstance().launchSso(linkView.getContext(), link);
    }


    public void hideLoading() {
        if (dotsAnimator.isStarted())
            dotsAnimator.end();

        // The dots are stopped before the row is hidden, so the animator does not keep running
        // while the row is unseen.
        loadingView.setVisibility(View.GONE);
    }

    // A null response shows the loading indicator
    public void bindContent(ServiceResponse response) {
        // A null response means the content is still pending.
        if (response == null) {
            loadingView.setVisibility(View.VISIBLE);

            if (!dotsAnimator.isStarted())
                dotsAnimator.start();
            return;
        }

        loadingView.setVisibility(View.GONE);
        if (dotsAnimator.isStarted())
            dotsAnimator.end();

        // A missing noResolution flag counts as true, so the link shows only when the flag is
        // explicitly false.
        if (MessageUtils.boolOrDefault(response.getNoResolution(), true)) {
            linkView.setVisibility(View.GONE);
        } else {
            linkView.setVisibility(View.VISIBLE);
            String caption = response.getLinkCaption();
            String link = response.getLink();

            // With no link URL, the link view stays visible with its current text and gets no
            // click callback.
            if (CoreUtils.isNotEmpty(link)) {
                if (CoreUtils.isNotEmpty(caption)) {
                    // The empty href only makes the caption render as a link; the callback below
                    // handles the click itself.
                    linkView.setText(BaseUIUtil.htmlToSpanned("<a href=\"\">" + caption + "</a>"), TextView.BufferType.SPANNABLE);
                } else {
                    // Without a caption, the text already in the layout is reused as the link
                    // text.
                    caption = "<a href=\"\">" + linkView.getText().toString() + "</a>";
                    linkView.setText(BaseUIUtil.htmlToSpanned(caption), TextView.BufferType.SPANNABLE);
                }

                linkView.linkClickCallback(() -> openLink(link), true);
            }
        }

        // Follows the same rule as the link: the explanation shows only when noExplanation is
        // explicitly false, and the response text is rendered as HTML.
        if (MessageUtils.boolOrDefault(response.getNoExplanation(), true)) {
            htmlBodyView.setVisibility(View.GONE);
        } else {
            htmlBodyView.setText(Html.fromHtml(response.getText()));

            htmlBodyView.setVisibility(View.VISIBLE);
        }
    }
}
