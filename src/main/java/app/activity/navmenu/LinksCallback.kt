/*
 * Listener made for one nav-menu row. Once links load, it binds the row's icon and caption through
 * the adapter, but only if the list under key holds a link matching value. If loading fails, it
 * hides the row's container.
 */
package app.activity.navmenu

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import api.LinkItem
import api.LinksListener

import app.shared.util.LinksUtils

class LinksCallback : LinksListener {
	private val key: String
	private val value: String
	private val adapter: NavMenuItemsAdapter
	private val container: ViewGroup
	private val icon: ImageView
	private val caption: TextView
	private val item: NavMenuItemDescriptor?
	override fun onLinksLoaded(linksMap: Map<String, List<LinkItem>>) {
		val links = linksMap[key]
		// A missing key or a list with no matching link leaves the row as it is, neither bound nor
		// hidden.
		if (links != null && LinksUtils.containsAnyLink(links, value)) {
			adapter.bindIconRow(container, icon, caption, item)
		}
	}

	override fun onFailure(message: String?) {
		container.visibility = View.GONE
	}

	constructor(
		key: String,
		value: String,
		adapter: NavMenuItemsAdapter,
		container: ViewGroup,
		icon: ImageView,
		caption: TextView,
		item: NavMenuItemDescriptor?
	) {
		this.key = key
		this.value = value
		this.adapter = adapter
		this.container = container
		this.icon = icon
		this.caption = caption
		this.item = item
	}
}
