/*
 * Hosts the explore web app child fragment under an account selector. When the arguments' relative
 * URL is exactly "explore", the fragment switches to a search layout and child container, a
 * shrinking toolbar, and a search tap that opens contract selection. That mode flag is set in
 * onCreateGuarded, and the layout, holder id and toolbar behaviour all read it during view
 * creation. The toolbar's expanded state is saved under "toolbar_expanded" and is restored only in
 * that root mode.
 */
package sab.gt.impact.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.json.JSONException
import impact.completeapp.CompleteApplicationPlugin
import app.activity.base.BaseFragmentActivity
import sab.gt.app.R
import sab.gt.impact.lens.ImpactContainerForWebAppWithAccountSelector
import app.shared.util.TradeUtils
import app.shared.util.WebHtmlUtil
import text.CoreUtils

class ExploreContainerFragment : ImpactContainerForWebAppWithAccountSelector<ExploreWebAppFragment>() {

    companion object {
        const val ROOT_RELURL = "explore"

        fun getRelUrl(fragmentArguments: Bundle?): String? =
            WebHtmlUtil.getWebAppUrlData(fragmentArguments)?.relUrl

        /**
         * For example, "explore" is the root, while "explore/Energy" and a missing relUrl are not.
         */
        fun isExploreRoot(toCheckFragmentArgs: Bundle?): Boolean {
            return CoreUtils.stringsEqual(ROOT_RELURL, getRelUrl(toCheckFragmentArgs))
        }

        /**
         * The text after the first "/" is used: "explore/Energy" gives "Explore Industry -
         * Energy", and "impact_goal/a/b" gives "Explore Impact - a/b". Any other prefix, or no
         * relUrl, gives null.
         */
        fun getScreenTitle(passedArguments: Bundle?): String? = getRelUrl(passedArguments)?.let { relUrl ->
            when {
                relUrl.startsWith("explore/") -> "Explore Industry - ${
                    relUrl.substringAfter(
                        "/"
                    )
                }"
                relUrl.startsWith("impact_goal/") -> "Explore Impact - ${
                    relUrl.substringAfter(
                        "/"
                    )
                }"
                else -> null
            }
        }
    }

    override fun screenNameForFeedback() = "Explore Main"

    override fun createChildWebAppFragment(): ExploreWebAppFragment {
        return ExploreWebAppFragment.Factory.newInstance(arguments)
    }

    /**
     * This is true only for the explore root. It is set in onCreateGuarded and picks the holder
     * id, layout and toolbar behaviour.
     */
    var m_searchEnabled = false

    override fun fragmentHolderId() = if (m_searchEnabled) R.id.explore_webapp_container else
        super.fragmentHolderId()

    override fun layout() = if (m_searchEnabled) R.layout.impact_explore_container_fragment else
        super.layout()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        m_searchEnabled = isExploreRoot(arguments)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutInflated = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        if (m_searchEnabled) {
            layoutInflated.findViewById<View>(R.id.search_symbols_click)?.setOnClickListener {
                startActivity(app.shared.util.SelectContractIntents.newSelectContractIntent(requireActivity()))
            }
            // On first creation there is no bundle, so m_toolbarExpanded keeps its initial true.
            savedInstanceState?.getBoolean("toolbar_expanded", true)?.let {
                m_toolbarExpanded = it
            }
        }
        return layoutInflated
    }

    /**
     * toolbarExpanded() reports this value; outside search mode it stays true.
     */
    var m_toolbarExpanded = true
    override fun toolbarExpanded() = m_toolbarExpanded

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // The state is written whenever the activity has a collapser, even outside search mode,
        // but it is only read back in search mode.
        baseActivity?.twsToolbarCollapser?.let {
            outState.putBoolean("toolbar_expanded", it.isExpanded)
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The account chooser panel goes in the toolbar; the per-toolbar presenters made on resume bind it.
        CompleteApplicationPlugin.showAccountChooser(accessor())
    }

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return if (m_searchEnabled) BaseFragmentActivity.ToolbarBehavior.SHRINK else super.toolbarBehavior()
    }
}
