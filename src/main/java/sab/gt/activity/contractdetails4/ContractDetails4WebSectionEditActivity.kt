/*
 * Lets the user reorder the web-app widgets of one tab and show or hide them, then stores the
 * result. fillAdapter builds the rows in one of two ways: on a fresh start from stored visibility
 * plus the tab's known widgets, or else from the original and selected column arrays it is given.
 * RowAdapter then shows each row with a checkbox. onSaveAndExit writes "tag:0|1" entries joined by
 * commas through setWebSection and broadcasts SECTIONS_EDITOR_CLOSED with the tab id. m_tabId is
 * set in fillAdapter and read by loadAllItems and onSaveAndExit, so fillAdapter must run first.
 */
package sab.gt.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.galmeria.NavigateAwayListener
import sab.gt.activity.quotes.edit.BasePageEditActivity2
import sab.gt.activity.quotes.edit.QuoteEditAdapter
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.table.Checkable2
import webdriver.WebAppWidgetDescriptor

/**
 * Edit activity for web-app sections of a ContractDetails4 tab.
 *
 * Urutan dan status `[rowChecked]` disimpan via `setWebSection`,
 * lalu broadcast `SECTIONS_EDITOR_CLOSED` dikirim ke host.
 */
class ContractDetails4WebSectionEditActivity : BasePageEditActivity2<ContractRow>(), NavigateAwayListener,
  ConfigMenuProvider {

  private var m_tabId: String? = null
  private var m_adapter: RowAdapter? = null

  override fun contentRes(): Int = R.layout.quote_page_edit

  override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back

  /**
   * The title resource id is 0 when the intent lacks the extra.
   */
  override fun titleResId(): Int = intent.getIntExtra("sab.gt.activity.title", 0)

  override fun supportsTheming(): Boolean = true

  override fun adapter(): QuoteEditAdapter? = m_adapter

  override fun itemMoveCallback(): QuoteEditTouchCallback = QuoteEditTouchCallback(adapter())

  override fun fillAdapter(savedInstanceState: Bundle?, titleKey: String?, origCols: Array<out String>?, selCols: BooleanArray?) {
    m_tabId = intent.getStringExtra("sab.gt.contractdetails4.tabId")
    // The editor cannot work without a tab id, so a missing extra throws here.
    val tabId = m_tabId ?: throw IllegalArgumentException("TAB_ID cannot be null")

    val results = ArrayList<ContractRow>()

    // With no column arrays, rows come from loadAllItems, and their tag order is recorded as the
    // original order.
    if (origCols == null) {
      val allItems = loadAllItems()
      val originalOrder = ArrayList<String>()
      for ((desc, isChecked) in allItems) {
        // makeRow takes an "unchecked" flag, so a stored visible widget (true) becomes a row with
        // isUnchecked false.
        results.add(makeRow(desc, !isChecked))
        originalOrder.add(desc.tag)
      }
      this.originalOrder(originalOrder.toTypedArray())
    } else {
      val currentWidgets = WebAppWidgetDescriptor.getWidgets(tabId) ?: ArrayList()
      val widgetMap = HashMap<String, WebAppWidgetDescriptor>()
      for (widget in currentWidgets) widgetMap[widget.tag] = widget
      // Tags that no longer belong to the tab are skipped. selCols must be non-null and
      // index-aligned with origCols. Example: origCols ["a","b"], selCols [true,false], and only
      // widget "b" existing gives one row, b, marked unchecked.
      origCols.indices.forEach { i ->
        val desc = widgetMap[origCols[i]] ?: return@forEach
        results.add(makeRow(desc, !selCols!![i]))
      }
    }

    m_adapter = RowAdapter(results, this)
  }

  override fun needSaveConfirmation(): Boolean = false

  override fun configItemsPresent(): Boolean = allowFeedback()

  override fun dismissPageConfigurationDialog() = super<BasePageEditActivity2>.dismissPageConfigurationDialog()

  private fun makeRow(site: WebAppWidgetDescriptor, unchecked: Boolean): ContractRow =
    ContractRow(site.caption, site.tag, unchecked)

  override fun onSaveAndExit(intent: Intent) {
    val adapter = m_adapter
    // Rows keep the adapter's current drag order. Without an adapter the list is empty and an
    // empty string is saved.
    val allRows: List<ContractRow> = adapter?.getRows()?.filterIsInstance<ContractRow>() ?: emptyList()
    // Example: news checked and weather unchecked give "news:1,weather:0".
    val csvValue = allRows.joinToString(separator = ",", transform = ContractRow::toStorageKey)

    // Without a tab id nothing is stored or broadcast, but the activity still finishes.
    m_tabId?.let { tabId ->
      UserPersistentStorage.getInstance()?.setWebSection(tabId, csvValue)
      // Beri tahu host bahwa editor sudah ditutup.
      LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("SECTIONS_EDITOR_CLOSED").apply {
        putExtra("sab.gt.contractdetails4.tabId", tabId)
      })
    }
    finish()
  }

  override fun navigateAway(onCompletion: Runnable?) {
    // Nothing needs confirming, so leaving continues at once.
    onCompletion?.run()
  }

  /**
   * Build list lengkap: urutan tersimpan dulu, lalu widget sisanya
   * (unchecked) di belakang.
   */
  fun loadAllItems(): List<Pair<WebAppWidgetDescriptor, Boolean>> {
    val tabId = m_tabId ?: return emptyList()

    val widgetMap = HashMap<String, WebAppWidgetDescriptor>()
    (WebAppWidgetDescriptor.getWidgets(tabId) ?: ArrayList()).forEach { widgetMap[it.tag] = it }
    if (widgetMap.isEmpty()) return emptyList()

    val visibility = ContractDetailsSectionUtils.loadTabVisibility(tabId)

    val result = ArrayList<Pair<WebAppWidgetDescriptor, Boolean>>()
    // Stored order comes first. Stored tags that match no current widget are dropped.
    for ((tag, isChecked) in visibility) {
      widgetMap[tag]?.let { result.add(it to isChecked) }
    }
    for ((tag, desc) in widgetMap) {
      // Widgets without a stored entry are appended unchecked, in HashMap iteration order, which
      // has no defined sequence.
      if (result.none { it.first.tag == tag }) {
        result.add(desc to false)
      }
    }
    return result
  }

  class RowAdapter(rows: ArrayList<ContractRow>, listener: QuoteEditAdapter.AdapterListener) :
    QuoteEditAdapter(rows, listener) {

    /**
     * Swiping leaves the row in place.
     */
    override fun onRowSwiped(position: Int, holder: QuoteEditViewHolder) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteEditViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
      return RowViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      bindRow(holder as QuoteEditViewHolder, position)
    }

    fun bindRow(holder: QuoteEditViewHolder, position: Int) {
      holder.bind(getRowAt(position) as ContractRow)
    }

    inner class RowViewHolder(view: View, listener: QuoteEditAdapter.AdapterListener) :
      QuoteEditAdapter.QuoteEditViewHolder(view, listener) {

      val rowText: TextView = view.findViewById(R.id.row_text)
      val checkBox: CheckBox = view.findViewById(R.id.check_id)

      override fun bind(item: Checkable2) {
        bindRowItem(item as ContractRow)
      }

      override fun onRowClicked(item: Checkable2) {
        toggleCheck(item as ContractRow)
      }

      fun bindRowItem(rowItem: ContractRow) {
        super.bind(rowItem)
        rowText.text = rowItem.caption
        if (rowItem.showCheckBox()) checkBox.isChecked = !rowItem.isChecked
        // showCheckBox is true for every ContractRow, so the box is always visible.
        checkBox.visibility = if (rowItem.showCheckBox()) View.VISIBLE else View.GONE
      }

      fun toggleCheck(rowItem: ContractRow) {
        super.onRowClicked(rowItem)
        // The box view is flipped in place instead of rebinding the row.
        checkBox.isChecked = !checkBox.isChecked
      }
    }
  }

  override fun loggerName(): String = "ContractDetails4WebSectionEditActivity"
}
