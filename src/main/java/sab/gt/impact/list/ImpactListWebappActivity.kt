/*
 * Account-selector activity that hosts an ImpactListWebAppContainerFragment built from the
 * launching intent's extras. It uses the no-title back/feedback title layout and reports "Popular
 * Lists" as the feedback screen name.
 */
package sab.gt.impact.list

import sab.gt.app.R
import sab.gt.impact.lens.ImpactContainerForWebAppWithAccountSelector
import sab.gt.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity

/**
 *  WebApp Host Activity for ImpactListWebAppContainerFragment
 */
class ImpactListWebappActivity<Frag: ImpactContainerForWebAppWithAccountSelector<*>> : ImpactBaseWebAccountSelectorAwareActivity<Frag>() {

    override fun customTitleLayoutId(): Int = R.layout.impact_window_title_notitle_back_feedback

    override fun screenNameForFeedback(): String? {
        return "Popular Lists"
    }

    /**
     * The cast is unchecked, so Frag must be a type the created container fragment can satisfy.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createFragment(): Frag {
        val f = ImpactListWebAppContainerFragment()
        f.arguments = intent.extras
        return f as Frag
    }

    companion object {
    }
}
