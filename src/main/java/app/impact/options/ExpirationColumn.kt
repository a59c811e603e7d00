/*
 * Shows, for each portfolio row, how long until the option expires, plus an exercise status icon.
 * The holder reads the position's days-to-expiration string. An empty value reads as expired.
 * Otherwise the number becomes a today, tomorrow or "N plus short day" label. That label is joined
 * with the expiry date, converted from the compact date format, and decorated with a WheelView
 * span. getWidths returns four market data field constants rather than measured widths.
 */
package app.impact.options

import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.flags.MarketDataField
import app.portfolio.view.PortfolioRow
import sab.gt.app.R
import app.shared.ui.WheelView
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.LeftAlignedColumn
import app.shared.ui.table.WidthsProvider
import app.shared.util.BaseUIUtil
import app.shared.util.OptionExerciseHelper
import app.tablemodel.ListItem
import java.text.SimpleDateFormat
import text.CoreUtils
import utils.DateFormats
import utils.MessageUtils

internal class ExpirationColumn : LeftAlignedColumn(), WidthsProvider {

    override fun getWidths(): Array<Int> {
        return arrayOf<Int>(
            MarketDataField.CALENDAR_DAYS_TO_LTD,
            MarketDataField.OPTION_EXERCISE_SHORT_DESCRIPTION,
            MarketDataField.OPTION_EXERCISE_EXPIRATION,
            MarketDataField.OPTION_EXERCISE_ZIGZAG
        );
    }

    override fun createCell(v: View?): ColumnBase {
        return ExpirationHolder(v)
    }
    class ExpirationHolder(v: View?) : ColumnBase(v) {
        private var descriptionView: TextView?
        private val zigzagView: View?
        private val dateFormat = SimpleDateFormat("MMM d, yyyy")

        init {
            descriptionView = v?.findViewById(R.id.DESCRIPTION)
            zigzagView = v?.findViewById<View>(R.id.zigzagIcon);
        }

        override fun updateValue(row: ListItem) {
            if (row is PortfolioRow) {

                val position = row.portfolioItem
                if (position ==  null)
                    MessageUtils.logError("no position for row: $row")
                else {
                    val daysToExpiration: String? = row.portfolioItem?.daysToExpiration
                    var sDays: String? = daysToExpiration
                    // A null or empty days value shows the expired label and skips all date
                    // formatting; the exercise icon below is still updated.
                    if (CoreUtils.isEmpty(sDays)) {
                        descriptionView!!.text = AndroidResources.getString(R.string.EXPIRED)
                    } else {
                        // Cleared first, so that a failed parse or a missing expiry date leaves
                        // the cell blank instead of showing text from a previously bound row.
                        descriptionView!!.text = ""
                        try {
                            val days = sDays!!.toInt()
                            // Example: "0" becomes the today label, "1" the tomorrow label, and
                            // "12" becomes "12" followed by the short day suffix.
                            sDays = when (days) {
                                0 -> {
                                    AndroidResources.getString(R.string.TODAY)
                                }
                                1 -> {
                                    AndroidResources.getString(R.string.TOMORROW)
                                }
                                else -> {
                                    sDays + AndroidResources.getString(R.string.DAY_SHORT)
                                }
                            }
                            val expireDate = position.expiryDate
                            // Without an expiry date the description stays blank, even when the
                            // day count parsed.
                            if (expireDate != null && expireDate.isNotEmpty()) {
                                val dateAsString = dateFormat.format(DateFormats.compactDateFormat.parse(expireDate))
                                val primaryColor = BaseUIUtil.getViewThemeColor(descriptionView, R.attr.impact_fg_strong)
                                val secondaryColor = BaseUIUtil.getViewThemeColor(
                                    descriptionView,
                                    if (days >= 7) R.attr.impact_grey else R.attr.impact_warning
                                )
                                val spanStr =
                                    SpannableString(dateAsString + "  " + sDays + " ")
                                // The text is the date, two spaces, the day label and a trailing
                                // space. The span starts one character after the date, so the
                                // first space stays outside it. For example, an 11-character date
                                // puts the span's start at index 12.
                                spanStr.setSpan(
                                    WheelView(
                                        primaryColor,
                                        secondaryColor,
                                        8.0f
                                    ), dateAsString.length + 1, spanStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                descriptionView!!.text = spanStr
                            }
                        } catch (nfe: NumberFormatException) {
                            // On a non-numeric value the description keeps the empty text set
                            // above.
                            MessageUtils.logError("days to expiration is not a number: $sDays")
                        }
                    }
                    // The exercise icon is updated whenever a position exists, whether or not the
                    // expiry text could be built.
                    if (zigzagView != null){
                        val status = position.exerciseStatus
                        OptionExerciseHelper.applyOptionExerciseVisibility(zigzagView, status)
                    }
                }
            }
        }
    }
}
