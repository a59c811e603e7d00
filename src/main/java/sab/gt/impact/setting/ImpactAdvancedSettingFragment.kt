/*
 * Builds the advanced settings screen. The preferences come from an XML resource. The view adds
 * read-only rows for storage text, the last farm, the disclaimer and the app version, plus a
 * diagnostics report button. Toggling the extended-log switch closes all AsyncLogger outputs
 * before the change is accepted.
 */
package sab.gt.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.user.StorageTextBinder
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.log.Uploader
import app.shared.persistent.AppConfig
import app.shared.util.AccessibilityUtils
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import utils.AsyncLogger

class ImpactAdvancedSettingFragment : BaseImpactSettingFragment() {

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        // Runs before the XML is added, so m_logic is already set.
        super.onCreatePreferences(bundle, s)
        addPreferencesFromResource(R.xml.impact_setting_advanced)

        // Null when the XML has no EXTENDED_LOG key, and then no listener is attached.
        val pref = findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")
        val listener =
            Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
                AsyncLogger.getInstance().closeAll()
                // Returning true lets the switch store its new value; the logger is closed
                // whichever way it is toggled.
                true
            }
        if (pref != null) {
            pref.onPreferenceChangeListener = listener
        }
    }

    override fun layoutResId(): Int {
        return R.layout.impact_advanced_setting_fragment
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val versionView = view.findViewById<TextView>(R.id.server_version)
        // StorageTextBinder sets this view's text, not AppConfig.
        StorageTextBinder.bindStorageText(versionView)

        val lastRunView = view.findViewById<TextView>(R.id.last_farm)
        lastRunView.text = AppConfig.instance.lastFarm

        val appName: CharSequence = OrderPolicy.getCompanyDisclaimer()
        val impactByTextView = view.findViewById<TextView>(R.id.impact_by)
        impactByTextView.text = appName

        val versionNameView = view.findViewById<TextView>(R.id.app_version)
        versionNameView.text =
            AndroidResources.getFormattedString(
                R.string.IMPACT_APP_VERSION,
                AppConfig.instance.version + BaseUIUtil.getEmptyString()
            )

        val uploadDiagnostics = view.findViewById<View>(R.id.upload_diagnostics)
        AccessibilityUtils.postButtonDelegate(uploadDiagnostics)
        val reportProblem = AndroidResources.getString(R.string.REPORT_PROBLEM)
        val description =
            AndroidResources.getString(R.string.IMPACT_UPLOAD_DIAGNOSTICS_DESCRIPTION)
        // Screen readers announce the caption and the description as one label, with a newline
        // between them.
        uploadDiagnostics.setContentDescription("$reportProblem\n$description")
        (uploadDiagnostics.findViewById<View>(R.id.iconImageView) as ImageView)
            .setImageResource(R.drawable.ic_impact_bug)
        (uploadDiagnostics.findViewById<View>(R.id.captionTextView) as TextView)
            .setText(reportProblem)
        (uploadDiagnostics.findViewById<View>(R.id.detailsTextView) as TextView)
            .setText(description)
        // Click handling for the row goes to Uploader with the hosting activity; requireActivity
        // throws if the fragment is not attached.
        Uploader.setReportClickListener(uploadDiagnostics, requireActivity(), false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ImpactAdvancedSettingFragment {
            return ImpactAdvancedSettingFragment()
        }
    }
}
