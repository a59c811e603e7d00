/*
 * Shows a news article in a web page, with next and previous buttons for stepping through a list
 * of article ids. The buttons ask the fragment to move and reload the article. updateUI then hides
 * whichever button has nothing to move to and sets the toolbar title from the current article's
 * header. The id and header lists travel as intent extras that the fragment reads when it builds
 * its subscription.
 */
package sab.gt.activity.melneno.restapiwebapp.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import utils.MessageUtils;

import app.compat.AndroidResources;

public class RestWebAppNewsDetailsActivity extends RestWebAppActivity<RestWebAppNewsDetailsFragment>
{
    /**
     * These may stay null when the fragment is absent or the layout lacks the buttons.
     */
    private View m_nextButton;
    private View m_prevButton;

    @Override
    public RestWebAppNewsDetailsFragment createFragment()
    {
        RestWebAppNewsDetailsFragment frg = new RestWebAppNewsDetailsFragment();
        frg.setArguments(getIntent().getExtras());

        return frg;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_rest_news_details;
    }

    @Override
    public boolean enableImpactTradeLaunchpad()
    {
        return false;
    }

    public static Intent createNewsDetailsIntent(Context ctx, WebAppParams params, List<String> ids, List<String> headers)
    {
        Intent intent = new Intent(ctx, RestWebAppNewsDetailsActivity.class);
        // With SINGLE_TOP, an instance already at the top of the stack is reused instead of a
        // second one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("sab.gt.activity.webapp.url.data", params);
        intent.putExtra("sab.gt.activity.transparent", true);
        // The lists are stored only when ids is non-empty. Headers are dropped too when there are
        // no ids.
        if (!MessageUtils.isEmptyCollection(ids))
        {
            // Intent extras require an ArrayList, so other List types are copied while an
            // ArrayList is passed as is.
            if (ids != null) { intent.putStringArrayListExtra("sab.gt.activity.news.artclies.ids", ids instanceof ArrayList ? (ArrayList<String>) ids : new ArrayList<>(ids)); }
            if (headers != null) { intent.putStringArrayListExtra("sab.gt.activity.news.artclies.headers", headers instanceof ArrayList ? (ArrayList<String>) headers : new ArrayList<>(headers)); }
        }

        return intent;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
        // Both buttons capture this fragment instance, so clicks always act on the fragment
        // present at creation.
        if (fragment() != null)
        {
            RestWebAppNewsDetailsFragment fragm = fragment();
            m_nextButton = findViewById(R.id.next_news_Button);
            if (m_nextButton != null)
            {
                m_nextButton.setOnClickListener
                (
                    v ->
                    {
                        // The fragment moves first, so updateUI reads the new position and header.
                        fragm.onNextNewsArticle();
                        updateUI();
                    }
                );
            }
            m_prevButton = findViewById(R.id.prev_news_Button);
            if (m_prevButton != null)
            {
                m_prevButton.setOnClickListener
                (
                    v ->
                    {
                        fragm.onPrevNewsArticle();
                        updateUI();
                    }
                );
            }
            // This sets the initial visibility and title before any click.
            updateUI();
        }
    }

    private void updateUI()
    {
        // For example, at the last article hasNextArticle is false, so the next button is gone.
        BaseUIUtil.setVisibleOrGone(m_nextButton, fragment().hasNextArticle());
        BaseUIUtil.setVisibleOrGone(m_prevButton, fragment().hasPrevArticle());

        updateTitle();
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();

        // The toolbar is refreshed on every resume.
        refreshToolbar();
    }

    private void updateTitle()
    {
        String title = fragment().headerForCurrentArticle();
        TextView tv = (TextView) getTwsToolbar().getTitleView();
        // Headers may contain HTML markup. A blank or null header falls back to the generic news
        // details string.
        CharSequence newTitle = CoreUtils.isNotBlank(title) ? Html.fromHtml(title) : AndroidResources.getString(R.string.NEWS_DETAILS);
        tv.setText(newTitle);
    }
}
