/*
 * A presenter whose settings model is a PushNotificationsSettings built from the same callbacks
 * provider handed to the base presenter.
 */
package app.fyi2

import android.os.Bundle
import app.shared.fyi.FyiFragmentCallbacks
import app.shared.fyi.FyiPresenter
import app.shared.fyi.FyiSettingsAdapter

class FyiSettingsFactory(provider: FyiFragmentCallbacks, bundle: Bundle?) :
    FyiPresenter(provider, bundle) {

    override fun createModel(provider: FyiFragmentCallbacks): FyiSettingsAdapter = PushNotificationsSettings(provider)

}
