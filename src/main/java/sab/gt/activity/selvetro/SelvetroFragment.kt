/*
 * Root screen fragment for the advanced screener, titled from the ADVANCED_SCREENER string. Every
 * subscription key gets a NoOpSubscription.
 */
package sab.gt.activity.selvetro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.base.BaseFragment
import app.compat.AndroidResources
import app.shared.activity.base.BaseSubscription
import app.subscription2.NoOpSubscription
import sab.gt.activity.main.RootContainerActivity
import sab.gt.app.R

class SelvetroFragment : BaseFragment<NoOpSubscription>(), RootContainerActivity.RootFragment {
    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return TODO("Not yet implemented")
    }


    /**
     * Empty override with no super call, so the base creation step does nothing here.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun getTitle(): String {
        return AndroidResources.getString(R.string.ADVANCED_SCREENER)
    }

    /**
     * The key is passed through unchanged and extraData is ignored.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): NoOpSubscription {
        return NoOpSubscription(key)
    }
}
