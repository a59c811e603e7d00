/*
 * An open container with an account selector whose child web app fragment comes from
 * ImpLensWebAppFragment.getImpDashFragmentInstance, built from this fragment's own arguments.
 */
package sab.gt.impact.lens.imp

import webapp.lens.ImpLensSubscription
import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment
import sab.gt.impact.lens.ImpactContainerForWebAppWithAccountSelector

open class ImpactImpLensContainerFragment: ImpactContainerForWebAppWithAccountSelector<ImpLensWebAppFragment<ImpLensSubscription>>() {
    @Suppress("UNCHECKED_CAST")
    override fun createChildWebAppFragment(): ImpLensWebAppFragment<ImpLensSubscription>
            = ImpLensWebAppFragment.getImpDashFragmentInstance(arguments)
}
