package sab.gt.impact.lens.imp

import android.content.Context
import android.content.Intent
import sab.gt.app.R
import sab.gt.impact.lens.ImpactContainerForWebAppWithAccountSelector
import sab.gt.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity

/**
 * Activity hosting ImpactImpLensContainerFragment; the fragment type is a type parameter
 */
open class ImpactImpLensWebAppActivity<Frag: ImpactContainerForWebAppWithAccountSelector<*>> : ImpactBaseWebAccountSelectorAwareActivity<Frag>() {

    override fun customTitleLayoutId(): Int = R.layout.impact_window_title_impact_dashboard

    /**
     * Always builds ImpactImpLensContainerFragment and casts it to Frag; the cast is unchecked, so
     * a Frag that is not a supertype of it fails at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createFragment(): Frag {
        val f = ImpactImpLensContainerFragment()
        // Intent extras become the fragment arguments, which the child web app fragment reads in
        // turn.
        f.arguments = intent.extras
        return f as Frag
    }

    companion object {
        /**
         * Returns Intent to launch Activity (named as the classic ImpLensWebActivity.getStartIntent; PlatformBridge2 picks one of the two)
         */
        fun getStartIntent(context: Context): Intent {
            // The intent carries no extras, so the fragment starts with empty arguments.
            return Intent(context, ImpactImpLensWebAppActivity::class.java)
        }
    }
}
