/*
 * Shows a bottom sheet of service buttons. Each button records the chosen action and dismisses the
 * sheet. The dismiss handler then refreshes the host activity's navigation drawer and runs that
 * action on it. Whether each button appears, and what it says, depends on feature checks made with
 * the debug-mode flag and a platform accessor. The companion wires an outside services button to
 * open the sheet. That button is hidden once the config flag is set, which happens on every
 * dismissal, or when a logged-in user fails the lite activation check.
 */
package app.activity.navmenu

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import AlvoVik.LorvaViaActivation
import app.client.Client
import app.config.AppServices
import control.AllowedFeatures
import control.Control
import app.lorvavia.LorvaViaModel
import lorvavia.LorvaViaPlatformAccessor
import app.activity.base.BaseActivity
import sab.gt.app.R
import app.shared.persistent.AppConfig
import app.shared.ui.TwsBottomSheetDialogFragment

class LorvaViaServicesFragment : TwsBottomSheetDialogFragment() {
    /**
     * Inflates the sheet. The debit-card button and the combined direct-debit/deposit-check button
     * get a listener and are made visible only when their features are allowed; otherwise their
     * layout visibility is left as it is.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.nav_menu_services_dialog, group, false)
        if (Control.isMobileBuild()) view.findViewById<View?>(R.id.servicesImageView)?.visibility = View.GONE
        view.findViewById<View>(R.id.twoFactorButton).setOnClickListener { onAuthenticateClicked(it) }
        val isTest = LorvaViaModel.isDebugMode()
        val platformInterface = LorvaViaPlatformAccessor(AppServices.getInstance().platform())
        val debitCardsBtn = view.findViewById<View>(R.id.debitCardsButton)
        if (AllowedFeatures.isLorvaViaDebitCardAllowed(isTest, platformInterface)) {
            debitCardsBtn.setOnClickListener { onDebitCardsClicked(it) }
            debitCardsBtn.visibility = View.VISIBLE
        }
        val isDirectDebitAllowed = AllowedFeatures.isLorvaViaDirectDebitAllowed(isTest, platformInterface)
        val isDepositCheckAllowed = AllowedFeatures.isLorvaViaDepositCheckAllowed(isTest, platformInterface)
        val ddDcBtn = view.findViewById<TextView>(R.id.directDebitDepositCheckButton)
        if (isDirectDebitAllowed || isDepositCheckAllowed) {
            ddDcBtn.setOnClickListener { onDdDcClicked(it) }
            // One button serves both features. It names the single allowed one, or uses the
            // combined title when both are allowed; for example, direct debit off and deposit
            // check on gives the deposit-check title.
            if (!isDirectDebitAllowed) ddDcBtn.setText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE)
            else if (!isDepositCheckAllowed) ddDcBtn.setText(R.string.LORVAVIA_DIRECTDEBIT_TITLE)
            else ddDcBtn.setText(R.string.NAVMENU_SERVICES_TOOLS_DD_DC)
            ddDcBtn.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Runs on every dismissal, including closing the sheet without a tap, in which case action is
     * still null and only the refresh happens. Setting the flag here makes updateButtonVisibility
     * hide the outer services button afterwards.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        AppConfig.instance.setAuthKeyInNavmenu(true)
        val activity = getActivity()
        if (activity is BaseActivity<*>) {
            val drawer = activity.navigationDrawer()
            // The drawer is refreshed first and the chosen scroll runs on it afterwards. If the
            // activity is not a BaseActivity or has no drawer, the action is dropped.
            if (drawer != null) {
                drawer.refresh()
                action?.execute(drawer)
            }
        }
    }

    /**
     * Set by a button handler just before dismiss() and read only in onDismiss, so it holds the
     * last button tapped.
     */
    private var action: LorvaViaServicesFragment.Action? = null

    private fun onAuthenticateClicked(view: View?) {
        action = LorvaViaServicesFragment.Action.AUTHENTICATE
        dismiss()
    }

    private fun onDdDcClicked(view: View?) {
        action = LorvaViaServicesFragment.Action.DIRECTDEBIT_DEPOSITCHECK
        dismiss()
    }

    private fun onDebitCardsClicked(view: View?) {
        action = LorvaViaServicesFragment.Action.DEBITCARDS
        dismiss()
    }

    /**
     * Maps each sheet button to the drawer scroll it triggers; the direct-debit/deposit-check
     * choice scrolls to the transfers section.
     */
    enum class Action {
        AUTHENTICATE {
            public override fun execute(navigationDrawer: AbstractNavMenu) {
                navigationDrawer.scrollToTwoFactor()
            }
        },
        DEBITCARDS {
            public override fun execute(navigationDrawer: AbstractNavMenu) {
                navigationDrawer.scrollToDebitCards()
            }
        },
        DIRECTDEBIT_DEPOSITCHECK {
            public override fun execute(navigationDrawer: AbstractNavMenu) {
                navigationDrawer.scrollToTransfers()
            }
        };

        public abstract fun execute(navigationDrawer: AbstractNavMenu)

    }

    companion object {
        fun newInstance(): LorvaViaServicesFragment {
            val fragment = LorvaViaServicesFragment()
            return fragment
        }

        /**
         * Each click shows a new sheet instance with no fragment tag.
         */
        private fun showSheet(fragmentManager: FragmentManager, view: View?) {
            newInstance().show(fragmentManager, null)
        }

        /**
         * Attaches the click listener only while the flag is unset and a client is logged in. If
         * the lite activation check fails, no listener is set and the flag is set instead, so the
         * next updateButtonVisibility call hides the button.
         */
        fun bindServicesButton(servicesBtn: View, fragmentManager: FragmentManager) {
            if (!AppConfig.instance.getAuthKeyInNavmenu() && Client.getInstance().isLoggedIn()) {
                if (LorvaViaActivation.isAppActivatedLite2(LorvaViaModel.isDebugMode(), LorvaViaPlatformAccessor(AppServices.getInstance().platform()))) {
                    servicesBtn.setOnClickListener { showSheet(fragmentManager, it) }
                } else {
                    AppConfig.instance.setAuthKeyInNavmenu(true)
                }
            }
        }

        /**
         * Shows the button under the same two conditions bindServicesButton checks; calling this
         * after binding lets a flag set there hide the button at once.
         */
        fun updateButtonVisibility(servicesBtn: View) {
            servicesBtn.visibility = if ((!AppConfig.instance.getAuthKeyInNavmenu() && Client.getInstance().isLoggedIn())) View.VISIBLE else View.GONE
        }
    }
}
