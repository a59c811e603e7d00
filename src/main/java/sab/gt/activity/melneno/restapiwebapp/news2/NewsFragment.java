package sab.gt.activity.melneno.restapiwebapp.news2;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import newsweb.NewsSubscription;
import sab.gt.app.R;

/**
 * The searchable news web app (non-Impact builds).
 */
public class NewsFragment extends BaseNewsFragment<NewsSubscription> {

    @Override
    public int defaultTitleId() {
        return R.string.NEWS_AND_RESEARCH;
    }

    @Override
    public NewsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams urlParams) {
        return new NewsSubscription(key, urlParams != null ? urlParams : new WebAppParams());
    }

    @Override
    public String loggerName() {
        return "NewsFragment";
    }
}
