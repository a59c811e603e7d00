/*
 * Binds a button's visibility to link data fetched through UarDataManager: the button is hidden
 * when the fetch fails and shown when the loaded links of its descriptor's type contain its link
 * id. The lookup result arrives through a LinksListener callback rather than a return value. The
 * by-id variant only resolves the view in a container before delegating.
 */
package ui.links

import android.view.View
import androidx.annotation.IdRes
import api.LinkItem
import api.LinksListener
import app.uar.UarDataManager
import links.LinksDescriptor
import app.shared.util.LinksUtils

sealed class LinkButtons {
    companion object LinkButtonBinder {
        // Shows the button only once the links of its type contain its link id.
        @JvmStatic
        fun bindLinkButton(
            button: View,
            linkDescriptor: LinksDescriptor,
            listener: View.OnClickListener?
        ) {
            // The type's code is the key into the loaded map, while the type object itself is what
            // the request is made with.
            val type = linkDescriptor.linkType().code
            val linkId = linkDescriptor.linkId()
            val linkType = linkDescriptor.linkType()

            UarDataManager.getOrRequestLinks(linkType, object : LinksListener {

                override fun onFailure(output: String?) {
                    button.visibility = View.GONE
                }

                override fun onLinksLoaded(linksMap: Map<String, List<LinkItem>>) {
                    val linksList = linksMap[type]

                    // If the map has no entry for the type, or the id is not found, visibility is
                    // left as it was, so only a failed fetch actively hides the button.
                    linksList?.let {
                        if (LinksUtils.containsAnyLink(it, linkId)) {
                            button.visibility = View.VISIBLE
                            // A null listener leaves any click listener already on the button in
                            // place.
                            if (listener != null) {
                                button.setOnClickListener(listener)
                            }
                        }
                    }
                }
            })
        }

        fun bindLinkButtonById(
            container: View,
            @IdRes viewId: Int,
            linkDescriptor: LinksDescriptor,
            listener: View.OnClickListener,
        ) {
            // requireViewById throws instead of returning null when the container has no view with
            // this id.
            val button = container.requireViewById<View>(viewId)
            bindLinkButton(button, linkDescriptor, listener)
        }
    }
}
