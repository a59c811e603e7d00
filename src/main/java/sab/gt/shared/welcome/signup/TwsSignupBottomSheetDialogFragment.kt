/*
 * Shows a bottom sheet where the user picks a signup path, and reports the choice to the
 * TwsSignupListener set through signupListener or the static show. onViewCreated fills in a title
 * link, a footer link and two option rows. Tapping a link or the individual row calls the listener
 * and then dismisses the sheet. Tapping the second row instead opens DLG_WARNING through
 * showDialog, and onCreateDialog builds that alert. Only the alert's positive button reports
 * NonIndividual and closes the sheet. The listener is nullable, so every call uses ?. and is
 * skipped when no listener was set.
 */
package sab.gt.shared.welcome.signup

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import control.Control
import l10n.L10n
import res.ColorIds
import res.Drawables
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.ChevronView
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.signup.TwsSignupListener

class TwsSignupBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Kept only in this field, so it must be set before the user interacts with the sheet.
     */
    private var m_signupListener: TwsSignupListener? = null

    fun signupListener(listener: TwsSignupListener?) {
        m_signupListener = listener
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.sheet_tws_signup, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title and footer are set up inside ?.run, so a layout without these views skips
        // their setup.
        val title = view.findViewById<LinkTextView>(ViewIds.tvTitle)
        title?.run {
            // BufferType.SPANNABLE keeps the spans produced from the HTML string.
            setText(BaseUIUtil.htmlToSpanned(L10n.getFormattedString(StringIds.signup_title, "Contoso Brokerage")), TextView.BufferType.SPANNABLE)
            // A tap on a link in the title reports onSubmit, not a signup type, and then closes
            // the sheet.
            linkClickCallback({
                m_signupListener?.onSubmit()
                dismiss()
            }, true)
        }

        val footer = view.findViewById<LinkTextView>(ViewIds.tvFooter)
        footer?.run {
            setText(BaseUIUtil.htmlToSpanned(L10n.getString(StringIds.signup_continue_application)), TextView.BufferType.SPANNABLE)
            linkClickCallback({
                // The footer link reports ContinueApplication and then closes the sheet.
                m_signupListener?.onSignupTypeChosen(LinksUtils.TwsSignupType.ContinueApplication)
                dismiss()
            }, true)
        }

        // Both option rows use the same child ids (tvOption, ivIcon). Each lookup is scoped to its
        // own row view, so the two rows do not clash.
        val individualOptionView = view.findViewById<View>(ViewIds.vgIndividual)
        individualOptionView.background =
            AppCompatResources.getDrawable(individualOptionView.context, Drawables.signup_option_individual_bg)
        individualOptionView.findViewById<TextView>(ViewIds.tvOption).setText(
            L10n.getString(StringIds.signup_individual)
        )
        // This row uses a single theme colour, while the second row uses a colour state list for
        // its text.
        individualOptionView.findViewById<TextView>(ViewIds.tvOption).setTextColor(
            BaseUIUtil.getThemeColor(
                individualOptionView.context, ColorIds.signup_option_text
            )
        )
        individualOptionView.findViewById<ImageView>(ViewIds.ivIcon).setImageDrawable(
            AppCompatResources.getDrawable(individualOptionView.context, Drawables.signup_option_individual_icon)
        )
        // This choice takes effect at once, with no confirmation step.
        individualOptionView.setOnClickListener {
            m_signupListener?.onSignupTypeChosen(LinksUtils.TwsSignupType.Individual)
            dismiss()
        }

        val continueOptionView = view.findViewById<View>(ViewIds.vgContinue)
        continueOptionView.background =
            AppCompatResources.getDrawable(continueOptionView.context, Drawables.signup_option_non_individual_bg)
        continueOptionView.findViewById<TextView>(ViewIds.tvOption).setText(
            L10n.getString(StringIds.signup_non_individual)
        )
        continueOptionView.findViewById<TextView>(ViewIds.tvOption).setTextColor(
            BaseUIUtil.getThemeColorStateList(
                continueOptionView.context, ColorIds.signup_option_secondary_text
            )
        )
        continueOptionView.findViewById<ImageView>(ViewIds.ivIcon).setImageDrawable(
            AppCompatResources.getDrawable(continueOptionView.context, Drawables.signup_option_non_individual_icon)
        )
        continueOptionView.findViewById<ChevronView>(ViewIds.ivChevron).setColor(
            BaseUIUtil.getThemeColor(
                continueOptionView.context, ColorIds.signup_option_secondary_text
            )
        )
        // The divider is hidden only in the second row.
        BaseUIUtil.setVisibleOrGone(continueOptionView.findViewById<View>(ViewIds.divider), false)
        continueOptionView.setOnClickListener {
            // This row does not report a choice directly; the choice is made only from the warning
            // dialog's positive button.
            showDialog(DLG_WARNING)
        }
    }

    /**
     * Returns null for any id other than DLG_WARNING. The negative button closes only the alert
     * and leaves the sheet open.
     */
    fun onCreateDialog(dialogId: Int): Dialog? {
        return when (dialogId) {
            DLG_WARNING -> {
                BaseUIUtil.newAlertDialogBuilder(activity)
                    .setTitle(StringIds.signup_warning_title)
                    .setMessage(L10n.getFormattedString(StringIds.signup_warning_message, Control.getAppName()))
                    .setPositiveButton(L10n.getString(StringIds.signup_warning_positive)) { _, _ ->
                        m_signupListener?.onSignupTypeChosen(LinksUtils.TwsSignupType.NonIndividual)
                        // The listener is notified before the sheet is dismissed.
                        resetWarningState()
                    }
                    .setNegativeButton(L10n.getString(StringIds.signup_warning_negative)) { _, _ -> }
                    .create()
            }
            else -> null
        }
    }

    private fun resetWarningState() {
        this.dismiss()
    }

    companion object {
        /**
         * The same constant is passed to showDialog and matched in onCreateDialog.
         */
        const val DLG_WARNING = 213

        @JvmStatic
        fun show( activity: FragmentActivity,listener: TwsSignupListener?) {
            val sheet = TwsSignupBottomSheetDialogFragment()
            // The listener is attached before the fragment transaction, so it is already present
            // when the views are created.
            sheet.signupListener(listener)
            sheet.show(activity.supportFragmentManager, TAG)
        }

         /**
          * Used as the fragment manager tag for the sheet.
          */
         const val TAG = "TwsSignupBottomSheetDialogFragment"
    }
}
