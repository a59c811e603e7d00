/*
 * Shows the post-trade screen. Extras passed to createIntent become the fragment's arguments, the
 * activity keeps no subscription, and activity results go to exit strategy handling before the
 * base class sees them.
 */
package trading.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.activity.contractdetails2.OrderActions;
import app.shared.activity.base.BaseSubscription;

/**
 * Post Trade Experience Activity
 */
public class PostTradeExperienceActivity extends BasePostTradeExperienceActivity<PostTradeExperienceFragment> {

    @Override
    public PostTradeExperienceFragment createFragment() {
        var f = new PostTradeExperienceFragment();
        f.setArguments(getIntent().getExtras());

        return f;
    }

    public static Intent createIntent(Context context, Bundle extras) {
        Intent i = new Intent(context, PostTradeExperienceActivity.class);
        i.putExtras(extras);
        return i;
    }

    @Override
    public BaseSubscription getSubscription() {
        // Returns the shared no-subscription marker instead of a subscription of its own.
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Forward the result to the exit strategy result handling
        OrderActions.handleExitStrategyResult(this, requestCode, resultCode, data);

        super.onActivityResultGuarded(requestCode, resultCode, data);
    }
}
