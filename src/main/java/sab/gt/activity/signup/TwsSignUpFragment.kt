/*
 * Provides the sign-up web view fragment, which differs from its base only by building a
 * LoginWebSubscription from the subscription key and web app parameters.
 */
package sab.gt.activity.signup

import app.login.LoginWebSubscription
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class TwsSignUpFragment : Gen2WebViewFragment() {
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        webAppParams: WebAppParams?
    ): Gen2WebViewSubscription = LoginWebSubscription(key, webAppParams)
}
