/*
 * Links listener that ignores successful loads and hides the given button when loading fails.
 */
package app.activity.navmenu

import android.view.View
import android.widget.Button

import api.LinkItem
import api.LinksListener

class LinksHideCallback(private val button: Button?) : LinksListener {
	override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {}
	override fun onFailure(message: String?) {
		button!!.visibility = View.GONE
	}
}
