package sab.gt.impact.userapplstatus

import android.app.Activity
import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import app.net.CqeManager
import app.shared.web.ImpactRemoteApi
import control.Control
import org.json.JSONObject
import sab.gt.app.R
import sso.AssoAuthenticator
import ssoserver.SsoAction
import utils.BaseLogger
import utils.StringCallback
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The state of the user's account application, as the server reports it after login
 * (tws.proxy/acesws/applicationStatus, JSON {"status": "...", "pendingTasks": n}). While the
 * application is not finished, the main screen shows UserApplicationStateBottomSheet once.
 */
class UserApplicationStateManager {

    /** The application states the app reacts to; only those with a sheet action show the sheet. */
    enum class UserApplicationState(
        val code: String,
        private val messageResId: Int,
        private val captionResId: Int,
        private val hintResId: Int,
        private val cancellable: Boolean
    ) {
        UNKNOWN("", 0, 0, 0, true),
        COMPLETE("COMPLETE", 0, 0, 0, true),
        INCOMPLETE("INCOMPLETE", R.string.USER_APPL_STATUS_INCOMPLETE_MESSAGE,
            R.string.USER_APPL_STATUS_INCOMPLETE_ACTION, R.string.USER_APPL_STATUS_INCOMPLETE_HINT, false),
        PENDING_TASKS("PENDING_TASKS", R.string.USER_APPL_STATUS_PENDING_TASKS_MESSAGE,
            R.string.USER_APPL_STATUS_PENDING_TASKS_ACTION, R.string.USER_APPL_STATUS_PENDING_TASKS_HINT, true);

        fun allowToShowUI(): Boolean = messageResId != 0

        fun isUIcancellable(): Boolean = cancellable

        fun message(): Spanned? =
            if (messageResId == 0) null
            else HtmlCompat.fromHtml(AndroidResources.getString(messageResId), HtmlCompat.FROM_HTML_MODE_LEGACY)

        fun captionOfAction(): String = if (captionResId == 0) "" else AndroidResources.getString(captionResId)

        fun hintOfAction(): String? = if (hintResId == 0) null else AndroidResources.getString(hintResId)

        /** Number of open tasks, for the pending-tasks header. */
        fun tasksCounter(data: JSONObject?): Number? =
            if (this == PENDING_TASKS && data != null && data.has("pendingTasks")) data.optInt("pendingTasks") else null

        /** Opens the web page where the user continues the application. */
        fun executeAction(activity: Activity) {
            when (this) {
                INCOMPLETE -> AssoAuthenticator.openCompleteApplication(activity)
                PENDING_TASKS -> AssoAuthenticator.openSsoBrowser(activity, SsoAction.PEND_ACC_COMPLETE_IB_APP)
                else -> {}
            }
        }

        companion object {
            fun fromCode(code: String?): UserApplicationState =
                values().firstOrNull { it != UNKNOWN && it.code.equals(code, ignoreCase = true) } ?: UNKNOWN
        }
    }

    @Volatile
    var userState: UserApplicationStateAndData = UserApplicationStateAndData(UserApplicationState.UNKNOWN, null)
        private set

    /** Set while the sheet is shown (or being shown) for the current state. */
    val inFlight = AtomicBoolean(false)

    /** Asks the server for the application state (when the account can still be set up). */
    fun checkUserState(context: Context) {
        if (!Control.getInstance().allowedFeatures().isNewUserSetupAllowed) {
            return
        }
        ImpactRemoteApi.getApplicationStatus(context, CqeManager.platformCode(), object : StringCallback<Any?> {
            override fun onResult(result: Any?) {
                val json = result as JSONObject
                val state = UserApplicationState.fromCode(json.optString("status"))
                logger.log(".checkUserState state=$state", true)
                userState = UserApplicationStateAndData(state, json)
                inFlight.set(false)
            }

            override fun onFailure(reason: String?) {
                logger.err(".checkUserState failed: $reason")
            }
        })
    }

    /** True when the state asks for the sheet and it is not already shown. */
    fun shouldShowSheet(fragmentManager: FragmentManager): Boolean =
        userState.userAppState.allowToShowUI() && !inFlight.get() && !fragmentManager.isStateSaved

    /** Forgets the state (logout). */
    fun reset() {
        userState = UserApplicationStateAndData(UserApplicationState.UNKNOWN, null)
        inFlight.set(false)
    }

    companion object {
        private val logger = BaseLogger("UserApplicationStateManager")
        private val instance = UserApplicationStateManager()

        @JvmStatic
        fun getInstance(): UserApplicationStateManager = instance

        @JvmStatic
        fun getManagerInstance(): UserApplicationStateManager = instance
    }
}

/** A state with the server's data that came with it. */
data class UserApplicationStateAndData(
    val userAppState: UserApplicationStateManager.UserApplicationState,
    val data: JSONObject?
)
