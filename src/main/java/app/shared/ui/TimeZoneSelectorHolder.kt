/*
 * Binds a time-zone picker panel with local and exchange rows, each showing a label and a radio
 * button, plus a chart connection status line. Callers report choices through Listener: the close
 * icon is wired once at construction, and bind rewires the row clicks with the currently selected
 * type. bind must be called again after the selection changes, because the click handlers compare
 * against the type captured at that call. setVisible shows or collapses the whole panel.
 */
package app.shared.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.compat.AndroidResources
import app.shared.activity.base.ChartTimeZoneType
import app.shared.util.BaseUIUtil
import res.ColorIds
import res.StringIds2
import res.ViewIds
import utils.TextSpanUtils

class TimeZoneSelectorHolder(
  private val itemView: View,
  private val listener: Listener
) {

  /**
   * Callbacks to the owner. The holder never changes the selection itself and only reports a
   * requested change.
   */
  interface Listener {
    fun onCloseRequested()
    fun onTimeZoneSelected(newTimeZoneType: ChartTimeZoneType)
  }

  private val closeIcon: ImageView = itemView.findViewById(ViewIds.timeZoneCloseIcon)

  private val localTimeRow: ViewGroup = itemView.findViewById(ViewIds.localTimeZoneRow)
  private val localTimeLabel: TextView = itemView.findViewById(ViewIds.localTimeZoneLabel)
  private val localTimeRadio: RadioButton = itemView.findViewById(ViewIds.localTimeZoneRadio)

  private val exchangeTimeRow: ViewGroup = itemView.findViewById(ViewIds.exchangeTimeZoneRow)
  private val exchangeTimeLabel: TextView = itemView.findViewById(ViewIds.exchangeTimeZoneLabel)
  private val exchangeTimeRadio: RadioButton = itemView.findViewById(ViewIds.exchangeTimeZoneRadio)

  private val statusText: TextView = itemView.findViewById(ViewIds.chartConnectionStatus)

  init {
    // Wired once here because closing does not depend on bound data, unlike the row clicks in
    // bind.
    closeIcon.setOnClickListener { listener.onCloseRequested() }
  }

  fun bind(
    exchangeTimeZoneDisplayString: String?,
    localTimeZoneDisplayString: String,
    chartConnectionActive: Boolean,
    selectedChartTimeZoneType: ChartTimeZoneType,
  ) {
    // The status line takes its colour and its text from the same flag, so the two always agree.
    statusText.apply {
      setTextColor(
        BaseUIUtil.getThemeColor(
          context, if (chartConnectionActive) ColorIds.chartConnectionActiveText else ColorIds.chartConnectionInactiveText
        )
      )
      text = AndroidResources.getString(
        if (chartConnectionActive) StringIds2.chartConnectionActive else StringIds2.chartConnectionInactive
      )
    }

    localTimeLabel.text = TextSpanUtils.helper.buildItemText(
      ChartTimeZoneType.LOCAL.settingDisplayName,
      localTimeZoneDisplayString,
      true,
      itemView.context
    )

    // The exchange display string may be null and is passed on as is to the span helper.
    exchangeTimeLabel.text = TextSpanUtils.helper.buildItemText(
      ChartTimeZoneType.EXCHANGE.settingDisplayName,
      exchangeTimeZoneDisplayString,
      true,
      itemView.context
    )

    // Clicking the row that is already selected does nothing. For example, with LOCAL bound, a
    // click here makes no callback, while a click on the exchange row reports EXCHANGE.
    localTimeRow.setOnClickListener {
      if (selectedChartTimeZoneType != ChartTimeZoneType.LOCAL) {
        listener.onTimeZoneSelected(ChartTimeZoneType.LOCAL)
      }
    }

    exchangeTimeRow.setOnClickListener {
      if (selectedChartTimeZoneType != ChartTimeZoneType.EXCHANGE) {
        listener.onTimeZoneSelected(ChartTimeZoneType.EXCHANGE)
      }
    }

    // The radios only reflect the bound type. A click changes them only after the listener
    // triggers a new bind.
    localTimeRadio.isChecked = selectedChartTimeZoneType == ChartTimeZoneType.LOCAL
    exchangeTimeRadio.isChecked = selectedChartTimeZoneType == ChartTimeZoneType.EXCHANGE
  }

  fun setVisible(visible: Boolean) {
    // GONE removes the panel from layout instead of leaving blank space, as INVISIBLE would.
    val visibility = if (visible) View.VISIBLE else View.GONE
    itemView.visibility = visibility
  }
}
