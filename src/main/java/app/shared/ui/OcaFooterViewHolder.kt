/*
 * Sets the footer message of a one-cancels-another order group, colouring parts of a formatted
 * resource string. The cancel-on-fill type builds a two-colour message. Every other type builds a
 * four-colour message from a highlight phrase and an "orders are" phrase. Both theme colours and
 * the message view are looked up once when the holder is made, and each bindParams call rebuilds
 * the whole spanned text.
 */
package app.shared.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.shared.util.BaseUIUtil
import res.ColorIds
import res.StringIds2
import res.ViewIds
import sab.gt.activity.orders.oca.OneCancelsAnotherGroupType

class OcaFooterViewHolder(
  private val itemView: View
) {

  private val highlightColor: Int = BaseUIUtil.getThemeColor(itemView.context, ColorIds.ocaFooterPrimaryText)
  private val dimColor: Int = BaseUIUtil.getThemeColor(itemView.context, ColorIds.ocaFooterSecondaryText)
  private val messageView: TextView = itemView.findViewById(ViewIds.ocaFooterMessage)

  fun bindParams(params: BindParams) {
    // Cancel-on-fill uses its own strings. Every other group type falls through to the
    // reduce-on-fill wording.
    if (params.groupType.isCancelOnFill) {
      val cancelsOtherText = AndroidResources.getString(StringIds2.ocaCancelOnFillHighlight)
      val libMessage = AndroidResources.getFormattedString(
        StringIds2.ocaCancelOnFillMessage, cancelsOtherText
      )
      val span = SpannableStringBuilder(libMessage)
        .apply {
          // The split point assumes the highlight phrase ends the message. For a 40-character
          // message with a 10-character phrase, the highlight colour covers 0 to 30 and the dim
          // colour covers 30 to 39.
          setSpan(ForegroundColorSpan(highlightColor), 0, libMessage.length - cancelsOtherText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          setSpan(ForegroundColorSpan(dimColor), libMessage.length - cancelsOtherText.length, libMessage.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      messageView.text = span
    } else {
      val cancelsOtherText = AndroidResources.getString(StringIds2.ocaReduceOnFillHighlight)
      // Only ReduceOnFillWBlock gets the "with block" wording. The other reduce types share the
      // plain one.
      val ordersAreText = AndroidResources.getString(
        if (params.groupType == OneCancelsAnotherGroupType.ReduceOnFillWBlock) StringIds2.ocaReduceOnFillWithBlock else StringIds2.ocaReduceOnFill
      )
      val libMessage = AndroidResources.getFormattedString(
        StringIds2.ocaReduceOnFillMessage, cancelsOtherText, ordersAreText
      )
      val span = SpannableStringBuilder(libMessage)
        .apply {
          // The spans alternate around the highlight phrase's first occurrence: highlight, dim
          // phrase, highlight, then dim for the "orders are" phrase counted back from the message
          // end.
          setSpan(ForegroundColorSpan(highlightColor), 0, libMessage.indexOf(cancelsOtherText), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          setSpan(ForegroundColorSpan(dimColor), libMessage.indexOf(cancelsOtherText), libMessage.indexOf(cancelsOtherText) + cancelsOtherText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          setSpan(ForegroundColorSpan(highlightColor), libMessage.indexOf(cancelsOtherText) + cancelsOtherText.length, libMessage.length - ordersAreText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          setSpan(ForegroundColorSpan(dimColor), libMessage.length - ordersAreText.length, libMessage.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      messageView.text = span
    }
  }

  /**
   * Wraps the group type so bindParams takes a single argument that can grow later.
   */
  data class BindParams(
    val groupType: OneCancelsAnotherGroupType
  ) {
    override fun toString(): String {
      return "StagedOcaOrderListFooterViewHolderBindParams(groupType=$groupType)"
    }
  }
}
