/*
 * A ViewModel that exposes the "open" counter value as LiveData. It registers as a
 * TradeLaunchpadManager listener on creation and unregisters in onCleared. Both listener callbacks
 * are passed through BaseTwsPlatform.runOnPlatform before the LiveData is set. An error, or null
 * data, sets the value to null.
 */
package app.jaltavio

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager
import shared.app.BaseTwsPlatform
import utils.MessageUtils

class CounterViewModel : ViewModel(), PortfolioListener {
  val liveValue = MutableLiveData<String?>()

  init {
    TradeLaunchpadManager.getInstance().addListener(this)
  }

  private fun reportFailure(reason: String?) {
    MessageUtils.logError("Failed to get counter values. Reason: $reason")
    liveValue.setValue(null)
  }

  private fun postValue(data: RecentQuotesCounters.CountersData?) {
    // Null data or a null open value gives observers null, the same result as a failure.
    liveValue.setValue(if ((data == null)) null else data.open)
  }

  override fun onError(reason: String?) {
    BaseTwsPlatform.runOnPlatform(Runnable { this.reportFailure(reason) })
  }

  override fun onCountersChanged(data: RecentQuotesCounters.CountersData?) {
    BaseTwsPlatform.runOnPlatform(Runnable { this.postValue(data) })
  }

  fun observeValue(lifecycleOwner: LifecycleOwner, observer: Observer<in String?>) {
    liveValue.observe(lifecycleOwner, observer)
  }

  val currentValue: String?
    get() = liveValue.value

  override fun onCleared() {
    super.onCleared()
    TradeLaunchpadManager.getInstance().removeListener(this)
  }
}
