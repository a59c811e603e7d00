/*
 * Maps a transaction status to a bubble drawable and a theme text color: positive for CONFIRMED
 * and PROCESSED, negative for REJECTED and neutral for the rest. bindStatus parses a status code
 * string and applies the display name, background and color to a TextView. When the code is
 * unknown, it falls back to the raw text in neutral style. colorSubstring separately tints one
 * substring of a string with a theme color. The helpers live in the companion StatusHelper, which
 * holds no fields.
 */
package app.root

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import sab.gt.app.R
import sab.gt.shared.orderstrades.TransactionStatus
import app.shared.util.BaseUIUtil
import utils.MessageUtils

abstract class TransactionStatusStyles {
    companion object StatusHelper {
        fun getBubbleBackground(status: TransactionStatus): Int {
            when (status) {
                TransactionStatus.CONFIRMED, TransactionStatus.PROCESSED -> return R.drawable.impact_bubble_positive
                TransactionStatus.REJECTED -> return R.drawable.impact_bubble_negative
                else -> return R.drawable.impact_bubble_neutral
            }
        }

        /**
         * coloredString must occur in fullString, and only its first match is tinted; "Order
         * filled" with "filled" colors indices 6 to 12, and when the text is absent indexOf gives
         * -1, which setSpan rejects as a start.
         */
        fun colorSubstring(context: Context, fullString: String, coloredString: String, attr: Int): Spannable {
            val spannable: Spannable = SpannableString(fullString)
            val startIndex = fullString.indexOf(coloredString)
            val endIndex = startIndex + coloredString.length
            // The color comes from the theme attribute attr via BaseUIUtil.getThemeColor; the
            // exclusive flags keep text inserted later at either edge of the span uncolored.
            spannable.setSpan(
                ForegroundColorSpan(BaseUIUtil.getThemeColor(context, attr)),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }

        /**
         * Uses the same three-way split as getBubbleBackground, so for a known status the text
         * color and bubble always agree.
         */
        fun getStatusTextColor(context: Context?, status: TransactionStatus): Int {
            when (status) {
                TransactionStatus.CONFIRMED, TransactionStatus.PROCESSED -> return BaseUIUtil.getThemeColor(context, R.attr.impact_positive)
                TransactionStatus.REJECTED -> return BaseUIUtil.getThemeColor(context, R.attr.impact_negative)
                else -> return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral)
            }
        }

        /**
         * Bind the transaction status text, background and text color.
         * Refer to [TransactionStatus] for available status options.
         *
         * @param statusView The text field for status
         * @param statusValue The status value
         */
        fun bindStatus(statusView: TextView, statusValue: String?) {
            // A null result means the code is not recognised and leads to the fallback branch
            // below.
            val status = TransactionStatus.fromCode(statusValue)
            if (status != null) {
                statusView.setText(status.displayName)

                val bubbleBackgroundRes = getBubbleBackground(status)
                // A 0 resource id clears the background instead of setting one.
                if (bubbleBackgroundRes != 0) {
                    statusView.setBackgroundResource(bubbleBackgroundRes)
                } else {
                    statusView.setBackgroundDrawable(null)
                }

                val context = statusView.getContext()
                statusView.setTextColor(getStatusTextColor(context, status))
            } else {
                // Unknown codes are logged and shown as-is with the neutral bubble and color, so
                // the row still renders; a null code shows empty text.
                MessageUtils.logError("TransactionStatus is unknown: $statusValue")
                statusView.setText(statusValue)
                statusView.setBackgroundResource(R.drawable.impact_bubble_neutral)
                statusView.setTextColor(BaseUIUtil.getThemeColor(statusView.getContext(), R.attr.impact_neutral))
            }
        }
    }
}
