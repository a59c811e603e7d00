/*
 * Fragment that backs a news article with a NewsArticleSubscription. The subscription is seeded
 * with the article id and header lists from the arguments and the current id from the params.
 * Navigation queries and moves go through that subscription. When no subscription exists, or it is
 * of another type, the queries answer false or null and the moves do nothing.
 */
package sab.gt.activity.melneno.restapiwebapp.news;

import android.os.Bundle;

import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import app.news2.NewsArticleSubscription;

import webdriver.WebAppType;

public class RestWebAppNewsDetailsFragment extends RestWebAppFragment<NewsArticleSubscription>
{
    @Override
    public String loggerName()
    {
        return "RestWebAppNewsDetailsFragment";
    }

    @Override
    public ViewState backPressActionForLoadedWebApp()
    {
        return ViewState.VISIBLE;
    }

    @Override
    public NewsArticleSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subsKey, WebAppParams webAppParams)
    {
        // Missing arguments leave both lists null, and missing params leave the current article id
        // null.
        NewsArticleSubscription article = new NewsArticleSubscription(subsKey, webAppParams);
        Bundle args = getArguments();
        article.setArticleIds(args != null ? args.getStringArrayList("sab.gt.activity.news.artclies.ids") : null);
        article.setArticleTitles(args != null ? args.getStringArrayList("sab.gt.activity.news.artclies.headers") : null);
        article.setArticleId(webAppParams != null ? webAppParams.getNewsArticleId() : null);

        return article;
    }

    @Override
    public boolean isWebViewZoomAllowed() { return true; }

    @Override
    public boolean closeOnNavMenuClick() { return true; }

    /**
     * A missing subscription yields false, which makes the activity hide the next button.
     */
    public boolean hasNextArticle()
    {
        final BaseSubscription subs = getSubscription();
        return subs instanceof NewsArticleSubscription && ((NewsArticleSubscription)subs).hasNextArticle();
    }

    public boolean hasPrevArticle()
    {
        final BaseSubscription subs = getSubscription();
        return subs instanceof NewsArticleSubscription && ((NewsArticleSubscription)subs).hasPreviousArticle();
    }

    public String headerForCurrentArticle()
    {
        final BaseSubscription subs = getSubscription();
        // A null result makes the activity show the default title.
        return subs instanceof NewsArticleSubscription ? ((NewsArticleSubscription)subs).getArticleTitle() : null;
    }

    /**
     * The index moves before reload, so the reload fetches the newly selected article.
     */
    public void onNextNewsArticle()
    {
        final BaseSubscription subs = getSubscription();
        if (subs instanceof NewsArticleSubscription)
        {
            ((NewsArticleSubscription)subs).moveToNextArticle();
            ((NewsArticleSubscription)subs).reload();
        }
    }

    /**
     * This mirrors onNextNewsArticle in the backward direction.
     */
    public void onPrevNewsArticle()
    {
        final BaseSubscription subs = getSubscription();
        if (subs instanceof NewsArticleSubscription)
        {
            ((NewsArticleSubscription)subs).moveToPreviousArticle();
            ((NewsArticleSubscription)subs).reload();
        }
    }

    @Override
    public WebAppType webappType()
    {
        // This uses the same web app type as the settings fragments.
        return WebAppType.RestApi_SSO;
    }

}
