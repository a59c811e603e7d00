/*
 * Builds a settings preference screen for whatever screen type a subclass reports, filling it from
 * the shared settings builder, and answers dialog requests by ID, mostly with dialogs from a
 * ConfigPreferenceLogic helper. onCreatePreferences must run before any dialog from that helper is
 * requested, because it is what assigns m_logic. When the fragment arguments set the back-press
 * flag, onViewCreated registers a callback that finishes the whole host activity.
 */
package sab.gt.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import control.Control
import sab.gt.shared.activity.config.SettingScreen
import shared.app.CertificateInfoDialog
import shared.app.ConnectionWrapper
import app.settings.ConfigPreferenceLogic

/**
 * A fragment subclass which displays base setting items.
 */
public abstract class BaseSettingFragment : BaseCommonSettingFragment() {

    /**
     * Provide callbacks for BackPressed events.
     */
    public class FinishActivityBackCallback(private val activity : FragmentActivity) : OnBackPressedCallback(true) {
        /**
         * Finish the activity when the back button is pressed.
         */
        override fun handleOnBackPressed() {
            // Ends the host activity itself rather than stepping back one screen inside it.
            activity.finish()
        }
    }


    /**
     * Assigned only in onCreatePreferences; reading it earlier throws, as the lateinit field is
     * still unset.
     */
    lateinit var m_logic : ConfigPreferenceLogic


    /**
     * Provides this Dialogs for a particular dialogID
     */
    override fun onCreateDialog(dialogID : Int, extra : Bundle?, activity : Activity): Dialog? {
        // IDs not listed here fall through to the superclass; a null result means this fragment
        // has no dialog for the ID.
        return when (dialogID) {
            41 -> {
                m_logic.expressLoginDialog
            }

            42 -> {
                m_logic.expressLoginAltDialog
            }

            43 -> {
                m_logic.expressLoginDisableDialog
            }

            132 -> {
                m_logic.createScreenshotsDialog(activity)
            }

            150 -> {
                m_logic.createAutoReconnectDialog(activity)
            }

            129 -> {
                m_logic.createSocketLineHonorDialog(activity)
            }

            220 -> {
                m_logic.createPrivacyModeDialog(activity)
            }

            70 -> {
                // Returns null when there is no transport or no peer certificate, so
                // BaseSettingsActivity.onCreateDialog falls back to its own superclass.
                val transport = Control.getInstance().connection.transport ?: return null
                val certificate =
                    (transport as ConnectionWrapper).peerCertificate
                    ?: return null

                CertificateInfoDialog(activity, null, certificate).apply {
                    setCancelable(true)
                }
            }

            else -> {
                super.onCreateDialog(dialogID, extra, activity)
            }
        }
    }


    /**
     * Builds the preference screen for this fragment's screen type.
     */
    override fun onCreatePreferences(savedInstanceState : Bundle?, rootKey : String?) {
        // A new helper is created each time the screen is built, bound to this fragment.
        m_logic = ConfigPreferenceLogic(this)

        val root = preferenceManager.createPreferenceScreen(preferenceManager.context)

        // screenType() picks which items fill the root; DisplaySettingFragment, for example,
        // passes DISPLAY.
        Control.getInstance().settingsBuilder.populatePreferences(preferenceManager.context, root, screenType())
        preferenceScreen = root
    }

    /**
     * Finish the activity when back pressed, if so requested.
     */
    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Draw no divider.
        setDivider(null)

        // Only an explicit true installs the callback; missing arguments or a missing key count as
        // false.
        if (arguments?.getBoolean(SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED) == true) {
            activity?.let {
                // Bound to viewLifecycleOwner, so the callback is removed with the view and a
                // recreated view adds a fresh one.
                it.onBackPressedDispatcher.addCallback(
                    viewLifecycleOwner,
                    FinishActivityBackCallback(it)
                )
            }
        }
    }


    /**
     * Subclasses must provide the screen type for this base setting fragment.
     */
    abstract fun screenType() : SettingScreen


    public companion object {
        /**
         * Argument key whose boolean value is read in onViewCreated.
         */
        public const val SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED : String =
            "SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED"
    }
}
