/*
 * Keeps account details for the selected account up to date as the account changes and delivers
 * them to an AccountDetailsFragment host. onStart registers the account listener and requests
 * details for the current account, and onStop unregisters the listener. Each reply arrives through
 * modelCallback, which parses the JSON into model and hands it to the host on the UI thread.
 */
package sab.gt.impact.account.details

import account.Account
import account.AccountChangeListener
import account.TextElement
import android.app.Activity
import app.activity.base.BaseActivity
import app.command.ApiRequest
import app.shared.activity.base.BaseSubscription
import control.Control
import fix.message.ActionContext
import fix.tag.FieldTags
import org.json.JSONObject
import text.CoreUtils
import utils.MessageUtils

class AccountDetailsSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {

    private var model: AccountDetailsModel? = null
    private var account: Account? = null

    /**
     * A reply whose extracted field is empty leaves model unchanged; a non-empty field that is not
     * valid JSON makes the JSONObject constructor throw. The UI lambda reads the model field when
     * it runs, so it passes whatever model is stored at that moment.
     */
    private val modelCallback: ApiRequest = object : ApiRequest() {

        override fun failWithMessage(err: String?) {
            MessageUtils.logError("Impact request account details failed: $err")
        }

        override fun dispatch(ctx: ActionContext?) {
            val message = FieldTags.secondFactorField.extract(ctx?.parsed)
            if (CoreUtils.isNotEmpty(message)) {
                val json = JSONObject(message)
                model = AccountDetailsModel.parseJson(json)
                val host = this@AccountDetailsSubscription.host
                if (host is AccountDetailsFragment) {
                    val activity: Activity? = this@AccountDetailsSubscription.activity() as BaseActivity<*>?
                    activity?.runOnUiThread {
                        host.updateModel(model)
                    }
                }
            }
        }
    }

    private val accountListener = object : AccountChangeListener() {
        override fun onRefresh() {
            notifyAccountChanged()
        }

        // The host is told first; a request is then sent only if the selection differs from the
        // last requested account.
        override fun accountSelected(account: Account?) {
            notifyAccountChanged()
            applyAccount(account)
        }
    }

    override fun bindActivity(activity: Activity?) {
        attachActivity(activity as BaseActivity<*>?)
    }

    fun attachActivity(activity: BaseActivity<*>?) {
    }

    override fun onActivityAttached(activity: Activity?) {
        onAttachActivity(activity as BaseActivity<*>?)
    }

    fun onAttachActivity(activity: BaseActivity<*>?) {
    }

    fun getCurrentModel(): AccountDetailsModel? {
        return model
    }

    /**
     * A null account, or one equal to the last requested account, sends nothing. account is not
     * cleared in onStop, so restarting on the same account keeps the stored model without a new
     * request.
     */
    private fun applyAccount(x: Account?) {
        if (x != null && !CoreUtils.objectsEqual(x, this.account)) {
            this.account = x
            Control.getInstance().sendMessage(TextElement.createLine(x.displayName, "I"), modelCallback)
        }
    }

    private fun notifyAccountChanged() {
        val host = host
        if (host is AccountDetailsFragment) {
            runOnUi { host.onAccountChanged() }
        }
    }

    override fun onStart() {
        Control.getInstance().addAccountListener(accountListener)
        applyAccount(Control.getInstance().currentAccount)
    }

    override fun onStop() {
        Control.getInstance().removeAccountListener(accountListener)
    }
}
