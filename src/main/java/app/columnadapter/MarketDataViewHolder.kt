/*
 * Binds one column cell's value. After the base binding fills the text, a value that is empty once
 * bidi characters are stripped is shown as "-" in the primary foreground color with no background.
 * When an image view exists, only the image or only the text is shown, depending on whether the
 * image has a drawable.
 */
package app.columnadapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import sab.gt.app.R
import app.shared.columnchooser.WebAppBasedViewHolder
import app.shared.columnchooser.WebAppColumn
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem

class MarketDataViewHolder(column: WebAppColumn<*>, parent: View) :
  WebAppBasedViewHolder(column, parent, R.id.market_data_value, 0, false) {
  private val textColor: Int

  init {
    // The color is resolved once from the parent view's theme and reused on every bind.
    textColor = BaseUIUtil.getViewThemeColor(parent, R.attr.fg_primary)
  }

  override fun bind(position: Int, item: ListItem?) {
    super.bind(position, item)
    if (BaseUIUtil.stripBidiChars(
        getValueView().text.toString()
      ).length == 0
    ) {
      val textView: TextView = getValueView()
      textView.text = "-"
      textView.setTextColor(textColor)
      textView.background = null
    }
    val imageView: ImageView? = imageView
    if (null != imageView) {
      val hasDrawable: Boolean = null != imageView.drawable
      imageView.visibility = if (hasDrawable) View.VISIBLE else View.GONE
      getValueView().visibility = if (hasDrawable) View.GONE else View.VISIBLE
    }
  }
}
