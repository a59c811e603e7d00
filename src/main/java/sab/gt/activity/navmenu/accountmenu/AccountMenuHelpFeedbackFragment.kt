/*
 * Builds the help-and-feedback sub-screen of the account menu. It shows a "Help" category filled
 * from the subscription's links, then a "Feedback" category whose entries depend on
 * allowFeedback(), FeedbackUtil.isFeedbackEnabled() and build checks. The base class calls
 * addPreferencesImpl and then setClickListeners on every rebuild, so the keys given to PrefHolder
 * here must match the keys setClickListeners looks up. A preference that was not added is skipped
 * because findPreference returns null. onViewCreated separately shows or hides a layout component
 * that opens the rating screen.
 */
package sab.gt.activity.navmenu.accountmenu

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import api.LinkType
import app.client.Client
import app.compat.AndroidResources
import control.Control
import app.intro.FeedbackUtil
import java.util.ArrayList
import app.activity.base.BaseActivity
import app.activity.navmenu.ContactLinksFilter
import sab.gt.activity.rating.RatingActivity
import sab.gt.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingsBuilder
import shared.app.BaseClient
import app.shared.persistent.UserPersistentStorage
import app.shared.util.BaseUIUtil

class AccountMenuHelpFeedbackFragment :
    AccountMenuSubFragment() {
    override fun layoutResId() = R.layout.account_menu_help_feedback_fragment

    override fun helper() = ContactLinksFilter()

    /**
     * On mobile builds, links are requested under the fixed "private_label" type instead of the
     * aboutNew code; the base class passes this value into the subscription it creates.
     */
    override fun linksType() = if (Control.isMobileBuild()) "private_label" else LinkType.aboutNew.code

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val enjoyingTheAppComponent = view.findViewById<View>(R.id.enjoying_the_app_component)

        // The rating component uses the same feedback flag as the beta-tester entry, and GONE
        // keeps it from taking any layout space when the flag is off.
        if (FeedbackUtil.isFeedbackEnabled()) {
            enjoyingTheAppComponent.visibility = View.VISIBLE
            enjoyingTheAppComponent.setOnClickListener {
                activity?.startActivity(BaseUIUtil.createIntent(context, RatingActivity::class.java))
            }
        } else {
            enjoyingTheAppComponent.visibility = View.GONE
        }
    }

    override fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
        // Links are collected first so the Help category header is added only when at least one
        // link item exists.
        val helpChildren = ArrayList<SettingsBuilder.PrefHolder>().apply {
            addItemsFromLinks(this)
        }
        if (helpChildren.isNotEmpty()) {
            prefList.add(
                SettingsBuilder.PrefHolder(
                    "",
                    AndroidResources.getString(R.string.HELP),
                    null,
                    null,
                    R.layout.settings_category,
                    SettingsBuilder.SettingType.CATEGORY
                ).apply { setChildren(helpChildren) }
            )
        }
        // Both flags are read once, so the category check and each child check see the same
        // values. For example, allowFeedback false with feedback enabled on a build where
        // isAmazonBuild() is false gives a Feedback category holding only BETA_TESTER.
        val allowFeedback = allowFeedback()
        val isFeedBackEnabled = FeedbackUtil.isFeedbackEnabled()
        // Feedback block
        if (allowFeedback || isFeedBackEnabled) {
            val feedbackChildren = ArrayList<SettingsBuilder.PrefHolder>()
            if (allowFeedback) {
                feedbackChildren.add(
                    SettingsBuilder.PrefHolder(
                        "SEND_FEEDBACK",
                        AndroidResources.getString(R.string.SEND_FEEDBACK),
                        R.drawable.ic_feedback,
                        SettingsBuilder.SettingType.TINTED
                    )
                )
            }
            // The beta-tester entry needs the feedback flag, and it is left out on builds where
            // BaseUIUtil.isAmazonBuild() returns true.
            if (isFeedBackEnabled && !BaseUIUtil.isAmazonBuild()) {
                feedbackChildren.add(
                    SettingsBuilder.PrefHolder(
                        "BETA_TESTER",
                        AndroidResources.getString(R.string.BETA_TESTER),
                        R.drawable.ic_beta,
                        SettingsBuilder.SettingType.TINTED
                    )
                )
            }
            // Feature requests need allowFeedback and a client that does not block them, so this
            // entry can be absent while SEND_FEEDBACK stays.
            if (allowFeedback && !BaseClient.getInstance().isFeatureRequestBlocked()) {
                feedbackChildren.add(
                    SettingsBuilder.PrefHolder(
                        "REQUEST_A_FEATURE",
                        AndroidResources.getString(R.string.REQUEST_A_FEATURE),
                        R.drawable.ic_feature_request,
                        SettingsBuilder.SettingType.TINTED
                    )
                )
            }
            prefList.add(
                SettingsBuilder.PrefHolder(
                    "",
                    AndroidResources.getString(R.string.FEEDBACK),
                    null,
                    null,
                    R.layout.settings_category,
                    SettingsBuilder.SettingType.CATEGORY
                ).apply { setChildren(feedbackChildren) }
            )
        }
    }

    override fun setClickListeners() {
        // Link entries get their listeners from the base class first; the three fixed keys below
        // are wired separately and only if present.
        setClicksFromLinks()
        // FEEDBACK ====================================================================================================
        findPreference<Preference>("SEND_FEEDBACK")?.setOnPreferenceClickListener {
            // Each handler disables its preference for the length of the synchronous work and
            // re-enables it afterwards; returning true marks the click as handled.
            it.isEnabled = false
            // The storage instance is accessed with a safe call, so a null instance only skips
            // recording that the tooltip was shown.
            val settings = UserPersistentStorage.getInstance()
            settings?.setFeedBackTooltipShown(true)
            // The hosting activity is cast to BaseActivity to reach its feedback logic, which
            // receives the string "Navigation Menu".
            activity?.let {
                (it as BaseActivity<*>).getOrCreateFeedbackLogic().showFeedback(
                    "Navigation Menu"
                )
            }
            it.isEnabled = true
            true
        }
        findPreference<Preference>("BETA_TESTER")?.setOnPreferenceClickListener {
            it.isEnabled = false
            // The testing page is opened through the client, and then a "BETA" feedback action is
            // logged.
            Client.getInstance().openUrl("https://play.google.com/apps/testing/sab.gt.app", false)
            FeedbackUtil.logFeedbackAction("BETA")
            it.isEnabled = true
            true
        }
        findPreference<Preference>("REQUEST_A_FEATURE")?.setOnPreferenceClickListener {
            it.isEnabled = false
            activity?.let {
                // Inside this let, "it" is the activity, which both builds the start intent and
                // starts it.
                it.startActivity(UserVoiceActivity.prepareStartIntent(it))
            }
            it.isEnabled = true
            true
        }
    }
}
