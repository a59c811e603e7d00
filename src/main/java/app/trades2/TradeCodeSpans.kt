/*
 * Builds highlighted text for trade codes. Each code is written with one leading and two trailing
 * spaces, and yellow background and foreground theme colors cover the leading space, the code and
 * the first trailing space. One method puts the codes on a single line; the other follows each
 * code with its name and a newline and drops the final newline.
 */
package app.trades2

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import androidx.core.util.Pair
import sab.gt.app.R
import app.shared.util.BaseUIUtil

object TradeCodeSpans {
  fun styleTradeCodes(context: Context, tradeCodes: Collection<Pair<String, *>>): SpannableString {
    val builder = StringBuilder()
    for (pair in tradeCodes) {
      builder.append(" ")
      builder.append(pair.first)
      builder.append("  ")
    }

    val text = builder.toString()
    val styledText = SpannableString(text)

    var index = 0
    tradeCodes.forEach {
      styledText.setSpan(
        BackgroundColorSpan(BaseUIUtil.getThemeColor(context, R.attr.bg_yellow_10)),
        index,
        index + it.first.length + 2,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
      )
      styledText.setSpan(
        ForegroundColorSpan(BaseUIUtil.getThemeColor(context, R.attr.bg_yellow)),
        index,
        index + it.first.length + 2,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
      )
      // Steps over the code's space-padded segment; for "AB" then "XYZ" in " AB   XYZ  " the spans
      // are 0..4 and 5..10.
      index += it.first.length + 3
    }

    return styledText
  }

  fun styleTradeCodesWithNames(context: Context, tradeCodes: Collection<Pair<String, String>>): SpannableString {
    val builder = StringBuilder()
    tradeCodes.forEach {
      builder.append(" ")
      builder.append(it.first)
      builder.append("  ")
      builder.append(it.second)
      builder.append("\n")
    }

    // dropLast removes the last newline; an empty collection yields an empty string.
    val text = builder.toString().dropLast(1)
    val styledText = SpannableString(text)

    var index = 0
    tradeCodes.forEach {
      styledText.setSpan(
        BackgroundColorSpan(BaseUIUtil.getThemeColor(context, R.attr.bg_yellow_10)),
        index,
        index + it.first.length + 2,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
      )
      styledText.setSpan(
        ForegroundColorSpan(BaseUIUtil.getThemeColor(context, R.attr.bg_yellow)),
        index,
        index + it.first.length + 2,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE
      )
      // Also skips the name and its newline; ("AB", "Alpha") takes 2 + 3 + 5 + 1 = 11 characters.
      index += it.first.length + 3 + it.second.length + 1
    }

    return styledText
  }
}
