/*
 * Sets up a login help screen with a title, one button and its own layout. It then formats the
 * explanation and two step labels, each with the same literal ${mobileTws} argument, passed as is
 * rather than as a Kotlin template. Unlike the download screen, these strings are set as plain
 * text without HTML parsing. Any label missing from the layout is skipped, since each lookup
 * result is null-checked.
 */
package sab.gt.impact.login

import android.os.Bundle
import android.view.View
import android.widget.TextView

import app.compat.AndroidResources
import sab.gt.app.R

internal class HsbcOpenAppHelpFragment : ImpactLoginHelpFragment() {

    init {
        arguments = ImpactLoginHelpFragment.createArgs(
            title = R.string.HSMC_LOGIN_HELP_OPENAPP_TITLE,
            primaryActionButton = R.string.HSBC_LOGIN_HELP_OPENAPP_BUTTON,
            content = R.layout.hsbc_login_help_openapp
        )
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        view.findViewById<TextView>(R.id.explanationTextView)?.apply {
            text = AndroidResources.getStringWithArgs(R.string.HSBC_LOGIN_HELP_OPENAPP_EXPLANATION_2_, "\${mobileTws}")
        }

        view.findViewById<TextView>(R.id.step1LabelTextView)?.apply {
            text = AndroidResources.getStringWithArgs(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_1_LABEL, "\${mobileTws}")
        }

        view.findViewById<TextView>(R.id.step2LabelTextView)?.apply {
            text = AndroidResources.getStringWithArgs(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_2_LABEL_GENERAL, "\${mobileTws}")
        }
    }
}
