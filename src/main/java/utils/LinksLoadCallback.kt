/*
 * Receives link lists from a LinksListener and hands delivery to BaseTwsPlatform.post, where the
 * list for one link type is picked and passed to TextSpanUtils; a failure is only logged, with the
 * reason sanitized first.
 */
package utils

import api.LinkItem
import api.LinksListener
import links.LinksDescriptor
import shared.app.BaseTwsPlatform
import text.CoreUtils

class LinksLoadCallback(private val descriptor: LinksDescriptor, private val linkType: String) : LinksListener {
    override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {
        BaseTwsPlatform.post { deliverLinks(descriptor, links, linkType) }
    }

    override fun onFailure(s: String) {
        MessageUtils.logError("Failed to get links for $linkType. Reason: ${CoreUtils.sanitize(s)}")
    }

    companion object {
        private fun deliverLinks(
            linksDescriptor: LinksDescriptor,
            links: Map<String, List<LinkItem>?>,
            linkTypeString: String
        ) {
            // A missing key and a null list both become an empty list, so processLinkList still
            // runs, just with no links.
            val list = links[linkTypeString]
            TextSpanUtils.processLinkList(linksDescriptor, list ?: emptyList())
        }
    }
}
