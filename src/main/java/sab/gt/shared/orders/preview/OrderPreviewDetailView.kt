/*
 * Shows a read-only summary of an order preview: the account, order type, limit and stop prices
 * and time in force, plus either a server-supplied summary list or three fixed amount, commission
 * and total fields. Construction inflates the layout and caches the child views, so the bind
 * methods can run at any time afterward. bindSubscription and bindDetailedSubscription read order
 * data, rules and the preview response from an OrderEntryPresenter and pass them to bindOrder and
 * updatePreview. The detailed variant takes the header label from the response status text; the
 * plain one builds it from the confirmation and also shows or hides the directed exchange line.
 */
package sab.gt.shared.orders.preview

import account.AllocationDataHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import impact.state.OrderPreviewRequest
import orders.OrderRulesResponse
import orders.OrderTypeToken
import orders.TimeInForce
import orderentry.OrderEntryPresenter
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import app.shared.activity.orders.OrderDataParcelable
import app.shared.activity.orders.OrderPreviewPanel
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.CommonUtils2
import utils.MessageUtils

class OrderPreviewDetailView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

  /**
   * Each of these is assigned by initViews during construction, so it is set before any bind
   * method reads it.
   */
  lateinit var m_orderDetailsLabel : TextView; lateinit var m_accountValue : TextView; lateinit var m_orderTypeValue : TextView
  lateinit var m_limitPriceLabel : TextView; lateinit var m_limitPriceValue : TextView; lateinit var m_stopPriceLabel : TextView
  lateinit var m_stopPriceValue : TextView; lateinit var m_tifValue : TextView; lateinit var m_jsonPreviewPanel : RecyclerView
  lateinit var m_traditionalPreviewPanel : View; lateinit var m_amountValue : TextView; lateinit var m_commissionLabel : TextView
  lateinit var m_commissionValue : TextView; lateinit var m_totalValue : TextView; lateinit var m_directedExchangePanel : View
  lateinit var m_directedExchangeText : TextView

  init {
    initViews()
  }

  private fun initViews() {
    // Inflation has to come first, because the findViewById calls below look up ids inside the
    // inflated layout.
    CommonUtils2.inflate(this, LayoutIds.order_preview_detail_view, true)
    m_orderDetailsLabel = findViewById(ViewIds.order_details_label); m_accountValue = findViewById(ViewIds.account_value); m_orderTypeValue = findViewById(ViewIds.order_type_value)
    m_limitPriceLabel = findViewById(ViewIds.limit_price_label); m_limitPriceValue = findViewById(ViewIds.limit_price_value); m_stopPriceLabel = findViewById(ViewIds.stop_price_label)
    m_stopPriceValue = findViewById(ViewIds.stop_price_value); m_tifValue = findViewById(ViewIds.tif_value); m_jsonPreviewPanel = findViewById(ViewIds.json_preview_panel)
    m_traditionalPreviewPanel = findViewById(ViewIds.traditional_preview_panel); m_amountValue = findViewById(ViewIds.amount_value); m_commissionLabel = findViewById(ViewIds.commission_label)
    m_commissionValue = findViewById(ViewIds.commission_value); m_totalValue = findViewById(ViewIds.total_value); m_directedExchangePanel = findViewById(ViewIds.directed_exchange_panel)
    m_directedExchangeText = findViewById(ViewIds.directed_exchange_text)
  }

  /**
   * A null order resets only the account, order type and TIF fields to a dash; the limit and stop
   * price rows keep whatever they showed last.
   */
  fun bindOrder(order : OrderDataParcelable?, rules : OrderRulesResponse?) {
    if (order != null) {
      var account = AllocationDataHolder.findAccountByIdOrName(order.accountId())
      // An id-or-name lookup is tried first and a name-only lookup second; if both find nothing,
      // the raw account id is shown instead.
      if (account == null) account = AllocationDataHolder.findAccountByName(order.accountId())
      m_accountValue.text = if (account != null) account.displayName() else order.accountId()
      // The parsed order type decides whether the limit and stop price rows below are visible.
      val orderType = OrderTypeToken.fromKey(order.orderTypeKey())
      m_orderTypeValue.text = orderType.label
      updateLimitPrice(order, orderType)
      updateStopPrice(order, orderType)
      updateTifValue(order)
    } else {
      m_accountValue.text = "-"
      m_orderTypeValue.text = "-"
      m_tifValue.text = "-"
    }
  }

  fun bindSubscription(subscription : OrderEntryPresenter) {
    setAnimated(false)
    bindOrder(subscription.orderData, subscription.orderRules)
    // The label is replaced only when a confirmation exists, and otherwise keeps its previous
    // text.
    subscription.confirmation?.let { m_orderDetailsLabel.text = it.buildLabel(subscription.orderRules, subscription.record, context) }
    updatePreview(subscription.previewResponse, subscription.isOrderAllowed)
    // When there is no record, the directed exchange panel keeps its current visibility.
    subscription.record?.let {
      if (CoreUtils.isNotEmpty(it.directedExchange())) {
        m_directedExchangePanel.visibility = View.VISIBLE
        m_directedExchangeText.text = AndroidResources.getFormattedString(StringIds2.directed_exchange_format, BaseUIUtil.appendSuffix(it.directedExchange(), it.hasSecondaryFlag()))
      } else m_directedExchangePanel.visibility = View.GONE
    }
  }

  fun updatePreview(response : OrderPreviewRequest.OrderPreviewResponse?, isOrderAllowed : Boolean?) {
    // A null isOrderAllowed is treated the same as false and selects the default commission label.
    m_commissionLabel.text = AndroidResources.getString(if (isOrderAllowed == true) StringIds2.commission_label_allowed else StringIds2.commission_label_default)
    val summary = response?.orderSummary
    // A non-null order summary takes priority and is shown in the list panel; otherwise the fixed
    // amount, commission and total rows are shown.
    if (summary != null) {
      m_traditionalPreviewPanel.visibility = View.GONE; m_jsonPreviewPanel.visibility = View.VISIBLE
      m_jsonPreviewPanel.adapter = OrderPreviewPanel.InfoRowAdapter(m_jsonPreviewPanel.context, summary)
    } else {
      m_jsonPreviewPanel.visibility = View.GONE; m_traditionalPreviewPanel.visibility = View.VISIBLE
      response?.getNotices().let {
        // The notices are read only when there are exactly three, in the order amount, commission,
        // total; any other count leaves the previous texts in place.
        if (it != null && it.size == 3) {
          val amount = it[0] as String?
          val commission = it[1] as String?
          val total = it[2] as String?
          m_amountValue.text = amount; m_commissionValue.text = commission; m_totalValue.text = total
        }
      }
    }
  }

  /** Shows the limit price only when the order type uses it and a usable price is set. */
  fun updateLimitPrice(order : OrderDataParcelable, orderType : OrderTypeToken) {
    val price = order.limitPrice()
    val isShowing = orderType.isSecondaryType && CoreUtils.isNotEmpty(price) && !MessageUtils.isNullOrZeroOrMax(price!!.toDoubleOrNull())
    // The text is cleared when the row is hidden, so an earlier price does not stay in the view.
    m_limitPriceValue.text = if (isShowing) price else ""
    BaseUIUtil.setVisibleAll(isShowing, m_limitPriceValue, m_limitPriceLabel)
  }

  /** Shows the stop price only when the order type uses it and a usable price is set. */
  fun updateStopPrice(order : OrderDataParcelable, orderType : OrderTypeToken) {
    val price = order.stopPrice()
    // This follows the same rule as the limit price, except that the row is gated by isStopFamily.
    val isShowing = orderType.isStopFamily && CoreUtils.isNotEmpty(price) && !MessageUtils.isNullOrZeroOrMax(price!!.toDoubleOrNull())
    m_stopPriceValue.text = if (isShowing) price else ""
    BaseUIUtil.setVisibleAll(isShowing, m_stopPriceValue, m_stopPriceLabel)
  }

  /** Binds the subscription including the status text of the preview response. */
  fun bindDetailedSubscription(subscription: OrderEntryPresenter) {
    setAnimated(true)
    // The status label is set before bindOrder and updatePreview run.
    updateOrderDetailsLabel(subscription.orderData, subscription.previewResponse)
    bindOrder(subscription.orderData, subscription.orderRules)
    updatePreview(subscription.previewResponse, subscription.isOrderAllowed)
  }

  /** Shows the response's status text as the order details label, if there is one. */
  fun updateOrderDetailsLabel(order : OrderDataParcelable?, update : OrderPreviewRequest.OrderPreviewResponse?) {
    // The order only has to be non-null and is not read otherwise; a null statusText leaves the
    // current label unchanged.
    if (order != null && update != null) update.statusText?.let { m_orderDetailsLabel.text = it }
  }

  /** Gets the TIF value and appends the option label to it if the order's TIF option flag is true   */
  fun updateTifValue(order : OrderDataParcelable) {
    var tif = TimeInForce.fromString(order.timeInForce(), false).displayName
    // toBoolean ignores case, so "TRUE" turns a display name like "Day" into "Day, " followed by
    // the option label, while any other string such as "yes" adds nothing.
    if ((order.tifOption() as String).toBoolean()) tif += ", " + AndroidResources.getString(StringIds2.tif_option_label)
    m_tifValue.text = tif
  }

  /**
   * Both bind entry points call this before binding: the plain one passes false and the detailed
   * one passes true.
   */
  fun setAnimated(animated: Boolean) {
    // Intentionally does nothing.
  }
}
