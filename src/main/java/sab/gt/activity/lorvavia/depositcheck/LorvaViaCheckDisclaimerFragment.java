/*
 * Shows the disclaimer HTML given at creation in a themed WebView and passes taps on the review
 * button to an optional ReviewListener. createFragment puts the content in the arguments bundle,
 * onCreateGuarded reads it back, and onCreateViewGuarded loads it. The listener lives only in a
 * field and not in the bundle, so it has to be set again through the setter whenever the fragment
 * is recreated.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.WebHtmlUtil;

public class LorvaViaCheckDisclaimerFragment extends LorvaViaBaseFragment {
    public static interface ReviewListener {
        void onReviewClicked();
    }

    private static final String CONTENT = "LorvaViaCheckDisclaimerFragment.content";
    private String m_content;
    private ReviewListener m_listener;

    /**
     * @param fragment not null
     */
    public static @Nullable ReviewListener getListener(LorvaViaCheckDisclaimerFragment fragment) {
        return fragment.m_listener;
    }

    public static LorvaViaCheckDisclaimerFragment createFragment(String content) {
        LorvaViaCheckDisclaimerFragment rv = new LorvaViaCheckDisclaimerFragment();
        // Starts from the base class's argument bundle so the content entry sits alongside
        // whatever the base class stores there.
        Bundle args = LorvaViaBaseFragment.createBundle(0);
        args.putString(CONTENT, content);
        rv.setArguments(args);
        return rv;
    }

    @Override  public int getTitleTextResId() { return R.string.DISCLAIMER; }

    @Override  public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Bundle args = getArguments();
        m_content = args.getString(CONTENT);
    }

    @Override  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        Pair<Boolean, View> rv = WebHtmlUtil.inflateWebView(inflater, R.layout.lorvavia_check_disclaimer_fragment, container, false);
        View root = rv.second;
        // The first value tells whether the WebView could be inflated. Only then is the HTML
        // loaded and the button wired; otherwise the root is returned untouched.
        if (rv.first) {
            WebView contentWV = root.findViewById(R.id.contentWebView);
            WebHtmlUtil.loadHtmlData(contentWV, WebHtmlUtil.wrapWithTheme(container.getContext(), m_content));

            View reviewButton = root.findViewById(R.id.reviewButton);
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // The listener is read at click time, so one set after the view was built
                    // still receives the tap; with no listener the tap does nothing.
                    if (getListener(LorvaViaCheckDisclaimerFragment.this) != null) {
                        getListener(LorvaViaCheckDisclaimerFragment.this).onReviewClicked();
                    }
                }
            });
        }
        return root;
    }

    public void setOnLorvaViaCheckDisclaimerFragmentListener(ReviewListener listener) {
        m_listener = listener;
    }
}
