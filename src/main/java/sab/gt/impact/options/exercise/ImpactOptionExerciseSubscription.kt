/*
 * Option exercise subscription that changes only its survival level, reporting
 * UNSUBSCRIBE_ON_DISCONNECT to the subscription framework; both constructor arguments pass
 * straight to the base.
 */
package sab.gt.impact.options.exercise

import app.activity.exercise.OptionExerciseSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class ImpactOptionExerciseSubscription(key: BaseSubscription.SubscriptionKey?, initData: WebAppParams?) : OptionExerciseSubscription(key, initData) {
    override fun getSurvivalLevel(): BaseSubscription.SurvivalLevel = BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
}
