/*
 * A bottom sheet shown after a login error that offers up to two HTML links. One resets the
 * password and is hidden in Impact-only builds. The other continues a sign-up application and is
 * shown only when demo registration is blocked. Each link handler runs its action and then cancels
 * the dialog. The handlers live in the companion and take the dialog as a parameter, reaching the
 * host activity through its private field.
 */
package sab.gt.activity.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import control.AllowedFeatures
import sab.gt.activity.image.WelcomeController
import sab.gt.app.R
import app.shared.activity.login.DemoLoginPanel
import shared.app.BaseClient
import app.shared.persistent.SharedPersistentStorage
import app.shared.ui.WrappingBottomSheetDialog
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils

class LoginErrorBottomSheetDialog(private val activity: Activity) : WrappingBottomSheetDialog(activity) {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_error_bottom_sheet_dialog)

        val resetPasswordTextView = findViewById<LinkTextView>(R.id.resetPasswordTextView)!!
        // The string resource holds HTML, so it is converted to spanned text and set as SPANNABLE
        // so the link can be clicked.
        if(! AllowedFeatures.isImpactOnly()) {
            resetPasswordTextView.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.LOGIN_ERROR_BS_MSG_RESET_PASSWORD)),
                    TextView.BufferType.SPANNABLE)
            resetPasswordTextView.linkClickCallback(
                    { onResetPasswordLinkClicked(this) },true)
        } else {
            resetPasswordTextView.visibility=View.GONE
        }

        val continueApplicationTextView = findViewById<LinkTextView>(R.id.continueApplicationTextView)!!
        // This is shown only when demo registration is blocked and stays GONE otherwise.
        if (DemoLoginPanel.isDemoRegisterBlocked()) {
            continueApplicationTextView.visibility = View.VISIBLE
            continueApplicationTextView.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.LOGIN_ERROR_BS_MSG_CONTINUE_APPLICATION)),
                    TextView.BufferType.SPANNABLE)
            continueApplicationTextView.linkClickCallback(
                    { onContinueApplicationLinkClicked(this) }, true)
        } else {
            continueApplicationTextView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The URL comes from persistent storage. If it is null or empty, no login call is made,
         * but the dialog is still cancelled.
         */
        private fun onResetPasswordLinkClicked(dialog: LoginErrorBottomSheetDialog) {
            val url = SharedPersistentStorage.getInstance().miscUrlsPayload
            if (!url.isNullOrEmpty()) {
                BaseClient.getInstance().loginWithFlag(url, false)
            }
            dialog.cancel()
        }

        /**
         * This starts sign-up in continue-application mode from the host activity before closing
         * the sheet.
         */
        private fun onContinueApplicationLinkClicked(dialog: LoginErrorBottomSheetDialog) {
            WelcomeController.startSignUpFlow(dialog.activity, LinksUtils.TwsSignupType.ContinueApplication)
            dialog.cancel()
        }
    }
}
