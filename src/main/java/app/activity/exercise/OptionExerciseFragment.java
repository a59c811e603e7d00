/*
 * Web-driven screen for exercising options. createSubscription reads the web app parameters from
 * the fragment arguments and wraps them in an OptionExerciseSubscription, and the page is loaded
 * as the IServer web app type. Once the view exists, a privacy-mode snackbar is shown over its
 * content. The fragment turns off the trade launchpad and closes when the navigation menu is
 * clicked.
 */
package app.activity.exercise;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import org.json.JSONException;

import app.activity.base.ViewState;
import app.activity.webdriver.WebDrivenFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;

import utils.PrivacyModeSnackbar;

import webdriver.WebAppType;

public class OptionExerciseFragment extends WebDrivenFragment<OptionExerciseSubscription> {
  @Override
  @NonNull
  public OptionExerciseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
    WebAppParams requestParams = WebHtmlUtil.getWebAppUrlData(getArguments());

    // Arguments without web app data fail at once with IllegalArgumentException, so no
    // subscription is created without a page to load.
    if (requestParams == null) {
      throw new IllegalArgumentException("Webapp init data missed");
    }

    // Uses the fragment's own createSubscriptionKey() rather than the key passed in, and ignores
    // the extra args.
    return createSubsctionInstance(createSubscriptionKey(), requestParams);
  }

  /**
   * Separate factory so that a subclass can return its own subscription subtype for the same key
   * and parameters.
   */
  public OptionExerciseSubscription createSubsctionInstance(BaseSubscription.SubscriptionKey subKey, WebAppParams p) {
      return new OptionExerciseSubscription(subKey, p);
  }

  @Override
  public ViewState backPressActionForLoadedWebApp() {
    return ViewState.VISIBLE;
  }

  @Override
  public boolean closeOnNavMenuClick() { return true; }

  @Override
  public boolean enableImpactTradeLaunchpad() {
      return false;
  }

  @Override
  public String loggerName() {
    return "OptionExerciseFragment";
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.IServer;
  }

   @Override public void onViewCreatedGuarded(final View view, Bundle savedInstanceState) throws JSONException {
      super.onViewCreatedGuarded(view, savedInstanceState);
      // Shown after the base setup has run, over the view returned by contentView().
      new PrivacyModeSnackbar().showForFragment(OptionExerciseFragment.this, contentView());
   }
}
