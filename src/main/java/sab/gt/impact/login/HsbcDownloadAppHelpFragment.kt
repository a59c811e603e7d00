/*
 * Sets up a login help screen with download and demo buttons over its own layout, then fills the
 * explanation text with markup parsed as HTML.
 */
package sab.gt.impact.login

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import app.compat.AndroidResources
import sab.gt.app.R

internal class HsbcDownloadAppHelpFragment : ImpactLoginHelpFragment() {

    init {
        arguments = ImpactLoginHelpFragment.createArgs(
            title = 0,
            primaryActionButton = R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DOWNLOAD_BUTTON_,
            secondaryActionButton = 0,
            tertiaryActionButton = R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DEMO_BUTTON_,
            content = R.layout.hsbc_login_help_downloadapp
        )
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        view.findViewById<TextView>(R.id.explanationTextView)?.apply {
            // The escaped dollar passes the literal text ${mobileTws} as the format argument
            // rather than a Kotlin string template, and a missing TextView just skips this step.
            text = Html.fromHtml(AndroidResources.getStringWithArgs(R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_EXPLANATION_4, "\${mobileTws}"),
                Html.FROM_HTML_MODE_COMPACT)
        }
    }
}
