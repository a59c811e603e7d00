/*
 * Wraps a title layout made of a "source" part and a "target" part, and writes the same title into
 * both. The secondary title and back button are found inside the source part. The secondary title
 * becomes visible when its text is set, even if the text is null, and stays visible afterwards.
 */
package sab.gt.impact.orders

import android.content.Context
import android.view.View
import android.widget.TextView
import sab.gt.app.R

class TitleHolder(titleView: View) {

    private val source: View = titleView.findViewById(R.id.source)
    private val sourceTitle: TextView = source.findViewById(R.id.titleLabelTextViewS)
    private val secondaryTitle: TextView = source.findViewById(R.id.secondaryTitleTextViewS)
    private val targetTitle: TextView =
        titleView.findViewById<View>(R.id.target).findViewById(R.id.titleLabelTextViewT)

    fun context(): Context {
        val context = source.context
        return context
    }

    fun setBackNavigationListener(onClickListener: View.OnClickListener?) {
        // The back button is optional in the layout; a null listener clears any earlier one.
        this.source.findViewById<View>(R.id.back_navigation)?.setOnClickListener(onClickListener)
    }

    fun setSecondaryTitle(text: CharSequence?) {
        this.secondaryTitle.visibility = View.VISIBLE
        secondaryTitle.text = text
    }

    fun setTitle(titleText: CharSequence) {
        sourceTitle.text = titleText
        targetTitle.text = titleText
    }
}
