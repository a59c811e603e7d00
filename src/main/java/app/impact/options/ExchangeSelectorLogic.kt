/*
 * Wraps a tappable view that shows the current exchange and, when tapped, opens a bottom sheet
 * listing the exchanges to choose from. The owner supplies the current exchange and the list
 * through updateSelection; until it supplies a non-empty list, taps are ignored. showDialog copies
 * both into the arguments of ExchangeSelectorDialogFragment, whose adapter binds one row per
 * exchange and marks the one equal to the current exchange. Tapping a row sends a local broadcast
 * with that row's text and closes the sheet, and owners hear it through registerReceiver. The tap
 * does not change the selector's own text; only a later updateSelection call does.
 */
package app.impact.options

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.MessageUtils

class ExchangeSelectorLogic(componentRootView: View, childFragmentManager: FragmentManager) {
    /**
     * Null until updateSelection is first called; showDialog treats null and empty the same and
     * shows nothing.
     */
    private var exchanges: List<String>? = null
    private var currentExchange: String? = null
    private val fragmentManager: FragmentManager
    /**
     * Looked up on the first updateSelection call and reused after that.
     */
    private var exchangeTextView: TextView? = null
    private val rootView: View

    init {
        rootView = componentRootView
        fragmentManager = childFragmentManager
        // The whole root view is the tap target; showDialog lives in the companion, so this
        // instance is passed to it explicitly.
        rootView.setOnClickListener { showDialog(this, it) }
    }

    /**
     * The receiver gets only selection broadcasts; the chosen exchange is the string extra under
     * getSelectedExchangeKey(), and it is null if the tapped row's label had no text.
     */
    fun registerReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(rootView.context)
            .registerReceiver(receiver, IntentFilter(exchangeSelectedAction))
    }

    /**
     * Pass the same receiver instance that was given to registerReceiver.
     */
    fun unregisterReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(rootView.context).unregisterReceiver(receiver)
    }

    /**
     * Both values are only stored here; they reach a sheet at the next showDialog, so a sheet that
     * is already open keeps the list it was opened with.
     */
    fun updateSelection(curExch: String, exchangesList: List<String>) {
        exchanges = exchangesList
        currentExchange = curExch
        if (exchangeTextView == null) {
            exchangeTextView = rootView.findViewById(R.id.exchangeTextPrimary)
        }
        exchangeTextView?.text = curExch
    }

    fun setVisible(visible: Boolean) {
        // The xor is true only when the current and requested states differ; for example, an
        // already visible view with visible = true skips the call. isVisible counts INVISIBLE as
        // not visible.
        if (rootView.isVisible xor visible) {
            BaseUIUtil.setVisibleOrGone(rootView, visible)
        }
    }

    /**
     * Reads the list and current exchange only from its arguments, never from the
     * ExchangeSelectorLogic instance that opened it.
     */
    class ExchangeSelectorDialogFragment : TwsBottomSheetDialogFragment() {
        var exchangesListView: RecyclerView? = null
        override fun onCreateViewGuarded(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            return inflater.inflate(R.layout.impact_exchange_selector_bottom_sheet, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            exchangesListView = view.findViewById<RecyclerView>(R.id.exchangesList)
            exchangesListView?.run {
                // With no arguments the list falls back to empty, so the sheet shows no rows.
                val selectAbleExchanges = arguments?.getStringArrayList(exchangesListKey) ?: arrayListOf()
                val currentExchange = arguments?.getString(currentExchangeKey) ?: ""

                adapter = ExchangeAdapter(selectAbleExchanges, currentExchange)
            }
        }

        inner class ExchangeViewHolder(containerView: View) :
            RecyclerView.ViewHolder(containerView) {
            private var exchangeLabel: TextView? = null
            private var selectedIcon: ImageView? = null
            private var smartRoutingHintView: TextView? = null

            fun getExchangeLabel(): TextView? {
                return exchangeLabel
            }

            /**
             * Compares the label's current text case-insensitively with the smart routing value,
             * so the result follows whatever was last bound to the row.
             */
            val isSmartRouting: Boolean
                get() {
                    return MessageUtils.equalsIgnoreCaseSafe(exchangeLabel?.text?.toString(), getSmartRoutingValue())
                }

            /**
             * The icon is set to gone rather than invisible when the row is not selected, and
             * itemView.isSelected lets state-based drawables in the row layout react.
             */
            fun setSelectedState(selected: Boolean) {
                BaseUIUtil.setVisibleOrGone(selectedIcon, selected)
                itemView.isSelected = selected
            }

            /**
             * The hint is shown for smart-routing rows and hidden for all others, so a recycled row
             * never keeps it.
             */
            fun showSmartRoutingHint() {
                if (isSmartRouting) {
                    smartRoutingHintView?.run {
                        text = Html.fromHtml(AndroidResources.getString(R.string.IB_SMART_ROUTING_HINT))
                        isVisible = true
                    }
                } else {
                    smartRoutingHintView?.isVisible = false
                }
            }

            /**
             * The child views are looked up once per holder and reused each time the holder is
             * rebound.
             */
            init {
                containerView.setOnClickListener {
                    onRowClicked(it)
                }
                exchangeLabel = containerView.findViewById(R.id.exchange_label)
                selectedIcon = containerView.findViewById(R.id.selected)
                smartRoutingHintView = containerView.findViewById(R.id.smartRoutingHint)
            }

            /**
             * The label is read at click time, so the broadcast carries the exchange currently
             * bound to this recycled row. dismissAllowingStateLoss does not throw if the click
             * arrives after the host's state has been saved.
             */
            private fun onRowClicked(view: View) {
                val broadcastManager = LocalBroadcastManager.getInstance(view.context)
                val intent = Intent(exchangeSelectedAction)
                intent.putExtra(getSelectedExchangeKey(), exchangeLabel?.text?.toString())
                broadcastManager.sendBroadcast(intent)
                dismissAllowingStateLoss()
            }
        }

        inner class ExchangeAdapter(
            private val exchanges: List<String>,
            private val currentExchange: String
        ) :
            RecyclerView.Adapter<ExchangeViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
                return ExchangeViewHolder(layoutInflater.inflate(R.layout.impact_exchange_row, parent, false))
            }

            override fun getItemCount(): Int {
                return exchanges.size
            }

            /**
             * The label must be set before showSmartRoutingHint, which reads it; for example,
             * binding "SMART" when the current exchange is "SMART" shows both the check icon and
             * the hint.
             */
            override fun onBindViewHolder(holder: ExchangeViewHolder, position: Int) {
                val e = exchanges[position]
                holder.getExchangeLabel()?.text = e
                holder.setSelectedState(CoreUtils.stringsEqual(e, currentExchange))
                holder.showSmartRoutingHint()
            }
        }
    }

    companion object {
        private const val sheetTag = "ExchangeSelectorBottomSheet"
        private const val exchangesListKey = "ExchangesList"
        private const val currentExchangeKey = "CurrentExchange"
        private const val exchangeSelectedAction = "EXCHANGE_SELECTED_ACTION"
        private const val selectedExchangeKeyValue = "SelectedExchange"
        private const val smartRouting = "SMART"
        /**
         * The sheet is shown with the fragment manager passed to the constructor and sheetTag; a
         * null or empty exchange list makes the tap a no-op.
         */
        private fun showDialog(logic: ExchangeSelectorLogic, view: View) {
            val d = logic.exchanges
            if (d != null && d.size > 0) {
                val fragment = ExchangeSelectorDialogFragment()
                val bundle = Bundle()
                // Copied into a new ArrayList because putStringArrayList takes an ArrayList, not a
                // List.
                bundle.putStringArrayList(exchangesListKey, ArrayList(d))
                bundle.putString(currentExchangeKey, logic.currentExchange)
                fragment.arguments = bundle
                fragment.show(logic.fragmentManager, sheetTag)
            }
        }

        fun getSelectedExchangeKey(): String {
            return selectedExchangeKeyValue
        }

        fun getSmartRoutingValue(): String {
            return smartRouting
        }
    }
}
