/*
 * Web fragment for CQE login messages that can block closing by back navigation, controlled by a
 * feature flag. onCreateGuarded reads the flag into preventCloseOnBackPress and, on first
 * creation, reports an open event. While the field is true or still null, both back handlers
 * return a locked state and the toolbar gets no navigation icon. Only an explicit false lets back
 * close the screen, and the interrupt event is reported first.
 */
package sab.gt.activity.completelogin

import android.os.Bundle
import control.TelemetryManager
import org.json.JSONObject
import app.activity.base.ViewState
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.ui.TwsToolbar
import app.shared.web.WebAppParams
import utils.AppContextFacade
import utils.BackPressAction
import utils.FeaturesHelper

/**
 * Fragment for the CompleteLoginCQEMessages web app.
 */
class CompleteLoginCQEMessagesFragment : Gen2WebViewFragment() {

  /**
   * Null until onCreateGuarded runs; every check treats null the same as true.
   */
  private var preventCloseOnBackPress: Boolean? = null

  override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): Gen2WebViewSubscription {
    return Gen2WebViewSubscription(key, params)
  }

  private fun reportCloseEvent() {
    AppContextFacade.getMainController().reportEvent(TelemetryManager.buildInterruptMessage("cqe_login_messages"), TELEMETRY_DEBUG_NAME)
  }

  private fun reportOpenEvent() {
    // Open event payload: action "open" under key a and component "cqe_login_messages" under key
    // c.
    val event = JSONObject().put("a", "open").put("c", "cqe_login_messages")
    if (preventCloseOnBackPress == true) {
      // Tag the open event with the enabled feature.
      event.put("f", FeaturesHelper.AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE.tag())
    }

    AppContextFacade.getMainController().reportEvent(event, TELEMETRY_DEBUG_NAME)
  }

  override fun backPressAction(): BackPressAction<*> {
    // The check is for false rather than for not true, so a null value also prevents closing.
    return if (preventCloseOnBackPress == false) {
      // Reported on each back press that closes the screen, before delegating to the default
      // handling.
      reportCloseEvent()
      super.backPressAction()
    } else {
      // Returns the locked ViewState wrapped as a BackPressAction instead of the default action.
      BackPressAction.of(BACKPRESS_ACTION_PREVENT_CLOSE)
    }
  }

  override fun backPressActionForLoadedWebApp(): ViewState {
    // Same rule as backPressAction, applied once the web app has loaded.
    return if (preventCloseOnBackPress == false) {
      reportCloseEvent()
      super.backPressActionForLoadedWebApp()
    } else {
      BACKPRESS_ACTION_PREVENT_CLOSE
    }
  }

  override fun loggerName(): String = "CompleteLoginCQEMessagesFragment"

  override fun navigationType(toolbar: TwsToolbar): TwsToolbar.NavDefaultDrawable? {
    return if (preventCloseOnBackPress == false) {
      super.navigationType(toolbar)
    } else {
      // NONE gives the toolbar no navigation drawable while closing is prevented.
      TwsToolbar.NavDefaultDrawable.NONE
    }
  }

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)

    // Read before the open event so that the event can carry the feature tag.
    preventCloseOnBackPress = FeaturesHelper.getInstance().isPreventCloseOnBackPress()

    if (savedInstanceState == null) {
      // The open event is sent only on first creation, not when the fragment is recreated (e.g. on rotation).
      reportOpenEvent()
    }
  }

  companion object {
    private const val TELEMETRY_DEBUG_NAME = "CQE Login messages"

    /** Custom status for prevention of closing. */
    private val BACKPRESS_ACTION_PREVENT_CLOSE = ViewState.LOCKED_HIGHLIGHTED
  }
}
