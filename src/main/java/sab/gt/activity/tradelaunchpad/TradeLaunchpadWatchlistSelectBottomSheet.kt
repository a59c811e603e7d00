/*
 * Lists the WATCHLIST-type entries that are ScannerRecords and marks the stored selection, or the
 * first entry if nothing is stored. Tapping a row writes its resolved name to
 * UserPersistentStorage, posts REQUEST_ID on the parent fragment manager, and dismisses the sheet.
 * The quotes fragment shows this sheet through its childFragmentManager and listens for REQUEST_ID
 * there, which is how it learns to reload.
 */
package sab.gt.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import sab.gt.shared.activity.quotes.QuotePageType
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import fenlemex.ScannerRecord
import text.CoreUtils
import utils.inflate
import sab.gt.app.R

class TradeLaunchpadWatchlistSelectBottomSheet : TwsBottomSheetDialogFragment() {

    private fun init(view: View) {
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        // filterIsInstance drops any entry that is not a ScannerRecord.
        val watchlists = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST).filterIsInstance<ScannerRecord>()
        val selectedPage = UserPersistentStorage.getInstance()?.tradeLaunchpadWatchlist
        // If the list is empty, no adapter is set, so the sheet shows an empty list.
        if (watchlists.isNotEmpty()) {
            // Falls back to the first name, which also applies when storage has no instance, so
            // one row is always highlighted.
            recycler.adapter = WatchlistAdapter(watchlists, selectedPage ?: watchlists.get(0).resolveName())
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tws_trade_launchpad_watchlist_select_bottom_sheet, container, false)
        init(view)
        return view
    }

    inner class WatchlistAdapter(val watchlists: List<ScannerRecord>, val selectedPage: String) : RecyclerView.Adapter<WatchlistViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatchlistViewHolder {
            val v = parent.inflate(R.layout.tws_trade_launchpad_watchlist_item)
            return WatchlistViewHolder(v)
        }

        override fun getItemCount(): Int {
            return watchlists.size
        }

        override fun onBindViewHolder(holder: WatchlistViewHolder, position: Int) {
            val watchlist = watchlists[position]
            // Selection is matched on resolveName(), while the row displays name, so two rows with
            // equal names can still differ here.
            holder.bind(watchlist, CoreUtils.stringsEqual(watchlist.resolveName(), selectedPage))
        }
    }

    inner class WatchlistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val primaryTextColor: Int
        val selectedTextColor: Int
        val textView: TextView

        init {
            // The selected color is taken from the item view itself; unselected rows use the
            // theme's primary_text color.
            selectedTextColor = BaseUIUtil.getViewColor(itemView)
            primaryTextColor = BaseUIUtil.getThemeColor(itemView.context, R.attr.primary_text)
            textView = itemView.findViewById(R.id.text)
        }

        fun bind(watchlistData: ScannerRecord, selected: Boolean) {
            val text = watchlistData.name
            textView.text = text
            textView.setTextColor(if (selected) selectedTextColor else primaryTextColor)
            // The listener is replaced on each bind, so a recycled holder acts on its current
            // record.
            itemView.setOnClickListener {
                UserPersistentStorage.getInstance()?.setTradeLaunchpadWatchlist(watchlistData.resolveName())
                // Storage is written before the result is posted, so a listener that reads the
                // stored watchlist sees the new one.
                parentFragmentManager.setFragmentResult(REQUEST_ID, bundleOf(WATCHLIST_NAME to watchlistData.resolveName()))
                dismiss()
            }
        }
    }

    companion object {
        /**
         * Keys shared with the result listener. WATCHLIST_NAME carries the resolved name, not the
         * display name.
         */
        const val REQUEST_ID = "WATCHLIST_SELECT"
        const val WATCHLIST_NAME = "WATCHLIST_NAME"
    }
}
