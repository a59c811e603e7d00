/*
 * Drives a no-result panel: it finds its title, details and image views once in the given
 * container, then fills them from strings and a theme attribute.
 */
package sab.gt.impact.search.scanner

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import utils.MessageUtils

class NoResultPresenter(container: View, idTitle: Int, idDetails: Int, idImage: Int) {
    val titleView = container.findViewById<TextView>(idTitle)
    val detailsView = container.findViewById<TextView>(idDetails)
    val imageView = container.findViewById<ImageView>(idImage)

    /**
     * Resolves the attribute against the image view's context theme and shows the drawable at
     * index 0. A lookup failure is logged and leaves the current image in place, and the typed
     * array is recycled either way.
     */
    fun setImageFromAttribute(atrr: Int) {
        try {
            val theme = imageView.context.obtainStyledAttributes(intArrayOf(atrr))
            try {
                imageView.setImageDrawable(theme.getDrawable(0))
            } catch (unsupportedEx: UnsupportedOperationException) {
                MessageUtils.logErrorWithCause(
                    "Skip setting image from attributeId in NoResult panel.",
                    unsupportedEx
                )
            } finally {
                theme.recycle()
            }
        } catch (resFound: Resources.NotFoundException) {
            MessageUtils.logErrorWithCause(
                "Skip setting image from attributeId in NoResult panel.",
                resFound
            )
        }
    }

    /**
     * A null title or null details hides that view with GONE rather than showing empty text.
     */
    fun setTitleAndDetails(title: String?, details: String?) {
        titleView.text = title
        titleView.visibility = if (title == null) View.GONE else View.VISIBLE

        detailsView.text = details
        detailsView.visibility = if (details == null) View.GONE else View.VISIBLE
    }
}
