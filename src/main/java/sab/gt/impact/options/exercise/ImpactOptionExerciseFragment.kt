/*
 * Customizes the option exercise screen. After the base setup, every toolbar view found for "FAQ"
 * is bound to the options_exercise FAQ link. Each subscription the base class asks for is an
 * ImpactOptionExerciseSubscription.
 */
package sab.gt.impact.options.exercise

import android.view.View
import android.os.Bundle
import app.activity.exercise.OptionExerciseFragment
import app.activity.exercise.OptionExerciseSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.util.LinksUtils
import app.shared.web.WebAppParams

class ImpactOptionExerciseFragment : OptionExerciseFragment() {
    override fun onCreateGuarded(b: Bundle?) {
        super.onCreateGuarded(b)
        val toolbar = twsToolbarAccessor()
        // With no toolbar or no matching view, nothing is bound; each match is cast to View before
        // it is bound.
        toolbar?.findViewInToolbar("FAQ")?.forEach {
            LinksUtils.bindFaqLink(it as View, "options_exercise")
        }
    }

    override fun loggerName(): String = "ImpactOptionExerciseFragment"

    override fun createSubsctionInstance(key: BaseSubscription.SubscriptionKey, initData: WebAppParams): OptionExerciseSubscription {
        return ImpactOptionExerciseSubscription(key, initData)
    }
}
