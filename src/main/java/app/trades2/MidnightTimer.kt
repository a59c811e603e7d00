/*
 * Schedules one callback at the end of the current day with a CountDownTimer whose tick interval
 * equals its whole duration, so only onFinish matters. start replaces any pending timer and stop
 * cancels it.
 */
package app.trades2

import android.icu.util.Calendar
import android.os.CountDownTimer
import android.text.format.DateUtils

// Invokes onMidnight once when the current day ends.
class MidnightTimer(private val onMidnight: () -> Unit) {

  private var timer: CountDownTimer? = null

  fun start() {
    timer?.cancel()

    val millisTodayBegan = Calendar.getInstance().get(Calendar.MILLISECONDS_IN_DAY).toLong()
    // MILLISECONDS_IN_DAY counts from local midnight; at 18:00 it is 64,800,000, leaving
    // 21,600,000 ms until the day ends.
    val millisUntilMidnight = DateUtils.DAY_IN_MILLIS - millisTodayBegan

    if (millisUntilMidnight > 0) {
      timer = MidnightCountDownTimer(
        millisInFuture = millisUntilMidnight,
        countDownInterval = millisUntilMidnight
      ).apply { start() }
    }
  }

  fun stop() {
    timer?.cancel()
    timer = null
  }

  inner class MidnightCountDownTimer(
    millisInFuture: Long,
    countDownInterval: Long
  ) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // not used
    }

    override fun onFinish() {
      onMidnight()
    }
  }
}
