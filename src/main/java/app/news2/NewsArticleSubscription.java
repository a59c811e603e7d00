/*
 * Web-app subscription for one news article that keeps the current article id plus an optional
 * ordered list of ids and titles for stepping between articles. Navigation finds the current id's
 * index in articleIds and moves by one, keeping the id unchanged at either end; every lookup first
 * needs isNavigable. The inner NewsArticleWebApp builds the URL with SSO, locale and theme, then
 * replaces the {newsId} placeholder with the URL-encoded current id. The URL therefore follows
 * whatever id navigation last set.
 */
package app.news2;

import text.CoreUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.activity.webdriver.WebDrivenHost;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.MessageUtils;
import utils.UrlParams;

public class NewsArticleSubscription extends RestWebAppSubscription {

    public String articleId;
    /**
     * Ids and titles are parallel lists matched by index; the setters replace each list with the
     * given reference.
     */
    public List<String> articleIds = new ArrayList<>();
    public List<String> articleTitles = new ArrayList<>();

    public NewsArticleSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override public RestWebAppUrlLogic createUrlLogic() {
        return new NewsArticleWebApp(webAppParams, this);
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public boolean hasNextArticle() {
        boolean result = false;
        if (isNavigable()) {
            // indexOf returns the first match, so duplicate ids resolve to their first position,
            // and an id missing from the list gives -1. For example, with ids [a, b, c] the
            // current id b has index 1 < 2, so this is true; c gives false.
            int index = articleIds.indexOf(articleId);
            if (index > -1 && index < articleIds.size() - 1) result = true;
        }
        return result;
    }

    public boolean hasPreviousArticle() {
        boolean result = false;
        if (isNavigable()) {
            // Any index of 1 or more counts; an id that is first or missing gives false.
            result = articleIds.indexOf(articleId) > 0;
        }
        return result;
    }

    public String getArticleTitle() {
        String result = null;
        if (isNavigable()) {
            if (!MessageUtils.isEmptyCollection(articleTitles)) {
                int index = articleIds.indexOf(articleId);
                // The titles list may be shorter than the ids; an index past its end returns null.
                if (index > -1 && index < articleTitles.size()) {
                    result = articleTitles.get(index);
                }
            }
        }
        return result;
    }

    public final boolean isNavigable() {
        return CoreUtils.isNotBlank(articleId) && !MessageUtils.isEmptyCollection(articleIds);
    }

    public String moveToNextArticle() {
        if (hasNextArticle()) {
            // hasNextArticle has already checked that index + 1 is within the list.
            int index = articleIds.indexOf(articleId) + 1;
            articleId = articleIds.get(index);
        }
        return articleId;
    }

    public String moveToPreviousArticle() {
        if (hasPreviousArticle()) {
            // hasPreviousArticle guarantees the current index is at least 1, so index - 1 is never
            // negative.
            int index = articleIds.indexOf(articleId) - 1;
            articleId = articleIds.get(index);
        }
        return articleId;
    }

    public void setArticleIds(List<String> articleIds) {
        this.articleIds = articleIds;
    }

    public void setArticleTitles(List<String> articleTitles) {
        this.articleTitles = articleTitles;
    }

    public class NewsArticleWebApp extends RestWebAppUrlLogic {

        public NewsArticleWebApp(WebAppParams params, WebDrivenHost activity) {
            super(params, activity);
        }

        @Override public String getSourceTag() {
            return webAppParams.getFrom();
        }

        public String getWebAppContext() {
            return webAppParams.getContext();
        }

        @Override public boolean requiresSso() {
            return true;
        }

        @Override public boolean addLocale() {
            return true;
        }

        @Override public boolean addColorTheme() {
            return true;
        }

        @Override public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
            StringBuilder url = super.composeUrl(ssoParams);
            fillUrlParams(url);
            return url;
        }

        public void fillUrlParams(StringBuilder url) {
            // Replaces the placeholder with the encoded id, or with an empty string when there is
            // no id.
            UrlParams.replace(url, "{newsId}", getEncodedId());
        }

        public String getEncodedId() {
            String result = "";
            String articleId = NewsArticleSubscription.this.articleId;
            try {
                if (!CoreUtils.isEmpty(articleId)) {
                    // Form encoding in UTF-8 turns a space into "+" and a slash into "%2F", so "a
                    // b/c" becomes "a+b%2Fc".
                    result = URLEncoder.encode(articleId, StandardCharsets.UTF_8.name());
                }
            } catch (UnsupportedEncodingException e) {
                result = "";
                MessageUtils.logError("Can't encode article id. Cause " + e.getMessage());
            }
            return result;
        }

    }

}
