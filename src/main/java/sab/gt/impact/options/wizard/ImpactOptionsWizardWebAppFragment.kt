/*
 * Fragment that hosts the options wizard web app of type IServer. Its subscription is built from
 * the fragment arguments, which TortaRexWebAppActivity copies from its intent extras. Dialog 196
 * is a confirm dialog, and its action sends a message built from the bundle's
 * WEB_APP_BACK_ACTION_JSON string to the web app. onCreateDialog builds that dialog and
 * onPrepareDialog binds the action again on a later show, so both must check the same id and key.
 */
package sab.gt.impact.options.wizard

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import confirmdialog.ConfirmDialogInfo
import optionswizard.ImpactOptionsWizardSubscription
import app.activity.webdriver.WebDrivenFragment
import app.shared.activity.base.BaseSubscription
import webdriver.WebAppType

class ImpactOptionsWizardWebAppFragment : WebDrivenFragment<ImpactOptionsWizardSubscription>() {
    override fun webappType(): WebAppType = WebAppType.IServer
    override fun loggerName(): String = "ImpactOptionsWizardWebAppFragment"


    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        // Keeps this fragment instance across configuration changes instead of recreating it, so
        // it is not rebuilt along with the activity.
        retainInstance = true
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactOptionsWizardSubscription {
        return ImpactOptionsWizardSubscription(key).apply {
            // Missing extras yield null values here, while requireArguments throws if no arguments
            // were set at all.
            // The record id is the conidExchange (looked up by conid); the strategy is the leg sec
            // type the web app gets as "legSecType".
            setRecordId(requireArguments().getString("sab.gt.activity.conidExchange"))
            setStrategy(requireArguments().getString("sab.gt.optionswizard.leg_sec_type"))
            setSymbol(requireArguments().getString("sab.gt.optionswizard.symbol"))
        }
    }

    override fun onCreateDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? {
        if (dialogId == 196) {
            val backActionJson = bundle?.getString("WEB_APP_BACK_ACTION_JSON")
            return ConfirmDialogInfo.createDialog(activity, Runnable {
                // If there is no subscription when the user confirms, the click sends nothing.
                subscription?.sendToWebApp(ConfirmDialogInfo.getMessage(backActionJson))
            }, backActionJson)
        }
        return super.onCreateDialog(dialogId, bundle, activity)
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        if (dialogId == 196) {
            val backActionJson = bundle?.getString("WEB_APP_BACK_ACTION_JSON")
            // The cast relies on dialog 196 being the AlertDialog from onCreateDialog. The bundle
            // is read again because this show may carry a different back action than the one used
            // at creation.
            return ConfirmDialogInfo.applyToDialog(dialog as AlertDialog, Runnable {
                subscription?.sendToWebApp(ConfirmDialogInfo.getMessage(backActionJson))
            }, backActionJson)
        }
        return super.onPrepareDialog(dialogId, dialog, bundle)
    }
}
